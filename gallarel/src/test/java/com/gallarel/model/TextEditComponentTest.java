package com.gallarel.model;

import static com.gallarel.PageEditing.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.framework.Builder;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Spelling checked as you type in a text box on the canvas: a word not in the lexicons is
 * marked, and a right click on it offers the corrections, which replace it.
 */
public class TextEditComponentTest {

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@BeforeClass
	public static void newAlbum() throws Exception {
		EditorFixture.newAlbum("Typing");
	}

	@Test
	public void rightClickOnAMisspelledWordOffersTheCorrection() throws Exception {
		TextObject text = addText(new Rectangle(40, 40, 300, 200));
		startEditing(text);
		typeKeys(text, "Summer at the lakke");
		TextEditComponent editor = text.getTextEditor();

		// The checker looks at the text once typing has paused.
		Rectangle word = EditorFixture.onEdt(() -> editor.modelToView("Summer at the la".length()));
		JPopupMenu popup = null;
		long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
		while (popup == null && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			EditorFixture.onEdt(() -> editor.dispatchEvent(new MouseEvent(editor, MouseEvent.MOUSE_PRESSED,
					System.currentTimeMillis(), InputEvent.BUTTON3_MASK, word.x, word.y + word.height / 2, 1, false,
					MouseEvent.BUTTON3)));
			popup = EditorFixture.onEdt(() -> {
				JPopupMenu showing = null;
				for (Window w : Window.getWindows()) {
					JPopupMenu p = w.isShowing() ? EditorFixture.find(w, JPopupMenu.class, m -> m.isShowing()) : null;
					if (p != null && EditorFixture.find(p, JMenuItem.class, i -> "lake".equals(i.getText())) != null) {
						showing = p;
					} else if (p != null) {
						p.setVisible(false);
					}
				}
				return showing;
			});
		}
		assertNotNull("no corrections were offered", popup);
		JPopupMenu offered = popup;
		click(EditorFixture.onEdt(() -> EditorFixture.find(offered, JMenuItem.class, i -> "lake".equals(i.getText()))));
		EditorFixture.onEdt(() -> offered.setVisible(false));

		select();
		assertEquals("Summer at the lake", text(text));
	}

	/** The Tracking control spaces out the chosen text of the box being edited. */
	@Test
	public void trackingSpacesOutTheChosenText() throws Exception {
		TextObject text = addText(new Rectangle(40, 300, 300, 100));
		startEditing(text);
		typeKeys(text, "Wide apart");
		EditorFixture.onEdt(() -> {
			text.getTextEditor().selectAll();
			Builder.mainDialog.getAlbumEditPanel().getTextControlsInterface().setTracking(0.1f);
		});
		select();
		assertTrue(xml(text), xml(text).contains("tracking=\"0.1\""));
	}
}
