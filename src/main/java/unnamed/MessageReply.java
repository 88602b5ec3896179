/*
 * Called with the decoded answer; MultiReply implements it for key events.
 */
package unnamed;

/**
 * Takes the decoded answer to a basic message.
 */
public interface MessageReply {
   void onReply(Object message);
}
