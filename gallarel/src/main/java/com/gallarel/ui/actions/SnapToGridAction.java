/*
 * Keeps the static ProjectCanvas.snapToGrid flag matching this toggle action's selection. The
 * constructor registers a listener on ShowGridAction, so a change to the grid selection is copied
 * to snapping and applied, unless a one-shot skip flag is set. The ShowGridAction must be
 * obtainable from ActionFactory when this action is constructed.
 */
package com.gallarel.ui.actions;

import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.util.Res;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class SnapToGridAction extends ApplicationAction
{
    /**
     * The action-value key for the one-shot skip. While it is TRUE, the next grid selection change
     * is ignored and the flag is reset to FALSE.
     */
    public static String SKIP_SHOWGRID_SELECTION_KEY = "SkipSelectionKey";
    
    public SnapToGridAction()
    {
        this(Res.get("Item_SnapToGrid"));
    }

    public SnapToGridAction(String pName)
    {
        super(pName);

        ApplicationAction showGridAction = ActionFactory.getAction(ShowGridAction.class);
        showGridAction.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                if(evt.getPropertyName().equals(SELECTED_KEY))
                {
                    // make button states in sync
                    Boolean skip = (Boolean)getValue(SKIP_SHOWGRID_SELECTION_KEY);
                    // Unboxing requires the skip value to have been set to a Boolean before any
                    // grid change, since a missing value would throw here.
                    if(!skip)
                    {
                        // Copies the grid's new state into this action and applies it at once. For
                        // example, hiding the grid also turns snapping off.
                        putValue(SELECTED_KEY, (Boolean)evt.getNewValue());
                        SnapToGridAction.this.doAction();
                    }
                    else
                        putValue(SKIP_SHOWGRID_SELECTION_KEY, Boolean.FALSE);
                }
            }
        });
    }

    @Override
    public int doAction()
    {
        // SELECTED_KEY must hold a Boolean. The value goes into a static flag, so it applies to
        // every canvas.
        ProjectCanvas.snapToGrid = (Boolean)getValue(SELECTED_KEY);

        return 0;
    }
}
