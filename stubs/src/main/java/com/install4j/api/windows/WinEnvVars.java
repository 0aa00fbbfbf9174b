/*
 * Stand-in for install4j's com.install4j.api.windows.WinEnvVars: an environment variable of this
 * process.
 */
package com.install4j.api.windows;

public class WinEnvVars {

    public static String getenv(String name) {
        return System.getenv(name);
    }
}
