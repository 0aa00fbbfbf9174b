/*
 * Builds a wizard page where the user names the project, picks a print quantity, and sees a price
 * with a two-page spread preview of the pages chosen earlier in the wizard. Quantity changes go
 * through stateChanged, which multiplies itemPrice by the spinner value and writes the result into
 * priceField. buildPageArray reads the Page:N flags from the wizard data map and loads and scales
 * each chosen page image into pageArray. The anonymous preview panel then pulls pages from
 * pageArray by index, shading a bleed border when the checkbox is ticked. pWidth and pHeight size
 * every scaled image, so jbInit sets them before the first buildPageArray call.
 */
package com.gallarel.dlog.wizard;

import com.gallarel.book.JBookPanel;
import com.gallarel.framework.Builder;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.InvalidCharacterKeyAdapter;
import com.gallarel.util.ProjectDefines;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PrintOptions extends SRWizardPage implements ChangeListener, ActionListener
{
    /**
     * buildPageArray and addBoardbookPage create only PAGE entries; the subclass's crop drawing
     * skips any entry of another type.
     */
    public enum PageType {PAGE, COVER, ENDSHEET, LOGOSHEET, BLANK};

    protected JLabel panelMessage = new JLabel();
    protected JLabel nameLbl = new JLabel();
    protected JTextField nameFld = new JTextField();
    protected JLabel quantityLbl = new JLabel();
    protected JSpinner quantity;
    protected JLabel priceLbl = new JLabel();
    protected JLabel priceField = new JLabel();
    protected JLabel bulkMessageLbl = new JLabel();
    protected JBookPanel previewPanel;
    protected JCheckBox showGuideCB;
    protected JLabel leftArrow;
    protected JLabel rightArrow;
    /**
     * Width of the whole two-page spread in pixels, so one page is pWidth/2 wide; pHeight is the
     * height of one page.
     */
    protected int pWidth;
    protected int pHeight;
    /**
     * Holds the preview pages in display order; loadPage indexes into it directly, so its size
     * decides how many pages the preview can show.
     */
    protected ArrayList<PageImage> pageArray = new ArrayList<PageImage>();

    /**
     * Unit price used in stateChanged; setItemPrice replaces it, and validateContents refuses to
     * continue while it is zero or negative.
     */
    private double itemPrice = 1.59;
    /**
     * Uses the default locale's currency format, so 1.59 times 3 shows as 4.77 with that locale's
     * symbol.
     */
    private NumberFormat format = NumberFormat.getCurrencyInstance();

    /** Construct the panel */
    public PrintOptions()  {
        try {
            setWizardPageBackgroundColor(Color.WHITE);
            jbInit();
        }
        catch(Exception ex) {
            ErrorHandler.handleError(ex);
        }
        // Fills priceField for the spinner's initial value of 1 as soon as the page is built.
        stateChanged(null);
    }

    /** Component initialization */
    private void jbInit() throws Exception {
        setLayout(null);
        // The project and its file name come from the main dialog's commander, so a project must
        // be open before this page is built.
        Project project = Builder.mainDialog.getCommander().getProject();
        String projectName = Builder.mainDialog.getCommander().projectFile.getName();
        projectName = FileUtils.getFileNameExtensionRemoved(projectName);

        panelMessage = new JLabel("<html>Choose the quantity you want printed. The price will be calculated below.");
        panelMessage.setBounds(40,10,490,30);
        panelMessage.setFont(headerFont);

        bulkMessageLbl.setText("This project qualifies for bulk pricing: save more when you buy more.");
        bulkMessageLbl.setBounds(40,40,490,16);
        bulkMessageLbl.setFont(headerFont);

        nameLbl.setText("Project Name:");
        nameLbl.setHorizontalAlignment(SwingConstants.RIGHT);
        nameLbl.setBounds(24,82,130,16);
        nameLbl.setFont(headerFont);

        nameFld.setBounds(164,76,250,30);
        nameFld.setFont(headerFont);
        nameFld.setName("ProjectName");
        // The key listener is given the field itself so it can act on the characters typed into
        // the project name.
        nameFld.addKeyListener(new InvalidCharacterKeyAdapter(nameFld));
        nameFld.setText(projectName);

        quantityLbl.setText("Quantity:");
        quantityLbl.setHorizontalAlignment(SwingConstants.RIGHT);
        quantityLbl.setBounds(365,192,80,16);
        quantityLbl.setFont(headerFont);

        // Starts at 1 and allows 1 to 1000 in steps of 1, so validateContents' lower bound
        // normally holds already.
        quantity = new JSpinner(new SpinnerNumberModel(1, 1, 1000, 1));
        quantity.setBounds(455,188,67,24);
        quantity.setName("PrintQuantity");
        quantity.addChangeListener(this);

        priceLbl.setText("Merchandise Price:");
        priceLbl.setHorizontalAlignment(SwingConstants.RIGHT);
        priceLbl.setBounds(315,228,130,16);
        priceLbl.setFont(headerFont);

        priceField.setText("$0.00");
        priceField.setHorizontalAlignment(SwingConstants.CENTER);
        priceField.setBounds(458,226,90,20);
        priceField.setFont(headerFont);
        priceField.setBorder(BorderFactory.createLineBorder(Color.GRAY));

        add(panelMessage);
        add(bulkMessageLbl);
        add(nameLbl);
        add(nameFld);
        add(quantityLbl);
        add(quantity);
        add(priceLbl);
        add(priceField);

        // Passed to setPages as the folder the preview panel reads its png files from.
        String dir = project.projUtils.getProjectObjectFolder();
        double aspect = ProjectDefines.getAspectRatio();
        Dimension size = ProjectDefines.getMaxPrintSize();
        // board book spreads are split into two square pages
        if (size.width == 4725 && size.height == 2400) aspect = 1.0;
        // Fits the spread into at most 350 by 142 pixels. With aspect 1.0, pHeight is 175/1.0 =
        // 175, which exceeds 142, so pHeight becomes 142 and pWidth (int)(142*1.0*2) = 284.
        pWidth = 350;
        pHeight = (int) ((pWidth/2)/aspect);
        if (pHeight > 142) {
            pHeight = 142;
            pWidth = (int) (pHeight*aspect*2);
        }
        // Must run after pWidth and pHeight are final, because getPageImage and addBoardbookPage
        // scale to pWidth/2 by pHeight.
        buildPageArray();
        previewPanel =  new JBookPanel() {
            // Returns null for indexes outside pageArray or when no page location is set. It falls
            // back to getBlankPage for a null image, and with the checkbox ticked it returns a
            // shaded copy, keeping the stored image unchanged.
            protected Image loadPage(int index) {
                if (pageLocation == null || index < 0 || index >= pageArray.size())
                    return null;
                if (pageArray.get(index).image == null) return getBlankPage(index);
                Image image = pageArray.get(index).image;
                if (showGuideCB.isSelected()) {
                    Image edged = drawPageWithCrop(image, index);
                    if (edged != null) image = edged;
                }
                return image;
            }
        };
        int panelY = 250;
        // The count passed is the last valid index, pageArray.size()-1, and each page cell is half
        // the spread wide.
        previewPanel.setPages(dir, "", "png", pageArray.size()-1, pWidth/2, pHeight);
        previewPanel.setMargins(10,1);
        // Index -1 is the lowest value the arrows can reach, because the left arrow only steps
        // back while the left index is 0 or more.
        previewPanel.setLeftPageIndex(-1);
        previewPanel.setBackground(new Color(255,255,255,0));
        // The panel is 20 pixels larger than the spread in each direction to leave room for the
        // margins set above.
        previewPanel.setBounds(55,panelY,pWidth+20,pHeight+20);

        ImageIcon icon = new ImageIcon(this.getClass().getResource("/images/dlg/leftarrow.png"));
        leftArrow = new JLabel(icon);
        icon = new ImageIcon(this.getClass().getResource("/images/dlg/rightarrow.png"));
        rightArrow = new JLabel(icon);
        Rectangle preview = previewPanel.getBounds();
        // The left arrow ends at the spread's centre and the right arrow starts 2 pixels past it.
        // Both sit 4 pixels above the panel's lower edge, so they overlap its margin slightly.
        leftArrow.setBounds(preview.x+pWidth/2-icon.getIconWidth(), preview.y+preview.height-4, icon.getIconWidth(), icon.getIconHeight());
        rightArrow.setBounds(preview.x+pWidth/2+2, preview.y+preview.height-4, icon.getIconWidth(), icon.getIconHeight());

        showGuideCB = new JCheckBox("Show Bleed Area");
        showGuideCB.setBounds(70+pWidth,panelY+pHeight-14,135,24);
        showGuideCB.setFocusable(false);
        showGuideCB.addActionListener(this);

        add(previewPanel);
        add(showGuideCB);
        add(leftArrow);
        add(rightArrow);

        MouseAdapter arrowListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                // Forward steps stop once the left index reaches the last pageArray index, and
                // backward steps stop below 0.
                if (event.getSource() == rightArrow) {
                    if (previewPanel.getLeftPageIndex() < pageArray.size()-1)
                        previewPanel.nextPage();
                }
                else if (event.getSource() == leftArrow) {
                    if (previewPanel.getLeftPageIndex() >= 0)
                        previewPanel.previousPage();
                }
            }
        };
        leftArrow.addMouseListener(arrowListener);
        rightArrow.addMouseListener(arrowListener);
    }

    /**
     * Also stores the price under the itemPrice key in the wizard data so later steps can read it,
     * then recomputes the shown total.
     */
    public void setItemPrice(float value) {
        itemPrice = value;
        putWizardData("itemPrice", value);
        stateChanged(null);
    }

    /**
     * Lets the caller hide the bleed checkbox for products where guides are not wanted.
     */
    public void setShowGuidesOption(boolean visible) {
        showGuideCB.setVisible(visible);
    }

    public void stateChanged(ChangeEvent event)  {
        // The cast holds because the spinner uses an integer SpinnerNumberModel.
        Integer value = (Integer) quantity.getValue();
        priceField.setText(format.format(itemPrice * value.intValue()));
    }

    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == showGuideCB) {
            // Setting the same left index again and repainting makes the panel fetch its pages
            // through loadPage, which picks up the new checkbox state.
            previewPanel.setLeftPageIndex(previewPanel.getLeftPageIndex());
            previewPanel.repaint();
        }
    }

    /**
     * Rebuilds pageArray each time the page is shown, since the page selection in the wizard data
     * may have changed, then tells the panel the new last index.
     */
    protected void renderingPage()  {
        super.renderingPage();
        buildPageArray();
        previewPanel.setNumberOfPages(pageArray.size()-1);
    }

    /**
     * Returns null when the page may be left, otherwise the message to show; the price check runs
     * before the quantity check.
     */
    protected String validateContents(Component component, Object event)  {
        Object value = quantity.getValue();
        if (itemPrice <= 0) return "ERROR: Could not retrieve product starting price. Cannot continue.";
        if (value instanceof Integer && ((Integer) value).intValue() > 0)
            return null;
        else return "Quantity must be at least 1.";
    }

    public static String getDescription() {
        return "Print Options";
    }

    public void buildPageArray() {
        pageArray.clear();
        // Keys run Page:1, Page:2 and so on. The loop stops at the first missing key, so a gap in
        // numbering hides every later page.
        Map map = getWizardDataMap();
        Dimension size = ProjectDefines.getMaxPrintSize();
        boolean isBoardbook = false;
        if (size.width == 4725 && size.height == 2400) isBoardbook = true;
        int i = 0;
        Object value = map.get("Page:"+(++i));
        while (value != null)  {
            // Only entries equal to Boolean.TRUE are shown. Key Page:i maps to zero-based index
            // i-1 of the section's pages, and a null image skips that page.
            if (value.equals(Boolean.TRUE))  {
                Image image = getPageImage(i-1);
                if (image != null) {
                    // On the board-book size each selected image adds two entries, one per half,
                    // so pageArray grows by two per page.
                    if (isBoardbook) addBoardbookPage(image);
                    else pageArray.add(new PageImage(PageType.PAGE, image));
                }
            }
            value = map.get("Page:"+(++i));
        }
    }

    private void addBoardbookPage(Image image) {

        // Waits until the image is loaded, so getWidth and getHeight return real sizes instead of
        // -1; an interrupt is swallowed and drawing goes on.
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(image,0);
        try { tracker.waitForID(0); } catch (InterruptedException e) { }

        BufferedImage img;
        Graphics2D gfx;
        int srcRight, srcLeft;
        int pageWidth = pWidth/2;
        img = new BufferedImage(pageWidth, pHeight, BufferedImage.TYPE_3BYTE_BGR);
        gfx = (Graphics2D) img.getGraphics();
        // The source's left half goes to the first page and its right half to the second. Each
        // half is stretched to pWidth/2 by pHeight, so a 284 by 142 spread gives two 142 by 142
        // pages.
        srcRight = image.getWidth(null)/2;
        srcLeft = 0;
        gfx.drawImage(image, 0,0, pageWidth,pHeight, srcLeft,0,srcRight,image.getHeight(null), null);
        pageArray.add(new PageImage(PageType.PAGE, img));
        img = new BufferedImage(pageWidth, pHeight, BufferedImage.TYPE_3BYTE_BGR);
        gfx = (Graphics2D) img.getGraphics();
        srcLeft = srcRight;
        srcRight = image.getWidth(null);
        gfx.drawImage(image, 0,0, pageWidth,pHeight, srcLeft,0,srcRight,image.getHeight(null), null);
        pageArray.add(new PageImage(PageType.PAGE, img));
    }

    public Image getPageImage(int pageNum) {
        Image pageImage = null;
        // The section is taken from the project tree's current selection; if a page is selected,
        // its parent section is used instead.
        ProjectComponent pc = Builder.mainDialog.getProjTree().getSelectedNode().getNodeComponent();
        if (pc instanceof Page) pc = pc.getParent();
        ProjectComponent section = pc;
        Project project = ProjectUtils.getCurrentProject(pc);
        String path = project.projUtils.getProjectObjectFolder();
        // pageNum is a zero-based index into the section's sub-components, and that component is
        // cast to Page.
        Page page = (Page) section.getSubComponents().get(pageNum);
        String pageImageName = page.getPropertyValue("pageimage");
        try {
            String imgPath = path + File.separator + pageImageName;
            // createImage loads lazily, and getScaledInstance gives a fast, lower-quality scale to
            // a single page's preview size. On an exception the error is reported and whatever
            // image was made so far is returned.
            pageImage = Toolkit.getDefaultToolkit().createImage(imgPath);
            Image scaled = pageImage.getScaledInstance(pWidth/2, pHeight, Image.SCALE_FAST);
            if (scaled != null) pageImage = scaled;
        }
        catch (Exception ex) { ErrorHandler.handleError(ex); }
        return pageImage;
    }

    /**
     * Draws the image onto a new ARGB canvas and shades a translucent grey frame around a centred
     * inner rectangle; a null image gives null.
     */
    protected Image drawPageWithCrop(Image image, int column) {
        BufferedImage newImg = null;
        if (image != null) {
            int width = image.getWidth(null);
            int height = image.getHeight(null);
            newImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D gfx = newImg.createGraphics();
            gfx.drawImage(image, 0, 0, null);

            int w = width;	// width of the image
            int h = height;	// height of the image
            Dimension size = ProjectDefines.getMaxPrintSize();
            // oneEighth converts an eighth of an inch at 300 dpi into preview pixels using the
            // image's share of the full print width. For a 175-pixel image and a 2400-pixel print
            // width, that is 175/2400*300*0.125, about 2.73.
            float oneEighth = ((float) w / size.width) * 300 * .125f;
            float oneInch = ((float) h / size.height) * 300;
            // The first and last pages, indexes 0 and the last one, lose ten eighths from both
            // width and height. Inner pages lose eight eighths from the width and four from the
            // height, so the frame is thinner on them.
            if (column == 0 || column == (pageArray.size()-1))
                { width -= Math.round((oneEighth * 2) * 5); height -= Math.round((oneEighth * 2) * 5); }
            else
                { width -= Math.round((oneEighth * 2) * 4); height -= Math.round((oneEighth * 2) * 2); }

            Shape inside = new Rectangle2D.Double((w-width)/2, (h-height)/2, width, height);
            Area insideArea = new Area(inside);
            // The shaded region is the full image rectangle minus the inner rectangle, so only the
            // border is darkened.
            Area area = new Area(new Rectangle(w,h));
            area.subtract(insideArea);
            gfx.setColor(new Color(100,100,100,100));
            gfx.fill(area);
        }
        return newImg;
    }

    /**
     * Pairs a preview image with its page type. As an inner class, each instance is tied to the
     * PrintOptions that created it.
     */
    public class PageImage  {
        public Image image;
        public PageType type;
        public PageImage(PageType pType, Image pImage) {
            type = pType;
            image = pImage;
        }
    }

}
