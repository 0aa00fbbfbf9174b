package com.gallarel.framework.ui.ccControls;

import com.gallarel.model.PageObject;

import java.util.List;

/**
 * Interface for image snip tab (at canvas ui) for Calendar Canvas Project
 */

public interface ImageEditInterface extends ccControlsInterface
{
	/** 
	 * Set an object as the current image edit object, be null allowed 
	 * 
	 * @param object 
	 * 
	 * @return boolean canvas selection allowed 
	 */
	public boolean setSelectedObject( PageObject object );

	/**
	 * Set the current image edit object, activate button function, fill values.
	 * 
	 * @param object PageObject to edit
	 */
	public void setImageEditObject( PageObject object );

	/**
	 * Set a list of objects as the current image edit objects.
	 * 
	 * @param objList 
	 * 
	 * @return boolean canvas selection allowed 
	 */
	public boolean setSelectedObjects( List<PageObject> objList );

	/**
	 * Set the current image edit objects, activate button function, fill values.
	 * 
	 * @param objList PageObjects to edit
	 */
	public void setImageEditObjects( List<PageObject> objList );
}
