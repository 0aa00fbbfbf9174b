/*
 * Abstract Swing panel that shows the selected link on a page and the page's background music and
 * narration settings, with the layout left to subclasses through jbInit. setCurrentPage resets the
 * link display and reloads every audio widget from the page's properties. setSelectedObject fills
 * the link labels and enables editing only for a LinkObject on an unlocked page. actionPerformed
 * writes user changes back as properties of the canvas's current rendering, marks the project
 * dirty and ends every event by asking the commander to update the music panel.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.dlog.FilePreviewDialog;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.model.Category;
import com.gallarel.model.LinkObject;
import com.gallarel.model.PageObject;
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
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public abstract class LinksControls extends JPanel implements ActionListener, LinksEditInterface
{
	protected JButton movieBtn  = new JButton();
	protected JButton audioBtn  = new JButton();
	protected JButton fileBtn   = new JButton();
	protected JButton webBtn    = new JButton();
	protected JButton pageBtn   = new JButton();
	protected JLabel linkTypeLbl   = new JLabel();
	protected JLabel linkDataLbl   = new JLabel();
	protected JButton editBtn   = new JButton();
	protected JButton removeLinkBtn   = new JButton();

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
	
	/**
	 * Last LinkObject passed to setSelectedObject, and the value the edit button hands to the
	 * commander; it is replaced only when a LinkObject arrives, so selecting null or another
	 * object type leaves the previous one here.
	 */
	protected LinkObject currObj;
	
	/**
	 * Filled by ResourceInjector in the constructor; setCurrentPage uses it as the normal music
	 * name colour in place of gray.
	 */
	@InjectedResource(key = "CCLinksEdit.panelTextColor")
	protected Color panelTextColor;
	
	@InjectedResource(key = "CCLinksEdit.labelFont")
	protected Font labelFont;
	
	@InjectedResource(key = "controlPanel.fieldBorder")
	protected Color panelFieldBorder;

	
	public LinksControls()
	{
		// Resources are injected before jbInit so the subclass layout can already read the
		// injected colours and font.
		ResourceInjector.get().inject(true,this);
		
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			// An exception from jbInit is passed to ErrorHandler rather than thrown, so
			// construction still returns a panel, possibly only partly laid out.
			ErrorHandler.handleError(e);
		}
	}
	
	protected abstract void jbInit() throws Exception;

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		// Link buttons are handled first; their events find no match in the audio chain below but
		// still reach updateMusicPanel at the end.
		AppCommander commander = Builder.mainDialog.getCommander();
		Object src = e.getSource();
		if(src == editBtn)
		{
			commander.doEditLinkObject(currObj);
		}
		else if(src == removeLinkBtn)
		{
			// Deletes whatever the commander holds as the selected object, not currObj.
			commander.deleteSelectedObject();
		}
		
		
		ProjectComponent page = Builder.mainDialog.getCanvas().getCurrentRendering();
		if(src == addNarrBtn)
		{
			// Narration is added through the page properties dialog, not here.
			Builder.mainDialog.getCommander().doPageProperties();
		}
		else if(src == fadeNarrCheckBox)
		{
			// Ticking stores a fade level of 0.3 and unticking deletes the property;
			// setCurrentPage ticks this box for any stored value above 0.0, so the two stay in
			// step.
			if(fadeNarrCheckBox.isSelected())
				page.setPropertyValueDouble("fadeBkgndAudio",0.3f);
			else
				page.removeProperty("fadeBkgndAudio");
			Builder.mainDialog.setProjectDirty();
		}
		else if(src == muteNarrCheckBox)
		{
			if(muteNarrCheckBox.isSelected())
				page.setPropertyValueBoolean("narrationOff", true);
			else
				page.removeProperty("narrationOff");
			Builder.mainDialog.setProjectDirty();
		}
		else if(src == muteCheckBox)
		{
			if(muteCheckBox.isSelected())
				page.setPropertyValueBoolean("muteMusic",true);
			else
				page.removeProperty("muteMusic");
			Builder.mainDialog.setProjectDirty();
		}
		else if(src == addMusicBtn)
		{
			ActionFactory.getAction(AddMusicAction.class).doAction();
		}
		else if(src == removeMusicBtn)
		{
			// Both the copied file reference and the original display name written by chooseMusic
			// are cleared together.
			page.removeProperty("backgroundSound");
			page.removeProperty("backgroundSoundName");
			this.removeMusicBtn.setEnabled(false);
			Builder.mainDialog.setProjectDirty();
		}
		else if(src == removeNarrBtn)
		{
			page.removeProperty("pageNarration");
			page.removeProperty("originalFile");
			// The fade setting is dropped with the narration it applied to.
			page.removeProperty("fadeBkgndAudio");
			this.removeNarrBtn.setEnabled(false);
			Builder.mainDialog.setProjectDirty();
		}
		else if(src == loopCheckBox)
		{
			// Unlike the mute settings, loop is stored as an explicit true or false instead of
			// being removed when off.
			page.setPropertyValueBoolean("loop",loopCheckBox.isSelected());
			Builder.mainDialog.setProjectDirty();
		}
		
		Builder.mainDialog.getCommander().updateMusicPanel();
	}
	
	@Override
	public boolean setSelectedObject(PageObject object)
	{
		// With no current rendering the page counts as locked, so edit and remove stay disabled.
		boolean locked = true;
		if(Builder.mainDialog.getCanvas().getCurrentRendering() != null)
			locked = Builder.mainDialog.getCanvas().getCurrentRendering().isLocked();
		boolean isOK = object != null && object instanceof LinkObject && !locked;
		if(object != null && object instanceof LinkObject)
			currObj = (LinkObject)object;
		
		editBtn.setEnabled(isOK);
		removeLinkBtn.setEnabled(isOK);
		if(object == null)
		{
			linkTypeLbl.setText(Res.get("mixpanel.links.label.link"));
			linkDataLbl.setText("");
		}
		else
		{
			// The search for a page link's name starts one level above the object's parent
			// component when that parent has a parent of its own.
			ProjectComponent pc = object.getParentComponent();
			if(pc != null && pc.getParent() != null)
				pc = pc.getParent();
			String data = object.getPropertyValue("link");
			// link types: 2 page, 3 audio, 4 file, 5 video, anything else web
			int type = object.getPropertyValueInt("type");
			if(type == 2)
			{
				linkTypeLbl.setText(Res.get("mixpanel.links.label.page"));
				// findPageID returns null when no page carries the id.
				linkDataLbl.setText(findPageID(pc,data));
			}
			else if(type == 3)
			{
				linkTypeLbl.setText(Res.get("mixpanel.links.label.audio"));
				linkDataLbl.setText(data);
			}
			else if(type == 4)
			{
				linkTypeLbl.setText(Res.get("mixpanel.links.label.file"));
				linkDataLbl.setText(data);
			}
			else if(type == 5)
			{
				linkTypeLbl.setText(Res.get("mixpanel.links.label.video"));
				linkDataLbl.setText(data);
			}
			else
			{
				linkTypeLbl.setText(Res.get("mixpanel.links.label.web"));
				linkDataLbl.setText(data);
			}
		}
		
		return isOK;
	}

	@Override
	public void setCurrentPage(ProjectComponent pc)
	{
		// Clearing the selection first resets the link labels and disables edit and remove before
		// the audio widgets are refreshed.
		setSelectedObject(null);
		boolean enable = true;
		if(pc == null || (pc != null && pc.isLocked()))
			enable = false;
		addMusicBtn.setEnabled(enable);
		muteCheckBox.setEnabled(enable);
		loopCheckBox.setEnabled(enable);
		// Both remove buttons start disabled and are enabled below only when the page has music or
		// narration to remove.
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
			// A sound name that getBackgroundSoundName reports but that is not stored in this
			// page's own backgroundSoundName property is shown gray with removal disabled, since
			// removeMusicBtn only clears this page's properties.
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
			// Narration counts as present whenever originalFile exists, even empty; an empty value
			// shows the NarrTitle resource text instead of a file name.
			if(narrFile != null)
			{
				removeNarrBtn.setEnabled(true);
				if(narrFile.length()==0)
					narrName.setText(Res.get("NarrTitle"));
				else
					narrName.setText(narrFile);
			}
			muteNarrCheckBox.setSelected(pc.getPropertyValueBoolean("narrationOff"));
			fadeNarrCheckBox.setSelected(pc.getPropertyValueDouble("fadeBkgndAudio") > 0.0);

		}
	}
	
	/**
	 * Depth-first search of a component tree for the first sub-component whose id property equals
	 * id, returning its name or null. The loop stops as soon as name is set, and a Category whose
	 * subtree has no match yields null so the scan moves on. Example: searching "p7" in a section
	 * holding page A with id "p1" and category C holding page B with id "p7" skips A, recurses
	 * into C and returns B's name.
	 */
	private String findPageID(ProjectComponent section,String id)
	{
		String name = null;
		
		Iterator iter = section.getSubComponents().iterator();
		while(iter.hasNext() && name == null) 
		{
			ProjectComponent pc = (ProjectComponent)iter.next();
			String pageID = pc.getPropertyValue("id");
			if(pageID!=null && pageID.equals(id))
			{
				name = pc.getName();
			}
			else
			{
				if(pc instanceof Category)
					name = findPageID(pc,id);
			}
		}
		
		return name;
	}
	
	/**
	 * Lets the user pick a sound file, copies it into the project object folder and points the
	 * current page at the copy.
	 */
	private void chooseMusic()
	{
		// The dialog starts in the last sound directory kept in Prefs and lists only the given
		// audio extensions.
		FilePreviewDialog d = new FilePreviewDialog(Builder.mainDialog.getFrame(),Res.get("FilePreview"),Prefs.getInstance().soundDir,"au,wav,mp3,aif,aiff,mid,midi,m4a,aac,3gp");
 		d.setLocationRelativeTo(null);
		d.setVisible(true);
		// succeeded() is read once setVisible returns; the dialog is disposed whether or not a
		// file was chosen.
		if(d.succeeded())
		{
			// The chosen path is saved back to Prefs so the next dialog opens there.
			Prefs.getInstance().soundDir= d.getFileName();
			String currSnd = new String(d.getFileName());
			File origFile = new File(currSnd);
			musicName.setText(origFile.getName());
			
			// copy the file to the local project directory
			ProjectComponent page = Builder.mainDialog.getCanvas().getCurrentRendering();
			ProjectUtils pUtils = ProjectUtils.getCurrentProject(page).projUtils;
			// The copy gets a generated name in the project object folder, keeping the source
			// file's extension.
			File localFile = new File(FileUtils.generateFilename(pUtils.getProjectObjectFolder(),FileUtils.getExtension(currSnd)));
			FileUtils.copyFile(origFile,localFile);
			
			String name = localFile.getName();
			// backgroundSound holds the copy's name and backgroundSoundName the original name,
			// which is the property setCurrentPage checks before showing the name in the normal
			// colour.
			page.setPropertyValue("backgroundSound",name);
			page.setPropertyValue("backgroundSoundName",origFile.getName());
			// A newly chosen sound is set to loop, both in the checkbox and on the page.
			loopCheckBox.setSelected(true);
			page.setPropertyValueBoolean("loop",true);
			Builder.mainDialog.setProjectDirty();
		}
		d.dispose();
	}



}
