/*
 * Starts the whole program on a daemon thread, with user.home pointed at a fresh temporary folder,
 * and polls until its main frame shows. It then creates an album, a page and a paint object on the
 * event thread, and drives the paint editor with synthetic left-button events. Ending the edit is
 * expected to store a fileName property. The test loads that file from the project's object folder
 * and compares pixel alpha on and off the stroke. All windows are disposed at the end, whatever
 * the outcome.
 */
package com.gallarel.model;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gallarel.Gallarel;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddPaintAction;
import com.gallarel.ui.actions.NewPageAction;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Paints a stroke on a new paint object in the editor, as a user drags the mouse over it, and
 * checks that ending the edit saves the pixels the object then shows.
 */
public class PaintObjectTest {

	/**
	 * Assigned inside the first event-thread Runnable, because an anonymous class cannot write to
	 * locals, and read by the later steps.
	 */
	private PaintObject paint;
	private PaintComponent editor;

	@Test
	public void strokeIsSavedWhenEditingEnds() throws Exception {
		File home = Files.createTempDirectory("gallarel-home").toFile();
		// Set before main runs, so anything the program reads from user.home at startup points
		// into the temporary folder.
		System.setProperty("user.home", home.getAbsolutePath());
		Thread launcher = new Thread(new Runnable() {
			public void run() {
				Gallarel.main(new String[0]);
			}
		}, "launcher");
		// As a daemon, the launcher thread cannot keep the JVM alive after the test.
		launcher.setDaemon(true);
		launcher.start();
		// Polls every 200 ms for at most two minutes until the main dialog exists and its frame is
		// showing.
		long end = System.currentTimeMillis() + 120000;
		while (!(Builder.mainDialog != null && Builder.mainDialog.getFrame().isShowing())
				&& System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		final MainDialog app = Builder.mainDialog;
		final File albums = new File(home, "albums");
		try {
			// Checked exceptions cannot leave Runnable.run, so they are wrapped here;
			// invokeAndWait then rethrows them to the test thread.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					try {
						app.getCommander().doNewProject("Paint", albums.getAbsolutePath());
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					((NewPageAction) ActionFactory.getAction(NewPageAction.class)).doAction(true);
					ActionFactory.getAction(AddPaintAction.class).doAction();
					// The paint object just added is the canvas's selected object, and its paint
					// editor is fetched from it.
					paint = (PaintObject) app.getCanvas().getSelectedObject();
					editor = paint.getPaintEditor();
				}
			});
			assertNotNull("the new paint object is not being edited", editor);

			// For an editor 400 by 300, the stroke presses at (100, 150), drags in steps of 5 up
			// to x = 300, and releases at (300, 150).
			final Rectangle r = editor.getBounds();
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					Point from = new Point(r.width / 4, r.height / 2);
					mouse(MouseEvent.MOUSE_PRESSED, from);
					for (int x = from.x; x <= r.width * 3 / 4; x += 5) {
						mouse(MouseEvent.MOUSE_DRAGGED, new Point(x, from.y));
					}
					mouse(MouseEvent.MOUSE_RELEASED, new Point(r.width * 3 / 4, from.y));
					// Leaving edit mode is the step expected to write the pixels out.
					paint.editOnCanvas(false);
				}
			});

			String fileName = paint.getPropertyValue("fileName");
			assertNotNull("nothing was saved", fileName);
			File saved = new File(ProjectUtils.getCurrentProject(paint.getParentComponent()).projUtils
					.getProjectObjectFolder(), fileName);
			BufferedImage img = ImageToolKit.loadImage(saved.getAbsolutePath(), BufferedImage.TYPE_INT_ARGB, false);
			Rectangle b = paint.getBoundary();
			int y = b.height / 2;
			// Shifting right by 24 keeps only the alpha byte of the ARGB pixel. The middle of the
			// row must be nearly opaque, while a point an eighth of the way down must be fully
			// transparent.
			assertTrue("the stroke is not in the saved image", (img.getRGB(b.width / 2, y) >>> 24) > 200);
			assertTrue("paint outside the stroke", (img.getRGB(b.width / 2, b.height / 8) >>> 24) == 0);
		} finally {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					for (Window w : Window.getWindows()) {
						w.dispose();
					}
				}
			});
		}
	}

	/**
	 * Press and drag events carry BUTTON1_DOWN_MASK and release carries 0, since the button is
	 * then up. dispatchEvent delivers each event to the editor's listeners before it returns.
	 */
	private void mouse(int id, Point p) {
		editor.dispatchEvent(new MouseEvent(editor, id, System.currentTimeMillis(),
				id == MouseEvent.MOUSE_RELEASED ? 0 : MouseEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false,
				MouseEvent.BUTTON1));
	}
}
