/*
 * Hosts the app's screen and handles three jobs. It passes launch intents to LaunchIntents, both
 * on a fresh start and on each new intent. It routes request code 7330 permission results to the
 * notificationPermission helper and request code 7320 picker results to the ringtonePicker helper;
 * both helpers sit in public fields that outside code fills in. On destroy it settles anything
 * still pending on both helpers and, if the activity is finishing for good, stops the watch
 * service.
 */
package net.belvelix.driver;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.util.Collections;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import net.belvelix.driver.alarm.RideWatchService;

import unnamed.ChannelResult;
import unnamed.HostActivity;
import unnamed.LaunchIntents;
import unnamed.ObjectsUtil;
import unnamed.PluginHandler;
import unnamed.RingtoneIntents;
import unnamed.SoundHandler;
import unnamed.WatchServiceControl;

public final class MainActivity extends HostActivity {

    public PluginHandler notificationPermission;
    public SoundHandler ringtonePicker;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // A restored activity still returns its original intent from getIntent, so skipping it
            // here keeps recreation from handling the same launch intent twice.
            LaunchIntents.handle(getIntent());
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LaunchIntents.handle(intent);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PluginHandler helper = notificationPermission;
        // 7330: notification permission request
        if (helper != null && requestCode == 7330) {
            // The result counts as granted only when a POST_NOTIFICATIONS entry has a matching
            // grantResults slot equal to PERMISSION_GRANTED. For example, one permission with an
            // empty results array looks up null through the bounds check and counts as denied.
            boolean granted = false;
            for (int i = 0; i < permissions.length; i++) {
                if (ObjectsUtil.equal(permissions[i], "android.permission.POST_NOTIFICATIONS")) {
                    Integer result = i >= 0 && i < grantResults.length ? grantResults[i] : null;
                    if (result != null && result == PackageManager.PERMISSION_GRANTED) {
                        granted = true;
                        break;
                    }
                }
            }
            helper.flushPermissionCallbacks(granted);
            // Returning here keeps code 7330 away from super.
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        SoundHandler picker = ringtonePicker;
        // 7320: ringtone picker request
        if (picker != null && requestCode == 7320) {
            ChannelResult result = (ChannelResult) picker.pendingResult;
            // With no reply waiting, the picker result is dropped. Clearing the field before
            // replying means a pending reply is answered at most once.
            if (result == null) return;
            picker.pendingResult = null;
            if (resultCode == RESULT_OK && data != null) {
                // API 33 and up reads the extra through a helper; older versions use the untyped
                // getParcelableExtra.
                Uri picked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? RingtoneIntents.pickedUri(data)
                        : data.<Uri>getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
                if (picked == null) {
                    result.success(null);
                } else {
                    String title = picker.probeRingtoneTitle(picked.toString());
                    // An unreadable title replies with an error map; otherwise the reply is a map
                    // of uri and title. A cancelled pick or missing data replies with null.
                    result.success(title == null
                            ? Collections.singletonMap("error", "UNREADABLE")
                            : MapsKt.mapOf(new Pair[] {
                                    new Pair("uri", picked.toString()),
                                    new Pair("title", title) }));
                }
            } else {
                result.success(null);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onDestroy() {
        SoundHandler picker = ringtonePicker;
        if (picker != null) {
            picker.stopPlayback();
            // Any reply still pending is answered with null so its caller is not left waiting, and
            // permission callbacks are flushed as denied.
            ChannelResult result = (ChannelResult) picker.pendingResult;
            if (result != null) result.success(null);
            picker.pendingResult = null;
        }
        ringtonePicker = null;
        PluginHandler helper = notificationPermission;
        if (helper != null) helper.flushPermissionCallbacks(false);
        notificationPermission = null;
        // This runs only on a real finish, not on a configuration-change recreation. The active
        // flag is cleared before the stop, and any error is swallowed so super.onDestroy still
        // runs.
        if (isFinishing() && !isChangingConfigurations()) {
            try {
                RideWatchService.active = false;
                WatchServiceControl.stop(getApplicationContext());
            } catch (Throwable ignored) {
            }
        }
        super.onDestroy();
    }
}
