/*
 * Declares the selection and edit calls a calendar control panel offers on top of
 * ccControlsInterface.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.model.PageObject;

import java.util.List;

public interface CalendarEditInterface extends ccControlsInterface
{
    public boolean setSelectedObject(PageObject object);
    public boolean setSelectedObjects(List<PageObject> objs);
    public void setEditObject(PageObject object);
    public void setEditObjects(List<PageObject> objs);
}
