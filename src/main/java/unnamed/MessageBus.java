/*
 * Delivers byte messages between two connected ends: send finds the handler registered on the peer
 * under the channel name and runs it either directly on the sender's thread or posted to that
 * channel's TaskQueue. Each end keeps its own handlers and queues in two maps that
 * setMessageHandlerOnQueue keeps in step. connect must run before handlers on the other end can be
 * reached.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * One end of a message bus. Handlers are kept by channel name, and a message sent on a name reaches
 * the handler registered under it at the peer end (the app's end and the engine's end; a lone bus is
 * its own peer). A name with no handler answers with the empty reply.
 */
public final class MessageBus {
   public final HashMap<String, ResultCallback> handlers = new HashMap<>();
   public final HashMap<String, TaskQueue> queues = new HashMap<>();
   public MessageBus peer = this;

   // Joins two ends, so what one sends reaches the other's handlers.
   public final void connect(MessageBus other) {
      this.peer = other;
      other.peer = this;
   }

   public final void send(String channel, ByteBuffer message) {
      this.send(channel, message, null);
   }

   public final void send(String channel, ByteBuffer message, BinaryReply callback) {
      ResultCallback handler = this.peer.handlers.get(channel);
      // Without a callback the reply goes to a no-op, so a handler can always call reply.
      BinaryReply reply = callback != null ? callback : ignored -> { };
      if (handler == null) {
         // The empty reply is null and is given at once, on the sender's thread.
         reply.reply(null);
         return;
      }
      // The queue is looked up at send time, so a queue change applies from the next message on.
      TaskQueue queue = this.peer.queues.get(channel);
      if (queue != null) {
         // A posted message runs later on the queue's handler, and the reply is called from there.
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
      // The old queue is dropped first, so registering again without a queue runs the handler
      // directly from then on.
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
