package unnamed;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * The app's message bus. Handlers are kept by channel name, and a message sent on a name reaches the
 * handler registered under it. The UI registers its own handlers on the same bus; a name with no
 * handler answers with the empty reply.
 */
public final class MessageBus {
   public final HashMap<String, ResultCallback> handlers = new HashMap<>();
   public final HashMap<String, TaskQueue> queues = new HashMap<>();

   public final void send(String channel, ByteBuffer message) {
      this.send(channel, message, null);
   }

   public final void send(String channel, ByteBuffer message, BinaryReply callback) {
      ResultCallback handler = this.handlers.get(channel);
      BinaryReply reply = callback != null ? callback : ignored -> { };
      if (handler == null) {
         reply.reply(null);
         return;
      }
      TaskQueue queue = this.queues.get(channel);
      if (queue != null) {
         queue.handler.post(() -> handler.handleMessage(message, reply));
      } else {
         handler.handleMessage(message, reply);
      }
   }

   /**
    * A null handler unregisters the name.
    */
   public final void setMessageHandler(String channel, ResultCallback handler) {
      this.setMessageHandlerOnQueue(channel, handler, null);
   }

   public final void setMessageHandlerOnQueue(String channel, ResultCallback handler, TaskQueue queue) {
      this.queues.remove(channel);
      if (handler == null) {
         this.handlers.remove(channel);
         return;
      }
      this.handlers.put(channel, handler);
      if (queue != null) {
         this.queues.put(channel, queue);
      }
   }
}
