/*
 * Forwards each Android audio focus change code to a FocusTarget through handleFocusChange; kind
 * picks a switch branch, and both branches make that same call.
 */
package unnamed;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
   public final int kind;
   public final FocusTarget target;

   public AudioFocusListener(FocusTarget target, int kind) {
      super();
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onAudioFocusChange(int focusChange) {
      // The cast needs target to be an AudioFocusHandler at runtime, or a ClassCastException is
      // thrown here.
      FocusTarget target = (AudioFocusHandler) this.target;
      switch (this.kind) {
         case 0: {
            target.handleFocusChange(focusChange);
            return;
         }
         default: {
            target.handleFocusChange(focusChange);
            return;
         }
      }
   }
}
