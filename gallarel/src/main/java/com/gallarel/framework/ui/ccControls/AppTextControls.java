/*
 * Sets up the text panel and sends each control to one of two handlers. Buttons whose work lives
 * in StyleEditor.INSTANCE get an action command and the editor as their listener, while black,
 * white, rotate and flip go to this panel. The font, size, spacing, tracking and column controls
 * are created here. Their listeners skip changes while the editor reports that it is processing an
 * event, so values the editor pushes into the controls are not sent back to it. getSliderObjects
 * applies the same check to the rotation and opacity sliders.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.framework.StyleEditor;
import com.gallarel.model.PageObject;
import com.gallarel.model.TextObject;
import com.gallarel.renderer.FontListCellRenderer;
import com.gallarel.util.Res;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyleConstants;

/**
 * The text panel: font, style, alignment, colour, shadow and the add, edit and remove buttons go
 * to the style editor by their commands, rotate, flip and black or white to TextControls, and the
 * spinners and sliders set spacing, tracking, columns, rotation and opacity.
 */
public class AppTextControls extends TextControls implements AppControls.SliderPanel
{
	protected void jbInit() throws Exception
	{
		// Declared final so the anonymous listeners below can capture it. All of them talk to the
		// single StyleEditor.INSTANCE.
		final StyleEditor editor = StyleEditor.INSTANCE;
		AppControls.button(addTextBtn, "Add Text", "New Text", editor, labelFont, panelTextColor);
		AppControls.button(editTextBtn, "Edit", "Text Edit", editor, labelFont, panelTextColor);
		AppControls.button(removeTextBtn, "Remove", "Remove", editor, labelFont, panelTextColor);
		AppControls.button(setAllTextBtn, "All Fonts", "SetAllProjectFonts", editor, labelFont, panelTextColor);
		AppControls.button(shadowBtn, "Shadow", "Shadow", editor, labelFont, panelTextColor);
		AppControls.button(photoTextBtn, "Photo", "PICTURE", editor, labelFont, panelTextColor);
		AppControls.button(fillColorBtn, "Color", "NewColor", editor, labelFont, panelTextColor);
		AppControls.button(matchColorBtn, "Match", "MatchColor", editor, labelFont, panelTextColor);
		AppControls.button(blackObjBtn, "Black", null, this, labelFont, panelTextColor);
		AppControls.button(whiteObjBtn, "White", null, this, labelFont, panelTextColor);
		AppControls.button(rotateLeftBtn, "Left", null, this, labelFont, panelTextColor);
		AppControls.button(rotateRightBtn, "Right", null, this, labelFont, panelTextColor);
		AppControls.button(flipHorizBtn, "Mirror", null, this, labelFont, panelTextColor);
		AppControls.button(flipVertBtn, "Flip", null, this, labelFont, panelTextColor);
		AppControls.button(boldBtn, "B", "Bold", editor, labelFont, panelTextColor);
		AppControls.button(italicBtn, "I", "Italic", editor, labelFont, panelTextColor);
		AppControls.button(underlineBtn, "U", "Underline", editor, labelFont, panelTextColor);
		AppControls.button(leftBtn, "Left", "Left", editor, labelFont, panelTextColor);
		AppControls.button(centerBtn, "Center", "Center", editor, labelFont, panelTextColor);
		AppControls.button(rightBtn, "Right", "Right", editor, labelFont, panelTextColor);
		// Justify gets its own listener, which calls setAlignment directly, while Left, Center and
		// Right send their command to the editor. Clicks made while the editor is processing an
		// event are ignored.
		AppControls.button(justifyBtn, "Justify", "Justify", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!editor.isProcessingEvent())
					editor.setAlignment(StyleConstants.ALIGN_JUSTIFIED);
			}
		}, labelFont, panelTextColor);
		AppControls.button(topBtn, "Top", "Top", editor, labelFont, panelTextColor);
		AppControls.button(middleBtn, "Middle", "Middle", editor, labelFont, panelTextColor);
		AppControls.button(bottomBtn, "Bottom", "Bottom", editor, labelFont, panelTextColor);
		// The button groups allow only one horizontal and one vertical alignment to be selected at
		// a time, starting at Left and Top. setSelected fires no action event, so these starting
		// choices are not sent to the editor.
		alignmentGroup = new ButtonGroup();
		alignmentGroup.add(leftBtn);
		alignmentGroup.add(centerBtn);
		alignmentGroup.add(rightBtn);
		alignmentGroup.add(justifyBtn);
		leftBtn.setSelected(true);
		verticalGroup = new ButtonGroup();
		verticalGroup.add(topBtn);
		verticalGroup.add(middleBtn);
		verticalGroup.add(bottomBtn);
		topBtn.setSelected(true);

		// Unlike the other buttons, this one is created here and stored from the value
		// AppControls.button returns. A click calls saveAsDefault.
		defaultsBtn = AppControls.button(new JButton(), "Save as Default", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveAsDefault();
			}
		}, labelFont, panelTextColor);

		// Text to shape offers the shapes the style editor applies from its menu items.
		final JPopupMenu shapeMenu = new JPopupMenu();
		// Each key is looked up in Res to get the item's text, but every item gets the same
		// command, Res.get("StyleEditor.Edit"). The command alone therefore does not say which
		// shape was chosen.
		for (String key : new String[] {"RegularText", "TextOver", "TextUnder", "TextOutside", "TextInside"}) {
			JMenuItem item = new JMenuItem(Res.get(key));
			item.setActionCommand(Res.get("StyleEditor.Edit"));
			item.addActionListener(editor);
			shapeMenu.add(item);
		}
		AppControls.button(textToShapeBtn, "Text Shape", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The menu opens at the button's left edge, just below its bottom.
				shapeMenu.show(textToShapeBtn, 0, textToShapeBtn.getHeight());
			}
		}, labelFont, panelTextColor);

		// The combo shares the font model held by FontsComboBoxHandler and is registered with it.
		// Both this panel and the editor receive its "Font Style" action.
		fontList = new JComboBox(FontsComboBoxHandler.getInstance().getFontsModel());
		FontsComboBoxHandler.getInstance().addComboBox(fontList);
		fontList.setRenderer(new FontListCellRenderer());
		fontList.setActionCommand("Font Style");
		fontList.addActionListener(this);
		fontList.addActionListener(editor);
		// The sizes are plain strings and the combo is editable, so the editor can receive any
		// typed text, not only these values.
		sizeCombo = new JComboBox(new String[] {"8", "10", "12", "14", "18", "24", "28", "36", "48", "60", "72", "96"});
		sizeCombo.setEditable(true);
		sizeCombo.setActionCommand("Font Size");
		sizeCombo.addActionListener(editor);

		// The model depends on bEditTextOnCanvas. When it is true, the model holds Float values
		// from 0.5 to 5 in steps of 0.1, starting at 1. Otherwise it holds integers from -50 to
		// 200, starting at TextObject.DEFAULT_FONTLEADING, which must lie in that range or the
		// model constructor throws.
		lineSpaceSpin = new JSpinner(bEditTextOnCanvas ? new SpinnerNumberModel(Float.valueOf(1f), Float.valueOf(0.5f), Float.valueOf(5f), Float.valueOf(0.1f))
				: new SpinnerNumberModel(TextObject.DEFAULT_FONTLEADING, -50, 200, 1));
		lineSpaceSpin.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Changes made while the editor is processing an event, or while currObjs is null,
				// are not passed on.
				if (!editor.isProcessingEvent() && currObjs != null) {
					// The same flag picks the setter. Otherwise getLineSpacing is truncated by the
					// int cast, so 12.9 would become 12.
					if (bEditTextOnCanvas)
						editor.setLineSpacing(getLineSpacing());
					else
						editor.setLineSpacing((int) getLineSpacing());
				}
			}
		});
		trackingSpin = new JSpinner(new SpinnerNumberModel(Float.valueOf(0f), Float.valueOf(-0.5f), Float.valueOf(1f), Float.valueOf(0.01f)));
		trackingSpin.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (!editor.isProcessingEvent() && currObjs != null)
					editor.setTracking(getTracking());
			}
		});
		// Columns are whole numbers from 1 to 6, guarded the same way as line spacing.
		columnsSpin = new JSpinner(new SpinnerNumberModel(1, 1, 6, 1));
		columnsSpin.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (!editor.isProcessingEvent() && currObjs != null)
					editor.setColumns(getColumns());
			}
		});

		AppControls.applySliders(rotationSlider, opacitySlider, this);
		TabKeyHandler tabs = new TabKeyHandler();
		// The Save as Default button sits alone in a final group with an empty title.
		AppControls.stack(this,
			AppControls.group("Text", 3, labelFont, panelTextColor, addTextBtn, editTextBtn, removeTextBtn, setAllTextBtn,
				textToShapeBtn, photoTextBtn),
			AppControls.group("Font", 1, labelFont, panelTextColor, fontList, sizeCombo),
			AppControls.group("Style", 4, labelFont, panelTextColor, boldBtn, italicBtn, underlineBtn, shadowBtn,
				leftBtn, centerBtn, rightBtn, justifyBtn, topBtn, middleBtn, bottomBtn),
			AppControls.group("Spacing, Tracking, Columns", 3, labelFont, panelTextColor, lineSpaceSpin, trackingSpin, columnsSpin),
			AppControls.group("Color", 4, labelFont, panelTextColor, fillColorBtn, matchColorBtn, blackObjBtn, whiteObjBtn),
			AppControls.group("Turn", 4, labelFont, panelTextColor, rotateLeftBtn, rotateRightBtn, flipHorizBtn, flipVertBtn),
			AppControls.sliderRow("Rotation", rotationFld, rotationSlider, -180, 180, 0, this, this, tabs, labelFont, panelTextColor),
			AppControls.sliderRow("Opacity", opacityFld, opacitySlider, 0, 100, 100, this, this, tabs, labelFont, panelTextColor),
			AppControls.group("", 1, labelFont, panelTextColor, defaultsBtn));
	}

	/**
	 * AppStampControls checks its own inProcess flag, but this method returns null while
	 * StyleEditor.INSTANCE reports that it is processing an event. Slider changes made during that
	 * time reach no objects.
	 */
	public List<PageObject> getSliderObjects() { return StyleEditor.INSTANCE.isProcessingEvent() ? null : currObjs; }
}
