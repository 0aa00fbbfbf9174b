/*
 * Stand-in for JStarBurn's com.rocketdivision.jstarburn.JStarBurnException: a failure of the
 * burner device.
 */
package com.rocketdivision.jstarburn;

public class JStarBurnException extends Exception {

    public JStarBurnException(String message) {
        super(message);
    }

    public JStarBurnException(String message, Throwable cause) {
        super(message, cause);
    }
}
