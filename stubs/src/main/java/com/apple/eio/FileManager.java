/*
 * Stand-in for the Mac OS host's com.apple.eio.FileManager (the Apple Java extension, absent from
 * other JDKs), written from its caller framework/OSXAdapter, which reaches it by reflection:
 * findFolder answers the user's folder for a folder type, OSTypeToInt packs a four-character type
 * code into an int.
 */
package com.apple.eio;

import java.io.File;

public class FileManager {

    /**
     * The folder of the given type, under the user's home folder; null for a type this host does
     * not keep.
     */
    public static String findFolder(int folderType) {
        String folder = null;
        if (folderType == OSTypeToInt("docs")) {
            folder = "Documents";
        } else if (folderType == OSTypeToInt("pref")) {
            folder = "Library" + File.separator + "Preferences";
        } else if (folderType == OSTypeToInt("asup")) {
            folder = "Library" + File.separator + "Application Support";
        } else if (folderType == OSTypeToInt("cach")) {
            folder = "Library" + File.separator + "Caches";
        }
        if (folder == null) {
            return null;
        }
        return new File(System.getProperty("user.home"), folder).getAbsolutePath();
    }

    /**
     * "cach" gives 0x63616368: the four characters, first one highest.
     */
    public static int OSTypeToInt(String type) {
        int code = 0;
        for (int i = 0; i < 4; i++) {
            code = (code << 8) | (i < type.length() ? type.charAt(i) & 0xff : ' ');
        }
        return code;
    }
}
