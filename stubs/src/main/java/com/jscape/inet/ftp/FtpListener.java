/*
 * Stand-in for JSCAPE's com.jscape.inet.ftp.FtpListener: what the Ftp client reports.
 */
package com.jscape.inet.ftp;

import java.util.EventListener;

public interface FtpListener extends EventListener {

    void connected(FtpConnectedEvent e);

    void disconnected(FtpDisconnectedEvent e);

    void upload(FtpUploadEvent e);

    void progress(FtpProgressEvent e);
}
