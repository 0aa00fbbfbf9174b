package com.gallarel.framework.ui.ccControls;

import com.gallarel.model.PageObject;

import java.util.List;

/**
 * A cc Controls package implements this interface to provide stamp editing capabilities
 */
public interface StampEditInterface extends ccControlsInterface {
    // set the selected object
    boolean setSelectedObject(PageObject object);
    // move to edit mode, but may be in candidate mode
    void setEditObject(PageObject object);
    
        // set the selected objects
    boolean setSelectedObjects(List<PageObject> object);
    // move to edit mode, but may be in candidate mode
    void setEditObjects(List<PageObject> object);
}
