/*
 * Local stand-in for the maker's servers that can't be had: the print-services web service (job
 * ids and upload logins per request, uploads received over SFTP into one folder per job), the
 * update check's version answer, the store's product list, and plain pages for the addresses the
 * program hands to the browser. Everything listens on 127.0.0.1; the job requests, which carry
 * the upload logins, come over TLS on a port of their own.
 *
 * Usage: LocalServices [--port 8765] [--job-port 8767] [--sftp-port 8766] [--dir folder] [--version 100]
 *   --port       the web service's port (the program's settings point at 8765)
 *   --job-port   the TLS port of the job requests (the program's webservice.host points at 8767)
 *   --sftp-port  the SFTP port named in the job answers (0 for any free one)
 *   --dir        where the jobs' folders (dir/jobs/<id>), the host key and the TLS key store
 *                (dir/tls.jks, the program's trust store) go; default gallarel-services in the
 *                temp folder
 *   --version    the newest version number the update check is told (three digits)
 */
package local.services;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalServices {

    public static final String HOST = "127.0.0.1";

    private final Jobs jobs;
    private final UploadService uploads;
    private final WebService web;

    private LocalServices(Jobs jobs, UploadService uploads, WebService web) {
        this.jobs = jobs;
        this.uploads = uploads;
        this.web = web;
    }

    /** Starts the SFTP server and the web service; the jobs' folders go to dir/jobs. */
    public static LocalServices start(int port, int jobPort, int sftpPort, File dir, String version) throws IOException {
        Jobs jobs = new Jobs(new File(dir, "jobs"));
        UploadService uploads = new UploadService(HOST, sftpPort, new File(dir, "hostkey.ser"), jobs);
        WebService web = new WebService(HOST, port, jobPort, keyStore(dir), jobs, version);
        uploads.start();
        web.setUploadPort(uploads.getPort());
        try {
            web.start();
        } catch (IOException e) {
            uploads.stop();
            throw e;
        }
        return new LocalServices(jobs, uploads, web);
    }

    /** The key store with the job requests' TLS key and certificate, which the program trusts. */
    public static File keyStore(File dir) {
        return new File(dir, "tls.jks");
    }

    /** The folder that holds one folder per job. */
    public File getJobsFolder() {
        return jobs.getRoot();
    }

    public int getPort() {
        return web.getPort();
    }

    public int getJobPort() {
        return web.getJobPort();
    }

    public int getSftpPort() {
        return uploads.getPort();
    }

    public void stop() throws IOException {
        web.stop();
        uploads.stop();
    }

    public static void main(String[] args) throws IOException {
        if (System.getProperty("org.slf4j.simpleLogger.log.org.apache.sshd") == null)
            System.setProperty("org.slf4j.simpleLogger.log.org.apache.sshd", "warn");
        int port = 8765;
        int jobPort = 8767;
        int sftpPort = 8766;
        File dir = new File(System.getProperty("java.io.tmpdir"), "gallarel-services");
        String version = "100";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port"))
                port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--job-port"))
                jobPort = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--sftp-port"))
                sftpPort = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--dir"))
                dir = new File(args[i + 1]);
            else if (args[i].equals("--version"))
                version = args[i + 1];
            else
                throw new IllegalArgumentException("Unknown option " + args[i]);
        }
        if (args.length % 2 != 0)
            throw new IllegalArgumentException("Option " + args[args.length - 1] + " has no value");

        final LocalServices services = start(port, jobPort, sftpPort, dir, version);
        Logger logger = LoggerFactory.getLogger(LocalServices.class);
        logger.info("Web service on http://" + HOST + ":" + services.getPort() + " (update check answers " +
                version + "), job requests on https://" + HOST + ":" + services.getJobPort() + " (trust store " +
                keyStore(dir).getAbsolutePath() + "), SFTP on " + HOST + ":" + services.getSftpPort() +
                ", jobs in " + services.getJobsFolder().getAbsolutePath());
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    services.stop();
                } catch (IOException e) {
                }
            }
        });
    }
}
