/*
 * Runs a journal export. It first checks fonts and save state, then shows a six-page wizard in a
 * dialog built by the static createDialog. When the wizard finishes, it fills in fixed export
 * settings and starts a background worker. The wizard callbacks finished and cancelled hide the
 * dialog and set or clear wizardData, which doAction reads as soon as setVisible returns. The font
 * check, the save prompt and the compression value are borrowed from the shared JpegWizardAction
 * instance, and the chosen pages come from the wizard's "Page:n" entries.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.wizard.BookCoverOptions;
import com.gallarel.dlog.wizard.BookSummary;
import com.gallarel.dlog.wizard.BookWelcome;
import com.gallarel.dlog.wizard.ExportLocation;
import com.gallarel.dlog.wizard.JpegQuality;
import com.gallarel.dlog.wizard.PageChooser;
import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.renderer.ExportJpegImagesWorker;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

import org.netbeans.api.wizard.WizardDisplayer;
import org.netbeans.api.wizard.WizardResultReceiver;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;

public class JournalWizardAction extends ApplicationAction implements WizardResultReceiver {

    /**
     * Wizard result map: finished sets it and cancelled clears it, so after the dialog closes it
     * is non-null only when the wizard was completed.
     */
    protected Map<String,Object> wizardData;
    protected JDialog          dialog;
    /**
     * Stays null if the icon cannot be loaded; the exception is swallowed and the action simply
     * shows no small icon.
     */
    private ImageIcon smallIcon;

    public JournalWizardAction() {
        this("Journal Wizard");
    }

    public JournalWizardAction(String pName) {
        super( pName );

        try {
            smallIcon = Utility.injectIcon("MB_book");
        } catch (Throwable e) {
            // no icon available; continue without one
        }
        putValue( AbstractAction.SMALL_ICON, smallIcon);

    }

    /**
     * Hook run after the dialog is built and before it is shown; it is empty here so a subclass
     * can adjust the dialog.
     */
    public void doWithinAction(JDialog dialog) {
    }

    /**
     * Returns 0 on every path; the font check or the save prompt can end it early without showing
     * the wizard.
     */
    public int doAction() {

        boolean continueOn = JpegWizardAction.checkForMissingFonts();
        if (continueOn == false ) {
            return 0;
        }

        // The page thumbnail is saved only when the project has unsaved changes, before the save
        // prompt below is shown.
        if (Builder.mainDialog.getCommander().projectDirty) {
            // Before we compile force the thumbnail to save
            Builder.mainDialog.getPageTable().savePageButtonImage();
        }

        continueOn = JpegWizardAction.isProjectSaved();
        if (continueOn == false ) {
            return 0;
        }

        final Wizard wiz = createWizard();
        if(wiz != null) {
            // A journal's pages are its photo covers: the spine page shows them and the order
            // reads the cover kind.
            Map<String, Object> settings = new HashMap<String, Object>();
            settings.put("PhotoRadioButton", Boolean.TRUE);
            settings.put("JournalCoverOption", Boolean.TRUE);
            // Passing this as the receiver routes finished and cancelled back to this instance,
            // which is why dialog must be assigned before the wizard can end.
            dialog = createDialog(wiz, this, settings);
            doWithinAction(dialog);

            dialog.setTitle( (String) getValue(Action.NAME) );
            dialog.setVisible(true);

            // Kick off the exporter
            if ( wizardData != null ) {
                JFrame frame = Builder.mainDialog.getFrame();

                String pURL = Res.get("dialog.share.option.journal.url.upload");

                File output = (File) wizardData.get("OutputDir");
                if (output.exists() == false ) {
                    logger.debug("Creating jpeg output dir: "+output.getAbsolutePath());
                    output.mkdirs();
                }
                // Fixed journal settings are written after the wizard closes, so they override
                // anything the wizard stored under the same keys: no zip, the upload URL from
                // resources, the JOURNAL type and a resolution of 300.
                wizardData.put("zip", false);
                wizardData.put("URL", pURL);
                wizardData.put("ExportType", ExportJpegImagesWorker.ExportType.JOURNAL);
                wizardData.put("Resolution", 300);
                JpegWizardAction jpegAction = (JpegWizardAction)ActionFactory.getAction(JpegWizardAction.class);
                // getCompression also writes the chosen quality into the project and marks it
                // dirty when it differs from the stored value; for example, a quality of 80
                // becomes 0.8f.
                wizardData.put("Compression", jpegAction.getCompression(wizardData));
                // Stored as an int array of the selected page numbers in ascending order, for
                // example [1, 3].
                wizardData.put("PageOrder", getPageNumbers(wizardData));
                if (logger.isDebugEnabled()) {
                    Set<String> keys = wizardData.keySet();
                    Iterator<String> iter = keys.iterator();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        Object value = wizardData.get(key);
                        logger.debug("Key: " + key + " = "+value);
                    }
                }
                // Clears the canvas selection before the export starts.
                Builder.mainDialog.getCanvas().setSelectedObject(null);
                // Goes through the overridable factory method, so a subclass can supply a
                // different worker for the same settings map.
                SwingWorkerVariant exporter = getExportWorker(frame, wizardData);
                exporter.start();

            }
            // Disposed on both the finished and the cancelled path, after any export has been
            // started.
            dialog.dispose();
        }

        return 0;
    }

    /**
     * Override point for the export worker; the default builds an ExportJpegImagesWorker from the
     * given parent component and settings map.
     */
    protected SwingWorkerVariant getExportWorker(Component component, Map wizardData) {
        return new ExportJpegImagesWorker(component, wizardData);
    }

    /**
     * The pages run in this order: welcome, page choice, cover options, quality, location,
     * summary. The chooser, location and summary pages are told that the export is a journal.
     */
    public Wizard createWizard() {

        BookWelcome welcome = new BookWelcome();
        PageChooser pageChooser = new PageChooser(ExportJpegImagesWorker.ExportType.JOURNAL);
        BookCoverOptions coverOptions = new BookCoverOptions();

        JpegQuality imageQuality = new JpegQuality();
        ExportLocation exportLocation = new ExportLocation(ExportJpegImagesWorker.ExportType.JOURNAL);
        BookSummary bookSummary = new BookSummary(ExportJpegImagesWorker.ExportType.JOURNAL);
        WizardPage[] pages = new WizardPage[] { welcome, pageChooser, coverOptions, imageQuality, exportLocation, bookSummary };

        return WizardPage.createWizard(pages);

    }

    /**
     * Collects the numbers of the pages marked as selected ("Page:1", "Page:2", ...)
     * until the first missing key.
     *
     * @param data the wizard settings
     * @return the selected page numbers
     */
    public int[] getPageNumbers(Map data) {
        // Reads consecutive keys from "Page:1" and stops at the first key with no value, so a gap
        // ends the scan even if later keys exist. Example: Page:1=TRUE, Page:2=FALSE, Page:3=TRUE
        // and no Page:4 gives [1, 3]. Only values equal to Boolean.TRUE count, and with no
        // "Page:1" the result is an empty array.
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
            pagenums[j] = pageList.get(j);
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

        // A result that is not a Map would throw ClassCastException here.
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

        // Hiding the dialog lets doAction resume; it then finds wizardData null and skips the
        // export.
        dialog.setVisible(false);
        wizardData=null;

    }

    /**
     * Create a dialog and install the passed wizard in it, with the passed
     * result receiver and settings object.
     */
    public static JDialog createDialog(final Wizard wizard, WizardResultReceiver receiver) {
        // Delegates with no initial settings.
        return createDialog(wizard, receiver, null);
    }
    public static JDialog createDialog(final Wizard wizard, WizardResultReceiver receiver, Map settingsMap) {

        // The dialog is parented to and centred on the main frame; the shared wizard sidebar image
        // is built on first use through the JpegWizardAction instance.
        final FadeDialog  dlg = new FadeDialog(Builder.mainDialog.getFrame(), true);
        dlg.setTitle(wizard.getTitle());


        if ( UIManager.get("wizard.sidebar.image") == null) {
            // Need to build the side image if one was not previously created
            JpegWizardAction jpegAction = (JpegWizardAction)ActionFactory.getAction(JpegWizardAction.class);
            jpegAction.setSidebarImage();
        }
        // Tree.font is set to the label font only while the wizard panel is installed and is then
        // restored. The red error colour, by contrast, stays in UIManager.
        Font font = UIManager.getFont("Tree.font");
        UIManager.put("Tree.font", UIManager.getFont("Label.font"));
        UIManager.put("nb.errorColor", new ColorUIResource(Color.RED));
        WizardDisplayer.installInContainer(dlg.getContentPane(), BorderLayout.CENTER, wizard, null,  settingsMap, receiver);
        UIManager.put("Tree.font", font);

        dlg.pack();
        dlg.setLocationRelativeTo(Builder.mainDialog.getFrame());
        // The close button does nothing on its own; the listener below decides whether the window
        // may close.
        dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        dlg.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (!(e.getWindow() instanceof JDialog)){
                    return;
                } else {
                    JDialog dlg = (JDialog) e.getWindow();
                    // The window closes only if the wizard is not busy and its cancel call returns
                    // true; otherwise the close request is ignored and the dialog stays open.
                    if (!wizard.isBusy() && wizard.cancel(null)) {
                        dlg.setVisible(false);
                        dlg.dispose();
                    }
                }
            }
        });

        return dlg;
    }
}
