/*
 * Checks the messaging layers. MessageBus routes named byte buffers to handlers, Channel and
 * SoundHandler add a PayloadCodec for method calls and basic messages, and PluginHandler turns a
 * channel into an event stream. JsonCodec and StandardCodec must both round-trip plain values,
 * method calls and envelopes. Every test sends through bus with send, which captures the reply
 * synchronously, so a null result means no answer was given.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    final MessageBus bus = new MessageBus();
    final MessageBus ui = new MessageBus();

    ByteBuffer send(String name, ByteBuffer message) {
        // The assertions depend on the bus calling back before send returns. If it does not, the
        // result stays null and reads as the empty reply.
        AtomicReference<ByteBuffer> reply = new AtomicReference<>();
        bus.send(name, message, reply::set);
        return reply.get();
    }

    /**
     * Keys and values alternate. An odd number of arguments throws ArrayIndexOutOfBoundsException
     * on the last pair.
     */
    static Map<Object, Object> map(Object... pairs) {
        Map<Object, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    // A call in each codec's form reaches the trip handler and is answered in that codec's envelope.
    @Test
    public void methodCallIsAnsweredInEachCodecsEnvelope() {
        // The same channel name is registered once for each codec, and each request is encoded in
        // that same codec.
        for (PayloadCodec codec : new PayloadCodec[] {JsonCodec.instance, StandardCodec.instance}) {
            new Channel(bus, "trip", codec).setMethodCallHandler(new TripMeterHandler(RuntimeEnvironment.getApplication()));
            // An empty rideId comes back as a success envelope whose map carries ok=false and
            // BAD_INPUT. An unknown method gets no reply at all, so send returns null.
            Object answer = codec.decodeEnvelope(send("trip", codec.encodeMethodCall(new MethodCall("start", map("rideId", "")))));
            assertEquals(map("ok", false, "reason", "BAD_INPUT"), answer);
            assertNull(send("trip", codec.encodeMethodCall(new MethodCall("unknown", null))));
        }
    }

    @Test
    public void handlerExceptionBecomesErrorEnvelope() {
        // The thrown exception is caught by the channel and sent as an error envelope. Decoding it
        // raises IllegalStateException with the code "error" and the exception's message.
        new Channel(bus, "c", StandardCodec.instance).setMethodCallHandler((call, result) -> {
            throw new IllegalArgumentException("boom");
        });
        ByteBuffer reply = send("c", StandardCodec.instance.encodeMethodCall(new MethodCall("any", null)));
        try {
            StandardCodec.instance.decodeEnvelope(reply);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("error: boom"));
        }
        // An unregistered name answers with the empty reply.
        assertNull(send("nobody", JsonCodec.instance.encodeMessage("x")));
    }

    // A basic message and its reply go through the channel role and the kind 5 / kind 4 handlers.
    @Test
    public void basicMessageChannelSendsAndReplies() {
        // Two SoundHandlers share the name "basic". The first registers the handler on the bus and
        // the second only sends through it.
        SoundHandler app = new SoundHandler(bus, "basic", JsonCodec.instance, null);
        app.setMessageHandler((message, reply) -> reply.onReply("got " + message));
        List<Object> answers = new ArrayList<>();
        new SoundHandler(bus, "basic", JsonCodec.instance, null).send("hi", answers::add);
        assertEquals(Arrays.asList("got hi"), answers);
        // A message the codec cannot read is answered with null.
        ByteBuffer malformed = ByteBuffer.wrap("{oops".getBytes());
        // Unreadable JSON reaches the handler as a failed decode and is answered with null. After
        // the handler is cleared, even valid messages get null.
        assertNull(send("basic", malformed));
        app.setMessageHandler(null);
        assertNull(send("basic", JsonCodec.instance.encodeMessage("hi")));
    }

    // A listened stream gets emitted events, and tearDown ends it once and unregisters.
    @Test
    public void eventStreamEmitsAndTearsDown() {
        // Connecting the buses lets the stream, which is built on bus, reach the handler
        // registered on ui, and lets ui's listen call reach the stream.
        bus.connect(ui);
        PluginHandler stream = new PluginHandler(new Channel(bus, "events", StandardCodec.instance));
        List<ByteBuffer> received = new ArrayList<>();
        ui.setMessageHandler("events", (message, reply) -> received.add(message));
        AtomicReference<ByteBuffer> listened = new AtomicReference<>();
        ui.send("events", StandardCodec.instance.encodeMethodCall(new MethodCall("listen", null)), listened::set);
        // listen is answered with a success envelope carrying null.
        assertNull(StandardCodec.instance.decodeEnvelope(listened.get()));
        HashMap<String, Object> data = new HashMap<>();
        data.put("rideId", "r1");
        // The event name is added to the data map under the key "event".
        stream.emitEvent("accepted", data);
        assertEquals(map("rideId", "r1", "event", "accepted"), StandardCodec.instance.decodeEnvelope(received.get(0)));
        // The second tearDown sends nothing: only one null message marks the end of the stream,
        // and later emits are dropped.
        stream.tearDown();
        stream.tearDown();
        assertEquals(2, received.size());
        assertNull(received.get(1));
        stream.emitEvent("late", new HashMap<>());
        assertEquals(2, received.size());
    }

    @Test
    public void codecsRoundTripEveryValueType() {
        Map<Object, Object> nested = map("list", Arrays.asList(1, "two", null, true), "n", 2.5);
        // Covers null, both booleans, an int, a long beyond int range, a double, non-ASCII text
        // and nested maps and lists.
        Object[] values = {null, true, false, 7, 1L << 40, 3.25, "héllo", nested, Arrays.asList(-1, "x")};
        for (Object value : values) {
            assertEquals(value, StandardCodec.instance.decodeMessage(StandardCodec.instance.encodeMessage(value)));
        }
        byte[] bytes = {1, -2, 3};
        assertArrayEquals(bytes, (byte[]) StandardCodec.instance.decodeMessage(StandardCodec.instance.encodeMessage(bytes)));
        // A 300-character string, checked separately from the short text above.
        String longText = new String(new char[300]).replace('\0', 'a');
        assertEquals(longText, StandardCodec.instance.decodeMessage(StandardCodec.instance.encodeMessage(longText)));
        // The JSON loop leaves out false, the large long and the byte array.
        for (Object value : new Object[] {null, true, 7, 3.25, "héllo", nested, Arrays.asList(-1, "x")}) {
            assertEquals(value, JsonCodec.instance.decodeMessage(JsonCodec.instance.encodeMessage(value)));
        }
        for (PayloadCodec codec : new PayloadCodec[] {JsonCodec.instance, StandardCodec.instance}) {
            MethodCall call = codec.decodeMethodCall(codec.encodeMethodCall(new MethodCall("m", nested)));
            assertEquals("m", call.method);
            assertEquals(nested, call.arguments);
            assertEquals(nested, codec.decodeEnvelope(codec.encodeSuccessEnvelope(nested)));
            try {
                // An error envelope decodes to IllegalStateException with the message "code:
                // message".
                codec.decodeEnvelope(codec.encodeErrorEnvelope("CODE", "msg", null));
                fail();
            } catch (IllegalStateException e) {
                assertEquals("CODE: msg", e.getMessage());
            }
        }
    }
}
