/*
 * Callback through which a handler sends the encoded answer to one incoming message.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Answers one binary message; a null reply is the empty reply.
 */
public interface BinaryReply {
   void reply(ByteBuffer envelope);
}
