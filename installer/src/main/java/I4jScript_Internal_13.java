/*
 * Reports whether the installer runs on macOS, wrapping Util.isMacOS() as an Object so that a
 * condition expression can consume it.
 */
import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_13 extends Script {

    private boolean eval(InstallerContext context) throws Exception {
        return Util.isMacOS();
    }

    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0]));
    }
}
