/*
 * Records every platform-view request in order and never creates, sizes, moves or disposes a real
 * view, unlike the engine's controller; resize stores its onComplete without ever calling it.
 */
package io.flutter.plugin.platform;

import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;

import unnamed.ResultRelay;
import unnamed.TouchEvent;
import unnamed.ViewCreationRequest;
import unnamed.ViewResizeRequest;

/**
 * Plain stand-in for the engine's platform views controller (outside code, not in this
 * repository): only the members the app calls. It keeps what it was asked and shows no views.
 */
public class c {
   // Views it holds by id; ids in virtualDisplays draw through a virtual display.
   public final SparseArray<View> views = new SparseArray<>();
   public final HashSet<Integer> virtualDisplays = new HashSet<>();
   // Every request its channel handler D got, in order: the name, then the arguments.
   public final ArrayList<Object[]> requests = new ArrayList<>();
   public final Handler D = new Handler();
   public final Accessibility p = new Accessibility();
   // Synchronize to the native view hierarchy.
   public boolean y;

   public boolean k(int viewId) {
      return virtualDisplays.contains(viewId);
   }

   public View m(int viewId) {
      return views.get(viewId);
   }

   // Detached from the engine: drops its views.
   public void p() {
      views.clear();
      virtualDisplays.clear();
   }

   public static class Accessibility {
      public io.flutter.view.b a;
   }

   public class Handler {
      public final c h = c.this;

      public void A(ViewResizeRequest request, ResultRelay onComplete) {
         requests.add(new Object[]{"resize", request, onComplete});
      }

      public void c(ViewCreationRequest request) {
         requests.add(new Object[]{"createForPlatformViewLayer", request});
      }

      public void h(int viewId, double top, double left) {
         requests.add(new Object[]{"offset", viewId, top, left});
      }

      public void i(int viewId, int direction) {
         requests.add(new Object[]{"setDirection", viewId, direction});
      }

      public void n(int viewId) {
         requests.add(new Object[]{"clearFocus", viewId});
      }

      public void q(TouchEvent event) {
         requests.add(new Object[]{"touch", event});
      }

      // The texture id is the request's position in requests.
      public long v(ViewCreationRequest request) {
         requests.add(new Object[]{"createForTextureLayer", request});
         return requests.size() - 1;
      }

      public void x(int viewId) {
         views.remove(viewId);
         virtualDisplays.remove(viewId);
         requests.add(new Object[]{"dispose", viewId});
      }
   }
}
