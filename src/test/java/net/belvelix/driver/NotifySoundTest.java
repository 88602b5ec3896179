/*
 * Tests of the notify and sound channels, the watch service and channel sound naming. Most tests
 * play script steps through Start against a fresh app and compare the joined outcomes. N and S are
 * the call prefixes for the notify and sound channels, and MEDIA makes URI readable with the title
 * Chime. The other checks read Robolectric's shadows of notifications, audio focus and services
 * directly.
 */
package net.belvelix.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import java.util.Arrays;
import kotlin.Pair;
import net.belvelix.driver.alarm.RideWatchService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import unnamed.NotificationChannels;
import unnamed.WatchMode;
import unnamed.WatchServiceControl;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"net.belvelix.driver", "unnamed"})
public class NotifySoundTest {
    static final String N = "call net.belvelix.driver/notify ", S = "call net.belvelix.driver/sound ";
    static final String URI = "content://media/external/audio/media/5", MEDIA = "media " + URI + " Chime";
    final Application app = RuntimeEnvironment.getApplication();

    /** Plays the steps (' stands for ") and joins the outcomes and indented lines with |. */
    static String play(String... script) throws Exception {
        StringBuilder b = new StringBuilder();
        // The steps are joined and split again on newlines, so a step holding a newline becomes
        // several lines. Swapping quotes lets JSON arguments sit in Java strings without escapes.
        for (String s : new Start().play(Arrays.asList(String.join("\n", script).replace('\'', '"').split("\n")))) {
            // Strips the number, the step text and the arrow from each step line, and turns
            // indented continuation lines into fields. For example, "3: notifications -> 1
            // active\n   tag=..." becomes "1 active|tag=...". Lines that arrive later, such as
            // service started, only lose their indent through trim.
            b.append('|').append(s.replaceFirst("^\\d+: .*? -> ", "").trim().replace("\n   ", "|"));
        }
        // Drops the leading separator. The script must print at least one line, or substring
        // throws.
        return b.substring(1);
    }

    // Standby on starts the watch service with its 待命中 notification; off or finishing stops it.
    @Test
    public void standbyStartsAndStopsWatchService() throws Exception {
        String started = "service created: RideWatchService|service started: RideWatchService";
        // On answers true, then the host creates and starts the service, which posts one ongoing
        // notification. Off answers true and the service is destroyed. On again restarts it, and
        // finishing the activity ends with it destroyed.
        assertEquals("true|" + started + "|1 active|tag=null id=7310 channel=on_duty_v1 title=待命中 ongoing=true"
                + "|true|service destroyed: RideWatchService|0 active|true|" + started
                + "|finished|service destroyed: RideWatchService|0 active",
                play(N + "setStandby {'on':true}", "notifications", N + "setStandby {'on':false}", "notifications",
                        N + "setStandby {'on':true}", "finish", "notifications"));
    }

    // Show posts on the sound key's channel; a ride_cancel tag posts nothing; cancel removes it.
    @Test
    public void showPostsAndCancelRemoves() throws Exception {
        String show = N + "show {'id':7,'tag':'new_ride','channel':'new_ride','title':'T','body':'B',"
                + "'soundKey':'raw:nr_chime','route':{'tab':'open','rideId':'r7'}}";
        String posted = "1 active|tag=new_ride id=7 channel=new_ride_nr_chime title=T ongoing=false";
        // The replace rewrites only the tag, which sits just before 'channel'. That show answers
        // false and leaves the first notification as it was.
        assertEquals("true|" + posted + "|false|" + posted + "|true|0 active",
                play(show, "notifications", show.replace("'new_ride','ch", "'ride_cancel_1','ch"), "notifications",
                        N + "cancel {'id':7,'tag':'new_ride'}", "notifications"));
    }

    // Two requests share one system dialog and both get its grant; once granted the answer is at once.
    @Test
    public void permissionRequestsAnsweredTogether() throws Exception {
        String ask = N + "requestPermission {}";
        assertEquals("pending|pending|granted|request 7330 android.permission.POST_NOTIFICATIONS=granted"
                + "|reply to line 1: true|reply to line 2: true|true",
                play(ask, ask, "grant POST_NOTIFICATIONS", "permissions-result", ask));
    }

    // The alarm ringtone picker opens once at a time and its result answers the waiting call.
    @Test
    public void ringtonePickerAnswersPick() throws Exception {
        String pick = S + "pickSystem {'kind':'cancel'}";
        assertEquals("pending|action=android.intent.action.RINGTONE_PICKER component=null data=null requestCode=7320"
                + " android.intent.extra.ringtone.SHOW_DEFAULT=false android.intent.extra.ringtone.SHOW_SILENT=false"
                + " android.intent.extra.ringtone.TITLE=取消警報聲 android.intent.extra.ringtone.TYPE=4|{error=BUSY}"
                + "|readable|returned|reply to line 1: {title=Chime, uri=" + URI + "}|pending|returned|reply to line 6: null",
                play(pick, "started-activity", pick, MEDIA, "picker-result " + URI, pick, "picker-result cancel"));
    }

    // A content uri plays with audio focus, which stop gives back; other uris answer false.
    @Test
    public void playOnlyContentUris() throws Exception {
        // Play answers true for the content uri that MEDIA made readable, and stop answers true.
        // An https uri answers false.
        assertEquals("readable|true|true|false", play(MEDIA, S + "play {'uri':'" + URI + "','alarm':true}", S + "stop {}",
                S + "play {'uri':'https://x'}"));
        ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
        // The focus request from the alarm play must carry alarm usage and must be the same object
        // that stop abandons.
        AudioFocusRequest focus = audio.getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioAttributes.USAGE_ALARM, focus.getAudioAttributes().getUsage());
        assertSame(focus, audio.getLastAbandonedAudioFocusRequest());
    }

    // The watch mode is STANDBY exactly while the flag is set; a start that finds it NONE still goes
    // foreground with the standby notification and then stops itself.
    @Test
    public void watchModeFollowsStandbyFlag() {
        String name = RideWatchService.class.getName();
        RideWatchService.active = true;
        assertEquals(WatchMode.STANDBY, WatchServiceControl.currentMode());
        assertTrue(WatchServiceControl.applyStandby(app));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(name + " STANDBY", started.getComponent().getClassName() + " " + started.getStringExtra("mode"));
        RideWatchService.active = false;
        assertEquals(WatchMode.NONE, WatchServiceControl.currentMode());
        // With the flag clear, applyStandby sends no start, only a stop.
        assertTrue(WatchServiceControl.applyStandby(app));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(name, shadowOf(app).getNextStoppedService().getComponent().getClassName());

        ServiceController<RideWatchService> c = Robolectric.buildService(RideWatchService.class).create().startCommand(0, 1);
        assertEquals("on_duty_v1", shadowOf(c.get()).getLastForegroundNotification().getChannelId());
        assertTrue(RideWatchService.foregroundStarted && shadowOf(c.get()).isStoppedBySelf());
        // Destroy must reset the static foregroundStarted and instance, so later tests see no
        // leftover service.
        c.destroy();
        assertFalse(RideWatchService.foregroundStarted);
        assertNull(RideWatchService.instance);
    }

    String sound(String prefix, String key) throws Exception {
        // The pair is the channel id and the sound uri, printed here with a space between them.
        Pair s = NotificationChannels.resolveChannelSound(app, prefix, key);
        return s.getFirst() + " " + s.getSecond();
    }

    // Sound keys: content uris get a hashed id, trimmed raw names in RIDE_SOUNDS their own, the rest default.
    @Test
    public void soundKeyNamesChannelAndSound() throws Exception {
        String raw = " android.resource://" + app.getPackageName() + "/raw/";
        // A uri: key with a content scheme keeps that uri as the sound and gets a channel id
        // hashed from it. An https uri falls back to the default.
        assertEquals("new_ride_u_bade1ccb7d01 content://m/0", sound("new_ride", "uri:content://m/0"));
        assertEquals("new_ride_default" + raw + "new_ride", sound("new_ride", "uri:https://x"));
        // Surrounding spaces, the no-break space and the tab are trimmed before the raw: prefix is
        // matched.
        assertEquals("new_ride_nr_chime" + raw + "nr_chime", sound("new_ride", " raw:nr_chime\u00a0\t"));
        // A bare name with no prefix is also taken as a raw name.
        assertEquals("driver_message_ch_pop" + raw + "ch_pop", sound("driver_message", "ch_pop"));
        // Each of these falls back to the default channel and the new_ride sound: raw names that
        // are not accepted, the word default, empty and null.
        for (String key : new String[] {"raw:al_siren", "raw:new_ride", "default", "", null}) {
            assertEquals("new_ride_default" + raw + "new_ride", sound("new_ride", key));
        }
        // getIdentifier answers 0 for a missing resource, so every RIDE_SOUNDS name must exist in
        // raw.
        for (Object name : NotificationChannels.RIDE_SOUNDS) {
            assertNotEquals(0, app.getResources().getIdentifier((String) name, "raw", app.getPackageName()));
        }
    }

    // Reads back the intent saved in the content PendingIntent of the notification with tag t and
    // this id.
    Intent tap(int id) {
        NotificationManager m = app.getSystemService(NotificationManager.class);
        return shadowOf(shadowOf(m).getNotification("t", id).contentIntent).getSavedIntent();
    }

    // Route extras: a tab outside the route tabs is dropped, an empty rideId is absent, rideId needs a tab.
    @Test
    public void tapIntentCarriesValidRoute() throws Exception {
        String show = N + "show {'tag':'t','channel':'far_ride','id':";
        // Ids 1 to 4 carry, in order, a valid route, a tab outside the route tabs, an empty ride
        // id, and a ride id with no tab.
        play(show + "1,'route':{'tab':'open','rideId':'r1'}}", show + "2,'route':{'tab':'home','rideId':'r2'}}",
                show + "3,'route':{'tab':'chat','rideId':''}}", show + "4,'route':{'rideId':'r4'}}");
        assertEquals("net.belvelix.driver.notify.ROUTE " + MainActivity.class.getName(),
                tap(1).getAction() + " " + tap(1).getComponent().getClassName());
        // A dropped tab also drops its ride id, and absent extras read as null.
        String[] want = {"open/r1", "null/null", "chat/null", "null/null"};
        for (int i = 0; i < 4; i++) {
            assertEquals(want[i], tap(i + 1).getStringExtra("route_tab") + "/" + tap(i + 1).getStringExtra("route_ride_id"));
        }
    }
}
