/*
 * Wraps a remote binder as an IInterface, with its descriptor and an int kind; asBinder returns
 * the very binder it was built with.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Service interface over a remote binder, named by its descriptor.
 */
public final class TelemetryStub implements IInterface {
   public final IBinder binder;
   public final String descriptor;
   public final int kind;

   public TelemetryStub(IBinder binder, String descriptor, int kind) {
      this.binder = binder;
      this.descriptor = descriptor;
      this.kind = kind;
   }

   @Override
   public final IBinder asBinder() {
      return this.binder;
   }
}
