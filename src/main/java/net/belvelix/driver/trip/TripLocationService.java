/*
 * Runs a foreground location service that records GPS fixes for a ride, one JSON line per fix, in
 * an append-only file for that ride. onStartCommand reads the "trip_meter" preferences through
 * TripPreferences and then does one of three things: it starts or rejoins a ride, it starts a
 * time-limited warm-up that listens before any ride, or it stops. Fixes reach onLocationFix from
 * the continuous GPS listener, from one-shot requests and from other sources; they are
 * deduplicated and time-ordered, then written under the instance monitor. TripServiceTask
 * instances posted on the main and worker handlers drive the ride timeout, warm-up expiry,
 * heartbeat and one-shot timeout. onDestroy unregisters listeners, stops the worker thread, and
 * syncs and closes the file.
 */
package net.belvelix.driver.trip;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import unnamed.ChannelApi;
import unnamed.FixSource;
import unnamed.ForegroundStarter;
import unnamed.LocationRecorder;
import unnamed.ObjectsUtil;
import unnamed.ResultUtil;
import unnamed.ThrowableWrapper;
import unnamed.TripEvents;
import unnamed.TripLocationListener;
import unnamed.TripPreferences;
import unnamed.TripServiceTask;

/**
 * Holds at most one ride at a time: rideId is set by beginRide and cleared only in onDestroy, and
 * running becomes true only after GPS updates have been registered.
 */
@SuppressWarnings("deprecation")
public final class TripLocationService extends Service {
    private static final String TAG = "TripLocationService";
    private static final int FG_NOTIFICATION_ID = 5210;
    /**
     * An EXTERNAL fix is dropped if it arrives within 12 s of the latest listener fix or of the
     * ride start.
     */
    private static final long PRE_START_GRACE_MS = 12 * 1000L;
    /**
     * Delay before the first watchdogTask run after a ride starts.
     */
    private static final long STATUS_HEARTBEAT_MS = 30 * 1000L;
    /**
     * Delay before singleFixTimeoutTask runs once a one-shot request has been issued.
     */
    private static final long SINGLE_FIX_TIMEOUT_MS = 20 * 1000L;
    /**
     * Largest drift allowed between the stored boot wall time and the current wall time minus
     * elapsed time before the stored warm deadline is treated as invalid.
     */
    private static final long WALL_BOOT_TOLERANCE_MS = 5 * 1000L;
    /**
     * Number of recently accepted fixes kept for exact-duplicate checks on listener fixes.
     */
    private static final int DEDUPE_RING = 8;

    /**
     * Static state for other components to read; onDestroy resets all four fields.
     */
    public static volatile boolean running = false;
    public static volatile TripLocationService instance = null;
    public static volatile String activeRideId = null;
    public static volatile boolean warming = false;



    /**
     * Runs warmExpiryTask and the task posted from onLocationFix when the warm-up has run out.
     */
    public final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    public android.os.HandlerThread locationThread;
    /**
     * onDestroy sets this to null, so each user copies it into a local and null-checks it before
     * posting.
     */
    public volatile android.os.Handler workHandler;
    public volatile TripLocationListener gpsListener;
    /**
     * Guards listener and one-shot request state together with destroyed; the file, rideId and
     * writes are guarded separately by the instance monitor.
     */
    public final Object lock = new Object();
    /**
     * Set under lock in onDestroy; the register and request methods check it so that no listener
     * is added after teardown.
     */
    public boolean destroyed;
    /**
     * Opened in append mode by beginRide and written only under synchronized(this).
     */
    public FileOutputStream pointsStream;
    public volatile String rideId;
    /**
     * Elapsed time when the warm-up started, or 0; beginRide reports how long the warm-up ran,
     * then resets this.
     */
    public long warmStartElapsed;
    /**
     * Set only by beginRide to the start-marker time; a point is written only when its receive
     * time is later.
     */
    public volatile long lastPointElapsed;
    public volatile long lastStartElapsed;
    /**
     * Counts written points, so that every 50th write forces a sync of the file descriptor.
     */
    public int writeCount;
    /**
     * Elapsed millisecond of the last accepted fix from any source; a later fix in the same or an
     * earlier millisecond is dropped.
     */
    public long lastFixTime;
    public long lastListenerFixMs;
    /**
     * Highest fix timestamp accepted so far; a non-listener fix must exceed it.
     */
    public long lastFixNanos;
    /**
     * A listener fix whose timestamp is at or before this value is dropped.
     */
    public long lastListenerNanos;
    /**
     * Ring of the last eight accepted fixes (timestamp, latitude, longitude); ringIndex is the
     * next slot to overwrite and wraps modulo DEDUPE_RING.
     */
    public final long[] ringNanos = new long[DEDUPE_RING];
    public final double[] ringLat = new double[DEDUPE_RING];
    public final double[] ringLng = new double[DEDUPE_RING];
    public int ringIndex;
    /**
     * Set by endTrip; afterwards onLocationFix stops before writing, and onDestroy writes no STOP
     * marker.
     */
    public volatile boolean ended;
    /**
     * Posted on the worker handler with the ride's remaining time.
     */
    public final TripServiceTask timeoutTask = new TripServiceTask(this, 1);


    /**
     * While a one-shot request is pending, exactly one of these is non-null: the signal on R and
     * later, the listener before R.
     */
    public CancellationSignal singleFixSignal;
    public TripLocationListener singleFixListener;
    public final TripServiceTask singleFixTimeoutTask = new TripServiceTask(this, 4);

    /**
     * Posted on the main handler for the remaining warm-up time.
     */
    public final TripServiceTask warmExpiryTask = new TripServiceTask(this, 2);

    /**
     * Returns null, so the service can be started but not bound.
     */
    @Override
    public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final void onCreate() {
        super.onCreate();
        // onDestroy clears this only if it still points to this instance.
        instance = this;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        TripPreferences tp = new TripPreferences(this);
        // Takes this full path for any delivered intent and on every release before R. On R and
        // later a null intent is only a system restart; that case resumes a live ride and only
        // when background location is granted.
        if (intent != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            String rid = tp.prefs.getString("ride_id", null);
            // A ride is live while ride_id is stored and end_reason is absent.
            if (rid != null && tp.prefs.getString("end_reason", null) == null) return startRide(tp, rid);
            // This instance is still recording although the preferences no longer show a live
            // ride; it is left running unchanged.
            if (rideId != null) return startResult();
            if (tp.prefs.getString("warm_ride_id", null) != null) {
                if (tp.warmRemainingMs() > 0) {
                    long warmRemainMs = tp.warmRemainingMs();
                    // Not yet listening, so the warm-up is started; if already running, only the
                    // expiry timer is refreshed below.
                    if (!running) {
                        boolean perm = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED
                                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED;
                        // The warm-up starts only if fine or coarse permission is held and the
                        // foreground notification was shown without throwing.
                        boolean started = perm;
                        if (perm) {
                            try { showNotification(false); } catch (Throwable t) { started = false; }
                        }
                        if (started) {
                            locationThread = new android.os.HandlerThread("trip-location");
                            locationThread.start();
                            workHandler = new android.os.Handler(locationThread.getLooper());
                            // registerGps returns 0 when no LocationManager exists, GPS is
                            // disabled, the service is destroyed or registration throws; the
                            // warm-up is then abandoned and the preferences cleared.
                            if (registerGps(locationThread) == 0) {
                                tp.clear(); shutdown();
                                return Service.START_NOT_STICKY;
                            }
                            warmStartElapsed = android.os.SystemClock.elapsedRealtime();
                            warming = true;
                            running = true;
                            mainHandler.postDelayed(warmExpiryTask, warmRemainMs);
                            return startResult();
                        }
                        android.util.Log.w(TAG, "warmup start failed");
                        tp.clear(); shutdown();
                        return Service.START_NOT_STICKY;
                    }
                    // Already listening: the old expiry timer is dropped and a new one set from
                    // the fresh remaining time, so a longer warm window is honoured.
                    mainHandler.removeCallbacks(warmExpiryTask);
                    mainHandler.postDelayed(warmExpiryTask, warmRemainMs);
                    return startResult();
                }
                // A warm entry exists but its time has run out, so it is cleared before stopping.
                tp.clear();
            }
            shutdown();
            return Service.START_NOT_STICKY;
        }
        // R or later with a null intent: this path never starts a warm-up, and it stops the
        // service only when nothing is running.
        if (!hasBackgroundLocation()) {
            if (!running) shutdown();
            return Service.START_NOT_STICKY;
        }
        String rid = tp.prefs.getString("ride_id", null);
        if (rid != null && tp.prefs.getString("end_reason", null) == null) return startRide(tp, rid);
        if (!running) shutdown();
        return Service.START_NOT_STICKY;
    }

    /**
     * Below Q the background permission does not exist, so it counts as granted; a failing check
     * counts as denied.
     */
    public final boolean hasBackgroundLocation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
        try {
            return checkSelfPermission(
                    "android.permission.ACCESS_BACKGROUND_LOCATION")
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {
            return false;
        }
    }

    public final int startResult() {
        // On R and later, a restart with a null intent and no background location only shuts down,
        // so the system is not asked to recreate the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !hasBackgroundLocation()) {
            return Service.START_NOT_STICKY;
        }
        return Service.START_STICKY;
    }

    /**
     * Starts recording ride rid, or switches to it, and returns the start mode for onStartCommand.
     */
    public final int startRide(TripPreferences tp, String rid) {
        Object result = kotlin.Unit.INSTANCE;
        // The same ride is already recording, so the file is not reopened and no timers are
        // rescheduled.
        if (running && ObjectsUtil.equal(rideId, rid)) return startResult();
        long remainMs = tp.remainingMs();
        // The ride's deadline had already passed before recording began: it is marked TIMEOUT in
        // the preferences and in the event record, and the service stops without opening the file.
        if (remainMs <= 0) {
            tp.prefs.edit().putString("end_reason", "TIMEOUT").commit();
            TripEvents.recordEnd(this, rid, TripEvents.encode("TIMEOUT"));
            shutdown();
            return Service.START_NOT_STICKY;
        }
        // Already running (a warm-up or another ride): the existing thread and listener are
        // reused. A failure to update the notification is only logged.
        if (running) {
            mainHandler.removeCallbacks(warmExpiryTask);
            try {
                showNotification(true);
            } catch (Throwable t) {
                result = new ThrowableWrapper(t);
            }
            Throwable tErr = ResultUtil.exceptionOf(result);
            if (tErr != null) android.util.Log.w(TAG, "update notification failed", tErr);
            beginRide(rid);
            warming = false;
            android.os.Handler h = workHandler;
            // Any pending timeout is removed before the new one is posted, so after a ride switch
            // only the new ride's deadline stays pending.
            if (h != null) h.removeCallbacks(timeoutTask);
            h = workHandler;
            if (h != null) h.postDelayed(timeoutTask, remainMs);
            h = workHandler;
            if (h != null) {
                h.removeCallbacks(watchdogTask);
                h.postDelayed(watchdogTask, STATUS_HEARTBEAT_MS);
            }
            return startResult();
        }
        // A cold start needs fine or coarse location permission.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            android.util.Log.w(TAG, "start failed: no location permission");
            shutdown();
            return Service.START_NOT_STICKY;
        }
        try {
            showNotification(true);
        } catch (Throwable t) {
            result = new ThrowableWrapper(t);
        }
        // Without a foreground notification the ride is not started at all.
        if (result instanceof ThrowableWrapper) {
            Throwable sErr = ResultUtil.exceptionOf(result);
            android.util.Log.w(TAG, "start failed: startForeground "
                    + (sErr == null ? null : sErr.getClass().getSimpleName()));
            shutdown();
            return Service.START_NOT_STICKY;
        }
        // beginRide runs before registerGps, so the file and rideId exist before the first fix can
        // arrive on the worker thread.
        beginRide(rid);
        android.os.HandlerThread ht = new android.os.HandlerThread("trip-location");
        ht.start();
        locationThread = ht;
        workHandler = new android.os.Handler(ht.getLooper());
        // endTrip stores NO_PROVIDER as the end reason, appends it to the file and stops; running
        // stays false.
        if (registerGps(ht) == 0) { endTrip("NO_PROVIDER"); return Service.START_NOT_STICKY; }
        android.os.Handler h = workHandler;
        if (h != null) h.postDelayed(timeoutTask, remainMs);
        // running is set only after registration has succeeded.
        running = true;
        h = workHandler;
        if (h != null) {
            h.removeCallbacks(watchdogTask);
            h.postDelayed(watchdogTask, STATUS_HEARTBEAT_MS);
        }
        return startResult();
    }

    /**
     * Runs under the same monitor as writeLine and the point write in onLocationFix, so a ride
     * switch cannot interleave with a point write.
     */
    public final void beginRide(String rid) {
        synchronized (this) {
            String prev = rideId;
            // Switching to a different ride: the previous file gets a STOP marker and is synced
            // and closed; each step's failure is ignored so that the next step still runs.
            if (prev != null && !prev.equals(rid)) {
                try {
                    FileOutputStream out = pointsStream;
                    if (out != null) out.write(TripEvents.encode("STOP").concat("\n").getBytes(StandardCharsets.UTF_8));
                } catch (Throwable ignored) { }
                try {
                    FileOutputStream out = pointsStream;
                    if (out != null) {
                        FileDescriptor fd = out.getFD();
                        if (fd != null) fd.sync();
                    }
                } catch (Throwable ignored) { }
                try {
                    FileOutputStream out = pointsStream;
                    if (out != null) out.close();
                } catch (Throwable ignored) { }
                pointsStream = null;
            }
            // A new stream is opened when none is open or the ride changed; the same ride with an
            // open stream keeps writing to it.
            if (pointsStream == null || !ObjectsUtil.equal(prev, rid)) {
                Object result;
                try {
                    File dir = new File(getFilesDir(), "trip");
                    // The file is <files>/trip/<rid>.points, opened for append, so restarting the
                    // same ride continues after its earlier lines.
                    File f = new File(dir, rid + ".points");
                    File parent = f.getParentFile();
                    if (parent != null) parent.mkdirs();
                    pointsStream = new FileOutputStream(f, true);
                    result = kotlin.Unit.INSTANCE;
                } catch (Throwable t) {
                    result = new ThrowableWrapper(t);
                }
                Throwable ioErr = ResultUtil.exceptionOf(result);
                // After a failure pointsStream stays null, and writeLine then writes nothing.
                if (ioErr != null) android.util.Log.w(TAG, "open points failed", ioErr);
            }
            long wMs = System.currentTimeMillis();
            long e = SystemClock.elapsedRealtime();
            long warmMs = warmStartElapsed;
            // Start marker: e is elapsed time and w is wall time, so boot is the wall time of
            // boot. warmMs is how long the warm-up ran; for example, a warm start at e=100000 and
            // a ride start at e=145000 give 45000.
            writeLine("{\"start\":1,\"e\":" + e + ",\"w\":" + wMs
                    + ",\"boot\":" + (wMs - e)
                    + ",\"warmMs\":" + (warmMs > 0 ? (e - warmMs) : 0) + "}");
            lastStartElapsed = e;
            // Fixes received in the same millisecond as the marker or earlier are not written, so
            // the marker always precedes the ride's points.
            lastPointElapsed = e;
            warmStartElapsed = 0L;
            rideId = rid;
            activeRideId = rid;
        }
    }

    // Stops the warm-up unless a ride is active or warm-up time is left, in which case it is rescheduled.
    public final void checkWarmExpiry() {
        // Acts only when no ride is recording and the preferences show no live ride; otherwise the
        // ride keeps the service running.
        if (rideId == null) {
            TripPreferences tp = new TripPreferences(this);
            if (tp.prefs.getString("ride_id", null) == null
                    || tp.prefs.getString("end_reason", null) != null) {
                long warmRemainMs;
                if (tp.prefs.getString("warm_ride_id", null) != null) {
                    warmRemainMs = tp.warmRemainingMs();
                } else {
                    warmRemainMs = 0L;
                }
                // Warm time is left, so the timer is re-armed for exactly that time instead of
                // stopping.
                if (warmRemainMs > 0L) {
                    mainHandler.removeCallbacks(warmExpiryTask);
                    mainHandler.postDelayed(warmExpiryTask, warmRemainMs);
                    return;
                }
                // Clears the preferences and stops once warm time is gone or no warm entry exists.
                tp.clear();
                warming = false;
                shutdown();
            }
        }
    }

    public final void onLocationFix(Location loc, FixSource src) {
        long nowElapsed = SystemClock.elapsedRealtime();
        // Non-listener fixes count only during a ride, while listener fixes are also taken during
        // a warm-up.
        if (src != FixSource.LISTENER && rideId == null) return;
        // For example, with a listener fix at 50000 ms and an external fix at 58000 ms, 8000 is
        // below 12000, so the external fix is dropped.
        if (src == FixSource.EXTERNAL
                && nowElapsed - Math.max(lastListenerFixMs, lastStartElapsed)
                < PRE_START_GRACE_MS) return;
        // Listener fixes go to LocationRecorder before the ended and duplicate checks, so it also
        // receives fixes that are not written.
        if (src == FixSource.LISTENER) LocationRecorder.current.record(loc, "gps");
        if (ended) return;
        long fixNanos = loc.getElapsedRealtimeNanos();
        if (src == FixSource.LISTENER) {
            double flat = loc.getLatitude(), flng = loc.getLongitude();
            // Exact match on timestamp and both coordinates against any of the last eight accepted
            // fixes; fixes with no timestamp skip this check.
            if (fixNanos > 0) {
                for (int i = 0; i < DEDUPE_RING; i++) {
                    if (ringNanos[i] == fixNanos && ringLat[i] == flat && ringLng[i] == flng) {
                        return;
                    }
                }
            }
            // A listener fix no newer than lastListenerNanos is dropped, but one with timestamp 0
            // passes.
            if (fixNanos >= 1L && fixNanos <= lastListenerNanos) return;
            lastListenerFixMs = nowElapsed;
        } else {
            // A non-listener fix needs a positive timestamp, one newer than the last accepted fix,
            // and at most 1 s ahead of the current elapsed clock.
            if (fixNanos <= 0) return;
            if (fixNanos <= lastFixNanos) return;
            if (fixNanos > SystemClock.elapsedRealtimeNanos() + 1_000_000_000L) return;
            if (src == FixSource.WATCHDOG) {
                LocationRecorder.current.record(loc, "gps");
            }
        }
        // The ride is captured here so that a ride switch during processing is caught again before
        // the write.
        String capturedRideId = rideId;
        if (capturedRideId != null) {
            TripPreferences tp = new TripPreferences(this);
            // The preferences now name another ride or none, so this point is not written.
            if (!ObjectsUtil.equal(tp.prefs.getString("ride_id", null), capturedRideId)) {
                return;
            }
            // The ride's deadline has passed, so it ends with TIMEOUT instead of writing.
            if (tp.remainingMs() <= 0) {
                endTrip("TIMEOUT");
                return;
            }
        } else {
            // Warm-up without a ride: the remaining warm time is computed here straight from the
            // stored deadline.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("trip_meter", MODE_PRIVATE);
            if (prefs.getString("warm_ride_id", null) != null) {
                long warmRemainMs;
                if (prefs.getString("warm_ride_id", null) == null) {
                    warmRemainMs = 0L;
                } else {
                    long wallMs = System.currentTimeMillis();
                    long elapsedMs = SystemClock.elapsedRealtime();
                    long bootWallMs = prefs.getLong("warm_boot_wall_ms", -1L);
                    // the stored elapsed deadline only counts while the boot time still matches
                    warmRemainMs = bootWallMs > 0L && Math.abs(wallMs - elapsedMs - bootWallMs) <= WALL_BOOT_TOLERANCE_MS
                            ? prefs.getLong("warm_until_elapsed_ms", -1L) - elapsedMs : 0L;
                }
                // Warm time is used up, so a task is posted to the main thread rather than run on
                // this thread.
                if (warmRemainMs <= 0L) {
                    mainHandler.post(new TripServiceTask(this, 0));
                }
            }
        }
        // The clock is read again after the preference work, so ordering uses the time the fix is
        // accepted.
        nowElapsed = SystemClock.elapsedRealtime();
        // At most one fix is accepted per elapsed millisecond.
        if (nowElapsed <= lastFixTime) return;
        lastFixTime = nowElapsed;
        // lastFixNanos only ever increases.
        if (fixNanos > lastFixNanos) lastFixNanos = fixNanos;
        double dlat = loc.getLatitude(), dlng = loc.getLongitude();
        // Accepted fixes enter the ring even during a warm-up, so a repeat delivered after the
        // ride starts is still caught.
        if (fixNanos > 0) {
            int i = ringIndex;
            ringNanos[i] = fixNanos; ringLat[i] = dlat; ringLng[i] = dlng;
            ringIndex = (i + 1) % DEDUPE_RING;
        }
        // Warm-up fixes stop here: timing and the ring are updated, but nothing is written.
        if (capturedRideId == null) return;
        if (nowElapsed <= lastPointElapsed) return;
        long wMs = System.currentTimeMillis();
        // Fix time in milliseconds since boot, on the same clock as e.
        long gpsMs = fixNanos / 1_000_000L;
        // Missing values are written as sentinels: accuracy 999, and speed and speed accuracy -1;
        // speed accuracy needs API 26.
        float acc = loc.hasAccuracy() ? loc.getAccuracy() : 999f;
        float spd = loc.hasSpeed() ? loc.getSpeed() : -1f;
        float spdAcc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && loc.hasSpeedAccuracy() ? loc.getSpeedAccuracyMetersPerSecond() : -1f;
        // isMock exists from S; earlier releases use isFromMockProvider.
        boolean mock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? loc.isMock() : loc.isFromMockProvider();
        String line = new StringBuilder(160)
                .append("{\"e\":").append(nowElapsed).append(",\"w\":").append(wMs)
                .append(",\"m\":").append(gpsMs)
                .append(",\"lat\":").append(loc.getLatitude())
                .append(",\"lng\":").append(loc.getLongitude())
                .append(",\"acc\":").append(formatFloat(acc))
                .append(",\"spd\":").append(formatFloat(spd))
                .append(",\"spdAcc\":").append(formatFloat(spdAcc))
                .append(",\"gps\":true,\"mock\":").append(mock)
                .append('}')
                .toString();
        // Checked again under the monitor, because beginRide may have switched rides or written a
        // later start marker since the ride was captured.
        synchronized (this) {
            if (!ObjectsUtil.equal(this.rideId, capturedRideId)) return;
            if (nowElapsed <= lastPointElapsed) return;
            writeLine(line);
        }
        if (src != FixSource.LISTENER && fixNanos > lastListenerNanos) {
            lastListenerNanos = fixNanos;
        }
        // The data is forced to storage once every 50 written points instead of after every point.
        if (++writeCount >= 50) {
            writeCount = 0;
            try {
                FileOutputStream out = pointsStream;
                if (out != null) {
                    FileDescriptor fd = out.getFD();
                    if (fd != null) fd.sync();
                }
            } catch (Throwable ignored) { }
        }
    }

    /**
     * NaN and infinity are not valid JSON numbers, so they are written as -1; for example,
     * Float.NaN gives "-1".
     */
    public static String formatFloat(float v) {
        return (Float.isNaN(v) || Float.isInfinite(v)) ? "-1" : String.valueOf(v);
    }

    /**
     * Posted on the worker handler 30 s after a ride starts.
     */
    public final TripServiceTask watchdogTask = new TripServiceTask(this, 3);

    /**
     * Asks once for a GPS fix, delivered on the worker thread. Nothing happens without a worker
     * handler or LocationManager, after destroy, while a request is pending, or when GPS is
     * disabled.
     */
    public final void requestSingleFix() {
        android.os.Handler h = workHandler;
        if (h == null) return;
        Object service = getSystemService(LOCATION_SERVICE);
        android.location.LocationManager lm = service instanceof android.location.LocationManager
                ? (android.location.LocationManager) service : null;
        if (lm == null) return; 
        synchronized (lock) {
            if (destroyed) return;
            if (singleFixSignal != null || singleFixListener != null) return; 
            Object result;
            try {
                if (lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
                    // On R and later getCurrentLocation runs the callback through h::post; older
                    // releases use requestSingleUpdate with a listener on the worker looper.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        CancellationSignal signal = new CancellationSignal();
                        singleFixSignal = signal;
                        lm.getCurrentLocation(android.location.LocationManager.GPS_PROVIDER, signal,
                                h::post,
                                fix -> onSingleFix(signal, fix));
                    } else {
                        TripLocationListener fixListener = new TripLocationListener(this, 1);
                        singleFixListener = fixListener;
                        lm.requestSingleUpdate(android.location.LocationManager.GPS_PROVIDER,
                                fixListener, h.getLooper());
                    }
                    // The timeout is armed only when a request was actually issued, and any
                    // earlier one is replaced.
                    h.removeCallbacks(singleFixTimeoutTask);
                    h.postDelayed(singleFixTimeoutTask, SINGLE_FIX_TIMEOUT_MS);
                }
                result = kotlin.Unit.INSTANCE;
            } catch (Throwable t) {
                result = new ThrowableWrapper(t);
            }
            Throwable reqErr = ResultUtil.exceptionOf(result);
            // A failed request clears the pending state so that the next call can retry.
            if (reqErr != null) {
                singleFixSignal = null;
                singleFixListener = null;
                android.util.Log.w(TAG, "single fix request failed: "
                        + reqErr.getClass().getSimpleName());
            }
        }
    }

    /**
     * Called by onDestroy while lock is already held; Java monitors are re-entrant, so this does
     * not block.
     */
    public final void cancelSingleFix() {
        Object service = getSystemService(LOCATION_SERVICE);
        android.location.LocationManager lm = service instanceof android.location.LocationManager
                ? (android.location.LocationManager) service : null;
        synchronized (lock) {
            CancellationSignal signal = singleFixSignal;
            if (signal != null) {
                try { signal.cancel(); } catch (Throwable ignored) { }
            }
            TripLocationListener listener = singleFixListener;
            if (listener != null && lm != null) {
                try { lm.removeUpdates(listener); } catch (Throwable ignored) { }
            }
            singleFixSignal = null;
            singleFixListener = null;
        }
    }

    /**
     * source names the request that answered. A late answer after a cancel or after a newer
     * request no longer matches and is ignored.
     */
    public final void onSingleFix(Object source, Location fix) {
        synchronized (lock) {
            if (source != singleFixSignal && source != singleFixListener) return;
            singleFixSignal = null;
            singleFixListener = null;
        }
        android.os.Handler h = workHandler;
        if (h != null) h.removeCallbacks(singleFixTimeoutTask);
        // getCurrentLocation can deliver null when no fix is found; this only clears the pending
        // state.
        if (fix == null) return; 
        Object result;
        try {
            // Passed on as WATCHDOG, which skips the start grace period and is handed to
            // LocationRecorder.
            onLocationFix(fix, FixSource.WATCHDOG);
            result = kotlin.Unit.INSTANCE;
        } catch (Throwable t) {
            result = new ThrowableWrapper(t);
        }
        Throwable fixErr = ResultUtil.exceptionOf(result);
        if (fixErr != null) android.util.Log.w(TAG, "single fix handling failed: "
                + fixErr.getClass().getSimpleName());
    }

    /**
     * Replaces the GPS listener on the worker looper. The new one is registered before the old one
     * is removed, so updates continue without a gap.
     */
    public final void reregisterGps() {
        android.os.Handler h = workHandler;
        if (h == null) return;
        android.os.Looper looper = h.getLooper();
        if (looper == null) return;
        Object service = getSystemService(LOCATION_SERVICE);
        android.location.LocationManager lm = service instanceof android.location.LocationManager
                ? (android.location.LocationManager) service : null;
        if (lm == null) return;
        synchronized (lock) {
            if (destroyed) return;
            Object result;
            try {
                // With GPS disabled the existing listener stays in place rather than being
                // replaced.
                if (!lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
                    android.util.Log.w(TAG, "gps provider disabled, keep registration");
                } else {
                    TripLocationListener fresh = new TripLocationListener(this, 0);
                    // At most one update every 5000 ms, with no minimum distance.
                    lm.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER,
                            5000L, 0.0f, fresh, looper);
                    TripLocationListener old = gpsListener;
                    gpsListener = fresh;
                    if (old != null) {
                        try { lm.removeUpdates(old); } catch (Throwable ignored) { }
                    }
                }
                result = kotlin.Unit.INSTANCE;
            } catch (Throwable t) {
                result = new ThrowableWrapper(t);
            }
            Throwable e = ResultUtil.exceptionOf(result);
            if (e != null) {
                android.util.Log.w(TAG, "gps re-register failed: " + e.getClass().getSimpleName());
            }
        }
    }

    /**
     * Returns 1 when a GPS listener was registered on ht's looper and 0 in every other case.
     */
    public final int registerGps(android.os.HandlerThread ht) {
        Object service = getSystemService(LOCATION_SERVICE);
        android.location.LocationManager lm = service instanceof android.location.LocationManager
                ? (android.location.LocationManager) service : null;
        if (lm == null) return 0;
        synchronized (lock) {
            if (destroyed) return 0;
            int registered = 0;
            Object result;
            try {
                if (lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
                    TripLocationListener gl = new TripLocationListener(this, 0);
                    lm.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER,
                            5000L, 0.0f, gl, ht.getLooper());
                    gpsListener = gl;
                    registered = 1;
                }
                result = kotlin.Unit.INSTANCE;
            } catch (Throwable t) {
                result = new ThrowableWrapper(t);
            }
            Throwable e = ResultUtil.exceptionOf(result);
            if (e != null) android.util.Log.w(TAG, "gps register failed", e);
            return registered;
        }
    }

    /**
     * ended is set first so onLocationFix stops writing. The reason is committed synchronously so
     * that a restart sees the ride as ended and does not resume it.
     */
    public final void endTrip(String reason) {
        ended = true;
        SharedPreferences.Editor edit = getApplicationContext().getSharedPreferences("trip_meter", MODE_PRIVATE).edit();
        edit.putString("end_reason", reason);
        edit.commit();
        writeLine(TripEvents.encode(reason));
        shutdown();
    }

    /**
     * Removes the notification and stops the service; teardown itself happens in onDestroy.
     */
    public final void shutdown() {
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) { }
        try { stopSelf(); } catch (Throwable ignored) { }
    }

    /**
     * Appends one line under the instance monitor; a null stream or a write error is silently
     * ignored.
     */
    public final synchronized void writeLine(String line) {
        try {
            FileOutputStream out = pointsStream;
            if (out != null) out.write(line.concat("\n").getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) { }
    }

    /**
     * Creates the notification channel on O and later if it is missing, and links the notification
     * to the launcher activity when one exists. It goes foreground through ForegroundStarter on Q
     * and later, otherwise with id 5210; exceptions reach callers, which treat them as a start
     * failure.
     */
    public final void showNotification(boolean inRide) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ForegroundStarter.findChannel(nm) == null) {
                ChannelApi.init();
                NotificationChannel channel = ForegroundStarter.createChannel();
                ChannelApi.configureShared(channel);
                nm.createNotificationChannel(channel);
            }
        }
        PendingIntent pi = null;
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            pi = PendingIntent.getActivity(this, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder = ForegroundStarter.builder(this);
        else builder = new Notification.Builder(this);
        builder
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(inRide ? "行程進行中" : "定位準備中")
                .setContentText(inRide ? "記錄參考車資里程" : "等候客人上車")
                .setOngoing(true);
        if (pi != null) builder.setContentIntent(pi);
        Notification n = builder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundStarter.start(this, n);
        } else {
            startForeground(FG_NOTIFICATION_ID, n);
        }
    }

    @Override
    public final void onDestroy() {
        if (instance == this) instance = null;
        running = false;
        warming = false;
        activeRideId = null;
        // Pending worker tasks are removed before the thread quits, so none can run on a torn-down
        // service.
        android.os.Handler h = workHandler;
        if (h != null) h.removeCallbacks(timeoutTask);
        h = workHandler;
        if (h != null) h.removeCallbacks(watchdogTask);
        h = workHandler;
        if (h != null) h.removeCallbacks(singleFixTimeoutTask);
        mainHandler.removeCallbacks(warmExpiryTask);
        Object service = getSystemService(LOCATION_SERVICE);
        android.location.LocationManager lm = service instanceof android.location.LocationManager
                ? (android.location.LocationManager) service : null;
        // destroyed is set under lock, so a concurrent registerGps, reregisterGps or
        // requestSingleFix cannot add a listener after this removal.
        synchronized (lock) {
            destroyed = true;
            cancelSingleFix();
            if (lm != null) {
                TripLocationListener listener = gpsListener;
                if (listener != null) {
                    try { lm.removeUpdates(listener); } catch (Throwable ignored) { }
                }
            }
            gpsListener = null;
        }
        // quitSafely lets messages already due still run, then stops the looper.
        if (locationThread != null) locationThread.quitSafely();
        locationThread = null;
        workHandler = null;
        synchronized (this) {
            // A STOP marker is written only if the ride did not end through endTrip and the
            // preferences no longer name it. If the preferences still name it, no marker is
            // written, so a restart can resume the ride and append to the same file.
            if (rideId != null && !ended) {
                String capturedRideId = rideId;
                SharedPreferences prefs =
                        getApplicationContext().getSharedPreferences("trip_meter", MODE_PRIVATE);
                if (!ObjectsUtil.equal(prefs.getString("ride_id", null), capturedRideId)) {
                    try {
                        FileOutputStream out = pointsStream;
                        if (out != null) out.write(TripEvents.encode("STOP").concat("\n").getBytes(StandardCharsets.UTF_8));
                    } catch (Throwable ignored) { }
                }
            }
            try {
                FileOutputStream out = pointsStream;
                if (out != null) {
                    FileDescriptor fd = out.getFD();
                    if (fd != null) fd.sync();
                }
            } catch (Throwable ignored) { }
            try {
                FileOutputStream out = pointsStream;
                if (out != null) out.close();
            } catch (Throwable ignored) { }
            pointsStream = null;
            rideId = null;
        }
        super.onDestroy();
    }
}
