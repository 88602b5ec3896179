/*
 * Holds a pending ChannelResult with an int kind; it has no behavior of its own.
 */
package unnamed;

/**
 * Keeps a method call's result until the answer is ready, e.g. a permission request waiting on the
 * system.
 */
public final class ResultRelay {
   public final ChannelResult result;
   public final int kind;

   public ResultRelay(ChannelResult result, int kind) {
      this.result = result;
      this.kind = kind;
   }
}
