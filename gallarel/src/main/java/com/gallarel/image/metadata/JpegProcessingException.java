/*
 * Checked exception whose three constructors pass a message, a cause, or both straight to
 * Exception, adding no state of its own.
 */
package com.gallarel.image.metadata;

@SuppressWarnings("serial")
public class JpegProcessingException extends Exception
{
   
    public JpegProcessingException(String message)
    {
        super(message);
    }

   
    public JpegProcessingException(String message, Throwable cause)
    {
        super(message, cause);
    }

   
    public JpegProcessingException(Throwable cause)
    {
        super(cause);
    }
}
