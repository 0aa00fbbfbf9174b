package com.gallarel.framework.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * A double chevron pointing LEFT, RIGHT, TOP or BOTTOM (SwingConstants), drawn in the foreground
 * of the component it is painted on. It is drawn faint, and at full strength while hovered or,
 * when it belongs to a button, while the button is rolled over.
 */
public class ChevronIcon implements Icon
{
	private static final int SIZE = 10;

	private int direction;
	private JButton button;
	private boolean hover = false;

	public ChevronIcon(int direction)
	{
		this(direction, null);
	}

	public ChevronIcon(int direction, JButton button)
	{
		this.direction = direction;
		this.button = button;
	}

	public void setHover(boolean hover)
	{
		this.hover = hover;
	}

	public int getIconWidth()
	{
		return SIZE;
	}

	public int getIconHeight()
	{
		return SIZE;
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		Component src = (button != null) ? button : c;
		Color color = src.getForeground();
		if (!src.isEnabled() && UIManager.getColor("Label.disabledForeground") != null) {
			color = UIManager.getColor("Label.disabledForeground");
		}
		boolean strong = hover || (button != null && button.getModel().isRollover());
		if (!strong) {
			color = new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() * 3 / 5);
		}

		// Two open arrow heads pointing right, turned to the direction.
		GeneralPath path = new GeneralPath();
		path.moveTo(1, 1);
		path.lineTo(4, 5);
		path.lineTo(1, 9);
		path.moveTo(5, 1);
		path.lineTo(8, 5);
		path.lineTo(5, 9);

		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.translate(x, y);
		double half = SIZE / 2.0;
		switch (direction) {
		case SwingConstants.LEFT:
			g2.rotate(Math.PI, half, half);
			break;
		case SwingConstants.TOP:
			g2.rotate(-Math.PI / 2, half, half);
			break;
		case SwingConstants.BOTTOM:
			g2.rotate(Math.PI / 2, half, half);
			break;
		default:
			break;
		}
		g2.setColor(color);
		g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.draw(path);
		g2.dispose();
	}
}
