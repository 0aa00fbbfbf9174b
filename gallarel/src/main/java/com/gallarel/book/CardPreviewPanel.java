/*
 * Builds a popup that previews a card project as a flippable book of rendered page images.
 * Construction reads the selected project, works out how many pages the card format allows, and
 * may ask the user to pick pages in a modal chooser. It then loads those pages into fixed slots,
 * adding a white branded back page or blank filler where needed. The book widget reads the slots
 * lazily while it renders. Two animators grow the popup from zero size into a fade layer and
 * shrink it back out, and the bleed checkbox reloads the slots with or without a trim overlay.
 */
package com.gallarel.book;

import com.gallarel.dlog.DialogHeaderPanel;
import com.gallarel.dlog.PageSelectionPanel;
import com.gallarel.dlog.WizardDialogInterface;
import com.gallarel.dlog.WizardDialogInterfaceImpl;
import com.gallarel.framework.Builder;
import com.gallarel.framework.LookAndFeelInterface;
import com.gallarel.framework.ui.FadePanel;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.PopupTitleLabel;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.ProjectCanvas;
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
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTargetAdapter;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.JXPanel;

public class CardPreviewPanel extends JXPanel {
	/**
	 * Look-and-feel values injected by key from the gallery popup theme; createPanel injects them
	 * before anything reads them.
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
	 * When true, the bleed-area checkbox is added to the button row; otherwise it is created but
	 * never shown.
	 */
	@InjectedResource(key="Preview.showTrimGuid")
	protected boolean showTrimCheck;
	
	/**
	 * Grows the popup from zero to its preferred size; the hide animator runs its fraction from 1
	 * back to 0 to shrink it.
	 */
	public Animator showPopupAnimation;
	protected Animator hidePopupAnimation;
	
	protected JBookVPanel bookVPanel;
	protected JLabel upArrow;
	protected JLabel downArrow;
	/**
	 * Despite the name, this is the Close button; it only starts the hide animation.
	 */
	protected JButton openButton; // not open but close button
	
	protected JCheckBox showTrimGuideCB;
	/**
	 * Popup content size in pixels; each book page is drawn at pWidth by (pHeight-20)/2.
	 */
	protected int pWidth;
	protected int pHeight;
	/**
	 * Starts as the number of pages to show, then becomes the fixed slot count (4, or 2 for
	 * postcards) once pages are loaded.
	 */
	protected int pageCount;
	
	/**
	 * Slot images in book order: user pages first, then a back page or white filler.
	 */
	protected BufferedImage[] pageImages;
	/**
	 * One-based page numbers, in display order, of the project pages shown; readPages subtracts 1
	 * to index the page list.
	 */
	protected int[] choosenPages;
	
	/**
	 * Selects the overlay shape drawPageWithCrop uses; createPanel changes it from the max print
	 * size.
	 */
	protected ProjectCanvas.TrimArea postcardType = ProjectCanvas.TrimArea.cropCard;	

	/**
	 * Set when the user cancels or makes an invalid page choice. createPanel then returns early
	 * without adding the book, arrows or buttons, so callers should check this after construction.
	 */
	public boolean canceled = false;
	
	public CardPreviewPanel(){
		super(new BorderLayout());
		// For example, a content pane 710 high gives pHeight 600. Two stacked pages at aspect
		// ratio 1.5 give pWidth 300 * 1.5 = 450.
		pHeight = Builder.mainDialog.getFrame().getContentPane().getHeight() - 110;
		pWidth = (int) ((pHeight/2) * ProjectDefines.getAspectRatio());
		createPanel();

		// The popup grows to 60 pixels larger than the content in each direction, leaving room for
		// the border, title and side arrows.
		showPopupAnimation = new Animator(1000, new ShowPopupTimingTarget(new Dimension(pWidth+60, pHeight + 60)));
		showPopupAnimation.setAcceleration(0.2f);
		showPopupAnimation.setDeceleration(0.4f);
		
		hidePopupAnimation = new Animator(600, new HidePopupTimingTarget());
		// Starting at fraction 1.0 and running backward makes timingEvent receive fractions
		// falling from 1 to 0, so the popup shrinks.
		hidePopupAnimation.setStartFraction(1.0f);
		hidePopupAnimation.setStartDirection(Animator.Direction.BACKWARD);
		hidePopupAnimation.setAcceleration(0.4f);
		hidePopupAnimation.setDeceleration(0.2f);
		
	}
	
	public CardPreviewPanel(Boolean horizontal){
		super(new BorderLayout());
	}
	
	private void createPanel(){
		// Injection must happen first, because the opacity check and painter below read the
		// injected fields.
		ResourceInjector.get().inject(true, this);
		
		setSize(0, 0);
		// A large corner radius needs a non-opaque panel so the area outside the rounded corners
		// shows through.
		if (popupRoundness > 5){
			setOpaque(false);
		}

		LookAndFeelInterface lookAndFeel = Builder.mainDialog.
				getLookAndFeel();
		setBackgroundPainter(lookAndFeel.getPopupPanelPainter(
				popupRounded, popupRoundness, popupBackground, 
				popupBorderColor, popupBorderWidth));
		
		PopupTitleLabel popupTitle = new PopupTitleLabel(Res.get("CardPreviewTitle"));
		popupTitle.setTextColor(popupTitleTextColor);
		popupTitle.setTextHighlight(popupTitleTextHighlight);
		popupTitle.setFont(popupTitleFont);
		popupTitle.setBorder(BorderFactory.createEmptyBorder(3,20,0,0));
		add(popupTitle, BorderLayout.NORTH);

		ProjectComponent pc = Builder.mainDialog.getProjTree().getSelectedNode().getNodeComponent();
		// A selected page stands for its card, so the parent is used and its subcomponents are the
		// card's pages.
		if( pc instanceof Page) pc = pc.getParent();
		Project project = ProjectUtils.getCurrentProject(pc);
		ProjectDefines.ProjectType type = ProjectDefines.ProjectType.CARD;
		String sType = Builder.mainDialog.getCommander().project.getPropertyValue("projectType");
		// The project's projectType property overrides the CARD default. An unknown name makes
		// valueOf throw an IllegalArgumentException.
		if( sType != null) type = ProjectDefines.ProjectType.valueOf(sType); 

		bookVPanel = new JBookVPanel(){
			protected Image loadPage(int index) {
				// Slots are filled before setPages, so loadPage only creates a blank for a slot
				// that is still empty when the book asks for it.
				if( pageLocation == null) return null;
				
				if( pageImages[index] == null)
					pageImages[index] = getBlankPage(index);

				return pageImages[index];
			}
		};

		String dir = project.projUtils.getProjectObjectFolder();
		int subSize = pc.getSubComponents().size();
		pageCount = subSize;
		
		//In postcard case I need to show only 2 pages - front and back 
		//Default case for folded card is 3 pages because the back page is always system and not user defined
		int max = 3;		
		// The logo feature raises the folded-card limit from 3 to 4 user pages. A postcard resets
		// the limit to 2 whatever the feature says.
		if(FeatureMap.getInstance().get("AddLogoToLastPage")) max++;
		if( type == ProjectDefines.ProjectType.POSTCARD) max = 2; 
		
		//For page trimming type chooser
		Dimension size = ProjectDefines.getMaxPrintSize();
		// These four max print sizes are treated as trifold formats: one user page, drawn with a
		// three-panel overlay. The two sizes on the next branch select the tag overlay with a
		// punched hole.
		if( ( size.width == 3600 && size.height == 2775) || 
				(size.width == 4500 && size.height == 2100) ||
				(size.width == 3150 && size.height == 1462) ||
				(size.width == 4387 && size.height == 1050)){
			postcardType = ProjectCanvas.TrimArea.trifold;
			max = 1; //each page will have 3 images
		}else if( ( size.width == 975 && size.height == 975) || (size.width == 750 && size.height == 1275)){
			postcardType = ProjectCanvas.TrimArea.cropTag;
		}
		
		//Check if needs choose the pages if subSize > max
		if( subSize > max){
			String headText = Res.get("preview.card.header.pages");
			if( max == 2 ) headText = Res.get("preview.postcard.header.pages");
			else if(max == 1 ) headText = Res.get("preview.trifold.header.pages");
			
			// The chooser is modal, so setVisible blocks until OK or Cancel hides it.
			PageChooser chooser = new PageChooser(Builder.mainDialog.getFrame(), max, headText);
			chooser.setVisible(true);
			choosenPages = chooser.pagesSelectionPanel.getSelectedPageNumbers();
			
			// Closing the chooser without OK leaves okSelected false, so it counts as a cancel
			// just like an empty or oversized selection.
			if( !chooser.okSelected || choosenPages == null || choosenPages.length == 0 || choosenPages.length > max){ // Canceled
				canceled = true;
				return;
			}
			pageCount = choosenPages.length;// it could be less then max
			
		}else {
			choosenPages = new int[ pageCount];
			for( int i=0;i<pageCount;i++) choosenPages[i] = i+1;
		}
		
		//Load choosen pages from folder
		if( type != ProjectDefines.ProjectType.POSTCARD){
			pageImages = new BufferedImage[4];//Max four pages
			// pageCount still holds the number of chosen pages here, which limits how many slots
			// readPages fills from disk.
			readPages( postcardType);
			// With a limit of 3 or 1, the fourth slot is always replaced by the branded back page.
			// Only with the logo feature (limit 4) can a user page stay in slot 3.
			if( max != 4) 
				pageImages[3] = getBackPage();
			pageCount = 4; //Should be always four pages		
		} else { // to read Postcard front and back pages only
			pageImages = new BufferedImage[2];
			readPages( postcardType);
			pageCount = 2; //Should be always two pages		
		}

		// The book gets the last slot index, not the count: 4 slots give 3.
		bookVPanel.setPages(dir, "", "png", pageCount-1, pWidth, (pHeight-20)/2);
		bookVPanel.setMargins(10, 10);
		bookVPanel.setOpaque(false);
		bookVPanel.setAnimationSpeed(50);
		// The book starts at index -1, which is the lower bound the up arrow checks before
		// stepping back.
		bookVPanel.setTopPageIndex(-1);
		
		add(bookVPanel, BorderLayout.CENTER);
		 
		ImageIcon icon = new ImageIcon(getClass().getResource("/images/dlg/uparrow32.png"));
		upArrow = new JLabel(icon); 
		icon = new ImageIcon(getClass().getResource("/images/dlg/downarrow32.png"));
		downArrow = new JLabel(icon);
		
		// The arrows sit 3 pixels above and below the vertical centre. Both are sized from the
		// down-arrow icon, because icon was reassigned before these calls.
		upArrow.setBounds(0, pHeight/2 - icon.getIconHeight() - 3, icon.getIconWidth(), icon.getIconHeight());
		downArrow.setBounds(0, pHeight/2 + 3, icon.getIconWidth(), icon.getIconHeight());
		
		JPanel sidePanel = new JPanel();
		sidePanel.setLayout(null);
		sidePanel.setPreferredSize(new Dimension(38, pHeight));
		sidePanel.setOpaque(false);
		sidePanel.setBorder(BorderFactory.createEmptyBorder(0,0,10,10));
		sidePanel.add(upArrow);
		sidePanel.add(downArrow);
		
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
			public void actionPerformed(ActionEvent e) {
				// Drawing the overlay changes slot images in place, so toggling reloads every page
				// from disk. Turning the box off then gives plain images again.
				readPages(postcardType);
				// Setting the current index again makes the book refresh its displayed pages from
				// the reloaded slots.
				bookVPanel.setTopPageIndex( bookVPanel.getTopPageIndex());
				bookVPanel.repaint();
			}
		});
		
		Box buttonPanel = Box.createHorizontalBox();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0,4,10,10));
		if(showTrimCheck) buttonPanel.add(showTrimGuideCB);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(openButton);
		
		add(buttonPanel, BorderLayout.SOUTH);
		add(sidePanel, BorderLayout.EAST);
		
		MouseAdapter arrowListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if( e.getSource() == downArrow){
					// With 4 slots, down steps forward only while the top index is below 3, and up
					// steps back only while it is 0 or more.
					if( bookVPanel.getTopPageIndex() < pageCount-1)
						bookVPanel.nextPage();
				}
				else if ( e.getSource() == upArrow){
					if( bookVPanel.getTopPageIndex() >= 0)
						bookVPanel.previousPage();
				}
			}
		};
		upArrow.addMouseListener(arrowListener);
		downArrow.addMouseListener(arrowListener);
	}
	
	/**
	 * Hides or shows every direct child. The animators hide them while the size changes and show
	 * them again when the show animation ends.
	 */
	protected void setPopupChildrenVisible(boolean visible) {
		Component[] components = getComponents();
		for (Component component : components) {
			component.setVisible(visible);
		}
	}
	
	protected void handleSelection() {
		hidePopupAnimation.start();
	}
	
	/**
	 * Refills every slot from scratch, in order. The first slots get chosen pages loaded from the
	 * project folder, the fourth slot of a four-slot array gets the back page, and any other slot
	 * gets white canvas. A page that fails to load is reported and left null, and loadPage fills
	 * that slot with a blank later.
	 */
	protected void readPages( ProjectCanvas.TrimArea option){
		ProjectComponent pc = Builder.mainDialog.getProjTree().getSelectedNode().getNodeComponent();		
		if( pc instanceof Page) pc = pc.getParent();
		Project project = ProjectUtils.getCurrentProject(pc);
		
		String dir = project.projUtils.getProjectObjectFolder();
		//Read pages from folder based on choosen pages array
		int max = pageImages.length;
		for( int i=0;i<max;i++){
			pageImages[i] = null;
			
			if( i < pageCount && i < choosenPages.length){
				Page page = (Page) pc.getSubComponents().get(choosenPages[i]-1);
				String pageImage = page.getPropertyValue("pageimage");
				try {
					pageImages[i] = ImageToolKit.loadImage(dir+File.separator+pageImage, BufferedImage.TYPE_INT_ARGB, false);
					// The last slot's page is turned upside down when the book exists, so a page
					// shown in that slot appears rotated by half a turn.
					if(i == max-1 && bookVPanel != null) pageImages[i] = rotatePageImage(pageImages[i]);
					// The overlay is drawn after the rotation, so its hole position is computed in
					// the rotated image.
					if(showTrimGuideCB != null && showTrimGuideCB.isSelected()){
						drawPageWithCrop(i, option);
					}
				} catch (Exception ex) {
					pageImages[i] = null;
					ErrorHandler.handleError(ex);
				}
			}else
				if(max == 4 && i == 3)
					pageImages[i] = getBackPage();
				else
					pageImages[i] = getBlankPage();
		}
			
	}
	
	protected BufferedImage getBlankPage(){
		// A full-canvas white page with no alpha, used to fill slots that have no user page.
		BufferedImage pageImage = new BufferedImage(ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight, BufferedImage.TYPE_3BYTE_BGR);		
		Graphics2D gfx = (Graphics2D)pageImage.getGraphics();
		gfx.setColor(Color.WHITE);
		gfx.fillRect(0, 0, pageImage.getWidth(), pageImage.getHeight());
		return pageImage;
	}

	/**
	 * Builds a white page at book-page size with the branding image drawn in a half-turned frame.
	 * The image is drawn 10 pixels from the bottom-right corner before the rotation, so it lands
	 * near the top-left. An image wider than 70% of the page is scaled down with its aspect kept.
	 * For example, a 400x100 image on a 300-wide page becomes 210 by round(52.5) = 53 and is drawn
	 * at x = 300 - 210 - 10 = 80.
	 */
	protected BufferedImage getBackPage(){
		BufferedImage pageImage = new BufferedImage(pWidth, pHeight/2, BufferedImage.TYPE_3BYTE_BGR);		
		Graphics2D gfx = (Graphics2D)pageImage.getGraphics();
		gfx.setColor(Color.WHITE);
		gfx.fillRect(0, 0, pageImage.getWidth(), pageImage.getHeight());
		
		AffineTransform saveTransform = gfx.getTransform();
		gfx.rotate(Math.PI, pageImage.getWidth()/2, pageImage.getHeight()/2);
		URL url = getClass().getResource("/images/Toolbar/branding_print.png");
		if( url != null){
			ImageIcon icon = new ImageIcon( url);
			int w = icon.getIconWidth();
			int h = icon.getIconHeight();
			if ( w > pageImage.getWidth() * 0.7){
				double aspect = (double) h / w;
				w = Math.round((float) (pageImage.getWidth() * 0.7));
				h = Math.round((float) (w * aspect));
			}
			int x = pageImage.getWidth() - w - 10;
			int y = pageImage.getHeight() - h - 10;
			gfx.drawImage(icon.getImage(), x, y, w, h, null);
		}
		
		gfx.setTransform(saveTransform);
		return pageImage;
	}
	
	/**
	 * Returns a copy turned half a turn about its centre. The copy has no alpha channel, so
	 * transparent areas come out white.
	 */
	protected BufferedImage rotatePageImage( BufferedImage image){
		int w = image.getWidth();
		int h = image.getHeight();
		BufferedImage pageImage = new BufferedImage( w, h, BufferedImage.TYPE_3BYTE_BGR);		
		Graphics2D gfx = (Graphics2D)pageImage.getGraphics();
		gfx.setColor(Color.WHITE);
		gfx.fillRect(0, 0, pageImage.getWidth(), pageImage.getHeight());
		
		AffineTransform saveTransform = gfx.getTransform();
		gfx.rotate(Math.PI, pageImage.getWidth()/2, pageImage.getHeight()/2);
		gfx.drawImage(image, 0, 0, w, h, null);
	
		gfx.setTransform(saveTransform);
		return pageImage;
	}
	
	/**
	 * Shades everything outside the trim shape in translucent grey and outlines the shape, drawing
	 * directly onto the slot image. The bleed margin is 1/8 inch at 300 dpi, scaled to the image's
	 * share of the max print width. For example, a 1200-wide image with a max print width of 3600
	 * gives 1200/3600 * 37.5 = 12.5 pixels. The width and height each shrink by round(25) = 25,
	 * and the inset becomes 25/2 = 12 after integer division.
	 */
	protected void drawPageWithCrop( int pageNo, ProjectCanvas.TrimArea option){
		BufferedImage image = pageImages[pageNo];
		if( image != null){
			Graphics2D gfx = (Graphics2D) image.getGraphics();
			
			int width = image.getWidth();
			int height = image.getHeight();
			int w = width;
			int h = height;
			
			Dimension size = ProjectDefines.getMaxPrintSize();			
			float oneEighth = ((float)w / size.width) * 300f * 0.125f ; //1/8"
			
			width -= (Math.round(oneEighth * 2f)); //1/8" for bleed area
			height -= (Math.round(oneEighth * 2f));
			
			Shape inside;
			// The tag shape cuts a circular hole whose diameter is two bleed margins, set 3
			// margins in from the corner. On odd slots the hole moves to the bottom edge when the
			// book exists, and to the right edge when it does not.
			if( option == ProjectCanvas.TrimArea.cropTag ){
				inside = new Rectangle2D.Double((w-width)/2, (h-height)/2, width, height);
				Area area = new Area( inside);
				
				double x = oneEighth*3f;
				double y = oneEighth*3f;
				if( pageNo%2 != 0) {
					//not first page then move circle to the right upper or bottom if front
					if(bookVPanel != null) 
						//back page if bookVPanel available( front page )
						y = h - (y + (oneEighth * 2f));
					else x = w - (x + (oneEighth * 2f));
				}
				Area hole = new Area( new Ellipse2D.Double(x, y, (oneEighth * 2f), (oneEighth * 2f))); 
				area.subtract( hole);
				inside = area;
				
			}else if(option == ProjectCanvas.TrimArea.trifold){
				double x = (w-width)/2.0;
				double y = (h-height)/2.0;
				Rectangle2D.Double out = new Rectangle2D.Double(x, y, (width-6)/3, height);
				Area area = new Area(out);
				out.x += out.width + 3.0;
				area.add( new Area(out));
				out.x += out.width + 3.0;
				area.add( new Area(out));
				inside = area;
				
			}else if(option == ProjectCanvas.TrimArea.cropCover){
				// The cover shape shrinks by five more double margins on each axis. With a
				// 12.5-pixel margin that is round(125) = 125 pixels beyond the bleed.
				width -= (Math.round(oneEighth * 2f * 5f)); 
				height -= (Math.round(oneEighth * 2f *5f));
				
				inside = new Rectangle2D.Double((w-width)/2, (h-height)/2, width, height);
				
			}else
				inside = new Rectangle2D.Double((w-width)/2, (h-height)/2, width, height);
			
			//fill trimmed area with rect of 1/8"
			Area area = new Area( new Rectangle(w,h));
			// Subtracting the inside shape from the full-image rectangle leaves only the bleed and
			// trim border, so only that border is shaded.
			area.subtract( new Area( inside));
			gfx.setColor(new Color(100, 100, 100, 100));
			gfx.fill( area);
			gfx.setColor( new Color(10, 10, 10, 100));
			//draw inner trimmed border
			gfx.draw( inside);
		}
	}
	
	/**
	 * Modal page picker. Its OK button is enabled only while between 1 and maxAllowed pages are
	 * selected, and okSelected records whether OK closed it.
	 */
	public class PageChooser extends JDialog implements ActionListener {

		private JButton cancelButton;
		private JButton okButton;
		protected PageSelectionPanel pagesSelectionPanel;
		private WizardDialogInterface wizardInterface;
		
		public boolean okSelected = false;
		private int maxAllowed = 3;
		
		public PageChooser(Frame frame, int max, String headerText) {
			super(frame);
			setModal(true);
			setResizable(false);
			maxAllowed = max;

			injectResources();
			
			//Set the title and the image
			DialogHeaderPanel header = new DialogHeaderPanel(Res.get("preview.card.title.pages"),
					headerText, new ImageIcon(getClass().getResource("/images/dlg/share-card.png")) );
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

			// The wizard interface controls the OK button as its "next" button and starts it
			// disabled until a valid selection exists.
			wizardInterface = new WizardDialogInterfaceImpl(okButton, (AbstractButton[]) null);
			wizardInterface.setNextEnabled(false);
			
			JPanel pagesPanel = new JPanel(new BorderLayout());
			pagesSelectionPanel = new PageSelectionPanel(wizardInterface);
			pagesSelectionPanel.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					int selectionCount = pagesSelectionPanel.getSelectionCount();
					// Each selection change checks the count again. With a limit of 2, selecting
					// three pages disables OK until one is removed.
					wizardInterface.setNextEnabled(selectionCount > 0 && selectionCount <= maxAllowed);
				}
			});
			pagesPanel.add(pagesSelectionPanel,BorderLayout.CENTER);
			getContentPane().add(pagesPanel, BorderLayout.CENTER);

			new SetDialogDefault(this, okButton);

			pack();
			setLocationRelativeTo(getParent());
		}
		
		private void injectResources() {
			ResourceInjector.get().inject(this);
		}
		
		public void actionPerformed( ActionEvent evt){
			if ( evt.getSource().equals(okButton)){
				okSelected = true;
				setVisible(false);
			}else if (evt.getSource().equals(cancelButton)){
				setVisible(false);
			}
		}
		
	}

	protected  class ShowPopupTimingTarget extends TimingTargetAdapter {
		Dimension preferredSize;

		public ShowPopupTimingTarget(Dimension dim) {
			preferredSize = dim;
		}

		public void timingEvent(float fraction) {
			Dimension size = new Dimension();

			size.width = Math.round(preferredSize.width * fraction);
			size.height = Math.round(preferredSize.height * fraction);

			setSize(size);
			repaint();
		}

		/**
		 * Places the popup at (115, 15), or at x 15 if the full width would pass the frame's right
		 * edge. It then moves it down by the menu bar height, and by at least 15 on Windows. The
		 * popup starts at zero size inside a new fade panel that is given the hide animator.
		 */
		public void begin() {
			setPopupChildrenVisible(false);
			Point pLoc = new Point(115, 15);
			JFrame frame = Builder.mainDialog.getFrame();
			if (pLoc.x + preferredSize.width > frame.getWidth()) {
				pLoc.x = 15;
			}
			int offset = Utility.isWindowsOS() ? 15 : 0;
			offset = Math.max(frame.getJMenuBar().getHeight(), offset);
			pLoc.y += offset;

			setBounds(pLoc.x, pLoc.y, 0, 0);
			
			FadePanel fadePanel = new FadePanel();
			fadePanel.setVisible(true);
			fadePanel.setAnimator(hidePopupAnimation);
			fadePanel.add(CardPreviewPanel.this);
		}

		/**
		 * Children are shown only after the final size is reached, and validate lays them out at
		 * that size.
		 */
		public void end() {
			setPopupChildrenVisible(true);
			validate();
		}
	}

	protected class HidePopupTimingTarget extends TimingTargetAdapter {
		private Dimension preferredSize;

		public void timingEvent(float fraction) {
			Dimension size = new Dimension();
			size.width = Math.round(preferredSize.width * fraction);
			size.height = Math.round(preferredSize.height * fraction);
			setSize(size);
			repaint();
		}

		/**
		 * Captures the current size so each frame can scale it by the falling fraction.
		 */
		public void begin() {
			preferredSize = getSize();
			setPopupChildrenVisible(false);
		}

		/**
		 * Detaches the popup from every fade panel in the fade layer above the main canvas, which
		 * removes it from view.
		 */
		public void end() {
			JLayeredPane layeredPane = JLayeredPane.getLayeredPaneAbove(
					Builder.mainDialog.getCanvas());
			Component[] components = layeredPane.getComponentsInLayer(
					FadePanel.FADE_LAYER);
			for (Component component : components) {
				((FadePanel) component).remove(CardPreviewPanel.this);
			}
		}
	}
}
