/*
 * One Robolectric test covers several small pieces. It checks how the telemetry client turns a
 * binder into a service interface, both remote and local. It checks that JsBridge hands a posted
 * message to the holder's handler through the holder's runner, and that IndexedRunnable passes its
 * fixed index on. It also checks the text PluginHandler builds from a name and added values.
 */
package unnamed

import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.google.android.gms.common.api.internal.ConnectionCallbacks
import com.google.android.gms.common.internal.ClientSettings
import com.google.android.gms.common.internal.TelemetryLoggingOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmallPiecesTest {
    /**
     * An empty class, so the text at the end starts with its simple name.
     */
    class Name

    // Telemetry binder wrapping, a JS message handled on the holder's looper, an indexed callback; kind 22's text.
    @Test
    fun smallPiecesWork() {
        val got = ArrayList<Any?>()
        val callbacks = object : ConnectionCallbacks {
            override fun onConnected(hint: Bundle?) {}
            override fun onConnectionSuspended(cause: Int) {}
        }
        val client = ClientTelemetryClient(RuntimeEnvironment.getApplication(), Looper.getMainLooper(),
            ClientSettings.Builder().build(), TelemetryLoggingOptions.builder().build(), callbacks, { })
        val descriptor = client.serviceDescriptor
        // A bare Binder has no local interface, so the client wraps it in a TelemetryStub that
        // carries the descriptor.
        val remote = client.createServiceInterface(Binder()) as TelemetryStub
        assertEquals(descriptor, remote.descriptor)
        val local = Binder().apply { attachInterface(TelemetryStub(this, descriptor, 0), descriptor) }
        assertSame(local.queryLocalInterface(descriptor), client.createServiceInterface(local))
        // The base client declares the binder non-null, so the null case goes through reflection.
        assertNull(ClientTelemetryClient::class.java.getMethod("createServiceInterface", IBinder::class.java).invoke(client, null))

        val main = Handler(Looper.getMainLooper())
        // The holder's first value posts to the main looper, so the bridge's message waits until
        // the looper idles.
        val holder = ValueHolder({ main.post(it) }, 0).apply { value = MessageHandler { m, _ -> got.add(m) } }
        JsBridge("js", holder).postMessage("hi")
        assertEquals(0, got.size)
        shadowOf(Looper.getMainLooper()).idle()
        // run calls its callback at once with its fixed index 7, with no looper step.
        IndexedRunnable({ got.add(it) }, 7).run()
        assertEquals(listOf("hi", 7), got)

        // Values appear in the order they were added, each as name=value.
        assertEquals("Name{a=1, b=2}", PluginHandler(Name()).apply { addValue(1, "a"); addValue(2, "b") }.toString())
    }
}
