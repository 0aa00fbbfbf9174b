/*
 * Shows a modal progress dialog while a background worker walks a project's component tree
 * depth-first, validating each enabled component and collecting the log messages it returns.
 * centerScreen starts the worker before showing the dialog, and the worker's finished callback
 * hides it again. After the walk, doWork builds an HTML report from the messages and from the
 * fonts listed in TextObject.fintsUsed, then opens a PrintHtmlDialog as setFinishOptions directs.
 * doWork reads project and count, which only the two-argument constructor sets.
 */
package com.gallarel.util;

import com.gallarel.dlog.PrintHtmlDialog;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.TextObject;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class AutoAnalyzer extends JDialog {
	private Project project = null;
	private int count = 0;
	private int index;
	private JProgressBar jProgressBar1 = new JProgressBar();
	private List<LogMessage> messages = new ArrayList<LogMessage>();
	private java.awt.Frame pFrame;
	/**
	 * Becomes true once any collected message has required fixes; no code here resets it to false.
	 */
	public boolean hasRequiredFixes = false;
	private boolean onlyShowIfFixesRequired = false;
	private boolean allowContinueAnyway = false;
	private boolean setupButDontShowResults = false;
	/**
	 * True from construction until doWork has finished building the report.
	 */
	public boolean isWorking;
	public PrintHtmlDialog resultsDialog;
	private SwingWorker worker;

	//Construct the dialog
	public AutoAnalyzer(Frame parent) {
		super(parent);
		pFrame = parent;
		isWorking = true;
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//Construct the dialog for a project
	public AutoAnalyzer(Frame parent, Project project) {
		this(parent);
		this.project=project;;
		// Used as the progress bar maximum in doWork.
		count = Utility.countEnabledComponents(project);
	}

	public void centerScreen() {
		setLocationRelativeTo( pFrame );
		// The worker must start first, because setVisible on this modal dialog blocks until
		// finished hides it.
		startAction();
		super.setVisible(true);
	}

	/**
	 * Stored for doWork, which uses them only after the whole tree has been validated.
	 */
	public void setFinishOptions(boolean showOnlyIfRequiredFixes, boolean showContinueAnywayButton, boolean setupButDontShow) {
		onlyShowIfFixesRequired=showOnlyIfRequiredFixes;
		allowContinueAnyway=showContinueAnywayButton;
		setupButDontShowResults = setupButDontShow;
	}
	 public synchronized void startAction() {
		  worker = new SwingWorker() {
		    public Object construct() { 
		    	pFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		  	  return doWork();
		    } //required

		    //Called on the event dispatching thread (not on the worker thread)
		    //after the construct method has returned. 
		    @Override
				public void finished() {
		    	setCursor(Cursor.getDefaultCursor());
		    	pFrame.setCursor(Cursor.getDefaultCursor());
		      	worker = null;
		      	setVisible(false);
		    } //optional
		  };
		  worker.start();
		}

	private Object doWork() {

		final String reportTitle="AutoAnalyzer.reportTitle";
		final String fixesNotRequired = "AutoAnalyzer.noFixes";
		final String fixesRequired = "AutoAnalyzer.review";
		final String reviewFinalInstructions = "AutoAnalyzer.final.instructions";

		StringBuilder mText = new StringBuilder("");

		jProgressBar1.setMaximum(count);

		index = 1;
		// fintsUsed is a static list; it is cleared before the walk and read after it to build the
		// report's font line.
		TextObject.fintsUsed.clear();
		//start recursive processing
		processPageComponent(project);

		mText.append(Res.get(reportTitle));
		mText.append("<body>");
		if (!hasRequiredFixes) {
			mText.append(Res.get(fixesNotRequired));
		}
		// The message section appears whenever any message exists, even when none of them requires
		// fixes.
		if (messages.size()>0) {
			mText.append(Res.get(fixesRequired));
			for (int i=0; i<messages.size(); i++) {
				LogMessage lm = messages.get(i);
				mText.append(lm.toHtml());
			}
	  }
		if (hasRequiredFixes) {
			mText.append(Res.get(reviewFinalInstructions));
			mText.append("<br>");
		}
	  // Joins the fonts with commas; for fonts A, B, C the loop appends "A, B, C".
	  if (TextObject.fintsUsed.size()>0) {
	  	int n = TextObject.fintsUsed.size();
			mText.append(Res.get("AutoAnalyzer.fonts"));
			mText.append(TextObject.fintsUsed.get(0).toString());
	  	for (int i=1; i<n; i++) {
				mText.append(", ");
				mText.append(TextObject.fintsUsed.get(i).toString());
	    }
	  }
		mText.append("</body></html>");
		// With onlyShowIfFixesRequired set and no required fixes, no results dialog is created and
		// resultsDialog stays null.
		if (!onlyShowIfFixesRequired || hasRequiredFixes) {
			resultsDialog = new PrintHtmlDialog(pFrame);
			if (allowContinueAnyway) resultsDialog.showContinueAnywayOption();
			resultsDialog.setHtmlText(mText.toString());
			resultsDialog.setTitle(Res.get("AutoAnalyzer.dialogTitle"));
			// With setupButDontShowResults set, the dialog is configured but left hidden for the
			// caller to show.
			if (!setupButDontShowResults) {
				((AppFrame)Builder.mainDialog).showLayersPanel();
				resultsDialog.centerScreen();
			}
		}
		isWorking=false;
		return null;
	}

	private void processPageComponent(ProjectComponent pComp) {
		// A disabled component is neither validated nor descended into, so its whole subtree is
		// skipped.
		if (pComp.isEnabled()) {
			List<ProjectComponent> list = pComp.getSubComponents();
			Iterator<ProjectComponent> i = list.iterator();
			ProjectComponent subComp;
			try {
				LogMessage lm = pComp.validate();
				if (lm != null) {
					messages.add(lm);
					if (lm.hasRequired())
						hasRequiredFixes = true;
				}
				// index starts at 1 and is incremented before each update, so the first validated
				// component sets the bar to 2.
				index++;
				updateStatus(index);
				// The 10 ms pause runs once per validated component; if it is interrupted, the
				// exception is swallowed and the walk continues.
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
			while (i.hasNext()) {
				subComp = i.next();
				processPageComponent(subComp);
			}
		}
	}

	public void updateStatus(final int value) {
	// First create a Runnable..
	   Runnable doSetProgressBarValue = new Runnable() {
	      public void run() { 
	         jProgressBar1.setValue(value);
	      }
	   };
	
	// Then ask the Swing Event Thread to run it for us
	   try {
	      // invokeAndWait blocks the worker until the event thread has set the value, so updates
	      // arrive in traversal order.
	      SwingUtilities.invokeAndWait(doSetProgressBarValue);
	   } catch (Exception e) {} // ignore exceptions
	}
	
	//Component initialization
	private void jbInit() throws Exception  {
		// A null layout means each child is placed only by the bounds set below.
		this.getContentPane().setLayout(null);
		this.setSize(new Dimension(328, 101));
		this.setModal(true);
		this.setResizable(false);
		this.setTitle(Res.get("AutoAnalyzer.progressTitle"));
		// The user cannot close the progress dialog; only the worker's finished callback hides it.
		this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		JLabel jLabel1 = new JLabel();
		jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel1.setText(Res.get("AutoAnalyzer.progressText"));
		jLabel1.setBounds(new Rectangle(21, 0, 284, 38));
		jProgressBar1.setBounds(new Rectangle(37, 31, 258, 20));
		JLabel jLabel2 = new JLabel();
		jLabel2.setBounds(new Rectangle(97, 54, 119, 22));
		this.getContentPane().add(jLabel1);
		this.getContentPane().add(jProgressBar1);
		this.getContentPane().add(jLabel2, null);

	}
}
