/*
 * Forwards the window's closing to the dialog's cleanup and its opening to the dialog's handler
 * for the left viewer.
 */
package com.gallarel.book;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class PreviewDialog_this_windowAdapter extends WindowAdapter {
	PreviewDialog adaptee;

	PreviewDialog_this_windowAdapter(PreviewDialog adaptee) {
		this.adaptee = adaptee;
	}
	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosed(e);
	}
	public void windowOpened(WindowEvent e) {
		adaptee.this_windowOpened(e);
	}
}
