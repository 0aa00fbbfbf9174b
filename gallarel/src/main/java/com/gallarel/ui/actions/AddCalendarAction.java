/*
 * Adds a calendar object to the page currently shown on the canvas. doAction reads the triggering
 * event's action command, and the calendar gets year defaults only when that command equals
 * ADDYEARCAL. doNewCalendar builds a square CalendarObject half the size of the canvas's smaller
 * side, centered in the visible view. addCalendarObject then places it on its page, initializes
 * and selects it, posts an undo edit, marks the project dirty and re-renders the page. The
 * constructor injects the icon fields from the "images" resources before storing them as action
 * values.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.CalendarEditor;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.CalendarObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.ui.undo.Undo_AddEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.undo.UndoableEdit;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class AddCalendarAction extends ApplicationAction
{
	@InjectedResource(key="TB_addCalendar")
	private ImageIcon largeIcon;
	@InjectedResource(key="TB_addCalendarPressed")
	private ImageIcon largeIconPressed;
	@InjectedResource(key="TB_addCalendarRollover")
	private ImageIcon largeIconRollover;
	@InjectedResource(key="MB_addCalendar")
	private ImageIcon smallIcon;
	@InjectedResource(key="CP_addCalendar")
	private ImageIcon extraLargeIcon;
	@InjectedResource(key="CP_addCalendarPressed")
	private ImageIcon extraLargeIconPressed;
	@InjectedResource(key="CP_addCalendarRollover")
	private ImageIcon extraLargeIconRollover;

	
    public AddCalendarAction() {
		super(Res.get("Item_AddCalendar"));
		
		// The icon fields have no initializers and stay null until the injector fills them, so
		// this call must come before the putValue calls below.
		injectResources();
		
		putValue("ShortDescription", Res.get("TT_newCalendar"));
		putValue("SwingLargeIconKey",largeIcon);
		putValue("PressedIconKey",largeIconPressed);
		putValue("RolloverIconKey",largeIconRollover);
		putValue("SmallIcon",smallIcon);
		putValue("ExtraLargeIconKey",extraLargeIcon);
		putValue("ExtraLargeIconKeyPressed",extraLargeIconPressed);
		putValue("ExtraLargeIconKeyRollover",extraLargeIconRollover);
	}
    
	private void injectResources()
	{
		ResourceInjector.get("images").inject(this);
	}

	@Override
	public int doAction()
	{
		String action = event.getActionCommand();
		// A missing command falls back to a plain calendar, and any command other than ADDYEARCAL
		// also gives a plain calendar.
		if(action==null)
			action = CalendarEditor.ADDCALENDAR;
		doNewCalendar(action.equals(CalendarEditor.ADDYEARCAL));
		return 0;
	}

	private void doNewCalendar(boolean isYearCalendar)
	{
		MainDialog app = Builder.mainDialog;
		ProjectComponent page =	app.getCanvas().getCurrentRendering();
		// With no rendered page nothing is created, and command states are not refreshed.
		if(page != null) {
			try {
				CalendarObject lObj = new CalendarObject(page);
				if(isYearCalendar) {
					lObj.setYearDefaults();
				}
				
				// Example: a canvas of 800 by 600 gives small = 600, so the calendar is a 300 by
				// 300 square.
				int small = Math.min(ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight);
				int w = small / 2;
				int h = w;
				
				Rectangle objRect = app.getCanvas().getCenteredViewBounds(new Dimension(w,h));

				addCalendarObject(lObj,objRect);
			} catch(Exception ex) {
				// Errors are reported against the main frame, and command states are still
				// refreshed afterwards.
				ErrorHandler.handleError(ex, app.getFrame());
			}
			app.setCommandStates();
		}
	}

    private void addCalendarObject(CalendarObject lObj, Rectangle objRect)
	{
		MainDialog app = Builder.mainDialog;
		AppCommander commander = app.getCommander();
		
		if(lObj != null) {
			// The boundary is set before the object joins its page and is initialized against the
			// canvas.
			lObj.setBoundary(objRect);

			ProjectComponent page = lObj.getParentComponent();
			page.addPageObject(lObj);

			lObj.init(app.getCanvas());
			app.getCanvas().setSelectedObject(lObj);
			ArrayList<PageObject> list = new ArrayList<PageObject>();
			list.add(lObj);
			app.getAlbumEditPanel().selectPageObjects(list);

			// One Undo_AddEdit per calendar is posted, so the addition is a single undoable step.
			UndoableEdit add1 = new Undo_AddEdit(page, lObj);
			app.getUndoSupport().postEdit(add1);

			// Setting the dirty flag and page.redraw before render makes the new calendar show at
			// once; the cursor is then reset to the default.
			commander.projectDirty = true;
			page.redraw = true;
			app.getCanvas().render(page);
			app.getFrame().setCursor(Cursor.getDefaultCursor());
		}

	}
	
}
