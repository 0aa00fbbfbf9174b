package com.gallarel.framework.ui.ccControls;

import static com.gallarel.PageEditing.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.framework.Builder;
import com.gallarel.framework.StyleEditor;
import com.gallarel.model.TextObject;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Text formatting: the Text panel of the control panel on a selected text box, Set All Fonts
 * (ChangeFontDlg) over the album's text, and the fix-text-sizes key.
 */
public class TextControlsTest {

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@BeforeClass
	public static void newAlbum() throws Exception {
		EditorFixture.newAlbum("Texts");
	}

	@Before
	public void emptyPage() throws Exception {
		clearPage();
	}

	/** B, Center and a size from the Text panel format the whole of the selected text box. */
	@Test
	public void textPanelFormatsTheSelectedText() throws Exception {
		TextObject text = addText(new Rectangle(40, 40, 300, 200));
		type(text, "Summer at the lake");
		select(text);
		Container panel = (Container) Builder.mainDialog.getAlbumEditPanel().getTextControlsInterface();
		button(panel, "B");
		button(panel, "Center");
		// The second list of the Font group is the size.
		JComboBox<?> size = EditorFixture.onEdt(() -> EditorFixture.find(panel, JComboBox.class,
				c -> c.getSelectedItem() != null && c.getSelectedItem().toString().matches("\\d+")));
		EditorFixture.onEdt(() -> size.setSelectedItem("24"));
		settle();

		String xml = xml(text);
		assertTrue(xml, xml.contains("align=\"CENTER\""));
		assertTrue(xml, xml.contains("fontsize=\"24.0\""));
		assertTrue(xml, xml.contains("fontstyle=\"1\""));
		assertEquals("Summer at the lake", text(text));
	}

	/** A fractional size saved with Save as Default is loaded, rounded, for a new text box. */
	@Test
	public void savedFractionalSizeLoadsForANewTextBox() throws Exception {
		TextObject first = addText(new Rectangle(40, 40, 300, 100));
		type(first, "Default");
		select(first);
		Container panel = (Container) Builder.mainDialog.getAlbumEditPanel().getTextControlsInterface();
		JComboBox<?> size = EditorFixture.onEdt(() -> EditorFixture.find(panel, JComboBox.class,
				c -> c.getSelectedItem() != null && c.getSelectedItem().toString().matches("\\d+")));
		EditorFixture.onEdt(() -> size.setSelectedItem("12.5"));
		settle();
		button(panel, "Save as Default");
		try {
			select(addText(new Rectangle(40, 300, 300, 100)));
			settle();
			assertFalse("the controls were left ignoring events", StyleEditor.INSTANCE.isProcessingEvent());
			assertEquals("13", EditorFixture.onEdt(() -> size.getSelectedItem()));
		} finally {
			for (String key : new String[] { "fontName", "fontSize", "fontStyle", "fontColor", "fontAlignment", "leading" }) {
				Prefs.getInstance().removeProperty(key);
			}
		}
	}

	/** Set All Fonts gives every text box of the album the style chosen in the dialog. */
	@Test
	public void setAllFonts() throws Exception {
		TextObject first = addText(new Rectangle(40, 40, 300, 100));
		type(first, "First");
		TextObject second = addText(new Rectangle(40, 300, 300, 100));
		type(second, "Second");

		Thread answers = EditorFixture.answer(() -> {
			Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, "Text Style");
			EditorFixture.press(d, "Style:");
			EditorFixture.press(d, "Italic");
			EditorFixture.press(d, Res.get("OK"));
			return null;
		});
		menu(Res.get("Item_SetAllFonts"));
		answered(answers);
		assertTrue(xml(first), xml(first).contains("fontstyle=\"2\""));
		assertTrue(xml(second), xml(second).contains("fontstyle=\"2\""));
	}

	/** Ctrl+T makes a text box that is too short for its text tall enough again. */
	@Test
	public void fixTextSizes() throws Exception {
		TextObject text = addText(new Rectangle(40, 40, 120, 200));
		type(text, "A text far too long for a short box on the page");
		EditorFixture.onEdt(() -> {
			Rectangle r = text.getBoundary();
			r.height = 20;
			text.setObjectRect(r);
			Builder.mainDialog.getCanvas().render();
		});
		key(KeyEvent.VK_T, InputEvent.CTRL_MASK);
		assertTrue("the box is still " + text.getBoundary(), text.getBoundary().height > 20);
	}
}
