/*
 * Stand-in for JSCAPE's com.jscape.inet.sftp.events.SftpListener: what the Sftp client reports.
 */
package com.jscape.inet.sftp.events;

import java.util.EventListener;

public interface SftpListener extends EventListener {

    void connected(SftpConnectedEvent e);

    void disconnected(SftpDisconnectedEvent e);

    void upload(SftpUploadEvent e);

    void progress(SftpProgressEvent e);
}
