/*
 * Keeps RideWatchService started or stopped to match its static active flag. currentMode reads the
 * flag, and applyStandby either stops the service or starts it with the mode's name as an extra.
 * From API 26 the start is a foreground-service start, so the service must then put itself in the
 * foreground.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import net.belvelix.driver.alarm.RideWatchService;

/**
 * Starts and stops RideWatchService to match the flags it keeps. The static helpers do the work; an
 * instance is only handed to a kind 1 handler.
 */
public final class WatchServiceControl {

   /**
    * Only the standby flag is kept, so RIDE never comes out of here.
    */
   public static WatchMode currentMode() {
      return RideWatchService.active ? WatchMode.STANDBY : WatchMode.NONE;
   }

   /**
    * NONE stops the service. Any other mode (re)starts it, and its onStartCommand posts the
    * notification for the mode. Answers false when the service could not be found.
    */
   public static boolean applyStandby(Context ctx) {
      WatchMode mode = currentMode();
      if (mode == WatchMode.NONE) {
         stop(ctx);
         return true;
      }
      Intent intent = new Intent(ctx, RideWatchService.class).putExtra("mode", mode.name());
      // On API 26 and later the start goes through startForegroundService, not plain startService.
      return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ctx.startForegroundService(intent) : ctx.startService(intent)) != null;
   }

   public static void stop(Context ctx) {
      ctx.stopService(new Intent(ctx, RideWatchService.class));
   }
}
