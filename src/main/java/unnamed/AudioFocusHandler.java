/*
 * Reacts to focus changes for the audio player role; pausedForFocus records that a focus loss
 * caused the pause, so a gain never starts a player the user paused.
 */
package unnamed;

import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Audio focus for the audio player role (a kind 15 PluginHandler): a loss pauses a playing player,
 * and the next gain resumes only a player that a loss paused.
 */
public final class AudioFocusHandler implements FocusTarget {
   public final PluginHandler player;
   public boolean pausedForFocus;

   public AudioFocusHandler(PluginHandler player) {
      this.player = player;
   }

   @Override
   public void handleFocusChange(int focusChange) {
      if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
         if (this.pausedForFocus) {
            this.pausedForFocus = false;
            this.player.start();
         }
      } else if (focusChange < 0 && ((MediaPlayer) this.player.secondary).isPlaying()) {
         this.pausedForFocus = true;
         this.player.pause();
      }
   }
}
