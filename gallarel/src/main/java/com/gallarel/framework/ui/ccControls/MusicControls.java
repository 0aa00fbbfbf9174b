/*
 * Abstract Swing panel for a page's background music and narration, with the widgets declared here
 * and their layout built by subclasses in jbInit. setCurrentPage enables the controls only for an
 * unlocked page and loads their state from its properties. actionPerformed turns each control
 * event into a property change on the canvas's current rendering, marks the project dirty and then
 * has the commander refresh the music panel. chooseMusic copies a picked sound file into the
 * project and records it on the page.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.dlog.FilePreviewDialog;
import com.gallarel.framework.Builder;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddMusicAction;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public abstract class MusicControls extends JPanel implements ActionListener, MusicEditInterface
{
	protected JButton addMusicBtn = new JButton();
	protected JButton removeMusicBtn = new JButton();
	protected JCheckBox loopCheckBox = new JCheckBox();
	protected JCheckBox muteCheckBox = new JCheckBox();
	protected JLabel musicName = new JLabel();

	protected JButton addNarrBtn = new JButton();
	protected JButton removeNarrBtn = new JButton();
	protected JCheckBox fadeNarrCheckBox = new JCheckBox();
	protected JCheckBox muteNarrCheckBox = new JCheckBox();
	protected JLabel narrName = new JLabel();

	@InjectedResource(key = "CCMusicEdit.panelTextColor")
	protected Color panelTextColor;
	
	@InjectedResource(key = "CCMusicEdit.labelFont")
	protected Font labelFont;

	
	public MusicControls()
	{
		// Injection precedes jbInit so the subclass layout sees the colour and font; a failing
		// jbInit is reported to ErrorHandler instead of escaping the constructor.
		ResourceInjector.get().inject(true,this);
		
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			ErrorHandler.handleError(e);
		}
	}
	
	protected abstract void jbInit() throws Exception;
	
	@Override
	public void setCurrentPage(ProjectComponent pc)
	{
		boolean enable = true;
		// A null or locked page disables every add, mute, loop and fade control.
		if(pc == null || (pc != null && pc.isLocked()))
			enable = false;
		addMusicBtn.setEnabled(enable);
		muteCheckBox.setEnabled(enable);
		loopCheckBox.setEnabled(enable);
		// Remove buttons are enabled further down only when this page has something to remove.
		removeMusicBtn.setEnabled(false);
		addNarrBtn.setEnabled(enable);
		fadeNarrCheckBox.setEnabled(enable);
		muteNarrCheckBox.setEnabled(enable);
		removeNarrBtn.setEnabled(false);
		musicName.setText("");
		narrName.setText("");
		
		if(pc != null)
		{
			String bkgndSnd = pc.getBackgroundSoundName();
			// A name reported by getBackgroundSoundName without a matching backgroundSoundName
			// property on this page is grayed and cannot be removed here, because the remove
			// button clears only this page's own properties.
			if(bkgndSnd != null && pc.getPropertyValue("backgroundSoundName") == null)
			{
				this.musicName.setForeground(Color.GRAY);
				removeMusicBtn.setEnabled(false);
			}
			else
			{
				musicName.setForeground(this.panelTextColor);
				removeMusicBtn.setEnabled(bkgndSnd != null);
			}

			musicName.setText(bkgndSnd);
			muteCheckBox.setSelected(pc.getPropertyValueBoolean("muteMusic"));
			loopCheckBox.setSelected(pc.getBackgroundSoundLoop());
			String narrFile = pc.getPropertyValue("originalFile");
			// Any originalFile value, including an empty one, counts as narration; the empty case
			// shows the NarrTitle text.
			if(narrFile != null)
			{
				removeNarrBtn.setEnabled(true);
				if(narrFile.length()==0)
					narrName.setText(Res.get("NarrTitle"));
				else
					narrName.setText(narrFile);
			}
			muteNarrCheckBox.setSelected(pc.getPropertyValueBoolean("narrationOff"));
			// Any stored fade above 0.0 ticks the box; ticking it in actionPerformed stores 0.3.
			fadeNarrCheckBox.setSelected(pc.getPropertyValueDouble("fadeBkgndAudio") > 0.0);
		}

	}

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		// Every branch acts on the current rendering fetched here, and updateMusicPanel runs after
		// each event whether or not a control matched.
		ProjectComponent page = Builder.mainDialog.getCanvas().getCurrentRendering();
		Object obj = e.getSource();
		if(obj == addNarrBtn)
		{
			Builder.mainDialog.getCommander().doPageProperties();
		}
		else if(obj == fadeNarrCheckBox)
		{
			if(fadeNarrCheckBox.isSelected())
				page.setPropertyValueDouble("fadeBkgndAudio",0.3f);
			else
				page.removeProperty("fadeBkgndAudio");
			Builder.mainDialog.setProjectDirty();
		}
		else if(obj == muteNarrCheckBox)
		{
			if(muteNarrCheckBox.isSelected())
				page.setPropertyValueBoolean("narrationOff", true);
			else
				page.removeProperty("narrationOff");
			Builder.mainDialog.setProjectDirty();
		}
		else if(obj == muteCheckBox)
		{
			// Muting stores true and unmuting removes the key, while loop below always stores an
			// explicit value.
			if(muteCheckBox.isSelected())
				page.setPropertyValueBoolean("muteMusic",true);
			else
				page.removeProperty("muteMusic");
			Builder.mainDialog.setProjectDirty();
		}
		else if(obj == addMusicBtn)
		{
			ActionFactory.getAction(AddMusicAction.class).doAction();
		}
		else if(obj == removeMusicBtn)
		{
			// Clears both the copied file reference and the original name written by chooseMusic.
			page.removeProperty("backgroundSound");
			page.removeProperty("backgroundSoundName");
			this.removeMusicBtn.setEnabled(false);
			Builder.mainDialog.setProjectDirty();
		}
		else if(obj == removeNarrBtn)
		{
			page.removeProperty("pageNarration");
			page.removeProperty("originalFile");
			// The fade setting goes with the narration it applied to.
			page.removeProperty("fadeBkgndAudio");
			this.removeNarrBtn.setEnabled(false);
			Builder.mainDialog.setProjectDirty();
		}
		else if(obj == loopCheckBox)
		{
			page.setPropertyValueBoolean("loop",loopCheckBox.isSelected());
			Builder.mainDialog.setProjectDirty();
		}
		
		Builder.mainDialog.getCommander().updateMusicPanel();
	}

	

	private void chooseMusic()
	{
		FilePreviewDialog d = new FilePreviewDialog(Builder.mainDialog.getFrame(),Res.get("FilePreview"),Prefs.getInstance().soundDir,"au,wav,mp3,aif,aiff,mid,midi,m4a,aac,3gp");
 		d.setLocationRelativeTo(null);
		d.setVisible(true);
		if(d.succeeded())
		{
			// The picked path becomes the start directory for the next dialog.
			Prefs.getInstance().soundDir= d.getFileName();
			String currSnd = new String(d.getFileName());
			File origFile = new File(currSnd);
			musicName.setText(origFile.getName());
			
			// copy the file to the local project directory
			ProjectComponent page = Builder.mainDialog.getCanvas().getCurrentRendering();
			ProjectUtils pUtils = ProjectUtils.getCurrentProject(page).projUtils;
			// The copy gets a generated name in the project object folder with the source file's
			// extension.
			File localFile = new File(FileUtils.generateFilename(pUtils.getProjectObjectFolder(),FileUtils.getExtension(currSnd)));
			FileUtils.copyFile(origFile,localFile);
			
			String name = localFile.getName();
			// The page keeps the copy's name as backgroundSound and the original file name as
			// backgroundSoundName, and new music defaults to looping.
			page.setPropertyValue("backgroundSound",name);
			page.setPropertyValue("backgroundSoundName",origFile.getName());
			loopCheckBox.setSelected(true);
			page.setPropertyValueBoolean("loop",true);
			Builder.mainDialog.setProjectDirty();
		}
		d.dispose();
	}

}
