/*
 * Stand-in for JSCAPE's com.jscape.inet.ftp.FtpAdapter: a FtpListener that does nothing.
 */
package com.jscape.inet.ftp;

public class FtpAdapter implements FtpListener {

    public void connected(FtpConnectedEvent e) {
    }

    public void disconnected(FtpDisconnectedEvent e) {
    }

    public void upload(FtpUploadEvent e) {
    }

    public void progress(FtpProgressEvent e) {
    }
}
