/*
 * A wizard page that holds an ordered list of photo trackers and shows each one as a thumbnail
 * label in a null-layout panel inside a vertical scroll pane. The user can add, remove, rotate,
 * sort and drag-reorder the photos, and pick small or large icons. The files list alone sets the
 * order: each tracker keeps its label through setOther, and redoImagePanel places every label in a
 * grid slot taken from its list index. Selection is held both as the tracker's selected flag and
 * as a border on its label, and border property events keep a count that enables the remove and
 * rotate buttons. The wizard reads the page's value as the tracker array in the current order.
 */
package com.gallarel.dlog.themes;

import com.gallarel.dlog.ThumbnailChooser;
import com.gallarel.dlog.wizard.SRWizardPage;
import com.gallarel.framework.Builder;
import com.gallarel.model.image.RotateImageFilter;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.util.FileImageTracker;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Res;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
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
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Displays the photos used to create Themes for the user with the ability to drag them about.
 * <p/>
 * This class uses Drag and Drop to move images around. The add and remove buttons should be self explanatory. To select an image click it; hold the menu shortcut key to add to the selection. Selected images will get a highlighted border. To move an image
 * click and drag it just like in any file manager.
 */
public class ImageOrgPanel extends SRWizardPage
        implements DragGestureListener, DragSourceListener,
        DropTargetListener, PropertyChangeListener {
    static Logger logger = Logger.getLogger(ImageOrgPanel.class);
    protected JPanel viewPanel = new JPanel();
    protected GridLayout gridLayout1 = new GridLayout();
    protected JScrollPane imgScrollPane = new JScrollPane();
    protected JPanel imgPanel = new JPanel();
    protected JPanel buttonPanel = new JPanel();
    protected JButton addButton = new JButton();
    protected JButton removeButton = new JButton();
    protected JButton rotateButton = new JButton();
    protected JButton sortByDateBtn = new JButton();
    protected JButton sortByNameBtn = new JButton();
    protected JRadioButton smallSizeRB = new JRadioButton();
    protected JRadioButton largeSizeRB = new JRadioButton();
    /**
     * Ordered photo list; after redoImagePanel, entry i sits in grid slot i, and each entry's
     * getOther is the JLabel shown for it in imgPanel.
     */
    protected List<FileImageTracker> files = new ArrayList<>();
    /**
     * Grid slot for the next label placed; the add handler appends at this slot, and
     * redoImagePanel resets it to 0 and counts up again, so after a layout it equals files.size().
     */
    protected int nextIndex = 0;
    /**
     * One Dimension object serves as the minimum, preferred and maximum size of imgPanel; only its
     * height changes, growing with the number of rows and never dropping below 298.
     */
    protected Dimension dim = new Dimension(330, 298);
    /**
     * Border-set events minus border-cleared events, held at 0 or more; the remove and rotate
     * buttons are enabled only while it is positive.
     */
    protected int selectionCount = 0;
    /**
     * Grid shape: nAcross cells per row, each cell iconW square so the file name fits under an
     * icon iconH tall; the size radio buttons switch these between 4/80/60 and 2/160/120.
     */
    private int nAcross = 4;
    private int iconW = 80;
    private int iconH = 60;
    /**
     * Point in imgPanel coordinates where the current drag began; drop uses it to find the dragged
     * label again.
     */
    protected Point dragOriginPt;
    /**
     * Green insertion bar drawn last during a drag; dragOver repaints its old bounds before it
     * draws a new one.
     */
    protected Rectangle2D cueLine = new Rectangle2D.Float();
    /**
     * Union of every cue line drawn during the drag, so dragExit can repaint all the areas the
     * bars touched.
     */
    protected Rectangle2D ghostRec = new Rectangle2D.Float();

    public ImageOrgPanel() {
        try {
            setWizardPageBackgroundColor(Color.WHITE);
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // imgPanel acts as both drag source (move only) and drop target for this object, so
        // reordering is a drag that starts and ends in the same panel.
        DragSource dragSource = new DragSource();

        dragSource.createDefaultDragGestureRecognizer(
                this.imgPanel,
                DnDConstants.ACTION_MOVE,
                (DragGestureListener) this);

        // drop rejects any transfer that is not local, so only drags started here can reorder
        // photos.
        new DropTarget(this.imgPanel, this);
    }

    public static String getDescription() {
        return Res.get("Mix_Organize");
    }

    /**
     * A null result means the page is valid; the only rule is that at least one photo has been
     * added. The arguments are not used.
     */
    protected String validateContents(Component component, Object event) {

        if (files.isEmpty()) {
            return Res.get("ThemeWizard_NoPhotosMsg");
        }
        return null; //no problems
    }

    /**
     * The wizard gets imgPanel's value as the tracker array in display order; every other
     * component falls back to the superclass lookup.
     */
    @Override
    protected Object valueFrom(Component comp) {
        if (comp.equals(imgPanel)) {
            return getTrackerFiles();
        }
        return super.valueFrom(comp);
    }

    /**
     * Builds the page with absolute positioning: an explanation label, the scroll pane holding
     * imgPanel, and a button column holding the add, remove, rotate, sort and icon-size controls.
     */
    protected void jbInit() throws Exception {
        this.setSize(480, 360);
        this.setLayout(null);
        JLabel explainLbl = new JLabel();
        explainLbl.setText(Res.get("Mix_ImagesMessage"));
        explainLbl.setBounds(new Rectangle(10, 4, 490, 41));
        viewPanel.setBounds(new Rectangle(10, 46, 354, 331));
        viewPanel.setLayout(gridLayout1);
        imgScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        imgScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        // One scroll unit is 62 pixels.
        imgScrollPane.getVerticalScrollBar().setUnitIncrement(62);
        imgScrollPane.setAutoscrolls(true);
        imgPanel.setName("photos"); //NON-NLS
        imgPanel.setMinimumSize(dim);
        imgPanel.setPreferredSize(dim);
        imgPanel.setMaximumSize(dim);
        imgPanel.setBackground(Color.white);
        imgPanel.setLayout(null);
        // A press without the menu shortcut key clears every selection first, so a plain click
        // selects one photo and a shortcut-click toggles one more. getComponentAt returns imgPanel
        // itself over empty space, so only presses on a label change a selection.
        imgPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int mods = e.getModifiers();
                int menuKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
                if ((mods & menuKey) == 0) {
                    deselectAll();
                }
                Point p = e.getPoint();
                Component c = imgPanel.getComponentAt(p);
                if (c instanceof JLabel) {
                    // The border is the visible selection state; toggling it also fires the border
                    // property event that propertyChange counts.
                    if (((JLabel) c).getBorder() == null) {
                        ((JLabel) c).setBorder(BorderFactory.createLineBorder(UIManager.getColor("Table.selectionBackground"), 2));
                    } else {
                        ((JLabel) c).setBorder(null);
                    }
                    // The tracker is found by identity with the clicked label, and its selected
                    // flag is set to match the border just toggled.
                    if (files.size() > 0) {
                        for (int i = 0; i < files.size(); i++) {
                            FileImageTracker item = files.get(i);
                            if (item.getOther() == c) {
                                item.setSelected(((JLabel) c).getBorder() != null);
                                break;
                            }
                        }
                    }
                }
            }
        });
        // Each label added to imgPanel gets this page as its border listener, so selections on it
        // reach selectionCount; e.getComponent() is imgPanel, which valueFrom maps to the tracker
        // array.
        imgPanel.addContainerListener(new ContainerAdapter() {
            @Override
            public void componentAdded(ContainerEvent e) {
                e.getChild().addPropertyChangeListener("border", ImageOrgPanel.this);
                userInputReceived(e.getComponent(), e);
            }

            @Override
            public void componentRemoved(ContainerEvent e) {
                // The border is cleared before the listener is removed, so a selected label that
                // leaves the panel still fires a null border event and lowers selectionCount.
                JComponent c = (JComponent) e.getChild();
                c.setBorder(null);
                c.removePropertyChangeListener("border", ImageOrgPanel.this);
                userInputReceived(e.getComponent(), e);
            }
        });
        smallSizeRB.setText("Small Icons");
        smallSizeRB.setSelected(true);
        smallSizeRB.setFocusable(false);
        smallSizeRB.setBounds(10, 280, 120, 20);
        // Small mode fits 4 cells of 80 plus 3-pixel gaps, 3 + 4 × 83 = 335 pixels, and large mode
        // fits 2 cells of 160, 3 + 2 × 163 = 329; both switch the grid values and rebuild the
        // layout from the stored images.
        smallSizeRB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                nAcross = 4;
                iconW = 80;
                iconH = 60;
                redoImagePanel();
            }
        });
        largeSizeRB.setText("Large Icons");
        largeSizeRB.setFocusable(false);
        largeSizeRB.setBounds(10, 305, 120, 20);
        largeSizeRB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                nAcross = 2;
                iconW = 160;
                iconH = 120;
                redoImagePanel();
            }
        });
        ButtonGroup group = new ButtonGroup();
        group.add(smallSizeRB);
        group.add(largeSizeRB);
        buttonPanel.setOpaque(false);
        buttonPanel.setBounds(new Rectangle(379, 40, 130, 350));
        buttonPanel.setLayout(null);
        addButton.setBounds(new Rectangle(7, 61, 116, 28));
        addButton.setText(Res.get("Mix_AddPhotos"));
        addButton.setFocusable(false);
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The chooser runs later on the event thread, and the result is read from its
                // success flag and getFiles once setVisible returns.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ThumbnailChooser openImages = Builder.mainDialog.getDialogManager().getThumbnailChooserDialog((JDialog) getTopLevelAncestor(), false);
                        openImages.setLocationRelativeTo(Builder.mainDialog.getFrame());
                        openImages.setVisible(true);
                        if (openImages.success) {
                            FileImageTracker[] f = openImages.getFiles();
                            int y = 0;
                            if ((f != null) && (f.length > 0)) {
                                for (int i = 0; i < f.length; i++) {
                                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                    FileImageTracker item = f[i];
                                    ImageIcon img = item.getImage();
                                    // Missing thumbnails are made at 160 × 120, the large icon
                                    // size, so both icon sizes can be scaled down from the image
                                    // stored in the tracker. A tracker whose thumbnail cannot be
                                    // made is skipped and never added to files.
                                    if (img == null) {
                                        try {
                                            img = ImageToolKit.getThumbnail(item.getPath(), 160, 120, Builder.mainDialog.isCacheEnabled());
                                        } catch (Exception e) {
                                            logger.error("Unable to create thumbnail for " + item.getPath(), e); //NON-NLS
                                        }
                                        if (img == null) {
                                            continue;
                                        }
                                        item.setImage(img);
                                    }

                                    // scale down to the needed size only if the image is out of scale
                                    if (img.getIconHeight() != iconH) {
                                        // Only the displayed icon is scaled; the tracker keeps its
                                        // 160 × 120 image. In small mode a height of 120 is not
                                        // 60, so a scaled copy is made for the label.
                                        BufferedImage image = (BufferedImage) img.getImage();
                                        image = ImageToolKit.scaleImage(image, iconW, iconH, true);
                                        img = new ImageIcon(image);
                                    }
                                    JLabel label = new JLabel(FileUtils.getFileNameFromPath(item.getPath()), img, SwingConstants.CENTER);
                                    label.setIconTextGap(2);
                                    label.setVerticalTextPosition(SwingConstants.BOTTOM);
                                    label.setHorizontalTextPosition(SwingConstants.CENTER);

                                    // The tracker is tied to its new label and appended, so list
                                    // order and slot order stay the same.
                                    item.setSelected(false);
                                    item.setOther(label);
                                    files.add(item);

                                    // Slot position from nextIndex: with nextIndex 5, 4 across and
                                    // iconW 80, x = 3 + (5 % 4) × 83 = 86 and y = 3 + (5 / 4) × 82
                                    // = 85. The division is integer division, so Math.floor does
                                    // not change it.
                                    int x = 3 + (nextIndex % (nAcross) * (iconW + 3));
                                    y = 3 + (int) (Math.floor(nextIndex / nAcross) * (iconW + 2));
                                    if ((label.getX() != x) || (label.getY() != y)) {
                                        label.setBounds(x, y, iconW, iconW);
                                        imgPanel.add(label, null);
                                    }
                                    nextIndex++;
                                    // The panel grows to cover the bottom of the last row, at
                                    // least 298 pixels. The scroll bar is then set to the new
                                    // height and the pane repainted, so each new thumbnail shows
                                    // as it is added.
                                    dim.height = Math.max(y + iconW + 2, 298);
                                    imgPanel.setMinimumSize(dim);
                                    imgPanel.setPreferredSize(dim);
                                    imgPanel.setMaximumSize(dim);
                                    imgScrollPane.validate();
                                    imgPanel.validate();
                                    imgScrollPane.getVerticalScrollBar().setValue(dim.height);
                                    Graphics g = imgScrollPane.getGraphics();
                                    imgScrollPane.paintComponents(g);
                                    if (g != null) {
                                        g.dispose();
                                    }
                                }
                                setCursor(Cursor.getDefaultCursor());
                            }
                        }
                    }
                });
            }
        });
        removeButton.setBounds(new Rectangle(7, 95, 116, 28));
        removeButton.setText(Res.get("Remove"));
        removeButton.setFocusable(false);
        removeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Walks from the end so that removing entries does not move the ones still to be
                // visited. Removing each label from imgPanel fires componentRemoved, which clears
                // its border and lowers selectionCount. redoImagePanel then closes the gaps in the
                // grid.
                if (files.size() > 0) {
                    for (int i = files.size() - 1; i >= 0; i--) {
                        FileImageTracker item = files.get(i);
                        if (item.isSelected()) {
                            files.remove(item);
                            imgPanel.remove((Component) item.getOther());
                            item.setImage(null);
                            item.setOther(null);
                        }
                    }
                    redoImagePanel();
                }
            }
        });
        // Starts disabled and is enabled by propertyChange once a label gains a border; the rotate
        // button works the same way.
        removeButton.setEnabled(false);
        rotateButton.setBounds(new Rectangle(7, 133, 116, 28));
        rotateButton.setText(Res.get("Mix_Rotate"));
        rotateButton.setFocusable(false);
        rotateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // For each selected tracker, the stored full-size thumbnail is replaced by a
                // rotated copy made by RotateImageFilter, and item.rotate() updates the tracker
                // itself. redoImagePanel then rescales the new image to the current icon size.
                if (files.size() > 0) {
                    for (int i = files.size() - 1; i >= 0; i--) {
                        FileImageTracker item = files.get(i);
                        if (item.isSelected()) {
                            item.rotate();
                            ImageIcon oldIcon = item.getImage();
                            BufferedImage oldImg = (BufferedImage) oldIcon.getImage();
                            BufferedImage newImg = RotateImageFilter.processImage(oldImg, 21);
                            ImageIcon rotatedIcon = new ImageIcon(newImg);
                            oldImg.flush();
                            newImg = null;
                            item.setImage(rotatedIcon);
                        }
                    }
                    redoImagePanel();
                }
            }
        });
        rotateButton.setEnabled(false);
        JLabel sortLbl = new JLabel(Res.get("Mix_SortLbl"));
        sortLbl.setBounds(10, 181, 114, 16);
        sortByNameBtn.setBounds(new Rectangle(34, 200, 87, 28));
        sortByNameBtn.setText(Res.get("Mix_SortByName"));
        sortByNameBtn.setFocusable(false);
        // Each sort reorders only the list; redoImagePanel then moves the labels to match.
        sortByNameBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sortByName();
                redoImagePanel();
            }
        });
        sortByDateBtn.setBounds(new Rectangle(34, 230, 87, 28));
        sortByDateBtn.setText(Res.get("Mix_SortByDate"));
        sortByDateBtn.setFocusable(false);
        sortByDateBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sortByDate();
                redoImagePanel();
            }
        });
        this.add(explainLbl, null);
        this.add(viewPanel, null);
        this.add(buttonPanel, null);
        viewPanel.add(imgScrollPane, null);
        buttonPanel.add(addButton, null);
        buttonPanel.add(removeButton, null);
        buttonPanel.add(rotateButton, null);
        buttonPanel.add(sortLbl,null);
        buttonPanel.add(sortByNameBtn,null);
        buttonPanel.add(sortByDateBtn,null);
        buttonPanel.add(smallSizeRB,null);
        buttonPanel.add(largeSizeRB,null);
        imgScrollPane.getViewport().add(imgPanel, null);
    }

    /**
     * When the page is shown with no photos, it clicks the add button, which opens the chooser on
     * a later event-thread turn.
     */
    @Override
    protected void renderingPage() {
        super.renderingPage();
        if (files.isEmpty()) { // no files selected yet, so lead the user with the add photos dialog
            addButton.doClick();
        }
    }

    /**
     * Clears both the tracker flag and the label border; each border cleared this way fires a null
     * event that lowers selectionCount.
     */
    public void deselectAll() {
        if (files.size() > 0) {
            for (int i = 0; i < files.size(); i++) {
                FileImageTracker item = files.get(i);
                item.setSelected(false);
                ((JLabel) item.getOther()).setBorder(null);
            }
        }
    }

    /**
     * Reset the panel to it's original state by clearing all the images from it.
     */
    public void reset() {
        // Same teardown as removing every photo: each label leaves imgPanel, which fires
        // componentRemoved, and the tracker drops its image and label link. With the list empty,
        // redoImagePanel only revalidates.
        for (int i = files.size() - 1; i >= 0; i--) {
            FileImageTracker item = files.get(i);
            files.remove(item);
            imgPanel.remove((Component) item.getOther());
            item.setImage(null);
            item.setOther(null);
        }
        redoImagePanel();
    }

    /**
     * Sorts all the photos by their names using the Comparable interface on FileImageTracker.java
     */
    private void sortByName() {
        // Collections.sort is stable, so photos that compare equal keep their current relative
        // order.
        Collections.sort(files, new Comparator<FileImageTracker>() {
            public int compare(FileImageTracker o1, FileImageTracker o2) {
                return o1.compareTo(o2);
            }
        });
    }

    /**
     * Sorts all the photos by the lastModified attribute of their files. This does not modify the photos.
     */
    private void sortByDate() {
        // Ascending by last-modified time, read from the file system on every comparison.
        // File.lastModified gives 0 for a path that does not exist, so such photos sort first.
        Collections.sort(files, new Comparator<FileImageTracker>() {
            public int compare(FileImageTracker one, FileImageTracker two) {
                String onePath = one.getPath();
                String twoPath = two.getPath();
                File oneFile = new File(onePath);
                File twoFile = new File(twoPath);
                return new Long(oneFile.lastModified()).compareTo(new Long(twoFile.lastModified()));
            }
        });

    }

    /**
     * Opens an ImageIO stream on the file, takes the first reader that accepts it, and prints
     * image 0's metadata tree once for each format the metadata supports. An IOException prints
     * nothing.
     */
    private void readMetaData(File file) {
        try {
            ImageInputStream iis = ImageIO.createImageInputStream(file);
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);

            if (readers.hasNext()) {

                ImageReader reader = readers.next();
                reader.setInput(iis, true);

                IIOMetadata metadata = reader.getImageMetadata(0);

                String[] names = metadata.getMetadataFormatNames();
                int length = names.length;
                for (int i = 0; i < length; i++) {
                    System.out.println("File: " + file.getAbsolutePath());
                    System.out.println("Format name: " + names[i]);
                    displayMetadata(metadata.getAsTree(names[i]), 0);
                }
            }
        } catch (java.io.IOException e) {
        }
    }

    /**
     * Four spaces per nesting level.
     */
    private void indent(int level) {
        for (int i = 0; i < level; i++) {
            System.out.print("    ");
        }
    }

    /**
     * Prints a node and its subtree as indented XML-like text: the tag with attributes in quotes,
     * any user object of an IIOMetadataNode before the tag, a self-closing tag for a leaf, and
     * otherwise the children one level deeper followed by a closing tag.
     */
    private void displayMetadata(Node node, int level) {
        indent(level); // emit open tag
        if (node instanceof IIOMetadataNode) {
            Object obj = ((IIOMetadataNode) node).getUserObject();

            if (obj != null) {
                System.out.print("<User data:> " + obj.toString() + "<\\User data>");
            }
        }
        System.out.print("<" + node.getNodeName());
        NamedNodeMap map = node.getAttributes();
        if (map != null) { // print attribute values
            int length = map.getLength();
            for (int i = 0; i < length; i++) {
                Node attr = map.item(i);
                System.out.print(" " + attr.getNodeName() + "=" + "\"" +
                        attr.getNodeValue() + "\"");
            }
        }

        Node child = node.getFirstChild();
        if (child == null) {
            // no children, just close the tag
            System.out.println("/>");
            return;
        }

        // children, so close current tag
        System.out.println(">");
        for (; child != null; child = child.getNextSibling()) {
            displayMetadata(child, level + 1);
        }
        // emit close tag
        indent(level);
        System.out.println("</" + node.getNodeName() + ">");
    }

    /**
     * This recreates the container thta houses all the photos from the ground up called after all modofication fuinction such as sort, remove and rotate.
     */
    private void redoImagePanel() {
        // Rebuilds the grid from list order: each label gets the slot of its index, an icon scaled
        // from the tracker's stored image when the height differs from iconH, and is added back to
        // imgPanel. Each tracker's selected flag is cleared, and the panel height is set from the
        // last row, at least 298.
        nextIndex = 0;
        if (files.size() > 0) {

            int y = 0;
            for (int i = 0; i < files.size(); i++) {
                FileImageTracker item = files.get(i);
                JLabel label = (JLabel) item.getOther();

                int x = 3 + (nextIndex % (nAcross) * (iconW + 3));
                y = 3 + (int) (Math.floor(nextIndex / nAcross) * (iconW + 2));

                ImageIcon img = item.getImage();
                // scale down to the needed size only if the image is out of scale
                if ((img != null)) {
                    if (img.getIconHeight() != iconH) {
                        BufferedImage image = (BufferedImage) img.getImage();
                        image = ImageToolKit.scaleImage(image, iconW, iconH, true);
                        img = new ImageIcon(image);
                    }
                }
                label.setIcon(img);
                item.setSelected(false);
                label.setBounds(x, y, iconW, iconW);
                imgPanel.add(label, null);
                nextIndex++;
            }
            dim.height = Math.max(y + iconW + 2, 298);
            imgPanel.setMinimumSize(dim);
            imgPanel.setPreferredSize(dim);
            imgPanel.setMaximumSize(dim);
            imgScrollPane.validate();
        }
        // Runs even for an empty list, so a panel emptied by remove or reset is laid out again;
        // updateUI reapplies the look and feel to imgPanel.
        imgPanel.validate();
        imgPanel.updateUI();
    }

    /**
     * Returns this photo container element to it's caller as a plain array of File objects
     *
     * @return File[] with all as files in order
     */
    public File[] getFiles() {
        // A new File is made from each tracker path in display order; an empty list gives a
        // zero-length array.
        File[] imgFiles = new File[files.size()];
        if (files.size() > 0) {
            for (int i = 0; i < files.size(); i++) {
                FileImageTracker item = files.get(i);
                imgFiles[i] = new File(item.getPath());
            }
        }
        return imgFiles;
    }

    /**
     * Returns the internal file tracker that contains information about file, def see that class.
     *
     * @return FileImageTracker object AS AN array
     */
    public FileImageTracker[] getTrackerFiles() {
        // toArray fills the presized array and returns it, in display order; with no photos the
        // empty array is returned as it is.
        FileImageTracker[] imgFiles = new FileImageTracker[files.size()];
        if (files.size() > 0) {
            imgFiles = files.toArray(imgFiles);
        }
        return imgFiles;
    }

    /**
     * Return the number of photos currently displayed on-screen.
     *
     * @return int the number of images displayed
     */
    public int getFilesCount() {
        return files.size();
    }

    /**
     * Only a press on a label starts a drag. The ghost image is that label painted at 50% alpha,
     * offset by the press point inside the label so the image keeps its grab point under the
     * cursor. For example, a press at (100, 90) on a label at (86, 85) gives an offset of (14, 5).
     */
    public void dragGestureRecognized(DragGestureEvent dge) {
        dragOriginPt = dge.getDragOrigin();
        Component c = imgPanel.getComponentAt(dragOriginPt);
        if (!(c instanceof JLabel)) {
            return;
        }
        Rectangle rect = c.getBounds();
        Point ptOffset = new Point();
        ptOffset.setLocation(dragOriginPt.x - rect.x, dragOriginPt.y - rect.y);
        BufferedImage imgGhost = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D g2 = imgGhost.createGraphics();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 0.5f));
        c.paint(g2);
        //Dragged data
        StringSelection dragData = new StringSelection(String.valueOf(dragOriginPt.x));
        dge.startDrag(DragSource.DefaultMoveDrop, imgGhost,
                new Point(-ptOffset.x, -ptOffset.y), //Cursor Mouse Position
                dragData,//Transfered data
                this);
        imgGhost = null;
    }

    /**
     * The drag-source callbacks have no work to do; the drop-target side does all the drawing and
     * reordering.
     */
    public void dragEnter(DragSourceDragEvent dragSourceDragEvent) {
    }

    public void dragOver(DragSourceDragEvent dragSourceDragEvent) {
    }

    public void dropActionChanged(DragSourceDragEvent dragSourceDragEvent) {
    }

    public void dragExit(DragSourceEvent dragSourceEvent) {
    }

    public void dragDropEnd(DragSourceDropEvent dragSourceDropEvent) {
    }

    public void dragEnter(DropTargetDragEvent dtde) {
    }

    /**
     * On each move it scrolls a 20-pixel strip around the pointer into view, erases the previous
     * cue line by painting its old bounds at once, and draws a 3-pixel green bar on the label's
     * right or left edge. For example, a label at x 86 with width 80 has its midpoint at 126, so x
     * 130 puts the bar at 166.
     */
    public void dragOver(DropTargetDragEvent dtde) {
        Point loc = dtde.getLocation();
        //Drag pictures to legible position
        Rectangle scroll = new Rectangle(loc.x, loc.y - 10, 1, 20);
        imgPanel.scrollRectToVisible(scroll);
        Graphics2D g2 = (Graphics2D) imgPanel.getGraphics();
        imgPanel.paintImmediately(cueLine.getBounds()); //Clear
        Component c = imgPanel.getComponentAt(loc);
        Rectangle rect = c.getBounds();
        if (c instanceof JLabel) {
            if (loc.x > (rect.x + rect.width / 2)) {
                cueLine.setRect(rect.x + rect.width, rect.y, 3.0, rect.height);
            } else {
                cueLine.setRect(rect.x - 3, rect.y, 3.0, rect.height);
            }
            g2.setColor(Color.GREEN);
            g2.fill(cueLine);
        }
        g2.dispose();
        // Each cue line is added to the union so that dragExit can clear every bar still on
        // screen.
        ghostRec = ghostRec.createUnion(cueLine);
    }

    public void dropActionChanged(DropTargetDragEvent dropTargetDragEvent) {
        System.out.println("dropActionChanged");
    }

    public void dragExit(DropTargetEvent dropTargetEvent) {
        imgPanel.repaint(ghostRec.getBounds());
    }

    /**
     * Uses the same half-of-label rule as dragOver: the dragged tracker is taken out of the list
     * and put back just before or just after the target's tracker. For example, in [A, B, C, D],
     * dropping A on C's right half removes A to give [B, C, D], finds C at index 1 and inserts at
     * 2, giving [B, C, A, D].
     */
    public void drop(DropTargetDropEvent dtde) {
        if (!dtde.isLocalTransfer()) {
            dtde.rejectDrop();
            return;
        }
        Point loc = dtde.getLocation();
        Component c = imgPanel.getComponentAt(loc);
        if ((c == null)
                || !(c instanceof JLabel)) {
            dtde.dropComplete(false);
            dtde.rejectDrop();
            return;
        }
        dtde.acceptDrop(dtde.getDropAction());
        FileImageTracker toBeMoved = null;
        // The dragged label is found again by hit-testing the drag origin. Dropping a label on
        // itself leaves toBeMoved null, so the list is unchanged and the drop is reported as
        // failed.
        Component moving = imgPanel.getComponentAt(dragOriginPt);
        for (int i = 0; i < files.size(); i++) {
            FileImageTracker item = files.get(i);
            if ((item.getOther()) == moving) {
                if (moving != c) {
                    toBeMoved = item;
                    files.remove(i);
                }
                break;
            }
        }
        if (toBeMoved != null) {
            boolean moveAfter = false;
            Rectangle rect = c.getBounds();
            if (loc.x > (rect.x + rect.width / 2)) {
                moveAfter = true;
            }
            for (int i = 0; i < files.size(); i++) {
                FileImageTracker item = files.get(i);
                if ((item.getOther()) == c) {
                    if (moveAfter) {
                        files.add(i + 1, toBeMoved);
                    } else {
                        files.add(i, toBeMoved);
                    }
                    break;
                }
            }
            // The moved label's border is cleared, which fires a null event and lowers
            // selectionCount. redoImagePanel then moves every label to its new slot.
            toBeMoved.setSelected(false);
            ((JLabel) toBeMoved.getOther()).setBorder(null);
            redoImagePanel();
            dtde.dropComplete(true);
        } else {
            dtde.dropComplete(false);
        }
    }

    /**
     * Listens only to border changes on the labels: a null new border counts as a deselection,
     * held at zero, and any other border counts as a selection. The remove and rotate buttons
     * follow whether the count is positive.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getNewValue() == null) {
            if (selectionCount > 0) {
                selectionCount--;
            }
        } else {
            selectionCount++;
        }
        removeButton.setEnabled(selectionCount > 0);
        rotateButton.setEnabled(selectionCount > 0);
    }
}
