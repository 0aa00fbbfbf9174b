/*
 * Passes a PreviewDialog's window-opened and close-request events on to the dialog's handlers;
 * other window events keep WindowAdapter's empty defaults.
 */
package com.gallarel.book;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class DialogWindowListener extends WindowAdapter {
    PreviewDialog dialog;

    DialogWindowListener(PreviewDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void windowOpened(WindowEvent e) {
        dialog.this_windowOpened(e);
    }

    @Override
    public final void windowClosing(WindowEvent e) {
        // windowClosing fires when a close is requested, before the window is actually closed.
        dialog.this_windowClosed(e);
    }
}
