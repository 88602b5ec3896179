/*
 * values(n) lists 1 to n, e.g. values(3) gives [1, 2, 3], and ordinal maps back, so ordinal(1) is
 * 0.
 */
package unnamed;

/**
 * Enums kept as plain ints: value j stands for the constant with ordinal j - 1.
 */
public final class IntEnums {

   public static int[] values(int n) {
      // A negative n makes the allocation throw NegativeArraySizeException, and 0 gives an empty
      // array.
      int[] values = new int[n];
      for (int i = 0; i < n; i++) {
         values[i] = i + 1;
      }
      return values;
   }

   public static int ordinal(int j) {
      return j - 1;
   }

   // Brightness.light is 1 and Brightness.dark 2. An unknown name is logged and gives 0.
   public static int brightnessOf(String name) {
      if ("Brightness.light".equals(name)) {
         return 1;
      }
      if ("Brightness.dark".equals(name)) {
         return 2;
      }
      Errors.noSuchValue(name, "No such Brightness: ");
      return 0;
   }
}
