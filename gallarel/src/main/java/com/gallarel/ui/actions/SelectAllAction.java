/*
 * Select-all command, parameterised by the class of canvas objects it selects. If a text object is
 * being edited, it selects all of that object's text and returns focus to the editor. Otherwise it
 * selects every canvas object of the configured type, then refreshes the toolbars, the rendering
 * and the command states in that order.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.PageObject;
import com.gallarel.model.TextObject;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class SelectAllAction extends ApplicationAction
{
    /**
     * The class passed to selectAllObjectsOfType, so separate instances can select different kinds
     * of object.
     */
    private Class<?> type;

    public SelectAllAction(Class<?> objType, String title, KeyStroke key)
    {
       super(title);
       type = objType;
       putValue(Action.ACCELERATOR_KEY, key);
    }

    @Override
    public int doAction()
    {
        MainDialog app = Builder.mainDialog;
        PageObject obj = app.getCanvas().getSelectedObject();
        if(obj != null && obj instanceof TextObject && ((TextObject)obj).isEditing())
        {
            ((TextObject)obj).getTextEditor().selectAll();

            // The focus request is deferred until the current event is done. The runnable re-reads
            // the selected object at that moment and casts it to TextObject.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    PageObject o = Builder.mainDialog.getCanvas().getSelectedObject();
                    ((TextObject)o).getTextEditor().requestFocus();
                }
            });
            // The text-editing path returns early and skips the toolbar, render and command-state
            // updates below.
            return 0;
        }
        else
            app.getCanvas().selectAllObjectsOfType(type);

        app.setToolbarsForSelection();
        app.getCanvas().render();
        app.setCommandStates();

        return 0;
    }
}
