package com.gallarel.util;

import com.gallarel.dlog.ProgressDialogInterface;
import com.gallarel.framework.OSXAdapter;
import com.gallarel.model.ProjectUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JLabel;

import org.apache.log4j.Logger;

public class FileUtils {
    static Logger logger = Logger.getLogger(FileUtils.class);
  /** Class constructor */
  private FileUtils() {
  }


  /**
   *  Generates a filename based off random numbers in the specified directory
   *
   * @param  filePath
   * @param  extension
   * @return
   */
  public static String generateFilename( String filePath, String extension ) {
    File testFile;
    Random random = new Random();
    int randNum;

    do {
      randNum = random.nextInt( 99999999 );
      // The extension is lowercased and appended as given, so it must include its dot, e.g. ".JPG"
      // gives "12345.jpg". Numbers range from 0 to 99999998.
      String fileName = Integer.toString( randNum ) + extension.toLowerCase();
      testFile = new File( filePath, fileName );
    } while ( testFile.exists() );

    return testFile.getAbsolutePath();
  }

  public static String getUserHomeYBIFolder() {
		String userHome = System.getProperty("user.home");
		File ybiTempFolder = null;

		if (System.getProperty("os.name").startsWith("Mac")) { // Try for the 'appropriate' place.
			try {
				final int kPreferencesFolderType = 0x70726566;
				String path = OSXAdapter.findFolder(kPreferencesFolderType);
				ybiTempFolder = new File(path);
			} catch (Exception e) {
				// Used when the preferences folder cannot be looked up.
				ybiTempFolder = new File(userHome + File.separator + "Library" + File.separator + "Preferences");
			}
		} else { // For everyone else --
			ybiTempFolder = new File(userHome);
		}

		// A missing or unwritable folder is replaced rather than returned, and the result is never
		// null.
		if (!ybiTempFolder.exists() || !ybiTempFolder.canWrite()) {
			// Assign to nonsense file
			ybiTempFolder = new File("");
		}

	    return ybiTempFolder.getAbsolutePath();
	}
  
  /**
   *  If the fileName is already in use, it will generate a filename based off of
   *  the original filename
   *
   * @param  filePath
   * @param  fileName
   * @return
   */
  public static String guaranteeUniqueFilename( String filePath, String fileName ) {
    File testFile = new File( filePath, fileName );

    if ( !testFile.exists() ) {
      return testFile.getAbsolutePath();
    }

    String ext;
    String newFileNameBody;
    int index = fileName.lastIndexOf( '.' );

    if ( index == -1 ) {
      ext = "";
      newFileNameBody = fileName;
    } else {
      ext = fileName.substring( index );
      newFileNameBody = fileName.substring( 0, index );
    }

    int i = 1;

    while ( true ) {
      // "photo.jpg" is tried as "photo$1.jpg", "photo$2.jpg" and so on. A name without a dot, such
      // as "notes", becomes "notes$1".
      fileName = newFileNameBody + "$" + i + ext;
      testFile = new File( filePath, fileName );

      if ( !testFile.exists() ) {
        break;
      }

      i++;
    }

    return testFile.getAbsolutePath();
  }


  public static boolean fileExists( String fileName ) {
    File testFile = new File( fileName );

    return testFile.exists();
  }


  /**
   *  Counts the files and folders below the given folder, recursively.
   */
  public static int countFiles( File folder ) {
    File[] files = folder.listFiles();
    // Both files and folders are counted. folder must be an existing, listable directory, because
    // listFiles is used without a null check.
    int count = files.length;

    for ( int i = 0; i < files.length; i++ ) {

      if ( files[i].isDirectory() ) {
        count += countFiles( files[i] );
      }
    }

    return count;
  }


  public static void copyFile( String fromFile, String toFile ) {
	   copyFile( new File ( fromFile), new File( toFile ) );
  }
  
  public static void copyFile( File fromFile, File toFile, boolean bLongCopy ) {
	  copyFile(fromFile, toFile, bLongCopy, null);
  }
  
  public static void copyFile( File fromFile, File toFile, boolean bLongCopy, Frame owner ) {
    try {
      // Save the original last mod date we will set the toFile to that date later
      // We do this because future copying of the new file should not re-apply the family last mod
      // dates in the copy. We don't want to trigger the last mod check of the copying routine.
      final long lastMod = fromFile.lastModified();

      FileInputStream inStream = new FileInputStream( fromFile );
      FileOutputStream outStream = null;
      try {
      outStream = new FileOutputStream( toFile );

      // Only files over 5 * 1024000 = 5,120,000 bytes go through LongCopy, and only when bLongCopy
      // is set.
      if (( fromFile.length() > (5 * 1024000) ) && bLongCopy ) {
    	  LongCopy longCopy = owner == null ? new LongCopy() : new LongCopy( owner );
    	  longCopy.doLongCopy( inStream, outStream );
      	  longCopy.dispose();
      } else {
        byte[] b = new byte[NUM_BYTES];
        int offset = 0;
        int numRead;

        while ( ( numRead = inStream.read( b, offset, NUM_BYTES ) ) != -1 ) {
          outStream.write( b, offset, numRead );
        }
      }

      // The streams are closed before the date is restored. Writing after setLastModified would
      // move the date again.
      } finally {
        try {
          inStream.close();
        } finally {
          if ( outStream != null ) {
            outStream.close();
          }
        }
      }
      if ( lastMod > 0 ) {
        toFile.setLastModified( lastMod );
      }
    } catch ( IOException e ) {
      // Failures are passed to ErrorHandler and not rethrown, so callers cannot tell whether the
      // copy succeeded.
      ErrorHandler.handleError( e );
    }
  }


  private static final int NUM_BYTES = 4096;


  public static void copyFile( File fromFile, File toFile ) {
      copyFile(fromFile, toFile, true );
  }
  
  public static void copyFile( File fromFile, File toFile, Frame owner ) {
	  copyFile(fromFile, toFile, true, owner );
  }

  /**
 * Merges two file arrays, sorted by ascending filename.
 * @param A Must be an array of File objects sorted by name
 * @param B Must be an array of File objects sorted by name
 * @returns An array of the elements of both arrays sorted in ascending order.
 */
public static File[] mergeFileArrays(File[] A, File B[]) {
	 int aCount = 0;
	 int bCount = 0;
	 int cCount = 0;

	 int aSize = A.length;
	 int bSize = B.length;

	 File c[] = new File[aSize + bSize];

	 while ((aCount < aSize) && (bCount < bSize)) {
		 // Ties take the element from A first, which keeps the merge stable. Names are compared
		 // case-sensitively.
		 if (A[aCount].getName().compareTo(B[bCount].getName()) <= 0) {
		 	c[cCount] = A[aCount++];
		 } else {
			c[cCount] = B[bCount++];
		 }

		 cCount++;
	 }

	 // if there are still elements for A to copy
	 if (aCount < aSize) {
		 // copy those elements
		 for (int i = aCount; i < aSize; i++) {
			 c[cCount] = A[i];
			 cCount++;
		 }
	 } else {
		 // copy the elements that are left for B
		 for (int i = bCount; i < bSize; i++) {
			 c[cCount] = B[i];
			 cCount++;
		 }
	 }

	 return c;
 }

	public static int[] getJavaVersion() {
		int[] _retvalue = new int[2];
		String javaVersion = System.getProperty("java.version");
		StringTokenizer _tokens = new StringTokenizer(javaVersion, ".");
		// "1.6.0_45" gives {1, 6}, and a version with no dot such as "11" gives {11, 0}.
		int majorJava = Integer.parseInt(_tokens.nextToken());
		
		int minorJava = 0;
		if (_tokens.hasMoreTokens()) {
			minorJava = Integer.parseInt(_tokens.nextToken());
		}
		_retvalue[0] = majorJava;
		_retvalue[1] = minorJava;
		return _retvalue;
	}

	/**
	 * Gets the amount of free disk size in a file system.
	 *
	 * @return the free disk size in Kilobytes.
	 */
	public static long getDiskFreeSpace(File file) {

		long free = 0;
			int[] version = getJavaVersion();
			// Java 1.6 code, using reflection to obain required method getUsableSpace()
			if (version[0] > 1 || version[1] >= 6) {

				try {
					Method method = file.getClass().getMethod("getUsableSpace");
					Object space = method.invoke(file);
					if (space != null && space instanceof Long) {
						free = ((Long) space).longValue();
					}
					return free / 1024;
				} catch (Exception ex) {
					// Just go on with procedure below
				}
			}

		if (System.getProperty("os.name").startsWith("Mac")) {
			String str = null;
			try {
				 
				String[] command = { "df", "-k", file.getAbsolutePath() };
		        Process process = Runtime.getRuntime().exec( command );
		        try {
		        BufferedInputStream stream = (BufferedInputStream)process.getInputStream();
		        byte[] buf = new byte[1024];
		        stream.read( buf, 0, 1024 );
		 
		        str = new String( buf );
		        } finally {
		        	process.getOutputStream().close();
		        	process.getInputStream().close();
		        	process.getErrorStream().close();
		        	process.destroy();
		        }
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			if (str != null && str.length() > 0) {

				// The third numeric token of the df output is taken as the free space
				StringTokenizer st = new StringTokenizer(str);
				int ord = 0;
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					try {
						long val = Long.parseLong(token);
						ord++;
						if (ord == 3) {
							free = val;
						}
					} catch (NumberFormatException nfe) {
						// do nothing
					}
				}

			}

		} else { // Windows
			String outputText = null;
			try {
				File script = new File(System.getProperty("java.io.tmpdir"), "script.bat");
				PrintWriter writer = new PrintWriter(new FileWriter(script, false));
				writer.println("dir \"" + file.getAbsolutePath() + "\"");
				writer.close();

				Process p = Runtime.getRuntime().exec(script.getAbsolutePath());
				InputStream reader = new BufferedInputStream(p.getInputStream());

				StringBuilder buffer = new StringBuilder();
				while (true) {
					int c = reader.read();
					if (c == -1) {
						outputText = buffer.toString();
						break;
					}
					buffer.append((char) c);
				}
				reader.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			if (outputText != null && outputText.length() > 0) {
				StringTokenizer tokenizer = new StringTokenizer(outputText, "\n");
				while (tokenizer.hasMoreTokens()) {
					String line = tokenizer.nextToken().trim();
					if (line.endsWith("bytes free") || line.endsWith("bytes libres")) { // In English or French version
						tokenizer = new StringTokenizer(line, " ");
						tokenizer.nextToken();
						tokenizer.nextToken();
						int n = tokenizer.countTokens();
						if (n > 3) {

							while (n > 2) {
								String v = tokenizer.nextToken();
								// Digit groups are rebuilt three at a time. For "2 Dir(s)  12 345
								// 678 bytes libres" the two skipped tokens are "2" and "Dir(s)",
								// then free goes 12, 12345, 12345678, and the loop stops with
								// "bytes" and "libres" left, giving 12345678 / 1024 = 12056 KB.
								free = (free * 1000) + Long.parseLong(v);
								n = tokenizer.countTokens();
							}
							free = free / 1024;
						} else {
							// A single grouped number such as "12,345,678" or "12.345.678" has its
							// separators removed, giving 12345678 / 1024 = 12056 KB.
							String str = tokenizer.nextToken();
							str = str.replace(",", "");
							str = str.replace(".", "");
							try {
							free = Long.parseLong(str) / 1024;
							} catch (NumberFormatException nfe) {
								free = 0;
								ErrorHandler.logError(nfe);
							}
						}
					}

				}
			}
			
		}
		// If we got nothing assume the best and return a massive amount of space
		// Wouldn't want to reduce output because we didn't know how much was free
		if (free == 0) {
			// Free space is reported in KB throughout, so this fallback is 2000 * 1024 = 2,048,000
			// KB.
			free = 2000 * 1024;
		}
		return free;
	}

	/**
	 * Returns the file extension if there is one else it returns an empty String.
	 */
	public static String getExtension(String fileName) {
		int index = fileName.lastIndexOf('.');
		if (index == -1)
			return "";
		// The dot is included, and only the last extension is returned: "a.tar.gz" gives ".gz".
		return fileName.substring(index);
	}

	/**
	 * Returns the file extension not including the dot if there is one else it returns an empty String.
	 */
	public static String getExtensionOnly(String fileName) {
		int index = fileName.lastIndexOf('.');
		// A trailing dot, as in "name.", gives "".
		if (index == -1 || index == (fileName.length()-1))
			return "";
		return fileName.substring(index+1);
	}


	/**
	 * Returns the file name if there is one else it returns what is passed in.
	 */
	public static String getFileNameExtensionRemoved(String fileName) {
		int index = fileName.lastIndexOf('.');
		if (index == -1)
			return fileName;
		return fileName.substring(0, index);
	}
  

	public static String getFileNameFromPath(String path) {
		String[] comps = Utility.toArray(path, "/");
		// Backslash is tried only when splitting on "/" gives fewer than two pieces.
		if (comps.length < 2) {
			comps = Utility.toArray(path, "\\");
		}
		
		String name;
		if (comps.length > 0) {
			name = comps[comps.length - 1];
		} else {
			name = path;
		}
		return name;
	}
  
  public static String getComponentsPartialPath(String path) {
	  if (path != null && path.contains(Res.get("ComponentsDir"))) {
		  // The returned path starts at the components folder name. Null is returned when that
		  // name is absent.
		  return path.substring(path.indexOf(Res.get("ComponentsDir")));
	  }
	  else return null;
  }
  
  public static String normalizePath(String path) {
	  // Null or empty input is returned unchanged.
	  if (path != null && path.length() > 0) {
		  if (File.separatorChar == '/') {
			  // We are running in Mac or Linux, return slash paths
			  path = path.replace('\\', File.separatorChar);
		  } else {
			  // We are running in Windows, return back slash paths
			  path = path.replace('/', File.separatorChar);
		  }
	  }
	  return path;
  }

/**
   * Maintains the last 5 files copies of the file. 
 * @param backupFolder folder where file will be copied
   * 
   */
  public static void createBackupOfProjectFile(File projectFile, String backupFolder) {
		File bkFolder = new File(backupFolder);
		if (!bkFolder.exists()) {
			bkFolder.mkdir();
		}
		
		// Rename all files to the next number
		rotateBackupFiles(backupFolder);
		
		if (projectFile.length() < 200) {
			return; // Don't make a copy when the project is so small.
		}
		
		File bkFile = new File(backupFolder, "bk1.sb$");
		if (bkFile.exists()) {
			bkFile.delete();
		}
	
		copyFile(projectFile, bkFile);
	}

/**rotateBackupFiles.
 * The last file is deleted, file 4 is renamed to 5 ... file 1 is renamed to 2.
 * This is done to make room for the current one to be made file 1. This way
 * several backups of the file are available if the user needs to restore.
 * @param backupFolder
 */
public static void rotateBackupFiles(String backupFolder) {
	File bkFolder = new File(backupFolder);
	if (bkFolder.exists()) {
		// Delete the last file
		File b5 = new File(bkFolder,"bk5.sb$");
		if (b5.exists()) {
			b5.delete();
		}

		// Rename 4 to 5, 3 to 4, 2 to 3, and 1 to 2.
		for (int i = 4; i > 0; i--) {
			String f = "bk" + i + ".sb$";
			String newF = "bk" + (i + 1) + ".sb$";

			File tBk = new File(bkFolder, f);
			if (tBk.exists()) {
				long modified = tBk.lastModified();
				// Preserve the last mod date
				tBk.renameTo(new File(bkFolder, newF));
				tBk.setLastModified(modified);
			}
		}
	}
}
	
	  public static void createOpenBackupOfProjectFile(File projectFile, String backupFolder) {
			File bkFolder = new File(backupFolder);
			if (!bkFolder.exists()) {
				bkFolder.mkdir();
			}
			
			if (projectFile.length() < 200) {
				return; // Don't make a copy when the project is so small.
			}
			
			// There is one ".sb_" backup per project base name, and it is replaced on each call.
			File bkFile = new File(backupFolder, getFileNameExtensionRemoved(projectFile.getName()) + ".sb_");
			// The earlier backup is deleted before the writability check, so an unwritable folder
			// ends with no backup at all.
			if (bkFile.exists()) {
				bkFile.delete(); // Remove a prior backup
			}
			// Check to be sure we can write to the folder, if we can then
			// attempt to copy
			if (bkFolder.canWrite()) {
				copyFile(projectFile, bkFile);
			}
		}

	public static boolean copyDirectoryStructure(String fromFolder, String toFolder) throws Exception {
		boolean ret = false;

		// Always returns true, because copy failures are handled inside copyFile rather than
		// thrown.
		copyDirectoryStructureWin(new File(fromFolder), new File(toFolder));
		ret = true;
		
		return ret;
	} 
	
	private static void copyDirectoryStructureWin(File f, File t) {
		if (f.isFile()) {
			FileUtils.copyFile(f, t);
		} else if (f.isDirectory()) {
			t.mkdir();
			File[] c = f.listFiles();
			for (int i = 0; i < c.length; i++) {
				// Skipping the target keeps a destination placed inside the source from being
				// copied into itself without end.
				if (!(c[i].equals(t))) {
					copyDirectoryStructureWin(c[i], new File(t, c[i].getName()));
				}
			}
		}
	}
	
	private static void copyDirectoryStructureMac(File f, File t) throws Exception {
		if (f.isFile()) { 
			String[] command = { "cp", "-p", f.getAbsolutePath(), t.getAbsolutePath() };
	        Process proc = Runtime.getRuntime().exec( command );
			proc.waitFor(); // This is a blocking waiting call.
		} else if (f.isDirectory()) {
			t.mkdir();
			File[] c = f.listFiles();
			for (int i = 0; i < c.length; i++) {
				if (!(c[i].equals(t))) {
					String[] command = { "cp", "-Rp", c[i].getAbsolutePath(), t.getAbsolutePath() };
					Process proc = Runtime.getRuntime().exec( command );
					proc.waitFor(); // This is a blocking waiting call.
				}
			}
		}
	}
	
	  public static boolean deleteDirectoryStructure(File folder) {
		// Only the contents are deleted; the folder itself remains. Subfolders are emptied first
		// because a directory that still has children cannot be deleted.
		if (folder.isFile()) {
			return false;
		} else {
			File[] files = folder.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectoryStructure(files[i]);
				}
				// Actually deleting file or folder after traversing through its sub structure.
				files[i].delete();
			}
		}
		return true;
	}

	/**
	 * Hide the "File Name" label and combobox in the file open dialog.
	 */
	public static void hideFileNameHack(Container container, boolean done) {
		int count = container.getComponentCount();
		Component[] comps = container.getComponents();
		// done is passed by value and never set here. A call with true does nothing, and otherwise
		// every container is searched.
		for (int i = 0; i < count  && !done; i++) {
			if (comps[i] instanceof JLabel) {
				JLabel local = (JLabel) comps[i];
				// Only a label whose text is exactly "File name:" matches.
				if (local.getText().equals("File name:")) {
					local.getLabelFor().setVisible(false);
					local.setVisible(false);
				}
			} else if (comps[i] instanceof Container) {
				hideFileNameHack((Container) comps[i], done);
			}

		}
	}	
	
public static File extractBkupZipFile(File fromFile, File toDir) throws IOException {
	String dir = toDir.getAbsolutePath();
	File projFile = null;
	ZipFile zipFile = new ZipFile(fromFile.getAbsolutePath());
	try {
	Enumeration<? extends ZipEntry> entries = zipFile.entries();
	while (entries.hasMoreElements()) {
		ZipEntry z = entries.nextElement();
		if (!z.isDirectory() && !z.getName().endsWith("\\") && !z.getName().endsWith("/")) {
			InputStream istr = zipFile.getInputStream(z);
			BufferedInputStream bis = new BufferedInputStream(istr);
			String name = z.getName();
			
			// Separators in the entry name are converted to the local style before the target path
			// is built.
			if (File.separatorChar == '/') {
				name = name.replace('\\', '/');
			} else {
				name = name.replace('/', '\\');
			}
			File file = checkZipEntryTarget(toDir, new File(dir, name), z.getName());
			file.getParentFile().mkdirs();
			
			FileOutputStream out = new FileOutputStream(file);
			try {
	        int len = 0;
	        byte[] buf = new byte[1024];
	        // Copying is bounded by the entry's declared size as well as by end of stream.
	        for (int sz = (int) z.getSize(); sz > 0; sz -= len) {
	        	if ((len = bis.read(buf, 0, Math.min(buf.length, sz))) == -1) {
	        		break;
	        	}
	        	out.write(buf, 0, len);
	        }
			} finally {
	        out.close();
			}
			
	        // If several entries end with the project extension, the last one extracted is
	        // returned. Null is returned when there are none.
	        if (file.getName().endsWith(Res.get("project_ext"))) {
	        	projFile = file;
	        }
			continue;
		} 
		// We need to make folders if a zip of an empty folder is encountered.
		// Otherwise there is just 1 file and it will be copied and the folder
		// will be acquired at that time :A Hack!!
		String name = z.getName();
		File file = checkZipEntryTarget(toDir, new File(dir, name), name);
		file.mkdirs();
	}
	} finally {
	zipFile.close(); 

	}

	return projFile;
}

public static long getFileSize(File file) {
	if (file.isFile()) {
		return file.length();
	}
	// the file object is a directory
	File[] files = file.listFiles();
	// Unreadable folders, where listFiles gives null, add 0 to the total.
	long size = 0;
	if (files != null) {
		for (int i = 0; i < files.length; i++) {
			size += getFileSize(files[i]);
		}
	}
	return size;
}

public static void deleteFiles(File file) {
	if (file.isFile()) {
		file.delete();
		return;
	}
	// the file object is a directory, delete all it's contents
	File[] files = file.listFiles();
	if (files != null) {
		for (int i = 0; i < files.length; i++) {
			deleteFiles(files[i]);
		}
	}
}


public static String getTempDir() {
	String usrhome = System.getProperty("user.home");
	// user.home is used only when java.io.tmpdir is not set.
	return System.getProperty("java.io.tmpdir", usrhome);
}

public static File validateImageDir(File file) {
	if (file == null) {
		return getPicturesSpecialFolder();
	} else {
		File f = file;
		// A non-directory is replaced by its parent. A parent that is null or missing falls back
		// to the pictures folder.
		if (!f.isDirectory()) {
			f = f.getParentFile();
			if (f == null || !f.exists()) {
				f = getPicturesSpecialFolder();
			}
		}
		return f;
	}
}

private static File getPicturesSpecialFolder() {
	if (Utility.isMacOS()) {
		return new File(Prefs.getMacSpecialFolder("Pictures"));
 	} 
 	// PC/Windows
	return new File(Prefs.getWindowsSpecialFolder("My Pictures"));
}

public static void zipDirectory(String dir2zip, ZipOutputStream zos, OutputStreamCallback listener, String trimPrefix) throws Throwable {
	File zipDir = new File(dir2zip);
	String[] dirList = zipDir.list();
	for (int i = 0; i < dirList.length; i++) {
		File f = new File(zipDir, dirList[i]);
		if (f.isDirectory()) {
			String filePath = f.getPath();
			zipDirectory(filePath, zos, listener, trimPrefix);

		} else {
			FileInputStream fis = new FileInputStream(f);
			try {
			ZipEntry zipEntry = null;
			if (trimPrefix != null && !trimPrefix.contentEquals("")) {
				// Entry names are made relative to trimPrefix; otherwise the full file path
				// becomes the entry name. Only files get entries, so empty folders are not stored.
				zipEntry = new ZipEntry(FileUtils.relPath(trimPrefix, f.getPath()));
			} else {
				zipEntry = new ZipEntry(f.getPath());
			}
			zos.putNextEntry(zipEntry);
			// Call the listener before reading from the file
			if (!listener.setFile(f)) {
				// The user cancelled
				zos.closeEntry();
				fis.close();
				return;
			}
			ProjectUtils.streamOutToZip(fis, zos, listener);
			zos.closeEntry();
			} finally {
			fis.close();
			}
		}
	}

}

/**
 * Unzip File with progress.  If progressInterface is non-<code>null</code> it will be
 * updated with the progress percent done.
 * 
 */
public static void unzipFile(File zipFile, File outputDir, ProgressDialogInterface progressInterface, int progressDelayPerFile) throws IOException 
{
	logger.debug("checking if output dir exists: " + outputDir.getAbsolutePath());
	if( ! outputDir.exists() ) {
		logger.debug("It does not; creating it...");
		if( ! outputDir.mkdirs() ) {
			throw new IOException("Failed to create zip destination folder: " + outputDir.getAbsolutePath());
		}
		logger.debug("Created output dir");
	}


	ZipFile zip = new ZipFile(zipFile);
	try {
	
	int max = zip.size();
	int count = 0;
	
	if (progressInterface != null) {
		progressInterface.setCurrentValue(count);
		progressInterface.setCurrentMaximum(100);
	}

	for (Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zip.entries(); entries.hasMoreElements(); ) {
		// Sleeps progressDelayPerFile milliseconds before each entry. Interrupts are ignored.
		if (progressDelayPerFile > 0) {
			try {
				Thread.sleep(progressDelayPerFile);
			} catch (InterruptedException e) {
				/* ignore */
			}
		}
		ZipEntry entry = entries.nextElement();
		logger.debug("Got zip entry: " + entry.getName());
		File entryFile = checkZipEntryTarget(outputDir, new File(outputDir, entry.getName()), entry.getName());
		if (entry.isDirectory()) {
			logger.debug("Creating directory: " + entryFile.getAbsolutePath());
			entryFile.mkdirs();
			if (progressInterface != null) {
				// The percentage is taken before count is incremented, e.g. the third counted
				// entry of 8 shows 2 / 8 * 100 = 25. Files that already exist are written but not
				// counted, so the bar can stop short of 100 until the final update.
				int value = (int) (((float)count++ / (float)max)*100f);
				progressInterface.setCurrentValue(value);
			}
		} else {
			if( ! entryFile.exists() ) {
				logger.debug("Creating file: " + entryFile.getAbsolutePath());
				entryFile.getParentFile().mkdirs();
				entryFile.createNewFile(); 
				if (progressInterface != null) {
					int value = (int) (((float)count++ / (float)max)*100f);
					progressInterface.setCurrentValue(value);
				}
			}
			IOException error = null;
			InputStream is = null;
			FileOutputStream os = null;
			try {
				is = zip.getInputStream(entry);
				os = new FileOutputStream(entryFile);
				byte[] buffer = new byte[NUM_BYTES];
				int r;
				while( ( r = is.read(buffer) ) != -1 ) {
					os.write(buffer, 0, r);
				}
			} 
			catch( IOException ioex ) {
				ErrorHandler.logError(ioex);
				error = ioex;
			}
			finally {
				if( is != null )
					is.close();
				if( os != null )
					os.close();
			}
			// The error is rethrown only after both streams are closed in the finally block.
			if( error != null )
				throw error;
		}
	}
	// Always ends at 100, whatever count reached.
	if (progressInterface != null) {
		progressInterface.setCurrentValue(100);
	}
	} finally {
		zip.close();
	}
}

	/**
	 * Returns the target file of a zip entry if it lies within the given base folder.
	 */
	private static File checkZipEntryTarget(File baseDir, File target, String entryName) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The separator is added so that a sibling folder sharing the prefix is rejected, e.g.
		// base "/out" must not accept "/outside/x". Canonical paths resolve ".." and links before
		// the comparison.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// An entry such as "../x" resolves outside the base folder and throws before any file is
		// created. A target equal to the base itself is allowed.
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("Zip entry outside of target folder: " + entryName);
		}
		return target;
	}

    private final static char altSeparatorChar = File.separatorChar == '/' ? '\\' : '/';
    
	public final static String getFullPath(File file) {
    	try {
    		return file.getCanonicalPath();
    	} catch( IOException ioex ) {
    		// Falls back to the absolute path when canonicalization fails.
    		return file.getAbsolutePath();
    	}
    }
    
	public final static String getFullPath(String path) {
    	return getFullPath( new File( path ) );
    }
	
	/**
	 * Get the path relative to a directory. If the path lies outside the directory,
	 * the path is returned unchanged.
	 * 
	 * @param dir  the relative path is calculated from this directory
	 * @param path the relative path is calculated to this file
	 */
	public static String relPath(String dir, String path) {
    	String fullpath = getFullPath(path);
    	String fulldir  = getFullPath(dir);
    	if ( ! fullpath.startsWith( fulldir + File.separatorChar ) ) {
    		return path; // return filename if outside basedir
    	}
    	// For dir "/a/b" and path "/a/b/c/d.txt" this gives "c/d.txt". A path equal to dir, or one
    	// outside it, is returned unchanged.
    	String result = fullpath.substring( fulldir.length() + 1 );
    	// When the inputs used only the other platform's separator, the result is returned in that
    	// style. On Windows, dir "C:/proj" and path "C:/proj/img/x.png" give "img/x.png" rather
    	// than "img\x.png".
    	if (dir.indexOf(File.separatorChar) < 0 && path.indexOf(File.separatorChar) < 0
    			&& (dir.indexOf(altSeparatorChar) >= 0 || path.indexOf(altSeparatorChar) >= 0) 
    	) {
    		return result.replace(File.separatorChar, altSeparatorChar);
    	}
    	return result;
    }
	
	/**
	 * Strip down a path to only show the Shape Paths in the Res file name directories
	 * such as ShapesDir, EmbellishmentsDir and so on.
	 * @returns the stripped down path or if a match is not found then the incoming path is returned
	 */
	public static String stripDownPath(String path) {
		// The extension is removed first. Each "+ 1" skips the separator after the matched folder
		// name, so "<ComponentsDir>/<ShapesDir>/round/star.png" becomes "round/star".
		path = FileUtils.getFileNameExtensionRemoved(path);
		String dirStr = Res.get("ComponentsDir");
		if (path != null && path.contains(dirStr)) {
			int index = path.indexOf(dirStr) + dirStr.length();
			path = path.substring(index + 1);
			dirStr = Res.get("EmbellishmentsDir");
			if (path.startsWith(dirStr)) {
				index = path.indexOf(dirStr) + dirStr.length();
				return path.substring(index + 1);
			}
			dirStr = Res.get("ThemesDir");
			if (path.startsWith(dirStr)) {
				index = path.indexOf(dirStr) + dirStr.length();
				return path.substring(index + 1);
			}
			dirStr = Res.get("ShapesDir");
			if (path.startsWith(dirStr)) {
				index = path.indexOf(dirStr) + dirStr.length();
				return path.substring(index + 1);
			}
			dirStr = Res.get("StampsDir");
			if (path.startsWith(dirStr)) {
				index = path.indexOf(dirStr) + dirStr.length();
				return path.substring(index + 1);
			}
			dirStr = Res.get("BackgroundDir");
			if (path.startsWith(dirStr)) {
				index = path.indexOf(dirStr) + dirStr.length();
				return path.substring(index + 1);
			}
		}
		return path;
	}
	
	/**
	 * Returns a File for the given path. Shortcuts are not resolved.
	 * @param path the path of the file
	 * @return New File instance for the path.
	 */
	public static File checkAndResolveShortcut(String path) {
		File file = new File(path); //no resolve shortcut ability.
		return file;
	}
}
