/*
 * Lets callers ask the music strip to redraw.
 */
package com.gallarel.framework;

public interface MusicPanelInterface {

	public void update();
	
}
