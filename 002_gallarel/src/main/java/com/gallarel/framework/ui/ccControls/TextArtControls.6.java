package com.gallarel.framework.ui.ccControls;

import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.StyleEditor;
import com.gallarel.framework.ui.SRWindowsSlider;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;
import org.jdesktop.fuse.InjectedResource;

/**
 * Panel for text-art bevel and wave settings. Every slider edit applies to all objects in
 * textArtObjects at once and posts one undo edit per slider release.
 */
public class TextArtControls extends javax.swing.JPanel implements ccControlsInterface, ActionListener, ListSelectionListener
{
    /**
     * Must be non-null before either panel builder runs, because both call app.getLookAndFeel().
     */
    protected MainDialog app;

    /**
     * Must be non-null when a slider is released, or the for-each loops throw. Each element also
     * needs a non-null parent component.
     */
    protected List<PageObject> textArtObjects;

    // Bevel controls
    protected JCheckBox enableBevelCheck;
    protected JLabel bevelShapeLabel;
    protected JComboBox bevelShapeCombo;
    protected JLabel bevelHeightLabel;
    protected JFormattedTextField bevelHeightField;
    protected JSlider bevelHeightSlider;
    protected JLabel bevelSoftnessLabel;
    protected JFormattedTextField bevelSoftnessField;
    protected JSlider bevelSoftnessSlider;

    protected JLabel shapeWaveHeightLabel;
    protected JFormattedTextField shapeWaveHeightField;
    protected JSlider shapeWaveHeightSlider;

    /**
     * Read while the panels are built, so it must be injected before getShapeWaveOptionsPanel or
     * getBevelPanel is called.
     */
    @InjectedResource(key = "TextArtControls.labelColor")
    protected Color labelColor;

    @InjectedResource(key = "TextArtControls.labelFont")
    protected Font labelFont;

    public class TabKeyHandler extends KeyAdapter
    {
        public void keyPressed(KeyEvent pEvent)
        {
            // Key code 9 is KeyEvent.VK_TAB. Tab moves focus to the main frame instead of staying
            // in the field.
            if (pEvent.getKeyCode() == 9)
            {
                logger.debug("Tab key pressed");
                Builder.mainDialog.getFrame().requestFocus();
            }
        }
    }

    /**
     * Builds the wave height label, field and slider. The slider spans -100 to 100 and writes the
     * int property "shapeWaveHeight".
     */
    protected JPanel getShapeWaveOptionsPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);

        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.WHITE), "Wave Options"),
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));

        shapeWaveHeightLabel = new JLabel("Wave Height");
        shapeWaveHeightLabel.setFont(labelFont);
        shapeWaveHeightLabel.setForeground(labelColor);
        NumberFormat numberFormat = NumberFormat.getIntegerInstance();
        // Values in the slider ranges here need at most three integer digits, plus a sign.
        numberFormat.setMaximumIntegerDigits(3);
        shapeWaveHeightField = new JFormattedTextField(numberFormat);
        shapeWaveHeightField.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(labelColor, 1),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        shapeWaveHeightField.setHorizontalAlignment(SwingConstants.CENTER);
        // The field shows "-100" while its preferred size is measured, so the fixed width fits a
        // signed value. The real value is set afterwards.
        shapeWaveHeightField.setValue(new Integer(-100));
        shapeWaveHeightField.setFont(labelFont);
        shapeWaveHeightField.setForeground(labelColor);
        shapeWaveHeightField.addFocusListener(new FormattedTextFieldFocusListener());
        shapeWaveHeightField.addKeyListener(new TabKeyHandler());
        Dimension dim = shapeWaveHeightField.getPreferredSize();
        shapeWaveHeightField.setPreferredSize(dim);
        shapeWaveHeightField.setMaximumSize(dim);
        shapeWaveHeightField.setMinimumSize(dim);
        // Must come after the size is fixed; moving it earlier would size the field for "100" and
        // clip negative values.
        shapeWaveHeightField.setValue(new Integer(100));
        shapeWaveHeightField.addActionListener(this);

        Box waveHeightBox = Box.createHorizontalBox();
        waveHeightBox.add(shapeWaveHeightLabel);
        waveHeightBox.add(Box.createHorizontalGlue());
        waveHeightBox.add(Box.createHorizontalStrut(42));
        waveHeightBox.add(shapeWaveHeightField);

        int gridy = 0;

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = gridy;
        gbc.anchor = GridBagConstraints.NORTHEAST;
        panel.add(waveHeightBox, gbc);

        shapeWaveHeightSlider = Utility.isWindowsOS() ? new SRWindowsSlider() : new JSlider();
        shapeWaveHeightSlider.setOpaque(false);
        // Only the minimum is set, so the maximum stays at JSlider's default of 100. Ticks fall at
        // -100, -50, 0, 50 and 100.
        shapeWaveHeightSlider.setMinimum(-100);
        shapeWaveHeightSlider.setMajorTickSpacing(50);
        shapeWaveHeightSlider.setMinorTickSpacing(10);
        shapeWaveHeightSlider.setSnapToTicks(false);
        shapeWaveHeightSlider.setPaintLabels(true);
        shapeWaveHeightSlider.setPaintTicks(true);
        shapeWaveHeightSlider.setFocusable(false);
        // The label step passed here matches the major tick spacing of 50.
        app.getLookAndFeel().setJSliderLabels(shapeWaveHeightSlider, labelFont, 50);

        shapeWaveHeightSlider.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                // While StyleEditor reports it is processing an event, nothing happens, not even
                // the field text update.
                if (!StyleEditor.INSTANCE.isProcessingEvent())
                {
                    JSlider slider = (JSlider)e.getSource();
                    int waveHeight = slider.getValue();
                    // The field follows the slider on every change, including mid-drag.
                    shapeWaveHeightField.setText(String.valueOf(waveHeight));

                    // Objects change only once the drag ends, so one drag gives one undo edit
                    // rather than one per step.
                    if (!slider.getValueIsAdjusting())
                    {
                        // One undo edit covers all objects. The first object creates it and the
                        // rest are added, each with its value read before the overwrite below.
                        Undo_ObjectsProperty undo = null;
                        for (PageObject currObj : textArtObjects)
                        {
                            int val = currObj.getPropertyValueInt("shapeWaveHeight");

                            if (undo == null)
                            {
                                undo = new Undo_ObjectsProperty(currObj,
                                        "Wave Height",
                                        "shapeWaveHeight",
                                        val);
                            }
                            else
                            {
                                undo.addElement(currObj, val);
                            }

                            currObj.setPropertyValueInt("shapeWaveHeight", waveHeight);
                            currObj.getParentComponent().redraw = true;
                        }
                        // With an empty object list there is no undo edit, no render and no dirty
                        // flag.
                        if (undo != null)
                        {
                            Builder.mainDialog.getUndo().postEdit(undo);
                            Builder.mainDialog.getCanvas().render();
                            Builder.mainDialog.setProjectDirty();
                        }
                    }
                }
            }
        });

        gbc = new GridBagConstraints();
        gbc.gridy = ++gridy;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weighty = 1.0;
        // The 10-pixel bottom inset keeps the painted labels clear of the panel border.
        gbc.insets = new Insets(0, 0, 10, 0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(shapeWaveHeightSlider, gbc);

        return panel;
    }

    /**
     * Builds the bevel on/off check, shape combo, and height and softness sliders. Height writes
     * "bevelHeight" in -500 to 500 and softness writes "bevelSoftness" in 0 to 100.
     */
    protected JPanel getBevelPanel()
    {
        JPanel bevelPanel = new JPanel();
        bevelPanel.setOpaque(false);
        bevelPanel.setLayout(new BoxLayout(bevelPanel, BoxLayout.Y_AXIS));
        bevelPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

        enableBevelCheck = new JCheckBox("Enable Bevel");
        // The listener is attached after this call, so enableBevelOptions is not run for the
        // initial state.
        enableBevelCheck.setSelected(false);
        enableBevelCheck.setForeground(labelColor);
        enableBevelCheck.setFont(labelFont);
        enableBevelCheck.setAlignmentX(LEFT_ALIGNMENT);
        enableBevelCheck.setOpaque(false);
        enableBevelCheck.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                if (e.getStateChange() == ItemEvent.SELECTED)
                {
                    enableBevelOptions(true);
                }
                else if (e.getStateChange() == ItemEvent.DESELECTED)
                {
                    enableBevelOptions(false);
                }
            }
        });

        bevelShapeLabel = new JLabel("Bevel Shape:");
        bevelShapeLabel.setFont(labelFont);
        bevelShapeLabel.setForeground(labelColor);
        // This array sets the order shown in the combo.
        bevelShapeCombo = new JComboBox(new TextArtObject.BEVEL_SHAPE[] { TextArtObject.BEVEL_SHAPE.NORMAL, TextArtObject.BEVEL_SHAPE.OUTER, TextArtObject.BEVEL_SHAPE.INNER, TextArtObject.BEVEL_SHAPE.PILLOW, TextArtObject.BEVEL_SHAPE.UP, TextArtObject.BEVEL_SHAPE.DOWN });
        bevelShapeCombo.setOpaque(false);
        bevelShapeCombo.setEditable(false);
        bevelShapeCombo.setFont(labelFont);
        bevelShapeCombo.setForeground(labelColor);
        bevelShapeCombo.addActionListener(this);
        bevelShapeCombo.setRenderer(new DefaultListCellRenderer()
        {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Values that are not BEVEL_SHAPE, such as null, keep the default renderer text.
                if (!(value instanceof TextArtObject.BEVEL_SHAPE))
                    return(label);

                // A constant without a case here keeps its toString text.
                switch ((TextArtObject.BEVEL_SHAPE)value)
                {
                    case NORMAL:    label.setText("Normal"); break;
                    case OUTER:     label.setText("Outer"); break;
                    case INNER:     label.setText("Inner"); break;
                    case PILLOW:    label.setText("Pillow"); break;
                    case UP:        label.setText("Up"); break;
                    case DOWN:      label.setText("Down"); break;
                }
                return(label);
            }
        });

        Box shapeBox = Box.createHorizontalBox();
        shapeBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        shapeBox.add(bevelShapeLabel);
        shapeBox.add(Box.createHorizontalStrut(5));
        shapeBox.add(bevelShapeCombo);

        bevelHeightLabel = new JLabel("Bevel Height");
        bevelHeightLabel.setForeground(labelColor);
        bevelHeightLabel.setFont(labelFont);
        NumberFormat numberFormat = NumberFormat.getIntegerInstance();
        numberFormat.setMaximumIntegerDigits(3);
        bevelHeightField = new JFormattedTextField(numberFormat);
        bevelHeightField.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(labelColor, 1),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        bevelHeightField.setHorizontalAlignment(SwingConstants.CENTER);
        // As with the wave field, "-100" is in place when the width is measured at the shared size
        // step below.
        bevelHeightField.setValue(new Integer(-100));
        bevelHeightField.setFont(labelFont);
        bevelHeightField.setForeground(labelColor);
        bevelHeightField.addFocusListener(new FormattedTextFieldFocusListener());
        bevelHeightField.addActionListener(this);
        bevelHeightField.addKeyListener(new TabKeyHandler());

        Box heightBox = Box.createHorizontalBox();
        heightBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        heightBox.add(Box.createHorizontalGlue());
        heightBox.add(bevelHeightLabel);
        heightBox.add(Box.createHorizontalStrut(42));
        heightBox.add(bevelHeightField);

        bevelHeightSlider = Utility.isWindowsVista() ? new SRWindowsSlider() : new JSlider();
        bevelHeightSlider.setOpaque(false);
        // The range must be widened before setValue. Otherwise the model clamps the default into 0
        // to 100 first.
        bevelHeightSlider.setMinimum(-500);
        bevelHeightSlider.setMaximum(500);
        // The cast drops any fractional part of the default.
        bevelHeightSlider.setValue((int)TextArtObject.DEFAULT_BEVEL_HEIGHT);
        bevelHeightSlider.setMajorTickSpacing(250);
        bevelHeightSlider.setMinorTickSpacing(50);
        bevelHeightSlider.setPaintLabels(true);
        bevelHeightSlider.setPaintTicks(true);
        bevelHeightSlider.setFocusable(false);
        bevelHeightSlider.setAlignmentX(Component.LEFT_ALIGNMENT);

        app.getLookAndFeel().setJSliderLabels(bevelHeightSlider, labelFont, 250);

        bevelHeightSlider.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                if (!StyleEditor.INSTANCE.isProcessingEvent())
                {
                    JSlider slider = (JSlider)e.getSource();
                    int bevelHeight = slider.getValue();
                    bevelHeightField.setText(String.valueOf(bevelHeight));

                    if (!slider.getValueIsAdjusting())
                    {
                        Undo_ObjectsProperty undo = null;
                        for (PageObject currObj : textArtObjects)
                        {
                            // An absent property is replaced by the default, so undo restores the
                            // default rather than whatever getPropertyValueDouble returned.
                            float val = (float)currObj.getPropertyValueDouble("bevelHeight");
                            if (currObj.getPropertyValue("bevelHeight") == null)
                            {
                                val = TextArtObject.DEFAULT_BEVEL_HEIGHT;
                            }

                            if (undo == null)
                            {
                                undo = new Undo_ObjectsProperty(currObj,
                                        "Bevel Height",
                                        "bevelHeight",
                                        Float.toString(val));
                            }
                            else
                            {
                                undo.addElement(currObj, Float.toString(val));
                            }

                            // The slider's int is stored as a double property.
                            currObj.setPropertyValueDouble("bevelHeight", bevelHeight);
                            currObj.getParentComponent().redraw = true;
                        }
                        if (undo != null)
                        {
                            Builder.mainDialog.getUndo().postEdit(undo);
                            Builder.mainDialog.getCanvas().render();
                            Builder.mainDialog.setProjectDirty();
                        }
                    }
                }
            }
        });

        bevelSoftnessLabel = new JLabel("Bevel Softness");
        bevelSoftnessLabel.setForeground(labelColor);
        bevelSoftnessLabel.setFont(labelFont);
        // Shares the NumberFormat instance of the height field, with the same three-digit limit.
        bevelSoftnessField = new JFormattedTextField(numberFormat);
        bevelSoftnessField.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(labelColor, 1),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        bevelSoftnessField.setHorizontalAlignment(SwingConstants.CENTER);
        bevelSoftnessField.setValue(new Integer(100));
        bevelSoftnessField.setFont(labelFont);
        bevelSoftnessField.setForeground(labelColor);
        bevelSoftnessField.addFocusListener(new FormattedTextFieldFocusListener());
        bevelSoftnessField.addActionListener(this);
        bevelSoftnessField.addKeyListener(new TabKeyHandler());

        // Ensure equal widths for numeric fields
        Dimension dim = bevelHeightField.getPreferredSize();
        bevelHeightField.setPreferredSize(dim);
        bevelHeightField.setMaximumSize(dim);
        bevelHeightField.setMinimumSize(dim);
        bevelSoftnessField.setPreferredSize(dim);
        bevelSoftnessField.setMaximumSize(dim);
        bevelSoftnessField.setMinimumSize(dim);

        Box softnessBox = Box.createHorizontalBox();
        softnessBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        softnessBox.add(Box.createHorizontalGlue());
        softnessBox.add(bevelSoftnessLabel);
        softnessBox.add(Box.createHorizontalStrut(40));
        softnessBox.add(bevelSoftnessField);

        bevelSoftnessSlider = Utility.isWindowsVista() ? new SRWindowsSlider() : new JSlider();
        bevelSoftnessSlider.setOpaque(false);
        // The range stays at JSlider's default 0 to 100, so 100 is the maximum. Labels fall every
        // 20.
        bevelSoftnessSlider.setValue(100);
        bevelSoftnessSlider.setMajorTickSpacing(20);
        bevelSoftnessSlider.setMinorTickSpacing(5);
        bevelSoftnessSlider.setPaintLabels(true);
        bevelSoftnessSlider.setPaintTicks(true);
        bevelSoftnessSlider.setFocusable(false);
        bevelSoftnessSlider.setAlignmentX(Component.LEFT_ALIGNMENT);

        app.getLookAndFeel().setJSliderLabels(bevelSoftnessSlider, labelFont, 20);

        bevelSoftnessSlider.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                if (!StyleEditor.INSTANCE.isProcessingEvent())
                {
                    JSlider slider = (JSlider)e.getSource();
                    int softness = slider.getValue();
                    bevelSoftnessField.setText(String.valueOf(softness));

                    if (!slider.getValueIsAdjusting())
                    {
                        Undo_ObjectsProperty undo = null;
                        for (PageObject currObj : textArtObjects)
                        {
                            // As with height, an absent property is recorded in the undo as the
                            // default softness.
                            float val = (float)currObj.getPropertyValueDouble("bevelSoftness");
                            if (currObj.getPropertyValue("bevelSoftness") == null)
                            {
                                val = TextArtObject.DEFAULT_BEVEL_SOFTNESS;
                            }

                            if (undo == null)
                            {
                                undo = new Undo_ObjectsProperty(currObj,
                                        "Bevel Softness",
                                        "bevelSoftness",
                                        Float.toString(val));
                            }
                            else
                            {
                                undo.addElement(currObj, Float.toString(val));
                            }

                            currObj.setPropertyValueDouble("bevelSoftness", softness);
                            currObj.getParentComponent().redraw = true;
                        }
                        if (undo != null)
                        {
                            Builder.mainDialog.getUndo().postEdit(undo);
                            Builder.mainDialog.getCanvas().render();
                            Builder.mainDialog.setProjectDirty();
                        }
                    }
                }
            }
        });

        bevelPanel.add(enableBevelCheck);
        bevelPanel.add(Box.createVerticalStrut(10));
        bevelPanel.add(shapeBox);
        bevelPanel.add(Box.createVerticalStrut(10));
        bevelPanel.add(heightBox);
        bevelPanel.add(bevelHeightSlider);
        bevelPanel.add(Box.createVerticalStrut(10));
        bevelPanel.add(softnessBox);
        bevelPanel.add(bevelSoftnessSlider);

        // The box panel is wrapped so it fills the width but stays at its preferred height, pinned
        // to the top. The extra vertical space goes to the empty part of the cell.
        JPanel p = new JPanel(new GridBagLayout());
        p.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        p.add(bevelPanel, gbc);

        return p;
    }
}
