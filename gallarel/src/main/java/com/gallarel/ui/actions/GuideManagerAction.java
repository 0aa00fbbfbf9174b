/*
 * Opens a dialog that edits the guides of the canvas's current rendering. On success it marks the
 * project dirty, refreshes the canvas guides and repaints; on cancel it changes nothing. It always
 * returns 0.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.GuideManagerDlog;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;

public class GuideManagerAction extends ApplicationAction {
    public GuideManagerAction() {
        super("Manage Page Guides...");
    }
    
    public int doAction() {
        MainDialog app = Builder.mainDialog;
        GuideManagerDlog dlog = new GuideManagerDlog(app.getFrame(), 
                                                    app.getCanvas().getCurrentRendering());
        
        dlog.setLocationRelativeTo(app.getFrame());
        dlog.setVisible(true);

        if (dlog.success) {
            app.setProjectDirty();
            app.getCanvas().updatePageGuides();
            app.getCanvas().repaint();
        }

        return 0;
    }
}
