/*
 * Shows the selected section's pages as a page-turning board book inside an animated popup. The
 * constructor sizes the popup from the main frame, builds the book and its controls in
 * createPanel, and prepares show and hide animators. The show animation grows the panel from zero
 * inside a new FadePanel; the hide animation shrinks it and then removes it from the fade layer.
 * Pages load lazily through the anonymous JBookPanel: each display slot maps through pageIndex to
 * a spread image, one half is cut out, and a bleed overlay is drawn when the checkbox is on. The
 * nested PageChooser is a modal dialog that accepts between one and a set maximum of selected
 * pages.
 */
package com.gallarel.book;

import com.gallarel.dlog.DialogHeaderPanel;
import com.gallarel.dlog.PageSelectionPanel;
import com.gallarel.dlog.WizardDialogInterface;
import com.gallarel.dlog.WizardDialogInterfaceImpl;
import com.gallarel.framework.Builder;
import com.gallarel.framework.LookAndFeelInterface;
import com.gallarel.framework.ui.FadePanel;
import com.gallarel.framework.ui.PopupTitleLabel;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTargetAdapter;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.JXPanel;

public class BoardBookPreview extends JXPanel {
	static Logger logger = Logger.getLogger(BoardBookPreview.class);
	
	@InjectedResource(key = "GalleryPanel.popupRoundness")
	protected int popupRoundness;
	
	@InjectedResource(key = "GalleryPanel.popupBackground")
	protected GradientPaint popupBackground;
	
	@InjectedResource(key = "GalleryPanel.popupBorderColor")
	protected Color popupBorderColor;
	
	@InjectedResource(key = "GalleryPanel.popupRounded")
	protected boolean popupRounded;
	
	@InjectedResource(key = "GalleryPanel.popupBorderWidth")
	protected float popupBorderWidth;
	
	@InjectedResource(key = "GalleryPanel.popupTitleTextColor")
	protected Color popupTitleTextColor;
	
	@InjectedResource(key = "GalleryPanel.popupTitleTextHighlight")
	protected Color popupTitleTextHighlight;
	
	@InjectedResource(key = "GalleryPanel.popupTitleFont")
	protected Font popupTitleFont;
	
	/**
	 * Minimum number of display slots; loadOptions sets it and createPanel reads it, so
	 * loadOptions must run first.
	 */
	protected int bookLowLimit;

	public Animator showPopupAnimation;
	private Animator hidePopupAnimation;

	/**
	 * Maps each display slot to a section page number times two plus a half selector, or to BLANK
	 * for padding slots.
	 */
	protected int[] pageIndex;

	protected JBookPanel bookPanel;
	
	protected JButton openButton;
	
	protected JLabel leftArrow, rightArrow, firstPageArrow, lastPageArrow;
	protected JComboBox gotoPageCB;
	protected JCheckBox showTrimGuideCB;

	protected int pWidth;
	protected int pHeight;
	/**
	 * Number of display slots, never below bookLowLimit; both initPageMenu and the arrow handlers
	 * use it to find the last slot.
	 */
	protected int pageCount;
	/**
	 * Set while code changes the goto combo itself, so the combo listener does not treat that
	 * change as a user navigation.
	 */
	protected boolean inEvent = false;
	/**
	 * Marks padding slots; -2 stays distinct from -1, which serves as the left page index before
	 * the front cover.
	 */
	protected final int BLANK = -2;
	
	public boolean canceled = false;
	
	public BoardBookPreview() {
		super(new BorderLayout());

		// Width is the frame content width less 30, height half of that; if the height plus 140
		// would not fit the frame, the height is clamped and the width recomputed at 2:1. Example:
		// content width 1030 and frame height 600 give 1000x500, then 500+140 > 600 gives 460 and
		// 920.
		pWidth = Builder.mainDialog.getFrame().getContentPane().getWidth() - 30;
		pHeight = pWidth / 2;
		if (pHeight + 140 > Builder.mainDialog.getFrame().getHeight()) {
			pHeight = Builder.mainDialog.getFrame().getHeight() - 140;
			pWidth = pHeight * 2;
		}

		// loadOptions must come before createPanel, which sizes pageIndex from bookLowLimit.
		loadOptions();
		createPanel();

		// The panel grows to pWidth by pHeight plus 80 on macOS or 65 elsewhere, over 1000 ms.
		showPopupAnimation = new Animator(1000, new ShowPopupTimingTarget(new Dimension(pWidth, Utility.isMacOS() ? pHeight + 80 : pHeight + 65)));
		showPopupAnimation.setAcceleration(.2f);
		showPopupAnimation.setDeceleration(.4f);

		hidePopupAnimation = new Animator(600, new HidePopupTimingTarget());
		// Starting at fraction 1 and running backward makes the fraction fall from 1 to 0, so the
		// hide target shrinks the panel.
		hidePopupAnimation.setStartFraction(1.0f);
		hidePopupAnimation.setStartDirection(Animator.Direction.BACKWARD);
		hidePopupAnimation.setAcceleration(.4f);
		hidePopupAnimation.setDeceleration(.2f);
	}

	protected void loadOptions() {
		bookLowLimit = 34;
	}

	protected void createPanel() {
		// Fills the @InjectedResource fields, which the painter and title setup below read.
		ResourceInjector.get().inject(new Object[] { this });
		// Zero size so the show animation can grow the panel from nothing.
		setSize(0, 0);
		// Roundness above 5 makes the panel non-opaque, so Swing does not fill the area outside
		// the painter's shape.
		if (popupRoundness > 5) {
			setOpaque(false);
		}
		LookAndFeelInterface lookAndFeel = Builder.mainDialog.getLookAndFeel();
		setBackgroundPainter(lookAndFeel.getPopupPanelPainter(popupRounded, popupRoundness, popupBackground, popupBorderColor, popupBorderWidth));
		// Add title label
		PopupTitleLabel popupTitle = new PopupTitleLabel(Res.get("BoardBookPreviewTitle"));
		popupTitle.setTextColor(popupTitleTextColor);
		popupTitle.setTextHighlight(popupTitleTextHighlight);
		popupTitle.setFont(popupTitleFont);
		popupTitle.setBorder(BorderFactory.createEmptyBorder(3, 20, 0, 0));
		add(popupTitle, BorderLayout.NORTH);

		// When a page is selected, its parent section is used, so the preview always covers the
		// whole section.
		ProjectComponent pc = Builder.mainDialog.getProjTree().getSelectedNode().getNodeComponent();
		if (pc instanceof Page)
			pc = pc.getParent();
		final ProjectComponent section = pc;
		Project project = ProjectUtils.getCurrentProject(pc);
		bookPanel = new JBookPanel() {
			@Override
			protected Image loadPage(int index) {
				// Syncs the goto combo with the current spread: a left index below 0 selects
				// Front, otherwise left/2+1; for example, left index 3 selects item 2, "3-4".
				// inEvent keeps this from navigating again.
				int left = bookPanel.getLeftPageIndex();
				if (gotoPageCB != null) {
					inEvent = true;
					if (left < 0)
						gotoPageCB.setSelectedIndex(0);
					else
						gotoPageCB.setSelectedIndex(left / 2 + 1);
					inEvent = false;
				}
				if (pageLocation == null)
					return null;
				// Padding slots get the panel's blank page instead of an image file.
				if (pageIndex[index] == BLANK)
					return getBlankPage(index);
				// pageIndex/2 picks the Page among the section's children; the cast expects every
				// child to be a Page.
				Page page = (Page) section.getSubComponents().get(pageIndex[index] / 2);
				String pageImage = page.getPropertyValue("pageimage");
				BufferedImage tmp = null;
				try {
					tmp = ImageToolKit.loadImage(pageLocation + File.separator + pageImage, BufferedImage.TYPE_INT_ARGB, false);
					// The slot number, not the pageIndex value, decides which half of the spread
					// image is kept.
					tmp = grabPageHalf(tmp, index);
					
					if (showTrimGuideCB != null && showTrimGuideCB.isSelected()) {
						drawPageWithCrop(tmp, index);
					}
				} catch (Exception ex) {
					// On a load or crop failure the error is reported and tmp is returned as it
					// stands, possibly null.
					ErrorHandler.handleError(ex);
				}
				return tmp;
			}

			@Override
			protected Image getPage(final int index) {
				// Wraps the ends: slot -1 shows the last slot (back cover) and slot pageCount
				// shows slot 0 (front cover).
				if (index == -1 && pageIndex != null)
					return loadPage(pageCount - 1);
				if (index == pageCount && pageIndex != null)
					return loadPage(0);
				return super.getPage(index);
			}
		};
		String dir = project.projUtils.getProjectObjectFolder();
		// Display slot k shows section spread pageIndex[k]/2, and k's parity picks the half. Slot
		// 0 holds 1 and the last slot holds 0, so both covers come from the first spread. Slots
		// from subSize - 1 up to the last are BLANK. Example: 3 pages give 34 slots, with slots
		// 1-4 holding 2-5.
		int subSize = pc.getSubComponents().size() * 2;
		pageCount = subSize;
		// Short sections are padded up to bookLowLimit slots; for example, 20 pages give 40 slots,
		// while 3 pages give 34.
		pageCount = Math.max(bookLowLimit, pageCount);
		pageIndex = new int[pageCount];
		pageIndex[0] = 1;
		int page = 2;
		for (int index = 1; index < pageCount; index++) {
			pageIndex[index] = BLANK;
			if (index < subSize - 1) {
				pageIndex[index] = page++;
			}
		}
		// Set after the loop so the last slot holds the first spread's other half, even when the
		// loop wrote a page number there.
		pageIndex[pageCount - 1] = 0;
		// Each page image is half of pWidth less 20, matching the 10-pixel margins set next.
		bookPanel.setPages(dir, "", "png", pageCount, (pWidth - 20) / 2, pHeight);
		bookPanel.setMargins(10, 10);
		bookPanel.setOpaque(false);
		
		logger.debug(bookPanel.getPreferredSize());
		int popupArea = pWidth * pHeight;
		int origBookArea = 71820;
		// Integer arithmetic scales turn speed by how much larger the popup is than 71820 square
		// pixels. Example: 1000x500 gives (500000-71820)/71820 = 5, times 100 = 500, then divided
		// by the refresh speed. Popups smaller than the reference truncate to 0 and end at the
		// floor of 50; macOS quadruples the value before the floor.
		int speed = (popupArea - origBookArea) / origBookArea * 100 / bookPanel.getRefreshSpeed();
		speed = Math.max(50, Utility.isMacOS() ? speed * 4 : speed);
		bookPanel.setAnimationSpeed(speed);
		
		bookPanel.setBackground(new Color(0,  0, 0, 0));
		// Starts before slot 0, the position the combo labels Front.
		bookPanel.setLeftPageIndex(-1);
		add(bookPanel, BorderLayout.CENTER);
		
		// Labelled Close; its listener only starts the hide animation.
		openButton = lookAndFeel.createButton(Res.get("Close"));
		openButton.setMaximumSize(openButton.getPreferredSize());
		openButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleSelection();
			}
		});
		
		showTrimGuideCB = new JCheckBox("Show Bleed Area");
		showTrimGuideCB.setRequestFocusEnabled(false);
		Dimension dim = showTrimGuideCB.getPreferredSize();
		dim.height = 22;
		showTrimGuideCB.setMaximumSize(dim);
		showTrimGuideCB.setMinimumSize(dim);
		showTrimGuideCB.setPreferredSize(dim);
		showTrimGuideCB.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Setting the same left index again and repainting lets loadPage run again with
				// the new checkbox state.
				bookPanel.setLeftPageIndex(bookPanel.getLeftPageIndex());
				bookPanel.repaint();
			}
		});
 
		ImageIcon icon = new ImageIcon(this.getClass().getResource("/images/dlg/leftarrow32.png"));
		leftArrow = new JLabel(icon);
		icon = new ImageIcon(this.getClass().getResource("/images/dlg/rightarrow32.png"));
		rightArrow = new JLabel(icon);
		icon = new ImageIcon(this.getClass().getResource("/images/dlg/arrowstart.png"));
		firstPageArrow = new JLabel(icon);
		icon = new ImageIcon(this.getClass().getResource("/images/dlg/arrowend.png"));
		lastPageArrow = new JLabel(icon);

		initPageMenu();
		dim = new Dimension(100, 22);
		gotoPageCB.setMaximumSize(dim);
		gotoPageCB.setMinimumSize(dim);
		gotoPageCB.setPreferredSize(dim);
		
		JLabel gotoLabel = new JLabel(Res.get("preview.gotopage.label"));
		// A strut as wide as the Close button, combo, 4-pixel gap and label, less the checkbox
		// width, balances both sides so the arrow group sits between matching widths.
		int extraW = openButton.getPreferredSize().width + gotoPageCB.getPreferredSize().width + 4
				 + gotoLabel.getPreferredSize().width - showTrimGuideCB.getPreferredSize().width;

		Box buttonPanel = Box.createHorizontalBox();
		buttonPanel.add(showTrimGuideCB);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		buttonPanel.add(Box.createHorizontalGlue());
		
		buttonPanel.add(Box.createHorizontalStrut(extraW));

		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(firstPageArrow);
		buttonPanel.add(Box.createHorizontalStrut(20));
		buttonPanel.add(leftArrow);
		buttonPanel.add(Box.createHorizontalStrut(6));
		buttonPanel.add(rightArrow);
		buttonPanel.add(Box.createHorizontalStrut(20));
		buttonPanel.add(lastPageArrow);
		
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(gotoLabel);
		buttonPanel.add(Box.createHorizontalStrut(4));
		buttonPanel.add(gotoPageCB);
		buttonPanel.add(Box.createHorizontalGlue());
		
		buttonPanel.add(openButton);
		add(buttonPanel, BorderLayout.SOUTH);
		
		MouseAdapter arrowListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getSource() == rightArrow) {
					// Moving right past the last slot wraps: the index resets to -1 and advances
					// to the front cover.
					if (bookPanel.getLeftPageIndex() < pageCount - 1) {
						bookPanel.nextPage();
					} else if (bookPanel.getLeftPageIndex() == pageCount - 1) {
						bookPanel.setLeftPageIndex(-1);
						bookPanel.nextPage();
					}
				} else if (e.getSource() == leftArrow) {
						// Left stops at -1, so it never moves before the front cover.
						if (bookPanel.getLeftPageIndex() >= 0)
							bookPanel.previousPage();
				} else if (e.getSource() == lastPageArrow) {
					bookPanel.setLeftPageIndex(pageCount - 1);
					bookPanel.repaint();
				} else if (e.getSource() == firstPageArrow) {
					bookPanel.setLeftPageIndex(-1);
					bookPanel.repaint();
				}
			}
		};
		leftArrow.addMouseListener(arrowListener);
		rightArrow.addMouseListener(arrowListener);
		firstPageArrow.addMouseListener(arrowListener);
		lastPageArrow.addMouseListener(arrowListener);
	}

	protected void initPageMenu() {
		// Adding items to an empty combo selects the first one and fires its listener; inEvent
		// keeps that from navigating.
		inEvent = true;
		if (gotoPageCB == null) {
			gotoPageCB = new JComboBox();
			gotoPageCB.setOpaque(false);
			gotoPageCB.setFocusable(false);

			gotoPageCB.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					if (!inEvent) {
						int index = gotoPageCB.getSelectedIndex();
						// Item index to left page index: Front (0) gives -1, "1-2" (1) gives 1,
						// and Back gives pageCount-1, the last slot.
						int page = index * 2 - 1;
						bookPanel.setLeftPageIndex(page);
						bookPanel.repaint();
					}
				}
			});
		} else
			gotoPageCB.removeAllItems();
		// Two slots are covers, and each remaining pair is a spread. Example: 34 slots give 16
		// spreads, so the combo holds Front, "1-2" through "31-32", and Back.
		int pageSpreads = (pageCount-2) / 2;
		String[] pages = new String[pageSpreads+2];
		pages[0] = "Front";
		pages[pages.length-1] = "Back";
		
		for (int i=0; i<pageSpreads; ++i) {
			pages[i+1] = ""+(i*2+1) + "-" + (i*2+2);
		}
		for (int i=0; i<pages.length; ++i)
			gotoPageCB.addItem(pages[i]);
		inEvent = false;
	}

	/**
	 * Children are hidden while the panel animates and shown again only at the end of the show
	 * animation.
	 */
	private void setPopupChildrenVisible(boolean visible) {
		Component[] components = getComponents();
		for (Component component : components) {
			component.setVisible(visible);
		}
	}

	protected void handleSelection() {
		hidePopupAnimation.start();
	}

	/**
	 * Scales one half of the source into a pWidth/2 by pHeight opaque BGR image, which drops any
	 * alpha. Odd columns take x 0 to width/2, even columns take width/2 to width; for example, a
	 * 2000-wide image with column 0 uses x 1000 to 2000.
	 */
	protected BufferedImage grabPageHalf(BufferedImage image, int column) {

		int destWidth = pWidth / 2;
		BufferedImage img = new BufferedImage(destWidth, pHeight,
				BufferedImage.TYPE_3BYTE_BGR);
		Graphics gfx = img.getGraphics();
		int srcx2 = image.getWidth() / 2;
		int srcx1 = 0;

		if (column % 2 == 0) {
			srcx1 = srcx2;
			srcx2 = image.getWidth();
		}

		gfx.drawImage(image, 0, 0, destWidth, pHeight, srcx1, 0, srcx2,
				image.getHeight(), null);

		return img;
	}
	
	protected void drawPageWithCrop(BufferedImage image, int column) {
		if (image != null) {
			Graphics2D gfx = (Graphics2D) image.getGraphics();
			int width = image.getWidth(), height = image.getHeight();
			int w = width, h = height;

			Dimension size = ProjectDefines.getMaxPrintSize();
			// oneInch is the image height's share of 300 units of the maximum print height.
			// Example: h 500 and size.height 3000 give 50 pixels.
			float oneInch = (float) h / size.height * 300;
			int left = 0;
			Area barcode = null;
			// The two cover slots use a 0.875 scale, a quarter-unit sideways shift, a full unit
			// off the width and 1.14 units off the height, and the odd cover also keeps a
			// rectangle near its bottom out of the trim area.
			if (column == 0 || column == pageCount - 1) { // end pages crop
				oneInch = oneInch * 0.875f;
				if (column % 2 == 0) // left
					left = - Math.round(oneInch * 0.5F / 2.0F);
				else {
					left = Math.round(oneInch * 0.5F / 2.0F);

					barcode = new Area(new Rectangle2D.Double(
							oneInch * 4.97F, height - oneInch * 2.211F,
							oneInch * 2.88F, oneInch * 1.096F));
				}
				width -= Math.round(oneInch * 1.0F);
				height -= Math.round(oneInch * 2.0F * 0.57F);
			} else { // inner page crop
				// Inner pages lose an eighth unit in width and a quarter in height, shifted a
				// sixteenth. Example with oneInch 50 on an odd 500x500 page: width 494, left 3, so
				// the trim box starts at x 6, and height 487 starts at y 6.
				if (column % 2 == 0) // left
					left = - Math.round(oneInch * 0.125F / 2.0F);
				else
					left = Math.round(oneInch * 0.125F / 2.0F);
				width -= Math.round(oneInch * 0.125F);
				height -= Math.round(oneInch * 0.125F * 2);
			}
			Shape inside = new Rectangle2D.Double(left + (w - width) / 2, (h - height) / 2, width, height);
			Area insideArea = new Area(inside);
			if (barcode != null)
				insideArea.subtract(barcode);
			// Everything outside the trim area, including the cover cutout, is shaded with
			// translucent gray, and the trim rectangle itself is outlined.
			Area area = new Area(new Rectangle(w, h));
			area.subtract(insideArea);
			gfx.setColor(new Color(100,  100, 100, 100));
			gfx.fill(area);
			gfx.setColor(new Color(10,  10, 10, 100));
			gfx.draw(inside);
		}
	}

	private class ShowPopupTimingTarget extends TimingTargetAdapter {
		Dimension preferredSize;

		public ShowPopupTimingTarget(Dimension popupSize) {
			preferredSize = popupSize;
		}

		// Fuction performed during the animation
		public void timingEvent(float fraction) {
			Dimension size = new Dimension();
			// Scales the target size by the animation fraction, so the panel grows from zero to
			// the full popup size.
			size.width = Math.round(preferredSize.width * fraction);
			size.height = Math.round(preferredSize.height * fraction);
			setSize(size);
			BoardBookPreview.this.repaint();
		}

		// Animation started. Add the preview panel to the Fade Panel.
		public void begin() {
			// hide panel children
			setPopupChildrenVisible(false);
			// find bounds
			Point origin = new Point(15, 15);
			JFrame frame = Builder.mainDialog.getFrame();
			// The top offset is the menu bar height, or at least 15 on Windows, so the popup
			// clears the menu.
			int offset = Utility.isWindowsOS() ? 15 : 0;
			offset = Math.max(frame.getJMenuBar().getHeight(), offset);
			origin.y += offset;
			setBounds(origin.x, origin.y, 0, 0);
			FadePanel fade = new FadePanel();
			fade.setVisible(true);
			// The FadePanel gets the hide animator, so the fade follows the same animator that
			// shrinks this panel.
			fade.setAnimator(hidePopupAnimation);
			fade.add(BoardBookPreview.this);
		}

		public void end() {
			setPopupChildrenVisible(true);
			validate();
			// Focus goes to Close once the children are visible again.
			openButton.requestFocusInWindow();
		}
	}

	private class HidePopupTimingTarget extends TimingTargetAdapter {
		private Dimension preferredSize;

		public void timingEvent(float fraction) {
			Dimension size = new Dimension();
			size.width = Math.round(preferredSize.width * fraction);
			size.height = Math.round(preferredSize.height * fraction);
			setSize(size);
			BoardBookPreview.this.repaint();
		}

		public void begin() {
			// Captures the current size, so shrinking starts from whatever size the panel has
			// reached.
			preferredSize = getSize();
			setPopupChildrenVisible(false);
		}

		public void end() {
			JLayeredPane layeredPane = JLayeredPane.getLayeredPaneAbove(Builder.mainDialog.getCanvas());
			// Removes this panel from every component in the fade layer above the canvas; the cast
			// expects each of them to be a FadePanel.
			Component[] components = layeredPane.getComponentsInLayer(FadePanel.FADE_LAYER);
			for (Component c : components) {
				((FadePanel) c).remove(BoardBookPreview.this);
			}
		}
	}
	
	public class PageChooser extends JDialog implements ActionListener {
		private JButton cancelButton, okButton;
		protected PageSelectionPanel pagesSelectionPanel;
		private WizardDialogInterface wizardInterface;
		public boolean okSelected = false;
		/**
		 * The default of 3 is always replaced by the constructor's max argument.
		 */
		private int maxAllowed = 3;
		
		public PageChooser(final Frame frame, int max, String headerText) {
			super(frame);
			setModal(true);
			this.setResizable(false);
			maxAllowed = max;
			
			ResourceInjector.get().inject(new Object[] { this });
			
			DialogHeaderPanel header = new DialogHeaderPanel(Res.get("preview.boardbook.title.pages"), headerText, new ImageIcon(this.getClass().getResource("/images/dlg/share-book.png")));
			getContentPane().add(header, BorderLayout.NORTH);

			cancelButton = new JButton(Res.get("Cancel"));
			cancelButton.addActionListener(this);
			okButton = new JButton(Res.get("OK"));
			okButton.addActionListener(this);
			Box buttonPanel = Box.createHorizontalBox();
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 6, 10));
			buttonPanel.add(Box.createHorizontalGlue());
			buttonPanel.add(cancelButton);
			buttonPanel.add(Box.createHorizontalStrut(5));
			buttonPanel.add(okButton);
			getContentPane().add(buttonPanel, BorderLayout.SOUTH);

			// The wizard interface is given okButton, so setNextEnabled turns OK on and off.
			wizardInterface = new WizardDialogInterfaceImpl(okButton, (AbstractButton[]) null);
			wizardInterface.setNextEnabled(false);

			JPanel pagesPanel = new JPanel(new BorderLayout());
			pagesSelectionPanel = new PageSelectionPanel(wizardInterface);
			pagesSelectionPanel.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					int selectionCount = pagesSelectionPanel.getSelectionCount();

					// OK is enabled only for 1 to maxAllowed selections; with a maximum of 3, zero
					// or four selections disable it.
					wizardInterface.setNextEnabled(selectionCount > 0 && selectionCount <= maxAllowed);
				}
			});
			
			pagesPanel.add(pagesSelectionPanel, BorderLayout.CENTER);
			getContentPane().add(pagesPanel, BorderLayout.CENTER);
			
			new SetDialogDefault(this, okButton);
			pack();
			setLocationRelativeTo(getParent());
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// okSelected turns true only through OK; Cancel and closing the window both leave it
			// false.
			if (evt.getSource().equals(okButton)) {			
				okSelected = true;
				setVisible(false);
			} else if (evt.getSource().equals(cancelButton)) {
				setVisible(false);
			}
		}
	}

}
