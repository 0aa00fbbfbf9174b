/*
 * Undoes and redoes a change to a single text attribute, named by attrKey, across one or more text
 * art objects. Each object is paired with a value for that attribute. Undo swaps that value with
 * the one the object's attribute set holds now, and redo repeats the same swap. A null value
 * stands for the attribute being absent.
 */
package com.gallarel.ui.undo;

import com.gallarel.framework.Builder;
import com.gallarel.model.TextArtObject;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleContext;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class Undo_ObjectsAttrEdit extends AbstractUndoableEdit {

  private List<TextArtObject> elements;

  /**
   * Parallel to elements: entry i is the value to put on element i at the next undo or redo, or
   * null to leave the attribute unset.
   */
  private List<Object> values;

  private String menuName;

  private Object attrKey;

  public Undo_ObjectsAttrEdit(TextArtObject element, String undoStr, Object key, Boolean value) {
    this.elements = new ArrayList<TextArtObject>();
    this.values = new ArrayList<Object>();
    menuName = undoStr;
    attrKey = key;

    addElement(element, value);
  }

  public Undo_ObjectsAttrEdit(TextArtObject element, String undoStr, Object key, Integer value) {
    this.elements = new ArrayList<TextArtObject>();
    this.values = new ArrayList<Object>();
    menuName = undoStr;
    attrKey = key;

    addElement(element, value);
  }

  public Undo_ObjectsAttrEdit(TextArtObject element, String undoStr, Object key, String value) {
    elements = new ArrayList<TextArtObject>();
    values = new ArrayList<Object>();
    menuName = undoStr;
    attrKey = key;

    addElement(element, value);
  }

  public void addElement(TextArtObject element, Boolean value) {
    elements.add(element);

    if (value == null)
      values.add(value);
    else
      values.add(new Boolean(value.booleanValue()));
  }

  public void addElement(TextArtObject element, Integer value) {
    elements.add(element);

    if (value == null)
      values.add(value);
    else
      values.add(new Integer(value.intValue()));
  }

  /**
   * Unlike the other overloads, the Double is stored as passed, and no constructor takes a Double,
   * so this overload only extends an existing edit.
   */
  public void addElement(TextArtObject element, Double value) {
    elements.add(element);

    values.add(value);
  }

  public void addElement(TextArtObject element, String value) {
    elements.add(element);

    if (value == null)
      values.add(value);
    else
      values.add(new String(value));
  }

  public void undo() throws CannotUndoException {
    for (int i = elements.size() - 1; i >= 0; --i) {
      TextArtObject element = elements.get(i);
      Object vObj = values.get(i);
      AttributeSet attributes = element.getAttributeSet();
      StyleContext styleContext = StyleContext.getDefaultStyleContext();
      // The current value is saved into the slot before the attribute set is rebuilt, so the next
      // call restores it. The cast follows the stored value's type, so the attribute's current
      // value must be of that type or absent. Example: bold absent, then set to true, records
      // null. Undo saves true and removes bold; redo saves null and adds true back.
      if (vObj == null) {
        Object oldValue = attributes.getAttribute(attrKey);
        values.set(i, oldValue);
      } else if (vObj instanceof Boolean) {
        Boolean oldValue = (Boolean) attributes.getAttribute(attrKey);
        values.set(i, oldValue);
      } else if (vObj instanceof Integer) {
        Integer oldValue = (Integer) attributes.getAttribute(attrKey);
        values.set(i, oldValue);
      } else if (vObj instanceof String) {
        String oldValue = (String) attributes.getAttribute(attrKey);
        values.set(i, oldValue);
      } else if (vObj instanceof Double) {
        Double oldValue = (Double) attributes.getAttribute(attrKey);
        values.set(i, oldValue);
      }

      // StyleContext returns new attribute sets instead of changing the given one, so the result
      // has to be handed to setAttributeSet.
      attributes = styleContext.removeAttribute(attributes, attrKey);
      if (vObj != null)
        attributes = styleContext.addAttribute(attributes, attrKey, vObj);

      element.setAttributeSet(attributes);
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
