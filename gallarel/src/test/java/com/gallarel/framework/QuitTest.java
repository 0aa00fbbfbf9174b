/*
 * Quits by sending a WINDOW_CLOSING event to the main frame. EditorFixture.answered is given the
 * prompt titles and buttons. The test then checks the exit code, that the frame is hidden and the
 * author saved in the album file. A replacement security manager turns System.exit into a recorded
 * code plus an exception, and the test polls that shared array until a code arrives or the timeout
 * passes.
 */
package com.gallarel.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.gallarel.EditorFixture;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectUtils;
import com.gallarel.util.Res;

import java.awt.event.WindowEvent;
import java.io.File;
import java.security.Permission;

import javax.swing.JFrame;
import javax.swing.UIManager;

import org.junit.Test;

/**
 * Quitting by closing the main window: the changed album is saved and the program ends.
 */
public class QuitTest {

	@Test
	public void closingTheWindowSavesTheAlbumAndEndsTheProgram() throws Exception {
		Project p = EditorFixture.newAlbum("Quitting");
		p.setPropertyValue("author", "Di");
		// -1 means no exit yet; the wait below ends only once checkExit stores a code of zero or
		// more.
		final int[] status = {-1};
		// The program ends with System.exit; here the exit is recorded instead.
		System.setSecurityManager(new SecurityManager() {
			// Left empty so every other permission is allowed and only exiting is intercepted.
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int code) {
				status[0] = code;
				// Throwing keeps System.exit from ending the JVM running the tests.
				throw new SecurityException("exit " + code);
			}
		});
		JFrame frame = Builder.mainDialog.getFrame();
		EditorFixture.answered(() -> {
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			return null;
		}, "Quitting", UIManager.getString("OptionPane.yesButtonText"), Res.get("NewAlbumDlgTitle"), Res.get("OK"));
		long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
		while (status[0] < 0 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		// Removed before the assertions, so a failed assertion still leaves exits working for
		// later tests.
		System.setSecurityManager(null);
		assertEquals(0, status[0]);
		assertFalse(frame.isShowing());
		// Reads the album back from its zip file, so the check sees what was written to disk.
		Project saved = ProjectUtils.createProjectFromZipFile(new File(p.getProjectFileName()));
		assertEquals("Di", saved.getPropertyValue("author"));
	}
}
