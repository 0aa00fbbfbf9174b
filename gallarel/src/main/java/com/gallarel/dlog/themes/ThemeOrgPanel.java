/*
 * Provides a wizard page for picking and ordering the pages of a new album from the pages of a
 * chosen theme. setTheme loads the theme project and fills the upper list with one thumbnail per
 * theme page. By default it also copies every page, in theme order, into the lower album list. The
 * user adds pages with the button or by dragging them from the upper list, reorders album pages by
 * dragging within the album list, and removes the selected ones. The files list runs parallel to
 * the album list model, index for index, and each tracker's path holds a theme page index, which
 * getPageIndexes and getNeededImageCount read back when the wizard calls valueFrom.
 */
package com.gallarel.dlog.themes;

import com.gallarel.dlog.wizard.SRWizardPage;
import com.gallarel.model.ImageObject;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileImageTracker;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

/**
 * Acts as its own drag source, drop target and selection listener; fromPageList and dragOriginPt
 * carry the drag state from dragGestureRecognized to drop.
 */
public class ThemeOrgPanel extends SRWizardPage implements DragGestureListener, DragSourceListener, DropTargetListener, ListSelectionListener {

    static Logger logger = Logger.getLogger(ThemeOrgPanel.class);

    protected JPanel viewPanel = new JPanel();
    protected JList albumList, pageList;
    protected JPanel pagesPanel;
    protected JScrollPane albumScroll;
    protected JButton addButton = new JButton();
    protected JButton removeButton = new JButton();
    protected JLabel arrow;
    /**
     * Thumbnail size used when loading thumbnails, sizing list cell widths and drawing the drag
     * ghost; setOrientation overwrites these defaults.
     */
    protected int THUMB_HEIGHT = 80;
    protected int THUMB_WIDTH = 65;
    /**
     * Parallel to the album list model: entry i describes album cell i, and its path is the source
     * theme page index as text. Every add, remove or move updates both.
     */
    protected List<FileImageTracker> files = new ArrayList<FileImageTracker>();
    /**
     * Last theme directory loaded; setTheme skips reloading when it is given this same path again.
     */
    protected String themePath;
    /**
     * Press point of the current drag in the source list's coordinates; drop uses it to find the
     * album cell being moved.
     */
    protected Point dragOriginPt;
    /**
     * Green insertion marker last drawn by dragOver, erased on the next dragOver.
     */
    protected Rectangle2D cueLine = new Rectangle2D.Float();
    /**
     * Union of every cue line drawn, which dragExit repaints to erase them all.
     */
    protected Rectangle2D ghostRec = new Rectangle2D.Float();
    /**
     * Set by dragGestureRecognized so that drop knows whether to copy a theme page or move an
     * album page.
     */
    protected boolean fromPageList = false;

    public ThemeOrgPanel() {
        super(false, true);
        try {
            setWizardPageBackgroundColor(Color.WHITE);
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // jbInit runs first because it creates the lists that the drag recognizers and the drop
        // target below attach to.
        DragSource dragSource = new DragSource();
        // Album cells are dragged to move them and theme pages to copy them; only the album list
        // accepts drops.
        dragSource.createDefaultDragGestureRecognizer(albumList, DnDConstants.ACTION_MOVE, this);
        dragSource.createDefaultDragGestureRecognizer(pageList, DnDConstants.ACTION_COPY, this);
        new DropTarget(albumList, this);
    }

    /**
     * Builds the upper theme pages panel and the lower album panel, each holding a one-row,
     * horizontally wrapping list in a scroll pane, with the add button and arrow under the first
     * and the remove button under the second.
     */
    protected void jbInit() throws Exception {
        setLayout(new BorderLayout());

        Font titleFont = new Font("SansSerif", Font.BOLD, 13);
        Color lblColor = new Color(75, 128, 151);

        pageList = new JList(new DefaultListModel()) {
            @Override
            public String getToolTipText(MouseEvent e) {
                // The tooltip is the icon description, which setTheme sets to the page's photo
                // count, such as "3 photos".
                int index = locationToIndex(e.getPoint());
                if (index > -1) {
                    ImageIcon icon = (ImageIcon)((DefaultListModel)pageList.getModel()).getElementAt(index);
                    return icon.getDescription();
                }
                else {
                    return null;
                }
            }
        };
        // Cell height keeps this construction value; setOrientation later changes only the cell
        // width, which is always 4 pixels wider than the thumbnail.
        pageList.setFixedCellHeight(THUMB_HEIGHT);
        pageList.setFixedCellWidth(THUMB_WIDTH + 4);
        pageList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        pageList.setVisibleRowCount(1);
        pageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        pageList.setBackground(UIManager.getColor("control"));
        pageList.setSelectionBackground(new Color(67, 137, 212));
        pageList.setRequestFocusEnabled(false);
        pageList.addListSelectionListener(this);
        ((DefaultListCellRenderer)pageList.getCellRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
        ((DefaultListCellRenderer)pageList.getCellRenderer()).setVerticalAlignment(SwingConstants.CENTER);
        JScrollPane pageScroll = new JScrollPane(pageList);
        pageScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        pageScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        pagesPanel = new JPanel(new BorderLayout(0, 5));
        pagesPanel.setOpaque(false);
        pagesPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEmptyBorder(), Res.get("Mix_ThemePages"),
                TitledBorder.LEFT,
                TitledBorder.TOP,
                titleFont,
                lblColor));
        JLabel pagesLabel = new JLabel(Res.get("Mix_ThemePagesMsg"));
        pagesLabel.setFont(headerFont);
        pagesPanel.add(pagesLabel, BorderLayout.NORTH);
        pagesLabel.setFont(pagesLabel.getFont().deriveFont(pagesLabel.getFont().getSize2D() - 2));

        albumList = new JList(new DefaultListModel());
        albumList.setName("pages");
        albumList.setFixedCellHeight(THUMB_HEIGHT);
        albumList.setFixedCellWidth(THUMB_WIDTH + 4);
        albumList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        albumList.setVisibleRowCount(1);
        // Multiple selection lets the remove button delete several album pages at once; a drag
        // still moves one cell.
        albumList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        albumList.setBackground(UIManager.getColor("control"));
        albumList.setSelectionBackground(new Color(67, 137, 212));
        albumList.setRequestFocusEnabled(false);
        albumList.setAutoscrolls(true);
        ((DefaultListCellRenderer)albumList.getCellRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
        ((DefaultListCellRenderer)albumList.getCellRenderer()).setVerticalAlignment(SwingConstants.CENTER);
        // Every insert, removal or change in the album model is reported through
        // userInputReceived, including those made by setTheme, reset and drops.
        albumList.getModel().addListDataListener(new ListDataListener() {

            public void intervalAdded(ListDataEvent e) {
                userInputReceived(albumList, e);
            }

            public void intervalRemoved(ListDataEvent e) {
                userInputReceived(albumList, e);
            }

            public void contentsChanged(ListDataEvent e) {
                userInputReceived(albumList, e);
            }
        });
        albumList.addListSelectionListener(this);
        albumScroll = new JScrollPane(albumList);
        albumScroll.setAutoscrolls(true);
        albumScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        albumScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        viewPanel.setOpaque(false);
        viewPanel.setLayout(new BorderLayout(0, 5));
        viewPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEmptyBorder(), Res.get("Mix_NewAlbumPages"),
                TitledBorder.LEFT, TitledBorder.TOP,
                titleFont, lblColor));
        JLabel viewLabel = new JLabel(Res.get("Mix_NewAlbumPagesMsg"));
        viewLabel.setFont(headerFont);
        viewPanel.add(viewLabel, BorderLayout.NORTH);
        viewLabel.setFont(viewLabel.getFont().deriveFont(viewLabel.getFont().getSize2D() - 2));

        pagesPanel.add(pageScroll, BorderLayout.CENTER);
        viewPanel.add(albumScroll, BorderLayout.CENTER);

        addButton.setText(Res.get("Mix_AddPage"));
        addButton.setToolTipText(Res.get("Mix_AddPageTT"));
        addButton.setFocusable(false);
        addButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Appends the selected theme page to the end of the album, keeping files and the
                // model in step; both lists hold the same icon object.
                int index = pageList.getSelectedIndex();
                if (index >= 0) {
                    // Sets the custom wizard flag, as every user edit of the album does.
                    putWizardData("custom", true);
                    ImageIcon icon = (ImageIcon)((DefaultListModel)pageList.getModel()).getElementAt(index);
                    FileImageTracker fit = new FileImageTracker(String.valueOf(index));
                    fit.setImage(icon);
                    files.add(fit);
                    ((DefaultListModel)albumList.getModel()).addElement(icon);
                    int size = albumList.getModel().getSize();
                    // Brings the newly appended last cell into view.
                    albumList.scrollRectToVisible(albumList.getCellBounds(size - 1, size - 1));
                }
            }
        });
        // valueChanged enables this only while a theme page is selected.
        addButton.setEnabled(false);
        addButton.setAlignmentY(1.0f);
        removeButton.setText(Res.get("Remove"));
        removeButton.setToolTipText(Res.get("Mix_RemoveTT"));
        removeButton.setFocusable(false);
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (files.size() > 0) {
                    // The selected indices are walked from the highest down so that the pending
                    // lower indices stay valid; removing 1 and 3 takes 3 first, so 1 still names
                    // the same cell.
                    int[] indeces = albumList.getSelectedIndices();

                    //remove items from the view
                    for (int i = indeces.length - 1; i >= 0; i--) {
                        putWizardData("custom", true);
                        FileImageTracker item = files.get(indeces[i]);
                        files.remove(item);
                        // The detached tracker's image and other values are cleared once it has
                        // left both lists.
                        item.setImage(null);
                        item.setOther(null);
                        ((DefaultListModel)albumList.getModel()).remove(indeces[i]);
                    }
                }
            }
        });

        // valueChanged enables this only while an album cell is selected.
        removeButton.setEnabled(false);

        Utility.equalSizes(new JButton[]{addButton, removeButton});

        ImageIcon icon = Utility.injectIcon("DLG_downArrow");
        arrow = new JLabel();
        arrow.setIcon(icon);
        arrow.setEnabled(false);

        Box box = Box.createHorizontalBox();
        box.add(addButton);
        box.add(Box.createHorizontalStrut(261 - addButton.getPreferredSize().width - icon.getIconWidth()));
        box.add(arrow);
        box.add(Box.createHorizontalGlue());
        pagesPanel.add(box, BorderLayout.SOUTH);
        box = Box.createHorizontalBox();
        box.add(removeButton);
        box.add(Box.createHorizontalGlue());
        viewPanel.add(box, BorderLayout.SOUTH);

        add(pagesPanel, BorderLayout.NORTH);
        add(viewPanel, BorderLayout.SOUTH);
    }

    /**
     * True when the album holds at least one page.
     */
    public boolean getArrangePages() {
        return (albumList.getModel().getSize() > 0);
    }

    /**
     * Empties the album model and files but leaves the theme page list alone; trackers are dropped
     * from the end and their references cleared.
     */
    public void reset() {
        ((DefaultListModel)this.albumList.getModel()).clear();
        for (int i = this.files.size() - 1; i >= 0; i--) {
            FileImageTracker item = this.files.get(i);
            this.files.remove(item);
            item.setImage(null);
            item.setOther(null);
        }
    }

    /**
     * The base size is 78 wide by 60 high. Orientation 1 gives 78 by 78, orientation 2 swaps to 60
     * by 78, and any other value keeps 78 by 60. Only cell widths change here; the new size
     * reaches thumbnails and drag ghosts made after the call, so icons already loaded keep their
     * size.
     */
    public void setOrientation(int orientation) {
        THUMB_HEIGHT = 60;
        THUMB_WIDTH = 78;
        if (orientation == 1) {
            THUMB_HEIGHT = THUMB_WIDTH;
        }
        else if (orientation == 2) {
            //swap height and width
            int temp = THUMB_HEIGHT;
            THUMB_HEIGHT = THUMB_WIDTH;
            THUMB_WIDTH = temp;
        }

        pageList.setFixedCellWidth(THUMB_WIDTH + 4);
        albumList.setFixedCellWidth(THUMB_WIDTH + 4);
    }

    /**
     * Loads the theme at the given directory, fills the page list and resets the album to every
     * page in theme order. A repeat of the current non-null path returns early, which keeps the
     * user's arrangement when the page is shown again.
     */
    public void setTheme(String selectedPath) {
        if (selectedPath != null && selectedPath.equals(themePath))
            return;

        //clear everything
        reset();

        this.themePath = selectedPath;
        if (this.themePath == null || this.themePath.length() == 0) {
            ((DefaultListModel)this.pageList.getModel()).clear();
        }
        else {
            // The panel must be inside a window, since the wait cursor is set on its top-level
            // ancestor.
            getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            Project project = null;
            File file = new File(this.themePath);
            ((TitledBorder)pagesPanel.getBorder()).setTitle(Res.get("Mix_ThemePages") + ": " + file.getName());
            // The project file lies inside the theme directory and shares its name: a theme at
            // themes/Blue reads themes/Blue/Blue.st1.
            File projectFile = new File(file, file.getName() + ".st1");
            try {
                project = ProjectUtils.createProjectFromZipFile(projectFile);
            }
            catch (Exception ex) {
                ErrorHandler.logError(ex);
            }
            // A load failure is logged here. project then stays null and no pages are listed.
            if (project != null) {
                ((DefaultListModel)this.pageList.getModel()).clear();
                // The pages are the children of the project's first component; each page's
                // pageimage property names its preview image in the project object folder.
                ProjectComponent parent = project.getSubComponents().get(0);
                int pageCount = parent.getSubComponents().size();
                String objDir = project.projUtils.getProjectObjectFolder();
                for (int i = 0; i < pageCount; i++) {
                    Page page = (Page)parent.getSubComponents().get(i);
                    String fileName = page.getPropertyValue("pageimage");
                    String iPath = objDir + File.separator + fileName;
                    Image pageImage = null;
                    try {
                        // A page whose thumbnail fails is logged and skipped, but later pages keep
                        // their own index i, so the stored indexes still point at the right theme
                        // pages.
                        pageImage = ImageToolKit.getThumbnail(iPath, THUMB_WIDTH, THUMB_HEIGHT);
                        ImageIcon icon = new ImageIcon(pageImage);
                        int count = page.countObjectsOfType(ImageObject.class);
                        // The description holds the number of image objects on the page;
                        // getNeededImageCount parses it back out.
                        icon.setDescription(count + " photos");
                        ((DefaultListModel)this.pageList.getModel()).addElement(icon);
                        // The album starts as a copy of every theme page, each with a tracker
                        // keyed by its page index.
                        FileImageTracker toBeMoved = new FileImageTracker(String.valueOf(i));
                        toBeMoved.setImage(icon);
                        this.files.add(toBeMoved);
                        ((DefaultListModel)this.albumList.getModel()).addElement(icon);
                        pageImage = null;
                    }
                    catch (Throwable t) {
                        ErrorHandler.logError(t);
                    }
                }
                ((JScrollPane)pageList.getParent().getParent()).getHorizontalScrollBar().setValue(0); //scroll the panel to the front
            }
            // The default cursor comes back even when loading failed, because load errors are
            // caught above.
            getTopLevelAncestor().setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Gives the theme page index of each album cell in album order; an album showing theme pages
     * 2, 0 and 2 yields {2, 0, 2}. With no pages it returns null rather than an empty array.
     */
    public int[] getPageIndexes() {
        int indexes[] = null;

        if (this.files.size() > 0) {
            indexes = new int[this.files.size()];
            for (int i = 0; i < this.files.size(); i++) {
                FileImageTracker item = this.files.get(i);
                String value = item.getPath();
                indexes[i] = Integer.parseInt(value);
            }
        }

        return indexes;
    }

    public static String getDescription() {
        return Res.get("Mix_Arrange");
    }

    /**
     * Reloads from the theme chosen earlier in the wizard, stored under theme as a File; setTheme
     * ignores the call when the theme is unchanged.
     */
    public void renderingPage() {
        super.renderingPage();
        File themeFile = (File)getWizardData("theme");
        if (themeFile != null) {
            setTheme(themeFile.getAbsolutePath());
        }
    }

    /**
     * For the album list, the needed photo count is first stored as neededImageCount and then the
     * page indexes are returned; other components use the inherited handling.
     */
    public Object valueFrom(Component comp) {
        if (comp.equals(albumList)) {
            putWizardData("neededImageCount", getNeededImageCount());
            return getPageIndexes();
        }
        else {
            return super.valueFrom(comp);
        }
    }

    /**
     * Sums the photo counts of the album pages by parsing the number before the first space of
     * each description: "3 photos" and "2 photos" give 5. An empty album gives 0.
     */
    public int getNeededImageCount() {
        int total = 0;
        if (this.files.size() > 0) {
            for (int i = 0; i < this.files.size(); i++) {
                FileImageTracker item = this.files.get(i);
                // the description has the form "<count> photos"
                String value = item.getImage().getDescription();
                String imageCount = value.substring(0, value.indexOf(" "));
                int v = Integer.parseInt(imageCount);
                total += v;
            }
        }

        return total;
    }

	/*********************************************************************************
     * DragGestureListener implementation to help out with the JLIST movement
	 *********************************************************************************/

    public void dragGestureRecognized(DragGestureEvent dge) {
        // Records which list started the drag and where, then builds a half-transparent ghost of
        // the pressed cell to show under the cursor.
        fromPageList = false;
        JList dragList = null;
        if (dge.getComponent().equals(albumList)) {
            dragList = albumList;
        }
        else {
            dragList = pageList;
            fromPageList = true;
        }

        dragOriginPt = dge.getDragOrigin();

        int index = dragList.locationToIndex(dragOriginPt);
        if (index < 0) return; // return from here if we were not dragging across a cell
        Rectangle rect = dragList.getCellBounds(index, index);
        // top is the vertical gap above the thumbnail inside the cell: a cell 80 high holding a
        // thumbnail 60 high gives 10.
        int top = (rect.height - THUMB_HEIGHT) / 2;
        Point ptOffset = new Point();
        // This is the grab point relative to the thumbnail's corner; passing its negation to
        // startDrag keeps the ghost under the cursor at that same point.
        ptOffset.setLocation(dragOriginPt.x - rect.x, dragOriginPt.y - rect.y - top);
        BufferedImage imgGhost = new BufferedImage(THUMB_WIDTH, THUMB_HEIGHT, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D g2 = imgGhost.createGraphics();
        // SRC with 0.5 alpha makes everything painted into the ghost half transparent.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 0.5f));
        // Shifting the whole list by the cell's position leaves only that cell inside the
        // THUMB_WIDTH by THUMB_HEIGHT image.
        g2.translate(-rect.x, -top);
        dragList.paint(g2);

        // The transferable carries only the origin x; drop reads the drag state from fields
        // instead.
        StringSelection selection = new StringSelection(String.valueOf(dragOriginPt.x));
        dge.startDrag(DragSource.DefaultMoveDrop, imgGhost, new Point(-ptOffset.x, -ptOffset.y), selection, this);
        imgGhost = null;
    }

	/*********************************************************************************
     * DragSourceListener implementation to help out with the JLIST movement
	 *********************************************************************************/

    public void dragEnter(DragSourceDragEvent dsde) {
    }

    /**
     * The drag source side needs no feedback; all handling is on the drop side.
     */
    public void dragOver(DragSourceDragEvent dsde) {
    }

    public void dropActionChanged(DragSourceDragEvent dsde) {
    }

    public void dragExit(DragSourceEvent dse) {
    }

    public void dragDropEnd(DragSourceDropEvent dsde) {
    }

	/*********************************************************************************
     * DropTargetListener implementation to help out with the JLIST movement
	 *********************************************************************************/

    public void dragEnter(DropTargetDragEvent dtde) {

    }

    /**
     * Erases the previous cue line by repainting its area at once, then draws a 3-pixel green line
     * at whichever edge of the hovered cell a drop would insert. For a cell at x 69 that is 69
     * wide, a pointer at x 110 is past 103, so the line starts at 137.
     */
    public void dragOver(DropTargetDragEvent dtde) {
        Point loc = dtde.getLocation();
        // Drawing goes straight onto the list's graphics, so the line lasts only until the next
        // repaint.
        Graphics2D g2 = (Graphics2D)albumList.getGraphics(); // get graphics for drawing cue line

        albumList.paintImmediately(cueLine.getBounds());

        int column = albumList.locationToIndex(loc);

        if (column >= 0) { // are we dragging over a valid cell?
            Rectangle rect = albumList.getCellBounds(column, column);

            if (loc.x > rect.x + rect.width / 2) { // drawing cue line before or after the drag location?
                cueLine.setRect(rect.x + rect.width - 1, rect.y, 3.0, rect.height);
            }
            else {
                cueLine.setRect(rect.x - 1, rect.y, 3.0, rect.height);
            }
            g2.setColor(Color.GREEN);
            g2.fill(cueLine);
        }
        // ghostRec grows to cover every cue line drawn, giving dragExit one area to repaint.
        ghostRec = ghostRec.createUnion(cueLine);
        g2.dispose();
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
    }

    /**
     * Repaints the whole accumulated cue area, not just the last line drawn.
     */
    public void dragExit(DropTargetEvent dte) {
        // Dragging operations ends, let's clear the graphics.
        albumList.repaint(ghostRec.getBounds());
    }

    /**
     * Either copies the selected theme page into the album or moves an album cell. The item goes
     * before the hovered cell, or after it when the pointer is past the cell's middle, and files
     * and the model are updated the same way.
     */
    public void drop(DropTargetDropEvent dtde) {
        Point loc = dtde.getLocation();
        int column = albumList.locationToIndex(loc);
        if (fromPageList) {
            // Theme pages are accepted only from a drag within the same JVM.
            if (!dtde.isLocalTransfer()) {
                dtde.rejectDrop();
                return;
            }

            // The copied page is the one selected in the theme list, not the cell under the drag
            // origin.
            int index = pageList.getSelectedIndex();
            ImageIcon icon = (ImageIcon)((DefaultListModel)pageList.getModel()).getElementAt(index);
            FileImageTracker toBeMoved = new FileImageTracker(String.valueOf(index));
            toBeMoved.setImage(icon);

            // locationToIndex returns -1 when no cell matches, as with an empty album, and the
            // page is then appended.
            if (column < 0) { // outside the list?
                this.files.add(toBeMoved);
                ((DefaultListModel)albumList.getModel()).addElement(icon);
                dtde.acceptDrop(dtde.getDropAction());
                dtde.dropComplete(true); // mark the drag operation terminated
            }
            else { // dropping on top of a cell
                Rectangle rect = albumList.getCellBounds(column, column);
                if (loc.x > rect.x + rect.width / 2) {
                    // The right half of a cell inserts after it.
                    column++;
                }
                this.files.add(column, toBeMoved);
                ((DefaultListModel)albumList.getModel()).insertElementAt(toBeMoved.getImage(), column);
                // rect is the hovered cell as measured before the insert.
                albumList.scrollRectToVisible(rect);
                dtde.acceptDrop(dtde.getDropAction()); // accept copy drop
                dtde.dropComplete(true); // mark the drag operation terminated
            }
            this.putWizardData("custom", true);
        }
        else {
            // The moved cell is found again from the press point saved when the drag started.
            int fromColumn = albumList.locationToIndex(dragOriginPt);
            // Dropping onto the source cell itself, or where no cell matches, changes nothing.
            if (column < 0 || column == fromColumn) {
                dtde.dropComplete(false); // drop may have completed, but nothing happend
                dtde.rejectDrop();
                return;
            }
            FileImageTracker item = this.files.get(fromColumn);
            Rectangle rect = albumList.getCellBounds(column, column);

            if (loc.x > rect.x + rect.width / 2) {
                column++;
            }

            // files is updated by removing and then adding, and the removal shifts every later
            // index down by one, so a target past the source goes to column - 1. With [A,B,C,D],
            // moving A onto the right half of C gives column 3 and inserts at 2, producing
            // [B,C,A,D].
            this.files.remove(fromColumn);

            if (fromColumn < column) {
                this.files.add(column - 1, item);
            }
            else {
                this.files.add(column, item);
            }

            // moveColumn works on the model with the unadjusted target, inserting before removing,
            // so both lists end in the same order.
            moveColumn(albumList, fromColumn, column);
            albumList.scrollRectToVisible(rect);
            dtde.acceptDrop(dtde.getDropAction()); // accept move drop
            dtde.dropComplete(true); // mark the drag operation terminated
        }
    }


    /**
     * Moves the element at fromPos so that it lands before the element originally at toPos, by
     * inserting it and then removing the source. Moving D from 3 to 1 in [A,B,C,D] first gives
     * [A,D,B,C,D], then removes index 4 to leave [A,D,B,C]. Equal positions do nothing.
     */
    public void moveColumn(JList list, int fromPos, int toPos) {
        int fromIndex = fromPos;
        int toIndex = toPos;
        if (fromIndex != toIndex) {
            DefaultListModel model = (DefaultListModel)list.getModel();
            Object obj = model.getElementAt(fromIndex);
            int newTarg = toIndex;
            // inserting before the source shifts it one position to the right
            if (fromIndex > toIndex) {
                fromIndex++;
            }
            model.insertElementAt(obj, newTarg);
            model.removeElementAt(fromIndex);
            // Each actual move sets the custom wizard flag.
            this.putWizardData("custom", true);
        }
    }

    /**
     * Ignores events while a selection is still changing; the remove button follows the album
     * selection, and the add button and arrow follow the theme page selection.
     */
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            if (e.getSource().equals(albumList)) {
                removeButton.setEnabled(!albumList.isSelectionEmpty());
            }
            else if (e.getSource().equals(pageList)) {
                addButton.setEnabled(!pageList.isSelectionEmpty());
                arrow.setEnabled(!pageList.isSelectionEmpty());
            }
        }
    }
}
