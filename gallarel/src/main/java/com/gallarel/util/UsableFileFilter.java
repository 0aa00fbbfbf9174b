package com.gallarel.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories and files whose extension is in a list, ignoring case. One filter serves a
 * JFileChooser, a FileDialog and File.list/listFiles alike.
 * Extensions are given without the dot, e.g. "jpg".
 */
public class UsableFileFilter extends FileFilter implements FilenameFilter
{
	private final Set<String> extensions = new LinkedHashSet<String>();
	private String description;

	public UsableFileFilter(String extension)
	{
		this(new String[] { extension }, null);
	}

	public UsableFileFilter(String extension, String description)
	{
		this(new String[] { extension }, description);
	}

	public UsableFileFilter(String[] extensions)
	{
		this(extensions, null);
	}

	/**
	 * The extensions are stored lower-cased, so callers may look up a lower-cased extension in
	 * getExtensions.
	 */
	public UsableFileFilter(String[] extensions, String description)
	{
		for (String ext : extensions)
		{
			if (ext != null && ext.trim().length() > 0)
				this.extensions.add(ext.trim().toLowerCase());
		}
		this.description = description;
	}

	/**
	 * Directories are accepted so that choosers can be browsed and folders walked.
	 */
	@Override
	public boolean accept(File f)
	{
		if (f.isDirectory())
			return true;
		return extensions.contains(FileUtils.getExtensionOnly(f.getName().toLowerCase()));
	}

	public boolean accept(File dir, String name)
	{
		return accept(new File(dir, name));
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	/**
	 * The lower-case extensions, without dots.
	 */
	public Set<String> getExtensions()
	{
		return extensions;
	}
}
