/*
 * Builds the card preview page of the export wizard, showing each selected project page as a leaf
 * in a page-turning book panel. The constructor calls jbInit, which reads the maximum print size
 * and aspect ratio to pick either a side-by-side panel or a top-to-bottom panel. It then lays out
 * arrows and checkboxes at fixed coordinates and sizes the pageImages array. Each time the page is
 * rendered, buildPageList refills pageImages from the wizard's "Page:N" flags. Both panels pull
 * leaves through loadPage, which falls back to a blank page for an empty slot and, when the bleed
 * checkbox is on, returns a copy shaded outside the trim area by drawPageWithCrop.
 */
package com.gallarel.dlog.wizard;

import com.gallarel.book.JBookPanel;
import com.gallarel.book.JBookVPanel;
import com.gallarel.framework.Builder;
import com.gallarel.framework.PageTable;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.renderer.ExportJpegImagesWorker;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Utility;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXLabel;

/**
 * Wizard page that previews a greeting card (four leaves) or another card export (two leaves) from
 * images already rendered into the project folder.
 */
@SuppressWarnings("serial")
public class CardSorter extends SRWizardPage
{
    /**
     * After jbInit exactly one of cardPanel and cardVPanel is non-null; every method below checks
     * cardPanel to tell which layout is active.
     */
    private JBookPanel 		cardPanel;	// used for a portrait layout that has a top center fold
    private JBookVPanel 	cardVPanel;  	// used for landscape orientation that has a left side fold
    private JLabel 			prevArrow = new JLabel(); 
    private JLabel 			nextArrow = new JLabel(); 
    private JCheckBox 		foldLinesCB = new JCheckBox();
    private JCheckBox 		showGuideCB; 
    /**
     * One slot per leaf, filled by buildPageList; a null slot is replaced by a blank page the
     * first time a panel asks for it.
     */
    protected BufferedImage[] pageImages;
    private boolean			isGreetingCard = true;
    /**
     * Kept as cropCard unless jbInit matches the print size to a trifold or tag size; it picks the
     * trim shape used by drawPageWithCrop.
     */
    protected ProjectCanvas.TrimArea		postcardType = ProjectCanvas.TrimArea.cropCard;
    
    //=== Logger =================================================================================
    static Logger logger = Logger.getLogger(PageTable.class);

	/**
	 * Only GREETINGCARD gets four leaves; every other export type gets two.
	 */
	public CardSorter(ExportJpegImagesWorker.ExportType exportType)
	{
		isGreetingCard = (exportType == ExportJpegImagesWorker.ExportType.GREETINGCARD);
		try
		{
			setWizardPageBackgroundColor(Color.WHITE);
	        jbInit();
	        // The array is created after jbInit, which is fine because loadPage reads pageImages
	        // only when a panel later asks for a page.
	        if ( isGreetingCard) pageImages = new BufferedImage[4];
	        else pageImages = new BufferedImage[2];
		}
		catch(Exception ex)
		{
			ErrorHandler.handleError(ex);
		}

	}

	private void jbInit() throws Exception
	{
		this.setLayout( null );				
		this.setPreferredSize( new Dimension(500, 430) );

		// banner title
		JXLabel	infoLbl = Utility.getWrappedLabel("Review your pages below. They can be viewed by turning " +
				 "the pages from the corner or by clicking on the arrows.", -1);
		infoLbl.setLineWrap(true);
		infoLbl.setForegroundPainter(null);
		infoLbl.setFont(headerFont);
		infoLbl.setBounds(10, 0, 560, 35);
		infoLbl.setVerticalAlignment(SwingConstants.TOP);

		foldLinesCB.setText("Show fold lines");
		foldLinesCB.setFocusable(false);
		showGuideCB = new JCheckBox("Show Bleed Area");
		showGuideCB.setFocusable(false);

		JLabel noteLbl = new JLabel("<html><i>Note: </i>Fold lines are for<br>reference only and will not<br>print on final product.</html>");
		Project currentProject = Builder.mainDialog.getCommander().getProject();
		String pageImagePath = currentProject.projUtils.getProjectObjectFolder();
		Dimension printSize = ProjectDefines.getMaxPrintSize();
		
		int	trifoldHeight = 2775;
		// Trifold sizes are matched exactly against four known print sizes; any other size, even a
		// near one, is not treated as trifold.
		boolean isTrifold = (printSize.width == 3600 && printSize.height == trifoldHeight) ||
				(printSize.width == 4500 && printSize.height == 2100) ||
				(printSize.width == 3150 && printSize.height == 1462) ||
				(printSize.width == 4387 && printSize.height == 1050);

		if ( isTrifold) postcardType = ProjectCanvas.TrimArea.trifold;
		else if ((printSize.width == 975 && printSize.height == 975) 
				|| (printSize.width == 750 && printSize.height == 1275)) 
		{
			postcardType = ProjectCanvas.TrimArea.cropTag;
		}
		// Landscape or square projects (aspect ratio >= 1) that are not trifold use the vertical
		// panel with the fold at the top; portrait and all trifold projects use the side-by-side
		// panel. As a result the trifold fold-line code further down can rely on cardPanel.
		if (!(ProjectDefines.getAspectRatio() < 1) && !isTrifold)
		{
			int pHeight = 350;
			// Each leaf is half the 350-pixel panel height; for example an aspect ratio of 1.5
			// gives 175 * 1.5 = 262 pixels wide.
			int pWidth  = (int)( (pHeight / 2) * ProjectDefines.getAspectRatio() );
			
			// position
			cardVPanel = new JBookVPanel()
			{
				// Returns null for an index outside pageImages or before setPages has given the
				// panel a page location. Otherwise it returns the cached image, or a bleed-shaded
				// copy when the guide box is ticked. The cached image itself is never altered
				// here.
				protected Image loadPage(int index)
				{
					if ((this.pageLocation == null) || (index < 0) || (index >= pageImages.length))
					{
						return null;
					}
					Image cardImg;
					if ( pageImages[index] == null) 
					{
						pageImages[index] = getBlankPage(index);
					}
					cardImg = pageImages[index];
					if (showGuideCB.isSelected())
					{
						Image	edged = drawPageWithCrop(index, postcardType);
						if ( edged != null) cardImg = edged;
					}
					return cardImg;
				}
			};
			cardVPanel.setPages(pageImagePath, "", "png", 0, pWidth, pHeight / 2);
			cardVPanel.setMargins(0, 0);
			cardVPanel.setOpaque(false);
			// Index -1 starts the panel with nothing turned, and the arrow listener treats -1 as
			// the lowest position.
			cardVPanel.setTopPageIndex(-1);
			Color bgColor = new Color(0,0,0,0);
			cardVPanel.setBackground(bgColor);
			cardVPanel.setBounds(140, 36, pWidth+4, pHeight+8);
			
			// Add the up/down arrows
			ImageIcon icon = new ImageIcon(this.getClass().getResource("/images/dlg/uparrow32.png"));
			prevArrow = new JLabel(icon);
			icon = new ImageIcon(this.getClass().getResource("/images/dlg/downarrow32.png"));
			nextArrow = new JLabel(icon);
			prevArrow.setBounds(98, 209 - icon.getIconHeight(), icon.getIconWidth(), icon.getIconHeight());
			nextArrow.setBounds(98, 215, icon.getIconWidth(), icon.getIconHeight());
			
			foldLinesCB.setBounds(140 + pWidth + 10, 215, 160, 24);
			noteLbl.setBounds(140 + pWidth + 20, 343, 200, 45);
			showGuideCB.setBounds(140, 36 + pHeight + 10, 140, 24);
			showGuideCB.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// loadPage reads the checkbox, so setting the same index again and repainting
					// redraws the leaves with or without the bleed overlay.
					cardVPanel.setTopPageIndex(cardVPanel.getTopPageIndex());
					cardVPanel.repaint();
				}
			});
		}
		else
		{
			int	pWidth  = 545;
			// Two leaves share the 545-pixel width, so each is 272 / aspect ratio high. For
			// example, 0.7 gives 388, which is capped at 220, and the width is then recomputed as
			// 220 * 0.7 * 2 = 308.
			int pHeight = (int)( pWidth/2 / ProjectDefines.getAspectRatio() );
			if (pHeight > 220)
			{
				pHeight = 220;
				pWidth  = (int)( pHeight * ProjectDefines.getAspectRatio() * 2.0);
			}
			
			// this is a book panel which simulates turning pages from the lower right corner
			cardPanel = new JBookPanel()
			{
				protected Image loadPage(int index)
				{
					if ((this.pageLocation == null) || (index < 0) || (index >= pageImages.length))
					{
						return null;
					}
					Image cardImg;
					if ( pageImages[index] == null) 
					{
						pageImages[index] = getBlankPage(index);
					}
					cardImg = pageImages[index];
					if (showGuideCB.isSelected())
					{
						Image	edged = drawPageWithCrop(index, postcardType);
						if ( edged != null) cardImg = edged;
					}
					return cardImg;
				}
			};
			
			
			// The panel is told the width of one leaf, which is half of the spread width.
			cardPanel.setPages(pageImagePath, "", "png", 0, pWidth/2, pHeight);
			cardPanel.setMargins(10, 1);
			cardPanel.setOpaque(false);
			cardPanel.setLeftPageIndex(-1);
			Color bgColor = new Color(0,0,0,0);
			cardPanel.setBackground(bgColor);
			cardPanel.setBounds((580-pWidth)/2, 50, pWidth+20, pHeight+20);
			ImageIcon icon = new ImageIcon(this.getClass().getResource("/images/dlg/leftarrow32.png"));
			prevArrow = new JLabel(icon);
			icon = new ImageIcon(this.getClass().getResource("/images/dlg/rightarrow32.png"));
			nextArrow = new JLabel(icon);
			prevArrow.setBounds(287 - icon.getIconWidth(), 292, icon.getIconWidth(), icon.getIconHeight());
			nextArrow.setBounds(293, 292, icon.getIconWidth(), icon.getIconHeight());
			foldLinesCB.setBounds(350, 296, 160, 24);
			noteLbl.setBounds(360, 324, 200, 45);
			showGuideCB.setBounds(98, 296, 140, 24);
			showGuideCB.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					cardPanel.setLeftPageIndex(cardPanel.getLeftPageIndex());
					cardPanel.repaint();
				}
			});
		}
		
		this.add(infoLbl);
		if (cardPanel != null) add(cardPanel);
		else add(cardVPanel);
		this.add(prevArrow);
		this.add(nextArrow);

		this.add(showGuideCB);
		// for trifold cards
		if ( isTrifold)
		{
			this.add(foldLinesCB);
			this.add(noteLbl);
			// Added only for trifold layouts, which always use cardPanel, so cardPanel is
			// dereferenced without a null check.
			foldLinesCB.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// When ticked, the lines are drawn straight into the cached images at one and
					// two thirds of the width, so they stay there until the images are reloaded.
					if (foldLinesCB.isSelected())
					{
						int	space;
						Graphics2D	gfx = (Graphics2D)pageImages[0].getGraphics();
						// draw light lines on first page
						space = (pageImages[0].getWidth( null ) / 3);
						Stroke stroke = new BasicStroke(2.0f,					// width
								BasicStroke.CAP_BUTT, 							// end cap
								BasicStroke.JOIN_BEVEL,  		 				// bevel join
								0,  											// miter limit
								new float[] { 6.0f, 6.0f}, 						// dash pattern
								0 ); 
						gfx.setStroke(stroke);
						gfx.setColor(Color.GRAY);
						gfx.drawLine(space, 0, space, pageImages[0].getHeight( null ));
						gfx.drawLine(2*space, 0, 2*space, pageImages[0].getHeight( null ));
						if ( pageImages[1] != null)
						{
							gfx = (Graphics2D)pageImages[1].getGraphics();
							// A second 2-pixel stroke is used on page two only when "Page:1" has a
							// value; otherwise page two gets 1-pixel lines.
							if ( getWizardData("Page:1") == null) // no page in addition to logo
							{
								// draw lighter lines on second page
								stroke = new BasicStroke(1.0f,					// width
										BasicStroke.CAP_BUTT, 					// end cap
										BasicStroke.JOIN_BEVEL,  		 		// bevel join
										0,  									// miter limit
										new float[] { 6.0f, 6.0f}, 				// dash pattern
										0 ); 
							}
							gfx.setStroke(stroke);
							gfx.setColor(Color.GRAY);
							space = (pageImages[1].getWidth( null ) / 3);
							gfx.drawLine(space, 0, space, pageImages[1].getHeight( null ));
							gfx.drawLine(2*space, 0, 2*space, pageImages[1].getHeight( null ));
						}
					}
					else
					{
						// Unticking removes the lines by reloading the first two selected pages
						// from disk, using the same scan as buildPageList's two-leaf branch.
						pageImages[1] = null;
						int i = 1;
						int	index = 0;
						Object	val = getWizardData("Page:" + i);
						// Stops at the first missing "Page:N" key or once two images are loaded;
						// only TRUE flags consume a slot, so page N maps to section page N-1.
						while (val != null && index <= 1)
						{
							if ( val.equals(Boolean.TRUE) ) pageImages[index++] = getNicePageImage( i -1);
							val = getWizardData("Page:" + ++i);
						}
						cardPanel.setLeftPageIndex(cardPanel.getLeftPageIndex());
					}
					cardPanel.repaint();
				}
			});			
		}
		
		// Add listener for arrow clicks
		MouseAdapter arrowListener = new MouseAdapter()
		{
			// Previous turns back only while the current index is 0 or more. Next turns only while
			// the index is below the last slot, so the panel never goes past pageImages.
			public void mouseClicked(MouseEvent e)
			{
				if (e.getSource() == prevArrow)
				{
					if ( cardPanel != null)
					{
						if (cardPanel.getLeftPageIndex() >= 0) cardPanel.previousPage();
					}
					else
					{
						if (cardVPanel.getTopPageIndex() >= 0) cardVPanel.previousPage();
					}
				}
				else if (e.getSource() == nextArrow)
				{
					if ( cardPanel != null)
					{
						if (cardPanel.getLeftPageIndex() < pageImages.length -1) cardPanel.nextPage();
					}
					else
					{
						if (cardVPanel.getTopPageIndex() < pageImages.length -1) cardVPanel.nextPage();
					}
				}
			}
		};
		prevArrow.addMouseListener(arrowListener);
		nextArrow.addMouseListener(arrowListener);		
	}
	
	/**
	 * Refreshes the leaves every time the wizard shows this page, so changes made on earlier pages
	 * appear here.
	 */
	protected void renderingPage()
	{
		super.renderingPage();
		logger.debug("renderingPage page list");
		buildPageList();
	}
	
	public void buildPageList()
	{
		Map	map = getWizardDataMap();
		buildPageList( map);
	}
	
	/**
	 * Clears the slots and scans "Page:1", "Page:2", … until a key is missing. Each TRUE flag
	 * loads the matching section page into the next free slot. For example, with flags TRUE,
	 * FALSE, TRUE, TRUE and the logo feature off, slots 0-2 get section pages 0, 2 and 3, and slot
	 * 3 gets the branding back page.
	 */
	public void buildPageList(Map map)
	{
		pageImages[0] = null;
		pageImages[1] = null;
		if ( isGreetingCard)
		{
			pageImages[2] = null;
			pageImages[3] = null;
			// Without the AddLogoToLastPage feature only three selected pages are taken and slot 3
			// is reserved for the logo back page; with it, a fourth selected page fills that slot.
			int maxPages = 3;
			if ( FeatureMap.getInstance().get("AddLogoToLastPage") )
			{
				maxPages = 4;
			}

			int i = 1;
			int	index = 0;
			Object val = map.get("Page:" + i);
			while (val != null && index < maxPages)
			{
				if ( val.equals(Boolean.TRUE) ) 
				{
					BufferedImage	image = getNicePageImage( i -1);
					// In the top-fold layout a selected fourth page is turned upside down,
					// matching the rotation getBackPage applies to the logo page in that layout.
					if (FeatureMap.getInstance().get("AddLogoToLastPage") && index == 3
							&& cardVPanel != null)
					{
						image = rotatePageImage(image);
					}
					pageImages[index++] = image;
				}
				val = map.get("Page:" + ++i);
			}
			// When the feature is on and fewer than four pages are selected, slot 3 stays null and
			// loadPage later shows a blank page there.
			if ( maxPages <= 3) pageImages[3] = getBackPage(false);  // get logo
			if ( cardPanel != null) cardPanel.setNumberOfPages(4);
			else cardVPanel.setNumberOfPages(4);  // include default front cover
		}
		else
		{
			int i = 1;
			int	index = 0;
			Object val = map.get("Page:" + i);
			// Non-greeting cards take at most the first two TRUE pages.
			while (val != null && index <= 1)
			{
				if ( val.equals(Boolean.TRUE) ) pageImages[index++] = getNicePageImage( i -1);
				val = map.get("Page:" + ++i);
			}
			if ( cardPanel != null) cardPanel.setNumberOfPages(2);
			else cardVPanel.setNumberOfPages(2);  // include default front cover
		}
	}

	/**
	 * Resolves the page through the tree's current selection. A selected Page is replaced by its
	 * parent section, and pageNum then indexes that section's children. Load errors are reported
	 * to ErrorHandler and give null.
	 */
	public BufferedImage getNicePageImage(int pageNum)
	{
		BufferedImage	image = null;
		
		// we will get the page from the selected section
		ProjectComponent pc = Builder.mainDialog.getProjTree().getSelectedNode().getNodeComponent();
		if (pc instanceof Page)
			pc = pc.getParent();
		ProjectComponent section = pc;
		Project project = ProjectUtils.getCurrentProject(pc);
		String path = project.projUtils.getProjectObjectFolder();
		Page	page = (Page)section.getSubComponents().get( pageNum );
		String pageImageF = page.getPropertyValue("pageimage");
		try
		{
			String	imgPath = path + File.separator + pageImageF;
			image = ImageToolKit.loadImage(imgPath, BufferedImage.TYPE_INT_RGB, false);  
		}
		catch( Exception ex)
		{
			ErrorHandler.handleError(ex);
		}
		return image;
	}
	
	/**
	 * Returns a white leaf the size of one page of the active panel, with the image scaled into it
	 * and rotated 180 degrees about its centre.
	 */
	protected BufferedImage rotatePageImage(BufferedImage image)
	{
		int w,h;
		if ( cardPanel != null)
		{
			w = cardPanel.getWidth()/2;
			h = cardPanel.getHeight();
		}
		else
		{
			w = cardVPanel.getWidth();
			h = cardVPanel.getHeight()/2;
		}
		
		BufferedImage	pageImage = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);  
		Graphics2D gfx = (Graphics2D)pageImage.getGraphics();
		gfx.setColor(Color.WHITE);
		gfx.fillRect(0,0,pageImage.getWidth(), pageImage.getHeight());
		
		AffineTransform	saveTransform= gfx.getTransform(); 
		// Rotating about the centre keeps the drawn image inside the leaf; the saved transform is
		// restored afterwards.
		gfx.rotate(Math.PI, pageImage.getWidth()/2, pageImage.getHeight() / 2);
		gfx.drawImage(image, 0,0, w, h, null);
		gfx.setTransform(saveTransform);

		return pageImage;
	}
	/**
	 * Builds the logo leaf: a white page sized like one leaf of the active panel, with the
	 * branding image drawn when the resource exists, otherwise left plain white.
	 */
	protected BufferedImage getBackPage( boolean isTrifold)
	{
		int w,h;
		if ( cardPanel != null)
		{
			w = cardPanel.getWidth()/2;
			h = cardPanel.getHeight();
		}
		else
		{
			w = cardVPanel.getWidth();
			h = cardVPanel.getHeight()/2;
		}
		BufferedImage	pageImage = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);  
		Graphics2D gfx = (Graphics2D)pageImage.getGraphics();
		gfx.setColor(Color.WHITE);
		gfx.fillRect(0,0,pageImage.getWidth(), pageImage.getHeight());
		
		AffineTransform savedTransform = gfx.getTransform();
		
		// Landscape non-trifold layouts fold at the top, so the back is drawn upside down;
		// everything drawn before the transform is restored is rotated.
		if (ProjectDefines.getAspectRatio() >= 1 && !isTrifold)
		{
			gfx.rotate(Math.PI, pageImage.getWidth() / 2, pageImage.getHeight() / 2);
		}
		URL url = this.getClass().getResource("/images/Toolbar/branding_print.png");
		if(url != null)
		{
			ImageIcon	icon = new ImageIcon(url);
			w = icon.getIconWidth();
			h = icon.getIconHeight();
			// The logo is limited to 90% of the leaf width with its proportions kept. For example,
			// a 300x100 logo on a 262-wide leaf becomes 236x79.
			if ( icon.getIconWidth() > pageImage.getWidth() * 0.9)
			{
				double	aspect = (double)h / w;
				w = Math.round((float)(pageImage.getWidth() * 0.9));
				h = Math.round((float)(w * aspect));
			}
			// The default place is the bottom-right corner with a 10-pixel margin.
			int x =  pageImage.getWidth() - w - 10;
			int y =  pageImage.getHeight() - h - 10;
			// For trifold the logo is cut to a third of its size and centred in the left third of
			// the leaf.
			if (isTrifold)
			{
				w = Math.round(0.33F * w);
				h = Math.round(0.33F * h);
				x = (pageImage.getWidth()/3 - w) / 2;
				y =  pageImage.getHeight() - h - 10;
			}
			gfx.drawImage(icon.getImage(), x ,y, w , h, null);
		}
		gfx.setTransform(savedTransform);
		return pageImage;
	}
	/**
	 * Returns a translucent copy of the cached image with everything outside the trim shape shaded
	 * and the trim outline drawn. It returns null for an empty slot and leaves pageImages
	 * untouched.
	 */
	protected Image drawPageWithCrop(int pageNo, ProjectCanvas.TrimArea option)
	{
		BufferedImage	image = pageImages[pageNo];
		if ( image == null) return null;
		
		int width = image.getWidth();
		int height = image.getHeight();
		BufferedImage	newImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);  
		Graphics2D gfx = newImg.createGraphics();
		
		gfx.drawImage(image, 0, 0, null);
		image = newImg;
		
		int w = width;
		int h = height;
		Dimension printSize = ProjectDefines.getMaxPrintSize();
		// an eighth of an inch at 300 dpi, scaled to the preview image
		float	oneEighth = (((float)(w) / printSize.width) * 300.0F) * 0.125F;
		width =  width -  Math.round(2* oneEighth);
		height = height - Math.round(2* oneEighth);
		
		Shape	r;
		if (option == ProjectCanvas.TrimArea.cropTag)
		{
			r = new Rectangle2D.Double((w - width)/2, (h- height)/2, width, height);
			Area	area = new Area(r);
			
			// The hole has a diameter of one quarter inch, and its top-left corner is three
			// eighths of an inch from the page edges.
			double x = oneEighth * 3;  // punch hole X
			double y = x; 				  // punch hole Y
	        
			// second page is flipped so we switch punched corners
			if (pageNo % 2 != 0)
			{
				// Odd pages are flipped, so the hole moves to the bottom edge in the top-fold
				// layout and to the right edge in the side-by-side layout.
				if ( cardVPanel != null) y = h - (y + (oneEighth * 2));
				else x = w - (x + (oneEighth * 2));
			}
	        
	        Area	hole = new Area(new Ellipse2D.Double(x,y,(oneEighth * 2.0F),(oneEighth * 2.0F)));
	        area.subtract(hole);
	        r = area;
		}
		else if ( option == ProjectCanvas.TrimArea.trifold)
		{
			double x = (w - width)/2.0;
			double y = (h- height)/2.0;
			
			// Three equal panels with 3-pixel gaps; the 6 pixels for the two gaps are taken off
			// before dividing, and integer division may drop up to 2 pixels.
			Rectangle2D.Double rr = new Rectangle2D.Double(x, y, (width-6)/3, height);
			Area	area = new Area(rr);
			
			rr.x += rr.width + 3;
			area.add( new Area(rr));
			rr.x += rr.width + 3;
			area.add( new Area(rr));
			
			r = area;
		}
		else if(option == ProjectCanvas.TrimArea.cropCover) 
		{
			// Covers are cut a further five quarter inches in each dimension, so each side ends up
			// three quarters of an inch inside the edge.
			width = width - Math.round(5 * (2* oneEighth));
			height = height - Math.round(5 * (2* oneEighth));
			r = new Rectangle2D.Double((w - width)/2, (h- height)/2, width, height);
		}
		else   // postcard 
		{
			r = new Rectangle2D.Double((w - width)/2, (h- height)/2, width, height);
		}
		
		// The shade is the whole page minus the trim shape, so cut-outs such as the tag hole and
		// trifold gaps are shaded too.
		Area	area = new Area(new Rectangle(w, h));
		area.subtract(new Area(r));
		gfx.setColor(new Color(100,100,100,100)); 
		gfx.fill(area);
		
		gfx.setColor(new Color(10,10,10,100)); 
		gfx.draw(r);

        return image;
	}
    /**
     * Title under which the wizard lists this page.
     */
    public static String getDescription()
    {
        return "Card Preview";
    }
}
