/*
 * Shows a Project as a book of pages inside a Swing panel, either as a preview (previewFlag true)
 * or at runtime. setProject wires up a BookCommander, which tracks the current page, its hotspots
 * and its media, and a MediaCommander, which plays narration, background audio and video.
 * updateModel then renders the current page through a ProjectCanvas into the BookPanel child, with
 * or without a transition. Keys, CanvasListener mouse events, a navigation panel loaded by
 * reflection and a static Swing Timer used for autorun all move between pages. In a two-page
 * spread the left viewer repeats each page move on the right viewer it gets from its FrameHolder
 * parent, so setParent and setParentFrame must come before setProject.
 */
package com.gallarel.book;

import com.gallarel.framework.Builder;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.renderer.RichTextLaunch;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.MemoryUtil;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Stack;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

public class BookViewer extends JPanel {
  /**
   * Static, so it is shared by every viewer: each constructor sets it to true and closeViewer sets
   * it to false.
   */
  public static boolean bookViewerRunning = false;
  public Dimension size;
  /**
   * The code casts this to YBIRuntime when runtimeFlag is true, to PreviewDialog when it is false,
   * to FrameHolder for two-page moves and to Component in mouseMoved.
   */
  public Object parent;
  public FrameHolder parentFrame;
  public Project project;
  public MediaCommander mediaCommander;
  public BookCommander bookCommander;
  public BookPanel bookPanel = new BookPanel();
  public ContentsDialog contentsTree;
  public CanvasListener canvasListener = new CanvasListener();
  public ProjectUtils pUtils;
  /**
   * Static, so one autorun timer is shared by all viewers, including both sides of a spread; it is
   * null whenever autorun is not running.
   */
  public static Timer timer;

  public boolean autoRun;
  /**
   * Follows autoMovie. When true, each autorun tick first asks the commander to launch the page
   * videos.
   */
  public boolean videoLaunch = true;
  /**
   * True for the runtime viewer and false for a preview; it picks the parent type used by
   * exitAction and updateModel, and whether settings are saved into the project.
   */
  boolean runtimeFlag;
  boolean isAudioMute = false;
  boolean showLinks = false;
  /**
   * numVideos and currentVideo make nextVideo play a page's videos one after another during
   * autorun.
   */
  public int numVideos;
  public int currentVideo;

  /**
   * Both stacks hold page IDs. Each page move pushes the page it leaves onto backHistory, and
   * histBackAction moves that page onto forwardHistory.
   */
  public Stack<String> backHistory = new Stack<String>();
  public Stack<String> forwardHistory = new Stack<String>();
  Cursor audioCursor;
  Cursor webCursor;
  Cursor pageCursor;
  Cursor rtfCursor;
  Cursor videoCursor;

  /**
   * Autorun slide interval in milliseconds; setProject or the settings dialog can replace it.
   */
  int duration = 5000;
  /**
   * Volume on a 0 to 10 scale and passed on as a fraction, so the default 8 becomes 0.8.
   */
  private int volume = 8;
  public boolean autoPageNaration = true;
  public boolean autoMovie = true;
  public boolean viewAsMovie = false;

  NavigationPanel np;
  ProjectCanvas projectCanvas = new ProjectCanvas();
  boolean webEnable = false;
  boolean evalFlag = false;
  /**
   * True marks the right-hand viewer of a spread. A viewer with false forwards its page moves to
   * the right viewer, and a right viewer sends mouse-driven moves back to the left one.
   */
  boolean isPage2 = false;

  /**
   * This bare constructor only marks the canvas for runtime drawing. It adds no bookPanel, no
   * listeners and no cursors.
   */
  public BookViewer() {
    projectCanvas.drawForRuntime = true;
    bookViewerRunning = true;
  }

  public BookViewer(Dimension s, boolean previewFlag) {
    bookViewerRunning = true;
    // The preferred size is always the fixed canvas size from ProjectDefines.
    size = new Dimension(ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight);
    if (previewFlag)
      runtimeFlag = false;
    else
      runtimeFlag = true;
    // The cursors must exist before CanvasListener can pick one on mouse movement.
    createCustomCursors();

    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
    bookPanel.addMouseListener(canvasListener);
    bookPanel.addMouseMotionListener(canvasListener);
    bookPanel.setParent(this);
    bookPanel.drawForPreview = previewFlag;
    bookPanel.repaint();
  }

  /**
   * Uses a null layout, so bookPanel needs explicit bounds; it covers the full canvas at the
   * origin.
   */
  private void jbInit() throws Exception {
    setLayout(null);
    bookPanel.setLocation(0, 0);
    bookPanel.setBounds(0, 0, ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight);
    add(bookPanel);
  }

  /**
   * Loads AppNavigationPanel by class name and calls its one-argument constructor with this
   * viewer. A failure is only logged.
   */
  private void addNavigation() {
    if (np == null) {
      try {
        Class<?> navPanelClass = Class
            .forName("com.gallarel.book.AppNavigationPanel");
        Constructor<?> mainConstructor = navPanelClass
            .getConstructor(new Class[] { BookViewer.class });
        this.np = (NavigationPanel) mainConstructor
            .newInstance(new Object[] { this });
      } catch (Exception ex) {
        ErrorHandler.logError(ex);
      }
    }
    // The panel sits at y = 540 + 18 = 558 and is 60 high, so it reaches y 617. That covers the
    // 570 to 599 strip that CanvasListener watches to show it.
    int adjust = 18;
    np.setBounds(0, 540 + adjust, ProjectDefines.CanvasWidth, 60);
    // Index 0 puts the panel at the front of the z-order, so it paints over bookPanel.
    add(np, 0);
    np.setVisible(false);
  }

  /**
   * Returns false after a message dialog when the project has no pages; otherwise shows pageId, or
   * the commander's current page when pageId is null, and returns true.
   */
  public boolean setProject(Project project, String pageId) {
    this.project = project;
    pUtils = project.projUtils;
    projectCanvas.setRoot(this.project);
    // Each preview property replaces its default only when it is set; an absent property leaves
    // the field as it was.
    if (this.project.getPropertyValue("preview.SlideDuration") != null) {
      this.duration = this.project
          .getPropertyValueInt("preview.SlideDuration");
    }
    if (this.project.getPropertyValue("preview.AutoNarration") != null) {
      this.autoPageNaration = this.project
          .getPropertyValueBoolean("preview.AutoNarration");
    }
    if (this.project.getPropertyValue("preview.AutoMovie") != null) {
      this.autoMovie = this.project
          .getPropertyValueBoolean("preview.AutoMovie");
      videoLaunch = this.autoMovie;
    }

    mediaCommander = new MediaCommander(this);
    bookCommander = new BookCommander(this);

    // parentFrame must already be set here, or this line fails.
    bookCommander.doTwoPages = parentFrame.isTwoPageSpread();

    mediaCommander.setParentCanvas(bookPanel);
    bookCommander.processProject(this.project);
    mediaCommander.setPath(pUtils.getProjectObjectFolder());
    contentsTree = new ContentsDialog(parentFrame.getParentFrame());
    contentsTree.buildTree(this.project);
    // The contents tree is built before this check, so it exists even when false is returned.
    if (bookCommander.noPages) {
      JOptionPane.showMessageDialog(this, Res.get("PreviewNoPagesMsgText1")
          + "\n" + Res.get("PreviewNoPagesMsgText2"), Res.get("Preview"),
          JOptionPane.INFORMATION_MESSAGE);
      return false;
    }
    if (pageId != null)
      bookCommander.setPageFromId(pageId);
    else {
      String id = bookCommander.getCurrentPageID();
      bookCommander.setPageFromId(id);
    }
    // No transition on the first page, so it appears at once.
    updateModel(false);

    // Only the left or single viewer gets a navigation panel.
    if (!isPage2)
      addNavigation();
    return true;
  }

  public Dimension getPreferredSize() {
    return size;
  }

  public void setParent(Object p) {
    parent = p;
  }

  public void setParentFrame(FrameHolder p) {
    parentFrame = p;
  }

  /**
   * Re-renders the same page and shows it with no transition and no media changes; hotSpotAction
   * uses it after toggling link display.
   */
  public void updateCurrentPage() {
    projectCanvas.render(bookCommander.getCurrentPage());
    bookPanel.setCurrentPage(projectCanvas.getOffScreenImage());
    bookPanel.repaint();
  }

  /**
   * Rebuilds the page's video objects without re-rendering the page.
   */
  public void fixThatWindowsVideoProblem() {
    mediaCommander.cleanPage();
    mediaCommander.addVideos(bookCommander.getVideoObjects());
  }

  /**
   * Rebuilds everything for the current page: it stops foreground media and video, renders the
   * page, starts background audio, narration and videos, and shows the image. With transition
   * true, narration is always restarted and the panel animates to the new image. With transition
   * false, media that is still running is left alone.
   */
  public void updateModel(boolean transition) {
    boolean pageNarationRunning = false;
    projectCanvas.cleanUp();
    mediaCommander.stopForeground();
    AudioPlayer narration = mediaCommander.getNarration();
    if (transition) {
      if (narration != null && narration.isPlaying()) { // resume the slide
                                                        // timer held by narration
        if (timer != null) {
          if (!timer.isRunning())
            timer.start();
        }
      }

      // Any page narration stops on a transition, even after the timer was resumed above.
      mediaCommander.stopPageNaration();
    }
    mediaCommander.stopVideo();
    mediaCommander.cleanPage();
    // At runtime the parent must be a YBIRuntime.
    if (runtimeFlag) {
      Frame frame = ((YBIRuntime) parent).getParentFrame();
      if (frame != null) {
        frame.repaint();
      }
    }
    ProjectComponent pc = bookCommander.getCurrentPage();
    projectCanvas.render(pc);
    // A null page still renders so the panel shows the canvas's empty image, but no media is
    // started.
    if (pc == null) {
      bookPanel.setCurrentPage(projectCanvas.getOffScreenImage());
      bookPanel.repaint();
      return;
    }
    String pN = bookCommander.getPageNaration();
    float level = 0.0F;
    // Background level defaults to 0.0 when the page sets no fadeBkgndAudio.
    if (pc.getPropertyValue("fadeBkgndAudio") != null)
      level = (float) pc.getPropertyValueDouble("fadeBkgndAudio");
    if (narration != null)
      narration.setBkgndSoundLevel(level);
    String audioFile = bookCommander.getAudioFile();
    String audioFilename = bookCommander.getAudioSoundFilename();
    boolean loopAudio = bookCommander.getBackgroundSoundLoop();
    // On a plain refresh, background audio is reprocessed only when a narration player exists and
    // is idle. If no narration player exists it is not touched.
    if (transition || (narration != null && !narration.isPlaying())) {
      mediaCommander.processBackAudio(audioFile, audioFilename, loopAudio);
    }

    // loadCurrentPage plus startTransition animates toward the new image using the parent page's
    // transition type; setCurrentPage swaps it in at once.
    if (transition) {
      bookPanel.setTransitionType(bookCommander.getParentTransitionType());
      bookPanel.loadCurrentPage(projectCanvas.getOffScreenImage());
      bookPanel.startTransition();
    }
    else {
      bookPanel.setCurrentPage(projectCanvas.getOffScreenImage());
    }
    AudioPlayer background = mediaCommander.getBackground();
    if (background != null && bookCommander.getPageAudioMuteSetting())
      background.fadeOut();
    mediaCommander.addVideos(bookCommander.getVideoObjects());
    // The empty branch is deliberate in effect: during autorun, narration is started by the block
    // below, which also pauses the timer.
    if (pN != null) {
      if (autoRun)
        ;
      else if (transition || (narration != null && !narration.isPlaying()))
        mediaCommander.startPageNaration(pN);
    }
    // During autorun the timer is stopped while narration or the first video plays, which holds
    // the page. Narration takes precedence, so videos start here only when no narration was
    // started.
    if (autoRun) {
      numVideos = mediaCommander.numVideos();
      if (numVideos > 0) {
        currentVideo = 0;
      }
      if (autoPageNaration && pN != null) {
        timer.stop();
        mediaCommander.startPageNaration(pN);
        pageNarationRunning = true;
      }
      if (autoMovie && !pageNarationRunning && numVideos > 0) {
        timer.stop();
        if (background != null && background.isInitialized)
          background.fadeOut();
        nextVideo();
      }
    }
    bookPanel.repaint();
  }

  /**
   * Each call starts the next video and advances currentVideo. Once all have played, it resets the
   * counters, brings background audio back and restarts the timer. Example: with numVideos 2,
   * calls play videos 0 and 1, and the third call takes the else branch.
   */
  public void nextVideo() {
    if (autoMovie && currentVideo < numVideos) {
      try {
        // A short pause before each video start; interruption is ignored.
        Thread.sleep(10);
      } catch (Exception ex) {
      }
      mediaCommander.startVideo(currentVideo++);
    }
    else {
      currentVideo = 0;
      numVideos = 0;
      AudioPlayer background = mediaCommander.getBackground();
      // Background audio fades back in only when no media is running, audio is not muted and the
      // page does not mute background audio; it is then set to volume/10.
      if (background != null && background.isInitialized)
        if (mediaCommander.mediaRunning <= 0)
          if (!mediaCommander.mute) {
            if (!bookCommander.getPageAudioMuteSetting()) {
              background.fadeIn();
              background.setVolume(volume / 10.0f);
            }
          }
      if (timer != null)
        timer.start();
    }
  }

  /**
   * Autorun stops first so the timer cannot fire into the fields released below. Components and
   * listeners are then detached, media and canvas resources released, and most references set to
   * null.
   */
  public void closeViewer() {
    stopAutoRun();
    if (np != null)
      remove(np);
    if (bookPanel != null)
      remove(bookPanel);
    if (bookPanel != null) {
      bookPanel.removeMouseListener(canvasListener);
      bookPanel.removeMouseMotionListener(canvasListener);
      bookPanel.clean();
      bookPanel = null;
    }
    if (mediaCommander != null) {
      mediaCommander.stopVideo();
      mediaCommander.stopMusic();
      mediaCommander.cleanPage();
      mediaCommander.close();
      mediaCommander = null;
    }
    if (np != null) {
      np.clean();
      np = null;
    }
    if (projectCanvas != null) {
      projectCanvas.clean();
      projectCanvas.cleanUp();
      projectCanvas = null;
    }
    if (bookCommander != null) {
      bookCommander.cleanUp();
      bookCommander = null;
    }
    parentFrame = null;
    pUtils = null;
    project = null;
    canvasListener = null;
    forwardHistory.clear();
    backHistory.clear();
    contentsTree = null;
    webCursor = null;
    videoCursor = null;
    rtfCursor = null;
    pageCursor = null;
    audioCursor = null;
    bookViewerRunning = false;
  }

  /**
   * Goes through the navigation panel's play button so the panel runs its own handling; np must
   * exist.
   */
  public void startAutorun() {
    np.playBtn.doClick();
  }

  /**
   * Does nothing if autorun is already on. Each tick may stop the timer and launch videos, then
   * moves to the next page with a transition, and in a spread also steps the right viewer.
   */
  public void startAutoRun(int duration) {
    if (!autoRun) {
      timer = new Timer(duration, new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          // The timer is stopped while the videos launch and started again afterwards.
          if (videoLaunch) {
            timer.stop();
            bookCommander.launchVideos();
            timer.start();
          }
          bookCommander.nextPage();
          updateModel(true);
          if (!isPage2 && bookCommander.doTwoPages) {
            ((FrameHolder) parent).getRightBV().fwdAction();
          }
        }
      });
      // autoRun is set and the timer started before updateModel, so updateModel can stop the timer
      // to hold the page while narration or video plays.
      autoRun = true;
      timer.start();
      updateModel(false);
    }
  }

  /**
   * The static timer is stopped and set to null only if this viewer started autorun.
   */
  public void stopAutoRun() {
    if (autoRun) {
      if (timer != null) {
        timer.stop();
        timer = null;
      }
    }
    autoRun = false;
  }

  public void stopAudio() {
    isAudioMute = true;
    mediaCommander.muteAudio(true);
  }

  public void startAudio() {
    isAudioMute = false;
    mediaCommander.muteAudio(false);
  }

  /**
   * Shows a wait cursor while any running panel transition is finished and the page is rebuilt
   * with a transition.
   */
  public void transition() {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    bookPanel.endTransition();
    updateModel(true);
    setCursor(Cursor.getDefaultCursor());
  }

  /**
   * Builds four cursors. Each GIF resource is drawn at the origin of an ARGB image of the
   * platform's best size for a 16x16 request, with the hotspot at (1,1).
   */
  public void createCustomCursors() {
    // Create custom cursors here.
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Dimension cSize = toolkit.getBestCursorSize(16, 16);
    ImageIcon iC = new ImageIcon(getClass().getResource(
        "/images/book/soundcursor.gif"));
    BufferedImage bim = new BufferedImage(cSize.width, cSize.height,
        BufferedImage.TYPE_INT_ARGB);
    bim.getGraphics().drawImage(iC.getImage(), 0, 0, null);

    this.audioCursor = toolkit.createCustomCursor(bim, new Point(1, 1),
        "Audio Cursor");
    bim = null;
    iC = new ImageIcon(getClass()
        .getResource("/images/book/webcursor.gif"));
    bim = new BufferedImage(cSize.width, cSize.height,
        BufferedImage.TYPE_INT_ARGB);
    bim.getGraphics().drawImage(iC.getImage(), 0, 0, null);

    this.webCursor = toolkit.createCustomCursor(bim, new Point(1, 1),
        "Web Cursor");
    bim = null;
    iC = new ImageIcon(getClass().getResource(
        "/images/book/rtfcursor.gif"));
    bim = new BufferedImage(cSize.width, cSize.height,
        BufferedImage.TYPE_INT_ARGB);
    bim.getGraphics().drawImage(iC.getImage(), 0, 0, null);
    this.rtfCursor = toolkit.createCustomCursor(bim, new Point(1, 1),
        "Rich Text Cursor");
    bim = null;
    iC = new ImageIcon(getClass().getResource(
        "/images/book/moviecursor.gif"));
    bim = new BufferedImage(cSize.width, cSize.height,
        BufferedImage.TYPE_INT_ARGB);
    bim.getGraphics().drawImage(iC.getImage(), 0, 0, null);
    videoCursor = toolkit.createCustomCursor(bim, new Point(1, 1),
        "Movie Cursor");
    bim = null;
    // Page-link hotspots use the standard hand cursor, not an image.
    pageCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
  }

  void setViewCursor(Cursor c) {
    this.setCursor(c);
  }

  /**
   * Pauses autorun while the modal contents tree is open, then resumes it with the current
   * duration.
   */
  void menuAction() {
    boolean localAutoRun = autoRun;
    if (localAutoRun)
      stopAutoRun();
    np.setVisible(false);
    String pageID = bookCommander.getCurrentPageID();
    contentsTree.setSelectedID(pageID);
    contentsTree.setModal(true);
    contentsTree.centerScreen();
    bookPanel.repaint();
    // Only a confirmed choice changes the page. The page being left goes onto backHistory, and in
    // a spread the right viewer re-renders too.
    if (contentsTree.hasSuccess()) {
      backHistory.push(pageID);
      String id = contentsTree.getSelectedId();
      bookCommander.setPageFromId(id);
      transition();
      //make sure the other page gets it too
      if (bookCommander.doTwoPages && ((FrameHolder) parent).getRightBV() != null) {
        ((FrameHolder) parent).getRightBV().transition();
      }
    }
    if (localAutoRun)
      startAutoRun(duration);
  }

  /**
   * Builds the relative path ComponentsDir/HelpSystem/IPG.html; on Mac it is prefixed with the app
   * bundle path plus /Contents/Resources when the app name is known.
   */
  void helpAction() {
    String s = Res.get("ComponentsDir") + File.separator
        + Res.get("HelpSystem") + File.separator + "IPG.html";
    if (System.getProperty("os.name").startsWith("Mac")) {
      String m = Utility.getMacAppName();
      if (m != null)
        s = m + "/Contents/Resources/" + s;
    }
    RichTextLaunch.launchRichTextPage(s);
  }

  /**
   * Toggles link highlighting on the viewer and the canvas together so the two flags stay equal,
   * then redraws without a transition.
   */
  void hotSpotAction() {
    if (showLinks) {
      projectCanvas.showLinks = false;
      showLinks = false;
    }
    else {
      projectCanvas.showLinks = true;
      showLinks = true;
    }
    updateCurrentPage();
    // Only the left viewer propagates the toggle, and only when the right viewer and its commander
    // exist.
    if(isPage2 == false && bookCommander.doTwoPages && parent != null && ((FrameHolder)parent).getRightBV() != null &&
    		((FrameHolder)parent).getRightBV().bookCommander != null) {
    	((FrameHolder)parent).getRightBV().hotSpotAction();
    }
  }

  /**
   * Swaps the current page onto forwardHistory and moves to the top of backHistory; it does
   * nothing when backHistory is empty.
   */
  void histBackAction() {
    if (backHistory.isEmpty())
      return;
    String cid = bookCommander.getCurrentPageID();
    forwardHistory.push(cid);
    String id = backHistory.pop();

    bookCommander.setPageFromId(id);
    // restart only when the timer is already running, so a page reached by hand gets the full
    // slide interval.
    if (timer != null && timer.isRunning())
      timer.restart();
    transition();
    // The right viewer re-renders its own current page rather than moving through history.
    if (!isPage2 && bookCommander.doTwoPages) {
      ((FrameHolder) parent).getRightBV().transition();
    }
  }

  /**
   * Steps one page back and records the page it leaves for histBackAction; a null current ID is
   * not pushed.
   */
  void backAction() {
    String id = bookCommander.getCurrentPageID();
    if (id != null)
      backHistory.push(id);
    bookCommander.prevPage();
    if (timer != null && timer.isRunning())
      timer.restart();
    transition();
    // In a spread the right viewer makes the same step, so both sides move together.
    if (!isPage2 && bookCommander.doTwoPages) {
      ((FrameHolder) parent).getRightBV().backAction();
    }
  }

  /**
   * Mirror of backAction: steps forward and records the page it leaves; the left viewer also steps
   * the right one.
   */
  void fwdAction() {
    String id = bookCommander.getCurrentPageID();
    if (id != null)
      backHistory.push(id);
    bookCommander.nextPage();
    if (timer != null && timer.isRunning())
      timer.restart();
    transition();
    if (!isPage2 && bookCommander.doTwoPages) {
      ((FrameHolder) parent).getRightBV().fwdAction();
    }
  }

  /**
   * Moves to the top of forwardHistory, pushing the current page back onto backHistory; it does
   * nothing when forwardHistory is empty.
   */
  void histFwdAction() {
    if (forwardHistory.isEmpty())
      return;
    String cid = bookCommander.getCurrentPageID();
    if (cid != null)
      backHistory.push(cid);
    String id = forwardHistory.pop();
    bookCommander.setPageFromId(id);
    if (timer != null && timer.isRunning())
      timer.restart();
    transition();
    if (!isPage2 && bookCommander.doTwoPages) {
      ((FrameHolder) parent).getRightBV().transition();
    }
  }

  /**
   * The viewer is closed before its parent: a runtime parent is closed and a preview parent closes
   * the project.
   */
  void exitAction() {
    if (runtimeFlag) {
      closeViewer();
      YBIRuntime ybi = (YBIRuntime) parent;
      ybi.close();
    }
    else {
      closeViewer();
      PreviewDialog pd = (PreviewDialog) parent;
      pd.closeProject();
    }
  }

  /**
   * Toggles mute and keeps isAudioMute in step with the media commander.
   */
  void musicAction() {
    if (isAudioMute) {
      mediaCommander.muteAudio(false);
      isAudioMute = false;
    }
    else {
      mediaCommander.muteAudio(true);
      isAudioMute = true;
    }
  }

  /**
   * volumeUp and volumeDown move the level one step and clamp it to 0 to 10. Example: at 10, up
   * stays at 10 and sends 1.0; at 0, down stays at 0 and sends 0.0.
   */
  void volumeUp() {
    volume++;
    if (volume > 10)
      volume = 10;
    if (volume < 0)
      volume = 0;
    mediaCommander.setVolume(volume / 10.0f);
  }

  void volumeDown() {
    volume--;
    if (volume > 10)
      volume = 10;
    if (volume < 0)
      volume = 0;
    mediaCommander.setVolume(volume / 10.0f);
  }

  /**
   * Pauses autorun while the settings dialog is open and restarts it afterwards, so a changed
   * duration takes effect at once.
   */
  void settingsAction() {
    boolean localAutoRun = autoRun;
    if (autoRun)
      stopAutoRun();
    np.setVisible(false);
    SettingsDialog settingsDialog = new SettingsDialog(parentFrame
        .getParentFrame());
    settingsDialog.setViewerSettings(this.duration, this.autoPageNaration,
        this.autoMovie);
    settingsDialog.setLocationRelativeTo(BookViewer.this);
    settingsDialog.showDialog();
    if (settingsDialog.ok) {
      this.autoMovie = settingsDialog.isAutoMovies();
      videoLaunch = this.autoMovie;
      this.autoPageNaration = settingsDialog.isAutoPageNaration();
      this.duration = settingsDialog.getDuration();
      // Only a preview writes the values back into the project and marks it dirty, so setProject
      // reads them next time.
      if (!runtimeFlag) {
        project.setPropertyValueInt("preview.SlideDuration", this.duration);
        project.setPropertyValueBoolean("preview.AutoNarration",
            this.autoPageNaration);
        project.setPropertyValueBoolean("preview.AutoMovie", this.autoMovie);
        Builder.mainDialog.setProjectDirty();
      }
    }
    settingsDialog.clean();
    settingsDialog = null;
    if (localAutoRun)
      startAutoRun(duration);
  }

  /**
   * Turns mouse motion and clicks on bookPanel into hotspot cursors, tooltips, navigation panel
   * display and page changes through bookCommander.
   */
  class CanvasListener implements MouseMotionListener,
      MouseListener {
    boolean entered = false;
    /**
     * A strip 30 high at y 570 across the full width; a pointer inside it brings up the navigation
     * panel.
     */
    Rectangle popupSpot = new Rectangle(0, 570, ProjectDefines.CanvasWidth, 30);

    public void mouseDragged(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
      int x = e.getX();
      int y = e.getY();
      entered = false;
      if (BookViewer.this.np != null) {// nothing may be loaded yet
    	  // The panel's visibility is reset only when it is hidden or the pointer is outside it,
    	  // so a shown panel stays up while the pointer is over any part of it, not just the
    	  // strip. After this, focus goes back to the parent component.
    	  if(!BookViewer.this.np.isVisible() || !BookViewer.this.np.getBounds().contains(x,y))
    		  BookViewer.this.np.setVisible(popupSpot.contains(x, y));
      }

      ((Component) BookViewer.this.parent).requestFocus();
      int type = -1;
      String text = null;
      // In movie view there is no hotspot lookup, so the type stays -1 and the default cursor is
      // used.
      if (BookViewer.this.bookCommander != null && !BookViewer.this.viewAsMovie) {
        type = BookViewer.this.bookCommander.enteredEvent(x, y);
        text = BookViewer.this.bookCommander.getToolTip(x, y);
      }
      if ((text == null) || (text.length() == 0)) {
        // An empty tooltip is cleared with null on Mac and with an empty string elsewhere.
        if (System.getProperty("os.name").startsWith("Mac"))
          BookViewer.this.bookPanel.setToolTipText(null);
        else
          BookViewer.this.bookPanel.setToolTipText("");
      }
      else {
        BookViewer.this.bookPanel.setToolTipText(text);
      }
      // enteredEvent returns a hotspot type code; any positive code sets entered, and codes above
      // 5 leave the cursor unchanged.
      if (type > 0) {
        entered = true;
        if (type == 1) { // url
          BookViewer.this.setViewCursor(BookViewer.this.webCursor);
        }
        if (type == 2) { // page transfer
          BookViewer.this.setViewCursor(BookViewer.this.pageCursor);
        }
        if (type == 3) { // audio
          BookViewer.this.setViewCursor(BookViewer.this.audioCursor);
        }
        if (type == 4) { // text
          BookViewer.this.setViewCursor(BookViewer.this.rtfCursor);
        }
        if (type == 5) // video
          BookViewer.this.setViewCursor(BookViewer.this.videoCursor);
      }
      else {
        BookViewer.this.setViewCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      }
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
      // The equality test matches a plain right button with no other modifier; a popup trigger
      // also counts. Either one shows the navigation panel.
      if (e.isPopupTrigger() || e.getModifiers() == InputEvent.BUTTON3_MASK) {
        if (BookViewer.this.np != null)
          BookViewer.this.np.setVisible(true);
      }
      else {
        // A left or other press goes to the commander's hotspot handling, except in movie view.
        if (!BookViewer.this.viewAsMovie)
          BookViewer.this.bookCommander.mousePressedInEvent(e.getX(), e.getY());
      }
    }

    /**
     * Every release is forwarded, even in movie view. A set dirty flag makes the viewer rebuild
     * with a transition.
     */
    public void mouseReleased(MouseEvent e) {
      BookViewer.this.bookCommander.mouseReleaseEvent(e.getX(), e.getY());
      // The flag is cleared before the transition so the page change is acted on only once.
      if (BookViewer.this.bookCommander.dirty == true) {
        BookViewer.this.bookCommander.dirty = false;
        transition();
        // Each side of a spread refreshes the other: the right viewer refreshes the left, and the
        // left refreshes the right.
        if (BookViewer.this.bookCommander.doTwoPages) {
          if (BookViewer.this.isPage2) {
            ((FrameHolder) BookViewer.this.parent).getLeftBV().transition();
          }
          else {
            ((FrameHolder) BookViewer.this.parent).getRightBV().transition();
          }
        }
      }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }
  }

  /**
   * Arrow and Page keys step pages and Escape closes a preview only. Shift with F11, F12 or F3
   * shows memory figures, asks for garbage collection or lists the page's objects.
   */
  void this_keyReleased(KeyEvent e) {
    int code = e.getKeyCode();
    if (code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_PAGE_DOWN)
      fwdAction();
    else if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_PAGE_UP)
      backAction();
    else if (code == KeyEvent.VK_ESCAPE) {
      if (!runtimeFlag) {
        closeViewer();
        PreviewDialog pd = (PreviewDialog) parent;
        pd.closeProject();
      }
    }
    else if (code == KeyEvent.VK_F11
        && (e.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
      // Memory figures are in MB rounded to one decimal; for example 268435456 bytes total gives
      // 256.0.
      double total = Math
          .round(Runtime.getRuntime().totalMemory() / (1024 * 1024.) * 10) / 10.0;
      double free = Math
          .round(Runtime.getRuntime().freeMemory() / (1024 * 1024.) * 10) / 10.0;
      // Used memory is the rounded total minus free memory in MB, rounded again to one decimal.
      double used = Math.round((total - Runtime.getRuntime().freeMemory()
          / (1024 * 1024.)) * 10) / 10.0;

      JOptionPane.showMessageDialog(null, "" + total
          + Res.get("BookViewer.MBTotal") + used + Res.get("BookViewer.MBUsed")
          + free + Res.get("BookViewer.MBFree"));

    }
    else if (code == KeyEvent.VK_F12
        && (e.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
      MemoryUtil.gc();
    }
    else if (code == KeyEvent.VK_F3
        && (e.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
      // Shows the page list heading followed by the commander's object listing in a plain message
      // dialog.
      JOptionPane.showMessageDialog(null, Res.get("BookViewer.PageList")
          + bookCommander.listObjects());
    }
  }
}
