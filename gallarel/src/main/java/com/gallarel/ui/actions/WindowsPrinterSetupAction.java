/*
 * Menu action that opens the printer selection dialog, or sends the user to registration instead
 * when running as a limited trial.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.licensing.ProductKey;
import com.gallarel.printing.PrintWorker;
import com.gallarel.util.Res;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class WindowsPrinterSetupAction extends ApplicationAction
{
    @InjectedResource(key = "MB_selectPrinter")
    private ImageIcon smallIcon;

    /** call the resource manager to populate the images */
    private void injectResources()
    {
        ResourceInjector.get("images").inject(this);
    }

    public WindowsPrinterSetupAction()
    {
        super(Res.get("dialog.print.button.printer"));
        injectResources();

        // Small Icon (menu)
        putValue(Action.SMALL_ICON, smallIcon);
    }

    public int doAction()
    {
        // Both conditions must hold, trial run mode and the LimitedTrial feature flag; in any
        // other case printer setup proceeds.
        if (Builder.getRunMode() == ProductKey.APP_TYPES.TRIAL &&
            FeatureMap.getInstance().get("LimitedTrial"))
        {
            Builder.mainDialog.getCommander().doRegister();
        }
        else
        {
            // The printer dialog is given the JDialog that holds the triggering component as its
            // owner, when there is one, so it opens over that dialog; from any other window the
            // owner passed is null.
            JComponent source = (JComponent) event.getSource();
            if (source.getTopLevelAncestor() instanceof JDialog)
                PrintWorker.vistaPrinterSetup(
                        (JDialog) source.getTopLevelAncestor());
            else
                PrintWorker.vistaPrinterSetup(null);
        }
        return (0);
    }
}
