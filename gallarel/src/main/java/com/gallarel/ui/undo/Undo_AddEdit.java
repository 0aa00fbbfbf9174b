/*
 * Records page objects added to one page so they can be removed and added back as a single undo
 * step. The constructor takes the first object and addElement appends more. Undo removes them
 * newest first and redo re-adds them oldest first; both then render the canvas and mark the
 * project dirty.
 */
package com.gallarel.ui.undo;

import com.gallarel.framework.Builder;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;

import java.util.ArrayList;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class Undo_AddEdit extends AbstractUndoableEdit {
  private ArrayList elements;

  private ProjectComponent page;

  private String menuName;

  public Undo_AddEdit(ProjectComponent page, PageObject element) {
    elements = new ArrayList();

    this.page = page;

    addElement(element);
    menuName = Res.get("Add");
  }

  public void addElement(PageObject element) {
    elements.add(element);
  }

  /**
   * Walks backwards so the last object added is the first removed. Each object's position is
   * looked up at removal time rather than stored, and clean() runs on it before it leaves the
   * page.
   */
  public void undo() throws CannotUndoException {
    for (int i = elements.size() - 1; i >= 0; --i) {
      PageObject element = (PageObject) elements.get(i);
      int index = page.getPageObjects().indexOf(element);
      element.clean();
      page.removePageObject(index);
    }
    Builder.mainDialog.getCanvas().render();
    Builder.mainDialog.setProjectDirty();
  }

  public void redo() throws CannotRedoException {
    for (int i = 0; i < elements.size(); ++i) {
      PageObject element = (PageObject) elements.get(i);
      page.addPageObject(element);
      element.setParentComponent(page);
      // An init failure for one object goes to ErrorHandler and does not stop the remaining
      // objects from being re-added and re-parented.
      try {
        element.init(Builder.mainDialog.getCanvas());
      } catch (Throwable t) {
        ErrorHandler.handleError(t);
      }
    }
    Builder.mainDialog.getCanvas().render();
    Builder.mainDialog.setProjectDirty();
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
