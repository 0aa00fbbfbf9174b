/*
 * Stand-in for install4j's com.install4j.api.launcher.StartupNotification: a launcher started
 * again while the program runs hands its parameters to the registered listener. No launcher of an
 * installation runs here, so the listener is kept and never called.
 */
package com.install4j.api.launcher;

public class StartupNotification {

    public interface Listener {
        void startupPerformed(String parameters);
    }

    private static Listener listener;

    public static void registerStartupListener(Listener l) {
        listener = l;
    }
}
