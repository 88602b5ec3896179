package unnamed

import android.os.Binder
import android.os.Handler
import android.os.Looper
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
    class Name

    // Telemetry binder wrapping, a JS message handled on the holder's looper, an indexed callback; kind 22's text.
    @Test
    fun smallPiecesWork() {
        val got = ArrayList<Any?>()
        val client = ClientTelemetryClient(RuntimeEnvironment.getApplication(), Looper.getMainLooper(), ClientSettings(),
            TelemetryOptions(), { got.add(it) }, null)
        val remote = client.m(Binder()) as TelemetryStub
        assertEquals(client.r(), remote.descriptor)
        val local = Binder().apply { attachInterface(TelemetryStub(this, client.r(), 0), client.r()) }
        assertSame(local.queryLocalInterface(client.r()), client.m(local))
        assertNull(client.m(null))

        val main = Handler(Looper.getMainLooper())
        val holder = ValueHolder({ main.post(it) }, 0).apply { value = MessageHandler { m, _ -> got.add(m) } }
        JsBridge("js", holder).postMessage("hi")
        assertEquals(0, got.size)
        shadowOf(Looper.getMainLooper()).idle()
        IndexedRunnable(client.connectedListener, 7).run()
        assertEquals(listOf("hi", 7), got)

        assertEquals("Name{a=1, b=2}", PluginHandler(Name()).apply { addValue(1, "a"); addValue(2, "b") }.toString())
    }
}
