/*
 * Notice of rendering progress: an EVENT kind with either one file or a list of thumbnail files as
 * its payload.
 */
package com.gallarel.event;

import java.io.File;
import java.util.EventObject;
import java.util.List;

public class RenderEvent extends EventObject
{
	public enum EVENT
	{
		PAGE_STARTED,
		PAGE_FINISHED,
		THUMBNAILS_READY,
		PROJECT_STARTED,
		PROJECT_FINISHED,
		CANCELLED
	}
	private EVENT type;
	private List<File> thumbnails;
	private File file;
	/**
	 * Each constructor sets the kind and at most one payload, so the other payload's getter
	 * returns null.
	 */
	public RenderEvent(Object source, EVENT pType)
	{
		super(source);
		type = pType;
	}
	public RenderEvent(Object source, EVENT pType, File pFile)
	{
		super(source);
		type = pType;
		file = pFile;
	}
	public RenderEvent(Object source, EVENT pType, List<File> pThumbnails)
	{
		super(source);
		type = pType;
		thumbnails = pThumbnails;
	}
	public EVENT getEvent()
	{
		return type;
	}
	
	public List<File> getThumbnails()
	{
		return thumbnails;
	}
	
	public File getFile()
	{
		return file;
	}
}
