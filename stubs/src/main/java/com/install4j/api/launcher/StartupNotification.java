/*
 * Stand-in for install4j's com.install4j.api.launcher.StartupNotification: a launcher started
 * again while the program runs hands its parameters to the registered listener. No launcher of an
 * installation runs here, so no listener is ever called and none is kept.
 */
package com.install4j.api.launcher;

public class StartupNotification {

    public interface Listener {
    }

    public static void registerStartupListener(Listener l) {
    }
}
