/*
 * When run, calls owner.onIndex with the index fixed at construction, so a position can be queued
 * now and delivered later.
 */
package unnamed;

public final class IndexedRunnable implements Runnable {
   public final IndexListener owner;
   public final int index;

   public IndexedRunnable(IndexListener owner, int index) {
      this.owner = owner;
      this.index = index;
   }

   @Override
   public final void run() {
      this.owner.onIndex(this.index);
   }
}
