package com.gallarel.ui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.dlog.ThumbnailChooser;
import com.gallarel.framework.Builder;
import com.gallarel.model.ImageObject;
import com.gallarel.model.LineObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ShapeObject;
import com.gallarel.model.TextArtObject;
import com.gallarel.model.TextObject;
import com.gallarel.util.FileImageTracker;
import com.gallarel.util.Res;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.ListModel;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Adding content to a page from the Insert menu and the control panel: photos (chosen, pasted,
 * fast-filled into empty frames), text typed on the canvas, a photo's caption, word art, shapes
 * from the menu and lines drawn in the shape editor.
 */
public class AddContentTest {

	@Rule
	public Timeout timeout = Timeout.seconds(120);

	private static File photos;
	private static File red, green;

	@BeforeClass
	public static void photos() throws Exception {
		EditorFixture.start();
		photos = Files.createTempDirectory("photos").toFile();
		// Large enough for a print, so no small-photo warning comes up.
		red = photo("red.jpg", 2400, 1800, Color.RED);
		green = photo("green.jpg", 1800, 2400, Color.GREEN);
	}

	@Test
	public void addPhotoPutsTheChosenPhotoOnThePage() throws Exception {
		newAlbum("Photo");
		Thread answers = EditorFixture.answer(() -> {
			choose(EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("dialog.thumbnail.title.single")), red);
			return null;
		});
		EditorFixture.onEdt(() -> ActionFactory.getAction(AddImageAction.class).doAction());
		answers.join(EditorFixture.TIMEOUT);

		ImageObject photo = only(ImageObject.class);
		assertEquals(red.getPath(), photo.getPropertyValue("originalFile"));
		assertTrue("the photo was not copied into the album", objectFile(photo).isFile());
	}

	@Test
	public void pastedImageGoesOnThePage() throws Exception {
		newAlbum("Paste");
		final BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 400, 300);
		g.dispose();
		EditorFixture.onEdt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {DataFlavor.imageFlavor};
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.imageFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return image;
			}
		}, null));
		EditorFixture.onEdt(() -> ((PasteAction) ActionFactory.getAction(PasteAction.class)).doPaste(false));

		ImageObject pasted = only(ImageObject.class);
		BufferedImage saved = ImageIO.read(objectFile(pasted));
		assertEquals(400, saved.getWidth());
		assertEquals(Color.BLUE.getRGB(), saved.getRGB(200, 150));
	}

	@Test
	public void fastFillPutsThePhotosInTheEmptyFrames() throws Exception {
		newAlbumWithLayout("Fill", "Two Photos");
		assertEquals("the layout has no empty frames", 2, objects(ImageObject.class).size());
		Thread answers = EditorFixture.answer(() -> {
			Dialog wizard = EditorFixture.findDialog(EditorFixture.TIMEOUT, (String) ActionFactory.getAction(FastFillPhotosAction.class).getValue(javax.swing.Action.NAME));
			// The wizard's photo page opens the chooser by itself.
			choose(EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("dialog.thumbnail.title.multi")), red, green);
			// Finish is enabled once the wizard has taken the photos.
			pressWhenEnabled(wizard, "Finish");
			return null;
		});
		EditorFixture.onEdt(() -> ActionFactory.getAction(FastFillPhotosAction.class).doAction());
		answers.join(EditorFixture.TIMEOUT);

		// The photos go in on a worker thread.
		List<String> filled = new ArrayList<String>();
		long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
		while (filled.size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			filled.clear();
			for (ImageObject frame : objects(ImageObject.class)) {
				if (frame.getPropertyValue("fileName") != null) {
					filled.add(new File(frame.getPropertyValue("originalFile")).getName());
				}
			}
		}
		assertEquals(2, objects(ImageObject.class).size());
		assertTrue(filled.toString(), filled.contains("red.jpg") && filled.contains("green.jpg"));
	}

	@Test
	public void textTypedOnTheCanvasIsKept() throws Exception {
		newAlbum("Text");
		EditorFixture.onEdt(() -> ActionFactory.getAction(AddTextAction.class).doAction());
		final TextObject text = only(TextObject.class);
		// A double click on the new text box edits it on the canvas.
		EditorFixture.onEdt(() -> Builder.mainDialog.getCommander().doEditTextObject(text));
		assertTrue("the text is not edited on the canvas", text.isEditing());
		EditorFixture.onEdt(() -> {
			JTextPane editor = text.getTextEditor();
			for (char c : "Hello".toCharArray()) {
				editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.getExtendedKeyCodeForChar(c), c));
				editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
			}
			text.editOnCanvas(false);
		});
		// Edited text waits in the album's temp folder until the album is saved.
		File written = new File(Builder.mainDialog.getCommander().project.projUtils.getProjectTempFolder(), text.getPropertyValue("fileName"));
		assertTrue(new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8).contains("Hello"));
	}

	@Test
	public void captionNamesThePhotoBelowIt() throws Exception {
		newAlbum("Caption");
		final ImageObject photo = EditorFixture.onEdt(() -> ((AddImageAction) ActionFactory.getAction(AddImageAction.class))
				.addImageObject(null, green.getPath()));
		TextObject caption = EditorFixture.onEdt(() -> Builder.mainDialog.getCommander().addCaption());

		assertNotNull("no caption was added", caption);
		Rectangle p = photo.getBoundary(), c = caption.getBoundary();
		assertEquals(p.y + p.height, c.y);
		assertEquals(p.width, c.width);
		assertTrue(new String(Files.readAllBytes(objectFile(caption).toPath()), StandardCharsets.UTF_8).contains("green"));
	}

	@Test
	public void wordArtIsAddedAndSelected() throws Exception {
		newAlbum("WordArt");
		EditorFixture.onEdt(() -> ActionFactory.getAction(AddTextArtAction.class).doAction());
		TextArtObject art = only(TextArtObject.class);
		assertTrue(art.isSelected());
		assertTrue(art.getBoundary().width > 0);
	}

	@Test
	public void insertMenuOffersTheShapes() throws Exception {
		newAlbum("Shapes");
		final String name = (String) ActionFactory.getAction(AddShapeAction.class).getValue(javax.swing.Action.NAME);
		EditorFixture.onEdt(() -> {
			JMenu insert = null;
			for (int i = 0; i < Builder.mainDialog.getFrame().getJMenuBar().getMenuCount(); i++) {
				if (Res.get("Menu.Insert").equals(Builder.mainDialog.getFrame().getJMenuBar().getMenu(i).getText())) {
					insert = Builder.mainDialog.getFrame().getJMenuBar().getMenu(i);
				}
			}
			for (Component c : insert.getMenuComponents()) {
				if (c instanceof JMenu && name.equals(((JMenu) c).getText())) {
					for (Component item : ((JMenu) c).getMenuComponents()) {
						if ("Heart".equals(((JMenuItem) item).getText())) {
							((JMenuItem) item).doClick();
						}
					}
				}
			}
		});
		ShapeObject heart = only(ShapeObject.class);
		assertEquals(ShapeObject.heartType, heart.getPropertyValueInt("type"));
	}

	/** The shapes gallery centres a shape in its icon also when the SVG draws it away from the origin. */
	@Test
	public void shapesGalleryCentresTheArrowInItsIcon() throws Exception {
		newAlbum("ShapeIcons");
		// The arrow's polygon runs from y 10 to 90 in its 100 x 100 drawing.
		BufferedImage icon = EditorFixture.onEdt(() -> {
			com.gallarel.framework.ui.ShapesGallery gallery = find(Builder.mainDialog.getFrame().getRootPane(),
					com.gallarel.framework.ui.ShapesGallery.class, g -> true);
			JList<?> list = find(gallery, JList.class, l -> true);
			for (int i = 0; i < list.getModel().getSize(); i++) {
				javax.swing.JLabel label = (javax.swing.JLabel) list.getModel().getElementAt(i);
				if ("Arrow".equals(label.getText())) {
					return (BufferedImage) ((javax.swing.ImageIcon) label.getIcon()).getImage();
				}
			}
			return null;
		});
		assertNotNull("no arrow in the shapes gallery", icon);
		int background = icon.getRGB(0, 0), top = -1, bottom = -1;
		for (int y = 0; y < icon.getHeight(); y++) {
			for (int x = 0; x < icon.getWidth(); x++) {
				if (icon.getRGB(x, y) != background) {
					if (top < 0) {
						top = y;
					}
					bottom = y;
				}
			}
		}
		assertTrue("the arrow is not centred: rows " + top + " to " + bottom + " of " + icon.getHeight(),
				Math.abs(top - (icon.getHeight() - 1 - bottom)) <= 1);
	}

	@Test
	public void lineFollowsThePathDrawnInTheShapeEditor() throws Exception {
		newAlbum("Line");
		Thread answers = EditorFixture.answer(() -> {
			Dialog editor = EditorFixture.findDialog(EditorFixture.TIMEOUT, "Shape Editor");
			final JPanel canvas = EditorFixture.onEdt(() -> find(editor, JPanel.class, p -> p.getMouseListeners().length > 0));
			// A V: down to the bottom middle and back up.
			for (final Point pt : new Point[] {new Point(50, 50), new Point(200, 350), new Point(350, 50)}) {
				EditorFixture.onEdt(() -> {
					canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, pt.x, pt.y, 1, false));
					canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, 0, pt.x, pt.y, 1, false));
				});
			}
			EditorFixture.press(editor, "Add to Page");
			return null;
		});
		EditorFixture.onEdt(() -> ActionFactory.getAction(AddLineAction.class).doAction());
		answers.join(EditorFixture.TIMEOUT);

		LineObject line = only(LineObject.class);
		Rectangle r = line.getBoundary();
		assertEquals(300, r.width);
		assertEquals(300, r.height);
		// The V's point is at the bottom middle; a straight line across the box misses it, and
		// the middle of the box lies on the straight line but not on the V.
		assertTrue("the line does not follow the drawn path", line.getShape().contains(r.x + r.width / 2, r.y + r.height - 2));
		assertTrue("the line runs straight across its box", !line.getShape().contains(r.x + r.width / 2, r.y + r.height / 2));
		ProjectComponent page = Builder.mainDialog.getCanvas().getCurrentRendering();
		assertTrue("the line is not in the view", r.x > 0 && r.y > 0 && page.getPageObjects().contains(line));
	}

	/** Picks the photos in a thumbnail chooser, as clicking them does, and presses OK. */
	public static void choose(final Dialog dialog, final File... files) throws Exception {
		final ThumbnailChooser chooser = (ThumbnailChooser) dialog;
		final JFileChooser fc = EditorFixture.onEdt(() -> find(chooser, JFileChooser.class, c -> true));
		EditorFixture.onEdt(() -> fc.setCurrentDirectory(files[0].getParentFile()));
		long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
		FileImageTracker[] chosen;
		do {
			Thread.sleep(200);
			// The thumbnails load on a thread of their own; a file is marked once it is listed.
			chosen = EditorFixture.onEdt(() -> {
				if (files.length == 1) {
					fc.setSelectedFile(null);
					fc.setSelectedFile(files[0]);
				} else {
					fc.setSelectedFiles(null);
					fc.setSelectedFiles(files);
				}
				return chooser.getFiles();
			});
		} while ((chosen == null || chosen.length < files.length) && System.currentTimeMillis() < end);
		EditorFixture.press(chooser, Res.get("OK"));
	}

	/** Waits until the window's button with the text is enabled, then presses it. */
	public static void pressWhenEnabled(final Dialog w, final String text) throws Exception {
		long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
		while (!EditorFixture.onEdt(() -> find(w, javax.swing.AbstractButton.class, b -> text.equals(b.getText())).isEnabled())
				&& System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		EditorFixture.press(w, text);
	}

	/** Waits for a showing dialog of the class (several of the program's dialogs share a title). */
	public static <T extends Dialog> T dialogOf(Class<T> type) throws Exception {
		long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
		do {
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					return type.cast(w);
				}
			}
			Thread.sleep(100);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** Selects the dialog's first category and its first item. */
	public static void pickFirst(final Dialog dialog) throws Exception {
		final javax.swing.JTable table = EditorFixture.onEdt(() -> find(dialog, javax.swing.JTable.class, t -> true));
		long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
		// The categories are read on a thread of their own, and the items once one is chosen.
		while (EditorFixture.onEdt(() -> table.getRowCount()) == 0 && System.currentTimeMillis() < end) {
			EditorFixture.onEdt(() -> {
				javax.swing.JTree tree = find(dialog, javax.swing.JTree.class, t -> true);
				if (tree.getRowCount() > 0 && tree.getSelectionCount() == 0) {
					tree.setSelectionRow(0);
				}
			});
			Thread.sleep(200);
		}
		EditorFixture.onEdt(() -> table.changeSelection(0, 0, false, false));
	}

	/** Makes a new album as From Scratch does, with a blank first page. */
	public static void newAlbum(String name) throws Exception {
		newAlbumWithLayout(name, Res.get("TemplateBlankPageName"));
	}

	/** Makes a new album as From Scratch does, with the named page layout. */
	public static void newAlbumWithLayout(final String name, final String layout) throws Exception {
		EditorFixture.closeAlbum();
		Thread answers = EditorFixture.answer(() -> {
			final Dialog album = dialogOf(com.gallarel.dlog.NewAlbumDialog.class);
			EditorFixture.onEdt(() -> find(album, javax.swing.JTextField.class, f -> f.isEditable()).setText(name));
			EditorFixture.press(album, Res.get("OK"));
			final Dialog templates = EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("TemplateSelect"));
			EditorFixture.onEdt(() -> {
				JList<?> list = find(templates, JList.class, l -> true);
				ListModel<?> model = list.getModel();
				for (int i = 0; i < model.getSize(); i++) {
					if (layout.equals(String.valueOf(model.getElementAt(i)))) {
						list.setSelectedIndex(i);
					}
				}
			});
			EditorFixture.press(templates, Res.get("OK"));
			return null;
		});
		EditorFixture.onEdt(() -> ActionFactory.getAction(FromScratchAction.class).doAction());
		answers.interrupt();
	}

	static File photo(String name, int w, int h, Color color) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.dispose();
		File file = new File(photos, name);
		ImageIO.write(image, "jpg", file);
		return file;
	}

	/** The file the object keeps in the album's objects folder. */
	static File objectFile(PageObject obj) {
		return new File(Builder.mainDialog.getCommander().project.projUtils.getProjectObjectFolder(), obj.getPropertyValue("fileName"));
	}

	static <T extends PageObject> List<T> objects(Class<T> type) throws Exception {
		return EditorFixture.onEdt(() -> {
			List<T> found = new ArrayList<T>();
			for (PageObject obj : Builder.mainDialog.getCanvas().getCurrentRendering().getPageObjects()) {
				if (type.isInstance(obj)) {
					found.add(type.cast(obj));
				}
			}
			return found;
		});
	}

	/** The one object of the type on the current page. */
	static <T extends PageObject> T only(Class<T> type) throws Exception {
		List<T> found = objects(type);
		assertEquals("objects of type " + type.getSimpleName(), 1, found.size());
		return found.get(0);
	}

	static <T extends Component> T find(Container c, Class<T> type, java.util.function.Predicate<T> match) {
		return EditorFixture.find(c, type, match);
	}
}
