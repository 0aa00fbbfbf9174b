/*
 * Runs the calendar export: a linear wizard collects options, then the map gets fixed settings and
 * goes to the same JPEG export worker as the book wizard. doAction follows
 * BookWizardAction.doAction step for step and reuses its static createDialog and its
 * getPageNumberOrder. It always forces ExportType to CALENDAR and has no cover branch. wizardData
 * is set by the finished and cancelled callbacks while the dialog is up.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.wizard.BookSummary;
import com.gallarel.dlog.wizard.CalendarSorter;
import com.gallarel.dlog.wizard.CalendarType;
import com.gallarel.dlog.wizard.ExportLocation;
import com.gallarel.dlog.wizard.JpegQuality;
import com.gallarel.dlog.wizard.PageChooser;
import com.gallarel.dlog.wizard.WizardWelcome;
import com.gallarel.framework.Builder;
import com.gallarel.renderer.ExportJpegImagesWorker;
import com.gallarel.renderer.ExportJpegImagesWorker.ExportType;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;
import com.gallarel.util.Utility;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.netbeans.api.wizard.WizardResultReceiver;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;

public class CalendarWizardAction extends ApplicationAction
    implements WizardResultReceiver {

  /**
   * Last wizard result, or null after cancel; only a non-null map is exported.
   */
  private Map<String,Object> wizardData;
  private JDialog dialog;

  @InjectedResource(key = "CP_shareCalendar")
  private ImageIcon largeIcon;
  @InjectedResource(key = "CP_shareCalendarPressed")
  private ImageIcon largeIconPressed;
  @InjectedResource(key = "CP_shareCalendarRollover")
  private ImageIcon largeIconRollover;
  @InjectedResource(key = "MB_calendar")
  private ImageIcon smallIcon;

  public CalendarWizardAction() {
    // The default name is a literal rather than a Res lookup, and createWizard also uses it as the
    // wizard title.
    this("Calendar Wizard");
  }

  public CalendarWizardAction(String pName) {
    super(pName);
    injectResources();
    putValue(LARGE_ICON_KEY, largeIcon);
    putValue("PressedIconKey", largeIconPressed);
    putValue("RolloverIconKey", largeIconRollover);
    putValue(SMALL_ICON, smallIcon);
  }

  private void injectResources() {
    ResourceInjector.get("images").inject(true, new Object[]{this});
  }

  /**
   * Empty hook called after the dialog is built and before it is shown.
   */
  public void doWithinAction(JDialog dialog) {}

  public int doAction() {

    if (JpegWizardAction.checkForMissingFonts()) {
      if (Builder.mainDialog.getCommander().projectDirty) {
        Builder.mainDialog.getPageTable().savePageButtonImage();
      }
      if (JpegWizardAction.isProjectSaved()) {
        Wizard wiz = createWizard();
        if (wiz!=null) {
          // No setTitle follows: createDialog titles the dialog from the wizard, whose title is
          // this action's name.
          dialog = BookWizardAction.createDialog(wiz, this);
          doWithinAction(dialog);
          dialog.setVisible(true);

          // Reads the result that the callbacks left once the dialog returned; null means
          // cancelled.
          if (wizardData!=null) {

            JFrame frame = Builder.mainDialog.getFrame();
            String pURL = Res.get("dialog.share.option.calendar.url.upload");

            // Created with its parents when absent.
            File output = (File)wizardData.get("OutputDir");
            if (!output.exists()) {
              logger.debug("Creating calendar output dir: " + output.getAbsolutePath());
              output.mkdirs();
            }

            wizardData.put("zip", false);
            wizardData.put("URL", pURL);
            // Set unconditionally, so any ExportType stored by the wizard pages is replaced.
            wizardData.put("ExportType", ExportType.CALENDAR);
            wizardData.put("Resolution", 300);
            JpegWizardAction jpegAction = (JpegWizardAction)ActionFactory.getAction(JpegWizardAction.class);
            wizardData.put("Compression",jpegAction.getCompression(wizardData));

            // Page order uses BookWizardAction's parser, so the pages must store the same Page:N
            // or Order:N keys.
            BookWizardAction bookAction = (BookWizardAction)ActionFactory.getAction(BookWizardAction.class);
            wizardData.put("PageOrder", bookAction.getPageNumberOrder(wizardData));

            if (logger.isDebugEnabled()) {
              Set<String> keys = wizardData.keySet();
              for(String key : keys) {
                Object value = wizardData.get(key);
                logger.debug("Key: " + key + " = " + value);
              }
            }

            Builder.mainDialog.getCanvas().setSelectedObject(null);
            SwingWorkerVariant exporter = getExportWorker(frame, wizardData);
            exporter.start();

          }
          // Disposed whether or not an export started.
          dialog.dispose();
        }
      }
    }
    return 0;
  }


  /**
   * Overridable hook; the default worker receives the completed map.
   */
  protected SwingWorkerVariant getExportWorker(Component component, Map data) {
    ExportJpegImagesWorker exporter = new ExportJpegImagesWorker(
                                             component, data);
    return exporter;
  }

  public void finished(Object result) {
    wizardData = (Map) result;
    dialog.setVisible(false);
  }

  public void cancelled(Map data) {
    dialog.setVisible(false);
    wizardData = null;
  }

  public Wizard createWizard() {
    // The upload info text fills the description's first placeholder.
    String message = MessageFormat.format(Res.get("dialog.share.option.calendar.description"),
            Res.get("dialog.share.option.calendar.url.info"));

    BufferedImage ghostImage = null;
    // A failed image load is ignored, and the welcome page then gets a null image.
    try {
      ghostImage = Utility.injectImage("DLG_calendarWelcome");
    } catch (Exception ex) {
    }

    WizardPage welcome = new WizardWelcome(ghostImage, message);
    WizardPage pageChooser = new PageChooser(ExportType.CALENDAR);
    WizardPage calendarType = new CalendarType();
    WizardPage calendarSorter = new CalendarSorter();
    WizardPage imageQuality = new JpegQuality();
    WizardPage exportLocation = new ExportLocation(ExportType.CALENDAR);
    WizardPage bookSummary = new BookSummary(ExportType.CALENDAR);

    // A flat page list, so the calendar wizard never branches; its title is the action's name.
    Wizard wiz = WizardPage.createWizard(
      (String)getValue(NAME),
      new WizardPage[] { welcome, pageChooser, calendarType, calendarSorter,
                         imageQuality, exportLocation, bookSummary });
    return wiz;
  }
}
