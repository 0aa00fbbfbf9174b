package com.gallarel.framework.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * A simple Flow panel that will work with a vertical scrollbar
 */
public class ScrollableFlowPanel extends JPanel implements Scrollable {

	/**
    * Constructor
	 *
	 * @param align The alignment (exp: FlowLayout.CENTER)
	 */
	public ScrollableFlowPanel(int align) {
		super(new FlowLayout(align));
	}
    /**
     * Constructor
     */
    public ScrollableFlowPanel(int alignment, int hgap, int vgap) {
        super(new FlowLayout(alignment, hgap, vgap));
    }
    /**
     * only FlowLayout is supported
     */
    public void setLayout(LayoutManager mgr) {
        // Other layout managers are silently ignored, because the size code casts getLayout() to
        // FlowLayout.
        if (!(mgr instanceof FlowLayout)) return;
        super.setLayout(mgr);
    }
    /**
     * it will be as large as it can
     */
    public Dimension getPreferredSize() {
        // A parent is required: computePreferredWidth reads the parent's width without a null
        // check.
        return new Dimension(computePreferredWidth(), computePreferredHeight());
    }
    /**
     * return the largest of the parent height and the preferred size
     */
    public int getHeight() {
        // The height reported is never less than the parent's, so the panel fills the viewport
        // vertically.
        int ph = 0;
        if (getParent() != null)
            ph = getParent().getHeight();
        int ch = super.getHeight();
        return Math.max(ch, ph);
    }

	/**
	 * Gets the preferred size of the viewport for this panel, which is its preferred size.
	 *
	 * @return The preferred size of the viewport
	 */
	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	/**
	 * Gets the scrollable unit increment for the horizontal or vertical direction,
	 * derived from the parent's size. Never less than 1.
	 *
	 * @param orientation The direction to scroll
	 * @param direction Less than 0 for up/left. Greater than 0 for down/right
	 * @return The "unit" increment for scrolling in the specified direction
	 */
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {

		int increment;

		if (orientation == SwingConstants.VERTICAL) {
			increment = this.getParent().getHeight();
		} else {
			increment = this.getParent().getWidth();
		}

		increment = increment/100;

		// Small parents give 0 here; clamping to 1 makes every scroll step move.
		if (increment == 0)
			increment = 1;
		return increment;
	}

	/**
	 * Returns the scroll block increment (either horizontal or vertical depending
	 * on orientation), which is the parent's height or width.
	 *
	 * @param visibleRect The currently visible area
	 * @param orientation Vertical or Horizontal
	 * @param direction Less than 0 is up/left, greater than 0 is down/right
	 */
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		if (orientation == SwingConstants.VERTICAL)
			return this.getParent().getHeight();
		else
			return this.getParent().getWidth();
	}


	/**
	 * This method questions if the panel should be forced to match the width of the viewport.
	 * It returns true unless one of the components is wider than the parent.
	 *
	 * @return true if the panels width should match the viewport's width
	 */
	public boolean getScrollableTracksViewportWidth() {

		// The panel tracks the viewport width unless some child is wider than the parent, which
		// turns on horizontal scrolling.
		int aw = getParent().getWidth();

		boolean needsToGrow = false;

		for(int i = 0, c = getComponentCount(); i < c; i++) {
			Component comp = getComponent(i);
			Rectangle r = comp.getBounds();
			int width = r.width;
			if (width > aw) {
				needsToGrow = true;
				break;
			}
		}//for i
		return (!needsToGrow);
	}
	/**
	 * The panel never tracks the viewport's height.
	 *
	 * @return false
	 */
	public boolean getScrollableTracksViewportHeight() {
		return false;
	}
	/**
	 * The width is the parent width or the widest child, plus one horizontal gap.
	 */
	private int computePreferredWidth() {
		int width = this.getParent().getWidth();
		for (int i = 0, c = getComponentCount(); i < c; i++) {
			Component comp = getComponent(i);
			Rectangle r = comp.getBounds();
			if (r.width > width)
				width = r.width;
		}//for i
		width += ((FlowLayout)getLayout()).getHgap();
		return width;
	}
	/**
	 * The height is the lowest child bottom plus one vertical gap, and at least the parent height.
	 * Both sizes use the children's current bounds, so they reflect the last layout.
	 */
	private int computePreferredHeight() {
		int height = 0;

		int parentHeight = 0;
		if (getParent() != null) {
			parentHeight = getParent().getHeight();
		}

		for(int i = 0, c = getComponentCount(); i < c; i++){
			Component comp = getComponent(i);
			Rectangle r = comp.getBounds();
			int h = r.y + r.height;
			if(h > height){
				height = h;
			}//if
		}
		height += ((FlowLayout)getLayout()).getVgap();

		height = Math.max(height, parentHeight);
		return height;
	}
}
