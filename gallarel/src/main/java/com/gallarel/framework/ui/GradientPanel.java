/*
 * Fills the panel background with a linear gradient drawn from a cached strip one pixel thick. The
 * strip is a column as tall as the panel when direction is 0, and otherwise a row as wide as the
 * panel. On each paint, createImageCache rebuilds the strip when it is missing or its size differs
 * from the panel. paintComponent then stretches the slice that lies under the clip. Hiding the
 * panel drops the cache, but only the constructors that take colours install that listener.
 */
package com.gallarel.framework.ui;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.jdesktop.swingx.graphics.GraphicsUtilities;

/**
 * A gradient panel repaints the background of the panel component as a vertical or horizontal gradient between a start color and an end color (the background color by default).
 * A direction of 0 is vertical, any other value horizontal.
 */
public class GradientPanel extends JPanel {

	/**
	 * A null colour falls back to the background colour, which is read when the strip is built.
	 */
	private Color gradientStart = null;
	private Color gradientEnd = null;
	private Color gradientHighlightStart = null;
	private Color gradientHighlightEnd = null;
	/**
	 * 0 means vertical and any other value horizontal; the two-colour constructor passes 1, while
	 * the layout constructors leave it at 0.
	 */
	private int direction;
	/**
	 * Null until the first paint at a non-zero size, and again after the panel is hidden.
	 */
	protected BufferedImage gradientImage;

	public GradientPanel() {
		this(new FlowLayout());
	}

	public GradientPanel(LayoutManager layout) {
		super(layout);
	}

	public GradientPanel(Color start, Color end) {
		this(start, end, 1);
	}

	public GradientPanel(Color start, Color end, int pDirection) {
		this(start, end, null, null, pDirection);
	}

	public GradientPanel(Color start, Color end, Color highlightStart, Color highlightEnd, int pDirection) {
		this.gradientStart = start;
		this.gradientEnd = end;
		this.gradientHighlightStart = highlightStart;
		this.gradientHighlightEnd = highlightEnd;
		this.direction = pDirection;
		// Only this constructor registers the listener that clears the cache on hide.
		this.addComponentListener(new GradientCacheManager());
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		createImageCache();

		if (gradientImage != null) {

			Shape clip = g.getClip();
			Rectangle bounds;
			// Only the clipped area is repainted; without a clip, the whole panel is painted.
			if (clip != null) {
				bounds = clip.getBounds();
			}
			else {
				bounds = new Rectangle(getWidth(), getHeight());
			}

			Image backgroundImage = null;
			// Takes the part of the strip along the gradient axis; for a vertical gradient with a
			// clip at y 40 and height 20, this is rows 40 to 59 of the column.
			if (direction == 0)
				backgroundImage = gradientImage.getSubimage(0,
				                                            bounds.y,
				                                            1,
				                                            bounds.height);
			else
				backgroundImage = gradientImage.getSubimage(bounds.x,
				                                            0,
				                                            bounds.width,
				                                            1);

			// Stretches the slice across the full clip rectangle, so a one-pixel strip covers the
			// whole area.
			g.drawImage(backgroundImage, bounds.x, bounds.y, bounds.width, bounds.height, null);
			backgroundImage.flush();
			backgroundImage = null;
		}
	}

	protected void createImageCache() {
		// Recreate the gradient when our size changes
		int width = getWidth();
		int height = getHeight();

		// A zero-size panel keeps any old strip, because a strip cannot be built with no width or
		// height.
		if (width == 0 || height == 0) {
			return;
		}

		// Compares both dimensions of the strip with the panel's width and height.
		if (gradientImage == null || width != gradientImage.getWidth()
		    || height != gradientImage.getHeight()) {
			Color start = gradientStart != null ? gradientStart
			                                    : getBackground();
			Color end = gradientEnd != null ? gradientEnd : getBackground();

			Rectangle2D rect = null;
			GradientPaint painter = null;

			if (direction == 0) {
				gradientImage = GraphicsUtilities.createCompatibleImage(1, height);
				rect = new Rectangle2D.Double(0, 0, 1, height);
				// The gradient spans the full strip length, so its cyclic mode never repeats
				// inside the image.
				painter = new GradientPaint(0, 0, start, 0, height, end, true);
			}
			else {
				gradientImage = GraphicsUtilities.createCompatibleImage(width, 1);
				rect = new Rectangle2D.Double(0, 0, width, 1);
				painter = new GradientPaint(0, 0, start, width, 0, end, true);
			}

			Graphics2D g2 = gradientImage.createGraphics();
			g2.setPaint(painter);
			g2.fill(rect);
			g2.dispose();
		}
	}

	private void disposeImageCache() {
		// nothing cached yet, e.g. hidden before the first paint
		if (gradientImage == null) {
			return;
		}
		// Flushes the image's resources and clears the reference, so the next paint builds a new
		// strip.
		synchronized (gradientImage) {
			gradientImage.flush();
			gradientImage = null;
		}
	}

	private class GradientCacheManager implements ComponentListener {

		public void componentResized(ComponentEvent e) {
		}

		public void componentMoved(ComponentEvent e) {
		}

		public void componentShown(ComponentEvent e) {
		}

		/**
		 * Only hiding matters here; the cache checks for resizes itself during paint.
		 */
		public void componentHidden(ComponentEvent e) {
			disposeImageCache();
		}
	}

}
