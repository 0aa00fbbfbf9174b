package com.gallarel.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.framework.MainDialog;
import com.gallarel.net.SftpUpload;
import com.gallarel.renderer.ExportJpegImagesWorker.ExportType;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.NewPageAction;
import com.gallarel.util.Res;
import com.jscape.inet.ssh.util.SshParameters;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import local.services.LocalServices;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PhotobookOrderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A photobook order gets a job from the print-services web service over TLS (its job port
     * speaks nothing else), uploads each page's thumbnail and page image over SFTP into the job's
     * folder, and opens the order page for the job in the browser.
     */
    @Test
    public void photobookOrderUploadsItsPagesAndOpensTheOrderPage() throws Exception {
        // The job port is taken from the text after the colon in webservice.host; for a value such
        // as name:1234, indexOf(':') + 1 leaves "1234".
        String host = Res.get("webservice.host");
        File dir = tmp.newFolder("services");
        LocalServices services = LocalServices.start(new URL(Res.get("VisitWebsite")).getPort(),
                Integer.parseInt(host.substring(host.indexOf(':') + 1)), 0, dir, "100");
        // Setting the default trust store to the local services' key store before the program
        // starts lets the default TLS context accept their certificate.
        System.setProperty("javax.net.ssl.trustStore", LocalServices.keyStore(dir).getPath());
        try {
            final MainDialog app = EditorFixture.start();
            EditorFixture.newAlbum(null);
            // A one-element array carries the page count out of the event-thread Runnable.
            final int[] pages = new int[1];
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    NewPageAction newPage = (NewPageAction) ActionFactory.getAction(NewPageAction.class);
                    newPage.doAction(true);
                    newPage.doAction(true);
                    // The count is read from the page table, not assumed to be two, because the
                    // new album may already hold pages.
                    pages[0] = app.getPageTable().getJList().getModel().getSize();
                }
            });
            // Page numbers are 1-based in order; three pages give {1, 2, 3}.
            int[] pageOrder = new int[pages[0]];
            for (int i = 0; i < pageOrder.length; i++) {
                pageOrder[i] = i + 1;
            }
            // Only rundll32 calls recorded after this point belong to this export.
            int before = EditorFixture.rundll32Calls().size();

            // What the photobook wizard hands to the export worker.
            File export = tmp.newFolder("export");
            final Map<String, Object> data = new HashMap<String, Object>();
            data.put("OutputDir", export);
            data.put("zip", false);
            data.put("URL", Res.get("dialog.share.option.book.url.upload"));
            data.put("ExportType", ExportType.PHOTOBOOK);
            data.put("Resolution", 300);
            data.put("PageOrder", pageOrder);
            data.put("PhotoRadioButton", !app.getCommander().getProject().getPropertyValueBoolean("bookHasNonPhotoCover"));
            data.put("NoSpineText", true);
            data.put("SpineWhiteText", false);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    new ExportJpegImagesWorker(app.getFrame(), data).start();
                }
            });
            // Waits up to two minutes for the upload-title message that ends the export.
            JOptionPane done = EditorFixture.findOptionPane(120000, Res.get("AlbumUploadTitle"));
            assertEquals(Res.get("AlbumUploadSuccessMsg"), done.getMessage());
            EditorFixture.close(done);

            // One job, whose folder holds what was exported: a thumbnail and an image per page.
            String[] jobs = services.getJobsFolder().list();
            assertEquals(1, jobs.length);
            File job = new File(services.getJobsFolder(), jobs[0]);
            File[] exported = export.listFiles();
            // Each page yields a thumbnail and a page image, so three pages must give six files.
            assertEquals(2 * pageOrder.length, exported.length);
            assertEquals(exported.length, job.list().length);
            for (File file : exported) {
                // Matching lengths, file by file, show that each export arrived whole in the job
                // folder.
                assertEquals(file.getName(), file.length(), new File(job, file.getName()).length());
            }

            // The order page opened for the job, in the session the web service started.
            List<String> calls = EditorFixture.rundll32Calls();
            // Exactly one new call is expected, and it must carry the session id and the job id
            // from the web service.
            assertEquals(before + 1, calls.size());
            String order = calls.get(before);
            assertTrue(order, order.startsWith("url.dll,FileProtocolHandler\t" +
                    Res.get("dialog.share.option.book.url.upload") + "?PHPSESSID="));
            assertTrue(order, order.contains("&jobid=" + jobs[0] + "&prod=" + ExportType.PHOTOBOOK.ordinal() + "&"));
        } finally {
            // The services are stopped in finally, so a failed assertion still frees their ports.
            services.stop();
        }
    }

    /**
     * When the upload server can't be reached, the failed upload is reported and the wait for
     * the queued upload still ends, so the export goes on to its end instead of hanging.
     */
    @Test
    public void aFailedUploadEndsTheWaitForIt() throws Exception {
        EditorFixture.start();
        // Binding to port 0 takes a free port and closing the socket leaves it unbound, so the
        // connection attempt is refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(LocalServices.HOST));
        int port = socket.getLocalPort();
        socket.close();
        final SftpUpload upload = new SftpUpload(
                new SshParameters(LocalServices.HOST + ":" + port, "user", "password"), true);
        final File export = tmp.newFolder("export");
        new File(export, "page.jpg").createNewFile();
        // The job runs off the test thread because waitTilDone blocks; the daemon flag keeps a
        // hung wait from holding the JVM open.
        Thread job = new Thread(new Runnable() {
            public void run() {
                upload.connect();
                upload.setCount(1);
                // setCount(1) is called before enqueue, and the single queued file is what the
                // wait is counting on.
                upload.enqueue(Collections.enumeration(Collections.singletonList("page.jpg")), "job", export);
                try {
                    upload.waitTilDone();
                } catch (InterruptedException e) {
                }
            }
        });
        job.setDaemon(true);
        job.start();

        // The connection error, then the failed upload, each reported once.
        String errorTitle = Res.format("PBErrorTitle", Res.get("AppName"));
        JOptionPane connectionError = EditorFixture.findOptionPane(EditorFixture.TIMEOUT, errorTitle);
        assertNotNull(connectionError);
        EditorFixture.close(connectionError);
        // The second dialog has the same title as the first; it is found only after the first one
        // is closed.
        JOptionPane uploadError = EditorFixture.findOptionPane(EditorFixture.TIMEOUT, errorTitle);
        assertNotNull(uploadError);
        EditorFixture.close(uploadError);

        // The join gives up after the timeout, so isAlive tells whether waitTilDone actually
        // returned.
        job.join(EditorFixture.TIMEOUT);
        assertFalse("the wait for the failed upload never ended", job.isAlive());
        assertEquals(SftpUpload.STATUS.UPLOAD_ERROR, upload.getStatus());
    }
}
