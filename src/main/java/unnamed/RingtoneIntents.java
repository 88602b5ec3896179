/*
 * Reads the URI a ringtone picker returned; null when the extra is absent.
 */
package unnamed;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

public final class RingtoneIntents {

   // API 33+: the typed form of getParcelableExtra.
   public static Uri pickedUri(Intent intent) {
      return intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.class);
   }
}
