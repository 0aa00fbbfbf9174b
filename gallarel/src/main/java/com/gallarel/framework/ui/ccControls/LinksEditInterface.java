/*
 * Extends ccControlsInterface with setSelectedObject, taking a page object and returning a
 * boolean.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.model.PageObject;

public interface LinksEditInterface extends ccControlsInterface
{
	public boolean setSelectedObject(PageObject obj);
}
