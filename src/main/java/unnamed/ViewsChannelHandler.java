/*
 * Callbacks that the platform views channel dispatches to, one for each channel method. Resize
 * answers later through the given ResultRelay instead of by a return value.
 */
package unnamed;

/**
 * What the platform views channels ask of the views controller.
 */
public interface ViewsChannelHandler {
   void createForPlatformViewLayer(ViewCreationRequest request);

   long createForTextureLayer(ViewCreationRequest request);

   void createPlatformView(ViewCreationRequest request);

   void dispose(int viewId);

   void resize(ViewResizeRequest request, ResultRelay onComplete);

   void offset(int viewId, double top, double left);

   void onTouch(TouchEvent event);

   void setDirection(int viewId, int direction);

   void clearFocus(int viewId);

   void synchronizeToNativeViewHierarchy(boolean synchronize);

   boolean isSurfaceControlEnabled();
}
