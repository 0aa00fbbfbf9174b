package com.gallarel.book;

/**
 * The runtime manager of both the viewer and the editor's preview: it gives each book viewer
 * the program's navigation panel.
 */
public class AppRuntimeManager implements RuntimeManager {

	public AppRuntimeManager() {
	}

	public NavigationPanel getNavigationPanel(BookViewer bv) {
		return new AppNavigationPanel(bv);
	}
}
