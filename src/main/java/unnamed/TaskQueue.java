/*
 * Holds only the Handler; posting messages through it is left to the user.
 */
package unnamed;

import android.os.Handler;

/**
 * Runs a channel's incoming messages on the handler's thread instead of the sender's.
 */
public final class TaskQueue {
   public final Handler handler;

   public TaskQueue(Handler handler) {
      this.handler = handler;
   }
}
