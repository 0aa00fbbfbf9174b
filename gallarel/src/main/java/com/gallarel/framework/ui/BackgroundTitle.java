/*
 * Paints a title as text with an underline bar and a small right-pointing triangle, each with a
 * translucent offset shadow. The drawing is rendered once into an ARGB image sized to the
 * component's width, then copied onto the screen at the title opacity on each paint. The
 * constructor has Fuse inject the shadow, font, colour and height resources before it derives the
 * shadow offsets from them. The height reported for preferred and maximum sizes is fixed to
 * preferredHeight.
 */
package com.gallarel.framework.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class BackgroundTitle extends JComponent
{
	private String text;

	private Image cachedImage;

	private float shadowOffsetX;
	private float shadowOffsetY;

	@InjectedResource(key="BackgroundTitle.shadowOpacity") private float shadowOpacity;
	@InjectedResource(key="BackgroundTitle.shadowColor") private Color shadowColor;
	@InjectedResource(key="BackgroundTitle.shadowDistance") private int shadowDistance;
	@InjectedResource(key="BackgroundTitle.shadowDirection") private int shadowDirection;

	@InjectedResource(key="BackgroundTitle.titleFont") private Font titleFont;
	@InjectedResource(key="BackgroundTitle.titleColor") private Color titleColor;
	@InjectedResource(key="BackgroundTitle.titleOpacity") private float titleOpacity;

	@InjectedResource(key="BackgroundTitle.preferredHeight") private int preferredHeight;

	public BackgroundTitle(String myText)
	{
		ResourceInjector.get().inject(this);

		setOpaque(false);
		text = myText;
		// This needs the injected direction and distance, so it must follow inject; direction 90
		// with distance 4 gives an x offset near 0 and a y offset of 4, which moves the shadow
		// down because screen y grows downward.
		shadowOffsetX = (float) Math.cos(Math.toRadians(shadowDirection)) * shadowDistance;
		shadowOffsetY = (float) Math.sin(Math.toRadians(shadowDirection)) * shadowDistance;
	}

	public BackgroundTitle(String myText, Font font)
	{
		this(myText);
		// The font is only read when the cached image is built in paintComponent, so replacing it
		// here after this(myText) still takes effect on the first paint.
		titleFont = font;
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		d.height = preferredHeight;
		return d;
	}

	@Override
	public Dimension getMaximumSize()
	{
		Dimension d = super.getMaximumSize();
		d.height = preferredHeight;
		return d;
	}

	/**
	 * This only changes what later size queries report; it neither revalidates nor repaints.
	 */
	public void setPreferredHeight(int height)
	{
		preferredHeight = height;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2d = (Graphics2D) g;

		// The title image is built at the width the component has when it is painted.
		// It is rebuilt whenever that width changes, so resizes redraw it.
		if (cachedImage == null || cachedImage.getWidth(null) != getWidth())
		{
			FontRenderContext frc = g2d.getFontRenderContext();
			TextLayout layout = new TextLayout(text, titleFont, frc);

			Rectangle2D bounds = layout.getBounds();
			// The extra 23 pixels below the text height leave room for the 5 pixel top margin, the
			// 7 pixel gap and the 5 pixel bar.
			cachedImage = new BufferedImage(getWidth(), (int) bounds.getHeight() + 23, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = ((BufferedImage) cachedImage).createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// With a width of 200, the bar spans x 5 to 170, and the triangle's base sits at x 165
			// with its tip at x 175, so it overlaps the bar's end.
			int[] xPoints = new int[3];
			xPoints[0] = getWidth() - 35;
			xPoints[1] = getWidth() - 25;
			xPoints[2] = getWidth() - 35;

			int[] yPoints = new int[3];
			yPoints[0] = 3 + (int) bounds.getHeight() + 7;
			yPoints[1] = 7 + (int) bounds.getHeight() + 7;
			yPoints[2] = 12 + (int) bounds.getHeight() + 7;

			Polygon poly = new Polygon(xPoints, yPoints, 3);

			// The shadow is drawn first so the title drawn afterwards covers it, and the old
			// composite is restored so the title is drawn into the image at full opacity.
			Composite oldComposite = g2.getComposite();
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, shadowOpacity));
			g2.setColor(shadowColor);
			layout.draw(g2, shadowOffsetX + 5, layout.getAscent() - layout.getDescent() + shadowOffsetY + 5);
			g2.fillRect((int) shadowOffsetX + 5, 5 + (int) bounds.getHeight() + 7 + (int) shadowOffsetY, getWidth() - 35, 5);
			// The polygon is built in title coordinates, so it is moved by the shadow offset and
			// moved back to be reused for the title pass.
			g2.translate(0, shadowOffsetY);
			g2.fill(poly);
			g2.translate(0, -shadowOffsetY);
			g2.setComposite(oldComposite);
			g2.setColor(titleColor);
			// The baseline is placed at 5 plus the ascent minus the descent.
			layout.draw(g2, 5, 5 + layout.getAscent() - layout.getDescent());
			g2.fillRect(5, 5 + (int) bounds.getHeight() + 7, getWidth() - 35, 5);
			g2.fill(poly);
			g2.dispose();
		}

		Composite oldComposite = g2d.getComposite();
		// Title opacity is applied here, when the cached image is copied to the screen, rather
		// than inside the image.
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, titleOpacity));
		g2d.drawImage(cachedImage, 10, 10, null);
		g2d.setComposite(oldComposite);
	}
}
