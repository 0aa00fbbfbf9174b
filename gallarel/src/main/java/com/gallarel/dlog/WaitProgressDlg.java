package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Progress dialog that handles the display of progress during
 * a long activity.
 */
public class WaitProgressDlg extends JDialog implements ProgressDialogInterface
{
	/** Swing component used to display progress */
	private JProgressBar progressBar = new JProgressBar();
	
	/** Background work thread */
	private SwingWorker worker;
	
	/** The work to be done in the background thread. */
	private Callable<Boolean> workCall;
	 
    /** Timer that resets progress bar after a timeout period
     *  with no progress updates.
     */
    private Timer timer;
	
	/**
	 * Create progress dialog owned by the given dialog.
	 */
	public WaitProgressDlg(JDialog parent, String title, Callable<Boolean> call)
	{
		// The callable is only stored here; it runs later, when centerScreen is called. A failure
		// while building the UI is reported, and the dialog still exists.
		super(parent);
	    workCall = call;
	    
		try
		{
			setTitle(title);
			
			jbInit();	
			pack();
		}
		catch(Exception e)
		{
			ErrorHandler.handleError(e.toString());
		}	
	}
	
	/**
	 * Create progress dialog owned by the given frame.
	 */
	public WaitProgressDlg(JFrame parent, String title,Callable<Boolean> call)
	{
		super(parent);
        workCall = call;
		
		try
		{
			setTitle(title);
			
			jbInit();	
			pack();
		}
		catch(Exception e)
		{
			ErrorHandler.handleError(e.toString());
		}	
	}
	
	/**
	 * Positions the dialog over its owner when the owner is visible, otherwise over the main
	 * frame. It then starts the work and shows the dialog. The worker must start first, because
	 * showing a modal dialog blocks until done() hides it. done() runs on the event thread, so
	 * when this is called on that thread the dialog cannot be hidden before it is shown.
	 */
	public void centerScreen() {
	    if (getParent().isVisible()) {
	        setLocationRelativeTo(getParent());
	    } else {
	        setLocationRelativeTo(Builder.mainDialog.getFrame());
	    }
            
        // Start action.
        startAction();
        
        // Show the progress dialog (modal).
        setVisible(true);
    }
	
	/**
	 * Component initialization.
	 *
	 */
	private void jbInit() throws Exception
	{
		setModal(true);
		setResizable(false);
		// Closing is disabled so the dialog stays up until the work finishes; only done() hides
		// it.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// Setup the progress bar
		final Dimension dim = new Dimension(300, 20);
		progressBar.setPreferredSize(dim);
		progressBar.setMinimumSize(dim);
		progressBar.setMaximumSize(dim);
		progressBar.setStringPainted(true);
	
		final JPanel panel = new JPanel();
		panel.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
		
		panel.add(progressBar);
		getContentPane().add(panel);
        
        // Setup timer so that the progress bar resets back to a rotating block
        // after it times out. This indicates to the user that the desired 
        // task is still at work.
        timer = new Timer(10000, new ActionListener() {
            // This one-shot timer switches the bar to indeterminate after 10 seconds without a
            // progress update. Each setCurrentValue restarts it.
            @Override
            public void actionPerformed(ActionEvent e) {
                setIndeterminate(true);
            }
        });
        timer.setRepeats(false);
	}
	
	/**
     * Start the background worker thread.
     */
    private void startAction() {
        // A new worker is created on every call, because a SwingWorker runs only once.
        worker = new SwingWorker() {

            @Override
            protected Object doInBackground() throws Exception {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            
                return doWork();
            }
        
            // done() runs on the event thread after doWork returns, whether or not the callable
            // failed.
            @Override
            protected void done() {
                // CleanUp and dissmiss dialog.
                
                // Change cursor back to default.
                setCursor(Cursor.getDefaultCursor());
                
                // Drop the reference to the finished worker.
                worker = null;
                
                // Dismiss dialog.
                setVisible(false);
            }
        };
        worker.execute();
    }

    /**
     * Perform the work defined by the workCall object.
     */
    private Object doWork() 
    {
        // Progress restarts at 0 for each run, which also starts the inactivity timer.
        try {
            // Reset the progress.
            setCurrentValue(0);
             
            // A null callable does no work, and the dialog simply closes.
            if (workCall!=null) {
                workCall.call();
            }
        } catch (OutOfMemoryError e) {
            // Out of memory is reported with its own message. Any other throwable is also caught,
            // so the timer still stops and done() still dismisses the dialog.
            setVisible(false);
            ErrorHandler.handleError(e,Res.get("ViewHResImageDlg.OutOfMemory"));
        }
        catch (Throwable t) {
            setVisible(false);
            ErrorHandler.handleError(t);
        }
        // Stopping the timer prevents it from switching the bar to indeterminate after the work
        // has ended.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                timer.stop();
                progressBar.setIndeterminate(false);
            }
        });
        return null;
    }
	
	////////////////////////////////////////////////////////////
	//
	/** Progress dialog interface */
	//
	////////////////////////////////////////////////////////////
	
    /**
     * Display text output (unused).
     * @param text - the text to display.
    */
	public synchronized void echoOutput(String text) {
		
	}
	
	/**
     * Get the current progress value.
     */
	public synchronized int getCurrentValue() {
        return progressBar.getValue();
	}
	
	/**
     * Get the overall progress value.
     * Not used. Return -1.
     */
    public synchronized int getOverallValue() {
        // -1 marks the overall progress as unused.
        return -1;
    }
    
    public synchronized int getCurrentMaximum() {
        return progressBar.getMaximum();
    }
    
    /**
     * Set the current maximum value.
     */
    public synchronized void setCurrentMaximum(final int max) {
       // Updates are posted to the event thread because callers run on the worker thread.
       SwingUtilities.invokeLater(new Runnable() {
           public void run() {
               progressBar.setMaximum(max);
           }
       });
    }
    
    /**
     * Get the overall maximum value used 
     * when there are two progress bars on the dialog.
     * Not used. Return -1.
     */
    public int getOverallMaximum() {
        return -1;
    }
    
    /**
     * Set the overall maximum value.
     * Not used.
     */
    public void setOverallMaximum(final int max) {
    }
    
    /**
     * Set the current thread label (unused). 
     */
    public synchronized void setCurrentLabel(String text)
    {
        
    }
    
    /**
     * Set the current operation thread label 
     * and operation thread label prefix(unused).
     */
    public void setCurrentLabel(final String label,final String prefix)
    {
        
    }
    
    /**
     * Set the overall label and label prefix (unused).
     */
    public void setOverallLabel(final String label,final String prefix)
    {
        
    }
    
    /**
     * Set the overall thread progress value (unused). 
     */
    public synchronized void setOverallValue(int value)
    {
    }
    
    /** 
     * Set the current thread progress value.
    */
    public synchronized void setCurrentValue(final int value)
	{

        // Each value update also restarts the inactivity timer and returns the bar to determinate
        // mode.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                progressBar.setIndeterminate(false);
                progressBar.setValue(value);
                // Reset timer to indicate some work has been completed.
                timer.restart();
            }
         });
	}
    
    /**
     * Return the progress dialog.
    */
    public JDialog getJDialog() {
        return this;
    }
    
    /**
     * Set the progress to indeterminate (rolling block). 
     */
    public void setIndeterminate(final boolean indeterminate) {
       SwingUtilities.invokeLater(new Runnable() {
           public void run() {
               progressBar.setIndeterminate(indeterminate);
           } 
        });
    }
    
    /**
     * Add a process cancel listener (unused). 
     */
    public void addCancelListener(final CancelListener cancelListener) {
    }
    
    /**
     * Remove a process cancel listener (unused). 
     */
    public void removeCancelListener(final CancelListener cancelListener) {
    }
    
    /**
     * Sets the process  (unused). 
     */
    public void setProcess(final Process pProcess) {
    }
    
    /**
     * Return the process  (unused). 
     */
    public Process getProcess() {
        return null;
    }

    /**
     * Return if this process if canceled (always false). 
     */
    public boolean isCanceled() {
        // Cancelling is not supported, so no cancel request is ever reported.
        return false;
    }

    /**
     * Cancel the current process (unused). 
     */
    public void cancel() {
    }
    
    /**
     * Enable the process cancel button (unused). 
     */
    public void enableCancel(final boolean value) {
    }
   
}
