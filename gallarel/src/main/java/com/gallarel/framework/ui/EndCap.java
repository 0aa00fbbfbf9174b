/*
 * Paints a panel as a rounded cap in a vertical gradient, either for the top or for the bottom of
 * a stack. The corners at the chosen end are rounded. The gradient is filled first as a rounded
 * rectangle, and then a plain rectangle is filled over the other half, which squares the far
 * corners. The side borders that the overlay covered are drawn again, followed by a one-pixel
 * separator line on the square edge. The border color depends on the platform: borderColor on
 * Windows and borderColorMac elsewhere.
 */
package com.gallarel.framework.ui;

import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JPanel;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class EndCap extends JPanel
{

	/**
	 * Both the corner arc size and the vertical offset between the rounded shape and the square
	 * overlay.
	 */
	@InjectedResource(key="EndCap.roundHeight") protected int ROUND_HEIGHT;

	public enum Position  {TOP, BOTTOM};

	protected Position position;

	protected RoundRectangle2D.Float roundRect = null;
	protected Rectangle rect = null;

	@InjectedResource(key="EndCap.gradientStart") protected  Color gradientStart;
	@InjectedResource(key="EndCap.gradientEnd") protected Color gradientEnd;
	@InjectedResource(key="EndCap.borderColor") protected Color borderColor;
	@InjectedResource(key="EndCap.borderColorMac") protected Color borderColorMac;
	@InjectedResource(key="EndCap.separatorColor") protected Color separatorColor;

	public EndCap(LayoutManager pLayout, Position pPosition)
	{
		super(pLayout);
		ResourceInjector.get().inject(true, this);

		position = pPosition;
		setOpaque(false);

	}

	/**
	 * The shapes are built on first paint from the size at that moment, and are reused on later
	 * paints until the panel size changes.
	 */
	public void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		Paint oldPaint = g2.getPaint();
		GradientPaint gradient = new GradientPaint(0, 0,
				gradientStart, 0, getHeight(), gradientEnd);
		g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g2.setPaint(gradient);
		if (position == Position.TOP)
		{
			if (roundRect == null || roundRect.getWidth() != getWidth() - 1
					|| roundRect.getHeight() != getHeight() - ROUND_HEIGHT)
			{
				// For TOP, the rounded shape ends ROUND_HEIGHT above the bottom, and the square
				// overlay starts ROUND_HEIGHT down and runs past the bottom edge. For example,
				// with a height of 30 and ROUND_HEIGHT 8, the shape covers 0 to 22 and the overlay
				// covers 8 to 30.
				roundRect = new RoundRectangle2D.Float(0, 0, getWidth() - 1, getHeight() - ROUND_HEIGHT, ROUND_HEIGHT, ROUND_HEIGHT);
			}
			if (rect == null || rect.width != getWidth() || rect.height != getHeight())
			{
				rect = new java.awt.Rectangle(0, ROUND_HEIGHT, getWidth(), getHeight());
			}
			g2.fill(roundRect);
			g2.setPaint(Utility.isWindowsOS() ? borderColor : borderColorMac);
			g2.draw(roundRect);

			g2.setPaint(gradient);
			g2.fill(rect);
			g2.setPaint(Utility.isWindowsOS() ? borderColor : borderColorMac);
			// These lines redraw the side borders over the overlay's fill, from its top to the
			// bottom edge.
			g2.drawLine(0, ROUND_HEIGHT, 0, getHeight());
			g2.drawLine(getWidth() - 1, ROUND_HEIGHT, getWidth() - 1, getHeight());
			g2.setPaint(separatorColor);
			g2.drawLine(1, getHeight() - 1, getWidth() - 2, getHeight() - 1);
		}
		else
		{
			if (roundRect == null || roundRect.getWidth() != getWidth() - 1
					|| roundRect.getHeight() != getHeight() - ROUND_HEIGHT)
			{
				// For BOTTOM, the rounded shape starts at ROUND_HEIGHT minus 1 and keeps the
				// bottom corners round, while the overlay squares the top corners.
				roundRect = new RoundRectangle2D.Float(0, ROUND_HEIGHT - 1, getWidth() - 1, getHeight() - ROUND_HEIGHT, ROUND_HEIGHT, ROUND_HEIGHT);
			}
			if (rect == null || rect.width != getWidth() || rect.height != getHeight() - ROUND_HEIGHT)
			{
				rect = new java.awt.Rectangle(0, 0, getWidth(), getHeight() - ROUND_HEIGHT);
			}
			g2.fill(roundRect);
			g2.setPaint(Utility.isWindowsOS() ? borderColor : borderColorMac);
			g2.draw(roundRect);

			g2.setPaint(gradient);
			g2.fill(rect);
			g2.setPaint(Utility.isWindowsOS() ? borderColor : borderColorMac);
			g2.drawLine(0, 0, 0, getHeight() - ROUND_HEIGHT);
			g2.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - ROUND_HEIGHT);
			g2.setPaint(separatorColor);
			g2.drawLine(1, 0, getWidth() - 2, 0);
		}
		((Graphics2D) g).setPaint(oldPaint);
	}
}
