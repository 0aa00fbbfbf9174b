/*
 * Keeps a java.util.Properties table backed by a file in the user's application folder. The file
 * is loaded once at construction, and every change rewrites the whole file. Besides single values,
 * it manages ordered lists of strings stored under key, key.1, key.2 and so on. The list methods
 * compare entries case-insensitively and end a list at its first missing index.
 */
package com.gallarel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PropertiesFile
{
    private Properties properties = new Properties();
	private File filePath;

    public static final String RECENT = "Recent";
	public static final String MAIN_X = "main.x"; 
	public static final String MAIN_Y = "main.y";
	public static final String MAIN_WIDTH = "main.width";
    public static final String MAIN_HEIGHT = "main.height";
    public static final String DIVIDER = "divider";
    public static final String PROJECT = "project";
    public static final String SELECTED = "selected";
	public static final String EXPANDED = "expanded";
	public static final String CURRDIR = "CurrentDir";
	public static final String OPEN_W = "open.w";
	public static final String OPEN_H = "open.h";
	public static final String SOUNDDIR = "SoundDir"; 
	public static final String MOVIEDIR = "MovieDir"; 
	public static final String IMAGEDIR = "ImageDir"; 
	public static final String PORTDIR = "PortraitDir";
	public static final String NEXTUPDATE = "NextUpdate";
	public static final String IMPORTDIR = "ImportDir";
	public static final String IMAGEIMPORTDIR = "ImgImportDir";
	public static final String EXPORTDIR = "ExportDir";
	public static final String NEXTBACKUP = "NextBackup";
	public static final String SHOWPOSITION = "ShowPosition";
	public static final String SHOWTRIMMED = "ShowTrimmed";
	public static final String GRIDSIZE = "GridSize";
	public static final String SHOWGRID = "ShowGrid";
	public static final String SNAPTOGRID = "SnapToGrid";
	public static final String DOSHADOW = "defaultShadows";
	public static final String DOSHADOWALL = "shadowToAll";
	public static final String ALLSECTIONSTRANSITION = "transitionToAll";
	public static final String AUTOCAPTIONS = "autoCaptions";
	public static final String LAST_DIR = "LastDir";
	public static final String TEXT_PORTRAIT_DIR = "TextDir";
	public static final String PORTRAITS_DIR = "PortraitsDir";
    public static final String CACHE_DIR = "CacheDir";
    public static final String USE_CACHE = "UseCache";
    public static final String NO_CROP_ON_FILL = "NoCropOnTemplateFill";
    public static final String FAVORITECOLORS = "FavoriteColors";
    public static final String CANVAS_MAXIMIZED = "CanvasMaximized";
    public static final String SHOWRULER = "ShowRuler";
    public static final String RULERUNITS = "RulerUnits";
    public static final String FILECHOOSERUI = "FileChooserUI";
    public static final String CHANGECHOOSERUI = "ChangeChooserUI";
    public static final String HIDEPHOTOPANEL = "HidePhotoPanel";
    public static final String FAVORITEEMBELLISHMENTS = "favoriteEmbellishments";
    public static final String FAVORITESTAMPS = "favoriteStamps";
    public static final String EMBELLISHMENTSDIR = "embellishmentsDir";
    public static final String BACKGROUNDSDIR = "backgroundsDir";
    public static final String STAMPSDIR = "stampsDir";
    public static final String SHAPESDIR = "shapesDir";
    public static final String LINKFILEDIR = "linkFileDir";
    public static final String TRIMPOPUPMESSAGEKEY = "TrimPopupMessageKey";
    public static final String STOREPOPUPMESSAGEKEY = "StorePopupMessageKey";
    public static final String ONLINESTOREREVISION = "OnlineStoreRevision";
    public static final String PREMIUMCDPRINTKEY = "PremiumCDPrintKey";
    public static final String CONTENTSERVERUNAVAILABLEKEY = "ContentServerUnavailable";
    public static final String STOREUNAVAILABLEKEY = "StoreUnavailable";
    public static final String STOREDATANOTFOUNDKEY = "StoreDataNotFound";
    public static final String PHOTOEXPORTTYPE = "PhotoExportType";
    public static final String EXPORTTEMPLATELOC = "ExportTemplateLoc";
    public static final String SAVEASDIR = "saveAsDir";
    public static final String MOSTRECENTFONTS = "mostRecentFonts";
    public static final String THEMEINFOPOPUPMESSAGEKEY = "ThemeInfoPopupMessageKey";
    public static final String PAGEINFOPOPUPMESSAGEKEY = "PageInfoPopupMessageKey";
    public static final String PAGEVIEWMODE = "PageViewMode";
    public static final String SMALLPHOTOADD = "SmallPhotoAddKey";
    public static final String SHOWTOOLBAR = "ShowToolbar";
    public static final String SHOWGALLERY = "ShowGallery";
    public static final String CONTINUEWITHERRORS = "ContinueWithErrorsKey";
    public static final String NOSPANNERSINGROUPSMESSAGEKEY = "NoSpannedObjectsInGroupKey";
    public static final String EDITTEXTONADD = "EditTextOnAdd";
    public static final int MAXPROPERTYLISTSIZE = 9;
	
	/**
	 * If the file does not exist yet, writeFile creates it holding an empty table. Any other read
	 * error is reported and leaves the table empty, but filePath is still set, so later writes go
	 * to the same file.
	 */
	public PropertiesFile(String file)
	{
		try
		{
			filePath = new File(FileUtils.getUserHomeYBIFolder(), file);
			FileInputStream iStream = new FileInputStream(filePath);			
			properties.load(iStream);
			iStream.close();
		}		
		catch(FileNotFoundException fnfEx)
		{
			writeFile();
		}
		catch (IOException ioEx)
		{
			System.err.println(ioEx.toString());
			ErrorHandler.handleError(ioEx);
		}
	}

	public void setProperty(String key, String value)
	{
		// Null or empty values are ignored, so removeProperty is the only way to clear a key. Each
		// accepted value is written to disk at once.
		if(value == null || value.length() == 0)
			return;
			
		properties.setProperty(key,value);
		writeFile();
	}
	
	public String getProperty(String key)
	{
		return properties.getProperty(key);
	}

	public void removeProperty(String key)
	{
		properties.remove(key);
		writeFile();
	}

	public boolean canWrite()
	{
		return filePath.canWrite();
	}
	
	private void writeFile()
	{
		try
		{
			FileOutputStream oStream = new FileOutputStream(filePath);			
			try
			{
				// The finally block closes the stream even when store fails, and the error is then
				// reported by the catch below.
				properties.store(oStream,null);
			}
			finally
			{
				oStream.close();
			}
		}
		catch (IOException ioEx)
		{
			System.err.println(ioEx.toString());
			ErrorHandler.handleError(ioEx);
		}
	}

	/**
	 * Appends the value at the first free index unless an equal entry (ignoring case) already
	 * exists. For example, with Recent=a and Recent.1=b, adding "c" walks past both entries and
	 * sets Recent.2=c, while adding "B" stops at Recent.1 and writes nothing. This method sets no
	 * length cap.
	 */
	public void addProperty(String key, String value)
	{
		String current = properties.getProperty(key);

		if(current == null)
		{
			setProperty(key, value);
		}
		else
		{
			String newKey = key;
			int i = 1;
			while(current != null && !current.equalsIgnoreCase(value))
			{
				newKey = key+"."+i;
				current = getProperty(newKey);
				i++;
			}
			if(current == null)
				setProperty(newKey, value);
		}
	}

	/**
	 * Puts the value at the head of the list and shifts the older entries down one index each. An
	 * existing copy of the value is absorbed rather than duplicated.
	 */
	public void addProperty_Reorder(String key, String value)
	{
		String current = properties.getProperty(key);

		if(current == null || current.equalsIgnoreCase(value))
		{
			setProperty(key, value);
		}
		else
		{
			addProperty_Reorder(key, current, value, 1);
			setProperty(key, value);
		}
	}

	/**
	 * Stores the value displaced from the previous slot at index i. It stops at an empty slot or
	 * at the slot holding origValue, overwriting that old copy. It recurses before setProperty so
	 * that each slot's current value is read before being replaced. For example, with Recent=a,
	 * Recent.1=b and Recent.2=c, reordering "c" gives Recent.2=b, Recent.1=a and then Recent=c, so
	 * the list reads c, a, b.
	 */
	private void addProperty_Reorder(String key, String value, String origValue, int i)
	{
		// Caps a list at key plus key.1 through key.8, nine entries in all. The value pushed out
		// of key.8 is dropped.
		if(i >= MAXPROPERTYLISTSIZE)
		{
			return;
		}

		String newKey = key+'.'+i;
		String current = getProperty(newKey);

		if(current == null || current.equalsIgnoreCase(origValue))
		{
			setProperty(newKey, value);
		}
		else
		{
			i++;
			addProperty_Reorder(key, current, origValue, i);
			setProperty(newKey, value);
		}
	}

	/**
	 * Collects every entry except matches of item while removing each key in the chain. It then
	 * writes the remaining entries back, packed from key upward, in one file write. For example,
	 * removing "b" from a, b, c leaves Recent=a and Recent.1=c, with Recent.2 gone.
	 */
	public void removePropertyItem(String key, String item)
	{
		String current = getProperty(key);

		if((current == null) || (item == null))
			return;

		int i = 1;
		String newKey = key;

		List<String> list = new ArrayList<String>();
		while(current != null)
		{
			if(!current.equalsIgnoreCase(item))
				list.add(current);

			properties.remove(newKey);
			newKey = key+"."+i++;
			current = getProperty(newKey);
		}

		newKey = key;
		for(i = 0; i < list.size(); i++)
		{
			properties.setProperty(newKey,list.get(i));
			newKey = key+"."+(i+1);
		}
		writeFile();
	}

	/**
	 * Returns the entry that follows currentValue in the list. For example, with a, b, c, passing
	 * "b" returns c, and passing "c" returns null because Recent.3 is absent. An unmatched value
	 * also returns null. A null currentValue returns the head entry.
	 */
	public String getNextProperty(String key, String currentValue)
	{
		String previous = getProperty(key);

		if(previous == null || currentValue == null)
			return previous;

		String newKey = key+".1";
		int i = 2;
		String nextValue = getProperty(newKey);

		while(nextValue != null && !previous.equalsIgnoreCase(currentValue))
		{
			previous = nextValue;
			newKey = key+"."+i;
			nextValue = getProperty(newKey);
			i++;
		}

		return nextValue;
	}

	public void setPropertyArray(String key, String[] vArray)
	{
		// The array needs at least one element, because the first one seeds the builder. Elements
		// are joined with commas.
		StringBuilder joined = new StringBuilder(vArray[0]);
		for(int i = 1; i < vArray.length;i++)
		{
		   joined.append(',');
		   joined.append(vArray[i]);
		}
		setProperty(key, joined.toString());
	}

	public String[] getPropertyArray(String key)
	{
		return Utility.toArray(getProperty(key));
	}

}
