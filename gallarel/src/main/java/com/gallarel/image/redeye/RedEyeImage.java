package com.gallarel.image.redeye;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * This is an image encapsulation class as a convenience.
 * 
 * It also supports direct display and certain operations and properties.
 * 
 */
public class RedEyeImage {

	/**
	 * This is the backing image
	 */
	BufferedImage image;

	/**
	 * Constructs an image from another image
	 * 
	 * @param image
	 */
	public RedEyeImage(BufferedImage image) {
		this.image = image;
	}

	/**
	 * Returns a cloned RedEyeImage
	 * 
	 * @return the clone
	 */
	public RedEyeImage cloneImage() {

		/*
		 * Create image buffer
		 */
		BufferedImage clonedBuffer = new BufferedImage(this.getWidth(), this.getHeight(), image.getType());

		/*
		 * Set the data
		 */
		clonedBuffer.setData(image.getRaster());

		/*
		 * Create Image
		 */
		return new RedEyeImage(clonedBuffer);
	}

	/**
	 * Returns the width of the image
	 * 
	 * @return image width
	 */
	int getWidth() {
		return image.getWidth();
	}

	/**
	 * Returns the height of the image
	 * 
	 * @return image height
	 */
	int getHeight() {
		return image.getHeight();
	}

	/**
	 * Merges in a mask of data
	 * 
	 * @param mask
	 * @param channel
	 */
	final void mergeMask(boolean[][][] mask, int channel) {

		int xm = mask.length;
		// An empty mask throws here, because mask[0] is read before any size check.
		int ym = mask[0].length;

		BufferedImage toFill = this.image;

		for (int x = xm - 1; x >= 0; x--) {
			for (int y = ym - 1; y >= 0; y--) {
				// A set flag in the chosen channel paints black and a clear one white. The mask is
				// indexed [x][y][channel] and must be no larger than the image.
				toFill.setRGB(x, y, mask[x][y][channel] ? 0 : 0xFFFFFF);
			}
		}
	}

	/**
	 * Functionality alias
	 * 
	 * @param x
	 * @param y
	 * @param rgb
	 */
	void putPixel(int x, int y, int[] rgb) {
		setPixel(x, y, rgb);
	}

	/**
	 * Safe set for int[]
	 * 
	 * Only uses the first three ints.
	 * 
	 * @param x
	 * @param y
	 * @param rgb
	 */
	void setPixel(int x, int y, int[] rgb) {
		// Do bounds check
		if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
			return;
		}

		// construct
		int argb = (rgb[0] * 256 * 256 + rgb[1] * 256 + rgb[2]);

		// Packed as red*65536 + green*256 + blue, so {255, 128, 0} gives 0xFF8000. Components are
		// expected in 0..255, since a larger value carries into the next byte. No alpha bits are
		// set.
		image.setRGB(x, y, argb);
	}

	/**
	 * Safe set
	 * 
	 * @param x
	 * @param y
	 * @param rgb
	 */
	void setPixel(int x, int y, int rgb) {
		// Do bounds check
		if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
			return;
		}
		image.setRGB(x, y, rgb);
	}

	/**
	 * Fetches a particular row
	 * 
	 * @param y
	 *            , row number
	 * @param row
	 *            , vector
	 */
	void getRow(int y, double[] row) {
		for (int i = 0; i < row.length; i++) {
			// Only the red component is read, so the image is treated as grey. Indexes past the
			// image edge read 255.
			row[i] = getPixel(i, y)[0];
		}
	}

	/**
	 * Fetches a particular column
	 * 
	 * @param x
	 *            , column number
	 * @param row
	 *            , vector
	 */
	void getColumn(int x, double[] row) {
		for (int i = 0; i < row.length; i++) {
			row[i] = getPixel(x, i)[0];
		}
	}

	/**
	 * Puts a particular row
	 * 
	 * @param y
	 *            , row number
	 * @param row
	 *            , vector
	 */
	void putRow(int y, double[] row) {
		for (int i = 0; i < row.length; i++) {
			int rgb[] = new int[3];
			// The value is truncated toward zero and written to all three components, giving a
			// grey pixel.
			rgb[0] = (int) row[i];
			rgb[1] = (int) row[i];
			rgb[2] = (int) row[i];
			setPixel(i, y, rgb);
		}
	}

	/**
	 * Puts a particular column
	 * 
	 * @param x
	 *            , column number
	 * @param row
	 *            , vector
	 */
	void putColumn(int x, double[] row) {
		for (int i = 0; i < row.length; i++) {
			int rgb[] = new int[3];
			rgb[0] = (int) row[i];
			rgb[1] = (int) row[i];
			rgb[2] = (int) row[i];
			setPixel(x, i, rgb);
		}
	}

	/**
	 * Returns the integer RGB (without alpha) of the pixel at (x,y)
	 * 
	 * @param x
	 * @param y
	 * @return the RGB value, or white if out of bounds
	 */
	int getInt(int x, int y) {
		// do bounds check
		if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
			return 0xFFFFFF;
		}

		// Alpha is masked off, so only the 24 RGB bits are returned.
		return image.getRGB(x, y) & 0xFFFFFF;
	}

	/**
	 * Returns the RGB of the pixel as an integer triplet at (x,y)
	 * 
	 * @param x
	 * @param y
	 * @return an int array containing the rgb pixel, or white if out of bounds.
	 */
	int[] getPixel(int x, int y) {

		// Starts as white, which is returned unchanged for out-of-range coordinates.
		int[] rgb = new int[3];
		rgb[0] = 255;
		rgb[1] = 255;
		rgb[2] = 255;

		// do bounds check
		if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
			return rgb; // white
		}

		// For 0xFF8040C0 the shifts below yield red 128, green 64 and blue 192.
		int argb = image.getRGB(x, y);
		int alpha = (argb >> 24) & 0xff;
		int red = (argb >> 16) & 0xff;
		int green = (argb >> 8) & 0xff;
		int blue = (argb >> 0) & 0xff;

		rgb[0] = red;
		rgb[1] = green;
		rgb[2] = blue;

		return rgb;
	}

	/**
	 * Displays an image.
	 */
	void display() {
		this.display(image, "");
	}

	static void display(final BufferedImage image, String title) {
		final JFrame frame = new JFrame("");
		// Closing this window ends the whole JVM, not just the frame.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JScrollPane displayPane = new JScrollPane(new JLabel(new ImageIcon(image)));
		displayPane.setPreferredSize(new Dimension(640, 480));
		frame.getContentPane().add(displayPane);
		// A null title leaves the frame with its empty title.
		if (title != null) {
			frame.setTitle(title);
		}
		frame.pack();
		// The frame is positioned and shown on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		});
	}

}
