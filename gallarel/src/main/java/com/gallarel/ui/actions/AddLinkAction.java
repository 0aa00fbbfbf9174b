/*
 * Adds a link object to the page currently rendered on the canvas. actionPerformed stores the
 * incoming event so that doAction can read the link type from its action command, which defaults
 * to "2". doAction(int) instead queues doNewLink on the Swing event thread. doNewLink opens the
 * link editor; when it succeeds and saves data into a new LinkObject, addLinkObject places the
 * object in a centred box, selects it, posts an undo edit and marks the project dirty.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.LinkEditorDialog;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.LinkObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.ui.undo.Undo_AddEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.undo.UndoableEdit;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class AddLinkAction extends ApplicationAction {
	@InjectedResource(key="TB_addLink")			private ImageIcon largeIcon;
	@InjectedResource(key="MB_addLink")			private ImageIcon smallIcon;

	/**
	 * Last event given to actionPerformed; doAction reads it, so doAction must follow
	 * actionPerformed.
	 */
	private ActionEvent event;
	
	
	public AddLinkAction() {
		super(Res.get("Item_AddLink"));
		ResourceInjector.get("images").inject(this);
		
		putValue(SHORT_DESCRIPTION, Res.get("TT_newLink"));
		putValue("SwingLargeIconKey", largeIcon);
		putValue(SMALL_ICON, smallIcon);
		
		// Default command string, which doAction parses as the link type.
		putValue("ActionCommandKey", String.valueOf(2));
	}
	
	public void actionPerformed(ActionEvent e) {
		event=e;
		super.actionPerformed(e);
	}
	
	public int doAction() {
		doNewLink(Integer.parseInt(event.getActionCommand()));
		
		return 0;
	}
	
	public int doAction(final int type) {
		// Runs later on the event thread, so 0 is returned before the editor appears.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				doNewLink(type);
			}
		});
		
		return 0;
	}
	
	public void doNewLink(int type) {
		final MainDialog app = Builder.mainDialog;
		final AppCommander commander = app.getCommander();
		
		ProjectComponent page=app.getCanvas().getCurrentRendering();
		if( page != null ) {
			LinkEditorDialog linkEditor=app.getDialogManager().getLinkEditorDialog(
					app.getFrame(), commander.project, type);
			linkEditor.setLocationRelativeTo(app.getFrame());
			linkEditor.setVisible(true);
			// Nothing is added when the editor is cancelled or saveAndCopyLinkData returns false.
			if(linkEditor.success) {
				app.getFrame().setCursor(Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
				
				try {
					LinkObject lObj = new LinkObject(page);
					if( linkEditor.saveAndCopyLinkData(lObj)) {
						int w=100;
						int h=80;
						Rectangle objRect = app.getCanvas().getCenteredViewBounds(new Dimension(w,h));
						this.addLinkObject(lObj,objRect);	
					}
				} catch (Exception ex) {
					// After an error is reported, the cursor is still reset and the command states
					// refreshed.
					ErrorHandler.handleError(ex, app.getFrame());
				}
				
				app.getFrame().setCursor(Cursor.getDefaultCursor());
				app.setCommandStates();
			}
		}
	}
	
    /**
     * A null lObj is ignored. The page comes from the object's parent, so the object must already
     * have been built with its target page.
     */
    public void addLinkObject(LinkObject lObj, Rectangle objRect) {
    	MainDialog app = Builder.mainDialog;
        AppCommander commander = app.getCommander();
        if( lObj != null ) {
            lObj.setBoundary(objRect);
            ProjectComponent page=lObj.getParentComponent();
            page.addPageObject(lObj);
            lObj.init(app.getCanvas());
            app.getCanvas().setSelectedObject(lObj);
            ArrayList<PageObject> list=new ArrayList<PageObject>();
            list.add(lObj);
            app.getAlbumEditPanel().selectPageObjects(list);
            UndoableEdit add = new Undo_AddEdit(page, lObj);
            app.getUndoSupport().postEdit(add);
            // Sets the dirty flag directly on the commander rather than through setProjectDirty.
            commander.projectDirty=true;
            page.redraw=true;
            app.getCanvas().render(page);
            app.getFrame().setCursor(Cursor.getDefaultCursor());
        } 
    }
}
