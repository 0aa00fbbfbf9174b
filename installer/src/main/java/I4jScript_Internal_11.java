/*
 * Validates the chosen installation directory for an add-on installer. ApplicationRegistry checks
 * whether the directory is a valid update target. If it is not, the user sees an HTML error
 * dialog, and false is returned so the screen keeps the user on the directory choice.
 */
import com.install4j.api.ApplicationRegistry;
import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_11 extends Script {

    private boolean eval(InstallerContext context, InstallerScreen screen) throws Exception {
        boolean result = ApplicationRegistry.isUpdateDirectory(context.getInstallationDirectory());
        // The dialog appears only when the directory is rejected, so a valid directory passes
        // without any prompt.
        if (!result) {
            Util.showErrorMessage("<html>This is an add on installer. The directory you have<br>" +
                "selected doesn't contain the target application.<br>" +
                "Please choose another one.</html>");
        }
        return result;
    }

    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallerScreen) args[1]));
    }
}
