/*
 * Builds the single channel that carries key events, named flutter/keyevent and encoded as JSON.
 */
package unnamed;

/**
 * The JSON basic message channel that key events go out on.
 */
public final class KeyEventChannel {
   public final SoundHandler channel;

   public KeyEventChannel(MessageBus messenger) {
      this.channel = new SoundHandler(messenger, "flutter/keyevent", JsonCodec.instance, null);
   }
}
