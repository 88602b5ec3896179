/*
 * One MediaPlayer completion callback shared by two roles and switched on kind; target is cast to
 * PlayerState or SoundHandler to match.
 */
package unnamed;

import android.media.MediaPlayer;

/**
 * Kind 0: the audio player role's completion goes to its state. Kind 1: the sound player role stops
 * and releases its player once the sound has finished.
 */
public final class CompletionListener implements MediaPlayer.OnCompletionListener {
   public final int kind;
   public final Object target;

   public CompletionListener(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onCompletion(MediaPlayer mp) {
      // Any kind other than 0 takes the sound player path.
      if (this.kind == 0) {
         ((PlayerState) this.target).onCompletion();
      } else {
         ((SoundHandler) this.target).stopPlayback();
      }
   }
}
