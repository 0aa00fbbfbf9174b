/*
 * Stand-in for JSCAPE's com.jscape.inet.sftp.events.SftpDisconnectedEvent: the client has logged out.
 */
package com.jscape.inet.sftp.events;

import java.util.EventObject;

public class SftpDisconnectedEvent extends EventObject {

    public SftpDisconnectedEvent(Object source) {
        super(source);
    }
}
