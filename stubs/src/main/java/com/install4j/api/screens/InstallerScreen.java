/*
 * Stand-in for install4j's com.install4j.api.screens.InstallerScreen: a screen of the installer. The scripts take it as an
 * argument and call nothing on it.
 */
package com.install4j.api.screens;

public interface InstallerScreen {
}
