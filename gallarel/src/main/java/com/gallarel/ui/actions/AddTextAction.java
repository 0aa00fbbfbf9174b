/*
 * Adds a text object to the page selected in the project tree, placed in a 200x200 box centred in
 * the current view. Depending on the "EditTextOnCanvas" feature, the object is created empty for
 * editing on the canvas, or its content is first written by a style dialog. Both paths end in
 * addTextObject, which adds the object to the page and posts one undoable edit.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.StyleDialog;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.model.Category;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.TextObject;
import com.gallarel.ui.undo.Undo_AddEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.undo.UndoableEdit;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class AddTextAction extends ApplicationAction {
	@InjectedResource(key="TB_addText")
	protected ImageIcon largeIcon;
	@InjectedResource(key="TB_addTextPressed")
	protected ImageIcon largeIconPressed;
	@InjectedResource(key="TB_addTextRollover")
	protected ImageIcon largeIconRollover;
	@InjectedResource(key="MB_addText")
	protected ImageIcon smallIcon;
	@InjectedResource(key="CP_addText")
	private ImageIcon extraLargeIcon;
	@InjectedResource(key="CP_addTextPressed")
	private ImageIcon extraLargeIconPressed;
	@InjectedResource(key="CP_addTextRollover")
	private ImageIcon extraLargeIconRollover;

	public AddTextAction() {
		super(Res.get("Item_AddText"));
		ResourceInjector.get("images").inject(true, this);
		putValue(SHORT_DESCRIPTION, Res.get("TT_newText"));
		putValue("SwingLargeIconKey", largeIcon);
	    putValue("PressedIconKey", largeIconPressed);
	    putValue("RolloverIconKey", largeIconRollover);
		putValue(SMALL_ICON, smallIcon);
		putValue("ExtraLargeIconKey", extraLargeIcon);
		putValue("ExtraLargeIconKeyPressed", extraLargeIconPressed);
		putValue("ExtraLargeIconKeyRollover", extraLargeIconRollover);
	}
	
	/**
	 * Always returns 0, whether or not a text object was added.
	 */
	public int doAction() {
		MainDialog app = Builder.mainDialog;
		AppCommander commander = app.getCommander();
		StyleDialog style;
		
		// The box is computed before the branch, so both paths place the object in the same
		// centred spot.
		int w = 200, h = 200;
		Rectangle viewRect = app.getCanvas().getCenteredViewBounds(
				new Dimension(w, h));

		// With on-canvas editing there is no content file yet, so a null path is passed and no
		// "fileName" property is set.
		if (FeatureMap.getInstance().get("EditTextOnCanvas")) {
			addTextObject(viewRect, null);
		} else {
			// The wait cursor covers only the time taken to get the style dialog and is reset
			// before the dialog is shown.
			app.getFrame().setCursor(
				Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			style = app.getDialogManager().
				getStyleDialog(app.getFrame(), commander.project);
			app.getFrame().setCursor(Cursor.getDefaultCursor());
			style.setLocationRelativeTo(app.getFrame());
			style.setVisible(true);
			// The dialog's result is read only after setVisible returns, and nothing is added if
			// the user did not confirm or writing the text document failed.
			if (style.success) {
				boolean ok = style.writeTextDocument();
				if (ok) {
					addTextObject(viewRect, style.getFileName());		
				}
			}
			// The dialog is disposed on every path through this branch, including cancel and a
			// failed write.
			style.dispose();
		}
		return 0;
	}
	

	/**
	 * Does nothing if no tree node is selected, if a category has no slide show page, or if the
	 * page is locked.
	 */
	public void addTextObject(Rectangle objRect, String objPath) {
		MainDialog app = Builder.mainDialog;
		ProjTreeNode nodeInfo;
		ProjectComponent page;
		TextObject tObj;
		
		nodeInfo = app.getProjTree().getSelectedNode();
		if (nodeInfo != null) {
			page = nodeInfo.getNodeComponent();
			if (page instanceof Category) {
				page = app.getCanvas().getSlideShowPage((Category)page);
			}
			if (page != null) {
				if (page.isLocked()) return;
				tObj = new TextObject(page);			
				tObj.setBoundary(objRect);
				if (objPath != null) {
					// Only the last path element is stored, so "/work/notes/a.rtf" becomes
					// "a.rtf".
					String fileName = new File(objPath).getName();
					tObj.setPropertyValue("fileName", fileName);
				}
				if (!FeatureMap.getInstance().get("EditTextOnCanvas")) {
					// The leading preference is parsed as a float and truncated, so "12.7" gives
					// 12; a non-numeric value throws NumberFormatException here.
					String str = Prefs.getInstance().getProperty("leading");
					if (str != null) tObj.setPropertyValueInt("leading",
							Float.valueOf(str).intValue());
				}
				
				page.addPageObject(tObj);
				
				// The object is already on the page, so a failed init is reported but the object
				// stays on the page and its undo edit is still posted.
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
				// With on-canvas editing, the new object goes straight into editing only when the
				// "EditTextOnAdd" preference parses as true.
				if (FeatureMap.getInstance().get("EditTextOnCanvas")) {
					String str = Prefs.getInstance().getProperty("EditTextOnAdd");
					if (str != null) {
						if (Boolean.valueOf(str)) tObj.editOnCanvas(true);
					}
				}
			}
		}
	}
}
