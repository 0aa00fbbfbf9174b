/*
 * Captions the embellishment panel's buttons, sends them to the inherited EmbellishControls
 * handler and stacks them with the rotation and opacity rows in one column. applySliders hooks the
 * sliders to the selection before sliderRow gives them their range and start value, and
 * getSliderObjects lets the sliders act only outside inProcess.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.model.PageObject;

import java.util.List;

/**
 * The embellishment panel: every button and number field goes to EmbellishControls, and the
 * sliders turn or fade the selection.
 */
public class AppEmbellishControls extends EmbellishControls implements AppControls.SliderPanel
{
	protected void jbInit() throws Exception
	{
		AppControls.button(addImgBtn, "Add", null, this, labelFont, panelTextColor);
		AppControls.button(editBtn, "Edit", null, this, labelFont, panelTextColor);
		AppControls.button(resetImgBtn, "Reset", null, this, labelFont, panelTextColor);
		AppControls.button(removeImgBtn, "Remove", null, this, labelFont, panelTextColor);
		AppControls.button(shadowBtn, "Shadow", null, this, labelFont, panelTextColor);
		AppControls.button(cropBtn, "Crop", null, this, labelFont, panelTextColor);
		// Only colorize, mirror and flip get a command here; a null command leaves each other
		// button with the command it already carries.
		AppControls.button(colorizeBtn, "Colorize", "Colorize", this, labelFont, panelTextColor);
		AppControls.button(flipHorizBtn, "Mirror", "Mirror", this, labelFont, panelTextColor);
		AppControls.button(flipVertBtn, "Flip", "Flip", this, labelFont, panelTextColor);
		AppControls.button(rotateLeftBtn, "Left", null, this, labelFont, panelTextColor);
		AppControls.button(rotateRightBtn, "Right", null, this, labelFont, panelTextColor);
		AppControls.button(rotate180Btn, "180", null, this, labelFont, panelTextColor);

		// The listeners are added before sliderRow sets the start values, so those setValue calls
		// reach them too; they change nothing while getSliderObjects gives null.
		AppControls.applySliders(rotationSlider, opacitySlider, this);
		TabKeyHandler tabs = new TabKeyHandler();
		// GridLayout fills rows of the given width in order, so the eight Edit buttons in three
		// columns make three rows, the last holding Right and 180.
		AppControls.stack(this,
			AppControls.group("Embellishment", 2, labelFont, panelTextColor, addImgBtn, editBtn, resetImgBtn, removeImgBtn),
			AppControls.group("Edit", 3, labelFont, panelTextColor, shadowBtn, cropBtn, colorizeBtn, flipHorizBtn, flipVertBtn,
				rotateLeftBtn, rotateRightBtn, rotate180Btn),
			AppControls.sliderRow("Rotation", rotationFld, rotationSlider, -180, 180, 0, this, this, tabs, labelFont, panelTextColor),
			AppControls.sliderRow("Opacity", opacityFld, opacitySlider, 0, 100, 100, this, this, tabs, labelFont, panelTextColor));
	}

	/**
	 * Null while inProcess, so values the panel puts into the sliders itself post no undo step;
	 * otherwise rotation turns the first object of currObjs and opacity fades all of them.
	 */
	public List<PageObject> getSliderObjects() { return inProcess ? null : currObjs; }
}
