/*
 * Declares how a paint-and-line control panel receives selected or edited objects, either as one
 * object or as a list.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.model.PageObject;

import java.util.List;

public interface PaintEditInterface extends ccControlsInterface  { 
	public boolean setSelectedObject(PageObject obj);
	public void setEditObject(PageObject obj);	
	public boolean setSelectedObjects(List<PageObject> objs);
	public void setEditObjects(List<PageObject> objs);

}
