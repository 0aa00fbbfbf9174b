package com.gallarel.ui.actions;

import static org.junit.Assert.assertEquals;

import com.gallarel.EditorFixture;
import com.gallarel.dlog.PreferencesDialog;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JList;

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

	@Test
	public void aMessageTurnedOffIsListedAndOkTurnsItBackOn() throws Exception {
		EditorFixture.start();
		// as the small-photo warning's "don't show this again" box stores it
		Prefs.getInstance().setProperty("SmallPhotoAddKey", "true");

		answer(Res.get("OK"), dlg -> {
			JList list = EditorFixture.find(dlg, JList.class, l -> l.getModel().getSize() > 0
					&& l.getModel().getElementAt(0) instanceof JCheckBox);
			for (int i = 0; list != null && i < list.getModel().getSize(); i++) {
				if ("SmallPhotoAddKey".equals(((JCheckBox) list.getModel().getElementAt(i)).getName())) {
					Rectangle row = list.getCellBounds(i, i);
					list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, 0, row.x + 5, row.y + 5, 1, false));
				}
			}
		});

		assertEquals("false", Prefs.getInstance().getProperty("SmallPhotoAddKey"));
		assertEquals("false", savedPreferences().getProperty("SmallPhotoAddKey"));
	}

	/** Runs the action as the menu item does, ticks Show Guides and leaves with the button. */
	private static void answerWithGridToggled(final String button) throws Exception {
		answer(button, dlg -> EditorFixture.find(dlg, JCheckBox.class,
				b -> Res.get("Item_ShowGrid").equals(b.getText())).doClick());
	}

	/** Runs the action as the menu item does, makes the change in its dialog and leaves with the button. */
	private static void answer(final String button, final Consumer<Dialog> change) throws Exception {
		Thread answers = EditorFixture.answer(() -> {
			// the dialog titles itself Preferences; the title the action hands it is the program's name
			Dialog dlg = EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("Preferences"), Res.get("AppName"));
			if (!(dlg instanceof PreferencesDialog)) {
				throw new IllegalStateException("no preferences dialog: " + dlg);
			}
			EditorFixture.onEdt(() -> change.accept(dlg));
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
