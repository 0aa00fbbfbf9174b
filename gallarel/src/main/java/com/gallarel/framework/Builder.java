package com.gallarel.framework;

import com.install4j.api.launcher.StartupNotification;
import com.jidesoft.plaf.LookAndFeelFactory;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.SplashScreen;
import com.gallarel.licensing.ProductKey;
import com.gallarel.util.BlendCompositeTypeLoader;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.fuse.ResourceLoader;
import org.jdesktop.fuse.TypeLoaderFactory;
import org.jdesktop.fuse.swing.SwingModule;

/**
 * Application start up:
 * 1. configure logging and load the theme and image resources.
 * 2. pick-up and set the Look and Feel.
 * 3. set the run mode from the installed product key.
 * 4. run the optional pre-init class.
 * 5. show the splash screen, create MainDialog and setVisible(true)
 */

public class Builder {

	public static MainDialog mainDialog;
	private static ProductKey.APP_TYPES runMode;
	public static SplashScreen splash;
	public static int LOG_LEVEL = 0;
	public static final int LEVEL_ERROR = 0;
	public static final int LEVEL_DEBUG = 1;
	public static final String VALUE_ERROR = "ERROR";
	public static final String VALUE_DEBUG = "DEBUG";
	public static final String ARCH_32_MAC = "i386";
	public static final String ARCH_32_WIN = "x86";
	public static final String ARCH_64_MAC = "x86_64";
	public static final String ARCH_64_WIN = "amd64";
	private static File openRequestedFile;

	static Logger logger = Logger.getLogger(Builder.class);

	// Shows text on the splash screen while there is one; a splash that failed to load is null.
	static void setSplashFeedback(String text)
	{
		if (splash != null)
			splash.setFeedbackText(text);
	}

	public Builder()
	{
	}
	/*
	 * Creates the pre-init class (if given) and the main class by name,
	 * then shows the main window.
	 */
	public static void _main(String mainClassName, String appPreInitClassName, String[] args)
	{
		// Only the exact value "ERROR" selects the error configuration; any other value, including
		// "error", turns on debug logging.
		String loggerLevel = System.getProperty("logger.level", VALUE_ERROR);
	    if (loggerLevel.equals(VALUE_ERROR))
	    	configureLogger(LEVEL_ERROR);
	    else
	    	configureLogger(LEVEL_DEBUG);

	    // Theme resources must be loaded before the look and feel lookup below, which reads
	    // common.lafClassName from them. Any failure here is reported and startup goes on.
	    try {
			ResourceInjector.addModule(new SwingModule());
			TypeLoaderFactory.addTypeLoader( new BlendCompositeTypeLoader() );
			ResourceInjector.get().load(Builder.class, new String[] {
					"/com/gallarel/framework/resource/baseTheme.properties" });
			ResourceInjector.get().load(Builder.class, new String[] {
					"/com/gallarel/res/ui.theme" });
			ResourceInjector.get("images").load(
					Builder.class, new String[] { "/com/gallarel/framework/resource/baseImages.properties" });
			ResourceInjector.get("images").load(
					Builder.class, new String[] { "/images/images.properties" });
			UIManager.put("JFileChooser.packageIsTraversable","never");
			ResourceLoader loader = ResourceInjector.get().getLoader();

			// The look and feel class may be left out of the theme resources;
			// in that case the system look and feel of the OS is used.
			String lafClassName = loader.get("common.lafClassName");
			if (lafClassName != null)
			{
				logger.debug("LookAndFeel class: " + lafClassName);
				UIManager.setLookAndFeel(lafClassName);
			}
			else
			{
				logger.debug("Using system look and feel class...");
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				if (Utility.isWindowsOS())
					LookAndFeelFactory.installJideExtension(0);
				else
					LookAndFeelFactory.installJideExtension();
			}
		} catch (Exception e) {
			ErrorHandler.handleError(e);
		}
		
		// a possible user request to open a file
		// is this an arg (for OSX)
		if (args != null && args.length > 0)
		{
			// we're launching from command line with potential argument to open, or OSX double-click
			String ext = FileUtils.getExtension(args[0]);
			// Only the first argument is looked at. It is kept for getOpenRequestedFile() only
			// when it has an extension found in supported.project_ext.
			if (ext.length() > 0 && Res.get("supported.project_ext").contains(ext))
				openRequestedFile = new File(args[0]);
		}

		// set run mode as according to installed product key
		setRunTypeFromProductKey(true);

		// The pre-init class needs a public no-arg constructor and does its work there. A failure
		// is only logged and startup continues.
		if (appPreInitClassName != null)
		{
			try
			{
				Class<?> preInitCallbackClass = Class.forName(appPreInitClassName);
				Constructor<?> defaultConstructor = preInitCallbackClass.getConstructor();
				defaultConstructor.newInstance();
			}
			catch(Exception ex)
			{
				ErrorHandler.logError(ex);
			}
		}

		if (Utility.isWindowsOS())
		{
			// On Windows, later open requests arrive here. Quotes are stripped from the
			// parameters, and the request is held if the main window is not ready yet.
			StartupNotification.registerStartupListener(new StartupNotification.Listener() {
				public void startupPerformed(String parameters) {
					// we're in windows world, this could be a case of being a double clicked file so we need
					// to store it and process that request later
					parameters = parameters.replace("\"","");
					handleOpenFileRequest(new File(parameters));
				}
			});
		}
		
		try
		{
			// A splash screen is always a great thing to get up fast
			splash = SplashScreen.showGifFile(Utility.injectImage("splash"));
			// feedback.steps sets the splash progress maximum, defaulting to 23. A non-numeric
			// value throws and is reported by the handler below.
			String steps = Res.get("feedback.steps");
			if (steps != null)
				splash.setMaxProgress(Integer.parseInt(steps));
			else
				splash.setMaxProgress(23);
			splash.setFeedbackText(Res.get("FB_StartUp"));
		}
		catch (Exception t)
		{
			ErrorHandler.handleError(t);
		}

		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
		}
		setSplashFeedback(Res.get("FB_MainD"));
		try
		{
			// The main class must be a MainDialog with a public no-arg constructor; any failure
			// ends the process with -1.
			Class<?> mainClass = Class.forName(mainClassName);
			Constructor<?> mainConstructor = mainClass.getConstructor();
			mainDialog = (MainDialog)mainConstructor.newInstance();
		}
		catch (Exception ex)
		{
			ErrorHandler.handleError(ex);
			System.exit(-1);
		}
		setSplashFeedback("Opening main window...");
		// The splash is removed and the main frame shown on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (splash != null)
				{
					splash.setVisible(false);
					splash.dispose();
				}
				splash = null;
				mainDialog.getFrame().setVisible(true);
			}
		});
	}

	/**
	 * A basic console setup comes first, so logging works even if the properties file below cannot
	 * be loaded.
	 */
	public static void configureLogger(int level)
	{
		BasicConfigurator.configure();
		Properties loggerConfig = new Properties();
		ClassLoader classLoader = ClassLoader.getSystemClassLoader();
		InputStream is = null;
		try
		{
			if(level == LEVEL_DEBUG)
			{
				is = classLoader.getResourceAsStream(Res.get("file.config.debug"));
				LOG_LEVEL = LEVEL_DEBUG;
			}
			else
			{
				is = classLoader.getResourceAsStream(Res.get("file.config.error"));
				LOG_LEVEL = LEVEL_ERROR;
			}
			// A missing file is reported by the catch below. The console setup stays in place,
			// while LOG_LEVEL has already been changed.
			if (is == null)
			{
				if (level == LEVEL_DEBUG)
					throw new FileNotFoundException("Could not load configuration file: log4j.debug.properties");
				else
					throw new FileNotFoundException("Could not load configuration file: log4j.error.properties");
			}
			// setting this property for log4j.properties
			String logFileName = Res.get("log.file.name");
			// Set before configure() so the properties file can refer to it as ${log.file.name}.
			System.setProperty("log.file.name", logFileName);

			loggerConfig.load(is);
			LogManager.resetConfiguration(); //reset log manager before reconfiguring the property.
			PropertyConfigurator.configure(loggerConfig);
		}
		catch(IOException t)
		{
			ErrorHandler.handleError(t);
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * Files without an extension are ignored. If the main window or its commander is not ready,
	 * the file replaces any earlier pending request. Otherwise it is opened now and the pending
	 * request is cleared. Unlike the startup argument, the extension is not checked against the
	 * supported list.
	 */
	public static void handleOpenFileRequest(File file)
	{
		if (file != null)
		{
			logger.debug("Received request to open file " + file.getAbsolutePath());
			if (FileUtils.getExtension(file.getAbsolutePath()).contentEquals(""))
			{
				logger.debug("This is not a valid project file.");
				return;
			}
			if (mainDialog == null || mainDialog.getCommander() == null)
			{
				// main window not ready yet, keep the request for later
				openRequestedFile = file;
			}
			else
			{
				logger.debug("Calling AppCommander to open project...");
				if (mainDialog.getCommander().openProject(file))
					mainDialog.getProjTree().getJTree().setSelectionRow(1);
				openRequestedFile = null;
			}
		}
		else
		{
			logger.debug("Received request to open file: null");
		}
	}

	public static File getOpenRequestedFile()
	{
		return openRequestedFile;
	}

	public static ProductKey.APP_TYPES getRunMode()
	{
		return runMode;
	}

	/*
	* One place to get the parameter set based on product key runtype
	*/
	public static void setRunTypeFromProductKey(boolean quit)
	{
		// Every call starts from TRIAL; only a valid key found below raises the run mode.
		if (runMode != ProductKey.APP_TYPES.TRIAL)
		{
			logger.info("Setting default run mode to TRIAL");
			runMode = ProductKey.APP_TYPES.TRIAL;
		}

		if (FeatureMap.getInstance().get("NeedsProductKey"))
		{
			String productKey = null;
			ProductKey.APP_TYPES type = null;

			try
			{
				Preferences root = Preferences.systemRoot();
				if (!Utility.isAtLeastLion())
					root.sync();

				if (root.nodeExists("/com/gallarel/" + Res.get("PreferencesNode")))
				{
					Preferences mmNode = root.node("/com/gallarel/" + Res.get("PreferencesNode"));
					productKey = mmNode.get("Key", null);

					if (productKey != null)
					{
						//get keystore as inputstream
						InputStream is = ClassLoader.getSystemResourceAsStream("com/gallarel/security/Keys/keyStore.ks");
						ProductKey.init(is);

						// Only the first character is used as the major version: "3.2" gives 3,
						// and "10.0" would give 1.
						String versionMajor = Res.get("BuilderVersion").substring(0, 1);
						if (ProductKey.isKeyValid(productKey, ProductKey.GALLAREL_APPS.getByValue(Res.get("AppKeyName")),
								Integer.parseInt(versionMajor)))
						{
							type = ProductKey.getType();
						}
					}
				}
			}
			catch (Exception ex)
			{
				// With NoProductKeyTrialMode on, errors here are swallowed and the run stays in
				// TRIAL.
				if (!FeatureMap.getInstance().get("NoProductKeyTrialMode"))
				{
					String msg = MessageFormat.format(Res.get("Builder.productKey.error"), Res.get("AppName"));
					ErrorHandler.handleError(ex, msg, null);

					if (quit)
						// this will terminate the program no error handlers will be called
						// hence an explicit log statement coded above
						System.exit(-1);
				}
			}

			// Also reached after a caught error when the process was not ended, so the no-key
			// dialog may follow the error dialog.
			if (productKey == null || type == null)
			{
				if (!FeatureMap.getInstance().get("NoProductKeyTrialMode"))
				{
					String message = MessageFormat.format(Res.get("Builder.noProductKey"), Res.get("AppName"));
					String title = MessageFormat.format(Res.get("Builder.noProductKey.title"), Res.get("AppName"));
					ErrorHandler.showErrorDialog(null, message, title);

					if (quit)
						System.exit(-1);
				}
			}
			else
			{
				// found a valid product key and no need for trial mode
				logger.info("Found valid product key. Setting run mode extracted from key to " + type.toString());
				runMode = type;
			}


		}
	}
}
