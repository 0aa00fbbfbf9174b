package com.gallarel.util;

import java.awt.image.BufferedImage;

/**
 * Soft-edged masks for shadows and feathered images.
 */
public class ShadowUtils
{
	private ShadowUtils() {}

	/**
	 * Returns a white ARGB image whose alpha is full inside and falls to nothing at the edges.
	 * The fade band is blurRatio of the shorter side, e.g. 0.05 of a 400 x 200 image fades over
	 * the outer 10 pixels. Drawn with AlphaComposite.DstIn, it softens another image's edges.
	 */
	public static BufferedImage makeImageMask(int width, int height, float blurRatio)
	{
		BufferedImage mask = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		float band = blurRatio * Math.min(width, height);

		// The alpha across a row and down a column are computed once; a pixel's alpha is their
		// product, so the corners fade along both edges.
		float[] alphaX = edgeRamp(width, band);
		float[] alphaY = edgeRamp(height, band);
		int[] row = new int[width];
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int a = Math.round(255f * alphaX[x] * alphaY[y]);
				row[x] = (a << 24) | 0x00FFFFFF;
			}
			mask.setRGB(0, y, width, 1, row, 0, width);
		}
		return mask;
	}

	/**
	 * Alpha along one side: 1 in the middle, falling linearly to 0 over band pixels at each end.
	 * A band under one pixel leaves every value at 1.
	 */
	private static float[] edgeRamp(int length, float band)
	{
		float[] ramp = new float[length];
		for (int i = 0; i < length; i++)
		{
			// Distance from the nearer end, measured to the pixel's centre.
			float d = Math.min(i, length - 1 - i) + 0.5f;
			ramp[i] = band < 1f ? 1f : Math.min(1f, d / band);
		}
		return ramp;
	}
}
