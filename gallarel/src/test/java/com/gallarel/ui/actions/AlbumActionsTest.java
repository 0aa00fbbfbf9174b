/*
 * Runs the File and Arrange menu actions on the event thread against albums made through
 * EditorFixture.newAlbum. It answers the dialogs they open either from an answering thread started
 * beforehand or through answered, then checks the project's properties and its files and folders
 * on disk. All tests share the one running editor and its commander; each newAlbum replaces the
 * album left open by the one before. perform sets the action's event the way its menu item would,
 * and searchResult collects the message that Find Albums shows when it finishes.
 */
package com.gallarel.ui.actions;

import static com.gallarel.EditorFixture.answered;
import static com.gallarel.EditorFixture.choose;
import static com.gallarel.EditorFixture.find;
import static com.gallarel.EditorFixture.findDialog;
import static com.gallarel.EditorFixture.onEdt;
import static com.gallarel.EditorFixture.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectUtils;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * The album jobs of the File and Arrange menus, each run through the action its menu item calls
 * on an album made the way From Scratch makes one.
 */
public class AlbumActionsTest {

	/**
	 * Taken from the look and feel, so presses match the Yes button of option panes in whatever
	 * language the platform uses.
	 */
	private static final String YES = UIManager.getString("OptionPane.yesButtonText");

	/**
	 * Read afresh on each use, because opening, closing and making albums replace the commander's
	 * project.
	 */
	private static AppCommander commander() {
		return Builder.mainDialog.getCommander();
	}

	/** Runs an action with the event its menu item gives it, answering its dialogs as given. */
	private static void perform(Class<?> type, String... answers) throws Exception {
		ApplicationAction action = ActionFactory.getAction(type);
		answered(() -> {
			// The action's event is set before doAction, as its menu item would set it, with the
			// frame's root pane as the source.
			action.event = new ActionEvent(Builder.mainDialog.getFrame().getRootPane(), ActionEvent.ACTION_PERFORMED, "");
			// The answers are given as title and button pairs, as the calls below pass them, for
			// example the album's name with Yes and then the naming dialog with OK.
			return action.doAction();
		}, answers);
	}

	@Test
	public void newAlbumOffersTheStartingPoints() throws Exception {
		// Only starts the editor, without making an album, so the starting points dialog comes up.
		EditorFixture.start();
		onEdt(() -> ActionFactory.getAction(NewAlbumAction.class).doAction());
		assertNotNull(findDialog(5000, Res.get("dialog.startingPoints.title")));
		// Closes the starting points so the dialog does not stay showing for the later tests.
		onEdt(() -> Builder.mainDialog.closeStartingPoints());
	}

	@Test
	public void fromScratchMakesASavedAlbumWithItsFirstPageAndNavigation() throws Exception {
		Project p = EditorFixture.newAlbum("Scratch");
		File file = new File(p.getProjectFileName());
		assertTrue(file.isFile());
		// With cover pages supported, the first page of an empty album goes in at the front.
		assertEquals(1, p.getSubComponents().get(0).getSubComponents().size());
		assertEquals(1, Builder.mainDialog.getPageTable().getJList().getModel().getSize());
		// Album creation also writes the navigation images into the album's navigation folder.
		assertTrue(new File(p.projUtils.getProjectNavigationFolder(), "base.png").isFile());
	}

	@Test
	public void themeWizardMakesAnAlbumFromTheThemeAndAddsItsPages() throws Exception {
		// With no album open, the wizard makes a new album from the theme instead of adding pages.
		EditorFixture.closeAlbum();
		EditorFixture.answer(() -> {
			Dialog d = findDialog(EditorFixture.TIMEOUT, Res.get("dialog.template.title"));
			// The theme list is built behind a glass pane, which selects its first row when done.
			long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
			// Reselects the Simple row on each pass, because the glass pane selects the first row
			// when it finishes. The loop ends only once Simple is selected and Create is enabled.
			while (System.currentTimeMillis() < end && !onEdt(() -> {
				JTable table = find(d, JTable.class, t -> true);
				for (int row = 0; row < table.getRowCount(); row++) {
					if ("Simple".equals(table.getValueAt(row, 0))) {
						table.setRowSelectionInterval(row, row);
					}
				}
				return table.getSelectedRow() >= 0 && "Simple".equals(table.getValueAt(table.getSelectedRow(), 0))
						&& find(d, AbstractButton.class, b -> "Create".equals(b.getText())).isEnabled();
			})) {
				Thread.sleep(500);
			}
			press(d, "Create");
			return null;
		});
		onEdt(() -> ActionFactory.getAction(ThemeWizardAction.class).doAction());
		long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
		// The album and its pages keep coming after doAction returns, so this waits for a project
		// and at least two pages in the page list.
		while ((commander().project == null || Builder.mainDialog.getPageTable().getJList().getModel().getSize() < 2)
				&& System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		Project p = commander().project;
		assertEquals("Simple", p.getPropertyValue("originalTheme"));
		assertTrue(new File(p.getProjectFileName()).isFile());
		int pages = Builder.mainDialog.getPageTable().getJList().getModel().getSize();

		// With this flag the same action adds the theme's pages to the open album instead of
		// making another album.
		ActionFactory.getAction(ThemeWizardAction.class).putValue(ThemeWizardAction.THEME_ADD, Boolean.TRUE);
		EditorFixture.answer(() -> {
			Dialog d = findDialog(EditorFixture.TIMEOUT, Res.get("dialog.template.title"));
			// The dialog gets a fixed pause rather than a condition before Continue is pressed.
			Thread.sleep(1500);
			press(d, "Continue");
			Dialog importer = findDialog(EditorFixture.TIMEOUT, Res.get("ImportPageTitle"));
			onEdt(() -> {
				JTree tree = find(importer, JTree.class, t -> true);
				// Selects the tree's last row as the page to import.
				tree.setSelectionRow(tree.getRowCount() - 1);
			});
			press(importer, Res.get("Import"));
			d = importer;
			press(d, Res.get("Close"));
			return null;
		});
		onEdt(() -> ActionFactory.getAction(ThemeWizardAction.class).doAction());
		assertTrue(Builder.mainDialog.getPageTable().getJList().getModel().getSize() > pages);
	}

	@Test
	public void openAlbumOpensTheChosenAlbumFolder() throws Exception {
		File first = new File(EditorFixture.newAlbum("First").getProjectFileName());
		EditorFixture.newAlbum("Second");
		EditorFixture.answer(() -> {
			choose(findDialog(EditorFixture.TIMEOUT, Res.get("dialog.open.header.title")), first.getParentFile());
			return null;
		});
		// Second is open and has never been named, so opening First first asks to save Second
		// (Yes) and then asks for its name (OK).
		perform(OpenAlbumAction.class, "Second", YES, Res.get("NewAlbumDlgTitle"), Res.get("OK"));
		assertEquals(first, commander().projectFile);
		assertEquals("First", commander().project.getName());
	}

	@Test
	public void saveWritesTheAlbumAfterNamingIt() throws Exception {
		Project p = EditorFixture.newAlbum("Saved");
		// A property change plus the dirty flag gives the save something to write and makes it
		// run.
		p.setPropertyValue("author", "Ann");
		Builder.mainDialog.setProjectDirty();
		answered(() -> ActionFactory.getAction(SaveAlbumAction.class).doAction(),
				Res.get("NewAlbumDlgTitle"), Res.get("OK"));
		assertFalse(commander().projectDirty);
		// Reads the saved zip back, so the check is against what went to disk and not the open
		// project's memory.
		Project read = ProjectUtils.createProjectFromZipFile(commander().projectFile);
		assertEquals("Ann", read.getPropertyValue("author"));
		// Once saved, the album is no longer marked as new.
		assertFalse(read.getPropertyValueBoolean("newProject"));
	}

	@Test
	public void saveWarnsWhenTheNameIsAnotherAlbums() throws Exception {
		EditorFixture.newAlbum("Taken");
		File own = new File(EditorFixture.newAlbum("Untaken").getProjectFileName());
		// A one-slot array, so the answering lambda can hand the warning's message back to the
		// test.
		Object[] warning = new Object[1];
		EditorFixture.answer(() -> {
			Dialog d = findDialog(EditorFixture.TIMEOUT, Res.get("NewAlbumDlgTitle"));
			onEdt(() -> find(d, JTextField.class, f -> f.isEditable()).setText("Taken"));
			press(d, Res.get("OK"));
			JOptionPane pane = EditorFixture.findOptionPane(EditorFixture.TIMEOUT, "");
			warning[0] = pane.getMessage();
			EditorFixture.close(pane);
			press(d, Res.get("Cancel"));
			return null;
		});
		String ok = UIManager.getString("OptionPane.okButtonText");
		// With the naming dialog cancelled, the save reports the directory and the failed rename,
		// and each is acknowledged with OK.
		answered(() -> ActionFactory.getAction(SaveAlbumAction.class).doAction(),
				"ProjectDirectory", ok, "Unable to Rename " + Res.get("Common.Project"), ok);
		assertEquals(Utility.buildString(Res.get("New_NameExistsMsg"), "Taken"), warning[0]);
		// After the refused name the album still sits in its own file.
		assertEquals(own, commander().projectFile);
	}

	@Test
	public void closeAlbumKeepsTheSavedAlbum() throws Exception {
		File file = new File(EditorFixture.newAlbum("Closed").getProjectFileName());
		// Closing an unnamed album asks whether to save it (Yes) and then for its name (OK), so
		// the file stays on disk.
		answered(() -> ActionFactory.getAction(CloseAlbumAction.class).doAction(),
				"Closed", YES, Res.get("NewAlbumDlgTitle"), Res.get("OK"));
		assertEquals(null, commander().project);
		assertTrue(file.isFile());
	}

	@Test
	public void renameAlbumMovesItsFolderAndFile() throws Exception {
		File old = new File(EditorFixture.newAlbum("Before").getProjectFileName());
		EditorFixture.answer(() -> {
			press(findDialog(EditorFixture.TIMEOUT, "Confirm Rename Request"), YES);
			Dialog d = findDialog(EditorFixture.TIMEOUT, "New " + Res.get("Common.Project") + " Name");
			onEdt(() -> find(d, JTextField.class, f -> true).setText("After"));
			press(d, Res.get("OK"));
			return null;
		});
		onEdt(() -> ActionFactory.getAction(RenameAlbumAction.class).doAction());
		// For example a file at root/Before/Before plus the album extension is expected to move to
		// root/After/After plus the extension.
		File renamed = new File(old.getParentFile().getParentFile(), "After/After" + Res.get("project_ext"));
		assertEquals(renamed, commander().projectFile);
		assertTrue(renamed.isFile());
		// The old folder is removed, not just emptied or left beside the new one.
		assertFalse(old.getParentFile().exists());
	}

	@Test
	public void renameAlbumKeepsAFileThatAlreadyHasTheNewName() throws Exception {
		File old = new File(EditorFixture.newAlbum("Kept").getProjectFileName());
		// Puts a file with the wanted name inside the album's own folder, so the rename would
		// overwrite it.
		File other = new File(old.getParentFile(), "Other" + Res.get("project_ext"));
		Files.write(other.toPath(), "other".getBytes());
		EditorFixture.answer(() -> {
			press(findDialog(EditorFixture.TIMEOUT, "Confirm Rename Request"), YES);
			Dialog d = findDialog(EditorFixture.TIMEOUT, "New " + Res.get("Common.Project") + " Name");
			onEdt(() -> find(d, JTextField.class, f -> true).setText("Other"));
			press(d, Res.get("OK"));
			// The clash is reported in a dialog titled ProjectFile and acknowledged with OK, after
			// which nothing is renamed.
			press(findDialog(EditorFixture.TIMEOUT, "ProjectFile"), UIManager.getString("OptionPane.okButtonText"));
			return null;
		});
		onEdt(() -> ActionFactory.getAction(RenameAlbumAction.class).doAction());
		assertEquals(old, commander().projectFile);
		assertTrue(old.isFile());
		// The clashing file still holds its own bytes.
		assertEquals("other", new String(Files.readAllBytes(other.toPath())));
	}

	@Test
	public void deleteAlbumRemovesTheChosenAlbumButNotTheOpenOne() throws Exception {
		File gone = new File(EditorFixture.newAlbum("Gone").getProjectFileName()).getParentFile();
		File open = new File(EditorFixture.newAlbum("Open").getProjectFileName()).getParentFile();
		// The open album is tried first, so the later successful deletion of the other one shows
		// the action still works after refusing.
		for (File album : new File[] {open, gone}) {
			EditorFixture.answer(() -> {
				choose(findDialog(EditorFixture.TIMEOUT, Res.get("DeleteAlbum")), album);
				press(findDialog(EditorFixture.TIMEOUT, ""), Res.get("OK"));
				return null;
			});
			onEdt(() -> ActionFactory.getAction(DeleteAlbumAction.class).doAction());
		}
		assertTrue("the open album was deleted", open.isDirectory());
		assertFalse(gone.exists());
	}

	@Test
	public void findAlbumsListsTheFoldersHoldingAlbums() throws Exception {
		File album = new File(EditorFixture.newAlbum("Found").getProjectFileName()).getParentFile();
		EditorFixture.answer(() -> {
			choose(findDialog(EditorFixture.TIMEOUT, "Choose location to begin search..."),
					new File(System.getProperty("user.home")));
			return null;
		});
		onEdt(() -> ActionFactory.getAction(FindAlbumsAction.class).doAction());
		String message = searchResult();
		assertNotNull("no search result", message);
		// The expected entry is the folder holding the album's own folder, one level above it.
		assertTrue(message, message.contains(album.getParent()));
	}

	/** Waits for Find Albums' result, closes it and gives back its message, or null after the timeout. */
	private static String searchResult() throws Exception {
		String message = null;
		long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
		// Each 200 ms pass looks through every showing dialog for an option pane whose title ends
		// with directories searched, reads its message and presses OK.
		while (message == null && System.currentTimeMillis() < end) {
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				JOptionPane pane = w.isShowing() && w instanceof Dialog
						? find((Dialog) w, JOptionPane.class, x -> true) : null;
				if (pane != null && ((Dialog) w).getTitle().endsWith("directories searched")) {
					message = pane.getMessage().toString();
					press(w, Res.get("OK"));
				}
			}
			Thread.sleep(200);
		}
		return message;
	}

	@Test
	public void findAlbumsSearchesTheFoldersBesideAnAlbumFolder() throws Exception {
		EditorFixture.start();
		// In one folder the album comes first by name and by making, in the other last, so
		// whatever order the folder is listed in, one album folder has a sibling after it.
		final File top = Files.createTempDirectory("search").toFile();
		// Each row gives a folder, the album lying directly in it, then the album nested one level
		// deeper under inner. So for one, the album files are one/a/a and one/b/inner/inner, each
		// with the album extension.
		String[][] folders = {{"one", "a", "b"}, {"two", "b", "a"}};
		for (String[] f : folders) {
			for (String name : new String[] {"a", "b"}) {
				File dir = new File(top, f[0] + "/" + name + (name.equals(f[1]) ? "" : "/inner"));
				// Both must succeed, so folders left from an earlier run fail the setup instead of
				// skewing the search.
				assertTrue(dir.mkdirs() && new File(dir, dir.getName() + Res.get("project_ext")).createNewFile());
			}
		}
		EditorFixture.answer(() -> {
			choose(findDialog(EditorFixture.TIMEOUT, "Choose location to begin search..."), top);
			return null;
		});
		onEdt(() -> ActionFactory.getAction(FindAlbumsAction.class).doAction());
		String message = searchResult();
		assertNotNull("no search result", message);
		// The result names one folder per line.
		java.util.List<String> found = java.util.Arrays.asList(message.split("\n"));
		for (String[] f : folders) {
			assertTrue(found.toString(), found.contains(new File(top, f[0]).getAbsolutePath()));
			// For one, the search must also have gone into one/b, whose album lies only under
			// inner.
			assertTrue(found.toString(), found.contains(new File(top, f[0] + "/" + f[2]).getAbsolutePath()));
		}
	}

	@Test
	public void albumPropertiesApplyTheTitleAndTheChosenNavigationSet() throws Exception {
		Project p = EditorFixture.newAlbum("Props");
		// Deleted first, so finding the file again proves the properties dialog wrote the
		// navigation set anew.
		new File(p.projUtils.getProjectNavigationFolder(), "base.png").delete();
		EditorFixture.answer(() -> {
			Dialog d = findDialog(EditorFixture.TIMEOUT, Res.get("AppName"));
			onEdt(() -> {
				// The title field is found by the album's current name in it.
				find(d, JTextField.class, f -> "Props".equals(f.getText())).setText("Holidays");
				JTree tree = find(d, JTree.class, t -> true);
				TreePath leaf = tree.getSelectionPath();
				// Moving the selection to the parent and back makes the same navigation leaf count
				// as chosen again.
				tree.setSelectionPath(leaf.getParentPath());
				tree.setSelectionPath(leaf);
			});
			press(d, Res.get("OK"));
			return null;
		});
		onEdt(() -> ActionFactory.getAction(AlbumPropertiesAction.class).doAction());
		assertEquals("Holidays", p.getPropertyValue("title"));
		assertEquals("Plain", p.getPropertyValue("NavBar"));
		assertTrue(new File(p.projUtils.getProjectNavigationFolder(), "base.png").isFile());
		// Applying the properties marks the album as changed.
		assertTrue(commander().projectDirty);
	}

	@Test
	public void albumPropertiesSaveTheDiscTypeChosen() throws Exception {
		Project p = EditorFixture.newAlbum("Disc");
		EditorFixture.answer(() -> {
			Dialog d = findDialog(EditorFixture.TIMEOUT, Res.get("AppName"));
			onEdt(() -> find(d, JRadioButton.class, b -> Res.get("DiscTypeDVDRomLbl").equals(b.getText())).doClick());
			press(d, Res.get("OK"));
			return null;
		});
		onEdt(() -> ActionFactory.getAction(AlbumPropertiesAction.class).doAction());
		// The chosen radio button is stored as the DVD-ROM disc type resource string.
		assertEquals(Res.get("Type_DVDROM"), p.getPropertyValue("diskType"));
	}

	@Test
	public void albumPropertiesTurnTheIntroVideoOffWhenItsBoxIsCleared() throws Exception {
		Project p = EditorFixture.newAlbum("Intro");
		// The intro video is turned on with a file, so the box starts checked and the click below
		// clears it.
		p.setPropertyValueBoolean("firstVideo", true);
		p.setPropertyValue("firstPlayOrigFilename", "intro.mov");
		EditorFixture.answer(() -> {
			Dialog d = findDialog(EditorFixture.TIMEOUT, Res.get("AppName"));
			onEdt(() -> find(d, JCheckBox.class,
				b -> Res.get("AlbumPropertiesDialog.PlayIntroVideoBeforeFirstPage").equals(b.getText())).doClick());
			press(d, Res.get("OK"));
			return null;
		});
		onEdt(() -> ActionFactory.getAction(AlbumPropertiesAction.class).doAction());
		assertFalse(p.getPropertyValueBoolean("firstVideo"));
	}

	@Test
	public void changeAlbumSizeMakesASquareAlbumLandscape() throws Exception {
		Project p = EditorFixture.newAlbum("Sized");
		EditorFixture.answer(() -> {
			Dialog d = findDialog(EditorFixture.TIMEOUT, Res.get("AppName"));
			onEdt(() -> find(d, JRadioButton.class, b -> Res.get("Dir_Landscape").equals(b.getText())).doClick());
			press(d, Res.get("OK"));
			// Replace applies the new size to this album itself rather than to a copy.
			press(findDialog(EditorFixture.TIMEOUT, Res.get("Warning")), Res.get("Replace"));
			return null;
		});
		onEdt(() -> ActionFactory.getAction(ChangeProjectAction.class).doAction());
		// The landscape page is 3300 by 2550, with the width the larger side.
		assertEquals(3300, p.getPropertyValueInt("maxOutputWidth"));
		assertEquals(2550, p.getPropertyValueInt("maxOutputHeight"));
		assertEquals("BOOK", p.getPropertyValue("projectType"));
	}

	@Test
	public void changeAlbumSizeLeavesTheAlbumAsItWasWhenSaveAsNewIsCancelled() throws Exception {
		Project p = EditorFixture.newAlbum("Unsized");
		EditorFixture.answer(() -> {
			Dialog d = findDialog(EditorFixture.TIMEOUT, Res.get("AppName"));
			onEdt(() -> find(d, JRadioButton.class, b -> Res.get("Dir_Portrait").equals(b.getText())).doClick());
			press(d, Res.get("OK"));
			press(findDialog(EditorFixture.TIMEOUT, Res.get("Warning")), Res.get("SaveAsNew"));
			// The save dialog titled with the album's name is cancelled, so the size change is
			// dropped.
			press(findDialog(EditorFixture.TIMEOUT, "Unsized"), UIManager.getString("OptionPane.cancelButtonText"));
			return null;
		});
		onEdt(() -> ActionFactory.getAction(ChangeProjectAction.class).doAction());
		// Both sides stay 3600, the square album's size before the change.
		assertEquals(3600, p.getPropertyValueInt("maxOutputWidth"));
		assertEquals(3600, p.getPropertyValueInt("maxOutputHeight"));
	}
}
