/*
 * Holds user preference folders as public string fields, loaded once from a properties file when
 * the class initializes and shared through the single instance from getInstance. The constructor
 * reads each folder key with getProperty and, where it is absent, fills in a platform default: a
 * Mac home subfolder, a Windows special folder from the registry or the file system view, a
 * Desktop path, or a folder under the components directory. Callers change the fields directly,
 * and saveAll copies them back into the properties under the same keys the constructor reads. The
 * static helpers resolve special folders and can also be called on their own.
 */
package com.gallarel.util;

import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.WinEnvVars;
import com.install4j.api.windows.WinRegistry;
import com.gallarel.model.ProjectUtils;

import java.io.File;
import java.util.MissingResourceException;

import javax.swing.filechooser.FileSystemView;

import org.apache.log4j.Logger;

 /**
  * This class represents user preferences. 
  * Note: This is a singleton class
  */
public class Prefs extends PropertiesFile {
	 static Logger logger = Logger.getLogger(Prefs.class);
	
	/**
	 * Created eagerly during class initialization, so any exception thrown by the constructor,
	 * such as a failed resource lookup, surfaces as a failure to initialize Prefs.
	 */
	private final static Prefs I = new Prefs(Res.get("MainPrefsFile"));

	/**
	 * Each field holds a folder path; its property key is written out both in the constructor and
	 * in saveAll, and the two lists must stay in step.
	 */
	public String currDir = null;
	public String soundDir = null;
	public String movieDir = null;
	public String imageDir = null;
	public String importDir = null;
	public String imgImportDir = null;
	public String embellishmentsDir = null;
	public String stampsDir = null;
	public String shapesDir = null;
	public String backgroundsDir = null;
	public String linkFileDir = null;
	public String exportDir = null;
	public String exportTemplates = null;
	public String saveAsDir = null;

	/**
	 * Key names for drop-shadow settings of embellishments, shapes, text and stamps; text has no
	 * blur key, and nothing in this class reads them.
	 */
	public static final String EMBELLSOPACITY = "embellshadowopacity";
	public static final String EMBELLBLUR = "embellshadowblur";
	public static final String EMBELLOFFSETX = "embellshadowoffsetx";
	public static final String EMBELLOFFSETY = "embellshadowoffsety";
	public static final String EMBELLSHADOWCOLOR = "embellshadowcolor";
	
	public static final String SHAPESOPACITY = "shapeshadowopacity";
	public static final String SHAPEBLUR = "shapeshadowblur";
	public static final String SHAPEOFFSETX = "shapeshadowoffsetx";
	public static final String SHAPEOFFSETY = "shapeshadowoffsety";
	public static final String SHAPESHADOWCOLOR = "shapeshadowcolor";

	public static final String TEXTSOPACITY = "textshadowopacity";
	public static final String TEXTOFFSETX = "textoffsetx";
	public static final String TEXTOFFSETY = "textoffsety";
	public static final String TEXTSHADOWCOLOR = "textshadowcolor";
	
	public static final String STAMPSOPACITY = "stampshadowopacity";
	public static final String STAMPBLUR = "stampshadowblur";
	public static final String STAMPOFFSETX = "stampshadowoffsetx";
	public static final String STAMPOFFSETY = "stampshadowoffsety";
	public static final String STAMPSHADOWCOLOR = "stampshadowcolor";
	
	private Prefs(String file) {
		super(file);
		currDir = getProperty("CurrentDir");
		if(currDir == null)
			currDir = ProjectUtils.getDefaultProjectLocation();
		soundDir = getProperty("SoundDir");
		// Without braces the inner if/else is the whole body of the null check, so the platform
		// default applies only when the property is missing.
		if(soundDir == null)
			if(Utility.isMacOS())
				soundDir = getMacSpecialFolder("Music");
			else
				soundDir = getWindowsSpecialFolder("My Music");
		movieDir = getProperty("MovieDir");
		if(movieDir == null)
			if(Utility.isMacOS())
				movieDir = getMacSpecialFolder(Res.get("MacMoviesFolder"));
			else
				movieDir = getWindowsSpecialFolder("My Video");

		imageDir = getProperty("ImageDir");
		// The stored default is a path to a file named picture.jpg inside the pictures folder, not
		// the folder itself.
		if(imageDir == null) {
			File f;
			if(Utility.isMacOS()) {
				String path = getMacSpecialFolder("Pictures");
				f = new File(path, "picture.jpg");
			} else {
				String path = getWindowsSpecialFolder("My Pictures");
				f = new File(path, "picture.jpg");
			}
			imageDir = f.getAbsolutePath();
		}
		
		// importDir and linkFileDir get no default and stay null when their keys are absent;
		// imgImportDir falls back to imageDir.
		importDir = getProperty("ImportDir");
		imgImportDir = getProperty("ImgImportDir");
		if(imgImportDir == null) imgImportDir = imageDir;
		exportDir = getProperty("ExportDir");
		// exportDir defaults to Desktop under user.home, joined with the separator of the detected
		// platform.
		if(exportDir == null)
			if(Utility.isMacOS())
				exportDir = System.getProperty("user.home") + "/Desktop";
			else
				exportDir = System.getProperty("user.home") + "\\Desktop";
		exportTemplates = getProperty("ExportTemplateLoc");
		if(exportTemplates == null)
			exportTemplates = System.getProperty("user.home");
		saveAsDir = getProperty("saveAsDir");
		if(saveAsDir == null)
			saveAsDir = ProjectUtils.getDefaultProjectLocation();

		// Component folders default to components dir, then the category folder name, then a
		// default subfolder, with names from Res. Only the subfolder lookup is guarded: a missing
		// one is logged and left empty, while a missing category name throws out of the
		// constructor.
		embellishmentsDir = getProperty("embellishmentsDir");
		if(embellishmentsDir == null) {
			String eDefaultDir = "";
			try {
				eDefaultDir = Res.get("embellishment.default.dir");
			} catch(MissingResourceException mrex) {
				ErrorHandler.logError(mrex);
			}
			
			File eFile = new File(Utility.getComponentsDir() + File.separator + Res.get("EmbellishmentsDir") + File.separator + eDefaultDir);
			embellishmentsDir = eFile.getAbsolutePath();
		}
		
		backgroundsDir = getProperty("backgroundsDir");
		if(backgroundsDir == null) {
			String bDefaultDir = "";
			try {
				bDefaultDir = Res.get("backgrounds.default.dir");
			} catch(MissingResourceException mrex) {
				ErrorHandler.logError(mrex);
			}
			
			File eFile = new File(Utility.getComponentsDir() + File.separator + Res.get("BackgroundDir") + File.separator + bDefaultDir);
			backgroundsDir = eFile.getAbsolutePath();
		}
		stampsDir = getProperty("stampsDir");
		if(stampsDir == null) {
			String eDefaultDir = "";
			try {
				eDefaultDir = Res.get("stamp.default.dir");
			} catch(MissingResourceException mrex) {
				ErrorHandler.logError(mrex);
			}
			
			File eFile = new File(Utility.getComponentsDir() + File.separator + Res.get("StampsDir") + File.separator + eDefaultDir);
			stampsDir = eFile.getAbsolutePath();
		}
		shapesDir = getProperty("shapesDir");
		if(shapesDir == null) {
			String eDefaultDir = "";
			try {
				eDefaultDir = Res.get("shape.default.dir");
			} catch(MissingResourceException mrex) {
				ErrorHandler.logError(mrex);
			}
			
			File eFile = new File(Utility.getComponentsDir() + File.separator + Res.get("ShapesDir") + File.separator + eDefaultDir);
			shapesDir = eFile.getAbsolutePath();
		}
		linkFileDir = getProperty("linkFileDir");
		
		// The guard skips building the debug strings when debug logging is off.
		if(logger.isDebugEnabled()) {
			logger.debug("currDir = " + currDir);
			logger.debug("imageDir = " + imageDir);
			logger.debug("soundDir = " + soundDir);
			logger.debug("movieDir = " + movieDir);
			logger.debug("importDir = " + importDir);
			logger.debug("imgImportDir = " + imgImportDir);
			logger.debug("embellishmentsDir = " + embellishmentsDir);
			logger.debug("stampsDir = " + stampsDir);
			logger.debug("shapesDir = " + shapesDir);
			logger.debug("backgroundsDir = " + backgroundsDir);
			logger.debug("linkFileDir = " + linkFileDir);
			logger.debug("exportDir = " + exportDir);
			logger.debug("saveAsDir = " + saveAsDir);
		}
	}
	
	public static Prefs getInstance() {
		return I;
	}
	/**
	 * Saves the prefs to the file
	 */
	public void saveAll() {
		// Every field is written under the key the constructor read it from, including fields that
		// still hold constructor defaults.
		setProperty("CurrentDir", currDir);
		setProperty("SoundDir", soundDir);
		setProperty("MovieDir", movieDir);
		setProperty("ImageDir", imageDir);
		setProperty("ImportDir", importDir);
		setProperty("ImgImportDir", imgImportDir);
		setProperty("embellishmentsDir", embellishmentsDir);
		setProperty("stampsDir", stampsDir);
		setProperty("shapesDir", shapesDir);
		setProperty("backgroundsDir", backgroundsDir);
		setProperty("linkFileDir", linkFileDir);
		setProperty("ExportDir", exportDir);
		setProperty("ExportTemplateLoc", exportTemplates);
		setProperty("saveAsDir", saveAsDir);
	}
	/**
	 * Return the windows special folder for the passed in "key" string. <br>
	 * if that fails, attempts to use a default file system view if it is
	 * something like My Music. 
	 * 
	 * @param folder the key like "My Documents"
	 * @return the path of the special folder.
	 */
	public static String getWindowsSpecialFolder(String folder) {
		String value = null;
		String explorerKey = "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\";
		// The User Shell Folders key is tried first, and Shell Folders only when it has no value
		// for the name.
		Object obj = WinRegistry.getValue(RegistryRoot.HKEY_CURRENT_USER, 
				explorerKey + "User Shell Folders", 
				folder);
		if(obj == null)
			obj = WinRegistry.getValue(RegistryRoot.HKEY_CURRENT_USER, 
					explorerKey + "Shell Folders", 
					folder);
		if(obj != null) {
			if(obj instanceof WinRegistry.ExpandString) {
				value = ((WinRegistry.ExpandString)obj).getValue();
				// A leading %VAR% is expanded by hand: for %USERPROFILE%\Music the name between
				// the first character and the last % is looked up with WinEnvVars, and the rest is
				// appended, giving that variable's value followed by \Music.
				if(value.startsWith("%")) {
					String env = value.substring(1, value.lastIndexOf('%'));
					String profile = WinEnvVars.getenv(env);
					value = profile.concat(value.substring(value.lastIndexOf('%') + 1));
				}
			} else if(obj instanceof String)
				value = (String)obj;
		} else {
			// With no registry value, the name is mapped to a folder from the file system view; on
			// Vista a leading "My " is dropped, so "My Music" becomes "Music".
			if(Utility.isWindowsVista() && folder.startsWith("My")) {
				folder = folder.substring(3, folder.length());
			}
			// "Personal" returns the default directory itself.
			if(folder.contentEquals("Personal")) {
				FileSystemView fsv = FileSystemView.getFileSystemView();
				value = fsv.getDefaultDirectory().getAbsolutePath();
				return value;
			}
			// the JFileChooser will give the My Documents directory for "Documents"
			if(folder.endsWith("Video"))
				folder = folder.concat("s");
			FileSystemView fsv = FileSystemView.getFileSystemView();
			File defaultDir = fsv.getDefaultDirectory();
			// Names ending in Video got an s, so "My Video" becomes "Videos" on Vista and "My
			// Videos" otherwise; on Vista the folder sits under the default directory's parent,
			// elsewhere inside the default directory.
			defaultDir = new File(Utility.isWindowsVista() ? defaultDir.getParentFile() : defaultDir, folder);
			value = defaultDir.getAbsolutePath();
		}
		// Logs the possibly shortened folder name, not the one passed in.
		logger.debug("Folder " + folder + " path " + value);
		return value;
	}
	/**
	 * Return the MacOs special folder for the passed in name like "Music", "Pictures", or "Movies".<br>
	 * The folder name is appended to the user's home directory; the folder
	 * is created if it does not exist.
	 * 
	 * @param folder the name of the folder to append to user's home to be returned.
	 * 
	 * @return the complete path to the passed in folder. 
	 */
	public static String getMacSpecialFolder(String folder) {
		String userHome = System.getProperty("user.home"); // this should be something like /Users/<username> on Mac
		File file = new File(userHome, folder);
		// The path is returned whether or not mkdirs succeeds.
		if(!file.exists()) file.mkdirs();
		return file.getAbsolutePath();
	}
}
