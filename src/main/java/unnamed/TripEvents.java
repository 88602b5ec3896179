/*
 * Builds the JSON end record of a ride and appends it to that ride's points file, syncing it to
 * storage.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * End lines of a ride's points file.
 */
public final class TripEvents {
   // Same clocks as the start line: e is elapsed, w is wall time.
   public static String encode(String reason) {
      // reason is inserted as is, so it must hold no quote or backslash for the line to stay valid
      // JSON.
      return "{\"end\":\"" + reason + "\",\"e\":" + SystemClock.elapsedRealtime() + ",\"w\":" + System.currentTimeMillis() + "}";
   }

   /**
    * Appends the line to files/trip/<rideId>.points when no live service writes that file. Write
    * errors are only logged.
    */
   public static void recordEnd(Context context, String rideId, String line) {
      File f = new File(new File(context.getFilesDir(), "trip"), rideId + ".points");
      f.getParentFile().mkdirs();
      try (FileOutputStream out = new FileOutputStream(f, true)) {
         out.write(line.concat("\n").getBytes(StandardCharsets.UTF_8));
         // Sync forces the line to storage before close, so it survives a power loss right after.
         out.getFD().sync();
      } catch (Throwable t) {
         android.util.Log.w("TripEvents", "record end failed", t);
      }
   }
}
