package com.gallarel.model.image;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * The InverseGammaFilter returns an image that has had an inverted gamma correction.
 */
public class InverseGammaFilter implements ImageFilter {
	byte[] invertArray = new byte[256];
	double Z = 255.0;
	
	/**
	 * Each level i maps to 255*(i/255)^gamma. Results below rad turn white and the rest black,
	 * e.g. gamma 4.75, rad 3.75: i=100 gives about 3.0 (white), i=110 about 4.7 (black).
	 */
	public InverseGammaFilter(double gamma, double rad) {
		for(int i=0; i<256; i++){
			double value = Z*(Math.pow(i/Z, gamma));
		
			//these act as thresholds, they can be adjusted for input images to produce general results for various images
			if(value < rad){
				// The byte -1 is the bit pattern 0xFF, the full-intensity level.
				invertArray[i] = -1;//turn white
				
			} else{
				invertArray[i] = 0;//turn black
					
			} 
		}
	}
	
	public InverseGammaFilter() {
		double gamma = 4.75;
		double rad = 3.75;
		for(int i=0; i<256; i++){
			double value = Z*(Math.pow(i/Z, gamma));
		
			//these act as thresholds, they can be adjusted for input images to produce general results for various images
			if(value < rad){
				invertArray[i] = -1;//turn white
				
			} else{
				invertArray[i] = 0;//turn black
					
			} 
		
		}
	}
	
	@Override
	public BufferedImage processImage(BufferedImage img) {
		// Indexed images return null because their band values are palette indices, not color
		// levels.
		if(img.getType() == BufferedImage.TYPE_BYTE_INDEXED) return null;
		int []colorData = new int[4];
		int []newColor = new int[4];
		// Same type as the source, so setPixel sees the same band layout.
		BufferedImage dst = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		WritableRaster r = img.getRaster();
		WritableRaster wr = dst.getRaster();
		for(int i=0; i<img.getWidth(); i++){
			for(int j=0; j<img.getHeight(); j++){
				r.getPixel(i,j,colorData);
				newColor[0] = invertArray[colorData[0]];
				newColor[1] = invertArray[colorData[1]];
				newColor[2] = invertArray[colorData[2]];
				newColor[3] = colorData[3];//not changing transparency
				
				wr.setPixel(i, j, newColor);
			}
		}

		return dst;
	}
}
