package unnamed;

import android.media.MediaPlayer;

/**
 * Kind 0: the audio player role's error goes to its state, which decides whether it is handled.
 */
public final class MultiErrorListener implements MediaPlayer.OnErrorListener {
   public final int kind;
   public final PlayerState state;

   public MultiErrorListener(int kind, PlayerState state) {
      this.kind = kind;
      this.state = state;
   }

   @Override
   public final boolean onError(MediaPlayer mp, int what, int extra) {
      return this.state.onError(what, extra);
   }
}
