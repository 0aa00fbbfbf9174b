package com.gallarel.model;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.RBSelection;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.renderer.ValidateProjectFile;
import com.gallarel.util.CustomColorPanel;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.LogMessage;
import com.gallarel.util.Res;
import com.gallarel.vector.SVGUtility;

import java.awt.AlphaComposite;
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
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

import javax.swing.JPanel;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.w3c.dom.svg.SVGDocument;

public class StampObject extends PageObject {
	//Image to be stamped onto page
	public BufferedImage image = null;
	private BufferedImage subImage = null;
	public float opacity = 1.0f;
	public boolean dropShadow;
	public ShadowObject shadowObject;
	private boolean drawForprinting=false;
	protected boolean bSvg = false;
	private ShapeObject cropShapeObj;
	
	/**
	 * Constructor for StampPage object 
	 * 
	 * @param parentComponent The project component to which this object belongs
	 */
	public StampObject(ProjectComponent parentComponent) {
		super(parentComponent);
	}
	/**
	 * Loads the file into the image buffer so that it can be drawn
	 *
     * @param panel The parent panel containing this object
	 */
	public void init(JPanel panel) throws Exception {
		// The parent is updated before the early return so that an object that is already loaded
		// still draws to the current canvas.
		parent = (ProjectCanvas) panel;
		//Quick return if initialized flag is on (stops it being re-loaded)
		if (isInitialized) return;

		//Load in the file into a BufferedImage 
		ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
		String path = pUtils.getProjectObjectFolder();
		String fileName = getPropertyValue("fileName");
		File imageFile = new File(path,fileName);
		//Nothing to load if the file is not in the project folder
		if(!imageFile.exists()) return;

		Rectangle r = getBoundary();
		
		dropShadow = getPropertyValueBoolean("dropShadow");
		shadowObject = new ShadowObject();
		shadowObject.setWidth(r.width);
		shadowObject.setHeight(r.height);
		if (getPropertyValueBoolean("shadow")) {
			shadowObject.setShadowColor(new Color(
					getPropertyValueInt("shadowred"),
					getPropertyValueInt("shadowgreen"),
					getPropertyValueInt("shadowblue")));
			shadowObject.setPointOffset(new Point(
					getPropertyValueInt("offsetx"),
					getPropertyValueInt("offsety")));
			shadowObject.setOpacity((float)getPropertyValueDouble("shadowopacity"));
			shadowObject.setBlurRatio((float)getPropertyValueDouble("blur"));
		}

		opacity = (float)getPropertyValueDouble("imageopacity");
		// A missing opacity property means fully opaque, whatever the numeric getter returned.
		if (getPropertyValue("imageopacity") == null)
			opacity = 1f;

		subImage=null;  /* Force this to be recreated */
		String ext = FileUtils.getExtensionOnly(imageFile.getName());
		if( ext.toLowerCase().contentEquals( "svg") || ext.toLowerCase().contentEquals( "svgz")) {
			SVGDocument svgDoc = SVGUtility.getSVGDocument(imageFile.toURI().toString());
			bSvg = true;
			try {
				logger.debug("Rendering stamp from svg file: " + fileName);
				// The SVG is rasterized at twice the boundary size, so a 150x100 boundary gives a
				// 300x200 image.
				image = SVGUtility.rasterizeSVG(svgDoc, r.width *2, r.height * 2);
			}
			catch(Exception ex) {
				ErrorHandler.handleError(ex);
			}
		}
		else {
			File iFile = new File(imageFile.getAbsolutePath());
			image = null;
			image = ImageToolKit.loadImage(iFile.getAbsolutePath(), BufferedImage.TYPE_INT_ARGB, false);
		}
		if( image != null && getPropertyValue( "fillColor") != null) {
			image = colorStampImage( image);
		}
		isInitialized = true;
	}
	/**
	 * Draws the image buffer into the parent canvas
	 * 
	 * @param g The graphics instance to draw to
	 */
	public void draw(Graphics g) throws Exception {
		
		// The runtime drawing places the image at the origin with no boundary, rotation, opacity
		// or crop.
		if (parent.drawForRuntime) {
			g.drawImage(image, 0, 0, null);
			return;
		}
		
		Graphics2D g2 = (Graphics2D) g;
		Rectangle r = getBoundary();
		int rotation = getPropertyValueInt("rotation");

		//Save old transform settings
		AffineTransform originalTrans = g2.getTransform();
		Shape originalClip = g2.getClip();

		RenderingHints origHints = g2.getRenderingHints();
		RenderingHints renderingHints = new RenderingHints(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		// The absolute value is taken because a mirrored device transform has a negative X scale.
		double scale = Math.abs(g2.getTransform().getScaleX());
		//Rotate the image if required
		if (rotation != 0) {
			AffineTransform t = AffineTransform.getRotateInstance(Math
					.toRadians(rotation), r.x + r.width / 2, r.y + r.height / 2);
			g2.transform(t);
			//Save this transform shape if needing to test final bounds for size
			rotatedBounds = new GeneralPath(r).createTransformedShape(t);
		}
		else
			rotatedBounds = null;
		
		Composite cmp = null;
		//Set best drawing and interpolation rendering hints
		renderingHints.put(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		if (drawAsFinal)
			renderingHints.put(RenderingHints.KEY_RENDERING,
			RenderingHints.VALUE_RENDER_QUALITY);

		g2.setRenderingHints(renderingHints);

		//Check if asked for image to be flipped or mirrored
		boolean mirror = getPropertyValueBoolean("mirror");
		boolean flip = getPropertyValueBoolean("flip");
		if (mirror || flip) {
			AffineTransform trans = new AffineTransform();
			trans.scale(mirror?-1:1,flip?-1:1);
			// Scaling by -1 and then translating by -(2x+w) maps the boundary onto itself. With
			// x=10 and width=100, x=10 lands on 110 and x=110 lands on 10.
			trans.translate(mirror?-(2*r.x+r.width):0,flip?-(2*r.y+r.height):0);
			g2.transform(trans);
		}

		//Only draw when the boundary has a size
		if (r.width > 0 && r.height > 0) {
			String fileName = getPropertyValue("fileName");
			String ext = FileUtils.getExtensionOnly(fileName);
			BufferedImage cachedImage = image;
			if( drawForprinting && !hasSubRect() && (ext.toLowerCase().contentEquals( "svg") || ext.toLowerCase().contentEquals( "svgz"))) {
				try {
					ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
					String path = pUtils.getProjectObjectFolder();
					logger.debug("Printing stamp from svg file: " + fileName);
					File imageFile = new File(path,fileName);
					SVGDocument svgDoc = SVGUtility.getSVGDocument(imageFile.toURI().toString());
					// Printing rasterizes the SVG at the device scale, so a width of 200 at scale
					// 3 gives 600 pixels. The printed raster is used for this draw only, and only
					// when no crop rectangle is set.
					int w = Math.round((float)r.width * (float)scale);
					int h = Math.round((float)r.height * (float)scale);
					image = SVGUtility.rasterizeSVG(svgDoc, w, h );
					subImage = null;  /* Force this to be recreated */
					if( image!= null && getPropertyValue( "fillColor") != null) {
						image = colorStampImage( image);
					}
				} catch(Exception ex) {
					ErrorHandler.handleError(ex);
				}
			}
			
			if (image == null){
				if(!drawAsFinal) {
					g2.setRenderingHints(renderingHints);
					g2.setColor(new Color(206, 144, 219, 230));
					g2.fillRect(r.x, r.y, r.width, r.height);
					if( isSelected()) {
						g.setColor(new Color( 198, 239, 247));
						g.drawRect(r.x, r.y, r.width, r.height);
					}
					g2.setColor(Color.black);
					g2.drawRect(r.x - 1, r.y - 1, r.width + 1, r.height + 1);
					g.setFont(new Font("SansSerif", Font.PLAIN, 12));
					FontMetrics fm = g.getFontMetrics();
					int x = (r.width - fm.stringWidth(Res.get("NoStampLine1")))/2;
					g.drawString(Res.get("NoStampLine1"), r.x + x, r.y + r.height/2 - 8);
					g.drawString(Res.get("NoStampLine2"), r.x + x, r.y + r.height/2 + 5);
					g.drawString(Res.get("NoStampLine3"), r.x + x, r.y + r.height/2 + 18);
				}
			}
			else {
				if (dropShadow)
					drawDropShadow(image, g, r.x, r.y);

				//Apply partial opacity if set
				if (opacity >= 0f && opacity < 1f) {
					cmp = g2.getComposite();
					g2.setComposite(AlphaComposite.getInstance(
							AlphaComposite.SRC_OVER, opacity));
				}

				BufferedImage tmpImg = image;
				Shape savedClip = g2.getClip();
				//Crop the image if required
				if (hasSubRect()) {
					Rectangle sR = getSubRect();
					// The crop rectangle is clamped to the image, because getSubimage throws if
					// the region lies outside it.
					if (sR.x < 0) sR.x = 0;
					if (sR.y < 0) sR.y = 0;
					if (sR.x+sR.width > image.getWidth()) sR.width = image.getWidth()-sR.x;
					if (sR.y+sR.height > image.getHeight()) sR.height = image.getHeight()-sR.y;
					if (sR.width <=0 || sR.height <= 0) {
						if (cmp != null)
							g2.setComposite(cmp);
						g2.setTransform(originalTrans);
						g2.setClip(originalClip);
						g2.setRenderingHints(origHints);
						return;
					}

					try {
						// The cropped view is cached until setSubRect, init or clean clears it.
						if (subImage == null) {
							tmpImg = image.getSubimage(sR.x, sR.y, sR.width, sR.height);
							subImage = tmpImg;
						}
						else {
							tmpImg = subImage;
						}
						if (getPropertyValue("cropShapeType") != null) {
							Shape cropShape = getCropShape(r);
							g2.clip(cropShape);
						}
					}
					catch (Exception ex) {
						ErrorHandler.handleError(ex, "Problem getting subImage at: " + r.x + "," + r.y);
					}
				}
			
				g2.drawImage(tmpImg, r.x, r.y, r.width, r.height, null);
				// Restoring the clip here undoes the crop shape before anything else is painted.
				g2.setClip(savedClip);
				if (cmp != null)
					g2.setComposite(cmp);
			}
			image = cachedImage;
		}
		
		//Draw the selection anchor points if required
		if (isSelected() && !drawAsFinal) {
			selection.paint(g2);
		}
		g2.setTransform(originalTrans); 
		g2.setClip(originalClip);
		g2.setRenderingHints(origHints);
	}
	
	/**
	 * Change image provided uniformly to the desired color
	 *
	 * @param BImg BufferedImage to process
	 * @return BufferedImage result of colorization
	 */
	public BufferedImage colorStampImage( BufferedImage BImg) {
		DataBuffer buffer = BImg.getTile(0,0).getDataBuffer();
		int type = buffer.getDataType();
		// Only byte and int rasters are recolored; any other data type is returned unchanged.
		if( type == DataBuffer.TYPE_BYTE)
			return( colorStampImageByte( BImg));
		else if( type != DataBuffer.TYPE_INT)
			return( BImg);

		// The pixels are changed in place through the raster's backing array, so the image passed
		// in is the one returned.
		int []Pixels = ((DataBufferInt)buffer).getData();
		int fillRGB = getPropertyValueInt("fillColor");
		logger.debug( "Coloring stamp object with color: " + Integer.toHexString( fillRGB));
		// Colorize it.  If color is anything but white colorize the pixel.
		int Index, Pixel, Count;
		for (Index = 0, Count = Pixels.length; Index < Count; Index++) {
			Pixel = Pixels[Index];
			// Any pixel whose RGB is not exactly 0xFFFFFF is recolored and keeps its alpha. For
			// example, 0x80FF0000 with fill 0x0000FF becomes 0x800000FF. The fill value is ORed in
			// as is, so it should hold RGB only in its low 24 bits.
			if( ( (Pixel & 0x00FFFFFF) < 0x00FFFFFF)) {  // at least one of RGB not white
				Pixels[Index] = (Pixel & 0xFF000000) | fillRGB;
			}
		}
		return( BImg);
	}
	
	/**
	 * Change image provided uniformly to the desired color
	 *
	 * @param BImg BufferedImage to process
	 * @return BufferedImage result of colorization
	 */
	private BufferedImage colorStampImageByte( BufferedImage BImg) {
		byte []Pixels = ((DataBufferByte)BImg.getTile(0,0).getDataBuffer()).getData();
		int fillRGB = getPropertyValueInt("fillColor");
		logger.debug( "Coloring byte array with color: " + Integer.toHexString( fillRGB));
		// Colorize it.  Pixels with all of RGB below the threshold get the fill color.
		byte fillRed = (byte)((fillRGB & 0x00FF0000) >> 16);
		byte fillGreen = (byte)((fillRGB & 0x0000FF00) >> 8);
		byte fillBlue = (byte)(fillRGB & 0x000000FF);
		int red, green, blue;
		final int threshold = 255;
		int Index, Count;
		
		// Each pixel is read as four bytes, with bytes 1, 2 and 3 taken as blue, green and red and
		// byte 0 left unchanged, so the array length must be a multiple of four. A pixel keeps its
		// color if any channel is 255: (255,0,0) is kept, while (254,254,254) is recolored.
		for (Index = 0, Count = Pixels.length; Index < Count; Index += 4) {
			blue = 0xFF & Pixels[Index+1];
			green = 0xFF & Pixels[Index+2];
			red = 0xFF & Pixels[Index+3];
			if( red < threshold && green < threshold && blue < threshold) {  // none of RGB at full intensity
				Pixels[Index+1] = fillBlue;
				Pixels[Index+2] = fillGreen;
				Pixels[Index+3] = fillRed;
			}
		}
		return( BImg);
	}
	
	public void floodFillQ(BufferedImage img, int xLoc, int yLoc, int oldColor, int newColor) {
//		 First check to make sure the color selected is different than the new color
		if (oldColor == newColor) {
			return;
		}

//		 Check the color at the passed in location
		if (img.getRGB(xLoc, yLoc) != oldColor) {
			return;
		}

		Queue<Point> queue = new LinkedList<Point>();
		queue.add(new Point(xLoc, yLoc));
		
		Rectangle rect = new Rectangle(img.getWidth(), img.getHeight());

		while (!queue.isEmpty()) {
			Point n = queue.remove();

			//Insure point falls within the rectangle
			if (!rect.contains(n))
				continue;
			
			// Check the pixel
			if (img.getRGB(n.x, n.y) == oldColor) {
				img.setRGB(n.x, n.y, newColor);
				queue.add(new Point(n.x + 1, n.y)); //Check right of this pixel
				queue.add(new Point(n.x - 1, n.y)); //Check left of this pixel
				queue.add(new Point(n.x, n.y + 1)); //Check below this pixel
				queue.add(new Point(n.x, n.y - 1)); //Check above this pixel
			}
		}
	}
	
	public void paintImageArea(BufferedImage img, Shape shape, int color) {
		Rectangle rect = shape.getBounds();
		Rectangle imgRect = new Rectangle(0, 0, img.getWidth(), img.getHeight());
		int x1 = rect.x + rect.width;
		int y1 = rect.y + rect.height;
		for (int y = rect.y; y < y1; y++) {
			for (int x = rect.x; x < x1; x++) {
				if (imgRect.contains(x, y)) {
					if (shape.contains(x, y)) {
						int rgb = img.getRGB(x, y);
						byte alpha = (byte) ((rgb & 0xFF000000) >> 24);
						// Only pixels inside both the image and the shape are painted, and only if
						// they are not pure white and not fully transparent.
						if ((rgb & 0x00FFFFFF) < 0x00FFFFFF && alpha != 0)
							img.setRGB(x, y, color);
					}
				}
			}
		}
	}
	public void setDropShadow(boolean flag) {
		dropShadow = flag;
		Color shadowColor = shadowObject.getShadowColor();
		Point offsetPoint = shadowObject.getPointOffset();
		setPropertyValueBoolean("dropShadow",flag);
		// The shadow flag is always set so that init reads these values back. shadowObject must
		// exist, which happens only after init finds the file.
		setPropertyValueBoolean("shadow", true);
		setPropertyValueInt("shadowred", shadowColor.getRed());
		setPropertyValueInt("shadowgreen", shadowColor.getGreen());
		setPropertyValueInt("shadowblue", shadowColor.getBlue());
		setPropertyValueDouble("shadowopacity", shadowObject.getOpacity());
		setPropertyValueDouble("blur", shadowObject.getBlurRatio());
		setPropertyValueInt("offsetx", offsetPoint.x);
		setPropertyValueInt("offsety", offsetPoint.y);
	}
	public void setShadowWidthHeight(int w, int h) {
		if (shadowObject != null) {
			shadowObject.setWidth(w);
			shadowObject.setHeight(h);
		}
	}
	public void drawDropShadow(BufferedImage drawImage, Graphics g, int x, int y) {
		float shadowOpacity = (float)getPropertyValueDouble("shadowopacity");
		float old = shadowObject.getOpacity();
		float embOpacity = (float)getPropertyValueDouble("imageopacity");
		if (embOpacity >= 0f && embOpacity < 1f && getPropertyValue("imageopacity") != null) {
			// Image transparency is taken off the shadow opacity. A shadow of 0.8 on an image of
			// 0.5 becomes 0.3, and the result never drops below 0.
			shadowOpacity = shadowOpacity - (1f - embOpacity);
			if (shadowOpacity < 0) shadowOpacity = 0;
			shadowObject.setOpacity(shadowOpacity);
		}
		Point pt = new Point(getPropertyValueInt("offsetx"),getPropertyValueInt("offsety"));
		int rotation = getPropertyValueInt("rotation");
		// The canvas has already been rotated by the object's rotation, so the offset is turned
		// back by the same angle to keep the shadow offset in page directions. At 90 degrees,
		// (5,0) becomes (0,-5), which the canvas rotation maps back to (5,0).
		AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(-rotation));
		t.transform(pt, pt);
		Point oldPt = shadowObject.getPointOffset();
		shadowObject.setPointOffset(pt);
		
		BufferedImage croppedImg = drawImage;
		//Crop the image if required
		if (hasSubRect()) {
			Rectangle sR = getSubRect();
			if (sR.x < 0) sR.x = 0;
			if (sR.y < 0) sR.y = 0;
			if (sR.x+sR.width > drawImage.getWidth()) sR.width = drawImage.getWidth()-sR.x;
			if (sR.y+sR.height > drawImage.getHeight()) sR.height = drawImage.getHeight()-sR.y;
			if (sR.width > 0 && sR.height > 0) {
				try {
					croppedImg  = drawImage.getSubimage( sR.x, sR.y, sR.width, sR.height);
					if (getPropertyValue("cropShapeType") != null) {
						// The crop shape is built at the origin because the duplicate image starts
						// at (0,0), not at the object's position.
						Shape cropShape = getCropShape(new Rectangle(0,0, sR.width, sR.height));
						// class BufferedImage.getSubImage() returns an object which shares memory with the
						// original image.  To prevent clipping from affecting the original image, it must
						// first be duplicated into an image buffer's main raster, before clipping is applied. 
						BufferedImage duplicate = new BufferedImage(sR.width, sR.height, BufferedImage.TYPE_INT_ARGB);
						Graphics2D dupg2D = duplicate.createGraphics();
						Shape clip = dupg2D.getClip();
						dupg2D.clip(cropShape);
						dupg2D.drawImage(croppedImg, null, null);
						dupg2D.setClip(clip);
						dupg2D.dispose();
						croppedImg = duplicate;
					}
				}
				catch (Exception ex) {
					ErrorHandler.handleError(ex, "Problem getting subImage for shadow at: " + x + "," + y);
				}
			}
		}
		shadowObject.drawAlphaShadow(croppedImg, g, x, y);
		// The opacity and offset were changed only for this call, so the saved values are put
		// back.
		shadowObject.setOpacity(old);
		shadowObject.setPointOffset(oldPt);
	}
	
	private Shape getCropShape(Rectangle rect) {
		if (cropShapeObj == null) {
			// The sides value is copied only when the shape object is first created. Type and name
			// are refreshed on every call.
			cropShapeObj = new ShapeObject(null);
			String value  = getPropertyValue("sides");
			cropShapeObj.setPropertyValue("sides", value);
		}
		cropShapeObj.setBoundary(rect);
		String value  = getPropertyValue("cropShapeType");
		cropShapeObj.setPropertyValue("type", value);
		value  = getPropertyValue("cropShapeName");
		cropShapeObj.setPropertyValue("customShapeName", value);
		value  = getPropertyValue("svgPathData");
		// svgPathData is copied only when present, so an earlier path stays if the property is
		// later removed.
		if (value != null)
			cropShapeObj.setPropertyValue("svgPathData", value);
		return cropShapeObj.getShape();
	}
	/**
	 * Allows changing of the associated StampPage object's boundary in the page
	 * 
	 * @param rect Boundary rectangle to replace the current one
	 */
	public void setObjectRect(Rectangle rect) {
		Rectangle old = getBoundary();
		Rectangle r = getBoundary();
		// An SVG is rasterized at a fixed size, so a change in size clears the image and the init
		// flag to force a new raster.
		if (bSvg && (rect.width != r.width || rect.height != r.height)) {
			//Changing width or height of svg object.  Need to re-initialize it.
			image = null;
			setInitFlag(false);
		}

		//Set the anchor selection to the new bounds
		if (selection != null) {
			selection.deleteAnchors();
			selection.setBounds(rect);
			createAnchors();
		}
	
		//Save the image bounds
		r.x = rect.x;
		r.y = rect.y;
		r.width = rect.width;
		r.height = rect.height;
		setBoundary(r);
		resetAnchors(r);
		setShadowWidthHeight(r.width,r.height);
		
		firePropertyChange("setObjectRect", old, rect);
		//Mark the project as dirty now
		Builder.mainDialog.setProjectDirty();
	}
	/**
	 * Crop image associated with the object by setting its sub rectangle property
	 * 
	 * @param r Boundary of the sub section of the object to crop
	 */
	@Override public void setSubRect(Rectangle r) {
		super.setSubRect(r);
		subImage = null;   //force new sub image to be performed
	}
	
	/**
	 * Resizes the image to best fit the current boundary rectangle without
	 * stretching it
	 * This is performed on the image and then the rectangle is simply resized
	 * to best fit the image size
	 * 
	 */
	public void setBestFit() {
		//Load in the file to obtain its size
		String fileName = getPropertyValue("fileName");
		if (fileName == null || fileName.contentEquals("")) return;
		ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
		String path = pUtils.getProjectObjectFolder();
		File imageFile = new File(path,fileName);
		//Nothing to fit if the file is not in the project folder
		if(!imageFile.exists()) return;
		int w,h;
		try {
			Dimension dim = ImageToolKit.getImageSize( imageFile.getAbsolutePath());
			w = dim.width;
			h = dim.height;
		}
		catch(Exception ex) {
			// If the size cannot be read, the boundary is left unchanged.
			return;
		}

		Rectangle rect = getBoundary();

		//Calculate the new dimensions along with delta (change) in x and y
		int dH = h - rect.height;
		int dW = w - rect.width;
		//Already fits!, we just borrow the width and height variables
		if (dH <= 0 && dW <= 0) {
			dW = w;
			dH = h;
		}
		else {
			// A larger image is fitted to the width first, and then to the height if still too
			// tall, keeping its aspect ratio. A 400x400 image in a 200x100 boundary becomes
			// 100x100 and shifts right by 50.
			double aspect = (double)h/w;
			dH = (int)(rect.width * aspect);
			dW = rect.width;
			if (dH > rect.height) {
				dW = (int)(rect.height / aspect);
				dH = rect.height;
			}
		}
		rect.x = rect.x + (rect.width-dW)/2;
		rect.y = rect.y + (rect.height-dH)/2;
		rect.width = dW;
		rect.height = dH;
		setBoundary(rect);
	}
	/**
	 * Sets the current rotation of the object
	 * 
	 * @param r New rotation in degrees
	 */
	public void setRotation(int r) {
		int old = getPropertyValueInt("rotation");
		setPropertyValueInt("rotation", r);
		if (selection != null)
			selection.setRotation(r);
		firePropertyChange("rotation", old, r);
	}
	/**
	 * Set the opacity of the image shown in the draw routine
	 * 
	 * @param o New opacity to apply to the image
	 */
	public void adjustOpacity(float o) {
		opacity = o;
		setPropertyValueDouble("imageopacity", o);
	}
	/**
	 * Cleans any objects held in memory
	 * 
	 */
	public void clean() {
		image = null;
		subImage = null;
		super.setSelected(false);
		removeRBSelection();
		// Clearing the flag makes the next init reload the file.
		isInitialized = false;
	}
	/**
	 * Exports object as StampPage element and its properties to an XML stream
	 * 
	 * @param exportRuntime The format type to be exported 
	 */
	public Element exportToXML(boolean exportRuntime) throws JDOMException {
		// Runtime export writes no element for stamps.
		if (exportRuntime) return null;

		return super.exportToXML("stamp");
	}
	
	public boolean checkImageGrowth(Rectangle newBounds, Rectangle subRect) {
		// SVG stamps are rasterized at whatever size is requested, so growth is always allowed.
		if (!bSvg)
			return (super.checkImageGrowth(newBounds, subRect));
		else
			return true;
	}
	public boolean validate( LogMessage lm) {
		boolean valid = true;

		String filename = getPropertyValue("fileName");
		String f        = getPropertyValue("originalFile");
		String origFile = "";
		validationCode = ErrorCodes.NOERROR;
		
		if (f != null) {
			File oF = new File( f);
			origFile = oF.getName();
		}

		if (filename != null) {
			ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
			String path = pUtils.getProjectObjectFolder() + File.separator + filename;
			
			if( !ValidateProjectFile.checkFile( path)) {
				lm.appendToMessage( "Stamp: " + origFile + " (" + filename + ")<br><font color=\"red\">" + "File is missing from the project folder." + "</font>");
				valid = false;
				validationCode = ErrorCodes.MISSINGFILE;
			}
			else if( !ValidateProjectFile.validateImageFile( path)) {
				lm.appendToMessage( "Stamp: " + origFile + " (" + filename + ")<br><font color=\"red\">" + "Format is unreadable or corrupted." + "</font>");
				valid = false;
				validationCode = ErrorCodes.CORRUPTFILE;
			}
		}
		Rectangle r = getBoundary();
		int rotation = getPropertyValueInt("rotation");
		
		// The rotated shape is computed here in case draw has not run yet.
		if (rotatedBounds == null && rotation != 0) {
			AffineTransform t = AffineTransform.getRotateInstance(Math
					.toRadians(rotation), r.x + r.width / 2, r.y + r.height / 2);
			//Save this transform shape if needing to test final bounds for size
			rotatedBounds = new GeneralPath(r).createTransformedShape(t);
		}
		
		//Test full bounds against page
		if( rotatedBounds != null) {
			r = rotatedBounds.getBounds();
			logger.debug( "Checking rotated bounds: " + r.x + "," + r.y + "," + r.width + "," + r.height);
		}
		// A true result means the object extends past the page; this is reported as optional and
		// does not make the object invalid.
		if( ValidateProjectFile.checkBoundary( r)) {
			lm.appendOptional( "Stamp - " + origFile + ": This object is partly or completely off the page.");
		}
		return( valid);
	}
	/**
	 * Sets the current selection state of the image 
	 * 
	 * @param newValue Boolean new selection state (true if selection required)
	 */
	public void setSelected(boolean newValue) {
		//Check this object isn't locked or already showing its selection state
		if (isLocked()) return;
		// Locked objects and unchanged states return early so that selections are not created or
		// removed twice.
		if (isSelected() == newValue) return;
		super.setSelected(newValue);
		if (newValue)
			createRBSelection();
		else
			removeRBSelection();
	}
	/**
	 * Resets the selection anchor points
	 * 
	 * @param r Boundary to set the selection anchor points to
	 */
	public void resetAnchors(Rectangle r) {
		if (selection != null) {
			selection.deleteAnchors();
			selection.setBounds(r);
			createAnchors();
		}
	}
	/**
	 * Draw the selection anchor points on the image
	 * 
	 */
	public void createRBSelection() {
		if (selection == null) {
			int rotation = getPropertyValueInt("rotation");
			selection = new RBSelection(parent, getBoundary());
			if (rotation != 0) {
				selection.setRotation(rotation);
			}
			//Important to add the parent as observer
			selection.addObserver(parent);
			createAnchors();
		}
	}
	/**
	 * Removes the selection anchor points
	 * 
	 */
	public void removeRBSelection() {
		if (selection != null) {
			selection.deleteObservers();
			selection.delete();
			selection = null;
		}
	}
	
	//Adds an anchor at each corner of the boundary
	private void createAnchors() {
		Rectangle r1 = getBoundary();
		selection.addAnchor(new Point(r1.x,r1.y),8);
		selection.addAnchor(new Point(r1.x+r1.width,r1.y),2);
		selection.addAnchor(new Point(r1.x+r1.width,r1.y+r1.height),4);
		selection.addAnchor(new Point(r1.x,r1.y+r1.height),6);
	}
	
	public String toString() {
		StringBuilder text = new StringBuilder();
		String original = getPropertyValue("originalFile");
		if (original != null)
			text.append( FileUtils.stripDownPath(original));
		if (getPropertyValue("fillColor") != null) {
			Color c = new Color(getPropertyValueInt("fillColor"));
			String rgb = c.getRed() + "," + c.getGreen() + "," + c.getBlue();
			String name = CustomColorPanel.getCustomColorName(c);
			text.append(", Color = ");
			if (name != null) {
				text.append(name);
				text.append(" ");
			}
			text.append(rgb);
		}
		return text.toString();
	}
	public boolean isSVG() {
		return bSvg;
	}
	
	@Override
	public void drawForPrint(Graphics g) throws Exception {
		//Don't print stamps filled with a multimedia object image
		if( getPropertyValueBoolean( "multimediaObject")){
			return;
		}
		// The flag makes draw rasterize uncropped SVG files at printer scale instead of using the
		// cached 2x raster.
		drawForprinting = true;
		try {
			draw(g);
		} finally {
			drawForprinting = false;
		}
	}
}
