/*
 * Stand-in for JSCAPE's com.jscape.inet.sftp.Sftp, an SFTP client: hands on to JSch
 * (com.github.mwiede:jsch) and fires the connected, disconnected, upload and progress events.
 * The server's host key is accepted without a known_hosts check.
 */
package com.jscape.inet.sftp;

import java.io.File;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jscape.inet.sftp.events.SftpConnectedEvent;
import com.jscape.inet.sftp.events.SftpDisconnectedEvent;
import com.jscape.inet.sftp.events.SftpListener;
import com.jscape.inet.sftp.events.SftpProgressEvent;
import com.jscape.inet.sftp.events.SftpUploadEvent;
import com.jscape.inet.ssh.util.SshParameters;

/**
 * Holds one JSch session and its sftp channel. connect sets both and disconnect clears them, so
 * the remote calls need connect first. The port comes off the hostname after the last colon, else
 * 22, and a failed connect closes the half-open session before throwing. mupload puts each named
 * local file under the same remote name. Its monitor adds up the byte counts JSch reports, so each
 * progress event carries the running total for that file.
 */
public class Sftp {

    private final SshParameters params;
    private final List<SftpListener> listeners = new CopyOnWriteArrayList<SftpListener>();
    private File localDir = new File(System.getProperty("user.dir"));
    private Session session;
    private ChannelSftp channel;

    public Sftp(SshParameters params) {
        this.params = params;
    }

    public void addSftpListener(SftpListener l) {
        listeners.add(l);
    }

    public void removeSftpListener(SftpListener l) {
        listeners.remove(l);
    }

    public void connect() throws SftpException {
        String host = params.getSshHostname();
        int port = 22;
        int colon = host.lastIndexOf(':');
        if (colon > 0) {
            port = Integer.parseInt(host.substring(colon + 1));
            host = host.substring(0, colon);
        }
        try {
            session = new JSch().getSession(params.getSshUsername(), host, port);
            session.setPassword(params.getSshPassword());
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.connect();
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
        } catch (JSchException e) {
            if (session != null)
                session.disconnect();
            throw new SftpException("Can't connect to " + params.getSshHostname() + ": " + e.getMessage(), e);
        }
        SftpConnectedEvent event = new SftpConnectedEvent(this);
        for (SftpListener l : listeners)
            l.connected(event);
    }

    public void disconnect() {
        if (session == null)
            return;
        channel.disconnect();
        session.disconnect();
        session = null;
        channel = null;
        SftpDisconnectedEvent event = new SftpDisconnectedEvent(this);
        for (SftpListener l : listeners)
            l.disconnected(event);
    }

    /** The remote directory, or null when it can't be read. */
    public String getDir() {
        try {
            return channel.pwd();
        } catch (com.jcraft.jsch.SftpException e) {
            return null;
        }
    }

    public void setDir(String dir) throws SftpException {
        try {
            channel.cd(dir);
        } catch (com.jcraft.jsch.SftpException e) {
            throw new SftpException("Can't change to " + dir + ": " + e.getMessage(), e);
        }
    }

    /** Makes the remote directory; one that is there already is kept. */
    public void makeDir(String dir) throws SftpException {
        try {
            channel.mkdir(dir);
        } catch (com.jcraft.jsch.SftpException e) {
            try {
                if (channel.stat(dir).isDir())
                    return;
            } catch (com.jcraft.jsch.SftpException notThere) {
            }
            throw new SftpException("Can't make " + dir + ": " + e.getMessage(), e);
        }
    }

    public File getLocalDir() {
        return localDir;
    }

    public void setLocalDir(File dir) {
        localDir = dir;
    }

    /** Uploads the named files of the local directory into the remote one. */
    public void mupload(Enumeration<String> names) throws SftpException {
        while (names.hasMoreElements()) {
            final String name = names.nextElement();
            try {
                channel.put(new File(localDir, name).getPath(), name, new SftpProgressMonitor() {
                    long sent;

                    public void init(int op, String src, String dest, long max) {
                    }

                    public boolean count(long count) {
                        sent += count;
                        SftpProgressEvent event = new SftpProgressEvent(Sftp.this, name, sent);
                        for (SftpListener l : listeners)
                            l.progress(event);
                        return true;
                    }

                    public void end() {
                    }
                });
            } catch (com.jcraft.jsch.SftpException e) {
                throw new SftpException("Can't upload " + name + ": " + e.getMessage(), e);
            }
            SftpUploadEvent event = new SftpUploadEvent(this, name);
            for (SftpListener l : listeners)
                l.upload(event);
        }
    }

    public long getFilesize(String name) throws SftpException {
        try {
            return channel.stat(name).getSize();
        } catch (com.jcraft.jsch.SftpException e) {
            throw new SftpException("Can't read the size of " + name + ": " + e.getMessage(), e);
        }
    }
}
