package com.gallarel.framework.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * A line border drawn dashed. DASH_SHORT gives dashes and gaps three line widths long; any other
 * style gives dots, one line width on and one off.
 */
@SuppressWarnings("serial")
public class DotDashBorder extends AbstractBorder
{
	public static final int DASH_SHORT = 1;

	private int thickness;
	private Color color;
	private float[] dash;

	/**
	 * A null color draws in the component's foreground.
	 */
	public DotDashBorder(int style, int thickness, Color color)
	{
		this.thickness = thickness;
		this.color = color;
		float unit = Math.max(1, thickness);
		if (style == DASH_SHORT) {
			dash = new float[] { 3 * unit, 3 * unit };
		} else {
			dash = new float[] { unit, unit };
		}
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(color != null ? color : c.getForeground());
		g2.setStroke(new BasicStroke(thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f));
		// the stroke is centred on the path, so the path runs half a line width inside the edge
		float half = thickness / 2f;
		g2.draw(new java.awt.geom.Rectangle2D.Float(x + half, y + half, width - thickness, height - thickness));
		g2.dispose();
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets)
	{
		insets.left = insets.top = insets.right = insets.bottom = thickness;
		return insets;
	}
}
