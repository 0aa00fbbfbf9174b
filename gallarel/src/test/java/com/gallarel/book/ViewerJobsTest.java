package com.gallarel.book;

import static com.gallarel.EditorFixture.find;
import static com.gallarel.EditorFixture.findDialog;
import static com.gallarel.EditorFixture.onEdt;
import static com.gallarel.EditorFixture.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.framework.RuntimeViewer;
import com.gallarel.model.LinkObject;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.util.Res;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.security.Permission;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The viewer's own jobs, each run from its navigation panel (or the page, for links) on an album
 * opened as ViewerTest opens one.
 */
public class ViewerJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Project project;

    private BookViewer viewer;

    /** The table of contents goes to the page picked in it. */
    @Test(timeout = 60000)
    public void contentsGoToThePagePicked() throws Exception {
        open(3, false);
        click(viewer.np.menuBtn);
        final Dialog contents = findDialog(EditorFixture.TIMEOUT, Res.get("ContentsTitle"));
        // rows: the Pages section, then its pages
        onEdt(() -> find(contents, JTree.class, t -> true).setSelectionRow(3));
        press(contents, Res.get("OK"));
        waitForPage(2);
    }

    /** Closing the table of contents by its window leaves the page as Cancel does. */
    @Test(timeout = 60000)
    public void contentsClosedByItsWindowStayOnThePage() throws Exception {
        open(3, false);
        click(viewer.np.menuBtn);
        final Dialog contents = findDialog(EditorFixture.TIMEOUT, Res.get("ContentsTitle"));
        onEdt(() -> {
            find(contents, JTree.class, t -> true).setSelectionRow(3);
            contents.dispatchEvent(new WindowEvent(contents, WindowEvent.WINDOW_CLOSING));
        });
        waitFor(() -> onEdt(() -> contents.isShowing() ? null : Boolean.TRUE));
        assertEquals(ViewerFixture.id(project, 0), onEdt(() -> viewer.bookCommander.getCurrentPageID()));
    }

    /** The settings set the slide show's time per page and whether narration holds a page. */
    @Test(timeout = 60000)
    public void settingsTakeEffectInTheSlideShow() throws Exception {
        project = ViewerFixture.newAlbum(folder.newFolder("album"), 2);
        ViewerFixture.page(project, 0).setPropertyValue("pageNarration", "narration.wav");
        viewer = ViewerFixture.start(project, false);
        click(viewer.np.settingsBtn);
        final Window settings = waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof SettingsDialog && w.isShowing())
                    return w;
            return null;
        });
        onEdt(() -> {
            find(settings, JSpinner.class, s -> true).setValue(3);
            find(settings, JCheckBox.class, b -> b.getText().equals(Res.get("SettingsDialog.AutoPlayPageNarration")))
                .setSelected(false);
        });
        press(settings, Res.get("OK"));
        onEdt(() -> viewer.np.playBtn.doClick());
        assertEquals(3000, BookViewer.timer.getDelay());
        // the first page's narration no longer holds the show there
        assertTrue(BookViewer.timer.isRunning());
    }

    /** History back and forward retrace the pages visited. */
    @Test(timeout = 60000)
    public void historyGoesBackAndForward() throws Exception {
        open(3, false);
        onEdt(() -> {
            viewer.np.fwdBtn.doClick();
            viewer.np.fwdBtn.doClick();
            viewer.np.histBackBtn.doClick();
        });
        assertEquals(ViewerFixture.id(project, 1), viewer.bookCommander.getCurrentPageID());
        onEdt(() -> viewer.np.histBackBtn.doClick());
        assertEquals(ViewerFixture.id(project, 0), viewer.bookCommander.getCurrentPageID());
        onEdt(() -> viewer.np.histFwdBtn.doClick());
        assertEquals(ViewerFixture.id(project, 1), viewer.bookCommander.getCurrentPageID());
        // the page left by the forward step is in the back history again
        onEdt(() -> viewer.np.histBackBtn.doClick());
        assertEquals(ViewerFixture.id(project, 0), viewer.bookCommander.getCurrentPageID());
    }

    /** Asked for at the start, the slide show turns the pages by itself until stopped. */
    @Test(timeout = 60000)
    public void slideShowTurnsThePages() throws Exception {
        project = ViewerFixture.newAlbum(folder.newFolder("album"), 3);
        project.setPropertyValueInt("preview.SlideDuration", 300);
        viewer = ViewerFixture.start(project, true);
        waitForPage(1);
        waitForPage(2);
        onEdt(() -> viewer.np.playBtn.doClick());
        assertFalse(viewer.autoRun);
        assertEquals(null, BookViewer.timer);
    }

    /**
     * A page's music and narration go to the media commander as the page shows; the music button
     * mutes the viewer's sound and the volume buttons set its level.
     */
    @Test(timeout = 60000)
    public void mediaOfThePages() throws Exception {
        project = ViewerFixture.newAlbum(folder.newFolder("album"), 2);
        Page page = ViewerFixture.page(project, 1);
        page.setPropertyValue("backgroundSound", "music.wav");
        page.setPropertyValue("backgroundSoundName", "music.wav");
        page.setPropertyValue("pageNarration", "narration.wav");
        viewer = ViewerFixture.start(project, false);
        onEdt(() -> {
            viewer.np.fwdBtn.doClick();
            viewer.np.musicBtn.doClick();
            viewer.np.volUpBtn.doClick();
        });
        assertEquals(ViewerFixture.id(project, 1), viewer.bookCommander.getCurrentPageID());
        assertTrue(viewer.mediaCommander.mute);
        assertEquals(0.9f, viewer.mediaCommander.volume, 0.001f);
    }

    /** A page link goes to its page; a web link hands its address to the shell. */
    @Test(timeout = 60000)
    public void linksGoToTheirPageOrWebPage() throws Exception {
        project = ViewerFixture.newAlbum(folder.newFolder("album"), 3);
        Page page = ViewerFixture.page(project, 0);
        addLink(page, LinkObject.webType, "http://example.org/trip", new Rectangle(50, 50, 100, 80));
        addLink(page, LinkObject.pageType, ViewerFixture.id(project, 2), new Rectangle(250, 260, 100, 80));
        viewer = ViewerFixture.start(project, false);
        int before = EditorFixture.rundll32Calls().size();

        clickPage(300, 300);
        waitForPage(2);
        onEdt(() -> viewer.np.histBackBtn.doClick());
        clickPage(100, 90);
        waitFor(() -> EditorFixture.rundll32Calls().size() > before ? Boolean.TRUE : null);
        assertEquals("url.dll,FileProtocolHandler\thttp://example.org/trip",
            EditorFixture.rundll32Calls().get(before));
    }

    /** The exit button closes the viewer and ends the program. */
    @Test(timeout = 60000)
    public void exitButtonQuits() throws Exception {
        open(1, false);
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        String exit = null;
        try {
            SwingUtilities.invokeAndWait(() -> viewer.np.exitBtn.doClick());
        } catch (java.lang.reflect.InvocationTargetException e) {
            exit = e.getCause().getMessage();
        } finally {
            System.setSecurityManager(old);
        }
        assertEquals("exit 0", exit);
        assertFalse(BookViewer.bookViewerRunning);
        assertFalse(((java.awt.Component) RuntimeViewer.ybi).isVisible());
    }

    @After
    public void closeViewer() {
        ViewerFixture.close();
    }

    private void open(int pages, boolean slideShow) throws Exception {
        project = ViewerFixture.newAlbum(folder.newFolder("album"), pages);
        viewer = ViewerFixture.start(project, slideShow);
    }

    /** A link as the link editor makes one: its type, its target and its box on the page. */
    private static void addLink(Page page, int type, String link, Rectangle box) {
        LinkObject object = new LinkObject(page);
        object.setPropertyValueInt(BookDefines.ToolTipType, type);
        object.setPropertyValue(BookDefines.ToolTipLink, link);
        object.setBoundary(box);
        page.addPageObject(object);
    }

    /** Presses a button that opens a modal dialog, without waiting for it. */
    private static void click(final AbstractButton button) {
        SwingUtilities.invokeLater(() -> button.doClick());
    }

    /** A left click on the page at x, y. */
    private void clickPage(int x, int y) throws Exception {
        onEdt(() -> {
            BookPanel panel = viewer.bookPanel;
            long now = System.currentTimeMillis();
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_MASK, x, y,
                1, false, MouseEvent.BUTTON1));
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, now, InputEvent.BUTTON1_MASK, x, y,
                1, false, MouseEvent.BUTTON1));
        });
    }

    private void waitForPage(final int index) throws Exception {
        final String id = ViewerFixture.id(project, index);
        waitFor(() -> onEdt(() -> id.equals(viewer.bookCommander.getCurrentPageID()) ? Boolean.TRUE : null));
    }

    /** Polls until the condition gives a value other than null, and returns it. */
    private static <T> T waitFor(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
        T value;
        while ((value = condition.call()) == null) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(100);
        }
        return value;
    }
}
