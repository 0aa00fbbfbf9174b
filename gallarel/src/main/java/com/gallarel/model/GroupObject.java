/*
 * Holds a list of child page objects and passes drawing, printing, moving, resizing, rotating,
 * cleaning, XML export and validation on to each child. The group's boundary starts from the first
 * child added, and each later child's bounds are joined into it. Resizing scales every child's
 * rectangle in proportion. Rotating turns each child's centre about the group centre and adds the
 * same angle to the child's own rotation. A rubber-band selection with eight anchors exists only
 * while the group is selected. The fill methods crop one image to the shape of all empty image
 * children, give each child its own slice of that crop, and gather the property changes into one
 * compound undo edit.
 */
package com.gallarel.model;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.RBSelection;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.ui.undo.Undo_RemoveEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.LogMessage;
import com.gallarel.util.Res;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.undo.CompoundEdit;

import org.jdom.Element;
import org.jdom.JDOMException;

public class GroupObject extends PageObject {

  /**
   * Children in paint order: later entries are drawn over earlier ones, and
   * getPhotoTemplateAtLocation searches from the end so the top-most child wins. getGroupObjects
   * returns this list itself, so callers who change it change the group, and the boundary is not
   * recomputed.
   */
  public List<PageObject> groupObjects = new ArrayList<>();

  /**
	 * Constructor
	 * 
	 * @param my_page The containing page
	 */
  public GroupObject(ProjectComponent my_page) {
    super(my_page);
  } // end Method GroupObject()

  /**
	 * Initialise
	 */
  public void init(JPanel canvas) throws Exception {
    // The cast needs the panel to be a ProjectCanvas. The parent is set before the children are
    // initialised because createRBSelection later uses it as the selection's canvas and observer.
    this.parent = (ProjectCanvas) canvas;
    Iterator<PageObject> i = this.groupObjects.iterator();
    while (i.hasNext()) {
      PageObject obj = i.next();
      obj.init(canvas);
    }//end while
    // Set only after every child has initialised without throwing; if any child throws, the flag
    // stays unset.
    this.isInitialized = true;
  }

  /**
	 * Draw Method called for paint. The object is always drawn. It may, or may not, be selected.
	 * 
	 * @param g The context of the graphics to paint on.
	 */
  public void draw(Graphics g) throws Exception {

    Graphics2D g2 = (Graphics2D) g;
    // Saved so that the mirror, flip and rotation transforms applied below can be undone at the
    // end, leaving the caller's Graphics as it was.
    AffineTransform originalTrans = g2.getTransform();

    boolean mirror = this.getPropertyValueBoolean("mirror");
    boolean flip = this.getPropertyValueBoolean("flip");

    Rectangle r = this.getBoundary();
    if (mirror || flip) {
      AffineTransform trans = new AffineTransform();
      trans.scale(mirror ? -1 : 1, flip ? -1 : 1);
      // Scaling by -1 and then translating by -(2x+w) maps a point p to 2x+w-p, which mirrors it
      // about the boundary's centre: with x=10 and w=30, p=10 goes to 40 and p=40 goes to 10.
      trans.translate(mirror ? -(2 * r.x + r.width) : 0, flip ? -(2 * r.y + r.height) : 0);
      g2.transform(trans);
    }

    Iterator<PageObject> i = this.groupObjects.iterator();
    while (i.hasNext()) {
      PageObject obj = i.next();
      // Each child takes the group's final-render flag before it draws.
      obj.drawAsFinal = this.drawAsFinal;
      obj.draw(g);
    }

    // Rotation is applied only for the selection frame, after the children have drawn, so the
    // children keep their own rotation. rotatedBounds is cached here, and addToGroup reads it when
    // this group is added to another group.
    if (!this.drawAsFinal && this.isSelected()) {
      int rotation = this.getPropertyValueInt("rotation");
      if (rotation != 0) {
        AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(rotation), r.x + r.width / 2, r.y + r.height / 2);
        g2.transform(t);
        this.rotatedBounds = new GeneralPath(r).createTransformedShape(t);
      } else {
        this.rotatedBounds = null;
      }

      g.setColor(Color.darkGray);
      g.drawRect(r.x, r.y, r.width, r.height);

      this.selection.paint(g);
    }

    g2.setTransform(originalTrans);
  }

  /**
	 * Draws the group objects which are locked.
	 * 
	 * @param canvas The ProjectCanvas that the object will be drawn on.
	 */
  public void drawGroupObjectsLocked(ProjectCanvas canvas) {

    // Only LinkObject children are passed to renderLink; nested groups are searched recursively,
    // and every other type is skipped.
    Iterator<PageObject> i = this.groupObjects.iterator();
    while (i.hasNext()) {
      PageObject obj = i.next();
      if (obj instanceof GroupObject) {
        ((GroupObject) obj).drawGroupObjectsLocked(canvas);
      } else if (obj instanceof LinkObject) {
        canvas.renderLink((LinkObject) obj);
      }
    }//end while

  }//end Method drawGroupObjectsLocked

  public void addToGroup(PageObject pageObject) {

    // The object leaves its page list if it is there, so it is never held by both the page and the
    // group.
    ProjectComponent parent = pageObject.getParentComponent();
    int index = parent.getPageObjects().indexOf(pageObject);
    if (index >= 0) {
      parent.removePageObject(index);
    }
    pageObject.setSelected(false);
    this.groupObjects.add(pageObject);

    Rectangle rect = null;
    // A startX property is taken to mean the group already has a boundary. The first child's
    // bounds set the boundary, and later children are joined into it. A rotated child counts with
    // the bounding box of its rotated shape, not its unrotated rectangle.
    if (this.getPropertyValue("startX") != null) {
      rect = this.getBoundary();
    }
    if (rect == null) {
      if (pageObject.rotatedBounds != null) {
        rect = pageObject.rotatedBounds.getBounds();
      } else {
        rect = pageObject.getBoundary();
      }
    } else {
      if (pageObject.rotatedBounds != null) {
        rect.add(pageObject.rotatedBounds.getBounds());
      } else {
        rect.add(pageObject.getBoundary());
      }
    }

    this.setBoundary(rect);
  }

  /**
	 * Removes the given object from this group and adds it to the parent page.
	 * 
	 * @param pageObject The object to remove.
	 */
  public void removeFromGroup(PageObject pageObject) {
    this.groupObjects.remove(pageObject);
    int index = this.parentComponent.getPageObjects().indexOf(this);
    // The released object is inserted at the group's own index in the page list. The group
    // boundary is not shrunk.
    this.parentComponent.insertPageObject(pageObject, index);
  }

  public List<PageObject> getGroupObjects() {
    return this.groupObjects;
  }

  public void setObjectRect(Rectangle rect) {
    Rectangle r = this.getBoundary();
    int dX = rect.x - r.x;
    int dY = rect.y - r.y;

    // Same size means a pure move: setPosition shifts every child by the same offset. Any change
    // of size goes to the scaling branch instead.
    if (rect.width == r.width && rect.height == r.height) {
      if (dX != 0 || dY != 0) {
        Point pt = this.getPosition();
        pt.translate(dX, dY);
        this.setPosition(pt);
        if (this.selection != null) {
          this.selection.deleteAnchors();
          this.selection.setBounds(rect);
          this.createAnchors();
        }
      }
    } else {

      // Rotation is set to zero so the children are scaled in their unrotated layout, and it is
      // put back after the loop.
      int rotation = this.getPropertyValueInt("rotation");
      if (rotation != 0) {
        this.setRotation(0);
      }
      this.setBoundary(rect);
      Builder.mainDialog.setProjectDirty();
      if (this.selection != null) {
        this.selection.deleteAnchors();
        this.selection.setBounds(rect);
        this.createAnchors();
      }
      // Ratio of new size to old size. If the old width or height is zero, float division gives
      // infinity or NaN rather than throwing.
      float dW = (float) rect.width / r.width;
      float dH = (float) rect.height / r.height;
      for (PageObject obj : this.groupObjects) {
        Rectangle objR = obj.getBoundary();
        // Each child keeps its relative offset and size, scaled by the ratios. Old (0,0,100,50) to
        // new (10,10,200,100) gives dW=dH=2, so a child at (20,10,30,20) becomes (50,30,60,40).
        objR.x = rect.x + Math.round((objR.x - r.x) * dW);
        objR.y = rect.y + Math.round((objR.y - r.y) * dH);
        objR.width = Math.round(objR.width * dW);
        objR.height = Math.round(objR.height * dH);
        obj.setObjectRect(objR);
      }//end for
      if (rotation != 0) {
        this.setRotation(rotation);
      }
    }
    // Fired in both branches, even when the rectangle did not change.
    this.firePropertyChange("setObjectRect", r, rect);
  }

  public void setPosition(Point newPt) {
    Point pt = this.getPosition();
    int dX = newPt.x - pt.x;
    int dY = newPt.y - pt.y;
    // After the translate, pt equals newPt; the offset dX,dY is kept so it can be applied to every
    // child.
    pt.translate(dX, dY);
    super.setPosition(pt);

    Iterator<PageObject> i = this.groupObjects.iterator();
    while (i.hasNext()) {
      PageObject obj = i.next();
      pt = obj.getPosition();
      pt.translate(dX, dY);
      obj.setPosition(pt);
      // Shadows of shapes, and of an image's shape, are reset after the move.
      if (obj instanceof ShapeObject) {
        ((ShapeObject) obj).resetShadow();
      } else if (obj instanceof ImageObject) {
        ((ImageObject) obj).getShape().resetShadow();
      }
    }//end while
    Builder.mainDialog.setProjectDirty();
  }

  public void setRotation(int r) {

    int oldR = this.getPropertyValueInt("rotation");
    this.setPropertyValueInt("rotation", r);

    if (this.selection != null) {
      this.selection.setRotation(r);
    }

    Rectangle rect = this.getBoundary();
    // Turns by the change in angle (r - oldR) about the group centre, not by the absolute angle.
    AffineTransform transform = AffineTransform.getRotateInstance(
            Math.toRadians(r - oldR),
            rect.getCenterX(),
            rect.getCenterY());

    for (PageObject pageObject : this.groupObjects) {
      Rectangle objRect = pageObject.getBoundary();
      int objRot = pageObject.getPropertyValueInt("rotation");

      Point2D.Double newCenterPt = new Point2D.Double(objRect.getCenterX(), objRect.getCenterY());
      // Only the child's centre is moved; the child's rectangle is then shifted by the rounded
      // offset. With the group centre at (100,100) and a +90 change, a centre at (150,100) goes to
      // (100,150), so the rectangle moves by (-50,+50).
      transform.transform(newCenterPt, newCenterPt);

      double dX = newCenterPt.getX() - objRect.getCenterX();
      double dY = newCenterPt.getY() - objRect.getCenterY();
      objRect.translate((int) Math.round(dX), (int) Math.round(dY));
      pageObject.setBoundary(objRect);

      // A nested group gets the outer transform, so its children also turn about the outermost
      // group's centre and not about their own group's centre.
      if (pageObject instanceof GroupObject) {
        ((GroupObject) pageObject).setRotation(objRot + (r - oldR), transform);
      } else {
        pageObject.setRotation(objRot + (r - oldR));
      }
    }
    // Only this public entry fires a property change; the private overload does not.
    this.firePropertyChange("rotation", oldR, r);
  }

  /**
   * Used only for nested groups. Its own boundary has already been moved by the caller, and its
   * angle change equals the caller's, since the caller passes objRot plus the same change.
   */
  private void setRotation(int r, AffineTransform transform) {

    int oldR = this.getPropertyValueInt("rotation");
    this.setPropertyValueInt("rotation", r);

    if (this.selection != null) {
      this.selection.setRotation(r);
    }

    for (PageObject pageObject : this.groupObjects) {
      Rectangle objRect = pageObject.getBoundary();
      int objRot = pageObject.getPropertyValueInt("rotation");

      Point2D.Double newCenterPt = new Point2D.Double(objRect.getCenterX(), objRect.getCenterY());
      transform.transform(newCenterPt, newCenterPt);

      double dX = newCenterPt.getX() - objRect.getCenterX();
      double dY = newCenterPt.getY() - objRect.getCenterY();
      objRect.translate((int) Math.round(dX), (int) Math.round(dY));
      pageObject.setBoundary(objRect);

      if (pageObject instanceof GroupObject) {
        ((GroupObject) pageObject).setRotation(objRot + (r - oldR), transform);
      } else {
        pageObject.setRotation(objRot + (r - oldR));
      }
    }
  }

  /* (non-Javadoc)
	 * @see com.gallarel.model.PageObject#clean()
   */
  public void clean() {

    // Children are cleaned first, then the group is deselected and marked uninitialised.
    for (PageObject pageObject : this.groupObjects) {
      pageObject.clean();
    }

    this.setSelected(false);
    this.isInitialized = false;

  }//end Method clean

  public void duplicateGroup(GroupObject newGroup) throws Exception {
    List<PageObject> gList = this.getGroupObjects();
    // The children are copied into an array first, so the loop works on a snapshot of the list.
    Object[] objs = gList.toArray();
    Class[] parameterTypes = new Class[] {ProjectComponent.class};
    Object[] initargs = new Object[] {newGroup.parentComponent};
    for (int n = 0; n < objs.length; n++) {

      PageObject groupie = (PageObject) objs[n];
      // Every child class needs a public constructor that takes a ProjectComponent; otherwise the
      // reflection exception is thrown to the caller. New children are appended to newGroup's
      // list, which is not cleared first.
      Constructor<? extends PageObject> gConst = groupie.getClass().getConstructor(parameterTypes);
      PageObject newGroupie = gConst.newInstance(initargs);

      groupie.copyPropertiesTo(newGroupie);
      newGroupie.modified = groupie.modified;
      newGroup.getGroupObjects().add(newGroupie);
      // A copied nested group gets only the properties from copyPropertiesTo, so it is filled with
      // copies of its own children by the recursive call.
      if (groupie instanceof GroupObject) {
        ((GroupObject) groupie).duplicateGroup((GroupObject) newGroupie);
      }
    }//end for (int n = 0; n < objs.length; n++)
  }//end Method duplicateGroup

  public void setSelected(boolean newValue) {

    // A locked group never changes selection, and setting the current value again returns early,
    // so a selection is never created twice or removed twice.
    if (this.isLocked()
            || this.isSelected() == newValue) {
      return;
    }

    super.setSelected(newValue);
    if (newValue) {
      this.createRBSelection();
    } else {
      this.removeRBSelection();
    }

  }//end Method setSelected

  public void createRBSelection() {
    if (this.selection == null) {
      // Uses the parent set in init, so init must have run first.
      this.selection = new RBSelection(this.parent, this.getBoundary());

      int rotation = this.getPropertyValueInt("rotation");
      if (rotation != 0) {
        this.selection.setRotation(rotation);
      }

      this.selection.addObserver(this.parent);
      this.createAnchors();
    }
  }//end Method createRBSelection

  public void removeRBSelection() {
    if (this.selection != null) {
      this.selection.deleteObservers();
      // Observers are detached before the selection is deleted, and the field is cleared so a
      // later select makes a new one.
      this.selection.delete();
      this.selection = null;
    }
  }

  /**
	 * Creates the anchors for this RBSelection
	 */
  private void createAnchors() {
    Rectangle r = this.getBoundary();
    // Anchor ids go clockwise from top middle (1) to middle left (7), with top-left as 8.
    // Midpoints use integer halves, so a width of 101 puts the middle at x+50.
    this.selection.addAnchor(new Point(r.x, r.y), 8);// top left
    this.selection.addAnchor(new Point(r.x + (r.width / 2), r.y), 1);// top middle
    this.selection.addAnchor(new Point(r.x + r.width, r.y), 2);// top right
    this.selection.addAnchor(new Point(r.x + r.width, r.y + (r.height / 2)), 3);// middle right
    this.selection.addAnchor(new Point(r.x + r.width, r.y + r.height), 4);// bottom right
    this.selection.addAnchor(new Point(r.x + (r.width / 2), r.y + r.height), 5);// bottom middle
    this.selection.addAnchor(new Point(r.x, r.y + r.height), 6);// bottom left
    this.selection.addAnchor(new Point(r.x, r.y + (r.height / 2)), 7);// middle left
  }

  /* (non-Javadoc)
	 * @see com.gallarel.model.PageObject#exportToXML()
   */
  public Element exportToXML(boolean exportRuntime) throws JDOMException {

    // Writes a "group" element and nests each child's element inside it; a child that returns null
    // adds nothing.
    Element element = super.exportToXML("group");

    for (PageObject pageObject : this.groupObjects) {
      Element pageObjectElement = pageObject.exportToXML(exportRuntime);
      if (pageObjectElement != null) {
        element.addContent(pageObjectElement);
      }
    }

    return element;

  }//end Method exportToXML

  public boolean validate(LogMessage lm) {
    // True if at least one child's validate returns true; an empty group gives false. Every child
    // is validated, with no early stop, so each can log to lm.
    boolean value = false;

    for (PageObject pageObject : this.groupObjects) {
      if (pageObject.validate(lm)) {
        value = true;
      }
    }

    return value;
  }//end Method validate

  /* (non-Javadoc)
	 * @see java.lang.Object#toString()
   */
  public String toString() {

    // HTML summary with the location and size, then each child's text on its own line; children
    // with empty text are left out.
    StringBuilder text = new StringBuilder("<b>");
    text.append("Group:");
    text.append("</b>");

    text.append("<br>");
    Rectangle r1 = this.getBoundary();
    text.append("&nbsp;&nbsp;&nbsp;&nbsp;Location: ");
    text.append(r1.x);
    text.append(",");
    text.append(r1.y);

    text.append(" ");
    text.append(r1.width);
    text.append("x");
    text.append(r1.height);

    for (PageObject pageObject : this.groupObjects) {
      String objText = pageObject.toString();
      if (objText.length() > 0) {
        text.append("<br>");
        text.append(objText);
      }
    }

    text.append("<br><b>End of Group</b>");

    return text.toString();

  }//end Method toString

  public PageObject containsObjectOfType(Class c) {

    PageObject objOfType = null;

    for (PageObject pageObject : this.groupObjects) {

      // Matches the exact class only, not subclasses, depth-first in list order. A nested group is
      // itself returned when c is GroupObject.class, before its children are searched.
      if (c.equals(pageObject.getClass())) {

        objOfType = pageObject;
        break;

      } else if (pageObject instanceof GroupObject) {

        objOfType = ((GroupObject) pageObject).containsObjectOfType(c);
        if (objOfType != null) {
          break;
        }

      }

    }//end for (PageObject pageObject : this.groupObjects)

    return objOfType;

  }//end Method containsObjectOfType

  public void getObjectsOfType(Class c, List<PageObject> list) {

    for (PageObject pageObject : this.groupObjects) {
      // Groups are never added, only searched. A null c collects every non-group leaf.
      if (pageObject instanceof GroupObject) {
        ((GroupObject) pageObject).getObjectsOfType(c, list);
      } else if (c == null
              || c.equals(pageObject.getClass())) {
        list.add(pageObject);
      }
    }
  }

  public TextObject getLinkedTextObject(int id) {
    for (PageObject pageObject : this.groupObjects) {
      if (pageObject instanceof GroupObject) {
        TextObject linked = ((GroupObject) pageObject).getLinkedTextObject(id);
        if (linked != null) {
          return linked;
        }
      } else if (pageObject instanceof TextObject) {
        // Returns the first TextObject, depth-first, whose "id" property equals id; null if there
        // is none.
        int objID = pageObject.getPropertyValueInt("id");
        if (objID == id) {
          return (TextObject) pageObject;
        }
      }
    }
    return null;
  }

  public PageObject getPhotoTemplateAtLocation(Point pt) {

    PageObject obj = null;

    boolean found = false;
    // Searches from the last child to the first, so the top-most match is returned.
    int n = this.groupObjects.size();
    while (n > 0 && !found) {
      obj = this.groupObjects.get(--n);
      if (!obj.isLocked()) {
        if (obj.containsPoint(pt)) {
          // An unlocked ImageObject with no fileName that contains the point counts as a photo
          // template. A non-template child over the point does not stop the search, so children
          // below it are still checked.
          if (obj instanceof ImageObject
                  && obj.getPropertyValue("fileName") == null) {

            found = true;

          } else if (obj instanceof GroupObject) {

            obj = ((GroupObject) obj).getPhotoTemplateAtLocation(pt);
            if (obj != null) {
              found = true;
            }

          }//end else if (obj instanceof GroupObject)
        }//end if (obj.containsPoint(pt))
      }//end if (!obj.isLocked())
    }//end while (n > 0 && !found)

    // obj still holds the last child visited, so it is cleared when nothing was found.
    if (!found) {
      obj = null;
    }//end    if (!found)


    return obj;
  }//end Method getPhotoTemplateAtLocation

  public static GroupObject getObjectsGroup(ProjectComponent page, PageObject obj) {

    // A group maps to itself. An object listed directly on the page gives null, and only one level
    // of nesting is searched.
    if (obj instanceof GroupObject) {
      return (GroupObject) obj;
    }

    List<PageObject> list = page.getPageObjects();
    if (list != null && !list.contains(obj)) {
      Iterator<PageObject> i = list.iterator();
      while (i.hasNext()) {
        PageObject o = i.next();
        if (o instanceof GroupObject) {
          GroupObject group = (GroupObject) o;
          List<PageObject> innerList = group.getGroupObjects();
          if (innerList.contains(obj)) {
            return group;
          }
        }
      }
    }

    return null;

  }//end Method getObjectsGroup

  public void setFillGroupArrangement(PageObject fromObj) {
    String filename = fromObj.getPropertyValue("fileName");
    String original = fromObj.getPropertyValue("originalFile");
    String hiresName = fromObj.getPropertyValue("hiresFileName");
    // The high-resolution size is passed on only when both dimensions are positive.
    int w = fromObj.getPropertyValueInt("hires_Width");
    int h = fromObj.getPropertyValueInt("hires_Height");
    Dimension hiResSize = null;
    if (w > 0 && h > 0) {
      hiResSize = new Dimension(w, h);
    }

    Project project = ProjectUtils.getCurrentProject(this.getParentComponent());
    String path = project.projUtils.getProjectObjectFolder();
    File localFile = new File(path, filename);

    // The image of an existing object is used to fill the group's empty image children.
    CompoundEdit multiUndo = this.fillTheGroup(localFile, hiresName, original, hiResSize);
    if (multiUndo != null) {
      ProjectComponent page = fromObj.getParentComponent();
      int index = page.getPageObjects().indexOf(fromObj);
      if (index >= 0) {
        // The source object is removed from its page, and that removal goes into the same compound
        // edit, so one undo restores both the fill and the removed object.
        page.removePageObject(index);
        Undo_RemoveEdit remove = new Undo_RemoveEdit(page, fromObj, index);
        multiUndo.addEdit(remove);
        fromObj.clean();
      }//end if

      multiUndo.end();
      Builder.mainDialog.getUndo().postEdit(multiUndo);
      this.getParentComponent().redraw = true;
      Builder.mainDialog.getCanvas().render();
      Builder.mainDialog.setProjectDirty();
    }//end if (multiUndo != null)

  }//end Method setFillGroupArrangement

  public void setFillGroupArrangement(String filePath) {

    File file = new File(filePath);

    Project project = ProjectUtils.getCurrentProject(this.getParentComponent());
    // The file is copied into the project object folder under a generated name with the same
    // extension.
    File localFile = new File(FileUtils.generateFilename(project.projUtils.getProjectObjectFolder(),
            FileUtils.getExtension(file.getName())));

    Dimension dim = null;
    String filename = null;
    String hiresName = null;
    try {
      filename = ImageToolKit.copyImage(file.getAbsolutePath(), localFile.getAbsolutePath());
      // copyImage returns the name it actually wrote, so localFile is rebuilt from it.
      localFile = new File(localFile.getParentFile(), filename);
      dim = ImageToolKit.getImageSize(file.getAbsolutePath());
      this.copyHiresFile(file);
      // Waits for the high-resolution copy thread, if it is still running, before the name is read
      // below.
      if (copyHiresImageThread.isAlive()) {
        copyHiresImageThread.join();
      }
    } catch (Throwable t) {
      ErrorHandler.handleError(t,
              "An error was encountered while copying the image to the "
              + Res.get("Common.project") + " object folder.");
    }//end catch (Throwable t)

    // After any copy failure, filename stays null and nothing is filled or posted to undo.
    if (filename != null) {
      hiresName = this.getPropertyValue("hiresFileName");
      // The high-resolution name is read from the group's own property, removed from the group,
      // and handed to the children instead.
      this.removeProperty("hiresFileName");
      CompoundEdit multiUndo = this.fillTheGroup(localFile, hiresName, file.getAbsolutePath(), dim);
      if (multiUndo != null) {
        multiUndo.end();
        Builder.mainDialog.getUndo().postEdit(multiUndo);
        this.getParentComponent().redraw = true;
        Builder.mainDialog.getCanvas().render();
        Builder.mainDialog.setProjectDirty();
      }//end if (multiUndo != null)
    }//end if (filename != null)

  }//end Method setFillGroupArrangement

  private CompoundEdit fillTheGroup(File localFile, String hiresName, String original, Dimension dim) {
    ArrayList<PageObject> groupImages = new ArrayList<>();
    // Collects image objects from the whole nested tree, then keeps only those with no fileName.
    this.getObjectsOfType(ImageObject.class, groupImages);
    ArrayList<PageObject> list = new ArrayList<>();
    for (PageObject pageObject : groupImages) {
      if (pageObject.getPropertyValue("fileName") == null) {
        list.add(pageObject);
      }//end if
    }

    //##################################################################
    //Get the bounds of the empty image objects in the group.
    //##################################################################
    // Boundaries of the empty image objects are measured with the group unrotated, and the
    // rotation is put back at the end.
    int rotation = this.getPropertyValueInt("rotation");
    if (rotation != 0) {
      this.setRotation(0);
    }

    Rectangle rect = null;

    for (PageObject pageObject : list) {
      Rectangle r = pageObject.getBoundary();
      // The union of every empty image child's boundary. If there are none, rect stays null,
      // nothing is filled and null is returned, though rotation is still restored.
      if (rect == null) {
        rect = r;
      } else {
        rect.add(r);
      }//end else
    }

    //################################################
    // Get the portion of the image to display on each
    // image object in the group.
    //################################################
    Rectangle fillR = rect == null ? null : this.getBestFill(rect, localFile);

    CompoundEdit multiUndo = null;
    //#############################################
    //Fill the group image objects with the portion
    //of the image that will fill the group. The 
    //image portion is determined by the image and 
    //the bounds of the image objects.
    //#############################################
    if (fillR != null) {
      multiUndo = new CompoundEdit();
      // Scale from group coordinates to image pixels within the chosen crop.
      float hAspect = (float) fillR.width / rect.width;
      float vAspect = (float) fillR.height / rect.height;

      for (PageObject pageObject : list) {
        //Undo for property changes.

        Undo_PropertyEdit undo = new Undo_PropertyEdit(
                pageObject, "Insert Photo",
                "fileName", null);
        undo.addElement("originalFile", null);
        undo.addElement("hiresFileName", null);
        // Each child's property change is its own edit inside the compound edit, so they undo
        // together.
        multiUndo.addEdit(undo);

        //Set the filename, original file and the hires filename.
        pageObject.setPropertyValue("fileName", localFile.getName());
        pageObject.setPropertyValue("originalFile", original);
        pageObject.setPropertyValue("hiresFileName", hiresName);
        if (dim != null) {
          pageObject.setPropertyValueInt("hires_Width", dim.width);
          pageObject.setPropertyValueInt("hires_Height", dim.height);
        }//end if (dim != null)
        //Set the init flag to false.
        pageObject.setInitFlag(false);
        //This is a template object.
        pageObject.setPropertyValueBoolean("templateobj", true);

        Rectangle r = pageObject.getBoundary();
        // Each child gets the part of the crop under its own position. With rect (0,0,200,100) and
        // fillR (100,0,800,400), both scales are 4, so a child at (50,0,100,100) gets sX=300,
        // sY=0, sW=400, sH=400.
        int sX = fillR.x + Math.round((r.x - rect.x) * hAspect);
        int sY = fillR.y + Math.round((r.y - rect.y) * vAspect);
        int sW = Math.round(r.width * hAspect);
        int sH = Math.round(r.height * vAspect);

        //Clip the image for the image object.
        pageObject.setPropertyValueBoolean("SubImage", true);
        pageObject.setPropertyValueInt("sX", sX);
        pageObject.setPropertyValueInt("sY", sY);
        pageObject.setPropertyValueInt("sW", sW);
        pageObject.setPropertyValueInt("sH", sH);

      }//end for (PageObject pageObject : list)

    }//end if (fillR != null)

    // Puts back the rotation removed before measuring.
    if (rotation != 0) {
      this.setRotation(rotation);
    }
    return multiUndo;
  }//end Method fillTheGroup

  private Rectangle getBestFill(Rectangle rect, File imageFile) {
    // A missing image file yields null, so the caller fills nothing.
    if (!imageFile.exists()) {
      return null;
    }

    //##################################################################
    //Determine the best "fill".
    // 1. We want aspect ratio of group to be the same as aspect ratio of
    //    of image.
    // 2. We want the same Height or width , that is we want only one dimension
    //    of the image to be clipped.
    //##################################################################

    Dimension img = null;
    try {
      img = ImageToolKit.getImageSize(imageFile.getAbsolutePath());
    } catch (Exception ex) {
      // A failure to read the image size is reported, and no fill is made.
      ErrorHandler.handleError(ex);
      return null;
    }//end catch

    int imgW = img.width;
    int imgH = img.height;
    img = null;

    // Both aspects are height divided by width.
    float myAspect = (float) rect.height / rect.width;
    float imgAspect = (float) imgH / imgW;

    int dW = rect.width;
    // dW and dH only choose the branch: if the image, scaled to the target width, comes out
    // shorter than the target, the image is relatively wider and its width is cropped instead of
    // its height.
    int dH = Math.round(imgAspect * dW);
    int clipW = 0;
    // Target 200x100 (aspect 0.5) with a 1000x800 image: dH=160 is not below 100, so
    // clipH=800-500=300 and the result is (0,150,1000,500).
    int clipH = Math.max(0, imgH - Math.round(imgW * myAspect));

    if (dH < rect.height) {
      dH = rect.height;
      dW = Math.round(dH / imgAspect);
      clipH = 0;
      // With a 1000x400 image: dH=80 is below 100, so clipW=1000-800=200 and the result is
      // (100,0,800,400).
      clipW = imgW - Math.round(imgH / myAspect);
    }

    // Crops the same amount from each side, so the crop is centred in the image and keeps the
    // target's aspect.
    return new Rectangle(clipW / 2, clipH / 2, imgW - clipW, imgH - clipH);

  }//end Method getBestFill


  public void drawForPrint(Graphics g) throws Exception {
    // Groups marked as multimedia objects are left out of print.
    if (this.getPropertyValueBoolean("multimediaObject")) {
      return;
    }

    Graphics2D g2 = (Graphics2D) g;
    AffineTransform originalTrans = g2.getTransform();

    boolean mirror = this.getPropertyValueBoolean("mirror");
    boolean flip = this.getPropertyValueBoolean("flip");

    Rectangle r = this.getBoundary();
    if (mirror || flip) {
      AffineTransform trans = new AffineTransform();
      trans.scale(mirror ? -1 : 1, flip ? -1 : 1);
      trans.translate(mirror ? -(2 * r.x + r.width) : 0, flip ? -(2 * r.y + r.height) : 0);
      g2.transform(trans);
    }

    // Applies the same mirror and flip as draw, but draws no selection frame and applies no
    // rotation.
    for (PageObject pageObject : this.groupObjects) {
      pageObject.drawForPrint(g);
    }

    g2.setTransform(originalTrans);

  }//end Method drawForPrint

}//end Class GroupObject
