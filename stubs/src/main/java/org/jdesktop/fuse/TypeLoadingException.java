/*
 * Stand-in for Fuse (org.jdesktop.fuse), the resource injection library, which can't be had.
 * Written from the program's callers; only the members the program uses.
 */
package org.jdesktop.fuse;

/**
 * Thrown when a resource can't be found or converted to the type asked for.
 */
public class TypeLoadingException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TypeLoadingException(String message) {
        super(message);
    }

    public TypeLoadingException(String message, Throwable cause) {
        super(message, cause);
    }
}
