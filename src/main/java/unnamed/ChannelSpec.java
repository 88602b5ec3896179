/*
 * Immutable description of a notification channel and of how notifications posted to it look:
 * importance, sound, vibration, badge, category and the small icon resource.
 */
package unnamed;

import android.net.Uri;

/**
 * One notification channel as show() posts to it. idPrefix names older variants that
 * ensureChannel deletes; null keeps them.
 */
public final class ChannelSpec {
   public final String id;
   public final String idPrefix;
   public final String name;
   public final String description;
   public final int importance;
   public final Uri sound;
   public final boolean useDefaultSound;
   public final boolean vibrate;
   public final boolean badge;
   public final String category;
   public final int smallIcon;

   /**
    * Every field is final and set only here, so one spec can be reused for any number of posts.
    */
   public ChannelSpec(String id, String idPrefix, String name, String description, int importance, Uri sound, boolean useDefaultSound, boolean vibrate, boolean badge, String category, int smallIcon) {
      this.id = id;
      this.idPrefix = idPrefix;
      this.name = name;
      this.description = description;
      this.importance = importance;
      this.sound = sound;
      this.useDefaultSound = useDefaultSound;
      this.vibrate = vibrate;
      this.badge = badge;
      this.category = category;
      this.smallIcon = smallIcon;
   }
}
