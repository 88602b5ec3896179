/*
 * Resumes a suspend function: invokeSuspend saves the resumed result, sets the sign bit of state
 * and calls invoker again with this continuation, so the function's state machine continues from
 * the saved state and result.
 */
package unnamed;

public final class SuspendContinuation extends ContinuationBase {
   public final kotlin.jvm.functions.Function2 invoker;
   public int state;
   public Object result;

   public SuspendContinuation(kotlin.jvm.functions.Function2 invoker, kotlin.coroutines.Continuation context) {
      super(context);
      this.invoker = invoker;
   }

   @Override
   public final Object invokeSuspend(Object res) {
      this.result = res;
      // flag that the continuation is resuming
      this.state |= Integer.MIN_VALUE;
      return this.invoker.invoke(null, this);
   }
}
