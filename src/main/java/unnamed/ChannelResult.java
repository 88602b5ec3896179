/*
 * Wraps the reply of one incoming call: success, error and notImplemented each encode with the
 * channel's codec and then pass through send, which lets only the first answer through.
 */
package unnamed;

/**
 * Result of one method call on a method channel: the answer is encoded with the channel's codec and
 * sent back on the reply at most once.
 */
public final class ChannelResult {
   public final int kind;
   public final PluginHandler handler;
   public final BinaryReply reply;
   public boolean answered;

   public ChannelResult(int kind, PluginHandler handler, BinaryReply reply) {
      this.kind = kind;
      this.handler = handler;
      this.reply = reply;
   }

   public final PayloadCodec codec() {
      // The handler's secondary field holds the Channel, so the answer is encoded with that
      // channel's codec.
      return ((Channel) this.handler.secondary).codec;
   }

   public final void success(Object result) {
      this.send(this.codec().encodeSuccessEnvelope(result));
   }

   public final void error(String code, String message, Object details) {
      this.send(this.codec().encodeErrorEnvelope(code, message, details));
   }

   // The empty reply tells the caller that no handler implements the method.
   public final void notImplemented() {
      this.send(null);
   }

   private void send(java.nio.ByteBuffer envelope) {
      // Later answers to the same call are dropped.
      if (this.answered) {
         return;
      }
      // The flag is set before replying, so a reply that calls back into this result cannot answer
      // a second time.
      this.answered = true;
      this.reply.reply(envelope);
   }
}
