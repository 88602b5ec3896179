/*
 * Records presses from every key event it sees, keyed by scan code, and then reports the event as
 * unhandled.
 */
package unnamed;

import android.view.KeyEvent;

import java.util.HashMap;

/**
 * Keeps which keys are down: scan code to key code. It only tracks, so it never handles an event.
 */
public final class KeyboardStateResponder implements KeyResponder {
   public final HashMap<Long, Long> pressedKeys = new HashMap<>();

   @Override
   public final void handleEvent(KeyEvent event, KeyResultCallback callback) {
      long scanCode = event.getScanCode();
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
         // A repeated down on the same scan code overwrites its key code; actions other than down
         // and up leave the map unchanged.
         pressedKeys.put(scanCode, (long) event.getKeyCode());
      } else if (event.getAction() == KeyEvent.ACTION_UP) {
         pressedKeys.remove(scanCode);
      }
      callback.onResult(false);
   }
}
