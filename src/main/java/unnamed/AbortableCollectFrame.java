/*
 * A resumable frame for collect: invokeSuspend stores the resumed value in result and calls
 * handler.collect again with this same frame.
 */
package unnamed;

/**
 * Frame of PluginHandler.collect's aborting kinds: keeps the aborting sink while the upstream
 * collect is suspended, and resumes collect with the sign bit set on label.
 */
public final class AbortableCollectFrame extends ContinuationBase {
   public final PluginHandler handler;
   public AbortingCollector collector;
   public Object result;
   public int label;

   public AbortableCollectFrame(PluginHandler handler, ContinuationBase completion) {
      super(completion);
      this.handler = handler;
   }

   @Override
   public Object invokeSuspend(Object result) {
      this.result = result;
      // Integer.MIN_VALUE sets only the top bit, so the other bits of label keep their value
      // through the OR.
      label |= Integer.MIN_VALUE;
      return handler.collect(collector, this);
   }
}
