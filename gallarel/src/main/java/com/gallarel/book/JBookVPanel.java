package com.gallarel.book;

/**
 * A book turned on its side, as calendars and folded cards open: the pages lie one above the
 * other and a leaf turns over the horizontal fold between them. The top page index names the page
 * above the fold; -1 is the closed front, with only page 0 showing below it.
 */
public class JBookVPanel extends JBookPanel {

	public JBookVPanel() {
		super(true);
	}

	/**
	 * Opens the book at the given top page (-1 closes it on its front) and loads that spread again.
	 */
	public void setTopPageIndex(int index) {
		setLeftPageIndex(index);
	}

	public int getTopPageIndex() {
		return getLeftPageIndex();
	}
}
