/*
 * Box-blurs an image by convolving it with a square kernel of equal weights that sum to one, after
 * first converting it to a packed int RGB or ARGB type. Edge pixels the kernel cannot cover are
 * copied unchanged, and the result wraps a newly created raster.
 */
package com.gallarel.model.image;

import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.WritableRaster;

public class BlurFilter implements ImageFilter {
	
	
	private float[] k = {
		1.0f/9, 1.0f/9, 1.0f/9,
		1.0f/9, 1.0f/9, 1.0f/9,
		1.0f/9, 1.0f/9, 1.0f/9
	};
	private Kernel kernel = new Kernel(3, 3, k);

	public BlurFilter() {}
	
	public BlurFilter(int modFromDefault) {
            if(modFromDefault >= -10 && modFromDefault <= 10) {
                // Width is the rounded half of modFromDefault+11: -10 gives 1 (no blur), 0 gives
                // round(5.5) = 6, and 10 gives round(10.5) = 11.
                int blurWidth = Math.round((modFromDefault + 11) / 2f);
                float[] k = new float[blurWidth*blurWidth];
                for(int i = 0; i < k.length; i++)
                    k[i] = 1f / (float) k.length;
                kernel = new Kernel(blurWidth, blurWidth, k);
            }
	}
	@Override
	public BufferedImage processImage(BufferedImage img) {
		if(img.getType() == BufferedImage.TYPE_3BYTE_BGR) {
			img = convertType(img, BufferedImage.TYPE_INT_RGB);
		}
		else if(img.getType() != BufferedImage.TYPE_INT_ARGB) {
			img = convertType(img, BufferedImage.TYPE_INT_ARGB);
		}
		ConvolveOp sharp = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);

		WritableRaster dst = img.getRaster().createWritableTranslatedChild(0, 0);
		// Passing null makes the op allocate its own destination raster, so the source data is not
		// written.
		dst = sharp.filter(dst, null);
		return new BufferedImage(img.getColorModel(), dst, true, null);
	}
	
	private BufferedImage convertType(BufferedImage src, int type) {
		ColorConvertOp cco = new ColorConvertOp(null);
		BufferedImage dest = new BufferedImage(src.getWidth(), src.getHeight(), type);
		cco.filter(src, dest);
		return dest;
	}

}
