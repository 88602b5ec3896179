/*
 * Robolectric tests of MainActivity's method channels. Each call is encoded with JsonCodec and
 * sent on the activity's engineBus, and its reply is decoded. The tests check that the channels
 * are registered and that a notification tap route is handed out once for each launch or new
 * intent.
 */
package net.belvelix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import unnamed.HostActivity;
import unnamed.JsonCodec;
import unnamed.MethodCall;
import unnamed.PluginHandler;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Builds the ROUTE intent that a notification tap delivers, with the tab and ride id as
     * extras.
     */
    static Intent route(String tab, String rideId) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction("net.belvelix.driver.notify.ROUTE")
                .putExtra("route_tab", tab).putExtra("route_ride_id", rideId);
    }

    /** Sends the UI's call on the activity's bus and decodes the answer. */
    static Object call(HostActivity activity, String channel, String method, Object args) {
        AtomicReference<ByteBuffer> reply = new AtomicReference<>();
        // reply is read right after send, so the test relies on the handler answering during send.
        // A null reply maps to not implemented.
        activity.engineBus.send(channel,
                JsonCodec.instance.encodeMethodCall(new MethodCall(method, args)), reply::set);
        return reply.get() == null ? "not implemented" : JsonCodec.instance.decodeEnvelope(reply.get());
    }

    /**
     * The decoded form a route is expected to have: a map with tab and rideId keys.
     */
    static Map<String, Object> routeMap(String tab, String rideId) {
        Map<String, Object> map = new HashMap<>();
        map.put("tab", tab);
        map.put("rideId", rideId);
        return map;
    }

    /**
     * pendingTapRoute is static and outlives the activity, so it is reset to keep one test's route
     * out of the next.
     */
    @After
    public void clearRoute() {
        PluginHandler.pendingTapRoute = null;
    }

    // The start registers the app's channels and fills the activity's two fields.
    @Test
    public void startRegistersChannelsAndHandlers() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.notificationPermission);
        assertNotNull(activity.ringtonePicker);
        assertEquals(Boolean.TRUE, call(activity, HostActivity.CHANNEL_TRIP, "heartbeat", null));
        assertEquals(Boolean.TRUE, call(activity, HostActivity.CHANNEL_SOUND, "stop", null));
        assertEquals(Boolean.TRUE, call(activity, HostActivity.CHANNEL_NOTIFY, "notificationsEnabled", null));
        assertEquals(0, call(activity, HostActivity.CHANNEL_PERMISSIONS, "checkPermissionStatus", 3));
        // An unknown method on a registered channel gets a null reply, which reads as not
        // implemented.
        assertEquals("not implemented", call(activity, HostActivity.CHANNEL_NOTIFY, "nope", null));
    }

    // A tap route is handed out once, at launch and from a new intent; other intents change nothing.
    @Test
    public void tapRouteIsConsumedOnce() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, route("open", "r7")).setup();
        MainActivity activity = controller.get();
        Object first = call(activity, HostActivity.CHANNEL_NOTIFY, "consumeTapRoute", Collections.emptyMap());
        assertEquals(routeMap("open", "r7"), first);
        // Consuming clears the stored route, so the next call answers null.
        assertNull(call(activity, HostActivity.CHANNEL_NOTIFY, "consumeTapRoute", null));

        // A new intent without the ROUTE action leaves the cleared route null.
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        assertNull(call(activity, HostActivity.CHANNEL_NOTIFY, "consumeTapRoute", null));
        // A new ROUTE intent stores a fresh route, which the next consume returns as a map.
        controller.newIntent(route("chat", "r9"));
        assertEquals(routeMap("chat", "r9"), call(activity, HostActivity.CHANNEL_NOTIFY, "consumeTapRoute", null));
    }
}
