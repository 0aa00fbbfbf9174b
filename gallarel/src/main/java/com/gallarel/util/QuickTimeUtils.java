package com.gallarel.util;

import com.gallarel.dlog.RunProcessWithWaitDialog;
import com.gallarel.framework.RuntimeViewer;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;

/**
 * Intermediary for QuickTime movie operations.
 */
public class QuickTimeUtils
{
    /**
     * @param movieFile the movie file name
     * @return float the data rate, 0 when unavailable
     */
    public static float getDataRate(String movieFile)
    {
        float rate = 0f;

        if(!InitQuicktime.qtInitialized)
            return rate;

        return rate;
    }

    /**
     * @param iFile the movie to export
     * @param oFile the destination file
     * @return boolean true if the movie was saved, else false
     */
    public static boolean exportMovieFile(File iFile, File oFile)
    {
        boolean isGood = false;

        if(!InitQuicktime.qtInitialized)
            return isGood;

        return isGood;
    }

    /**
     * @param iFile the movie to export
     * @param oFile the destination file
     * @return boolean true if the movie was saved, else false
     */
    public static boolean exportMovie(Frame frame, File iFile, File oFile)
    {
        boolean status = false;

        if(!InitQuicktime.qtInitialized)
            return status;

        return status;
    }

    /**
     * Shared by every call and reset at the start of flattenAndCopyMovie. It is read only after
     * the wait dialog has finished.
     */
    private static boolean copied = false;

    /**
     * Copies a movie while showing a wait dialog.
     * @param mtf the movie to copy
     * @param newMtf the destination file
     */
    public static boolean flattenAndCopyMovie(File mtf, File newMtf)
    {
        copied = false;

        if(!InitQuicktime.qtInitialized)
            return copied;

        // The process runs under a wait dialog with this message and title. doProcessWithDialog
        // must finish before copied is returned.
        RunProcessWithWaitDialog rpwwd = new RunProcessWithWaitDialog(new RunProcess()
        {
            @Override
			public void runThisProcess()
            {
            }
        }, "Importing movie file... Please Wait.", "Copying Movie");
        rpwwd.doProcessWithDialog();

        return copied;
    }

    /**
     * @param filename the path to the movie
     * @return boolean whether or not the movie is a QuicktimeVR movie
     */
    public static boolean checkForQTVR(String filename)
    {
        boolean qtvrFormat = false;

        if(!InitQuicktime.qtInitialized)
            return qtvrFormat;
        
        return qtvrFormat;
    }

    public static void initQTMovieSystem()
    {
        String CDFilesLoc = "";
        // With no runtime viewer frame, the path gains a ComponentsDir/CDFiles prefix, e.g.
        // "C/CDFiles/C/Empty.mp4" for a ComponentsDir of "C".
        if(RuntimeViewer.frame == null)
        {
            CDFilesLoc = Res.get("ComponentsDir")+File.separator+"CDFiles"+File.separator;
        }
        String path = CDFilesLoc+Res.get("ComponentsDir")+File.separator+"Empty.mp4";        

        if(!InitQuicktime.qtInitialized)
            return;
    }

    /**
     * @param f the movie file
     * @return Rectangle the movie boundary
     */
    public static Rectangle getMovieBoundary(String f)
    {
        Rectangle rect = new Rectangle();
        if(InitQuicktime.qtInitialized)
        {
            
        }

        return rect;
    }

    /**
     * @throws Exception if QuickTime is not initialized
     */
    public static void getImageSizeAndResolution(String path, Rectangle size, Point res) throws Exception {
        // Unlike the other methods, which return a default, this one reports missing QuickTime by
        // throwing.
        if(!InitQuicktime.qtInitialized)
            throw new Exception("QuickTime is not initialized.");

    }
}
