package com.gallarel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gallarel.framework.Builder;
import com.gallarel.model.ImageObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.TextObject;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddImageAction;
import com.gallarel.ui.actions.AddTextAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;

/**
 * Test helpers for the editing jobs: the page on the canvas, objects added to it the way the
 * Insert menu adds them, text typed on the canvas, and the menu bar, commands and buttons the
 * user reaches them with. Used with EditorFixture, on the album it made.
 */
public final class PageEditing {

	private PageEditing() {
	}

	/** The page on the canvas. */
	public static Page page() {
		return (Page) Builder.mainDialog.getCanvas().getCurrentRendering();
	}

	/** Takes every object off the page on the canvas and clears the selection. */
	public static void clearPage() throws Exception {
		EditorFixture.onEdt(() -> {
			page().getPageObjects().clear();
			Builder.mainDialog.getCanvas().setSelectedObject(null);
			Builder.mainDialog.getCanvas().render(page());
		});
	}

	public static List<PageObject> objects() throws Exception {
		return EditorFixture.onEdt(() -> new ArrayList<PageObject>(page().getPageObjects()));
	}

	public static PageObject last() throws Exception {
		List<PageObject> list = objects();
		return list.get(list.size() - 1);
	}

	/** Selects the objects on the canvas, as clicks (with Shift) do. */
	public static void select(PageObject... objs) throws Exception {
		EditorFixture.onEdt(() -> {
			Builder.mainDialog.getCanvas().setSelectedObject(null);
			for (PageObject o : objs) {
				Builder.mainDialog.getCanvas().setSelectedObject(o, true);
			}
			Builder.mainDialog.setToolbarsForSelection();
			Builder.mainDialog.setCommandStates();
		});
	}

	/** A picture file of the given size in one colour. */
	public static File picture(File file, int width, int height, Color color) throws Exception {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		ImageIO.write(img, "png", file);
		return file;
	}

	/** Adds a photo as Insert ▸ Add Photo does once the file is chosen. */
	public static ImageObject addPhoto(File file, Rectangle r) throws Exception {
		return EditorFixture.onEdt(() -> ((AddImageAction) ActionFactory.getAction(AddImageAction.class))
				.addImageObject(r, file.getAbsolutePath()));
	}

	/** Adds an empty text box as Insert ▸ Add Text does. */
	public static TextObject addText(Rectangle r) throws Exception {
		return EditorFixture.onEdt(() -> {
			((AddTextAction) ActionFactory.getAction(AddTextAction.class)).addTextObject(r, null);
			return (TextObject) page().getPageObjects().get(page().getPageObjects().size() - 1);
		});
	}

	/** Starts editing a text box on the canvas, as a double click does. */
	public static void startEditing(TextObject text) throws Exception {
		select(text);
		EditorFixture.onEdt(() -> Builder.mainDialog.getCommander().doEditObj(text));
	}

	/** Types the keys into the text box being edited on the canvas. */
	public static void typeKeys(TextObject text, String s) throws Exception {
		EditorFixture.onEdt(() -> {
			Component editor = text.getTextEditor();
			for (char c : s.toCharArray()) {
				editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
						KeyEvent.VK_UNDEFINED, c));
				editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
						KeyEvent.VK_UNDEFINED, c));
				editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
						KeyEvent.VK_UNDEFINED, c));
			}
		});
	}

	/** Types the text into a text box on the canvas, then clicks away so the text is written. */
	public static void type(TextObject text, String s) throws Exception {
		startEditing(text);
		typeKeys(text, s);
		select();
		assertNotNull("the typed text was not written", text.getPropertyValue("fileName"));
	}

	/** The text file of a text box: a changed box's working copy is in the temp folder. */
	public static File textFile(TextObject obj) {
		Project project = Builder.mainDialog.getCommander().project;
		return new File(obj.modified ? project.projUtils.getProjectTempFolder()
				: project.projUtils.getProjectObjectFolder(), obj.getPropertyValue("fileName"));
	}

	/** The text of a text box, as its file holds it. */
	public static String text(TextObject obj) throws Exception {
		return text(textFile(obj));
	}

	/** The text a text file holds. */
	public static String text(File file) throws Exception {
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		StringBuilder text = new StringBuilder();
		int at = 0;
		while ((at = xml.indexOf("<content", at)) >= 0) {
			int start = xml.indexOf('>', at) + 1;
			int end = xml.indexOf("</content>", start);
			text.append(xml, start, end);
			at = end;
		}
		return text.toString().trim();
	}

	/** The file of a text box as written, styles and all. */
	public static String xml(TextObject obj) throws Exception {
		return new String(Files.readAllBytes(textFile(obj).toPath()), StandardCharsets.UTF_8);
	}

	/** Clicks the menu bar item with the given text, as the user would, once it is enabled. */
	public static void menu(String text) throws Exception {
		JMenuItem item = EditorFixture.onEdt(() -> findItem(Builder.mainDialog.getFrame().getJMenuBar(), text));
		assertNotNull("no menu item " + text, item);
		// Paste follows the clipboard, which tells the window of a copy a little later.
		waitFor(() -> EditorFixture.onEdt(() -> item.isEnabled()));
		EventQueue.invokeLater(() -> item.doClick());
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

	/** Sends a command to the main window, as the canvas and tree popups do. */
	public static void command(String cmd) throws Exception {
		EventQueue.invokeLater(() -> ((ActionListener) Builder.mainDialog)
				.actionPerformed(new ActionEvent(Builder.mainDialog, ActionEvent.ACTION_PERFORMED, cmd)));
		settle();
	}

	/** Runs the action as its menu item or toolbar button does. */
	public static void action(Class<?> actionClass) throws Exception {
		EditorFixture.onEdt(() -> ActionFactory.getAction(actionClass)
				.actionPerformed(new ActionEvent(Builder.mainDialog.getFrame(), ActionEvent.ACTION_PERFORMED, "")));
		settle();
	}

	/** Clicks the button of a panel that has the given text. */
	public static void button(java.awt.Container panel, String text) throws Exception {
		click(EditorFixture.onEdt(() -> EditorFixture.find(panel, AbstractButton.class, x -> text.equals(x.getText()))));
	}

	public static void click(AbstractButton b) throws Exception {
		assertNotNull(b);
		assertTrue(b.getText() + " is disabled", b.isEnabled());
		EventQueue.invokeLater(() -> b.doClick());
		settle();
	}

	/** A key released on the main window, where the editor's hidden commands listen. */
	public static void key(int code, int modifiers) throws Exception {
		EventQueue.invokeLater(() -> {
			Component frame = Builder.mainDialog.getFrame();
			frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), modifiers,
					code, KeyEvent.CHAR_UNDEFINED));
		});
		settle();
	}

	/** Waits for the answers, then for what the answered dialogs hand back to the job. */
	public static void answered(Thread answers) throws Exception {
		answers.join(EditorFixture.TIMEOUT);
		settle();
	}

	/** Lets the event queue run what the job posted (actions run their work on a later event). */
	public static void settle() throws Exception {
		for (int i = 0; i < 3; i++) {
			EditorFixture.onEdt(() -> null);
		}
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}
}
