/*
 * Builds the page background panel in jbInit: each button is wired to an action or a handler, and
 * everything is stacked into a Background group, an Edit group and an opacity slider row. The
 * opacity slider and Remove both act on the background object of the canvas's current page, looked
 * up again from Builder.mainDialog at each event. Remove takes that object off the page, posts an
 * undo edit, marks the project dirty, renders the canvas and passes the page to setCurrentPage.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.framework.Builder;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.BackgroundColorAction;
import com.gallarel.ui.actions.BackgroundPictureAction;
import com.gallarel.ui.actions.ShopAction;
import com.gallarel.ui.undo.Undo_RemoveEdit;
import com.gallarel.util.Res;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The page background panel: the chooser buttons open the background dialogs, colour and picture
 * go to their actions, and flip, colorize, effect, opacity and apply to all go to
 * BackgroundControls.
 */
public class AppBackgroundControls extends BackgroundControls
{
	protected void jbInit()
	{
		// The colour action opens its chooser only for a button without a command or text, so
		// this button shows the action's icon and its caption stands below it.
		colorButton.setText(null);
		BackgroundColorAction colorAction = (BackgroundColorAction) ActionFactory.getAction(BackgroundColorAction.class);
		colorButton.setIcon(colorAction == null ? null : (Icon) colorAction.getValue(javax.swing.Action.LARGE_ICON_KEY));
		colorButton.setToolTipText("Color");
		colorButton.addActionListener(AppControls.action(BackgroundColorAction.class));
		colorButton.setFocusable(false);
		JLabel colorLbl = new JLabel("Color", SwingConstants.CENTER);
		colorLbl.setFont(labelFont);
		colorLbl.setForeground(panelTextColor);
		JPanel color = new JPanel(new BorderLayout());
		color.setOpaque(false);
		color.add(colorButton, BorderLayout.CENTER);
		color.add(colorLbl, BorderLayout.SOUTH);

		// Paper and Theme pass a directory name read from resources to bkgndBtn_actionPerformed,
		// while Texture passes the literal "Texture".
		AppControls.button(paperBtn, "Paper", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				bkgndBtn_actionPerformed(e, Res.get("Dir_Paper"));
			}
		}, labelFont, panelTextColor);
		AppControls.button(textureBtn, "Texture", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				bkgndBtn_actionPerformed(e, "Texture");
			}
		}, labelFont, panelTextColor);
		AppControls.button(quickMixBtn, "Theme", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				bkgndBtn_actionPerformed(e, Res.get("Dir_QuickMix"));
			}
		}, labelFont, panelTextColor);
		AppControls.button(pictureBtn, "Picture", null, AppControls.action(BackgroundPictureAction.class), labelFont, panelTextColor);
		AppControls.button(storeBtn, "Store", null, AppControls.action(ShopAction.class), labelFont, panelTextColor);
		// Unlike the other buttons, this one is created here, and the button returned by the
		// helper is stored in toAllBtn.
		toAllBtn = AppControls.button(new JButton(), "Apply to All", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				toAllBtn_actionPerformed(e);
			}
		}, labelFont, panelTextColor);
		AppControls.button(removeBtn, "Remove", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeBackground();
			}
		}, labelFont, panelTextColor);
		// These four buttons pass this panel as their listener, so their clicks go to its own
		// actionPerformed.
		AppControls.button(flipHorizBtn, "Mirror", null, this, labelFont, panelTextColor);
		AppControls.button(flipVertBtn, "Flip", null, this, labelFont, panelTextColor);
		AppControls.button(colorizeBtn, "Colorize", "Colorize", this, labelFont, panelTextColor);
		AppControls.button(effectBtn, "Effects", "Choose Effect", this, labelFont, panelTextColor);

		// The range is 0 to 100 and starts at 100. A slider value of 40 is passed unchanged to
		// AppControls.setOpacity.
		opacitySlider = new JSlider(0, 100, 100);
		opacitySlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Changes are skipped while inProcess is set and while the slider is still moving,
				// so only the value at release is applied.
				if (inProcess || opacitySlider.getValueIsAdjusting())
					return;
				// With no current page, or a page without a background object, the slider does
				// nothing.
				ProjectComponent page = Builder.mainDialog.getCanvas().getCurrentRendering();
				BackgroundObject bkgnd = page == null ? null : page.getBackgroundObject();
				if (bkgnd != null)
					AppControls.setOpacity(Collections.<PageObject>singletonList(bkgnd), opacitySlider.getValue());
			}
		});
		// The slider row is given the same 0 to 100 range and start value of 100 as opacitySlider.
		AppControls.stack(this,
			AppControls.group("Background", 3, labelFont, panelTextColor, color, paperBtn, textureBtn, quickMixBtn,
				pictureBtn, storeBtn),
			AppControls.group("Edit", 3, labelFont, panelTextColor, flipHorizBtn, flipVertBtn, colorizeBtn, effectBtn,
				toAllBtn, removeBtn),
			AppControls.sliderRow("Opacity", opacityFld, opacitySlider, 0, 100, 100, this, this, new TabKeyHandler(), labelFont,
				panelTextColor));
	}

	/**
	 * Takes the background off the current page as one undoable step.
	 */
	private void removeBackground()
	{
		// Does nothing when there is no current page or the page has no background.
		ProjectComponent page = Builder.mainDialog.getCanvas().getCurrentRendering();
		BackgroundObject bkgnd = page == null ? null : page.getBackgroundObject();
		if (bkgnd == null)
			return;
		// The index is taken before removal so the undo edit can put the background back at the
		// same place in the page's object list.
		int index = page.getPageObjects().indexOf(bkgnd);
		page.removePageObject(index);
		Builder.mainDialog.getUndo().postEdit(new Undo_RemoveEdit(page, bkgnd, index));
		// The redraw flag and the dirty mark are set before render is called.
		page.redraw = true;
		Builder.mainDialog.setProjectDirty();
		Builder.mainDialog.getCanvas().render();
		// Hands the same page back to setCurrentPage, so the controls are refreshed against the
		// page after removal.
		setCurrentPage(page);
	}
}
