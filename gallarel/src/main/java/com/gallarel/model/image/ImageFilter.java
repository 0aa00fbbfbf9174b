/*
 * Contract for filters that turn one BufferedImage into another.
 */
package com.gallarel.model.image;

import java.awt.image.BufferedImage;

public interface ImageFilter {	
	public BufferedImage processImage(BufferedImage img);
}
