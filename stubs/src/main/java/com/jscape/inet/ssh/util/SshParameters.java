/*
 * Stand-in for JSCAPE's com.jscape.inet.ssh.util.SshParameters: where and as whom an SSH (SFTP)
 * connection logs in. The host may carry a port as "host:port" (default 22).
 */
package com.jscape.inet.ssh.util;

public class SshParameters {

    private final String hostname;
    private final String username;
    private final String password;

    public SshParameters(String hostname, String username, String password) {
        this.hostname = hostname;
        this.username = username;
        this.password = password;
    }

    public String getSshHostname() {
        return hostname;
    }

    public String getSshUsername() {
        return username;
    }

    public String getSshPassword() {
        return password;
    }
}
