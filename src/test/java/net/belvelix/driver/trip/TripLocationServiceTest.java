/*
 * Runs the trip meter end to end under Robolectric. Two tests feed a script to the host that
 * Start.play runs and slice its output per script line with `at`. The others call TripMeterHandler
 * and TripPreferences directly and push locations into a live TripLocationService. Those tests
 * must call startRide first: it switches to the device clock, grants fine location, starts ride r1
 * and sets the points file that put measures. Only fixFilters sets the controller c, and destroy
 * tears it down after each test.
 */
package net.belvelix.driver.trip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TripPreferences.MAX_RIDE_MS;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import net.belvelix.driver.Start;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import unnamed.FixSource;
import unnamed.TripMeterHandler;
import unnamed.TripPreferences;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"net.belvelix.driver", "unnamed"})
public class TripLocationServiceTest {
    // The two host lines that follow a successful start when no service is running yet; later
    // start and advance lines end with the "service destroyed" line instead.
    private static final String CREATED = "\nservice created: TripLocationService\nservice started: TripLocationService";
    private ServiceController<TripLocationService> c;
    private TripLocationService service;
    private File file;

    // A null rideId sends an empty map, while an empty string still sends a rideId key holding "",
    // which is the BAD_INPUT case. The id is pasted into the JSON unescaped, so it must not
    // contain quotes.
    static String trip(String method, String rideId) {
        return "call net.belvelix.driver/trip " + method + (rideId == null ? " {}" : " {\"rideId\":\"" + rideId + "\"}");
    }

    /** The outcome of script line n with the host's lines after it. */
    static String at(List<String> out, int n) {
        // Host output has one line per script step, "n: step -> outcome", plus indented lines that
        // belong to the step above.
        StringBuilder b = new StringBuilder();
        // Set only while the latest numbered line is line n. The next numbered line resets it, so
        // continuation lines of other steps are skipped.
        boolean in = false;
        for (String s : out) {
            if (s.startsWith("   ")) { if (in) b.append('\n').append(s.trim()); }
            else if (in = s.startsWith(n + ": ")) b.append(s.substring(s.indexOf(" -> ") + 4).trim());
        }
        return b.toString();
    }

    // A ride is recorded from start to stop; the trip channel opens the settings screens.
    @Test
    public void tripMeterRecordsRide() throws Exception {
        List<String> out = new Start().play(Arrays.asList("launch", trip("start", ""), trip("start", "r1"),
                "grant ACCESS_FINE_LOCATION", trip("start", "r1"), "notifications",
                "advance 6000", "gps 25.03 121.56 5", "advance 6000", "gps 25.04 121.57 5",
                trip("status", null), trip("start", "r2"), trip("stop", null), "file trip/r1.points",
                trip("start", "r2"), "advance " + MAX_RIDE_MS, "file trip/r2.points", trip("start", "r2"),
                trip("openBatterySettings", null), "started-activity", trip("start", "../r1")));
        assertEquals("{reason=BAD_INPUT, ok=false}", at(out, 2));
        // A path-like id is refused exactly like the empty one.
        assertEquals(at(out, 2), at(out, 21));
        assertEquals("{reason=NO_PERMISSION, ok=false}", at(out, 3));
        assertEquals("{ok=true}" + CREATED, at(out, 5));
        assertTrue(at(out, 6).endsWith("id=5210 channel=trip_meter_v1 title=行程進行中 ongoing=true"));
        assertTrue(at(out, 11).contains("running=true") && at(out, 11).contains(" rideId=r1,"));
        // While r1 is running, a second start is refused and the answer names the running ride.
        assertEquals("{reason=BUSY, ok=false, rideId=r1}", at(out, 12));
        assertEquals("{ok=true, rideId=r1}\nservice destroyed: TripLocationService", at(out, 13));
        // r1's file holds a header, one line for each gps step (8 and 10), and an end line with
        // reason STOP, so it has four lines in all.
        String[] r1 = at(out, 14).split("\n");
        assertEquals(4, r1.length);
        assertTrue(r1[0].startsWith("{\"start\":1,\"e\":"));
        assertTrue(r1[1].contains("\"lat\":25.03,\"lng\":121.56,"));
        assertTrue(r1[2].contains("\"lat\":25.04,\"lng\":121.57,"));
        assertTrue(r1[3].matches("\\{\"end\":\"STOP\",\"e\":\\d+,\"w\":\\d+}"));
        assertEquals("{ok=true}" + CREATED, at(out, 15));
        assertEquals("advanced\nservice destroyed: TripLocationService", at(out, 16));
        assertTrue(at(out, 17).matches("\\{\"start\":1,.*}\n\\{\"end\":\"TIMEOUT\",.*}"));
        assertEquals("{reason=TIMEOUT, ok=false}", at(out, 18));
        assertTrue(at(out, 20).startsWith("action=android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS "));
    }

    // A warm-up runs the service with no ride; the ride that follows records how long it warmed.
    @Test
    public void warmupRunsServiceAheadOfRide() throws Exception {
        long old = System.currentTimeMillis() - 31 * 60_000L;
        List<String> out = new Start().play(Arrays.asList("grant ACCESS_FINE_LOCATION",
                "call net.belvelix.driver/trip warmup {\"rideId\":\"w1\",\"sinceWallMs\":" + old + "}",
                trip("warmup", "w1"), "advance 6000", "gps 25.03 121.56 5", trip("status", null),
                trip("start", "w1"), "file trip/w1.points", trip("stop", null)));
        assertEquals("{reason=TIMEOUT, ok=false}", at(out, 2));
        assertEquals("{ok=true}" + CREATED, at(out, 3));
        assertTrue(at(out, 6).contains("warming=true") && at(out, 6).contains("warmRideId=w1,"));
        // Starting the warmed ride reports only "service started", because the warmup already
        // created the service.
        assertEquals("{ok=true}\nservice started: TripLocationService", at(out, 7));
        // w1's header records a positive warmMs, which is how long the service ran before the ride
        // began.
        assertTrue(at(out, 8).matches("\\{\"start\":1,.*,\"warmMs\":[1-9]\\d*}"));
    }

    // Wall time far from elapsed time, as on a device.
    private void startRide() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Start.deviceClock();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Tests that call this depend on r1 actually starting, since put and the deadline checks
        // read its state.
        assertEquals(true, new TripMeterHandler(app).start("r1").get("ok"));
        file = new File(app.getFilesDir(), "trip/r1.points");
    }

    // The deadline counts from the stored start on the elapsed clock, and only while the boot wall time matches.
    @Test
    public void deadline() throws Exception {
        startRide();
        TripPreferences tp = new TripPreferences(RuntimeEnvironment.getApplication());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        // One second of elapsed time after the start leaves MAX_RIDE_MS - 1000.
        assertEquals(MAX_RIDE_MS - 1000, tp.remainingMs());
        long boot = tp.prefs.getLong("started_boot_wall_ms", 0);
        // A stored boot wall time moved by 4000 ms still counts as the same boot, so the remainder
        // is unchanged. A 6000 ms shift counts as a new boot and gives 0, so the tolerance lies
        // between those two values.
        tp.prefs.edit().putLong("started_boot_wall_ms", boot + 4000).commit();
        assertEquals(MAX_RIDE_MS - 1000, tp.remainingMs());
        tp.prefs.edit().putLong("started_boot_wall_ms", boot + 6000).commit();
        assertEquals(0, tp.remainingMs());
        tp.prefs.edit().putLong("started_boot_wall_ms", boot).commit();
        // With the boot time restored, using up the rest of MAX_RIDE_MS lands on exactly 0, and a
        // fresh start of r1 is then refused with TIMEOUT.
        ShadowSystemClock.advanceBy(Duration.ofMillis(MAX_RIDE_MS - 1000));
        assertEquals(0, tp.remainingMs());
        assertEquals("TIMEOUT", new TripMeterHandler(RuntimeEnvironment.getApplication()).start("r1").get("reason"));
    }

    // Location timestamps in these tests use this elapsed clock in nanoseconds, so they are
    // compared on the same base the service uses.
    private static long now() { return SystemClock.elapsedRealtimeNanos(); }

    /** Delivers a fix 10 ms on and tells whether it was written. */
    private boolean put(double lat, long nanos, FixSource src) {
        // Moving the clock first gives every call a distinct now() and spaces locations 10 ms
        // apart.
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        long size = file.length();
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(121);
        l.setElapsedRealtimeNanos(nanos);
        service.onLocationFix(l, src);
        // A location counts as written only if it made the points file grow.
        return file.length() > size;
    }

    @Test
    public void fixFilters() throws Exception {
        startRide();
        // Creating the service and then starting it yields the running instance whose
        // onLocationFix the put calls drive directly.
        c = Robolectric.buildService(TripLocationService.class, new Intent()).create();
        service = c.startCommand(0, 1).get();
        // Outside fixes wait 12 s after the ride start or the latest listener fix.
        ShadowSystemClock.advanceBy(Duration.ofMillis(11_980));
        // This location arrives 11,990 ms after the ride start and is refused. The next one
        // arrives at 12,000 ms and is written.
        assertFalse(put(1, now(), FixSource.EXTERNAL));
        assertTrue(put(2, now(), FixSource.EXTERNAL));
        // A listener fix repeating one of the last 8 is dropped.
        long a = now();
        assertTrue(put(3, a, FixSource.LISTENER));
        // Same timestamp a as the previous listener location, so nothing is written.
        assertFalse(put(3, a, FixSource.LISTENER));
        // Eight newer listener locations push a out of the remembered eight, so the repeat in the
        // next line is accepted.
        for (int i = 0; i < 8; i++) assertTrue(put(4 + i, now(), FixSource.LISTENER));
        assertTrue(put(3, a, FixSource.LISTENER));
        // The latest listener location was only 10 ms ago, so the 12 s wait starts over for
        // outside locations.
        assertFalse(put(12, now(), FixSource.EXTERNAL));
        // Other fixes need a timestamp newer than every fix taken and at most 1 s ahead.
        assertFalse(put(13, a, FixSource.WATCHDOG));
        // 2 s ahead of the elapsed clock is beyond the 1 s allowance. The earlier call fails
        // instead because a is older than locations already taken.
        assertFalse(put(13, now() + 2_000_000_000L, FixSource.WATCHDOG));
        long w = now();
        assertTrue(put(13, w, FixSource.WATCHDOG));
        // A listener fix no newer than a written watchdog fix is dropped.
        assertFalse(put(14, w, FixSource.LISTENER));
    }

    @After
    public void destroy() {
        // c stays null in tests that never built the service.
        if (c != null) c.destroy();
    }
}
