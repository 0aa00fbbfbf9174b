package com.gallarel.util;

 /**
  * User settings kept apart from the preferences: the user's own content folders
  * (User*.Folders and the paths under each), the custom toolbar buttons and the
  * custom colors.
  * Note: This is a singleton class
  */
public class Settings extends PropertiesFile {

	/**
	 * The file is kept beside the preferences file, in the same folder.
	 */
	private static final String SETTINGS_FILE = ".gallarel.settings";

	private static Settings I = null;

	private Settings(String file) {
		super(file);
	}

	/**
	 * The settings file is read on the first call, so it is not touched before a caller needs it.
	 */
	public static synchronized Settings getInstance() {
		if (I == null)
			I = new Settings(SETTINGS_FILE);
		return I;
	}
}
