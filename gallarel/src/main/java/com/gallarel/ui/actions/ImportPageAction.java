/*
 * Opens the page import dialog for the current project and remembers the folder the user last
 * browsed across runs through Prefs.importDir. The project is marked dirty only when the dialog
 * reports success, and the canvas is redrawn either way.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.ImportPageDialog;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.ProjectUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;

import javax.swing.Action;
import javax.swing.ImageIcon;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class ImportPageAction extends ApplicationAction {
    /**
     * These four icons are filled in by the resource injector from the "images" set, not assigned
     * in code.
     */
    @InjectedResource (key = "TB_ImportPage")
	private ImageIcon largeIcon;
    @InjectedResource (key = "TB_ImportPagePressed")
	private ImageIcon largeIconPressed;
    @InjectedResource (key = "TB_ImportPageRollover")
	private ImageIcon largeIconRollover;
    @InjectedResource (key = "MB_ImportPage")
	private ImageIcon smallIcon;

    public ImportPageAction() {
        this(Res.get("Item_ImportPage"));
    }

    public ImportPageAction(String pName) {
        super(pName);
        // Must run before the putValue calls below, or they would store null icons.
        injectResources();
        putValue(Action.SHORT_DESCRIPTION, Res.get("TT_ImportPage"));
		putValue(Action.LARGE_ICON_KEY, largeIcon);
		putValue(Action.SMALL_ICON, smallIcon);
		putValue("PressedIconKey", largeIconPressed);
		putValue("RolloverIconKey", largeIconRollover);
    }

   	private void injectResources() {
        ResourceInjector.get("images").inject(this);
    }

    @Override
    public int doAction() {
        // On first use the import folder starts at the default project location.
        if (Prefs.getInstance().importDir == null) {
            Prefs.getInstance().importDir = ProjectUtils.getDefaultProjectLocation();
        }
        
        MainDialog app = Builder.mainDialog;
		ImportPageDialog dlog = new ImportPageDialog(app.getFrame(),app.getCommander().project.projUtils,app);
		// Clears the canvas selection before the import.
		app.getCanvas().setSelectedObject(null);
		dlog.setLocationRelativeTo(app.getFrame());
		dlog.currDir = Prefs.getInstance().importDir;
		dlog.setVisible(true);
		// The folder is saved back even when the dialog was cancelled, so the next import opens
		// where the user left off.
		Prefs.getInstance().importDir = dlog.currDir;
		if (dlog.success) {
			app.getCommander().projectDirty = true;
        }
		app.getCanvas().render();

		return 0;
    }
}
