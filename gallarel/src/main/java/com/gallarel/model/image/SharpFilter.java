/*
 * Sharpens an image by convolving it with a 3x3 kernel. The image is first converted to an integer
 * RGB or ARGB type. The result is a new image that shares the converted image's colour model.
 */
package com.gallarel.model.image;

import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.WritableRaster;

/**
 * The SharpFilter takes a BufferedImage and sharpens
 * its edges.
 * 
 *
 */
public class SharpFilter implements ImageFilter {
	/**
	 * The centre weight 4.0 plus four neighbours of -0.75 sum to 1, so flat areas keep their
	 * brightness.
	 */
	private float k[] = { 0, -0.75f, 0, -0.75f, 4.0f, -0.75f, 0, -0.75f, 0 };
	private Kernel kernel = new Kernel(3, 3, k);
	
	public SharpFilter(){
	}
	/**
	 * Create a sharper image than the default
	 * @param modFromDefault value from -10 to 10 (higher means sharper)
	 */
public SharpFilter(int modFromDefault){
	
		// A value outside -10 to 10 leaves the default kernel in place.
		if(modFromDefault < -10 || modFromDefault > 10)
			return;
		
		// The centre weight is (mod+12)/3 and each neighbour is -(centre-1)/4, so the weights
		// still sum to 1. Mod 0 gives 4.0 and -0.75, the default. Mod 10 gives about 7.33 and
		// -1.58.
		float sharpVal = (modFromDefault +12) / 3.0f;
		k[4] = sharpVal;
		k[1] = k[3] = k[5] = k[7] = -(sharpVal - 1) / 4.0f;
		kernel = new Kernel(3,3,k);
	}

	@Override
	public BufferedImage processImage(BufferedImage img) {
		// 3-byte BGR becomes INT_RGB. Every other type except INT_ARGB becomes INT_ARGB, and that
		// includes INT_RGB.
		if (img.getType() == BufferedImage.TYPE_3BYTE_BGR) {
			img = convertType(img, BufferedImage.TYPE_INT_RGB);
		} else if (img.getType() != BufferedImage.TYPE_INT_ARGB) {
			img = convertType(img, BufferedImage.TYPE_INT_ARGB);
		}

		ConvolveOp sharp = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
		// With a null destination, filter allocates a new raster, so the converted image is left
		// untouched. EDGE_NO_OP copies the one-pixel border unchanged.
		WritableRaster dst = img.getRaster().createWritableTranslatedChild(0, 0);
		dst = sharp.filter(dst, null);

		return new BufferedImage(img.getColorModel(), dst, true, null);
	}

	private BufferedImage convertType(BufferedImage src, int type) {
		ColorConvertOp cco = new ColorConvertOp(null);
		BufferedImage dest = new BufferedImage(src.getWidth(), src.getHeight(),
				type);
		cco.filter(src, dest);
		return dest;
	}
}
