/*
 * Static helpers that create notification channels, set their sound, lock-screen visibility,
 * vibration, badge and description, and create Notification.Builders bound to a channel id.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.Build;

/**
 * Notification channel setup (API 26+), shared by the notify channel and the foreground services.
 */
public final class ChannelApi {
   // Channels exist from API 26 on; every caller has checked the version already.
   public static void init() {
      // On older devices this throws IllegalStateException before any NotificationChannel class is
      // used.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) throw new IllegalStateException("notification channels need API 26");
   }

   /**
    * The argument order differs from the NotificationChannel constructor: importance comes first
    * here.
    */
   public static NotificationChannel createChannel(int importance, String id, String name) {
      return new NotificationChannel(id, name, importance);
   }

   public static void setNoSound(NotificationChannel channel) {
      // A null sound with null attributes leaves the channel with no sound.
      channel.setSound(null, null);
   }

   // Public on the lock screen, like the builders' setVisibility(Notification.VISIBILITY_PUBLIC).
   public static void applyDefaults(NotificationChannel channel) {
      channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
   }

   public static void configureStandby(NotificationChannel channel) {
      // The standby and ride channels differ only in the description text they set.
      channel.setDescription("待命時常駐，有新單會通知你");
   }

   public static void configureRide(NotificationChannel channel) {
      channel.setDescription("接單中常駐，車趟被取消時會響鈴提醒");
   }

   // Ongoing service notifications: silent, no vibration, no badge.
   public static void configureShared(NotificationChannel channel) {
      setNoSound(channel);
      channel.enableVibration(false);
      channel.setShowBadge(false);
   }

   /**
    * Builders made here post to the given channel id, and on API 26+ a notification whose channel
    * does not exist is not shown.
    */
   public static Notification.Builder newBuilder(Context context, String channelId) {
      return new Notification.Builder(context, channelId);
   }
}
