/*
 * Stand-in for the bric library's com.bric.plaf.RoundRectButtonUI: a button drawn as a rounded
 * rectangle with a soft gradient. In a ButtonCluster only the outer corners of the cluster are
 * rounded, so the buttons read as one segmented control.
 */
package com.bric.plaf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;

public class RoundRectButtonUI extends BasicButtonUI {

    private static final int ARC = 10;

    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        b.setOpaque(false);
        b.setContentAreaFilled(false);
        b.setFocusPainted(false);
        b.setRolloverEnabled(true);
        b.setBorder(new EmptyBorder(3, 9, 3, 9));
    }

    public void paint(Graphics g, JComponent c) {
        AbstractButton b = (AbstractButton) c;
        ButtonModel m = b.getModel();
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = c.getWidth(), h = c.getHeight();
        // Extend the shape past the edges that join a neighbour in the cluster, so that only the
        // cluster's outer corners are rounded.
        String position = (String) c.getClientProperty(ButtonCluster.POSITION);
        int before = "middle".equals(position) || "last".equals(position) ? ARC : 0;
        int after = "middle".equals(position) || "first".equals(position) ? ARC : 0;
        Color top = m.isPressed() ? new Color(0xC8C8C8) : m.isRollover() ? new Color(0xFFFFFF) : new Color(0xF6F6F6);
        Color bottom = m.isPressed() ? new Color(0xE4E4E4) : new Color(0xD9D9D9);
        if (!b.isEnabled())
            top = bottom = new Color(0xEEEEEE);
        Shape clip = g2.getClip();
        g2.clipRect(0, 0, w, h);
        g2.setPaint(new GradientPaint(0, 0, top, 0, h, bottom));
        g2.fillRoundRect(-before, 0, w - 1 + before + after, h - 1, ARC, ARC);
        g2.setColor(new Color(0x8A8A8A));
        g2.drawRoundRect(-before, 0, w - 1 + before + after, h - 1, ARC, ARC);
        if (after > 0)
            g2.drawLine(w - 1, 0, w - 1, h - 1);
        g2.setClip(clip);
        g2.dispose();
        super.paint(g, c);
    }
}
