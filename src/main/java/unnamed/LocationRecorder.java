/*
 * Holds one shared latest location and its provider in current; record writes both under the
 * instance lock, and the volatile fields let other threads read the newest writes.
 */
package unnamed;

import android.location.Location;

/**
 * Keeps the latest fix and the provider it came from.
 */
public final class LocationRecorder {
   public static final LocationRecorder current = new LocationRecorder();

   public volatile Location location;
   public volatile String provider;

   public synchronized void record(Location location, String provider) {
      this.location = location;
      this.provider = provider;
   }
}
