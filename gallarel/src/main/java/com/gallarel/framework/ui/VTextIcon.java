package com.gallarel.framework.ui;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * A text turned on its side, for a narrow vertical button. The rotation is 2 to read upwards
 * (turned left) or 4 to read downwards (turned right). The font is the component's own, read
 * each time, and the text is drawn in the foreground of the component it is painted on.
 */
public class VTextIcon implements Icon
{
	private static final int ROTATE_LEFT = 0x02;

	private Component component;
	private String text;
	private int rotation;

	public VTextIcon(Component component, String text, int rotation)
	{
		this.component = component;
		this.text = text;
		this.rotation = rotation;
	}

	private FontMetrics getFontMetrics()
	{
		return component.getFontMetrics(component.getFont());
	}

	public int getIconWidth()
	{
		FontMetrics fm = getFontMetrics();
		return fm.getAscent() + fm.getDescent();
	}

	public int getIconHeight()
	{
		return getFontMetrics().stringWidth(text);
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		FontMetrics fm = getFontMetrics();
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setFont(component.getFont());
		g2.setColor(c.getForeground());
		if (rotation == ROTATE_LEFT) {
			// baseline along the right edge of the ascent, text running bottom to top
			g2.translate(x + fm.getAscent(), y + getIconHeight());
			g2.rotate(-Math.PI / 2);
		} else {
			// text running top to bottom, the top of the letters facing right
			g2.translate(x + fm.getDescent(), y);
			g2.rotate(Math.PI / 2);
		}
		g2.drawString(text, 0, 0);
		g2.dispose();
	}
}
