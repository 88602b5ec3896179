/*
 * Base for generated messages whose behaviour lives in dynamicMethod, chosen by an integer; the
 * base adds only a frozen flag and a cached answer to the initialization check.
 */
package unnamed;

/**
 * A message that builders fill: mutable until marked immutable. dynamicMethod(0) answers whether
 * the required fields are set, 4 makes a new mutable instance and 5 a builder.
 */
public abstract class Message {
   private boolean frozen;
   private Boolean initialized;

   public abstract Object dynamicMethod(int method);

   public final boolean isMutable() {
      return !frozen;
   }

   public final void markImmutable() {
      frozen = true;
   }

   public final Message newMutableInstance() {
      return (Message) dynamicMethod(4);
   }

   // With memoize the first answer is kept, so a built message is asked only once.
   public static boolean isInitialized(Message message, boolean memoize) {
      Boolean known = message.initialized;
      // Without memoize the check runs dynamicMethod(0) on every call, but an answer cached by an
      // earlier memoized call is still returned.
      if (known == null) {
         known = (Boolean) message.dynamicMethod(0);
         if (memoize) {
            message.initialized = known;
         }
      }
      return known;
   }
}
