/*
 * Checks the error message shown when a photo cannot replace the photo filling a text. The test
 * adds a text object, types into it, and gives it a first photo fill through the Photo button of
 * the text controls. It then turns the album's object folder into a plain file and picks a second
 * photo. Each modal step runs on the event thread and blocks, so an answer thread started
 * beforehand works each dialog and collects the error messages.
 */
package com.gallarel.dlog;

import static com.gallarel.ui.actions.AddContentTest.choose;
import static com.gallarel.ui.actions.AddContentTest.dialogOf;
import static com.gallarel.ui.actions.AddContentTest.newAlbum;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.framework.Builder;
import com.gallarel.framework.StyleEditor;
import com.gallarel.model.PageObject;
import com.gallarel.model.TextObject;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddTextAction;
import com.gallarel.util.Res;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * A photo that fills text: when the photo chosen to replace it cannot be taken into the album,
 * the message says that the text fill could not be changed.
 */
public class TextImageDialogTest {

	@Rule
	public Timeout timeout = Timeout.seconds(120);

	@Test
	public void failedReplacementSaysTheTextFillWasNotChanged() throws Exception {
		// The test starts the editor, makes two solid-colour JPEGs and opens a new album.
		EditorFixture.start();
		File photos = Files.createTempDirectory("photos").toFile();
		final File first = photo(photos, "first.jpg"), second = photo(photos, "second.jpg");
		newAlbum("TextFill");
		// Adds a text object; the next step takes the first text object on the current page, or
		// null if none is found.
		EditorFixture.onEdt(() -> ActionFactory.getAction(AddTextAction.class).doAction());
		final TextObject text = EditorFixture.onEdt(() -> {
			for (PageObject obj : Builder.mainDialog.getCanvas().getCurrentRendering().getPageObjects()) {
				if (obj instanceof TextObject) {
					return (TextObject) obj;
				}
			}
			return null;
		});
		// Text typed on the canvas goes to the text controls, whose Photo button fills it.
		EditorFixture.onEdt(() -> {
			Builder.mainDialog.getCommander().doEditTextObject(text);
			javax.swing.JTextPane editor = text.getTextEditor();
			// Each character is sent as a key press and then a key typed event, and the typed
			// event carries the character.
			for (char c : "Fill".toCharArray()) {
				editor.dispatchEvent(new java.awt.event.KeyEvent(editor, java.awt.event.KeyEvent.KEY_PRESSED, 0, 0, java.awt.event.KeyEvent.getExtendedKeyCodeForChar(c), c));
				editor.dispatchEvent(new java.awt.event.KeyEvent(editor, java.awt.event.KeyEvent.KEY_TYPED, 0, 0, java.awt.event.KeyEvent.VK_UNDEFINED, c));
			}
			text.editOnCanvas(false);
		});
		// Started before the Photo button, which shows the thumbnail chooser modally and does not
		// return until it is answered.
		Thread answers = EditorFixture.answer(() -> {
			choose(EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("dialog.thumbnail.title.single")), first);
			return null;
		});
		photoButton();
		answers.join(EditorFixture.TIMEOUT);
		// The first fill must have been set, or the failure below would test nothing.
		assertNotNull("the text has no photo fill", text.getPropertyValue("textImageFile"));

		final List<String> messages = new ArrayList<String>();
		final String errorTitle = MessageFormat.format(Res.get("PBErrorTitle"), Res.get("AppName"));
		answers = EditorFixture.answer(() -> {
			final Dialog fill = dialogOf(TextImageDialog.class);
			// The album's objects folder can no longer take files.
			File objects = new File(Builder.mainDialog.getCommander().project.projUtils.getProjectObjectFolder());
			// Deleted deepest first so every folder is empty when its turn comes; an empty file
			// then takes the folder's path, so nothing can be copied into it.
			Files.walk(objects.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			Files.write(objects.toPath(), new byte[0]);
			final AbstractButton replace = EditorFixture.onEdt(() -> EditorFixture.find(fill, AbstractButton.class, b -> Res.get("ShapeEdit_Replace").equals(b.getText())));
			// Queued because Replace opens the modal chooser, which this thread then answers.
			SwingUtilities.invokeLater(() -> replace.doClick());
			choose(EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("dialog.thumbnail.title.single")), second);
			Dialog error;
			// Reads and dismisses each error dialog that appears; the loop stops once none shows
			// within five seconds.
			while ((error = EditorFixture.findDialog(5000, errorTitle)) != null) {
				final Dialog shown = error;
				messages.add(EditorFixture.onEdt(() -> EditorFixture.find(shown, JTextArea.class, t -> true).getText()));
				EditorFixture.press(shown, UIManager.getString("OptionPane.okButtonText"));
			}
			// The fill dialog stays open after the error and is closed here.
			EditorFixture.press(fill, Res.get("Cancel"));
			return null;
		});
		photoButton();
		answers.join(EditorFixture.TIMEOUT);

		// The message expected for a failed change, built from the same resources the program
		// uses.
		String expected = Res.format("TextImageDialog.DialogError", Res.get("Common.project"));
		// The text is looked up once: a key looked up twice would give the missing-text marker.
		assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.contains(expected) && !m.contains("MISSING TEXT")));
	}

	/** The Photo button of the text controls. */
	private static void photoButton() throws Exception {
		// Sends the "PICTURE" command on the event thread and waits for it to return, so it blocks
		// for as long as the dialogs it opens stay open.
		EditorFixture.onEdt(() -> StyleEditor.INSTANCE.actionPerformed(
				new ActionEvent(Builder.mainDialog.getFrame(), ActionEvent.ACTION_PERFORMED, "PICTURE")));
	}

	/**
	 * A 640 by 480 image filled with one colour, written as a JPEG under the given name.
	 */
	private static File photo(File folder, String name) throws Exception {
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.MAGENTA);
		g.fillRect(0, 0, 640, 480);
		g.dispose();
		File file = new File(folder, name);
		ImageIO.write(image, "jpg", file);
		return file;
	}
}
