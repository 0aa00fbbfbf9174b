package com.gallarel.model.image;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class FlipFilter implements ImageFilter {

	@Override
	public BufferedImage processImage(BufferedImage img) {
		WritableRaster r = img.getRaster();
		// Gray and indexed rasters have fewer than three bands, so each pixel's own colour is read
		// from an RGB copy.
		if (r.getNumBands() < 3) {
			r = ImageEffects.drawnIntoRGB(img).getRaster();
		}
		int width = r.getWidth();
		int height = r.getHeight();
		BufferedImage dst;
		int[] colorData;
		// Output is ARGB or RGB depending on whether the source has alpha, and colorData is sized
		// to that band count.
		if(img.getColorModel().hasAlpha()) {
			dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			colorData = new int[4];
			colorData[3] = 255;
		}
		else {
			dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			colorData = new int[3];
		}
		WritableRaster wr = dst.getRaster();
		// Row y goes to ht - y. With height 4, rows 0..3 land on 3..0.
		int ht = height - 1;
		for(int x = 0; x < width; x++) {
			for(int y = 0; y < height; y++) {
				r.getPixel(x, y, colorData);
				wr.setPixel(x, ht-y, colorData);
			}
		}
		return dst;
	}

}
