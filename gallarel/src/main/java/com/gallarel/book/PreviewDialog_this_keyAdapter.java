/*
 * Forwards key releases to the preview dialog; close clears adaptee before removing this listener.
 */
package com.gallarel.book;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class PreviewDialog_this_keyAdapter extends KeyAdapter {
	PreviewDialog adaptee;

	PreviewDialog_this_keyAdapter(PreviewDialog adaptee) {
		this.adaptee = adaptee;
	}
	public void keyReleased(KeyEvent e) {
		adaptee.this_keyReleased(e);
	}
}
