/*
 * Stand-in for install4j's com.install4j.api.windows.RegistryRoot: the Windows registry roots the
 * program reads.
 */
package com.install4j.api.windows;

public enum RegistryRoot {
    HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE
}
