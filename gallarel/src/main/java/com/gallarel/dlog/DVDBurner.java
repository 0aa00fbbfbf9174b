/*
 * Turns a project into a DVD: it renders the project movie, converts it to DV, encodes it to NTSC
 * DVD MPEG-2 with ffmpeg and authors a DVD folder with dvdauthor. It then either writes an ISO
 * image or burns a disc. createDisc builds the progress dialog and runs run() on a background
 * worker, and run() calls each stage in order. Each stage fills 100 units of the overall bar, and
 * overallStep holds the base that later percentages are added to. Output lines from external tools
 * come back through parseProgress, sorted by PROGRESS_* type. StarBurn and native callbacks move
 * the bars through the inner classes. cancelRequest sets a volatile flag that run() checks between
 * stages, and it kills the running tool process.
 */
package com.gallarel.dlog;

import com.rocketdivision.jstarburn.DeviceInfo;
import com.rocketdivision.jstarburn.JStarBurnBurnerGrabber;
import com.rocketdivision.jstarburn.JStarBurnCallBack;
import com.rocketdivision.jstarburn.JStarBurnException;
import com.gallarel.framework.Builder;
import com.gallarel.model.Project;
import com.gallarel.renderer.RenderMovie;
import com.gallarel.ui.actions.MovieWizardAction;
import com.gallarel.util.BurnerUtility;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.ParseProgressInterface;
import com.gallarel.util.Res;
import com.gallarel.util.ShellUtil;
import com.gallarel.util.SwingWorkerVariant;
import com.gallarel.util.Utility;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * One instance carries one run. It is the Runnable for the worker thread, the line parser handed
 * to ShellUtil.execCommand and the cancel listener registered on the progress dialog.
 */
public class DVDBurner implements Runnable, ParseProgressInterface, CancelListener
{
    /**
     * At first this is the project object folder. run() replaces it with the DVD folder returned
     * by createDVDStructure, and createIso and burnDisc then read it as the root of the disc
     * content.
     */
    private File albumPath;
    /**
     * Either a directory or a path ending in ".iso"; the constructor uses it to derive isoFile.
     */
    private File outputDir;
    /**
     * Target image file. createIso writes it, and on macOS burnDisc hands it to hdiutil.
     */
    private File isoFile;
    /**
     * Set in parseProgress from the number found in an "extents" line of the image tool's output.
     */
    private int isoSize;
    /**
     * Base added to stage-local percentages for the overall bar. run() sets it to the stage
     * constants, and incrementOverallStep raises it by 100 for each erase, write, padding or
     * verify stage.
     */
    private int overallStep;
    private boolean bBurnFree = false;
    /**
     * True burns a disc; false only produces an ISO file.
     */
    private boolean bBurnDisc;
    /**
     * When true, dvdauthor is given a post command that jumps back to chapter 1 once the title
     * ends.
     */
    private boolean bLoopDVD = true;
    private ProgressDialogInterface progressInterface;
    private Project project;
    /**
     * Movie length from the renderer. It is the divisor when turning ffmpeg's time= value into a
     * percentage.
     */
    private int totalSeconds = 0;
    /**
     * Movie produced by buildProjectMovie: first the rendered file, then the exported DV file. It
     * is the input to encodeToMPEG.
     */
    private File finalMovieFile;
    /**
     * Written by cancelRequest on the caller's thread and read by the worker thread, hence
     * volatile.
     */
    private volatile boolean bCanceled = false;
    /**
     * Options read in this class: "verifyCheck", "deviceInfo", BurnerUtility.ERASE_DISC_KEY and
     * "speedInKbps". The value types differ by platform: DeviceInfo on Windows and MacRecorder on
     * macOS.
     */
    private Map<?, ?> settings;
    /**
     * StarBurn handle used on Windows. It is attached in createIso or burnDisc, and releaseBurner
     * frees it and sets it back to null.
     */
    private JStarBurnBurnerGrabber burner;
    /**
     * Copied from the erase setting in burnDisc. The macOS branch of parseProgress also reads it,
     * to end the erase phase when writing starts.
     */
    private boolean erase = false;
    /**
     * Loads the native library behind BurnDVDVideo, on Windows only. A link failure goes to
     * ErrorHandler instead of stopping the class from loading.
     */
    static
    {
        try
        {
            // load our dll
            if(Utility.isWindowsOS())
            {
                System.loadLibrary("CDVDDevice");
            }
        }
        catch(UnsatisfiedLinkError ex)
        {
            ErrorHandler.handleError(ex);
        }
    }
    /**
     * macOS disk image tool. burnDisc runs its "burn" verb on the ISO.
     */
    private static final String HDIUTIL = "hdiutil";
    /**
     * Last DRStatusStateKey value seen. Comparing against it makes each state change print its
     * messages and move overallStep only once, even if the tool repeats the line.
     */
    protected String ProgressStateMac = "";
    /**
     * Most recent worker started by createDisc. cancelRequest interrupts it, so a later createDisc
     * call replaces the one that gets interrupted.
     */
    protected static SwingWorkerVariant burnWorker;    

    /**
     * Tags passed to ShellUtil.execCommand and handed back to parseProgress to choose a parser.
     * PROGRESS_NONE matches no case, so those lines are ignored.
     */
    public static final int PROGRESS_NONE = 0;
    public static final int PROGRESS_ISO = 1;
    public static final int PROGRESS_BURN_MAC = 3;
    public static final int PROGRESS_MPEG2 = 4;
    
    /**
     * Cumulative positions on the overall bar, 100 units per stage. For example, MPEG encoding
     * runs from 300 to 400, and an ISO-only run ends at 600.
     */
    private  static int RENDER_COMPLETE_PERCENT = 100;
    private  static int FLATTEN_COMPLETE_PERCENT = 200;
    private  static int TODV_COMPLETE_PERCENT = 300;
    private  static int TOMPEG_COMPLETE_PERCENT = 400;
    private  static int DVD_STRUCTURE_COMPLETE_PERCENT = 500;
    private  static int ISO_COMPLETE_PERCENT = 600;
    static Logger logger = Logger.getLogger(DVDBurner.class);

    /**
     * Registers this object with the dialog, so it must be removed again when the run ends, which
     * createDisc's worker does. Example: album path /p/Proj/objects with a plain output directory
     * /out gives /out/Proj_DVD.iso, named after the album path's parent folder. The image's parent
     * directories are created here.
     */
    protected DVDBurner(File pAlbumPath, File pOutputDir, Project proj,
                        boolean pBurnDisc, boolean loopDVD, ProgressDialogInterface pProgressInterface, Map<?, ?> pSettings)
    {
        project = proj;
        bBurnDisc = pBurnDisc;
        settings = pSettings;
        bLoopDVD = loopDVD;
        progressInterface = pProgressInterface;
        progressInterface.addCancelListener(this);
        albumPath = pAlbumPath;
        logger.debug(albumPath.getAbsolutePath());
        outputDir = pOutputDir;
        logger.debug(outputDir.getAbsolutePath());
        // An output path ending in ".iso" is used directly as the image file.
        if (pOutputDir.getName().endsWith(".iso"))
        {
            isoFile = pOutputDir;
        }
        else
        {
            isoFile = new File(outputDir, albumPath.getParentFile().getName() + "_DVD.iso");
        }
        logger.debug(isoFile.getAbsolutePath());
        isoFile.getParentFile().mkdirs();
        isoSize = 0;
        overallStep = 0;
    }

    /**
     * Entry point. It builds the dialog and the DVDBurner, then starts a SwingWorkerVariant whose
     * non-UI part runs the whole pipeline and whose UI part hides and disposes the dialog. The
     * worker is started before the dialog is shown.
     */
    public static void createDisc(Project proj, File outputDir, boolean bBurnDisc, boolean loopDVD, Map<?, ?> settings)
    {
        // The project object folder is the album path, and it is also the ISO folder when burning.
        File dir = new File(proj.projUtils.getProjectObjectFolder());
        // If the header icon cannot be loaded, the error is logged and the header is built with a
        // null icon.
        ImageIcon icon = null;
        try
        {
            icon = Utility.injectIcon("Header_dvd");
        }
        catch (Exception ex)
        {
            ErrorHandler.logError(ex);
        }
        // The subtitle differs for burning and ISO creation; the ISO text has the application name
        // filled in with MessageFormat.
        DialogHeaderPanel header = new DialogHeaderPanel(Res.get("DVDBurner.Header.Title"),
                                                         bBurnDisc ? Res.get("DVDBurner.Header") : MessageFormat.format(Res.get("DVDBurner.Header.iso"),
                                                                                                                        Res.get("AppName")),
                                                         icon);
        final ProgressDialog progressDialog = new ProgressDialog(Builder.mainDialog.getFrame(), Res.get("AppName"),
                                                                 header, false);

        // When burning, the image goes into the project folder. The caller's output directory is
        // used only for ISO-only runs, and only when it is not null.
        File outDir = dir;
        if (!bBurnDisc && outputDir != null)
        {
            outDir = outputDir;
        }
        final DVDBurner burner = new DVDBurner(dir, outDir, proj, bBurnDisc, loopDVD,
                                     progressDialog, settings);
        burnWorker = new SwingWorkerVariant(Builder.mainDialog.getFrame())
        {

            @Override
            protected void doNonUILogic()
            {
                // Runs the pipeline on the worker thread. The listener is removed only after run()
                // returns, so cancel requests reach it for the whole run.
                burner.run();
                progressDialog.removeCancelListener(burner);
            }  
            
           @Override
           protected void doUIUpdateLogic()
           {
               // Hides the dialog if it is still showing, then releases its resources.
               if(progressDialog.isVisible())
               {
                   progressDialog.setVisible(false);
               }
               progressDialog.dispose();
           }            
        };
        burnWorker.start();
        progressDialog.setVisible(true);
    }

    /**
     * Returns true only if ffmpeg and dvdauthor exist in the tools directory, and on macOS mkisofs
     * as well. The checks are nested, so the first missing tool ends the search with false.
     */
    public static boolean haveExternalCodeFiles(boolean needsBurning)
    {
        boolean ok = false;
        File toolsDir = Utility.getToolsDir();
        String executable = RenderMovie.ffmpeg;
        if (new File(toolsDir, executable).exists())
        {
            executable = RenderMovie.dvdauthor;
            if (new File(toolsDir, executable).exists())
            {
                if(Utility.isMacOS())
                {
                   executable = RenderMovie.mkisofs;
                   if (new File(toolsDir, executable).exists())
                   {
                       ok = true;
                   }
                }
                else
                {
                    ok = true;
                }   
            }   
        }
        return ok;
    }
    
    /**
     * Runs the stages in order: render and export the movie, encode to MPEG-2, author the DVD
     * folder, then make an image and/or burn. It reports the outcome in a modal message on the
     * event thread. After each stage that can be canceled it returns without a message if
     * bCanceled is set. The burn branch and the ISO branch repeat the same first stages.
     */
    public void run()
    {
        if(bBurnDisc)
        {
            if(Utility.isMacOS())
            {
                // macOS burn maximum is 700, or 800 with verify. Erasing adds no unit here,
                // because hdiutil erases as part of its burn run.
                int maxProgress = ISO_COMPLETE_PERCENT + 100;
                Object verify = settings.get("verifyCheck");
                if(verify != null && verify.equals(Boolean.TRUE))
                {
                    maxProgress += 100; //verify disc
                }                
                progressInterface.setOverallMaximum(maxProgress);
            }
            else
            {
                // Windows burn maximum is 700, plus 100 for verify and 100 for erase. Example:
                // both options on gives 900, because burnDisc and the callbacks each call
                // incrementOverallStep once more.
                int maxProgress = ISO_COMPLETE_PERCENT + 100;
                Object verify = settings.get("verifyCheck");
                if(verify != null && verify.equals(Boolean.TRUE))
                {
                    maxProgress += 100; //verify disc
                }
                Object eraseDisc = settings.get(BurnerUtility.ERASE_DISC_KEY);
                if(eraseDisc != null && eraseDisc.equals(Boolean.TRUE))
                {
                    maxProgress += 100; //erase disc
                }
                progressInterface.setOverallMaximum(maxProgress);
            }
            boolean bMovieOK = true;
            progressInterface.echoOutput(Res.format("DVDBurner.Progress", Res.get("DVDBurner.Project")));
            // Any Throwable from rendering marks the movie as failed. The error is reported only
            // when the run was not canceled, so a cancel that breaks the renderer ends the run
            // quietly.
            try{buildProjectMovie();}catch(Throwable t){bMovieOK = false; if(!bCanceled) ErrorHandler.handleError(t);}
            if(bCanceled)
            {
                return;
            }
            else if (bMovieOK)
            {
                progressInterface.echoOutput(Res.get("DoneWReturn"));
                progressInterface.setOverallValue(TODV_COMPLETE_PERCENT);
                overallStep = TODV_COMPLETE_PERCENT;
                progressInterface.echoOutput(Res.get("DVDBurner.EncodeMovieDVD"));
    
                // Encoding errors are logged inside encodeToMPEG, and the expected .mpg path is
                // returned either way.
                File mpgFile = encodeToMPEG(finalMovieFile);
    
                progressInterface.setOverallValue(TOMPEG_COMPLETE_PERCENT);
                overallStep = TOMPEG_COMPLETE_PERCENT;
                progressInterface.echoOutput(Res.get("DoneWReturn"));
    
                logger.debug("Setting indeterminate progress...");
                // dvdauthor reports no parsed progress, so the overall bar is switched to
                // indeterminate while it runs.
                progressInterface.setIndeterminate(true);
                progressInterface.echoOutput(Res.get("DVDBurner.CreatingDVDStructure"));
                // From here albumPath points at the authored DVD folder, which createIso and
                // burnDisc consume.
                albumPath = createDVDStructure(mpgFile);
                progressInterface.setIndeterminate(false);
                progressInterface.echoOutput(Res.get("DoneWReturn"));
                progressInterface.setOverallValue(DVD_STRUCTURE_COMPLETE_PERCENT);
                overallStep = DVD_STRUCTURE_COMPLETE_PERCENT;
                // On Windows the disc is burned straight from the VIDEO_TS folder, so no image is
                // made and exitCode stays 0. On macOS hdiutil burns from the ISO, so the image is
                // built first.
                int exitCode = 0;
                if(Utility.isMacOS())
                {
                    exitCode = createIso();
                }
                if(bCanceled)
                {
                    return;
                }
                else if (exitCode != 0)
                {
                    try
                    {
                        // invokeAndWait shows the dialog on the event thread and blocks the worker
                        // until the user closes it. Any exception from that hand-off is only
                        // logged.
                        SwingUtilities.invokeAndWait(new Runnable()
                        {
                            public void run()
                            {
                                JOptionPane.showMessageDialog(progressInterface.
                                                              getJDialog(),
                                                              Res.get(
                                        "MsgErrorCreatingISO"),
                                                              Res.get(
                                        "ImageCreateErrorTitle"),
                                                              JOptionPane.
                                                              ERROR_MESSAGE);
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        logger.error(e);
                    }
                }
                else
                {
                    progressInterface.echoOutput(Res.get("DoneWReturn"));
                    // Fills the current bar to mark the image stage finished before burning
                    // starts.
                    progressInterface.setCurrentValue(progressInterface.
                                                          getCurrentMaximum());
                    progressInterface.setOverallValue(ISO_COMPLETE_PERCENT);
                    // burnDisc returns 0 after a cancel as well, so the bCanceled check must come
                    // before the exit code check.
                    exitCode = burnDisc();
                    if(bCanceled)
                    {
                        return;
                    }
                    else if(exitCode != 0)
                    {
                        try
                        {
                            SwingUtilities.invokeAndWait(new Runnable()
                            {
                                public void run()
                                {
                                    JOptionPane.showMessageDialog(progressInterface.getJDialog(),
                                                                  Res.get("WritingErrorMsg"),
                                                                  Res.get("WritingError"),
                                                                  JOptionPane.ERROR_MESSAGE);
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            logger.error(e);
                        }
                    }
                    else
                    {
                        progressInterface.echoOutput(Res.get("DoneWReturn"));
                        progressInterface.setIndeterminate(false);
                        // Success fills the overall bar to whatever maximum was set above,
                        // whichever optional stages ran.
                        progressInterface.setOverallValue(progressInterface.getOverallMaximum());
                        if(Utility.isMacOS())
                        {
                           // On macOS the disc is ejected through BurnerUtility using the
                           // MacRecorder from settings. On Windows burnDisc ejects it itself.
                           BurnerUtility.MacRecorder device = (BurnerUtility.MacRecorder)settings.get("deviceInfo");
                           //Eject the disc
                           BurnerUtility.ejectDisc(device);
                        }
                        try
                        {
                            SwingUtilities.invokeAndWait(new Runnable()
                            {
                                public void run()
                                {
                                    JOptionPane.showMessageDialog(
                                        progressInterface.getJDialog(),
                                        Res.get("AlbumWrittenMsg"),
                                        Res.get("Success"),
                                        JOptionPane.INFORMATION_MESSAGE,
                                        new ImageIcon(ClassLoader.
                                        getSystemResource(
                                        "images/dlg/cdwriter_success.png")));
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            logger.error(e);
                        }
                    }
                }
            }
        }
        else //it's an ISO file
        {
            // An ISO-only run ends at ISO_COMPLETE_PERCENT, and erase and verify play no part.
            int maxProgress = ISO_COMPLETE_PERCENT;
            progressInterface.setOverallMaximum(maxProgress);
            boolean bMovieOK = true;
            // Any failure while rendering, including an Error, leaves bMovieOK false and ends the
            // run; unless the run was canceled, it is logged and reported.
            try{buildProjectMovie();}catch(Throwable t){bMovieOK = false; if(!bCanceled) ErrorHandler.handleError(t);}
            if(bCanceled)
            {
                return;
            }            
            else if (bMovieOK)
            {
                progressInterface.echoOutput(Res.get("DoneWReturn"));
                progressInterface.setOverallValue(TODV_COMPLETE_PERCENT);
                overallStep = TODV_COMPLETE_PERCENT;
                progressInterface.echoOutput(Res.get("DVDBurner.EncodeMovieDVD"));
    
                File mpgFile = encodeToMPEG(finalMovieFile);
    
                progressInterface.setOverallValue(TOMPEG_COMPLETE_PERCENT);
                overallStep = TOMPEG_COMPLETE_PERCENT;
                progressInterface.echoOutput(Res.get("DoneWReturn"));
    
                logger.debug("Setting indeterminate progress...");
                progressInterface.setIndeterminate(true);
                progressInterface.echoOutput(Res.get("DVDBurner.CreatingDVDStructure"));
                albumPath = createDVDStructure(mpgFile);
                progressInterface.setIndeterminate(false);
                progressInterface.echoOutput(Res.get("DoneWReturn"));
                progressInterface.setOverallValue(DVD_STRUCTURE_COMPLETE_PERCENT);
                overallStep = DVD_STRUCTURE_COMPLETE_PERCENT;
                // The image is made on every platform here, through StarBurn on Windows or mkisofs
                // elsewhere.
                int exitCode = createIso();
                if(bCanceled)
                {
                    return;
                } 
                else if (exitCode != 0)
                {
                    try
                    {
                        SwingUtilities.invokeAndWait(new Runnable()
                        {
                            public void run()
                            {
                                JOptionPane.showMessageDialog(progressInterface.
                                                              getJDialog(),
                                                              Res.get(
                                        "MsgErrorCreatingISO"),
                                                              Res.get(
                                        "ImageCreateErrorTitle"),
                                                              JOptionPane.
                                                              ERROR_MESSAGE);
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        logger.error(e);
                    }
                }
                else
                {
                    progressInterface.echoOutput(Res.get("DoneWReturn"));
                    progressInterface.setCurrentValue(progressInterface.
                                                          getCurrentMaximum());
                    progressInterface.setOverallValue(progressInterface.
                            getOverallMaximum());
                    try
                    {
                        SwingUtilities.invokeAndWait(new Runnable()
                        {
                            public void run()
                            {
                                // The success text has the application name filled in and uses the
                                // same success image as the burn path.
                                JOptionPane.showMessageDialog(progressInterface.
                                        getJDialog(),
                                        MessageFormat.format(Res.get(
                                        "MsgISOSuccess"), Res.get("AppName")),
                                        Res.get("ImageSuccessTitle"),
                                        JOptionPane.INFORMATION_MESSAGE,
                                        new ImageIcon(ClassLoader.
                                        getSystemResource(
                                        "images/dlg/cdwriter_success.png")));
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        logger.error(e);
                    }
                }
            }
        }
    }

    /**
     * Renders the project with the bar moving from 100 to 200, then exports the result as DV into
     * "formatmovie" beside it, reaching 300. It also records the movie length. When the renderer
     * returns no file, or the run was canceled, the export is skipped and finalMovieFile keeps the
     * renderer's value.
     */
    private void buildProjectMovie() throws Exception
    {
        RenderMovie renderer = new RenderMovie(project, progressInterface);
        renderer.buildProjectMovie(RENDER_COMPLETE_PERCENT, FLATTEN_COMPLETE_PERCENT);
        finalMovieFile = renderer.getMovieFile();
        if(finalMovieFile != null && !bCanceled)
        {
            String outPath = new File(finalMovieFile.getParentFile(), "formatmovie").getAbsolutePath();
            finalMovieFile = renderer.exportMovie(finalMovieFile, outPath, MovieWizardAction.MOVIE_TYPE.DV, TODV_COMPLETE_PERCENT);
            totalSeconds = renderer.getMovieLength();
            logger.debug("Done building movie");
        }
    }

    /**
     * Encodes the input with ffmpeg to flatmovie.mpg in the same folder, deleting any previous
     * copy first. Passing this and PROGRESS_MPEG2 makes every ffmpeg output line go through
     * parseProgress, which moves the bars from the time= field.
     */
    private File encodeToMPEG(File file)
    {
        File mpgFile = new File(file.getParentFile(), "flatmovie.mpg");
        if(mpgFile.exists())
        {
            mpgFile.delete();
        }
        progressInterface.setCurrentLabel(Res.get("DVDBurner.EncodeingDVDFormat"));
        logger.debug("Encoding to mpg2 format: " + mpgFile.getName());
        try
        {
            String executable = new File(Utility.getToolsDir(), RenderMovie.ffmpeg).getAbsolutePath();
            progressInterface.setCurrentValue(0);
            // The ffmpeg "ntsc-dvd" target sets DVD-compliant NTSC MPEG-2 settings, and -sameq is
            // passed as well.
            String[] command = new String[]{executable, "-i", file.getAbsolutePath(),"-target", "ntsc-dvd", "-sameq", mpgFile.getAbsolutePath()};
            StringBuffer output = new StringBuffer();
            ShellUtil.execCommand(command, output, progressInterface, this, PROGRESS_MPEG2, false);
            progressInterface.setCurrentValue(progressInterface.getCurrentMaximum());
        }
        catch (Exception ex)
        {
            ErrorHandler.logError(ex);
        }
        return mpgFile;
    }

    /**
     * Builds a DVD folder named "DVD" beside the MPEG file, removing any earlier one, by running
     * dvdauthor twice. The first call adds one title with NTSC 4:3 video, and the second (-T)
     * writes the table of contents. There is no output parser, so the current bar is set to fixed
     * points: 1, 70, then full.
     */
    private File createDVDStructure(File file)
    {
        File dvdDir = new File(file.getParentFile(), "DVD");
        if(dvdDir.exists())
        {
            FileUtils.deleteDirectoryStructure(dvdDir);
        }
        progressInterface.setCurrentLabel(Res.get("DVDBurner.CreatingDVDStructureNoElipse"));
        logger.debug("Creating DVD Structure: " + dvdDir.getAbsolutePath());
        progressInterface.setCurrentValue(0);
        progressInterface.setCurrentMaximum(100);
        try
        {
            //To copy files to DVD Directory Structure
            //dvdauthor -t -o dvd -v ntsc+4:3 -i post="jump chapter 1;" -f fishpiecesmpeg2.mpg
            //dvdauthor -o ../dvd -T
            String executable = new File(Utility.getToolsDir(), RenderMovie.dvdauthor).getAbsolutePath();
            progressInterface.setCurrentValue(1);
            String[] command;
            // With looping, the post command "jump chapter 1;" sends playback back to the start
            // after the title ends. Without it the title simply ends.
            if(bLoopDVD)
                command = new String[]{executable, "-t", "-o", dvdDir.getAbsolutePath(), "-v", "ntsc+4:3", "-i", "post=jump chapter 1;", "-f", file.getAbsolutePath()};
            else
                command = new String[]{executable, "-t", "-o", dvdDir.getAbsolutePath(), "-v", "ntsc+4:3", "-f", file.getAbsolutePath()};

            StringBuffer output = new StringBuffer();
            ShellUtil.execCommand(command, output, progressInterface, null, PROGRESS_NONE, false);
            progressInterface.setCurrentValue(70);
            // The second pass uses the same output folder and appends to the same output buffer.
            String[] command2 = new String[]{executable, "-o", dvdDir.getAbsolutePath(), "-T"};
            ShellUtil.execCommand(command2, output, progressInterface, null, PROGRESS_NONE, false);
            progressInterface.setCurrentValue(progressInterface.getCurrentMaximum());
        }
        catch (Exception ex)
        {
            ErrorHandler.logError(ex);
        }
        return dvdDir;
    }

    /**
     * Makes the ISO from albumPath. The volume label is the project file name without its
     * extension, cut to its first 32 characters; a 40-character name keeps only 32. Returns 0 on
     * success or cancel, -1 when StarBurn throws, or the mkisofs exit code on other systems.
     */
    private int createIso()
    {
        //Get file name without extension
        String projectName = FileUtils.getFileNameExtensionRemoved(Builder.mainDialog.getCommander().projectFile.getName());
        //Limit the size of the file label
        projectName = (projectName.length() > 32) ? projectName.substring(0, 32) : projectName;
        int exitCode = 0;
        StringBuffer output = new StringBuffer();
        List<String> cmdArray = new ArrayList<String>();
        if(Utility.isWindowsOS())
        {
            progressInterface.setCurrentLabel(Res.get("CreatingImage"));
            progressInterface.echoOutput(Res.get("CreatingISO"));
            // On Windows the device setting must be a StarBurn DeviceInfo, because the image is
            // built through the attached burner.
            DeviceInfo deviceInfo = (DeviceInfo)settings.get("deviceInfo");
            try
            {
                // initialize the burner
                burner = BurnerUtility.attachToDevice(deviceInfo,
                new StarBurnCallBack());
                burner.CollisionDetectionDisabled(true);
                burner.setFileTreeLabel(projectName);
                //add files and folders
      
                File files[] = albumPath.listFiles();
      
                // Only the top-level entries of the DVD folder are added, each by absolute path.
                for (File file : files)
                {
                    burner.addFile(file.getAbsolutePath());
                }
                // Cancel returns 0, so run() ends on its own bCanceled check without showing an
                // image error.
                if (bCanceled)
                {
                    releaseBurner(true);
                    return 0;
                }
                // The release that follows also resets the file tree, whether saving succeeded or
                // threw.
                burner.saveTreeToImage(isoFile.getAbsolutePath());
                // The file tree and burner resources are released whether or not the run was canceled.
                releaseBurner(true);
            }
            catch (JStarBurnException ex)
            {
                ErrorHandler.logError(ex);
                exitCode = -1;
                releaseBurner(true);
            }            
        }
        else
        {
            progressInterface.setCurrentLabel(Res.get("CreatingImage"));
            progressInterface.echoOutput(Res.get("CreatingISO"));
            String executable = new File(Utility.getToolsDir(), RenderMovie.mkisofs).getAbsolutePath();
            cmdArray.add(executable);
            cmdArray.add("-V");
            cmdArray.add(projectName);
            cmdArray.add("-dvd-video");
            cmdArray.add("-udf");
            cmdArray.add("-o");
            cmdArray.add(isoFile.getAbsolutePath());
            cmdArray.add(albumPath.getAbsolutePath());
            JDialog prgDlg = progressInterface.getJDialog();
            prgDlg.setSize(prgDlg.getSize().width + 1,
                           prgDlg.getSize().height + 1);
            // PROGRESS_ISO routes mkisofs output to parseProgress. Percentage lines there are
            // added to overallStep, which is 500 at this point.
            exitCode = ShellUtil.execCommand(cmdArray.toArray(new String[cmdArray.size()]), output, progressInterface, this, PROGRESS_ISO, false);
        }
        return exitCode;
  }

  /**
   * Native burn call from the library loaded in the static block. burnDisc passes the VIDEO_TS
   * path, the label and the trimmed device name, with a CDVDDeviceCallBack and the logger as the
   * two Object arguments, and treats a false result as failure.
   */
  private native boolean BurnDVDVideo(String videoTsPath, String volumeLabel, String appName, String deviceName,
                                      long startSector, boolean simulate, boolean verify, Object callBack, Object log);
  
  /**
   * Writes the DVD. On Windows it attaches StarBurn, optionally erases, then burns VIDEO_TS
   * through the native call and ejects. On macOS it runs hdiutil burn on the ISO. Returns 0 on
   * success or cancel and -1 on a Windows failure; on macOS it returns hdiutil's exit code.
   */
  private int burnDisc()
  {
    int exitCode = 0;
    if(Utility.isWindowsOS())
    {   
        progressInterface.setCurrentValue(0);
        DeviceInfo deviceInfo = (DeviceInfo) settings.get("deviceInfo");
        try
        {
            // initialize the burner
            burner = BurnerUtility.attachToDevice(deviceInfo,
            new StarBurnCallBack());
            // A missing erase key leaves erase false. A present value is cast to Boolean.
            Object eraseDisc = settings.get(BurnerUtility.ERASE_DISC_KEY);
            if(eraseDisc != null)
            {
                erase = ((Boolean)eraseDisc).booleanValue();
            }
            if (erase)
            {
                progressInterface.setCurrentLabel(
                    Res.get("ErasingDisc"));
                progressInterface.echoOutput(
                    Res.get("ErasingDisc"));
                // After erasing, the current bar goes back to 0 and overallStep rises by 100, so
                // the write percentages that follow fill the next band.
                burner.eraseDisc(0);
                progressInterface.setCurrentValue(0);
                incrementOverallStep();
            }
            if (bCanceled)
            {
                releaseBurner(false);
                return 0;
            }
        
            //Get file name without extension
            String projectName = FileUtils.getFileNameExtensionRemoved(Builder.mainDialog.getCommander().
                                                                           projectFile.getName());
            //Limit the size of the file label
            projectName = (projectName.length() > 32) ? projectName.substring(0, 32) : projectName;
        
            boolean burnOK = false;
            try
            {
                boolean bVerify = false;
                Object verify = settings.get("verifyCheck");
                if(verify != null && verify.equals(Boolean.TRUE)){bVerify = true;}
                //strip the first 4 characters of the device name
                String deviceName = deviceInfo.getDeviceName().substring(4);
                // The VIDEO_TS path is built with a Windows backslash, which matches this branch
                // running only on Windows.
                burnOK = BurnDVDVideo(albumPath + "\\VIDEO_TS", projectName, Res.get("AppName"), deviceName,
                                      0, false, bVerify, new CDVDDeviceCallBack(), logger);
            }
            catch(Exception ex)
            {
                ErrorHandler.logError(ex);
                exitCode = -1;
            }
            // Cancel is checked before the result, so a canceled burn returns 0 even if the native
            // call failed.
            if(bCanceled)
            {
                releaseBurner(false);
                return 0;
            }        
            else if(burnOK)
            {        
                progressInterface.setCurrentValue(progressInterface.getCurrentMaximum());
                burner.ejectDisc();
                releaseBurner(false);
            }
            else
            {
                exitCode = -1;
                releaseBurner(false);
            }
        }
        catch(JStarBurnException ex)
        {
            ErrorHandler.logError(ex);
            exitCode = -1;
            releaseBurner(false);
        }          
    }
    else
    {
        // macOS: builds an hdiutil burn command line from the settings and runs it on the ISO. The
        // tool's output goes to parseProgress as PROGRESS_BURN_MAC.
        List<String> cmdArray = new ArrayList<String>();
        StringBuffer output = new StringBuffer();
        progressInterface.setCurrentValue(0);
        Object eraseDisc = settings.get(BurnerUtility.ERASE_DISC_KEY);
        if(eraseDisc != null)
        {
            erase = ((Boolean)eraseDisc).booleanValue();
        }
        BurnerUtility.MacRecorder device = (BurnerUtility.MacRecorder)settings.get("deviceInfo");
        cmdArray.add(HDIUTIL);
        cmdArray.add("burn");
        if(erase)
        {
           // While hdiutil erases, the bar is indeterminate and cancel is off. parseProgress turns
           // both back on when the track-write state arrives.
           cmdArray.add("-erase");
           progressInterface.setCurrentLabel(
                Res.get("ErasingDiscMac"));
           progressInterface.echoOutput(
                Res.get("ErasingDiscMac"));
            progressInterface.setIndeterminate(true);
            progressInterface.enableCancel(false);
        }
        // The speed setting is a list whose second element ends in a one-character suffix that is
        // stripped. For example "8x" becomes "-speed 8".
        Object speedInKbps = settings.get("speedInKbps");
        if(speedInKbps != null && speedInKbps instanceof ArrayList)
        {
            List<String> speed = (ArrayList)speedInKbps;
            String xFactor = speed.get(1);
            //remove the trailing x
            xFactor = xFactor.substring(0, xFactor.length() -1);//remove x
            cmdArray.add("-speed");
            cmdArray.add(xFactor);
        }
        Object verify = settings.get("verifyCheck");
        // Verification is turned off only when verifyCheck is explicitly FALSE. A missing key
        // leaves hdiutil's default.
        if(verify != null && verify.equals(Boolean.FALSE))
        {
            cmdArray.add("-noverifyburn");
        }
        cmdArray.add("-verbose");
        // The progress lines hdiutil writes here are the ones parseProgress looks for: "PERCENT"
        // and "DRStatusStateKey".
        cmdArray.add("-puppetstrings");
        cmdArray.add("-device");
        cmdArray.add(device.getIOPath());
        cmdArray.add(isoFile.getAbsolutePath());
        exitCode = ShellUtil.execCommand(cmdArray.toArray(new String[
            cmdArray.size()]), output, progressInterface, this,
            PROGRESS_BURN_MAC, false);
        // Exit status 134 is treated as success, but only when an erase was requested.
        if (exitCode == 134 && erase)
        {
        exitCode = 0;
        }
        cmdArray.clear();        
    }    
    return exitCode;
  }

  /**
   * Frees the StarBurn handle if there is one, resetting its file tree first when asked: createIso
   * passes true and burnDisc false. Errors are logged, and the field is nulled afterwards, so
   * repeated calls do nothing.
   */
  private void releaseBurner(boolean resetTree)
  {
      if (burner == null)
      {
          return;
      }
      try
      {
          if (resetTree)
          {
              burner.resetFileTree();
          }
          burner.freeResources();
      }
      catch (Exception ex)
      {
          ErrorHandler.logError(ex);
      }
      burner = null;
  }

  /**
   * Called for each output line of a tool run with this object as parser. pType says which tool
   * produced it, and unknown types are ignored. Synchronized, so lines are handled one at a time.
   */
  public synchronized void parseProgress(String pLine, int pType)
  {
      switch(pType)
      {
          case PROGRESS_ISO:
              String line = pLine.trim();
              // A line with '%' carries a number before the sign, e.g. "45.30% done" sets the
              // current bar to 45 and the overall bar to overallStep + 45.
              int pos = line.indexOf('%');
              // If the text before '%' is not a number, the error is logged and the line is
              // skipped.
              if (pos != -1)
              {
                  String sub = line.substring(0, pos);
                  try
                  {
                      float value = Float.parseFloat(sub);
                      progressInterface.setCurrentValue((int) value);
                      progressInterface.setOverallValue(overallStep + (int)value);
                  }
                  catch (NumberFormatException nfe)
                  {
                      logger.error(nfe);
                  }
              }
              else
              {
                  if(logger.isDebugEnabled())
                  {
                      logger.debug("Looking for iso size in line: " + line);
                  }
                  pos = line.indexOf("extents");
                  if (pos >= 0)
                  {
                      // Without '%', a line containing "extents" gives its size as the text
                      // between the first '(' and the last space. For example "size (2295
                      // extents)" yields 2295.
                      String sub = line.substring(line.indexOf('(') + 1,
                                                  line.lastIndexOf(' '));
                      if(logger.isDebugEnabled())
                      {
                          logger.debug("iso size: " + sub);
                      }
                      try
                      {
                          isoSize = Integer.parseInt(sub);
                      }
                      catch (NumberFormatException nfe)
                      {
                          logger.error(nfe);
                      }
                  }
              }
              break;
              // Acts only when the DRStatusStateKey value changes. TrackWrite ends any erase
              // phase, turns cancel back on and opens the write band. SessionClose only prints
              // messages. Verifying opens the verify band. Example on macOS: overallStep is 500
              // after authoring, TrackWrite raises it to 600, and Verifying to 700.
              case PROGRESS_BURN_MAC:
                line = pLine.trim();
                if(logger.isDebugEnabled())
                {
                    logger.debug(line);
                }   
                if(line.startsWith("DRStatusStateKey"))
                {
                    String state = line.substring(line.indexOf(':') + 1);
                    state = state.trim();
                    if(!ProgressStateMac.contentEquals(state))
                    {
                        if(state.contentEquals("DRStatusStateTrackWrite"))
                        {
                            if(erase)
                            {
                                progressInterface.echoOutput(
                                    Res.get("DoneWReturn"));
                                progressInterface.setIndeterminate(false);
                                progressInterface.enableCancel(true);
                            }
                            progressInterface.setCurrentLabel(
                                Res.get("WritingDVD"));
                            progressInterface.echoOutput(Res.get(
                                "WritingDVD"));
                            incrementOverallStep();
                            progressInterface.setCurrentValue(0);
                            ProgressStateMac = state;
                        }
                        else if(state.contentEquals("DRStatusStateSessionClose"))
                        {
                            progressInterface.echoOutput(
                                Res.get("DoneWReturn"));
                            progressInterface.setCurrentLabel(
                                Res.get("CloseSession"));
                            progressInterface.echoOutput(
                                Res.get("CloseSession"));
                            ProgressStateMac = state;
                        }
                        else if(state.contentEquals("DRStatusStateVerifying"))
                        {
                            progressInterface.echoOutput(Res.get("DoneWReturn"));
                            progressInterface.setCurrentLabel(Res.get("VerifyDisc"));
                            progressInterface.echoOutput(Res.get("VerifyDisc"));
                            incrementOverallStep();
                            progressInterface.setCurrentValue(0);
                            ProgressStateMac = state;                            
                        }
                    }
                }
                // Checked separately from the state line, so a "PERCENT" line updates the bars
                // whatever state is current.
                if(line.startsWith("PERCENT"))
                {
                    //PERCENT: 82.66
                    handleMacProgress(line);
                }
                break;
              // ffmpeg's time= value is divided by the movie length. For example time=15.0 in a
              // 60-second movie gives 25, and the overall bar is 300 + 25 = 325. With totalSeconds
              // at 0 the float division gives infinity, or NaN for 0/0, which Math.round turns
              // into Integer.MAX_VALUE or 0.
              case PROGRESS_MPEG2:
                  line = pLine.trim();
                  //example line: frame=   44 fps=  0 q=2.5 Lsize=       3kB time=
                  //        1.47 bitrate=  17.2kbits/s
                  if(line.startsWith("frame"))
                  {
                   //looking for time=
                   line = line.substring(line.indexOf("time=") +5);
                   //get until next space
                   line = line.substring(0, line.indexOf(' '));
                    try
                    {
                        float value = Float.parseFloat(line);
                        int progress = Math.round((value/totalSeconds) * 100);
                        logger.debug("mpeg encoding progress: " + progress);
                        progressInterface.setCurrentValue(progress);
                        progressInterface.setOverallValue(overallStep + progress);
                    }
                    catch (NumberFormatException nfe)
                    {
                        logger.error(nfe);
                    }                       
                  }
                  break;
          default:
              break;
      }
  }

  /**
   * Parses the number after ':' on a "PERCENT" line. Double.valueOf ignores the space, so
   * "PERCENT: 82.66" gives 82.66. Both bars only move forward: the current bar goes to 82, and
   * with overallStep 600 the overall bar goes to 682 if that is higher.
   */
  protected void handleMacProgress(String line)
  {
      line = line.substring(line.indexOf(':') + 1);
      try
      {
          Double percent = Double.valueOf(line);
          if(logger.isDebugEnabled())
          {
              logger.debug("Percent Complete: " + percent);
          }
          if(percent.intValue() > progressInterface.getCurrentValue())
          {
              progressInterface.setCurrentValue(percent.intValue());
          }

          percent = percent + this.overallStep;
          if(logger.isDebugEnabled())
          {
              logger.debug("Overall Percent Complete: " + percent);
          }
          if(percent > progressInterface.getOverallValue())
          {
              progressInterface.setOverallValue(percent.intValue());
          }
      }
      catch (NumberFormatException nfe)
      {
          logger.error(nfe);
      }
  }

  /**
   * May run on a thread other than the worker. It sets the flag the pipeline checks, interrupts
   * the static worker, and destroys the dialog's current tool process, if any, on a new thread.
   */
  public void cancelRequest(CancelEvent ce)
    {
        bCanceled = true;
        this.burnWorker.interrupt();
        Runnable runnable = new Runnable()
        {
            public void run()
            {
               Process p = progressInterface.getProcess();
               if(p != null)
               {
                   p.destroy();
               }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Opens the next 100-unit band of the overall bar for an extra stage: erase, padding, write or
     * verify.
     */
    protected void incrementOverallStep()
    {
        overallStep += 100;
    }    
    
    /**
     * Progress sink handed to BurnDVDVideo. Its progress methods only raise bar values, so
     * out-of-order or repeated reports cannot move a bar back.
     */
    protected class CDVDDeviceCallBack
    {
        /**
         * Padding counts as its own stage: the current bar restarts at 0 and overallStep rises by
         * 100.
         */
        public void dvdMediaPaddingBegin()
        {
            progressInterface.setCurrentValue(0);
            progressInterface.echoOutput("Adding padding to DVD for player compatibility...");
            progressInterface.setCurrentLabel("Adding padding to DVD for player compatibility...");
           incrementOverallStep();
        }
        
        public void dvdMediaPaddingEnd()
        {
            progressInterface.setCurrentValue(100);
            progressInterface.echoOutput(Res.get("DoneWReturn"));
            progressInterface.setCurrentLabel("Finished DVD padding");
        } 
        
        /**
         * Adds the stage-local percentage to overallStep for the overall bar. Both updates apply
         * only when the value exceeds the bar's present value.
         */
        public void dvdMediaPaddingWriteProgress(int percent)
        {
            
            if(percent > progressInterface.getCurrentValue())
            {
                progressInterface.setCurrentValue(percent);
            }
            if(percent + overallStep > progressInterface.getOverallValue())
            {
                progressInterface.setOverallValue(percent + overallStep); 
            }
        }
        
        public void targetFileAnalyzeBegin()
        {
            progressInterface.echoOutput("Starting DVD file analysis...");
            progressInterface.setCurrentLabel("Analyzing DVD files...");
   
        }
        
        public void targetFileAnalyzeEnd()
        { 
            progressInterface.echoOutput(Res.get("DoneWReturn"));
        } 

        public void dvdWriteProgress(int percent)
        {
            if(percent > progressInterface.getCurrentValue())
            {
                progressInterface.setCurrentValue(percent);
            }           
            if(percent + overallStep > progressInterface.getOverallValue())
            {
                progressInterface.setOverallValue(percent + overallStep); 
            }
        }
        
        public void dvdVerifyProgress(int percent)
        {
            if(percent > progressInterface.getCurrentValue())
            {
                progressInterface.setCurrentValue(percent);
            }
            if(percent + overallStep > progressInterface.getOverallValue())
            {
                progressInterface.setOverallValue(percent + overallStep); 
            }
        }
        
        public void synchronizeCacheBegin()
        {
           progressInterface.setIndeterminate(true);
           progressInterface.setCurrentLabel(Res.get("CloseSession"));
           
        }
        
        /**
         * At the end of a session with verify on, the current bar is reset and a new 100-unit band
         * opens for verification. Without verify, the overall bar is filled to its maximum.
         */
        public void closeSessionCallback(boolean closingBegin)
        {
            if (closingBegin)
            {
                progressInterface.setIndeterminate(true);
                progressInterface.setCurrentLabel(Res.get("CloseSession"));
           
                progressInterface.echoOutput(Res.get("CloseSession"));
                logger.debug(Res.get("CloseSession"));
            }
            else
            {
                progressInterface.setIndeterminate(false);
                progressInterface.echoOutput(Res.get("DoneWReturn"));
                progressInterface.setCurrentLabel(Res.get("SessionComplete"));
                logger.debug(Res.get("SessionComplete"));
                Object verify = settings.get("verifyCheck");
                if(verify != null && verify.equals(Boolean.TRUE))
                {
                    progressInterface.echoOutput(Res.get("VerifyDisc"));
                    progressInterface.setCurrentLabel(Res.get("VerifyDisc"));
                    logger.debug(Res.get("VerifyDisc"));
                    progressInterface.setCurrentValue(0);
                    incrementOverallStep();
                }
                else
                {
                    progressInterface.setOverallValue(progressInterface.getOverallMaximum());
                }
            }
        } 
    }

    /**
     * Callback registered with StarBurn by attachToDevice. Progress types 0 (write), 1 (verify), 3
     * (erase) and 4 (file) each raise the current bar and the overall bar at overallStep plus
     * percent. Other types are ignored.
     */
    protected class StarBurnCallBack implements JStarBurnCallBack
        {
        public void progressCallback(int callbackType, int percent, int extra)
        {
            switch (callbackType)
            {
            case 0:
                logger.debug("Write progress: " + percent + "%");
                if(percent > progressInterface.getCurrentValue())
                {
                    progressInterface.setCurrentValue(percent);
                }
                if(percent + overallStep > progressInterface.getOverallValue())
                {
                    progressInterface.setOverallValue(percent + overallStep); 
                }
                break;
            case 1:
                logger.debug("Verify progress: " + percent + "%");
                if(percent > progressInterface.getCurrentValue())
                {
                    progressInterface.setCurrentValue(percent);
                }
                if(percent + overallStep > progressInterface.getOverallValue())
                {
                    progressInterface.setOverallValue(percent + overallStep); 
                }
                break;
            // An erase report of 100 sets the current bar to 0 instead of full, so it starts empty
            // for the write stage; burnDisc also resets it to 0 after eraseDisc returns.
            case 3:
                logger.debug("Erase progress: " + percent + "%");
                if(percent > progressInterface.getCurrentValue())
                {
                    if(percent != 100)
                    {
                        progressInterface.setCurrentValue((percent));
                    }
                    else
                    {
                        progressInterface.setCurrentValue(0);
                    }
                }
                if(percent + overallStep > progressInterface.getOverallValue())
                {
                    progressInterface.setOverallValue(percent + overallStep); 
                }                
                break;
            case 4:
                logger.debug("File progress: " + percent + "%");
                if(percent > progressInterface.getCurrentValue())
                {
                    progressInterface.setCurrentValue(percent);
                }
                if(percent + overallStep > progressInterface.getOverallValue())
                {
                    progressInterface.setOverallValue(percent + overallStep); 
                }
                break;
            }
        }

        public void fileCallback(String filename)
        {
            logger.debug("Adding file: " + filename);
            progressInterface.echoOutput("Adding file: " + filename + "\n");
        }

        public void bufferCallback(int percent)
        {
            // not used
        }

        /**
         * Bytes are turned into whole megabytes by integer division. For example 4,700,000,000
         * bytes shows as 4482 MB.
         */
        public void sizeCallback(long sizeInBytes)
        {
            progressInterface.echoOutput("Disc image size: " + sizeInBytes / 1024l / 1024l + " MB\n");
            logger.debug("Disc image size: " + sizeInBytes / 1024l / 1024l + " MB");
        }

        /**
         * Whether a verify stage follows is decided by the burner's getVerifyNeeded rather than
         * the settings. It uses the burner field, so it depends on the handle not having been
         * released yet.
         */
        public void closeSessionCallback(boolean closingBegin)
        {
            if (closingBegin)
            {
                progressInterface.setIndeterminate(true);
                progressInterface.setCurrentLabel(Res.get("CloseSession"));
                progressInterface.echoOutput(Res.get("CloseSession"));
                logger.debug(Res.get("CloseSession"));
            }
            else
            {
                progressInterface.setIndeterminate(false);
                progressInterface.echoOutput(Res.get("DoneWReturn"));
                progressInterface.setCurrentLabel(Res.get("SessionComplete"));
                logger.debug(Res.get("SessionComplete"));
                if(burner.getVerifyNeeded())
                {
                    progressInterface.echoOutput(Res.get("VerifyDisc"));
                    progressInterface.setCurrentLabel(Res.get("VerifyDisc"));
                    logger.debug(Res.get("VerifyDisc"));
                    incrementOverallStep();
                }
                else
                {
                    progressInterface.setOverallValue(progressInterface.getOverallMaximum());
                }
            }
        }

        public void globalCallback(int callbackType, Object [] args)
        {
            // not used
        }
    }


}
