/*
 * Drives the commander's album jobs through their dialogs, the main window's hidden keys and the
 * recent-files menu. Each test first makes an album, most of them saving it once. Answer threads
 * are started before any step that shows modal dialogs, and these work the file dialogs, choosers
 * and confirmations. The tests then check the files written and the album the commander has open.
 */
package com.gallarel.framework;

import static com.gallarel.EditorFixture.answer;
import static com.gallarel.EditorFixture.answered;
import static com.gallarel.EditorFixture.choose;
import static com.gallarel.EditorFixture.find;
import static com.gallarel.EditorFixture.findDialog;
import static com.gallarel.EditorFixture.onEdt;
import static com.gallarel.EditorFixture.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectUtils;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.SaveAlbumAction;
import com.gallarel.util.Res;

import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import org.junit.Test;

/**
 * The album jobs the commander carries out: Save As, back up and restore, restoring an earlier
 * save, saving as a theme and opening a recent album.
 */
public class AlbumCommanderTest {

	/**
	 * Button and title texts come from the look-and-feel defaults, so they match the dialogs in
	 * any locale.
	 */
	private static final String YES = UIManager.getString("OptionPane.yesButtonText");
	private static final String OPEN = UIManager.getString("FileChooser.openDialogTitleText");

	private static AppCommander commander() {
		return Builder.mainDialog.getCommander();
	}

	/** A new album, saved once under its own name, with the given author. */
	private static Project savedAlbum(String name, String author) throws Exception {
		Project p = EditorFixture.newAlbum(name);
		p.setPropertyValue("author", author);
		// Saving a new album asks for its details once; that dialog is answered with OK.
		answered(() -> ActionFactory.getAction(SaveAlbumAction.class).doAction(),
				Res.get("NewAlbumDlgTitle"), Res.get("OK"));
		return p;
	}

	/** Presses a key of the main window as the keyboard would, with the given modifiers. */
	private static void key(int code, int modifiers) throws Exception {
		Window frame = Builder.mainDialog.getFrame();
		// Only a key release is sent; the hidden shortcuts tested here are expected to act on it.
		onEdt(() -> frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_RELEASED,
				System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED)));
	}

	@Test
	public void saveAsCopiesTheAlbumUnderTheChosenName() throws Exception {
		File old = new File(savedAlbum("Original", "Ann").getProjectFileName());
		answer(() -> {
			// The save file dialog has an empty title; setting a name and hiding it returns that
			// name to the waiting caller.
			FileDialog fd = (FileDialog) findDialog(EditorFixture.TIMEOUT, "");
			onEdt(() -> {
				fd.setFile("Copy");
				fd.setVisible(false);
			});
			return null;
		});
		// Save As must show a confirmation titled with the album's name, answered Yes.
		assertTrue(answered(() -> commander().doSaveAs(), "Original", YES));
		// The copy gets its own folder beside the original's, for example Original/Original plus
		// the extension, and Copy/Copy plus the extension.
		File copy = new File(old.getParentFile().getParentFile(), "Copy/Copy" + Res.get("project_ext"));
		assertEquals(copy, commander().projectFile);
		assertTrue(copy.isFile());
		assertTrue(old.isFile());
		// The copy carries the album's other files, not only the album file.
		assertTrue(new File(copy.getParentFile(), "Navigation/base.png").isFile());
	}

	@Test
	public void backUpAndRestoreBringTheAlbumBackAsANewAlbum() throws Exception {
		File album = new File(savedAlbum("Kept", "Bo").getProjectFileName()).getParentFile();
		// Backups are written to the user's home folder, which the chooser picks.
		File home = new File(System.getProperty("user.home"));
		answer(() -> {
			Dialog d = findDialog(EditorFixture.TIMEOUT, Res.get("BackupProject"));
			// The browse button is the dialog's only button with an icon.
			JButton browse = onEdt(() -> find(d, JButton.class, b -> b.getIcon() != null));
			javax.swing.SwingUtilities.invokeLater(() -> browse.doClick());
			choose(findDialog(EditorFixture.TIMEOUT, OPEN), home);
			press(d, Res.get("BackupProject"));
			return null;
		});
		answered(() -> {
			commander().doProjectBackup();
			return null;
		}, UIManager.getString("OptionPane.messageDialogTitle"), Res.get("OK"));
		File[] backups = home.listFiles((dir, n) -> n.startsWith("Kept_") && n.endsWith(".bkp"));
		// The backup's name starts with the album name and an underscore and ends in ".bkp".
		assertEquals(1, backups.length);

		// Restore asks for two things in turn: first the backup file, then the folder to restore
		// into.
		answer(() -> {
			choose(findDialog(EditorFixture.TIMEOUT, "Choose the backup \".bkp\" file:"), backups[0]);
			choose(findDialog(EditorFixture.TIMEOUT, "Choose the \"restore to\" location:"), album.getParentFile());
			return null;
		});
		onEdt(() -> commander().doProjectRestore());
		File restored = commander().projectFile;
		assertNotNull("the restored album was not opened", restored);
		// The restored album gets a new folder whose name ends in "Restored", so it does not
		// overwrite the album it came from.
		assertTrue(restored.getParentFile().getName(), restored.getParentFile().getName().endsWith("Restored"));
		assertEquals("Bo", commander().project.getPropertyValue("author"));
		assertTrue(new File(restored.getParentFile(), "Navigation/base.png").isFile());
	}

	@Test
	public void restoreXmlOpensTheAlbumAsItWasAtAnEarlierSave() throws Exception {
		Project p = savedAlbum("Restorable", "first");
		File album = new File(p.getProjectFileName()).getParentFile();
		// A second save with a changed author, so that an earlier save exists to go back to.
		p.setPropertyValue("author", "second");
		onEdt(() -> ActionFactory.getAction(SaveAlbumAction.class).doAction());
		answer(() -> {
			choose(findDialog(EditorFixture.TIMEOUT, OPEN), album);
			Dialog d = findDialog(EditorFixture.TIMEOUT, Res.get("RestoreXmlDialog.BackupFiles"));
			// The list of earlier saves is found as the table with five rows; its first row is the
			// save that still has the first author.
			onEdt(() -> find(d, JTable.class, t -> t.getRowCount() == 5).setRowSelectionInterval(0, 0));
			press(d, Res.get("OK"));
			return null;
		});
		// Ctrl+Alt+R, the hidden key of the main window
		key(KeyEvent.VK_R, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK);
		// The album is reopened from its own file, now with the earlier save's contents.
		assertEquals(new File(album, album.getName() + Res.get("project_ext")), commander().projectFile);
		assertEquals("first", commander().project.getPropertyValue("author"));
	}

	@Test
	public void escapeInTheBackupListLeavesTheAlbumFileAsSaved() throws Exception {
		Project p = savedAlbum("Unrestored", "first");
		File album = new File(p.getProjectFileName()).getParentFile();
		p.setPropertyValue("author", "second");
		onEdt(() -> ActionFactory.getAction(SaveAlbumAction.class).doAction());
		answer(() -> {
			choose(findDialog(EditorFixture.TIMEOUT, OPEN), album);
			Dialog d = findDialog(EditorFixture.TIMEOUT, Res.get("RestoreXmlDialog.BackupFiles"));
			onEdt(() -> {
				find(d, JTable.class, t -> t.getRowCount() == 5).setRowSelectionInterval(0, 0);
				// Escape as the dialog's root pane binds it
				JRootPane root = ((JDialog) d).getRootPane();
				// Runs the action bound to Escape in the root pane's input map, as a key press
				// would, with a row already selected.
				root.getActionMap().get(root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
						.get(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)))
						.actionPerformed(new ActionEvent(root, ActionEvent.ACTION_PERFORMED, null));
			});
			return null;
		});
		// Ctrl+Alt+R, the hidden key of the main window
		key(KeyEvent.VK_R, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK);
		File file = new File(album, album.getName() + Res.get("project_ext"));
		// Read straight from the zip file, the album still holds the second save, so Escape
		// restored nothing.
		assertEquals("second", ProjectUtils.createProjectFromZipFile(file).getPropertyValue("author"));
	}

	@Test
	public void saveAsThemeWritesAThemeAndKeepsTheAlbumOpen() throws Exception {
		File album = new File(savedAlbum("Themed", "Cy").getProjectFileName());
		answered(() -> {
			// Ctrl+Shift+Alt+M, the hidden key of the main window
			key(KeyEvent.VK_M, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK | KeyEvent.ALT_DOWN_MASK);
			return null;
		}, "Export Album as Template", Res.get("OK"));
		// The theme is written under the home folder in two nested folders named after the album,
		// with an objects folder beside it.
		File theme = new File(System.getProperty("user.home"), "Themed/Themed/Themed.st1");
		assertTrue(theme.isFile());
		assertTrue(new File(theme.getParentFile(), "objects").isDirectory());
		// The album that was open stays the commander's current album.
		assertEquals(album, commander().projectFile);
	}

	@Test
	public void recentAlbumsOpenFromTheFileMenu() throws Exception {
		// A second album and a close leave the first only in the recent list; its menu item's
		// action command is the album file's path.
		File first = new File(EditorFixture.newAlbum("Recent").getProjectFileName());
		EditorFixture.newAlbum("Later");
		EditorFixture.closeAlbum();
		JMenuItem item = onEdt(() -> (JMenuItem) find(Builder.mainDialog.getRecentMenu().getPopupMenu(),
				JMenuItem.class, m -> first.getPath().equals(m.getActionCommand())));
		onEdt(() -> item.doClick());
		assertEquals(first, commander().projectFile);
	}
}
