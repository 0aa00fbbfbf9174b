/*
 * Stand-in for JSCAPE's com.jscape.inet.ftp.FtpProgressEvent: bytes of a file sent so far.
 */
package com.jscape.inet.ftp;

import java.util.EventObject;

public class FtpProgressEvent extends EventObject {

    private final String filename;
    private final long bytes;

    public FtpProgressEvent(Object source, String filename, long bytes) {
        super(source);
        this.filename = filename;
        this.bytes = bytes;
    }

    public long getBytes() {
        return bytes;
    }

    public String getFilename() {
        return filename;
    }
}
