package unnamed;

import android.media.MediaPlayer;

/**
 * Kind 1: on a playback error the sound player role stops and releases its player. The error
 * counts as handled, so no completion follows.
 */
public final class ErrorListener implements MediaPlayer.OnErrorListener {
   public final int kind;
   public final SoundHandler handler;

   public ErrorListener(int kind, SoundHandler handler) {
      this.kind = kind;
      this.handler = handler;
   }

   @Override
   public final boolean onError(MediaPlayer mp, int what, int extra) {
      this.handler.stopPlayback();
      return true;
   }
}
