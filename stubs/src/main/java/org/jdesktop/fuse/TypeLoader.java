/*
 * Stand-in for Fuse (org.jdesktop.fuse), the resource injection library, which can't be had.
 * Written from the program's callers; only the members the program uses.
 */
package org.jdesktop.fuse;

import java.io.InputStream;
import java.util.Map;

/**
 * Converts the string value of a resource into an object of one type. Registered with
 * {@link TypeLoaderFactory#addTypeLoader(TypeLoader)} for the type given to the constructor.
 */
public abstract class TypeLoader<T> {
    private final Class<?> type;

    protected TypeLoader(Class<?> type) {
        this.type = type;
    }

    Class<?> getSupportedType() {
        return type;
    }

    /**
     * @param name the key of the resource, for messages
     * @param value the string value of the resource
     * @param resolver the class relative to which paths named in the value are found
     * @param args extra arguments, may be null
     * @throws TypeLoadingException if the value can't be converted
     */
    public abstract T loadType(String name, String value, Class<?> resolver, Map<String, Object> args);

    /**
     * Opens a classpath resource: through the resolver class first (a relative path is taken
     * relative to its package), then, for a resolver whose loader doesn't see the program's
     * resources (a JDK class on JDK 9+), through the context and system class loaders.
     *
     * @return the stream, or null if no loader finds the resource
     */
    protected static InputStream openResource(Class<?> resolver, String path) {
        InputStream in = resolver != null ? resolver.getResourceAsStream(path) : null;
        if (in == null) {
            String name = path.startsWith("/") ? path.substring(1) : path;
            if (!path.startsWith("/") && resolver != null && resolver.getPackage() != null) {
                name = resolver.getPackage().getName().replace('.', '/') + "/" + name;
            }
            ClassLoader context = Thread.currentThread().getContextClassLoader();
            if (context != null) {
                in = context.getResourceAsStream(name);
            }
            if (in == null) {
                in = ClassLoader.getSystemResourceAsStream(name);
            }
        }
        return in;
    }
}
