package com.gallarel.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Paints a decoration over a component without changing the component. The decoration is drawn
 * by a transparent painter that lies over the component in its window's layered pane and follows
 * it as it moves, scrolls or resizes. paint receives the component's own coordinates, clipped to
 * the decoration bounds and to the part of the component that is showing. Mouse events pass
 * through the painter to the component below.
 */
public abstract class AbstractComponentDecorator
{
	/**
	 * Above the content and the palettes, below popups and drags.
	 */
	private static final Integer DECORATION_LAYER = new Integer(JLayeredPane.PALETTE_LAYER.intValue() + 50);

	private final JComponent component;
	private final Painter painter = new Painter();
	private final Listener listener = new Listener();
	// Null means the whole component.
	private Rectangle decorationBounds;

	/**
	 * The painter over the component's current window; it moves with the component into
	 * another window.
	 */
	private final class Painter extends JComponent
	{
		Painter()
		{
			setOpaque(false);
			// Kept out of the keyboard focus cycle, so Tab never lands on an invisible layer.
			setFocusable(false);
		}

		/**
		 * The painter holds no point, so the mouse and its cursor belong to the component below.
		 */
		@Override
		public boolean contains(int x, int y)
		{
			return false;
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			if (!component.isShowing())
				return;
			Graphics2D g2 = (Graphics2D) g.create();
			try
			{
				// The painter sits at the decorated area's origin, so the graphics are shifted
				// back to the component's origin.
				Point origin = SwingUtilities.convertPoint(component, 0, 0, this);
				g2.translate(origin.x, origin.y);
				g2.clip(getVisibleDecorationBounds());
				AbstractComponentDecorator.this.paint(g2);
			}
			finally
			{
				g2.dispose();
			}
		}
	}

	private final class Listener extends ComponentAdapter implements HierarchyListener, HierarchyBoundsListener
	{
		@Override
		public void componentMoved(ComponentEvent e)
		{
			synchronize();
		}

		@Override
		public void componentResized(ComponentEvent e)
		{
			synchronize();
		}

		@Override
		public void componentShown(ComponentEvent e)
		{
			synchronize();
		}

		@Override
		public void componentHidden(ComponentEvent e)
		{
			synchronize();
		}

		public void hierarchyChanged(HierarchyEvent e)
		{
			synchronize();
		}

		public void ancestorMoved(HierarchyEvent e)
		{
			synchronize();
		}

		public void ancestorResized(HierarchyEvent e)
		{
			synchronize();
		}
	}

	public AbstractComponentDecorator(JComponent c)
	{
		component = c;
		component.addComponentListener(listener);
		component.addHierarchyListener(listener);
		component.addHierarchyBoundsListener(listener);
		synchronize();
	}

	/**
	 * Paints the decoration in the component's coordinates.
	 */
	public abstract void paint(Graphics g);

	/**
	 * The component that draws the decoration.
	 */
	public JComponent getPainter()
	{
		return painter;
	}

	/**
	 * The area of the component, in its own coordinates, that the decoration covers. Null covers
	 * the whole component.
	 */
	public void setDecorationBounds(Rectangle bounds)
	{
		decorationBounds = bounds == null ? null : new Rectangle(bounds);
		synchronize();
	}

	public Rectangle getDecorationBounds()
	{
		if (decorationBounds != null)
			return new Rectangle(decorationBounds);
		return new Rectangle(0, 0, component.getWidth(), component.getHeight());
	}

	/**
	 * Asks for the decoration to be painted again. It may be called from any thread.
	 */
	public void repaint()
	{
		painter.repaint();
	}

	/**
	 * Takes the decoration off the component for good.
	 */
	public void dispose()
	{
		component.removeComponentListener(listener);
		component.removeHierarchyListener(listener);
		component.removeHierarchyBoundsListener(listener);
		Runnable remove = new Runnable() {
			public void run()
			{
				detach();
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			remove.run();
		else
			SwingUtilities.invokeLater(remove);
	}

	/**
	 * The decoration bounds cut to the part of the component that is showing.
	 */
	private Rectangle getVisibleDecorationBounds()
	{
		return getDecorationBounds().intersection(component.getVisibleRect());
	}

	/**
	 * Puts the painter over the component's visible decoration area in the component's layered
	 * pane, or takes it away while the component is not showing.
	 */
	private void synchronize()
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					synchronize();
				}
			});
			return;
		}

		JRootPane root = component.getRootPane();
		if (root == null || !component.isShowing())
		{
			detach();
			return;
		}
		JLayeredPane layers = root.getLayeredPane();
		if (painter.getParent() != layers)
		{
			detach();
			// Position 0 puts the newest painter above earlier ones on the same layer.
			layers.add(painter, DECORATION_LAYER, 0);
		}
		Rectangle visible = getVisibleDecorationBounds();
		Rectangle bounds = SwingUtilities.convertRectangle(component, visible, layers);
		if (!bounds.equals(painter.getBounds()))
		{
			painter.setBounds(bounds);
			painter.repaint();
		}
	}

	private void detach()
	{
		Component parent = painter.getParent();
		if (parent != null)
		{
			Rectangle old = painter.getBounds();
			((JComponent) parent).remove(painter);
			parent.repaint(old.x, old.y, old.width, old.height);
		}
	}
}
