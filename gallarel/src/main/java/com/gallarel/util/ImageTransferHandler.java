package com.gallarel.util;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.BackgroundList;
import com.gallarel.model.GroupObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.PageTemplate;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.TextObject;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddEmbellishmentAction;
import com.gallarel.ui.actions.AddImageAction;
import com.gallarel.ui.actions.AddShapeAction;
import com.gallarel.ui.actions.AddStampAction;
import com.gallarel.ui.actions.AddTextArtAction;
import com.gallarel.ui.actions.BackgroundAction;
import com.gallarel.ui.undo.Undo_AddEdit;
import com.gallarel.ui.undo.Undo_PropertyEdit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.jdom.output.XMLOutputter;

public class ImageTransferHandler extends TransferHandler
{

    @Override
    public boolean importData(JComponent c, Transferable t)
    {
        boolean imported = false;

        // Abort if import not supported
        if (!canImport(c, t.getTransferDataFlavors()))
        {
            return imported;
        }

        DataFlavor flavor = getBestSupportedFlavor(t.getTransferDataFlavors());
        if (flavor == null)
        {
            return imported;
        }

        try
        {
            if (flavor.equals(DataFlavor.javaFileListFlavor))
            {
                /*
                 * Import one or more dropped files.
                 */
                List<?> files = (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor);

                for (int i = 0; i < files.size(); i++)
                {
                    File file = (File) files.get(i);
                    String ext = FileUtils.getExtensionOnly(file.getName()).toLowerCase();

                    if (file.isDirectory() || ext.length() == 0)
                    {
                        ErrorHandler.handleError("File/Directory: " + file.getName() + " import is not supported.");
                    }
                    else if (file.exists())
                    {
                        if (Arrays.asList("jpeg,jpg,gif,tif,tiff,pct,pict,pic,bmp,png,jp2,qtif,qti,dib,jpe,pntg,pnt,mac,tga,targa".split(",")).contains(ext))
                        {
                            /*
                             * Image file: add it through AddImageAction.
                             */
                            AddImageAction iAction = (AddImageAction)ActionFactory.getAction(AddImageAction.class);
                            iAction.addImageObject(null, file.getAbsolutePath());
                            imported = true;
                        }
                        else if (Arrays.asList("au,wav,mp3,aif,aiff,mid,midi,m4a,aac,3gp".split(",")).contains(ext))
                        {
                            /*
                             * Audio file.
                             */
                            Builder.mainDialog.getCommander().addPastedAudio(file);
                            imported = true;
                        }
                        else //error
                        {
                            ErrorHandler.handleError("The file \"" + file.getName() + "\" can only be added by clicking on the appropriate icon on the toolbar or Control Panel.");
                        }
                    }
                    else // file does not exist?
                    {
                        ErrorHandler.handleError("File: \""
                                                                                       + file.getAbsolutePath() + "\"\ndoes not exist.");
                    }
                }
            }
            else if (flavor.equals(DataFlavor.imageFlavor))
            {
                Image image = (Image) t.getTransferData(DataFlavor.imageFlavor);

                if (image != null)
                {
                    /*
                     * Save the dropped image as a PNG in the project object folder and add it.
                     */
                    File file = saveImage(image);

                    Builder.mainDialog.getCommander().addPastedImage(file);
                    imported = true;

                    image = null;
                }
            }
            else if (flavor.equals(DataFlavor.stringFlavor))
            {
                /*
                 * Save the dropped text as a body text file and add it.
                 */
                String s = (String) t.getTransferData(DataFlavor.stringFlavor);
                File file = saveText(s);

                Builder.mainDialog.getCommander().addPastedText(file);
                imported = true;
            }
        }
        catch (IOException ioe)
        {
        }
        catch (UnsupportedFlavorException ufe)
        {
        }
        return imported;
    }

    /**
     * Import data dropped at a point on the page.
     *
     * @param c
     * @param t
     * @param pt
     *     point where the data was dropped on the page.
     *
     */
    public boolean importData(JComponent c, Transferable t, Point pt)
    {
        boolean imported = false;

        // Abort if import not supported
        if (!canImport(c, t.getTransferDataFlavors()))
        {
            return imported;
        }

        DataFlavor flavor = getBestSupportedFlavor(t.getTransferDataFlavors());
        if (flavor == null)
        {
            return imported;
        }

        try
        {
            if (flavor.equals(DataFlavor.javaFileListFlavor))
            {
                /*
                 * Import one or more dropped files.
                 */
                List<?> files = (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor);

                for (int i = 0; i < files.size(); i++)
                {
                    File file = (File) files.get(i);
                    String ext = FileUtils.getExtensionOnly(file.getName()).toLowerCase();

                    if (file.isDirectory() || ext.length() == 0)
                    {
                        ErrorHandler.handleError("File/Directory: " + file.getName() + " import is not supported.");
                    }
                    else if (file.exists())
                    {
                        if (Arrays.asList("jpeg,jpg,gif,tif,tiff,pct,pict,pic,bmp,png,jp2,qtif,qti,dib,jpe,pntg,pnt,mac,tga,targa".split(",")).contains(ext)) // addition of an image file.
                        {
                            /*
                             * Place the image centered on the drop point.
                             */
                            int w = ProjectDefines.CanvasWidth / 2;
                            int h = 300;
                            Rectangle rect = new Rectangle(pt.x - w / 2, pt.y - h / 2, w, h);
                            AddImageAction iAction = (AddImageAction)ActionFactory.getAction(AddImageAction.class);
                            iAction.addImageObject(rect, file.getAbsolutePath());
                            imported = true;
                        }
                        else if (Arrays.asList("au,wav,mp3,aif,aiff,mid,midi,m4a,aac,3gp".split(",")).contains(ext)) // addition of an audio file.
                        {
                            /*
                             * Audio file.
                             */
                            Builder.mainDialog.getCommander().addPastedAudio(file);
                            imported = true;
                        }
                        else if (ext.compareTo(Res.get("proj_nodot_ext")) == 0) // one of our project files, let's open it.
                        {
                            Builder.handleOpenFileRequest(file);
                        }
                        else // error for any other file type
                        {
                            ErrorHandler.handleError("The file \"" + file.getName() + "\" can only be added by clicking on the appropriate icon on the toolbar or Control Panel.");
                        }
                    }
                    else
                    {
                        ErrorHandler.handleError("File: \""
                                                                                       + file.getAbsolutePath() + "\"\ndoes not exist.");
                    }
                }
            }
            else if (flavor.equals(DataFlavor.imageFlavor))
            {
                Image image = (Image) t.getTransferData(DataFlavor.imageFlavor);

                if (image != null)
                {
                    /*
                     * Save the dropped image as a PNG in the project object folder and add it.
                     */
                    File file = saveImage(image);

                    Builder.mainDialog.getCommander().addPastedImage(file);
                    imported = true;

                    image = null;
                }
            }
            else if (flavor.equals(CanvasObjectFlavors.embellishmentFlavor))
            {
                File file = (File) t.getTransferData(flavor);
                AddEmbellishmentAction action = (AddEmbellishmentAction)ActionFactory.getAction(AddEmbellishmentAction.class);
                action.addEmbellishObject( new String[]{file.getAbsolutePath()}, 1, pt);
                imported = true;
            }
            else if (flavor.equals(CanvasObjectFlavors.backgroundFlavor))
            {
                BackgroundList.BackgroundTransferData data = (BackgroundList.BackgroundTransferData) t.getTransferData(flavor);
                File file = data.getFile();

                BackgroundAction action = (BackgroundAction)ActionFactory.getAction(BackgroundAction.class);
                action.setBackground(file.getAbsolutePath(), data.isAddAsPhoto(), pt);

                imported = true;
            }
            else if (flavor.equals(CanvasObjectFlavors.stampFlavor))
            {
                FileImageTracker stampTracker = (FileImageTracker) t.getTransferData(flavor);
                File file = new File(stampTracker.getPath());
                AddStampAction action = (AddStampAction)ActionFactory.getAction(AddStampAction.class);
                Dimension dim;

                try
                {
                    dim = ImageToolKit.getImageSize(file.getAbsolutePath());
                }
                catch(Exception ex)
                {
                    dim = new Dimension(ProjectDefines.CanvasWidth/2, 300);
                }

                int w  = (int) ( dim.width  * ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS) );
                int h = (int) ( dim.height * ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS) );

                String ext = FileUtils.getExtensionOnly(file.getName());
                if(ext.toLowerCase().contentEquals("svg") || ext.toLowerCase().contentEquals("svgz"))
                {
                    //SVG sizes are at 72 ppi; rescale them to 300 ppi.
                    boolean stampIsSVG = true;
                    float ppi = 300f*ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS);
                    w = Math.round((dim.width / 72f) * ppi);
                    h = Math.round((dim.height/ 72f) * ppi);
                }

                Rectangle rect = new Rectangle(pt.x - w/2, pt.y- h/2, w,h);
                Object o = stampTracker.getOther();
                int color = Color.BLACK.getRGB();
                if(o != null)
                    color = ((Integer)o).intValue();

                action.addStampObject(rect, file.getAbsolutePath(), color);

                imported = true;
            }
            else if (flavor.equals(CanvasObjectFlavors.shapeFlavor))
            {
                String shape = (String) t.getTransferData(flavor);

                AddShapeAction action = (AddShapeAction)ActionFactory.getAction(AddShapeAction.class);
                action.doNewShape(new String[]{shape}, pt);

                imported = true;
            }
            else if (flavor.equals(CanvasObjectFlavors.pageTemplateFlavor))
            {
                File layout = (File) t.getTransferData(flavor);
                Builder.mainDialog.getCanvas().setSelectedObject(null);
                Builder.mainDialog.getAlbumEditPanel().selectPageObjects(null);
                ProjectComponent page = Builder.mainDialog.getCanvas().getCurrentRendering();
                if (page != null && !page.isLocked())
                {
                    if (((Page) page).setPageTemplate(layout))
                    {
                        ((Page) page).setPageTemplateTexts(layout);
                        addShapesEtc(page, layout);
                        imported = true;
                    }
                }
            }
            else if (flavor.equals(CanvasObjectFlavors.textArtFlavor))
            {
                File style = (File) t.getTransferData(flavor);

                AddTextArtAction action = (AddTextArtAction)ActionFactory.getAction(AddTextArtAction.class);
                action.addTextArtObject(style, pt);

                imported = true;
            }
        }
        catch (IOException ioe)
        {
        }
        catch (UnsupportedFlavorException ufe)
        {
        }

        Builder.mainDialog.getFrame().requestFocus();

        return imported;
    }

    public boolean importData(JComponent c, PageObject obj, Transferable t)
    {
        boolean imported = false;

        // Abort if import not supported
        if (!canImport(c, t.getTransferDataFlavors()))
        {
            return imported;
        }

        DataFlavor flavor = getBestSupportedFlavor(t.getTransferDataFlavors());
        if (flavor == null)
        {
            return imported;
        }

        try
        {
            if (flavor.equals(DataFlavor.javaFileListFlavor))
            {
                /*
                 * Import one or more dropped files.
                 */
                List<?> files = (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor);

                for (int i = 0; i < files.size(); i++)
                {
                    File file = (File) files.get(i);
                    String ext = FileUtils.getExtensionOnly(file.getName()).toLowerCase();

                    if (file.isDirectory() || ext.length() == 0)
                    {
                        ErrorHandler.handleError("File/Directory: " + file.getName() + " import is not supported.");
                    }
                    else if (file.exists())
                    {
                        if (Arrays.asList("jpeg,jpg,gif,tif,tiff,pct,pict,pic,bmp,png,jp2,qtif,qti,dib,jpe,pntg,pnt,mac,tga,targa".split(",")).contains(ext)) // addition of an image file.
                        {
                            if (obj.getPropertyValue("fileName") == null)                         //add this photo to the layout object.
                            {
                                imported = addToPageObject(obj, file);
                            }
                            else                                            // a regular photo object is to be added.
                            {
                                AddImageAction iAction = (AddImageAction)ActionFactory.getAction(AddImageAction.class);
                                iAction.addImageObject(null, file.getAbsolutePath());
                                imported = true;
                            }
                        }
                        else if (Arrays.asList("au,wav,mp3,aif,aiff,mid,midi,m4a,aac,3gp".split(",")).contains(ext))
                        {
                            /*
                             * Audio file.
                             */
                            Builder.mainDialog.getCommander().addPastedAudio(file);
                            imported = true;
                        }
                        else // error for any other file type
                        {
                            ErrorHandler.handleError("The file \"" + file.getName() + "\" is not supported by " + Res.get("AppName") + ".");
                        }
                    }
                    else
                    {
                        ErrorHandler.handleError("File: \"" + file.getAbsolutePath()  + "\"\ndoes not exist.");
                    }
                }
            }
            else if (flavor.equals(DataFlavor.imageFlavor))
            {
                Image image = (Image) t.getTransferData(DataFlavor.imageFlavor);

                if (image != null)
                {
                    /*
                     * Save the dropped image as a PNG in the project object folder and add it.
                     */
                    File file = saveImage(image);
                    if (obj.getPropertyValue("fileName") == null)
                    {
                        imported = addToPageObject(obj, file);
                    }
                    else
                    {
                        Builder.mainDialog.getCommander().addPastedImage(file);
                        imported = true;
                    }
                    image = null;
                }
            }
            else if (flavor.equals(CanvasObjectFlavors.backgroundFlavor))
            {
                BackgroundList.BackgroundTransferData data = (BackgroundList.BackgroundTransferData) t.getTransferData(flavor);

                if (obj.getPropertyValue("fileName") == null)
                {
                    imported = addToPageObject(obj, data.getFile());
                }
                else
                {
                    Builder.mainDialog.getCommander().addPastedImage(data.getFile());
                    imported = true;
                }
            }
        }
        catch (IOException ioe)
        {
        }
        catch (UnsupportedFlavorException ufe)
        {
        }

        return imported;
    }

    @Override
    public boolean canImport(JComponent c, DataFlavor[] flavors)
    {
        return (hasSupportedFlavors(flavors));
    }

    private boolean hasSupportedFlavors(DataFlavor[] flavors)
    {
        for (DataFlavor flavor : flavors)
        {
            if (DataFlavor.javaFileListFlavor.equals(flavor) || DataFlavor.imageFlavor.equals(flavor) || DataFlavor.stringFlavor.equals(flavor) || CanvasObjectFlavors.embellishmentFlavor.equals(flavor)|| CanvasObjectFlavors.backgroundFlavor.equals(flavor) || CanvasObjectFlavors.stampFlavor.equals(flavor) || CanvasObjectFlavors.shapeFlavor.equals(flavor) || CanvasObjectFlavors.pageTemplateFlavor.equals(flavor) || CanvasObjectFlavors.textArtFlavor.equals(flavor))
            {
                return true;
            }
        }

        return false;
    }

    public static DataFlavor getBestSupportedFlavor(DataFlavor[] flavors)
    {
        for (DataFlavor flavor : flavors)
        {
            // The first supported flavor in the list wins.
            if (flavor.equals(DataFlavor.imageFlavor) || flavor.equals(DataFlavor.stringFlavor) || flavor.equals(DataFlavor.javaFileListFlavor) || flavor.equals(CanvasObjectFlavors.embellishmentFlavor) || flavor.equals(CanvasObjectFlavors.backgroundFlavor) || flavor.equals(CanvasObjectFlavors.stampFlavor) || flavor.equals(CanvasObjectFlavors.shapeFlavor) || flavor.equals(CanvasObjectFlavors.pageTemplateFlavor) || flavor.equals(CanvasObjectFlavors.textArtFlavor))
            {
                return flavor;
            }
        }

        return null;
    }

    private File saveImage(Image image) throws IOException
    {
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D g2 = bi.createGraphics();
        g2.drawImage(image, 0, 0, null);
        g2.dispose();
        // output the full image out to a png file.
        File file = new File(FileUtils.generateFilename(Builder.mainDialog.getCommander().project.projUtils.getProjectObjectFolder(),
                                                                           ".png"));

        ImageIO.write(bi, "png", file);
        bi = null; // clean up after ourselves

        return file;
    }

    private File saveText(String text)
    {
        //generate filename
        File file = new File(FileUtils.generateFilename(
                Builder.mainDialog.getCommander().project.projUtils.getProjectObjectFolder(), ".srw"));
        try
        {
            XMLOutputter outputter = new XMLOutputter(" ", true);
            FileOutputStream outStream = new FileOutputStream(file);
            byte[] b1 = ("<document><paragraph><content " + "fontsize=\"12\" " + "fontname=\""
                    + "Serif" + "\">").getBytes();
            byte[] b2 = ("</content></paragraph></document>").getBytes();

            outStream.write(b1, 0, b1.length);
            outputter.output(Utility.stripNonValidXMLCharacters(text), outStream);
            outStream.write(b2, 0, b2.length);
            outStream.close();
        }
        catch (FileNotFoundException fnf)
        {
        }
        catch (IOException ioe)
        {
        }

        return file;
    }

    private boolean addToPageObject(PageObject obj, File file)
    {
        boolean added = false;

        GroupObject group = GroupObject.getObjectsGroup(obj.getParentComponent(), obj);
        if (group != null)
        {
            group.setFillGroupArrangement(file.getAbsolutePath());
            added = true;
        }
        else
        {
            Undo_PropertyEdit undo = new Undo_PropertyEdit(obj, "Add Photo", "fileName", null);
            undo.addElement("originalFile", null);
            undo.addElement("hiresFileName", null);
            Builder.mainDialog.getUndo().postEdit(undo);

            AddImageAction addImage = (AddImageAction)ActionFactory.getAction(AddImageAction.class);
            if (!addImage.checkImageSize(file.getPath(), obj.getBoundary()))
            {
                String msg = (MessageFormat.format(Res.get("AddImageAction.smallSize.msg"), new Object[]
                {file.getName()}));

                MsgDlgWithCheckBox mBox = new MsgDlgWithCheckBox(Builder.mainDialog.getFrame(), msg, Res.get("AddImageAction.smallSize.msg.title"),
                                                                                       "SmallPhotoAddKey", true, 450);
                if (!mBox.ok)
                    return false;
            }

            Project project = ProjectUtils.getCurrentProject(obj.getParentComponent());
            File localFile = new File(FileUtils.generateFilename(project.projUtils.getProjectObjectFolder(),
                                                                               FileUtils.getExtension(file.getName())));
            Dimension dim = null;
            String filename = null;
            try
            {
                filename = ImageToolKit.copyImage(file.getAbsolutePath(), localFile.getAbsolutePath());
                dim = ImageToolKit.getImageSize(file.getAbsolutePath());
                obj.copyHiresFile(file);
            }
            catch (Exception t)
            {
                ErrorHandler.handleError(t, "An error was encountered while copying the image to the " + Res.get("Common.project") + " object folder.");
            }

            if (filename != null)
            {
                obj.setPropertyValue("fileName", filename);
                obj.setPropertyValue("originalFile", file.getAbsolutePath());

                if (dim != null)
                {
                    obj.setPropertyValueInt("hires_Width", dim.width);
                    obj.setPropertyValueInt("hires_Height", dim.height);
                }
                obj.setInitFlag(false);

                obj.setPropertyValueBoolean("templateobj", true);        //indicate the this is a special photo object

                //autoFit image photo objects

                ((ImageObject) obj).setBestFit();

                /*
                 * If auto-captions are enabled in preferences, add a caption named after the file.
                 */
                String s = Prefs.getInstance().getProperty("autoCaptions");
                if (s != null && Boolean.valueOf(s))
                {
                    Page page = (Page) obj.getParentComponent();
                    Builder.mainDialog.getCommander().addCaption(page, obj,
                                                                                          FileUtils.getFileNameExtensionRemoved(file.getName()));
                }
                int index = obj.getParentComponent().getPageObjects().indexOf(obj);
                if (index >= 0)
                {
                    Builder.mainDialog.getCanvas().setSelectedObject(obj);
                    try
                    {
                        obj.init(Builder.mainDialog.getCanvas());
                    }
                    catch (Exception iue)
                    {
                    }
                    ((ImageObject) obj).resetAnchors(obj.getBoundary());

                    ArrayList<PageObject> list = new ArrayList<>();
                    list.add(obj);
                    Builder.mainDialog.getAlbumEditPanel().selectPageObjects(list);
                }

                Builder.mainDialog.setProjectDirty();

                added = true;
            }
        }

        return added;
    }

    private void addShapesEtc(ProjectComponent page, File file)
    {
        PageTemplate template = PageTemplate.importPageTemplateFromFile(file);
        List<PageObject> tList = template.getPageObjects();
        Undo_AddEdit addUndo = null;

        // Add every template object except images and texts to the page.
        for (PageObject tPO : tList)
        {
            if( ! ( ( tPO instanceof ImageObject) || (tPO instanceof TextObject) ) )
            {
                page.addPageObject(tPO);
                tPO.setParentComponent(page);
                tPO.parent = Builder.mainDialog.getCanvas();

                if (addUndo == null)
                {
                    addUndo = new Undo_AddEdit(page, tPO);
                }
                else
                {
                    addUndo.addElement(tPO);
                }
            }
        }
        if (addUndo != null)
        {
            Builder.mainDialog.getUndo().postEdit(addUndo);
            page.redraw = true;
            Builder.mainDialog.setProjectDirty();
            Builder.mainDialog.getCanvas().render();
        }
    }

}
