/*
 * Binds to a Google Play services client telemetry service through GmsClient, which calls these
 * overrides to find the service by start action and descriptor, check the minimum APK version,
 * read the API features and wrap the connected binder. The fixed id 270 and the caller's callbacks
 * pass straight to GmsClient, and the telemetry options are kept for the service request.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

public final class ClientTelemetryClient extends GmsClient<IInterface> {
   public final TelemetryLoggingOptions options;

   public ClientTelemetryClient(Context context, Looper looper, ClientSettings clientSettings, TelemetryLoggingOptions options, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
      super(context, looper, 270, clientSettings, connectionCallbacks, connectionFailedListener);
      this.options = options;
   }

   @Override
   public final int getMinApkVersion() {
      return 203400000;
   }

   @Override
   public final IInterface createServiceInterface(IBinder binder) {
      IInterface service;
      // A null binder gives a null service rather than a proxy.
      if (binder == null) {
         service = null;
      } else {
         // When the service runs in the same process, queryLocalInterface returns its object,
         // which is reused if it is a TelemetryStub; any other binder is wrapped in a new
         // TelemetryStub proxy under the same descriptor.
         IInterface local = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
         if (local instanceof TelemetryStub) {
            service = (TelemetryStub) local;
         } else {
            service = new TelemetryStub(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService", 0);
         }
      }

      return service;
   }

   @Override
   public final Feature[] getApiFeatures() {
      return FocusTarget.API_FEATURES;
   }

   @Override
   public final Bundle getGetServiceRequestExtraArgs() {
      // Throws NullPointerException if options is null; nothing from options goes into the
      // returned empty Bundle.
      this.options.getClass();
      return new Bundle();
   }

   @Override
   public final String getServiceDescriptor() {
      // Must stay equal to the descriptor passed to queryLocalInterface in createServiceInterface.
      return "com.google.android.gms.common.internal.service.IClientTelemetryService";
   }

   @Override
   public final String getStartServiceAction() {
      return "com.google.android.gms.common.telemetry.service.START";
   }

   @Override
   public final boolean getUseDynamicLookup() {
      return true;
   }
}
