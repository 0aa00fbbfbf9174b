/*
 * Stand-in for install4j's com.install4j.api.windows.WinRegistry: reads a registry value. There is
 * no Windows registry off Windows, so every value is absent (null). On Windows the value is read
 * with reg.exe.
 */
package com.install4j.api.windows;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import com.install4j.api.Util;

public class WinRegistry {

    /** A REG_EXPAND_SZ value: a string that may hold %VARIABLES% not yet expanded. */
    public static class ExpandString {
        private final String value;

        public ExpandString(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static Object getValue(RegistryRoot root, String keyName, String valueName) {
        if (!Util.isWindows())
            return null;
        String rootName = root == RegistryRoot.HKEY_CURRENT_USER ? "HKCU" : "HKLM";
        try {
            Process p = new ProcessBuilder("reg", "query", rootName + "\\" + keyName, "/v", valueName)
                    .redirectErrorStream(true).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            Object result = null;
            for (String line; (line = in.readLine()) != null;) {
                String[] parts = line.trim().split("\\s{4,}", 3);
                if (parts.length == 3 && parts[0].equalsIgnoreCase(valueName)) {
                    if (parts[1].equals("REG_EXPAND_SZ"))
                        result = new ExpandString(parts[2]);
                    else
                        result = parts[2];
                }
            }
            p.waitFor();
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
