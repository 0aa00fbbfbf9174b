package com.gallarel.framework.ui;

import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.util.ProjectDefines;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 *	A simple selection rectangle that tracks mouse movement.
 */
public class SelectionRectangle extends Component {
	public static final int DEFAULT_LINE_SIZE = 1;

	//	The fixed endpoint
	private Point startingPoint;

	//	The endpint that follows the mouse until
	//	the selection is "finished"
	private Point endingPoint;

	//	For reuse during drawing updates
	private Rectangle scratchBounds = new Rectangle(0,0,0,0);

	//	In degrees
	private int rotation = 0;
	private AffineTransform transform = null;
	private Shape shape;

	//	If true then this draws through the two endpoints on either
	//	side of the java.awt.Rectangle that this component's size
	//	is initially calculated from rather than from the usual
	//	two endpoints (initial vs. dragged/mouse) that would be
	//	opposite corners of the rectangle defined by this component's
	//	given size
	public boolean isLine = false;
	//	If true and isLine is also than this draws through the
	//	the two endpoints perpendicular to the usual way this line is
	//	drawn.
	public boolean drawGoofy = false;

	//	Determines whether the location positions of this line should
	//	be shifted on the x-axis if this component is in the right
	//	page of a rich-book
	private boolean checkForCanvasShift = false;

    static Logger logger = Logger.getLogger( RBSelection.class );



	//	Creates a selection rectangle with no initial point
	public SelectionRectangle() {
		this( null );
	}

	//	Creates a selection rectangle with an initial point
	//
	public SelectionRectangle( final Point anInitialPoint ) {
		setInitialPoint( anInitialPoint );
	}


	//	Sets the initial point for the selection and restores the
	//	component's bounds
	//
	public void setInitialPoint( final Point anInitialPoint ) {
		// startingPoint only ever holds a clone or null, so this early return only fires when both
		// are null.
		if( startingPoint == anInitialPoint ) {
			return;
		}

		if( anInitialPoint != null ) {
			// Cloned so that later changes to the caller's Point cannot move the fixed anchor.
			startingPoint = (Point)anInitialPoint.clone();
			// Starts as a zero-size box at the anchor; updateCorner grows it, and paint draws
			// nothing until then.
			setBounds( startingPoint.x, startingPoint.y, 0, 0 );

			setVisible( true );
		}
		else {
			startingPoint = null;
			setVisible( false );
		}
	}

	//	Updates the corner of this rectangle that moves
	//	in response to mouse movements
	//
	public void updateCorner( final Point aNewCornerLocation ) {
		if( startingPoint == null ) {
			setInitialPoint( aNewCornerLocation );
		}
		else {
			endingPoint = aNewCornerLocation.getLocation();

			//	Revert to the rectangle that starts at
			//	the startingPoint and is just as big as
			//	this component needs to be (but not bigger);
			//	transform is still in place for drawing at
			//	its actual rotation
			scratchBounds.x = startingPoint.x;
			// Reset to a zero-size box at the anchor, then add the corner. This normalizes any
			// drag direction, e.g. start (10,20) and corner (4,30) give x=4, y=20, w=6, h=10.
			scratchBounds.y = startingPoint.y;
			scratchBounds.width = 0;
			scratchBounds.height = 0;

			scratchBounds.add( aNewCornerLocation );
			Rectangle bounds = getBounds();

			//	Clone for update
			shape = scratchBounds.getBounds2D();
			if( transform != null ) {
				// Zero-size bounds mean only setInitialPoint has run, so the rotation is rebuilt
				// around the centre of the new box instead of the stale one.
				if (bounds.width == 0 && bounds.height == 0) {
					// This is the case when updateCorner is called before setRotation
					transform = AffineTransform.getRotateInstance
								(Math.toRadians(rotation),
								 scratchBounds.getCenterX(),
								 scratchBounds.getCenterY());
				}
				// Apply transform
				shape = transform.createTransformedShape( shape );
			}

			//	Align this component with the transformed shape and
			//	adjust the shape so the normalized rectangle fits
			//	the newly resized component bounds
			Rectangle r = shape.getBounds();
			// Moves the shape so its bounding box starts at 0,0, because paint draws it in this
			// component's own coordinates.
			AffineTransform t2 = AffineTransform.getTranslateInstance( -r.x, -r.y );
			shape = t2.createTransformedShape( shape );

			//	Grow the shape to ensure that we don't crop the border
			r.grow( 1, 1 );
			// This goes through the overridden setBounds, so the right-hand-page shift is applied
			// here.
			setBounds( r );
		}
	}


	//	Ends the selection
	//
	public void endSelecting() {
		// endingPoint is kept; the next updateCorner sees a null anchor and starts a new
		// selection.
		startingPoint = null;
		setVisible( false );
	}


	//	Sets the rotation in degrees
	//
	public void setRotation( final int rotation ) {
		this.rotation = rotation;

		// A null transform makes updateCorner use the plain, unrotated box.
		if( rotation == 0 ) {
			transform = null;
		}
		else {
			Rectangle r = getBounds();

			if( checkForCanvasShift ) {
				Container parent = getParent();
				if( parent instanceof ProjectCanvas ) {
					ProjectCanvas canvas = (ProjectCanvas)parent;

					// This undoes the shift setBounds added on a right-hand page, so the rotation
					// centre is in unshifted coordinates.
					if( canvas.isRightHandPage() ) {
						r.translate(
							-(int)Math.round(
								ProjectDefines.CanvasWidth * canvas.getScale().x),
							0 );
					}
				}
			}

			if( transform == null ) {
				transform = AffineTransform.getRotateInstance(
				                Math.toRadians( rotation ),
								r.getCenterX(),
								r.getCenterY() );
			}
			else {
				transform.setToRotation(
								Math.toRadians(rotation),
								r.getCenterX(),
								r.getCenterY() );
			}
		}
	}


	//	Returns the starting point (finished point)
	//
	public Point getStartingPoint() {
		// Returns a copy so callers cannot move the anchor.
		return startingPoint == null ? null : new Point( startingPoint );
	}


	//	Doesn't erase the background (super does that, actually)
	//
	public void update( Graphics g ) {
		// Paints straight over the existing content without clearing the background first.
		paint( g );
	}

	//	Draw the selection
	//
	public void paint( Graphics g ) {
		Dimension size = getSize();
		if( size.width <= 0 || size.height <= 0 ) {
			return;
		}

		g.setColor( Color.gray);

		if( isLine ) {
			// Line mode needs both startingPoint and endingPoint set. They are stored in parent
			// coordinates and converted here.
			Point start = SwingUtilities.convertPoint(
										getParent(), startingPoint, this );
			Point end = SwingUtilities.convertPoint( getParent(), endingPoint, this );

			if( drawGoofy ) {
				// Swapping the y values draws the other diagonal of the same box.
				g.drawLine( start.x, end.y, end.x, start.y );
			}
			else {
				g.drawLine( start.x, start.y, end.x, end.y );
			}
		} else if (rotation % 90 == 0) {
			// draw optimized rect
			g.drawRect( 1, 1, size.width-2, size.height-2 );
		} else {
			//	Draw the shape that is aligned with this
			//	component; the rotation is baked in, so the
			//	rotation does not need to be solved.
			((Graphics2D)g).draw( shape );
		}
	}

	//	Overridden to shift this component on the x-axis when its
	//	parent canvas shows the right-hand page
	//
	public void setBounds( Rectangle r ) {
		// The passed rectangle is changed in place. On a right-hand page it moves right by
		// CanvasWidth times the horizontal scale, rounded; for example, a scale of 0.5 moves it by
		// half of CanvasWidth.
		if( checkForCanvasShift ) {
			Container parent = getParent();
			if( parent instanceof ProjectCanvas ) {
				ProjectCanvas canvas = (ProjectCanvas)parent;
				if( canvas.isRightHandPage() ) {
					r.translate(
					    (int)Math.round(
						ProjectDefines.CanvasWidth * canvas.getScale().x ),
					    0 );
				}
			}
		}

		super.setBounds( r );
	}


	//	Returns the finishing rectangle for the selection, depending on
	//	any rotation in effect
	//
	public Rectangle getFinishRect() {
		Rectangle rect = getBounds();

		if( checkForCanvasShift ) {
			Container myParent = getParent();
			if( myParent instanceof ProjectCanvas ) {
				ProjectCanvas canvas = (ProjectCanvas)myParent;

				if( canvas.isRightHandPage() ) {
					rect.translate( -(int)Math.round(
						ProjectDefines.CanvasWidth * canvas.getScale().x ), 0 );
					// This also moves the component to the unshifted spot. setLocation does not
					// pass through the overridden setBounds(Rectangle), so the shift is not
					// applied again.
					setLocation( rect.getLocation() );
				}
			}
		}

		// Adjust for border
		rect.grow(-1, -1);

		// Rotates the stored shape back by -rotation around its own centre, then moves it to the
		// box origin, so the result is the upright selection.
		if( rotation != 0 && shape != null ) {
			//	Comes out upright so never add padding for rotation
			Rectangle2D r2d = shape.getBounds2D();

			AffineTransform t2 = AffineTransform.getTranslateInstance(
															rect.x,
															rect.y );
			AffineTransform t3 = AffineTransform.getRotateInstance(
															Math.toRadians(-rotation),
															r2d.getCenterX(),
															r2d.getCenterY() );
			Shape s = t3.createTransformedShape( shape );
			s = t2.createTransformedShape( s );
			rect = s.getBounds();
		}

		return rect;
	}


	//	Sets a flag that indicates whether the location positions of this
	//	line should be shifted if this component is in the right page
	//	of a rich-book
	//
	public void setCheckForCanvasShift( boolean check ) {
		checkForCanvasShift = check;
	}
}
