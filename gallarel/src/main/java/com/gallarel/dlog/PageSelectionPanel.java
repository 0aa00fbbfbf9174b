package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.InfiniteProgressPanel;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Iterator;

import javax.print.attribute.standard.PageRanges;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

/**
 * The Class PageSelectionPanel builds and displays the page selection UI. The page list is
 * built in a background thread when the panel is constructed.
 *
 */
public class PageSelectionPanel extends JPanel implements ActionListener, ItemListener
{
    /** The Select button. */
    private JButton selectButton;

    /** The Clear button. */
    private JButton clearButton;

    /** The page range fields. Their ranges are parsed and selected when verified.
     * Blank value will clear all selections. */
    private ArrayList<JTextField> pageRangeFields;

    /** The wizard interface. */
    private WizardDialogInterface wizardInterface;

    /** The thumbnail list. */
    private ArrayList<SelectPagePanel> thumbnailList;

    /** The container panel. */
    private Box imgBox;

    /** The scroll pane. */
    private JScrollPane pagesScroll;

    /** The wait panel. */
    private InfiniteProgressPanel waitPanel;

    /** The Constant THUMBNAIL_WIDTH. */
    public static final int THUMBNAIL_WIDTH = 125;

    /** The Constant THUMBNAIL_HEIGHT. */
    public static final int THUMBNAIL_HEIGHT = 125;

    /** The Constant THUMBNAIL_SIZE. */
    private static final Dimension THUMBNAIL_SIZE = new Dimension(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);

    /** The default Page Selected state*/
    @InjectedResource(key = "PageSelectionPanel.pageSelected")
    private boolean pageSelected;

    /** The range string which can be passed to the constructor to initialize page selection. */
    private String initSelectionRange = null;

    /** Flag indicating whether to show or hide the flip/mirror buttons. */
    public boolean showFlipButtons = false;

    /** The Constant logger. */
    static Logger logger = Logger.getLogger(PageSelectionPanel.class);
    
    /**
     * This fires once, with true, when the thumbnail view is in place.
     */
    public static final String LIST_COMPLETE_PROPERTY = "listComplete";

    public static final String SELECTION_CHANGED_PROPERTY = "selectionChanged";

    /**
     * Constructs a PageSelectionPanel.
     *
     * @param pWI the Page thumbnail images and recent selections are passed in from the WizardDialogInterface.
     */
    public PageSelectionPanel(WizardDialogInterface pWI)
    {
        this(pWI, null);
    }

    /**
     * Instantiates a Selection panel, passing an initial range of pages
     * that are selected. The range string is overridden by the current list
     * selections, if there are any, in {@link PageSelectionPanel#buildPagesList()}.
     *
     * @param pWI             the Wizard Interface object
     * @param pSelectionRange A range of page numbers in IPP Page Range format
     */
    public PageSelectionPanel(WizardDialogInterface pWI, String pSelectionRange)
    {
        super();
        wizardInterface = pWI;
        thumbnailList = new ArrayList<SelectPagePanel>();
        initSelectionRange = pSelectionRange;
        pageRangeFields = new ArrayList<JTextField>();

        try
        {
            initComponents();
            initPagesList();
        }
        catch (Throwable t)
        {
            // Any failure while building is passed to ErrorHandler, and the panel stays as far as
            // it got.
            ErrorHandler.handleError(t);
        }

    }

    /**
     * Initialize the base components of the panel.*/
    private void initComponents()
    {
        // Injection must run before any thumbnail is built, because each checkbox starts from
        // pageSelected.
        ResourceInjector.get().inject(this);
        
        this.setLayout(new BorderLayout(0, 15));
        this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Create a container for the scroll panel and the range box 
        JPanel centerPanel;

        // Custom progress panel
        String message = Res.format("PageSelectionPanel.PleaseWait", Res.get("Common.project"),
                Res.get("PageSelectionPanel.PageIsLoaded"));
        waitPanel = new InfiniteProgressPanel(message, 14);

        // Build scroll panel and intermediate containers
        pagesScroll = new JScrollPane();
        // Always showing the vertical bar keeps the viewport width from changing as the content
        // grows.
        pagesScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        pagesScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        pagesScroll.getViewport().setBackground(UIManager.getColor("Table.background"));
        // One scroll step moves one row: 125 pixels of thumbnail plus the 10-pixel row gap.
        pagesScroll.getVerticalScrollBar().setUnitIncrement(THUMBNAIL_WIDTH + 10);
        pagesScroll.setPreferredSize(new Dimension(535, 312));

        centerPanel = new JPanel(new BorderLayout(0, 15));
        centerPanel.add(pagesScroll, BorderLayout.CENTER);

        // Set up the selection control box
        JLabel pgRangeLabel = new JLabel(Res.get("dialog.print.label.range"));
        JTextField pageRange = createPageRangeField();
        JLabel pgRangeDesc = new JLabel(Res.get("dialog.print.label.range.desc"));

        FontMetrics fontMetrics = pgRangeDesc.getFontMetrics(pgRangeLabel.getFont());
        // The left inset is the label's text width plus the 5-pixel strut, so the description
        // lines up under the field.
        pgRangeDesc.setBorder(BorderFactory.createEmptyBorder(3, fontMetrics.stringWidth(pgRangeLabel.getText()) + 5, 0,
                0));
        JPanel rangeDescWrapper = new JPanel(new BorderLayout());
        rangeDescWrapper.add(pgRangeDesc, BorderLayout.SOUTH);

        centerPanel.add(rangeDescWrapper, BorderLayout.SOUTH);
        this.add(centerPanel, BorderLayout.CENTER);

        // Button panel
        Box pagesButtonBox = Box.createHorizontalBox();
        pagesButtonBox.add(pgRangeLabel);
        pagesButtonBox.add(Box.createHorizontalStrut(5));
        pagesButtonBox.add(pageRange);
        pagesButtonBox.add(Box.createHorizontalGlue());
        selectButton = new JButton(Res.get("dialog.print.button.select"));
        selectButton.addActionListener(this);
        logger.debug("Select button state: " + selectButton.isEnabled());
        pagesButtonBox.add(selectButton);
        pagesButtonBox.add(Box.createHorizontalStrut(5));
        clearButton = new JButton(Res.get("dialog.print.button.clear"));
        clearButton.addActionListener(this);
        pagesButtonBox.add(clearButton);
        rangeDescWrapper.add(pagesButtonBox);

    }

    /**
     * Initialize and show pages list placeholder before processing Thread finishes.
     */
    private void initPagesList()
    {
        buildPagesList();
    }

    /**
     * Only the first range field is checked, and verify also reapplies that field's range to the
     * thumbnails.
     */
    public boolean isPageRangeValid()
    {
        return pageRangeFields.get(0).getInputVerifier().verify(pageRangeFields.get(0));
    }

    /**
     * Builds the pages list.
     */
    public void buildPagesList()
    {
        // create swingworker to construct the component
        SwingWorker worker = new SwingWorker()
        {
            /**
             * Start Swingworker thread
             *
             * @return result - Object result value returned
             */
            public Object construct()
            {
                int numPages = 6; // default when there is no main dialog
                if (Builder.mainDialog != null)
                {
                    numPages = Builder.mainDialog.getPageTable().getJList().getModel().getSize();
                }
                // Calculate the number of rows needed to display the pages, 4 across.
                int rowCount = (int) Math.ceil(numPages / 4.0);
                // Number of rows is one more than required because of the empty margin on top
                rowCount++;
                PageRanges selectionRange = null;
                // The list is filled only once, so a range passed to the constructor has effect
                // only on the first build.
                if (initSelectionRange != null && initSelectionRange.length() > 0)
                {
                    selectionRange = new PageRanges(initSelectionRange);
                }

                /* Create the list of SelectPagePanel objects. This list is retained through reformatting
                 *  and other view changes, so it is only populated the first time through. */
                if (thumbnailList.isEmpty())
                {
                    thumbnailList.ensureCapacity(numPages);
                    // Iterate through pages and build a list of PagePanels 
                    for (int i = 0; i < numPages; i++)
                    {
                        SelectPagePanel pagePanel = new SelectPagePanel(i + 1);
                        // Page numbers are 1-based: list index i holds page i + 1.
                        if (selectionRange != null && selectionRange.contains(i + 1))
                        {
                            pagePanel.setSelected(true);
                        }
                        thumbnailList.add(pagePanel);
                    }
                }

                /*  Start of the view-building procedure proper. The previous stuff is pretty trivial
                 *  and is basically just used to keep the info on the pages */

                // The container panel that will hold the pages.
                imgBox = Box.createVerticalBox();
                imgBox.add(Box.createVerticalStrut(2));
                imgBox.setBackground(UIManager.getColor("Table.background"));

                int thumbnailCount = 1; // track number of pages that have been laid out

                // imgBox contains 4 1-page wide columns of pages
                for (int i = 0; i < rowCount; i++)
                {
                    // Each row is a horizontal box
                    Box rowBox = Box.createHorizontalBox();
                    rowBox.add(Box.createHorizontalStrut(2));
                    // One row contains 4 pages or placeholders
                    for (int j = 0; j < 4; j++)
                    {
                        // Add the pages if they exist
                        if (thumbnailCount <= numPages)
                        {
                            rowBox.add(thumbnailList.get(thumbnailCount - 1));
                            thumbnailCount++;
                        }
                        else // Otherwise add dummy blocks for empty space
                        {
                            // Empty slots get a strut of thumbnail width, so short rows keep the
                            // grid's column positions.
                            rowBox.add(Box.createHorizontalStrut(THUMBNAIL_WIDTH));
                        }
                        rowBox.add(Box.createHorizontalStrut(4));
                    }
                    rowBox.add(Box.createHorizontalGlue());
                    imgBox.add(rowBox);

                    // space the rows
                    imgBox.add(Box.createVerticalStrut(10));
                }

                // When all pages fit in one row, another thumbnail height of empty space is added
                // at the bottom.
                if (numPages <= 4)
                {
                    imgBox.add(Box.createVerticalStrut(THUMBNAIL_HEIGHT));
                }

                // Clear initSelectionRange so it is only processed once.
                initSelectionRange = null;

                return null;
            }

            /**
             * Restore Panel after page images have been cached.
             */
            public void finished()
            {
                waitPanel.stop();
                pagesScroll.setViewportView(imgBox);
                adjustPageRangeField();

                // The buttons follow the selection: with nothing selected only Select is enabled,
                // otherwise only Clear.
                PageRanges pageRange = getPrintRange();
                if (pageRange == null)
                {
                    selectButton.setEnabled(true);
                    clearButton.setEnabled(false);
                }
                else
                {
                    selectButton.setEnabled(false);
                    clearButton.setEnabled(true);
                }

                // A null old value makes the event fire every time, with Boolean true as the new
                // value.
                PageSelectionPanel.this.firePropertyChange(LIST_COMPLETE_PROPERTY, null, true);
            }
        };

        //construct or return Component value
        if (imgBox == null)
        {
            // The wait panel fills the scroll area until finished() swaps in imgBox.
            waitPanel.setSize(pagesScroll.getPreferredSize());
            pagesScroll.setViewportView(waitPanel);
            waitPanel.start();
            if (Builder.mainDialog != null)
            {
                Builder.mainDialog.getPageTable().savePageButtonImage();
            }
            // The buttons stay disabled while the list is filled; finished() enables them again.
            selectButton.setEnabled(false);
            clearButton.setEnabled(false);
            worker.start();
        }
    }

    /**
     * Get values for which pages are selected, returning as an array of page numbers. Iterate
     * through the SelectPagePanel List to find pages with true selections.
     *
     * @return The page numbers of the selected pages.
     */
    public int[] getSelectedPageNumbers()
    {
        int counter = 0;
        // The array is sized from the count, so it is filled in page order with no empty slots.
        int[] pageNumbers = new int[getSelectionCount()];
        for (int i = 0; i < thumbnailList.size(); i++)
        {
            SelectPagePanel p = thumbnailList.get(i);
            if (p.isSelected())
            {
                pageNumbers[counter++] = p.getPageNumber();
            }
        }
        return pageNumbers;
    }

    /**
     * Set a page flipped state.
     *
     * @param pNumber The page number. This index starts at 0.
     */
    public void setPageFlipped(int pNumber, boolean flipped) throws IndexOutOfBoundsException
    {
        SelectPagePanel page = thumbnailList.get(pNumber);
        page.flipped = flipped;
    }

    /**
     * Get a page flipped state.
     *
     * @param pNumber    The page number. This index starts at 0.
     * @return true, if page number is flipped
     * @throws IndexOutOfBoundsException the index out of bounds exception
     */
    public boolean isPageFlipped(int pNumber) throws IndexOutOfBoundsException
    {
        // An index at or past the end returns false; a negative index still throws.
        if (pNumber < thumbnailList.size())
        {
            SelectPagePanel page = thumbnailList.get(pNumber);
            return page.isFlipped();
        }
        return false;
    }

    /**
     * Set a page mirrored state.
     *
     * @param pNumber The page number. This index starts at 0.
     */
    public void setPageMirrored(int pNumber, boolean mirrored) throws IndexOutOfBoundsException
    {
        SelectPagePanel page = thumbnailList.get(pNumber);
        page.mirrored = mirrored;
    }

    /**
     * Get a page mirrored state.
     *
     * @param pNumber    The page number. This index starts at 0.
     * @return true, if page number is mirrored
     * @throws IndexOutOfBoundsException the index out of bounds exception
     */
    public boolean isPageMirrored(int pNumber) throws IndexOutOfBoundsException
    {
        if (pNumber < thumbnailList.size())
        {
            SelectPagePanel page = thumbnailList.get(pNumber);
            return page.isMirrored();
        }
        return false;
    }

    /**
     * Get the selected pages as a range in IPP Range format. Iterate
     * through the SelectPagePanel List to find pages with true selections. 
     *
     * @return The PageRanges object, or null if nothing is selected.
     */
    public PageRanges getPrintRange()
    {

        StringBuilder pageBuffer = new StringBuilder();

        int lastPage = -1;
        SelectPagePanel pagePanel = null;
        int thisPage = 1;

        // The IPP range string is built run by run. Each new run is written as "n-". An adjacent
        // page fills in or replaces the run's end, and a gap turns a dangling dash into a comma.
        // Pages 1,2,3,5 give "1-", then "1-2", "1-3", "1-3,5-" and finally "1-3,5". Pages 1,3 give
        // "1-", then "1,3-" and "1,3".
        for (Iterator<SelectPagePanel> i = thumbnailList.iterator(); i.hasNext();)
        {
            pagePanel = i.next();
            thisPage = pagePanel.getPageNumber();
            if (pagePanel.isSelected())
            {
                if (lastPage == -1)
                {
                    //first page
                    pageBuffer.append(thisPage);
                    pageBuffer.append("-");

                }
                else
                {
                    if (lastPage + 1 == thisPage)
                    {
                        //adjacent page; implied dash
                        char ch = pageBuffer.charAt(pageBuffer.length() - 1);
                        if (Character.isDigit(ch))
                        {
                            // Only the text after the last dash is replaced, so "1-2" becomes
                            // "1-3" when page 3 follows.
                            pageBuffer.replace(pageBuffer.lastIndexOf("-") + 1, pageBuffer.length(),
                                    String.valueOf(thisPage));
                        }
                        else if (ch == '-')
                        {
                            pageBuffer.append(thisPage);

                        }
                    }
                    else
                    {
                        char ch = pageBuffer.charAt(pageBuffer.length() - 1);
                        if (Character.isDigit(ch))
                        {
                            // prev was digit
                            pageBuffer.append(",");
                            pageBuffer.append(thisPage);
                            pageBuffer.append("-");

                        }
                        else if (ch == '-')
                        {
                            // prev was dash
                            pageBuffer.replace(pageBuffer.length() - 1, pageBuffer.length(), ",");
                            pageBuffer.append(thisPage);
                            pageBuffer.append("-");
                        }

                    }
                }
                lastPage = thisPage;
            }
        }

        // nothing selected
        if (pageBuffer.length() == 0)
        {
            logger.debug("Page range is empty.");
            return null;
        }
        else
        {
            // A run still open at the end is a single page, so "1-3,5-" ends as "1-3,5".
            if (pageBuffer.charAt(pageBuffer.length() - 1) == '-')
            {
                // last char was dash, remove
                pageBuffer.deleteCharAt(pageBuffer.length() - 1);
            }
        }

        logger.debug("Page range: " + pageBuffer.toString());

        return new PageRanges(pageBuffer.toString());
    }

    /**
     * Respond to mouse clicks on the Select and Clear buttons.
     *
     * @param pEvent the pEvent
     */
    @Override
    public void actionPerformed(ActionEvent pEvent)
    {

        // A JButton's action command defaults to its label, so dispatch depends on the label text
        // matching these keys.
        if (pEvent.getActionCommand().equals(Res.get("dialog.print.button.select")))
        { // Select button
            selectAllPages(true);
            selectButton.setEnabled(false);
            clearButton.setEnabled(true);
            adjustPageRangeField();
        }
        else if (pEvent.getActionCommand().equals(Res.get("dialog.print.button.clear")))
        { // Clear button
            selectAllPages(false);
            selectButton.setEnabled(true);
            clearButton.setEnabled(false);
            adjustPageRangeField();
        }

        // With a null old value the event always fires. The new value is the int[] of selected
        // page numbers.
        firePropertyChange("selectionChanged", null, getSelectedPageNumbers());

    }

    /**
     * Set all the page panels to the passed in select / unselect value. Note that the
     * click is continued through to the more specific version of setSelected to handle the
     * selectButton and clearButton control, rather than call setSelected directly.
     *
     * @param pSelected the selected
     */
    public void selectAllPages(boolean pSelected)
    {
        // Every page but the last is changed with this panel's item listener detached, so
        // itemStateChanged runs at most once, for the last page. A checkbox fires an ItemEvent
        // only when its state changes, so if the last page already has the requested state no
        // event fires; actionPerformed updates the buttons and the field itself.
        if (thumbnailList.isEmpty())
        {
            return;
        }
        for (int i = 0; i < thumbnailList.size() - 1; i++)
        {
            // Remove listener to prevent notifications during the routine
            thumbnailList.get(i).checkBox.removeItemListener(this);
            thumbnailList.get(i).setSelected(pSelected);
            thumbnailList.get(i).checkBox.addItemListener(this);
        }
        // Notify on the last one, this will update the buttons and the range field
        // for this one and all the others before it.
        thumbnailList.get(thumbnailList.size() - 1).setSelected(pSelected);
    }

    /**
     * Sets the page range of the selection panel.
     *
     * @param pPageRange  A string containing a page range in IPP Page Range format
     */
    public void setPageRange(String pPageRange)
    {
    	for (JTextField pageRange : pageRangeFields)
    	{
    		pageRange.setText(pPageRange);
    		pageRange.getInputVerifier().verify(pageRange);
    	}
    }

    /**
     * Sets the range of the text box to match the page selection. Leaves the text blank
     * if nothing is selected.
     */
    private void adjustPageRangeField()
    {
        PageRanges pageRanges = getPrintRange();
        String pageRange = (pageRanges != null) ? pageRanges.toString() : "";
        for (JTextField pageRangeField: pageRangeFields)
        {
        	pageRangeField.setText(pageRange);
        }
    }

    /**
     * Get the number of selected pages. Iterates through the thumbnailList to
     * count the number of true isSelected values.
     *
     * @return the selection count. This value will be 0 if no selections
     * are made and 1 to getPageCount() otherwise.
     */
    public int getSelectionCount()
    {
        int selectionCount = 0;
        for (int i = 0; i < thumbnailList.size(); i++)
        {
            if (thumbnailList.get(i).isSelected())
            {
                selectionCount++;
            }
        }

        return selectionCount;
    }

    /**
     * Get the number of pages available for selection, that is, the
     * number of pages in the thumbnailList.
     *
     * @return Number of pages available for selection
     */
    public int getPageCount()
    {
        return thumbnailList.size();
    }
    
    public JTextField createPageRangeField()
    {
    	JTextField pageRange = new JTextField(15); 
        pageRange.setMaximumSize(pageRange.getPreferredSize());
        // When called from initComponents no thumbnails exist yet, so the field starts blank.
        // Every field made here joins pageRangeFields and is kept in step by adjustPageRangeField
        // and setPageRange.
        PageRanges pageRanges = getPrintRange();
        String pageRangeString = (pageRanges != null) ? pageRanges.toString() : "";
        pageRange.setText(pageRangeString);
        pageRange.setInputVerifier(new PageRangeInputVerifier());
        pageRange.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyReleased(KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    // An invalid range is cleared after the verifier's warning, and listeners are
                    // still notified with the current selection.
                    if (!isPageRangeValid()) 
                    {
                    	((JTextField)e.getSource()).setText("");
                    }
                    firePropertyChange("selectionChanged", null, getSelectedPageNumbers());
                }
            }
        });
        pageRangeFields.add(pageRange);
        return pageRange;
    }

    /**
     * Change listener for detecting JCheckBox change events. Used
     * to update the buttons and the range field when a page is selected or deselected.
     *
     * @param pEvent the pEvent
     */
    public void itemStateChanged(ItemEvent pEvent)
    {
        if (pEvent.getStateChange() == ItemEvent.SELECTED)
        {
            if (pEvent.getSource() instanceof JCheckBox)
            {
                clearButton.setEnabled(true);
                if (getSelectionCount() == thumbnailList.size())
                {
                    selectButton.setEnabled(false);
                }
                adjustPageRangeField();
            }
        }
        else if (pEvent.getStateChange() == ItemEvent.DESELECTED)
        {
            if (pEvent.getSource() instanceof JCheckBox)
            {
                selectButton.setEnabled(true);
                if (getSelectionCount() == 0)
                {
                    clearButton.setEnabled(false);
                }
                adjustPageRangeField();
            }
        }

        firePropertyChange("selectionChanged", null, getSelectedPageNumbers());

    }

    /**
     * A JPanel class that displays the page thumbnail image, page number, and selection
     * checkbox for a single page.
     */
    private class SelectPagePanel extends JPanel
    {
        /**
         * The Select checkbox.
         */
        private JCheckBox checkBox;

        /**
         * The icon containing the page picture.
         */
        private JLabel pageIcon;

        /**
         * The page num.
         */
        private int pageNum;
        
        private JPanel flipButton;
        private boolean flipped = false;
        
        private JPanel mirrorButton;
        private boolean mirrored = false;

        /**
         * Instantiates a new SelectPagePanel.
         *
         * @param pPageNum the page num
         */
        public SelectPagePanel(int pPageNum)
        {
            // With no layout manager every child must be placed with setBounds.
            super(null); // construct without a layout manager
            setPreferredSize(THUMBNAIL_SIZE);
            setMinimumSize(THUMBNAIL_SIZE);
            setMaximumSize(THUMBNAIL_SIZE);
            setBackground(UIManager.getColor("Table.background"));
            setBorder(BorderFactory.createLineBorder(Color.lightGray));

            // Set the page number
            pageNum = pPageNum;
            
            flipButton = new JPanel()
            {
                public void paint(Graphics g)
                {
                    // The background is set on every paint, so it always follows the current
                    // state.
                    if (flipped)
                    {
                        setBackground(Color.GRAY);
                    }
                    else
                    {
                        setBackground(Color.LIGHT_GRAY);
                    }
                    super.paint(g);
                    g.setColor(Color.DARK_GRAY);
                    g.drawLine(getWidth()/2, 0, getWidth()/2, getHeight());
                    Polygon p = new Polygon();
                    p.addPoint(getWidth()/2, 1);
                    p.addPoint(getWidth()/2-2, 3);
                    p.addPoint(getWidth()/2+2, 3);
                    g.drawPolygon(p);
                    p = new Polygon();
                    p.addPoint(getWidth()/2, getHeight()-2);
                    p.addPoint(getWidth()/2-2, getHeight()-4);
                    p.addPoint(getWidth()/2+2, getHeight()-4);
                    g.drawPolygon(p);
                    
                }
            };
            // Both buttons are 13-pixel squares in the bottom right corner: flip at x=95, mirror
            // at x=110, both at y=109.
            flipButton.setBounds(THUMBNAIL_WIDTH-30, THUMBNAIL_HEIGHT-16, 13, 13);
            flipButton.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY, 1));
            flipButton.setToolTipText("Flip");
            flipButton.addMouseListener(new MouseAdapter(){
                @Override
                public void mousePressed(MouseEvent e)
                {
                    flipped = !flipped;
                    repaint();
                    // Flip and mirror changes are reported under the same property but carry the
                    // Integer page number as the new value, so listeners must handle both value
                    // types.
                    PageSelectionPanel.this.firePropertyChange("selectionChanged", null, pageNum);
                }});
            // showFlipButtons is read when each thumbnail is built; changing it afterwards does
            // not add or remove buttons.
            if (showFlipButtons)
            {
                add(flipButton);
            }
            
            mirrorButton = new JPanel()
            {
                public void paint(Graphics g)
                {
                    if (mirrored)
                    {
                        setBackground(Color.GRAY);
                    }
                    else
                    {
                        setBackground(Color.LIGHT_GRAY);
                    }
                    super.paint(g);
                    g.setColor(Color.DARK_GRAY);
                    g.drawLine(0, getHeight()/2, getWidth(), getHeight()/2);
                    Polygon p = new Polygon();
                    p.addPoint(1, getHeight()/2);
                    p.addPoint(3, getHeight()/2-2);
                    p.addPoint(3, getHeight()/2+2);
                    g.drawPolygon(p);
                    p = new Polygon();
                    p.addPoint(getWidth()-2, getHeight()/2);
                    p.addPoint(getWidth()-4, getHeight()/2-2);
                    p.addPoint(getWidth()-4, getHeight()/2+2);
                    g.drawPolygon(p);
                }
            };
            mirrorButton.setBounds(THUMBNAIL_WIDTH-15, THUMBNAIL_HEIGHT-16, 13, 13);
            mirrorButton.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY, 1));
            mirrorButton.setToolTipText("Mirror");
            mirrorButton.addMouseListener(new MouseAdapter(){
                @Override
                public void mousePressed(MouseEvent e)
                {
                    mirrored = !mirrored;
                    repaint();
                    PageSelectionPanel.this.firePropertyChange("selectionChanged", null, pageNum);
                }});
            if (showFlipButtons)
            {
                add(mirrorButton);
            }

            checkBox = new JCheckBox("", pageSelected);
            checkBox.setOpaque(false);
            checkBox.setVerticalAlignment(JCheckBox.TOP);
            // The checkbox covers the whole thumbnail and is not opaque, so a click anywhere on
            // the page toggles it and the image painted by paintComponent shows through.
            checkBox.setBounds(0, 0, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
            checkBox.addItemListener(PageSelectionPanel.this);
            checkBox.setName("Page:" + pPageNum);
            // Components added earlier sit above later ones, so the flip and mirror buttons, added
            // before the checkbox, get clicks in their corners while the rest of the thumbnail
            // toggles the checkbox.
            add(checkBox);

            // make the image area
            pageIcon = new JLabel();
            
            pageIcon.setBounds(2, 2, THUMBNAIL_WIDTH - 4, THUMBNAIL_HEIGHT - 4);

            ImageIcon pageImage = null;
            if (wizardInterface != null)
            {
                try
                {
                    pageImage = wizardInterface.getPageImage(pageNum, THUMBNAIL_WIDTH - 4, THUMBNAIL_HEIGHT - 4, null,
                            false);
                }
                catch (Throwable t)
                {
                    ErrorHandler.handleError(t);
                }
            }

            if (pageImage != null)
            {
                if (pageImage.getIconWidth() < THUMBNAIL_WIDTH)
                {
                    // A narrower image is centred, so an 85-pixel-wide icon gives ushift
                    // (125-85)/2 = 20.
                    int ushift = (THUMBNAIL_WIDTH - pageImage.getIconWidth()) / 2;
                    pageIcon.setBounds(ushift, 0, pageImage.getIconWidth(), THUMBNAIL_HEIGHT);
                }
                pageIcon.setIcon(pageImage);
            }
        }

        /**
         * Checks if is selected.
         *
         * @return true, if is selected
         */
        public boolean isSelected()
        {
            return checkBox.isSelected();
        }

        /**
         * Sets the selected.
         *
         * @param pSelected the new selected
         */
        public void setSelected(boolean pSelected)
        {
            checkBox.setSelected(pSelected);
        }

        /**
         * Returns the flipped status of this page.
         * @return true if the page is flipped
         */
        public boolean isFlipped()
        {
            return flipped;
        }
        
        /**
         * Returns the mirrored status of this page.
         * @return true if the page is mirrored
         */
        public boolean isMirrored()
        {
            return mirrored;
        }
        /**
         * Get the page number.
         *
         * @return the page num
         */
        public int getPageNumber()
        {
            return pageNum;
        }

        @Override
        public void paintComponent(Graphics g)
        {
            Graphics2D g2 = (Graphics2D) g;
            AffineTransform originalTrans = g2.getTransform();
            RenderingHints renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHints(renderingHints);
            super.paintComponent(g2);
            ImageIcon pageImage = (ImageIcon) pageIcon.getIcon();
            Rectangle r = pageIcon.getBounds();
            
            // Mirror and/or flip the image around the icon bounds
            if (mirrored || flipped)
            {
                AffineTransform trans = new AffineTransform();
                trans.scale(mirrored?-1:1,flipped?-1:1);
                // Scaling by -1 and then translating by -(2*x+width) reflects about the centre of
                // the icon bounds, so a point at x is drawn at 2*r.x+r.width-x. With the default
                // bounds at x=2 and width 121, the axis is 62.5, the thumbnail centre, so the
                // image stays in place but is reversed. The vertical flip works the same way with
                // r.y and r.height.
                trans.translate(mirrored? -(2*r.x+r.width): 0, flipped? -(2*r.y+r.height): 0);
                g2.transform(trans);
            }
            if (pageImage != null)
            {
                g.drawImage(pageImage.getImage(), (THUMBNAIL_WIDTH - pageImage.getIconWidth()) / 2, (THUMBNAIL_HEIGHT - pageImage.getIconHeight()) / 2, null);
            }
            // The original transform is restored before the page number badge is drawn, so the
            // number is never mirrored or flipped.
            g2.setTransform(originalTrans);

            // Print the page number over the image, shunt it over to account for the
            // default border.
            int w = g.getFontMetrics().stringWidth(String.valueOf(pageNum));
            // A translucent dark oval behind the number keeps it readable over any image.
            g.setColor(new Color(64, 64, 64, 190));
            g.fillOval(3, getHeight() - 17, w + 3, 14);
            g.setColor(Color.GRAY);
            g.drawOval(3, getHeight() - 17, w + 3, 14);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(pageNum), 5, getHeight() - 6);
        }
    }

    /**
     * The InputVerifier that checks for a proper IPP Print Range input value.
     */
    private class PageRangeInputVerifier extends InputVerifier
    {
        /**
         * Verification applies the range as a side effect: every page is cleared, then the listed
         * pages are selected. Returning false keeps focus in the field.
         */
        @Override
        public boolean verify(JComponent input)
        {
            String range = ((JTextField) input).getText();
            // A blank field leaves the current selection unchanged and refills the field from it.
            if (range.length() == 0)
            {
                adjustPageRangeField();
                return true;
            }
            try
            {
                PageRanges pageRanges = new PageRanges(range);
                int[][] members = pageRanges.getMembers();

                // Clear the page icons of any selections before selecting the pages in the submitted range
                for (int i = 0; i < thumbnailList.size(); i++)
                {
                    thumbnailList.get(i).checkBox.removeItemListener(PageSelectionPanel.this);
                    thumbnailList.get(i).setSelected(false);
                    thumbnailList.get(i).checkBox.addItemListener(PageSelectionPanel.this);
                }

                // Iterate through all the page numbers and set selected. Pages beyond
                // the last page are ignored.
                for (int i = 0; i < members.length; i++)
                {
                    int[] nextRange = members[i];
                    int lowerBound;
                    int upperBound;
                    if (nextRange.length == 1)
                    {
                        lowerBound = nextRange[0];
                        upperBound = lowerBound;
                    }
                    else
                    {
                        lowerBound = nextRange[0];
                        upperBound = nextRange[1];
                    }
                    for (int j = lowerBound; j <= upperBound; j++)
                    {
                        // With five pages, "2-4,7" selects pages 2, 3 and 4 and ignores 7.
                        // PageRanges accepts only page numbers of 1 or more, so j - 1 is never
                        // negative.
                        if (j <= thumbnailList.size())
                        {
                            SelectPagePanel page = thumbnailList.get(j - 1);
                            page.setSelected(true);
                        }
                    }
                }
                // After a typed range both buttons stay enabled, whatever pages were matched.
                selectButton.setEnabled(true);
                clearButton.setEnabled(true);

                return true;
            }
            catch (Exception ex)
            {
                // PageRanges throws on malformed text; the warning is shown and false is returned,
                // so the text is rejected.
                logger.debug("Range verify error", ex);
                JOptionPane.showMessageDialog(PageSelectionPanel.this, Res
                        .get("PageSelectionPanel.ValidPageRangeExample"), Res.get("PageSelectionPanel.InvalidFormat"),
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }

        }
    }

}
