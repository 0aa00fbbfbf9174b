/*
 * Stand-in for install4j's com.install4j.api.unix.UnixFileSystem: sets a file's mode given in
 * octal (e.g. "755"). Returns false where it can't be set.
 */
package com.install4j.api.unix;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

/**
 * Only the nine rwx bits are applied, so "4755" sets what "755" does; a bad string, or a file
 * system without POSIX permissions, gives false.
 */
public class UnixFileSystem {

    public static boolean setMode(String mode, File file) {
        try {
            int bits = Integer.parseInt(mode, 8);
            PosixFilePermission[] order = {
                PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
                PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
                PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ };
            Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
            for (int i = 0; i < order.length; i++)
                if ((bits & (1 << i)) != 0)
                    perms.add(order[i]);
            Files.setPosixFilePermissions(file.toPath(), perms);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
