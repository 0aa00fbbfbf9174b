package com.gallarel.ui.actions;

import static com.gallarel.PageEditing.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.framework.Builder;
import com.gallarel.model.TextObject;
import com.gallarel.util.Res;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Proof Album ▸ Check Spelling on a new album's text: the spelling dialog stops at each word not
 * in the lexicons and changes it in the text box.
 */
public class SpellCheckActionTest {

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@BeforeClass
	public static void newAlbum() throws Exception {
		EditorFixture.newAlbum("Spelling");
	}

	@Test
	public void checkSpellingChangesAMisspelledWord() throws Exception {
		TextObject text = addText(new Rectangle(40, 40, 300, 200));
		type(text, "Summer at the lakke");
		assertTrue("the spell check item is not enabled with an album",
				EditorFixture.onEdt(() -> ActionFactory.getAction(SpellCheckAction.class).isEnabled()));

		List<String> reported = new ArrayList<String>();
		Thread answers = EditorFixture.answer(() -> {
			// Which text: the whole album (the default).
			EditorFixture.close(EditorFixture.findOptionPane(EditorFixture.TIMEOUT, (String) null));
			Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("AppName"));
			List<JTextField> fields = EditorFixture.onEdt(() -> fields(d));
			// The dialog shows first and then the first word it stops at.
			waitFor(() -> EditorFixture.onEdt(() -> !fields.get(0).getText().isEmpty()));
			EditorFixture.onEdt(() -> {
				reported.add(fields.get(0).getText());
				fields.get(1).setText("lake");
			});
			EditorFixture.press(d, "Change");
			EditorFixture.close(EditorFixture.findOptionPane(EditorFixture.TIMEOUT, Res.get("SpellCheckDoneTitle")));
			return null;
		});
		menu(Res.get("Item_Speller"));
		answered(answers);

		assertEquals("[lakke]", reported.toString());
		assertEquals("Summer at the lake", text(text));
	}

	/** The dialog's text fields in order: the word not found, then the change. */
	private static List<JTextField> fields(java.awt.Container c) {
		List<JTextField> found = new ArrayList<JTextField>();
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof JTextField && !(child.getParent() instanceof javax.swing.JComboBox)) {
				found.add((JTextField) child);
			}
			if (child instanceof java.awt.Container) {
				found.addAll(fields((java.awt.Container) child));
			}
		}
		return found;
	}
}
