/*
 * Draws a page background that is a solid color, a gradient paint or an image, all driven by the
 * properties inherited from PageObject. init loads the low-res image from the project temp or
 * object folder and gives it an alpha channel when it has none. draw renders the screen view at
 * canvas size, while drawForPrint renders into the clip bounds of the print graphics from the
 * hi-res file plus an optional finish overlay. Both draw paths share the opacity composite, the
 * sX/sY/sW/sH clip offsets, the mirror/flip transform and tile-or-cover layout through fitIn and
 * getBestFit. updateLoResFile and saveAsPrintImage write images under newly generated names and
 * repoint fileName or hiresFileName to them.
 */
package com.gallarel.model;

import com.gallarel.framework.Builder;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.renderer.RenderException;
import com.gallarel.renderer.ValidateProjectFile;
import com.gallarel.util.CustomColorPanel;
import com.gallarel.util.FileUtils;
import com.gallarel.util.LogMessage;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Utility;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JPanel;

import org.jdesktop.swingx.graphics.GraphicsUtilities;
import org.jdom.Element;
import org.jdom.JDOMException;

public class BackgroundObject extends PageObject {

	/**
	 * Stays null until init finds the file named by fileName; draw skips image drawing while it is
	 * null, and updateLoResFile writes this image back to disk.
	 */
	public BufferedImage image = null;
	/**
	 * Values from 0 up to but not including 1 make both draw methods install an SRC_OVER alpha
	 * composite; any other value draws without changing the composite.
	 */
	public float opacity = 1f;

	private final int imageReadType = BufferedImage.TYPE_INT_ARGB;
	
	/**
	 * Values of the "type" property; only COLOR and PAINT are tested by name, so every other
	 * value, IMAGE and PATTERN included, takes the image path in the draw methods.
	 */
	public static final int BKGND_COLOR = 1;
	public static final int BKGND_IMAGE = 2;
	public static final int BKGND_PATTERN = 3;
	public static final int BKGND_PAINT = 4;

	public BackgroundObject(ProjectComponent parentComponent) {
		super(parentComponent);
	}

	@Override
	public void init(JPanel parent) throws Exception {

		// The parent is stored before the isInitialized check, so a repeated init still picks up a
		// new panel.
		this.parent = (ProjectCanvas) parent;

		if(isInitialized)
			return;

		opacity = (float) getPropertyValueDouble("imageopacity");
		// A missing imageopacity property overrides whatever getPropertyValueDouble returned, so
		// the background is fully opaque by default.
		if(getPropertyValue("imageopacity") == null)
			opacity = 1;

		int type = getPropertyValueInt("type");
		// Color backgrounds need no file and go straight to being marked initialized.
		if(type != BackgroundObject.BKGND_COLOR)
		{
			ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
			String path;

			// While the object is modified, the image is read from the project temp folder instead
			// of the object folder.
			if(modified) {
				path = pUtils.getProjectTempFolder();
			} else  {
				path = pUtils.getProjectObjectFolder();
			}

			//Load image from disk, if filename is set
			String fileName = getPropertyValue("fileName");
			// Returning here leaves isInitialized false, so a later init call tries the load
			// again.
			if(fileName == null || fileName.length() == 0)
				return;

			File imageFile = new File(path, fileName);
			if(!imageFile.exists())
				return;

			image = null;
			image = ImageToolKit.loadImage(imageFile.getAbsolutePath(), imageReadType, false);
			// The redraw needs a device configuration, which comes from the parent's graphics or,
			// failing that, the main canvas; if neither exists the image is kept as loaded.
			if(!image.getColorModel().hasAlpha())
			{
				logger.debug("Re-rendering image with an alpha layer");
				
				Graphics2D g2 = (Graphics2D) parent.getGraphics();
				if(g2 == null)
					g2 = (Graphics2D) Builder.mainDialog.getCanvas().getGraphics();
				if(g2 != null)
				{
					BufferedImage bi = g2.getDeviceConfiguration()
						.createCompatibleImage(image.getWidth(),
								image.getHeight(),Transparency.TRANSLUCENT);
					Graphics bi_g = bi.getGraphics();
					bi_g.drawImage(image,0,0, null);
					bi_g.dispose();
					image = bi;
					// getGraphics hands out a new context, so it is disposed once the copy is
					// made.
					g2.dispose();
				}
			}
			
			pUtils = null;
		}

		isInitialized = true;
	}

	@Override
	public Element exportToXML(boolean exportRuntime) throws JDOMException {

		// Runtime exports leave the background out entirely; otherwise it is written under the
		// element name "background".
		if(exportRuntime)
			return null;

		return super.exportToXML("background");
	}

	//changes the degree of opacity of the image
	public void adjustOpacity(float o){

		opacity = o;
		// The property is updated along with the field, so init restores the same opacity after
		// the object is cleaned or reloaded.
		setPropertyValueDouble("imageopacity", o);
	}

	@Override
	public void draw(Graphics g) {

		 Graphics2D g2 = (Graphics2D) g;

		RenderingHints rh = null;
		Composite cmp = null;

		//draw transparent image here handle intermediate alpha values
		if (opacity >= 0 && opacity < 1) {
			// The previous composite is saved only when it is replaced, and the end of draw
			// restores it only in that case.
			cmp = g2.getComposite();
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
		}

		if (getPropertyValueInt("type") == BKGND_COLOR) {
			Color color = new Color(getPropertyValueInt("fillColor"));
			Color oldColor = g2.getColor();
			g2.setColor(color);
			g2.fillRect(0, 0, ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight);
			g2.setColor(oldColor);
		} else if (getPropertyValueInt("type") == BKGND_PAINT) {
				
			// The gradient is stored as a string and rescaled to the full canvas rectangle before
			// filling.
			Paint bkgrdPaint = Utility.stringToGradient(getPropertyValue("GradientDefinition"));
			Rectangle rect = new Rectangle(0,0,ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight);
			bkgrdPaint = Utility.proportionateGradient(bkgrdPaint, rect);

			g2.setPaint(bkgrdPaint);
			g2.fillRect(0, 0, ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight);

		} else {
			if (image != null) {

				Rectangle bounds = new Rectangle(0, 0, ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight);

				int sX = getPropertyValueInt("sX");
				int sY = getPropertyValueInt("sY");
				int sW = getPropertyValueInt("sW");
				int sH = getPropertyValueInt("sH");

				//clip image
				bounds.x += sX;
				bounds.y += sY;
				bounds.width += sW;
				bounds.height += sH;

				// High-quality hints are used only for final rendering; the old hints go into rh
				// so they can be restored at the end.
				if(drawAsFinal) {
					rh = g2.getRenderingHints();
					RenderingHints renderingHints = new RenderingHints(
							RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);

					renderingHints.put(RenderingHints.KEY_INTERPOLATION, 
							RenderingHints.VALUE_INTERPOLATION_BICUBIC);
					renderingHints.put(RenderingHints.KEY_RENDERING, 
							RenderingHints.VALUE_RENDER_QUALITY);

					g2.setRenderingHints(renderingHints);
				}

				// The tile size is the hi-res image fitted into the maximum print size and then
				// scaled to screen; for example a 4000x2000 hi-res image in a 2000x1600 print area
				// fits to 2000x1000 at y 300, and a ratio of 0.25 gives a 500x250 tile anchored at
				// (0, 75).
				if (getPropertyValueBoolean("tileBackground")) {
					Dimension imageSize = null;
					try {
						String hrName = getPropertyValue("hiresFileName");
						ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
						String path = pUtils.getProjectObjectFolder();

						imageSize = ImageToolKit.getImageSize(path + File.separator + hrName);
					} catch (Exception e) { 
						logger.debug("Error reading hi-res background size", e);
					}
					// If the hi-res size cannot be read, the low-res image dimensions are used in
					// its place.
					if (imageSize == null)
						imageSize = new Dimension(image.getWidth(), image.getHeight());

					//tile size is derived from the hi-res image, scaled down to screen resolution
					Dimension printSize = ProjectDefines.getMaxPrintSize();
					Rectangle r = new Rectangle(printSize.width, printSize.height);

					Rectangle hiRect = fitIn(imageSize.width, imageSize.height, r);

					float ratio = ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS);

					hiRect.width = Math.round(hiRect.width * ratio);
					hiRect.height = Math.round(hiRect.height * ratio);
					hiRect.x = (int) (hiRect.x * ratio);
					hiRect.y = (int) (hiRect.y * ratio);

					Rectangle imageRect = hiRect;

					TexturePaint paint = new TexturePaint(image, imageRect);
					g2.setPaint(paint);

					logger.debug("Tile bkgnd: " + image.getWidth() + "x" + image.getHeight());

					// The tiles fill the clip-adjusted bounds rather than only the bare canvas.
					g2.fill(bounds);

				} else {
					// Cover fit: the image fills the bounds completely, keeping its aspect and
					// centered, with any overflow left outside the bounds.
					Rectangle r = getBestFit(image, bounds);

					AffineTransform originalTrans = g2.getTransform();

					boolean mirror = getPropertyValueBoolean("mirror");
					boolean flip = getPropertyValueBoolean("flip");

					// Scaling by -1 and then translating by -(2x + w) maps a point px to 2x + w -
					// px, which flips the image in place inside r; with r.x = 10 and w = 100, 10
					// maps to 110 and 110 maps to 10.
					if (mirror || flip) {
						AffineTransform trans = new AffineTransform();
						trans.scale(mirror ? -1 : 1, flip ? -1 : 1);
						trans.translate(mirror ? -(2 * r.x + r.width) : 0,
								flip ? -(2 * r.y + r.height) : 0);
						((Graphics2D) g).transform(trans);

					}

					g2.drawImage(image, r.x, r.y, r.width, r.height, null);

					// The transform is restored so the flip does not carry over into later drawing
					// on this graphics.
					g2.setTransform(originalTrans);
				}
			}
		}

		//set original Composite
		if (cmp != null) {
			g2.setComposite(cmp);
		}

		//set original rendering hints
		if (rh != null) {
			g2.setRenderingHints(rh);
		}
	}

	private Rectangle getBestFit(BufferedImage img, Rectangle rect) {

		// The centered result is computed relative to the origin and then moved by the target
		// rectangle's offset.
		Rectangle r = getBestFit(img, rect.width, rect.height);

		r.x += rect.x;
		r.y += rect.y;

		return r;

	}


	/**
	 * Scales the image to cover width x height and centers it; an image of 200x100 (aspect 0.5) in
	 * 800x600 gives dW 800 and dH 400, and since 400 is below 600 it switches to dH 600 and dW
	 * 1200, returning (-200, 0, 1200, 600).
	 */
	public Rectangle getBestFit(BufferedImage img, int width, int height) {

		float imgAspect = (float)img.getHeight()/img.getWidth();
	    int dW = width;
	    int dH = Math.round(imgAspect * dW);
	    if(dH < height) {
	        dH = height;
	        dW = Math.round(dH/imgAspect);
	        if(dW < width) dW = width;
	    }

	    int x = (width - dW) / 2;
	    int y = (height - dH) / 2;

	    return new Rectangle(x, y, dW, dH);
	}

	//get bounding rectangle depending on the amount of clipping applied
	//produces rectangle inscribed in provided boundaries
	public Rectangle fitIn(int imgW, int imgH, Rectangle rect) {

		int dW = imgW - rect.width;
		int dH = imgH - rect.height;
		// An image larger than rect in either dimension is contained, keeping its aspect; for
		// example 4000x2000 in 2000x1600 gives 2000x1000.
		if(dH > 0 || dW > 0) {
			double aspect = (double) imgH / imgW;
	        dH = (int) (rect.width * aspect);
	        dW = rect.width;
	        if(dH > rect.height) {
	            dW = (int) (rect.height/aspect);
	            dH = rect.height;
	        }
		} else {
			// A smaller image is scaled by rect's share of the maximum print size on each axis;
			// with rect equal to a 2000x1600 print size, a 1000x400 image keeps 1000x400 and is
			// centered at (500, 600).
			Dimension size = ProjectDefines.getMaxPrintSize();
			dW = Math.round((float) rect.getWidth() / ((float) size.width / (float) imgW));
			dH = Math.round((float) rect.getHeight() / ((float) size.height / (float) imgH));
		}

	    return new Rectangle(rect.x + (rect.width - dW) / 2,
	                         rect.y + (rect.height - dH) / 2,
	                         dW, dH);
	}

	@Override
	public boolean containsPoint(Point p) {
		// The background reports no hit for any point, and the following overrides ignore
		// selection, resizing and rotation.
		return false;
	}

	@Override
	public void setSelected(boolean newValue) {
	}

	@Override
	public void setObjectRect(Rectangle rect) {
	}

	@Override
	public void setRotation(int r) {
		//not implemented
	}

	@Override
	public void clean() {
		// Dropping the image and resetting isInitialized makes the next init reload from disk;
		// backgrounds that came from an original file have their names handed to
		// ProjectUtils.putUsedBackground.
		image = null;
		isInitialized = false;
		String path = getPropertyValue("originalFile");
		if(path != null) {

			String fileName = getPropertyValue("fileName");
			String hiresName = getPropertyValue("hiresFileName");

			ProjectUtils.putUsedBackground(path, fileName, hiresName);
		}
	}

	@Override
	public boolean validate(LogMessage lm) {

		// Both files are checked only when fileName is set, and each missing or unreadable file
		// adds its own HTML message to lm, so several problems can be reported in one pass.
		boolean valid = true;

		String filename = getPropertyValue("fileName");

		String f =  getPropertyValue("originalFile");
		// Only the name part of originalFile is shown in the messages, and it stays empty when
		// that property is unset.
		String origFile = "";
		if (f != null){
			File oF = new File(f);
			origFile = oF.getName();
		}

		if (filename != null){

			ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
			String path = pUtils.getProjectObjectFolder() + File.separator + filename;

			if (!ValidateProjectFile.checkFile(path)){

				lm.appendToMessage("Background: " +
						origFile + " (" + filename + ")" + "<br>" +
						"<font color=\"red\">" + "File is missing from the project folder." +
						"</font>");

				valid = false;

			}else if (!ValidateProjectFile.validateImageFile(path)){

				lm.appendToMessage("Background: " +
						origFile + " (" + filename + ")" + "<br>" +
						"<font color=\"red\">" + "Format is unreadable or corrupted." +
						"</font>");

				valid = false;
			}

			filename = getPropertyValue("hiresFileName");

			path = pUtils.getProjectObjectFolder() + File.separator + filename;

			if (!ValidateProjectFile.checkFile(path)){

				lm.appendToMessage("Background: " +
						origFile + " (" + filename + ")" + "<br>" +
						"<font color=\"red\">" + "HiRes file is missing from the project folder." +
						"</font>");

				valid = false;

			}else if (!ValidateProjectFile.validateImageFile(path)){

				lm.appendToMessage("Background: " +
						origFile + " (" + filename + ")" + "<br>" +
						"<font color=\"red\">" + "HiRes format is unreadable or corrupted." +
						"</font>");

				valid = false;
			}
		}

		return valid;
	}

	@Override
	public String toString() {

		// Builds HTML-ready text: a color background gives an optional custom color name plus
		// r,g,b, while an image background gives the stripped original file name and, when
		// Colorization is set, the re-color color in the same form; it stays empty when
		// originalFile is unset.
		StringBuilder text = new StringBuilder();

		if(getPropertyValueInt("type") == BKGND_COLOR) {

			int color = getPropertyValueInt("fillColor");
			Color c = new Color(color);
			String rgb = c.getRed() + "," + c.getGreen() + "," + c.getBlue();
			String name = CustomColorPanel.getCustomColorName(c);
			text.append(" Color = ");
			if (name != null){
				text.append(name);
				text.append(" ");
			}
			text.append(rgb);

		} else {
			String original = getPropertyValue("originalFile");
			if(original != null) {

				text.append("&nbsp;");
				text.append(FileUtils.stripDownPath(original));

				if(getPropertyValue("Colorization") != null) {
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
			}
		}

		return text.toString();
	}

	public void updateLoResFile(){

		logger.debug("Saving modified image...");

		ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;

		// Only file names ending in jpg, in any letter case, keep the JPEG format; every other
		// name is written as PNG.
		boolean isJPG = getPropertyValue("fileName").toLowerCase().endsWith("jpg");

		//this saves the locally modified image
		if(isJPG){

			//create file with new name and save there
			File imageFile = new File(FileUtils.generateFilename(pUtils.getProjectObjectFolder(), ".jpg"));
			// The property is pointed at the new generated name before the image is written there.
			setPropertyValue("fileName", imageFile.getName());		//update project property
			ImageToolKit.saveJPEGImage2(image, imageFile.getAbsolutePath());

		}else{

			//create file with new name and save there
			File imageFile = new File(FileUtils.generateFilename(pUtils.getProjectObjectFolder(), ".png"));
			setPropertyValue("fileName", imageFile.getName());		//update project property
			ImageToolKit.savePngImage(image, imageFile.getAbsolutePath());
		}

		pUtils = null;
	}

	
	/**
	 * Synchronized on this object; it writes img under a new generated name in the object folder,
	 * keeping JPEG or PNG from the current hiresFileName, and returns that new name.
	 */
	public synchronized String saveAsPrintImage(BufferedImage img) {

		logger.debug("Saving provided image as the hires image");
		File imageFile = null;
		ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;

		boolean isJPG = getPropertyValue("hiresFileName").toLowerCase().endsWith("jpg");

		if (isJPG){
			imageFile = new File(FileUtils.generateFilename(pUtils.getProjectObjectFolder(), ".jpg"));
			logger.debug("Saving jpeg image: " + imageFile.getName());
			ImageToolKit.saveJPEGImage(img, imageFile.getAbsolutePath());
		} else {
			imageFile = new File(FileUtils.generateFilename(pUtils.getProjectObjectFolder(), ".png"));
			logger.debug("Saving png image: " + imageFile.getName());
			ImageToolKit.savePngImage(img,imageFile.getAbsolutePath());
		}
		
		pUtils = null;

		logger.debug("Saving HIRESFILENAME property: " + imageFile.getName());
		//update project property
		removeProperty("hiresFileName");
		setPropertyValue("hiresFileName", imageFile.getName());
		return imageFile.getName();
	}


	@Override
	public void drawForPrint(Graphics g) throws Exception {

		Graphics2D g2 = (Graphics2D) g;

		Composite cmp = null;

		//draw transparent image here handle intermediate alpha values
		if (opacity >= 0 && opacity < 1) {
			cmp = g2.getComposite();
			g2.setComposite(AlphaComposite.getInstance(
					AlphaComposite.SRC_OVER, opacity));
		}

		// The page size is the clip bounds of g, so callers must set a clip before calling this.
		Rectangle r = new Rectangle(0, 0, g2.getClipBounds().width,
				g2.getClipBounds().height);

		if (getPropertyValueInt("type") == BKGND_COLOR) {
			Color color = new Color(getPropertyValueInt("fillColor"));
			Color oldColor = g2.getColor();
			g2.setColor(color);
			g2.fillRect(0, 0, r.width, r.height);
			g2.setColor(oldColor);
		}
		else if (getPropertyValueInt("type") == BKGND_PAINT) {
			
			Paint paint = Utility.stringToGradient(getPropertyValue("GradientDefinition"));
			Rectangle rect = new Rectangle(0,0,r.width, r.height);
			paint = Utility.proportionateGradient(paint, rect);
			g2.setPaint(paint);
			g2.fillRect(0, 0, r.width, r.height);
		}		
		else {
			BufferedImage printImage = 
				getPrintImage(getPropertyValue("hiresFileName"));

			// A missing or unreadable hi-res image aborts printing with a RenderException instead
			// of leaving the background blank.
			if (printImage == null) {
				throw new RenderException("A problem was encountered while " +
						"trying to render background object " +
						"with filename\n" + "\t" +
						getPropertyValue("hiresFileName") +
						"\n" + "The rendering process cannot continue.");
			}
			
			// The translucent copy is made only when an alpha composite is in effect and the image
			// has no alpha of its own.
			if (cmp != null && !printImage.getColorModel().hasAlpha())
			{
				BufferedImage bi = g2.getDeviceConfiguration()
				.createCompatibleImage(printImage.getWidth(),
						printImage.getHeight(),Transparency.TRANSLUCENT);
				Graphics bi_g = bi.getGraphics();
				bi_g.drawImage(printImage,0,0, null);
				bi_g.dispose();
				printImage = bi;
			}
			
			RenderingHints renderingHints = new RenderingHints(
					RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			renderingHints.put(RenderingHints.KEY_INTERPOLATION, 
					RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			renderingHints.put(RenderingHints.KEY_RENDERING, 
					RenderingHints.VALUE_RENDER_QUALITY);

			g2.setRenderingHints(renderingHints);

			if (getPropertyValueBoolean("tileBackground")) {

				// The image is copied into a device-compatible format before it is used as the
				// tile texture, and fitIn sizes the tile against the print rectangle.
				BufferedImage dumpTo = GraphicsUtilities.toCompatibleImage(printImage);

				Rectangle imageRect = fitIn(dumpTo.getWidth(),
						dumpTo.getHeight(), r);

				TexturePaint paint = new TexturePaint(dumpTo, imageRect);
				g2.setPaint(paint);

				logger.debug("Tiling bkgnd: " + printImage.getWidth() +
						"x" + printImage.getHeight() + " into: " + imageRect);

				g2.fill(r);

			} else {

				// The clip offsets are stored in canvas units and converted here to print pixels;
				// with CanvasWidth 600 and a clip width of 2400 the scale is 4, so sX = -10
				// becomes r.x = -40.
				float scale = 1 / ((float) ProjectDefines.CanvasWidth / 
						(float) r.width);
				// clip image
				r.x += Math.round((float) getPropertyValueInt("sX") * scale);
				r.y += Math.round((float) getPropertyValueInt("sY") * scale);
				r.width += Math.round((float) getPropertyValueInt("sW") * scale);
				r.height += Math.round((float) getPropertyValueInt("sH") * scale);

				//bleed is applied to all 4 sides
				double bleedArea = getPropertyValueDouble("bleedSize");
				// The rectangle is inset by the bleed on every side before the cover fit; a bleed
				// of 30 on a width of 2400 gives x + 30 and a width of 2340.
				if(bleedArea != 0d){
					r.x = (int) (r.x + bleedArea);
					r.y = (int) (r.y + bleedArea);
					r.width = (int) (r.width - (2d * bleedArea));
					r.height = (int) (r.height - (2d * bleedArea));
				}

				r = getBestFit(printImage, r);

				AffineTransform originalTrans = g2.getTransform();

				boolean mirror = getPropertyValueBoolean("mirror");
				boolean flip = getPropertyValueBoolean("flip");

				if (mirror || flip) {
					AffineTransform trans = new AffineTransform();
					trans.scale(mirror ? -1 : 1, flip ? -1 : 1);
					trans.translate(mirror ? -(2 * r.x + r.width) : 0,
							flip ? -(2 * r.y + r.height) : 0);
					((Graphics2D) g).transform(trans);
				}

				g2.drawImage(printImage, r.x, r.y,
						r.width, r.height, null);
				g2.setTransform(originalTrans);
			}

			// The hi-res image is flushed right after drawing to free its image resources.
			printImage.flush();
			printImage = null;
		}
		

		//print high-res finish overlay
		if(getPropertyValue("pageHResFinish") != null){
			
			// The finish overlay is drawn over the background while the opacity composite is still
			// active, and it is skipped if it cannot be loaded.
			BufferedImage overlay = 
				getPrintImage(getPropertyValue("pageHResFinish"));
			if (overlay != null) {

				logger.debug("Printing finish...");
				g2.drawImage(overlay, null, null);
				
				overlay.flush();
				overlay = null;
			}
		}

		// set original Composite
		if (cmp != null) {
			g2.setComposite(cmp);
		}

	}
	
	
	/**
	 * One shared instance is built when the class loads; its paint stays null if the checkerBoard
	 * image fails to load.
	 */
	private static CheckerBoardPattern checkerBoardPattern = 
		new CheckerBoardPattern();

	/**
	 * Wraps the injected checkerBoard image as a texture that tiles at the image's own size from
	 * the origin.
	 */
	public static class CheckerBoardPattern
	{
		private TexturePaint paint = null;
		public CheckerBoardPattern() {
			try {
				BufferedImage checkerBoard = Utility.injectImage("checkerBoard");
				Rectangle boardRect = 
					new Rectangle(checkerBoard.getWidth(), checkerBoard.getHeight());
				paint = new TexturePaint(checkerBoard, boardRect);
			} catch (Exception ex) {
				logger.debug("Error loading checkerBoard pattern", ex);
			}			
		}
		
		public TexturePaint getPaint()
		{
			return paint;
		}
	}


	public static void drawCheckerBoard(Graphics2D g)
	{
		AffineTransform origTran = g.getTransform();

		ProjectCanvas canvas = Builder.mainDialog.getCanvas();
		Point2D.Double scale = canvas.getScale();
		// The transform's scale is divided by the canvas scale and its translation dropped; with a
		// canvas scale of 0.5 and an original scale of 0.5 the result is the identity, and the
		// fill bounds below are multiplied by the same scale so they still cover exactly one
		// canvas.
		g.setTransform(AffineTransform.getScaleInstance(
				(1.0 / scale.x) * origTran.getScaleX(),
				(1.0 / scale.y) * origTran.getScaleY()));

		double xShift = 0.0;
		//in spread view the right-hand page is shifted by one canvas width
		if (canvas.getViewMode() == ProjectCanvas.ViewMode.SPREAD && 
				(origTran.getTranslateX() == 
					Math.round((double) ProjectDefines.CanvasWidth *
							origTran.getScaleX())))
		{
			xShift = (int) Math.round(ProjectDefines.CanvasWidth * scale.x);
		}

		g.setPaint(checkerBoardPattern.getPaint());

		Rectangle bounds =
			new Rectangle((int) Math.round(xShift), 0,
					(int) Math.round(ProjectDefines.CanvasWidth * scale.x),
					(int) Math.round(ProjectDefines.CanvasHeight * scale.y));

		g.fill(bounds);
		// The caller's transform, translation included, is put back after the fill.
		g.setTransform(origTran);		

	}


}
