package com.gallarel.book;

/**
 * Abstract class for media players.  Use the MediaCommander to instantiate and
 * control.<br>
 *
 */
public abstract class MediaPlayer
{

  /**
   * Playback state flags
   */
  boolean playing, looping, isInitialized;
  /**
   * Name of the file being played
   */
  String fileName;
  /**
   * Original filename
   */
  String origFilename;
  MediaCommander app;
  /**
   * Volume for playing
   */
  private float volume = .8f;
  /**
   * Background sound level when the audio is playing
   */
  private float bkgndLevelWhenThisIsPlaying = 0.0f;

  public abstract void initPlayer(String fName);

  public abstract void removePlayerFromCanvas();

  public MediaPlayer(MediaCommander app)
  {
    this.app = app;
  }

  /**
   * The base playback and fade methods do nothing; subclasses supply the behaviour.
   */
  public void startPlayer()
  {
  }

  public void stopPlayer()
  {
  }

  public void pausePlayer()
  {
  }

  public float getRate()
  {
    return 0.0f;
  }

  public void setVolume(float vol)
  {
  }

  public float getBkgndSoundLevel()
  {
    return bkgndLevelWhenThisIsPlaying;
  }

  public void setBkgndSoundLevel(float level)
  {
    bkgndLevelWhenThisIsPlaying = level;

  }

  public void fadeOut()
  {
  }

  public void fadeIn()
  {
  }

  public void fadeTo(float level)
  {
  }

  public void setLooping(boolean flag)
  {
    looping = flag;
  }

  public boolean isPlaying()
  {
    return playing;
  }

  public boolean isLooping()
  {
    return looping;
  }

  public String getFileName()
  {
    return fileName;
  }

  public String getOrigFilename()
  {
    return origFilename;
  }

  /**
   * stopPlayer runs only while playing. Both flags are then cleared, so isPlaying() returns false
   * afterwards.
   */
  public void closePlayer()
  {
    if (playing)
    {
      stopPlayer();
    }
    playing = false;
    isInitialized = false;
  }

  private float currDB = 0.0f;
  private boolean fading = false;

  /**
   * Steps the current level towards the given value (clamped to 0..1) on a
   * background thread.
   */
  private boolean shiftVolumeTo(float value) {
    // The value is clamped to 0..1: 1.4 becomes 1 and -0.2 becomes 0.
    value = (value < 0.0f) ? 0f : ( (value > 1.0f) ? 1f : value );
    final float targetDB = value;
    final float fadePerStep = 0.02f;
    // While a fade is flagged, this returns false without starting a thread.
    if (fading==true ) return false;
    Thread t = new Thread(new Runnable() {
      public void run() {
        fading = true;
        // The level moves in steps of 0.02 every 10 ms. Going from 0.8 down to 0.2 takes about 30
        // steps, roughly 300 ms.
        if (currDB>targetDB) {
          while (currDB>targetDB) {
            currDB = currDB - fadePerStep;
            try {
              Thread.sleep(10);
            } catch ( Exception e) {}
          } // while
        } else if (currDB<targetDB) {
          while (currDB<targetDB) {
            currDB = currDB + fadePerStep;
            try {
              Thread.sleep(10);
            } catch ( Exception e) {}
          } // while
        }
        // The last step can overshoot the target, so the exact target is set at the end.
        currDB = targetDB;
      }
    });
    t.start();
    return true;
  }

}
