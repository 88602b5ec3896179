/*
 * Delivers one bridge string to the MessageHandler found in bridge.dispatcher.value when run; that
 * value must hold a MessageHandler by then, or the cast throws.
 */
package unnamed;

/**
 * Kind 1: a JavaScript message from the bridge, handed to the MessageHandler held in the
 * bridge's dispatcher value. JavaScript expects no answer, so the reply is null.
 */
public final class MessageTask implements Runnable {
   public final int kind;
   public final JsBridge bridge;
   public final String message;

   public MessageTask(int kind, JsBridge bridge, String message) {
      this.kind = kind;
      this.bridge = bridge;
      this.message = message;
   }

   @Override
   public final void run() {
      ((MessageHandler) this.bridge.dispatcher.value).onMessage(this.message, null);
   }
}
