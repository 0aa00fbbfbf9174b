/*
 * Initialises a checkbox form component from installer variables. On macOS the box is checked and
 * shown only when isAtLeastLion is false. On other platforms the box is checked and shown only
 * when rebootRequired is false.
 */
import com.install4j.api.Util;
import com.install4j.api.context.Context;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

import javax.swing.JCheckBox;

public class I4jScript_Internal_16 extends Script {

    private void eval(Context context, FormComponent formComponent, FormEnvironment formEnvironment, JCheckBox checkBox) throws Exception {

        if (Util.isMacOS()) {
            boolean isAtLeastLion = context.getBooleanVariable("isAtLeastLion");
            // Selection and visibility follow the same flag, so a hidden box is always unchecked
            // and carries no selected value forward.
            checkBox.setSelected(!isAtLeastLion);
            checkBox.setVisible(!isAtLeastLion);
        } else {
            boolean reboot = context.getBooleanVariable("rebootRequired");
            checkBox.setSelected(!reboot);
            checkBox.setVisible(!reboot);
        }
    }

    protected Object evaluate(Object[] args) throws Exception {
        eval((Context) args[0], (FormComponent) args[1], (FormEnvironment) args[2], (JCheckBox) args[3]);
        // Returns null because the script works only by changing the checkbox.
        return null;
    }
}
