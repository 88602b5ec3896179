/*
 * MediaPlayer buffering callback; percent holds the latest value and stays 0 until the first
 * update arrives.
 */
package unnamed;

import android.media.MediaPlayer;

/**
 * Keeps the last buffered percentage a streaming source reported.
 */
public final class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {
   public int percent;

   @Override
   public final void onBufferingUpdate(MediaPlayer mp, int percent) {
      this.percent = percent;
   }
}
