package com.gallarel.model.image;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class MirrorFilter implements ImageFilter {

	@Override
	public BufferedImage processImage(BufferedImage img) {
		WritableRaster r = img.getRaster();
		// Gray and indexed rasters have fewer than three bands, so each pixel's own colour is read
		// from an RGB copy.
		if (r.getNumBands() < 3) {
			r = ImageEffects.drawnIntoRGB(img).getRaster();
		}
		BufferedImage dst;
		int[] colorData;
		int width = r.getWidth();
		int height = r.getHeight();
		// The output is always INT_ARGB or INT_RGB, chosen by whether the source has alpha.
		if (img.getColorModel().hasAlpha()){
			dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			colorData = new int[4];
			// Opaque default; getPixel overwrites it with the source alpha.
			colorData[3]=255;
		}else{
			dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			colorData = new int[3];
		}

		WritableRaster wr = dst.getRaster();
		int wid=width-1;
		for(int y=0;y<height;y++){
			for(int x=0;x<width;x++){
				 r.getPixel(x,y,colorData);
				 // Column x lands at width-1-x; rows keep their order.
				 wr.setPixel(wid-x,y,colorData);
			}
		}
		
	
		return dst;
	}

}
