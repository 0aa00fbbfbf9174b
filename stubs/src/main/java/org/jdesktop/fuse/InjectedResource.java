/*
 * Stand-in for Fuse (org.jdesktop.fuse), the resource injection library, which can't be had.
 * Written from the program's callers; only the members the program uses.
 */
package org.jdesktop.fuse;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that {@link ResourceInjector#inject(Object...)} sets from the value stored
 * under {@link #key()}, converted by the type loader for the field's type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectedResource {
    /** The key of the resource in the loaded properties files. */
    String key();
}
