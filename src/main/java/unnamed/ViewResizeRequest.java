/*
 * Immutable value naming the platform view that a resize targets.
 */
package unnamed;

public final class ViewResizeRequest {
   public final int viewId;

   public ViewResizeRequest(int viewId) {
      this.viewId = viewId;
   }
}
