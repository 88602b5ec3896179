/*
 * Exposes postMessage to page JavaScript; each message, wrapped in a MessageTask of kind 1 with
 * this bridge, goes to dispatcher.source.post instead of being handled inside the call.
 */
package unnamed;

import android.webkit.JavascriptInterface;

public final class JsBridge {
   public final String tag;
   public final ValueHolder dispatcher;

   public JsBridge(String tag, ValueHolder dispatcher) {
      this.tag = tag;
      this.dispatcher = dispatcher;
   }

   @JavascriptInterface
   public void postMessage(String message) {
      this.dispatcher.source.post(new MessageTask(1, this, message));
   }
}
