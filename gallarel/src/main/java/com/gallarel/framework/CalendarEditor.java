/*
 * Applies control events from the calendar edit panel to every selected calendar object. setEdit
 * gives the singleton its list of objects. For each event, actionPerformed compares each object's
 * property with the control's value and changes only the objects that differ. buildUndo gathers
 * those objects into one undo edit, which is posted afterwards; if anything changed, the project
 * is marked dirty and the canvas is re-rendered.
 */
package com.gallarel.framework;

import com.gallarel.dlog.CalendarDialog;
import com.gallarel.model.CalendarObject;
import com.gallarel.model.PageObject;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddCalendarAction;
import com.gallarel.ui.undo.Undo_ObjectsEdit;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;

import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;

/**
 * This class updates the controls for editing CalendarObjects. Note that the user may select
 * any number of calendar objects in order to set their properties.
 */
public class CalendarEditor implements ActionListener
{
	public final static CalendarEditor INSTANCE = new CalendarEditor();

	/**
	 * Object currently being handled; buildUndo records whichever object this holds, so each loop
	 * sets it before calling.
	 */
	private CalendarObject object;
	private List<PageObject> objects;
	/**
	 * Undo edit gathered during one event; it is null between events.
	 */
	private Undo_ObjectsEdit undo;
	/**
	 * When true, actionPerformed ignores every command except the two add commands.
	 */
	private boolean processingEvent = false;

	public static String ADDCALENDAR = "addCalendar";
	public static String ADDYEARCAL = "addYearCalendar";
	public static String CHANGEYEAR = "changeYear";
	public static String CHANGEMONTH = "changeMonth";
	public static String CHANGETYPE = "changeType";
	public static String HEADERTOGGLE = "headerToggle";
	public static String HEADERSETTINGS = "headerSettings";
	public static String GRIDTOGGLE = "gridToggle";
	public static String GRIDSETTINGS = "gridSettings";
	public static String DATESTOGGLE = "datesToggle";
	public static String DATESSETTINGS = "datesSettings";
	public static String REMOVE = "Remove";

	private CalendarEditor()
	{		
	}
	
	/**
	 * Replaces the edited list; the previously supplied list is emptied in place, so a caller
	 * still holding it sees it cleared.
	 */
	public void setEdit(List<PageObject> objList)
	{
		object = null;
		if(objects != null)
			objects.clear();
		objects = null;
		objects = objList;
	}
	
	public List getEdit()
	{
		return objects;
	}

	public void actionPerformed(ActionEvent e)
	{
		String action = e.getActionCommand();

    // The add commands go to AddCalendarAction and then also reach the block below, where no
    // branch matches them.
    if (action.equals(ADDCALENDAR) || action.equals(ADDYEARCAL))
		{
      AddCalendarAction newAction = (AddCalendarAction)ActionFactory.getAction(AddCalendarAction.class);
      newAction.actionPerformed(e);
    }

		if(!processingEvent && objects != null)
		{
			// Needs a non-empty list of CalendarObjects; the first one is the object the settings
			// dialog is opened on.
			this.object = (CalendarObject)objects.get(0);
			String item = null;
			int itemIndex = -1;
			boolean changed = false;
			int old;
			int size;
			int year;
			if (e.getSource() instanceof JComboBox)
			{
				JComboBox cb = (JComboBox)e.getSource();
				item = (String) cb.getSelectedItem();
				itemIndex = cb.getSelectedIndex();
			}

			if (action.equals(CHANGEMONTH))
			{
				if(item != null && itemIndex >= 0)
				{
					for(PageObject o: objects)
					{
            object = (CalendarObject)o;
						old = object.getPropertyValueInt("calendarMonth");
            if(itemIndex != old)
						{
							buildUndo();
							// The month stored is the combo index, so the first entry is month 0;
							// objects already on that month get no undo entry.
							object.setPropertyValueInt("calendarMonth", itemIndex);
							changed = true;
						}
					}
				}
			}
			else if (action.equals(CHANGEYEAR))
			{
				if(item != null && itemIndex >= 0)
				{
					for(PageObject o: objects)
					{
            object = (CalendarObject)o;
						// Undo is recorded only for objects whose year changes. Year items
						// must parse as integers.
            old = object.getPropertyValueInt("calendarYear");
						year = Integer.parseInt(item);
						if (year != old)
						{
							buildUndo();
							object.setPropertyValueInt("calendarYear", year);
							changed = true;
						}
					}
				}
			}
			else if (action.equals(CHANGETYPE))
			{
				// nothing to do for a type change
			}
			else if (action.equals(HEADERTOGGLE))
			{
				// See what the calendar is currently showing vs what it should show
				size = 40;
				// Checked means header size 40 and unchecked means 0; for example, unchecking sets
				// 0 and skips objects already at 0.
				if (((JCheckBox)e.getSource()).isSelected() == false)
				{
					// Not selected.
					size = 0;
				}
				for(PageObject o: objects)
				{
          object = (CalendarObject)o;
					old = object.getPropertyValueInt("headerSize");
					if (old != size)
					{
						buildUndo();
						object.setPropertyValueInt("headerSize", size);
						changed = true;
					}
				}
			}
			else if (action.equals(GRIDTOGGLE))
			{
				boolean isOn = ((JCheckBox)e.getSource()).isSelected();
				for(PageObject o: objects)
				{
          object = (CalendarObject)o;
					// The booleans are compared as 1 or 0, so only objects whose value differs are
					// recorded and changed.
					old = object.getPropertyValueBoolean("showGridLines") ? 1 : 0;
					if(old != (isOn ? 1 : 0))
					{
						buildUndo();
						object.setPropertyValueBoolean("showGridLines", isOn);
						changed = true;
					}
				}
			}
			else if (action.equals(DATESTOGGLE))
			{
				// Note that the toggle is for 'don't show dates in calendar day'
				boolean isOff = (((JCheckBox)e.getSource()).isSelected() == false);
				for(PageObject o: objects)
				{
          object = (CalendarObject)o;
					old = object.getPropertyValueBoolean("hideDates") ? 1 : 0;
					if(old != (isOff ? 1 : 0))
					{
						buildUndo();
						object.setPropertyValueBoolean("hideDates", isOff);
						changed = true;
					}
				}
			}
			else if (action.equals(HEADERSETTINGS) ||
				action.equals(GRIDSETTINGS) ||
				action.equals(DATESSETTINGS))
			{
				// The listener for the date form font selections,
				// and other settings
				buildUndo();
				MainDialog mainDlg = Builder.mainDialog;
  		  JFrame frame = mainDlg.getFrame();
  		  CalendarDialog dialog = mainDlg.getDialogManager().getCalendarDialog(frame, object);
        dialog.showCalendarPanel(action);
		    ProjectCanvas canvas = mainDlg.getCanvas();
		    GraphicsConfiguration gc = frame.getGraphicsConfiguration();
		    Rectangle screenBounds = gc.getBounds();
		    Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
		    int dialogW = dialog.getPreferredSize().width;
		    int dialogH = dialog.getPreferredSize().height;
		    Rectangle objBounds = object.getBoundary();
		    // On a right-hand page, the boundary's x is shifted by the canvas offset plus one
		    // canvas width before it is scaled to screen pixels.
		    if(canvas.isRightHandPage())
		    {
		      objBounds.x += canvas.getOffsetX();
		      objBounds.x += ProjectDefines.CanvasWidth;
        }
        objBounds = canvas.scaleScreenRect(objBounds);
        int canvasX = canvas.getLocationOnScreen().x;
		    int canvasY = canvas.getLocationOnScreen().y;
		    // The dialog opens 15 pixels to the right of the object, level with its top.
		    int x = canvasX + objBounds.x + objBounds.width + 15;
		    int y = canvasY + objBounds.y;
		    // The position is clamped to the screen. For example, with the screen at x 0 and 1920
		    // wide, a dialog 400 wide and a right inset of 0, a computed x of 1700 gives 2100 >
		    // 1920, so x becomes 1520.
		    if(x + dialogW > screenBounds.x + screenBounds.width)
		      x = screenBounds.x + screenBounds.width - dialogW - screenInsets.right;
		    if(y + dialogH > screenBounds.y + screenBounds.height)
		      y = screenBounds.y + screenBounds.height - dialogH - screenInsets.bottom;
		    dialog.setLocation(x, y);

        dialog.setVisible(true);
        // okClicked decides the outcome: accepted settings spread to the other objects, while
        // cancelling drops the pending undo edit.
        changed = dialog.okClicked;
				if (changed)
				{
					for(PageObject o: objects)
					{
						// The dialog was opened on the first object; its settings are saved into
						// each other selected object, and each is added to the undo edit first.
						if(o != object)
						{
		          object = (CalendarObject)o;
		          buildUndo();
			        dialog.saveCalendarSettings((CalendarObject)o);
						}
					}
				}
				else
					undo = null;
			}
			else if (action.equals(REMOVE))
			{
				// Removal goes through the commander's deleteSelectedObject and marks the project
				// dirty directly; changed stays false, so no re-render happens here.
				AppCommander commander = Builder.mainDialog.getCommander();
				commander.deleteSelectedObject();
				Builder.mainDialog.setProjectDirty();
			}

			// Did we need to make an undo object
			if (undo != null)
			{
				// All objects changed by this one event are posted as a single undo edit.
				MainDialog mainDlg = Builder.mainDialog;
				mainDlg.getUndo().postEdit(undo);
				undo = null;
			}

			if (changed)
			{
				// Each object's init flag is then cleared, and the parent of the last object
				// handled is flagged for redraw before the canvas renders.
				Builder.mainDialog.setProjectDirty();
				// tell object its dirty as well so other listeners can draw correctly
				for(PageObject o: objects)
					o.setInitFlag(false);
				object.getParentComponent().redraw = true;
				Builder.mainDialog.getCanvas().render();
			}
		}
	}

	public void setProcessingEvent(boolean processing)
	{
		this.processingEvent = processing;
	}

	/**
	 * The first call in an event creates the edit for the current object; later calls add the
	 * current object to it.
	 */
	private void buildUndo()
	{
		if (undo == null)
			undo = new Undo_ObjectsEdit(object, Res.get("CalendarEditor.UndoEdit"));
		else
			undo.addElement(object);
	}
}
