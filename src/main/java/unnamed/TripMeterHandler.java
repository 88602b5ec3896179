/*
 * Bridges channel calls to a location foreground service and to the system settings screens. Ride
 * and warm-up state lives in the "trip_meter" shared preferences, and liveness comes from static
 * fields on TripLocationService; start, warmup, stopWarmup, status and stop all read or write
 * both. A warm-up only records its own warm_* keys and starts the service in warm mode, while
 * start claims ride_id and clears those warm keys. Each command answers with a small map whose
 * "ok" and "reason" entries tell the caller what happened, rather than throwing.
 */
package unnamed;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.text.StringsKt;

import net.belvelix.driver.trip.TripLocationService;

/**
 * Channel handler for the trip foreground service and its warm-up lifecycle.
 *
 * Contract:
 *  - start(rideId):       start/resume the trip meter for a validated ride id.
 *  - warmup(rideId, sinceWallMs?): warm-up lifecycle ahead of a ride.
 *                         sinceWallMs falls back to now when it is missing, below 1
 *                         or in the future. A warm-up whose since time is older than
 *                         30 minutes is reported as TIMEOUT and never starts the service.
 *  - stopWarmup(rideId?): stop a warm service if it is not serving a trip.
 *  - status():            returns a status map for the UI.
 *  - stop():              stop the service and clear persisted state.
 *  - openBatterySettings(): asks Android to exempt the app from battery optimization.
 *  - openBackgroundSettings(): opens OEM-specific startup/background settings.
 */
public final class TripMeterHandler implements ChannelHandler {

    /**
     * Ride ids must match this pattern in full (matches(), not find()) before start or warmup
     * touches any state.
     */
    public static final RideIdPattern ID_VALIDATOR = new RideIdPattern();
    /**
     * 30 minutes is 30 × 60 × 1000 = 1,800,000 ms, the longest a warm-up may run counted from its
     * since time.
     */
    private static final long MAX_WARM_LEAD_MS = 30L * 60L * 1000L;

    public final Context context;

    public TripMeterHandler(Context context) {
        this.context = context;
    }

    /**
     * Dispatches on the method name; any Throwable from a branch is reported as a "TRIP_CHANNEL"
     * error carrying only its message, so the channel always gets exactly one reply.
     */
    @Override
    public final void onMethodCall(MethodCall call, ChannelResult result) {
        try {
            switch (call.method) {
                case "start": {
                    String rideId = call.argument("rideId");
                    result.success(start(rideId));
                    return;
                }
                case "warmup": {
                    String rideId = call.argument("rideId");
                    Number since = call.argument("sinceWallMs");
                    // The channel may deliver the number as an Integer or a Long, so it is read as
                    // Number and widened; a missing argument stays null, and warmup then uses the
                    // current time.
                    Long sinceWallMs = since != null ? Long.valueOf(since.longValue()) : null;
                    result.success(warmup(rideId, sinceWallMs));
                    return;
                }
                case "stopWarmup": {
                    String rideId = call.argument("rideId");
                    result.success(stopWarmup(rideId));
                    return;
                }
                case "status":
                    result.success(status());
                    return;
                case "stop":
                    result.success(stop());
                    return;
                // Records the last heartbeat on the monotonic clock; apply() writes
                // asynchronously, which is enough because nothing here reads the value back.
                case "heartbeat": {
                    SharedPreferences prefs = context.getApplicationContext()
                            .getSharedPreferences("trip_meter", Context.MODE_PRIVATE);
                    prefs.edit().putLong("heartbeat_elapsed_ms", SystemClock.elapsedRealtime()).apply();
                    result.success(Boolean.TRUE);
                    return;
                }
                case "openBatterySettings":
                    result.success(openBatterySettings());
                    return;
                case "openBackgroundSettings":
                    result.success(openBackgroundSettings());
                    return;
                case "elapsedRealtimeMs":
                    result.success(Long.valueOf(SystemClock.elapsedRealtime()));
                    return;
                case "bootWallMs":
                    // Wall time of device boot: for example, wall 1,000,000 minus elapsed 400,000
                    // gives 600,000. Both clocks are read separately, so the result can drift by a
                    // few ms between calls.
                    result.success(Long.valueOf(System.currentTimeMillis() - SystemClock.elapsedRealtime()));
                    return;
                default:
                    result.notImplemented();
            }
        } catch (Throwable t) {
            result.error("TRIP_CHANNEL", t.getMessage(), null);
        }
    }

    /**
     * Validates the id, refuses while another ride is open, checks location permission, then
     * either resumes the same ride or records a fresh start before launching the service in meter
     * mode. A null, blank or non-matching id yields BAD_INPUT.
     */
    public final Map start(String rideId) {
        if (rideId == null || StringsKt.isBlank(rideId) || !ID_VALIDATOR.pattern.matcher(rideId).matches()) {
            Map m = new LinkedHashMap();
            m.put("ok", Boolean.FALSE);
            m.put("reason", "BAD_INPUT");
            return m;
        }
        TripPreferences prefs = new TripPreferences(context);
        String existing = prefs.prefs.getString("ride_id", null);
        // A different ride still counts as active until it has an end_reason; once any end reason
        // is stored, a new ride id may replace it.
        if (existing != null
                && !existing.equals(rideId)
                && prefs.prefs.getString("end_reason", null) == null) {
            Map m = new LinkedHashMap();
            m.put("ok", Boolean.FALSE);
            m.put("reason", "BUSY");
            m.put("rideId", existing);
            return m;
        }
        // Either fine or coarse location is enough; only when both are denied does the call fail.
        boolean fineOk = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarseOk = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!fineOk && !coarseOk) {
            Map m = new LinkedHashMap();
            m.put("ok", Boolean.FALSE);
            m.put("reason", "NO_PERMISSION");
            return m;
        }
        // Same ride id as the stored one: this is a retry or resume, so start times are kept
        // rather than overwritten.
        if (ObjectsUtil.equal(existing, rideId)) {
            String endReason = prefs.prefs.getString("end_reason", null);
            // A ride already ended by timeout stays ended; it cannot be restarted under the same
            // id.
            if (ObjectsUtil.equal(endReason, "TIMEOUT")) {
                Map m = new LinkedHashMap();
                m.put("ok", Boolean.FALSE);
                m.put("reason", "TIMEOUT");
                return m;
            }
            // The service is already metering this exact ride, so nothing is restarted and the
            // call reports success.
            if (TripLocationService.running && ObjectsUtil.equal(TripLocationService.activeRideId, rideId)) {
                return Collections.singletonMap("ok", Boolean.TRUE);
            }
            // No time left on the stored ride: the TIMEOUT end reason is persisted so later start
            // calls hit the check above and also fail.
            if (prefs.remainingMs() <= 0L) {
                prefs.prefs.edit()
                        .putString("end_reason", "TIMEOUT")
                        .commit();
                Map m = new LinkedHashMap();
                m.put("ok", Boolean.FALSE);
                m.put("reason", "TIMEOUT");
                return m;
            }
            // Same-ride retry: clear the end reason before starting the service again.
            prefs.prefs.edit().putString("end_reason", null).commit();
            // Resumption runs only after the end reason is cleared, so the ride counts as active
            // again in the BUSY checks.
            prefs.resumeMeter();
        } else {
            // Both clocks are captured together so started_boot_wall_ms = wall − elapsed, the same
            // boot-time formula the bootWallMs channel call uses.
            long wall = System.currentTimeMillis();
            long elapsed = SystemClock.elapsedRealtime();
            // commit() writes synchronously, so the new ride id and start times are persisted
            // before the service intent is sent; the warm_* keys are dropped because the ride now
            // owns the service.
            prefs.prefs.edit()
                    .putString("ride_id", rideId)
                    .putLong("started_elapsed_ms", elapsed)
                    .putLong("started_wall_ms", wall)
                    .putLong("started_boot_wall_ms", wall - elapsed)
                    .remove("end_reason")
                    .remove("warm_ride_id")
                    .remove("warm_since_wall_ms")
                    .remove("warm_until_elapsed_ms")
                    .remove("warm_boot_wall_ms")
                    .commit();
        }
        // Any failure to launch the service turns into START_FAILED with the exception's simple
        // class name; the stored ride state written above is left in place.
        try {
            Intent intent = new Intent(context, TripLocationService.class)
                    .setAction("net.belvelix.driver.trip.METER")
                    .putExtra("ride_id", rideId);
            // API 26 and later take the foreground-start path; older releases use a plain
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ForegroundStarter.start(context, intent);
            } else {
                context.startService(intent);
            }
        } catch (Throwable t) {
            Map m = new LinkedHashMap();
            m.put("ok", Boolean.FALSE);
            m.put("reason", "START_FAILED");
            m.put("message", t.getClass().getSimpleName());
            return m;
        }
        return Collections.singletonMap("ok", Boolean.TRUE);
    }

    /**
     * Builds the UI snapshot from stored keys plus live service flags; missing longs are reported
     * as -1 and missing strings as null.
     */
    public final Map status() {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("trip_meter", Context.MODE_PRIVATE);
        String rideId = prefs.getString("ride_id", null);
        // "running" is true only when the service is up and serving the ride stored in
        // preferences, not merely when some service instance exists.
        boolean running = TripLocationService.running
                && rideId != null
                && ObjectsUtil.equal(TripLocationService.activeRideId, rideId);
        Map m = new LinkedHashMap();
        m.put("running", Boolean.valueOf(running));
        m.put("rideId", rideId);
        m.put("startedElapsedMs", Long.valueOf(prefs.getLong("started_elapsed_ms", -1L)));
        m.put("startedWallMs", Long.valueOf(prefs.getLong("started_wall_ms", -1L)));
        m.put("startedBootWallMs", Long.valueOf(prefs.getLong("started_boot_wall_ms", -1L)));
        m.put("endReason", prefs.getString("end_reason", null));
        // Warming means the service is up in warm mode with no ride attached; once a ride id is
        // active this reads false even if the warm flag is still set.
        m.put("warming", Boolean.valueOf(TripLocationService.running
                && TripLocationService.warming
                && TripLocationService.activeRideId == null));
        m.put("warmRideId", prefs.getString("warm_ride_id", null));
        m.put("warmSinceWallMs", Long.valueOf(prefs.getLong("warm_since_wall_ms", -1L)));
        return m;
    }

    /**
     * Reports the ride id that was stored before clearing, which is null when no ride existed.
     */
    public final Map stop() {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("trip_meter", Context.MODE_PRIVATE);
        String rideId = prefs.getString("ride_id", null);
        // Must be computed before clear() below, because the stored ride id is what ties the
        // running service to this ride.
        boolean hadRideService = TripLocationService.running
                && ObjectsUtil.equal(TripLocationService.activeRideId, rideId);
        // Clears every key in the file, ride and warm-up alike, so a later status() call returns
        // null and -1 defaults.
        prefs.edit().clear().commit();
        try {
            context.stopService(new Intent(context, TripLocationService.class));
        } catch (Throwable ignored) {}
        // No live service for this ride: deliver the STOP command for it.
        if (rideId != null && !hadRideService) {
            TripEvents.recordEnd(context, rideId, TripEvents.encode("STOP"));
        }
        Map m = new LinkedHashMap();
        m.put("ok", Boolean.TRUE);
        m.put("rideId", rideId);
        return m;
    }

    /**
     * Starts the service in warm mode for a ride that is expected to begin, within a 30 minute
     * window from its since time. Example: since = now − 10 min gives remaining = 20 min, stored
     * as warm_until_elapsed_ms = nowElapsed + 20 min; since = now − 40 min gives remaining = −10
     * min and TIMEOUT.
     */
    public final Map warmup(String rideId, Long sinceWallMs) {
        if (rideId == null || StringsKt.isBlank(rideId) || !ID_VALIDATOR.pattern.matcher(rideId).matches()) {
            Map m = new LinkedHashMap();
            m.put("ok", Boolean.FALSE);
            m.put("reason", "BAD_INPUT");
            return m;
        }
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("trip_meter", Context.MODE_PRIVATE);
        String activeRideId = prefs.getString("ride_id", null);
        // Unlike start, any open ride, even one with the same id, blocks a warm-up; only a ride
        // with an end reason lets it through.
        if (activeRideId != null && prefs.getString("end_reason", null) == null) {
            Map m = new LinkedHashMap();
            m.put("ok", Boolean.FALSE);
            m.put("reason", "BUSY");
            m.put("rideId", activeRideId);
            return m;
        }
        boolean fineOk = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarseOk = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!fineOk && !coarseOk) {
            Map m = new LinkedHashMap();
            m.put("ok", Boolean.FALSE);
            m.put("reason", "NO_PERMISSION");
            return m;
        }
        // The deadline is worked out in wall time from the caller's since value, then stored on
        // the elapsed clock so later wall-clock changes cannot stretch or shrink it.
        long now = System.currentTimeMillis();
        long nowElapsed = SystemClock.elapsedRealtime();
        long warmSince = sinceWallMs != null ? sinceWallMs.longValue() : now;
        // A since value below 1 or later than now is replaced by now, giving the full 1,800,000 ms
        // of remaining time.
        if (1L > warmSince || warmSince > now) warmSince = now;
        long warmUntilWall = warmSince + MAX_WARM_LEAD_MS;
        long remaining = warmUntilWall - now;
        if (remaining > 0L) {
            // State is written only while time remains; an expired request must not overwrite a
            // previous warm-up's keys.
            prefs.edit()
                    .putString("warm_ride_id", rideId)
                    .putLong("warm_since_wall_ms", warmSince)
                    .putLong("warm_until_elapsed_ms", nowElapsed + remaining)
                    .putLong("warm_boot_wall_ms", now - nowElapsed)
                    .commit();
        }
        // Expired window: a warm-up already stored for this same ride is torn down, while one
        // stored for a different ride is left alone.
        if (remaining <= 0L) {
            String warmRide = prefs.getString("warm_ride_id", null);
            if (ObjectsUtil.equal(warmRide, rideId)) stopWarmup(rideId);
            Map m = new LinkedHashMap();
            m.put("ok", Boolean.FALSE);
            m.put("reason", "TIMEOUT");
            return m;
        }
        try {
            Intent intent = new Intent(context, TripLocationService.class)
                    .setAction("net.belvelix.driver.trip.WARM")
                    .putExtra("ride_id", rideId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ForegroundStarter.start(context, intent);
            } else {
                context.startService(intent);
            }
        } catch (Throwable t) {
            // The warm keys written above are rolled back so status() does not report a warm-up
            // whose service never started.
            prefs.edit()
                    .remove("warm_ride_id")
                    .remove("warm_since_wall_ms")
                    .remove("warm_until_elapsed_ms")
                    .remove("warm_boot_wall_ms")
                    .commit();
            Map m = new LinkedHashMap();
            m.put("ok", Boolean.FALSE);
            m.put("reason", "START_FAILED");
            m.put("message", t.getClass().getSimpleName());
            return m;
        }
        return Collections.singletonMap("ok", Boolean.TRUE);
    }

    /**
     * A null rideId matches whichever warm-up is stored; a non-null id that differs leaves it
     * alone. "ok" is always true, and "stopped" tells whether warm state was actually cleared.
     */
    public final Map stopWarmup(String rideId) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("trip_meter", Context.MODE_PRIVATE);
        String warmRideId = prefs.getString("warm_ride_id", null);
        if (warmRideId == null || (rideId != null && !rideId.equals(warmRideId))) {
            Map m = new LinkedHashMap();
            m.put("ok", Boolean.TRUE);
            m.put("stopped", Boolean.FALSE);
            return m;
        }
        prefs.edit()
                .remove("warm_ride_id")
                .remove("warm_since_wall_ms")
                .remove("warm_until_elapsed_ms")
                .remove("warm_boot_wall_ms")
                .commit();
        // Only stop the service when no trip is using it.
        if (TripLocationService.activeRideId == null
                && (prefs.getString("ride_id", null) == null || prefs.getString("end_reason", null) != null)) {
            // Stop failures are swallowed; the warm keys are already gone at this point either
            // way.
            try {
                context.stopService(new Intent(context, TripLocationService.class));
            } catch (Throwable ignored) {}
        }
        Map m = new LinkedHashMap();
        m.put("ok", Boolean.TRUE);
        m.put("stopped", Boolean.TRUE);
        return m;
    }

    /**
     * Returns whether some settings screen opened. When the app is not yet exempt it tries the
     * direct exemption request first, then the optimization list, then the app details page; when
     * it is already exempt, or PowerManager is unavailable, it skips the request.
     */
    public final boolean openBatterySettings() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null && !pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
            Intent direct = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:" + context.getPackageName()));
            if (startActivitySafely(direct)) {
                return true;
            }
            if (startActivitySafely(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) {
                return true;
            }
            return openAppSettings();
        }
        return startActivitySafely(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                || openAppSettings();
    }

    /**
     * Tries vendor-specific startup or battery screens in list order and stops at the first one
     * that opens; unknown vendors get an empty list and go straight to the app details page.
     */
    public final boolean openBackgroundSettings() {
        // Locale.ROOT keeps the lowercasing independent of the device locale, so the prefix checks
        // behave the same on every locale.
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        List<Intent> candidates;
        if (manufacturer.startsWith("xiaomi")
                || manufacturer.startsWith("redmi")
                || manufacturer.startsWith("poco")) {
            candidates = Arrays.asList(new Intent[]{
                    componentIntent(
                            "com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                    componentIntent(
                                    "com.miui.powerkeeper",
                                    "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
                            .putExtra("package_name", context.getPackageName())
                            .putExtra("package_label", "BelveLix")});
        } else if (manufacturer.startsWith("oppo")
                || manufacturer.startsWith("realme")
                || manufacturer.startsWith("oneplus")) {
            candidates = Arrays.asList(new Intent[]{
                    componentIntent(
                            "com.coloros.safecenter",
                            "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                    componentIntent(
                            "com.coloros.safecenter",
                            "com.coloros.safecenter.startupapp.StartupAppListActivity"),
                    componentIntent(
                            "com.oppo.safe",
                            "com.oppo.safe.permission.startup.StartupAppListActivity"),
                    componentIntent(
                            "com.coloros.oppoguardelf",
                            "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"),
                    componentIntent(
                            "com.oplus.battery",
                            "com.oplus.powermanager.fuelgaue.PowerUsageModelActivity")});
        } else if (manufacturer.startsWith("vivo") || manufacturer.startsWith("iqoo")) {
            candidates = Arrays.asList(new Intent[]{
                    componentIntent(
                            "com.vivo.permissionmanager",
                            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                    componentIntent(
                            "com.iqoo.secure",
                            "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
                    componentIntent(
                            "com.iqoo.secure",
                            "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")});
        } else if (manufacturer.startsWith("huawei") || manufacturer.startsWith("honor")) {
            candidates = Arrays.asList(new Intent[]{
                    componentIntent(
                            "com.huawei.systemmanager",
                            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                    componentIntent(
                            "com.huawei.systemmanager",
                            "com.huawei.systemmanager.optimize.process.ProtectActivity")});
        } else if (manufacturer.startsWith("samsung")) {
            candidates = Arrays.asList(new Intent[]{
                    componentIntent(
                            "com.samsung.android.lool",
                            "com.samsung.android.sm.battery.ui.BatteryActivity"),
                    componentIntent(
                            "com.samsung.android.lool",
                            "com.samsung.android.sm.ui.battery.BatteryActivity")});
        } else if (manufacturer.startsWith("asus")) {
            candidates = Collections.singletonList(componentIntent(
                    "com.asus.mobilemanager",
                    "com.asus.mobilemanager.autostart.AutoStartActivity"));
        } else {
            candidates = Collections.emptyList();
        }
        // A component missing on this device makes startActivity throw, which startActivitySafely
        // turns into false, so the loop simply moves on to the next candidate.
        for (Intent candidate : candidates) {
            if (startActivitySafely(candidate)) return true;
        }
        return openAppSettings();
    }

    /**
     * Builds an explicit intent aimed at one named activity, with no action set; it opens only if
     * that component exists and can be launched.
     */
    public static Intent componentIntent(String packageName, String className) {
        return new Intent().setComponent(new ComponentName(packageName, className));
    }

    /**
     * Final fallback for both settings helpers: the system app details page for this package.
     */
    public final boolean openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + context.getPackageName()));
        return startActivitySafely(intent);
    }

    /**
     * Returns false instead of throwing when no activity handles the intent or the launch is
     * refused.
     */
    public final boolean startActivitySafely(Intent intent) {
        try {
            // NEW_TASK is required because the context may not be an Activity, and starting an
            // activity from a non-Activity context without it fails.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
