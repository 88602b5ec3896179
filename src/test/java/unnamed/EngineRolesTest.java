/*
 * Drives engine-side roles across two connected buses. Handlers under test live on app, and call
 * sends from ui, then reports a missing reply as "notImpl", an error envelope as its message, and
 * otherwise the decoded result. PluginHandler, SoundHandler and MultiCallback are built with
 * different constructor arguments for each role and checked through their public fields. The tests
 * cover system chrome parsing and the platform channel, key events and keyboard state, platform
 * views and queued motion events, text spans, EGL and library-file handling, and font delivery
 * with config generations.
 */
package unnamed;

import static org.junit.Assert.*;
import static android.opengl.EGL14.*;
import static unnamed.PluginHandler.*;

import android.content.Context;
import android.graphics.*;
import android.opengl.*;
import android.text.SpannableString;
import android.text.style.*;
import android.util.LongSparseArray;
import android.view.*;
import io.flutter.embedding.engine.FlutterJNI;
import java.io.File;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EngineRolesTest {
    final MessageBus app = new MessageBus(), ui = new MessageBus();
    final Context context = RuntimeEnvironment.getApplication();
    final PayloadCodec json = JsonCodec.instance, std = StandardCodec.instance;

    { app.connect(ui); }

    Object call(String channel, PayloadCodec codec, String method, Object args) {
        // If the callback never runs, the result stays "none". The resize check below relies on
        // this to show that no reply was sent.
        Object[] out = {"none"};
        ui.send(channel, codec.encodeMethodCall(new MethodCall(method, args)), b -> {
            try {
                out[0] = b == null ? "notImpl" : codec.decodeEnvelope(b);
            } catch (IllegalStateException e) {
                out[0] = e.getMessage();
            }
        });
        return out[0];
    }

    static JSONArray names(String... names) {
        return new JSONArray(Arrays.asList(names));
    }

    @Test
    public void systemChromeParsingAndPlatformChannel() throws Exception {
        PluginHandler p = new PluginHandler(app, 23);
        String up = "DeviceOrientation.portraitUp", left = "DeviceOrientation.landscapeLeft";
        // An empty list gives -1, while a list with an unknown name gives 0, the same value as
        // left plus up.
        assertEquals(List.of(1, 0, -1, 0), List.of(parseOrientationMask(p, names(up)), parseOrientationMask(p, names(left, up)),
                parseOrientationMask(p, names()), parseOrientationMask(p, names(up, "x"))));
        assertEquals(List.of(SystemUiOverlay.BOTTOM_OVERLAYS, SystemUiOverlay.TOP_OVERLAYS),
                parseSystemUiOverlays(p, names("SystemUiOverlay.bottom", "SystemUiOverlay.top")));
        // A single unknown overlay name makes the whole result null instead of dropping that
        // entry.
        assertNull(parseSystemUiOverlays(p, names("SystemUiOverlay.top", "x")));
        assertEquals(List.of(1, 4, 0), List.of(parseSystemUiMode(p, "SystemUiMode.leanBack"),
                parseSystemUiMode(p, "SystemUiMode.edgeToEdge"), parseSystemUiMode(p, "x")));
        // org.json accepts the unquoted keys. The unknown brightness name maps to 0, and the
        // absent contrast field stays null.
        SystemChromeStyle style = parseSystemUiStyle(p, new JSONObject(
                "{statusBarColor:5,statusBarIconBrightness:'Brightness.dark',systemNavigationBarIconBrightness:'x'}"));
        assertEquals(Arrays.asList(5, 2, 0, null), Arrays.asList(style.statusBarColor, style.statusBarIconBrightness,
                style.systemNavigationBarIconBrightness, style.systemNavigationBarContrastEnforced));

        // The PluginHandler built above registered itself under "flutter/platform". Its primary
        // MultiHandler keeps the last chrome setting in value.
        MultiHandler chrome = (MultiHandler) ((PluginHandler) app.handlers.get("flutter/platform")).primary;
        assertNull(call("flutter/platform", json, "SystemChrome.setEnabledSystemUIMode", "SystemUiMode.immersive"));
        assertEquals(2, chrome.value);
        assertNull(call("flutter/platform", json, "SystemChrome.setPreferredOrientations", List.of(left)));
        assertEquals(0, chrome.value);
        // No handler answers Clipboard.getData, so the reply is null.
        assertEquals("notImpl", call("flutter/platform", json, "Clipboard.getData", null));
    }

    @Test
    public void keyEventsAndKeyboardState() {
        List<Object> sent = new ArrayList<>();
        // The ui side stands in for the framework and answers every key message with handled=true.
        new SoundHandler(ui, "flutter/keyevent", json, null).setMessageHandler((msg, r) -> {
            sent.add(msg);
            r.onReply(Map.of("handled", true));
        });
        PluginHandler keys = new PluginHandler(new KeyEventChannel(app));
        List<Boolean> got = new ArrayList<>();
        KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, -1, 30);
        keys.handleEvent(down, got::add);
        keys.handleEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP), got::add);
        // ACTION_MULTIPLE is answered false without being sent, and after ui's handlers are
        // cleared the down event also gets false.
        keys.handleEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_MULTIPLE), got::add);
        ui.handlers.clear();
        keys.handleEvent(down, got::add);
        assertEquals(List.of(true, true, false, false), got);
        assertEquals(2, sent.size());
        Map<?, ?> m = (Map<?, ?>) sent.get(1);
        // The key-up message carries keymap android, the key code of A (29), the scan code 30
        // given to the event, and the character "a".
        assertEquals(List.of("keyup", "android", 29, 30, "a"),
                Arrays.asList(m.get("type"), m.get("keymap"), m.get("keyCode"), m.get("scanCode"), m.get("character")));
        assertEquals("keydown", ((Map<?, ?>) sent.get(0)).get("type"));

        MultiCallback callback = new MultiCallback(14, null);
        String kb = "flutter/keyboard";
        new Channel(app, kb, std).setMethodCallHandler(new PluginHandler(callback));
        // Until value holds a responder, the keyboard state is an empty map.
        assertEquals(Map.of(), call(kb, std, "getKeyboardState", null));
        KeyboardStateResponder state = new KeyboardStateResponder();
        state.handleEvent(down, got::add);
        callback.value = new SharedSlots(new Object[] {state});
        // After the responder has seen the down event, the state maps scan code 30 to key code 29,
        // both as longs.
        assertEquals(Map.of(30L, 29L), call(kb, std, "getKeyboardState", null));
        assertEquals("notImpl", call(kb, std, "other", null));
    }

    @Test
    public void platformViewLifecycleAndMotionEventsInIdOrder() {
        View view = new View(context);
        List<MotionEvent> touches = new ArrayList<>();
        view.setOnTouchListener((v, e) -> touches.add(e));
        List<Object> made = new ArrayList<>();
        SurfaceViewsController vc = new SurfaceViewsController();
        ViewFactory.Handle handle = new ViewFactory.Handle() {
            public View getView() { return view; }
            public void dispose() { made.add("disposed"); }
        };
        ((Map<String, ViewFactory>) vc.factoryRegistry.value).put("map", new ViewFactory(std) {
            public Handle create(Object args) { made.add(args); return handle; }
        });
        // The PluginHandler built with app and 24 receives calls on "flutter/platform_views_2".
        // Its secondary holds the handler built around vc.
        new PluginHandler(app, 24).secondary = new PluginHandler(26, new io.flutter.plugin.platform.c(), vc);
        String ch = "flutter/platform_views_2";
        Map<String, Object> create = new HashMap<>(Map.of("id", 7, "viewType", "map", "direction", 1, "params", new byte[] {7, 1, 'p'}));
        assertNull(call(ch, std, "create", create));
        // Direction 1 in create sets the view's layout direction to RTL, and setDirection 0 below
        // turns it back to LTR.
        assertEquals(View.LAYOUT_DIRECTION_RTL, view.getRawLayoutDirection());
        create.put("viewType", "none");
        // Creating with an unknown view type fails with a message that ends with the type name.
        assertTrue(call(ch, std, "create", create).toString().endsWith("unregistered type: none"));
        // resize sends no reply at all, so call keeps its initial "none".
        assertEquals("none", call(ch, std, "resize", Map.of("id", 7)));
        List<?> xy = List.of(0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 5.0, 6.0);
        // The touch call reaches the view's own touch listener with x = 5.
        assertNull(call(ch, std, "touch", List.of(7, 0, 0, 0, 1, List.of(List.of(0, 1)), List.of(xy), 0, 0, 1.0, 1.0, 0, 0, 0, 0)));
        assertEquals(5f, touches.get(0).getX(), 0);
        assertNull(call(ch, std, "setDirection", Map.of("id", 7, "direction", 0)));
        assertEquals(View.LAYOUT_DIRECTION_LTR, view.getRawLayoutDirection());
        // dispose calls the handle's dispose and removes id 7 from the controller.
        assertNull(call(ch, std, "dispose", Map.of("id", 7)));
        assertEquals(List.of("p", "disposed"), made);
        assertNull(vc.getViewById(7));

        // primary maps ids to motion events and secondary orders the ids.
        PluginHandler motion = new PluginHandler(18);
        for (long id : new long[] {8, 3, 5}) {
            ((LongSparseArray<MotionEvent>) motion.primary).put(id, MotionEvent.obtain(0, id, 0, 0, 0, 0));
            ((PriorityQueue<Long>) motion.secondary).add(id);
        }
        assertEquals(5, motion.takeMotionEvent(new EventKey(5)).getEventTime());
        // Taking id 5 discarded the smaller id 3, so asking for 3 now finds nothing, while the
        // larger id 8 is still there.
        assertNull(motion.takeMotionEvent(new EventKey(3)));
        assertEquals(8, motion.takeMotionEvent(new EventKey(8)).getEventTime());
    }

    /**
     * Each span is printed as a label plus start-end, where the label is a locale, a URL or a TTS
     * type. Any other span type makes the cast throw ClassCastException.
     */
    static String spans(SpannableString s) {
        StringBuilder b = new StringBuilder();
        for (Object o : s.getSpans(0, s.length(), Object.class)) {
            b.append(o instanceof LocaleSpan ? ((LocaleSpan) o).getLocale()
                    : o instanceof URLSpan ? ((URLSpan) o).getURL() : ((TtsSpan) o).getType());
            b.append(' ').append(s.getSpanStart(o)).append('-').append(s.getSpanEnd(o)).append(';');
        }
        return b.toString();
    }

    @Test
    public void readableTextSpans() {
        SoundHandler text = new SoundHandler();
        text.activity = "hello world";
        text.audioFocus = List.of(new StringAttribute(0, 5, 1, null), new StringAttribute(6, 11, 2, "fr"),
                new StringAttribute(0, 2, 3, null));
        text.player = "https://x";
        text.pendingResult = "zh-TW";
        // The type 3 attribute adds no span. The URL and the locale from pendingResult each cover
        // the whole text.
        assertEquals("android.type.verbatim 0-5;fr 6-11;https://x 0-11;zh_TW 0-11;", spans(text.toSpannableString()));
        text.activity = null;
        assertNull(text.toSpannableString());
    }

    @Test
    public void eglSurfaceLibraryFileAndLog() {
        SoundHandler egl = new SoundHandler();
        EGLDisplay d = eglGetDisplay(EGL_DEFAULT_DISPLAY);
        egl.activity = d;
        egl.pendingResult = eglGetCurrentContext();
        egl.player = eglCreatePbufferSurface(d, null, new int[] {EGL_NONE}, 0);
        Surface surface = new Surface(new SurfaceTexture(0));
        egl.audioFocus = surface;
        // release must release the Surface and reset every field to the EGL "no" value or null.
        // The second release below must cope with those reset fields.
        egl.makeCurrent();
        egl.clearCurrent();
        egl.release();
        assertFalse(surface.isValid());
        assertEquals(Arrays.asList(EGL_NO_DISPLAY, EGL_NO_CONTEXT, EGL_NO_SURFACE, null),
                Arrays.asList(egl.activity, egl.pendingResult, egl.player, egl.audioFocus));
        egl.release();

        SoundHandler engine = new SoundHandler();
        // libraryFile throws while pendingResult and audioFocus are still unset.
        assertThrows(NullPointerException.class, () -> engine.libraryFile(context));
        engine.log("frame %d", 1);
        engine.pendingResult = engine.audioFocus = new FlutterJNI();
        File lib = engine.libraryFile(context);
        assertEquals("libflutter.so", lib.getName());
        assertTrue(lib.getParentFile().isDirectory());
        engine.log("frame %.1f ms", 2.5);
        // The message logged by log("frame %d", 1) is not the first entry under the "flutter" tag;
        // that entry is the formatted 2.5 ms message.
        assertEquals("frame 2.5 ms", ShadowLog.getLogsForTag("flutter").get(0).msg);
    }

    @Test
    public void fontResultsAndConfigGenerations() {
        List<Runnable> tasks = new ArrayList<>();
        MultiCallback callback = new MultiCallback(0, null);
        // SerialExecutor queues one task at a time: the second delivery waits until the first task
        // has run, and only then is it added to tasks.
        PluginHandler fonts = new PluginHandler(26, callback, new SerialExecutor(tasks::add));
        fonts.deliverFont(new FontResult(0, Typeface.DEFAULT));
        fonts.deliverFont(new FontResult(3, null));
        assertNull(callback.value);
        assertEquals(1, tasks.size());
        tasks.get(0).run();
        assertSame(Typeface.DEFAULT, callback.value);
        tasks.get(1).run();
        // A result without a typeface delivers its int instead.
        assertEquals(3, callback.value);

        ConfigGeneration first = new ConfigGeneration(), second = new ConfigGeneration();
        ConcurrentLinkedQueue<ConfigGeneration> queue = new ConcurrentLinkedQueue<>(List.of(first, second));
        // A null reply removes this handler's generation, second, from the shared queue and leaves
        // first queued.
        new PluginHandler(26, second, new SharedSlots(queue)).onReply(null);
        assertEquals(List.of(first), new ArrayList<>(queue));
    }
}
