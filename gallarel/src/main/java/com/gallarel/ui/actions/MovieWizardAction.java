/*
 * Checks that movie output is enabled and that the external rendering executables exist, and
 * returns CLOSED_OPTION with a message if either check fails. Otherwise it runs a four-page wizard
 * in a dialog and, if the wizard finishes, hands the answers to a MovieWorker that renders and
 * exports the movie with a progress dialog. The wizard's finished and cancelled callbacks store
 * the result in wizardData and hide the dialog, and doAction reads wizardData once
 * setVisible(true) returns. The worker takes the slide duration and movie type from that map,
 * builds the movie, exports it to the chosen directory and reports success.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.CancelEvent;
import com.gallarel.dlog.CancelListener;
import com.gallarel.dlog.DialogHeaderPanel;
import com.gallarel.dlog.ProgressDialog;
import com.gallarel.dlog.wizard.BookSummary;
import com.gallarel.dlog.wizard.ExportLocation;
import com.gallarel.dlog.wizard.MovieOptions;
import com.gallarel.dlog.wizard.WizardWelcome;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.renderer.ExportJpegImagesWorker;
import com.gallarel.renderer.RenderMovie;
import com.gallarel.renderer.WebApp;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;
import com.gallarel.util.Utility;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXLabel;
import org.netbeans.api.wizard.WizardResultReceiver;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;

@SuppressWarnings("serial")
public class MovieWizardAction extends ApplicationAction implements WizardResultReceiver {
	/**
	 * Set in the constructor; all three share one try, so if one load throws, the icons after it
	 * stay null and the failure is only logged.
	 */
	private ImageIcon smallIcon;
	private ImageIcon movieIcon;
	private ImageIcon movieSuccessIcon;
	/**
	 * Holds the wizard's answers after finished, and null after cancelled; doAction starts a
	 * worker only when it is non-null.
	 */
	protected Map<?,?> wizardData;
	/**
	 * Kept in a field so the finished and cancelled callbacks can hide the same dialog that
	 * doAction showed.
	 */
	protected JDialog dialog;
	
	/**
	 * MovieWorker picks one of these from the wizard's radio-button keys and passes it to
	 * exportMovie.
	 */
	public static enum MOVIE_TYPE {HD, DV, COMPUTER, WEB, IPOD};

	public MovieWizardAction() {
		this("Movie Export Wizard");
	}
	
	public MovieWizardAction(String pName) {
		super(pName);
		
		try {
			smallIcon = Utility.injectIcon("MB_shareMovie");
			movieIcon = Utility.injectIcon("Header_movie");
			movieSuccessIcon = Utility.injectIcon("DLG_movieSuccess");
		}
		catch (Throwable e) {
			ErrorHandler.logError(e);
		}
		
		putValue(Action.SMALL_ICON, smallIcon);
	}
	
	// Can be overridden to do something within this action before the various dialogs are shown
	public void doWithinAction(JDialog dialog) {
	}

	/**
	 * Returns CLOSED_OPTION only when the feature flag or codec check stops it; it still returns
	 * OK_OPTION when the project is not saved or the wizard is cancelled.
	 */
	public int doAction() {
		boolean bEnableMovieOutput = FeatureMap.getInstance().get("EnableMovieOutput");	
		if (bEnableMovieOutput == false) {
			JOptionPane.showMessageDialog(Builder.mainDialog.getFrame(), 
					MessageFormat.format(Res.get("NoMoviesFromTrialMsg"), 
					Res.get("AppName"), Res.get("VisitWebsite")),  
					Res.get("AppName"), JOptionPane.PLAIN_MESSAGE, movieIcon);
			return JOptionPane.CLOSED_OPTION;
		}
		
		boolean bHaveCodecs = RenderMovie.haveExternalCodeFiles();
		if (bHaveCodecs == false) {
			logger.debug("Movie rendering executables were not found.");
			JXLabel msg = Utility.getWrappedLabel(
					MessageFormat.format(Res.get("MediaToolsNeeded.msg"), 
					Res.get("MediaToolsNeeded.movie"), Res.get("AppName")), 450);
			
			int ret = JOptionPane.showOptionDialog(Builder.mainDialog.getFrame(),
					msg, Res.get("MediaToolsNeeded.title"),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.DEFAULT_OPTION,
					null, null, null);
		
			// Only the OK button opens the download page; cancel or closing the dialog just
			// returns.
			if (ret == JOptionPane.OK_OPTION)
				WebApp.launchWebPage(Res.get("MediaToolsNeeded.url"));
			
			return JOptionPane.CLOSED_OPTION;
		}
		
		// When isProjectSaved is false, no wizard is shown and nothing is rendered, but OK_OPTION
		// is still returned.
		if (JpegWizardAction.isProjectSaved()) {
			AppCommander commander = Builder.mainDialog.getCommander();
			if (commander.projectDirty) // save new / changed button page image
				Builder.mainDialog.getPageTable().savePageButtonImage();
			Wizard wizard = createWizard();
			dialog = BookWizardAction.createDialog(wizard, this);
			dialog.setTitle((String)getValue(NAME));
			doWithinAction(dialog);
			dialog.setVisible(true);

			// Null here means the wizard was cancelled, because cancelled clears the field before
			// hiding the dialog.
			if (wizardData != null) {
				// Print the results
				if (logger.isDebugEnabled()) {
					for (Iterator<?> iter = wizardData.keySet().iterator(); iter.hasNext(); ) {   
						Object key = iter.next();
						Object value = wizardData.get(key);
						logger.debug("Key: " + key + " = " + value);
					}
				}
				
				// Generate the movie
				MovieWorker worker = new MovieWorker(Builder.mainDialog.getFrame(), wizardData); 
			    // The worker takes its own reference to the map, so the dialog can be disposed
			    // right after start.
			    worker.start();
			}
			
			dialog.dispose();
		}
    	return JOptionPane.OK_OPTION;
	}
	
	/**
	 * Wizard callback: store the result first, then hide the dialog so doAction sees the data when
	 * it resumes.
	 */
	public void finished(Object data) {
		wizardData = (Map<?,?>)data;
		dialog.setVisible(false);
	}

	/**
	 * Clears any result from an earlier run so doAction does not start a worker for a cancelled
	 * wizard.
	 */
	public void cancelled(Map data) {
		wizardData = null;
		dialog.setVisible(false);
	}

	public Wizard createWizard() {
		String message = Res.get("wizard.movie.welcome");
		BufferedImage ghostImage = null;		
		try { 
			// A failed image load is ignored and the welcome page gets a null image.
			ghostImage = Utility.injectImage("DLG_movieWelcome");
		} catch (Exception e) { }

		WizardWelcome welcome = new WizardWelcome(ghostImage, message);

		// Create the wizard
		Wizard wiz = WizardPage.createWizard (new WizardPage[] {
				welcome, 
				new MovieOptions(),
				new ExportLocation(ExportJpegImagesWorker.ExportType.MOVIE),
				new BookSummary(ExportJpegImagesWorker.ExportType.MOVIE)
		});
		
		return wiz;
	}

	/**
	 * canceled is set by the progress dialog's cancel listener and read by both phases; success is
	 * set only after a full export and decides whether the result message is shown.
	 */
	private class MovieWorker extends SwingWorkerVariant {
		private Map<?,?> map;
		private ProgressDialog progressDialog;
		private boolean canceled;
		private boolean success;

    	public MovieWorker(Component component, Map<?,?> pMap) {
    		super(component);
    		map = pMap;
    	}

		protected void doNonUILogic() throws RuntimeException {
			AppCommander commander = Builder.mainDialog.getCommander();
			DialogHeaderPanel header = new DialogHeaderPanel(Res.get("MakeMovie.Header.Title"), 
					MessageFormat.format(Res.get("MakeMovie.Header.Working"), Res.get("AppName")),
					movieIcon);
			progressDialog = new ProgressDialog(Builder.mainDialog.getFrame(), Res.get("AppName"), header, false);
			// If the progress dialog is hidden while the job has not been cancelled, it is shown
			// again.
			progressDialog.addComponentListener(new ComponentAdapter() {
                public void componentHidden(ComponentEvent e) {
            		if (canceled == false)
            			progressDialog.setVisible(true);
                }
            });
			// The flag is set before interrupt() so that any exception the interrupt causes in the
			// renderer is not reported as an error and the hide listener stops re-showing the
			// dialog.
			progressDialog.addCancelListener(new CancelListener() {
    			public void cancelRequest(CancelEvent ce) {
    				canceled = true;
    				interrupt();
    			}
			});
            // Showing the dialog is queued with invokeLater rather than done directly in this
            // method.
            SwingUtilities.invokeLater(new Runnable() { 
				public void run() {
					progressDialog.setVisible(true);
				} 
			});

            // Example: "5 Seconds" is cut at the first space to "5", parsed to 5, then multiplied
            // to 5000 milliseconds.
            String wait = (String)wizardData.get("waitMovieCombo"); // i.e., "5 Seconds"
			wait = wait.substring(0, wait.indexOf(' '));
			int requestedDuration = Integer.valueOf(wait).intValue();
			requestedDuration *= 1000;

			// Falls back to 5000 ms when the project has no preview.SlideDuration property.
			int defaultDuration = 5000;
            if (commander.project.getPropertyValue("preview.SlideDuration") != null) {
            	defaultDuration = commander.project.getPropertyValueInt("preview.SlideDuration");
			} 

            // Example: choosing "8 Seconds" with a default of 5000 stores 8000 and marks the
            // project dirty; choosing "5 Seconds" changes nothing.
            if (requestedDuration != defaultDuration) {
            	// The photo duration selected in the wizard differs from the default
            	// duration, so replace the default with the selected one
            	commander.project.setPropertyValueInt("preview.SlideDuration", requestedDuration);
            	Builder.mainDialog.setProjectDirty();
            }

            // Render movie file
            MOVIE_TYPE movieType = MOVIE_TYPE.DV;
			// The checks run in order and each true radio overwrites the last, so a later key
			// wins; if none is true the type stays DV.
			Object hdMovie = map.get("movieHDRadio");
			if (hdMovie != null && hdMovie.equals(Boolean.TRUE))
				movieType = MOVIE_TYPE.HD;
			
			Object dvMovie = map.get("movieHighRadio");
			if (dvMovie != null && dvMovie.equals(Boolean.TRUE))
			    movieType = MOVIE_TYPE.DV;
			
			Object medMovie = map.get("movieMediumRadio");
			if (medMovie != null && medMovie.equals(Boolean.TRUE))
				movieType = MOVIE_TYPE.COMPUTER;
			
			Object webMovie = map.get("movieWebRadio");
			if (webMovie != null && webMovie.equals(Boolean.TRUE))
				movieType = MOVIE_TYPE.WEB;
			
			Object iPodMovie = map.get("movieiPodRadio");
			if (iPodMovie != null && iPodMovie.equals(Boolean.TRUE))
				movieType = MOVIE_TYPE.IPOD;
			
            RenderMovie renderer = new RenderMovie(commander.project, progressDialog);
            // The movie is built into the first half of the overall bar and saved by three quarters;
            // the export takes the rest.
            try {
            	renderer.buildProjectMovie(50, 75);
            } catch (Exception e) {
            	// Errors after a cancel are expected from the interrupt and are not shown.
            	if (!canceled)
            		ErrorHandler.handleError(e);
            }

			// A cancelled job returns with success false, so the UI phase only closes the progress
			// dialog.
			if (canceled)
				return;
			
			File movieFile = renderer.getMovieFile();
			// With no movie file nothing is exported and success stays false, so no result message
			// appears.
			if (movieFile != null) {
				File outputFile = (File)map.get("OutputDir");

				renderer.exportMovie(movieFile, 
						outputFile.getAbsolutePath(), movieType, 100);

				// Both bars are set to full after the export returns.
				progressDialog.setOverallValue(100);
				progressDialog.setCurrentValue(100);
				logger.debug("Done building movie");
				success = true;
			}
		}

		/**
		 * Shows the result message only for a completed, uncancelled job, then hides and disposes
		 * the progress dialog in every case.
		 */
		protected void doUIUpdateLogic() throws RuntimeException {
			if (canceled == false && success == true) {
				// Reads OutputDir from the outer wizardData field, not from the worker's own map.
				File file = (File)wizardData.get("OutputDir");
				JOptionPane.showMessageDialog(progressDialog, Res.get("MovieSuccess")
						+ "\n" + file.getAbsolutePath(),  Res.get("MovieSuccessTitle"),
						JOptionPane.INFORMATION_MESSAGE, movieSuccessIcon);
			}

            progressDialog.setVisible(false);
			progressDialog.dispose(); // make progressDialog disappear
		}
	}
}
