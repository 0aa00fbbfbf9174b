/*
 * Sets up the stamp panel from the buttons, number fields and sliders inherited from
 * StampControls. Every button uses this panel as its listener, so clicks reach the handler it
 * inherits from StampControls. The rotation and opacity sliders are set up through
 * AppControls.applySliders and AppControls.sliderRow, with this panel as the SliderPanel.
 * getSliderObjects tells the slider code which objects to change.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.model.PageObject;

import java.util.List;

/**
 * The stamp panel: every button and number field goes to StampControls, and the sliders turn or
 * fade the selection.
 */
public class AppStampControls extends StampControls implements AppControls.SliderPanel
{
	protected void jbInit() throws Exception
	{
		AppControls.button(addImgBtn, "Add", null, this, labelFont, panelTextColor);
		AppControls.button(addSplatBtn, "Splatter", null, this, labelFont, panelTextColor);
		AppControls.button(editBtn, "Edit", null, this, labelFont, panelTextColor);
		AppControls.button(resetImgBtn, "Reset", null, this, labelFont, panelTextColor);
		AppControls.button(removeImgBtn, "Remove", null, this, labelFont, panelTextColor);
		AppControls.button(fillColorBtn, "Color", null, this, labelFont, panelTextColor);
		AppControls.button(matchColorBtn, "Match", null, this, labelFont, panelTextColor);
		AppControls.button(blackObjBtn, "Black", null, this, labelFont, panelTextColor);
		AppControls.button(whiteObjBtn, "White", null, this, labelFont, panelTextColor);
		AppControls.button(markerBtn, "Marker", null, this, labelFont, panelTextColor);
		AppControls.button(shadowBtn, "Shadow", null, this, labelFont, panelTextColor);
		AppControls.button(cropBtn, "Crop", null, this, labelFont, panelTextColor);
		// Mirror and Flip are the only stamp buttons given an action command, and in each case it
		// is the same as the caption.
		AppControls.button(flipHorizBtn, "Mirror", "Mirror", this, labelFont, panelTextColor);
		AppControls.button(flipVertBtn, "Flip", "Flip", this, labelFont, panelTextColor);
		AppControls.button(rotateLeftBtn, "Left", null, this, labelFont, panelTextColor);
		AppControls.button(rotateRightBtn, "Right", null, this, labelFont, panelTextColor);

		AppControls.applySliders(rotationSlider, opacitySlider, this);
		// One TabKeyHandler is shared by both slider rows below.
		TabKeyHandler tabs = new TabKeyHandler();
		AppControls.stack(this,
			AppControls.group("Stamp", 3, labelFont, panelTextColor, addImgBtn, addSplatBtn, editBtn, resetImgBtn, removeImgBtn),
			AppControls.group("Color", 3, labelFont, panelTextColor, fillColorBtn, matchColorBtn, blackObjBtn, whiteObjBtn, markerBtn),
			AppControls.group("Edit", 3, labelFont, panelTextColor, shadowBtn, cropBtn, flipHorizBtn, flipVertBtn,
				rotateLeftBtn, rotateRightBtn),
			AppControls.sliderRow("Rotation", rotationFld, rotationSlider, -180, 180, 0, this, this, tabs, labelFont, panelTextColor),
			AppControls.sliderRow("Opacity", opacityFld, opacitySlider, 0, 100, 100, this, this, tabs, labelFont, panelTextColor));
	}

	/**
	 * Returns null while inProcess is true and otherwise returns currObjs. A caller must treat
	 * null as having no objects to change.
	 */
	public List<PageObject> getSliderObjects() { return inProcess ? null : currObjs; }
}
