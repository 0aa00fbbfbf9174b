/*
 * Most tests open a new album in the running editor, run an action or key on the event thread,
 * then read the current page's objects or background to check the result. A dialog that a command
 * opens is answered by a thread from EditorFixture.answer. That thread is started before the
 * command and joined with a bound afterwards. Work that a command finishes on a worker thread is
 * awaited by polling every so often until a deadline of EditorFixture.TIMEOUT. The helpers at the
 * end give commands, send keys, add the shared photo and read the page through Builder.mainDialog.
 */
package com.gallarel.framework;

import static com.gallarel.ui.actions.AddContentTest.dialogOf;
import static com.gallarel.ui.actions.AddContentTest.newAlbum;
import static com.gallarel.ui.actions.AddContentTest.pickFirst;
import static com.gallarel.ui.actions.AddContentTest.pressWhenEnabled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.dlog.BackgroundsDialog;
import com.gallarel.dlog.SearchContentDlog;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.EmbellishObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.TextArtObject;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddImageAction;
import com.gallarel.ui.actions.AddTextArtAction;
import com.gallarel.ui.actions.BackgroundAction;
import com.gallarel.ui.actions.BackgroundColorAction;
import com.gallarel.ui.actions.PhotoToBkgndAction;
import com.gallarel.ui.actions.SearchAction;
import com.gallarel.util.FileImageTracker;
import com.gallarel.util.Res;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The page's background (a paper from the backgrounds dialog, or a photo made the background),
 * swapping a photo for an embellishment, finding content with the search, and saving a word art
 * style: the jobs the main window's commands and keys run.
 */
public class ContentCommandsTest {

	/**
	 * Fails any test that runs past 120 seconds, so a dialog that is never answered ends the test
	 * instead of hanging the run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	/**
	 * Written once in the class setup and then only read, each time addPhoto adds it to a page.
	 */
	private static File photo;

	@BeforeClass
	public static void photo() throws Exception {
		// The editor is started once for the class, before any test uses Builder.mainDialog.
		EditorFixture.start();
		// A solid orange 2400 by 1800 picture; TYPE_INT_RGB has no alpha, which the JPEG writer of
		// ImageIO needs.
		BufferedImage image = new BufferedImage(2400, 1800, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(0, 0, 2400, 1800);
		g.dispose();
		// A fresh temporary directory keeps the fixed name orange.jpg from clashing with other
		// files.
		photo = new File(Files.createTempDirectory("photos").toFile(), "orange.jpg");
		ImageIO.write(image, "jpg", photo);
	}

	@Test
	public void paperChosenInTheBackgroundsDialogBecomesTheBackground() throws Exception {
		newAlbum("Paper");
		// Started before the command so it is already waiting when the backgrounds dialog appears;
		// it picks the first paper and presses Add once that button is enabled.
		Thread answers = EditorFixture.answer(() -> {
			final Dialog dialog = dialogOf(BackgroundsDialog.class);
			pickFirst(dialog);
			pressWhenEnabled(dialog, Res.get("Add"));
			return null;
		});
		EditorFixture.onEdt(() -> ActionFactory.getAction(BackgroundAction.class).actionPerformed(
				new ActionEvent(Builder.mainDialog.getFrame(), ActionEvent.ACTION_PERFORMED, Res.get("Dir_Paper"))));
		// A bounded join returns even if the thread is stuck, so the assertions below fail rather
		// than wait forever.
		answers.join(EditorFixture.TIMEOUT);
		// Running an empty task on the event thread lets events already queued there run first, so
		// the background is in place before it is read.
		EditorFixture.onEdt(() -> null);

		BackgroundObject background = page().getBackgroundObject();
		assertNotNull("the page has no background", background);
		// The background's file name is resolved against the project's object folder, so this
		// checks that the paper file was put there.
		assertTrue(new File(objectFolder(), background.getPropertyValue("fileName")).isFile());
	}

	@Test
	public void photoMadeTheBackgroundLeavesThePage() throws Exception {
		newAlbum("PhotoBackground");
		final ImageObject image = addPhoto();
		// The action works on the selected photo, which addPhoto has checked is the new image.
		EditorFixture.onEdt(() -> ActionFactory.getAction(PhotoToBkgndAction.class).doAction());

		assertFalse("the photo is still on the page", page().getPageObjects().contains(image));
		BackgroundObject background = page().getBackgroundObject();
		// The type property reads 2 after a photo becomes the background, and 1 once a colour is
		// put over it in the next test.
		assertEquals(2, background.getPropertyValueInt("type"));
		assertEquals(image.getPropertyValue("fileName"), background.getPropertyValue("fileName"));
	}

	/** A colour put over a photo background and undone gives the photo back with all its files. */
	@Test
	public void colourOverAPhotoBackgroundUndoesToThePhoto() throws Exception {
		newAlbum("ColourUndo");
		addPhoto();
		EditorFixture.onEdt(() -> ActionFactory.getAction(PhotoToBkgndAction.class).doAction());
		final BackgroundObject background = page().getBackgroundObject();
		// The three file properties of a photo background; each must be set now so that the values
		// after undo can be compared with them.
		String[] keys = {"fileName", "originalFile", "hiresFileName"};
		String[] photoFiles = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			photoFiles[i] = background.getPropertyValue(keys[i]);
			assertNotNull(keys[i], photoFiles[i]);
		}
		EditorFixture.onEdt(() -> colour(BackgroundColorAction.COMMAND_BLACK));
		EditorFixture.onEdt(() -> null);
		assertEquals(1, background.getPropertyValueInt("type"));

		// One undo must bring back both the type and each recorded file property.
		EditorFixture.onEdt(() -> Builder.mainDialog.getUndoManager().undo());
		assertEquals(2, background.getPropertyValueInt("type"));
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], photoFiles[i], background.getPropertyValue(keys[i]));
		}
	}

	/** A command given twice before its first run starts runs twice, each with its own button. */
	@Test
	public void commandGivenTwiceQuicklyRunsForEachButton() throws Exception {
		newAlbum("Twice");
		// Both commands are given in one event-thread task, so the second is given before the
		// first one's run can start.
		EditorFixture.onEdt(() -> {
			colour(BackgroundColorAction.COMMAND_WHITE);
			colour(BackgroundColorAction.COMMAND_BLACK);
		});
		EditorFixture.onEdt(() -> null);
		// Black was given last, so it is the colour that remains.
		assertEquals(Color.BLACK.getRGB(), page().getBackgroundObject().getPropertyValueInt("fillColor"));

		// Undoing only the black command must leave white; this holds only if the first command
		// kept its own button's command.
		EditorFixture.onEdt(() -> Builder.mainDialog.getUndoManager().undo());
		BackgroundObject background = page().getBackgroundObject();
		assertNotNull("the first command left no background", background);
		assertEquals(Color.WHITE.getRGB(), background.getPropertyValueInt("fillColor"));
	}

	@Test
	public void ctrlAltShift5SwapsAPhotoForAnEmbellishment() throws Exception {
		newAlbum("Swap");
		final ImageObject image = addPhoto();
		// The position is recorded so that the swapped object is looked up at the same place in
		// the page's list.
		final int index = page().getPageObjects().indexOf(image);
		releaseKey(KeyEvent.VK_5, InputEvent.CTRL_MASK | InputEvent.ALT_MASK | InputEvent.SHIFT_MASK);

		PageObject swapped = page().getPageObjects().get(index);
		assertTrue(swapped.getClass().getName(), swapped instanceof EmbellishObject);
		assertEquals(image.getPropertyValue("fileName"), swapped.getPropertyValue("fileName"));
		// The swap keeps the photo's file and its boundary, so it neither moves nor resizes.
		assertEquals(image.getBoundary(), swapped.getBoundary());
	}

	@Test
	public void searchFindsContentAndAddsIt() throws Exception {
		newAlbum("Search");
		// The added item is detected by the page's object count growing past this value.
		final int before = page().getPageObjects().size();
		Thread answers = EditorFixture.answer(() -> {
			final Dialog dialog = dialogOf(SearchContentDlog.class);
			// The editable text field is the search box.
			EditorFixture.onEdt(() -> find(dialog, JTextField.class, f -> f.isEditable()).setText("Square"));
			final JTable results = EditorFixture.onEdt(() -> find(dialog, JTable.class, t -> true));
			long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
			// Results arrive later; the row count is read on the event thread every 200 ms until a
			// row appears or the deadline passes.
			while (EditorFixture.onEdt(() -> results.getRowCount()) == 0 && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			// Selects the first result, then presses OK once it is enabled.
			EditorFixture.onEdt(() -> results.changeSelection(0, 0, false, false));
			pressWhenEnabled(dialog, Res.get("OK"));
			return null;
		});
		EditorFixture.onEdt(() -> ActionFactory.getAction(SearchAction.class).doAction());
		answers.join(EditorFixture.TIMEOUT);

		// The found item is added on a worker thread.
		long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
		while (page().getPageObjects().size() == before && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		// The newest object is last in the page's list; its class name serves as the failure
		// message below.
		PageObject added = EditorFixture.onEdt(() -> page().getPageObjects().get(page().getPageObjects().size() - 1));
		assertTrue(added.getClass().getName(), new File(objectFolder(), added.getPropertyValue("fileName")).isFile());
	}

	@Test
	public void searchesFillTheResultsOnTheEventThreadOneAfterAnother() throws Exception {
		// The dialog is built on the event thread but never shown, and needs no album.
		final SearchContentDlog dialog = EditorFixture.onEdt(() -> new SearchContentDlog());
		final JTable results = find(dialog, JTable.class, t -> true);
		final List<String> offEdt = new CopyOnWriteArrayList<String>();
		// Records the name of any thread that fires a model event off the event thread; whole-row
		// updates are left out.
		results.getModel().addTableModelListener(e -> {
			// the thumbnail scan only repaints whole rows
			boolean repaint = e.getType() == TableModelEvent.UPDATE && e.getColumn() == TableModelEvent.ALL_COLUMNS;
			if (!repaint && !SwingUtilities.isEventDispatchThread())
				offEdt.add(Thread.currentThread().getName());
		});
		EditorFixture.onEdt(() -> {
			JTextField field = find(dialog, JTextField.class, f -> f.isEditable());
			field.setText("Square");
			// postActionEvent runs the field's action listeners as Enter would, starting the first
			// search.
			field.postActionEvent();
		});
		long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
		// Waits for the first results so that the two later searches start from a filled table.
		while (EditorFixture.onEdt(() -> results.getRowCount()) == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// two more searches at once, as Enter pressed twice quickly starts them
		Thread first = new Thread(() -> dialog.performSearch());
		Thread second = new Thread(() -> dialog.performSearch());
		first.start();
		second.start();
		first.join(EditorFixture.TIMEOUT);
		second.join(EditorFixture.TIMEOUT);

		// An empty list means that every event other than a row repaint came from the event
		// thread.
		assertEquals(Collections.emptyList(), offEdt);
		List<String> paths = EditorFixture.onEdt(() -> {
			List<String> found = new ArrayList<String>();
			for (int row = 0; row < results.getRowCount(); row++)
				found.add(((FileImageTracker) results.getValueAt(row, 0)).getPath());
			return found;
		});
		assertFalse(paths.isEmpty());
		// A set the same size as the list means each path appears once, so the overlapping
		// searches did not add to each other's rows.
		assertEquals(paths.size(), new HashSet<String>(paths).size());
		EditorFixture.onEdt(() -> dialog.dispose());
	}

	@Test
	public void ctrlShiftSSavesTheWordArtStyle() throws Exception {
		newAlbum("Style");
		// The new word art is left selected, which is checked before the key is sent.
		EditorFixture.onEdt(() -> ActionFactory.getAction(AddTextArtAction.class).doAction());
		final File style = new File(Files.createTempDirectory("styles").toFile(), "style.properties");
		Thread answers = EditorFixture.answer(() -> {
			// The chooser is found inside the titled dialog; setSelectedFile followed by
			// approveSelection acts as pressing Save.
			final Dialog dialog = EditorFixture.findDialog(EditorFixture.TIMEOUT, "Save TextArt Style");
			EditorFixture.onEdt(() -> {
				JFileChooser chooser = find(dialog, JFileChooser.class, c -> true);
				chooser.setSelectedFile(style);
				chooser.approveSelection();
			});
			return null;
		});
		assertTrue(EditorFixture.onEdt(() -> Builder.mainDialog.getCanvas().getSelectedObject()) instanceof TextArtObject);
		releaseKey(KeyEvent.VK_S, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK);
		answers.join(EditorFixture.TIMEOUT);

		// The style is written on the worker thread that showed the chooser.
		long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
		// Polls until the file exists or the deadline passes.
		while (!style.isFile() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		Properties saved = new Properties();
		saved.load(Files.newInputStream(style.toPath()));
		// The fillType key must be among the saved properties.
		assertNotNull("no fill in the saved style", saved.getProperty("fillType"));
	}

	/** Gives the background colour command from a button with the given command. */
	private static void colour(String command) {
		// A new button for each call gives each command its own source; the event's own command is
		// null, so the colour comes only from the button.
		JButton button = new JButton();
		button.setActionCommand(command);
		ActionFactory.getAction(BackgroundColorAction.class).actionPerformed(
				new ActionEvent(button, ActionEvent.ACTION_PERFORMED, null));
	}

	/** Releases the key on the main window, as the hidden keyboard commands are read. */
	private static void releaseKey(final int code, final int modifiers) throws Exception {
		EditorFixture.onEdt(() -> {
			Window frame = Builder.mainDialog.getFrame();
			// Sent to the main frame as a key release with the current time, on the event thread.
			frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED));
		});
	}

	private static ImageObject addPhoto() throws Exception {
		// Runs on the event thread and returns the image object that was added, with null as the
		// first argument.
		ImageObject image = EditorFixture.onEdt(() -> ((AddImageAction) ActionFactory.getAction(AddImageAction.class))
				.addImageObject(null, photo.getPath()));
		// The new image must be the selection, since the photo commands in the tests act on it.
		assertSame(image, EditorFixture.onEdt(() -> Builder.mainDialog.getCanvas().getSelectedObject()));
		return image;
	}

	private static ProjectComponent page() throws Exception {
		// The current rendering is the page shown on the canvas.
		return EditorFixture.onEdt(() -> Builder.mainDialog.getCanvas().getCurrentRendering());
	}

	private static String objectFolder() {
		// Read directly from the commander's project, not on the event thread.
		return Builder.mainDialog.getCommander().project.projUtils.getProjectObjectFolder();
	}

	private static <T extends Component> T find(Container c, Class<T> type, Predicate<T> match) {
		return EditorFixture.find(c, type, match);
	}

}
