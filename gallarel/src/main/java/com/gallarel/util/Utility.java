/*
 * Static helpers for a Swing desktop application. A background thread builds the list of usable
 * font family names: it registers bundled font files, filters the system families against per-OS
 * exclusion lists, publishes the result and notifies callbacks queued through getFonts. The fields
 * fontNames and readFontsThread and the callback list are all guarded by the Utility class lock. A
 * static snapshot map captures and restores the control values of a container tree, so
 * recordStateSnapshot must run before applyLastStateSnapshot for the same container. The class
 * also converts Batik gradient paints to and from a "~" and "`" delimited string, counts pages in
 * a project component tree, resolves OS-specific directories, and wraps MessageFormat, resource
 * lookups and preference reads.
 */
package com.gallarel.util;

import com.install4j.api.Util;
import com.install4j.api.windows.WinEnvVars;
import com.lowagie.text.FontFactory;
import com.gallarel.framework.OSXAdapter;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.model.Page;
import com.gallarel.model.ProjectComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.batik.ext.awt.LinearGradientPaint;
import org.apache.batik.ext.awt.MultipleGradientPaint;
import org.apache.batik.ext.awt.RadialGradientPaint;
import org.apache.log4j.Logger;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.fuse.ResourceLoader;
import org.jdesktop.fuse.TypeLoader;
import org.jdesktop.fuse.TypeLoaderFactory;
import org.jdesktop.swingx.JXLabel;

public class Utility
{
	static Logger logger = Logger.getLogger(Utility.class);
	/**
	 * One MessageFormat instance is shared by every call to format(). Because applyPattern changes
	 * it, each use goes through the synchronized format method.
	 */
	private static final MessageFormat MESSAGE_FORMAT = new MessageFormat("");
	/**
	 * Separates the top-level fields of a serialized gradient: type, points, optional radius,
	 * colors, fractions, cycle method and color space.
	 */
	private static final String majorSplit = "~"; // Used in gradients
	/**
	 * Separates the parts within one field, such as the x and y of a point or the entries of the
	 * color and fraction lists.
	 */
	private static final String minorSplit = "`"; // Used in gradients
	/**
	 * Keyed by the container passed to recordStateSnapshot. Each value maps a descendant control
	 * to its captured state, and a new snapshot of the same container replaces the old one.
	 */
	private static final Map<Component, Map<Component, Object>> componentStateSnapshotMap;
	/**
	 * Non-null from the moment getFonts starts a reader thread until that thread publishes its
	 * result. getFonts uses it to avoid starting a second thread and to queue callbacks on the
	 * running one.
	 */
	private static ReadOKFontsArray readFontsThread;
	/**
	 * Null until the reader thread publishes the filtered, sorted family names. It is volatile so
	 * getOKFontsArray sees the published array from any thread without taking the lock.
	 */
	private static volatile String[] fontNames;

	static
	{
		componentStateSnapshotMap = new HashMap<>();
	}

	/**
	 * Background thread that fills fontNames. Callbacks registered before it publishes collect in
	 * fontsCallbackList and are run once, on this thread, after publication.
	 */
	private static class ReadOKFontsArray extends Thread
	{
		private static final String REGISTER_ERR_MSG
			= "Could not register local font: ({0}) Conflicts with same font already in this Graphics Environment.";
		private static final String REGISTER_OK_MSG = "Registered local font: {0}";
		private static final String CREATE_ERR_MSG = "Could not create font from local font file: {0}";
		/**
		 * Touched only under the Utility class lock: getFonts adds to it while synchronized, and
		 * run copies and clears it inside the same lock. A callback therefore can never be added
		 * after the copy and then be missed.
		 */
		private final ArrayList<FontsCallback> fontsCallbackList;

		public ReadOKFontsArray(FontsCallback pCallback)
		{
			this.fontsCallbackList = new ArrayList<>(2);

			// A null callback, as passed by getFonts(), is not stored, so this constructor never
			// puts null into the notify list.
			if (pCallback != null)
			{
				this.fontsCallbackList.add(pCallback);
			}
		}

		public void addFontsCallback(FontsCallback fontsCallback)
		{
			this.fontsCallbackList.add(fontsCallback);
		}

		@Override
		public void run()
		{
			Comparator<String> comparator = new Comparator<String>()
			{
				/**
				 * Put nulls at first sort order. Others post-sort
				 * via compareToIgnoreCase().
				 */
				@Override
				public int compare(String o1, String o2)
				{
					if (o1 == null && o2 == null)
					{
						return 0;
					}
					else if (o1 == null)
					{
						return -1;
					}
					else if (o2 == null)
					{
						return 1;
					}

					return o1.compareToIgnoreCase(o2);
				}

			};
			// First, register any local font files.
			GraphicsEnvironment ge = GraphicsEnvironment
				.getLocalGraphicsEnvironment();
			// Bundled fonts live in a subfolder of the components directory, named by the FontsDir
			// resource.
			File fontsDir = new File(getComponentsDir(), Res.get("FontsDir"));

			if (fontsDir.exists())
			{
				File[] fontNames = fontsDir.listFiles();

				for (File fontName : fontNames)
				{
					Font font = null;

					// On a Mac running Java 1.6 the file goes through getMacFixedFamilyNameFont,
					// so the family name registered here matches the one iText reports. Every
					// other platform loads the file directly.
					if (isMacOS() && System.getProperty("java.version").startsWith("1.6")) // Java 1.6 on Mac
					{
						font = getMacFixedFamilyNameFont(fontName);
					}
					else
					{
						try
						{
							// Every file in the directory is tried as TrueType. A file that fails
							// to parse leaves font null and is logged below instead of stopping
							// the loop.
							font = Font.createFont(Font.TRUETYPE_FONT, fontName);
						}
						catch (FontFormatException ex)
						{
							ErrorHandler.logError(ex);
						}
						catch (IOException ex)
						{
							ErrorHandler.logError(ex);
						}
					}

					if (font != null)
					{
						// registerFont returns false when the environment already holds a font
						// with that name, so the bundled copy is not registered. This is logged
						// and processing moves on to the next file.
						if (ge.registerFont(font) == false)
						{
							logger.error(MessageFormat.format(
								REGISTER_ERR_MSG, font));
						}
						else
						{
							logger.debug(MessageFormat.format(
								REGISTER_OK_MSG, font));
						}
					}
                    else
					{
						logger.error(MessageFormat.format(
							CREATE_ERR_MSG, fontName));
                    }
				}
			}

			// Next add all safe OS fonts.
			String[] names = new String[0];

			try
			{
				// Registration above has to happen first so that bundled families show up in this
				// list.
				names = ge.getAvailableFontFamilyNames();
			}
			catch (Exception e)
			{
				// Fall back to collecting the family names of all fonts
				Font[] fonts = ge.getAllFonts();
				// Families are deduplicated because getAllFonts returns one entry per face; for
				// example, a plain and a bold face of one family both report the same family.
				ArrayList<String> sysV = new ArrayList<>();

				for (Font font : fonts)
				{
					String name = font.getFamily();

					if (!sysV.contains(name))
					{
						sysV.add(name);
					}
				}

				// The empty array serves only as a type token, so toArray returns a new array
				// sized to the list.
				names = sysV.toArray(names);
			}

			// The comparator sorts nulls to the front, where the filter below skips them; the rest
			// are ordered case-insensitively.
			Arrays.sort(names, comparator);

			String[] badFonts;

			// Any OS whose name does not start with "Win" uses the Mac exclusion list.
			if (System.getProperty("os.name").startsWith("Win"))
			{
				// Arrays.binarySearch below requires this comma-separated resource to be listed in
				// natural, case-sensitive sort order; otherwise a listed name may not be found.
				badFonts = toArray(Res.get("BadWinFonts"));
			}
			else
			{
				badFonts = toArray(Res.get("BadMacFonts"));
			}

			final ArrayList<String> v = new ArrayList<>();
			// Do the decode check if fewer than 175 fonts
			boolean decode = names.length < 175;

			for (String name : names)
			{
				// Skips null names, empty names and names whose first character is not a letter or
				// digit, such as a name starting with '.' or '@'.
				if (name == null || name.length() <= 0 ||
					!Character.isLetterOrDigit(name.charAt(0)))
				{
					continue;
				}

				if (Arrays.binarySearch(badFonts, name) < 0) // good font
				{
					// When the decode check is on, a name other than Helvetica whose decoded font
					// reports the Helvetica family is dropped. With 175 or more names this
					// per-name decode is skipped and every non-excluded name is kept.
					if (!decode || name.equals("Helvetica")
						|| !Font.decode(name).getFamily().equals("Helvetica"))
					{
						v.add(name);
					}
				}
			}

			ArrayList<FontsCallback> readyList;

			// Publishing the result, copying the callbacks and clearing readFontsThread all happen
			// in one block under the lock that getFonts holds. A concurrent getFonts call
			// therefore either queues on this thread before the copy, or sees fontNames set and
			// calls back at once.
			synchronized (Utility.class)
			{
				fontNames = v.toArray(new String[0]);
				readyList = new ArrayList<>(this.fontsCallbackList);
				this.fontsCallbackList.clear();
				readFontsThread = null;
			}

			// Callbacks run on this background thread and outside the lock. A callback that
			// touches Swing components has to hand that work to the event thread itself.
			if (readyList.isEmpty() == false)
			{
				for (FontsCallback fontsCallback : readyList)
				{
					fontsCallback.fontsAreReady();
				}
			}
		}
	}

	/**
	 * Loads a TrueType file. If iText reports a different family name for it than AWT does, the
	 * family name stored in the AWT font's internal Font2D object is overwritten through
	 * reflection so both libraries agree. Any failure is logged, and the font is returned as
	 * loaded, or null if loading itself failed.
	 */
	private static Font getMacFixedFamilyNameFont(File fontName)
	{
		Font awtFont = null;

		try
		{
			// The iText family name may differ from the one determined by the JDK
			awtFont = Font.createFont(Font.TRUETYPE_FONT, fontName);
			// Size 1 is enough because only the family name is read from the iText font.
			com.lowagie.text.Font iTextFont = FontFactory.getFont(fontName.getAbsolutePath(), 1f);

			if (awtFont != null && !awtFont.getFamily().equals(iTextFont.getFamilyname()))
			{
				Method getFont2D = awtFont.getClass()
					.getDeclaredMethod("getFont2D"); // NOI18N
				getFont2D.setAccessible(true);

				Object font2D = getFont2D.invoke(awtFont);

				// The familyName field is looked up on the superclass of the Font2D implementation
				// class, so this depends on the JDK's internal class layout. A missing field
				// surfaces as NoSuchFieldException and is logged below.
				Field familyNameField = font2D.getClass().getSuperclass()
					.getDeclaredField("familyName"); // NOI18N
				familyNameField.setAccessible(true);

				familyNameField.set(font2D, iTextFont.getFamilyname());
			}
		}
		catch (FontFormatException ex)
		{
			ErrorHandler.logError(ex);
		}
		catch (IOException ex)
		{
			ErrorHandler.logError(ex);
		}
		catch (NoSuchMethodException ex)
		{
			ErrorHandler.logError(ex);
		}
		catch (SecurityException ex)
		{
			ErrorHandler.logError(ex);
		}
		catch (IllegalAccessException ex)
		{
			ErrorHandler.logError(ex);
		}
		catch (IllegalArgumentException ex)
		{
			ErrorHandler.logError(ex);
		}
		catch (InvocationTargetException ex)
		{
			ErrorHandler.logError(ex);
		}
		catch (NoSuchFieldException ex)
		{
			ErrorHandler.logError(ex);
		}

		return awtFont;
	}

	/**
	 * Starts the background load if it is needed, without asking for notification.
	 */
	public static void getFonts()
	{
		getFonts(null);
	}

	/**
	 * Handles three cases under the class lock. If names are already loaded, the callback runs
	 * immediately on the caller's thread. If no load is in progress, a new one starts carrying the
	 * callback. If a load is running, the callback is queued on it. A second thread is never
	 * started while one is pending.
	 */
	public static synchronized void getFonts(FontsCallback callback)
	{
		if (fontNames == null)
		{
			if (readFontsThread == null)
			{
				readFontsThread = new ReadOKFontsArray(callback);
				readFontsThread.start();
			}
			else if (readFontsThread.isAlive() && callback != null)
			{
				readFontsThread.addFontsCallback(callback);
			}
		}
		else if (callback != null)
		{
			callback.fontsAreReady();
		}
	}

	/**
	 * Returns null until the background load has finished. Callers that need the list should use
	 * getFonts with a callback.
	 */
	public static String[] getOKFontsArray()
	{
		return fontNames;
	}

	private Utility()
	{
	}

	/**
	 * Splits on commas; the two-argument overload describes the null and empty handling.
	 */
	public static String[] toArray(String sequence)
	{
		return toArray(sequence, ",");
	}

	/**
	 * Walks every descendant of container and captures toggle selection, combo index, spinner
	 * value and slider value; other component types are ignored. The result replaces any earlier
	 * snapshot for the same container.
	 */
	public static void recordStateSnapshot(Container container)
	{
		Map<Component, Object> stateMap =
			new HashMap<>();
		Collection<Component> componentCollection = getAllComponents(container);

		for (Component component : componentCollection)
		{
			Object state = null;

			if (component instanceof JToggleButton)
			{
				// States are stored boxed (Boolean, Integer, or the spinner's value object) so
				// that applyLastStateSnapshot can unbox each one by component type.
				state = ((JToggleButton)component).isSelected();
			}
			else if (component instanceof JComboBox)
			{
				state = ((JComboBox)component).getSelectedIndex();
			}
			else if (component instanceof JSpinner)
			{
				state = ((JSpinner)component).getValue();
			}
			else if (component instanceof JSlider)
			{
				state = ((JSlider)component).getValue();
			}

			if (state != null)
			{
				stateMap.put(component, state);
			}
		}

		componentStateSnapshotMap.put(container, stateMap);
	}

	/**
	 * Writes the string using the platform default charset. If the file cannot be opened, the
	 * parent directories are created and the write is retried once through recursion. On that
	 * retry mkdirs returns false because the directories now exist, so a second failure returns
	 * false instead of looping.
	 */
	public static boolean saveStringAsFile(String sstring, String fileName)
	{
		try
		{
			try (FileOutputStream fileoutputstream = new FileOutputStream(fileName);
				java.io.Writer writer = new OutputStreamWriter(fileoutputstream))
			{
				writer.write(sstring);
				return true;
			}
		}
		catch (FileNotFoundException fileNotFoundException)
		{
			// The parent directories may not exist, so create them and try
			// one more time
			File gallaRelFile = new File(fileName);
			File parentFiles = gallaRelFile.getParentFile();

			// A bare file name with no parent, or a failed directory creation, ends the attempt.
			if (parentFiles == null || !parentFiles.mkdirs())
			{
				fileNotFoundException.printStackTrace(System.out);
				return false;
			}

			return saveStringAsFile(sstring, fileName);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace(System.out);
			return false;
		}
	}

	/**
	 * Restores the values captured by the last recordStateSnapshot for this container, which must
	 * already have been called. Toggle buttons change through doClick, and only when their state
	 * differs, so their action listeners fire. The other controls are set directly.
	 */
	public static void applyLastStateSnapshot(Container container)
	{
		Map<Component, Object> stateMap = componentStateSnapshotMap.get(container);

		for (Component component : stateMap.keySet())
		{
			final Object state = stateMap.get(component);

			if (component instanceof JToggleButton)
			{
				JToggleButton toggleButton = (JToggleButton)component;
				boolean bState = (Boolean)state;

				if (toggleButton.isSelected() != bState)
				{
					toggleButton.doClick();
				}
			}
			else if (component instanceof JComboBox)
			{
				((JComboBox)component).setSelectedIndex((int)(Integer)state);
			}
			else if (component instanceof JSpinner)
			{
				((JSpinner)component).setValue(state);
			}
			else if (component instanceof JSlider)
			{
				((JSlider)component).setValue(((Integer)state).intValue());
			}
		}
	}

	/**
	 * Returns every descendant of container, not container itself, in depth-first pre-order: each
	 * child is added before that child's own children.
	 */
	private static Collection<Component> getAllComponents(Container container)
	{
		Collection<Component> componentCollection =
			new ArrayList<>();
		Component[] components = container.getComponents();

		for (Component component : components)
		{
			componentCollection.add(component);

			if (component instanceof Container)
			{
				componentCollection.addAll(getAllComponents((Container)component));
			}
		}

		return componentCollection;
	}

	/**
	 * StringTokenizer treats each character of token as a delimiter and skips empty tokens, so
	 * "a,,b" gives [a, b] and an empty string gives an empty array. Tokens are not trimmed: "a, b"
	 * gives "a" and " b".
	 */
	public static String[] toArray(String sequence, String token)
	{
		if (sequence == null)
		{
			return null;
		}

		StringTokenizer st = new StringTokenizer(sequence, token);
		final int n = st.countTokens();
		final String[] tokens = new String[n];
        
		for (int i = 0; i < n; i++)
		{
			tokens[i] = st.nextToken();
		}

		return tokens;
	}

	/**
	 * Returns a text String formatted with args (String or numeric Objects).
	 *
	 * @param pattern Example: "Use {0} code {1}".
	 * @param args Example: "latest", "shelf"
	 * @return format:  Use latest code shelf
	 */
	public static synchronized String format(String pattern, Object... args)
	{
		// Synchronized because the shared MessageFormat gets a new pattern on each call.
		// Apostrophes in pattern act as MessageFormat quote characters.
		MESSAGE_FORMAT.applyPattern(pattern);
		return MESSAGE_FORMAT.format(args);
	}

	/**
	 * Runs r on the event thread and waits for it; a failure is logged. Not for the event
	 * thread itself.
	 */
	public static void runOnEdt(Runnable r)
	{
		try
		{
			// On the event thread itself invokeAndWait throws an Error, which this catch of
			// Exception does not intercept. An exception thrown by r arrives wrapped in
			// InvocationTargetException and is only logged.
			SwingUtilities.invokeAndWait(r);
		}
		catch (Exception e)
		{
			ErrorHandler.logError(e);
		}
	}

	/**
	 * Returns a value from a resource-keyed String and specified args.
	 *
	 * @param patternKey Example: "doclet.Option_conflict"
	 * @param args Example: "ImageEditor.UndoEdit", "BadWinFonts"
	 * @return The resource pattern formatted with args
	 */
	public static String formatRes(String patternKey, Object... args)
	{
		return format(Res.get(patternKey), args);
	}

	/**
	 * A variant of formatRes() where only Strings or values from plain keys get
	 * substituted. Arguments are automatically resolved through the Res
	 * lookup.
	 *
	 * @param patternKey Example: "doclet.Option_conflict"
	 * @param args Example: "ImageEditor.UndoEdit", "BadWinFonts"
	 * @return The resource pattern formatted with the resolved args
	 */
	public static String formatResAll(String patternKey, String... args)
	{
		// Each argument is treated as a resource key and replaced by its value before formatting;
		// for example, the argument "A.key" is formatted as Res.get("A.key").
		List<String> argList = new ArrayList<>(args.length);

		for (String param : args)
		{
			argList.add(Res.get(param));
		}

		// toArray gives an Object[], which is passed as the varargs array itself, so each resolved
		// value fills its own placeholder.
		return formatRes(patternKey, argList.toArray());
	}

	/**
	 * Formats main with a single argument.
	 *
	 * @param main The MessageFormat pattern
	 * @param sub0 Value substituted for {0}
	 *
	 * @return The formatted String.
	 */
	public static String buildString(String main, String sub0)
	{
		return format(main, sub0);
	}

	/**
	 * Formats main with two arguments.
	 *
	 * @param main The MessageFormat pattern
	 * @param sub0 Value substituted for {0}
	 * @param sub1 Value substituted for {1}
	 *
	 * @return The formatted String.
	 */
	public static String buildString(String main, String sub0, String sub1)
	{
		return format(main, sub0, sub1);
	}

	/**
	 * Counts Page nodes at any depth below p. Non-Page nodes are descended into but not counted,
	 * and p itself is never counted.
	 */
	public static int countPages(ProjectComponent p)
	{
		int count = 0;

		for (ProjectComponent pc : p.subComponents)
		{
			if (pc instanceof Page)
			{
				count++;
			}
			else
			{
				count += countPages(pc);
			}
		}

		return count;
	}

	/**
	 * Counts every descendant of p. Page nodes are counted but not descended into, so anything
	 * under a Page is ignored.
	 */
	public static int countProjectComponents(ProjectComponent p)
	{
		int count = 0;

		for (ProjectComponent pc : p.subComponents)
		{
			count++;

			if (pc instanceof Page == false)
			{
				count += countProjectComponents(pc);
			}
		}

		return count;
	}

	/**
	 * Counts p, plus every enabled Page and enabled non-Page node reachable through enabled
	 * non-Page nodes; a disabled node hides its whole subtree. Each enabled non-Page child adds
	 * its own 1 through the recursion. Example: p holding one enabled folder with two enabled
	 * pages gives 1 + (1 + 2) = 4.
	 */
	public static int countEnabledComponents(ProjectComponent p)
	{
		int count = 1; // add one for the parent

		for (ProjectComponent pc : p.subComponents)
		{
			if (pc.isEnabled())
			{
				if (pc instanceof Page)
				{
					count++;
				}
				else
				{
					count += countEnabledComponents(pc);
				}
			}
		}

		return count;
	}

	/**
	 * Child containers are made unfocusable by the recursive call and other components directly.
	 * Every JComponent is a Container, so Swing children take the recursive branch.
	 */
	public static void disableContainerFocus(Container container)
	{
		container.setFocusable(false);
		Component[] components = container.getComponents();

		for (Component component : components)
		{
			if (component instanceof Container)
			{
				disableContainerFocus((Container)component);
			}
			else
			{
				component.setFocusable(false);
			}
		}
	}

	/**
	 * Keeps java.library.path up to and including the first ".app", then the part after the last
	 * '/'. For example, "/Applications/Foo.app/Contents/MacOS" gives "Foo.app". Returns null when
	 * ".app" is absent or sits at index 0.
	 */
	public static String getMacAppName()
	{
		// Calculate the name of the App from the java.library.path
		final String libPath = "java.library.path";
		String path = System.getProperty(libPath);

		if (path.indexOf(".app") > 0)
		{
			final String difference = ".app";
			int appIndex = path.indexOf(difference);
			path = path.substring(0, appIndex + difference.length());
			appIndex = path.lastIndexOf('/');
			path = path.substring(appIndex + 1);
		}
		else
		{
			path = null;
		}

		return path;
	}

	/**
	 * Depth-first search for the first Page whose id property equals id. Non-Page children are
	 * searched recursively, and their result is returned only when it is non-null; null is
	 * returned if nothing matches.
	 */
	public static ProjectComponent getPageFromID(ProjectComponent node, String id)
	{
		for (ProjectComponent child : node.getSubComponents())
		{
			if (child instanceof Page)
			{
				String pageID = child.getPropertyValue("id");

				if (pageID != null && pageID.equals(id))
				{
					return child;
				}
			}
			else
			{
				child = getPageFromID(child, id);

				if (child != null)
				{
					return child;
				}
			}
		}

		return null;
	}

	/**
	 * Determine whether we are running under Microsoft Windows or not.
	 */
	public static boolean isWindowsOS()
	{
		return Util.isWindows();
	}

	/**
	 * Gives the same result as isAtLeastWindowsVista, since both delegate to the same install4j
	 * check, so it is also true on later Windows versions.
	 */
	public static boolean isWindowsVista()
	{
		return Util.isAtLeastWindowsVista();
	}

	public static boolean isAtLeastWindowsVista()
	{
		return Util.isAtLeastWindowsVista();
	}

	/**
	 * Determine whether OS is a version of 10.7 Lion or better.
	 */
	public static boolean isAtLeastLion()
	{
		// Reads os.version as major.minor. For example, "10.6.8" gives 10 and 6 and fails the
		// test, while "11.2" passes through major > 10.
		boolean isAtLeastLion = false;

		if (Util.isMacOS())
		{
			// Mac OS 10.7 (Lion) or better
			String v = System.getProperty("os.version");
			String[] split = v.split("\\.");
			final int major = Integer.parseInt(split[0]);
			final int minor = Integer.parseInt(split[1]);

			if (major > 10 || (major == 10 && minor >= 7))
			{
				isAtLeastLion = true;
			}
		}

		return isAtLeastLion;
	}

	/**
	 * Determine whether OS is a Macintosh
	 */
	public static boolean isMacOS()
	{
		boolean isMac = false;

		if (System.getProperty("os.name").startsWith("Mac"))
		{
			isMac = true;
		}

		return isMac;
	}

	/**
	 * Missing minor or bugfix parts count as 0. Example: os.version "10.7" checked against (10, 7,
	 * 1) compares bugfix 0 >= 1 and returns false; checked against (10, 6, 5) it returns true
	 * through minor 7 > 6.
	 */
	public static boolean isAtLeastOSVersion(int major, int minor, int bugfix)
	{
		String osVersion;
		osVersion = System.getProperty("os.version");
		StringTokenizer tokens = new StringTokenizer(osVersion, ".");
		int majorOS = Integer.parseInt(tokens.nextToken());
		int minorOS = 0;

		if (tokens.hasMoreTokens())
		{
			minorOS = Integer.parseInt(tokens.nextToken());
		}

		int bugFixOS = 0;

		if (tokens.hasMoreTokens())
		{
			bugFixOS = Integer.parseInt(tokens.nextToken());
		}

		return majorOS > major
			|| (majorOS == major && minorOS > minor)
			|| (majorOS == major && minorOS == minor && bugFixOS >= bugfix);
	}

	/**
	 * Reports initialization only when the LoadQT feature is on; otherwise it returns false
	 * without reading the initialization flag.
	 */
	public static boolean isQuickTimeInstalled()
	{
		boolean qt = false;

		if (FeatureMap.getInstance().get("LoadQT"))
		{
			qt = InitQuicktime.qtInitialized;
		}

		return qt;
	}

	/**
	 * @param components an array of objects derived from JComponent
	 */
	public static void equalSizes(JComponent[] components)
	{
		// calculate the maximum size (height and width) for all components
		int width = 0;
		int height = 0;

		for (JComponent component : components)
		{
			Dimension d = component.getPreferredSize();
			width = Math.max(width, d.width);
			height = Math.max(height, d.height);
		}

		// now iterate again and set the properties
		Dimension dimension = new Dimension(width, height);

		for (JComponent component : components)
		{
			component.setPreferredSize(dimension);
		}
	}

	/**
	 * Compares the installed look and feel's class name with the platform default's, so a subclass
	 * of the system look and feel does not count as the system one.
	 */
	public static boolean isSystemLookAndFeel()
	{
		LookAndFeel laf = UIManager.getLookAndFeel();

		return laf.getClass().getName()
			.contentEquals(UIManager.getSystemLookAndFeelClassName());
	}

	/**
	 * On Windows the folder comes from the toolsDir resource, with "../bin" used if that lookup
	 * throws. Elsewhere it is Contents/Resources inside the app bundle named from
	 * java.library.path or, failing that, AppName plus ".app", relative to the working directory.
	 */
	public static File getToolsDir()
	{
		File toolsDir;

		if (isWindowsOS())
		{
			try
			{
				toolsDir = new File(Res.get("toolsDir"));
			}
			catch (Throwable t)
			{
				toolsDir = new File("../bin");
			}
		}
		else
		{
			String m = getMacAppName();

			if (m == null)
			{
				m = Res.get("AppName") + ".app";
			}

			toolsDir = new File(m + "/Contents/Resources");
		}

		return toolsDir;
	}

	/**
	 * Each name is compared with a node's toString, starting at the root, so names[0] must match
	 * the root's text.
	 */
	public static TreePath findTreePathByName(JTree tree, String[] names)
	{
		TreeNode root = (TreeNode)tree.getModel().getRoot();

		return findTreePath(tree, new TreePath(root), names, 0, true);
	}

	/**
	 * Nodes are compared with equals against the tree nodes themselves, root first.
	 */
	public static TreePath findTreePathByNodes(JTree tree, Object[] nodes)
	{
		TreeNode root = (TreeNode)tree.getModel().getRoot();

		return findTreePath(tree, new TreePath(root), nodes, 0, false);
	}

	/**
	 * Matches nodes[depth] against the last node of parent. On a match it returns parent if this
	 * is the last entry, otherwise it tries each child at depth + 1 and returns the first complete
	 * match. nodes must be non-empty.
	 */
	private static TreePath findTreePath(JTree tree, TreePath parent,
		Object[] nodes, int depth, boolean byName)
	{
		TreeNode node = (TreeNode)parent.getLastPathComponent();
		Object o = node;

		// If by name, convert node to a string.
		if (byName)
		{
			o = o.toString();
		}

		// If equal, go down the branch.
		if (o.equals(nodes[depth]))
		{
			// If at end, return match.
			if (depth == nodes.length - 1)
			{
				return parent;
			}

			// Traverse children.
			if (node.getChildCount() >= 0)
			{
				for (Enumeration<?> e = node.children(); e.hasMoreElements();)
				{
					TreeNode n = (TreeNode)e.nextElement();
					TreePath path = parent.pathByAddingChild(n);
					TreePath result = findTreePath(tree, path, nodes, depth + 1,
						byName);

					// Found a match
					if (result != null)
					{
						return result;
					}
				}
			}
		}

		// No match at this branch.
		return null;
	}

	/**
	 * Looks up the raw string for key in the "images" resource bundle and converts it with Fuse's
	 * ImageIcon type loader. Lookup and conversion errors propagate to the caller.
	 */
	public static ImageIcon injectIcon(String key) throws Exception
	{
		ResourceInjector resourceInjector = ResourceInjector.get(
			"images");
		ResourceLoader resource = resourceInjector.getLoader();
		final String value = resource.get(key);
		TypeLoader<ImageIcon> loader = TypeLoaderFactory
			.getLoaderForType(ImageIcon.class);
		ImageIcon icon = loader.loadType(key, value, ImageIcon.class, null);

		return icon;
	}

	/**
	 * Same lookup as injectIcon, but the string is converted by the BufferedImage type loader.
	 */
	public static BufferedImage injectImage(String key) throws Exception
	{
		ResourceInjector resourceInjector = ResourceInjector.get(
			"images");
		ResourceLoader resource = resourceInjector.getLoader();
		final String value = resource.get(key);
		TypeLoader<BufferedImage> loader = TypeLoaderFactory
			.getLoaderForType(BufferedImage.class);
		BufferedImage image = loader.loadType(key, value, BufferedImage.class,
			null);

		return image;
	}

	/**
	 * Simple utility to get a Resource String value by its key in a bundle.
	 *
	 * @param key The key of the requested resource value
	 * @param loaderName The bundle name of the resource or get default bundle if null
	 * @return The corresponding String value for key and bundle
	 */
	public static String getInjectedResourceValue(String key, String loaderName)
	{
		ResourceLoader loader = loaderName != null
			? ResourceInjector.get(loaderName).getLoader()
			: ResourceInjector.get().getLoader();

		return loader.get(key);
	}

	/**
	 * Rescales a gradient defined in preview coordinates to fit rect. Each point is divided by the
	 * preview size to get a fraction, then multiplied by rect's size and offset by its origin.
	 * Example: linear start point (65, 0) with rect (10, 20, 260, 274) becomes (10 + 260 * 0.5, 20
	 * + 0) = (140, 20). Any other Paint is returned unchanged.
	 */
	public static Paint proportionateGradient(Paint inPaint, Rectangle rect)
	{
		if (inPaint instanceof MultipleGradientPaint)
		{
			// Gradient points are relative to a preview area of this size
			int previewWidth = 130;
			int previewHeight = 137;
			int x = (int)rect.getX();
			int y = (int)rect.getY();
			int width = (int)rect.getWidth();
			int height = (int)rect.getHeight();

			if (inPaint instanceof LinearGradientPaint)
			{
				LinearGradientPaint lgp = (LinearGradientPaint)inPaint;
				double startXPct = lgp.getStartPoint().getX() / previewWidth;
				double startYPct = lgp.getStartPoint().getY() / previewHeight;
				double endXPct = lgp.getEndPoint().getX() / previewWidth;
				double endYPct = lgp.getEndPoint().getY() / previewHeight;
                
				Point2D.Double newStartPoint = new Point2D.Double(
					width * startXPct + x, height * startYPct + y);
				Point2D.Double newEndPoint = new Point2D.Double(
					width * endXPct + x, height * endYPct + y);

                
                LinearGradientPaint newLGP = new LinearGradientPaint(newStartPoint, newEndPoint, 
                    lgp.getFractions(), lgp.getColors(), lgp.getCycleMethod(), lgp.getColorSpace()); 					
				return newLGP;
			}
			else if (inPaint instanceof RadialGradientPaint)
			{
				RadialGradientPaint rgp = (RadialGradientPaint)inPaint;
				double centerXPct = rgp.getCenterPoint().getX() / previewWidth;
				double centerYPct = rgp.getCenterPoint().getY() / previewHeight;
				// The radius is scaled vertically only: the point one radius below the center is
				// scaled by height, and the radius is taken from the scaled points. Example:
				// center y 50 and radius 20 in a rect 274 high at y 0 give center 100 and edge
				// 140, so the radius is 40.
				double radiusPct = (rgp.getCenterPoint().getY() + rgp.getRadius()) / previewHeight;

				Point2D.Double circleCenter = new Point2D.Double(
					width * centerXPct + x, height * centerYPct + y);
				// The int cast truncates, and the next line raises a non-positive result to 1. The
				// focus is set to the new center, so an off-center focus in the input is not kept.
				int circleRadius = (int)((height * radiusPct + y) - circleCenter.y);
                if (circleRadius <= 0) circleRadius = 1;
                RadialGradientPaint newRGP = new RadialGradientPaint(circleCenter, 
                        circleRadius, circleCenter, rgp.getFractions(), 
                        rgp.getColors(), rgp.getCycleMethod(), 
                        rgp.getColorSpace());
                
                return newRGP;
			}
		}

		return inPaint;
	}

	/**
	 * Produces type~points~[radius~]colors~fractions~cycle~colorspace, with each color written as
	 * its signed ARGB int. Example: a two-stop linear gradient from (0,0) to (50,50) gives
	 * "linearGradient~0.0`0.0~50.0`50.0~" followed by the two colors, "~0.0`1.0~NO_CYCLE~SRGB".
	 */
	public static String gradientToString(MultipleGradientPaint mgp)
	{
		StringBuilder sb = new StringBuilder();
        
        Paint p = mgp;
		// A gradient that is neither subtype gets no type or point fields, so stringToGradient
		// falls back to its default for that string.
		if (p instanceof LinearGradientPaint)
		{
			sb.append("linearGradient");
			sb.append(majorSplit);
			sb.append(pointToString(((LinearGradientPaint)p).getStartPoint()));
			sb.append(majorSplit);
            sb.append(pointToString(((LinearGradientPaint)p).getEndPoint()));
			sb.append(majorSplit);
		}
		else if (p instanceof RadialGradientPaint)
		{
			sb.append("radialGradient");
			sb.append(majorSplit);
            sb.append(pointToString(((RadialGradientPaint)p).getCenterPoint()));
			sb.append(majorSplit);
            sb.append(pointToString(((RadialGradientPaint)p).getFocusPoint()));
			sb.append(majorSplit);
			sb.append(String.valueOf(((RadialGradientPaint)p).getRadius()));
			sb.append(majorSplit);
		}		

		sb.append(colorArrayToString(mgp.getColors()));
		sb.append(majorSplit);
		sb.append(fractionsArrayToString(mgp.getFractions()));
		sb.append(majorSplit);
		sb.append(cycleMethodToString(mgp.getCycleMethod()));
		sb.append(majorSplit);
		sb.append(colorSpaceToString(mgp.getColorSpace()));

		return sb.toString().trim();
	}

	/**
	 * Reverses gradientToString by field position in the "~" split: linear reads fields 1 to 6,
	 * and radial reads fields 1 to 7 with the radius at field 3. Any other first field produces
	 * the fixed two-stop default. Missing fields or malformed numbers cause an exception.
	 */
	public static MultipleGradientPaint stringToGradient(String gradDefine)
	{
		if (gradDefine == null)
		{
			return null;
		}

		String[] breakout = gradDefine.split(majorSplit);
        Paint paint;

		if (breakout[0].equalsIgnoreCase("linearGradient"))
		{
			Point2D startPoint = stringToPoint(breakout[1]);
            Point2D endPoint = stringToPoint(breakout[2]);

			Color[] colors = stringToColorArray(breakout[3]);
			float[] floats = stringToFractionsArray(breakout[4]);

			MultipleGradientPaint.CycleMethodEnum cycleMethod = stringToCycleMethod(
				breakout[5]);

			MultipleGradientPaint.ColorSpaceEnum colorSpace = stringToColorSpace(
				breakout[6]);

			paint = new LinearGradientPaint(startPoint,
				endPoint, floats, colors, cycleMethod, colorSpace);
		}
		else if (breakout[0].equalsIgnoreCase("radialGradient"))
		{
			Point2D centerPoint = stringToPoint(breakout[1]);
			Point2D focusPoint = stringToPoint(breakout[2]);
			float radius = Float.parseFloat(breakout[3]);
			Color[] colors = stringToColorArray(breakout[4]);
			float[] floats = stringToFractionsArray(breakout[5]);

			MultipleGradientPaint.CycleMethodEnum cycleMethod = stringToCycleMethod(
				breakout[6]);

			MultipleGradientPaint.ColorSpaceEnum colorSpace = stringToColorSpace(
				breakout[7]);
			// The identity transform is passed so the points are used exactly as stored.
			AffineTransform transform = new AffineTransform();

			paint = new RadialGradientPaint(centerPoint, radius, focusPoint,
				floats, colors, cycleMethod, colorSpace, transform);
		}
		else
		{
			// Default is start green to end orange.
			Point2D startPoint = new Point(0, 0);
            Point2D endPoint = new Point(50, 50);
			float[] floats =
			{
				0.0f, 1.0f
			};
			Color[] colors =
			{
				Color.GREEN, Color.ORANGE
			};

            paint = new LinearGradientPaint(startPoint,
				endPoint, floats, colors);
		}
        
        return (MultipleGradientPaint)paint;
	}

	/**
	 * Compared by identity, so anything other than LINEAR_RGB, null included, is written as SRGB.
	 */
	private static String colorSpaceToString(MultipleGradientPaint.ColorSpaceEnum space)
	{
		String result = "SRGB";

		if (space == MultipleGradientPaint.LINEAR_RGB)
		{
			result = "LINEAR_RGB";
		}

		return result;
	}

	/**
	 * Only "LINEAR_RGB", in any case, selects linear RGB; any other text gives SRGB.
	 */
	private static MultipleGradientPaint.ColorSpaceEnum stringToColorSpace(String space)
	{
		MultipleGradientPaint.ColorSpaceEnum result = MultipleGradientPaint.SRGB;

		if (space.equalsIgnoreCase("LINEAR_RGB"))
		{
			result = MultipleGradientPaint.LINEAR_RGB;
		}

		return result;
	}

	/**
	 * Anything other than REPEAT or REFLECT is written as NO_CYCLE.
	 */
	private static String cycleMethodToString(MultipleGradientPaint.CycleMethodEnum method)
	{
		String result = "NO_CYCLE";

		if (method == MultipleGradientPaint.REPEAT)
		{
			result = "REPEAT";
		}
		else if (method == MultipleGradientPaint.REFLECT)
		{
			result = "REFLECT";
		}

		return result;
	}

	/**
	 * Case-insensitive; unrecognized text falls back to NO_CYCLE.
	 */
	private static MultipleGradientPaint.CycleMethodEnum stringToCycleMethod(String method)
	{
		MultipleGradientPaint.CycleMethodEnum result = MultipleGradientPaint.NO_CYCLE;

		if (method.equalsIgnoreCase("REPEAT"))
		{
			result = MultipleGradientPaint.REPEAT;
		}
		else if (method.equalsIgnoreCase("REFLECT"))
		{
			result = MultipleGradientPaint.REFLECT;
		}

		return result;
	}

	/**
	 * Uses Double's string form; for example, (12.5, 3) gives "12.5`3.0".
	 */
	private static String pointToString(Point2D pt)
	{
		StringBuilder point = new StringBuilder();
		point.append(String.valueOf(pt.getX()));
		point.append(minorSplit);
		point.append(String.valueOf(pt.getY()));

		return point.toString();
	}

	/**
	 * Expects the x`y form written by pointToString; any parts after the second are ignored.
	 */
	private static Point2D.Double stringToPoint(String pt)
	{
		String[] pts = pt.split(minorSplit);
		Point2D.Double point = new Point2D.Double(Double.valueOf(pts[0]),
			Double.valueOf(pts[1]));

		return point;
	}

	private static String fractionsArrayToString(float[] flts)
	{
		StringBuilder floats = new StringBuilder();

		for (int x = 0; x < flts.length; x++)
		{
			if (x > 0)
			{
				floats.append(minorSplit);
			}

			floats.append(String.valueOf(flts[x]));
		}

		return floats.toString();
	}

	/**
	 * Parses each "`"-separated value as a float, keeping the order in which gradientToString
	 * wrote them.
	 */
	private static float[] stringToFractionsArray(String fracs)
	{
		String[] stops = fracs.split(minorSplit);
		float[] fractions = new float[stops.length];

		for (int x = 0; x < stops.length; x++)
		{
			fractions[x] = Float.parseFloat(stops[x]);
		}

		return fractions;
	}

	/**
	 * Each color is written as its ARGB int from getRGB, alpha included, so translucent colors
	 * survive the round trip through stringToColorArray.
	 */
	private static String colorArrayToString(Color[] cols)
	{
		StringBuilder colors = new StringBuilder();

		for (int x = 0; x < cols.length; x++)
		{
			if (x > 0)
			{
				colors.append(minorSplit);
			}

			colors.append(cols[x].getRGB());
		}

		return colors.toString();
	}

	/**
	 * Formats one pattern three ways: as a literal pattern, as a resource key, and as a resource
	 * key whose arguments are also resolved as keys.
	 */
	public static void main(String[] args)
	{
		// Prints sample output of the format methods.
		String pattern = "doclet.Option_conflict";
		String p0 = "ImageEditor.UndoEdit";
		String p1 = "BadWinFonts";
		System.out.println(
			"      format:  " + format(pattern, p0, p1));
		System.out.println(
			"   formatRes:  " + formatRes(pattern, p0, p1));
		System.out.println(
			"formatResAll:  " + formatResAll(pattern, p0, p1));
	}

	private static Color[] stringToColorArray(String strColors)
	{
		String[] arrayColors = strColors.split(minorSplit);
		Color[] colors = new Color[arrayColors.length];

		for (int x = 0; x < arrayColors.length; x++)
		{
			// The true flag makes Color keep the alpha byte written by colorArrayToString.
			colors[x] = new Color(Integer.parseInt(arrayColors[x]), true);
		}

		return colors;
	}

	/**
	 * On a Mac the folder type code depends on the Java version and is resolved through
	 * OSXAdapter.findFolder. It falls back to user.home when the code is -1 or no folder is found.
	 * Elsewhere the value is ALLUSERSPROFILE, with "Application Data" appended on Windows XP.
	 */
	public static String getDataDir()
	{
		String dataDir = null;

		if (isMacOS())
		{
			// Put caches in a different location on MacOS
			int kDocumentsFolderType;
			int[] version = FileUtils.getJavaVersion();

			if (version[0] == 1 && version[1] == 5)
			{
				kDocumentsFolderType = 1667326824;
			}
			else
			{
				kDocumentsFolderType = OSXAdapter.OSTypeToInt("cach");
			}

			if (kDocumentsFolderType != -1)
			{
				dataDir = OSXAdapter.findFolder(kDocumentsFolderType);
			}

			if (dataDir == null)
			{
				dataDir = System.getProperty("user.home", ".");
			}
		}
		else
		{
			// Put Caches in a different location on Windows
			dataDir = WinEnvVars.getenv("ALLUSERSPROFILE");

			if (Util.isWindowsXP())
			{
				dataDir = dataDir
					.concat(File.separator.concat("Application Data"));
			}
		}

		return dataDir;
	}

	public static String getComponentsDir()
	{
		// Returned as stored in the ComponentsDir resource, without resolving it against any base
		// directory.
		String componentsDir;
		componentsDir = Res.get("ComponentsDir");

		return componentsDir;
	}

	/**
	 * The result is base/GallaRelDir/My Memories/ComponentsDir. XP is tested before Vista, and
	 * other systems use user.home. A null base stays null.
	 */
	public static String getWritableComponentsDir()
	{
		String writableDir;
		if (isMacOS())
		{
			int kApplicationSupportFolderType = 1634956656;
			writableDir = OSXAdapter.findFolder(kApplicationSupportFolderType);
		}
		else if (Util.isWindowsXP())
		{
			writableDir = WinEnvVars.getenv("ALLUSERSPROFILE");
		}
		else if (isAtLeastWindowsVista())
		{
			writableDir = WinEnvVars.getenv("PUBLIC");
		}
		else
		{
			writableDir = System.getProperty("user.home", ".");
		}

		if (writableDir != null)
		{
			String componentsDir = Res.get("ComponentsDir");
			String GallaRelDir = Res.get("GallaRelDir");
			writableDir = writableDir.concat(File.separator).concat(GallaRelDir).
				concat(File.separator).concat("My Memories").
				concat(File.separator).concat(componentsDir);
		}

		return writableDir;
	}

	/**
	 * Keeps only code points allowed in XML 1.0 (tab, line feed, carriage return and the listed
	 * ranges) and drops the rest, such as other control characters, lone surrogates, U+FFFE and
	 * U+FFFF. Null or empty input returns an empty string.
	 */
	public static String stripNonValidXMLCharacters(String in)
	{
		if (in == null || "".contentEquals(in))
		{
			return "";
		}

		StringBuilder out = new StringBuilder();
		int len = in.length();
		int current;

		// Advancing by charCount reads a surrogate pair as one code point and appends it whole. An
		// unpaired surrogate comes back from codePointAt as itself and falls outside every
		// accepted range.
		for (int i = 0; i < len; i += Character.charCount(current))
		{
			current = in.codePointAt(i);

			if (current == 0x9 ||
				current == 0xA ||
				current == 0xD ||
				(current >= 0x20 && current <= 0xD7FF) ||
				(current >= 0xE000 && current <= 0xFFFD) ||
				(current >= 0x10000 && current <= 0x10FFFF))
			{
				out.append(Character.toChars(current));
			}
		}

		return out.toString();
	}

	/**
	 * Listen to "graphicsConfiguration" with this to keep a JXLabel wrapping: from Java 11 on,
	 * the label UI drops the label's wrapping view when the label is first shown, so it is made
	 * again then.
	 */
	public static final PropertyChangeListener KEEP_LINE_WRAP = new PropertyChangeListener()
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			// The cast holds only while the listener is registered on JXLabel instances, as
			// getWrappedLabel does.
			JXLabel label = (JXLabel)evt.getSource();
			if (label.isLineWrap())
			{
				// Turning wrapping off and back on forces the label to rebuild its wrapping view.
				// Labels that do not wrap are left untouched.
				label.setLineWrap(false);
				label.setLineWrap(true);
			}
		}
	};

	/**
	 * @return A top-aligned, line-wrapping JXLabel
	 */
	public static JXLabel getWrappedLabel(String msg, int maxLineSpan)
	{
		JXLabel jxLabel = new JXLabel(msg);
		jxLabel.setVerticalAlignment(JXLabel.TOP);
		// Caps the line span the label uses when wrapping msg.
		jxLabel.setMaxLineSpan(maxLineSpan);
		jxLabel.setForegroundPainter(null);
		jxLabel.setLineWrap(true);
		// The listener re-creates the wrapping view whenever the label's graphics configuration
		// changes, which includes the first time it is shown.
		jxLabel.addPropertyChangeListener("graphicsConfiguration", KEEP_LINE_WRAP);

		return jxLabel;
	}

	/**
	 * Utility to get String value of a Preference node key. Looks in the
	 * system preferences under "/com/gallarel/" plus the PreferencesNode
	 * resource.
	 *
	 * @param key The key of the requested resource value
	 * @return The corresponding String value for key & node
	 */
	public static String getJavaPreferenceValue(String key) {
        // Stays null when the node does not exist, the key is absent, or a BackingStoreException
        // is logged.
        String value = null;
		try {
		  Preferences   root;
		  Preferences   node;
        // We want to traverse the entire tree of prefs so we get to root
        root = Preferences.systemRoot();
		  // Sync with the backing store, except on Lion or later.
        if (!isAtLeastLion())
        {
           root.sync();
        }
        // nodeExists is checked first because node() would create the node if it were missing.
        if (root.nodeExists("/com/gallarel/" + Res.get("PreferencesNode"))) {
          node = root.node("/com/gallarel/" + Res.get("PreferencesNode"));
          value = node.get(key, null);
        }

	   } catch (final BackingStoreException ex) {
          ErrorHandler.logError(ex);
	   }

		return value;
	}
}
