package com.gallarel.ui.actions;

import static org.junit.Assert.assertEquals;

import com.gallarel.EditorFixture;
import com.gallarel.dlog.PreferencesDialog;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.util.Res;

import java.awt.Dialog;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JCheckBox;

import org.junit.Test;

/**
 * Edit ▸ Preferences: the dialog's settings are applied and written to the preferences file on
 * OK, and left as they were on Cancel.
 */
public class PreferencesActionTest {

	@Test
	public void okAppliesTheGridSettingAndWritesItToThePreferencesFile() throws Exception {
		EditorFixture.start();
		boolean before = ProjectCanvas.showGrid;

		answerWithGridToggled(Res.get("OK"));

		assertEquals(!before, ProjectCanvas.showGrid);
		assertEquals(String.valueOf(!before), savedPreferences().getProperty("ShowGrid"));
	}

	@Test
	public void cancelKeepsTheSettings() throws Exception {
		EditorFixture.start();
		boolean before = ProjectCanvas.showGrid;
		String saved = savedPreferences().getProperty("ShowGrid");

		answerWithGridToggled(Res.get("Cancel"));

		assertEquals(before, ProjectCanvas.showGrid);
		assertEquals(saved, savedPreferences().getProperty("ShowGrid"));
	}

	/** Runs the action as the menu item does, ticks Show Guides and leaves with the button. */
	private static void answerWithGridToggled(final String button) throws Exception {
		Thread answers = EditorFixture.answer(() -> {
			Dialog dlg = EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("AppName"));
			if (!(dlg instanceof PreferencesDialog)) {
				throw new IllegalStateException("no preferences dialog: " + dlg);
			}
			EditorFixture.onEdt(() -> EditorFixture.find(dlg, JCheckBox.class,
					b -> Res.get("Item_ShowGrid").equals(b.getText())).doClick());
			EditorFixture.press(dlg, button);
			return null;
		});
		EditorFixture.onEdt(() -> ActionFactory.getAction(PreferencesAction.class).doAction());
		answers.interrupt();
	}

	private static Properties savedPreferences() throws Exception {
		Properties prefs = new Properties();
		File file = new File(System.getProperty("user.home"), Res.get("MainPrefsFile"));
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				prefs.load(in);
			}
		}
		return prefs;
	}
}
