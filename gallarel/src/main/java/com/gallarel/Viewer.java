package com.gallarel;

import com.gallarel.framework.RuntimeViewer;

/**
 * Starts the viewer for interactive albums: RuntimeViewer sets up logging, resources and the
 * screen, then creates the runtime panel and opens the album named by the first argument.
 */
public class Viewer {

	public static final String MAIN_CLASS = "com.gallarel.book.AppRuntime";

	/**
	 * @param args the encrypted album file to view
	 */
	public static void main(String[] args) {
		RuntimeViewer._main(MAIN_CLASS, args);
	}
}
