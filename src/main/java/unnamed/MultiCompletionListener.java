package unnamed;

import android.media.MediaPlayer;

/**
 * Kind 0: the audio player role's completion goes to its state.
 */
public final class MultiCompletionListener implements MediaPlayer.OnCompletionListener {
   public final int kind;
   public final PlayerState state;

   public MultiCompletionListener(int kind, PlayerState state) {
      this.kind = kind;
      this.state = state;
   }

   @Override
   public final void onCompletion(MediaPlayer mp) {
      this.state.onCompletion();
   }
}
