package com.gallarel.ui.dnd;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Ghost image travel back to the origin for all sources
 *
 */
public class TravelBackToOrigin implements ActionListener {

	private boolean started;
	private long startTime;
	private Point dst;
	private Point src;
	private GhostGlassPane pane;

	/**
	 * @param pane
	 * @param src
	 * @param dst
	 */
	public TravelBackToOrigin(GhostGlassPane pane,Point src, Point dst) {
		this.pane = pane;
		this.src = src;
		this.dst = dst;
		started = false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		long timeSinceStart = 0;

		/*
		 * Set starting time on first call of animation
		 */
		if (!started) {
			started = true;
			// Timing starts on the first tick, so any delay before the timer's first event is not
			// counted.
			startTime = System.currentTimeMillis();
		}
		timeSinceStart = System.currentTimeMillis() - startTime;

		/*
		 * Displacement along x: x = v0 t + 0.5 a t^2 (t in seconds);
		 * y follows the line through src and dst: y = m x + b
		 */
		double t = timeSinceStart / 1000.0;
		// When src and dst share an x, distance is 0 and the first tick parks the ghost at dst, so
		// this slope is never used.
		double m = (double) (dst.y - src.y) / (dst.x - src.x);
		double b = dst.y - m * dst.x;

		int velocity = 500;
		int acceleration = 6000;
		// After 0.1 s the ghost has moved 50 + 30 = 80 px along x, and after 0.2 s 100 + 120 = 220
		// px.
		int x = (int) ((velocity * t) + (0.5 * acceleration * t * t));
		// Handle negative offset if destination is left of source
		if (src.x > dst.x)
			x = -x;
		int y = (int) (m * (src.x + x) + b);
		int distance = Math.abs(src.x - dst.x);

		/*
		 * When we reach or overshoot, park object there
		 * and let its own abstraction determine if
		 * the object should be moved
		 */
		if (Math.abs(x) >= distance) {
			Timer timer = (Timer) e.getSource();

			timer.stop();
			pane.setPoint(dst);
			pane.repaint(pane.getRepaintRect());
			SwingUtilities.invokeLater(new Runnable() {
				public final void run() {
					pane.setImage(null);
					pane.setVisible(false);
				}
			});
			// The lock is released now, while hiding the pane still waits in the event queue.
			DragAndDropLock.setLocked(false);
		} else {
			pane.setPoint(new Point(src.x + x, y));
			pane.repaint(pane.getRepaintRect());
		}
	}
}
