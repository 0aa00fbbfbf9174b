/*
 * Passes only key-release events on to the dialog it was built with; presses and typed keys keep
 * KeyAdapter's empty defaults.
 */
package com.gallarel.book;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class DialogKeyListener extends KeyAdapter {
    PreviewDialog dialog;

    DialogKeyListener(PreviewDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Forward keyReleased events to the PreviewDialog instance.
     */
    @Override
    public final void keyReleased(KeyEvent e) {
        dialog.this_keyReleased(e);
    }
}
