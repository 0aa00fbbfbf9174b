/*
 * Shows a scaled, paged preview of how selected pages will sit on printed sheets, one sheet at a
 * time, with first, previous, next and last buttons below it. A caller passes a map of layout
 * values to updatePreview, which recounts the sheets, resets to the first sheet and starts a
 * worker. The worker computes a rectangle for each image on the current sheet, fetches page images
 * from the wizard interface, and then swaps the resulting labels into the shared synchronized map
 * that the inner preview panel paints, flipped or mirrored as the selection panel says. The
 * navigation listener changes currentPage and reruns the worker with the parent and map of the
 * most recent worker, so navigation relies on updatePreview having run first.
 */
package com.gallarel.dlog.printing;

import com.bric.plaf.ButtonCluster;
import com.bric.plaf.RoundRectButtonUI;
import com.gallarel.dlog.PageSelectionPanel;
import com.gallarel.dlog.WizardDialogInterface;
import com.gallarel.framework.ui.DotDashBorder;
import com.gallarel.printing.PrintWorker;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.border.DropShadowBorder;

public class PrintPreviewPanel extends JPanel {
	static Logger logger = Logger.getLogger(PrintPreviewPanel.class);
	private final WizardDialogInterface wizardInterface;
	/**
	 * Keyed by one-based page number, so if one page appears twice on a sheet only its last label
	 * is kept; iteration and the bulk swap both lock on this map itself, because a synchronizedMap
	 * does not lock iteration on its own.
	 */
	private final Map<Integer,JLabel> previewImageMap = Collections.synchronizedMap(new HashMap<Integer,JLabel>());
	private final PageSelectionPanel pageSelectionPanel;
	private UpdatePreviewWorker updatePreviewWorker;
	private static final int PREVIEW_HEIGHT = 400;
	private static final int PREVIEW_WIDTH = 400;
	/**
	 * The whole component is pinned to this size through preferred, minimum and maximum, while the
	 * drawing area starts at the smaller preview size so the drop shadow and buttons fit around
	 * it.
	 */
	private static final Dimension PREVIEW_AREA_SIZE = new Dimension(460, 460);
	private PreviewPanel previewPanel;
	private JPanel borderPanel;
	private JLabel pagesLabel;
	private JButton firstBtn;
	private JButton previousBtn;
	private JButton nextBtn;
	private JButton lastBtn;
	/**
	 * One-based sheet index, set to zero by updatePreview when nothing is selected.
	 */
	private int currentPage = 1;
	private int maxPreviewPages = 1;
	/**
	 * MessageFormat pattern for the sheet label, for example current 2 and max 5 gives "2 of 5".
	 */
	private final String pagesLabelFormat = "{0} of {1}";



	public PrintPreviewPanel(WizardDialogInterface pWizardInterface,
			PageSelectionPanel pPageSelectionPanel) {
		// Grid layout has three rows: the shadowed preview anchored at the top, a spacer that
		// takes all extra height, and the navigation bar at the bottom.
		super(new GridBagLayout());
		setPreferredSize(PREVIEW_AREA_SIZE);
		setMinimumSize(PREVIEW_AREA_SIZE);
		setMaximumSize(PREVIEW_AREA_SIZE);
		wizardInterface = pWizardInterface;
		pageSelectionPanel = pPageSelectionPanel;
		initComponents();
	}
	
	private void initComponents() {
		previewPanel = new PreviewPanel();
		previewPanel.setSize(new Dimension(PREVIEW_WIDTH,PREVIEW_HEIGHT));
		borderPanel = new JPanel(new BorderLayout());
		borderPanel.setBorder(new DropShadowBorder());
		borderPanel.add(previewPanel,BorderLayout.CENTER);
		
		previewPanel.addComponentListener(new ComponentAdapter() {
			
			@Override
			public void componentResized(ComponentEvent e) {
				// Keeps the shadow panel exactly as large as the preview plus only the right and
				// bottom border insets, so the preview is not stretched by the layout.
				Insets insets = borderPanel.getBorder().getBorderInsets(borderPanel);
		        Dimension d = new Dimension(previewPanel.getWidth()+insets.right,previewPanel.getHeight()+insets.bottom);
				borderPanel.setSize(d);
		        borderPanel.setMaximumSize(d);
		        borderPanel.setMinimumSize(d);
			}
		});
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTH;
		add(borderPanel,gbc);
		JPanel spacerPanel = new JPanel(new BorderLayout());
		gbc = new GridBagConstraints();
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1.0;
		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.SOUTH;
		add(spacerPanel,gbc);
		// One listener serves all four buttons and tells them apart by action command, which
		// defaults to the button text, so the labels "|<", "<", ">" and ">|" must match the
		// strings the listener tests.
		NavigationActionListener listener = new NavigationActionListener();
		firstBtn = new JButton("|<");
		firstBtn.setToolTipText("Jump to the first print preview page");
		// Pinning the maximum to the preferred size stops the horizontal Box from stretching the
		// button.
		firstBtn.setMaximumSize(firstBtn.getPreferredSize());
		firstBtn.addActionListener(listener);
		previousBtn = new JButton("<");
		previousBtn.setToolTipText("Go to the previous print preview page");
		previousBtn.setMaximumSize(previousBtn.getPreferredSize());
		previousBtn.addActionListener(listener);
		ButtonCluster.install(new JButton[]{firstBtn,previousBtn},SwingConstants.HORIZONTAL,new RoundRectButtonUI(),true);
		
		pagesLabel = new JLabel();
		Box buttonBox = Box.createHorizontalBox();
		buttonBox.add(firstBtn);
		buttonBox.add(previousBtn);
		// Glue on both sides of the label centres it between the left and right button clusters.
		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.add(pagesLabel);
		buttonBox.add(Box.createHorizontalGlue());
		
		nextBtn = new JButton(">");
		nextBtn.setToolTipText("Go to the next print preview page");
		nextBtn.setMaximumSize(nextBtn.getPreferredSize());
		nextBtn.addActionListener(listener);
		lastBtn = new JButton(">|");
		lastBtn.setToolTipText("Jump to the last print preview page");
		lastBtn.setMaximumSize(lastBtn.getPreferredSize());
		lastBtn.addActionListener(listener);
		ButtonCluster.install(new JButton[]{nextBtn,lastBtn},SwingConstants.HORIZONTAL,new RoundRectButtonUI(),true);
		buttonBox.add(nextBtn);
		buttonBox.add(lastBtn);
		gbc = new GridBagConstraints();
		gbc.gridy = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.SOUTH;
		add(buttonBox,gbc);
	}
	
	/**
	 * Returns the fixed preview height constant, not the panel's current height.
	 */
	public int getPreviewHeight() {
		return PREVIEW_HEIGHT;
	}

	/**
	 * Drawing area with no layout manager: the image labels are never added as children but are
	 * painted by hand from previewImageMap at their own bounds. Width, height and every size hint
	 * report the Dimension last passed to setSize(Dimension), so only that overload changes what
	 * the layout sees.
	 */
	private class PreviewPanel extends JPanel {
		private Dimension size;
		public PreviewPanel() {
			super(null);
			setBorder(BorderFactory.createLineBorder(UIManager.getColor("controlShadow"),1));
			setBackground(Color.WHITE);
		}
		
	    @Override
		public void paintComponent(Graphics g) {
			logger.debug("Preview panel paint called...");
			super.paintComponent(g);
			synchronized (previewImageMap) {
				Iterator<Map.Entry<Integer, JLabel>> entries = previewImageMap.entrySet().iterator();
				while (entries.hasNext()) {
					Map.Entry<Integer, JLabel> entry = entries.next();
					JLabel label = entry.getValue();
					Integer pageNumber = entry.getKey();
					Rectangle r = label.getBounds();
					logger.debug("Drawing image "+r);
					// The child graphics is translated to the label's top-left corner and clipped
					// to its bounds, so the label paints in its own coordinates.
					Graphics2D gx = (Graphics2D)g.create(r.x,r.y,r.width,r.height);
					// The selection panel is asked with pageNumber - 1, so it is indexed from zero
					// while the map keys start at one.
					boolean flip = pageSelectionPanel.isPageFlipped(pageNumber - 1);
					boolean mirror = pageSelectionPanel.isPageMirrored(pageNumber - 1);
					if (flip || mirror) {
						// Mirroring a 100-wide label scales x by -1 and then translates by -100,
						// so a point at x maps to 100 - x: the left edge lands at 100 and the
						// right edge at 0, inside the clip; flipping does the same vertically.
						AffineTransform trans = new AffineTransform();
						trans.scale((mirror?-1:1),(flip?-1:1));
						trans.translate((mirror?-r.width:0),(flip?-r.height:0));
						gx.transform(trans);
					}
					label.paint(gx);
				}
			}
		}

		@Override
		public void setSize(Dimension pSize) {
			size = pSize;
			super.setSize(size);
		}

		@Override
		public Dimension getPreferredSize() {
			return size;
		}

		@Override
		public int getWidth() {
			return size.width;
		}

		@Override
		public int getHeight() {
			return size.height;
		}

		@Override
		public Dimension getMaximumSize() {
		    return size;
		}
		
		
		@Override
		public Dimension getMinimumSize() {
		    return size;
		}
	}
		
	/**
	 * Builds labels into its own labelMap in doNonUILogic and only in doUIUpdateLogic copies them
	 * into the shared map, so paintComponent never sees a half-built sheet.
	 */
	private class UpdatePreviewWorker extends SwingWorkerVariant {
		private final Map<String,Object> valueMap;
		private final Map<Integer,JLabel> labelMap;
		private final Dimension previewSize;

		public UpdatePreviewWorker(Component parent, Map<String,Object> pValueMap) {
			super(parent);
			valueMap = pValueMap;
			labelMap = new HashMap<Integer,JLabel>();
			// The map values are unboxed directly as Float, Integer or Boolean, so every key this
			// worker reads must be present with that type.
			previewSize = (Dimension)valueMap.get("previewSize");
		}
		
		
		public Component getParent() {
			return super.getAComponent();
		}
		
		public Map<String,Object> getValueMap() {
			return valueMap;
		}

		@Override
		protected void doNonUILogic() {
			float imageWidth = (Float)valueMap.get("imageWidth");
			float imageHeight = (Float)valueMap.get("imageHeight");
			float printableWidth = (Float)valueMap.get("printableWidth");
			float printableHeight = (Float)valueMap.get("printableHeight");
			float printableX = (Float)valueMap.get("printableX");
			float printableY = (Float)valueMap.get("printableY");
			float paperWidth = (Float)valueMap.get("paperWidth");
			logger.debug("Paper width: "+paperWidth);

			float paperHeight = (Float)valueMap.get("paperHeight");
			logger.debug("Paper height: "+paperHeight);

			double xScale;
			double yScale;
			// In landscape the printable width and height and their x and y swap, and the scales
			// divide the preview size by the swapped paper sides; for example paper width 800 with
			// preview width 400 gives a portrait xScale of 0.5.
			if (PrintWorker.getPageFormat().getOrientation() == PageFormat.LANDSCAPE) {
				printableWidth = (Float)valueMap.get("printableHeight");
				printableHeight = (Float)valueMap.get("printableWidth");
				printableX = (Float)valueMap.get("printableY");
				printableY = (Float)valueMap.get("printableX");
				xScale = previewSize.getWidth() / paperHeight;
				yScale = previewSize.getHeight() / paperWidth;
			} else {
				xScale = previewSize.getWidth() / paperWidth;
				yScale = previewSize.getHeight() / paperHeight;				
			}
			// Paper and printable values are multiplied by the scale as they are, so they share
			// the units that convertToPixels produces for image sizes.
			printableWidth = (float)(printableWidth * xScale);
			printableHeight = (float)(printableHeight * yScale);
			printableX = (float)(printableX * xScale);
			printableY = (float)(printableY * yScale);
			
			if (logger.isDebugEnabled()) {
				logger.debug("Preview panel size: "+previewSize);
				logger.debug("Preview x scale factor: "+xScale);
				logger.debug("Preview y scale factor: "+yScale);
				logger.debug("Preview printable width: "+printableWidth);
				logger.debug("Preview printable height: "+printableHeight);
				logger.debug("Preview printable X: "+printableX);
				logger.debug("Preview printable Y: "+printableY);
			}
			
			// Each cell is the converted image size times the scale, capped at the scaled
			// printable size; with an image of 200 and xScale 0.5 the cell is 100 wide, but only
			// 90 if the printable width scales to 90.
			int w = Math.min((int)(PrintWorker.convertToPixels(imageWidth) * xScale),Math.round(printableWidth));
			logger.debug("Image width: "+w);
			int h = Math.min((int)(PrintWorker.convertToPixels(imageHeight) * yScale),Math.round(printableHeight));
			logger.debug("Image height: "+h);
			int hSpace = (int)(PrintWorker.convertToPixels((Float)valueMap.get("horizontalSpace")) * xScale);
			logger.debug("Horizontal space: "+hSpace);
			int vSpace = (int)(PrintWorker.convertToPixels((Float)valueMap.get("verticalSpace")) * yScale);
			logger.debug("Vertical space: "+vSpace);
			int imagesPerPage = ((Integer)valueMap.get("imagesPerPage")).intValue();
			int imagesPerRow = ((Integer)valueMap.get("imagesPerRow")).intValue();
			int numRows = ((Integer)valueMap.get("numRows")).intValue();
			int lastRowCount = ((Integer)valueMap.get("lastRowCount")).intValue();

			// When a page order is given it sets both which pages appear and how many; otherwise
			// the selection panel's count and page numbers are used.
			int[] pageOrder = null;
			Object obj = valueMap.get("pageOrder");
			if (obj != null) {
				pageOrder = (int[])obj;
			}
			int x;
			int y = (int)printableY;
			
			String selectedLayout = getSelectedLayout();
			if (selectedLayout.contentEquals(Res.get("dialog.print.center.page"))
				|| selectedLayout.contentEquals(Res.get("dialog.print.center.vertical"))) {
				// Vertical centring example: preview height 400, three rows of 100 with 10 between
				// fill 320, so y = (400 - 320) / 2 = 40, never above the printable top.
				y = Math.max((previewSize.height - ((h * numRows) + (vSpace * (numRows - 1)))) / 2,y);
				logger.debug("Image y centered vertically = "+y);
			} else if (selectedLayout.contentEquals(Res.get("dialog.print.center.custom"))) {
				// The custom layout replaces the printable top with the scaled top margin.
				y = (int)(PrintWorker.convertToPixels((Float)valueMap.get("marginTop")) * yScale);			
			}
			int endCount;
			int selectionCount = (pageOrder == null ? pageSelectionPanel.getSelectionCount() : pageOrder.length);
			// Example: 4 images per page and 10 selected; on sheet 3, 12 exceeds 10, so endCount
			// is 10 - 8 = 2.
			if ((currentPage * imagesPerPage) <= selectionCount) {
				endCount = imagesPerPage;
			} else {
				// only the images left over for the current page
				endCount = selectionCount - (imagesPerPage * (currentPage - 1));
			}
			// One-based position in the page ordering of the first image on this sheet, 9 for
			// sheet 3 at 4 per page; the clamp covers currentPage 0, which would give a negative
			// index.
			int imageIdx = (imagesPerPage * (currentPage - 1)) + 1;
			if (imageIdx <= 0) imageIdx = 1;
			int imageCount = 1;
			// endCount is checked before each row and before each column, so a row may stop early
			// on a short last page.
			for (int row=0; row < numRows && imageCount <= endCount; row++) {
				logger.debug("yr = "+y +" + ("+row+" * ("+h+" + "+vSpace+"))");
				int yr = y + (row * (h + vSpace));
				logger.debug("Image y for row "+row+" = "+yr);
				x = (int)printableX;
				// Every row but the last is centred on the full imagesPerRow width, while the last
				// row uses lastRowCount so a short final row is centred on its own width.
				if (row != numRows - 1) {
					if (selectedLayout.contentEquals(Res.get("dialog.print.center.page"))
							|| selectedLayout.contentEquals(Res.get("dialog.print.center.horizontal"))) {
						// Horizontal centring example: preview width 400, three cells of 100 with
						// 10 between fill 320, so x = 40, never left of the printable left edge.
						x = Math.max((previewSize.width - ((w * imagesPerRow) + (hSpace * (imagesPerRow - 1)))) / 2,x);
					}	else if (selectedLayout.contentEquals(Res.get("dialog.print.center.custom"))) {
						x = (int)(PrintWorker.convertToPixels((Float)valueMap.get("marginLeft")) * xScale);
					}
					for (int col=0; col<imagesPerRow && imageCount <= endCount; col++) {
						int xr = x + (col * (w + hSpace));
						logger.debug("Image x = "+xr);
						int pageNum = 1;
						// Page number falls back to 1 when neither a page order nor a selection
						// supplies one.
						if (pageOrder != null && pageOrder.length > 0) {
							pageNum = pageOrder[imageIdx - 1];							
						} else {
							int[] selPageNums = pageSelectionPanel.getSelectedPageNumbers();
							if (selPageNums != null && selPageNums.length > 0) {
								pageNum = selPageNums[imageIdx-1];
							}						
						}
						// The index advances before the image is built, so a failed image leaves
						// its cell empty instead of shifting later pages back.
						imageIdx++;
						Rectangle imageRect = new Rectangle(xr,yr,w,h);
						try {
							JLabel image = createImage(imageRect,pageNum,imageWidth,imageHeight);
							labelMap.put(pageNum, image);
						} catch (Exception t) {
							// A failure is reported against the dialog window and the loop goes on
							// with the next cell.
							ErrorHandler.handleError(t,Res.get("PrintWizardDialog.ErrorLoadingPageImages"),SwingUtilities.getWindowAncestor(PrintPreviewPanel.this));
						}
						imageCount++;
					}
				} else {
					logger.debug("Populating last row...");
					if (selectedLayout.contentEquals(Res.get("dialog.print.center.page"))
							|| selectedLayout.contentEquals(Res.get("dialog.print.center.horizontal"))) {
						x = Math.max((previewSize.width - ((w * lastRowCount) + (hSpace * (lastRowCount - 1)))) / 2,x);
					} else if (selectedLayout.contentEquals(Res.get("dialog.print.center.custom"))) {
						x = (int)(PrintWorker.convertToPixels((Float)valueMap.get("marginLeft")) * xScale);
					}
					// Same placement as the full rows, but limited to lastRowCount cells.
					for (int col=0; col<lastRowCount && imageCount <= endCount; col++) {
						int xr = x + (col * (w + hSpace));
						logger.debug("Image x = "+xr);
						int pageNum = 1;
						if (pageOrder != null && pageOrder.length > 0) {
							pageNum = pageOrder[imageIdx - 1];							
						} else {
							int[] selPageNums = pageSelectionPanel.getSelectedPageNumbers();
							if (selPageNums != null && selPageNums.length > 0) {
								pageNum = selPageNums[imageIdx-1];
							}						
						}
						imageIdx++;
						Rectangle imageRect = new Rectangle(xr,yr,w,h);
						try {
							JLabel image = createImage(imageRect,pageNum,imageWidth,imageHeight);
							labelMap.put(pageNum, image);
						} catch (Exception t) {
							ErrorHandler.handleError(t,Res.get("PrintWizardDialog.ErrorLoadingPageImages"),SwingUtilities.getWindowAncestor(PrintPreviewPanel.this));
						}
						imageCount++;
					}

				}
			}
		}


		@Override
		protected void doUIUpdateLogic() {
			previewPanel.setSize(previewSize);
			synchronized (previewImageMap) {
				previewImageMap.clear();
				previewImageMap.putAll(labelMap);
			}
			PrintPreviewPanel.this.invalidate();
			PrintPreviewPanel.this.validate();
			PrintPreviewPanel.this.repaint();
		}
		
		/**
		 * The flags are checked in the order centred, horizontal, vertical, custom, and the first
		 * true one wins; with none true the result is null.
		 */
		private String getSelectedLayout() {
			String layout = null;
			
			if ((Boolean)valueMap.get("layoutCentered")) {
				layout = Res.get("dialog.print.center.page");
			} else if ((Boolean)valueMap.get("layoutHorizontal")) {
				layout = Res.get("dialog.print.center.horizontal");
			} else if ((Boolean)valueMap.get("layoutVertical")) {
				layout = Res.get("dialog.print.center.vertical");
			} else if ((Boolean)valueMap.get("layoutCustom")) {
				layout = Res.get("dialog.print.center.custom");
			}
			return layout;
		}


		/**
		 * The label keeps the full cell bounds set here, since setBounds takes the rectangle's
		 * values; any later shrinking of imageRect only changes the size asked for the icon, which
		 * the label centres horizontally.
		 */
		private JLabel createImage(Rectangle imageRect,int pageNum, float imageWidth,
				float imageHeight) throws Exception {
			logger.debug("Creating image with bounds "+imageRect);
			JLabel image = new JLabel();
			image.setHorizontalAlignment(JLabel.CENTER);
			image.setBorder(new DotDashBorder(DotDashBorder.DASH_SHORT,1,UIManager.getColor("controlShadow")));
			image.setBounds(imageRect);
			Rectangle cropRect = null;
			boolean isCropped = (Boolean)valueMap.get("isCropped");
			boolean isSpanning = (Boolean)valueMap.get("isSpanning");
			// For cropped or spanning prints the crop is the canvas scaled by how much of the
			// maximum print size the image uses, capped at 1; an image of 500 against a print size
			// of 1000 gives 0.5, so a 2000-wide canvas crops to 1000 wide.
			if (isCropped || isSpanning) {
				float imageW = PrintWorker.convertToPixels(imageWidth);
				float imageH = PrintWorker.convertToPixels(imageHeight);
				Dimension maxPrintSize = ProjectDefines.getMaxPrintSize();
				float printW = PrintWorker.convertToPixels(maxPrintSize.width / 300.0F);
				float printH = PrintWorker.convertToPixels(maxPrintSize.height / 300.0F);
				double scaleX = Math.min(imageW / printW, 1);
				double scaleY = Math.min(imageH / printH, 1);
				AffineTransform scaleTx =
					AffineTransform.getScaleInstance(scaleX, scaleY);
				Shape crop = scaleTx.createTransformedShape(
						new Rectangle(0,0,ProjectDefines.CanvasWidth,ProjectDefines.CanvasHeight));
				cropRect = crop.getBounds();
				// The scaled rectangle starts at the origin, so this centres it: (2000 - 1000) / 2
				// = 500.
				cropRect.x = Math.max(
						(ProjectDefines.CanvasWidth - cropRect.width) / 2,cropRect.x);
				cropRect.y = Math.max(
						(ProjectDefines.CanvasHeight - cropRect.height) / 2,cropRect.y);
				logger.debug(cropRect);
				float paperWidth = (Float)valueMap.get("paperWidth");
				logger.debug("Paper width: "+paperWidth);

				float paperHeight = (Float)valueMap.get("paperHeight");
				logger.debug("Paper height: "+paperHeight);

				double xScale;
				double yScale;
				if (PrintWorker.getPageFormat().getOrientation() == PageFormat.LANDSCAPE) {
					xScale = previewSize.getWidth() / paperHeight;
					yScale = previewSize.getHeight() / paperWidth;
				} else {
					xScale = previewSize.getWidth() / paperWidth;
					yScale = previewSize.getHeight() / paperHeight;				
				}
				
				// Converts the cell width back to unscaled units and, if it asks for more than the
				// maximum print width, shrinks the requested width to that maximum at preview
				// scale; height is handled the same way below.
				double requestW = (double)imageRect.width / xScale;
				if (requestW > printW) {
					imageRect.width = (int)Math.round(PrintWorker.convertToPixels(PrintWorker.convertToInches(printW)) * xScale);
				}
				double requestH = (double)imageRect.height / yScale;
				if (requestH > printH) {
					imageRect.height = (int)Math.round(PrintWorker.convertToPixels(PrintWorker.convertToInches(printH)) * yScale);
				}
			}
			// The crop rectangle stays null unless cropping or spanning is on.
			ImageIcon imageIcon = wizardInterface.getPageImage(pageNum,imageRect.width,imageRect.height,cropRect,true);
			image.setIcon(imageIcon);
			return image;
		}
	}
	
	/**
	 * Interrupts the previous worker's thread if it is still running and always starts a fresh
	 * worker with the given map.
	 */
	private void runUpdatePreviewWorker(Component parent,
			Map<String,Object> previewMap) {
		if (updatePreviewWorker != null) {
			Thread thread = updatePreviewWorker.getThread();
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
		}
		updatePreviewWorker = new UpdatePreviewWorker(
				parent,previewMap);
		updatePreviewWorker.start();
	}

	/**
	 * Recounts sheets and returns to the first one; for example 10 selected pages at 4 per page
	 * gives ceil(2.5) = 3 sheets, and zero selected pages gives sheet 0 of 0.
	 */
	public void updatePreview(Component parent,
			Map<String,Object> previewMap) {
		int imagesPerPage = (Integer)previewMap.get("imagesPerPage");
		int selectedPages = pageSelectionPanel.getSelectionCount();
		if (selectedPages == 0) {
			maxPreviewPages = 0;
			currentPage = 0;
		} else {
			maxPreviewPages = 
					(int)Math.ceil((float)selectedPages / (float)imagesPerPage);
			currentPage = 1;
		}
		// All buttons start disabled; next and last are enabled only when there is more than one
		// sheet, since the view is back on the first.
		firstBtn.setEnabled(false);
		previousBtn.setEnabled(false);
		nextBtn.setEnabled(false);
		lastBtn.setEnabled(false);
		if (maxPreviewPages > currentPage) {
			nextBtn.setEnabled(true);
			lastBtn.setEnabled(true);
		}
		pagesLabel.setText(MessageFormat.format(pagesLabelFormat,new Object[] {currentPage,maxPreviewPages}));
		runUpdatePreviewWorker(parent, previewMap);
	}
	
	

	/**
	 * Updates currentPage and the button states for the pressed button, then relabels and rebuilds
	 * the sheet using the last worker's parent and value map.
	 */
	private class NavigationActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			String command =  e.getActionCommand();
			if (command.contentEquals("|<")) {
				currentPage = 1;
				firstBtn.setEnabled(false);
				previousBtn.setEnabled(false);
				if (maxPreviewPages > currentPage) {
					nextBtn.setEnabled(true);
					lastBtn.setEnabled(true);
				}
			} else if (command.contentEquals("<")) {
				// Moving back only disables first and previous once sheet 1 is reached, and always
				// re-enables next and last when later sheets exist.
				currentPage = currentPage - 1;
				if (currentPage == 1) {
					firstBtn.setEnabled(false);
					previousBtn.setEnabled(false);
				}
				if (maxPreviewPages > currentPage) {
					nextBtn.setEnabled(true);
					lastBtn.setEnabled(true);
				}
			} else if (command.contentEquals(">")) {
				// Moving forward always enables first and previous, and disables next and last on
				// the final sheet.
				currentPage = currentPage + 1;
				firstBtn.setEnabled(true);
				previousBtn.setEnabled(true);
				if (currentPage == maxPreviewPages) {
					nextBtn.setEnabled(false);
					lastBtn.setEnabled(false);
				}
			} else if (command.contentEquals(">|")) {
				currentPage = maxPreviewPages;
				nextBtn.setEnabled(false);
				lastBtn.setEnabled(false);
				firstBtn.setEnabled(true);
				previousBtn.setEnabled(true);
			}
			pagesLabel.setText(MessageFormat.format(pagesLabelFormat,new Object[] {currentPage,maxPreviewPages}));
			runUpdatePreviewWorker(
					updatePreviewWorker.getParent(), updatePreviewWorker.getValueMap());
		}
		
	}
}
