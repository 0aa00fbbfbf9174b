package com.gallarel.framework.ui.ccControls;
import com.gallarel.dlog.MMColorChooser;
import com.gallarel.dlog.TextImageDialog;
import com.gallarel.event.ProjectEvent;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.TextArtObject;
import com.gallarel.model.TextArtObject.FILL_TYPE;
import com.gallarel.model.TextArtObject.TEXTURE_FILTER;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddImageAction;
import com.gallarel.ui.undo.Undo_ObjectsProperty;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Res;
import com.gallarel.util.UsableFileFilter;
import com.gallarel.util.Utility;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionListener;
import javax.swing.undo.CompoundEdit;

import org.apache.batik.ext.awt.MultipleGradientPaint;
import org.jdesktop.swingx.painter.ImagePainter;
import org.jdesktop.swingx.painter.RectanglePainter;

/**
 *
 * Controller for TextArt Objects
 */
@SuppressWarnings("serial")
public class TextArtControls extends JPanel implements ccControlsInterface, ActionListener,
        ListSelectionListener {

    protected MainDialog app;
    protected JTextArea textArea;
    protected TextArtObject textArtObj;
    /**
     * Every color and gradient method reads textArtObjects.get(0), so this list must hold at least
     * one object. An empty list throws IndexOutOfBoundsException before any dialog opens. The
     * image methods work on textArtObj alone.
     */
    protected List<PageObject> textArtObjects;
    // Main Fill
    protected RectanglePainter solidColorPreviewPainter;
    protected RectanglePainter gradientPreviewPainter;
    protected ImagePainter imageFillPreviewPainter;
    /**
     * Gradients are stretched to this 40x40 box before they are handed to a preview painter.
     */
    protected Dimension previewPanelSize = new Dimension(40, 40);
    // Stroke
    protected RectanglePainter strokeSolidColorPreviewPainter;
    protected RectanglePainter strokeGradientPreviewPainter;
    // Neon
    protected RectanglePainter strokeNeonEdgePreviewPainter;
    protected RectanglePainter strokeNeonCenterPreviewPainter;
    // Glow
    protected RectanglePainter strokeGlowPreviewPainter;
    // 3D Edge Color
    protected RectanglePainter threeDEdgeColorPainter;

    /**
     * Sets one solid fill color on every object in textArtObjects. The first object's color seeds
     * the chooser, and each object's own old color goes into the undo edit. Returns true only when
     * the user picked a color.
     */
    protected boolean doSolidFill()
    {
        boolean changed = false;
        PageObject firstObject = textArtObjects.get(0);
        boolean isSelected = firstObject.isSelected();
        // Color.decode throws on a null or unparsable string, so "solidFill" must hold a decodable
        // value on every object.
        Color currentColor =
            Color.decode(firstObject.getPropertyValue("solidFill"));
        MMColorChooser chooser = app.getDialogManager().
            getColorChooserDialog(app.getFrame(), "Choose Fill Color", currentColor, textArea.getText());
        // After the chooser closes, if the first object was selected before and has lost it, the
        // whole group is selected again so the edit applies to a selected group.
        chooser.setVisible(true);

        // Ensure all objects selected
        if (isSelected && !firstObject.isSelected())
            for (PageObject currObj : textArtObjects)
                if (!currObj.isSelected())
                    currObj.setSelected(true);

        // Check Results
        Color color = chooser.getColor();
        if (color != null) // Not canceled
        {
            // Save Undo Info
            Undo_ObjectsProperty undo = null;
            // One Undo_ObjectsProperty collects the old value of every object. The first object
            // builds it and the rest are added, so a single undo restores the whole group. Each
            // old value must be read before the new one is written.
            for (PageObject currObj : textArtObjects)
            {
                currentColor =
                    Color.decode(currObj.getPropertyValue("solidFill"));
                // Colors are stored as getRGB ints with alpha in the top byte. Opaque red is
                // 0xFFFF0000, stored as -65536.
                if (undo == null)
                    undo = new Undo_ObjectsProperty(currObj, "Fill Color",
                        "solidFill", currentColor.getRGB());
                else
                    undo.addElement(currObj, currentColor.getRGB());
                // Save New Color
                currObj.setPropertyValueInt("solidFill", color.getRGB());
            }
            // undo stays null only if the loop ran zero times.
            if (undo != null)
                app.getUndo().postEdit(undo);
            solidColorPreviewPainter.setFillPaint(color);
            changed = true;
        }
        return changed;
    }
    /**
     * Opens the chooser that offers both solid colors and gradients, then writes fill type and
     * fill value on every object. pickerDefault opens the picker panel; otherwise the gradient
     * panel opens when the first object has a gradient fill.
     */
    protected boolean doPickerFill(boolean pickerDefault)
    {
        boolean changed = false;
        PageObject firstObject = textArtObjects.get(0);
        boolean isSelected = firstObject.isSelected();
        Color currentColor = null;
        MultipleGradientPaint gradient = null;
        // FILL_TYPE.valueOf throws IllegalArgumentException for a name not in the enum and
        // NullPointerException when the property is absent.
        FILL_TYPE fillType =
            FILL_TYPE.valueOf(firstObject.getPropertyValue("fillType"));
        // Only one of currentColor and gradient is set, and the other reaches the chooser as null.
        if (fillType == FILL_TYPE.GRADIENTFILL)
            gradient =
                Utility.stringToGradient(firstObject.
                                           getPropertyValue("gradientFill"));
        else
            currentColor =
                Color.decode(firstObject.getPropertyValue("solidFill"));
        MMColorChooser chooser = app.getDialogManager().
            getColorChooserDialog(app.getFrame(), "Choose Fill Color",
                                  currentColor, gradient, textArea.getText(),
                                  true);
        if (pickerDefault)
            chooser.selectColorPickerPanel(chooser);
        else if (gradient != null)
            chooser.selectGradientPanel();
        chooser.setVisible(true);

        // Ensure all objects selected
        if (isSelected && !firstObject.isSelected())
            for (PageObject currObj : textArtObjects)
                if (!currObj.isSelected())
                    currObj.setSelected(true);

        // Check Results
        Color color = chooser.getColor();
        Paint paint = chooser.getPaint();

        // Determine new Fill Type
        FILL_TYPE newType = FILL_TYPE.SOLIDFILL;
        // Any paint that is not a MultipleGradientPaint, including none, means a solid fill taken
        // from color.
        if (paint instanceof MultipleGradientPaint)
            newType = FILL_TYPE.GRADIENTFILL;

        // A cancel leaves both null, so either one being non-null counts as a confirmed choice.
        if (color != null || paint != null) // Not canceled
        {
            // Save Undo Info
            String currentType;
            Undo_ObjectsProperty fillTypeUndo = null;
            Undo_ObjectsProperty fillValueUndo = null;
            for (PageObject currObj : textArtObjects) // Save All Changes
            {
                // Change if Necessary
                currentType = currObj.getPropertyValue("fillType");
                // oldType is read before the type is overwritten below. It picks which property's
                // old value, gradientFill or solidFill, goes into the value undo.
                FILL_TYPE oldType = FILL_TYPE.valueOf(currentType);
                // Type undo entries are added only for objects whose type actually changes, so
                // fillTypeUndo stays null when none do.
                if (oldType != newType)
                {
                    if (fillTypeUndo == null)
                        fillTypeUndo =
                                new Undo_ObjectsProperty(currObj, "Fill Type",
                                                         "fillType",
                                                         currentType);
                    else
                        fillTypeUndo.addElement(currObj, currentType);
                    currObj.setPropertyValue("fillType", newType.name());
                }

                // Save Current Fill
                if (oldType == FILL_TYPE.GRADIENTFILL)
                {
                    gradient =
                            Utility.stringToGradient(currObj.getPropertyValue("gradientFill"));
                    if (fillValueUndo == null)
                        fillValueUndo =
                                new Undo_ObjectsProperty(currObj, "Headline Fill",
                                                         "gradientFill",
                                                         Utility.gradientToString(gradient));
                    else
                        fillValueUndo.addElement(currObj,
                                                 Utility.gradientToString(gradient));
                } else
                {
                    currentColor =
                            Color.decode(currObj.getPropertyValue("solidFill"));
                    if (fillValueUndo == null)
                        fillValueUndo =
                                new Undo_ObjectsProperty(currObj, "Headline Fill",
                                                         "solidFill",
                                                         currentColor.getRGB());
                    else
                        fillValueUndo.addElement(currObj, currentColor.getRGB());
                }
                // Save New Color/Gradient
                if (newType == FILL_TYPE.GRADIENTFILL)
                {
                    // The cast holds because newType is GRADIENTFILL only when paint passed the
                    // instanceof test above.
                    MultipleGradientPaint mgp = (MultipleGradientPaint) paint;
                    currObj.setPropertyValue("gradientFill",
                                             Utility.gradientToString(mgp));
                } else
                    currObj.setPropertyValueInt("solidFill", color.getRGB());
            }
            // fillValueUndo always has entries here, since every object in the loop adds one.
            if (fillTypeUndo == null)
                app.getUndo().postEdit(fillValueUndo);
            else
            {
                // When the type changed too, both edits go into one CompoundEdit so a single undo
                // restores type and value together. end() closes it before it is posted.
                CompoundEdit multiUndo = new CompoundEdit();
                multiUndo.addEdit(fillTypeUndo);
                multiUndo.addEdit(fillValueUndo);
                multiUndo.end();
                app.getUndo().postEdit(multiUndo);
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Sets a gradient fill on every object, with the first object's gradient seeding the chooser.
     * Returns true only when the chooser returned a paint.
     */
    protected boolean doGradientFill()
    {
        boolean changed = false;
        PageObject firstObject = textArtObjects.get(0);
        boolean isSelected = firstObject.isSelected();
        MultipleGradientPaint gradient =
            Utility.stringToGradient(firstObject.getPropertyValue("gradientFill"));
        MMColorChooser chooser = app.getDialogManager().
            getColorChooserDialog(app.getFrame(), "Choose Gradient Color", gradient, textArea.getText());
        chooser.selectGradientPanel();
        chooser.setVisible(true);
        // Ensure all objects selected
        if (isSelected && !firstObject.isSelected())
            for (PageObject currObj : textArtObjects)
                if (!currObj.isSelected())
                    currObj.setSelected(true);

        // Check Results
        Paint paint = chooser.getPaint();
        if (paint != null) // Not canceled
        {
            // Save Undo Info
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects) // Save All Changes
            {
                // Save Current Fill
                gradient =
                        Utility.stringToGradient(currObj.getPropertyValue("gradientFill"));
                if (undo == null)
                    undo =
                            new Undo_ObjectsProperty(currObj, "Gradient Fill",
                                                     "gradientFill",
                                                     Utility.gradientToString(gradient));
                else
                    undo.addElement(currObj, Utility.gradientToString(gradient));
                // Save New Color/Gradient
                if (paint instanceof Color)
                    paint = gradient;

                // A plain Color is never stored as a gradient. paint is swapped for the gradient
                // just read from an object and stays that gradient for the later objects, so this
                // cast holds.
                MultipleGradientPaint mgp = (MultipleGradientPaint) paint;
                currObj.setPropertyValue("gradientFill",
                                         Utility.gradientToString(mgp));
            }
            if (undo != null)
                app.getUndo().postEdit(undo);

            // The paint we get is not propertionate to our preview panel.
            // We need to 'stretch' the gradient
            paint =
                    Utility.proportionateGradient(paint, new Rectangle(0, 0, previewPanelSize.width,
                                                                       previewPanelSize.height));
            // The stretched paint is for the preview only. Objects keep the string written in the
            // loop.
            gradientPreviewPainter.setFillPaint(paint);
            changed = true;
        }
        return changed;
    }

    /**
     * Applies a texture filter to every object without a dialog. Every element must be a
     * TextArtObject, or the cast below throws ClassCastException.
     */
    protected void doTextureFill(TEXTURE_FILTER filter)
    {
        Undo_ObjectsProperty undo = null;
        for (PageObject currObj : textArtObjects) // Save All Changes
        {
            String currentTexture = currObj.getPropertyValue("textureFill");
            if (undo == null)
                undo =
                        new Undo_ObjectsProperty(currObj, "Texture Fill",
                                                 "textureFill", currentTexture);
            else
                undo.addElement(currObj, currentTexture);

            currObj.setPropertyValue("textureFill",
                                     ((TextArtObject) currObj).getFilterClassName(filter));
            // Force a redraw
            currObj.getParentComponent().redraw = true;
        }
        // With an empty list no undo is posted, yet the project is still marked dirty and the
        // canvas rendered.
        if (undo != null)
            app.getUndo().postEdit(undo);
        app.setProjectDirty();
        app.getCanvas().render();
    }



    /**
     * Copies a chosen image into the project and sets it as the image fill of textArtObj only. The
     * other selected objects are not touched.
     */
    protected boolean doImageFill()
    {
        boolean changed = false;
        // Select File to import
        AddImageAction addImage =
            (AddImageAction) ActionFactory.getAction(AddImageAction.class);
        // A null file means the user canceled, so nothing changes and false is returned.
        File origFile = addImage.choosePhoto();

        if (origFile != null)
        {
            String path = origFile.getPath();
            app.getCanvas().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // Copy to the project objects directory
            ProjectUtils projUtils =
                ProjectUtils.getCurrentProject(textArtObj.getParentComponent()).projUtils;
            // The copy goes into the project object folder under a generated name that keeps the
            // source file's extension.
            File localFile =
                new File(FileUtils.generateFilename(projUtils.getProjectObjectFolder(),
                                                    FileUtils.getExtension(path)));

            String filename = null;
            // If copyImage fails, filename stays null and no property changes. If copyHiresFile
            // throws after copyImage succeeded, filename is already set and the property is still
            // updated.
            try
            {
                filename =
                        ImageToolKit.copyImage(origFile.getAbsolutePath(), localFile.getAbsolutePath());
                // Copy the selected file to the high-res objects directory
                textArtObj.copyHiresFile(origFile);
            } catch (Throwable t)
            {
                ErrorHandler.handleError(t,
                                         "An error was encountered while" +
                                         "copying the image to the " +
                                         Res.get("Common.project") +
                                         " objects folder");
            }

            if (filename != null)
            {
                // Save undo data
                String currentImageFile =
                    textArtObj.getPropertyValue("textImageFile");
                // An undo edit is posted only when an earlier image was set, so the first image
                // fill has no undo step.
                if (currentImageFile != null)
                    app.getUndo().postEdit(new Undo_PropertyEdit(textArtObj,
                                                                 "Image Fill",
                                                                 "textImageFile",
                                                                 currentImageFile));

                textArtObj.setPropertyValue("textImageFile", filename);
                // The stored offsets are dropped and the init flag is cleared, so the old image's
                // offsets are not applied to the new image.
                textArtObj.removeProperty("xOffset");
                textArtObj.removeProperty("yOffset");
                textArtObj.removeProperty("wOffset");
                textArtObj.removeProperty("hOffset");
                textArtObj.setInitFlag(false);
                // Update the preview pane
                BufferedImage thumbnail = getImageFillThumbnail();
                if (thumbnail != null)
                    imageFillPreviewPainter.setImage(thumbnail);
            }
            // changed is true whenever a file was picked, even if the copy failed.
            changed = true; // It's always actually changed
            // The event carries the source file's folder and a filter of image extensions.
            UsableFileFilter filter =
                new UsableFileFilter(Utility.toArray("jpeg,jpg,gif,tif,tiff,pct,"
                + "pict,pic,bmp,png,jp2,qtif,qti,dib,jpe,pntg,pnt,mac,tga,"
                + "targa"));
            ((AppFrame) app).fireProjectEvent(ProjectEvent.EVENT.IMAGE_ADDED,
                                    origFile.getParentFile().getAbsolutePath(),
                                    filter);
            // The wait cursor set above is restored only after the event has fired.
            app.getCanvas().setCursor(Cursor.getDefaultCursor());
        }
        return changed;
    }

    /**
     * Opens the image settings dialog for textArtObj. Returns false when no image is set or its
     * file is missing from the project object folder. Settings are saved only on success, and the
     * dialog is disposed either way.
     */
    protected boolean doImageEdit()
    {
        boolean changed = false;
        String iName = textArtObj.getPropertyValue("textImageFile");
        if (iName != null)
        {
            ProjectUtils projUtils =
                ProjectUtils.getCurrentProject(textArtObj.getParentComponent()).projUtils;
            File iFile =
                new File(projUtils.getProjectObjectFolder(), iName);
            if (iFile.exists())
            {
                TextImageDialog dialog =
                    new TextImageDialog(Builder.mainDialog.getFrame(), textArtObj);
                dialog.setLocationRelativeTo(Builder.mainDialog.getCanvas());
                dialog.setVisible(true);
                if (dialog.success)
                {
                    dialog.saveImageSettings();
                    changed = true;
                }
                dialog.dispose();
            }
        }
        return changed;
    }

    /**
     * Same steps as doSolidFill, applied to "strokeSolidFill".
     */
    protected boolean doStrokeSolidFill()
    {
        boolean changed = false;
        PageObject firstObject = textArtObjects.get(0);
        boolean isSelected = firstObject.isSelected();
        Color currentColor =
            Color.decode(firstObject.getPropertyValue("strokeSolidFill"));
        MMColorChooser chooser = app.getDialogManager().
            getColorChooserDialog(app.getFrame(), "Choose Stroke Color", currentColor, textArea.getText());
        chooser.setVisible(true);
        // Ensure all objects selected
        if (isSelected && !firstObject.isSelected())
            for (PageObject currObj : textArtObjects)
                if (!currObj.isSelected())
                    currObj.setSelected(true);

        // Check Results
        Color color = chooser.getColor();
        if (color != null) // Not canceled
        {
            // Save Undo Info
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects)
            {
                currentColor =
                        Color.decode(currObj.getPropertyValue("strokeSolidFill"));
                if (undo == null)
                    undo =
                            new Undo_ObjectsProperty(currObj, "Stroke Color",
                                                     "strokeSolidFill",
                                                     currentColor.getRGB());
                else
                    undo.addElement(currObj, currentColor.getRGB());

                // Save New Color
                currObj.setPropertyValueInt("strokeSolidFill", color.getRGB());
            }
            if (undo != null)
                app.getUndo().postEdit(undo);
            strokeSolidColorPreviewPainter.setFillPaint(color);
            changed = true;
        }
        return changed;
    }

    /**
     * Same steps as doSolidFill for "threeDEdgeColor", where a missing value counts as white.
     */
    protected boolean do3DEdgeColorFill()
    {
        boolean changed = false;
        PageObject firstObject = textArtObjects.get(0);
        boolean isSelected = firstObject.isSelected();
        String eObj = firstObject.getPropertyValue("threeDEdgeColor");
        Color currentColor;
        // Both here and in the loop, an absent value reads as white. Undo therefore records white
        // (getRGB -1) for objects that had no value, and undoing writes that white explicitly.
        if (eObj == null)
            currentColor = Color.WHITE;
        else
            currentColor = Color.decode(eObj);
        // The chooser preview shows the fixed text "Sample" rather than the text area's content.
        MMColorChooser chooser = app.getDialogManager().
            getColorChooserDialog(app.getFrame(), "Choose Edge Color", currentColor, "Sample");
        chooser.setVisible(true);

        // Ensure all objects selected
        if (isSelected && !firstObject.isSelected())
            for (PageObject currObj : textArtObjects)
                if (!currObj.isSelected())
                    currObj.setSelected(true);

        // Check Results
        Color color = chooser.getColor();
        if (color != null) // Not canceled
        {
            // Save Undo Info
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects)
            {
                String edgeValue = currObj.getPropertyValue("threeDEdgeColor");
                currentColor = edgeValue == null ? Color.WHITE : Color.decode(edgeValue);
                if (undo == null)
                    undo =
                            new Undo_ObjectsProperty(currObj, "Edge Color",
                                                     "threeDEdgeColor",
                                                     currentColor.getRGB());
                else
                    undo.addElement(currObj, currentColor.getRGB());

                // Save New Color
                currObj.setPropertyValueInt("threeDEdgeColor", color.getRGB());
            }
            if (undo != null)
                app.getUndo().postEdit(undo);

            threeDEdgeColorPainter.setFillPaint(color);
            changed = true;
        }
        return changed;
    }

    /**
     * Same steps as doGradientFill, applied to "strokeGradientFill".
     */
    protected boolean doStrokeGradientFill()
    {
        boolean changed = false;
        PageObject firstObject = textArtObjects.get(0);
        boolean isSelected = firstObject.isSelected();
        MultipleGradientPaint gradient =
            Utility.stringToGradient(firstObject.getPropertyValue("strokeGradientFill"));
        MMColorChooser chooser = app.getDialogManager().
            getColorChooserDialog(app.getFrame(), "Stroke Gradient Color", gradient, textArea.getText());
        chooser.selectGradientPanel();
        chooser.setVisible(true);
        // Ensure all objects selected
        if (isSelected && !firstObject.isSelected())
            for (PageObject currObj : textArtObjects)
                if (!currObj.isSelected())
                    currObj.setSelected(true);

        // Check Results
        Paint paint = chooser.getPaint();
        if (paint != null) // Not canceled
        {
            // Save Undo Info
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects) // Save All Changes
            {
                // Save Current Fill
                gradient =
                        Utility.stringToGradient(currObj.getPropertyValue("strokeGradientFill"));
                if (undo == null)
                    undo =
                            new Undo_ObjectsProperty(currObj, "Stroke Gradient",
                                                     "strokeGradientFill",
                                                     Utility.gradientToString(gradient));
                else
                    undo.addElement(currObj, Utility.gradientToString(gradient));
                // Save New Color/Gradient
                if (paint instanceof Color)
                    paint = gradient;

                // Holds for the same reason as in doGradientFill: a plain Color has already been
                // swapped for a gradient read from an object.
                MultipleGradientPaint mgp = (MultipleGradientPaint) paint;
                currObj.setPropertyValue("strokeGradientFill",
                                         Utility.gradientToString(mgp));
            }
            if (undo != null)
                app.getUndo().postEdit(undo);

            // The paint we get is not propertionate to our preview panel.
            // We need to 'stretch' the gradient
            paint =
                    Utility.proportionateGradient(paint, new Rectangle(0, 0, previewPanelSize.width,
                                                                       previewPanelSize.height));
            strokeGradientPreviewPainter.setFillPaint(paint);
            changed = true;
        }
        return changed;
    }

    /**
     * Same steps as doSolidFill for "strokeNeonEdgeFill", which is read as an int rather than
     * decoded from a string.
     */
    protected boolean doStrokeNeonEdgeFill()
    {
        boolean changed = false;
        PageObject firstObject = textArtObjects.get(0);
        boolean isSelected = firstObject.isSelected();
        // new Color(int) forces alpha to 255, so a stored 0x80FF0000 is read and recorded in undo
        // as 0xFFFF0000.
        Color currentColor =
            new Color(firstObject.getPropertyValueInt("strokeNeonEdgeFill"));
        MMColorChooser chooser = app.getDialogManager().
            getColorChooserDialog(app.getFrame(), "Choose Edge Color", currentColor, textArea.getText());
        chooser.setVisible(true);

        // Ensure all objects selected
        if (isSelected && !firstObject.isSelected())
            for (PageObject currObj : textArtObjects)
                if (!currObj.isSelected())
                    currObj.setSelected(true);

        // Check Results
        Color color = chooser.getColor();
        if (color != null) // Not canceled
        {
            // Save Undo Info
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects)
            {
                currentColor =
                        new Color(currObj.getPropertyValueInt("strokeNeonEdgeFill"));
                if (undo == null)
                    undo =
                            new Undo_ObjectsProperty(currObj, "Stroke Edge",
                                                     "strokeNeonEdgeFill",
                                                     currentColor.getRGB());
                else
                    undo.addElement(currObj, currentColor.getRGB());
                // Save New Color
                currObj.setPropertyValueInt("strokeNeonEdgeFill",
                                            color.getRGB());
            }
            if (undo != null)
                app.getUndo().postEdit(undo);

            strokeNeonEdgePreviewPainter.setFillPaint(color);
            changed = true;
        }
        return changed;
    }

    /**
     * Same steps as doStrokeNeonEdgeFill, applied to "strokeNeonCenterFill".
     */
    protected boolean doStrokeNeonCenterFill()
    {
        boolean changed = false;
        PageObject firstObject = textArtObjects.get(0);
        boolean isSelected = firstObject.isSelected();
        Color currentColor =
            new Color(firstObject.getPropertyValueInt("strokeNeonCenterFill"));
        MMColorChooser chooser = app.getDialogManager().
            getColorChooserDialog(app.getFrame(), "Choose Center Color", currentColor, textArea.getText());
        chooser.setVisible(true);

        // Ensure all objects selected
        if (isSelected && !firstObject.isSelected())
            for (PageObject currObj : textArtObjects)
                if (!currObj.isSelected())
                    currObj.setSelected(true);

        // Check Results
        Color color = chooser.getColor();
        if (color != null) // Not canceled
        {
            // Save Undo Info
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects)
            {
                currentColor =
                        new Color(currObj.getPropertyValueInt("strokeNeonCenterFill"));
                if (undo == null)
                    undo =
                            new Undo_ObjectsProperty(currObj, "Stroke Center",
                                                     "strokeNeonCenterFill",
                                                     currentColor.getRGB());
                else
                    undo.addElement(currObj, currentColor.getRGB());
                // Save New Color
                currObj.setPropertyValueInt("strokeNeonCenterFill",
                                            color.getRGB());
            }
            if (undo != null)
                app.getUndo().postEdit(undo);

            strokeNeonCenterPreviewPainter.setFillPaint(color);
            changed = true;
        }
        return changed;
    }

    /**
     * Same steps for "strokeGlowFill". The chooser is seeded from textArtObj rather than
     * firstObject, while the undo loop reads each object in the list.
     */
    protected boolean doStrokeGlowFill()
    {
        boolean changed = false;
        PageObject firstObject = textArtObjects.get(0);
        boolean isSelected = firstObject.isSelected();
        Color currentColor =
            new Color(textArtObj.getPropertyValueInt("strokeGlowFill"));
        MMColorChooser chooser = app.getDialogManager().
            getColorChooserDialog(app.getFrame(), "Choose Glow Color", currentColor, textArea.getText());
        chooser.setVisible(true);

        // Ensure all objects selected
        if (isSelected && !firstObject.isSelected())
            for (PageObject currObj : textArtObjects)
                if (!currObj.isSelected())
                    currObj.setSelected(true);

        // Check Results
        Color color = chooser.getColor();
        if (color != null) // Not canceled
        {
            // Save Undo Info
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects)
            {
                currentColor =
                        new Color(currObj.getPropertyValueInt("strokeGlowFill"));
                if (undo == null)
                    undo =
                            new Undo_ObjectsProperty(currObj, "Stroke Glow",
                                                     "strokeGlowFill",
                                                     currentColor.getRGB());
                else
                    undo.addElement(currObj, currentColor.getRGB());
                // Save New Color
                currObj.setPropertyValueInt("strokeGlowFill", color.getRGB());
            }
            if (undo != null)
                app.getUndo().postEdit(undo);

            strokeGlowPreviewPainter.setFillPaint(color);
            changed = true;
        }
        return changed;
    }

}
