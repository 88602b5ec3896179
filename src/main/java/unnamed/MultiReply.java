/*
 * Unpacks the reply to a key event in two stages, so the framework's map answer reaches the key
 * callback as a plain boolean.
 */
package unnamed;

import android.util.Log;

import java.util.Map;

/**
 * Kind 6 reads "handled" from the framework's reply to a key event (no reply means false) and
 * passes it to the wrapped kind 5, which hands it to the key result callback.
 */
public final class MultiReply implements MessageReply {
   public final int kind;
   public final Object target;

   public MultiReply(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onReply(Object message) {
      // Kind 5 unboxes the message, so it needs a non-null Boolean, which kind 6 always supplies.
      if (kind == 5) {
         ((KeyResultCallback) target).onResult((Boolean) message);
         return;
      }
      boolean handled = false;
      if (message instanceof Map) {
         // Only a literal true under handled counts; a missing key or any other value reads as
         // false.
         handled = Boolean.TRUE.equals(((Map<?, ?>) message).get("handled"));
      } else if (message != null) {
         // Any other non-null reply is logged and still counts as unhandled.
         Log.e("KeyEventChannel", "Unable to unpack JSON message: " + message);
      }
      ((MultiReply) target).onReply(handled);
   }
}
