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
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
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
import javax.swing.JButton;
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
import org.jdesktop.swingx.painter.PainterIcon;
import org.jdesktop.swingx.painter.RectanglePainter;

public class TextArtControls extends JPanel implements ccControlsInterface,
		ActionListener, ListSelectionListener {

	protected MainDialog app;
	protected List<PageObject> textArtObjects;

	/**
	 * One size serves as every preview icon's size and as the bounds of the gradient preview, so
	 * changing it resizes all four previews and reshapes the gradient.
	 */
	protected Dimension previewPanelSize = new Dimension(40, 40);

	// Stroke
	protected JCheckBox enableStrokeCheck;
	protected JLabel strokeFillTypeLabel;
	protected JComboBox strokeFillTypeCombo;
	protected JLabel strokeOpacityLabel;
	protected JFormattedTextField strokeOpacityField;
	protected JSlider strokeOpacitySlider;
	protected JButton strokeSolidFillBtn;
	protected JButton strokeGradientFillBtn;
	protected JButton strokeNeonEdgeFillBtn;
	protected JButton strokeNeonCenterFillBtn;
	protected RectanglePainter strokeSolidColorPreviewPainter;
	protected RectanglePainter strokeGradientPreviewPainter;
	protected RectanglePainter strokeNeonEdgePreviewPainter;
	protected RectanglePainter strokeNeonCenterPreviewPainter;
	protected JPanel strokeFillTypeOptions;
	protected JLabel strokeWidthLabel;
	protected JFormattedTextField strokeWidthField;
	protected JSlider strokeWidthSlider;

	protected MouseHoverListener mouseHoverListener;

	@InjectedResource(key = "TextArtControls.labelColor")
	protected Color labelColor;
	@InjectedResource(key = "TextArtControls.labelFont")
	protected Font labelFont;

	// Moves focus back to the main frame when Tab is pressed in a field
	public class TabKeyHandler extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent pEvent) {
			if (pEvent.getKeyCode() == KeyEvent.VK_TAB) {
				logger.debug("Tab key pressed");
				Builder.mainDialog.getFrame().requestFocus();
			}
		}
	}

	/**
	 * Builds the whole stroke section and assigns every stroke field on this panel, including the
	 * buttons and painters made by the four options panels it calls. It reads app, labelFont,
	 * labelColor and mouseHoverListener, so those must be set before it runs; app must not be
	 * null.
	 */
	protected JPanel getStrokePanel() throws Exception {
		JPanel strokePanel = new JPanel();
		strokePanel.setOpaque(false);
		strokePanel.setLayout(new BoxLayout(strokePanel, BoxLayout.Y_AXIS));
		strokePanel.setBorder(BorderFactory
				.createEmptyBorder(0, 5, 5, 5));

		enableStrokeCheck = new JCheckBox("Enable Stroke");
		// The box is new and the listener is added afterwards, so no item event fires here and
		// enableStrokeOptions is not called during construction.
		enableStrokeCheck.setSelected(false);
		enableStrokeCheck.setForeground(labelColor);
		enableStrokeCheck.setFont(labelFont);
		enableStrokeCheck.setAlignmentX(LEFT_ALIGNMENT);
		enableStrokeCheck.setOpaque(false);
		enableStrokeCheck.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				// Only SELECTED and DESELECTED toggle the options; any other state change is
				// ignored.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					enableStrokeOptions(true);
				} else if (e.getStateChange() == ItemEvent.DESELECTED) {
					enableStrokeOptions(false);
				}
			}
		});

		strokeFillTypeLabel = new JLabel("Stroke Style:");
		strokeFillTypeLabel.setFont(labelFont);
		strokeFillTypeLabel.setForeground(labelColor);

		strokeFillTypeCombo = new JComboBox(
				new TextArtObject.STROKE_FILL_TYPE[] {
						TextArtObject.STROKE_FILL_TYPE.SOLIDSTROKE,
						TextArtObject.STROKE_FILL_TYPE.GRADIENTSTROKE,
						TextArtObject.STROKE_FILL_TYPE.NEONSTROKE,
						TextArtObject.STROKE_FILL_TYPE.GLOWSTROKE });
		strokeFillTypeCombo.setOpaque(false);
		strokeFillTypeCombo.setEditable(false);
		strokeFillTypeCombo.setFont(labelFont);
		strokeFillTypeCombo.setForeground(labelColor);
		// This panel is the one action listener for the combo, both fields and all four colour
		// buttons, so its handler must tell them apart by source.
		strokeFillTypeCombo.addActionListener(this);
		strokeFillTypeCombo.setRenderer(new DefaultListCellRenderer() {

			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(
						list, value, index, isSelected, cellHasFocus);
				// Values that aren't fill types, such as null, keep the default renderer text.
				if (!(value instanceof TextArtObject.STROKE_FILL_TYPE))
					return label;

				// There is no default branch, so a fill type added later shows its plain enum text
				// until a case is added here.
				switch ((TextArtObject.STROKE_FILL_TYPE) value) {
				case SOLIDSTROKE:
					label.setText("Solid Color");
					break;
				case GRADIENTSTROKE:
					label.setText("Gradient Color");
					break;
				case NEONSTROKE:
					label.setText("Neon");
					break;
				case GLOWSTROKE:
					label.setText("Glow");
					break;
				}

				return label;
			}

		});

		Box typeBox = Box.createHorizontalBox();
		typeBox.setAlignmentX(LEFT_ALIGNMENT);
		typeBox.add(strokeFillTypeLabel);
		typeBox.add(Box.createHorizontalStrut(5));
		typeBox.add(strokeFillTypeCombo);

		strokeWidthLabel = new JLabel("Stroke Width");
		strokeWidthLabel.setForeground(labelColor);
		strokeWidthLabel.setFont(labelFont);

		NumberFormat numberFormat = NumberFormat.getIntegerInstance();
		// This one format instance is shared by the width and opacity fields, so changing it
		// affects both. Three integer digits is enough for the 100 the fields start with.
		numberFormat.setMaximumIntegerDigits(3);
		strokeWidthField = new JFormattedTextField(numberFormat);
		strokeWidthField.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createLineBorder(labelColor, 1), BorderFactory
				.createEmptyBorder(2, 2, 2, 2)));
		strokeWidthField.setHorizontalAlignment(SwingConstants.CENTER);
		strokeWidthField.setValue(new Integer(100));
		strokeWidthField.setFont(labelFont);
		strokeWidthField.setForeground(labelColor);
		strokeWidthField.addFocusListener(new FormattedTextFieldFocusListener());
		strokeWidthField.addActionListener(this);
		strokeWidthField.addKeyListener(new TabKeyHandler());

		Box widthBox = Box.createHorizontalBox();
		widthBox.setAlignmentX(LEFT_ALIGNMENT);
		widthBox.add(Box.createHorizontalGlue());
		widthBox.add(strokeWidthLabel);
		widthBox.add(Box.createHorizontalStrut(50));
		widthBox.add(strokeWidthField);
		strokeWidthSlider = Utility.isWindowsVista() ? new SRWindowsSlider()
				: new JSlider();
		strokeWidthSlider.setOpaque(false);
		strokeWidthSlider.setValue(100);
		strokeWidthSlider.setMajorTickSpacing(20);
		strokeWidthSlider.setMinorTickSpacing(5);
		strokeWidthSlider.setPaintLabels(true);
		strokeWidthSlider.setPaintTicks(true);
		strokeWidthSlider.setFocusable(false);
		strokeWidthSlider.setAlignmentX(LEFT_ALIGNMENT);
		// The label step of 20 matches the major tick spacing set above.
		this.app.getLookAndFeel().setJSliderLabels(strokeWidthSlider,
				labelFont, 20);
		strokeWidthSlider.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				// While the style editor reports it is processing an event, slider moves change
				// nothing: the field text isn't synced and no object or undo entry is touched.
				if (StyleEditor.INSTANCE.isProcessingEvent())
					return;

				JSlider slider = (JSlider) e.getSource();
				int strokeWidth = slider.getValue();
				strokeWidthField.setText(String.valueOf(strokeWidth));

				// The field tracks the slider live, but objects change only once the drag ends, so
				// a whole drag becomes one undo step rather than one per tick.
				if (!slider.getValueIsAdjusting()) {
					Undo_ObjectsProperty undo = null;
					for (PageObject currObj : textArtObjects) {
						// The old value is read before it is overwritten because the undo entry
						// needs it. When the property is absent, the number read is ignored and
						// the default is recorded instead.
						float val = (float) currObj
								.getPropertyValueDouble("strokeWidth");
						if (currObj
								.getPropertyValue("strokeWidth") == null) {
							val = TextArtObject.DEFAULT_STROKE_WIDTH;
						}
						// The first object starts the undo entry and the rest join it, so one undo
						// reverts the change on every selected object. With an empty list, undo
						// stays null and nothing is posted, rendered or marked dirty.
						if (undo == null) {
							undo = new Undo_ObjectsProperty(currObj,
									"Stroke Width",
									"strokeWidth", Float
											.toString(val));
						} else {
							undo.addElement(currObj, Float.toString(val));
						}

						// Width is stored as the raw slider integer with no scaling, unlike
						// opacity.
						currObj.setPropertyValueDouble(
								"strokeWidth", strokeWidth);
						// Each object only flags its parent for redraw here. The single render
						// after the loop paints them all, so every object must have a parent
						// component.
						currObj.getParentComponent().redraw = true;
					}

					if (undo != null) {
						Builder.mainDialog.getUndo().postEdit(undo);
						Builder.mainDialog.getCanvas().render();
						Builder.mainDialog.setProjectDirty();
					}
				}
			}

		});

		strokeOpacityLabel = new JLabel("Stroke Opacity");
		strokeOpacityLabel.setForeground(labelColor);
		strokeOpacityLabel.setFont(labelFont);

		strokeOpacityField = new JFormattedTextField(numberFormat);
		strokeOpacityField.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createLineBorder(labelColor, 1), BorderFactory
				.createEmptyBorder(2, 2, 2, 2)));
		strokeOpacityField.setHorizontalAlignment(SwingConstants.CENTER);
		strokeOpacityField.setValue(new Integer(100));
		strokeOpacityField.setFont(labelFont);
		strokeOpacityField.setForeground(labelColor);
		strokeOpacityField
				.addFocusListener(new FormattedTextFieldFocusListener());
		strokeOpacityField.addActionListener(this);
		strokeOpacityField.addKeyListener(new TabKeyHandler());

		// The size is measured only after the opacity field's value, border and font are set,
		// because the preferred size depends on them. Fixing minimum, preferred and maximum keeps
		// BoxLayout from stretching either field, and both fields get the same size so they line
		// up.
		Dimension dim = strokeOpacityField.getPreferredSize();
		strokeOpacityField.setPreferredSize(dim);
		strokeOpacityField.setMaximumSize(dim);
		strokeOpacityField.setMinimumSize(dim);
		strokeWidthField.setPreferredSize(dim);
		strokeWidthField.setMaximumSize(dim);
		strokeWidthField.setMinimumSize(dim);

		Box opacityBox = Box.createHorizontalBox();
		opacityBox.setAlignmentX(LEFT_ALIGNMENT);
		opacityBox.add(Box.createHorizontalGlue());
		opacityBox.add(strokeOpacityLabel);
		opacityBox.add(Box.createHorizontalStrut(45));
		opacityBox.add(strokeOpacityField);

		strokeOpacitySlider = Utility.isWindowsVista() ? new SRWindowsSlider()
				: new JSlider();
		strokeOpacitySlider.setOpaque(false);
		strokeOpacitySlider.setValue(100);
		strokeOpacitySlider.setMajorTickSpacing(20);
		strokeOpacitySlider.setMinorTickSpacing(5);
		strokeOpacitySlider.setPaintLabels(true);
		strokeOpacitySlider.setPaintTicks(true);
		strokeOpacitySlider.setFocusable(false);
		strokeOpacitySlider.setAlignmentX(LEFT_ALIGNMENT);
		this.app.getLookAndFeel().setJSliderLabels(strokeOpacitySlider,
				labelFont, 20);
		strokeOpacitySlider.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				if (StyleEditor.INSTANCE.isProcessingEvent()) {
					return;
				}

				JSlider slider = (JSlider) e.getSource();
				int strokeOpacity = slider.getValue();
				strokeOpacityField.setText(String.valueOf(strokeOpacity));

				if (!slider.getValueIsAdjusting()) {
					Undo_ObjectsProperty undo = null;
					for (PageObject currObj : textArtObjects) {
						float val = (float) currObj
								.getPropertyValueDouble("strokeOpacity");
						if (currObj
								.getPropertyValue("strokeOpacity") == null) {
							// A missing opacity is recorded as fully opaque, which matches the
							// slider's starting value of 100.
							val = 1.0F;
						}
						if (undo == null) {
							undo = new Undo_ObjectsProperty(currObj,
									"Stroke Opacity",
									"strokeOpacity", Float
											.toString(val));
						} else {
							undo.addElement(currObj, Float.toString(val));
						}

						// Slider percent becomes a 0 to 1 fraction, e.g. 75 becomes 0.75. The
						// float casts avoid integer division, which would give 0 for every value
						// below 100.
						float opacity = (((float) strokeOpacity) / ((float) 100));
						currObj.setPropertyValueDouble(
								"strokeOpacity", opacity);
						currObj.getParentComponent().redraw = true;
					}

					if (undo != null) {
						Builder.mainDialog.getUndo().postEdit(undo);
						Builder.mainDialog.getCanvas().render();
						Builder.mainDialog.setProjectDirty();
					}
				}
			}

		});

		// Cards are keyed by the enum constant names, so switching cards has to use name() of the
		// same constants.
		strokeFillTypeOptions = new JPanel(new CardLayout());
		strokeFillTypeOptions.setOpaque(false);
		strokeFillTypeOptions.setAlignmentX(LEFT_ALIGNMENT);
		strokeFillTypeOptions.add(getStrokeSolidFillOptionsPanel(),
				TextArtObject.STROKE_FILL_TYPE.SOLIDSTROKE.name());
		strokeFillTypeOptions.add(getStrokeGradientFillOptionsPanel(),
				TextArtObject.STROKE_FILL_TYPE.GRADIENTSTROKE.name());
		strokeFillTypeOptions.add(getStrokeNeonOptionsPanel(),
				TextArtObject.STROKE_FILL_TYPE.NEONSTROKE.name());
		strokeFillTypeOptions.add(getStrokeGlowOptionsPanel(),
				TextArtObject.STROKE_FILL_TYPE.GLOWSTROKE.name());

		strokePanel.add(enableStrokeCheck);
		strokePanel.add(Box.createVerticalStrut(10));

		strokePanel.add(typeBox);
		strokePanel.add(Box.createVerticalStrut(10));

		strokePanel.add(strokeFillTypeOptions);
		strokePanel.add(Box.createVerticalStrut(10));

		strokePanel.add(widthBox);
		strokePanel.add(strokeWidthSlider);
		strokePanel.add(Box.createVerticalStrut(10));

		strokePanel.add(opacityBox);
		strokePanel.add(strokeOpacitySlider);

		// The wrapper gives extra height to the cell without filling it and anchors to the top.
		// The stroke controls therefore stay pinned to the top and stretch only sideways.
		JPanel p = new JPanel(new GridBagLayout());
		p.setOpaque(false);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weighty = 1;
		gbc.weightx = 1;
		p.add(strokePanel, gbc);

		return p;
	}

	protected JPanel getStrokeSolidFillOptionsPanel() throws Exception {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createTitledBorder(BorderFactory.createLineBorder(Color.WHITE),
						"Solid Color Options"), BorderFactory.createEmptyBorder(
				0, 5, 5, 5)));

		strokeSolidFillBtn = new JButton("Change Color");
		if (Utility.isWindowsOS()) {
			strokeSolidFillBtn.setContentAreaFilled(false);
		} else {
			strokeSolidFillBtn.setOpaque(false);
			strokeSolidFillBtn.setBorderPainted(false);
		}
		strokeSolidFillBtn.setIconTextGap(2);
		strokeSolidFillBtn.setFont(labelFont);
		strokeSolidFillBtn.setForeground(labelColor);
		strokeSolidFillBtn.setVerticalTextPosition(SwingConstants.TOP);
		strokeSolidFillBtn.setHorizontalTextPosition(SwingConstants.CENTER);
		strokeSolidFillBtn.setMargin(this.app.getLookAndFeel()
				.getButtonInsets());
		strokeSolidFillBtn.setFocusPainted(false);
		strokeSolidFillBtn.addActionListener(this);
		strokeSolidFillBtn.addMouseListener(this.mouseHoverListener);

		// Zero insets, 12-pixel rounded corners and no border; the fill starts at the default
		// solid colour.
		strokeSolidColorPreviewPainter = new RectanglePainter(0, 0, 0, 0, 12,
				12, true, TextArtObject.DEFAULT_SOLID_FILL_COLOR, 0, null);
		PainterIcon painterIcon = new PainterIcon(previewPanelSize);
		painterIcon.setPainter(strokeSolidColorPreviewPainter);
		strokeSolidFillBtn.setIcon(painterIcon);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridheight = 2;
		panel.add(strokeSolidFillBtn, gbc);

		return panel;
	}

	protected JPanel getStrokeGradientFillOptionsPanel() throws Exception {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createTitledBorder(BorderFactory.createLineBorder(Color.WHITE),
						"Gradient Color Options"), BorderFactory
				.createEmptyBorder(0, 5, 5, 5)));

		strokeGradientFillBtn = new JButton("Change Gradient");
		if (Utility.isWindowsOS()) {
			strokeGradientFillBtn.setContentAreaFilled(false);
		} else {
			strokeGradientFillBtn.setOpaque(false);
			strokeGradientFillBtn.setBorderPainted(false);
		}
		strokeGradientFillBtn.setIconTextGap(2);
		strokeGradientFillBtn.setFont(labelFont);
		strokeGradientFillBtn.setForeground(labelColor);
		strokeGradientFillBtn.setVerticalTextPosition(SwingConstants.TOP);
		strokeGradientFillBtn.setHorizontalTextPosition(SwingConstants.CENTER);
		strokeGradientFillBtn.setMargin(this.app.getLookAndFeel()
				.getButtonInsets());
		strokeGradientFillBtn.setFocusPainted(false);
		strokeGradientFillBtn.addActionListener(this);
		strokeGradientFillBtn.addMouseListener(this.mouseHoverListener);

		// The default gradient is fitted to the preview icon's bounds, 40 by 40 at the origin, so
		// it spans the whole swatch.
		Paint p = Utility.proportionateGradient(
				TextArtObject.DEFAULT_GRADIENT_FILL, new Rectangle(0, 0,
						previewPanelSize.width, previewPanelSize.height));
		strokeGradientPreviewPainter = new RectanglePainter(0, 0, 0, 0, 12, 12,
				true, p, 0, null);
		PainterIcon painterIcon = new PainterIcon(previewPanelSize);
		painterIcon.setPainter(strokeGradientPreviewPainter);
		strokeGradientFillBtn.setIcon(painterIcon);

		GridBagConstraints gbc = new GridBagConstraints();
		panel.add(strokeGradientFillBtn, gbc);

		return panel;
	}

	protected JPanel getStrokeNeonOptionsPanel() throws Exception {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createTitledBorder(BorderFactory.createLineBorder(Color.WHITE),
						"Neon Options"), BorderFactory.createEmptyBorder(0,
				5, 5, 5)));

		strokeNeonEdgeFillBtn = new JButton("Edge Color");
		if (Utility.isWindowsOS()) {
			strokeNeonEdgeFillBtn.setContentAreaFilled(false);
		} else {
			strokeNeonEdgeFillBtn.setOpaque(false);
			strokeNeonEdgeFillBtn.setBorderPainted(false);
		}
		strokeNeonEdgeFillBtn.setIconTextGap(2);
		strokeNeonEdgeFillBtn.setFont(labelFont);
		strokeNeonEdgeFillBtn.setForeground(labelColor);
		strokeNeonEdgeFillBtn.setVerticalTextPosition(SwingConstants.TOP);
		strokeNeonEdgeFillBtn.setHorizontalTextPosition(SwingConstants.CENTER);
		strokeNeonEdgeFillBtn.setMargin(this.app.getLookAndFeel()
				.getButtonInsets());
		strokeNeonEdgeFillBtn.setFocusPainted(false);
		strokeNeonEdgeFillBtn.addActionListener(this);
		strokeNeonEdgeFillBtn.addMouseListener(this.mouseHoverListener);

		strokeNeonEdgePreviewPainter = new RectanglePainter(0, 0, 0, 0, 12, 12,
				true, TextArtObject.DEFAULT_STROKE_NEON_EDGE_FILL, 0, null);
		PainterIcon painterIcon = new PainterIcon(previewPanelSize);
		painterIcon.setPainter(strokeNeonEdgePreviewPainter);
		strokeNeonEdgeFillBtn.setIcon(painterIcon);

		GridBagConstraints gbc = new GridBagConstraints();
		panel.add(strokeNeonEdgeFillBtn, gbc);

		// The second button reuses the painterIcon and gbc variables with fresh objects, so the
		// edge button keeps its own icon and constraints.
		strokeNeonCenterFillBtn = new JButton("Center Color");
		if (Utility.isWindowsOS()) {
			strokeNeonCenterFillBtn.setContentAreaFilled(false);
		} else {
			strokeNeonCenterFillBtn.setOpaque(false);
			strokeNeonCenterFillBtn.setBorderPainted(false);
		}
		strokeNeonCenterFillBtn.setIconTextGap(2);
		strokeNeonCenterFillBtn.setFont(labelFont);
		strokeNeonCenterFillBtn.setForeground(labelColor);
		strokeNeonCenterFillBtn.setVerticalTextPosition(SwingConstants.TOP);
		strokeNeonCenterFillBtn.setHorizontalTextPosition(SwingConstants.CENTER);
		strokeNeonCenterFillBtn.setMargin(this.app.getLookAndFeel()
				.getButtonInsets());
		strokeNeonCenterFillBtn.setFocusPainted(false);
		strokeNeonCenterFillBtn.addActionListener(this);
		strokeNeonCenterFillBtn.addMouseListener(this.mouseHoverListener);

		strokeNeonCenterPreviewPainter = new RectanglePainter(0, 0, 0, 0, 12,
				12, true, TextArtObject.DEFAULT_STROKE_NEON_CENTER_FILL, 0,
				null);
		painterIcon = new PainterIcon(previewPanelSize);
		painterIcon.setPainter(strokeNeonCenterPreviewPainter);
		strokeNeonCenterFillBtn.setIcon(painterIcon);

		gbc = new GridBagConstraints();
		// Edge goes in the first column by default and center in column 1, with a 20-pixel gap
		// between them.
		gbc.gridx = 1;
		gbc.insets = new Insets(0, 20, 0, 0);
		panel.add(strokeNeonCenterFillBtn, gbc);

		// Called only after both buttons have their text, font, margin and icon, because it is
		// given both of them.
		Utility.equalSizes(new JButton[] { strokeNeonEdgeFillBtn,
				strokeNeonCenterFillBtn });

		return panel;
	}

}
