/*
 * Stand-in for Fuse (org.jdesktop.fuse), the resource injection library, which can't be had.
 * Written from the program's callers; only the members the program uses.
 */
package org.jdesktop.fuse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The resources of one injector: the keys and string values of every properties file loaded
 * into it. A later file adds its keys and overrides the values of keys already loaded.
 */
public final class ResourceLoader {
    private final Properties resources = new Properties();

    ResourceLoader() {
    }

    /**
     * Reads the properties files, each found through the resolver class (see
     * {@link TypeLoader#openResource(Class, String)}).
     *
     * @throws TypeLoadingException if a file can't be found or read; the files before it stay loaded
     */
    synchronized void load(Class<?> resolver, String... paths) {
        for (String path : paths) {
            InputStream in = TypeLoader.openResource(resolver, path);
            if (in == null) {
                throw new TypeLoadingException("Resource file not found: " + path);
            }
            Properties file = new Properties();
            try {
                try {
                    file.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new TypeLoadingException("Can't read resource file " + path, e);
            }
            resources.putAll(file);
        }
    }

    /** @return the value stored under the key, trimmed, or null if no loaded file has the key */
    public synchronized String get(String key) {
        String value = resources.getProperty(key);
        return value != null ? value.trim() : null;
    }
}
