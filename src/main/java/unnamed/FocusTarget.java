/*
 * Receives audio focus change codes, as AudioFocusHandler does; it also holds one shared constant.
 */
package unnamed;

import com.google.android.gms.common.Feature;

public interface FocusTarget {
   // The API features the telemetry client asks of the services.
   Feature[] API_FEATURES = {new Feature("CLIENT_TELEMETRY", 1L)};

   void handleFocusChange(int focusChange);
}
