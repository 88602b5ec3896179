/*
 * Static helpers that compare values with nulls allowed and turn failures into thrown exceptions
 * through kotlin runtime calls.
 */
package unnamed;

import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Equality and runtime checks shared by the Java and Kotlin files.
 */
public final class ObjectsUtil {

   public static boolean equal(Object first, Object second) {
      // Two nulls are equal; a null and a non-null never are.
      return first == null ? second == null : first.equals(second);
   }

   /**
    * Rethrows the failure a result holds, a captured throwable or a failed kotlin Result; any other
    * value passes.
    */
   public static void throwOnFailure(Object result) {
      if (result instanceof ThrowableWrapper) {
         // sneakyThrow rethrows the wrapped throwable unchanged, even a checked one, without
         // declaring it.
         throw ObjectsUtil.<RuntimeException>sneakyThrow(((ThrowableWrapper) result).exception);
      }
      ResultKt.throwOnFailure(result);
   }

   public static void throwUninitialized(String propertyName) {
      Intrinsics.throwUninitializedPropertyAccessException(propertyName);
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> T sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
