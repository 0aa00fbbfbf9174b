/*
 * Stand-in for the blogofbug library's com.blogofbug.utility.ImageUtilities: a picture of a
 * component that need not be on screen.
 */
package com.blogofbug.utility;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public class ImageUtilities {

    /** Paints the component, laid out at its size (or its preferred size if it has none). */
    public static BufferedImage renderComponentToImage(JComponent component) {
        Dimension size = component.getSize();
        if (size.width <= 0 || size.height <= 0) {
            size = component.getPreferredSize();
            component.setSize(size);
        }
        layOut(component);
        BufferedImage image = new BufferedImage(Math.max(1, size.width), Math.max(1, size.height), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        component.paint(g);
        g.dispose();
        return image;
    }

    /** Lays out the component tree (validate does nothing for a component not on screen). */
    private static void layOut(Component c) {
        if (c instanceof Container) {
            ((Container) c).doLayout();
            for (Component child : ((Container) c).getComponents())
                layOut(child);
        }
    }
}
