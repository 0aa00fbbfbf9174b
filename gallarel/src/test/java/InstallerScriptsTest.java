/*
 * Calls the installer's script classes directly, each through evaluate with the argument array the
 * installer would hand it, on a HostInstallerContext made fresh for each test. The operating
 * system is faked by overwriting the os.name and os.version system properties through os, and
 * tearDown restores the values setUp saved. Installer variables set on the context (isAtLeastLion,
 * executeLauncherAction, rebootRequired) and its installation directory steer the other scripts,
 * and each test checks the Boolean result or, for the check box script, the box's state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.HostInstallerContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.swing.JCheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The installer scripts (installer), each called through evaluate with the arguments the installer
 * passes, on the installer host's context.
 */
public class InstallerScriptsTest {

    /**
     * Gives each test folders of its own, removed after it, to serve as installation directories.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The real values, read before any test overwrites them, so that later tests in the same JVM
     * do not see a faked system.
     */
    private String osName;
    private String osVersion;
    /**
     * Made anew in setUp, so variables and the unattended flag set by one test never reach
     * another.
     */
    private HostInstallerContext context;
    /**
     * An anonymous InstallAction with no body of its own, passed to the scripts whose arguments
     * include the action.
     */
    private final InstallAction action = new InstallAction() {
    };

    @Before
    public void setUp() {
        osName = System.getProperty("os.name");
        osVersion = System.getProperty("os.version");
        context = new HostInstallerContext();
        // The add-on test reads the refusal message from System.out, so the context runs in
        // console mode.
        context.setConsole(true);
    }

    @After
    public void tearDown() {
        System.setProperty("os.name", osName);
        System.setProperty("os.version", osVersion);
    }

    /**
     * Both properties are set together; the scripts read them when evaluated, not when
     * constructed.
     */
    private static void os(String name, String version) {
        System.setProperty("os.name", name);
        System.setProperty("os.version", version);
    }

    @Test
    public void lionCheckParsesTheMacVersion() throws Exception {
        // 10.7.5 and 10.6.8 give TRUE and FALSE; "11", with no minor part, still gives TRUE; a
        // Windows name gives FALSE whatever the version.
        os("Mac OS X", "10.7.5");
        assertEquals(Boolean.TRUE, new I4jScript_Internal_9().evaluate(new Object[] {context, action}));
        os("Mac OS X", "10.6.8");
        assertEquals(Boolean.FALSE, new I4jScript_Internal_9().evaluate(new Object[] {context, action}));
        os("Mac OS X", "11");
        assertEquals(Boolean.TRUE, new I4jScript_Internal_9().evaluate(new Object[] {context, action}));
        os("Windows 7", "6.1");
        assertEquals(Boolean.FALSE, new I4jScript_Internal_9().evaluate(new Object[] {context, action}));
    }

    @Test
    public void lionConditionFollowsTheVariable() throws Exception {
        // Script 10 hands back the isAtLeastLion variable, so it gives the same result as script 9
        // computed earlier.
        context.setVariable("isAtLeastLion", Boolean.TRUE);
        assertEquals(Boolean.TRUE, new I4jScript_Internal_10().evaluate(new Object[] {context, action}));
        context.setVariable("isAtLeastLion", Boolean.FALSE);
        assertEquals(Boolean.FALSE, new I4jScript_Internal_10().evaluate(new Object[] {context, action}));
    }

    @Test
    public void addOnInstallerRefusesADirectoryWithoutTheApplication() throws Exception {
        InstallerScreen screen = new InstallerScreen() {
        };
        // A folder holding a .install4j subfolder counts as an installed application and is
        // accepted.
        File installed = tmp.newFolder("installed");
        new File(installed, ".install4j").mkdir();
        context.setInstallationDirectory(installed);
        assertEquals(Boolean.TRUE, new I4jScript_Internal_11().evaluate(new Object[] {context, screen}));

        context.setInstallationDirectory(tmp.newFolder("empty"));
        // Output is redirected only around the call and put back in finally, so a failing script
        // cannot leave System.out captured.
        PrintStream out = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        System.setOut(new PrintStream(shown, true));
        Object result;
        try {
            result = new I4jScript_Internal_11().evaluate(new Object[] {context, screen});
        } finally {
            System.setOut(out);
        }
        assertEquals(Boolean.FALSE, result);
        assertTrue(shown.toString(), shown.toString().contains("doesn't contain the target application"));
    }

    @Test
    public void windowsAndMacConditions() throws Exception {
        // Script 12 is TRUE only on Windows and script 13 only on Mac OS X.
        os("Windows 10", "10.0");
        assertEquals(Boolean.TRUE, new I4jScript_Internal_12().evaluate(new Object[] {context}));
        assertEquals(Boolean.FALSE, new I4jScript_Internal_13().evaluate(new Object[] {context}));
        os("Mac OS X", "10.9");
        assertEquals(Boolean.FALSE, new I4jScript_Internal_12().evaluate(new Object[] {context}));
        assertEquals(Boolean.TRUE, new I4jScript_Internal_13().evaluate(new Object[] {context}));
    }

    @Test
    public void launcherActionRunsOnlyInteractivelyOnItsSystem() throws Exception {
        // Script 14 is for Mac and 15 for Windows; 15 also turns FALSE when the run is unattended
        // or the variable is FALSE.
        context.setVariable("executeLauncherAction", Boolean.TRUE);
        os("Mac OS X", "10.9");
        assertEquals(Boolean.TRUE, new I4jScript_Internal_14().evaluate(new Object[] {context, action}));
        assertEquals(Boolean.FALSE, new I4jScript_Internal_15().evaluate(new Object[] {context, action}));
        os("Windows 10", "10.0");
        assertEquals(Boolean.FALSE, new I4jScript_Internal_14().evaluate(new Object[] {context, action}));
        assertEquals(Boolean.TRUE, new I4jScript_Internal_15().evaluate(new Object[] {context, action}));
        context.setUnattended(true);
        assertEquals(Boolean.FALSE, new I4jScript_Internal_15().evaluate(new Object[] {context, action}));
        context.setUnattended(false);
        context.setVariable("executeLauncherAction", Boolean.FALSE);
        assertEquals(Boolean.FALSE, new I4jScript_Internal_15().evaluate(new Object[] {context, action}));
    }

    @Test
    public void checkBoxHiddenWhenRebootOrLionSaysSo() throws Exception {
        // The same box is reused across calls, so the second call must select and show it again
        // after the first hid it.
        FormComponent component = new FormComponent() {
        };
        FormEnvironment environment = new FormEnvironment() {
        };
        JCheckBox box = new JCheckBox();
        os("Windows 10", "10.0");
        context.setVariable("rebootRequired", Boolean.TRUE);
        new I4jScript_Internal_16().evaluate(new Object[] {context, component, environment, box});
        assertFalse(box.isSelected());
        assertFalse(box.isVisible());
        context.setVariable("rebootRequired", Boolean.FALSE);
        new I4jScript_Internal_16().evaluate(new Object[] {context, component, environment, box});
        assertTrue(box.isSelected());
        assertTrue(box.isVisible());
        // rebootRequired is still FALSE from the step before, so here hiding comes from
        // isAtLeastLion alone.
        os("Mac OS X", "10.9");
        context.setVariable("isAtLeastLion", Boolean.TRUE);
        new I4jScript_Internal_16().evaluate(new Object[] {context, component, environment, box});
        assertFalse(box.isSelected());
        assertFalse(box.isVisible());
    }
}
