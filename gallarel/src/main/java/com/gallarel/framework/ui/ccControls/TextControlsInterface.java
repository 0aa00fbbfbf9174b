package com.gallarel.framework.ui.ccControls;

import com.gallarel.model.PageObject;

import java.awt.Color;
import java.util.List;

/**
 * A cc Controls package implements this interface to provide text editing capabilities
 */
public interface TextControlsInterface extends ccControlsInterface {
    // get text field data
    int getAlignment();
    void setAlignment(int value);
    boolean isBold();
    void setBold(boolean value);
    boolean isUnderlined();
    void setUnderlined(boolean value);
    boolean isItalic();
    void setItalic(boolean value);
    boolean isBulleted();
    void setBulleted(boolean value);
    
    // font family and size
    String getFontFamily();
    void setFontFamily(String value);
    /**
     * Font size is passed as a String in both directions, not as a number.
     */
    String getFontSize();
    void setFontSize(String value);
    Color getFontColor();
    void setFontColor(Color color);
    
    // line spacing
    float getLineSpacing();
    
    // letter spacing
    float getTracking();
    /**
     * Tracking is read as a primitive float but set through a boxed Float. Line spacing has only a
     * getter in this interface.
     */
    void setTracking(Float value);


    // set the text edit object
     void setTextEditObject(PageObject object);
    // set the text edit objects
     void setTextEditObjects(List<PageObject> object);
    
        // set the selected object
    boolean setSelectedObject(PageObject object);
    
        // set the selected objects
    boolean setSelectedObjects(List<PageObject> object);
}
