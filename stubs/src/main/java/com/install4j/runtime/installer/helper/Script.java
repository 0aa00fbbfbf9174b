/*
 * Stand-in for install4j's com.install4j.runtime.installer.helper.Script: the base of the scripts
 * the installer compiles from its project. The installer calls evaluate with the arguments of the
 * script's kind (context first, then action, screen or form objects).
 */
package com.install4j.runtime.installer.helper;

public abstract class Script {

    protected abstract Object evaluate(Object[] args) throws Exception;
}
