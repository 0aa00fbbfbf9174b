/*
 * Runs the photo book export: a multi-page wizard collects options, then the collected map is
 * completed with fixed export settings and handed to a background JPEG export worker. doAction
 * gates the wizard on a font check and a save check, shows the dialog, and then reads wizardData,
 * which the finished and cancelled callbacks set while the dialog is up. Brancher picks the pages
 * after the cover type step from the PhotoRadioButton value. The static createDialog and
 * getPageNumberOrder are also used by CalendarWizardAction.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.wizard.BookCoverOptions;
import com.gallarel.dlog.wizard.BookCoverType;
import com.gallarel.dlog.wizard.BookPageSorter;
import com.gallarel.dlog.wizard.BookSummary;
import com.gallarel.dlog.wizard.BookWelcome;
import com.gallarel.dlog.wizard.ExportLocation;
import com.gallarel.dlog.wizard.JpegQuality;
import com.gallarel.dlog.wizard.PageChooser;
import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.model.Project;
import com.gallarel.renderer.ExportJpegImagesWorker;
import com.gallarel.renderer.ExportJpegImagesWorker.ExportType;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.plaf.ColorUIResource;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.netbeans.api.wizard.WizardDisplayer;
import org.netbeans.api.wizard.WizardResultReceiver;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardBranchController;
import org.netbeans.spi.wizard.WizardPage;

public class BookWizardAction extends ApplicationAction
  implements WizardResultReceiver {

  /**
   * Result of the last wizard run: the finished map, or null after cancel; doAction only exports
   * when it is non-null.
   */
  protected Map<String,Object> wizardData;
  /**
   * Set on each run by doAction so that finished and cancelled can hide it.
   */
  protected JDialog dialog;


  @InjectedResource(key = "CP_shareBook")
  private ImageIcon largeIcon;
  @InjectedResource(key = "CP_shareBookPressed")
  private ImageIcon largeIconPressed;
  @InjectedResource(key = "CP_shareBookRollover")
  private ImageIcon largeIconRollover;
  @InjectedResource(key = "MB_book")
  private ImageIcon smallIcon;

  public BookWizardAction() {
    this(Res.get("dialog.share.option.book.title"));
  }

  public BookWizardAction(String pName) {
    super(pName);
    injectResources();
    putValue(LARGE_ICON_KEY, largeIcon);
    putValue("PressedIconKey", largeIconPressed);
    putValue("RolloverIconKey", largeIconRollover);
    putValue(SMALL_ICON, smallIcon);
  }

  /**
   * Empty hook called after the dialog is built and before it is shown, so a subclass can adjust
   * it.
   */
  public void doWithinAction(JDialog dialog) {}

  private void injectResources() {
    ResourceInjector.get("images").inject(true, new Object[]{this});
  }


  public int doAction() {

    // Nothing happens unless the font check passes and the project is saved; the page button image
    // is refreshed only for a dirty project.
    if (JpegWizardAction.checkForMissingFonts()) {
      if (Builder.mainDialog.getCommander().projectDirty) {
        Builder.mainDialog.getPageTable().savePageButtonImage();
      }
      if (JpegWizardAction.isProjectSaved()) {
        Wizard wiz = createWizard();
        if (wiz!=null) {
          dialog = createDialog(wiz, this);
          doWithinAction(dialog);
          dialog.setTitle((String)getValue(NAME));
          // doAction reads wizardData right after this returns, so it depends on finished or
          // cancelled having run by then.
          dialog.setVisible(true);

          if (wizardData!=null) {

            JFrame frame = Builder.mainDialog.getFrame();
            String pURL = Res.get("dialog.share.option.book.url.upload");

            // OutputDir is created with its parents when absent, before the worker writes into it.
            File output = (File)wizardData.get("OutputDir");
            if (!output.exists()) {
              logger.debug("Creating jpeg output dir: " + output.getAbsolutePath());
              output.mkdirs();
            }

            // Fixed settings the wizard does not ask for: no zip, the upload URL text, 300
            // resolution and the compression that JpegWizardAction derives from this same map.
            wizardData.put("zip", false);
            wizardData.put("URL", pURL);
            // A wizard page may already have set ExportType; only a missing one defaults to
            // PHOTOBOOK.
            if (wizardData.get("ExportType")==null) {
              wizardData.put("ExportType", ExportType.PHOTOBOOK);
            }
            wizardData.put("Resolution", 300);
            JpegWizardAction jpegAction = (JpegWizardAction)ActionFactory.getAction(JpegWizardAction.class);
            wizardData.put("Compression",jpegAction.getCompression(wizardData));
            // Turns the Page:N or Order:N entries into the page number array that the worker reads
            // under PageOrder.
            wizardData.put("PageOrder", getPageNumberOrder(wizardData));

            FeatureMap featureMap = FeatureMap.getInstance();
            // With the feature on, the project property overrides any cover answer the wizard
            // stored, inverted because the property names the non-photo case.
            if (featureMap.get("BooksCanShowCovers")) {
              Project project = Builder.mainDialog.getCommander().getProject();
              boolean photoCover = !project.getPropertyValueBoolean("bookHasNonPhotoCover");
              wizardData.put("PhotoRadioButton", photoCover);
            }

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
          // Disposed after both finish and cancel, once any export worker has been started.
          dialog.dispose();
        }
      }
    }
    return 0;
  }


  /**
   * Overridable factory; the map reaches the worker as is, including the keys doAction added.
   */
  protected SwingWorkerVariant getExportWorker(Component component, Map data) {
    ExportJpegImagesWorker exporter = new ExportJpegImagesWorker(
                                             component, data);
    return exporter; 
  }

   
  /**
   * The first four pages always run. After them Brancher adds either the cover options list or,
   * for a non-photo cover, the same list without BookCoverOptions. The quality, location and
   * summary page objects are shared by both branches.
   */
  public Wizard createWizard() {


    WizardPage welcome = new BookWelcome();
    WizardPage pageChooser = new PageChooser(ExportType.PHOTOBOOK);
    WizardPage coverType = new BookCoverType();
    WizardPage pageSorter = new BookPageSorter();
    WizardPage coverOptions = new BookCoverOptions();
    WizardPage imageQuality = new JpegQuality();
    WizardPage exportLocation = new ExportLocation(ExportType.PHOTOBOOK);
    WizardPage bookSummary = new BookSummary(ExportType.PHOTOBOOK);

    WizardPage[] pages = new WizardPage[] {
        welcome, pageChooser, coverType, pageSorter};

    WizardPage[] coverBranchPages = new WizardPage[] {
        coverOptions, imageQuality, exportLocation, bookSummary};

    WizardPage[] summaryBranchPages = new WizardPage[] {
        imageQuality, exportLocation, bookSummary};
    
    return new Brancher(pages, coverBranchPages, summaryBranchPages).createWizard();
  }

  /**
   * Builds the 1-based page numbers to export. Without Order:0 it scans Page:1, Page:2 and so on
   * up to the first missing key and keeps those set to Boolean.TRUE, so Page:1=true, Page:2=false,
   * Page:3=true gives [1, 3]. With Order:0, the string values from Order:0 onward are parsed as
   * zero-based indexes in the chosen order, so Order:0="2", Order:1="0" gives [3, 1].
   */
  public int[] getPageNumberOrder(Map<String, Object> map) {
    int[] pages;
    if (map.get("Order:0")==null) {
      int count=0;
      int i=0;
      Object value = map.get("Page:"+ ++i);
      while (value!=null) {
        // Only values equal to Boolean.TRUE are counted; any other value, including false, is
        // skipped but does not end the scan.
        if (value.equals(Boolean.TRUE)) count++;
        value = map.get("Page:" + ++i);
      }

      // The second pass repeats the first walk, so the array sized from the count is filled in the
      // same order.
      pages = new int[count];
      i=0;
      count = 0;
      value = map.get("Page:" + ++i);
      while (value!=null) {
        if (value.equals(Boolean.TRUE)) pages[count++] = i;
        value = map.get("Page:" + ++i);
      }
    } else {
      // Starting at Order:0, count the ordered pages
      int count = 0;
      boolean done = false;
      Object obj;
      // count ends one past the first missing key: with Order:0 and Order:1 present it reaches 3,
      // and the decrement below leaves 2.
      while (!done) {
        obj = map.get("Order:" + count++);
        if (obj==null) done = true;
      }
      count--;

      pages = new int[count];
      // Collect Order:0 ... Order:X, turning the zero-based
      // indexes into page numbers
      for (int i=0; i<count; i++) {
        obj = map.get("Order:" + i);
        int val;
        if (obj!=null) {
          // Values must be strings holding integers; a negative value is copied without the +1.
          val=Integer.valueOf((String)obj);
          if(val>=0) val++;
          pages[i] = val;
        }
      }
    }
    return pages;
  }


  /**
   * Wizard callback on completion: stores the result map and hides the dialog, which lets doAction
   * continue.
   */
  public void finished(Object result) {
    wizardData = (Map) result;
    dialog.setVisible(false);
  }

  /**
   * Clearing wizardData makes doAction skip the export.
   */
  public void cancelled(Map data) {
    dialog.setVisible(false);
    wizardData = null;
  }

  /** Creates a dialog with the specified wizard. */
  public static JDialog createDialog(Wizard wizard,
                                     WizardResultReceiver receiver) {
    return createDialog(wizard, receiver, null);
  }

  public static JDialog createDialog(final Wizard wizard,
                                   WizardResultReceiver receiver, Map settingsMap) {
    final FadeDialog dlg = new FadeDialog (Builder.mainDialog.getFrame(), true);
    dlg.setTitle (wizard.getTitle());

    // A missing sidebar image is installed through JpegWizardAction before the wizard is built.
    if (UIManager.get("wizard.sidebar.image") == null) {
      JpegWizardAction jpegAction = (JpegWizardAction)ActionFactory.getAction(JpegWizardAction.class);
      jpegAction.setSidebarImage();
    }

    // Tree.font is swapped for Label.font only while the wizard is installed, so components
    // created there pick up the label font; the saved value is restored right after, which leaves
    // other trees unchanged.
    Font font = UIManager.getFont("Tree.font");
    UIManager.put("Tree.font", UIManager.getFont("Label.font"));
    UIManager.put("nb.errorColor", new ColorUIResource(Color.RED));
    WizardDisplayer.installInContainer(
        dlg.getContentPane(), BorderLayout.CENTER, wizard, null,
        settingsMap, receiver);
    UIManager.put("Tree.font", font);

    dlg.pack();
    dlg.setLocationRelativeTo(Builder.mainDialog.getFrame());
    // The close box does nothing by itself; the listener below closes the dialog only when the
    // wizard is not busy and its cancel(null) returns true.
    dlg.setDefaultCloseOperation (WindowConstants.DO_NOTHING_ON_CLOSE);
    dlg.addWindowListener(new WindowAdapter() {
      public void windowClosing (WindowEvent e) {
        if (!(e.getWindow() instanceof JDialog)) {
          return;
        }
        JDialog dlg = (JDialog) e.getWindow();
        if (!wizard.isBusy() && wizard.cancel(null)) {
          dlg.setVisible(false);
          dlg.dispose();
        }
      }
    });
    return dlg;
  }

  /**
   * Branch controller: initialPages run first, then getWizardForStep supplies the remaining pages.
   */
  protected class Brancher extends WizardBranchController {

    Wizard branch1Wiz;
    /**
     * Stays null when no second page list is given, and then branch1Wiz is always used.
     */
    Wizard branch2Wiz=null;

    public Brancher(WizardPage[] initialPages, WizardPage[] branch1Pages,
                    WizardPage[] branch2Pages) {
      super(initialPages);
      branch1Wiz = WizardPage.createWizard(branch1Pages);
      if (branch2Pages!=null) {
        branch2Wiz = WizardPage.createWizard(branch2Pages);
      }
    }
    
    // Chooses the remaining pages from the photo cover selection
    public Wizard getWizardForStep(String step, Map data) {

      // Only a PhotoRadioButton value other than TRUE selects branch2Wiz; a missing value or TRUE
      // keeps branch1Wiz, so the cover options page is the default.
      Object value = data.get("PhotoRadioButton");
      if (value!=null) {
        if (!value.equals(Boolean.TRUE)) {
          if (branch2Wiz!=null) {
            return branch2Wiz;
          }
        }
      }

      return branch1Wiz;
    }
  }

}
