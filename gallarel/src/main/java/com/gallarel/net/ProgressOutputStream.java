package com.gallarel.net;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The ProgressOutputStream for monitoring the progress of writing to a stream
 * 
 */
public class ProgressOutputStream extends OutputStream {
	private OutputStream source;
	private int bytesWritten;
	
	/**
	 * Make an ProgressOutputStream corresponding to the OutputStream
	 * @param pSource OutputStream to be used as a source
	 */
	public ProgressOutputStream(OutputStream pSource){
		source = pSource;
	}
	
	@Override
	public void write(int n) throws IOException {
		// Bulk writes arrive here byte by byte through OutputStream's default implementation, so
		// every byte is counted.
		bytesWritten++;
		source.write(n);
	}
	
	@Override
	public void flush() throws IOException {
		source.flush();
	}
	
	@Override
	public void close() throws IOException {
		source.close();
	}
	
	/**
	 * Get the number of bytes written to the stream
	 * @return bytesWritten
	 */
	public int getBytesWritten(){
		return bytesWritten;
	}
}
