/*
 * Records one property key and, for one or more page objects, the value to put back for that key,
 * so that a property change made to several objects at once can be reverted and reapplied. Each
 * undo walks the entries from last added to first. For each entry it writes the stored value into
 * the object and keeps the object's current value in the same slot, so the same method also serves
 * as redo. After the walk it repaints the main canvas and marks the project dirty.
 */
package com.gallarel.ui.undo;

import com.gallarel.framework.Builder;
import com.gallarel.model.PageObject;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class Undo_ObjectsProperty extends AbstractUndoableEdit
{
	/**
	 * Kept index-aligned with values: entry i of each list belongs together, so every addElement
	 * appends to both lists.
	 */
	private List<PageObject> elements = new ArrayList<PageObject>();
	private List<Object> values = new ArrayList<Object>();

	private String menuName;
	private String key;
	/**
	 * When true, undo clears the init flag of each object it touches; setInitFlagOnUndo(false)
	 * turns this off.
	 */
	private boolean doInit = true;

	public Undo_ObjectsProperty(PageObject element, String undoStr, String key, boolean value)
	{
		this.key = key;
		menuName = undoStr;
		addElement(element, value);
	}
	
	public Undo_ObjectsProperty(PageObject element, String undoStr, String key, int value)
	{
		this.key = key;
		menuName = undoStr;
		addElement(element, value);
	}
	
	public Undo_ObjectsProperty(PageObject element, String undoStr, String key, String value)
	{
		this.key = key;
		this.menuName = undoStr;
		addElement(element, value);
	}
	
	public void addElement(PageObject element, int value)
	{
		elements.add(element);
		values.add(new Integer(value));
	}
	
	public void addElement(PageObject element, boolean value)
	{
		elements.add(element);
		values.add(new Boolean(value));
	}
	
	public void addElement(PageObject element, double value)
	{
		elements.add(element);
		values.add(new Double(value));
	}
	
	/**
	 * A null value is kept as null, which undo reads as "the property was absent" and answers by
	 * removing the key.
	 */
	public void addElement(PageObject element, String value)
	{
		elements.add(element);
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
		for(int i = elements.size()-1; i >= 0; i--)
		{
			PageObject element = elements.get(i);
			Object vObj = values.get(i);
			if(vObj == null)
			{
				// Removing the key stores the current text value, so the next pass takes the
				// String branch and writes that value back.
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
				// An absent property is remembered as null, so the next pass removes the key
				// instead of writing a number. For example, a stored 5 over a missing key sets 5
				// and stores null, and redo then removes the key again.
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
				double oldValue = element.getPropertyValueDouble(key);
				values.set(i, new Double(oldValue));
				element.setPropertyValueDouble(key, (Double)vObj);
			}
			if(doInit)
				element.setInitFlag(false);
		}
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
