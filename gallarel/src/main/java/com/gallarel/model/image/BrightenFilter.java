/*
 * Brightens an image by passing each of its first three channels through a 256-entry lookup table
 * built from a power curve with exponent 1/gamma, writing into a new image of the same type.
 * TYPE_INT_RGB images go through processImage3, which uses three-element pixel arrays. Other types
 * copy a fourth band through unchanged.
 */
package com.gallarel.model.image;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class BrightenFilter implements ImageFilter {
	private double gamma = 1.3;

	public BrightenFilter() {}

	/**
	 * Values from -10 to 10 map gamma linearly from 1.0, which gives an identity table, to 1.6,
	 * with 0 giving about the default 1.3. Other values keep 1.3.
	 */
	public BrightenFilter(int modFromDefault) {
		if(modFromDefault >= -10 && modFromDefault <= 10)
                    gamma = 1.0 + ((modFromDefault + 10) / 33.333333333333333333333);
	}
	@Override
	public BufferedImage processImage(BufferedImage img) {
		if(img.getType() == BufferedImage.TYPE_INT_RGB) {
			return processImage3(img);
		}
		float Z = 255.0f;
		byte[] rootBrighten = new byte[256];
		for(int i = 0; i < 256; i++)
		{
			// An exponent below one lifts mid tones while 0 and 255 stay fixed. With gamma 1.3, i
			// = 64 gives 255*(64/255)^0.769 ≈ 88.
			double value = Z * Math.pow((double)i / Z, 1 / this.gamma);
			rootBrighten[i] = (byte) value;
		}
		int[] colorData = new int[4];
		int[] newColor = new int[4];
		BufferedImage dst = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());

		WritableRaster r = img.getRaster();
		WritableRaster wr = dst.getRaster();
		for(int i = 0; i < img.getWidth(); i++) {
			for(int j = 0; j < img.getHeight(); j++) {
				r.getPixel(i, j, colorData);
				newColor[0] = rootBrighten[colorData[0]];
				newColor[1] = rootBrighten[colorData[1]];
				newColor[2] = rootBrighten[colorData[2]];
				newColor[3] = colorData[3];
				wr.setPixel(i, j, newColor);
			}
		}
		return dst;
	}
	
	public BufferedImage processImage3(BufferedImage img) {
		
		float Z = 255.0f;
		byte[] rootBrighten = new byte[256];
		for(int i = 0; i < 256; i++)
		{
			double value = Z * Math.pow((double)i / Z, 1 / this.gamma);
			rootBrighten[i] = (byte) value;
		}
		int[] colorData = new int[3];
		int[] newColor = new int[3];
		BufferedImage dst = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());

		WritableRaster r = img.getRaster();
		WritableRaster wr = dst.getRaster();
		for(int i = 0; i < img.getWidth(); i++) {
			for(int j = 0; j < img.getHeight(); j++) {
				r.getPixel(i, j, colorData);
				newColor[0] = rootBrighten[colorData[0]];
				newColor[1] = rootBrighten[colorData[1]];
				newColor[2] = rootBrighten[colorData[2]];
				wr.setPixel(i, j, newColor);
			}
		}
		return dst;
	}
	
	
}
