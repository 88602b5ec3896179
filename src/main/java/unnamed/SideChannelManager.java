/*
 * Moves notification posting to the main thread. A message with what 0 and a NotifyTask in obj,
 * sent through handler, is posted by handleMessage.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Posts notifications handed to it as message 0 with a NotifyTask, later on the main thread.
 */
public final class SideChannelManager implements Handler.Callback {
   public final Context context;
   public final Handler handler;

   public SideChannelManager(Context context) {
      this.context = context;
      this.handler = new Handler(Looper.getMainLooper(), this);
   }

   @Override
   public boolean handleMessage(Message message) {
      // Returning false lets the Handler deal with any other what value itself.
      if (message.what != 0) return false;
      NotifyTask task = (NotifyTask) message.obj;
      NotificationManager manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
      // With a null tag, a later task with the same id replaces this notification.
      manager.notify(null, task.id, task.notification);
      return true;
   }
}
