/*
 * Stand-in for Fuse (org.jdesktop.fuse), the resource injection library, which can't be had.
 * Written from the program's callers; only the members the program uses.
 */
package org.jdesktop.fuse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of type loaders, by the type they produce. Loaders for String, int, float and
 * boolean are always present; {@link org.jdesktop.fuse.swing.SwingModule} adds the Swing types.
 */
public final class TypeLoaderFactory {
    private static final Map<Class<?>, TypeLoader<?>> LOADERS = new ConcurrentHashMap<Class<?>, TypeLoader<?>>();

    static {
        addTypeLoader(new TypeLoader<String>(String.class) {
            @Override
            public String loadType(String name, String value, Class<?> resolver, Map<String, Object> args) {
                return value;
            }
        });
        addTypeLoader(new TypeLoader<Integer>(int.class) {
            @Override
            public Integer loadType(String name, String value, Class<?> resolver, Map<String, Object> args) {
                try {
                    return Integer.valueOf(value.trim());
                } catch (NumberFormatException e) {
                    throw new TypeLoadingException("Not an integer for " + name + ": " + value, e);
                }
            }
        });
        addTypeLoader(new TypeLoader<Float>(float.class) {
            @Override
            public Float loadType(String name, String value, Class<?> resolver, Map<String, Object> args) {
                try {
                    return Float.valueOf(value.trim());
                } catch (NumberFormatException e) {
                    throw new TypeLoadingException("Not a number for " + name + ": " + value, e);
                }
            }
        });
        addTypeLoader(new TypeLoader<Boolean>(boolean.class) {
            @Override
            public Boolean loadType(String name, String value, Class<?> resolver, Map<String, Object> args) {
                String v = value.trim();
                if (!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false")) {
                    throw new TypeLoadingException("Not true or false for " + name + ": " + value);
                }
                return Boolean.valueOf(v);
            }
        });
    }

    private TypeLoaderFactory() {
    }

    /** Registers the loader for the type it supports, replacing any earlier loader. */
    public static void addTypeLoader(TypeLoader<?> loader) {
        LOADERS.put(loader.getSupportedType(), loader);
    }

    /** @return the loader registered for the type, or null if there is none */
    @SuppressWarnings("unchecked")
    public static <T> TypeLoader<T> getLoaderForType(Class<T> type) {
        return (TypeLoader<T>) LOADERS.get(type);
    }
}
