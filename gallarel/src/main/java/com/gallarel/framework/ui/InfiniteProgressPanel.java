package com.gallarel.framework.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.Timer;

import org.apache.log4j.Logger;

/**
 * <br>
 * Represents a progress panel of any kind.
 */
public class InfiniteProgressPanel extends JComponent implements MouseListener {

	// The bars of the ticker
	protected Area[] ticker = null;

	// The animation thread
	protected Thread animation = null;

	// Is the animation running ?
	protected boolean started = false;

	// Alpha level of the component being 'dlighted'
	protected int alphaLevel = 0;

	// Duration of the fade in and fade out in milliseconds
	protected int rampDelay = 300;

	// Opacity of the white veil painted over the component
	protected float shield = 0.70f;

	// Text to be displayed during 'lighting' process
	protected String text = "";

	// Number of bars
	protected int barsCount = 14;

	// Frames per second
	protected float fps = 15.0f;

	protected RenderingHints hints = null;

    // Workload thread.
	protected Thread worker = null;

	// Delay timer (optional)
	protected Timer delayTimer = null;

    // A class logger
    static Logger logger = Logger.getLogger(InfiniteProgressPanel.class);

	/**
	 * Creates new instance of <code>InfiniteProgressPanel</code>.
	 */
	public InfiniteProgressPanel() {
		this("");
	}

	/**
	 * Creates new instance of <code>InfiniteProgressPanel</code> with
	 * the specified text.
	 * 
	 * @param text
	 *            The text to be displayed during 'lighting' process.
	 */
	public InfiniteProgressPanel(String text) {
		this(text, 14);
	}

	/**
	 * Creates new instance of <code>InfiniteProgressPanel</code> with
	 * the specified text and bars count.
	 * 
	 * @param text
	 *            The text to be displayed during 'lighting' process
	 * @param barsCount
	 *            The bars count
	 */
	public InfiniteProgressPanel(String text, int barsCount) {
		this(text, barsCount, 0.7f);
	}

	/**
	 * Creates new instance of <code>InfiniteProgressPanel</code> with
	 * the specified text, bars count and veil opacity.
	 * 
	 * @param text
	 *            The text to be displayed during 'lighting' process
	 * @param barsCount
	 *            The bars count
	 * @param shield
	 *            The opacity of the white veil
	 */
	public InfiniteProgressPanel(String text, int barsCount, float shield) {
		this(text, barsCount, shield, 15.0f);
	}

	/**
	 * Creates new instance of <code>InfiniteProgressPanel</code> with
	 * the specified text, bars count, veil opacity and fps.
	 * 
	 * @param text
	 *            The text to be displayed during 'lighting' process
	 * @param barsCount
	 *            The bars count
	 * @param shield
	 *            The opacity of the white veil
	 * @param fps
	 *            The frames per second
	 */
	public InfiniteProgressPanel(String text, int barsCount, float shield, float fps) {
		this(text, barsCount, shield, fps, 300);
	}

	public InfiniteProgressPanel(String text, int barsCount, float shield, float fps, int rampDelay) {
		super();

		this.text = text;
		// A negative ramp becomes 0, meaning no fade. A non-positive fps or bar count falls back
		// to 15 or 14.
		this.rampDelay = (rampDelay >= 0 ? rampDelay : 0);
		// Veil alpha is alphaLevel times shield, so a shield above 1 would push alpha past 255,
		// which Color rejects.
		this.shield = (shield >= 0 ? (shield <= 1 ? shield : 1) : 0);
		this.fps = (fps > 0 ? fps : 15.0f);
		this.barsCount = (barsCount > 0 ? barsCount : 14);

		hints = new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		hints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	}

	/**
	 * Sets the text to be displayed during 'lighting' process.
	 * 
	 * @param text
	 *            The text to be displayed during 'lighting' process
	 */
	public void setText(String text) {
		// repaint only queues a paint, so the new text set next is what gets drawn.
		this.repaint();
		this.text = text;
	}

	/**
	 * Returns the text to be displayed during 'lighting' process.
	 */
	public String getText() {
		return this.text;
	}

	/**
	 * Lights on the component's bars.
	 */
	public void start() {
		// Start immediately.
		if (delayTimer == null) {
			// Registering any mouse listener makes this component take mouse events, so clicks do
			// not reach components underneath.
			this.addMouseListener(this);
			this.setVisible(true);
			// Bars are placed around the current center, so the panel must be sized before start.
			ticker = createTicker();
			animation = new Thread(new Animator(true));
			animation.start();
		}

		// Start the timer when the delay has been set.
		else {
			// Once setDelay was called, start always defers to DelayedStarter, which shows the
			// panel only if the worker is still alive.
			delayTimer.restart();
		}
	}

	/**
	 * Delights the component's bars.
	 */
	public void stop() {
		this.started = false;
		if (animation != null) {
			// The fade-in thread is interrupted and a fade-out thread takes over. The fade-out
			// thread hides the panel and removes the listener when alpha reaches 0.
			animation.interrupt();
			animation = null;
			animation = new Thread(new Animator(false));
			animation.start();
		}
	}

	/**
	 * Delights the component's bars.
	 */
	public void interrupt() {
		// Unlike stop, this hides the panel at once with no fade-out.
		if (animation != null) {
			animation.interrupt();
			animation = null;
			this.removeMouseListener(this);
			this.setVisible(false);
		}
		this.started = false;
	}

	/**
	 * Returns if the component's bars are lighting.
	 */
	public boolean isStarted() {
		return this.started;
	}

	/**
	 * Sets a delay after which the progress panel is started, provided the
	 * worker is still busy.
	 * @param delay the time to wait before the indefinite progress panel is started.
	 */
	public void setDelay(int delay) {

		if (delayTimer == null) {
			// The timer is created once and fires a single time; later calls only change the
			// delay.
			delayTimer = new Timer(delay, new DelayedStarter());
			delayTimer.setRepeats(false);
		}

		delayTimer.setDelay(delay);

	}

	/**
	 * Keeps a reference to a worker thread to make sure we know when to turn
	 * the InfiniteProgessPanel on or off.
	 * @param worker the worker thread.
	 */
	public synchronized void setWorker(Thread worker) {
		this.worker = worker;
	}

	/**
	 * Helper functionality to turn the progress panel visible or invisible.
	 */
    public void setVisible(boolean visible) {

        // Null out the work thread if there is not reason for it to live on.
        if (!visible && worker != null && worker.isAlive()) {
            worker = null;
        }

        logger.debug("Setting wait panel visible: " + visible);
        super.setVisible(visible);

    }

	/**
	 * Paints the component's bars.
	 */
	public void paintComponent(Graphics g) {
		if (started) {
			Graphics2D g2 = (Graphics2D)g;
			g2.setRenderingHints(hints);

			double maxY = 0.0;
			// For example, alphaLevel 255 with shield 0.7 gives veil alpha 178.
			g2.setColor(new Color(255, 255, 255, (int)(alphaLevel * shield)));
			g2.fillRect(0, 0, getWidth(), getHeight());

			for (int i = 0; i < ticker.length; i++) {

				// Use shades of gray
				int channel = 224 - 128 / (i + 1);
				g2.setColor(new Color(channel, channel, channel, alphaLevel));
				g2.fill(ticker[i]);

				Rectangle2D bounds = ticker[i].getBounds2D();
				if (bounds.getMaxY() > maxY) {
					maxY = bounds.getMaxY();
				}
			}

			if (text != null && text.length() > 0) {
				FontRenderContext context = g2.getFontRenderContext();
				TextLayout layout = new TextLayout(text, getFont(), context);
				Rectangle2D bounds = layout.getBounds();

				// Draw the text in the foreground color
				g2.setColor(getForeground());
				// Text is centered horizontally, with its baseline below the lowest bar by the
				// leading plus two ascents.
				layout.draw(g2, (float)(getWidth() - bounds.getWidth()) / 2,
						(float)(maxY + layout.getLeading() + 2 * layout.getAscent()));
			}
		}
	}

	/**
	 * Creates the ticker bars.
	 */
	private Area[] createTicker() {
		// Initialize the ticker
		Area[] ticker = new Area[this.barsCount];

		// Compute the central point of the ticker
		Point2D.Double center = new Point2D.Double(this.getWidth() / 2.0, this.getHeight() / 2.0);
		// For 14 bars each step is about 25.7 degrees; bar i is turned by -i steps.
		double fixedAngle = 2.0 * Math.PI / ((double)barsCount);

		for (double i = 0.0; i < barsCount; i++) {
			// Each bar is a 30x12 rectangle at x = 6 joined with 12 px circles at x = 0 and x =
			// 30, so it is 42 px long with round ends.
			double width = 30;
			double height = 12;
			double arcSize = 12;
			double y = 0;
			double x = 6;
			Shape revolute = new Rectangle2D.Double(x, y, width, height);
			Shape armLeft = new Ellipse2D.Double(0, y, arcSize, arcSize);
			Shape armRight = new Ellipse2D.Double(width, y, arcSize, arcSize);
			Area element = new Area(revolute);
			element.add(new Area(armLeft));
			element.add(new Area(armRight));

			AffineTransform toCenter = AffineTransform.getTranslateInstance(center.getX(), center.getY());
			// The bar is shifted 45 px right of center and 6 px up, centering its 12 px height on
			// the axis. It covers radius 45 to 87.
			AffineTransform toBorder = AffineTransform.getTranslateInstance(45.0, -6.0);

			AffineTransform toWheel = new AffineTransform();
			toWheel.concatenate(toCenter);
			toWheel.concatenate(toBorder);
			element.transform(toWheel);

			AffineTransform toRevolution = AffineTransform.getRotateInstance(-i * fixedAngle, center.getX(), center.getY());
			element.transform(toRevolution);

			ticker[(int)i] = element;
		}

		return ticker;
	}

	public class Animator implements Runnable {
		private boolean fadeIn = true;

		protected Animator(boolean fadeIn) {
			this.fadeIn = fadeIn;
		}

		public void run() {
			Point2D.Double center = new Point2D.Double(InfiniteProgressPanel.this.getWidth() / 2.0,
					InfiniteProgressPanel.this.getHeight() / 2.0);
			double fixedIncrement = 2.0 * Math.PI / ((double)barsCount);
			// Each frame turns every bar one step about the center captured when this thread
			// started.
			AffineTransform toWheel = AffineTransform.getRotateInstance(fixedIncrement, center.getX(), center.getY());
			long start = System.currentTimeMillis();

			// With no ramp, alpha jumps to its end value, and the ramp formulas below never divide
			// by zero.
			if (rampDelay == 0) {
				alphaLevel = (fadeIn ? 255 : 0);
			}

			started = true;
			// No ramp up is needed when the bars are already fully visible
			boolean inRampUp = fadeIn && alphaLevel < 255;

			while (!Thread.interrupted()) {

				// Apply transformations
				if (!inRampUp) {
					for (int i = 0; i < ticker.length; i++) {
						ticker[i].transform(toWheel);
					}
				}

				// Request a repaint
				InfiniteProgressPanel.this.repaint();
				if (fadeIn) {
					if (alphaLevel < 255) {
						// Alpha grows with elapsed time. With a 300 ms ramp, 150 ms gives 127.
						alphaLevel = (int)(255 * (System.currentTimeMillis() - start) / rampDelay);
						if (alphaLevel >= 255) {
							alphaLevel = 255;
							inRampUp = false;
						}
					}
				}
				else {
					if (alphaLevel > 0) {
						// With a 300 ms ramp, 150 ms gives 128. At 0 the loop ends.
						alphaLevel = (int)(255 - (255 * (System.currentTimeMillis() - start)) / rampDelay);
						if (alphaLevel <= 0) {
							alphaLevel = 0;
							break;
						}
					}
				}

				// Sleep a bit
				try {
					// For 15 fps the wait is 66 ms.
					Thread.sleep(inRampUp ? 10 : (int)(1000.0f / fps));
				}
				catch (InterruptedException ie) {
					// An interrupt during sleep ends the loop, just as the interrupted check does.
					break;
				}
				
				Thread.yield();

			}

			// Only a fade-out hides the panel and drops the listener. After an interrupted fade-in
			// the caller handles visibility.
			if (!fadeIn) {
				started = false;
				InfiniteProgressPanel.this.repaint();
				InfiniteProgressPanel.this.setVisible(false);
				InfiniteProgressPanel.this.removeMouseListener(InfiniteProgressPanel.this);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * <br>
	 * Overridden to prevent the user from clicking through.
	 */
	public void mouseClicked(MouseEvent e) {}

	/**
	 * {@inheritDoc}
	 * <br>
	 * Overridden to prevent the user from clicking through.
	 */
	public void mousePressed(MouseEvent e) {}

	/**
	 * {@inheritDoc}
	 * <br>
	 * Overridden to prevent the user from clicking through.
	 */
	public void mouseReleased(MouseEvent e) {}

	/**
	 * {@inheritDoc}
	 * <br>
	 * Overridden to prevent the user from clicking through.
	 */
	public void mouseEntered(MouseEvent e) {}

	/**
	 * {@inheritDoc}
	 * <br>
	 * Overridden to prevent the user from clicking through.
	 */
	public void mouseExited(MouseEvent e) {}

    /**
     * A class used to make sure that we don't show the progress panel right
     * away.  This would cause a problem for things that only take a second or
     * two to load as the progress bar on the screen is disorienting.
     */
    final class DelayedStarter implements ActionListener {

        // The progress panel to start
        private InfiniteProgressPanel owner = InfiniteProgressPanel.this;

        /**
         * Check to see if the worker thread is still busy.  If so, show
         * the progress panel and start its animation.
         * @param e the timer event fired from the delay timer.
         */
        public final void actionPerformed(ActionEvent e) {

            String workerName = (owner.worker != null) ? owner.worker.getName() : null;

            if (logger.isDebugEnabled()) {
                logger.debug("Delay task fired. Checking if worker " +
                        workerName + " is still busy...");
            }

            // Nothing is shown when no worker was set or it already finished.
            if (owner.worker != null && owner.worker.isAlive()) {
                owner.addMouseListener(owner);
                owner.setVisible(true);
                owner.ticker = owner.createTicker();
                owner.animation = new Thread(new Animator(true));
                owner.animation.start();
            }

        }

    }

}
