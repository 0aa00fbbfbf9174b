/*
 * Shows an image in a scrollable panel, lets the user drag a selection rectangle over it, and
 * removes red eye from that selection, or from the whole image when nothing is selected. The
 * Remove button starts a background worker. The worker first corrects the displayed image in
 * place, then loads the image object's hires file, scales the same selection to it, corrects it
 * and saves it as a new print image. Reset copies the pixels saved at construction back into the
 * displayed image and restores the hires filename recorded then. The displayed image is shared
 * between painting, processing and reset, which all lock on this panel.
 */
package com.gallarel.dlog;

import com.gallarel.framework.ui.Lock;
import com.gallarel.framework.ui.SelectionRectangle;
import com.gallarel.image.redeye.RedEyeAlgorithm;
import com.gallarel.image.redeye.RedEyeConstants;
import com.gallarel.model.ImageObject;
import com.gallarel.model.ProjectUtils;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.MouseInputAdapter;

import org.apache.log4j.Logger;

/**
Creates a red eye panel. Allows for removal of red eye from a selected
part of the displayed image.
 */
public class RedEyePanel extends JPanel implements ActionListener, RedEyeConstants, ItemListener {
	/**
	 * Displayed image. processImage either edits it in place or replaces it; paint, process and
	 * reset all lock on this panel before touching it.
	 */
	BufferedImage image;
	/**
	 * Pixel copy of the starting image, used only as the source for resetImage.
	 */
	BufferedImage resetImage;

	JScrollPane imageScrollPane;
	ImagePanel ip;
	RubberBand rubberBand;

	JSlider redSensitivity;

	JCheckBox roundFilterCheck;

	JButton removeButton;

	ImageObject imageObject;

	/**
	 * Hires filename as it was at construction; resetImage puts it back. It stays null when the
	 * panel is built from a bare BufferedImage.
	 */
	String resetHiresFilename;

	static Logger logger = Logger.getLogger(RedEyePanel.class);

	/**
	 * Constructs a red eye panel for the image provided.
	 * @param pImage the image to provide functionality for
	 */
	public RedEyePanel(BufferedImage pImage) {
		image = pImage;
		// A separate image of the same size and type, filled with setData, so later in-place edits
		// to image leave the reset copy unchanged.
		resetImage = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
		resetImage.setData(image.getRaster());

		try {
			// Init components
			initComponents();
		} catch(Exception e) {
			ErrorHandler.handleError(e);
		}
	}

	/**
	 * Constructs a red eye panel using the {@link com.gallarel.model.ImageObject ImageObject}
	 * provided.
	 * @param iObj the imageObject to provide functionality for
	 */
	public RedEyePanel(ImageObject iObj) throws Exception {
		imageObject = iObj;
		// imageObject must be assigned before this call, because loadImage uses it to find the
		// project folder.
		image = loadImage(imageObject.getPropertyValue("fileName"));
		resetImage = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
		resetImage.setData(image.getRaster());

		resetHiresFilename = imageObject.getPropertyValue("hiresFileName");
		logger.debug("Storing previous hires filname = "+resetHiresFilename);

		try {
			// Init components
			initComponents();
		} catch(Exception e) {
			ErrorHandler.handleError(e);
		}
	}

	public BufferedImage getImage() {
		return image;
	}

	/**
	 * Left column rows by gridy: 0 instructions, 1 Remove, 2 slider, 3 checkbox, 4 caution, 5
	 * Reset. The slider's weighty of 10 against the caution's 0.5 gives most spare height to the
	 * slider.
	 */
	private void initComponents() {
		setLayout(new BorderLayout());
		JPanel leftPanel = new JPanel(new GridBagLayout());
		leftPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("controlShadow"), 1));

		JEditorPane instructions = new JEditorPane("text/html",
												   Res.get("RedEyePanel.Instructions"));
		instructions.setEditable(false);
		instructions.setOpaque(false);

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new Insets(6, 3, 10, 2);
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		leftPanel.add(instructions, gridBagConstraints);

		JEditorPane caution = new JEditorPane("text/html", Res.get("RedEyePanel.Caution"));
		caution.setEditable(false);
		caution.setOpaque(false);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.insets = new Insets(0, 6, 10, 6);
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weighty = 0.5;
		leftPanel.add(caution, gridBagConstraints);

		removeButton = new JButton(Res.get("dialog.redeye.button.remove.label"), new ImageIcon(getClass().getResource("/images/dlg/redeye-remove.png")));
		removeButton.setActionCommand(Res.get("dialog.redeye.button.remove.label"));
		removeButton.setVerticalTextPosition(SwingConstants.TOP);
		removeButton.setHorizontalTextPosition(SwingConstants.CENTER);
		removeButton.addActionListener(this);
		// Stays disabled until ImagePanel.setSelection receives a non-null rectangle.
		removeButton.setEnabled(false);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		leftPanel.add(removeButton, gridBagConstraints);

		JButton resetButton = new JButton(Res.get("dialog.redeye.button.reset.label"), new ImageIcon(getClass().getResource("/images/dlg/redeye-reset.png")));
		resetButton.setActionCommand(Res.get("dialog.redeye.button.reset.label"));
		resetButton.setVerticalTextPosition(SwingConstants.TOP);
		resetButton.setHorizontalTextPosition(SwingConstants.CENTER);
		resetButton.addActionListener(this);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		leftPanel.add(resetButton, gridBagConstraints);

		Dictionary<Integer, JLabel> labels = new Hashtable<Integer, JLabel>();
		labels.put(new Integer(23), new JLabel(Res.get("RedEyePanel.Minimum")));
		// Only even slider values from 22 down to 16 get numeric labels, and label rises by one on
		// every pass, odd or even. Trace: i=22 gives " 2", i=20 gives " 4", i=18 gives " 6", i=16
		// gives " 8". So each label equals 24 minus its slider value, between the named ends 23
		// and 14.
		int label = 2;
		for(int i=23; --i>14; label++)
			if(i%2==0)
				labels.put(new Integer(i), new JLabel(" "+label));
		labels.put(new Integer(14), new JLabel(Res.get("RedEyePanel.Maximum")));

		// The range runs from 14 to 23 and starts at 23, the end labelled Minimum. With major
		// spacing 9 and minor spacing 1, snapping lands on every integer, and that integer goes
		// straight to RedEyeAlgorithm.processImage.
		redSensitivity = new JSlider(JSlider.VERTICAL,
									 14, 23, 23);
		redSensitivity.setMajorTickSpacing(9);
		redSensitivity.setMinorTickSpacing(1);
		redSensitivity.setPaintTicks(true);
		redSensitivity.setSnapToTicks(true);
		redSensitivity.setPaintLabels(true);
		redSensitivity.setLabelTable(labels);
		redSensitivity.setBorder(BorderFactory.createTitledBorder(Res.get("dialog.redeye.slider.red.label")));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.insets = new Insets(10, 5, 0, 5);
		gridBagConstraints.weighty = 10.0;
		leftPanel.add(redSensitivity, gridBagConstraints);

		roundFilterCheck = new JCheckBox(Res.get("dialog.redeye.checkbox.skinTone.label"),
										 true);
		roundFilterCheck.setVerticalTextPosition(SwingConstants.TOP);
		roundFilterCheck.addItemListener(this);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(10, 8, 0, 5);
		leftPanel.add(roundFilterCheck, gridBagConstraints);

		JPanel contents = new JPanel(new BorderLayout(10, 0));
		contents.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contents.add(leftPanel, BorderLayout.WEST);

		ip = new ImagePanel();
		imageScrollPane = new JScrollPane(ip);
		imageScrollPane.setBorder(BorderFactory.createLineBorder(UIManager.getColor("controlShadow"), 1));
		imageScrollPane.setAutoscrolls(true);
		imageScrollPane.getVerticalScrollBar().setUnitIncrement(5);
		imageScrollPane.getHorizontalScrollBar().setUnitIncrement(5);
		contents.add(imageScrollPane, BorderLayout.CENTER);

		add(contents, BorderLayout.CENTER);

		// Runs after every row has been added, so the left panel's preferred width is final. Both
		// buttons are then pinned to that width at the Remove button's height.
		Dimension btnDim = new Dimension(leftPanel.getPreferredSize().width,
										 removeButton.getPreferredSize().height);
		removeButton.setPreferredSize(btnDim);
		removeButton.setMinimumSize(btnDim);
		removeButton.setMaximumSize(btnDim);
		resetButton.setPreferredSize(btnDim);
		resetButton.setMinimumSize(btnDim);
		resetButton.setMaximumSize(btnDim);

		// On macOS the button borders are hidden and only drawn while the mouse is over an enabled
		// button.
		if(Utility.isMacOS()) {
			MouseBorderListener mbl = new MouseBorderListener();
			removeButton.setBorderPainted(false);
			removeButton.setFocusPainted(false);
			removeButton.addMouseListener(mbl);
			resetButton.setBorderPainted(false);
			resetButton.setFocusPainted(false);
		   resetButton.addMouseListener(mbl);
		}

		// Needs ip to exist already; the rubber band registers itself as a mouse and motion
		// listener on it.
		rubberBand = new RubberBand(ip);
	}

	/**
	 * Commands are told apart by comparing them to the same localized labels set as action
	 * commands in initComponents.
	 */
	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();
		if(action.equals(Res.get("dialog.redeye.button.remove.label"))) {
			// This only stops drawing the selection; the selection stays stored in ip because both
			// processing steps read it.
			rubberBand.hideSelection();

			logger.debug("Starting process worker...");

			RedEyeProcessWorker worker = new RedEyeProcessWorker(this);
			worker.start();
		} else if(action.equals(Res.get("dialog.redeye.button.reset.label"))) {
			resetImage();
		}
	}

	/**
	 * Any toggle of the skin-tone checkbox, on or off, moves the slider back to its maximum value,
	 * 23.
	 */
	public void itemStateChanged(ItemEvent e) {
		if(redSensitivity.getValue()!=redSensitivity.getMaximum())
			redSensitivity.setValue(redSensitivity.getMaximum());
	}

	/**
	 * The hires filename is restored first, both in the property and in modifyHiresImage, and only
	 * when one was recorded. The pixels are then copied into the current image object, which after
	 * a whole-image correction is the corrected image, not the original.
	 */
	public void resetImage() {
		if(resetHiresFilename!=null) {
			logger.debug("Resetting hires filename to "+resetHiresFilename);
			imageObject.setPropertyValue("hiresFileName", resetHiresFilename);
			imageObject.modifyHiresImage.setFilename(resetHiresFilename);
		}
		synchronized(this) {
			image.setData(resetImage.getData());
		}
		ip.repaint();
	}

	/**
	 * Reads the current hires file and the display selection. It must run while ip still holds
	 * that selection, because doUIUpdateLogic clears it afterwards.
	 */
	private void processHiresImage() throws Exception {
		BufferedImage hiresImage = loadImage(imageObject.getPropertyValue("hiresFileName"));
		Rectangle selection = ip.getSelection();
		if(selection!=null) {
			// The scale is the ratio of hires size to display size. For example, 3200x2400 over
			// 800x600 gives 4 on each axis, so selection (10,20,30,40) becomes (40,80,120,160).
			// getBounds rounds outward when a scaled edge is not an integer.
			double scaleX = hiresImage.getWidth() / (double)image.getWidth();
			double scaleY = hiresImage.getHeight() / (double)image.getHeight();
			logger.debug("Scale x: "+scaleX);
			logger.debug("Scale y: "+scaleY);
			AffineTransform scaleT = AffineTransform.getScaleInstance(scaleX,
																	  scaleY);
			Shape shape = scaleT.createTransformedShape(selection);
			Rectangle hrect = shape.getBounds();
			logger.debug("Scaled selection bounds: "+hrect);
			// Redeye only selected part
			BufferedImage img = hiresImage.getSubimage(hrect.x,
													   hrect.y,
													   hrect.width,
													   hrect.height);
			BufferedImage corrected = RedEyeAlgorithm.processImage(img,
																   roundFilterCheck.isSelected(),
																   redSensitivity.getValue());
			// Copy part of processed image onto correct part of hires image
			WritableRaster wr = (WritableRaster)hiresImage.getData();
			wr.setDataElements(hrect.x,
							   hrect.y,
							   corrected.getData());
			logger.debug("Changed data elements in hires raster.");
			hiresImage.setData(wr);
		} else {
			BufferedImage corrected = RedEyeAlgorithm.processImage(hiresImage,
																   roundFilterCheck.isSelected(),
																   redSensitivity.getValue());
			hiresImage = corrected;
		}
		// New image, change image object to reflect
		logger.debug("Calling image object's save print image method...");
		// The corrected hires image is written out under the new name returned here, and
		// modifyHiresImage is pointed at that name.
		String newName = imageObject.saveAsPrintImage(hiresImage);
		logger.debug("New hires image name: "+newName);
		imageObject.modifyHiresImage.setFilename(newName);
	}

	/**
	 * Works in display coordinates. The selection is already clamped to the image size by
	 * notifyRubberBandCanvas, so getSubimage stays inside the image.
	 */
	private void processImage() {
		Rectangle selection = ip.getSelection();
		logger.debug(selection);
		if(selection!=null) {
			// Redeye only selected part
			BufferedImage img = image.getSubimage(selection.x,
												  selection.y,
												  selection.width,
												  selection.height);
			BufferedImage correctedImg =
				RedEyeAlgorithm.processImage(img,
											 roundFilterCheck.isSelected(),
											 redSensitivity.getValue());
			// Copy part of processed image onto correct part of output image
			WritableRaster wr = (WritableRaster)image.getData();
			wr.setDataElements(selection.x,
							   selection.y,
							   correctedImg.getData());
			// Only the final copy back is done under the lock, so painting sees either the old
			// pixels or the fully corrected ones.
			synchronized(this) {
				image.setData(wr);
			}
		} else {
			BufferedImage corrected = RedEyeAlgorithm.processImage(image,
																   roundFilterCheck.isSelected(),
																   redSensitivity.getValue());
			synchronized(this) {
				image = corrected;
			}
		}
	}

	/**
	 * Builds the file path from the current project's object folder and the given name, then asks
	 * for a TYPE_INT_RGB image.
	 */
	private BufferedImage loadImage(String pFilename) throws Exception {
		BufferedImage bi = null;

		ProjectUtils pUtils =
			ProjectUtils.getCurrentProject(
				imageObject.getParentComponent()).projUtils;
		String path = pUtils.getProjectObjectFolder();
		File imageFile = new File(path, pFilename);

		bi = ImageToolKit.loadImage(
			imageFile.getAbsolutePath(),
			BufferedImage.TYPE_INT_RGB, false);

        /* If the image has a custom type or has alpha values, it is
         * converted to a plain RGB image.
         */	
        
        if (bi.getType() == BufferedImage.TYPE_CUSTOM || bi.getColorModel().hasAlpha()) {
            BufferedImage tmpImage =
                new BufferedImage(bi.getWidth(), bi.getHeight(),
                                  BufferedImage.TYPE_INT_RGB);

            Graphics2D g = tmpImage.createGraphics();
            
            g.drawImage(bi, 0, 0, bi.getWidth(), bi.getHeight(), null);
                        
            g.dispose();
            
            bi = tmpImage;
        }
		
		return bi;
	}

	// Builds the image panel where the image is drawn
	protected class ImagePanel extends JPanel implements MouseListener {
		Dimension panelSize;
		Rectangle selectionRect;
		ImagePanel() {
			// The preferred size is fixed to the image size at construction, so the scroll pane
			// scrolls over the whole image.
			panelSize = new Dimension(image.getWidth(), image.getHeight());

			// MouseListener
			this.addMouseListener(this);
		}

		public void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D)g;
			// Fill background
			g2.setColor(Color.white);
			g2.fillRect(0, 0, getWidth(), getHeight());
			if(image!=null) {
				// Uses the same lock as processImage and resetImage, so an image is never drawn
				// halfway through a pixel copy or swap.
				synchronized(RedEyePanel.this) {
					g2.drawImage(image, 0, 0, null);
				}

				// Redraw rubberBand only on Mac
				if(System.getProperty("os.name").startsWith("Mac")) {
					// On Mac the selection corner is brought back to the last end point after each
					// repaint.
					rubberBand.drawRubberBand(g);
				}
			}
		}

		public Dimension getPreferredSize() {
			return panelSize;
		}

		public void mouseEntered(MouseEvent e) {
			// Set cursor to crosshair
			setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		}
		public void mouseExited(MouseEvent e) {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
		public void mouseReleased(MouseEvent e) { }
		public void mousePressed(MouseEvent e) { }
		public void mouseClicked(MouseEvent e) { }

		// RubberBand canvas sets this
		public void setSelection(Rectangle pRect) {
			selectionRect = pRect;
			if(pRect==null)
				removeButton.setEnabled(false);
			else
				removeButton.setEnabled(true);
		}

		public Rectangle getSelection() {
			return selectionRect;
		}

	}

	// Creates selection box on top of canvas
	protected class RubberBand extends MouseInputAdapter {

		private ImagePanel canvas;
		private Point startPoint;
		private Point endPoint = new Point();
		private Graphics graphics;
		/**
		 * When false, a drag moves a box of the fixed width and height instead of resizing it.
		 * Every completed selection sets this back to true.
		 */
		public boolean resizable = true;
		private int height = 0;
		private int width = 0;
		/**
		 * Zero means a free-form selection; any other value forces the width-to-height ratio used
		 * by calculateBox.
		 */
		private double aspectRatio = 0;
		private SelectionRectangle selectionRect;

		/**
		   Create a Rubber Band on the given canvas. The start position is set
		   when the mouse is pressed and the selection is updated while dragging.
		   @param c	The parent canvas to draw the rubber band on.
		*/
		public RubberBand(ImagePanel c) {
			setCanvas(c);
			selectionRect = new SelectionRectangle();
			getCanvas().addMouseListener(this);
			getCanvas().addMouseMotionListener(this);
			canvas.add(selectionRect, 0);
		}

		// Starts a new selection
		public void mousePressed(MouseEvent e) {
			// The lock taken here is released only in mouseReleased, so every press must be paired
			// with a release.
			Lock.setLock();

			graphics = getCanvas().getGraphics();
			start(e.getPoint());
		}

		public void mouseReleased(MouseEvent e) {
			// The drawn corner follows the raw release point, but the stored rectangle uses
			// endPoint, which was clamped by the last drag.
			selectionRect.updateCorner(e.getPoint());
			notifyRubberBandCanvas();
			if (graphics != null) graphics.dispose();

			Lock.releaseLock();
		}

		// Updates the selection while dragging
		public void mouseDragged(MouseEvent e) {
			// stop clamps the point to the canvas before it becomes the end point, and draw then
			// moves the drawn corner.
			stop(e.getPoint());
			draw();
		}

		protected void draw() {
			drawRubberBand(graphics);
		}

		protected void drawRubberBand(Graphics g) {
			// Update the selection rectangle on the canvas
			selectionRect.updateCorner(getEndPoint());
		}

		protected void erase() {
		}

		//Accessor methods for our "instance variables."
		public final ImagePanel getCanvas() {
			return canvas;
		}
		protected final Point getEndPoint() {
			if (endPoint == null) {
				setEndPoint(new Point(0,0));
			}
			return endPoint;
		}
		protected final Point getStartPoint() {
			if (startPoint == null) {
				setStartPoint(new Point(0, 0));
			}
			return startPoint;
		}

		/**
		 * Orders the corners so a drag in any direction gives a positive size. For example, start
		 * (50,40) and end (10,90) give Rectangle(10,40,40,50). A click with no drag leaves start
		 * equal to end, so the selection is cleared and Remove is disabled.
		 */
		protected void notifyRubberBandCanvas() {
			int startX, endX, startY, endY;
			// Get top left

			if(getStartPoint().x<getEndPoint().x) {
				startX = getStartPoint().x;
				endX = getEndPoint().x;
			} else {
				startX = getEndPoint().x;
				endX = getStartPoint().x;
			}

			if(getStartPoint().y<getEndPoint().y) {
				startY = getStartPoint().y;
				endY = getEndPoint().y;
			} else {
				startY = getEndPoint().y;
				endY = getStartPoint().y;
			}

			// The canvas can be larger than the image inside a wide viewport, so edges are cut to
			// the image size. A drag entirely to the right of the image collapses to zero width
			// and clears the selection.
			startX = Math.min(startX, image.getWidth());
			endX = Math.min(endX, image.getWidth());
			startY = Math.min(startY, image.getHeight());
			endY = Math.min(endY, image.getHeight());

			if(startX==endX || startY==endY) {
				// nothing to select
				logger.debug("hiding selection");
				selectionRect.endSelecting();
				canvas.setSelection(null);
			} else {
				// Create rectangle and tell canvas to set selection
				Rectangle rect = new Rectangle(startX, startY, endX-startX, endY-startY);
				canvas.setSelection(rect);
				// Each completed selection goes back to free-form mode for the next drag.
				setDefaultSize(0, 0);
				resizable = true;
			}
		}

		// Sets canvas to edit
		public final void setCanvas(ImagePanel pCanvas) {
			canvas = pCanvas;
		}

		/**
		 * Chooses one of three modes: a free end point, an end point fitted to the aspect ratio,
		 * or moving a fixed-size box whose start becomes the new point.
		 */
		protected final void setEndPoint(Point newValue) {
			if(resizable) {
				if(aspectRatio == 0) {
					endPoint = newValue;
				} else {
					endPoint = calculateBox(newValue);
				}
			} else {
				setStartPoint(newValue);
				endPoint.x = newValue.x + width;
				endPoint.y = newValue.y + height;
			}
		}

		/**
		 * Fits the box to aspectRatio from the height first, then from the width if the pointer
		 * lies further right. For example, ratio 2, start (0,0) and pointer (30,10) give end
		 * (20,10), which becomes (30,15). The result is then pulled back inside the canvas, first
		 * by width and then by height.
		 */
		protected Point calculateBox(Point pt) {
			double w = 0;
			double h = 0;
			Point start = getStartPoint();
			Point end = new Point(0, 0);

			// Create rect based on aspect ratio... Based on the height.
			h = pt.y - start.y;
			w = aspectRatio * h;
			end.x = (int)(start.x + w);
			end.y = pt.y;

			// If end is beyond the width, make the determination
			// Based on the width.
			if(pt.x > end.x) {
				w = pt.x - start.x;
				h = w / aspectRatio;
				end.x = pt.x;
				end.y = (int)(start.y + h);
			}

			// If the calculation of width has caused end to be out of
			// bounds, make the determination based on width instead.
			if(end.x > canvas.getWidth()) {
				w = canvas.getWidth() - start.x;
				h = w / aspectRatio;
				end.x = canvas.getWidth();
				end.y = (int)(start.y + h);
			}

			// If the calculation of height has caused end to be out of
			// bounds, make the determination based on height instead.
			if(end.y > canvas.getHeight()) {
				h = canvas.getHeight() - start.y;
				w = aspectRatio * h;
				end.x = (int)(start.x + w);
				end.y = canvas.getHeight();
			}

			return end;
		}

		protected final void setStartPoint(Point newValue) {
			startPoint = newValue;
			selectionRect.setInitialPoint(newValue);
		}

		// Start edit on canvas
		protected void start(Point p) {
			// With free-form mode, endPoint becomes the same Point object as startPoint until the
			// first drag stores a new one.
			setStartPoint(p);
			setEndPoint(p);
		}

		// Clamps the point to the canvas and sets it as end point
		protected void stop(Point p) {
			if(p.x < 0) p.x = 0;
			if(p.y < 0) p.y = 0;
			if(p.x > canvas.getWidth()) p.x = canvas.getWidth();
			if(p.y > canvas.getHeight()) p.y = canvas.getHeight();

			setEndPoint(p);
		}

		/**
		 * Either size being zero turns off the fixed ratio. For example, 4 by 3 gives a ratio of
		 * about 1.333.
		 */
		public void setDefaultSize(int width, int height) {
			this.width = width;
			this.height = height;

			if(height == 0 || width == 0) aspectRatio = 0;
			else aspectRatio = (double) width / (double) height;
		}

		// Hides selection
		public void hideSelection() {
			logger.debug("hiding selection");
			selectionRect.endSelecting();
		}
	}

	/**
	 * doNonUILogic corrects the displayed image first, then the hires file. Only the hires step is
	 * wrapped in the catch, which reports the error and restores both the pixels and the hires
	 * filename.
	 */
	protected class RedEyeProcessWorker extends SwingWorkerVariant {
		public RedEyeProcessWorker(Component pComponent) {
			super(pComponent);
		}
		public void doNonUILogic() {
			processImage();
			try {
				processHiresImage();
			} catch(Throwable t) {
				ErrorHandler.handleError(t, Res.get("RedEyePanel.ErrorWithRedEye"), RedEyePanel.this);
				// Reset to original
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						resetImage();
					}
				});
			}
		}

		public void doUIUpdateLogic() {
			// Now in swing event dispatch thread
			logger.debug("Redeye process worker in event dispatch thread.");
			// reset selection
			ip.setSelection(null);
			ip.repaint();
			ip.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		}
	}

	// Used on Mac for buttons with images
	protected class MouseBorderListener extends MouseAdapter {
		public void mouseEntered(MouseEvent mouseEvent) {
			AbstractButton button = (AbstractButton) mouseEvent.getSource();
			if (button.isEnabled()) {
				button.setBorderPainted(true);
			}
		}
		public void mouseExited(MouseEvent mouseEvent) {
			AbstractButton button = (AbstractButton) mouseEvent.getSource();
			button.setBorderPainted(false);
		}
	}
}
