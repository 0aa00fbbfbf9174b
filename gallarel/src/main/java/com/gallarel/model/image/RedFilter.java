/*
 * Builds a 256-entry palette that ramps from black through three reds to white, then recolors an
 * image by reducing it to 8-bit gray and looking each gray level up in that palette. The
 * constructor fills colorModel and processImage only reads it, so one instance can filter many
 * images.
 */
package com.gallarel.model.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;

/*
 * Converts an image to the shades of a color
 */

public class RedFilter implements ImageFilter {

	/**
	 * Each instance keeps its own palette, built from the shadow strength it was constructed with.
	 */
	private IndexColorModel colorModel;

	public RedFilter() {
		this(0);
	}

	/**
	 * @param shadowStrength
	 *            <p>
	 *            Specifies the strength of the shadows.
	 *            The default strength is 0.
	 *            </p>
	 */
	public RedFilter(int shadowStrength) {
		// Each component must stay within 0–255 or the Color constructor throws
		// IllegalArgumentException, so shadowStrength works from -57 (darkRed's red) to 24
		// (darkRed's green and blue).
		Color lightRed = new Color(255, 196 - shadowStrength, 196
				- shadowStrength);
		Color mediumRed = new Color(173, 125 - shadowStrength, 125
				- shadowStrength);
		Color darkRed = new Color(57 + shadowStrength, 24 - shadowStrength, 24
				- shadowStrength);

		Color[] colors = { Color.black, darkRed, mediumRed, lightRed,
				Color.white };

		/* default strength: 4 segments and an equal number of entries each */
		float[] strengths = new float[] { 1f, 1f, 1f, 1f };

		float[] strength_shade = new float[strengths.length];
		System.arraycopy(strengths, 0, strength_shade, 0, strengths.length);

		float total = 0f;
		for (int i = 0; i < strength_shade.length; i++) {
			// Turns each weight into a share of the 256 entries: 1/4 × 256 = 64, so four segments
			// of 64 fill the table exactly.
			strength_shade[i] /= 4;
			strength_shade[i] *= 256;
			strength_shade[i] = (int) strength_shade[i];
			total += strength_shade[i];
		}
		// Truncation can leave entries uncovered, and the remainder goes to the last segment so
		// the segments reach 256.
		if (total < 256) {
			strength_shade[strength_shade.length - 1] += 256 - total;
		}

		int[] cmap = new int[256];

		int start = 0;
		int stop = 0;

		for (int i = 0; i < strength_shade.length; i++) {
			stop = start + (int) strength_shade[i];
			Color startColor = colors[i];
			Color endColor = colors[i + 1];
			int startRGB = startColor.getRGB();
			int endRGB = endColor.getRGB();
			int startRed = (startRGB >> 16) & 0xFF;
			int startGreen = (startRGB >> 8) & 0xFF;
			int startBlue = (startRGB) & 0xFF;
			int endRed = (endRGB >> 16) & 0xFF;
			int endGreen = (endRGB >> 8) & 0xFF;
			int endBlue = (endRGB) & 0xFF;
			float incRed = endRed - startRed;
			float incGreen = endGreen - startGreen;
			float incBlue = endBlue - startBlue;
			// Dividing by count − 1 makes the last entry land on endColor; for example, red rises
			// 57/63 per entry from black to darkRed. A one-entry segment skips this, which avoids
			// dividing by zero.
			if (strength_shade[i] > 1) {
				incRed /= (strength_shade[i] - 1);
				incGreen /= (strength_shade[i] - 1);
				incBlue /= (strength_shade[i] - 1);
			}
			int red = 0;
			int green = 0;
			int blue = 0;
			for (int j = 0; j < strength_shade[i]; j++) {
				cmap[start + j] = (0xFF << 24) | (startRed + (int) (j * incRed)) << 16
						| (startGreen + (int) (j * incGreen)) << 8
						| (startBlue + (int) (j * incBlue));
			}
			start = stop;
		}

		colorModel = new IndexColorModel(8, 256, cmap, 0, false, -1,
				DataBuffer.TYPE_BYTE);
	}

	/*
	 * Process an image and return a "red" version of it.
	 */
	public BufferedImage processImage(BufferedImage src) {
		BufferedImage colord;

		// The gray byte of each pixel becomes its palette index, so gray 0 maps to black and 255
		// to white.
		if (src.getType() == BufferedImage.TYPE_BYTE_GRAY) {
			colord = src;
		} else {
			colord = new BufferedImage(src.getWidth(), src.getHeight(),
					BufferedImage.TYPE_BYTE_GRAY);
			Graphics2D g2d = colord.createGraphics();
			g2d.drawImage(src, 0, 0, null);
			g2d.dispose();
		}

		// Pairs the palette with the gray raster without copying pixels; for gray input, this is
		// src's own raster.
		BufferedImage tempImage = new BufferedImage(colorModel, colord
				.getRaster(), true, null);
		BufferedImage retImage = new BufferedImage(src.getWidth(), src
				.getHeight(), BufferedImage.TYPE_INT_ARGB);

		// Drawing into a fresh ARGB image resolves the indices to real colors, so the result does
		// not share the gray raster.
		Graphics2D graphics = retImage.createGraphics();
		graphics.drawImage(tempImage, 0, 0, null);
		graphics.dispose();
		tempImage.flush();

		return retImage;
	}

}
