package com.gallarel.model;

import com.gallarel.framework.Builder;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * Freehand paint surface laid over the canvas for one PaintObject while it is edited. The pixels
 * are kept at the object's own (page) size and shown at the canvas zoom; each stroke stamps the
 * chosen brush shape along the mouse path, in the tool colour or, for the eraser, as transparency.
 */
@SuppressWarnings("serial")
public class PaintComponent extends JComponent {

    /** Brush shapes, in the order of the brush menu. */
    public enum Tool { CIRCLE, HALFCIRCLE, SQUARE, STAR, LINE }

    /** PEN paints in the tool colour, ERASER clears to transparent. */
    public enum ToolType { PEN, ERASER }

    private PaintObject paintObject;
    private BufferedImage image;
    private boolean changed = false;

    private Color toolColor = Color.BLACK;
    private Tool toolShape = Tool.CIRCLE;
    private ToolType toolType = ToolType.PEN;
    private int toolSize = 10;

    /** Last stamped point in image pixels while a stroke is under way, else null. */
    private Point lastPoint;

    private ComponentAdapter parentAdapter;

    static Logger logger = Logger.getLogger(PaintComponent.class);

    public PaintComponent(PaintObject pObj) {
        super();
        paintObject = pObj;

        Rectangle r = paintObject.getBoundary();
        image = new BufferedImage(Math.max(1, r.width), Math.max(1, r.height), BufferedImage.TYPE_INT_ARGB);

        // Start from the saved pixels, placed as PaintObject.draw places them: at their own size
        // from the top-left corner, cut off at the boundary.
        String fileName = paintObject.getPropertyValue("fileName");
        if (fileName != null) {
            File imageFile = new File(getObjectFolder(), fileName);
            if (imageFile.exists()) {
                try {
                    BufferedImage saved = ImageToolKit.loadImage(imageFile.getAbsolutePath(), BufferedImage.TYPE_INT_ARGB, false);
                    Graphics2D g2 = image.createGraphics();
                    g2.drawImage(saved, 0, 0, saved.getWidth(), saved.getHeight(), null);
                    g2.dispose();
                }
                catch (Exception e) {
                    ErrorHandler.logError(e);
                }
            }
        }

        setOpaque(false);
        setFocusable(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        setBounds(r);

        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
                Point p = toImagePoint(e.getPoint());
                stamp(p, p);
                lastPoint = p;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (lastPoint == null) {
                    return;
                }
                Point p = toImagePoint(e.getPoint());
                stamp(lastPoint, p);
                lastPoint = p;
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                lastPoint = null;
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);

        // A zoom change resizes the canvas; the bounds are derived again from the boundary.
        parentAdapter = new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                setBounds(paintObject.getBoundary());
            }
        };
        if (paintObject.parent != null) {
            paintObject.parent.addComponentListener(parentAdapter);
        }
    }

    /**
     * r is in page units. It is scaled to the canvas and, on a right-hand page, shifted by one
     * scaled canvas width, as for the text editor.
     */
    @Override
    public void setBounds(Rectangle r) {
        // A resize keeps the pixels at their own size from the top-left corner, as drawn.
        if (image != null && r.width > 0 && r.height > 0
                && (r.width != image.getWidth() || r.height != image.getHeight())) {
            BufferedImage resized = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = resized.createGraphics();
            g2.drawImage(image, 0, 0, null);
            g2.dispose();
            image = resized;
            changed = true;
        }
        Rectangle sr = new Rectangle(r);
        ProjectCanvas canvas = Builder.mainDialog.getCanvas();
        canvas.scaleScreenRect(sr);
        if (canvas.isRightHandPage()) {
            sr.translate((int)Math.round(ProjectDefines.CanvasWidth * canvas.getScale().x), 0);
        }
        super.setBounds(sr);
    }

    public void setToolColor(Color color) {
        if (color != null) {
            toolColor = color;
        }
    }

    public void setToolShape(Tool shape) {
        toolShape = shape;
    }

    public void setToolSize(int size) {
        toolSize = Math.max(1, size);
    }

    public void setTool(ToolType type) {
        toolType = type;
    }

    /**
     * Wipes every pixel. The object keeps its file until the edit is saved.
     */
    public void clear() {
        Graphics2D g2 = image.createGraphics();
        g2.setComposite(AlphaComposite.Clear);
        g2.fillRect(0, 0, image.getWidth(), image.getHeight());
        g2.dispose();
        changed = true;
        repaint();
    }

    /**
     * Stops following the canvas size. Called once the component is taken off the canvas.
     */
    public void cleanup() {
        if (paintObject.parent != null) {
            paintObject.parent.removeComponentListener(parentAdapter);
        }
        lastPoint = null;
    }

    /**
     * Writes the pixels to a newly named PNG in the project object folder and points fileName at
     * it, leaving the old file for undo. The init flag is cleared so the object reloads.
     * @return false when nothing was painted, so there is nothing to save
     */
    public boolean savePaintImage() {
        if (!changed) {
            return false;
        }
        String path = getObjectFolder();
        File imageFile = new File(FileUtils.generateFilename(path, ".png"));
        ImageToolKit.savePngImage(image, imageFile.getAbsolutePath());

        Undo_PropertyEdit undo = new Undo_PropertyEdit(paintObject, Res.get("PaintOb"), "fileName",
                paintObject.getPropertyValue("fileName"));
        undo.setInitFlagOnUndo(true);
        Builder.mainDialog.getUndo().postEdit(undo);

        paintObject.setPropertyValue("fileName", imageFile.getName());
        paintObject.setInitFlag(false);
        changed = false;
        return true;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.transform(getImageToScreen());
        g2.drawImage(image, 0, 0, null);
        g2.dispose();

        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
    }

    /**
     * Image pixels to component pixels: the zoom, and the object's mirror and flip, so that what
     * is painted lands where PaintObject.draw shows it afterwards.
     */
    private AffineTransform getImageToScreen() {
        boolean mirror = paintObject.getPropertyValueBoolean("mirror");
        boolean flip = paintObject.getPropertyValueBoolean("flip");
        double sx = (double)getWidth() / image.getWidth();
        double sy = (double)getHeight() / image.getHeight();
        AffineTransform t = new AffineTransform();
        t.translate(mirror ? getWidth() : 0, flip ? getHeight() : 0);
        t.scale(mirror ? -sx : sx, flip ? -sy : sy);
        return t;
    }

    private Point toImagePoint(Point p) {
        try {
            Point ip = new Point();
            getImageToScreen().inverseTransform(p, ip);
            return ip;
        }
        catch (java.awt.geom.NoninvertibleTransformException e) {
            return new Point(p);
        }
    }

    /**
     * Stamps the brush from one point to the other, a quarter of the brush size apart (at least
     * one pixel), so that a fast drag still leaves a closed stroke.
     */
    private void stamp(Point from, Point to) {
        Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (toolType == ToolType.ERASER) {
            g2.setComposite(AlphaComposite.Clear);
        }
        else {
            g2.setColor(toolColor);
        }
        Shape brush = getBrush();

        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dist = Math.sqrt(dx * dx + dy * dy);
        double step = Math.max(1.0, toolSize / 4.0);
        int steps = (int)Math.ceil(dist / step);
        for (int i = 0; i <= steps; i++) {
            double f = (steps == 0) ? 0 : (double)i / steps;
            AffineTransform at = AffineTransform.getTranslateInstance(from.x + dx * f, from.y + dy * f);
            g2.fill(at.createTransformedShape(brush));
        }
        g2.dispose();

        changed = true;
        repaint();
    }

    /**
     * The brush outline centred on 0,0 at the tool size.
     */
    private Shape getBrush() {
        double s = toolSize;
        double h = s / 2;
        switch (toolShape) {
        case HALFCIRCLE:
            return new Arc2D.Double(-h, -h, s, s, 0, 180, Arc2D.CHORD);
        case SQUARE:
            return new Rectangle2D.Double(-h, -h, s, s);
        case STAR: {
            GeneralPath star = new GeneralPath();
            for (int i = 0; i < 10; i++) {
                double radius = (i % 2 == 0) ? h : h * 0.4;
                double angle = Math.PI * i / 5 - Math.PI / 2;
                double x = radius * Math.cos(angle);
                double y = radius * Math.sin(angle);
                if (i == 0) {
                    star.moveTo((float)x, (float)y);
                }
                else {
                    star.lineTo((float)x, (float)y);
                }
            }
            star.closePath();
            return star;
        }
        case LINE: {
            // A slanted nib, thin one way and the tool size the other.
            double w = Math.max(1.0, s / 8);
            GeneralPath nib = new GeneralPath();
            nib.moveTo((float)(-h), (float)(h - w));
            nib.lineTo((float)(h - w), (float)(-h));
            nib.lineTo((float)h, (float)(-h + w));
            nib.lineTo((float)(-h + w), (float)h);
            nib.closePath();
            return nib;
        }
        case CIRCLE:
        default:
            return new Ellipse2D.Double(-h, -h, s, s);
        }
    }

    private String getObjectFolder() {
        return ProjectUtils.getCurrentProject(paintObject.getParentComponent()).projUtils.getProjectObjectFolder();
    }
}
