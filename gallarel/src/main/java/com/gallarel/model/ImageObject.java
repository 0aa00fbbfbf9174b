/*
 * Places an image on a project page and paints it. It loads a display-resolution file from the
 * project folders and keeps its crop, matte, drop shadow, opacity, rotation, mirror/flip and
 * ripped-edge settings as object properties. It paints on the canvas from that file and, for
 * print, from a separate high-resolution file named by the hiresFileName property. init builds the
 * matte and shadow helpers, the backup copy and subRect that setDropShadow, setSubImage and
 * drawing rely on. Edits are pushed onto effectStack. When the selection is removed,
 * saveModifiedImage writes a new display file and hands a copy of the stack to the inner
 * ModifyHiresImageThread, which replays it on the high-resolution file in the background.
 * exportToXML and drawForPrint join that worker before they read hiresFileName.
 */
package com.gallarel.model;

import com.gallarel.dlog.RunProcessWithWaitDialog;
import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.RBSelection;
import com.gallarel.model.image.ImageEffects;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.renderer.ValidateProjectFile;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.RipEdgeAction;
import com.gallarel.ui.undo.Undo_ImageEdit;
import com.gallarel.util.CustomColorPanel;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.ImageDefines;
import com.gallarel.util.LogMessage;
import com.gallarel.util.MemoryUtil;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.RunProcess;
import com.gallarel.util.Utility;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.swing.JPanel;

import org.jdom.Element;
import org.jdom.JDOMException;

public class ImageObject extends TransformObject {

	private BufferedImage backupImage;
	/**
	 * The pixels painted on the canvas. When it is null, draw paints the placeholder (filler
	 * image, message text or template color) instead of a photo.
	 */
	private BufferedImage image = null;
	protected String imageFileName = null;
	protected String backupImageFilename = null;
	/**
	 * Crop window into image, in image pixel coordinates. init fills it from the sX..sH properties
	 * or from the whole image; setSubImage, setBestFit, adjustSubimage and the clamping in draw
	 * update it, and subRect holds the same four values.
	 */
	public int sX;
	public int sY;
	public int sW;
	public int sH;
	public boolean dropShadow;
	public Rectangle subRect;
	public float opacity = 1.0f;
	public ShadowObject shadowObject;
	public boolean hasMatte;
	public MatteObject matteObject;
	/**
	 * Edits applied to the display image. moveCrop and addEffect push onto it, popEffect removes
	 * the newest, and saveModifiedImage hands a clone of it to the high-resolution worker.
	 */
	public Stack<ImageEditObject> effectStack = new Stack<ImageEditObject>();
	public boolean isJPG = false;
	/**
	 * Pixel type used to load the file and to build backupImage; init switches it to the
	 * premultiplied type on Mac OS.
	 */
	private int imageReadType = BufferedImage.TYPE_INT_ARGB;
	/**
	 * Set by addEffect and cleared when the display file is rewritten; saveModifiedImage does
	 * nothing while it is false.
	 */
	public boolean imageModified = false;
	public boolean isSubImage = false;

	/**
	 * Outline helper: when the "type" property is set, its shape clips the image, the matte and
	 * the shadow, and it also draws the shaped shadow.
	 */
	private final ShapeObject shape = new ShapeObject(null);
	/**
	 * Placeholder fill color. Its default value 0x404040 is the one draw tests for to show the
	 * filler image or the message text instead of a plain fill.
	 */
	public Color templateColor;

	public ModifyHiresImageThread modifyHiresImage;

	public ImageObject(ProjectComponent parentComponent) {
		super(parentComponent);
	}

	@Override
	public void init(JPanel parent) throws Exception {

		// The parent and templateColor are assigned before the isInitialized check, so a repeated
		// call still refreshes them even though it returns early.
		this.parent = (ProjectCanvas) parent;

		if (templateColor == null) {
			templateColor = new Color(0x404040);
		}

		if (isInitialized) {
			return;
		}

		if (modifyHiresImage == null) {
			modifyHiresImage = new ModifyHiresImageThread();
		}

		// Releases the previous backup pixels before a reload so two full copies are not held at
		// once.
		if (backupImage != null) {
			backupImage.flush();
			backupImage = null;
		}

		// Modified objects are read from the project temp folder,
		// all others from the project object folder.
		String path;
		ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
		if (modified) {
			path = pUtils.getProjectTempFolder();
		} else {
			path = pUtils.getProjectObjectFolder();
		}

		String displayFile = getPropertyValue("displayFile");

		// The boundary sizes the matte and shadow now; it is read again after setBestFit, and the
		// sizes are set a second time further down.
		Rectangle r = getBoundary();

		// get matte properties
		matteObject = new MatteObject();
		matteObject.setObjWidth(r.width);
		matteObject.setObjHeight(r.height);

		hasMatte = getPropertyValueBoolean("matte");
		if (hasMatte) {
			matteObject.setMatteColor(new Color(getPropertyValueInt("mattered"), getPropertyValueInt("mattegreen"), getPropertyValueInt("matteblue")));
			matteObject.setMatteWidth(getPropertyValueInt("mattewidth"));
		}

		// A matte widens the shadow on both sides. For example, a 200x100 object with a matte
		// width of 5 gets a 210x110 shadow.
		int shadowVar = 0;
		if (hasMatte && matteObject != null) {
			shadowVar = matteObject.getMatteWidth() * 2;
		}

		// get drop shadow properties
		dropShadow = getPropertyValueBoolean("dropShadow");

		if (shadowObject != null) {
			shadowObject.clean();
			shadowObject = null;
		}
		// A fresh ShadowObject is built on every full init, after the old one is cleaned, so only
		// the stored properties or the preferences below decide its settings.
		shadowObject = new ShadowObject();
		shadowObject.setWidth(r.width + shadowVar);
		shadowObject.setHeight(r.height + shadowVar);

		// Saved values are used only when "shadow" is true. setDropShadow always stores that flag,
		// so once it has run the preference defaults further down are skipped.
		if (getPropertyValueBoolean("shadow")) { // we have saved shadow
			// properties
			shadowObject.setShadowColor(new Color(getPropertyValueInt("shadowred"), getPropertyValueInt("shadowgreen"), getPropertyValueInt("shadowblue")));
			shadowObject.setPointOffset(new Point(getPropertyValueInt("offsetx"), getPropertyValueInt("offsety")));
			shadowObject.setOpacity((float) getPropertyValueDouble("shadowopacity"));
			shadowObject.setBlurRatio((float) getPropertyValueDouble("blur"));
		}

		String fileName = getPropertyValue("fileName");

		// When there is neither fileName nor displayFile, image stays null and isInitialized stays
		// false, so a later init tries again.
		if (fileName == null || fileName.contentEquals("")) {
			if (displayFile == null) {
				image = null;
				return;
			}
			// use Display file instead
			fileName = displayFile;
		}

		File imageFile = new File(path, fileName);
		// A missing file also leaves isInitialized false. In runtime drawing mode the object is
		// marked initialized without loading any pixels.
		if (!imageFile.exists()) {
			return;
		} else if (this.parent.drawForRuntime) {
			isInitialized = true;
			return;
		}

		// isJPG decides the format of every file written later by updateLoResFile,
		// replaceDiskImage and saveAsPrintImage. It is a suffix test on the lowercased path, so
		// only names ending in "jpg" match.
		if (imageFile.getAbsolutePath().toLowerCase().endsWith("jpg")) {
			isJPG = true;
		}

		imageFileName = imageFile.getAbsolutePath();

		// With no stored startX property, setBestFit computes a crop that fills the boundary
		// before the image is loaded.
		if (getPropertyValue("startX") == null) {
			setBestFit();
			r = getBoundary();
		}
		matteObject.setObjWidth(r.width);
		matteObject.setObjHeight(r.height);
		shadowObject.setWidth(r.width + shadowVar);
		shadowObject.setHeight(r.height + shadowVar);

		// Preferences hold percentages as integers: "65" gives an opacity of 0.65, and "7" gives a
		// blur ratio of 0.07. The shadow color is read as a packed RGB int, and offsets default to
		// (3, 4) when no preference is set.
		if (!getPropertyValueBoolean("shadow") && Builder.mainDialog != null) {
			// load shadow defaults from preferences
			String str = Prefs.getInstance().getProperty("shadowopacity");
			if (str != null) {
				shadowObject.setOpacity(Integer.valueOf(str).intValue() / 100f);
			} else {
				shadowObject.setOpacity(.65f);
			}

			str = Prefs.getInstance().getProperty("blur");
			if (str != null) {
				shadowObject.setBlurRatio(Integer.valueOf(str).intValue() / 100f);
			} else {
				shadowObject.setBlurRatio(.07f);
			}

			str = Prefs.getInstance().getProperty("shadow");
			if (str != null) {
				shadowObject.setShadowColor(new Color(Integer.valueOf(str).intValue()));
			} else {
				shadowObject.setShadowColor(Color.BLACK);
			}

			Point shadowOffset = new Point(3, 4);
			str = Prefs.getInstance().getProperty("offsetx");
			if (str != null) {
				shadowOffset.x = Integer.valueOf(str);
			}

			str = Prefs.getInstance().getProperty("offsety");
			if (str != null) {
				shadowOffset.y = Integer.valueOf(str);
			}
			shadowObject.setPointOffset(shadowOffset);
		}

		shape.resetShadow();

		// The stored double is read first and then replaced by 1.0 only when the property is
		// absent, so a stored 0 stays 0.
		opacity = (float) getPropertyValueDouble("imageopacity");
		// default to fully opaque when no opacity is stored
		if (getPropertyValue("imageopacity") == null) {
			opacity = 1.0f;
		}

		if (System.getProperty("os.name").startsWith("Mac")) {
			// use a premultiplied ARGB image type on Mac OS
			imageReadType = BufferedImage.TYPE_INT_ARGB_PRE;
		}

		File iFile = new File(imageFileName);

		image = null;

		image = ImageToolKit.loadImage(iFile.getAbsolutePath(), imageReadType, false);
		// When no Graphics can be obtained from either the parent or the main canvas, the image is
		// kept as loaded, without an alpha channel.
		if (!image.getColorModel().hasAlpha()) {
			// Re-render into a translucent compatible image so that effects
			// needing an alpha layer can be applied to it.
			logger.debug("Re-rendering image with an alpha layer");
			Graphics2D g2 = (Graphics2D) parent.getGraphics();
			if (g2 == null) {
				g2 = (Graphics2D) Builder.mainDialog.getCanvas().getGraphics();
			}
			if (g2 != null) {
				// TRANSLUCENT asks the device configuration for a compatible image with a full
				// alpha channel. Drawing the loaded image into it copies the pixels, and the copy
				// then replaces image.
				BufferedImage bi = g2.getDeviceConfiguration().createCompatibleImage(image.getWidth(), image.getHeight(), BufferedImage.TRANSLUCENT);
				Graphics bi_g = bi.getGraphics();
				bi_g.drawImage(image, 0, 0, null);
				bi_g.dispose();
				image = bi;
				g2.dispose();
			}
		}

		// An untouched copy of the loaded pixels. setSubImage resets image to it and init flushes
		// it before reloading.
		backupImage = new BufferedImage(image.getWidth(), image.getHeight(), imageReadType);
		// Drawing into a new BufferedImage copies the pixels, so later changes to image do not
		// reach backupImage.
		Graphics2D g = backupImage.createGraphics();
		g.drawImage(image, null, null);
		g.dispose();

		// If this image is a subImage, the crop bounds are read from the
		// stored properties; otherwise the whole image is used.
		if (getPropertyValueBoolean("SubImage")) {
			sX = getPropertyValueInt("sX");
			sY = getPropertyValueInt("sY");
			sW = getPropertyValueInt("sW");
			sH = getPropertyValueInt("sH");
			isSubImage = true;
		} else {
			sX = 0;
			sY = 0;
			sW = image.getWidth();
			sH = image.getHeight();
			isSubImage = false;
		}
		// Just in case the sub image properties are initialized and then set
		// to fit the entire image, treat this image as a non-sub image.
		if (sX == 0 && sY == 0 && sW == image.getWidth() && sH == image.getHeight()) {
			isSubImage = false;
			setPropertyValueBoolean("SubImage", false);
		}
		// subRect is created only here; setSubImage, setBestFit and adjustSubimage change it in
		// place. setSubImage needs it to exist.
		subRect = new Rectangle(sX, sY, sW, sH);

		isInitialized = true;
	}

	/**
	 *
	 * Turns the drop shadow on or off and stores the shadow parameters.
	 *
	 * @param flag
	 *
	 */

	public void setDropShadow(boolean flag) {
		// Needs shadowObject, which init creates. The shadow color, offset, opacity and blur are
		// read back from it and stored as properties, and "shadow" is set true so the next init
		// reads these values.
		dropShadow = flag;
		Color shadowColor = shadowObject.getShadowColor();
		Point offsetPoint = shadowObject.getPointOffset();
		// Store the drop shadow specific data in the object properties.
		setPropertyValueBoolean("dropShadow", flag);
		setPropertyValueBoolean("shadow", true);

		setPropertyValueInt("shadowred", shadowColor.getRed());
		setPropertyValueInt("shadowgreen", shadowColor.getGreen());
		setPropertyValueInt("shadowblue", shadowColor.getBlue());
		setPropertyValueDouble("shadowopacity", shadowObject.getOpacity());
		setPropertyValueDouble("blur", shadowObject.getBlurRatio());
		setPropertyValueInt("offsetx", offsetPoint.x);
		setPropertyValueInt("offsety", offsetPoint.y);

	}

	/**
	 *
	 * Set Parameters for Matte
	 *
	 * @param flag
	 *
	 */

	public void setMatte(boolean flag) {
		// The matte color and width are stored only when matteObject exists. init reads them back
		// when the "matte" property is true.
		hasMatte = flag;
		// Store the matte specific data in the object properties.
		setPropertyValueBoolean("matte", flag);
		if (matteObject != null) {
			Color matteColor = matteObject.getMatteColor();
			setPropertyValueInt("mattered", matteColor.getRed());
			setPropertyValueInt("mattegreen", matteColor.getGreen());
			setPropertyValueInt("matteblue", matteColor.getBlue());
			setPropertyValueInt("mattewidth", matteObject.getMatteWidth());
		}
	}

	/**
	 *
	 * Apply the image width and height to the shadow object
	 *
	 * @param w
	 * @param h
	 *
	 */

	public void setShadowWidthHeight(int w, int h) {

		// Uses the same rule as init: the shadow is w and h plus twice the matte width, so a
		// 300x200 image with a matte of 4 gets a 308x208 shadow.
		if (shadowObject != null) {
			int shadowVar = 0;
			if (hasMatte && matteObject != null) {
				shadowVar = matteObject.getMatteWidth() * 2;
			}
			shadowObject.setWidth(w + shadowVar);
			shadowObject.setHeight(h + shadowVar);
		}
		shape.resetShadow();
	}

	/**
	 *
	 * Apply the image width and height to the matte object
	 *
	 * @param w
	 * @param h
	 *
	 */

	public void setMatteWidthHeight(int w, int h) {
		// Does nothing before init has created matteObject.
		if (matteObject != null) {
			matteObject.setObjWidth(w);
			matteObject.setObjHeight(h);
		}
	}

	/**
	 *
	 * set the opacity for images, default 1
	 *
	 * @param alpha
	 *
	 */

	public void setOpacity(float alpha) {
		// draw applies the value through an AlphaComposite only when it is at least 0 and below 1;
		// 1 or more draws fully opaque.
		opacity = alpha;
		setPropertyValueDouble("imageopacity", alpha);
	}

	/**
	 *
	 * Set the region of the image that should be displayed
	 *
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 *
	 */

	public void setSubImage(int x, int y, int width, int height) {
		image = null;
		// The image is reset to backupImage, the unmodified load, and the crop is kept in sX..sH,
		// so repeated crops do not compound. subRect must already exist, which init guarantees.
		image = backupImage;
		// No pixels are cut here. draw and drawForPrint take the sX..sH window out of image on
		// each paint.
		isSubImage = true;
		setPropertyValueBoolean("SubImage", true);
		setPropertyValueInt("sX", x);
		sX = x;
		setPropertyValueInt("sY", y);
		sY = y;
		setPropertyValueInt("sW", width);
		sW = width;
		setPropertyValueInt("sH", height);
		sH = height;
		subRect.x = x;
		subRect.y = y;
		subRect.width = width;
		subRect.height = height;
	}

	/**
	 *
	 *
	 * @return Returns a rectangle object which reflects the cropped region
	 *         of the image
	 */

	@Override
	public Rectangle getSubRect() {
		// Returns the live rectangle rather than a copy, so a caller that changes it changes the
		// crop draw uses.
		return subRect;
	}

	/**
	 * Crop the image so that it fills the object while keeping its aspect ratio intact. Part of the image may be cut off.
	 */
	public void setBestFit() {
		// Example: a 200x100 boundary (myAspect 0.5) and a 1000x800 image give clipH = 800 - 500 =
		// 300. dH = 160 is not below 100, so the crop is (0, 150, 1000, 500), whose aspect 0.5
		// matches the boundary.
		String fileName = getPropertyValue("fileName");
		if (fileName == null || fileName.contentEquals("")) {
			return;
		}

		String path;
		ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
		if (modified) {
			path = pUtils.getProjectTempFolder();
		} else {
			path = pUtils.getProjectObjectFolder();
		}

		File imageFile = new File(path, fileName);
		if (!imageFile.exists()) {
			return;
		}

		Dimension img;
		try {
			img = ImageToolKit.getImageSize(imageFile.getAbsolutePath());
		} catch (Exception ex) {
			ErrorHandler.handleError(ex);
			return;
		}
		Rectangle rect = getBoundary();
		int imgW = img.width;
		int imgH = img.height;

		float myAspect = (float) rect.height / (float) rect.width;
		float imgAspect = (float) imgH / (float) imgW;
		int clipH = Math.max(0, imgH - Math.round((float) imgW * myAspect));
		int clipW = 0;
		int dW = rect.width;
		int dH = Math.round(imgAspect * dW);

		// The scaled height does not fill the boundary, so the width is clipped instead. For a
		// 100x200 boundary (myAspect 2) and a 1000x800 image, dH = 80 < 200 and clipW = 1000 - 400
		// = 600, giving the crop (300, 0, 400, 800).
		if (dH < rect.height) {
			clipH = 0;
			clipW = imgW - Math.round((float) imgH / myAspect);
		}

		// nothing needs to be clipped, so use the full image
		if (clipH == 0 && clipW == 0) {
			// The crop covers the whole image, so the SubImage properties are removed rather than
			// stored with full-size values.
			sX = 0;
			sY = 0;
			sW = imgW;
			sH = imgH;
			isSubImage = false;

			// Remove any existing Subimage properties since this image is not
			// supposed to be a subimage.
			removeProperty("SubImage");
			removeProperty("sX");
			removeProperty("sY");
			removeProperty("sW");
			removeProperty("sH");
			if (subRect != null) {
				subRect.setBounds(sX, sY, sW, sH);
			}
		} else {
			// The clipped amount is split evenly between the two sides. With an odd clip such as
			// 301, sY = 150 and sH = imgH - 301, so the extra pixel comes off the far side.
			sX = clipW / 2;
			sY = clipH / 2;
			sW = imgW - clipW;
			sH = imgH - clipH;
			isSubImage = true;

			setPropertyValueBoolean("SubImage", true);
			setPropertyValueInt("sX", sX);
			setPropertyValueInt("sY", sY);
			setPropertyValueInt("sW", sW);
			setPropertyValueInt("sH", sH);
			if (subRect != null) {
				subRect.setBounds(sX, sY, sW, sH);
			}
		}
	}

	/**
	 * Resize the object to fit the image maintaining aspect ratio
	 */
	public void fitImageIn() {
		// Shrinks and centers the boundary around the image's aspect ratio. It never enlarges: an
		// image smaller than the boundary in both directions keeps its own pixel size.
		String fileName = getPropertyValue("fileName");
		if (fileName == null || fileName.contentEquals("")) {
			return;
		}

		String path;
		ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
		if (modified) {
			path = pUtils.getProjectTempFolder();
		} else {
			path = pUtils.getProjectObjectFolder();
		}

		File imageFile = new File(path, fileName);
		if (!imageFile.exists()) {
			return;
		}

		int w, h;
		try {
			Dimension dim = ImageToolKit.getImageSize(imageFile.getAbsolutePath());
			w = dim.width;
			h = dim.height;
		} catch (Exception ex) {
			return;
		}

		Rectangle rect = getBoundary();
		int dW, dH;
		int dH2 = h - rect.height;
		int dW2 = w - rect.width;

		// Example: a 300x200 boundary at (0, 0) and a 100x50 image take this branch. dW and dH are
		// 100 and 50, and the centering below moves the origin to (100, 75).
		if (dH2 <= 0 && dW2 <= 0) {
			dW = w;
			dH = h;
		} else {

			// Example: a 600x300 image in a 300x200 boundary has aspect 0.5, so dW = 300 and dH =
			// 150. That fits, so the origin moves down by (200 - 150) / 2 = 25. The max(..., 1)
			// keeps each side at least one pixel.
			double aspect = (double) h / (double) w;
			dW = rect.width;
			dH = Math.max((int) (dW * aspect), 1);

			if (dH > rect.height) {
				dW = Math.max((int) (rect.height / aspect), 1);
				dH = rect.height;
			}
		}

		rect.x += (rect.width - dW) / 2;
		rect.y += (rect.height - dH) / 2;
		rect.width = dW;
		rect.height = dH;

		setBoundary(rect);
		return;
	}

	@Override
	public Element exportToXML(boolean exportRuntime) throws JDOMException {

		// Runtime exports include only images flagged runtimeImage or having a displayFile; all
		// others give null.
		if (exportRuntime && !getPropertyValueBoolean("runtimeImage") && getPropertyValue("displayFile") == null) {
			return null;
		}

		// Wait for pending hires image updates before exporting.
		if (modifyHiresImage != null) {
			if (modifyHiresImage.isAlive()) {

				try {
					modifyHiresImage.join();
				} catch (InterruptedException ie) {
				}
			}
			// Runs after the join, so setFilename finds the worker finished and just copies the
			// current hiresFileName property into the worker.
			modifyHiresImage.setFilename(getPropertyValue("hiresFileName"));
		}

		return super.exportToXML("image");
	}

	public String getImageFileName() {
		return imageFileName;
	}

	/**
	 * Besides answering, this removes the fileName property when the file is not found in the
	 * folder chosen by the modified flag.
	 */
	public boolean imageFileExists() {
		String path;
		ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
		if (modified) {
			path = pUtils.getProjectTempFolder();
		} else {
			path = pUtils.getProjectObjectFolder();
		}

		String fileName = getPropertyValue("fileName");
		if (fileName == null || fileName.contentEquals("")) {
			return false;
		} else {
			File imageFile = new File(path, fileName);
			if (!imageFile.exists()) {
				removeProperty("fileName");
				return false;
			} else {
				return true;
			}
		}

	}

	/**
	 * Resize ImageObject and reset property values and selection anchors
	 * 
	 * @param width
	 * @param height
	 */
	public void adjustRect(int width, int height) {
		// Keeps the current position and only resizes, through the four-value overload.
		Rectangle r = getBoundary();
		adjustRect(r.x, r.y, width, height);
	}

	/**
	 * Resize ImageObject and reset property values and selection anchors
	 * 
	 * @param r
	 */
	public void adjustRect(Rectangle r) {
		adjustRect(r.x, r.y, r.width, r.height);
	}

	/**
	 * Resize ImageObject and reset property values and selection anchors
	 * 
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	public void adjustRect(int x, int y, int width, int height) {
		// Every adjustRect overload ends here. It moves the boundary, rebuilds the selection
		// anchors, and resizes the shadow and matte to the new size. Builder.mainDialog must be
		// set, because the project is marked dirty.
		Rectangle r = getBoundary();
		r.x = x;
		r.y = y;
		r.width = width;
		r.height = height;
		setBoundary(r);

		resetAnchors(r);

		setShadowWidthHeight(r.width, r.height);
		setMatteWidthHeight(r.width, r.height);
		Builder.mainDialog.setProjectDirty();
	}

	/**
	 * Set the image opacity and store it in the properties
	 * 
	 * @param o
	 */

	public void adjustOpacity(float o) {

		opacity = o;
		setPropertyValueDouble("imageopacity", o);
	}

	/**
	 * Set the rotation, update the selection and notify listeners
	 * 
	 * @param r
	 */

	public void adjustRotation(int r) {
		// Listeners receive the old and new rotation in a "rotation" property change; the
		// selection is turned to match when one exists.
		int oldR = getPropertyValueInt("rotation");
		setPropertyValueInt("rotation", r);

		if (selection != null) {
			selection.setRotation(r);
		}
		firePropertyChange("rotation", oldR, r);
	}

	/**
	 * Anchors are deleted and rebuilt because their positions come from the boundary; this does
	 * nothing while the object is not selected.
	 */
	public void resetAnchors(Rectangle r) {
		if (selection != null) {
			selection.deleteAnchors();
			selection.setBounds(r);
			createAnchors();
		}
	}

	/**
	 * Ratio of the displayed width to the crop width. For example, a 200-pixel-wide boundary
	 * showing a 1000-pixel crop gives 0.2. The division is done in float, so an sW of 0 gives
	 * infinity rather than an exception.
	 */
	public float getScaleX() {
		Rectangle r = getBoundary();
		return (float) r.width / sW;
	}

	public float getScaleY() {
		Rectangle r = getBoundary();
		return (float) r.height / sH;

	}

	public void adjustSubimage(Rectangle r) {

		// The properties are removed when the image exists and the rectangle covers it exactly, or
		// whenever isSubImage is false. Otherwise the crop is stored as properties.
		if (image != null && (r.x == 0 && r.y == 0 && r.width == image.getWidth() && r.height == image.getHeight()) || !isSubImage) {
			removeProperty("SubImage");
			removeProperty("sX");
			removeProperty("sY");
			removeProperty("sW");
			removeProperty("sH");
		} else {
			setPropertyValueBoolean("SubImage", true);
			setPropertyValueInt("sX", r.x);
			setPropertyValueInt("sY", r.y);
			setPropertyValueInt("sW", r.width);
			setPropertyValueInt("sH", r.height);
		}
		// The fields and subRect take the rectangle in both cases, so the next paint uses it even
		// when nothing is stored.
		sX = r.x;
		sY = r.y;
		sW = r.width;
		sH = r.height;
		if (subRect != null) {
			subRect.setBounds(sX, sY, sW, sH);
		}

	}

	public BufferedImage getBackupImage() {
		return backupImage;
	}

	public void setBackupImage(BufferedImage pBackupImage) {
		this.backupImage = pBackupImage;
	}

	public BufferedImage getCurrentImage() {
		return image;
	}

	public void setCurrentImage(BufferedImage currentImage) {
		this.image = currentImage;
	}

	@Override
	public void draw(Graphics g) {

		// Runtime mode draws the raw image at the origin and skips crop, rotation, shadow, matte
		// and selection.
		if (parent.drawForRuntime) {
			g.drawImage(image, 0, 0, null);
			return;
		}

		Graphics2D g2 = (Graphics2D) g;
		RenderingHints origHints = g2.getRenderingHints();
		RenderingHints renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Shape clipShape = null;
		if (getPropertyValue("type") != null) {
			clipShape = shape.getShape(this);
		}
		Rectangle r = getBoundary();
		int rotation = getPropertyValueInt("rotation");

		AffineTransform originalTrans = g2.getTransform();
		Shape originalClip = g2.getClip();

		// Rotates around the boundary center. The rotated outline is kept in rotatedBounds so that
		// validate can test it against the page.
		if (rotation != 0) {
			AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(rotation), r.x + r.width / 2, r.y + r.height / 2);
			g2.transform(t);
			// Save off for use in validation routines
			rotatedBounds = new GeneralPath(r).createTransformedShape(t);
		} else {
			rotatedBounds = null;
		}

		// A boundary with zero or negative width or height paints nothing except the selection.
		if (r.width > 0 && r.height > 0) {

			if (image == null) {
				if (!drawAsFinal) {
					g2.setRenderingHints(renderingHints);
					if (dropShadow) {
						int shadowVar = 0;
						if (hasMatte && matteObject != null) {
							shadowVar = matteObject.getMatteWidth();
						}

						// outlineThickness is set only for the call to shape.drawShadow and
						// removed straight after, so the shadow grows by the matte width without
						// leaving the property behind.
						if (clipShape != null) {
							if (hasMatte && matteObject != null) {
								setPropertyValueInt("outlineThickness", matteObject.getMatteWidth());
							}
							// draw shape shadow.
							shape.drawShadow(g, clipShape, this);
							removeProperty("outlineThickness");
						} else {
							// draw rectangle shadow with matte
							drawDropShadow(g, r.x - shadowVar, r.y - shadowVar);
						}
					}
					if (hasMatte && matteObject != null) {
						if (clipShape == null) {
							matteObject.drawMatte(g, r.x, r.y);
						} else if (matteObject.getMatteWidth() > 0) {
							int join = getPropertyValueInt("join");
							Stroke stroke = new BasicStroke(matteObject.getMatteWidth() * 2, BasicStroke.CAP_BUTT, join);
							Stroke oldStroke = g2.getStroke();
							g2.setStroke(stroke);
							g2.setColor(matteObject.getMatteColor());
							g2.fill(clipShape);
							g2.draw(clipShape);
							g2.setStroke(oldStroke);
						}
					}

					if (clipShape != null) {
						g2.clip(clipShape);
					}
					// getRGB includes the alpha byte, so the default new Color(0x404040) set in
					// init reads back as 0xFF404040. Only that default shows the filler image or
					// the message; any other color gets a plain fill.
					if (templateColor.getRGB() == 0xFF404040) {
						if (ProjectUtils.getFillerImage() != null) {
							// The filler is scaled to cover the boundary without distortion. For a
							// 400x300 filler (aspect 0.75) in a 200x200 box, dH = 150 is too
							// short, so dH = 200 and dW = 267, centered at x = r.x - 33.
							float imgAspect = (float) ProjectUtils.getFillerImage().getHeight() / (float) ProjectUtils.getFillerImage().getWidth();
							int dW = r.width;
							int dH = Math.round(imgAspect * dW);
							if (dH < r.height) {
								dH = r.height;
								dW = Math.round(dH / imgAspect);
							}
							int x = r.x - ((dW - r.width) / 2);
							int y = r.y - ((dH - r.height) / 2);
							if (clipShape == null) {
								// only clip if this is not a shape
								g2.clip(r);
							}
							g2.drawImage(ProjectUtils.getFillerImage(), x, y, dW, dH, null);
							if (clipShape == null) {
								g2.setClip(null);
							}
						} else {
							// no filler background so try to figure out
							// where the font should start
							g2.setColor(templateColor);
							g2.fillRect(r.x, r.y, r.width, r.height);

							int fSize = 12;
							g2.setColor(Color.WHITE);
							g.setFont(new Font("SansSerif", Font.PLAIN, fSize));
							FontMetrics fm = g.getFontMetrics();
							while (fm.stringWidth(Res.get("NoImageLine2")) > r.width - 10 && fSize > 9) {
								fSize--;
								g.setFont(new Font("SansSerif", Font.PLAIN, fSize));
								fm = g.getFontMetrics();
							}
							int x = (r.width - fm.stringWidth(Res.get("NoImageLine2"))) / 2;
							g.drawString(Res.get("NoImageLine1"), r.x + x, r.y + ((r.height / 2) - 8));
							g.drawString(Res.get("NoImageLine2"), r.x + x, r.y + ((r.height / 2) + 5));
							g.drawString(Res.get("NoImageLine3"), r.x + x, r.y + ((r.height / 2) + 18));
							g2.setColor(Color.BLACK);
						}
					} else {
						g2.setColor(templateColor);
						g2.fillRect(r.x, r.y, r.width, r.height);
					}

					if (clipShape != null) {
						g2.setClip(null);
					}
				}
			} else {

				Composite cmp = null;
				renderingHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				if (drawAsFinal) {
					renderingHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				}
				g2.setRenderingHints(renderingHints);

				// tmpImg starts as the full image and is replaced by the crop window and then by
				// the ripped-edge version; image itself is never replaced here.
				BufferedImage tmpImg = image;

				if (isSubImage) {
					// The image is being cropped so the rectangle
					// props need some sanity
					if (sX < 0) {
						sX = 0;
					}
					if (sY < 0) {
						sY = 0;
					}
					if (sX + sW > image.getWidth()) {
						sW = image.getWidth() - sX;
					}
					if (sY + sH > image.getHeight()) {
						sH = image.getHeight() - sY;
					}
					if (sW <= 0 || sH <= 0) {
						g2.setTransform(originalTrans);
						g2.setRenderingHints(origHints);
						return;
					}

					try {
						// getSubimage returns a view sharing image's pixels. If it throws, the
						// error is reported and the whole uncropped image is drawn.
						tmpImg = image.getSubimage(sX, sY, sW, sH);
					} catch (Exception ex) {
						ErrorHandler.handleError(ex, "Problem getting subImage at: " + r.x + "," + r.y);
					}
				}

				// Edges are ripped after cropping, so the torn border follows the visible window.
				tmpImg = drawRippedEdges(tmpImg);

				boolean mirror = getPropertyValueBoolean("mirror");
				boolean flip = getPropertyValueBoolean("flip");
				if (mirror || flip) {
					AffineTransform trans = new AffineTransform();
					trans.scale(mirror ? -1.0 : 1.0, flip ? -1.0 : 1.0);
					// The scale is concatenated after the translate, so x maps to 2*r.x + r.width
					// - x, which mirrors about the boundary's vertical center. With r.x = 10 and
					// width 100, x = 10 goes to 110 and 110 goes to 10. flip does the same
					// vertically.
					trans.translate(mirror ? -(2 * r.x + r.width) : 0.0, flip ? -(2 * r.y + r.height) : 0.0);
					g2.transform(trans);
				}

				// Paint order is shadow, then matte, then image, so each later layer covers the
				// earlier ones.
				if (dropShadow) { // draw shadow
					int shadowVar = 0;
					if (hasMatte && matteObject != null) {
						shadowVar = matteObject.getMatteWidth();
					}

					if (clipShape != null) {
						if (hasMatte && matteObject != null) {
							setPropertyValueInt("outlineThickness", matteObject.getMatteWidth());
						}
						if (getPropertyValue("RipEdges") == null) {
							// draw shape shadow.
							shape.drawShadow(g, clipShape, this);
						} else {
							// draw shape shadow with ripped edges.
							drawClippedRippedDropShadow(tmpImg, g, clipShape, r.x - shadowVar, r.y - shadowVar);
						}
						removeProperty("outlineThickness");
					} else {
						// The ripped, image-shaped shadow is used only without a matte; with a
						// matte the rectangle shadow is drawn so that it matches the matte's
						// outline.
						if (getPropertyValue("RipEdges") != null && (!hasMatte || matteObject == null)) {
							// draw rectangle shadow with ripped edges
							drawRippedDropShadow(tmpImg, g, r.x - shadowVar, r.y - shadowVar);
						} else {
							// draw rectangle shadow without ripped edges
							drawDropShadow(g, r.x - shadowVar, r.y - shadowVar);
						}
					}
				}

				if (hasMatte && matteObject != null) {
					if (clipShape == null) {
						matteObject.drawMatte(g, r.x, r.y);
					} else if (matteObject.getMatteWidth() > 0) {
						int join = getPropertyValueInt("join");
						Stroke stroke = new BasicStroke(matteObject.getMatteWidth() * 2, BasicStroke.CAP_BUTT, join);
						Stroke oldStroke = g2.getStroke();
						g2.setStroke(stroke);
						g2.setColor(matteObject.getMatteColor());
						g2.fill(clipShape);
						g2.draw(clipShape);
						g2.setStroke(oldStroke);
					}
				}

				// The previous composite is kept in cmp and put back after the image is drawn, so
				// the shadow and matte above are not made translucent.
				if (opacity >= 0.0f && opacity < 1.0f) {
					cmp = g2.getComposite();
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
				}

				if (clipShape != null) {
					g2.clip(clipShape);
				}
				// When the object is rotated on Windows, the image is painted as a TexturePaint
				// anchored to r, which scales tmpImg to r and fills r, instead of through
				// drawImage.
				if (Utility.isWindowsOS() && rotatedBounds!=null) {
					g2.setPaint(new TexturePaint(tmpImg, r));
					g2.fill(r);
				} else {
					g2.drawImage(tmpImg, r.x, r.y, r.width, r.height, null);
				}
				if (clipShape != null) {
					g2.setClip(null);
				}

				if (cmp != null) {
					g2.setComposite(cmp);
				}
			}
		}

		// The selection is painted before the transform is restored, so its handles turn with the
		// object.
		if (isSelected() && !drawAsFinal) {
			selection.paint(g2);
		}

		// The clip and rendering hints are restored on this normal path as well; the early return
		// for an empty crop restores only the transform and hints.
		g2.setTransform(originalTrans);
		g2.setClip(originalClip);
		g2.setRenderingHints(origHints);
	}

	/**
	 * The shadow is kept no more opaque than the image. With shadowopacity 0.65 and imageopacity
	 * 0.5 it draws at 0.15; with imageopacity 0.2 it would go negative and is held at 0. The
	 * offset is turned by the negative rotation to undo the rotation already applied to the
	 * Graphics in draw and drawForPrint. The shadow's own opacity and offset are restored
	 * afterwards.
	 */
	public void drawDropShadow(Graphics g, int x, int y) {
		// monitor imageopacity and make sure that the shadow does not display
		// at a higher opacity than the image.
		float shadowOpacity = (float) getPropertyValueDouble("shadowopacity");
		float old = shadowObject.getOpacity();
		float textOpacity = (float) getPropertyValueDouble("imageopacity");

		if (textOpacity >= 0.0f && textOpacity < 1.0f && getPropertyValue("imageopacity") != null) {
			shadowOpacity = shadowOpacity - (1.0f - textOpacity);
			if (shadowOpacity < 0) {
				shadowOpacity = 0;
			}
			shadowObject.setOpacity(shadowOpacity);
		}

		Point pt = new Point(getPropertyValueInt("offsetx"), getPropertyValueInt("offsety"));
		int rotation = getPropertyValueInt("rotation");

		AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(-rotation));
		t.transform(pt, pt);

		Point oldPt = shadowObject.getPointOffset();
		shadowObject.setPointOffset(pt);
		shadowObject.drawShadow(g, x, y);
		shadowObject.setOpacity(old);
		shadowObject.setPointOffset(oldPt);
	}

	/**
	 * The clip is set to the shape only for the shadow call and then put back, so the clip the
	 * caller set up is unchanged.
	 */
	public void drawClippedRippedDropShadow(BufferedImage img, Graphics g, Shape clip, int x, int y) {
		Shape savedClip = g.getClip();
		g.setClip(clip);
		drawRippedDropShadow(img, g, x, y);
		g.setClip(savedClip);
	}

	/**
	 * Applies the same opacity and offset rules as drawDropShadow, but draws through
	 * drawAlphaShadow with the ripped image so that the shadow can take the image's shape. Nothing
	 * is drawn unless the RipEdges property is present.
	 */
	public void drawRippedDropShadow(BufferedImage img, Graphics g, int x, int y) {
		if (getPropertyValue("RipEdges") != null) {

			// monitor imageopacity and make sure that the shadow does not
			// display
			// at a higher opacity than the image.
			float shadowOpacity = (float) getPropertyValueDouble("shadowopacity");
			float old = shadowObject.getOpacity();
			float textOpacity = (float) getPropertyValueDouble("imageopacity");

			if (textOpacity >= 0.0f && textOpacity < 1.0f && getPropertyValue("imageopacity") != null) {
				shadowOpacity = shadowOpacity - (1.0f - textOpacity);
				if (shadowOpacity < 0) {
					shadowOpacity = 0;
				}
				shadowObject.setOpacity(shadowOpacity);
			}

			Point pt = new Point(getPropertyValueInt("offsetx"), getPropertyValueInt("offsety"));
			int rotation = getPropertyValueInt("rotation");
			AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(-rotation));
			t.transform(pt, pt);

			Point oldPt = shadowObject.getPointOffset();
			shadowObject.setPointOffset(pt);
			shadowObject.drawAlphaShadow(img, g, x, y);

			shadowObject.setOpacity(old);
			shadowObject.setPointOffset(oldPt);

		}
	}

	/**
	 * Returns localImage unchanged when RipEdges is absent. Otherwise each selected edge is ripped
	 * in turn and every step's result feeds the next. A stored RipJagged of 0 is replaced by 50.
	 */
	private BufferedImage drawRippedEdges(BufferedImage localImage) {

		if (getPropertyValue("RipEdges") != null) {
			int jaggie = getPropertyValueInt("RipJagged");
			if (jaggie == 0) {
				jaggie = 50;
			}
			int edges = getPropertyValueInt("RipEdges");
			RipEdgeAction action = (RipEdgeAction) ActionFactory.getAction(RipEdgeAction.class);

			// Copy a translucent ARGB image into a new ARGB buffer before
			// ripping the edges.
			if (edges != 0 && localImage.getTransparency() == java.awt.Transparency.TRANSLUCENT && localImage.getType() == BufferedImage.TYPE_INT_ARGB) {
				BufferedImage img = new BufferedImage(localImage.getWidth(), localImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = img.createGraphics();
				g.drawImage(localImage, null, null);
				g.dispose();
				localImage = img;
			}

			// edges is a bit mask: 1 = top, 2 = right, 4 = bottom, 8 = left
			if ((edges & 1) != 0) {
				float percent = (float) getPropertyValueDouble("RipTop_Percent");
				int set = getPropertyValueInt("ripSetTop");
				localImage = action.ripEdge(localImage, 1, jaggie, percent, set);

			}
			if ((edges & 2) != 0) {
				float percent = (float) getPropertyValueDouble("RipRight_Percent");
				int set = getPropertyValueInt("ripSetRight");
				localImage = action.ripEdge(localImage, 4, jaggie, percent, set);
			}
			if ((edges & 4) != 0) {
				float percent = (float) getPropertyValueDouble("RipBottom_Percent");
				int set = getPropertyValueInt("ripSetBottom");
				localImage = action.ripEdge(localImage, 3, jaggie, percent, set);
			}
			if ((edges & 8) != 0) {
				float percent = (float) getPropertyValueDouble("RipLeft_Percent");
				int set = getPropertyValueInt("ripSetLeft");
				localImage = action.ripEdge(localImage, 2, jaggie, percent, set);
			}
		}
		return localImage;
	}

	@Override
	public void setSelected(boolean newValue) {
		// Locked objects, and calls that would not change the state, return before anything
		// happens. Deselecting removes the selection, which also saves any pending image edits.
		if (isLocked() || isSelected() == newValue) {
			return;
		}
		super.setSelected(newValue);
		if (newValue) {
			createRBSelection();
		} else {
			removeRBSelection();
		}

	}

	@Override
	public void setObjectRect(Rectangle rect) {
		// Listeners receive the boundary as it was before the change together with the new
		// rectangle.
		Rectangle old = getBoundary();
		if (selection != null) {
			selection.deleteAnchors();
			selection.setBounds(rect);
			createAnchors();
		}
		adjustRect(rect);
		firePropertyChange("setObjectRect", old, rect);
	}

	@Override
	public void setRotation(int r) {
		adjustRotation(r);
	}

	public void moveCrop(int direction) {
		if (image == null) {
			return;
		}
		Rectangle r = getSubRect();
		int rotation = getPropertyValueInt("rotation");
		// Within plus or minus 22 degrees the arrow is used as given. Otherwise it is shifted
		// around the ring 1,2,3,6,9,8,7,4, one step per 45 degrees, so the crop moves the way the
		// rotated image appears to. Example: direction 2 at rotation 90 starts at index 2, drops
		// to 0, wraps to 8 and becomes 4, which moves x by +10 instead of y.
		if (rotation < -22 || rotation > 22) {
			int[] dirOrder = new int[] { 0, 1, 2, 3, 6, 9, 8, 7, 4 };

			// find the current location in the sequence
			int index = 0;
			for (int i = 0; i < dirOrder.length; i++) {
				if (dirOrder[i] == direction) {
					index = i;
				}
			}

			// rotate the direction back based on the rotation.
			if (rotation >= 23 && rotation < 68) {
				index--;
			} else if (rotation >= 68 && rotation < 113) {
				index = index - 2;
			} else if (rotation >= 113 && rotation < 158) {
				index = index - 3;
			} else if (rotation >= 158) {
				index = index - 4;
			} else if (rotation <= -23 && rotation > -68) {
				index++;
			} else if (rotation <= -68 && rotation > -113) {
				index = index + 2;
			} else if (rotation <= -113 && rotation > -158) {
				index = index + 3;
			} else if (rotation <= -158) {
				index = index + 4;
			}

			// The wrap keeps the index within 1..8, the slots holding real directions; slot 0
			// holds no direction.
			if (index <= 0) {
				index = index + 8;
			}
			if (index >= 9) {
				index = index - 8;
			}
			direction = dirOrder[index];
		}

		int x = r.x;
		int y = r.y;
		int w = r.width;
		int h = r.height;

		// Each step shifts the crop window by 10 image pixels; diagonals move on both axes, and
		// any other value leaves it in place.
		switch (direction) {
			case 1:
				x += 10;
				y += 10;
				break;
			case 2:
				y += 10;
				break;
			case 3:
				x -= 10;
				y += 10;
				break;
			case 4:
				x += 10;
				break;
			case 6:
				x -= 10;
				break;
			case 7:
				x += 10;
				y -= 10;
				break;
			case 8:
				y -= 10;
				break;
			case 9:
				x -= 10;
				y -= 10;
				break;
			default:
				break;
		}

		// A move that would push the window outside the image is dropped entirely rather than
		// clamped.
		if (x < 0 || y < 0 || x + w > image.getWidth() || y + h > image.getHeight()) {
			return;
		}

		// The crop is pushed as an effect and the undo edit is posted before adjustSubimage
		// changes the window.
		ImageEditObject ieo = new ImageEditObject(ImageDefines.CROP, new Rectangle(x, y, w, h), getBoundary());
		addEffect(ieo);
		Builder.mainDialog.getUndo().postEdit(new Undo_ImageEdit(this));
		adjustSubimage(new Rectangle(x, y, w, h));
		Builder.mainDialog.setProjectDirty();
	}

	public ShapeObject getShape() {
		return shape;

	}

	public void popEffect() {
		// Stack.pop throws EmptyStackException when no effect is queued.
		effectStack.pop();

	}

	public void addEffect(ImageEditObject effect) {
		imageModified = true;
		effectStack.push(effect);
	}

	public void addEffect(int type) {
		addEffect(type, 0);
	}

	/**
	 * Queues an effect carrying only a type and a variation, which is the form the worker passes
	 * to ImageEffects.applyEffect.
	 */
	public void addEffect(int type, int variation) {
		imageModified = true;
		ImageEditObject ieo = new ImageEditObject(type, variation);
		effectStack.push(ieo);
	}

	public void clearEffectStack() {

		logger.debug("clearEffectStack called...");
		// Each edit gets its clean call before the stack is emptied; imageModified is reset so no
		// save is triggered afterwards.
		Iterator<ImageEditObject> itr = effectStack.iterator();
		while (itr.hasNext()) {
			ImageEditObject ieo = itr.next();
			ieo.clean();
		}
		imageModified = false;
		logger.debug("clearing effects stack...");
		effectStack.clear();

	}

	@Override
	public void clean() {

		if (image != null) {
			logger.debug("ImageObject.clean()");
			// The current crop is written back to the properties, or removed, before the pixels
			// are dropped.
			adjustSubimage(new Rectangle(sX, sY, sW, sH));
		}

		if (logger.isDebugEnabled() && effectStack.size() > 0) {
			logger.debug("Clearing effects stack of " + effectStack.size() + " effects...");
		}
		// Calls the superclass directly, which skips this class's lock check, so even a locked
		// object is deselected.
		super.setSelected(false);
		// This has to come before the stack is cleared and image set to null: removing the
		// selection saves the modified image and queues effectStack for the high-resolution
		// worker.
		removeRBSelection();
		effectStack.clear();
		image = null;
		backupImage = null;
		imageFileName = null;
		backupImageFilename = null;
		if (shadowObject != null) {
			shadowObject.clean();
		}
		shadowObject = null;
		shape.clean();
		matteObject = null;
		isInitialized = false;
		if (modifyHiresImage != null) {
			// When the worker is still running, setFilename blocks behind a wait dialog until the
			// worker ends.
			modifyHiresImage.setFilename(null);
		}

	}

	public void replaceDiskImage(BufferedImage bi) {
		// clean runs first, which flushes pending edits and sets image to null. The new pixels go
		// to a freshly named file in the object folder, in the same format as before, and become
		// backupImage while image stays null.
		clean();
		MemoryUtil.gc();
		removeProperty("displayFile");
		removeProperty("fileName");
		ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
		if (isJPG) {
			File imageFile = new File(FileUtils.generateFilename(pUtils.getProjectObjectFolder(), ".jpg"));
			setPropertyValue("fileName", imageFile.getName());
			ImageToolKit.saveJPEGImage(bi, imageFile.getAbsolutePath());
			imageFileName = imageFile.getAbsolutePath();
		} else {
			File imageFile = new File(FileUtils.generateFilename(pUtils.getProjectObjectFolder(), ".png"));
			setPropertyValue("fileName", imageFile.getName());
			ImageToolKit.savePngImage(bi, imageFile.getAbsolutePath());
			imageFileName = imageFile.getAbsolutePath();
		}

		setBackupImage(bi);
	}

	@SuppressWarnings("unused")
	private void saveBackupImage(BufferedImage bi) {
		// Writes the image to a new file in the system temp directory, in the object's format, and
		// records its full path in backupImageFilename.
		String tmpDir = System.getProperty("java.io.tmpdir");
		File backupImageFile;
		if (isJPG) {
			backupImageFile = new File(FileUtils.generateFilename(tmpDir, ".jpg"));
			ImageToolKit.saveJPEGImage(bi, backupImageFile.getAbsolutePath());
		} else {
			backupImageFile = new File(FileUtils.generateFilename(tmpDir, ".png"));
			ImageToolKit.savePngImage(bi, backupImageFile.getAbsolutePath());
		}
		backupImageFilename = backupImageFile.getAbsolutePath();
	}

	@Override
	public boolean validate(LogMessage lm) {
		// Each check that fails adds its message and overwrites validationCode, so when several
		// checks fail the code reflects the last one found, with the hires checks after the
		// display file.
		boolean valid = true;
		String filename = getPropertyValue("fileName");
		String f = getPropertyValue("originalFile");
		String origFile = "";
		validationCode = PageObject.ErrorCodes.NOERROR;

		if (f != null) {
			File oF = new File(f);
			origFile = oF.getName();
		}

		if (filename != null) {
			ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
			// Only the object folder is checked here, even when the modified flag would make init
			// read from the temp folder.
			String path = pUtils.getProjectObjectFolder() + File.separator + filename;
			if (!ValidateProjectFile.checkFile(path)) {
				lm.appendToMessage("Photo: " + origFile + " (" + filename + ")<br><font color=\"red\">File is missing from the project folder.</font>");
				valid = false;
				validationCode = PageObject.ErrorCodes.MISSINGFILE;
			} else if (!ValidateProjectFile.validateImageFile(path)) {
				lm.appendToMessage("Photo: " + origFile + " (" + filename + ")<br><font color=\"red\">Format is unreadable or corrupted.</font>");
				valid = false;
				validationCode = PageObject.ErrorCodes.CORRUPTFILE;

			}

			filename = getPropertyValue("hiresFileName");
			path = pUtils.getProjectObjectFolder() + File.separator + filename;
			if (!ValidateProjectFile.checkFile(path)) {
				lm.appendToMessage("Photo: " + origFile + " (" + filename + ")<br><font color=\"red\">HiRes file is missing from the project folder.</font>");
				valid = false;
				validationCode = PageObject.ErrorCodes.MISSINGHIRESFILE;
			} else if (!ValidateProjectFile.validateImageFile(path)) {
				lm.appendToMessage("Photo: " + origFile + " (" + filename + ")<br><font color=\"red\">HiRes format is unreadable or corrupted.</font>");
				valid = false;
				validationCode = PageObject.ErrorCodes.CORRUPTHIRESFILE;

			}
		}

		Rectangle r = getBoundary();
		int rotation = getPropertyValueInt("rotation");
		// draw fills rotatedBounds. When it has not run, the same center rotation is computed here
		// so that an unpainted rotated object is still tested by its rotated extent.
		if (rotatedBounds == null && rotation != 0) {
			AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(rotation), r.x + r.width / 2, r.y + r.height / 2);
			rotatedBounds = new GeneralPath(r).createTransformedShape(t);
		}

		if (rotatedBounds != null) { // has been rotated
			r = rotatedBounds.getBounds();
			logger.debug("Checking rotated image bounds: " + r.x + "," + r.y + "," + r.width + "," + r.height);
		}
		// A boundary problem adds only an optional message and does not make the result false.
		if (ValidateProjectFile.checkBoundary(r)) {
			lm.appendOptional("Photo - " + origFile + ": This object is partly or completely off the page.");
		}
		return valid;
	}

	public void createRBSelection() {
		// A selection is built only when none exists. It starts at the current boundary and
		// rotation and reports to the canvas as an observer.
		if (selection == null) {
			int rotation = getPropertyValueInt("rotation");
			selection = new RBSelection(parent, getBoundary());
			if (rotation != 0) {
				selection.setRotation(rotation);
			}
			selection.addObserver(parent);
			createAnchors();
		}
	}

	public void removeRBSelection() {
		if (selection != null) {
			selection.deleteObservers();
			selection.delete();
			// The selection is dropped before the save, so the save runs only when a selection
			// existed.
			selection = null;
			// When the user has finished manipulating an image, save the
			// modified display image and queue the effects for the high
			// resolution copy, which is updated by a worker thread.
			saveModifiedImage();
		}
	}

	public void updateLoResFile() {

		logger.debug("Saving modified image...");
		// Every save goes to a newly generated file name in the object folder, and fileName is
		// pointed at it; the earlier file is left on disk.
		imageModified = false;
		ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;

		if (isJPG) {
			File imageFile = new File(FileUtils.generateFilename(pUtils.getProjectObjectFolder(), ".jpg"));
			setPropertyValue("fileName", imageFile.getName());
			ImageToolKit.saveJPEGImage2(image, imageFile.getAbsolutePath());
			imageFileName = imageFile.getAbsolutePath();
		} else {
			File imageFile = new File(FileUtils.generateFilename(pUtils.getProjectObjectFolder(), ".png"));
			setPropertyValue("fileName", imageFile.getName());
			ImageToolKit.savePngImage(image, imageFile.getAbsolutePath());
			imageFileName = imageFile.getAbsolutePath();
		}

	}

	public void saveModifiedImage() {
		// The clone of effectStack is queued with bUpdateFilename false, so the worker does not
		// change its own hiresFilename after saving.
		if (imageModified && image != null) {
			imageModified = false;
			updateLoResFile();

			logger.debug("Adding effects to hires image thread...");
			modifyHiresImage.addEffectStack(effectStack, false);
		}
	}

	private void createAnchors() {
		Rectangle r1 = getBoundary();
		// Side anchors are only offered when the aspect ratio may change
		if (!FeatureMap.getInstance().get("MaintainPhotoAspectRatio") || image == null) {
			selection.addAnchor(new Point(r1.x + r1.width / 2, r1.y), 1);
			selection.addAnchor(new Point(r1.x + r1.width, r1.y + r1.height / 2), 3);
			selection.addAnchor(new Point(r1.x + r1.width / 2, r1.y + r1.height), 5);
			selection.addAnchor(new Point(r1.x, r1.y + r1.height / 2), 7);
		}
		selection.addAnchor(new Point(r1.x, r1.y), 8);
		selection.addAnchor(new Point(r1.x + r1.width, r1.y), 2);
		selection.addAnchor(new Point(r1.x + r1.width, r1.y + r1.height), 4);
		selection.addAnchor(new Point(r1.x, r1.y + r1.height), 6);
	}

	/**
	 * Background worker that replays queued effect stacks on the high-resolution image.
	 * effectsList is the queue, and running together with the thread's liveness decides whether a
	 * new thread must be started. The outer object's properties and saveAsPrintImage are used for
	 * file names.
	 */
	public class ModifyHiresImageThread implements Runnable {
		private Thread thread;
		private String hiresFilename;
		private boolean bUpdateFilename;
		private final List<Stack<ImageEditObject>> effectsList;
		private RunProcessWithWaitDialog rpwwd;
		private boolean running;

		public ModifyHiresImageThread() {
			logger.debug("ModifyHiresImageThread created.");
			effectsList = Collections.synchronizedList(new ArrayList<Stack<ImageEditObject>>());
			bUpdateFilename = false;
		}

		public void setFilename(String pFilename) {
			// While the worker thread is alive, a wait dialog runs a loop that joins the thread in
			// one-second slices and animates the title. Only then is the new file name assigned.
			if (isAlive()) {
				// Show a progress dialog while the worker finishes
				rpwwd = new RunProcessWithWaitDialog(new RunProcess() {
					@Override
					public void runThisProcess() {

						try {
							while (thread.isAlive()) {
								thread.join(1000);
								// "Rendering" has 9 characters and gains one dot per second. When
								// the title reaches 20 characters, after 11 dots, it resets to
								// "Rendering".
								if (rpwwd.getTitle().length() > 19) {
									rpwwd.setTitle("Rendering");
								} else {
									rpwwd.setTitle(rpwwd.getTitle() + ".");
								}
							}
						} catch (InterruptedException ie) {
						}
					}
				}, "Saving page updates. Just a moment...", "Rendering");

				rpwwd.doProcessWithDialog();
			}
			hiresFilename = pFilename;
		}

		@SuppressWarnings("unchecked")
		public void addEffectStack(Stack<ImageEditObject> pEffects, boolean bpUpdateFilename) {
			boolean start;
			synchronized (effectsList) {
				// Stack.clone copies only the list, so later pushes to effectStack do not reach
				// the queue, but the edit objects themselves are shared.
				effectsList.add((Stack<ImageEditObject>) pEffects.clone());
				bUpdateFilename = bpUpdateFilename;
				// A new thread is started when no pass is running or when the old thread has died,
				// for example after a failed load. The check and the running flag change under the
				// lock, matching hasPendingEffects.
				start = !running || !isAlive();
				running = true;
			}
			if (start) {
				thread = new Thread(this);
				String imgHiresName = getPropertyValue("hiresFileName");
				logger.debug("Checking if worker filename:" + hiresFilename + " matches image object property " + imgHiresName + "...");
				// Before the thread starts, the worker's file name is aligned with the
				// hiresFileName property when they differ, so the pass loads the current
				// high-resolution file.
				if (imgHiresName != null && (hiresFilename == null || !imgHiresName.contentEquals(hiresFilename))) {
					logger.debug("It does not; changing worker name to match image object...");
					hiresFilename = imgHiresName;
				}
				thread.start();
			}
		}

		public boolean isAlive() {
			if (thread == null) {
				return false;
			}
			return thread.isAlive();
		}

		/**
		 * An empty queue clears running while the lock is held. A stack added after that finds
		 * running false and starts a new thread, so no queued work is stranded.
		 */
		private boolean hasPendingEffects() {
			synchronized (effectsList) {
				if (effectsList.size() > 0) {
					return true;
				}
				running = false;
				return false;
			}
		}

		/**
		 * Wait for thread to complete
		 * @throws InterruptedException
		 */
		public final void join() throws InterruptedException {
			if (thread != null) {
				thread.join();
			}
		}

		@Override
		public void run() {
			logger.debug("ModifyHiresImageThread started.");
			BufferedImage img;

			// Falls back to the property when setFilename has not provided a name.
			if (hiresFilename == null) {
				hiresFilename = getPropertyValue("hiresFileName");
			}

			logger.debug("Loading hires image: " + hiresFilename);

			// Apply the queued effects to the high resolution image.
			try {
				// A load failure is logged and ends the thread without applying the queue.
				img = getPrintImage(hiresFilename);
			} catch (Exception t) {
				ErrorHandler.logError(t);
				return;
			}

			logger.debug("Hires image size: " + img.getWidth() + "x" + img.getHeight());
			logger.debug("Checking for effects...");

			while (hasPendingEffects()) {
				// The list lock is held for the whole pass, including image processing and saving,
				// so addEffectStack blocks until the pass finishes.
				synchronized (effectsList) {
					Iterator<Stack<ImageEditObject>> it = effectsList.iterator();
					while (it.hasNext()) {
						Stack<ImageEditObject> effectsStack = it.next();
						if (effectsStack.size() > 0) {
							Iterator<ImageEditObject> effects = effectsStack.iterator();
							while (effects.hasNext()) {
								ImageEditObject effect = effects.next();
								logger.debug("Applying effect: " + effect.type);
								// Effects are applied in push order to the same img, so each stack
								// builds on the result of the stacks before it.
								img = ImageEffects.applyEffect(img, effect.type, effect.variation);

								logger.debug("Effect applied: " + effect.type + " with variation: " + effect.variation);
							}
							// Every non-empty stack writes a new hires file through
							// saveAsPrintImage, which also updates the hiresFileName property.
							String newName = saveAsPrintImage(img);
							if (bUpdateFilename) {
								hiresFilename = newName;
								bUpdateFilename = false;
							}
						} else {
							// An empty stack applies no effect; it only writes the worker's
							// current file name back into the hiresFileName property.
							logger.debug("Saving HIRESFILENAME property: " + hiresFilename);
							removeProperty("hiresFileName");
							setPropertyValue("hiresFileName", hiresFilename);
						}
						// Each processed stack is removed through the iterator while the lock is
						// held, so the queue shrinks safely during the pass.
						it.remove();
					}
				}
			}
		}
	}

	@Override
	public String toString() {
		// Builds a label from the original file name and, when a Colorization color is stored,
		// adds its custom color name if one is known and its R,G,B values.
		StringBuilder text = new StringBuilder();
		String original = getPropertyValue("originalFile");
		if (original != null) {
			text.append(FileUtils.stripDownPath(original));
		}
		if (getPropertyValue("Colorization") != null) {
			int color = getPropertyValueInt("Colorization");
			text.append(" (re-colored)");
			Color c = new Color(color);
			String name = CustomColorPanel.getCustomColorName(c);
			text.append(" Color = ");
			if (name != null) {
				text.append(name);
				text.append(" ");
			}
			String rgb = c.getRed() + "," + c.getGreen() + "," + c.getBlue();
			text.append(rgb);
		}
		return text.toString();
	}

	@Override
	public void drawForPrint(Graphics g) throws Exception {
		// Multimedia objects and objects without a fileName print nothing.
		if (getPropertyValueBoolean("multimediaObject")) {
			return;
		}
		String fileName = getPropertyValue("fileName");
		if (fileName == null || fileName.contentEquals("")) {
			return;
		}

		Graphics2D g2 = (Graphics2D) g;
		AffineTransform originalTrans = g2.getTransform();
		RenderingHints origHints = g2.getRenderingHints();
		Shape originalClip = g2.getClip();
		Shape clipShape = null;
		if (getPropertyValue("type") != null) {
			clipShape = shape.getShape(this);
		}

		// Wait for pending hires image updates to finish.
		if (modifyHiresImage != null) {
			if (modifyHiresImage.isAlive()) {
				try {
					modifyHiresImage.join();
				} catch (InterruptedException ie) {
				}
			}
		}

		// A null print image aborts the whole render with a RuntimeException naming the file.
		BufferedImage printImage = getPrintImage(getPropertyValue("hiresFileName"));

		if (printImage == null) {
			throw new RuntimeException("A problem was encountered while trying to render image object with filename\n\t" + getPropertyValue("hiresFileName")
					+ "\nThe rendering process cannot continue.");
		}

		Rectangle r = getBoundary();
		int rotation = getPropertyValueInt("rotation");
		if (rotation != 0) {
			AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(rotation), r.x + r.width / 2, r.y + r.height / 2);
			g2.transform(t);
		}

		Composite cmp = null;
		if (r.width > 0 && r.height > 0) {
			RenderingHints renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			renderingHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			renderingHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHints(renderingHints);

			// The crop is expressed in display-image pixels, so it is clamped against image and
			// then scaled up to the print image's size.
			if (isSubImage) {

				// Keep the crop area within the displayed image.
				if (sX + sW > image.getWidth()) {
					sW = image.getWidth() - sX;
				}
				if (sY + sH > image.getHeight()) {
					sH = image.getHeight() - sY;
				}
				if (sW <= 0 || sH <= 0) {
					g2.setTransform(originalTrans);
					g2.setRenderingHints(origHints);
					return;
				}

				// The image is being cropped.
				// The rectangle props need to be modified for the printImage's
				// size
				double xs = printImage.getWidth() / (double) image.getWidth();
				double ys = printImage.getHeight() / (double) image.getHeight();

				Rectangle printRect = new Rectangle(sX, sY, sW, sH);
				printRect.x = Math.round(printRect.x * (float) xs);
				printRect.y = Math.round(printRect.y * (float) ys);
				printRect.width = Math.round(printRect.width * (float) xs);
				printRect.height = Math.round(printRect.height * (float) ys);
				if (logger.isDebugEnabled()) {
					logger.debug("Image is cropped. Crop bounds: x=" + sX + " y=" + sY + " width=" + sW + " height=" + sH);
					logger.debug("Image is cropped. adjusted crop bounds: x=" + printRect.x + " y=" + printRect.y + " width=" + printRect.width + " height="
							+ printRect.height);
				}

				try {
					printImage = printImage.getSubimage(printRect.x, printRect.y, printRect.width, printRect.height);
				} catch (Exception ex) {
					ErrorHandler.logError(ex);
				}
			}

			// Ripped edges are computed on the high-resolution crop, so their detail matches print
			// resolution.
			printImage = drawRippedEdges(printImage);

			boolean mirror = getPropertyValueBoolean("mirror");
			boolean flip = getPropertyValueBoolean("flip");
			if (mirror || flip) {
				AffineTransform trans = new AffineTransform();
				trans.scale(mirror ? -1.0 : 1.0, flip ? -1.0 : 1.0);
				trans.translate(mirror ? -(2 * r.x + r.width) : 0.0, flip ? -(2 * r.y + r.height) : 0.0);
				g2.transform(trans);
			}

			if (dropShadow) {
				int shadowVar = 0;
				if (hasMatte && matteObject != null) {
					shadowVar = matteObject.getMatteWidth();
				}

				if (clipShape != null) {
					if (hasMatte && matteObject != null) {
						setPropertyValueInt("outlineThickness", matteObject.getMatteWidth());
					}
					if (getPropertyValue("RipEdges") == null) {
						// draw shape shadow.
						shape.drawShadow(g, clipShape, this);
					} else {
						// draw shape shadow with ripped edges.
						drawClippedRippedDropShadow(printImage, g2, clipShape, r.x - shadowVar, r.y - shadowVar);
					}
					removeProperty("outlineThickness");

				} else {
					if (getPropertyValue("RipEdges") != null && (!hasMatte || matteObject == null)) {
						// draw rectangle shadow with ripped edges
						drawRippedDropShadow(printImage, g2, r.x - shadowVar, r.y - shadowVar);
					} else {
						// draw rectangle shadow without ripped edges
						drawDropShadow(g2, r.x - shadowVar, r.y - shadowVar);
					}
				}
			}

			if (hasMatte && matteObject != null) {
				// The matte is sized to r for the draw and then set back to the size from
				// getBoundary.
				matteObject.setObjWidth(r.width);
				matteObject.setObjHeight(r.height);
				if (clipShape == null) {
					matteObject.drawMatte(g2, r.x, r.y);
				} else if (matteObject.getMatteWidth() > 0) {
					int join = getPropertyValueInt("join");
					Stroke stroke = new BasicStroke(matteObject.getMatteWidth() * 2, BasicStroke.CAP_BUTT, join);
					Stroke oldStroke = g2.getStroke();
					g2.setStroke(stroke);
					g2.setColor(matteObject.getMatteColor());
					g2.fill(clipShape);
					g2.draw(clipShape);
					g2.setStroke(oldStroke);
				}
				matteObject.setObjWidth(ImageObject.this.getBoundary().width);
				matteObject.setObjHeight(ImageObject.this.getBoundary().height);
			}

			// When drawing with partial opacity, make sure the print image
			// has an alpha layer by re-rendering it into a translucent image.
			if (opacity >= 0.0f && opacity < 1.0f) {
				cmp = g2.getComposite();
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
				if (!printImage.getColorModel().hasAlpha()) {
					BufferedImage bi = g2.getDeviceConfiguration().createCompatibleImage(printImage.getWidth(), printImage.getHeight(),
							BufferedImage.TRANSLUCENT);
					Graphics bi_g = bi.getGraphics();
					bi_g.drawImage(printImage, 0, 0, null);
					bi_g.dispose();
					printImage = bi;
				}
			}

			if (clipShape != null) {
				g2.clip(clipShape);
			}

			// The printed image is scaled into the boundary the same way as on screen; print uses
			// no TexturePaint path.
			g2.drawImage(printImage, r.x, r.y, r.width, r.height, null);

		}

		// Restore the Graphics2D context properties
		g2.setTransform(originalTrans);
		g2.setClip(originalClip);
		g2.setRenderingHints(origHints);

		// The composite is restored after the transform, clip and hints, because it was changed
		// only inside the drawing block above.
		if (cmp != null) {
			g2.setComposite(cmp);
		}
		// Flushes the print image's cached resources once drawing is done.
		printImage.flush();

	}

	/**
	 * Save the image as the hires image of this object.
	 * 
	 * @param img
	 * @return the filename of the image that was saved.
	 * 
	 *         The saved image is given a newly generated filename in the
	 *         project object folder, which is stored in the hiresFileName
	 *         property.
	 * 
	 */
	synchronized public String saveAsPrintImage(BufferedImage img) {

		// Synchronized on the ImageObject, so saves from the worker and from other callers do not
		// interleave. Each call writes a newly generated file in the object folder in the object's
		// format and replaces hiresFileName with that name.
		logger.debug("Saving provided image as the hires image");

		ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
		File imageFile;
		if (isJPG) {
			imageFile = new File(FileUtils.generateFilename(pUtils.getProjectObjectFolder(), ".jpg"));
			logger.debug("Saving jpeg image: " + imageFile.getName());
			ImageToolKit.saveJPEGImage(img, imageFile.getAbsolutePath());
		} else {
			imageFile = new File(FileUtils.generateFilename(pUtils.getProjectObjectFolder(), ".png"));
			logger.debug("Saving png image: " + imageFile.getName());
			ImageToolKit.savePngImage(img, imageFile.getAbsolutePath());
		}

		logger.debug("Saving HIRESFILENAME property: " + imageFile.getName());
		removeProperty("hiresFileName");
		setPropertyValue("hiresFileName", imageFile.getName());
		return imageFile.getName();

	}
}
