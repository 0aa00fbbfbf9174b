/*
 * Saves the layout of a page as a reusable template: an XML file plus a PNG preview, written to a
 * page-template directory chosen by the project's aspect ratio. doAction picks the page selected
 * in the page table, or the canvas's current page if nothing is selected, and asks the user for a
 * name. It then builds a fresh Page holding a copy of each object's boundary and selected
 * properties, and passes that page to ProjectUtils to write the XML and render the image. Image
 * and text objects carry over only the properties listed in the loop, while line and shape objects
 * copy all of theirs.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.ImageObject;
import com.gallarel.model.LineObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.ShapeObject;
import com.gallarel.model.TextObject;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Cursor;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import javax.swing.JOptionPane;

public class SavePageLayoutAction extends ApplicationAction
{
    public SavePageLayoutAction()
    {
        this(Res.get("Item_SaveAutoPage"));
    }

    public SavePageLayoutAction(String pName)
    {
        super(pName);
    }

    @Override
    public int doAction()
    {
        MainDialog app = Builder.mainDialog;

        Page page = (Page)app.getCanvas().getCurrentRendering();

        // A selected row index is used directly as a position in the parent's sub-component list,
        // so the table rows and that list must be in the same order.
        int idx = app.getPageTable().getJList().getSelectedIndex();
        if(idx >= 0 && page != null)
        {
            page = (Page)page.getParent().getSubComponents().get(idx);
        }

        if(page != null)
        {
            String name = JOptionPane.showInputDialog(app.getFrame(), Res.get("SavePageTemplate.Message"), Res.get("SavePageTemplate"), JOptionPane.PLAIN_MESSAGE);
            // A null result means the dialog was cancelled, and an empty name is handled the same
            // way: nothing is saved and only the cursor reset at the end runs.
            if(name != null && name.length() > 0)
            {
                // The directory is the writable components dir, then TemplateDir, then
                // PageTemplateDir, with a suffix appended directly to that last name. A ratio of
                // exactly 1.0 adds Dir_Square, a ratio such as 0.75 adds Dir_Portrait, and a ratio
                // above 1.0 adds nothing, so those templates go in the base directory.
                String path = Utility.getWritableComponentsDir() + File.separator + Res.get("TemplateDir") + File.separator + Res.get("PageTemplateDir");
                if(ProjectDefines.getAspectRatio() == 1.0)
                    path += Res.get("Dir_Square");
                else if(ProjectDefines.getAspectRatio() < 1.0)
                    path += Res.get("Dir_Portrait");

                path += File.separator;

                File layoutDir = new File(path);
                // mkdirs also creates any missing parent directories.
                if(!layoutDir.exists())
                    layoutDir.mkdirs();

                File newTemplate = new File(layoutDir, name + ".xml");
                // If a template of that name exists, any answer other than OK returns without
                // writing anything.
                if(newTemplate.exists())
                {
                    int result = JOptionPane.showConfirmDialog(app.getFrame(), Res.get("TemplateExists"), newTemplate.getName(), JOptionPane.OK_CANCEL_OPTION);
                    if(result != JOptionPane.OK_OPTION)
                        return 0;
                }

                // Names longer than 36 characters are rejected. The name becomes the base of both
                // the .xml and the .png file names.
                if(name.length() > 36)
                {
                    JOptionPane.showMessageDialog(app.getFrame(), Res.get("TemplateNameTooLong"));
                    return 0;
                }

                // The wait cursor is set only after every prompt has passed, and it is restored at
                // the end of the method on both the success and the error paths.
                app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                // A new page is built rather than saving the source page, so the template holds
                // only geometry and the whitelisted style properties of each object.
                Page newPage = new Page("Page Title");
                List<PageObject> list = page.getPageObjects();
                for(PageObject po : list)
                {
                    PageObject obj = null;
                    if(po instanceof ImageObject)
                    {
                        obj = new ImageObject(newPage);
                        // Image rotation is copied as a double, and only when it is non-zero. The
                        // shared rotation step further down skips images for this reason.
                        double dRot = po.getPropertyValueDouble("rotation");
					    if(dRot != 0)
                            obj.setPropertyValueDouble("rotation", dRot);

                        // Matte colour components and width are copied only when matte is enabled
                        // on the source.
                        if(po.getPropertyValueBoolean("matte"))
                        {
                            obj.setPropertyValueBoolean("matte", true);

                            int x = po.getPropertyValueInt("mattered");
                            obj.setPropertyValueInt("mattered", x);

                            x = po.getPropertyValueInt("mattegreen");
                            obj.setPropertyValueInt("mattegreen", x);

                            x = po.getPropertyValueInt("matteblue");
                            obj.setPropertyValueInt("matteblue", x);

                            x = po.getPropertyValueInt("mattewidth");
                            obj.setPropertyValueInt("mattewidth", x);
                        }

                        // Shadow colour, offsets, opacity and blur are copied only when both
                        // dropShadow and shadow are true, and both flags are then set on the copy.
                        if(po.getPropertyValueBoolean("dropShadow") && po.getPropertyValueBoolean("shadow"))
                        {
                            obj.setPropertyValueBoolean("dropShadow", true);
                            obj.setPropertyValueBoolean("shadow", true);

                            int x = po.getPropertyValueInt("shadowred");
                            obj.setPropertyValueInt("shadowred", x);

                            x = po.getPropertyValueInt("shadowgreen");
                            obj.setPropertyValueInt("shadowgreen", x);

                            x = po.getPropertyValueInt("shadowblue");
                            obj.setPropertyValueInt("shadowblue", x);

                            x = po.getPropertyValueInt("offsetx");
                            obj.setPropertyValueInt("offsetx", x);

                            x = po.getPropertyValueInt("offsety");
                            obj.setPropertyValueInt("offsety", x);

                            double d = po.getPropertyValueDouble("shadowopacity");
                            obj.setPropertyValueDouble("shadowopacity", d);

                            d = po.getPropertyValueDouble("blur");
                            obj.setPropertyValueDouble("blur", d);
                        }

                        // The type is copied only when present. Type 7 also carries
                        // cornerRounding, plus cornersRounded when it exists. Type 20 carries
                        // customShapeName only when it ends in .svg, after the path is normalised
                        // by FileUtils.
                        if(po.getPropertyValue("type") != null)
                        {
                            int type = po.getPropertyValueInt("type");
                            obj.setPropertyValueInt("type", type);

                            if(type == 7)
                            {
                                int value = po.getPropertyValueInt("cornerRounding");
                                obj.setPropertyValueInt("cornerRounding", value);

                                if(po.getPropertyValue("cornersRounded") != null)
                                {
                                    value = po.getPropertyValueInt("cornersRounded");
                                    obj.setPropertyValueInt("cornersRounded", value);
                                }
                            }

                            if(type == 20)
                            {
                                String shapename = po.getPropertyValue("customShapeName");
                                if(shapename != null && shapename.endsWith(".svg")) // normalize the svg path
                                {
                                    shapename = FileUtils.normalizePath(shapename);
                                    obj.setPropertyValue("customShapeName", shapename);
                                }
                            }
                        }
                    }

                    else if(po instanceof TextObject)
                    {
                        obj = new TextObject(newPage);

                        // Text objects carry only their type string besides the boundary and
                        // rotation added below.
                        if(po.getPropertyValue("type") != null)
                        {
                            String type = po.getPropertyValue("type");
                            obj.setPropertyValue("type", type);
						}
                    }

                    else if(po instanceof LineObject)
                    {
                        obj = new LineObject(newPage);
                        // Line and shape objects copy every property through copyPropertiesTo.
                        po.copyPropertiesTo(obj);
                    }

                    else if(po instanceof ShapeObject)
                    {
                        obj = new ShapeObject(newPage);
                        po.copyPropertiesTo(obj);
                    }

				    // Objects of any other PageObject subclass leave obj null and are left out of
				    // the template.
				    if(obj != null)
                    {
                        // Non-image rotation is read as an int here. Images are excluded because
                        // they already received the double value above, which this would
                        // overwrite.
                        int rot = po.getPropertyValueInt("rotation");
					    if(rot != 0 && !(po instanceof ImageObject))
                            obj.setPropertyValueInt("rotation", rot);

                        // The boundary carries each object's position and size into the template.
                        obj.setBoundary(po.getBoundary());

                        newPage.addPageObject(obj);
                    }
                }

                try
                {
                    // The template page gets the source page's parent before it is written and
                    // rendered.
                    newPage.setParent(page.getParent());
                    ProjectUtils.savePageToFile(newPage, newTemplate);

                    // save image
                    newPage.setPageObjectsInitializedFlag(true);

                    // The preview is saved beside the XML with the same base name, for example
                    // Travel.xml and Travel.png.
                    newTemplate = new File(newTemplate.getParentFile(), name + ".png");
                    newPage.savePageImage(newTemplate.getAbsolutePath());

                    // After both files are written, the template page's sub-components are cleared
                    // and the list reference is dropped.
                    newPage.subComponents.clear();
                    newPage.subComponents = null;
                }
                catch (FileNotFoundException ex)
                {
                    // A FileNotFoundException is shown to the user as a locked-directory message
                    // and logged at debug level. Any other exception goes to ErrorHandler.
                    JOptionPane.showMessageDialog(app.getFrame(), Res.get("DirectoryLocked"));
                    logger.debug(ex);
                }
                catch(Exception e)
                {
                    ErrorHandler.handleError(e, app.getFrame());
                }
            }
        }

        app.getFrame().setCursor(Cursor.getDefaultCursor());
        return 0;
    }
}
