/*
 * Sets background music for the page currently rendered on the canvas. doAction lets the user
 * preview and choose a sound file, copies it into the project object folder under a generated
 * name, and stores the copy's name, the original file name and looping on the page. It then
 * refreshes the album and music panels and marks the project dirty.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.FilePreviewDialog;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.ProjectComponent;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;

import java.io.File;

import javax.swing.ImageIcon;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class AddMusicAction extends ApplicationAction {
	@InjectedResource(key="TB_addMusic")			private ImageIcon largeIcon;
	@InjectedResource(key="MB_addMusic")			private ImageIcon smallIcon;

	
	public AddMusicAction() {
		super(Res.get("Item_AddMusic"));
		ResourceInjector.get("images").inject(this);
		
		putValue(SHORT_DESCRIPTION, Res.get("TT_newMusic"));
		putValue("SwingLargeIconKey", largeIcon);
		putValue(SMALL_ICON, smallIcon);

	}
	
	public int doAction() {
		MainDialog app = Builder.mainDialog;
		AppCommander commander = app.getCommander();
		FilePreviewDialog d=new FilePreviewDialog(app.getFrame(),
				Res.get("MusicPreview"), Prefs.getInstance().soundDir, "au,wav,mp3,aif,aiff,mid,midi,m4a,aac,3gp");
		d.setLocationRelativeTo(null);
		d.setVisible(true);
		if( d.succeeded() ) {	// check for success
			// The full path of the chosen file is stored as the soundDir preference, even when no
			// page is showing.
			Prefs.getInstance().soundDir = d.getFileName();
			String currSnd=new String(d.getFileName());

			File origFile = new File(currSnd);
			ProjectComponent page=  app.getCanvas().getCurrentRendering();
			// With no current page nothing is copied, and the dialog is disposed before returning.
			if( page == null ) {
				d.dispose();
				return 0;
			}

			
			File localFile = new File(FileUtils.generateFilename(commander.project.projUtils.getProjectObjectFolder(), FileUtils.getExtension(currSnd)));
			FileUtils.copyFile(origFile, localFile);
			String name= localFile.getName();
			
			// backgroundSound holds the generated copy's name and backgroundSoundName the original
			// name, e.g. 'song.mp3'; looping is always switched on.
			page.setPropertyValue("backgroundSound", name);
			page.setPropertyValue("backgroundSoundName", origFile.getName());
			page.setPropertyValueBoolean("loop", true);
			app.getAlbumEditPanel().setStateForPage(page);
			app.getMusicPanel().update();
			app.setProjectDirty();
		}
		d.dispose();
		return 0;
	}
}
