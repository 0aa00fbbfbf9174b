package com.gallarel.framework;

import static com.gallarel.PageEditing.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.framework.ui.ccControls.EmbellishEditInterface;
import com.gallarel.framework.ui.ccControls.ImageEditInterface;
import com.gallarel.framework.ui.ccControls.LinksEditInterface;
import com.gallarel.framework.ui.ccControls.ShapeEditInterface;
import com.gallarel.framework.ui.ccControls.StampEditInterface;
import com.gallarel.framework.ui.ccControls.TextControlsInterface;
import com.gallarel.model.CalendarObject;
import com.gallarel.model.Category;
import com.gallarel.model.GroupObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.PaintObject;
import com.gallarel.model.ShapeObject;
import com.gallarel.model.TextArtObject;
import com.gallarel.model.TextObject;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddShapeAction;
import com.gallarel.ui.actions.RedoAction;
import com.gallarel.ui.actions.UndoAction;
import com.gallarel.util.Res;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTextField;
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
		red = photo("red.png", Color.RED);
		blue = photo("blue.png", Color.BLUE);
	}

	/** Each test starts on an empty page with nothing selected. */
	@Before
	public void emptyPage() throws Exception {
		clearPage();
	}

	/**
	 * Select all photos picks the photos and leaves the text; Copy and Paste add a copy moved
	 * down and right, Paste in Place one on top of the original; Cut takes the object to the
	 * clipboard and Clear deletes the selection.
	 */
	@Test
	public void selectCopyPasteCutAndClear() throws Exception {
		ImageObject a = addPhoto(red, new Rectangle(40, 40, 160, 120));
		ImageObject b = addPhoto(blue, new Rectangle(300, 40, 160, 120));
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
		waitFor(() -> !objects().contains(t));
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
		ImageObject a = addPhoto(red, new Rectangle(40, 40, 160, 120));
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
		ImageObject a = addPhoto(red, new Rectangle(40, 40, 160, 120));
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
		ImageObject a = addPhoto(red, new Rectangle(40, 40, 160, 120));
		ImageObject b = addPhoto(blue, new Rectangle(100, 80, 160, 120));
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
		assertEquals("1. PHOTO: red.png", top.get());

		Page page = page();
		try {
			command("Edit Section Layer");
			assertTrue(Builder.mainDialog.getCanvas().getCurrentRendering() instanceof Category);
		} finally {
			// The page table changes the page on a worker and hides its wait overlay when done.
			EditorFixture.onEdt(() -> Builder.mainDialog.getPageTable().getJList().setSelectedIndex(0));
			waitFor(() -> EditorFixture.onEdt(() -> Builder.mainDialog.getCanvas().getCurrentRendering() == page
					&& Builder.mainDialog.getWaitPane().getWidth() == 0));
		}
	}

	/** Align Left lines the selected photos up on the leftmost edge; Top on the topmost. */
	@Test
	public void alignObjects() throws Exception {
		ImageObject a = addPhoto(red, new Rectangle(40, 90, 160, 120));
		ImageObject b = addPhoto(blue, new Rectangle(300, 40, 120, 90));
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
		ImageObject a = addPhoto(red, new Rectangle(40, 40, 160, 120));
		ImageObject b = addPhoto(blue, new Rectangle(300, 40, 160, 120));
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
		key(KeyEvent.VK_G, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK);
		answered(answers);
		assertEquals(2, objects().size());
		assertTrue(objects().containsAll(Arrays.asList(a, b)));
	}

	/** Redo of an undone grouping puts the group back where the grouping put it, above the text. */
	@Test
	public void undoAndRedoAGrouping() throws Exception {
		TextObject t = addText(new Rectangle(40, 300, 200, 100));
		ImageObject a = addPhoto(red, new Rectangle(40, 40, 160, 120));
		ImageObject b = addPhoto(blue, new Rectangle(300, 40, 160, 120));
		select(a, b);
		menu(Res.get("Item_Group"));
		PageObject group = last();
		assertEquals(Arrays.asList(t, group), objects());

		action(UndoAction.class);
		assertEquals(Arrays.asList(t, a, b), objects());
		action(RedoAction.class);
		assertEquals(Arrays.asList(t, group), objects());
	}

	/**
	 * Photos put into a page layout's frames and grouped come out of the group's frames with the
	 * group's Remove Photos, leaving the empty frames in place.
	 */
	@Test
	public void removePhotosFromAGroup() throws Exception {
		ImageObject a = addPhoto(red, new Rectangle(40, 40, 160, 120));
		ImageObject b = addPhoto(blue, new Rectangle(300, 40, 160, 120));
		// The Layouts tab's first layout (two photo frames) takes the page's photos into its frames.
		java.awt.Container panel = (java.awt.Container) Builder.mainDialog.getAlbumEditPanel();
		EditorFixture.onEdt(() -> {
			javax.swing.JTabbedPane tabs = EditorFixture.find(panel, javax.swing.JTabbedPane.class, t -> true);
			tabs.setSelectedIndex(tabs.indexOfTab("Layouts"));
		});
		JList<?> layouts = EditorFixture.onEdt(() -> EditorFixture.find(EditorFixture.find(panel,
				com.gallarel.framework.ui.ccControls.LayoutControls.class, c -> true), JList.class, l -> true));
		waitFor(() -> EditorFixture.onEdt(() -> layouts.getModel().getSize() > 0));
		EditorFixture.onEdt(() -> layouts.setSelectedIndex(0));
		settle();
		assertTrue(a.getPropertyValueBoolean("templateobj"));
		assertTrue(b.getPropertyValueBoolean("templateobj"));
		Rectangle frame = a.getBoundary();

		select(a, b);
		menu(Res.get("Item_Group"));
		command("Remove Photos");
		assertNull(a.getPropertyValue("fileName"));
		assertNull(b.getPropertyValue("fileName"));
		assertEquals(frame, a.getBoundary());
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
			ImageObject a = addPhoto(red, new Rectangle(40, 40, 160, 120));
			ImageObject b = addPhoto(blue, new Rectangle(300, 40, 160, 120));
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
		ImageObject a = addPhoto(red, new Rectangle(40, 40, 160, 120));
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

	/**
	 * A control panel that leaves the optional text art, calendar and paint panels unset, as the
	 * class allows, takes a single object of those kinds without failing.
	 */
	@Test
	public void aControlPanelWithoutItsOptionalPanelsTakesTheirObjects() throws Exception {
		final ControlPanel panel = EditorFixture.onEdt(() -> new ControlPanel() {
			protected void jbInit() {
				imageInterface = none(ImageEditInterface.class);
				textInterface = none(TextControlsInterface.class);
				embellishInterface = none(EmbellishEditInterface.class);
				linksInterface = none(LinksEditInterface.class);
				shapeInterface = none(ShapeEditInterface.class);
				stampInterface = none(StampEditInterface.class);
			}
		});
		EditorFixture.onEdt(() -> panel.editPageObject(new TextArtObject(page())));
		EditorFixture.onEdt(() -> panel.editPageObject(new CalendarObject(page())));
		EditorFixture.onEdt(() -> panel.editPageObject(new PaintObject(page())));
	}

	// ---------------------------------------------------------------------------------------

	/** An implementation of the interface that does nothing and answers false. */
	private static <T> T none(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
			(p, m, a) -> m.getReturnType() == boolean.class ? Boolean.FALSE : null));
	}

	private static File photo(String name, Color color) throws Exception {
		return picture(tmp.newFile(name), 1600, 1200, color);
	}

	private static List<PageObject> selected() throws Exception {
		return EditorFixture.onEdt(() -> {
			List<PageObject> sel = Builder.mainDialog.getCanvas().getSelectedObjects();
			return sel == null ? new ArrayList<PageObject>() : sel;
		});
	}
}
