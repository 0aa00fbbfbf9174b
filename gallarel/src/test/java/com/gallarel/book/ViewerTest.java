package com.gallarel.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallarel.model.Project;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ViewerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The viewer opens an album encrypted as the interactive export encrypts it, shows its first
     * page and turns to the next with the navigation panel's forward button.
     */
    @Test(timeout = 120000)
    public void viewerOpensAnAlbum() throws Exception {
        Project project = ViewerFixture.newAlbum(folder.newFolder("album"), 2);
        final BookViewer bookViewer = ViewerFixture.start(project, false);

        assertTrue(bookViewer.isShowing());
        assertEquals(ViewerFixture.id(project, 0), bookViewer.bookCommander.getCurrentPageID());
        assertTrue(bookViewer.np instanceof AppNavigationPanel);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                bookViewer.np.fwdBtn.doClick();
            }
        });
        assertEquals(ViewerFixture.id(project, 1), bookViewer.bookCommander.getCurrentPageID());
    }

    @After
    public void closeViewer() {
        ViewerFixture.close();
    }
}
