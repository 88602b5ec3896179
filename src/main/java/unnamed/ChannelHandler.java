/*
 * Implemented by each role that answers calls on a method channel; every answer goes through the
 * ChannelResult.
 */
package unnamed;

/**
 * Handles the method calls that arrive on a method channel.
 */
public interface ChannelHandler {
   void onMethodCall(MethodCall call, ChannelResult result);
}
