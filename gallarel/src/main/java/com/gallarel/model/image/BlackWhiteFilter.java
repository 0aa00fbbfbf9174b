/*
 * Turns an image grey by setting red, green and blue of each pixel to one weighted sum of them,
 * writing into a new raster so the source stays unchanged. A fourth band, such as alpha, is copied
 * through as read.
 */
package com.gallarel.model.image;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class BlackWhiteFilter implements ImageFilter {
	
	float delta = 0f;
	
	public BlackWhiteFilter() {
		
	}
        /**
         * Values from -10 to 10 become delta -0.1 to 0.1. Anything else keeps 0, which gives the
         * plain 0.299/0.587/0.114 weights.
         */
        public BlackWhiteFilter(int modFromDefault) {
            if(modFromDefault >= -10 && modFromDefault <= 10)
                delta = (float) modFromDefault / 100f;
	}
	@Override
	public BufferedImage processImage(BufferedImage img) {
		int width = img.getWidth();
		int height = img.getHeight();
		int[] colorData = new int[4];
		// Delta moves weight between blue and red, so the three weights still sum to one. At delta
		// 0.1, a pure red 255 pixel gives (int)(0.399*255) = 101.
		float redValue = 0.299f + delta;
		float greenValue = 0.587f;
		float blueValue = 0.114f - delta;
		WritableRaster r = img.getRaster();
		WritableRaster wr = r.createCompatibleWritableRaster();
		// A grey or palette image has fewer than three bands; its pixels go through getRGB into an
		// ARGB result, so the grey is not bent to the nearest palette colour.
		BufferedImage result = r.getNumBands() < 3 ? new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
				: new BufferedImage(img.getColorModel(), wr, true, null);
		for(int x = 0; x < width; x++) {
			for(int y = 0; y < height; y++) {
				if (r.getNumBands() < 3) {
					int rgb = img.getRGB(x, y);
					int grey = (int) (redValue * ((rgb >> 16) & 0xff)
					                  + greenValue * ((rgb >> 8) & 0xff)
					                  + blueValue * (rgb & 0xff));
					result.setRGB(x, y, (rgb & 0xff000000) | (grey << 16) | (grey << 8) | grey);
					continue;
				}
				r.getPixel(x, y, colorData);
				int intensity = (int) (redValue * colorData[0] 
				                      + greenValue * colorData[1] 
				                      + (blueValue) * colorData[2]);
				colorData[0] = intensity;
				colorData[1] = intensity;
				colorData[2] = intensity;
				wr.setPixel(x, y, colorData);
			}
		}
		return result;
	}

}
