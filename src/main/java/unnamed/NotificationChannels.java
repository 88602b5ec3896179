/*
 * Notification channel helpers. ensureChannel creates a channel only when its id is absent and can
 * first delete older channels that share an id prefix; resolveChannelSound turns a configured
 * sound string into a channel id and sound Uri, using sha1Short to give content URIs a short id
 * suffix. The static sets hold allowed tab names, tags and sound names, and the long arrays are
 * vibration patterns.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public abstract class NotificationChannels {
   public static final Set ROUTE_TABS;
   public static final Set OWNED_TAGS;
   public static final Set ALERT_SOUNDS;
   public static final long[] VIBRATION_PATTERN_ALERT;
   public static final Set RIDE_SOUNDS;
   public static final long[] VIBRATION_PATTERN_SHORT;

   static {
      ROUTE_TABS = SetsKt.setOf(new String[]{"open", "reserved", "mine", "chat"});
      OWNED_TAGS = SetsKt.setOf(new String[]{"new_ride", "ride_result", "driver_message"});
      ALERT_SOUNDS = SetsKt.setOf(new String[]{"ride_cancelled", "al_siren", "al_hilo", "al_rapid", "al_clock", "al_bell"});
      VIBRATION_PATTERN_ALERT = new long[]{0L, 600L, 250L, 600L, 250L, 600L};
      RIDE_SOUNDS = SetsKt.setOf(new String[]{"new_ride", "nr_chime", "nr_rise", "nr_radar", "nr_bell", "nr_beeps", "nr_xylo", "ch_pop", "ch_bubble", "ch_ding", "ch_twonote", "ch_drop"});
      VIBRATION_PATTERN_SHORT = new long[]{0L, 300L, 150L, 300L};
   }

   public static void ensureChannel(NotificationManager manager, String channelId, String prefixToDelete, String name, String description, int importance, Uri sound, AudioAttributes audioAttributes, long[] vibrationPattern, boolean showBadge) {
      // Channels exist only from API 26; on older versions the method does nothing.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         if (prefixToDelete != null) {
            for (NotificationChannel existing : manager.getNotificationChannels()) {
               String id = existing.getId();
               // With prefix "ride_" and channelId "ride_nr_bell", a channel "ride_default" is
               // deleted while "ride_nr_bell" stays, so a sound change that yields a new id leaves
               // only one channel.
               if (id.startsWith(prefixToDelete) && !ObjectsUtil.equal(existing.getId(), channelId)) {
                  manager.deleteNotificationChannel(existing.getId());
               }
            }
         }

         // Android does not let an app change the sound or vibration of a channel once it is
         // created, so an existing channel with this id is left as it is; new settings need a new
         // id.
         if (manager.getNotificationChannel(channelId) == null) {
            ChannelApi.init();
            NotificationChannel channel = ChannelApi.createChannel(importance, channelId, name);
            channel.setDescription(description);
            if (sound != null) {
               channel.setSound(sound, audioAttributes);
            } else {
               ChannelApi.setNoSound(channel);
            }

            // A null pattern turns vibration off.
            channel.enableVibration(vibrationPattern != null);
            if (vibrationPattern != null) {
               channel.setVibrationPattern(vibrationPattern);
            }

            ChannelApi.applyDefaults(channel);
            channel.setShowBadge(showBadge);
            manager.createNotificationChannel(channel);
         }
      }

   }

   public static String sha1Short(String src) throws NoSuchAlgorithmException {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      byte[] bytes = src.getBytes(Charsets.UTF_8);
      byte[] digest = md.digest(bytes);
      List list;
      // A SHA-1 digest is 20 bytes, so the result is built from its first six bytes.
      if (6 >= digest.length) {
         if (digest.length == 0) {
            list = Collections.emptyList();
         } else if (digest.length == 1) {
            list = Collections.singletonList(digest[0]);
         } else {
            ArrayList all = new ArrayList(digest.length);

            for (byte element : digest) {
               all.add(element);
            }
            list = all;
         }
      } else {
         // keep only the first six digest bytes
         ArrayList first = new ArrayList(6);

         for (byte item : digest) {
            first.add(item);
            if (first.size() == 6) {
               break;
            }
         }
         list = first;
      }

      // The bytes are joined with no separator, prefix or postfix; -1 means no limit, and each
      // byte is formatted by ByteFormatter.
      return CollectionsKt.joinToString(list, "", "", "", -1, "...", new ByteFormatter(2));
   }

   public static NotificationManager getNotificationManager(Context context) {
      return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
   }

   public static Pair resolveChannelSound(Context context, String prefix, String sound) throws NoSuchAlgorithmException {
      String trimmed;
      if (sound != null) {
         // trim leading and trailing whitespace
         int end = sound.length() - 1;
         int start = 0;
         boolean startFound = false;
         while (start <= end) {
            char ch = sound.charAt(!startFound ? start : end);
            boolean blank = Character.isWhitespace(ch) || Character.isSpaceChar(ch);
            if (!startFound) {
               if (!blank) {
                  startFound = true;
               } else {
                  start++;
               }
            } else {
               if (!blank) {
                  break;
               }
               end--;
            }
         }
         trimmed = sound.subSequence(start, end + 1).toString();
      } else {
         trimmed = null;
      }
      // A null sound becomes "" and so resolves to the default sound below.
      if (trimmed == null) {
         trimmed = "";
      }

      if (trimmed.startsWith("uri:")) {
         String uri = StringsKt.removePrefix(trimmed, "uri:");
         if (uri.startsWith("content://")) {
            String id = prefix + "_u_" + sha1Short(uri);
            Uri parsed = Uri.parse(uri);
            return new Pair(id, parsed);
         }
      }

      String raw = StringsKt.removePrefix(trimmed, "raw:");
      String fallback = "new_ride";
      // "raw:nr_bell" keeps nr_bell, giving id prefix_nr_bell; "raw:foo", "", "default" and
      // "new_ride" all become default, giving prefix_default.
      if (raw.length() == 0 || raw.equals("default") || raw.equals("new_ride") || !RIDE_SOUNDS.contains(raw)) {
         raw = "default";
      }

      // The default id still plays the new_ride raw resource.
      String soundName = !raw.equals("default") ? raw : fallback;
      String id = prefix + "_" + raw;
      Uri soundUri = rawSoundUri(context, soundName);
      return new Pair(id, soundUri);
   }

   // Channels of RideWatchService's ongoing notification.
   public static NotificationChannel standby() {
      // Both ongoing channels use low importance; their ids carry a version suffix.
      return ChannelApi.createChannel(NotificationManager.IMPORTANCE_LOW, "on_duty_v1", "待命中");
   }

   public static NotificationChannel rideWatch() {
      return ChannelApi.createChannel(NotificationManager.IMPORTANCE_LOW, "ride_watch_v1", "接單中");
   }

   public static Uri rawSoundUri(Context context, String name) {
      return Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + name);
   }
}
