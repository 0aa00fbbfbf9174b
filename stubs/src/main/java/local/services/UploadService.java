/*
 * Part of the local stand-in for the maker's print-services web service: the SFTP server that
 * receives the uploads, over Apache MINA SSHD. Only the users and passwords issued with a job log
 * in; each login's home is the jobs folder, in which the client makes the job's folder.
 */
package local.services;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class UploadService {

    private final SshServer server;

    /**
     * @param host the address to listen on
     * @param port the port, 0 for any free one
     * @param hostKey the file that keeps the server's host key (made on the first start)
     */
    public UploadService(String host, int port, File hostKey, final Jobs jobs) {
        server = SshServer.setUpDefaultServer();
        server.setHost(host);
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(hostKey.toPath()));
        server.setPasswordAuthenticator(new PasswordAuthenticator() {
            public boolean authenticate(String user, String password, ServerSession session) {
                return jobs.canLogIn(user, password);
            }
        });
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(jobs.getRoot().toPath()));
    }

    public void start() throws IOException {
        server.start();
    }

    /** The port listened on (the one chosen when 0 was asked for). */
    public int getPort() {
        return server.getPort();
    }

    public void stop() throws IOException {
        server.stop(true);
    }
}
