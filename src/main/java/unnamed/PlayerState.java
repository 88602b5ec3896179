/*
 * Plain state object that MediaPlayer listener callbacks update; it holds flags, counters and
 * settings, not the player itself.
 */
package unnamed;

import android.content.Context;

/**
 * Settings and last reported events of one audio player; its MediaPlayer listeners report here.
 */
public final class PlayerState {
   public final Owner owner = new Owner();
   public AudioContext audioContext = new AudioContext();
   /**
    * 1.0 is normal playback speed.
    */
   public float rate = 1.0f;
   public boolean prepared;
   /**
    * These counters only go up; nothing here resets them.
    */
   public int completions;
   public int seeksCompleted;
   public String lastError;

   public PlayerState(Context context) {
      this.owner.context = context;
   }

   public void onPrepared() {
      this.prepared = true;
   }

   public void onCompletion() {
      this.completions++;
   }

   public void onSeekComplete() {
      this.seeksCompleted++;
   }

   /**
    * The player must be prepared again after an error. The error counts as handled, so no completion
    * follows.
    */
   public boolean onError(int what, int extra) {
      this.prepared = false;
      // Example: what 1 and extra 2 give "MediaPlayer error what=1 extra=2".
      this.lastError = "MediaPlayer error what=" + what + " extra=" + extra;
      return true;
   }

   // The plugin that owns the players; its context wakes the device for stayAwake.
   public static final class Owner {
      public Context context;
   }
}
