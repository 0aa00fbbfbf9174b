package com.gallarel.util;

/**
 * Callback notified when fonts are ready.
 */
public interface FontsCallback {
	/**
	 * Fonts are now ready for use.
	 */
	public void fontsAreReady();
}
