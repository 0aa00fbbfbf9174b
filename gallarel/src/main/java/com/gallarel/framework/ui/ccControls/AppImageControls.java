/*
 * Builds the photo panel. Most buttons carry a command and share ImageEditor.INSTANCE as listener,
 * so the editor tells them apart by command; the rotate buttons go to the inherited ImageControls
 * handler, Add Frame calls addTemplateBox, and Rip Edges looks up its action at each click. The
 * buttons fall into three titled grids above the rotation and opacity rows, and applySliders ties
 * those sliders to the list getSliderObjects returns.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.framework.ImageEditor;
import com.gallarel.model.PageObject;
import com.gallarel.ui.actions.RipEdgeAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

/**
 * The photo panel: the buttons go to the image editor by their commands, the rotate buttons and
 * the number fields to ImageControls, and the sliders turn or fade the selected photos.
 */
public class AppImageControls extends ImageControls implements AppControls.SliderPanel
{
	protected void jbInit() throws Exception
	{
		ImageEditor editor = ImageEditor.INSTANCE;
		// A button's command is what the shared editor listener receives, so changing one of these
		// strings changes which editor operation the button runs, while the caption is free text.
		AppControls.button(addImgBtn, "Add Photo", "New Image", editor, labelFont, panelTextColor);
		AppControls.button(addBoxBtn, "Add Frame", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addTemplateBox();
			}
		}, labelFont, panelTextColor);
		AppControls.button(replaceImgBtn, "Replace", "Replace", editor, labelFont, panelTextColor);
		AppControls.button(removeImgBtn, "Remove", "Remove", editor, labelFont, panelTextColor);
		AppControls.button(cropBtn, "Crop", "Crop", editor, labelFont, panelTextColor);
		AppControls.button(redeyeBtn, "Red Eye", "Redeye", editor, labelFont, panelTextColor);
		AppControls.button(zoomInBtn, "Zoom In", "Zoom In", editor, labelFont, panelTextColor);
		AppControls.button(zoomOutBtn, "Zoom Out", "Zoom Out", editor, labelFont, panelTextColor);
		// The rotate buttons get commands too, but they go to this panel rather than to the
		// editor.
		AppControls.button(rotateLeftBtn, "Left", "Rotate Left", this, labelFont, panelTextColor);
		AppControls.button(rotateRightBtn, "Right", "Rotate Right", this, labelFont, panelTextColor);
		AppControls.button(rotate180Btn, "180", "Rotate 180", this, labelFont, panelTextColor);
		AppControls.button(mirrorBtn, "Mirror", "Mirror", editor, labelFont, panelTextColor);
		AppControls.button(flipBtn, "Flip", "Flip", editor, labelFont, panelTextColor);
		AppControls.button(editBtn, "Edit", "Edit", editor, labelFont, panelTextColor);
		AppControls.button(effectBtn, "Effects", "Choose Effect", editor, labelFont, panelTextColor);
		AppControls.button(colorizeBtn, "Colorize", "Colorize", editor, labelFont, panelTextColor);
		AppControls.button(shapeBtn, "Shape", "Choose Shape", editor, labelFont, panelTextColor);
		// AppControls.action asks ActionFactory for the RipEdgeAction on each click and forwards
		// the event to it.
		AppControls.button(ripEdgeBtn, "Rip Edges", null, AppControls.action(RipEdgeAction.class), labelFont, panelTextColor);
		AppControls.button(matteBtn, "Matte", "Matte", editor, labelFont, panelTextColor);
		AppControls.button(shadowBtn, "Shadow", "Shadow", editor, labelFont, panelTextColor);

		// Added before sliderRow sets the start values, so those setValue calls reach these
		// listeners; they act only when getSliderObjects is not null.
		AppControls.applySliders(rotationSlider, opacitySlider, this);
		TabKeyHandler tabs = new TabKeyHandler();
		// The list order is the on-screen order: Edit's ten buttons in three columns make four
		// rows with Flip alone in the last, and Effects' six in two columns make three.
		AppControls.stack(this,
			AppControls.group("Photo", 2, labelFont, panelTextColor, addImgBtn, addBoxBtn, replaceImgBtn, removeImgBtn),
			AppControls.group("Edit", 3, labelFont, panelTextColor, cropBtn, redeyeBtn, editBtn, zoomInBtn, zoomOutBtn,
				mirrorBtn, rotateLeftBtn, rotateRightBtn, rotate180Btn, flipBtn),
			AppControls.group("Effects", 2, labelFont, panelTextColor, effectBtn, colorizeBtn, shapeBtn, ripEdgeBtn,
				matteBtn, shadowBtn),
			AppControls.sliderRow("Rotation", rotationFld, rotationSlider, -180, 180, 0, this, this, tabs, labelFont, panelTextColor),
			AppControls.sliderRow("Opacity", opacityFld, opacitySlider, 0, 100, 100, this, this, tabs, labelFont, panelTextColor));
	}

	/**
	 * Null while inProcess keeps slider values set by the panel itself from becoming rotation or
	 * opacity edits.
	 */
	public List<PageObject> getSliderObjects() { return inProcess ? null : currObjs; }
}
