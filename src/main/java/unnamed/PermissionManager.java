/*
 * Tracks one permission request that may mix runtime dialogs and settings screens, and answers it
 * once every part has come back. launchSpecialPermission adds one pending item per screen, while a
 * runtime request's names must be added to pendingRequestCount by whoever starts it, since its
 * answer subtracts one per name. Both answer paths write statuses into requestResults and call
 * answerWhenDone, which replies to pendingCallback when the count reaches zero.
 */
package unnamed;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * State of the permission role's one running request. Statuses: 0 denied, 1 granted, 2 restricted
 * or not applicable.
 */
public final class PermissionManager {
   // Permission numbers of the special screens, by request code 209 to 214.
   private static final int[] SPECIAL = {16, 22, 23, 24, 27, 34};

   public Activity activity;
   public int pendingRequestCount;
   public ResultRelay pendingCallback;
   /**
    * Status per permission number for the running request; runtime answers keep the higher status
    * on repeats, settings screens overwrite it.
    */
   public HashMap<Integer, Integer> requestResults = new HashMap<>();

   public PermissionManager(Activity activity) {
      this.activity = activity;
   }

   /**
    * Reads the current status without asking the user: notifications before API 33 go by whether
    * they are enabled, numbers that need nothing give 1, special numbers use their own system
    * check and the rest use checkSelfPermission on the declared names.
    */
   public int checkPermissionStatus(int permission) {
      Context context = this.activity;
      int sdk = Build.VERSION.SDK_INT;
      if (permission == 17 && sdk < Build.VERSION_CODES.TIRAMISU) {
         return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled() ? 1 : 0;
      }
      List<String> names = PermissionNames.forPermission(context, permission);
      // Null from PermissionNames means no permission is needed, including any number it does not
      // know, so it counts as granted.
      if (names == null) return 1;
      // Empty means the platform lacks the permission or the manifest declares none of its names;
      // apart from the two cases below this reads as denied, so 23 on API 22 gives 0.
      if (names.isEmpty()) {
         // Battery optimisation before API 23 asks nothing; all-files access before API 30 does not apply.
         if (permission == 16 && sdk < Build.VERSION_CODES.M) return 1;
         // Example: 22 on API 29 gives 2, while 22 on API 30 with MANAGE_EXTERNAL_STORAGE
         // undeclared gives 0.
         return permission == 22 && sdk < Build.VERSION_CODES.R ? 2 : 0;
      }
      boolean granted;
      // Reaching the switch means all() gave a name, which only happens from the API level that
      // has each check below.
      switch (permission) {
         case 16: granted = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(context.getPackageName()); break;
         case 22: granted = Environment.isExternalStorageManager(); break;
         case 23: granted = Settings.canDrawOverlays(context); break;
         case 24: granted = context.getPackageManager().canRequestPackageInstalls(); break;
         case 27: granted = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted(); break;
         case 34: granted = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms(); break;
         default:
            // One granted name of a group is enough, as for the system's answer below.
            granted = false;
            for (String name : names) {
               if (context.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED) granted = true;
            }
      }
      return granted ? 1 : 0;
   }

   /**
    * Opens a settings screen; its answer comes back to onActivityResult and counts as one pending.
    */
   public void launchSpecialPermission(String action, int requestCode) {
      // The screen's answer comes back under requestCode, and onActivityResult maps back only
      // codes 209 to 214.
      Intent intent = new Intent(action);
      // The notification policy screen lists every app, so it takes no package.
      if (!action.equals("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS")) {
         intent.setData(Uri.parse("package:" + this.activity.getPackageName()));
      }
      this.activity.startActivityForResult(intent, requestCode);
      // Counted after starting, so answerWhenDone waits for this screen too.
      this.pendingRequestCount++;
   }

   // Calendar is asked only when the manifest declares both of its names.
   public boolean canRequestCalendar() {
      // all(37) never returns null, so forPermission yields a list here; with only one name
      // declared the size is 1 and the answer false.
      return PermissionNames.forPermission(this.activity, 37).size() == 2;
   }

   /**
    * Each answered name sets the first permission number it belongs to (location names give 3); one
    * granted name of a group is enough (e.g. approximate location only).
    */
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Only request code 24 belongs here; other codes change neither results nor the count.
      if (requestCode != 24) return;
      for (int i = 0; i < permissions.length; i++) {
         int status = grantResults[i] == PackageManager.PERMISSION_GRANTED ? 1 : 0;
         // Numbers are scanned from 0 and the first match wins, so WRITE_CALENDAR goes to 0 rather
         // than 36 or 37, and ACCESS_FINE_LOCATION goes to 3 rather than 4 or 5.
         for (int permission = 0; permission <= 38; permission++) {
            String[] names = PermissionNames.all(permission);
            if (names != null && Arrays.asList(names).contains(permissions[i])) {
               // merge with max keeps a grant: coarse granted (1) and then fine denied (0) leaves
               // 3 at 1.
               this.requestResults.merge(permission, status, Math::max);
               break;
            }
         }
      }
      // One pending item per answered name; an interrupted dialog arrives with empty arrays and
      // lowers nothing.
      this.pendingRequestCount -= grantResults.length;
      this.answerWhenDone();
   }

   // A settings screen does not say what changed, so the status is read again.
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode < 209 || requestCode > 214) return;
      // Example: 211 gives index 2, which is permission 23.
      int permission = SPECIAL[requestCode - 209];
      this.requestResults.put(permission, this.checkPermissionStatus(permission));
      this.pendingRequestCount--;
      this.answerWhenDone();
   }

   /**
    * Answers only when a callback waits and nothing is pending, and clears the callback first, so
    * later results cannot answer a second time.
    */
   private void answerWhenDone() {
      ResultRelay callback = this.pendingCallback;
      if (callback != null && this.pendingRequestCount == 0) {
         this.pendingCallback = null;
         // Passes requestResults itself, keyed by permission number with statuses 0, 1 or 2.
         callback.result.success(this.requestResults);
      }
   }
}
