/*
 * Window inset kinds, each holding an int value equal to its declaration position from 0 to 8,
 * plus one shared EnumConverter.
 */
package unnamed;

public enum InsetsType {
   SYSTEM_BARS(0),
   DISPLAY_CUTOUT(1),
   CAPTION_BAR(2),
   IME(3),
   MANDATORY_SYSTEM_GESTURES(4),
   NAVIGATION_BARS(5),
   STATUS_BARS(6),
   SYSTEM_GESTURES(7),
   TAPPABLE_ELEMENT(8);
   public static final EnumConverter CONVERTER = new EnumConverter();
   public final int value;

   private InsetsType(int value) {
      this.value = value;
   }

}
