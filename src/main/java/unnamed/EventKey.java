/*
 * Immutable wrapper of one long id.
 */
package unnamed;

/**
 * Id under which a motion event is tracked.
 */
public final class EventKey {
   public final long id;

   public EventKey(long id) {
      this.id = id;
   }
}
