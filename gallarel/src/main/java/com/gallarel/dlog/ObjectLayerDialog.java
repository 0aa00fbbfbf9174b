/*
 * Lists the non-background objects of one page component in the reverse of their stored order,
 * shows a rendered preview of the selected one, and lets the user drag rows to reorder them. The
 * constructor builds the layout in jbInit and then fills the list through initObjectsList, which
 * keeps the pageObjects field index-aligned with the list rows. The inner Listener turns mouse
 * drags into ListAnimator calls, and the animator's move override reaches moveObject, which
 * updates the list, pageObjects and the page's own object list together and then re-renders the
 * main canvas. Choosing a row draws that object off-screen into the preview panel.
 */
package com.gallarel.dlog;

import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGRoot;
import com.kitfox.svg.SVGUniverse;
import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.CalendarObject;
import com.gallarel.model.EmbellishObject;
import com.gallarel.model.GroupObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.LineObject;
import com.gallarel.model.LinkObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.PaintObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.ShapeObject;
import com.gallarel.model.SpannerObject;
import com.gallarel.model.StampObject;
import com.gallarel.model.TextObject;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.ImageComponent;
import com.gallarel.util.ListAnimator;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ObjectLayerDialog extends FadeDialog {

    /**
     * Holds display strings only; the object for row i is pageObjects.get(i), so every insert or
     * removal here must be mirrored there.
     */
    private JList objectsList = new JList(new DefaultListModel());
    private ImageComponent previewPanel = new ImageComponent();
    private JButton buttonOk = new JButton();
    /**
     * The page component whose objects are listed; moveObject writes its new order straight into
     * this component's pageObjects list.
     */
    private ProjectComponent page;
    /**
     * Becomes true only through the OK button, so a caller can tell OK apart from closing the
     * window once the modal dialog returns.
     */
    public boolean success = false;
    /**
     * Read by the selection listener to skip preview updates; the inner Listener keeps its own
     * separate flag of the same name.
     */
    private boolean dragActive;
    public boolean mousePressed = false;
    /**
     * Non-background objects in row order, filled by initObjectsList and rearranged by moveObject.
     */
    ArrayList<PageObject> pageObjects;
    /**
     * jbInit has to run before initObjectsList, because selecting the first row fires the
     * selection listener that jbInit registers. Any exception is printed and the dialog is still
     * built, possibly with an empty list.
     */
    public ObjectLayerDialog(Frame frame, ProjectComponent pc) {
        super(frame, "Layers", true);
        this.page = pc;
        try {
            jbInit();
            initObjectsList();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void jbInit() throws Exception {

        JScrollPane listScroller = new JScrollPane();
        GridBagLayout gridBagLayout1 = new GridBagLayout();
        this.setModal(true);
        this.setSize(new Dimension(510, 460));
        this.setTitle("Layers");


        // initObjectsList selects row 0, and this handler scrolls whichever row is selected into
        // view once the window is shown.
        this.addWindowListener(new WindowAdapter() {

            @Override
            public void windowOpened(WindowEvent e) {
                int index = objectsList.getSelectedIndex();
                if (index >= 0) {
                    objectsList.scrollRectToVisible(objectsList.getCellBounds(index, index));
                }
            }
        });

        DialogHeaderPanel headerPanel = new DialogHeaderPanel("Layers", "These are the layers in your project. To change the order, click and drag a layer to a new position.", new ImageIcon(getClass().getResource("/images/dlg/TemplateSelector.png")));
        // A header preferred width of 500 or less is widened to 550, keeping the header's own
        // height.
        if (headerPanel.getPreferredSize().width <= 500) {
            headerPanel.setPreferredSize(new Dimension(550, headerPanel.getPreferredSize().height));
        }

        JPanel panel1 = new JPanel();
        panel1.setLayout(gridBagLayout1);

        // The preview box is 200x150 by default, 150x150 when the aspect ratio is exactly 1, and
        // swapped to 150x200 when the ratio is below 1.
        int preW = 200, preH = 150;
        if (ProjectDefines.getAspectRatio() == 1) {
            preW = preH;
        } else if (ProjectDefines.getAspectRatio() < 1) {
            int t = preW;
            preW = preH;
            preH = t;
        }
        previewPanel.setBackground(Color.WHITE);
        previewPanel.setBorder(BorderFactory.createEtchedBorder());
        previewPanel.setPreferredSize(new Dimension(preW, preH));
        previewPanel.setMinimumSize(new Dimension(preW, preH));
        previewPanel.setMaximumSize(new Dimension(preW, preH));
        previewPanel.setSize(preW, preH);
        previewPanel.setFitInFlag(true);
        // The background image is taken from the canvas's current rendering (or its parent when
        // that is a Page), not from the component passed to the constructor.
        ProjectComponent pc = Builder.mainDialog.getCanvas().getCurrentRendering();
        if (pc instanceof Page) {
            pc = pc.getParent();
        }
        BackgroundObject bkgndObj = null;
        if (pc != null) {
            bkgndObj = pc.getBackgroundObject();
        }
        if (bkgndObj != null) {
            Project project = Builder.mainDialog.getCommander().project;
            String path = project.projUtils.getProjectObjectFolder();
            String name = bkgndObj.getPropertyValue("fileName");
            String imageFileName = path + File.separator + name;
            BufferedImage im = null;
            // The thumbnail is requested as a square as large as the dialog's larger side, so 510
            // after the setSize above.
            int size = Math.max(getWidth(), getHeight());
            im = ImageToolKit.getThumbnail(imageFileName, size, size); // try optimized image
            // When no thumbnail comes back, the full image is loaded as ARGB instead.
            if (im == null) {
                im = ImageToolKit.loadImage(imageFileName, BufferedImage.TYPE_INT_ARGB, false);
            }
            previewPanel.setBackgroundImage(im);
        }
        String lblText = "Preview";
        JPanel preview = new JPanel(new BorderLayout());

        preview.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEmptyBorder(), lblText, TitledBorder.LEFT, TitledBorder.TOP));
        preview.add(previewPanel, BorderLayout.CENTER);

        listScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        listScroller.getViewport().add(objectsList);

        lblText = "Page Objects";
        JPanel listPanel = new JPanel(new BorderLayout());

        listPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEmptyBorder(), lblText, TitledBorder.LEFT, TitledBorder.TOP));
        listPanel.add(listScroller, BorderLayout.CENTER);

        objectsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        objectsList.addListSelectionListener(new ListSelectionListener() {

            // Events with getValueIsAdjusting true are ignored, so the preview is drawn once per
            // finished selection change rather than on every intermediate event.
            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting()) {
                    return;
                }
                if (dragActive) {
                    return;
                }
                list_valueChanged(e);
            }
        });

        // The animator owns the drag visuals; its move callback is the only path from a drag
        // gesture to moveObject.
        ListAnimator smoother = new ListAnimator(objectsList) {

            @Override
            protected void move(int fromIndex, int toIndex) {
                moveObject(fromIndex, toIndex);
            }
        };
        // One Listener instance serves as both mouse and motion listener, so press, drag and
        // release share its origin and drag state.
        Listener listener = new Listener(smoother);
        objectsList.addMouseListener(listener);
        objectsList.addMouseMotionListener(listener);

        buttonOk.setText(Res.get("OK"));
        buttonOk.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                success = true;
                setVisible(false);
            }
        });
        new SetDialogDefault(this, buttonOk);


        Box buttonBox = Box.createHorizontalBox();
        buttonBox.add(Box.createHorizontalGlue());
        buttonBox.add(buttonOk);
        buttonBox.add(Box.createHorizontalStrut(10));



        this.getContentPane().add(panel1, null);
        // The list spans columns 0-1 and rows 0-1 with extra internal padding (155 by 55) and
        // twice the vertical weight; the preview sits in column 2, row 1, unstretched; the button
        // box spans all four columns in row 3, aligned right.
        panel1.add(listPanel, new GridBagConstraints(0, 0, 2, 2, 1.0, 2.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 0, 0), 155, 55));
        panel1.add(preview, new GridBagConstraints(2, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 10, 10, 10), 0, 0));
        panel1.add(buttonBox, new GridBagConstraints(0, 3, 4, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 10, 0), 0, 0));
    }

    /**
     * Walks the page objects from last to first and skips every BackgroundObject, numbering rows
     * from 1 in display order. For example, stored [background, photo, text] gives "1. TEXT" and
     * then "2. PHOTO" plus its file name.
     */
    private void initObjectsList() {
        List<PageObject> list = page.getPageObjects();
        ArrayList<String> objNames = new ArrayList<String>();
        pageObjects = new ArrayList<PageObject>();
        int index = 1;
        for (int i = list.size() - 1; i >= 0; i--) {
            PageObject obj = list.get(i);
            if (!(obj instanceof BackgroundObject)) {
                pageObjects.add(obj);
                // The checks run in order; LineObject is handled inside the ShapeObject branch, so
                // it must be tested there rather than as a separate case after it.
                if (obj instanceof GroupObject) {
                    objNames.add(index + ". " + "GROUPED OBJECTS");
                } else if (obj instanceof ShapeObject) {
                    String name = "";
                    // Only user-defined shapes get a suffix: customShapeName with its path and
                    // extension removed.
                    if (obj.getPropertyValueInt("type") == ShapeObject.userDefinedType) {
                        name = obj.getPropertyValue("customShapeName");
                        name = FileUtils.getFileNameFromPath(name);
                        name = ": " + FileUtils.getFileNameExtensionRemoved(name);
                    }
                    if (obj instanceof LineObject) {
                        objNames.add(index + ". " + "LINE" + name);
                    } else {
                        objNames.add(index + ". " + "PUNCH" + name);
                    }
                } else if (obj instanceof StampObject) {
                    String name = "";
                    if (obj.getPropertyValue("originalFile") != null) {
                        name = obj.getPropertyValue("originalFile");
                        name = FileUtils.getFileNameFromPath(name);
                        name = ": " + FileUtils.getFileNameExtensionRemoved(name);
                    }
                    objNames.add(index + ". " + "STAMP" + name);
                } else if (obj instanceof PaintObject) {
                    objNames.add(index + ". " + "PAINT");
                } else if (obj instanceof ImageObject) {
                    // Photo labels keep the file extension, unlike stamps and embellishments.
                    String name = "";
                    if (obj.getPropertyValue("originalFile") != null) {
                        name = obj.getPropertyValue("originalFile");
                        name = ": " + FileUtils.getFileNameFromPath(name);
                    }
                    objNames.add(index + ". " + "PHOTO" + name);
                } else if (obj instanceof EmbellishObject) {
                    String name = "";
                    if (obj.getPropertyValue("originalFile") != null) {
                        name = obj.getPropertyValue("originalFile");
                        name = FileUtils.getFileNameFromPath(name);
                        name = ": " + FileUtils.getFileNameExtensionRemoved(name);
                    }
                    objNames.add(index + ". " + "EMBELLISHMENT" + name);
                } else if (obj instanceof CalendarObject) {
                    objNames.add(index + ". " + "CALENDAR");
                } else if (obj instanceof TextObject) {
                    objNames.add(index + ". " + "TEXT");
                } else if (obj instanceof LinkObject) {
                    // A link is labelled by its original file name when one is set, otherwise by
                    // its link value. For page-type links that value is looked up as a page ID,
                    // and the page's name is shown when the lookup succeeds.
                    String name = "";
                    if (obj.getPropertyValue("originalFile") != null) {
                        name = obj.getPropertyValue("originalFile");
                        name = FileUtils.getFileNameFromPath(name);
                    } else {
                        name = obj.getPropertyValue("link");
                        int type = obj.getPropertyValueInt("type");
                        if (type == LinkObject.pageType) { // page
                            Project project = ProjectUtils.getCurrentProject(page);
                            ProjectComponent pc = Utility.getPageFromID(project, name);
                            if (pc != null) {
                                name = pc.getName();
                            }
                        }
                    }
                    objNames.add(index + ". " + "LINK TO: " + name);
                } else if (obj instanceof SpannerObject) {
                    objNames.add(index + ". " + "SPANNER");
                } else {
                    // Any class not matched above is labelled by its simple class name plus the
                    // original file name when one is present.
                    String name = "";
                    if (obj.getPropertyValue("originalFile") != null) {
                        name = obj.getPropertyValue("originalFile");
                        name = FileUtils.getFileNameFromPath(name);
                        name = ": " + FileUtils.getFileNameExtensionRemoved(name);
                    }
                    objNames.add(index + ". " + obj.getClass().getSimpleName() + name);
                }
                index++;
            }
        }
        for (String string : objNames) {
            ((DefaultListModel) objectsList.getModel()).addElement(string);
        }
        // On an empty list, selecting row 0 does nothing, and the explicit call then finds no
        // selection and only repaints the preview.
        objectsList.setSelectedIndex(0);
        list_valueChanged(null);
    }

    /**
     * Moves one row in both the list model and pageObjects. pageObjects is appended to when the
     * target is past its end. The page list is then rebuilt: the listed objects are removed,
     * leaving backgrounds and any other unlisted objects in front, and re-added from the last row
     * to the first, so row 0 ends up last, matching the reversed reading in initObjectsList.
     * Example: rows [A,B,C], move 2 to 0 gives [C,A,B], and the page ends as [background, B, A,
     * C].
     */
    private void moveObject(int from, int to) {
        if (from != to) {
            String itemName = (String) objectsList.getModel().getElementAt(from);
            PageObject obj = pageObjects.get(from);
            ((DefaultListModel) objectsList.getModel()).remove(from);
            pageObjects.remove(obj);
            ((DefaultListModel) objectsList.getModel()).add(to, itemName);
            if (to >= pageObjects.size()) {
                pageObjects.add(obj);
            } else {
                pageObjects.add(to, obj);
            }

            page.pageObjects.removeAll(pageObjects);
            for (int i = pageObjects.size() - 1; i >= 0; i--) {
                page.pageObjects.add(pageObjects.get(i));
            }
            // The main canvas is re-rendered so the new stacking shows at once.
            Builder.mainDialog.getCanvas().render();
        }
    }

    /**
     * Shows a wait cursor, then draws the selected object into an ARGB image the size of its
     * boundary, translated so the boundary's corner lands at 0,0. Links clear the preview instead.
     * A zero-sized boundary makes the BufferedImage constructor throw; that error, like any other,
     * is passed to ErrorHandler, and the cursor is still restored afterwards.
     */
    protected void list_valueChanged(ListSelectionEvent e) {
        String s = null;
        int n = objectsList.getSelectedIndex();
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            PageObject obj = null;
            if (n >= 0) {
                obj = pageObjects.get(n);
                if ((obj instanceof TextObject) || (obj instanceof LinkObject)) {
                } else {
                    s = obj.getPropertyValue("fileName");
                }
            }
            if (obj != null) {
                if (obj instanceof LinkObject) {
                    previewPanel.setImageFilePath((String) null);
                } else {
                    Rectangle r = obj.getBoundary();
                    BufferedImage groupImg = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g2d = groupImg.createGraphics();
                    try {
                        g2d.translate(-r.x, -r.y);
                        obj.draw(g2d);
                        g2d.translate(-r.x, -r.y);
                    } finally {
                        g2d.dispose();
                    }
                    previewPanel.imagePath = "something";
                    // The preview fields are assigned directly, with imageSize taken from the new
                    // image's own width and height.
                    previewPanel.image = groupImg;
                    previewPanel.imageSize = new Dimension(previewPanel.image.getWidth(), previewPanel.image.getHeight());
                }
            }

        } catch (Throwable t) {
            ErrorHandler.handleError(t, this);
        }
        // The repaint and the cursor reset happen whether or not drawing succeeded.
        previewPanel.repaint();
        this.setCursor(Cursor.getDefaultCursor());
    }
    /**
     * Builds a 60x60 light-gray silhouette. A name that is not an existing file is treated as a
     * built-in shape name, with "line" (any case) giving a LineObject. An existing file is read as
     * SVG, scaled down only when larger than 60 on its longer side, and centred. Returns null when
     * the SVG diagram cannot be loaded.
     */
    protected BufferedImage createShapeImage(String name) {
        int size = 60;
        File shapeFile = new File(name);
        if (!shapeFile.exists()) { // construct image from shape
            // is it line?
            ShapeObject shapeObj;
            if (name.equalsIgnoreCase("line")) {
                shapeObj = new LineObject(null);
            } else {
                shapeObj = new ShapeObject(null);
            }
            shapeObj.setDefaultShape(name);
            int type = shapeObj.getPropertyValueInt("type");
            // Rounded rectangles get a corner rounding of 10 and photo frames a frame width of 4
            // before the outline is taken.
            if (type == ShapeObject.roundRectType) {
                shapeObj.setPropertyValueInt("cornerRounding", 10);
            } else if (type == ShapeObject.photoFrameType) {
                shapeObj.setPropertyValueInt("frameWidth", 4);
            }

            shapeObj.setBoundary(new Rectangle(0, 0, size, size));
            Shape shape = shapeObj.getShape();
            Area area = new Area(shape);
            BufferedImage shapeImage = new BufferedImage(size, size, BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D g = shapeImage.createGraphics();
            // The original hints are saved so antialiasing applies only to this fill.
            RenderingHints rh = g.getRenderingHints();
            RenderingHints renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHints(renderingHints);
            g.setColor(Color.LIGHT_GRAY);
            g.fill(area);
            g.setRenderingHints(rh);
            return shapeImage;
        }
        SVGUniverse universe = new SVGUniverse();
        SVGDiagram diagram = universe.getDiagram(shapeFile.toURI());
        if (diagram != null) {
            diagram.setIgnoringClipHeuristic(true);
            SVGRoot root = diagram.getRoot();
            Area rootArea = new Area(root.getShape());
            Rectangle bounds = rootArea.getBounds();
            // Only oversized outlines are scaled, by the longer side. For example, bounds of
            // 120x80 give scale 0.5, which makes them 60x40.
            if (bounds.width > size || bounds.height > size) {
                double scale = 1;
                if (bounds.width > bounds.height) {
                    scale = (double) size / bounds.width;
                } else {
                    scale = (double) size / bounds.height;
                }
                rootArea.transform(AffineTransform.getScaleInstance(scale, scale));
            }

            // Bounds are measured again after scaling, because the centring below must use the
            // scaled size.
            bounds = rootArea.getBounds();


            // Moves the outline's corner to the origin and then adds half the spare room; 60x40
            // bounds get offsets of 0 and 10.
            rootArea.transform(AffineTransform.getTranslateInstance(-bounds.x + (size - bounds.width) / 2f, -bounds.y + (size - bounds.height) / 2f));
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = image.createGraphics();
            RenderingHints rh = g2.getRenderingHints();
            RenderingHints renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHints(renderingHints);
            g2.setColor(Color.LIGHT_GRAY);
            g2.fill(rootArea);
            g2.setRenderingHints(rh);
            return image;
        } else {
            return null;
        }
    }

    /**
     * Tracks the press point and starts a drag in the animator only after the pointer has moved
     * more than 5 pixels with at least one row present. It then feeds insertion positions to the
     * animator until release.
     */
    private class Listener extends MouseAdapter implements MouseMotionListener {

        private ListAnimator animator;
        private boolean dragActive;
        private Point origin;

        public Listener(ListAnimator animator) {
            this.animator = animator;
        }

        //
        //  Only activate drag operation if the mouse is dragged more than
        //  5 pixels away from where the button was pressed
        //
        private boolean sufficientMove(Point where) {
            // Uses straight-line distance: a move of 3 by 4 pixels is exactly 5 and does not start
            // a drag, while 4 by 4 (about 5.66) does.
            int dx = Math.abs(origin.x - where.x);
            int dy = Math.abs(origin.y - where.y);
            return Math.sqrt(dx * dx + dy * dy) > 5;
        }

        public void mousePressed(MouseEvent e) {
            // Recorded on every press; sufficientMove measures from this point.
            origin = e.getPoint();
        }

        public void mouseReleased(MouseEvent e) {

            if (dragActive) {
                // The release point goes to the animator, and the drag state is cleared so the
                // next press starts fresh.
                animator.endDrag(e.getPoint());
                dragActive = false;
            }
        }

        public void mouseDragged(MouseEvent e) {

            if (!dragActive) {
                //
                //  Don't activate drag unless the mouse has moved some
                //  minimum distance from where the button was pressed
                //
                if (objectsList.getModel().getSize() > 0) {
                    if (sufficientMove(e.getPoint())) {
                        animator.startDrag(origin);
                        dragActive = true;
                    }
                }
            }
            // This runs on the same event that activated the drag too, so the insertion marker
            // appears at once.
            if (dragActive) {
                animator.setInsertionLocation(e.getPoint());
            }
        }

        public void mouseMoved(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {

            if (dragActive) {
                // Leaving the list during a drag sets the insertion index to -1; re-entering
                // restores it from the pointer position.
                animator.setInsertionIndex(-1);
            }
        }

        public void mouseEntered(MouseEvent e) {

            if (dragActive) {
                animator.setInsertionLocation(e.getPoint());
            }
        }
    }
}
