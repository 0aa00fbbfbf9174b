/*
 * Reverts and reapplies opacity changes across several page objects. Each object type keeps its
 * opacity in its own place: a field, a getter, or the text object's "imageopacity" property. Undo
 * therefore branches on the type, reads the current value, applies the stored one and writes the
 * read value back into that slot. Because each pass swaps the values, redo simply runs undo again,
 * and both finish by repainting the canvas and marking the project dirty.
 */
package com.gallarel.ui.undo;

import com.gallarel.framework.Builder;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.EmbellishObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.ShapeObject;
import com.gallarel.model.StampObject;
import com.gallarel.model.TextObject;
import com.gallarel.util.Res;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class Undo_OpacityEdit extends AbstractUndoableEdit
{
	private List<PageObject> elements = new ArrayList<PageObject>();
	/**
	 * Kept index-aligned with elements; entry i is the opacity to apply to element i on the next
	 * pass.
	 */
	private List<Float> opacities = new ArrayList<Float>();
	
	public Undo_OpacityEdit(PageObject element, float opacity)
	{
		addElement(element, opacity);
	}
	
	public void addElement(PageObject element, float opacity)
	{
		elements.add(element);
		opacities.add(new Float(opacity));
	}

	public void undo() throws CannotUndoException 
	{
		float oldOpacity = 1;
		// Entries are processed from last added to first.
		for(int i = elements.size()-1; i >= 0; i--)
		{
			PageObject element = elements.get(i);
			float opacity = opacities.get(i);
			if(element instanceof ImageObject)
			{
				oldOpacity = ((ImageObject)element).opacity;
				((ImageObject)element).adjustOpacity(opacity);
			}
			else if(element instanceof ShapeObject)
			{
				oldOpacity = ((ShapeObject)element).getOpacity();
				((ShapeObject)element).adjustOpacity(opacity);
			}
			else if(element instanceof TextObject)
			{
				oldOpacity = (float)element.getPropertyValueDouble("imageopacity");
				element.setPropertyValueDouble("imageopacity", opacity);
			}
			else if(element instanceof EmbellishObject)
			{
				oldOpacity = ((EmbellishObject)element).opacity;
				((EmbellishObject)element).adjustOpacity(opacity);
			}
			else if(element instanceof StampObject)
			{
				oldOpacity = ((StampObject)element).opacity;
				((StampObject)element).adjustOpacity(opacity);
			}
			else if(element instanceof BackgroundObject)
			{
				oldOpacity = ((BackgroundObject)element).opacity;
				((BackgroundObject)element).adjustOpacity(opacity);
				// Also points the album edit panel's background control at the page that owns this
				// background.
				Builder.mainDialog.getAlbumEditPanel().getCCBackground().setCurrentPage(element.getParentComponent());
			}
			// Swap step: a stored 0.5 over a current 0.8 sets 0.5 and stores 0.8 for the next
			// redo.
			opacities.set(i, new Float(oldOpacity));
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
		return Res.get("Opacity");
	}
}
