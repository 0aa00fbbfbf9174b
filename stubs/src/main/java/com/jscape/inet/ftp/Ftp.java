/*
 * Stand-in for JSCAPE's com.jscape.inet.ftp.Ftp, an FTP client: hands on to commons-net's
 * FTPClient (binary, passive) and fires the connected, disconnected, upload and progress events.
 * The host may carry a port as "host:port" (default 21).
 */
package com.jscape.inet.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;

/**
 * Wraps one commons-net FTPClient. connect splits an optional ":port" off after the last colon,
 * logs in, and switches to binary, passive transfers before it tells the listeners. mupload
 * streams each named file from the local directory under the same remote name and stops at the
 * first failure. Meanwhile the copy-stream listener reports progress for the file held in
 * uploading. disconnect does nothing unless the client is connected, and it swallows logout and
 * disconnect errors.
 */
public class Ftp {

    private final String host;
    private final String user;
    private final String password;
    private final List<FtpListener> listeners = new CopyOnWriteArrayList<FtpListener>();
    private final FTPClient client = new FTPClient();
    private File localDir = new File(System.getProperty("user.dir"));
    private String uploading;

    public Ftp(String host, String user, String password) {
        this.host = host;
        this.user = user;
        this.password = password;
        client.setCopyStreamListener(new CopyStreamAdapter() {
            public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
                FtpProgressEvent event = new FtpProgressEvent(Ftp.this, uploading, totalBytesTransferred);
                for (FtpListener l : listeners)
                    l.progress(event);
            }
        });
    }

    public void addFtpListener(FtpListener l) {
        listeners.add(l);
    }

    public void removeFtpListener(FtpListener l) {
        listeners.remove(l);
    }

    public void connect() throws FtpException {
        String name = host;
        int port = FTP.DEFAULT_PORT;
        int colon = host.lastIndexOf(':');
        if (colon > 0) {
            port = Integer.parseInt(host.substring(colon + 1));
            name = host.substring(0, colon);
        }
        try {
            client.connect(name, port);
            if (!FTPReply.isPositiveCompletion(client.getReplyCode()) || !client.login(user, password)) {
                String reply = client.getReplyString();
                client.disconnect();
                throw new FtpException("Can't log in to " + host + ": " + reply);
            }
            client.setFileType(FTP.BINARY_FILE_TYPE);
            client.enterLocalPassiveMode();
        } catch (IOException e) {
            throw new FtpException("Can't connect to " + host + ": " + e.getMessage(), e);
        }
        FtpConnectedEvent event = new FtpConnectedEvent(this);
        for (FtpListener l : listeners)
            l.connected(event);
    }

    public void disconnect() {
        if (!client.isConnected())
            return;
        try {
            client.logout();
        } catch (IOException e) {
        }
        try {
            client.disconnect();
        } catch (IOException e) {
        }
        FtpDisconnectedEvent event = new FtpDisconnectedEvent(this);
        for (FtpListener l : listeners)
            l.disconnected(event);
    }

    public String getDir() throws FtpException {
        try {
            return client.printWorkingDirectory();
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public void setDir(String dir) throws FtpException {
        try {
            if (!client.changeWorkingDirectory(dir))
                throw new FtpException("Can't change to " + dir + ": " + client.getReplyString());
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public File getLocalDir() {
        return localDir;
    }

    public void setLocalDir(File dir) {
        localDir = dir;
    }

    /** Uploads the named files of the local directory into the remote one. */
    public void mupload(Enumeration<String> names) throws FtpException {
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            uploading = name;
            try {
                InputStream in = new FileInputStream(new File(localDir, name));
                try {
                    if (!client.storeFile(name, in))
                        throw new FtpException("Can't upload " + name + ": " + client.getReplyString());
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new FtpException("Can't upload " + name + ": " + e.getMessage(), e);
            }
            FtpUploadEvent event = new FtpUploadEvent(this, name);
            for (FtpListener l : listeners)
                l.upload(event);
        }
    }

    public long getFilesize(String name) throws FtpException {
        try {
            String size = client.getSize(name);
            if (size == null)
                throw new FtpException("Can't read the size of " + name + ": " + client.getReplyString());
            return Long.parseLong(size.trim());
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }
}
