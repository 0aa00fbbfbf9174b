/*
 * Exports project pages as trading card JPEGs by way of a wizard. Projects with an aspect ratio of
 * 1 or more are only offered a conversion through `ChangeProjectAction`. Otherwise, after font and
 * save checks, the wizard dialog is shown. Its `finished` and `cancelled` callbacks set or clear
 * `wizardData` and hide the dialog, and `doAction` reads `wizardData` once `setVisible` returns.
 * Fixed export settings are then added to the data, which is handed to a background export worker.
 * Subclasses can adjust the dialog through `doWithinAction` and supply their own worker through
 * `getExportWorker`.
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
import com.gallarel.util.ProjectDefines;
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

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.netbeans.api.wizard.WizardResultReceiver;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;

public class TradingCardWizardAction extends ApplicationAction implements WizardResultReceiver {
	/**
	 * Set by `finished` and set to null by `cancelled`, so a null value after the dialog closes
	 * means nothing is exported.
	 */
	private Map<String, Object> wizardData; //data submitted via the wizard
	private JDialog dialog;	//wizard dialog
	private ImageIcon smallIcon;
	
	public TradingCardWizardAction() {
		this(Res.get("dialog.share.option.tradingcard"));
	}

	public TradingCardWizardAction(String pName) {
		super(pName);
		// If the icon fails to load, the error is printed and `SMALL_ICON` is stored as null.
		try {
			smallIcon = Utility.injectIcon("MB_tradingcard");
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		putValue(SMALL_ICON, smallIcon);
	}

	public void doWithinAction(JDialog dialog) {
		//Hook for sub-types to adjust the dialog before it is shown
	}
	
	public int doAction() {
		// check aspect ration of project
		if (ProjectDefines.getAspectRatio() >= 1.0) {
			int result = 1;
			result = JOptionPane.showConfirmDialog(
					Builder.mainDialog.getFrame(), Res
							.get("TradingCardConvertMsg"), Builder.mainDialog
							.getCommander().projectFile.getName(),
					JOptionPane.YES_NO_OPTION);

			// `OK_OPTION` has the same value as `YES_OPTION`, so answering Yes runs the project
			// change; the wizard is not started in either case.
			if (result == JOptionPane.OK_OPTION) {
				ActionFactory.getAction(ChangeProjectAction.class).doAction();
			}
		} else {
			// check for missing fonts
			if (JpegWizardAction.checkForMissingFonts()) {	
				// The page button image is saved while the project is dirty, before the
				// saved-project check below.
				if (Builder.mainDialog.getCommander().projectDirty) {
					Builder.mainDialog.getPageTable().savePageButtonImage();
				}

				if (JpegWizardAction.isProjectSaved()) {
					Wizard wiz = createWizard();
					dialog = BookWizardAction.createDialog(wiz, this);
					doWithinAction(dialog);
					dialog.setVisible(true);

					if (wizardData != null) {
						JFrame frame = Builder.mainDialog.getFrame();

						String pURL = Res.get("dialog.share.option.tradingcard.url.upload");
						File output = (File) wizardData.get("OutputDir");

						// The chosen output folder is created, with its parents, when it does not
						// exist yet.
						if (!output.exists()) {
							logger.debug("Creating trading card output dir: "+ output.getAbsolutePath());
							output.mkdirs();
						}

						// These fixed values replace anything the wizard stored under the same
						// keys: no zip, the upload URL, the trading card export type and a
						// resolution of 200.
						wizardData.put("zip", false);
						wizardData.put("URL", pURL);
						wizardData.put("ExportType",ExportJpegImagesWorker.ExportType.TRADINGCARD);
						wizardData.put("Resolution",200);  //ensure 200 LPI

						JpegWizardAction jpegAction = (JpegWizardAction) ActionFactory.getAction(JpegWizardAction.class);
						// Compression and page order are computed from the wizard data by
						// `JpegWizardAction` and stored back into it for the worker.
						wizardData.put("Compression", jpegAction.getCompression(wizardData));
						wizardData.put("PageOrder", jpegAction.getPageNumbers(wizardData));

						if (logger.isDebugEnabled()) {
							Set<String> keys = wizardData.keySet();
							Iterator<String> iter = keys.iterator();
							while (iter.hasNext()) {
								String key = iter.next();
								Object value = wizardData.get(key);
								logger.debug("Key: " + key + " = " + value);
							}
						}

						Builder.mainDialog.getCanvas().setSelectedObject(null);
						SwingWorkerVariant exporter = getExportWorker(frame,wizardData);
						// The export runs in the background, and the wizard dialog is disposed
						// right after, whether the user finished or cancelled.
						exporter.start();
					}
					dialog.dispose();
				}
			}
		}
		return 0;
	}

	/**
	 * Subclasses can override this to run a different worker on the same data map.
	 */
	protected SwingWorkerVariant getExportWorker(Component component, Map data) {
		return new ExportJpegImagesWorker(component, data);
	}

	public void finished(Object result) {
		wizardData = (Map) result;
		dialog.setVisible(false);
	}

	public void cancelled(Map result) {
		dialog.setVisible(false);
		wizardData = null;
	}

	/**
	 * Builds the five wizard pages in order: welcome, page choice, JPEG quality, export location
	 * and summary. If the welcome image fails to load, the welcome page gets a null image, and the
	 * wizard is titled with this action's name.
	 */
	public Wizard createWizard() {
        String message = MessageFormat.format(Res.get("dialog.share.option.tradingcard.description"), 
        									  Res.get("dialog.share.option.tradingcard.url.info"));
        BufferedImage ghostImage = null;
        try {
        	ghostImage = Utility.injectImage("DLG_tradingwelcome");
		} catch (Exception e) { }
        WizardWelcome welcome = new WizardWelcome(ghostImage, message);
		PageChooser pageChooser = new PageChooser(ExportJpegImagesWorker.ExportType.TRADINGCARD);
		JpegQuality imageQuality = new JpegQuality();		
		ExportLocation exportLocation = new ExportLocation(ExportJpegImagesWorker.ExportType.TRADINGCARD);
		BookSummary bookSummary = new BookSummary(ExportJpegImagesWorker.ExportType.TRADINGCARD);

		SRWizardPage[] wizardPages = {welcome, pageChooser,
				imageQuality, exportLocation,
				bookSummary };
		return WizardPage.createWizard((String) this.getValue(Action.NAME),	wizardPages);
	}
}
