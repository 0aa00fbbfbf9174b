import com.install4j.api.actions.InstallAction;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.HostInstallerContext;

import java.io.File;

import javax.swing.JCheckBox;

/**
 * Does the installer host's part for the installer scripts, as in a console run: creates the
 * context, action, screen and form objects, sets the installer variables, calls each script's
 * evaluate with the arguments the installer passes it and prints what each returns or does.
 * The result of the OS X 10.7 check (9) becomes the installer variable isAtLeastLion, as the
 * installer stores a script action's result.
 *
 * Usage: InstallerHostExample [installation directory] [unattended] [variable=true|false ...]
 * (variables: rebootRequired, executeLauncherAction). The OS is read from os.name/os.version.
 */
public class InstallerHostExample {

    public static void main(String[] args) throws Exception {
        HostInstallerContext context = new HostInstallerContext();
        context.setConsole(true);
        context.setInstallationDirectory(new File(args.length > 0 ? args[0] : ".").getAbsoluteFile());
        context.setVariable("rebootRequired", Boolean.FALSE);
        context.setVariable("executeLauncherAction", Boolean.TRUE);
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("unattended")) {
                context.setUnattended(true);
            } else if (args[i].indexOf('=') > 0) {
                String[] nameValue = args[i].split("=", 2);
                context.setVariable(nameValue[0], Boolean.valueOf(nameValue[1]));
            }
        }
        InstallAction action = new InstallAction() {
        };
        InstallerScreen screen = new InstallerScreen() {
        };
        FormComponent formComponent = new FormComponent() {
        };
        FormEnvironment formEnvironment = new FormEnvironment() {
        };

        System.out.println("os.name=" + System.getProperty("os.name") + " os.version=" + System.getProperty("os.version")
                + " installation directory=" + context.getInstallationDirectory() + " unattended=" + context.isUnattended()
                + " rebootRequired=" + context.getBooleanVariable("rebootRequired")
                + " executeLauncherAction=" + context.getBooleanVariable("executeLauncherAction"));

        Object atLeastLion = new I4jScript_Internal_9().evaluate(new Object[] {context, action});
        context.setVariable("isAtLeastLion", atLeastLion);
        System.out.println("9  OS X 10.7 check -> isAtLeastLion = " + atLeastLion);
        System.out.println("10 isAtLeastLion condition: " + new I4jScript_Internal_10().evaluate(new Object[] {context, action}));
        System.out.println("11 add-on installer directory check:");
        System.out.println("   " + new I4jScript_Internal_11().evaluate(new Object[] {context, screen}));
        System.out.println("12 Windows condition: " + new I4jScript_Internal_12().evaluate(new Object[] {context}));
        System.out.println("13 Mac OS condition: " + new I4jScript_Internal_13().evaluate(new Object[] {context}));
        System.out.println("14 Mac OS launcher action condition: " + new I4jScript_Internal_14().evaluate(new Object[] {context, action}));
        System.out.println("15 Windows launcher action condition: " + new I4jScript_Internal_15().evaluate(new Object[] {context, action}));
        JCheckBox checkBox = new JCheckBox();
        new I4jScript_Internal_16().evaluate(new Object[] {context, formComponent, formEnvironment, checkBox});
        System.out.println("16 check box: selected=" + checkBox.isSelected() + " visible=" + checkBox.isVisible());
    }
}
