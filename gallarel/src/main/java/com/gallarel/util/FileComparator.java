/*
 * Orders files by their final name component, ignoring letter case and placing nulls first;
 * callers use INSTANCE because the constructor is private.
 */
package com.gallarel.util;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator<File> {

	public static FileComparator INSTANCE = new FileComparator();

	private FileComparator() {
	}

	@Override
	public int compare(File f1, File f2) {
		if (f1 == null && f2 == null) { return 0; }
		if (f1 == null) { return -1; }
		if (f2 == null) { return 1; }
		// Parent paths are ignored, so files "a/Photo.jpg" and "b/photo.JPG" compare as 0.
		return f1.getName().compareToIgnoreCase(f2.getName());
	}
}
