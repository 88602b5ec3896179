/*
 * Static helpers that throw IllegalStateException or RuntimeException with a message; failWith
 * appends the value to the prefix.
 */
package unnamed;

import android.util.Log;

/**
 * Shared throws. noSuchValue only logs, so its callers go on with their own fallback value.
 */
public final class Errors {

   public static void illegalState(String message) {
      throw new IllegalStateException(message);
   }

   public static void fail(String message) {
      throw new RuntimeException(message);
   }

   public static void failWith(Object value, String prefix) {
      throw new IllegalStateException(prefix + value);
   }

   public static void noSuchValue(String value, String prefix) {
      // Logs at warn level under the tag Errors, e.g. prefix "No such X: " and value "y" log "No
      // such X: y".
      Log.w("Errors", prefix + value);
   }
}
