/*
 * Applies a new size, project type and ruler unit to the open project through a map shared with
 * the project size dialog. The map carries RulerUnits into the dialog. After a successful dialog
 * it is read for projectSize, projectType and RulerUnits. The new size is written to
 * ProjectDefines and to the project's properties. The canvas, zoom, page, child locks, slides,
 * rulers and dirty flag are then brought up to date, and an OPENED project event is fired for
 * listeners.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.ChangeProjectSizeDlg;
import com.gallarel.event.ProjectEvent;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.PageTable;
import com.gallarel.framework.ui.Ruler;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.util.Prefs;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;

import java.awt.Dimension;
import java.util.HashMap;

import javax.swing.SwingConstants;

/**
 * This action allows the user to modify certain properties of the project.
 */
public class ChangeProjectAction extends ApplicationAction {

    public ChangeProjectAction() {
        this(Res.get("Item_AlbumShape"));
    }

    public ChangeProjectAction(String pName) {
        super(pName);
    }

    public int doAction() {
        MainDialog app = Builder.mainDialog;
        Project project= app.getCommander().project;
        
        // Get properties about the project that we'd like to share with the ProjectSize dlg.
        HashMap map = new HashMap<>();
        // The stored RulerUnits preference is parsed as an integer; without one, the dialog starts
        // with units 0.
        Prefs prefs = Prefs.getInstance();
        int units = 0;
        String defaultRulerUnits = prefs.getProperty("RulerUnits");
        if (defaultRulerUnits != null) {
            units = Integer.parseInt(defaultRulerUnits);
        }
        map.put("RulerUnits", units);
        
        // Dialog
        ChangeProjectSizeDlg projSizeDlg = app.getDialogManager().getChangeProjectSizeDlg(app.getFrame(), project,map);
        projSizeDlg.setLocationRelativeTo(app.getFrame());
        projSizeDlg.setVisible(true);

        // success is set by the dialog; when it is false, nothing in the project changes.
        if (projSizeDlg.success) {
            Dimension dim = (Dimension) map.get("projectSize");
            
            // Captured before setMaxOutputSize changes CanvasWidth, so the old and new widths can
            // be compared below.
            int oldWidth = ProjectDefines.CanvasWidth;

            // Now change size.
            ProjectDefines.setMaxOutputSize(dim.width, dim.height);
            Builder.mainDialog.getPageTable().getJList().setFixedCellWidth(PageTable.PageCellWidth);

            project.setPropertyValueInt("canvasWidth", ProjectDefines.CanvasWidth);
            project.setPropertyValueInt("maxOutputWidth", dim.width);
            project.setPropertyValueInt("maxOutputHeight", dim.height);
            
            // See what type of project was selected. If we didn't get something
            // valid, set it to BOOK (the default)
            Object obj = (ProjectDefines.ProjectType) map.get("projectType");
            // A missing entry, or one that is not a ProjectType, falls back to BOOK, and the type
            // is stored by its enum name.
            ProjectDefines.ProjectType type = ProjectDefines.ProjectType.BOOK; // Set default.
            if ((obj != null) && (obj instanceof ProjectDefines.ProjectType)) {
                type = (ProjectDefines.ProjectType)obj;
            }
            project.setPropertyValue("projectType", type.toString());
            
            Builder.mainDialog.getCanvas().resetCanvas();

            // Reset the zoom after a shape change.
            ZoomCanvasAction zoomCanvas = (ZoomCanvasAction) ActionFactory.getAction(ZoomCanvasAction.class);
            zoomCanvas.resetZoom();
            Page.resetPage();
            
            // Finally reposition any object, whose parents have been moved.
            int newWidth = ProjectDefines.CanvasWidth;
            
            // Check for shrinkage of any significant magnitude.
            if (newWidth < (oldWidth - 50)) {
                // Only a shrink of more than 50 sets a scaling ratio. For example, old 2550 and
                // new 1800 gives a ratio of about 0.706 and passes true to unlockChildLocks. Old
                // 2550 and new 2520 is not below 2500, so the ratio is left alone and false is
                // passed.
                projSizeDlg.ratio = (float)newWidth/oldWidth;
                projSizeDlg.unlockChildLocks(project,true);
            } else {
                projSizeDlg.unlockChildLocks(project,false);
            }
            
            Builder.mainDialog.getPageTable().repaintAllSlides();
            Builder.mainDialog.getCanvas().render();
            Builder.mainDialog.setProjectDirty();
            
            // Ruler units.
            if (map.get("RulerUnits") != null) {
                // The dialog's RulerUnits value is saved back to preferences as a string, so later
                // runs start with it.
                units = ((Integer) map.get("RulerUnits")).intValue();
                prefs.setProperty("RulerUnits", String.valueOf(units));
            }
            
            // Rulers are resized to the new canvas width and height; either ruler may be absent.
            Ruler oldR = app.getRuler(SwingConstants.HORIZONTAL);
            if (oldR != null) {
                oldR.setRulerLength(ProjectDefines.CanvasWidth);
            }
            
            oldR = app.getRuler(SwingConstants.VERTICAL);
            if (oldR != null) {
                oldR.setRulerLength(ProjectDefines.CanvasHeight);
            }
            
            ((AppFrame)app).fireProjectEvent(ProjectEvent.EVENT.OPENED);
        }
        return 0;
    }
}
