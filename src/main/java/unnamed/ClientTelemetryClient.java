package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class ClientTelemetryClient extends com.google.android.gms.common.internal.a {
   public final TelemetryOptions options;

   public ClientTelemetryClient(Context context, Looper looper, ClientSettings clientSettings, TelemetryOptions options, IndexListener indexListener, IndexListener indexListener1) {
      super(context, looper, 270, clientSettings, indexListener, indexListener1);
      this.options = options;
   }

   @Override
   public final int e() {
      return 203400000;
   }

   @Override
   public final IInterface m(IBinder binder) {
      IInterface service;
      // A null binder yields a null service rather than a throw.
      if (binder == null) {
         service = null;
      } else {
         // An in-process stub is reused directly; otherwise the binder is wrapped in a new
         // TelemetryStub under the same descriptor.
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
   public final Feature[] o() {
      return FocusTarget.API_FEATURES;
   }

   @Override
   public final Bundle p() {
      // The options add nothing to the bundle; getClass only forces a null check on options.
      this.options.getClass();
      return new Bundle();
   }

   @Override
   public final String r() {
      // Must stay equal to the descriptor passed to queryLocalInterface in m.
      return "com.google.android.gms.common.internal.service.IClientTelemetryService";
   }

   @Override
   public final String s() {
      return "com.google.android.gms.common.telemetry.service.START";
   }

   @Override
   public final boolean t() {
      return true;
   }
}
