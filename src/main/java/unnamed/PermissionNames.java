/*
 * Maps permission numbers to platform permission names, adjusted for the running API level, and
 * filters them by what the app's manifest requests. all gives every candidate name; forPermission
 * keeps only the declared ones and is what PermissionManager checks and counts with.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Platform permission names behind each permission number of the permission role.
 */
public final class PermissionNames {

   /**
    * All names for a number, declared or not: null when nothing is needed, empty when the platform
    * has no such permission yet.
    */
   public static String[] all(int permission) {
      int sdk = Build.VERSION.SDK_INT;
      // Names are kept space-separated without the android.permission. prefix, which is added
      // after the split.
      String names;
      switch (permission) {
         case 0: case 37: names = "WRITE_CALENDAR READ_CALENDAR"; break;
         case 36: names = "WRITE_CALENDAR"; break;
         case 1: names = "CAMERA"; break;
         case 2: names = "READ_CONTACTS WRITE_CONTACTS GET_ACCOUNTS"; break;
         // Location always is the background name from API 29 on, the plain location pair before.
         case 4: if (sdk >= Build.VERSION_CODES.Q) { names = "ACCESS_BACKGROUND_LOCATION"; break; }
         case 3: case 5: names = "ACCESS_COARSE_LOCATION ACCESS_FINE_LOCATION"; break;
         case 7: names = "RECORD_AUDIO"; break;
         case 8: names = "READ_PHONE_STATE CALL_PHONE"; break;
         case 12: names = "BODY_SENSORS"; break;
         case 13: names = "SEND_SMS RECEIVE_SMS READ_SMS"; break;
         case 15: names = "READ_EXTERNAL_STORAGE WRITE_EXTERNAL_STORAGE"; break;
         // An empty string marks a platform without the permission; it becomes an empty array
         // below.
         case 16: names = sdk >= Build.VERSION_CODES.M ? "REQUEST_IGNORE_BATTERY_OPTIMIZATIONS" : ""; break;
         // Before API 33 notifications need no runtime permission, so null; checkPermissionStatus
         // answers 17 from the enabled state instead.
         case 17: if (sdk < Build.VERSION_CODES.TIRAMISU) return null; names = "POST_NOTIFICATIONS"; break;
         case 22: names = sdk >= Build.VERSION_CODES.R ? "MANAGE_EXTERNAL_STORAGE" : ""; break;
         case 23: names = sdk >= Build.VERSION_CODES.M ? "SYSTEM_ALERT_WINDOW" : ""; break;
         case 24: names = sdk >= Build.VERSION_CODES.O ? "REQUEST_INSTALL_PACKAGES" : ""; break;
         case 27: names = sdk >= Build.VERSION_CODES.M ? "ACCESS_NOTIFICATION_POLICY" : ""; break;
         case 34: names = sdk >= Build.VERSION_CODES.S ? "SCHEDULE_EXACT_ALARM" : ""; break;
         // Numbers not listed, such as 6 or 38, need nothing and give null.
         default: return null;
      }
      // "".split(" ") would give one empty name, so the empty case returns a zero-length array
      // first.
      if (names.isEmpty()) return new String[0];
      String[] result = names.split(" ");
      // Example: case 1 gives android.permission.CAMERA.
      for (int i = 0; i < result.length; i++) result[i] = "android.permission." + result[i];
      return result;
   }

   /**
    * The names for a number that the app's manifest declares, in order; null when none is needed.
    */
   public static List<String> forPermission(Context context, int permission) {
      String[] names = all(permission);
      if (names == null) return null;
      List<String> declared = new ArrayList<>();
      try {
         // requestedPermissions lists the manifest's requested names and is null when there are
         // none, hence the empty fallback below.
         String[] requested = context.getPackageManager()
               .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
         List<String> manifest = Arrays.asList(requested != null ? requested : new String[0]);
         // Walks all() rather than the manifest, so the result keeps all()'s order: for 0 with
         // both declared, WRITE_CALENDAR then READ_CALENDAR.
         for (String name : names) {
            if (manifest.contains(name)) declared.add(name);
         }
      } catch (PackageManager.NameNotFoundException e) {
         // On lookup failure the list stays empty, which callers read as no declared names.
         Log.d("permissions_handler", "Unable to get permissions from manifest", e);
      }
      return declared;
   }
}
