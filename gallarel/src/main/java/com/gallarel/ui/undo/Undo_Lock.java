/*
 * Undoes and redoes a lock change on one page object by toggling its locked state; redo is the
 * same call as undo.
 */
package com.gallarel.ui.undo;

import com.gallarel.framework.Builder;
import com.gallarel.model.PageObject;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class Undo_Lock extends AbstractUndoableEdit {
  private PageObject element;

  private boolean lockValue;

  private String menuName;

  public Undo_Lock(PageObject element) {
    this.element = element;

    // lockValue starts as the object's lock state when the edit is made. For an object unlocked
    // then, undo sets it unlocked and flips lockValue to true. The following redo then deselects
    // the object and locks it again.
    lockValue = element.isLocked();
    if (lockValue)
      menuName = "Unlock";
    else
      menuName = "Lock";
  }

  public void undo() throws CannotUndoException {
    if (lockValue)
      element.setSelected(false);
    element.setLocked(lockValue);
    lockValue = !lockValue;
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
