package com.gallarel.framework;
import com.gallarel.dlog.ChangeFontDlg;
import com.gallarel.framework.ui.ProjTree;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.model.Category;
import com.gallarel.model.EmbellishObject;
import com.gallarel.model.GroupObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.LinkObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ShapeObject;
import com.gallarel.model.StampObject;
import com.gallarel.model.TextObject;
import com.gallarel.ui.undo.Undo_AddEdit;
import com.gallarel.ui.undo.Undo_Lock;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Res;
import com.gallarel.util.RunProcess;
import com.gallarel.util.Utility;
import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.undo.CompoundEdit;

import org.apache.log4j.Logger;

/**
 * AppCommander defines methods to operate on a Project.
 */
public abstract class AppCommander implements RunProcess
{
    protected MainDialog app;

    public Project project;
    public boolean projectDirty;

    public static Logger logger = Logger.getLogger(AppCommander.class);

    /**
     * Remove the shadow for the object.
     *
     * @param obj
     */
    public void removeShadow(PageObject obj)
    {
        // Every object loses "shadow"; the three types below also lose "dropShadow", and
        // setDropShadow runs only when a shadow object exists.
        obj.setPropertyValueBoolean("shadow", false);

        if (obj instanceof ImageObject)
        {
            obj.setPropertyValueBoolean("dropShadow", false);

            if (((ImageObject) obj).shadowObject != null)
                ((ImageObject) obj).setDropShadow(false);
        }
        else if (obj instanceof EmbellishObject)
        {
            obj.setPropertyValueBoolean("dropShadow", false);

            if (((EmbellishObject) obj).shadowObject != null)
                ((EmbellishObject) obj).setDropShadow(false);
        }
        else if (obj instanceof StampObject)
        {
            obj.setPropertyValueBoolean("dropShadow", false);

            if (((StampObject) obj).shadowObject != null)
                ((StampObject) obj).setDropShadow(false);
        }
    }

    /**
     * do remove mattes.
     * @param objClass Image or Shape classes
     */
    public void doRemoveMattes(Class<? extends PageObject> objClass)
    {
        List<PageObject> objs = app.getCanvas().getSelectedObjects();

        // A null selection is treated as empty, so only the page-wide choices are offered.
        if (objs == null)
            objs = new ArrayList<PageObject>();

        // Any class other than ImageObject selects the shape texts, e.g. "RemoveAllMats.shapes".
        String ext = objClass.equals(ImageObject.class) ? ".photos" : ".shapes";
        String message;

        if (objs.size() > 0)
            message = Res.get("RemoveSelectedMats" + ext);
        else
            message = Res.get("RemoveAllMats" + ext);

        Object[] strings = {Res.get("Selected"), Res.get("ThisPage"),
                Res.get("AllPages")};

        // Insert the option names in the message.
        String msg = Utility.format(message, strings);

        Object[] options;

        if (objs.size() > 0)
            options = new String[4];
        else
            options = new String[3];

        // The buttons are filled in reverse of the names in the message, so a result of 0 means
        // all pages, 1 this page and 2 the selection. The next step overwrites the last slot with
        // Cancel, which drops the "Selected" button when nothing is selected and only three slots
        // exist.
        options[0] = strings[2];
        options[1] = strings[1];
        options[2] = strings[0];

        options[options.length - 1] = Res.get("Cancel");

        int result = JOptionPane.showOptionDialog(app.getFrame(),
                msg, "", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[options.length - 1]);

        // A negative result comes from closing the dialog without pressing a button, and is
        // treated like Cancel.
        if ((result == (options.length - 1)) || (result < 0))
            return;

        Page page = (Page) app.getCanvas().getCurrentRendering();

        if (result == 0)
        {
            // The parent of the current page is the start point, so its other pages and everything
            // beneath them are included; all slides are repainted since many can change.
            removeAllMattes(objClass, page.getParent());
            app.getPageTable().repaintAllSlides();
        }
        else if (result == 1)
        {
            // Only the current page is searched, plus any subcomponents it has.
            removeAllMattes(objClass, page);
        }
        else
        {
            // If the user made a selection, remove mattes from the
            // selection.
            for (int i = 0; i < objs.size(); i++)
            {
                PageObject obj = objs.get(i);

                if (objClass.isInstance(obj))
                {
                    if (obj instanceof ImageObject)
                    {
                        if (obj.getPropertyValue("matte") != null)
                        {
                            ((ImageObject) obj).setMatte(false);

                            // With the matte removed, the shadow is resized to the image's current
                            // boundary.
                            Rectangle r = obj.getBoundary();
                            ((ImageObject) obj).setShadowWidthHeight(r.width,
                                    r.height);
                            page.redraw = true; // Need to redraw the page
                        }
                    }
                    else if (obj instanceof ShapeObject)
                    {
                        // Shapes lose their outline and get their shadow reset whether or not they
                        // had a matte, and the page is always marked for redraw.
                        obj.removeProperty("outlineThickness");
                        obj.removeProperty("outlineColor");
                        ((ShapeObject) obj).resetShadow();
                        page.redraw = true; // Need to redraw the page
                    }
                }
            }

            app.getCanvas().render();
        }

        // Marked dirty even when nothing in the selection matched.
        app.setProjectDirty();
    }

    /**
     * This method recursively looks through the project and removes all the
     * mattes for the specified class.
     *
     * @param pc the ProjectComponent to search
     */
    public void removeAllMattes(Class<? extends PageObject> objClass, ProjectComponent pc)
    {
        // Unlocked groups are searched through getObjectsOfType; a locked group is passed over
        // with everything inside it. Grouped images are skipped when locked.
        for (PageObject obj : pc.getPageObjects())
        {
            // If the object is an unlocked group, then look in the grouped objects.
            if ((obj instanceof GroupObject) && !obj.isLocked())
            {
                ArrayList<PageObject> groupList = new ArrayList<PageObject>();

                ((GroupObject) obj).getObjectsOfType(objClass, groupList);

                for (PageObject o : groupList)
                {
                    if (o instanceof ImageObject)
                    {
                        if (!o.isLocked())
                        {
                            if (o.getPropertyValue("matte") != null)
                            {

                                ((ImageObject) o).setMatte(false);

                                Rectangle r = o.getBoundary();
                                ((ImageObject) o).setShadowWidthHeight(r.width, r.height);
                                pc.redraw = true; // Need to redraw the page
                            }
                        }
                    }
                    else if (o instanceof ShapeObject)
                    {
                        o.removeProperty("outlineThickness");
                        o.removeProperty("outlineColor");
                        ((ShapeObject) o).resetShadow();
                        pc.redraw = true; // Need to redraw the page
                    }
                }
            }
            else if (objClass.isInstance(obj))
            {
                if (!obj.isLocked())
                {
                    if (obj instanceof ImageObject)
                    {
                        if (obj.getPropertyValue("matte") != null)
                        {

                            ((ImageObject) obj).setMatte(false);

                            Rectangle r = obj.getBoundary();
                            ((ImageObject) obj).setShadowWidthHeight(r.width, r.height);

                            pc.redraw = true; // Need to redraw the page
                        }
                    }
                    else if (obj instanceof ShapeObject)
                    {
                        obj.removeProperty("outlineThickness");
                        obj.removeProperty("outlineColor");
                        ((ShapeObject) obj).resetShadow();
                        pc.redraw = true; // Need to redraw the page
                    }
                }
            }
        }

        for (ProjectComponent next : pc.subComponents)
            removeAllMattes(objClass, next);

        // Runs once for every component visited, not only at the top of the recursion.
        projectDirty = true;
        app.getCanvas().render();
    }

    /**
     * Figure out which font, size, style, and color to preset.
     */
    public void chooseProjectFont()
    {
        PageObject obj = app.getCanvas().getSelectedObject();

        // If a single non-text object is selected, obj ends up null; a text object is searched for
        // only when several objects are selected.
        if ((obj != null) && !(obj instanceof TextObject))
        {
            // Selected object was not a TextObject. Search selected
            // objects for a TextObject instead.
            obj = null;

            List<PageObject> objs = app.getCanvas().getSelectedObjects();

            if (objs.size() > 1)
            {
                for (int i = 0; ((i < objs.size()) && (obj == null)); i++)
                {
                    PageObject o = objs.get(i);

                    if (o instanceof TextObject)
                        obj = o;
                }
            }
        }

        ChangeFontDlg dlg = new ChangeFontDlg(app.getFrame(), obj);
        dlg.setLocationRelativeTo(app.getCanvas());
        dlg.setVisible(true);

        // With no project the dialog is still shown, but nothing is applied.
        if (dlg.success && (project != null))
        {
            // Check if we have anything to do.
            boolean change = false;

            String fontName = dlg.getChosenFont();

            // A value counts as chosen when the name has more than one character, the size is
            // positive, the style is not negative or the color is set. If none holds, nothing is
            // changed.
            if ((fontName != null) && (fontName.length() > 1))
                change = true;

            float fontSize = dlg.getChosenSize();

            if (fontSize > 0)
                change = true;

            int fontStyle = dlg.getChosenStyle();

            if (fontStyle >= 0)
                change = true;

            Color fontColor = dlg.getChosenColor();

            if (fontColor != null)
                change = true;

            if (change)
            {
                // Set font information for all text objects.
                setAllTextObjectFonts(project, fontName, fontSize, fontStyle,
                    fontColor);

                app.setProjectDirty();
                // The font change is not posted as an edit, so the whole history is dropped rather
                // than leaving earlier edits to replay over the changed text.
                app.getUndoManager().discardAllEdits(); // no undo after fonts
                app.refreshUndoRedo();

                ProjectComponent page = app.getCanvas().getCurrentRendering();
                // Assumes a page is being rendered; page images under its parent are redrawn where
                // changed.
                app.getPageTable().redrawAllChangedPageImages(page.getParent());
                app.getCanvas().render();
            }
        }

        dlg.dispose();
    }

    /**
     * This method will set the font given for all page objects of type
     * TextObject through out the hierarchy. Parameters set as 0 or null will
     * remain unchanged for the object that the paramater is being set..
     *
     * @param pc the base ProjectComponent
     * @param name the font name
     * @param size the font size
     * @param style the font size style
     * @param color the font color
     */
    public void setAllTextObjectFonts(ProjectComponent pc,
        String name, float size, int style, Color color)
    {
        // A locked component keeps its own objects unchanged, but the recursion below still runs,
        // so unlocked pages under a locked category are updated.
        if (!pc.isLocked())
        {
            for (PageObject obj : pc.getPageObjects())
            {
                if (!obj.isLocked())
                {
                    // A shape's text is reached through its linked TextObject.
                    if (obj instanceof ShapeObject)
                    {
                        TextObject text = ((ShapeObject) obj).getLinkedTextObject();

                        if (text != null)
                        {
                            text.setObjectFont(name, size, style, color);
                            pc.redraw = true; // Need to redraw the page
                        }
                    }
                    else if (obj instanceof TextObject)
                    {
                        ((TextObject) obj).setObjectFont(name, size, style, color);
                        pc.redraw = true; // Need to redraw the page
                    }
                    else if (obj instanceof GroupObject)
                    {
                        ArrayList<PageObject> groupList = new ArrayList<PageObject>();

                        ((GroupObject) obj).getObjectsOfType(TextObject.class, groupList);

                        // The list holds only TextObjects, so the cast holds. Grouped text is
                        // changed even when locked, as long as its group is not.
                        for (PageObject inner : groupList)
                        {
                            ((TextObject) inner).setObjectFont(name, size, style, color);
                            pc.redraw = true; // Need to redraw the page
                        }
                    }
                }
            }
        }

        for (ProjectComponent next : pc.subComponents)
            setAllTextObjectFonts(next, name, size, style, color);
    }

    /**
     * This method applies a transition to all the categories in
     * a ProjectComponent.
     * param pComp the base ProjectComponent
     * param transition the value of the transition to be applied to all categories
     */
    public void ApplyTransitionToAllSections(ProjectComponent pComp, int transition)
    {
        // Only categories directly under pComp are set here; the recursion reaches deeper levels,
        // and pComp itself is never set.
        List<ProjectComponent> list = pComp.getSubComponents();
                
        for (Iterator<ProjectComponent> i = list.iterator(); i.hasNext();) 
        {
            ProjectComponent subComp = i.next();
            if(subComp instanceof Category)
                subComp.setPropertyValueInt("pageTransition", transition);
        }
        
        for(ProjectComponent next:pComp.subComponents)            
            ApplyTransitionToAllSections(next, transition);
        
        projectDirty = true;
    }

    /**
     * attach selected objects.
     */
    public void attachSelectedObjs()
    {
        List<PageObject> objs = app.getCanvas().getSelectedObjects();

        // Need 2 to link.
        if (objs.isEmpty() || (objs.size() != 2))
        {
        }
        else
        {
            // Find an unused ID.
            String strID = project.generateUniquePageId();

            // An id of 0 is the unattached marker tested below, so a generated "0" is replaced by
            // drawing once more. The id must parse as an int or parseInt throws.
            if (strID.equals("0"))
                strID = project.generateUniquePageId();

            int id = Integer.parseInt(strID);

            PageObject obj1 = objs.get(0);
            PageObject obj2 = objs.get(1);

            // Both objects should not already have id's.
            if ((obj1.getPropertyValueInt("id") != 0) ||
                    (obj2.getPropertyValueInt("id") != 0))
            {
            }
            else if (((obj1 instanceof ShapeObject) &&
                    (obj2 instanceof TextObject)) ||
                    ((obj1 instanceof TextObject) &&
                    (obj2 instanceof ShapeObject)))
            {
                // The undo edits are built before the id and lock change, so they hold the state
                // from before the attach.
                CompoundEdit multiUndo = new CompoundEdit();

                if (obj1 instanceof TextObject)
                    multiUndo.addEdit(new Undo_Lock(obj1));

                multiUndo.addEdit(new Undo_PropertyEdit(obj1, "Attach",
                        "id", null));

                if (obj2 instanceof TextObject)
                    multiUndo.addEdit(new Undo_Lock(obj2));

                multiUndo.addEdit(new Undo_PropertyEdit(obj2, "Attach",
                        "id", null));

                multiUndo.end(); // ends everything recorded
                app.getUndo().postEdit(multiUndo);

                obj1.setSelected(false);
                obj1.setPropertyValueInt("id", id);

                obj2.setSelected(false);
                obj2.setPropertyValueInt("id", id);

                // Only the text half of the pair is locked; the shape stays unlocked.
                if (obj1 instanceof TextObject)
                    obj1.setLocked(true);
                else
                    obj2.setLocked(true);
                    
                projectDirty = true;
                app.setToolbarsForSelection();
                app.getCanvas().render();
            }
        }
    }

    /**
     * detach text from shape and text.
     */
    public void detachSelectedObj()
    {
        List<PageObject> objs = app.getCanvas().getSelectedObjects();

        // Need 1 to unlink.
        if (objs.isEmpty() || (objs.size() != 1))
        {
        }
        else
        {
            // Only a single selected shape can be detached; a lone text object does nothing here.
            PageObject shape = objs.get(0);

            // We only allow detaching from shapes.
            if (shape instanceof ShapeObject)
            {
                TextObject textObject = ((ShapeObject) shape).getLinkedTextObject();

                if (textObject != null)
                {
                    // Remove the id properties from
                    // the text and linked object in a
                    // detach bundle.
                    int id = textObject.getPropertyValueInt("id");

                    CompoundEdit multiUndo = new CompoundEdit();
                    // Undo edits are recorded before the id and lock change so they hold the
                    // attached state.
                    multiUndo.addEdit(new Undo_Lock(textObject));
                    multiUndo.addEdit(new Undo_PropertyEdit(textObject, "Detach",
                            "id", id));
                    multiUndo.addEdit(new Undo_PropertyEdit(shape, "Detach",
                            "id", id));
                    multiUndo.end();
                    app.getUndo().postEdit(multiUndo);

                    textObject.removeProperty("id");
                    textObject.setLocked(false);
                    textObject.setSelected(true); // Helps toolbars
                }

                // The shape's id is cleared even when no linked text was found.
                shape.removeProperty("id");
                
                projectDirty = true;
                app.setToolbarsForSelection();
                app.getCanvas().render();
            }
        }
    }

    /*
     ************************************************************************
     *                            PROJECT LINKS
     ************************************************************************
    */

    /**
     * Search the project looking for the pageID.
     *
     * @param pc the ProjectComponent to search
     * @param pageID the link to search for
     *
     * @return <code>true</code> if a links exists,
     *         <code>false</code> otherwise
     */
    public boolean checkForLinksToPage(ProjectComponent pc, String pageID)
    {
        // Only each component's own objects are checked; links inside groups are not looked at,
        // and disabled subcomponents are skipped with everything beneath them.
        for (PageObject obj : pc.getPageObjects())
        {
            if (obj instanceof LinkObject)
            {
                if (obj.getPropertyValueInt("type") == 2)
                {
                    String data = obj.getPropertyValue("link");

                    // pageID must not be null; a link without a "link" value never matches.
                    if (pageID.equals(data))
                        return true;
                }
            }
        }

        for (ProjectComponent next : pc.subComponents)
        {
            if (next.isEnabled())
            {
                boolean referenced = false;
                referenced = checkForLinksToPage(next, pageID);

                if (referenced)
                    return true;
            }
        }

        return false;
    }

    /**
     * Search the project looking for the pageID to modify.
     *
     * @param pc the ProjectComponent to search
     * @param pageID the link to search for
     */
    private void modifyLinksToPage(ProjectComponent pc, String pageID,
        String newPageID)
    {
        for (PageObject obj : pc.getPageObjects())
        {
            if (obj instanceof LinkObject)
            {
                if (obj.getPropertyValueInt("type") == 2)
                {
                    String data = obj.getPropertyValue("link");

                    if (pageID.equals(data))
                    {
                        obj.setPropertyValue("link", newPageID);
                        logger.info("Changing link on: " + pc.getName() +
                            " from: " + pageID + " to: " + newPageID);
                    }
                }
            }
            else if (obj instanceof GroupObject)
            {
                modifyGroupedLinksToPage(obj, pageID, newPageID);
            }
        }

        // Unlike the check and remove searches, this recursion also enters disabled components.
        for (ProjectComponent projectComponent : pc.subComponents)
            modifyLinksToPage(projectComponent, pageID, newPageID);
    }

    /**
     * @param gObj
     */
    private void modifyGroupedLinksToPage(PageObject gObj, String pageID,
        String newPageID)
    {
        if (gObj instanceof GroupObject)
        {
            List<PageObject> gList = ((GroupObject) gObj).getGroupObjects();

            for (PageObject pageObject : gList)
            {
                if (pageObject instanceof LinkObject)
                {
                    if (pageObject.getPropertyValueInt("type") == 2)
                    {
                        String data = pageObject.getPropertyValue("link");

                        if (pageID.equals(data))
                        {
                            pageObject.setPropertyValue("link", newPageID);
                            logger.info("Changing grouped link on: " +
                                gObj.getParentComponent().getName() + " from: " +
                                pageID + " to: " + newPageID);
                        }
                    }
                }
                else if (pageObject instanceof GroupObject)
                {
                    modifyGroupedLinksToPage(pageObject, pageID, newPageID);
                }
            }
        }
    }

    /**
     * Remove links to components
     *
     * @param pc the ProjectComponent to search
     */
    public void removeLinksToPC(ProjectComponent pc)
    {
        // Only direct, enabled Page children are handled, and links to each are searched for in
        // the whole project rather than under pc.
        for (ProjectComponent projectComponent : pc.subComponents)
        {
            if (projectComponent.isEnabled() && (projectComponent instanceof Page))
                removeLinksToPage(project, projectComponent.getPropertyValue("id"));
        }
    }

    /**
     * Remove links that point to pageID by looking at all the components in the
     * project.
     *
     * @param pc the ProjectComponent to search
     * @param pageID the page link to remove
     */
    public void removeLinksToPage(ProjectComponent pc, String pageID)
    {
        List<PageObject> list = pc.getPageObjects();

        // Iterate from higher to lower.  This allows the indexes of
        // elements greater than a removed element to be unchanged.
        for (int index = list.size() - 1; index >= 0; index--)
        {
            PageObject obj = list.get(index);

            if (obj instanceof LinkObject)
            {
                if (obj.getPropertyValueInt("type") == 2)
                {
                    String data = obj.getPropertyValue("link");

                    if (pageID.equals(data))
                    {
                        // LinkIcons which linked to the page removed.
                        pc.removePageObject(index);
                    }
                }
            }
        }

        for (ProjectComponent projectComponent : pc.subComponents)
        {
            if (projectComponent.isEnabled())
                removeLinksToPage(projectComponent, pageID);
        }
    }

    /*
     ************************************************************************
     *                              TREE METHODS
     ************************************************************************
    */

    /**
     * This method enables the current ProjectComponent and all its parents.
     *
     * @param p the ProjectComponent to enable
     */
    public static void enableHierarchy(ProjectComponent p)
    {
        // The loop stops at a component with no parent, so the root itself is never enabled.
        while ((p != null) && (p.getParent() != null))
        {
            p.setEnabled(true);
            p = p.getParent();
        }
    }

    /**
     * Return true if a category has an unlocked project component.
     *
     * @param pc must be a category
     *
     * @return whether an enabled, unlocked component was found
     */
    public boolean hasUnlockedProjComp(ProjectComponent pc)
    {
        boolean hasUnLocked = false;

        // Stops at the first enabled, unlocked component. Pages are not descended into, and
        // disabled components are skipped with everything beneath them.
        for (Iterator<ProjectComponent> i = pc.subComponents.iterator();
                i.hasNext() && !hasUnLocked;)
        {
            ProjectComponent next = i.next();

            if (next.isEnabled())
            {
                hasUnLocked = !next.isLocked();

                if (!hasUnLocked && !(next instanceof Page))
                    hasUnLocked = hasUnlockedProjComp(next);
            }
        }

        return hasUnLocked;
    }

    /**
     * Delete the selected node from the tree. Also delete all links which point
     * to this component.
     *
     * @param pc the component you wish to delete
     *
     * @return success of the deletion process.
     */
    public boolean deleteFromTree(ProjectComponent pc)
    {
        // Ok, first check that the selected item isn't locked.
        if (pc.isLocked())
            return false;

        // Ok,  the node is OK to delete so
        //first we delete any links to it
        boolean deleted = false;
        // The component must have a node in the tree. The root node has no parent, so it is never
        // deleted and false is returned.
        DefaultMutableTreeNode node = app.getProjTree().getTreeNode(pc);
        MutableTreeNode parent = (MutableTreeNode) node.getParent();

        if (parent != null)
        {
            // Links are removed before the node is taken out, while the component is still in the
            // project.
            if (pc instanceof Page)
                removeLinksToPage(project, pc.getPropertyValue("id"));
            else
                removeLinksToPC(pc);

            // Delete from tree and parent
            ((DefaultTreeModel) app.getProjTree().getJTree().getModel()).removeNodeFromParent(node);
            projectDirty = true;
            deleted = true;
            ProjectComponent ppc = pc.getParent();
            // The tree is updated first; a component already missing from its parent's list is
            // only removed from the tree.
            int i = ppc.getSubComponents().indexOf(pc);

            if (i >= 0)
                ppc.removeSubComponent(i);
        }

        return deleted;
    }

    /**
     * Create a default page name based on what is in the specified ProjectComponent
     *
     * @param pc the base ProjectComponent
     *
     * @return the new name
     */
    public String getDefaultPageName(ProjectComponent pc)
    {
        // Numbers the new page one past the highest trailing number among sibling page names. For
        // pages "Page 3", "Cover" and "Chapter 10" the result is the "Page" resource text plus "
        // 11"; with no numbered pages it ends in " 1". A last word such as "3a" starts with a
        // digit but fails to parse; the error is logged and that name is skipped.
        int idx = 0;
        int index = 0;

        for (Iterator<ProjectComponent> i = pc.getSubComponents().iterator(); i.hasNext();)
        {
            ProjectComponent subComp = i.next();

            if (subComp instanceof Page)
            {
                String str = subComp.getName();

                // Look for the last space in the string.
                idx = str.lastIndexOf(' ');

                // The name needs a space that is not its first character, with a digit right after
                // the last space.
                if ((idx > 0) && (idx + 1 < str.length()) &&
                        (str.charAt(idx + 1) >= '0') &&
                        (str.charAt(idx + 1) <= '9'))
                {
                    try
                    {
                        index = Math.max(Integer.valueOf(str.substring(idx + 1)).intValue(),
                                index);
                    }
                    catch (NumberFormatException ex)
                    {
                        ErrorHandler.logError(ex);
                    }
                }
            }
        }

        return Res.get("Page") + (" " + ++index);
    }

    /**
     * Return a default page title.
     *
     * @return a default title
     */
    public String getDefaultPageName()
    {
        // Empty when no tree node is selected. A selected page is numbered among its siblings by
        // using its parent.
        String name = "";
        ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();

        if (nodeInfo != null)
        {
            ProjectComponent pc = nodeInfo.getNodeComponent();

            // Find the ProjectComponent to get the next page title.
            if (pc instanceof Page)
                pc = pc.getParent();

            name = getDefaultPageName(pc);
        }

        return name;
    }

    /**
     * Make the next unlocked page the selected page.
     */
    public void selectNextUnlocked()
    {
        // Searches forward from the node after the selection, wrapping at the end. Reaching that
        // start node again means every node was rejected, so a message is shown and the selection
        // is left as it was.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) getNextInTree();
        DefaultMutableTreeNode startNode = node;

        if (node != null)
        {
            ProjectComponent pc = ((ProjTreeNode) node.getUserObject()).getNodeComponent();

            // A node is accepted only when its component is unlocked and enabled and every tree
            // ancestor is enabled.
            while ((node != null) &&
                    (pc.isLocked() || !pc.isEnabled() || !ProjTree.parentsEnabled(node)))
            {
                node = (DefaultMutableTreeNode) getNextInTree(node);

                if (node != null)
                    pc = ((ProjTreeNode) node.getUserObject()).getNodeComponent();

                if (node == startNode)
                {
                    node = null;
                    JOptionPane.showMessageDialog(app.getFrame(),
                        Res.get("EverythingsLocked"), "",
                        JOptionPane.INFORMATION_MESSAGE);
                }
            }
        }

        if (node != null)
        {
            app.getProjTree().getJTree().setSelectionPath(new TreePath(node.getPath()));
        }
    }

    private TreeNode getNextInTree()
    {
        TreePath path = app.getProjTree().getJTree().getSelectionPath();
        TreeNode theNode;

        if (path != null)
        {
            TreeNode node = (TreeNode) path.getLastPathComponent();
            theNode = getNextInTree(node);
        }
        else
        {
            // With nothing selected, the search starts from the first displayed row.
            theNode = (TreeNode) app.getProjTree().getJTree().getPathForRow(0).getLastPathComponent();
        }

        return theNode;
    }

    private TreeNode getNextInTree(TreeNode node)
    {
        // getNextNode walks the tree model in preorder, so collapsed branches are visited too;
        // past the last node the walk wraps to the first displayed row.
        TreeNode theNode = ((DefaultMutableTreeNode) node).getNextNode();

        // Wrap around to the first row.
        if (theNode == null)
            theNode = (TreeNode) app.getProjTree().getJTree().getPathForRow(0).getLastPathComponent();

        return theNode;
    }

    /**
     * This method is used to add a caption to a selected object.
     */
    public TextObject addCaption()
    {
        TextObject newCaption = null;
        List<PageObject> objs = app.getCanvas().getSelectedObjects();

        // Every selected image gets its own caption and undo edit, but only the last caption is
        // returned; null means no image was selected.
        for (PageObject obj : objs)
        {
            if (obj instanceof ImageObject)
            {
                String originalPath = obj.getPropertyValue("originalFile");

                // An image without an original file is captioned from this fallback text, trimmed
                // like a file name below.
                if (originalPath == null)
                    originalPath = "Photo Box";

                // The parent is cast to Page, so each image must sit directly on a page.
                Page page = (Page) obj.getParentComponent();
                String name = FileUtils.getFileNameFromPath(originalPath);
                name = FileUtils.getFileNameExtensionRemoved(name);

                // Use the file name without extension as the caption.
                newCaption = addCaption(page, obj, name);

                Undo_AddEdit add = new Undo_AddEdit(page, newCaption);
                app.getUndoSupport().postEdit(add);

                // Selection is reset to the image each time, so after several images only the last
                // one stays selected.
                app.getCanvas().setSelectedObject(obj);
                app.setToolbarsForSelection();
                app.setCommandStates();
                app.setProjectDirty();
                page.redraw = true;
                app.getCanvas().render(page);
            }
        }

        return newCaption;
    }
}
