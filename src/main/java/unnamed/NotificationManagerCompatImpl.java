/*
 * Wraps the system NotificationManager looked up from a context; the side channel and its lock are
 * static, shared by every instance.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationManagerCompatImpl {
   // Guards the creation of the one side channel.
   public static final Object lock = new Object();
   public static SideChannelManager sideChannel;

   public final NotificationManager manager;

   public NotificationManagerCompatImpl(Context context) {
      this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
   }
}
