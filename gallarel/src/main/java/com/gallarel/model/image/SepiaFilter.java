/*
 * Recolors an image in sepia tones by reducing it to 8-bit gray and using each gray level as an
 * index into a 256-entry palette. The palette runs from black through dark, medium and light sepia
 * to white. It is built once in the constructor, and every processImage call after that reuses it.
 */
package com.gallarel.model.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;

/*
 * Filter: Converts a full-color image into sepia
 */

public class SepiaFilter implements ImageFilter {

	/**
	 * Each instance keeps its own palette, built from the shadow strength it was constructed with.
	 */
	private IndexColorModel colorModel;

	public SepiaFilter() {
		this(0);
	}

	/**
	 * @param shadowStrength
	 *            <p>
	 *            Specifies the strength of the shadows.
	 *            The default strength is 0.
	 *            </p>
	 */
	public SepiaFilter(int shadowStrength) {
		// The Color constructor throws IllegalArgumentException for components outside 0–255,
		// which limits shadowStrength to -30 (lightSepia's red) through 141 (mediumSepia's green).
		// Unlike the light shade, the dark shade brightens as the strength grows.
		Color lightSepia = new Color(225 - shadowStrength,
				204 - shadowStrength, 188 - shadowStrength);
		Color mediumSepia = new Color(182 - shadowStrength,
				141 - shadowStrength, 103 + shadowStrength);
		Color darkSepia = new Color(111 + shadowStrength,
				79 + shadowStrength, 49 + shadowStrength);

		Color[] colors = { Color.black, darkSepia, mediumSepia, lightSepia,
				Color.white };

		/* default strength: 4 segments and an equal number of entries each */
		float[] strengths = new float[] { 1f, 1f, 1f, 1f };

		float[] strength_shade = new float[strengths.length];
		System.arraycopy(strengths, 0, strength_shade, 0, strengths.length);

		float total = 0f;
		for (int i = 0; i < strength_shade.length; i++) {
			// Each weight of 1 becomes 1/4 × 256 = 64 entries, truncated to a whole count.
			strength_shade[i] /= 4;
			strength_shade[i] *= 256;
			strength_shade[i] = (int) strength_shade[i];
			total += strength_shade[i];
		}
		// Adds any entries lost to truncation to the final segment, so the last ramp ends at index
		// 255.
		if (total < 256) {
			strength_shade[strength_shade.length - 1] += 256 - total;
		}

		int[] cmap = new int[256];

		int start = 0;
		int stop = 0;

		for (int i = 0; i < strength_shade.length; i++) {
			// Each segment fills indices start to stop − 1, blending colors[i] into colors[i + 1];
			// this is why colors holds one more entry than the segments.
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
			// With 64 entries, the step is the color difference divided by 63, so entry 63 equals
			// endColor. A single-entry segment keeps the whole difference but writes only j = 0.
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
	 * Process an image and return a "sepia" version of it.
	 */
	public BufferedImage processImage(BufferedImage src) {
		BufferedImage colord;

		// Input that is already gray is used as is; any other type is drawn onto a gray image
		// first.
		if (src.getType() == BufferedImage.TYPE_BYTE_GRAY) {
			colord = src;
		} else {
			colord = new BufferedImage(src.getWidth(), src.getHeight(),
					BufferedImage.TYPE_BYTE_GRAY);
			Graphics2D g2d = colord.createGraphics();
			g2d.drawImage(src, 0, 0, null);
			g2d.dispose();
		}

		// Reads the gray bytes as palette indices through colorModel; no pixel data is copied
		// here.
		BufferedImage tempImage = new BufferedImage(colorModel, colord
				.getRaster(), true, null);
		BufferedImage retImage = new BufferedImage(src.getWidth(), src
				.getHeight(), BufferedImage.TYPE_INT_ARGB);

		// Rendering onto the ARGB image converts the indices to sepia colors, and the result is
		// independent of the input raster.
		Graphics2D graphics = retImage.createGraphics();
		graphics.drawImage(tempImage, 0, 0, null);
		graphics.dispose();
		tempImage.flush();

		return retImage;
	}

}
