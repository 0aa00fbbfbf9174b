/*
 * A wizard page that lets the user review, reorder, pad and trim the pages of a calendar while
 * previewing them two at a time. The thumbnail list is built from the wizard data map, either from
 * "Page:n" flags that pick rows of the main page table or from a stored "Order:i" sequence in
 * which "-1" marks a blank page. After every change the list is the source of truth:
 * buildPageArrayFromList rewrites the "Order:i" keys and fills pageArray with full-size images,
 * which the preview panel's loadPage override reads. Insert, delete and drag moves set
 * orderChanged, and allowBack clears the stored order before leaving. Page limits read from
 * resources drive the padding and validation.
 */
package com.gallarel.dlog.wizard;

import com.gallarel.book.JBookVPanel;
import com.gallarel.framework.Builder;
import com.gallarel.framework.PageTable;
import com.gallarel.framework.ui.FeatureMap;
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
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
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
 * Acts as the selection listener for the thumbnail list and the action listener for the blank-page
 * button, the delete button and the bleed checkbox.
 */
public class CalendarSorter extends SRWizardPage implements ListSelectionListener, ActionListener
{
	private JBookVPanel calendarPanel;

	private JList pageList;
	protected DefaultListModel listModel;
	private JScrollPane pageScroller;
	protected JButton blankPageBtn;
	private JButton upArrow;
	private JButton downArrow;
	protected JButton deletePageBtn;

	/**
	 * Parallel to listModel: entry i holds the full-size image for list row i, or a null image for
	 * a blank slot.
	 */
	private ArrayList<PageTracker> pageArray = new ArrayList<PageTracker>();
	/**
	 * Set by insert, delete and drag moves and cleared by removePageOrder; allowBack asks for
	 * confirmation only while it is true.
	 */
	private boolean orderChanged = false;
	/**
	 * Built lazily by getEmptyPageImage, and the same instance is reused for every blank row.
	 */
	private ImageIcon blankIcon;
	
	private JCheckBox showGuideCB;

	/**
	 * These three limits and the back-page flag keep their defaults (false or 0) when the resource
	 * keys are absent.
	 */
	protected boolean calendarHasLimits;
	protected int calendarLowLimit;
	protected int calendarTopLimit;
	protected boolean useCustomBackPage;
	
	/**
	 * Decided in jbInit from the maximum print size; it changes which pages are rotated and how
	 * the bleed guide is drawn.
	 */
	private boolean isEasel = false;
	
	/**
	 * When true, the blank and delete buttons and drag reordering are left out, and the checkbox
	 * moves into the buttons' place.
	 */
	public boolean simplePreview = false;

	/**
	 * A null image marks a blank slot, which loadPage turns into a blank or back page.
	 */
	private class PageTracker{
		@SuppressWarnings("unused")
		private String name;
		private ImageIcon image;
		
		public PageTracker(String pageName, ImageIcon imageIcon)
		{
			name = pageName;
			image = imageIcon;
		}
	}

	static Logger logger = Logger.getLogger(PageTable.class);

	/**
	 * Setup errors go to ErrorHandler instead of being thrown. The list is filled and its first
	 * row selected later on the event queue, after construction finishes.
	 */
	public CalendarSorter()
	{
		try {
			setWizardPageBackgroundColor( Color.WHITE);
			loadOptions();
			jbInit();
		} catch (Exception ex) {
			ErrorHandler.handleError(ex);
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				buildPageList();
				pageList.setSelectedIndex(0);
			}
		});
	}

	/**
	 * A missing key leaves the matching field unchanged. A non-numeric limit makes parseInt throw,
	 * and the constructor's catch handles it.
	 */
	protected void loadOptions(){
		// Get the options from the resources
		String value = Res.get("Calendar.hasLimit");
		if(value != null)
			calendarHasLimits = Boolean.parseBoolean(value);
		value = Res.get("Calendar.UpperLimit");
		if(value != null)
			calendarTopLimit = Integer.parseInt(value);
		value = Res.get("Calendar.LowerLimit");
		if(value != null)
			calendarLowLimit = Integer.parseInt(value);
		value = Res.get("Calendar.SpecialBackPage");
		if(value != null)
			useCustomBackPage = Boolean.parseBoolean(value);
		
		value = Res.get("Calendar.useSimplePreview");
		if(value != null)
			simplePreview = Boolean.parseBoolean(value);
	}

	protected void jbInit() throws Exception {
		this.setLayout(null);
		this.setPreferredSize(new Dimension(500, 430));
		
		int pHeight = 377;
		// The panel stacks two pages, so each page is half the panel height (377/2 = 188 by
		// integer division), and its width is that height times the aspect ratio, truncated.
		int pWidth = (int) (pHeight/2 * ProjectDefines.getAspectRatio());
		JXLabel infoLbl = Utility.getWrappedLabel("Select the Up or Down Arrows to preview pages.", -1);
		infoLbl.setFont(this.headerFont);
		infoLbl.setBounds(10, 0, 560, 35);
		infoLbl.setVerticalAlignment(SwingConstants.TOP);

	

		Dimension size = ProjectDefines.getMaxPrintSize();

		// Only these two exact print sizes select the easel layout.
		isEasel = (size.width == 1650 && size.height == 1950) ||
		(size.width == 3000 && size.height == 1500);
		
		

		// Images come from pageArray, not from files. An index out of range returns null. A null
		// image becomes a blank or back page, odd indices are turned upside down on an easel, and
		// the bleed overlay is added while the checkbox is ticked.
		calendarPanel = new JBookVPanel(){
			// Replace the default method for loading the image
			protected Image loadPage(int index)
			{
				if(pageLocation != null && index >= 0 && index < pageArray.size()){
					// Check to see if we need to show the blank page
					if(pageArray.get(index).image == null)
						return getBlankPage(index);
					
					Image tmp = pageArray.get(index).image.getImage();
					
					// Rotate the odd pages on an easel calendar
					
					if(isEasel && index % 2 != 0){
						tmp = rotatePageImage(tmp);
					}
	

					if(showGuideCB.isSelected()){
						
						Image edged = drawPageWithCrop(tmp, index);
						if(edged != null)
							tmp = edged;
						

					}
					return tmp;
				}
				return null;
			}
			protected BufferedImage getBlankPage(int index)
			{
				// The slot one past the last page (index == size) gets the branded back page when
				// a custom back page is configured.
				if(useCustomBackPage && pageArray.size() > 0 && index == pageArray.size()){
					return getBackPage();
				}
				return super.getBlankPage(index);
			}
		};
		listModel = new DefaultListModel();
		pageList = new JList(listModel);

		pageScroller = new JScrollPane(pageList);

		// The list width is the cell width plus 4 plus the scrollbar width, and the arrows and
		// preview panel are placed relative to it.
		int w = PageTable.PageCellWidth + 4 + pageScroller.getVerticalScrollBar()
		.getPreferredSize().width;


		Project project = Builder.mainDialog.getCommander().
		getProject();
		String dir = project.projUtils.getProjectObjectFolder();

		calendarPanel.setPages(dir, "", "png", 0, pWidth, pHeight/2);
		calendarPanel.setMargins(0, 0);

		calendarPanel.setOpaque(false);

		// Now pick up any changes
		calendarPanel.setTopPageIndex(-1);
		calendarPanel.setBackground(new Color(0,0,0,0));
		calendarPanel.setBounds( w+80, 40, pWidth, pHeight);


		pageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		pageList.setFixedCellWidth(PageTable.PageCellWidth);
		pageList.setFixedCellHeight(PageTable.PageCellHeight);
		pageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		pageList.setBackground(UIManager.getColor("control"));
		pageList.setSelectionBackground(new Color(67, 137, 212));

		pageList.setFocusable(false);
		pageList.setRequestFocusEnabled(false);
		((DefaultListCellRenderer)pageList.getCellRenderer()).
		setHorizontalAlignment( SwingConstants.CENTER );
		((DefaultListCellRenderer)pageList.getCellRenderer()).
		setVerticalAlignment( SwingConstants.CENTER );

		pageScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		pageScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		pageScroller.setBounds(10, 40, w, 378);

		ImageIcon icon = new ImageIcon(this.getClass().getResource("/images/dlg/Up-up.png"));
		upArrow = new JButton(icon);
		upArrow.setBorderPainted(false);
		upArrow.setContentAreaFilled(false);
		upArrow.setFocusable(false);

		icon = new ImageIcon(this.getClass().getResource("/images/dlg/Down-up.png"));
		downArrow = new JButton(icon);
		downArrow.setBorderPainted(false);
		downArrow.setContentAreaFilled(false);
		downArrow.setFocusable(false);


		// Both arrows use the down icon's size. The up arrow ends at y=225 and the down arrow
		// starts at y=231, leaving a 6-pixel gap between them.
		upArrow.setBounds(w+20, 225 - icon.getIconHeight(), icon.getIconWidth(), icon.getIconHeight());
		downArrow.setBounds(w+20, 231, icon.getIconWidth(), icon.getIconHeight());
		
		blankPageBtn = new JButton( new ImageIcon(this.getClass().getResource("/images/dlg/addblankpage.png")));
		blankPageBtn.setBounds(new Rectangle(10, 383, 36, 36));
		blankPageBtn.setFocusable(false);
		blankPageBtn.setToolTipText("Add a blank page at the selected location");
		blankPageBtn.addActionListener(this);
		
		deletePageBtn = new JButton(new ImageIcon(this.getClass().getResource("/images/dlg/deletepage.png")));
		deletePageBtn.setBounds(new Rectangle(50, 383, 36, 36));
		deletePageBtn.setFocusable(false);
		deletePageBtn.setToolTipText("Delete the selected page");
		deletePageBtn.addActionListener(this);
		
		showGuideCB = new JCheckBox("Show Bleed Area");
		if(simplePreview)
				showGuideCB.setBounds(10,383,140,36);
		else
				showGuideCB.setBounds(98,383,140,36);
		showGuideCB.setFocusable(false);
		showGuideCB.addActionListener(this);
		
		// The bleed checkbox stays visible unless the resource option is explicitly false.
		boolean showGuideCheck =true;
		String value = Res.get("Calendar.showPageGuideOpton");
		if(value != null)
			showGuideCheck = Boolean.parseBoolean(value);
		if(!showGuideCheck)
			showGuideCB.setVisible(false);
		

		this.add(infoLbl);
		this.add(calendarPanel);
		this.add(upArrow);
		this.add(downArrow);
		this.add(pageScroller);
		if(!simplePreview){
			this.add(blankPageBtn);
			this.add(deletePageBtn);
		}
		this.add(showGuideCB);


		pageList.addListSelectionListener(this);

		// Add the code from DragList to allow drag and drop within the JList
		// itself...
		if(!simplePreview){
			// Drag-and-drop inside the list reports moves through move(), which reorders via
			// moveColumn.
			PageTable.DropSmoother smoother = new PageTable.DropSmoother(pageList){
				protected void move(int fromIndex, int toIndex)
				{
					moveColumn(fromIndex, toIndex);
				}
			};
			smoother.vertical = true;
			Listener listener = new Listener(smoother);
			pageList.addMouseListener(listener);
			pageList.addMouseMotionListener(listener);
		}

		// Up steps back only while the top index is at least 0. Down steps forward only while the
		// top index is below the last pageArray index.
		MouseAdapter arrowListener = new  MouseAdapter(){
			public void mouseClicked(MouseEvent e)
			{
				if(e.getSource() == upArrow){
					if(calendarPanel.getTopPageIndex() >= 0){
						calendarPanel.previousPage();
					}
				}else if(e.getSource() == downArrow){
					if(calendarPanel.getTopPageIndex() < pageArray.size()-1){
						calendarPanel.nextPage();
					}
				}
			}
		};

		upArrow.addMouseListener(arrowListener);
		downArrow.addMouseListener(arrowListener);
	}

	/**
	 * The list is rebuilt each time the page is rendered, so changes made on earlier wizard steps
	 * show up.
	 */
	protected void renderingPage()
	{
		super.renderingPage();
		logger.debug("renderingPage page list");
		buildPageList();
		pageList.setSelectedIndex(0);
	}

	public void buildPageList()
	{
		Map wizardDataMap = getWizardDataMap();
		buildPageList(wizardDataMap);
	}

	/**
	 * Without "Order:0", the method walks "Page:1", "Page:2", … until a key is missing, and each
	 * true flag adds table row i-1, with that row index stored as the icon's description. For
	 * example, Page:1=true, Page:2=false, Page:3=true gives rows 0 and 2. Otherwise each "Order:i"
	 * string is parsed, and a negative value adds the shared blank icon. Padding and the pageArray
	 * rebuild always follow.
	 */
	public void buildPageList(Map map)
	{
		System.out.println(map);
		listModel.removeAllElements();
		blankPageBtn.setEnabled(false);
		deletePageBtn.setEnabled(false);
		if(map.get("Order:0") == null){
			int i = 0;
			// The pre-increment makes the first key "Page:1", so i-1 is the zero-based table row.
			Object value = map.get("Page:"+ ++i);
			while(value != null){
				if(value.equals(true)){
					ImageIcon image = getPageImage(i-1);
					if(image != null){
						image.setDescription(""+(i-1));
						listModel.addElement(image);
					}
					
				}
				value = map.get("Page:"+ ++i);
			}
		}else{
			int i = 0;
			Object value = map.get("Order:"+ i);
			while(value != null){
				// Order values are strings because buildPageArrayFromList stores the description
				// text.
				int page = Integer.valueOf((String)value);
				ImageIcon image;
				if(page < 0){
					image = getEmptyPageImage();
				}else{
					image = getPageImage(page);
				}
				// getPageImage hands back the page table's own icon object, so a description set
				// in an earlier "Page:" pass is still on it. A null icon is later treated as
				// blank.
				listModel.addElement(image);

				value = map.get("Order:"+ ++i);
			}
		}
		
		// Check for minimum pages.
		padListWithBlankPages(map);
		
		buildPageArrayFromList(map);
		
	}
	
	/**
	 * Blanks are added only when limits are on and the list is non-empty but below the low limit;
	 * an empty list stays empty so validation reports it. For example, with a low limit of 13 and
	 * 10 pages, Order:10, Order:11 and Order:12 are set to "-1" and three blank rows are appended.
	 */
	private void padListWithBlankPages(Map map){
		int current = listModel.size();
		// Check to see if there is a min
		if(calendarHasLimits){
			if(current > 0  && current < calendarLowLimit){
				logger.debug("Add blank pages up to the minimum");
				while(listModel.size() < calendarLowLimit){
					map.put("Order:" + current, "-1");
					listModel.insertElementAt(getEmptyPageImage(), current);
					current++;
				}
			}
		}
	}

	/**
	 * Returns null when there is no main dialog or when the table cell is not an ImageIcon.
	 */
	public ImageIcon getPageImage(int pageNum){
		JList pages = null;
		ImageIcon pageImage = null;
		// Get the page info from the project table
		if(Builder.mainDialog != null){

			pages = Builder.mainDialog.getPageTable().getJList();
		}
		if(pages != null){
			Object obj = pages.getModel().getElementAt(pageNum);
			if(obj instanceof ImageIcon){
				pageImage = (ImageIcon)obj;
			}else{
				System.err.println("Found non-image cell: " + obj.getClass().toString());
			}
		}
		return pageImage;
	}
	
	public ImageIcon getNicePageImage(int pageNum){
		return getNicePageImage(pageNum, pageNum);
	}

	/**
	 * pageNum indexes the subcomponents of the section holding the selected tree node (its parent
	 * if a page is selected). position is the slot in the calendar and only decides whether the
	 * image is rotated. The file named by the "pageimage" property is read from the project object
	 * folder, and any failure is reported, leaving null.
	 */
	private ImageIcon getNicePageImage(int pageNum, int position){
		ImageIcon pageImage = null;
		// Get the page info from the project tree
		ProjectComponent pc = Builder.mainDialog.getProjTree().getSelectedNode().getNodeComponent();
		if ( pc instanceof Page ) {
			pc = pc.getParent();
		}
		ProjectComponent section = pc;
		
		Project project = ProjectUtils.getCurrentProject( pc );
		String path = project.projUtils.getProjectObjectFolder();
		
		Page page = (Page)section.getSubComponents().get(pageNum);
		String pageImageF = page.getPropertyValue("pageimage");
		
		try{
			String imgPath = path + File.separator + pageImageF;
			Image image = null;
			image = Toolkit.getDefaultToolkit().createImage(imgPath);
			// Without an easel, the page at calendar position calendarTopLimit-1 is turned upside
			// down, or at calendarTopLimit when a custom back page is used. For example, with a
			// limit of 13 and no custom back page, position 12 is rotated.
			if(position == calendarTopLimit - (useCustomBackPage?0:1) && !isEasel)
				image = rotatePageImage(image);
			pageImage = new ImageIcon(image);
		}catch(Exception ex){
			ErrorHandler.handleError(ex);
		}
		return pageImage;
		
	}
	
	//Get the backpage image.  It can be many so lets choose the correct one.
	//Padding, branding
	protected BufferedImage getBackPage(){
		int panelW = calendarPanel.getWidth();
		int panelH = calendarPanel.getHeight()/2;
		BufferedImage pageImage = new BufferedImage(panelW, panelH, BufferedImage.TYPE_3BYTE_BGR );
		Graphics2D gfx = (Graphics2D)pageImage.getGraphics();
		gfx.setColor(Color.WHITE);
		gfx.fillRect(0, 0, pageImage.getWidth(), pageImage.getHeight());

		//Set the rotate on since the back has to be upside down
		AffineTransform savedTransform = gfx.getTransform();
		gfx.rotate( Math.PI, pageImage.getWidth()/2, pageImage.getHeight()/2 );

		//Load the branding image
		URL url = this.getClass().getResource("/images/Toolbar/branding_print.png");

		if(url != null){
			ImageIcon icon = new ImageIcon(url);
			int w = icon.getIconWidth();
			int h = icon.getIconHeight();
			// A logo wider than 70% of the page is scaled down with its aspect ratio kept. For
			// example, a 400×100 logo on a 300-wide page becomes 210×53, since 52.5 rounds to 53.
			if(icon.getIconWidth() > pageImage.getWidth() *.7){
				double aspect = (double)h/(double)w;
				w = Math.round((float)(pageImage.getWidth() * .7));
				h = Math.round((float)((double)w * aspect));
			}
			// Center it and put it up high enough to not be obscured in the binding
			int x = ((pageImage.getWidth() - w )/2);
			// In the rotated coordinates the logo sits 10 px above the bottom edge, which after
			// the half turn puts it 10 px below the top of the image.
			int y = (pageImage.getHeight() - h ) - 10;

			// Draw the branding image
			gfx.drawImage(icon.getImage(), x, y, w, h, null);
		}
		// Now set the transform back so the graphics object isn't changed
		gfx.setTransform(savedTransform);
		return pageImage;
	}
	
	/**
	 * The MediaTracker wait ensures the asynchronously created image has its pixels before
	 * drawing, and an interrupt is ignored. The result always has half-panel size, whatever the
	 * input size, and is turned 180°.
	 */
	protected BufferedImage rotatePageImage(Image image){
		// Make sure the image is loaded before we move on
		MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(image, 0);
		
		try{
			tracker.waitForID(0);
		}catch(InterruptedException e){}
		
		// Create an empty buffered image to be filled
		int w = calendarPanel.getWidth();
		int h = calendarPanel.getHeight()/2;
		BufferedImage pageImage = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR );
		Graphics2D gfx = (Graphics2D)pageImage.getGraphics();
		
		gfx.setColor(Color.WHITE);
		gfx.fillRect(0, 0, pageImage.getWidth(), pageImage.getHeight());
		
		AffineTransform saveTransform = gfx.getTransform();
		// Set the rotation and draw the image
		gfx.rotate( Math.PI, pageImage.getWidth()/2, pageImage.getHeight()/2 );
		gfx.drawImage(image, 0,0, w,h,null);
		
		gfx.setTransform(saveTransform);
		
		return pageImage;
	}

	/**
	 * Color(0xffffff, true) has alpha 0, so the interior is transparent and only the black outline
	 * shows. The icon never gets a description, which is how buildPageArrayFromList recognises a
	 * blank row.
	 */
	public ImageIcon getEmptyPageImage(){
		if(blankIcon == null){
			int h = PageTable.PageThumbHeight;
			int w = PageTable.PageThumbWidth;
			BufferedImage image = new BufferedImage(w , h, BufferedImage.TYPE_INT_ARGB);
			Graphics gfx = image.getGraphics();
			gfx.setColor(new Color(0xffffff, true));
			gfx.fillRect(0,0,w, h);
			gfx.setColor(Color.BLACK);
			gfx.drawRect(0,0,w-1, h-1);

			blankIcon = new ImageIcon(image);
		}
		return blankIcon;
	}
	
/**
 * Returns null for a null image. Otherwise it copies the image into ARGB and shades everything
 * outside a safe area. The inset unit is oneEightInch = (w / print width × 300) × 0.125; for
 * example, w=300 and a print width of 1500 give 7.5, which rounds to 8 per side.
 */
protected Image drawPageWithCrop(Image image, int column){
		
		//Check that the image exists
		BufferedImage newImg = null;
		if(image != null){
			int width = image.getWidth(null);
			int height = image.getHeight(null);
			
			newImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D gfx = newImg.createGraphics();
			// Draw the image onto the graphics device created
			gfx.drawImage(image, 0, 0, null);
			
			// Get the book dimensions
			int w = width;
			int h = height;
			Area area;
			Shape inside;
			
			Dimension size = ProjectDefines.getMaxPrintSize();
			float oneEightInch = (w / (float)size.width * 300f)*.125f;
			
			// On an easel the safe area is inset by one unit on every side. Square holes of size
			// free are then cut from it every 2×free across the top edge, or near the bottom for
			// odd pages.
			if(isEasel){
				width = w - Math.round(oneEightInch*2);
				height = h - Math.round(oneEightInch*2);
				
				// Calculate the binding area
				inside = new Rectangle2D.Double((w - width)/2, (h-height)/2, width, height);
				area = new Area(inside);
				
				// Count the free space on the page
				float bindWidth = (w / (float)size.width * 300f);
				float free = bindWidth * .1667f;
	
				int total =0;
				// For example, bindWidth 60 gives free ≈ 10, so holes start at x=10, 30, 50, …
				// until x reaches the width.
				Rectangle2D.Double out = new Rectangle2D.Double(free, free, free, free);
				if(column % 2 != 0){
					out.y = h - ((free) * 2);
				}
				
				while(out.x < w){
					// Create a hole
					Area hole = new Area(out);
					
					// Now move the hole over
					out.x += free *2;
					// subtract the hole from the binding area
					area.subtract(hole);
					total += free;
				}
				inside = area;

			}
			else{
				// Off the easel the inset is two units horizontally and four vertically, and the
				// holes are placed relative to the inset rectangle's top or bottom edge.
				width = w - Math.round(oneEightInch*2*2);
				height = h - Math.round(oneEightInch*2*4);
				
				// Calculate the binding area
				inside = new Rectangle2D.Double((w - width)/2, (h-height)/2, width, height);
				area = new Area(inside);
	
				// Count the free space on the page
				float bindWidth = (w / (float)size.width * 300f);
				float free = bindWidth * .1667f;
	
				int total =0;
				Rectangle2D.Double out = new Rectangle2D.Double(free, free, free, free);
				out.y = inside.getBounds().y+free;
				if(column % 2 != 0){
					out.y = (inside.getBounds().y + inside.getBounds().height) - (free*2);
				}
				
				while(out.x < w){
					// Create a hole
					Area hole = new Area(out);
					
					// Now move the hole over
					out.x += free *2;
					// subtract the hole from the binding area
					area.subtract(hole);
					total += free;
				}
				inside = area;
			}
			// Shade everything outside the safe area
			Area imgArea = new Area(new Rectangle(w,h));
			// The shaded region is the whole image minus the safe area, holes included, and the
			// safe area's outline is drawn on top.
			imgArea.subtract(new Area(inside));

			gfx.setColor(new Color(100,100,100,100));

			gfx.fill(imgArea);
			
			// Draw the border around the area that excludes the binding area
			gfx.setColor(new Color(10,10,10,100));
			gfx.draw(inside);
			
			
		}
		return newImg;
	}

	/**
	 * Null means the page is valid. With limits, the exact-count message takes precedence when
	 * both limits are equal; for example, limits 13/13 with 12 pages gives "must have 13". Without
	 * limits, any non-empty list passes.
	 */
	protected String validateContents(Component component, Object event)
	{
		int pages = listModel.size();
		if(calendarHasLimits){
			// Make sure they use the correct size if the book
			if(pages >= calendarLowLimit && pages <= calendarTopLimit) return null;

			//Add any based on type of validation
			if(calendarLowLimit == calendarTopLimit)
				return "Calendars must have " + calendarLowLimit + " pages.";
			if(pages < calendarLowLimit)
				return "Calendars must have at least " + calendarLowLimit + " pages.";
			if(pages > calendarTopLimit)
				return "Calendars cannot exceed " + calendarTopLimit + " pages.";
			return null;
		}else{
			if(pages > 0) return null;
		}
		return "Select pages associated with this calendar.";
	}

	public static String getDescription(){
		return "Page Order";
	}

	// Update the graphic selected
	public void valueChanged(ListSelectionEvent e) {

		// Row 0 and every even row move back one, whatever the one-page option, so rows 1–2 give
		// top index 1, rows 3–4 give 3, and row 0 gives -1. Each odd row therefore heads a pair.
		// Adjusting events are skipped, and the buttons are enabled only while a row is selected.
		int current = pageList.getSelectedIndex();

		if(current >= 0){
			if(!e.getValueIsAdjusting()){
				Object onePageValue = getWizardData("Calendar_1PageOption");
				if(onePageValue != null && onePageValue.equals(Boolean.TRUE)){
					if(current == 0 || current % 2 == 0) --current;
				}else{
					if(current == 0 || current % 2 == 0) --current;
				}
				calendarPanel.setTopPageIndex(current);
				calendarPanel.repaint();
			}
		}
		blankPageBtn.setEnabled(pageList.getSelectedIndex() >=0);
		deletePageBtn.setEnabled(pageList.getSelectedIndex() >=0);
	}

	public void actionPerformed(ActionEvent e)
	{
		int current = pageList.getSelectedIndex();
		if(current >= 0){
			// Get the map to update
			Map map = getWizardDataMap();
			Object source = e.getSource();
			if(source == blankPageBtn){
				logger.debug("Inserting a blank page at: " + current);
				// Move everything else
				for(int i = listModel.size()-1; i >= current; --i){
					String key = "Order:"+i;
					Object value = map.get(key);
					map.remove(key);
					map.put("Order:"+(i+1), value);
				}
				map.put("Order:"+current, "-1");
				orderChanged = true;
				buildPageList();
				pageList.setSelectedIndex(current);
			}
			else if(source == deletePageBtn){
				// Remove the file from the book
				ImageIcon image = (ImageIcon)listModel.getElementAt(current);
				if(image != null){
					String desc = image.getDescription();
					if(desc != null){
						int pageID = Integer.valueOf(desc);
						String key = "Page:" + (pageID+1);
						logger.debug("Remove index: " + current +", key: " + key + ", value: " + map.get(key));
						map.remove(key);
						map.put(key, Boolean.FALSE);

					}
				}
				// The list shrinks by one, so the last order key is removed here.
				// buildPageArrayFromList rewrites only keys 0 to size-1 and does not clear this
				// extra key itself.
				map.remove("Order:" + (listModel.size()-1));
				orderChanged = true;
				listModel.removeElementAt(current);
				// Update the order if needed
				buildPageArrayFromList(map);
				pageList.setSelectedIndex(current);
			}
		}
		if(e.getSource() == showGuideCB){
			// Re-applying the current top index makes the panel redraw its pages through loadPage
			// with or without the bleed overlay.
			calendarPanel.setTopPageIndex(calendarPanel.getTopPageIndex());
			calendarPanel.repaint();
		}

	}

	/**
	 * Return a status indicating whether the wizard should go to the previous panel.
	 */
	public WizardPanelNavResult allowBack(String stepName, Map settings, Wizard wizard) {
		if(orderChanged){
			int result = JOptionPane.showConfirmDialog(this,
							"Accessing the previous page will reset your page order.",
							"",
							JOptionPane.OK_CANCEL_OPTION,
	    	                JOptionPane.WARNING_MESSAGE);

			if(result == JOptionPane.OK_OPTION){
				removePageOrder(settings);
				return WizardPanelNavResult.PROCEED;
			}
			else return WizardPanelNavResult.REMAIN_ON_PAGE;
		}else{
			removePageOrder(settings);
			return WizardPanelNavResult.PROCEED;
		}
	}
	
	/**
	 * Utility method for clearing out all stored values for the Order
	 *
	 * @param	settings
	 *			The data map
	 */
	private void removePageOrder(Map settings){
		// Removal stops at the first missing index, which relies on the order keys being
		// contiguous from 0.
		int i = 0;
		Object value = settings.get("Order:"+ i);
		while(value != null){
			settings.remove("Order:"+ i);
			value = settings.get("Order:"+ ++i);
		}
		orderChanged = false;
	}

	/**
	 * The index is adjusted because the insert happens before the remove. For a move from 1 to 3,
	 * the row is inserted at 4 and row 1 is removed, leaving it at 3. For a move from 3 to 1, it
	 * is inserted at 1, the original shifts to 4, and 4 is removed.
	 */
	public void moveColumn(int pFromIndex, int pToIndex)
	{
		int newFrom = pFromIndex;
		int newTo = pToIndex;
		// Check that we are moving by at least one position
		// Don't bother if we aren't
		if(newFrom != newTo){
			Object obj = listModel.getElementAt(newFrom);
			if(newFrom > newTo){
				newFrom++;
			}
			else{
				newTo++;
			}
			listModel.insertElementAt(obj, newTo);
			listModel.removeElementAt(newFrom);
			if(logger.isDebugEnabled())
				logger.debug("Move page " + pFromIndex + " to " + pToIndex);

			blankPageBtn.setEnabled(true);
			deletePageBtn.setEnabled(true);
			orderChanged = true;
			buildPageArrayFromList(getWizardDataMap());
		}
	}

	/**
	 * Rebuilds pageArray and the "Order:i" keys from the list. A row with a description gets a
	 * full image from getNicePageImage, using the description as the section index and i as the
	 * position; any other row becomes blank with the value "-1". The panel's page count is one
	 * less than the row count when a custom back page is used or the logo feature is off.
	 */
	private void buildPageArrayFromList(Map map){
		pageArray.clear();
		for(int i = 0; i < listModel.size(); ++i){
			Object obj = listModel.getElementAt(i);
			String desc;
			ImageIcon image = (ImageIcon)obj;
			if(image != null){
				desc = image.getDescription();
				if(desc == null){
					pageArray.add(new PageTracker(null, null));
					desc = "-1";
				}else{
					// Get the nice image and add it to the page tracker.
					image = getNicePageImage(Integer.valueOf(desc), i); 
					pageArray.add(new PageTracker("Page:" + i, image));
				}
			}else {
				pageArray.add(new PageTracker(null, null));
				desc = "-1";
			}

			//Now add the values to the map
			String key = "Order:"+i;
			map.remove(key);
			map.put(key, desc);
		}

		// Set the calender page count
		if(useCustomBackPage ||
						!FeatureMap.getInstance().get("AddLogoToLastPage"))
			calendarPanel.setNumberOfPages(pageArray.size()-1);
		else
			calendarPanel.setNumberOfPages(pageArray.size());
	}

	@SuppressWarnings("unused")
	private static class Listener extends MouseAdapter implements MouseMotionListener{
		private PageTable.DropSmoother smoother;
		private boolean dragActive;
		private Point origin;
		public boolean ignoreSelection = false;
		public boolean mousePressed = false;
		public Listener(PageTable.DropSmoother smoother)
		{
			this.smoother = smoother;
		}



		// Whether the mouse has moved far enough from the press point to start a drag
		private boolean sufficientMove(Point where)
		{
			int dx = Math.abs(origin.x - where.x);
			int dy = Math.abs(origin.y - where.y);
			// For example, dx=3 and dy=4 give exactly 5.0, which is not enough to start a drag.
			return Math.sqrt(dx * dx + dy * dy) > 5.0;
		}

		public void mousePressed(MouseEvent e)
		{
			mousePressed = true;
			origin = e.getPoint();
		}

		public void mouseReleased(MouseEvent e)
		{
			if (dragActive){
				smoother.endDrag(e.getPoint());
				dragActive = false;
			}
			ignoreSelection = false;
			mousePressed = false;
		}

		public void mouseDragged(MouseEvent e)
		{
			if(!dragActive && sufficientMove(e.getPoint())){
				smoother.startDrag(origin);
				dragActive = true;
			}

			if (dragActive)
				smoother.setInsertionLocation(e.getPoint());
		}

		public void mouseMoved(MouseEvent e)
		{
		}

		public void mouseExited(MouseEvent e)
		{
			// While dragging outside the list, the insertion index is cleared to -1, and
			// re-entering restores it from the pointer.
			if (dragActive)
				smoother.setInsertionIndex(-1);
		}

		public void mouseEntered(MouseEvent e)
		{
			if (dragActive)
				smoother.setInsertionLocation(e.getPoint());
		}

	}
}
