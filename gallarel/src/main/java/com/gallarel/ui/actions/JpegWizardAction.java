/*
 * Runs the plain JPEG export and holds the helpers the other wizard actions reuse: the font and
 * project check, the save prompt, the quality-to-compression conversion and the shared wizard
 * sidebar image. doAction sends trial users who have the limited feature to registration. Everyone
 * else goes through the checks and the wizard, and on finish the settings map is completed and an
 * ExportJpegImagesWorker is started. finished and cancelled hide the dialog and set or clear
 * wizardData, which doAction reads once setVisible returns and clears after starting the worker.
 * The resource injection in the constructor must run before setSidebarImage, because that method
 * needs leftPanelSize.
 */
package com.gallarel.ui.actions;

import com.blogofbug.utility.ImageUtilities;
import com.gallarel.dlog.wizard.BookSummary;
import com.gallarel.dlog.wizard.ExportLocation;
import com.gallarel.dlog.wizard.JpegOptions;
import com.gallarel.dlog.wizard.JpegQuality;
import com.gallarel.dlog.wizard.PageChooser;
import com.gallarel.dlog.wizard.SRWizardPage;
import com.gallarel.dlog.wizard.WizardWelcome;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.framework.LookAndFeelInterface;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.licensing.ProductKey;
import com.gallarel.model.Project;
import com.gallarel.renderer.ExportJpegImagesWorker;
import com.gallarel.renderer.ValidateProjectFile;
import com.gallarel.util.AutoAnalyzer;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.JXPanel;
import org.netbeans.api.wizard.WizardResultReceiver;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;

public class JpegWizardAction extends ApplicationAction implements WizardResultReceiver {

    /**
     * Filled by the resource injector from this key; setSidebarImage uses it as the size of the
     * rendered sidebar.
     */
    @InjectedResource(key="ExportWizard.leftPanelSize")
    protected Dimension leftPanelSize;

    protected ImageIcon largeIcon;
    protected ImageIcon largeIconPressed;
    protected ImageIcon largeIconRollover;
    protected ImageIcon smallIcon;
    protected ImageIcon extraLargeIcon;
    protected ImageIcon extraLargeIconPressed;
    protected ImageIcon extraLargeIconRollover;

    /**
     * Result of the last finished wizard; doAction sets it back to null after starting the worker.
     */
    protected Map<String,Object> wizardData;
    protected JDialog          dialog;

    public JpegWizardAction() {
        this(Res.get("Item_Share_Jpeg"));
    }

    public JpegWizardAction(String pName) {
        super( pName );
        // Must come first, because it sets leftPanelSize and the icons that the lines below read.
        injectResources();

        // The sidebar image lives in UIManager and is shared by the wizards, so it is built only
        // when no earlier action has stored one.
        if ( UIManager.get("wizard.sidebar.image") == null) {
            // Need to build the side image if one was not previously created
            setSidebarImage();
        }

        putValue(Action.SHORT_DESCRIPTION, Res.get("TT_export"));

        // Each icon is registered only if it loaded, so a missing image leaves that key unset
        // instead of storing null.
        if (smallIcon != null) {
            putValue( AbstractAction.SMALL_ICON, smallIcon);
        }
        if (largeIcon != null) {
            putValue( Action.LARGE_ICON_KEY, largeIcon);
        }

        if (largeIconPressed != null) {
            putValue( "PressedIconKey", largeIconPressed);
        }
        if (largeIconRollover != null) {
            putValue( "RolloverIconKey", largeIconRollover);
        }

        if (extraLargeIcon != null) {
            putValue( "ExtraLargeIconKey", extraLargeIcon );
        }

        if (extraLargeIconPressed != null) {
            putValue( "ExtraLargeIconKeyPressed", extraLargeIconPressed );
        }
        if (extraLargeIconRollover != null) {
            putValue( "ExtraLargeIconKeyRollover", extraLargeIconRollover );
        }

    }

    private void injectResources() {
        // Injects annotated fields such as leftPanelSize before the icons are loaded.
        org.jdesktop.fuse.ResourceInjector.get().inject(true, this);
        // The first icon that fails skips the rest of the list, leaving those icons null; the
        // error goes to the shared handler and construction continues.
        try {

            smallIcon = Utility.injectIcon("MB_jpg");
            largeIcon = Utility.injectIcon("TB_export");
            largeIconPressed = Utility.injectIcon("TB_exportPressed");
            largeIconRollover = Utility.injectIcon("TB_exportRollover");
            extraLargeIcon = Utility.injectIcon("CP_shareJpeg");
            extraLargeIconPressed = Utility.injectIcon("CP_shareJpegPressed");
            extraLargeIconRollover = Utility.injectIcon("CP_shareJpegRollover");

        } catch (Exception ex) {
            ErrorHandler.handleError(ex);
        }
    }

    /**
     * Empty hook called after the dialog is built and before it is shown.
     */
    public void doWithinAction(JDialog dialog) {
    }

    public int doAction() {

        // Trial builds with the LimitedTrial feature go to registration instead of the wizard, and
        // no export runs on that path.
        if ( Builder.getRunMode() == ProductKey.APP_TYPES.TRIAL
             && FeatureMap.getInstance().get("LimitedTrial")) {
            Builder.mainDialog.getCommander().doRegister();

        } else if(JpegWizardAction.checkForMissingFonts() == false) {
            return 0;
        } else {
              if (Builder.mainDialog.getCommander().projectDirty) {
                // Before we compile force the thumbnail to save
                Builder.mainDialog.getPageTable().savePageButtonImage();
              }

              if(JpegWizardAction.isProjectSaved() == false) {
                  return 0;
              }

              final Wizard wiz = createWizard();
              // Uses BookWizardAction's createDialog with no preset settings; this instance
              // receives the finished and cancelled callbacks.
              dialog = BookWizardAction.createDialog( wiz, this);
              doWithinAction(dialog);
              dialog.setVisible(true);

              // Kick off the jpeg exporter
              if ( wizardData != null ) {
                  // Reached only after finished stored a result; a cancel leaves wizardData null,
                  // so only the dialog is disposed.
                  JFrame frame = Builder.mainDialog.getFrame();
                  File output = (File) wizardData.get("OutputDir");
                  // A missing output folder is created before the worker starts.
                  if (output.exists() == false ) {
                      logger.debug("Creating jpeg output dir: "+output.getAbsolutePath());
                      output.mkdirs();
                  }

                  // JPEG exports are not zipped; no resolution or URL is set here, unlike the
                  // journal export.
                  wizardData.put("zip", false);
                  wizardData.put("ExportType", ExportJpegImagesWorker.ExportType.JPEG);
                  // The compression is derived from "Quality", which is then removed so only the 0
                  // to 1 factor goes to the worker; for example, a quality of 90 becomes 0.9f.
                  wizardData.put("Compression", getCompression(wizardData));
                  wizardData.put("PageOrder", getPageNumbers(wizardData));
                  wizardData.remove("Quality");

                  if (logger.isDebugEnabled()) {
                      Set<String> keys = wizardData.keySet();
                      for (String key : keys) {
                          Object value = wizardData.get(key);
                          logger.debug("Key: " + key + " = "+value);
                      }
                  }
                  // Clear out any selected items
                  Builder.mainDialog.getCanvas().setSelectedObject(null);
                  ExportJpegImagesWorker exporter = new ExportJpegImagesWorker(frame, wizardData);
                  exporter.start();
                  // Cleared so the next run starts without this result.
                  wizardData = null;
              }
              dialog.dispose();
      }

      return 0;
    }

    /**
     * Builds the welcome, page chooser, JPEG options, quality, location and summary pages, and
     * titles the wizard with the action's name.
     */
    public Wizard createWizard() {

        String message = Res.get("dialog.share.option.export.description");
        BufferedImage ghostImage = null;
        try {
            // If the welcome image cannot be loaded, the exception is dropped and the page gets a
            // null image.
            ghostImage = Utility.injectImage("DLG_jpegWelcome");
        } catch (Exception e) { }
        WizardWelcome welcome = new WizardWelcome(ghostImage, message);

        PageChooser pageChooser = new PageChooser(ExportJpegImagesWorker.ExportType.JPEG);
        
        JpegOptions jpegOptions = new JpegOptions();
        JpegQuality jpegQuality = new JpegQuality();
        ExportLocation exportLocation = new ExportLocation(ExportJpegImagesWorker.ExportType.JPEG);
        BookSummary summary = new BookSummary(ExportJpegImagesWorker.ExportType.JPEG);

        SRWizardPage[] wizardPages = new SRWizardPage[] {welcome, pageChooser,
                                               jpegOptions, jpegQuality,
                                               exportLocation, summary
                                              };

        return WizardPage.createWizard((String) getValue(Action.NAME), wizardPages);

    }

    /**
     * Reads the chosen quality, stores it in the project if it differs from the
     * current value, and returns it as a compression factor between 0 and 1.
     */
    public Float getCompression(Map wizardData) {

        // Uses JpegQuality.DEFAULT_QUALITY when the wizard stored no "Quality", and the same
        // default when the project has no jpegQuality property.
        Integer quality = JpegQuality.DEFAULT_QUALITY;
        Object qualityVal = wizardData.get("Quality");
        if(qualityVal != null) {
            quality = (Integer)qualityVal;
        }
        Project project = Builder.mainDialog.getCommander().project;
        int defaultQuality = JpegQuality.DEFAULT_QUALITY;
        if(project.getPropertyValue("jpegQuality") != null) {
            defaultQuality = project.getPropertyValueInt("jpegQuality");
        }

        // The project is written only when the value changed, so an unchanged choice does not mark
        // it dirty. Example: the project holds 80 and the user picks 90, so jpegQuality becomes
        // 90, the project is marked dirty and 0.9f is returned. Picking 80 instead returns 0.8f
        // and leaves the project untouched.
        if (quality.intValue() != defaultQuality) {
           project.setPropertyValueInt("jpegQuality", quality);
           Builder.mainDialog.setProjectDirty();
        }

        // Return a float val
        return (quality.intValue() / 100f);
    }

    public void setSidebarImage() {
        // Without the main window there is no look and feel to paint with, so nothing is stored
        // and the UIManager key stays unset.
        if ( Builder.mainDialog != null ) {
            JXPanel leftPanel = new JXPanel();

            LookAndFeelInterface lnf =  Builder.mainDialog.getLookAndFeel();
            leftPanel.setBackgroundPainter(lnf.getBackgroundPainter());
            // The panel is never shown; it is sized by hand so it can be rendered straight into an
            // image with the look and feel's background painter.
            leftPanel.setSize(leftPanelSize);

            BufferedImage sideImage = ImageUtilities.renderComponentToImage(leftPanel);
            UIManager.put("wizard.sidebar.image", sideImage);
        }
    }

    /**
     * Collects the numbers of the pages marked as selected ("Page:1", "Page:2", ...)
     * until the first missing key.
     *
     * @param data the wizard settings
     * @return the selected page numbers
     */
    public int[] getPageNumbers(Map data) {
        // Scans "Page:1", "Page:2" and so on until the first absent key, keeping only values equal
        // to Boolean.TRUE. For example, TRUE, FALSE, TRUE and then nothing yields [1, 3]; no
        // "Page:1" yields an empty array.
        List<Integer> pageList = new ArrayList<Integer>();
        int i=0;

        Object value = data.get("Page:"+ ++i);
        while (value != null) {
            if (value.equals(Boolean.TRUE)) {
                pageList.add(i);
            }
            value = data.get("Page:"+ ++i);
        }
        int[] pagenums = new int[pageList.size()];
        for (int j =0; j< pageList.size(); j++) {
            pagenums[j] = pageList.get(j).intValue();
        }
        return pagenums;
    }

    /**
     * Callback for WizardResultReceiver that is invoked by a Wizard when
     * it is finished. If no custom finish panel is used, the result object
     * will be a Map.
     *
     * @param result The result from the wizard
     */
    public void finished(Object result) {

        // The result is cast to Map, which holds when no custom finish panel is used.
        wizardData = (Map)result;

        // We're all done.  Close this dialog
        dialog.setVisible(false);
    }

    /**
     * Callback for WizardResultReceiver that is notified when the wizard's
     * cancel method is invoked.
     *
     * @param settings The current wizard settings
     */
    public void cancelled(Map settings) {
        // Clearing it before hiding the dialog means doAction, resuming after setVisible, finds no
        // result and skips the export.
        wizardData = null;

        dialog.setVisible(false);
    }


    /**
     * Returns true when the export may go on. Holding Control takes a quick path that lists only
     * missing fonts; otherwise the project analyzer runs and its results decide.
     */
    protected static boolean checkForMissingFonts() {
        AppCommander commander = Builder.mainDialog.getCommander();

        if(Builder.mainDialog.isControlPressed()) {
            List<String> v = commander.getListOfMissingFonts(commander.project, null);
            // When there is no missing-font list, nothing is asked and the check passes; otherwise
            // the names are joined as "A, B, C" into the confirmation message.
            if (v != null) {
                StringBuilder fNames = new StringBuilder();
                for (String v1 : v) {
                    if(fNames.length() > 0){
                        fNames.append(", ");
                    }
                    fNames.append(v1);
                }

                int result = JOptionPane.showConfirmDialog(Builder.mainDialog.getFrame(), Utility.buildString(Res.get("Export_MissingFontsMsg"), fNames.toString()), "", JOptionPane.YES_NO_OPTION);

                // Any answer other than Yes stops the export.
                if (result == JOptionPane.NO_OPTION
                    || result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
                    //dont continue
                    return false;
                }
            }
            return true;
        }

        // Image loading is skipped while the analyzer runs and is turned back on afterwards.
        ValidateProjectFile.setToSkipImageLoad(true);
        AutoAnalyzer aa = new AutoAnalyzer(Builder.mainDialog.getFrame(), commander.project);
        aa.setFinishOptions(true,true,true);

        aa.centerScreen();


        // Spins, yielding the thread, until the analyzer has finished working and its window is no
        // longer visible.
        while (aa.isWorking || aa.isVisible()) {
            Thread.yield();
        }
        ValidateProjectFile.setToSkipImageLoad(false);

        // When the analyzer produced a results dialog, the layers panel is opened first so the
        // reported layers can be seen, and the results are then shown modally.
        if (aa.resultsDialog != null) {
            //show layers panel so user can see the layers
            ((AppFrame) Builder.mainDialog).showLayersPanel();
            aa.resultsDialog.setModal(true);
            aa.resultsDialog.centerScreen();
        }

        // The export is blocked only when there are results, the user may not continue anyway,
        // fixes are required, and Control is not held at this moment.
        if (aa.resultsDialog != null && !aa.resultsDialog.canContinueAnyway() && aa.hasRequiredFixes
            && !Builder.mainDialog.isControlPressed()) {

            return false;
        }

        return true;
    }

    /**
     * Returns true when the export may proceed.
     */
    protected static boolean isProjectSaved() {
          AppCommander commander = Builder.mainDialog.getCommander();

          // Only a project that has a file and unsaved changes triggers the prompt; a project with
          // no file passes without a prompt.
          if (commander.projectFile != null && commander.projectDirty) {
              //show pop up for yes, no, cancel
              int result = JOptionPane.showConfirmDialog(Builder.mainDialog.getFrame(), Res.get("SaveCompile"), Res.get("SaveTitle"), JOptionPane.YES_NO_CANCEL_OPTION);

              // Yes saves and continues, No continues without saving, and Cancel or closing the
              // prompt stops the export.
              if (result == JOptionPane.YES_OPTION) {
                  ActionFactory.getAction(SaveAlbumAction.class).doAction();
              }
              if ((result == JOptionPane.CANCEL_OPTION) || (result == JOptionPane.CLOSED_OPTION)) {
                  return false;
              }
          }

          return true;

      }
}
