package com.gallarel.framework.ui.ccControls;

import com.gallarel.ui.actions.SupplyListAction;

import javax.swing.JLabel;

/**
 * The check panel: preview, spell check and check album go to CheckAlbumControls, the list
 * button to the supply list, and the labels show the album's sizes.
 */
public class AppCheckAlbumControls extends CheckAlbumControls
{
	protected void jbInit() throws Exception
	{
		AppControls.button(previewBtn, "Preview", null, this, labelFont, panelTextColor);
		AppControls.button(spellBtn, "Spelling", null, this, labelFont, panelTextColor);
		AppControls.button(checkBtn, "Check Album", null, this, labelFont, panelTextColor);
		AppControls.button(listBtn, "Supply List", null, AppControls.action(SupplyListAction.class), labelFont, panelTextColor);
		for (JLabel label : new JLabel[] {workingSizeLbl, digitalSizeLbl, digitalSizeDVDLbl, videoSizeLbl, bookSizeLbl, bookPagesLbl}) {
			label.setFont(labelFont);
			label.setForeground(panelTextColor);
		}
		AppControls.stack(this,
			AppControls.group("Check", 2, labelFont, panelTextColor, previewBtn, spellBtn, checkBtn, listBtn),
			AppControls.group("Album Size", 1, labelFont, panelTextColor, workingSizeLbl, digitalSizeLbl, digitalSizeDVDLbl,
				videoSizeLbl, bookSizeLbl, bookPagesLbl));
	}
}
