/*
 * Part of the local stand-in for the maker's print-services web service: issues a job id with a
 * user and password for the upload per request, and keeps one upload folder per job.
 */
package local.services;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Jobs {

    /** One issued job: its id, the upload login and the folder its files go to. */
    public static class Job {
        public final String id;
        public final String user;
        public final String password;
        public final File folder;

        Job(String id, String user, String password, File folder) {
            this.id = id;
            this.user = user;
            this.password = password;
            this.folder = folder;
        }
    }

    private final File root;
    private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
    private final SecureRandom random = new SecureRandom();

    /** Jobs whose folders are made in root (the upload login's home). */
    public Jobs(File root) throws IOException {
        this.root = root;
        if (!root.isDirectory() && !root.mkdirs())
            throw new IOException("Can't make the jobs folder " + root);
    }

    public File getRoot() {
        return root;
    }

    /**
     * Issues a new job: the next number after the jobs already in the folder (so ids stay unique
     * across restarts), its folder, and a user and password that may log in to upload.
     */
    public synchronized Job issue() throws IOException {
        long next = 1;
        String[] names = root.list();
        if (names != null) {
            for (String name : names) {
                try {
                    next = Math.max(next, Long.parseLong(name) + 1);
                } catch (NumberFormatException notAJob) {
                }
            }
        }
        String id = String.valueOf(next);
        File folder = new File(root, id);
        if (!folder.mkdir())
            throw new IOException("Can't make the job folder " + folder);
        String user = "job" + id;
        String password = new BigInteger(80, random).toString(36);
        passwords.put(user, password);
        return new Job(id, user, password, folder);
    }

    /** Whether user and password were issued together for a job. */
    public boolean canLogIn(String user, String password) {
        return password != null && password.equals(passwords.get(user));
    }
}
