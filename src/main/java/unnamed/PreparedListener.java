/*
 * Relays MediaPlayer's prepared callback to the PlayerState given at construction, ignoring which
 * player fired it.
 */
package unnamed;

import android.media.MediaPlayer;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {
   public final PlayerState state;

   public PreparedListener(PlayerState state) {
      this.state = state;
   }

   @Override
   public final void onPrepared(MediaPlayer mp) {
      this.state.onPrepared();
   }
}
