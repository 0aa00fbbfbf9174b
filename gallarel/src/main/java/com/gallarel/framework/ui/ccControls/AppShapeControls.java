/*
 * Builds the shape panel. The fill, outline and shadow buttons share ShapeEditor.INSTANCE as
 * listener and are told apart by their commands; Add Shape and Add Line forward to their actions
 * through ActionFactory at each click; the rest go to the inherited ShapeControls handler with
 * their own commands. The buttons form three titled grids above the rotation and opacity rows,
 * whose sliders applySliders ties to getSliderObjects.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.framework.ShapeEditor;
import com.gallarel.model.PageObject;
import com.gallarel.ui.actions.AddLineAction;
import com.gallarel.ui.actions.AddShapeAction;

import java.util.List;

/**
 * The shape panel: fill, outline and shadow go to the shape editor by their commands, the other
 * buttons and the number fields to ShapeControls, and the sliders turn or fade the selection.
 */
public class AppShapeControls extends ShapeControls implements AppControls.SliderPanel
{
	protected void jbInit() throws Exception
	{
		ShapeEditor editor = ShapeEditor.INSTANCE;
		// AppControls.action looks the action up at each click, so nothing is made while the panel
		// is built.
		AppControls.button(addShapeBtn, "Add Shape", null, AppControls.action(AddShapeAction.class), labelFont, panelTextColor);
		AppControls.button(addLineBtn, "Add Line", null, AppControls.action(AddLineAction.class), labelFont, panelTextColor);
		AppControls.button(changeShapeBtn, "Change", null, this, labelFont, panelTextColor);
		AppControls.button(editBtn, "Edit", null, this, labelFont, panelTextColor);
		AppControls.button(resetShapeBtn, "Reset", null, this, labelFont, panelTextColor);
		AppControls.button(removeShapeBtn, "Remove", null, this, labelFont, panelTextColor);
		// These eight editor buttons share one listener and differ only in the command each sets,
		// while the caption is free text.
		AppControls.button(fillColorBtn, "Color", "NewColor", editor, labelFont, panelTextColor);
		AppControls.button(matchColorBtn, "Match", "MatchColor", editor, labelFont, panelTextColor);
		AppControls.button(blackObjBtn, "Black", "BlackShape", editor, labelFont, panelTextColor);
		AppControls.button(whiteObjBtn, "White", "WhiteShape", editor, labelFont, panelTextColor);
		AppControls.button(fillPaperBtn, "Paper", "Fill Paper", editor, labelFont, panelTextColor);
		AppControls.button(fillPhotoBtn, "Photo", "PICTURE", editor, labelFont, panelTextColor);
		AppControls.button(outlineBtn, "Outline", "Outline", editor, labelFont, panelTextColor);
		AppControls.button(shadowBtn, "Shadow", "Shadow", editor, labelFont, panelTextColor);
		// From here on the commands are null, so these buttons keep their own and reach
		// ShapeControls.
		AppControls.button(cropBtn, "Crop", null, this, labelFont, panelTextColor);
		AppControls.button(flipHorizBtn, "Mirror", null, this, labelFont, panelTextColor);
		AppControls.button(flipVertBtn, "Flip", null, this, labelFont, panelTextColor);
		AppControls.button(rotateLeftBtn, "Left", null, this, labelFont, panelTextColor);
		AppControls.button(rotateRightBtn, "Right", null, this, labelFont, panelTextColor);
		AppControls.button(rotate180Btn, "180", null, this, labelFont, panelTextColor);

		// Added before sliderRow sets the start values, so those setValue calls reach these
		// listeners; they act only when getSliderObjects is not null.
		AppControls.applySliders(rotationSlider, opacitySlider, this);
		TabKeyHandler tabs = new TabKeyHandler();
		// Fill's six buttons in three columns make two full rows; Edit's eight make three rows,
		// the last holding Right and 180.
		AppControls.stack(this,
			AppControls.group("Shape", 2, labelFont, panelTextColor, addShapeBtn, addLineBtn, changeShapeBtn, editBtn,
				resetShapeBtn, removeShapeBtn),
			AppControls.group("Fill", 3, labelFont, panelTextColor, fillColorBtn, matchColorBtn, blackObjBtn, whiteObjBtn,
				fillPaperBtn, fillPhotoBtn),
			AppControls.group("Edit", 3, labelFont, panelTextColor, outlineBtn, shadowBtn, cropBtn, flipHorizBtn, flipVertBtn,
				rotateLeftBtn, rotateRightBtn, rotate180Btn),
			AppControls.sliderRow("Rotation", rotationFld, rotationSlider, -180, 180, 0, this, this, tabs, labelFont, panelTextColor),
			AppControls.sliderRow("Opacity", opacityFld, opacitySlider, 0, 100, 100, this, this, tabs, labelFont, panelTextColor));
	}

	/**
	 * Null while inProcess, so slider values the panel sets while showing a selection post no
	 * rotation or opacity edit; outside it, rotation turns only the first object of currObjs.
	 */
	public List<PageObject> getSliderObjects() { return inProcess ? null : currObjs; }
}
