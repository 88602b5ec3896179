/*
 * Points a MediaPlayer at its path or URL; an IOException from setDataSource goes to the caller of
 * applyTo.
 */
package unnamed;

import android.media.MediaPlayer;
import java.io.IOException;

/**
 * A sound given by file path or http(s) URL.
 */
public final class PlayerSource {
   public final String url;

   public PlayerSource(String url) {
      this.url = url;
   }

   public void applyTo(MediaPlayer player) throws IOException {
      player.setDataSource(this.url);
   }
}
