/*
 * Stand-in for install4j's com.install4j.api.formcomponents.FormComponent: a component of a form screen. The scripts take it as an
 * argument and call nothing on it.
 */
package com.install4j.api.formcomponents;

public interface FormComponent {
}
