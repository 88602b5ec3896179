/*
 * Tracks platform views by id and routes channel calls to them. views maps each id to the handle
 * that owns its view, and ViewsHandler looks the view up afresh on each call. detach disposes
 * every handle and drops the engine.
 */
package unnamed;

import android.util.SparseArray;
import android.view.View;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.HashMap;

/**
 * Platform views drawn on the engine's surface, kept by id. factoryRegistry's value maps each view
 * type to its ViewFactory; flutterJni is null while no engine is attached.
 */
public final class SurfaceViewsController {
   /**
    * Boxed in SharedSlots so that the factory map can be swapped for every holder at once.
    */
   public final SharedSlots factoryRegistry = new SharedSlots(new HashMap<String, ViewFactory>());
   public final SparseArray<ViewFactory.Handle> views = new SparseArray<>();
   public final Accessibility accessibility = new Accessibility();
   public final ViewsHandler channelHandler = new ViewsHandler();
   public FlutterJNI flutterJni;

   public final View getViewById(int viewId) {
      ViewFactory.Handle handle = views.get(viewId);
      // An unknown id gives null.
      return handle != null ? handle.getView() : null;
   }

   // Every view is disposed and the engine let go.
   public final void detach() {
      for (int i = 0; i < views.size(); i++) {
         views.valueAt(i).dispose();
      }
      // Cleared only after the loop, so disposal never shifts indices mid-iteration.
      views.clear();
      flutterJni = null;
   }

   public static final class Accessibility {
      public io.flutter.view.b bridge;
   }

   /**
    * Channel calls for views this controller holds; callers check the id is known first.
    */
   public final class ViewsHandler {
      public final SurfaceViewsController controller = SurfaceViewsController.this;

      public final void applyDirection(int viewId, int direction) {
         getViewById(viewId).setLayoutDirection(direction);
      }

      public final void clearViewFocus(int viewId) {
         getViewById(viewId).clearFocus();
      }

      public final void dispatchTouch(TouchEvent event) {
         getViewById(event.viewId).dispatchTouchEvent(event.event);
      }

      public final void disposeView(int viewId) {
         ViewFactory.Handle handle = views.get(viewId);
         // Removed before dispose, so the id is gone even if dispose throws.
         views.remove(viewId);
         handle.dispose();
      }
   }
}
