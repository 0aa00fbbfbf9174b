package com.gallarel.book;

import java.awt.Rectangle;

/**
 * Video player placeholder; the playback methods do nothing.
 */
public class VideoPlayer extends Thread {
	BookPanel bookCanvas;

	/**
	 * is the file a Quicktime VR movie?
	 */
	boolean qtvrFormat = false;

	/**
	 * have we been initialized?
	 */
	boolean isInitialized;
	/**
	 * are we playing?
	 */
	boolean playing;
	/**
	 * are we playing in autorun mode?
	 */
	boolean autoRunMode = false;
	/**
	 * media controlling callback
	 */
	MediaCommander mediaCommander;

	/**
	 * name of the file to play as a movie
	 */
	String fName;
	/**
	 * rectangle in which to show the video
	 */
	Rectangle rect;

	public VideoPlayer(MediaCommander mediacommander) {
		this.mediaCommander = mediacommander;
	}

	public VideoPlayer(MediaCommander mediacommander, String filename, Rectangle r) {
		this(mediacommander);
		fName = filename;
		rect = r;
	}

	/**
	 * Initialize the player to use this as the parent.
	 */
	public void initPlayer(BookPanel bookCanvas, String filename, Rectangle r) {
		// A second call does nothing until removePlayerFromCanvas clears the flag. Only the canvas
		// is recorded.
		if (isInitialized) {
			//already open, so leave it be
			return;
		}
		this.bookCanvas = bookCanvas;
		isInitialized = true;
	}

	/**
	 * Initialize the player to use this as the parent, with the file and
	 * rectangle given on the constructor.
	 */
	public void initPlayer(BookPanel bookCanvas) {
		// With the one-argument constructor, fName and rect are null here.
		initPlayer(bookCanvas, fName, rect);
	}

	public void addToCanvas(BookPanel canvas) {
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setVolume(float gainVal) {
	}

	public float getRate() {
		// Always 0; the playback methods here have no effect.
		return 0.0f;
	}

	public void startPlayer() {
	}

	public void stopPlayer() {
	}

	/**
	 * mark the player as stopped and uninitialized
	 */
	public void removePlayerFromCanvas() {
		// Clearing isInitialized allows initPlayer to run again.
		playing = false;
		isInitialized = false;
	}

	public void closePlayer() {
	}

	public void checkForQTVR() {
	}

	/**
	 * See if the file being played is a Quicktime VR movie
	 */
	public boolean isQTVR() {
		return qtvrFormat;
	}
	
	public void callOnStart() {
	}

}
