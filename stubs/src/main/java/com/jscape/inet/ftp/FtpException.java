/*
 * Stand-in for JSCAPE's com.jscape.inet.ftp.FtpException: a failure of the Ftp client.
 */
package com.jscape.inet.ftp;

public class FtpException extends Exception {

    public FtpException(String message) {
        super(message);
    }

    public FtpException(String message, Throwable cause) {
        super(message, cause);
    }
}
