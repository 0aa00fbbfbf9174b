/*
 * Applies a fixed gamma of 1.5 by mapping each of the first three channels through a table built
 * once in the constructor, writing a new image of the same type and copying the fourth band
 * through. Indexed-palette images return null instead.
 */
package com.gallarel.model.image;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class GammaFilter implements ImageFilter {
	byte[] invertArray = new byte[256];
	double Z = 255.0;
	
	public GammaFilter() {
		double gamma = 1.5;
		for(int i = 0; i < 256; i++)
		{
			// An exponent of 1/1.5 lifts mid tones: 64 maps to about 101.
			double value = Z * Math.pow(((double)i / Z), (1 / gamma));
			invertArray[i] = (byte) (int) value;
		}
	}
	@Override
	public BufferedImage processImage(BufferedImage img) {
			if(img.getType() == BufferedImage.TYPE_BYTE_INDEXED) 
				return null;
			int[] colorData = new int[4];
			int[] newColor = new int[4];
			BufferedImage dst = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());

			WritableRaster r = img.getRaster();
			WritableRaster wr = dst.getRaster();
			for(int i = 0; i < img.getWidth(); i++) {
				for(int j = 0; j < img.getHeight(); j++) {
					r.getPixel(i, j, colorData);
					newColor[0] = invertArray[colorData[0]];
					newColor[1] = invertArray[colorData[1]];
					newColor[2] = invertArray[colorData[2]];
					newColor[3] = colorData[3];
					wr.setPixel(i, j, newColor);
				}
			}
			return dst;
		}
}
