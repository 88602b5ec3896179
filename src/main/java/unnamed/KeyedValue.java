/*
 * Immutable record of a code, a label and a start position; the three-argument constructor sets
 * end to -1, while the four-argument one takes end explicitly.
 */
package unnamed;

public final class KeyedValue {
   public final String label;
   public final int code;
   public final int start;
   public final int end;

   public KeyedValue(int code, String label, int start) {
      this.label = label;
      this.code = code;
      this.start = start;
      this.end = -1;
   }

   public KeyedValue(int code, int start, int end, String label) {
      this.label = label;
      this.code = code;
      this.start = start;
      this.end = end;
   }
}
