/*
 * Checks the trial and feature flags before exporting the current project as an iPod movie, then
 * runs a four-page wizard (welcome, movie options, export location, summary) in a dialog. The
 * action is also the wizard's result receiver: finished stores the collected map in wizardData and
 * hides the dialog, and cancelled clears it. doAction reads wizardData once setVisible(true)
 * returns. When data is present it starts a MovieWorker, which renders the movie in the background
 * behind a cancellable ProgressDialog and reports the output folder when done. The cancel flag is
 * shared by the worker's listeners and both of its logic methods.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.CancelEvent;
import com.gallarel.dlog.CancelListener;
import com.gallarel.dlog.DialogHeaderPanel;
import com.gallarel.dlog.ProgressDialog;
import com.gallarel.dlog.wizard.BookSummary;
import com.gallarel.dlog.wizard.ExportLocation;
import com.gallarel.dlog.wizard.MovieOptions;
import com.gallarel.dlog.wizard.SRWizardPage;
import com.gallarel.dlog.wizard.WizardWelcome;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.licensing.ProductKey;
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
import java.util.Set;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXLabel;
import org.netbeans.api.wizard.WizardResultReceiver;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;

/**
 * Provides the Action implementation for the iPod Movie Wizard.
 */
public class IPodWizardAction extends ApplicationAction implements WizardResultReceiver {
    /**
     * Loaded once in the constructor; any of these can stay null if icon injection throws, because
     * the error is only logged.
     */
    private ImageIcon smallIcon;
    private ImageIcon movieIcon;
    private ImageIcon movieSuccessIcon;

    //holds the values entered into the wizard dialog
    protected Map wizardData;
    //the wizard dialog
    protected JDialog dialog;

    public IPodWizardAction() {
        this("iPod Movie Export Wizard");
    }

    public IPodWizardAction(String pName) {
        super(pName);
        // Setup components
        try {
            // Icons are injected in order, so a throw here also leaves each later icon unset.
            this.smallIcon = Utility.injectIcon("MB_shareIpod");
            this.movieIcon = Utility.injectIcon("Header_movie");
            this.movieSuccessIcon = Utility.injectIcon("DLG_movieSuccess");
        } catch (Throwable t) {
            ErrorHandler.logError(t);
        }
        this.putValue(Action.SMALL_ICON, smallIcon);
    }

    public void doWithinAction(JDialog dialog) {
        //hook for subclasses to adjust the dialog before it is shown
    }

    /**
     * Returns 0 when the wizard ran, was skipped, or the registration prompt was shown instead;
     * returns -1 when movie output is disabled or the media tools are missing.
     */
    @Override
    public int doAction() {
        //disallow movie output from Trial release unless Feature is specifically enabled
        if ((Builder.getRunMode() == ProductKey.APP_TYPES.TRIAL) && FeatureMap.getInstance().get("LimitedTrial")) {
            // A trial build with LimitedTrial set only gets the registration flow; no wizard is
            // shown.
            Builder.mainDialog.getCommander().doRegister();
            return 0;
        } else {
            boolean bEnableMovieOutput = FeatureMap.getInstance().get("EnableiPodOutput");

            if (!bEnableMovieOutput) {
                JOptionPane.showMessageDialog(Builder.mainDialog.getFrame(),
                                              MessageFormat.format(Res.get("NoMoviesFromTrialMsg"), new Object[]{Res.get("AppName"), Res.get("VisitWebsite")}), Res.get("AppName"),
                                              JOptionPane.PLAIN_MESSAGE, movieIcon);
                return -1;
            } else {
                // Rendering depends on external executables; without them the user may open the
                // download page, and the action always aborts with -1.
                if (!RenderMovie.haveExternalCodeFiles()) {
                    logger.debug("Movie rendering executables were not found.");
                    JXLabel msg = Utility.getWrappedLabel(MessageFormat.format(Res.get("MediaToolsNeeded.msg"), new Object[]{Res.get("MediaToolsNeeded.ipod"),
                                                              Res.get("AppName")}), 450);
                    int ret = JOptionPane.showOptionDialog(Builder.mainDialog.getFrame(), msg, Res.get("MediaToolsNeeded.title"), JOptionPane.OK_CANCEL_OPTION,
                                                           JOptionPane.DEFAULT_OPTION, null, null, null);

                    if (ret == JOptionPane.OK_OPTION) {
                        //open the download URL
                        WebApp.launchWebPage(Res.get("MediaToolsNeeded.url"));
                    }

                    return -1;
                }

                // The wizard only runs when isProjectSaved returns true; otherwise doAction falls
                // through and returns 0.
                if (JpegWizardAction.isProjectSaved()) {
                    //save the page button image if the project has changes
                    if (Builder.mainDialog.getCommander().projectDirty) {
                        Builder.mainDialog.getPageTable().savePageButtonImage();
                    }

                    Wizard wizard = createWizard();

                    //make and show the dialog
                    dialog = BookWizardAction.createDialog(wizard, this);
                    // The title is the action NAME, which is the name passed to the constructor.
                    dialog.setTitle((String)getValue(Action.NAME));
                    doWithinAction(dialog);
                    dialog.setVisible(true);

                    // A null map means the wizard was cancelled through cancelled(), so nothing is
                    // rendered.
                    if (wizardData != null) {
                        if (logger.isDebugEnabled()) {
                            Set keys = wizardData.keySet();
                            Iterator iter = keys.iterator();

                            while (iter.hasNext()) {
                                String key = (String)iter.next();
                                Object value = wizardData.get(key);
                                logger.debug("Key: " + key + " = " + value);
                            }
                        }

                        //render the movie in the background
                        final MovieWorker worker = new MovieWorker(Builder.mainDialog.getFrame(), wizardData);
                        // Rendering continues on the worker after this method returns; the wizard
                        // dialog is disposed right after the worker starts, without waiting for
                        // it.
                        worker.start();
                    }

                    dialog.dispose();
                }
            }

            return 0;
        }
    }

    /**
     * The wizard passes its collected values as a Map; hiding the dialog lets doAction continue
     * past setVisible(true).
     */
    public void finished(Object o) {
        wizardData = (Map)o;
        this.dialog.setVisible(false);
    }

    public void cancelled(Map m) {
        wizardData = null;
        this.dialog.setVisible(false);
    }

    public Wizard createWizard() {
        String message = Res.get("dialog.share.option.iPod.description");
        BufferedImage ghostImage = null;

        try {
            ghostImage = Utility.injectImage("DLG_iPodWelcome");
        } catch (Exception e) {
        }

        SRWizardPage welcome = new WizardWelcome(ghostImage, message);

        Wizard wiz =
            WizardPage.createWizard(new SRWizardPage[] { welcome, new MovieOptions(true),
                                                         new ExportLocation(ExportJpegImagesWorker.ExportType.MOVIE), new BookSummary(ExportJpegImagesWorker.ExportType.MOVIE) });

        return wiz;
    }

    /**
     * Renders and exports one movie per instance; canceled is set by the progress dialog's cancel
     * button, and success is set only after the export call returns.
     */
    private class MovieWorker extends SwingWorkerVariant {
        /**
         * The wizard values for this run. Duration is read from the outer wizardData and the
         * output folder from this map, which are the same object when the worker is started from
         * doAction.
         */
        private Map map;
        private ProgressDialog progressDialog;
        private boolean canceled;
        private boolean success;

        public MovieWorker(Component component, Map pMap) {
            super(component);
            map = pMap;
        }

        protected void doNonUILogic() throws RuntimeException {
            AppCommander commander = Builder.mainDialog.getCommander();
            DialogHeaderPanel header = new DialogHeaderPanel(Res.get("MakeiPodMovie.Header.Title"),
                                                             MessageFormat.format(Res.get("MakeMovie.Header.Working"), new Object[]{Res.get("AppName")}), movieIcon);
            //show the progressDialog
            progressDialog = new ProgressDialog(Builder.mainDialog.getFrame(), Res.get("AppName"), header, false);
            // Re-shows the progress dialog whenever it is hidden while the work is still running,
            // so only a cancel lets it stay closed.
            progressDialog.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentHidden(ComponentEvent e) {
                    //keep the dialog showing until the work is canceled
                    if (!canceled) {
                        progressDialog.setVisible(true);
                    }
                }
            });
            progressDialog.addCancelListener(new CancelListener() {
                public void cancelRequest(CancelEvent ce) {
                    //flagging cancel for the swing thread
                    canceled = true;
                    // The flag is set before the interrupt so the catch block and later checks
                    // treat any resulting exception as a cancel rather than an error.
                    interrupt();
                }
            });

            //show the progress dialog on the AWT EDT
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    progressDialog.setVisible(true);
                }
            });

            //set the right duration
            String wait = (String)wizardData.get("waitMovieCombo");
            // Keeps the text before the first space, so "7 seconds" becomes "7"; a value with no
            // space makes substring throw.
            wait = wait.substring(0, wait.indexOf(' '));

            // Continuing the example: 7 is scaled to 7000 milliseconds.
            int requestedDuration = Integer.valueOf(wait).intValue();
            requestedDuration *= 1000;
            //default Duration
            int defaultDuration = 5000;
            // The default is 5000 ms unless the project already stores a slide duration.
            if (commander.project.getPropertyValue("preview.SlideDuration") != null) {
                defaultDuration = commander.project.getPropertyValueInt("preview.SlideDuration");
            }

            // The property is written, and the project marked dirty, only on a change; for example
            // 7000 against 5000 is written, while 5000 with no stored property leaves the project
            // untouched.
            if (requestedDuration != defaultDuration) {
                //set the project property
                commander.project.setPropertyValueInt("preview.SlideDuration", requestedDuration);
                //set the project dirty bit
                Builder.mainDialog.setProjectDirty();
            }

            RenderMovie renderer = new RenderMovie(commander.project, progressDialog);
            // The movie is built into the first half of the overall bar and saved by three quarters;
            // the export takes the rest.
            try {
            	renderer.buildProjectMovie(50, 75);
            } catch (Exception e) {
            	// Exceptions raised after a cancel are expected and are not reported.
            	if (!canceled)
            		ErrorHandler.handleError(e);
            }

            //test if we are canceled
            if (canceled) {
                return;
            }

            // A null movie file leaves success false, so no success message is shown.
            File movieFile = renderer.getMovieFile();

            if (movieFile != null) {
                File outputFile = (File)map.get("OutputDir");
                // The export drives the overall bar from where the build left it up to 100.
                renderer.exportMovie(movieFile, outputFile.getAbsolutePath(), MovieWizardAction.MOVIE_TYPE.IPOD, 100);

                progressDialog.setOverallValue(100);
                progressDialog.setCurrentValue(100);

                logger.debug("Done building movie");

                success = true;
            }
        }

        /**
         * Shows the success message with the output path only when the run finished without a
         * cancel; the progress dialog is hidden and disposed in every case.
         */
        protected void doUIUpdateLogic() throws RuntimeException {
            if (!canceled) {
                if (success) {
                    File file = (File)wizardData.get("OutputDir");
                    JOptionPane.showMessageDialog(progressDialog,
                                                  Res.get("MovieSuccess") + "\n" + file.getAbsolutePath(),
                                                  Res.get("MovieSuccessTitle"), JOptionPane.INFORMATION_MESSAGE, movieSuccessIcon);
                }
            }

            progressDialog.setVisible(false);
            progressDialog.dispose();
        }
    }
}
