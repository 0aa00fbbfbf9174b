/*
 * Returns the installer variable isAtLeastLion as a wrapped boolean, so that a condition on an
 * install action can read a flag set elsewhere in the context.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_10 extends Script {

    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        return context.getBooleanVariable("isAtLeastLion");
    }

    protected Object evaluate(Object[] args) throws Exception {
        // The arguments arrive by position: the context first, then the action.
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
    }
}
