/*
 * Immutable pair of a status code and a typeface; the typeface is meaningful only with status 0.
 */
package unnamed;

import android.graphics.Typeface;

/**
 * Answer to a font request: status 0 with the typeface, or a failure status.
 */
public final class FontResult {
   public final int status;
   public final Typeface typeface;

   public FontResult(int status, Typeface typeface) {
      this.status = status;
      this.typeface = typeface;
   }
}
