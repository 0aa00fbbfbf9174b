/*
 * Licence stand-in: part of the stand-in for com.gallarel.licensing, whose sources are not in
 * the tree. See ProductKey.
 */
package com.gallarel.licensing;

/**
 * Thrown when {@link ProductKey} is asked about a key before {@link ProductKey#init} has read a
 * key store.
 */
public class NotInitializedException extends Exception {
	private static final long serialVersionUID = 1L;

	public NotInitializedException(String message) {
		super(message);
	}
}
