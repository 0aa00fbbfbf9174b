/*
 * Works out from the os.version system property whether macOS is at version 10.7 or later. On
 * every other platform it returns a wrapped false.
 */
import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_9 extends Script {

    private Object eval(InstallerContext context, InstallAction action) throws Exception {
        boolean atLeastLion = false;
        if (Util.isMacOS()) {
            // A version without a dot-separated minor part counts as minor 0; non-numeric parts
            // throw instead of returning.
            String[] versionStrings = System.getProperty("os.version").split("\\.");
            int major = Integer.parseInt(versionStrings[0]);
            int minor = versionStrings.length > 1 ? Integer.parseInt(versionStrings[1]) : 0;
            // For example, 10.6.8 gives major 10 and minor 6, so the result stays false, while
            // 10.7 or 11.2 gives true.
            if (major > 10 || (major == 10 && minor >= 7)) {
                atLeastLion = true;
            }
        }
        // The boolean is autoboxed to fit the Object return type, and evaluate passes it on to
        // PrimitiveWrapper.
        return atLeastLion;
    }

    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
    }
}
