/*
 * Stand-in for install4j's com.install4j.api.context.Context: what a script reads of the running
 * installer (its variables).
 */
package com.install4j.api.context;

public interface Context {

    /** The installer variable as a boolean: a Boolean, or text reading "true"; false if unset. */
    boolean getBooleanVariable(String variableName);
}
