/*
 * Holds constants shared by the book viewer: the link type codes that BookCommander compares with
 * a link's type property, property key names taken from the resource bundle, two volume levels,
 * and the page transition codes. The private constructor leaves only the static members for use.
 */
package com.gallarel.book;

import com.gallarel.util.Res;

public class BookDefines {
	
	public static final int WebType = 1;	// page objects in relation to current ToolTipType
	public static final int PageType = 2;
	public static final int AudioType = 3;
	public static final int RtfType = 4;
	public static final int VideoType = 5;

	public static final int PortraitType = 10;
	
	private BookDefines() {}
	
	/**
	 * These keys are fetched through Res when the class initializes, so their text comes from the
	 * resource bundle, not from this file.
	 */
	public static final String ToolTipType = Res.get("BookDefines.TYPE");
	public static final String ToolTipLink = Res.get("BookDefines.LINK");
	public static final String FileName = Res.get("BookDefines.FILENAME");
	public static final float FADETOVOLUME = 0.3f;// fader level
	public static final float DEFAULTVOLUME = 0.8f;// background level
	
	/**
	 * Transition codes run from 0 to 15 without gaps; BookCommander maps a missing parent
	 * transition to 0, this cut.
	 */
	public static final int TRANSITION_CUT = 0;
  public static final int TRANSITION_DISSOLVE = 1;
  public static final int TRANSITION_CROSSFADE = 2;
  public static final int TRANSITION_WIPEUP = 3;
  public static final int TRANSITION_WIPEDOWN = 4;
  public static final int TRANSITION_WIPERIGHT = 5;
  public static final int TRANSITION_WIPELEFT = 6;
  public static final int TRANSITION_WIPEOUTCENTER = 7;
  public static final int TRANSITION_WIPECLOCK = 8;
  public static final int TRANSITION_WIPERIGHTDIAG = 9;
  public static final int TRANSITION_BOXIN = 10;
  public static final int TRANSITION_BOXOUT = 11;
  public static final int TRANSITION_RANDOM = 12;
  public static final int TRANSITION_WIPEINCENTER = 13;
  public static final int TRANSITION_WINDOWWIPERLEFT = 14;
  public static final int TRANSITION_WINDOWWIPERRIGHT = 15;
  /**
   * Equals the highest code, so valid codes satisfy 0 <= code <= TRANSITION_MAX.
   */
  public static final int TRANSITION_MAX = 15;
	
}
