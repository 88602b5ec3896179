/*
 * Receiving side of a basic message channel; it gets messages already decoded.
 */
package unnamed;

/**
 * Handles a decoded basic message; the reply takes the answer.
 */
public interface MessageHandler {
   void onMessage(Object message, MessageReply reply);
}
