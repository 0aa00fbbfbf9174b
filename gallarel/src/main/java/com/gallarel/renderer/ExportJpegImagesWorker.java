/*
 * Renders project pages to full-resolution image files in a background worker and, for every
 * export type except JPEG, uploads them to a print web service. doNonUILogic builds the page list
 * and opens a progress dialog. For uploads it first fetches a job id and SSH credentials over
 * HTTPS, renders and uploads thumbnails, and opens the web editor in a browser before renderHiRes
 * runs. renderHiRes draws each page into one reused image, optionally crops it, and writes it as
 * JPEG, PNG or into a single PDF, then queues it for upload or adds it to a zip. The cancel flag,
 * the progress dialog and the upload object are shared by the worker, the cancel listener and the
 * upload listeners, and doUIUpdateLogic reports the result and then calls cleanupProcess.
 */
package com.gallarel.renderer;

import com.jscape.inet.ftp.FtpAdapter;
import com.jscape.inet.ftp.FtpProgressEvent;
import com.jscape.inet.ftp.FtpUploadEvent;
import com.jscape.inet.sftp.events.SftpAdapter;
import com.jscape.inet.sftp.events.SftpProgressEvent;
import com.jscape.inet.sftp.events.SftpUploadEvent;
import com.jscape.inet.ssh.util.SshParameters;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.gallarel.dlog.CancelEvent;
import com.gallarel.dlog.CancelListener;
import com.gallarel.dlog.DialogHeaderPanel;
import com.gallarel.dlog.ProgressDialog;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectUtils;
import com.gallarel.net.Cookie;
import com.gallarel.net.ListCookieHandler;
import com.gallarel.net.SftpUpload;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.MemoryUtil;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.graphics.GraphicsUtilities;

/**
 * Subclasses hook in through userCanceled, doPostProcessing, getHiResRemoteDir and the protected
 * fields; the two SwingWorkerVariant overrides carry the export and the result display.
 */
public class ExportJpegImagesWorker extends SwingWorkerVariant {
    /**
     * Chooses the protocol flag passed to SftpUpload and which listener is attached: true attaches
     * the SFTP listener, false the FTP listener.
     */
    protected static boolean useSSH = true;

    // define server types that dovetail with webservices constants
    public static enum ExportType {
        /**
         * The ordinal of each constant is sent as the prod parameter in launchWebEditor, so
         * inserting or reordering constants changes the value the web service receives.
         */
        JPEG, MOVIE, PHOTOBOOK, CALENDAR, PRINTSERVICE,
        TRADINGCARD, GREETINGCARD, POSTCARD, TRIFOLDCARD,
        ISO, DVD, 	INTERACTIVE, INTERACTIVE_ISO, JOURNAL,
        RIVETBOUND, BOARDBOOK}

    /**
     * PDF collects every page into one document, while JPG and PNG write one file per page.
     */
    public static enum ImageType {JPG, PNG, PDF};
    /**
     * Only JPEG stays local; any other value takes the web-service path with job id, thumbnails
     * and upload.
     */
    public ExportType exportType;
    /**
     * The map constructor may switch this to PNG or PDF; the other constructors leave JPG.
     */
    public ImageType imageType = ImageType.JPG;

    protected File outputDir;
    protected ProgressDialog progressDialog;
    protected boolean bZipFiles;
    protected File zipFile;
    private String URL;
    /**
     * One-based page numbers in export order, where -1 stands for a blank page; when null, every
     * album page is exported.
     */
    private int[] pageNums;
    /**
     * Output resolution in dots per inch; sizes from ProjectDefines are treated as 300-dpi pixels
     * and rescaled by this value.
     */
    protected int resolution;
    /**
     * JPEG quality passed to ImageToolKit; the map constructor defaults it to 0.75, while the
     * five-argument constructor leaves it at 0.
     */
    protected float compression;
    protected MainDialog app;
    protected AppCommander commander;
    protected Map<?, ?> map;
    /**
     * Crop margins in pixels on the 300-dpi grid, cut from each rendered page before it is saved;
     * zero on all four sides means no crop.
     */
    protected int topCropMargin = 0;
    protected int leftCropMargin = 0;
    protected int bottomCropMargin = 0;
    protected int rightCropMargin = 0;
    /**
     * Holds the thumbnail files written by doThumbnails so their names can be queued for upload;
     * it is cleared once they are uploaded.
     */
    protected List<File> exportedFiles;
    /**
     * Written by the cancel listener and read by the rendering and thumbnail loops, which run on
     * another thread, hence volatile.
     */
    protected volatile boolean canceled = false;
    /**
     * Set true at the start of renderHiRes and false on any render, zip or cancel failure; only
     * the JPEG result message reads it.
     */
    protected boolean successful;
    /**
     * Job id returned by the web service; it also names the remote folder for thumbnails and,
     * through getHiResRemoteDir, for hi-res files.
     */
    protected String jobid;
    protected SftpUpload sftp;
    private SftpUploadListener sftpListener;
    private FtpUploadListener ftpListener;
    /**
     * Host, user and password read from the job id reply; they must be set before the SftpUpload
     * is built.
     */
    protected SshParameters sshParameters;
    /**
     * Created for the first page of a PDF export and closed after the loop, so all pages land in
     * one file.
     */
    protected Document pdfDocument = null;
    protected PdfWriter pdfWriter = null;

    /**
     * Header icons filled in by ResourceInjector in the constructor; doNonUILogic picks one by
     * export type.
     */
    @InjectedResource(key = "Header_image")
    private ImageIcon imageIcon;
    @InjectedResource(key = "Header_book")
    private ImageIcon bookIcon;
    @InjectedResource(key = "Header_card")
    private ImageIcon cardIcon;
    @InjectedResource(key = "Header_proPrint")
    protected ImageIcon proPrintIcon;
    @InjectedResource(key = "Header_calendar")
    private ImageIcon calendarIcon;
    @InjectedResource(key = "Header_jpegSucess")
    protected ImageIcon jpegSuccess;

    protected final static Logger logger =
        Logger.getLogger(ExportJpegImagesWorker.class);

    /**
     * Adds page order, resolution and JPEG compression to what the five-argument constructor sets;
     * pQuality is stored as the resolution in dpi.
     */
    public ExportJpegImagesWorker(
    		Component component,
    		File pOutputDir,
    		int[] pPageNums,
    		int pQuality,
    		boolean pZipFiles,
    		String pURL,
    		float pCompression,
    		ExportType pExportType) {

        this(component, pOutputDir, pZipFiles, pURL, pExportType);
        pageNums = pPageNums;
        resolution = pQuality;
        compression = pCompression;
    }

    /**
     * Takes the main dialog and its commander from Builder, so Builder.mainDialog must exist
     * before a worker is built, then injects the header icons into this object. Resolution
     * defaults to 300 dpi, and pageNums stays null, which exports every album page.
     */
    public ExportJpegImagesWorker(
    		Component component,
        	File pOutputDir,
        	boolean pZipFiles,
        	String pURL,
        	ExportType pExportType) {

        super(component);
        this.outputDir = pOutputDir;
        this.bZipFiles = pZipFiles;
        this.URL = pURL;
        this.resolution = 300;
        exportType = pExportType;
        app = Builder.mainDialog;
        commander = Builder.mainDialog.getCommander();
        exportedFiles = new ArrayList<File>();
        ResourceInjector.get("images").inject(true, new Object[] {this});
    }

    /**
     * Reads export settings from the dialog map and keeps the map for later cover, spine and
     * calendar lookups. zip and Resolution are unboxed, so they must be present; Compression is
     * optional.
     */
    public ExportJpegImagesWorker(Component component, Map<?, ?> pMap) {
        this (component,
	        	(File)pMap.get("OutputDir"),
	        	((Boolean)pMap.get("zip")).booleanValue(),
	        	(String)pMap.get("URL"),
	        	(ExportType) pMap.get("ExportType"));

        pageNums = (int[])pMap.get("PageOrder");
        this.resolution = (Integer)pMap.get("Resolution");
        if (pMap.get("Compression") != null) {
        	compression = (Float)pMap.get("Compression");
        } else {
        	compression = 0.75f;
        }

        Boolean value = (Boolean)pMap.get("JpegRadioButton");
        // A missing or true JpegRadioButton gives JPG and a false one gives PNG; a true
        // PDFRadioButton then overrides either choice.
        imageType = value == null ||
        			value.equals(Boolean.TRUE) ? ImageType.JPG : ImageType.PNG;

        Boolean pdf = (Boolean)pMap.get("PDFRadioButton");
        if (pdf != null && pdf.equals(Boolean.TRUE)) {
        	imageType = ImageType.PDF;
        }

        // Float values are multiplied by 300 to match the 300-dpi grid and truncated: 0.125 gives
        // 37.5, stored as 37. Missing or non-Float values leave the margin at 0.
        Object mapValue = pMap.get("topCropMargin");
        if (mapValue != null && mapValue instanceof Float) {
        	topCropMargin = (int)((Float) mapValue * 300f);
        }
        mapValue = pMap.get("leftCropMargin");
        if (mapValue != null && mapValue instanceof Float) {
        	leftCropMargin = (int)((Float) mapValue * 300f);
        }
        mapValue = pMap.get("bottomCropMargin");
        if (mapValue != null && mapValue instanceof Float) {
        	bottomCropMargin = (int)((Float) mapValue * 300f);
        }
        mapValue = pMap.get("rightCropMargin");
        if (mapValue != null && mapValue instanceof Float) {
        	rightCropMargin = (int)((Float) mapValue * 300f);
        }
        map=pMap;
    }

    /**
     * Does the whole export; an early return for a missing job id or failed thumbnails skips
     * hi-res rendering entirely.
     */
    @Override protected void doNonUILogic() {
        Dimension maxSize = ProjectDefines.getMaxPrintSize();
        // The maximum print size is in 300-dpi pixels and is rescaled to the chosen resolution: a
        // width of 3000 at 150 dpi gives 1500.
        int width = Math.round(maxSize.width/300f * resolution);
        int height = Math.round(maxSize.height/300f * resolution);

        // Thumbnails are 150x200 for portrait, 200x150 when the aspect ratio is above 1, and
        // 200x200 when it is exactly 1.
        int thumbWidth = 150;
        int thumbHeight = 200;
        double aspect = ProjectDefines.getAspectRatio();
        if (aspect > 1) {
            thumbWidth = 200;
            thumbHeight = 150;
        } else if (aspect == 1) {
            thumbWidth = 200;
            thumbHeight = 200;
        }

        List<?> pageList = buildPageList();
        // The object count, with one per blank page, becomes the maximum of the per-page progress
        // bar in renderHiRes.
        int objCount = countObjects(pageList);
        String albumName = FileUtils.getFileNameExtensionRemoved(
        		commander.projectFile.getName());

        // strip a remaining bundle extension from the album name
        if (albumName.endsWith(Res.get("supported.bundle_ext"))) {
        	albumName = FileUtils.getFileNameExtensionRemoved(albumName);
        }

        ImageIcon icon = null;
        // set the icon based on the product type
        switch (exportType) {
        	case JPEG:
        		icon = imageIcon;
        		break;
        	case PHOTOBOOK:
        	case JOURNAL:
        		icon = bookIcon;
        		break;
        	case TRADINGCARD:
        	case GREETINGCARD:
        	case POSTCARD:
        		icon = cardIcon;
        		break;
        	case CALENDAR:
        		icon = calendarIcon;
        		break;
        	default:
        		icon = proPrintIcon;
        		break;
        }
        // The title is shared by the dialog window and its header panel.
        String title = "Exporting " + Res.get("Common.Project") + " - " + albumName;
        DialogHeaderPanel header = new DialogHeaderPanel(title,
                "This can be a lengthy process depending on the number of elements " +
                "on each page and the number of pages to render. " +
                "Please be patient.",
                icon);
        progressDialog = new ProgressDialog(app.getFrame(), title, header, true);
        // On cancel, the flag stops the page loops and the upload listener is detached so no more
        // progress events reach the dialog. The userCanceled hook then runs, and the worker thread
        // is interrupted so a blocking wait such as waitTilDone can return. Nothing happens if the
        // worker thread is no longer alive.
        progressDialog.addCancelListener(new CancelListener () {
            public void cancelRequest(CancelEvent ce) {
                canceled = true;
                successful = false;
                Thread worker = getThread();
                if (worker != null && worker.isAlive()) {
                    // remove sftp listener so we can nicely clean up any mess
                    if (sftpListener != null) {
                        sftp.removeSftpListener(sftpListener);
                        sftpListener = null;
                    } else if (ftpListener != null) {
                        sftp.removeSftpListener(ftpListener);
                        ftpListener = null;
                    }
                    userCanceled();
                    worker.interrupt();
                }
            }
        });

        // The dialog is made visible through invokeLater so that showing it happens on the Swing
        // event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                progressDialog.setVisible(true);
            }
        });

        // make sure we can connect to our webservice
        if (exportType != ExportType.JPEG) {
            try {
                setupCookieHandler();
                jobid = getJobID();
            } catch (UnknownHostException uhe) {
                showInternetError(uhe);
            } catch (Throwable t) {
                ErrorHandler.handleError(t);
            }
            // A null job id means the request failed or the reply was incomplete. The error has
            // already been shown, so the export stops before any thumbnail or upload work.
            if (jobid == null) {
                return;
            }

            //initialize SFTP upload
            if (sftp == null) {
                sftp = new SftpUpload(sshParameters, useSSH);
                sftp.connect();
                if (useSSH) {
                    sftpListener = new SftpUploadListener();
                    sftp.addSftpListener(sftpListener);
                } else {
                    ftpListener = new FtpUploadListener();
                    sftp.addSftpListener(ftpListener);
                }
            }

            // need to render thumbnails and upload to server first
            if (!doThumbnails(pageList, thumbWidth, thumbHeight, albumName)) {
                sftp.disconnect();
                return;
            }

            // Replaces the count of 1 used for the thumbnail batch with the number of pages,
            // before the hi-res files are queued one by one.
            sftp.setCount(pageList.size());
        } else {
            // For a local JPEG export, the overall bar counts rendered pages and is advanced by
            // updateHiResOverallProgress.
            progressDialog.setOverallMaximum(pageList.size());
        }

        logger.debug("Starting hi-res rendering process...");
        renderHiRes(objCount, pageList, width, height, albumName);
        // Hi-res files are queued during rendering, so the connection is closed only after
        // waitTilDone; an interrupt from cancel just skips the wait.
        if (exportType != ExportType.JPEG) {
            // wait for the queued uploads to finish
            try {
                sftp.waitTilDone();
            } catch (InterruptedException e1) {}
            sftp.disconnect();
        }
    }

    /**
     * Shows the outcome unless canceled, then always calls cleanupProcess. A JPEG export reports
     * success only when renderHiRes left successful true. An upload reports success, and then runs
     * doPostProcessing, only when the upload status is IDLE.
     */
    @Override protected void doUIUpdateLogic() {
        if (!canceled) {
            if (exportType == ExportType.JPEG) {
                if (successful) {
                    JOptionPane.showMessageDialog(app.getFrame(),
                        Res.get("AlbumExportSuccessMsg") +
                        " " + outputDir.getAbsolutePath(),
                        Res.get("Success"), JOptionPane.PLAIN_MESSAGE, null);
                }
            } else { // show upload success msg and launch browser to editor
                if (sftp != null) {
                    if (sftp.getStatus() == SftpUpload.STATUS.IDLE) {
                        JOptionPane.showMessageDialog(
                        		app.getFrame(),
                                Res.get("AlbumUploadSuccessMsg"),
                                Res.get("AlbumUploadTitle"),
                                JOptionPane.PLAIN_MESSAGE, null);
	                        doPostProcessing();
                    }
                }
            }
        }
        cleanupProcess();
    }

    /**
     * Hook called from the cancel listener before the worker is interrupted; empty here.
     */
    protected void userCanceled() {

    }

    /**
     * Gives subclasses chance to post process the exported images.
     */

    protected void doPostProcessing() {

    }

    /**
     * Maps each entry of pageNums to a Page, turning the one-based number into the zero-based
     * index that getSlideShowPage takes, and keeps -1 as an Integer placeholder for a blank page.
     * On an error the error is reported and the list built so far, or null, is returned.
     */
    protected List<?> buildPageList() {
        List pageList = null;

        try {
            if (pageNums == null) {
                pageList = commander.getAlbumPages();
            } else {
                pageList = new ArrayList<Object>();

                for (int i = 0; i < pageNums.length; i++) {
                    if (pageNums[i] != -1) {
                        Page page = app.getCanvas()
                                        .getSlideShowPage(pageNums[i] - 1);
                        pageList.add(page);
                    } else {
                        pageList.add(Integer.valueOf(pageNums[i]));
                    }
                }
            }

        } catch (Exception e) {
            ErrorHandler.handleError(e);
        }

        return pageList;
    }

    /**
     * Adds the object count of each Page and one for each Integer blank page; other entry types
     * add nothing. Pages with 3 and 5 objects plus one blank give 9.
     */
    protected int countObjects(List<?> pageList) {
        // count all the micro objects to get a real progress value
        int objCount = 0;
        Iterator<?> pages = pageList.iterator();
        while (pages.hasNext()) {
            Object next = pages.next();
            if (next instanceof Page) {
                Page page = (Page)next;
                java.util.List<PageObject> objList = page.getPageObjects();
                objCount += objList.size();
            } else if (next instanceof Integer) { //Blank Page
                objCount++;
            }
        }
        return objCount;
    }

    /**
     * Writes a JPEG thumbnail per page into outputDir, uploads them as one batch under the job id,
     * waits for that upload, then opens the web editor. Returns false if a thumbnail cannot be
     * made, on cancel, or on a connection or upload error.
     */
    private boolean doThumbnails(List<?> pageList, int thumbWidth,
            int thumbHeight, String albumName) {
        logger.debug("Starting thumbnail creation/upload...");
        progressDialog.setCurrentLabel("Creating page thumbnails...");
        progressDialog.echoOutput("Preparing page thumbnails print " +
                "services website...\n");
        progressDialog.setCurrentMaximum(pageList.size());

        // Get the master image from each Page and get the thumbnail
        // then save them to local filesystem
        ProjectUtils projUtils = Builder.mainDialog.getCommander().project.projUtils;

        // The loop ends as soon as canceled is set; a failed page thumbnail sets canceled itself
        // so later steps stop too.
        for (int i = 0; i < pageList.size() && !canceled; i++) {
            Object next = pageList.get(i);
            BufferedImage thumbImg = null;
            if (next instanceof Page) {
                Page page = (Page)next;
                File pageImageFile = new File(projUtils.getProjectObjectFolder(),
                            					page.getPropertyValue("pageimage"));
                try {
                    thumbImg = ImageToolKit.getThumbnail(pageImageFile.getAbsolutePath(),
                    					thumbWidth, thumbHeight);
                } catch (Exception ex) {
                    ErrorHandler.handleError(ex);
                    canceled = true;
                    return false;
                }
            } else { //Blank page
                thumbImg = createBlankImage(thumbWidth, thumbHeight);
            }

            if (thumbImg != null) {
                // Thumbnails use the index-based createFileName with the thumb flag, so their
                // names end in _thumb.jpg.
                String thumbFileName = createFileName(albumName, i, true);
                File thumbFile = new File(outputDir, thumbFileName);

                logger.debug("Writing out thumbnail: " + thumbFile.getAbsolutePath());
                progressDialog.echoOutput( "Writing out thumbnail: " +
                		thumbFile.getName() + "\n");
                ImageToolKit.saveJPEGImage2(thumbImg, thumbFile.getAbsolutePath());
                exportedFiles.add(thumbFile);
                // The thumbnail image is flushed right after writing, since only the file is
                // needed from here on.
                thumbImg.flush();
            }

            progressDialog.setCurrentValue(i);
        }
        progressDialog.setCurrentValue(pageList.size());

        // start sftp to upload files
        ArrayList<String> thumbNames = new ArrayList<String>();
        for (File thumb : exportedFiles) {
            thumbNames.add(thumb.getName());
        }

        // The overall bar now counts uploaded thumbnails and is advanced by the upload listener.
        progressDialog.setOverallLabel("Uploading page thumbnail images...", "");
        progressDialog.setOverallMaximum(exportedFiles.size());
        progressDialog.setOverallValue(0);
        sftp.setCount(1);
        sftp.enqueue(Collections.enumeration(thumbNames), jobid, outputDir);
        try {
            logger.debug("waiting till thumbnails are uploaded...");
            sftp.waitTilDone(); // need to be done with thumbnails prior to cont.
        } catch (InterruptedException e1) {}

        // An interrupt from cancel ends the wait early, so canceled is checked along with the two
        // error states, and an incomplete batch stops the export.
        if (canceled || sftp.getStatus() == SftpUpload.STATUS.CONNECTION_ERROR
                || sftp.getStatus() == SftpUpload.STATUS.UPLOAD_ERROR) {
            return false;
        }

        // Emptied so the uploaded thumbnails are no longer tracked once the batch is done.
        exportedFiles.clear();
        logger.debug("Finished thumbnail creation/upload...");
        progressDialog.echoOutput("Thumbnail creation/upload...Done\n");
        progressDialog.setOverallLabel("", "Uploading: ");

        // we need to wait until all thumbnails uploaded to webservice b4 launch
        launchWebEditor(pageList);
        return true;
    }

    /**
     * Builds the editor address from URL with the session cookie, job id, product ordinal, the
     * first character of BuilderVersion and product-specific cover, page, spine or calendar
     * parameters, then opens it in a browser. For books, journals and calendars the map
     * constructor must have been used, since their options are read from map and unboxed.
     */
    protected void launchWebEditor(List<?> pageList) {
        logger.debug("Upload was OK, open browser...");
        String sessionURL = URL;
        sessionURL = sessionURL.concat("?PHPSESSID=" + getSessionID());
        sessionURL = sessionURL.concat("&jobid=" + jobid);
        sessionURL = sessionURL.concat("&prod=" + exportType.ordinal());
        // Only the first character of the version string is sent, e.g. v=2 for a version starting
        // with 2.
        String versionMajor = Res.get("BuilderVersion").substring(0, 1);
        sessionURL = sessionURL.concat("&v=" + versionMajor);

        if (exportType == ExportType.PHOTOBOOK || exportType == ExportType.JOURNAL) {
            boolean photoCover = (Boolean)map.get("PhotoRadioButton");
            if (photoCover) {
                sessionURL = sessionURL.concat("&cover=p");
            } else {
                sessionURL = sessionURL.concat("&cover=n");
            }
            // With a photo cover, the front and back covers are not counted: 24 entries give
            // pages=22. Without a photo cover, all entries count.
            int pages = 0;
            if (!photoCover) {
                pages = pageList.size();
            } else { //photo cover so dont count the two covers
                pages = pageList.size()-2;
            }
            sessionURL = sessionURL.concat("&pages=" + pages);

            if (photoCover) {
                boolean noSpineText = (Boolean)map.get("NoSpineText");
                if (!noSpineText) {
                    String spineText = (String)map.get("SpineText");
	                try {
	                    sessionURL = sessionURL.concat("&spinetext=" +
	                    				URLEncoder.encode(spineText, "UTF-8"));
	                } catch (UnsupportedEncodingException ex) {
	                    logger.error(ex);
	                }
                }

                // Colors are sent as uppercase hex of the ARGB int, so the white default becomes
                // FFFFFFFF; SpineColor, when present, must be an Integer.
                int color = Color.WHITE.getRGB();
                Object spineColor = map.get("SpineColor");
                if (spineColor != null) {
                    color = (Integer)spineColor;
                }

                sessionURL = sessionURL.concat("&spinecolor=" +
                			Integer.toHexString(color).toUpperCase());

                // SpineWhiteText picks white or black spine text and must be present as a Boolean.
                boolean spineWhiteText = (Boolean)map.get("SpineWhiteText");
                int spinetextcolor = spineWhiteText ? Color.WHITE.getRGB() :
                	Color.BLACK.getRGB();
	            sessionURL = sessionURL.concat("&spinetextcolor=" +
	            		Integer.toHexString(spinetextcolor).toUpperCase());
            } else {
                // Without a photo cover, both the spine and the spine text are sent as white.
                int color = Color.WHITE.getRGB();
                sessionURL = sessionURL.concat("&spinecolor=" +
                			Integer.toHexString(color).toUpperCase());
                int spinetextcolor = Color.WHITE.getRGB();
	            sessionURL = sessionURL.concat("&spinetextcolor=" +
	            		Integer.toHexString(spinetextcolor).toUpperCase());
            }
        } else if (exportType == ExportType.CALENDAR) {
            sessionURL = sessionURL.concat("&pages=" + pageList.size());

            // Calendar_1PageOption true sends one page per month and false sends two; the key must
            // be present.
            boolean onePagePerMonth = (Boolean)map.get("Calendar_1PageOption");
            int pagesPerMonth = onePagePerMonth ? 1 : 2;
            sessionURL = sessionURL.concat("&pagespermonth=" + pagesPerMonth);
        }

        // The app parameter always comes last, after all product parameters.
        sessionURL = sessionURL.concat("&" + getAppParam());

        logger.debug("Launching web editor for job " + jobid);
        WebApp.launchWebPage(sessionURL);
        progressDialog.setOverallValue(0);
    }

    /**
     * Renders each entry of pageList at width by height into one reused image and writes it out
     * according to imageType; blank entries are saved as an empty white or transparent page. Stops
     * at cancel or at the first render failure. When zipping, each written file is moved into the
     * zip.
     */
    protected void renderHiRes(int objCount, List<?> pageList, int width, int height,
            String albumName) {
        // If the zip file cannot be created, the dialog is hidden and nothing is rendered.
        ZipOutputStream zos = null;
        if (bZipFiles) {
            zipFile = new File(outputDir, albumName +
            		Res.get("AlbumExportZipExtension"));
            try {
                zos = new ZipOutputStream(new FileOutputStream(zipFile));
                zos.setLevel(9); // set highest compression
            } catch (IOException ioex) {
                if (progressDialog.isVisible()) {
                    progressDialog.setVisible(false);
                }

                String msg = "Unable to create the " +
                	Res.get("Common.project") + " zip file: " +
                    zipFile.getAbsolutePath() + "\n" +
                    "Please make sure that you can write to the " +
                    "selected directory.";
                ErrorHandler.handleError(msg, app.getFrame());
                return;
            }
        }

        // The per-page bar runs over the object count from countObjects; renderPageForPrint
        // receives the dialog, and the bar is forced to its maximum after the last page.
        progressDialog.setCurrentValue(0);
        progressDialog.setCurrentMaximum(objCount);

        successful = true;
        BufferedImage hiResImg = null;
        for (int i = 0; i < pageList.size() && !canceled; i++) {
            // Garbage collection is requested before each page because every page uses a full-size
            // image.
            MemoryUtil.gc();

            boolean bError = false;
            Graphics2D tmpGraphics = null;
            // The first page allocates the canvas and later pages clear that same image, so only
            // one full-size image is held.
            if (hiResImg == null) {
                hiResImg = createBlankImage(width, height);
            } else {
                clearBlankImage(hiResImg);
            }
            tmpGraphics = hiResImg.createGraphics();
            tmpGraphics.setClip(0, 0, hiResImg.getWidth(), hiResImg.getHeight());

            String fileName = null;
            Page page = null;
            Object next = pageList.get(i);
            if (next instanceof Page) {
                page = (Page)next;

                try {
                    app.getCanvas().renderPageForPrint(tmpGraphics,
                    		page, progressDialog);

                    if (i + 1 == pageList.size()) {
                        progressDialog.setCurrentValue(objCount);
                    }

                    // JPEG exports name files from the page name; other types, and blank pages,
                    // fall back to the index-based name below.
                    if (exportType == ExportType.JPEG) {
                        fileName = createFileName(albumName, i, page);
                    }
                } catch (RenderException pe) {
                    successful = false;
                    // A RenderException whose message is canceled ends the loop quietly. Any other
                    // RenderException is reported and ends the loop after the graphics are
                    // disposed below. Out-of-memory and other errors are reported and end the loop
                    // at once.
                    if (pe.getMessage().equals("canceled")) {
                        tmpGraphics.dispose();
                        hiResImg.flush();
                        hiResImg = null;
                        break;
                    }
                    ErrorHandler.handleError(pe, "Render page error", app.getFrame());
                    bError = true;
                } catch (OutOfMemoryError oome) {
                    successful = false;
                    ErrorHandler.handleError(oome, Res.get("MsgExportMemoryLow"), app.getFrame());
                    tmpGraphics.dispose();
                    hiResImg.flush();
                    hiResImg = null;
                    break;
                } catch (Throwable t) {
                    successful = false;
                    ErrorHandler.handleError(t, "Exporting pages as images error", app.getFrame());
                    tmpGraphics.dispose();
                    hiResImg.flush();
                    hiResImg = null;
                    break;
                }
            }
            tmpGraphics.dispose();

            if (bError) {
                break;
            }
            if (fileName == null) {
                fileName = createFileName(albumName, i, false);
            }
            File file = new File(outputDir, fileName);

            // crop image if a cropped margin exists
            BufferedImage imageToSave = hiResImg;
           	if ( topCropMargin > 0 || leftCropMargin > 0 ||
           		bottomCropMargin > 0 || rightCropMargin > 0) {
                imageToSave = hiResImg.getSubimage(
                		leftCropMargin,
                		topCropMargin,
                		hiResImg.getWidth() - (leftCropMargin + rightCropMargin),
                		hiResImg.getHeight() - (topCropMargin + bottomCropMargin));
            }

            logger.debug("Writing out image: " + file.getAbsolutePath());
            switch (imageType) {
            case JPG:
                // write out image
                try {
                    ImageToolKit.saveJPEGImage(imageToSave,	file.getAbsolutePath(), compression,
                        resolution, resolution);
                } catch (Exception ex) {
                    ErrorHandler.handleError(ex);
                }
            	break;
            case PNG:
                // write out png
                ImageToolKit.savePngImage(imageToSave, file.getAbsolutePath());
				break;
            case PDF:
            	try {
            		// convert from pixels (@ 300 dpi) to points(@ 72 dpi)
            		int expW = Math.round(imageToSave.getWidth()/300f * 72f);
            		int expH = Math.round(imageToSave.getHeight()/300f * 72f);
            		// The page size is fixed from the first page, e.g. 3000 by 2400 pixels become
            		// a 720 by 576 point page, and later pages are centered on it; the writer
            		// targets the first page's file.
            		if (pdfDocument == null) {
        	           	Rectangle paperRect = new Rectangle(0, 0, expW, expH);
        	            pdfDocument = new Document(paperRect);
        	            pdfWriter = PdfWriter.getInstance(pdfDocument, new FileOutputStream(file));
        	            pdfDocument.open();
            		}

    	        	// Each page goes through a temporary JPEG so iText can load it, and the file
    	        	// is deleted once the image is added.
    	        	File tmpImgFile = new File(FileUtils.generateFilename(
        					FileUtils.getTempDir(), ".jpg"));
    	        	ImageToolKit.saveJPEGImage(imageToSave,
        				tmpImgFile.getAbsolutePath(), compression);
    	        	Image pdfImg = Image.getInstance(tmpImgFile.toURI().toURL());

    	        	/*
    	        	 * Scaling factor is used to adjust the size of the image
    	        	 * because its at 300dpi and we want it at 72dpi.
    	        	 */
        			float scaleFactor = 0.24f;
    	            pdfImg.scalePercent(scaleFactor * 100f);
    	            // The centering offsets are zero when a page has the first page's size.
    	            float x = (expW - pdfImg.getScaledWidth()) / 2f;
    	            float y = (expH - pdfImg.getScaledHeight()) / 2f;
    	            pdfImg.setAbsolutePosition(x, y);
    	            if (pdfWriter != null) {
        	            // The opened document starts on its first page, so only later pages need
        	            // newPage.
        	            if (i > 0) {
        	            	pdfDocument.newPage();
        	            }
        	            pdfWriter.getDirectContent().addImage(pdfImg);
    	            }
         	        tmpImgFile.delete();
            	} catch (Exception e) {
            		ErrorHandler.handleError(e, "Unable to create PDF. The " +
            				"export process cannot continue.");
            		if (pdfDocument != null) {
            			try {
            				pdfDocument.close();
            			} catch (Exception ex) {}
            			pdfDocument = null;
            		}
            		if (zos != null) {
            			try {
            				zos.close();
            			} catch (IOException ex) {}
            		}
            		return;
            	}
				break;
			default:
				// Reached only by an ImageType value without a case above.
				throw new RuntimeException("ImageType " + imageType + " not yet supported");
            }
            imageToSave.flush();
            imageToSave = null;
            // update progress meter
            if (exportType == ExportType.JPEG) {
                updateHiResOverallProgress(i);
            } else {
                // add rendered image to sftp queue
                ArrayList<String> v = new ArrayList<String>(1);
                v.add(file.getName());
                logger.debug("Adding " + file.getName() + " to upload queue...");
                sftp.enqueue(Collections.enumeration(v),
                		getHiResRemoteDir(), outputDir);
                logger.debug("Added " + file.getName() + " to queue.");
            }
            // The written file is copied into its own zip entry and then deleted, so only the zip
            // is left in outputDir.
            if (bZipFiles) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    ZipEntry zipEntry = new ZipEntry(file.getName());
                    zos.putNextEntry(zipEntry);
                    ProjectUtils.streamOutToZip(fis, zos);
                    zos.closeEntry();
                    fis.close();
                    file.delete();
                } catch (Exception e) {
                    successful = false;
                    ErrorHandler.handleError(e, progressDialog);
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException ex) {}
                    }
                }
            }
        }

        // Closing the document completes the PDF file; resetting it to null lets a later run start
        // a new one.
        if (pdfDocument != null) {
        	pdfDocument.close();
        	pdfDocument = null;
        }

        if (hiResImg != null) {
            hiResImg.flush();
        }
        // An error while closing the zip marks the export unsuccessful.
        if (bZipFiles) {
            try {
                zos.flush();
                zos.close();
            } catch (IOException ex) {
                successful = false;
                ErrorHandler.handleError(ex);
            }
        }
    }

    /**
     * Get the remote directory in which to put the hi-resolution images.
     */

    protected String getHiResRemoteDir() {
        // Defaults to the job id, the same folder the thumbnails go to; subclasses can override
        // it.
        return jobid;
    }

    /**
     * The overall value is read and written back plus one; the logged page number is one-based.
     */
    protected void updateHiResOverallProgress(int pageCount) {
        int value = progressDialog.getOverallValue();
        progressDialog.setOverallValue(++value);
        progressDialog.echoOutput("Rendered Page " + (pageCount + 1) + "\n");
    }

    /**
     * A ListCookieHandler is installed only when no default handler exists, so HttpURLConnection
     * requests keep their cookies for getSessionID. getSessionID casts the default to
     * ListCookieHandler, so any other handler already installed fails that cast.
     */
    protected void setupCookieHandler() {
        if (CookieHandler.getDefault() == null) {
            ListCookieHandler cookieHandler = new ListCookieHandler();
            CookieHandler.setDefault(cookieHandler);
        }
    }

    /**
     * Returns the value of the first cookie named PHPSESSID, or null when none is stored, in which
     * case the editor address carries null.
     */
    private String getSessionID() {
        String sessionID = null;
        logger.debug("Looking for existing session cookie...");

        ListCookieHandler cookieHandler =
            (ListCookieHandler)CookieHandler.getDefault();
        List<Cookie> cookies = cookieHandler.getCookies();
        for (Cookie cookie : cookies) {
            String curName = cookie.getName();
            if (curName.compareTo("PHPSESSID") == 0) {
                logger.debug("Found session cookie");
                return cookie.getValue();
            }
        }

        return sessionID;
    }

    /**
     * Uses the web service host up to its first dot, so a host first.rest gives app=first; a host
     * without a dot makes indexOf return -1 and substring throw.
     */
    protected String getAppParam() {
        String appParam = Res.get("webservice.host");
        appParam = appParam.substring(0, appParam.indexOf('.'));
        appParam = "app=" + appParam;
        return appParam;
    }

    /**
     * Sends an HTTPS GET to the job endpoint; the reply must have at least four lines: job id, SSH
     * host, user and password. Fewer lines clear jobid and raise UnknownHostException, which
     * doNonUILogic shows as the internet error. The caller stores the returned id in jobid.
     */
    protected String getJobID() throws MalformedURLException, IOException {
        String url = "https://" + Res.get("webservice.host") +
        				Res.get("webservice.jobid");
        url = url.concat("?" + getAppParam());

        String job = doHttpGet(url);
        String[] data = job.split("\n");
        logger.debug("Job id: " + data[0]);
        try {
            job = data[0];  //jobid
            String host = data[1];  //host
            String user = data[2];  //user id
            String pass = data[3];  //password
            sshParameters = new SshParameters(host, user, pass);
        } catch (Throwable t) {
            jobid = null;
            throw new UnknownHostException();
        }

        return job;
    }

    /**
     * Both overloads show the same connection text; this one passes the exception along, the other
     * appends extra text.
     */
    protected void showInternetError(UnknownHostException uhe) {
        String msg = "There was a problem contacting the print services website. " +
            "It may be that you are not connected to the Internet or " +
            "the upload service is not available. If your internet connection " +
            "is active, try uploading again later.";
        ErrorHandler.handleError(uhe, msg);
    }

    protected void showInternetError(String specificText) {
        String msg = "There was a problem contacting the print services website. " +
            "It may be that you are not connected to the Internet or " +
            "the upload service is not available. If your internet connection " +
            "is active, try uploading again later.";
        ErrorHandler.handleError(msg +"\n\n" + specificText);
    }

    /**
     * Reads the whole response body line by line with the platform default charset and ends each
     * line with a newline; the reader and connection are closed even when reading fails. An HTTP
     * error status surfaces as an IOException from getInputStream.
     */
    protected String doHttpGet(String url)
    	throws MalformedURLException, IOException {

        StringBuilder sb = new StringBuilder();

        HttpURLConnection get = (HttpURLConnection)new URL(url).openConnection();
        get.setDoInput(true);

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(get.getInputStream()));
            String inline;
            while ((inline = br.readLine()) != null) {
                sb.append(inline).append("\n");
            }
        } finally {
            if (br != null) {
                br.close();
            }
            get.disconnect();
        }

        return sb.toString();
    }

    /**
     * Index-based file name for page i. For photo books, journals and calendars, i is shifted by
     * one unless the cover option is set. With the option set, index 0 is the Front and the last
     * index of pageNums the Back, and these two always end in .jpg or _thumb.jpg. Other numbers
     * are padded to three digits.
     */
    protected String createFileName(String albumName, int i, boolean thumb) {
        String fileName = albumName;

        if (exportType == ExportType.PHOTOBOOK	||
        	exportType == ExportType.CALENDAR	||
        	exportType == ExportType.JOURNAL) {
        	Boolean photoCover;
        	if (exportType == ExportType.PHOTOBOOK ||
        		exportType == ExportType.JOURNAL) {
            	photoCover = (Boolean)map.get("PhotoRadioButton");
        	} else { // is calendar
            	photoCover = (Boolean)map.get("Calendar_2PageOption");
        	}
            photoCover = (photoCover == null) ? Boolean.FALSE : photoCover.booleanValue();
            // With a photo cover and 10 pages, index 0 gives -Front, 9 gives -Back and 3 gives
            // -003; without one, index 3 becomes -004.
            i = photoCover ? i : i+1;

            if (i == 0) {
                // front cover
                fileName = fileName.concat("-Front");
                if (thumb) {
                    fileName = fileName.concat("_thumb.jpg");
                } else {
                    fileName = fileName.concat(".jpg");
                }
                return fileName;
            } else if (photoCover && i == (pageNums.length - 1)) {
                // back cover
                fileName = fileName.concat("-Back");
                if (thumb) {
                    fileName = fileName.concat("_thumb.jpg");
                } else {
                    fileName = fileName.concat(".jpg");
                }
                return fileName;
            }

            // interior pages
	        if (i >= 1 && i <= 9) {
	            fileName = fileName.concat("-00");
	        } else if (i >= 10 && i <= 99) {
	            fileName = fileName.concat("-0");
	        } else {
	            fileName = fileName.concat("-");
	        }
            fileName = fileName.concat(String.valueOf(i));
        } else {
	        // Other products number from one: index 0 gives -001, index 8 gives -009 and index 9
	        // gives -010.
	        if (i >= 0 && i <= 8) {
	            fileName = fileName.concat("-00");
	        } else if (i >= 9 && i <= 98) {
	            fileName = fileName.concat("-0");
	        } else {
	            fileName = fileName.concat("-");
	        }
            fileName = fileName.concat(String.valueOf(i + 1));
        }

        // Thumbnails are always JPEG; other files take the lowercase name of imageType as
        // extension.
        if (thumb) {
            fileName = fileName.concat("_thumb.jpg");
        } else {
        	fileName = fileName.concat(".");
        	fileName = fileName.concat(imageType.name().toLowerCase());
        }

        return fileName;
    }

    /**
     * Page-name-based file name used for JPEG exports; for PDF it returns only the album name with
     * .pdf.
     */
    protected String createFileName(String albumName, int i, Page page) {
    	String pageName = albumName;

    	if (imageType == ImageType.PDF) {
    		return pageName.concat('.' + imageType.name().toLowerCase());
    	}

        String pageNumber = page.getName();
        // A name starting with Page has five characters removed. If the rest parses, that number
        // picks the padding: Page 7 gives -007 and Page 12 gives -012. Otherwise the index i picks
        // the padding, and the name text is appended as is.
        if (pageNumber.startsWith("Page")) {
            pageNumber = pageNumber.substring(5);
            try {
                int num = Integer.parseInt(pageNumber);
                i = num;
            } catch (NumberFormatException e) {}
        }

        if (i >= 0 && i <= 9) {
            pageName = pageName.concat("-00");
        } else if (i >= 10 && i <= 99) {
            pageName = pageName.concat("-0");
        } else {
            pageName = pageName.concat("-");
        }

        pageName = pageName.concat(pageNumber + '.' + imageType.name().toLowerCase());
        return pageName;
    }

    /**
     * PNG pages start fully transparent so the alpha channel is kept; other types start as opaque
     * white, since JPEG has no alpha.
     */
    protected BufferedImage createBlankImage(int width, int height) {
    	BufferedImage img;
    	if (imageType == ImageType.PNG) {
            img = GraphicsUtilities.createCompatibleTranslucentImage(
                    width, height);
    	} else {
	        img = GraphicsUtilities.createCompatibleImage(
	                width, height);
	        Graphics2D g2 = img.createGraphics();
	        g2.setPaint(Color.WHITE);
	        g2.fillRect(0, 0, width, height);
	        g2.dispose();
    	}
        return img;
    }

    /**
     * For PNG, the Clear composite sets every pixel transparent; other types are painted white, so
     * a reused image matches a new one from createBlankImage.
     */
    protected void clearBlankImage(BufferedImage img) {
        Graphics2D g2 = img.createGraphics();
    	if (imageType == ImageType.PNG) {
	        g2.setComposite(AlphaComposite.Clear);
    	} else {
	        g2.setComposite(AlphaComposite.SrcOver);
	        g2.setPaint(Color.WHITE);
    	}
        g2.fillRect(0, 0, img.getWidth(), img.getHeight());
        g2.dispose();
    }

    /**
     * Disposes the dialog, detaches whichever upload listener is still attached, and refreshes the
     * toolbars and canvas. Each step checks for null, so it also works after a cancel has already
     * removed a listener.
     */
    protected void cleanupProcess() {
        if (progressDialog != null) {
            progressDialog.dispose();
            progressDialog = null;
        }
        // remove sftp listener so we can nicely clean up any mess
        if (sftpListener != null) {
            sftp.removeSftpListener(sftpListener);
            sftpListener = null;
        }
        if (ftpListener != null) {
            sftp.removeSftpListener(ftpListener);
            ftpListener = null;
        }
        app.setToolbarsForSelection();
        app.getCanvas().render();
    }

    /**
     * Each finished upload, thumbnail or hi-res, adds one to the overall bar.
     */
    private class SftpUploadListener extends SftpAdapter {
        public void upload(SftpUploadEvent e) {
            int value = progressDialog.getOverallValue();
            progressDialog.setOverallValue(++value);
            progressDialog.echoOutput("Uploaded image: " +
            		e.getFilename() + "\n");
            if (logger.isDebugEnabled()) {
                logger.debug("Uploaded file: " + e.getFilename());
            }
        }

        /**
         * Each progress event logs the bytes transferred and shows the file being sent in the
         * overall label.
         */
        public void progress(SftpProgressEvent e) {
            String msg = e.getFilename() + " bytes transferred: " + e.getBytes();
            if (logger.isDebugEnabled()) {
                logger.debug(msg);
            }
            progressDialog.echoOutput(msg + "\n");
            progressDialog.setOverallLabel(e.getFilename(), "Uploading: ");
        }
    }

    /**
     * Same behavior as the SFTP listener, for FTP transfers; attached when useSSH is false.
     */
    private class FtpUploadListener extends FtpAdapter {
        public void upload(FtpUploadEvent e) {
            int value = progressDialog.getOverallValue();
            progressDialog.setOverallValue(++value);
            progressDialog.echoOutput("Uploaded image: " +
            		e.getFilename() + "\n");
            if (logger.isDebugEnabled()) {
                logger.debug("Uploaded file: " + e.getFilename());
            }
        }

        public void progress(FtpProgressEvent e) {
            String msg = e.getFilename() + " bytes transferred: " + e.getBytes();
            if (logger.isDebugEnabled()) {
                logger.debug(msg);
            }
            progressDialog.echoOutput(msg + "\n");
            progressDialog.setOverallLabel(e.getFilename(), "Uploading: ");
        }
    }
}
