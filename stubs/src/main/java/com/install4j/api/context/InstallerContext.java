/*
 * Stand-in for install4j's com.install4j.api.context.InstallerContext: the context of an
 * installation in progress.
 */
package com.install4j.api.context;

import java.io.File;

public interface InstallerContext extends Context {

    boolean isUnattended();

    File getInstallationDirectory();
}
