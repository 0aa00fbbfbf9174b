/*
 * Builds the paint panel and wires its three kinds of slider. The brush size slider changes the
 * paint editor's tool size on every move without an undo step, the line thickness slider posts one
 * Undo_PropertyEdit per released change to currObj, and the rotation and opacity sliders go
 * through applySliders to the list from getSliderObjects. Brush and eraser form one exclusive
 * pair, and each brush shape appears both in the brushesMenu box and as a popup item that calls
 * handleToolShape.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.framework.Builder;
import com.gallarel.model.LineObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.PaintObject;
import com.gallarel.ui.undo.Undo_PropertyEdit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The paint panel: every button, menu and number field goes to PaintControls; the brush size
 * goes to the paint editor, the line thickness to the selected line, and the rotation and
 * opacity sliders turn or fade the selection.
 */
public class AppPaintControls extends PaintControls implements AppControls.SliderPanel
{
	protected void jbInit() throws Exception
	{
		AppControls.button(addImgBtn, "Add Paint", null, this, labelFont, panelTextColor);
		AppControls.button(addLineBtn, "Add Line", null, this, labelFont, panelTextColor);
		AppControls.button(editBtn, "Edit", null, this, labelFont, panelTextColor);
		AppControls.button(clearBtn, "Clear", null, this, labelFont, panelTextColor);
		AppControls.button(removeObjBtn, "Remove", null, this, labelFont, panelTextColor);
		AppControls.button(brushBtn, "Brush", null, this, labelFont, panelTextColor);
		AppControls.button(eraserBtn, "Eraser", null, this, labelFont, panelTextColor);
		// A ButtonGroup keeps at most one of brush and eraser selected, and brush is the one
		// selected at start.
		ButtonGroup tools = new ButtonGroup();
		tools.add(brushBtn);
		tools.add(eraserBtn);
		brushBtn.setSelected(true);
		AppControls.button(styleBtn, "Brush Shape", null, this, labelFont, panelTextColor);
		// Each name goes into both the combo box and the popup menu in the same order; shape is
		// final so each anonymous listener keeps its own name.
		for (final String shape : new String[] {"Circle", "Half Circle", "Square", "Star", "Line"}) {
			brushesMenu.addItem(shape);
			JMenuItem item = new JMenuItem(shape);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					handleToolShape(shape);
				}
			});
			popupMenu.add(item);
		}
		// Attached after the items are added: adding the first item to an empty JComboBox selects
		// it and fires an action event, which would otherwise reach the panel during setup;
		// lineStyles follows the same order.
		brushesMenu.addActionListener(this);
		for (String style : new String[] {"Solid", "Short Stitch", "Long Stitch", "Narrow Zigzag", "Wide Zigzag"})
			lineStyles.addItem(style);
		lineStyles.addActionListener(this);
		AppControls.button(fillColorBtn, "Color", null, this, labelFont, panelTextColor);
		AppControls.button(matchColorBtn, "Match", null, this, labelFont, panelTextColor);
		AppControls.button(blackColorBtn, "Black", null, this, labelFont, panelTextColor);
		AppControls.button(whiteColorBtn, "White", null, this, labelFont, panelTextColor);
		AppControls.button(flipHorizBtn, "Mirror", "Mirror", this, labelFont, panelTextColor);
		AppControls.button(flipVertBtn, "Flip", "Flip", this, labelFont, panelTextColor);
		AppControls.button(rotateLeftBtn, "Left", null, this, labelFont, panelTextColor);
		AppControls.button(rotateRightBtn, "Right", null, this, labelFont, panelTextColor);

		// Range 1 to 50, start 5, set before the listener is attached so the start value is sent
		// to no editor.
		brushSizeSlider.setMinimum(1);
		brushSizeSlider.setMaximum(50);
		brushSizeSlider.setValue(5);
		brushSizeSlider.setOpaque(false);
		brushSizeSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Acts on every change, dragging included, and only when the current object is a
				// PaintObject whose getPaintEditor is not null; nothing is posted to undo.
				if (currObj instanceof PaintObject && ((PaintObject) currObj).getPaintEditor() != null)
					((PaintObject) currObj).getPaintEditor().setToolSize(brushSizeSlider.getValue());
			}
		});
		// Range 1 to 30, start 1; as with the brush, set before its listener exists.
		lineThicknessSlider.setMinimum(1);
		lineThicknessSlider.setMaximum(30);
		lineThicknessSlider.setValue(1);
		lineThicknessSlider.setOpaque(false);
		lineThicknessSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Waits until the drag ends and skips values the panel sets itself while
				// inProcess, so one drag makes one undo step.
				if (inProcess || lineThicknessSlider.getValueIsAdjusting() || currObj == null)
					return;
				int old = currObj.getPropertyValueInt("outlineThickness");
				// An unchanged value posts nothing, for example releasing at 3 when
				// outlineThickness is already 3.
				if (old == lineThicknessSlider.getValue())
					return;
				// The old value is recorded before the new one is written, so the undo step holds
				// what the line had.
				Builder.mainDialog.getUndo().postEdit(new Undo_PropertyEdit(currObj, "Line Thickness", "outlineThickness", old));
				currObj.setPropertyValueInt("outlineThickness", lineThicknessSlider.getValue());
				Builder.mainDialog.setProjectDirty();
				currObj.getParentComponent().redraw = true;
				Builder.mainDialog.getCanvas().render();
			}
		});
		// This panel is the SliderPanel; the rows below pass null for key handling, so their
		// fields get no TabKeyHandler, unlike the other panels.
		AppControls.applySliders(rotationSlider, opacitySlider, this);
		AppControls.stack(this,
			AppControls.group("Paint", 3, labelFont, panelTextColor, addImgBtn, addLineBtn, editBtn, clearBtn, removeObjBtn),
			AppControls.group("Brush", 2, labelFont, panelTextColor, brushBtn, eraserBtn, brushesMenu, styleBtn, brushSizeSlider),
			AppControls.group("Line", 1, labelFont, panelTextColor, lineStyles, lineThicknessSlider),
			AppControls.group("Color", 4, labelFont, panelTextColor, fillColorBtn, matchColorBtn, blackColorBtn, whiteColorBtn),
			AppControls.group("Turn", 4, labelFont, panelTextColor, flipHorizBtn, flipVertBtn, rotateLeftBtn, rotateRightBtn),
			AppControls.sliderRow("Rotation", rotationFld, rotationSlider, -180, 180, 0, this, this, null, labelFont, panelTextColor),
			AppControls.sliderRow("Opacity", opacityFld, opacitySlider, 0, 100, 100, this, this, null, labelFont, panelTextColor));
	}

	/**
	 * A selected line shows its style and thickness.
	 */
	public void setStyleMenu()
	{
		// Any other selection leaves the line style and thickness controls as they are.
		if (currObj instanceof LineObject)
			setLineControls();
	}

	public List<PageObject> getSliderObjects() { return inProcess ? null : currObjs; }
}
