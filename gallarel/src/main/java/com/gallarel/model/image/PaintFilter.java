package com.gallarel.model.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Random;

/**
 * The PaintFilter takes a BufferedImage and makes it look painted by large
 * brush-strokes.
 * 
 */
public class PaintFilter implements ImageFilter {
	/**
	 * Reused by every getPixelColor call instead of allocating per pixel.
	 */
	private int[] data;
	int intensity=0;
	public PaintFilter() {
		data = new int[4];
	}
	/**
	 * Paint style amount
	 * @param variation (-10 to 10)
	 */
	public PaintFilter(int variation) {
	data = new int[4];
	// Out-of-range variation leaves intensity at 0.
	if(variation >= -10 && variation <= 10)
		intensity+=variation;
	}

	@Override
	public BufferedImage processImage(BufferedImage img) {
		int w = img.getWidth();
		int h = img.getHeight();
		
		int type = img.getType();
		// A custom type can't be passed to the BufferedImage constructor, so those images are
		// drawn into ARGB.
		if(type == BufferedImage.TYPE_CUSTOM)
			type = BufferedImage.TYPE_INT_ARGB;
		 
		WritableRaster r = img.getRaster();
		
		BufferedImage n = new BufferedImage(w,h,type);
		
		Graphics2D g2 = n.createGraphics();
		
		// The original is copied first and the strokes are drawn over it.
		g2.drawImage(img,0,0,null);
		// One stroke per 5% of the pixels, e.g. 200x100 gives 1000 strokes.
		int sizeNum = (int)(w*h*0.05f);
		
		//Needed for scaling brush size
		float ratio = (h/600f);
		// E.g. intensity 0 with h=1200: round(10*2) = 20.
		int styleMax = Math.round(((intensity+30) / 3.0f) * ratio);
		
		// Set the minimum size of any brush strokes
		if(styleMax < 5){
			styleMax = 5;
		}
		Random rand = new Random();
		
		for(int i = 0; i < sizeNum; i++){
			//take a random point on each image then do a line at that point
			int x = rand.nextInt(w-1);
			int y = rand.nextInt(h-1);
		//determine size then do the appropriate line
			int scale = rand.nextInt(styleMax) + 1;
			Color c = getPixelColor(r,x,y);
			g2.setColor(c);
			
			//does the correct brush type based on the intensity value
			if(intensity <= 0){
				//one-sided strokes (like /)
				g2.drawLine(x-scale,y+scale,x+scale,y-scale);
			} else if(intensity >= 5){
				//two-sided strokes (like X)
				g2.drawLine(x+scale,y+scale,x-scale,y-scale);
				g2.drawLine(x-scale,y+scale,x+scale,y-scale);
			} else{
				//randomly choose between the two one-sided directions
				if(rand.nextBoolean()){
					g2.drawLine(x-scale,y+scale,x+scale,y-scale);
				} else{
					g2.drawLine(x+scale,y+scale,x-scale,y-scale);
				}
			
			}

		}
		return n;
	}

	public Color getPixelColor(WritableRaster r, int x, int y) {
		r.getPixel(x, y, data);
		// One band gives an opaque gray and three bands an opaque color; otherwise the fourth band is used as alpha.
		if (r.getNumBands() == 1) {
			return new Color(data[0], data[0], data[0]);
		} else if (r.getNumBands() == 3) {
			return new Color(data[0], data[1], data[2]);
		} else
			return new Color(data[0], data[1], data[2], data[3]);
	}

}
