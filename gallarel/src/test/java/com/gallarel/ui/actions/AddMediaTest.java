/*
 * Drives the editor through the actions that add embellishments, stamps, calendars, links and page
 * music, then checks what lands on the current page and in the album's objects folder. Each test
 * first makes a fresh album with a blank page. Dialogs that hold the action's call are answered by
 * a thread from EditorFixture.answer that is started before the call and joined after it. Dialogs
 * that do not hold it are looked up with dialogOf once the call returns. The movie and sound files
 * are made once for the class and shared by the link and music tests, and approve and waitFor are
 * shared by several tests.
 */
package com.gallarel.ui.actions;

import static com.gallarel.ui.actions.AddContentTest.dialogOf;
import static com.gallarel.ui.actions.AddContentTest.find;
import static com.gallarel.ui.actions.AddContentTest.newAlbum;
import static com.gallarel.ui.actions.AddContentTest.objectFile;
import static com.gallarel.ui.actions.AddContentTest.objects;
import static com.gallarel.ui.actions.AddContentTest.only;
import static com.gallarel.ui.actions.AddContentTest.pickFirst;
import static com.gallarel.ui.actions.AddContentTest.pressWhenEnabled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.dlog.EmbellishmentsDialog;
import com.gallarel.dlog.FilePreviewDialog;
import com.gallarel.dlog.LinkEditorDialog;
import com.gallarel.dlog.StampsDialog;
import com.gallarel.framework.Builder;
import com.gallarel.framework.CalendarEditor;
import com.gallarel.model.CalendarObject;
import com.gallarel.model.EmbellishObject;
import com.gallarel.model.LinkObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.StampObject;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Adding embellishments (raster or SVG), stamps, calendars, links to a web page and to a movie,
 * and a page's background music.
 */
public class AddMediaTest {

	/**
	 * A test stuck waiting, for instance on a dialog nobody answers, fails after 120 seconds
	 * instead of hanging the run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	/**
	 * Made once in media() and only read afterwards, so every test sees the same two files.
	 */
	private static File movie, tune;

	@BeforeClass
	public static void media() throws Exception {
		// The editor must be running before any test makes an album or looks up an action.
		EditorFixture.start();
		File media = Files.createTempDirectory("media").toFile();
		// The movie is only copied into the album (QuickTime, which would read it, is not here).
		movie = new File(media, "clip.mp4");
		// The file only has to exist and have some size; its 1024 zero bytes are never read as
		// video here.
		Files.write(movie.toPath(), new byte[1024]);
		tune = new File(media, "tune.wav");
		// 8000 Hz, 8-bit, mono, signed, little-endian, so one frame is one byte and the 8000 zero
		// bytes make one second of silence.
		AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000]), format, 8000),
				AudioFileFormat.Type.WAVE, tune);
	}

	@Test
	public void embellishmentChosenInItsDialogGoesOnThePage() throws Exception {
		newAlbum("Embellish");
		// This call returns before the dialog is answered, which is why the dialog is looked for
		// afterwards instead of by an answering thread started first.
		EditorFixture.onEdt(() -> ActionFactory.getAction(AddEmbellishmentAction.class).doAction());
		Dialog dialog = dialogOf(EmbellishmentsDialog.class);
		// OK is pressed only once it is enabled, which happens after an item has been selected.
		pickFirst(dialog);
		pressWhenEnabled(dialog, Res.get("OK"));

		// Polls because a worker thread puts the object on the page after the dialog closes;
		// exactly one must appear.
		EmbellishObject embellishment = waitFor(EmbellishObject.class);
		assertFalse("the dialog stays open", dialog.isShowing());
		assertTrue(objectFile(embellishment).isFile());
	}

	@Test
	public void svgEmbellishmentIsDrawnFromItsVectors() throws Exception {
		newAlbum("Vector");
		// The SVG is taken straight from the installed embellishments, under the resource-named
		// folder and its Default subfolder.
		final File star = new File(Utility.getComponentsDir(), Res.get("EmbellishmentsDir") + File.separator + "Default" + File.separator + "Star.svg");
		// Adds the file directly, bypassing the dialog, so only the SVG drawing is under check.
		EditorFixture.onEdt(() -> ((AddEmbellishmentAction) ActionFactory.getAction(AddEmbellishmentAction.class))
				.addEmbellishObject(new String[] {star.getPath()}, 1));
		final EmbellishObject embellishment = only(EmbellishObject.class);
		final Rectangle r = embellishment.getBoundary();
		BufferedImage drawn = EditorFixture.onEdt(() -> {
			// The image runs from the origin to the far corner of the object's box, so drawing at
			// the page position fits. ARGB leaves unpainted pixels fully transparent.
			BufferedImage image = new BufferedImage(r.x + r.width, r.y + r.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			embellishment.draw(g);
			g.dispose();
			return image;
		});
		// The star's yellow fills the middle of its box.
		Color middle = new Color(drawn.getRGB(r.x + r.width / 2, r.y + r.height / 2), true);
		// A yellow such as red 255, green 210, blue 0 passes. A pixel left transparent reads as 0,
		// 0, 0 with alpha 0 and fails on red.
		assertTrue(middle.toString(), middle.getRed() > 200 && middle.getGreen() > 150 && middle.getBlue() < 100);
	}

	@Test
	public void stampChosenInItsDialogGoesOnThePage() throws Exception {
		newAlbum("Stamp");
		EditorFixture.onEdt(() -> ActionFactory.getAction(AddStampAction.class).doAction());
		Dialog dialog = dialogOf(StampsDialog.class);
		pickFirst(dialog);
		// Add puts a stamp on the page but leaves the dialog open, so it is closed separately.
		pressWhenEnabled(dialog, Res.get("Add"));
		EditorFixture.press(dialog, Res.get("Close"));

		StampObject stamp = waitFor(StampObject.class);
		assertTrue(objectFile(stamp).isFile());
	}

	@Test
	public void calendarIsAddedAndItsSettingsKept() throws Exception {
		newAlbum("Calendar");
		// The action is given the ADDCALENDAR command, as its menu item sends it, with the frame
		// as the event's source.
		EditorFixture.onEdt(() -> ActionFactory.getAction(AddCalendarAction.class)
				.actionPerformed(new ActionEvent(Builder.mainDialog.getFrame(), ActionEvent.ACTION_PERFORMED, CalendarEditor.ADDCALENDAR)));
		final CalendarObject calendar = waitFor(CalendarObject.class);

		// Started before the edit call, since that call opens the settings dialog and returns only
		// after OK has been pressed.
		Thread answers = EditorFixture.answer(() -> {
			final Dialog settings = EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("CalendarDialog.Header.Title"));
			// The Year box is clicked once, flipping it; the assertion below expects showYear to
			// be false, so the box starts checked on a new calendar.
			EditorFixture.onEdt(() -> find(settings, JCheckBox.class, c -> Res.get("CalendarDialog.Year").equals(c.getText())).doClick());
			EditorFixture.press(settings, Res.get("OK"));
			return null;
		});
		EditorFixture.onEdt(() -> Builder.mainDialog.getCommander().doEditCalendar(calendar));
		answers.join(EditorFixture.TIMEOUT);
		assertFalse("the year is still shown", calendar.getPropertyValueBoolean("showYear"));
	}

	@Test
	public void linkToAWebPage() throws Exception {
		newAlbum("Link");
		Thread answers = EditorFixture.answer(() -> {
			final Dialog editor = dialogOf(LinkEditorDialog.class);
			// Only a field that is both showing and editable is filled, so hidden or read-only
			// fields of the editor are skipped.
			EditorFixture.onEdt(() -> find(editor, JTextField.class, f -> f.isShowing() && f.isEditable()).setText("http://localhost/page"));
			pressWhenEnabled(editor, Res.get("OK"));
			return null;
		});
		// The type passed here comes back as the link's type property, checked as 1 below.
		EditorFixture.onEdt(() -> ((AddLinkAction) ActionFactory.getAction(AddLinkAction.class)).doNewLink(1));
		answers.join(EditorFixture.TIMEOUT);

		LinkObject link = only(LinkObject.class);
		assertEquals(1, link.getPropertyValueInt("type"));
		assertEquals("http://localhost/page", link.getPropertyValue("link"));
	}

	@Test
	public void videoLinkCopiesTheMovieIntoTheAlbum() throws Exception {
		newAlbum("Video");
		Thread answers = EditorFixture.answer(() -> {
			final Dialog editor = dialogOf(LinkEditorDialog.class);
			final javax.swing.AbstractButton browse = EditorFixture.onEdt(
					() -> find(editor, javax.swing.AbstractButton.class, b -> b.isShowing() && Res.get("Browse").equals(b.getText())));
			// The click opens a modal file dialog, so it runs after this call returns.
			javax.swing.SwingUtilities.invokeLater(() -> browse.doClick());
			// Waits for the file preview dialog that the Browse click opens, then picks the movie
			// in it.
			approve(movie);
			pressWhenEnabled(editor, Res.get("OK"));
			return null;
		});
		EditorFixture.onEdt(() -> ActionFactory.getAction(AddVideoAction.class).doAction());
		answers.join(EditorFixture.TIMEOUT);

		LinkObject link = only(LinkObject.class);
		// The video action gives the link type 5, unlike the 1 passed to doNewLink for a web page.
		assertEquals(5, link.getPropertyValueInt("type"));
		assertEquals(movie.getPath(), link.getPropertyValue("originalFile"));
		// The movie must have been copied into the album's objects folder under the link's file
		// name.
		assertTrue(objectFile(link).isFile());
	}

	@Test
	public void backgroundMusicIsCopiedForThePage() throws Exception {
		newAlbum("Music");
		// The music action's only dialog is the file preview chooser, so selecting the file is the
		// whole answer.
		Thread answers = EditorFixture.answer(() -> {
			approve(tune);
			return null;
		});
		EditorFixture.onEdt(() -> ActionFactory.getAction(AddMusicAction.class).doAction());
		answers.join(EditorFixture.TIMEOUT);

		ProjectComponent page = Builder.mainDialog.getCanvas().getCurrentRendering();
		// The page keeps the chosen file's name as it was and, separately, the name of its copy in
		// the objects folder.
		assertEquals(tune.getName(), page.getPropertyValue("backgroundSoundName"));
		assertTrue(new File(Builder.mainDialog.getCommander().project.projUtils.getProjectObjectFolder(),
				page.getPropertyValue("backgroundSound")).isFile());
	}

	/** Chooses the file in the file preview dialog that comes up, as a double click does. */
	static void approve(final File file) throws Exception {
		// Polls until such a dialog shows; after the timeout this is null and the find below
		// fails.
		final Dialog d = dialogOf(FilePreviewDialog.class);
		EditorFixture.onEdt(() -> {
			JFileChooser chooser = find(d, JFileChooser.class, c -> true);
			chooser.setSelectedFile(file);
			// Approving the selection acts as Open or a double click, closing the chooser with
			// this file chosen.
			chooser.approveSelection();
		});
	}

	/** Waits for the object that a worker thread puts on the page. */
	static <T extends PageObject> T waitFor(Class<T> type) throws Exception {
		long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
		List<T> found;
		// Polls every 200 ms until at least one object of the type is on the page; only then
		// demands exactly one, so two objects or none after the timeout fail.
		while ((found = objects(type)).isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		return only(type);
	}
}
