/*
 * Routes drag-and-drop reorders in a list, smoothed by the page table, into the book page sorter's
 * column moves.
 */
package com.gallarel.dlog.wizard;

import com.gallarel.framework.PageTable;

import javax.swing.JList;

final class ColumnDropSmoother extends PageTable.DropSmoother {
	private BookPageSorter sorter;

	ColumnDropSmoother(BookPageSorter sorter, JList list) {
		super(list);
		this.sorter = sorter;
	}

	@Override
	protected final void move(int from, int to) {
		// Both indices are passed through unchanged.
		sorter.moveColumn(from, to);
	}
}
