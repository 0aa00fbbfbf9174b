package com.gallarel.framework.ui.ccControls;

import com.jidesoft.swing.SearchableUtils;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.StyleEditor;
import com.gallarel.model.GroupObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.TextArtObject;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;
import org.jdesktop.fuse.InjectedResource;

/**
 * Text art property panel. It enables its controls for the current selection and builds the font
 * section. It is also the action and list-selection listener for its own controls.
 */
@SuppressWarnings("serial")
public class TextArtControls extends JPanel implements ccControlsInterface, ActionListener, ListSelectionListener {

	//////////////////////////////////////////////////////////////////////	
	protected MainDialog app;
	protected JButton addArtBtn;
	protected JTextArea textArea;
	protected TextArtObject textArtObj;
	protected List<PageObject> textArtObjects;
	// fonts
	protected JComboBox fontList;
	protected ListCellRenderer fontListCellRenderer;
	// general controls
	protected JSlider opacitySlider;
	protected JFormattedTextField opacityField;
	protected JFormattedTextField rotationField;
	protected JFormattedTextField fillOpacityField;
	protected JSlider rotationSlider;
	protected JComboBox sizeCombo;
	protected JSpinner lineSpaceSpin;
	protected JToggleButton boldBtn;
	protected JToggleButton italicBtn;
	// fill controls 
	protected JCheckBox enableFillCheck;
	protected JComboBox fillTypeCombo;
	protected JSlider fillOpacitySlider;
	protected JLabel fillTypeLabel;
	protected JButton solidFillBtn;
	protected JButton gradientFillBtn;
	protected JButton imageFillBtn;
	protected JButton imageEditBtn;
	protected JTable textureTable;
	// stroke controls
	protected JCheckBox enableStrokeCheck;
	protected JLabel strokeFillTypeLabel;
	protected JComboBox strokeFillTypeCombo;
	protected JLabel strokeOpacityLabel;
	protected JFormattedTextField strokeOpacityField;
	protected JSlider strokeOpacitySlider;
	protected JLabel strokeWidthLabel;
	protected JFormattedTextField strokeWidthField;
	protected JSlider strokeWidthSlider;
	// bevel controls
	protected JCheckBox enableBevelCheck;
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
	// shadow controls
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
	// shape controls
	protected JCheckBox enableShapeCheck;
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
	// 3d controls
	protected JCheckBox enableThreeDCheck;
	protected JSlider x3DOffset;
	protected JSlider y3DOffset;
	protected JButton threeDEdgeColorBtn;
	//////////////////////////////////////////////////////////////////////
	// style resources
	@InjectedResource(key = "TextArtControls.labelColor")
	protected Color labelColor;
	@InjectedResource(key = "TextArtControls.labelFont")
	protected Font labelFont;
	//////////////////////////////////////////////////////////////////////

	///////////////////////////////////////////////////////////////////////////////////////////

	public boolean setSelectedObjects(List<PageObject> objs) {

		boolean locked = true;
		boolean multiObj = false;
		// With no current rendering, locked stays true, so every control below is disabled and the
		// add button too.
		if (Builder.mainDialog.getCanvas().getCurrentRendering() != null) {
			locked = Builder.mainDialog.getCanvas().getCurrentRendering().isLocked();
		}

		List<PageObject> list = new ArrayList<PageObject>();
		for (PageObject obj : objs) {
			if (obj instanceof TextArtObject) {
				list.add(obj);
			} else if (obj instanceof GroupObject) {
				ArrayList groupList = new ArrayList();
				((GroupObject)obj).getObjectsOfType(TextArtObject.class, groupList);
				if (groupList != null) {
					list.addAll(groupList);
					multiObj = true;
					groupList.clear();
				}
			}
		}

		// Editing is allowed only when at least one text art object was found and the rendering is
		// not locked.
		boolean isOK = list.isEmpty() || locked ? false : true;

		// Two or more text art objects selected directly also count as a multi-object edit.
		if (!multiObj) {
			if (list.size() > 1) {
				multiObj = true;
			}
		}

		// The add button depends only on the lock, not on what is selected.
		addArtBtn.setEnabled(locked ? false : true);
		// The text area, rotation and image fill/edit controls act on a single object, so they
		// stay off in a multi-object edit.
		textArea.setEnabled(isOK && !multiObj);
		fontList.setEnabled(isOK);
		sizeCombo.setEnabled(isOK);
		lineSpaceSpin.setEnabled(isOK);
		boldBtn.setEnabled(isOK);
		italicBtn.setEnabled(isOK);
		opacitySlider.setEnabled(isOK);
		rotationSlider.setEnabled(isOK && !multiObj);
		opacityField.setEnabled(isOK);
		rotationField.setEnabled(isOK && !multiObj);
		enableFillCheck.setEnabled(isOK);
		fillTypeCombo.setEnabled(isOK);
		fillTypeLabel.setEnabled(isOK);
		fillOpacitySlider.setEnabled(isOK);
		fillOpacityField.setEnabled(isOK);
		solidFillBtn.setEnabled(isOK);
		gradientFillBtn.setEnabled(isOK);
		imageFillBtn.setEnabled(isOK && !multiObj);
		imageEditBtn.setEnabled(isOK && !multiObj);
		textureTable.setEnabled(isOK);
		enableStrokeCheck.setEnabled(isOK);
		strokeFillTypeCombo.setEnabled(isOK);
		strokeFillTypeLabel.setEnabled(isOK);
		strokeOpacityLabel.setEnabled(isOK);
		strokeOpacityField.setEnabled(isOK);
		strokeOpacitySlider.setEnabled(isOK);
		strokeWidthLabel.setEnabled(isOK);
		strokeWidthField.setEnabled(isOK);
		strokeWidthSlider.setEnabled(isOK);
		enableBevelCheck.setEnabled(isOK);
		bevelShapeCombo.setEnabled(isOK);
		bevelShapeLabel.setEnabled(isOK);
		bevelHeightField.setEnabled(isOK);
		bevelHeightLabel.setEnabled(isOK);
		bevelHeightSlider.setEnabled(isOK);
		bevelSoftnessLabel.setEnabled(isOK);
		bevelSoftnessField.setEnabled(isOK);
		bevelSoftnessSlider.setEnabled(isOK);
		strokeSolidFillBtn.setEnabled(isOK);
		strokeGradientFillBtn.setEnabled(isOK);
		strokeNeonEdgeFillBtn.setEnabled(isOK);
		strokeNeonCenterFillBtn.setEnabled(isOK);
		strokeGlowFillBtn.setEnabled(isOK);
		enableShadowCheck.setEnabled(isOK);
		shadowOpacityLabel.setEnabled(isOK);
		shadowOpacityField.setEnabled(isOK);
		shadowOpacitySlider.setEnabled(isOK);
		xOffsetSpin.setEnabled(isOK);
		yOffsetSpin.setEnabled(isOK);
		shadowBlurLabel.setEnabled(isOK);
		shadowBlurField.setEnabled(isOK);
		shadowBlurSlider.setEnabled(isOK);
		shadowFillBtn.setEnabled(isOK);

		enableShapeCheck.setEnabled(isOK);
		shapeTypeCombo.setEnabled(isOK);
		shapeArcAngleLabel.setEnabled(isOK);
		shapeArcAngleField.setEnabled(isOK);
		shapeArcAngleSlider.setEnabled(isOK);
		shapeArcDownBtn.setEnabled(isOK);
		shapeShearXLabel.setEnabled(isOK);
		shapeShearXField.setEnabled(isOK);
		shapeShearXSlider.setEnabled(isOK);
		shapeShearYLabel.setEnabled(isOK);
		shapeShearYField.setEnabled(isOK);
		shapeShearYSlider.setEnabled(isOK);
		shapeWaveHeightLabel.setEnabled(isOK);
		shapeWaveHeightField.setEnabled(isOK);
		shapeWaveHeightSlider.setEnabled(isOK);

		// This runs after the blanket enables of the shape controls above, so any state it sets
		// takes precedence.
		setShapeOptionsState(isOK);

		enableThreeDCheck.setEnabled(isOK);
		x3DOffset.setEnabled(isOK);
		y3DOffset.setEnabled(isOK);
		threeDEdgeColorBtn.setEnabled(isOK);

		if (isOK) {
			// The collected list is kept for later edits; textArtObj is not changed on this path.
			textArtObjects = list;
		} else {
			textArtObj = null;
			textArtObjects = null;
			// The text listener is suspended while the area is blanked, so clearing it is not
			// handled as a text edit.
			disableTextListener();
			textArea.setText("");
			enableTextListener();
		}

		return isOK;
	}

	///////////////////////////////////////////////////////////////////////////////////

	protected JPanel getFontPanel() throws Exception {

		// create fontPanel
		JPanel fontPanel = new JPanel();
		fontPanel.setOpaque(false);
		fontPanel.setLayout(new BoxLayout(fontPanel, BoxLayout.Y_AXIS));
		Border empty0553 = BorderFactory.createEmptyBorder(0, 5, 5, 5);
		fontPanel.setBorder(empty0553);

		// font label
		JLabel fontLbl = new JLabel("Select Font");
		fontLbl.setFont(labelFont);
		fontLbl.setForeground(labelColor);
		Box fontTitleBox = Box.createHorizontalBox();
		fontTitleBox.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		fontTitleBox.add(Box.createHorizontalGlue());
		fontTitleBox.add(fontLbl);
		fontTitleBox.add(Box.createHorizontalGlue());
		fontPanel.add(fontTitleBox);

		// All font combos share the handler's model, and the handler is also given this combo
		// below.
		fontList = new JComboBox(FontsComboBoxHandler.getInstance().getFontsModel());
		SearchableUtils.installSearchable(fontList);
		fontList.setRenderer(fontListCellRenderer);
		fontList.setActionCommand("Font Style");
		fontList.setOpaque(false);
		// select font
		String fontName = Prefs.getInstance().getProperty("fontName");
		// Falls back to Arial when no font name has been saved in preferences.
		if (fontName == null) {
			fontName = "Arial";
		}
		// The prototype value sizes the combo from this one name.
		fontList.setPrototypeDisplayValue(fontName);
		fontList.setSelectedItem(fontName);
		fontList.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		fontList.addActionListener(this);
		FontsComboBoxHandler.getInstance().addComboBox(fontList);

		fontPanel.add(Box.createVerticalStrut(2));
		fontPanel.add(fontList);
		///////
		JLabel sizeLbl = new JLabel("Size");
		sizeLbl.setFont(labelFont);
		sizeLbl.setForeground(labelColor);
		Box sizeTitle = Box.createHorizontalBox();
		sizeTitle.add(sizeLbl);

		String[] sizeArray = Utility.toArray(Res.get("FontSizes"));
		sizeCombo = new JComboBox(sizeArray);
		sizeCombo.setOpaque(false);
		sizeCombo.setRequestFocusEnabled(false);
		sizeCombo.setEditable(true);
		sizeCombo.addActionListener(this);
		sizeCombo.setFont(labelFont);
		sizeCombo.setForeground(labelColor);
		Dimension dim = sizeCombo.getPreferredSize();
		// Narrows the editable size combo by 60 pixels, but never below 40. For example, 110
		// becomes 50, and 90 would become 30, so it is held at 40.
		dim.width -= 60;
		dim.width = Math.max(dim.width, 40);
		sizeCombo.setPreferredSize(dim);

		DefaultListCellRenderer rightRenderer = new DefaultListCellRenderer();
		rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
		sizeCombo.setRenderer(rightRenderer);
		// Right-aligns typed sizes to match the right-aligned list renderer above.
		Component editor = sizeCombo.getEditor().getEditorComponent();
		if (editor instanceof JTextField) {
			JTextField field = (JTextField)editor;
			field.setHorizontalAlignment(SwingConstants.RIGHT);
		}

		Box sizeBox = Box.createVerticalBox();
		sizeBox.add(sizeTitle);
		sizeBox.add(Box.createVerticalStrut(2));
		sizeBox.add(sizeCombo);

		////////
		JLabel spaceLbl = new JLabel("Line Spacing");
		spaceLbl.setFont(labelFont);
		spaceLbl.setForeground(labelColor);
		Box spaceTitle = Box.createHorizontalBox();
		spaceTitle.add(spaceLbl);

		// Line spacing runs from -10 to 10 in steps of 0.1, held as Float values and shown with
		// one decimal.
		lineSpaceSpin = new JSpinner(new SpinnerNumberModel(new Float(0), new Float(-10.0), new Float(10), new Float(0.1)));
		lineSpaceSpin.setEditor(new JSpinner.NumberEditor(lineSpaceSpin, "0.0"));
		lineSpaceSpin.setOpaque(false);
		lineSpaceSpin.setFocusable(false);
		lineSpaceSpin.getEditor().setFocusable(false);
		lineSpaceSpin.getEditor().setFont(labelFont);
		lineSpaceSpin.getEditor().setForeground(labelColor);
		lineSpaceSpin.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent event) {
				// Changes that arrive while StyleEditor reports it is processing an event are
				// ignored, so only other changes reach setLineSpacing.
				if (!StyleEditor.INSTANCE.isProcessingEvent()) {
					setLineSpacing();
				}
			}
		});

		dim = lineSpaceSpin.getPreferredSize();
		// The maximum size is set to the same narrowed size, so the box layout cannot stretch the
		// spinner wider again.
		dim.width -= 10;
		lineSpaceSpin.setPreferredSize(dim);
		lineSpaceSpin.setMaximumSize(dim);

		Box spaceBox = Box.createVerticalBox();
		spaceBox.add(spaceTitle);
		spaceBox.add(Box.createVerticalStrut(2));
		spaceBox.add(lineSpaceSpin);

		Box sizeSpaceBox = Box.createHorizontalBox();
		sizeSpaceBox.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		sizeSpaceBox.add(Box.createHorizontalGlue());
		sizeSpaceBox.add(sizeBox);
		sizeSpaceBox.add(Box.createHorizontalStrut(20));
		sizeSpaceBox.add(spaceBox);
		sizeSpaceBox.add(Box.createHorizontalGlue());

		fontPanel.add(Box.createVerticalStrut(10));
		fontPanel.add(sizeSpaceBox);

		//////
		JLabel styleLbl = new JLabel("Style");
		styleLbl.setFont(labelFont);
		styleLbl.setForeground(labelColor);
		Box styleTitle = Box.createHorizontalBox();
		styleTitle.add(styleLbl);

		boldBtn = new JToggleButton();
		// On Windows only the content fill is turned off. Elsewhere the button is made non-opaque
		// and borderless, so only the icons show.
		if (Utility.isWindowsOS()) {
			boldBtn.setContentAreaFilled(false);
		} else {
			boldBtn.setOpaque(false);
			boldBtn.setBorderPainted(false);
		}
		boldBtn.setIcon(Utility.injectIcon("CP_textArtBold"));
		boldBtn.setRolloverIcon(Utility.injectIcon("CP_textArtBoldOver"));
		// The selected icon matches the pressed icon, so a toggled-on button keeps looking
		// pressed.
		boldBtn.setSelectedIcon(Utility.injectIcon("CP_textArtBoldPressed"));
		boldBtn.setPressedIcon(Utility.injectIcon("CP_textArtBoldPressed"));
		boldBtn.setFocusable(false);
		boldBtn.setFocusPainted(false);
		// The shared action listener tells the buttons apart by these StyleEditor commands.
		boldBtn.setActionCommand(StyleEditor.BOLDSTYLE);
		boldBtn.addActionListener(this);
		boldBtn.setMargin(app.getLookAndFeel().getButtonInsets());

		italicBtn = new JToggleButton();
		if (Utility.isWindowsOS()) {
			italicBtn.setContentAreaFilled(false);
		} else {
			italicBtn.setOpaque(false);
			italicBtn.setBorderPainted(false);
		}
		italicBtn.setIcon(Utility.injectIcon("CP_textArtItalic"));
		italicBtn.setRolloverIcon(Utility.injectIcon("CP_textArtItalicOver"));
		italicBtn.setSelectedIcon(Utility.injectIcon("CP_textArtItalicPressed"));
		italicBtn.setPressedIcon(Utility.injectIcon("CP_textArtItalicPressed"));
		italicBtn.setFocusable(false);
		italicBtn.setFocusPainted(false);
		italicBtn.setActionCommand(StyleEditor.ITALICSTYLE);
		italicBtn.addActionListener(this);
		italicBtn.setMargin(app.getLookAndFeel().getButtonInsets());

		// Equal sizes keep the two buttons evenly matched in the grid below.
		Utility.equalSizes(new JComponent[]{boldBtn, italicBtn});

		JPanel styleBtnPanel = new JPanel(new GridBagLayout());
		styleBtnPanel.setOpaque(false);
		GridBagConstraints gbc = new GridBagConstraints();
		// Each button takes half the spare width. The northeast and northwest anchors pull them
		// together at the centre line.
		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.weighty = 1;
		gbc.weightx = 0.5;
		styleBtnPanel.add(boldBtn, gbc);
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 0.5;
		gbc.weighty = 1;
		styleBtnPanel.add(italicBtn, gbc);
		Box styleBox = Box.createVerticalBox();
		styleBox.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		styleBox.add(styleTitle);
		styleBox.add(styleBtnPanel);
		fontPanel.add(Box.createVerticalStrut(10));
		fontPanel.add(styleBox);
		fontPanel.add(Box.createVerticalGlue());

		return fontPanel;
	}

}
