/*
 * Abstract full-screen panel that opens a decrypted project and runs it in a BookViewer inside the
 * runtime viewer's frame. openProject must run first: it loads the project and sets the maximum
 * output size. centerScreen then builds the viewer, takes a navigation panel from the subclass's
 * runtime manager, may play an opening video, hands the project to the viewer and shows the panel.
 * Key releases on the panel or frame go to the left viewer. Both close methods, one of which is
 * also registered as the macOS quit handler, stop auto-run, hide the panel and its parent, and
 * exit the JVM.
 */
package com.gallarel.book;

import com.gallarel.framework.OSXAdapter;
import com.gallarel.framework.RuntimeInterface;
import com.gallarel.framework.RuntimeViewer;
import com.gallarel.model.Project;
import com.gallarel.renderer.RichTextLaunch;
import com.gallarel.security.DecryptProjectFile;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.StartVideo;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JPanel;

/**
 * handles the main YBI runtime operations - selecting, opening
 * and running a YBI project.
 */
public abstract class YBIRuntime extends JPanel implements FrameHolder, RuntimeInterface {

	/**
	 * left bookviewer
	 */
	private BookViewer leftBV;

	/**
	 * right bookviewer
	 */
	private BookViewer rightBV;
	/**
	 * The project we are viewing
	 */
	private Project project;
	/**
	 * the real parent frame
	 */
	private Frame mainFrame;
	/**
	 * the size for this
	 */
	private Dimension rtSize;
	/**
	 * the real implementation of the FrameHolder for this
	 */
	private FrameHolder frameHolder;

	public YBIRuntime() {
		mainFrame = RuntimeViewer.frame;
		// getFrameHolder returns this panel itself.
		frameHolder = this;
		//register close(OSX_REQUEST_TYPE, File) as the Mac OS X quit handler
		if (Utility.isMacOS()) {
			try {
				// The handler is looked up on the runtime class's superclass, which is YBIRuntime
				// for a direct subclass; any failure only prints a message.
				OSXAdapter.setQuitHandler(
					this,
					getClass().getSuperclass().getMethod(
						"close",
						new Class[] { OSXAdapter.OSX_REQUEST_TYPE.class, File.class }));
			} catch (Exception e) {
				System.err.println(Res.get("YBIRuntime.ErrorLoadingOSXAdapter"));
				e.printStackTrace();
			}
		}

	}

	public Dimension getPreferredSize() {
		return rtSize;
	}

	public Frame getParentFrame() {
		return mainFrame;
	}

	public BookViewer getLeftBV() {
		return leftBV;
	}

	public BookViewer getRightBV() {
		return rightBV;
	}

	public boolean isTwoPageSpread() {
		// Always false here, so rightBV is created only if a subclass overrides this.
		return false;
	}

	/**
	 * show the runtime viewing area for this platform
	 */
	public void centerScreen() {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension d = toolkit.getScreenSize();
		rtSize = new Dimension(d.width, d.height);
		setSize(rtSize);
		setBackground(Color.BLACK);
		// leftBV must exist before jbInit, which adds it to the panel and forwards key releases to
		// it.
		leftBV = new BookViewer(rtSize, false);
		int top = (rtSize.height - ProjectDefines.CanvasHeight) / 2;
		leftBV.setBounds((rtSize.width - ProjectDefines.CanvasWidth) / 2, top, ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight);
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		leftBV.setParent(this);
		leftBV.setParentFrame(this);

		leftBV.projectCanvas.drawForRuntime = true;
		leftBV.projectCanvas.showLinks = false;

		mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		leftBV.project = project;
		leftBV.np = getRuntimeManager().getNavigationPanel(leftBV);
		mainFrame.setCursor(Cursor.getDefaultCursor());

		// The opening video plays only when the flag is set, the filename property exists and the
		// file is present in the project object folder; the splash is hidden first.
		if (project.getPropertyValueBoolean("firstVideo")) {
			String file = project.getPropertyValue("firstPlayFilename");
			if (file != null) {
				String path = project.projUtils.getProjectObjectFolder();
				File f = new File(path, file);
				if (f.exists()) {
					RuntimeViewer.splash.setVisible(false);
					new StartVideo(f.getAbsolutePath(), true);
				}

			}
		}

		mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// If the viewer rejects the project, the cursor is restored and the panel is not shown.
		if (!leftBV.setProject(project, null)) {
			mainFrame.setCursor(Cursor.getDefaultCursor());
			return;
		}

		if (isTwoPageSpread()) {
			rightBV.setParent(this);
			rightBV.setParentFrame(this);

			if (!rightBV.setProject(project, null)) {
				mainFrame.setCursor(Cursor.getDefaultCursor());
				return;
			}
		}

		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// Centres the panel in the usable screen area without going above or left of its origin.
		// With screen.y 25, height 1055 and a panel height of 1080, (25 + 1055 - 1080) / 2 = 0, so
		// y becomes 25.
		setLocation(
			Math.max(screen.x, (screen.width - rtSize.width) / 2),
			Math.max(screen.y, (screen.y + screen.height - rtSize.height) / 2));
		setVisible(true);
		leftBV.fixThatWindowsVideoProblem();
		mainFrame.setCursor(Cursor.getDefaultCursor());
	}

	private void jbInit() throws Exception {
		setLayout(null);

		KeyAdapter al = new KeyAdapter() {
			public void keyReleased(KeyEvent ke) {
				leftBV.this_keyReleased(ke);
			}
		};

		addKeyListener(al);
		// The listener is added to the frame too, so keys reach the viewer when the panel lacks
		// focus.
		mainFrame.addKeyListener(al);
		add(leftBV);

		if (isTwoPageSpread()) {
			leftBV.setBounds(
				(rtSize.width) / 2 - ProjectDefines.CanvasWidth - 1,
				(rtSize.height - ProjectDefines.CanvasHeight) / 2,
				ProjectDefines.CanvasWidth,
				ProjectDefines.CanvasHeight);
			rightBV = new BookViewer(rtSize, true);
			rightBV.isPage2 = true;
			rightBV.setBounds((rtSize.width) / 2 + 1, (rtSize.height - ProjectDefines.CanvasHeight) / 2, ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight);
			rightBV.projectCanvas.drawForPreview = true;
			add(rightBV);
		}
	}

	public void close() {
		// Both close paths run the two-argument form, which ignores its arguments.
		close(OSXAdapter.OSX_REQUEST_TYPE.QUIT, null);
	}

	public void close(OSXAdapter.OSX_REQUEST_TYPE request, File f) {
		if (leftBV != null) {
			leftBV.stopAutoRun();
		}
		RichTextLaunch.resetDisplaySize();
		setVisible(false);
		getParent().setVisible(false);
		// Ends the JVM, so nothing after a close call runs.
		System.exit(0);
	}

	/**
	 * Opens the project file and sets the maximum output size from its properties.
	 * @param projectFileName String the project filename
	 * @return true if it worked, false otherwise
	 */
	public boolean openProject(String projectFileName) {
		boolean gotIt = false;
		try {
			File projectFile = new File(projectFileName);
			project = DecryptProjectFile.decryptProjectFile(projectFile);
			// gotIt is set as soon as decryption succeeds, so a later error while reading size
			// properties is reported but the method still returns true.
			gotIt = true;
			//default is landscape; explicit size, square and portrait override it
			int w = 3300, h = 2550;
			if (project.getPropertyValue("maxOutputWidth") != null) {
				w = project.getPropertyValueInt("maxOutputWidth");
				h = project.getPropertyValueInt("maxOutputHeight");
			} else if (project.getPropertyValueBoolean("square")) {
				w = 3600;
				h = 3600;
			} else {
				if (project.getPropertyValueBoolean("portrait")) {
					w = 2550;
					h = 3300;
				}
			}
			ProjectDefines.setMaxOutputSize(w, h);
		} catch (Exception ex) {
			// Errors are reported as text; if decryption fails, project keeps its previous value
			// and the method returns false.
			ErrorHandler.handleError(ex.toString());
		}
		return gotIt;
	}

	public Project getProject() {
		return project;
	}

	public BookViewer getBookViewer() {
		return getLeftBV();
	}

	public FrameHolder getFrameHolder() {
		return frameHolder;
	}
}
