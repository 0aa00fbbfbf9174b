/*
 * Stand-in for the install4j installer host's own context object: the host's side sets the
 * installer variables, the installation directory and the run mode (GUI, console, unattended)
 * here before it calls the scripts. The context made last is the running installer's one.
 */
package com.install4j.runtime.installer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.install4j.api.context.InstallerContext;

public class HostInstallerContext implements InstallerContext {

    private static HostInstallerContext current;

    private final Map<String, Object> variables = new HashMap<String, Object>();
    private File installationDirectory;
    private boolean unattended;
    private boolean console;

    public HostInstallerContext() {
        current = this;
    }

    public static HostInstallerContext getCurrent() {
        return current;
    }

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    public boolean getBooleanVariable(String name) {
        Object value = variables.get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    public File getInstallationDirectory() {
        return installationDirectory;
    }

    public void setInstallationDirectory(File dir) {
        installationDirectory = dir;
    }

    public boolean isUnattended() {
        return unattended;
    }

    public void setUnattended(boolean unattended) {
        this.unattended = unattended;
    }

    public boolean isConsole() {
        return console;
    }

    public void setConsole(boolean console) {
        this.console = console;
    }
}
