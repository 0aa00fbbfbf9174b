/*
 * Builds a dialog header band around a JXHeader that shows a title, a message and an icon, styled
 * with colors and fonts injected by key through the resource injector. The constructor injects the
 * resources, publishes the background to UIManager, then creates and styles the header. The
 * setters change the header in place, and the message and icon setters cap its preferred width
 * again because those changes alter its size.
 */
package com.gallarel.dlog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.JXHeader;

public class DialogHeaderPanel extends JPanel {
    JXHeader jxHeader;
    @InjectedResource(key = "HeaderPanel.background")
    private Color background;
    @InjectedResource(key = "HeaderPanel.foreground")
    private Color foreground;
    @InjectedResource(key = "HeaderPanel.titleFont")
    private Font titleFont;
    @InjectedResource(key = "HeaderPanel.descriptionFont")
    private Font descriptionFont;

    
    public DialogHeaderPanel (String pTitle, String pMessage, Icon pIcon) {
        super(new BorderLayout());
        // Injection has to run first, because the UIManager entries and the styling in
        // initComponents read these fields.
        injectResources();
        // Both header background keys are set globally, before the JXHeader below is constructed.
        UIManager.put("JXHeader.background", background);
        UIManager.put("JXHeader.startBackground", background);
        try {
            jxHeader = new JXHeader(pTitle, pMessage, pIcon);
            initComponents();
        } catch (Throwable t) {
            JOptionPane.showMessageDialog(null, t.getMessage(), "Error", 
                JOptionPane.ERROR_MESSAGE);
        }
    }

    private void injectResources () {
        ResourceInjector.get().inject(this);
    }
    
    private void initComponents () {
        // Draws a one-pixel line along the bottom edge only, which separates the header from the
        // dialog body.
        setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("controlShadow")));
        jxHeader.setTitleFont(titleFont);
        jxHeader.setTitleForeground(foreground);
        jxHeader.setDescriptionFont(descriptionFont);
        jxHeader.setDescriptionForeground(foreground);
        adjustHeaderWidth();
        add(jxHeader, BorderLayout.CENTER);
    }

    public void setTitle (String pTitle) {
        jxHeader.setTitle(pTitle);
    }

    public void setMessage (String pMessage) {
        jxHeader.setDescription(pMessage);
        adjustHeaderWidth();
    }

    public void setIcon (Icon pIcon) {
        jxHeader.setIcon(pIcon);
        adjustHeaderWidth();
    }

    /**
     * Clearing the preferred size first makes getPreferredSize work it out again from the current
     * text and icon. The width is then capped at 400 and the height is kept, so a natural 520x70
     * becomes 400x70.
     */
    private void adjustHeaderWidth () {
        jxHeader.setPreferredSize(null);
        Dimension dim = jxHeader.getPreferredSize();
        dim.width = Math.min(400, dim.width);
        jxHeader.setPreferredSize(dim);
    }
}
