/*
 * Three shared function objects whose work is chosen by kind: CANONICAL_PATH turns a File into a
 * CanonicalPath of its canonical absolute path, ENTRY_FORMATTER turns a map entry into an indented
 * "name = value" line, and NOOP returns an empty list whatever it is given. Any throwable raised,
 * including a checked IOException from canonicalisation, is rethrown unchanged by sneakyThrow.
 */
package unnamed;

import java.io.File;
import java.util.Map;

public final class ConverterFunction extends kotlin.jvm.internal.Lambda implements java.util.function.Function {
   public static final ConverterFunction CANONICAL_PATH = new ConverterFunction(1,0);
   public static final ConverterFunction ENTRY_FORMATTER = new ConverterFunction(1,1);
   public static final ConverterFunction NOOP = new ConverterFunction(1,2);
   public final int kind;

   public ConverterFunction(int arity,int kind) {
      super(arity);
      this.kind = kind;
   }

   @Override
   public final Object apply(Object value) {
      try {
         switch (this.kind) {
            case 0: {
               File file = (File) value;
               // getCanonicalFile resolves links and relative parts, and may throw IOException.
               String path = file.getCanonicalFile().getAbsolutePath();
               return new CanonicalPath(path);
            }
            case 1: {
               Map.Entry entry = (Map.Entry) value;
               Object entryValue = entry.getValue();
               String text;
               // Byte arrays are printed element by element, so {1, -2} becomes "[1, -2]"; every
               // other value goes through String.valueOf, so null prints "null".
               if (entryValue instanceof byte[]) {
                  byte[] bytes = (byte[]) entryValue;
                  StringBuilder sb = new StringBuilder();
                  sb.append("[");
                  int count = 0;
                  for (byte item : bytes) {
                     // count passes 1 only from the second element on, so the separator goes
                     // between elements and never before the first.
                     if (++count > 1) {
                        sb.append(", ");
                     }
                     sb.append(String.valueOf(item));
                  }
                  sb.append("]");
                  text = sb.toString();
               } else {
                  text = String.valueOf(entry.getValue());
               }
               // The key must be a KeyType, or a ClassCastException is thrown; a key named mode
               // with value 3 gives "  mode = 3".
               return "  " + ((KeyType) entry.getKey()).name + " = " + text;
            }
            default: {
               return java.util.Collections.emptyList();
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // rethrows checked exceptions such as IOException without wrapping
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
