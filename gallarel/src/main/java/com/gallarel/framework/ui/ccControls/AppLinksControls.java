/*
 * Builds the links panel. The five link type buttons share one listener that forwards to
 * AddLinkAction, and each carries a command from 1 to 5 that names the type to add; edit and
 * remove go to the inherited LinksControls handler. The page music and narration controls are
 * captioned by AppMusicControls.lay and stacked below the link groups.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.ui.actions.AddLinkAction;

import java.awt.event.ActionListener;

/**
 * The links panel: the link type buttons add a link of their type through the add link action,
 * whose command is the type; edit, remove and the page's music and narration go to LinksControls.
 */
public class AppLinksControls extends LinksControls
{
	protected void jbInit() throws Exception
	{
		ActionListener addLink = AppControls.action(AddLinkAction.class);
		// The command strings are the only thing telling the link types apart, since all five
		// buttons share the addLink listener.
		AppControls.button(webBtn, "Web Page", "1", addLink, labelFont, panelTextColor);
		AppControls.button(pageBtn, "Page", "2", addLink, labelFont, panelTextColor);
		AppControls.button(audioBtn, "Audio", "3", addLink, labelFont, panelTextColor);
		AppControls.button(fileBtn, "File", "4", addLink, labelFont, panelTextColor);
		AppControls.button(movieBtn, "Movie", "5", addLink, labelFont, panelTextColor);
		AppControls.button(editBtn, "Edit", null, this, labelFont, panelTextColor);
		AppControls.button(removeLinkBtn, "Remove", null, this, labelFont, panelTextColor);
		// The same static lay the music panel uses, with this panel as the listener, so these
		// controls are captioned alike but handled by LinksControls.
		AppMusicControls.lay(this, addMusicBtn, removeMusicBtn, loopCheckBox, muteCheckBox, musicName, addNarrBtn,
			removeNarrBtn, fadeNarrCheckBox, muteNarrCheckBox, narrName, labelFont, panelTextColor);
		linkTypeLbl.setFont(labelFont);
		linkTypeLbl.setForeground(panelTextColor);
		linkDataLbl.setFont(labelFont);
		linkDataLbl.setForeground(panelTextColor);
		// The untitled group still gets a titled border with an empty title; Music's five parts in
		// two columns leave Mute alone in the third row.
		AppControls.stack(this,
			AppControls.group("Add Link", 3, labelFont, panelTextColor, webBtn, pageBtn, audioBtn, fileBtn, movieBtn),
			AppControls.group("Link", 1, labelFont, panelTextColor, linkTypeLbl, linkDataLbl),
			AppControls.group("", 2, labelFont, panelTextColor, editBtn, removeLinkBtn),
			AppControls.group("Music", 2, labelFont, panelTextColor, musicName, addMusicBtn, loopCheckBox, removeMusicBtn,
				muteCheckBox),
			AppControls.group("Narration", 2, labelFont, panelTextColor, narrName, addNarrBtn, fadeNarrCheckBox,
				removeNarrBtn, muteNarrCheckBox));
	}
}
