/*
 * Adds two font result entry points to MultiHandler; MultiRunnable calls them.
 */
package unnamed;

import android.graphics.Typeface;

/**
 * Callback form of MultiHandler: kind 16 serves the platform_views channel, kind 14 is the text
 * input callback of a kind 19 handler. A font request's answer lands in value: the typeface, or
 * the failure status.
 */
public final class MultiCallback extends MultiHandler {

   public MultiCallback(int kind, PluginHandler owner) {
      super(kind, owner);
   }

   public final void onFontRetrieved(Typeface typeface) {
      // Each result overwrites value, so a later failure replaces an earlier typeface.
      this.value = typeface;
   }

   public final void onFontFailed(int status) {
      this.value = status;
   }
}
