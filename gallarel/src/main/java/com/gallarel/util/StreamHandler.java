/*
 * Drains an input stream on its own thread, line by line, and collects every line in a shared
 * buffer. Each line can also be echoed to a progress dialog and passed to a progress parser along
 * with the given type. The dialog's cancel event sets a flag that ends the loop, and callers read
 * the collected text through getBuffer.
 */
package com.gallarel.util;

import com.gallarel.dlog.CancelEvent;
import com.gallarel.dlog.CancelListener;
import com.gallarel.dlog.ProgressDialogInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class StreamHandler extends Thread implements CancelListener {

    static Logger logger = Logger.getLogger(StreamHandler.class); 
    // Setup in constructor...
    private InputStream is;
    private StringBuffer buffer;
    private ProgressDialogInterface progressInterface;
    private ParseProgressInterface parseInterface;
    private int progressType; // To be sent to ParseProgressInterface
    private boolean echo;
    /**
     * Volatile because cancelRequest writes it while the reading thread polls it. The flag is only
     * checked between lines, so a readLine that is blocked still finishes first.
     */
    private volatile boolean canceled = false;

    StreamHandler(InputStream pIs, ProgressDialogInterface pProgressInterface, 
    		ParseProgressInterface pParseInterface, int pType, boolean pEcho) 
    {
        is = pIs;
        progressInterface = pProgressInterface;
        parseInterface = pParseInterface;
        progressType = pType;
        echo = pEcho;
        buffer = new StringBuffer();
    }

    public void run() {
    	try {
        	if (progressInterface != null)
        		progressInterface.addCancelListener(this);
    		InputStreamReader isr = new InputStreamReader(is);
    		BufferedReader br = new BufferedReader(isr);
        	String line = null;
    		while ((!canceled) && ((line = br.readLine()) != null)) {
    				// readLine strips the line terminator, so one "\n" is put back; input "a\r\nb"
    				// is stored as "a\nb\n".
    				line += "\n";
    				buffer.append(line);
    				if (echo) {
    					progressInterface.echoOutput(line);
   					}
    				if (parseInterface != null) {
        				parseInterface.parseProgress(line, progressType);
        			}
    		}
    	}
    	catch (IOException ioe) {
    		// Report only when not canceled.
    		if (!canceled)
    			ErrorHandler.handleError(ioe);
    	}
    	finally {
        	if (progressInterface != null)
        		progressInterface.removeCancelListener(this);
    	}
    
        if (logger.isDebugEnabled()){
        	logger.debug("Buffer size: " + buffer.length());
        }
    }

    /**
     * Returns the live buffer, which keeps growing while run is still reading.
     */
    public StringBuffer getBuffer() {
    	return buffer;
    }

    public void cancelRequest(CancelEvent ce) {
    	canceled = true;
    }
}
