/*
 * Static wrappers over calls that exist only from API 33: an empty resolve-flags value and an
 * input view's handwriting setting.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.view.View;

/**
 * Calls that exist from API 33 on; callers check the version first.
 */
public final class Api33Helper {

   /**
    * Flag value 0 asks for no extra resolve options.
    */
   public static PackageManager.ResolveInfoFlags resolveFlags() {
      return PackageManager.ResolveInfoFlags.of(0L);
   }

   // Stylus handwriting is started on request only, never by touching the input view.
   public static void prepareView(View view) {
      view.setAutoHandwritingEnabled(false);
   }
}
