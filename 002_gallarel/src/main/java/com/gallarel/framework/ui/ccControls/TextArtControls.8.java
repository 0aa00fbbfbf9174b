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

/**
 * Panel of fill and 3D controls for text art. Every edit is applied to each object in
 * textArtObjects and is posted as a single undo edit.
 */
public class TextArtControls extends JPanel implements ccControlsInterface, ActionListener, ListSelectionListener {

	protected MainDialog app;
	protected List<PageObject> textArtObjects;

	protected JFormattedTextField fillOpacityField;
	protected JCheckBox enableFillCheck;
	protected JComboBox fillTypeCombo;
	protected JSlider fillOpacitySlider;
	protected JLabel fillTypeLabel;
	protected JLabel fillOpacityLabel;

	protected JButton solidFillBtn;
	protected JButton gradientFillBtn;

	protected JPanel fillTypeOptions;

	protected RectanglePainter solidColorPreviewPainter;
	protected RectanglePainter gradientPreviewPainter;
	protected Dimension previewPanelSize = new Dimension(40, 40);

	protected MouseHoverListener mouseHoverListener;

	protected JCheckBox enableThreeDCheck;
	protected JSlider x3DOffset;
	protected JSlider y3DOffset;

	protected JButton threeDEdgeColorBtn;
	protected RectanglePainter threeDEdgeColorPainter;
	
	@InjectedResource(key = "TextArtControls.labelColor")
	protected Color labelColor;
	
	@InjectedResource(key = "TextArtControls.labelFont")
	protected Font labelFont;

	
	/**
	 * Moves focus to the main frame on Tab. The key event is not consumed.
	 */
	public class TabKeyHandler extends KeyAdapter {

		public void keyPressed(KeyEvent pEvent) {
			if (pEvent.getKeyCode() == KeyEvent.VK_TAB) {
				logger.debug("Tab key pressed");
				Builder.mainDialog.getFrame().requestFocus();
			}
		}
	}

	// the CellRenderer class determines the string to show corresponding to
	// the fill type
	public class FillTypeCellRenderer extends DefaultListCellRenderer {

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			// Values that are not a FILL_TYPE, such as null, keep the default renderer text.
			if (!(value instanceof TextArtObject.FILL_TYPE)) {
				return label;
			}
			switch ((TextArtObject.FILL_TYPE) value) {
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
	} // end FillTypeCellRenderer

	/**
	 * app, labelColor, labelFont and mouseHoverListener must already be set, because the controls
	 * read them during construction.
	 */
	protected JPanel get3DPanel() throws Exception {

		JPanel threeDPanel = new JPanel();
		threeDPanel.setOpaque(false);
		threeDPanel.setLayout(new BoxLayout(threeDPanel, BoxLayout.Y_AXIS));
		threeDPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

		enableThreeDCheck = new JCheckBox("Enable");
		enableThreeDCheck.setForeground(labelColor);
		enableThreeDCheck.setFont(labelFont);
		enableThreeDCheck.setOpaque(false);
		enableThreeDCheck.setFocusable(false);
		// This listener is added to a new, unselected box, so enable3DOptions runs only on later
		// toggles and never for the initial state.
		enableThreeDCheck.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					enable3DOptions(true);
				} else if (e.getStateChange() == ItemEvent.DESELECTED) {
					enable3DOptions(false);
				}
			}
		});

		Box checkBoxBox = Box.createHorizontalBox();
		checkBoxBox.add(enableThreeDCheck);
		checkBoxBox.add(Box.createHorizontalGlue());

		JLabel x3DAdjLabel = new JLabel("Horizontal");
		x3DAdjLabel.setForeground(labelColor);
		x3DAdjLabel.setFont(labelFont);
		Box depthBoxX = Box.createHorizontalBox();
		depthBoxX.add(x3DAdjLabel);
		depthBoxX.add(Box.createHorizontalGlue());

		// Vista gets SRWindowsSlider; every other system gets a plain JSlider.
		x3DOffset = (Utility.isWindowsVista()) ? new SRWindowsSlider() : new JSlider();
		x3DOffset.setOpaque(false);
		x3DOffset.setMinimum(-20);
		x3DOffset.setMaximum(20);
		x3DOffset.setValue(-3);
		x3DOffset.setMajorTickSpacing(5);
		x3DOffset.setMinorTickSpacing(1);
		x3DOffset.setPaintLabels(true);
		x3DOffset.setPaintTicks(true);
		// With snapping and a minor spacing of 1, the value is always a whole number from -20 to
		// 20.
		x3DOffset.setSnapToTicks(true);
		x3DOffset.setFocusable(false);
		app.getLookAndFeel().setJSliderLabels(x3DOffset, labelFont, 5);

		// register listeners for value changes
		x3DOffset.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {

				// While StyleEditor reports it is processing an event, a change is ignored: no
				// property is written and no undo edit is posted.
				if (StyleEditor.INSTANCE.isProcessingEvent()) {
					return;
				}

				JSlider slider = (JSlider) e.getSource();
				int depth = slider.getValue();
				// Properties are written only when the drag ends, so one drag gives one undo edit,
				// not one per step.
				if (!slider.getValueIsAdjusting()) {
					Undo_ObjectsProperty undo = null;
					for (PageObject currObj : textArtObjects) {
						int val = currObj.getPropertyValueInt("threeDXTranslation");
						// An object with no stored X translation is recorded in the undo edit as
						// 3.
						if (currObj.getPropertyValue("threeDXTranslation") == null) val = 3;

						// The first object creates the edit and later objects join it, so one undo
						// reverts every object together.
						if (undo == null) {
							undo = new Undo_ObjectsProperty(currObj, "3D Adjustment",
									"threeDXTranslation", val);
						} else {
							undo.addElement(currObj, val);
						}
						currObj.setPropertyValueInt("threeDXTranslation", depth);
						currObj.getParentComponent().redraw = true;
					}

					// If textArtObjects is empty, no edit exists, so nothing is posted, rendered
					// or marked dirty.
					if (undo != null) {
						Builder.mainDialog.getUndo().postEdit(undo);
						Builder.mainDialog.getCanvas().render();
						Builder.mainDialog.setProjectDirty();
					}
				}
			}
		});

		JLabel y3DAdjLabel = new JLabel("Vertical");
		y3DAdjLabel.setForeground(labelColor);
		y3DAdjLabel.setFont(labelFont);
		Box depthBoxY = Box.createHorizontalBox();
		depthBoxY.add(y3DAdjLabel);
		depthBoxY.add(Box.createHorizontalGlue());

		y3DOffset = (Utility.isWindowsVista()) ? new SRWindowsSlider() : new JSlider();
		y3DOffset.setOpaque(false);
		y3DOffset.setMinimum(-20);
		y3DOffset.setMaximum(20);
		y3DOffset.setValue(-3);
		y3DOffset.setMajorTickSpacing(5);
		y3DOffset.setMinorTickSpacing(1);
		y3DOffset.setPaintLabels(true);
		y3DOffset.setPaintTicks(true);
		y3DOffset.setSnapToTicks(true);
		y3DOffset.setFocusable(false);
		app.getLookAndFeel().setJSliderLabels(y3DOffset, labelFont, 5);

		// register listeners for value changes
		y3DOffset.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {

				// Same guard and commit-on-release rule as the horizontal slider.
				if (StyleEditor.INSTANCE.isProcessingEvent()) {
					return;
				}

				JSlider slider = (JSlider) e.getSource();
				int depth = slider.getValue();
				if (!slider.getValueIsAdjusting()) {
					Undo_ObjectsProperty undo = null;
					for (PageObject currObj : textArtObjects) {
						int val = currObj.getPropertyValueInt("threeDYTranslation");
						// An object with no stored Y translation is recorded in the undo edit as
						// 3.
						if (currObj.getPropertyValue("threeDYTranslation") == null) val = 3;

						if (undo == null) {
							undo = new Undo_ObjectsProperty(currObj, "3D Adjustment",
									"threeDYTranslation", val);
						} else {
							undo.addElement(currObj, val);
						}
						currObj.setPropertyValueInt("threeDYTranslation", depth);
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

		threeDEdgeColorBtn = new JButton("Change");
		// On Windows only the content area is left unfilled. Elsewhere the button is made
		// transparent and its border is not painted.
		if (Utility.isWindowsOS()) {
			threeDEdgeColorBtn.setContentAreaFilled(false);
		} else {
			threeDEdgeColorBtn.setOpaque(false);
			threeDEdgeColorBtn.setBorderPainted(false);
		}

		threeDEdgeColorBtn.setFont(labelFont);
		threeDEdgeColorBtn.setForeground(labelColor);
		threeDEdgeColorBtn.setHorizontalTextPosition(SwingConstants.LEFT);
		threeDEdgeColorBtn.setFocusPainted(false);
		threeDEdgeColorBtn.addActionListener(this);
		threeDEdgeColorBtn.addMouseListener(mouseHoverListener);

		threeDEdgeColorPainter = new RectanglePainter(0, 0, 0, 0, 2, 2, true,
				TextArtObject.DEFAULT_SOLID_FILL_COLOR, 0.5f, Color.DARK_GRAY);
		// The edge colour is shown as a 50x20 swatch with a dark gray outline.
		PainterIcon painterIcon = new PainterIcon(new Dimension(50, 20));
		painterIcon.setPainter(threeDEdgeColorPainter);
		threeDEdgeColorBtn.setIcon(painterIcon);

		Box colorBox = Box.createHorizontalBox();
		colorBox.add(Box.createHorizontalGlue());
		colorBox.add(threeDEdgeColorBtn);

		// The glue added earlier keeps the checkbox at the left and the colour button at the
		// right.
		checkBoxBox.add(colorBox);

		threeDPanel.add(checkBoxBox);

		threeDPanel.add(Box.createVerticalStrut(4));

		threeDPanel.add(x3DOffset);
		threeDPanel.add(depthBoxX);
		threeDPanel.add(Box.createVerticalStrut(8));

		threeDPanel.add(y3DOffset);
		threeDPanel.add(depthBoxY);

		threeDPanel.add(Box.createVerticalGlue());

		// With a NORTH anchor, HORIZONTAL fill and weighty 1, the panel widens with its parent but
		// stays at its preferred height, at the top of the cell.
		JPanel p = new JPanel(new GridBagLayout());
		p.setOpaque(false);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		p.add(threeDPanel, gbc);

		return p;
	}

	protected JPanel getFillPanel() throws Exception {
		JPanel fillPanel = new JPanel();
		fillPanel.setOpaque(false);
		fillPanel.setLayout(new BoxLayout(fillPanel, BoxLayout.Y_AXIS));
		fillPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

		enableFillCheck = new JCheckBox("Enable Fill");
		// The box is selected before its listener is added, so enableFillOptions is not called for
		// the initial state.
		enableFillCheck.setSelected(true);
		enableFillCheck.setForeground(labelColor);
		enableFillCheck.setFont(labelFont);
		enableFillCheck.setAlignmentX(0.0f);
		enableFillCheck.setOpaque(false);
		enableFillCheck.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					enableFillOptions(true);
				} else if (e.getStateChange() == ItemEvent.DESELECTED) {
					enableFillOptions(false);
				}
			}
		});

		fillTypeLabel = new JLabel("Fill Type:");
		fillTypeLabel.setFont(labelFont);
		fillTypeLabel.setForeground(labelColor);
		// The renderer turns these constants into labels. Their order here is the order shown in
		// the list.
		fillTypeCombo = new JComboBox(new TextArtObject.FILL_TYPE[] { TextArtObject.FILL_TYPE.SOLIDFILL,
				TextArtObject.FILL_TYPE.GRADIENTFILL, TextArtObject.FILL_TYPE.IMAGEFILL,
				TextArtObject.FILL_TYPE.TEXTUREFILL });

		fillTypeCombo.setOpaque(false);
		fillTypeCombo.setEditable(false);
		fillTypeCombo.setFont(labelFont);
		fillTypeCombo.setForeground(labelColor);
		fillTypeCombo.addActionListener(this);
		fillTypeCombo.setRenderer(new FillTypeCellRenderer());

		Box typeBox = Box.createHorizontalBox();
		typeBox.setAlignmentX(0.0f);
		typeBox.add(fillTypeLabel);
		typeBox.add(Box.createHorizontalStrut(5));
		typeBox.add(fillTypeCombo);

		fillOpacityLabel = new JLabel("Fill Opacity");
		fillOpacityLabel.setForeground(labelColor);
		fillOpacityLabel.setFont(labelFont);

		NumberFormat numberFormat = NumberFormat.getIntegerInstance();
		// At most three integer digits are formatted, which is enough for 100.
		numberFormat.setMaximumIntegerDigits(3);

		fillOpacityField = new JFormattedTextField(numberFormat);
		fillOpacityField.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(labelColor, 1),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		fillOpacityField.setHorizontalAlignment(SwingConstants.CENTER);
		// The field and the slider both start at 100.
		fillOpacityField.setValue(new Integer(100));
		fillOpacityField.setFont(labelFont);
		fillOpacityField.setForeground(labelColor);
		fillOpacityField.addFocusListener(new FormattedTextFieldFocusListener());
		fillOpacityField.addActionListener(this);
		fillOpacityField.addKeyListener(new TabKeyHandler());
		// Setting the minimum and maximum to the preferred size stops BoxLayout from stretching
		// the field across the row.
		Dimension dim = fillOpacityField.getPreferredSize();
		fillOpacityField.setMaximumSize(dim);
		fillOpacityField.setMinimumSize(dim);

		Box opacityBox = Box.createHorizontalBox();
		opacityBox.setAlignmentX(0.0f);
		opacityBox.add(Box.createHorizontalGlue());
		opacityBox.add(fillOpacityLabel);
		opacityBox.add(Box.createHorizontalStrut(45));
		opacityBox.add(fillOpacityField);

		fillOpacitySlider = (Utility.isWindowsVista()) ? new SRWindowsSlider() : new JSlider();
		fillOpacitySlider.setOpaque(false);
		// No range is set, so the slider keeps JSlider's default range of 0 to 100.
		fillOpacitySlider.setValue(100);
		fillOpacitySlider.setMajorTickSpacing(20);
		fillOpacitySlider.setMinorTickSpacing(5);
		fillOpacitySlider.setPaintLabels(true);
		fillOpacitySlider.setPaintTicks(true);
		fillOpacitySlider.setFocusable(false);
		fillOpacitySlider.setAlignmentX(0.0f);
		app.getLookAndFeel().setJSliderLabels(fillOpacitySlider, labelFont, 20);

		// register listeners for value changes
		fillOpacitySlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {

				if (StyleEditor.INSTANCE.isProcessingEvent()) {
					return;
				}

				JSlider slider = (JSlider) e.getSource();
				int fillOpacity = slider.getValue();
				// The text field follows the slider on every step, even mid-drag. Only the object
				// properties wait for the release.
				fillOpacityField.setText(String.valueOf(fillOpacity));
				if (!slider.getValueIsAdjusting()) {
					Undo_ObjectsProperty undo = null;
					for (PageObject currObj : textArtObjects) {
						float val = (float) currObj.getPropertyValueDouble("fillOpacity");
						// An object with no stored opacity is recorded as 1.0, fully opaque. Old
						// values are stored in the undo edit as strings.
						if (currObj.getPropertyValue("fillOpacity") == null) val = 1.0f;

						if (undo == null) {
							undo = new Undo_ObjectsProperty(currObj, "Fill Opacity",
									"fillOpacity", Float.toString(val));
						} else {
							undo.addElement(currObj, Float.toString(val));
						}
						// The percentage is stored as a fraction, so 75 is stored as 0.75.
						float opacity = fillOpacity / 100f;
						currObj.setPropertyValueDouble("fillOpacity", opacity);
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

		fillTypeOptions = new JPanel(new CardLayout());
		fillTypeOptions.setOpaque(false);
		fillTypeOptions.setAlignmentX(0.0f);
		// Cards are keyed by FILL_TYPE.name(), so showing the card for a fill type must use that
		// same name.
		fillTypeOptions.add(getSolidFillOptionsPanel(), TextArtObject.FILL_TYPE.SOLIDFILL.name());
		fillTypeOptions.add(getGradientFillOptionsPanel(), TextArtObject.FILL_TYPE.GRADIENTFILL.name());
		fillTypeOptions.add(getImageFillOptionsPanel(), TextArtObject.FILL_TYPE.IMAGEFILL.name());
		fillTypeOptions.add(getTextureFillOptionsPanel(), TextArtObject.FILL_TYPE.TEXTUREFILL.name());

		fillPanel.add(enableFillCheck);
		fillPanel.add(Box.createVerticalStrut(10));
		fillPanel.add(typeBox);
		fillPanel.add(Box.createVerticalStrut(10));
		fillPanel.add(fillTypeOptions);
		fillPanel.add(Box.createVerticalStrut(10));
		fillPanel.add(opacityBox);
		fillPanel.add(fillOpacitySlider);

		JPanel p = new JPanel(new GridBagLayout());
		p.setOpaque(false);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weighty = 1;
		gbc.weightx = 1;
		p.add(fillPanel, gbc);

		return p;
	}

	protected JPanel getSolidFillOptionsPanel() throws Exception {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.WHITE), "Solid Color Options"),
				BorderFactory.createEmptyBorder(0, 5, 5, 5)));

		solidFillBtn = new JButton("Change Color");
		if (Utility.isWindowsOS()) {
			solidFillBtn.setContentAreaFilled(false);
		} else {
			solidFillBtn.setOpaque(false);
			solidFillBtn.setBorderPainted(false);
		}
		solidFillBtn.setIconTextGap(2);
		solidFillBtn.setFont(labelFont);
		solidFillBtn.setForeground(labelColor);
		solidFillBtn.setVerticalTextPosition(SwingConstants.TOP);
		solidFillBtn.setHorizontalTextPosition(SwingConstants.CENTER);
		solidFillBtn.setMargin(app.getLookAndFeel().getButtonInsets());
		solidFillBtn.setFocusPainted(false);
		solidFillBtn.addActionListener(this);
		solidFillBtn.addMouseListener(mouseHoverListener);

		// The swatch starts at the default solid fill colour, with 12-pixel rounded corners and no
		// border.
		solidColorPreviewPainter = new RectanglePainter(0, 0, 0, 0, 12, 12, true,
				TextArtObject.DEFAULT_SOLID_FILL_COLOR, 0, null);
		PainterIcon painterIcon = new PainterIcon(previewPanelSize);
		painterIcon.setPainter(solidColorPreviewPainter);
		solidFillBtn.setIcon(painterIcon);

		GridBagConstraints gbc = new GridBagConstraints();
		panel.add(solidFillBtn, gbc);

		return panel;
	}

	protected JPanel getGradientFillOptionsPanel() throws Exception {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.WHITE), "Gradient Color Options"),
				BorderFactory.createEmptyBorder(0, 5, 5, 5)));

		gradientFillBtn = new JButton("Change Gradient");
		if (Utility.isWindowsOS()) {
			gradientFillBtn.setContentAreaFilled(false);
		} else {
			gradientFillBtn.setOpaque(false);
			gradientFillBtn.setBorderPainted(false);
		}
		gradientFillBtn.setIconTextGap(2);
		gradientFillBtn.setFont(labelFont);
		gradientFillBtn.setForeground(labelColor);
		gradientFillBtn.setVerticalTextPosition(SwingConstants.TOP);
		gradientFillBtn.setHorizontalTextPosition(SwingConstants.CENTER);
		gradientFillBtn.setMargin(app.getLookAndFeel().getButtonInsets());
		gradientFillBtn.setFocusPainted(false);
		gradientFillBtn.addActionListener(this);
		gradientFillBtn.addMouseListener(mouseHoverListener);

		// The default gradient is scaled to the 40x40 preview area so the whole gradient fits in
		// the icon.
		Paint p = Utility.proportionateGradient(TextArtObject.DEFAULT_GRADIENT_FILL,
				new Rectangle(0, 0, previewPanelSize.width, previewPanelSize.height));
		gradientPreviewPainter = new RectanglePainter(0, 0, 0, 0, 12, 12, true, p, 0, null);
		PainterIcon painterIcon = new PainterIcon(previewPanelSize);
		painterIcon.setPainter(gradientPreviewPainter);
		gradientFillBtn.setIcon(painterIcon);

		GridBagConstraints gbc = new GridBagConstraints();
		panel.add(gradientFillBtn, gbc);

		return panel;
	}

}
