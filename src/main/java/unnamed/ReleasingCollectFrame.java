/*
 * invokeSuspend is the resume point for PluginHandler.collect. It records the awaited step's
 * outcome in result and re-enters collect with this same frame, or finishes on its own once only
 * the upstream's outcome is left.
 */
package unnamed;

/**
 * Frame of PluginHandler.collect kind 9: keeps the owner, sink and scope while the block or the
 * upstream collect is suspended, and resumes collect with the sign bit set on label.
 */
public final class ReleasingCollectFrame extends ContinuationBase {
   public final PluginHandler handler;
   public PluginHandler owner;
   public FlowSink collector;
   public ContinuationBase scope;
   public Object result;
   public int label;

   public ReleasingCollectFrame(PluginHandler handler, ContinuationBase completion) {
      super(completion);
      this.handler = handler;
   }

   @Override
   public Object invokeSuspend(Object result) {
      this.result = result;
      // At label 2 only the upstream's outcome is left, and collect has already cleared the sink.
      if (label == 2) {
         ObjectsUtil.throwOnFailure(result);
         return kotlin.Unit.INSTANCE;
      }
      label |= Integer.MIN_VALUE;
      return handler.collect(collector, this);
   }
}
