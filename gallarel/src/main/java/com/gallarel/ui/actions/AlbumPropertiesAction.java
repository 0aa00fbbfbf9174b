/*
 * Opens the album properties dialog and, when it closes with OPTION 1, writes the changed settings
 * back to the project: page transition, disc type, navigation set and the remaining project info.
 * Each of the first three changes sets the project dirty flag. The dialog is disposed whether or
 * not anything was applied.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.AlbumPropertiesDialog;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.Page;
import com.gallarel.model.ProjectComponent;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.NavigationUtils;
import com.gallarel.util.Res;

import java.io.File;

import javax.swing.Action;
import javax.swing.ImageIcon;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class AlbumPropertiesAction extends ApplicationAction
{
	@InjectedResource(key="TB_albumProperties")    
	private ImageIcon largeIcon;
	
	@InjectedResource(key="TB_albumPropertiesPressed")    
	private ImageIcon largeIconPressed;
	
	@InjectedResource(key="TB_albumPropertiesRollover")    
	private ImageIcon largeIconRollover;
	
	@InjectedResource(key="MB_albumProperties")    
	private ImageIcon smallIcon;
	
	@InjectedResource(key="CP_albumProperties")    
	private ImageIcon extraLargeIcon;
	
	@InjectedResource(key="CP_albumPropertiesPressed")    
	private ImageIcon extraLargeIconPressed;
	
	@InjectedResource(key="CP_albumPropertiesRollover")    
	private ImageIcon extraLargeIconRollover;
	
	public AlbumPropertiesAction()
	{
		this(Res.get("Item_AlbumProps"));
	}
	
	public AlbumPropertiesAction(String pName)
	{
		super(pName);
		// Icons must be injected before the putValue calls read them; the no-argument constructor
		// supplies the default Item_AlbumProps label.
		injectResources();
		putValue(Action.SHORT_DESCRIPTION, Res.get("TT_albumProperties"));
		// add icon for the toolbar
		putValue(LARGE_ICON_KEY, largeIcon);
		putValue(PRESSED_ICON_KEY, largeIconPressed);
		putValue(ROLLOVER_ICON_KEY, largeIconRollover);
		putValue(Action.SMALL_ICON, smallIcon);
		putValue(EXTRA_LARGE_ICON_KEY, extraLargeIcon);
		putValue(EXTRA_LARGE_ICON_KEY_PRESSED, extraLargeIconPressed);
		putValue(EXTRA_LARGE_ICON_KEY_ROLLOVER, extraLargeIconRollover);
	}
	
	private void injectResources()
	{
        ResourceInjector.get("images").inject(true, new Object[] {this});
	}
	
	public int doAction()
	{
		MainDialog app = Builder.mainDialog;
		AppCommander commander = app.getCommander();
		AlbumPropertiesDialog albumDlg = 
			app.getDialogManager().getAlbumPropertiesDialog(app.getFrame(), Res.get("AppName"), true);
		albumDlg.setLocationRelativeTo(app.getFrame());
		albumDlg.setVisible(true);
		// Any other OPTION value skips every change and only disposes the dialog.
		if(albumDlg.OPTION == 1)
		{
			if(albumDlg.isTransitionChanged())
			{
				commander.projectDirty = true;
				int value = albumDlg.getTransitionIndex();
				// The transition is stored on the selected component, or on its parent when that
				// component is a Page; an index of 0 or less removes the property instead.
				ProjectComponent pc = app.getProjTree().getSelectedNode().getNodeComponent();
				if(pc instanceof Page) pc = pc.getParent();
				if(value > 0)
					pc.setPropertyValueInt("pageTransition", value);
				else
					pc.removeProperty("pageTransition");
			}
			String disk = commander.project.getPropertyValue("diskType");
			// When the project has no diskType yet, equals(null) is false, so the dialog's value
			// is stored. A new disc type also refreshes the fill gauge and its popup menu.
			if(! albumDlg.getDiscType().equals(disk))
			{
				commander.project.setPropertyValue("diskType", albumDlg.getDiscType());
				app.getFillGauge().setGaugeProject(commander.project, commander.projectFile);
				app.getFillGauge().setPopMenu(commander.project);
				commander.projectDirty = true;
			}
			// A newly picked navigation set replaces the album's Navigation folder; its name is
			// what the dialog selects the next time.
			if(albumDlg.isNavPathChanged())
			{
				// If creating the navigation folder throws, the error goes to ErrorHandler and
				// NavBar and the dirty flag stay as they were.
				try {
					NavigationUtils.createNavigationDir(commander.project, albumDlg.getNavPath());
					commander.project.setPropertyValue("NavBar", new File(albumDlg.getNavPath()).getName());
					commander.projectDirty = true;
				} catch (Exception e) {
					ErrorHandler.handleError(e);
				}
			}
			// Runs on every accepted dialog, whether or not the checks above found changes.
			albumDlg.saveProjectInfo(commander.project);
		}
		albumDlg.dispose();
		return 0;
	}
	
}
