package com.gallarel.framework.ui.ccControls;

import com.jhlabs.image.BrushedMetalFilter;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.StyleEditor;
import com.gallarel.model.PageObject;
import com.gallarel.model.TextArtObject;
import com.gallarel.ui.undo.Undo_ObjectsAttrEdit;
import com.gallarel.ui.undo.Undo_ObjectsProperty;
import com.gallarel.util.Utility;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.undo.CompoundEdit;
import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.painter.ImagePainter;
import org.jdesktop.swingx.painter.RectanglePainter;

/**
 * Controls for text art editing: style toggles, line spacing, numeric field
 * handling, and the fill, stroke, bevel and shape type change handlers.
 */
public class TextArtControls
  extends JPanel
  implements ccControlsInterface, ActionListener, ListSelectionListener {
  protected static Logger logger = Logger.getLogger(TextArtControls.class);

  protected MainDialog app;
  /**
   * Bold, italic and line spacing cast every element to TextArtObject, so those paths need the
   * list to hold only text art objects.
   */
  protected List<PageObject> textArtObjects;

  protected JSlider opacitySlider;
  protected JFormattedTextField opacityField;

  protected JFormattedTextField fillOpacityField;
  protected JSpinner lineSpaceSpin;
  protected JToggleButton boldBtn;
  protected JToggleButton italicBtn;
  protected JComboBox fillTypeCombo;
  protected JSlider fillOpacitySlider;
  protected JPanel fillTypeOptions;

  protected RectanglePainter solidColorPreviewPainter;
  protected RectanglePainter gradientPreviewPainter;
  protected ImagePainter imageFillPreviewPainter;
  protected Dimension previewPanelSize = new Dimension(40, 40);

  protected JComboBox strokeFillTypeCombo;
  protected JFormattedTextField strokeOpacityField;
  protected JSlider strokeOpacitySlider;
  protected JPanel strokeFillTypeOptions;

  protected JFormattedTextField strokeWidthField;
  protected JSlider strokeWidthSlider;

  protected JComboBox bevelShapeCombo;
  protected JFormattedTextField bevelHeightField;
  protected JSlider bevelHeightSlider;
  protected JFormattedTextField bevelSoftnessField;
  protected JSlider bevelSoftnessSlider;

  protected RectanglePainter strokeSolidColorPreviewPainter;
  protected RectanglePainter strokeGradientPreviewPainter;
  protected RectanglePainter strokeNeonEdgePreviewPainter;
  protected RectanglePainter strokeNeonCenterPreviewPainter;
  protected RectanglePainter strokeGlowPreviewPainter;

  protected JFormattedTextField shadowOpacityField;
  protected JSlider shadowOpacitySlider;
  protected JFormattedTextField shadowBlurField;
  protected JSlider shadowBlurSlider;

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

  /**
   * Applies or clears bold on every selected text art object, both in its document text and in its
   * attribute set.
   */
  protected void setTextBold() {

    Undo_ObjectsProperty undo = null;
    Undo_ObjectsAttrEdit undoAttr = null;

    for (PageObject obj : textArtObjects) {

      TextArtObject currObj = (TextArtObject) obj;

      AttributeSet attributes = currObj.getAttributeSet();
      // May be null when the object never had Bold set. That null is what the undo edit restores.
      Boolean o = (Boolean) attributes.getAttribute(StyleConstants.Bold);

      // modify the document
      DefaultStyledDocument doc = currObj.getDocument();
      int length = doc.getLength();
      if (length > 0) {
        if (boldBtn.isSelected()) {
          // With replace false the style is merged into the existing character attributes, so
          // font, size and colour are kept.
          doc.setCharacterAttributes(0, length, StyleEditor.INSTANCE.getStyle(StyleEditor.BOLDSTYLE), false);
        }
        else {
          doc.setCharacterAttributes(0, length, StyleEditor.INSTANCE.getStyle(StyleEditor.NOTBOLDSTYLE), false);
        }

        // The returned edit is passed into the next call, so the loop builds a single undo edit
        // covering every object.
        undo = currObj.writeDocument(doc, undo);
        currObj.setInitFlag(false);
        currObj.modified = true;
      }

      // record the previous attribute value for undo
      if (undoAttr == null)
        undoAttr = new Undo_ObjectsAttrEdit(currObj, "Style Edit", StyleConstants.Bold, o);
      else
        undoAttr.addElement(currObj, o);

      StyleContext sc = StyleContext.getDefaultStyleContext();
      // StyleContext attribute sets are immutable and each call returns a new set, so the result
      // must be stored back on the object or the change is lost.
      attributes = sc.removeAttribute(attributes, StyleConstants.Bold);
      // Stores the toggle state as an explicit TRUE or FALSE, so an unselected toggle records
      // FALSE rather than leaving the attribute absent.
      attributes = sc.addAttribute(attributes, StyleConstants.Bold, boldBtn.isSelected() ? Boolean.TRUE : Boolean.FALSE);
      currObj.setAttributeSet(attributes);
    }

    // The attribute edit is only posted inside this compound edit, so it reaches the undo history
    // only when at least one object had a non-empty document. Both edits are then undone together.
    // An empty object list posts nothing.
    if (undo != null) {
      CompoundEdit multiUndo = new CompoundEdit();
      multiUndo.addEdit(undo);
      multiUndo.addEdit(undoAttr);
      multiUndo.end();
      app.getUndo().postEdit(multiUndo);
    }
  }

  public void setTextItalic() {
    Undo_ObjectsProperty undo = null;
    Undo_ObjectsAttrEdit undoAttr = null;

    for (PageObject obj : textArtObjects) {
      TextArtObject currObj = (TextArtObject) obj;

      AttributeSet attributes = currObj.getAttributeSet();
      Boolean o = (Boolean) attributes.getAttribute(StyleConstants.Italic);

      // modify the document
      DefaultStyledDocument doc = currObj.getDocument();
      // Unlike bold, a null document is tolerated here, and only the attribute set is updated.
      if (doc != null) {
        int length = doc.getLength();
        if (length > 0) {
          if (italicBtn.isSelected()) {
            doc.setCharacterAttributes(0, length, StyleEditor.INSTANCE.getStyle(StyleEditor.ITALICSTYLE), false);
          }
          else {
            doc.setCharacterAttributes(0, length, StyleEditor.INSTANCE.getStyle(StyleEditor.NOTITALICSTYLE), false);
          }

          undo = currObj.writeDocument(doc, undo);
          currObj.setInitFlag(false);
          currObj.modified = true;
        }
      }

      // record the previous attribute value for undo
      if (undoAttr == null)
        undoAttr = new Undo_ObjectsAttrEdit(currObj, "Style Edit", StyleConstants.Italic, o);
      else
        undoAttr.addElement(currObj, o);

      StyleContext sc = StyleContext.getDefaultStyleContext();
      attributes = sc.removeAttribute(attributes, StyleConstants.Italic);
      attributes = sc.addAttribute(attributes, StyleConstants.Italic, italicBtn.isSelected() ? Boolean.TRUE : Boolean.FALSE);
      currObj.setAttributeSet(attributes);
    }

    if (undo != null) {
      CompoundEdit multiUndo = new CompoundEdit();
      multiUndo.addEdit(undo);
      multiUndo.addEdit(undoAttr);
      multiUndo.end();
      app.getUndo().postEdit(multiUndo);
    }
  }

  /**
   * Sets line spacing on every paragraph of each selected object and refreshes the canvas unless
   * an event is in progress.
   */
  public void setLineSpacing() {
    // The spinner model must hold Float values, or this cast throws ClassCastException.
    Float f = (Float) lineSpaceSpin.getValue();
    float value = f.floatValue();
    Undo_ObjectsProperty undo = null;

    for (int i = 0; i < textArtObjects.size(); i++) {
      TextArtObject obj = (TextArtObject) textArtObjects.get(i);
      DefaultStyledDocument doc = obj.getDocument();

      // delete leading property
      if (obj.getPropertyValue("leading") != null) {
        // Any stored leading property is dropped on every object, including those without a
        // document.
        obj.removeProperty("leading");
      }

      if (doc != null) {
        MutableAttributeSet attr = new SimpleAttributeSet();
        attr.addAttribute(StyleConstants.LineSpacing, value);
        // Applies to every paragraph. With replace false the other paragraph attributes are kept.
        doc.setParagraphAttributes(0, doc.getLength(), attr, false);

        undo = obj.writeDocument(doc, undo);
        obj.setInitFlag(false);
      }

      obj.modified = true;
      // While StyleEditor is processing an event, redraw, dirty marking and rendering are skipped
      // here.
      if (!StyleEditor.INSTANCE.isProcessingEvent()) {
        obj.getParentComponent().redraw = true;
        app.setProjectDirty();

        // Objects being edited are not re-rendered through the canvas.
        if (!obj.isEditing()) {
          app.getCanvas().render();
        }
      }
    }

    // Posted only when at least one object had a document to write.
    if (undo != null) {
      app.getUndo().postEdit(undo);
    }

  }

  protected DocumentListener getTextArtDocumentListener() {
    return new TextArtDocumentListener();
  }
  public void setOpacity(int pValue) {
    opacitySlider.setValue(pValue);
  }

  public void setFillOpacity(int pValue) {
    fillOpacitySlider.setValue(pValue);
  }

  public void setStrokeOpacity(int pValue) {
    strokeOpacitySlider.setValue(pValue);
  }

  public void setStrokeWidth(int pValue) {
    strokeWidthSlider.setValue(pValue);
  }

  public void setBevelHeight(int pValue) {
    bevelHeightSlider.setValue(pValue);
  }

  public void setBevelSoftness(int pValue) {
    bevelSoftnessSlider.setValue(pValue);
  }

  public void setShadowOpacity(int pValue) {
    shadowOpacitySlider.setValue(pValue);
  }

  public void setShadowBlur(int pValue) {
    /* if valid, apply; otherwise show an error and clamp to the valid range */
    if (pValue >= 1 && pValue <= 50) {
      shadowBlurSlider.setValue(pValue);
    }
    else {
      JXLabel msg = Utility.getWrappedLabel("The shadow blur must be a value between 1 and 50.", -1);
      JOptionPane.showMessageDialog(app.getFrame(), msg, "Invalid Input", JOptionPane.PLAIN_MESSAGE);
      if (pValue < 1) {
        shadowBlurSlider.setValue(1);
      }
      else if (pValue > 50) {
        shadowBlurSlider.setValue(50);
      }
    }
  }

  public void setShapeWaveHeight(int pValue) {
    shapeWaveHeightSlider.setValue(pValue);
  }

  public void setShapeArcAngle(int pValue) {
    shapeArcAngleSlider.setValue(pValue);
  }

  public void setShapeShearX(int pValue) {
    shapeShearXSlider.setValue(pValue);
  }

  public void setShapeShearY(int pValue) {
    shapeShearYSlider.setValue(pValue);
  }

  /**
   * Each do method copies its field's value into the matching slider only when the two differ. The
   * field value must be a non-null Number, and intValue truncates, e.g. 12.7 becomes 12.
   */
  protected void doOpacity() {
    Number value = (Number) opacityField.getValue();
    if (opacitySlider.getValue() != value.intValue()) {
      setOpacity(value.intValue());
    }
  }

  protected void doFillOpacity() {
    Number value = (Number) fillOpacityField.getValue();
    if (fillOpacitySlider.getValue() != value.intValue()) {
      setFillOpacity(value.intValue());
    }
  }

  protected void doStrokeOpacity() {
    Number value = (Number) strokeOpacityField.getValue();
    if (strokeOpacitySlider.getValue() != value.intValue()) {
      setStrokeOpacity(value.intValue());
    }
  }

  protected void doStrokeWidth() {
    Number value = (Number) strokeWidthField.getValue();
    if (strokeWidthSlider.getValue() != value.intValue()) {
      setStrokeWidth(value.intValue());
    }
  }

  protected void doBevelHeight() {
    Number value = (Number) bevelHeightField.getValue();
    if (bevelHeightSlider.getValue() != value.intValue()) {
      setBevelHeight(value.intValue());
    }
  }

  protected void doBevelSoftness() {
    Number value = (Number) bevelSoftnessField.getValue();
    if (bevelSoftnessSlider.getValue() != value.intValue()) {
      setBevelSoftness(value.intValue());
    }
  }

  protected void doShadowOpacity() {
    Number value = (Number) shadowOpacityField.getValue();
    if (shadowOpacitySlider.getValue() != value.intValue()) {
      setShadowOpacity(value.intValue());
    }
  }

  protected void doShadowBlur() {
    Number value = (Number) shadowBlurField.getValue();
    if (shadowBlurSlider.getValue() != value.intValue()) {
      setShadowBlur(value.intValue());
    }
  }

  protected void doShapeWaveHeight() {
    Number value = (Number) shapeWaveHeightField.getValue();
    if (shapeWaveHeightSlider.getValue() != value.intValue()) {
      setShapeWaveHeight(value.intValue());
    }
  }

  protected void doShapeArcAngle() {
    Number value = (Number) shapeArcAngleField.getValue();
    if (shapeArcAngleSlider.getValue() != value.intValue()) {
      setShapeArcAngle(value.intValue());
    }
  }

  protected void doShapeShearX() {
    Number value = (Number) shapeShearXField.getValue();
    if (shapeShearXSlider.getValue() != value.intValue()) {
      setShapeShearX(value.intValue());
    }
  }

  protected void doShapeShearY() {
    Number value = (Number) shapeShearYField.getValue();
    if (shapeShearYSlider.getValue() != value.intValue()) {
      setShapeShearY(value.intValue());
    }
  }

  protected void doChangeFillType() throws ClassNotFoundException {
    Undo_ObjectsProperty undo = null;

    for (PageObject currObj : textArtObjects) {

      String currentType = currObj.getPropertyValue("fillType");

      if (undo == null) {
        // The first object creates the undo edit and later objects add their previous type to it,
        // so one undo step restores every selected object.
        undo = new Undo_ObjectsProperty(currObj, "Fill Type", "fillType", currentType);
      }
      else {
        undo.addElement(currObj, currentType);
      }

      // update the object
      TextArtObject.FILL_TYPE newType = (TextArtObject.FILL_TYPE) fillTypeCombo.getSelectedItem();
      // The stored name doubles as the CardLayout card name, so each FILL_TYPE constant must have
      // an options card registered under its name().
      currObj.setPropertyValue("fillType", newType.name());

      // update the appropriate fill
      switch (newType) {

        case SOLIDFILL:
          // if missing, set fill to default
          if (currObj.getPropertyValue("solidFill") == null) {
            currObj.setPropertyValueInt("solidFill", TextArtObject.DEFAULT_SOLID_FILL_COLOR.getRGB());
          }

          // update the preview panel
          Color fill = new Color(currObj.getPropertyValueInt("solidFill"));
          // Color(int) ignores the alpha byte, so the preview is always opaque even when the
          // stored ARGB value is not. The painters are shared, so with several objects selected
          // the preview shows the last one.
          solidColorPreviewPainter.setFillPaint(fill);
          break;

        case GRADIENTFILL:
          // if missing, set fill to default
          if (currObj.getPropertyValue("gradientFill") == null) {
            currObj.setPropertyValue(
              "gradientFill",
              Utility.gradientToString(((TextArtObject)currObj).getDefaultGradientPaint()));
          }

          // update the preview panel
          Paint paint = Utility.stringToGradient(currObj.getPropertyValue("gradientFill"));
          // The gradient is rescaled to the 40 by 40 preview panel so the whole ramp shows in the
          // swatch.
          paint = Utility.proportionateGradient(paint, new Rectangle(0, 0, previewPanelSize.width, previewPanelSize.height));
          gradientPreviewPainter.setFillPaint(paint);
          break;

        case IMAGEFILL:
          // update the preview panel
          BufferedImage thumbnail = getImageFillThumbnail();
          // A null thumbnail clears the previous image rather than leaving a stale preview.
          if (thumbnail != null) {
            imageFillPreviewPainter.setImage(thumbnail);
          }
          else {
            imageFillPreviewPainter.setImage(null);
          }
          break;

        case TEXTUREFILL:
          // if missing, set fill to default
          if (currObj.getPropertyValue("textureFill") == null) {
            currObj.setPropertyValue(
              "textureFill",
              BrushedMetalFilter.class.getName());
          }

          // update the preview panel
          String filterName = currObj.getPropertyValue("textureFill");
          // Resolves the stored fully qualified class name of the texture filter.
          Class filterClass = Class.forName(filterName);
          logger.debug(filterClass.getSimpleName().toUpperCase());
          // The filter enum constant is the upper-cased simple class name, so the default
          // BrushedMetalFilter must match a constant named BRUSHEDMETALFILTER. A stored class
          // without a matching constant makes valueOf throw IllegalArgumentException, and an
          // unknown class name makes forName throw ClassNotFoundException out of this method.
          TextArtObject.TEXTURE_FILTER filter = TextArtObject.TEXTURE_FILTER.valueOf(filterClass.getSimpleName().toUpperCase());
          setSelectedFilter(filter);
          break;

      }
      ((CardLayout) fillTypeOptions.getLayout()).show(fillTypeOptions, newType.name());
    }

    if (undo != null) {
      app.getUndo().postEdit(undo);
    }

  }

  protected void doChangeStrokeFillType() {
    Undo_ObjectsProperty undo = null;

    for (PageObject currObj : textArtObjects) {

      String currentType = currObj.getPropertyValue("strokeFillType");

      if (undo == null) {
        undo = new Undo_ObjectsProperty(currObj, "Stroke Fill", "strokeFillType", currentType);
      }
      else {
        undo.addElement(currObj, currentType);
      }

      TextArtObject.STROKE_FILL_TYPE newType = (TextArtObject.STROKE_FILL_TYPE) strokeFillTypeCombo.getSelectedItem();
      currObj.setPropertyValue("strokeFillType", newType.name());

      switch (newType) {
        case SOLIDSTROKE:

          // if missing, set fill to default
          if (currObj.getPropertyValue("strokeSolidFill") == null) {
            // The colour is stored as a packed ARGB int via getRGB.
            currObj.setPropertyValueInt("strokeSolidFill", TextArtObject.DEFAULT_SOLID_FILL_COLOR.getRGB());
          }

          // update the preview color
          Color fill = new Color(currObj.getPropertyValueInt("strokeSolidFill"));
          strokeSolidColorPreviewPainter.setFillPaint(fill);
          break;

        case GRADIENTSTROKE:

          // if missing, set fill to default
          if (currObj.getPropertyValue("strokeGradientFill") == null) {
            currObj.setPropertyValue(
              "strokeGradientFill",
              Utility.gradientToString(((TextArtObject)currObj).getDefaultGradientPaint()));
          }

          // update the preview panel
          Paint paint = Utility.stringToGradient(currObj.getPropertyValue("strokeGradientFill"));
          paint = Utility.proportionateGradient(paint, new Rectangle(0, 0, previewPanelSize.width, previewPanelSize.height));
          strokeGradientPreviewPainter.setFillPaint(paint);
          break;

        case NEONSTROKE:
          // Missing neon colours are written back as defaults, so the object keeps the colours its
          // preview shows.
          Color edgeFill = TextArtObject.DEFAULT_STROKE_NEON_EDGE_FILL;
          String edgeVal = currObj.getPropertyValue("strokeNeonEdgeFill");
          if (edgeVal != null) {
            edgeFill = new Color(currObj.getPropertyValueInt("strokeNeonEdgeFill"));
          }
          else {
            currObj.setPropertyValueInt("strokeNeonEdgeFill", edgeFill.getRGB());
          }
          strokeNeonEdgePreviewPainter.setFillPaint(edgeFill);

          Color centerFill = TextArtObject.DEFAULT_STROKE_NEON_CENTER_FILL;
          String centerVal = currObj.getPropertyValue("strokeNeonCenterFill");
          if (centerVal != null) {
            centerFill = new Color(currObj.getPropertyValueInt("strokeNeonCenterFill"));
          }
          else {
            currObj.setPropertyValueInt("strokeNeonCenterFill", centerFill.getRGB());
          }
          strokeNeonCenterPreviewPainter.setFillPaint(centerFill);
          break;

        case GLOWSTROKE:
          // A missing glow colour is saved as the default, so the preview and the object agree.
          Color glowFill = TextArtObject.DEFAULT_STROKE_GLOW_FILL;
          String fillVal = currObj.getPropertyValue("strokeGlowFill");
          if (fillVal != null) {
            glowFill = new Color(currObj.getPropertyValueInt("strokeGlowFill"));
          }
          else {
            currObj.setPropertyValueInt("strokeGlowFill", glowFill.getRGB());
          }
          strokeGlowPreviewPainter.setFillPaint(glowFill);
          break;
        default:
      }
      ((CardLayout) strokeFillTypeOptions.getLayout()).show(strokeFillTypeOptions, newType.name());
    }

    if (undo != null) {
      app.getUndo().postEdit(undo);
    }
  }

  protected void doChangeBevelShape() {
    Undo_ObjectsProperty undo = null;

    for (PageObject currObj : textArtObjects) {

      String currentType = currObj.getPropertyValue("bevelShape");

      if (undo == null) {
        undo = new Undo_ObjectsProperty(currObj, "Bevel Shape", "bevelShape", currentType);
      }
      else {
        undo.addElement(currObj, currentType);
      }

      // update the object
      TextArtObject.BEVEL_SHAPE newShape = (TextArtObject.BEVEL_SHAPE) bevelShapeCombo.getSelectedItem();
      // Only the bevelShape property changes. No preview or options panel is updated.
      currObj.setPropertyValue("bevelShape", newShape.name());
    }

    if (undo != null) {
      app.getUndo().postEdit(undo);
    }

  }

  protected void doChangeShapeType() {
    Undo_ObjectsProperty undo = null;

    for (PageObject currObj : textArtObjects) {

      String currentType = currObj.getPropertyValue("shapeType");

      if (undo == null) {
        undo = new Undo_ObjectsProperty(currObj, "Shape Type", "shapeType", currentType);
      }
      else {
        undo.addElement(currObj, currentType);
      }

      TextArtObject.SHAPE_TYPE newType = (TextArtObject.SHAPE_TYPE) shapeTypeCombo.getSelectedItem();
      // The stored name is also the CardLayout card name, so each SHAPE_TYPE constant needs a card
      // of that name.
      currObj.setPropertyValue("shapeType", newType.name());

      // update the style
      switch (newType) {

        case ARC:
          // Stored values are fractions and the slider holds hundredths, e.g. 0.35 becomes 35. The
          // int cast truncates toward zero, so -0.257 becomes -25.
          float angle = (float) currObj.getPropertyValueDouble("shapeArcAngle");
          int arcAngle = (int) (angle * 100);
          shapeArcAngleSlider.setValue(arcAngle);
          // The field copies the slider rather than the computed value, so it shows the slider's
          // value after the slider clamps out-of-range input to its bounds.
          shapeArcAngleField.setValue(shapeArcAngleSlider.getValue());
          // The toggle mirrors the stored shapeArcDown flag of the current object.
          shapeArcDownBtn.setSelected(currObj.getPropertyValueBoolean("shapeArcDown"));
          break;

        case SHEAR:
          double shearX = currObj.getPropertyValueDouble("shapeShearX");
          int x = (int) (shearX * 100);
          shapeShearXSlider.setValue(x);
          shapeShearXField.setValue(shapeShearXSlider.getValue());

          double shearY = currObj.getPropertyValueDouble("shapeShearY");
          int y = (int) (shearY * 100);
          shapeShearYSlider.setValue(y);
          shapeShearYField.setValue(shapeShearYSlider.getValue());

          break;

        case WAVE:
          // Wave height is stored as a whole number and used without scaling.
          int waveHeight = currObj.getPropertyValueInt("shapeWaveHeight");
          shapeWaveHeightSlider.setValue(waveHeight);
          shapeWaveHeightField.setValue(shapeWaveHeightSlider.getValue());
          break;
        default:
      }

      // update the options panel
      ((CardLayout) shapeTypeOptions.getLayout()).show(shapeTypeOptions, newType.name());

    }

    if (undo != null) {
      app.getUndo().postEdit(undo);
    }

  }
}
