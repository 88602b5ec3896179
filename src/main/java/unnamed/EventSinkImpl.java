/*
 * Stream is registered as the channel's bus handler and turns listen and cancel calls into handler
 * callbacks, and each listen gets a new EventSinkImpl through which the app sends events back
 * under the same channel name. The stream's reference holds the current sink, so a sink that has
 * been replaced or cancelled is no longer current and sends nothing. closed belongs to one sink,
 * so endOfStream silences only that sink.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Sink of one listen on an event channel. Events go out only while this sink is the stream's current
 * one and the stream has not ended.
 */
public final class EventSinkImpl {
   public final Stream stream;
   public final AtomicBoolean closed = new AtomicBoolean();

   public EventSinkImpl(Stream stream) {
      this.stream = stream;
   }

   public final void success(Object event) {
      this.send(this.stream.channel.codec.encodeSuccessEnvelope(event));
   }

   public final void error(String code, String message, Object details) {
      this.send(this.stream.channel.codec.encodeErrorEnvelope(code, message, details));
   }

   // A null message is the end of the stream.
   public final void endOfStream() {
      // getAndSet makes this send its null message at most once, even when called again or from
      // several threads.
      if (!this.closed.getAndSet(true) && this.stream.reference.get() == this) {
         this.stream.channel.messenger.send(this.stream.channel.name, null);
      }
   }

   private void send(ByteBuffer envelope) {
      if (!this.closed.get() && this.stream.reference.get() == this) {
         this.stream.channel.messenger.send(this.stream.channel.name, envelope);
      }
   }

   /**
    * Incoming side of the event channel: decodes listen and cancel calls.
    */
   public static final class Stream implements ResultCallback {
      public final Channel channel;
      public final EventStreamHandler handler;
      public final AtomicReference<EventSinkImpl> reference = new AtomicReference<>();

      public Stream(Channel channel, EventStreamHandler handler) {
         this.channel = channel;
         this.handler = handler;
      }

      @Override
      public final void handleMessage(ByteBuffer message, BinaryReply reply) {
         PayloadCodec codec = this.channel.codec;
         // A malformed call makes decodeMethodCall throw before any reply is sent.
         MethodCall call = codec.decodeMethodCall(message);
         if ("listen".equals(call.method)) {
            EventSinkImpl sink = new EventSinkImpl(this);
            // A second listen replaces the first, which is cancelled before the new one starts.
            if (this.reference.getAndSet(sink) != null) {
               this.handler.onCancel();
            }
            // If onListen throws, the sink is cleared so a later cancel finds no active stream,
            // and the caller gets an error envelope with the exception message.
            try {
               this.handler.onListen(call.arguments, sink);
               reply.reply(codec.encodeSuccessEnvelope(null));
            } catch (RuntimeException e) {
               this.reference.set(null);
               reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
            }
         } else if ("cancel".equals(call.method)) {
            if (this.reference.getAndSet(null) != null) {
               this.handler.onCancel();
               reply.reply(codec.encodeSuccessEnvelope(null));
            } else {
               reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null));
            }
         } else {
            // Any other method name is answered with a null envelope.
            reply.reply(null);
         }
      }
   }
}
