/*
 * Stand-in for JStarBurn's com.rocketdivision.jstarburn.JStarBurnBurnerGrabber, the optical disc
 * burner. A plain device stand-in: this machine offers one writable drive whose disc is a folder,
 * or an ISO image file when the path ends in ".iso" (system property jstarburn.disc, default
 * jstarburn-disc in the temporary directory). burnFileTree writes the file tree onto that disc and
 * saveTreeToImage writes it as an ISO image (with genisoimage, mkisofs or xorriso when one is on
 * the PATH, otherwise as a folder of that name); both fire the callbacks a burner fires.
 */
package com.rocketdivision.jstarburn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects files with addFile into a list that the write, verify and erase steps share, and the
 * constructors accept only the drive name that scanDevices reports or the address 0:0:0:0. Each
 * write first sends the total byte count of the list to sizeCallback, then either copies the tree
 * or has an ISO tool build the image, and reports progress as type 0. Verify reports as type 1 and
 * erase as type 3, and the progress helper drops any report that repeats the last type and
 * percent. eraseDisc, burnFileTree and saveTreeToImage each clear the cancel flag when they start.
 * cancelCurrentAction sets that flag and stops a running ISO tool, and the flag is checked between
 * copied chunks, so a cancel ends the current step with "Cancelled".
 */
public class JStarBurnBurnerGrabber {

    private static final String NAME_PREFIX = "DIR:";
    private static final int[] SPEEDS_KBPS = { 5540, 11080, 22160 };
    private static int scsiTransport = 2;

    private final File disc;
    private final JStarBurnCallBack callback;
    private final List<File> fileTree = new ArrayList<File>();
    private String label = "DISC";
    private boolean verifyNeeded;
    private volatile boolean cancelled;
    private volatile Process process;

    /** The disc of this machine's drive. */
    private static File discPath() {
        return new File(System.getProperty("jstarburn.disc",
                new File(System.getProperty("java.io.tmpdir"), "jstarburn-disc").getPath())).getAbsoluteFile();
    }

    public JStarBurnBurnerGrabber(String deviceName, JStarBurnCallBack callback) throws JStarBurnException {
        if (!deviceName.equals(NAME_PREFIX + discPath().getPath()))
            throw new JStarBurnException("No such device: " + deviceName);
        this.disc = discPath();
        this.callback = callback;
    }

    public JStarBurnBurnerGrabber(int port, int bus, int target, int lun, JStarBurnCallBack callback)
            throws JStarBurnException {
        if (port != 0 || bus != 0 || target != 0 || lun != 0)
            throw new JStarBurnException("No device at " + port + ":" + bus + ":" + target + ":" + lun);
        this.disc = discPath();
        this.callback = callback;
    }

    /** Registration key of the library: kept nowhere. */
    public static void register(byte[] key) throws JStarBurnException {
    }

    public static void unregister() throws JStarBurnException {
    }

    public static List<DeviceInfo> scanDevices() throws JStarBurnException {
        List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
        devices.add(new DeviceInfo(NAME_PREFIX + discPath().getPath()));
        return devices;
    }

    public static void setSCSITransport(int transport) throws JStarBurnException {
        scsiTransport = transport;
    }

    public static int getSCSITransport() throws JStarBurnException {
        return scsiTransport;
    }

    private boolean discBlank() {
        if (disc.isDirectory()) {
            String[] names = disc.list();
            return names == null || names.length == 0;
        }
        return !disc.exists() || disc.length() == 0;
    }

    public DiscInfo getDiscInformation() throws JStarBurnException {
        List<DiscInfo.RWSpeed> speeds = new ArrayList<DiscInfo.RWSpeed>();
        for (int s : SPEEDS_KBPS)
            speeds.add(new DiscInfo.RWSpeed(s));
        return new DiscInfo(9, discBlank(), speeds);
    }

    public int getMaxWriteSpeed() throws JStarBurnException {
        return SPEEDS_KBPS[SPEEDS_KBPS.length - 1];
    }

    /** The disc is a file tree on this machine: it is written as fast as the machine allows. */
    public void setWriteSpeed(int speedInKbps) throws JStarBurnException {
    }

    public void CollisionDetectionDisabled(boolean disabled) throws JStarBurnException {
    }

    public void setFileTreeLabel(String label) throws JStarBurnException {
        this.label = label;
    }

    public void addFile(String path) throws JStarBurnException {
        File f = new File(path);
        if (!f.exists())
            throw new JStarBurnException("No such file: " + path);
        fileTree.add(f);
        if (callback != null)
            callback.fileCallback(path);
    }

    public void resetFileTree() throws JStarBurnException {
        fileTree.clear();
    }

    public void setVerifyNeeded(boolean verify) throws JStarBurnException {
        verifyNeeded = verify;
    }

    public boolean getVerifyNeeded() {
        return verifyNeeded;
    }

    /** The drive takes the disc back at once: its folder or image stays where it is. */
    public void ejectDisc() throws JStarBurnException {
    }

    public void freeResources() throws JStarBurnException {
        fileTree.clear();
    }

    public void cancelCurrentAction() {
        cancelled = true;
        Process p = process;
        if (p != null)
            p.destroy();
    }

    /** Empties the disc, reporting erase progress. */
    public void eraseDisc(int mode) throws JStarBurnException {
        cancelled = false;
        progress(3, 0);
        if (disc.isDirectory()) {
            File[] files = disc.listFiles();
            for (int i = 0; i < files.length; i++) {
                checkCancelled();
                delete(files[i]);
                progress(3, (i + 1) * 100 / files.length);
            }
        } else if (disc.exists() && !disc.delete()) {
            throw new JStarBurnException("Can't erase " + disc);
        }
        progress(3, 100);
    }

    /** Writes the file tree onto the disc, closes the session and verifies it when asked. */
    public void burnFileTree() throws JStarBurnException {
        cancelled = false;
        if (!discBlank())
            throw new JStarBurnException("The disc in the drive is not blank");
        boolean image = disc.getName().toLowerCase().endsWith(".iso");
        write(disc, image);
        if (callback != null) {
            callback.closeSessionCallback(true);
            callback.closeSessionCallback(false);
        }
        if (verifyNeeded && !image)
            verify(disc);
    }

    /** Writes the file tree as an ISO image file. */
    public void saveTreeToImage(String imagePath) throws JStarBurnException {
        cancelled = false;
        write(new File(imagePath), true);
    }

    private void write(File target, boolean image) throws JStarBurnException {
        long size = 0;
        for (File f : fileTree)
            size += sizeOf(f);
        if (callback != null)
            callback.sizeCallback(size);
        progress(0, 0);
        String tool = image ? isoTool() : null;
        try {
            if (tool != null)
                runIsoTool(tool, target);
            else {
                target.mkdirs();
                long[] done = { 0, size };
                for (File f : fileTree)
                    copy(f, new File(target, f.getName()), done);
            }
        } catch (IOException e) {
            throw new JStarBurnException("Writing " + target + " failed: " + e.getMessage(), e);
        }
        checkCancelled();
        progress(0, 100);
    }

    private void runIsoTool(String tool, File target) throws IOException, JStarBurnException {
        List<String> cmd = new ArrayList<String>();
        cmd.add(tool);
        if (tool.endsWith("xorriso"))
            cmd.addAll(Arrays.asList("-as", "mkisofs"));
        cmd.addAll(Arrays.asList("-V", label, "-J", "-R", "-graft-points", "-o", target.getAbsolutePath()));
        for (File f : fileTree)
            cmd.add(f.getName() + (f.isDirectory() ? "/" : "") + "=" + f.getAbsolutePath());
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Pattern done = Pattern.compile("(\\d+(?:\\.\\d+)?)% done");
        StringBuilder text = new StringBuilder();
        for (String line; (line = out.readLine()) != null;) {
            Matcher m = done.matcher(line);
            if (m.find())
                progress(0, (int) Double.parseDouble(m.group(1)));
            else
                text.append(line).append('\n');
        }
        try {
            int rc = process.waitFor();
            checkCancelled();
            if (rc != 0)
                throw new JStarBurnException(tool + " returned " + rc + ": " + text);
        } catch (InterruptedException e) {
            throw new JStarBurnException("Interrupted", e);
        } finally {
            process = null;
        }
    }

    private static String isoTool() {
        for (String name : new String[] { "genisoimage", "mkisofs", "xorriso" })
            for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
                if (new File(dir, name).canExecute())
                    return new File(dir, name).getPath();
        return null;
    }

    private void copy(File from, File to, long[] done) throws IOException, JStarBurnException {
        checkCancelled();
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles())
                copy(f, new File(to, f.getName()), done);
            return;
        }
        byte[] buf = new byte[65536];
        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        try {
            for (int n; (n = in.read(buf)) > 0;) {
                checkCancelled();
                out.write(buf, 0, n);
                done[0] += n;
                progress(0, (int) (done[0] * 100 / Math.max(1, done[1])));
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /** Compares every file of the tree with what the disc holds, reporting verify progress. */
    private void verify(File target) throws JStarBurnException {
        progress(1, 0);
        for (int i = 0; i < fileTree.size(); i++) {
            File f = fileTree.get(i);
            try {
                if (!same(f, new File(target, f.getName())))
                    throw new JStarBurnException("Verify failed: " + f.getName() + " differs on the disc");
            } catch (IOException e) {
                throw new JStarBurnException("Verify failed: " + e.getMessage(), e);
            }
            progress(1, (i + 1) * 100 / fileTree.size());
        }
        progress(1, 100);
    }

    private static boolean same(File a, File b) throws IOException {
        if (a.isDirectory()) {
            if (!b.isDirectory())
                return false;
            for (File f : a.listFiles())
                if (!same(f, new File(b, f.getName())))
                    return false;
            return true;
        }
        if (!b.isFile() || a.length() != b.length())
            return false;
        InputStream x = new FileInputStream(a);
        InputStream y = new FileInputStream(b);
        try {
            byte[] p = new byte[65536], q = new byte[65536];
            for (int n; (n = x.read(p)) > 0;) {
                int m = 0;
                while (m < n) {
                    int r = y.read(q, m, n - m);
                    if (r < 0)
                        return false;
                    m += r;
                }
                if (!Arrays.equals(Arrays.copyOf(p, n), Arrays.copyOf(q, n)))
                    return false;
            }
            return true;
        } finally {
            x.close();
            y.close();
        }
    }

    private static long sizeOf(File f) {
        if (!f.isDirectory())
            return f.length();
        long size = 0;
        for (File c : f.listFiles())
            size += sizeOf(c);
        return size;
    }

    private static void delete(File f) {
        if (f.isDirectory())
            for (File c : f.listFiles())
                delete(c);
        f.delete();
    }

    private void checkCancelled() throws JStarBurnException {
        if (cancelled)
            throw new JStarBurnException("Cancelled");
    }

    private int lastPercent = -1;
    private int lastType = -1;

    private void progress(int type, int percent) {
        if (callback != null && (type != lastType || percent != lastPercent))
            callback.progressCallback(type, percent, 0);
        lastType = type;
        lastPercent = percent;
    }
}
