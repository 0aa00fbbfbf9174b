/*
 * Stand-in for JSCAPE's com.jscape.inet.sftp.events.SftpUploadEvent: a file has been uploaded.
 */
package com.jscape.inet.sftp.events;

import java.util.EventObject;

public class SftpUploadEvent extends EventObject {

    private final String filename;

    public SftpUploadEvent(Object source, String filename) {
        super(source);
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }
}
