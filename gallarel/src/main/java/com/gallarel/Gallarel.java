package com.gallarel;

import com.gallarel.framework.Builder;

/**
 * Starts the album editor: Builder sets up logging, resources and the look and feel, then
 * creates and shows the main window.
 */
public class Gallarel {

	public static final String MAIN_CLASS = "com.gallarel.framework.GallarelFrame";

	/**
	 * @param args an album file to open, optional
	 */
	public static void main(String[] args) {
		Builder._main(MAIN_CLASS, null, args);
	}
}
