/*
 * Stand-in for install4j's com.install4j.api.Util (the installer runtime's OS checks and message
 * dialog), written from its callers: the OS is read from the os.name / os.version properties.
 */
package com.install4j.api;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

import com.install4j.runtime.installer.HostInstallerContext;

public class Util {

    private static String osName() {
        return System.getProperty("os.name", "");
    }

    public static boolean isWindows() {
        return osName().startsWith("Windows");
    }

    public static boolean isMacOS() {
        return osName().startsWith("Mac");
    }

    public static boolean isWindowsXP() {
        return osName().equals("Windows XP");
    }

    public static boolean isWindowsVista() {
        return osName().equals("Windows Vista");
    }

    /** Windows NT 6.0 (Vista) or later. */
    public static boolean isAtLeastWindowsVista() {
        if (!isWindows())
            return false;
        try {
            return Double.parseDouble(System.getProperty("os.version", "0")) >= 6.0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Shows an error message to the user: a dialog in a GUI run, the console in a console or
     * unattended run (or without a display).
     */
    public static void showErrorMessage(String message) {
        HostInstallerContext host = HostInstallerContext.getCurrent();
        if (GraphicsEnvironment.isHeadless() || (host != null && (host.isConsole() || host.isUnattended()))) {
            System.out.println(message.replaceAll("(?i)<br>", "\n").replaceAll("<[^>]*>", ""));
        } else {
            JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
