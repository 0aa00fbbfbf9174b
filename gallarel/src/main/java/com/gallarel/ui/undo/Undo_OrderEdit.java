/*
 * Moves one object to a stored position in its page's object list and remembers where it came
 * from. Repeated calls therefore alternate between the two positions, and redo is the same call.
 */
package com.gallarel.ui.undo;

import com.gallarel.framework.Builder;
import com.gallarel.model.ProjectComponent;
import com.gallarel.util.Res;

import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class Undo_OrderEdit extends AbstractUndoableEdit
{
	private Object element;
	private int index;
	private ProjectComponent page;
	private String menuName;
	
	public Undo_OrderEdit(ProjectComponent page, Object element, int index)
	{
		this.page = page;
		this.index = index;
		this.element = element;
		menuName = Res.get("Reorder");
	}

	public void undo() throws CannotUndoException 
	{
		List objList = page.getPageObjects();

		// The old position is read before removal, so it refers to the list as it stood. For
		// example, an element at 3 with a stored index of 1 is removed, inserted at 1, and index
		// becomes 3 for redo.
		int i = objList.indexOf(element);
		objList.remove(element);
		objList.add(index, element);
		index = i;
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
