/*
 * Lets the user pick a crop rectangle over a scaled, possibly rotated preview of an ImageObject's
 * current image, either by dragging on CropCanvas or by typing x, y, width and height in print
 * units. Mouse points are unrotated into preview pixels, and pressAt, dragTo and releaseAt rewrite
 * the dialog's shared crop edges and trimBounds. MouseTracker, on the same canvas, echoes that
 * state into a floating tooltip and the four fields. Field edits run the other way, replaying a
 * press, drag and release through those methods. setImageObject must run before showing; OK maps
 * trimBounds to full-image pixels and records the crop with an undo edit.
 */
package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.framework.ui.PointModel;
import com.gallarel.framework.ui.Ruler;
import com.gallarel.geometry.Dimension2D;
import com.gallarel.model.ImageEditObject;
import com.gallarel.model.ImageObject;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.undo.Undo_ImageEdit;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.painter.RectanglePainter;

/**
 * Keeps all crop state in package-visible fields so the inner CropCanvas and MouseTracker can read
 * and write it directly; every crop coordinate below is in preview pixels, measured from the
 * unrotated preview's top-left.
 */
public class CropImageDialog extends FadeDialog {
    ImageObject imageObject;
    CropCanvas canvas;
    BufferedImage scaledImage;
    JPanel canvasPanel;
    FormattedField xField;
    FormattedField yField;
    FormattedField widthField;
    FormattedField heightField;
    JXPanel tooltipPanel;
    private RectanglePainter tooltipPainter;
    JLabel tooltipLabel;
    private Ruler horizontalRuler;
    private Ruler verticalRuler;
    /**
     * cropLeft/cropTop hold the anchor where a new crop started and cropRight/cropBottom the
     * opposite corner, which during a drag may lie left of or above the anchor; releaseAt reorders
     * them so left and top hold the smaller values.
     */
    int cropLeft;
    int cropTop;
    int cropRight;
    int cropBottom;
    /**
     * Kept as absolute differences of the edges, so they stay non-negative even while the corner
     * is reversed.
     */
    int cropWidth;
    int cropHeight;

    /**
     * True between a press that starts a new crop inside the preview and its release;
     * paintComponent then darkens around the live rectangle and MouseTracker reports its size.
     */
    boolean creatingCrop = false;

    /**
     * Set by a press on the corner handle, or by a width or height field edit, so the following
     * drag and release resize the rectangle instead of moving it.
     */
    boolean movingCrop = false;
    /**
     * Set by every release, every drag and the remove button; applyCrop records nothing while it
     * is false.
     */
    boolean cropChanged = false;
    boolean sizeLocked;
    /**
     * Read by the caller after the modal dialog closes; within this class only applyCrop sets it,
     * and only when the crop changed.
     */
    public boolean accept = false;
    /**
     * Degrees from the object's rotation property; the canvas rotates the preview about its centre
     * by this amount when painting and applies the inverse to mouse points.
     */
    private int rotation;
    /**
     * fitScale shrinks a rotated preview whose bounding box is taller than the screen allows and
     * inverseFitScale is its reciprocal; both stay 0 when no shrink happened, which scaleRect
     * treats as a factor of 1.
     */
    private double fitScale;
    private double inverseFitScale;
    /**
     * Multiplies preview pixels into the image's size times the object's own scale, the step
     * toPrintPoint takes before dividing by the canvas size; canvasToImage is its inverse and is
     * used by the field listeners.
     */
    private AffineTransform imageToCanvas;
    AffineTransform canvasToImage;
    /**
     * Set in setImageObject to the maximum print size divided by 300; toPrintPoint multiplies by
     * it to produce the numbers shown in the fields and the tooltip.
     */
    double printScaleX;
    private double printScaleY;

    /**
     * Raised around each programmatic setValue on the four fields so their value listeners return
     * at once instead of replaying the change onto the canvas and re-entering themselves.
     */
    boolean suppressFieldEvents = false;
    /**
     * Tooltip widths for plain hovering and for dragging, where the longer size text is shown; the
     * non-Windows values are wider.
     */
    private static final int tooltipWidth = Utility.isWindowsOS() ? 100 : 120;
    private static final int tooltipWidthDrag = Utility.isWindowsOS() ? 150 : 190;
    /**
     * Print-unit values last written into the x, y, width and height fields; the listeners read
     * them as the old position or size before applying a typed value.
     */
    double trimX;
    double trimY;
    double trimWidth;

    double trimHeight;
    /**
     * The committed crop in preview pixels; null means no crop, which applyCrop turns into a crop
     * of the whole image.
     */
    Rectangle trimBounds;
    /**
     * Distance from the grab point to the crop's top-left, stored by pressAt when moving, so
     * dragTo and releaseAt keep the rectangle at the same place under the cursor.
     */
    Point offset = new Point(0, 0);
    /**
     * Shared with both rulers; MouseTracker writes the unrotated cursor position into it.
     */
    PointModel pointModel = new PointModel();

    private JButton cancelButton = new JButton();
    private JButton okButton = new JButton();
    private JButton removeButton = new JButton();

    /**
     * Width over height of the crop, taken when a crop is created, loaded from a sub-image or
     * reset to the full preview; constrainAspect keeps Shift-resizes to it.
     */
    double aspectRatio = 0.0d;
    private static final Color backgroundColor = new Color(133, 133, 133);
    static Logger logger = Logger.getLogger(CropImageDialog.class);

    /**
     * Keeps the floating tooltip, the four fields and the ruler point model in step with mouse
     * events on the canvas; it only reads the crop state that CropCanvas maintains and does not
     * change the crop itself.
     */
    final class MouseTracker extends MouseInputAdapter {
        /**
         * MessageFormat patterns with at most two decimals; the values come from toPrintPoint.
         */
        private String positionFormat = "x: {0, number, ##0.0#}\", y: {1, number, ##0.0#}\"";
        private String sizeFormat = "width: {0, number, ##0.0#}\", height: {1, number, ##0.0#}\"";
        private CropImageDialog dialog;

        private MouseTracker() {

            dialog = CropImageDialog.this;
        }

        public final void mouseDragged(MouseEvent mouseEvent) {
            Point cursor = dialog.canvas.unrotatePoint(mouseEvent.getPoint());

            Point myPoint = (Point) (cursor.clone());

            if (myPoint.x > dialog.scaledImage.getWidth())
                myPoint.x = dialog.scaledImage.getWidth();
            if (myPoint.y > dialog.scaledImage.getHeight())
                myPoint.y = dialog.scaledImage.getHeight();

            // Picks the text by gesture: a new crop shows its size and fills all four fields, a
            // move (neither flag set) shows the top-left and fills x and y, and a handle resize
            // shows the size and fills width and height.
            if (dialog.creatingCrop) {
                Point2D.Double printSize = dialog.toPrintPoint(
                        new Point(dialog.cropWidth, dialog.cropHeight));
                dialog.tooltipLabel.setText(MessageFormat.format(this.sizeFormat,
                                                                 Double.valueOf(printSize.getX()),
                                                                 Double.valueOf(printSize.getY())));
                dialog.suppressFieldEvents = true;
                dialog.widthField.setValue(Double.valueOf(printSize.getX()));
                dialog.heightField.setValue(Double.valueOf(printSize.getY()));

                // The position comes from trimBounds, which dragTo rebuilds from the smaller
                // corner on each drag, so a crop dragged up or left still reports its true
                // top-left.
                Point2D.Double printPos = dialog.toPrintPoint(dialog.trimBounds.getLocation());
                dialog.xField.setValue(Double.valueOf(printPos.getX()));
                dialog.yField.setValue(Double.valueOf(printPos.getY()));
                dialog.suppressFieldEvents = false;
            } else if (!dialog.movingCrop) {
                Point2D.Double printPos = dialog.toPrintPoint(dialog.trimBounds.getLocation());
                dialog.tooltipLabel.setText("move crop " +
                                            MessageFormat.format(this.positionFormat,
                            Double.valueOf(printPos.getX()),
                            Double.valueOf(printPos.getY())));
                dialog.suppressFieldEvents = true;
                dialog.xField.setValue(Double.valueOf(printPos.getX()));
                dialog.yField.setValue(Double.valueOf(printPos.getY()));
                dialog.suppressFieldEvents = false;
            } else {
                Point2D.Double printSize = dialog.toPrintPoint(
                        new Point(dialog.cropWidth, dialog.cropHeight));
                dialog.tooltipLabel.setText(MessageFormat.format(this.sizeFormat,
                                                                 Double.valueOf(printSize.getX()),
                                                                 Double.valueOf(printSize.getY())));
                dialog.suppressFieldEvents = true;
                dialog.widthField.setValue(Double.valueOf(printSize.getX()));
                dialog.heightField.setValue(Double.valueOf(printSize.getY()));
                dialog.suppressFieldEvents = false;
            }

            // Shown while the unrotated cursor is on the preview or up to 10 pixels beyond its
            // right and bottom; it flips when its own size would pass those edges. Example:
            // preview 400 wide, tooltip 190 wide and cursor x 300 give 490, more than 400, so it
            // is placed left of the cursor.
            if ((cursor.x >= 0) && (cursor.y >= 0) &&
                (cursor.x <= (dialog.scaledImage.getWidth() + 10)) &&
                (cursor.y <= dialog.scaledImage.getHeight() + 10)) {
                dialog.tooltipPanel.setVisible(true);
                boolean horizontalFlip = cursor.x + dialog.tooltipPanel.getWidth() > dialog.scaledImage.getWidth();
                boolean verticalFlip = cursor.y + dialog.tooltipPanel.getHeight() > dialog.scaledImage.getHeight();
                dialog.tooltipPanel.setLocation(tooltipLocation(mouseEvent.getPoint(), horizontalFlip, verticalFlip));
                dialog.tooltipPanel.setSize(tooltipWidthDrag, 25);
                // paintImmediately repaints the tooltip now rather than queuing a repaint, so its
                // text keeps up with each drag event.
                dialog.tooltipPanel.paintImmediately(0, 0, dialog.tooltipPanel.getWidth(), dialog.tooltipPanel.getHeight());
                dialog.pointModel.setPoint(cursor.x, cursor.y, true);
            } else {
                dialog.tooltipPanel.setVisible(false);
            }
        }

        public final void mouseMoved(MouseEvent mouseEvent) {
            Point cursor = dialog.canvas.unrotatePoint(mouseEvent.getPoint());

            // The reported position is capped at the preview's right and bottom edges, so hovering
            // in the margin shows the edge value; negative points are not capped, and the check
            // below hides the tooltip for them.
            Point myPoint = (Point) (cursor.clone());

            if (myPoint.x > dialog.scaledImage.getWidth())
                myPoint.x = dialog.scaledImage.getWidth();
            if (myPoint.y > dialog.scaledImage.getHeight())
                myPoint.y = dialog.scaledImage.getHeight();

            Point2D.Double printPos = dialog.toPrintPoint(myPoint);
            dialog.tooltipLabel.setText(MessageFormat.format(this.positionFormat,
                            Double.valueOf(printPos.getX()),
                            Double.valueOf(printPos.getY())));

            // Hovering allows a 20-pixel margin below the preview where dragging allows 10, and
            // uses the narrower tooltipWidth.
            if ((cursor.x >= 0) && (cursor.y >= 0) &&
                (cursor.x <= (dialog.scaledImage.getWidth() + 10)) &&
                (cursor.y <= dialog.scaledImage.getHeight() + 20)) {
                dialog.tooltipPanel.setVisible(true);
                boolean horizontalFlip = cursor.x + dialog.tooltipPanel.getWidth() > dialog.scaledImage.getWidth();
                boolean verticalFlip = cursor.y + dialog.tooltipPanel.getHeight() > dialog.scaledImage.getHeight();
                dialog.tooltipPanel.setLocation(tooltipLocation(mouseEvent.getPoint(), horizontalFlip, verticalFlip));
                dialog.tooltipPanel.setSize(tooltipWidth, 25);
                dialog.tooltipPanel.paintImmediately(0, 0, dialog.tooltipPanel.getWidth(), dialog.tooltipPanel.getHeight());
                dialog.pointModel.setPoint(cursor.x, cursor.y);
            } else {
                dialog.tooltipPanel.setVisible(false);
            }
        }

        /**
         * Shows the tooltip on entry; the next move event positions it and may hide it again.
         */
        public final void mouseEntered(MouseEvent event) {
            dialog.tooltipPanel.setVisible(true);
        }

        /**
         * Hides the tooltip only when the unrotated exit point lies left of, above, below, or 10
         * or more pixels right of the preview; otherwise it stays as the last move left it.
         */
        public final void mouseExited(MouseEvent event) {
            Point cursor = dialog.canvas.unrotatePoint(event.getPoint());

            if ((cursor.x < 0) || (cursor.y < 0) ||
                (cursor.x >= (dialog.scaledImage.getWidth() + 10)) ||
                (cursor.y > dialog.scaledImage.getHeight()))
                dialog.tooltipPanel.setVisible(false);
        }

        /**
         * Converts the raw canvas point into layered-pane coordinates, where the tooltip lives.
         * Normally its top-left sits 15 pixels right of and 15 above the cursor; a horizontal flip
         * puts its right edge 15 pixels left of the cursor, and a vertical flip puts its bottom
         * edge 15 pixels above it.
         */
        private Point tooltipLocation(Point p, boolean horizontalFlip, boolean verticalFlip) {
            Point point = SwingUtilities.convertPoint(dialog.canvas, p, dialog.getLayeredPane());
            point.x += !horizontalFlip ? 15 : -dialog.tooltipPanel.getWidth() - 15;
            point.y -= !verticalFlip ? 15 : dialog.tooltipPanel.getHeight() + 15;
            return point;
        }
    }


    /**
     * Paints the preview with darkened surroundings and turns mouse input into crop edits. It
     * registers itself as its own mouse listener; each point is unrotated into preview pixels
     * before pressAt, dragTo and releaseAt update the dialog's crop fields. The field listeners
     * call those three methods directly with computed points, so they must work without a real
     * mouse event.
     */
    final class CropCanvas extends JPanel implements MouseInputListener {
        /**
         * The resize hot spot in preview pixels; updateHandle makes it 16 by 16 around a crop
         * corner, and paintComponent draws the arrow icon at its top-left.
         */
        private Rectangle handle = new Rectangle(0, 0, 5, 5);
        /**
         * True until a crop exists: while set, a press starts a new rectangle and the next release
         * ends creation. setImageObject clears it for an existing sub-image, and the remove button
         * sets it again for untyped objects.
         */
        boolean creating = true;
        private ImageIcon arrowIcon;
        /**
         * Shift that centres the preview inside the rotated bounds; it can be negative, e.g. a 960
         * by 640 preview in 640 by 960 bounds gives offsetX -160 and offsetY 160.
         */
        int offsetX;
        int offsetY;
        /**
         * Rotation about the canvas centre by the dialog's rotation, and its inverse; both are
         * rebuilt by setPreferredSize.
         */
        private AffineTransform rotateTransform;
        private AffineTransform unrotateTransform;

        private CropImageDialog dialog;

        CropCanvas() {
            this.dialog = CropImageDialog.this;

            this.arrowIcon = new ImageIcon(getClass().getResource("/images/dlg/arrowanchor.png"));

            setBackground(CropImageDialog.backgroundColor);
            addMouseListener(this);
            addMouseMotionListener(this);
        }

        /**
         * Rebuilds both rotation transforms around the new size's centre (halves truncated by int
         * division), so the dialog's rotation must already be set; setImageObject calls this
         * twice, and the second call, with the rotated bounds, fixes the centre used for painting
         * and mouse mapping.
         */
        public final void setPreferredSize(Dimension newSize) {
            this.rotateTransform = AffineTransform.getRotateInstance(Math.toRadians(this.dialog.rotation),
                                                                     newSize.width / 2, newSize.height / 2);

            this.unrotateTransform = AffineTransform.getRotateInstance(Math.toRadians(-dialog.rotation),
                                                                       newSize.width / 2, newSize.height / 2);

            super.setPreferredSize(newSize);
        }

        /**
         * Centres the handle on (cropRight, cropBottom) whenever both edge pairs differ, whichever
         * way the crop was dragged. Example: left 200, right 50, top 100, bottom 150 takes the
         * first branch: x = 50 - 8 = 42 and y = 100 + 50 - 8 = 142, so the 16-pixel square is
         * centred on (50, 150). With an equal edge pair the last branch uses the bounds'
         * bottom-right.
         */
        private void updateHandle() {
            Rectangle cropBounds = new Rectangle(Math.min(this.dialog.cropLeft, this.dialog.cropRight),
                                                 Math.min(this.dialog.cropTop, this.dialog.cropBottom),
                                                 Math.abs(this.dialog.cropRight - this.dialog.cropLeft),
                                                 Math.abs(this.dialog.cropBottom - this.dialog.cropTop));

            if ((this.dialog.cropLeft > this.dialog.cropRight) &&
                (this.dialog.cropTop < this.dialog.cropBottom)) {
                this.handle.x = cropBounds.x - 8;
                this.handle.y = cropBounds.y + cropBounds.height - 8;
            } else if ((this.dialog.cropLeft < this.dialog.cropRight) &&
                       (this.dialog.cropTop > this.dialog.cropBottom)) {
                this.handle.x = cropBounds.x + cropBounds.width - 8;
                this.handle.y = cropBounds.y - 8;
            } else if ((this.dialog.cropLeft > this.dialog.cropRight) &&
                       (this.dialog.cropTop > this.dialog.cropBottom)) {
                this.handle.x = cropBounds.x - 8;
                this.handle.y = cropBounds.y - 8;
            } else {
                this.handle.x = cropBounds.x + cropBounds.width - 8;
                this.handle.y = cropBounds.y + cropBounds.height - 8;
            }
            this.handle.width = 16;
            this.handle.height = 16;
        }

        /**
         * Works on a copy so the event's point is untouched. With a rotation it applies the
         * inverse rotation about the canvas centre, then removes offsetX/offsetY, giving
         * coordinates from the preview's top-left; without one the point comes back unchanged.
         */
        public final Point unrotatePoint(Point cursor) {
            Point myPoint = (Point) (cursor.clone());
            if (this.dialog.rotation != 0) {
                myPoint = (Point) this.unrotateTransform.transform(cursor, myPoint);
                myPoint.x -= this.offsetX;
                myPoint.y -= this.offsetY;
            }
            return myPoint;
        }

        public final void paintComponent(Graphics g) {
            super.paintComponent(g);

            // The preview's rectangle in canvas coordinates before rotation; both overlays are cut
            // out of it.
            Rectangle imageBounds = new Rectangle(this.offsetX,
                                                  this.offsetY,
                                                  this.dialog.scaledImage.getWidth(),
                                                  this.dialog.scaledImage.getHeight());
            logger.debug("Image bounds centered, not rotated: " + imageBounds);

            Graphics2D g2 = (Graphics2D) g;
            AffineTransform saveTransform = g2.getTransform();

            // Rotating the graphics instead of the image lets every shape below be drawn in
            // preview coordinates plus the offset.
            if (this.dialog.rotation != 0) g2.transform(this.rotateTransform);

            if (this.dialog.scaledImage != null) {
                // A TexturePaint anchored at imageBounds, filling that same rectangle, draws the
                // preview exactly once inside it.
                g2.setPaint(new TexturePaint(this.dialog.scaledImage, imageBounds));
                g2.fill(imageBounds);
            }
            logger.debug("crop flag " + this.dialog.creatingCrop);
            // During creation the area outside the live rectangle is darkened with translucent
            // grey and the handle icon is drawn at the moving corner.
            if (this.dialog.creatingCrop) {
                Rectangle cropBounds = new Rectangle(Math.min(this.dialog.cropLeft, this.dialog.cropRight) + this.offsetX,
                                                     Math.min(this.dialog.cropTop, this.dialog.cropBottom) + this.offsetY,
                                                     Math.abs(this.dialog.cropRight - this.dialog.cropLeft),
                                                     Math.abs(this.dialog.cropBottom - this.dialog.cropTop));
                logger.debug("Crop rectangle: " + cropBounds);

                // Subtracting the crop from the preview leaves a frame-shaped area, so only the
                // surroundings are darkened and the crop stays at full brightness.
                Area cheese = new Area(imageBounds);
                cheese.subtract(new Area(cropBounds));

                g2.setColor(new Color(100, 100, 100, 200));
                g2.fill(cheese);

                g2.drawImage(this.arrowIcon.getImage(), this.handle.x + this.offsetX, this.handle.y + this.offsetY, null);
            }

            // The committed crop gets the same overlay; once a drag has set trimBounds during
            // creation, both overlays are painted.
            if (this.dialog.trimBounds != null) {
                int offX = this.offsetX + this.dialog.trimBounds.x;
                int offY = this.offsetY + this.dialog.trimBounds.y;
                Shape cropBounds = new Rectangle(offX, offY, this.dialog.trimBounds.width, this.dialog.trimBounds.height);
                logger.debug("Crop rectangle: " + cropBounds);

                // For an object with a type property and a shape, its shape is asked for an
                // outline at the crop's bounds, so the undarkened area follows that outline. The
                // boundary is swapped in only for that call and restored at once, leaving the
                // object as it was.
                if ((this.dialog.imageObject.getPropertyValue("type") != null) && (this.dialog.imageObject.getShape() != null)) {
                    Rectangle saveRect = this.dialog.imageObject.getBoundary();
                    this.dialog.imageObject.setBoundary(cropBounds.getBounds());
                    cropBounds = this.dialog.imageObject.getShape().getShape(this.dialog.imageObject);
                    logger.debug("Crop shape bounds: " + cropBounds);
                    this.dialog.imageObject.setBoundary(saveRect);
                }
                // Recomputed on every paint so edge changes made outside the mouse path, such as
                // by the remove button, still get a matching handle.
                updateHandle();

                Area cheese = new Area(imageBounds);
                cheese.subtract(new Area(cropBounds));
                logger.debug("cheese " + cheese.getBounds());
                g2.setColor(new Color(100, 100, 100, 200));
                g2.fill(cheese);

                g2.drawImage(this.arrowIcon.getImage(), this.handle.x + this.offsetX, this.handle.y + this.offsetY, null);
            }

            // Leaves the Graphics with the transform it was given, as Swing expects of
            // paintComponent.
            g2.setTransform(saveTransform);
        }

        public final void mouseDragged(MouseEvent mouseEvent) {
            Point p = unrotatePoint(mouseEvent.getPoint());

            boolean shiftDown = false;
            int mod = mouseEvent.getModifiers();
            // Shift is passed on as the aspect-lock flag; dragTo uses it only while resizing.
            if ((mod & MouseEvent.SHIFT_MASK) != 0) shiftDown = true;

            dragTo(p, shiftDown);
        }

        public final void mouseMoved(MouseEvent mouseEvent) {
            Point cursor = unrotatePoint(mouseEvent.getPoint());

            // The handle is tested first so its resize cursor wins where it overlaps the crop;
            // inside the crop shows a hand, and the crosshair appears over the preview only while
            // there is no crop.
            if (this.handle.contains(cursor)) {
                setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
            } else if ((this.dialog.trimBounds != null) && (this.dialog.trimBounds.contains(cursor))) {
                setCursor(new Cursor(Cursor.HAND_CURSOR));
            } else if ((this.dialog.trimBounds == null) && (cursor.x < this.dialog.scaledImage.getWidth()) && (cursor.x >= 0) &&
                       (cursor.y < this.dialog.scaledImage.getHeight()) && (cursor.y >= 0)) {
                setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
            } else {
                setCursor(Cursor.getDefaultCursor());
            }
        }

        public final void mouseClicked(MouseEvent mouseEvent) {
        }

        public final void mousePressed(MouseEvent mouseEvent) {
            Point cursor = unrotatePoint(mouseEvent.getPoint());
            // Whether the press hits the handle decides between resizing and moving once a crop
            // exists.
            pressAt(cursor, this.handle.contains(cursor));
        }

        public final void mouseReleased(MouseEvent mouseEvent) {
            Point cursor = unrotatePoint(mouseEvent.getPoint());

            boolean shiftDown = false;
            int mod = mouseEvent.getModifiers();
            if ((mod & MouseEvent.SHIFT_MASK) != 0) shiftDown = true;

            releaseAt(cursor, shiftDown);
        }

        /**
         * Forces the edges inside the preview: left and top are raised to 0, right and bottom are
         * rebuilt from the sizes, and an overflow shrinks the size instead of shifting the
         * rectangle as the drag code does. Example: preview 400 wide, left 350 and width 100 give
         * right 400 and width 50.
         */
        public final void clampToImage() {
            if (this.dialog.cropLeft <= 0) this.dialog.cropLeft = 0;
            if (this.dialog.cropTop <= 0) this.dialog.cropTop = 0;

            this.dialog.cropRight = this.dialog.cropLeft + this.dialog.cropWidth;
            this.dialog.cropBottom = this.dialog.cropTop + this.dialog.cropHeight;

            if (this.dialog.cropRight > this.dialog.scaledImage.getWidth()) {
                this.dialog.cropRight = this.dialog.scaledImage.getWidth();
                this.dialog.cropWidth = Math.abs(this.dialog.cropRight - this.dialog.cropLeft);
            }
            if (this.dialog.cropBottom > this.dialog.scaledImage.getHeight()) {
                this.dialog.cropBottom = this.dialog.scaledImage.getHeight();
                this.dialog.cropHeight = Math.abs(this.dialog.cropBottom - this.dialog.cropTop);
            }
        }

        public final void mouseEntered(MouseEvent mouseEvent) {
        }

        public final void mouseExited(MouseEvent mouseEvent) {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }

        /**
         * Moves the dragged corner so width equals aspectRatio times height, growing whichever
         * side the cursor asks for most, then shrinking to fit the preview. Example: ratio 2, left
         * 10, top 10, corner (150, 60): height 50 gives width 100 and x 110, but right 150 lies
         * beyond it, so width 140 and height 70 give the corner (150, 80). The int casts drop
         * fractions.
         */
        private void constrainAspect() {
            Point p = new Point(0, 0);

            double h = this.dialog.cropBottom - this.dialog.cropTop;
            double w = this.dialog.aspectRatio * h;
            p.x = ((int) (this.dialog.cropLeft + w));
            p.y = this.dialog.cropBottom;

            if (this.dialog.cropRight > p.x) {
                w = this.dialog.cropRight - this.dialog.cropLeft;
                h = w / this.dialog.aspectRatio;
                p.x = this.dialog.cropRight;
                p.y = ((int) (this.dialog.cropTop + h));
            }

            // Past the right edge, the width is cut to the remaining space and the height follows;
            // the bottom check then runs on that result and can shrink it again.
            if (p.x > this.dialog.scaledImage.getWidth()) {
                w = this.dialog.scaledImage.getWidth() - this.dialog.cropLeft;
                h = w / this.dialog.aspectRatio;
                p.x = this.dialog.scaledImage.getWidth();
                p.y = ((int) (this.dialog.cropTop + h));
            }

            if (p.y > this.dialog.scaledImage.getHeight()) {
                h = this.dialog.scaledImage.getHeight() - this.dialog.cropTop;
                w = this.dialog.aspectRatio * h;
                p.x = ((int) (this.dialog.cropLeft + w));
                p.y = this.dialog.scaledImage.getHeight();
            }

            this.dialog.cropRight = p.x;
            this.dialog.cropBottom = p.y;
        }

        public final void pressAt(Point cursor, boolean isOnHandle) {
            // With no crop yet, a press inside the preview starts one with both corners at the
            // cursor; a press outside changes nothing. This branch returns before updateHandle and
            // repaint, leaving the first paint to dragTo.
            if (this.creating) {
                Rectangle imageBounds = new Rectangle(this.dialog.scaledImage.getWidth(), this.dialog.scaledImage.getHeight());
                if (imageBounds.contains(cursor)) {
                    this.dialog.cropLeft = (this.dialog.cropRight = cursor.x);
                    this.dialog.cropTop = (this.dialog.cropBottom = cursor.y);
                    this.dialog.creatingCrop = true;
                    this.dialog.cropWidth = 0;
                    this.dialog.cropHeight = 0;
                }
                return;
            } else if (isOnHandle) {
                this.dialog.movingCrop = true;

                this.dialog.cropRight = cursor.x;
                this.dialog.cropBottom = cursor.y;

                if (this.dialog.cropRight > this.dialog.scaledImage.getWidth())
                    this.dialog.cropRight = this.dialog.scaledImage.getWidth();
                if (this.dialog.cropBottom > this.dialog.scaledImage.getHeight()) {
                    this.dialog.cropBottom = this.dialog.scaledImage.getHeight();
                }
                this.dialog.cropWidth = Math.abs(this.dialog.cropRight - this.dialog.cropLeft);
                this.dialog.cropHeight = Math.abs(this.dialog.cropBottom - this.dialog.cropTop);

                if (this.dialog.cropLeft <= 0) this.dialog.cropLeft = 0;
                if (this.dialog.cropTop <= 0) this.dialog.cropTop = 0;

                this.dialog.cropRight = this.dialog.cropLeft + this.dialog.cropWidth;
                this.dialog.cropBottom = this.dialog.cropTop + this.dialog.cropHeight;

                if (this.dialog.cropRight > this.dialog.scaledImage.getWidth()) {
                    this.dialog.cropLeft = (this.dialog.scaledImage.getWidth() - this.dialog.cropWidth);
                    this.dialog.cropRight = this.dialog.scaledImage.getWidth();
                }
                if (this.dialog.cropBottom > this.dialog.scaledImage.getHeight()) {
                    this.dialog.cropTop = (this.dialog.scaledImage.getHeight() - this.dialog.cropHeight);
                    this.dialog.cropBottom = this.dialog.scaledImage.getHeight();
                }
            } else {
                // Moving: the grab point is capped at the crop's right and bottom, and offset
                // records how far the top-left lies from it, so later points plus offset give the
                // new top-left. Example: left 50 and a press at x 80 store -30; a drag to 100 puts
                // left at 70. On the press itself the top-left does not move.
                cursor.x = (cursor.x <= this.dialog.cropRight ? cursor.x : this.dialog.cropRight);
                cursor.y = (cursor.y <= this.dialog.cropBottom ? cursor.y : this.dialog.cropBottom);

                int deltaX = this.dialog.cropLeft - cursor.x;
                int deltaY = this.dialog.cropTop - cursor.y;

                this.dialog.offset.x = deltaX;
                this.dialog.offset.y = deltaY;

                cursor.translate(this.dialog.offset.x, this.dialog.offset.y);
                this.dialog.cropLeft = cursor.x;
                this.dialog.cropTop = cursor.y;

                if (this.dialog.cropLeft <= 0) this.dialog.cropLeft = 0;
                if (this.dialog.cropTop <= 0) this.dialog.cropTop = 0;

                this.dialog.cropRight = this.dialog.cropLeft + this.dialog.cropWidth;
                this.dialog.cropBottom = this.dialog.cropTop + this.dialog.cropHeight;

                if (this.dialog.cropRight > this.dialog.scaledImage.getWidth()) {
                    this.dialog.cropLeft = (this.dialog.scaledImage.getWidth() - this.dialog.cropWidth);
                    this.dialog.cropRight = this.dialog.scaledImage.getWidth();
                }
                if (this.dialog.cropBottom > this.dialog.scaledImage.getHeight()) {
                    this.dialog.cropTop = (this.dialog.scaledImage.getHeight() - this.dialog.cropHeight);
                    this.dialog.cropBottom = this.dialog.scaledImage.getHeight();
                }
            }
            updateHandle();
            repaint();
        }

        public final void releaseAt(Point cursor, boolean isShiftDown) {
            if (this.creating) {
                // Ends creation by clearing both flags, so later presses resize or move this crop.
                this.dialog.creatingCrop = (this.creating = false);

                // Clamps the edges to the canvas first, then to the preview size below, before the
                // sizes are taken.
                Rectangle bounds = new Rectangle(0, 0, getWidth(), getHeight());
                this.dialog.boundImage(bounds);

                if (this.dialog.cropRight > this.dialog.scaledImage.getWidth())
                    this.dialog.cropRight = this.dialog.scaledImage.getWidth();
                if (this.dialog.cropBottom > this.dialog.scaledImage.getHeight())
                    this.dialog.cropBottom = this.dialog.scaledImage.getHeight();
                this.dialog.cropWidth = Math.abs(this.dialog.cropRight - this.dialog.cropLeft);
                this.dialog.cropHeight = Math.abs(this.dialog.cropBottom - this.dialog.cropTop);

                // Puts the smaller coordinate into cropLeft and cropTop after a drag up or left.
                // cropRight and cropBottom are then rebuilt from the absolute size.
                if ((this.dialog.cropRight < this.dialog.cropLeft) &&
                    (this.dialog.cropTop < this.dialog.cropBottom)) {
                    this.dialog.cropLeft = this.dialog.cropRight;
                    this.dialog.cropTop = (this.dialog.cropBottom - this.dialog.cropHeight);
                } else if ((this.dialog.cropLeft < this.dialog.cropRight) &&
                           (this.dialog.cropTop > this.dialog.cropBottom)) {
                    this.dialog.cropLeft = (this.dialog.cropRight - this.dialog.cropWidth);
                    this.dialog.cropTop = this.dialog.cropBottom;
                } else if ((this.dialog.cropLeft > this.dialog.cropRight) &&
                           (this.dialog.cropTop > this.dialog.cropBottom)) {
                    // Example: a drag from (200, 150) to (50, 100) takes this branch: left 50, top
                    // 100, width 150, height 50, so right becomes 200 and bottom 150.
                    this.dialog.cropLeft = this.dialog.cropRight;
                    this.dialog.cropTop = this.dialog.cropBottom;
                }
                this.dialog.cropRight = this.dialog.cropLeft + this.dialog.cropWidth;
                this.dialog.cropBottom = this.dialog.cropTop + this.dialog.cropHeight;

                // Ratio of the new crop for later Shift-resizes; the division is in floating
                // point, so a height of 0 gives an infinite or NaN ratio, not an exception.
                this.dialog.aspectRatio = ((double) this.dialog.cropWidth / this.dialog.cropHeight);
            } else {
                // Once a crop exists the release point is capped at the current right and bottom
                // edges, for both resizing and moving.
                cursor.x = (cursor.x <= this.dialog.cropRight ? cursor.x : this.dialog.cropRight);
                cursor.y = (cursor.y <= this.dialog.cropBottom ? cursor.y : this.dialog.cropBottom);

                // Resizing repeats the dragTo steps and clears movingCrop, so the next press
                // decides its mode afresh.
                if (this.dialog.movingCrop) {
                    this.dialog.cropRight = cursor.x;
                    this.dialog.cropBottom = cursor.y;

                    if (isShiftDown) constrainAspect();

                    this.dialog.cropWidth = Math.abs(this.dialog.cropRight - this.dialog.cropLeft);
                    this.dialog.cropHeight = Math.abs(this.dialog.cropBottom - this.dialog.cropTop);

                    this.dialog.movingCrop = false;

                    if (this.dialog.cropLeft <= 0) this.dialog.cropLeft = 0;
                    if (this.dialog.cropTop <= 0) this.dialog.cropTop = 0;

                    this.dialog.cropRight = this.dialog.cropLeft + this.dialog.cropWidth;
                    this.dialog.cropBottom = this.dialog.cropTop + this.dialog.cropHeight;

                    if (this.dialog.cropRight > this.dialog.scaledImage.getWidth()) {
                        this.dialog.cropLeft = (this.dialog.scaledImage.getWidth() - this.dialog.cropWidth);
                        this.dialog.cropRight = this.dialog.scaledImage.getWidth();
                    }
                    if (this.dialog.cropBottom > this.dialog.scaledImage.getHeight()) {
                        this.dialog.cropTop = (this.dialog.scaledImage.getHeight() - this.dialog.cropHeight);
                        this.dialog.cropBottom = this.dialog.scaledImage.getHeight();
                    }
                } else {
                    // Moving: the stored offset turns the release point into the final top-left,
                    // and an overflow shifts the rectangle back inside the preview at the same
                    // size.
                    cursor.translate(this.dialog.offset.x, this.dialog.offset.y);
                    this.dialog.cropLeft = cursor.x;
                    this.dialog.cropTop = cursor.y;

                    if (this.dialog.cropLeft <= 0) this.dialog.cropLeft = 0;
                    if (this.dialog.cropTop <= 0) this.dialog.cropTop = 0;

                    this.dialog.cropRight = this.dialog.cropLeft + this.dialog.cropWidth;
                    this.dialog.cropBottom = this.dialog.cropTop + this.dialog.cropHeight;

                    if (this.dialog.cropRight > this.dialog.scaledImage.getWidth()) {
                        this.dialog.cropLeft = (this.dialog.scaledImage.getWidth() - this.dialog.cropWidth);
                        this.dialog.cropRight = this.dialog.scaledImage.getWidth();
                    }
                    if (this.dialog.cropBottom > this.dialog.scaledImage.getHeight()) {
                        this.dialog.cropTop = (this.dialog.scaledImage.getHeight() - this.dialog.cropHeight);
                        this.dialog.cropBottom = this.dialog.scaledImage.getHeight();
                    }
                }

            }

            // Every release commits: trimBounds is rebuilt from the smaller corner and the sizes,
            // the canvas asks any enclosing viewport to show it, and the whole panel repaints so
            // rulers and overlay update together.
            this.dialog.cropChanged = true;
            updateHandle();

            this.dialog.trimBounds = new Rectangle(Math.min(this.dialog.cropLeft, this.dialog.cropRight),
                    Math.min(this.dialog.cropTop, this.dialog.cropBottom),
                    this.dialog.cropWidth, this.dialog.cropHeight);
            scrollRectToVisible(this.dialog.trimBounds);
            this.dialog.canvasPanel.repaint();
        }

        public final void dragTo(Point cursor, boolean isShiftDown) {
            // Creating: only the moving corner follows the cursor, capped at the preview's right
            // and bottom; it may pass left of or above the anchor, and negative values are left
            // for releaseAt's boundImage to clamp.
            if (this.creating) {
                this.dialog.cropRight = cursor.x;
                this.dialog.cropBottom = cursor.y;

                if (this.dialog.cropRight > this.dialog.scaledImage.getWidth())
                    this.dialog.cropRight = this.dialog.scaledImage.getWidth();
                if (this.dialog.cropBottom > this.dialog.scaledImage.getHeight())
                    this.dialog.cropBottom = this.dialog.scaledImage.getHeight();
                this.dialog.cropWidth = Math.abs(this.dialog.cropRight - this.dialog.cropLeft);
                this.dialog.cropHeight = Math.abs(this.dialog.cropBottom - this.dialog.cropTop);
            } else if (this.dialog.movingCrop) {
                // Resizing: after the optional aspect lock the size is the absolute distance from
                // the anchor and right/bottom are rebuilt as left plus size, so dragging past the
                // anchor grows the rectangle on the other side. Example: left 100 and cursor x 60
                // give width 40 and right 140.
                this.dialog.cropRight = cursor.x;
                this.dialog.cropBottom = cursor.y;

                if (isShiftDown) constrainAspect();

                if (this.dialog.cropRight > this.dialog.scaledImage.getWidth())
                    this.dialog.cropRight = this.dialog.scaledImage.getWidth();
                if (this.dialog.cropBottom > this.dialog.scaledImage.getHeight()) {
                    this.dialog.cropBottom = this.dialog.scaledImage.getHeight();
                }
                this.dialog.cropWidth = Math.abs(this.dialog.cropRight - this.dialog.cropLeft);
                this.dialog.cropHeight = Math.abs(this.dialog.cropBottom - this.dialog.cropTop);

                if (this.dialog.cropLeft <= 0) this.dialog.cropLeft = 0;
                if (this.dialog.cropTop <= 0) this.dialog.cropTop = 0;

                this.dialog.cropRight = this.dialog.cropLeft + this.dialog.cropWidth;
                this.dialog.cropBottom = this.dialog.cropTop + this.dialog.cropHeight;

                if (this.dialog.cropRight > this.dialog.scaledImage.getWidth()) {
                    this.dialog.cropLeft = (this.dialog.scaledImage.getWidth() - this.dialog.cropWidth);
                    this.dialog.cropRight = this.dialog.scaledImage.getWidth();
                }
                if (this.dialog.cropBottom > this.dialog.scaledImage.getHeight()) {
                    this.dialog.cropTop = (this.dialog.scaledImage.getHeight() - this.dialog.cropHeight);
                    this.dialog.cropBottom = this.dialog.scaledImage.getHeight();
                }
            } else {
                // Moving: the offset from pressAt keeps the grab point fixed on the crop, and an
                // overflow shifts it back. Example: preview 400 wide, width 100: left 350 becomes
                // 300 with right 400.
                cursor.translate(this.dialog.offset.x, this.dialog.offset.y);
                this.dialog.cropLeft = cursor.x;
                this.dialog.cropTop = cursor.y;

                if (this.dialog.cropLeft <= 0) this.dialog.cropLeft = 0;
                if (this.dialog.cropTop <= 0) this.dialog.cropTop = 0;

                this.dialog.cropRight = this.dialog.cropLeft + this.dialog.cropWidth;
                this.dialog.cropBottom = this.dialog.cropTop + this.dialog.cropHeight;

                if (this.dialog.cropRight > this.dialog.scaledImage.getWidth()) {
                    this.dialog.cropLeft = (this.dialog.scaledImage.getWidth() - this.dialog.cropWidth);
                    this.dialog.cropRight = this.dialog.scaledImage.getWidth();
                }
                if (this.dialog.cropBottom > this.dialog.scaledImage.getHeight()) {
                    this.dialog.cropTop = (this.dialog.scaledImage.getHeight() - this.dialog.cropHeight);
                    this.dialog.cropBottom = this.dialog.scaledImage.getHeight();
                }

            }

            // Rebuilt on every drag so paintComponent and MouseTracker see the live rectangle.
            this.dialog.trimBounds = new Rectangle(Math.min(this.dialog.cropLeft, this.dialog.cropRight),
                    Math.min(this.dialog.cropTop, this.dialog.cropBottom),
                    this.dialog.cropWidth, this.dialog.cropHeight);
            updateHandle();
            this.dialog.cropChanged = true;

            // Painted now rather than queued, so the overlay keeps up with each drag event.
            paintImmediately(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * A number field that selects all its text after each permanent focus change, gained or lost.
     */
    final class FormattedField extends JFormattedTextField {
        public FormattedField(DecimalFormat format) {
            super(format);
        }

        protected final void processFocusEvent(FocusEvent event) {
            super.processFocusEvent(event);
            // Temporary focus changes, such as switching to another window, leave the selection
            // alone.
            if (event.isTemporary()) return;
            // Deferred with invokeLater so the selection is made after the current focus event,
            // including the field's own handling of it, has been processed.
            SwingUtilities.invokeLater(new Runnable() {
                public final void run() {
                    CropImageDialog.FormattedField.this.selectAll();
                }
            });
        }
    }

    /**
     * Only builds the empty dialog; setImageObject must be called before it is shown.
     */
    public CropImageDialog(Frame frame) {
        super(frame);
    }

    /**
     * Builds the whole dialog for one image in order: preview size and image, canvas, any existing
     * crop, rotation fit, transforms, buttons, rulers, tooltip and fields. Later steps read the
     * preview size and crop fields set by earlier ones, so the order matters. Exceptions from
     * saving the modified image propagate to the caller.
     */
    public void setImageObject(ImageObject imageObject) throws Exception {
        this.imageObject = imageObject;
        // Pending changes are saved before getCurrentImage is read below.
        if (imageObject.imageModified) imageObject.saveModifiedImage();

        this.rotation = imageObject.getPropertyValueInt("rotation");
        logger.debug("Rotation " + this.rotation);

        GraphicsEnvironment graphics = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // The preview height is the smallest of 640, the usable screen height less 220, and the
        // image height.
        int maxHeight = graphics.getMaximumWindowBounds().height - 220;
        logger.debug("Max height " + maxHeight);
        int height = Math.min(640, maxHeight);
        height = Math.min(height, imageObject.getCurrentImage().getHeight());
        int width = Math.min(height, imageObject.getCurrentImage().getWidth());

        Rectangle rect = imageObject.getBoundary();
        Rectangle rectSub = imageObject.getSubRect();
        // deltaRatio compares the sub-rectangle's shape with the boundary's, and the preview width
        // is divided by it. Example: image 1200 by 800 (ratio 1.5), boundary 200 by 200 (ratio 1)
        // and sub-rect 600 by 400 (ratio 1.5) give deltaRatio 1.5, so a 640-pixel height yields
        // width 640 * 1.5 / 1.5 = 640; equal shapes would give 960.
        double ratio = (rect.getWidth() / rect.getHeight());
        double subRatio = (rectSub.getWidth() / rectSub.getHeight());
        double deltaRatio = subRatio / ratio;
        double imageRatio = (double) imageObject.getCurrentImage().getWidth() / imageObject.getCurrentImage().getHeight();
        width = (int) (height * imageRatio / deltaRatio);

        graphics = GraphicsEnvironment.getLocalGraphicsEnvironment();
        int maxWidth = graphics.getMaximumWindowBounds().width - 40;
        logger.debug("Max width " + maxWidth);

        // Too wide for the screen, less 40: width is capped and height recomputed with the same
        // ratios, so the preview only shrinks.
        if (width > maxWidth) {
            width = maxWidth;
            double myHeight = (width / imageRatio * deltaRatio);
            height = (int) myHeight;
        }
        this.scaledImage = ImageToolKit.scaleImage(imageObject.getCurrentImage(), width, height, false);

        // The tracker is added after the canvas registered itself in its constructor, so both
        // receive the same events.
        MouseTracker mouseTracker = new MouseTracker();
        this.canvas = new CropCanvas();
        this.canvas.addMouseListener(mouseTracker);
        this.canvas.addMouseMotionListener(mouseTracker);
        Dimension dimension = new Dimension(width, height);
        // This first call builds the rotation transforms around the unrotated centre; they are
        // replaced when the rotated size is set below.
        this.canvas.setPreferredSize(dimension);
        this.canvas.setMaximumSize(dimension);
        this.canvas.setMinimumSize(dimension);

        logger.debug("Image panel preferred size: " + this.canvas.getPreferredSize());

        // An existing sub-image becomes the starting crop: sX, sY, sW and sH are in full-image
        // pixels and are scaled by preview over image size, then the size is capped at the
        // preview. Example: image 1200 wide, preview 960: factor 0.8, so sX 300 becomes 240.
        if (imageObject.isSubImage) {
            this.creatingCrop = false;
            this.canvas.creating = false;

            this.trimBounds = new Rectangle();
            this.trimBounds.x = imageObject.sX;
            this.trimBounds.y = imageObject.sY;
            this.trimBounds.width = imageObject.sW;
            this.trimBounds.height = imageObject.sH;
            logger.debug("Initial trim bounds: " + this.trimBounds);

            double scaleX = (double) this.scaledImage.getWidth() / this.imageObject.getCurrentImage().getWidth();
            double scaleY = (double) this.scaledImage.getHeight() / this.imageObject.getCurrentImage().getHeight();
            logger.debug("Scale x: " + scaleX);
            logger.debug("Scale y: " + scaleY);

            this.trimBounds = new Rectangle((int) (this.trimBounds.getX() * scaleX),
                    (int) (this.trimBounds.getY() * scaleY),
                    (int) (this.trimBounds.getWidth() * scaleX),
                    (int) (this.trimBounds.getHeight() * scaleY));

            if (this.trimBounds.width > width) this.trimBounds.width = width;
            if (this.trimBounds.height > height) this.trimBounds.height = height;
            logger.debug("Scaled trim bounds: " + this.trimBounds);

            this.cropLeft = this.trimBounds.x;
            this.cropTop = this.trimBounds.y;

            this.cropRight = (this.cropLeft + this.trimBounds.width);
            this.cropBottom = (this.cropTop + this.trimBounds.height);

            this.cropWidth = this.trimBounds.width;
            this.cropHeight = this.trimBounds.height;

            this.aspectRatio = ((double) this.trimBounds.width / this.trimBounds.height);
            logger.debug("Aspect ratio: " + this.aspectRatio);
        }

        Rectangle orig = new Rectangle(0, 0, this.canvas.getPreferredSize().width, this.canvas.getPreferredSize().height);
        Rectangle rotatedBounds = new Rectangle(orig);

        // The canvas must hold the rotated preview, so its size is the bounding box of the rotated
        // rectangle; at 90 degrees a 960 by 640 preview needs bounds of about 640 by 960.
        if (this.rotation != 0) {
            AffineTransform at = AffineTransform.getRotateInstance(Math.toRadians(this.rotation));
            Shape rotatedShape = at.createTransformedShape(rotatedBounds);
            rotatedBounds = new Rectangle(0, 0, rotatedShape.getBounds().width, rotatedShape.getBounds().height);
            logger.debug("Rotated bounds: " + rotatedBounds);
        }

        // A rotated box taller than maxHeight is scaled down by fitScale = maxHeight / height,
        // e.g. 800 / 960 ≈ 0.833; the bounds, the preview image and any crop all go through
        // scaleRect with it, so they stay in proportion.
        if (rotatedBounds.height > maxHeight) {
            this.fitScale = (maxHeight / rotatedBounds.getHeight());
            this.inverseFitScale = (rotatedBounds.getHeight() / maxHeight);

            rotatedBounds = scaleRect(rotatedBounds, true);
            logger.debug("ipBounds " + rotatedBounds);

            Rectangle imageBounds = new Rectangle(0, 0, this.scaledImage.getWidth(), this.scaledImage.getHeight());
            logger.debug("Orig image bounds " + imageBounds);

            imageBounds = scaleRect(imageBounds, true);
            logger.debug("Rotated scaled image bounds " + imageBounds);

            this.scaledImage = ImageToolKit.scaleImage(this.scaledImage, imageBounds.width, imageBounds.height, true);

            if (this.trimBounds != null) {
                this.trimBounds = scaleRect(this.trimBounds, true);
                logger.debug("Rotated scaled trim bounds: " + this.trimBounds);
                // Crop edges and ratio are refreshed from the scaled trimBounds so the two stay in
                // agreement.
                this.cropLeft = this.trimBounds.x;
                this.cropTop = this.trimBounds.y;
                this.cropRight = (this.cropLeft + this.trimBounds.width);
                this.cropBottom = (this.cropTop + this.trimBounds.height);
                this.cropWidth = this.trimBounds.width;
                this.cropHeight = this.trimBounds.height;
                this.aspectRatio = ((double) this.trimBounds.width / this.trimBounds.height);
            }
        }
        logger.debug("Image panel bounds: " + rotatedBounds);

        Dimension imageDimension = new Dimension(rotatedBounds.width, rotatedBounds.height);
        // Second setPreferredSize call, with the rotated size; the rotation transforms now centre
        // on it.
        this.canvas.setPreferredSize(imageDimension);
        this.canvas.setMaximumSize(imageDimension);
        this.canvas.setMinimumSize(imageDimension);

        // Half the difference between the bounds and the preview; paintComponent adds these
        // offsets and unrotatePoint subtracts them.
        this.canvas.offsetX = ((rotatedBounds.width - this.scaledImage.getWidth()) / 2);
        logger.debug("Adjusted x: " + this.canvas.offsetX);
        this.canvas.offsetY = ((rotatedBounds.height - this.scaledImage.getHeight()) / 2);
        logger.debug("Adjusted y: " + this.canvas.offsetY);

        // Image size in object units: pixels times the object's scale factors.
        Dimension2D.Double imageSize = new Dimension2D.Double(
                this.imageObject.getCurrentImage().getWidth() * this.imageObject.getScaleX(),
                this.imageObject.getCurrentImage().getHeight() * this.imageObject.getScaleY());

        // Example: an image 1200 wide with scaleX 0.5 is 600 units; over a 960-pixel preview each
        // preview pixel is 0.625 units, and canvasToImage multiplies by 1.6.
        this.imageToCanvas = AffineTransform.getScaleInstance(
                imageSize.getWidth() / this.scaledImage.getWidth(),
                imageSize.getHeight() / this.scaledImage.getHeight());

        this.canvasToImage = AffineTransform.getScaleInstance(
                this.scaledImage.getWidth() / imageSize.getWidth(),
                this.scaledImage.getHeight() / imageSize.getHeight());

        Dimension maxPrint = ProjectDefines.getMaxPrintSize();
        this.printScaleX = (maxPrint.getWidth() / 300.0D);
        this.printScaleY = (maxPrint.getHeight() / 300.0D);

        // Modal, so the caller's setVisible(true) returns only once the dialog is hidden by OK,
        // Cancel or closing.
        setModal(true);

        setTitle(Res.get("AppName"));
        setResizable(false);
        getContentPane().setLayout(new BorderLayout());

        DialogHeaderPanel header = new DialogHeaderPanel(
                Res.get("dialog.crop.title"),
                Res.get("dialog.crop.header"),
                new ImageIcon(getClass().getResource("/images/dlg/crop_header_icon.png"))
        );
        getContentPane().add(header, "North");

        this.cancelButton.setText(Res.get("Cancel"));
        // Cancel and Remove are not focusable, leaving OK to take the initial focus requested at
        // the end.
        this.cancelButton.setFocusable(false);
        this.cancelButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                CropImageDialog.this.cancel();
            }
        });

        this.okButton.setText(Res.get("OK"));
        this.okButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                CropImageDialog.this.applyCrop();
            }
        });

        this.removeButton.setText(Res.get("dialog.crop.button.remove"));
        this.removeButton.setFocusable(false);
        this.removeButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                // Without a type property the crop is dropped and the canvas returns to creation
                // mode, so the next press starts a new crop; applyCrop later treats the null
                // trimBounds as the whole image.
                if (CropImageDialog.this.imageObject.getPropertyValue("type") == null) {
                    CropImageDialog.this.trimBounds = null;
                    CropImageDialog.this.cropChanged = true;

                    CropImageDialog.this.creatingCrop = false;
                    CropImageDialog.this.movingCrop = false;
                    CropImageDialog.this.sizeLocked = false;
                    CropImageDialog.this.canvas.creating = true;
                } else {
                    // A typed object keeps a crop covering the whole preview instead; if none
                    // existed, one is made and creation mode is left.
                    if (CropImageDialog.this.trimBounds == null) {
                        CropImageDialog.this.trimBounds = new Rectangle();
                        CropImageDialog.this.creatingCrop = false;
                        CropImageDialog.this.canvas.creating = false;
                    }
                    CropImageDialog.this.trimBounds.x = 0;
                    CropImageDialog.this.trimBounds.y = 0;

                    CropImageDialog.this.trimBounds.width = CropImageDialog.this.scaledImage.getWidth();
                    CropImageDialog.this.trimBounds.height = CropImageDialog.this.scaledImage.getHeight();
                    CropImageDialog.this.cropLeft = 0;
                    CropImageDialog.this.cropTop = 0;
                    CropImageDialog.this.cropRight = CropImageDialog.this.trimBounds.width;
                    CropImageDialog.this.cropBottom = CropImageDialog.this.trimBounds.height;
                    CropImageDialog.this.cropWidth = CropImageDialog.this.trimBounds.width;
                    CropImageDialog.this.cropHeight = CropImageDialog.this.trimBounds.height;
                    CropImageDialog.this.aspectRatio = ((double) CropImageDialog.this.trimBounds.width / CropImageDialog.this.trimBounds.height);
                }

                // The position fields read zero afterwards; the size fields show the full-image
                // crop of a typed object and zero otherwise.
                CropImageDialog.this.trimX = CropImageDialog.this.trimY = CropImageDialog.this.trimWidth = CropImageDialog.this.trimHeight = 0.0d;
                if (CropImageDialog.this.trimBounds != null) {
                    Point2D.Double fullSize = CropImageDialog.this.toPrintPoint(new Point(
                            CropImageDialog.this.cropWidth, CropImageDialog.this.cropHeight));
                    CropImageDialog.this.trimWidth = fullSize.getX();
                    CropImageDialog.this.trimHeight = fullSize.getY();
                }
                CropImageDialog.this.suppressFieldEvents = true;
                CropImageDialog.this.xField.setValue(Double.valueOf(CropImageDialog.this.trimX));
                CropImageDialog.this.yField.setValue(Double.valueOf(CropImageDialog.this.trimY));
                CropImageDialog.this.widthField.setValue(Double.valueOf(CropImageDialog.this.trimWidth));
                CropImageDialog.this.heightField.setValue(Double.valueOf(CropImageDialog.this.trimHeight));
                CropImageDialog.this.suppressFieldEvents = false;

                CropImageDialog.this.canvasPanel.repaint();
            }
        });
        Utility.equalSizes(new JButton[]{this.cancelButton, this.okButton});
        new SetDialogDefault(this, this.okButton);

        // The canvas sits in the centre of a BorderLayout panel with the rulers north and west;
        // this panel is what releaseAt and the remove button repaint.
        this.canvasPanel = new JPanel(new BorderLayout());
        this.canvasPanel.setBackground(backgroundColor);
        this.canvasPanel.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(
                                0, 0, 1, 0, UIManager.getColor("controlShadow")
                                                       ), BorderFactory.createEmptyBorder(10, 10, 10, 10)
                                                           ));
        this.canvasPanel.add(this.canvas, "Center");
        getContentPane().add(this.canvasPanel, "Center");

        // Both rulers get the canvas size and the imageToCanvas transform, and share pointModel
        // with MouseTracker.
        this.horizontalRuler = new Ruler(this.canvas.getPreferredSize().width, 0, false, this.imageToCanvas);
        this.horizontalRuler.setPointModel(this.pointModel);
        this.verticalRuler = new Ruler(this.canvas.getPreferredSize().height, 1, false, this.imageToCanvas);
        this.verticalRuler.setPointModel(this.pointModel);

        this.verticalRuler.setOpaque(true);
        this.verticalRuler.setBackground(Color.WHITE);
        Box corner = Box.createHorizontalBox();
        corner.setOpaque(true);
        corner.setBackground(Color.WHITE);
        // A strut as wide as the vertical ruler lets the horizontal ruler start level with the
        // canvas instead of above the vertical ruler.
        corner.add(Box.createHorizontalStrut(this.verticalRuler.getPreferredSize().width));
        corner.add(this.horizontalRuler);
        this.canvasPanel.add(corner, "North");
        this.canvasPanel.add(this.verticalRuler, "West");

        // The tooltip floats on the layered pane's palette layer above the content, with a
        // translucent white rounded rectangle as its background; MouseTracker moves, sizes and
        // shows it.
        this.tooltipPanel = new JXPanel();
        this.tooltipPanel.setBounds(0, 0, tooltipWidth, 25);
        this.tooltipPanel.setOpaque(false);
        this.tooltipPainter = new RectanglePainter(0, 0, 0, 0, 10, 10, true, new Color(255, 255, 255, 190), 0.0F, null);
        this.tooltipPanel.setBackgroundPainter(this.tooltipPainter);
        getLayeredPane().add(this.tooltipPanel, JLayeredPane.PALETTE_LAYER);
        this.tooltipPanel.setVisible(false);
        this.tooltipLabel = new JLabel();
        this.tooltipLabel.setHorizontalTextPosition(2);
        this.tooltipPanel.add(this.tooltipLabel);

        Point2D.Double initial = new Point2D.Double();

        // Initial field values: position from trimBounds (0 without a crop) and size from
        // cropWidth/cropHeight, which stay 0 when no crop was loaded.
        if (this.trimBounds != null) initial = toPrintPoint(this.trimBounds.getLocation());
        this.trimX = initial.getX();
        this.trimY = initial.getY();

        Point2D.Double trimSize = toPrintPoint(new Point(this.cropWidth, this.cropHeight));
        this.trimWidth = trimSize.getX();
        this.trimHeight = trimSize.getY();

        JLabel xLabel = new JLabel("x:");
        JLabel yLabel = new JLabel("y:");
        JLabel widthLabel = new JLabel("width:");
        JLabel heightLabel = new JLabel("height:");

        // One format instance shared by all four fields, with up to two decimals.
        DecimalFormat format = new DecimalFormat("##0.0#");

        this.xField = new FormattedField(format);
        this.xField.setColumns(4);
        this.xField.setValue(Double.valueOf(this.trimX));
        // Typing x moves the crop: the old and new top-left are turned from print units back into
        // preview pixels (divide by printScaleX, multiply by CanvasWidth, then apply
        // canvasToImage), keeping the old y.
        this.xField.addPropertyChangeListener("value", new PropertyChangeListener() {

            public final void propertyChange(PropertyChangeEvent event) {
                if (CropImageDialog.this.suppressFieldEvents) {
                    return;
                }

                double origX = CropImageDialog.this.trimX;
                double origY = CropImageDialog.this.trimY;

                double myNumber;
                Object newValue = event.getNewValue();
                // A parsed value arrives as Long when the text has no fraction and as Double
                // otherwise, so both are accepted.
                if (newValue instanceof Long)
                    myNumber = ((Long) newValue).longValue();
                else {
                    myNumber = ((Double) newValue).doubleValue();
                }
                int myOrigX = (int) (origX / CropImageDialog.this.printScaleX * ProjectDefines.CanvasWidth);
                int myOrigY = (int) (origY / CropImageDialog.this.printScaleX * ProjectDefines.CanvasWidth);

                Point origPoint = new Point(myOrigX, myOrigY);

                CropImageDialog.this.canvasToImage.transform(origPoint, origPoint);

                int myNewX = (int) (myNumber / CropImageDialog.this.printScaleX * ProjectDefines.CanvasWidth);
                int myNewY = (int) (origY / CropImageDialog.this.printScaleX * ProjectDefines.CanvasWidth);

                Point newPoint = new Point(myNewX, myNewY);
                CropImageDialog.this.canvasToImage.transform(newPoint, newPoint);

                // With a crop, the edit replays a move: pressing at the old top-left stores an
                // offset near 0, so dragging and releasing at the new point put the top-left
                // there, clamped and shifted inside the preview. Without one, a press and release
                // at the point start and end a new crop there.
                if (!CropImageDialog.this.canvas.creating) {
                    CropImageDialog.this.canvas.pressAt(origPoint, false);
                    CropImageDialog.this.canvas.dragTo(newPoint, false);
                    CropImageDialog.this.canvas.releaseAt(newPoint, false);
                } else {
                    CropImageDialog.this.canvas.pressAt(newPoint, false);
                    CropImageDialog.this.canvas.releaseAt(newPoint, false);
                }

                // Fields are refreshed from the result, which can differ from the typed value
                // through clamping and integer rounding; suppressFieldEvents stops these updates
                // from re-entering the listeners.
                if (CropImageDialog.this.trimBounds != null) {
                    Point2D.Double initial = CropImageDialog.this.toPrintPoint(
                            CropImageDialog.this.trimBounds.getLocation());
                    CropImageDialog.this.trimX = initial.getX();
                    CropImageDialog.this.trimY = initial.getY();

                    Point2D.Double trimSize = CropImageDialog.this.toPrintPoint(new Point(
                            CropImageDialog.this.cropWidth, CropImageDialog.this.cropHeight));
                    CropImageDialog.this.trimWidth = trimSize.getX();
                    CropImageDialog.this.trimHeight = trimSize.getY();

                    CropImageDialog.this.suppressFieldEvents = true;
                    CropImageDialog.this.xField.setValue(Double.valueOf(CropImageDialog.this.trimX));
                    CropImageDialog.this.yField.setValue(Double.valueOf(CropImageDialog.this.trimY));
                    CropImageDialog.this.widthField.setValue(Double.valueOf(CropImageDialog.this.trimWidth));
                    CropImageDialog.this.heightField.setValue(Double.valueOf(CropImageDialog.this.trimHeight));
                    CropImageDialog.this.suppressFieldEvents = false;
                }
            }
        });
        this.yField = new FormattedField(format);
        this.yField.setColumns(4);
        this.yField.setValue(Double.valueOf(this.trimY));
        // Same steps as the x field with the roles swapped: the old x is kept and the typed value
        // becomes the new y.
        this.yField.addPropertyChangeListener("value", new PropertyChangeListener() {

            public final void propertyChange(PropertyChangeEvent event) {
                if (CropImageDialog.this.suppressFieldEvents) return;

                double origY = CropImageDialog.this.trimY;
                double origX = CropImageDialog.this.trimX;

                double myNumber = 0.0D;
                Object newValue = event.getNewValue();
                if (newValue instanceof Long)
                    myNumber = ((Long) newValue).longValue();
                else {
                    myNumber = ((Double) newValue).doubleValue();
                }
                int myOrigX = (int) (origX / CropImageDialog.this.printScaleX * ProjectDefines.CanvasWidth);
                int myOrigY = (int) (origY / CropImageDialog.this.printScaleX * ProjectDefines.CanvasWidth);

                Point origPoint = new Point(myOrigX, myOrigY);

                CropImageDialog.this.canvasToImage.transform(origPoint, origPoint);

                int myNewX = (int) (origX / CropImageDialog.this.printScaleX * ProjectDefines.CanvasWidth);
                int myNewY = (int) (myNumber / CropImageDialog.this.printScaleX * ProjectDefines.CanvasWidth);

                Point newPoint = new Point(myNewX, myNewY);

                CropImageDialog.this.canvasToImage.transform(newPoint, newPoint);

                if (!CropImageDialog.this.canvas.creating) {
                    CropImageDialog.this.canvas.pressAt(origPoint, false);
                    CropImageDialog.this.canvas.dragTo(newPoint, false);
                    CropImageDialog.this.canvas.releaseAt(newPoint, false);
                } else {
                    CropImageDialog.this.canvas.pressAt(newPoint, false);
                    CropImageDialog.this.canvas.releaseAt(newPoint, false);
                }

                if (CropImageDialog.this.trimBounds != null) {
                    Point2D.Double initial = CropImageDialog.this.toPrintPoint(
                            CropImageDialog.this.trimBounds.getLocation());
                    CropImageDialog.this.trimX = initial.getX();
                    CropImageDialog.this.trimY = initial.getY();

                    Point2D.Double trimSize = CropImageDialog.this.toPrintPoint(new Point(
                            CropImageDialog.this.cropWidth, CropImageDialog.this.cropHeight));
                    CropImageDialog.this.trimWidth = trimSize.getX();
                    CropImageDialog.this.trimHeight = trimSize.getY();

                    CropImageDialog.this.suppressFieldEvents = true;
                    CropImageDialog.this.xField.setValue(Double.valueOf(CropImageDialog.this.trimX));
                    CropImageDialog.this.yField.setValue(Double.valueOf(CropImageDialog.this.trimY));
                    CropImageDialog.this.widthField.setValue(Double.valueOf(CropImageDialog.this.trimWidth));
                    CropImageDialog.this.heightField.setValue(Double.valueOf(CropImageDialog.this.trimHeight));
                    CropImageDialog.this.suppressFieldEvents = false;
                }
            }
        });
        this.widthField = new FormattedField(format);
        this.widthField.setColumns(4);
        this.widthField.setValue(Double.valueOf(this.trimWidth));
        // Typing a width resizes from the bottom-right: old and new sizes are converted to preview
        // pixels and added to the crop's top-left, giving the old corner and a new corner that
        // keeps the old height.
        this.widthField.addPropertyChangeListener("value", new PropertyChangeListener() {

            public final void propertyChange(PropertyChangeEvent event) {
                if (CropImageDialog.this.suppressFieldEvents) return;

                double origWidth = CropImageDialog.this.trimWidth;
                double origHeight = CropImageDialog.this.trimHeight;
                double startX = CropImageDialog.this.trimBounds != null ? CropImageDialog.this.trimBounds.getX() : 0.0D;

                double startY = CropImageDialog.this.trimBounds != null ? CropImageDialog.this.trimBounds.getY() : 0.0D;

                double myNumber = 0.0D;
                Object newValue = event.getNewValue();
                if (newValue instanceof Long)
                    myNumber = ((Long) newValue).longValue();
                else {
                    myNumber = ((Double) newValue).doubleValue();
                }
                int myOrigX = (int) (origWidth / CropImageDialog.this.printScaleX * ProjectDefines.CanvasWidth);
                int myOrigY = (int) (origHeight / CropImageDialog.this.printScaleX * ProjectDefines.CanvasWidth);

                Point origPoint = new Point(myOrigX, myOrigY);

                CropImageDialog.this.canvasToImage.transform(origPoint, origPoint);
                origPoint.x = (int) (origPoint.x + startX);
                origPoint.y = (int) (origPoint.y + startY);

                int myNewX = (int) (myNumber / CropImageDialog.this.printScaleX * ProjectDefines.CanvasWidth);
                int myNewY = (int) (origHeight / CropImageDialog.this.printScaleX * ProjectDefines.CanvasWidth);

                Point newPoint = new Point(myNewX, myNewY);

                CropImageDialog.this.canvasToImage.transform(newPoint, newPoint);
                newPoint.x = (int) (newPoint.x + startX);
                newPoint.y = (int) (newPoint.y + startY);

                // With a crop, movingCrop is set and the true flag goes to pressAt's isOnHandle
                // parameter, so the press takes the resize branch at the old corner; dragTo then
                // gets false, so no aspect lock applies. Without a crop, press, drag and release
                // all use the new corner.
                boolean shiftDown = false;
                if (!CropImageDialog.this.canvas.creating) {
                    CropImageDialog.this.movingCrop = true;
                    shiftDown = true;
                }
                CropImageDialog.this.canvas.pressAt(origPoint, shiftDown);
                CropImageDialog.this.canvas.dragTo(newPoint, false);
                CropImageDialog.this.canvas.releaseAt(newPoint, false);

                if (CropImageDialog.this.trimBounds != null) {
                    Point2D.Double initial = CropImageDialog.this.toPrintPoint(
                            CropImageDialog.this.trimBounds.getLocation());
                    CropImageDialog.this.trimX = initial.getX();
                    CropImageDialog.this.trimY = initial.getY();

                    Point2D.Double trimSize = CropImageDialog.this.toPrintPoint(new Point(
                            CropImageDialog.this.cropWidth, CropImageDialog.this.cropHeight));
                    CropImageDialog.this.trimWidth = trimSize.getX();
                    CropImageDialog.this.trimHeight = trimSize.getY();

                    CropImageDialog.this.suppressFieldEvents = true;
                    CropImageDialog.this.xField.setValue(Double.valueOf(CropImageDialog.this.trimX));
                    CropImageDialog.this.yField.setValue(Double.valueOf(CropImageDialog.this.trimY));
                    CropImageDialog.this.widthField.setValue(Double.valueOf(CropImageDialog.this.trimWidth));
                    CropImageDialog.this.heightField.setValue(Double.valueOf(CropImageDialog.this.trimHeight));
                    CropImageDialog.this.suppressFieldEvents = false;
                }
            }
        });
        this.heightField = new FormattedField(format);
        this.heightField.setColumns(4);
        this.heightField.setValue(Double.valueOf(this.trimHeight));
        // Mirror of the width field: the typed value replaces the height while the old width is
        // kept.
        this.heightField.addPropertyChangeListener("value", new PropertyChangeListener() {

            public final void propertyChange(PropertyChangeEvent event) {
                if (CropImageDialog.this.suppressFieldEvents) return;

                double origHeight = CropImageDialog.this.trimHeight;
                double origWidth = CropImageDialog.this.trimWidth;
                double startX = CropImageDialog.this.trimBounds != null ? CropImageDialog.this.trimBounds.getX() : 0.0D;

                double startY = CropImageDialog.this.trimBounds != null ? CropImageDialog.this.trimBounds.getY() : 0.0D;

                double myNumber = 0.0D;
                Object newValue = event.getNewValue();
                if (newValue instanceof Long)
                    myNumber = ((Long) newValue).longValue();
                else {
                    myNumber = ((Double) newValue).doubleValue();
                }
                int myOrigX = (int) (origWidth / CropImageDialog.this.printScaleX * ProjectDefines.CanvasWidth);
                int myOrigY = (int) (origHeight / CropImageDialog.this.printScaleX * ProjectDefines.CanvasWidth);

                Point origPoint = new Point(myOrigX, myOrigY);

                CropImageDialog.this.canvasToImage.transform(origPoint, origPoint);
                origPoint.x = (int) (origPoint.x + startX);
                origPoint.y = (int) (origPoint.y + startY);

                int myNewX = (int) (origWidth / CropImageDialog.this.printScaleX * ProjectDefines.CanvasWidth);
                int myNewY = (int) (myNumber / CropImageDialog.this.printScaleX * ProjectDefines.CanvasWidth);

                Point newPoint = new Point(myNewX, myNewY);

                CropImageDialog.this.canvasToImage.transform(newPoint, newPoint);
                newPoint.x = (int) (newPoint.x + startX);
                newPoint.y = (int) (newPoint.y + startY);

                boolean shiftDown = false;
                if (!CropImageDialog.this.canvas.creating) {
                    CropImageDialog.this.movingCrop = true;
                    shiftDown = true;
                }
                CropImageDialog.this.canvas.pressAt(origPoint, shiftDown);
                CropImageDialog.this.canvas.dragTo(newPoint, false);
                CropImageDialog.this.canvas.releaseAt(newPoint, false);

                if (CropImageDialog.this.trimBounds != null) {
                    Point2D.Double initial = CropImageDialog.this.toPrintPoint(
                            CropImageDialog.this.trimBounds.getLocation());
                    CropImageDialog.this.trimX = initial.getX();
                    CropImageDialog.this.trimY = initial.getY();

                    Point2D.Double trimSize = CropImageDialog.this.toPrintPoint(new Point(
                            CropImageDialog.this.cropWidth, CropImageDialog.this.cropHeight));
                    CropImageDialog.this.trimWidth = trimSize.getX();
                    CropImageDialog.this.trimHeight = trimSize.getY();

                    CropImageDialog.this.suppressFieldEvents = true;
                    CropImageDialog.this.xField.setValue(Double.valueOf(CropImageDialog.this.trimX));
                    CropImageDialog.this.yField.setValue(Double.valueOf(CropImageDialog.this.trimY));
                    CropImageDialog.this.widthField.setValue(Double.valueOf(CropImageDialog.this.trimWidth));
                    CropImageDialog.this.heightField.setValue(Double.valueOf(CropImageDialog.this.trimHeight));
                    CropImageDialog.this.suppressFieldEvents = false;
                }
            }
        });
        // Labels and fields in a left-aligned FlowLayout, separated by horizontal struts.
        JPanel editor = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        editor.add(xLabel);
        editor.add(this.xField);
        editor.add(Box.createHorizontalStrut(10));
        editor.add(yLabel);
        editor.add(this.yField);
        editor.add(Box.createHorizontalStrut(10));
        editor.add(widthLabel);
        editor.add(this.widthField);
        editor.add(Box.createHorizontalStrut(10));
        editor.add(heightLabel);
        editor.add(this.heightField);

        // Glue pushes Cancel and OK to the right end while Remove and the fields stay at the left.
        Box controls = Box.createHorizontalBox();
        controls.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
        controls.add(Box.createHorizontalStrut(10));
        controls.add(this.removeButton);
        controls.add(Box.createHorizontalStrut(10));
        controls.add(editor);
        controls.add(Box.createHorizontalGlue());
        controls.add(this.cancelButton);
        controls.add(Box.createHorizontalStrut(10));
        controls.add(this.okButton);
        controls.add(Box.createHorizontalStrut(10));
        getContentPane().add(controls, "South");

        // Keeps the content at least 575 pixels wide whatever the preview width.
        getContentPane().setPreferredSize(new Dimension(Math.max(getContentPane().getPreferredSize().width, 575), getContentPane().getPreferredSize().height));

        pack();

        // After pack the window grows by 10 by 20 pixels and is centred over its owner.
        setSize(getSize().width + 10, getSize().height + 20);
        setLocationRelativeTo(getOwner());

        this.okButton.requestFocusInWindow();
    }

    // Scales the rectangle by the fit factor (or its inverse) when the image is rotated.
    private Rectangle scaleRect(Rectangle rect, boolean useFitScale) {
        Rectangle rect1 = rect;
        // The factor is 1 for an unrotated image or when the chosen factor was never set;
        // getBounds rounds outward, so the result can be one pixel larger than the exact product.
        if (rotation != 0) {
            double myScale = 1.0;
            if (useFitScale) {
                if (fitScale != 0.0) myScale = fitScale;
            } else if (inverseFitScale != 0.0)
                myScale = inverseFitScale;

            AffineTransform at = AffineTransform.getScaleInstance(myScale, myScale);
            Shape transShp = at.createTransformedShape(rect);
            rect1 = transShp.getBounds();
        }
        return rect1;
    }

    /**
     * Clamps each of the four edges separately into the rectangle, its right and bottom edges
     * included; e.g. on a canvas 400 wide, cropRight -20 becomes 0 and 430 becomes 400. The edges
     * are not reordered, so a reversed crop stays reversed.
     */
    public void boundImage(Rectangle rectangle) {
        if (this.cropLeft < rectangle.x) this.cropLeft = rectangle.x;
        if (this.cropLeft > rectangle.x + rectangle.width)
            this.cropLeft = (rectangle.x + rectangle.width);
        if (this.cropTop < rectangle.y) this.cropTop = rectangle.y;
        if (this.cropTop > rectangle.y + rectangle.height)
            this.cropTop = (rectangle.y + rectangle.height);
        if (this.cropRight < rectangle.x) this.cropRight = rectangle.x;
        if (this.cropRight > rectangle.x + rectangle.width)
            this.cropRight = (rectangle.x + rectangle.width);
        if (this.cropBottom < rectangle.y) this.cropBottom = rectangle.y;
        if (this.cropBottom > rectangle.y + rectangle.height)
            this.cropBottom = (rectangle.y + rectangle.height);
    }

    // Converts a point on the scaled image into print units.
    final Point2D.Double toPrintPoint(Point point) {
        // Copies the point so the in-place transform does not overwrite the caller's Point.
        point = (Point) point.clone();
        this.imageToCanvas.transform(point, point);
        // Preview pixels become object units through imageToCanvas, rounded to whole units by the
        // Point destination, then the fraction of CanvasWidth or CanvasHeight is scaled by
        // printScaleX or printScaleY.
        double num = (double) point.x / ProjectDefines.CanvasWidth * this.printScaleX;
        double num2 = (double) point.y / ProjectDefines.CanvasHeight * this.printScaleY;
        return new Point2D.Double(num, num2);
    }

    /**
     * Commits the crop when anything changed, then hides the dialog in every case; the object's
     * scale factors convert pixel sizes into object units for prevRect.
     */
    final void applyCrop() {
        float scaleX = this.imageObject.getScaleX();
        float scaleY = this.imageObject.getScaleY();

        // With an unchanged crop, accept stays false and nothing is recorded.
        if (this.cropChanged) {
            this.accept = true;
            this.canvas.clampToImage();

            Rectangle rect = this.imageObject.getBoundary();

            // No crop: the new rect is the whole current image, passed through scaleRect with the
            // inverse factor, and isSubImage is cleared.
            if (this.trimBounds == null) {
                int left = rect.x;
                int top = rect.y;
                int width, height;

                this.cropLeft = 0;
                this.cropTop = 0;
                Rectangle imageBounds = scaleRect(new Rectangle(0, 0, this.imageObject.getCurrentImage().getWidth(), this.imageObject.getCurrentImage().getHeight()), false);

                this.cropWidth = imageBounds.width;
                this.cropHeight = imageBounds.height;

                width = (int) (this.cropWidth * scaleX);
                height = (int) (this.cropHeight * scaleY);

                Rectangle prevRect = new Rectangle(left, top, width, height);
                Rectangle newRect = new Rectangle(this.cropLeft, this.cropTop, this.cropWidth, this.cropHeight);
                cropObject(newRect, prevRect, false);

            } else {
                Rectangle workingBounds = trimBounds;
                logger.debug("Bounds before scaling: " + workingBounds);

                // Preview pixels back to full-image pixels by the ratio of sizes. Example: image
                // 1200 wide, preview 960: ratio 1.25, so x 80 and width 400 become 100 and 500.
                double widthRatio = (double) this.imageObject.getCurrentImage().getWidth() / this.scaledImage.getWidth();
                double heightRatio = (double) this.imageObject.getCurrentImage().getHeight() / this.scaledImage.getHeight();
                logger.debug("Scale x: " + widthRatio);
                logger.debug("Scale y: " + heightRatio);
                workingBounds = new Rectangle((int) (workingBounds.getX() * widthRatio), (int) (workingBounds.getY() * heightRatio),
                        (int) (workingBounds.getWidth() * widthRatio), (int) (workingBounds.getHeight() * heightRatio));
                logger.debug("Scaled bounds: " + workingBounds);

                // prevRect keeps the boundary's current origin with the crop's size in object
                // units, e.g. width 500 at scaleX 0.5 gives 250.
                int left = rect.x;
                int top = rect.y;

                int width = (int) (workingBounds.width * scaleX);
                int height = (int) (workingBounds.height * scaleY);
                Rectangle prevRect = new Rectangle(left, top, width, height);
                Rectangle newRect = new Rectangle(workingBounds.x, workingBounds.y, workingBounds.width, workingBounds.height);
                cropObject(newRect, prevRect, true);
            }
        }
        setVisible(false);
    }

    /**
     * Records the crop as effect 30 with the new rect and the previous rect, posts an undo edit,
     * and then adjusts the sub-image and the boundary. CropObjectDialog crops other objects.
     */
    void cropObject(Rectangle newRect, Rectangle prevRect, boolean isSubImage) {
        // Saved and restored around addEffect, so recording the effect leaves imageModified as it
        // was.
        boolean saveMod = this.imageObject.imageModified;
        ImageEditObject imageEditObject =
                new ImageEditObject(30,
                                    newRect,
                                    prevRect);
        this.imageObject.addEffect(imageEditObject);
        this.imageObject.imageModified = saveMod;

        // The undo edit is posted before the sub-image and boundary are changed.
        Builder.mainDialog.getUndo().postEdit(new Undo_ImageEdit(this.imageObject));

        // The sub-image then takes newRect in full-image pixels and the boundary takes prevRect;
        // newRect is passed as a copy, so the object never holds the caller's instance.
        this.imageObject.isSubImage = isSubImage;
        this.imageObject.adjustSubimage(new Rectangle(newRect));
        this.imageObject.adjustRect(prevRect);
    }

    /**
     * Only hides the dialog; accept is left as it was and nothing is written to the image object.
     */
    final void cancel() {
        setVisible(false);
    }
}
