package com.gallarel.util;

import java.io.File;
import java.io.FilenameFilter;

public class SupportedImagesFilenameFilter implements FilenameFilter 
{
	public boolean accept(File pFile, String pName) 
	{
		if (pFile.isDirectory())
			return true;
		// The extension is lower-cased before lookup; a name with no extension is rejected.
		String ext = FileUtils.getExtensionOnly(pFile.getName().toLowerCase());
		if (ext.length() > 0) {
			return "jpeg,jpg,gif,tif,tiff,pct,pict,pic,bmp,png,jp2,qtif,qti,dib,jpe,pntg,pnt,mac,tga,targa".indexOf(ext) >= 0;
		}
		return false;
	}
}
