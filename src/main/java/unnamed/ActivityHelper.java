/*
 * Forwards runtime-permission requests and rationale checks straight to the given activity.
 */
package unnamed;

import android.app.Activity;

public final class ActivityHelper {

   // The answer comes back to the activity's onRequestPermissionsResult under requestCode.
   public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
      activity.requestPermissions(permissions, requestCode);
   }

   /**
    * True when the system advises explaining the permission before asking for it again.
    */
   public static boolean shouldShowRationale(Activity activity, String permission) {
      return activity.shouldShowRequestPermissionRationale(permission);
   }
}
