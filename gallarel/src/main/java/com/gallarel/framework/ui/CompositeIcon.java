/*
 * Combines two icons into one. Along the position axis the sizes add up with a 3 px gap between
 * them; across it, the larger size wins. paintIcon recomputes that total size on every call, lays
 * the icons out in the chosen order, and offsets each one with alignH or alignV. Any position
 * other than TOP, BOTTOM, LEFT or RIGHT overlays the two icons.
 */
package com.gallarel.framework.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.SwingConstants;

/**
 * Two icons painted as one. The position (SwingConstants TOP, BOTTOM, LEFT, RIGHT, or CENTER to
 * paint one over the other) places the first icon beside the second; the horizontal and vertical
 * alignment (CENTER, LEFT/RIGHT, TOP/BOTTOM) place the smaller one along the larger.
 */
public class CompositeIcon implements Icon, SwingConstants
{
	private static final int GAP = 3;

	private Icon icon1;
	private Icon icon2;
	private int position;
	private int horizontalAlignment;
	private int verticalAlignment;

	public CompositeIcon(Icon icon1, Icon icon2, int position, int horizontalAlignment, int verticalAlignment)
	{
		this.icon1 = icon1;
		this.icon2 = icon2;
		this.position = position;
		this.horizontalAlignment = horizontalAlignment;
		this.verticalAlignment = verticalAlignment;
	}

	private boolean isStacked()
	{
		return position == TOP || position == BOTTOM;
	}

	public int getIconWidth()
	{
		if (position == LEFT || position == RIGHT) {
			return icon1.getIconWidth() + GAP + icon2.getIconWidth();
		}
		// Used for stacked and overlaid icons. For example, widths 16 and 10 give 16, with no gap.
		return Math.max(icon1.getIconWidth(), icon2.getIconWidth());
	}

	public int getIconHeight()
	{
		if (isStacked()) {
			return icon1.getIconHeight() + GAP + icon2.getIconHeight();
		}
		return Math.max(icon1.getIconHeight(), icon2.getIconHeight());
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		int w = getIconWidth();
		int h = getIconHeight();
		// TOP puts icon1 above icon2 and BOTTOM puts icon2 above it; LEFT and RIGHT order them
		// across the same way.
		switch (position) {
		case TOP:
			icon1.paintIcon(c, g, x + alignH(icon1, w), y);
			icon2.paintIcon(c, g, x + alignH(icon2, w), y + icon1.getIconHeight() + GAP);
			break;
		case BOTTOM:
			icon2.paintIcon(c, g, x + alignH(icon2, w), y);
			icon1.paintIcon(c, g, x + alignH(icon1, w), y + icon2.getIconHeight() + GAP);
			break;
		case LEFT:
			icon1.paintIcon(c, g, x, y + alignV(icon1, h));
			icon2.paintIcon(c, g, x + icon1.getIconWidth() + GAP, y + alignV(icon2, h));
			break;
		case RIGHT:
			icon2.paintIcon(c, g, x, y + alignV(icon2, h));
			icon1.paintIcon(c, g, x + icon2.getIconWidth() + GAP, y + alignV(icon1, h));
			break;
		default:
			// icon2 is painted first, so icon1 lies on top wherever they overlap.
			icon2.paintIcon(c, g, x + alignH(icon2, w), y + alignV(icon2, h));
			icon1.paintIcon(c, g, x + alignH(icon1, w), y + alignV(icon1, h));
			break;
		}
	}

	private int alignH(Icon icon, int width)
	{
		switch (horizontalAlignment) {
		case LEFT:
			return 0;
		case RIGHT:
			return width - icon.getIconWidth();
		default:
			// Centring example: width 16 and icon width 10 give offset 3. Odd differences round
			// down, so 7 gives 3.
			return (width - icon.getIconWidth()) / 2;
		}
	}

	private int alignV(Icon icon, int height)
	{
		switch (verticalAlignment) {
		case TOP:
			return 0;
		case BOTTOM:
			return height - icon.getIconHeight();
		default:
			// Any alignment other than TOP or BOTTOM, CENTER included, centres the icon
			// vertically.
			return (height - icon.getIconHeight()) / 2;
		}
	}
}
