/*
 * Builds the shared panels of an album properties dialog: a navigation bar chooser, a page
 * transition picker, a disc type choice, an intro video chooser and a project info panel. Each
 * panel is filled from the current project, which it reaches through Builder.mainDialog.
 * Subclasses implement initComponents, which the constructor runs, and lay out whichever setup
 * methods they call. Choosing a tree leaf loads that bar's PNG images onto a row of buttons and
 * repaints the preview; pressing OK checks that choice and sets OPTION before the dialog hides.
 * The caller then reads the getters and calls saveProjectInfo, which may copy the intro video into
 * the project folder.
 */
package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileComparator;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.QuickTimeUtils;
import com.gallarel.util.Res;
import com.gallarel.util.StartVideo;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The dialog is its own ActionListener for its OK and Cancel buttons, so okButton must exist
 * before any action arrives, because actionPerformed reads its action command.
 */
public abstract class AlbumPropertiesDialog extends FadeDialog implements ActionListener {

    /** common ui components - protected so derived classes can access */
    protected JScrollPane viewerScrollPane;
    protected JButton cancelButton;
    protected JButton okButton;

    protected JPanel viewerPanel;
    protected JPanel transitionPanel;
    protected JPanel discTypePanel;
    protected JPanel projInfoPanel;

    protected JTree navigationTree;
    /**
     * Written only by getNavPathSelected: it holds the full folder path of the chosen leaf, or
     * null when nothing or a non-leaf node is selected.
     */
    protected String navPath = null;
    /**
     * Becomes true the first time getNavPathSelected runs, which happens on every tree selection
     * event, and is never reset in this class.
     */
    protected boolean navPathChanged = false;

    protected JLabel viewerNavLbl;
    protected JPanel navUiPanel;

    protected JComboBox transitionCombo;
    protected boolean transitionChanged = false;

    protected JButton hotBtn;
    protected JButton histBackBtn;
    protected JButton backBtn;
    protected JButton fwdBtn;
    protected JButton histFwdBtn;
    protected JButton musicBtn;
    protected ImageIcon hotIcon = null;
    protected ImageIcon histBackIcon = null;
    protected ImageIcon backIcon = null;
    protected ImageIcon fwdIcon = null;
    protected ImageIcon histFwdIcon = null;
    protected ImageIcon musicIcon = null;
    /**
     * Background image of the navigation bar preview, drawn by navUiPanel's paintComponent; null
     * leaves the preview empty.
     */
    protected ImageIcon navBar = null;

    /** disc type components */
    protected JRadioButton cdRadioBtn;
    protected JRadioButton dvdRadioBtn;
    protected JRadioButton dvdRomRadioBtn;

    /** components used to hold the user entries */
    protected JTextField authorFld;
    protected JTextField titleFld;
    protected JTextField dateFld;
    protected JTextArea notesFld;

    /** intro/first play video related components */
    protected JPanel videoPanel;
    protected JCheckBox videoCheckBox = new JCheckBox();
    protected JLabel introVidLbl = new JLabel();
    protected JTextField videoFilename = new JTextField();
    protected JButton videoFileBrowseBtn = new JButton();
    protected JButton videoPreviewBtn = new JButton();
    protected boolean videoStart = false;
    /**
     * Starts true so a fresh dialog treats any chosen file as new; setupIntroVideoPanel clears it
     * when a saved filename is loaded, and each browse sets it again.
     */
    protected boolean videoFileChanged = true;

    protected Toolkit toolkit;

    public static final int CANCEL_OPTION = 0;
    public static final int OK_OPTION = 1;

    /**
     * Stays CANCEL_OPTION unless actionPerformed accepts an OK press.
     */
    public int OPTION = CANCEL_OPTION;

    /**
     * Uses a new, hidden Frame as owner and builds a non-modal dialog titled with the application
     * name.
     */
    public AlbumPropertiesDialog() {
        this(new Frame(), Res.get("AppName"), false);
    }

    public AlbumPropertiesDialog(Frame pFrame, String pTitle, boolean pModal) {
        super(pFrame, pTitle, pModal);
        // The toolkit must be set before initComponents, because setupNavPanel reaches loadIcon
        // through updateNavPanel and setupIcons, and loadIcon uses it.
        toolkit = Toolkit.getDefaultToolkit();
        // initComponents runs inside the superclass constructor, before any subclass field
        // initializers, so subclass fields set in their declarations are not yet assigned when it
        // runs.
        try {
            initComponents();
        } catch (Throwable t) {
            // Any failure during setup goes to ErrorHandler instead of propagating, so the
            // constructor still returns a dialog, possibly with panels only partly built.
            ErrorHandler.handleError(t);
        }
    }

    /**
     * Creates and lays out the dialog's content, normally by calling the setup methods below;
     * setupNavPanel has to run before the tree and icon methods are used.
     */
    protected abstract void initComponents() throws Exception;

    /** set the entries in the navigation tree based on the folder names in the Navigation folder*/
    void buildNavList() {
        // The tree has two levels: one node per folder under the navigation directory, and under
        // it one leaf per subfolder. A folder is skipped when listFiles gives null or nothing.
        DefaultMutableTreeNode r, p;
        r = (DefaultMutableTreeNode) ((DefaultTreeModel) navigationTree.getModel()).getRoot();
        // Clearing the root first lets the list be rebuilt without duplicating entries.
        r.removeAllChildren();

        File topDir = new File(Res.get("ComponentsDir") + File.separator + Res.get("Dir_Navigation"));
        if (topDir.exists()) {
            File[] dirs = topDir.listFiles();
            // Sorting applies only to the top-level folders; subfolders appear in the order
            // listFiles returns them.
            Arrays.sort(dirs, FileComparator.INSTANCE);
            File[] files;
            for (int i = 0; i < dirs.length; i++) {
                if (dirs[i].isDirectory()) {
                    files = dirs[i].listFiles();
                    if (files != null && files.length > 0) {
                        p = new DefaultMutableTreeNode(dirs[i].getName());
                        r.add(p);
                        for (int j = 0; j < files.length; j++) {
                            if (files[j].isDirectory()) {
                                p.add(new DefaultMutableTreeNode(files[j].getName()));
                            }
                        }
                    }
                }
            }
        }
        ((DefaultTreeModel) navigationTree.getModel()).nodeStructureChanged(r);
    }

    /** setup the navigation panel with the current project navigation selection, if set, else select the first one in the list **/
    public void setupNavPanel() throws Exception {
        // Each call creates fresh components, replacing any built earlier, so the tree and buttons
        // used by the other methods come from the latest call.
        viewerScrollPane = new JScrollPane();
        viewerPanel = new JPanel();
        viewerNavLbl = new JLabel();
        navigationTree = new JTree();
        viewerNavLbl = new JLabel();
        hotBtn = new JButton();
        histBackBtn = new JButton();
        backBtn = new JButton();
        fwdBtn = new JButton();
        histFwdBtn = new JButton();
        musicBtn = new JButton();

        // Needs navigationTree to exist, since it fills that tree's model.
        buildNavList();

        /** enable navigation tree */
        navigationTree.setVisibleRowCount(12);
        navigationTree.setRootVisible(false);
        navigationTree.setShowsRootHandles(true);
        navigationTree.setExpandsSelectedPaths(true);
        navigationTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        ((DefaultTreeCellRenderer) navigationTree.getCellRenderer()).setLeafIcon(null);

        // get the current project navigation bar value, otherwise select the first one in the list by default
        String navBarName = null;
        // Restores the project's saved bar by matching node labels in depth-first order and taking
        // the first match, so a name that appears under two folders selects the first one found.
        if (Builder.mainDialog != null) {
            navBarName = Builder.mainDialog.getCommander().project.getPropertyValue("NavBar");
            if (navBarName != null) {
                DefaultMutableTreeNode root = (DefaultMutableTreeNode) ((DefaultTreeModel) navigationTree.getModel()).getRoot();
                for (java.util.Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements();) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
                    if (node.toString().equals(navBarName)) {
                        TreePath path = new TreePath(node.getPath());
                        navigationTree.setSelectionPath(path);
                        break;
                    }
                }
            }
        }

        // Used with no saved value or no main dialog. The root is hidden, so row 0 is the first
        // folder; expanding it makes row 1 its first leaf. Example: folders A(x, y) and B give
        // rows A, x, y, B, and x is selected. A saved name that matches no node selects nothing.
        if (navBarName == null) {
            navigationTree.expandRow(0);
            navigationTree.setSelectionRow(1);
        }

        // The listener is added after the initial selection, so restoring the saved bar fires no
        // navigationValueChanged and leaves navPath and navPathChanged untouched until the user
        // picks.
        navigationTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                navigationValueChanged(e);
            }
        });

        // setup the navigation icon panel
        viewerPanel.setLayout(new GridBagLayout());
        viewerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        viewerPanel.setOpaque(false);
        viewerNavLbl.setText(Res.get("NavSelectLbl"));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 0, 10, 0);
        viewerPanel.add(viewerNavLbl, gridBagConstraints);
        viewerScrollPane.add(navigationTree);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = .5;
        gridBagConstraints.weighty = .5;
        gridBagConstraints.insets = new Insets(0, 0, 10, 0);
        viewerPanel.add(viewerScrollPane, gridBagConstraints);

        navUiPanel = new JPanel() {
            // Only the base image is painted and super is not called; the panel is non-opaque, so
            // its parent shows through where the image does not cover.
            public void paintComponent(Graphics g) {
                if (navBar != null) {
                    g.drawImage(navBar.getImage(), 0, 0, null);
                }
            }
        };

        // With no layout manager the six buttons keep their absolute bounds, laid end to end:
        // 0–55, 55–85, 85–145, 145–205, 205–237, 237–292 pixels.
        navUiPanel.setLayout(null);
        navUiPanel.setOpaque(false);
        navUiPanel.setFocusable(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        // Internal padding of 292 by 50 gives the panel room for the full 292-pixel button row in
        // the GridBag layout.
        gridBagConstraints.ipadx = 292;
        gridBagConstraints.ipady = 50;
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        viewerPanel.add(navUiPanel, gridBagConstraints);

        hotBtn.setBorder(null);
        hotBtn.setOpaque(false);
        hotBtn.setContentAreaFilled(false);
        hotBtn.setBorderPainted(false);
        hotBtn.setFocusPainted(false);
        hotBtn.setFocusable(false);
        hotBtn.setBounds(new Rectangle(0, 0, 55, 60));

        histBackBtn.setBorder(null);
        histBackBtn.setOpaque(false);
        histBackBtn.setContentAreaFilled(false);
        histBackBtn.setBorderPainted(false);
        histBackBtn.setFocusPainted(false);
        histBackBtn.setFocusable(false);
        histBackBtn.setBounds(55, 0, 30, 60);

        backBtn.setBorder(null);
        backBtn.setOpaque(false);
        backBtn.setContentAreaFilled(false);
        backBtn.setBorderPainted(false);
        backBtn.setFocusPainted(false);
        backBtn.setFocusable(false);
        backBtn.setBounds(new Rectangle(85, 0, 60, 60));

        fwdBtn.setBorder(null);
        fwdBtn.setOpaque(false);
        fwdBtn.setContentAreaFilled(false);
        fwdBtn.setBorderPainted(false);
        fwdBtn.setFocusPainted(false);
        fwdBtn.setFocusable(false);
        fwdBtn.setBounds(new Rectangle(145, 0, 60, 60));

        histFwdBtn.setBorder(null);
        histFwdBtn.setOpaque(false);
        histFwdBtn.setContentAreaFilled(false);
        histFwdBtn.setBorderPainted(false);
        histFwdBtn.setFocusPainted(false);
        histFwdBtn.setFocusable(false);
        histFwdBtn.setBounds(new Rectangle(205, 0, 32, 60));

        musicBtn.setBorder(null);
        musicBtn.setOpaque(false);
        musicBtn.setContentAreaFilled(false);
        musicBtn.setBorderPainted(false);
        musicBtn.setFocusPainted(false);
        musicBtn.setFocusable(false);
        musicBtn.setBounds(new Rectangle(237, 0, 55, 60));

        navUiPanel.add(hotBtn);
        navUiPanel.add(histBackBtn);
        navUiPanel.add(backBtn);
        navUiPanel.add(fwdBtn);
        navUiPanel.add(histFwdBtn);
        navUiPanel.add(musicBtn);

        // Placing the tree in the viewport makes it the scrolled view of viewerScrollPane.
        viewerScrollPane.getViewport().add(navigationTree);

        // Shows the icons for the initial selection without going through getNavPathSelected, so
        // the change flag stays false.
        updateNavPanel();
    }

    /** update the icons on the navigation panel based on the current navigation tree selection  **/
    private void updateNavPanel() {
        // Same path rule as getNavPathSelected, but with no effect on navPath or navPathChanged.
        TreePath tPath = navigationTree.getSelectionPath();
        if (tPath != null) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) tPath.getLastPathComponent();
            String path = null;
            if (n.isLeaf()) {
                // Example: leaf "Blue" under folder "Classic" gives
                // ComponentsDir/Dir_Navigation/Classic/Blue, joined with the platform separator.
                String parPath = new String(n.getParent().toString() + File.separator + n.toString());
                path = Res.get("ComponentsDir") + File.separator + Res.get("Dir_Navigation") + File.separator + parPath;
            }
            // A non-leaf selection passes null, which clears all icons and collapses the buttons
            // to zero height.
            setupIcons(path);
            navUiPanel.repaint();

        }
    }

    /** called when the navigation tree value is changed **/
    void navigationValueChanged(TreeSelectionEvent e) {
        // Shows the wait cursor while up to seven images load from disk.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        setupIcons(getNavPathSelected());
        setCursor(Cursor.getDefaultCursor());
        navUiPanel.repaint();
    }

    /* return whether the navigation entries have been changed */
    public boolean isNavPathChanged() {
        return navPathChanged;
    }

    /* return whether the transition panel entries have been changed */
    public boolean isTransitionChanged() {
        return transitionChanged;
    }

    /**
     * return the index of the transition selected
     */
    public int getTransitionIndex() {
        // Returns -1 when the combo has no selection.
        return transitionCombo.getSelectedIndex();
    }

    /* return the file path to the navigation icon path */
    public String getNavPath() {
        return navPath;
    }

    /* return the selected nav path */
    public String getNavPathSelected() {
        String path = null;
        TreePath tPath = navigationTree.getSelectionPath();
        if (tPath != null) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) tPath.getLastPathComponent();
            if (n.isLeaf()) {
                String parPath = new String(n.getParent().toString() + File.separator + n.toString());
                path = Res.get("ComponentsDir") + File.separator + Res.get("Dir_Navigation") + File.separator + parPath;
            }
        }
        navPath = path;
        navPathChanged = true;
        return path;
    }

    /* show the navigation icons */
    void setupIcons(String dir) {

        // Everything is cleared first, so a null dir, or a load that fails, leaves no icons from
        // the previous bar.
        hotIcon = null;
        histBackIcon = null;
        backIcon = null;
        fwdIcon = null;
        histFwdIcon = null;
        musicIcon = null;
        navBar = null;

        if (dir != null) {
            // Every bar folder is expected to hold these fixed file names: six button images plus
            // base.png for the background.
            hotIcon = loadIcon(dir + File.separator + "hotspot1.png");
            histBackIcon = loadIcon(dir + File.separator + "histback1.png");
            backIcon = loadIcon(dir + File.separator + "back1.png");
            fwdIcon = loadIcon(dir + File.separator + "fwd1.png");
            histFwdIcon = loadIcon(dir + File.separator + "histfwd1.png");
            musicIcon = loadIcon(dir + File.separator + "music1.png");

            navBar = loadIcon(dir + File.separator + "base.png");
        }

        hotBtn.setIcon(hotIcon);
        histBackBtn.setIcon(histBackIcon);
        backBtn.setIcon(backIcon);
        fwdBtn.setIcon(fwdIcon);
        histFwdBtn.setIcon(histFwdIcon);
        musicBtn.setIcon(musicIcon);

        if (dir != null) {
            // Button widths keep the slot widths set in setupNavPanel; only the height follows
            // each loaded icon.
            hotBtn.setSize(hotBtn.getWidth(), hotIcon.getIconHeight());
            histBackBtn.setSize(histBackBtn.getWidth(), histBackIcon.getIconHeight());
            backBtn.setSize(backBtn.getWidth(), backIcon.getIconHeight());
            fwdBtn.setSize(fwdBtn.getWidth(), fwdIcon.getIconHeight());
            histFwdBtn.setSize(histFwdBtn.getWidth(), histFwdIcon.getIconHeight());
            musicBtn.setSize(musicBtn.getWidth(), musicIcon.getIconHeight());
        } else { // reset to 0 height for invisible empty buttons
            hotBtn.setSize(hotBtn.getWidth(), 0);
            histBackBtn.setSize(histBackBtn.getWidth(), 0);
            backBtn.setSize(backBtn.getWidth(), 0);
            fwdBtn.setSize(fwdBtn.getWidth(), 0);
            histFwdBtn.setSize(histFwdBtn.getWidth(), 0);
            musicBtn.setSize(musicBtn.getWidth(), 0);
        }

    }

    /* load an ImageIcon from the given filename */
    public ImageIcon loadIcon(String iconName) {
        ImageIcon icon = null;
        try {
            // An exception here is reported with the icon path appended to the NavIconError text,
            // and null is returned.
            icon = new ImageIcon(toolkit.createImage(iconName));
        } catch (Exception e) {
            ErrorHandler.handleError(e, Res.get("NavIconError") + iconName);
        }
        return icon;
    }

    /** setup transition panel */
    public void setupTransitionPanel() throws Exception {

        transitionPanel = new JPanel();
        transitionPanel.setLayout(new GridBagLayout());
        transitionPanel.setOpaque(false);

        JLabel infoLbl = new JLabel(Res.get("TransitionCaptLbl"));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(20, 10, 10, 10);
        transitionPanel.add(infoLbl, gridBagConstraints);

        JLabel transitionLbl = new JLabel();
        transitionLbl.setText(Res.get("TransitionLbl"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new Insets(22, 10, 0, 5);
        transitionPanel.add(transitionLbl, gridBagConstraints);

        transitionCombo = new JComboBox(Utility.toArray(Res.get("Transitions")));
        transitionCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Any action event from the combo sets the flag; nothing here clears it.
                transitionChanged = true;
            }
        });
        transitionCombo.setOpaque(false);
        transitionCombo.setRequestFocusEnabled(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(20, 0, 0, 10);
        transitionPanel.add(transitionCombo, gridBagConstraints);

        // if we are on a page, use its chapter
        ProjectComponent pc = Builder.mainDialog.getProjTree().getSelectedNode().getNodeComponent();
        // Pages take the transition stored on their parent chapter, so the picker edits the
        // chapter value.
        if (pc instanceof Page)
		    pc = pc.getParent();

        // get the value from the current chapter
        int index = pc.getPropertyValueInt("pageTransition");
        // The stored index must be between -1 and the item count minus one, otherwise
        // JComboBox.setSelectedIndex throws IllegalArgumentException.
        transitionCombo.setSelectedIndex(index);
    }

    /** setup panel for intro/first play video selection */
    public void setupIntroVideoPanel() {
        videoPanel = new JPanel();
        videoPanel.setLayout(new GridBagLayout());

        videoCheckBox.setText(Res.get("AlbumPropertiesDialog.PlayIntroVideoBeforeFirstPage"));
        videoCheckBox.setFocusable(false);
        // Keeps videoStart and the filename field's enabled state in step with the box when the
        // user clicks it.
        videoCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (videoCheckBox.isSelected()) {
                    videoStart = true;
                    videoFilename.setEnabled(true);
                } else {
                    videoStart = false;
                    videoFilename.setEnabled(false);
                }
            }
        });

        introVidLbl.setForeground(Color.black);
        introVidLbl.setText(Res.get("AlbumPropertiesDialog.IntroVideo"));

        // setup browse button
        videoFileBrowseBtn.setIcon(new ImageIcon(this.getClass().getResource("/images/open.gif")));
        videoFileBrowseBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                videoFileBrowseBtn_actionPerformed(e);
            }
        });

        // set up the preview button
        videoPreviewBtn.setText(Res.get("AlbumPropertiesDialog.Preview"));
        videoPreviewBtn.setFocusable(false);
        videoPreviewBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                videoPreviewBtn_actionPerformed(e);
            }
        });

        // set up the filename field
        videoFilename.setEditable(false);
        videoFilename.setHighlighter(null);
        videoFilename.setBackground(UIManager.getColor("control"));

        // layout the controls
        videoPanel.add(videoCheckBox, new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 4, 6, 6), 0, 0));
        videoPanel.add(introVidLbl, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 6, 2, 2), 0, 0));
        videoPanel.add(videoFilename, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 6, 2, 0), 0, 0));
        videoPanel.add(videoFileBrowseBtn, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 8), 0, 0));
        videoPanel.add(videoPreviewBtn, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 6), 0, 0));

        Project project = Builder.mainDialog.getCommander().project;
        // Both values come from the saved project: the on flag and the original source path, not
        // the copied file name.
        videoCheckBox.setSelected(project.getPropertyValueBoolean("firstVideo"));
        videoFilename.setText(project.getPropertyValue("firstPlayOrigFilename"));

        // a filename loaded from the saved project is not a change
        if (videoFilename.getText().length() > 0) videoFileChanged = false;
    }

    /** setup disc type panel **/
    public void setupDiscTypePanel() {
        discTypePanel = new JPanel();
        discTypePanel.setLayout(new GridBagLayout());
        discTypePanel.setOpaque(false);

        // The application name replaces the {0} placeholder in the caption text.
        JLabel infoLbl = new JLabel(MessageFormat.format(Res.get("DiscTypeCaptLbl"), new Object[]{Res.get("AppName")}));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(20, 10, 10, 10);
        discTypePanel.add(infoLbl, gridBagConstraints);

        JLabel typeLbl = new JLabel();
        typeLbl.setText(Res.get("DiscTypeLbl"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new Insets(22, 10, 0, 5);
        discTypePanel.add(typeLbl, gridBagConstraints);

        // The group allows only one of the three buttons to be selected at a time.
        ButtonGroup group = new ButtonGroup();

        cdRadioBtn = new JRadioButton(Res.get("DiscTypeCDRomLbl"));
        cdRadioBtn.setOpaque(false);
        cdRadioBtn.setRequestFocusEnabled(false);
        cdRadioBtn.setSelected(true);
        group.add(cdRadioBtn);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(20, 10, 5, 10);
        discTypePanel.add(cdRadioBtn, gridBagConstraints);

        dvdRadioBtn = new JRadioButton(Res.get("DiscTypeDVDLbl"));
        dvdRadioBtn.setOpaque(false);
        dvdRadioBtn.setRequestFocusEnabled(false);
        group.add(dvdRadioBtn);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 10, 5, 10);
        discTypePanel.add(dvdRadioBtn, gridBagConstraints);

        dvdRomRadioBtn = new JRadioButton(Res.get("DiscTypeDVDRomLbl"));
        dvdRomRadioBtn.setOpaque(false);
        dvdRomRadioBtn.setRequestFocusEnabled(false);
        group.add(dvdRomRadioBtn);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // The last button carries the weights, so extra space gathers below and to its right and
        // the group stays in the top-left.
        gridBagConstraints.weighty = 2;
        gridBagConstraints.weightx = 2;
        gridBagConstraints.insets = new Insets(2, 10, 5, 10);
        discTypePanel.add(dvdRomRadioBtn, gridBagConstraints);

        // get the disc type from project if previously selected 
        Project project = Builder.mainDialog.getCommander().project;
        final String disk = project.getPropertyValue("diskType");
        if (disk != null) {
            if (disk.equals(Res.get("Type_DVDROM"))) {
                dvdRomRadioBtn.setSelected(true);
            } else if (disk.equals(Res.get("Type_DVD"))) {
                dvdRadioBtn.setSelected(true);
            }
        }
    }

    /* get the project disc type */
    public String getDiscType() {
        // DVD is checked before DVD-ROM, and CD-ROM is the fallback when neither is selected.
        if (dvdRadioBtn.isSelected()) {
            return Res.get("Type_DVD");
        } else if (dvdRomRadioBtn.isSelected()) {
            return Res.get("Type_DVDROM");
        } else {
            return Res.get("Type_CDROM");
        }
    }

    /** setup standard info panel **/
    public void setupInfoPanel() {
        // saveProjectInfo casts projInfoPanel to AlbumInfoPanel, so this method must have run
        // before saving.
        projInfoPanel = new AlbumInfoPanel();
        projInfoPanel.setOpaque(false);
    }

    /**
     * A newly chosen video turns firstVideo on only after a successful copy; otherwise firstVideo
     * follows the box. videoFileChanged is cleared even when the copy fails or is cancelled, so
     * repeating the copy needs another browse.
     */
    public void saveProjectInfo(Project project) {
        // save the values entered into the project inmemory
        ((AlbumInfoPanel) projInfoPanel).saveProjectInfo(project);

        // copy the video to the correct project location if the video file has changed
        if (videoCheckBox.isSelected() && videoFileChanged) {
            // When the copy fails or is cancelled, firstVideo and both firstPlay names keep
            // whatever the project held before. Example: box checked, new file chosen, rate dialog
            // cancelled, so firstVideo is left unchanged.
            if (copyFirstPlayVideo(project)) {
                project.setPropertyValueBoolean("firstVideo", videoCheckBox.isSelected());
            }

            videoFileChanged = false;
        } else {
            project.setPropertyValueBoolean("firstVideo", videoCheckBox.isSelected());
        }
    }


    /**
     * Picks one of three copy routes: QuickTime with a high data rate asks the user whether to
     * compress; QuickTime with a low rate flattens and copies; without QuickTime the file is
     * copied as is. It returns false only when a QuickTime step fails or the rate dialog is
     * cancelled.
     */
    private boolean copyFirstPlayVideo(Project project) {

        boolean success = true;
        ProjectUtils projUtils = project.projUtils;
        File origFile = new File(videoFilename.getText());
        // The destination is a generated name inside the project object folder that keeps the
        // source extension.
        File localFile = new File(FileUtils.generateFilename(projUtils.getProjectObjectFolder(), FileUtils.getExtension(videoFilename.getText())));

        // change the extension if the file extension is "mp4"
        if (origFile.getName().endsWith(".mp4")) {
            String name = FileUtils.getFileNameExtensionRemoved(localFile.getName());
            localFile = new File(localFile.getParentFile(), name + ".mov");
        }

        // if QT is installed, copy with QT, otherwise just copy the file
        if (Utility.isQuickTimeInstalled()) {

            // get the data rate
            float dataRate = QuickTimeUtils.getDataRate(origFile.getPath());
            boolean canExport = true;

            // no export on Mac with Java 1.4.1
            if (System.getProperty("os.name").startsWith("Mac") &&
                    System.getProperty("java.version").startsWith("1.4.1")) {
                canExport = false;
            }

            // if the data rate is high, query the user
            final int REFERENCE_RATE = 250;
            // Example: a rate of 400 with export allowed opens the rate dialog; 400 on that Mac
            // setup, or 200 anywhere, goes to flattenAndCopyMovie.
            if (dataRate > REFERENCE_RATE && canExport) {
                VideoRateDialog vrd = Builder.mainDialog.getDialogManager().getVideoRateDialog(Builder.mainDialog.getFrame(), Res.get("AlbumPropertiesDialog.VideoDataRate"));
                vrd.setRate(dataRate);
                vrd.setLocationRelativeTo(Builder.mainDialog.getFrame());
                vrd.setVisible(true);

                // A cancel returns before any property is written, so the project keeps its
                // earlier video settings.
                if (!vrd.success) { // cancelled operation 
                    return false;
                }

                // Choosing not to compress flattens and copies the movie; otherwise it is exported
                // to the new file.
                if (vrd.dontCompress) {
                    success = QuickTimeUtils.flattenAndCopyMovie(origFile, localFile);
                } else if (!QuickTimeUtils.exportMovieFile(origFile, localFile)) {
                    success = false;
                }
            } else { // data rate is low
                success = QuickTimeUtils.flattenAndCopyMovie(origFile, localFile);
            }
        } else {
            // The plain copy path always reports success.
            FileUtils.copyFile(origFile, localFile);
            success = true;
        }

        // set the first play filename if successful
        if (success) {
            // The source path is saved so setupIntroVideoPanel can show it next time; only the
            // bare local name is saved for the copied file.
            project.setPropertyValue("firstPlayOrigFilename", videoFilename.getText());
            project.setPropertyValue("firstPlayFilename", localFile.getName());
        }

        return success;
    }

    public void actionPerformed(ActionEvent pEvent) {

        // OK is refused with a warning only when the user changed the bar choice and ended on a
        // non-leaf; an untouched tree with no selection passes.
        if (pEvent.getActionCommand().equals(okButton.getActionCommand())) {
            if (navPathChanged && navPath == null) {
                JOptionPane.showMessageDialog(this, Res.get("SelectNavBarMsg"), Res.get("SelectNavBarTitle"), JOptionPane.WARNING_MESSAGE);
                return;
            }

            OPTION = OK_OPTION;
        }

        // Every action, Cancel included, hides rather than disposes, so the caller can still read
        // the fields and call saveProjectInfo.
        setVisible(false);
    }

    /* choose the intro video file */
    void videoFileBrowseBtn_actionPerformed(ActionEvent e) {
        // The chooser filters on these extensions; it opens at the last directory in Prefs and
        // stores the chosen path back there.
        String filter = "mov,mpg,mpeg,avi,swf,mp4,dv";
        FilePreviewDialog d = new FilePreviewDialog(this, Res.get("FilePreview"), Prefs.getInstance().movieDir, filter);
        d.setLocationRelativeTo(this);
        // Resets the cursor before the modal chooser opens so a wait cursor is not left showing
        // during the choice.
        setCursor(Cursor.getDefaultCursor());
        d.setVisible(true);
        if (d.succeeded()) {
            Prefs.getInstance().movieDir = d.getFileName();
            videoFilename.setText(d.getFileName());
            // A successful pick also checks the box, so the chosen file is used when saved.
            videoCheckBox.setSelected(true);
        }
        d.dispose();
        // Set even when the chooser is cancelled, so the next save with the box checked copies
        // whatever file name is shown again.
        videoFileChanged = true;
    }

    /* do a preview of the intro video */
    void videoPreviewBtn_actionPerformed(ActionEvent e) {
        // A preview starts only when a file name is present and the box is checked; otherwise the
        // button does nothing.
        if (videoFilename.getText().length() > 0 && videoCheckBox.isSelected()) {
            new StartVideo(videoFilename.getText(), false);
        }
    }
}
