/*
 * Toggle action for the canvas grid. doAction copies the action's SELECTED_KEY state into the
 * static ProjectCanvas.showGrid flag and re-renders the canvas. SnapToGridAction listens to this
 * action's SELECTED_KEY changes to keep snapping in step with the grid.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.Builder;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.util.Res;

import javax.swing.ImageIcon;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class ShowGridAction extends ApplicationAction
{
    @InjectedResource(key="TB_showGrid")
    private ImageIcon largeIcon;
    @InjectedResource(key="TB_showGridPressed")
    private ImageIcon largeIconPressed;
    @InjectedResource(key="TB_showGridRollover")
    private ImageIcon largeIconRollover;

    public ShowGridAction()
    {
        this(Res.get("Item_ShowGrid"));
    }
    
    public ShowGridAction(String pName)
    {
        // The name comes from the Item_ShowGrid resource when the no-argument constructor is used.
        super(pName);

        injectResources();

        putValue(SHORT_DESCRIPTION, Res.get("TT_gridShow"));
        putValue("SwingLargeIconKey", largeIcon);
        putValue("PressedIconKey", largeIconPressed);
        putValue("RolloverIconKey", largeIconRollover);
    }

    private void injectResources()
    {
        ResourceInjector.get("images").inject(this);
    }

    @Override
    public int doAction()
    {
        // Unboxing requires SELECTED_KEY to hold a Boolean. A null value would throw here. The
        // flag is static, so it applies to every canvas.
        ProjectCanvas.showGrid = (Boolean)getValue(SELECTED_KEY);
        Builder.mainDialog.getCanvas().render();

        return 0;
    }
}
