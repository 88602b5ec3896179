/*
 * Finds a constant by linear search over InsetsType.values(); toValue and fromValue are inverses
 * for every constant whose value is unique.
 */
package unnamed;

/**
 * Converts between an InsetsType and its int value.
 */
public final class EnumConverter {
   /**
    * Returns null for a value no constant has.
    */
   public final InsetsType fromValue(int value) {
      for (InsetsType type : InsetsType.values()) {
         if (type.value == value) {
            return type;
         }
      }
      return null;
   }

   public final int toValue(InsetsType type) {
      return type.value;
   }
}
