/*
 * A page object that shows a bitmap read from the project's object folder inside its boundary,
 * with optional rotation, mirroring, flipping and opacity, or a gray placeholder with three
 * resource text lines when no bitmap is loaded. init loads the bitmap named by the "fileName"
 * property and sets the initialized flag; clean clears that flag and the bitmap so a later init
 * reads the file again. editOnCanvas adds a PaintComponent to the canvas; while editing, draw
 * paints only the selection, and leaving edit mode saves through the component. A rubber-band
 * selection with eight anchors exists only while the object is selected. scalePaintImage resamples
 * the bitmap into a new PNG file.
 */
package com.gallarel.model;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.RBSelection;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.renderer.ValidateProjectFile;
import com.gallarel.util.FileUtils;
import com.gallarel.util.LogMessage;
import com.gallarel.util.Res;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jdom.Element;
import org.jdom.JDOMException;

public class PaintObject extends PageObject {
    /**
     * True only for the duration of drawForPrint; like drawAsFinal it suppresses the placeholder
     * and the selection rectangle.
     */
    private boolean drawForprinting = false;
    private PaintComponent component;
    private boolean inEditMode;
    /**
     * Null when there is no fileName or after clean, which makes draw show the placeholder
     * instead.
     */
    private BufferedImage image = null;
    
    public PaintObject(ProjectComponent parentComponent) {
        super(parentComponent);
    }

    public void init(JPanel panel) throws Exception {
        // The parent is recorded before the initialized check, so every call rebinds the canvas
        // even when nothing is reloaded.
        parent = (ProjectCanvas)panel;

        // only initialize once
        if (isInitialized) {
            return;
        }

        // Get the object location
        ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
        String path = pUtils.getProjectObjectFolder();

        String fileName = getPropertyValue("fileName");
        // A missing file returns without setting the flag, so each later call tries the file
        // again; a null fileName clears the image and also leaves the flag unset.
        if (fileName != null) {
            File imageFile = new File(path, fileName);
            
            // if the file doesn't exist, we'll just draw a "missing" image
            if (!imageFile.exists()) {
                return;
            }

            File iFile = new File(imageFile.getAbsolutePath());
            image = null;
            // An ARGB image is requested so the alpha composite applied in draw has per-pixel
            // transparency to work with.
            image = ImageToolKit.loadImage(iFile.getAbsolutePath(), BufferedImage.TYPE_INT_ARGB, false);

            isInitialized = true;
        }
        else {
            image = null;
        }
    }
    
    public void draw(Graphics g)
            throws Exception {
        // Transform and clip are saved here and restored at the end, so rotation, mirroring and
        // clipping do not carry over to the caller's later drawing; rendering hints are replaced
        // and restored only when not editing.
        Graphics2D g2 = (Graphics2D)g;

        AffineTransform originalTrans = g2.getTransform();
        Shape originalClip = g2.getClip();

        if (!isEditing()) {
            Rectangle r = getBoundary();
            RenderingHints origHints = null;

            origHints = g2.getRenderingHints();

            RenderingHints renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHints(renderingHints);

            // Make adjustments for rotation
            int rotation = getPropertyValueInt("rotation");
            // The rotation pivots on the boundary centre: for r = (10,20,100,50) it turns about
            // (60,45). rotatedBounds keeps the transformed outline and is reset to null when there
            // is no rotation.
            if (rotation != 0) {
                // transform the object
                AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(rotation), r.x + r.width / 2, r.y
                        + r.height / 2);
                g2.transform(t);

                // Objects need to keep track of their new rotated bounds so that they can perform
                // their own hit detection, etc.
                rotatedBounds = new GeneralPath(r).createTransformedShape(t);
            }
            else {
                rotatedBounds = null;
            }

            // -----------------
            // fill the object
            // -----------------
            if (image == null) {
                // Without an image, draw a placeholder so the user can see where the object is.
                if (!drawAsFinal && !drawForprinting) {
                    // fill background
                    g2.setColor(Color.LIGHT_GRAY);
                    g2.fillRect(r.x, r.y, r.width, r.height);

                    // Write text
                    int fSize = 12;
                    g2.setColor(Color.WHITE);
                    g.setFont(new Font("SansSerif", Font.PLAIN, fSize));
                    FontMetrics fm = g.getFontMetrics();
                    // Shrinks the font one point at a time until the widest of the three lines
                    // fits in the boundary width minus 10 pixels, stopping at 9 points even if the
                    // text still overflows.
                    while ((Math.max(fm.stringWidth(Res.get("NoPaintLine1")), Math.max(fm.stringWidth(Res.get("NoPaintLine2")), fm.stringWidth(Res.get("NoPaintLine3")))) > r.width - 10) && fSize > 9) {
                        --fSize;
                        g.setFont(new Font("SansSerif", Font.PLAIN, fSize));
                        fm = g.getFontMetrics();
                    }

                    // Each line is centred horizontally; the baselines sit 8 above, 5 below and 18
                    // below the vertical centre, 13 pixels apart.
                    int x = (r.width - fm.stringWidth(Res.get("NoPaintLine1"))) / 2;
                    g.drawString(Res.get("NoPaintLine1"), r.x + x, r.y + r.height / 2 - 8);

                    x = (r.width - fm.stringWidth(Res.get("NoPaintLine2"))) / 2;
                    g.drawString(Res.get("NoPaintLine2"), r.x + x, r.y + r.height / 2 + 5);

                    x = (r.width - fm.stringWidth(Res.get("NoPaintLine3"))) / 2;
                    g.drawString(Res.get("NoPaintLine3"), r.x + x, r.y + r.height / 2 + 18);

                    // reset drawing color to black
                    g2.setColor(Color.BLACK);
                }
            }
            else {
                boolean mirror = getPropertyValueBoolean("mirror");
                boolean flip = getPropertyValueBoolean("flip");

                // Scale by -1 applied after translating by -(2x+w) maps a coordinate p to 2x+w-p,
                // reflecting about the boundary's centre line: with x=10, w=100, 10 goes to 110
                // and 110 to 10, so the boundary maps onto itself.
                if (mirror || flip) {
                    AffineTransform trans = new AffineTransform();
                    trans.scale(mirror ? -1 : 1, flip ? -1 : 1);
                    trans.translate(mirror ? -(2 * r.x + r.width) : 0, flip ? -(2 * r.y + r.height) : 0);

                    g2.transform(trans);
                }

                Shape clip = g2.getClip();
                // The clip is one pixel larger than the boundary and is set in the transformed
                // space, where the mirrored boundary coincides with the original.
                g2.setClip(r.x, r.y, r.width + 1, r.height + 1);

                // adjust opacity
                Composite cmp = null;
                // An absent property means full opacity; only values in [0,1) install an alpha
                // composite, so negative values and values of 1 or more draw fully opaque.
                float opacity = (float) getPropertyValueDouble("imageopacity");
                if (getPropertyValue("imageopacity") == null) {
                    opacity = 1.0f;
                }

                if (opacity >= 0.0f && opacity < 1.0f) {
                    cmp = g2.getComposite();
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
                }

                // The image is drawn at its own pixel size, not stretched to the boundary; the
                // clip trims any excess, and scalePaintImage is what makes the sizes agree.
                g2.drawImage(image, r.x, r.y, image.getWidth(), image.getHeight(), null);

                if (cmp != null) {
                    g2.setComposite(cmp);
                }

                g2.setClip(clip);
            }

            // restore hints
            g2.setRenderingHints(origHints);
        }

        // show selection rect
        if (!drawAsFinal && isSelected() && !drawForprinting) {
            selection.paint(g2);
        }

        // Restore things to original values
        g2.setTransform(originalTrans);
        g2.setClip(originalClip);

    }

    public boolean isEditing() {
        return inEditMode;
    }

    public PaintComponent getPaintEditor() {
        return component;
    }

    public void editOnCanvas(boolean edit) {
        // Selection rotation is zeroed, ownership of the selection moves to the new editor, and
        // the paint edit panel is pointed at this object before rendering.
        if (edit) {
            inEditMode = true;
            
            // set selection
            selection.setRotation(0); // Always set to 0 when editing.
            this.component = new PaintComponent(this);
            selection.setOwner(this.component);
            parent.add(this.component);
            Builder.mainDialog.getAlbumEditPanel().getCCPaintEdit().setEditObject(this);
            
            // Deferred to the event queue so focus is requested after the component has been added
            // to the canvas.
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){
                    component.requestFocusInWindow();
                }
            });
            
            parent.render();
        }
        else if (component != null) {
            boolean changed = false;

            // Teardown happens only when the parent is the main canvas; otherwise edit mode stays
            // on and only the render below runs.
            if (component != null && parent != null && parent == Builder.mainDialog.getCanvas()) {
                parent.remove(component);
                component.cleanup();

                // The save result decides whether the image is reloaded and the project marked
                // dirty.
                changed = component.savePaintImage();
                
                // Give the focus back to the main window.
                Builder.mainDialog.getFrame().requestFocus(); 

                component = null;
                inEditMode = false;

                if (selection != null) {
                    selection.setOwner(parent);
                }
            }
            
            // update the image if needed
            if (changed) {
                // init reloads only when the initialized flag is clear; exceptions are swallowed
                // so the redraw and render still happen.
                try {
                    init(parent);
                }
                catch (Exception e) {
                }
                getParentComponent().redraw = true;
                Builder.mainDialog.setProjectDirty();
            }

            parent.render();
        }
    }

    public void clean() {
        // Deselecting also removes the selection and ends editing, except for locked objects,
        // which ignore setSelected.
        setSelected(false);
        isInitialized = false;
        image = null;
    }

    @Override
    public boolean validate(LogMessage lm) {
        // Always returns true; a boundary problem only adds an optional message to the log.
        boolean valid = true;

        Rectangle r = getBoundary();
        if (ValidateProjectFile.checkBoundary(r)) {
            lm.appendOptional(MessageFormat.format(Res.get("ShapeObject.Validate3"), Res.get("PaintOb"), Res
                    .get("PaintOb_low")));
        }

        return valid;
    }

    public Element exportToXML(boolean exportRuntime) throws JDOMException {
        // Runtime export leaves paint objects out by returning null; otherwise the object is
        // written as a "paint" element.
        if (exportRuntime) {
            return null;
        }
        return super.exportToXML("paint");
    }


    public void setObjectRect(Rectangle rect) {
        Rectangle old = getBoundary();
        setBoundary(rect);

        // Anchors are deleted and rebuilt from the new boundary; the bitmap itself is not rescaled
        // here.
        if (selection != null) {
            selection.deleteAnchors();
            selection.setBounds(rect);
            createAnchors();
        }

        if (inEditMode) {
            component.setBounds(rect);
        }

        firePropertyChange("setObjectRect", old, rect);
        Builder.mainDialog.setProjectDirty();
    }

    public void scalePaintImage(Rectangle r) {
        // Without a fileName there is nothing to scale; a failed load also returns without
        // changing anything.
        if (getPropertyValue("fileName") == null) {
            return; // there is no image to scale
        }

        if (image == null) {
            try {
                init(parent);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            if (image == null) {
                return; // the image could not be loaded
            }
        }

        // scale the image
        BufferedImage temp = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics2D = (Graphics2D)temp.getGraphics();

        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The background colour has alpha 0, so clearRect leaves every pixel fully transparent
        // before drawing.
        graphics2D.setBackground(new java.awt.Color(0x00FFFFFF, true));
        graphics2D.clearRect(0, 0, temp.getWidth(), temp.getHeight());

        // scale the image
        graphics2D.drawImage(image, 0, 0, r.width, r.height, 0, 0, image.getWidth(), image.getHeight(), null);

        image = null;
        image = temp;

        ProjectComponent pc = getParentComponent();

        // get the current project
        ProjectUtils pUtils = ProjectUtils.getCurrentProject(pc).projUtils;
        String path = pUtils.getProjectObjectFolder();

        // A newly generated name is used rather than overwriting the current file; the fileName
        // property is switched to it before saving.
        File imageFile = new File(FileUtils.generateFilename(path, ".png"));

        // update the filename property
        setPropertyValue("fileName", imageFile.getName());

        // save the image
        ImageToolKit.savePngImage(image, imageFile.getAbsolutePath());
        setInitFlag(false);
    }

    public void setRotation(int r) {
        // The previous value is read first so the change event carries old and new rotation, and
        // the selection is kept at the same angle.
        int old = getPropertyValueInt("rotation");
        setPropertyValueInt("rotation", r);
        if (selection != null) {
            selection.setRotation(r);
        }
        firePropertyChange("rotation", old, r);
    }

    public void setOpacity(float o) {
        // Stored as a double; draw treats only values in [0,1) as translucent.
        setPropertyValueDouble("imageopacity", o);
    }

    public void setSelected(boolean newValue) {
        if (isLocked()) {
            return;
        }
        // Only real transitions create or remove the selection, so repeated calls with the same
        // value do nothing.
        if (isSelected() != newValue) {
            super.setSelected(newValue);
            if (newValue) {
                createRBSelection();
            }
            else {
                removeRBSelection();
            }
        }
    }

    public void createRBSelection() {
        // The selection is observed by the parent canvas and given the current rotation and the
        // eight anchors.
        if (selection == null) { // shouldn't happen, but just in case
            int rotation = getPropertyValueInt("rotation");
            selection = new RBSelection(parent, getBoundary());
            if (rotation != 0) {
                selection.setRotation(rotation);
            }
            selection.addObserver(parent);
            createAnchors();
        }
    }

    public void removeRBSelection() {
        if (selection != null) {
            // Editing ends first so the editor saves and hands the selection back before it is
            // deleted.
            if (inEditMode) {
                editOnCanvas(false);
            }
            selection.deleteObservers();
            selection.delete();
            selection = null;
        }
    }

    private void createAnchors() {
        Rectangle r = getBoundary();
        // Anchors sit on the four corners and four edge midpoints, numbered 1 to 8 clockwise from
        // the top middle.
        selection.addAnchor(new Point(r.x, r.y), 8);
        selection.addAnchor(new Point(r.x + r.width, r.y), 2);
        selection.addAnchor(new Point(r.x + r.width, r.y + r.height), 4);
        selection.addAnchor(new Point(r.x, r.y + r.height), 6);
        selection.addAnchor(new Point(r.x + r.width / 2, r.y), 1);
        selection.addAnchor(new Point(r.x + r.width, r.y + r.height / 2), 3);
        selection.addAnchor(new Point(r.x + r.width / 2, r.y + r.height), 5);
        selection.addAnchor(new Point(r.x, r.y + r.height / 2), 7);
        selection.bRotateObject = false;
    }

    public String toString() {
        // Builds an HTML fragment: a bold label, a line break, then an indented "Location: x,y
        // wxh", such as "10,20 100x50".
        StringBuilder text = new StringBuilder("<b>");
        text.append(Res.get("PaintOb"));
        text.append(": ");
        text.append("</b>");
        text.append("<br>");

        Rectangle r1 = getBoundary();

        text.append("&nbsp;&nbsp;&nbsp;&nbsp;Location: ");
        text.append(r1.x);
        text.append(',');
        text.append(r1.y);
        text.append(' ');
        text.append(r1.width);
        text.append('x');
        text.append(r1.height);

        return text.toString();
    }

    public void drawForPrint(Graphics g)
            throws Exception {
        // The finally block resets the flag even when draw throws, so later screen drawing shows
        // the placeholder and selection again.
        drawForprinting = true;
        try {
            draw(g);
        } finally {
            drawForprinting = false;
        }

    }
}
