/*
 * Function1 that renders one boxed Byte as hex text.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

/**
 * Formats a byte as lowercase hex padded to the given number of digits, e.g. 0x0a gives "0a".
 */
public final class ByteFormatter implements Function1<Object, CharSequence> {
   public final int digits;

   public ByteFormatter(int digits) {
      this.digits = digits;
   }

   @Override
   public final CharSequence invoke(Object value) {
      // Masking with 0xff maps a negative byte into 0 to 255, so -1 with 2 digits gives ff rather
      // than ffffffff.
      return String.format("%0" + this.digits + "x", ((Byte) value) & 0xff);
   }
}
