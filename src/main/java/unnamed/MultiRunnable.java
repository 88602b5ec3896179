/*
 * Packs one font outcome with its MultiCallback as a Runnable.
 */
package unnamed;

import android.graphics.Typeface;

/**
 * Hands a font result to its callback: kind 1 the typeface, kind 2 the failure status.
 */
public final class MultiRunnable implements Runnable {
   public final int kind;
   public final MultiCallback callback;
   public final Object value;

   public MultiRunnable(int kind, MultiCallback callback, Object value) {
      this.kind = kind;
      this.callback = callback;
      this.value = value;
   }

   @Override
   public final void run() {
      // Any kind other than 1 is taken as a failure, so value must then be an Integer; a null
      // value fails on unboxing.
      if (kind == 1) {
         callback.onFontRetrieved((Typeface) value);
      } else {
         callback.onFontFailed((Integer) value);
      }
   }
}
