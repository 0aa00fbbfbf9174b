/*
 * Calls a background control panel accepts: open a background chooser, set opacity, mirror a page.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.model.ProjectComponent;

import java.awt.event.ActionEvent;

public interface BackgroundEditInterface
{

	void bkgndBtn_actionPerformed(ActionEvent pEvent, String pBkgDir);

	void setOpacity(int pOpacity);

	void setCurrentPage(ProjectComponent pPc);

}
