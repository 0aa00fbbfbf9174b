package com.gallarel.framework;

import com.gallarel.util.ErrorHandler;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * This gorgeous trick allows us utilize the special EAWT callbacks for
 * ApplicationListener without linking to the MRJ classes.
 * <P>
 * This is the MRJ Adapter version, it proxies EAWT events to another object method
 */
public class OSXAdapter implements InvocationHandler {

	/**
	 * Set by the constructor; the anonymous subclasses below use these fields to call the
	 * registered handler.
	 */
	protected Object targetObject;
    protected Method targetMethod;
    protected String proxySignature;
    /**
     * One com.apple.eawt.Application shared by every adapter. It is created lazily and only inside
     * setHandler, so the About and Preferences menu toggles depend on an earlier setHandler call.
     */
    private static Object application;

    /**
     * Passed as the first argument of every target call. A target method therefore takes two
     * parameters: the request type and a second value, which is a File for OPEN and null
     * otherwise.
     */
    public enum OSX_REQUEST_TYPE {QUIT, ABOUT, PREFS, OPEN}
    
    public static void setQuitHandler(final Object target, final Method quitHandler) {
        setHandler(new OSXAdapter("handleQuit", target, quitHandler) {
            public final boolean callTarget(Object appEvent) {
                if (appEvent != null) {
                    try {
                        // With varargs, the trailing (Object[])null becomes one null element, so
                        // the target receives (QUIT, null) rather than no arguments.
                        targetMethod.invoke(targetObject, OSX_REQUEST_TYPE.QUIT, (Object[])null);
                    } catch (Exception ex) {
                        ErrorHandler.logError(ex);
                    }
                }
                // Quit is the only handler that reports false, so its event is marked as not
                // handled. The others report true.
                return(false);
            }
        });
    }

    @SuppressWarnings("unchecked")
	public static void setAboutHandler(Object target, Method aboutHandler) {
        // The menu item is enabled only when both a target and a method are given. Passing nulls
        // turns it off without registering a listener.
        boolean enableAboutMenu = (target != null && aboutHandler != null);
        if (enableAboutMenu) {
            setHandler(new OSXAdapter("handleAbout", target, aboutHandler) {
                public final boolean callTarget(Object appEvent) {
                    if (appEvent != null) {
                        try {
                            targetMethod.invoke(targetObject, OSX_REQUEST_TYPE.ABOUT, (Object[])null);
                        } catch (Exception ex) {
                            ErrorHandler.logError(ex);
                        }
                    }
                    return(true);
                }
            });
        }
        // Deal with the about menu
        try {
                // Reflection keeps this class free of compile-time links to EAWT. Any lookup or
                // invocation failure is reported rather than thrown.
                Class applicationClass = application.getClass();
                Method enableAboutMethod = applicationClass.getDeclaredMethod("setEnabledAboutMenu", new Class[] { boolean.class });
                enableAboutMethod.invoke(application, new Object[] { Boolean.valueOf(enableAboutMenu) });
        } catch (Exception ex) {
                ErrorHandler.handleError(ex,"OSXAdapter could not access the About Menu");
        }
    }

    @SuppressWarnings("unchecked")
	public static void setPreferencesHandler(Object target, Method prefsHandler) {
        boolean enablePrefsMenu = (target != null && prefsHandler != null);
        if (enablePrefsMenu) {
            setHandler(new OSXAdapter("handlePreferences", target, prefsHandler) {
                public final boolean callTarget(Object appEvent) {
                    if (appEvent != null) {
                        try {
                            targetMethod.invoke(targetObject, OSX_REQUEST_TYPE.PREFS, (Object[])null);
                        } catch (Exception ex) {
                            ErrorHandler.logError(ex);
                        }
                    }
                    return(true);
                }
            });
        }
        // Deal with the preferences menu
        try {
                Class applicationClass = application.getClass();
                Method enablePrefsMethod = applicationClass.getDeclaredMethod("setEnabledPreferencesMenu", new Class[] { boolean.class });
                enablePrefsMethod.invoke(application, new Object[] { Boolean.valueOf(enablePrefsMenu) });
        } catch (Exception ex) {
                ErrorHandler.handleError(ex,"OSXAdapter could not access the About Menu");
        }
    }

    // Passes the file named by the open-file event to the proxy target
    public static void setFileHandler(Object target, Method fileHandler) {
        // The target method must accept (OSX_REQUEST_TYPE, File).
        setHandler(new OSXAdapter("handleOpenFile", target, fileHandler) {
			@SuppressWarnings("unchecked")
			public final boolean callTarget(Object appEvent) {
                if (appEvent != null) {
                    try {
                        // The event type is not linked at compile time, so its filename is read
                        // reflectively.
                        Method getFilenameMethod = appEvent.getClass().getDeclaredMethod("getFilename", (Class[])null);
                        String filename = (String) getFilenameMethod.invoke(appEvent, (Object[])null);
                        final File fileToOpen = new File(filename);
                        targetMethod.invoke(targetObject, OSX_REQUEST_TYPE.OPEN, fileToOpen);
                    } catch (Exception ex) {
                        ErrorHandler.logError(ex);
                    }
                }
                return(true);
            }
        });
    }

    // setHandler creates the reflection Class and Method objects and registers
    // the adapter as an ApplicationListener on the EAWT Application
    @SuppressWarnings("unchecked")
	public static void setHandler(OSXAdapter adapter) {
        try {
                // On JVMs without EAWT this throws ClassNotFoundException, which is reported below
                // and leaves handling disabled.
                Class applicationClass = Class.forName("com.apple.eawt.Application");
                // Reused across calls so that all listeners attach to the same Application object.
                if (application == null) {
                        application = applicationClass.getConstructor((Class[])null).newInstance((Object[])null);
                }
                Class applicationListenerClass = Class.forName("com.apple.eawt.ApplicationListener");
                Method addListenerMethod = applicationClass.getDeclaredMethod("addApplicationListener", new Class[] { applicationListenerClass });
                // Create a proxy object around this handler that can be reflectively added as an Apple ApplicationListener
                Object osxAdapterProxy = Proxy.newProxyInstance(OSXAdapter.class.getClassLoader(), new Class[] { applicationListenerClass }, adapter);
                addListenerMethod.invoke(application, new Object[] { osxAdapterProxy });
    } catch (ClassNotFoundException cnfe) {
                ErrorHandler.handleError(cnfe, "This version of Mac OS X does not support the Apple EAWT.  ApplicationEvent handling has been disabled (" + cnfe + ")");
    } catch (Exception ex) {  // Likely a NoSuchMethodException or an IllegalAccessException loading/invoking eawt.Application methods
                ErrorHandler.handleError(ex, "Mac OS X Adapter could not talk to EAWT:");
    }
}

    // Looks up a folder through com.apple.eio.FileManager via reflection
    @SuppressWarnings("unchecked")
	public static String findFolder(int fcode) {
		// Stays null when FileManager is missing or the call fails. Callers must handle a null
		// folder.
		String dir = null;

		try {
			Class fileManager = Class.forName("com.apple.eio.FileManager");

			Method findFolder = fileManager.getDeclaredMethod("findFolder", new Class[] {int.class});

			// fcode is boxed to match the declared int parameter of findFolder.
			dir = (String)findFolder.invoke(null, fcode);
		} catch (ClassNotFoundException cnfe) {
			ErrorHandler.handleError(cnfe, "This version of Mac OS X does not support the Apple Java FileManager. Folder finding has been disabled (" + cnfe + ")");
		} catch (Exception ex) {  // Likely a NoSuchMethodException or an IllegalAccessException loading/invoking eio.FileManager methods
			ErrorHandler.handleError(ex, "Mac OS X Adapter could not talk to EIO:");
		}
		return dir;
	}

    // Converts an OS type code through com.apple.eio.FileManager via reflection
    @SuppressWarnings("unchecked")
	public static int OSTypeToInt(String typeCode) {
		// -1 is returned whenever the conversion cannot be performed.
		int code = -1;

		try {
			Class fileManager = Class.forName("com.apple.eio.FileManager");

			Method osTypeToInt = fileManager.getDeclaredMethod("OSTypeToInt", new Class[] {String.class});

			// The Integer result is unboxed. A null result here would fall into the generic catch
			// below.
			code = (Integer)osTypeToInt.invoke(null, typeCode);
		} catch (ClassNotFoundException cnfe) {
			ErrorHandler.handleError(cnfe, "This version of Mac OS X does not support the Apple Java FileManager. Type conversion has been disabled (" + cnfe + ")");
		} catch (Exception ex) {  // Likely a NoSuchMethodException or an IllegalAccessException loading/invoking eio.FileManager methods
			ErrorHandler.handleError(ex, "Mac OS X Adapter could not talk to EIO:");
		}

		return code;
	}

    protected OSXAdapter(String proxySignature, Object target, Method handler) {
        this.proxySignature = proxySignature;
        targetObject = target;
        targetMethod = handler;
    }
        
    // Override this method to perform any operations on the event
    // that comes with the various callbacks
    // See setFileHandler above for an example
    @SuppressWarnings("unchecked")
	public boolean callTarget(Object appEvent) throws InvocationTargetException,IllegalAccessException {
        // Called with no arguments, unlike the overrides in the set*Handler methods. A null result
        // counts as handled. Otherwise only a result whose text is "true", in any case, counts as
        // handled; for example "yes" gives false.
        Object result = targetMethod.invoke(targetObject, (Object[])null);
        if (result == null) {
            return(true);
        }
        return(Boolean.valueOf(result.toString()).booleanValue());
    }
    
    // InvocationHandler implementation
    // This is the entry point for our proxy object; it is called every time an ApplicationListener method is invoked

    @SuppressWarnings("unchecked")
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

	    // Calls whose name differs from proxySignature, including Object methods on the proxy,
	    // fall through and return null.
	    if (isCorrectMethod(method, args)) {
            boolean handled = callTarget(args[0]);
            setApplicationEventHandled(args[0], handled);
        }
        // All of the ApplicationListener methods are void; return null regardless of what happens
        return(null);
    }
    
    // Compare the method that was called to the intended method when the OSXAdapter instance was created
    // (e.g. handleAbout, handleQuit, handleOpenFile, etc.)
    protected boolean isCorrectMethod(Method method, Object[] args) {
        // The name check runs before args.length, so a call with null args is rejected by name
        // before the length is read.
        return(targetMethod != null && proxySignature.equals(method.getName()) && args.length == 1);
    }
    
    // It is important to mark the event as handled and cancel the default behavior
    // This method checks for a boolean result from the proxy method and sets the event accordingly
    @SuppressWarnings("unchecked")
	protected void setApplicationEventHandled(Object event, boolean handled) {
		// A null event is ignored, and a failure to find setHandled is reported without being
		// thrown.
		if (event != null) {
			try {
				Method setHandledMethod = event.getClass().getDeclaredMethod("setHandled", new Class[] { boolean.class });

				// If the target method returns a boolean, use that as a hint
				setHandledMethod.invoke(event, new Object[] { Boolean.valueOf(handled) });
			} catch (Exception ex) {
				ErrorHandler.handleError(ex, "OSXAdapter was unable to handle an ApplicationEvent: " + event);
			}
		}
	}
}
