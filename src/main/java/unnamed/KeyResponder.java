/*
 * One stage of key handling; it answers through the callback, not by a return value.
 */
package unnamed;

import android.view.KeyEvent;

/**
 * Takes one key event and tells the callback whether it was handled.
 */
public interface KeyResponder {
   void handleEvent(KeyEvent event, KeyResultCallback callback);
}
