/*
 * Turns a mouse drag on a project canvas into a rectangular selection, which can be held to a
 * default width-to-height ratio, and reports the ordered box to the canvas when the mouse is
 * released. Mouse press takes the lock, records the start point and adds the selection rectangle
 * to the canvas. Each drag clamps the end point, updates the rectangle and shows the size in the
 * status area. Release removes the rectangle, reports the box if the canvas allows it, disposes
 * the graphics and releases the lock. A default size set with setDefaultSize lasts for one
 * selection only, because the report resets it.
 */
package com.gallarel.framework.ui;

import com.gallarel.framework.Builder;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.util.ProjectDefines;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import org.apache.log4j.Logger;

public class RubberBand {
    private ProjectCanvas canvas;
    private Point startPoint;
    private Point endPoint = new Point();
    private Graphics graphics;
    /**
     * When false, setEndPoint moves the start to the given point and puts the end at start plus
     * width and height, so the band is moved rather than stretched.
     */
    public  boolean resizable = true;	// when false, the band keeps the default dimensions (width x height)
    private int height = 0;
    private int width = 0;
    /**
     * Zero means no default size; otherwise it holds width / height and is used by calculateBox.
     */
    private double aspectRatio = 0.0;

    private SelectionRectangle selectionRect;
    private MouseHandler mouseHandler = new MouseHandler();
    private MouseMotionHandler mouseMotionHandler = new MouseMotionHandler();

    public RubberBand(ProjectCanvas c){
        setCanvas(c);
        selectionRect = new SelectionRectangle();
    }//end constructor

    static Logger logger = Logger.getLogger(RubberBand.class);

    protected void draw() {
        drawRubberBand(graphics);
    }// end draw


    protected void drawRubberBand(Graphics g) {
        selectionRect.updateCorner(getEndPoint());
	}


    protected void erase() {
    } // end erase


    public final ProjectCanvas getCanvas() {
        return canvas;
    }


    protected final Point getEndPoint() {
        if (endPoint == null) {
            setEndPoint( new Point(0,0));
            }
        return endPoint;
    }// end of getEndPoint


    protected final Point getStartPoint() {
        if (startPoint == null) {
            setStartPoint( new Point(0,0));
        }
        return startPoint;
    }// end of getStartPoint


    /**
     * Orders the corners so the start holds the smaller x and y; for example, a drag from (300,50)
     * to (100,200) gives (100,50) to (300,200).
     */
    protected void notifyRubberBandCanvas() {

        int startX, startY, endX, endY;
        if (getStartPoint().x < getEndPoint().x) {
            startX = getStartPoint().x;
            endX = getEndPoint().x;
        }
        else {
            startX = getEndPoint().x;
            endX = getStartPoint().x;
        }
        if (getStartPoint().y < getEndPoint().y) {
            startY = getStartPoint().y;
            endY = getEndPoint().y;
        }
        else {
            startY = getEndPoint().y;
            endY = getStartPoint().y;

        }

        // A click without a drag gives a box with zero width or height, so a 200x200 box or the
        // default size is used instead; a default box that runs past the canvas is shrunk through
        // calculateBox toward the canvas corner.
        if (startX == endX || startY== endY) { // if no dimension was dragged
            if (aspectRatio == 0.0) {        // no default dimensions, use default 200x200
                endX = startX + 200;
                endY = startY + 200;
            }
            else {  // Use Default Dimensions
                endX = startX + width;
                endY = startY + height;
                if (endX > ProjectDefines.CanvasWidth ||
                    endY > ProjectDefines.CanvasHeight ) {
                    Point end = calculateBox(new Point(ProjectDefines.CanvasWidth,ProjectDefines.CanvasHeight));
                    endX = end.x;
                    endY = end.y;

                }
            }
        }

        // correct for right hand page
        if(canvas.isRightHandPage()) {
            // On a right-hand page, x is shifted left by the canvas width times the canvas x
            // scale, so the reported box is relative to that page.
            int xShift  = (int) Math.round((canvas.getScale().x * ProjectDefines.CanvasWidth));
            startX -= xShift;
            endX   -= xShift;
        }

        // notify canvas of new box
        getCanvas().areaBounded(startX, startY, endX, endY);

        // reset to defaults
        this.setDefaultSize(0,0);
        // Both resets mean the next selection starts unconstrained unless setDefaultSize is called
        // again.
        this.resizable = true;

    }


    /**
     * Listeners are taken off the old canvas first, so one drag is not handled twice; c must be
     * non-null.
     */
    public final void setCanvas(ProjectCanvas c) {
        if (canvas != null) {
            canvas.removeMouseListener(mouseHandler);
            canvas.removeMouseMotionListener(mouseMotionHandler);
        }
        canvas = c;
        canvas.addMouseListener(mouseHandler);
        canvas.addMouseMotionListener(mouseMotionHandler);
    }// end of setCanvas()


    protected final void setEndPoint(Point newValue) {
        if (resizable){
            if (aspectRatio == 0.0) { // No default aspect ratio
                endPoint = newValue;
                }
            else {  // keep the aspect ratio and stay within the canvas borders
                endPoint = calculateBox(newValue);
            }

        }
        else {
           // resize rubber band to fit (width x height)
           setStartPoint(newValue);
           endPoint.x = newValue.x + width;
           endPoint.y = newValue.y + height;
        }
    }// end of setEndPoint()

     /**
      * With aspectRatio 2.0 and start (0,0), a pointer at (100,100) gives h=100, w=200 and end
      * (200,100); a pointer at (300,50) lies right of x=100, so the width wins and the end becomes
      * (300,150).
      */
     protected Point calculateBox(Point pt) {
        // adjust currently dragged corner to account for aspect ratio
        Point start = getStartPoint();
        Point end   = new Point(0,0);
        double h  = pt.y - start.y;
        double w = h * aspectRatio;

        end.x = (int) (start.x + w);
        end.y = pt.y;
        // use the dragged width if the mouse is further right
        if (pt.x > end.x) {
            w = pt.x - start.x;
            h = w / aspectRatio;
            end.x = pt.x;
            end.y = (int) (start.y + h);
            }

        // Do not allow dragging over the canvas borders
        if (end.x > ProjectDefines.CanvasWidth) {
            w = ProjectDefines.CanvasWidth - start.x;
            h = w / aspectRatio;
            end.x = ProjectDefines.CanvasWidth;
            end.y = (int)  (start.y + h);
            }
        if (end.y > ProjectDefines.CanvasHeight) {
            h = ProjectDefines.CanvasHeight - start.y;
            w = h * aspectRatio;
            end.x = (int) (start.x + w);
            end.y = ProjectDefines.CanvasHeight;
        }

        return end;
    }// end of calculatebox

    /**
     * This also seeds the selection rectangle's fixed corner, so the two always share one start.
     */
    protected final void setStartPoint(Point newValue) {
        startPoint = newValue;
        selectionRect.setInitialPoint(newValue);
    }// end of setStartPoint()

    protected void start(Point startPt) {
        setStartPoint(startPt);
        setEndPoint(startPt);
    }// end of start()


    /**
     * The event's point is changed in place; negative coordinates are clamped to zero before the
     * end point is set.
     */
    protected void stop(Point endPt) {
        if (endPt.x < 0)
            endPt.x = 0;
        if (endPt.y < 0)
            endPt.y = 0;

        if (!resizable) {
            // clip rubber band to fit (width x height)
            endPt.x = Math.min(endPt.x, ProjectDefines.CanvasWidth - width);
            endPt.y = Math.min(endPt.y, (540 - height));

         }
        setEndPoint(endPt);
    }// end of stop()


     /**
      * A ratio is kept only when both sides are nonzero; otherwise setEndPoint and
      * notifyRubberBandCanvas treat the band as having no default size.
      */
     public void setDefaultSize(int width, int height) {
        this.width = width;
        this.height = height;
        if ((height != 0) && (width !=0))
            aspectRatio = ((double) width) / height;
        else
            aspectRatio = 0;
    }// end of setDefaultSize

     private class MouseHandler extends MouseAdapter{

        public void mousePressed(MouseEvent e){
            // The lock taken here is released only in mouseReleased.
            Lock.setLock();
            graphics = getCanvas().getGraphics();
            start(e.getPoint());
            canvas.add(selectionRect,0);
        }//end mousePressed

        public void mouseReleased(MouseEvent e){
           Point pt = e.getPoint();
           selectionRect.updateCorner(pt);
           selectionRect.endSelecting();
           canvas.remove(selectionRect);

           erase();
           // The box is reported only when the canvas allows rubber banding; the rectangle is
           // removed and the lock released either way.
           if(getCanvas().canDrawRubberBand()) {
                notifyRubberBandCanvas();
           }

           if (graphics != null) {graphics.dispose(); }
           Lock.releaseLock();
        }//end mouseReleased
    }//end class MouseHandler

     private class MouseMotionHandler extends MouseMotionAdapter{
        public void mouseDragged(MouseEvent e){
            if(getCanvas().canDrawRubberBand()){
                erase();
                stop(e.getPoint());
                draw();
                // The size is shown as absolute values, so dragging up or left still shows
                // positive numbers.
                Builder.mainDialog.getStatusArea().setText("W:" + Math.abs((endPoint.x-startPoint.x)) +
                                                          " H:"+ Math.abs((endPoint.y-startPoint.y)));
            }
        }
    }//end class MouseMotionHandler
 }// end class
