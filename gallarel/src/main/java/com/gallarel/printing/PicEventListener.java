package com.gallarel.printing;

/**
 * PicEventListener -- this interface allows you to be informed when a printer setting changes.
 */
public interface PicEventListener {

    /**
     * Notifies when the pagesize has been changed.
     */
    public void pageSizeChanged();
    /**
     * Notifies when the borderless flag has been changed.
     */
    public void borderlessChanged();
    /**
     * Notifies when the mediatype flag has been changed.
     */
    public void mediaTypeChanged();
    /**
     * Notifies when the Number of Copies flag has been changed.
     */
	public void numberOfCopiesChanged();
}
