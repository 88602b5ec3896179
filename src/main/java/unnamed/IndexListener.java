/*
 * Single-method callback taking one int.
 */
package unnamed;

/**
 * Callback that receives an int index, directly or deferred through IndexedRunnable.
 */
public interface IndexListener {
   void onIndex(int index);
}
