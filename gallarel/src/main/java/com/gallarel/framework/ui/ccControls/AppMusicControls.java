/*
 * Builds the page music and narration panel: lay captions the ten controls and routes them to the
 * panel's own handler, and stack places them in a Music and a Narration grid. lay is static and
 * takes the controls as arguments so the links panel can caption its own copies of these fields
 * the same way.
 */
package com.gallarel.framework.ui.ccControls;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

/**
 * The page music and narration panel: every button and check box goes to MusicControls.
 */
public class AppMusicControls extends MusicControls
{
	protected void jbInit() throws Exception
	{
		// Passes this as the listener, so every control here is handled by MusicControls.
		lay(this, addMusicBtn, removeMusicBtn, loopCheckBox, muteCheckBox, musicName, addNarrBtn, removeNarrBtn,
			fadeNarrCheckBox, muteNarrCheckBox, narrName, labelFont, panelTextColor);
		AppControls.stack(this,
			AppControls.group("Music", 2, labelFont, panelTextColor, musicName, addMusicBtn, loopCheckBox, removeMusicBtn,
				muteCheckBox),
			AppControls.group("Narration", 2, labelFont, panelTextColor, narrName, addNarrBtn, fadeNarrCheckBox,
				removeNarrBtn, muteNarrCheckBox));
	}

	/**
	 * Captions the music and narration controls, which the links panel shows too, and sends them
	 * to the panel's handler.
	 */
	static void lay(ActionListener panel, AbstractButton addMusic, AbstractButton removeMusic, AbstractButton loop,
			AbstractButton mute, JLabel music, AbstractButton addNarr, AbstractButton removeNarr, AbstractButton fadeNarr,
			AbstractButton muteNarr, JLabel narr, Font font, Color color)
	{
		// Every control gets a null command and keeps its own; the two Remove and the two Mute
		// buttons share captions and are told apart on screen only by the group they are placed
		// in.
		AppControls.button(addMusic, "Add Music", null, panel, font, color);
		AppControls.button(removeMusic, "Remove", null, panel, font, color);
		AppControls.button(loop, "Loop", null, panel, font, color);
		AppControls.button(mute, "Mute", null, panel, font, color);
		AppControls.button(addNarr, "Narration", null, panel, font, color);
		AppControls.button(removeNarr, "Remove", null, panel, font, color);
		AppControls.button(fadeNarr, "Fade Music", null, panel, font, color);
		AppControls.button(muteNarr, "Mute", null, panel, font, color);
		// The name labels take no listener, only the panel's font and colour.
		music.setFont(font);
		music.setForeground(color);
		narr.setFont(font);
		narr.setForeground(color);
	}
}
