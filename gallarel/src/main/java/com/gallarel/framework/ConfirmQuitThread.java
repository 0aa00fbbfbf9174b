/*
 * Asks the user, on its own thread, whether to save before quitting. It then starts the
 * commander's exit thread, unless the answer was cancel or the dialog was closed.
 */
package com.gallarel.framework;

import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.CloseAlbumAction;
import com.gallarel.ui.actions.SaveAlbumAction;

import javax.swing.JOptionPane;

public class ConfirmQuitThread extends Thread {

    private String title;
    private String text;
    private MainDialog main;
    private boolean callSystemExit = true;
    /**
     * Button set for the confirm dialog; change it with setDialogOptions before start, because run
     * reads it once.
     */
    private int dialogOptions = JOptionPane.YES_NO_CANCEL_OPTION;

    public ConfirmQuitThread(MainDialog main, String title, String text) {
        this(main, title, text, true);
    }

    public ConfirmQuitThread(MainDialog main, String title, String text, boolean pCallSystemExit) {
        this.title = title;
        this.main = main;
        this.text = text;
        callSystemExit = pCallSystemExit;
    }
    
    public void setDialogOptions(int options) {
    	this.dialogOptions = options;
    }

    public void run() {

        boolean callExit = false;
        int result = JOptionPane.showConfirmDialog(
                main.getFrame(),
                text, title, dialogOptions);
        // Defaults are saved for every answer, including cancel.
        main.saveDefaults();
        if (result == JOptionPane.YES_OPTION) {
            callExit = true;
            ActionFactory.getAction(SaveAlbumAction.class).doAction();
            ActionFactory.getAction(CloseAlbumAction.class).doAction();
        }
        if (result == JOptionPane.NO_OPTION) {
            callExit = true;
            // On "no", the project is marked not dirty before the exit thread starts, so the
            // unsaved changes are discarded.
            main.getCommander().projectDirty = false;
        }
        if (callExit) {
            main.getCommander().getExitThread(callSystemExit).start();
        }
    }
}
