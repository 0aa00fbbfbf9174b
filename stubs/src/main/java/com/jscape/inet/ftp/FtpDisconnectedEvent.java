/*
 * Stand-in for JSCAPE's com.jscape.inet.ftp.FtpDisconnectedEvent: the client has logged out.
 */
package com.jscape.inet.ftp;

import java.util.EventObject;

public class FtpDisconnectedEvent extends EventObject {

    public FtpDisconnectedEvent(Object source) {
        super(source);
    }
}
