package unnamed;

import android.media.MediaPlayer;

/**
 * Kind 1: the sound player role stops and releases its player once the sound has finished.
 */
public final class CompletionListener implements MediaPlayer.OnCompletionListener {
   public final int kind;
   public final SoundHandler handler;

   public CompletionListener(int kind, SoundHandler handler) {
      this.kind = kind;
      this.handler = handler;
   }

   @Override
   public final void onCompletion(MediaPlayer mp) {
      this.handler.stopPlayback();
   }
}
