/*
 * A new value set here is seen by every holder of the same instance.
 */
package unnamed;

/**
 * One shared slot: holders that several roles read and replace through value.
 */
public final class SharedSlots {
   public Object value;

   public SharedSlots(Object value) {
      this.value = value;
   }
}
