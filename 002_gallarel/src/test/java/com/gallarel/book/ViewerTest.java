package com.gallarel.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallarel.Viewer;
import com.gallarel.framework.RuntimeViewer;
import com.gallarel.model.Category;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectUtils;
import com.gallarel.security.EncryptProjectFile;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.NavigationUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ViewerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String arch = System.getProperty("os.arch");

    private volatile boolean answering = true;

    /**
     * The viewer opens an album encrypted as the interactive export encrypts it, shows its first
     * page and turns to the next with the navigation panel's forward button.
     */
    @Test(timeout = 120000)
    public void viewerOpensAnAlbum() throws Exception {
        answerDialogs();
        File dir = folder.newFolder("album");
        Project project = ProjectUtils.createEmptyProject();
        project.setProjectFileName(new File(dir, "album.xml").getAbsolutePath());
        Category pages = (Category) project.getSubComponents().get(0);
        List<String> ids = new ArrayList<String>();
        Color[] colors = { Color.RED, Color.BLUE };
        for (int i = 0; i < colors.length; i++) {
            Page page = new Page("Page " + (i + 1), pages, true);
            String id = project.generateUniquePageId();
            page.setPropertyValue("id", id);
            project.addToPageIdTable(id);
            // the page image the editor keeps for each page
            BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            g.setColor(colors[i]);
            g.fillRect(0, 0, 200, 150);
            g.dispose();
            File imageFile = new File(project.projUtils.getProjectObjectFolder(), "page" + i + ".png");
            ImageIO.write(image, "png", imageFile);
            page.setPropertyValue("pageimage", imageFile.getName());
            pages.addSubComponent(page);
            ids.add(id);
        }
        NavigationUtils.createNavigationDir(project, null);
        File albumFile = new File(dir, "album.zip");
        ProjectUtils.saveProjectToZipFile(project, albumFile, false);
        File viewerFile = new File(dir, "memview.sv4");
        EncryptProjectFile.encryptProjectFile(albumFile.getAbsolutePath(), viewerFile.getAbsolutePath());

        // as on a host where the viewer's QuickTime check passes
        System.setProperty("os.arch", "x86");
        Viewer.main(new String[] { viewerFile.getAbsolutePath() });

        final BookViewer bookViewer = RuntimeViewer.ybi.getBookViewer();
        assertTrue(bookViewer.isShowing());
        assertEquals(ids.get(0), bookViewer.bookCommander.getCurrentPageID());
        assertTrue(bookViewer.np instanceof AppNavigationPanel);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                bookViewer.np.fwdBtn.doClick();
            }
        });
        assertEquals(ids.get(1), bookViewer.bookCommander.getCurrentPageID());
    }

    /**
     * Answers the viewer's start questions (no slide show, the current screen size) and closes
     * message dialogs, as a user would.
     */
    private void answerDialogs() {
        Thread answerer = new Thread() {
            public void run() {
                while (answering) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            for (Window window : Window.getWindows()) {
                                if (window instanceof JDialog && window.isShowing()
                                    && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
                                    JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                                    if (pane.getOptions() != null)
                                        pane.setValue(pane.getOptions()[0]);
                                    else if (pane.getOptionType() == JOptionPane.YES_NO_OPTION)
                                        pane.setValue(JOptionPane.NO_OPTION);
                                    else
                                        pane.setValue(JOptionPane.OK_OPTION);
                                }
                            }
                        }
                    });
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        answerer.setDaemon(true);
        answerer.start();
    }

    @After
    public void closeViewer() {
        answering = false;
        System.setProperty("os.arch", arch);
        if (RuntimeViewer.frame != null)
            RuntimeViewer.frame.dispose();
        RuntimeViewer.frame = null;
        RuntimeViewer.ybi = null;
        ErrorHandler.setRuntime(false);
    }
}
