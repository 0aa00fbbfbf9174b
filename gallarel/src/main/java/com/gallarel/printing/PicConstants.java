package com.gallarel.printing;

/**
 * PicConstants -- a number of constants used by the printing API 
 */
public interface PicConstants {

	// Printer Type
	int PIC_PRINTERTYPE_INKJET			= 1;
	int PIC_PRINTERTYPE_LFP				= 2;
	int PIC_PRINTERTYPE_LASER			= 3;
	int PIC_PRINTERTYPE_DYESUBLIMATION	= 4;
	int PIC_PRINTERTYPE_OTHER			= 99;

	// Printer capability
	int PIC_PRINTERTYPE_NONCDPRINTABLE	= 0;
	/**
	 * Together with NONCDPRINTABLE, this forms the 0/1 flag held in
	 * PicPrinterValues.lPrinterTypeCD.
	 */
	int PIC_PRINTERTYPE_CDPRINTABLE		= 1;
	
	// Media Kind
	int  PIC_MEDIA_CDR					= 283;
	int  PIC_MEDIA_CDR_HIGHQUALITY		= 335;
	int  PIC_MEDIA_CDR_Mac				= 26;
	int  PIC_MEDIA_CDR_HIGHQUALITY_Mac	= 76;
	
}
