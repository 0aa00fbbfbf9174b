package com.gallarel.util;

import com.gallarel.framework.ui.FeatureMap;

public class InitQuicktime
{
    public static boolean qtInitialized = false;
    private static boolean dllFound = false;
    public static boolean aacAvailable = false;

    static
    {
        if(Utility.isWindowsOS())
        {
            String arch = System.getProperty("os.arch");
            /*
             * Load the QuickTime licensing library only on x86 Windows with AAC encoding enabled.
             */
            if(arch.contentEquals("x86") && FeatureMap.getInstance().get("EnableAACEncoding"))
            {
                try
                {
                    System.loadLibrary("InitQuicktime");
                    dllFound = true;
                }
                catch (UnsatisfiedLinkError ule)
                {
                    ErrorHandler.logError(ule);                        
                }
            }
        }
    }

    public static native void RequestLicense();
    public static native void ReleaseLicense();

    public static void startQuickTime()
    {
        String arch = System.getProperty("os.arch");
        if(arch.contentEquals("i386") || arch.contentEquals("x86"))                 //x86
        {
            if(Utility.isWindowsOS())
            {
                if(dllFound)
                {
                    RequestLicense();
                    aacAvailable =  true;
                }
            }
            else                            //not windows, assume a mac
            {
                   aacAvailable =  true;
            }
            qtInitialized = true;
        }

    }

    public static void closeQuicktime()
    {
        if(qtInitialized)
        {
            qtInitialized = false;
            aacAvailable = false;
            try
            {
                if(Utility.isWindowsOS() && dllFound)
                {
                    ReleaseLicense();
                }
            }
            catch(Exception ex)
            {
                ErrorHandler.logError(ex);
            }
        }
    }

}
