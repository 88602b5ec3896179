/*
 * Lets code queue work onto a thread without knowing how that thread runs it.
 */
package unnamed;

/**
 * Runs tasks on the thread it stands for; an android.os.Handler supplies one as handler::post.
 */
public interface Provider {
   void post(Runnable task);
}
