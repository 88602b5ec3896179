/*
 * Failure marker that ResultUtil.exceptionOf recognises by type.
 */
package unnamed;

/**
 * The outcome of a step that threw: the throwable is kept instead of propagated.
 */
public final class ThrowableWrapper {
   public final Throwable exception;

   public ThrowableWrapper(Throwable exception) {
      this.exception = exception;
   }
}
