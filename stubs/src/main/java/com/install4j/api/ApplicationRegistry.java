/*
 * Stand-in for install4j's com.install4j.api.ApplicationRegistry: tells whether a directory holds
 * an installation. An installation made by the installer carries its ".install4j" folder.
 */
package com.install4j.api;

import java.io.File;

public class ApplicationRegistry {

    public static boolean isUpdateDirectory(File dir) {
        return dir != null && new File(dir, ".install4j").isDirectory();
    }
}
