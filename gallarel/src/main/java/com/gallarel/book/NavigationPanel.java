/*
 * Base Swing navigation bar for the book viewer. The constructor loads themed button icons from
 * the project's navigation folder and takes the "base" image as the painted background. It then
 * calls the subclass's jbInit, so subclasses can rely on the icons already being loaded. The panel
 * listens for its own buttons: actionPerformed matches the event source against each button field
 * and forwards to the matching BookViewer action. The hotspot, play and music buttons also swap
 * between a normal icon set and a "b" set according to the viewer's state. clean releases all
 * images and references once the panel is being discarded.
 */
package com.gallarel.book;

import com.gallarel.model.Project;
import com.gallarel.model.ProjectUtils;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Abstract navigation panel
 */
public abstract class NavigationPanel extends JPanel implements ActionListener
{

  /**
   * Painted at the origin by paintComponent; stays null when no navigation folder exists.
   */
  Image navBar;
  /**
   * Each button has three icons. Suffix 1 is the normal icon, 2 the rollover and 3 the pressed, as
   * the handlers assign them. The "b" sets are the alternate state for toggle buttons. All remain
   * null if the navigation folder is missing.
   */
  public ImageIcon back1, back2, back3, base, exit1, exit2, exit3, fwd1, fwd2, fwd3, play1, play2,
    play3, play1b, play2b, play3b, help1, help2, help3, histBack1, histBack2, histBack3, histFwd1,
    histFwd2, histFwd3, hotSpot1, hotSpot2, hotSpot3, hotSpot1b, hotSpot2b, hotSpot3b, menu1, menu2,
    menu3, music1, music2, music3, music1b, music2b, music3b, settings1, settings2, settings3,
    volUp1, volUp2, volUp3, volDown1, volDown2, volDown3;
  /**
   * Created with the panel so that actionPerformed always has instances to compare event sources
   * against by identity.
   */
  public JButton menuBtn = new JButton();
  public JButton helpBtn = new JButton();
  public JButton hotSpotBtn = new JButton();
  public JButton histBackBtn = new JButton();
  public JButton backBtn = new JButton();
  public JButton fwdBtn = new JButton();
  public JButton histFwdBtn = new JButton();
  public JButton musicBtn = new JButton();
  public JButton volUpBtn = new JButton();
  public JButton volDownBtn = new JButton();
  public JButton settingsBtn = new JButton();
  public JButton exitBtn = new JButton();
  public JButton playBtn = new JButton();
  public BookViewer bookViewer;
  /**
   * Default AWT toolkit used by loadIcon to read image files by path.
   */
  private Toolkit toolkit;


  /**
   * Constructor
   */
  public NavigationPanel(BookViewer bookViewer)
  {
    this.bookViewer = bookViewer;
    // The toolkit must exist before buildIcons, because loadIcon calls it for every icon.
    toolkit = Toolkit.getDefaultToolkit();
    buildIcons(bookViewer.project);
    try
    {
      // Any exception from the subclass layout is printed and swallowed, so the panel is still
      // constructed, perhaps with an incomplete layout.
      jbInit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Load icons
   */
  public ImageIcon loadIcon(String iconName)
  {
    // Returns null only when an exception is thrown; the error is reported with the localized
    // message followed by the path.
    ImageIcon icon = null;
    try
    {
      icon = new ImageIcon(toolkit.getImage(iconName));
    }
    catch (Exception e)
    {
      ErrorHandler.handleError(e, Res.get("NavigationPanel.IconError") + iconName);
    }
    return icon;
  }

  /**
   * Flush an image from an icon
   */
  public void flushImage(ImageIcon icon)
  {
    // Null-safe, so unloaded icons can be passed; flushing releases the image's cached pixel data.
    if (icon != null)
    {
      icon.getImage().flush();
    }
  }

  /**
   * Paint the panel
   */
  @Override
  public void paintComponent(Graphics g)
  {
    // The superclass painting is not called, so only the base image is drawn, and nothing at all
    // when it is null.
    if (navBar != null)
    {
      g.drawImage(navBar, 0, 0, null);
    }
  }

  /**
   * Builds the icons from the project
   *
   */
  public void buildIcons(Project project)
  {
    // When the project's navigation folder does not exist, navFile is null and every icon field
    // stays null.
    File navFile = null;
    ProjectUtils pUtils = new ProjectUtils(project);
    if (pUtils != null)
    {
      String navDirectory = pUtils.getProjectNavigationFolder();
      navFile = new File(navDirectory);
      if (!navFile.exists())
      {
        navFile = null;
      }
    }
    if (navFile != null)
    {
      // A trailing separator is added so each name can be appended directly, e.g. "/proj/nav"
      // becomes "/proj/nav/back1.png".
      String directory = navFile.getPath() + File.separator;
      back1 = loadIcon(directory + "back1.png");
      back2 = loadIcon(directory + "back2.png");
      back3 = loadIcon(directory + "back3.png");
      base = loadIcon(directory + "base.png");
      // The background is set as soon as base is loaded, before the remaining icons.
      setImageBackground(base);
      exit1 = loadIcon(directory + "exit1.png");
      exit2 = loadIcon(directory + "exit2.png");
      exit3 = loadIcon(directory + "exit3.png");
      fwd1 = loadIcon(directory + "fwd1.png");
      fwd2 = loadIcon(directory + "fwd2.png");
      fwd3 = loadIcon(directory + "fwd3.png");
      play1 = loadIcon(directory + "play1.png");
      play2 = loadIcon(directory + "play2.png");
      play3 = loadIcon(directory + "play3.png");
      play1b = loadIcon(directory + "play1b.png");
      play2b = loadIcon(directory + "play2b.png");
      play3b = loadIcon(directory + "play3b.png");
      help1 = loadIcon(directory + "help1.png");
      help2 = loadIcon(directory + "help2.png");
      help3 = loadIcon(directory + "help3.png");
      // File names are lowercase and can differ from the field names, e.g. histback1.png and
      // voldwn1.png.
      histBack1 = loadIcon(directory + "histback1.png");
      histBack2 = loadIcon(directory + "histback2.png");
      histBack3 = loadIcon(directory + "histback3.png");
      histFwd1 = loadIcon(directory + "histfwd1.png");
      histFwd2 = loadIcon(directory + "histfwd2.png");
      histFwd3 = loadIcon(directory + "histfwd3.png");
      hotSpot1 = loadIcon(directory + "hotspot1.png");
      hotSpot2 = loadIcon(directory + "hotspot2.png");
      hotSpot3 = loadIcon(directory + "hotspot3.png");
      hotSpot1b = loadIcon(directory + "hotspot1b.png");
      hotSpot2b = loadIcon(directory + "hotspot2b.png");
      hotSpot3b = loadIcon(directory + "hotspot3b.png");
      menu1 = loadIcon(directory + "menu1.png");
      menu2 = loadIcon(directory + "menu2.png");
      menu3 = loadIcon(directory + "menu3.png");
      music1 = loadIcon(directory + "music1.png");
      music2 = loadIcon(directory + "music2.png");
      music3 = loadIcon(directory + "music3.png");
      music1b = loadIcon(directory + "music1b.png");
      music2b = loadIcon(directory + "music2b.png");
      music3b = loadIcon(directory + "music3b.png");
      settings1 = loadIcon(directory + "settings1.png");
      settings2 = loadIcon(directory + "settings2.png");
      settings3 = loadIcon(directory + "settings3.png");
      volUp1 = loadIcon(directory + "volup1.png");
      volUp2 = loadIcon(directory + "volup2.png");
      volUp3 = loadIcon(directory + "volup3.png");
      volDown1 = loadIcon(directory + "voldwn1.png");
      volDown2 = loadIcon(directory + "voldwn2.png");
      volDown3 = loadIcon(directory + "voldwn3.png");
    }
    pUtils = null;
    navFile = null;
  }

  /**
   * A null icon makes getImage throw; the exception is passed to the error handler and navBar
   * keeps its previous value.
   */
  public void setImageBackground(ImageIcon base)
  {
    try
    {
      navBar = base.getImage();
    }
    catch (Exception e)
    {
      ErrorHandler.handleError(e);
    }
  }

  protected abstract void jbInit() throws Exception;

  @Override
  public void actionPerformed(ActionEvent e)
  {
    // Sources are compared by reference and the first match wins; an event from any other
    // component is ignored.
    Object source = e.getSource();
    if (source == exitBtn)
    {
      exitBtn_actionPerformed(e);
    }
    else if (source == menuBtn)
    {
      menuBtn_actionPerformed(e);
    }
    else if (source == helpBtn)
    {
      helpBtn_actionPerformed(e);
    }
    else if (source == hotSpotBtn)
    {
      hotSpotBtn_actionPerformed(e);
    }
    else if (source == histBackBtn)
    {
      histBackBtn_actionPerformed(e);
    }
    else if (source == backBtn)
    {
      backBtn_actionPerformed(e);
    }
    else if (source == playBtn)
    {
      playBtn_actionPerformed(e);
    }
    else if (source == fwdBtn)
    {
      fwdBtn_actionPerformed(e);
    }
    else if (source == histFwdBtn)
    {
      histFwdBtn_actionPerformed(e);
    }
    else if (source == settingsBtn)
    {
      settingsBtn_actionPerformed(e);
    }
    else if (source == musicBtn)
    {
      musicBtn_actionPerformed(e);
    }
    else if (source == volUpBtn)
    {
      volUpBtn_actionPerformed(e);
    }
    else if (source == volDownBtn)
    {
      volDownBtn_actionPerformed(e);
    }
  }

  void exitBtn_actionPerformed(ActionEvent e)
  {
    bookViewer.exitAction();
  }

  void menuBtn_actionPerformed(ActionEvent e)
  {
    bookViewer.menuAction();
  }

  void helpBtn_actionPerformed(ActionEvent e)
  {
    bookViewer.helpAction();
  }

  void hotSpotBtn_actionPerformed(ActionEvent e)
  {
    // The icon is chosen from showLinks before hotSpotAction runs. If links are shown, the button
    // gets the normal set and the action is then called; if not, it gets the "b" set.
    if (bookViewer.showLinks)
    {
      hotSpotBtn.setIcon(hotSpot1);
      hotSpotBtn.setRolloverIcon(hotSpot2);
      hotSpotBtn.setPressedIcon(hotSpot3);
    }
    else
    {
      hotSpotBtn.setIcon(hotSpot1b);
      hotSpotBtn.setRolloverIcon(hotSpot2b);
      hotSpotBtn.setPressedIcon(hotSpot3b);
    }
    bookViewer.hotSpotAction();
  }

  void histBackBtn_actionPerformed(ActionEvent e)
  {
    bookViewer.histBackAction();
  }

  void backBtn_actionPerformed(ActionEvent e)
  {
    bookViewer.backAction();
  }

  void fwdBtn_actionPerformed(ActionEvent e)
  {
    bookViewer.fwdAction();
  }

  void playBtn_actionPerformed(ActionEvent e)
  {
    // While auto-run is on, the button reverts to the normal play icons and auto-run stops.
    // Otherwise it shows the "b" set and auto-run starts with the viewer's duration.
    if (bookViewer.autoRun)
    {
      playBtn.setIcon(play1);
      playBtn.setPressedIcon(play3);
      playBtn.setRolloverIcon(play2);
      bookViewer.stopAutoRun();
    }
    else
    {
      playBtn.setIcon(play1b);
      playBtn.setPressedIcon(play3b);
      playBtn.setRolloverIcon(play2b);
      bookViewer.startAutoRun(bookViewer.duration);
    }
  }

  void histFwdBtn_actionPerformed(ActionEvent e)
  {
    bookViewer.histFwdAction();
  }

  void musicBtn_actionPerformed(ActionEvent e)
  {
    // As with the hotspot button, the icon follows isAudioMute read before musicAction runs: muted
    // gives the normal set, unmuted the "b" set.
    if (bookViewer.isAudioMute)
    {
      musicBtn.setIcon(music1);
      musicBtn.setRolloverIcon(music2);
      musicBtn.setPressedIcon(music3);
    }
    else
    {
      musicBtn.setIcon(music1b);
      musicBtn.setRolloverIcon(music2b);
      musicBtn.setPressedIcon(music3b);
    }
    bookViewer.musicAction();
  }

  void volUpBtn_actionPerformed(ActionEvent e)
  {
    bookViewer.volumeUp();
  }

  void volDownBtn_actionPerformed(ActionEvent e)
  {
    bookViewer.volumeDown();
  }

  void settingsBtn_actionPerformed(ActionEvent e)
  {
    bookViewer.settingsAction();
  }

  /**
   * Detaches all children, then nulls the buttons and viewer. After this, actionPerformed matches
   * no source, so button events call no handler, and the panel must not be reused.
   */
  void clean()
  {
    removeAll();
    navBar = null;
    bookViewer = null;
    backBtn = null;
    exitBtn = null;
    fwdBtn = null;
    helpBtn = null;
    histBackBtn = null;
    histFwdBtn = null;
    hotSpotBtn = null;
    menuBtn = null;
    musicBtn = null;
    settingsBtn = null;
    volDownBtn = null;
    volUpBtn = null;
    // Each image is flushed before its field is nulled, since flushImage needs the reference to
    // release it.
    flushImage(back1);
    flushImage(back2);
    flushImage(back3);
    back1 = null;
    back2 = null;
    back3 = null;
    flushImage(base);
    base = null;
    flushImage(exit1);
    flushImage(exit2);
    flushImage(exit3);
    exit1 = null;
    exit2 = null;
    exit3 = null;
    flushImage(fwd1);
    flushImage(fwd2);
    flushImage(fwd3);
    fwd1 = null;
    fwd2 = null;
    fwd3 = null;
    flushImage(play1);
    flushImage(play2);
    flushImage(play3);
    play1 = null;
    play2 = null;
    play3 = null;
    flushImage(play1b);
    flushImage(play2b);
    flushImage(play3b);
    play1b = null;
    play2b = null;
    play3b = null;
    flushImage(help1);
    flushImage(help2);
    flushImage(help3);
    help1 = null;
    help2 = null;
    help3 = null;
    flushImage(histBack1);
    flushImage(histBack2);
    flushImage(histBack3);
    histBack1 = null;
    histBack2 = null;
    histBack3 = null;
    flushImage(histFwd1);
    flushImage(histFwd2);
    flushImage(histFwd3);
    histFwd1 = null;
    histFwd2 = null;
    histFwd3 = null;
    flushImage(hotSpot1);
    flushImage(hotSpot2);
    flushImage(hotSpot3);
    hotSpot1 = null;
    hotSpot2 = null;
    hotSpot3 = null;
    flushImage(hotSpot1b);
    flushImage(hotSpot2b);
    flushImage(hotSpot3b);
    hotSpot1b = null;
    hotSpot2b = null;
    hotSpot3b = null;
    flushImage(menu1);
    flushImage(menu2);
    flushImage(menu3);
    menu1 = null;
    menu2 = null;
    menu3 = null;
    flushImage(music1);
    flushImage(music2);
    flushImage(music3);
    music1 = null;
    music2 = null;
    music3 = null;
    flushImage(music1b);
    flushImage(music2b);
    flushImage(music3b);
    music1b = null;
    music2b = null;
    music3b = null;
    flushImage(settings1);
    flushImage(settings2);
    flushImage(settings3);
    settings1 = null;
    settings2 = null;
    settings3 = null;
    flushImage(volUp1);
    flushImage(volUp2);
    flushImage(volUp3);
    volUp1 = null;
    volUp2 = null;
    volUp3 = null;
    flushImage(volDown1);
    flushImage(volDown2);
    flushImage(volDown3);
    volDown1 = null;
    volDown2 = null;
    volDown3 = null;
  }

}
