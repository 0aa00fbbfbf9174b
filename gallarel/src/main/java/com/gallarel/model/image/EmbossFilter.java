/*
 * Embosses an image by convolving its raster with a 3x3 kernel whose only non-zero weights sit on
 * one diagonal, then wrapping the result with the source colour model. If the convolution throws,
 * the error is logged and a copy of the source is returned instead.
 */
package com.gallarel.model.image;

import com.gallarel.util.ErrorHandler;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.WritableRaster;

public class EmbossFilter implements ImageFilter{

	public float[] k = {
			-2, 0, 0,
			0, 1, 0,
			0, 0, 2
	};
	public Kernel kernel = new Kernel(3, 3, k);
	
	public EmbossFilter() {}
        public EmbossFilter(int variation) {
            if(variation < -10 || variation > 10)
                return;
            // The corner weights move by variation/10 in opposite directions and the centre stays
            // 1, so the kernel still sums to one and flat regions keep their value. Variation 10
            // gives -3 and 3, and -10 gives -1 and 1.
            k[0] = -2 - ((float) variation / 10f);
            k[8] = 2 + ((float) variation / 10f);
            kernel = new Kernel(3, 3, k);
        }
	@Override
	public BufferedImage processImage(BufferedImage img) {
		ConvolveOp emboss = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
		WritableRaster src = img.getRaster();
		WritableRaster dst = src.createCompatibleWritableRaster();
                try {
                    dst = emboss.filter(src, dst);
                }
                catch(Exception ex) {
                    // If there is an error performing emboss on broken or unsupported
                    // images, just return a copy of the original
                    ErrorHandler.logError(ex);
                    return deepCopy(img);
                }
                return new BufferedImage(img.getColorModel(), dst, img.getColorModel().isAlphaPremultiplied(), null);
	}
        private BufferedImage deepCopy(BufferedImage bi) {
            ColorModel cm = bi.getColorModel();
            boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
            WritableRaster raster = bi.copyData(null);
            return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
        }
}
