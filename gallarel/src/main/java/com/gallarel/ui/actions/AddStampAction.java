package com.gallarel.ui.actions;

import com.gallarel.dlog.StampsDialog;
import com.gallarel.event.ProjectEvent;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.model.Category;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.StampObject;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.undo.Undo_AddEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;

import javax.swing.ImageIcon;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

/**
 * Toolbar and menu action that opens the stamp picker, and that adds the picked image files to the
 * selected page as stamp objects.
 */
public class AddStampAction extends ApplicationAction {
	@InjectedResource(key="TB_addStamp")
	private ImageIcon largeIcon;
	@InjectedResource(key="TB_addStampPressed")
	private ImageIcon largeIconPressed;
	@InjectedResource(key="TB_addStampRollover")
	private ImageIcon largeIconRollover;
	@InjectedResource(key="MB_addStamp")
	private ImageIcon smallIcon;
	@InjectedResource(key="CP_addStamp")
	private ImageIcon extraLargeIcon;
	@InjectedResource(key="CP_addStampPressed")
	private ImageIcon extraLargeIconPressed;
	@InjectedResource(key="CP_addStampRollover")
	private ImageIcon extraLargeIconRollover;

	/**
	 * Created on first use and then kept, so doAction and addSplatterStamp share one dialog
	 * instance.
	 */
	private StampsDialog stampsDialog;
	
	public AddStampAction() {
		super(Res.get("Item_AddStamp"));
		injectResources();
		putValue(SHORT_DESCRIPTION, Res.get("TT_newStamp"));
		putValue("SwingLargeIconKey", largeIcon);
        putValue("PressedIconKey", largeIconPressed);
        putValue("RolloverIconKey", largeIconRollover);
		putValue(SMALL_ICON, smallIcon);
		putValue("ExtraLargeIconKey", extraLargeIcon);
		putValue("ExtraLargeIconKeyPressed", extraLargeIconPressed);
		putValue("ExtraLargeIconKeyRollover", extraLargeIconRollover);		
	}
	
	private void injectResources() {
		ResourceInjector.get("images").inject(true, this);
	}
	
	public int doAction() {
		if (stampsDialog == null) {
			stampsDialog =
				new StampsDialog(Builder.mainDialog.getFrame(), Res.get("AppName"), false);
		}
		stampsDialog.setVisible(true);
		return 0;
	}
	
	public void addSplatterStamp() {
		if (stampsDialog == null) {
			stampsDialog =
				new StampsDialog(Builder.mainDialog.getFrame(), Res.get("AppName"), false);
		}
		stampsDialog.setForSplatter(true);
		// Splatter mode is shown modal, so setVisible blocks until the dialog closes. Both flags
		// are then reset so that the next doAction opens the normal non-modal picker.
		stampsDialog.setModal(true);
		stampsDialog.setVisible(true);
		stampsDialog.setModal(false);
		stampsDialog.setForSplatter(false);
	}
	
	/**
	 * Adds a new stamp object to the selected project component.  The parameter 'objPath'
	 * provides the file name to copy from.
	 * 
	 * @param objRect The boundary of the stamp, or null to size it from the image
	 * @param objPath
	 */
	
	public void addStampObject(Rectangle objRect, String objPath, int rgb) {
		String[] objPaths = new String[1];
		objPaths[0] = objPath;
		addStampObject(objRect, objPaths, rgb);
	}
	
	/**
	 * Adds a number (one or more) of stamp objects to the selected project component.  The
	 * parameter 'objPath' provides the file names to copy from.
	 * 
	 * @param objRect The boundary of the stamps, or null to size them from the images
	 * @param objPath
	 */
	
	public void addStampObject(Rectangle objRect, String[] objPath) {
		addStampObject(objRect, objPath, Color.BLACK.getRGB());
	}
	
	/**
	 * Adds a number (one or more) of stamp objects to the selected project component.  The
	 * parameter 'objPath' provides the file names to copy from.
	 * 
	 * @param objRect
	 * @param objPath
	 * @param rgb The RGB color value for styling the stamps
	 */

	public void addStampObject(Rectangle objRect, String[] objPath, int rgb) {
		MainDialog app = Builder.mainDialog;
		AppCommander commander = app.getCommander();
		ProjTreeNode nodeInfo;
		ProjectComponent page;
		StampObject sObj;
		Undo_AddEdit add = null;
		File origFile = null;
		// Used only when stamps are sized from their images. Each stamp is placed 20 px further
		// right and down than the one before, so the third lands 40,40 from centre instead of on
		// top of the first.
		Point offset = new Point(0,0);

		nodeInfo = app.getProjTree().getSelectedNode();
		if (nodeInfo != null) {
			page = nodeInfo.getNodeComponent();
			// A selected Category stands for its slide show page. If there is none, nothing is
			// added.
			if (page instanceof Category) {
				page = app.getCanvas().getSlideShowPage((Category)page);
			}
			if (page != null) {
				// Returns before any file is copied, so a locked page gets no new files in the
				// object folder.
				if (page.isLocked()) return;
				sObj = null;
				// An empty array adds nothing and leaves sObj null, which skips all the refresh
				// work below.
				for (String path : objPath) {
					boolean stampIsSVG = false;
					sObj = new StampObject(page);
					// If bounding rectangle was provided use it
					if (objRect != null) {
						sObj.setBoundary(objRect);
					} else {
						
						// Get size of stamp image and scale it; SVG sizes are
						// converted from 72 dpi to 300 dpi
						
						try {
							Dimension dim = ImageToolKit.getImageSize(path);
							int w = (int) (dim.width * ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS));
							int h = (int) (dim.height * ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS));
							String ext = FileUtils.getExtensionOnly(path);
							if (ext.toLowerCase().contentEquals("svg") ||
								ext.toLowerCase().contentEquals("svgz")) {
								stampIsSVG = true;
								// This replaces the w and h scaled above. With a scale factor of
								// 1, an SVG that is 72 units wide gets 72 / 72 * 300 = 300 px.
								float ppi = 300 * ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS);
								w = Math.round(dim.width / 72f * ppi);
								h = Math.round(dim.height / 72f * ppi);
							}
		
							// Place stamp centered in current view
							Rectangle viewRect = app.getCanvas().getCenteredViewBounds(
										new Dimension(w, h));
							viewRect.x += offset.x;
							viewRect.y += offset.y;
							sObj.setBoundary(viewRect);
							offset.x += 20;
							offset.y += 20;
			            } catch (Exception ex) {
			            	// If there an error getting the image size, make it a resonable size
			            	int w = ProjectDefines.CanvasWidth / 2;
			            	int h = 300;
			            	sObj.setBoundary(new Rectangle(w/2, h/2, w, h));
			            }
					}
					// Copy file to the object folder of current project
					origFile = new File(path);
					// The stamp refers to a copy under a generated name in the project's object
					// folder. The source path is kept only as "originalFile".
					File localFile = new File(FileUtils.generateFilename(
							commander.project.projUtils.getProjectObjectFolder(),
							FileUtils.getExtension(path)));
					FileUtils.copyFile(origFile, localFile);
					String filename = localFile.getName();
			
					if (filename != null) {
						sObj.setPropertyValue("fileName", filename);
						sObj.setPropertyValue("originalFile", path);
						// The mask drops the alpha byte, so 0xFF123456 is stored as 0x123456 and
						// Color.BLACK is stored as 0.
						sObj.setPropertyValueInt("fillColor", rgb & 0xFFFFFF);
						
						// Non-SVG stamps are set to their best fit size
						if (!stampIsSVG) sObj.setBestFit();
						page.addPageObject(sObj);
						
						// If init fails, the error is reported, but the stamp stays on the page
						// and in the undo edit.
						try {
							sObj.init(app.getCanvas());
			            } catch (Exception t) {
			                ErrorHandler.handleError(t, "Unable to initialize stamp object");
			            }
						
						// All stamps from one call go into a single undo edit, so one undo removes
						// them all.
						if (add == null) {
							add = new Undo_AddEdit(page, sObj);
						} else {
							add.addElement(sObj);
						}
					}						
				}
				if (sObj != null) {
					app.setProjectDirty();
					// Only the last stamp added ends up selected.
					app.getCanvas().setSelectedObject(sObj);
					app.setToolbarsForSelection();
					app.setCommandStates();
					if (add != null) app.getUndoSupport().postEdit(add);
					page.redraw = true;
					app.getCanvas().render(page);
					// The event reports the folder of the last path only.
					if (origFile != null) {
						((AppFrame)app).fireProjectEvent(
							ProjectEvent.EVENT.STAMP_ADDED,
							origFile.getParentFile().getAbsolutePath(), null);
					}
				}
			}
		}
	}
}
