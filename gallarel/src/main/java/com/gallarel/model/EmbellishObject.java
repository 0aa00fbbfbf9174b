/*
 * Draws a placed image on a project page, from either a raster file or an SVG document, both on
 * the editing canvas and at print resolution. init must run first. It picks the temp folder when
 * the object is modified, or the object folder otherwise. It reads the file, sets up the
 * ShadowObject from stored shadow properties or user preferences, and marks the object
 * initialized. Rotation, mirror, flip, Colorization, imageopacity, crop and shadow settings live
 * in the property map and are read again on every draw, so later property changes show on the next
 * paint. The image field caches the raster; for SVG, draw fills it lazily at the boundary size and
 * adjustRect clears it when the size changes.
 */
package com.gallarel.model;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.RBSelection;
import com.gallarel.model.image.ColorFilter;
import com.gallarel.model.image.ImageEffects;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.renderer.ValidateProjectFile;
import com.gallarel.util.CustomColorPanel;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.LogMessage;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;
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
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JPanel;

import org.apache.batik.transcoder.TranscoderException;
import org.jdesktop.swingx.graphics.GraphicsUtilities;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.w3c.dom.svg.SVGDocument;

public class EmbellishObject extends PageObject {
	
	/**
	 * Raster that draw paints; null until init loads a raster file or draw rasterizes the SVG, and
	 * cleared again by clean or by a size change to an SVG object.
	 */
	public BufferedImage image = null;
	/**
	 * Applied as an alpha composite only when in the range [0, 1); 1.0 draws with no composite at
	 * all.
	 */
	public float opacity = 1.0f;
	private final int imageReadType = BufferedImage.TYPE_INT_ARGB;
	/** Do we draw a shadow? */
	public boolean dropShadow;	
	/** The object that performs shadow drawing */
	public ShadowObject shadowObject;
	
	/**
	 * Set by init from the file extension; it chooses between the raster and SVG paths in draw,
	 * setBestFit, drawForPrint and checkImageGrowth, and decides which resize anchors
	 * createAnchors adds.
	 */
	protected boolean bSvg = false;
	
	/**
	 * Parsed only when bSvg is true; otherwise it keeps whatever value it already had.
	 */
	protected SVGDocument svgDoc = null;
	
	/**
	 * Built on the first getCropShape call and reused afterwards, so its "sides" value is copied
	 * only that once.
	 */
	private ShapeObject cropShapeObj;
	
	public EmbellishObject(ProjectComponent parentComponent) {
		super(parentComponent);
	}	
	
	@Override
	public void init(JPanel parent) throws Exception {
		// parent is rebound on every call, even when already initialized, so a later init with
		// another canvas redirects drawing and selection to it.
		this.parent = (ProjectCanvas)parent;
		//init this object only once
		if(isInitialized)
			return;

		// Modified objects read their file from the temp folder, all others from the object
		// folder; setBestFit and imageFileExists use the same rule.
		ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
		String path;
		if ( modified )
			path = pUtils.getProjectTempFolder();
		else
			path = pUtils.getProjectObjectFolder();
		
		String displayFile = getPropertyValue("displayFile");
		String fileName = getPropertyValue("fileName");
		// fileName wins; displayFile is used only when fileName is null or empty, and with neither
		// the method returns with isInitialized still false, so the next init tries again.
		if ( fileName == null || fileName.contentEquals("") ) {
			if ( displayFile == null )
				return;
			else
				fileName = displayFile;
		}
		File imageFile = new File(path, fileName);
		if ( !imageFile.exists() ) 
			return;
		
		// The extension is compared case-insensitively; "svg" and "svgz" are parsed as an SVG
		// document through the file URI, and any other extension is loaded as a raster below.
		String ext = FileUtils.getExtensionOnly(imageFile.getName());
		if ( ext.toLowerCase().contentEquals("svg") ||
				ext.toLowerCase().contentEquals("svgz") ) {
			svgDoc = SVGUtility.getSVGDocument(imageFile.toURI().toString());
			bSvg = true;
		}
		else {
			bSvg = false;
		}
		
		Rectangle r = getBoundary();
		dropShadow = getPropertyValueBoolean("dropShadow");
		shadowObject = new ShadowObject();
		shadowObject.setWidth(r.width);
		shadowObject.setHeight(r.height);
		// The "shadow" flag is what setDropShadow writes, so once the user has changed the shadow
		// its stored values are restored here; otherwise preference defaults apply, and only when
		// the main dialog exists.
		if ( getPropertyValueBoolean("shadow") ) {
			shadowObject.setShadowColor(new Color(getPropertyValueInt("shadowred"), 
					getPropertyValueInt("shadowgreen"), getPropertyValueInt("shadowblue")));
			
			shadowObject.setPointOffset(new Point(getPropertyValueInt("offsetx"), getPropertyValueInt("offsety")));
			shadowObject.setOpacity((float)getPropertyValueDouble("shadowopacity"));
			
			shadowObject.setBlurRatio((float)getPropertyValueDouble("blur"));
		}
		else {
			if ( Builder.mainDialog != null ) {		
				// Preferences store percentages: a stored "65" gives 65 / 100 = 0.65 opacity, and
				// a stored blur of "7" gives 0.07.
				String str = Prefs.getInstance().getProperty("embellshadowopacity");
				if ( str != null )
					shadowObject.setOpacity((float)Integer.valueOf(str) / 100);
				else
					shadowObject.setOpacity(0.65f);
				str = Prefs.getInstance().getProperty("embellshadowblur");
				if ( str != null )
					shadowObject.setBlurRatio((float)Integer.valueOf(str) / 100);
				else
					shadowObject.setBlurRatio(0.07f);
				str = Prefs.getInstance().getProperty("embellshadowcolor");
				// The colour preference is a packed RGB integer, such as 0xFF0000 for red.
				if ( str != null )
					shadowObject.setShadowColor(new Color(Integer.valueOf(str)));
				else
					shadowObject.setShadowColor(java.awt.Color.BLACK);
				
				// Each axis of the default (3, 4) offset can be overridden on its own.
				Point shadowOffset = new Point(3, 4);
				str = Prefs.getInstance().getProperty("embellshadowoffsetx");				
				if ( str != null ) 
					shadowOffset.x = Integer.valueOf(str);
				str = Prefs.getInstance().getProperty("embellshadowoffsety");				
				if ( str != null ) 
					shadowOffset.y = Integer.valueOf(str);
				shadowObject.setPointOffset(shadowOffset);
			}
		}
		// A missing imageopacity property is treated as fully opaque, whatever
		// getPropertyValueDouble returns for it.
		this.opacity = (float)getPropertyValueDouble("imageopacity");
		if ( getPropertyValue("imageopacity") == null )
			this.opacity = 1.0f;
		
		File iFile = new File(imageFile.getAbsolutePath());	
		image = null;
		if ( !bSvg ) {
			//Load the image as ARGB
			image = ImageToolKit.loadImage(iFile.getAbsolutePath(), imageReadType, false);
			// A raster without alpha is copied into a TRANSLUCENT image compatible with the screen
			// device. The main dialog's canvas graphics stand in when the parent has none, and if
			// neither gives graphics the image stays as loaded.
			if ( !image.getColorModel().hasAlpha() ) {
				logger.debug("Re-rendering embellishment with an alpha layer");
				Graphics2D g2 = (Graphics2D)parent.getGraphics();
				if ( g2 == null )
					g2 = (Graphics2D)Builder.mainDialog.getCanvas().getGraphics();
				if ( g2 != null ) {
					BufferedImage bi = g2.getDeviceConfiguration().createCompatibleImage(
							image.getWidth(), image.getHeight(), Transparency.TRANSLUCENT);
					Graphics bi_g = bi.getGraphics();
					bi_g.drawImage(image, 0, 0, null);
					bi_g.dispose();
					//Switch to the alpha layered image
					image = bi;
					g2.dispose();
				}
			}
		}
		// Reached only after a complete load; every early return above leaves the flag false.
		isInitialized = true;
	}
	
	/**
	 * @param flag the dropShadow to set
	 */
	public void setDropShadow(boolean flag) {
		// Copies every current shadow setting into properties and sets "shadow" to true, so the
		// next init restores them instead of the defaults; shadowObject must exist, meaning init
		// ran and clean has not.
		dropShadow = flag;
		//Store the current shadow settings as properties of this object
		Color shadowColor = shadowObject.getShadowColor();
		Point offsetPoint = shadowObject.getPointOffset();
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
	
	public void setShadowWidthHeight(int w, int h) {
		// Does nothing before init or after clean, when there is no ShadowObject.
		if ( shadowObject != null ) {
			shadowObject.setWidth(w);
			shadowObject.setHeight(h);
		}
	}
	
	/**
	 * When applying a different image to an existing
	 * object, discard previous image's size and fit 
	 * the image to the maximum size without distortion 
	 */	
	public void setBestFit() {
		// Re-reads the image's natural size and resizes the boundary around its centre to show it
		// without distortion; a missing name or file, or any size-reading exception, leaves the
		// boundary unchanged.
		String fileName = getPropertyValue("fileName");
		if ( fileName == null || fileName.contentEquals("") ) 
			return;
		
		ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
		String path;
		if ( modified )
			path = pUtils.getProjectTempFolder();
		else
			path = pUtils.getProjectObjectFolder();
		File imageFile = new File(path, fileName);
		if ( !imageFile.exists() ) 
			return;
		
		int w, h;
		try {
			Dimension dim;
			// SVG size comes from the primitive bounds of the parsed document, raster size from
			// ImageToolKit reading the file.
			if ( !bSvg )
				dim = ImageToolKit.getImageSize(imageFile.getAbsolutePath());
			else {
				dim = SVGUtility.getPrimitiveBounds(svgDoc);
			}
			w = dim.width;
			h = dim.height;
		}
		catch(Exception ex) {
			return;
		}

		Rectangle rect = getBoundary();
		
		int dH = h - rect.height;
		int dW = w - rect.width;
		
		// if image is smaller then boundary we accept image's size
		if ( dH <= 0 && dW <= 0) {
			dW = w;
			dH = h;
		}
		else {
			//Adjust image to the current selection best fit without distortion
			double aspect = (double)h / (double)w;
			// Fit to width first, then to height if too tall. Example: boundary 200x100 and image
			// 400x400 give aspect 1.0 and dH 200 > 100, so the result is 100x100, moved right by
			// 50.
			dH = (int)(rect.width * aspect);
			dW = rect.width;
			if ( dH > rect.height ) {
				dW = (int)((double)rect.height / aspect);
				dH = rect.height;
			}
		}
		// The leftover space is split in half with integer division, so an odd remainder puts the
		// extra pixel on the right or bottom.
		rect.x += (rect.width - dW)/2;
		rect.y += (rect.height - dH)/2;
		rect.width = dW;
		rect.height = dH;
		
		setBoundary(rect);
	}

	@Override
	public Element exportToXML(boolean exportRuntime) throws JDOMException {
		// Runtime export returns null, so embellishments are left out of runtime XML; the normal
		// export uses the element name "embellishment".
		if ( exportRuntime )
			return null;
 		return super.exportToXML("embellishment");
	}
	
	public boolean imageFileExists() {
		ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
		String path;
		if ( modified )
			path = pUtils.getProjectTempFolder();
		else
			path = pUtils.getProjectObjectFolder();
		String fileName = getPropertyValue("fileName");
		if ( fileName == null || fileName.contentEquals("") ) 
			return false;
		File imageFile = new File(path, fileName);
		// Removing fileName here makes later init calls fall back to displayFile, and makes
		// setBestFit return early.
		if ( !imageFile.exists() ) {
			removeProperty("fileName");
			return false;
		}
		
		return true;
	}
	
	public void adjustRect(int width, int height) {
		//only adjust size
		Rectangle r = getBoundary();
		// Keeps the current position and changes only the size.
		adjustRect(r.x, r.y, width, height);
	}
	
	public void adjustRect(Rectangle r) {
		adjustRect(r.x, r.y, r.width, r.height);
	}
	
	public void adjustRect(int x, int y, int width, int height) {
		Rectangle r = getBoundary();
		// Rasters are scaled at draw time, but an SVG must be rasterized again at its new size, so
		// its cached image is dropped whenever the width or height changes.
		if ( bSvg && (width != r.width || height != r.height) )
			image = null;
		
		r.x = x;
		r.y = y;
		r.width = width;
		r.height = height;
		
		// Anchors and shadow size follow the new boundary. Builder.mainDialog must not be null
		// here, because the project is marked dirty on every call.
		setBoundary(r);
		resetAnchors(r);

		setShadowWidthHeight(r.width, r.height);
		
        Builder.mainDialog.setProjectDirty();
	}
	
	public void adjustOpacity(float o) {
		// Stored in both the field and the property, because init restores the field from the
		// property and drawDropShadow reads the property.
		opacity = o;
		setPropertyValueDouble("imageopacity", o);
	}
	
	public void adjustRotation(int r) {
		// The old value is read first so listeners receive both the old and new degrees, and the
		// selection outline rotates with the object.
		int old = getPropertyValueInt("rotation");
		//degrees to rotate
		setPropertyValueInt("rotation", r);
		if ( selection != null )
			selection.setRotation(r);
		firePropertyChange("rotation", old, r);
	}
	
	public void resetAnchors(Rectangle r) {
		// Rebuilds the anchors only while the object is selected.
		if ( selection != null ) {
			selection.deleteAnchors();
			selection.setBounds(r);
			createAnchors();
		}
	}	
	
	public BufferedImage getCurrentImage() {
		return image;
	}
	/**
	 * Draw embellishment image to screen
	 */	
	@Override
	public void draw(Graphics g) {
		// Paints in page coordinates inside the boundary, applying, in order: rotation,
		// sub-rectangle crop, flip, mirror, recolouring, drop shadow, opacity and crop-shape clip.
		// The saved graphics state is restored at the end.
		Rectangle r = getBoundary();
		
		// The SVG is rasterized only when no cached image exists, at the current boundary size; a
		// transcoder failure is reported and nothing is drawn.
		if ( bSvg ) {
			try {
				if ( image == null )  {
					logger.debug("Rendering from svg file: " + svgDoc.getURL());
					image = SVGUtility.rasterizeSVG(svgDoc, r.width, r.height);
				}
			}
			catch(TranscoderException ex) {
				ErrorHandler.handleError(ex);
				return;
			}
		
		}
		// Runtime drawing paints the cached image at the origin at its own size, with none of the
		// rotation, effects, opacity or shadow below.
		if (parent.drawForRuntime) {
			g.drawImage(image, 0, 0, null);
			return;
		}
		
		float localOpacity = opacity;
				
		Graphics2D g2 = (Graphics2D)g;
		
		int rotation = getPropertyValueInt("rotation");
 
		// Rotation changes the transform, the crop changes the clip and the hints are replaced, so
		// all three are saved here for the restore at the end.
		AffineTransform originalTrans = g2.getTransform();
		Shape originalClip = g2.getClip();
		RenderingHints origHints = g2.getRenderingHints();
		
		RenderingHints renderingHints = new RenderingHints(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // Apply the rotation
		if( rotation != 0 ) {
			// Rotates about the boundary centre: a 100x50 boundary at (0, 0) turns around (50,
			// 25). rotatedBounds keeps the rotated outline for validate and is null when there is
			// no rotation.
			AffineTransform t = AffineTransform.getRotateInstance(
					Math.toRadians(rotation), r.x+r.width/2, r.y+r.height/2);
			g2.transform(t);
			rotatedBounds = (new GeneralPath(r)).createTransformedShape(t);
		}
		else 
			rotatedBounds = null;
		
		boolean mirror = getPropertyValueBoolean("mirror");
		boolean flip = getPropertyValueBoolean("flip");
		
		// An empty boundary draws nothing, but selection painting and the state restore still run.
		if ( r.width <= 0 || r.height <= 0 ) {
			//Nothing to draw for an empty boundary
		}
		else { 
			if ( image == null ) {
				// A missing image gets a placeholder box with two resource text lines, but only
				// while editing. Both lines start at the offset centred for the first line, 7
				// pixels above and below the middle.
				if ( !drawAsFinal ) {
					g2.setRenderingHints(renderingHints);
					g2.setColor(new Color(212, 219, 144, 230));
					g2.fillRect(r.x, r.y, r.width, r.height);
					if ( isSelected() ) {
						g.setColor(new Color(198, 239, 247));
						g.drawRect(r.x, r.y, r.width, r.height);
					}
					g2.setColor(Color.black);
					g2.drawRect(r.x - 1, r.y - 1, r.width + 1, r.height + 1); 
					g.setFont(new Font("SansSerif", Font.PLAIN, 12));
					FontMetrics fm = g.getFontMetrics();
					int x = (r.width - fm.stringWidth(Res.get("NoEmbLine1")))/2;
					g.drawString(Res.get("NoEmbLine1"), r.x+x, (r.y + r.height/2 - 7) );
					g.drawString(Res.get("NoEmbLine2"), r.x+x, (r.y + r.height/2  + 7) );
				}
			}
			else {
				Composite cmp = null;
								
				// Bicubic interpolation is always used; quality rendering is added only for final
				// output.
				renderingHints.put(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                if ( drawAsFinal )
                	renderingHints.put(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
                g2.setRenderingHints(renderingHints);
                
				BufferedImage tmpImg = image;
				Shape savedClip = g2.getClip();
				Shape cropShape = null;
								
				// The sub-rectangle is clamped to the image. Example: (-5, 10, 120, 50) on a
				// 100x100 image gets x = 0, then 0 + 120 > 100 cuts the width to 100. If nothing
				// is left, the method restores the transform and hints and returns before painting
				// the selection.
				if ( hasSubRect() ) {
					Rectangle sR = getSubRect();
					if ( sR.x < 0 )
						sR.x = 0;
					if ( sR.y < 0 )
						sR.y = 0;
					if ( sR.x + sR.width > image.getWidth() )
						sR.width = image.getWidth() - sR.x;
					if ( sR.y + sR.height > image.getHeight() )
						sR.height = image.getHeight() - sR.y;
					if ( sR.width <= 0 || sR.height <= 0 ) {
						g2.setTransform(originalTrans);
						g2.setRenderingHints(origHints);
						return;
					}
					try {
						// If getSubimage throws, the error is reported and the whole image is
						// drawn without a crop shape, because tmpImg and cropShape keep their
						// defaults.
						tmpImg = image.getSubimage(sR.x, sR.y, sR.width, sR.height);
						if ( getPropertyValue("cropShapeType") != null )
							cropShape = getCropShape(r);
					}
					catch(Exception ex) {
						ErrorHandler.handleError(ex, "Problem getting subImage at: " + r.x + "," + r.y);
					}
				}
				
				BufferedImage drawImage = tmpImg;
				
				// Flip and mirror each replace drawImage with the ImageEffects result, so later
				// steps act on the transformed copy.
				if ( flip ) { //top/bottom flip
					drawImage = ImageEffects.applyEffect(drawImage, 13);
				}
				
				if ( mirror ) {
					drawImage = ImageEffects.applyEffect(drawImage, 12);
				}
				
				if ( getPropertyValue("Colorization") != null  ) {
					// The Colorization property holds an integer colour that ColorFilter applies
					// to the whole image.
					int color = getPropertyValueInt("Colorization");
					ColorFilter filter = new ColorFilter(color);
					drawImage = filter.processImage(drawImage);
				}
							
				//Draw drop shadow before any opacity settings to image
				if ( dropShadow && shadowObject != null ) {	
					// The shadow is drawn first so the image covers it, and before the opacity
					// composite so that composite does not fade it; drawDropShadow fades it by the
					// image opacity itself.
					drawDropShadow(drawImage, g, r.x, r.y);			
				}

				//Apply the opacity through the composite
				if ( localOpacity >= 0.0f && localOpacity < 1.0f ) {
					cmp = g2.getComposite();
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, localOpacity));
				}
				
				if ( cropShape != null ) {
					// The crop shape was built in boundary coordinates and is intersected with the
					// existing clip.
					g2.clip(cropShape);
				}				
				
				// On Windows, when the target is smaller than the image in both dimensions, a
				// thumbnail at the target size is made first and then drawn.
				if ( Utility.isWindowsOS() && (r.width < drawImage.getWidth() && r.height < drawImage.getHeight() ) )
					drawImage = GraphicsUtilities.createThumbnail(drawImage, r.width, r.height);
				
				// Scales the result into the boundary.
				g2.drawImage(drawImage, r.x, r.y, r.width, r.height, null);
				
				g2.setClip(savedClip);
	
				if ( cmp != null )
					g2.setComposite(cmp);
				// drawImage may be the cached image itself when no effect ran; flush releases only
				// reconstructable resources and leaves the pixels in memory.
				drawImage.flush();
			}
		}
		// Painted while the rotation is still applied, so the handles turn with the object.
		if ( isSelected() && !drawAsFinal ) 
			selection.paint(g2);
		
		//Reset transformation
		g2.setTransform(originalTrans);
		g2.setClip(originalClip);
		
		g2.setRenderingHints(origHints);
	}
	
	public void drawDropShadow(BufferedImage drawImage, Graphics g, int x, int y) {
		// Example: a shadowopacity of 0.65 with an imageopacity of 0.8 gives 0.65 - (1 - 0.8) =
		// 0.45, and the result never goes below 0. This applies only when the imageopacity
		// property exists and is below 1.
		float shadowOpacity = (float)getPropertyValueDouble("shadowopacity");
		float old = shadowObject.getOpacity();
		// The update flag is captured before the setters run and set back just before rendering,
		// then cleared to false afterwards.
		boolean flag = shadowObject.getUpdateFlag();
		float embOpacity = (float)getPropertyValueDouble("imageopacity");
		if ( embOpacity >= 0.0f && embOpacity < 1.0f && getPropertyValue("imageopacity") != null  ) {
			shadowOpacity = shadowOpacity - (1.0f - embOpacity);
			if ( shadowOpacity < 0.0f )
				shadowOpacity = 0.0f;
			shadowObject.setOpacity(shadowOpacity);
		}
		
		// The graphics are already rotated by the object's angle, so the offset is turned back by
		// that angle to keep the shadow in the same page direction. For example, (3, 4) at 90
		// degrees becomes (4, -3).
		Point pt = new Point(getPropertyValueInt("offsetx"), getPropertyValueInt("offsety"));
		int rotation = getPropertyValueInt("rotation");
		//Rotate the shadow opposite to the object
		AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(-rotation));
		t.transform(pt, pt);
		
		Point oldPt = shadowObject.getPointOffset();
		shadowObject.setPointOffset(pt);
		
		// With a crop shape, the source is redrawn into a new ARGB image the size of the
		// sub-rectangle and clipped to the shape at origin coordinates, so the shadow follows the
		// cropped outline.
		if ( hasSubRect() && getPropertyValue("cropShapeType") != null ) {
			Rectangle sR = getSubRect();
			Shape cropShape = getCropShape(new Rectangle(0, 0, sR.width, sR.height));
			BufferedImage duplicate = new BufferedImage(sR.width, sR.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D dupg2D = duplicate.createGraphics();
			Shape clip = dupg2D.getClip();
			dupg2D.clip(cropShape);
			dupg2D.drawImage(drawImage, null, null);
			dupg2D.setClip(clip);
			dupg2D.dispose();
			drawImage = duplicate;
		}
		
		shadowObject.setUpdateFlag(flag);
		
		//render the shadow
		shadowObject.drawAlphaShadow(drawImage, g, x, y);
		//Restore settings
		shadowObject.setOpacity(old);
		shadowObject.setPointOffset(oldPt);
		shadowObject.setUpdateFlag(false);
	}
	
	private Shape getCropShape(Rectangle rect) {
		// Type, custom name and path data are refreshed on every call so property edits take
		// effect; svgPathData is overwritten only when present.
		if ( cropShapeObj == null ) {
			cropShapeObj = new ShapeObject(null);
			//set the stored number of sides, if any
			String value = getPropertyValue("sides");
			cropShapeObj.setPropertyValue("sides", value);
		}
		cropShapeObj.setBoundary(rect);
		//set shape type
		String value = getPropertyValue("cropShapeType");
		cropShapeObj.setPropertyValue("type", value);
		//set the custom shape name
		value = getPropertyValue("cropShapeName");
		cropShapeObj.setPropertyValue("customShapeName", value);
		//set the custom shape path data
		value = getPropertyValue("svgPathData");
		if ( value != null )
			cropShapeObj.setPropertyValue("svgPathData", value);
		
		return cropShapeObj.getShape();
	}
	
	@Override
	public void setSelected(boolean newValue) {	
		// Locked objects never change their selection state, and an unchanged state is ignored,
		// which keeps a second RBSelection from being created.
		if ( !isLocked() && isSelected() != newValue ) {	
			super.setSelected(newValue);
			if ( newValue )
				createRBSelection();
			else
				removeRBSelection();
		}
	}	
	/**
	 * Set the object's rect to the given bounds
	 * 
	 * @param rect
	 */
	@Override
	public void setObjectRect(Rectangle rect) {
		// The old boundary is captured for the change event; anchors are rebuilt here and again by
		// resetAnchors inside adjustRect.
		Rectangle old = getBoundary();
		if ( selection != null ) {
			selection.deleteAnchors();
			selection.setBounds(rect);
			createAnchors();
		}
		adjustRect(rect);
		firePropertyChange("setObjectRect", old, rect);
	}
	
	@Override
	public void setRotation(int r) {
		this.adjustRotation(r);
	}

	@Override
	public void clean() {
		// Drops the image, selection and shadow, and clears isInitialized so the next init reloads
		// the file; setDropShadow needs init to run again after this.
		image = null;
		super.setSelected(false);
		removeRBSelection();
		if ( shadowObject != null )
			shadowObject.clean();
		shadowObject = null;
		isInitialized = false;
	}
	
	/**
	 * Image stretch util
	 * 
	 * @return true if actual image is larger(stretch) than the image drawmatrix size 
	 */
	@Override
	public boolean checkImageGrowth(Rectangle newBounds, Rectangle subRect) {
		// SVG objects always report growth; rasters use the inherited check.
		if (bSvg == false )
			return super.checkImageGrowth(newBounds, subRect);
		else
			return true;
		
	}

	@Override
	public boolean validate(LogMessage lm) {
		// Checks the main file and the hi-res file in the object folder, whatever the modified
		// flag says. Each failure appends a message and sets the code, so a hi-res failure
		// replaces the code of a main-file failure.
		boolean valid = true;
		String filename = getPropertyValue("fileName");
		String f = getPropertyValue("originalFile");
		String origFile = "";
		validationCode = ErrorCodes.NOERROR;
		
		// origFile is only the base name of originalFile, or empty when that property is missing.
		if ( f != null ) {
			File oF = new File(f);
			origFile = oF.getName();
		}
		if ( filename != null ) {
			ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
			String path = pUtils.getProjectObjectFolder() + File.separator + filename;			
			if ( !ValidateProjectFile.checkFile(path) ) {
				lm.appendToMessage(Res.get("Common.Embellishment") + ": " + origFile + " (" + filename +")" + 
					"<br><font color=\"red\">File is missing from the project folder.</font>");
				valid = false;
				validationCode = ErrorCodes.MISSINGFILE;
			}
			else if ( !ValidateProjectFile.validateImageFile(path) ) {
				lm.appendToMessage(Res.get("Common.Embellishment") + ": " + origFile + " (" + filename +")" + 
					"<br><font color=\"red\">Format is unreadable or corrupted.</font>");
				valid = false;
				validationCode = ErrorCodes.CORRUPTFILE;
			}
			
			filename = getPropertyValue("hiresFileName");
			if ( filename != null ) {
				path = pUtils.getProjectObjectFolder() + File.separator + filename;
				if ( !ValidateProjectFile.checkFile(path) ) {
					lm.appendToMessage(Res.get("Common.Embellishment") + ": " + origFile + " (" + filename +")" + 
						"<br><font color=\"red\">HiRes file is missing from the project folder.</font>");
					valid = false;
					validationCode = ErrorCodes.MISSINGHIRESFILE;
				}	
				else if ( !ValidateProjectFile.validateImageFile(path) ) {
						lm.appendToMessage(Res.get("Common.Embellishment") + ": " + origFile + " (" + filename +")" + 
							"<br><font color=\"red\">HiRes format is unreadable or corrupted.</font>");
						valid = false;
						validationCode = ErrorCodes.CORRUPTHIRESFILE;
				}	
			}
		}
		Rectangle r = getBoundary();
		
		//Allow for page object rotation
		int rotation = getPropertyValueInt("rotation");
		// Apply the rotation
		if( rotatedBounds == null && rotation != 0 ) {
			AffineTransform t = AffineTransform.getRotateInstance(
					Math.toRadians(rotation), r.x+r.width/2, r.y+r.height/2);
			rotatedBounds = (new GeneralPath(r)).createTransformedShape(t);
		}
		if ( rotatedBounds != null ) {
			r = rotatedBounds.getBounds();
			logger.debug("Checking rotated bounds: " 
					+r.x+","+r.y+","+r.width+","+r.height);
		}
		// Being off the page only adds an optional message; it changes neither the return value
		// nor the code.
		if ( ValidateProjectFile.checkBoundary(r) ) {
			lm.appendOptional(Res.get("Common.Embellishment") + " - " + 
					origFile + ": This object is partly or completely off the page.");
		}
		return valid;
	}	
	
	/**
	 * Create the selection model
	 */	
	public void createRBSelection() {
		// Does nothing if a selection exists; a new one starts with the current rotation, and the
		// canvas observes it.
		if ( selection == null ) {
			int rotation = getPropertyValueInt("rotation");
			selection = new RBSelection(parent, getBoundary());
			if ( rotation != 0 )
				selection.setRotation(rotation);
			selection.addObserver(parent);
			createAnchors();
		}
	}
	
	public void removeRBSelection() {
		if ( selection != null ) {
			// Observers are detached before the selection is deleted.
			selection.deleteObservers();
			selection.delete();
			selection = null;
		}
	}
	
	/**
	 * Corner anchors are always added; the four edge-midpoint anchors only for rasters.
	 */
	private void createAnchors() {
		Rectangle r1 = getBoundary();
		selection.addAnchor(new Point(r1.x, r1.y), 8);
		selection.addAnchor(new Point(r1.x + r1.width, r1.y), 2);
		selection.addAnchor(new Point(r1.x + r1.width, r1.y + r1.height), 4);
		selection.addAnchor(new Point(r1.x, r1.y + r1.height), 6);
		
		//vector images keep original proportions so bounds don't change during
		//render and rotation, disallow these resize anchors
		if ( !bSvg ) {	
			selection.addAnchor(new Point(r1.x + r1.width / 2, r1.y), 1);
			selection.addAnchor(new Point(r1.x + r1.width, r1.y + r1.height / 2), 3);
			selection.addAnchor(new Point(r1.x + r1.width / 2, r1.y + r1.height), 5);
			selection.addAnchor(new Point(r1.x, r1.y + r1.height / 2), 7);
		} 
	}	
	
	/**
	 * Provide the file name of the selected image for display 
	 * in the selection popup menu
	 */	
   	@Override
   	public String toString() {
   		// Builds the base name of originalFile and, when recoloured, adds " (re-colored) Color =
   		// ", an optional custom colour name and then r,g,b. For example, 0xFF0000 with no custom
   		// name ends in "Color = 255,0,0".
   		StringBuilder text = new StringBuilder();
   	    
   		//If the original filename exists display its value
   		
   		String original = getPropertyValue("originalFile");	
    	   	  
   		if ( original != null ) 
   			text.append(FileUtils.stripDownPath(original));
   		
   		if ( getPropertyValue("Colorization") != null  ) {
   			int color = getPropertyValueInt("Colorization");
   			text.append(" (re-colored)");
   			
   	    	Color c = new Color(color);
   	    	String name = CustomColorPanel.getCustomColorName(c);
   	    	String rgb;
   	    	text.append(" Color = ");
   	    	if ( name != null ) {
   	    		text.append(name);
   	    		text.append(" ");
   	    	}
   	    	rgb = c.getRed() + "," + c.getGreen() + "," + c.getBlue(); 
   			
   	    	text.append(rgb);
   		}
    
    	return text.toString();
    }  
   	
	@Override
	public void drawForPrint(Graphics g) throws Exception {
		// Multimedia objects are left out of print.
		if ( getPropertyValueBoolean("multimediaObject") == true ) 
			return;
		
		float localOpacity = opacity;				
		Graphics2D g2 = (Graphics2D)g;
		AffineTransform originalTrans = g2.getTransform();
		RenderingHints origHints = g2.getRenderingHints();
		
		Rectangle r = getBoundary();
		BufferedImage printImage = null;
		
		// Rasters print from the hi-res file. An SVG is re-rasterized at output resolution: the
		// transform is reset to identity and the boundary is mapped through the old one, so a
		// scale of 4 turns a 100x50 boundary into a 400x200 raster drawn in device coordinates.
		if ( !bSvg ) 
			printImage = getPrintImage(getPropertyValue("hiresFileName"));
		else {
			//set a scale factor of 1.0
			g2.setTransform(new AffineTransform());
			//apply the scale to obtain print size
			Shape shape = originalTrans.createTransformedShape(r);
			r = shape.getBounds();
			printImage = SVGUtility.rasterizeSVG(svgDoc, r.width, r.height);
		}
		
		// Without a print image the whole print is aborted with an exception.
		if ( printImage == null ) 
			throw new RuntimeException("A problem was encountered while trying to render " + Res.get("Common.embellishment")
				+ " object with filename" + "\n\t" + getPropertyValue("hiresFileName") 
				+ "\nThe rendering process cannot continue.");
		
		if ( logger.isDebugEnabled() )
			logger.debug(Res.get("Common.embellishment") + " object print bounds: " + r);
		
		int rotation = getPropertyValueInt("rotation");
		
        // Apply the rotation
		if( rotation != 0 ) {
			// Rotates about the centre of r, which for SVG is already in device coordinates.
			AffineTransform t = new AffineTransform();
			t.rotate(Math.toRadians(rotation), r.x+r.width/2, r.y+r.height/2);
			g2.transform(t);
		}

		boolean mirror = getPropertyValueBoolean("mirror");
		boolean flip = getPropertyValueBoolean("flip");
		
		if ( r.width <= 0 || r.height <= 0 ) {
			//Nothing to draw for an empty boundary
		}
		else {
			Composite cmp = null;
			RenderingHints renderingHints = new RenderingHints(
	                RenderingHints.KEY_ANTIALIASING,
	                RenderingHints.VALUE_ANTIALIAS_ON);
			renderingHints.put(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            renderingHints.put(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
            
            g2.setRenderingHints(renderingHints);
            
			Shape originalClip = g2.getClip();
			Shape cropShape = null;
			
			// Clamped against the screen image, then scaled by the print-to-screen ratio. Example:
			// screen width 500 and print width 2000 give xs = 4, so a crop at x 25 with width 100
			// becomes x 100 with width 400.
			if ( hasSubRect() ) {
				Rectangle sR = getSubRect();
				if ( sR.x < 0 )
					sR.x = 0;
				if ( sR.y < 0 )
					sR.y = 0;
				if ( sR.x + sR.width > image.getWidth() )
					sR.width = image.getWidth() - sR.x;
				if ( sR.y + sR.height > image.getHeight() )
					sR.height = image.getHeight() - sR.y;
				if ( sR.width <= 0 || sR.height <= 0 ) {
					g2.setTransform(originalTrans);
					g2.setRenderingHints(origHints);
					return;
				}
				//Calc scale factors for image sub rect
				double xs = (double)printImage.getWidth() / (double)image.getWidth();
				double ys = (double)printImage.getHeight() / (double)image.getHeight();
				
				//Set this scaled print rect to the in matrix rect
				//so that the clipping below happens at the right
				//location and size
	   
				Rectangle printRect = new Rectangle(sR.x, sR.y, sR.width, sR.height);
				//Scale this in matrix rect to a scaled rect for the print rectangle
				printRect.x = Math.round(printRect.x * (float)xs);
				printRect.y = Math.round(printRect.y * (float)ys);
	            printRect.width = Math.round(printRect.width * (float)xs);
	            printRect.height = Math.round(printRect.height * (float)ys);
				if ( logger.isDebugEnabled() ) {
	            logger.debug("Image is cropped. Crop bounds: x="+sR.x+" y="+sR.y+" width="+sR.width+" height="+sR.height);
	            logger.debug("Image is cropped. adjusted crop bounds: x="+printRect.x+" y="+printRect.y+" width="+printRect.width+" height="+printRect.height);
				}
				// If cropping fails, the error is only logged and the full print image is drawn
				// without a crop shape.
				try {
					BufferedImage tmpImg = printImage.getSubimage(printRect.x, printRect.y, printRect.width, printRect.height);
					if ( getPropertyValue("cropShapeType") != null )
						cropShape = getCropShape(r);
					printImage = tmpImg;
				}
				catch(Exception ex) {
					ErrorHandler.logError(ex);
				}
			}
			
			if ( flip ) { //top/bottom flip
				printImage = ImageEffects.applyEffect(printImage, 13);
			}
			
			if ( mirror ) {
				printImage = ImageEffects.applyEffect(printImage, 12);
			}
			
			if ( getPropertyValue("Colorization") != null  ) {
				int color = getPropertyValueInt("Colorization");
				ColorFilter filter = new ColorFilter(color);
				printImage = filter.processImage(printImage);
			}
							
			//Draw drop shadow before image and before any opacity settings to image
			if ( dropShadow ) {	
				// The shadow is sized to the print boundary for this draw only, and its screen
				// size is restored right after.
				int shadowWidth = shadowObject.getWidth();
				int shadowHeight = shadowObject.getHeight();
				//with print version of this image we scale the shadow up as well
				shadowObject.setWidth(r.width);
				shadowObject.setHeight(r.height);
				drawDropShadow(printImage, g, r.x, r.y);				
				shadowObject.setWidth(shadowWidth);
				shadowObject.setHeight(shadowHeight);
			}	
			
			//Apply the opacity through the composite
			if ( localOpacity >= 0.0f && localOpacity < 1.0f ) {
				// The same opacity rule as on screen applies, and a print image without alpha is
				// first copied into a TRANSLUCENT device-compatible image.
				cmp = g2.getComposite();
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, localOpacity));
				//give the print image an alpha layer
				if ( printImage.getColorModel().hasAlpha() == false ) {
					BufferedImage bi = g2.getDeviceConfiguration().createCompatibleImage(
							printImage.getWidth(), printImage.getHeight(), Transparency.TRANSLUCENT);
					Graphics bi_g = bi.getGraphics();
					bi_g.drawImage(printImage, 0, 0, null);
					bi_g.dispose();
					//Switch to the alpha layered image
					printImage = bi;
				}
			}
			
			if ( cropShape != null ) {
				g2.clip(cropShape);
			}				

			// The clip and composite are restored straight after drawing; the transform and hints
			// are restored after the else block.
			g2.drawImage(printImage, r.x, r.y, r.width, r.height, null);
			g2.setClip(originalClip);
			
			if ( cmp != null )
				g2.setComposite(cmp);
		}
		//Reset transformation
		g2.setTransform(originalTrans);
		g2.setRenderingHints(origHints);
		
		printImage.flush();
	}
}
