/*
 * Stand-in for Wintertree's com.wintertree.ssce.LicenseKey: the spelling engine's licence key.
 * The stand-in needs none and keeps nothing.
 */
package com.wintertree.ssce;

public class LicenseKey {

    public static void setKey(int key) {
    }
}
