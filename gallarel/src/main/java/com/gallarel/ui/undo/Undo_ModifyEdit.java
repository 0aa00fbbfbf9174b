/*
 * Undoes and redoes a change to one page object's properties by swapping its whole property map.
 * The constructor snapshots every property. Each undo or redo captures the current properties,
 * replaces them with the snapshot, and keeps the captured ones as the new snapshot. It then
 * re-initialises the object on the canvas, so redo is the same call as undo.
 */
package com.gallarel.ui.undo;

import com.gallarel.framework.Builder;
import com.gallarel.model.PageObject;
import com.gallarel.util.ErrorHandler;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class Undo_ModifyEdit extends AbstractUndoableEdit {
  private PageObject element;

  private Map<String, String> properties;

  private String menuName;

  public Undo_ModifyEdit(PageObject element) {
    this.element = element;
    // A Hashtable rejects null values, so every property key must have a non-null value whenever a
    // snapshot is taken.
    this.properties = new Hashtable<String, String>();

    Set<String> elem = element.getPropertyKeys();
    for (String key : elem) {

      String value = element.getPropertyValue(key);
      properties.put(key, value);
    }

    menuName = "Modify";
  }

  public void setPresentationName(String name) {
    menuName = name;
  }

  public void undo() throws CannotUndoException {
    Map<String, String> props = new Hashtable<String, String>();

    Set<String> elem = element.getPropertyKeys();

    for (String key : elem) {

      String value = element.getPropertyValue(key);
      props.put(key, value);
    }

    // Clearing first means keys that exist now but not in the snapshot are dropped rather than
    // left behind; clean() runs before the old properties are written back.
    element.clearProperties();
    element.clean();

    elem = properties.keySet();
    for (String key : elem) {

      String value = properties.get(key);
      element.setPropertyValue(key, value);
    }

    properties.clear();

    elem = props.keySet();

    for (String key : elem) {

      String value = props.get(key);
      properties.put(key, value);
    }

    // An init failure is passed to ErrorHandler, and the render and dirty mark still follow.
    try {
      element.init(Builder.mainDialog.getCanvas());
    } catch (Throwable t) {
      ErrorHandler.handleError(t);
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
