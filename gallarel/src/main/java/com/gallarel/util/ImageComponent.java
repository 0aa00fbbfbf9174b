/*
 * Loads an image file, scales it once to fit the panel, and paints it centered with optional
 * opacity over an optional background image. setImageFilePath resolves the path, extracting
 * ".stz!" archive entries to the temp directory. It can reuse images kept in a per-instance cache.
 * Loading and painting share getBestFitRect, so the panel's bounds at load time set the stored
 * image's resolution.
 */
package com.gallarel.util;

import com.gallarel.model.ProjectUtils;
import com.gallarel.renderer.ImageToolKit;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class ImageComponent extends JPanel{
	/**
	 * Entries are stored already scaled to the panel's size at load time, so a cache hit after a
	 * resize is stretched when painted.
	 */
	private final Map<String, BufferedImage> CACHE = new HashMap<String, BufferedImage>();
	public String imagePath;
	public BufferedImage image;
	private BufferedImage backImage;
	public Dimension imageSize;
	private float opacity = 1.0f;
	/**
	 * True fits the whole image inside the panel; false covers the panel and overflows on one
	 * axis.
	 */
	private boolean fitIn = false;
	
	protected static Logger logger = Logger.getLogger(ImageComponent.class);
	
	public ImageComponent( ){
		imagePath = null;
		backImage = null;
	}
	
	public ImageComponent(String filePath) throws Exception{
		setImageFilePath(filePath);
	}
	
	public void flushCache(){
		CACHE.clear();
	}
	
	public BufferedImage getImage(){
		return( image );
	}
	
	public void setImageFilePath(String filePath) throws Exception{
		setImageFilePath(filePath, false);
	}
	
	
	/**
	 * A null path leaves image null; a missing file or unreadable image also clears imagePath, so
	 * nothing is painted.
	 */
	public void setImageFilePath(String filePath, boolean useCache) throws Exception{
		this.imagePath = filePath;
		// cache entries are keyed by the path as requested, before any template extraction
		String cacheKey = filePath;
		if (useCache){
			image = CACHE.get(filePath);
	    	if (image != null){
	    		imageSize = new Dimension(image.getWidth(), image.getHeight());
	    		return;
	    	}
		}
    	image = null;
    	if (filePath != null ){
	    	if (filePath.contains(".stz!")) {
				//template background image
	    		try {
					// For "a/b.stz!/img.png", ".stz!" is at 3, index becomes 7, the archive is
					// "a/b.stz" and the entry starts at 9, giving "img.png".
					int index = filePath.indexOf(".stz!");
					index += 4;
					String path = filePath.substring(0, index);
					File zipProject = new File(path);
					String inner = filePath.substring(index+2);
					String tmpDir = System.getProperty("java.io.tmpdir");
					File tmpFile = ProjectUtils.extractZippedFileTo(zipProject, inner, tmpDir);
					if (tmpFile != null){
						filePath = tmpFile.getAbsolutePath();
						imagePath = filePath;
						logger.debug("Template image at: " + filePath);
					}
				} catch (Exception ex) {
					// On failure the unextracted path is still tried as a plain file below.
					ErrorHandler.handleError(ex);
				}
			}
	    	
	    	File imageFile = new File(filePath);
			if (imageFile.exists()){
				String imageFileName = imageFile.getAbsolutePath();
				BufferedImage im = null;
				// The thumbnail is asked for in a square of the panel's larger side, which is 0
				// before layout; a null result falls back to a full ARGB load.
				int size = Math.max(getWidth(), getHeight());
				im = ImageToolKit.getThumbnail(imageFileName, size, size);
				if (im == null){
					im = com.gallarel.renderer.ImageToolKit.loadImage(imageFileName, BufferedImage.TYPE_INT_ARGB, false);
				}
				if (im != null){
					// imageSize must be set before getBestFitRect, which reads it.
					imageSize = new Dimension(im.getWidth(), im.getHeight());
					image = null;
					Rectangle r = getBestFitRect();
	    			image = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
	    			Graphics2D g2 = image.createGraphics();
	    			g2.drawImage( im, 0, 0, r.width, r.height, null );
	    			g2.dispose();
	    			im.flush();
	    			im = null;
	    			if (useCache){
	    				// Uses cacheKey because filePath may now be the extracted temp path.
	    				CACHE.put(cacheKey, image);
	    			}
				}else{
					image = null;
					imagePath = null;
				}
			}else{
				imagePath = null;
			}
    	}
	}
	
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D)g;
		// getBounds is in parent coordinates, so the origin is reset to draw from the panel's own
		// corner.
		Rectangle r = getBounds();
		r.x = 0;
		r.y = 0;
		if (backImage != null){
			g2.drawImage(backImage, r.x, r.y, r.width, r.height, null);
		}
		if (imagePath != null){
			Composite cmp = null;
			// The old composite is saved only when it is changed, and restored after drawing.
			if (opacity < 1.0f){
				cmp = g2.getComposite();
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
			}
			r = getBestFitRect();
			g2.drawImage(image, r.x, r.y, r.width, r.height, null);
			if (cmp != null){
				g2.setComposite(cmp);
			}
		}
	}
	
	public Dimension getOriginalSize(){
		return( imageSize );
	}
	
	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}

	public void setFitInFlag(boolean b){
		fitIn = b;
	}
	
	public void setBackgroundImage(BufferedImage bkgndImage){
		backImage = bkgndImage;
	}
	
	/**
	 * Panel 200x100, image 400x400: aspect 1.0 gives 200x200. With fitIn, 200 > 100 gives 100x100
	 * at x=50, y=0. Without it, the result stays 200x200 at x=0, y=-50.
	 */
	private Rectangle getBestFitRect(){
		Rectangle rect = getBounds();
		if (imageSize != null){
			int dH = imageSize.height - rect.height;
			int dW = imageSize.width - rect.width;
			double aspect = imageSize.getHeight()/imageSize.getWidth();
			dW = rect.width;
			dH = (int)(aspect*dW);
			if (fitIn ? dH > rect.height : dH < rect.height){
				dH = rect.height;
				dW = (int)(dH/aspect);
			}
			rect.x = (rect.width - dW)/2;
			rect.y = (rect.height - dH)/2;
			rect.width = dW;
			rect.height = dH;
		}
		return( rect );
	}
	
}
