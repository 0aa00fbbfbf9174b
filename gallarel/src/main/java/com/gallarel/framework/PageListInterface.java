package com.gallarel.framework;

import com.gallarel.model.Page;
import com.gallarel.model.ProjectComponent;

import javax.swing.JList;
import javax.swing.event.ListSelectionListener;

/**
 * Provides access to the <code>SlideShow</code>
 * current set of loaded pages 
 *
 */
public interface PageListInterface {

	/**
	 * Regenerate all the pages in the slide show so they will 
	 * reflect new settings.
	 */
	void buildSlideshow();

	/**
	 * Delete selected pages from the slide show.
	 * @param selected the indexes of pages to delete. 
	 * @return true if the deletion was canceled by the user.
	 */
	boolean deletePagesFromTable(int[] selected);

	/**
	 * The component that has pages being shown.
	 * @return the page holder
	 */
	ProjectComponent getParentComponent();

	/**
	 * Places a new page at the given position in the slide 
	 * @param page the new page
	 * @param position the position the book
	 */
	void insertPageInTable(Page page, int position);

	/**
	 * Ensure all the pages have a correct page number
	 */
	void renumberPages();

	/**
	 * Redraw all the visible page images.
	 */
	void repaintAllSlides();

	/**
	 * Update the current page's menu image.
	 */
	void savePageButtonImage();

	/**
	 * Set the component whose pages should be shown.
	 * @param component the page holder.
	 */
	void setParentComponent(ProjectComponent component);
	
	/**
	 * @return the JList of pages
	 */
	JList getJList();
	
	/**
	 * Add a new page to the end of the slide show
	 * @param page the new page
	 * @return the new position
	 */
	int addPageToTable(Page page);

	/**
	 * Advance to the next page
	 * @param b true to set the newly selected page to be the active page. 
	 */
	void selectNextPage(boolean b);

	/**
	 * Used for optimizing drawing, we don't want to respond to every tiny little
	 * change in selection if we have a lot of rapid movement as occurs during
	 * drag and drop, this allows us to do that.
	 * @return the <code>ListSelectionListener</code>
	 */
	ListSelectionListener getListSelectionListener();

	/**
	 * Re-draw pages that have changed
	 * @param component
	 */
	void redrawAllChangedPageImages(ProjectComponent component);
	
	/**
	 * Retrieve the current title
	 * @param index
	 * @return the title
	 */
	String getPageTitle(int index);
}
