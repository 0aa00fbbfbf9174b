/*
 * Stand-in for JSCAPE's com.jscape.inet.sftp.SftpException: a failure of the Sftp client.
 */
package com.jscape.inet.sftp;

public class SftpException extends Exception {

    public SftpException(String message) {
        super(message);
    }

    public SftpException(String message, Throwable cause) {
        super(message, cause);
    }
}
