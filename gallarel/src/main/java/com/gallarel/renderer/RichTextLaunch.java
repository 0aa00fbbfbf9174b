/*
 * Hands documents, movies and screen-mode changes to the operating system or a player window,
 * choosing Mac or Windows commands from the os.name property. setDisplaySize stores the current
 * screen width, height and refresh rate in static fields before it asks an external tool for the
 * new mode. resetDisplaySize reads those fields to restore the earlier mode, so it does nothing
 * until setDisplaySize has run. Failures go to ErrorHandler instead of being thrown.
 */
package com.gallarel.renderer;

import com.gallarel.util.Res;
import com.gallarel.util.Utility;
import com.gallarel.util.VideoPlayer;

import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

public class RichTextLaunch {

	/**
	 * Creates an empty RichTextLaunch
	 */
	private RichTextLaunch() {}

	/**
	 * Starts the viewer registered for the file and returns without waiting for it to finish; any
	 * exception from exec is reported through ErrorHandler.handleError.
	 */
	public	static void launchRichTextPage(String rtf) {
		try {
			// The path is passed as one argument on the Mac and quoted on
			// Windows, so a file path may contain whitespace.
			if ( System.getProperty("os.name").startsWith("Mac") ) {
				Runtime.getRuntime().exec( new String[]{"open", rtf} );
			} else {
				Runtime.getRuntime().exec( new String[]{"rundll32", "shell32.dll,ShellExec_RunDLL", rtf} );
			}
		} catch (Exception e) {
			com.gallarel.util.ErrorHandler.handleError(e);
			
		}
	}
	
	public	static void launchMovieFile(Frame parent, String fileName, boolean auto, boolean muteAudio) {
		try {
			new VideoPlayer(parent, fileName, auto, muteAudio);
		} catch (Exception e) {
			com.gallarel.util.ErrorHandler.handleError(e);
		}
	}
	
	/**
	 * Screen mode captured by setDisplaySize; while width or height is still zero,
	 * resetDisplaySize has nothing to restore and skips the call.
	 */
	private	static int	WIDTH = 0;
	private	static int	HEIGHT = 0;
	private	static int	RATE  = 0;

	/**
	 * setDisplaySize; changes the display size
	 * @param width
	 * @param height
	 */
	public static void setDisplaySize(int width, int height) {
		try {
			// Get local screen size
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice gd = ge.getDefaultScreenDevice();
			Rectangle r = gd.getDefaultConfiguration().getBounds();
			// These values are read before the change is requested, so they hold the original mode
			// that resetDisplaySize restores.
			RATE = gd.getDisplayMode().getRefreshRate();
			WIDTH = r.width;
			HEIGHT = r.height;
		
			if ( System.getProperty("os.name").startsWith("Mac") ) {
			    String m = Utility.getMacAppName();
		    	if(m == null) m = Res.get("ViewerMacAppName");
		    	
				Runtime.getRuntime().exec( new String[]{m + "/Contents/Resources/setscreen", "-x", Integer.toString(width), "-y", Integer.toString(height), "-f"} );
				// exec does not wait for the tool, so this one-second pause gives the screen time
				// to switch before the method returns.
				Thread.sleep(1000);
			} else {
				Runtime.getRuntime().exec("bin\\qres.exe /x " + width + " /y " + height);
			}
		} catch (InterruptedException e) {
		} catch (Exception e) {
			com.gallarel.util.ErrorHandler.logError(e);
		}
	}
	
	/**
	 * resetDisplaySize; changes the display back to previous
	 */
	public static void resetDisplaySize() {
		try {
			if (WIDTH > 0 && HEIGHT > 0) {
				if ( System.getProperty("os.name").startsWith("Mac") ) {
					String m = Utility.getMacAppName();
					if(m == null) m = Res.get("ViewerMacAppName");
					String[] params;
					// A refresh rate of zero leaves out the -r option and lets setscreen pick the
					// rate, while the Windows branch always passes /r.
					if(RATE == 0)
						params = new String[] {m + "/Contents/Resources/setscreen", "-x", Integer.toString(WIDTH), "-y", Integer.toString(HEIGHT), "-f"};
					else
						params = new String[] {m + "/Contents/Resources/setscreen", "-x", Integer.toString(WIDTH), "-y", Integer.toString(HEIGHT), "-r", Integer.toString(RATE), "-f"};
				
					Runtime.getRuntime().exec(params);
					Thread.sleep(1000);
				} else {
					Runtime.getRuntime().exec("bin\\qres.exe /x " + WIDTH + " /y " + HEIGHT + " /r:" + RATE);
				}
				
			}
			
		} catch (InterruptedException e) {
		} catch (Exception e) {
			com.gallarel.util.ErrorHandler.logError(e);
		}
	}
	

}
