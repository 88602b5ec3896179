package unnamed;

/**
 * A pair: a channel id and its sound, or any name and value for PairMaps.toMap.
 */
public final class ChannelSound {
   public final Object channelId;
   public final Object sound;

   public ChannelSound(Object channelId, Object sound) {
      this.channelId = channelId;
      this.sound = sound;
   }
}
