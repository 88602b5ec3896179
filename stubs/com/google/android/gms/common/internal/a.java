// Plain stand-in for outside code: the Play services base client (com.google.android.gms.common.internal.a),
// with only the constructor and the members ClientTelemetryClient overrides.
package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import unnamed.ClientSettings;
import unnamed.Feature;
import unnamed.IndexListener;

public abstract class a {
   public final Context context;
   public final Looper looper;
   public final int serviceId;
   public final ClientSettings settings;
   public final IndexListener connectedListener;
   public final IndexListener failedListener;

   public a(Context context, Looper looper, int serviceId, ClientSettings settings, IndexListener connectedListener, IndexListener failedListener) {
      this.context = context;
      this.looper = looper;
      this.serviceId = serviceId;
      this.settings = settings;
      this.connectedListener = connectedListener;
      this.failedListener = failedListener;
   }

   // Minimum Play services version.
   public abstract int e();

   // Service interface for a connected binder.
   public abstract IInterface m(IBinder binder);

   // API features the client needs.
   public abstract Feature[] o();

   // Extra arguments of the service request.
   public abstract Bundle p();

   // Service interface descriptor.
   public abstract String r();

   // Action that starts the service.
   public abstract String s();

   // Whether the service is looked up dynamically.
   public abstract boolean t();
}
