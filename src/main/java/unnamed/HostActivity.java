/*
 * Sets up the activity's channels at startup: it builds two MessageBus instances and connects
 * them, then creates one Channel per name on the app bus, each with the JSON codec and its own
 * handler. It also sends permission request results and activity results to the PermissionManager
 * created here.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.belvelix.driver.MainActivity;

/**
 * The activity the UI engine runs in. On create it makes the app's message bus and registers the
 * app's channels on it; the UI reaches the app only through these channels.
 */
public class HostActivity extends Activity {
   public static final String CHANNEL_NOTIFY = "net.belvelix.driver/notify";
   public static final String CHANNEL_SOUND = "net.belvelix.driver/sound";
   public static final String CHANNEL_TRIP = "net.belvelix.driver/trip";
   public static final String CHANNEL_PERMISSIONS = "flutter.baseflow.com/permissions/methods";

   public MessageBus messageBus;
   // The engine's end of the bus: the UI's calls come from it and the app's messages reach it.
   public MessageBus engineBus;
   public PermissionManager permissionManager;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The cast means this class works only as MainActivity's superclass; any other subclass
      // fails here with ClassCastException.
      MainActivity main = (MainActivity) this;
      this.messageBus = new MessageBus();
      this.engineBus = new MessageBus();
      this.messageBus.connect(this.engineBus);
      // The notify handler is also stored on MainActivity, so code outside this channel can reach
      // it.
      main.notificationPermission = new PluginHandler(main);
      new Channel(this.messageBus, CHANNEL_NOTIFY, JsonCodec.instance).setMethodCallHandler(main.notificationPermission);
      // Ringtone-player role: the activity launches the picker and gives the player its context.
      SoundHandler sound = new SoundHandler();
      sound.activity = this;
      main.ringtonePicker = sound;
      new Channel(this.messageBus, CHANNEL_SOUND, JsonCodec.instance).setMethodCallHandler(sound);
      // The trip handler gets this activity and is held only by its channel's registration.
      new Channel(this.messageBus, CHANNEL_TRIP, JsonCodec.instance).setMethodCallHandler(new TripMeterHandler(this));
      this.permissionManager = new PermissionManager(this);
      // The same PermissionManager serves the channel handler and the result callbacks below, so a
      // result reaches the manager that made the request.
      new Channel(this.messageBus, CHANNEL_PERMISSIONS, JsonCodec.instance)
            .setMethodCallHandler(new PluginHandler(this, JsonCodec.instance, this.permissionManager, new PermissionOptions()));
   }

   /**
    * Request 24 is the permission role's system request.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      if (requestCode == 24) {
         this.permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   }

   /**
    * 209 to 214 are the special-permission screens the permission role opens.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode >= 209 && requestCode <= 214) {
         this.permissionManager.onActivityResult(requestCode, resultCode, data);
      }
   }
}
