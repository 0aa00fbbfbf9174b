/*
 * Builds a fixed-size modal dialog, optionally runs the callOnStart hook, and shows it; closing
 * the window hides it. If setup throws on a Mac, the title is passed to the system "open" command
 * instead; on other systems the stack trace is printed.
 */
package com.gallarel.util;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

public class VideoPlayer extends JDialog 
{
	private boolean userClosing = false;

	public VideoPlayer(Frame owner, String title, boolean autoRun, boolean muteAudio) 
	{
		super(owner, true);
		this.setResizable(false);

	 	try 
	 	{
			// Add AWT events support
			this.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					userClosing = true;
					closePlayer();
					userClosing = false;
				}
			});
			
			this.pack();

    	   	if (autoRun)
			    callOnStart();
            
			// The dialog is modal, so the constructor does not return until the dialog is hidden.
			this.setVisible(true); 

       	}
		catch(Exception e) {
			// Try to play the Video in another player if available.
			if (System.getProperty("os.name").startsWith("Mac")) {
				try {
				    Runtime.getRuntime().exec(new String[] {
					"open",
					title
				    });
				} catch (Exception e2) {
					ErrorHandler.handleError(e2);
				}
			}
			else {
				e.printStackTrace();
			}
		}
	}
		
	private void closePlayer() {
		// Close Player
		this.setVisible(false);
	}
	
	private void jbInit(int width, int height) throws Exception {
    	Dimension dim = this.getToolkit().getScreenSize();
    	int slop = (dim.height - width)/8;
    	slop = slop < 10 ? 0 : slop;
        this.setLocation((dim.width - width)/2, (dim.height - height)/2 - slop);
	}
	
	/**
	 * An empty hook for subclasses; it runs before the dialog is shown when autoRun is true.
	 */
	public void callOnStart() {
	}
}
