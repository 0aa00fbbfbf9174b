/*
 * Declares the select and edit entry points, each taking one object or a list, that embellishment
 * control panels add beyond ccControlsInterface.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.model.PageObject;

import java.util.List;

public interface EmbellishEditInterface extends ccControlsInterface {

    public boolean setSelectedObject(PageObject object);
    public boolean setSelectedObjects(List<PageObject> objList);
    public void setEditObject(PageObject object);
    public void setEditObjects(List<PageObject> objList);
}
