/*
 * Lets callers find platform views by id, attach an accessibility bridge, and be told of the
 * detach.
 */
package unnamed;

import android.view.View;

/**
 * Lookups on the platform views for accessibility, and the detach from the engine.
 */
public interface ViewsAccessor {
   View getPlatformViewById(int viewId);

   boolean usesVirtualDisplay(int viewId);

   void attachAccessibilityBridge(io.flutter.view.b bridge);

   void onDetached();
}
