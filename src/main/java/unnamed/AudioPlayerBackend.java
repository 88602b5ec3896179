/*
 * Operations the audio player role performs on its MediaPlayer, following that player's lifecycle:
 * set a source and audio context, prepare, then start, and release at the end.
 */
package unnamed;

/**
 * What the audio player role does with its one MediaPlayer.
 */
public interface AudioPlayerBackend {
   void setSource(PlayerSource source);

   void setAudioContext(AudioContext audioContext);

   void prepare();

   void start();

   void pause();

   void stop();

   void seekTo(int position);

   void setVolume(float left, float right);

   void setRate(float rate);

   void setLooping(boolean looping);

   int getCurrentPosition();

   // Null while the duration is unknown.
   Integer getDuration();

   boolean isLiveStream();

   void reset();

   void release();
}
