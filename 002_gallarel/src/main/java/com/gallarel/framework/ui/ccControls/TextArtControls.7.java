package com.gallarel.framework.ui.ccControls;

import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.StyleEditor;
import com.gallarel.framework.ui.SRWindowsSlider;
import com.gallarel.model.PageObject;
import com.gallarel.model.TextArtObject;
import com.gallarel.ui.undo.Undo_ObjectsProperty;
import com.gallarel.util.Utility;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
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
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.swingx.painter.PainterIcon;
import org.jdesktop.swingx.painter.RectanglePainter;

public class TextArtControls extends JPanel implements ccControlsInterface, ActionListener, ListSelectionListener {
	protected MainDialog app;

	/**
	 * The objects every control writes to. Listeners iterate it directly, so it must not be null
	 * when they fire.
	 */
	protected List<PageObject> textArtObjects;

	protected Dimension previewPanelSize = new Dimension(40, 40);

	protected JCheckBox enableShadowCheck;

	protected JLabel shadowOpacityLabel;
	protected JFormattedTextField shadowOpacityField;
	protected JSlider shadowOpacitySlider;

	protected JSpinner xOffsetSpin;
	protected JSpinner yOffsetSpin;

	protected JLabel shadowBlurLabel;
	protected JFormattedTextField shadowBlurField;
	protected JSlider shadowBlurSlider;

	protected JButton shadowFillBtn;
	protected RectanglePainter shadowColorPreviewPainter;

	protected JCheckBox enableShapeCheck;

	protected JLabel shapeTypeLabel;
	protected JComboBox shapeTypeCombo;
	
	protected JPanel shapeTypeOptions;

	protected MouseHoverListener mouseHoverListener;

	@InjectedResource(key="TextArtControls.labelColor")
	protected Color labelColor;

	@InjectedResource(key="TextArtControls.labelFont")
	protected Font labelFont;

	public class TabKeyHandler extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent pEvent) {
			if( pEvent.getKeyCode() == KeyEvent.VK_TAB ) {
				logger.debug("Tab key pressed");
				// Tab moves focus to the main frame rather than to the next control.
				Builder.mainDialog.getFrame().requestFocus();
			}
		}
	}

	/**
	 * Builds the shadow controls, which cover the enable check, colour, offsets, blur and opacity.
	 * Each change is applied to every object in textArtObjects as one undoable edit. The app,
	 * mouseHoverListener and injected label resources must be set before calling.
	 */
	protected JPanel getShadowPanel() {
		JPanel shadowPanel = new JPanel();
		shadowPanel.setOpaque(false);
		shadowPanel.setLayout(new BoxLayout(shadowPanel, BoxLayout.Y_AXIS));
		shadowPanel.setBorder(BorderFactory.createEmptyBorder(0,5,5,5));

		enableShadowCheck = new JCheckBox("Enable Shadow");
		enableShadowCheck.setForeground(labelColor);
		enableShadowCheck.setFont(labelFont);
		enableShadowCheck.setAlignmentX(Component.LEFT_ALIGNMENT);
		enableShadowCheck.setOpaque(false);
		enableShadowCheck.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Selecting or clearing the check enables or disables the shadow options.
				if( e.getStateChange() == ItemEvent.SELECTED ) {
					enableShadowOptions(true);
				}
				else if( e.getStateChange() == ItemEvent.DESELECTED ) {
					enableShadowOptions(false);
				}
			}
		});

		shadowFillBtn = new JButton("Shadow Color");
		// On Windows only the content fill is turned off. Elsewhere the button is also made
		// transparent and its border hidden, leaving just the icon and text.
		if( Utility.isWindowsOS() ) {
			shadowFillBtn.setContentAreaFilled(false);
		}
		else {
			shadowFillBtn.setOpaque(false);
			shadowFillBtn.setBorderPainted(false);
		}
		shadowFillBtn.setIconTextGap(2);
		shadowFillBtn.setFont(labelFont);
		shadowFillBtn.setForeground(labelColor);
		// The label sits above the colour preview icon.
		shadowFillBtn.setVerticalTextPosition(SwingConstants.TOP);
		shadowFillBtn.setHorizontalTextPosition( SwingConstants.CENTER );
		shadowFillBtn.setMargin(app.getLookAndFeel().getButtonInsets());
		shadowFillBtn.setFocusPainted(false);
		shadowFillBtn.addActionListener(this);
		shadowFillBtn.addMouseListener(mouseHoverListener);

		// The colour preview starts with the default solid fill colour, rounded 12 by 12, with no
		// border.
		shadowColorPreviewPainter = new RectanglePainter(0, 0, 0, 0, 12, 12, true, TextArtObject.DEFAULT_SOLID_FILL_COLOR, 0.0f, null);
		PainterIcon painterIcon = new PainterIcon(previewPanelSize);
		painterIcon.setPainter(shadowColorPreviewPainter);
		shadowFillBtn.setIcon(painterIcon);

		JLabel xOffsetLbl = new JLabel("X offset:");
		xOffsetLbl.setFont(labelFont);
		xOffsetLbl.setForeground(labelColor);
        Box xOffsetTitle = Box.createHorizontalBox();
		xOffsetTitle.add(xOffsetLbl);

        // Offsets run from -25 to 25 in steps of 1. The spinner and its editor cannot take focus,
        // so values change only through the arrows.
        xOffsetSpin = new JSpinner( new SpinnerNumberModel(new Integer(0), new Integer(-25), new Integer(25), new Integer(1)) );
        xOffsetSpin.setOpaque(false);
        xOffsetSpin.setFocusable(false);
        xOffsetSpin.getEditor().setFocusable(false);
        xOffsetSpin.getEditor().setFont(labelFont);
        xOffsetSpin.getEditor().setForeground(labelColor);
        xOffsetSpin.addChangeListener( new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				// While StyleEditor.INSTANCE reports it is processing an event, spinner changes
				// are neither written to the objects nor recorded for undo.
				if( !StyleEditor.INSTANCE.isProcessingEvent() ) {
					Undo_ObjectsProperty undo = null;
					// The first object creates the undo edit and later ones join it, so a single
					// undo restores every selected object. Each old value is read before the new
					// one is set. With an empty list no edit is posted, but the project is still
					// marked dirty and rendered.
					for(PageObject currObj : textArtObjects) {
						String currentOffset = currObj.getPropertyValue("offsetx");
						if( undo == null ) {
							undo = new Undo_ObjectsProperty(currObj, "Shadow Offset", "offsetx", currentOffset);
						}
						else {
							undo.addElement(currObj, currentOffset);
						}

						// Every selected object gets the same spinner value.
						Integer val = (Integer)xOffsetSpin.getValue();
						currObj.setPropertyValueInt("offsetx", val);
						// Marks the owning component for redraw so the render below repaints it.
						currObj.getParentComponent().redraw = true;
					}

					if( undo != null ) {
						app.getUndo().postEdit(undo);
					}
					app.setProjectDirty();
					app.getCanvas().render();
				}
			}
		} );
        // Five pixels narrower than preferred. Making the maximum equal to the preferred size
        // stops the box layout from stretching the spinner.
        Dimension dim = xOffsetSpin.getPreferredSize();
        dim.width -= 5;
        xOffsetSpin.setPreferredSize(dim);
        xOffsetSpin.setMaximumSize(dim);

        Box xOffsetBox = Box.createHorizontalBox();
        xOffsetBox.add(xOffsetTitle);
        xOffsetBox.add(Box.createHorizontalStrut(2));
        xOffsetBox.add(xOffsetSpin);

		JLabel yOffsetLbl = new JLabel("Y offset:");
		yOffsetLbl.setFont(labelFont);
		yOffsetLbl.setForeground(labelColor);
        Box yOffsetTitle = Box.createHorizontalBox();
		yOffsetTitle.add(yOffsetLbl);

        yOffsetSpin = new JSpinner( new SpinnerNumberModel(new Integer(0), new Integer(-25), new Integer(25), new Integer(1)));
        yOffsetSpin.setOpaque(false);
        yOffsetSpin.setFocusable(false);
        yOffsetSpin.getEditor().setFocusable(false);
        yOffsetSpin.getEditor().setFont(labelFont);
        yOffsetSpin.getEditor().setForeground(labelColor);
        yOffsetSpin.addChangeListener( new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				if( !StyleEditor.INSTANCE.isProcessingEvent() ) {
					Undo_ObjectsProperty undo = null;
					for(PageObject currObj : textArtObjects) {
						String currentOffset = currObj.getPropertyValue("offsety");
						if( undo == null ) {
							undo = new Undo_ObjectsProperty(currObj, "Shadow Offset", "offsety", currentOffset);
						}
						else {
							undo.addElement(currObj, currentOffset);
						}

						Integer val = (Integer)yOffsetSpin.getValue();
						currObj.setPropertyValueInt("offsety", val);
						currObj.getParentComponent().redraw = true;
					}

					if( undo != null ) {
						app.getUndo().postEdit(undo);
					}
					app.setProjectDirty();
					app.getCanvas().render();
				}
			}
		} );
        dim = yOffsetSpin.getPreferredSize();
        dim.width -= 5;
        yOffsetSpin.setPreferredSize(dim);
        yOffsetSpin.setMaximumSize(dim);

        Box yOffsetBox = Box.createHorizontalBox();
        yOffsetBox.add(yOffsetTitle);
        yOffsetBox.add(Box.createHorizontalStrut(2));
        yOffsetBox.add(yOffsetSpin);

        Box offsetBox = Box.createVerticalBox();
        offsetBox.add(xOffsetBox);
        offsetBox.add(Box.createVerticalStrut(10));
        offsetBox.add(yOffsetBox);

        Box colorOffsetBox = Box.createHorizontalBox();
        colorOffsetBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        colorOffsetBox.add(Box.createHorizontalGlue());
        colorOffsetBox.add(shadowFillBtn);
        colorOffsetBox.add(Box.createHorizontalStrut(20));
        colorOffsetBox.add(offsetBox);
        colorOffsetBox.add(Box.createHorizontalGlue());

		shadowBlurLabel = new JLabel("Shadow Blur");
		shadowBlurLabel.setForeground(labelColor);
		shadowBlurLabel.setFont(labelFont);
		NumberFormat numberFormat = NumberFormat.getIntegerInstance();
		// Three digits cover the blur range of 0 to 50 and the opacity range of 0 to 100. Both
		// fields share this one format object.
		numberFormat.setMaximumIntegerDigits(3);
		shadowBlurField = new JFormattedTextField(numberFormat);
		shadowBlurField.setBorder( BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(labelColor, 1), BorderFactory.createEmptyBorder(2,2,2,2)));
		shadowBlurField.setHorizontalAlignment(JFormattedTextField.CENTER);
		shadowBlurField.setValue(TextArtObject.DEFAULT_SHADOW_BLUR);
		shadowBlurField.setFont(labelFont);
		shadowBlurField.setForeground(labelColor);
		shadowBlurField.addFocusListener( new FormattedTextFieldFocusListener() );
		shadowBlurField.addActionListener(this);
		shadowBlurField.addKeyListener(new TabKeyHandler());
		Box blurBox = Box.createHorizontalBox();
		blurBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		blurBox.add(Box.createHorizontalGlue());
		blurBox.add(shadowBlurLabel);
		blurBox.add(Box.createHorizontalStrut(45));
		blurBox.add(shadowBlurField);

		shadowBlurSlider = Utility.isWindowsVista() ? new SRWindowsSlider() : new JSlider();
		shadowBlurSlider.setOpaque(false);
		// The blur range is 0 to 50. The opacity slider keeps JSlider's default range of 0 to 100.
		shadowBlurSlider.setMaximum(50);
		shadowBlurSlider.setValue(TextArtObject.DEFAULT_SHADOW_BLUR);
		shadowBlurSlider.setMajorTickSpacing(10);
		shadowBlurSlider.setMinorTickSpacing(5);
		shadowBlurSlider.setPaintLabels(true);
		shadowBlurSlider.setPaintTicks(true);
		shadowBlurSlider.setFocusable(false);
		shadowBlurSlider.setAlignmentX(Component.LEFT_ALIGNMENT);

		app.getLookAndFeel().setJSliderLabels(shadowBlurSlider, labelFont, 10);

		// The blur never goes below 1, so the zero tick is shown as 1
		JLabel tick = (JLabel)shadowBlurSlider.getLabelTable().get(new Integer(0));
		// Relies on setJSliderLabels having filled the label table with an entry at 0; without
		// that entry this is a NullPointerException.
		tick.setText("1");
		shadowBlurSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if( !StyleEditor.INSTANCE.isProcessingEvent() ) {
					JSlider slider = (JSlider)e.getSource();
					int shadowBlur = slider.getValue();
					// JSlider's minimum defaults to 0 here, so a slider at 0 is stored and shown
					// as blur 1; blur written from the slider is never below 1.
					if( shadowBlur == 0 ) shadowBlur++;
					shadowBlurField.setText(String.valueOf(shadowBlur));
					// The field tracks every drag step, but the objects and undo are written only
					// once the drag ends, so one drag makes one undo entry.
					if(!slider.getValueIsAdjusting()) {
						Undo_ObjectsProperty undo = null;
						for(PageObject currObj : textArtObjects) {
							int val = currObj.getPropertyValueInt("blur");
							// A missing property is recorded for undo as the default blur, not as
							// whatever getPropertyValueInt returns for an absent value.
							if( currObj.getPropertyValue("blur") == null ) val = TextArtObject.DEFAULT_SHADOW_BLUR;
							if( undo == null ) {
								undo = new Undo_ObjectsProperty(currObj, "Shadow Blur", "blur", val);
							}
							else {
								undo.addElement(currObj, val);
							}

							currObj.setPropertyValueInt("blur", shadowBlur);
							currObj.getParentComponent().redraw = true;
						}

						if( undo != null ) {
							// Render and dirty-marking happen only when an edit was posted, so an
							// empty selection changes nothing.
							Builder.mainDialog.getUndo().postEdit(undo);
							Builder.mainDialog.getCanvas().render();
							Builder.mainDialog.setProjectDirty();
						}
					}
				}
			}
		});

		shadowOpacityLabel = new JLabel("Shadow Opacity");
		shadowOpacityLabel.setForeground(labelColor);
		shadowOpacityLabel.setFont(labelFont);
		// The default is on a 0 to 1.0 scale and the slider uses 0 to 100; for example, 0.5
		// becomes 50.
		int defaultOpacity = Math.round(100.0f * TextArtObject.DEFAULT_SHADOW_OPACITY);
		shadowOpacityField = new JFormattedTextField(numberFormat);
		shadowOpacityField.setBorder( BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(labelColor, 1), BorderFactory.createEmptyBorder(2,2,2,2)));
		shadowOpacityField.setHorizontalAlignment(JFormattedTextField.CENTER);
		// Set to 100 first so the preferred size is measured on the widest three-digit value. That
		// size is then fixed on both fields before the real default is set.
		shadowOpacityField.setValue(100);
		shadowOpacityField.setFont(labelFont);
		shadowOpacityField.setForeground(labelColor);
		shadowOpacityField.addFocusListener( new FormattedTextFieldFocusListener() );
		shadowOpacityField.addActionListener(this);
		shadowOpacityField.addKeyListener(new TabKeyHandler());
		dim = shadowOpacityField.getPreferredSize();
		shadowOpacityField.setPreferredSize(dim);
		shadowOpacityField.setMaximumSize(dim);
		shadowOpacityField.setMinimumSize(dim);
		shadowBlurField.setPreferredSize(dim);
		shadowBlurField.setMaximumSize(dim);
		shadowBlurField.setMinimumSize(dim);

		shadowOpacityField.setValue(defaultOpacity);
		Box opacityBox = Box.createHorizontalBox();
		opacityBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		opacityBox.add(Box.createHorizontalGlue());
		opacityBox.add(shadowOpacityLabel);
		opacityBox.add(Box.createHorizontalStrut(37));
		opacityBox.add(shadowOpacityField);

		shadowOpacitySlider = Utility.isWindowsVista() ? new SRWindowsSlider() : new JSlider();
		shadowOpacitySlider.setOpaque(false);
		shadowOpacitySlider.setValue(defaultOpacity);
		shadowOpacitySlider.setMajorTickSpacing(20);
		shadowOpacitySlider.setMinorTickSpacing(5);
		shadowOpacitySlider.setPaintLabels(true);
		shadowOpacitySlider.setPaintTicks(true);
		shadowOpacitySlider.setFocusable(false);
		shadowOpacitySlider.setAlignmentX(Component.LEFT_ALIGNMENT);
		app.getLookAndFeel().setJSliderLabels(shadowOpacitySlider, labelFont, 20);
		shadowOpacitySlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if( !StyleEditor.INSTANCE.isProcessingEvent() ) {
					JSlider slider = (JSlider)e.getSource();
					int shadowOpacity = slider.getValue();
					shadowOpacityField.setText(String.valueOf(shadowOpacity));
					if(!slider.getValueIsAdjusting()) {
						Undo_ObjectsProperty undo = null;
						for(PageObject currObj : textArtObjects) {
							float val = (float)currObj.getPropertyValueDouble("shadowopacity");
							// As with blur, a missing opacity is recorded as the default. The old
							// value is kept as a string on the 0 to 1.0 scale.
							if( currObj.getPropertyValue("shadowopacity") == null ) val = TextArtObject.DEFAULT_SHADOW_OPACITY;
							if( undo == null ) {
								undo = new Undo_ObjectsProperty(currObj, "Shadow Opacity", "shadowopacity", Float.toString(val));
							}
							else {
								undo.addElement(currObj, Float.toString(val));
							}
							// Convert value from 0-100 scale to 0-1.0
							float opacity = (float)((float)shadowOpacity / 100.0f);
							// For example, a slider value of 45 is stored as 0.45.
							currObj.setPropertyValueDouble("shadowopacity", opacity);
							currObj.getParentComponent().redraw = true;
						}

						if( undo != null ) {
							Builder.mainDialog.getUndo().postEdit(undo);
							Builder.mainDialog.getCanvas().render();
							Builder.mainDialog.setProjectDirty();
						}
					}
				}
			}
		});

		shadowPanel.add(enableShadowCheck);
		shadowPanel.add(Box.createVerticalStrut(10));
		shadowPanel.add(colorOffsetBox);
		shadowPanel.add(Box.createVerticalStrut(10));
		shadowPanel.add(blurBox);
		shadowPanel.add(shadowBlurSlider);
		shadowPanel.add(Box.createVerticalStrut(10));
		shadowPanel.add(opacityBox);
		shadowPanel.add(shadowOpacitySlider);

		// The wrapper pins the panel to the top and lets it fill the width, while the extra height
		// stays empty below it.
		JPanel wrapper = new JPanel(new GridBagLayout());
		wrapper.setOpaque(false);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.weighty = 1.0f;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0f;
		wrapper.add(shadowPanel, gbc);

		return wrapper;
	}

	/**
	 * Builds the shape controls: the enable check, a type combo and one option card per shape
	 * type. Exceptions from the option panel builders pass through.
	 */
	protected JPanel getShapePanel() throws Exception {
		JPanel shapePanel = new JPanel();
		shapePanel.setOpaque(false);
		shapePanel.setLayout(new BoxLayout(shapePanel, BoxLayout.Y_AXIS));
		shapePanel.setBorder(BorderFactory.createEmptyBorder(0,5,5,5));

		enableShapeCheck = new JCheckBox("Enable Shape");
		enableShapeCheck.setSelected(false);
		enableShapeCheck.setForeground(labelColor);
		enableShapeCheck.setFont(labelFont);
		enableShapeCheck.setAlignmentX(Component.LEFT_ALIGNMENT);
		enableShapeCheck.setOpaque(false);
		enableShapeCheck.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Selecting or clearing the check enables or disables the shape options.
				if( e.getStateChange() == ItemEvent.SELECTED ) {
					enableShapeOptions(true);
				}
				else if( e.getStateChange() == ItemEvent.DESELECTED ) {
					enableShapeOptions(false);
				}
			}
		});

		shapeTypeLabel = new JLabel("Shape Type:");
		shapeTypeLabel.setFont(labelFont);
		shapeTypeLabel.setForeground(labelColor);

		// Only these three shape types are offered, in this order.
		shapeTypeCombo = new JComboBox( new TextArtObject.SHAPE_TYPE[] { 
				TextArtObject.SHAPE_TYPE.ARC, TextArtObject.SHAPE_TYPE.SHEAR, TextArtObject.SHAPE_TYPE.WAVE } );
		shapeTypeCombo.setOpaque(false);
		shapeTypeCombo.setEditable(false);
		shapeTypeCombo.setFont(labelFont);
		shapeTypeCombo.setForeground(labelColor);
		shapeTypeCombo.addActionListener(this);
		shapeTypeCombo.setRenderer( new DefaultListCellRenderer() {
			ImageIcon arcIcon = Utility.injectIcon("CP_textArtArc");
			ImageIcon shearIcon = Utility.injectIcon("CP_textArtShear");
			ImageIcon waveIcon = Utility.injectIcon("CP_textArtWave");
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Anything other than a shape type, such as null with no selection, keeps the
				// default rendering.
				if( !(value instanceof TextArtObject.SHAPE_TYPE) ) return label;
				switch( (TextArtObject.SHAPE_TYPE)value ) {
				case ARC:
					label.setText("Arc");
					label.setIcon(arcIcon);
					break;
				case SHEAR:
					label.setText("Shear");
					label.setIcon(shearIcon);
					break;
				case WAVE:
					label.setText("Wave");
					label.setIcon(waveIcon);
					break;
				}
				return label;
			}
		});

		Box typeBox = Box.createHorizontalBox();
		typeBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		typeBox.add(shapeTypeLabel);
		typeBox.add(Box.createHorizontalStrut(5));
		typeBox.add(shapeTypeCombo);

		// Cards are keyed by the enum constant's name(), so code that switches cards must use the
		// same names.
		shapeTypeOptions = new JPanel( new CardLayout() );
		shapeTypeOptions.setOpaque(false);
		shapeTypeOptions.setAlignmentX(Component.LEFT_ALIGNMENT);

		shapeTypeOptions.add(getShapeArcOptionsPanel(), TextArtObject.SHAPE_TYPE.ARC.name());
		shapeTypeOptions.add(getShapeShearOptionsPanel(), TextArtObject.SHAPE_TYPE.SHEAR.name());
		shapeTypeOptions.add(getShapeWaveOptionsPanel(), TextArtObject.SHAPE_TYPE.WAVE.name());

		shapePanel.add(enableShapeCheck);
		shapePanel.add(Box.createVerticalStrut(10));
		shapePanel.add(typeBox);
		shapePanel.add(Box.createVerticalStrut(10));
		shapePanel.add(shapeTypeOptions);

		JPanel wrapper = new JPanel(new GridBagLayout());
		wrapper.setOpaque(false);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.weighty = 1.0f;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0f;
		wrapper.add(shapePanel, gbc);

		return wrapper;
	}

}
