/*
 * Stand-in for install4j's com.install4j.api.formcomponents.FormEnvironment: the form a form component sits in. The scripts take it as an
 * argument and call nothing on it.
 */
package com.install4j.api.formcomponents;

public interface FormEnvironment {
}
