package com.gallarel.util;

import java.io.File;

/**
 * Receives progress while files are transferred: byte counts and the current file.
 */
public interface OutputStreamCallback {
	/** bytes have been transferred */
	public void bytesTransferred(int numBytes);

	/** set the current file that we are transferring */
	public boolean setFile(File f);
}
