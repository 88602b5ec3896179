/*
 * Runs a foreground service that shows an ongoing notification whose channel and text follow the
 * mode reported by WatchServiceControl. In RIDE mode it also registers location listeners for the
 * GPS and network providers. Static volatile fields expose its state to other code, and instance
 * is set in onCreate and cleared in onDestroy. Every start command calls updateState, which
 * chooses the mode, creates the channel if it is missing, builds the notification and enters the
 * foreground with a service type that depends on API level and location permission, then attaches
 * listeners. A failure, or a NONE mode, stops the service.
 */
package net.belvelix.driver.alarm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

import unnamed.ChannelApi;
import unnamed.ForegroundStarter;
import unnamed.NotificationChannels;
import unnamed.ProviderListener;
import unnamed.ResultUtil;
import unnamed.ThrowableWrapper;
import unnamed.WatchMode;
import unnamed.WatchServiceControl;

public final class RideWatchService extends Service {

    public static volatile boolean started;
    /**
     * Cleared by MainActivity just before it stops the service.
     */
    public static volatile boolean active;
    public static volatile boolean foregroundStarted;
    public static volatile RideWatchService instance;

    private static final String TAG = "RideWatch";
    /**
     * Notification id used on the pre-Android 10 path; the other paths go through
     * ForegroundStarter.
     */
    private static final int NOTIF_ID = 7310;
    private static final String CHANNEL_RIDE = "ride_watch_v1";
    private static final String CHANNEL_STANDBY = "on_duty_v1";

    /**
     * Maps a provider name to its registered ProviderListener, so each provider holds at most one
     * registration.
     */
    public final HashMap listeners = new HashMap<>();
    /**
     * The mode applied by the last updateState call that succeeded; onDestroy resets it to NONE.
     */
    public WatchMode mode = WatchMode.NONE;

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The requested mode is used only in the failure log.
        String asked = intent != null ? intent.getStringExtra("mode") : null;
        Object outcome;
        // The outcome is Unit on success or a ThrowableWrapper on failure, and
        // ResultUtil.exceptionOf pulls the throwable back out for logging.
        try {
            updateState();
            outcome = kotlin.Unit.INSTANCE;
        } catch (Throwable t) {
            outcome = new ThrowableWrapper(t);
        }
        Throwable startError = ResultUtil.exceptionOf(outcome);
        if (startError != null) {
            Log.w(TAG, "startForeground failed (asked=" + asked + ")", startError);
        }
        boolean failed = outcome instanceof ThrowableWrapper;
        // This flag is true only when updateState finished without throwing.
        RideWatchService.foregroundStarted = !failed;
        // Even in NONE mode, updateState has already gone foreground as STANDBY before this stop.
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        if (failed || WatchServiceControl.currentMode() == WatchMode.NONE) stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        // The check keeps a newer instance from being wiped by an older one's teardown.
        if (instance == this) instance = null;
        RideWatchService.foregroundStarted = false;
        mode = WatchMode.NONE;
        removeLocationListeners();
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("MissingPermission")
    public final void updateState() {
        String channel;
        Notification notification;
        WatchMode newMode = WatchServiceControl.currentMode();
        // NONE is shown with the standby notification.
        if (newMode == WatchMode.NONE) newMode = WatchMode.STANDBY;
        // Listeners are dropped first whenever the new mode is not RIDE, so leaving RIDE stops
        // location updates even if a later step throws.
        if (newMode != WatchMode.RIDE) removeLocationListeners();
        if (mode != newMode) Log.i(TAG, "mode " + mode + " -> " + newMode);

        boolean fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Coarse is checked only when fine is missing, so fine or coarse means some location
        // permission is held.
        boolean coarse = !fine && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        boolean standby = newMode == WatchMode.STANDBY;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        channel = standby ? CHANNEL_STANDBY : CHANNEL_RIDE;
        // A channel is created only when its id does not exist yet. An existing channel is left as
        // it is, so changing channel settings needs a new id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(channel) == null) {
            NotificationChannel ch;
            if (standby) {
                ChannelApi.init();
                ch = NotificationChannels.standby();
                ChannelApi.configureStandby(ch);
                ChannelApi.configureShared(ch);
            } else {
                ChannelApi.init();
                ch = NotificationChannels.rideWatch();
                ChannelApi.configureRide(ch);
                ChannelApi.configureShared(ch);
            }
            nm.createNotificationChannel(ch);
        }
        // Tapping the notification opens the app's launch activity
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Request code 7311; FLAG_IMMUTABLE is required for PendingIntents on Android 12 and up.
        // If there is no launch intent, the notification has no tap action.
        PendingIntent pi = launch != null
                ? PendingIntent.getActivity(this, 7311, launch,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                : null;
        // On O and up the builder is bound to the chosen channel; older versions set a low
        // priority instead.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? ChannelApi.newBuilder(this, channel)
                : new Notification.Builder(this).setPriority(Notification.PRIORITY_LOW);
        b.setSmallIcon(android.R.drawable.ic_dialog_info)
         .setContentTitle(standby ? "待命中" : "接單中")
         .setContentText(standby ? "待命中，有新單會通知你" : "車趟被取消時會馬上響鈴提醒")
         .setOngoing(true)
         .setShowWhen(false);
        if (pi != null) b.setContentIntent(pi);
        notification = b.build();
        // On API 34 and up, the location type is tried only when a location permission is held. If
        // it is refused, the code falls back to startApi34 without location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (fine || coarse) {
                try {
                    ForegroundStarter.startLocation(this, notification);
                } catch (Throwable typeRefused) {
                    Log.w(TAG, "location type refused: " + typeRefused.getClass().getSimpleName());
                    ForegroundStarter.startApi34(this, notification);
                }
            } else {
                ForegroundStarter.startApi34(this, notification);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 to 33, the type is LOCATION when a permission is held and NONE otherwise,
            // and any throw falls back to an untyped start.
            int serviceType = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE;
            if (fine || coarse) serviceType = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
            try {
                ForegroundStarter.startTyped(this, notification, serviceType);
            } catch (Throwable typeRefused) {
                Log.w(TAG, "typed startForeground failed: " + typeRefused.getClass().getSimpleName());
                ForegroundStarter.startFallback(this, notification);
            }
        } else {
            startForeground(NOTIF_ID, notification);
        }
        // The mode is recorded only after going foreground succeeded; if any start throws, the old
        // mode stays.
        mode = newMode;
        // Permission is re-read here rather than reusing fine and coarse from above.
        if (newMode == WatchMode.RIDE
                && (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            attachLocationListeners();
        }
    }

    @SuppressLint("MissingPermission")
    private void attachLocationListeners() {
        Object svc = getSystemService(LOCATION_SERVICE);
        LocationManager lm = svc instanceof LocationManager ? (LocationManager) svc : null;
        if (lm == null) return;
        for (String providerName : Arrays.asList(
                new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })) {
            // Skipping providers that are already registered keeps repeated updateState calls
            // during RIDE from registering twice.
            if (listeners.containsKey(providerName)) continue;
            Object outcome;
            try {
                // A disabled provider is skipped without a log and is retried only on the next
                // updateState.
                if (lm.isProviderEnabled(providerName)) {
                    ProviderListener l = new ProviderListener(providerName);
                    // Updates arrive every 15000 ms with no minimum distance and are delivered on
                    // the main looper.
                    lm.requestLocationUpdates(providerName, 15000L, 0f, l, Looper.getMainLooper());
                    listeners.put(providerName, l);
                }
                outcome = kotlin.Unit.INSTANCE;
            } catch (Throwable t) {
                outcome = new ThrowableWrapper(t);
            }
            // A failure is logged for that provider only, and the loop goes on to the next one.
            Throwable registerError = ResultUtil.exceptionOf(outcome);
            if (registerError != null) {
                Log.w(TAG, providerName + " register failed: " + registerError.getClass().getSimpleName());
            }
        }
    }

    public final void removeLocationListeners() {
        // An empty map returns before looking up the location service.
        if (listeners.isEmpty()) return;
        Object svc = getSystemService(LOCATION_SERVICE);
        LocationManager lm = svc instanceof LocationManager ? (LocationManager) svc : null;
        for (Object value : listeners.values()) {
            LocationListener l = (LocationListener) value;
            // Removal errors are ignored, and the map is cleared even when no LocationManager was
            // found.
            if (lm != null) try { lm.removeUpdates(l); } catch (Throwable ignored) {}
        }
        listeners.clear();
    }
}
