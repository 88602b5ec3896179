/*
 * Serializes tasks over any executor. Each task is wrapped so that finishing it, even by throwing,
 * submits the next queued one, and both methods share this object's monitor.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs tasks on the given executor one at a time, in the order they came.
 */
public final class SerialExecutor implements Executor {
   public final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
   public final Executor executor;
   public Runnable active;

   public SerialExecutor(Executor executor) {
      this.executor = executor;
   }

   @Override
   public final synchronized void execute(Runnable task) {
      tasks.add(() -> {
         try {
            task.run();
         } finally {
            scheduleNext();
         }
      });
      // Only a task that arrives while nothing runs starts the chain.
      if (active == null) {
         scheduleNext();
      }
   }

   public final synchronized void scheduleNext() {
      active = tasks.poll();
      if (active != null) {
         executor.execute(active);
      }
   }
}
