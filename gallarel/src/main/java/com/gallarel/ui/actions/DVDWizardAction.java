/*
 * Runs the DVD export flow through a series of gates. A limited trial is sent to registration. A
 * disabled DVD feature, or missing external burning tools, returns -1 after a message. MIDI audio
 * asks for confirmation. A project that is not saved ends the flow quietly. When all gates pass, a
 * branching wizard is shown. The wizard's finished and cancelled callbacks write wizardData and
 * hide the dialog, and doAction reads wizardData after setVisible returns. It turns the chosen
 * wait into a slide duration stored in the project, then hands off to DVDBurner.createDisc.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.DVDBurner;
import com.gallarel.dlog.wizard.BookSummary;
import com.gallarel.dlog.wizard.DVDOptions;
import com.gallarel.dlog.wizard.ExportLocation;
import com.gallarel.dlog.wizard.SRWizardPage;
import com.gallarel.dlog.wizard.WizardWelcome;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.licensing.ProductKey;
import com.gallarel.renderer.ExportJpegImagesWorker;
import com.gallarel.renderer.WebApp;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.JXLabel;
import org.netbeans.api.wizard.WizardResultReceiver;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardBranchController;
import org.netbeans.spi.wizard.WizardPage;

public class DVDWizardAction extends ApplicationAction implements WizardResultReceiver
{
  private ImageIcon smallIcon;
  /**
   * Holds the wizard's result map, set by finished and cleared by cancelled. doAction treats null
   * as "no export".
   */
  protected Map<String, Object> wizardData;

  protected JDialog dialog;
  /**
   * Created in createWizard. finished reads its chooser directory back into Prefs.
   */
  protected ExportLocation location;

  /**
   * Injected panel colour applied to pages by setWizardPageBackgroundColor.
   */
  @InjectedResource(key="common.panelBackground")  private Color backgroundColor;

  public DVDWizardAction()
  {
    this("DVD Video Wizard");
  }

  public DVDWizardAction(String pName)
  {
    super (pName);
    ResourceInjector.get().inject(true, DVDWizardAction.this);

    // A failed icon lookup is only logged, so construction succeeds and the action simply has no
    // small icon.
    try {smallIcon = Utility.injectIcon("MB_dvd");}
    catch(Throwable t) {ErrorHandler.logError(t);}

    putValue("SmallIcon", smallIcon);
  }

  /**
   * Hook called after the dialog is built and before it is shown, so subclasses can adjust the
   * dialog. It does nothing here.
   */
  public void doWithinAction(JDialog dialog) {}

  /**
   * Returns -1 when the feature or the external tools are unavailable, and 1 when the user
   * declines the MIDI warning. It returns 0 otherwise, including the registration path and an
   * unsaved project.
   */
  public int doAction()
  {
    if ((Builder.getRunMode() == ProductKey.APP_TYPES.TRIAL) && 
         FeatureMap.getInstance().get("LimitedTrial"))
    {
      Builder.mainDialog.getCommander().doRegister();
    }
    else
    {
      boolean bEnableDVDOutput = FeatureMap.getInstance().get("EnableDVDOutput");
      if (!bEnableDVDOutput)
      {
        ImageIcon icon = null;
        try
        {
          // If the header icon cannot be loaded, the error is handled and the message is shown
          // with a null icon.
          icon = Utility.injectIcon("Header_dvd");
        }
        catch (Exception ex)
        {
          ErrorHandler.handleError(ex);
        }

        JOptionPane.showMessageDialog(Builder.mainDialog.getFrame(),
                         MessageFormat.format(Res.get("NoDVDsFromTrialMsg"), 
                                     Res.get("AppName"), Res.get("VisitWebsite")),
                                     "", JOptionPane.PLAIN_MESSAGE, icon);          
        return -1;
      }

      // Before going any further, check that the external DVD burning
      // tools are installed.
      if (!DVDBurner.haveExternalCodeFiles(true))
      {
        logger.debug("DVD burning executables were not found.");
        JXLabel msg = Utility.getWrappedLabel(MessageFormat.format(Res.get("MediaToolsNeeded.msg"), 
                                        Res.get("MediaToolsNeeded.dvd"), Res.get("AppName")), 450);

        int ret = JOptionPane.showOptionDialog(Builder.mainDialog.getFrame(), msg,
                    Res.get("MediaToolsNeeded.title"),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);

        // Only OK opens the download page. OK, cancel and closing the dialog all return -1.
        if (ret == JOptionPane.OK_OPTION)
          WebApp.launchWebPage(Res.get("MediaToolsNeeded.url"));

        return -1;
      }
      
      AppCommander commander = Builder.mainDialog.getCommander();

      // Only an explicit NO stops here. Closing the confirm dialog (CLOSED_OPTION) continues the
      // export.
      if (commander.projectUsesMidiAudio(commander.project))
      {
        if (JOptionPane.showConfirmDialog(Builder.mainDialog.getFrame(), 
                           Res.get("ExportWithMidiWarning"), Res.get("Warning"), 
                           JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
        {
          return 1;
        }
      }
      
      // Must be saved somewhere so we can find the image we've saved.
      if (JpegWizardAction.isProjectSaved())
      {
        // create a new button image from the current page.
        if (Builder.mainDialog.getCommander().projectDirty)
          Builder.mainDialog.getPageTable().savePageButtonImage();

        // createWizard also replaces location, so finished saves the directory from this run's
        // chooser.
        Wizard wizard = createWizard();
        dialog = BookWizardAction.createDialog(wizard, this);
        doWithinAction(dialog);
        dialog.setTitle((String) getValue("Name"));
        dialog.setVisible(true);

        // A null value here means the wizard was cancelled, so no export runs. The dialog is still
        // disposed below.
        if (wizardData != null)
        {
          if (logger.isDebugEnabled())
          {
            String key;
            Object value;
            for (Iterator i = wizardData.keySet().iterator(); i.hasNext(); )
            {
              key = (String) i.next();
              value = wizardData.get(key);
              logger.debug("Key: " + key + " = " + value);
            }
          }

          // convert the user's slide delay settings into
          // member variables so we can call the commander
          Boolean burn = (Boolean) wizardData.get("dvdBurnRadio");

          // The contents of the combo box is the number of seconds, 
          // so take the number out of the "value seconds" string value
          String  wait = (String) wizardData.get("waitDVDCombo");
          // The part before the first space is kept. For example, "10 seconds" becomes "10", which
          // the next lines turn into 10000 ms.
          wait = wait.substring(0, wait.indexOf(' '));

          int requestedDuration = Integer.valueOf(wait);
          requestedDuration *= 1000; // we're using msec

          // The stored value is compared against 5000 ms unless the project already has a slide
          // duration. Requesting 10000 with nothing stored writes 10000 and marks the project
          // dirty. Requesting 5000 with nothing stored writes nothing.
          int defaultDuration = 5000;
          if (commander.project.getPropertyValue("preview.SlideDuration") != null)
            defaultDuration = commander.project.getPropertyValueInt("preview.SlideDuration");

          // store the requested slide duration in the project
          if (requestedDuration != defaultDuration)
          {
            commander.project.setPropertyValueInt("preview.SlideDuration", requestedDuration);
            Builder.mainDialog.setProjectDirty();
          }

          File isoFolder = null;
          // If the ISO location page was not used, OutputDir is absent and createDisc receives a
          // null folder.
          Object outputDir  = wizardData.get("OutputDir");
          if (outputDir != null)
            isoFolder = (File) outputDir;

          Boolean loop = (Boolean) wizardData.get("loopDVDRB");

          // Now we do the export
          DVDBurner.createDisc(commander.project, isoFolder, burn, loop, wizardData);
        }

        dialog.dispose();
      }
    }
    return 0;
  }

  /**
   * Builds the welcome page and the options page first. Brancher then appends either a DVD summary
   * or an ISO location page plus an ISO summary. If the welcome image cannot be loaded, the
   * exception is ignored and the page gets a null image.
   */
  public Wizard createWizard()
  {
    String message = Res.get("wizard.dvd.welcome");
    BufferedImage ghostImage = null;
    try
    {
      ghostImage = Utility.injectImage("DLG_dvdWelcome");
    }
    catch (Exception e) {}

    WizardWelcome welcome = new WizardWelcome(ghostImage, message);
    location = new ExportLocation(ExportJpegImagesWorker.ExportType.ISO);

    // establish the default folder as the last one we used before
    File folder = new File(Prefs.getInstance().exportDir);
    location.getChooser().setCurrentDirectory(folder);

    // create initial pages for the wizard
    SRWizardPage[] initialPages = new SRWizardPage[] { welcome,  new DVDOptions() };

    // create a wizard chooser for 1st branch pages
    SRWizardPage[] branch1Pages = new SRWizardPage[] { new BookSummary(ExportJpegImagesWorker.ExportType.DVD) };

    // create a wizard chooser for 2nd branch pages
    SRWizardPage[] branch2Pages = new SRWizardPage[] { location, new BookSummary(ExportJpegImagesWorker.ExportType.ISO) };

    return new Brancher(initialPages, branch1Pages, branch2Pages).createWizard();
  }

  protected void setWizardPageBackgroundColor(SRWizardPage[] wizardPages)
  {
    for (SRWizardPage wizardPage : wizardPages)
    {
      wizardPage.setWizardPageBackgroundColor(backgroundColor);
    }
  }

  public void finished(Object wizardResult)
  {
    // The wizard result is cast to a string-keyed map without checking. The dialog is only hidden
    // here; doAction disposes it later.
    wizardData = (Map<String, Object>) wizardResult;

    if (location != null)
      Prefs.getInstance().exportDir = location.getChooser().getCurrentDirectory().toString();
    
    dialog.setVisible (false);
  }

  public void cancelled(Map settings)
  {
    // Clearing wizardData is what tells doAction to skip the export after the dialog closes.
    dialog.setVisible (false);
    wizardData = null;
  }

  /**
   * Chooses the rest of the wizard from the "dvdBurnRadio" value chosen on the options page. Both
   * branch wizards are built once, in the constructor.
   */
  protected class Brancher extends WizardBranchController
  {
    Wizard branch1Wiz, branch2Wiz;

    public Brancher (WizardPage[] initialPages, WizardPage[] branch1Pages, WizardPage[] branch2Pages)
    {
      super(initialPages);
      branch1Wiz = WizardPage.createWizard(branch1Pages);
      branch2Wiz = WizardPage.createWizard(branch2Pages);
    }

    /**
     * TRUE selects the burn branch. Any other non-null value, such as FALSE, selects the ISO
     * location branch. While the radio has no value, null is returned and no branch is chosen yet.
     */
    public Wizard getWizardForStep(String step, Map data)
    {
      Object value = data.get("dvdBurnRadio");
      if(value != null)
      {
        if (Boolean.TRUE.equals(value))
          return branch1Wiz;
        else
          return branch2Wiz;
      }
      return null;
    }
  }
}
