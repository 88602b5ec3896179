/*
 * Names the two overlay groups. Compare channel strings with encodedName, since name() gives
 * TOP_OVERLAYS rather than SystemUiOverlay.top.
 */
package unnamed;

/**
 * encodedName is the form the platform channel sends.
 */
public enum SystemUiOverlay {
   TOP_OVERLAYS("SystemUiOverlay.top"),
   BOTTOM_OVERLAYS("SystemUiOverlay.bottom");
   public final String encodedName;

   private SystemUiOverlay(String encodedName) {
      this.encodedName = encodedName;
   }
}
