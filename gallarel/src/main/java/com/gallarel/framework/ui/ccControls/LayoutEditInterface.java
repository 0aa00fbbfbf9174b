package com.gallarel.framework.ui.ccControls;

import com.gallarel.model.ProjectComponent;

/**
 * Interface for layouts snip tab (at canvas ui) for Calendar Canvas Project
 */

public interface LayoutEditInterface
{
	/**
	 * Reloads the layouts.
	 * @param pageSize
	 */
	public void readLayouts(int pageSize);

	/**
	 * Called when the shown page changes; the page may be null.
	 */
	public void setCurrentPage(ProjectComponent page );

}
