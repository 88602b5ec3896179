/*
 * Passes each location update to LocationRecorder.current, together with the provider name fixed
 * at construction.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;

/**
 * One per location provider in RIDE mode; every fix is recorded under that provider's name.
 */
public final class ProviderListener implements LocationListener {
   public final String provider;

   public ProviderListener(String provider) {
      this.provider = provider;
   }

   @Override
   public final void onLocationChanged(Location location) {
      // current is read on every update, so whichever recorder is current at that moment receives
      // it.
      LocationRecorder.current.record(location, this.provider);
   }
}
