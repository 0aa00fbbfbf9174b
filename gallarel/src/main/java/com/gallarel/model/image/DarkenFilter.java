/*
 * Darkens an image by mapping its first three channels through a 256-entry table of
 * 255*(i/255)^gamma into a new image of the same type, copying the fourth band through.
 */
package com.gallarel.model.image;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class DarkenFilter implements ImageFilter {
	private double gamma = 1.3;

	public DarkenFilter() {}

	public DarkenFilter(int modFromDefault) {
		if(modFromDefault >= -10 && modFromDefault <= 10)
                    gamma = 1.0 + ((modFromDefault + 10) / 33.333333333333333333333);
	}
	@Override
	public BufferedImage processImage(BufferedImage img) {
		
		float Z = 255.0f;
		byte[] rootDarken = new byte[256];
		for(int i = 0; i < 256; i++)
		{
			// An exponent above one pulls mid tones down, so gamma 1.3 maps 64 to about 42. Gamma
			// 1.0, from variation -10, leaves values unchanged.
			double value = Z * Math.pow((double)i / Z, this.gamma);
			rootDarken[i] = (byte) value;
		}
		int[] colorData = new int[4];
		int[] newColor = new int[4];
		BufferedImage dst = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());

		WritableRaster r = img.getRaster();
		WritableRaster wr = dst.getRaster();
		for(int i = 0; i < img.getWidth(); i++) {
			for(int j = 0; j < img.getHeight(); j++) {
				r.getPixel(i, j, colorData);
				newColor[0] = rootDarken[colorData[0]];
				newColor[1] = rootDarken[colorData[1]];
				newColor[2] = rootDarken[colorData[2]];
				newColor[3] = colorData[3];
				wr.setPixel(i, j, newColor);
			}
		}
		return dst;
	}
}
