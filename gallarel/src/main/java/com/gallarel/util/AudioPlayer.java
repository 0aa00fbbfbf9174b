/*
 * Keeps only an audio file name and playing and looping flags: startPlayer sets playing, while
 * closePlayer, stopPlayer and pausePlayer clear it. The loop, volume, rate and time methods change
 * no state, and the two getters return zero.
 */
package com.gallarel.util;

public class AudioPlayer {

	private boolean playing;
	private boolean looping;
	private String audioFileName;


	public AudioPlayer() {
	}

	public void initPlayer(String audio) {
		// Only stores the name; no method here reads it again.
		audioFileName=audio;
	}

	public void closePlayer() {
		try {
			playing=false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startPlayer() {
		try {
			playing=true;
			} catch (Exception e) {
				e.printStackTrace();
			}
  }

  public void stopPlayer() {
    	try {
	    	playing=false;
      } catch (Exception e) {
      	e.printStackTrace();
      }
  }

  public void pausePlayer() {
    	try {
        		playing=false;
      } catch (Exception e) {
      	e.printStackTrace();
      }
  }

  public void loopPlayer(boolean isLooping) {
  }

  public void setVolume(float volumeTo) {
  }

  public void setRate(float rateTo) {
  }

  public void setTime(int secTo) {
  }

  public int getDuration() {
  	return 0;
  }

   public float getVolume() {
  	return 0f;
  }

  public boolean isPlaying() {
    return playing;
  }

  /**
   * No code assigns looping, so this returns false.
   */
  public boolean isLooping() {
    return looping;
  }

   public void setPlaying(boolean playing) {
    	this.playing=playing;
   }

}
