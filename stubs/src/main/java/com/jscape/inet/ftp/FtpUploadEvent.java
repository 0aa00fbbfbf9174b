/*
 * Stand-in for JSCAPE's com.jscape.inet.ftp.FtpUploadEvent: a file has been uploaded.
 */
package com.jscape.inet.ftp;

import java.util.EventObject;

public class FtpUploadEvent extends EventObject {

    private final String filename;

    public FtpUploadEvent(Object source, String filename) {
        super(source);
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }
}
