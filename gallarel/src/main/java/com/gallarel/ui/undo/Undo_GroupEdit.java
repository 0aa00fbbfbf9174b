/*
 * Undoes and redoes grouping page objects into a GroupObject, and the reverse. The three-argument
 * constructor records a grouping and the two-argument one an ungrouping. The grouped flag decides
 * whether undo calls unGroup and redo calls group, or the other way round. Both paths share the
 * member list, the page slot recorded for each member, and groupIndex. unGroup refreshes
 * groupIndex so that a later group() can put the group back when it is no longer on the page.
 */
package com.gallarel.ui.undo;

import com.gallarel.framework.Builder;
import com.gallarel.model.GroupObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class Undo_GroupEdit extends AbstractUndoableEdit {

  private List<PageObject> elements;

  private List<Integer> indexes;

  private ProjectComponent page;

  private GroupObject group;

  private String menuName;

  private boolean grouped = false;

  /**
   * Stays -1 until the ungrouping constructor or unGroup() sets it from the group's position on
   * the page.
   */
  private int groupIndex = -1;

  public Undo_GroupEdit(ProjectComponent page, GroupObject group, Object[] elements) {
    this.elements = new ArrayList<PageObject>();
    this.indexes = new ArrayList<Integer>();

    this.page = page;
    this.group = group;

    this.menuName = Res.get("Item_Group");
    this.grouped = true;
    // Each member's index is read from the page before grouping, so undo can put it back in its
    // old slot; an object not found on the page yields -1.
    List<PageObject> list = page.getPageObjects();
    for (int i = 0; i < elements.length; i++) {
      int index = list.indexOf(elements[i]);
      addElement((PageObject) elements[i], index);
    }
  }

  public Undo_GroupEdit(ProjectComponent page, GroupObject group) {
    this.elements = new ArrayList<PageObject>();
    this.indexes = new ArrayList<Integer>();

    this.page = page;
    this.group = group;
    this.menuName = Res.get("Item_Ungroup");
    List<PageObject> list = group.getGroupObjects();

    int index = page.getPageObjects().indexOf(group);
    this.groupIndex = index;

    // Members are recorded at consecutive slots starting where the group sits: a group at index 2
    // with three members records 2, 3 and 4.
    for (int i = 0; i < list.size(); i++) {
      addElement(list.get(i), index + i);
    }
  }

  private void addElement(PageObject element, int index) {
    elements.add(element);
    indexes.add(new Integer(index));
  }

  public void undo() throws CannotUndoException {
    if (grouped) {
      unGroup();
    } else {
      group();
    }
  }

  public void redo() throws CannotRedoException {
    if (grouped) {
      group();
    } else {
      unGroup();
    }
  }

  private void unGroup() {
    // Where the group sits among the objects without its members, for group() to put it back.
    groupIndex = page.getPageObjects().indexOf(group);
    group.clean();
    for (int n = 0; n < elements.size(); n++) {
      PageObject element = elements.get(n);
      int index = indexes.get(n).intValue();
      page.insertPageObject(element, index);

      try {
        element.init(Builder.mainDialog.getCanvas());
      } catch (Throwable t) {
        ErrorHandler.handleError(t);
      }

      element.setSelected(true);
    }

    // Emptying the member list after the members are back on the page leaves the group holding
    // nothing when it is removed; group() refills it from the recorded list.
    group.getGroupObjects().clear();

    // The group is looked up again because inserting members ahead of it can shift it. With the
    // group at 2 and members put back at 2, 3 and 4, it ends up at 5 and is removed from there.
    int index = page.getPageObjects().indexOf(group);
    page.removePageObject(index);

    Builder.mainDialog.getCanvas().render();
    Builder.mainDialog.setProjectDirty();
  }

  private void group() {
    // Taken from where the group sits on the page when group() runs, or from where it last sat.
    int topIndex = page.getPageObjects().indexOf(group);
    if (topIndex < 0) {
      topIndex = groupIndex;
    }
    for (int i = 0; i < elements.size(); i++) {
      PageObject element = elements.get(i);
      group.addToGroup(element);
    }

    // Uses the group's current slot if it is on the page, otherwise the slot unGroup last
    // recorded.
    page.insertPageObject(group, topIndex);

    try {
      group.init(Builder.mainDialog.getCanvas());
    } catch (Throwable t) {
      ErrorHandler.handleError(t);
    }

    group.setSelected(true);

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
