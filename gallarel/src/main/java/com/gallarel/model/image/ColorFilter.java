package com.gallarel.model.image;

import java.awt.image.BufferedImage;

/*
 * Converts an image to the shades of a given color, keeping its transparency
 */

public class ColorFilter implements ImageFilter {

	/**
	 * 256 RGB entries, one per gray level: black at 0, the color at 128, white at 255.
	 */
	private int[] cmap = new int[256];

	/**
	 * @param color
	 *            <p>
	 *            The tint as RGB in the low 24 bits; its alpha byte is ignored.
	 *            </p>
	 */
	public ColorFilter(int color) {
		int red = (color >> 16) & 0xFF;
		int green = (color >> 8) & 0xFF;
		int blue = color & 0xFF;

		for (int i = 0; i < 256; i++) {
			int r, g, b;
			if (i < 128) {
				// black to the color
				r = red * i / 128;
				g = green * i / 128;
				b = blue * i / 128;
			} else {
				// the color to white
				r = red + (255 - red) * (i - 128) / 127;
				g = green + (255 - green) * (i - 128) / 127;
				b = blue + (255 - blue) * (i - 128) / 127;
			}
			cmap[i] = (r << 16) | (g << 8) | b;
		}
	}

	/*
	 * Process an image and return a version of it in shades of the color.
	 */
	public BufferedImage processImage(BufferedImage src) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] pixels = src.getRGB(0, 0, w, h, null, 0, w);

		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int r = (p >> 16) & 0xFF;
			int g = (p >> 8) & 0xFF;
			int b = p & 0xFF;
			// gray level from the ITU-R 601 luma weights
			int gray = (r * 77 + g * 150 + b * 29) >> 8;
			pixels[i] = (p & 0xFF000000) | cmap[gray];
		}

		BufferedImage retImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		retImage.setRGB(0, 0, w, h, pixels, 0, w);
		return retImage;
	}

}
