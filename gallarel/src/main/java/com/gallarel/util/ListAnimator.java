package com.gallarel.util;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JList;
import javax.swing.Timer;
import javax.swing.event.ListSelectionListener;

/**
 * Animates drag-to-reorder in a JList, as PageTable.DropSmoother does for the page table: while a
 * cell is dragged, the cells between it and the insertion point slide aside, and a translucent
 * image of the dragged cell follows the mouse. On the drop, move is called to rearrange the list
 * data. The list's mouse handler calls startDrag, setInsertionLocation, setInsertionIndex and
 * endDrag. All calls are made on the event thread.
 */
public abstract class ListAnimator extends AbstractComponentDecorator
{
	/**
	 * Timer period in milliseconds, about 24 repositioning ticks per second.
	 */
	private static final int INTERVAL = 41;

	private final JList list;
	private final boolean vertical;
	private final Timer timer;
	private int draggedIndex = -1;
	private int insertionIndex = -1;
	// The animated position of each cell while a drag is on.
	private final Map<Integer, Rectangle> bounds = new HashMap<Integer, Rectangle>();
	private GhostedDragImage dragImage;
	// The selection when the drag started, put back when the drag moves nothing.
	private int[] selectionBeforeDrag = new int[0];

	/*
	 * Paints a translucent image of the dragged cell at the mouse location.
	 */
	private final class GhostedDragImage extends AbstractComponentDecorator
	{
		private final int index;
		private final Point offset;
		private Point location;

		GhostedDragImage(int cellIndex, Point origin)
		{
			super(list);
			index = cellIndex;
			location = origin;
			// The offset keeps the grab point under the mouse along the layout axis.
			Rectangle b = list.getCellBounds(index, index);
			offset = vertical ? new Point(0, origin.y - b.y) : new Point(origin.x - b.x, 0);
		}

		void setLocation(Point where)
		{
			location = where;
			repaint();
		}

		public void paint(Graphics g)
		{
			Rectangle b = list.getCellBounds(index, index);
			if (b == null)
				return;
			// The ghost stays within the list along the layout axis.
			Point origin;
			if (vertical)
			{
				int y = Math.min(Math.max(0, location.y - offset.y), list.getHeight() - b.height);
				origin = new Point(b.x, y);
			}
			else
			{
				int x = Math.min(Math.max(0, location.x - offset.x), list.getWidth() - b.width);
				origin = new Point(x, b.y);
			}
			Graphics2D g2 = (Graphics2D) g.create(origin.x, origin.y, b.width, b.height);
			g2.translate(-b.x, -b.y);
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
			list.paint(g2);
			g2.dispose();
		}
	}

	public ListAnimator(JList list)
	{
		super(list);
		this.list = list;
		vertical = list.getLayoutOrientation() == JList.VERTICAL;
		timer = new Timer(INTERVAL, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (reposition())
					repaint();
			}
		});
	}

	/**
	 * Rearranges the list data: the cell at fromIndex goes to toIndex.
	 */
	protected abstract void move(int fromIndex, int toIndex);

	public void startDrag(Point where)
	{
		int index = getIndex(where);
		if (index == -1)
			return;
		// The cells start animating from where they really are.
		bounds.clear();
		for (int i = 0; i < list.getModel().getSize(); i++)
			bounds.put(i, list.getCellBounds(i, i));
		// The insertion index starts at the dragged cell, so no gap opens until the mouse moves.
		draggedIndex = insertionIndex = index;
		selectionBeforeDrag = list.getSelectedIndices();
		dragImage = new GhostedDragImage(draggedIndex, where);
		timer.start();
		repaint();
	}

	public void endDrag(Point where)
	{
		if (draggedIndex == -1)
			return;
		// With the gap closed the drop lands nowhere, as the animation shows.
		int toIndex = insertionIndex == -1 ? -1 : getIndex(where);
		int fromIndex = draggedIndex;

		timer.stop();
		dragImage.dispose();
		dragImage = null;
		draggedIndex = -1;
		insertionIndex = -1;
		bounds.clear();
		repaint();

		if (toIndex != -1 && toIndex != fromIndex)
		{
			move(fromIndex, toIndex);

			// The moved cell is selected where it now is.
			setSelection(toIndex);
		}
		else
			setSelection(selectionBeforeDrag);
	}

	/**
	 * Sets the selection with the selection listeners detached, so the drag itself starts no
	 * selection work. -1 clears it.
	 */
	private void setSelection(int index)
	{
		setSelection(index == -1 ? new int[0] : new int[] {index});
	}

	/**
	 * Sets the given selection with the selection listeners detached; an empty array clears it.
	 */
	private void setSelection(int[] indices)
	{
		ListSelectionListener[] listeners = list.getListSelectionListeners();
		for (ListSelectionListener listener : listeners)
			list.removeListSelectionListener(listener);
		list.setSelectedIndices(indices);
		for (ListSelectionListener listener : listeners)
			list.addListSelectionListener(listener);
	}

	public void setInsertionLocation(Point where)
	{
		if (draggedIndex == -1)
			return;
		// The selection is cleared while dragging, so the cells are drawn at their animated
		// places without the list's selection highlight following the mouse.
		setSelection(-1);
		setInsertionIndex(getIndex(where));
		if (dragImage != null)
			dragImage.setLocation(where);
	}

	/**
	 * -1 (the mouse has left the list) closes the gap, so every cell slides back.
	 */
	public void setInsertionIndex(int idx)
	{
		if (idx != insertionIndex)
		{
			insertionIndex = idx;
			repaint();
		}
	}

	/**
	 * The index of the cell under the point along the layout axis, or -1 when there is none. The
	 * other coordinate is ignored, so the point may be beside the cells.
	 */
	private int getIndex(Point where)
	{
		Point p = vertical ? new Point(1, where.y) : new Point(where.x, 1);
		return list.locationToIndex(p);
	}

	/**
	 * Where a cell should be while dragging: the cells between the dragged slot and the
	 * insertion slot shift by the dragged cell's size, and the dragged cell takes the insertion
	 * slot. With no insertion slot every cell is where it is.
	 */
	private Rectangle getCellBoundsAfterInsertion(int index)
	{
		Rectangle r = list.getCellBounds(index, index);
		if (r == null || draggedIndex == -1 || insertionIndex == -1)
			return r;
		Rectangle dragged = list.getCellBounds(draggedIndex, draggedIndex);
		if (index > draggedIndex && index <= insertionIndex)
		{
			if (vertical)
				r.y -= dragged.height;
			else
				r.x -= dragged.width;
		}
		else if (index < draggedIndex && index >= insertionIndex)
		{
			if (vertical)
				r.y += dragged.height;
			else
				r.x += dragged.width;
		}
		else if (index == draggedIndex)
		{
			Rectangle target = list.getCellBounds(insertionIndex, insertionIndex);
			if (target != null)
			{
				if (vertical)
					r.y = target.y;
				else
					r.x = target.x;
			}
		}
		return r;
	}

	/**
	 * Slides each cell half the remaining way toward its target; a cell snaps there once the half
	 * step rounds to nothing. Returns true when any cell moved.
	 */
	private boolean reposition()
	{
		boolean changed = false;
		for (Map.Entry<Integer, Rectangle> entry : bounds.entrySet())
		{
			Rectangle current = entry.getValue();
			Rectangle end = getCellBoundsAfterInsertion(entry.getKey());
			if (current == null || end == null)
				continue;
			if (current.x != end.x || current.y != end.y)
			{
				int xdelta = (end.x - current.x) / 2;
				int ydelta = (end.y - current.y) / 2;
				current.x = xdelta == 0 ? end.x : current.x + xdelta;
				current.y = ydelta == 0 ? end.y : current.y + ydelta;
				changed = true;
			}
		}
		return changed;
	}

	public void paint(Graphics g)
	{
		if (draggedIndex == -1)
			return;
		// Double buffering is off while the list paints into the shifted graphics.
		boolean db = list.isDoubleBuffered();
		list.setDoubleBuffered(false);
		try
		{
			// The cells' real places are covered first. A list that is not opaque shows the
			// background of the first opaque component behind it.
			Component behind = list;
			while (behind.getParent() != null && !behind.isOpaque())
				behind = behind.getParent();
			Rectangle b = getDecorationBounds();
			g.setColor(behind.getBackground());
			g.fillRect(b.x, b.y, b.width, b.height);

			// Every cell but the dragged one is drawn at its animated position; the ghost shows
			// the dragged one.
			for (int i = 0; i < list.getModel().getSize(); i++)
			{
				Rectangle r = bounds.get(i);
				Rectangle cell = list.getCellBounds(i, i);
				if (i == draggedIndex || r == null || cell == null)
					continue;
				Graphics2D g2 = (Graphics2D) g.create(r.x, r.y, cell.width, cell.height);
				g2.translate(-cell.x, -cell.y);
				list.paint(g2);
				g2.dispose();
			}
		}
		finally
		{
			list.setDoubleBuffered(db);
		}
	}
}
