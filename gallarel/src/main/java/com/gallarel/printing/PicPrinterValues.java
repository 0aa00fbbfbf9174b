package com.gallarel.printing;

/**
 * PicPrinterValues -- holds printer type values used when printing 
 */
public class PicPrinterValues {
    
    //
    // Runtime members
    //
    long    lPrinterType;		// A printer type value
    long	lPrinterTypeCD;		// A Boolean value showing whether a compatible CD printer is available (0:not available, 1:available)

	//
	// Methods
	//
    public void reset() {
        
    	// 0 matches no PIC_PRINTERTYPE_* value and means no CD printer.
    	lPrinterType = 0;	
    	lPrinterTypeCD = 0;
    }
    

}
