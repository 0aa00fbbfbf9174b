/*
 * Integer codes naming image operations, such as filters, rotations, zoom, crop and opacity. The
 * private constructor prevents instances, so the codes are only used as static constants.
 */
package com.gallarel.util;

public class ImageDefines {
	
	private ImageDefines(){}
	
	public static final int SHARPEN = 1;

	public static final int BLUR = 2;

	public static final int NEGATIVE = 3;

	public static final int DARKEN = 4;

	public static final int BRIGHTEN = 5;

	public static final int GAMMA = 6;

	public static final int EMBOSS = 7;

	public static final int SKETCH = 8;

	public static final int BLACKWHITE = 9;

	public static final int FISHEYE = 10;

	public static final int PAINT = 11;

	public static final int MIRROR = 12;

	public static final int FLIP = 13;

	public static final int FEATHER = 14;

	public static final int SEPIA = 15;
	
	public static final int BLUE = 16;

	public static final int RED = 17;
	
	public static final int COLOR = 18;
	
	/**
	 * A general rotation code is followed by codes for left, right and half-turn rotation.
	 */
	public static final int ROTATE = 19;
	public static final int ROTATELEFT = 20;
	public static final int ROTATERIGHT = 21;
	public static final int ROTATE180 = 22;
	
	public static final int ZOOMIN = 23;
	public static final int ZOOMOUT = 24;
	
								
	/**
	 * Values run consecutively from 1 through 24, then resume at 30 for crop and bounds and at 40
	 * for opacity, so all codes are distinct.
	 */
	public static final int CROP = 30;
	public static final int BOUNDS=31;

	public static final int OPACITY = 40;
}
