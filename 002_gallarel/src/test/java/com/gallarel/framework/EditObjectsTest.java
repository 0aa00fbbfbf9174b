package com.gallarel.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.model.Category;
import com.gallarel.model.GroupObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.ShapeObject;
import com.gallarel.model.TextObject;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddImageAction;
import com.gallarel.ui.actions.AddShapeAction;
import com.gallarel.ui.actions.AddTextAction;
import com.gallarel.ui.actions.RedoAction;
import com.gallarel.ui.actions.UndoAction;
import com.gallarel.util.Res;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.UIManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The object editing jobs, run from the menu items, popup commands and keys the editor offers,
 * on photos, text and shapes added to a new album's page the way the program adds them.
 */
public class EditObjectsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	private static File red;
	private static File blue;

	@BeforeClass
	public static void newAlbum() throws Exception {
		EditorFixture.newAlbum("Edit");
		red = photo("red.jpg", Color.RED);
		blue = photo("blue.jpg", Color.BLUE);
	}

	/** Each test starts on an empty page with nothing selected. */
	@Before
	public void emptyPage() throws Exception {
		EditorFixture.onEdt(() -> {
			Page page = page();
			page.getPageObjects().clear();
			Builder.mainDialog.getCanvas().setSelectedObject(null);
			Builder.mainDialog.getCanvas().render(page);
		});
	}

	/**
	 * Select all photos picks the photos and leaves the text; Copy and Paste add a copy moved
	 * down and right, Paste in Place one on top of the original; Cut takes the object to the
	 * clipboard and Clear deletes the selection.
	 */
	@Test
	public void selectCopyPasteCutAndClear() throws Exception {
		ImageObject a = addPhoto(new Rectangle(40, 40, 160, 120), red);
		ImageObject b = addPhoto(new Rectangle(300, 40, 160, 120), blue);
		TextObject t = addText(new Rectangle(40, 300, 200, 100));

		menu(Res.get("Item_SelectAllPhotos"));
		assertEquals(Arrays.asList(a, b), selected());

		select(a);
		menu(Res.get("Item_Copy"));
		menu(Res.get("Item_Paste"));
		PageObject copy = last();
		assertTrue(copy instanceof ImageObject);
		assertEquals(new Rectangle(50, 50, 160, 120), copy.getBoundary());

		select(b);
		menu(Res.get("Item_Copy"));
		menu(Res.get("Item_SuperPaste"));
		assertEquals(b.getBoundary(), last().getBoundary());
		assertEquals(5, objects().size());

		select(t);
		menu(Res.get("Item_Cut"));
		// Cut copies on a worker and deletes when it is done.
		waitFor(() -> !page().getPageObjects().contains(t));
		menu(Res.get("Item_Paste"));
		assertTrue(last() instanceof TextObject);

		select(a);
		menu(Res.get("Item_Clear"));
		assertFalse(objects().contains(a));
		assertEquals(4, objects().size());
	}

	/** Undo puts a deleted photo back on the page; Redo deletes it again. */
	@Test
	public void undoAndRedo() throws Exception {
		ImageObject a = addPhoto(new Rectangle(40, 40, 160, 120), red);
		select(a);
		menu(Res.get("Item_DeleteObject"));
		assertFalse(objects().contains(a));

		action(UndoAction.class);
		assertTrue(objects().contains(a));
		action(RedoAction.class);
		assertFalse(objects().contains(a));
	}

	/**
	 * Edit... opens the photo's properties, where a new position moves it; the arrow keys then
	 * nudge it by a pixel.
	 */
	@Test
	public void editPositionAndNudge() throws Exception {
		ImageObject a = addPhoto(new Rectangle(40, 40, 160, 120), red);
		select(a);
		String title = Res.format("ShapeEditPallette.Title", Res.get("ImageOb"));
		Thread answers = EditorFixture.answer(() -> {
			Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, title);
			EditorFixture.press(d, Res.get("UnitPixels"));
			EditorFixture.onEdt(() -> {
				EditorFixture.find(d, JSpinner.class, s -> true).setValue(Integer.valueOf(100));
				d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
			});
			return null;
		});
		menu(Res.get("Item_Editor"));
		answered(answers);
		assertEquals(new Rectangle(100, 40, 160, 120), a.getBoundary());

		EditorFixture.onEdt(() -> {
			Component frame = Builder.mainDialog.getFrame();
			frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
					KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED));
			frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
					KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
		});
		assertEquals(new Rectangle(101, 41, 160, 120), a.getBoundary());
	}

	/**
	 * The Order menu brings a photo to the front and sends it back; the Layers dialog lists the
	 * top layer first; Edit Section Layer shows the section instead of the page.
	 */
	@Test
	public void layerOrder() throws Exception {
		ImageObject a = addPhoto(new Rectangle(40, 40, 160, 120), red);
		ImageObject b = addPhoto(new Rectangle(100, 80, 160, 120), blue);
		select(a);
		menu(Res.get("Item_ToFront"));
		assertEquals(Arrays.asList(b, a), objects());
		menu(Res.get("Item_ToBack"));
		assertEquals(Arrays.asList(a, b), objects());
		menu(Res.get("Item_Forward"));
		assertEquals(Arrays.asList(b, a), objects());

		AtomicReference<Object> top = new AtomicReference<Object>();
		Thread answers = EditorFixture.answer(() -> {
			Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, "Layers");
			top.set(EditorFixture.onEdt(() -> EditorFixture.find(d, JList.class, l -> true).getModel().getElementAt(0)));
			EditorFixture.press(d, Res.get("OK"));
			return null;
		});
		menu("Layers");
		answered(answers);
		assertEquals("1. PHOTO: red.jpg", top.get());

		Page page = page();
		try {
			command("Edit Section Layer");
			assertTrue(Builder.mainDialog.getCanvas().getCurrentRendering() instanceof Category);
		} finally {
			// The page table changes the page on a worker and hides its wait overlay when done.
			EditorFixture.onEdt(() -> Builder.mainDialog.getPageTable().getJList().setSelectedIndex(0));
			waitFor(() -> Builder.mainDialog.getCanvas().getCurrentRendering() == page
					&& Builder.mainDialog.getWaitPane().getWidth() == 0);
		}
	}

	/** Align Left lines the selected photos up on the leftmost edge; Top on the topmost. */
	@Test
	public void alignObjects() throws Exception {
		ImageObject a = addPhoto(new Rectangle(40, 90, 160, 120), red);
		ImageObject b = addPhoto(new Rectangle(300, 40, 120, 90), blue);
		select(a, b);
		menu(Res.get("Item_Left"));
		assertEquals(new Rectangle(40, 40, 120, 90), b.getBoundary());
		menu(Res.get("Item_Top"));
		assertEquals(new Rectangle(40, 40, 160, 120), a.getBoundary());
		assertEquals(new Rectangle(40, 40, 120, 90), b.getBoundary());
	}

	/**
	 * Group puts the selection into one group object, which flips and mirrors as a whole;
	 * Ungroup gives the photos back, and Ctrl+Alt+Shift+G ungroups every group of the album.
	 */
	@Test
	public void groupFlipAndUngroup() throws Exception {
		ImageObject a = addPhoto(new Rectangle(40, 40, 160, 120), red);
		ImageObject b = addPhoto(new Rectangle(300, 40, 160, 120), blue);
		select(a, b);
		menu(Res.get("Item_Group"));
		assertEquals(1, objects().size());
		GroupObject group = (GroupObject) objects().get(0);
		assertEquals(Arrays.asList(a, b), group.getGroupObjects());

		command("Flip Group");
		command("Mirror Group");
		assertTrue(group.getPropertyValueBoolean("flip"));
		assertTrue(group.getPropertyValueBoolean("mirror"));

		menu(Res.get("Item_Ungroup"));
		assertEquals(2, objects().size());
		assertTrue(objects().containsAll(Arrays.asList(a, b)));

		select(a, b);
		menu(Res.get("Item_Group"));
		assertTrue(objects().get(0) instanceof GroupObject);
		Thread answers = EditorFixture.answer(() -> {
			EditorFixture.close(EditorFixture.findOptionPane(EditorFixture.TIMEOUT,
					UIManager.getString("OptionPane.messageDialogTitle")));
			return null;
		});
		EditorFixture.onEdt(() -> {
			Component frame = Builder.mainDialog.getFrame();
			frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_RELEASED, System.currentTimeMillis(),
					KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK, KeyEvent.VK_G, 'G'));
		});
		answered(answers);
		assertEquals(2, objects().size());
		assertTrue(objects().containsAll(Arrays.asList(a, b)));
	}

	/**
	 * A saved group is written under the components folder, comes back on a page with Insert
	 * Saved Group, is renamed and deleted again.
	 */
	@Test
	public void savedGroups() throws Exception {
		File folder = new File(Res.get("ComponentsDir"), "SavedGroups");
		boolean hadFolder = folder.exists();
		String name = "EditObjectsTest-" + System.nanoTime();
		try {
			ImageObject a = addPhoto(new Rectangle(40, 40, 160, 120), red);
			ImageObject b = addPhoto(new Rectangle(300, 40, 160, 120), blue);
			select(a, b);
			menu(Res.get("Item_Group"));

			Thread answers = EditorFixture.answer(() -> {
				Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, "Save Group");
				EditorFixture.onEdt(() -> EditorFixture.find(d, JTextField.class, f -> true).setText(name));
				EditorFixture.press(d, Res.get("OK"));
				return null;
			});
			menu("Save Group...");
			answered(answers);
			assertTrue(new File(folder, name + ".srzgf").exists());

			answers = EditorFixture.answer(() -> {
				Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, "Import Group");
				EditorFixture.onEdt(() -> EditorFixture.find(d, JComboBox.class, c -> true).setSelectedItem(name));
				EditorFixture.press(d, Res.get("OK"));
				return null;
			});
			menu("Insert Saved Group...");
			answered(answers);
			assertEquals(2, objects().size());
			GroupObject imported = (GroupObject) last();
			assertEquals(2, imported.getGroupObjects().size());

			answers = EditorFixture.answer(() -> {
				Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, "Rename Saved Group");
				EditorFixture.onEdt(() -> {
					EditorFixture.find(d, JComboBox.class, c -> true).setSelectedItem(name);
					EditorFixture.find(d, JTextField.class, f -> f.isEditable() && f.getParent() != null
							&& !(f.getParent() instanceof JComboBox)).setText(name + "-renamed");
				});
				EditorFixture.press(d, Res.get("OK"));
				return null;
			});
			menu("Rename Saved Group...");
			answered(answers);
			assertFalse(new File(folder, name + ".srzgf").exists());
			assertTrue(new File(folder, name + "-renamed.srzgf").exists());

			answers = EditorFixture.answer(() -> {
				Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, "Delete Saved Group");
				EditorFixture.onEdt(() -> EditorFixture.find(d, JComboBox.class, c -> true).setSelectedItem(name + "-renamed"));
				EditorFixture.press(d, Res.get("OK"));
				// The confirmation has no title.
				EditorFixture.close(EditorFixture.findOptionPane(EditorFixture.TIMEOUT, ""));
				return null;
			});
			menu("Delete Saved Group...");
			answered(answers);
			assertFalse(new File(folder, name + "-renamed.srzgf").exists());
		} finally {
			new File(folder, name + ".srzgf").delete();
			new File(folder, name + "-renamed.srzgf").delete();
			if (!hadFolder) {
				folder.delete();
			}
		}
	}

	/**
	 * Lock takes a photo out of the selection and keeps it from being picked on the canvas;
	 * Unlock All frees it again.
	 */
	@Test
	public void lockAndUnlock() throws Exception {
		ImageObject a = addPhoto(new Rectangle(40, 40, 160, 120), red);
		select(a);
		menu(Res.get("Item_LockObj"));
		assertTrue(a.isLocked());
		assertNull(EditorFixture.onEdt(() -> Builder.mainDialog.getCanvas().getObjectAtLocation(new java.awt.Point(100, 100))));

		menu(Res.get("Item_UnlockAll"));
		assertFalse(a.isLocked());
		assertSame(a, EditorFixture.onEdt(() -> Builder.mainDialog.getCanvas().getObjectAtLocation(new java.awt.Point(100, 100))));
	}

	/**
	 * Attach to Shape links a text to a shape (the text then flows inside the shape and is
	 * locked); Detach from Shape frees it.
	 */
	@Test
	public void attachTextToShapeAndDetach() throws Exception {
		// The Add Shape popup's Circle/Oval item.
		ShapeObject shape = EditorFixture.onEdt(() -> (ShapeObject) ((AddShapeAction) ActionFactory
				.getAction(AddShapeAction.class)).doNewShape(new String[] {"Circle/Oval"}));
		TextObject text = addText(new Rectangle(60, 60, 200, 100));
		type(text, "Summer at the lake");
		select(shape, text);
		command("Attach to Shape");
		int id = shape.getPropertyValueInt("id");
		assertTrue(id != 0);
		assertEquals(id, text.getPropertyValueInt("id"));
		assertTrue(text.isLocked());
		assertSame(text, shape.getLinkedTextObject());

		select(shape);
		command("Detach from Shape");
		assertNull(shape.getPropertyValue("id"));
		assertNull(text.getPropertyValue("id"));
		assertFalse(text.isLocked());
	}

	// ---------------------------------------------------------------------------------------

	private static File photo(String name, Color color) throws Exception {
		BufferedImage img = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 1600, 1200);
		g.dispose();
		File f = tmp.newFile(name);
		ImageIO.write(img, "jpg", f);
		return f;
	}

	private static Page page() {
		return (Page) Builder.mainDialog.getCanvas().getCurrentRendering();
	}

	private static List<PageObject> objects() throws Exception {
		return EditorFixture.onEdt(() -> new ArrayList<PageObject>(page().getPageObjects()));
	}

	private static PageObject last() throws Exception {
		List<PageObject> list = objects();
		return list.get(list.size() - 1);
	}

	private static List<PageObject> selected() throws Exception {
		return EditorFixture.onEdt(() -> {
			List<PageObject> sel = Builder.mainDialog.getCanvas().getSelectedObjects();
			return sel == null ? new ArrayList<PageObject>() : sel;
		});
	}

	/** Adds a photo as Insert ▸ Add Photo does once the file is chosen. */
	private static ImageObject addPhoto(Rectangle r, File file) throws Exception {
		return EditorFixture.onEdt(() -> ((AddImageAction) ActionFactory.getAction(AddImageAction.class))
				.addImageObject(r, file.getAbsolutePath()));
	}

	/** Adds an empty text box as Insert ▸ Add Text does. */
	private static TextObject addText(Rectangle r) throws Exception {
		return EditorFixture.onEdt(() -> {
			((AddTextAction) ActionFactory.getAction(AddTextAction.class)).addTextObject(r, null);
			return (TextObject) last();
		});
	}

	/**
	 * Types into a text box on the canvas as a double click and the keyboard do, then clicks away
	 * so the text is written.
	 */
	private static void type(TextObject text, String s) throws Exception {
		select(text);
		EditorFixture.onEdt(() -> Builder.mainDialog.getCommander().doEditObj(text));
		EditorFixture.onEdt(() -> {
			Component editor = text.getTextEditor();
			for (char c : s.toCharArray()) {
				editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
						KeyEvent.VK_UNDEFINED, c));
				editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
						KeyEvent.VK_UNDEFINED, c));
			}
		});
		select();
		assertNotNull("the typed text was not written", text.getPropertyValue("fileName"));
	}

	private static void select(PageObject... objs) throws Exception {
		EditorFixture.onEdt(() -> {
			Builder.mainDialog.getCanvas().setSelectedObject(null);
			for (PageObject o : objs) {
				Builder.mainDialog.getCanvas().setSelectedObject(o, true);
			}
			Builder.mainDialog.setToolbarsForSelection();
			Builder.mainDialog.setCommandStates();
		});
	}

	/** Clicks the menu bar item with the given text, as the user would. */
	private static void menu(String text) throws Exception {
		JMenuItem item = EditorFixture.onEdt(() -> findItem(Builder.mainDialog.getFrame().getJMenuBar(), text));
		assertNotNull("no menu item " + text, item);
		// Paste follows the clipboard, which tells the window of a copy a little later.
		waitFor(() -> item.isEnabled());
		java.awt.EventQueue.invokeLater(() -> item.doClick());
		settle();
	}

	private static JMenuItem findItem(MenuElement menu, String text) {
		for (MenuElement e : menu.getSubElements()) {
			if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText())) {
				return (JMenuItem) e;
			}
			JMenuItem found = findItem(e, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Waits for the answers, then for what the answered dialogs hand back to the job. */
	private static void answered(Thread answers) throws Exception {
		answers.join(EditorFixture.TIMEOUT);
		settle();
	}

	/** Sends a command to the main window as the canvas and tree popups do. */
	private static void command(String cmd) throws Exception {
		java.awt.EventQueue.invokeLater(() -> ((java.awt.event.ActionListener) Builder.mainDialog)
				.actionPerformed(new ActionEvent(Builder.mainDialog, ActionEvent.ACTION_PERFORMED, cmd)));
		settle();
	}

	private static void action(Class<?> actionClass) throws Exception {
		EditorFixture.onEdt(() -> ActionFactory.getAction(actionClass)
				.actionPerformed(new ActionEvent(Builder.mainDialog.getFrame(), ActionEvent.ACTION_PERFORMED, "")));
		settle();
	}

	/** Lets the event queue run what the command posted (actions run their work on a later event). */
	private static void settle() throws Exception {
		for (int i = 0; i < 3; i++) {
			EditorFixture.onEdt(() -> null);
		}
	}

	private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
		while (!EditorFixture.onEdt(condition)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}
}
