/*
 * Undoes and redoes moves or resizes of page objects by swapping each object's rectangle with a
 * stored one. The constructors take the first object and its earlier rectangle, and addElement
 * adds more. Redo repeats undo because each swap stores the rectangle it replaced.
 */
package com.gallarel.ui.undo;

import com.gallarel.framework.Builder;
import com.gallarel.model.PageObject;
import com.gallarel.util.Res;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class Undo_MoveEdit extends AbstractUndoableEdit {
  private List<PageObject> elements;

  private List<Rectangle> rects;

  private String menuName;

  public Undo_MoveEdit(PageObject element, Rectangle r) {
    this.elements = new ArrayList<PageObject>();
    this.rects = new ArrayList<Rectangle>();

    addElement(element, r);
    menuName = Res.get("Move");
  }

  public Undo_MoveEdit(PageObject element, Rectangle r, String menu) {
    this.elements = new ArrayList<PageObject>();
    this.rects = new ArrayList<Rectangle>();

    addElement(element, r);
    menuName = menu;
  }

  public void addElement(PageObject element, Rectangle r) {
    elements.add(element);
    // A copy is stored so later changes to the caller's rectangle leave the recorded one
    // untouched.
    rects.add(new Rectangle(r));
  }

  public void undo() throws CannotUndoException {
    // For an object moved from (10,10) to (50,10), undo puts it back at (10,10) and stores
    // (50,10), which redo then restores.
    for (int i = elements.size() - 1; i >= 0; --i) {
      PageObject element = elements.get(i);
      Rectangle r = element.getBoundary();
      element.setObjectRect(rects.get(i));
      rects.set(i, r);
    }
    Builder.mainDialog.getCanvas().render();
    Builder.mainDialog.setProjectDirty();
  }

  public void redo() throws CannotRedoException {
    undo();
  }

  public boolean canUndo() {
    return true;
  }

  public boolean canRedo() {
    return canUndo();
  }

  public String getPresentationName() {
    return menuName;
  }
}
