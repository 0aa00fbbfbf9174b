/*
 * Stand-in for Fuse (org.jdesktop.fuse), the resource injection library, which can't be had.
 * Written from the program's callers; only the members the program uses.
 */
package org.jdesktop.fuse;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdesktop.fuse.swing.SwingModule;

/**
 * Sets the {@link InjectedResource} fields of objects from loaded properties files. There is a
 * default injector and any number of named ones, each with its own resources.
 */
public final class ResourceInjector {
    private static final String DEFAULT_NAME = "";
    private static final Map<String, ResourceInjector> INJECTORS = new HashMap<String, ResourceInjector>();

    private final ResourceLoader loader = new ResourceLoader();

    private ResourceInjector() {
    }

    /** @return the default injector */
    public static ResourceInjector get() {
        return get(DEFAULT_NAME);
    }

    /** @return the injector with this name, made on first use */
    public static synchronized ResourceInjector get(String name) {
        ResourceInjector injector = INJECTORS.get(name);
        if (injector == null) {
            injector = new ResourceInjector();
            INJECTORS.put(name, injector);
        }
        return injector;
    }

    /** Registers the module's type loaders with {@link TypeLoaderFactory}. */
    public static void addModule(SwingModule module) {
        module.registerTypeLoaders();
    }

    /**
     * Loads properties files into this injector; later files add to and override earlier ones.
     *
     * @param resolver the class through which the files (classpath paths) are found
     */
    public void load(Class<?> resolver, String... paths) {
        loader.load(resolver, paths);
    }

    public ResourceLoader getLoader() {
        return loader;
    }

    /** Injects the fields declared in each component's own class. */
    public void inject(Object... components) {
        inject(false, components);
    }

    /**
     * Injects the annotated fields of one component; see {@link #inject(boolean, Object...)}.
     * This overload lets {@code inject(true, this)} resolve on Java 8 and later, where it would
     * otherwise match both varargs methods.
     */
    public void inject(boolean populateHierarchy, Object component) {
        inject(populateHierarchy, new Object[] { component });
    }

    /**
     * Injects the annotated fields of each component. Every field is tried; the failures (a
     * missing key, no loader for the type, a value that doesn't convert) leave their fields as
     * they were and are thrown together afterwards.
     *
     * @param populateHierarchy also inject the fields declared in the superclasses, up to the
     *        first java.* or javax.* class
     * @throws TypeLoadingException naming every failure, after all fields have been tried
     */
    public void inject(boolean populateHierarchy, Object... components) {
        List<String> failures = new ArrayList<String>();
        Throwable firstCause = null;
        for (Object component : components) {
            for (Class<?> type = component.getClass(); type != null; type = type.getSuperclass()) {
                String className = type.getName();
                if (className.startsWith("java.") || className.startsWith("javax.")) {
                    break;
                }
                for (Field field : type.getDeclaredFields()) {
                    InjectedResource resource = field.getAnnotation(InjectedResource.class);
                    if (resource == null) {
                        continue;
                    }
                    try {
                        injectField(component, field, resource.key());
                    } catch (Exception e) {
                        failures.add(className + "." + field.getName() + ": " + e.getMessage());
                        if (firstCause == null) {
                            firstCause = e;
                        }
                    }
                }
                if (!populateHierarchy) {
                    break;
                }
            }
        }
        if (!failures.isEmpty()) {
            StringBuilder message = new StringBuilder("Resources not injected:");
            for (String failure : failures) {
                message.append("\n  ").append(failure);
            }
            throw new TypeLoadingException(message.toString(), firstCause);
        }
    }

    private void injectField(Object component, Field field, String key) throws IllegalAccessException {
        String value = loader.get(key);
        if (value == null) {
            throw new TypeLoadingException("no resource for key " + key);
        }
        TypeLoader<?> typeLoader = TypeLoaderFactory.getLoaderForType(field.getType());
        if (typeLoader == null) {
            throw new TypeLoadingException("no type loader for " + field.getType().getName() + " (key " + key + ")");
        }
        Object converted = typeLoader.loadType(key, value, component.getClass(), null);
        field.setAccessible(true);
        field.set(component, converted);
    }
}
