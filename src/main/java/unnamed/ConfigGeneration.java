/*
 * Numbers start at 0 and rise by one for each instance; locking on the class keeps two threads
 * from getting the same number.
 */
package unnamed;

/**
 * One configuration sent to the framework; each gets the next generation number.
 */
public final class ConfigGeneration {
   private static int next;
   public final int generationNumber;

   public ConfigGeneration() {
      synchronized (ConfigGeneration.class) {
         this.generationNumber = next++;
      }
   }
}
