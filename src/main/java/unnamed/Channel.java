/*
 * Binds a channel name to a MessageBus and a codec: a handler set here becomes the bus's message
 * handler for that name, and invokeMethod sends an encoded call outward.
 */
package unnamed;

/**
 * Method channel: a name on the bus whose messages are method calls in the codec's form.
 */
public final class Channel {
   public final MessageBus messenger;
   public final String name;
   public final PayloadCodec codec;

   public Channel(MessageBus messenger, String name, PayloadCodec codec) {
      this.messenger = messenger;
      this.name = name;
      this.codec = codec;
   }

   public final void setMethodCallHandler(ChannelHandler handler) {
      // A null handler removes the name's handler from the bus; otherwise calls are routed through
      // a kind 0 PluginHandler that wraps this channel and the handler.
      this.messenger.setMessageHandler(this.name, handler != null ? new PluginHandler(this, handler, 0, false) : null);
   }

   // Event channel form: "listen" and "cancel" calls attach and detach the stream handler's sink.
   public final void setStreamHandler(EventStreamHandler handler) {
      this.messenger.setMessageHandler(this.name, handler != null ? new EventSinkImpl.Stream(this, handler) : null);
   }

   public final void invokeMethod(String method, Object arguments) {
      // No reply callback is passed to the bus, so any answer to this call is not received here.
      this.messenger.send(this.name, this.codec.encodeMethodCall(new MethodCall(method, arguments)));
   }
}
