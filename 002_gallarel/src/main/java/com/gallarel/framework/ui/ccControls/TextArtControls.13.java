package com.gallarel.framework.ui.ccControls;
import com.gallarel.dlog.MMColorChooser;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.StyleEditor;
import com.gallarel.framework.ui.GalleryPanel;
import com.gallarel.model.PageObject;
import com.gallarel.model.TextArtObject;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.util.ErrorHandler;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.util.List;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.undo.CompoundEdit;
import org.apache.log4j.Logger;
import org.jdesktop.swingx.painter.RectanglePainter;

/**
 * Style controls for text art objects: event handling for the style panels,
 * the document and focus listeners, the gallery wrappers for each option
 * panel, and the fill type renderer and hover cursor listener.
 */
public class TextArtControls extends javax.swing.JPanel implements ccControlsInterface,
        ActionListener, ListSelectionListener
{
    protected static Logger logger = Logger.getLogger(TextArtControls.class);

    protected MainDialog app;
    protected JTextArea textArea;
    protected TextArtObject textArtObj;
    protected List<PageObject> textArtObjects;

    protected JComboBox fontList, fillTypeCombo, strokeFillTypeCombo, bevelShapeCombo, sizeCombo, shapeTypeCombo;
    protected JButton solidFillBtn, gradientFillBtn, imageFillBtn, imageEditBtn;
    protected JButton strokeSolidFillBtn, strokeGradientFillBtn, strokeNeonEdgeFillBtn, strokeNeonCenterFillBtn, strokeGlowFillBtn;
    protected JButton shadowFillBtn, threeDEdgeColorBtn;
    protected JSlider rotationSlider;
    protected JFormattedTextField shadowBlurField, bevelHeightField, bevelSoftnessField;
    protected JFormattedTextField rotationField, opacityField, fillOpacityField, strokeOpacityField, shadowOpacityField;
    protected JFormattedTextField strokeWidthField, shapeWaveHeightField, shapeArcAngleField, shapeShearXField, shapeShearYField;


    protected JTable textureTable;

    protected RectanglePainter shadowColorPreviewPainter;

    /**
     * Applies one chosen shadow color to every object in textArtObjects and posts a single undo
     * step for all of them. Returns false when the chooser yields no color, so the caller skips
     * the redraw. The list must hold at least one object, since the starting color is read from
     * index 0.
     */
    protected boolean doShadowFill()
    {
        boolean res = false;

        // The assumption here is that the style of the shadow for each item will be the same,
        // so the first object's shadow color is used as the starting color.
        PageObject firstObject = textArtObjects.get(0);
        // Read before the chooser is shown, so the check below can tell whether showing it cleared
        // the first object's selection.
        boolean isSelected = firstObject.isSelected();
        int r = firstObject.getPropertyValueInt("shadowred"), g = firstObject.getPropertyValueInt("shadowgreen"),
                b = firstObject.getPropertyValueInt("shadowblue");
        Color currentColor = new Color(r, g, b);
        MMColorChooser chooser = app.getDialogManager().getColorChooserDialog(app.getFrame(), "Choose Shadow Color",
                currentColor, textArea.getText());
        chooser.setVisible(true);
        
        // If the first object was selected before the chooser and is not now, every object in the
        // list is selected again.
        if (isSelected && !firstObject.isSelected())
        {
            for (PageObject currObj : textArtObjects)
            {
                if (!currObj.isSelected())
                {
                    currObj.setSelected(true);
                }
            }
        }

        Color color = chooser.getColor();
        if (color != null)
        {
            CompoundEdit multiUndo = new CompoundEdit();

            for (PageObject currObj : textArtObjects)
            {
                // The old values are the first object's r, g and b, per the assumption above, so
                // undoing restores that color on every object, not each object's own earlier
                // color.
                Undo_PropertyEdit undo = new Undo_PropertyEdit(currObj, "Shadow Color", "shadowred", r);
                undo.addElement("shadowgreen", g);
                undo.addElement("shadowblue", b);
                multiUndo.addEdit(undo);
                currObj.setPropertyValueInt("shadowred", color.getRed());
                currObj.setPropertyValueInt("shadowgreen", color.getGreen());
                currObj.setPropertyValueInt("shadowblue", color.getBlue());
            }

            // A CompoundEdit cannot be undone while still in progress, so it is ended before it is
            // posted.
            multiUndo.end();
            app.getUndo().postEdit(multiUndo);

            // The preview changes only when a color was chosen; on a null color the preview and
            // the objects stay as they were.
            shadowColorPreviewPainter.setFillPaint(color);
            res = true;
        }

        return res;
    }

    protected void doRotation()
    {
        // set text art angle by moving the slider to the field's value
        Number value = (Number) rotationField.getValue();
        // intValue truncates the field value, so 45.7 moves the slider to 45.
        if (rotationSlider.getValue() != value.intValue())
        {
            rotationSlider.setValue(value.intValue());
        }
    }
    
    /**
     * Routes each control's event to its handler. Most branches match on the source, but bold and
     * italic match on the action command, after the font and size checks. A handler that returns
     * false, or a fill type change that throws, ends the method early, so nothing is marked dirty
     * or redrawn.
     */
    public void actionPerformed(ActionEvent e)
    {
        // Events are ignored entirely while the StyleEditor reports that it is processing an
        // event.
        if (!StyleEditor.INSTANCE.isProcessingEvent())
        {
            // setFont
            if (e.getSource().equals(this.fontList))
            {
                setTextFont();
            }
            else if (e.getSource().equals(this.sizeCombo))
            {
                setTextSize();
            }
            else if (e.getActionCommand().contentEquals(StyleEditor.BOLDSTYLE))
            {
                setTextBold();
            }
            else if (e.getActionCommand().contentEquals(StyleEditor.ITALICSTYLE))
            {
                setTextItalic();
            }
            else if (e.getSource().equals(this.opacityField))
            {
                doOpacity();
            }
            else if (e.getSource().equals(this.rotationField))
            {
                doRotation();
            }
            else if (e.getSource().equals(this.fillOpacityField))
            {
                doFillOpacity();
            }
            else if (e.getSource().equals(this.solidFillBtn))
            {
                if (!doSolidFill()) return;
            }
            else if (e.getSource().equals(this.gradientFillBtn))
            {
                if (!doGradientFill()) return;
            }
            else if (e.getSource().equals(this.fillTypeCombo))
            {
                try
                {
                    doChangeFillType();
                }
                catch (Exception ex)
                {
                    ErrorHandler.handleError(ex);
                    return;
                }
            }
            else if (e.getSource().equals(this.imageFillBtn))
            {
                if (!doImageFill()) return;
            }
            else if (e.getSource().equals(this.imageEditBtn))
            {
                if (!doImageEdit()) return;
            }
            else if (e.getSource().equals(this.strokeFillTypeCombo))
            {
                doChangeStrokeFillType();
            }
            else if (e.getSource().equals(this.bevelShapeCombo))
            {
                doChangeBevelShape();
            }
            else if (e.getSource().equals(this.bevelHeightField))
            {
                doBevelHeight();
            }
            else if (e.getSource().equals(this.bevelSoftnessField))
            {
                doBevelSoftness();
            }
            else if (e.getSource().equals(this.strokeSolidFillBtn))
            {
                if (!doStrokeSolidFill()) return;
            }
            else if (e.getSource().equals(this.strokeGradientFillBtn))
            {
                if (!doStrokeGradientFill()) return;
            }
            else if (e.getSource().equals(this.strokeNeonEdgeFillBtn))
            {
                if (!doStrokeNeonEdgeFill()) return;
            }
            else if (e.getSource().equals(this.strokeNeonCenterFillBtn))
            {
                if (!doStrokeNeonCenterFill()) return;
            }
            else if (e.getSource().equals(this.strokeGlowFillBtn))
            {
                if (!doStrokeGlowFill()) return;
            }
            else if (e.getSource().equals(this.shadowOpacityField))
            {
                doShadowOpacity();
            }
            else if (e.getSource().equals(this.shadowBlurField))
            {
                doShadowBlur();
            }
            else if (e.getSource().equals(this.shadowFillBtn))
            {
                if (!doShadowFill()) return;
            }
            else if (e.getSource().equals(this.shapeTypeCombo))
            {
                doChangeShapeType();
            }
            else if (e.getSource().equals(this.shapeWaveHeightField))
            {
                doShapeWaveHeight();
            }
            else if (e.getSource().equals(this.shapeArcAngleField))
            {
                doShapeArcAngle();
            }
            else if (e.getSource().equals(this.shapeShearXField))
            {
                doShapeShearX();
            }
            else if (e.getSource().equals(this.shapeShearYField))
            {
                doShapeShearY();
            }
            else if (e.getSource().equals(this.strokeWidthField))
            {
                doStrokeWidth();
            }
            else if (e.getSource().equals(this.strokeOpacityField))
            {
                doStrokeOpacity();
            }
            else if (e.getSource().equals(this.threeDEdgeColorBtn))
            {
                if (!do3DEdgeColorFill()) return;
            }

            // The redraw, the dirty flag and the render happen only when an object is set. Any
            // branch that did not return, including an event that matched no control, reaches this
            // step.
            if (this.textArtObj != null)
            {
                this.textArtObj.getParentComponent().redraw = true;
                this.app.setProjectDirty();
                this.app.getCanvas().render();
            }
        }
    }

    public void valueChanged(ListSelectionEvent e)
    {
        // Adjusting events are skipped, so a texture is applied once the table selection settles.
        // If getTextureFilter gives null for the selected cell, nothing is applied.
        if (!StyleEditor.INSTANCE.isProcessingEvent() && !e.getValueIsAdjusting())
        {
            TextArtObject.TEXTURE_FILTER filter = getTextureFilter(this.textureTable.getSelectedRow(), this.textureTable.getSelectedColumn());
            if (filter != null)
            {
                doTextureFill(filter);
            }
        }
    }

    /**
     * when the text changes, we immediately update the underlying model and
     * redraw the display
     */
    protected class TextArtDocumentListener implements DocumentListener
    {
        public void insertUpdate(DocumentEvent e)
        {
            // The whole model document is cleared and refilled from the edited text, whatever the
            // insert offset was. The object's attribute set is applied to all of it.
            DefaultStyledDocument doc = TextArtControls.this.textArtObj.getDocument();
            try
            {
                if (doc.getLength() > 0)
                {
                    doc.remove(0, doc.getLength());
                }
                String text = e.getDocument().getText(0, e.getDocument().getLength());
                doc.insertString(0, text, TextArtControls.this.textArtObj.getAttributeSet());
            }
            catch (Exception ex)
            {
                ErrorHandler.handleError(ex);
            }

            // Runs even if copying the text failed, so the object is still written, marked
            // modified and redrawn.
            handleUpdate(e);

        }

        public void removeUpdate(DocumentEvent e)
        {
            DefaultStyledDocument doc = TextArtControls.this.textArtObj.getDocument();
            try
            {
                // Removes the same offset and length as the edit. This assumes the model document
                // still matches the edited text, which insertUpdate keeps true by copying the full
                // text.
                doc.remove(e.getOffset(), e.getLength());
            }
            catch (Exception ex)
            {
                ErrorHandler.handleError(ex);
            }
            handleUpdate(e);
        }

        public void changedUpdate(DocumentEvent e)
        {
            // Attribute-only changes copy no text; the object is only rewritten and redrawn.
            handleUpdate(e);
        }

        /**
         * Uses Builder.mainDialog rather than the enclosing app field to mark the project dirty
         * and render.
         */
        private void handleUpdate(DocumentEvent e)
        {
            try
            {
                DefaultStyledDocument doc = TextArtControls.this.textArtObj.getDocument();
                TextArtControls.this.textArtObj.writeDocument(doc);

                TextArtControls.this.textArtObj.modified = true;
                TextArtControls.this.textArtObj.getParentComponent().redraw = true;
                Builder.mainDialog.setProjectDirty();
                Builder.mainDialog.getCanvas().render();
            }
            catch (Exception ex)
            {
                ErrorHandler.handleError(ex);
            }
        }
    }
    
    public class FormattedTextFieldFocusListener implements FocusListener
    {
        public void focusGained(final FocusEvent e)
        {
            // Deferred so the select-all runs after the field's own focus handling, which resets
            // the text and would otherwise drop the selection.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    ((JFormattedTextField) e.getSource()).selectAll();
                }
            });
        }
        
        public void focusLost(FocusEvent e)
        {
            JFormattedTextField jftf = (JFormattedTextField)e.getSource();
            try
            {
                // commitEdit throws ParseException when the text does not parse. The field's
                // handler is then skipped and the model keeps its previous value.
                jftf.commitEdit();
                if (jftf.equals(opacityField))
                {
                    logger.debug("Opacity field focus lost");
                    doOpacity();
                }
                else if (jftf.equals(fillOpacityField))
                {
                    logger.debug("Fill opacity field focus lost");
                    doFillOpacity();
                }
                else if (jftf.equals(strokeOpacityField))
                {
                    logger.debug("Stroke opacity field focus lost");
                    doStrokeOpacity();
                }
                else if (jftf.equals(strokeWidthField))
                {
                    logger.debug("Stroke width field focus lost");
                    doStrokeWidth();
                }
                else if (jftf.equals(bevelHeightField))
                {
                    logger.debug("Bevel height field focus lost");
                    doBevelHeight();
                }
                else if (jftf.equals(bevelSoftnessField))
                {
                    logger.debug("Bevel softness field focus lost");
                    doBevelSoftness();
                }
                else if (jftf.equals(shadowBlurField))
                {
                    logger.debug("Shadow blur field focus lost");
                    doShadowBlur();
                }
                else if (jftf.equals(shadowOpacityField))
                {
                    logger.debug("Shadow opacity field focus lost");
                    doShadowOpacity();
                }
                else if (jftf.equals(shapeWaveHeightField))
                {
                    logger.debug("Wave height field focus lost");
                    doShapeWaveHeight();
                }
                else if (jftf.equals(shapeArcAngleField))
                {
                    logger.debug("Arc angle field focus lost");
                    doShapeArcAngle();
                }
                else if (jftf.equals(shapeShearXField))
                {
                    logger.debug("Shear X field focus lost");
                    doShapeShearX();
                }
                else if (jftf.equals(shapeShearYField))
                {
                    logger.debug("Shear Y field focus lost");
                    doShapeShearY();
                }
            }
            catch (ParseException e1)
            {
                ;
            }
            logger.debug("Main frame requesting focus.");
            // Focus goes back to the main frame whether or not the commit succeeded.
            Builder.mainDialog.getFrame().requestFocus();
        }
    }
    
    public class RotationFieldFocusListener implements FocusListener
    {
        public void focusGained(final FocusEvent e)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    ((JFormattedTextField) e.getSource()).selectAll();
                }
            });
        }
        
        /**
         * Same commit-then-apply rule as the other formatted fields, but always calls doRotation.
         */
        public void focusLost(FocusEvent e)
        {
            JFormattedTextField jftf = (JFormattedTextField)e.getSource();
            try
            {
                jftf.commitEdit();
                logger.debug("Rotation field focus lost");
                doRotation();
            }
            catch (ParseException e1)
            {
                ;
            }
            logger.debug("Main frame requesting focus.");
            Builder.mainDialog.getFrame().requestFocus();
        }
    }

    /**
     * Tab sends focus to the main frame instead of the next field. The field's focusLost then
     * commits the value.
     */
    public class TabKeyHandler extends KeyAdapter
    {
        @Override
        public void keyPressed(KeyEvent pEvent)
        {
            // Only Tab is handled. Other keys reach the component unchanged.
            if (pEvent.getKeyCode() == KeyEvent.VK_TAB)
            {
                logger.debug("Tab key pressed");
                Builder.mainDialog.getFrame().requestFocus();
            }
        }
    }
    
    /*
     * **********************************************************************
     * Text Gallery
     ************************************************************************/

    protected class FontGallery extends GalleryPanel
    {
        public FontGallery(MainDialog pApp) throws Exception
        {
            // Each gallery places its panel in the CENTER of the contents area. The panel getter
            // runs during construction, so the controls it creates exist once the gallery is
            // built.
            super(pApp, "Font Options", false, "", new Dimension(0,0), "");

            this.contents.add(getFontPanel(), BorderLayout.CENTER);
        }
    }

    protected class FillGallery extends GalleryPanel
    {
        public FillGallery(MainDialog pApp) throws Exception
        {
            super(pApp, "Fill Options", false, "", new Dimension(0,0), "");

            this.contents.add(getFillPanel(), BorderLayout.CENTER);
        }
    }

    protected class StrokeGallery extends GalleryPanel
    {
        public StrokeGallery(MainDialog pApp) throws Exception
        {
            super(pApp, "Stroke Options", false, "", new Dimension(0,0), "");

            this.contents.add(getStrokePanel(), BorderLayout.CENTER);
        }
    }

    protected class BevelGallery extends GalleryPanel
    {
        public BevelGallery(MainDialog pApp)
        {
            super(pApp, "Bevel Options", false, "", new Dimension(0,0), "");

            this.contents.add(getBevelPanel(), BorderLayout.CENTER);
        }
    }

    protected class ShadowGallery extends GalleryPanel
    {
        public ShadowGallery(MainDialog pApp)
        {
            super(pApp, "Shadow Options", false, "", new Dimension(0,0), "");

            this.contents.add(getShadowPanel(), BorderLayout.CENTER);
        }
    }
    
    protected class ShapeGallery extends GalleryPanel
    {
        public ShapeGallery(MainDialog pApp) throws Exception
        {
            super(pApp, "Shape Options", false, "", new Dimension(0,0), "");

            this.contents.add(getShapePanel(), BorderLayout.CENTER);
        }
    }
    
    // -------------------------------------------------------------------------
    // FILL TYPE CELL RENDERER - renders fill type in a list of text options

    // -------------------------------------------------------------------------
    public class FillTypeCellRenderer extends DefaultListCellRenderer
    {
        public FillTypeCellRenderer()
        {
            super();
        }

        /**
         * Shows a readable name for each FILL_TYPE. Values that are not a FILL_TYPE, and fill
         * types with no case below, keep the default text from the base renderer.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            // call base class - we'll tweak the defaults
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // we only handle the defined type
            if (!(value instanceof TextArtObject.FILL_TYPE))
            {
                // not a fill type, return the defaults
                return label;
            }

            // based on fill type, set label
            switch ((TextArtObject.FILL_TYPE)value)
            {
                case SOLIDFILL:
                    label.setText("Solid Color");
                    break;
    
                case GRADIENTFILL:
                    label.setText("Gradient Color");
                    break;
    
                case IMAGEFILL:
                    label.setText("Image");
                    break;
    
                case TEXTUREFILL:
                    label.setText("Texture");
                    break;
            }

            return label;
        }
    }

    protected class MouseHoverListener extends MouseInputAdapter
    {
        @Override
        public void mouseEntered(MouseEvent e)
        {
            // Shows a hand cursor while the pointer is over the component.
            e.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            // Restores the default cursor on exit, so the hand never stays after the pointer
            // leaves.
            e.getComponent().setCursor(Cursor.getDefaultCursor());

        }
    }
}
