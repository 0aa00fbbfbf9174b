package com.gallarel.model.image;

import com.gallarel.util.ImageDefines;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public class RotateImageFilter{

	private RotateImageFilter(){}
	
	/**
	 * A call that determines the required rotation method to call.
	 * 
	 * @param img the image to rotate
	 * @param dir the constant for rotation direction (20 = -90°, 21 = 90°, 22 = 180°)
	 * @return the rotated image
	 */
	public static BufferedImage processImage(BufferedImage img, int dir){
		return rotateImage(img,dir);
	}
	
	/**
	 * Will rotate an image 
	 */
		private static BufferedImage rotateImage(BufferedImage img, int dir) {
			
		int type = img.getType();
		// RGB-like source types become INT_RGB; every other type, including grayscale, becomes
		// INT_ARGB.
		if(type == BufferedImage.TYPE_INT_RGB || type ==  BufferedImage.TYPE_3BYTE_BGR || type == BufferedImage.TYPE_INT_BGR) type = BufferedImage.TYPE_INT_RGB;
		else type = BufferedImage.TYPE_INT_ARGB;
		int width = img.getWidth();
		int height = img.getHeight();
		BufferedImage dst;
		
		// Quarter turns swap width and height in the target.
		if(dir == ImageDefines.ROTATELEFT || dir == ImageDefines.ROTATERIGHT){
			//rotating the image 90° or -90°
			dst = new BufferedImage(height, width ,type);
		} else {
			//rotating the image 180° or not at all
			dst = new BufferedImage(width, height, type);
		}
		Graphics2D g2 = dst.createGraphics();
		AffineTransform t;
		
		switch (dir) {
		case ImageDefines.ROTATELEFT:
			t = AffineTransform.getRotateInstance(Math.toRadians(-90));
			// The translate applies before the rotation: shifting by -width and then turning -90°
			// maps (x,y) to (y, width-x), inside the height-by-width target.
			t.translate(-width, 0);
			break;
		case ImageDefines.ROTATERIGHT:
			t = AffineTransform.getRotateInstance(Math.toRadians(90));
			// Shifting by -height and then turning 90° maps (x,y) to (height-y, x).
			t.translate(0, -height);
			break;
		case ImageDefines.ROTATE180:
			t = AffineTransform.getRotateInstance(Math.toRadians(180));
			t.translate(-width, -height);
			break;
		default: 
			// Any other dir draws the image unrotated.
			t = AffineTransform.getRotateInstance(Math.toRadians(0));
			break;
		} 
		
		g2.drawImage(img,t,null);
		g2.dispose();
		return dst;
	}
	
}
