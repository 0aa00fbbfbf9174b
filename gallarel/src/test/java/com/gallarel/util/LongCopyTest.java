/*
 * Checks that LongCopy's doLongCopy returns once the copy ends, even when its dialog is shown
 * late, and that a failing write reaches the caller as an exception. Each test passes two files to
 * the copy helper. The helper runs the call through invokeLater, waits on a latch and then cleans
 * up before it asserts.
 */
package com.gallarel.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LongCopyTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** A LongCopy whose caller reaches setVisible(true) late, as a busy event thread may. */
    private static LongCopy slowToShow() {
        // The cast picks the Frame constructor, and no owner window is given.
        return new LongCopy((Frame) null) {
            @Override
            public void setVisible(boolean b) {
                if (b) {
                    try {
                        // Only showing is delayed, so hiding and disposing stay prompt. An
                        // interrupt just cuts the 300 ms wait short.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        // nothing to do
                    }
                }
                super.setVisible(b);
            }
        };
    }

    /** Runs doLongCopy on the event thread as the program does; gives what it threw, or null. */
    private static Throwable copy(LongCopy copy, File from, File to) throws Exception {
        FileInputStream in = new FileInputStream(from);
        FileOutputStream out = new FileOutputStream(to);
        // A one-element array lets the lambda store the exception, since the locals it captures
        // must be effectively final.
        Throwable[] thrown = new Throwable[1];
        CountDownLatch returned = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            try {
                copy.doLongCopy(in, out);
            } catch (Exception e) {
                thrown[0] = e;
            }
            returned.countDown();
        });
        boolean done = returned.await(5, TimeUnit.SECONDS);
        // On a 5-second timeout the dialog is hidden before cleanup starts.
        if (!done) {
            copy.setVisible(false);
        }
        // Streams are closed and the dialog disposed before the assertion, so a run that hangs
        // still releases them.
        in.close();
        out.close();
        SwingUtilities.invokeAndWait(copy::dispose);
        assertTrue("doLongCopy never returned", done);
        return thrown[0];
    }

    @Test
    public void smallCopyEndsEvenWhenTheDialogShowsLate() throws Exception {
        byte[] data = {1, 2, 3, 4, 5};
        File from = dir.newFile("from.bin");
        Files.write(from.toPath(), data);
        // to.bin is not created beforehand; FileOutputStream creates it when the helper opens it.
        File to = new File(dir.getRoot(), "to.bin");

        assertNull(copy(slowToShow(), from, to));
        assertArrayEquals(data, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void writeErrorIsThrownToTheCaller() throws Exception {
        File from = dir.newFile("from.bin");
        Files.write(from.toPath(), new byte[] {1, 2, 3});

        // Every write to /dev/full fails as on a full disk.
        assertTrue(copy(new LongCopy((Frame) null), from, new File("/dev/full")) instanceof IOException);
    }
}
