/*
 * Tells a failed outcome apart by type alone: only a ThrowableWrapper yields its throwable.
 */
package unnamed;

public final class ResultUtil {

   /**
    * The throwable a failed outcome holds, or null for any other outcome.
    */
   public static Throwable exceptionOf(Object result) {
      return result instanceof ThrowableWrapper ? ((ThrowableWrapper) result).exception : null;
   }
}
