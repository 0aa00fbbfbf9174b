/*
 * Stand-in for JSCAPE's com.jscape.inet.ftp.FtpConnectedEvent: the client has logged in.
 */
package com.jscape.inet.ftp;

import java.util.EventObject;

public class FtpConnectedEvent extends EventObject {

    public FtpConnectedEvent(Object source) {
        super(source);
    }
}
