package com.gallarel.framework.ui;

import com.gallarel.framework.Builder;
import com.gallarel.model.GroupObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.PageObject;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.util.ChangeObjectData;
import com.gallarel.util.ProjectDefines;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.apache.log4j.Logger;

/**
 *  a recording of mouse drags for a canvas
 */
public class RBSelection extends Observable {
	private ProjectCanvas canvas;
    private Component owner;
    private Point startPoint;
    private Point endPoint = new Point();
    private Point offsetPoint = new Point(0,0);
    private Graphics graphics;
    
   /**
    * Axis lock for Shift-drag moves; none means not yet decided.
    */
   private enum SNAPDIRECTION {none, horizontal, vertical};
    public boolean resizable = true;
    public boolean keepAspectRatio = true;
    private boolean altIsDown    = false;
    private boolean moveOnly = false;
    private SNAPDIRECTION snapMoveDir = SNAPDIRECTION.none;

    private Rectangle rect   = new Rectangle();
    private double aspectRatio = 0.0;
    private int rotation = 0;
    private int angle;
    private double startTheta = 0;
    private AffineTransform transform;

    private ArrayList<RBAnchor> anchorList = new ArrayList<>();
	private RBAnchor anchor;
	private MouseHandler mh;
	private MouseMotionHandler mmh;
	// used to hold the targeted PageObject for rubberBanding drop on 
	private PageObject droppedOn = null;
	// used to rotate objects with the mouse
	private JLabel rotationTip;
	private JLayeredPane lPane;
	private boolean bRotateWithMouse = false;
	public boolean drawGoofy = false;
	public boolean bRotateObject = true;

	// since multiple Observers are notified we need something to know where we are in the 
	// sequence of calls
	private static int selectedCount;
	/**
	 * Decides whether scaleMousePoint and scaleCanvasPoint apply the CanvasWidth shift. It is
	 * cleared on release only when the press was accepted.
	 */
	private boolean mousePressedOnRightPage = false;
	
	private Cursor rotateCursor = null;
	private static Cursor rotateSW = null;
	private static Cursor rotateSE = null;
	private static Cursor rotateNW = null;
	private static Cursor rotateNE = null;
	private static Cursor rotateN = null;
	private static Cursor rotateS = null;
	private static Cursor rotateE = null;
	private static Cursor rotateW = null;
	
	static Logger logger = Logger.getLogger(RBSelection.class);

	/**
	 * the single rectangle on the screen indicating a selection
	 */
	private SelectionRectangle selectionRect;
	
   public class MouseHandler extends MouseAdapter {
        @Override
		public void mousePressed(MouseEvent e) {
        	if(anchorList != null && anchorList.size() == 2) {
        		// this is a line
        		selectionRect.isLine = true;
        	}
        	// Must be set before any scaleMousePoint call below, because it decides whether the
        	// CanvasWidth shift is applied.
        	mousePressedOnRightPage = canvas.isRightHandPage();
        	
        	selectionRect.drawGoofy = false;
            // Each getPoint() call returns a new Point, so the in-place scaling here and in
            // isRotation do not affect each other.
            anchor    = getAnchor(scaleMousePoint(e.getPoint()));
            altIsDown = isRotation( scaleMousePoint(e.getPoint()), anchor );
            // Without an anchor the press can only move the selection, and setEndPoint then keeps
            // the size instead of resizing.
            resizable = anchor != null;
            moveOnly = false;
            // Reset on every press so the next release starts a fresh notification round.
            selectedCount = 0;
            
            // only act when an anchor or the selection itself was pressed
            Point p = e.getPoint();
            // p is converted in place from screen to model units and then unrotated. tp keeps that
            // model copy for the contains test against the de-scaled rect.
            scaleMousePoint(p);
            transformPoint(p);
            Point tp = (Point)p.clone();
            scaleCanvasPoint(p);
			Rectangle deRect = (Rectangle)rect.clone();
			deRect = canvas.deScaleScreenRect(deRect);			 
			// needs to be in model coordinates
            if (resizable || deRect.contains(tp) ) {
                // A non-null graphics marks a drag in progress. mouseDragged does nothing, and
                // mouseReleased sends nothing, unless the press landed on an anchor or inside the
                // selection.
                graphics = canvas.getGraphics();
                // Index 0 puts the selection rectangle above the canvas's other children.
                // mouseReleased checks its parent to tell whether a press was accepted.
                canvas.add(selectionRect, 0);
                if (anchor == null) {
                	// no anchor pressed, this is a move
                	moveOnly = true;
                	selectionRect.drawGoofy = drawGoofy;
                	rect = canvas.scaleScreenRect(canvas.getSelectedObjectsRectWithBorders()); 
					if(rect != null) {
						Point pt = e.getPoint();
						// The offset is the rect corner minus the press point, so each later
						// pointer position plus the offset is the new top-left. Example: rect at
						// (50,40) pressed at (60,45) gives (-10,-5); dragging to (80,65) puts the
						// corner at (70,60).
						setOffsetPoint(new Point(rect.x - pt.x, rect.y - pt.y));
						pt.translate(offsetPoint.x, offsetPoint.y);
						start(pt);
					}
                }
                else {
                    // An aspect ratio of 0.0 tells setEndPoint not to lock proportions. Edge
                    // anchors, and corners with keepAspectRatio false, leave it at zero.
                    aspectRatio = 0.0;   // default to keepAspectRatio = false
                    setOffsetPoint(new Point(0,0));
                	
                    // Calculate the proper start point depending on which anchor was pressed.
                    switch (anchor.behavior)
                    {
                        // The corner cases fall through on purpose. North east sets the aspect
                        // ratio and then shares the north start point, south east shares the
                        // east/south one, and south west shares the west one. The start point is
                        // always the corner opposite the anchor being dragged.
                        case 2: // north east
                            if (keepAspectRatio)
                                aspectRatio = -((double) rect.width / (double) rect.height);
                        case 1: // north
                            start( new Point(rect.x, rect.y + rect.height) );
                            break;
                        case 4: // south east
                            if (keepAspectRatio)
                                aspectRatio = (double) rect.width / (double) rect.height;
                        case 3: // east
                        case 5: // south
                            start( rect.getLocation() );
                            break;
                        case 6: // south west
                            if (keepAspectRatio)
                                aspectRatio = -((double) rect.width / (double) rect.height);
                        case 7: // west
                            start( new Point(rect.x + rect.width, rect.y) );
                            break;
                        case 8: // north west
                            if (keepAspectRatio)
                                aspectRatio = (double) rect.width / (double) rect.height;
                            start( new Point(rect.x + rect.width, rect.y + rect.height) );
                            break;
                    }
                	
                    if (isRotation())
                        angle= rotation;
                }
            }
        }
        @Override
		public void mouseReleased(MouseEvent e) {
        	if(selectionRect.getParent() != null) {
        		canvas.setObjectDragging(false);
        		Point pt = e.getPoint();
				pt.translate(offsetPoint.x, offsetPoint.y);
				transformPoint(pt);
				// finishRect is read before the release point is applied to the corner and before
				// endSelecting.
				finishRect = selectionRect.getFinishRect();
				
        		selectionRect.updateCorner(pt);
        		selectionRect.endSelecting();
        		
        		canvas.remove(selectionRect);
        		if(lPane != null && rotationTip != null) {
    				lPane.remove(rotationTip);
    				lPane.repaint();
        		}
				mousePressedOnRightPage = false;
        	}
        	
            if (graphics != null) {
        		erase();
        		// selectedCount is static, so every RBSelection listening on the canvas shares it.
        		// The first handler to see a release resets it to one less than the number of
        		// selected objects and notifies. Each later handler decrements it instead, so with
        		// one handler per selected object a release sends a single notification.
        		if(selectedCount <= 0) {
        			selectedCount = canvas.countSelectedObjects() - 1;
        			notifyRubberBandObject();
        		}
        		else {
        			selectedCount--;
        		}
        		
				if(graphics != null)
					graphics.dispose();

                if (resizable) {
                    owner.setCursor(Cursor.getDefaultCursor());
                }
            }
            graphics = null;
            snapMoveDir = SNAPDIRECTION.none;
        }
	}
   
   /*
    *  no matter what, always returns a point good for the BufferedImage
    * if the mouse is pressed on the rightPage, the incoming coordinates are in 
    * screen coordinates which, when deOffset and deScaled, makes the point appear at 0,0 to the right 
    * page so you have to subtract the CanvasWidth to bring it back into buffered image coordinates
    * 
    * remember:  
    *  left page is the first half of the image, right page is second half of image
    *  so Screen coordinates will always have to be shift down to the second half of the image for the rightpage
    */
	private Point scaleMousePoint(Point pt) {
		// Changes pt in place and also returns it. Example on the left page with offset (20,10)
		// and scale 0.5: (120,60) becomes (100,50) and then (200,100). Each step rounds, so round
		// trips can move a point by a pixel.
		if(pt != null) {
			pt.translate(-canvas.getOffsetX(), -canvas.getOffsetY());
			pt.x = (int) Math.round(pt.x / canvas.getScale().x);
			pt.y = (int) Math.round(pt.y / canvas.getScale().y);

			if(mousePressedOnRightPage) {
				int xShift = ProjectDefines.CanvasWidth;
				pt.translate(-xShift, 0);
			}
		}
		return pt;
	}
    
	/**
	 * @return a point in canvas coordinates
	 */
	public Point scaleCanvasPoint(Point pt) {
		// Inverse of scaleMousePoint with the steps reversed: page shift, then scale, then offset.
		// With the numbers above, (200,100) goes back to (120,60). Also changes pt in place.
		if(pt != null) {
			if(mousePressedOnRightPage) {
				int xShift = ProjectDefines.CanvasWidth;
				pt.translate(xShift, 0);
			}
			pt.x = (int) Math.round(pt.x * canvas.getScale().x);
			pt.y = (int) Math.round(pt.y * canvas.getScale().y);
			pt.translate(canvas.getOffsetX(), canvas.getOffsetY());
		}
		return pt;
	}
	
	public class MouseMotionHandler extends MouseMotionAdapter {
        @Override
		public void mouseDragged(MouseEvent e) {
            // make sure we have graphics to work with
            if (graphics != null) {
        		canvas.setObjectDragging(true);

                // ignore drags with these modifier combinations
                if ( e.getModifiers() != (InputEvent.BUTTON2_MASK | InputEvent.CTRL_MASK)
                		&& e.getModifiers() != InputEvent.BUTTON2_MASK
                		&& e.getModifiers() != InputEvent.BUTTON3_MASK ) {
        			erase();
	    			
	    			Point pt = e.getPoint();
	    			pt.translate(offsetPoint.x, offsetPoint.y);

	    			// The snap test works in model units. The candidate rect at the pointer is
	    			// de-scaled and snapped in place, and only its snapped corner is scaled back.
	    			Rectangle temp = new Rectangle(pt.x, pt.y, rect.width, rect.height);
	    			canvas.deScaleScreenRect(temp);
	    			if(Builder.mainDialog.snapToGrid(temp)) {
	    				pt = canvas.scaleScreenRect(temp).getLocation();
	    			}
	    			
	    			if( moveOnly ) {
	    				if(e.isShiftDown()) {
	    					if(snapMoveDir == SNAPDIRECTION.none) {
		    					// startPoint already holds the last dragged position (see
		    					// setEndPoint), so these are distances from the original rect
		    					// corner. A tie leaves the direction at none until one axis is
		    					// larger. Once chosen, the axis stays locked until Shift or the
		    					// mouse button is released.
		    					int dX = Math.abs(startPoint.x - rect.x);
		    					int dY = Math.abs(startPoint.y - rect.y);
		    					// they haven't moved yet so set it up to move in the direction with the greater change
		    					if(dX > dY)
		    						snapMoveDir = SNAPDIRECTION.horizontal;
		    					else if(dY > dX)
		    						snapMoveDir = SNAPDIRECTION.vertical;
	    						// else both are the same do nothing till they move
	    					}
	    					if(snapMoveDir == SNAPDIRECTION.vertical)
		    					pt.x = rect.x;
	    					else if(snapMoveDir == SNAPDIRECTION.horizontal)
		    					pt.y = rect.y;
	    				}
	    				else
	    					snapMoveDir = SNAPDIRECTION.none;
	    				
	                 	Builder.mainDialog.getStatusArea().setText("X:" + pt.x + " Y:" + pt.y );
	    			}
	    			else {
	                	Builder.mainDialog.getStatusArea().setText( "W:" + Math.abs(endPoint.x - startPoint.x) + " H:" + Math.abs(endPoint.y - startPoint.y) );
	    			}

	                if ( anchor != null ) {	                	
	                	// Anchor drags are worked out in the unrotated frame: screen to model,
	                	// inverse rotation, then back to screen. On the right page the net result
	                	// is an extra left shift of CanvasWidth * scale.x.
	                	scaleMousePoint(pt);
	                	transformPoint(pt);
	                	scaleCanvasPoint(pt);
        				if(mousePressedOnRightPage) {
        					int xShift = ProjectDefines.CanvasWidth;
        					Point2D.Double scale = canvas.getScale();
        					xShift = (int)Math.round(xShift * scale.x);
        					pt.translate(-xShift, 0);
        				}	
	                }
	
	                if ( isRotation() ) {
	                	// start() left startPoint equal to endPoint, so this holds only on the
	                	// first rotation drag event. That event fixes the reference angle and
	                	// shows the angle tip.
	                	if(startPoint.equals(endPoint)) {
	                		stop(pt);	// first time through: set the end point and the startTheta
	                		calculateStartTheta();
	                		createRotationTip(e.getPoint());
	                	}

	                	// rotating the object
	                	double theta = calculateRotation(pt);	// gives -180 to 180 based on rect x axis
	                	// Wraps the angle into -180..180. Example: theta 170 and startTheta -100
	                	// give 270, which is reported as -90.
	                	angle = (int) Math.round(theta - startTheta);
	                	
	                	if(angle > 180)
	                		angle = angle - 360;
	                	else if(angle < -180)
	                		angle = angle + 360;
	                	selectionRect.setRotation(angle);
	                	rotationTip.setText(angle + "");
	                }
	                else {
	                	stop(pt);
	                }
	
	                draw();
	                Component c;
	                // When the owner is not the canvas, the owner gets the cursor only while the
	                // pointer is inside its bounds; otherwise the canvas gets it.
	                if(owner instanceof ProjectCanvas)
	                	c = canvas;
	                else {
	                	if(owner.getBounds().contains(e.getPoint()))
	                		c = owner;
	                	else
	                		c = canvas;
	                }
	                setCursor( c );
	                
	            	// Drop-target highlighting happens for moves only, never for resize or rotate.
	            	if(moveOnly) {
		        		checkForDragImage(e.getPoint());
		        	}
           }
        }
    }

}
	
    /**
     * r is in model units and rect keeps it scaled to the screen. The listeners go on the canvas,
     * not on the owner, and delete() removes them.
     */
    public RBSelection( Component pOwner, Rectangle r) {
    	owner = pOwner;
    	canvas = Builder.mainDialog.getCanvas();
    	lPane = canvas.getRootPane().getLayeredPane();
    
        // Figure out the cursor size and hotspot.
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        // The hotspot (8,8) is the centre of a 16x16 cursor. Each icon is drawn at its own size
        // into an image of the best size.
        Dimension cSize = toolkit.getBestCursorSize (16, 16);
        ImageIcon icon = new ImageIcon(getClass().getResource("/images/rotatecursor.gif"));
        BufferedImage image = new BufferedImage( cSize.width, cSize.height, BufferedImage.TYPE_INT_ARGB );
        image.getGraphics().drawImage( icon.getImage(), 0, 0, null );
        rotateCursor =  Toolkit.getDefaultToolkit().createCustomCursor( image,
                                            new Point (8, 8), "Rotation Cursor" );
        image.flush();

        // Load the rotation cursors.
        if ( rotateNW == null ) {
            icon = new ImageIcon(getClass().getResource("/images/RotateNW.gif"));
            image = new BufferedImage( cSize.width, cSize.height, BufferedImage.TYPE_INT_ARGB );
            image.getGraphics().drawImage( icon.getImage(), 0, 0, null );
            rotateNW = Toolkit.getDefaultToolkit().createCustomCursor( image,
                                    new Point (8, 8), "Rotation NW" );
            image.flush();
        }
        if ( rotateNE == null ) {
            icon = new ImageIcon(getClass().getResource("/images/RotateNE.gif"));
            image = new BufferedImage( cSize.width, cSize.height, BufferedImage.TYPE_INT_ARGB );
            image.getGraphics().drawImage( icon.getImage(), 0, 0, null );
            rotateNE = Toolkit.getDefaultToolkit().createCustomCursor( image,
                                    new Point (8, 8), "Rotation NE" );
            image.flush();
        }
        if ( rotateSE == null ) {
            icon = new ImageIcon(getClass().getResource("/images/RotateSE.gif"));
            image = new BufferedImage( cSize.width, cSize.height, BufferedImage.TYPE_INT_ARGB );
            image.getGraphics().drawImage( icon.getImage(), 0, 0, null );
            rotateSE = Toolkit.getDefaultToolkit().createCustomCursor( image,
                                    new Point (8, 8), "Rotation SE" );
            image.flush();
        }
        if ( rotateSW == null ) {
            icon = new ImageIcon(getClass().getResource("/images/RotateSW.gif"));
            image = new BufferedImage( cSize.width, cSize.height, BufferedImage.TYPE_INT_ARGB );
            image.getGraphics().drawImage( icon.getImage(), 0, 0, null );
            rotateSW = Toolkit.getDefaultToolkit().createCustomCursor( image,
                                    new Point (8, 8), "Rotation SW" );
            image.flush();
        }
        if ( rotateN == null ) {
            icon = new ImageIcon(getClass().getResource("/images/RotateN.gif"));
            image = new BufferedImage( cSize.width, cSize.height, BufferedImage.TYPE_INT_ARGB );
            image.getGraphics().drawImage( icon.getImage(), 0, 0, null );
            rotateN = Toolkit.getDefaultToolkit().createCustomCursor( image,
                                    new Point (8, 8), "Rotation N" );
            image.flush();
        }
        if ( rotateS == null ) {
            icon = new ImageIcon(getClass().getResource("/images/RotateS.gif"));
            image = new BufferedImage( cSize.width, cSize.height, BufferedImage.TYPE_INT_ARGB );
            image.getGraphics().drawImage( icon.getImage(), 0, 0, null );
            rotateS = Toolkit.getDefaultToolkit().createCustomCursor( image,
                                    new Point (8, 8), "Rotation S" );
            image.flush();
        }
        if ( rotateE == null ) {
            icon = new ImageIcon(getClass().getResource("/images/RotateE.gif"));
            image = new BufferedImage( cSize.width, cSize.height, BufferedImage.TYPE_INT_ARGB );
            image.getGraphics().drawImage( icon.getImage(), 0, 0, null );
            rotateE = Toolkit.getDefaultToolkit().createCustomCursor( image,
                                    new Point (8, 8), "Rotation E" );
            image.flush();
        }
        if ( rotateW == null ) {
            icon = new ImageIcon(getClass().getResource("/images/RotateW.gif"));
            image = new BufferedImage( cSize.width, cSize.height, BufferedImage.TYPE_INT_ARGB );
            image.getGraphics().drawImage( icon.getImage(), 0, 0, null );
            rotateW = Toolkit.getDefaultToolkit().createCustomCursor( image,
                                    new Point (8, 8), "Rotation W" );
            image.flush();
        }
        rect = canvas.scaleScreenRect(new Rectangle(r));
        
        selectionRect = new SelectionRectangle();
        selectionRect.setCheckForCanvasShift(true);
    
		canvas.addMouseListener( mh = new MouseHandler() );
        canvas.addMouseMotionListener( mmh = new MouseMotionHandler() );

        Builder.mainDialog.getStatusArea().setText( "X:" + r.x + " Y:" + r.y + "  W:" + r.width + " H:" + r.height );
        owner.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        
        bRotateWithMouse =  FeatureMap.getInstance().get("RotateWithMouse");
    }
    
    public void setOwner( Component pOwner ) {
    	owner = pOwner;
    }
    
    /**
     * This is not a listener override; callers must forward move events. It uses
     * canvas.scaleMousePt rather than scaleMousePoint, so mousePressedOnRightPage plays no part
     * here.
     */
    public void mouseMoved( MouseEvent e ) {
    	Point pt = canvas.scaleMousePt(e.getPoint());
        anchor = getAnchor( pt );
        altIsDown = isRotation( pt, anchor );
        
        Component c;
        if(owner instanceof ProjectCanvas)
        	c = canvas;
        else {
        	if(owner.getBounds().contains(e.getPoint()))
        		c = owner;
        	else
        		c = canvas;
        }
        setCursor( c );
    }
    
    /**
     * a rotation anchor is found at the corner anchors but outside of rect
     * @return true if the anchor is within the rotation region
     */
    public boolean isRotation() {
    	// altIsDown holds the ring test from isRotation(Point, RBAnchor), not a key state. Both
    	// the feature flag and bRotateObject must be set, and only the corner anchors 2, 4, 6 and
    	// 8 can rotate.
    	if(bRotateWithMouse && bRotateObject) {
            return (anchor != null
                && altIsDown
                && ( anchor.behavior == 8
                  || anchor.behavior == 2
                  || anchor.behavior == 4
                  || anchor.behavior == 6 ));    		
    	}
    	else {
    		return false;
    	}
    }
    
    /**
     * is the point on the outer border of the corner anchor 
     */
    public boolean isRotation( Point pt, RBAnchor anchor ) {
    	if (anchor != null) {
        	Point loc = anchor.getLocation();
        	Dimension size = anchor.getDimension();
        	// The box is centred on the anchor location. Example: an 8x8 anchor at (100,100) gives
        	// (96,96,8,8), shrunk to (98,98,4,4), so a hit means the outer 2-pixel ring.
        	Rectangle r = new Rectangle(loc.x - (size.width / 2), loc.y - (size.height / 2), size.width, size.height);
        	// pt is rotated in place, so the caller's point is changed.
        	transformPoint( pt );
            if ( r.contains(pt) ) {
            	r.grow(-2, -2);
                return !(r.contains( pt ));
            }
    	}
        return false;
    }
    
    public void setRotation( int rotation ) {
        this.rotation = rotation;
        this.angle = rotation;
        selectionRect.setRotation(rotation);
        // model coordinates of the selection rect
    	Rectangle origRect = canvas.deScaleScreenRect((Rectangle) rect.clone());
        // Rotating by -rotation about the model centre maps points from the rotated view back into
        // the unrotated rect frame.
        transform = AffineTransform.getRotateInstance(Math.toRadians( -rotation), origRect.getCenterX(), origRect.getCenterY());
    }
    
    private void createRotationTip(Point tip) {
		if(rotationTip != null) {
			// The label is made once and added to the layered pane again on each rotation drag,
			// since mouseReleased removes it.
			tip = SwingUtilities.convertPoint(canvas, tip, lPane);
			rotationTip.setBounds(tip.x + 10, tip.y - 8, 34, 14);
			lPane.add(rotationTip, JLayeredPane.DEFAULT_LAYER);
			return;
		}
    	
    	rotationTip = new JLabel();
    	rotationTip.setOpaque(true);
    	rotationTip.setHorizontalAlignment(SwingConstants.CENTER);
    	tip = SwingUtilities.convertPoint(canvas, tip, lPane);
    	rotationTip.setBounds(tip.x + 10, tip.y - 8, 34, 14);
    	
        Object prop = UIManager.get("ToolTip.background");
        rotationTip.setBackground((Color) prop);
        prop = UIManager.get("ToolTip.border");
        rotationTip.setBorder((Border) prop);
        prop = UIManager.get("ToolTip.font");
        rotationTip.setFont((Font) prop);
        prop = UIManager.get("ToolTip.foreground");
        rotationTip.setForeground((Color) prop);
        
        lPane.add(rotationTip, JLayeredPane.DEFAULT_LAYER);
    }
    

   /**
     * @param pt
     * @return angle in degrees (-180 to 180) of pt around the center of rect
     */
    private double calculateRotation(Point pt) {
        // Screen y grows downward, so positive angles turn clockwise on screen.
        double dy = pt.getY() - rect.getCenterY();
        double dx = pt.getX() - rect.getCenterX();
        double theta = Math.toDegrees(Math.atan2(dy, dx));
        return theta;
    }
    
    /**
     * we are going to rotate the rect based on the start rotation angle, if it was rotated
     * then that rotation needs to be added to the diff between the rotated rect and start angle 
     */
    private double calculateStartTheta() {
    	// The start point is the corner opposite the pressed anchor. It is taken through model
    	// units so the inverse rotation applies; the right-page shift is not applied here.
    	Point start = new Point(getStartPoint());
    	
		Point2D.Double scale = canvas.getScale();
		start.translate(-canvas.getOffsetX(), -canvas.getOffsetY());
		start.x = (int) Math.round(start.x / scale.x);
		start.y = (int) Math.round(start.y / scale.y);
		transformPoint(start);
		start.x = (int) Math.round(start.x * scale.x);
		start.y = (int) Math.round(start.y * scale.y);
		start.translate(canvas.getOffsetX(), canvas.getOffsetY());
	
        // This is the direction from the start corner to the centre, which is the same as from the
        // centre to the pressed corner. The angle therefore reads zero while the pointer stays on
        // the pressed corner.
        double dY = rect.getCenterY() - start.getY() ;
        double dX = rect.getCenterX() - start.getX();
        
        startTheta = Math.toDegrees(Math.atan2(dY, dX));
        return startTheta;
    }
    
    /**
     * Set the bounding rectangle for the object.
     *
     * @param   r     bounding rectangle for the object
     */
    public void setBounds( Rectangle r ) {
        // rect is stored in screen units, while the start and end points and the rotation centre
        // come from r unscaled.
        rect.setBounds( canvas.scaleScreenRect(r.getBounds()));
        setStartPoint( r.getLocation() );
        endPoint.x = r.x + r.width;
        endPoint.y = r.y + r.height;

        transform = AffineTransform.getRotateInstance(Math.toRadians( -rotation), r.getCenterX(), r.getCenterY());
    }
    
    /**
     *    Determines which, if any, anchor is touched by the point.
     *
     *    @param  pt the pixel coordinates
     *    @return    the touched anchor handle
     */
    public RBAnchor getAnchor( Point pt ) {
    	// Anchors can only be hit when exactly one object is selected, so a press on a
    	// multi-selection can only move it.
    	if ( canvas.countSelectedObjects() == 1 ) {
            Point point = (Point) pt.clone();
            transformPoint( point );
            if ( anchorList != null ) {
                Iterator<RBAnchor> it = anchorList.iterator();
                while( it.hasNext() ) {
                	RBAnchor rbAnchor = it.next();
	                if ( rbAnchor.isAt( point ) ) {
	                    return rbAnchor;
	                }
                }
            }
    	}
        return null;
    }
    
    private Rectangle finishRect = null;
    
    /**
     *    Transform a point through the inverse of the rendering transform.
     */
    public void transformPoint( Point pt ) { // try to avoid creating new points in here !
        // transform is null until setRotation or setBounds runs, so one of them must run before
        // rotation is non-zero.
        if (rotation != 0.0) {
            transform.transform( pt, pt );
        }
    }
    
    
    /**
     *    Draw the rubber-band rectangle using the current anchor and end points.
     */
    protected void draw() {
        this.drawRubberBand( graphics );
    }
    
    
    /**
     *    Erase the rubber-band rectangle.
     */
    protected void erase() {
    }
    
    
    /**
     * Draw the rubber band on the given graphics.
     *
     *    @param  g  the graphics context in which the rubber band is to be drawn
     */
    protected void drawRubberBand( Graphics g ) {
        selectionRect.updateCorner( getEndPoint() );
    }


    /**
     * Draw the anchor handles on the given graphics.
     *
     * @param  g  the graphics context in which the anchors are to be drawn 
     */
	public void paint( Graphics g ) {
        // Draw the anchor handles.
		drawAnchors( g );
	}
	
    
    /**
     * Draw the anchor handles.
     * 
     * @param g  the graphics context in which the anchors are to be drawn
     */
    protected void drawAnchors( Graphics g ) {
        Iterator<RBAnchor> it = anchorList.iterator();
        while( it.hasNext() ) {
        	RBAnchor rbAnchor = it.next();
            rbAnchor.paint( g );
        }
    }
    
    
    /**
     *    Add an anchor handle to the anchorList.
     */
    public void addAnchor( Point pt, int behavior ) {
        anchorList.add( new RBAnchor( pt, behavior ) );
    }
    
    
    /**
     *    Delete all the anchor handles.
     */
    public void deleteAnchors() {
        anchorList.clear();
    }
    
    
    /**
     *    Set the cursor based on the anchor and the rotation.
     */
    private void setCursor( Component c ) {
        Cursor cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
        if ( anchor != null ) {
            switch ( anchor.behavior ) {
            // Each 45 degrees of rotation turns the resize cursor one compass step clockwise.
            // rotation is an int, so gaps such as 44 to 45 hold no values. Values outside
            // -180..180 keep the MOVE cursor.
            case 1: // north
                if ( (0.0 <= rotation && rotation <= 44.0) || rotation == 180.0 ) {
                    // set the cursor to N
                    cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
                }
                else if ( 45.0 <= rotation && rotation <= 89.0 ) {
                	 // set the cursor to NE
                    cursor = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
                }
                else if ( 90.0 <= rotation && rotation <= 134.0 ) {
                    // set the cursor to E
                    cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
                }
                else if ( 135.0 <= rotation && rotation <= 179.0 ) {
                    // set the cursor to SE
                    cursor = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
                }
                else if ( (rotation <= -1.0 && -44.0 <= rotation) || rotation == -180.0 ) {
                    // set the cursor to N
                    cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
                }
                else if ( rotation <= -45.0 && -89.0 <= rotation ) {
                    // set the cursor to NW
                    cursor = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
                }
                else if ( rotation <= -90.0 && -134.0 <= rotation ) {
                    // set the cursor to W
                    cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
                }
                else if ( rotation <= -135.0 && -179.0 <= rotation ) {
                    // set the cursor to SW
                    cursor = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
                }
                break;
                
            case 2: // north east
                if ( 0.0 <= rotation && rotation <= 44.0 ) {
                    // set the cursor to NE
                    cursor = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
                }
                else if ( 45.0 <= rotation && rotation <= 89.0 ) {
                    // set the cursor to E
                    cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
                }
                else if ( 90.0 <= rotation && rotation <= 134.0 ) {
                    // set the cursor to SE
                    cursor = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
                }
                else if ( 135.0 <= rotation && rotation <= 179.0 ) {
                    // set the cursor to S
                    cursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
                }
                else if ( rotation <= -1.0 && -44.0 <= rotation ) {
                    // set the cursor to NE
                    cursor = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
                }
                else if ( rotation <= -45.0 && -89.0 <= rotation ) {
                    // set the cursor to N
                    cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
                }
                else if ( rotation <= -90.0 && -134.0 <= rotation ) {
                    // set the cursor to NW
                    cursor = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
                }
                else if ( rotation <= -135.0 && -179.0 <= rotation ) {
                    // set the cursor to W
                    cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
                }
                else if (  rotation == 180.0 || rotation == -180.0 ) {
                    // set the cursor to SW
                    cursor = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
                }
                break;
                
            case 3: // east
                if ( 0.0 <= rotation && rotation <= 44.0 || rotation == 180.0 ) {
                    // set the cursor to E
                    cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
                }
                else if ( 45.0 <= rotation && rotation <= 89.0 ) {
                    // set the cursor to SE
                    cursor = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
                }
                else if ( 90.0 <= rotation && rotation <= 134.0 ) {
                    // set the cursor to S
                    cursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
                }
                else if ( 135.0 <= rotation && rotation <= 179.0 ) {
                    // set the cursor to SW
                    cursor = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
                }
                else if ( rotation <= -1.0 && -44.0 <= rotation || rotation == -180.0 ) {
                    // set the cursor to E
                    cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
                }
                else if ( rotation <= -45.0 && -89.0 <= rotation ) {
                    // set the cursor to NE
                    cursor = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
                }
                else if ( rotation <= -90.0 && -134.0 <= rotation ) {
                    // set the cursor to N
                    cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
                }
                else if ( rotation <= -135.0 && -179.0 <= rotation ) {
                    // set the cursor to NW
                    cursor = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
                }
                break;   
                
            case 4: // south east
                if ( 0.0 <= rotation && rotation <= 44.0 ) {
                    // set the cursor to SE
                    cursor = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
                }
                else if ( 45.0 <= rotation && rotation <= 89.0 ) {
                    // set the cursor to S
                    cursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
                }
                else if ( 90.0 <= rotation && rotation <= 134.0 ) {
                    // set the cursor to SW
                    cursor = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
                }
                else if ( 135.0 <= rotation && rotation <= 179.0 ) {
                    // set the cursor to W
                    cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
                }
                else if ( rotation <= -1.0 && -44.0 <= rotation ) {
                    // set the cursor to SE
                    cursor = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
                }
                else if ( rotation <= -45.0 && -89.0 <= rotation ) {
                    // set the cursor to E
                    cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
                }
                else if ( rotation <= -90.0 && -134.0 <= rotation ) {
                    // set the cursor to NE
                    cursor = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
                 }
                else if ( rotation <= -135.0 && -179.0 <= rotation ) {
                    // set the cursor to N
                    cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
                }
                else if (  rotation == 180.0 || rotation == -180.0 ) {
                    // set the cursor to NW
                    cursor = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
                }
                break;

            case 5: // south
                if ( (0.0 <= rotation && rotation <= 44.0) || rotation == 180.0) {
                    // set the cursor to S
                    cursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
                }
                else if ( 45.0 <= rotation && rotation <= 89.0 ) {
                    // set the cursor to SW
                    cursor = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
                }
                else if ( 90.0 <= rotation && rotation <= 134.0 ) {
                    // set the cursor to W
                    cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
                }
                else if ( 135.0 <= rotation && rotation <= 179.0 ) {
                    // set the cursor to NW
                    cursor = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
                }
                else if ( (rotation <= -1.0 && -44.0 <= rotation) || rotation == -180.0 ) {
                    // set the cursor to S
                    cursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
                }
                else if ( rotation <= -45.0 && -89.0 <= rotation ) {
                    // set the cursor to SE
                    cursor = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
                }
                else if ( rotation <= -90.0 && -134.0 <= rotation ) {
                    // set the cursor to E
                    cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
                 }
                else if ( rotation <= -135.0 && -179.0 <= rotation ) {
                    // set the cursor to NE
                    cursor = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
                }
                break;
                
            case 6: // south west
                if ( 0.0 <= rotation && rotation <= 44.0 ) {
                    // set the cursor to SW
                    cursor = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
                }
                else if ( 45.0 <= rotation && rotation <= 89.0 ) {
                    // set the cursor to W
                    cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
                }
                else if ( 90.0 <= rotation && rotation <= 134.0 ) {
                    // set the cursor to NW
                    cursor = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
                }
                else if ( 135.0 <= rotation && rotation <= 179.0 ) {
                    // set the cursor to N
                    cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
                 }
                else if ( rotation <= -1.0 && -44.0 <= rotation ) {
                    // set the cursor to SW
                    cursor = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
                }
                else if ( rotation <= -45.0 && -89.0 <= rotation ) {
                    // set the cursor to S
                    cursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
                }
                else if ( rotation <= -90.0 && -134.0 <= rotation ) {
                    // set the cursor to SE
                    cursor = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
                 }
                else if ( rotation <= -135.0 && -179.0 <= rotation ) {
                    // set the cursor to E
                    cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
                }
                else if ( rotation == 180.0 || rotation == -180.0 ) {
                    // set the cursor to NE
                    cursor = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
                }
                break;
                
            case 7: // west
                if ( (0.0 <= rotation && rotation <= 44.0) || rotation == 180.0 ) {
                    // set the cursor to W
                    cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
                }
                else if ( 45.0 <= rotation && rotation <= 89.0 ) {
                    // set the cursor to NW
                    cursor = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
                 }
                else if ( 90.0 <= rotation && rotation <= 134.0 ) {
                    // set the cursor to N
                    cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
                }
                else if ( 135.0 <= rotation && rotation <= 179.0 ) {
                    // set the cursor to NE
                    cursor = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
                }
                else if ( (rotation <= -1.0 && -44.0 <= rotation) || rotation == -180.0 ) {
                    // set the cursor to W
                    cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
                }
                else if ( rotation <= -45.0 && -89.0 <= rotation ) {
                    // set the cursor to SW
                    cursor = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
                 }
                else if ( rotation <= -90.0 && -134.0 <= rotation ) {
                    // set the cursor to S
                    cursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
                }
                else if ( rotation <= -135.0 && -179.0 <= rotation ) {
                    // set the cursor to SE
                    cursor = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
                }
                break;
                
            case 8: // north west
                if ( 0.0 <= rotation && rotation <= 44.0 ) {
                    // set the cursor to NW
                    cursor = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
                }
                else if ( 45.0 <= rotation && rotation <= 89.0 ) {
                    // set the cursor to N
                    cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
                }
                else if ( 90.0 <= rotation && rotation <= 134.0 ) {
                    // set the cursor to NE
                    cursor = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
                }
                else if ( 135.0 <= rotation && rotation <= 179.0 ) {
                    // set the cursor to E
                    cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
                }
                else if ( rotation <= -1.0 && -44.0 <= rotation ) {
                    // set the cursor to NW
                    cursor = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
                }
                else if ( rotation <= -45.0 && -89.0 <= rotation ) {
                    // set the cursor to W
                    cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
                }
                else if ( rotation <= -90.0 && -134.0 <= rotation ) {
                    // set the cursor to SW
                    cursor = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
                 }
                else if ( rotation <= -135.0 && -179.0 <= rotation ) {
                    // set the cursor to S
                    cursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
                }
                else if ( rotation == 180.0 || rotation == -180.0 ) {
                    // set the cursor to SE
                    cursor = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
                }
                break;
            }
            
            // Inside the rotation ring the rotate cursor overrides the resize cursor.
            if ( isRotation() ) {
                cursor = getRotateCursor();
            }
	    }
		// The cursor is set only when it changes.
		if( c.getCursor() != cursor) {
			c.setCursor( cursor );
		}
    }
    
    private Cursor getRotateCursor() {
    	Cursor cursor = null;
    	if (anchor != null) {
            switch ( anchor.behavior ) {
                case 2: // north east
                    // Neighbouring bands share boundary values and the first matching branch wins;
                    // for example, -149 hits the SW test before the W band. Every int from -180 to
                    // 180 falls in some band. Edge anchors return null, but isRotation() is false
                    // for them.
                    if ( angle >= -30.0f && angle <= 29.0f ) {
                        cursor = rotateNE;
                    }
                    else if ( angle >= 30.0f && angle <= 59.0f ) {
                        cursor = rotateE;
                    }
                    else if ( angle >= 60.0f && angle <= 119.0f ) {
                        cursor = rotateSE;
                    }
                    else if ( angle >= 120.0f && angle <= 149.0f ) {
                        cursor = rotateS;
                    }
                    else if ( (angle >= 150.0f) || (angle <= -149.0f) ) {
                        cursor = rotateSW;
                    }
                    else if ( angle >= -150.0f && angle <= -119.0f ) {
                        cursor = rotateW;
                    }
                    else if ( angle >= -120.0f && angle <= -59.0f ) {
                        cursor = rotateNW;
                    }
                    else if ( angle >= -60.0f && angle <= -29.0f ) {
                        cursor = rotateN;
                    }
                    break;
    
                case 4: // south east
                    if ( angle >= -30.0f && angle <= 29.0f ) {
                        cursor = rotateSE;
                    }
                    else if ( angle >= 30.0f && angle <= 59.0f ) {
                        cursor = rotateS;
                    }
                    else if ( angle >= 60.0f && angle <= 119.0f ) {
                        cursor = rotateSW;
                    }
                    else if ( angle >= 120.0f && angle <= 149.0f ) {
                        cursor = rotateW;
                    }
                    else if ( (angle >= 150.0f) || (angle <= -149.0f) ) {
                        cursor = rotateNW;
                    }
                    else if ( angle >= -150.0f && angle <= -119.0f ) {
                        cursor = rotateN;
                    }
                    else if ( angle >= -120.0f && angle <= -59.0f ) {
                        cursor = rotateNE;
                    }
                    else if ( angle >= -60.0f && angle <= -29.0f ) {
                        cursor = rotateE;
                    }
                    break;
                    
                case 6: // south west
                    if ( angle >= -30.0f && angle <= 29.0f ) {
                        cursor = rotateSW;
                    }
                    else if ( angle >= 30.0f && angle <= 59.0f ) {
                        cursor = rotateW;
                    }
                    else if ( angle >= 60.0f && angle <= 119.0f ) {
                        cursor = rotateNW;
                    }
                    else if ( angle >= 120.0f && angle <= 149.0f ) {
                        cursor = rotateN;
                    }
                    else if ( (angle >= 150.0f) || (angle <= -149.0f) ) {
                        cursor = rotateNE;
                    }
                    else if ( angle >= -150.0f && angle <= -119.0f ) {
                        cursor = rotateE;
                    }
                    else if ( angle >= -120.0f && angle <= -59.0f ) {
                        cursor = rotateSE;
                    }
                    else if ( angle >= -60.0f && angle <= -29.0f ) {
                        cursor = rotateS;
                    }
                    break;
    
                case 8: // north west
                    if ( angle >= -30.0f && angle <= 29.0f ) {
                        cursor = rotateNW;
                    }
                    else if ( angle >= 30.0f && angle <= 59.0f ) {
                        cursor = rotateN;
                    }
                    else if ( angle >= 60.0f && angle <= 119.0f ) {
                        cursor = rotateNE;
                    }
                    else if ( angle >= 120.0f && angle <= 149.0f ) {
                        cursor = rotateE;
                    }
                    else if ( (angle >= 150.0f) || (angle <= -149.0f) ) {
                        cursor = rotateSE;
                    }
                    else if ( angle >= -150.0f && angle <= -119.0f ) {
                        cursor = rotateS;
                    }
                    else if ( angle >= -120.0f && angle <= -59.0f ) {
                        cursor = rotateSW;
                    }
                    else if ( angle >= -60.0f && angle <= -29.0f ) {
                        cursor = rotateW;
                    }
                    break;
            }
        }
        return cursor;
    }

    private void checkForDragImage(Point pt) {
		/* 
		 * if it is valid to search for a droppedOn see if there is one
		 */
		if ( canvas.countSelectedObjects() == 1 ) {
			PageObject dragged = canvas.getSelectedObject();
			// Only a single selected ImageObject with a fileName property can be dropped onto a
			// template.
			if(dragged instanceof ImageObject && dragged.getPropertyValue("fileName") != null) {
		    	Point loc = canvas.scaleMousePt(pt);
			    PageObject obj = canvas.getPhotoTemplateAtLocation( loc );
				if (obj != null) {
					if(obj instanceof GroupObject) {
						ArrayList<PageObject> list = new ArrayList<>();
						((GroupObject)obj).getObjectsOfType(com.gallarel.model.ImageObject.class, list);
						// Template colours are set to the drag-over colour for one render and then
						// restored, so the highlight lasts until the next render. Every image in a
						// group is restored to its own saved colour.
						ArrayList<Color> saves = new ArrayList<>();
						for (PageObject po : list) {
							saves.add(((ImageObject)po).templateColor);
							((ImageObject)po).templateColor = canvas.defaultDragOverColor;
						}

						canvas.render();
						for (int i = 0; i < list.size(); i++) {
							((ImageObject)list.get(i)).templateColor = saves.get(i);
						}
						droppedOn = obj;	// could be a group 
					}
					else {
						Color save = ((ImageObject)obj).templateColor;
						((ImageObject)obj).templateColor = canvas.defaultDragOverColor;
						
						canvas.render();
						((ImageObject)obj).templateColor = save;
						droppedOn = obj; 
					}
				}
				else {
					// Once the pointer leaves all templates, one more render clears the last
					// highlight and the drop target is forgotten.
					if(droppedOn != null) {
						canvas.render();
						droppedOn = null;
					}
				}
			}
		}
    }   
    
    public void delete() {
    	canvas.removeMouseListener( mh );
    	canvas.removeMouseMotionListener( mmh );
    	canvas.remove(selectionRect);
    	anchorList.clear();
    	// After delete() the anchor list is null, so addAnchor, deleteAnchors and paint must not
    	// be called again.
    	anchorList = null;
		if(lPane != null && rotationTip != null) {
			lPane.remove(rotationTip);
			lPane.repaint();
		}
        if ( graphics != null )
        	graphics.dispose();
        graphics = null;
        // deal with a dropped on from a MouseDragged
    	droppedOn = null;
    	
        Builder.mainDialog.getStatusArea().setText("");        
        owner.setCursor(Cursor.getDefaultCursor());
    }

    public final MouseHandler getMouseHandler() {
    	return mh;
    }
    
    public final MouseMotionHandler getMouseMotionHandler() {
    	return mmh;
    }

    protected final Point getEndPoint() {
        // Lazily starts at the origin so callers never get null.
        if ( endPoint == null )
            setEndPoint( new Point( 0, 0 ) );
        return endPoint;
    }
    
    protected final Point getStartPoint() {
        if (startPoint == null)
            setStartPoint( new Point( 0, 0 ) );
        return startPoint;
    }

    protected void notifyRubberBandObject() {
    	// Order of precedence: drop target, then rotation, then move or resize.
    	if(droppedOn != null) {
    		ChangeObjectData cod = new ChangeObjectData(droppedOn, ChangeObjectData.Action.SUCKUP);
    		
    		setChanged();
    		notifyObservers(cod);
    		return;
    	}
    		
    	if(isRotation()) {
    		ChangeObjectData cod = new ChangeObjectData(angle, ChangeObjectData.Action.ROTATE);
    		
    		setChanged();
    		notifyObservers(cod);
        	return;
        }   	
    		

		int startX, startY, endX, endY;
		if (getStartPoint().x < getEndPoint().x ) {
		    startX = getStartPoint().x;
		    endX   = getEndPoint().x;
		}
		else {
		    startX = getEndPoint().x;
		    endX   = getStartPoint().x;
		}
		if (getStartPoint().y < getEndPoint().y ) {
		    startY = getStartPoint().y;
		    endY   = getEndPoint().y;
		}
		else {
		    startY = getEndPoint().y;
		    endY   = getStartPoint().y;
		}
		
		int width = endX - startX;
		int height = endY - startY;
		// A zero width or height sends nothing, for example a click on an anchor with no drag.
		if ( width > 0 && height > 0 ) {
		    ChangeObjectData.Action action = ChangeObjectData.Action.RESIZE;
		    if ( moveOnly ) {
        		// In a move, startPoint is the final top-left, so x and y become the displacement.
        		// Example: rect at (50,40) with final start (70,60) sends (20,20); width and
        		// height equal the rect's.
        		startX = getStartPoint().x - rect.x;
        		startY = getStartPoint().y - rect.y;
			    action = ChangeObjectData.Action.MOVE;
		    }
    		
		    ChangeObjectData cod;
		    if ( moveOnly) {
				cod = new ChangeObjectData(
					new Rectangle(startX, startY, width, height),
					action
				);
		    }
		    else {
		    	// east and west keep the height, north and south keep the width
		    	if(anchor.behavior == 3 || anchor.behavior == 7 )
		    		finishRect.height = rect.height;
		    	else if (anchor.behavior == 1 || anchor.behavior == 5)
		    		finishRect.width = rect.width;
		    	// finishRect comes from the selection rectangle at release. For edge anchors, the
		    	// dimension not being dragged was overwritten with the rect's just above.
		    	cod =new ChangeObjectData(finishRect,	action	);
		    }
	
		    setChanged();
		    notifyObservers(cod);
		}
	}

    protected final void setEndPoint( Point newValue ) {
        if (resizable) {
            if (aspectRatio != 0.0) {
                endPoint = calculateBox(newValue);
            }
            else {
                endPoint = new Point(newValue);
            	// need to keep the other width or height
            	if(anchor != null) {
            		// East and west drags pin y to the bottom edge, and north and south drags pin
            		// x to the right edge, so the dimension not being dragged stays as rect had
            		// it.
            		if(anchor.behavior == 3 || anchor.behavior == 7 )
		    			endPoint.y = rect.y + rect.height;
            		else if (anchor.behavior == 1 || anchor.behavior == 5)
		    			endPoint.x = rect.x + rect.width;
            	}
            }
        }
        else {
            // With no anchor (a move) the start point follows the pointer and the end point keeps
            // the rect size. The Shift axis lock in mouseDragged and the MOVE offset in
            // notifyRubberBandObject both depend on startPoint being the current position, not the
            // press position.
            setStartPoint( newValue );
            endPoint.x = newValue.x + rect.width;
            endPoint.y = newValue.y + rect.height;
      }
    }

    /**
     * Return a bounding box corner which maintains the aspectRatio and
     * includes the point. It uses the startPoint.
     *
     *    @param   pt   the specified point
     *    @return       the end point of a bounding box for the start point and given point
     */
    protected Point calculateBox( Point pt ) {
    	// Example with start (0,0) and aspectRatio 2.0: pt (10,20) gives h=20, w=40 and end
    	// (40,20). pt (100,20) passes the x test, so w=100, h=50 and end (100,50). The box follows
    	// whichever axis the pointer pushed further.
    	Point start = getStartPoint();
        Point end = new Point(0, 0);
        double h = (double) (pt.y - start.y);
        double w = aspectRatio * h;

        end.x = (int) Math.round(start.x + w);
        end.y = pt.y;

        if (pt.x > end.x) {
            w = (double) (pt.x - start.x);
            h = w / aspectRatio;
            end.x = pt.x;
            end.y = (int) Math.round(start.y + h);
        }

        // With the pointer on the start point both sides are zero and the start point itself is
        // returned, so start and end stay equal.
        if (w == 0. && h == 0.) {
            return start;
        } else {
            return end;
        }
    }
    
    protected final void setStartPoint( Point newValue ) {
        startPoint = newValue;
        selectionRect.setInitialPoint(newValue);
    }

    protected final void setOffsetPoint( Point newValue ) {
        offsetPoint = newValue;
    }

    protected void start( Point p ) {
        setStartPoint( p );
        setEndPoint( p );
    }
    
    protected void stop( Point p ) {
        setEndPoint( p );
    }
}
