/*
 * Shows the pages ticked in the wizard's "Page:N" data entries as an open book, with a strip of
 * thumbnails below it. buildPageList takes small thumbnails from the main dialog's page table into
 * listModel and full-size images from the project folder into pageArray, whose positions are the
 * indexes the book panel's loadPage override reads. loadOptions sets the journal, swatchbook or
 * boardbook mode from the maximum print size, and jbInit and the page builders depend on that
 * mode, so it must run first. Picking a thumbnail, clicking an arrow or toggling the bleed
 * checkbox changes or re-applies the left page index and repaints. validateContents checks the
 * thumbnail count against the page limits.
 */
package com.gallarel.dlog.wizard;

import com.gallarel.book.JBookPanel;
import com.gallarel.framework.Builder;
import com.gallarel.framework.PageTable;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXLabel;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPanelNavResult;

/**
 * Acts as the selection listener for the thumbnail list and the action listener for the bleed
 * checkbox.
 */
public class BookPreview extends SRWizardPage implements ListSelectionListener, ActionListener {
	private JBookPanel bookPanel;
	private JList pageList;

	/**
	 * Holds one entry per thumbnail, and validateContents counts these entries; in boardbook mode
	 * each entry is half a spread, and in journal mode the entries are two text labels.
	 */
	private DefaultListModel listModel;
	private JScrollPane pageScroller;

	private JLabel leftLabel = new JLabel();
	private JLabel rightLabel = new JLabel();
	private JLabel leftArrow;
	private JLabel rightArrow;


	private class PageTracker
	{
		private String name; // "Page:N" style name
		private ImageIcon image; // image as used

		public PageTracker(String pageName, ImageIcon imageIcon)
		{
			name = pageName;
			image = imageIcon;
		}

	}

	/**
	 * Position in this list is the book panel's page index, with 0 as the front cover; its length
	 * can differ from listModel in boardbook and journal modes.
	 */
	private ArrayList<PageTracker> pageArray = new ArrayList<PageTracker>();

	/**
	 * Built lazily on first request and reused afterwards.
	 */
	private BufferedImage endsheetImage;

	private BufferedImage fillSheetImage;

	private ImageIcon blankIcon;

	private JCheckBox showGuideCB;

	/**
	 * Width of the whole two-page spread; each page is pWidth/2 wide and pHeight tall.
	 */
	protected int pWidth;
	protected int pHeight;

	protected boolean bookHasLimits;
	protected int bookLowLimit;
	protected int bookTopLimit;
	private boolean isJournal = false;
	private boolean isSwatchbook = false;
	private boolean isBoardbook = false;

	static Logger logger = Logger.getLogger(PageTable.class);

	/**Construct the wizard page*/
	public BookPreview() {
		// loadOptions must run before jbInit, because jbInit reads the mode flags to pick the
		// aspect ratio, cell width and whether the thumbnail strip is added; any exception goes to
		// ErrorHandler, which can leave the page partly built.
		super(true, true);
		try {
			this.setWizardPageBackgroundColor(Color.WHITE);

			loadOptions();
			jbInit();
		}
		catch (Exception ex) {
			ErrorHandler.handleError(ex);
		}

		// rebuild the page list once the pending events have run
		SwingUtilities.invokeLater(new Runnable() {
			// Depends on listModel and bookPanel, which jbInit creates.
			public void run() {
				buildPageList();
			}
		});

	}
	
	protected void loadOptions()
	{
		// Each matching size sets equal low and top limits, so that mode needs an exact count;
		// when no size matches, both limits stay at zero.
		bookHasLimits = true;
		Dimension size = ProjectDefines.getMaxPrintSize();
		if (size.width == 1875 && size.height == 2475)
		{
			isJournal = true;
			bookTopLimit = 2;
			bookLowLimit = 2;			
		} 
		else if (size.width == 1650 && size.height == 975)
		{
			isSwatchbook = true;
			bookTopLimit = 26;
			bookLowLimit = 26;			
		} 
		else if (size.width == 4725 && size.height == 2400)
		{
			isBoardbook = true;
			// in this case top limit is the oneside num
			bookTopLimit = 17;
			bookLowLimit = 17;			
		}		
	}
	
	private void jbInit() throws Exception {
		// With a null layout, every control below is placed by absolute bounds inside a
		// 580-pixel-wide area.
		this.setLayout(null);
		this.setPreferredSize(new Dimension(500, 400));
		
		JXLabel infoLbl = Utility.getWrappedLabel(Res.get("dialog.share.pages.message"), -1);
		infoLbl.setFont(headerFont);
		infoLbl.setBounds(15,0,550,55);
		infoLbl.setVerticalAlignment(SwingConstants.TOP);

		// If a single page is selected in the project tree, its parent section is used, so the
		// book always shows the whole section.
		ProjectComponent pc = Builder.mainDialog.getProjTree().getSelectedNode().getNodeComponent();
		if (pc instanceof Page)
			pc = pc.getParent();
		
		Project project = ProjectUtils.getCurrentProject(pc);
		String dir = project.projUtils.getProjectObjectFolder();
		double aspect = 1;
		// Boardbook keeps an aspect of 1 because its page images are split into halves later.
		if (!isBoardbook)
		{
			aspect = ProjectDefines.getAspectRatio();
		}

		pWidth = 545;
		// pWidth/2 is integer division before dividing by the aspect; with aspect 1, 272 exceeds
		// 220, so pHeight becomes 220 and pWidth becomes 440.
		pHeight = (int) (pWidth / 2 / aspect);

		// too tall?
		if (pHeight > 220)
		{
			pHeight = 220;
			pWidth = (int) (pHeight * aspect * 2);
		}
		
		// this anonymous subclass just overrides load page to draw a crop marks on the page
		bookPanel = new JBookPanel() {
			// Returns null for an index outside pageArray, falls back to getBlankPage when a
			// tracker has no image, and refreshes the side labels on every load so they follow the
			// pages being drawn.
			protected Image loadPage(int index) {
				if (pageLocation == null || index < 0 || index >= pageArray.size())
					return null;

				// current page labels
				updateCurrentPageName();
				
				if (pageArray.get(index).image == null)
				{
					return getBlankPage(index);
				}
				
				Image tmp =  pageArray.get(index).image.getImage();
				 
				// draw the crop region when the guide is enabled
				if (showGuideCB.isSelected())
				{
					// Falls back to the plain image if drawPageWithCrop gives null.
					Image edged  = drawPageWithCrop(tmp, index);
					if (edged != null)
						tmp = edged;
				}
				return tmp;
			}
		};

		// set all the images and such to load some details
		bookPanel.setPages(dir, "", "png", 0, pWidth / 2, pHeight);
		// Each page slot passed to the panel is pWidth/2 by pHeight, the same size the builders
		// below scale their images to.
		bookPanel.setMargins(10, 1);
		bookPanel.setOpaque(false);
		bookPanel.setLeftPageIndex(-1);
		bookPanel.setBackground(new Color(0, 0, 0, 0));

		// Builds the cached end sheet at page size now, so later calls return that same image.
		getEndsheetPage(pWidth / 2, pHeight);

		// position the controls
		bookPanel.setBounds( (580 - pWidth) / 2, 60, pWidth + 20, pHeight + 20);

		ImageIcon icon = new ImageIcon(this.getClass().getResource("/images/dlg/leftarrow32.png"));
		leftArrow = new JLabel(icon);
		icon = new ImageIcon(this.getClass().getResource("/images/dlg/rightarrow32.png"));
		rightArrow = new JLabel(icon);

		// The two arrows sit on either side of x = 290 with a 6-pixel gap, just under the book.
		leftArrow.setBounds(287 - icon.getIconWidth(), 292, icon.getIconWidth(), icon.getIconHeight());
		rightArrow.setBounds(293, 292, icon.getIconWidth(), icon.getIconHeight());

		leftLabel.setHorizontalAlignment(SwingConstants.CENTER);
		// The left label runs from the book's left edge to the left arrow, and the right label
		// gets the same width after the right arrow.
		leftLabel.setBounds(bookPanel.getX(), 292, bookPanel.getWidth()/2 - leftArrow.getWidth() , 18);
		rightLabel.setHorizontalAlignment(SwingConstants.CENTER);
		rightLabel.setBounds(rightArrow.getX() + rightArrow.getWidth() + 1, 292, leftLabel.getWidth(), 18);

		listModel = new DefaultListModel();

		int cellWidth = PageTable.PageCellWidth;
		
		if (isBoardbook)
		{
			cellWidth /= 2; // boardbook cells show half a board each
		}
		
		// these should inherit from the page table renderer instead
		pageList = new JList(listModel);
		pageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		pageList.setFixedCellWidth(cellWidth);
		pageList.setFixedCellHeight(PageTable.PageCellHeight);
		pageList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		pageList.setVisibleRowCount(1);
		pageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		pageList.setBackground(UIManager.getColor("control"));
		pageList.setSelectionBackground(new Color(67, 137, 212));

		pageList.setFocusable(false);
		pageList.setRequestFocusEnabled(false);
		((DefaultListCellRenderer) pageList.getCellRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
		((DefaultListCellRenderer) pageList.getCellRenderer()).setVerticalAlignment(SwingConstants.CENTER);

		pageScroller = new JScrollPane(pageList);

		// single row of thumbnails scrolling horizontally
		pageScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		pageScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		pageScroller.setBounds(18, 326, 540, 71);

		// checkbox on the bottom toggling the bleed area overlay
		showGuideCB = new JCheckBox("Show Bleed Area");
		showGuideCB.setBounds(18, 400, 140, 36);
		showGuideCB.setFocusable(false);
		showGuideCB.addActionListener(this);


		add(infoLbl);
		add(bookPanel);
		add(leftLabel);
		add(leftArrow);
		add(rightArrow);
		add(rightLabel);
		if (!isJournal)
		{
			// The journal hides the strip, but listModel still gets the two cover labels that
			// validateContents counts.
			add(pageScroller);
		}
		add(showGuideCB);

		pageList.addListSelectionListener(this);

		MouseAdapter arrowListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getSource() == rightArrow) {
					// The right arrow stops once the left index reaches the last tracker; the left
					// arrow still works at index 0 and can step back to -1, where only page 0
					// shows on the right.
					if (bookPanel.getLeftPageIndex() < pageArray.size() - 1) {
						bookPanel.nextPage();
					}
				}
				else if (e.getSource() == leftArrow) {
					if (bookPanel.getLeftPageIndex() >= 0) {
						bookPanel.previousPage();
					}
				}
			}
		};
		leftArrow.addMouseListener(arrowListener);
		rightArrow.addMouseListener(arrowListener);

	}

	protected void renderingPage() {
		// Rebuilds on every display so that page ticks changed in earlier steps show up.
		super.renderingPage();
		logger.debug("renderingPage page list");
		buildPageList();
		bookPanel.repaint();
	}

	/**
	 * Builds the page list based on the existing information wizard data map
	 */
	public void buildPageList() {
		// Uses the wizard's current settings; the overload below does the actual work.
		Map map = getWizardDataMap();
		buildPageList(map);
	}


	/**
	 * Builds the page list according to the passed data map
	 */
	public void buildPageList(Map map) {
		logger.debug(map);
		// Both collections are cleared first, so each rebuild starts from nothing.
		listModel.removeAllElements();
		pageArray.clear();

		// special case for journal batch mode
		if (isJournal)
		{
			buildJournalPages();
			return;
		}
		
		// add all the pages in item numbered order
		int i = 0;
		// Scans "Page:1", "Page:2" and so on until the first missing key; only entries equal to
		// Boolean.TRUE are shown, and i is the zero-based index into the main page table and into
		// the section's pages.
		Object value = map.get("Page:" + (i + 1));
		while (value != null) {
			if (value.equals(Boolean.TRUE)) {
				ImageIcon image = getPageImage(i);
				if (image != null)
				{
					if (isBoardbook) 
					{
						// Each boardbook image is a spread; the first one adds only its right half
						// here, and its left half is added after the loop, so the cover wraps
						// around. With pages 0 and 1 ticked, this gives four thumbnails and four
						// trackers.
						if (i != 0)
						{
							// grabPageHalf2 scales to thumbnail cell size, while grabPageHalf
							// below scales to the book page size.
							BufferedImage iSide = grabPageHalf2(image.getImage(), 1);
							ImageIcon icon = new ImageIcon(iSide);
							listModel.addElement(icon);
						}
						BufferedImage iSide = grabPageHalf2(image.getImage(), 2);
						ImageIcon icon = new ImageIcon(iSide);
						listModel.addElement(icon);
						// now the nice versions piping into the book panel
						image = getNicePageImage(i);
						if (i != 0)
						{
							iSide  = grabPageHalf(image.getImage(), 1);
							icon = new ImageIcon(iSide);
							pageArray.add(new PageTracker("Page:" + (i ), icon));
						}
						iSide  = grabPageHalf(image.getImage(), 2);
						icon = new ImageIcon(iSide);
						pageArray.add(new PageTracker("Page:" + (i + 1), icon));						
						
					}
					else
					{
						// add the item to the index map, remember the index of the item we find
						image.setDescription("" + i);
						// The description records the page table index this thumbnail came from.
						listModel.addElement(image);
						
						// now the nice version into the book panel
						image = getNicePageImage(i);
						pageArray.add(new PageTracker("Page:" + (i + 1), image));						
	
					}
				}
			}

			i++;
			value = map.get("Page:" + (i + 1));
		}
		
		if (isBoardbook)
		{
			// add the last half page to the display
			value = map.get("Page:" + (1));
			// Appends the first image's left half whenever the "Page:1" key exists, whatever its
			// value, and a thumbnail is found.
			ImageIcon image = getPageImage(0);
			if (value != null && image != null)
			{
				BufferedImage iSide = grabPageHalf2(image.getImage(), 1);
				ImageIcon icon = new ImageIcon(iSide);
				listModel.addElement(icon);
				// now the nice versions piping into the book panel
				image = getNicePageImage(0);
				iSide  = grabPageHalf(image.getImage(), 1);
				icon = new ImageIcon(iSide);
				pageArray.add(new PageTracker("Page:" + 0, icon));						
			}
		}		

		bookPanel.setNumberOfPages(pageArray.size()-1);
		// Returns to the closed book, where updateCurrentPageName labels index 0 on the right as
		// the cover.
		bookPanel.setLeftPageIndex( -1);
	}	
	

	// code around journal page order
	public void buildJournalPages()
	{
		// Scans the ticks until two are found: the first becomes front, then the second becomes
		// front and the first moves to back. With pages 3 and 5 ticked, front is index 4 and back
		// is index 2. It reads getWizardDataMap itself, not the map given to buildPageList.
		int front = -1;
		int back = -1;
		
		// grab front and back pages
		Map map = getWizardDataMap();
		int i = 1;
		Object value = map.get("Page:" + i);
		while (value != null && back < 0) 
		{
			if (value.equals(Boolean.TRUE)) 
			{
				if (front < 0)
					front = i - 1;
				else
				{
					back = front;
					front = i - 1;
				}
			}

			i++;
			value = map.get("Page:" + i);
		}	
		
		if (front >= 0)
		{
			// Two labels stand for the covers, so the count validateContents sees is exactly 2
			// whenever any page is ticked.
			listModel.addElement("Front Cover");
			listModel.addElement("Back Cover");
			
			ImageIcon image = getNicePageImage(front);
			// The book is always six trackers: front, end sheet, two ruled fill sheets, end sheet,
			// then back, or a blank page when only one page was ticked.
			pageArray.add(new PageTracker("Page:" + 0, image));						
			
			BufferedImage iSide = getEndsheetPage(pWidth/2, pHeight);
			ImageIcon icon = new ImageIcon(iSide);
			pageArray.add(new PageTracker("Page:" + 1, icon));						

			iSide = getFillsheetPage();
			icon = new ImageIcon(iSide);
			pageArray.add(new PageTracker("Page:" + 2, icon));						
			
			iSide = getFillsheetPage();
			icon = new ImageIcon(iSide);
			pageArray.add(new PageTracker("Page:" + 3, icon));						

			iSide = getEndsheetPage(pWidth/2, pHeight);
			icon = new ImageIcon(iSide);
			pageArray.add(new PageTracker("Page:" + 4, icon));						
			
			if (back < 0)
			{
				pageArray.add(new PageTracker("Page:" + 5, getEmptyPageImage()));
			}
			else
			{
				image = getNicePageImage(back);
				pageArray.add(new PageTracker("Page:" + 5, image));	
			}
		}
		
		// With nothing ticked, pageArray is empty and the panel receives -1.
		bookPanel.setNumberOfPages(pageArray.size()-1);
		bookPanel.setLeftPageIndex( -1);		
	}
	
	/**
	 * Gets the end sheet page used for the book
	 */
	protected BufferedImage getEndsheetPage(int pageWidth, int pageHeight)
	{
		// The size arguments matter only on the first call; after that the cached image is
		// returned unchanged.
		if (endsheetImage == null)
		{
			endsheetImage = new BufferedImage(pageWidth, pageHeight, BufferedImage.TYPE_3BYTE_BGR);
			Graphics gfx = endsheetImage.getGraphics();
			gfx.setColor(Color.WHITE);
			gfx.fillRect(0,0, endsheetImage.getWidth(), endsheetImage.getHeight());
			gfx.setColor(Color.DARK_GRAY);
			int w = gfx.getFontMetrics().stringWidth("End sheet");		
			// Draws the text centred horizontally, with its baseline at mid-height.
			gfx.drawString("End sheet", (pageWidth - w)/2, pageHeight/2);
		}
		
		return endsheetImage;
	}
	
	protected BufferedImage getFillsheetPage()
	{
		if (fillSheetImage  == null)
		{
			fillSheetImage = new BufferedImage(pWidth/2, pHeight, BufferedImage.TYPE_3BYTE_BGR);
			Graphics gfx = fillSheetImage.getGraphics();
			gfx.setColor(Color.WHITE);
			gfx.fillRect(0,0, fillSheetImage.getWidth(), fillSheetImage.getHeight());
			int space = 40;
			gfx.setColor(new Color(129,123,129));
			for (int i = 0; i < 22; i++)
			{
				gfx.drawLine(20, space+i*20, fillSheetImage.getWidth() - 20, space+i*20);
			}
		}
		
		return fillSheetImage;
	}
	

	/**
	 * Retrieve the page settings from the main dialog's page classes
	 */
	public ImageIcon getPageImage(int pageNum) {
		// Returns null when there is no main dialog, and logs and returns null when the table cell
		// at pageNum is not an ImageIcon.
		JList pList = null;
		ImageIcon pageImage = null;
		if (Builder.mainDialog != null) {
			pList = Builder.mainDialog.getPageTable().getJList();
		}
		if (pList != null) {
			Object obj = pList.getModel().getElementAt(pageNum);
			if (obj instanceof ImageIcon)
			{
				pageImage = (ImageIcon) obj;
			}
			else 
			{
				logger.error("Found non-image cell: " + obj.getClass().toString());
			}
		}

		return pageImage;
	}
	
	
	public ImageIcon getEmptyPageImage()
	{
		// Thumbnail-sized and fully transparent, with a one-pixel black border drawn at w-1 and
		// h-1 so it stays inside the image.
		if (blankIcon == null)
		{
			int h = PageTable.PageThumbHeight;
			int w = PageTable.PageThumbWidth;
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics gfx = image.getGraphics();
			gfx.setColor(new Color( 0x00ffffff, true));
			gfx.fillRect(0,0,w,h);
			gfx.setColor(Color.BLACK);
			gfx.drawRect(0,0,w-1,h-1);
			blankIcon  = new ImageIcon(image);
		}
		
		return blankIcon;
	}


	public ImageIcon getNicePageImage(int pageNum) {
		ImageIcon pageImage = null;
		// Resolves the section the same way jbInit does, then loads the file named by the page's
		// "pageimage" property from the project object folder.
		ProjectComponent pc = Builder.mainDialog.getProjTree().getSelectedNode().getNodeComponent();
		if (pc instanceof Page)
			pc = pc.getParent();
		ProjectComponent section =  pc;
		Project project = ProjectUtils.getCurrentProject(pc);
		String path = project.projUtils.getProjectObjectFolder();

		Page page = (Page) section.getSubComponents().get(pageNum);
		String pageImageF = page.getPropertyValue("pageimage");
		// read the image and stretch it to the full page width for the page viewer
		try {
			String imgPath =path + File.separator + pageImageF;
			Image image = null;
			image = Toolkit.getDefaultToolkit().createImage(imgPath);
			// Scales to half of the bookPanel bounds, which jbInit set 20 pixels larger than the
			// spread in each direction, so this must run after jbInit; any exception is reported
			// and null is returned.
			Image local = image.getScaledInstance(bookPanel.getWidth() / 2, bookPanel.getHeight(),
					java.awt.Image.SCALE_FAST);

			if (local != null) {
				image = local;
				local = null;
			}

			pageImage = new ImageIcon(image);
		}
		catch (Exception ex) {
			ErrorHandler.handleError(ex);
		}

		return pageImage;
	}
	
	protected BufferedImage grabPageHalf(Image image, int column)
	{
		// Odd columns take the source's left half and even columns its right half; a
		// 1000-pixel-wide source with column 2 copies x 500 to 1000 into a pWidth/2 by pHeight
		// image.
		int destWidth = pWidth/2;
		BufferedImage img = new BufferedImage( destWidth, pHeight, BufferedImage.TYPE_3BYTE_BGR);
		Graphics gfx = img.getGraphics();
		int srcx2 = image.getWidth(null)/2;
		int srcx1 = 0;
		if (column%2 == 0) {
			srcx1 = srcx2;
			srcx2 = image.getWidth(null);
		}
		gfx.drawImage(image, 0, 0, destWidth, pHeight, srcx1, 0, srcx2, image.getHeight(null), null);
		return img;
	}
	
	protected BufferedImage grabPageHalf2(Image image, int column)
	{
		// Same split as grabPageHalf, but the target is half a page table cell wide and one cell
		// high.
		int destWidth = PageTable.PageCellWidth/2;
		int dextHeight = PageTable.PageCellHeight;
		BufferedImage img = new BufferedImage( destWidth, dextHeight, BufferedImage.TYPE_3BYTE_BGR);
		Graphics gfx = img.getGraphics();
		int srcx2 = image.getWidth(null)/2;
		int srcx1 = 0;
		if (column%2 == 0) {
			srcx1 = srcx2;
			srcx2 = image.getWidth(null);
		}
		gfx.drawImage(image, 0, 0, destWidth, dextHeight, srcx1, 0, srcx2, image.getHeight(null), null);
		return img;		
	}
	
	
	protected Image drawPageWithCrop(Image image, int column)
	{
	
		// journal end sheets get no crop area
		if ( (column == 1 || column == pageArray.size() - 2) && isJournal)
		{
			// Here column is the pageArray index; in the journal, indexes 1 and size-2 are the two
			// end sheets.
			return image;
		}
		
		BufferedImage newImg = null;
		if (image != null)
		{
			// Copies the page into an ARGB image, shades everything outside an inner shape with
			// translucent grey and outlines that shape.
			int width = image.getWidth(null);
			int height = image.getHeight(null);
			newImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D gfx = newImg.createGraphics();
			gfx.drawImage(image, 0, 0, null);
			
			// start with no offset
			int w = width;
			int h = height;
			Shape inside;
			Area insideArea;
			
			Dimension size = ProjectDefines.getMaxPrintSize();
			// Scales print units to displayed pixels; for example, a 220-pixel-wide page with a
			// print width of 1650 gives 220/1650 × 300/8 = 5 pixels for oneEighth.
			float oneEighth= ((float)w/(float)size.width) * 300f * (1f/8f);
			float oneInch = ((float)h/(float)size.height) * 300f;
			
			// resizable boxes
			if (isBoardbook)
			{
				// Left shifts the inner box toward the spine or away from it: even indexes shift
				// left and odd ones shift right.
				int left = 0;
				Area barcode = null;
				// cover pages
				if (column == 0 || column == pageArray.size() - 1)
				{
					// Covers are the first and last trackers; they use a smaller unit and a larger
					// inset, and the odd-indexed cover also cuts out a barcode rectangle near its
					// bottom.
					oneInch = oneInch * 0.875f;
					
					if (column % 2 == 0)
					{
						left = -Math.round(oneInch * 0.5f/2f);
					} 
					else
					{
						left = Math.round(oneInch * 0.5f/2f);
						barcode = new Area(new Rectangle2D.Double(oneInch * 4.97f, height - oneInch *2.211f, oneInch * 2.88f, oneInch * 1.096f ));
					}
					width -= Math.round(oneInch * 1.0f);
					height -= Math.round(oneInch * 2 * 0.57f);
				}
				else
				{
					if (column%2 == 0)
						left = -Math.round(oneEighth/2);
					else
						left = Math.round(oneEighth/2);
					
					// Inner pages are inset by one eighth in total across the width and by two
					// eighths in total down the height.
					width -= Math.round(oneEighth);
					height -= Math.round(oneEighth * 2);
				}
				
				inside = new Rectangle2D.Double(left + (w - width)/2, (h-height)/2, width, height);
				insideArea = new Area( inside );
				if (barcode != null)
				{
					insideArea.subtract(barcode);
				}
			}
			else if (isSwatchbook)
			{
				// Rounded box inset by one eighth on each side, with a hole of two-eighths
				// diameter three eighths from the top. With oneEighth 5 and w 220, the hole sits
				// 15 pixels from the left edge on even pages and 15 pixels from the right edge on
				// odd ones.
				width -= Math.round(oneEighth*2);
				height -= Math.round(oneEighth*2);
				
				inside = new RoundRectangle2D.Double((w - width)/2, (h-height)/2, width, height, 30, 30);
				// hole punch
				Area area = new Area( inside );
				
				double x = oneEighth*3;
				if (column%2 != 0)
					x = w - (x +oneEighth*2);
				
				Area hole = new Area(new Ellipse2D.Double(x, oneEighth*3, oneEighth*2, oneEighth*2));
				area.subtract(hole);
				insideArea = area;
				inside = area;
			}
			else
			{
				// Other books inset only the covers, by five eighths on each side.
				if (column == 0 || column == pageArray.size() - 1)
				{
					width -= Math.round(oneEighth*2*5);
					height -= Math.round(oneEighth*2*5);
				}
				inside = new Rectangle2D.Double((w - width)/2, (h-height)/2, width, height); 
				insideArea = new Area(inside);
			}
	
			// Shading covers the whole page minus the inner area, so the inner content keeps its
			// full colour.
			Area area = new Area(new Rectangle(w,h));
			area.subtract( insideArea );
			
			gfx.setColor(new Color(100,100,100,100));
			gfx.fill(area);
			
			gfx.setColor(new Color(10,10,10,100));
			gfx.draw(inside);
		}
		
		return newImg;
	}
	
	/**
	 * Validate the available pages and return an error if invalid
	 */
	protected String validateContents(Component c, Object o)
	{
		// Counts thumbnails, so for board books every half counts, which is why both limits are
		// doubled.
		int pages = listModel.size();
		// For a boardbook, 17 pages become 34 thumbnails. The exact-count message is chosen only
		// when the low limit equals the scaled top limit, as in the journal (2 and 2); a boardbook
		// with 20 thumbnails falls to the minimum message quoting 17. When bookHasLimits is false,
		// any nonzero count passes.
		if (bookHasLimits)
		{
			int localBookTopLimit = bookTopLimit;
			int localBookLowLimit = bookLowLimit;
			if (isBoardbook)
			{
				localBookTopLimit *= 2;
				localBookLowLimit *= 2;
			}
			if (pages < localBookLowLimit || pages > localBookTopLimit)
			{
				if (bookLowLimit == localBookTopLimit)
					return Res.format("wizard.book.pages.musthave", bookLowLimit);
				else if (pages < localBookLowLimit)
					return Res.format("wizard.book.pages.min", bookLowLimit);
				else if (pages > localBookTopLimit)
					return Res.format("wizard.book.pages.max", bookTopLimit);
				else
					return null;
			}
			else
				return null;
		}
		else
		{
			if (pages > 0)
				return null;

			return Res.get("wizard.book.pages.select");
		}
	}

	public static String getDescription() {
		return ("Book Preview");
	}

	/**
	 * As the selection of the preview item changes, update the preview display
	 * 
	 * @param e a listSelectionEvent
	 */
	public void valueChanged(ListSelectionEvent e) {
		// Even indexes are moved down by one, so the left page is always odd or -1: picking 4
		// opens pages 3 and 4, and picking 0 closes the book onto the cover.
		int current = (pageList.getSelectedIndex());
		if (current >= 0 && !e.getValueIsAdjusting()) {
			if (current % 2 == 0) // dont let them select left
				current--;
			bookPanel.setLeftPageIndex(current);
			bookPanel.repaint();
		}
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == showGuideCB)
		{
			// Re-applies the same left index and repaints so the pages are drawn again, with
			// loadPage reading the new checkbox state.
			bookPanel.setLeftPageIndex(bookPanel.getLeftPageIndex());
			bookPanel.repaint();
		}
	}

	public WizardPanelNavResult allowBack(String stepName, Map settings, Wizard wizard) {
		// Going back is always allowed.
		return WizardPanelNavResult.PROCEED;
	}

	// update the items that indicate which pages are currently on the left/ right pages		
	public void updateCurrentPageName() {
		// The number shown is the pageArray index. The left label stays blank at index 0 or below,
		// and the last index reads "Back Cover"; on the right, index 0 reads "Cover". Journal
		// inner pages get no numbers.
		int leftPage = bookPanel.getLeftPageIndex();
		int rightPage = leftPage + 1;

		leftLabel.setText("");
		if (leftPage > 0 && leftPage < pageArray.size()) {
			if (leftPage == pageArray.size() - 1) {
				leftLabel.setText("Back Cover");
			}
			else {
				if (!isJournal)
					leftLabel.setText(MessageFormat.format(Res.get("PageSelectionPanel.Page"), leftPage ));
			}
		}

		rightLabel.setText("");
		if (rightPage >= 0 && rightPage < pageArray.size()) {
			if (rightPage == 0) {
				rightLabel.setText("Cover");
			}
			else {
				if (!isJournal)
					rightLabel.setText(MessageFormat.format(Res.get("PageSelectionPanel.Page"), rightPage ));
			}
		}
	}
}
