/*
 * A wizard step that shows the pages picked on an earlier step as a strip of thumbnails, lets the
 * user reorder them by dragging, insert blank pages and delete pages, and previews the result as
 * two-page spreads in a JBookPanel. The state is kept in the wizard data map. "Page:n" keys
 * (1-based, Boolean) mark which rows of the main page table are selected. "Order:i" keys (0-based,
 * a String holding a page index, or "-1" for a blank) record the strip order. buildPageList reads
 * the map into listModel, pads it to the page minimum, and then buildPageArrayFromList turns the
 * list into pageArray. pageArray holds full-size images plus cover and endsheet entries, and the
 * book panel pulls them through loadPage by index. Every edit rewrites the Order keys, and going
 * back clears them so the next visit starts again from the Page selections.
 */
package com.gallarel.dlog.wizard;

import com.gallarel.book.JBookPanel;
import com.gallarel.framework.Builder;
import com.gallarel.framework.PageTable;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXLabel;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPanelNavResult;

/**
 * The page is its own listener for strip selection changes and for the clicks of the blank, delete
 * and guide-checkbox controls.
 */
public class BookPageSorter extends SRWizardPage implements ListSelectionListener, ActionListener
{

	/**
	 * One entry per book panel page; a null image means the panel draws its own blank page through
	 * getBlankPage.
	 */
	private class PageTracker
	{
		public PageTracker(String pageName, ImageIcon imageIcon)
		{
			name = pageName;
			image = imageIcon;
		}

		private String name;
		private ImageIcon image;
	}

	static Logger logger = Logger.getLogger(PageTable.class);

	private JBookPanel bookPanel;
	private JList pageList;
	private DefaultListModel listModel;
	private JScrollPane pageScroller;
	private JButton blankPageBtn;
	private JLabel leftLabel = new JLabel();
	private JLabel rightLabel = new JLabel();
	private JButton leftArrow;
	private JButton rightArrow;
	private JButton deletePageBtn;

	/**
	 * Book panel pages in display order, including cover, endsheets and any filler blank, so its
	 * indexes run ahead of listModel indexes; it is rebuilt entirely by buildPageArrayFromList.
	 */
	private ArrayList<PageTracker> pageArray = new ArrayList<PageTracker>();
	/**
	 * The endsheet and cover images are created once; the size passed on the first call fixes
	 * them, and later calls pass 0, 0 and rely on the cached image.
	 */
	private BufferedImage endsheetImage;
	private BufferedImage coverImage;
	private ImageIcon blankIcon;
	private JCheckBox showGuideCB;

	// Page count limits for the book.
	protected boolean bookHasLimits; // indicates if book has limits
	protected int bookLowLimit; // indicates minimum number of pages in book
	protected int bookTopLimit; // indicates maximum number of pages in book
	/**
	 * Set by insert, delete and drag moves, checked by allowBack to warn before the order is
	 * discarded, and cleared by removePageOrder.
	 */
	private boolean orderChanged = false; // indicates that the order was changed
	/**
	 * When true, the blank and delete buttons are not added and drag reordering is not installed,
	 * leaving a read-only preview.
	 */
	public boolean simplePreview = false;

	private boolean isPhotoCover;

	public BookPageSorter()
	{
		// loadOptions must run before jbInit because jbInit reads simplePreview to decide which
		// controls to add.
		super(true, true);

		try
		{
			setWizardPageBackgroundColor(Color.WHITE);

			loadOptions();
			jbInit();
		}
		catch(Exception ex)
		{
			// Setup exceptions go to ErrorHandler and construction still finishes.
			ErrorHandler.handleError(ex);
		}

		// The first list build is queued on the event thread, so it runs after the constructor has
		// returned.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				buildPageList();
			}
		});
	}

	/**
	 * Load all the options.
	 */
	protected void loadOptions()
	{
		// A missing key leaves the field at its default (false or 0); a non-numeric limit makes
		// parseInt throw, which reaches the constructor's catch.
		String value;
		value = Res.get("Photobook.hasLimit");
		if (value != null)
		{
			bookHasLimits = Boolean.parseBoolean(value);
		}

		value = Res.get("Photobook.UpperLimit");
		if (value != null)
		{
			bookTopLimit = Integer.parseInt(value);
		}

		value = Res.get("Photobook.LowerLimit");
		if (value != null)
		{
			bookLowLimit = Integer.parseInt(value);
		}

		value = Res.get("Photobook.useSimplePreview");
		if (value != null)
		{
			simplePreview = Boolean.parseBoolean(value);
		}
	}

	private void jbInit() throws Exception
	{
		// Absolute positioning, so every bounds value below is in pixels within the fixed 580 by
		// 442 page.
		setLayout(null);
		setPreferredSize(new Dimension(580, 442));

		JXLabel infoLbl = Utility.getWrappedLabel(Res.get("dialog.share.pages.message"), -1);
		infoLbl.setFont(headerFont);
		infoLbl.setBounds(15, 5, 550, 30);
		infoLbl.setVerticalAlignment(SwingConstants.TOP);

		// The project is found from the node selected in the main project tree; if a page is
		// selected, its parent section is used instead.
		ProjectComponent pc = Builder.mainDialog.getProjTree().getSelectedNode().getNodeComponent();
		if (pc instanceof Page)
		{
			pc = pc.getParent();
		}
		Project project = ProjectUtils.getCurrentProject(pc);
		String dir = project.projUtils.getProjectObjectFolder();

		// Each page gets half the 545 px spread, with height from the aspect ratio, capped at 220.
		// For aspect 1.0: 272 / 1.0 = 272 is over the cap, so the height is 220 and the width
		// becomes 220 × 1.0 × 2 = 440. For aspect 1.5: 181 high and the width stays 545.
		int pWidth = 545;
		int pHeight = (int) (((pWidth / 2) / ProjectDefines.getAspectRatio()));
		if (pHeight > 220)
		{
			pHeight = 220;
			pWidth = (int) ((pHeight * ProjectDefines.getAspectRatio()) * 2);
		}

		// Setup the book panel and load the page images
		bookPanel = new JBookPanel()
		{
			// The panel asks for pages by pageArray index. Indexes outside the array give null,
			// and the labels are refreshed on every load. With the guide checkbox on, the shaded
			// copy is used, unless drawPageWithCrop returns null.
			@Override
			protected Image loadPage(int index)
			{

				// Return if at the end of the book
				if (pageLocation == null || index < 0 || index >= pageArray.size())
				{
					return null;
				}

				updateCurrentPageName();

				if (pageArray.get(index).image == null)
				{
					return getBlankPage(index);
				}

				Image tmp = pageArray.get(index).image.getImage();
				if (showGuideCB.isSelected())
				{
					Image edged = drawPageWithCrop(tmp, index);
					if (edged != null)
					{
						tmp = edged;
					}
				}
				return tmp;
			}
		};
		bookPanel.setPages(dir, "", "png", 0, (pWidth / 2), pHeight);
		bookPanel.setMargins(10, 1);
		bookPanel.setOpaque(false);
		// A left index of -1 puts pageArray index 0, the front cover, alone on the right.
		bookPanel.setLeftPageIndex(-1);
		bookPanel.setBackground(new Color(0, 0, 0, 0));

		// Creates the cached endsheet and cover at the real page size before
		// buildPageArrayFromList asks for them with 0, 0.
		getEndsheetPage(pWidth / 2, pHeight);
		getCoverPage(pWidth / 2, pHeight);

		// Centres the panel within the 580 px page; the extra 20 px matches the margins.
		bookPanel.setBounds((580 - pWidth) / 2, 35, pWidth + 20, pHeight + 20);

		ImageIcon icon = new ImageIcon(getClass().getResource("/images/dlg/Left-up.png"));
		leftArrow = new JButton(icon);
		leftArrow.setBorderPainted(false);
		leftArrow.setContentAreaFilled(false);
		leftArrow.setFocusable(false);

		icon = new ImageIcon(getClass().getResource("/images/dlg/Right-up.png"));
		rightArrow = new JButton(icon);
		rightArrow.setBorderPainted(false);
		rightArrow.setContentAreaFilled(false);
		rightArrow.setFocusable(false);

		// Both arrows use the right icon's size and sit either side of x = 290, with the labels
		// outside them.
		leftArrow.setBounds(280 - icon.getIconWidth(), 267, icon.getIconWidth(), icon.getIconHeight());
		rightArrow.setBounds(300, 267, icon.getIconWidth(), icon.getIconHeight());

		leftLabel.setHorizontalAlignment(SwingConstants.CENTER);
		leftLabel.setBounds(bookPanel.getX(), 267, (bookPanel.getWidth() / 2) - leftArrow.getWidth(), 18);

		rightLabel.setHorizontalAlignment(SwingConstants.CENTER);
		rightLabel.setBounds((rightArrow.getX() + rightArrow.getWidth()) + 1, 267, leftLabel.getWidth(), 18);

		listModel = new DefaultListModel();
		pageList = new JList(listModel);
		pageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		pageList.setFixedCellWidth(PageTable.PageCellWidth);
		pageList.setFixedCellHeight(PageTable.PageCellHeight);
		// Horizontal wrap with one visible row lays the thumbnails out as a single horizontal
		// strip.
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
		pageScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		pageScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

		// The scroller is high enough for one cell row plus 4 px and the horizontal scroll bar.
		int h = (PageTable.PageCellHeight + 4) + pageScroller.getHorizontalScrollBar().getPreferredSize().height;
		int y = leftArrow.getY() + leftArrow.getHeight();
		pageScroller.setBounds(18, y + 10, 544, h);

		blankPageBtn = new JButton(new ImageIcon(getClass().getResource("/images/dlg/addblankpage.png")));
		blankPageBtn.setBounds(18, 403, 36, 36);
		blankPageBtn.setFocusable(false);
		blankPageBtn.setToolTipText("Add a blank page at the selected location");
		blankPageBtn.addActionListener(this);

		deletePageBtn = new JButton(new ImageIcon(getClass().getResource("/images/dlg/deletepage.png")));
		deletePageBtn.setBounds(60, 403, 36, 36);
		deletePageBtn.setFocusable(false);
		deletePageBtn.setToolTipText("Delete the selected page");
		deletePageBtn.addActionListener(this);

		showGuideCB = new JCheckBox("Show Bleed Area");
		if (simplePreview)
		{
			// In simple preview the checkbox takes the x = 18 slot left free by the hidden
			// buttons.
			showGuideCB.setBounds(18, 403, 140, 36);
		}
		else
		{
			showGuideCB.setBounds(106, 403, 140, 36);
		}
		showGuideCB.setFocusable(false);
		showGuideCB.addActionListener(this);

		add(infoLbl);
		add(bookPanel);
		add(leftLabel);
		add(leftArrow);
		add(rightArrow);
		add(rightLabel);
		add(pageScroller);
		if (!simplePreview)
		{
			add(blankPageBtn);
			add(deletePageBtn);
		}
		add(showGuideCB);

		pageList.addListSelectionListener(this);
		if (!simplePreview)
		{
			// The smoother reports a finished drop as move(from, to), which is routed to
			// moveColumn.
			PageTable.DropSmoother smoother = new PageTable.DropSmoother(pageList)
			{
				protected void move(int fromIndex, int toIndex)
				{
					moveColumn(fromIndex, toIndex);
				}
			};
			Listener listener = new Listener(smoother);
			pageList.addMouseListener(listener);
			pageList.addMouseMotionListener(listener);
		}

		// Arrows listener
		MouseAdapter arrowListener = new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getSource() == rightArrow)
				{
					// Forward stops once the left page reaches the last pageArray index; back
					// stops at -1, the cover-only view.
					if (bookPanel.getLeftPageIndex() < pageArray.size() - 1)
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

			}
		};
		leftArrow.addMouseListener(arrowListener);
		rightArrow.addMouseListener(arrowListener);
	}

	// /////////////////////////////////////////////////////////////////////////
	// Page list maintenance
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Notification that page is being displayed.
	 */
	@Override
	protected void renderingPage()
	{
		// Rebuilding each time the page is shown picks up selection changes made on earlier steps.
		super.renderingPage();

		logger.debug("renderingPage page list");

		buildPageList();
		bookPanel.repaint();
	}

	/**
	 * Builds the page list and JBookPanel arrays with the pages from the wizard data.
	 */
	public void buildPageList()
	{
		Map map = getWizardDataMap();
		buildPageList(map);
	}

	/**
	 * Builds the page list and JBookPanel arrays with the pages from the wizard data.
	 * 
	 * @param map
	 */
	public void buildPageList(Map map)
	{
		// When a different map is given, its PhotoRadioButton value is copied into the wizard's
		// own map for the duration of the build and removed at the end; the wizard's own value is
		// never removed.
		if (map != getWizardDataMap())
		{
			getWizardDataMap().put("PhotoRadioButton", map.get("PhotoRadioButton"));
		}

		logger.debug(map);

		listModel.removeAllElements();
		blankPageBtn.setEnabled(false);
		deletePageBtn.setEnabled(false);

		// see if we have order information. This means pages have been moved.
		// use the order to populate the page list
		if (map.get("Order:0") == null)
		{
			Object value;
			ImageIcon image;
			int i = 0;

			// use the selected pages
			for (value = map.get("Page:" + (++i)); value != null; value = map.get("Page:" + (++i)))
			{
				if (value.equals(Boolean.TRUE))
				{
					image = getPageImage(i - 1);
					if (image != null)
					{
						image.setDescription("" + (i - 1));
						listModel.addElement(image);
					}
				}
			}
		}
		else
		{
			Object value;
			ImageIcon image;
			int i = 0;

			// build the page list from order information
			for (value = map.get("Order:" + i); value != null; value = map.get("Order:" + (++i)))
			{
				// Order values are strings, so a non-numeric value throws here. A negative value
				// gives the shared blank thumbnail, and a null from getPageImage is still added
				// and later treated as blank.
				int page = Integer.valueOf((String) value);
				if (page < 0)
				{
					image = getEmptyPageImage();
				}
				else
				{
					image = getPageImage(page);
				}
				listModel.addElement(image);
			}
		}

		padListWithBlankPages(map);
		buildPageArrayFromList(map);

		// Resets the preview to the front cover after every rebuild.
		bookPanel.setLeftPageIndex(-1);
		if (map != getWizardDataMap())
		{
			getWizardDataMap().remove("PhotoRadioButton");
		}
	}

	/**
	 * Pad the list with enough blank pages to meet the minimum page count
	 * 
	 * @param map
	 */
	private void padListWithBlankPages(Map map)
	{
		// With a photo cover, the front and back covers are list entries, so the target is two
		// more than the minimum and the last entry is kept last. Example: minimum 20 with 12
		// entries gives a target of 22; Order:11 moves to Order:21, and blanks fill indexes 11 to
		// 20. Without a photo cover, 8 blanks are appended at 12 to 19.
		if (bookHasLimits && listModel.size() > 0 && listModel.size() < bookLowLimit)
		{

			Object photoValue = map.get("PhotoRadioButton");
			boolean photoCover = (photoValue != null && photoValue.equals(Boolean.TRUE));
			int bookLowWithCover = bookLowLimit;
			int current;

			if (photoCover)
			{
				current = listModel.size() - 1;
				bookLowWithCover += 2;
				// move the last element to the end
				String key = "Order:" + current;
				Object value = map.get(key);
				map.remove(key);
				map.put("Order:" + (bookLowWithCover - 1), value);
			}
			else
			{
				current = listModel.size();
			}

			logger.debug("Adding blank pages for the minimum");

			while (listModel.size() < bookLowWithCover)
			{
				map.put("Order:" + current, "-1");
				listModel.insertElementAt(getEmptyPageImage(), current);
				current++;
			}
		}
	}

	/**
	 * Build the page array for the JBookPanel from the list model.
	 * 
	 * @param map
	 */
	private void buildPageArrayFromList(Map map)
	{
		// The wait cursor covers the loading of full-size page images, which happens once per list
		// entry.
		if (getTopLevelAncestor() != null)
		{
			getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}

		pageArray.clear();

		for (int i = 0; i < listModel.size(); ++i)
		{
			ImageIcon image = (ImageIcon) listModel.getElementAt(i);

			String desc;
			// Entries that are null or have no description (the shared blank icon) become blank
			// trackers stored as "-1". Others load the full image, using the description as a page
			// index.
			if (image != null)
			{
				desc = image.getDescription();
				if (desc == null)
				{
					pageArray.add(new PageTracker(null, null));
					desc = "-1";
				}
				else
				{
					image = getNicePageImage(Integer.valueOf(desc));
					pageArray.add(new PageTracker("Page:" + i, image));
				}
			}
			else
			{
				pageArray.add(new PageTracker(null, null));
				desc = "-1";
			}
			// Order:i is written for every entry, so the next buildPageList takes the order
			// branch. Keys beyond the new size are not touched here.
			String key = "Order:" + i;
			map.remove(key);
			map.put(key, desc);
		}

		// insert endsheets and covers
		Object photoValue = map.get("PhotoRadioButton");
		isPhotoCover = photoValue != null && photoValue.equals(Boolean.TRUE);
		ImageIcon endsheetIcon = new ImageIcon(getEndsheetPage(0, 0));
		// Photo cover example, with entries [F,a,b,c,B]: the inside cover goes in at 1, the inside
		// back cover goes before B, and the odd size 7 gets a null filler before the inside back
		// cover, giving [F,IC,a,b,c,-,IBC,B]. Without a photo cover, drawn covers and endsheets
		// wrap the list, and any filler goes just before the inside back cover. Both cases keep
		// the count even for whole spreads.
		if (isPhotoCover)
		{
			pageArray.add(1, new PageTracker("Inside cover", endsheetIcon));
			int endsheet = pageArray.size() - 1;
			pageArray.add(endsheet, new PageTracker("Inside back cover", endsheetIcon));
			if (pageArray.size() % 2 != 0)
			{
				pageArray.add(endsheet, new PageTracker(null, null));
			}
		}
		else
		{
			ImageIcon coverIcon = new ImageIcon(getCoverPage(0, 0));
			pageArray.add(0, new PageTracker("Cover", coverIcon));
			pageArray.add(1, new PageTracker("Inside cover", endsheetIcon));
			int pageN = pageArray.size();
			pageArray.add(pageN, new PageTracker("Inside back cover", endsheetIcon));
			pageN = pageArray.size();
			pageArray.add(pageN, new PageTracker("Back cover", coverIcon));

			if (pageArray.size() % 2 != 0)
			{
				pageN = pageArray.size() - 2;
				pageArray.add(pageN, new PageTracker(null, null));
			}
		}

		// update the book panel's page count
		bookPanel.setNumberOfPages(pageArray.size() - 1);

		if (getTopLevelAncestor() != null)
		{
			getTopLevelAncestor().setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Get the endsheet page.
	 * 
	 * @param pageWidth
	 * @param pageHeight
	 * 
	 * @return
	 */
	protected BufferedImage getEndsheetPage(int pageWidth, int pageHeight)
	{
		// Draws a white page with "End sheet" centred horizontally and placed at mid-height on the
		// baseline.
		if (endsheetImage == null)
		{
			endsheetImage = new BufferedImage(pageWidth, pageHeight, BufferedImage.TYPE_3BYTE_BGR);
			Graphics gfx = endsheetImage.getGraphics();
			gfx.setColor(Color.WHITE);
			gfx.fillRect(0, 0, endsheetImage.getWidth(), endsheetImage.getHeight());
			gfx.setColor(Color.DARK_GRAY);
			int w = gfx.getFontMetrics().stringWidth("End sheet");
			gfx.drawString("End sheet", (pageWidth - w) / 2, pageHeight / 2);
		}

		return (endsheetImage);
	}

	/**
	 * Get the cover page.
	 * 
	 * @param pageWidth
	 * @param pageHeight
	 * 
	 * @return
	 */
	protected BufferedImage getCoverPage(int pageWidth, int pageHeight)
	{
		// Scales the leather texture onto the cover; any failure while loading or drawing it falls
		// back to a flat fill.
		if (coverImage == null)
		{
			coverImage = new BufferedImage(pageWidth, pageHeight, BufferedImage.TYPE_3BYTE_BGR);
			Graphics gfx = coverImage.getGraphics();
			try
			{
				BufferedImage leather = ImageToolKit.loadImage(
								getClass().getResource("/images/dlg/coverleather.png"));
				gfx.drawImage(leather, 0, 0, pageWidth, pageHeight, null);
			}
			catch(Exception ex)
			{
				gfx.setColor(new Color(191, 175, 124));
				gfx.fillRect(0, 0, coverImage.getWidth(), coverImage.getHeight());
			}
		}

		return (coverImage);
	}

	/**
	 * Get the thumbnail of a page from the main page table.
	 */
	public ImageIcon getPageImage(int pageNum)
	{
		// Returns the thumbnail already shown in the main page table at that row, or null when
		// there is no main dialog or list, or when the cell is not an ImageIcon.
		JList pList = null;
		ImageIcon pageImage = null;

		if (Builder.mainDialog != null)
		{
			pList = Builder.mainDialog.getPageTable().getJList();
		}
		if (pList != null)
		{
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

	/**
	 * A transparent thumbnail with a one-pixel black border, created once and shared by every
	 * blank entry; it carries no description, which is how blanks are recognised.
	 */
	public ImageIcon getEmptyPageImage()
	{
		if (blankIcon == null)
		{
			int h = PageTable.PageThumbHeight;
			int w = PageTable.PageThumbWidth;

			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics gfx = image.getGraphics();
			gfx.setColor(new Color(0x00ffffff, true));
			gfx.fillRect(0, 0, w, h);
			gfx.setColor(Color.BLACK);
			gfx.drawRect(0, 0, w - 1, h - 1);
			blankIcon = new ImageIcon(image);
		}

		return blankIcon;
	}

	/**
	 * Load the page image scaled to the size of one book panel page.
	 * 
	 * @param pageNum
	 * @return
	 */
	public ImageIcon getNicePageImage(int pageNum)
	{
		// pageNum indexes the sub-components of the section selected in the project tree, resolved
		// the same way as in jbInit. The page's "pageimage" property names the file inside the
		// project object folder.
		ImageIcon pageImage = null;

		ProjectComponent pc = Builder.mainDialog.getProjTree().getSelectedNode().getNodeComponent();
		if (pc instanceof Page)
		{
			pc = pc.getParent();
		}
		ProjectComponent section = pc;
		Project project = ProjectUtils.getCurrentProject(pc);
		String path = project.projUtils.getProjectObjectFolder();

		Page page = (Page) section.getSubComponents().get(pageNum);
		String pageImageF = page.getPropertyValue("pageimage");

		try
		{
			String imgPath = path + File.separator + pageImageF;
			Image image = null;
			// Toolkit images load lazily, so the file is read when the icon is drawn, not here.
			// The scale target is half the panel width by its full height, margins included.
			image = Toolkit.getDefaultToolkit().createImage(imgPath);
			Image local = image.getScaledInstance(bookPanel.getWidth() / 2, bookPanel.getHeight(), Image.SCALE_FAST);
			if (local != null)
			{
				image = local;
				local = null;
			}
			pageImage = new ImageIcon(image);
		}
		catch(Exception ex)
		{
			ErrorHandler.handleError(ex);
		}

		return pageImage;
	}

	/**
	 * Shade the bleed area on the page image.
	 * 
	 * @param image
	 * @param column
	 * 
	 * @return
	 */
	protected Image drawPageWithCrop(Image image, int column)
	{
		// Drawn cover pages (ends of the array without a photo cover) and indexes 1 and size-2
		// (the endsheets) are returned unshaded.
		if ((column == 0 || column == (pageArray.size() - 1)) && !isPhotoCover)
		{
			return (image);
		}

		if (column == 1 || column == (pageArray.size() - 2))
		{
			return (image);
		}

		BufferedImage newImg = null;

		if (image != null)
		{
			Rectangle2D inside;

			int width = image.getWidth(null);
			int height = image.getHeight(null);
			newImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D gfx = newImg.createGraphics();
			gfx.drawImage(image, 0, 0, null);

			int w = width;
			int h = height;
			Dimension size = ProjectDefines.getMaxPrintSize();
			// oneEighth is 300 × 0.125 = 37.5 print pixels, scaled by preview width over maximum
			// print width. Example: w=272 and a print width of 3000 give 3.4. A photo cover then
			// loses round(6.8 × 5) = 34 px each way; an inner page loses 27 px across and 14 px
			// down.
			float oneEighth = ((w / (float) size.width) * 300) * 0.125f;
			if (column == 0 || column == pageArray.size() - 1)
			{
				width = width - Math.round((oneEighth * 2) * 5);
				height = height - Math.round((oneEighth * 2) * 5);
			}
			else
			{
				width = width - Math.round((oneEighth * 2) * 4);
				height = height - Math.round((oneEighth * 2) * 2);
			}

			inside = new Rectangle2D.Double((w - width) / 2, (h - height) / 2, width, height);

			// Everything outside the inner rectangle is filled with translucent grey, and the
			// rectangle is outlined, leaving the safe area unshaded.
			Area area = new Area(new Rectangle(w, h));
			area.subtract(new Area(inside));
			gfx.setColor(new Color(100, 100, 100, 100));
			gfx.fill(area);
			gfx.setColor(new Color(10, 10, 10, 100));
			gfx.draw(inside);
		}

		return (newImg);
	}

	/**
	 * Determine if the page is valid.
	 * 
	 * @param component
	 * @param event
	 * 
	 * @return
	 */
	protected String validateContents(Component component, Object event)
	{
		// Returns null when the count is acceptable, otherwise a message. With limits and a photo
		// cover both bounds rise by 2, so limits 20 to 40 accept 22 to 42 entries, but the
		// messages still quote the configured numbers. Without limits, any non-empty list passes.
		int pages = listModel.size();

		if (bookHasLimits)
		{
			int localBookLowLimit = bookLowLimit;
			int localBookTopLimit = bookTopLimit;
			Object photoValue = getWizardData("PhotoRadioButton");
			boolean isPhotoCover = (photoValue != null) && photoValue.equals(Boolean.TRUE);
			// The photo cover pages are list entries, so they count toward both limits.
			if (isPhotoCover)
			{
				localBookLowLimit += 2;
				localBookTopLimit += 2;
			}
			if (pages >= localBookLowLimit && pages <= localBookTopLimit)
			{
				return (null);
			}

			if (localBookLowLimit == localBookTopLimit)
			{
				return (Res.format("wizard.book.pages.musthave", bookLowLimit));
			}
			else if (pages < localBookLowLimit)
			{
				return (Res.format("wizard.book.pages.min", bookLowLimit));
			}
			else if (pages > localBookTopLimit)
			{
				return (Res.format("wizard.book.pages.max", bookTopLimit));
			}

			return (null);
		}

		if (pages > 0)
		{
			return (null);
		}

		return (Res.get("wizard.book.pages.select"));
	}

	/**
	 * Get the description for the information collected in this panel.
	 * 
	 * @return
	 */
	public static String getDescription()
	{
		return ("Page Order");
	}

	// /////////////////////////////////////////////////////////////////////////
	// Interface methods
	// /////////////////////////////////////////////////////////////////////////
	/**
	 * A page or location has been selected so display the page.
	 * 
	 * @param e
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		// Maps the selected strip index to the left page of the spread. Without a photo cover,
		// entry k sits at pageArray k+2, so an even k becomes k-1 and the left index is k+1;
		// selecting 0 shows inside cover | entry 0. With a photo cover, entry k sits at k+1, so
		// selecting 1 or 2 gives left 1 or 3. Selecting the last entry adds 2 more for the pages
		// inserted before the back cover.
		int current = pageList.getSelectedIndex();
		if (current >= 0 && !e.getValueIsAdjusting())
		{

			int offset4Blanks = 0;
			if (isPhotoCover)
			{
				if (current == 0 || (current % 2) != 0)
					current--;

				if (current >= 0)
				{
					offset4Blanks++; // add page offset for inside cover
					if (pageList.getSelectedIndex() >= (listModel.getSize() - 1))
					{
						offset4Blanks += 2; // add page offset for inside and
						// outside back cover
					}
				}
			}
			else
			{
				if (current == 0 || (current % 2) == 0) // force set to left page
					current--;
				offset4Blanks = 2; // always add pages for cover
			}

			// rotate a full page (two pages in column)
			// need to account for the blank pages
			bookPanel.setLeftPageIndex(current + offset4Blanks);
			bookPanel.repaint();
		}

		// Insert and delete act on the selection, so they are enabled only while an entry is
		// selected.
		blankPageBtn.setEnabled(pageList.getSelectedIndex() >= 0);
		deletePageBtn.setEnabled(pageList.getSelectedIndex() >= 0);
	}

	/**
	 * When a button is pressed.
	 * 
	 * @param e
	 */
	public void actionPerformed(ActionEvent e)
	{
		int current = pageList.getSelectedIndex();
		if (current >= 0)
		{
			Map map = getWizardDataMap();

			Object value;
			Object source = e.getSource();

			if (source == blankPageBtn)
			{ // add a blank page

				logger.debug("Inserting a blank page at: " + current);

				// Order keys are shifted up from the end down to the selection, so no key is
				// overwritten before it is moved. Example with 5 entries and selection 2: Order:4
				// to 5, then 3 to 4, then 2 to 3, then Order:2 becomes "-1". The list is then
				// rebuilt from the map.
				int i;
				String key;
				for (i = listModel.size() - 1; i >= current; --i)
				{
					key = "Order:" + i;
					value = map.get(key);
					map.remove(key);
					map.put("Order:" + (i + 1), value);
				}

				map.put("Order:" + current, "-1");
				orderChanged = true;

				renderingPage();

				pageList.setSelectedIndex(current);

			}
			else if (source == deletePageBtn)
			{
				ImageIcon image = (ImageIcon) listModel.getElementAt(current);

				if (image != null)
				{
					String desc = image.getDescription();

					// Page keys are 1-based while descriptions are 0-based, so description "4"
					// clears Page:5, deselecting that page for the earlier step.
					if (desc != null)
					{
						int pageID = Integer.valueOf(desc);
						String key = "Page:" + (pageID + 1);

						logger.debug("Remove index: " + current + ", key: " + key + ", value: " + map.get(key));

						map.remove(key);
						map.put(key, Boolean.FALSE);
					}
				}
				// buildPageArrayFromList rewrites only the keys for the shortened list, so the old
				// highest Order key must be removed here or it would reappear as an extra entry on
				// the next build.
				map.remove("Order:" + (listModel.size() - 1));
				orderChanged = true;
				listModel.removeElementAt(current);
				buildPageArrayFromList(map);
				bookPanel.repaint();

			}
		}
		if (e.getSource() == showGuideCB)
		{
			// Re-sets the current spread and repaints to redraw it with the new checkbox state.
			bookPanel.setLeftPageIndex(bookPanel.getLeftPageIndex());
			bookPanel.repaint();
		}
	}

	// Wizard page

	public WizardPanelNavResult allowBack(String stepName, Map settings, Wizard wizard)
	{
		// Going back always drops the stored order. With unsaved moves the user confirms first,
		// and Cancel keeps them on this step.
		if (orderChanged)
		{
			int result = JOptionPane.showConfirmDialog(this, "Accessing the previous page will reset your page order.", "", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (result == JOptionPane.OK_OPTION)
			{
				removePageOrder(settings);
				return WizardPanelNavResult.PROCEED;
			}
			else
			{
				return WizardPanelNavResult.REMAIN_ON_PAGE;
			}
		}
		else
		{
			removePageOrder(settings);
			return WizardPanelNavResult.PROCEED;
		}
	}

	/**
	 * Remove the page order
	 * 
	 * @param settings
	 */
	private void removePageOrder(Map settings)
	{
		// Removal stops at the first missing index, so the order keys must be contiguous from 0.
		int i = 0;
		for (Object value = settings.get("Order:" + i); value != null; value = settings.get("Order:" + (++i)))
		{
			settings.remove("Order:" + i);
		}

		orderChanged = false;
	}

	// ////////////////////////////////////////////////////////////////
	// Event processing
	// ////////////////////////////////////////////////////////////////

	/**
	 * Update the Current Page Label show page #s and number of pages.
	 */
	public void updateCurrentPageName()
	{
		// Left labels skip index 0 and the inside cover at 1, and the right labels skip the inside
		// back cover at size-2. Other pages show index-1, so left 3 and right 4 read as pages 2
		// and 3.
		int leftPage = bookPanel.getLeftPageIndex();
		int rightPage = leftPage + 1;

		if (leftPage > 0 && leftPage < pageArray.size())
		{
			if (leftPage == pageArray.size() - 1)
			{
				leftLabel.setText("Back Cover");
			}
			else if (leftPage == 1)
			{
				leftLabel.setText("");
			}
			else
			{
				leftLabel.setText(MessageFormat.format(Res.get("PageSelectionPanel.Page"), (leftPage - 1)));
			}
		}
		else
		{
			leftLabel.setText("");
		}

		if (rightPage >= 0 && rightPage < pageArray.size())
		{
			if (rightPage == 0)
			{
				rightLabel.setText("Cover");
			}
			else if (rightPage == pageArray.size() - 2)
			{
				rightLabel.setText("");
			}
			else
			{
				rightLabel.setText(MessageFormat.format(Res.get("PageSelectionPanel.Page"), (rightPage - 1)));
			}
		}
		else
		{
			rightLabel.setText("");
		}
	}

	// ////////////////////////////////////////////////////////////////
	// Column access / manipulation methods
	// ////////////////////////////////////////////////////////////////
	/**
	 * Move a column from pFromIndex to pToIndex
	 * 
	 * @param pFromIndex
	 * @param pToIndex
	 */
	public void moveColumn(int pFromIndex, int pToIndex)
	{
		int newFrom = pFromIndex;
		int newTo = pToIndex;

		// Inserts a copy first and then removes the original. Moving left shifts the original
		// right by one, hence newFrom++; moving right uses newTo++ so the item lands at pToIndex
		// after the removal. Example: 1 to 3 in [a,b,c,d,e] gives [a,b,c,d,b,e] and then
		// [a,c,d,b,e].
		if (newFrom != newTo)
		{
			Object obj = listModel.getElementAt(newFrom);

			if (newFrom > newTo)
			{
				newFrom++;
			}
			else
			{
				newTo++;
			}

			listModel.insertElementAt(obj, newTo);
			listModel.removeElementAt(newFrom);

			if (logger.isDebugEnabled())
			{
				logger.debug("Move page " + pFromIndex + " to " + pToIndex);
			}

			blankPageBtn.setEnabled(true);
			deletePageBtn.setEnabled(true);

			orderChanged = true;

			// Rebuilding also rewrites the Order keys, so the new position is kept in the wizard
			// data.
			buildPageArrayFromList(getWizardDataMap());
			bookPanel.repaint();
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// Inner class
	// ////////////////////////////////////////////////////////////////////
	/**
	 * Mouse listener for the page list that detects dragging and forwards the drag and drop feedback to the drop smoother.
	 */
	static class Listener extends MouseInputAdapter
	{
		private PageTable.DropSmoother smoother;
		private boolean dragActive;
		private Point origin;
		public boolean ignoreSelection = false;
		public boolean mousePressed = false;

		public Listener(PageTable.DropSmoother smoother)
		{
			this.smoother = smoother;
		}

		/**
		 * A drag begins only after the pointer moves more than 5 px from the press point, so plain
		 * clicks still just select.
		 */
		private boolean sufficientMove(Point where)
		{
			int dx = Math.abs(origin.x - where.x);
			int dy = Math.abs(origin.y - where.y);
			return Math.sqrt((dx * dx) + (dy * dy)) > 5;
		}

		/**
		 * Record the press location
		 */
		@Override
		public void mousePressed(MouseEvent e)
		{
			mousePressed = true;
			origin = e.getPoint();
		}

		/**
		 * Finish an active drag
		 */
		@Override
		public void mouseReleased(MouseEvent e)
		{
			if (dragActive)
			{
				smoother.endDrag(e.getPoint());
				dragActive = false;
			}
			ignoreSelection = false;
			mousePressed = false;
		}

		/**
		 * Update the drop location if already dragging, or maybe start dragging.
		 */
		@Override
		public void mouseDragged(MouseEvent e)
		{
			// startDrag gets the press point rather than the current point, so the dragged entry
			// is the one under the original press.
			if (!dragActive && sufficientMove(e.getPoint()))
			{
				smoother.startDrag(origin);
				dragActive = true;
			}
			if (dragActive)
			{
				smoother.setInsertionLocation(e.getPoint());
			}
		}

		@Override
		public void mouseMoved(MouseEvent e)
		{
			/* no op */
		}

		/**
		 * Stop painting the drop line.
		 */
		@Override
		public void mouseExited(MouseEvent e)
		{
			if (dragActive)
			{
				// An insertion index of -1 hides the drop line while the pointer is outside the
				// list, and the drag itself stays active.
				smoother.setInsertionIndex(-1);
			}
		}

		/**
		 * Update the drop location
		 */
		@Override
		public void mouseEntered(MouseEvent e)
		{
			if (dragActive)
			{
				smoother.setInsertionLocation(e.getPoint());
			}
		}
	}
}
