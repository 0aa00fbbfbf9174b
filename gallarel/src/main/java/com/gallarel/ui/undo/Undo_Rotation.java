/*
 * Swaps an object's rotation with a stored one. Undo reads the current "rotation" property,
 * applies the stored angle through setRotation and keeps the angle it read, so redo repeats undo
 * to swap back. For example, a stored 90 over a current 180 applies 90 and stores 180.
 */
package com.gallarel.ui.undo;

import com.gallarel.framework.Builder;
import com.gallarel.model.PageObject;
import com.gallarel.util.Res;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class Undo_Rotation extends AbstractUndoableEdit
{
	private PageObject element;
	private int rotation;
	private String menuName;
	
	public Undo_Rotation(PageObject element, int rotation)
	{
		this.element = element;
		this.rotation = rotation;
		menuName = Res.get("Rotate");
	}

	public void undo() throws CannotUndoException 
	{
		int oldRotation = element.getPropertyValueInt("rotation");
		element.setRotation(rotation);
		rotation = oldRotation;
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
