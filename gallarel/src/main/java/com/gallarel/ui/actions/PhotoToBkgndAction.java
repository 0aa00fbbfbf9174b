/*
 * Turns the selected image object on the current page into the page's background image as one
 * undoable step. The image is removed from the page, and a background object is created if the
 * page has none. The background's old settings are recorded before they are overwritten, so a
 * single undo restores them. The canvas is rendered and the toolbars refreshed even when nothing
 * is selected or the selection is not an image.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.ui.undo.Undo_AddEdit;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.ui.undo.Undo_RemoveEdit;
import com.gallarel.util.Res;

import javax.swing.undo.CompoundEdit;

public class PhotoToBkgndAction extends ApplicationAction {
  public PhotoToBkgndAction() {
    this(Res.get("Item_BackgroundFromImage"));
  }

  public PhotoToBkgndAction(String pName) {
    super(pName);
  }

  public int doAction() {
    MainDialog app = Builder.mainDialog;
    ProjectComponent page = app.getCanvas().getCurrentRendering();
    PageObject obj = app.getCanvas().getSelectedObject();
    if(obj != null)
    {
      // Deselecting and cleaning happen before the type test, so a selection that is not an image
      // also ends up deselected.
      obj.setSelected(false);
      obj.clean();
      PageObject newObj = null;
      if(obj instanceof ImageObject)
      {
        CompoundEdit multiUndo = new CompoundEdit();
        BackgroundObject bkgnd = page.getBackgroundObject();
        boolean isNew = false;
        
        if(bkgnd == null)
        {
          bkgnd = new BackgroundObject(page);
          isNew = true;
          page.addPageObject(bkgnd);
          // A newly made background gets an add edit so undo removes it; it has no earlier
          // settings to save.
          multiUndo.addEdit(new Undo_AddEdit(page, bkgnd));
        }
        // The index is taken before removal and stored in the remove edit, so undo can put the
        // image back at its former place in the page's object list.
        int index = page.getPageObjects().indexOf(obj);
        page.removePageObject(index);
        multiUndo.addEdit(new Undo_RemoveEdit(page, obj, index));

        if(!isNew)
        {
          // Type 1 saves only type and fillColor. Any other type saves the file names, opacity,
          // tiling and gradient, so undo can return to the earlier fill or image.
          int type = bkgnd.getPropertyValueInt("type");
          if(type == 1)
          {
            Undo_PropertyEdit undo = new Undo_PropertyEdit(bkgnd, 
                "Background Setting", "type", type);
            undo.addElement("fillColor", bkgnd.getPropertyValueInt("fillColor"));
            multiUndo.addEdit(undo);
          }
          else
          {
            String fileName = bkgnd.getPropertyValue("fileName");
            Undo_PropertyEdit undo = new Undo_PropertyEdit(bkgnd, 
                "Background Setting", "fileName", fileName);
            undo.addElement("hiresFileName", 
                bkgnd.getPropertyValue("hiresFileName"));
            undo.addElement("type", type);
            undo.addElement("originalFile", 
                bkgnd.getPropertyValue("originalFile"));
            undo.addElement("imageopacity", 
                bkgnd.getPropertyValue("imageopacity"));
            undo.addElement("tileBackground", 
                bkgnd.getPropertyValue("tileBackground"));
            undo.addElement("GradientDefinition", 
                bkgnd.getPropertyValue("GradientDefinition"));
            multiUndo.addEdit(undo);            
          }
        }
        // The compound edit is closed while its records still hold the old values; the background
        // properties change only after this point.
        multiUndo.end();
        
        // Color, gradient, opacity and tiling are cleared and type is set to 2. The image's file
        // names are then copied across, and a name the image lacks leaves the background's old
        // value in place.
        bkgnd.removeProperty("fillColor");
        bkgnd.removeProperty("GradientDefinition");
        bkgnd.removeProperty("imageopacity");
        bkgnd.removeProperty("tileBackground");
        
        bkgnd.setPropertyValueInt("type", 2);
        String fName;
        fName = obj.getPropertyValue("fileName");
        if(fName != null)
          bkgnd.setPropertyValue("fileName", fName);
        fName = obj.getPropertyValue("originalFile");
        if(fName != null)
          bkgnd.setPropertyValue("originalFile", fName);
        fName = obj.getPropertyValue("hiresFileName");
        if(fName != null)
          bkgnd.setPropertyValue("hiresFileName", fName);

        app.getUndo().postEdit(multiUndo);
        bkgnd.setInitFlag(false); // properties are already assigned
        app.setProjectDirty();
        ((Page) page).redraw = true;
      }
    }
    app.getCanvas().render();
    app.setToolbarsForSelection();


    return 0;
  }
}
