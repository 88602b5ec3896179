/*
 * Plays a text script against the real app under Robolectric. Each line is a verb plus its rest,
 * acting as the UI (channel calls), as the system (permissions, pickers, GPS fixes, clock), or as
 * an observer (notifications, started activities, files). play runs each step, idles the main and
 * location loopers, and prints the step with its outcome. It then plays the host's part for
 * started and stopped services and prints what arrived meanwhile, tagging later replies with their
 * step's line.
 */
package net.belvelix.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.location.*;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.*;
import android.service.notification.StatusBarNotification;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import net.belvelix.driver.trip.TripLocationService;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import unnamed.JsonCodec;
import unnamed.MethodCall;

/**
 * The start: runs the app under Robolectric and plays the UI's and the system's part from a script
 * (-Dscript=FILE, default start.script), one step a line, each printed with its outcome.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(instrumentedPackages = {"net.belvelix.driver", "unnamed"})
public class Start {
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    // Service controllers by class, kept until the app stops the service or it stops itself.
    // Insertion order fixes the order of the destroy lines.
    private final Map<Class<?>, ServiceController<?>> services = new LinkedHashMap<>();
    // Lines said during a step or the host's part, printed after that step's own line.
    private final List<String> arrived = new ArrayList<>();
    private final List<String> printed = new ArrayList<>();
    // The last permissions request already answered, so each dialog answers only once.
    private Object answered;
    // line is the current script line and tags each call's replies. startId counts startCommand
    // calls across all services.
    private int line, startId;
    // null while a step runs and no reply has come. A reply during the step fills it, and it is
    // set to empty after printing, so later replies go to arrived.
    private String outcome;

    @Test
    public void run() throws Exception {
        play(Files.readAllLines(Paths.get(System.getProperty("script", "start.script"))));
    }

    /** Plays the script's lines and returns what it printed; tests of the jobs drive the app through it. */
    public List<String> play(List<String> script) throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Sets the virtual clocks before any step, so the app's elapsed and wall times start out
        // as they would on a device.
        deviceClock();
        for (String text : script) {
            line++;
            text = text.trim();
            if (text.isEmpty() || text.startsWith("#")) continue;
            String[] w = text.split("\\s+", 2);
            String said;
            // outcome is read and written under the lock because the reply callback also sets it.
            synchronized (this) { outcome = null; }
            try {
                // Any verb except launch first launches the activity with no route, so a script
                // may begin with a call.
                if (controller == null && !w[0].equals("launch")) launch("");
                said = step(w[0], w.length > 1 ? w[1] : "");
                // Idling runs the work the step posted, so replies that arrive through a looper
                // still count as this step's outcome.
                idle();
            } catch (Throwable t) {
                said = "failed: " + t;
            }
            // A reply during the step replaces the step's own word, for example true instead of
            // pending.
            synchronized (this) { print(line + ": " + text + " -> " + (outcome != null ? outcome : said)); outcome = ""; }
            try {
                // The host's part repeats, with idling, while it keeps acting, for at most 10
                // rounds. That way a start that leads to another start or stop settles.
                for (int i = 0; i < 10 && host(); i++) idle();
            } catch (Throwable t) {
                say("   host failed: " + t);
            }
            // Arrived lines print under the step in which they came, so async replies and service
            // events follow it.
            synchronized (this) { arrived.forEach(this::print); arrived.clear(); }
        }
        return printed;
    }

    /**
     * The app's classes (instrumented) read the virtual clock: wall time starts at today's date,
     * elapsed time near zero, and advancing moves both, as on a device.
     */
    public static void deviceClock() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The realtime field is private, so it is set by reflection. 100,000,000 ns puts elapsed
        // time 0.1 s after boot.
        java.lang.reflect.Field realtime = ShadowPausedSystemClock.class.getDeclaredField("currentRealtimeNs");
        realtime.setAccessible(true);
        realtime.setLong(null, 100_000_000L);
    }

    private void print(String text) {
        System.out.println(text);
        printed.add(text);
    }

    private String step(String verb, String rest) throws Exception {
        switch (verb) {
            case "launch": return launch(rest);
            // Split into at most three words, so the JSON arguments may contain spaces.
            case "call": return call(rest.split("\\s+", 3));
            case "grant": shadowOf(app).grantPermissions(perm(rest)); return "granted";
            case "revoke": shadowOf(app).denyPermissions(perm(rest)); return "revoked";
            case "permissions-result": return permissionsResult();
            case "media": return media(rest.split("\\s+", 2));
            case "picker-result":
                // 7320 matches the request code the picker intent was started with, as the picker
                // test's started-activity line shows.
                if (rest.equals("cancel")) activity.onActivityResult(7320, Activity.RESULT_CANCELED, null);
                else activity.onActivityResult(7320, Activity.RESULT_OK,
                        new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(rest)));
                return "returned";
            // rest is a JSON object whose keys become string extras on a ROUTE intent.
            case "intent": controller.newIntent(route(rest)); return "delivered";
            case "gps": return gps(rest.split("\\s+"));
            // Idling the main looper for a span also moves the shared virtual clock that the app
            // reads.
            case "advance": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(rest))); return "advanced";
            // The activity is put through pause, stop and destroy, so its teardown code runs.
            case "finish": activity.finish(); controller.pause().stop().destroy(); return "finished";
            case "notifications": return notifications();
            case "started-activity": return startedActivity();
            case "file":
                File f = new File(app.getFilesDir(), rest);
                return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "missing";
            default: return "unknown verb";
        }
    }

    private String launch(String extras) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, extras.isEmpty() ? new Intent(app, MainActivity.class) : route(extras));
        activity = controller.setup().get();
        return "launched";
    }

    private Intent route(String json) throws Exception {
        Intent intent = new Intent(app, MainActivity.class).setAction("net.belvelix.driver.notify.ROUTE");
        JSONObject o = new JSONObject(json);
        // String.valueOf turns every value into text, so 5 arrives as "5" and a JSON null as
        // "null".
        for (Iterator<String> k = o.keys(); k.hasNext(); ) { String key = k.next(); intent.putExtra(key, String.valueOf(o.get(key))); }
        return intent;
    }

    // A reply during its own step is the step's outcome; a later one is printed after the step it came in.
    private String call(String[] a) throws Exception {
        // JsonCodec.plain converts the parsed JSON into plain Java values before encoding.
        Object args = a.length > 2 ? JsonCodec.plain(new JSONTokener(a[2]).nextValue()) : null;
        int at = line;
        activity.engineBus.send(a[0], JsonCodec.instance.encodeMethodCall(new MethodCall(a[1], args)), r -> {
            String s = decode(r);
            synchronized (this) {
                // Only the first reply during its own step becomes the outcome. Every other reply
                // goes to arrived, tagged with its line.
                if (line == at && outcome == null) outcome = s;
                else say("   reply to line " + at + ": " + s);
            }
        });
        return "pending";
    }

    private static String decode(ByteBuffer reply) {
        // A null reply, which is what an unknown method gets, reads as not implemented.
        if (reply == null) return "not implemented";
        try {
            return String.valueOf(JsonCodec.instance.decodeEnvelope(reply));
        } catch (IllegalStateException e) {
            // An IllegalStateException while decoding is printed as error with its message.
            return "error " + e.getMessage();
        }
    }

    private static String perm(String name) { return name.contains(".") ? name : "android.permission." + name; }

    // The system dialog answers the last request once, with the grants as they are now.
    private String permissionsResult() {
        // Only the most recent request is answered, and answering it again gives no request.
        ShadowActivity.PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
        if (r == null || r == answered) return "no request";
        answered = r;
        int[] grants = new int[r.requestedPermissions.length];
        StringBuilder b = new StringBuilder("request " + r.requestCode);
        for (int i = 0; i < grants.length; i++) {
            // Each grant is read from the current permission state, so earlier grant and revoke
            // steps decide the result.
            grants[i] = activity.checkSelfPermission(r.requestedPermissions[i]);
            b.append(' ').append(r.requestedPermissions[i]).append(grants[i] == 0 ? "=granted" : "=denied");
        }
        activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, grants);
        return b.toString();
    }

    // An optional second word is the title the media store gives; else the last path segment.
    private String media(String[] a) {
        Uri uri = Uri.parse(a[0]);
        // Titles are keyed by the whole uri string, which query and openFile look up.
        Sounds.titles.put(a[0], a.length > 1 ? a[1] : uri.getLastPathSegment());
        if (Sounds.authorities.add(uri.getAuthority())) Robolectric.setupContentProvider(Sounds.class, uri.getAuthority());
        // Registers the uri with ShadowMediaPlayer as a 2000 ms clip, so a MediaPlayer can prepare
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(2000, 0));
        return "readable";
    }

    private String gps(String[] a) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(Double.parseDouble(a[0]));
        l.setLongitude(Double.parseDouble(a[1]));
        l.setAccuracy(Float.parseFloat(a[2]));
        // The fix is stamped with the current wall and elapsed clocks, so age checks see it as
        // new.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow location manager hands the fix to the location listeners registered with it.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        return "fix";
    }

    private String notifications() {
        StatusBarNotification[] all = shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications();
        StringBuilder b = new StringBuilder(all.length + " active");
        for (StatusBarNotification s : all) {
            Notification n = s.getNotification();
            b.append("\n   tag=").append(s.getTag()).append(" id=").append(s.getId()).append(" channel=").append(n.getChannelId())
                    .append(" title=").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" ongoing=").append((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        }
        return b.toString();
    }

    // Robolectric hands out the latest first. The system's permission dialog is permissions-result's part.
    private String startedActivity() {
        Intent i;
        ShadowActivity.IntentForResult r;
        do {
            // Started activities and for-result starts are queued separately. A for-result entry
            // is taken only when it holds the same intent, so its request code can be printed.
            i = shadowOf(app).getNextStartedActivity();
            r = shadowOf(app).peekNextStartedActivityForResult();
            if (r != null && (i == null || r.intent == i)) shadowOf(app).getNextStartedActivityForResult();
            else r = null;
            if (i == null && r != null) i = r.intent;
        } while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()));
        if (i == null) return "none";
        StringBuilder b = new StringBuilder("action=" + i.getAction() + " component="
                + (i.getComponent() == null ? null : i.getComponent().flattenToShortString()) + " data=" + i.getData());
        if (r != null) b.append(" requestCode=").append(r.requestCode);
        Bundle x = i.getExtras();
        // Extras print in key order, so the outcome text is stable.
        if (x != null) for (String k : new TreeSet<>(x.keySet())) b.append(' ').append(k).append('=').append(x.get(k));
        return b.toString();
    }

    // Due work on the main thread and on the trip service's location thread runs.
    private void idle() {
        // Main is idled again after the location thread, so work that thread posted back to main
        // also runs.
        shadowOf(Looper.getMainLooper()).idle();
        TripLocationService t = TripLocationService.instance;
        Handler h = t == null ? null : t.workHandler;
        // The location looper is idled only while its thread is alive, since the service may have
        // quit it.
        if (h != null && h.getLooper().getThread().isAlive()) shadowOf(h.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The host's part for services: creates and starts what the app started, destroys what was stopped.
    private boolean host() throws Exception {
        boolean acted = false;
        // Drains every start request. A service is created once and then gets a startCommand for
        // each start.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; acted = true) {
            Class<? extends Service> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<?> c = services.get(cls);
            if (c == null) {
                services.put(cls, c = Robolectric.buildService(cls, i).create());
                say("   service created: " + cls.getSimpleName());
            }
            c.withIntent(i).startCommand(0, ++startId);
            say("   service started: " + cls.getSimpleName());
        }
        Set<String> stopped = new HashSet<>();
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(i.getComponent().getClassName());
        for (Map.Entry<Class<?>, ServiceController<?>> e : new ArrayList<>(services.entrySet())) {
            // A service is destroyed if the app stopped it or it stopped itself.
            if (stopped.contains(e.getKey().getName()) || shadowOf(e.getValue().get()).isStoppedBySelf()) {
                services.remove(e.getKey());
                e.getValue().destroy();
                say("   service destroyed: " + e.getKey().getSimpleName());
                acted = true;
            }
        }
        return acted;
    }

    private synchronized void say(String s) { arrived.add(s); }

    /** The device's media store: the sounds the script made readable, each with its title. */
    public static class Sounds extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider itself; media steps fill these before
         * any query.
         */
        static final Map<String, String> titles = new HashMap<>();
        static final Set<String> authorities = new HashSet<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/wav"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String order) {
            // A uri not made readable gets a null cursor.
            if (!titles.containsKey(uri.toString())) return null;
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "title"});
            c.addRow(new Object[] {1, titles.get(uri.toString())});
            return c;
        }

        // Every sound reads as the app's own new_ride.wav. Closing a real descriptor needs java.io
        // opened to Robolectric, so the host keeps the file open.
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (!titles.containsKey(uri.toString())) throw new FileNotFoundException(uri.toString());
            // The path is relative to the working directory, so the tests must run from the module
            // root.
            File f = new File("src/main/res/raw/new_ride.wav").getAbsoluteFile();
            return new ParcelFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)) {
                @Override public void close() { }
            };
        }
    }
}
