package com.gallarel.book;

import com.gallarel.Viewer;
import com.gallarel.framework.RuntimeViewer;
import com.gallarel.model.Category;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.security.EncryptProjectFile;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.NavigationUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test fixture for the viewer: makes an album in the program's model, encrypts it as the
 * interactive export does, and starts the viewer on it, answering its start questions.
 */
final class ViewerFixture {

    private static final String ARCH = System.getProperty("os.arch");

    private static Thread answerer;

    private ViewerFixture() {
    }

    /**
     * An album in the folder with the given number of pages, each with an id and a page image of
     * a colour of its own.
     */
    static Project newAlbum(File dir, int pages) throws Exception {
        Project project = ProjectUtils.createEmptyProject();
        project.setProjectFileName(new File(dir, "album.xml").getAbsolutePath());
        Category category = (Category) project.getSubComponents().get(0);
        for (int i = 0; i < pages; i++) {
            Page page = new Page("Page " + (i + 1), category, true);
            String id = project.generateUniquePageId();
            page.setPropertyValue("id", id);
            project.addToPageIdTable(id);
            // the page image the editor keeps for each page
            BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            g.setColor(Color.getHSBColor(i / (float) pages, 1f, 1f));
            g.fillRect(0, 0, 200, 150);
            g.dispose();
            File imageFile = new File(project.projUtils.getProjectObjectFolder(), "page" + i + ".png");
            ImageIO.write(image, "png", imageFile);
            page.setPropertyValue("pageimage", imageFile.getName());
            category.addSubComponent(page);
        }
        return project;
    }

    /** The album's page at the index. */
    static Page page(Project project, int index) {
        ProjectComponent category = project.getSubComponents().get(0);
        return (Page) category.getSubComponents().get(index);
    }

    /** The id of the album's page at the index. */
    static String id(Project project, int index) {
        return page(project, index).getPropertyValue("id");
    }

    /**
     * Saves the album with its navigation set, encrypts it into memview.sv4 beside it and starts
     * the viewer on that, answering the slide show question as asked. Returns the book viewer.
     */
    static BookViewer start(Project project, boolean slideShow) throws Exception {
        File dir = new File(project.getProjectFileName()).getParentFile();
        NavigationUtils.createNavigationDir(project, null);
        File albumFile = new File(dir, "album.zip");
        ProjectUtils.saveProjectToZipFile(project, albumFile, false);
        File viewerFile = new File(dir, "memview.sv4");
        EncryptProjectFile.encryptProjectFile(albumFile.getAbsolutePath(), viewerFile.getAbsolutePath());

        answerDialogs(slideShow, Thread.currentThread());
        // as on a host where the viewer's QuickTime check passes
        System.setProperty("os.arch", "x86");
        Viewer.main(new String[] { viewerFile.getAbsolutePath() });
        return RuntimeViewer.ybi.getBookViewer();
    }

    /** Closes the viewer's window and clears what the viewer keeps in statics. */
    static void close() {
        if (answerer != null)
            answerer.interrupt();
        System.setProperty("os.arch", ARCH);
        if (RuntimeViewer.ybi != null && RuntimeViewer.ybi.getBookViewer() != null)
            RuntimeViewer.ybi.getBookViewer().stopAutoRun();
        if (RuntimeViewer.frame != null)
            RuntimeViewer.frame.dispose();
        RuntimeViewer.frame = null;
        RuntimeViewer.ybi = null;
        ErrorHandler.setRuntime(false);
    }

    /**
     * Answers the viewer's start questions (the slide show as asked, the current screen size) and
     * closes message dialogs, as a user would.
     */
    private static void answerDialogs(final boolean slideShow, final Thread starter) {
        answerer = new Thread() {
            public void run() {
                while (!isInterrupted()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            for (Window window : Window.getWindows()) {
                                if (window instanceof JDialog && window.isShowing()
                                    && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane
                                    && waitsInModalLoop(starter)) {
                                    JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                                    if (pane.getOptions() != null)
                                        pane.setValue(pane.getOptions()[0]);
                                    else if (pane.getOptionType() == JOptionPane.YES_NO_OPTION)
                                        pane.setValue(slideShow ? JOptionPane.YES_OPTION : JOptionPane.NO_OPTION);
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

    /**
     * False while the thread is showing a dialog but has not yet begun to wait in its modal loop:
     * the viewer asks its start questions from the starting thread, and a dialog hidden in that
     * gap leaves the thread waiting for good.
     */
    private static boolean waitsInModalLoop(Thread thread) {
        for (StackTraceElement frame : thread.getStackTrace()) {
            if (frame.getClassName().equals("java.awt.WaitDispatchSupport"))
                return thread.getState() == Thread.State.WAITING;
            if (frame.getClassName().equals("java.awt.Dialog"))
                return false;
        }
        return true;
    }
}
