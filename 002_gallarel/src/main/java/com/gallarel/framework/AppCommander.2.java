package com.gallarel.framework;

import com.rocketdivision.jstarburn.JStarBurnBurnerGrabber;
import com.gallarel.dlog.CalendarDialog;
import com.gallarel.dlog.LinkEditorDialog;
import com.gallarel.dlog.RunProcessWithWaitDialog;
import com.gallarel.dlog.ShapeEditDialog;
import com.gallarel.dlog.ShapeEditPalette;
import com.gallarel.dlog.ShapeImageDialog;
import com.gallarel.dlog.StampMarkerDlg;
import com.gallarel.dlog.StyleDialog;
import com.gallarel.dlog.VideoRateDialog;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.model.CalendarObject;
import com.gallarel.model.Category;
import com.gallarel.model.EmbellishObject;
import com.gallarel.model.LineObject;
import com.gallarel.model.LinkObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.PaintObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.ShapeObject;
import com.gallarel.model.SpannerObject;
import com.gallarel.model.StampObject;
import com.gallarel.model.TextObject;
import com.gallarel.model.VideoObject;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.CleanupNewProjectAction;
import com.gallarel.ui.undo.Undo_AddEdit;
import com.gallarel.ui.undo.Undo_ModifyEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.InitQuicktime;
import com.gallarel.util.MemoryUtil;
import com.gallarel.util.Prefs;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.QuickTimeUtils;
import com.gallarel.util.Res;
import com.gallarel.util.RunProcess;
import com.gallarel.util.UsableFileFilter;
import com.gallarel.util.Utility;
import java.awt.Cursor;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.text.MessageFormat;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JViewport;
import javax.swing.undo.UndoableEdit;

import org.apache.log4j.Logger;

/**
 * Holds the open project, its file and dirty flag, and routes object edits to dialogs. As a
 * RunProcess, its process step is the Save As run.
 */
public abstract class AppCommander implements RunProcess {

	protected MainDialog app;
	public File projectFile;
	private File newProjectFile;
	public Project project;
	protected ProjectUtils projUtils;
	public boolean projectDirty;
	boolean videoExport = false;

	public static Logger logger = Logger.getLogger(AppCommander.class);

	public void addVideoObject(Rectangle objRect, String objPath) {
		ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
		if (nodeInfo == null)
			return;
		ProjectComponent page = nodeInfo.getNodeComponent();

		if (page instanceof Category) {
			page = app.getCanvas().getSlideShowPage((Category) page);
		}

		if (page == null || !(page instanceof Page))
			return;

		VideoObject vObj = new VideoObject(page);
		File origFile = new File(objPath);
		File localFile = new File(FileUtils.generateFilename(projUtils.getProjectObjectFolder(),
				FileUtils.getExtension(objPath)));
		// An .mp4 source is stored under a .mov name. Only the extension changes; the generated
		// base name is kept.
		if (origFile.getName().endsWith(".mp4")) {
			String name = FileUtils.getFileNameExtensionRemoved(localFile.getName());
			localFile = new File(localFile.getParentFile(), name + ".mov");
		}
		
		// VR movies are refused before any copy or export is attempted.
		boolean isVR = QuickTimeUtils.checkForQTVR(origFile.getPath());

		if (isVR) {
			JOptionPane.showMessageDialog(app.getFrame(),
					MessageFormat.format(Res.get("MsgNoVRMovies"), Res.get("AppName")), Res
							.get("FunctionNotPermitted"),
					JOptionPane.WARNING_MESSAGE);

			return;
		}

		float dataRate = QuickTimeUtils.getDataRate(origFile.getPath());

		// re-encoding is disabled on Mac OS with Java 1.4.1
		boolean canExport = true;
		if ((System.getProperty("os.name").startsWith("Mac"))
				&& (System.getProperty("java.version").startsWith("1.4.1"))) {
			canExport = false;
		}

		// Three routes: a pending forced export, asking the user when the data rate is above 250,
		// or a plain flatten-and-copy that keeps the caller's size. The forced-export flag is
		// cleared only after a successful export.
		if (videoExport && canExport) {
			if (!QuickTimeUtils.exportMovieFile(origFile, localFile))
				return;
			Rectangle r = QuickTimeUtils.getMovieBoundary(localFile.getPath());
			// An empty boundary from the stored movie means no object is added.
			if (r.isEmpty())
				return;

			objRect.width = (int) r.getWidth();
			objRect.height = (int) r.getHeight();
			videoExport = false;
		} else if (dataRate > 250 && canExport) {
			VideoRateDialog vrd = Builder.mainDialog.getDialogManager().getVideoRateDialog(app.getFrame(), Res.get("VideoDataRateTitle"));
			vrd.setRate(dataRate);
			vrd.setLocationRelativeTo(app.getFrame());
			vrd.setVisible(true);
			if (!vrd.success)
				return;

			if (vrd.dontCompress)
				QuickTimeUtils.flattenAndCopyMovie(origFile, localFile);
			else {
				if (!QuickTimeUtils.exportMovieFile(origFile, localFile))
					return;
			}
			Rectangle r = QuickTimeUtils.getMovieBoundary(localFile.getPath());
			if (r.isEmpty())
				return;

			objRect.width = (int) r.getWidth();
			objRect.height = (int) r.getHeight();
		} else
			QuickTimeUtils.flattenAndCopyMovie(origFile, localFile);

		// Shifts the object back so its right and bottom edges stay in range. Example: y=500,
		// height=100 gives y=440. An object wider than the canvas ends up with a negative x.
		if (objRect.x + objRect.width > ProjectDefines.CanvasWidth)
			objRect.x = ProjectDefines.CanvasWidth - objRect.width;

		if (objRect.y + objRect.height > 540)
			objRect.y = 540 - objRect.height;

		vObj.setBoundary(objRect);
		vObj.setPropertyValue("fileName", localFile.getName());
		vObj.setPropertyValue("originalFile", objPath);

		// The object must be on the page before init, selection and the undo edit that refers to
		// both.
		page.addPageObject(vObj);
		vObj.init(app.getCanvas());
		/* tell the canvas */
		app.getCanvas().setSelectedObject(vObj);

		UndoableEdit add = new Undo_AddEdit(page, vObj);
		app.getUndoSupport().postEdit(add);
		projectDirty = true;

		// force a redraw on the ProjectComponent
		page.redraw = true;

		// refresh the Slide from the ProjectComponent
		app.getCanvas().render(page);

		fixMovieSizeProblem();
	}

	public void doEditLinkObject(LinkObject lObj) {
		app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		LinkEditorDialog linkEditor = app.getDialogManager().getLinkEditorDialog(app.getFrame(), project, 5);
		linkEditor.setLinkObject(lObj);
		app.getFrame().setCursor(Cursor.getDefaultCursor());
		linkEditor.setLocationRelativeTo(app.getFrame());
		linkEditor.setVisible(true);

		if (linkEditor.success) {
			app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// Posted before the dialog's data is written into lObj.
			Builder.mainDialog.getUndo().postEdit(new Undo_ModifyEdit(lObj));
			linkEditor.saveAndCopyLinkData(lObj);
			app.getAlbumEditPanel().selectPageObject(lObj);
			app.setProjectDirty();
			app.getFrame().setCursor(Cursor.getDefaultCursor());
		}
	}

	public void doEditCalendar(CalendarObject cObj) {
		JFrame frame = Builder.mainDialog.getFrame();
		CalendarDialog dialog = app.getDialogManager().getCalendarDialog(frame, cObj);
		ProjectCanvas canvas = Builder.mainDialog.getCanvas();

		GraphicsConfiguration gc = frame.getGraphicsConfiguration();
		Rectangle screenBounds = gc.getBounds();
		Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc);

		int dialogW = dialog.getPreferredSize().width;
		int dialogH = dialog.getPreferredSize().height;

		Rectangle objBounds = cObj.getBoundary();
		// On a right-hand page the boundary is shifted by the canvas offset plus one canvas width
		// before scaling to screen pixels.
		if (canvas.isRightHandPage()) {
			objBounds.x += canvas.getOffsetX();
			objBounds.x += ProjectDefines.CanvasWidth;
		}
		objBounds = canvas.scaleScreenRect(objBounds);

		/* place the dialog to the right of the object, kept on screen */
		int canvasX = canvas.getLocationOnScreen().x;
		int canvasY = canvas.getLocationOnScreen().y;
		// Places the dialog 15 pixels right of the object. Example: screen width 1280, dialog 300,
		// x=1100 overflows, so x becomes 980 minus the right inset.
		int x = canvasX + objBounds.x + objBounds.width + 15;
		int y = canvasY + objBounds.y;

		if (x + dialogW > screenBounds.width)
			x = screenBounds.width - dialogW - screenInsets.right;

		if (y + dialogH > screenBounds.height)
			y = screenBounds.height - dialogH - screenInsets.bottom;

		dialog.setLocation(x, y);
		dialog.setVisible(true);

		// Runs whether or not the dialog was confirmed, so the calendar is always redrawn.
		cObj.setInitFlag(false);
		cObj.getParentComponent().redraw = true;
		Builder.mainDialog.getCanvas().render();
	}

	public void doEditPaintObject(PaintObject pObj) {
		pObj.editOnCanvas(!pObj.isEditing());
	}

	/**
	 * Dispatch order matters: an id means linked text, then a non-tiled image fill, then a line
	 * with SVG path data, and the palette otherwise.
	 */
	public void doEditShapeObject(ShapeObject sObj) {
		/* shapes with an id carry linked text */
		if (sObj.getPropertyValue("id") != null) {
			TextObject tObj = sObj.getLinkedTextObject();
			if (tObj != null) {
				String filename = tObj.getPropertyValue("fileName");
				tObj.prepareObjectFileForEdit();

				StyleDialog dlog = app.getDialogManager().getStyleDialog(app.getFrame(), filename, project);
				if (sObj instanceof LineObject)
					dlog.hideAlignmentPanel(true);
				dlog.setLocationRelativeTo(app.getCanvas());
				dlog.setEditorBackground(tObj);
				dlog.setVisible(true);

				if (dlog.success) {
					dlog.writeTextDocument(tObj);
					tObj.modified = true;
					tObj.setInitFlag(false);
					sObj.setInitFlag(false);
					try {
						tObj.init(app.getCanvas());
					} catch (Exception e) {
						// a failed init leaves the text object as it was
					}
				}

				// The page is marked dirty and re-rendered even when the style dialog is
				// cancelled.
				ProjectComponent page = tObj.getParentComponent();
				app.setProjectDirty();
				page.redraw = true;
				app.getCanvas().render(page);
				app.setToolbarsForSelection();
				dlog.dispose();
			}
			return;
		}

		/* image filled shape */
		String fileName = sObj.getPropertyValue("fileName");
		if (fileName != null && !sObj.getPropertyValueBoolean("tileFill")) {
			File iFile = new File(projUtils.getProjectObjectFolder(), fileName);
			// A missing image file opens no dialog at all.
			if (!iFile.exists())
				return;

			ShapeImageDialog dialog = new ShapeImageDialog(app.getFrame(), sObj);
			dialog.setLocationRelativeTo(app.getFrame());
			dialog.setVisible(true);
			if (dialog.success) {
				dialog.saveImageSettings();
				projectDirty = true;
				sObj.getParentComponent().redraw = true;
				app.getCanvas().render();
			}
			dialog.dispose();
			return;
		}

		if (sObj instanceof LineObject && sObj.getPropertyValue("svgPathData") != null) {
			ShapeEditDialog dlg = new ShapeEditDialog(sObj);
			dlg.setLocationRelativeTo(app.getCanvas());
			dlg.setVisible(true);
			dlg.dispose();
		} else
			doEditObjectRectAndStuff(sObj);
	}

	public void doEditStampObject(StampObject sObj) {
		// The resource string decides between the palette and the marker dialog.
		if (Res.get("StampObs").equals("Imprints")) {
			doEditObjectRectAndStuff(sObj);
		} else {
			StampMarkerDlg dialog = new StampMarkerDlg(app.getFrame(), sObj);
			dialog.setLocationRelativeTo(app.getFrame());
			dialog.setVisible(true);
			if (dialog.success) {
				dialog.saveStampImage();
				projectDirty = true;
				sObj.getParentComponent().redraw = true;
				app.getCanvas().render();
			}
			dialog.dispose();
		}
	}

	public void doEditEmbellishObject(EmbellishObject eObj) {
		doEditObjectRectAndStuff(eObj);
	}

	/**
	 * A null argument falls back to the canvas selection. A spanner is edited through its linked
	 * object.
	 */
	public void doEditObjectRectAndStuff(PageObject obj) {
		if (obj == null)
			obj = app.getCanvas().getSelectedObject();
		if (obj == null)
			return;

		if (obj instanceof SpannerObject)
			obj = ((SpannerObject) obj).getLinkedObject();

		/* scroll the object into view if it is not visible */
		ProjectCanvas canvas = app.getCanvas();
		JViewport viewport = canvas.getViewport();
		if (viewport != null) {
			Rectangle canvasRect = canvas.getBounds();
			Rectangle objRect = obj.getBoundary();
			objRect = canvas.scaleScreenRect(objRect);
			Point pt = objRect.getLocation();
			Rectangle viewRect = viewport.getViewRect();

			// Scroll ranges are clamped to 0 when the view is larger than the canvas.
			int scrollHeight = canvasRect.height - viewRect.height;
			scrollHeight = scrollHeight < 0 ? 0 : scrollHeight;
			int scrollWidth = canvasRect.width - viewRect.width;
			scrollWidth = scrollWidth < 0 ? 0 : scrollWidth;

			// Scrolls only when the object is wholly out of view. Example: view 800 wide, object
			// 200 wide at x=1500 gives x=1200, then limited to scrollWidth if it would overrun.
			if (!viewRect.intersects(objRect)) {
				int x = pt.x;
				if (objRect.width < viewRect.width) {
					x = objRect.x - (viewRect.width - objRect.width) / 2;
					if (x + objRect.width > scrollWidth)
						x = scrollWidth;
				}

				int y = pt.y;
				if (objRect.height < viewRect.height) {
					y = objRect.y - (viewRect.height - objRect.height) / 2;
					if (y + objRect.height > scrollHeight)
						y = scrollHeight;
				}
				logger.debug("object y: " + y);

				x = x < 0 ? 0 : x;
				y = y < 0 ? 0 : y;
				viewport.setViewPosition(new Point(x, y));
			}
		}

		// The palette is shown only for objects it supports.
		ShapeEditPalette dlg = new ShapeEditPalette(app.getFrame(), obj);
		if (dlg.isSupported())
			dlg.setVisible(true);
	}

	public void updateMusicPanel() {
		app.getAlbumEditPanel().setStateForPage(app.getCanvas().getCurrentRendering());
		app.getMusicPanel().update();
	}

	/**
	 * Always returns false; quitting happens on a thread. A dirty project first asks to save, a
	 * clean one exits directly.
	 */
	public boolean doThreadedSafeQuit() {
		if (projectDirty) {
			// Strips the project extension, then a bundle extension if one remains.
			String projName = FileUtils.getFileNameExtensionRemoved(projectFile.getName());
			if (projName.endsWith(Res.get("supported.bundle_ext"))) {
				projName = FileUtils.getFileNameExtensionRemoved(projName);
			}
			ConfirmQuitThread confirm = new ConfirmQuitThread(app, projName, Res.get("SaveString"));
			confirm.start();
		} else {
			ExitThread exitThread = new ExitThread();
			exitThread.start();
		}
		return false;
	}

	public Thread getExitThread(boolean systemexit) {

		return new ExitThread(systemexit);

	}

	/**
	 * Shutdown order: defaults, temp files, new-project cleanup, hide frame, StarBurn unregister
	 * on Windows, QuickTime close, then exit. With callSystemExit false the JVM keeps running.
	 */
	protected class ExitThread extends Thread {
		boolean callSystemExit = true;

		public ExitThread() {
		}

		public ExitThread(boolean pCallSystemExit) {
			callSystemExit = pCallSystemExit;

		}

		@Override
		public void run() {

			/* save defaults */
			app.saveDefaults();

			/* get rid of project stuff */
			if (project != null)
				project.projUtils.deleteTempFiles();

			ActionFactory.getAction(CleanupNewProjectAction.class).doAction();

			/* close down the window */
			app.getFrame().setVisible(false);

			if (FeatureMap.getInstance().get("EnableStarBurn") && Utility.isWindowsOS()) {
				try {
					JStarBurnBurnerGrabber.unregister();
				} catch (Exception ex) {
					ErrorHandler.handleError(ex);
				}
			}

			if (FeatureMap.getInstance().get("LoadQT"))
				InitQuicktime.closeQuicktime();

			/* set cursor to a watch */
			app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			/* bye, bye! */
			if (callSystemExit)
				System.exit(0);
		}
	}

	/**
	 * Requires a non-null project. All project references are dropped and the project is marked
	 * clean.
	 */
	private void doMiniClose() {
		app.getFillGauge().setGaugeLevel(0);
		project.clean();
		project = null;
		projectFile = null;
		projUtils = null;
		projectDirty = false;
		MemoryUtil.gc();
		app.getFrame().setCursor(Cursor.getDefaultCursor());

	}
	
public boolean doSaveAs()
	{
		boolean rValue = false;
		
		// The free-space value divided by 1024 must be at least 500, or the save is refused before
		// any dialog.
		long freeDriveSpace = FileUtils.getDiskFreeSpace(projectFile);
		long freeMB = freeDriveSpace/1024;
		/* do we have enough room? */
		if(freeMB < 500)
		{
			String noFreeSpace = MessageFormat.format(Res.get("NoFreeSpace"), Res.get("AppName"));
			JOptionPane.showMessageDialog(null, noFreeSpace);
			return rValue;
		}
		
		String projName = FileUtils.getFileNameExtensionRemoved(projectFile.getName());
		if (projName.endsWith(Res.get("supported.bundle_ext"))) {
			projName = FileUtils.getFileNameExtensionRemoved(projName);
		}
		int result = JOptionPane.showConfirmDialog(app.getFrame(), 
				Res.get("SaveAsMsg"), projName, JOptionPane.YES_NO_CANCEL_OPTION);
		// Only YES (0) continues; No and Cancel both return false.
		if(result != 0)
			return rValue;
	
		String bndlExt = "";
		if (Utility.isMacOS()) {
			if (FeatureMap.getInstance().get("ProjectBundleExtensions")) {
				bndlExt = Res.get("supported.bundle_ext");
			}
		}

		String defaultSaveAsDir = Prefs.getInstance().saveAsDir;
		// The suggested name is the current name plus "_2".
		String newFileName = projName + "_2";

		FileDialog fileDialog = new FileDialog((Frame) null, "", FileDialog.SAVE);
		fileDialog.setDirectory(defaultSaveAsDir);
		fileDialog.setFile(newFileName);
		fileDialog.setFilenameFilter(new UsableFileFilter(Res.get("proj_nodot_ext"), Res
				.get("ProjFileDesc")));

		boolean tryAgain = true;
		newProjectFile = null;
		// Each rejected choice reopens the file dialog. Cancelling the dialog returns false.
		while (tryAgain) {
			tryAgain = false;
			newProjectFile = null;
			fileDialog.setVisible(true);
			String filename = fileDialog.getFile();
			String dir = fileDialog.getDirectory();
			if ((dir != null) && (filename != null)) {
				newProjectFile = new File(dir, filename);
			}

			if (newProjectFile == null)
				return rValue;
			
			/* prevent Save As into an existing project dir */
			if ((new File(newProjectFile.getParentFile(), "objects")).exists()) {
				JOptionPane.showMessageDialog(app.getFrame(), Res
						.get("CantSaveToProjDir"), Res.get("Warning"),
						JOptionPane.ERROR_MESSAGE);
				tryAgain = true;
				continue;
			}
			
		String newProjectName = FileUtils.getFileNameExtensionRemoved(newProjectFile.getAbsolutePath());
			if (newProjectName.endsWith(Res.get("supported.bundle_ext"))) {
				newProjectName = FileUtils.getFileNameExtensionRemoved(newProjectName);
			}

			// The project becomes a folder named after the choice, plus the bundle extension on
			// Mac when enabled. The project file inside takes the folder's name plus the project
			// extension. Example: choosing "Trip" gives Trip/Trip plus the project extension.
			newProjectFile = new File(newProjectName + bndlExt);
			newProjectFile.mkdirs();
			newProjectFile = new File(newProjectFile, newProjectFile.getName()
					+ Res.get("project_ext"));

			if (!FileUtils.getExtension(newProjectFile.getName()).equalsIgnoreCase(
					Res.get("project_ext"))) {
				newProjectFile = new File(newProjectFile.getAbsolutePath() + Res.get("project_ext"));
			}

			if (!newProjectFile.getParentFile().canWrite()) {
				ErrorHandler.handleError(Res.get("LockedLocation"), app.getFrame());
				tryAgain = true;
				continue;
			}

			// The current file's name is refused outright. Otherwise No reopens the dialog, Cancel
			// aborts, and Yes overwrites.
			if (newProjectFile.exists()) {
				if (this.projectFile.getName().equalsIgnoreCase(newProjectFile.getName())) {
					JOptionPane.showMessageDialog(app.getFrame(), Res
							.get("CantSaveSameFile"), Res.get("Warning"),
							JOptionPane.ERROR_MESSAGE);
					tryAgain = true;
					continue;
				}

				String msg = Utility.formatRes("ProjectExists", newProjectFile.getName());
				result = JOptionPane.showConfirmDialog(app.getFrame(), msg, 
						Res.get("Warning"), JOptionPane.YES_NO_CANCEL_OPTION);
				
				if (result == JOptionPane.CANCEL_OPTION)
					return rValue;
				if (result == JOptionPane.NO_OPTION)
					tryAgain = true;
			}

		} // end tryAgain loop

		// The chosen directory is still readable after dispose and is remembered for the next Save
		// As.
		fileDialog.dispose();
		/* save that Save As dir for later */
		Prefs.getInstance().saveAsDir = fileDialog.getDirectory();
		
		app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// This object is passed as the RunProcess, so runThisProcess carries out the save while
		// the wait dialog shows.
		RunProcessWithWaitDialog rpwwd = new RunProcessWithWaitDialog(this, Res
				.get("SavingMsg"), Res.get("Save"));
		rpwwd.doProcessWithDialog();

		rValue = true;
		app.getFrame().setCursor(Cursor.getDefaultCursor());
		app.getCanvas().render();
		return rValue;
	}

	@Override
	public void runThisProcess() {
		runSaveAsProcess();

	}

}
