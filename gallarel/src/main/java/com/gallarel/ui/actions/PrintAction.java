/*
 * Prints the current project. In a limited trial it only opens registration; otherwise, unless the
 * event is a key repeat, it warns about missing fonts, offers to save a modified project, then
 * shows the print wizard and processes the job only when the wizard closes with OK.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.PrintWizardDialog;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.licensing.ProductKey;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class PrintAction extends ApplicationAction
{
	@InjectedResource(key="TB_print")
	private ImageIcon largeIcon;

	@InjectedResource(key="TB_printPressed")
	 private ImageIcon largeIconPressed;

	@InjectedResource(key="TB_printRollover")
	 private ImageIcon largeIconRollover;

	@InjectedResource(key="MB_print")
	private ImageIcon smallIcon;

	@InjectedResource(key="CP_sharePrint")
	private ImageIcon extraLargeIcon;
	@InjectedResource(key="CP_sharePrintPressed")
	private ImageIcon extraLargeIconPressed;
	@InjectedResource(key="CP_sharePrintRollover")
	private ImageIcon extraLargeIconRollover;

	public PrintAction()
	{
		this(Res.get("Item_Print"));
	}

	public PrintAction(String pName)
	{
		super(pName);
		injectResources();
		// Accelerator is the platform's menu-shortcut modifier plus P.
		putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
		putValue("ShortDescription", Res.get("TT_print"));
		putValue("SwingLargeIconKey", largeIcon);
		putValue("PressedIconKey", largeIconPressed);
		putValue("RolloverIconKey", largeIconRollover);
		putValue("SmallIcon", smallIcon);
		putValue("ExtraLargeIconKey", extraLargeIcon);
		putValue("ExtraLargeIconKeyPressed", extraLargeIconPressed);
		putValue("ExtraLargeIconKeyRollover", extraLargeIconRollover);
	}

	private void injectResources()
	{
		ResourceInjector.get("images").inject(true, new Object[]{this});
	}

	public int doAction()
	{
		// The trial check comes first, so a limited trial never reaches the font or save prompts.
		if((Builder.getRunMode() == ProductKey.APP_TYPES.TRIAL) && FeatureMap.getInstance().<Boolean>get("LimitedTrial")) {
			Builder.mainDialog.getCommander().doRegister();
		} else {
			MainDialog app = Builder.mainDialog;
			AppCommander commander = app.getCommander();

			// When repeatKeyEvent is set nothing is shown and 0 is returned.
			if(!repeatKeyEvent) {
				List<String> missingFonts = commander.getListOfMissingFonts(commander.project, null);
				// A null list means no fonts are missing; names are joined with ", ", so [Arial,
				// Serif] appears as "Arial, Serif" in the message.
				if(missingFonts != null) {
					StringBuilder fNames = new StringBuilder();
					for(int x = 0; x < missingFonts.size(); x++) {
						if(fNames.length() > 0) {
							fNames.append(", ");
						}
						fNames.append(missingFonts.get(x));
					}
					int result = JOptionPane.showConfirmDialog(app.getFrame(), Utility.buildString(Res.get("Print_MissingFontsMsg"), fNames.toString()), "", JOptionPane.YES_NO_OPTION);
					// Any answer other than Yes stops printing and returns that dialog code
					// instead of 0.
					if((result == JOptionPane.NO_OPTION) || (result == JOptionPane.CANCEL_OPTION) || (result == JOptionPane.CLOSED_OPTION)) {
						return result;
					}
				}

				int result = JOptionPane.NO_OPTION;
				if(commander.projectDirty) {
					String albumName = FileUtils.getFileNameExtensionRemoved(commander.projectFile.getName());
					// One extension is stripped for the title, and a second when the rest still
					// ends with the bundle extension, so a bundled project shows its bare name.
					if(albumName.endsWith(Res.get("supported.bundle_ext"))) {
						albumName = FileUtils.getFileNameExtensionRemoved(albumName);
					}
					result = JOptionPane.showConfirmDialog(app.getFrame(), Res.get("SaveBeforePrint"), albumName, JOptionPane.YES_NO_CANCEL_OPTION);
				}
				// Yes (same value as OK_OPTION) saves first; No prints unsaved; Cancel stops
				// before the print dialog.
				if(result == JOptionPane.OK_OPTION) {
					ActionFactory.getAction(SaveAlbumAction.class).doAction();
				}
				if(result != JOptionPane.CANCEL_OPTION) {
					PrintWizardDialog printDlg;
					// Any Throwable while getting the dialog is passed to ErrorHandler and
					// printing is skipped.
					try {
						printDlg = app.getDialogManager().getPrintWizardDialog(app.getFrame());
					} catch(Throwable t) {
						printDlg = null;
						ErrorHandler.handleError(t);
					}
					if(printDlg != null) {
						// Large-project and default-to-crop settings are applied before the dialog
						// is shown.
						if(ProjectDefines.isLargeProjectType()) {
							printDlg.setProjectAsLarge();
						}
						if(ProjectDefines.isDefaultToCropProjectType()) {
							printDlg.setProjectAsDefaultToCrop();
						}
						printDlg.setVisible(true);
						if(printDlg.OPTION == JOptionPane.OK_OPTION) {
							printDlg.process(false);
						}
					}
				}
			}
		}
		return 0;
	}
}
