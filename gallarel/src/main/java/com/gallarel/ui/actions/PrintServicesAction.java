/*
 * Gathers settings for a print-service export through a five-page wizard and passes them to an
 * ExportJpegImagesWorker. doAction shows the wizard dialog; the finished and cancelled callbacks
 * store or clear wizardData and hide the dialog. doAction then reads wizardData, adds fixed export
 * settings and starts the worker. The dialog field is shared between doAction and those callbacks.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.wizard.BookSummary;
import com.gallarel.dlog.wizard.ExportLocation;
import com.gallarel.dlog.wizard.JpegQuality;
import com.gallarel.dlog.wizard.PageChooser;
import com.gallarel.dlog.wizard.SRWizardPage;
import com.gallarel.dlog.wizard.WizardWelcome;
import com.gallarel.framework.Builder;
import com.gallarel.renderer.ExportJpegImagesWorker;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;
import com.gallarel.util.Utility;

import java.awt.Component;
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

public class PrintServicesAction extends ApplicationAction implements WizardResultReceiver
{
	/**
	 * Wizard result map: set by finished, cleared by cancelled, read by doAction after the dialog
	 * is shown.
	 */
	private Map<String, Object> wizardData;
	private JDialog dialog;

	public PrintServicesAction()
	{
		this("Individual Page Wizard");
	}

	public PrintServicesAction(String pName)
	{
		super(pName);
		try {
			// If the icon cannot be loaded the stack trace is printed and smallIcon stays null.
			smallIcon = Utility.injectIcon("MB_card");
		} catch(Throwable throwable) {
			throwable.printStackTrace();
		}
		putValue("SmallIcon", smallIcon);
	}

	private ImageIcon smallIcon;

	/**
	 * Empty hook run after the dialog is built and before it is shown, so a subclass can adjust
	 * it.
	 */
	public void doWithinAction(JDialog dialog)
	{
	}

	public int doAction()
	{
		// Export goes ahead only when both the missing-font check and the saved-project check
		// pass; a dirty project first has its page button image refreshed.
		if(JpegWizardAction.checkForMissingFonts()) {
			if(Builder.mainDialog.getCommander().projectDirty) {
				Builder.mainDialog.getPageTable().savePageButtonImage();
			}
			if(JpegWizardAction.isProjectSaved()) {
				Wizard wiz = this.createWizard();
				if(wiz != null) {
					// This builds the wizard object into a dialog instance
					dialog = BookWizardAction.createDialog(wiz, this);
					doWithinAction(dialog);
					// Launch the dialog.  When the user finishes (or cancels)
					// the dialog the following finished...() method gets
					// called
					dialog.setVisible(true);

					if(wizardData != null) {
						JFrame frame = Builder.mainDialog.getFrame();
						String pURL = Res.get("dialog.share.option.professional.url.upload");

						// The chosen output folder, with any missing parents, is created when it
						// doesn't exist yet.
						File output = (File)wizardData.get("OutputDir");
						if(!output.exists()) {
							logger.debug("Creating print services output dir: " + output.getAbsolutePath());
							output.mkdirs();
						}
						// Fixed settings for this export: no zip, the upload URL resource, the
						// PRINTSERVICE type and resolution 200; compression and page order are
						// derived from the wizard answers by JpegWizardAction.
						wizardData.put("zip", false);
						wizardData.put("URL", pURL);
						wizardData.put("ExportType", ExportJpegImagesWorker.ExportType.PRINTSERVICE);
						wizardData.put("Resolution", 200);
						JpegWizardAction jpegAction = (JpegWizardAction)ActionFactory.getAction(JpegWizardAction.class);
						wizardData.put("Compression", jpegAction.getCompression(wizardData));
						wizardData.put("PageOrder", jpegAction.getPageNumbers(wizardData));
						if(logger.isDebugEnabled()) {
							Set<String> keys = wizardData.keySet();
							Iterator<String> iter = keys.iterator();
							while(iter.hasNext()) {
								String key = iter.next();
								Object value = wizardData.get(key);
								logger.debug("Key: " + key + " = " + value);
							}
						}
						// The canvas selection is cleared before the worker starts.
						Builder.mainDialog.getCanvas().setSelectedObject(null);
						SwingWorkerVariant exporter = getExportWorker(frame, wizardData);
						exporter.start();
					}
					// The dialog is disposed whether the wizard finished or was cancelled.
					dialog.dispose();
				}
			}
		}
		return 0;
	}

	/**
	 * Factory for the export worker, so a subclass can supply another SwingWorkerVariant for the
	 * same data map.
	 */
	protected SwingWorkerVariant getExportWorker(Component component, Map<?, ?> data)
	{
		return new ExportJpegImagesWorker(component, data);
	}

	/**
	 * When the user clicks the finish button, you get the data map from the
	 * wizard
	 */
	public void finished(Object result)
	{
		// Keeps the wizard's result map and hides the dialog so doAction can carry on with the
		// export.
		wizardData = (Map<String, Object>)result;
		dialog.setVisible(false);
	}

	/**
	 * Clearing wizardData makes doAction skip the export.
	 */
	@SuppressWarnings ("unchecked")
	public void cancelled(Map data)
	{
		dialog.setVisible(false);
		wizardData = null;
	}

	/**
	 * Builds the wizard from five pages in order: welcome, page chooser, JPEG quality, export
	 * location and summary, titled with this action's Name value. If the welcome image fails to
	 * load the exception is ignored and null is passed.
	 */
	public Wizard createWizard()
	{
		String message = MessageFormat.format(Res.get("dialog.share.option.professional.description"), Res.get("dialog.share.option.professional.url.info"));
		BufferedImage ghostImage = null;
		try {
			ghostImage = Utility.injectImage("DLG_calendarWelcome");
		} catch(Exception e) {
		}

		WizardWelcome welcome = new WizardWelcome(ghostImage, message);

		PageChooser pageChooser = new PageChooser(ExportJpegImagesWorker.ExportType.PRINTSERVICE);

		JpegQuality imageQuality = new JpegQuality();

		ExportLocation exportLocation = new ExportLocation(ExportJpegImagesWorker.ExportType.PRINTSERVICE);

		BookSummary bookSummary = new BookSummary(ExportJpegImagesWorker.ExportType.PRINTSERVICE);

		// turn the array of panels into an array of WizardPage objects
		SRWizardPage[] wizardPages = new SRWizardPage[]{
						// Welcome Screen
						welcome,
						// Page selection
						pageChooser,
						// Image quality
						imageQuality,
						// Export Location
						exportLocation,
						// Confirm screen
						bookSummary
		};

		// This will build the wizard object.
		// the String is the title of the window
		return WizardPage.createWizard((String)getValue("Name"), wizardPages);
	}
}
