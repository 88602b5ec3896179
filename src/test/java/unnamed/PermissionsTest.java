/*
 * Checks the permissions channel through the scripted host. play joins the host output and strips
 * the channel prefix and "android.permission.", which keeps the expected transcripts short. It
 * also cuts the busy error after "already running".
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import net.belvelix.driver.Start;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"net.belvelix.driver", "unnamed"})
public class PermissionsTest {
    // Script lines are this prefix plus a method and its argument. play strips the prefix from the
    // echoed lines again.
    static final String P = "call flutter.baseflow.com/permissions/methods ";

    static String play(String... script) throws Exception {
        return String.join("\n", new Start().play(Arrays.asList(script))).replace(P, "").replace("android.permission.", "")
                .replaceAll("(already running).*", "$1");
    }

    @Test
    public void permissionRoleAnswers() throws Exception {
        assertEquals("1: launch -> launched\n"
                + "2: checkPermissionStatus 3 -> 0\n"
                + "3: requestPermissions [3] -> pending\n"
                + "4: grant ACCESS_FINE_LOCATION -> granted\n"
                + "5: permissions-result -> request 24 ACCESS_COARSE_LOCATION=denied ACCESS_FINE_LOCATION=granted\n"
                + "   reply to line 3: {3=1}\n"
                + "6: checkPermissionStatus 3 -> 1\n"
                + "7: checkServiceStatus 3 -> 1\n"
                + "8: openAppSettings null -> true\n"
                + "9: started-activity -> action=android.settings.APPLICATION_DETAILS_SETTINGS component=null"
                + " data=package:net.belvelix.driver requestCode=-1",
                play("launch", P + "checkPermissionStatus 3", P + "requestPermissions [3]", "grant ACCESS_FINE_LOCATION",
                        "permissions-result", P + "checkPermissionStatus 3", P + "checkServiceStatus 3",
                        P + "openAppSettings null", "started-activity"));
    }

    // Granted entries are recorded as 1 and not asked, entries without manifest names (calendar) as 0; one request at a time.
    @Test
    public void requestBookkeeping() throws Exception {
        assertEquals("1: launch -> launched\n"
                + "2: grant POST_NOTIFICATIONS -> granted\n"
                + "3: requestPermissions [17,0,3] -> pending\n"
                + "4: requestPermissions [17] -> error PermissionHandler.PermissionManager: A request for permissions is already running\n"
                + "5: permissions-result -> request 24 ACCESS_COARSE_LOCATION=denied ACCESS_FINE_LOCATION=denied\n"
                + "   reply to line 3: {0=0, 3=0, 17=1}\n"
                + "6: requestPermissions [0,17] -> {0=0, 17=1}\n"
                + "7: permissions-result -> no request",
                play("launch", "grant POST_NOTIFICATIONS", P + "requestPermissions [17,0,3]", P + "requestPermissions [17]",
                        "permissions-result", P + "requestPermissions [0,17]", "permissions-result"));
    }
}
