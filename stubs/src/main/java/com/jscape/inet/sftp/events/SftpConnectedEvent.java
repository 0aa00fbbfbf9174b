/*
 * Stand-in for JSCAPE's com.jscape.inet.sftp.events.SftpConnectedEvent: the client has logged in.
 */
package com.jscape.inet.sftp.events;

import java.util.EventObject;

public class SftpConnectedEvent extends EventObject {

    public SftpConnectedEvent(Object source) {
        super(source);
    }
}
