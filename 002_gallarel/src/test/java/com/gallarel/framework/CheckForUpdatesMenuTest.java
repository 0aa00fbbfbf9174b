package com.gallarel.framework;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;

import java.awt.Dialog;
import java.text.MessageFormat;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Help ▸ Check for Updates runs the update check, and the check offered at start comes again 30
 * days after it was answered.
 */
public class CheckForUpdatesMenuTest {

	private static final long DAY = 86400000L;

	@Test
	public void menuItemRunsTheUpdateCheck() throws Exception {
		final AppFrame frame = (AppFrame) EditorFixture.start().getFrame();
		SwingUtilities.invokeLater(() -> frame.miGetUpdates.doClick());
		Dialog dlg = EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("AppName"));
		assertNotNull("the update check said nothing", dlg);
		Object message = EditorFixture.onEdt(() -> EditorFixture.find(dlg, JOptionPane.class, p -> true).getMessage());
		String appName = Res.get("AppName");
		// What it says depends on what answers at VersionURL; each is the check's own answer.
		assertTrue(String.valueOf(message), Arrays.asList(MessageFormat.format(Res.get("UpToDate"), appName),
				MessageFormat.format(Res.get("UpdateAvailable"), appName), Res.get("NoUpdateFound")).contains(message));
		EditorFixture.press(dlg, EditorFixture.onEdt(() -> EditorFixture.find(dlg, javax.swing.JButton.class,
				b -> true).getText()));
	}

	@Test
	public void aDueCheckPutOffIsOfferedAgainIn30Days() throws Exception {
		final MainDialog app = EditorFixture.start();
		Prefs.getInstance().setProperty("NextUpdate", "1");
		long start = System.currentTimeMillis();
		SwingUtilities.invokeLater(() -> app.checkTimeForUpdate());
		Dialog dlg = EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("CheckForUpdateTitle"));
		assertNotNull("a due update check was not offered", dlg);
		EditorFixture.press(dlg, Res.get("CheckLater"));
		long next = Long.parseLong(Prefs.getInstance().getProperty("NextUpdate"));
		assertTrue(next >= start + 30 * DAY && next <= System.currentTimeMillis() + 30 * DAY);
	}
}
