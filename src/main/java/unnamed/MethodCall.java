/*
 * Holds one decoded call for channel handlers, which switch on method and read arguments directly
 * or through argument.
 */
package unnamed;

import java.util.Map;

/**
 * A decoded method call: the method name and its arguments, plain maps, lists, strings and numbers.
 */
public final class MethodCall {
   public final String method;
   public final Object arguments;

   public MethodCall(String method, Object arguments) {
      this.method = method;
      this.arguments = arguments;
   }

   /**
    * Null when the arguments are not a map or lack the key.
    */
   @SuppressWarnings("unchecked")
   public <T> T argument(String key) {
      if (!(this.arguments instanceof Map)) {
         return null;
      }
      // The cast is unchecked, so a wrong T fails only where the caller uses the value, for
      // example an Integer read of a string.
      return (T) ((Map) this.arguments).get(key);
   }
}
