/*
 * Stand-in for JSCAPE's com.jscape.inet.sftp.events.SftpAdapter: a SftpListener that does nothing.
 */
package com.jscape.inet.sftp.events;

public class SftpAdapter implements SftpListener {

    public void connected(SftpConnectedEvent e) {
    }

    public void disconnected(SftpDisconnectedEvent e) {
    }

    public void upload(SftpUploadEvent e) {
    }

    public void progress(SftpProgressEvent e) {
    }
}
