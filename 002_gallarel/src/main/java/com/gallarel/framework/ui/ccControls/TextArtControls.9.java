package com.gallarel.framework.ui.ccControls;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.StyleEditor;
import com.gallarel.model.PageObject;
import com.gallarel.model.TextArtObject;
import com.gallarel.ui.undo.Undo_ObjectsProperty;
import com.gallarel.util.Utility;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.painter.AbstractLayoutPainter;
import org.jdesktop.swingx.painter.ImagePainter;

/**
    The Object Property Panel for Text Art Object
 **/

public class TextArtControls extends JPanel implements ccControlsInterface, ActionListener, ListSelectionListener {
    // reference to main application
    protected MainDialog app;

    // text area is used for viewing text and selecting text
    protected JTextArea textArea;

    // list of selected Text Art Object
    protected List<PageObject> textArtObjects;

    // Fill Options
    protected DocumentListener textArtDocumentListener; // used to listen for Text Art Text changes
    protected JFormattedTextField fillOpacityField;
    protected JComboBox fillTypeCombo;
    protected JSlider fillOpacitySlider;

    protected JLabel fillTypeLabel;
    protected JLabel fillOpacityLabel;

    protected JButton solidFillBtn;
    protected JButton gradientFillBtn;
    protected JButton imageFillBtn;     // Image Fill Type Selection Button
    protected JButton imageEditBtn;     // Image Fill Edit Sub-Panel Button

    protected ImagePainter imageFillPreviewPainter;

    protected JTable textureTable;
    protected Dimension previewPanelSize = new Dimension(40, 40);

    // Stroke
    protected JLabel strokeFillTypeLabel;
    protected JComboBox strokeFillTypeCombo;
    protected JLabel strokeOpacityLabel;
    protected JFormattedTextField strokeOpacityField;
    protected JSlider strokeOpacitySlider;
    protected JLabel strokeWidthLabel;
    protected JFormattedTextField strokeWidthField;
    protected JSlider strokeWidthSlider;

    // Bevel
    protected JLabel bevelShapeLabel;
    protected JComboBox bevelShapeCombo;
    protected JLabel bevelHeightLabel;
    protected JFormattedTextField bevelHeightField;
    protected JSlider bevelHeightSlider;
    protected JLabel bevelSoftnessLabel;
    protected JFormattedTextField bevelSoftnessField;
    protected JSlider bevelSoftnessSlider;

    protected JButton strokeSolidFillBtn;
    protected JButton strokeGradientFillBtn;
    protected JButton strokeNeonEdgeFillBtn;
    protected JButton strokeNeonCenterFillBtn;
    protected JButton strokeGlowFillBtn;

    // Shadow
    protected JLabel shadowOpacityLabel;
    protected JFormattedTextField shadowOpacityField;
    protected JSlider shadowOpacitySlider;
    protected JSpinner xOffsetSpin;
    protected JSpinner yOffsetSpin;
    protected JLabel shadowBlurLabel;
    protected JFormattedTextField shadowBlurField;
    protected JSlider shadowBlurSlider;
    protected JButton shadowFillBtn;

    // Shape
    protected JComboBox shapeTypeCombo;
    protected JLabel shapeArcAngleLabel;
    protected JFormattedTextField shapeArcAngleField;
    protected JSlider shapeArcAngleSlider;
    protected JButton shapeArcDownBtn;
    protected JLabel shapeShearXLabel;
    protected JFormattedTextField shapeShearXField;
    protected JSlider shapeShearXSlider;
    protected JLabel shapeShearYLabel;
    protected JFormattedTextField shapeShearYField;
    protected JSlider shapeShearYSlider;
    protected JLabel shapeWaveHeightLabel;
    protected JFormattedTextField shapeWaveHeightField;
    protected JSlider shapeWaveHeightSlider;

    protected MouseHoverListener mouseHoverListener;

    // 3D Options
    protected JSlider x3DOffset;
    protected JSlider y3DOffset;
    protected JButton threeDEdgeColorBtn;

    // injected
    @InjectedResource(key = "TextArtControls.labelColor")
    protected Color labelColor;
    @InjectedResource(key = "TextArtControls.labelFont")
    protected Font labelFont;

 

    protected JPanel getImageFillOptionsPanel() throws Exception {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.WHITE), "Image Options"), BorderFactory.createEmptyBorder(0, 5, 5, 5)));

        imageFillBtn = new JButton("<html><center>Change<br>Image</center></html>");
        // On Windows only the content-area fill is turned off. Elsewhere the button is made
        // non-opaque and its border is hidden, so the icon shows on the panel background.
        if (Utility.isWindowsOS()) {
            imageFillBtn.setContentAreaFilled(false);
        } else {
            imageFillBtn.setOpaque(false);
            imageFillBtn.setBorderPainted(false);
        }
        imageFillBtn.setIcon(Utility.injectIcon("CP_textArtImage"));
        imageFillBtn.setIconTextGap(2);
        imageFillBtn.setFont(labelFont);
        imageFillBtn.setForeground(labelColor);
        // Text sits above the icon, centered, with a 2-pixel gap.
        imageFillBtn.setVerticalTextPosition(SwingConstants.TOP);
        imageFillBtn.setHorizontalTextPosition(SwingConstants.CENTER);
        imageFillBtn.setMargin(app.getLookAndFeel().getButtonInsets());
        imageFillBtn.setFocusPainted(false);
        imageFillBtn.addActionListener(this);
        imageFillBtn.addMouseListener(mouseHoverListener);
        GridBagConstraints gbc = new GridBagConstraints();
        // Spans two rows so the button stands beside both the "Current Image" label and the
        // preview below it.
        gbc.gridheight = 2;
        panel.add(imageFillBtn, gbc);

        // created but not added to the panel
        imageEditBtn = new JButton("<html><center>Position</center></html>");

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 1;
        JLabel label = new JLabel("Current Image");
        label.setFont(labelFont);
        label.setForeground(labelColor);
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.insets = new Insets(0, 35, 0, 0);
        panel.add(label, gbc);

        JXPanel previewPanel = new JXPanel();
        previewPanel.setOpaque(false);
        imageFillPreviewPainter = new ImagePainter();
        // The image is drawn from the top of the 80x80 area rather than centered vertically.
        imageFillPreviewPainter.setVerticalAlignment(AbstractLayoutPainter.VerticalAlignment.TOP);
        // Twice the base preview size: 40x40 gives 80x80. Preferred, minimum and maximum are all
        // set to it, so GridBagLayout keeps it fixed.
        Dimension previewSize = new Dimension(previewPanelSize.width * 2, previewPanelSize.height * 2);
        previewPanel.setBackgroundPainter(imageFillPreviewPainter);
        previewPanel.setPreferredSize(previewSize);
        previewPanel.setMaximumSize(previewSize);
        previewPanel.setMinimumSize(previewSize);
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 1;
        // Same 35-pixel left inset as the label above, so the two line up in column 1.
        gbc.insets = new Insets(0, 35, 0, 0);
        panel.add(previewPanel, gbc);

        return panel;
    }


    protected JPanel getTextureFillOptionsPanel() throws Exception {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.WHITE), "Texture Options"), BorderFactory.createEmptyBorder(0, 5, 5, 5)));

        Vector<Vector> rowData;
        Vector<String> columnNames;
        ImageIcon metalIcon = Utility.injectIcon("CP_textArtMetalIcon");
        ImageIcon causticsIcon = Utility.injectIcon("CP_textArtCausticsIcon");
        ImageIcon cellularIcon = Utility.injectIcon("CP_textArtCellularIcon");
        ImageIcon checkIcon = Utility.injectIcon("CP_textArtCheckIcon");
        ImageIcon fbmIcon = Utility.injectIcon("CP_textArtFBMIcon");
        ImageIcon plasmaIcon = Utility.injectIcon("CP_textArtPlasmaIcon");
        ImageIcon scratchIcon = Utility.injectIcon("CP_textArtScratchIcon");
        ImageIcon textureIcon = Utility.injectIcon("CP_textArtTextureIcon");
        ImageIcon woodIcon = Utility.injectIcon("CP_textArtWoodIcon");

        Vector<ImageIcon> row1 = new Vector<>();
        row1.add(metalIcon);
        row1.add(causticsIcon);
        row1.add(cellularIcon);
        Vector<ImageIcon> row2 = new Vector<>();
        row2.add(checkIcon);
        row2.add(fbmIcon);
        row2.add(plasmaIcon);
        Vector<ImageIcon> row3 = new Vector<>();
        row3.add(textureIcon);
        row3.add(scratchIcon);
        row3.add(woodIcon);
        rowData = new Vector<>();
        rowData.add(row1);
        rowData.add(row2);
        rowData.add(row3);
        columnNames = new Vector<>();
        // One empty header name per column; the column count comes from the length of the first
        // row.
        for (int i=0; i<row1.size(); i++) {
            columnNames.add("");
        }

        textureTable = new JTable(rowData, columnNames) {
            @Override
            public Class<?> getColumnClass(int column) {
                return ImageIcon.class;
            }

            @Override
            public boolean isCellEditable(int rowIndex, int vColIndex) {
                return false;
            }
        };
        textureTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Together with SINGLE_SELECTION, this makes one cell the unit of selection rather than a
        // whole row.
        textureTable.setCellSelectionEnabled(true);
        // Row height and column width are taken from the metal icon, so all nine texture icons are
        // expected to share its size.
        textureTable.setRowHeight(metalIcon.getIconHeight());
        textureTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        for (int i=0; i<row1.size(); i++) {
            textureTable.getColumnModel().getColumn(i).setPreferredWidth(metalIcon.getIconWidth());
        }

        textureTable.setDefaultRenderer(ImageIcon.class, new DefaultTableCellRenderer() {
            Border selected = BorderFactory.createLineBorder(Color.WHITE);
            Border deselected = BorderFactory.createEmptyBorder();

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (value instanceof ImageIcon) {
                    label.setHorizontalAlignment(JLabel.CENTER);
                    label.setIcon((ImageIcon) value);
                    // The superclass has set the text from the value's toString; clearing it
                    // leaves only the icon.
                    label.setText(null);
                    // A white line marks the selected texture. The empty border keeps unselected
                    // cells from showing the default focus or selection border.
                    label.setBorder(isSelected ? selected : deselected);
                    String tooltip = "";
                    // Every one of the nine cells maps to a filter here. If the grid grows beyond
                    // 3x3 without updating getTextureFilter, this switch gets null and throws a
                    // NullPointerException.
                    TextArtObject.TEXTURE_FILTER filter = getTextureFilter(row, column);
                    switch (filter) {
                        case BRUSHEDMETALFILTER:
                            tooltip = "Brushed Metal Texture";
                            break;
                        case CAUSTICSFILTER:
                            tooltip = "Water Texture";
                            break;
                        case CELLULARFILTER:
                            tooltip = "Cellular Texture";
                            break;
                        case CHECKFILTER:
                            tooltip = "Checks Texture";
                            break;
                        case FBMFILTER:
                            tooltip = "Fire Texture";
                            break;
                        case PLASMAFILTER:
                            tooltip = "Plasma Texture";
                            break;
                        case TEXTUREFILTER:
                            tooltip = "Marble Texture";
                            break;
                        case SCRATCHFILTER:
                            tooltip = "Scratch Texture";
                            break;
                        case WOODFILTER:
                            tooltip = "Wood Texture";
                            break;
                    }
                    label.setToolTipText(tooltip);
                }
                return label;
            }
        });
        // Cell selection uses two models: moving within the same row changes only the column
        // selection, and moving within the same column changes only the row selection. Listening
        // to both reports every cell change.
        textureTable.getSelectionModel().addListSelectionListener(this);
        textureTable.getColumnModel().getSelectionModel().addListSelectionListener(this);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        // BOTH fill lets the table take the whole cell it is given.
        panel.add(textureTable, gbc);

        return panel;
    }


    /**
     * Inverse of getTextureFilter: selects the cell that holds the given filter. A null filter
     * throws a NullPointerException at the switch.
     */
    protected void setSelectedFilter(TextArtObject.TEXTURE_FILTER filter) {
        switch (filter) {
            case BRUSHEDMETALFILTER:
                    // With toggle and extend both false, changeSelection replaces any selection
                    // with this one cell. It also fires the selection listeners registered in
                    // getTextureFillOptionsPanel, including this class.
                    textureTable.changeSelection(0, 0, false, false);
                    break;
            case CAUSTICSFILTER:
                    textureTable.changeSelection(0, 1, false, false);
                    break;
            case CELLULARFILTER:
                    textureTable.changeSelection(0, 2, false, false);
                    break;
            case CHECKFILTER:
                    textureTable.changeSelection(1, 0, false, false);
                    break;
            case FBMFILTER:
                    textureTable.changeSelection(1, 1, false, false);
                    break;
            case PLASMAFILTER:
                    textureTable.changeSelection(1, 2, false, false);
                    break;
            case TEXTUREFILTER:
                    textureTable.changeSelection(2, 0, false, false);
                    break;
            case SCRATCHFILTER:
                    textureTable.changeSelection(2, 1, false, false);
                    break;
            case WOODFILTER:
                    textureTable.changeSelection(2, 2, false, false);
                    break;
        }
    }


    /**
     * Maps a cell of the 3x3 texture grid to its filter. It must match the row vectors built in
     * getTextureFillOptionsPanel and the cases in setSelectedFilter. Any cell outside rows 0-2 or
     * columns 0-2 returns null.
     */
    protected TextArtObject.TEXTURE_FILTER getTextureFilter(int row, int column) {
        TextArtObject.TEXTURE_FILTER filter = null;
        if ((row == 0) && (column == 0)) {
            filter = TextArtObject.TEXTURE_FILTER.BRUSHEDMETALFILTER;
        } else if ((row == 0) && (column == 1)) {
            filter = TextArtObject.TEXTURE_FILTER.CAUSTICSFILTER;
        } else if ((row == 0) && (column == 2)) {
            filter = TextArtObject.TEXTURE_FILTER.CELLULARFILTER;
        } else if ((row == 1) && (column == 0)) {
            filter = TextArtObject.TEXTURE_FILTER.CHECKFILTER;
        } else if ((row == 1) && (column == 1)) {
            filter = TextArtObject.TEXTURE_FILTER.FBMFILTER;
        } else if ((row == 1) && (column == 2)) {
            filter = TextArtObject.TEXTURE_FILTER.PLASMAFILTER;
        } else if ((row == 2) && (column == 0)) {
            filter = TextArtObject.TEXTURE_FILTER.TEXTUREFILTER;
        } else if ((row == 2) && (column == 1)) {
            filter = TextArtObject.TEXTURE_FILTER.SCRATCHFILTER;
        } else if ((row == 2) && (column == 2)) {
            filter = TextArtObject.TEXTURE_FILTER.WOODFILTER;
        }
        return filter;
    }


    /**
     * Needs both getImageFillOptionsPanel and getTextureFillOptionsPanel to have run first,
     * because it touches imageFillBtn, imageEditBtn and textureTable.
     */
    protected void enableFillOptions(boolean enable) {
        fillTypeCombo.setEnabled(enable);
        fillOpacitySlider.setEnabled(enable);
        fillOpacityField.setEnabled(enable);
        fillTypeLabel.setEnabled(enable);
        fillOpacityLabel.setEnabled(enable);

        solidFillBtn.setEnabled(enable);
        gradientFillBtn.setEnabled(enable);
        imageFillBtn.setEnabled(enable);
        // Enabled along with the rest even though it is never added to a panel.
        imageEditBtn.setEnabled(enable);

        textureTable.setEnabled(enable);

        // create undo action
        if (!StyleEditor.INSTANCE.isProcessingEvent()) {
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects) {
                if (undo == null) {
                    // The first object creates the undo edit and later ones are added to it. The
                    // recorded old value is !enable, which assumes every object held the opposite
                    // value before.
                    undo = new Undo_ObjectsProperty(currObj, "Enable Fill", "fillEnabled", !enable);
                } else {
                    undo.addElement(currObj, !enable);
                }
                currObj.setPropertyValueBoolean("fillEnabled", enable);
                // Marks the object's component for redraw so the single render after the loop
                // picks up the change.
                currObj.getParentComponent().redraw = true;
            }
            // With an empty selection no edit is posted, but the canvas still renders and the
            // project is still marked dirty.
            if (undo != null) {
                Builder.mainDialog.getUndo().postEdit(undo);
            }
            Builder.mainDialog.getCanvas().render();
            Builder.mainDialog.setProjectDirty();
        }
    }


    /**
     * Same pattern as enableFillOptions, for the stroke widgets and the "strokeEnabled" property.
     */
    protected void enableStrokeOptions(boolean enable) {
        strokeFillTypeCombo.setEnabled(enable);
        strokeOpacitySlider.setEnabled(enable);
        strokeOpacityField.setEnabled(enable);
        strokeFillTypeLabel.setEnabled(enable);
        strokeOpacityLabel.setEnabled(enable);
        strokeWidthLabel.setEnabled(enable);
        strokeWidthField.setEnabled(enable);
        strokeWidthSlider.setEnabled(enable);

        strokeSolidFillBtn.setEnabled(enable);
        strokeGradientFillBtn.setEnabled(enable);
        strokeNeonEdgeFillBtn.setEnabled(enable);
        strokeNeonCenterFillBtn.setEnabled(enable);
        strokeGlowFillBtn.setEnabled(enable);

        // create undo action
        if (!StyleEditor.INSTANCE.isProcessingEvent()) {
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects) {
                if (undo == null) {
                    undo = new Undo_ObjectsProperty(currObj, "Enable Stroke", "strokeEnabled", !enable);
                } else {
                    undo.addElement(currObj, !enable);
                }
                currObj.setPropertyValueBoolean("strokeEnabled", enable);
                currObj.getParentComponent().redraw = true;
            }
            if (undo != null) {
                Builder.mainDialog.getUndo().postEdit(undo);
            }
            Builder.mainDialog.getCanvas().render();
            Builder.mainDialog.setProjectDirty();
        }
    }


    /**
     * Same pattern as enableFillOptions, for the bevel widgets and the "bevelEnabled" property.
     */
    protected void enableBevelOptions(boolean enable) {
        bevelShapeCombo.setEnabled(enable);
        bevelShapeLabel.setEnabled(enable);
        bevelHeightField.setEnabled(enable);
        bevelHeightLabel.setEnabled(enable);
        bevelHeightSlider.setEnabled(enable);
        bevelSoftnessLabel.setEnabled(enable);
        bevelSoftnessField.setEnabled(enable);
        bevelSoftnessSlider.setEnabled(enable);
        
        // create undo action
        if (!StyleEditor.INSTANCE.isProcessingEvent()) {
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects) {
                if (undo == null) {
                    undo = new Undo_ObjectsProperty(currObj, "Enable Bevel", "bevelEnabled", !enable);
                } else {
                    undo.addElement(currObj, !enable);
                }
                currObj.setPropertyValueBoolean("bevelEnabled", enable);
                currObj.getParentComponent().redraw = true;
            }
            if (undo != null) {
                Builder.mainDialog.getUndo().postEdit(undo);
            }
            Builder.mainDialog.getCanvas().render();
            Builder.mainDialog.setProjectDirty();
        }
    }


    /**
     * Same pattern as enableFillOptions, for the shadow widgets. The property key here is
     * "shadow", not "shadowEnabled".
     */
    protected void enableShadowOptions(boolean enable) {
        shadowOpacityLabel.setEnabled(enable);
        shadowOpacityField.setEnabled(enable);
        shadowOpacitySlider.setEnabled(enable);
        xOffsetSpin.setEnabled(enable);
        yOffsetSpin.setEnabled(enable);
        shadowBlurLabel.setEnabled(enable);
        shadowBlurField.setEnabled(enable);
        shadowBlurSlider.setEnabled(enable);
        shadowFillBtn.setEnabled(enable);

        // create undo action
        if (!StyleEditor.INSTANCE.isProcessingEvent()) {
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects) {
                if (undo == null) {
                    undo = new Undo_ObjectsProperty(currObj, "Enable Shadow", "shadow", !enable);
                } else {
                    undo.addElement(currObj, !enable);
                }
                currObj.setPropertyValueBoolean("shadow", enable);
                currObj.getParentComponent().redraw = true;
            }
            if (undo != null) {
                Builder.mainDialog.getUndo().postEdit(undo);
            }
            Builder.mainDialog.getCanvas().render();
            Builder.mainDialog.setProjectDirty();
        }
    }


    /**
     * Sets only the widget state, so it can be called without touching the objects or posting an
     * undo edit.
     */
    protected void setShapeOptionsState(boolean state) {
        shapeTypeCombo.setEnabled(state);
        shapeArcAngleLabel.setEnabled(state);
        shapeArcAngleField.setEnabled(state);
        shapeArcAngleSlider.setEnabled(state);
        shapeArcDownBtn.setEnabled(state);
        shapeShearXLabel.setEnabled(state);
        shapeShearXField.setEnabled(state);
        shapeShearXSlider.setEnabled(state);
        shapeShearYLabel.setEnabled(state);
        shapeShearYField.setEnabled(state);
        shapeShearYSlider.setEnabled(state);
        shapeWaveHeightLabel.setEnabled(state);
        shapeWaveHeightField.setEnabled(state);
        shapeWaveHeightSlider.setEnabled(state);
    }


    /**
     * Widget state goes through setShapeOptionsState; the model change and undo follow the same
     * pattern as the other enable methods.
     */
    protected void enableShapeOptions(boolean enable) {
        setShapeOptionsState(enable);

        // create undo action
        if (!StyleEditor.INSTANCE.isProcessingEvent()) {
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects) {
                if (undo == null) {
                    undo = new Undo_ObjectsProperty(currObj, "Enable Shape", "shapeEnabled", !enable);
                } else {
                    undo.addElement(currObj, !enable);
                }
                currObj.setPropertyValueBoolean("shapeEnabled", enable);
                currObj.getParentComponent().redraw = true;
            }
            if (undo != null) {
                Builder.mainDialog.getUndo().postEdit(undo);
            }
            Builder.mainDialog.getCanvas().render();
            Builder.mainDialog.setProjectDirty();
        }
    }



    /**
     * Same pattern as enableFillOptions, for the 3D widgets and the "threeDEnabled" property.
     */
    protected void enable3DOptions(boolean enable) {
        x3DOffset.setEnabled(enable);
        y3DOffset.setEnabled(enable);
        threeDEdgeColorBtn.setEnabled(enable);


        // create undo action
        if (!StyleEditor.INSTANCE.isProcessingEvent()) {
            Undo_ObjectsProperty undo = null;
            for (PageObject currObj : textArtObjects) {
                if (undo == null) {
                    undo = new Undo_ObjectsProperty(currObj, "Enable 3D", "threeDEnabled", !enable);
                } else {
                    undo.addElement(currObj, !enable);
                }
                currObj.setPropertyValueBoolean("threeDEnabled", enable);
                currObj.getParentComponent().redraw = true;
            }
            if (undo != null) {
                Builder.mainDialog.getUndo().postEdit(undo);
            }
            Builder.mainDialog.getCanvas().render();
            Builder.mainDialog.setProjectDirty();
        }
    }


    /**
     * Pairs with enableTextListener. Text set on the area between the two calls is not reported to
     * textArtDocumentListener.
     */
    protected void disableTextListener() {
        textArea.getDocument().removeDocumentListener(textArtDocumentListener);
    }


    protected void enableTextListener() {
        // The document keeps every listener added. Calling this twice without disableTextListener
        // in between registers the listener twice, and each edit is then reported twice.
        textArea.getDocument().addDocumentListener(textArtDocumentListener);
    }


    // Sets a single object to be edited
    public void setEditObject(PageObject object) {
        // save the object to be edited
        java.util.List<PageObject> list = new ArrayList<>();
        list.add(object);
        setEditObjects(list);
    }
}
