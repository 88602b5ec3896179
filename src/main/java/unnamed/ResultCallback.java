/*
 * Receiving side of one channel name; it answers through reply.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Handles the binary messages that arrive on one channel name of the bus.
 */
public interface ResultCallback {
   void handleMessage(ByteBuffer message, BinaryReply reply);
}
