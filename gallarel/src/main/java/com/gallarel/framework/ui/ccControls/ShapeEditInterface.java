/*
 * Shape-control contract: select or edit one object or a list, with the selection methods
 * returning whether editing is possible.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.model.PageObject;

import java.util.List;

/**
 * ShapeEditInterface.java, the interface of the shape editing controls.
 */
public interface ShapeEditInterface extends ccControlsInterface
{

	boolean setSelectedObject(PageObject selectedObject);
	void setEditObject(PageObject editObject);
	boolean setSelectedObjects(List<PageObject>objs);

	void setEditObjects(List <PageObject>obj);
}
