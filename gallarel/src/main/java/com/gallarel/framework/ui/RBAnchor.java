package com.gallarel.framework.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * This class represents anchors used by rubber bands, which is defined as a small rectangle to be caught when dragged
 */
public class RBAnchor {

	/** The location on the map */
	private Point pt = new Point(0, 0);

	/** Dimensions of the anchor */
	private Dimension dimension = new Dimension(12, 12);

	/** Behavior (MOVE, RESIZE_NW, etc) */
	public int behavior = 0;

	/** Color of the anchor */
	private Color color = new Color(100, 100, 100, 150);

	/** Move behavior */
	public final static int MOVE = 0;

	/** North behavior */
	public final static int RESIZE_N = 1;

	/** North east behavior */
	public final static int RESIZE_NE = 2;

	/** East behavior */
	public final static int RESIZE_E = 3;

	/** South east behavior */
	public final static int RESIZE_SE = 4;

	/** South behavior */
	public final static int RESIZE_S = 5;

	/** South west behavior */
	public final static int RESIZE_SW = 6;

	/** West behavior */
	public final static int RESIZE_W = 7;

	/** North west behavior */
	public final static int RESIZE_NW = 8;

	/**
	 * No Arguments Constructor.
	 */
	public RBAnchor() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param coord the location of the anchor in the map
	 * @param behavior the behavior (MOVE, etc)
	 */
	public RBAnchor(final Point coord, final int behavior) {
		this();

		pt.x = coord.x;
		pt.y = coord.y;

		this.behavior = behavior;
	}

	/**
	 * Constructor
	 * 
	 * @param coord the location of the anchor in the map
	 * @param behavior the behavior (MOVE, etc)
	 * @param color the color of the anchor
	 */
	public RBAnchor(final Point coord, final int behavior, final Color color) {
		this(coord, behavior);

		this.color = color;
	}

	/**
	 * Gets the location
	 * 
	 * @return the location of the anchor in the map
	 */
	public Point getLocation() {
		// Returns the live point, so changing it moves the anchor.
		return pt;
	}

	/**
	 * Sets the location
	 * 
	 * @param pt the location of the anchor in the map
	 */
	public void setLocation(final Point pt) {
		// Only the coordinates are copied, so the caller's point is never shared with the anchor.
		this.pt.x = pt.x;
		this.pt.y = pt.y;
	}

	/**
	 * Get the dimension of the anchor
	 * 
	 * @return the dimension
	 */
	public Dimension getDimension() {
		return dimension;
	}

	/**
	 * Sets the dimension
	 * 
	 * @param d the dimension
	 */
	public void setDimension(final Dimension d) {
		dimension.width = d.width;
		dimension.height = d.height;
	}

	/**
	 * Paints the Anchor
	 * 
	 * @param g The Graphics object to paint the anchor with
	 */
	public void paint(final Graphics g) {
		g.setColor(color);
		// Painted 1 px inside the hit area. An anchor of 12x12 at (50,50) fills 45..54 but isAt
		// accepts 44..55.
		g.fillRect(pt.x - (dimension.width / 2) + 1, pt.y - (dimension.height / 2) + 1, dimension.width - 2,
				dimension.height - 2);
	}

	/**
	 * Determines whether or not the point is at this anchor position
	 * 
	 * @param mousePt The point where the pointer was clicked
	 * @return true if the given point is in the anchor rectangle
	 */
	public boolean isAt(final Point mousePt) {
		// The anchor point is the centre of the rectangle; the width and height are halved with
		// integer division.
		final Rectangle rect =
				new Rectangle(pt.x - (dimension.width / 2), pt.y - (dimension.height / 2), dimension.width, dimension.height);
		return rect.contains(mousePt);
	}

}
