/*
 * Checked exception whose three constructors hand a message, a cause, or both unchanged to
 * Exception.
 */
package com.gallarel.image.metadata;

@SuppressWarnings("serial")
public class MetadataException extends Exception
{
    public MetadataException(String message)
    {
        super(message);
    }

    public MetadataException(Throwable cause)
    {
        super(cause);
    }

    public MetadataException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
