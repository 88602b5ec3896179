/*
 * Mutable player settings; buildAttributes turns usage and content type into AudioAttributes, with
 * media playback of music as the default.
 */
package unnamed;

import android.media.AudioAttributes;

/**
 * How a player's sound is routed, and whether playback keeps the device awake.
 */
public final class AudioContext {
   public int usage = AudioAttributes.USAGE_MEDIA;
   public int contentType = AudioAttributes.CONTENT_TYPE_MUSIC;
   public boolean stayAwake;

   /**
    * Each call builds new attributes, so a later field change affects only later builds.
    */
   public AudioAttributes buildAttributes() {
      return new AudioAttributes.Builder().setUsage(this.usage).setContentType(this.contentType).build();
   }
}
