/*
 * Hosts album page windows as internal frames on a transparent desktop, each frame wrapping a
 * ProjectCanvas in a scroll pane with optional horizontal and vertical rulers. createInternalFrame
 * builds an MDIInternalFrame and places it through add, while the frame's constructor and
 * setFrameCanvas wire canvas, scroll pane and rulers together. Layout helpers cascade and tile
 * frames, and reorderFrames keeps the page-number titles in step after a page moves. Bounds
 * changes, adds and removes all pass through checkDesktopSize so the installed MdiDesktopManager
 * can update the desktop bounds. Builder.mainDialog supplies the commander, page table and canvas
 * activation.
 */
package com.gallarel.framework;

import com.gallarel.event.ProjectEvent;
import com.gallarel.framework.ui.Ruler;
import com.gallarel.model.Page;
import com.gallarel.model.ProjectComponent;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.ZoomCanvasAction;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Prefs;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyVetoException;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXLabel;

/**
 * Description: Subclass of JDesktopPane
 */

public class MDIDesktopPane extends JDesktopPane implements DesktopPaneInterface {
	/*
	 * Inner class to show content of an internal frame.
	 */
	protected class MDIInternalFrame extends JInternalFrame {
		/**
		 * Both rulers are kept across canvas swaps; setFrameCanvas only points them at the new
		 * canvas's point model.
		 */
		private Ruler hRuler, vRuler;
		private JScrollPane frameScroll;
		private ProjectCanvas frameCanvas; // frame's canvas

		/**
		 * True only while the constructor runs, so the setRulerVisible call made during
		 * construction fires no RULER_TOGGLE event.
		 */
		private boolean bInit = true; // we use to tell if adding ruler toggle
										// should be in event list

		public MDIInternalFrame(String pTitle, ProjectCanvas pCanvas,
				boolean pShowRuler) {

			super(pTitle, true, // resizable
					true, // closable
					true, // maximizable
					true);// iconifiable

			setFrameIcon(new ImageIcon(this.getClass().getResource(
					"/images/iconforpc.png")));

			// Closing is left to the listener below, which refuses to close the last frame and
			// otherwise disposes the frame itself.
			setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);

			/** Listen for when frame is closing and don't allow if the last page */
			addInternalFrameListener(new InternalFrameAdapter() {
				public void internalFrameClosing(InternalFrameEvent e) {
					JInternalFrame[] frames = e.getInternalFrame()
							.getDesktopPane().getAllFrames();

					// With a single frame left only the message is shown and nothing is disposed,
					// so the frame stays open.
					if (frames.length == 1) {
						JXLabel msg = Utility
								.getWrappedLabel(
										"There must be at least one page window open to show the selected album page.",
										350);
						JOptionPane.showMessageDialog(
								Builder.mainDialog.getFrame(), msg,
								"Cannot Close Last Page Window",
								JOptionPane.INFORMATION_MESSAGE);

					} else {
						JInternalFrame frame = e.getInternalFrame();
						MDIDesktopPane desktop = (MDIDesktopPane) frame
								.getDesktopPane();

						// Activate next frame, if any. Be sure to de-iconfy
						// first.
						Component c = desktop.getComponent(1);
						JInternalFrame nextFrame;

						// The desktop's child at index 1 is taken as the next frame; if it is a
						// desktop icon, its frame is taken out and de-iconified before activation.
						if (c instanceof JDesktopIcon) {
							nextFrame = ((JDesktopIcon) c).getInternalFrame();

							try {
								nextFrame.setIcon(false);

							} catch (Exception ex) {
								ErrorHandler.handleError(ex);
							}

						} else {
							nextFrame = (JInternalFrame) c;
						}

						// Selection and activation happen before dispose, so the desktop already
						// has a new active frame when this one goes away.
						desktop.setSelectedFrame(nextFrame);
						desktop.getDesktopManager().activateFrame(nextFrame);

						frame.dispose();
					}
				}
			});

			addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					// Only variable scale mode refits the canvas on resize; other modes keep their
					// current scale.
					if (frameCanvas.getScaleMode() == ProjectCanvas.ScaleMode.VARIABLE)
						scaleCanvas();
				}
			});

			frameScroll = new JScrollPane();

			hRuler = new Ruler(ProjectDefines.CanvasWidth, SwingConstants.HORIZONTAL);
			vRuler = new Ruler(ProjectDefines.CanvasHeight, SwingConstants.VERTICAL);

			Point2D.Double scale = pCanvas.getScale();

			/** Size canvas for it's current scale */
			Dimension size = new Dimension(
					(int) Math.round(ProjectDefines.CanvasWidth * scale.x),
					(int) Math.round(ProjectDefines.CanvasHeight * scale.y));

			// Rulers get the same scaled length as the canvas: a scale of 0.5 on a canvas width of
			// 1000 gives a 500 pixel preferred width and horizontal ruler.
			hRuler.setRulerLength(size.width);
			vRuler.setRulerLength(size.height);

			pCanvas.setPreferredSize(size);
			// Must run after frameScroll and both rulers exist, because it sets the viewport view
			// and hands the canvas's point model to the rulers.
			setFrameCanvas(pCanvas);

			setRulerVisible(pShowRuler);

			getContentPane().add(frameScroll);
			pack();

			// Cleared only after pack, so ruler toggles from now on notify listeners.
			bInit = false;
		}

		/**
		 * As column and row headers the rulers scroll with the canvas; passing null removes them.
		 */
		public void setRulerVisible(boolean pVisible) {
			if (pVisible) {
				frameScroll.setColumnHeaderView(hRuler);
				frameScroll.setRowHeaderView(vRuler);
			} else {
				frameScroll.setColumnHeaderView(null);
				frameScroll.setRowHeaderView(null);
			}

			// Only notify listeners once the frame has been constructed
			if (!bInit && Builder.mainDialog != null)
				((AppFrame) Builder.mainDialog)
						.fireProjectEvent(ProjectEvent.EVENT.RULER_TOGGLE);
		}

		public ProjectCanvas getFrameCanvas() {
			return frameCanvas;
		}

		public void setFrameCanvas(ProjectCanvas pCanvas) {
			frameCanvas = pCanvas;
			frameScroll.setViewportView(frameCanvas);

			// allow ruler to paint at a non-1.0 scale of canvas
			hRuler.setPointModel(frameCanvas.pm);
			vRuler.setPointModel(frameCanvas.pm);

		}

		public Ruler getRuler(int orientation) {
			return (orientation == SwingConstants.HORIZONTAL) ? hRuler : vRuler;
		}

		/**
		 * Scale the canvas the largest amount that can still fit available
		 * space within window
		 */
		private void scaleCanvas() {
			// Starts from the content pane size, so the title bar and frame borders are already
			// excluded.
			Dimension viewSize = getContentPane().getSize();

			// Make canvas smaller by the shadow border size to prevent
			// clipping of the border.
			viewSize.height -= ProjectCanvas.SHADOW_BORDER_SIZE;
			viewSize.width -= ProjectCanvas.SHADOW_BORDER_SIZE;

			// Get preferences for ruler visible/not visible.
			boolean bShowRuler = false;
			// The ruler allowance follows the ShowRuler preference rather than this frame's header
			// state; a missing property counts as false.
			String showRulerValue = Prefs.getInstance().getProperty(
					"ShowRuler");
			if (showRulerValue != null)
				bShowRuler = Boolean.valueOf(showRulerValue);

			// Reduce viewXY by ruler size - if it is visible
			if (bShowRuler) {
				// The horizontal ruler's height comes off the height and the vertical ruler's
				// width off the width, each plus 10 pixels.
				viewSize.height -= getRuler(SwingConstants.HORIZONTAL)
						.getPreferredSize().height + 10;
				viewSize.width -= getRuler(SwingConstants.VERTICAL)
						.getPreferredSize().width + 10;
			}

			// Calculate scales
			double paintScaleY = viewSize.getHeight()
					/ ProjectDefines.CanvasHeight;
			double paintScaleX = viewSize.getWidth()
					/ ProjectDefines.CanvasWidth;

			// Use the smallest of the scaling factors.
			Point2D.Double scale = new Point2D.Double();
			// The smaller ratio keeps the aspect ratio and makes both axes fit: a 1600 by 1000
			// canvas in an 800 by 600 view gives 0.5 and 0.6, so 0.5 is used.
			scale.x = scale.y = Math.min(paintScaleX, paintScaleY);

			frameCanvas.setScale(scale.x, scale.y);

			/** Update zoom combo box to new value */
			ZoomCanvasAction zca = (ZoomCanvasAction) ActionFactory
					.getAction(ZoomCanvasAction.class);
			zca.adjustZoomCombo();

			// Set canvas size
			Dimension size = frameCanvas.calculateDimension();
			// The size is read back from the canvas after setScale, and the rulers take the same
			// lengths so their marks line up.
			frameCanvas.setSize(size);
			scaleRulers(size);

			frameCanvas.repaint();
		}

		private void scaleRulers(Dimension canvasSize) {
			hRuler.setRulerLength(canvasSize.width);
			vRuler.setRulerLength(canvasSize.height);
		}
	}

	/**
	 * Pixel step used both to place a new frame relative to an existing one and for each cascade
	 * step.
	 */
	private static int FRAME_OFFSET = 20;
	private MdiDesktopManager manager;
	static Logger logger = Logger.getLogger(MDIDesktopPane.class);

	public MDIDesktopPane() {
		super();
		manager = new MdiDesktopManager(this);
		setDesktopManager(manager);
		setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);
	}

	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		checkDesktopSize();
	}

	public Component add(JInternalFrame frame) {
		// Captured before the new frame is added, so array[0] is an existing frame and the new one
		// is placed relative to it.
		JInternalFrame[] array = getAllFrames();

		Component retval = super.add(frame);
		checkDesktopSize();

		Point p;

		// If array[0] sits at (40, 40) the new frame goes to (60, 60); on an empty desktop it goes
		// to (0, 0).
		if (array.length > 0) {
			p = array[0].getLocation();
			p.x = p.x + FRAME_OFFSET;
			p.y = p.y + FRAME_OFFSET;
		} else {
			p = new Point(0, 0);
		}

		frame.setLocation(p.x, p.y);
		moveToFront(frame);
		frame.setVisible(true);
		try {
			// If selection is vetoed the frame is sent behind the others instead of staying in
			// front unselected.
			frame.setSelected(true);
		} catch (PropertyVetoException e) {
			frame.toBack();

		}
		return retval;
	}

	public void remove(Component c) {
		super.remove(c);
		checkDesktopSize();
	}

	// ////////////////////
	// My Helper fcns //
	// ////////////////////
	public void removeAllFrames() {
		// Each removal goes through the overridden remove, so the desktop size is rechecked once
		// per frame.
		JInternalFrame[] frames = getAllFrames();
		for (int i = 0; i < frames.length; i++) {
			remove(frames[i]);
		}
	}

	/*
	 * Cascade all internal frames
	 */
	public void cascadeFrames() {
		int x = 0;
		int y = 0;
		JInternalFrame allFrames[] = getAllFrames();

		manager.refreshLayout();

		// Each frame shrinks by one offset per frame plus 5 pixels so the most offset frame still
		// fits: 3 frames on an 805 by 605 desktop each become 740 by 540.
		int frameHeight = (getBounds().height - 5)
				- allFrames.length
				* FRAME_OFFSET;
		int frameWidth = (getBounds().width - 5) - allFrames.length
				* FRAME_OFFSET;
		// Walking the array backwards puts its last frame at the origin and gives its first frame
		// the largest offset, (40, 40) with 3 frames.
		for (int i = allFrames.length - 1; i >= 0; i--) {
			allFrames[i].setSize(frameWidth, frameHeight);
			allFrames[i].setLocation(x, y);
			x = x + FRAME_OFFSET;
			y = y + FRAME_OFFSET;
		}
	}

	public JDesktopPane getJDesktopPane() {
		return this;
	}

	public JInternalFrame getSelectedFrame() {
		return super.getSelectedFrame();
	}

	/** Tile the frames horizontally (orientation 0) or vertically */
	public void tileFrames(int orientation) {
		Component[] allFrames = getAllFrames();

		// must return to normal size, then can adjust
		manager.refreshLayout();

		// if horizontally
		if (orientation == 0) {
			// Integer division leaves any remainder unused: 3 frames on a 601 pixel high desktop
			// each get 200 pixels at y = 0, 200 and 400.
			int frameHeight = getBounds().height / allFrames.length;
			int y = 0;

			for (int i = 0; i < allFrames.length; i++) {
				allFrames[i].setSize(getBounds().width, frameHeight);
				allFrames[i].setLocation(0, y);
				y = y + frameHeight;
			}

		} else {
			int frameWidth = getBounds().width / allFrames.length;
			int x = 0;

			for (int i = 0; i < allFrames.length; i++) {
				allFrames[i].setSize(frameWidth, getBounds().height);
				allFrames[i].setLocation(x, 0);
				x = x + frameWidth;
			}
		}

	}

	public void setAllSize(Dimension d) {
		// Pinning minimum, maximum and preferred size to one value stops layout managers from
		// giving the desktop any other size.
		setMinimumSize(d);
		setMaximumSize(d);
		setPreferredSize(d);
	}

	public void setAllSize(int width, int height) {
		setAllSize(new Dimension(width, height));
	}

	@Override
	public JInternalFrame createInternalFrame(String pTitle,
			ProjectCanvas pCanvas, boolean pRulerVisible) {
		MDIInternalFrame frame = new MDIInternalFrame(pTitle, pCanvas,
				pRulerVisible);
		this.add(frame);
		return frame;
	}

	@Override
	public JInternalFrame getFrameByTitle(String pTitle) {
		JInternalFrame internalFrame = null;

		JInternalFrame[] frames = getAllFrames();

		for (int i = 0; i < frames.length; i++) {
			// Matching ignores case and stops at the first hit; null means no open frame has that
			// title.
			if (pTitle.equalsIgnoreCase(frames[i].getTitle())) {
				internalFrame = frames[i];
				break;
			}
		}

		return internalFrame;
	}

	/** Toggle ruler for page on/off from current presentation setting */
	public void setRulerVisible(boolean pVisible) {
		JInternalFrame[] frames = getAllFrames();

		for (int i = 0; i < frames.length; i++) {
			// The cast needs every frame on this desktop to be an MDIInternalFrame, as
			// createInternalFrame produces.
			MDIInternalFrame frame = (MDIInternalFrame) frames[i];
			frame.setRulerVisible(pVisible);
		}
	}

	@Override
	public ProjectCanvas getFrameCanvas(JInternalFrame pFrame) {
		ProjectCanvas canvas = null;
		// A null frame, as when nothing is selected, yields a null canvas.
		if (pFrame != null) {
			MDIInternalFrame mdiFrame = (MDIInternalFrame) pFrame;
			canvas = mdiFrame.getFrameCanvas();
		}

		return canvas;
	}

	/** Get the canvas for the selected frame */
	@Override
	public ProjectCanvas getSelectedFrameCanvas() {
		JInternalFrame frame = getSelectedFrame();

		return getFrameCanvas(frame);
	}

	/** Update a frame's canvas (e.g., replace with project main temp canvas) */
	@Override
	public void updateFrameCanvas(JInternalFrame pFrame, ProjectCanvas pCanvas) {

		MDIInternalFrame frame = (MDIInternalFrame) pFrame;
		frame.setFrameCanvas(pCanvas);

	}

	@Override
	public JInternalFrame[] getAllFrames() {

		return super.getAllFrames();
	}

	/** Force transparent background */
	public boolean isOpaque() {
		return false;
	}

	private void checkDesktopSize() {
		// Bounds are updated only once the pane is inside a container and visible.
		if (getParent() != null && isVisible())
			manager.updateDesktopBounds();
	}

	/**
	 * Rename all the frames as a result of a page being moved.
	 */
	public void reorderFrames(int from, int to) {
		// Titles are the localized word for Page plus a 1-based number, so page index i matches
		// title number i + 1.
		logger.debug("Reordering frames from " + from + " to " + to);
		ProjectComponent parent = Builder.mainDialog.getPageTable()
				.getParentComponent();
		JInternalFrame selectedFrame = getSelectedFrame();

		/**
		 * Make it so that none of the frames are active by activating a
		 * temporary canvas.
		 */
		if (selectedFrame != null && selectedFrame.isMaximum() == false) {
			// A maximized selected frame is left active; only a normal-sized selected frame
			// triggers the temporary canvas.
			logger.debug(selectedFrame.getTitle()
					+ " is the active frame. Temporarily set the main project canvas to an empty one...");
			MainDialog app = Builder.mainDialog;
			ProjectCanvas canvas = app.createCanvas();
			canvas.setRoot(parent);
			app.activateCanvas(canvas);
		}

		String fromTitle = Res.get("Page") + " " + (from + 1);
		logger.debug("Looking for an open frame for " + fromTitle
				+ " that moved.");
		JInternalFrame fromFrame = getFrameByTitle(fromTitle);
		if (fromFrame != null) {
			logger.debug("Found it, temporarily removing it from desktop");
			// Removing the moved frame first keeps getFrameByTitle from finding it while the
			// others are renumbered, so it is never renamed twice.
			remove(fromFrame); // need to order it

			String toTitle = Res.get("Page") + " " + (to + 1);
			logger.debug("Setting its title to " + toTitle);
			fromFrame.setTitle(toTitle);
		}

		// Renumber each affected section
		if (from > to)
			for (int i = from - 1; i >= to; i--) {
				// Walking downward keeps each frame from being renamed twice: for a move from 3 to
				// 1, Page 3 becomes Page 4 before Page 2 becomes Page 3, and the removed moved
				// frame is already Page 2.
				String title = Res.get("Page") + " " + (i + 1);
				logger.debug("Searching for an open frame with title " + title);
				JInternalFrame frame = getFrameByTitle(title);
				if (frame != null) {
					String newTitle = Res.get("Page") + " " + (i + 2);
					logger.debug("Found it, renaming frame to " + newTitle);
					frame.setTitle(newTitle);
				}

			}
		else
			for (int i = from + 1; i <= to; i++) {
				// Walking upward does the same for forward moves: from 1 to 3 the moved frame is
				// Page 4, then Page 3 becomes Page 2 and Page 4 becomes Page 3.
				String title = Res.get("Page") + " " + (i + 1);
				logger.debug("Searching for an open frame with title " + title);
				JInternalFrame frame = getFrameByTitle(title);
				if (frame != null) {
					String newTitle = Res.get("Page") + " " + (i);
					logger.debug("Found it, renaming frame to " + newTitle);
					frame.setTitle(newTitle);
				}
			}

		// Re-adding through add offsets the moved frame from the current first frame, shows it and
		// selects it.
		if (fromFrame != null)
			add(fromFrame);
		else {
			/** There wasn't an open frame but we could force one to be created */
			Page page = (Page) parent.getSubComponents().get(to);
			// The page now at index to gets a new frame, which is brought to the front and
			// selected; a vetoed selection goes to ErrorHandler.
			JInternalFrame internalFrame = Builder.mainDialog.addFramePage(page);

			try {
				internalFrame.moveToFront();
				internalFrame.setSelected(true);

			} catch (PropertyVetoException pve) {
				ErrorHandler.handleError(pve);
			}
		}
	}

	@Override
	/**
	 * Call render for canvas for each page window
	 */
	public void repaintAllFrames() {
		JInternalFrame frames[] = getAllFrames();
		for (int i = 0; i < frames.length; i++) {
			// Relies on the layout MDIInternalFrame builds: its scroll pane is the content pane's
			// first child and the canvas is the viewport view.
			ProjectCanvas frameCanvas = (ProjectCanvas) ((JScrollPane) frames[i]
					.getContentPane().getComponent(0)).getViewport().getView();
			frameCanvas.render();
		}
	}

	/**
	 * Draws a hint message when no album or no page window is open
	 */

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		// No project shows the no-album hint; an open project with no frames shows the no-pages
		// hint unless the canvas is maximized.
		AppCommander ac = Builder.mainDialog.getCommander();

		if (ac.project == null) {
			Graphics2D g2 = (Graphics2D) g;

			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setColor(Color.BLACK);
			g2.setFont(new Font("SansSerif", Font.PLAIN, 16));
			FontMetrics fm = g2.getFontMetrics();
			int textWidth = fm.stringWidth(Res.get("NoAlbumOpenLine2"));
			int x = (getWidth() - textWidth) / 2;
			g2.drawString(Res.get("NoAlbumOpenLine2"), x,
					getHeight() / 2 - 15);
			g2.setFont(new Font("SansSerif", Font.BOLD, 16));
			g2.drawString(Res.get("NoAlbumOpenLine1"), x,
					(getHeight() / 2 - 15 - fm.getHeight()));

		} else if (getAllFrames().length == 0) {
			MainDialog app = Builder.mainDialog;
			if (!app.isCanvasMaximized()) {
				Graphics2D g2 = (Graphics2D) g;
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
						RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g2.setColor(Color.BLACK);
				g2.setFont(new Font("SansSerif", Font.PLAIN, 16));
				FontMetrics fm = g2.getFontMetrics();
				int textWidth = fm.stringWidth(Res.get("NoPagesOpenLine2"));
				int x = (getWidth() - textWidth) / 2;
				g2.drawString(Res.get("NoPagesOpenLine2"), x,
						getHeight() / 2 - 15);
				g2.setFont(new Font("SansSerif", Font.BOLD, 16));
				g2.drawString(Res.get("NoPagesOpenLine1"), x,
						(getHeight() / 2 - 15 - fm.getHeight()));
			}

		}
	}
}
