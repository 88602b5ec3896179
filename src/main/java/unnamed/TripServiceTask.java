/*
 * Runnable that TripLocationService posts for its timed work; kind picks the action in run, and
 * each action calls back into the service. Only the watchdog reposts itself on the service's
 * workHandler, so it keeps ticking until that handler is null or the ride has ended.
 */
package unnamed;

import android.os.Handler;
import android.os.SystemClock;

import net.belvelix.driver.trip.TripLocationService;

/**
 * TripLocationService's timed work. Kinds 0 and 2 check warm-up expiry, 1 ends the ride by
 * TIMEOUT, 3 is the watchdog, 4 drops a single fix that timed out.
 */
public final class TripServiceTask implements Runnable {
   /** Watchdog period; listener fixes older than this count as stopped. */
   private static final long WATCHDOG_MS = 30 * 1000L;

   public final TripLocationService service;
   public final int kind;

   public TripServiceTask(TripLocationService service, int kind) {
      this.service = service;
      this.kind = kind;
   }

   @Override
   public void run() {
      switch (kind) {
         case 1:
            service.endTrip("TIMEOUT");
            break;
         case 3:
            watchdog();
            break;
         case 4:
            service.cancelSingleFix();
            break;
         default:
            service.checkWarmExpiry();
      }
   }

   // Reposts itself; with no listener fix since the ride start or for 30 s, asks for a single fix
   // and registers the GPS listener again.
   private void watchdog() {
      Handler h = service.workHandler;
      if (h == null || service.ended) return;
      // The repost comes before the staleness test, so ticks that find fresh fixes still keep the
      // watchdog alive.
      h.postDelayed(this, WATCHDOG_MS);
      // Takes the later of the last listener fix and the ride start. For example, with a start at
      // 100 s, no fix and a tick at 130 s, 30 s is not under 30 s, so it fires.
      long since = Math.max(service.lastListenerFixMs, service.lastStartElapsed);
      if (SystemClock.elapsedRealtime() - since < WATCHDOG_MS) return;
      service.requestSingleFix();
      service.reregisterGps();
   }
}
