/*
 * Abstract base for a picture dialog: its constructor has the subclass build the contents through
 * `jbInit`, then packs, centres on the owner and shows itself.
 */
package com.gallarel.dlog;

import com.gallarel.framework.ui.FadeDialog;

import java.awt.Frame;

public abstract class ShowPictureDlg extends FadeDialog
{
    public boolean ok = false;

    public ShowPictureDlg(Frame owner, String imgName, String okTitle)
    {
        // A null cancel title is passed on to `jbInit` unchanged.
        this (owner, imgName, okTitle, null);
    }
    
    public ShowPictureDlg(Frame owner, String imgName, String okTitle, String cancelTitle) {
        super(owner);
        try {
            setDefaultCloseOperation(FadeDialog.DISPOSE_ON_CLOSE);

            jbInit(imgName, okTitle, cancelTitle);
            pack();
        } 
        catch (Exception exception) {
            exception.printStackTrace();
        }
        setLocationRelativeTo(owner);
        setVisible(true);
    }

    /**
     * Runs inside the base constructor, so subclass field initializers have not run yet.
     */
    protected abstract void jbInit(String imgName, String okTitle, String cancelTitle) throws Exception;
}
