/*
 * Stand-in for install4j's com.install4j.runtime.util.PrimitiveWrapper: gives a script's result
 * as the Object evaluate returns, boxing a primitive.
 */
package com.install4j.runtime.util;

public class PrimitiveWrapper {

    public static Object wrap(boolean value) {
        return Boolean.valueOf(value);
    }

    public static Object wrap(Object value) {
        return value;
    }
}
