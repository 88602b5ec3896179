/*
 * Relays MediaPlayer's seek-complete callback to the PlayerState given at construction; the player
 * argument is unused.
 */
package unnamed;

import android.media.MediaPlayer;

public final class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
   public final PlayerState state;

   public SeekCompleteListener(PlayerState state) {
      this.state = state;
   }

   @Override
   public final void onSeekComplete(MediaPlayer mp) {
      this.state.onSeekComplete();
   }
}
