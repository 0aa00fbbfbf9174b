package com.gallarel.framework;

import com.gallarel.dlog.CornerRoundingDlog;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.Category;
import com.gallarel.model.GroupObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.ShapeObject;
import com.gallarel.model.TextObject;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.ShopAction;
import com.gallarel.ui.actions.TextScaleAction;
import com.gallarel.ui.undo.Undo_AddEdit;
import com.gallarel.ui.undo.Undo_ModifyEdit;
import com.gallarel.ui.undo.Undo_ObjectsEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Res;
import com.gallarel.util.RunProcess;
import com.gallarel.util.Utility;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.undo.CompoundEdit;

import org.apache.log4j.Logger;

/**
 * Holds the open project, the clip of copied page objects and the command handlers that act on the
 * canvas, tree and page table.
 */
public abstract class AppCommander implements RunProcess {

    protected MainDialog app;
    public Project project;
    protected ProjectUtils projUtils;
    /**
     * Copies made on copy; paste copies them again and never adds these instances to a page.
     */
    public List<PageObject> clip = new ArrayList<PageObject>();
    public boolean projectDirty;
    public static Logger logger = Logger.getLogger(AppCommander.class);
    
	 /**
	  * Warns about missing fonts and removes the flattened page image so the page is
	  * rebuilt from its objects. Returns false if the user declined to continue.
	  */
   public boolean doUnflattenPage(ProjectComponent pc) {
      // Also false when the user declined.
      boolean fine = true;
         if(pc instanceof Page) {
            List<String> fonts = getListOfMissingFonts(pc, null);
            if(fonts != null) {
               StringBuilder fNames = new StringBuilder();
               for(int index=0; index<fonts.size(); index++) {
                  if(fNames.length() > 0) {
                     fNames.append(", ");
                  }
                  fNames.append(fonts.get(index));
               }
               int result = JOptionPane.showConfirmDialog(app.getFrame(), Utility.buildString(Res.get("Unlock_MissingFontsMsg"), fNames.toString()), "", JOptionPane.YES_NO_OPTION);
               if(result == JOptionPane.NO_OPTION) {
                  fine = false;
               }
            }
            List<PageObject> list = pc.getPageObjects();
            if(list != null) {
               app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
               Iterator<PageObject> i = list.iterator();
               // Skipped entirely when the user declined the missing-fonts prompt.
               while(fine && i.hasNext()) {
                  PageObject pageObj = i.next();
                  String dispFile = pageObj.getPropertyValue("pageimage");
                  if (dispFile != null) {
                  // Removing while iterating is only sound because of the break that follows, and
                  // only the first object carrying a "pageimage" property is removed.
                  pc.removePageObject(list.indexOf(pageObj));
                  break;
                  }
               }
               if(fine) {
                  // Cleared only when the user agreed, so the page objects are initialized again
                  // on the next render.
                  pc.setPageObjectsInitializedFlag(false);
               }
            }
         }
      // Runs for every component, including non-pages and after a declined prompt.
      app.getFrame().setCursor(Cursor.getDefaultCursor());
      return fine;
   }

   /**
    * Method will check for missing fonts and add the names of any missing fonts found
    * to the given list, which may be null, returning the resulting list.
    */
   public List<String> getListOfMissingFonts(ProjectComponent pc, List<String> fonts) {
      if(pc instanceof Page) {
         logger.debug("Checking: "+pc.getName()+" for missing fonts.");
         List<PageObject> list = pc.getPageObjects();
         if (list != null) {
            Iterator<PageObject> i = list.iterator();
            app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            while(i.hasNext()) {
               PageObject pageObj = i.next();
               if (pageObj instanceof TextObject) {
                  // The list may be replaced by the call, so the returned value is always carried
                  // forward. It stays null when nothing is missing.
                  fonts = ((TextObject)pageObj).checkForMissingFonts(fonts);
               }
               else if (pageObj instanceof GroupObject) {
                  fonts = getMissingFontsInGroup((GroupObject)pageObj, fonts);
               }
            }
            app.getFrame().setCursor(Cursor.getDefaultCursor());
         }
      }
      else {
         List<ProjectComponent> list = pc.getSubComponents();
         if(list != null) {
            Iterator<ProjectComponent> i = list.iterator();
            while(i.hasNext()) {
               ProjectComponent subComp = i.next();
               fonts = getListOfMissingFonts(subComp, fonts);
            }
         }
      }
      return fonts;
   }

   private List<String> getMissingFontsInGroup(GroupObject group, List<String> fonts) {
      List<PageObject> groupList = group.getGroupObjects();
      // Iterates over an array copy of the group's objects and recurses into nested groups.
      Object[] groupies = groupList.toArray();
      for (Object pageObj : groupies) {
         PageObject groupedObj = (PageObject) pageObj;
         if(groupedObj instanceof TextObject) {
            fonts = ((TextObject)groupedObj).checkForMissingFonts(fonts);
         }
         else if(groupedObj instanceof GroupObject) {
            fonts = getMissingFontsInGroup((GroupObject)groupedObj, fonts);
         }
      }
      return fonts;
   }

   /**
    * Method will iterate through all page sub-components looking for midi audio files used as background
    * sounds and will return true if any are found.
    */
   public boolean projectUsesMidiAudio(ProjectComponent pc) {
      boolean foundMidiAudio = false;
      if(pc instanceof Page) {
         logger.debug("Checking: "+pc.getName()+" for midi audio.");
         String name = pc.getPropertyValue("backgroundSoundName");
         if(name != null) {
            String ext = FileUtils.getExtension(name);
            // The extension is compared with its leading dot, so "theme.mid" matches.
            if(ext.length() > 0 && (ext.equalsIgnoreCase(".midi") || ext.equalsIgnoreCase(".mid"))) {
               foundMidiAudio = true;
            }
         }
      }
      else {
         List<ProjectComponent> list = pc.getSubComponents();
         if(list != null) {
            Iterator<ProjectComponent> i = list.iterator();
            // Stops at the first page found using midi.
            while(!foundMidiAudio && i.hasNext()) {
               ProjectComponent subComp = i.next();
               foundMidiAudio = projectUsesMidiAudio(subComp);
            }
         }
      }
      return foundMidiAudio;
   }

   public void setupPageTable(ProjectComponent parent) {
      setupPageTable(parent, 0);
   }

   public void setupPageTable(ProjectComponent parent, int select) {
      // The table is rebuilt and the select index applied only when the parent changes; otherwise
      // the current selection is kept.
      if(app.getPageTable().getParentComponent() != parent) {
         app.getPageTable().setParentComponent(parent);
         app.getPageTable().buildSlideshow();
         app.getPageTable().getJList().setSelectedIndex(select);
      }
   }

   public void clearPageTable() {
      ((DefaultListModel)app.getPageTable().getJList().getModel()).clear();
      app.getPageTable().setParentComponent(null);
   }

   public void doRecent(String action) {
      if(openProject(new File(action))) {
         // Row 1 is selected only when the project opened.
         app.getProjTree().getJTree().setSelectionRow(1);
      }
      // The store popup is queued whether or not the project opened.
      SwingUtilities.invokeLater(new Runnable() {
         @Override
         public void run() {
            ShopAction shop = (ShopAction)ActionFactory.getAction(ShopAction.class);
            shop.displayStorePopup(false);
         }
      });
   }

   public synchronized void copyObjectsToClipboard(List<PageObject> clipList) {
      if(logger.isDebugEnabled()) {
         logger.debug("Copying objects to clipboard...");
      }
      // clip owns its entries, so each is cleaned before the list is dropped.
      for(int i=0; i<clip.size(); i++) {
         clip.get(i).clean();
      }
      clip.clear();
      if(clipList != null) {
         for(int i=0; i<clipList.size(); i++) {
            PageObject obj = clipList.get(i);
            // If any selected text object is being edited, only its editor selection is copied and
            // nothing is added to clip. The earlier clip is already cleared by then.
            if(obj instanceof TextObject && ((TextObject)obj).isEditing()) {
               ((TextObject)obj).getTextEditor().copy();
               app.setCommandStates();
               return;
            }
         }
         for(int i=0; i<clipList.size(); i++) {
            PageObject obj = clipList.get(i);
	         if(obj instanceof ImageObject) {
               ImageObject iObj = (ImageObject)obj;
               // Pending image edits are saved before the copy is taken.
               if(iObj.imageModified) {
                  iObj.saveModifiedImage();
               }
            }
            PageObject copy = copyPageObject(obj, null);
            clip.add(copy);
            if(obj instanceof ShapeObject) {
               TextObject linked = ((ShapeObject)obj).getLinkedTextObject();
               if (linked != null) {
                  PageObject copyT = copyPageObject(linked, null);
                  clip.add(copyT);
                  String strID = project.generateUniquePageId();
                  // An id of "0" is never handed to a linked pair; a second id is drawn instead.
                  // parseInt requires the generated id to be numeric.
                  if(strID.equals("0")) {
                     strID = project.generateUniquePageId();
                  }
                  int id = Integer.parseInt(strID);
                  // The shape copy and its linked text copy share one fresh id, so the pair stays
                  // linked without touching the originals' ids.
                  copy.setPropertyValueInt("id", id);
                  copyT.setPropertyValueInt("id", id);
               }
            }
         }
      }
      if(!clip.isEmpty()) {
         Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
         DataFlavor[] flavs = clipboard.getContents(null).getTransferDataFlavors();
         // The system clipboard only receives a marker string; the objects themselves stay in
         // clip.
         if( flavs.length > 0) {
            StringSelection contents = new StringSelection(Res.get("AppName")+" Page Object");
            clipboard.setContents(contents, contents);
         }
         app.setCommandStates();
      }
   }

   public synchronized void copyObjectsToClipboard() {
      List<PageObject> clipList = app.getCanvas().getSelectedObjects();
      if(clipList == null) {
         clipList = new ArrayList<PageObject>();
      }
      // With nothing selected, the page's background object is copied instead, if there is one.
      if(clipList.isEmpty()) {
	      ProjectComponent pc = app.getCanvas().getCurrentRendering();
	      if (pc != null) {
		      BackgroundObject bkobj = pc.getBackgroundObject();
		      if (bkobj != null) {
			      clipList.add(bkobj);
		      }
	      }
      }
      copyObjectsToClipboard(clipList);
      clipList.clear();
   }

   public void doPasteMBObject(boolean offset, CompoundEdit compoundEditUndo) {
      ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
      if(nodeInfo != null) {
         ProjectComponent page = nodeInfo.getNodeComponent();
         if(page != null) {
            if(page instanceof Category) {
               page = app.getCanvas().getSlideShowPage((Category)page);
            }
            Undo_AddEdit add = null;
            for(int i=0; i<clip.size(); i++) {
               PageObject obj = clip.get(i);
               if(obj instanceof BackgroundObject) {
                  BackgroundObject bkgObj = page.getBackgroundObject();
                  if(bkgObj == null) {
                     bkgObj = new BackgroundObject(page);
                     obj.copyPropertiesTo(bkgObj);
                     page.addPageObject(bkgObj);
                     app.getUndo().postEdit(new Undo_AddEdit(page, bkgObj));
                  }
                  else {
                     // The modify edit is posted before the properties are cleared, and the
                     // existing background is reused in place rather than replaced.
                     app.getUndo().postEdit(new Undo_ModifyEdit(bkgObj));
                     bkgObj.clearProperties();
                     obj.copyPropertiesTo(bkgObj);
                     bkgObj.setInitFlag(false);
                  }
                  page.redraw = true;
                  app.setProjectDirty();
               }
               else {
                  // Each paste copies the clip entry again, so the same clip can be pasted any
                  // number of times.
                  obj = copyPageObject(obj, page);
                  if(obj != null) {
                     if(offset) {
                        Point p = obj.getPosition();
                        // Offsets each pasted object by 10 pixels right and 10 down.
                        p.translate(10, 10);
                        obj.setPosition(p);
                     }
                     page.addPageObject(obj);
                     try {
                        obj.init(app.getCanvas());
                     }
                     catch(Exception e) {
                        ErrorHandler.handleError(e, "An error was encountered while pasting object(s) on to page.");
                        if(add != null) {
                           projectDirty = true;
                        }
                        break;
                     }
                     // Passes false only for the first clip entry.
                     app.getCanvas().setSelectedObject(obj, (i != 0));
                     page.redraw = true;
                     // All pasted non-background objects go into one add edit, posted once at the
                     // end. It goes into the caller's compound edit when one is given.
                     if(add == null) {
                        add = new Undo_AddEdit(page, obj);
                     }
                     else {
                        add.addElement(obj);
                     }
                  }
                  projectDirty = true;
               }
            }
            if(add != null) {
               if(compoundEditUndo == null) {
                  app.getUndoSupport().postEdit(add);
               }
               else {
                  compoundEditUndo.addEdit(add);
               }
            }
            app.getCanvas().render(page);
         }
      }
   }

   public void doPasteMBObject(boolean offset) {
      doPasteMBObject(offset, null);
   }

   /**
	 * Method duplicates and mirrors supplied page or selected page if null is passed.
	 *
	 * @param page - the page to duplicate and mirror or null
	 */
	public void doDuplicateAndMirrorPage(Page page) {
		if(page == null) {
			page = (Page)app.getCanvas().getCurrentRendering();
		}
		if(page != null) {
			Page newPage = doDuplicatePage(page);
			if(newPage != null) {
				doPageMirror(newPage);
            app.getPageTable().savePageButtonImage();
	      }
		}
	}

   /**
	 * Method duplicates supplied page or selected page if null is passed.
	 *
	 * @param page - the page to duplicate or null
	 */
   public Page doDuplicatePage(Page page) {
      if(page == null) {
	      page = (Page)app.getCanvas().getCurrentRendering();
      }
      // Saves the current page's button image before the table changes.
      app.getPageTable().savePageButtonImage();
      Page newPage = page.duplicatePage();
      List<PageObject> list = newPage.getPageObjects();
      if (list != null) {
         Iterator<PageObject> iter = list.iterator();
         while(iter.hasNext()) {
            PageObject obj = iter.next();
            try {
               if(obj instanceof ImageObject || obj instanceof TextObject) {
                  projUtils.importFiles(obj, project);
               } else if(obj instanceof GroupObject) {
                  projUtils.importGroupFiles((GroupObject)obj, project);
               }
            } catch (Exception ex) {
               ErrorHandler.handleError(ex);
            }
         }
      }
      app.setProjectDirty();
      newPage.redraw = true;
      ProjectComponent pc = page.getParent();
      int index = app.getPageTable().getJList().getSelectedIndex();
      // The list row is mapped to a sub-component index, since the two need not match; +1 inserts
      // right after it. For example, row 2 mapping to sub-component 4 inserts at 5 and shows in
      // row 3.
      int subIndex = ProjectUtils.pageIndexToSubComponentIndex(pc, index) + 1;
      index++;
      pc.insertSubComponent(newPage, subIndex);
      newPage.setParent(pc);
      String id = project.generateUniquePageId();
      newPage.setPropertyValue("id", id);
		project.addToPageIdTable(id);
      // The selection listener is detached while the row is inserted and selected, and reattached
      // at the end.
      app.getPageTable().getJList().removeListSelectionListener(app.getPageTable().getListSelectionListener());
      app.getPageTable().insertPageInTable(newPage, index);
      app.getPageTable().getJList().setSelectedIndex(index);
      Rectangle pRect = app.getPageTable().getJList().getCellBounds(index, index);
      app.getPageTable().getJList().scrollRectToVisible(pRect);
      // All undo history is discarded, so no edit made before a duplicate can be undone after it.
      app.getUndoManager().discardAllEdits();
      app.refreshUndoRedo();
      app.getCanvas().render(newPage);
      app.getPageTable().getJList().addListSelectionListener(app.getPageTable().getListSelectionListener());
      return newPage;
   }

   /**
    * Method to round the corners for selected photo.
    */
   public void doRoundedCorners() {
      PageObject obj = app.getCanvas().getSelectedObject();
      if (obj instanceof ImageObject) {
         CornerRoundingDlog dlog = new CornerRoundingDlog(app.getFrame(), (ImageObject)obj);
         dlog.setLocationRelativeTo(app.getFrame());
         dlog.setVisible(true);
         if(dlog.success) {
            Rectangle r = obj.getBoundary();
            ((ImageObject)obj).setShadowWidthHeight(r.width, r.height);
            obj.getParentComponent().redraw = true;
            app.setProjectDirty();
            app.getCanvas().render();
         }
      }
   }

   public void doRemoveGroupPhotos() {
      PageObject obj = app.getCanvas().getSelectedObject();
      if (obj instanceof GroupObject) {
         GroupObject group = (GroupObject)obj;
         Undo_ObjectsEdit undo = null;
         ArrayList<PageObject> list = new ArrayList<PageObject>();
         group.getObjectsOfType(ImageObject.class, list);
         for (int i=0; i < list.size(); i++) {
            obj = list.get(i);
            obj.clean();
            // Only template objects are reset, although every image in the group is cleaned. The
            // undo entry is recorded before any property is cleared.
            if(obj.getPropertyValueBoolean("templateobj")) {
               if(undo == null) {
                  undo = new Undo_ObjectsEdit(obj, "Remove Photo");
               }
               else {
                  undo.addElement(obj);
               }
               Rectangle r = obj.getBoundary();
               double dRot = obj.getPropertyValueDouble("rotation");
               boolean shadow = obj.getPropertyValueBoolean("shadow");
               boolean drop = false;
               int shR = 0, shG = 0, shB = 0, shOffX = 0, shOffY = 0;
               double shOp = 0, shBlur = 0;
               if (shadow) {
                  drop = obj.getPropertyValueBoolean("dropShadow");
                  shR = obj.getPropertyValueInt("shadowred");
                  shG = obj.getPropertyValueInt("shadowgreen");
                  shB = obj.getPropertyValueInt("shadowblue");
                  shOffX = obj.getPropertyValueInt("offsetx");
                  shOffY = obj.getPropertyValueInt("offsety");
                  shOp = obj.getPropertyValueDouble("shadowopacity");
                  shBlur = obj.getPropertyValueDouble("blur");
               }
               boolean matte = obj.getPropertyValueBoolean("matte");
               int matR = 0, matG = 0, matB = 0, matWidth = 0;
               if (matte) {
                  matR = obj.getPropertyValueInt("mattered");
                  matG = obj.getPropertyValueInt("mattegreen");
                  matB = obj.getPropertyValueInt("matteblue");
                  matWidth = obj.getPropertyValueInt("mattewidth");
               }
               // Every property except boundary, rotation, shadow and matte settings is dropped.
               obj.clearProperties();
               obj.setBoundary(r);
               if(dRot != 0F) {
                  if(obj instanceof ImageObject) {
                     obj.setPropertyValueDouble("rotation", dRot);
                  }
                  else {
                     obj.setPropertyValueInt("rotation", (int)dRot);
                  }
               }
               if (shadow) {
                  obj.setPropertyValueBoolean("shadow", shadow);
                  obj.setPropertyValueBoolean("dropShadow", drop);
                  obj.setPropertyValueInt("shadowred", shR);
                  obj.setPropertyValueInt("shadowgreen", shG);
                  obj.setPropertyValueInt("shadowblue", shB);
                  obj.setPropertyValueInt("offsetx", shOffX);
                  obj.setPropertyValueInt("offsety", shOffY);
                  obj.setPropertyValueDouble("shadowopacity", shOp);
                  obj.setPropertyValueDouble("blur", shBlur);
               }
               if (matte) {
                  obj.setPropertyValueBoolean("matte", matte);
                  obj.setPropertyValueInt("mattered", matR);
                  obj.setPropertyValueInt("mattegreen", matG);
                  obj.setPropertyValueInt("matteblue", matB);
                  obj.setPropertyValueInt("mattewidth", matWidth);
               }
            }
         }
         if(undo != null) {
            Builder.mainDialog.getUndo().postEdit(undo);
         }
         group.getParentComponent().redraw = true;
         app.setProjectDirty();
         app.getCanvas().render();
      }
   }

   public void doSaveSelectedGroup() {
      PageObject obj = app.getCanvas().getSelectedObject();
      if (obj instanceof GroupObject) {
         GroupObject group = (GroupObject) obj;
         String result = JOptionPane.showInputDialog(app.getCanvas(), "Enter a unique name to save this group as:", "Save Group", JOptionPane.PLAIN_MESSAGE);
         if(result != null && result.trim().length() > 0) {
            String path = Res.get("ComponentsDir") + File.separator + "SavedGroups" + File.separator;
            // Saved as <ComponentsDir>/SavedGroups/<name>.srzgf; blank names are ignored.
            File groupFile = new File(path, result + ".srzgf");
            if (!groupFile.getParentFile().exists()) {
               groupFile.getParentFile().mkdirs();
            }
            // Returns silently if the folder can't be created or written.
            if (!groupFile.getParentFile().exists() || !groupFile.getParentFile().canWrite()) {
               return;
            }
            // An existing file is never overwritten.
            if (!groupFile.exists()) {
               try {
                  TextScaleAction action = (TextScaleAction)ActionFactory.getAction(TextScaleAction.class);
                  // The font descaling is applied to a duplicate, so the group on the page keeps
                  // its sizes.
                  GroupObject newGroup = new GroupObject(group.getParentComponent());
                  group.copyPropertiesTo(newGroup);
                  newGroup.modified = group.modified;
                  group.duplicateGroup(newGroup);
                  action.deScaleGroupedTextObjectFontSizes(newGroup);
                  projUtils.createZippedObjectFile(groupFile, newGroup);
               } catch (Exception ex) {
                  ErrorHandler.logError(ex);
               }
               // Selection is cleared even when saving failed.
               app.getCanvas().setSelectedObject(null);
               app.setToolbarsForSelection();
               app.getCanvas().render();
            }
            else {
               JOptionPane.showMessageDialog(app.getCanvas(), "The name \"" + result + "\" has already been used. Please try a different name.");
            }
         }
      }
   }
}
