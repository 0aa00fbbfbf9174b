/*
 * Uploads batches of local files to a remote server over either SFTP or plain FTP, chosen once in
 * the constructor, with all transfers done on a single worker thread. Callers queue batches with
 * enqueue, which wakes the worker; the worker drains the queue, switches remote and local
 * directories when they differ, uploads each batch, then compares remote and local file sizes and
 * re-uploads mismatches. Connection callbacks keep status and the remote home directory in step
 * with the session. A caller can call setCount before queueing and then waitTilDone to block until
 * that many batches are processed, reading failures from getStatus afterwards.
 */
package com.gallarel.net;

import com.jscape.inet.ftp.Ftp;
import com.jscape.inet.ftp.FtpAdapter;
import com.jscape.inet.ftp.FtpConnectedEvent;
import com.jscape.inet.ftp.FtpDisconnectedEvent;
import com.jscape.inet.ftp.FtpException;
import com.jscape.inet.ftp.FtpListener;
import com.jscape.inet.sftp.Sftp;
import com.jscape.inet.sftp.SftpException;
import com.jscape.inet.sftp.events.SftpAdapter;
import com.jscape.inet.sftp.events.SftpConnectedEvent;
import com.jscape.inet.sftp.events.SftpDisconnectedEvent;
import com.jscape.inet.sftp.events.SftpListener;
import com.jscape.inet.ssh.util.SshParameters;
import com.gallarel.framework.Builder;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * SftpUpload -- uploads queued files over SFTP or FTP on a worker thread
 */
public class SftpUpload extends SftpAdapter implements Runnable {

    static Logger logger = Logger.getLogger(SftpUpload.class);
    
    /**
     * RUNNING is set by the connected callbacks, and only RUNNING falls back to IDLE on
     * disconnect. The two error states are set by connect and run and stay in place until a later
     * connect succeeds.
     */
    public enum STATUS {IDLE, CONNECTION_ERROR, RUNNING, UPLOAD_ERROR};
    
    private STATUS status;
    
    /**
     * Exactly one of sftp and ftp is created, chosen by useSSH; the other stays null, so every use
     * is guarded by useSSH or by the listener type.
     */
    private Sftp sftp;
    private Ftp  ftp;
    /**
     * Besides holding pending batches, the queue is the monitor for the wait/notify handshake
     * between enqueue and the worker.
     */
    private final ConcurrentLinkedQueue<QueueEntry> queue;
    private Thread worker;
    private boolean useSSH;

    /**
     * Remote directory at connection time, or null after a disconnect; the SFTP path returns here
     * before creating each new remote directory.
     */
    private String home;
    
    /**
     * Stays null until setCount is called; each non-null entry the worker processes counts it down
     * once.
     */
    private CountDownLatch doneSignal;
    
    /**
     * One queued batch: file names relative to localDir, to be placed in remoteDir.
     */
    private class QueueEntry {

        private ArrayList<String> fileNames;
        private String remoteDir;
        private File localDir;
        
        public QueueEntry(Enumeration<String> pFileNames, String pRemoteDir, File pLocalDir) {
            // Collections.list drains the enumeration into a new list, so the names can be
            // enumerated again for each retry.
            fileNames = Collections.list(pFileNames);
            remoteDir = pRemoteDir;
            localDir = pLocalDir;
        }
        
        public ArrayList<String> getFileNames() {
            return fileNames;
        }
        
        public String getRemoteDir() {
            return remoteDir;
        }
        
        public File getLocalDir() {
            return localDir;
        }
        
    }
    
    /**
     * FTP counterpart of the SFTP connected/disconnected overrides on the outer class, updating
     * the same status and home fields.
     */
    private class SRFtpListener extends FtpAdapter {

        @Override
        public void connected(FtpConnectedEvent e) {
            
            status = STATUS.RUNNING;

            // If the directory cannot be read the error is ignored, and home keeps its previous
            // value.
            try {
                home = ftp.getDir();
            } catch (Throwable e1) {
            }
        }

        @Override
        public void disconnected(FtpDisconnectedEvent e) {
            
            logger.debug("Disconnected from server.");
            
            // Error states are kept, so a caller can still see the failure after the session
            // closes.
            status = status==STATUS.RUNNING ? STATUS.IDLE : status;
            home = null;
            
        }
        
    }
    
    /**
     * The SFTP host, user name and password from sshParams are reused for a plain FTP connection.
     * The worker thread is created here but only started by connect.
     */
    public SftpUpload(SshParameters sshParams, boolean useSSH) {
        
        this.useSSH = useSSH;
        if (useSSH) {
            sftp = new Sftp(sshParams);
            sftp.addSftpListener(this);
        } else {
            ftp = new Ftp(sshParams.getSshHostname(), sshParams.getSshUsername(), sshParams.getSshPassword());
            ftp.addFtpListener(new SRFtpListener());
        }
        queue = new ConcurrentLinkedQueue<QueueEntry>();
        
        status = STATUS.IDLE;
        
        worker = new Thread(this);
        worker.setName("Upload worker");
        
    }
    
    /**
     * Called upon thread start, performs uploading for any/all files in queue.
     */
    public void run() {
        
        // The worker holds the queue lock for its whole life except while waiting, so an enqueue
        // made during an upload blocks until the worker has drained the queue and waits again.
        synchronized (queue) {
            
            while (true) {

                logger.debug("Upload worker is waiting...");
                try {
                    // Checking for emptiness before waiting means batches added while the worker
                    // was busy are processed without needing another notify. An interrupt just
                    // falls through to a drain pass.
                    if (queue.isEmpty()) {
                        queue.wait();
                    }
                } catch (InterruptedException e1) {
                    // do nothing here
                }

                logger.debug("Upload worker is awake, checking upload queue...");
                // Drains every queued batch before waiting again; after a wake-up with nothing
                // queued, poll returns null and the pass does nothing.
                do {
                    QueueEntry entry = queue.poll();

                    if (useSSH)
                    {
                        try 
                        {
                            if (entry != null)
                            {
                                // check remote dir
                                if (!sftp.getDir().contentEquals(entry.getRemoteDir()))
                                {
                                    // Returning to home first makes each new remote directory name
                                    // resolve under the connection's home directory, not under the
                                    // previous batch's directory.
                                    sftp.setDir(home);
                                    sftp.makeDir(entry.getRemoteDir());
                                    sftp.setDir(entry.getRemoteDir());
                                }

                                // check local dir
                                if (!sftp.getLocalDir().equals(entry.getLocalDir()))
                                {
                                    sftp.setLocalDir(entry.getLocalDir());
                                }


                                // upload files
                                sftp.mupload(Collections.enumeration(entry.getFileNames())); 

                                // validate uploaded files
                                int retryCount = 0;
                                // With imageRetries at 3, the loop allows retryCount values 1 and
                                // 2, so a file that keeps failing is sent three times in total:
                                // the first upload plus two re-uploads.
                                ArrayList<String> failedList = validateUploadedFiles(entry.getFileNames());
                                while (!failedList.isEmpty() && ++retryCount < imageRetries) {
                                    sftp.mupload(Collections.enumeration(failedList));
                                    failedList = validateUploadedFiles(failedList);
                                }
                                // Throwing IOException after the dialog routes control to the
                                // catch that only sets UPLOAD_ERROR, so no second error dialog is
                                // shown.
                                if (!failedList.isEmpty()) {
                                    showImagesFailedError(failedList);
                                    throw new IOException();
                                }

                            }
                        } 
                        catch (SftpException ftpex) 
                        {	
                            showUploadError(ftpex);
                            status = STATUS.UPLOAD_ERROR;
                        }
                        catch (IOException ex) 
                        {	
                            // error dialog already shown
                            status = STATUS.UPLOAD_ERROR;
                        }
                        catch (Throwable ex) {
                            ErrorHandler.handleError(ex);
                            status = STATUS.UPLOAD_ERROR;
                        }
                        finally {
                            // Each entry counts down once, whether it succeeded or failed; a
                            // failure is reported through the status.
                            if (entry != null && doneSignal != null) {
                                doneSignal.countDown();
                            }
                        }

                    } else {

                        try 
                        {
                            if (entry != null)
                            {
                                // check remote dir
                                if (!ftp.getDir().contentEquals(entry.getRemoteDir()))
                                {
                                    // Unlike the SFTP path, no directory is created here, so the
                                    // remote directory must already exist on the FTP server.
                                    ftp.setDir(entry.getRemoteDir());
                                }

                                // check local dir
                                if (!ftp.getLocalDir().equals(entry.getLocalDir()))
                                {
                                    ftp.setLocalDir(entry.getLocalDir());
                                }


                                // upload files
                                ftp.mupload(Collections.enumeration(entry.getFileNames())); 

                                // validate uploaded files
                                int retryCount = 0;
                                ArrayList<String> failedList = validateUploadedFiles(entry.getFileNames());
                                while (!failedList.isEmpty() && ++retryCount < imageRetries) {
                                    ftp.mupload(Collections.enumeration(failedList));
                                    failedList = validateUploadedFiles(failedList);
                                }
                                if (!failedList.isEmpty()) {
                                    showImagesFailedError(failedList);
                                    throw new IOException();
                                }

                            }
                        } 
                        catch (FtpException ftpex) 
                        {	
                            showUploadError(ftpex);
                            status = STATUS.UPLOAD_ERROR;
                        }
                        catch (IOException ex) 
                        {	
                            // error dialog already shown
                            status = STATUS.UPLOAD_ERROR;
                        }
                        catch (Throwable ex) {
                            ErrorHandler.handleError(ex);
                            status = STATUS.UPLOAD_ERROR;
                        }
                        finally {
                            // As in the SFTP path, each entry counts down once whether it
                            // succeeded or failed.
                            if (entry != null && doneSignal != null) {
                                doneSignal.countDown();
                            }
                        }
                    }
                    
                } while (!queue.isEmpty());
            }
        }
    }
    
    /**
     * Starts the worker on the first call only. A failed connection sets CONNECTION_ERROR; on
     * success, status becomes RUNNING through the connected callback rather than here.
     */
    public void connect() {
        
        if (!worker.isAlive()) {
            worker.start();
        }
        try {
            if (useSSH) {
                sftp.connect();
            } else {
                ftp.connect();
            }
        } catch (FtpException ex) {
            showConnectionError(ex);
            status = STATUS.CONNECTION_ERROR;
        } catch (SftpException ex) {
            showConnectionError(ex);
            status = STATUS.CONNECTION_ERROR;
        } 
    }

    public void disconnect() {
        
        if (useSSH) {
            sftp.disconnect();
        } else {
            ftp.disconnect();
        }
    }
    
    /**
     * Add an upload job to the queue
     */
    public void enqueue(Enumeration<String> fileNames, String remoteDir, File localDir) {
        
        // Adding and notifying under the same lock the worker waits on means a notify cannot be
        // lost between the worker's isEmpty check and its wait.
        synchronized (queue) {
            queue.add(new QueueEntry(fileNames, remoteDir, localDir));

            logger.debug("Notifying worker there is something to do...");
            queue.notifyAll();
        }
    }
    
    /**
     * Allows outside classes to listen to connection events from the actual Sftp
     */
    public void addSftpListener(Object listener) {
        
        // Any object that is not an SftpListener is cast to FtpListener, so the listener type must
        // match the transport chosen in the constructor; the other client is null.
        if (listener instanceof SftpListener) {
            sftp.addSftpListener((SftpListener)listener);
        } else {
            ftp.addFtpListener((FtpListener)listener);
        }
    }
    /**
     * Same type dispatch as addSftpListener, so the listener must again match the active
     * transport.
     */
    public void removeSftpListener(Object listener) {
        
        if (listener instanceof SftpListener) {
            sftp.removeSftpListener((SftpListener)listener);
        } else {
            ftp.removeFtpListener((FtpListener)listener);
        }
    }

    /**
     * Retrieve current status of this class
     */
    public STATUS getStatus() {
        return status;
    }

    /**
     * Replaces any earlier latch. Call it before queueing the batches to be counted, with count
     * equal to the number of enqueue calls, because entries processed before this call do not
     * count down the new latch.
     */
    public void setCount(int count) {
        
        doneSignal = new CountDownLatch(count);
    }
    
    public void waitTilDone() throws InterruptedException {
        
        // Requires an earlier setCount; doneSignal is null until then.
        doneSignal.await();
    }
    
    /* (non-Javadoc)
     * @see com.jscape.inet.sftp.events.SftpAdapter#connected(com.jscape.inet.sftp.events.SftpConnectedEvent)
     */
    @Override
    public void connected(SftpConnectedEvent e) {
        
        status = STATUS.RUNNING;

        // The directory reported on connect is kept as home, the base for remote directories
        // created by the worker.
        home = sftp.getDir();
    }

    /* (non-Javadoc)
     * @see com.jscape.inet.sftp.events.SftpAdapter#disconnected(com.jscape.inet.sftp.events.SftpDisconnectedEvent)
     */
    @Override
    public void disconnected(SftpDisconnectedEvent e) {
        
        logger.debug("Disconnected from server.");
        
        // Same rule as the FTP listener: only RUNNING drops back to IDLE.
        status = status==STATUS.RUNNING ? STATUS.IDLE : status;
        home = null;
        
    }

    private void showConnectionError(Exception ex) {

        String msg = "There was a problem contacting the print services website. " +
        "It may be that you are not connected to the internet. " +
        "Please make sure that your internet connection is active.";
        ErrorHandler.handleError(ex,msg);
    }

    private void showUploadError(Exception ex) {

        String msg = "There was a problem uploading " + Res.get("Common.project") + 
        " pages to the print services website. " + 
        "Please make sure that your internet connection is active.";
        ErrorHandler.handleError(ex,msg);
    }
    
    private void showImagesFailedError(ArrayList<String> failedList) {
        
        // Fills the three placeholders of the ErrorMessage resource; the failed names appear
        // through ArrayList.toString, for example "[p1.jpg, p3.jpg]".
        String msg = MessageFormat.format(
                Res.get("ErrorMessage"),
                Res.get("AppName"), 
                "Could not upload page image(s) [" + failedList + "] to the print services web site after " + imageRetries + " retries.\n" + 
                "Please try to send your project again.",
                Res.get("ContactTechSupport"));
            
        ErrorHandler.showErrorDialog(Builder.mainDialog.getFrame(),msg,"Uploading Error");
    }
    
    /**
     * Total number of uploads allowed per file in run, counting the first one.
     */
    final static private int imageRetries = 3;
    
    /**
     * Checks each name against the client's current local directory and its current remote
     * directory, so it must run before either is changed. Returns the names whose sizes differ or
     * whose remote size could not be read; an empty list means every file matched. For example, a
     * 2048-byte local file with a 1024-byte remote copy is returned.
     */
    private ArrayList<String> validateUploadedFiles(ArrayList<String> remoteFiles) {
        
        logger.debug("Validating uploaded files...");
        
        ArrayList<String> failedList = new ArrayList<String>();
        File localDir;
        if (useSSH) {
            localDir = sftp.getLocalDir();
        } else {
            localDir = ftp.getLocalDir();
        }
        
        for (String filename : remoteFiles) {
            
            File localFile = new File(localDir,filename);
            // File.length gives 0 for a missing local file, so a missing file passes only if the
            // remote copy is also empty.
            long localSize = localFile.length();
            long remoteSize;
            // If a size query throws, that file counts as failed and the remaining names are
            // still checked.
            try {

                logger.debug("Checking if remote file " +  filename + " is " + localSize + " bytes ...");
                
                if (useSSH) {
                    remoteSize = sftp.getFilesize(filename);
                } else {
                    remoteSize = ftp.getFilesize(filename);
                }
            
            } catch (Exception ex) {
                
                // the remote size could not be read, so this file counts as failed
                failedList.add(filename);
                continue;
            }
            
            if (remoteSize != localSize) {
                
                logger.debug("File is not the right size.");
                
                failedList.add(filename);
            }
        }
        
        return failedList;
    }
    
}
