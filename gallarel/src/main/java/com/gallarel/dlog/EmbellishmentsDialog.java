/*
 * Lets the user pick image files from a folder tree of categories, preview them as thumbnails in a
 * one-column table, and hand the chosen paths to AddEmbellishmentAction together with a quantity
 * from 1 to 10. The constructor lays out the dialog. It then scans the root folder, an optional
 * legacy folder and the favorites list from Prefs into CategoryNode objects on a background
 * thread, and installs the tree on the event thread. A tree selection, checkbox toggle or search
 * refills the table with FileImageTracker rows through valueChanged; this stops any running
 * ThumbnailUpdater and starts a new one that loads each row's cached thumbnail. Table selection
 * rebuilds selectedPaths, which getPath exposes to the add, favorite and progress code. When the
 * SearchImageMetadata feature is on, a text search instead runs a ReadImageMetadata that a Swing
 * Timer polls every 100 ms.
 */
package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.InfiniteProgressPanel;
import com.gallarel.framework.ui.SearchAnimation;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddEmbellishmentAction;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileImageTracker;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.ReadImageMetadata;
import com.gallarel.util.Res;
import com.gallarel.util.SearchField;
import com.gallarel.util.SwingWorker;
import com.gallarel.util.SwingWorkerVariant;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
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
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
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
import javax.swing.Timer;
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
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Logger;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

/**
 * The dialog is its own listener in four roles: ActionListener for every button and the search
 * field, FileFilter for listing subfolders, ListSelectionListener for the table, and
 * TreeSelectionListener for the category tree. Both valueChanged overloads are also called
 * directly with a null argument, so code must pick the overload by cast.
 */
public class EmbellishmentsDialog extends JDialog implements ActionListener, FileFilter, ListSelectionListener, TreeSelectionListener
{
    /**
     * Holds CategoryNode objects whose user objects are lists of File; the model stays empty until
     * the background scan in the constructor installs a real root.
     */
    JTree categoryTree;
    /**
     * Single-column table whose cells hold FileImageTracker objects, even though the model reports
     * ImageIcon as the column class.
     */
    JTable table;
    private JSpinner quantitySpinner;
    private JButton closeButton;
    private JButton okButton;
    private JButton applyButton;
    private JButton browseButton;
    private JButton favoriteButton;
    JScrollPane tableScroll;
    private SearchField searchField;
    private JCheckBox searchCategoryOnlyBox;
    /**
     * Lowercased filter text; null or empty means no filter, so the table lists every image of the
     * chosen node without walking subfolders.
     */
    private String searchText = null;
    /**
     * Current background loader for the visible rows; every refill stops the previous one through
     * its own stopRequested flag plus an interrupt before a new one is started.
     */
    ThumbnailUpdater thumbnailUpdater;
    /**
     * Root folder scanned into the tree, built from the ComponentsDir and EmbellishmentsDir
     * resources; the hidden folder shortcut can replace it.
     */
    File embellishmentsDir;
    /**
     * Paths of the selected table rows in ascending row order, rebuilt on every selection change;
     * the browse path replaces it with exactly one entry.
     */
    private ArrayList<String> selectedPaths;
    private ImageFileFilter imageFilter;
    /**
     * Glass pane that covers the dialog while categories load and while embellishments are being
     * added.
     */
    InfiniteProgressPanel progressPanel;
    /**
     * Node whose user-object list mirrors the favorites preference so add and remove can update
     * the tree without a rescan.
     */
    private CategoryNode favoritesNode;
    /**
     * Latest metadata search; a running reader is stopped before another replaces it, and the
     * search timer always reads this field.
     */
    protected ReadImageMetadata metaReader;
    /**
     * Created on the first metadata search and restarted for later ones; it polls metaReader every
     * 100 ms.
     */
    Timer searchTimer;
    /**
     * Set true when a metadata search begins and false by the timer just before it fills the
     * table; the fill loop ends early if it turns true again.
     */
    boolean searchInProgress;
    SearchAnimation searchAnimation;
    /**
     * Number of found files already placed in the table while a metadata search is still running,
     * which is also the next row index to fill.
     */
    int displayedCount = 0;
    /**
     * Worker for the current plain text search; a new search interrupts it if it is still alive.
     */
    private SwingWorker searchWorker;

    /**
     * Extension list matched with indexOf, so a lowercase extension counts as an image when it
     * occurs anywhere in this string; for example "jpg" is found at index 5, while "bmp" gives -1.
     */
    public static final String AutoImageTypes="jpeg,jpg,gif,png";

    static Logger logger = Logger.getLogger(EmbellishmentsDialog.class);

    /**
     * Filled by ResourceInjector in the constructor; it decides only whether the OK button is
     * added to the button row.
     */
    @InjectedResource(key = "EmbellishmentsDialog.showOKButton")
    private boolean showOKButton;

    /**
     * Creates a modal dialog titled with the application name, owned by a new Frame.
     */
    public EmbellishmentsDialog()
    {
        this(new Frame(), Res.get("AppName"), true);
    }

    public EmbellishmentsDialog(Frame owner, String title, boolean modal)
    {
        super(owner, title, modal);
        // Relative path made from two resource strings; the same pair is rebuilt by the hidden
        // folder shortcut and matched by selectTreePath.
        embellishmentsDir = new File(Res.get("ComponentsDir") + File.separator + Res.get("EmbellishmentsDir"));
        imageFilter=new ImageFileFilter();
        selectedPaths = new ArrayList<String>(2);
        try
        {
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

            // Injection must come before showOKButton is read further down, or the field keeps its
            // default false.
            ResourceInjector.get().inject(this);

            EmbellishmentsDialog dialog = this;
            progressPanel = new InfiniteProgressPanel(Res.get("dialog.Embell.WaitMsg"), 14);
            // The progress panel is used as glass pane, so starting it blocks input to the whole
            // dialog.
            dialog.setGlassPane(progressPanel);
            Color headerColor=new Color(230, 230, 230);
            DialogHeaderPanel headerPanel = new DialogHeaderPanel(Res.get("ChooseEmbellishments"), Res.get("dialog.Embell.Header"), new ImageIcon(getClass().getResource("/images/dlg/embellishments.png")));
            // A header whose preferred width is 500 or less is widened to 550 pixels.
            if(headerPanel.getPreferredSize().width<=500)
                headerPanel.setPreferredSize(new Dimension(550, headerPanel.getPreferredSize().height));
            getContentPane().add(headerPanel, BorderLayout.NORTH);

            JPanel centerPanel = new JPanel(new GridBagLayout());

            // The model starts with a null root; setVisible checks for this to tell whether the
            // scan has finished.
            categoryTree = new JTree(new DefaultTreeModel(null));
            categoryTree.setShowsRootHandles(true);
            // The root stays hidden, so its category folders, the legacy node and the Favorites
            // node appear side by side at the top level.
            categoryTree.setRootVisible(false);
            categoryTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            categoryTree.addTreeSelectionListener(this);

            ((DefaultTreeCellRenderer) categoryTree.getCellRenderer()).setClosedIcon(null);
            ((DefaultTreeCellRenderer) categoryTree.getCellRenderer()).setOpenIcon(null);
            ((DefaultTreeCellRenderer) categoryTree.getCellRenderer()).setLeafIcon(null);

            JScrollPane jscroll2=new JScrollPane(categoryTree);
            jscroll2.setPreferredSize(new Dimension(180, 400));

            JPanel categoryPanel=new JPanel(new BorderLayout());
            categoryPanel.add(jscroll2, BorderLayout.CENTER);
            categoryPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), Res.get("dialog.Embell.CatLabel"), TitledBorder.LEFT, TitledBorder.TOP));

            categoryTree.addMouseListener(new MouseAdapter()
            {
                public final void mouseClicked(MouseEvent e)
                {
                    // A click below the last row clears the selection, which refreshes the table
                    // with no node: rows are emptied, or the root is used when search text is
                    // present.
                    if (categoryTree.getRowForLocation(e.getX(), e.getY()) == -1) categoryTree.getSelectionModel().clearSelection();
                }
            });

            GridBagConstraints grid = new GridBagConstraints();
            // The category panel spans grid rows 0 to 3 in the left column, while the preview
            // table, quantity row, search row and checkbox stack in column 1, with the buttons
            // spanning both columns in row 4.
            grid.gridheight = 4;
            grid.fill = GridBagConstraints.BOTH;
            grid.anchor = GridBagConstraints.NORTHEAST;
            grid.weightx = 0.4;
            grid.weighty = 0.5;
            grid.insets = new Insets(10, 10, 0, 0);
            centerPanel.add(categoryPanel, grid);

            //table with icons and text
            table = new JTable(new EmbellishmentTableModel());
            table.setShowGrid(false);
            table.setIntercellSpacing(new Dimension(2, 2));
            table.setTableHeader(null);
            // 70-pixel rows leave room for the thumbnails from getScaledImage, which are scaled to
            // 60 pixels high.
            table.setRowHeight(70);
            ((DefaultTableModel) table.getModel()).setColumnCount(1);
            ((DefaultTableModel) table.getModel()).setRowCount(0);
            table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            // The renderer is keyed on ImageIcon because EmbellishmentTableModel reports that
            // class for every column; it actually receives FileImageTracker values.
            table.setDefaultRenderer(ImageIcon.class, new ThumbnailRenderer());
            // Selection changes go to valueChanged(ListSelectionEvent), which keeps selectedPaths
            // and the enabled state of the buttons in step.
            table.getSelectionModel().addListSelectionListener(this);
            table.setBackground(headerColor);
            table.addMouseListener(new MouseAdapter()
                    {
                        public final void mouseClicked(MouseEvent e)
                        {
                            if (e.getClickCount() == 2)
                            {
                                // The first click of a double-click has already selected the row,
                                // so selectedPaths is filled when the add runs.
                                addSelectedEmbellishments();
                            }
                        }
                    }
            );

            tableScroll = new JScrollPane(table);
            tableScroll.getViewport().setBackground(headerColor);
            // Height 0 leaves the vertical size entirely to the grid weights.
            tableScroll.setPreferredSize(new Dimension(220, 0));

            JPanel tablePanel = new JPanel(new BorderLayout());
            tablePanel.add(tableScroll, BorderLayout.CENTER);
            tablePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), Res.get("Preview"), TitledBorder.LEFT, TitledBorder.TOP));

            grid = new GridBagConstraints();

            grid.fill = GridBagConstraints.BOTH;
            grid.anchor = GridBagConstraints.NORTHWEST;
            grid.weightx = 0.6;
            grid.weighty = 0.5;
            grid.insets = new Insets(10, 0, 10, 10);
            centerPanel.add(tablePanel, grid);

            searchCategoryOnlyBox = new JCheckBox(Res.get("EmbellishmentsDialog.SearchSelectedCatOnly"));
            searchCategoryOnlyBox.setFocusable(false);
            searchCategoryOnlyBox.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    // Toggling the checkbox reruns the refresh so the search scope changes at
                    // once; the cast selects the tree overload.
                    valueChanged((TreeSelectionEvent) null);
                }
            });
            grid = new GridBagConstraints();
            grid.gridx = 1;
            grid.gridy = 3;
            grid.fill = GridBagConstraints.NONE;
            grid.anchor = GridBagConstraints.WEST;
            grid.insets = new Insets(0, 10, 10, 10);
            centerPanel.add(searchCategoryOnlyBox, grid);

            //buttons
            Box buttonBox = Box.createHorizontalBox();

            browseButton = new JButton(Res.get("EmbellishmentsDialog.BrowseOther"));
            browseButton.addActionListener(this);
            browseButton.setFocusable(false);
            buttonBox.add(browseButton);

            favoriteButton = new JButton(Res.get("EmbellishmentsDialog.AddToFavorites"));
            // Stays disabled until the table has a selection; its label switches between add and
            // remove depending on whether the Favorites node is shown.
            favoriteButton.setEnabled(false);
            favoriteButton.addActionListener(this);
            favoriteButton.setFocusable(false);
            favoriteButton.setPreferredSize(new Dimension(184, 29));
            favoriteButton.setMinimumSize(new Dimension(184, 29));

            buttonBox.add(Box.createHorizontalGlue());

            closeButton = new JButton(Res.get("Close"));
            closeButton.addActionListener(this);

            applyButton = new JButton(Res.get("Apply"));
            // Apply and OK are enabled only while at least one table row is selected.
            applyButton.setEnabled(false);
            applyButton.addActionListener(this);

            okButton = new JButton(Res.get("OK"));
            okButton.setEnabled(false);
            okButton.addActionListener(this);

            Utility.equalSizes(new JButton[] { closeButton, applyButton, okButton });

            buttonBox.add(closeButton);
            buttonBox.add(Box.createHorizontalStrut(5));
            buttonBox.add(applyButton);

            if (showOKButton)
            {
                buttonBox.add(Box.createHorizontalStrut(5));
                buttonBox.add(okButton);
            }

            grid = new GridBagConstraints();
            grid.gridx = 0;
            grid.gridy = 4;
            grid.gridwidth = 2;
            grid.fill = GridBagConstraints.HORIZONTAL;
            grid.insets = new Insets(10, 10, 10, 10);
            centerPanel.add(buttonBox, grid);

            Box fieldsBox = Box.createHorizontalBox();
            fieldsBox.add(new JLabel(Res.get("Quantity")));
            fieldsBox.add(Box.createHorizontalStrut(4));
            // Starts at 1 and allows 1 to 10 in steps of 1; setVisible puts it back to 1 each time
            // the dialog is shown.
            quantitySpinner = new JSpinner(new SpinnerNumberModel(1, 1, 10, 1));
            quantitySpinner.setMaximumSize(new Dimension(56, 23));
            fieldsBox.add(quantitySpinner);

            Box searchBox = Box.createHorizontalBox();
            searchField = new SearchField();
            // The search field's action is recognized by its source in actionPerformed, after the
            // checks by action command.
            searchField.addActionListener(this);
            searchBox.add(searchField);
            searchAnimation = new SearchAnimation();
            searchBox.add(Box.createHorizontalStrut(4));
            searchBox.add(searchAnimation);
            searchBox.add(Box.createHorizontalStrut(2));

            grid = new GridBagConstraints();
            grid.gridx = 1;
            grid.gridy = 2;
            grid.fill = GridBagConstraints.HORIZONTAL;
            grid.anchor = GridBagConstraints.WEST;
            grid.insets = new Insets(10, 0, 0, 10);
            centerPanel.add(searchBox, grid);

            fieldsBox.add(Box.createHorizontalGlue());
            fieldsBox.add(favoriteButton);

            grid = new GridBagConstraints();
            grid.gridx = 1;
            grid.gridy = 1;
            grid.fill = GridBagConstraints.HORIZONTAL;
            grid.anchor = GridBagConstraints.WEST;
            grid.insets = new Insets(0, 5, 0, 10);
            centerPanel.add(fieldsBox, grid);

            getContentPane().add(centerPanel, BorderLayout.CENTER);

            Action escapeAction = new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Escape goes through the close button, so it runs the same updater stop and
                    // hide as a click.
                    closeButton.doClick();
                }
            };

            getRootPane().getActionMap().put("close", escapeAction);
            InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            KeyStroke escapeKey =  KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
            inputMap.put(escapeKey, "close");

            pack();

            setLocationRelativeTo(getOwner());

            categoryTree.addKeyListener(new KeyAdapter()
                    {
                        public void keyReleased(KeyEvent e)
                        {
                            // Menu shortcut key plus Shift plus O on the tree opens a folder
                            // chooser to switch the root folder.
                            int cmd = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

                            if (e.getKeyCode() == KeyEvent.VK_O && (e.getModifiers() & cmd) != 0 && (e.getModifiers() & InputEvent.SHIFT_MASK) != 0)
                            {
                                final File home = new File(Res.get("ComponentsDir") + File.separator + Res.get("EmbellishmentsDir"));
                                JFileChooser jfc = new JFileChooser(home.getAbsolutePath());
                                jfc.setMultiSelectionEnabled(false);
                                jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                                jfc.setDialogTitle(Res.get("dialog.Embell.ChooseDir"));
                                jfc.setFileHidingEnabled(true);
                                jfc.setApproveButtonText(Res.get("SelectFolder"));
                                int returnValue = jfc.showOpenDialog(dialog);
                                if (returnValue == JFileChooser.APPROVE_OPTION)
                                {
                                    File file = jfc.getSelectedFile();
                                    //eliminate other directories from chosing as our ROOT folder
                                    if ((file.getName().equals(Res.get("EmbellishmentsDir")) ||  file.getName().equals(Res.get("Embellishments.legacydir"))) && file.getParentFile().getName().equals(Res.get("ComponentsDir")))
                                    {
                                        // The tree is rebuilt here on the event thread, unlike the
                                        // first load, which runs on a background thread.
                                        embellishmentsDir = file;
                                        ArrayList<File> root = new ArrayList<File>();
                                        root.add(embellishmentsDir);
                                        CategoryNode top = new CategoryNode(embellishmentsDir.getName(), root);
                                        populateCategories(top, embellishmentsDir);
                                        // The legacy folder is attached as an extra node only when
                                        // the chosen root is not already the legacy folder.
                                        if (!embellishmentsDir.getName().equals(Res.get("Embellishments.legacydir")))
                                        {
                                            File legacyDir = new File(Res.get("ComponentsDir") + File.separator + Res.get("Embellishments.legacydir"));
                                            if (legacyDir.exists())
                                            {
                                                ArrayList<File> root2 = new ArrayList<File>();
                                                root2.add(legacyDir);
                                                CategoryNode legacy = new CategoryNode(legacyDir.getName(), root2);
                                                dialog.populateCategories(legacy, legacyDir);
                                                top.add(legacy);
                                            }
                                        }

                                        // Favorites are added last, so they form the final
                                        // top-level node, the same as in the first load.
                                        addFavoritesNode(top);
                                        categoryTree.setModel(new DefaultTreeModel(top));
                                    }
                                }
                            }
                        }
                    }
            );

            // Enter activates OK, which stays disabled until rows are selected.
            getRootPane().setDefaultButton(okButton);
        }
        catch (Exception e)
        {
            // A failure while building the UI is reported, and the deferred category load below
            // still runs.
            ErrorHandler.handleError(e);
        }

        // Deferred to the event thread so the progress panel starts after construction, while the
        // slow folder scan runs on its own thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                progressPanel.start();

                Thread thread = new Thread(new Runnable()
                {
                    public void run()
                    {
                        ArrayList<File> root=new ArrayList<File>();
                        root.add(embellishmentsDir);
                        final CategoryNode top=new CategoryNode(embellishmentsDir.getName(), root );
                        // Walks the disk off the event thread; only the finished tree is handed to
                        // Swing below.
                        populateCategories(top, embellishmentsDir);
                        if(!embellishmentsDir.getName().equals(Res.get("Embellishments.legacydir")))
                        {
                            File legacyDir=new File(Res.get("ComponentsDir")+File.separator+Res.get("Embellishments.legacydir"));
                            if(legacyDir.exists())
                            {
                                ArrayList<File> root2=new ArrayList<File>();
                                root2.add(legacyDir);
                                CategoryNode legacy=new CategoryNode(legacyDir.getName(), root2);
                                populateCategories(legacy, legacyDir);                                
                                top.add(legacy);
                            }
                        }

                        addFavoritesNode(top);

                        // The tree is set and the last used folder from the preferences selected
                        // on the event thread, which fills the table through valueChanged.
                        Utility.runOnEdt(new Runnable()
                        {
                            public void run()
                            {
                                categoryTree.setModel(new DefaultTreeModel(top));
                                // Picks the last-used folder from Prefs, so the table opens on the
                                // category the user added from most recently.
                                File prefsDir=FileUtils.validateImageDir(new File(Prefs.getInstance().embellishmentsDir));
                                selectTreePath(prefsDir);
                            }
                        });

                        // The progress panel is kept up for another 500 ms after the event-thread
                        // work is queued; an interrupt just shortens the wait.
                        try
                        {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e)
                        {
                        }

                        progressPanel.stop();
                    }
                });
                thread.start();
            }
        });
    }

    /**
     * Requires at least one entry in selectedPaths, since element 0 supplies the name in the
     * progress text. The real work runs through SwingWorkerVariant off the event thread, and the
     * progress panel is stopped afterwards in doUIUpdateLogic.
     */
    private void addSelectedEmbellishments()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public final void run()
            {
                // Shows the first selected file's name without folder or extension; for example, a
                // path ending in Flowers/Rose.png shows Rose.
                progressPanel.setText(Utility.buildString(Res.get("dialog.Embell.AddingMsg"), FileUtils.getFileNameExtensionRemoved(FileUtils.getFileNameFromPath(getPath()[0]))));
                progressPanel.start();
                SwingWorkerVariant sworker = new SwingWorkerVariant(Builder.mainDialog.getFrame())
                {
                    protected final void doNonUILogic()
                    {
                        AddEmbellishmentAction action = (AddEmbellishmentAction) ActionFactory.getAction(AddEmbellishmentAction.class);
                        // getPath is read again here, when the worker runs, so it uses whatever
                        // selection exists at that moment.
                        action.addEmbellishObject(getPath(), getQuantity());

                        // Only a path containing the EmbellishmentsDir name is remembered as the
                        // last used folder, so files added through the browse dialog from
                        // elsewhere leave the preference unchanged.
                        if (getPath()[0].contains(Res.get("EmbellishmentsDir"))) Prefs.getInstance().embellishmentsDir = getPath()[0];
                    }

                    protected final void doUIUpdateLogic()
                    {
                        // The check avoids stopping a panel that is not showing.
                        if(progressPanel.isVisible())
                        {
                            progressPanel.stop();
                        }
                    }
                };
                sworker.start();
            }
        });
    }

    /**
     * Builds the subtree depth first. A subfolder becomes a child node only when its listing
     * through imageFilter is non-empty. A subfolder whose name matches an existing child, ignoring
     * case, is appended to that child's File list and scanned into it, so one node can stand for
     * several folders. A null or missing folder adds nothing.
     */
    final void populateCategories(CategoryNode parent, File dir)
    {
        if (dir == null || !dir.exists()) return;

        //get only dirs
        final List<File> files = new ArrayList<File>(Arrays.asList(dir.listFiles(this)));
        Iterator<File> iter = files.iterator();
        while (iter.hasNext())
        {
            File folder = iter.next();
            if (folder.listFiles(imageFilter).length > 0)
            {
                if (!parent.hasChildForFile(folder))
                {
                    //create a new category node for this dir
                    ArrayList<File> files1 = new ArrayList<File>();
                    files1.add(folder);
                    CategoryNode newNode = new CategoryNode(folder.getName(), files1);
                    // Recursion fills the new node before it is attached to the parent.
                    populateCategories(newNode, folder);
                    parent.add(newNode);
                }
                else
                {
                    CategoryNode child = parent.findChildByName(folder.getName());
                    // The user object of every CategoryNode built here is an ArrayList of File,
                    // which the cast relies on.
                    ArrayList<File> files1 = (ArrayList<File>)child.getUserObject();
                    files1.add(folder);
                    populateCategories(child, folder);
                }
            }
        }
    }

    /**
     * FileFilter used by populateCategories: true for directories, false for everything else.
     */
    public boolean accept(File pathname)
    {
        if (pathname.isDirectory()) return true;
        else
            return false;
    }

    /**
     * Close, OK and Apply are matched by action command against their localized labels; the search
     * field, browse and favorite buttons are matched by source. Any other event clears the search
     * text and refreshes the table.
     */
    public void actionPerformed(ActionEvent e)
    {
        if (e.getActionCommand().equals(closeButton.getActionCommand()))
        {
            if(thumbnailUpdater!=null)
            {
                // The flag ends the updater's loops and the interrupt wakes it, so it stops
                // loading thumbnails for a hidden dialog.
                thumbnailUpdater.stopRequested=true;
                thumbnailUpdater.interrupt();
            }
            setVisible(false);
        }
        else if (e.getActionCommand().equals(Res.get("OK")))
        {
            // The add is queued with invokeLater, so it runs after the dialog below has been
            // hidden.
            addSelectedEmbellishments();
            if(thumbnailUpdater!=null)
            {
                thumbnailUpdater.stopRequested=true;
                thumbnailUpdater.interrupt();
            }            
            setVisible(false);
        }
        else if (e.getActionCommand().equals(Res.get("Apply")))
        {
            addSelectedEmbellishments();
        }
        else if (e.getSource() == searchField)
        {
            // Starting a new search interrupts the previous worker if it is still running.
            if(searchWorker!=null && searchWorker.isAlive())
            {
                searchWorker.interrupt();
            }
            searchAnimation.start();
            searchWorker=new SwingWorker()
            {
                public final Object construct()
                {
                    // Runs on the worker thread; the lowercased text is what the path filter and
                    // the metadata search compare against.
                    searchText = searchField.getText().toLowerCase();
                    // The table and the search timer are changed on the event thread.
                    Utility.runOnEdt(new Runnable()
                    {
                        public void run()
                        {
                            valueChanged((TreeSelectionEvent) null);
                        }
                    });
                    // The returned 0 is only a placeholder result; finished stops the animation
                    // and drops the worker reference.
                    return 0;
                }

                public final void finished()
                {
                    searchAnimation.stop();
                    searchWorker=null;
                }
            };

            searchWorker.start();
        }
        else if (e.getSource() == browseButton)
        {
            EmbellishmentsDialog _this = this;
            // The thumbnail chooser is modal, so setVisible below returns only after the user
            // closes it.
            ThumbnailChooser dlg = Builder.mainDialog.getDialogManager().getThumbnailChooserDialog(Builder.mainDialog.getFrame(), true);
            dlg.setHeader(Res.get("dialog.thumbnail.embellishment.title"), Res.get("dialog.thumbnail.embellishment.text"),
                    new ImageIcon(_this.getClass().getResource("/images/dlg/embellishments.png")));
            dlg.setLocationRelativeTo(Builder.mainDialog.getFrame());

            dlg.setVisible(true);

            FileImageTracker[] files = dlg.getFiles();
            if (dlg.success && files != null)
            {
                // Clearing the selection fires the list listener, which empties selectedPaths and
                // disables the buttons; the single browsed path is added after that, and only the
                // first chosen file is used.
                table.clearSelection();
                selectedPaths.clear();
                selectedPaths.add(files[0].getPath());
                addSelectedEmbellishments();
            }

        }
        else if (e.getSource() == favoriteButton)
        {
            // paths is a copy, so rows removed in removeFromFavorite, which rebuild selectedPaths
            // through the listener, do not change this loop.
            String[] paths = getPath();
            for (String path : paths)
            {
                if (path != null)
                {
                    // The label set by valueChanged decides the mode: Remove is shown only while
                    // the Favorites node is displayed.
                    if (favoriteButton.getText().equals(Res.get("EmbellishmentsDialog.AddToFavorites")))
                    {
                        addAsFavorite(path);
                    }
                    else
                    {
                        removeFromFavorite(path);
                    }
                }
            }

        }
        else
        {
            searchText = null;
            valueChanged((TreeSelectionEvent) null);
        }
    }

    /**
     * Also called with null by the checkbox, search and clear paths, so the event itself is never
     * read. With metadata search enabled and text present, it hands over to searchMetadata.
     * Otherwise, for example with the checkbox off, "rose" typed and one category selected, the
     * root node is used and every folder under the root's own directories is walked, which
     * excludes the legacy node.
     */
    public void valueChanged(TreeSelectionEvent e)
    {
        if(FeatureMap.getInstance().get("SearchImageMetadata") && searchText!=null && searchText.length()>0)
        {
            //do Metadata search
            searchMetadata();
            return;
        }

        CategoryNode node = (CategoryNode) categoryTree.getLastSelectedPathComponent();
        if (node == null || !searchCategoryOnlyBox.isSelected())
        {
            if (searchText != null && searchText.length() > 0)
                node = (CategoryNode) categoryTree.getModel().getRoot();
        }

        if (node != null)
        {
            // Favorites mode is detected by the node's display name.
            if (node.name.equals(Res.get("EmbellishmentsDialog.Favorites")))
            {
                favoriteButton.setText(Res.get("EmbellishmentsDialog.RemoveFromFavorites"));
            }
            else
            {
                favoriteButton.setText(Res.get("EmbellishmentsDialog.AddToFavorites"));
            }
            int index = 0;
            ((DefaultTableModel) table.getModel()).setRowCount(0);
            if(thumbnailUpdater!=null)
            {
                thumbnailUpdater.stopRequested=true;
                thumbnailUpdater.interrupt();
            }
            List<FileImageTracker> images = new ArrayList<FileImageTracker>();
            // Category nodes hold folders, while the Favorites node holds image files; both kinds
            // are handled below.
            ArrayList<File> files = (ArrayList<File>) node.getUserObject();
            for (File file : files)
            {
                logger.debug("found: " + file);
                if (file.isFile())
                {
                    String ext = FileUtils.getExtensionOnly(file.getName().toLowerCase());
                    if (ext.length() > 0)
                    {
                        if (AutoImageTypes.indexOf(ext) >= 0)
                        {
                            //skip files starting with a dot
                            if (!file.getName().startsWith("."))
                            {
                                images.add(new FileImageTracker(file.getAbsolutePath()));
                            }
                        }
                    }
                }
                else
                {
                    // Plain browsing shows only a folder's own images, while a search descends
                    // into all subfolders.
                    collectImages(file, images, (((searchText != null) && (searchText.length() > 0)) ? true : false));
                }
            }
            FileImageTracker[] array = images.toArray(new FileImageTracker[images.size()]);
            // Sorted by FileImageTracker's own ordering before filtering, so row order does not
            // depend on directory listing order.
            Arrays.sort(array);
            List<FileImageTracker> sortedImages = Arrays.asList(array);

            for (FileImageTracker hfile : sortedImages)
            {
                String path = hfile.getPath();
                // The filter matches the path after the first EmbellishmentsDir name and the
                // separator; with that name E, a path ending in E/Flowers/Rose.png gives
                // Flowers/Rose.png, so "flow" or "rose" both match.
                String short_path = path.substring(path.indexOf(Res.get("EmbellishmentsDir")) + Res.get("EmbellishmentsDir").length() + 1);
                String short_path_l = short_path.toLowerCase();
                if ((searchText == null) || (searchText.length() == 0) || short_path_l.contains(searchText))
                {
                    // Rows are added one at a time as matches are placed, so the table never holds
                    // empty trailing rows.
                    if (index >= table.getRowCount())
                    {
                        ((DefaultTableModel) table.getModel()).setRowCount(index + 1);
                    }
                    table.setValueAt(hfile, index++, 0);
                }
            }
            // After a refill the view returns to the top and a new updater loads thumbnails for
            // the new rows.
            tableScroll.getViewport().setViewPosition(new Point(0, 0));
            thumbnailUpdater = new ThumbnailUpdater();
            thumbnailUpdater.start();
        }
        else
            ((DefaultTableModel) table.getModel()).setRowCount(0);
    }


    /**
     * Rebuilds selectedPaths from the selected rows between the lowest and highest selected index,
     * in ascending order; for example, a selection of rows 0 and 2 yields two paths, skipping row
     * 1. Intermediate drag events are ignored. The three buttons are enabled exactly when
     * something is selected.
     */
    public void valueChanged(ListSelectionEvent e)
    {
        if (e.getValueIsAdjusting()) return;

        selectedPaths.clear();

        ListSelectionModel lsm = (ListSelectionModel) e.getSource();
        if (lsm.isSelectionEmpty())
        {
            okButton.setEnabled(false);
            applyButton.setEnabled(false);
            favoriteButton.setEnabled(false);
        }
        else
        {
            int minIndex = lsm.getMinSelectionIndex();
            int maxIndex = lsm.getMaxSelectionIndex();
            for (int i = minIndex; i <= maxIndex; i++)
            {
                if (lsm.isSelectedIndex(i))
                {
                    FileImageTracker sf = (FileImageTracker) table.getValueAt(i, 0);
                    selectedPaths.add(sf.getPath());
                }
            }
            okButton.setEnabled(true);
            applyButton.setEnabled(true);
            favoriteButton.setEnabled(true);
        }
    }

    /**
     * Uses the same node choice as valueChanged, then starts a ReadImageMetadata for each entry in
     * the node's list with the search words, replacing any running reader. Results reach the table
     * only through searchTimer, which shows one new find per tick and fills the full list when the
     * reader finishes.
     */
    public void searchMetadata()
    {
        CategoryNode node = (CategoryNode) categoryTree.getLastSelectedPathComponent();
        if (node == null || !searchCategoryOnlyBox.isSelected())
        {
            if (searchText != null && searchText.length() > 0)
                node = (CategoryNode) categoryTree.getModel().getRoot();
        }

        if (node != null)
        {
            final List<FileImageTracker> images = new ArrayList<FileImageTracker>();

            if (node.name.equals(Res.get("EmbellishmentsDialog.Favorites")))
            {
                favoriteButton.setText(Res.get("EmbellishmentsDialog.RemoveFromFavorites"));
            }
            else
            {
                favoriteButton.setText(Res.get("EmbellishmentsDialog.AddToFavorites"));
            }
            searchInProgress=true;
            ((DefaultTableModel) table.getModel()).setRowCount(0);
            // Resetting the counter makes the live display start again from row 0 for the new
            // search.
            displayedCount=0;
            if(thumbnailUpdater!=null)
            {
                thumbnailUpdater.stopRequested=true;
                thumbnailUpdater.interrupt();
            }            
            ArrayList<File> files = (ArrayList<File>) node.getUserObject();
            for (File file : files)
            {
                String[] words=null;

                // A null or empty word array starts no reader and leaves the table empty.
                if((words=Utility.toArray(searchText))!=null && words.length>0)
                {
                    if(metaReader==null)
                    {
                        metaReader = new ReadImageMetadata(images, words, file);
                    }
                    else
                    {
                        metaReader.stopSearching();
                        metaReader = new ReadImageMetadata(images, words, file);
                    }
                    metaReader.startSearching();
                    EmbellishmentsDialog _this = this;
                    if(searchTimer==null)
                    {
                        // The listener reads the metaReader field, not a captured reader, so one
                        // timer serves every later search.
                        searchTimer = new Timer(100, new ActionListener()
                        {
                            public final void actionPerformed(ActionEvent e)
                            {
                                if (!metaReader.stillSearching())
                                {
                                    // Once the reader has finished, the timer stops and the whole
                                    // found list is written from row 0, overwriting the rows shown
                                    // while the search was running.
                                    searchTimer.stop();
                                    searchAnimation.stop();
                                    if (metaReader != null)
                                    {
                                        List<FileImageTracker> files = metaReader.getCurrentFoundFiles();
                                        int index = 0;
                                        searchInProgress=false;
                                        // The loop ends early if a newer search has set
                                        // searchInProgress to true again.
                                        for (Iterator<FileImageTracker> iter = files.iterator(); (!searchInProgress && iter.hasNext());)
                                        {
                                            FileImageTracker hfile = iter.next();

                                            if (index >= table.getRowCount())
                                            {
                                                ((DefaultTableModel) table.getModel()).setRowCount(index + 1);
                                            }
                                            table.setValueAt(hfile, index++, 0);
                                        }
                                        tableScroll.getViewport().setViewPosition(new Point(0, 0));
                                        thumbnailUpdater = new ThumbnailUpdater();
                                        thumbnailUpdater.start();
                                    }
                                    return;
                                }

                                //while the search runs, show the next found file
                                if (metaReader != null)
                                {
                                    List<FileImageTracker> files = metaReader.getCurrentFoundFiles();
                                    int num = files.size();
                                    if (num > 0)
                                    {
                                        // At most one new find is shown per tick, so the live view
                                        // grows by up to 10 rows per second.
                                        if (num > displayedCount)
                                        {
                                            FileImageTracker hfile=files.get(displayedCount);
                                            if(displayedCount>=table.getRowCount())
                                            {
                                                ((DefaultTableModel) table.getModel()).setRowCount(displayedCount+1);
                                            }
                                            table.setValueAt(hfile, displayedCount, 0);

                                            try
                                            {
                                                // The thumbnail is loaded here on the event thread,
                                                // because ThumbnailUpdater runs only after the
                                                // search has finished.
                                                hfile.setImage(getScaledImage(hfile.getPath()));
                                                if (hfile.getImage() == null)
                                                {
                                                    hfile.setAsBad(true);
                                                    hfile.setSelected(false);
                                                }
                                                ((AbstractTableModel) table.getModel()).fireTableRowsUpdated(displayedCount, displayedCount);
                                            }
                                            catch (OutOfMemoryError oe)
                                            {
                                                hfile.setAsBad(true);
                                                hfile.setSelected(false);
                                                ((AbstractTableModel) table.getModel()).fireTableRowsUpdated(displayedCount, displayedCount);
                                                ErrorHandler.handleError(oe, Res.get("dialog.Embell.TooBigErr"));
                                            }
                                            displayedCount++;
                                        }
                                    }
                                }
                            }
                        });
                        // The first search starts the timer; later ones restart it, which also
                        // resets its 100 ms delay.
                        _this.searchAnimation.start();
                        _this.searchTimer.start();
                    }
                    else
                    {
                        _this.searchAnimation.start();
                        _this.searchTimer.restart();
                    }
                }
            }
        }
        else
            ((DefaultTableModel) table.getModel()).setRowCount(0);
    }

    /**
     * Adds to images every entry with an accepted extension whose name does not start with a dot,
     * then descends into subdirectories only when recursive is true. A folder that cannot be
     * listed adds nothing.
     */
    private void collectImages(File dir, List<FileImageTracker> images, boolean recursive)
    {
        File[] files = dir.listFiles();
        if (files != null)
        {
            for (int i = 0; i < files.length; i++)
            {
                String ext = FileUtils.getExtensionOnly(files[i].getName().toLowerCase());
                if (ext.length() > 0)
                {
                    if (AutoImageTypes.indexOf(ext) >= 0)
                    {
                        //skip files starting with a dot
                        if (!files[i].getName().startsWith("."))
                        {
                            images.add(new FileImageTracker(files[i].getAbsolutePath()));
                        }
                    }
                }
                if (recursive)
                {
                    if (files[i].isDirectory()) collectImages(files[i], images, recursive);
                }
            }
        }
    }

    /**
     * Reads the favorites preference and keeps only paths that still exist on disk, so deleted
     * files drop out silently; the resulting node is appended to top and becomes the new
     * favoritesNode.
     */
    private void addFavoritesNode(CategoryNode top)
    {
        ArrayList<File> files=new ArrayList<File>();

        String[] favoritePaths=Prefs.getInstance().getPropertyArray("favoriteEmbellishments");
        if(favoritePaths!=null)
        {
            for(int count=0; count<favoritePaths.length;count++)
            {
                File file=new File(favoritePaths[count]);
                if(file.exists()) files.add(file);
            }
        }

        favoritesNode=new CategoryNode(Res.get("EmbellishmentsDialog.Favorites"), files);
        top.add(favoritesNode);
    }

    /**
     * Keeps favorites newest first, with at most 40 entries. For example [a,b,c] plus d grows to
     * four slots, shifts to [a,a,b,c], then writes d at 0 to give [d,a,b,c]. At 40 entries the
     * array is not grown, so the shift drops the last one. A path already present leaves
     * everything unchanged. The shown table is not refreshed here.
     */
    public void addAsFavorite(String path)
    {
        logger.debug("adding: "+path+" to favorites");
        String[] favoritePaths=Prefs.getInstance().getPropertyArray("favoriteEmbellishments");
        String[] newPaths=null;

        if(favoritePaths!=null)
        {
            //is source favorites here, already
            List<String> parr=Arrays.asList(favoritePaths);
            if(parr.contains(path)) return;
            if(favoritePaths.length<40)
            {
                newPaths=new String[favoritePaths.length+1];
                for(int count=favoritePaths.length-1;count>=0;count--) newPaths[count]=favoritePaths[count];
                favoritePaths=newPaths;
            }
            //shift count-1 to count
            for(int count=favoritePaths.length-1;count>0;count--) favoritePaths[count]=favoritePaths[count-1];
        }

        if(favoritePaths==null) favoritePaths=new String[1];

        favoritePaths[0]=path;// always add at the first position
        Prefs.getInstance().setPropertyArray("favoriteEmbellishments", favoritePaths);

        //update our model as well
        List<File> favorites=(ArrayList<File>)favoritesNode.getUserObject();
        favorites.add(0, new File(path));
        // Trims the node's list to the same 40 entries as the preference.
        if(favorites.size()>40) favorites.remove(40);
    }

    /**
     * Expects the path to occur exactly once in a non-null preference, because the new array is
     * one shorter; this holds when the path comes from the Favorites node, whose files were read
     * from that preference. For example, removing b from [a,b,c] stores [a,c], and an empty result
     * removes the property.
     */
    public void removeFromFavorite(String path)
    {
        logger.debug("removing: "+path+" from favorites");
        String[] favoritePaths=Prefs.getInstance().getPropertyArray("favoriteEmbellishments");

        String[] newPaths=new String[favoritePaths.length-1];
        int newcount=0;
        for(int count=0; count<favoritePaths.length;count++)
        {
            if(!favoritePaths[count].equals(path))
            {
                newPaths[newcount]=favoritePaths[count];
                newcount++;
            }
        }

        //newPaths.length may be 0 here...which means emptying out the contents of the pref
        if(newPaths.length>0)
            Prefs.getInstance().setPropertyArray("favoriteEmbellishments", newPaths);
        else
            Prefs.getInstance().removeProperty("favoriteEmbellishments");

        //update the model
        List<File> favorites=(ArrayList<File>)favoritesNode.getUserObject();
        // File equality is by path, so this removes the matching entry from the node's list.
        favorites.remove(new File(path));
        // The lowest selected row is removed on each call, so with several rows selected each loop
        // pass removes the row that is then first in the selection.
        int selectedIndex=table.getSelectedRow();
        ((DefaultTableModel) table.getModel()).removeRow(selectedIndex);
    }
    
    /**
     * Returns a new array, so later selection changes do not alter a result already handed out.
     */
    public String[] getPath()
    {
        return selectedPaths.toArray(new String[selectedPaths.size()]);
    }

    public int getQuantity()
    {
        return ((SpinnerNumberModel) quantitySpinner.getModel()).getNumber().intValue();
    }

    /**
     * Prepares state before super.setVisible, since showing a modal dialog blocks until it is
     * hidden. On show, the last-used folder is selected once the tree exists; otherwise the
     * refresh empties the table, and the quantity goes back to 1. Hiding stops the metadata timer
     * and the animation.
     */
    public void setVisible(boolean b)
    {
        if (b)
        {
            if(categoryTree.getModel().getRoot()!=null)
            {
                File prevImageDir=FileUtils.validateImageDir(new File(Prefs.getInstance().embellishmentsDir));
                selectTreePath(prevImageDir);
            }
            else
                valueChanged(new TreeSelectionEvent(categoryTree,categoryTree.getSelectionPath(), true, null, null));

            if (getQuantity() != 1)
            {
                quantitySpinner.setValue(new Integer(1));
            }
        }
        else
        {
            if(searchTimer!=null)
            {
                searchTimer.stop();
            }
            if(searchAnimation!=null)
            {
                searchAnimation.stop();
            }
        }
        super.setVisible(b);
    }

    /**
     * Splits the path on either slash, keeps the trailing components up to and including the one
     * equal to EmbellishmentsDir, and looks up that name chain in the tree. For example, a path
     * ending in E/Flowers/Roses with E as that name gives [E, Flowers, Roses]. If no component
     * matches, the whole path is used. When no tree path is found, the selection stays unchanged.
     */
    private void selectTreePath(File dir)
    {
        final String path=dir.getAbsolutePath();
        String[] pathElements=path.split("\\\\|/");
        List<String> items=new ArrayList<String>();
        for(int i=pathElements.length-1; i>=0;i--)
        {
            items.add(pathElements[i]);
            if(pathElements[i].contentEquals(Res.get("EmbellishmentsDir"))) break;
        }

        Collections.reverse(items);
        logger.debug(items);

        TreePath tp = Utility.findTreePathByName(categoryTree, items.toArray(new String[0]));

        if(tp!=null)
            categoryTree.setSelectionPath(tp);
    }

    /**
     * Caches each thumbnail beside its image as the file name plus ".thumb". A missing cache is
     * built with ImageToolKit.getThumbnail(file, 80, 60) and saved, and a failed save is only
     * logged. An existing cache is loaded and scaled to 60 by 60. Any failure is reported with a
     * message for that file, and null is returned, which callers treat as a bad image.
     */
    public ImageIcon getScaledImage(String file)
    {
        ImageIcon icon = null;
        File thumbfile = null;

        try
        {
            thumbfile = new File(file + ".thumb");
            if (!thumbfile.exists())
            {
                BufferedImage image = ImageToolKit.getThumbnail(file, 80, 60);
                if (image != null)
                {
                    icon = new ImageIcon(image);
                }
                try
                {
                    ImageToolKit.saveThumbnail(thumbfile.getAbsolutePath(), image);
                }
                catch (IOException e)
                {
                    //only logged
                    ErrorHandler.logError(e);
                }
            }
            else
            {
                BufferedImage image = ImageToolKit.loadImage(thumbfile.toURI().toURL());
                BufferedImage scaled = ImageToolKit.scaleImage(image, 60, 60, true);
                icon = new ImageIcon(scaled);
                scaled.flush();
            }
        }
        catch (IIOException e)
        {
            ErrorHandler.handleError(e, Utility.buildString(Res.get("dialog.Embell.UnsupportedErr"), FileUtils.getFileNameFromPath(file)), this);
        }
        catch (IOException e)
        {
            ErrorHandler.handleError(e);
        }
        catch (NullPointerException e)
        {
            ErrorHandler.handleError(e, Utility.buildString(Res.get("dialog.Embell.BadImageErr"), FileUtils.getFileNameFromPath(file)), this);
        }
        catch (Throwable e)
        {
            ErrorHandler.handleError(e, Utility.buildString(Res.get("dialog.Embell.CantLoadErr"), FileUtils.getFileNameFromPath(file)), this);
        }

        return icon;
    }

    //------------------------------------------------------------------------
    final class CategoryNode extends DefaultMutableTreeNode
    {
        /**
         * Display name, also used for the case-insensitive child lookups; the user object from the
         * constructor is the node's list of File.
         */
        private String name;

        public CategoryNode(String nm, Object ob)
        {
            super(ob);
            name=nm;
            // A folder named "1-Designer Embellishments" is shown as "Purchased"; later lookups
            // compare against this display name.
            if(name.contentEquals("1-Designer Embellishments")) name="Purchased";
        }

        public final String toString()
        {
            return name;
        }

        /**
         * Returns the first child whose display name equals name, ignoring case, or null when
         * there is none.
         */
        public final CategoryNode findChildByName(String name)
        {
            if (getChildCount() > 0)
            {
                Iterator iter = children.iterator();
                while (iter.hasNext())
                {
                    CategoryNode node = (CategoryNode) iter.next();
                    String nodename = node.toString();
                    if (nodename.compareToIgnoreCase(name) == 0) return node;
                }
            }
            return null;
        }

        /**
         * True when some child's display name equals the folder's name, ignoring case;
         * populateCategories uses it to merge folders into one node.
         */
        public final boolean hasChildForFile(File dir)
        {
            if (getChildCount() > 0)
            {
                Iterator iter = children.iterator();
                while (iter.hasNext())
                {
                    CategoryNode node = (CategoryNode) iter.next();
                    String nodename = node.toString();
                    if (nodename.compareToIgnoreCase(dir.getName()) == 0) return true;
                }
            }
            return false;
        }
    }

    /**
     * Cells are read-only, and every column reports ImageIcon so that ThumbnailRenderer draws
     * them.
     */
    final class EmbellishmentTableModel extends DefaultTableModel
    {
        public final boolean isCellEditable(int row, int column)
        {
            return false;
        }

        public final Class<?> getColumnClass(int columnIndex)
        {
            return ImageIcon.class;
        }
    }

    /**
     * Used by populateCategories to check whether a folder has any accepted entries. accept
     * returns true whenever its directory argument is a directory; otherwise it checks that
     * argument's extension against AutoImageTypes.
     */
    final class ImageFileFilter implements FilenameFilter
    {
        public final boolean accept(File dir, String name)
        {
            //check extension here
            if(dir.isDirectory()) return true;
            else
            {
                String ext=FileUtils.getExtensionOnly(dir.getName().toLowerCase());
                if(ext.length()>0)
                {
                    if(AutoImageTypes.indexOf(ext)>=0)
                    {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    //update all thumbnails
    final class ThumbnailUpdater extends Thread
    {
        /**
         * Kept so the loop reads the table through the enclosing dialog.
         */
        private EmbellishmentsDialog dialog;
        /**
         * Set by the close, OK and refresh paths to stop this updater. Each updater has its own
         * flag, so a new one cannot clear the request that stops the old one.
         */
        private volatile boolean stopRequested = false;

        ThumbnailUpdater()
        {
            dialog = EmbellishmentsDialog.this;
        }

        /**
         * Walks every cell row by row on this thread. For each FileImageTracker it stores the
         * thumbnail from getScaledImage and fires a row update so the renderer shows it. The row
         * count is taken once at the start, and the loop ends as soon as stopRequested is set.
         */
        public final void run()
        {
            logger.debug("UpdateThumbnailThread is running...");

            try
            {
                int colcount = dialog.table.getColumnCount();
                int rowcount = dialog.table.getRowCount();

                for (int i = 0; i < rowcount && !stopRequested; i++)
                {
                    for (int j = 0; j < colcount && !stopRequested; j++)
                    {
                        Object ob = null;
                        try
                        {
                            ob = dialog.table.getValueAt(i, j);
                        }
                        catch (Throwable e)
                        {
                            // An error while the table has fewer rows than at the start means it
                            // was refilled, so the walk stops instead of reading rows that were
                            // replaced.
                            if(dialog.table.getRowCount()<rowcount)
                            {
                                stopRequested=true;
                            }
                            ErrorHandler.logError(e);
                        }
                        if ((ob != null) && (ob instanceof FileImageTracker))
                        {
                            FileImageTracker sfile = (FileImageTracker) ob;
                            if(logger.isDebugEnabled())logger.debug("Loading image: " + sfile.getPath());
                            try
                            {
                                sfile.setImage(getScaledImage(sfile.getPath()));
                                // A row without a thumbnail is marked bad and deselected on its
                                // tracker.
                                if (sfile.getImage() == null)
                                {
                                    sfile.setAsBad(true);
                                    sfile.setSelected(false);
                                }
                                ((AbstractTableModel) dialog.table.getModel()).fireTableRowsUpdated(i, i);
                            }
                            catch (OutOfMemoryError oe)
                            {
                                sfile.setAsBad(true);
                                sfile.setSelected(false);
                                ((AbstractTableModel) dialog.table.getModel()).fireTableRowsUpdated(i, i);
                                ErrorHandler.handleError(oe, Res.get("dialog.Embell.TooBigErr"));
                            }
                        }
                    }
                }
            }
            catch (IndexOutOfBoundsException e)
            { //asynchronous model change may trash this (e.g. searching)
            }
            logger.debug("UpdateThumbnailThread has ended.");
        }
    }

    /**
     * Draws a cell as the file name without folder or extension, for example Rose for a path
     * ending in Flowers/Rose.png, next to the tracker's loaded thumbnail. The icon stays empty
     * until the updater or the search timer has set an image.
     */
    final class ThumbnailRenderer extends DefaultTableCellRenderer
    {
        private EmbellishmentsDialog dialog;

        ThumbnailRenderer()
        {
            dialog = EmbellishmentsDialog.this;
        }

        public final void setValue(Object obj)
        {
            // Empty rows and non-tracker values get no icon.
            if ((obj == null) || !(obj instanceof FileImageTracker))
            {
                setIcon(null);
            }
            else
            {
                FileImageTracker sf = (FileImageTracker) obj;

                String file = sf.getPath();
                file = FileUtils.getFileNameFromPath(file);
                file = FileUtils.getFileNameExtensionRemoved(file);
                setHorizontalAlignment(SwingConstants.LEFT);

                setText(file);

                if (sf.getImage() == null)
                {
                    setIcon(null);
                }
                else
                {
                    setIcon(sf.getImage());
                }
            }
        }
    }
}
