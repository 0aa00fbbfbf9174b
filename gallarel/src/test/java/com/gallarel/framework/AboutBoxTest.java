/*
 * Checks that About, chosen from the main window's menu item, opens the about box and that OK
 * closes it. The box is found by its title, which is built from the same resources the program
 * uses.
 */
package com.gallarel.framework;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.framework.ui.AboutBox;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Dialog;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Help ▸ About shows the about box with the program's name and version, and OK closes it.
 */
public class AboutBoxTest {

	@Test
	public void aboutMenuItemShowsTheAboutBox() throws Exception {
		final AppFrame frame = (AppFrame) EditorFixture.start().getFrame();
		// Queued because the about box is modal and clicking on the test thread would block.
		SwingUtilities.invokeLater(() -> frame.miAbout.doClick());
		String title = Utility.buildString(Res.get("Abt_Title"),
				Utility.formatResAll("MainWindowName", "AppName", "BuilderVersion"));
		Dialog box = EditorFixture.findDialog(EditorFixture.TIMEOUT, title);
		assertNotNull("no about box", box);
		assertTrue(box instanceof AboutBox);
		// The press returns after the box has closed, so the check below sees it hidden.
		EditorFixture.press(box, Res.get("OK"));
		assertFalse(box.isShowing());
	}
}
