/*
 * Audio variant of MediaPlayer: initPlayer records the file name unless two-page mode is on and
 * this player is not the app's foreground player, and closePlayer defers entirely to the
 * superclass.
 */
package com.gallarel.book;

import com.gallarel.util.AudioExtremesCallBack;

public class AudioPlayer extends MediaPlayer {
	AudioExtremesCallBack aCallBack = null;
	
	public AudioPlayer(MediaCommander commander) {
		super(commander);
	}

	@Override
	public void initPlayer(String fileName) {
		if (app.bv.bookCommander.doTwoPages == true && this != app.getForeground())
			return;

		this.fileName = fileName;
		if (this.isInitialized) {
			return;
		}
	}
	
	public void addPlayerToCanvas() {
	}

	@Override
	public void removePlayerFromCanvas() {
	}

	@Override
	public void closePlayer() {
		super.closePlayer();
	}
	
	private void audioCallBack() {
		
	}
}
