package com.gallarel.util;

import java.awt.Frame;

/**
 * Plays one video file in the VideoPlayer. The work is done in the constructor, which returns
 * when the player is closed, since the player is modal.
 */
public class StartVideo
{
	/**
	 * @param file    the video's path
	 * @param autoRun start playing at once, as for the album's opening video; false waits for
	 *                the user, as for a preview
	 */
	public StartVideo(String file, boolean autoRun)
	{
		try {
			new VideoPlayer((Frame) null, file, autoRun, false);
		}
		catch (Exception e) {
			ErrorHandler.handleError(e);
		}
	}
}
