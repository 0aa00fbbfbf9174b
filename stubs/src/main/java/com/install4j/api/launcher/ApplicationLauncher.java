/*
 * Stand-in for install4j's com.install4j.api.launcher.ApplicationLauncher: starts another launcher
 * of the installation by its id. This machine has no installation made by the installer, so no
 * launcher id is known and the call fails with an IOException, as it does for an unknown id.
 */
package com.install4j.api.launcher;

import java.io.IOException;

public class ApplicationLauncher {

    /** Told of the launched application; no launch gets that far here, so nothing calls it. */
    public interface Callback {
    }

    public static void launchApplication(String launcherId, String[] arguments, boolean blocking, Callback callback)
            throws IOException {
        throw new IOException("No launcher with id " + launcherId + " in this installation");
    }
}
