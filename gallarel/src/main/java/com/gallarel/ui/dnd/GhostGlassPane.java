package com.gallarel.ui.dnd;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * New ghost pane for dragging operations This is a message passthrough; all
 * events 'goes through'
 */
public class GhostGlassPane extends JPanel {
	/**
	 * The ghost is drawn centered on currentPoint, sized imageWidth by imageHeight times zoom.
	 */
	private BufferedImage image = null;
	private Point currentPoint = new Point(0, 0);
	private Point previousPoint = new Point(0, 0);
	private int imageWidth;
	private int imageHeight;
	private Rectangle clipRect = null;
	private float zoom = 1.0F;
	private float alpha = 0.7F;

	/**
	 * Standard constructor for GhostGlassPane
	 */
	public GhostGlassPane() {
		this.setOpaque(false);
	}

	/**
	 * Set image for drag pane to display
	 * @param origImage image to display in drag pane
	 */
	public void setImage(BufferedImage origImage) {
		int width = 0;
		
		if (origImage != null) width = origImage.getWidth();
		setImage(origImage, width);
	}
	

	/**
	 * Set image for drag pane to display
	 * 
	 * @param origImage
	 *            image to display in drag pane
	 * @param destWidth
	 *            requested display width
	 */
	public void setImage(BufferedImage origImage, int destWidth) {
		// A 200x100 image with destWidth 80 has ratio 2.0 and shows at 80x40. A null image leaves
		// the stored size unchanged.
		if (origImage != null) {
			// aspect ratio = width/height
			float aspectRatio = (float) origImage.getWidth()
					/ origImage.getHeight();
			// Width is request maximum
			imageWidth = destWidth;
			// Height is scaled to ratio of request
			imageHeight = (int) (destWidth / aspectRatio);
		}
		this.image = origImage;
	}

	/**
	 * Get current zoom factor
	 * 
	 * @return zoom
	 */
	public float getZoom() {
		return zoom;
	}

	/**
	 * Set zoom factor for ghost object
	 * 
	 * @param zoom
	 *            the zoom to set
	 */
	public void setZoom(float zoom) {
		this.zoom = zoom;
		this.repaint();
	}

	/**
	 * Update ghost position
	 * 
	 * @param currentPoint
	 *            current mouse point
	 */
	public void setPoint(Point currentPoint) {
		// The old position is kept so getRepaintRect also repaints where the ghost was.
		previousPoint = this.currentPoint;
		this.currentPoint = currentPoint;
	}

	/**
	 * Get union of current point and previous point
	 * 
	 * @return bounding rectangle of current and previous location
	 */
	public Rectangle getRepaintRect() {
		// Take center-center diff to prevent clipping of ghost image
		int curX = (int) (currentPoint.getX() - imageWidth * zoom / 2.0F);
		int curY = (int) (currentPoint.getY() - imageHeight * zoom / 2.0F);
		int preX = (int) (previousPoint.getX() - imageWidth * zoom / 2.0F);
		int preY = (int) (previousPoint.getY() - imageHeight * zoom / 2.0F);
		int originalX = (int) (imageWidth * zoom);
		int originalY = (int) (imageHeight * zoom);

		// An 80x40 ghost at zoom 1 moving from (100,100) to (110,100) gives (70,80,80,40) joined
		// with (60,80,80,40), which is (60,80,90,40).
		return (new Rectangle(curX, curY, originalX, originalY))
				.union(new Rectangle(preX, preY, originalX, originalY));
	}

	/**
	 * Draw ghost image over pane
	 *
	 * @param g
	 *            graphics to render on
	 */
	@Override
	protected void paintComponent(Graphics g) {
		if (image == null || !isVisible())
			return;
		// Working on a copy keeps the composite, hints and clip out of the caller's Graphics.
		Graphics2D g2 = (Graphics2D) g.create();

		// Draw ghost picture decorator
		g2.setComposite(AlphaComposite.getInstance(
				AlphaComposite.SRC_OVER, alpha));
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		// Take center-center diff to prevent clipping of ghost image
		int x = (int) (currentPoint.getX() - imageWidth * zoom / 2.0F);
		int y = (int) (currentPoint.getY() - imageHeight * zoom / 2.0F);
		if (clipRect != null)
			g2.setClip(clipRect);
		// Clip away first, otherwise drawing order is bottom-up
		if (clipRect != null) {
			g2.setClip(new Area(clipRect));
		}
		g2.drawImage(image, x, y, (int) (imageWidth * zoom),
				(int) (imageHeight * zoom), null);
		g2.dispose();
	}

	/**
	 * Start the fade-out animation
	 * 
	 * @param rect
	 *            clip rectangle for the ghost image
	 */
	public void startAnimation(Rectangle rect) {
		clipRect = rect;
		// Fires about every 33 ms, near 30 frames a second. The listener stops its own timer.
		new Timer(1000 / 30, new AnimationListener()).start();
	}

	/**
	 * Fade and enlarge the ghost image, then hide it
	 * 
	 */
	final class AnimationListener implements ActionListener {
		private GhostGlassPane pane;
		private long startTime;

		AnimationListener() {
			pane = GhostGlassPane.this;
			startTime = System.currentTimeMillis();
			/*
			 * Prime previous point with current point so the first repaint
			 * covers only the current location
			 */
			previousPoint = currentPoint;
		}

		public final void actionPerformed(ActionEvent e) {
			final float duration = 500.0F;
			long interval;

			// After 500 ms the pane is hidden, its state is reset and the drag lock is released.
			if ((interval = (System.currentTimeMillis() - startTime)) > 500L) {
				Timer timer = (Timer) e.getSource();
				timer.stop();
				pane.setVisible(false);
				pane.zoom = 1.0f;
				pane.alpha = 0.6f;
				pane.clipRect = null;
				pane.image = null;
				DragAndDropLock.setLocked(false);
			} else {
				// At 250 ms alpha is 0.3 and zoom is 2.5. Toward 500 ms the ghost nears four times
				// its size and full transparency.
				pane.alpha = 0.6f - (0.6f * interval / duration);
				pane.zoom = 1.0f + (3.0f * (interval / duration));
			}
			/*
			 * Redraw
			 */
			pane.repaint(pane.getRepaintRect());
		}
	}

}
