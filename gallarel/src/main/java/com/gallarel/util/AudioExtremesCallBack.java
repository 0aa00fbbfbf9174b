/*
 * Stops the sound of whichever dialog is set, preferring the page properties dialog; with both
 * fields null, execute does nothing.
 */
package com.gallarel.util;

import com.gallarel.dlog.LinkEditorDialog;
import com.gallarel.dlog.PageProperties;

public class AudioExtremesCallBack {
	PageProperties pagePropDialog;
	LinkEditorDialog linkDialog;

	public void execute() {
		if (pagePropDialog!=null) {
			pagePropDialog.stopSound();
		} else if (linkDialog!=null) {
			linkDialog.stopSound();
		}
	}
}
