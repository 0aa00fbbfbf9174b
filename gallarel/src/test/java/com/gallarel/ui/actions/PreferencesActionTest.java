package com.gallarel.ui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.dlog.PreferencesDialog;
import com.gallarel.framework.Builder;
import com.gallarel.model.Project;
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
import javax.swing.JRadioButton;
import javax.swing.JSpinner;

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

	/**
	 * A new horizontal ruler size marks the album changed even when the vertical size it is
	 * linked to rounds to the value it had.
	 */
	@Test
	public void aNewHorizontalRulerSizeAloneMarksTheAlbumChanged() throws Exception {
		// a landscape album, whose horizontal ruler is longer than its vertical one
		EditorFixture.closeAlbum();
		Thread answers = EditorFixture.answer(() -> {
			Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("AppName"));
			EditorFixture.onEdt(() -> EditorFixture.find(d, JRadioButton.class,
					b -> Res.get("Dir_Landscape").equals(b.getText())).doClick());
			EditorFixture.press(d, Res.get("OK"));
			EditorFixture.press(EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("TemplateSelect")), Res.get("OK"));
			return null;
		});
		EditorFixture.onEdt(() -> ActionFactory.getAction(FromScratchAction.class).doAction());
		answers.interrupt();
		Project project = Builder.mainDialog.getCommander().project;
		Prefs.getInstance().setProperty("RulerUnits", "0"); // inches, in steps of a tenth
		final double[] next = new double[1];
		// First OK: the horizontal size is set to one whose next step down leaves the vertical
		// size as it is, and both are written.
		answer(Res.get("OK"), dlg -> {
			JSpinner h = EditorFixture.find(dlg, JSpinner.class, s -> true);
			JSpinner v = EditorFixture.find(dlg, JSpinner.class, s -> s != h);
			// a first step down makes the vertical size follow the horizontal one
			Object value = h.getModel().getPreviousValue();
			h.setValue(value);
			Object down;
			while ((down = h.getModel().getPreviousValue()) != null) {
				Object before = v.getValue();
				h.setValue(down);
				if (before.equals(v.getValue())) {
					next[0] = (Double) down;
					h.setValue(value);
					return;
				}
				value = down;
			}
		});
		assertTrue("no step keeps the vertical size", next[0] > 0);
		Builder.mainDialog.getCommander().projectDirty = false;

		answer(Res.get("OK"), dlg -> EditorFixture.find(dlg, JSpinner.class, s -> true).setValue(next[0]));

		assertEquals(next[0], project.getPropertyValueDouble("ruler_H_Size"), 0.0);
		assertTrue(Builder.mainDialog.getCommander().projectDirty);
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
