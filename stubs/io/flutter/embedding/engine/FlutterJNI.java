package io.flutter.embedding.engine;

import android.util.Log;

/**
 * Plain stand-in for the engine's native side (outside code, not in this repository): only the
 * members the app calls.
 */
public class FlutterJNI {
   public boolean surfaceControlEnabled;

   // Native log line.
   public static void a(String message) {
      Log.i("flutter", message);
   }

   public boolean IsSurfaceControlEnabled() {
      return surfaceControlEnabled;
   }
}
