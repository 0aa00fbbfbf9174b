/*
 * Checks that VideoMonitor's centerScreen returns when called on the event thread, even when an
 * override delays setVisible(true) by 300 ms. A latch with a 5-second wait detects a hang. On
 * timeout the monitor is hidden, and it is then disposed on the event thread. The assertion comes
 * last, so this cleanup always runs.
 */
package com.gallarel.util;

import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class VideoMonitorTest {

    @Test
    public void closesEvenWhenTheDialogShowsLate() throws Exception {
        // The caller reaches setVisible(true) only after the worker has started, as a busy
        // event thread may.
        VideoMonitor monitor = new VideoMonitor((Frame) null, "Export", true) {
            @Override
            public void setVisible(boolean b) {
                if (b) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        // nothing to do
                    }
                }
                super.setVisible(b);
            }
        };
        CountDownLatch returned = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            monitor.centerScreen();
            returned.countDown();
        });
        boolean done = returned.await(5, TimeUnit.SECONDS);
        if (!done) {
            monitor.setVisible(false);
        }
        // invokeAndWait returns only after dispose has run on the event thread.
        SwingUtilities.invokeAndWait(monitor::dispose);
        assertTrue("centerScreen never returned", done);
    }
}
