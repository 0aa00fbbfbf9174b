/*
 * Drives page navigation and click handling for one book viewer. processProject flattens the
 * project tree into an array of enabled pages, and an index into that array picks the current
 * page. Each getCurrentPage call rebuilds the list of clickable link objects for that page,
 * including links nested in groups and links on overlays of enclosing categories and the project.
 * Mouse handlers hit-test that list from its end, remember the pressed link, and on release open a
 * web page, jump to another page, or play audio, rich text or video through the viewer's media
 * commander and timer. In two-page mode a left and a right viewer each own a commander, and page
 * jumps go through the left one, which sets the right one's index to its own plus one.
 * processProject must run before any other page call.
 */
package com.gallarel.book;

import com.gallarel.model.Category;
import com.gallarel.model.GroupObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.LinkObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.VideoObject;
import com.gallarel.renderer.RichTextLaunch;
import com.gallarel.renderer.WebApp;
import com.gallarel.util.Res;

import java.awt.Point;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Keeps one page index per viewer; in two-page mode that index may be -1 or components.length,
 * which getCurrentPage treats as a blank page by returning null and removing the border.
 */
public class BookCommander {
  private BookViewer app;
  private Vector<ProjectComponent> projComponentList;
  /**
   * Filled from projComponentList in processProject and not assigned when no enabled page exists,
   * so page methods must not be called while noPages is true.
   */
  private ProjectComponent[] components; // all pages
  private Project project;
  private int currentPage;
  public boolean noPages;
  private ProjectComponent root; // top level
  /**
   * Rebuilt on each getCurrentPage call; later entries win hit tests because every lookup walks
   * the list from its end.
   */
  private List<PageObject> events; // events on current page
  /**
   * Set by mousePressedInEvent and cleared by buildEventList, so any getCurrentPage call between
   * press and release cancels the click.
   */
  private PageObject currentEvent; // current active event
  public boolean dirty = false; // set when a page link was followed
  private ProjectUtils projUtils;
  private Border pageBorder = BorderFactory.createRaisedBevelBorder();
  /**
   * Boxed but unboxed in every test, so it must not be set to null.
   */
  public Boolean doTwoPages = false;

  public BookCommander(BookViewer bookViewer) {
    app = bookViewer;
    projComponentList = new Vector<ProjectComponent> ();
  }

  /**
   * Sets noPages and returns early, leaving components and currentPage untouched, when no enabled
   * page is found.
   */
  public void processProject(Project project) {
    this.project = project;
    noPages = false;
    projUtils = this.project.projUtils;
    buildPageList(this.project);
    if (projComponentList.isEmpty()) {
      noPages = true;
      // no pages
      return;
    }
    components = new ProjectComponent[projComponentList.size()];
    projComponentList.copyInto(components);
    root = components[0];
    // Walks parent links from the first page up to the topmost component.
    while (root != null && root.getParent() != null) {
      root = root.getParent();
    }
    // Calling getCurrentPage here builds the event list for the starting page.
    currentPage = getFirstPage();
    getCurrentPage();
  }

  // recursive build up list of enabled pages
  public void buildPageList(ProjectComponent pComp) {
    // Depth-first in sub-component order, so array indexes follow the tree's order; a disabled
    // category hides its whole subtree, and components that are neither Category nor Page are
    // skipped.
    for (ProjectComponent subComp : pComp.getSubComponents()) {
      if (!subComp.isEnabled())
        continue;
      if (subComp instanceof Category)
        buildPageList(subComp);
      if (subComp instanceof Page)
        projComponentList.add(subComp);
    }
  }

  /**
   * Returns null when the index is outside the array, as for a blank half in two-page mode.
   */
  public String getCurrentPageID() {
    if (currentPage < components.length && currentPage >= 0) {
      ProjectComponent page = components[currentPage];
      return page.getPropertyValue("id");
    }
    return null;
  }

  public int getCurrentPageIndex() {
    return currentPage;
  }

  /**
   * This and the page getters below go through getCurrentPage, so each call also rebuilds the
   * event list and drops any pressed link.
   */
  public String getAudioFile() {
    Page page = (Page)getCurrentPage();
    return page.getBackgroundSound();
  }
  
  public String getAudioSoundFilename() {
    Page page = (Page)getCurrentPage();
    return page.getBackgroundSoundName();
  }
  
  public boolean getBackgroundSoundLoop() {
    Page page = (Page)getCurrentPage();
    return page.getBackgroundSoundLoop();
  }

  public boolean getPageAudioMuteSetting() {
    return (((Page)getCurrentPage()).getPropertyValueBoolean("muteMusic"));
  }

  /**
   * Reads the transition of the page's parent, not of the page; a missing value maps to 0, and a
   * non-numeric one throws NumberFormatException.
   */
  public int getParentTransitionType() {
    Page page = (Page)getCurrentPage();
    String tranType = page.getParent().getTransitionType();
    if ( tranType == null )
      return 0;
    else
      return Integer.parseInt(tranType);
  }

  /**
   * Returns null when the page's narrationOff flag is set, otherwise the pageNarration property,
   * which may itself be null.
   */
  public String getPageNaration() {
    Page page = (Page)getCurrentPage();
    String narration = null;
    if (!page.getPropertyValueBoolean("narrationOff"))
      narration = page.getPropertyValue("pageNarration");
    return narration;
  }

  // determine first page based on left or right
  public int getFirstPage() {
    // The right-hand viewer starts one index ahead of the left.
    if (app.isPage2)
      return 1;
    return 0;
  }

  /**
   * Sets the raised border in two-page mode, then removes it again if the index is out of range,
   * so a blank half shows no border; only an in-range index rebuilds events.
   */
  public ProjectComponent getCurrentPage() {
    if(doTwoPages) {
      app.bookPanel.setBorder(pageBorder);
    }
    if (currentPage < components.length && currentPage >= 0) {
      buildEventList();
      return components[currentPage];
    }
    else {
      app.bookPanel.setBorder(null);
      return null;
    }
  }

  /**
   * In two-page mode each viewer steps back by two and wraps below zero: with 4 pages the right
   * viewer goes 1 to -1 to 4 (blank) and the left goes 0 to -2 to 3, while a left index landing
   * exactly on -1 is kept as a blank page.
   */
  public void prevPage() {
    if (doTwoPages) {
      currentPage -= 2;
      if (currentPage < 0) {
        if ((components.length % 2) == 0) {
          if (app.isPage2)
            currentPage = components.length;
          else if (currentPage < -1)
            currentPage = components.length - 1;
        }
        else {
          if (app.isPage2)
            currentPage = components.length - 1;
          else if (currentPage < -1)
            currentPage = components.length - 2;
        }
      }
    }
    else {
      // Single-page mode wraps from the first page to the last.
      currentPage--;
      if (currentPage < 0)
        currentPage = components.length - 1;
    }
  }

  /**
   * Wraps only once the index passes components.length, so an index equal to the length shows as a
   * blank half: with 4 pages a viewer at 3 goes to 5, then to 0 if right or -1 if left; with 5
   * pages the left viewer wraps to 1.
   */
  public void nextPage() {
    if (doTwoPages) {
      currentPage += 2;
      if (currentPage > components.length) {
        if ((components.length % 2) == 0) {
          if (app.isPage2)
            currentPage = 0;
          else
            currentPage = -1;
        }
        else {
          if (app.isPage2)
            currentPage = 0;
          else
            currentPage = 1;
        }
      }
    }
    else {
      currentPage++;
      if (currentPage > components.length - 1)
        currentPage = 0;
    }
  }

  /**
   * The right viewer forwards the search to the left viewer's commander, whose setPageFromId also
   * moves the right viewer. The current id is pushed onto the back history before searching, even
   * when no page matches and false is returned.
   */
  public boolean searchPages(String pageName) {
    if (app.isPage2)
      return ((FrameHolder)(app.parent)).getLeftBV().bookCommander.
          searchPages(pageName);
    app.backHistory.push(getCurrentPageID());
    for (int i = 0; i < components.length; i++) {
      ProjectComponent page = components[i];
      String pID = page.getPropertyValue("id");
      if (pID != null && pID.equals(pageName)) {
        // Only the first page with a matching id is used.
        setPageFromId(pID);
        return true;
      }
    }
    return false;
  }

  /**
   * Resets the pressed link, then collects links from the page itself with groups flattened in
   * place, then from overlays of each ancestor, nearest first. Assumes currentPage is in range,
   * which getCurrentPage checks before calling.
   */
  public void buildEventList() {
    if (currentEvent != null)
      currentEvent = null;
    if (events != null)
      events.clear();
    events = null;
    events = new Vector<PageObject> ();
    for (PageObject po : components[currentPage].getPageObjects()) {
      if (po instanceof LinkObject)
        events.add(po);
      else if (po instanceof GroupObject) {
        addSubLinks((GroupObject)po);
      }
    }
    // The page's own masterObjectsOff and sectionObjectsOff flags decide whether project and
    // category overlays are included at all.
    addParents(components[currentPage].getParent(),
               !components[currentPage].getPropertyValueBoolean(
        "masterObjectsOff"),
               !components[currentPage].getPropertyValueBoolean(
        "sectionObjectsOff"));
  }

  // recursive adds interactive objects inside groups to list
  private void addSubLinks(GroupObject group) {
    // Nested groups are searched recursively; other object kinds inside a group are ignored.
    for (Iterator<PageObject> i = group.getGroupObjects().iterator();
         i.hasNext(); ) {
      PageObject obj = i.next();
      if (obj instanceof GroupObject)
        addSubLinks((GroupObject)obj);
      else if (obj instanceof LinkObject) {
        events.add(obj);
      }
    }
  }

  // adds interactive objects from overlay on parent page
  private void addParents(ProjectComponent page, boolean doRoot,
                          boolean doCats) {
    // Stops at the top of the tree, or at the project when master objects are off; && binds before
    // ||, so a null page stops regardless of flags. On the way up both flags are ANDed with each
    // level's own off flags, so once a category sets sectionObjectsOff no higher category overlay
    // is added.
    if (page == null || page instanceof Project && !doRoot)
      return;
    // A category contributes only while doCats is true, but the project contributes whenever it is
    // reached; only direct LinkObjects of an overlay count, not ones inside groups.
    if (doCats || page instanceof Project) {
      if (page.hasOverlay()) {
        List<PageObject> list = page.getPageObjects();
        if (list != null) {
          for (Iterator<PageObject> i = list.iterator(); i.hasNext(); ) {
            PageObject po = i.next();
            if (po instanceof LinkObject) {
              events.add(po);
            }
          }
        }
      }
    }
    // stop if this parent is master or category an want no macro
    addParents(page.getParent(),
               doRoot & !page.getPropertyValueBoolean("masterObjectsOff"),
               doCats & !page.getPropertyValueBoolean("sectionObjectsOff"));
  }

  /**
   * Only objects placed directly on the page; videos inside groups or on overlays are not
   * returned, and the list is empty when the index is out of range.
   */
  public List<VideoObject> getVideoObjects() {
    List<VideoObject> videos = new Vector<VideoObject> ();
    if (currentPage < components.length && currentPage >= 0) {
      List<PageObject> objList = components[currentPage].getPageObjects();
      for (Iterator<PageObject> i = objList.iterator(); i.hasNext(); ) {
        PageObject po = i.next();
        if (po instanceof VideoObject) {
          videos.add( (VideoObject)po);
        }
      }
    }
    return videos;
  }

  /**
   * Returns the type property of the last-added link containing the point, or 0 when none does.
   */
  public int enteredEvent(int x, int y) {
    Point pt = new Point(x, y);
    for (int i = events.size() - 1; i >= 0; i--) {
      PageObject p = events.get(i);
      if (p.containsPoint(pt)) {
        int type = p.getPropertyValueInt("type");
        return type;
      }
    }
    return 0;
  }
  
  /**
   * Null when no page has that id.
   */
  public String getPageNameFromLink(String link) {
    for (int i = 0; i < components.length; i++) {
      ProjectComponent page = components[i];
      String pID = page.getPropertyValue("id");
      if (pID != null && pID.equals(link)) return(page.getName());
    }
    return null;
  }
  
  /**
   * Only the last-added link under the point is considered: its tooltip property wins, a web link
   * shows its link value, a page link shows a localized prefix plus the target page's name, and
   * any other type gives null.
   */
  public String getToolTip(int x, int y) {
    Point pt = new Point(x, y);
    for (int i = events.size() - 1; i >= 0; i--) {
      PageObject p = events.get(i);
      if (p.containsPoint(pt) && p instanceof LinkObject) {
        String tooltip = p.getPropertyValue("tooltip");
        if(tooltip != null) return(tooltip);
        int type = p.getPropertyValueInt(BookDefines.ToolTipType);
        if (type == BookDefines.WebType) {
          String link = p.getPropertyValue(BookDefines.ToolTipLink);
          return link;
        }
        else if (type == BookDefines.PageType) {
          String link = p.getPropertyValue(BookDefines.ToolTipLink);
          return Res.get("PageLinkTip") +" "+ getPageNameFromLink(link);
        } 
        return null;
      }
    }
    return null;
  }

  /**
   * Remembers the link under the press so release acts only on that object; a press outside all
   * links clears it.
   */
  public void mousePressedInEvent(int x, int y) {
    Point pt = new Point(x, y);
    currentEvent = null;
    for (int i = events.size() - 1; i >= 0; i--) {
      PageObject p = events.get(i);
      if (p.containsPoint(pt)) {
        currentEvent = p;
        break;
      }
    }
  }

  public void mouseReleaseEvent(int x, int y) {
    Point pt = new Point(x, y);
    if (currentEvent == null)
      return;
    // A release outside the pressed object does nothing, so dragging away cancels the click.
    if (currentEvent.containsPoint(pt) && currentEvent instanceof LinkObject) {
      int type = currentEvent.getPropertyValueInt(BookDefines.ToolTipType);
      if (type == BookDefines.WebType) { // web link
        String link = currentEvent.getPropertyValue(BookDefines.ToolTipLink);
        WebApp.launchWebPage(link);
        // In auto-run mode the play button action is fired after launching the web page.
        if (app.autoRun)
          app.np.playBtn_actionPerformed(null);
      }
      else if (type == BookDefines.PageType) { // local link
        String link = currentEvent.getPropertyValue(BookDefines.ToolTipLink);
        // searchPages changes currentPage without rebuilding events; dirty tells the caller to
        // refresh the page, and a running timer is restarted.
        if (searchPages(link)) {
          if (BookViewer.timer != null && BookViewer.timer.isRunning())
            BookViewer.timer.restart();
          dirty = true;
        }
      }
      else if (type == BookDefines.AudioType) { // play audio
        // The timer is stopped before any audio change.
        if (BookViewer.timer != null)
          BookViewer.timer.stop();
        String fileName = currentEvent.getPropertyValue("fileName");
        AudioPlayer foreground = app.mediaCommander.getForeground();
        // Acts as a toggle: a click while foreground audio plays only stops it.
        if (foreground != null && foreground.isPlaying()) {
          app.mediaCommander.stopForeground();
        }
        else {
          // fadeBkgndAudio is optional here and defaults to 0.0; the level is set on the existing
          // foreground player before startFrontAudio and is skipped when there is no player yet.
          float level = 0.0f;
          if (currentEvent.getPropertyValue("fadeBkgndAudio") != null)
            level = (float)currentEvent.getPropertyValueDouble(
                "fadeBkgndAudio");
          AudioPlayer narration = app.mediaCommander.getNarration();
          if (narration != null && narration.isPlaying())
            app.mediaCommander.stopPageNaration();
          if (foreground != null)
            foreground.setBkgndSoundLevel(level);
          app.mediaCommander.startFrontAudio(fileName);
        }
      }
      else if (type == BookDefines.RtfType) { // Rich Text
        String link = currentEvent.getPropertyValue("fileName");
        // Rich text files are resolved relative to the project object folder.
        RichTextLaunch.launchRichTextPage(projUtils.getProjectObjectFolder()
                                          + File.separatorChar + link);
        if (app.autoRun)
          app.np.playBtn_actionPerformed(null);
      }
      else if (type == BookDefines.VideoType) { // Video
        String link = currentEvent.getPropertyValue("fileName");

        // Unlike the audio branch, fadeBkgndAudio is read here without a presence check.
        float level = (float)currentEvent.getPropertyValueDouble(
            "fadeBkgndAudio");
        Boolean muteMovie = currentEvent.getPropertyValueBoolean(
            "muteMovieAudio");
        boolean isMuted = app.mediaCommander.mute;

        // Background audio is faded only when neither global mute nor the page's muteMusic flag is
        // on; the same test later restarts it.
        if (!isMuted && !getPageAudioMuteSetting() &&
            app.mediaCommander.getBackground() != null) {
          app.mediaCommander.getBackground().fadeTo(level);
        }
        if (app.mediaCommander.getForeground() != null &&
            app.mediaCommander.getForeground().isPlaying())
          app.mediaCommander.stopForeground();
        if (app.mediaCommander.getNarration() != null &&
            app.mediaCommander.getNarration().isPlaying())
          app.mediaCommander.stopPageNaration();
        // The timer is stopped during playback and started again afterwards; launchMovieFile gets
        // false as its third argument where launchVideos passes autoRun.
        if (BookViewer.timer != null)
          BookViewer.timer.stop();
        RichTextLaunch.launchMovieFile(app.parentFrame.getParentFrame(),
                                       projUtils.getProjectObjectFolder() +
                                       File.separatorChar + link, false,
                                       muteMovie);
        if (!isMuted && !getPageAudioMuteSetting())
          app.startAudio();
        if (BookViewer.timer != null)
          BookViewer.timer.start();
        // Short pause after playback; any exception from the sleep is ignored.
        try {
          Thread.sleep(10);
        }
        catch (Exception e) {};
      }
    }
  }

  /**
   * Leaves currentPage unchanged when no id matches.
   */
  public void setPageFromId(String id) {
    for (int i = 0; i < components.length; i++) {
      ProjectComponent page = components[i];
      String pID = page.getPropertyValue("id");
      if (pID != null && pID.equals(id)) {
        currentPage = i;
        break;
      }
    }
    if (doTwoPages) {
      if (!app.isPage2) {
        // The left viewer takes odd indexes, so an even match moves it back one and the right
        // viewer gets the match: index 4 gives left 3 and right 4, index 0 gives left -1 (blank)
        // and right 0, index 3 gives left 3 and right 4.
        if ( (currentPage % 2) == 0)
          currentPage--;
        if (app.parent != null &&
            ( (FrameHolder)app.parent).getRightBV() != null &&
            ( (FrameHolder)app.parent).getRightBV().bookCommander != null) {
          ( (FrameHolder)app.parent).getRightBV().bookCommander.currentPage = currentPage +
              1;
        }
      }
      else if (app.parent != null) {
        // The right viewer discards its own match and follows the left viewer's index plus one.
        currentPage = ( (FrameHolder)app.parent).getLeftBV().bookCommander.
            currentPage + 1;
      }
    }
  }

  /**
   * Launches every video link in events, last-added first, passing autoRun; background audio is
   * faded before each launch and restarted after, unless muted globally or for the page.
   */
  public void launchVideos() {
    for (int i = events.size() - 1; i >= 0; i--) {
      PageObject p = events.get(i);
      if (p instanceof LinkObject) {
        int type = p.getPropertyValueInt("type");
        if (type == BookDefines.VideoType) {
          String link = p.getPropertyValue("fileName");
          boolean muted = app.mediaCommander.mute;
          if (!muted && !getPageAudioMuteSetting()) {
            float level = (float)p.getPropertyValueDouble("fadeBkgndAudio");
            if (app.mediaCommander.getBackground() != null)
              app.mediaCommander.getBackground().fadeTo(level);
          }
          RichTextLaunch.launchMovieFile(app.parentFrame.getParentFrame(),
                                         projUtils.getProjectObjectFolder() +
                                         File.separatorChar + link,
                                         app.autoRun,
                                         p.getPropertyValueBoolean(
                                             "muteMovieAudio"));
          if (!muted && !getPageAudioMuteSetting())
            app.startAudio();
        }
      }
    }
  }

  /**
   * Lists the fileName of each image and video placed directly on the current page, one per line;
   * objects inside groups are not listed.
   */
  public String listObjects() {
    StringBuffer str = new StringBuffer("");
    List<PageObject> objList = components[currentPage].getPageObjects();
    for (Iterator<PageObject> i = objList.iterator(); i.hasNext(); ) {
      PageObject obj = i.next();
      if (obj instanceof ImageObject) {
        String imgStr = obj.getPropertyValue("fileName");
        str.append(imgStr + "\n");
      }
      if (obj instanceof VideoObject) {
        String imgStr = obj.getPropertyValue("fileName");
        str.append(imgStr + "\n");
      }
    }
    return str.toString();
  }

  /**
   * After this, members that read the page array, event list or viewer throw NullPointerException,
   * and processProject cannot rebuild because the page list is gone, so it must be the last call.
   */
  public void cleanUp() {
    events = null;
    components = null;
    app = null;
    projComponentList = null;
    project = null;
    projUtils = null;
    root = null;
  }
}
