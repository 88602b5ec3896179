/*
 * Static entry points that put the trip and ride-watch services in the foreground, each under its
 * own fixed notification id, plus lookup, creation and a builder for the trip notification
 * channel.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;

/**
 * Foreground starts (API 26+) for TripLocationService and RideWatchService, and the trip channel.
 */
public final class ForegroundStarter {
   /** TripLocationService's FG_NOTIFICATION_ID. */
   private static final int TRIP_NOTIF_ID = 5210;
   /** RideWatchService's NOTIF_ID. */
   private static final int WATCH_NOTIF_ID = 7310;
   private static final String TRIP_CHANNEL = "trip_meter_v1";

   public static void start(Context context, Intent intent) {
      // A service started this way must call startForeground soon afterwards, or the system stops
      // it.
      context.startForegroundService(intent);
   }

   // The trip service records location, so it starts with the location type (API 29+).
   public static void start(Service service, Notification n) {
      service.startForeground(TRIP_NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
   }

   public static NotificationChannel findChannel(NotificationManager nm) {
      // Null when the channel has not been created yet.
      return nm.getNotificationChannel(TRIP_CHANNEL);
   }

   public static NotificationChannel createChannel() {
      // Low importance, so the trip notification appears without sound.
      return ChannelApi.createChannel(NotificationManager.IMPORTANCE_LOW, TRIP_CHANNEL, "行程記錄");
   }

   public static Notification.Builder builder(Context context) {
      return ChannelApi.newBuilder(context, TRIP_CHANNEL);
   }

   public static void startLocation(Service service, Notification n) {
      startTyped(service, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
   }

   // API 34 retry without the location type.
   public static void startApi34(Service service, Notification n) {
      startTyped(service, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE);
   }

   /**
    * Every start below uses WATCH_NOTIF_ID, so a later call replaces the notification an earlier
    * one posted.
    */
   public static void startTyped(Service service, Notification n, int type) {
      service.startForeground(WATCH_NOTIF_ID, n, type);
   }

   public static void startFallback(Service service, Notification n) {
      // The two-argument form passes no service type.
      service.startForeground(WATCH_NOTIF_ID, n);
   }
}
