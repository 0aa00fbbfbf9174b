/*
 * Maximizes the canvas, or passes false to maximizeCanvas, depending on the command of the last
 * action event.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.util.Res;

import java.awt.event.ActionEvent;

/**
 * Action to restore or maximize the canvas.
 */
public class RestoreCanvasAction extends ApplicationAction {
    private String action;

    public RestoreCanvasAction() {
    	this(Res.get("Item_RestoreCanvas"));
    }

    public RestoreCanvasAction(String pName) {
		super(pName);
    }
    
    public void actionPerformed(ActionEvent e) {
    	action = e.getActionCommand();
        super.actionPerformed(e);
    }

    public int doAction() {
    	if (null == action) {
    		return 0;
    	}
    	MainDialog parent = Builder.mainDialog;
    	// Clears the stored command afterwards, so a later call without a new event does nothing.
    	parent.maximizeCanvas(action.equals(Res.get("Item_MaximizeCanvas")));
    	action = null;
        return 0;
    }
}
