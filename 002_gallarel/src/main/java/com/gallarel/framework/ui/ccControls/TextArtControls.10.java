package com.gallarel.framework.ui.ccControls;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.StyleEditor;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.TextArtObject;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.undo.Undo_MoveEdit;
import com.gallarel.ui.undo.Undo_ObjectsAttrEdit;
import com.gallarel.ui.undo.Undo_ObjectsProperty;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Utility;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.undo.CompoundEdit;
import org.jdesktop.swingx.painter.ImagePainter;
import org.jdesktop.swingx.painter.RectanglePainter;

public class TextArtControls extends JPanel implements ccControlsInterface, ActionListener, ListSelectionListener {
    protected MainDialog app;
    protected JTextArea textArea;
    protected TextArtObject textArtObj;
    protected List<PageObject> textArtObjects;
    //Text Tab
    protected JComboBox fontList;
    protected JSlider opacitySlider;
    protected JFormattedTextField opacityField;
    protected JFormattedTextField rotationField;
    protected JFormattedTextField fillOpacityField;
    protected JSlider rotationSlider;
    protected JComboBox sizeCombo;
    protected JToggleButton boldBtn, italicBtn;
    //Fill Tab
    protected JCheckBox enableFillCheck;
    protected JComboBox fillTypeCombo;
    protected JSlider fillOpacitySlider;
    protected JPanel fillTypeOptions;
    protected RectanglePainter solidColorPreviewPainter;
    protected RectanglePainter gradientPreviewPainter;
    protected ImagePainter imageFillPreviewPainter;
    protected Dimension previewPanelSize = new Dimension(40, 40);
    //Stroke Tab
    protected JCheckBox enableStrokeCheck;
    protected JComboBox strokeFillTypeCombo;
    protected JFormattedTextField strokeOpacityField;
    protected JSlider strokeOpacitySlider;
    protected JPanel strokeFillTypeOptions;
    protected JFormattedTextField strokeWidthField;
    protected JSlider strokeWidthSlider;
    //Bevel Tab
    protected JCheckBox enableBevelCheck;
    protected JComboBox bevelShapeCombo;
    protected JFormattedTextField bevelHeightField;
    protected JSlider bevelHeightSlider;
    protected JFormattedTextField bevelSoftnessField;
    protected JSlider bevelSoftnessSlider;
    //Stroke Fill
    protected RectanglePainter strokeSolidColorPreviewPainter;
    protected RectanglePainter strokeGradientPreviewPainter;
    protected RectanglePainter strokeNeonEdgePreviewPainter, strokeNeonCenterPreviewPainter;
    protected RectanglePainter strokeGlowPreviewPainter;
    //Shadow
    protected JCheckBox enableShadowCheck;
    protected JFormattedTextField shadowOpacityField;
    protected JSlider shadowOpacitySlider;
    protected JSpinner xOffsetSpin, yOffsetSpin;
    protected JFormattedTextField shadowBlurField;
    protected JSlider shadowBlurSlider;
    protected RectanglePainter shadowColorPreviewPainter;
    //Shape
    protected JCheckBox enableShapeCheck;
    protected JComboBox shapeTypeCombo;
    protected JPanel shapeTypeOptions;
    protected JFormattedTextField shapeArcAngleField;
    protected JSlider shapeArcAngleSlider;
    protected JButton shapeArcDownBtn;
    protected JFormattedTextField shapeShearXField;
    protected JSlider shapeShearXSlider;
    protected JFormattedTextField shapeShearYField;
    protected JSlider shapeShearYSlider;
    protected JFormattedTextField shapeWaveHeightField;
    protected JSlider shapeWaveHeightSlider;
    //3D
    protected JCheckBox enableThreeDCheck;
    protected JSlider x3DOffset;
    protected JSlider y3DOffset;
    protected RectanglePainter threeDEdgeColorPainter;

    /**
     * Loads every tab from the first selected object and does nothing if setSelectedObjects
     * rejects the list. The StyleEditor processing flag stays true while the controls are filled
     * and is cleared at the end.
     */
    public void setEditObjects(List<PageObject> objList) {
        if (!setSelectedObjects(objList)) {
            return;
        }
        // Only this first object's values are shown, even when several objects are selected.
        textArtObj = (TextArtObject) textArtObjects.get(0);
        StyleEditor tEditor = StyleEditor.INSTANCE;
        tEditor.setProcessingEvent(true);
        int rVal = textArtObj.getPropertyValueInt("rotation");
        rotationSlider.setValue(rVal);
        rotationField.setValue(new Integer(rVal));
        float alpha = (float) textArtObj.getPropertyValueDouble("imageopacity");
        // An absent imageopacity is shown as 1.0, whatever getPropertyValueDouble returned for it.
        if (textArtObj.getPropertyValue("imageopacity") == null) {
            alpha = 1.0f;
        }

        // Opacity is stored as a 0..1 fraction and the slider works in percent, so 0.75 becomes
        // 75. The cast truncates, so 0.559 becomes 55. Any negative value shows as 100.
        if (alpha >= 0) {
            opacitySlider.setValue((int) (100 * alpha));
        } else {
            opacitySlider.setValue(100);
        }
        // The field is filled from the slider, not from alpha, so both show the value after
        // JSlider has clamped it to its range.
        opacityField.setValue(new Integer(opacitySlider.getValue()));
        textArtObj.prepareObjectFileForEdit();
        DefaultStyledDocument doc = textArtObj.getDocument();
        if (doc != null) {
            try {
                disableTextListener();
                textArea.setText(doc.getText(0, doc.getLength()));
                enableTextListener();
            } catch (Exception ex) {
                ErrorHandler.handleError(ex);
            }
        }
        // Family, bold and italic come from the first character of the document, and size from the
        // object's attribute set. Any attribute that is missing leaves its control unchanged.
        AttributeSet attrSet = doc.getCharacterElement(0).getAttributes();
        String fontFamily = (String) attrSet.getAttribute(
                StyleConstants.FontFamily);
        if (fontFamily != null) {
            fontList.setSelectedItem(fontFamily);
        }
        Object bold = attrSet.getAttribute(StyleConstants.Bold);
        if (bold != null) {
            boldBtn.setSelected((Boolean) bold);
        }
        Object italic = attrSet.getAttribute(StyleConstants.Italic);
        if (italic != null) {
            italicBtn.setSelected((Boolean) italic);
        }
        AttributeSet attributes = textArtObj.getAttributeSet();
        Object size = attributes.getAttribute(StyleConstants.FontSize);
        if (size != null) {
            sizeCombo.setSelectedItem(size);
        }
        //Fill Tab
        boolean fillEnabled = textArtObj.getPropertyValueBoolean("fillEnabled");
        enableFillCheck.setSelected(fillEnabled);
        enableFillOptions(fillEnabled);
        alpha = (float) textArtObj.getPropertyValueDouble("fillOpacity");
        if (alpha >= 0) {
            fillOpacitySlider.setValue((int) (100 * alpha));
        } else {
            fillOpacitySlider.setValue(100);
        }
        fillOpacityField.setValue(new Integer(fillOpacitySlider.getValue()));
        // valueOf throws for a null or unknown name. The CardLayout cards must be registered under
        // the enum constant names for show() to find them. The same holds for the stroke and shape
        // tabs below.
        TextArtObject.FILL_TYPE fillType = TextArtObject.FILL_TYPE.valueOf(textArtObj.getPropertyValue("fillType"));
        fillTypeCombo.setSelectedItem(fillType);
        ((CardLayout) fillTypeOptions.getLayout()).show(fillTypeOptions, fillType.name());
        switch (fillType) {
            case SOLIDFILL:
                Color fill = new Color(textArtObj.getPropertyValueInt("solidFill"));
                solidColorPreviewPainter.setFillPaint(fill);
                break;
            case GRADIENTFILL:
                Paint paint = Utility.stringToGradient(textArtObj.getPropertyValue("gradientFill"));
                // The gradient is rescaled to the 40x40 preview rectangle so the whole ramp shows
                // in the swatch.
                paint = Utility.proportionateGradient(paint, new Rectangle(0, 0, previewPanelSize.width, previewPanelSize.height));
                gradientPreviewPainter.setFillPaint(paint);
                break;
            case IMAGEFILL:
                BufferedImage thumbnail = getImageFillThumbnail();
                // With no thumbnail, the painter keeps whatever image it already had.
                if (thumbnail != null) {
                    imageFillPreviewPainter.setImage(thumbnail);
                }
                break;
            case TEXTUREFILL:
                String filterName = textArtObj.getPropertyValue("textureFill");
                try {
                    // textureFill holds a fully qualified class name. The filter constant is that
                    // class's simple name in upper case, so a class named Foo in any package maps
                    // to FOO. A class that can't be loaded, or a name with no matching constant,
                    // is passed to ErrorHandler and the filter selection is left as it was.
                    Class filterClass = Class.forName(filterName);
                    TextArtObject.TEXTURE_FILTER filter = TextArtObject.TEXTURE_FILTER.valueOf(filterClass.getSimpleName().toUpperCase());
                    setSelectedFilter(filter);
                } catch (Exception ex) {
                    ErrorHandler.handleError(ex);
                }
                break;
        }
        //Stroke Tab
        boolean strokeEnabled = textArtObj.getPropertyValueBoolean("strokeEnabled");
        enableStrokeCheck.setSelected(strokeEnabled);
        enableStrokeOptions(strokeEnabled);
        alpha = (float) textArtObj.getPropertyValueDouble("strokeOpacity");
        if (alpha >= 0) {
            strokeOpacitySlider.setValue((int) (100 * alpha));
        } else {
            strokeOpacitySlider.setValue(100);
        }
        strokeOpacityField.setValue(new Integer(strokeOpacitySlider.getValue()));
        TextArtObject.STROKE_FILL_TYPE strokeFillType = TextArtObject.STROKE_FILL_TYPE.valueOf(textArtObj.getPropertyValue("strokeFillType"));
        strokeFillTypeCombo.setSelectedItem(strokeFillType);
        ((CardLayout) strokeFillTypeOptions.getLayout()).show(strokeFillTypeOptions, strokeFillType.name());
        switch (strokeFillType) {
            case SOLIDSTROKE:
                Color fill = new Color(textArtObj.getPropertyValueInt("strokeSolidFill"));
                strokeSolidColorPreviewPainter.setFillPaint(fill);
                break;
            case GRADIENTSTROKE:
                Paint paint = Utility.stringToGradient(textArtObj.getPropertyValue("strokeGradientFill"));
                paint = Utility.proportionateGradient(paint, new Rectangle(0, 0, previewPanelSize.width, previewPanelSize.height));
                strokeGradientPreviewPainter.setFillPaint(paint);
                break;
            case NEONSTROKE:
                Color edgeFill = new Color(textArtObj.getPropertyValueInt("strokeNeonEdgeFill"));
                strokeNeonEdgePreviewPainter.setFillPaint(edgeFill);
                Color centerFill = new Color(textArtObj.getPropertyValueInt("strokeNeonCenterFill"));
                strokeNeonCenterPreviewPainter.setFillPaint(centerFill);
                break;
            case GLOWSTROKE:
                Color glowFill = new Color(textArtObj.getPropertyValueInt("strokeGlowFill"));
                strokeGlowPreviewPainter.setFillPaint(glowFill);
                break;
        }

        double width = textArtObj.getPropertyValueDouble("strokeWidth");
        // Stroke width is truncated to whole slider units, so 2.9 shows as 2.
        strokeWidthSlider.setValue((int) width);
        strokeWidthField.setValue(new Integer(strokeWidthSlider.getValue()));
        //Bevel tab
        boolean bevelEnabled = textArtObj.getPropertyValueBoolean("bevelEnabled");
        enableBevelCheck.setSelected(bevelEnabled);
        enableBevelOptions(bevelEnabled);
        bevelShapeCombo.setSelectedItem(TextArtObject.BEVEL_SHAPE.valueOf(textArtObj.getPropertyValue("bevelShape")));
        float bevelHeight = (float) textArtObj.getPropertyValueDouble("bevelHeight");
        // Bevel values are rounded, so 2.5 shows as 3.
        bevelHeightSlider.setValue(Math.round(bevelHeight));
        bevelHeightField.setValue(bevelHeightSlider.getValue());
        float bevelSoftness = (float) textArtObj.getPropertyValueDouble("bevelSoftness");
        bevelSoftnessSlider.setValue(Math.round(bevelSoftness));
        bevelSoftnessField.setValue(bevelSoftnessSlider.getValue());
        //Shadow tab
        boolean shadowEnabled = textArtObj.getPropertyValueBoolean("shadow");
        enableShadowCheck.setSelected(shadowEnabled);
        enableShadowOptions(shadowEnabled);
        // An absent shadowopacity falls back to DEFAULT_SHADOW_OPACITY. A negative value shows as
        // 0 here, while negative fill, stroke and image opacities show as 100.
        if (textArtObj.getPropertyValue("shadowopacity") != null) {
            alpha = (float) textArtObj.getPropertyValueDouble("shadowopacity");
            if (alpha < 0) {
                alpha = 0;
            }
            shadowOpacitySlider.setValue((int) (100 * alpha));
        } else {
            shadowOpacitySlider.setValue(Math.round(100 * TextArtObject.DEFAULT_SHADOW_OPACITY));
        }
        shadowOpacityField.setValue(new Integer(shadowOpacitySlider.getValue()));
        int xOffset = textArtObj.getPropertyValueInt("offsetx");
        xOffsetSpin.setValue(xOffset);
        int yOffset = textArtObj.getPropertyValueInt("offsety");
        yOffsetSpin.setValue(yOffset);
        // DEFAULT_SHADOW_BLUR is used only when the blur property is absent.
        int shadowBlur = TextArtObject.DEFAULT_SHADOW_BLUR;
        if (textArtObj.getPropertyValue("blur") != null) {
            shadowBlur = textArtObj.getPropertyValueInt("blur");
        }
        shadowBlurSlider.setValue(shadowBlur);
        shadowBlurField.setValue(new Integer(shadowBlurSlider.getValue()));
        int r = textArtObj.getPropertyValueInt("shadowred");
        int g = textArtObj.getPropertyValueInt("shadowgreen");
        int b = textArtObj.getPropertyValueInt("shadowblue");
        // The shadow color is stored as three components. Color throws for any component outside
        // 0..255.
        Color shadowColor = new Color(r, g, b);
        shadowColorPreviewPainter.setFillPaint(shadowColor);
        //Shape tab
        boolean shapeEnabled = textArtObj.getPropertyValueBoolean("shapeEnabled");
        enableShapeCheck.setSelected(shapeEnabled);
        enableShapeOptions(shapeEnabled);
        TextArtObject.SHAPE_TYPE shapeType = TextArtObject.SHAPE_TYPE.valueOf(textArtObj.getPropertyValue("shapeType"));
        shapeTypeCombo.setSelectedItem(shapeType);
        ((CardLayout) shapeTypeOptions.getLayout()).show(shapeTypeOptions, shapeType.name());
        switch (shapeType) {
            case ARC:
                float angle = (float) textArtObj.getPropertyValueDouble("shapeArcAngle");
                // The arc angle is stored as a fraction and shown times 100, so 0.5 gives 50. The
                // shear values below use the same scale.
                int arcAngle = (int) (100 * angle);
                shapeArcAngleSlider.setValue(arcAngle);
                shapeArcAngleField.setValue(shapeArcAngleSlider.getValue());
                shapeArcDownBtn.setSelected(textArtObj.getPropertyValueBoolean("shapeArcDown"));
                break;
            case SHEAR:
                double shearX = textArtObj.getPropertyValueDouble("shapeShearX");
                int x = (int) (100 * shearX);
                shapeShearXSlider.setValue(x);
                shapeShearXField.setValue(shapeShearXSlider.getValue());
                double shearY = textArtObj.getPropertyValueDouble("shapeShearY");
                int y = (int) (100 * shearY);
                shapeShearYSlider.setValue(y);
                shapeShearYField.setValue(shapeShearYSlider.getValue());
                break;
            case WAVE:
                int waveHeight = textArtObj.getPropertyValueInt("shapeWaveHeight");
                shapeWaveHeightSlider.setValue(waveHeight);
                shapeWaveHeightField.setValue(shapeWaveHeightSlider.getValue());
                break;
        }
        //3D tab
        boolean threeDEnabled = textArtObj.getPropertyValueBoolean("threeDEnabled");
        enableThreeDCheck.setSelected(threeDEnabled);
        enable3DOptions(threeDEnabled);
        int xAdj = textArtObj.getPropertyValueInt("threeDXTranslation");
        int yAdj = textArtObj.getPropertyValueInt("threeDYTranslation");
        x3DOffset.setValue(xAdj);
        y3DOffset.setValue(yAdj);
        String eObj = textArtObj.getPropertyValue("threeDEdgeColor");
        Color fill;
        // An absent edge color shows as white. Color.decode accepts forms such as "#FF0000" or
        // "0xFF0000" and throws NumberFormatException on anything else.
        if (eObj == null) {
            fill = Color.WHITE;
        } else {
            fill = Color.decode(eObj);
        }
        threeDEdgeColorPainter.setFillPaint(fill);

        tEditor.setProcessingEvent(false);
    }

    /**
     * Returns null when textImageFile is absent, when the file doesn't exist under the project
     * object folder, or when making the thumbnail fails. The failure case is passed to
     * ErrorHandler.
     */
    protected BufferedImage getImageFillThumbnail() {
        BufferedImage thumbnail = null;
        String fileName = textArtObj.getPropertyValue("textImageFile");
        File iFile = null;
        if (fileName != null) {
            ProjectUtils pUtils = ProjectUtils.getCurrentProject(textArtObj.getParentComponent()).projUtils;
            String path = pUtils.getProjectObjectFolder();
            iFile = new File(path, fileName);
        }
        if (iFile != null && iFile.exists()) {
            try {
                // Twice the preview size, 80x80 for the 40x40 panel.
                thumbnail = ImageToolKit.getThumbnail(iFile.getAbsolutePath(), previewPanelSize.width * 2, previewPanelSize.height * 2); //make thumbnail higher res.
            } catch (Exception ex) {
                ErrorHandler.handleError(ex);
            }
        }

        return thumbnail;
    }

    /**
     * Applies the family selected in fontList to every selected object. It is written both into
     * the characters of non-empty documents and into the object's own attribute set. A null
     * selection changes nothing.
     */
    protected void setTextFont() {
        String fontName = (String) fontList.getSelectedItem();

        if (fontName != null) {
            Undo_ObjectsProperty undo = null;
            Undo_ObjectsAttrEdit undoAttr = null;
            for (int i = 0; i < textArtObjects.size(); i++) {
                TextArtObject currObj = (TextArtObject) textArtObjects.get(i);
                DefaultStyledDocument doc = currObj.getDocument();
                AttributeSet attributes = currObj.getAttributeSet();
                String oldFontFamily = (String) attributes.getAttribute(StyleConstants.FontFamily);
                StyleContext styleContext = StyleContext.getDefaultStyleContext();

                if (doc != null) {

                    int length = doc.getLength();

                    if ((length > 0) && (fontName != null)) {
                        Style fontStyle = doc.getStyle(fontName);
                        if (fontStyle == null) {
                            // A style named after the font that the document doesn't have is added
                            // to the shared default StyleContext, with the default style as its
                            // parent.
                            Style defaultStyle = styleContext.getStyle(
                                    StyleContext.DEFAULT_STYLE);
                            fontStyle = styleContext.addStyle(fontName, defaultStyle);
                            StyleConstants.setFontFamily(fontStyle, fontName);
                        }
                        // With replace set to false the family is merged into the existing
                        // character attributes, so bold, italic and size on each run are kept.
                        doc.setCharacterAttributes(0, length, fontStyle, false);
                        // undo is passed into each writeDocument call and replaced by its result,
                        // so all objects share one property edit.
                        undo = currObj.writeDocument(doc, undo);
                        currObj.setInitFlag(false);
                        currObj.modified = true;
                        currObj.getParentComponent().redraw = true;
                    }
                }
                // The old family is recorded for every selected object, including those whose
                // document is null or empty.
                if (undoAttr == null) {
                    undoAttr = new Undo_ObjectsAttrEdit(currObj,
                            "Style Edit", StyleConstants.FontFamily, oldFontFamily);
                } else {
                    undoAttr.addElement(currObj, oldFontFamily);
                }
                // StyleContext attribute sets are immutable. Each call returns a new set, which
                // must be stored back with setAttributeSet.
                attributes = styleContext.removeAttribute(attributes, StyleConstants.FontFamily);
                attributes = styleContext.addAttribute(attributes, StyleConstants.FontFamily, fontName);
                currObj.setAttributeSet(attributes);
            }
            // The compound edit is posted only when at least one document was written. If every
            // document was null or empty, the attribute changes stay applied with no undo entry.
            // The project is marked dirty either way.
            if (undo != null) {
                CompoundEdit multiUndo = new CompoundEdit();
                multiUndo.addEdit(undo);
                multiUndo.addEdit(undoAttr);
                multiUndo.end();
                app.getUndo().postEdit(multiUndo);
            }
            app.setProjectDirty();
        }
    }

    /**
     * Applies the size in the combo to every selected object and refits each object's rectangle to
     * its text. Text that isn't a number becomes 600. Values are clamped to 4..600, so "2" becomes
     * 4 and "900" becomes 600. The combo is updated whenever the value was changed.
     */
    protected void setTextSize() {
        Integer size = 0;
        Object selSize = sizeCombo.getSelectedItem();
        if (selSize instanceof String) {
            try {
                size = Integer.parseInt((String) selSize);
            } catch (NumberFormatException ex1) {
                size = 600;
                sizeCombo.setSelectedItem(size);
            }
        } else {
            size = (Integer) sizeCombo.getSelectedItem();
        }

        if (size < 4) {
            size = 4;
            sizeCombo.setSelectedItem(size);
        } else if (size > 600) {
            size = 600;
            sizeCombo.setSelectedItem(size);
        }

        Undo_ObjectsProperty undo = null;
        Undo_MoveEdit sizeUndo = null;
        for (PageObject obj : textArtObjects) {
            TextArtObject currObj = (TextArtObject) obj;
            AttributeSet attributes = currObj.getAttributeSet();
            StyleContext styleContext = StyleContext.getDefaultStyleContext();
            attributes = styleContext.removeAttribute(attributes, StyleConstants.FontSize);
            attributes = styleContext.addAttribute(attributes, StyleConstants.FontSize, size);
            currObj.setAttributeSet(attributes);
            currObj.modified = true;
            DefaultStyledDocument doc = currObj.getDocument();
            undo = currObj.writeDocument(doc, undo);
            // The boundary is recorded here, before setObjectRect below replaces it, so this entry
            // keeps each object's size from before the edit.
            if (sizeUndo == null) {
                sizeUndo = new Undo_MoveEdit(currObj, currObj.getBoundary());
            } else {
                sizeUndo.addElement(currObj, currObj.getBoundary());
            }
            try {
                String text = doc.getText(0, doc.getLength());
                // The pattern tries \r\n before \r and \n, so a Windows line break counts as one
                // separator. For example "a\r\nb" splits to ["a","b"], not ["a","","b"], and each
                // line is measured once for the new bounds.
                String[] splitText = text.split("\r\n|\r|\n");
                Rectangle bounds = currObj.getTextScaledBounds(splitText);
                currObj.setObjectRect(bounds);
            } catch (BadLocationException ex) {
                ErrorHandler.logError(ex);
            }
        }
        // As in setTextFont, nothing is posted unless writeDocument returned an edit.
        if (undo != null) {
            CompoundEdit multiUndo = new CompoundEdit();
            multiUndo.addEdit(undo);
            multiUndo.addEdit(sizeUndo);
            multiUndo.end();
            app.getUndo().postEdit(multiUndo);
        }
    }
}
