/*
 * Reinserts page objects removed from one page, and removes them again on redo. Undo works from
 * the last recorded entry to the first. With [a,b,c], removing a at 0 and then c at 1 is reversed
 * by inserting c at 1 and then a at 0, which gives [a,b,c].
 */
package com.gallarel.ui.undo;

import com.gallarel.framework.Builder;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class Undo_RemoveEdit extends AbstractUndoableEdit
{
	private List<PageObject> elements = new ArrayList<PageObject>();
	private List<Integer> indexes = new ArrayList<Integer>();
	private ProjectComponent page;
	private String menuName;
	
	public Undo_RemoveEdit(ProjectComponent page, PageObject element, int index)
	{
		this.page = page;
		addElement(element, index);
		menuName = Res.get("Remove");
	}
	
	public void addElement(PageObject element, int index)
	{
		elements.add(element);
		indexes.add(new Integer(index));
	}

	public void undo() throws CannotUndoException 
	{
		for(int i = elements.size()-1; i >= 0; i--)
		{
			PageObject element = elements.get(i);
			int index = indexes.get(i);

			// Each object is reattached to the page and reinitialized against the main canvas. An
			// init failure is passed to ErrorHandler, and the loop carries on with the remaining
			// objects.
			page.insertPageObject(element, index);
			element.setParentComponent(page);
			try
			{
				element.init(Builder.mainDialog.getCanvas());
			}
			catch (Throwable t) { ErrorHandler.handleError(t); }
		}
		// Flags the page for redrawing before the canvas render.
		page.redraw = true;
		Builder.mainDialog.getCanvas().render();
		Builder.mainDialog.setProjectDirty();
	}
	
	public void redo() throws CannotRedoException 
	{
		for(int i = elements.size()-1; i >= 0; i--)
		{
			PageObject element = elements.get(i);
			// Redo finds each object by its current position in the list rather than by the
			// recorded index, then calls clean on it once it is removed.
			int index = page.getPageObjects().indexOf(element);

			page.removePageObject(index);
			element.clean();
		}
		Builder.mainDialog.getCanvas().render();
		Builder.mainDialog.setProjectDirty();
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
