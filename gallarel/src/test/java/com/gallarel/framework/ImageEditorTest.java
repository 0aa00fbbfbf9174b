package com.gallarel.framework;

import static com.gallarel.PageEditing.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.ShapeObject;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddShapeAction;
import com.gallarel.ui.actions.HiresPreviewAction;
import com.gallarel.ui.actions.PhotoToBkgndAction;
import com.gallarel.util.Res;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Photo editing from the Photo panel of the control panel (ImageControls and the image editor
 * behind it), the canvas popup and the editor's keys, on photos added to a new album's page.
 */
public class ImageEditorTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	private static final Color SKIN = new Color(230, 200, 180);
	private static final Color PUPIL = new Color(200, 30, 60);

	/** Left half red, right half blue. */
	private static File halves;
	/** A face with two red pupils at (300,450) and (900,450). */
	private static File eyes;

	private ImageObject photo;

	@BeforeClass
	public static void newAlbum() throws Exception {
		EditorFixture.newAlbum("Photos");
		BufferedImage img = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 800, 1200);
		g.setColor(Color.BLUE);
		g.fillRect(800, 0, 800, 1200);
		g.dispose();
		halves = tmp.newFile("halves.png");
		ImageIO.write(img, "png", halves);

		img = new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB);
		g = img.createGraphics();
		g.setColor(SKIN);
		g.fillRect(0, 0, 1200, 900);
		for (int x : new int[] {300, 900}) {
			g.setColor(Color.WHITE);
			g.fillOval(x - 22, 434, 44, 32);
			g.setColor(PUPIL);
			g.fillOval(x - 11, 439, 22, 22);
		}
		g.dispose();
		eyes = tmp.newFile("eyes.png");
		ImageIO.write(img, "png", eyes);
	}

	/** Each test edits one new photo on an otherwise empty page, selected on the canvas. */
	@Before
	public void onePhoto() throws Exception {
		clearPage();
		photo = addSelected(halves, new Rectangle(100, 100, 240, 180));
	}

	/** Left turns the photo a quarter to the left; Mirror and Flip turn its picture over. */
	@Test
	public void rotateMirrorAndFlip() throws Exception {
		photoButton("Rotate Left");
		assertEquals(-90, photo.getPropertyValueInt("rotation"));

		assertEquals(Color.RED, leftPixel(photo));
		photoButton("Mirror");
		assertEquals(Color.BLUE, leftPixel(photo));
		photoButton("Flip");
		assertEquals(Color.BLUE, leftPixel(photo));
		photoButton("Mirror");
		assertEquals(Color.RED, leftPixel(photo));
	}

	/**
	 * Mirror and Flip of a grey photo keep it grey in the print image, which is read with one
	 * grey band: mirrored, the light right half lands on the left; flipped, the left stays dark.
	 */
	@Test
	public void greyPhotoStaysGreyInPrintAfterMirrorOrFlip() throws Exception {
		BufferedImage img = new BufferedImage(1600, 1200, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(60, 60, 60));
		g.fillRect(0, 0, 800, 1200);
		g.setColor(new Color(200, 200, 200));
		g.fillRect(800, 0, 800, 1200);
		g.dispose();
		File grey = tmp.newFile("grey.png");
		ImageIO.write(img, "png", grey);

		assertEquals(new Color(200, 200, 200), leftPrintPixel(grey, "Mirror"));
		assertEquals(new Color(60, 60, 60), leftPrintPixel(grey, "Flip"));
	}

	/** The Photo panel's rotation and opacity sliders turn and fade the photo once let go. */
	@Test
	public void slidersTurnAndFadeThePhoto() throws Exception {
		Container panel = (Container) Builder.mainDialog.getAlbumEditPanel().getCCImageEdit();
		EditorFixture.onEdt(() -> {
			EditorFixture.find(panel, JSlider.class, x -> x.getMinimum() == -180).setValue(30);
			EditorFixture.find(panel, JSlider.class, x -> x.getMinimum() == 0 && x.getMaximum() == 100).setValue(40);
		});
		assertEquals(30, photo.getPropertyValueInt("rotation"));
		assertEquals(0.4, photo.getPropertyValueDouble("imageopacity"), 0.001);
	}

	/** Crop keeps the part of the photo chosen in the crop dialog. */
	@Test
	public void cropPhoto() throws Exception {
		int width = photo.getCurrentImage().getWidth();
		Thread answers = answerCrop(Res.get("AppName"));
		photoButton("Crop");
		answered(answers);
		assertTrue(photo.getPropertyValueBoolean("SubImage"));
		assertTrue("the crop did not narrow the photo", photo.getSubRect().width < width * 3 / 4);
	}

	/** A crop drawn up and to the left moves with a drag from inside it, and keeps its size. */
	@Test
	public void cropDrawnUpAndLeftMovesWithTheDrag() throws Exception {
		int width = photo.getCurrentImage().getWidth();
		Thread answers = EditorFixture.answer(() -> {
			Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("AppName"));
			EditorFixture.onEdt(() -> {
				JComponent canvas = EditorFixture.find(d, JComponent.class,
						c -> c.getClass().getSimpleName().equals("CropCanvas"));
				int w = canvas.getPreferredSize().width, h = canvas.getPreferredSize().height;
				mouse(canvas, MouseEvent.MOUSE_PRESSED, w / 2, h - 5);
				mouse(canvas, MouseEvent.MOUSE_DRAGGED, 5, 5);
				mouse(canvas, MouseEvent.MOUSE_RELEASED, 5, 5);
				mouse(canvas, MouseEvent.MOUSE_PRESSED, w / 4, h / 2);
				mouse(canvas, MouseEvent.MOUSE_DRAGGED, w / 4 + 20, h / 2);
				mouse(canvas, MouseEvent.MOUSE_RELEASED, w / 4 + 20, h / 2);
			});
			EditorFixture.press(d, Res.get("OK"));
			return null;
		});
		photoButton("Crop");
		answered(answers);
		assertTrue("the crop did not narrow the photo", photo.getSubRect().width < width * 3 / 4);
		assertTrue("the crop jumped to " + photo.getSubRect(), photo.getSubRect().x < width / 8);
	}

	/**
	 * Crop on the Shape panel crops a standard shape (one without a shape file) in the object
	 * crop dialog; the cropped shape then draws on the page.
	 */
	@Test
	public void cropStandardShape() throws Exception {
		ShapeObject shape = EditorFixture.onEdt(() -> (ShapeObject) ((AddShapeAction) ActionFactory
				.getAction(AddShapeAction.class)).doNewShape(new String[] {"Circle/Oval"}));
		Rectangle boundary = shape.getBoundary();
		Thread answers = answerCrop(Res.get("AppName"));
		button((Container) Builder.mainDialog.getAlbumEditPanel().getCCShapeEdit(), "Crop");
		answered(answers);
		assertTrue(shape.hasSubRect());
		assertTrue(shape.getSubRect().width < boundary.width * 3 / 4);
		EditorFixture.onEdt(() -> Builder.mainDialog.getCanvas().render());
		assertEquals("an error was reported", null, EditorFixture.findDialog(500, Res.get("AppName") + " Error"));
	}

	/** Effects applies the chosen effect of the photo effects dialog: black and white greys it. */
	@Test
	public void photoEffects() throws Exception {
		Thread answers = EditorFixture.answer(() -> {
			Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, "Photo Effects");
			AbstractButton bw = EditorFixture.onEdt(() -> buttonOver(d, Res.get("PhotoEffectsDialog.Black")));
			EditorFixture.onEdt(() -> bw.doClick());
			EditorFixture.press(d, Res.get("OK"));
			return null;
		});
		photoButton("Choose Effect");
		answered(answers);
		Color c = leftPixel(photo);
		assertEquals(c.getRed(), c.getGreen());
		assertEquals(c.getRed(), c.getBlue());
	}

	/** A double click on an effect applies that effect at once, as Apply does. */
	@Test
	public void photoEffectDoubleClickApplies() throws Exception {
		Thread answers = EditorFixture.answer(() -> {
			Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, "Photo Effects");
			AbstractButton bw = EditorFixture.onEdt(() -> buttonOver(d, Res.get("PhotoEffectsDialog.Black")));
			// each click of the double click presses the button; the second one counts 2
			EditorFixture.onEdt(() -> {
				bw.doClick();
				bw.doClick();
				bw.dispatchEvent(new MouseEvent(bw, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
						5, 5, 2, false, MouseEvent.BUTTON1));
			});
			EditorFixture.press(d, Res.get("Cancel"));
			return null;
		});
		photoButton("Choose Effect");
		answered(answers);
		Color c = leftPixel(photo);
		assertEquals(c.getRed(), c.getGreen());
		assertEquals(c.getRed(), c.getBlue());
	}

	/** A double click on an effect of the background effects dialog applies it to the background. */
	@Test
	public void doubleClickedBackgroundEffectIsApplied() throws Exception {
		EditorFixture.onEdt(() -> ActionFactory.getAction(PhotoToBkgndAction.class).doAction());
		final BackgroundObject background = EditorFixture.onEdt(
				() -> Builder.mainDialog.getCanvas().getCurrentRendering().getBackgroundObject());
		// The Background panel follows the page, as it does when the page is shown.
		EditorFixture.onEdt(() -> Builder.mainDialog.getAlbumEditPanel().getCCBackground()
				.setCurrentPage(Builder.mainDialog.getCanvas().getCurrentRendering()));
		Thread answers = EditorFixture.answer(() -> {
			Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("Bkg_Eff_Title"));
			EditorFixture.onEdt(() -> {
				AbstractButton bw = buttonOver(d, Res.get("PhotoEffectsDialog.Black"));
				for (int clicks = 1; clicks <= 2; clicks++) {
					for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
						int mods = id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0;
						bw.dispatchEvent(new MouseEvent(bw, id, System.currentTimeMillis(), mods, 5, 5, clicks, false, MouseEvent.BUTTON1));
					}
				}
			});
			return null;
		});
		Container panel = (Container) Builder.mainDialog.getAlbumEditPanel().getCCBackground();
		click(EditorFixture.onEdt(() -> EditorFixture.find(panel, AbstractButton.class,
				x -> "Choose Effect".equals(x.getActionCommand()))));
		answered(answers);
		waitFor(() -> EditorFixture.onEdt(() -> {
			Color c = new Color(background.image.getRGB(2, background.image.getHeight() / 2));
			return c.getRed() == c.getGreen() && c.getRed() == c.getBlue();
		}));
		waitFor(() -> EditorFixture.findDialog(0, "Applying Effect") == null);
	}

	/** Colorize tints the photo with the colour picked in the recolour dialog. */
	@Test
	public void colorize() throws Exception {
		Thread answers = EditorFixture.answer(() -> {
			Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, "Recolor Photo");
			// A yellow of the palette.
			AbstractButton swatch = EditorFixture.onEdt(() -> EditorFixture.find(d, AbstractButton.class,
					b -> b.getText().isEmpty() && b.getBackground().getRed() > 200
							&& b.getBackground().getGreen() > 200 && b.getBackground().getBlue() < 100));
			EditorFixture.onEdt(() -> swatch.doClick());
			EditorFixture.press(d, Res.get("OK"));
			return null;
		});
		photoButton("Colorize");
		answered(answers);
		assertNotNull(photo.getPropertyValue("Colorization"));
		// The colour is applied on the wait dialog's worker: the red half turns yellowish, and the
		// dialog closes when the print image is done too.
		waitFor(() -> leftPixel(photo).getGreen() > 20);
		waitFor(() -> EditorFixture.findDialog(0, "Applying Color") == null);
	}

	/**
	 * Red Eye: a box drawn round one eye in the red-eye dialog and Remove Red Eye darken that
	 * pupil only; OK puts the corrected picture on the photo.
	 */
	@Test
	public void redEye() throws Exception {
		ImageObject face = addSelected(eyes, new Rectangle(100, 300, 240, 180));
		BufferedImage before = face.getCurrentImage();
		double scale = before.getWidth() / 1200.0;
		int lx = (int) (300 * scale), rx = (int) (900 * scale), y = (int) (450 * scale);
		Thread answers = EditorFixture.answer(() -> {
			Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, "Remove Red Eye");
			EditorFixture.onEdt(() -> {
				JComponent image = imagePanel(d, before.getWidth());
				int r = (int) (40 * scale);
				mouse(image, MouseEvent.MOUSE_PRESSED, lx - r, y - r);
				mouse(image, MouseEvent.MOUSE_DRAGGED, lx, y);
				mouse(image, MouseEvent.MOUSE_DRAGGED, lx + r, y + r);
				mouse(image, MouseEvent.MOUSE_RELEASED, lx + r, y + r);
			});
			EditorFixture.press(d, Res.get("dialog.redeye.button.remove.label"));
			// The removal runs on a worker, which clears the box when done.
			long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
			while (EditorFixture.onEdt(() -> EditorFixture.find(d, AbstractButton.class,
					b -> Res.get("dialog.redeye.button.remove.label").equals(b.getText())).isEnabled())
					&& System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			EditorFixture.press(d, Res.get("OK"));
			return null;
		});
		photoButton("Redeye");
		answered(answers);
		Color left = new Color(face.getCurrentImage().getRGB(lx, y));
		Color right = new Color(face.getCurrentImage().getRGB(rx, y));
		assertTrue("the boxed pupil is still red: " + left, left.getRed() < 120);
		// the pupil turns to one grey, not to a darker red
		assertTrue("the boxed pupil is not grey: " + left,
				Math.abs(left.getRed() - left.getGreen()) < 16 && Math.abs(left.getGreen() - left.getBlue()) < 16);
		assertTrue("the other pupil changed: " + right, right.getRed() > 150);
	}

	/**
	 * Red Eye on a photo smaller than the dialog's picture pane: a box dragged on past the bottom
	 * of the picture still takes the pupil it covers.
	 */
	@Test
	public void redEyeBoxDraggedPastTheBottomOfThePicture() throws Exception {
		BufferedImage img = new BufferedImage(240, 180, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(SKIN);
		g.fillRect(0, 0, 240, 180);
		g.setColor(Color.WHITE);
		g.fillOval(98, 134, 44, 32);
		g.setColor(PUPIL);
		g.fillOval(109, 139, 22, 22);
		g.dispose();
		File small = tmp.newFile("small-eye.png");
		ImageIO.write(img, "png", small);
		ImageObject face = addSelected(small, new Rectangle(100, 300, 80, 60));
		BufferedImage before = face.getCurrentImage();
		double scale = before.getWidth() / 240.0;
		int x = (int) (120 * scale), y = (int) (150 * scale), r = (int) (30 * scale);
		int[] paneHeight = new int[1];
		Thread answers = EditorFixture.answer(() -> {
			Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, "Remove Red Eye");
			EditorFixture.onEdt(() -> {
				JComponent image = imagePanel(d, before.getWidth());
				paneHeight[0] = image.getHeight();
				mouse(image, MouseEvent.MOUSE_PRESSED, x - r, y - r);
				mouse(image, MouseEvent.MOUSE_DRAGGED, x + r, image.getHeight() - 1);
				mouse(image, MouseEvent.MOUSE_RELEASED, x + r, image.getHeight() - 1);
			});
			EditorFixture.press(d, Res.get("dialog.redeye.button.remove.label"));
			long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
			while (EditorFixture.onEdt(() -> EditorFixture.find(d, AbstractButton.class,
					b -> Res.get("dialog.redeye.button.remove.label").equals(b.getText())).isEnabled())
					&& System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			EditorFixture.press(d, Res.get("OK"));
			return null;
		});
		photoButton("Redeye");
		answered(answers);
		assertTrue("the picture pane is no taller than the picture", paneHeight[0] > before.getHeight());
		Color pupil = new Color(face.getCurrentImage().getRGB(x, y));
		assertTrue("the boxed pupil is still red: " + pupil, pupil.getRed() < 120);
	}

	/** Shape puts the photo into the shape picked in the photo shape dialog. */
	@Test
	public void photoShape() throws Exception {
		String before = photo.getPropertyValue("type");
		Thread answers = EditorFixture.answer(() -> {
			Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, "Photo Shape");
			EditorFixture.press(d, "Heart");
			EditorFixture.press(d, Res.get("OK"));
			return null;
		});
		photoButton("Choose Shape");
		answered(answers);
		assertNotNull(photo.getPropertyValue("type"));
		assertNotEquals(before, photo.getPropertyValue("type"));
	}

	/** A custom shape from a .shp file is named by its bare name, as ShapeObject names it. */
	@Test
	public void photoShapeFromAShpFile() throws Exception {
		Thread answers = EditorFixture.answer(() -> {
			Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, "Photo Shape");
			EditorFixture.press(d, "Chevron");
			EditorFixture.press(d, Res.get("OK"));
			return null;
		});
		photoButton("Choose Shape");
		answered(answers);
		assertEquals("Chevron", photo.getPropertyValue("customShapeName"));
	}

	/**
	 * Matte with "on this page" mats every photo of the page; the dialog's Remove takes the mats
	 * off again.
	 */
	@Test
	public void matteOnThePageAndRemove() throws Exception {
		ImageObject other = addPhoto(halves, new Rectangle(400, 100, 120, 90));
		select(photo);
		Thread answers = EditorFixture.answer(() -> {
			Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, "Mat");
			EditorFixture.press(d, "On this page");
			confirmNotUndoable();
			EditorFixture.press(d, Res.get("OK"));
			return null;
		});
		photoButton("Matte");
		answered(answers);
		assertTrue(photo.getPropertyValueBoolean("matte"));
		assertTrue(other.getPropertyValueBoolean("matte"));

		answers = EditorFixture.answer(() -> {
			EditorFixture.press(EditorFixture.findDialog(EditorFixture.TIMEOUT, "Mat"), "Remove");
			EditorFixture.press(EditorFixture.findDialog(EditorFixture.TIMEOUT, ""), "This Page");
			return null;
		});
		photoButton("Matte");
		answered(answers);
		assertFalse(photo.getPropertyValueBoolean("matte"));
		assertFalse(other.getPropertyValueBoolean("matte"));
	}

	/** Shadow gives the photo a drop shadow; Arrange ▸ Remove Shadows takes it off the page. */
	@Test
	public void shadowAndRemove() throws Exception {
		Thread answers = EditorFixture.answer(() -> {
			EditorFixture.press(EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("AppName")), Res.get("OK"));
			return null;
		});
		photoButton("Shadow");
		answered(answers);
		assertTrue(photo.getPropertyValueBoolean("dropShadow"));

		answers = EditorFixture.answer(() -> {
			EditorFixture.press(EditorFixture.findDialog(EditorFixture.TIMEOUT, ""), "This Page");
			return null;
		});
		menu(Res.get("Item_DeleteShadow"));
		answered(answers);
		assertFalse(photo.getPropertyValueBoolean("dropShadow"));
	}

	/** The canvas popup's Round Corners rounds the photo's corners by the dialog's radius. */
	@Test
	public void roundCorners() throws Exception {
		Thread answers = EditorFixture.answer(() -> {
			EditorFixture.press(EditorFixture.findDialog(EditorFixture.TIMEOUT, "Rounded Corners"), Res.get("OK"));
			return null;
		});
		command("Round Corners");
		answered(answers);
		assertTrue(photo.getPropertyValueInt("cornerRounding") > 0);
	}

	/** Rip Edges gives the photo torn edges from the rip dialog. */
	@Test
	public void ripEdges() throws Exception {
		Thread answers = EditorFixture.answer(() -> {
			EditorFixture.press(EditorFixture.findDialog(EditorFixture.TIMEOUT, "Rip Photo Edges"), Res.get("OK"));
			return null;
		});
		button((Container) Builder.mainDialog.getAlbumEditPanel().getCCImageEdit(), "Rip Edges");
		answered(answers);
		assertTrue(photo.getPropertyValueInt("RipEdges") != 0);
	}

	/** The popup's Hi-Res Preview shows the photo's print image. */
	@Test
	public void hiResPreview() throws Exception {
		java.util.concurrent.atomic.AtomicBoolean shown = new java.util.concurrent.atomic.AtomicBoolean();
		Thread answers = EditorFixture.answer(() -> {
			javax.swing.JOptionPane pane = EditorFixture.findOptionPane(EditorFixture.TIMEOUT, "Hi-Res Preview");
			shown.set(pane != null && EditorFixture.find(pane, javax.swing.JLabel.class, l -> l.getIcon() != null) != null);
			EditorFixture.close(pane);
			return null;
		});
		EditorFixture.onEdt(() -> new HiresPreviewAction(photo).actionPerformed(
				new ActionEvent(Builder.mainDialog.getCanvas(), ActionEvent.ACTION_PERFORMED, "")));
		answered(answers);
		assertTrue("the preview did not come up", shown.get());
	}

	/**
	 * Ctrl+Alt+Shift+D brings back the photo as it was added: a mirrored photo is the right way
	 * round again.
	 */
	@Test
	public void recoverOriginalImage() throws Exception {
		photoButton("Mirror");
		assertEquals(Color.BLUE, leftPixel(photo));
		String file = photo.getPropertyValue("fileName");
		Thread answers = EditorFixture.answer(() -> {
			EditorFixture.close(EditorFixture.findOptionPane(EditorFixture.TIMEOUT,
					UIManager.getString("OptionPane.messageDialogTitle")));
			return null;
		});
		key(KeyEvent.VK_D, InputEvent.CTRL_MASK | InputEvent.ALT_MASK | InputEvent.SHIFT_MASK);
		answered(answers);
		assertNotEquals(file, photo.getPropertyValue("fileName"));
		assertEquals(Color.RED, leftPixel(photo));
	}

	/** Ctrl+Alt+Shift+O hands the photo's file to the desktop. */
	@Test
	public void openInExternalApp() throws Exception {
		int before = EditorFixture.rundll32Calls().size();
		key(KeyEvent.VK_O, InputEvent.CTRL_MASK | InputEvent.ALT_MASK | InputEvent.SHIFT_MASK);
		File file = new File(Builder.mainDialog.getCommander().project.projUtils.getProjectObjectFolder(),
				photo.getPropertyValue("fileName"));
		waitFor(() -> EditorFixture.rundll32Calls().size() > before);
		List<String> calls = EditorFixture.rundll32Calls();
		assertTrue(calls.get(calls.size() - 1), calls.get(calls.size() - 1).contains(file.getPath()));
	}

	// ---------------------------------------------------------------------------------------

	private static ImageObject addSelected(File file, Rectangle r) throws Exception {
		ImageObject obj = addPhoto(file, r);
		select(obj);
		return obj;
	}

	/** The colour at the left middle of the photo's picture. */
	private static Color leftPixel(ImageObject obj) throws Exception {
		return EditorFixture.onEdt(() -> {
			BufferedImage img = obj.getCurrentImage();
			return new Color(img.getRGB(2, img.getHeight() / 2));
		});
	}

	/** The colour at the left middle of the print image of the given photo, once the button is applied. */
	private Color leftPrintPixel(File file, String command) throws Exception {
		clearPage();
		photo = addSelected(file, new Rectangle(100, 100, 240, 180));
		photoButton(command);
		EditorFixture.onEdt(() -> photo.saveModifiedImage());
		photo.modifyHiresImage.join();
		BufferedImage print = ImageIO.read(new File(Builder.mainDialog.getCommander().project.projUtils
				.getProjectObjectFolder(), photo.getPropertyValue("hiresFileName")));
		return new Color(print.getRGB(2, print.getHeight() / 2));
	}

	/** Presses the Photo panel's button that sends the given command. */
	private static void photoButton(String command) throws Exception {
		Container panel = (Container) Builder.mainDialog.getAlbumEditPanel().getCCImageEdit();
		click(EditorFixture.onEdt(() -> EditorFixture.find(panel, AbstractButton.class,
				x -> command.equals(x.getActionCommand()))));
	}

	/** Answers the warning that applying to all photos cannot be undone with OK. */
	private static void confirmNotUndoable() throws Exception {
		long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
		while (System.currentTimeMillis() < end) {
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				if (w instanceof com.gallarel.util.MsgDlgWithCheckBox && w.isShowing()) {
					EditorFixture.press(w, Res.get("OK"));
					return;
				}
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("no warning");
	}

	/** Answers the crop dialog: a crop is drawn over the left half of the picture, then OK. */
	private static Thread answerCrop(String title) {
		return EditorFixture.answer(() -> {
			Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, title);
			EditorFixture.onEdt(() -> {
				JComponent canvas = EditorFixture.find(d, JComponent.class,
						c -> c.getClass().getSimpleName().equals("CropCanvas"));
				// The canvas is laid out at the size of the picture it shows.
				int w = canvas.getPreferredSize().width, h = canvas.getPreferredSize().height;
				mouse(canvas, MouseEvent.MOUSE_PRESSED, 5, 5);
				mouse(canvas, MouseEvent.MOUSE_DRAGGED, w / 4, h / 2);
				mouse(canvas, MouseEvent.MOUSE_DRAGGED, w / 2, h - 5);
				mouse(canvas, MouseEvent.MOUSE_RELEASED, w / 2, h - 5);
			});
			EditorFixture.press(d, Res.get("OK"));
			return null;
		});
	}

	/** The toggle button drawn just above the given label, as the effects are laid out. */
	private static AbstractButton buttonOver(Container c, String label) {
		JLabel l = EditorFixture.find(c, JLabel.class, x -> label.equals(x.getText()));
		return EditorFixture.find(l.getParent(), JToggleButton.class,
				b -> b.getX() == l.getX() && b.getY() + b.getHeight() <= l.getY() + 1 && b.getY() + b.getHeight() > l.getY() - 5);
	}

	/** The red-eye dialog's picture: the component as large as the photo's picture. */
	private static JComponent imagePanel(Container c, int width) {
		return EditorFixture.find(c, JComponent.class, x -> x.getPreferredSize().width == width
				&& !(x instanceof javax.swing.JScrollPane) && !(x instanceof javax.swing.JViewport));
	}

	private static void mouse(JComponent c, int id, int x, int y) {
		int mods = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, 1, false, MouseEvent.BUTTON1));
	}
}
