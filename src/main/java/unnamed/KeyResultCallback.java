/*
 * Receives the handled flag for one key event from a responder or a channel reply.
 */
package unnamed;

public interface KeyResultCallback {
   void onResult(boolean handled);
}
