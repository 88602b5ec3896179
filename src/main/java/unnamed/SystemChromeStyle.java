/*
 * Immutable record of one system bar style request; it applies nothing itself.
 */
package unnamed;

/**
 * System bar style as parseSystemUiStyle reads it. Null colors and flags were not given;
 * brightness 0 was not given, 1 is light and 2 is dark.
 */
public final class SystemChromeStyle {
   /**
    * Colors and contrast flags are boxed so that null can mean absent; a primitive int brightness
    * cannot be null, hence its 0 code.
    */
   public final Integer statusBarColor;
   public final int statusBarIconBrightness;
   public final Boolean systemStatusBarContrastEnforced;
   public final Integer systemNavigationBarColor;
   public final int systemNavigationBarIconBrightness;
   /**
    * The divider color is its own field, so it can be given without the navigation bar color.
    */
   public final Integer systemNavigationBarDividerColor;
   public final Boolean systemNavigationBarContrastEnforced;

   public SystemChromeStyle(Integer statusBarColor, int statusBarIconBrightness, Boolean systemStatusBarContrastEnforced,
         Integer systemNavigationBarColor, int systemNavigationBarIconBrightness, Integer systemNavigationBarDividerColor,
         Boolean systemNavigationBarContrastEnforced) {
      this.statusBarColor = statusBarColor;
      this.statusBarIconBrightness = statusBarIconBrightness;
      this.systemStatusBarContrastEnforced = systemStatusBarContrastEnforced;
      this.systemNavigationBarColor = systemNavigationBarColor;
      this.systemNavigationBarIconBrightness = systemNavigationBarIconBrightness;
      this.systemNavigationBarDividerColor = systemNavigationBarDividerColor;
      this.systemNavigationBarContrastEnforced = systemNavigationBarContrastEnforced;
   }
}
