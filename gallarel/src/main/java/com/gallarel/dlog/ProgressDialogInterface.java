/*
 * Declares what a long-running task uses to drive a progress window: two bars with values, maxima
 * and labels, a text log, an indeterminate mode, cancel listeners, a cancel flag, a process slot,
 * and showing or disposing the window. ProgressDialog implements it, so callers can depend on this
 * type rather than on the Swing class.
 */
package com.gallarel.dlog;

import javax.swing.JDialog;

/**
 * 
 * Provides a dialog for showing progress to a UI user
 * 
 */
public interface ProgressDialogInterface {
	

	public void echoOutput(String s);
	
	public void setCurrentValue(int value);
	
	public void setOverallValue(int value);
	
	public void setCurrentLabel(String text);
	
	public void setCurrentLabel(String text, String prefix);
	
	public void setOverallLabel(String text, String prefix);
	
	public int getCurrentValue();
	
	public int getOverallValue();
	
	public int getCurrentMaximum();
	
	public void setCurrentMaximum(int max);
	
	public int getOverallMaximum();
	
	public void setOverallMaximum(int max);
	
	public JDialog getJDialog();
	
	public void setIndeterminate(boolean indeterminate);
	
	public void addCancelListener(CancelListener cancelListener);

	public void removeCancelListener(CancelListener cancelListener);

	public void setProcess(Process pProcess);

	public Process getProcess();

    /**
     * Tasks poll this to stop their work after a cancel.
     */
    public boolean isCanceled();

    public void enableCancel(boolean enable);
	
	/**
	 * This and dispose match java.awt.Dialog's methods, so a Swing dialog that implements the
	 * interface meets them through inheritance.
	 */
	public void setVisible(boolean visible);
	
	public void dispose();
	
	public void cancel();
}
