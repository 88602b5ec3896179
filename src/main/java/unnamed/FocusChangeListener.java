/*
 * Every focus change, gain or loss, only logs its code at debug level under the tag Sound.
 */
package unnamed;

import android.media.AudioManager;
import android.util.Log;

/**
 * A short sound keeps playing through focus changes; they are only logged.
 */
public final class FocusChangeListener implements AudioManager.OnAudioFocusChangeListener {

   @Override
   public final void onAudioFocusChange(int focusChange) {
      Log.d("Sound", "audio focus change " + focusChange);
   }
}
