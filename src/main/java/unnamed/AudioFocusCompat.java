/*
 * Static wrappers that build, request and abandon an AudioFocusRequest through AudioManager.
 */
package unnamed;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Focus requests of API 26+; callers check the API level first.
 */
public final class AudioFocusCompat {

   // Transient focus: other audio may duck while the sound plays.
   public static AudioFocusRequest.Builder newFocusRequestBuilder() {
      return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
   }

   /**
    * Returns AudioManager's result code, such as AUDIOFOCUS_REQUEST_GRANTED.
    */
   public static int requestFocus(AudioManager manager, AudioFocusRequest request) {
      return manager.requestAudioFocus(request);
   }

   /**
    * Focus is released only when the same request object that was granted is passed here.
    */
   public static int abandonFocus(AudioManager manager, AudioFocusRequest request) {
      return manager.abandonAudioFocusRequest(request);
   }
}
