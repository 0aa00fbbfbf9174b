/*
 * Modal Swing dialog for browsing background images by category, previewing them as thumbnails,
 * searching them by path text and reporting the chosen image path. At construction a separate
 * thread walks the background directory into a tree of BackgroundNode categories and merges in the
 * user categories stored in Settings; the finished tree model is then installed on the event
 * thread. Selecting a category or running a search fills the one-column table with
 * FileImageTracker rows through valueChanged, after which an UpdateThumbnailThread loads cached or
 * newly made thumbnails row by row. Once the dialog is hidden, succeeded, addAsPhoto and
 * getSelectedBackground report what the user chose. Images dragged from the table onto a user
 * category are stored in Settings as most-recent-first path lists.
 */
package com.gallarel.dlog;

import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.framework.ShapeEditor;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.InfiniteProgressPanel;
import com.gallarel.framework.ui.SearchAnimation;
import com.gallarel.model.PageObject;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddShapeAction;
import com.gallarel.ui.actions.BackgroundPictureAction;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileImageTracker;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.SearchField;
import com.gallarel.util.Settings;
import com.gallarel.util.SwingWorker;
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
import javax.swing.Action;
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
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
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
 * Acts as its own listener for the buttons, the search field, tree selection and table selection,
 * and as the directory-only FileFilter passed to listFiles, so actionPerformed, accept and both
 * valueChanged overloads are reached from Swing or from file listing.
 */
public class BackgroundsDialog extends JDialog implements ActionListener, FileFilter, TreeSelectionListener,
        ListSelectionListener {

    /**
     * Category tree; its model starts with a null root and is replaced once the scanning thread
     * started in localInit has built the nodes, so code that reads the root must allow for null
     * until then.
     */
    private JTree eTree;
    private JPanel categoryPanel;
    /**
     * Single-column table whose cells hold FileImageTracker objects, one per matching image;
     * valueChanged adds the rows and UpdateThumbnailThread fills in their thumbnails later.
     */
    private JTable eTable;
    private JButton cancelButton;
    private JButton okButton;
    private JButton addFavoriteButton;
    private JButton addCustomBtn;
    private JButton addAsPhotoBtn;
    private JScrollPane previewScroll;
    private SearchField searchField;
    private SearchAnimation searchAnime;
    private JCheckBox searchOption;
    /**
     * Lowercased search text from the search field, or null; a non-empty value restricts the table
     * to images whose path below the background directory contains it.
     */
    private String filter = null;
    protected DialogHeaderPanel header;
    private JButton addButton;
    private JButton removeButton;
    /**
     * Current thumbnail loader; volatile because each loader compares itself with this field on
     * every cell and quits once valueChanged has installed a newer one.
     */
    private volatile UpdateThumbnailThread thread;
    private ImageIcon icon;
    /**
     * Optional subfolder of the background directory; when set it narrows backgroundDir, names the
     * preference key and becomes the root name in setSelectedCategory.
     */
    private final String bkgndSubFolder;
    private File backgroundDir;
    private final String dlgTitle;
    /**
     * Paths of the rows currently selected in the table, in row order; rebuilt on each settled
     * selection change and read by getSelectedBackground, which takes the first entry.
     */
    private ArrayList<String> selectionList;
    private ImageFilenameFilter imageFilenameFilter;
    private InfiniteProgressPanel glassPane;
    /**
     * User-defined category nodes read from Settings; the renderer, the drop listener and the
     * delete logic identify a user category by comparing display names against this list.
     */
    private ArrayList<BackgroundNode> userNodes;
    private SwingWorker searchWorker;
    /**
     * Set when the user confirms with the Add button or a double-click; the cancel path leaves it
     * unchanged.
     */
    public boolean success = false;
    private boolean addAsPhoto = false;
    /**
     * Stop flag shared with UpdateThumbnailThread; it is set true before a loader is interrupted,
     * and each new loader resets it to false when it starts.
     */
    private boolean done = false;
    /**
     * Accepted image extensions; every extension test here uses String.contains on this
     * comma-separated text, so jpg and png pass while gif does not.
     */
    public static final String AutoImageTypes = "jpg,png";
    /**
     * Cap on the number of paths kept per user category, both in Settings and in the node's
     * in-memory list.
     */
    private final int MAXFAVORITES = 40;

    /**
     * textColor and font are injected by ResourceInjector at the start of initComponents, which
     * must run before any label or button reads them.
     */
    @InjectedResource(key = "EmbellishmentsDialog.textColor")
    private Color textColor;

    @InjectedResource(key = "EmbellishmentsDialog.font")
    private Font font;

    /**
     * Log4j Logger for this class
     */
    static Logger logger = Logger.getLogger(com.gallarel.dlog.BackgroundsDialog.class);

    /**
     * Creates the dialog modal over owner; bkgndSubFolder is fixed to null here, so every later
     * branch on it takes the null path and the last selection is kept under the background_all
     * preference.
     */
    public BackgroundsDialog(Frame owner, String folder, String title) {
        super(owner, title, true);

        bkgndSubFolder = null;
        dlgTitle = title;

        localInit();
    }

    private void localInit() {
        /*
         * Get the background directory.
         */
        backgroundDir = new File(Res.get("ComponentsDir") + File.separator + Res.get("BackgroundDir"));

        if (bkgndSubFolder != null) {
            backgroundDir = new File(backgroundDir, bkgndSubFolder);
        }

        // Both objects must exist before the tree is built: imageFilenameFilter decides which
        // folders count as categories, and selectionList is cleared on every table selection
        // event.
        imageFilenameFilter = new ImageFilenameFilter();
        selectionList = new ArrayList<String>(2);

        try {
            // Hiding rather than disposing keeps the dialog, its tree and its table intact, so it
            // can be shown again with the same state.
            setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            initComponents();
            // The Add button becomes the default, so Enter confirms once a table selection has
            // enabled it; any failure while building components is reported through ErrorHandler
            // instead of escaping the constructor.
            getRootPane().setDefaultButton(okButton);

        } catch (Exception exception) {
            ErrorHandler.handleError(exception);
        }

        // Posted to the event queue so the glass pane starts only after the constructor has
        // finished building and packing the dialog.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                glassPane.start();

                // Directory scanning runs on its own thread; only the model swap and the selection
                // are handed back to the event thread below.
                Thread buildNodesThread = new Thread(new Runnable() {
                    public void run() {
                        final TreeNode rootNode = getBackgroundsRoot();
                        File file = null;
                        if (bkgndSubFolder != null) {
                            // Last image chosen in this dialog, saved by getSelectedBackground; it
                            // is used to reopen the category that holds it.
                            String dir = Prefs.getInstance().getProperty("background_" + bkgndSubFolder);
                            if (dir != null) {
                                file = new File(dir);
                            }
                        } else {
                            String dir = Prefs.getInstance().getProperty("background_all");
                            if (dir != null) {
                                file = new File(dir);
                            }
                        }

                        // Falls back to the application's default backgrounds folder when no
                        // preference is stored or the stored path no longer exists.
                        if (file == null || file.exists() == false) {
                            file = new File(Prefs.getInstance().backgroundsDir);
                        }

                        final File selectedFile = file;
                        // The model is swapped on the event thread; setSelectedCategory then
                        // selects the remembered category, which fires valueChanged and fills the
                        // table.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                eTree.setModel(new DefaultTreeModel(rootNode));
                                if (selectedFile.exists()) {
                                    setSelectedCategory(selectedFile);
                                }
                            }
                        });

                        // Keeps the progress pane up for another 500 ms after the tree update has
                        // been posted; an interrupt only ends the wait early.
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ie) {
                        }

                        glassPane.stop();
                    }
                });
                buildNodesThread.start();
            }
        });
    }

    /**
     * Builds the dialog as four stacked rows: the search controls, the category tree beside the
     * preview table, the category buttons, and the action buttons. It also binds Escape to the
     * close button, then sizes the dialog and centres it on its owner.
     */
    protected void initComponents() {
        // Fills the @InjectedResource fields textColor and font; this call has to come before the
        // first use of those fields below.
        ResourceInjector.get().inject(new Object[] { this });
        /* Setup the wait panel shown while loading */
        glassPane = new InfiniteProgressPanel(Res.get("dialog.Background.WaitMsg"), 14);
        // localInit starts and stops this pane while the tree is being built.
        setGlassPane(glassPane);

        ((JPanel)getContentPane()).setBorder(BorderFactory.createLineBorder(Color.WHITE, 5));
        // Light grey used for both the table and its viewport, so the empty space below the last
        // row matches the rows.
        Color viewColor = new Color(0xe6, 0xe6, 0xe6);

        JPanel contents = new JPanel(null);
        getContentPane().add(contents, BorderLayout.CENTER);
        contents.setLayout(new BoxLayout(contents, BoxLayout.Y_AXIS)); // setup row1

        JLabel searchLabel = new JLabel("Search:");
        searchLabel.setIcon(new ImageIcon(getClass().getResource("/images/dlg/Search-up.png")));
        searchLabel.setForeground(textColor);
        searchLabel.setFont(font);
        searchField = new SearchField();
        searchField.setPreferredSize(new Dimension(300, 30));
        searchField.setMaximumSize(new Dimension(300, 30));
        searchField.addActionListener(this);

        Box searchBox = Box.createHorizontalBox();
        searchBox.add(searchField);
        searchAnime = new SearchAnimation();
        searchBox.add(Box.createHorizontalStrut(4));
        searchBox.add(searchAnime);
        searchBox.add(Box.createHorizontalStrut(2));

        searchOption = new JCheckBox("Search Selected Category Only:");
        searchOption.setHorizontalTextPosition(JCheckBox.LEADING);
        searchOption.setFocusable(false);
        // Toggling the option re-runs the table fill with the current filter; valueChanged never
        // reads its event argument, so null is passed.
        searchOption.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                valueChanged((TreeSelectionEvent)null);
            }
        });
        searchOption.setForeground(textColor);
        searchOption.setFont(font);

        Box row1 = Box.createHorizontalBox();
        row1.add(searchLabel);
        row1.add(Box.createHorizontalStrut(5));
        row1.add(searchBox);
        row1.add(searchOption);
        row1.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 5, 0, Color.WHITE),
                BorderFactory.createEmptyBorder(5, 10, 5, 10)));
        contents.add(row1); // setup row2

        Box row2 = Box.createHorizontalBox();
        row2.setBorder(BorderFactory.createMatteBorder(0, 0, 5, 0, Color.WHITE));
        JLabel categoryLabel = new JLabel(Res.get("dialog.Background.CatLabel"));
        categoryLabel.setForeground(textColor);
        categoryLabel.setFont(font);
        categoryLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 5, 5,
                Color.WHITE), BorderFactory.createEmptyBorder(5, 10, 5, 0)));

        eTree = new JTree(new DefaultTreeModel(null));
        eTree.setShowsRootHandles(true);
        // The root stands for the background directory itself and is hidden, so the top-level rows
        // are its subfolders followed by the user categories.
        eTree.setRootVisible(false);
        // Single selection matches valueChanged, which reads only the last selected node.
        eTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        eTree.addTreeSelectionListener(this);
        // Folder and leaf icons are cleared on the custom renderer so rows show names only; the
        // casts hold because UserCellRenderer extends DefaultTreeCellRenderer.
        eTree.setCellRenderer(new UserCellRenderer());
        ((DefaultTreeCellRenderer)eTree.getCellRenderer()).setClosedIcon(null);
        ((DefaultTreeCellRenderer)eTree.getCellRenderer()).setOpenIcon(null);
        ((DefaultTreeCellRenderer)eTree.getCellRenderer()).setLeafIcon(null);
        // Image files dropped onto a category are added to that user category; see
        // TreeDropTargetListener.
        new DropTarget(eTree, new TreeDropTargetListener());

        JScrollPane scrollPane = new JScrollPane(eTree);
        scrollPane.setPreferredSize(new Dimension(350, 300));
        scrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 5,
                Color.WHITE), BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10),
                scrollPane.getBorder())));

        categoryPanel = new JPanel(new BorderLayout());
        categoryPanel.add(categoryLabel, BorderLayout.NORTH);
        categoryPanel.add(scrollPane, BorderLayout.CENTER);

        // Clicking empty space below the rows clears the selection; valueChanged then empties the
        // table unless a search filter is active, in which case it searches the whole tree.
        eTree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (eTree.getRowForLocation(e.getX(), e.getY()) == -1) {
                    eTree.getSelectionModel().clearSelection();
                }
            }
        });

        row2.add(categoryPanel);
        eTable = new JTable(new BkgndsTableModel());
        eTable.setShowGrid(false);
        eTable.setIntercellSpacing(new Dimension(2, 2));
        eTable.setTableHeader(null);
        eTable.setRowHeight(70);

        ((DefaultTableModel)eTable.getModel()).setColumnCount(1);
        ((DefaultTableModel)eTable.getModel()).setRowCount(0);
        // Several images can be chosen at once; valueChanged(ListSelectionEvent) disables the
        // add-as-photo button while more than one row is selected.
        eTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // Registered for ImageIcon because BkgndsTableModel reports that class for every column,
        // even though the cells hold FileImageTracker objects.
        eTable.setDefaultRenderer(ImageIcon.class, new myTableCellRenderer());
        eTable.getSelectionModel().addListSelectionListener(this);

        eTable.setBackground(viewColor);

        /* Enable drag from table */
        DragSource drag = DragSource.getDefaultDragSource();
        // Dragging a selected row exports its file as a file list, and only the copy action is
        // offered.
        drag.createDefaultDragGestureRecognizer(eTable, DnDConstants.ACTION_COPY, new TableDragGestureListener());

        /* Add double-click to select */
        eTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double-click confirms the selection like the Add button, setting success
                // before hiding the dialog.
                if (e.getClickCount() == 2) {
                    success = true;
                    setVisible(false);
                }
            }
        });

        JLabel previewLabel = new JLabel(Res.get("Preview"));
        previewLabel.setForeground(textColor);
        previewLabel.setFont(font);
        previewLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 5, 0,
                Color.WHITE), BorderFactory.createEmptyBorder(5, 10, 5, 0)));
        previewScroll = new JScrollPane(eTable);
        previewScroll.getViewport().setBackground(viewColor);
        previewScroll.setPreferredSize(new Dimension(350, 0));
        previewScroll.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10),
                previewScroll.getBorder()));

        JPanel previewPanel = new JPanel(new BorderLayout());
        previewPanel.add(previewLabel, BorderLayout.NORTH);
        previewPanel.add(previewScroll, BorderLayout.CENTER);

        row2.add(previewPanel);
        contents.add(row2); // setup row3

        addButton = new JButton("Create Category");
        addButton.setFont(font);
        addButton.setForeground(textColor);
        addButton.setBorderPainted(false);
        addButton.setContentAreaFilled(false);
        addButton.setMargin(new Insets(0, 0, 0, 0));
        addButton.setIcon(new ImageIcon(getClass().getResource("/images/dlg/PhotoZoomIn-up.png")));
        addButton.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/PhotoZoomIn-down.png")));
        addButton.setRolloverIcon(new ImageIcon(getClass().getResource("/images/dlg/PhotoZoomIn-over.png")));

        addButton.setFocusable(false);
        // actionPerformed matches the commands AddCategory and RemoveCategory; buttons without an
        // explicit command report their label text instead.
        addButton.setActionCommand("AddCategory");
        addButton.setToolTipText(Res.get("dialog.Background.AddFolderTT"));
        addButton.addActionListener(this);

        removeButton = new JButton("Delete Category");
        removeButton.setFont(font);
        removeButton.setForeground(textColor);
        removeButton.setBorderPainted(false);
        removeButton.setContentAreaFilled(false);
        removeButton.setMargin(new Insets(0, 0, 0, 0));
        removeButton.setIcon(new ImageIcon(getClass().getResource("/images/dlg/Remove-up.png")));
        removeButton.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/Remove-down.png")));
        removeButton.setRolloverIcon(new ImageIcon(getClass().getResource("/images/dlg/Remove-over.png")));
        removeButton.setFocusable(false);

        removeButton.setActionCommand("RemoveCategory");
        removeButton.setToolTipText(Res.get("dialog.Background.RemoveFolderTT"));
        removeButton.addActionListener(this);
        // Enabled only while a user category is selected; see valueChanged(TreeSelectionEvent).
        removeButton.setEnabled(false);

        // valueChanged switches this label between the add and remove favourite texts, depending
        // on whether the Favorites node is selected.
        addFavoriteButton = new JButton(Res.get("dialog.chooser.removeFavorite"));
        addFavoriteButton.setFont(font);
        addFavoriteButton.setForeground(textColor);
        addFavoriteButton.setBorderPainted(false);
        addFavoriteButton.setContentAreaFilled(false);
        addFavoriteButton.setMargin(new Insets(0, 0, 0, 0));
        addFavoriteButton.setIcon(new ImageIcon(getClass().getResource("/images/dlg/PhotoZoomGreen-up.png")));
        addFavoriteButton.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/PhotoZoomGreen-down.png")));
        addFavoriteButton.setRolloverIcon(new ImageIcon(getClass().getResource("/images/dlg/PhotoZoomGreen-over.png")));
        addFavoriteButton.setEnabled(false);
        addFavoriteButton.addActionListener(this);
        addFavoriteButton.setFocusable(false);

        Box row3 = Box.createHorizontalBox();
        row3.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 5, 0, Color.WHITE),
                BorderFactory.createEmptyBorder(5, 10, 5, 10)));
        row3.add(addButton);
        row3.add(Box.createHorizontalStrut(2));
        row3.add(removeButton);
        row3.add(Box.createHorizontalStrut(5));
        // Reserves a gap as wide as the favourite button's preferred width.
        row3.add(Box.createHorizontalStrut(addFavoriteButton.getPreferredSize().width));
        row3.add(Box.createHorizontalGlue());
        contents.add(row3); // setup row4

        Box row4 = Box.createHorizontalBox();
        row4.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

        // The close button's command is its label text, which actionPerformed compares with each
        // event's command to recognise a cancel.
        cancelButton = new JButton(Res.get("Close"));
        cancelButton.setFont(font);
        cancelButton.setForeground(Color.WHITE);
        cancelButton.setIcon(new ImageIcon(getClass().getResource("/images/dlg/Blue-up.png")));
        cancelButton.setBorderPainted(false);
        cancelButton.setContentAreaFilled(false);
        cancelButton.setFocusable(false);
        cancelButton.setHorizontalTextPosition(SwingConstants.CENTER);
        cancelButton.setMargin(new Insets(0, 0, 0, 0));
        cancelButton.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/Blue-down.png")));
        cancelButton.setRolloverIcon(new ImageIcon(getClass().getResource("/images/dlg/Blue-over.png")));
        cancelButton.addActionListener(this);

        // The label doubles as the action command; actionPerformed recognises confirmation by
        // comparing the command with the same resource string.
        okButton = new JButton(Res.get("Add"));
        okButton.setEnabled(false);
        okButton.setFont(font);
        okButton.setForeground(Color.WHITE);
        okButton.setIcon(new ImageIcon(getClass().getResource("/images/dlg/Orange-up.png")));
        okButton.setBorderPainted(false);
        okButton.setContentAreaFilled(false);
        okButton.setHorizontalTextPosition(SwingConstants.CENTER);
        okButton.setMargin(new Insets(0, 0, 0, 0));
        okButton.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/Orange-down.png")));
        okButton.setRolloverIcon(new ImageIcon(getClass().getResource("/images/dlg/Orange-over.png")));
        okButton.setToolTipText(Res.get("AddBkgndAsPhoto_TT"));
        okButton.addActionListener(this);

        BackgroundPictureAction pictureAction = ((BackgroundPictureAction)ActionFactory
                .getAction(BackgroundPictureAction.class));

        // Icons are removed from the browse action and its name is replaced, so the button shows
        // only text; these changes are made on the action object itself.
        pictureAction.putValue(Action.SMALL_ICON, null);
        pictureAction.putValue(Action.LARGE_ICON_KEY, null);
        pictureAction.putValue(Action.NAME, Res.get("EmbellishmentsDialog.BrowseOther"));

        addCustomBtn = new JButton(pictureAction);
        addCustomBtn.setFocusable(false);
        addCustomBtn.setEnabled(true);

        addCustomBtn.setFont(font);
        addCustomBtn.setForeground(Color.WHITE);
        addCustomBtn.setIcon(new ImageIcon(getClass().getResource("/images/dlg/Blue-up.png")));
        addCustomBtn.setBorderPainted(false);
        addCustomBtn.setContentAreaFilled(false);
        addCustomBtn.setFocusable(false);
        addCustomBtn.setHorizontalTextPosition(SwingConstants.CENTER);
        addCustomBtn.setMargin(new Insets(0, 0, 0, 0));
        addCustomBtn.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/Blue-down.png")));
        addCustomBtn.setRolloverIcon(new ImageIcon(getClass().getResource("/images/dlg/Blue-over.png")));

        // Besides running its action, this button is routed through actionPerformed, which treats
        // it like Close and hides the dialog.
        addCustomBtn.addActionListener(this);

        addAsPhotoBtn = new JButton(Res.get("AddAsPagePhotoBtn"));
        addAsPhotoBtn.setFocusable(false);
        addAsPhotoBtn.setFont(font);
        addAsPhotoBtn.setForeground(Color.WHITE);
        addAsPhotoBtn.setIcon(new ImageIcon(getClass().getResource("/images/dlg/Green-up.png")));
        addAsPhotoBtn.setBorderPainted(false);
        addAsPhotoBtn.setContentAreaFilled(false);
        addAsPhotoBtn.setHorizontalTextPosition(SwingConstants.CENTER);
        addAsPhotoBtn.setMargin(new Insets(0, 0, 0, 0));
        addAsPhotoBtn.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/Green-down.png")));
        addAsPhotoBtn.setRolloverIcon(new ImageIcon(getClass().getResource("/images/dlg/Green-over.png")));

        addAsPhotoBtn.setToolTipText(Res.get("AddBkgndAsPhoto_TT"));
        // Stays disabled until exactly one row with a path is selected.
        addAsPhotoBtn.setEnabled(false);

        // With the AddBkgndAsShape feature on, the button opens a shape menu instead of returning
        // the image as a photo; only one of the two listeners is installed.
        if (FeatureMap.getInstance().get("AddBkgndAsShape")) {
            setForShapeFillOption();
        } else {
            addAsPhotoBtn.addActionListener(this);
        }

        row4.add(addCustomBtn);
        row4.add(Box.createHorizontalStrut(5));
        row4.add(addAsPhotoBtn);
        row4.add(Box.createHorizontalGlue());
        row4.add(cancelButton);
        row4.add(Box.createHorizontalStrut(5));
        row4.add(okButton);
        contents.add(row4); // setup dialog

        // setup actions - hook up the escape
        AbstractAction act = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                cancelButton.doClick();
            }
        };
        getRootPane().getActionMap().put("close", act);
        InputMap im = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        // pack sizes the dialog from the preferred sizes set above, before it is centred on its
        // owner.
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * Alternative GridBagLayout construction of the same controls that also builds the header
     * panel read by setChooserOptions and adds a keyboard shortcut for choosing another
     * backgrounds folder; here the tree's root stays visible when a subfolder is set.
     */
    protected void initComponents_old() {
        ResourceInjector.get().inject(new Object[] { this });
        /* Setup the wait panel shown while loading */
        glassPane = new InfiniteProgressPanel(Res.get("dialog.Background.WaitMsg"), 14);
        setGlassPane(glassPane);

        Color viewColor = new Color(0xe6, 0xe6, 0xe6);
        String localFolder = bkgndSubFolder;

        // Without a subfolder the header icon is taken from the paper directory name; the icon
        // path is that name lowercased, with .png, under /images/dlg.
        if ((bkgndSubFolder == null) || (bkgndSubFolder.length() == 0)) {
            localFolder = Res.get("Dir_Paper");
        }

        header = new DialogHeaderPanel(Utility.buildString(Res.get("BkgndHeaderTitle"), dlgTitle),
                Res.get("BkgndHeaderMsg"), new ImageIcon(getClass().getResource(
                        "/images/dlg/" + localFolder.toLowerCase() + ".png")));

        // Widens a header of 500 pixels or less to 550 pixels, which sets a minimum width for the
        // dialog.
        if (header.getPreferredSize().width <= 500) {
            header.setPreferredSize(new Dimension(550, header.getPreferredSize().height));
        }

        getContentPane().add(header, BorderLayout.NORTH);

        JPanel contents = new JPanel(new GridBagLayout());

        eTree = new JTree(new DefaultTreeModel(null));
        eTree.setShowsRootHandles(true);

        if (bkgndSubFolder == null) {
            eTree.setRootVisible(false);
        }

        eTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        eTree.addTreeSelectionListener(this);
        eTree.setCellRenderer(new UserCellRenderer());
        ((DefaultTreeCellRenderer)eTree.getCellRenderer()).setClosedIcon(null);
        ((DefaultTreeCellRenderer)eTree.getCellRenderer()).setOpenIcon(null);
        ((DefaultTreeCellRenderer)eTree.getCellRenderer()).setLeafIcon(null);
        new DropTarget(eTree, new TreeDropTargetListener());

        // Button insets come from the main application frame's look and feel, so the small + and -
        // buttons match the rest of the interface.
        AppFrame app = (AppFrame)Builder.mainDialog;
        Insets btnInsets = app.getLookAndFeel().getButtonInsets();

        addButton = new JButton("+");
        addButton.setFocusable(false);
        addButton.setMargin(btnInsets);
        addButton.setPreferredSize(new Dimension(22, 22));
        addButton.setActionCommand("AddCategory");
        addButton.setToolTipText(Res.get("dialog.Background.AddFolderTT"));
        addButton.addActionListener(this);

        removeButton = new JButton("-");
        removeButton.setFocusable(false);
        removeButton.setMargin(btnInsets);
        removeButton.setPreferredSize(new Dimension(22, 22));
        removeButton.setActionCommand("RemoveCategory");
        removeButton.setToolTipText(Res.get("dialog.Background.RemoveFolderTT"));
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

        categoryPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(),
                Res.get("dialog.Background.CatLabel"), TitledBorder.LEFT, TitledBorder.TOP));

        eTree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (eTree.getRowForLocation(e.getX(), e.getY()) == -1) {
                    eTree.getSelectionModel().clearSelection();
                }
            }
        });

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // The category panel spans four grid rows, leaving the other cells for the preview, the
        // search box, the search option and the button row below.
        gridBagConstraints.gridheight = 4;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.weightx = 0.4;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        contents.add(categoryPanel, gridBagConstraints);

        eTable = new JTable(new BkgndsTableModel());
        eTable.setShowGrid(false);
        eTable.setIntercellSpacing(new Dimension(2, 2));
        eTable.setTableHeader(null);
        eTable.setRowHeight(70);

        ((DefaultTableModel)eTable.getModel()).setColumnCount(1);
        ((DefaultTableModel)eTable.getModel()).setRowCount(0);
        eTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        eTable.setDefaultRenderer(ImageIcon.class, new myTableCellRenderer());
        eTable.getSelectionModel().addListSelectionListener(this);

        eTable.setBackground(viewColor);

        /* Enable drag from table */
        DragSource drag = DragSource.getDefaultDragSource();
        drag.createDefaultDragGestureRecognizer(eTable, DnDConstants.ACTION_COPY, new TableDragGestureListener());

        /* Add double-click to select */
        eTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    success = true;
                    setVisible(false);
                }
            }
        });

        previewScroll = new JScrollPane(eTable);
        previewScroll.getViewport().setBackground(viewColor);
        previewScroll.setPreferredSize(new Dimension(220, 0));

        JPanel previewPanel = new JPanel(new BorderLayout());
        previewPanel.add(previewScroll, BorderLayout.CENTER);

        previewPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), Res.get("Preview"),
                TitledBorder.LEFT, TitledBorder.TOP));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.6;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new Insets(10, 0, 10, 10);
        contents.add(previewPanel, gridBagConstraints);

        searchOption = new JCheckBox("Search selected category only");
        searchOption.setFocusable(false);
        searchOption.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                valueChanged((TreeSelectionEvent)null);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 10, 10);
        contents.add(searchOption, gridBagConstraints);

        Box buttonPanel = Box.createHorizontalBox();

        addFavoriteButton = new JButton(Res.get("dialog.chooser.addFavorite"));
        addFavoriteButton.setEnabled(false);
        addFavoriteButton.addActionListener(this);
        addFavoriteButton.setFocusable(false);
        addFavoriteButton.setPreferredSize(new Dimension(184, 29));
        addFavoriteButton.setMinimumSize(new Dimension(184, 29));

        cancelButton = new JButton(Res.get("Close"));
        cancelButton.setFocusable(false);
        cancelButton.addActionListener(this);
        okButton = new JButton(Res.get("OK"));
        okButton.setEnabled(false);
        okButton.addActionListener(this);

        BackgroundPictureAction pictureAction = ((BackgroundPictureAction)ActionFactory
                .getAction(BackgroundPictureAction.class));

        pictureAction.putValue(Action.SMALL_ICON, null);
        pictureAction.putValue(Action.LARGE_ICON_KEY, null);
        pictureAction.putValue(Action.NAME, Res.get("EmbellishmentsDialog.BrowseOther"));

        addCustomBtn = new JButton(pictureAction);
        addCustomBtn.setFocusable(false);
        addCustomBtn.setEnabled(true);
        addCustomBtn.addActionListener(this);

        addAsPhotoBtn = new JButton(Res.get("AddAsPagePhotoBtn"));
        addAsPhotoBtn.setFocusable(false);
        addAsPhotoBtn.setToolTipText(Res.get("AddBkgndAsPhoto_TT"));
        addAsPhotoBtn.setEnabled(false);

        if (FeatureMap.getInstance().get("AddBkgndAsShape")) {
            setForShapeFillOption();
        } else {
            addAsPhotoBtn.addActionListener(this);
        }

        // Gives the close and OK buttons the same size.
        Utility.equalSizes(new JButton[] { cancelButton, okButton });
        buttonPanel.add(addCustomBtn);
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(addAsPhotoBtn);
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(cancelButton);
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(okButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        contents.add(buttonPanel, gridBagConstraints);

        searchField = new SearchField();
        searchField.addActionListener(this);

        Box searchBox = Box.createHorizontalBox();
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

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 5, 0, 10);
        getContentPane().add(contents, BorderLayout.CENTER);

        // setup actions - hook up the escape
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

        /* Shortcut to choose a different backgrounds folder. */
        eTree.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                int code = e.getKeyCode();
                int mod = e.getModifiers();
                int menuKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

                /* Menu shortcut key + Shift + O */
                if ((code == KeyEvent.VK_O) && ((mod & menuKey) != 0) && ((mod & KeyEvent.SHIFT_MASK) != 0)) {
                    // The chooser opens at the standard background location and allows only one
                    // directory to be picked.
                    File themeFile = new File(Res.get("ComponentsDir") + File.separator + Res.get("BackgroundDir"));
                    JFileChooser chooser = new JFileChooser(themeFile.getAbsolutePath());
                    chooser.setMultiSelectionEnabled(false);
                    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    chooser.setDialogTitle(Res.get("dialog.Background.ChooseDir"));
                    chooser.setFileHidingEnabled(true);
                    chooser.setApproveButtonText(Res.get("SelectFolder"));
                    if (chooser.showOpenDialog(BackgroundsDialog.this) == JFileChooser.APPROVE_OPTION) {
                        File newLoc = chooser.getSelectedFile();

                        // Only a folder named like the background directory whose parent is named
                        // like the components directory is accepted; the tree is then rebuilt from
                        // it, on the event thread where key events arrive.
                        if (newLoc.getName().equals(Res.get("BackgroundDir"))
                                && newLoc.getParentFile().getName().equals(Res.get("ComponentsDir"))) {
                            backgroundDir = newLoc;
                            eTree.setModel(new DefaultTreeModel(getBackgroundsRoot()));
                        }
                    }
                }
            }
        });
    }

    /**
     * getBackgroundsRoot - Builds the background folder tree.
     * 
     */

    private TreeNode getBackgroundsRoot() {
        // The root's user object is a one-element list holding backgroundDir, so a search from the
        // root in valueChanged walks the whole directory; user categories are appended after the
        // scanned folders.
        List<File> nodePaths = new ArrayList<File>();
        nodePaths.add(backgroundDir);

        BackgroundNode root = new BackgroundNode(backgroundDir.getName(), nodePaths);
        addNodeChildren(root, backgroundDir);
        buildUserLists(root);

        return (root);
    }

    /**
     * Adds one child per qualifying subfolder of pDir and recurses into it. When a folder's name
     * already matches a child, ignoring case, the folder is appended to that child's path list and
     * its contents are merged under it, so one node can gather several folders.
     */
    private void addNodeChildren(BackgroundNode pNode, File pDir) {
        if (pDir != null && pDir.exists()) {
            // listFiles(this) goes through accept, which keeps directories only.
            List<File> dirList = new ArrayList<File>(Arrays.asList(pDir.listFiles(this)));

            /*
             * If the QuickMix dir ended up at the end, reposition it at the
             * start.
             */
            if (dirList.size() > 1) {
                // Only the last entry is checked; a QuickMix folder anywhere else in the listing
                // keeps its place.
                File last = dirList.get(dirList.size() - 1);
                if (last.getName().equals(Res.get("Dir_QuickMix"))) {
                    dirList.remove(dirList.size() - 1);
                    dirList.add(0, last);
                }
            }
            /* Only process directories that contain images. */
            for (File nextDir : dirList) {
                // The filter also accepts subdirectories, so a folder holding only subfolders
                // counts too; for example, a Paper folder containing nothing but a Blue subfolder
                // still becomes a node.
                if (nextDir.listFiles(imageFilenameFilter).length > 0) {
                    if (pNode.contains(nextDir) == false) {
                        List<File> nodePaths = new ArrayList<File>();
                        nodePaths.add(nextDir);

                        BackgroundNode node = new BackgroundNode(nextDir.getName(), nodePaths);
                        addNodeChildren(node, nextDir);
                        pNode.add(node);
                    } else {
                        // getChildByName matches the same name that contains found, so child is
                        // the existing node; the cast relies on every node having an ArrayList of
                        // File as its user object.
                        BackgroundNode child = pNode.getChildByName(nextDir.getName());
                        @SuppressWarnings("unchecked")
                        List<File> nodePaths = (ArrayList<File>)child.getUserObject();
                        nodePaths.add(nextDir);
                        addNodeChildren(child, nextDir);
                    }
                }
            }
        }
    }

    /**
     * accept - File filter on the backgrounds directory
     * 
     * @param pFile File to filter
     * @return true if it should be included.
     */
    public boolean accept(File pFile) {
        // Used as the FileFilter for listFiles in addNodeChildren; plain files are rejected, so
        // only folders become categories.
        boolean bGood = pFile.isDirectory();
        return (bGood);
    }

    /**
     * succeeded - Determine if the user canceled the dialog or not.
     * 
     * @return true if they clicked add, false otherwise.
     */
    public boolean succeeded() {
        return (success);
    }

    /**
     * Set only by the add-as-photo branch of actionPerformed.
     */
    public boolean addAsPhoto() {
        return (addAsPhoto);
    }

    /**
     * actionPerformed - called when the add or cancel button is clicked on the
     * dialog
     * 
     * @param pEvent An ActionEvent object describing the event.
     */
    public void actionPerformed(ActionEvent pEvent) {
        // Branches are tested in order and the first match wins: cancel by command or the browse
        // button, confirm by the Add label, then the search field, the favourite button,
        // add-as-photo, the two category commands, and finally any other event, which clears the
        // search filter.
        Object source = pEvent.getSource();

        if (pEvent.getActionCommand().equals(cancelButton.getActionCommand()) || source == addCustomBtn) {
            // The loader is stopped before hiding so that it stops touching the table; done makes
            // its loops exit at the next cell check.
            if (thread != null) {
                done = true;
                thread.interrupt();
            }

            setVisible(false);
        } else if (pEvent.getActionCommand().equals(Res.get("Add"))) {
            // success is set before hiding, since hiding a modal dialog releases the
            // setVisible(true) call that showed it.
            success = true;

            if (thread != null) {
                done = true;
                thread.interrupt();
            }

            setVisible(false);
        } else if (source == searchField) {
            // Only one search runs at a time. The older worker is interrupted before a new one
            // sets the filter and refills the table on the event thread when it finishes.
            if (searchWorker != null && searchWorker.isAlive()) {
                searchWorker.interrupt();
            }

            searchAnime.start();
            searchWorker = new SwingWorker() {
                // construct returns at once; finished takes the filter from the field and
                // lowercases it, because valueChanged compares it with lowercased paths.
                public Object construct() {
                    return 0;
                }

                public void finished() {
                    filter = searchField.getText().toLowerCase();
                    valueChanged((TreeSelectionEvent)null);
                    searchAnime.stop();
                    searchWorker = null;
                }
            };
            searchWorker.start();
        } else if (source == addFavoriteButton) {
        } else if (source == addAsPhotoBtn) {
            // Hides the dialog with addAsPhoto set and success unchanged, so the two outcomes can
            // be told apart through succeeded and addAsPhoto.
            addAsPhoto = true;
            setVisible(false);
        } else if (pEvent.getActionCommand().equals("AddCategory")) {
            addNewCategory();
        } else if (pEvent.getActionCommand().equals("RemoveCategory")) {
            removeSelectedCategory();
        } else {
            // Any other event clears the search and reloads the selected category.
            filter = null;
            valueChanged((TreeSelectionEvent)null);
        }
    }

    /**
     * valueChanged - Called when the folder selection changes in the tree.
     * 
     * @param pEvent The TreeSelectionEvent that caused the change.
     */
    public void valueChanged(TreeSelectionEvent pEvent) {
        // Rebuilds the table for the selected node. It uses the root instead when a search is
        // active and either no node is selected or the search is not limited to the selected
        // category. With neither a node nor a filter the table is only emptied. The event argument
        // is never read, which is why callers pass null.
        int x;
        int y;
        BackgroundNode node = (BackgroundNode)eTree.getLastSelectedPathComponent();

        // For example, with filter rose and the option unticked, the root is used even if Paper is
        // selected, so every folder is searched; with the option ticked and Paper selected, only
        // Paper is searched.
        if ((node == null) || (searchOption.isSelected() == false)) {
            if ((filter != null) && (filter.length() > 0)) {
                node = (BackgroundNode)eTree.getModel().getRoot();
            }
        }

        if (node != null) {
            // Nodes are compared by display name, so a node shown as Favorites switches the
            // favourite button to its remove label.
            if (node.mName.equals("Favorites")) {
                addFavoriteButton.setText(Res.get("dialog.chooser.removeFavorite"));
            } else {
                addFavoriteButton.setText(Res.get("dialog.chooser.addFavorite"));
            }

            boolean isUserFolder = false;

            // A node counts as a user category when its display name equals one in userNodes, and
            // only then may it be deleted.
            if (userNodes != null) {
                for (BackgroundNode uNode : userNodes) {
                    if (node.toString().contentEquals(uNode.mName)) {
                        isUserFolder = true;
                    }
                }
            }

            removeButton.setEnabled(isUserFolder);
            x = 0;
            y = 0;
            ((DefaultTableModel)eTable.getModel()).setRowCount(0);

            // The old loader is stopped because the rows it was iterating have just been cleared;
            // it also stops on its own once thread refers to the new loader.
            if (thread != null) {
                done = true;
                thread.interrupt();
            }
            /*
             * We need to build a list that has one element for every image that
             * should show up in the table.
             */
            @SuppressWarnings("unchecked")
            Iterator paths = ((List<File>)node.getUserObject()).iterator();
            List<FileImageTracker> imageList = new ArrayList<FileImageTracker>();

            while (paths.hasNext()) {
                buildList(paths.next(), imageList);
            }
            /* Get the images sorted */
            FileImageTracker[] imgs = imageList.toArray(new FileImageTracker[imageList.size()]);
            // Sorting requires FileImageTracker to be Comparable, and the table shows the images
            // in that order.
            Arrays.sort(imgs);
            Iterator<FileImageTracker> images = Arrays.asList(imgs).iterator();

            while (images.hasNext()) {
                FileImageTracker image = images.next();
                String path = image.getPath();
                // Cuts the path to the part after the background directory name, so the filter
                // matches folder and file names below it. If that name were Backgrounds,
                // /a/Backgrounds/Paper/Rose.jpg becomes paper/rose.jpg, and both pap and rose
                // match. Paths without the name, such as user-category files elsewhere, are
                // matched in full.
                int index = path.indexOf(Res.get("BackgroundDir"));

                if (index > -1) {
                    path = path.substring(index + Res.get("BackgroundDir").length() + 1);
                }
                path = path.toLowerCase();

                if ((filter != null) && (filter.length() != 0) && (path.contains(filter) == false)) {
                    continue;
                }

                // Rows are grown one at a time, so the row count equals the number of images kept;
                // x stays 0 because the table has one column.
                if (y >= eTable.getRowCount()) {
                    ((DefaultTableModel)eTable.getModel()).setRowCount(y + 1);
                }

                eTable.setValueAt(image, y++, x);
            }

            // Scrolls back to the top and starts a fresh loader over the new rows.
            previewScroll.getViewport().setViewPosition(new Point(0, 0));
            thread = new UpdateThumbnailThread();
            thread.start();
        } else {
            ((DefaultTableModel)eTable.getModel()).setRowCount(0);
        }
    }

    /**
     * valueChanged - Called when the image selection changes in the table.
     * 
     * @param pEvent The ListSelectionEvent that caused the change.
     */
    public void valueChanged(ListSelectionEvent pEvent) {
        // Waits for the selection to settle, then rebuilds selectionList from the selected rows
        // between the lowest and highest selected index, skipping gaps; for example, rows 1 and 3
        // selected give two paths in row order.
        if (pEvent.getValueIsAdjusting()) {
            return;
        }

        selectionList.clear();

        ListSelectionModel lsm = (ListSelectionModel)pEvent.getSource();
        if (lsm.isSelectionEmpty()) {
            okButton.setEnabled(false);
            addFavoriteButton.setEnabled(false);
            addAsPhotoBtn.setEnabled(false);
        } else {
            int minRow = lsm.getMinSelectionIndex();
            int maxRow = lsm.getMaxSelectionIndex();

            for (int i = minRow; i <= maxRow; ++i) {
                if (lsm.isSelectedIndex(i)) {
                    // Each row holds a FileImageTracker, and its path is what
                    // getSelectedBackground later returns.
                    FileImageTracker data = (FileImageTracker)eTable.getValueAt(i, 0);
                    selectionList.add(data.getPath());
                }
            }
            okButton.setEnabled(true);
            addFavoriteButton.setEnabled(true);

            /* If multiple selection then disable add as photo button */
            if (selectionList.size() > 1) {
                addAsPhotoBtn.setEnabled(false);
            } else {
                // With exactly one row selected, the button is enabled when that row's path is
                // present.
                addAsPhotoBtn.setEnabled(selectionList.get(0) != null);
            }
        }
    }

    /**
     * header is assigned only by initComponents_old; when it is null, title and message are
     * skipped and only the add-as-photo button's visibility changes.
     */
    public void setChooserOptions(String title, String message, boolean hideAddBtn) {
        if (header != null) {
            if (title != null) {
                header.setTitle(title);
            }

            if (message != null) {
                header.setMessage(message);
            }
        }

        addAsPhotoBtn.setVisible(!hideAddBtn);
    }

    public void setBrowseOtherOption(boolean hideBrowseBtn) {
        addCustomBtn.setVisible(!hideBrowseBtn);
    }

    /**
     * Turns the add-as-photo button into a menu opener. One listener serves both the button, which
     * pops up the shape menu just below itself, and the menu items that AddShapeAction adds, whose
     * action command is passed to doNewShape as the shape to create.
     */
    private void setForShapeFillOption() {
        final AddShapeAction shapeAction = (AddShapeAction)ActionFactory.getAction(AddShapeAction.class);

        final JPopupMenu popupMenu = new JPopupMenu();
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JComponent source = (JComponent)e.getSource();

                if (source == addAsPhotoBtn) {
                    Rectangle r = source.getBounds();
                    // Bounds are in the parent's coordinates, so the menu is shown relative to the
                    // parent; r.y + r.height - 1 places its top one pixel above the button's
                    // bottom edge.
                    popupMenu.show(source.getParent(), r.x, r.y + r.height - 1);
                } else {
                    PageObject obj = shapeAction.doNewShape(new String[] { e.getActionCommand() });

                    System.out.println("Added shape: " + e.getActionCommand());

                    // Only when a shape was created is the dialog hidden and the shape filled with
                    // the selected image, which getSelectedBackground also saves as the last
                    // choice; the shape's parent component is then rendered again.
                    if (obj != null) {
                        setVisible(false);

                        ShapeEditor.INSTANCE.fillShapeFile(getSelectedBackground());
                        Builder.mainDialog.getCanvas().render(obj.getParentComponent());
                    }
                }
            }
        };
        shapeAction.addPopupMenuShapes(popupMenu, listener);
        addAsPhotoBtn.addActionListener(listener);
    }

    /**
     * Flattens a node, a list, a file or a string into image trackers. Nodes and lists are
     * expanded element by element. An image file is added if its extension is jpg or png and its
     * name does not start with a dot, and a folder is walked recursively. A string is taken as a
     * path without any check, and other types add nothing.
     */
    private void buildList(Object next, List<FileImageTracker> list) {
        if (next instanceof BackgroundNode) {
            buildList(((BackgroundNode)next).getUserObject(), list);
        } else if (next instanceof ArrayList) {
            int size = ((ArrayList<?>)next).size();

            for (int i = 0; i < size; ++i) {
                buildList(((ArrayList<?>)next).get(i), list);
            }
        } else if (next instanceof File) {
            File selectedFolder = (File)next;
            logger.debug("found: " + selectedFolder);

            // A File here may be an image or a folder, since user categories store whatever paths
            // were dropped on them.
            if (selectedFolder.isFile()) {
                String ext = FileUtils.getExtensionOnly(selectedFolder.getName().toLowerCase());

                if ((ext.length() > 0) && (AutoImageTypes.contains(ext)) && (selectedFolder.getName().startsWith(".") == false)) {
                    list.add(new FileImageTracker(selectedFolder.getAbsolutePath()));
                }
            } else { // Folder
                buildList(selectedFolder, list, true);
            }
        } else if (next instanceof String) {
            list.add(new FileImageTracker((String)next));
        }
    }

    /**
     * Adds every jpg or png entry of folder whose name does not start with a dot, descending depth
     * first when recurse is true; listFiles returns null for a plain file or an unreadable folder,
     * which adds nothing.
     */
    private void buildList(File folder, List<FileImageTracker> list, boolean recurse) {
        File[] files = folder.listFiles();

        if (files != null) {
            for (File file : files) {
                String ext = FileUtils.getExtensionOnly(file.getName().toLowerCase());

                if ((ext.length() > 0) && (AutoImageTypes.contains(ext)) && (file.getName().startsWith(".") == false)) {
                    list.add(new FileImageTracker(file.getAbsolutePath()));
                }

                // Directories are descended only when recurse is true; both calls in this class
                // pass true.
                if (recurse && file.isDirectory()) {
                    buildList(file, list, recurse);
                }
            }
        }
    }

    /**
     * Reads the user category names from the UserBackground.Folders setting and, for each name,
     * the paths stored under UserBackground plus that name. A node is added even when no paths are
     * stored, so empty categories still appear. userNodes is cleared first, so a rebuilt tree does
     * not keep stale entries.
     */
    private void buildUserLists(BackgroundNode root) {
        if (userNodes == null) {
            userNodes = new ArrayList<BackgroundNode>();
        } else {
            userNodes.clear();
        }

        String[] folders = Settings.getInstance().getPropertyArray("UserBackground.Folders");
        if (folders != null) {
            for (String folder : folders) {
                String[] paths = Settings.getInstance().getPropertyArray("UserBackground." + folder);
                if (paths != null) {
                    List<File> nodePaths = new ArrayList<File>();
                    for (String path : paths) {
                        File file = new File(path);
                        // Paths whose files no longer exist are left out of the node but stay in
                        // Settings.
                        if (file.exists()) {
                            nodePaths.add(file);
                        }
                    }
                    BackgroundNode node = new BackgroundNode(folder, nodePaths);
                    userNodes.add(node);
                    root.add(node);
                } else {
                    List<File> nodePaths = new ArrayList<File>();
                    BackgroundNode node = new BackgroundNode(folder, nodePaths);
                    userNodes.add(node);
                    root.add(node);
                }
            }
        }
    }

    /**
     * Asks for a name and appends a user category; a cancelled or blank entry, or a name that
     * matches an existing top-level node ignoring case, changes nothing.
     */
    private void addNewCategory() {
        String nodeName = JOptionPane.showInputDialog(this, Res.get("dialog.Background.AddFolderMsg"),
                Res.get("dialog.Background.AddFolderTitle"), JOptionPane.PLAIN_MESSAGE);

        if ((nodeName != null) && (nodeName.trim().length() > 0)) {
            BackgroundNode root = (BackgroundNode)eTree.getModel().getRoot();
            BackgroundNode node = root.getChildByName(nodeName);

            if (node != null) {
                return;
            }

            // The name is appended to the stored list, so for example A,B becomes A,B,New; no path
            // list is stored for the category until an image is dropped on it.
            String[] folders = Settings.getInstance().getPropertyArray("UserBackground.Folders");

            if (folders == null) {
                folders = new String[1];
            } else {
                String[] newArray = new String[folders.length + 1];

                for (int i = folders.length - 1; i >= 0; --i) {
                    newArray[i] = folders[i];
                }

                folders = newArray;
            }

            folders[folders.length - 1] = nodeName;
            Settings.getInstance().setPropertyArray("UserBackground.Folders", folders);

            List<File> nodePaths = new ArrayList<File>();
            node = new BackgroundNode(nodeName, nodePaths);
            // Inserting through the model notifies the tree, so the new category appears at the
            // end of the top level.
            userNodes.add(node);
            ((DefaultTreeModel)eTree.getModel()).insertNodeInto(node, root, root.getChildCount());
        }
    }

    /**
     * Deletes the selected node only when it is a user category. The node is removed from the tree
     * model, and its path list and its name are removed from Settings. The folder-name setting is
     * dropped entirely once no names remain.
     */
    private void removeSelectedCategory() {
        TreePath path = eTree.getSelectionPath();

        if (path != null) {
            BackgroundNode last = (BackgroundNode)path.getLastPathComponent();
            // userNodes decides whether the selection is a user category; built-in folders are
            // left alone.
            for (BackgroundNode node : userNodes) {
                if (last.toString().contentEquals(node.mName)) {
                    ((DefaultTreeModel)eTree.getModel()).removeNodeFromParent(last);
                    Settings.getInstance().removeProperty("UserBackground." + node.mName);
                    String[] folders = Settings.getInstance().getPropertyArray("UserBackground.Folders");
                    // The copy is sized for exactly one removed entry, so the name must occur once
                    // in the stored list; for example, A,B without A gives B.
                    String[] newArray = new String[folders.length - 1];
                    int index = 0;
                    for (String folder : folders) {
                        if (!folder.equals(node.mName)) {
                            newArray[index++] = folder;
                        }
                    }

                    if (newArray.length > 0) {
                        Settings.getInstance().setPropertyArray("UserBackground.Folders", newArray);
                    } else {
                        Settings.getInstance().removeProperty("UserBackground.Folders");
                    }
                    userNodes.remove(node);
                    // Leaving the loop right after removing from userNodes avoids continuing a
                    // for-each over a list that has just changed.
                    break;
                }
            }
        }
    }

    /**
     * Adds path to the front of a user category's most-recent-first list, skipping duplicates and
     * keeping at most MAXFAVORITES entries, both in Settings and in the node's in-memory list.
     */
    public void addToUserCategory(String category, String path) {
        logger.debug("Adding: " + path + " to user folder: " + category);
        // Stored paths for this category, or null when none have been saved.
        String[] fStr = Settings.getInstance().getPropertyArray("UserBackground." + category);

        if (fStr != null) {
            if (Arrays.asList(fStr).contains(path)) {
                return;
            }

            // Below the cap the array grows by one; at the cap it stays 40 long, so the shift
            // below drops the oldest path.
            if (fStr.length < MAXFAVORITES) {
                String[] newArray = new String[fStr.length + 1];

                for (int i = fStr.length - 1; i >= 0; --i) {
                    newArray[i] = fStr[i];
                }

                fStr = newArray;
            }

            // Shifts every entry one slot right to free index 0: for example, a,b grows to
            // a,b,null, shifts to a,a,b, and becomes c,a,b once index 0 is set to c.
            for (int i = fStr.length - 1; i > 0; --i) {
                fStr[i] = fStr[i - 1];
            }
        }

        // A category with no stored list starts with a one-element array.
        if (fStr == null) {
            fStr = new String[1];
        }

        fStr[0] = path;
        Settings.getInstance().setPropertyArray("UserBackground." + category, fStr);

        BackgroundNode root = (BackgroundNode)eTree.getModel().getRoot();
        // The category must exist as a top-level node; its display name is matched ignoring case.
        BackgroundNode node = root.getChildByName(category);

        @SuppressWarnings("unchecked")
        List<File> nodePaths = (ArrayList<File>)node.getUserObject();
        nodePaths.add(0, new File(path));

        // Mirrors the Settings cap: with 41 entries, the oldest one, at index 40, is removed.
        if (nodePaths.size() > MAXFAVORITES) {
            nodePaths.remove(MAXFAVORITES);
        }
    }

    /**
     * setVisible - Overridden so the last selected category is restored when
     * the dialog is shown.
     * 
     * @param pVisible true if the dialog should be visible.
     */
    @Override
    public void setVisible(boolean pVisible) {
        if (pVisible == true) {
            File file;

            // When the tree is already built, the remembered image's category is reselected, which
            // refreshes the table. Otherwise the table is refreshed from the current selection,
            // and the loading thread in localInit selects the category once the model is
            // installed.
            if (eTree.getModel().getRoot() != null) {
                String dir;
                if (bkgndSubFolder != null) {
                    dir = Prefs.getInstance().getProperty("background_" + bkgndSubFolder);
                } else {
                    dir = Prefs.getInstance().getProperty("background_all");
                }
                file = (dir != null) ? new File(dir) : null;

                if (file == null || file.exists() == false) {
                    file = new File(Prefs.getInstance().backgroundsDir);
                }

                // The stored path may be an image file saved by getSelectedBackground; the
                // directory returned by validateImageDir is what gets matched against the tree.
                file = FileUtils.validateImageDir(file);
                setSelectedCategory(file);
            } else {
                valueChanged(new TreeSelectionEvent(eTree, eTree.getSelectionPath(), true, null, null));
            }
        }
        // For a modal dialog, showing blocks here until the dialog is hidden again.
        super.setVisible(pVisible);
    }

    /**
     * setSelectedCategory - Searches for the last selected category ( passed
     * in )
     * 
     */
    private void setSelectedCategory(File pLastCategory) {
        // Turns a file path into the list of tree names from the root folder down to the category,
        // then selects that path if Utility.findTreePathByName finds it.
        String filePath = pLastCategory.getAbsolutePath();
        // Splits on either backslash or slash, so Windows and Unix paths both work.
        String[] pathArray = filePath.split("\\\\|/");
        ArrayList<String> pathList = new ArrayList<String>();
        String rootName = Res.get("BackgroundDir");

        if (bkgndSubFolder != null) {
            rootName = bkgndSubFolder;
        }

        // Walks from the last component back to the root name, skipping image file names: with
        // root name Backgrounds, /a/Backgrounds/Paper/Blue/sky.jpg yields Blue, Paper,
        // Backgrounds, which is reversed below to Backgrounds, Paper, Blue. If the root name never
        // appears, every component back to the start is kept.
        for (int i = pathArray.length - 1; i >= 0; --i) {
            String ext = FileUtils.getExtensionOnly(pathArray[i].toLowerCase());

            if ((ext.length() == 0) || (AutoImageTypes.contains(ext) == false)) {
                pathList.add(pathArray[i]);
            }

            if (pathArray[i].contentEquals(rootName) == true) {
                break;
            }
        }

        Collections.reverse(pathList);

        // Applies the same QuickMix renaming that BackgroundNode uses for display names, so the
        // names match the tree.
        if (FeatureMap.getInstance().get("ShowPurchasedNameSubstitution")) {
            int index = pathList.indexOf(Res.get("Dir_QuickMix"));

            if (index >= 0) {
                pathList.set(index, Res.get("QuickMix"));
            }
        }
        logger.debug(pathList);

        TreePath path = Utility.findTreePathByName(eTree, pathList.toArray(new String[0]));

        if (path != null) {
            eTree.setSelectionPath(path);
        }
    }

    /**
     * getSelectedBackground - Returns the full path to the image the user
     * selected from the dialog.
     * 
     * @return Full path and filename to the selected image.
     */
    public String getSelectedBackground() {
        // Requires at least one selected row, since get(0) fails on an empty list; the path is
        // also saved as the remembered choice read by localInit and setVisible.
        String path = selectionList.get(0); // Get first image in selection list

        /* Save the last selected image path */
        if (bkgndSubFolder != null) {
            Prefs.getInstance().setProperty("background_" + bkgndSubFolder, path);
        } else {
            Prefs.getInstance().setProperty("background_all", path);
        }
        return path;
    }

    /**
     * Returns a thumbnail icon for path, using a cache file named path plus .thumb beside it: for
     * sky.jpg that is sky.jpg.thumb. Without the cache a 100 by 75 thumbnail is made and written
     * out; with it the cached image is loaded and scaled within 100 by 100. A failure is reported
     * with a message naming the file, and null is returned, which the loader marks as a bad image.
     */
    public ImageIcon getScaledImage(String path) {
        ImageIcon imgIcon = null;

        try {
            File thumb = new File(path + ".thumb");

            if (thumb.exists() == false) {
                BufferedImage img = ImageToolKit.getThumbnail(path, 100, 75);

                if (img != null) {
                    imgIcon = new ImageIcon(img);
                }

                // A failed cache write is only logged; the icon made above is still returned.
                try {
                    ImageToolKit.saveThumbnail(thumb.getAbsolutePath(), img);
                } catch (IOException ioex) {
                    ErrorHandler.logError(ioex);
                }
            } else {
                BufferedImage bi = ImageToolKit.loadImage(thumb.toURI().toURL());
                BufferedImage image = ImageToolKit.scaleImage(bi, 100, 100, true);
                imgIcon = new ImageIcon(image);
                image.flush();
            }
        } catch (IIOException ex) {
            ErrorHandler.handleError(ex, Utility.buildString(Res.get("dialog.Background.UnsupportedErr"),
                    FileUtils.getFileNameFromPath(path)), this);
        } catch (IOException ex) {
            ErrorHandler.handleError(ex);
        } catch (NullPointerException ex) {
            ErrorHandler.handleError(ex, Utility.buildString(Res.get("dialog.Background.BadImageErr"),
                    FileUtils.getFileNameFromPath(path)), this);
        } catch (Exception t) {
            ErrorHandler.handleError(t, Utility.buildString(Res.get("dialog.Background.CantLoadErr"),
                    FileUtils.getFileNameFromPath(path)), this);
        }
        return imgIcon;
    }

    /**
     * BkgndsTableModel - Uneditable table model for the backgrounds table.
     * 
     */
    private class BkgndsTableModel extends DefaultTableModel {
        /**
         * isCellEditable - Override that makes the table uneditable.
         * 
         * @param row The row of the cell.
         * @param column the column of the cell.
         * @return always false.
         */
        public boolean isCellEditable(int row, int column) {
            return (false);
        }

        /**
         * Reporting ImageIcon for every column routes all cells to myTableCellRenderer, which is
         * registered for that class.
         */
        public Class<?> getColumnClass(int columnIndex) {
            return (ImageIcon.class);
        }
    }

    /**
     * BackgroundNode - Tree node to hold a folder or file image object.
     * 
     */
    private class BackgroundNode extends DefaultMutableTreeNode {
        /**
         * Display name shown in the tree and used in every name comparison; it differs from the
         * folder name when QuickMix substitution applies.
         */
        private String mName;

        /**
         * BackgroundNode - Tree node constructor.
         * 
         */
        public BackgroundNode(String pName, Object pUserObject) {
            // The user object is a List of File: folders for scanned nodes, stored paths for user
            // categories.
            super(pUserObject);
            mName = pName;

            // With the ShowPurchasedNameSubstitution feature on, the QuickMix folder is shown
            // under its replacement name.
            if (FeatureMap.getInstance().get("ShowPurchasedNameSubstitution")
                    && pName.contentEquals(Res.get("Dir_QuickMix"))) {
                mName = Res.get("QuickMix");
            }
        }

        /**
         * toString - converts the object to a string value.
         * 
         * @return the display name of the node.
         */
        public String toString() {
            return (mName);
        }

        public BackgroundNode getChildByName(String pName) {
            BackgroundNode child = null;

            // children stays null until a first child is added, so the count is checked before
            // iterating.
            if (getChildCount() > 0) {
                Iterator<?> kids = children.iterator();

                while (kids.hasNext()) {
                    BackgroundNode kid = (BackgroundNode)kids.next();
                    String name = kid.toString();
                    // The match ignores case: a request for paper finds a node named Paper.
                    if (name.compareToIgnoreCase(pName) == 0) {
                        child = kid;
                        break;
                    }
                }
            }
            return (child);
        }

        /**
         * Compares child display names with the folder's name, ignoring case; addNodeChildren uses
         * it to decide whether to merge a folder into an existing node.
         */
        public boolean contains(File pFolder) {
            boolean bFound = false;

            if (getChildCount() > 0) {
                Iterator<?> kids = children.iterator();

                while (kids.hasNext()) {
                    BackgroundNode kid = (BackgroundNode)kids.next();
                    String name = kid.toString();
                    if (name.compareToIgnoreCase(pFolder.getName()) == 0) {
                        bFound = true;
                        break;
                    }
                }
            }
            return (bFound);
        }
    }

    /**
     * UpdateThumbnailThread - Thread that does the bulk of the work for this
     * dialog. It's used to load the thumbnails for the images in the table. It
     * is stopped when the table contents change.
     * 
     */
    private class UpdateThumbnailThread extends Thread {

        /**
         * run - Thread's entry point.
         */
        public void run() {
            logger.debug("UpdateThumbnailThread is running...");

            try {
                // Sizes are read once; rows removed later are handled by the guards below.
                int w = eTable.getColumnCount();
                int h = eTable.getRowCount();

                // Resetting done lets this loader run after valueChanged set it to stop the
                // previous one; the previous loader still stops, because thread no longer refers
                // to it.
                done = false;

                // Cells are visited in row order while neither stop condition holds, so thumbnails
                // appear from top to bottom.
                for (int y = 0; (y < h) && (done == false) && (thread == this); ++y) {
                    for (int x = 0; (x < w) && (done == false) && (thread == this); ++x) {
                        Object o = null;
                        try {
                            o = eTable.getValueAt(y, x);
                        } catch (Throwable t) {
                            // The table may change while loading; stop if
                            // rows were removed.
                            if (eTable.getRowCount() < h) {
                                done = true;
                            }

                            ErrorHandler.logError(t);
                        }

                        if (o != null) {
                            if (o instanceof FileImageTracker) {
                                FileImageTracker data = (FileImageTracker)o;

                                if (logger.isDebugEnabled()) {
                                    logger.debug("Loading image: " + data.getPath());
                                }

                                try {
                                    // getScaledImage runs on this thread; a null result marks the
                                    // row bad and unselected, so a drag from it does not start.
                                    data.setImage(getScaledImage(data.getPath()));

                                    if (data.getImage() == null) {
                                        data.setAsBad(true);
                                        data.setSelected(false);
                                    }
                                    ((AbstractTableModel)eTable.getModel()).fireTableRowsUpdated(y, y);
                                } catch (OutOfMemoryError mem) {
                                    // An image too large to load is marked bad the same way, its
                                    // row is repainted and a size error is shown, and loading
                                    // continues with the next cell.
                                    data.setAsBad(true);
                                    data.setSelected(false);
                                    ((AbstractTableModel)eTable.getModel()).fireTableRowsUpdated(y, y);
                                    ErrorHandler.handleError(mem, Res.get("dialog.Background.TooBigErr"));
                                }
                            } // End of if object type matched.
                        } // End of object had a value.
                    } // End of for over x.
                } // End of for over y.
            } catch (IndexOutOfBoundsException ex) {
            } // Ignore index errors caused by the table changing.
            logger.debug("UpdateThumbnailThread has ended.");
        }
    }

    /**
     * myTableCellRenderer - Renderer used to display the image and name.
     * 
     */
    private class myTableCellRenderer extends DefaultTableCellRenderer {

        /**
         * setValue - Overwritten to load the image and display the file name.
         * 
         * @param value The value from the table or the name here is value.
         */
        public void setValue(Object value) {
            // Shows the file name without folder or extension, so /x/Paper/sky.jpg displays as
            // sky; until the loader has set a thumbnail, the icon field is shown instead.
            if ((value != null) && (value instanceof FileImageTracker)) {
                FileImageTracker data = (FileImageTracker)value;
                String name = data.getPath();
                String ext = FileUtils.getExtensionOnly(name.toLowerCase());

                // Only jpg and png paths are cut to the bare file name before the extension is
                // removed.
                if ((ext.length() > 0) && (AutoImageTypes.contains(ext))) {
                    name = FileUtils.getFileNameFromPath(name);
                }
                name = FileUtils.getFileNameExtensionRemoved(name);
                setHorizontalAlignment(LEFT);

                setText(name);

                if (data.getImage() != null) {
                    setIcon(data.getImage());
                } else {
                    setIcon(icon);
                }
            } else {
                // Values that are not trackers, such as empty cells, get no icon.
                setIcon(null);
            }
        }
    }

    /**
     * ImageFilenameFilter - File filter used to find images and folders only.
     * 
     */
    private class ImageFilenameFilter implements FilenameFilter {
        /**
         * Accepts subdirectories and jpg or png names; addNodeChildren only needs to know whether
         * any such entry exists.
         */
        public boolean accept(File pFile, String pName) {
            if (new File(pFile, pName).isDirectory()) {
                return (true);
            }

            String ext = FileUtils.getExtensionOnly(pName.toLowerCase());
            return ((ext.length() > 0) && (AutoImageTypes.contains(ext)));
        }
    }

    private class TableDragGestureListener implements DragGestureListener {
        /**
         * Drags only the first selected row, and only when its thumbnail has loaded, because the
         * thumbnail is the drag image; bad images and rows still loading do not start a drag.
         */
        public void dragGestureRecognized(DragGestureEvent dge) {
            int[] rows = eTable.getSelectedRows();
            FileImageTracker data = (FileImageTracker)eTable.getValueAt(rows[0], 0);

            if (data != null) {
                if (data.isBad()) {
                    return;
                }
                Rectangle raPath = eTable.getCellRect(rows[0], 0, false);
                Point p = dge.getDragOrigin();
                // The offset keeps the cursor at the same point on the drag image as on the cell:
                // a cell at (0, 140) dragged from (30, 150) gives (-30, -10).
                Point ptOffset = new Point(-(p.x - raPath.x), -(p.y - raPath.y));
                BufferedImage img = null;
                ImageIcon thumbnail = data.getImage();
                if (thumbnail != null) {
                    // The cast holds for icons from getScaledImage, which wrap BufferedImage
                    // objects.
                    img = (BufferedImage)thumbnail.getImage();
                }

                if (img == null) {
                    return;
                }
                dge.startDrag(Cursor.getDefaultCursor(), img, ptOffset, new TableTransferable(data), null);
            }
        }
    }

    /**
     * Offers the single dragged file as a Java file list, the flavor that TreeDropTargetListener
     * accepts.
     */
    private class TableTransferable implements Transferable {
        private final FileImageTracker tableTracker;

        TableTransferable(FileImageTracker tracker) {
            tableTracker = tracker;
        }

        /**
         * Each call builds a new one-element list from the tracker's path.
         */
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (isDataFlavorSupported(flavor)) {
                List<File> fileList = new ArrayList<File>();
                fileList.add(new File(tableTracker.getPath()));
                return fileList;
            } else {
                throw new UnsupportedFlavorException(flavor);
            }
        }

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { DataFlavor.javaFileListFlavor };
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return (DataFlavor.javaFileListFlavor.equals(flavor));
        }
    }

    /**
     * Handles files dropped on the category tree: dragOver accepts only over user categories or a
     * node shown as Favorites and draws a highlight box, and drop stores each file's path in the
     * category nearest the drop point.
     */
    class TreeDropTargetListener implements DropTargetListener {
        /**
         * Selection colour of the current look and feel, used for the highlight outline.
         */
        private final Color hilightColor = UIManager.getColor("List.selectionBackground");
        private final Stroke stroke = new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);

        public void drop(DropTargetDropEvent e) {
            try {
                Transferable tr = e.getTransferable();

                // only file lists are accepted, anything else is rejected
                if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {

                    // The drop is accepted as a copy and reported complete before the paths are
                    // stored.
                    e.acceptDrop(DnDConstants.ACTION_COPY);
                    List<File> files = (List<File>)(tr.getTransferData(DataFlavor.javaFileListFlavor));
                    e.dropComplete(true);
                    Point pt = e.getLocation();
                    // The category is the tree row closest to the drop point, identified by its
                    // display name.
                    TreePath path = eTree.getClosestPathForLocation(pt.x, pt.y);
                    String folder = path.getLastPathComponent().toString();

                    for (File file : files) {
                        // Files dropped on Favorites are not stored; any other name goes to
                        // addToUserCategory one file at a time, so the last file in the list ends
                        // up first.
                        if (!folder.equals("Favorites")) {
                            addToUserCategory(folder, file.getPath());
                        }
                    }
                } else {
                    e.rejectDrop();
                }
            } catch (IOException ioe) {
                ErrorHandler.logError(ioe);
            } catch (UnsupportedFlavorException ufe) {
                ErrorHandler.logError(ufe);
            }
            // Repainting clears the highlight drawn by dragOver.
            categoryPanel.repaint();
        }

        public void dragEnter(DropTargetDragEvent e) {
        }

        public void dragExit(DropTargetEvent e) {
        }

        /**
         * Called repeatedly while dragging; the target row's bounds are converted to dialog
         * coordinates because the outline is drawn with the dialog's own Graphics, not inside the
         * tree.
         */
        public void dragOver(DropTargetDragEvent e) {
            Point pt = e.getLocation();
            TreePath path = eTree.getClosestPathForLocation(pt.x, pt.y);
            Rectangle raPath = eTree.getPathBounds(path);
            raPath = SwingUtilities.convertRectangle(eTree, raPath, BackgroundsDialog.this);
            boolean overUserFolder = false;

            Object last = path.getLastPathComponent();
            for (BackgroundNode node : userNodes) {
                if (last.toString().contentEquals(node.mName)) {
                    overUserFolder = true;
                }
            }
            Graphics2D g2 = (Graphics2D)BackgroundsDialog.this.getGraphics();

            if (!(last.toString().equals("Favorites")) && (overUserFolder == false)) {
                // Outside a valid target the tree is repainted to erase any outline, and the drag
                // is refused.
                eTree.repaint();
                e.rejectDrag();
            } else {
                // Painting the category panel at once erases the previous outline before the new
                // one is drawn over it.
                categoryPanel.paintImmediately(0, 0, categoryPanel.getWidth(), categoryPanel.getHeight());

                Stroke oldStroke = g2.getStroke();
                g2.setStroke(stroke);
                g2.setColor(hilightColor);
                g2.drawRect(raPath.x, raPath.y, raPath.width, raPath.height);
                g2.setStroke(oldStroke);
                e.acceptDrag(e.getDropAction());
            }
            // The Graphics obtained from getGraphics is disposed after each call.
            g2.dispose();
        }

        public void dropActionChanged(DropTargetDragEvent e) {
        }
    }

    private class UserCellRenderer extends DefaultTreeCellRenderer {
        UserCellRenderer() {
        }

        /**
         * Draws user categories in dark grey; the match is by display name, so any node sharing a
         * user category's name is grey as well.
         */
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;

            for (BackgroundNode eNode : userNodes) {
                if (node.toString().contentEquals(eNode.mName)) {
                    setForeground(new Color(0x696969));
                }
            }

            return this;
        }
    }
}
