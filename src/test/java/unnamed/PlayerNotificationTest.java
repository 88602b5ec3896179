/*
 * Robolectric tests that drive the app's PluginHandler: one test runs it as a media player, and
 * two run it as the owner of a foreground notification. The player test fixes a source's duration,
 * then calls setSource, prepare and start in that order, and advances the main looper clock with
 * idle to reach each assertion. The notification tests build the handler from
 * ForegroundNotificationOptions, re-apply changed options, and then inspect either the posted
 * notifications or the fields of its NotificationBuilderCompat. The Player shadow replaces
 * MediaPlayer's playback-speed calls for every player these tests create.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import java.time.Duration;
import net.belvelix.driver.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerNotificationTest.Player.class)
public class PlayerNotificationTest {
    final Application app = RuntimeEnvironment.getApplication();

    // As on a device: a non-zero speed on a prepared player starts it.
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        /**
         * Starts as a default PlaybackParams, so getPlaybackParams never returns null before the
         * first set.
         */
        PlaybackParams params = new PlaybackParams();

        @Implementation protected PlaybackParams getPlaybackParams() { return params; }

        @Implementation protected void setPlaybackParams(PlaybackParams p) {
            params = p;
            // A speed of 0, or a player that is not yet prepared, only stores the params: nothing
            // here pauses the player or starts it later.
            if (p.getSpeed() > 0 && isPrepared()) start();
        }
    }

    /**
     * Moves the main looper's fake clock ahead and runs every task and player event due by then;
     * idle(0) runs only what is already due.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * The text is always "On a ride"; a null colour is passed through to test the keep-last rule.
     */
    static ForegroundNotificationOptions options(String icon, String type, String title, boolean ongoing, Integer color) {
        return new ForegroundNotificationOptions(icon, type, title, "On a ride", ongoing, color);
    }

    @Test
    public void playerPlaysContentSource() throws Exception {
        String url = "content://media/external/audio/media/7";
        // MediaInfo takes a 2000 ms duration and a 0 ms preparation delay, so preparing finishes
        // on the first idle(0).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
        PlayerState state = new PlayerState(app);
        PluginHandler p = new PluginHandler(state);
        p.setSource(new PlayerSource(url));
        p.prepare();
        idle(0);
        assertTrue(state.prepared);
        p.start();
        idle(500);
        // 500 ms after start the position is 500. A further 1500 ms reaches the 2000 ms end, and
        // completion is counted exactly once.
        assertEquals(Integer.valueOf(2000), p.getDuration());
        assertEquals(500, p.getCurrentPosition());
        assertEquals(0, state.completions);
        idle(1500);
        assertEquals(1, state.completions);
    }

    @Test
    public void notifyPostsOneUpdatedNotification() {
        // The constructor alone posts nothing, because the second test's flag-false update leaves
        // the manager empty; here the true flag makes applyOptions post.
        PluginHandler h = new PluginHandler(app, options("new_ride", "raw", "Tracking", true, null));
        h.applyOptions(options("new_ride", "raw", "Ride paused", false, null), true);
        idle(0);
        StatusBarNotification[] all = shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications();
        assertEquals(1, all.length);
        // The id is fixed, so a later post with it replaces this notification instead of adding a
        // second one.
        assertEquals(75415, all[0].getId());
        assertEquals("Ride paused", all[0].getNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
        // ongoing false clears FLAG_ONGOING_EVENT on the posted notification.
        assertEquals(0, all[0].getNotification().flags & Notification.FLAG_ONGOING_EVENT);
    }

    // The icon is looked up by name and type, the launcher icon when missing; ongoing sets and clears its flag; a null colour keeps the last.
    @Test
    public void applyOptionsIconAndFlags() {
        PluginHandler h = new PluginHandler(app, options("new_ride", "raw", "T", true, 0xff00ff00));
        // The test reads the builder the handler keeps in secondary directly, so it can check
        // fields without posting.
        NotificationBuilderCompat b = (NotificationBuilderCompat) h.secondary;
        assertEquals(R.raw.new_ride, b.notification.icon);
        assertEquals(Notification.FLAG_ONGOING_EVENT, b.notification.flags);
        Intent tap = shadowOf(b.contentIntent).getSavedIntent();
        // Tapping the notification opens a new task, or brings an existing task to the front and
        // resets it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, tap.getFlags());
        assertTrue(shadowOf(b.contentIntent).isImmutable());
        // No drawable is named new_ride, so the icon falls back to R.mipmap.ic_launcher.
        h.applyOptions(options("new_ride", "drawable", "T", false, null), false);
        assertEquals(R.mipmap.ic_launcher, b.notification.icon);
        assertEquals(0, b.notification.flags);
        // The null colour left the green from the constructor in place.
        assertEquals(0xff00ff00, b.color);
        // false as the second argument only changes the builder and posts nothing.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }
}
