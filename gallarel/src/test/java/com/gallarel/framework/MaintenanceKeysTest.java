/*
 * Each test starts the editor, builds a key release with Ctrl+Alt (plus Shift for I) and hands it
 * straight to the main frame's key listeners, then checks the album model. The first two tests
 * open a new album first; the third closes the album. They check that new page ids reach the page
 * id table and a page link, that a new page thumbnail file is written, and that every case marks
 * the project dirty.
 */
package com.gallarel.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.model.LinkObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddLinkAction;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Test;

/**
 * The maintenance keys the main window handles on key release that change the album.
 */
public class MaintenanceKeysTest {

	@Test
	public void ctrlAltShiftIGivesEveryPageANewIdAndLinksFollow() throws Exception {
		final MainDialog app = EditorFixture.start();
		final Project project = EditorFixture.newAlbum(null);
		final ProjectComponent page = app.getCanvas().getCurrentRendering();
		final String oldId = page.getPropertyValue("id");
		// The link points at the page's old id, so after the ids change its link value must equal
		// the page's new id.
		final LinkObject link = EditorFixture.onEdt(() -> {
			LinkObject l = new LinkObject(page);
			l.setPropertyValueInt("type", LinkObject.pageType);
			l.setPropertyValue("link", oldId);
			((AddLinkAction) ActionFactory.getAction(AddLinkAction.class)).addLinkObject(l, new Rectangle(10, 10, 100, 80));
			return l;
		});

		// Posted with invokeLater rather than run through onEdt, so this thread stays free to find
		// the report dialog the key brings up and press its OK button.
		SwingUtilities.invokeLater(() -> release(app.getFrame(), KeyEvent.VK_I,
				InputEvent.CTRL_MASK | InputEvent.ALT_MASK | InputEvent.SHIFT_MASK));
		Dialog done = EditorFixture.findDialog(EditorFixture.TIMEOUT,
				UIManager.getString("OptionPane.messageDialogTitle"));
		assertNotNull("no report that the ids changed", done);
		EditorFixture.press(done, UIManager.getString("OptionPane.okButtonText"));

		String newId = page.getPropertyValue("id");
		assertNotEquals(oldId, newId);
		assertTrue(project.getPageIdTable().containsKey(newId));
		assertFalse(project.getPageIdTable().containsKey(oldId));
		assertEquals(newId, link.getPropertyValue("link"));
		assertTrue(app.getCommander().projectDirty);
	}

	@Test
	public void ctrlAltURebuildsTheCurrentPageThumbnail() throws Exception {
		final MainDialog app = EditorFixture.start();
		final Project project = EditorFixture.newAlbum(null);
		final ProjectComponent page = app.getCanvas().getCurrentRendering();
		String before = page.getPropertyValue("pageimage");

		// No dialog is expected here, so the release can run through onEdt, and the page's new
		// pageimage name is checked against a file in the project object folder.
		EditorFixture.onEdt(() -> release(app.getFrame(), KeyEvent.VK_U, InputEvent.CTRL_MASK | InputEvent.ALT_MASK));

		String after = page.getPropertyValue("pageimage");
		assertNotEquals(before, after);
		assertTrue(new File(project.projUtils.getProjectObjectFolder(), after).isFile());
		assertTrue(app.getCommander().projectDirty);
	}

	@Test
	public void ctrlAltUWithNoAlbumOpenDoesNotFail() throws Exception {
		final MainDialog app = EditorFixture.start();
		EditorFixture.closeAlbum();
		assertNull(app.getCanvas().getCurrentRendering());

		// With no current rendering, the key must not throw, and the project is still marked
		// dirty.
		EditorFixture.onEdt(() -> release(app.getFrame(), KeyEvent.VK_U, InputEvent.CTRL_MASK | InputEvent.ALT_MASK));

		assertTrue(app.getCommander().projectDirty);
	}

	/** Hands a key release to the window's key listeners, as AWT does when the window has focus. */
	private static void release(JFrame frame, int key, int modifiers) {
		// A KEY_RELEASED event has no key character, hence CHAR_UNDEFINED; listeners get only
		// keyReleased, with no press or typed event before it.
		KeyEvent e = new KeyEvent(frame, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), modifiers, key,
				KeyEvent.CHAR_UNDEFINED);
		for (KeyListener l : frame.getKeyListeners()) {
			l.keyReleased(e);
		}
	}
}
