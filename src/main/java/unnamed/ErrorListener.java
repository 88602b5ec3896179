/*
 * One MediaPlayer error callback for both player roles, chosen by kind; the boolean it returns
 * tells MediaPlayer whether to skip the completion callback.
 */
package unnamed;

import android.media.MediaPlayer;

/**
 * Kind 0: the audio player role's error goes to its state, which decides whether it is handled.
 * Kind 1: the sound player role stops and releases its player; the error counts as handled, so no
 * completion follows.
 */
public final class ErrorListener implements MediaPlayer.OnErrorListener {
   public final int kind;
   public final Object target;

   public ErrorListener(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final boolean onError(MediaPlayer mp, int what, int extra) {
      if (this.kind == 0) {
         return ((PlayerState) this.target).onError(what, extra);
      }
      ((SoundHandler) this.target).stopPlayback();
      // Any kind other than 0 ends here.
      return true;
   }
}
