/*
 * Reverts and reapplies changes to several properties of a single page object. Each key is paired
 * with the value to restore. Undo walks the pairs from last added to first, applies each stored
 * value and keeps the object's current value in its slot, so redo is another undo call. After the
 * walk it may clear the object's init flag once, then repaints the canvas and marks the project
 * dirty.
 */
package com.gallarel.ui.undo;

import com.gallarel.framework.Builder;
import com.gallarel.model.PageObject;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class Undo_PropertyEdit extends AbstractUndoableEdit
{
	private PageObject element;
	/**
	 * Index-aligned with values; each constructor and addElement appends to both lists, so they
	 * always have the same length.
	 */
	private List<String> keys = new ArrayList<String>();
	private List<Object> values = new ArrayList<Object>();
	private String menuName;
	private boolean doInit = true;
	
	public Undo_PropertyEdit(PageObject element, String undoStr, String key, boolean value)
	{
		this.element = element;
		keys.add(new String(key));
		values.add(new Boolean(value));
		menuName = undoStr;
	}
	
	public Undo_PropertyEdit(PageObject element, String undoStr, String key, int value)
	{
		this.element = element;
		keys.add(new String(key));
		values.add(new Integer(value));
		menuName = undoStr;
	}
	
	public Undo_PropertyEdit(PageObject element, String undoStr, String key, String value)
	{
		this.element = element;
		keys.add(new String(key));
		// Null records that the property did not exist; undo then removes the key.
		if(value == null)
			values.add(value);
		else
			values.add(new String(value));
		menuName = undoStr;
	}
	
	public void addElement(String key, boolean value)
	{
		keys.add(new String(key));
		values.add(new Boolean(value));
	}
	
	public void addElement(String key, int value)
	{
		keys.add(new String(key));
		values.add(new Integer(value));
	}
	
	public void addElement(String key, double value)
	{
		keys.add(new String(key));
		values.add(new Double(value));
	}
	
	public void addElement(String key, String value)
	{
		keys.add(new String(key));
		if(value == null)
			values.add(value);
		else
			values.add(new String(value));
	}
	
	public void setInitFlagOnUndo(boolean value)
	{
		this.doInit = value;
	}
	
	public void undo() throws CannotUndoException 
	{
		for(int i = keys.size()-1; i >= 0; i--)
		{
			Object vObj = values.get(i);
			String key = keys.get(i);
			// Removing the key stores its current text value, so the next pass goes through the
			// String branch and writes it back.
			if(vObj == null)
			{
				String oldValue = element.getPropertyValue(key);
				values.set(i, oldValue);
				element.removeProperty(key);
			}
			else if(vObj instanceof Boolean)
			{
				boolean oldValue = element.getPropertyValueBoolean(key);
				values.set(i, new Boolean(oldValue));
				element.setPropertyValueBoolean(key, (Boolean)vObj);
			}
			else if(vObj instanceof Integer)
			{
				// An absent key is remembered as null, so the following pass removes it rather
				// than leaving a number behind.
				if(element.getPropertyValue(key) == null)
					values.set(i, null);
				else
				{
					int oldValue = element.getPropertyValueInt(key);
					values.set(i, new Integer(oldValue));
				}
				element.setPropertyValueInt(key, (Integer)vObj);
			}
			else if(vObj instanceof String)
			{
				String oldValue = element.getPropertyValue(key);
				values.set(i, oldValue);
				element.setPropertyValue(key, (String)vObj);
			}
			else if(vObj instanceof Double)
			{
				// Uses the same absent-key handling as the Integer branch: a stored 2.5 over a
				// missing key sets 2.5 and stores null.
				if(element.getPropertyValue(key) == null)
					values.set(i, null);
				else
				{
					double oldValue = element.getPropertyValueDouble(key);
					values.set(i, new Double(oldValue));
				}
				element.setPropertyValueDouble(key, (Double)vObj);
			}
		}
		// Runs once per pass, after all keys, unless setInitFlagOnUndo(false) was called.
		if(doInit)
			element.setInitFlag(false);
		Builder.mainDialog.getCanvas().render();
		Builder.mainDialog.setProjectDirty();
	}
	
	public void redo() throws CannotRedoException 
	{
		undo();
	}

	public boolean canUndo() 
	{
		return true;
	}
	
	public boolean canRedo()
	{
		return canUndo();
	}
	
	public String getPresentationName()
	{
		return menuName;
	}
}
