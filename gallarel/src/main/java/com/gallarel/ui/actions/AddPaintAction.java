/*
 * Adds a paint object to the page selected in the project tree, through a toolbar or menu action.
 * The constructor injects the icons from the "images" resource set and then registers them under
 * standard and custom action keys. doAction asks the canvas for a 300x300 rectangle centred in the
 * current view and passes it to addPaintObject. addPaintObject resolves the selected node to a
 * page, creates and initialises the object, selects it for editing, posts an undo edit, marks the
 * project dirty and re-renders the page.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.model.Category;
import com.gallarel.model.PaintObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.ui.undo.Undo_AddEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.undo.UndoableEdit;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

/**
 * Action for "Add Paint" toolbar button and menu item 
 */
public class AddPaintAction extends ApplicationAction {

    /**
     * Icons in toolbar (TB), menu (MB) and CP sizes, each with pressed and rollover variants; they
     * stay null until injectResources runs.
     */
    @InjectedResource(key = "TB_addPaint")
    protected ImageIcon largeIcon;

    @InjectedResource(key = "TB_addPaintPressed")
    protected ImageIcon largeIconPressed;

    @InjectedResource(key = "TB_addPaintRollover")
    protected ImageIcon largeIconRollover;

    @InjectedResource(key = "MB_addPaint")
    protected ImageIcon smallIcon;
    
    @InjectedResource(key = "CP_addPaint")
    private ImageIcon extraLargeIcon;
    
    @InjectedResource(key = "CP_addPaintPressed")
    private ImageIcon extraLargeIconPressed;

    @InjectedResource(key = "CP_addPaintRollover")
    private ImageIcon extraLargeIconRollover;
    
    /***************************
     * constructor (icons, text, tooltip)
     **************************/
    public AddPaintAction() {
        super(Res.get("Item_AddPaint"));
        // Must run before the putValue calls below, because the icon fields are only filled in by
        // the injection.
        injectResources();        
        putValue(SHORT_DESCRIPTION, Res.get("TT_newPaint"));
        putValue(LARGE_ICON_KEY, largeIcon);
        putValue("PressedIconKey", largeIconPressed);
        putValue("RolloverIconKey", largeIconRollover);
        putValue(SMALL_ICON, smallIcon);
        putValue("ExtraLargeIconKey", extraLargeIcon);
        putValue("ExtraLargeIconKeyPressed", extraLargeIconPressed);
        putValue("ExtraLargeIconKeyRollover", extraLargeIconRollover);
    }

   private void injectResources() {     
        ResourceInjector.get("images").inject(this);        
    }

    /**
    *	perform the action.
    */	    
    @Override
	public int doAction() 
    {        	
        MainDialog app = Builder.mainDialog;
        int w = 300;
        int h = 300;
        // The canvas supplies a fixed 300x300 rectangle centred in the visible view, and no image
        // path is passed, so the new paint object starts empty.
        Rectangle viewRect = app.getCanvas().getCenteredViewBounds(new Dimension(w,h));
        addPaintObject(viewRect, null);
        return 0;    
    }    
 
    /******************************
     * Add a paint object to the selected page.  
     * @param objRect boundary of the new object
     * @param objPath path of an image file to load, or null
     */
    public void addPaintObject(Rectangle objRect, String objPath) 
    {
        MainDialog app = Builder.mainDialog;
        ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
        if (nodeInfo == null)
            return;
        
        ProjectComponent page = nodeInfo.getNodeComponent();   
        // A category node has no page of its own, so the object goes to the page that
        // getSlideShowPage returns for that category.
        if (page instanceof Category)
        { 
        	// this is a category node.  redirect the object to the slide show.
            page = app.getCanvas().getSlideShowPage((Category)page);
        }
        // Nothing is added when no page can be resolved or when the page is locked.
        if (page == null || page.isLocked())
        {
            return;
        }
        PaintObject pObj = new PaintObject(page);
        pObj.setBoundary(objRect);
        if (objPath != null) {
            // Only the bare file name is stored: "/pics/sky.png" gives "sky.png", and the
            // directory part is dropped.
            String fileName = new File(objPath).getName();
            pObj.setPropertyValue("fileName", fileName);
        }
        page.addPageObject(pObj);

        // The object has already been added to the page, so a failed init is reported and the
        // object is still selected and recorded for undo.
        try {
            pObj.init(app.getCanvas());
        } 
        catch(Exception t) {
            ErrorHandler.handleError(t, "Error loading image to display in paint object.");
        }
        
        app.getCanvas().setSelectedObject(pObj);
        pObj.editOnCanvas(true);
        // The undo edit records the page and the object, so undo can remove this object from this
        // page.
        UndoableEdit add = new Undo_AddEdit(page, pObj);
        app.getUndoSupport().postEdit(add);
        Builder.mainDialog.setProjectDirty();
       page.redraw = true;

        app.getCanvas().render(page);
        app.setToolbarsForSelection();
   }        
}
