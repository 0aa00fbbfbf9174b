package com.gallarel.util;

import com.gallarel.dlog.ProgressDialogInterface;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Runs the outside tools (ffmpeg, dvdauthor, mkisofs, hdiutil, drutil...) and waits for them.
 */
public class ShellUtil
{
    static Logger logger = Logger.getLogger(ShellUtil.class);

    private ShellUtil() {}

    /**
     * Runs the command and waits for it to end. Each output line, from standard output and
     * standard error alike, goes to the parser with progressType and, when echo is set, to the
     * progress dialog. While the tool runs, the progress dialog holds its Process, so a cancel
     * there can destroy it.
     *
     * @param cmdArray the program and its arguments
     * @param output receives the standard output, then the standard error
     * @param progressInterface may be null
     * @param parseInterface may be null
     * @param progressType passed on to parseInterface with each line
     * @param echo also echo each line to progressInterface
     * @return the tool's exit code; -1 when it could not be run or the wait was interrupted
     */
    public static int execCommand(String[] cmdArray, StringBuffer output,
            ProgressDialogInterface progressInterface, ParseProgressInterface parseInterface,
            int progressType, boolean echo)
    {
        if (logger.isDebugEnabled())
            logger.debug("Running " + Arrays.toString(cmdArray));

        // Echo needs a dialog to echo to.
        echo = echo && progressInterface != null;
        Process process = null;
        int exitCode = -1;
        try
        {
            process = Runtime.getRuntime().exec(cmdArray);
            if (progressInterface != null)
                progressInterface.setProcess(process);
            // The tool's input is not used; closing it lets a tool that reads it go on.
            process.getOutputStream().close();

            StreamHandler outHandler = new StreamHandler(process.getInputStream(),
                    progressInterface, parseInterface, progressType, echo);
            StreamHandler errHandler = new StreamHandler(process.getErrorStream(),
                    progressInterface, parseInterface, progressType, echo);
            outHandler.start();
            errHandler.start();

            exitCode = process.waitFor();
            // The readers end when the streams close, after the tool has ended.
            outHandler.join();
            errHandler.join();

            if (output != null)
            {
                output.append(outHandler.getBuffer());
                output.append(errHandler.getBuffer());
            }
            if (logger.isDebugEnabled())
                logger.debug("Exit code " + exitCode + " from " + cmdArray[0]);
        }
        catch (IOException ex)
        {
            logger.error("Cannot run " + cmdArray[0] + ": " + ex.getMessage());
        }
        catch (InterruptedException ex)
        {
            // The job was interrupted (cancelled); the tool is stopped with it.
            process.destroy();
            Thread.currentThread().interrupt();
        }
        finally
        {
            if (progressInterface != null && process != null
                    && progressInterface.getProcess() == process)
                progressInterface.setProcess(null);
        }
        return exitCode;
    }
}
