package com.gallarel.dlog;

import java.awt.Rectangle;

import javax.swing.ImageIcon;

/**
 * Gives wizard pages control of the "Next" button and access to rendered page images of the
 * current document.
 */
public interface WizardDialogInterface {
	/** Return the state of the "Next" button. */
	public boolean isNextEnabled();
	/** Set the state of the "Next" button. */
	public void setNextEnabled(boolean pEnabled);
	/** 
	 * Return the page image for pageNum of the current document, resized to width and height. 
	 * @param forPrintPreview Use print preview method for generating image.
	 */
	public ImageIcon getPageImage(int pageNum, int width, int height, Rectangle bounds, boolean forPrintPreview) throws Exception;
}
