/*
 * Builds a sketch by passing the image through three filters in a fixed order: inverse-gamma
 * thresholding, then colour negation, then BlackWhiteFilter. Each filter receives the output of
 * the one before it.
 */
package com.gallarel.model.image;

import java.awt.image.BufferedImage;

/**
 * The SketchFilter takes a BufferedImage and returns a sketch image.
 */
public class SketchFilter implements ImageFilter {
	
	public SketchFilter() {
		
	}
	
	@Override
	public BufferedImage processImage(BufferedImage img) {
		InverseGammaFilter isf = new InverseGammaFilter();
		NegativeFilter nf = new NegativeFilter();
		BlackWhiteFilter bwf = new BlackWhiteFilter();
		BufferedImage dst = isf.processImage(img);
		BufferedImage neg = nf.processImage(dst);
		dst = null;
		dst = bwf.processImage(neg);
		neg = null;
		return dst;
	}
	
}
