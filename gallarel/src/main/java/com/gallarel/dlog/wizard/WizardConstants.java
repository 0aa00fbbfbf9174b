/*
 * Holds the string keys that wizard pages use to read and write entries in the shared wizard data
 * map, so separate pages agree on the same names.
 */
package com.gallarel.dlog.wizard;

public interface WizardConstants {
	
	/**
	 * Indexed keys are built by appending a 1-based number; for example, PAGEKEY + 3 is "Page:3".
	 * SVGWelcome.getPageNumbers scans these keys until one has no value.
	 */
	public static final String PAGEKEY = "Page:";
	public static final String ORDERKEY = "Order:";
	
	/**
	 * Several values are control names ending in RadioButton or Radio; SVGWelcome stores
	 * Boolean.TRUE under a key of the same form.
	 */
	public static final String PHOTOCOVER = "PhotoRadioButton";
	public static final String NONPHOTOCOVER = "NonPhotoRadioButton";
	public static final String SPINECOLOR = "SpineColor";
	public static final String SPINETEXTKEY = "SpineText";
	public static final String NOSPINETEXT = "NoSpineText";
	public static final String SPINETEXT_BLACK = "SpineBlackText";
	public static final String SPINETEXT_WHITE = "SpineWhiteText";
	public static final String SPINEFONT = "SpineFont";
	public static final String SPINEFONTSIZE = "SpineFontSize";
	public static final String IMAGEQUALITY = "Quality";
	public static final String IMAGERESOLUTION = "Resolution";
	
	public static final String OUTPUTNAME_KEY = "fileName";
	/**
	 * The same string that SVGWelcome uses literally for the output folder File.
	 */
	public static final String OUTPUTDIR_KEY = "OutputDir";

	public static final String CALENDAR_2PAGE = "Calendar_2PageOption";
	public static final String CALENDAR_1PAGE = "Calendar_1PageOption";
	
	public static final String DVD_BURN = "dvdBurnRadio";
	public static final String DVD_ISO = "dvdIsoRadio";
	public static final String BURNERINFO = "deviceInfo";
	public static final String BURNSPEED = "speedInKbps";
	public static final String VERIFYDISC = "verifyCheck";
	public static final String ERASEDISC = "eraseDiscKey";
	public static final String DVD_LOOP = "loopDVDRB";
	public static final String DVD_NOLOOP = "playOnceRB";
	public static final String DVDSLIDETIME = "waitDVDCombo";
	
	public static final String CD_BURN = "cdBurnRadio";
	public static final String CD_ISO = "cdIsoRadio";
	
	public static final String MOVIE_HIGH = "movieHighRadio";
	public static final String MOVIE_MEDIUM = "movieMediumRadio";
	public static final String MOVIE_WEB = "movieWebRadio";
	public static final String MOVIE_IPOD = "movieiPodRadio";
	public static final String MOVIESLIDETIME = "waitMovieCombo";
	
	public static final String JPEG_IMAGE_CHOICE = "JpegRadioButton";
	public static final String PNG_IMAGE_CHOICE = "PngRadioButton";

}//end interface
