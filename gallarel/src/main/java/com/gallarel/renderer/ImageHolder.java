package com.gallarel.renderer;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Holds a thumbnail source image for the image browser and hands it out scaled to a width, keeping
 * its aspect ratio. The last scaled copy is kept, so asking again for the same width costs nothing.
 */
public class ImageHolder {

	private BufferedImage image;
	private BufferedImage scaled;
	private int scaledWidth = -1;

	public ImageHolder(BufferedImage image) {
		this.image = image;
	}

	/**
	 * The image at the given width; the height follows the aspect ratio.
	 */
	public Image getImage(int width) {
		if (width == image.getWidth()) {
			return image;
		}
		if (scaled == null || scaledWidth != width) {
			scaled = ImageToolKit.scaleImage(image, width, Integer.MAX_VALUE, true);
			scaledWidth = width;
		}
		return scaled;
	}
}
