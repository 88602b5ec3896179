/*
 * Routes platform location updates to TripLocationService: kind 0 passes each fix on as a listener
 * fix, and any other kind passes the fix and this listener to onSingleFix.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;

import net.belvelix.driver.trip.TripLocationService;

/**
 * Kind 0 is the GPS listener, kind 1 the single-fix listener used before API 30.
 */
public final class TripLocationListener implements LocationListener {
   public final TripLocationService service;
   public final int kind;

   public TripLocationListener(TripLocationService service, int kind) {
      this.service = service;
      this.kind = kind;
   }

   @Override
   public void onLocationChanged(Location location) {
      if (kind == 0) service.onLocationFix(location, FixSource.LISTENER);
      else service.onSingleFix(this, location);
   }
}
