package com.gallarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.util.Res;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Starts the editor the way the launcher does and checks that its main window comes up with its
 * menus and content and offers the starting points.
 */
public class GallarelStartTest {

	private static final long TIMEOUT = 120000;

	@Test
	public void mainWindowComesUpWithStartingPoints() throws Exception {
		// The settings file goes to a fresh home folder rather than the user's.
		File home = Files.createTempDirectory("gallarel-home").toFile();
		System.setProperty("user.home", home.getAbsolutePath());

		// Builder ends the process when the main window cannot be made, so it runs on its own
		// thread and the test waits for the window instead.
		Thread launcher = new Thread(new Runnable() {
			public void run() {
				Gallarel.main(new String[0]);
			}
		}, "launcher");
		launcher.setDaemon(true);
		launcher.start();

		JFrame frame = waitForFrame();
		assertNotNull("the main window did not come up", frame);
		try {
			assertEquals(Gallarel.MAIN_CLASS, frame.getClass().getName());
			assertTrue("no menus", frame.getJMenuBar().getMenuCount() > 5);
			MainDialog main = Builder.mainDialog;
			assertNotNull(main.getCanvas());
			assertNotNull(main.getProjTree());
			assertNotNull(main.getPageTable());
			assertNotNull(main.getAlbumEditPanel());
			assertTrue("the canvas is not shown", main.getCanvas().isShowing()
					|| !main.isCanvasMaximized());
			assertTrue("the page table is not shown", main.getPageTable().getJList().isShowing());
			assertNotNull("the starting points are not offered", waitForStartingPoints(frame));
		} finally {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					for (Window w : Window.getWindows()) {
						w.dispose();
					}
				}
			});
		}
	}

	private JFrame waitForFrame() throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (System.currentTimeMillis() < end) {
			if (Builder.mainDialog != null && Builder.mainDialog.getFrame().isShowing()) {
				return Builder.mainDialog.getFrame();
			}
			Thread.sleep(200);
		}
		return null;
	}

	private JDialog waitForStartingPoints(JFrame frame) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (System.currentTimeMillis() < end) {
			for (Window w : frame.getOwnedWindows()) {
				if (w instanceof JDialog && w.isShowing()
						&& Res.get("dialog.startingPoints.title").equals(((JDialog) w).getTitle())) {
					return (JDialog) w;
				}
			}
			Thread.sleep(200);
		}
		return null;
	}
}
