package com.gallarel.util;

import com.gallarel.image.metadata.JpegIptcReader;
import com.gallarel.image.metadata.PNGDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Worker thread that walks searchIn and collects jpeg, jpg and png files whose embedded keywords
 * match. filesFound is filled from this thread while callers read it.
 */
public class ReadImageMetadata extends Thread
{
    protected List<FileImageTracker> filesFound;
    protected String []keywords;
    private volatile boolean searching;
    protected File searchIn;
    private Thread searchThread = this;

    static Logger logger = Logger.getLogger(ReadImageMetadata.class);

    public ReadImageMetadata(String [] searchTerms, File location)
    {
        this(new ArrayList(), searchTerms, location);
    }

    public ReadImageMetadata(List<FileImageTracker> list, String [] searchTerms, File location)
    {
        filesFound = Collections.synchronizedList(list);
        searchIn = location;
        setSearchWords(searchTerms);
    }

    @Override
    public void run()
    {
        // Must be set before scanning, since recurseMetaReader returns at once when it is false.
        // Clearing the list makes each run start empty.
        searching = true;
        filesFound.clear();
        int n = recurseMetaReader(searchIn);

        logger.debug("Searched: "+n+" images");
        searching = false;
    }

    public void setSearchWords(String [] searchTerms)
    {
        // Terms are lowercased in place, so the caller's array changes too.
        keywords = searchTerms;
        if(keywords != null)
        {
            //Just in case factor in case the input has not been updated to lowercase char
            for(int i=0; i < keywords.length; i++)
                keywords[i] = keywords[i].toLowerCase();

            logger.debug("Searching for: "+Arrays.toString(keywords));
        }
    }

    public List getCurrentFoundFiles()
    {
        return filesFound;
    }


    public int getCurrentFoundFilesCount()
    {
        return filesFound.size();
    }

    public void startSearching()
    {
        // stopSearching only asks a running scan to stop, so it is waited for before the next one
        // begins. A Thread can be started only once, so each later search runs on a new one.
        if(searchThread.isAlive())
        {
            stopSearching();
            try
            {
                searchThread.join();
            }
            catch(InterruptedException e)
            {
                // nothing to do
            }
        }
        if(searchThread.getState() != State.NEW)
            searchThread = new Thread(this);
        searchThread.start();
    }

    public void stopSearching()
    {
        searching = false;
    }

    public boolean stillSearching()
    {
        return searching;
    }


    //Recursivly directory and subdir searching for images to match criteria
    private int recurseMetaReader(File dir)
    {
        // Returns the number of image files opened, including those in subdirectories.
        int count = 0;

        if(! searching) return count;

        UsableFileFilter filter = new UsableFileFilter(new String []{"jpeg","jpg","png"});
        File files [] = dir.listFiles(filter);

        // listFiles gives null for a non-directory or an I/O error, which counts as zero.
        if(files == null) return count;

        for(File file : files)
        {
            try
            {
                if(file.isDirectory())
                {
                    count += recurseMetaReader(file);
                }
                else
                {
                    String name = file.getName();

                    count++;

                    FileInputStream in = new FileInputStream(file);
                    try
                    {

                    // A ".png" suffix in any case selects the PNG decoder, as the filter accepts
                    // it in any case. Anything else the filter accepts is read as JPEG.
                    if(name.toLowerCase().endsWith(".png"))
                    {
                        if(PNGDecoder.readKeywords(in, keywords))
                            filesFound.add(new FileImageTracker(file.getAbsolutePath()));
                    }
                    else
                    {
                        JpegIptcReader reader = new JpegIptcReader(in);
                        if(reader.readKeywords(keywords))
                            filesFound.add(new FileImageTracker(file.getAbsolutePath()));
                    }

                    }
                    finally
                    {
                        in.close();
                    }
                }
            }
            catch(Exception jpegex)
            {
                // A failure on one file is printed, and the scan moves on to the next.
                jpegex.printStackTrace();
            }

            // Checked after each entry, so a stop request takes effect within one file.
            if(! searching) break;
        }

        return count;
    }
}
