/*
 * Accepts directories, and files whose lowercased extension is in a fixed list of image types.
 */
package com.gallarel.util;

import java.io.File;
import java.io.FilenameFilter;

public class SupportedImagesFilenameFilter implements FilenameFilter 
{
	public boolean accept(File pFile, String pName) 
	{
		if (new File(pFile, pName).isDirectory())
			return true;
		String ext = FileUtils.getExtensionOnly(pName.toLowerCase());
		if (ext.length() > 0) {
			// Commas on both sides force a whole match, so "jp" finds no ",jp,".
			return ",jpeg,jpg,gif,tif,tiff,pct,pict,pic,bmp,png,jp2,qtif,qti,dib,jpe,pntg,pnt,mac,tga,targa,svg,svgz,".indexOf("," + ext + ",") >= 0;
		}
		return false;
	}
}
