/*
 * Plain value holder: nothing checks that start is at most end, or that locale agrees with type.
 */
package unnamed;

/**
 * A span of readable text from start to end. type 1 spells the range out, type 2 reads it in
 * locale (a language tag; null for other types).
 */
public final class StringAttribute {
   public final int start;
   public final int end;
   public final int type;
   public final String locale;

   public StringAttribute(int start, int end, int type, String locale) {
      this.start = start;
      this.end = end;
      this.type = type;
      this.locale = locale;
   }
}
