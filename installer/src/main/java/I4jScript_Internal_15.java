/*
 * Decides whether the launcher action runs. The result is true only on Windows, when the
 * executeLauncherAction variable is true and the installer is not running unattended.
 */
import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_15 extends Script {

    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        // Starts as false, so on any other platform the action is skipped without reading the
        // variable.
        boolean doExec = false;
        if (Util.isWindows()) {
            doExec = context.getBooleanVariable("executeLauncherAction") && !context.isUnattended();
        }

        return doExec;
    }

    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
    }
}
