package com.gallarel.util;

import com.gallarel.framework.Builder;
import com.gallarel.framework.RuntimeViewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class ErrorHandler {
	/**
	 * Chooses which application's windows getOwnerFrame looks at.
	 */
	private static boolean runtimeFlag = false;
	static Logger logger = Logger.getLogger(ErrorHandler.class);

	/**
	 * Set the "runtime" global variable. The main operation of this module
	 * differs depending on whether it is used by Builder or Runtime Viewer.
	 */
	public static void setRuntime(boolean pRuntimeFlag) {
		runtimeFlag = pRuntimeFlag;
	}

	/**
	 * Process an error that is logic related and is not the result of an
	 * exception. We call logMessage() to write the error message to the log.
	 * 
	 * @param message
	 *            String message
	 */
	public static void handleError(String message) {
		logMessage(message);
		showErrorDialog(getOwnerFrame(), message, MessageFormat.format(Res
				.get("PBErrorTitle"), Res.get("AppName")));
	}

	/**
	 * Process an error that is logic related and is not the result of an
	 * exception. We call logMessage() to write the error message to the log.
	 * 
	 * @param message
	 *            String message
	 * @param parent
	 *            Component
	 */
	public static void handleError(String message, Component parent) {
		logMessage(message);
		showErrorDialog(parent, message, MessageFormat.format(Res
				.get("PBErrorTitle"), Res.get("AppName")));
	}
	
	/**
	 * When false, Containers are printed by toString only and their children are not listed.
	 */
	private static boolean expandContainer = false;

	public static void setExpandContainer(boolean expandContainer) {
		ErrorHandler.expandContainer = expandContainer;
	}

	public static void show(Object object) {
		show(object, null);
	}

	public static void show(Object object, String text) {
		System.out.println("********** Show " + (text != null ? text + " " : "")
				+ "Start **********");
		show(object, 0);
		System.out.println("*********** Show " + (text != null ? text + " " : "")
				+ "End ***********");
	}

	/**
	 * Debug dump to standard output. Branch order matters: collections and maps are tested before
	 * Container, and byte[] before Object[]. Null fails every instanceof and reaches the null
	 * branch. Other primitive arrays fall through to toString.
	 */
	private static void show(Object object, int indentLevel) {
		String indent = getIndent(indentLevel);
		if (object instanceof Collection) {
			Collection<?> collection = (Collection<?>) object;
			System.out.println(indent + object.getClass().getName() + "("
					+ collection.size() + ")");
			for (Iterator<?> iterator = ((Collection<?>) object).iterator(); iterator
					.hasNext();)
				show(iterator.next(), indentLevel + 1);
		}

		else if (object instanceof Map) {
			Map<Object, Object> map = (Map<Object, Object>) object;
			Set<Map.Entry<Object, Object>> entrySet = map.entrySet();
			Set<?> keySet = map.keySet();
			System.out.println(indent + object.getClass().getName() + "("
					+ keySet.size() + ")");
			for (Map.Entry<Object, Object> entry : entrySet) {
				show(entry.getKey(), indentLevel + 1);
				// Each value is printed one level deeper than its key.
				show(entry.getValue(), indentLevel + 2);
			}
		}

		else if (object instanceof Container && expandContainer) {
			Container container = (Container) object;
			System.out.println(indent + object.toString() + " ["
					+ object.getClass().getName() + "]");
			Component[] components = container.getComponents();
			if (components.length > 0)
				show(container.getComponents(), indentLevel + 1);
		}

		else if (object instanceof Element) {
			Element element = (Element) object;
			String name = element.getName();
			String value = element.getText();
			System.out.println(indent + "<" + name + ">" + value + "</" + name
					+ ">");
			List<?> list = element.getChildren();
			for (Iterator<?> iterator = list.iterator(); iterator.hasNext();)
				show(iterator.next(), indentLevel + 1);
		}

		else if (object instanceof byte[]) {
			byte[] array = (byte[]) object;
			System.out.println(indent + "byte[" + array.length + "]");
			for (byte bite : array) {
				show(Byte.valueOf(bite), indentLevel + 1);
			}
		}

		else if (object instanceof Object[]) {
			Object[] array = (Object[]) object;
			String className = array.getClass().getName();
			// Array class names look like "[Ljava.lang.String;". Dropping the first two characters
			// and the ';' leaves "java.lang.String".
			System.out.println(indent + className.substring(2, className.length() - 1) + "[" + array.length + "]");
			for (int i = 0; i < array.length; i++)
				show(array[i], indentLevel + 1);
		}

		else if (object instanceof int[]) {
			int[] array = (int[]) object;
			String className = "int[" + array.length + "]";
			System.out.println(indent + className);
			for (int i = 0; i < array.length; i++)
				show(new Integer(array[i]), indentLevel + 1);
		}

		else if (object instanceof float[]) {
			float[] array = (float[]) object;
			String className = "float[" + array.length + "]";
			System.out.println(indent + className);
			for (int i = 0; i < array.length; i++)
				show(new Float(array[i]), indentLevel + 1);
		}

		else if (object == null)
			System.out.println(indent + null);

		else
			System.out.println(indent + object.toString() + " ["
					+ object.getClass().getName() + "]");
	}

	private static String getIndent(int indentLevel) {
		if (indentLevel < 1)
			return "";
		// Five spaces per level, so level 2 gives 10 spaces.
		int indentSize = 5 * indentLevel;
		StringBuilder sb = new StringBuilder(indentSize);
		for (int i = 0; i < indentSize; i++)
			sb.append(' ');

		return sb.toString();
	}

	/**
	 * Process an error that is the result of an exception. We call logError
	 * to log the exception, and we format the error message to show the stack
	 * trace.
	 * 
	 * @param e
	 *            Throwable
	 * @param message
	 *            String message
	 */
	public static void handleError(Throwable e, String message) {
		logError(e);
		String version = MessageFormat.format("{0}.{1}", new Object[] {
				Res.get("BuilderVersion"), Res.get("build.number") });
		// message must not be null, since concat is called on it. The message, details label and
		// full stack trace all go into argument {2}.
		String msg = MessageFormat.format(Res.get("ErrorMessage"), new Object[] {
				Res.get("AppName"),
				version,
				((message.concat(Res.get("ErrorDetails"))).concat(
						getStackTrace(e))), Res.get("ContactTechSupport") });
		showErrorDialog(getOwnerFrame(), msg, MessageFormat.format(Res
				.get("PBErrorTitle"), Res.get("AppName")));
	}

	/**
	 * The splash screen's parent is preferred while it exists. The result may be null, in which
	 * case JOptionPane uses its default frame.
	 */
	private static Frame getOwnerFrame() {
		Frame frame = null;
		if (runtimeFlag) {
			if (RuntimeViewer.splash != null)
				frame = RuntimeViewer.splash.getParent();
			else if(RuntimeViewer.ybi != null && RuntimeViewer.ybi.getFrameHolder() != null)
				frame = RuntimeViewer.ybi.getFrameHolder().getParentFrame();
		} else {
			if (Builder.splash != null)
				frame = Builder.splash.getParent();
			else if (Builder.mainDialog != null)
				frame = Builder.mainDialog.getFrame();
		}

		return frame;
	}

	/**
	 * Process an error that is the result of an exception. We call logError
	 * to log the exception, and show the message together with the exception
	 * text.
	 * 
	 * @param e
	 *            Throwable
	 * @param message
	 *            String message
	 * @param parent
	 *            Component
	 */
	public static void handleError(Throwable e, String message, Component parent) {
		logError(e);
		// Unlike the owner-frame variants, this one shows only e.toString(), not the stack trace.
		showErrorDialog(parent, message + "\n" + e.toString(), MessageFormat
				.format(Res.get("PBErrorTitle"), Res.get("AppName")));
	}

	/**
	 * Process an exception that has arisen and display a modal dialog.
	 * 
	 * @param e
	 *            Throwable
	 */
	public static void handleError(Throwable e) {
		logError(e);
		showErrorDialog(e);
	}

	/**
	 * Process an exception that has arisen and display a modal dialog.
	 * 
	 * @param e
	 *            Throwable
	 * @param parent
	 *            Component
	 */
	public static void handleError(Throwable e, Component parent) {
		logError(e);
		showErrorDialog(parent, e);
	}

	/**
	 * Write the stack trace of the error to the log4j logger.
	 * 
	 * @param e
	 *            Throwable
	 */
	public static void logError(Throwable e) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The trace is collected into one string so it is logged as a single error entry.
		PrintStream stream = new PrintStream(baos, true);
		e.printStackTrace(stream);
		stream.close();
		logger.error(baos.toString());
	}

	public static void logMessage(String message) {
		// Plain messages are also logged at error level.
		logger.error(message);
	}

	/**
	 * Like JOptionPane.showMessageDialog(), but the message is displayed in a
	 * scrollable text area. Word wrap is on and the dialog is made resizable.
	 * 
	 * @param pParent
	 *            Component
	 * @param pMessage
	 *            String (Message text; may contain new-line characters)
	 * @param pTitle
	 *            String (Title)
	 */
	public static void showErrorDialog(Component pParent, String pMessage,
			String pTitle) {
		JTextArea textArea = new JTextArea(8, 55);
		textArea.setFont(Font.decode("Sans-Serif-PLAIN-12"));
		textArea.setWrapStyleWord(true);
		textArea.setMargin(new Insets(0, 3, 0, 3));
		textArea.setLineWrap(true);
		textArea.setEditable(false);
		textArea.setText(pMessage);
		// Starts the view at the top so the beginning of a long trace is visible.
		textArea.setCaretPosition(0);
		textArea.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				int code = e.getKeyCode();
				int mod = e.getModifiers();
				// Menu shortcut plus C copies the whole message whatever is selected; the shortcut
				// is Ctrl or Command depending on the platform.
				int menuKey = Toolkit.getDefaultToolkit()
						.getMenuShortcutKeyMask();
				if ((mod & menuKey) != 0 && code == KeyEvent.VK_C) {
					Clipboard clipboard = Toolkit.getDefaultToolkit()
							.getSystemClipboard();
					StringSelection contents = new StringSelection(pMessage);
					clipboard.setContents(contents, contents);
				}
			}
		});

		/*
		 * The JScrollPane is overridden so we can set it to be resizable after
		 * its parent, the JDialog, is created. The JScrollPane is "super"-laid
		 * out first so the JDialog will have been created by the time we use
		 * getParent() below.
		 */
		JScrollPane scrollPane = new JScrollPane(textArea) {
			@Override
			public void doLayout() {
				super.doLayout();
				Container container = getParent();
				// Relies on JOptionPane having placed the pane inside a JDialog; outside one, the
				// walk reaches null.
				while (!(container instanceof JDialog))
					container = container.getParent();
				((JDialog) container).setResizable(true);
			}
		};

		// If we're not on the event dispatch thread, show the dialog on it
		// and wait until it is closed.
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(pParent, scrollPane,
								pTitle, JOptionPane.ERROR_MESSAGE);
					}
				});
			} catch (Exception ex) {
				// Interruption or a failure inside the dialog is only logged, and the caller
				// continues.
				logError(ex);
			}
		} else {
			JOptionPane.showMessageDialog(pParent, scrollPane, pTitle,
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Show the exception in a modal dialog with the owner frame as the parent
	 * component.
	 * 
	 * @param t
	 *            Throwable
	 */
	public static void showErrorDialog(Throwable t) {
		showErrorDialog(getOwnerFrame(), t);
	}

	/**
	 * After substituting values into the error message dialog, use
	 * showErrorDialog() to format a word-wrap-enabled JOptionPane with a
	 * JTextArea.
	 * 
	 * @param pParent
	 *            Component (parent component)
	 * @param t
	 *            Throwable whose stack trace is shown
	 */
	public static void showErrorDialog(Component pParent, Throwable t) {
		String version = MessageFormat.format("{0}.{1}", new Object[] {
				Res.get("BuilderVersion"), Res.get("build.number") });
		String message = MessageFormat.format(Res.get("ErrorMessage"), new Object[] {
				Res.get("AppName"), version, getStackTrace(t),
				Res.get("ContactTechSupport") });
		showErrorDialog(pParent, message, MessageFormat.format(Res
				.get("PBErrorTitle"), Res.get("AppName")));
	}

	/**
	 * Format the stack trace into a String.
	 */
	public static String getStackTrace(Throwable t) {
		StringWriter writer = new StringWriter();
		// A null throwable gives an empty string.
		if (t != null)
			t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
