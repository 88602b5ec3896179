/*
 * Turns the raw reply bytes into a value with the channel's codec before the app's reply ever sees
 * them.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Answer to a basic message the app sent: decoded with the channel's codec and handed to the reply.
 */
public final class ReplyCallback implements BinaryReply {
   public final int kind;
   public final SoundHandler channel;
   public final MessageReply reply;

   public ReplyCallback(int kind, SoundHandler channel, MessageReply reply) {
      this.kind = kind;
      this.channel = channel;
      this.reply = reply;
   }

   @Override
   public final void reply(ByteBuffer envelope) {
      // getCodec must return a PayloadCodec, or this cast throws ClassCastException.
      this.reply.onReply(((PayloadCodec) this.channel.getCodec()).decodeMessage(envelope));
   }
}
