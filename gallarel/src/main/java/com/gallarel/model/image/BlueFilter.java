/*
 * Recolours an image in blue tones: the constructor builds a 256-entry palette running from black
 * through three blue shades to white, and processImage turns pixels into gray bytes, reads each
 * byte as a palette index, and copies the result into a separate ARGB image.
 */
package com.gallarel.model.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;

public class BlueFilter implements ImageFilter {
	  /**
	   * Each instance keeps its own palette, built from the level it was constructed with.
	   */
	  private IndexColorModel colorModel;
	  public BlueFilter() {
		  this(0);
	  }
	  /**
	   * level is added to the blue of each middle stop, and Color rejects components outside 0 to
	   * 255, so level must lie between -47 and 19.
	   */
	  public BlueFilter(int level) {
		    Color[] colors = {
		    		Color.black,
		    		new Color(31, 33, 47 + level),
		    		new Color(90, 91, 108 + level),
		    		new Color(200, 202, 236+level),
		    		Color.white
		    };
		    float[] divisions = new float[] { 1, 1, 1, 1 };
		    float[] size = new float[divisions.length];
		    System.arraycopy(divisions, 0, size, 0, divisions.length);
		    float total = 0;
		    // Each of the four equal divisions becomes 256 / 4 = 64 palette entries, truncated to
		    // whole entries.
		    for (int i = 0; i < size.length; i++) {
		      size[i] /= divisions.length;
		      size[i] *= 256;
		      size[i] = (int) size[i];
		      total += size[i];
		    }
		    // The last segment takes any entries lost to truncation so the sizes add up to 256;
		    // here 4 × 64 already does.
		    if (total < 256)
		      size[size.length - 1] += (256 - total);
		    float[] nRange = size;
		    int[] cmap = new int[256];
		    Color c0, c1;
		    int base = 0, limit = 0, argb0, argb1, red0, green0, blue0;
		    int red1, green1, blue1;
		    for (int i = 0; i < nRange.length; i++) {
		      limit += nRange[i];
		      c0 = colors[i];
		      c1 = colors[i + 1];
		      argb0 = c0.getRGB();
		      argb1 = c1.getRGB();
		      red0 = (argb0 >> 16) & 0xFF;
		      green0 = (argb0 >> 8) & 0xFF;
		      blue0 = argb0 & 0xFF;
		      red1 = (argb1 >> 16) & 0xFF;
		      green1 = (argb1 >> 8) & 0xFF;
		      blue1 = argb1 & 0xFF;
		      float dRed = red1 - red0;
		      float dGreen = green1 - green0;
		      float dBlue = blue1 - blue0;
		      // Dividing by n - 1 puts a segment's final entry on the next stop. For example, from
		      // black to (31, 33, 47) over 64 entries, red steps by 31/63 and reaches 31 at j =
		      // 63.
		      if (nRange[i] > 1) {
		        dRed /= (nRange[i] - 1);
		        dGreen /= (nRange[i] - 1);
		        dBlue /= (nRange[i] - 1);
		      }
		      int rr = 0, gg = 0, bb = 0;
		      for (int j = 0; j < nRange[i]; j++) {
		        cmap[base + j] = (0xff << 24) | ((red0 + (int) (dRed * j)) << 16)
		            | ((green0 + (int) (dGreen * j)) << 8) | (blue0 + (int) (dBlue * j));
		             
		      }
		      base = limit;
		    }
		    colorModel = new IndexColorModel(8, 256, cmap, 0, false, -1, DataBuffer.TYPE_BYTE);
	  }
	  public BufferedImage processImage(BufferedImage src) {
		    /* convert src to TYPE_BYTE_GRAY */
		    if (src.getType() != BufferedImage.TYPE_BYTE_GRAY) {
		      BufferedImage grayImage = new BufferedImage(src.getWidth(), src.getHeight(),
		          BufferedImage.TYPE_BYTE_GRAY);
		      Graphics2D g2 = grayImage.createGraphics();
		      g2.drawImage(src, 0, 0, null);
		      g2.dispose();
		      src = grayImage;
		    }
		    // The gray raster is reused, so each gray byte is read as an index into the palette.
		    BufferedImage dest = new BufferedImage(colorModel, src.getRaster(), true, null);
		    // Drawing into a new ARGB image gives a result that no longer shares the gray raster.
		    BufferedImage blueImg = new BufferedImage(src.getWidth(), src.getHeight(),
		        BufferedImage.TYPE_INT_ARGB);
		    Graphics2D g2 = blueImg.createGraphics();
		    g2.drawImage(dest, 0, 0, null);
		    g2.dispose();
		    dest.flush();
		    return blueImg;
	  }
}
