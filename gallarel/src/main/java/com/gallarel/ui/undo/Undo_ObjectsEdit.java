/*
 * Undoes and redoes property changes on several page objects at once by swapping each object's
 * full property map with a stored snapshot. Objects and snapshots sit in parallel lists filled by
 * addElement, and the one-argument constructor starts with both empty. Undo works through the
 * objects newest first under a wait cursor. Redo repeats undo, because each swap keeps the
 * properties it replaced.
 */
package com.gallarel.ui.undo;

import com.gallarel.framework.Builder;
import com.gallarel.model.PageObject;
import com.gallarel.util.ErrorHandler;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class Undo_ObjectsEdit extends AbstractUndoableEdit {

  private List<PageObject> elements;

  private List<Map<String, String>> properties;

  private String menuName;

  public Undo_ObjectsEdit(String menu) {
    this.elements = new ArrayList<PageObject>();
    this.properties = new ArrayList<Map<String, String>>();

    menuName = menu;
  }

  public Undo_ObjectsEdit(PageObject element, String menu) {
    this.elements = new ArrayList<PageObject>();
    this.properties = new ArrayList<Map<String, String>>();

    addElement(element);
    menuName = menu;
  }

  public void addElement(PageObject element) {
    elements.add(element);
    // Each snapshot is one Hashtable, which rejects null values, so every property must have a
    // non-null value when it is captured.
    Map<String, String> pList = new Hashtable<String, String>();
    properties.add(pList);

    Set<String> elem = element.getPropertyKeys();

    for (String key : elem) {

      String value = element.getPropertyValue(key);
      pList.put(key, value);
    }
  }

  public void undo() throws CannotUndoException {
    Builder.mainDialog.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      
      for (int i = elements.size() - 1; i >= 0; --i) {
      PageObject element = elements.get(i);
      Map<String, String> pList = properties.get(i);

      Map<String, String> props = new Hashtable<String, String>();

      Set<String> elem = element.getPropertyKeys();

      for (String key : elem) {

        String value = element.getPropertyValue(key);
        props.put(key, value);
      }

      // Clearing before the snapshot is written drops properties added since it was taken.
      element.clearProperties();
      element.clean();

      elem = pList.keySet();
      
      for (String key : elem) {

        String value = pList.get(key);
        element.setPropertyValue(key, value);
      }

      // The same map is refilled in place with the properties just replaced, so this object's list
      // entry now holds the state the next call restores.
      pList.clear();
      elem = props.keySet();

      for (String key : elem) {

        String value = props.get(key);
        pList.put(key, value);
      }

      // A failing init is reported, and the loop goes on to the remaining objects.
      try {
        element.init(Builder.mainDialog.getCanvas());
      } catch (Throwable t) {
        ErrorHandler.handleError(t);
      }
    }
    Builder.mainDialog.getCanvas().render();
    Builder.mainDialog.setProjectDirty();
    // The wait cursor set at the start is replaced only after every object is re-initialised and
    // the canvas rendered.
    Builder.mainDialog.getFrame().setCursor(Cursor.getDefaultCursor());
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
