/*
 * Adds a text art object to the page selected in the project tree, either in a default 400x125 box
 * or in one centred on a given point. An optional style file can be loaded into the object first.
 * The object is added to the page, one undoable edit is posted, and text editing starts in the
 * text art controls. All entry points lead to the three-argument addTextArtObject.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.model.Category;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.TextArtObject;
import com.gallarel.ui.undo.Undo_AddEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.undo.UndoableEdit;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class AddTextArtAction extends ApplicationAction {
	@InjectedResource(key="TB_addTextArt")
	private ImageIcon largeIcon;
	@InjectedResource(key="TB_addTextArtPressed")
	private ImageIcon largeIconPressed;
	@InjectedResource(key="TB_addTextArtRollover")
	private ImageIcon largeIconRollover;
	@InjectedResource(key="MB_addTextArt")
	private ImageIcon smallIcon;
	@InjectedResource(key="CP_addTextArt")
	private ImageIcon extraLargeIcon;
	@InjectedResource(key="CP_addTextArtPressed")
	private ImageIcon extraLargeIconPressed;
	@InjectedResource(key="CP_addTextArtRollover")
	private ImageIcon extraLargeIconRollover;
	

	/**
	 * These sizes are static and not final, so a change here affects every instance and every
	 * later call.
	 */
	protected static int DEFAULT_WIDTH = 400;
	protected static int DEFAULT_HEIGHT = 125;

	public AddTextArtAction() {
		super(Res.get("Item_AddTextArt"));
		injectResources();
		putValue(SHORT_DESCRIPTION, Res.get("TT_addTextArt"));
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
	
	/**
	 * Always returns 0 and adds the object without a content file or a style file.
	 */
	public int doAction() {
		Rectangle viewRect = Builder.mainDialog.getCanvas().getCenteredViewBounds(
				new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
		addTextArtObject(viewRect, null);
		return 0;
	}
	
	/**
	 * A null point places the box at the centred view position. Otherwise the box is centred on
	 * the point: (500, 300) gives x = 500 - 200 = 300 and y = 300 - 62 = 238, because 125 / 2
	 * truncates to 62.
	 */
	public void addTextArtObject(File styleFile, Point pt) {
		int x, y;
		
		if (pt == null) {
			Rectangle viewRect = Builder.mainDialog.getCanvas().getCenteredViewBounds(
					new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
			x = viewRect.x; y = viewRect.y;
		} else {
			x = pt.x - DEFAULT_WIDTH / 2;
			y = pt.y - DEFAULT_HEIGHT / 2;
		}
		addTextArtObject(new Rectangle(x, y, DEFAULT_WIDTH, DEFAULT_HEIGHT),
				null, styleFile);
	}
	
	public void addTextArtObject(Rectangle objRect, String objPath) {
		addTextArtObject(objRect, objPath, null);
	}
	
	/**
	 * Does nothing if no tree node is selected, if a category has no slide show page, or if the
	 * page is locked.
	 */
	public void addTextArtObject(Rectangle objRect, String objPath, File styleFile) {
		MainDialog app = Builder.mainDialog;
		ProjTreeNode nodeInfo;
		ProjectComponent page;
		TextArtObject tObj;
		
		nodeInfo = app.getProjTree().getSelectedNode();
		if (nodeInfo != null) {
			page = nodeInfo.getNodeComponent();
			if (page instanceof Category) {
				page = app.getCanvas().getSlideShowPage((Category)page);
			}
			if (page != null) {
				if (page.isLocked()) return;
				tObj = new TextArtObject(page);
				// An unreadable style file is reported, and the object is still added with
				// whatever style it had before the load.
				if (styleFile != null) {
					try {
				    	tObj.loadStyleFromFile(styleFile);
					} catch (IOException ex) {
						ErrorHandler.handleError(ex);
					}
				}
				// The boundary is set after the style is loaded, so the given rectangle is applied
				// last.
				tObj.setBoundary(objRect);
				if (objPath != null) {
					// Only the last path element is stored, so "/work/art/b.txt" becomes "b.txt".
					String fileName = new File(objPath).getName();
					tObj.setPropertyValue("fileName", fileName);
				}
				if (!FeatureMap.getInstance().get("EditTextOnCanvas")) {
					// The leading preference is parsed as a float and truncated, for example
					// "14.5" to 14, and is applied only when on-canvas editing is off.
					String str = Prefs.getInstance().getProperty("leading");
					if (str != null) tObj.setPropertyValueInt("leading",
							Float.valueOf(str).intValue());
				}
				
				page.addPageObject(tObj);
				
				// The object is already on the page, so a failed init is reported but the undo
				// edit, selection and render still follow.
				try {
					tObj.init(app.getCanvas());
	            } catch (Exception t) {
	            	ErrorHandler.handleError(
	            			t, "Error loading image to display in text object.");
	            }
				app.getCanvas().setSelectedObject(tObj);
				UndoableEdit add = new Undo_AddEdit(page, tObj);
				app.getUndoSupport().postEdit(add);
				Builder.mainDialog.setProjectDirty();
				page.redraw = true;
				app.getCanvas().render(page);
				app.setToolbarsForSelection();
				// Text editing is started after the object is selected and rendered, on every
				// successful add regardless of the feature setting.
				app.getAlbumEditPanel().getTextArtControls().beginTextEdit();
			}
		}
	}
}
