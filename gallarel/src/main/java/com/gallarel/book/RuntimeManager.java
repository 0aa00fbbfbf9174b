package com.gallarel.book;

/**
 * Provides the interface to do runtime implementation-specific actions.
 */
public interface RuntimeManager {
	/**
	 * Builds the navigation panel bound to the given viewer. Both the preview and the runtime call
	 * it with the wait cursor shown.
	 */
	public NavigationPanel getNavigationPanel(BookViewer bv);
}
