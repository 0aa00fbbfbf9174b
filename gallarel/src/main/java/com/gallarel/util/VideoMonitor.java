/*
 * Shows a modal dialog with a label and a progress bar, and closes it again once it has opened.
 * centerScreen starts a worker whose doWork blocks on a latch that the windowOpened listener
 * releases. setVisible(true) then blocks the caller until doWork hides the dialog, so startExport
 * must run before the dialog is shown.
 */
package com.gallarel.util;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.concurrent.CountDownLatch;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class VideoMonitor extends JDialog 
{
    SwingWorker worker;
    public int openProgress = 0;
    public int progressUpdatePercent  = 1;
    public int closeProgress = 2;
    public JProgressBar jProgressBar1 = new JProgressBar();
	Frame frame;
    boolean success= false;
    public JLabel jLabel1 = new JLabel();
    /**
     * Holds a single count, released by the first windowOpened event; later openings leave it at
     * zero.
     */
    private final CountDownLatch opened = new CountDownLatch(1);

	public VideoMonitor(Frame frame, String title, boolean modal) 
	{
		super(frame, title, true);
		this.frame = frame;
		try {
			jbInit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

    public void centerScreen() 
    {
	    setLocationRelativeTo(frame);
        startExport();
    	// Because the dialog is modal, this call returns only after doWork hides it.
    	setVisible(true);
	}
	
	public void startExport() {
	    worker = new SwingWorker() {
	        public Object construct() {
	        	return doWork();
	        }
	        //Runs on the event-dispatching thread.
	        public void finished() {
	            // perform any UI updates upon completion of export thread
	            worker = null;
	        }   
	    };
	    worker.start();
	}
	
    private Object doWork() {
        try {
            // Waits until centerScreen's setVisible(true) has opened the dialog, so this hide
            // cannot come first.
            opened.await();
        } catch (InterruptedException e) {
            // nothing to do
        }
        // An interrupt during the wait skips the rest of the wait and hides the dialog at once.
        this.setVisible(false);
        return null;
	}


    public boolean exportMovie (Frame frame, File iFile, File oFile) 
    {
        return success;
    }

    private void jbInit() throws Exception 
    {
        this.setSize(new Dimension(408, 120));
        this.getContentPane().setLayout(null);
        jProgressBar1.setBounds(new Rectangle(10, 54, 386, 29));
        // The progress range is 0 to 1000, so a value of 500 draws the bar half full.
        jProgressBar1.setMaximum(1000);
        jProgressBar1.setMinimum(0);
        jProgressBar1.setVisible(true);
        jLabel1.setText("Movie is Exporting, please wait......");
        jLabel1.setBounds(new Rectangle(11, 11, 384, 26));
        this.getContentPane().add(jProgressBar1, null);
        this.getContentPane().add(jLabel1, null);
        this.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                opened.countDown();
            }
        });
	}
}
