/*
 * Coordinates the book's media: three audio players (background, foreground and page narration)
 * and the list of video players for the current page. The audio players are created only when the
 * QuickTime check passes; otherwise they stay null, and the null checks in every method turn audio
 * calls into no-ops. When foreground or narration audio starts, the background is faded to the
 * level that player reports. When that audio stops, the background fades back in at the stored
 * volume unless muting is on. Call setPath before any file-based method, and setParentCanvas
 * before addVideos.
 */
package com.gallarel.book;

import com.gallarel.model.VideoObject;
import com.gallarel.util.Utility;

import java.awt.Rectangle;
import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * This class manages all of the media. It is responsible for the instantiation,
 * starting, and stopping of all media objects.
 */
public class MediaCommander
{

  /**
   * Set true only when the three audio players are created; close resets it to false.
   */
  boolean isInitialized;
  private AudioPlayer background, foreground, pageNaration;

  /**
   * Directory prefix joined with File.separatorChar to every audio and video name, e.g. "/book"
   * and "intro.mp3" give "/book/intro.mp3"; if unset, the prefix becomes the text "null".
   */
  String path;
  BookViewer bv;
  /**
   * User mute flag, checked together with the book's page audio mute setting before any background
   * fade-in.
   */
  public boolean mute;
  /**
   * List of VideoPlayer objects
   */
  List<VideoPlayer> videos = new Vector<VideoPlayer>();
  /**
   * Last level passed to setVolume; it is reapplied to each player as it starts, so players idle
   * during a volume change still pick it up.
   */
  float volume = .8f;

  /**
   * Reset to 0 by stopVideo; nothing else here reads or changes it.
   */
  int mediaRunning = 0;
  BookPanel parentCanvas;

  public MediaCommander(BookViewer bookView)
  {
    bv = bookView;
    if (Utility.isQuickTimeInstalled())
    {
      background = new AudioPlayer(this);
      foreground = new AudioPlayer(this);
      pageNaration = new AudioPlayer(this);
      isInitialized = true;
    }
  }

  public void setParentCanvas(BookPanel canvas)
  {
    parentCanvas = canvas;
  }

  public AudioPlayer getBackground()
  {
    return background;
  }

  public AudioPlayer getForeground()
  {
    return foreground;
  }

  public AudioPlayer getNarration()
  {
    return pageNaration;
  }

  /**
   * Detaches each video from the canvas before closing it, skipping null entries, then empties the
   * list so the next page starts with none.
   */
  public void cleanPage()
  {
    for (int i = 0; i < videos.size(); i++)
    {
      VideoPlayer vp = videos.get(i);
      if (vp != null)
      {
        vp.removePlayerFromCanvas();
        vp.closePlayer();
      }
    }
    videos.clear();
  }

  /**
   * Muting fades the background only if it is playing. Unmuting fades it in if it has been
   * initialized. Foreground and narration players are left untouched either way.
   */
  public void muteAudio(boolean flag)
  {
    if (flag)
    {
      if (background != null && background.isPlaying())
      {
        background.fadeOut();
      }
      mute = true;
    }
    else
    {
      mute = false;
      if (background != null && background.isInitialized)
      {
        background.fadeIn();
      }
    }
  }

  /**
   * Only players that are playing get the new level now; the others get the stored value when they
   * next start.
   */
  public void setVolume(float v)
  {
    if (pageNaration != null && pageNaration.isPlaying())
    {
      pageNaration.setVolume(v);
    }
    if (background != null && background.isPlaying())
    {
      background.setVolume(v);
    }
    if (foreground != null && foreground.isPlaying())
    {
      foreground.setVolume(v);
    }
    volume = v;
  }

  /**
   * The background fades out while the other two stop at once; a player that is not playing is not
   * closed.
   */
  public void stopMusic()
  {
    if (background != null && background.isPlaying())
    {
      background.fadeOut();
      background.closePlayer();
    }
    if (foreground != null && foreground.isPlaying())
    {
      foreground.stopPlayer();
      foreground.closePlayer();
    }
    if (pageNaration != null && pageNaration.isPlaying())
    {
      pageNaration.stopPlayer();
      pageNaration.closePlayer();
    }
  }

  public void stopForeground()
  {
    if (foreground != null && foreground.isPlaying())
    {
      foreground.stopPlayer();
      foreground.closePlayer();
      // The background returns at the stored volume only if neither the mute flag nor the book's page
      // audio mute setting is on.
      if ((background != null) && background.isInitialized && (!mute) && !bv.bookCommander.getPageAudioMuteSetting())
      {
        background.setVolume(volume);
        background.fadeIn();
      }
    }
  }

  public void setPath(String path)
  {
    this.path = path;
  }

  /**
   * The book filename, not the stripped one, is compared with the stored original name, so a track
   * shared by consecutive pages keeps playing. For example, two pages both naming "theme.mp3" take
   * the else branch, which only resumes a stopped track. A null audioFilename with a non-empty
   * fileName throws NullPointerException at the equals call.
   */
  public void processBackAudio(String fileName /* stripped filename */, String audioFilename /*
     * filename in
     * book
     */, boolean loopflag)
  {

    if (background != null)
    {
      if (fileName == null || fileName.length() == 0)
      {

        if (background.isPlaying())
        {
          background.fadeOut();
        }
        background.closePlayer();
        // Clearing both names makes the next non-empty name always count as a change and reload
        // the player.
        background.fileName = null;
        background.origFilename = null;
      }
      else
      {
        String audioFile = path + File.separatorChar + fileName;
        if (!audioFilename.equals(background.getOrigFilename()))
        {
          if (background.isPlaying())
          {
            background.fadeOut();
          }
          background.closePlayer();
          background.initPlayer(audioFile);
          background.origFilename = audioFilename;
          background.setLooping(loopflag);
          // The volume is set even when the fade-in is skipped, so a later fade-in on unmute plays
          // at the current level.
          if (!mute && !bv.bookCommander.getPageAudioMuteSetting())
          {
            background.fadeIn();
          }
          background.setVolume(volume);
        }
        else
        {
          if (!mute && !background.isPlaying() && !bv.bookCommander.getPageAudioMuteSetting())
          {
            background.fadeIn();
          }
        }
      }
    }
  }

  /**
   * The background is lowered to the foreground's reported level before the new file is loaded.
   * The volume is applied after start, so the stored level wins over any default.
   */
  public void startFrontAudio(String audioFile)
  {
    if (background != null && background.isPlaying() && foreground != null)
    {
      background.fadeTo(foreground.getBkgndSoundLevel());
    }
    if (foreground != null)
    {
      foreground.initPlayer(path + File.separatorChar + audioFile);
      foreground.startPlayer();
      foreground.setVolume(volume);
    }
  }

  /**
   * Mirrors startFrontAudio, with the narration player's reported level used for the background.
   */
  public void startPageNaration(String audioFile)
  {
    if (background != null && background.isPlaying() && pageNaration != null)
    {
      background.fadeTo(pageNaration.getBkgndSoundLevel());
    }
    if (pageNaration != null)
    {
      pageNaration.initPlayer(path + File.separatorChar + audioFile);
      pageNaration.startPlayer();
      pageNaration.setVolume(volume);
    }
  }

  /**
   * Mirrors stopForeground: the background returns only when neither mute flag nor the page audio
   * mute setting is on.
   */
  public void stopPageNaration()
  {
    if (pageNaration != null && pageNaration.isPlaying())
    {
      pageNaration.stopPlayer();
      pageNaration.closePlayer();
      if ((background != null) && background.isInitialized && (!mute) && !bv.bookCommander.getPageAudioMuteSetting())
      {
        background.setVolume(volume);
        background.fadeIn();
      }
    }
  }

  /**
   * Fades or stops each player, then drops every reference; after this the getters return null and
   * the audio methods skip their players.
   */
  public void close()
  {
    isInitialized = false;
    if (background != null)
    {
      background.fadeOut();
    }
    if (foreground != null)
    {
      foreground.stopPlayer();
    }
    if (pageNaration != null)
    {
      pageNaration.stopPlayer();
    }
    background = null;
    foreground = null;
    pageNaration = null;
    bv = null;
    parentCanvas = null;
  }

  /**
   * Each VideoObject's "fileName" property is joined to path, and its boundary rectangle places
   * the player on the parent canvas. Players are appended, so calling this twice without cleanPage
   * keeps both sets.
   */
  public void addVideos(List<VideoObject> videoObj)
  {
    for (int i = 0; i < videoObj.size(); i++)
    {
      VideoObject p = videoObj.get(i);
      String filename = path + File.separatorChar + p.getPropertyValue("fileName");
      Rectangle r = p.getBoundary();
      VideoPlayer vp = new VideoPlayer(this, filename, r);
      vp.initPlayer(parentCanvas);
      vp.addToCanvas(parentCanvas);
      videos.add(vp);
    }
  }

  /**
   * Stops every player without closing or removing it, so startVideo can restart one by index.
   */
  public void stopVideo()
  {
    for (int i = 0; i < videos.size(); i++)
    {
      VideoPlayer vp = videos.get(i);
      vp.stopPlayer();
    }
    mediaRunning = 0;
  }

  public int numVideos()
  {
    return videos.size();
  }

  /**
   * The index follows the order in which addVideos appended the players; an index outside the list
   * throws from Vector.get. A QTVR video is not started; the viewer is asked to move on instead.
   */
  public void startVideo(int i)
  {
    VideoPlayer vp = videos.get(i);
    vp.autoRunMode = true;
    if (!vp.isQTVR())
    {
      vp.startPlayer();
      vp.setVolume(volume);
    }
    else
    {
      // if the video is of QTVR type then automatically go to the next video;
      bv.nextVideo();
    }
  }
}
