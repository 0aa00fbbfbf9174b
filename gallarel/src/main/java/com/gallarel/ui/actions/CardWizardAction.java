/*
 * Runs a card-export wizard and passes its answers to a background export worker. doAction picks
 * an export type from the project's type and maximum print size, builds the wizard pages for that
 * type, and shows the dialog with this action as the result receiver. finished or cancelled set
 * the shared wizardData field, which doAction reads once the dialog returns. It then adds fixed
 * export settings and a derived compression and page order before starting the worker. Subclasses
 * can swap the worker through getExportWorker and adjust the dialog through doWithinAction.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.wizard.BookSummary;
import com.gallarel.dlog.wizard.CardSorter;
import com.gallarel.dlog.wizard.ExportLocation;
import com.gallarel.dlog.wizard.JpegQuality;
import com.gallarel.dlog.wizard.PageChooser;
import com.gallarel.dlog.wizard.SRWizardPage;
import com.gallarel.dlog.wizard.WizardWelcome;
import com.gallarel.framework.Builder;
import com.gallarel.renderer.ExportJpegImagesWorker;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;
import com.gallarel.util.Utility;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;

import org.netbeans.api.wizard.WizardResultReceiver;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;

/**
 *
 * A wizard for exporting greeting cards.
 * All actual work for creating the files is deferred to the ExportJpegImagesWorker
 * class.
 * @see JpegWizardAction
 * @see ExportJpegImagesWorker
 */
public class CardWizardAction extends ApplicationAction implements
        WizardResultReceiver {

    /**
     * Result map of the last wizard run. finished stores it and cancelled sets it to null, and
     * doAction starts an export only when it is non-null.
     */
    private Map<String, Object> wizardData;

    private JDialog dialog;

    private ImageIcon smallIcon;

    /**
     * Set by doAction before createWizard runs, because every page after the welcome page is built
     * with it. When the project has no projectType property, it keeps the value from the previous
     * run.
     */
    protected ExportJpegImagesWorker.ExportType exportType;

    public CardWizardAction() {
        this("Card Wizard");
    }

    public CardWizardAction(String pName) {
        super(pName);

        // A failed icon load is only printed, so the action may be registered with a null small
        // icon.
        try {
            smallIcon = Utility.injectIcon("MB_card");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        putValue("SmallIcon", smallIcon);
    }

    /**
     * Hook called after the dialog is created and before it is shown; it is empty here.
     */
    public void doWithinAction(JDialog dialog) {
    }

    public int doAction() {
        boolean isSaved = false;

        // Nothing happens unless the font check passes and the project is saved; the return value
        // is 0 on every path.
        if (JpegWizardAction.checkForMissingFonts()) {
            if (Builder.mainDialog.getCommander().projectDirty) {
                Builder.mainDialog.getPageTable().savePageButtonImage();
            }
            isSaved = JpegWizardAction.isProjectSaved();
            if (isSaved == true) {
                String sType = Builder.mainDialog.getCommander()
                        .project.getPropertyValue("projectType");
                if (sType != null) {
                    ProjectDefines.ProjectType type = ProjectDefines.ProjectType.valueOf(sType);
                    if (type == ProjectDefines.ProjectType.POSTCARD) {
                        exportType = ExportJpegImagesWorker.ExportType.POSTCARD;
                        Dimension size = ProjectDefines.getMaxPrintSize();
                         // These four maximum print sizes turn a postcard project into a tri-fold
                         // card, and any other size stays a postcard. Every non-postcard project
                         // type exports as a greeting card.
                         if ((size.width == 3600 && size.height == 2775) ||
                            (size.width == 4500 && size.height == 2100) ||
                            (size.width == 3150 && size.height == 1462) ||
                            (size.width == 4387 && size.height == 1050)){
                             exportType = ExportJpegImagesWorker.ExportType.TRIFOLDCARD;
                         }
                    } else {
                        exportType = ExportJpegImagesWorker.ExportType.GREETINGCARD;
                    }
                }

                Wizard wiz = createWizard();

                if (wiz != null) {
                    dialog = BookWizardAction.createDialog( wiz, this );
                    doWithinAction(dialog);
                    dialog.setVisible(true);

                    // Read after setVisible returns, relying on finished or cancelled having run
                    // by then. The dialog is disposed below whether or not an export starts.
                    if (wizardData != null) {
                        JFrame frame = Builder.mainDialog.getFrame();

                        String pURL = Res.get("dialog.share.option.card.url.upload");

                        // The wizard pages must have put a File under OutputDir; a missing folder
                        // is created together with its parents.
                        File output = (File) wizardData.get("OutputDir");

                        if (!output.exists()) {
                            logger.debug("Creating greeting card output dir: " + output.getAbsolutePath());
                            output.mkdirs();
                        }

                        // Compression and PageOrder are computed from this same map, so they are
                        // added last, after the wizard answers and the fixed keys are in place.
                        wizardData.put("zip", Boolean.valueOf(false));
                        wizardData.put("URL", pURL);
                        wizardData.put("ExportType", exportType);
                        wizardData.put("Resolution", 200);
                        JpegWizardAction jpegAction = (JpegWizardAction)ActionFactory.getAction(JpegWizardAction.class);
                        wizardData.put("Compression", jpegAction.getCompression(wizardData));
                        wizardData.put("PageOrder",jpegAction.getPageNumbers(wizardData));

                        if (logger.isDebugEnabled()) {
                            Set<String> keys = wizardData.keySet();
                            Iterator<String> iter = keys.iterator();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                Object value = wizardData.get(key);
                                logger.debug("Key: " + key + " = " + value);
                            }
                        }

                        // Clears the canvas selection before the export worker starts.
                        Builder.mainDialog.getCanvas().setSelectedObject(null);
                        SwingWorkerVariant exporter = this.getExportWorker( frame, wizardData );
                        exporter.start();
                    }
                    dialog.dispose();
                }
            }
        }

        return 0;
    }

    /**
     * Overridable factory. The map passed in carries both the wizard answers and the keys added in
     * doAction.
     */
    protected SwingWorkerVariant getExportWorker( Component component, Map data ) {
        return new ExportJpegImagesWorker(component, data);
    }

    /**
     * Called if wizard creation is cancelled.
     */
    public void cancelled(Map data) {
        dialog.setVisible(false);
        wizardData = null;
    }

    /**
     * Called when wizard is finished.
     */
    @SuppressWarnings("unchecked")
    public void finished(Object data) {
        wizardData = (Map<String, Object>) data;
        dialog.setVisible(false);
    }

    public Wizard createWizard() {
        final String message = MessageFormat.format( Res.get("dialog.share.option.card.description"), Res.get("dialog.share.option.card.url.info") );
        BufferedImage ghostImage = null;
        // A missing welcome image is ignored, and the welcome page then gets null.
        try {
            ghostImage = Utility.injectImage("DLG_cardwelcome");
        } catch (Exception e) {
        }

        WizardWelcome welcome = new WizardWelcome(ghostImage, message);
        PageChooser pageChooser = new PageChooser(exportType);
        CardSorter cardSorter = new CardSorter(exportType);
        JpegQuality imageQuality = new JpegQuality();
        ExportLocation exportLocation = new ExportLocation(exportType);
        BookSummary bookSummary = new BookSummary(exportType);

        // The order of this array is the order in which the wizard shows its pages; the wizard
        // title is the action's Name value.
        final SRWizardPage[] wizardPages = new SRWizardPage[] { welcome, pageChooser, cardSorter, imageQuality, exportLocation, bookSummary };

        return WizardPage.createWizard((String) getValue("Name"), wizardPages );
    }
}
