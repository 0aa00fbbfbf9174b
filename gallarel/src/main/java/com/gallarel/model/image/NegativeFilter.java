/*
 * Inverts each colour channel of an image through a 256-entry lookup table built once in the
 * constructor, keeping the fourth band unchanged, and writes the result into a new image of the
 * same type.
 */
package com.gallarel.model.image;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * The NegativeFilter takes a BufferedImage and inverts the pixel colors
 */
public class NegativeFilter implements ImageFilter {
	byte[] invertArray = new byte[256];
	
	public NegativeFilter(){
		for(int i=0; i<256; i++){
			// Entry i holds 255-i, so 0 maps to 255 and 200 to 55; values above 127 wrap to
			// negative bytes when stored.
			invertArray[i] = (byte)(255-i);
		}		
	}
	
	@Override
	public BufferedImage processImage(BufferedImage img) {
		// Indexed images are not processed; the caller gets null.
		if(img.getType() == BufferedImage.TYPE_BYTE_INDEXED) return null;
		int []colorData = new int[4];
		int []newColor = new int[4];
		BufferedImage dst = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		WritableRaster r = img.getRaster();
		WritableRaster wr = dst.getRaster();
		for(int i=0; i<img.getWidth(); i++){
			for(int j=0; j<img.getHeight(); j++){
				r.getPixel(i,j,colorData);
				// Each channel value, 0 to 255, indexes the table directly.
				newColor[0] = invertArray[colorData[0]];
				newColor[1] = invertArray[colorData[1]];
				newColor[2] = invertArray[colorData[2]];
				newColor[3] = colorData[3];//not changing transparency
				wr.setPixel(i, j, newColor);
			}
		}

		return dst;
	}
}
