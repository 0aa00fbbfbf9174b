/*
 * Shows a dialog together with a translucent FadePanel that covers its owner. The panel goes over
 * the owning JDialog's layered pane when the owner is a JDialog, and over the main frame
 * otherwise. Showing or hiding the dialog does the same to the panel. Hiding the panel, for
 * example after Escape, hides the dialog, and closing the window removes the panel.
 */
package com.gallarel.framework.ui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

public class FadeDialog extends JDialog {

    protected FadePanel fade;

    public FadeDialog(Frame owner, String title, boolean modal) {
        this(owner, modal);
        setTitle(title);
    }

    public FadeDialog(Frame owner) {
        this(owner, false);
    }

    public FadeDialog(Frame owner, boolean modal) {
        super(owner, modal);
        initDialog();
    }

    public FadeDialog(Dialog owner) {
        this(owner, false);
    }

    public FadeDialog(Dialog owner, boolean modal) {
        super(owner, modal);
        initDialog();
    }

    public FadeDialog(Dialog owner, String title, boolean modal) {
        this(owner, modal);
        setTitle(title);
    }

    /**
     * Every constructor reaches this right after super, so fade is set before any call to
     * setVisible.
     */
    protected void initDialog() {
        fade = (getOwner() instanceof JDialog)
                ? new FadePanel((JDialog) getOwner())
                : new FadePanel();
        fade.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                FadeDialog.this.setVisible(false);
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fade.setVisible(false);
            }

            @Override
            public void windowClosed(WindowEvent e) {
                // Covers a window that is disposed while the panel is still showing.
                if (fade.isVisible()) {
                    fade.setVisible(false);
                }
            }
        });
    }

    @Override
    public void setVisible(boolean visible) {
        // The panel goes first because, for a modal dialog, super.setVisible(true) blocks until
        // the dialog is hidden, so the panel would not appear while the dialog is up.
        fade.setVisible(visible);
        super.setVisible(visible);
    }
}
