/*
 * Shows the selected section's pages as a flippable two-page book inside an animated popup. The
 * constructor sizes the spread to the frame, reads options, builds the book and its controls, and
 * fills pageIndex, which maps each book slot to a sub-component index or to an end sheet, blank or
 * cover marker. The book calls loadPage for each slot; loadPage keeps the go-to-page combo in step
 * and loads page images from disk, optionally shading the bleed area. A show animator grows the
 * popup from zero inside a new FadePanel. The close button runs a hide animator that shrinks the
 * popup and removes it from the fade layer.
 */
package com.gallarel.book;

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
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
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
import java.awt.font.GlyphVector;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;

import org.apache.log4j.Logger;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTargetAdapter;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.JXPanel;

public class BookPreviewPanel extends JXPanel 
{
    static Logger logger = Logger.getLogger(BookPreviewPanel.class);

    /**
     * Filled by ResourceInjector at the start of createPanel; until then these hold Java defaults.
     */
    @InjectedResource(key="GalleryPanel.popupRoundness")
    protected int popupRoundness;
    @InjectedResource(key="GalleryPanel.popupBackground")
    protected GradientPaint popupBackground;
    @InjectedResource(key="GalleryPanel.popupBorderColor")
    protected Color popupBorderColor;
    @InjectedResource(key="GalleryPanel.popupRounded")
    protected boolean popupRounded;
    @InjectedResource(key="GalleryPanel.popupBorderWidth")
    protected float popupBorderWidth;
    @InjectedResource(key="GalleryPanel.popupTitleTextColor")
    protected Color popupTitleTextColor;
    @InjectedResource(key="GalleryPanel.popupTitleTextHighlight")
    protected Color popupTitleTextHighlight;
    @InjectedResource(key="GalleryPanel.popupTitleFont")
    protected Font popupTitleFont;
    /**
     * Decides only whether the bleed checkbox is placed in the button row.
     */
    @InjectedResource(key="Preview.showTrimGuid")
    protected boolean showTrimCheck;

    /**
     * Minimum slot count before end sheets; stays 0 when Photobook.LowerLimit is absent.
     */
    protected int bookLowLimit;

    /**
     * When true, the last sub-component fills the final slot as a back cover instead of an inner
     * page.
     */
    protected boolean backPageAsCover;

	/**
	 * Grows the popup from zero size; this class builds it but never starts it.
	 */
	public Animator showPopupAnimation;
	private Animator hidePopupAnimation;

	/**
	 * One entry per book slot: a non-negative sub-component index or one of the negative markers
	 * below; the literal -1 written into it equals ENDSHEET.
	 */
	protected int[] pageIndex;

	/**
	 * Built on first request and reused for every end-sheet or cover slot.
	 */
	protected BufferedImage endsheetImage, coverImage;

	protected JBookPanel bookPanel;
	protected JButton openButton;
	protected JLabel leftArrow, rightArrow, firstPageArrow, lastPageArrow;
	protected JComboBox gotoPageCB;
	protected JCheckBox showTrimGuideCB;

	protected int pWidth, pHeight;

	/**
	 * Length of pageIndex; the arrows and the page menu take their bounds from it.
	 */
	protected int pageCount;

	/**
	 * Sets the panel to the target size times the animator fraction, e.g. fraction 0.5 of 1000×430
	 * gives 500×215.
	 */
	private class ShowPopupTimingTarget extends TimingTargetAdapter 
	{
		Dimension preferredSize;
		
		public ShowPopupTimingTarget(Dimension popupSize) 
		{
			preferredSize = popupSize;
		}

		public void timingEvent(float fraction) 
		{
			Dimension size = new Dimension();
			size.width = Math.round(preferredSize.width * fraction);
			size.height = Math.round(preferredSize.height * fraction);
			setSize(size);
			repaint();
		}

		public void begin() 
		{
			// Children stay hidden while the panel grows, so only the painted background scales;
			// end shows them again.
			setPopupChildrenVisible(false);
			Point origin = new Point(15, 15);
			JFrame frame = Builder.mainDialog.getFrame();
			// The top offset is the menu bar height, but at least 15 on Windows.
			int offset = Utility.isWindowsOS() ? 15 : 0;
			offset = Math.max(frame.getJMenuBar().getHeight(), offset);
			origin.y += offset;

			BookPreviewPanel.this.setBounds(origin.x, origin.y, 0, 0);
			// Each showing wraps the panel in a new FadePanel tied to the hide animator;
			// HidePopupTimingTarget.end detaches it again.
			FadePanel fade = new FadePanel();
			fade.setVisible(true);
			fade.setAnimator(hidePopupAnimation);
			fade.add(BookPreviewPanel.this);
		}

		public void end() 
		{
			setPopupChildrenVisible(true);
			validate();
			openButton.requestFocusInWindow();
		}
		
	}

	/**
	 * The hide animator starts at fraction 1 and runs backward, so this shrinks the panel from the
	 * size captured in begin down to zero.
	 */
	private class HidePopupTimingTarget extends TimingTargetAdapter 
	{
		private Dimension preferredSize;

		public void timingEvent(float fraction) 
		{
			Dimension size = new Dimension();
			size.width = Math.round(preferredSize.width * fraction);
			size.height = Math.round(preferredSize.height * fraction);
			setSize(size);
			repaint();
		}

		public void begin() 
		{
			preferredSize = getSize();
			setPopupChildrenVisible(false);
		}

		public void end() 
		{
			// Removes this panel from every component in the fade layer; the cast requires each of
			// them to be a FadePanel.
			JLayeredPane layeredPane = JLayeredPane.getLayeredPaneAbove(Builder.mainDialog.getCanvas());
			Component[] components = layeredPane.getComponentsInLayer(FadePanel.FADE_LAYER);
			for (Component c : components) 
			{
				((FadePanel) c).remove(BookPreviewPanel.this);
			}
		}

	}

	/**
	 * True while code changes the combo itself, so the combo's listener does not move the book.
	 */
	protected boolean inEvent = false;

	/**
	 * Negative markers, kept apart from real sub-component indices, which are never negative.
	 */
	protected final int ENDSHEET = -1;
	protected final int BLANK = -2;
	protected final int COVER = -3;

	public BookPreviewPanel() 
	{
		super(new BorderLayout());
        
		// Each page is half the content width less 30 at the project aspect ratio; if that plus
		// 140 pixels exceeds the frame height, height is clamped and width recomputed, e.g. aspect
		// 0.75 and height 500 give width 750.
		pWidth = Builder.mainDialog.getFrame().getContentPane().getWidth() - 30;
		pHeight = (int) ((pWidth / 2) / ProjectDefines.getAspectRatio());
		if (pHeight + 140 > Builder.mainDialog.getFrame().getHeight()) 
		{
			pHeight = Builder.mainDialog.getFrame().getHeight() - 140;
			pWidth = (int) ((pHeight * ProjectDefines.getAspectRatio() * 2.0));
		}
		loadOptions();
		createPanel();

		// The target height adds room for the title and control rows: 80 pixels on macOS, 65
		// elsewhere.
		showPopupAnimation = new Animator(1000, new ShowPopupTimingTarget(new Dimension(pWidth, Utility.isMacOS() ? pHeight + 50 + 30 : pHeight + 65)));
		showPopupAnimation.setAcceleration(.2f);
		showPopupAnimation.setDeceleration(.4f);

		hidePopupAnimation = new Animator(600, new HidePopupTimingTarget());
		hidePopupAnimation.setStartFraction(1.0f);
		hidePopupAnimation.setStartDirection(Animator.Direction.BACKWARD);
		hidePopupAnimation.setAcceleration(.4f);
		hidePopupAnimation.setDeceleration(.2f);
	}

	protected void loadOptions() 
	{
		// Missing keys keep 0 and false; a non-numeric limit makes parseInt throw out of the
		// constructor.
		String value = Res.get("Photobook.LowerLimit");
		if (value != null) 
		{
			bookLowLimit = Integer.parseInt(value);
		}
		value = Res.get("Photobook.BackCoverIsLastPage");
		if (value != null) 
		{
			backPageAsCover = Boolean.parseBoolean(value);
		}
	}

	protected void createPanel() 
	{
		// Must come first, since every later step reads the injected fields.
		ResourceInjector.get().inject(this);
		setSize(0, 0);

		if (popupRoundness > 5) 
		{
			setOpaque(false);
		}

		LookAndFeelInterface lookAndFeel = Builder.mainDialog.getLookAndFeel();
		setBackgroundPainter(lookAndFeel.getPopupPanelPainter(popupRounded, popupRoundness, popupBackground, popupBorderColor, popupBorderWidth));

		PopupTitleLabel popupTitle = new PopupTitleLabel(Res.get("BookPreviewTitle"));
		popupTitle.setTextColor(popupTitleTextColor);
		popupTitle.setTextHighlight(popupTitleTextHighlight);
		popupTitle.setFont(popupTitleFont);
		popupTitle.setBorder(BorderFactory.createEmptyBorder(3, 20, 0, 0));
		add(popupTitle, BorderLayout.NORTH);

		// The section is the selected tree node, or its parent when a page is selected; its
		// sub-components supply the photo pages.
		ProjectComponent pc = Builder.mainDialog.getProjTree().getSelectedNode().getNodeComponent();
		// if the selected node is a Page, the section is its parent
		if (pc instanceof Page) 
		{
			pc = pc.getParent();
		}
		final ProjectComponent section = pc;
		Project project = ProjectUtils.getCurrentProject(pc);

		bookPanel = new JBookPanel() 
		{

			@Override
			protected Image loadPage(int index) 
			{
				// The combo is synced first: a closed book (left below 0) selects Front, left 1
				// selects item 1, left 3 item 2, and so on.
				int left = bookPanel.getLeftPageIndex();
				if (gotoPageCB != null) 
				{
					inEvent = true;
					if (left < 0) 
					{
						gotoPageCB.setSelectedIndex(0);
					} 
					else 
					{
						gotoPageCB.setSelectedIndex((left / 2) + 1);
					}
					inEvent = false;
				}

				if (pageLocation == null) 
				{
					return null;
				}

				if (pageIndex[index] == ENDSHEET) 
				{
					return getEndsheetPage();
				}

				if (pageIndex[index] == BLANK) 
				{
					return getBlankPage(index);
				}

				if (pageIndex[index] == COVER) 
				{
					return getCoverPage();
				}

				// Any other entry indexes the section's sub-components; the page's pageimage
				// property names a file inside pageLocation.
				Page page = (Page) section.getSubComponents().get(pageIndex[index]);
				String pageImage = page.getPropertyValue("pageimage");

				BufferedImage tmp = null;
				try 
				{
					tmp = ImageToolKit.loadImage(pageLocation + File.separator + pageImage, BufferedImage.TYPE_INT_ARGB, false);
					if ((showTrimGuideCB != null) && showTrimGuideCB.isSelected()) 
					{
						// The overlay is painted into the loaded image itself, so a change of the
						// checkbox shows only when a page is loaded again.
						drawPageWithCrop(tmp, index);
					}
				} 
				catch (Exception ex) 
				{
					// A failed load is reported and yields null; if only the overlay fails, the
					// loaded image is still returned.
					ErrorHandler.handleError(ex);
				}

				return tmp;
			}

		};
		String dir = project.projUtils.getProjectObjectFolder();

		// The slot count is the page count (plus one above bookLowLimit when the last
		// sub-component is not the back cover) raised to bookLowLimit, rounded up to even, plus two
		// slots for the end sheets, plus two more padding slots when the section has no more pages
		// than the limit. For example, 20 pages with a limit of 24 gives 24, 26, 28; 31 pages with
		// a limit of 24 gives 32, 34.
		int subSize = pc.getSubComponents().size();
		pageCount = (backPageAsCover || subSize <= bookLowLimit) ? subSize : subSize + 1;
		pageCount = Math.max(bookLowLimit, pageCount);
		if ((pageCount % 2) != 0) 
		{
			pageCount += 1;
		}
		if (subSize <= bookLowLimit) 
		{
			pageCount += 2;
		}
		pageCount += 2;

		pageIndex = new int[pageCount];
		// From slot 2, slot i shows sub-component i-1 until pages run out, then BLANK. E.g. 20
		// pages, limit 24, no back cover: 28 slots, slots 2-20 show pages 1-19, 21-25 and 27 are
		// blank, 26 is an end sheet.
		pageIndex[0] = 0;
		pageIndex[1] = -1;
		int page = 1;

		for (int index = 2; index < pageCount; index++) 
		{
			pageIndex[index] = BLANK;
			if ((backPageAsCover && (index < subSize)) || (!backPageAsCover && (index <= subSize))) 
			{
				pageIndex[index] = page++;
			}
		}

		// The next-to-last slot is forced to an end sheet whatever the loop put there.
		pageIndex[pageCount - 2] = -1;
		if (backPageAsCover) 
		{
			pageIndex[pageCount - 1] = subSize - 1;
		}

		bookPanel.setPages(dir, "", "png", pageCount - 1, (pWidth - 20) / 2, pHeight);
		bookPanel.setMargins(10, 10);
		bookPanel.setOpaque(false);
		logger.debug(bookPanel.getPreferredSize());

		// Speed scales with the whole number of times the popup area exceeds 71820, truncated by
		// integer division; e.g. 1000×350 gives 3, so 300 divided by the refresh speed, then at
		// least 50, quadrupled first on macOS.
		int popupArea = pWidth * pHeight;
		int origBookArea = 71820;
		int speed = ((popupArea - origBookArea) / origBookArea) * 100 / bookPanel.getRefreshSpeed();
		speed = Math.max(50, Utility.isMacOS() ? speed * 4 : speed);
		bookPanel.setAnimationSpeed(speed);
		bookPanel.setBackground(new Color(0, 0, 0, 0));
		// -1 opens the book closed on the front, which loadPage maps to the Front item.
		bookPanel.setLeftPageIndex(-1);

		add(bookPanel, BorderLayout.CENTER);

		openButton = lookAndFeel.createButton(Res.get("Close"));
		openButton.setMaximumSize(openButton.getPreferredSize());
		openButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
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
		showTrimGuideCB.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				// Re-applying the current index and repainting lets the spread load again;
				// loadPage reads the checkbox on each load.
				bookPanel.setLeftPageIndex(bookPanel.getLeftPageIndex());
				bookPanel.repaint();
			}
		});

		ImageIcon icon = new ImageIcon(this.getClass().getResource("/images/dlg/LeftWhite32.png"));
		leftArrow = new JLabel(icon);
		icon = new ImageIcon(this.getClass().getResource("/images/dlg/RightWhite32.png"));
		rightArrow = new JLabel(icon);
		icon = new ImageIcon(this.getClass().getResource("/images/dlg/LeftEndWhite32.png"));
		firstPageArrow = new JLabel(icon);
		icon = new ImageIcon(this.getClass().getResource("/images/dlg/RightEndWhite32.png"));
		lastPageArrow = new JLabel(icon);

		initPageMenu();
		dim = new Dimension(100, 22);
		gotoPageCB.setMaximumSize(dim);
		gotoPageCB.setMinimumSize(dim);
		gotoPageCB.setPreferredSize(dim);

		JLabel gotoLabel = new JLabel(Res.get("preview.gotopage.label"));
		// Balances the controls right of the arrows (button, combo, 4-pixel gap, label) against
		// the checkbox on the left, so the arrows sit near the middle.
		int extraW = openButton.getPreferredSize().width + gotoPageCB.getPreferredSize().width + 4 + gotoLabel.getPreferredSize().width
				- showTrimGuideCB.getPreferredSize().width;

		Box buttonPanel = Box.createHorizontalBox();
		if (showTrimCheck) 
		{
			buttonPanel.add(showTrimGuideCB);
		} 
		else 
		{
			// The checkbox width is still reserved, so the row looks the same either way.
			buttonPanel.add(Box.createHorizontalStrut(showTrimGuideCB.getPreferredSize().width));
		}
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

		MouseAdapter arrowListener = new MouseAdapter() 
		{
			public void mouseClicked(MouseEvent e) 
			{
				if (e.getSource() == rightArrow) 
				{
					// Next only while the left index is below the last slot; previous only while
					// the book is open.
					if (bookPanel.getLeftPageIndex() < pageCount - 1) 
					{
						bookPanel.nextPage();
					}
				} 
				else if (e.getSource() == leftArrow) 
				{
					if (bookPanel.getLeftPageIndex() >= 0) 
					{
						bookPanel.previousPage();
					}
				} 
				else if (e.getSource() == lastPageArrow) 
				{
					bookPanel.setLeftPageIndex(pageCount - 1);
					bookPanel.repaint();
				} 
				else if (e.getSource() == firstPageArrow) 
				{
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

	/**
	 * Only true changes anything: slot 0 and the last slot become COVER, and from slot 2 slot i
	 * shows sub-component i-2; e.g. 31 pages over the limit give 31 + 1 + 4 = 36 slots.
	 */
	public void setNonPhotoCover(boolean value) 
	{
		if (value) 
		{
			ProjectComponent pc = Builder.mainDialog.getProjTree().getSelectedNode().getNodeComponent();
			// if the selected node is a Page, the section is its parent
			if (pc instanceof Page) 
			{
				pc = pc.getParent();
			}

			int subSize = pc.getSubComponents().size();
			// When the section is within bookLowLimit, the padding slots added in createPanel
			// already leave room for a second cover, so the array is reused; otherwise it is rebuilt
			// for every sub-component, two end sheets and two covers, rounded up to even.
			if (subSize > bookLowLimit) 
			{
				pageCount = subSize + (subSize % 2) + 4;
				pageIndex = new int[pageCount];
			}
			pageIndex[0] = COVER;
			pageIndex[1] = -1;
			int page = 0;

			for (int index = 2; index < pageCount; index++) 
			{
				pageIndex[index] = BLANK;
				if (index - 2 < subSize) 
				{
					pageIndex[index] = page++;
				}
			}

			pageIndex[pageCount - 2] = -1;
			pageIndex[pageCount - 1] = COVER;

			// Book and menu are both rebuilt from the new pageCount.
			bookPanel.setNumberOfPages(pageCount - 1);
			initPageMenu();
		}
	}

	protected void initPageMenu()
	{
		// Removing and adding items fires the combo's listener, so inEvent stays true throughout.
		inEvent = true;

		if (gotoPageCB == null) 
		{
			gotoPageCB = new JComboBox();
			gotoPageCB.setOpaque(false);
			gotoPageCB.setFocusable(false);
			gotoPageCB.addActionListener(new ActionListener() 
			{
				public void actionPerformed(ActionEvent evt) 
				{
					if (!inEvent) 
					{
						int index = gotoPageCB.getSelectedIndex();
						// Item n opens at left slot 2n - 1: Front gives -1 (closed), item 1 gives
						// 1, item 2 gives 3.
						int page = (index * 2) - 1;
						bookPanel.setLeftPageIndex(page);
						bookPanel.repaint();
					}
				}
			});
		} 
		else 
		{
			gotoPageCB.removeAllItems();
		}

		// Labels run Front, 1, one pair per spread, a single page numbered pageCount - 4, then
		// Back; e.g. 28 slots give 11 spreads: Front, 1, 2-3 … 22-23, 24, Back.
		int pageSpreads = (pageCount - 6) / 2;
		String[] pages = new String[pageSpreads + 4];
		pages[0] = "Front";
		pages[1] = "1";
		pages[pages.length - 2] = "" + (pageCount - 4); // this is the page number
		pages[pages.length - 1] = "Back";

		for (int i = 1; i <= pageSpreads; i++) 
		{
			pages[i + 1] = "" + i * 2 + "-" + (i * 2 + 1);
		}
		for (int i = 0; i < pages.length; i++) 
		{
			gotoPageCB.addItem(pages[i]);
		}

		inEvent = false;
	}

	private void setPopupChildrenVisible(boolean visible) 
	{
		Component[] components = getComponents();
		for (Component component : components) 
		{
			component.setVisible(visible);
		}
	}

	protected void handleSelection() 
	{
		// The hide animation ends by removing the popup from its FadePanel.
		hidePopupAnimation.start();
	}

	protected BufferedImage getEndsheetPage() 
	{
		if (endsheetImage == null) 
		{
			// A white page with the localized end-sheet label, centered horizontally with its
			// baseline at mid-height.
			endsheetImage = new BufferedImage(pWidth / 2, pHeight, BufferedImage.TYPE_3BYTE_BGR);
			Graphics gfx = endsheetImage.getGraphics();
			gfx.setColor(java.awt.Color.WHITE);
			gfx.fillRect(0, 0, endsheetImage.getWidth(), endsheetImage.getHeight());
			gfx.setColor(java.awt.Color.DARK_GRAY);
			int w = gfx.getFontMetrics().stringWidth(Res.get("preview.book.Endsheet"));
			gfx.drawString(Res.get("preview.book.Endsheet"), (endsheetImage.getWidth() - w) / 2, endsheetImage.getHeight() / 2);
		}

		return endsheetImage;
	}

	protected BufferedImage getCoverPage() 
	{
		if (coverImage == null) 
		{
			coverImage = new BufferedImage(pWidth / 2, pHeight, BufferedImage.TYPE_3BYTE_BGR);
			Graphics gfx = coverImage.getGraphics();
			try 
			{
				BufferedImage leather = ImageToolKit.loadImage(this.getClass().getResource("/images/dlg/coverleather.png"));
				gfx.drawImage(leather, 0, 0, pWidth / 2, pHeight, null);
			} 
			catch (Exception ex) 
			{
				// Any failure loading the leather texture falls back to a flat tan fill; either
				// result is cached.
				gfx.setColor(new Color(191, 175, 124));
				gfx.fillRect(0, 0, coverImage.getWidth(), coverImage.getHeight());
			}
		}

		return coverImage;
	}
	
	/**
	 * column is the slot index, which separates the first and last slots from inner pages; a null
	 * image is left alone.
	 */
	protected void drawPageWithCrop(BufferedImage image, int column) 
	{
		if (image != null) 
		{
			Graphics2D gfx = (Graphics2D) image.getGraphics();

			// draw crop area
			int width = image.getWidth();
			int height = image.getHeight();
			int w = width; 
			int h = height;
			Dimension size = ProjectDefines.getMaxPrintSize();
			// oneEighth scales 300 × 0.125 by image width over the max print width; e.g. 600 over
			// 2400 gives 9.375, so inner pages lose 75 pixels of width and 38 of height, first and
			// last slots 94 of each, split around a centered rectangle.
			float oneEighth = ((float)w/size.width) * 300f  * 0.125f;
			if ((column != 0) && (column != pageIndex.length - 1)) 
			{
				width -= Math.round(2f * oneEighth * 4);
				height -= Math.round(2f * oneEighth * 2);
			} 
			else 
			{
				width -= Math.round(2f * oneEighth * 5);
				height -= Math.round(2f * oneEighth * 5);
			}

			Shape inside = new Rectangle2D.Double((w - width) / 2, (h - height) / 2, width, height);

			// draw barcode and bleed area
			if (column == (pageIndex.length - 1)) 
			{
				// Only the last slot gets the barcode block, placed from
				// ProjectDefines.CanvasWidth and 600 in multiples of trimSize; the label outline
				// is cut out and the block removed from the inside so it is shaded too.
				float trimSize = ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS) * 300f * 0.125f;
				Area barcode = new Area(new Rectangle2D.Double(
						ProjectDefines.CanvasWidth - 8 * trimSize * 3.9375,
						600D - 8 * trimSize * 2.25, 
						8 * trimSize * 2.875f, 
						8 * trimSize * 1.125f));
				Font font = new Font("Arial", Font.PLAIN, 16);
				GlyphVector vect = font.createGlyphVector(gfx.getFontRenderContext(), "Barcode Area");
				Rectangle r = barcode.getBounds();
				Shape text = vect.getOutline(
						(float) (r.x + (r.width - vect.getVisualBounds().getWidth()) / 2),
						(float) (r.y + (r.height + vect.getVisualBounds().getHeight()) / 2));
				barcode.subtract(new Area(text));

				Area area = new Area(inside);
				area.subtract(barcode);
				inside = area;
			} 

			// fill outside crop area
			Area area = new Area(new Rectangle(w, h));
			// Everything outside the inside shape is shaded translucent gray and its edge
			// outlined, changing the image in place.
			area.subtract(new Area(inside));
			gfx.setColor(new Color(100, 100, 100, 100));
			gfx.fill(area);

			gfx.setColor(new Color(10, 10, 10, 100));
			gfx.draw(inside);
			gfx.dispose();
		}
	}

}
