/*
 * Immutable holder of the title, text, ongoing flag and optional colour, with the icon's name and
 * type stored together in a PluginHandler that plays no role.
 */
package unnamed;

/**
 * What the location foreground notification shows. The icon is a resource name (primary) and type
 * (secondary), looked up in the app's own package.
 */
public final class ForegroundNotificationOptions {
   public final PluginHandler icon;
   public final String title;
   public final String text;
   public final boolean ongoing;
   // Null keeps the system's colour.
   public final Integer color;

   public ForegroundNotificationOptions(String iconName, String iconType, String title, String text, boolean ongoing, Integer color) {
      // Kind -1 is no role: the handler only carries the pair.
      this.icon = new PluginHandler(-1, iconName, iconType);
      this.title = title;
      this.text = text;
      this.ongoing = ongoing;
      this.color = color;
   }
}
