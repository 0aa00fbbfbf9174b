package com.gallarel.model;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.RBSelection;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.renderer.ValidateProjectFile;
import com.gallarel.util.LogMessage;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.StringReader;

import javax.swing.JPanel;

import org.apache.batik.parser.AWTPathProducer;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * The LineObject is used to draw lines.
 * 
 *
 */
public class LineObject extends ShapeObject {

	/**
	 * constructor
	 * 
	 * @param component
	 */
	public LineObject(ProjectComponent component) {
		super(component);
	}

	/**
	 * init
	 * 
	 * Get the parent panel
	 * 
	 * @param panel
	 */
	public void init(JPanel panel) {
		// parent is the projectCanvas
		parent = (ProjectCanvas) panel;
		// parent is updated even when already initialized, so a re-init on another canvas repoints
		// it.
		if (isInitialized) {
			return;
		}

		resetShadow();
		isInitialized = true;
	}

	/**
	 * clean
	 * 
	 */
	public void clean() {
		this.setSelected(false); // deletes anchors
		isInitialized = false;
		resetShadow();
	}

	/**
	 * draw - called to draw the this object
	 * @param graphics
	 */
	public void draw(Graphics graphics) throws Exception {
		Graphics2D g2 = (Graphics2D) graphics;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Rectangle b = this.getBoundary();
		// With goofy set, the line runs bottom-left to top-right. E.g. (10,20,30,40) becomes
		// (10,60,30,-40), drawn from (10,60) to (40,20).
		if (this.getPropertyValueBoolean("goofy")) {
			b.y += b.height;
			b.height = - b.height;
		}
		// adjust in order to work with ShapeObject methods
		if (b.width == 1 || b.width == -1) {
			b.width = 0;
		}
		if (b.height == 1 || b.height == -1) {
			b.height = 0;
		}

		GeneralPath shape = new GeneralPath();
		shape.moveTo((float) b.x, (float) b.y);
		shape.lineTo((float) b.x + (float) b.width, (float) b.y + (float) b.height);
		Shape path = getPathShape(b);
		if (path != null) {
			shape = new GeneralPath(path);
		}

		// draw the shadow
		boolean bShadow = this.getPropertyValueBoolean("shadow");
		if (bShadow) {
			this.drawShadow(graphics, shape, this);
		}

		// draw the shape using line width of thickness
		// 0 = 1
		Stroke s = g2.getStroke();
		int lineThickness = this.getPropertyValueInt("outlineThickness");
		// A thickness of 0 is drawn as 1 pixel.
		if (lineThickness == 0)
			lineThickness = 1;
		g2.setStroke(new BasicStroke(lineThickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));

		// the fill color becomes the line color
		int color = this.getPropertyValueInt("fillColor");
		// The colour int carries its alpha byte.
		g2.setColor(new Color(color, true));
		if (path != null) {
			g2.draw(path);
		} else {
			g2.drawLine(b.x, b.y, b.x + b.width, b.y + b.height);
		}
		g2.setStroke(s);

		if (drawAsFinal == false && this.isSelected()) {
			// draw the selection
			selection.paint(g2);
		}
	}

	/**
	 * drawForPrint ignoring multimediaObjects
	 * 
	 */
	public void drawForPrint(Graphics graphics) throws Exception {
		if (this.getPropertyValueBoolean("multimediaObject")) {
			return;
		}
		this.draw(graphics);
	}

	/**
	 * exportToXML
	 * 
	 * @return Element
	 */
	public Element exportToXML(boolean bOnlyExportable) throws JDOMException {
		// Returns nothing when only exportable objects are wanted. GroupObject skips the null.
		if (bOnlyExportable) {
			return null;
		} else {
			return super.exportToXML("line");
		}
	}

	/**
	 * setObjectRect
	 * The space 'rect' is given for the object to
	 * use.  This can override the 'intrinsic size' of
	 * the object if not equal to it's original size.
	 * 
	 * @param rect
	 */
	public void setObjectRect(Rectangle rect) {
		Rectangle r = this.getBoundary();
		// Only a disjoint new rectangle can toggle goofy, and only if it differs in size or keeps
		// the origin. A same-size move elsewhere keeps the direction.
		if (r.intersects(rect) == false) {
			Rectangle unionRect = r.union(rect);
			if (((r.width + rect.width) != unionRect.width || (r.height + rect.height) != unionRect.height) && (r.x == rect.x && r.y == rect.y || r.width != rect.width || r.height != rect.height)) {
				// flip the direction of the line
				if (this.getPropertyValueBoolean("goofy") == true) {
					removeProperty("goofy");
				} else {
					setPropertyValueBoolean("goofy", true);
				}
			}
		}

		//	have the superclass set the new rect
		this.setBoundary(rect);

		// calculate the new rotation based on the rect
		double rotation = Math.atan2(rect.width, rect.height);
		// radians from vertical clockwise
		rotation = Math.toDegrees(rotation);

		// adjust
		if (this.getPropertyValueBoolean("goofy") == false)
			rotation = 180D - rotation;

		this.setPropertyValueInt("rotation", (int) Math.round(rotation));

		if (selection != null) {
			// there is already a selection
			selection.deleteAnchors();

			// Selection bounds come from the widened outline, not the bare boundary.
			Shape shape = addAnchors();
			selection.setBounds(shape.getBounds());
			addSelectionAnchors();

			// true=goofy
			selection.drawGoofy = this.getPropertyValueBoolean("goofy");
		}
		resetShadow();
		Builder.mainDialog.setProjectDirty();
	}

	/**
	 * adjustRotation
	 * 
	 * @param rotation
	 */
	public void adjustRotation(int rotation) {
		// adjust by the rotation in the selection rectangle
		this.setRotation(rotation);
	}

	/**
	 * setRotation  Called by adjustRotation
	 * @param rotation angle degrees
	 */
	public void setRotation(int rotation) {
		// the angle to rotate by depends on the direction of the line
		int rotationDelta = this.getPropertyValueInt("rotation") - rotation;
		// The sign of the delta follows the line's direction.
		if (!this.getPropertyValueBoolean("goofy")) {
			rotationDelta = rotation - this.getPropertyValueInt("rotation");
		}
		// use the shape bounds in order to adjust
		Rectangle r = this.getBoundary();
		Polygon p = new Polygon();
		p.addPoint(r.x, r.y);
		p.addPoint(r.x + r.width, r.y + r.height);
		Rectangle rect = p.getBounds();

		// we have the rotation...now just change the
		// final coordinate.  we can use the line set rect
		if (rotation > 0 && rotation < 90 || rotation < -90) {
			this.setPropertyValueBoolean("goofy", true);
		} else {
			this.removeProperty("goofy");
		}

		AffineTransform transform = AffineTransform.getRotateInstance(Math.toRadians(rotationDelta), rect.getCenterX(), rect.getCenterY());
		Shape s = transform.createTransformedShape(p);
		Rectangle newRect = s.getBounds();
		if ((rotation >= -1 && rotation <= 1) || (rotation <= -179 || rotation >= 179)) {
			// horizontal
			newRect.width = 1;
		} else if ((rotation >= 89 && rotation <= 91) || (rotation >= -91 && rotation <= -89)) {
			newRect.height = 1;
		}
		// setObjectRect recomputes the stored rotation from newRect, so it can differ from the
		// argument by rounding.
		this.setObjectRect(newRect);
	}

	/**
	 * CanvasMouseHandler asks the object if it got
	 * the mouse click.  This is used to do fine
	 * control over what is 'got'
	 * 
	 * @param pt
	 * @return boolean true = got it
	 */
	public boolean containsPoint(Point pt) {
		// Hit-testing uses the widened outline so thin lines can be clicked. When selected, the
		// anchors count too.
		Shape shape = addAnchors();
		boolean contains = shape.contains(pt);
		if (!contains && this.isSelected()) {
			// if it contains the anchor - it
			// can still be got
			contains = selection.getAnchor(pt) != null;
		}
		return (contains);
	}

	/**
	 * Get the shape for the LineObject
	 * 
	 * @return Shape
	 */
	public Shape getShape() {
		return (this.addAnchors());
	}

	/**
	 * addAnchors
	 * Returns the outline of the line, widened so it is
	 * easier to select.
	 */
	private Shape addAnchors() {
		Rectangle r = this.getBoundary();
		int lineThickness = this.getPropertyValueInt("outlineThickness");
		// 5 extra pixels of grab width around the drawn thickness.
		lineThickness += 5; // easier to select
		boolean goofy = this.getPropertyValueBoolean("goofy");

		Stroke stroke = new BasicStroke(lineThickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
		Rectangle b = new Rectangle(r);
		if (goofy) {
			b.y += b.height;
			b.height = - b.height;
		}
		Shape path = getPathShape(b);
		if (path != null)
			return stroke.createStrokedShape(path);
		Polygon line = new Polygon();

		// Must match the direction used in draw, or hits and anchors land on the other diagonal.
		if (goofy) {
			line.addPoint(r.x, r.y + r.height);
			line.addPoint(r.x + r.width, r.y);
		} else {
			line.addPoint(r.x, r.y);
			line.addPoint(r.x + r.width, r.y + r.height);
		}

		// create a stroke and then a shape
		Shape line_selection = stroke.createStrokedShape(line);

		return line_selection;
	}

	/**
	 * The line's path (SVG path data in svgPathData) fitted into b, or null when the line has no
	 * path and runs straight across b. A negative height in b turns the path upside down.
	 */
	private Shape getPathShape(Rectangle b) {
		String pathData = this.getPropertyValue("svgPathData");
		if (pathData == null)
			return null;
		try {
			Shape path = AWTPathProducer.createShape(new StringReader(pathData), GeneralPath.WIND_NON_ZERO);
			Rectangle2D p = path.getBounds2D();
			AffineTransform fit = AffineTransform.getTranslateInstance(b.x, b.y);
			fit.scale(p.getWidth() > 0 ? b.width / p.getWidth() : 1, p.getHeight() > 0 ? b.height / p.getHeight() : 1);
			fit.translate(-p.getX(), -p.getY());
			return fit.createTransformedShape(path);
		} catch (Exception e) {
			// path data that does not parse draws the straight line
			return null;
		}
	}

	/**
	 * validate
	 * 
	 * true = valid
	 * @return boolean
	 */
	public boolean validate(LogMessage logMessage) {
		Rectangle rect = this.getBoundary();

		// see if the rectangle is partially or totally off the page
		if (ValidateProjectFile.checkBoundary(rect)) {
			// Only an optional message: a line is always reported valid.
			logMessage.appendOptional("A line object is partly or completely off the page.");
		}
		return true;
	}

	/**
	 * setSelected
	 * 
	 * @param bSelected
	 */
	public void setSelected(boolean bSelected) {
		// Locked lines cannot change selection.
		if (!isLocked()) { // can't select locked object
			if (this.isSelected() != bSelected) {
				// when selected check to see if there
				// is already a selection.  if not, then
				// make one.
				super.setSelected(bSelected);
				if (bSelected) {
					createRBSelection();
				} else {
					removeRBSelection();
				}
			}
		}
	}

	/**
	 * createRBSelection
	 */
	public void createRBSelection() {
		if (selection == null) {
			// create from rect
			Shape shape = addAnchors();

			selection = new RBSelection(parent, shape.getBounds());
			selection.drawGoofy = this.getPropertyValueBoolean("goofy");
			// Line ends are dragged freely, with no aspect ratio kept.
			selection.keepAspectRatio = false;
			selection.addObserver(parent);

			addSelectionAnchors();
		}
	}

	/**
	 * removeRBSelection
	 */
	public void removeRBSelection() {
		if (selection != null) {
			selection.deleteObservers();
			selection.delete();
			selection = null;
		}
	}

	/**
	 * addSelectionAnchors
	 *
	 */
	private void addSelectionAnchors() {
		// add the anchors to the selection
		Rectangle r = this.getBoundary();
		boolean goofy = this.getPropertyValueBoolean("goofy");

		if (goofy) {
			// Only the two endpoints get anchors, using the corner ids of the group scheme.
			selection.addAnchor(new Point(r.x, r.y + r.height), 6);
			selection.addAnchor(new Point(r.x + r.width, r.y), 2);
		} else {
			selection.addAnchor(new Point(r.x, r.y), 8);
			selection.addAnchor(new Point(r.x + r.width, r.y + r.height), 4);
		}
		// A line is turned by moving its ends, not with a rotation handle.
		selection.bRotateObject = false;
	}

}
