/*
 * Holds notification fields that callers fill and turns them into a platform Notification in
 * build, taking icon, time and flags from the template notification.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Collects a notification's parts; icon, time and flags go straight into notification.
 */
public final class NotificationBuilderCompat {
   public final Context context;
   public final String channelId;
   public final Notification notification = new Notification();
   public CharSequence title;
   public CharSequence text;
   public int priority;
   public int color;
   public PendingIntent contentIntent;

   public NotificationBuilderCompat(Context context, String channelId) {
      this.context = context;
      this.channelId = channelId;
   }

   // Texts are cut to 5120 characters so a notification stays small.
   public static CharSequence limitLength(CharSequence text) {
      // Example: a 6000 character text keeps its first 5120 characters; null or shorter text is
      // returned as it is.
      return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
   }

   public Notification build() {
      // Notification channels exist from API 26 on, so older devices use the builder without
      // channelId.
      Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this.context, this.channelId)
            : new Notification.Builder(this.context);
      Notification built = builder.setWhen(this.notification.when)
            .setSmallIcon(this.notification.icon)
            .setContentTitle(this.title)
            .setContentText(this.text)
            .setContentIntent(this.contentIntent)
            .setPriority(this.priority)
            .setColor(this.color)
            .build();
      // The OR keeps the flags the builder set and adds the template's, for example
      // FLAG_AUTO_CANCEL set on notification.
      built.flags |= this.notification.flags;
      return built;
   }
}
