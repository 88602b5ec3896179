/*
 * Reads and clears the trip meter's stored timing state. Each deadline is stored on the
 * elapsed-realtime clock together with the wall-clock time of boot, so a remaining time is used
 * only while that boot time still matches. The ride deadline is the stored start plus MAX_RIDE_MS;
 * the warm-up deadline is stored as it is.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

/**
 * The trip meter's persisted state, file "trip_meter".
 */
public final class TripPreferences {
   /** A ride times out 6 hours after its start; no real trip lasts that long. */
   public static final long MAX_RIDE_MS = 6L * 60L * 60L * 1000L;
   /** Same tolerance as TripLocationService's boot wall check. */
   private static final long WALL_BOOT_TOLERANCE_MS = 5 * 1000L;

   public final SharedPreferences prefs;

   public TripPreferences(Context context) {
      prefs = context.getApplicationContext().getSharedPreferences("trip_meter", Context.MODE_PRIVATE);
   }

   public long remainingMs() {
      return remaining(prefs.getLong("started_elapsed_ms", -1L) + MAX_RIDE_MS, "started_boot_wall_ms");
   }

   public long warmRemainingMs() {
      return remaining(prefs.getLong("warm_until_elapsed_ms", -1L), "warm_boot_wall_ms");
   }

   // The stored elapsed deadline only counts while the boot time still matches; after a reboot it is 0.
   private long remaining(long untilElapsedMs, String bootKey) {
      long wallMs = System.currentTimeMillis();
      long elapsedMs = SystemClock.elapsedRealtime();
      long bootWallMs = prefs.getLong(bootKey, -1L);
      // wallMs - elapsedMs estimates when the device booted. For example, wall 1,000,000 and
      // elapsed 400,000 give 600,000, which must lie within 5,000 of the stored value. A missing
      // key reads -1 and fails the bootWallMs > 0 test.
      return bootWallMs > 0L && Math.abs(wallMs - elapsedMs - bootWallMs) <= WALL_BOOT_TOLERANCE_MS
            ? untilElapsedMs - elapsedMs : 0L;
   }

   // A resumed ride replaces any warm-up state, as a new ride does.
   public void resumeMeter() {
      clear();
   }

   /** Drops the warm-up keys; ride keys and end_reason stay. */
   public void clear() {
      prefs.edit()
            .remove("warm_ride_id")
            .remove("warm_since_wall_ms")
            .remove("warm_until_elapsed_ms")
            .remove("warm_boot_wall_ms")
            .commit();
   }
}
