/*
 * Starts a book viewer from the command line and shows a splash screen while it loads. _main sets
 * up logging, loads the theme and image resources, and requires a project path. It then starts
 * QuickTime on a worker thread, offers a screen resolution change and an autorun choice, and
 * builds an undecorated frame that fills the screen. It creates the viewer class named by its
 * caller through reflection and stores it in ybi, adds it to the frame, opens the project and
 * gives it focus once the splash closes. A RuntimeViewer instance only carries the injected splash
 * layout settings.
 */
package com.gallarel.framework;

import com.gallarel.framework.ui.SplashScreen;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.RichTextLaunch;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.InitQuicktime;
import com.gallarel.util.QuickTimeUtils;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.fuse.swing.SwingModule;

public class RuntimeViewer {

     /**
     * Static reference to the presentation splash screen
     */
    public static SplashScreen splash;

    /**
     * Static reference to the viewer application.
     * The viewer application instance is instantiated based 
     * upon the name string passed in to _main.
     */
    public static RuntimeInterface ybi; 
    
    /**
     * Static reference to top level window of the viewer application
     */
    public static JFrame frame;
    
    /**
     * Contain the session debug level,
	 * can have the value LEVEL_DEBUG or LEVEL_ERROR.
	 */
	public static int LOG_LEVEL;
    
	/**
     * Constant value that indicates that only error messages are logged.
     */
    public static final int LEVEL_ERROR = 0;
    
    /**
     * Constant value that indicates that debugging messages 
     * will be logged to the log file.
     */
    public static final int LEVEL_DEBUG = 1;
    
    /**
     * Used as arguments to logger.level property
     */
    public static final String VALUE_ERROR = "ERROR";
    /**
     * Any logger.level value other than VALUE_ERROR, not only this one, selects debug logging in
     * _main.
     */
    public static final String VALUE_DEBUG = "DEBUG";
    
    
	/**
	 * From the loaded theme: when true, the splash progress bar is moved to progressBounds.
	 */
	@InjectedResource(key = "runtime.splash.adjust")
	private boolean splashAdjust;
	
	@InjectedResource(key = "runtime.splash.progressBounds")
    private Rectangle progressBounds;
	
    
    /**
     * Injection reads resources that _main loads first, so the instance is created only after
     * those load calls.
     */
    public RuntimeViewer() {
    	ResourceInjector.get().inject(new Object[] { RuntimeViewer.this });
    }

    /**
     * Launch a specific RichText runtime.
     * @param mainClassName the name of the <code>RuntimeInterface</code> class to instantiate
     * @param args the command arguments,
     */
    public static void _main(String mainClassName, String[] args) {
    	/*
    	 * setup loggers
    	 */
		ErrorHandler.setRuntime(true);
		// Defaults to ERROR when the property is absent.
		String loggerLevel = System.getProperty("logger.level", VALUE_ERROR);
        if (loggerLevel.equals(VALUE_ERROR))
        	configureLogger(LEVEL_ERROR);
        else 
        	configureLogger(LEVEL_DEBUG);
        
    	// If any of these steps fails, the failure is only reported and startup goes on with
    	// whatever loaded before it.
    	try {
    		ResourceInjector.addModule(new SwingModule());
			ResourceInjector.get().load(RuntimeViewer.class,
					new String[] { "/com/gallarel/framework/resource/baseTheme.properties"});
			ResourceInjector.get().load(RuntimeViewer.class,
					new String[] { "/com/gallarel/res/ui.theme"});
			ResourceInjector.get("images").load(RuntimeViewer.class,
					new String[] { "/com/gallarel/framework/resource/baseImages.properties"});
			ResourceInjector.get("images").load(RuntimeViewer.class, 
					new String[] {"/images/images.properties"});
	    	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    	}
        catch (Exception e) {
        	ErrorHandler.handleError(e.toString());
        }
        
        // With no project path the viewer shows an error and exits before any window is built.
        if (args.length == 0) {
        	JOptionPane.showMessageDialog(null, Res.get("NoMVProject"),
        			"", JOptionPane.ERROR_MESSAGE);
        	System.exit(-1); 
        }
        
        RuntimeViewer runtimeViewer = new RuntimeViewer();
		
        try {
        	// The splash is required: any failure to load or show it ends the process.
        	Image gifImage = ImageToolKit.loadImage(ClassLoader.getSystemResource("images/book/ViewerSplash.jpg"));
        	splash = SplashScreen.showGifFile(gifImage);
		} catch (Throwable t) {
			ErrorHandler.handleError(t,
					"Error loading splash screen image. The viewer application cannot continue.");
			System.exit(-1);
		}
		
        if (runtimeViewer.splashAdjust)
			splash.setProgressLocation(runtimeViewer.progressBounds);
        
        // Increase the max if you add a progress step
        splash.setMaxProgress(7);
        splash.setFeedbackText(Res.get("FB_P_StartintUp"));
         
		try {
			// to display flash splash
			Thread.sleep(100);
	
		} catch (InterruptedException e) {
		}
		int width = 0;
		int height = 0;
		final String projectFileName;
		// On macOS with two or more arguments, the first two are joined with one space into a
		// single path; any later arguments are ignored.
		if (Utility.isMacOS() && args.length > 1) {
			projectFileName = args[0] + " " + args[1];
		} else {
			projectFileName = args[0];
		}
		
    	// Black, undecorated frame with no layout; its bounds are set to the screen only after the
    	// resolution step.
    	frame = new JFrame();
		frame.getContentPane().setBackground(Color.black);
		frame.setUndecorated(true);
		frame.setLayout(null);
		
		try {
			// A missing window icon is only logged, and startup continues.
			BufferedImage img = ImageToolKit.loadImage(ClassLoader.getSystemResource("images/book/iconforpc.png"), 2, false);
			frame.setIconImage(img);
		} catch (Throwable t) {
			ErrorHandler.logMessage("Unable to load icon for viewer window");
			ErrorHandler.logError(t);
		}
		
        splash.setFeedbackText(Res.get("FB_P_QuickTime"));
        
		// Running QuickTime startup on its own thread bounds the wait: join returns after 60
		// seconds even if startup is still running.
		Thread initQTThread = new Thread(new Runnable() {
			public void run() {
				InitQuicktime.startQuickTime();
			}
		});
		initQTThread.start();
		try {
			initQTThread.join(60 * 1000);
		} catch (InterruptedException e) {
		}

		// Covers both a failed start and one still running at the timeout; in either case an error
		// dialog is shown and the process exits.
		if (!InitQuicktime.qtInitialized) {
			String msg = MessageFormat.format(Res
					.get("ErrorQTInit"), Res.get("AppName"), Res
					.get("AppName"), Res.get("ContactTechSupport"));
			ErrorHandler.showErrorDialog(splash.getParent(), msg, Res
					.get("ErrorQTInitTitle"));
			
			System.exit(-1);
		}
		QuickTimeUtils.initQTMovieSystem();
		
		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		try {
			boolean canDo800x600 = false;
			boolean canDo1024x768 = false;
			splash.setFeedbackText(Res.get("FB_P_Display"));
			DisplayMode[] modes = gd.getDisplayModes();
			// Stops scanning once both sizes have been found.
			for (int i = 0; i < modes.length; i++) {
				if ((canDo800x600 && canDo1024x768))
					break;
				if (modes[i].getWidth() == 800 && modes[i].getHeight() == 600)
					canDo800x600 = true;
				if (modes[i].getWidth() == 1024 && modes[i].getHeight() == 768)
					canDo1024x768 = true;
			}	
			//default to current display setting
			DisplayMode dMode = gd.getDisplayMode();
			// A size matching the current width is not offered: at 800 wide both options are
			// dropped, and at 1024 wide only the 1024x768 one is.
			if (dMode.getWidth() == 800) {
				canDo800x600 = false;
				canDo1024x768 = false;
			} if (dMode.getWidth() == 1024)
				canDo1024x768 = false;

			// Index 0 is always "keep current". Example: at 1024x768 on a screen that supports
			// both sizes, the list is keep plus 800x600, and the dialog preselects the last entry,
			// 800x600.
			Vector<String> v = new Vector<String>();
			String s = Res.get("Screen_DontChange");
			v.add(s);
			if (canDo800x600)
				v.add(Res.get("Screen_FullScreen"));
			if (canDo1024x768)
				v.add(Res.get("Screen_1024x768"));
			// Stays 0 (keep) when only one option exists and no dialog is shown.
			int result = 0;
			if (v.size() > 1) {
				Object[] options = v.toArray();
				result = JOptionPane.showOptionDialog(splash.getParent(), Res.get("ChangeResolutionMsg"), "",
						JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[options.length - 1]);
			}
			// Closing the dialog returns -1, which keeps the default choice.
			if (result >= 0)
				s = v.get(result);
			// The choice is matched by its display text; width and height stay 0 unless a resize
			// option was picked.
			if (s.equals(Res.get("Screen_FullScreen"))) {
				width = 800;
				height = 600;
			} else if (s.equals(Res.get("Screen_1024x768"))) {
				width = 1024;
				height = 768;
			}
			
		} catch (Throwable e) {
			/* default to current resolution */
		}
		
		// Asked while the splash is up; the answer is used only at the end, to start autorun.
		int opt = JOptionPane.showConfirmDialog(splash.getParent(), 
				MessageFormat.format(Res.get("AutoRunAsk"), 
				Res.get("AppName")), "", JOptionPane.YES_NO_OPTION);
		
		splash.setFeedbackText(Res.get("FB_P_Fullscreen"));
    	
		if (width != 0 && height != 0) {
	    	RichTextLaunch.setDisplaySize(width, height);
	    	// Polls until the screen's width no longer exceeds the target. times passes the check
	    	// for the values 1 through 19, so the wait is at most about 1.9 seconds.
	    	int times = 1;
	    	while(gd.getDefaultConfiguration().getBounds().width > width &&
	    			times++ < 20) {
	    		try {
	    			Thread.sleep(100);
	    		} catch (Exception e) {
	    		}
	    	}
			// Centers the splash within the new screen size.
			splash.setLocation((width - splash.getParent().getWidth()) / 2, (height - splash.getParent().getHeight()) / 2);
		}
		
		// The frame covers the default screen at whatever resolution it now has.
		frame.setBounds(gd.getDefaultConfiguration().getBounds());

        frame.setVisible(true);
        splash.getParent().setVisible(true);
        splash.toFront();
        splash.setFeedbackText(Res.get("FB_P_Viewer"));
        try {
        	// The named class needs a public no-argument constructor and must implement
        	// RuntimeInterface and extend JPanel; otherwise the error is reported and the process
        	// exits.
        	Class<?> mainClass = Class.forName(mainClassName);
			Constructor<?> constructor = mainClass.getConstructor();
			RuntimeViewer.ybi = (RuntimeInterface)constructor.newInstance();
    	    
    		frame.add((JPanel) ybi);

        } catch (Exception ex) {
        	ErrorHandler.handleError(ex);
        	System.exit(-1);
        }
        splash.setFeedbackText(Res.get("FB_P_Opening"));

			// If the project does not open, the splash is disposed and the viewer is told to
			// close.
			if (!ybi.openProject(projectFileName)) {
	        	splash.setVisible(false);
				splash.dispose();
				splash = null;
	        	ybi.close();
	        }
	
			// Project name, title and year are written on the splash 15 pixels apart, and the
			// splash stays up for one more second.
			String text = ybi.getProject().getPropertyValue("projectname");
			splash.setTextDisplay(text, 30, 130);
			text = ybi.getProject().getPropertyValue("title");
			splash.setTextDisplay(text, 30, 145);
			text = ybi.getProject().getPropertyValue("year");
			splash.setTextDisplay(text, 30, 160);
			splash.setFeedbackText(Res.get("FB_P_Finishing"));
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			ybi.centerScreen();
	        splash.setVisible(false);
			splash.dispose();
			splash = null;
			   
	        ( (JPanel)ybi).setFocusable(true);
	        ( (JPanel)ybi).requestFocus(false);
	        // The book viewer asks for focus last, so it ends up with focus rather than the panel.
	        ybi.getBookViewer().setFocusable(true);
	        ybi.getBookViewer().requestFocus();  

			// Autorun starts only if the user answered yes to the earlier question.
			if (opt == JOptionPane.YES_OPTION) {
				ybi.getBookViewer().startAutorun();
			}
		}
	
	/**
	 * Configures the logger.
	 */
	public static void configureLogger(int level) {
		// The config resource name comes from Res by level. LOG_LEVEL is set before loading, so it
		// holds the requested level even if loading fails.
		Properties loggerConfig = new Properties();
		ClassLoader classLoader = ClassLoader.getSystemClassLoader();
		 
		try {
			InputStream in = null;
			if (level == LEVEL_DEBUG) {
				in = classLoader.
					getResourceAsStream(Res.get("file.config.debug"));
				LOG_LEVEL = LEVEL_DEBUG;
			} else {
				in = classLoader.
					getResourceAsStream(Res.get("file.config.error"));
				LOG_LEVEL = LEVEL_ERROR;
			}
			// A missing resource becomes an exception, so the fallback below handles it the same
			// way as a parse failure.
			if (in == null) {
				if (level == LEVEL_DEBUG)		
					throw new FileNotFoundException("Could not load " +
							"configuration file: log4j.debug.properties");
				else 
					throw new FileNotFoundException("Could not load " +
						"configuration file: log4j.error.properties");
			}				
			// The stream is closed whether or not loading succeeds; errors on close are ignored.
			try {
				loggerConfig.load(in);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			// Clears the existing log4j configuration before the loaded properties are applied.
			LogManager.resetConfiguration();
			PropertyConfigurator.configure(loggerConfig);
		} catch (Throwable t) {
			/* Failed to load or parse the settings automatically, 
			 * however we can still use the classes now, just use 
			 * the default logging threshold.
			 */
			BasicConfigurator.configure();
			// Basic console logging is set up first, so the report of this failure can still be
			// logged.
			ErrorHandler.handleError(t);
		}
	}
	
}
