package com.gallarel.printing;

/**
 * PicSdkErrorDef -- this interface defines the various return codes from the SDK methods.
 */
public interface PicSdkErrorDef {

    /**
     * No error
     */
    public static final int PICERROR_NOERROR                = 0;
    /**
     * File open error occurred
     */
    public static final int PICERROR_FILEOPEN               = 1;
    /**
     * File information is inadequate
     */
    public static final int PICERROR_FILEINFO               = 2;
    /**
     * File operation error occured
     */
    public static final int PICERROR_FILEACCESS             = 3;
    /**
     * Unable to allocate memory
     */
    public static final int PICERROR_MEMORY                 = 4;
    /**
     * Parameter is incorrect
     */
    public static final int PICERROR_PARAMETER              = 5;
    /**
     * The specified data is incorrect
     */
    public static final int PICERROR_DATAERR                = 6;
    /**
     * Buffer size is incorrect
     */
    public static final int PICERROR_BUFFERERR              = 7;
    /**
     * Library has not been initialized
     */
    public static final int PICERROR_NOINITIALIZED          = 8;
    /**
     * Failed to load DLL driver
     */
    public static final int PICERROR_DRIVERLOADERR          = 9;
    /**
     * Driver access error occured
     */
    public static final int PICERROR_DRIVERACCESSERR        = 10;
    /**
     * Operation not supported
     */
    public static final int PICERROR_NOTSUPPORTED           = 11;
    /**
     * Object could not be found
     */
    public static final int PICERROR_NOTFOUND               = 12;
    /**
     * Specified printer is not supported
     */
    public static final int PICERROR_PRINTERNOTSUPPORTED    = 13;
    /**
     * Specified printer driver version is not supported
     */
    public static final int PICERROR_UNSUPPORTEDVERSION     = 14;
    /**
     * Profile list is full
     */
    public static final int PICERROR_RANGE_FULL             = 15;
    /**
     * Target configuration file is for different printer
     */
    public static final int PICERROR_PRINTERCHANGED         = 16;
    /**
     * V-ver. 2 could not be found
     */
    public static final int PICERROR_VER2NOTINSTALLED       = 17;
    /**
     * Specified data already exists in the database
     */
    public static final int PICERROR_ALREADY_EXISTS         = 18;
    /**
     * Double-sided unit is not found
     */
    public static final int PICERROR_NODOUBLESIDEDUNIT      = 19;
    /**
     * Failed to read preset data file
     */
    public static final int PICERROR_PRESET_DATAFILE       = 90;
    /**
     * Any other error has occured
     */
    public static final int PICERROR_ANY                   = 100;
}
