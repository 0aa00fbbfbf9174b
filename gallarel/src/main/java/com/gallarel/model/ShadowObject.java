/*
 * Holds the settings of a drop shadow (blur, colour, opacity, offset and size) and caches the
 * rendered shadow in offScrnImg, rebuilding it only while needsUpdate is set. Every setter raises
 * that flag. drawShadow and drawAlphaShadow first call an update method, which rebuilds the image
 * when flagged and then clears the flag. They then paint the cached image with the opacity as an
 * alpha composite and reset the composite to opaque SRC_OVER. drawShadow blurs a plain rectangle
 * inside a 20-pixel margin. drawAlphaShadow derives the shadow from an image's pixels through
 * SwingX's ShadowRenderer. drawPrefShadow builds a fresh blurred image on every call and touches
 * neither the cache nor the flag.
 */
package com.gallarel.model;

import com.gallarel.renderer.ImageToolKit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ShadowUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import org.jdesktop.swingx.graphics.ShadowRenderer;

public class ShadowObject
{
	/**
	 * Multiplied by 100 and truncated to give the blur kernel width or the renderer size; for
	 * example, 0.05 gives a 5x5 box kernel.
	 */
	private float blurRatio;
	private Color shadowColor = Color.black;
	private float opacity;
	/**
	 * May stay null. getPointOffset substitutes an origin point, but the drawing and update code
	 * reads this field directly.
	 */
	private Point pointOffset;
	private int width;
	private int height;
	/**
	 * The cached shadow that the draw methods paint. It is null until an update builds it, and
	 * after clean().
	 */
	private BufferedImage offScrnImg;
	private boolean needsUpdate = true; //Always recalculate the first time.
	private ShadowRenderer shadowRenderer = new ShadowRenderer();

	public float getBlurRatio() {
		return blurRatio;
	}
	public void setBlurRatio(float blurRatio) {
		this.blurRatio = blurRatio;
		needsUpdate = true;
	}
	public void setShadowColor(Color shadowColor) {
		this.shadowColor = shadowColor;
		needsUpdate = true;
	}
	public Color getShadowColor() {
		return shadowColor;
	}
	public void setOpacity(float opacity) {
		this.opacity = opacity;
		needsUpdate = true;
	}
	public float getOpacity() {
		return opacity;
	}
	public void setPointOffset(Point pointOffset) {
		this.pointOffset = pointOffset;
		needsUpdate = true;
	}
	/**
	 * Returns the stored Point itself, so a caller that moves it shifts the shadow without raising
	 * needsUpdate.
	 */
	public Point getPointOffset() {
		if (pointOffset != null)
		{
			return pointOffset;
		}
		// A new origin point is returned each time and is not stored, so changes to it have no
		// effect.
		return new Point();
	}
	public void setWidth(int width) {
		this.width = width;
		needsUpdate = true;
	}
	public int getWidth() {
		return width;
	}
	public void setHeight(int height) {
		this.height = height;
		needsUpdate = true;
	}
	public int getHeight() {
		return height;
	}
	
	/**
	 * Shifts the stored offset in place, so pointOffset must already have been set.
	 */
	public void addX(int x) {
		pointOffset.x += x;
		needsUpdate = true;
	}
	
	public void addY(int y) {
		pointOffset.y += y;
		needsUpdate = true;
	}
	
	public void setUpdateFlag()
	{
		needsUpdate = true;
	}
	
	public void setUpdateFlag(boolean value)
	{
		needsUpdate = value;
	}
	public boolean getUpdateFlag()
	{
		return needsUpdate;
	}
	
	/**
	 * Only drops the image. needsUpdate is left as it is, so if it is false the update methods
	 * will not rebuild and the draw methods return without painting until the flag is raised
	 * again.
	 */
	public void clean()
	{
		offScrnImg = null;	
	}

	/**
	 * Twenty-five equal weights of 0.04 that sum to 1.0, so the 5x5 box blur below keeps overall
	 * brightness.
	 */
	static float lowPassValue = 0.04f;
	static float lowPass[] = new float[]{
		lowPassValue, lowPassValue, lowPassValue, lowPassValue, lowPassValue,
		lowPassValue, lowPassValue, lowPassValue, lowPassValue, lowPassValue,
		lowPassValue, lowPassValue, lowPassValue, lowPassValue, lowPassValue,
		lowPassValue, lowPassValue, lowPassValue, lowPassValue, lowPassValue,
		lowPassValue, lowPassValue, lowPassValue, lowPassValue, lowPassValue
	};         
	
	static Kernel box = new Kernel(5,5,lowPass);
	/**
	 * A single static instance, shared by every ShadowObject, that updateShadow applies to its
	 * mask.
	 */
	static ConvolveOp op = new ConvolveOp(box);

	
	/**
	 * The cached image carries a 20-pixel margin on each side, so it is drawn 40 pixels wider and
	 * taller and 20 pixels up and left. For example, width 100 at x = 10 with offset 5 draws a
	 * 140-pixel image starting at 10 + 5 - 20 = -5.
	 */
	public void drawShadow(Graphics g, int x, int y)
	{	
		Graphics2D g2 = (Graphics2D) g;
		updateShadow2();	
		if (offScrnImg == null)
		{
			return;
		}
		// AlphaComposite.getInstance rejects alpha outside 0..1, so an out-of-range opacity leaves
		// the caller's composite in place instead of throwing.
		if (opacity >= 0.0f && opacity <= 1.0f)
		{
			g2.setComposite(AlphaComposite.getInstance( AlphaComposite.SRC_OVER, opacity));
		}
		int width2 = width + 40;
		int height2 = height + 40;
		g2.drawImage(offScrnImg, x + pointOffset.x - 20, y + pointOffset.y - 20, width2, height2, null);
		g2.setComposite(AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1.0f));	
	}
	
	public void drawAlphaShadow(BufferedImage image, Graphics g, int x, int y)
	{
		Graphics2D g2 = (Graphics2D) g;
		float blur = getBlurRatio();
	    // Moves the origin up and left by the same blur * 100 that updateAlphaShadow2 passes to
	    // the renderer as its size; blur 0.05 moves it 5 pixels.
	    x = (int) (x - (blur * 100.0f));
	    y = (int) (y - (blur * 100.0f));		
		updateAlphaShadow2(image);
		if (offScrnImg == null)
		{
			return;
		}
		if (opacity >= 0.0f && opacity <= 1.0f)
		{
			g2.setComposite(AlphaComposite.getInstance( AlphaComposite.SRC_OVER, opacity));
		}
		// Drawn at the renderer's own output size, not at width and height.
		g2.drawImage(offScrnImg, x + pointOffset.x, y + pointOffset.y, offScrnImg.getWidth(), offScrnImg.getHeight(),null);
		g2.setComposite(AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1.0f));
	}
	
	public void drawPrefShadow(Graphics g, int x, int y)
	{	
		Graphics2D g2 = (Graphics2D) g;
		BufferedImage off = null;
		// The rectangle sits at (20,20) inside a 20-pixel transparent margin, so the blur can
		// spread past the shape's edges.
		off = new BufferedImage(width + 40, height + 40, BufferedImage.TYPE_INT_ARGB_PRE);
		Graphics2D offG = (Graphics2D)off.getGraphics();
		offG.setColor(shadowColor);
		offG.fillRect(20, 20, width, height);

	    int blurWidth = (int) (blurRatio * 100.0);
	    // Box kernel of blurWidth squared equal weights of 1/n; blurWidth 4 gives 16 weights of
	    // 0.0625.
	    float [] k = new float[blurWidth * blurWidth];
	    for (int i = 0; i < k.length; i++)
	    {
	    	k[i] = 1f / (float) (k.length);
	    }
		Kernel kernel = new Kernel(blurWidth, blurWidth, k);
		ConvolveOp blur = new ConvolveOp(kernel);
		BufferedImage dst = null;
		try
		{
			dst = blur.filter(off, null);
		}
		catch (Exception e)
		{
        	// If the convolution throws, the error is reported and dst stays null.
        	ErrorHandler.handleError(e.toString());
		}
		if (opacity >= 0.0f && opacity <= 1.0f)
		{
			g2.setComposite(AlphaComposite.getInstance( AlphaComposite.SRC_OVER, opacity));
		}
		g2.drawImage(dst, x + pointOffset.x - 20, y + pointOffset.y - 20, width + 40, height + 40, null);
		g2.setComposite(AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1.0f));
		off = null;
		dst = null;
	}

	/**
	 * Builds a shadow at the object's own size. The polygon is an L-shaped band along the two
	 * edges that the offset exposes. A mask from ShadowUtils is then applied with DstIn, which
	 * keeps each polygon pixel scaled by the mask's alpha.
	 */
	private void updateShadow() 
	{
		if (needsUpdate)
		{
			offScrnImg = null;
			//Dont create anything of zero size which could happen if the user begins drawing the object but stops before.
			if (width <= 0 || height <= 0)
				return;
			offScrnImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
			Graphics2D offG = (Graphics2D)offScrnImg.getGraphics();
			Polygon p = new Polygon();
			// The sign of each offset component picks which edges get the band. For offset (5,3),
			// the band is 6 pixels wide on the right and 4 pixels tall along the bottom. For
			// offset (-5,-3), it is 5 pixels on the left and 3 along the top.
			if (pointOffset.x > 0 && pointOffset.y > 0)
			{
				p.addPoint(width - (pointOffset.x + 1), 0);
				p.addPoint(width - (pointOffset.x + 1), height - (pointOffset.y + 1));
				p.addPoint(0, height - (pointOffset.y + 1));
				p.addPoint(0, height);
				p.addPoint(width, height);
				p.addPoint(width, 0);
			}
			else if (pointOffset.x <= 0 && pointOffset.y <= 0)
			{
				p.addPoint(0, height);
				p.addPoint(0, 0);
				p.addPoint(width, 0);
				p.addPoint(width, -pointOffset.y);
				p.addPoint(-pointOffset.x, -pointOffset.y);
				p.addPoint(-pointOffset.x, height);
			}
			else if (pointOffset.x > 0 && pointOffset.y <= 0)
			{
				p.addPoint(0, 0);
				p.addPoint(width, 0);
				p.addPoint(width, height);
				p.addPoint(width - (pointOffset.x + 1), height);
				p.addPoint(width - (pointOffset.x + 1), -pointOffset.y);
				p.addPoint(0, -pointOffset.y);
			}
			else // pointOffset.x <= 0 && pointOffset.y > 0
			{
				p.addPoint(0, 0);
				p.addPoint(0, height);
				p.addPoint(width, height);
				p.addPoint(width, height - (pointOffset.y + 1));
				p.addPoint(-pointOffset.x, height - (pointOffset.y + 1));
				p.addPoint(-pointOffset.x, 0);		
			}
			offG.setColor(shadowColor);			
			offG.fillPolygon(p);		
			BufferedImage mask = ShadowUtils.makeImageMask(width, height, blurRatio);
			ShadowObject.op.filter(mask, null);
			offG.setComposite(AlphaComposite.DstIn);  
			offG.drawImage(mask, 0, 0, null);  
			mask = null;
			needsUpdate = false;
		}
	}
	
	/**
	 * Blurs a colour rectangle inside a 20-pixel margin, then erases the part the object itself
	 * covers, so only the shadow showing around the object remains.
	 */
	public void updateShadow2() 
	{
		if (needsUpdate)
		{
			offScrnImg = null;
			int width2 = width + 40;
			int height2 = height + 40;
			BufferedImage off = new BufferedImage(width2, height2, BufferedImage.TYPE_INT_ARGB_PRE);
			Graphics2D offG = (Graphics2D) off.getGraphics();
			offG.setColor(shadowColor);
			offG.fillRect(20, 20, width, height);
			 
		    // Math.max keeps the kernel at least 1x1, so a blurRatio below 0.01 means no blur
		    // rather than an empty kernel.
		    int blurWidth = Math.max(1, (int) (blurRatio * 100.0));
		    float [] k = new float[blurWidth * blurWidth];
		    for (int i = 0; i < k.length; i++)
		    {
		    	k[i] = 1f / (float) (k.length);
		    }
			Kernel kernel = new Kernel(blurWidth, blurWidth, k);
			ConvolveOp blur = new ConvolveOp(kernel);
			offScrnImg = blur.filter(off, null);
			offG = (Graphics2D) offScrnImg.getGraphics();
			offG.setComposite(AlphaComposite.Clear);
			Rectangle r = new Rectangle(width, height);
			// The cleared rectangle lands exactly under the object once drawShadow positions the
			// image. For example, with offset (6,4) it is cleared at (14,16) in the image, and the
			// image is drawn at x + 6 - 20, so the hole starts at x.
			r.translate(20 - pointOffset.x, 20 - pointOffset.y);
			offG.fill(r);
			off = null;
			needsUpdate = false;
		}
	}    		
	
	/**
	 * Tints every non-transparent pixel of img with the shadow colour (SrcIn keeps the image's
	 * alpha), then blurs with a fixed 0.06 ratio. That gives a 6x6 kernel of 1/36 weights,
	 * independent of the blurRatio field.
	 */
	public void updateAlphaShadow(BufferedImage img)
	{
       	if (needsUpdate)
       	{
       		offScrnImg = null;
			offScrnImg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);			
			Graphics2D offG = (Graphics2D)offScrnImg.getGraphics();
			offG.drawImage(img, null, 0, 0);
			offG.setColor(shadowColor);
			offG.setComposite(AlphaComposite.SrcIn);
			offG.fillRect(0, 0, img.getWidth(), img.getHeight());
			float blurRatio = 0.06f;
			int blurWidth = (int) (blurRatio * 100.0);
		    float [] k = new float[blurWidth * blurWidth];
		    for (int i = 0; i < k.length; i++)
		    {
		    	k[i] = 1f / (float) (k.length);
		    }
			Kernel kernel = new Kernel(blurWidth, blurWidth, k);
			ConvolveOp blur = new ConvolveOp(kernel);
			offScrnImg = blur.filter(offScrnImg, null);			
			needsUpdate = false;
		}
	}
	
	public void updateAlphaShadow2(BufferedImage img) 
	{
       	if (needsUpdate)
       	{
       		offScrnImg = null;
    		
    		BufferedImage compatibleImage = null;
    		// ShadowRenderer works from the alpha channel, so an opaque or bitmask image is first
    		// copied into a translucent image compatible with the default screen.
    		if (img.getTransparency() != Transparency.TRANSLUCENT) 
    		{
    			//Copy the image into a translucent buffer compatible with the default screen.
    			GraphicsConfiguration configuration = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
    			compatibleImage = configuration.createCompatibleImage(img.getWidth(),img.getHeight(), Transparency.TRANSLUCENT);
    			Graphics g = compatibleImage.getGraphics();
    			g.drawImage(img, 0, 0, null);
    			g.dispose();
    		}
    		else
    		{
    			compatibleImage = img;
    		}
    		
    		//The shadow itself is rendered by SwingX's ShadowRenderer.
    		BufferedImage scaledImg = ImageToolKit.scaleImage(compatibleImage, getWidth(), getHeight(), false);
    		// The same blur * 100 by which drawAlphaShadow shifts the drawing origin.
    		int size = (int)(100.0f * getBlurRatio());
    		shadowRenderer.setSize(size);
    		shadowRenderer.setOpacity(getOpacity());
    		shadowRenderer.setColor(getShadowColor());
    		offScrnImg = shadowRenderer.createShadow(scaledImg);
    		scaledImg = null;
    		
			needsUpdate = false;
		}
	}	
	public String toString()
	{
		String ret = "";
		// shadowColor must not be null here.
		ret += "Blur = " + blurRatio + " Opacity " + opacity + " Color " + shadowColor.toString();
		return ret;
	}
}
