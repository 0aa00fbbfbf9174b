/*
 * Immutable notice of a project change: an EVENT kind plus a file path and file filter fixed at
 * construction.
 */
package com.gallarel.event;

import java.util.EventObject;

import javax.swing.filechooser.FileFilter;

public class ProjectEvent extends EventObject
{
	public enum EVENT
	{
		CLOSED,
		OPENED,
		NEW,
		IMAGE_ADDED,
		EMBELLISHMENT_ADDED,
		STAMP_ADDED,
		BACKGROUND_CHANGED,
		SHAPE_ADDED,
		CANVAS_ZOOM,
		RULER_TOGGLE,
		POPUP_TOGGLE
	};
	private EVENT type;
	private FileFilter filter;
	private String path;

	/**
	 * Path and filter are stored as given, so either may be null for event kinds that carry no
	 * file.
	 */
	public ProjectEvent(Object source, EVENT pType, String pPath, FileFilter pFilter)
	{
		super(source);
		type = pType;
		filter = pFilter;
		path = pPath;
	}
	
	public EVENT getEvent()
	{
		return type;
	}
	
	public FileFilter getFilter()
	{
		return filter;
	}
	
	public String getPath()
	{
		return path;
	}
}
