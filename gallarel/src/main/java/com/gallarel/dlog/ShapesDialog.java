package com.gallarel.dlog;

import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGRoot;
import com.kitfox.svg.SVGUniverse;
import com.gallarel.event.ProjectEvent;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.InfiniteProgressPanel;
import com.gallarel.framework.ui.SearchAnimation;
import com.gallarel.model.LineObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ShapeObject;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddShapeAction;
import com.gallarel.ui.undo.Undo_PropertyEdit;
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
import java.awt.RenderingHints;
import java.awt.Shape;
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
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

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

public class ShapesDialog extends JDialog implements ActionListener, FileFilter, TreeSelectionListener, ListSelectionListener {

    JTree eTree;

    private JPanel categoryPanel;

    private JTable eTable;

    private JSpinner eQuantity;

    private JButton cancelButton;

    private JButton okButton;

    private JButton applyButton;

    private JButton customButton;

    private JButton addFavoriteButton;

    private JButton newShapeBtn;

    private JScrollPane previewScroll;

    private SearchField searchField;

    private SearchAnimation searchAnime;

    private JCheckBox searchOption;

    private String filter = null;

    private JButton addButton;

    private JButton removeButton;

    private volatile UpdateThumbnailThread thread;

    private ImageIcon icon;

    private File shapesDir;

    ArrayList<String> selectionList;

    private ImageFilenameFilter imageFilenameFilter;

    InfiniteProgressPanel glassPane;

    private ShapesNode legacyNode;

    /**
     * The user categories, rebuilt by buildUserLists. They are matched by display name to enable
     * Delete Category, gray the name and accept drops.
     */
    private ArrayList<ShapesNode> userNodes;

    private SwingWorker searchWorker;

    /**
     * When set, applying replaces this shape's outline instead of adding new shapes.
     */
    private ShapeObject editShape = null;

    private boolean shapeChooserOnly = false;

    /**
     * Set by OK and Apply so the caller can tell a shape was applied.
     */
    public boolean shapeAdded = false;

    /**
     * Shared with UpdateThumbnailThread: the dialog sets it to stop the thread, and each new
     * thread resets it.
     */
    private volatile boolean done = false;

    /**
     * Used both as the list of accepted extensions and as a file-name suffix test.
     */
    public static final String AutoImageTypes = "svg";

    /**
     * Upper limit on the entries of a user category, both in the settings and in the node's list.
     */
    private final int MAXFAVORITES = 40;

    static Logger logger = Logger.getLogger(ShapesDialog.class);

    @InjectedResource(key = "EmbellishmentsDialog.showOKButton")
    private boolean showOKButton;

    /**
     * Modal, and owned by a new Frame that is never shown.
     */
    public ShapesDialog() {
        this(new Frame(), Res.get("AppName"), true);
    }

    /**
     * Edit mode: applying replaces editObject's outline, so only one shape may be picked and the
     * edit button is hidden.
     */
    public ShapesDialog(ShapeObject editObject) {
        this();
        editShape = editObject;
        eTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        newShapeBtn.setVisible(false);
    }

    /**
     * Chooser-only mode: applying just hides the dialog, and the caller reads the choice.
     */
    public ShapesDialog(JDialog parent) {
        super(parent, Res.get("AppName"), true);
        localInit();
        shapeChooserOnly = true;
        eTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        newShapeBtn.setVisible(false);
    }

    public ShapesDialog(Frame pFrame, String pTitle, boolean pModal) {
        super(pFrame, pTitle, pModal);
        localInit();
    }

    /**
     * Sets up fields and components, then builds the category tree on a separate thread so the
     * wait panel can show in the meantime.
     */
    private void localInit() {

        // intialize variables
        shapesDir = new File(Utility.getComponentsDir() + File.separator + Res.get("ShapesDir"));
        imageFilenameFilter = new ImageFilenameFilter();
        selectionList = new ArrayList<String>(2);

        try {

            // hide on close and initialize the components
            setDefaultCloseOperation(HIDE_ON_CLOSE);
            initComponents();

            // set the default button
            getRootPane().setDefaultButton(okButton);

        } catch (Exception exception) {

            // display the error message
            ErrorHandler.handleError(exception);

        }
        
        // build the nodes in the background
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The glass pane is started on the event thread before the build begins.
                glassPane.start();

                Thread buildNodesThread = new Thread(new Runnable() {
                    public void run() {
                        // build the shapes nodes; the tree and its selection are set on the event
                        // thread
                        final TreeNode root = getShapesRoot();
                        try {
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    eTree.setModel(new DefaultTreeModel(root));

                                    // open the last selected category
                                    String s = Prefs.getInstance().shapesDir;
                                    // Reopens the category saved by the last add.
                                    if (s != null) {
                                        File nextDir = new File(Prefs.getInstance().shapesDir);
                                        setSelectedCategory(nextDir);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            ErrorHandler.logError(e);
                        }

                        // wait a bit before we finish
                        try {
                            // Keeps the wait panel up another half second after the tree is ready.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {}
                        glassPane.stop();
                    }
                });
                buildNodesThread.start();
            }
        });
    }

    /**
     * Builds the search row, the tree and preview side by side, the category buttons, and finally
     * the Close and Add buttons.
     */
    protected void initComponents() {
        // inject the annotations
        ResourceInjector.get().inject(this);

        glassPane = new InfiniteProgressPanel(Res.get("dialog.Shapes.WaitMsg"), 14);
        setGlassPane(glassPane);

        // set some colors
        Color viewColor = new Color(230, 230, 230);

        JPanel contents = new JPanel(null);
        getContentPane().add(contents, BorderLayout.CENTER);
        contents.setLayout(new BoxLayout(contents, BoxLayout.Y_AXIS));

        // ////////////////////////////////////////////////////////
        JLabel searchLabel = new JLabel("Search:");
        searchLabel.setIcon(new ImageIcon(getClass().getResource("/images/dlg/Search-up.png")));
        searchField = new SearchField();
        searchField.setPreferredSize(new Dimension(200, 30));
        searchField.addActionListener(this);
        Box searchBox = Box.createHorizontalBox();
        searchBox.add(searchField);
        searchAnime = new SearchAnimation();
        searchBox.add(Box.createHorizontalStrut(4));
        searchBox.add(searchAnime);
        searchBox.add(Box.createHorizontalStrut(2));
        searchOption = new JCheckBox("Search Selected Category Only:");
        searchOption.setHorizontalTextPosition(SwingConstants.LEADING);
        searchOption.setFocusable(false);
        searchOption.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                // Reruns the category handler so the search scope follows the checkbox at once.
                valueChanged((TreeSelectionEvent)null);

            }
        });

        // ////////////////////////////////////////////////////////
        Box row = Box.createHorizontalBox();
        row.add(Box.createHorizontalStrut(4));
        row.add(searchLabel);
        row.add(searchBox);
        row.add(searchOption);
        row.setBorder(BorderFactory.createMatteBorder(0, 0, 4, 0, Color.WHITE));
        contents.add(Box.createVerticalStrut(2));
        contents.add(row);

        // ////////////////////////////////////////////////////////
        row = Box.createHorizontalBox();

        // build the shapes tree
        eTree = new JTree(new DefaultTreeModel(null));
        eTree.setShowsRootHandles(true);
        // The root is hidden so its children show as top-level categories.
        eTree.setRootVisible(false);
        eTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        eTree.addTreeSelectionListener(this);
        eTree.setCellRenderer(new UserCellRenderer());
        ((javax.swing.tree.DefaultTreeCellRenderer)eTree.getCellRenderer()).setClosedIcon(null);
        ((javax.swing.tree.DefaultTreeCellRenderer)eTree.getCellRenderer()).setOpenIcon(null);
        ((javax.swing.tree.DefaultTreeCellRenderer)eTree.getCellRenderer()).setLeafIcon(null);

        // setup a dnd target for copy action
        new DropTarget(eTree, new TreeDropTargetListener());

        // build the panel for the tree view
        JScrollPane scrollPane = new JScrollPane(eTree);
        scrollPane.setPreferredSize(new Dimension(250, 400));
        categoryPanel = new JPanel(new BorderLayout());
        categoryPanel.add(scrollPane, BorderLayout.CENTER);
        categoryPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(),
                Res.get("dialog.Shapes.CatLabel"), TitledBorder.LEFT, TitledBorder.TOP));
        eTree.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicking empty space clears the selection, which empties the preview unless a
                // search is active.
                if (eTree.getRowForLocation(e.getX(), e.getY()) == -1)
                    eTree.getSelectionModel().clearSelection();
            }
        });
        row.add(categoryPanel);

        // configure the shapes table
        eTable = new JTable(new ShapesTableModel());
        eTable.setShowGrid(false);
        eTable.setIntercellSpacing(new Dimension(2, 2));
        eTable.setTableHeader(null);
        // Rows are sized to fit the 60-pixel thumbnails.
        eTable.setRowHeight(70);
        ((DefaultTableModel)eTable.getModel()).setColumnCount(1);
        ((DefaultTableModel)eTable.getModel()).setRowCount(0);
        eTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Matches ShapesTableModel.getColumnClass, which reports ImageIcon for every cell.
        eTable.setDefaultRenderer(ImageIcon.class, new myTableCellRenderer());
        eTable.getSelectionModel().addListSelectionListener(this);
        eTable.setBackground(viewColor);

        // allow drag operations from this table
        DragSource drag = DragSource.getDefaultDragSource();
        drag.createDefaultDragGestureRecognizer(eTable, DnDConstants.ACTION_COPY, new TableDragGestureListener());

        // listen for double clicks in the icon table
        eTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click adds the shape at once, the same as the Add button.
                if (e.getClickCount() == 2) {
                    shapeAdded = true;
                    applyAction();
                }
            }
        });

        // build the right panel for the thumbnail view
        previewScroll = new JScrollPane(eTable);
        previewScroll.getViewport().setBackground(viewColor);
        previewScroll.setPreferredSize(new Dimension(250, 0));
        JPanel previewPanel = new JPanel(new BorderLayout());
        previewPanel.add(previewScroll, BorderLayout.CENTER);
        previewPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), Res
                .get("Preview"), TitledBorder.LEFT, TitledBorder.TOP));
        row.add(previewPanel);

        contents.add(Box.createVerticalStrut(2));
        contents.add(row);

        // ////////////////////////////////////////////////////////
        row = Box.createHorizontalBox();

        // add a button for adding a new category and a button for removing an
        // existing category
        addButton = new JButton("Create Category");
        Font font = new Font(addButton.getFont().getFamily(), Font.PLAIN, 16);
        addButton.setFont(font);
        addButton.setBorderPainted(false);
        addButton.setContentAreaFilled(false);
        addButton.setMargin(new Insets(0, 0, 0, 0));
        addButton.setIcon(new ImageIcon(getClass().getResource("/images/dlg/PhotoZoomIn-up.png")));
        addButton.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/PhotoZoomIn-down.png")));
        addButton.setRolloverIcon(new ImageIcon(getClass().getResource("/images/dlg/PhotoZoomIn-over.png")));
        addButton.setFocusable(false);
        addButton.setActionCommand("AddCategory");
        addButton.setToolTipText(Res.get("dialog.Shapes.AddFolderTT"));
        addButton.addActionListener(this);
        removeButton = new JButton("Delete Category");
        removeButton.setFont(font);
        removeButton.setBorderPainted(false);
        removeButton.setContentAreaFilled(false);
        removeButton.setMargin(new Insets(0, 0, 0, 0));
        removeButton.setIcon(new ImageIcon(getClass().getResource("/images/dlg/Remove-up.png")));
        removeButton.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/Remove-down.png")));
        removeButton.setRolloverIcon(new ImageIcon(getClass().getResource("/images/dlg/Remove-over.png")));
        removeButton.setFocusable(false);
        removeButton.setActionCommand("RemoveCategory");
        removeButton.setToolTipText(Res.get("dialog.Shapes.RemoveFolderTT"));
        removeButton.addActionListener(this);
        removeButton.setEnabled(false);
        // add the favorites button
        addFavoriteButton = new JButton(Res.get("dialog.chooser.removeFavorite"));
        addFavoriteButton.setFont(font);
        addFavoriteButton.setBorderPainted(false);
        addFavoriteButton.setContentAreaFilled(false);
        addFavoriteButton.setMargin(new Insets(0, 0, 0, 0));
        addFavoriteButton.setIcon(new ImageIcon(getClass().getResource("/images/dlg/PhotoZoomGreen-up.png")));
        addFavoriteButton.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/PhotoZoomGreen-down.png")));
        addFavoriteButton.setRolloverIcon(new ImageIcon(getClass().getResource("/images/dlg/PhotoZoomGreen-over.png")));
        addFavoriteButton.setEnabled(false);
        addFavoriteButton.addActionListener(this);
        addFavoriteButton.setFocusable(false);

        row.add(addButton);
        row.add(Box.createHorizontalStrut(2));
        row.add(removeButton);
        row.add(Box.createHorizontalStrut(5));
        // Reserves the favorites button's width without placing the button.
        row.add(Box.createHorizontalStrut(addFavoriteButton.getPreferredSize().width));
        row.add(Box.createHorizontalGlue());
        row.setBorder(BorderFactory.createMatteBorder(4, 0, 4, 0, Color.WHITE));
        contents.add(row);

        // ////////////////////////////////////////////////////////
        row = Box.createHorizontalBox();

        // build the bottom buttons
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
        applyButton = new JButton(Res.get("Add"));
        applyButton.setEnabled(false);
        applyButton.setFont(font);
        applyButton.setForeground(Color.WHITE);
        applyButton.setIcon(new ImageIcon(getClass().getResource("/images/dlg/Orange-up.png")));
        applyButton.setBorderPainted(false);
        applyButton.setContentAreaFilled(false);
        applyButton.setFocusable(false);
        applyButton.setHorizontalTextPosition(SwingConstants.CENTER);
        applyButton.setMargin(new Insets(0, 0, 0, 0));
        applyButton.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/Orange-down.png")));
        applyButton.setRolloverIcon(new ImageIcon(getClass().getResource("/images/dlg/Orange-over.png")));
        // The command stays "Apply" so actionPerformed routes this button to the apply branch.
        applyButton.setActionCommand(Res.get("Apply"));
        applyButton.addActionListener(this);
        newShapeBtn = new JButton("Edit...");
        newShapeBtn.setEnabled(false);
        newShapeBtn.setFont(font);
        newShapeBtn.setForeground(Color.WHITE);
        newShapeBtn.setIcon(new ImageIcon(getClass().getResource("/images/dlg/Blue-up.png")));
        newShapeBtn.setBorderPainted(false);
        newShapeBtn.setContentAreaFilled(false);
        newShapeBtn.setFocusable(false);
        newShapeBtn.setHorizontalTextPosition(SwingConstants.CENTER);
        newShapeBtn.setMargin(new Insets(0, 0, 0, 0));
        newShapeBtn.setPressedIcon(new ImageIcon(getClass().getResource("/images/dlg/Blue-down.png")));
        newShapeBtn.setRolloverIcon(new ImageIcon(getClass().getResource("/images/dlg/Blue-over.png")));
        newShapeBtn.addActionListener(this);

        // add buttons to box
        if (FeatureMap.getInstance().get("AllowShapeEditor")) {
            row.add(newShapeBtn);
        }
        row.add(Box.createHorizontalGlue());
        row.add(cancelButton);
        row.add(Box.createHorizontalStrut(5));
        row.add(applyButton);

        contents.add(row);

        // eQuantity is not placed in this layout but must exist. localInit makes okButton the
        // default button, the list listener enables it, and getQuantity reads the spinner (1 to
        // 10, step 1).
        okButton = new JButton(Res.get("OK"));
        okButton.setEnabled(false);
        okButton.addActionListener(this);
        okButton.setVisible(showOKButton);
        row.add(okButton);
        eQuantity = new JSpinner(new SpinnerNumberModel(1, 1, 10, 1));
        // add action to dialog for escape key
        AbstractAction act = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                // Escape goes through the Close button, so the thumbnail thread is stopped the
                // same way.
                cancelButton.doClick();
            }
        };
        getRootPane().getActionMap().put("close", act);
        InputMap im = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");

        // make the dialog as small as possible
        pack();

        // center the dialog
        setLocationRelativeTo(getOwner());
    }

    /**
     * Alternate GridBag layout filling the same fields. Unlike initComponents, it adds Browse
     * other..., a directory picker on a key shortcut, and the OK button when showOKButton is
     * injected as true.
     */
    protected void initComponents_old() {
        // inject the annotations
        ResourceInjector.get().inject(this);

        glassPane = new InfiniteProgressPanel(Res.get("dialog.Shapes.WaitMsg"), 14);
        setGlassPane(glassPane);

        // set some colors
        Color viewColor = new Color(230, 230, 230);

        // add the header and use a GridBagLayout
        DialogHeaderPanel header = new DialogHeaderPanel(Res.get("ChooseShapes"), Res
                .get("dialog.Shapes.Header"), new ImageIcon(getClass().getResource("/images/dlg/shapes.png")));
        // The header gets a width of 550 when its preferred width is 500 or less.
        if (header.getPreferredSize().width <= 500)
            header.setPreferredSize(new Dimension(550, header.getPreferredSize().height));
        getContentPane().add(header, BorderLayout.NORTH);
        JPanel contents = new JPanel(new GridBagLayout());

        // build the shapes tree
        eTree = new JTree(new DefaultTreeModel(null));
        eTree.setShowsRootHandles(true);
        eTree.setRootVisible(false);
        eTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        eTree.addTreeSelectionListener(this);
        eTree.setCellRenderer(new UserCellRenderer());
        ((javax.swing.tree.DefaultTreeCellRenderer)eTree.getCellRenderer()).setClosedIcon(null);
        ((javax.swing.tree.DefaultTreeCellRenderer)eTree.getCellRenderer()).setOpenIcon(null);
        ((javax.swing.tree.DefaultTreeCellRenderer)eTree.getCellRenderer()).setLeafIcon(null);

        // setup a dnd target for copy action
        new DropTarget(eTree, new TreeDropTargetListener());

        AppFrame app = (AppFrame)Builder.mainDialog;
        Insets btnInsets = app.getLookAndFeel().getButtonInsets();
        addButton = new JButton("+");
        addButton.setFocusable(false);
        addButton.setMargin(btnInsets);
        addButton.setPreferredSize(new Dimension(22, 22));
        addButton.setActionCommand("AddCategory");
        addButton.setToolTipText(Res.get("dialog.Shapes.AddFolderTT"));
        addButton.addActionListener(this);
        removeButton = new JButton("-");
        removeButton.setFocusable(false);
        removeButton.setMargin(btnInsets);
        removeButton.setPreferredSize(new Dimension(22, 22));
        removeButton.setActionCommand("RemoveCategory");
        removeButton.setToolTipText(Res.get("dialog.Shapes.RemoveFolderTT"));
        removeButton.addActionListener(this);
        removeButton.setEnabled(false);

        // build the panel for the tree view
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
                Res.get("dialog.Shapes.CatLabel"), TitledBorder.LEFT, TitledBorder.TOP));
        eTree.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (eTree.getRowForLocation(e.getX(), e.getY()) == -1)
                    eTree.getSelectionModel().clearSelection();
            }
        });

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridheight = 4;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.weightx = 0.4;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        contents.add(categoryPanel, gridBagConstraints);

        // configure the shapes table
        eTable = new JTable(new ShapesTableModel());
        eTable.setShowGrid(false);
        eTable.setIntercellSpacing(new Dimension(2, 2));
        eTable.setTableHeader(null);
        eTable.setRowHeight(70);
        ((DefaultTableModel)eTable.getModel()).setColumnCount(1);
        ((DefaultTableModel)eTable.getModel()).setRowCount(0);
        eTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        eTable.setDefaultRenderer(ImageIcon.class, new myTableCellRenderer());
        eTable.getSelectionModel().addListSelectionListener(this);
        eTable.setBackground(viewColor);

        // allow drag operations from this table
        DragSource drag = DragSource.getDefaultDragSource();
        drag.createDefaultDragGestureRecognizer(eTable, DnDConstants.ACTION_COPY, new TableDragGestureListener());

        // listen for double clicks in the icon table
        eTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    shapeAdded = true;
                    applyAction();
                }
            }
        });

        // build the right panel for the thumbnail view
        previewScroll = new JScrollPane(eTable);
        previewScroll.getViewport().setBackground(viewColor);
        previewScroll.setPreferredSize(new Dimension(220, 0));
        JPanel previewPanel = new JPanel(new BorderLayout());
        previewPanel.add(previewScroll, BorderLayout.CENTER);
        previewPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), Res
                .get("Preview"), TitledBorder.LEFT, TitledBorder.TOP));
        // build the tree/preview layout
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

        // add the buttons
        Box buttonPanel = Box.createHorizontalBox();
        customButton = new JButton("Browse other...");
        customButton.addActionListener(this);
        customButton.setFocusable(false);
        addFavoriteButton = new JButton(Res.get("dialog.chooser.addFavorite"));
        addFavoriteButton.setEnabled(false);
        addFavoriteButton.addActionListener(this);
        addFavoriteButton.setFocusable(false);
        addFavoriteButton.setPreferredSize(new Dimension(184, 29));
        addFavoriteButton.setMinimumSize(new Dimension(184, 29));

        cancelButton = new JButton(Res.get("Close"));
        cancelButton.addActionListener(this);
        applyButton = new JButton(Res.get("Apply"));
        applyButton.setEnabled(false);
        applyButton.addActionListener(this);
        okButton = new JButton(Res.get("OK"));
        okButton.setEnabled(false);
        okButton.addActionListener(this);
        newShapeBtn = new JButton("Edit Shape...");
        newShapeBtn.setEnabled(false);
        newShapeBtn.addActionListener(this);
        // make buttons the same width
        Utility.equalSizes(new JButton[] {cancelButton, applyButton, okButton});

        // add buttons to box
        if (FeatureMap.getInstance().get("AllowShapeEditor")) {
            buttonPanel.add(newShapeBtn);
        }
        buttonPanel.add(Box.createHorizontalGlue());

        buttonPanel.add(cancelButton);
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(applyButton);

        if (showOKButton) {
            buttonPanel.add(Box.createHorizontalStrut(5));
            buttonPanel.add(okButton);
        }

        // add the box to the layout
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        contents.add(buttonPanel, gridBagConstraints);

        // setup the quantity box
        Box quantityPanel = Box.createHorizontalBox();
        JLabel label = new JLabel(Res.get("Quantity"));
        quantityPanel.add(label);
        quantityPanel.add(Box.createHorizontalStrut(4));
        eQuantity = new JSpinner(new SpinnerNumberModel(1, 1, 10, 1));
        eQuantity.setMaximumSize(new Dimension(56, 23));
        quantityPanel.add(eQuantity);

        // add the search field box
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
        quantityPanel.add(Box.createHorizontalGlue());
        quantityPanel.add(addFavoriteButton);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 5, 0, 10);
        getContentPane().add(contents, BorderLayout.CENTER);

        // add action to dialog for escape key
        AbstractAction act = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                cancelButton.doClick();
            }
        };
        getRootPane().getActionMap().put("close", act);
        InputMap im = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");

        // make the dialog as small as possible
        pack();

        // center the dialog
        setLocationRelativeTo(getOwner());

        // handle modifier key for editing the category tree
        eTree.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent e) {
                int code = e.getKeyCode();
                int mod = e.getModifiers();
                // use the menu shortcut key to determine whether to handle the edit tree
                // generically
                int menuKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
                // The menu shortcut key plus Shift plus O opens a folder chooser for the shapes
                // directory.
                if ((code == KeyEvent.VK_O) && ((mod & menuKey) != 0) && ((mod & KeyEvent.SHIFT_MASK) != 0)) {
                    File themeFile = new File(Utility.getComponentsDir() + File.separator + Res.get("ShapesDir"));
                    JFileChooser chooser = new JFileChooser(themeFile.getAbsolutePath());
                    chooser.setMultiSelectionEnabled(false);
                    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    chooser.setDialogTitle(Res.get("dialog.Shapes.ChooseDir"));
                    chooser.setFileHidingEnabled(true);
                    chooser.setApproveButtonText(Res.get("SelectFolder"));
                    if (chooser.showOpenDialog(ShapesDialog.this) == JFileChooser.APPROVE_OPTION) {
                        File newLoc = chooser.getSelectedFile();
                        // The choice is taken only if its name matches the shapes directory name
                        // and its parent's name equals getComponentsDir(); otherwise nothing
                        // changes.
                        if (newLoc.getName().equals(Res.get("ShapesDir"))
                                && newLoc.getParentFile().getName().equals(Utility.getComponentsDir())) {
                            shapesDir = newLoc;
                            eTree.setModel(new DefaultTreeModel(getShapesRoot()));
                        }
                    }
                }
            }
        });

    }

    /**
     * In chooser-only mode the dialog just hides, and the caller reads the choice through getPath
     * or getSelectedShapeName. Otherwise the wait panel names the first selected shape, so at
     * least one selection must exist.
     */
    private void applyAction() {
        if (shapeChooserOnly) {
            if (thread != null) {
                done = true;
                thread.interrupt();
            }

            // hide the dialog and return the shape we found
            setVisible(false);
            return;
        }

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                glassPane.setText(Utility.buildString(Res.get("dialog.Shapes.AddingMsg"), FileUtils
                        .getFileNameExtensionRemoved(FileUtils.getFileNameFromPath(getPath()[0]))));
                glassPane.start();
                addShapeToCanvas();
            }
        });
    }

    /**
     * Returns the first selection relative to the shapes directory, without extension, or null
     * when nothing is selected. Example: <components>/<ShapesDir>/Animals/Cat.svg gives
     * Animals/Cat.
     */
    public String getSelectedShapeName() {
        String s = Utility.getComponentsDir() + File.separator + Res.get("ShapesDir") + File.separator;

        if (selectionList.isEmpty())
            return null;

        String path = selectionList.get(0);
        path = FileUtils.getFileNameExtensionRemoved(path);
        int index = path.indexOf(s);
        if (index >= 0) {
            path = path.substring(index + s.length());
        }
        return path;
    }

    public void setApplyButtonText(String title) {
        applyButton.setText(title);
    }

    /**
     * Applies the selection on a worker. With editShape set, it swaps that shape's outline in
     * place; otherwise it adds every selected shape. The last used category is saved to Prefs in
     * either case.
     */
    private void addShapeToCanvas() {
        SwingWorkerVariant worker = new SwingWorkerVariant(Builder.mainDialog.getFrame()) {

            @Override
            protected void doNonUILogic() {

                // build a list of all selected shapes
                String s = Utility.getComponentsDir() + File.separator + Res.get("ShapesDir") + File.separator;
                // Paths are stored relative to the shapes directory, without extension. Example:
                // <components>/<ShapesDir>/Animals/Cat.svg becomes Animals/Cat, while built-in
                // names such as Square/Rectangle pass through unchanged.
                ArrayList<String> shapePaths = new ArrayList<String>(selectionList.size());
                for (String path : selectionList) {
                    path = FileUtils.getFileNameExtensionRemoved(path);
                    int index = path.indexOf(s);
                    if (index >= 0) {
                        path = path.substring(index + s.length());
                    }
                    shapePaths.add(path);
                }

                // build the tree path and save it
                TreePath treePath = eTree.getSelectionPath();
                // The saved path joins the node names from the root down under the components
                // directory; setSelectedCategory reads it back.
                if (treePath != null) {
                    Object[] shapePath = treePath.getPath();
                    StringBuilder builder = new StringBuilder();
                    for (Object o : shapePath) {
                        builder.append(o.toString());
                        builder.append(File.separator);
                    }
                    Prefs.getInstance().shapesDir = new File(Utility.getComponentsDir(), builder.toString())
                            .getAbsolutePath();

                }

                if (editShape != null) {
                    // save current info for undo
                    ProjectComponent page = editShape.getParentComponent();
                    MainDialog app = Builder.mainDialog;
                    // Rotation, colors and outline are read before setDefaultShape, and the same
                    // values are written back after it.
                    String oldV = editShape.getPropertyValue("customShapeName");
                    int rotation = editShape.getPropertyValueInt("rotation");
                    int fillColor = editShape.getPropertyValueInt("fillColor");
                    int matColor = editShape.getPropertyValueInt("outlineColor");
                    int matte = editShape.getPropertyValueInt("outlineThickness");
                    Rectangle rect = editShape.getBoundary();
                    // The undo is posted before the change and records the old shape name and
                    // width.
                    Undo_PropertyEdit undo = new Undo_PropertyEdit(editShape, "Shape Change",
                            "customShapeName", oldV);
                    undo.addElement("width", rect.width);
                    app.getUndoSupport().postEdit(undo);

                    // assign new defaults
                    String path = shapePaths.get(0);
                    editShape.setDefaultShape(path);
                    // attempt to honor previous settings
                    editShape.setPropertyValueInt("rotation", rotation);
                    editShape.setPropertyValueInt("fillColor", fillColor);
                    editShape.setPropertyValueInt("outlineColor", matColor);
                    editShape.setPropertyValueInt("outlineThickness", matte);
                    // resize width to account for new aspect ratio
                    int width = editShape.getPropertyValueInt("width");
                    int height = editShape.getPropertyValueInt("height");
                    // Keeps the old height and scales the new default width by the same factor.
                    // Example: old height 100 and a new default of 80 x 200 give ratio 0.5 and
                    // width 40.
                    float ratio = (float)rect.height / (float)height;
                    editShape.adjustRect(rect.x, rect.y, Math.round(width * ratio), rect.height);
                    // make sure shape will recheck boundary later on
                    editShape.setInitFlag(false);

                    page.redraw = true;
                    app.setProjectDirty();
                    app.getCanvas().render(page);

                    // get out
                    if (thread != null) {
                        done = true;
                        thread.interrupt();
                    }

                    // hide the dialog and return the shape we found
                    setVisible(false);
                } else {
                    // add the selected shapes
                    AddShapeAction shapeAction = (AddShapeAction)ActionFactory.getAction(AddShapeAction.class);
                    // Only the first path is reported in the SHAPE_ADDED event.
                    shapeAction.doNewShape(shapePaths.toArray(new String[shapePaths.size()]));
                    ((AppFrame)Builder.mainDialog).fireProjectEvent(ProjectEvent.EVENT.SHAPE_ADDED, shapePaths
                            .get(0), null);
                }
            }

            @Override
            protected void doUIUpdateLogic() {
                // Stops the wait panel that applyAction started.
                if (glassPane.isVisible())
                    glassPane.stop();
            }
        };
        worker.start();

    }

    /**
     * Builds the category tree in display order: folders under the shapes directory, then
     * Originals, then the user categories.
     */
    private TreeNode getShapesRoot() {
        // build the shapes category tree
        List<File> nodePaths = new ArrayList<File>();
        nodePaths.add(shapesDir);
        ShapesNode root = new ShapesNode(shapesDir.getName(), nodePaths);
        addNodeChildren(root, shapesDir);

        buildLegacyList(root);

        // build category lists for the user lists
        buildUserLists(root);
        return root;
    }

    /**
     * Adds a node for each subdirectory of pDir, recursing into it. Folders with the same name,
     * ignoring case, found under more than one root are merged into one node whose path list holds
     * every location.
     */
    private void addNodeChildren(ShapesNode pNode, File pDir) {
        if ((pDir != null) && pDir.exists()) {
            // get a list of directories below the current one
            List<File> dirList = new ArrayList<File>(Arrays.asList(pDir.listFiles(this)));
            if (pDir.equals(shapesDir)) {
                boolean hasUsers = false;
                for (File dir : dirList) {
                    if (dir.getName().contentEquals("Users"))
                        hasUsers = true;
                }

                // add the folder to the list only if it does not already exist, and it does exist
                File userDir = new File(Utility.getWritableComponentsDir() + File.separator
                        + Res.get("ShapesDir") + File.separator + "Users");
                // The writable Users folder joins the top level only when the shapes directory has
                // no Users folder of its own. If it does have one, buildList merges the writable
                // folder's files into it.
                if (!hasUsers && userDir.exists())
                    dirList.add(userDir);
            }
            for (File nextDir : dirList) {
                // A folder becomes a node only when its filtered listing is non-empty; Users is
                // kept even when empty.
                File[] files = nextDir.listFiles(imageFilenameFilter);

                // if the directory has files, add any subfolders as tree nodes
                // and then add the directory as a tree node
                if ((files != null) && ((files.length > 0) || nextDir.getName().contentEquals("Users"))) {
                    // add subfolders as tree nodes
                    if (!pNode.contains(nextDir)) {
                        // do not include tree elements with name of "RetiredFiles"
                        if (!nextDir.getName().equals("RetiredFiles")) {
                            List<File> nodePaths = new ArrayList<File>();
                            nodePaths.add(nextDir);
                            ShapesNode node = new ShapesNode(nextDir.getName(), nodePaths);
                            addNodeChildren(node, nextDir);
                            pNode.add(node);
                        }
                    } else {
                        // Merge case: the existing node keeps its name and gains this folder's
                        // path and subfolders.
                        ShapesNode child = pNode.getChildByName(nextDir.getName());
                        List<File> nodePaths = (ArrayList<File>)child.getUserObject();
                        nodePaths.add(nextDir);
                        addNodeChildren(child, nextDir);
                    }
                }
            }
        }
    }

    /**
     * FileFilter used by listFiles(this) in addNodeChildren; it passes directories only.
     */
    public boolean accept(File pFile) {
        // we only need the directories
        return pFile.isDirectory();
    }

    /**
     * Branches are tested in order. Close is matched by its own action command. The Add button
     * carries the "Apply" command while showing the "Add" label. Any action not matched above
     * falls through to clearing the name filter.
     */
    public void actionPerformed(ActionEvent pEvent) {
        if (pEvent.getActionCommand().equals(cancelButton.getActionCommand())) {
            if (thread != null) {
                done = true;
                thread.interrupt();
            }
            setVisible(false);
        } else if (pEvent.getActionCommand().equals(Res.get("OK"))) {
            shapeAdded = true;
            applyAction();
            if (thread != null) {
                done = true;
                thread.interrupt();
            }
            setVisible(false);
        } else if (pEvent.getActionCommand().equals(Res.get("Apply"))) {
            shapeAdded = true;
            applyAction();
        } else if (pEvent.getSource() == searchField) {
            // if we were searching before, abort the search
            // restart the search animation and search for the specified image
            if ((searchWorker != null) && searchWorker.isAlive())
                searchWorker.interrupt();
            // A running search is interrupted before a new one starts.
            searchAnime.start();
            searchWorker = new SwingWorker() {

                @Override
                public Object construct() {
                    return 0;
                }

                @Override
                public void finished() {
                    // Lowercased because valueChanged compares it against lowercased paths.
                    filter = searchField.getText().toLowerCase();
                    valueChanged((TreeSelectionEvent)null);
                    searchAnime.stop();
                    searchWorker = null;
                }
            };
            searchWorker.start();
        } else if (pEvent.getSource() == addFavoriteButton) {
        } else if (pEvent.getSource() == newShapeBtn) {
            // Builds the relative name the same way addShapeToCanvas does; the button is enabled
            // only for a single selection.
            String path = FileUtils.getFileNameExtensionRemoved(getPath()[0]);
            String s = Utility.getComponentsDir() + File.separator + Res.get("ShapesDir") + File.separator;
            int index = path.indexOf(s);
            if (index >= 0) {
                path = path.substring(index + s.length());
            }

            ShapeObject obj = getNewShape(path);
            if (obj != null) {
                // open the editor and set to just-created object
                ShapeEditDialog dlg = new ShapeEditDialog(obj);
                dlg.setLocationRelativeTo(Builder.mainDialog.getCanvas());
                // This dialog hides before the editor is shown, and the editor is disposed as soon
                // as setVisible returns.
                setVisible(false);
                dlg.setVisible(true);
                dlg.dispose();
            }
        } else if (pEvent.getActionCommand().equals("AddCategory")) {
            addNewCategory();
        } else if (pEvent.getActionCommand().equals("RemoveCategory")) {
            removeSelectedCategory();
        } else {
            // clear the shapes name filter and reload
            filter = null;
            valueChanged((TreeSelectionEvent)null);
        }
    }

    /**
     * Returns a 200 x 200 shape for the given name, or null for the built-in Line, which is then
     * not opened in the editor.
     */
    private ShapeObject getNewShape(String path) {
        ShapeObject sObj = null;
        if (!path.equals("Line")) {
            sObj = new ShapeObject(null);
            sObj.setDefaultShape(path);
            Rectangle objRect = new Rectangle(0, 0, 200, 200);
            sObj.setBoundary(objRect);
        }
        return sObj;
    }

    /**
     * Refills the preview table for the selected category and restarts thumbnail loading. The
     * event is never read, so the search checkbox, the search worker and the fallback action call
     * this with null to refresh.
     */
    public void valueChanged(TreeSelectionEvent pEvent) {
        // get the node that has been selected
        ShapesNode node = (ShapesNode)eTree.getLastSelectedPathComponent();

        // A non-empty filter searches every category unless "selected category only" is checked
        // and a node is selected. With no filter and no selection, the table is emptied below.
        if ((node == null) || !searchOption.isSelected()) {
            if ((filter != null) && (filter.length() > 0)) {
                // use all categories
                node = (ShapesNode)eTree.getModel().getRoot();
            }
        }

        if (node != null) {
            if (node.mName.equals("Favorites")) {
                addFavoriteButton.setText(Res.get("dialog.chooser.removeFavorite"));
            } else {
                addFavoriteButton.setText(Res.get("dialog.chooser.addFavorite"));
            }

            // see if this node is a user folder
            boolean isUserFolder = false;
            // userNodes stays null until the background build has run buildUserLists.
            if (userNodes != null) {
                for (ShapesNode uNode : userNodes) {
                    if (node.toString().contentEquals(uNode.mName)) {
                        isUserFolder = true;
                    }
                }
            }
            removeButton.setEnabled(isUserFolder);

            // load the shapes in the selected category
            int x = 0;
            int y = 0;
            ((DefaultTableModel)eTable.getModel()).setRowCount(0);

            // The previous thumbnail thread is told to stop before the rows it reads are replaced.
            if (thread != null) {
                done = true;
                thread.interrupt();
            }
            Iterator paths = ((List)node.getUserObject()).iterator();
            // The root's own path list holds only the shapes directory. Walking its children
            // instead also takes in the built-in names under Originals and the files of the user
            // categories.
            if (node.isRoot()) {
                ArrayList list = new ArrayList(node.getChildCount());
                Enumeration children = node.children();
                while (children.hasMoreElements())
                    list.add(children.nextElement());
                paths = list.iterator();
            }
            List<FileImageTracker> imageList = new ArrayList<FileImageTracker>();
            while (paths.hasNext()) {
                buildList(paths.next(), imageList);
            }
            FileImageTracker[] imgs = imageList.toArray(new FileImageTracker[imageList.size()]);
            if ((filter != null) && (filter.length() > 0) || !node.mName.contentEquals("Originals")) {
                Arrays.sort(imgs);
            } else // leave the circle and square alone so default index selection works
            {
                // Sorting starts at index 2. The first two entries are the built-in square and
                // circle only when EnableStandardShapes is on. Otherwise the first two files of
                // the folder stay in listing order.
                Arrays.sort(imgs, Math.min(2, imgs.length), imgs.length);
            }
            Iterator<FileImageTracker> images = Arrays.asList(imgs).iterator();

            while (images.hasNext()) {
                FileImageTracker image = images.next();
                String path = image.getPath();
                // The text matched is the path below the shapes directory, lowercased like the
                // filter, so folder names match too. Example: <ShapesDir>/Animals/Cat.svg is
                // matched as animals/cat.svg; the +1 skips the separator. Built-in names have no
                // such part and are matched whole.
                int index = path.indexOf(Res.get("ShapesDir"));
                if (index > -1) {
                    path = path.substring(index + Res.get("ShapesDir").length() + 1);
                }
                path = path.toLowerCase();
                if ((filter == null) || (filter.length() == 0) || path.contains(filter)) {
                    // The table has one column (x stays 0) and grows by one row per match, so its
                    // rows hold only the matching images, in sorted order.
                    if (y >= eTable.getRowCount()) {
                        ((DefaultTableModel)eTable.getModel()).setRowCount(y + 1);
                    }
                    eTable.setValueAt(image, y++, x);
                }
            }

            // go back to the top of the panel
            previewScroll.getViewport().setViewPosition(new Point(0, 0));

            // start a thread to update the images
            thread = new UpdateThumbnailThread();
            // Rows start without images; this thread fills in each row's icon afterwards.
            thread.start();
        } else {
            // clear the list of icons if no category selected
            ((DefaultTableModel)eTable.getModel()).setRowCount(0);
        }
    }

    /**
     * Enables or disables the buttons according to whether or not the selection is empty.
     */
    public void valueChanged(ListSelectionEvent pEvent) {
        // ignore extra messages
        if (pEvent.getValueIsAdjusting()) {
            return;
        }

        // selectionList is rebuilt from scratch on every final selection change. Its first entry
        // drives applyAction, getSelectedShapeName and the edit button.
        selectionList.clear();
        ListSelectionModel lsm = (ListSelectionModel)pEvent.getSource();
        if (lsm.isSelectionEmpty()) {
            okButton.setEnabled(false);
            applyButton.setEnabled(false);

            addFavoriteButton.setEnabled(false);
            newShapeBtn.setEnabled(false);
        } else {
            // find out which indexes are selected
            int minRow = lsm.getMinSelectionIndex();
            int maxRow = lsm.getMaxSelectionIndex();
            // Checks every index between min and max, because multiple-interval selection can
            // leave gaps.
            for (int i = minRow; i <= maxRow; i++) {
                if (lsm.isSelectedIndex(i)) {
                    FileImageTracker data = (FileImageTracker)eTable.getValueAt(i, 0);
                    // Entries are absolute SVG paths or built-in shape names, as stored in the
                    // table.
                    selectionList.add(data.getPath());
                }
            }
            okButton.setEnabled(true);
            applyButton.setEnabled(true);
            addFavoriteButton.setEnabled(true);
            if (selectionList.size() > 1) {
                newShapeBtn.setEnabled(false);
            } else {
                // Editing needs exactly one selection that is not the built-in line.
                newShapeBtn.setEnabled(ShapeEditDialog.canEditShapes()
                        && (selectionList.get(0) != null) && !selectionList.get(0)
                                .equalsIgnoreCase("line"));

            }
        }
    }

    /**
     * Creates the image list to be shown.
     */
    private void buildList(Object next, List<FileImageTracker> list) {
        // Dispatches on the entry type. A node recurses into its path list and a list into each
        // element. A File is taken as a single SVG or scanned as a directory, and a String is a
        // built-in shape name added as is.
        if (next instanceof ShapesNode) {
            buildList(((ShapesNode)next).getUserObject(), list);
        } else if (next instanceof java.util.ArrayList) {
            // the paths of the selected folder
            int size = ((ArrayList)next).size();
            for (int i = 0; i < size; i++) {
                buildList(((ArrayList)next).get(i), list);
            }
        } else if (next instanceof File) {
            // the path of the selected folder
            File selectedFolder = (File)next;
            logger.debug("found: " + selectedFolder);
            // only accept svg files
            if (selectedFolder.isFile()) {
                String type = FileUtils.getExtensionOnly(selectedFolder.getName().toLowerCase());
                if ((type.length() > 0) && (AutoImageTypes.indexOf(type) >= 0)) {
                    // Names starting with a dot are skipped.
                    if (!selectedFolder.getName().startsWith(".")) {
                        list.add(new FileImageTracker(selectedFolder.getAbsolutePath()));
                    }
                }
            } else {
                // get the list of files in the directory
                buildList(selectedFolder, list, true);
            }
        } else if (next instanceof String) {
            list.add(new FileImageTracker((String)next));
        }
    }

    /**
     * Creates the image list to be shown.
     */
    private void buildList(File folder, List<FileImageTracker> list, boolean recurse) {

        // check for the special "RetiredFiles" directory
        boolean skipDir = folder.getName().equals(Res.get("ShapesDir"))
                || folder.getName().equals("RetiredFiles");
        // get the list of files in the directory
        File[] files = folder.listFiles();
        // if this is the Users directory, we need to merge the LAF and Writable dirs
        if (folder.getName().contentEquals("Users")) {
            String writableDir = Utility.getWritableComponentsDir() + File.separator
                    + Res.get("ShapesDir") + File.separator + "Users";
            File writableFile = new File(writableDir);
            // The equality check keeps the same Users folder from being listed twice when the
            // writable folder is the one being scanned.
            if (writableFile.exists() && !writableFile.equals(folder)) {
                File[] moreFiles = writableFile.listFiles();
                if (moreFiles.length > 0) {
                    files = FileUtils.mergeFileArrays(files, moreFiles);
                }
            }
        }
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                String type = FileUtils.getExtensionOnly(files[i].getName().toLowerCase());
                if ((type.length() > 0) && (AutoImageTypes.indexOf(type) >= 0)) {
                    // skipDir drops only the SVG files lying directly in the shapes directory or
                    // in a RetiredFiles folder; their subfolders are still scanned. Files at the
                    // top of the shapes directory are shown through Originals instead.
                    if (!files[i].getName().startsWith(".") && !skipDir) {
                        list.add(new FileImageTracker(files[i].getAbsolutePath()));
                    }
                }
                // Recursion covers every subfolder, so a category shows the shapes of its whole
                // subtree.
                if (recurse && files[i].isDirectory()) {
                    buildList(files[i], list, recurse);
                }
            }
        }
    }

    private void buildLegacyList(ShapesNode root) {
        String[] typeArray = Utility.toArray(Res.get("ShapeTypes"));
        String orderAtTop[] = new String[] {"Square/Rectangle", "Circle/Oval"};
        List nodes = new ArrayList();

        if (FeatureMap.getInstance().get("EnableStandardShapes")) {
            // put built-in first if desired
            // create a sorted copy of the list to search for top items
            String[] sortedAtTop = new String[orderAtTop.length];
            System.arraycopy(orderAtTop, 0, sortedAtTop, 0, orderAtTop.length);
            // binarySearch needs a sorted array, so a sorted copy is searched while orderAtTop
            // keeps the display order.
            Arrays.sort(sortedAtTop);
            for (int i = 0; i < typeArray.length; i++) {
                // A negative result means the type is not one of the entries placed at the top.
                int found = Arrays.binarySearch(sortedAtTop, typeArray[i]);
                if (found < 0)
                    nodes.add(typeArray[i]);
            }
        }

        File[] files = shapesDir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile() && files[i].getName().endsWith(AutoImageTypes)) {
                    nodes.add(files[i]);
                }
            }
        }

        // this will put Square and Circle on the top. Otherwise they'll end up in the order listed
        // in resource file
        if (FeatureMap.getInstance().get("EnableStandardShapes")) {
            for (int i = 0; i < orderAtTop.length; i++) {
                // Inserting at i = 0 and then i = 1 puts the pair in front in their listed order:
                // Square/Rectangle, Circle/Oval, the other types, then the SVG files. The first
                // loop left them out so they do not appear twice.
                nodes.add(i, orderAtTop[i]);
            }
        }

        // create node for legacy files
        legacyNode = new ShapesNode("Originals", nodes);
        root.add(legacyNode);
    }

    /**
     * Each name in the UserShape.Folders setting becomes a category whose paths come from
     * UserShape.<name>. Paths whose file no longer exists are left out of the node but stay in the
     * settings. userNodes is cleared first, so a rebuild does not list the categories twice.
     */
    private void buildUserLists(ShapesNode root) {
        // get all the user categories
        if (userNodes == null) {
            userNodes = new ArrayList<ShapesNode>();
        } else {
            userNodes.clear();
        }
        String[] folders = Settings.getInstance().getPropertyArray("UserShape.Folders");
        if (folders != null) {
            for (String folder : folders) {
                String[] paths = Settings.getInstance().getPropertyArray("UserShape." + folder);
                if (paths != null) {
                    List<File> nodePaths = new ArrayList<File>();
                    for (String path : paths) {
                        File file = new File(path);
                        // check for files that have been removed
                        if (file.exists()) {
                            nodePaths.add(file);
                        }
                    }
                    ShapesNode node = new ShapesNode(folder, nodePaths);
                    userNodes.add(node);
                    root.add(node);
                } else {
                    // A category with no stored paths still appears, empty.
                    List<File> nodePaths = new ArrayList<File>();

                    ShapesNode node = new ShapesNode(folder, nodePaths);
                    userNodes.add(node);
                    root.add(node);
                }
            }
        }
    }

    /**
     * Asks for a name, stores it at the end of UserShape.Folders and adds an empty node.
     * Cancelling or entering a blank name does nothing.
     */
    private void addNewCategory() {
        String nodeName = JOptionPane.showInputDialog(this, Res.get("dialog.Shapes.AddFolderMsg"), Res
                .get("dialog.Shapes.AddFolderTitle"), JOptionPane.PLAIN_MESSAGE);
        if ((nodeName != null) && (nodeName.trim().length() > 0)) {
            ShapesNode root = (ShapesNode)eTree.getModel().getRoot();

            // see if the folder already exists
            ShapesNode node = root.getChildByName(nodeName);
            // The name is checked, ignoring case, against every category shown, including plain
            // folders and Originals; a match returns without any change.
            if (node != null)
                return; // folder name already exists

            // append the new name to the folder list
            String[] folders = Settings.getInstance().getPropertyArray("UserShape.Folders");

            if (folders == null) {
                folders = new String[1];
            } else {
                String[] newArray = new String[folders.length + 1];

                for (int i = folders.length - 1; i >= 0; i--) {
                    newArray[i] = folders[i];
                }
                folders = newArray;
            }
            folders[folders.length - 1] = nodeName;

            Settings.getInstance().setPropertyArray("UserShape.Folders", folders);

            // create a new node and insert it
            List<File> nodePaths = new ArrayList<File>();

            node = new ShapesNode(nodeName, nodePaths);
            userNodes.add(node);
            ((DefaultTreeModel)eTree.getModel()).insertNodeInto(node, root, root.getChildCount());

        }
    }

    /**
     * Removes the selected node if it is a user category, together with its stored paths and its
     * entry in UserShape.Folders. Other nodes are left alone.
     */
    private void removeSelectedCategory() {
        // get the selected node
        TreePath path = eTree.getSelectionPath();
        if (path != null) {
            ShapesNode last = (ShapesNode)path.getLastPathComponent();

            // see where the node appears in the list
            for (ShapesNode node : userNodes) {
                if (last.toString().contentEquals(node.mName)) {
                    // remove the node from the model
                    ((DefaultTreeModel)eTree.getModel()).removeNodeFromParent(last);
                    Settings.getInstance().removeProperty("UserShape." + node.mName);

                    // and from the property list
                    // create a new array minus the removed node
                    String[] folders = Settings.getInstance().getPropertyArray("UserShape.Folders");
                    // Sized one smaller, which relies on the name occurring exactly once in
                    // UserShape.Folders.
                    String[] newArray = new String[folders.length - 1];
                    int index = 0;
                    for (int i = 0; i < folders.length; i++) {
                        if (!folders[i].equals(node.mName)) {
                            newArray[index++] = folders[i];
                        }
                    }

                    // When the last user category goes, the setting is removed rather than stored
                    // empty.
                    if (newArray.length > 0) {
                        Settings.getInstance().setPropertyArray("UserShape.Folders", newArray);
                    } else {
                        Settings.getInstance().removeProperty("UserShape.Folders");
                    }
                    userNodes.remove(node);
                    break;
                }
            }

        }
    }

    /**
     * Adds a path string to the given user tree node category, keeping at most MAXFAVORITES
     * entries.
     */
    public void addToUserCategory(String category, String path) {
        logger.debug("Adding: " + path + " to user folder: " + category);

        // only add the entry if it doesn't already exist
        String[] fStr = Settings.getInstance().getPropertyArray("UserShape." + category);
        if (fStr != null) {
            // Duplicates are found by exact path string. A path already stored is neither added
            // again nor moved to the top.
            if (Arrays.asList(fStr).contains(path))
                return;

            // At MAXFAVORITES entries the array is not grown, so the shift below drops the last
            // entry. Below the cap the array grows by one before the shift. Example: [a, b] plus c
            // becomes [a, b, null], then [a, a, b], then [c, a, b].
            if (fStr.length < MAXFAVORITES) {
                // make an array to add the entry
                String[] newArray = new String[fStr.length + 1];
                for (int i = fStr.length - 1; i >= 0; i--) {
                    newArray[i] = fStr[i];
                }
                fStr = newArray;
            }

            // shift all entries down one
            for (int i = fStr.length - 1; i > 0; i--) {
                // Runs from the end so each entry moves before its slot is overwritten; slot 0 is
                // left for the new path.
                fStr[i] = fStr[i - 1];
            }
        }

        // Reached only when the category had no stored list; the new list holds just this path.
        if (fStr == null) {
            fStr = new String[1];
        }
        // insert the new path at the top of the list
        fStr[0] = path;

        Settings.getInstance().setPropertyArray("UserShape." + category, fStr);

        // add to visual node
        ShapesNode root = (ShapesNode)eTree.getModel().getRoot();
        // The category must be a child of the root with this name, ignoring case. The visible list
        // is updated in step with the stored array.
        ShapesNode node = root.getChildByName(category);
        List<File> nodePaths = (ArrayList<File>)node.getUserObject();
        // Newest first, matching index 0 of the stored array.
        nodePaths.add(0, new File(path));

        // drop off last one if necessary
        if (nodePaths.size() > MAXFAVORITES) {
            // Keeps the visible list at MAXFAVORITES by dropping the entry at index 40, the
            // oldest.
            nodePaths.remove(MAXFAVORITES);
        }

    }

    /**
     * Returns the paths to the selected shapes as an array of strings.
     * 
     * @return the paths to the selected shapes as an array of strings
     */
    public String[] getPath() {
        return selectionList.toArray(new String[selectionList.size()]);
    }

    /**
     * Returns the value of the quantity spinner.
     * 
     * @return the value of the quantity spinner.
     */
    public int getQuantity() {
        return ((SpinnerNumberModel)eQuantity.getModel()).getNumber().intValue();
    }

    /**
     * Once the tree is built, the category saved in Prefs is reselected. While the background
     * build is still running the root is null, and the table is only refreshed.
     */
    public void setVisible(boolean pVisible) {
        // when showing with a loaded tree, select the category from the Prefs path
        if (pVisible) {
            if (eTree.getModel().getRoot() != null) {
                File file = new File(Prefs.getInstance().shapesDir);
                file = FileUtils.validateImageDir(file);
                setSelectedCategory(file);
            } else {
                valueChanged(new TreeSelectionEvent(eTree, eTree.getSelectionPath(),
                        true, (TreePath)null, (TreePath)null));
            }
            // force back to view of single shape each time opened
            if (getQuantity() != 1)
                eQuantity.setValue(new Integer(1));
        }
        super.setVisible(pVisible);
    }

    private void setSelectedCategory(File category) {
        // traverse backward from the chosen category to end at a path to that category
        String filePath = category.getAbsolutePath();
        // Splits on both backslash and slash so a path stored in either style yields its name
        // components.
        String[] pathArray = filePath.split("\\\\|/");
        ArrayList<String> pathList = new ArrayList<String>();
        // Walks from the last component toward the root, skipping .svg file names, and stops at
        // the nearest component named like the shapes directory. Example:
        // <components>/<ShapesDir>/Animals/Cat.svg collects [Animals, <ShapesDir>], which reverses
        // to [<ShapesDir>, Animals].
        for (int i = pathArray.length - 1; i >= 0; i--) {
            if (!pathArray[i].toLowerCase().endsWith(".svg"))
                pathList.add(pathArray[i]);
            if (pathArray[i].contentEquals(Res.get("ShapesDir"))) // see if we're at the root
            {
                // if only the root was collected, insert the "Originals" folder name
                if (pathList.size() == 1) {
                    // With size 1 this inserts at index 0, giving [Originals, <ShapesDir>]. After
                    // the reverse that is the root followed by the Originals node, which lists the
                    // files lying directly in the shapes directory.
                    pathList.add(pathList.size() - 1, "Originals");
                }
                break;
            }
        }
        // Tree paths run from the root down, and the root node is named after the shapes
        // directory.
        Collections.reverse(pathList);
        logger.debug(pathList);

        TreePath path = Utility.findTreePathByName(eTree, pathList.toArray(new String[0]));
        // A path with no matching node leaves the current selection unchanged.
        if (path != null) {
            eTree.setSelectionPath(path);
        }
    }

    /**
     * Builds a 60-pixel square thumbnail. A name that does not resolve to an existing file is
     * taken as a built-in shape name and drawn from a ShapeObject. Returns null when the SVG
     * cannot be loaded, and the thumbnail thread then marks the entry as bad.
     */
    protected ImageIcon createShapeIcon(String name) {
        int size = 60;

        File shapeFile = FileUtils.checkAndResolveShortcut(name);
        if (!shapeFile.exists()) {
            ShapeObject shapeObj;
            // no file: build the icon from a built-in shape
            if (name.equalsIgnoreCase("line")) { // lines need their own object type
                shapeObj = new LineObject(null);
            } else {
                shapeObj = new ShapeObject(null);
            }

            shapeObj.setDefaultShape(name);

            int type = shapeObj.getPropertyValueInt("type");
            if (type == ShapeObject.roundRectType) {
                shapeObj.setPropertyValueInt("cornerRounding", 10);
            } else if (type == ShapeObject.photoFrameType) {
                shapeObj.setPropertyValueInt("frameWidth", 4);
            }

            // The shape is laid out at the thumbnail size, so no scaling is needed.
            shapeObj.setBoundary(new Rectangle(0, 0, size, size));
            Shape shape = shapeObj.getShape();
            Area area = new Area(shape);

            // create canvas for drawing
            BufferedImage shapeImage = new BufferedImage(size, size, BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D g = shapeImage.createGraphics();
            RenderingHints rh = g.getRenderingHints();
            RenderingHints renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHints(renderingHints);
            g.setColor(Color.LIGHT_GRAY);
            // Only the filled outline is drawn, in light gray, whatever the shape's own colors
            // are.
            g.fill(area);
            g.setRenderingHints(rh);
            return new ImageIcon(shapeImage);
        } else {

            ImageIcon imageIcon = null;
            SVGUniverse universe = new SVGUniverse();
            // get a diagram of this vector graphic

            SVGDiagram diagram = universe.getDiagram(shapeFile.toURI());
            if (diagram != null) {

                diagram.setIgnoringClipHeuristic(true);

                // get the root element, the containing SVG image
                SVGRoot root = diagram.getRoot();
                // Only the combined outline of the document is used; its own fills and strokes are
                // not drawn.
                Area a = new Area(root.getShape());
                Rectangle bounds = a.getBounds();

                // Only shapes larger than the thumbnail are shrunk; smaller ones keep their size
                // and are just centered. The larger side sets the scale, so the aspect ratio
                // holds. Example: bounds of 120 x 80 give scale 60 / 120 = 0.5 and a 60 x 40
                // outline.
                if (bounds.width > size || bounds.height > size) {
                    double scale = 1.0;
                    if (bounds.width > bounds.height)
                        scale = (double)size / (double)bounds.width;
                    else
                        scale = (double)size / (double)bounds.height;
                    a.transform(AffineTransform.getScaleInstance(scale, scale));
                }

                // center the shape in the image
                bounds = a.getBounds();
                // Moves the bounds' corner to the origin, then shifts by half the spare space.
                // Continuing the example: a 60 x 40 outline at (bx, by) moves by (-bx + 0, -by +
                // 10), leaving 10 pixels above and below.
                a.transform(AffineTransform.getTranslateInstance(-bounds.x
                        + (size - bounds.width) / 2.f, -bounds.y + (size - bounds.height) / 2.f));

                // create canvas for drawing
                BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2 = image.createGraphics();
                RenderingHints rh = g2.getRenderingHints();
                RenderingHints renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHints(renderingHints);

                // render the shape on the canvas
                g2.setColor(Color.LIGHT_GRAY);
                g2.fill(a);
                g2.setRenderingHints(rh);
                imageIcon = new ImageIcon(image);
            }
            return imageIcon;
        }
    }

    /*
     * Custom table model for the table containing a list of icons of shapes.
     */
    private class ShapesTableModel extends DefaultTableModel {

        /**
         * Returns false to prevent the user from changing the values in the table.
         * 
         * @param pRow
         *        the row whose value is to be queried
         * @param pColumn
         *        the column whose value is to be queried
         * @return <CODE>false </CODE> to prevent the user from changing the values in the table
         */
        public boolean isCellEditable(int pRow, int pColumn) {
            return false;
        }

        /**
         * Returns <CODE>ImageIcon.class </CODE> as the column class, regardless of the actual
         * element class in the column.
         * 
         * @param pColumn
         *        the column whose class is to be returned
         * @return <CODE>ImageIcon.class </CODE> as the column class, regardless of the actual
         *         element class in the column
         */
        public Class<?> getColumnClass(int pColumn) {
            // we only have icons in the table
            return ImageIcon.class;
        }
    }

    /*
     * A tree node that knows how to display the file. This is used to display the directory tree.
     */
    private class ShapesNode extends DefaultMutableTreeNode {

        private String mName;

        /**
         * The user object is the node's path list. mName is the display name, and toString,
         * getChildByName and contains all compare against it.
         */
        public ShapesNode(String pName, Object pUserObject) {
            super(pUserObject);
            mName = pName;

            // show the designer shapes folder as "Purchased"
            if (FeatureMap.getInstance().get("ShowPurchasedNameSubstitution")) {
                // With ShowPurchasedNameSubstitution on, the folder named 1-Designer Shapes is
                // shown, and looked up, as Purchased.
                if (pName.contentEquals("1-Designer Shapes")) {
                    mName = "Purchased";
                }
            }
        }

        /**
         * Returns the String representation of this node.
         */
        public String toString() {
            return mName;
        }

        /**
         * Returns the first child whose display name equals pName ignoring case, or null.
         */
        public ShapesNode getChildByName(String pName) {
            ShapesNode child = null;

            if (getChildCount() > 0) {
                Iterator<?> kids = children.iterator();

                while (kids.hasNext()) {
                    ShapesNode kid = (ShapesNode)kids.next();
                    String name = kid.toString();

                    // return this node if the string matches (the case of both won't matter)
                    if (name.compareToIgnoreCase(pName) == 0) {
                        child = kid;
                        break;
                    }
                }
            }

            return (child);
        }

        /**
         * True when some child's display name equals the folder's name, ignoring case.
         */
        public boolean contains(File pFolder) {
            boolean bFound = false;

            if (getChildCount() > 0) {
                Iterator<?> kids = children.iterator();

                while (kids.hasNext()) {
                    ShapesNode kid = (ShapesNode)kids.next();
                    String name = kid.toString();

                    // return this node if the string matches (the case of both won't matter)
                    if (name.compareToIgnoreCase(pFolder.getName()) == 0) {
                        bFound = true;
                        break;
                    }
                }
            }

            return (bFound);
        }

    }

    /*
     * This is the thread that updates the icons in the preview pane. It goes through each icon in
     * order and creates its image, so the UI does not hang while the thumbnails are built.
     */
    private class UpdateThumbnailThread extends Thread {

        /**
         * Default constructor, nothing special here.
         */
        public UpdateThumbnailThread() {
            // do nothing
        }

        /**
         * The running thread that goes through each icon and updates it.
         */
        public void run() {
            logger.debug("UpdateThumbnailThread is running...");
            // done is reset when the thread starts and set by the dialog to stop it; the loop
            // checks it before each cell.
            try {
                // count the number of columns and rows
                int w = eTable.getColumnCount();
                int h = eTable.getRowCount();

                // actually go through each icon
                done = false; // flag for if the panel is invalidated due to user
                // action
                for (int y = 0; (y < h) && !done && (thread == this); y++)
                    // current y icon location
                    for (int x = 0; (x < w) && !done && (thread == this); x++) {
                        // current x icon location
                        Object o = null;
                        try {
                            o = eTable.getValueAt(y, x);
                        } catch (Throwable t) {// if we attempt to get a value on a row
                            // that's no longer there
                            // don't bother continuing the loop
                            if (eTable.getRowCount() < h) {
                                done = true;
                            }
                            ErrorHandler.logError(t);
                        }
                        if ((o != null) && (o instanceof FileImageTracker)) {
                            // get the icon we are working with at the current
                            // locaton
                            FileImageTracker data = (FileImageTracker)o;

                            if (logger.isDebugEnabled()) {
                                logger.debug("Loading image: " + data.getPath());
                            }
                            // get the icon to be formatted
                            try {

                                data.setImage(createShapeIcon(data.getPath()));
                                // A null icon means the SVG could not be loaded; entries marked
                                // bad cannot be dragged.
                                if (data.getImage() == null) {
                                    data.setAsBad(true);
                                    data.setSelected(false);
                                }
                                ((AbstractTableModel)eTable.getModel()).fireTableRowsUpdated(y, y);
                            } catch (OutOfMemoryError mem) {
                                // An image too large to render is marked bad and reported, and
                                // loading carries on with the next row.
                                data.setAsBad(true);
                                data.setSelected(false);
                                ((AbstractTableModel)eTable.getModel()).fireTableRowsUpdated(y, y);
                                ErrorHandler.handleError(mem, Res.get("dialog.Shapes.TooBigErr"));
                            }
                        } // end if Object is not null
                    } // end for x
            } catch (IndexOutOfBoundsException e) {}
            logger.debug("UpdateThumbnailThread has ended.");
        }
        // end run()
    }

    /**
     * This is the cell renderer for our table.
     */
    private class myTableCellRenderer extends DefaultTableCellRenderer {

        /**
         * SVG paths are shown by file name without extension. Until the thread sets a thumbnail,
         * the icon field is shown instead.
         */
        public void setValue(Object value) {
            if ((value != null) && (value instanceof FileImageTracker)) {
                FileImageTracker data = (FileImageTracker)value;

                // if its a complete path to an image, get just the file name
                String name = data.getPath();
                if (name.endsWith(AutoImageTypes)) {
                    name = FileUtils.getFileNameFromPath(name);
                }
                // remove the file extension
                name = FileUtils.getFileNameExtensionRemoved(name);

                // configure for left text alignment
                setHorizontalAlignment(JLabel.LEFT);
                setText(name);

                // if null, configure for empty image
                if (data.getImage() != null) {
                    setIcon(data.getImage());
                } else {
                    setIcon(icon);
                }
            } else {
                setIcon(null);
            }
        }
    }

    /*
     * This is the filename filter for only allowing files the program deems to be images.
     */
    private class ImageFilenameFilter implements FilenameFilter {

        public boolean accept(File pFile, String pName) {
            // allow directories through
            if (new File(pFile, pName).isDirectory()) {
                return (true);
            }
            String type = FileUtils.getExtensionOnly(pName.toLowerCase());
            return ((type.length() > 0) && (AutoImageTypes.indexOf(type) >= 0));
        }
    }

    /*
     * Starts drags from the table.
     */
    private class TableDragGestureListener implements DragGestureListener {

        /**
         * Drags only the first selected row, and only once its thumbnail exists and is not marked
         * bad.
         */
        public void dragGestureRecognized(DragGestureEvent dge) {
            // get the selected preview in the table
            int[] rows = eTable.getSelectedRows();
            FileImageTracker data = (FileImageTracker)eTable.getValueAt(rows[0], 0);
            if (data != null) {
                if (data.isBad()) {
                    return;
                }

                // get the panel in the table we're over
                Rectangle raPath = eTable.getCellRect(rows[0], 0, false);

                // get the offset inside the panel we're dragging and
                // create a new point
                Point p = dge.getDragOrigin();
                // Negates the drag point's offset inside the cell so the drag image stays where
                // the cell was. Example: a cell at (0, 140) dragged from (30, 150) gives (-30,
                // -10).
                Point ptOffset = new Point(-(p.x - raPath.x), -(p.y - raPath.y));

                BufferedImage img = null;
                ImageIcon thumbnail = data.getImage();
                if (thumbnail != null) {
                    img = (BufferedImage)thumbnail.getImage();
                }
                if (img == null) {
                    return;
                }

                // the actual action
                dge.startDrag(Cursor.getDefaultCursor(), img, ptOffset,
                // the transferable
                        new TableTransferable(data),
                        // and the DnD listener
                        null);
            }
        }
    }

    /*
     * A custom Transferable for when we do drags on the table.
     */
    private class TableTransferable implements Transferable {

        /*
         * An internal reference to the FileImageTracker we are holding.
         */
        private FileImageTracker tableTracker;

        /**
         * Constructor for the transferable.
         */
        TableTransferable(FileImageTracker tracker) {
            tableTracker = tracker;
        }

        /**
         * Return the data depending on the requested flavor. Throw an exception if we don't support
         * it.
         * 
         * @param flavor
         *        the flavor to get the data in
         * @return the data in proper form
         * @exception UnsupportedFlavorException
         *            if we don't support the requested flavor
         */
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            // if its not supported, throw exception
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }

            // create a file list with the one file and return it
            List<File> fileList = new ArrayList<File>();
            // The path may be a built-in shape name rather than a file path; it is wrapped as a
            // File either way.
            fileList.add(new File(tableTracker.getPath()));
            return fileList;
        }

        /**
         * Creates the array of valid dataflavors for the transferable.
         * 
         * @return the array of valid data flavors
         */
        public DataFlavor[] getTransferDataFlavors() {
            return (new DataFlavor[] {DataFlavor.javaFileListFlavor});
        }

        /**
         * Returns true if the passed in flavor is supported by this class.
         * 
         * @param flavor
         *        the flavor to check
         * @return true if DataFlavor.javaFileListFlavor
         */
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            if (DataFlavor.javaFileListFlavor.equals(flavor)) {
                return (true);
            }
            return (false);
        }
    }

    /**
     * Drop listener for handling image drops onto the tree.
     */
    class TreeDropTargetListener implements DropTargetListener {

        private Color hilightColor = UIManager.getColor("List.selectionBackground");

        private Stroke stroke = new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);

        public TreeDropTargetListener() {
            // nothing here
        }

        /*
         * The drop action.
         */
        public void drop(DropTargetDropEvent e) {
            try {
                Transferable tr = e.getTransferable();
                if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    e.acceptDrop(DnDConstants.ACTION_COPY);
                    @SuppressWarnings("unchecked")
                    List<File> files = (List<File>)tr.getTransferData(DataFlavor.javaFileListFlavor);
                    // The drop is completed before the category is updated.
                    e.dropComplete(true);

                    // see what category we're over
                    Point pt = e.getLocation();
                    TreePath path = eTree.getClosestPathForLocation(pt.x, pt.y);

                    // update the user category
                    String folder = path.getLastPathComponent().toString();
                    // Each file goes to the category under the drop point, except Favorites.
                    for (File file : files) {
                        // don't allow adding shapes to Favorites
                        if (folder.equals("Favorites"))
                            continue;
                        addToUserCategory(folder, file.getPath());
                    }

                } else {
                    e.rejectDrop();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (UnsupportedFlavorException ufe) {
                ufe.printStackTrace();
            }
            // Repaints the panel to clear the highlight drawn in dragOver.
            categoryPanel.repaint();
        }

        /*
         * Nothing to do when a drag enters.
         */
        public void dragEnter(DropTargetDragEvent e) {
        }

        /*
         * Nothing to do when a drag exits.
         */
        public void dragExit(DropTargetEvent e) {
        }

        /*
         * Check if we are over a user folder and highlight it.
         */
        public void dragOver(DropTargetDragEvent e) {
            Point pt = e.getLocation();
            TreePath path = eTree.getClosestPathForLocation(pt.x, pt.y);
            Rectangle raPath = eTree.getPathBounds(path);
            // Converted to dialog coordinates because the highlight is drawn on the dialog's own
            // graphics.
            raPath = SwingUtilities.convertRectangle(eTree, raPath, ShapesDialog.this);

            // verify which tree path we're over
            boolean overUserFolder = false;
            // get the node under the cursor
            Object last = path.getLastPathComponent();
            for (ShapesNode node : userNodes) {
                if (last.toString().contentEquals(node.mName)) {
                    overUserFolder = true;
                }
            }

            Graphics2D g2 = (Graphics2D)getGraphics();
            // Only Favorites or a user category accepts the drag; repainting the panel first
            // erases the previous highlight.
            if (last.toString().equals("Favorites") || overUserFolder) {
                // clear old
                categoryPanel.paintImmediately(0, 0, categoryPanel.getWidth(), categoryPanel.getHeight());
                Stroke oldStroke = g2.getStroke();
                g2.setStroke(stroke);
                g2.setColor(hilightColor);
                g2.drawRect(raPath.x, raPath.y, raPath.width, raPath.height);
                g2.setStroke(oldStroke);
                e.acceptDrag(e.getDropAction());
            } else {
                // Any other node repaints the tree to clear a leftover highlight and refuses the
                // drag.
                eTree.repaint();
                e.rejectDrag();
            }
            g2.dispose();
        }

        /*
         * Nothing to do when the drop action changes.
         */
        public void dropActionChanged(DropTargetDragEvent e) {
        }
    }

    /**
     * Tree node renderer for indicating folders that we have permission to alter.
     */
    private class UserCellRenderer extends DefaultTreeCellRenderer {

        UserCellRenderer() {
            super();
        }

        /**
         * Colors the names of user folders.
         */
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
            // User categories are matched by display name and drawn in dark gray.
            for (ShapesNode eNode : userNodes) {
                if (node.toString().contentEquals(eNode.mName)) {
                    // set a gray color when drawing the name
                    setForeground(new Color(0x696969));
                }
            }
            return (this);
        }
    };
}
// end class ShapesDialog
