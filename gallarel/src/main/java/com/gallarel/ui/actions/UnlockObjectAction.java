/*
 * Unlocks one page object as an undoable edit, then brings the selection, the project dirty flag,
 * the toolbars and the canvas up to date.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.PageObject;
import com.gallarel.ui.undo.Undo_Lock;

public class UnlockObjectAction extends ApplicationAction
{
    PageObject pageObject;

    public UnlockObjectAction(PageObject obj)
    {
        super("Unlock Page Object");
        this.pageObject = obj;
    }

    public int doAction()
    {
        if (this.pageObject != null)
        {
            MainDialog app = Builder.mainDialog;
            // The undo edit is posted only when the object was locked, so unlocking an unlocked
            // object adds no undo entry; a null object makes doAction do nothing.
            if (pageObject.isLocked())
                app.getUndo().postEdit(new Undo_Lock(pageObject));
            pageObject.setLocked(false);
            app.getCanvas().setSelectedObject(pageObject);
            app.setProjectDirty();
            app.setToolbarsForSelection();
            app.getCanvas().render();
        }
        return (0);
    }
}
