/*
 * Stand-in for JSCAPE's com.jscape.inet.sftp.events.SftpProgressEvent: bytes of a file sent so far.
 */
package com.jscape.inet.sftp.events;

import java.util.EventObject;

public class SftpProgressEvent extends EventObject {

    private final String filename;
    private final long bytes;

    public SftpProgressEvent(Object source, String filename, long bytes) {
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
