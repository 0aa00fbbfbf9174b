package com.gallarel.renderer;

import com.gallarel.util.ProjectDefines;
import com.gallarel.vector.SVGUtility;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

import org.apache.batik.transcoder.TranscoderException;

/**
 *	Validate a project file as it is added or modified
 *
 */

public class ValidateProjectFile {

	/**
	 * When true, validateImageFile accepts every image without loading it.
	 */
	private static boolean skipImageLoad = false;
	
	/**
	 * Constructor
	 */
	private	ValidateProjectFile() { // Empty Constructor 
		
	}

	/**
	 * validateImageFile, validate a raster or vector image
	 * @param imageFile
	 * @return
	 */
	public	static boolean	validateImageFile(final String imageFile) {
		
		if(skipImageLoad == true) { // skip loading, treat as valid
			return true;
		}
		
		// The suffix test ignores case and needs no dot, so any name ending in "svg" or "svgz"
		// goes to the SVG rasterizer.
		if (!imageFile.toLowerCase().endsWith("svg") && !imageFile.toLowerCase().endsWith("svgz")) {
			return validateSunImage(imageFile);
		} else {
			return validateVectorImage(imageFile);
		}
	}

	/**
	 * validateSunImage
	 * @param imageFile
	 * @return
	 */
	private	static	boolean	validateSunImage(final String imageFile) {
    	boolean	valid = true;
    	
    	try {
	    	// Any exception while loading marks the file invalid. The image itself is discarded.
	    	BufferedImage image = ImageToolKit.loadImage(imageFile, BufferedImage.TYPE_INT_ARGB, false);
	    	image = null;
    	} catch (java.lang.Exception t) {
    		valid = false;
    	}

     	return valid;
	}

	/**
	 * validateVectorImage, rasterizes the image with SVGUtility
	 * @param imageFile
	 * @return
	 */
	private static	boolean	validateVectorImage(final String imageFile) {
		boolean	valid = true;
		File file = new File(imageFile);

		try {
			// Rasterizes at 100 by 100 just to see whether it parses. Only TranscoderException
			// marks it invalid; other exceptions reach the caller.
			BufferedImage image = SVGUtility.rasterizeSVG(file, 100, 100);
			image = null;
		} catch (TranscoderException t) {
			valid = false;
			
		}
		return valid;
	}

	/**
	 * validateAudioClip
	 * @param audioFile
	 * @return
	 */
	public	static	boolean	validateAudioClip(final String audioFile) {
		return true;
	}

	/**
	 * validateVideoClip
	 * @param videoFile
	 * @return
	 */
	public	static	boolean	validateVideoClip(final String videoFile) {
		return true;
	}

	/**
	 * checkFile
	 * @param file
	 * @return
	 */
	public	static	boolean	checkFile(final String file) {
		return (new File(file).exists());
	}

	/**
	 * checkBoundary
	 * @param r
	 * @return
	 */
	public	static	boolean	checkBoundary(final Rectangle r) {
	
		boolean	big = false;
		// The canvas is inset by one pixel on each side. Returns true when r lies wholly outside
		// it, or when r has no width or height, since an empty Rectangle never intersects.
		final Rectangle canvas = new Rectangle(1, 1, ProjectDefines.CanvasWidth - 2, 598);
	
		if (!canvas.intersects(r)) {
			big = true;
		}
		
		return big;
	}
	
	public	static	void	setToSkipImageLoad(final boolean value) {
		skipImageLoad = value;
	}
}
