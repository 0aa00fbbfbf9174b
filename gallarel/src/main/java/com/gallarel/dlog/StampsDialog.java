/*
 * Runs a dialog for picking stamp images from disk and adding them to the canvas. A category tree
 * is built from the folders under a stamps directory, followed by a Favorites node and
 * user-defined categories. Choosing a node, or running a search, fills a one-column preview table
 * with FileImageTracker rows; UpdateThumbnailThread then loads each thumbnail in the background
 * and refreshes its row. Selected rows are collected into selectionList, and Apply, OK and
 * double-click hand those paths to AddStampAction through a SwingWorkerVariant while the glass
 * pane shows progress. Favorites are stored in Prefs and user categories in Settings, and file
 * drops onto the tree add entries to both.
 */
package com.gallarel.dlog;

import com.gallarel.event.ProjectEvent;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.InfiniteProgressPanel;
import com.gallarel.framework.ui.SearchAnimation;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddStampAction;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileImageTracker;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.SearchField;
import com.gallarel.util.Settings;
import com.gallarel.util.SwingWorker;
import com.gallarel.util.SwingWorkerVariant;
import com.gallarel.util.Utility;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOException;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Logger;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

/**
 * A dialog that loads the stamp images from the components directory
 * and lets the user add them to the canvas.
 */
public class StampsDialog extends JDialog implements ActionListener, FileFilter, TreeSelectionListener, ListSelectionListener {

    /**
     * Category tree whose root is hidden; every StampsNode carries a List<File> of folders or
     * single image files as its user object, and valueChanged lists images from that list.
     */
    private JTree eTree;
    private JPanel categoryPanel;
    /**
     * Preview table with a single column; each filled cell holds a FileImageTracker, and rows are
     * added one at a time as matches are found.
     */
    private JTable eTable;
    /**
     * Quantity spinner read by getQuantity; setVisible puts it back to 1 each time the dialog is
     * shown.
     */
    private JSpinner eQuantity;
    private JButton cancelButton, okButton, applyButton, customButton, addFavoriteButton;
    private JScrollPane previewScroll;
    private SearchField searchField;
    private SearchAnimation searchAnime;
    private JCheckBox searchOption;
    /**
     * Lowercase search text; null or empty means no filtering, and a non-empty value makes
     * valueChanged search from the root unless the "selected category only" box is checked.
     */
    private String filter = null;

    private JButton addButton, removeButton;
    private Box quantityPanel, searchBox;
    /**
     * Current thumbnail loader; volatile so the loader's own check against this field sees a
     * replacement made on the event thread and stops.
     */
    private volatile UpdateThumbnailThread thread;
    /**
     * Icon the table renderer falls back to for rows whose thumbnail has not been loaded.
     */
    private ImageIcon icon;
    /**
     * Folder scanned to build the category tree; setForSplatter and the folder chooser in the
     * grid-bag layout replace it before the tree is rebuilt.
     */
    private File stampsDir;
    /**
     * Paths of the currently selected table rows in row order, rebuilt on each settled selection
     * change and returned by getPath.
     */
    private ArrayList<String> selectionList;
    /**
     * Filter that passes subfolders and png or svg files; addNodeChildren uses it to decide
     * whether a folder appears as a category.
     */
    private StampsDialog.ImageFilenameFilter imageFilenameFilter;
    /**
     * Wait panel covering the dialog while the tree is first built and while a stamp is being
     * added.
     */
    private InfiniteProgressPanel glassPane;
    /**
     * The Favorites node built by buildFavoritesList; addAsFavorite and removeFromFavorite edit
     * its path list in place so the tree stays in step with Prefs.
     */
    private StampsNode favoritesNode;
    /**
     * User-created categories, matched by name to enable Delete Category, to accept drops and to
     * gray their labels in the tree.
     */
    private ArrayList<StampsNode> userNodes;
    /**
     * Most recent search worker; an older worker that finishes compares itself with this field and
     * returns without touching the listing.
     */
    private SwingWorker searchWorker;
    /**
     * True while the dialog serves splatter selection, which hides Favorites, user categories,
     * search and category editing.
     */
    private boolean isSplatter = false;
    /**
     * Stop flag for the thumbnail loop; set before interrupting a loader, and cleared by each new
     * loader when it starts.
     */
    private volatile boolean done = false;

    /* Constants */
    public static final String AutoImageTypes = "png,svg";
    /**
     * Upper bound on entries kept for Favorites and for each user category; once reached, adding a
     * path drops the oldest one.
     */
    private final int MAXFAVORITES = 40;	// max number to store
    static Logger logger = Logger.getLogger(StampsDialog.class);

    /**
     * Filled by ResourceInjector in initComponents and read when okButton is built to decide
     * whether it is visible.
     */
    @InjectedResource(key = "EmbellishmentsDialog.showOKButton")
    private boolean showOKButton;

    /**
     * Construct the dialog using default settings.
     */
    public StampsDialog() {
        // Owner is a fresh Frame, the title is the application name, and the dialog is modal.
        this(new Frame(), Res.get("AppName"), true);
    }

    /**
     * Builds the widgets right away but fills the tree later on the event queue, so the wait panel
     * can be shown while the folders are scanned.
     */
    public StampsDialog(Frame pFrame, String pTitle, boolean pModal) {
        super(pFrame, pTitle, pModal);
        // Default stamps root is the StampsDir resource inside the ComponentsDir resource,
        // relative to the working directory.
        this.stampsDir = new File(Res.get("ComponentsDir") + File.separator + Res.get("StampsDir"));
        this.imageFilenameFilter = new StampsDialog.ImageFilenameFilter();

        // Small initial capacity, since most selections hold one or two stamps.
        selectionList = new ArrayList<String>(2);

        // Failures while building the widgets are logged and the dialog is still created, so a
        // caller always gets an instance back.
        try {
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            initComponents();
            // Enter activates okButton, which does nothing until a row is selected and stays
            // hidden unless showOKButton is set.
            getRootPane().setDefaultButton(okButton);
        } catch (Exception e) {
            ErrorHandler.logError(e);
        }

        // Build the nodes
        SwingUtilities.invokeLater(new Runnable() {

            // Runs after construction so the glass pane is showing. A helper thread has the tree
            // built on the event thread, then keeps the wait panel up briefly.
            public void run() {
                // Shown before the helper thread starts so it stays up for the whole tree scan.
                glassPane.start();
                Thread t = new Thread(new Runnable() {

                    public void run() {
                        try {
                            // invokeAndWait keeps the helper thread blocked until the tree model
                            // is set and the last category selected, so the panel is stopped only
                            // after that.
                            SwingUtilities.invokeAndWait(new Runnable() {

                                public void run() {
                                    // getStampsRoot scans the disk here on the event thread; the
                                    // tree stays empty until this model replaces the null-root
                                    // model set in initComponents.
                                    eTree.setModel(new DefaultTreeModel(getStampsRoot()));

                                    // Get last selected category
                                    String catPath = Prefs.getInstance().stampsDir;


                                    // Expand to last selected category
                                    if (catPath != null) {
                                        File category = new File(catPath);
                                        // Selecting the stored category fires valueChanged, which
                                        // fills the preview table for it.
                                        setSelectedCategory(category);
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            ErrorHandler.logError(ex);
                        }
                        try {
                            Thread.sleep(500);	// just to make sure everything is loaded...
                        } catch (InterruptedException ex) {
                        }

                        // Clears the wait panel after the half-second pause, whether or not the
                        // tree build threw.
                        glassPane.stop();
                    }
                });
                t.start();
            }
        });
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    protected void initComponents() {
        // Injection has to come first because showOKButton is read further down when okButton is
        // set up.
        ResourceInjector.get().inject(new Object[] { this });
        // Create glass pane and suppress all mouseListeners since we
        // don't want them handling events behind the glass!
        glassPane = new InfiniteProgressPanel(Res.get("dialog.Stamps.WaitMsg"), 14);
        // The progress panel becomes the glass pane so start and stop can cover and uncover the
        // whole dialog.
        setGlassPane(glassPane);

        // Shared light gray used for both the table and its viewport, so empty space below the
        // last row matches the rows.
        Color viewColor = new Color(230,230,230);
        

        JPanel contents = new JPanel(null);
        getContentPane().add(contents, BorderLayout.CENTER);
        // Rows stack top to bottom: search row, tree beside preview, category buttons, then Close
        // and Add.
        contents.setLayout(new BoxLayout(contents, BoxLayout.Y_AXIS));
        
        // Start building GUI components
        JLabel searchLabel = new JLabel("Search:");
        searchLabel.setIcon(new ImageIcon(getClass().getResource("/images/dlg/Search-up.png")));
        
        searchField = new SearchField();
        searchField.setPreferredSize(new Dimension(200,30));
        // Pressing Enter in the search field reaches actionPerformed, which recognises it by its
        // source rather than by its command.
        searchField.addActionListener(this);
        
        searchBox = Box.createHorizontalBox();
        searchBox.add(searchField);
        searchAnime = new SearchAnimation();
        searchBox.add(Box.createHorizontalStrut(4));
        searchBox.add(searchAnime);
        searchBox.add(Box.createHorizontalStrut(2));
        
        searchOption = new JCheckBox("Search Selected Category Only:");
        searchOption.setHorizontalTextPosition(SwingConstants.LEADING);
        searchOption.setFocusable(false);
        // Checking or clearing the option reruns the listing at once; valueChanged reads the tree
        // and filter directly, so a null event is enough.
        searchOption.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                valueChanged((TreeSelectionEvent) null);
            }
        });
        
        Box row1 = Box.createHorizontalBox();
        row1.add(Box.createHorizontalStrut(4));
        row1.add(searchLabel);
        row1.add(searchBox);
        row1.add(searchOption);
        row1.setBorder(BorderFactory.createMatteBorder(0, 0, 4, 0, Color.WHITE));
        
        contents.add(Box.createVerticalStrut(2));
        contents.add(row1);
        
        /* Do tree stuff */
        Box row2 = Box.createHorizontalBox();

        // Starts with an empty model; the constructor's deferred task installs the scanned tree.
        eTree = new JTree(new DefaultTreeModel(null));
        eTree.setShowsRootHandles(true);
        // Hiding the root shows the top-level categories as rows, and root handles let them
        // expand.
        eTree.setRootVisible(false);
        // Single selection, because valueChanged lists only the last selected node.
        eTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        eTree.addTreeSelectionListener(this);
        // Custom renderer grays user categories; the three setters below remove all folder and
        // leaf icons so only names show.
        eTree.setCellRenderer(new UserCellRenderer());
        ((DefaultTreeCellRenderer) eTree.getCellRenderer()).setClosedIcon(null);
        ((DefaultTreeCellRenderer) eTree.getCellRenderer()).setOpenIcon(null);
        ((DefaultTreeCellRenderer) eTree.getCellRenderer()).setLeafIcon(null);
        // Accepts file lists dropped onto the Favorites node or a user category; other rows are
        // refused in dragOver.
        new DropTarget(eTree, new TreeDropTargetListener());	// so we can drop folders

        JScrollPane scrollPane = new JScrollPane(eTree);
        scrollPane.setPreferredSize(new Dimension(250, 400));

        categoryPanel = new JPanel(new BorderLayout());
        categoryPanel.add(scrollPane, BorderLayout.CENTER);
        categoryPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEmptyBorder(), Res.get("dialog.Stamps.CatLabel"),
                TitledBorder.LEFT, TitledBorder.TOP));

        // A click on empty tree space clears the selection, which fires valueChanged with no node
        // and, without a search, empties the preview.
        eTree.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                // getRowForLocation returns -1 when the point is below or beside every row.
                if (eTree.getRowForLocation(e.getX(), e.getY()) == -1) {
                    eTree.getSelectionModel().clearSelection();
                }
            }
        });

        row2.add(categoryPanel);

        // Now do Preview
        eTable = new JTable(new StampsTableModel());
        // No grid or header, and 70-pixel rows leave room for thumbnails up to the 80 by 60 size
        // getScaledImage produces.
        eTable.setShowGrid(false);
        eTable.setIntercellSpacing(new Dimension(2, 2));
        eTable.setTableHeader(null);
        eTable.setRowHeight(70);
        ((DefaultTableModel) eTable.getModel()).setColumnCount(1);
        ((DefaultTableModel) eTable.getModel()).setRowCount(0);
        // Several stamps may be selected at once; every selected path is added together.
        eTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Registered for ImageIcon because StampsTableModel reports that column class; the cell
        // values are really FileImageTracker objects, which the renderer unpacks.
        eTable.setDefaultRenderer(ImageIcon.class, new myTableCellRenderer());
        // The listener fills selectionList and enables the buttons that act on it.
        eTable.getSelectionModel().addListSelectionListener(this);
        eTable.setBackground(viewColor);
        
        // Drag and drop
        DragSource drag = DragSource.getDefaultDragSource();
        // Dragging a row starts a copy drag carrying the file path, which the tree's drop target
        // can receive.
        drag.createDefaultDragGestureRecognizer(eTable, DnDConstants.ACTION_COPY, new TableDragGestureListener());
        
        // double-click for apply
        eTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if(e.getClickCount() == 2){
                    // The first click of a double-click has already selected the row, so getPath
                    // holds it when applyAction runs.
                    applyAction();
                }
            }
        });
        
        previewScroll = new JScrollPane(eTable);
        previewScroll.getViewport().setBackground(viewColor);
        // Zero preferred height leaves the vertical size to the tree's scroll pane beside it.
        previewScroll.setPreferredSize(new Dimension(250, 0));

        JPanel previewPanel = new JPanel(new BorderLayout());
        previewPanel.add(previewScroll, BorderLayout.CENTER);
        previewPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEmptyBorder(), Res.get("Preview"),
                TitledBorder.LEFT, TitledBorder.TOP));
        
        row2.add(previewPanel);
        
        contents.add(Box.createVerticalStrut(2));
        contents.add(row2);
        
        // add/delete buttons
        addButton = new JButton("Create Category");
        // One plain 16-point font is shared by every button in the lower rows.
        Font font = new Font(addButton.getFont().getFamily(), Font.PLAIN, 16);
        addButton.setFont(font);
        addButton.setBorderPainted(false);
        addButton.setContentAreaFilled(false);
        addButton.setMargin(new Insets(0,0,0,0));
        addButton.setIcon(new ImageIcon(getClass().getResource("/images/dlg/PhotoZoomIn-up.png")));
        addButton.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/PhotoZoomIn-down.png")));
        addButton.setRolloverIcon(new ImageIcon(getClass().getResource("/images/dlg/PhotoZoomIn-over.png")));
        
        addButton.setFocusable(false);
        // actionPerformed matches this literal command rather than the button text.
        addButton.setActionCommand("AddCategory");
        addButton.setToolTipText(Res.get("dialog.Stamps.AddFolderTT"));
        addButton.addActionListener(this);

        removeButton = new JButton("Delete Category");
        removeButton.setFont(font);
        removeButton.setBorderPainted(false);
        removeButton.setContentAreaFilled(false);
        removeButton.setMargin(new Insets(0,0,0,0));
        removeButton.setIcon(new ImageIcon(getClass().getResource("/images/dlg/Remove-up.png")));
        removeButton.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/Remove-down.png")));
        removeButton.setRolloverIcon(new ImageIcon(getClass().getResource("/images/dlg/Remove-over.png")));
        
        removeButton.setFocusable(false);
        removeButton.setActionCommand("RemoveCategory");
        removeButton.setToolTipText(Res.get("dialog.Stamps.RemoveFolderTT"));
        removeButton.addActionListener(this);
        // Stays disabled until valueChanged finds a user category selected.
        removeButton.setEnabled(false);

        // Its label decides in actionPerformed whether selected rows are added to or removed from
        // Favorites; valueChanged sets the label before any row can exist, and the button stays
        // disabled until a row is selected.
        addFavoriteButton = new JButton(Res.get("dialog.chooser.removeFavorite"));
        addFavoriteButton.setFont(font);
        addFavoriteButton.setBorderPainted(false);
        addFavoriteButton.setContentAreaFilled(false);
        addFavoriteButton.setMargin(new Insets(0,0,0,0));
        addFavoriteButton.setIcon(new ImageIcon(getClass().getResource("/images/dlg/PhotoZoomGreen-up.png")));
        addFavoriteButton.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/PhotoZoomGreen-down.png")));
        addFavoriteButton.setRolloverIcon(new ImageIcon(getClass().getResource("/images/dlg/PhotoZoomGreen-over.png")));
        
        addFavoriteButton.setEnabled(false);
        addFavoriteButton.addActionListener(this);
        addFavoriteButton.setFocusable(false);
        
        Box row3 = Box.createHorizontalBox();
        row3.add(addButton);
        row3.add(Box.createHorizontalStrut(2)); // stick the button together
        row3.add(removeButton);
        row3.add(Box.createHorizontalStrut(5)); // stick the button together
        row3.add(addFavoriteButton);
        row3.add(Box.createHorizontalGlue());
        row3.setBorder(BorderFactory.createMatteBorder(4, 0, 4, 0, Color.WHITE));
        contents.add(row3);
        
        // done button
        Box row4 = Box.createHorizontalBox();
        
        // No action command is set, so the command is the button text; actionPerformed checks this
        // button's command first.
        cancelButton = new JButton(Res.get("Close"));
        cancelButton.setFont(font);
        cancelButton.setForeground(Color.WHITE);
        cancelButton.setIcon(new ImageIcon(getClass().getResource("/images/dlg/Blue-up.png")));
        cancelButton.setBorderPainted(false);
        cancelButton.setContentAreaFilled(false);
        cancelButton.setFocusable(false);
        cancelButton.setHorizontalTextPosition(SwingConstants.CENTER);
        cancelButton.setMargin(new Insets(0,0,0,0));
        cancelButton.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/Blue-down.png")));
        cancelButton.setRolloverIcon(new ImageIcon(getClass().getResource("/images/dlg/Blue-over.png")));
        cancelButton.addActionListener(this);
        
        // Shows the Add label but fires the Apply command, which is what actionPerformed tests
        // for.
        applyButton = new JButton(Res.get("Add"));
        applyButton.setEnabled(false);
        applyButton.setFont(font);
        applyButton.setForeground(Color.WHITE);
        applyButton.setIcon(new ImageIcon(getClass().getResource("/images/dlg/Orange-up.png")));
        applyButton.setBorderPainted(false);
        applyButton.setContentAreaFilled(false);
        applyButton.setFocusable(false);
        applyButton.setHorizontalTextPosition(SwingConstants.CENTER);
        applyButton.setMargin(new Insets(0,0,0,0));
        applyButton.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/Orange-down.png")));
        applyButton.setRolloverIcon(new ImageIcon(getClass().getResource("/images/dlg/Orange-over.png")));
        // Only the command is changed; the label set above still shows.
        applyButton.setActionCommand(Res.get("Apply"));
        applyButton.addActionListener(this);
        
        row4.add(Box.createHorizontalGlue());
        row4.add(cancelButton);
        row4.add(Box.createHorizontalStrut(5));
        row4.add(applyButton);
        contents.add(row4);
        
        // Its command is its OK label, matched in actionPerformed to apply and then hide.
        okButton = new JButton(Res.get("OK"));
        okButton.setEnabled(false);
        okButton.addActionListener(this);
        // Visibility comes from the injected resource value.
        okButton.setVisible(showOKButton);
        row4.add(okButton);
        
        quantityPanel = Box.createHorizontalBox();
        // Quantity runs from 1 to 10 in steps of 1, starting at 1.
        eQuantity = new JSpinner(new SpinnerNumberModel(1, 1, 10, 1));
        
        // create Esc stroke
        AbstractAction act = new AbstractAction(){
            // Escape clicks Close, so it follows the same path: stop the thumbnail loader and
            // hide.
            public void actionPerformed(ActionEvent e){
                cancelButton.doClick();
            }
        };
        getRootPane().getActionMap().put("close", act);
        // Bound on the root pane for any focused descendant, so Escape works wherever focus sits.
        InputMap im = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        im.put( KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");

        // Sizes the dialog from the preferred sizes above, then centers it on its owner.
        pack();
        setLocationRelativeTo(getOwner());
    }
    
    /**
     * Builds a grid-bag layout of the same dialog, with a header panel, small plus and minus
     * buttons under the tree, a Browse button and a keyboard shortcut for choosing a different
     * stamps folder.
     */
    protected void initComponents_old() {
    	// Injection runs before showOKButton is read when the button row is built.
    	ResourceInjector.get().inject(new Object[] { this });
        // Create glass pane and suppress all mouseListeners since we
        // don't want them handling events behind the glass!
        glassPane = new InfiniteProgressPanel(Res.get("dialog.Stamps.WaitMsg"), 14);
        setGlassPane(glassPane);

        Color viewColor = new Color(230,230,230);
        // Header uses the stamps icon and is widened to 550 pixels when its preferred width is 500
        // or less.
        DialogHeaderPanel header = new DialogHeaderPanel(Res.get("ChooseStamps"), Res.get("dialog.Stamps.Header"),
                new ImageIcon(getClass().getResource("/images/dlg/stamps.png")));
        if (header.getPreferredSize().width <= 500) {
            header.setPreferredSize(new Dimension(550, header.getPreferredSize().height));
        }
        getContentPane().add(header, BorderLayout.NORTH);

        JPanel contents = new JPanel(new GridBagLayout());

        {
            eTree = new JTree(new DefaultTreeModel(null));
            eTree.setShowsRootHandles(true);
            eTree.setRootVisible(false);
            eTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            eTree.addTreeSelectionListener(this);
            eTree.setCellRenderer(new UserCellRenderer());
            ((DefaultTreeCellRenderer) eTree.getCellRenderer()).setClosedIcon(null);
            ((DefaultTreeCellRenderer) eTree.getCellRenderer()).setOpenIcon(null);
            ((DefaultTreeCellRenderer) eTree.getCellRenderer()).setLeafIcon(null);
            new DropTarget(eTree, new TreeDropTargetListener());	// so we can drop folders

            // Button insets come from the main window's look and feel, so this requires
            // Builder.mainDialog to be an AppFrame.
            AppFrame app = (AppFrame) Builder.mainDialog;
            Insets btnInsets = app.getLookAndFeel().getButtonInsets();
            addButton = new JButton("+");
            addButton.setFocusable(false);
            addButton.setMargin(btnInsets);
            addButton.setPreferredSize(new Dimension(22, 22));
            addButton.setActionCommand("AddCategory");
            addButton.setToolTipText(Res.get("dialog.Stamps.AddFolderTT"));
            addButton.addActionListener(this);

            removeButton = new JButton("-");
            removeButton.setFocusable(false);
            removeButton.setMargin(btnInsets);
            removeButton.setPreferredSize(new Dimension(22, 22));
            removeButton.setActionCommand("RemoveCategory");
            removeButton.setToolTipText(Res.get("dialog.Stamps.RemoveFolderTT"));
            removeButton.addActionListener(this);
            removeButton.setEnabled(false);

            Box buttonBox = Box.createHorizontalBox();
            buttonBox.add(addButton);
            buttonBox.add(removeButton);
            buttonBox.add(Box.createHorizontalGlue());

            JScrollPane scrollPane = new JScrollPane(eTree);
            scrollPane.setPreferredSize(new Dimension(180, 400));

            categoryPanel = new JPanel(new BorderLayout());
            categoryPanel.add(scrollPane, BorderLayout.CENTER);
            categoryPanel.add(buttonBox, BorderLayout.SOUTH);
            categoryPanel.setBorder(BorderFactory.createTitledBorder(
                    BorderFactory.createEmptyBorder(), Res.get("dialog.Stamps.CatLabel"),
                    TitledBorder.LEFT, TitledBorder.TOP));

            eTree.addMouseListener(new MouseAdapter() {

                public void mouseClicked(MouseEvent e) {
                    if (eTree.getRowForLocation(e.getX(), e.getY()) == -1) {
                        eTree.getSelectionModel().clearSelection();
                    }
                }
            });
            // The tree panel spans four grid rows on the left and takes 0.4 of spare width.
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridheight = 4;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.weightx = 0.4;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        contents.add(categoryPanel, gridBagConstraints);
    }

        // Now do Preview
        eTable = new JTable(new StampsTableModel());
        eTable.setShowGrid(false);
        eTable.setIntercellSpacing(new Dimension(2, 2));
        eTable.setTableHeader(null);
        eTable.setRowHeight(70);
        ((DefaultTableModel) eTable.getModel()).setColumnCount(1);
        ((DefaultTableModel) eTable.getModel()).setRowCount(0);
        eTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        eTable.setDefaultRenderer(ImageIcon.class, new myTableCellRenderer());
        eTable.getSelectionModel().addListSelectionListener(this);
        eTable.setBackground(viewColor);
        
        // Drag and drop
        DragSource drag = DragSource.getDefaultDragSource();
        drag.createDefaultDragGestureRecognizer(eTable, DnDConstants.ACTION_COPY, new TableDragGestureListener());
        
        // double-click for apply
        eTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if(e.getClickCount() == 2){
                    applyAction();
                }
            }
        });
        
        previewScroll = new JScrollPane(eTable);
        previewScroll.getViewport().setBackground(viewColor);
        previewScroll.setPreferredSize(new Dimension(220, 0));

        JPanel previewPanel = new JPanel(new BorderLayout());
        previewPanel.add(previewScroll, BorderLayout.CENTER);
        previewPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEmptyBorder(), Res.get("Preview"),
                TitledBorder.LEFT, TitledBorder.TOP));

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // The preview takes the remaining 0.6 of spare width beside the tree.
        gridBagConstraints.weightx = 0.6;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new Insets(10, 0, 10, 10);
        contents.add(previewPanel, gridBagConstraints);

        {

            searchOption = new JCheckBox("Search selected category only");
            searchOption.setFocusable(false);
            searchOption.addItemListener(new ItemListener() {

                public void itemStateChanged(ItemEvent e) {
                    valueChanged((TreeSelectionEvent) null);
                }
            });

            // The search option sits under the preview in column 1, row 3.
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 3;
            gridBagConstraints.fill = GridBagConstraints.NONE;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.insets = new Insets(0, 10, 10, 10);
            contents.add(searchOption, gridBagConstraints);

            Box buttonPanel = Box.createHorizontalBox();
            {
                // Created and wired to actionPerformed, but not placed in this layout.
                customButton = new JButton("Browse other...");
                customButton.addActionListener(this);
                customButton.setFocusable(false);

                // add Favorite button
                addFavoriteButton = new JButton(Res.get("dialog.chooser.addFavorite"));
                // Stays disabled until table rows are selected.
                addFavoriteButton.setEnabled(false);
                addFavoriteButton.addActionListener(this);
                addFavoriteButton.setFocusable(false);
                addFavoriteButton.setPreferredSize(new Dimension(184, 29));
                addFavoriteButton.setMinimumSize(new Dimension(184, 29));

                // cancel button
                buttonPanel.add(Box.createHorizontalGlue());
                cancelButton = new JButton(Res.get("Close"));
                cancelButton.addActionListener(this);

                // apply button
                applyButton = new JButton(Res.get("Apply"));
                applyButton.setEnabled(false);
                applyButton.addActionListener(this);

                // OK Button
                okButton = new JButton(Res.get("OK"));
                okButton.setEnabled(false);
                okButton.addActionListener(this);

                // Gives Close, Apply and OK the same size before they are placed.
                Utility.equalSizes(new JButton[]{cancelButton, applyButton, okButton});

                buttonPanel.add(cancelButton);
                buttonPanel.add(Box.createHorizontalStrut(5));
                buttonPanel.add(applyButton);
                // OK joins the row only when the injected flag asks for it.
                if (showOKButton) {
                    buttonPanel.add(Box.createHorizontalStrut(5));
                    buttonPanel.add(okButton);
                }

                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridx = 0;
                gridBagConstraints.gridy = 4;
                gridBagConstraints.gridwidth = 2;
                gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
                gridBagConstraints.insets = new Insets(10, 10, 10, 10);
                contents.add(buttonPanel, gridBagConstraints);
            }

            // Add quantities
            quantityPanel = Box.createHorizontalBox();
            {
                // Quantity range 1 to 10, starting at 1.
                eQuantity = new JSpinner(new SpinnerNumberModel(1, 1, 10, 1));
            }
            // Add search box
            {
                // Enter in this field starts a search through actionPerformed.
                searchField = new SearchField();
                searchField.addActionListener(this);

                searchBox = Box.createHorizontalBox();
                searchBox.add(searchField);

                searchAnime = new SearchAnimation();
                searchBox.add(Box.createHorizontalStrut(4));
                searchBox.add(searchAnime);
                searchBox.add(Box.createHorizontalStrut(2));

                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridx = 1;
                gridBagConstraints.gridy = 2;
                gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
                gridBagConstraints.anchor = GridBagConstraints.WEST;
                gridBagConstraints.insets = new Insets(10, 0, 0, 10);
                contents.add(searchBox, gridBagConstraints);
            }

            quantityPanel.add(Box.createHorizontalGlue());
            quantityPanel.add(addFavoriteButton);

            // The favorites button sits right-aligned in column 1, row 1, above the search box.
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.insets = new Insets(0, 5, 0, 10);
            contents.add(quantityPanel, gridBagConstraints);
        }

        // Grid content fills the center, below the header placed at north.
        getContentPane().add(contents, BorderLayout.CENTER);

        // Escape is routed to Close through the root pane's action map.
        AbstractAction act = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                cancelButton.doClick();
            }
        };
        getRootPane().getActionMap().put("close", act);
        InputMap im = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");

        pack();
        setLocationRelativeTo(getOwner());


        // Add a key listener to trigger folder setting
        eTree.addKeyListener(new KeyAdapter() {

            // Released keys are checked so the shortcut fires once per press.
            public void keyReleased(KeyEvent e) {
                // Switch images based on key binding
                int code = e.getKeyCode();
                // getModifiers returns the older event masks, which match the toolkit's menu
                // shortcut mask and SHIFT_MASK tested below.
                int mod = e.getModifiers();
                int menuKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
                // Fires only for O with both the platform menu key (Ctrl or Command) and Shift
                // held.
                if (code == KeyEvent.VK_O && ((mod & menuKey) != 0) && ((mod & KeyEvent.SHIFT_MASK) != 0)) {
                    File themeFile = new File(Res.get("ComponentsDir") + File.separator + Res.get("StampsDir"));
                    JFileChooser chooser = new JFileChooser(themeFile.getAbsolutePath());
                    chooser.setMultiSelectionEnabled(false);
                    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    chooser.setDialogTitle(Res.get("dialog.Stamps.ChooseDir"));
                    chooser.setFileHidingEnabled(true);
                    chooser.setApproveButtonText(Res.get("SelectFolder"));

                    // Modal folder chooser opened over this dialog, starting in the default stamps
                    // folder.
                    int returnVal = chooser.showOpenDialog(StampsDialog.this);
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        File newLoc = chooser.getSelectedFile();
                        // A chosen folder is accepted only when its name is the StampsDir resource
                        // and its parent's name is the ComponentsDir resource; any other folder is
                        // ignored silently.
                        if (newLoc.getName().equals(Res.get("StampsDir")) && newLoc.getParentFile().getName().equals(Res.get("ComponentsDir"))) {
                            // Found a valid stamps folder
                            stampsDir = newLoc;
                            // Rebuilds the whole tree from the new root, dropping the old
                            // selection and listing.
                            eTree.setModel(new DefaultTreeModel(getStampsRoot()));
                        }
                    }

                }
            }
        });

    }

    /**
     * Call to set if dialog invoked for selection of splatter image.
     * Use this to set the dir to just the Splatters folder, hide the
     * search box and the quantity panel.
     */
    public void setForSplatter(boolean value) {
        // The flag is set before the rebuild so getStampsRoot leaves out Favorites and user
        // categories in splatter mode.
        isSplatter = value;
        if (isSplatter) {
            // Splatter images come from a fixed Splatters folder inside the components directory.
            stampsDir = new File(Res.get("ComponentsDir") + File.separator + "Splatters");
        } else {
            stampsDir = new File(Res.get("ComponentsDir") + File.separator + Res.get("StampsDir"));
        }
        // The tree is replaced; the old selection and its listing go with it.
        eTree.setModel(new DefaultTreeModel(getStampsRoot()));

        // Hides the controls that do not apply to splatters; the Favorites button remains.
        addButton.setVisible(!isSplatter);
        removeButton.setVisible(!isSplatter);
        quantityPanel.setVisible(!isSplatter);
        searchBox.setVisible(!isSplatter);
        searchOption.setVisible(!isSplatter);
        // Clears the search text and filter so an earlier search does not narrow the next listing.
        searchField.clear();
        searchField.setText("");
        filter = null;
    }

    /**
     * Deferred to the event queue so the wait message is set and shown before the worker starts.
     */
    private void applyAction() {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // Message names the first selected stamp without folders or extension; for example
                // a path ending in Star.png shows Star.
                glassPane.setText(Utility.buildString(Res.get("dialog.Stamps.AddingMsg"),
                        FileUtils.getFileNameExtensionRemoved(FileUtils.getFileNameFromPath(getPath()[0]))));
                glassPane.start();

                // The add runs in a worker; its UI step stops the panel started here.
                addStampToCanvas();
            }
        });
    }

    /**
     * Saves the selected category as the default in Prefs, adds every selected stamp, then
     * notifies listeners, all in the worker's non-UI step.
     */
    private void addStampToCanvas() {
        SwingWorkerVariant worker = new SwingWorkerVariant(Builder.mainDialog.getFrame()) {

            protected void doNonUILogic() {

                // Update prefs to set default stamp folder
                TreePath stampDirPath = eTree.getSelectionPath();
                // With no category selected, the saved default is left unchanged.
                if (stampDirPath != null) {
                    // The first element is the hidden root, named after the stamps folder.
                    Object[] items = stampDirPath.getPath();	// nodes from the root down to the selection
                    StringBuilder pathBuilder = new StringBuilder();

                    // Joins display names with separators; a selection Stamps then Animals yields
                    // "Stamps/Animals/", resolved under ComponentsDir as the stored default.
                    for (Object item : items) {
                        pathBuilder.append(item.toString());
                        pathBuilder.append(File.separator);
                    }
                    Prefs.getInstance().stampsDir = (new File(Res.get("ComponentsDir"), pathBuilder.toString())).getAbsolutePath();
                }


                // All selected paths go to the stamp action in one call; the project event carries
                // only the first.
                AddStampAction stampAction = (AddStampAction) ActionFactory.getAction(AddStampAction.class);
                stampAction.addStampObject(null, getPath());
                ((AppFrame) Builder.mainDialog).fireProjectEvent(ProjectEvent.EVENT.STAMP_ADDED, getPath()[0], null);
            }

            protected void doUIUpdateLogic() {
                // The panel may already be hidden, so it is stopped only when still showing.
                if (glassPane.isVisible()) {
                    glassPane.stop();
                }
            }
        };
        worker.start();
    }

    /**
     * Root node holds the stamps folder itself, so searching from the root covers every folder
     * below it.
     */
    private TreeNode getStampsRoot() {
        List<File> nodePaths = new ArrayList<File>();
        nodePaths.add(stampsDir);

        StampsNode root = new StampsNode(stampsDir.getName(), nodePaths);

        // Folder categories are added first; Favorites and user categories are appended after them
        // as the last rows.
        addNodeChildren(root, stampsDir);

        // add Favorites and user categories
        if (!isSplatter) {
            buildFavoritesList(root);
            buildUserLists(root);
        }

        return root;
    }

    private void addNodeChildren(StampsNode pNode, File pDir) {
        // A missing or null folder adds no children, leaving an empty tree rather than failing.
        if (pDir == null || !pDir.exists()) {
            return;
        }
        // Passing this dialog as the FileFilter keeps only subfolders, through accept.
        List<File> dirList = new ArrayList(Arrays.asList(pDir.listFiles(this)));	// sub folders only
        for (File nextDir : dirList) {

            // only worry about folders containing at least one image
            if (nextDir.listFiles(imageFilenameFilter).length > 0) {
                // Names match case-insensitively, so a folder whose name equals an existing child
                // merges into that node instead of adding a duplicate row.
                if (!pNode.contains(nextDir)) {
                    List<File> nodePaths = new ArrayList<File>();
                    nodePaths.add(nextDir);

                    StampsNode node = new StampsNode(nextDir.getName(), nodePaths);
                    // Subfolders are filled before the node is attached, depth first.
                    addNodeChildren(node, nextDir);
                    pNode.add(node);
                } else {
                    StampsNode child = pNode.getChildByName(nextDir.getName());
                    // Merging adds the second folder to the existing node's path list, so
                    // selecting it lists images from both.
                    List<File> nodePaths = (ArrayList) child.getUserObject();
                    nodePaths.add(nextDir);
                    addNodeChildren(child, nextDir);
                }
            }
        }
    }

    /**
     * FileFilter used by addNodeChildren to list subfolders only.
     */
    public boolean accept(File pFile) {
        return pFile.isDirectory();
    }

    /**
     * Dispatches in a fixed order: Close, OK and Apply by command, then the search field and
     * favorites button by source, then the category commands, and any other event resets the
     * search.
     */
    public void actionPerformed(ActionEvent pEvent) {
        if (pEvent.getActionCommand().equals(cancelButton.getActionCommand())) {
            // Setting done before the interrupt makes the loader's loop end at its next cell
            // check.
            if (thread != null) {
                done = true;
                thread.interrupt();
            }
            setVisible(false);
        } else if (pEvent.getActionCommand().equals(Res.get("OK"))) {
            // applyAction is deferred to the event queue, so it runs after hiding; selectionList
            // is still intact then.
            applyAction();
            if (thread != null) {
                done = true;
                thread.interrupt();
            }
            setVisible(false);
        } else if (pEvent.getActionCommand().equals(Res.get("Apply"))) {
            // Apply keeps the dialog open for further additions.
            applyAction();
        } else if (pEvent.getSource() == searchField) {
            // An unfinished earlier search is interrupted; it also skips its finished step because
            // searchWorker no longer points to it.
            if (searchWorker != null && searchWorker.isAlive()) {
                searchWorker.interrupt();
            }
            // Animation runs until the newest search's finished step stops it.
            searchAnime.start();
            searchWorker = new SwingWorker() {

                // construct does no work, so the worker only moves the filter update into
                // finished.
                public Object construct() {
                    return 0;
                }

                public void finished() {
                    // A superseded search leaves the listing to the newer one.
                    if (searchWorker != this) {
                        return;
                    }
                    // Lowercased because valueChanged compares it against lowercased paths.
                    filter = searchField.getText().toLowerCase();
                    valueChanged((TreeSelectionEvent) null);
                    searchAnime.stop();
                    searchWorker = null;
                }
            };
            searchWorker.start();
        } else if (pEvent.getSource() == addFavoriteButton) {
            // The button label, set by valueChanged for the chosen node, decides whether each
            // selected path is added to or removed from Favorites.
            String[] paths = getPath();
            for (String path : paths) {
                if (path != null) {
                    if (addFavoriteButton.getText().equals(Res.get("dialog.chooser.addFavorite"))) {
                        addAsFavorite(path);
                    } else {
                        removeFromFavorite(path);
                    }
                }
            }
        } else if (pEvent.getActionCommand().equals("AddCategory")) {
            addNewCategory();
        } else if (pEvent.getActionCommand().equals("RemoveCategory")) {
            removeSelectedCategory();
        } else {
            // Any other action clears the search and relists the current selection unfiltered.
            filter = null;
            valueChanged((TreeSelectionEvent) null);
        }
    }

    /**
     * Rebuilds the preview table for the selected node or the active search. The event is not
     * read, so callers pass null to force a refresh.
     */
    public void valueChanged(TreeSelectionEvent pEvent) {
        StampsNode node = (StampsNode) eTree.getLastSelectedPathComponent();

        // With a non-empty filter, the search runs from the root unless "selected category only"
        // is checked and a node is selected; for example, filter "cat" with no node lists every
        // match under the stamps folder.
        if (node == null || !searchOption.isSelected()) {
            if (filter != null && filter.length() > 0) {
                node = (StampsNode) eTree.getModel().getRoot();
            }
        }
        if (node != null) {

            // If Favorites is currently selected, show a Remove button instead
            if (node.mName.equals("Favorites")) {
                // On Favorites the button removes selected entries; anywhere else it adds them.
                addFavoriteButton.setText(Res.get("dialog.chooser.removeFavorite"));
                addFavoriteButton.setIcon(new ImageIcon(getClass().getResource("/images/dlg/RemoveFavorites-up.png")));
                addFavoriteButton.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/RemoveFavorites-down.png")));
                addFavoriteButton.setRolloverIcon(new ImageIcon(getClass().getResource("/images/dlg/RemoveFavorites-over.png")));
            } else {
                addFavoriteButton.setText(Res.get("dialog.chooser.addFavorite"));
                addFavoriteButton.setIcon(new ImageIcon(getClass().getResource("/images/dlg/PhotoZoomGreen-up.png")));
                addFavoriteButton.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/PhotoZoomGreen-down.png")));
                addFavoriteButton.setRolloverIcon(new ImageIcon(getClass().getResource("/images/dlg/PhotoZoomGreen-over.png")));
            }

            // Disable Remove button if not selecting a user folder
            boolean isUserFolder = false;
            // Delete Category is enabled only when the node's display name equals a user category
            // name.
            if (userNodes != null) {
                for (StampsNode uNode : userNodes) {
                    if (node.toString().contentEquals(uNode.mName)) {
                        isUserFolder = true;
                    }
                }
            }
            removeButton.setEnabled(isUserFolder);

            // Only the first column is filled, and the row index grows once per match.
            int x = 0, y = 0;
            ((DefaultTableModel) eTable.getModel()).setRowCount(0);	// clear the list
            // The previous loader is stopped before the table is refilled so it does not keep
            // loading rows of the old listing.
            if (thread != null) {
                done = true;
                thread.interrupt();
            }

            List<FileImageTracker> imageList = new ArrayList<FileImageTracker>();
            // Entries are folders for disk categories and single image files for Favorites and
            // user categories.
            Iterator<File> paths = ((List) node.getUserObject()).iterator();
            while (paths.hasNext()) {
                File selectedFolder = paths.next();
                logger.debug("found: " + selectedFolder);
                if (selectedFolder.isFile()) {
                    // Usually only for Favorites
                    String ext = FileUtils.getExtensionOnly(selectedFolder.getName().toLowerCase());
                    // An entry passes when its extension occurs in AutoImageTypes, for example
                    // "png" at index 0, and its name does not start with a dot.
                    if (ext.length() > 0 && AutoImageTypes.indexOf(ext) >= 0 && !selectedFolder.getName().startsWith(".")) {
                        imageList.add(new FileImageTracker(selectedFolder.getAbsolutePath()));
                    }
                } else {
                    // Folders are listed recursively, so a category shows images from all of its
                    // subfolders.
                    buildList(selectedFolder, imageList, true);
                }
            }
            // sort and load list view
            FileImageTracker[] imgs = imageList.toArray(new FileImageTracker[imageList.size()]);
            // Sorted by FileImageTracker's own ordering before the rows are filled.
            Arrays.sort(imgs);
            Iterator<FileImageTracker> images = Arrays.asList(imgs).iterator();
            while (images.hasNext()) {
                FileImageTracker image = images.next();

                String path = image.getPath();
                // Cuts everything up to and including the StampsDir folder name and its separator;
                // "/x/Stamps/Animals/Cat.png" becomes "Animals/Cat.png" before lowercasing, so a
                // filter can match folder names as well as file names.
                path = path.substring(path.indexOf(Res.get("StampsDir")) + Res.get("StampsDir").length() + 1);	// remove the top level folder
                path = path.toLowerCase();

                if (filter == null || filter.length() == 0 || path.contains(filter)) {
                    // The table grows one row per match, so rows stay contiguous and unmatched
                    // images leave no gaps.
                    if (y >= eTable.getRowCount()) {
                        ((DefaultTableModel) eTable.getModel()).setRowCount(y + 1);
                    }
                    eTable.setValueAt(image, y++, x);
                }
            }

            // The view jumps back to the top for each new listing.
            previewScroll.getViewport().setViewPosition(new Point(0, 0));

            // A fresh loader starts after all rows exist, since it reads the row count once when
            // it begins.
            thread = new UpdateThumbnailThread();
            thread.start();
        } else {
            ((DefaultTableModel) eTable.getModel()).setRowCount(0);	// clear the list
        }
    }

    public void valueChanged(ListSelectionEvent pEvent) {
        // Intermediate events during a drag are skipped; only the settled selection is processed.
        if (pEvent.getValueIsAdjusting()) {
            return;
        }

        // Rebuilt from scratch, so getPath always reflects the current selection.
        selectionList.clear();

        ListSelectionModel lsm = (ListSelectionModel) pEvent.getSource();
        if (lsm.isSelectionEmpty()) {
            okButton.setEnabled(false);
            applyButton.setEnabled(false);
            addFavoriteButton.setEnabled(false);
        } else {
            int minRow = lsm.getMinSelectionIndex();
            int maxRow = lsm.getMaxSelectionIndex();
            // Every index from the lowest to the highest is tested because the selection can have
            // gaps; rows 1 and 4 selected add only those two paths.
            for (int i = minRow; i <= maxRow; i++) {
                if (lsm.isSelectedIndex(i)) {
                    FileImageTracker data = (FileImageTracker) eTable.getValueAt(i, 0);
                    selectionList.add(data.getPath());
                }
            }
            // OK, Apply and the favorites button all follow whether at least one path was
            // collected.
            okButton.setEnabled(!selectionList.isEmpty());
            applyButton.setEnabled(okButton.isEnabled());
            addFavoriteButton.setEnabled(okButton.isEnabled());
        }
    }

    /**
     * Adds png and svg files, skipping names that start with a dot, and walks into subfolders when
     * recurse is set.
     */
    private void buildList(File folder, List<FileImageTracker> list, boolean recurse) {
        String ext;
        File[] files = folder.listFiles();
        // listFiles returns null for unreadable folders or plain files, which then add nothing.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                ext = FileUtils.getExtensionOnly(files[i].getName().toLowerCase());

                if (ext.length() > 0 && AutoImageTypes.indexOf(ext) >= 0 && !files[i].getName().startsWith(".")) {
                    list.add(new FileImageTracker(files[i].getAbsolutePath()));
                }
                if (recurse && files[i].isDirectory()) {
                    this.buildList(files[i], list, recurse);
                }
            }
        }
    }

    /**
     * Favorites are stored in Prefs as absolute paths; paths whose files no longer exist are left
     * out of the node but remain stored.
     */
    private void buildFavoritesList(StampsNode root) {
        List<File> nodePaths = new ArrayList<File>();
        String[] fStr = Prefs.getInstance().getPropertyArray("favoriteStamps");	// read as absolute paths
        if (fStr != null) {
            for (int i = 0; i < fStr.length; i++) {
                File nextFav = new File(fStr[i]);
                if (nextFav.exists()) {
                    nodePaths.add(nextFav);
                }
            }
        }

        // The node is added even when empty, so Favorites always shows outside splatter mode.
        favoritesNode = new StampsNode("Favorites", nodePaths);
        root.add(favoritesNode);
    }

    private void buildUserLists(StampsNode root) {
        // Reused across rebuilds; clearing it keeps the renderer, drop target and Delete button
        // matched to the current tree.
        if (userNodes == null) {
            userNodes = new ArrayList<StampsNode>();
        } else {
            userNodes.clear();
        }

        // "UserStamp.Folders" lists category names, and each name's paths are stored under
        // "UserStamp." followed by that name.
        String[] folders = Settings.getInstance().getPropertyArray("UserStamp.Folders");
        if (folders != null) {
            for (String folder : folders) {
                String[] paths = Settings.getInstance().getPropertyArray("UserStamp." + folder);	// read as absolute paths
                if (paths != null) {
                    List<File> nodePaths = new ArrayList<File>();

                    for (String path : paths) {
                        File file = new File(path);
                        // Paths whose files are gone are skipped when the node is built.
                        if (file.exists()) {
                            nodePaths.add(file);
                        }
                    }
                    StampsNode node = new StampsNode(folder, nodePaths);
                    userNodes.add(node);
                    root.add(node);
                } else {
                    // A category with nothing stored still gets an empty node so it stays visible
                    // and can take drops.
                    List<File> nodePaths = new ArrayList<File>();
                    StampsNode node = new StampsNode(folder, nodePaths);
                    userNodes.add(node);
                    root.add(node);
                }
            }
        }
    }

    private void addNewCategory() {
        // Returns null on cancel; null and blank names are both ignored.
        String nodeName = JOptionPane.showInputDialog(this, Res.get("dialog.Stamps.AddFolderMsg"), Res.get("dialog.Stamps.AddFolderTitle"), JOptionPane.PLAIN_MESSAGE);
        if (nodeName != null && nodeName.trim().length() > 0) {
            StampsNode root = (StampsNode) eTree.getModel().getRoot();
            // Any existing top-level row with the same name, compared case-insensitively,
            // including a folder category or Favorites, stops the add silently.
            StampsNode node = root.getChildByName(nodeName);
            if (node != null) {
                return;	// exists
            }

            // write new folder to settings
            String[] folders = Settings.getInstance().getPropertyArray("UserStamp.Folders");
            // With no stored list, a one-slot array is made; otherwise the names are copied into
            // an array one longer and the new name goes last.
            if (folders == null) {
                folders = new String[1];
            } else {
                String[] newArray = new String[folders.length + 1];
                // Copy old names into new array
                for (int i = folders.length - 1; i >= 0; i--) {
                    newArray[i] = folders[i];
                }
                folders = newArray;
            }
            folders[folders.length - 1] = nodeName;
            // Saved before the tree changes, so the category survives even if the dialog is closed
            // at once.
            Settings.getInstance().setPropertyArray("UserStamp.Folders", folders);

            // add to tree
            List<File> nodePaths = new ArrayList<File>();
            // Starts with an empty path list; entries arrive later through drops.
            node = new StampsNode(nodeName, nodePaths);
            // Registered as a user node so it is grayed, takes drops and can be deleted.
            userNodes.add(node);

            ((DefaultTreeModel) eTree.getModel()).insertNodeInto(node, root, root.getChildCount());
        }
    }

    private void removeSelectedCategory() {
        // Nothing happens without a selection, or when the selection is not a user category.
        TreePath path = eTree.getSelectionPath();
        if (path != null) {
            // Get rid of selected node
            StampsNode last = (StampsNode) path.getLastPathComponent();

            for (StampsNode node : userNodes) {
                // Matched by display name; the loop breaks after the first match, since
                // addNewCategory refuses duplicate names.
                if (last.toString().contentEquals(node.mName)) {
                    ((DefaultTreeModel) eTree.getModel()).removeNodeFromParent(last);

                    // Drops the category's stored path list before rewriting the name list.
                    Settings.getInstance().removeProperty("UserStamp." + node.mName);

                    String[] folders = Settings.getInstance().getPropertyArray("UserStamp.Folders");
                    // The name list is rebuilt without this name; ["A","B"] after removing "B"
                    // becomes ["A"], and an empty result removes the property.
                    String[] newArray = new String[folders.length - 1];
                    int index = 0;
                    for (int i = 0; i < folders.length; i++) {
                        if (!folders[i].equals(node.mName)) {
                            newArray[index++] = folders[i];
                        }
                    }
                    if (newArray.length > 0) {
                        Settings.getInstance().setPropertyArray("UserStamp.Folders", newArray);
                    } else {
                        Settings.getInstance().removeProperty("UserStamp.Folders");
                    }
                    // Safe to remove from userNodes here because the loop exits right after.
                    userNodes.remove(node);
                    break;
                }
            }
        }
    }

    /**
     * Stores a path at the front of the Prefs favorites, newest first, ignoring paths already
     * present.
     */
    public void addAsFavorite(String path) {
        logger.debug("adding: " + path + " to favorites");
        String[] fStr = Prefs.getInstance().getPropertyArray("favoriteStamps");

        if (fStr != null) {
            if (Arrays.asList(fStr).contains(path)) {
                return;
            }
            // Below the cap the array grows by one; at the cap it keeps its size, so the shift
            // below drops the oldest entry.
            if (fStr.length < MAXFAVORITES) {
                String[] newArray = new String[fStr.length + 1];
                // Copy old index into new array
                for (int i = fStr.length - 1; i >= 0; i--) {
                    newArray[i] = fStr[i];
                }
                fStr = newArray;
            }
            // Shift values up
            for (int i = fStr.length - 1; i > 0; i--) {
                fStr[i] = fStr[i - 1];
            }
        }
        // No stored favorites yet, so the path becomes the single entry.
        if (fStr == null) {
            fStr = new String[1];
        }

        // add new path at top
        fStr[0] = path;
        // For example, stored [a,b,c] plus d grows to [a,b,c,null], shifts to [a,a,b,c], then
        // becomes [d,a,b,c].
        Prefs.getInstance().setPropertyArray("favoriteStamps", fStr);

        // The node list gets the same front insertion and the same cap, but the table shows the
        // change only after the next listing.
        List<File> nodePaths = (ArrayList) favoritesNode.getUserObject();
        nodePaths.add(0, new File(path)); // add new path at top
        if (nodePaths.size() > MAXFAVORITES) {	// max # of items to store
            nodePaths.remove(MAXFAVORITES);
        }
    }

    /**
     * Copies every stored entry that differs from the path into an array one shorter, removing the
     * property when the result is empty.
     */
    public void removeFromFavorite(String path) {
        logger.debug("removing: " + path + " from favorites");
        String[] fStr = Prefs.getInstance().getPropertyArray("favoriteStamps");

        String[] newArray = new String[fStr.length - 1];
        int index = 0;
        for (int i = 0; i < fStr.length; i++) {
            if (!fStr[i].equals(path)) {
                newArray[index++] = fStr[i];
            }
        }
        if (newArray.length > 0) {
            Prefs.getInstance().setPropertyArray("favoriteStamps", newArray);
        } else {
            Prefs.getInstance().removeProperty("favoriteStamps");
        }

        List<File> nodePaths = (ArrayList) favoritesNode.getUserObject();
        // File equality is by path, so the entry matching the string is removed from the node.
        nodePaths.remove(new File(path));
        // Removes the selected table row so the listing drops the entry without being rebuilt.
        int row = eTable.getSelectedRow();
        ((DefaultTableModel) eTable.getModel()).removeRow(row);
    }

    /**
     * Same front-insert, duplicate and cap rules as addAsFavorite, applied to a user category's
     * list in Settings.
     */
    public void addToUserCategory(String category, String path) {
        logger.debug("Adding: " + path + " to user folder: " + category);
        String[] fStr = Settings.getInstance().getPropertyArray("UserStamp." + category);

        if (fStr != null) {
            if (Arrays.asList(fStr).contains(path)) {
                return;
            }
            if (fStr.length < MAXFAVORITES) {
                String[] newArray = new String[fStr.length + 1];
                // Copy old index into new array
                for (int i = fStr.length - 1; i >= 0; i--) {
                    newArray[i] = fStr[i];
                }
                fStr = newArray;
            }
            // Shift values up
            for (int i = fStr.length - 1; i > 0; i--) {
                fStr[i] = fStr[i - 1];
            }
        }
        if (fStr == null) {
            fStr = new String[1];
        }

        // add new path at top
        fStr[0] = path;
        Settings.getInstance().setPropertyArray("UserStamp." + category, fStr);

        // The category node is found by name under the root, case-insensitively.
        StampsNode root = (StampsNode) eTree.getModel().getRoot();
        StampsNode node = root.getChildByName(category);

        // Keeps the node's list in the same newest-first order as the stored array.
        List<File> nodePaths = (ArrayList) node.getUserObject();
        nodePaths.add(0, new File(path)); // add new path at top
        if (nodePaths.size() > MAXFAVORITES) {	// max # of items to store
            nodePaths.remove(MAXFAVORITES);
        }
    }

    public String[] getPath() {
        // Returns the selection in row order as an array; it is empty when nothing is selected.
        return selectionList.toArray(new String[selectionList.size()]);
    }

    public int getQuantity() {
        // Reads the spinner's current value as an int between 1 and 10.
        return ((SpinnerNumberModel) eQuantity.getModel()).getNumber().intValue();
    }

    /**
     * On show, restores the last category and resets the quantity before the window appears;
     * hiding needs no extra work.
     */
    public void setVisible(boolean pVisible) {
        if (pVisible) {

            // Restore last selection
            if (eTree.getModel().getRoot() != null) {
                // The stored Prefs path is passed through FileUtils.validateImageDir before being
                // matched against tree names.
                File file = new File(Prefs.getInstance().stampsDir);
                file = FileUtils.validateImageDir(file);
                // Selecting the node fires valueChanged, which fills the table.
                setSelectedCategory(file);


            } else {
                // Force a value changed event
                valueChanged(new TreeSelectionEvent(eTree, eTree.getSelectionPath(), true, null, null));
            }

            // Each opening starts again from a quantity of 1.
            if (getQuantity() != 1) {
                eQuantity.setValue(new Integer(1));
            }
        }
        super.setVisible(pVisible);
    }

    /**
     * Turns an absolute folder path into tree node names and selects the matching node, if found.
     */
    private void setSelectedCategory(File category) {
        String filePath = category.getAbsolutePath();
        // Splits on both slash kinds so Windows and Unix paths work alike.
        String[] pathArray = filePath.split("\\\\|/");
        ArrayList<String> pathList = new ArrayList<String>();
        // Walks back from the last component and stops after the StampsDir name;
        // "/h/Components/Stamps/Animals/Cats" collects Cats, Animals and Stamps.
        for (int i = pathArray.length - 1; i >= 0; i--) {
            pathList.add(pathArray[i]);
            if (pathArray[i].contentEquals(Res.get("StampsDir"))) {
                break;
            }
        }
        // Reversed to root-first order, [Stamps, Animals, Cats], matching the root's name followed
        // by child names.
        Collections.reverse(pathList);
        logger.debug(pathList);
        TreePath path = Utility.findTreePathByName(eTree, pathList.toArray(new String[0]));
        if (path != null) {
            eTree.setSelectionPath(path);
        }
        // In splatter mode the first visible row is selected.
        if (isSplatter) {
            eTree.setSelectionRow(0);
        }
    }

    /**
     * Loads a stamp - uses stamp thumb if available
     */
    public ImageIcon getScaledImage(String imagePath) {

        // Returns null when loading fails, and the thumbnail loader then marks the row as bad.
        ImageIcon imgIcon = null;
        try {
            // Check for custom icon (.thumb?)
            File thumb = new File(imagePath + ".thumb");
            // A sibling file with ".thumb" appended serves as a cache, so each image is fully
            // decoded only once.
            if (thumb.exists() == false) {
                // load full image and generate thumbnail
                BufferedImage img = ImageToolKit.getThumbnail(imagePath, 80, 60); // shrink it
                // The icon is built only when a thumbnail was produced; the save below is still
                // attempted.
                if (img != null) {
                    imgIcon = new ImageIcon(img);
                }

                try {
                    // A failed save is logged only; the thumbnail is still shown.
                    ImageToolKit.saveThumbnail((thumb.getAbsolutePath()), img);
                } catch (IOException ioex) {
                    ErrorHandler.logError(ioex);
                }
            } // end of generate thumbnail
            else {
                // load existing thumbnail
                BufferedImage bi = ImageToolKit.loadImage(thumb.toURI().toURL());
                // Cached thumbnails are scaled to fit 60 by 60 before display.
                BufferedImage image = ImageToolKit.scaleImage(bi, 60, 60, true);
                imgIcon = new ImageIcon(image);
                image.flush();
                image = null;
            }

        } catch (IIOException ex) {
            // IIOException is caught before IOException because it is a subclass, so unsupported
            // images get their own message.
            ErrorHandler.handleError(ex, Utility.buildString(Res.get("dialog.Stamps.UnsupportedErr"),
                    FileUtils.getFileNameFromPath(imagePath)), StampsDialog.this);
        } catch (IOException ex) {
            ErrorHandler.handleError(ex);
        } catch (NullPointerException ex) {
            // Null pointers and any other Throwable are reported with the file name, and the
            // method returns null.
            ErrorHandler.handleError(ex, Utility.buildString(Res.get("dialog.Stamps.BadImageErr"),
                    FileUtils.getFileNameFromPath(imagePath)), StampsDialog.this);
        } catch (Throwable t) {
            ErrorHandler.handleError(t, Utility.buildString(Res.get("dialog.Stamps.CantLoadErr"),
                    FileUtils.getFileNameFromPath(imagePath)), StampsDialog.this);
        }

        return imgIcon;
    }

    /*
     * Inner Classes
     */
    private class StampsTableModel extends DefaultTableModel {

        /**
         * Preview cells are read-only, so a double-click applies the stamp instead of starting an
         * edit.
         */
        public boolean isCellEditable(int row, int column) {
            return false;
        }

        /**
         * Reporting ImageIcon makes JTable use myTableCellRenderer for the single column.
         */
        public Class<?> getColumnClass(int columnIndex) {
            return ImageIcon.class;
        }
    }

    /**
     * Tree node whose display name is kept apart from its user object, a List<File> of folders or
     * image files.
     */
    private class StampsNode extends DefaultMutableTreeNode {

        /**
         * Display name returned by toString and used by all name lookups.
         */
        private String mName;

        public StampsNode(String pName, Object pUserObject) {
            super(pUserObject);
            mName = pName;

            // patch code
            if (FeatureMap.getInstance().get("ShowPurchasedNameSubstitution")) {
                // With the feature flag on, this folder is shown as "Purchased"; lookups then
                // match the new name.
                if (pName.contentEquals("1-Designer Imprints")) {
                    mName = "Purchased";
                }
            }
        }

        public String toString() {
            return mName;
        }

        /**
         * Returns the first child whose display name equals pName ignoring case, or null when none
         * does.
         */
        public StampsNode getChildByName(String pName) {
            StampsNode child = null;
            if (this.getChildCount() > 0) {
                Iterator<?> kids = this.children.iterator();
                while (kids.hasNext()) {
                    StampsNode kid = (StampsNode) kids.next();
                    String name = kid.toString();
                    if (name.compareToIgnoreCase(pName) == 0) {
                        child = kid;
                        break;
                    }
                }
            }
            return child;
        }

        /**
         * True when a child's display name equals the folder's name ignoring case.
         */
        public boolean contains(File pFolder) {
            boolean bFound = false;
            if (this.getChildCount() > 0) {
                Iterator<?> kids = this.children.iterator();
                while (kids.hasNext()) {
                    String name = ((StampsNode) kids.next()).toString();
                    if (name.compareToIgnoreCase(pFolder.getName()) == 0) {
                        bFound = true;
                        break;
                    }
                }
            }
            return bFound;
        }
    }

    /**
     * Loads thumbnails row by row for the current listing and repaints each row once its image is
     * set.
     */
    private class UpdateThumbnailThread extends Thread {

        public void run() {
            logger.debug("UpdateThumbnailThread is running...");
            try {
                // Size is read once; rows added after the start are not loaded.
                int w = eTable.getColumnCount();
                int h = eTable.getRowCount();
                // Clears the stop flag left by the previous loader, so each loop also checks
                // thread == this to let only the newest loader run.
                done = false;

                for (int y = 0; y < h && !done && thread == this; y++) {
                    for (int x = 0; x < w && !done && thread == this; x++) {
                        Object o = null;
                        // The table may shrink while loading; reading a removed row throws, and a
                        // shorter table stops the loop.
                        try {
                            o = eTable.getValueAt(y, x);
                        } catch (Throwable t) {	// viewer may have been closed
                            if (eTable.getRowCount() < h) {
                                done = true;
                            }
                            ErrorHandler.logError(t);
                        }

                        if (o != null && o instanceof FileImageTracker) {
                            FileImageTracker data = (FileImageTracker) o;
                            if (logger.isDebugEnabled()) {
                                logger.debug("Loading image: " + data.getPath());
                            }
                            try {
                                // Decoding runs on this thread; a null result marks the row bad
                                // and unselected so it cannot be dragged.
                                data.setImage(getScaledImage(data.getPath()));
                                if (data.getImage() == null) {
                                    data.setAsBad(true);
                                    data.setSelected(false);
                                }
                                ((AbstractTableModel) eTable.getModel()).fireTableRowsUpdated(y, y);
                            } catch (OutOfMemoryError mem) {
                                // An image too big to load is treated the same as a bad one, and
                                // the user is told.
                                data.setAsBad(true);
                                data.setSelected(false);
                                ((AbstractTableModel) eTable.getModel()).fireTableRowsUpdated(y, y);
                                ErrorHandler.handleError(mem, Res.get("dialog.Stamps.TooBigErr"));
                            }
                        }
                    }
                }
            } catch (IndexOutOfBoundsException e) {
	        // this may be valid..
            }
            logger.debug("UpdateThumbnailThread has ended.");
        }
    }

    private class myTableCellRenderer extends DefaultTableCellRenderer {

        /**
         * Shows the file name without folders or extension, for example Star for ".../Star.png",
         * with its thumbnail or the fallback icon.
         */
        public void setValue(Object value) {
            if (value != null && value instanceof FileImageTracker) {
                FileImageTracker data = (FileImageTracker) value;
                String name = FileUtils.getFileNameFromPath(data.getPath());
                name = FileUtils.getFileNameExtensionRemoved(name);
                setHorizontalAlignment(SwingConstants.LEFT);
                setText(name);
                if (data.getImage() != null) {
                    setIcon(data.getImage());
                } else {
                    setIcon(icon);
                }
            } else {
                // Non-tracker values get no icon.
                setIcon(null);
            }
        }
    }

    /**
     * Accepts subdirectories and png or svg names; unlike buildList it does not skip names
     * starting with a dot.
     */
    private class ImageFilenameFilter implements FilenameFilter {

        public boolean accept(File pFile, String pName) {
            // pFile is the containing directory; test the entry itself
            if (new File(pFile, pName).isDirectory()) {
                return true;
            }

            // Extension is lowercased and must occur in AutoImageTypes.
            String ext = FileUtils.getExtensionOnly(pName.toLowerCase());
            return (ext.length() > 0 && AutoImageTypes.indexOf(ext) >= 0);
        }
    }

    private class TableDragGestureListener implements DragGestureListener {

        /**
         * Starts a drag for the first selected row only, using its thumbnail as the drag image.
         */
        public void dragGestureRecognized(DragGestureEvent dge) {

            int[] rows = eTable.getSelectedRows();
            FileImageTracker data = (FileImageTracker) eTable.getValueAt(rows[0], 0);
            if (data != null) {
                // Rows marked bad, and rows without a loaded thumbnail, do not start a drag.
                if (data.isBad()) {
                    return;
                }

                Rectangle raPath = eTable.getCellRect(rows[0], 0, false);
                Point p = dge.getDragOrigin();
                // Negative offset from the grab point to the cell corner keeps the image under the
                // cursor; a cell at (0,140) grabbed at (30,160) gives (-30,-20).
                Point ptOffset = new Point(-(p.x - raPath.x), -(p.y - raPath.y));

                // Get thumbnail
                BufferedImage img = null;
                ImageIcon thumbnail = data.getImage();
                if (thumbnail != null) {
                    // Thumbnails are built from BufferedImages in getScaledImage, so the cast
                    // holds for loaded rows.
                    img = (BufferedImage) thumbnail.getImage();
                }
                if (img == null) {
                    return;
                }

                dge.startDrag(Cursor.getDefaultCursor(), img, ptOffset,
                        new TableTransferable(data), null);
            }
        }
    }

    /**
     * Carries one stamp path as a single-element file list, the flavor TreeDropTargetListener.drop
     * reads.
     */
    private class TableTransferable implements Transferable {

        private FileImageTracker tableTracker;

        TableTransferable(FileImageTracker tracker) {
            tableTracker = tracker;
        }

        /**
         * Returns a new one-file list for the supported flavor and throws for any other.
         */
        public Object getTransferData(DataFlavor flavor)
                throws UnsupportedFlavorException {
            if (isDataFlavorSupported(flavor)) {
                List<File> fileList = new ArrayList<File>();
                fileList.add(new File(tableTracker.getPath()));
                return fileList;
            } else {
                throw new UnsupportedFlavorException(flavor);
            }
        }

        /**
         * Only the Java file-list flavor is offered.
         */
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{DataFlavor.javaFileListFlavor};
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            if (DataFlavor.javaFileListFlavor.equals(flavor)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Receives file lists dropped on the tree, adding them to Favorites or a user category and
     * drawing a highlight over the target row while dragging.
     */
    class TreeDropTargetListener implements DropTargetListener {

        /**
         * Highlight uses the look and feel's list selection color.
         */
        private Color hilightColor = UIManager.getColor("List.selectionBackground");
        private Stroke stroke = new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);

        public TreeDropTargetListener() {
        }

        /**
         * Accepts the drop, reads the file list, then adds each file to the row nearest the drop
         * point.
         */
        public void drop(DropTargetDropEvent e) {
            try {
                Transferable tr = e.getTransferable();
                if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    e.acceptDrop(DnDConstants.ACTION_COPY);
                    List<File> files = (List) tr.getTransferData(DataFlavor.javaFileListFlavor);
                    // Completion is reported right after reading, before the files are stored.
                    e.dropComplete(true);
                    Point pt = e.getLocation();

                    // Find row based on y location
                    TreePath path = eTree.getClosestPathForLocation(pt.x, pt.y);
                    // The target is the closest row's display name; dragOver refuses rows other
                    // than Favorites and user categories.
                    String folder = path.getLastPathComponent().toString();
                    for (File file : files) {
                        if (folder.equals("Favorites")) {
                            addAsFavorite(file.getPath());
                        } else {
                            addToUserCategory(folder, file.getPath());
                        }
                    }
                } else {
                    e.rejectDrop();
                }

            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (UnsupportedFlavorException ufe) {
                ufe.printStackTrace();
            }
            // Repainting erases the rectangle drawn directly by dragOver.
            categoryPanel.repaint();
        }

        public void dragEnter(DropTargetDragEvent e) {
        }

        public void dragExit(DropTargetEvent e) {
        }

        /**
         * Draws a rectangle around the nearest row when it is Favorites or a user category, and
         * refuses the drag elsewhere.
         */
        public void dragOver(DropTargetDragEvent e) {
            // Calculate rectangle on row for hilighting
            Point pt = e.getLocation();

            // Find row based on y location
            TreePath path = eTree.getClosestPathForLocation(pt.x, pt.y);
            Rectangle raPath = eTree.getPathBounds(path);
            // Row bounds are converted to dialog coordinates because the rectangle is drawn with
            // the dialog's Graphics.
            raPath = SwingUtilities.convertRectangle(eTree, raPath, StampsDialog.this);

            // test for valid path
            boolean overUserFolder = false;
            Object last = path.getLastPathComponent();
            // Matched by display name against the user categories.
            if (userNodes != null) {
                for (StampsNode node : userNodes) {
                    if (last.toString().contentEquals(node.mName)) {
                        overUserFolder = true;
                    }
                }
            }

            // If over Favorites or UserFolder, paint location rectangle
            Graphics2D g2 = (Graphics2D) StampsDialog.this.getGraphics();
            if (last.toString().equals("Favorites") || overUserFolder) {
                // Repainting the category panel first erases the previous rectangle before the new
                // one is drawn.
                StampsDialog.this.categoryPanel.paintImmediately(0, 0, StampsDialog.this.categoryPanel.getWidth(), StampsDialog.this.categoryPanel.getHeight());
                Stroke oldStroke = g2.getStroke();
                g2.setStroke(stroke);
                g2.setColor(hilightColor);
                g2.drawRect(raPath.x, raPath.y, raPath.width, raPath.height);
                g2.setStroke(oldStroke);
                e.acceptDrag(e.getDropAction());
            } else {
                // Invalid path
                eTree.repaint();
                // Rejecting the drag shows the no-drop cursor over other rows.
                e.rejectDrag();
            }
            // The Graphics from getGraphics is disposed after each call.
            g2.dispose();
        }

        public void dropActionChanged(DropTargetDragEvent e) {
        }
    }

    /**
     * Tree renderer that grays any row whose name matches a user category, so user categories
     * stand out from disk folders.
     */
    private class UserCellRenderer extends DefaultTreeCellRenderer {

        UserCellRenderer() {
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                boolean expanded, boolean leaf, int row, boolean hasFocus) {

            // The default renderer sets text, colors and selection first; only the foreground is
            // changed after.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            if (userNodes != null) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

                // Check if user folder node and set text color
                for (StampsNode eNode : userNodes) {
                    // Matched by display name, so any row with a user category's name is grayed.
                    if (node.toString().contentEquals(eNode.mName)) {
                        setForeground(new Color(0x696969));	// dim gray
                    }
                }
            }
            return this;
        }
    }
}
