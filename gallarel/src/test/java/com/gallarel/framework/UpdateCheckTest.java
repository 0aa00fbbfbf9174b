/*
 * Covers the update check two ways. In the first, a local service on VersionURL's port answers one
 * version above CurrentVersion; the menu command must report an update, and then the downloads
 * link must show up as a new recorded rundll32 call. In the second, a NextUpdate preference in the
 * past makes the start-up check due, and pressing Check Later must store a NextUpdate 30 days
 * after the press.
 */
package com.gallarel.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;

import java.awt.Dialog;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import local.services.LocalServices;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Help > Check for Updates, and the check offered at start, which comes again 30 days after it
 * was put off.
 */
public class UpdateCheckTest {

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    /**
     * A fresh directory per test, given to the service as its root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Help > Check for Updates reads the version the service answers at VersionURL and reports it. */
    @Test
    public void newerVersionOnTheServiceIsReportedAndItsDownloadPageOpened() throws Exception {
        int current = Integer.parseInt(Res.get("CurrentVersion"));
        // Only the port of VersionURL is taken, so the editor's request reaches this local
        // service; the last argument is the version it answers.
        LocalServices services = LocalServices.start(new URL(Res.get("VersionURL")).getPort(), 0, 0,
                tmp.getRoot(), String.valueOf(current + 1));
        try {
            final MainDialog app = EditorFixture.start();
            // Earlier calls are counted so that only calls made after this point are checked.
            int before = EditorFixture.rundll32Calls().size();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ((AppFrame) app.getFrame()).miGetUpdates.doClick();
                }
            });
            JOptionPane pane = EditorFixture.findOptionPane(EditorFixture.TIMEOUT, Res.get("AppName"));
            assertEquals(MessageFormat.format(Res.get("UpdateAvailable"), Res.get("AppName")), pane.getMessage());
            EditorFixture.close(pane);

            // The link may open after the pane closes, so new calls are polled for up to ten
            // seconds.
            long end = System.currentTimeMillis() + 10000;
            List<String> calls = EditorFixture.rundll32Calls();
            while (calls.size() == before && System.currentTimeMillis() < end) {
                Thread.sleep(100);
                calls = EditorFixture.rundll32Calls();
            }
            assertTrue(calls.size() > before);
            // Index before is the first call made after the check.
            assertEquals("url.dll,FileProtocolHandler\t" + Res.get("MemoryMixerDownloads"), calls.get(before));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            services.stop();
        }
    }

    @Test
    public void aDueCheckPutOffIsOfferedAgainIn30Days() throws Exception {
        final MainDialog app = EditorFixture.start();
        // A time of 1 ms after the epoch is long past, so the check counts as due.
        Prefs.getInstance().setProperty("NextUpdate", "1");
        long start = System.currentTimeMillis();
        SwingUtilities.invokeLater(() -> app.checkTimeForUpdate());
        Dialog dlg = EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("CheckForUpdateTitle"));
        assertNotNull("a due update check was not offered", dlg);
        EditorFixture.press(dlg, Res.get("CheckLater"));
        long next = Long.parseLong(Prefs.getInstance().getProperty("NextUpdate"));
        // The press lies between start and now, so the stored time must fall 30 days
        // (2,592,000,000 ms) after each bound; for example start = 1000 requires next ≥
        // 2,592,001,000.
        assertTrue(next >= start + 30 * DAY && next <= System.currentTimeMillis() + 30 * DAY);
    }
}
