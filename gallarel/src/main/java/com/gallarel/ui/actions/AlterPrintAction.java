/*
 * Defines a menu action for altering a print image; doAction, doPreAction and both doPostAction
 * overloads all return 0 without doing anything, and its label and tooltip are literal strings.
 */
package com.gallarel.ui.actions;

import com.gallarel.model.Page;

import java.awt.image.BufferedImage;

import javax.swing.Action;

public class AlterPrintAction extends ApplicationAction {

   public AlterPrintAction()
    {
        super("Alter a print image");
        putValue(Action.SHORT_DESCRIPTION, "Modify a print image");
    }

    public int doAction()
    {		
        return 0;
    }
    
    public int doPreAction(Page page)
    {
    	return 0;
    }
    
    public int doPostAction(BufferedImage bufferedImage)
    {
    	return 0;
    }
    
    public int doPostAction()
    {
    	return 0;
    }
    
}
