package com.gallarel.framework.ui.ccControls;

import com.gallarel.framework.Builder;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.EmbellishObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.ShapeObject;
import com.gallarel.model.StampObject;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.undo.Undo_OpacityEdit;
import com.gallarel.ui.undo.Undo_Rotation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Layout pieces shared by the App*Controls panels: captioned buttons, titled groups of controls
 * and the rotation and opacity rows whose sliders edit the selected objects.
 */
final class AppControls
{
	private AppControls()
	{
	}

	/**
	 * Gives a button of the panel its caption, command and listener. A null command leaves the
	 * button's own.
	 */
	static AbstractButton button(AbstractButton button, String text, String command, ActionListener listener, Font font, Color color)
	{
		button.setText(text);
		if (command != null)
			button.setActionCommand(command);
		if (listener != null)
			button.addActionListener(listener);
		button.setFont(font);
		button.setForeground(color);
		button.setFocusable(false);
		button.setOpaque(false);
		return button;
	}

	/**
	 * Hands a click on to the program's action of that class, made when first used.
	 */
	static ActionListener action(final Class<?> actionClass)
	{
		return new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ActionFactory.getAction(actionClass).actionPerformed(e);
			}
		};
	}

	/**
	 * A titled group laying its components out in rows of the given number of columns.
	 */
	static JPanel group(String title, int columns, Font font, Color color, Component... components)
	{
		JPanel panel = new JPanel(new GridLayout(0, columns, 2, 2));
		panel.setOpaque(false);
		TitledBorder border = BorderFactory.createTitledBorder(title);
		border.setTitleFont(font);
		border.setTitleColor(color);
		panel.setBorder(BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(0, 3, 3, 3)));
		for (Component component : components)
			panel.add(component);
		return panel;
	}

	/**
	 * Stacks the groups of a panel from the top down.
	 */
	static void stack(JPanel owner, JComponent... groups)
	{
		JPanel column = new JPanel();
		column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
		column.setOpaque(false);
		column.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		for (JComponent group : groups) {
			group.setAlignmentX(Component.LEFT_ALIGNMENT);
			column.add(group);
		}
		column.add(Box.createVerticalGlue());
		owner.setLayout(new java.awt.BorderLayout());
		owner.setOpaque(false);
		owner.add(column, java.awt.BorderLayout.NORTH);
	}

	/**
	 * A labelled value row: caption, number field and slider, starting at the value. The field answers the panel's
	 * action, focus and tab handling; the slider shows its value in the field.
	 */
	static JPanel sliderRow(String caption, final JFormattedTextField field, final JSlider slider, int min, int max, int value,
			ActionListener actions, FocusListener focus, KeyListener keys, Font font, Color color)
	{
		slider.setMinimum(min);
		slider.setMaximum(max);
		slider.setValue(value);
		slider.setOpaque(false);
		slider.setFocusable(false);
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				field.setValue(Integer.valueOf(slider.getValue()));
			}
		});
		field.setColumns(4);
		field.setValue(Integer.valueOf(slider.getValue()));
		field.addActionListener(actions);
		field.addFocusListener(focus);
		field.addKeyListener(keys);
		JLabel label = new JLabel(caption);
		label.setFont(font);
		label.setForeground(color);
		JPanel row = new JPanel(new java.awt.BorderLayout(4, 0));
		row.setOpaque(false);
		row.add(label, java.awt.BorderLayout.WEST);
		row.add(field, java.awt.BorderLayout.EAST);
		row.add(slider, java.awt.BorderLayout.SOUTH);
		return row;
	}

	/**
	 * A panel with rotation and opacity sliders hands itself to applySliders through this.
	 */
	interface SliderPanel
	{
		/** The selected objects the sliders apply to, or null while the panel sets them itself. */
		List<PageObject> getSliderObjects();
	}

	/**
	 * The rotation and opacity sliders apply to the panel's selection once let go.
	 */
	static void applySliders(final JSlider rotation, final JSlider opacity, final SliderPanel panel)
	{
		rotation.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (!rotation.getValueIsAdjusting() && panel.getSliderObjects() != null)
					rotate(panel.getSliderObjects().get(0), rotation.getValue());
			}
		});
		opacity.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (!opacity.getValueIsAdjusting() && panel.getSliderObjects() != null)
					setOpacity(panel.getSliderObjects(), opacity.getValue());
			}
		});
	}

	/**
	 * Turns an object to the slider's angle as one undoable step, the way the rotate buttons do.
	 */
	static void rotate(PageObject obj, int rotation)
	{
		int old = obj.getPropertyValueInt("rotation");
		if (old == rotation)
			return;
		Builder.mainDialog.getUndo().postEdit(new Undo_Rotation(obj, old));
		obj.setRotation(rotation);
		Builder.mainDialog.setProjectDirty();
		obj.getParentComponent().redraw = true;
		Builder.mainDialog.getCanvas().render();
	}

	/**
	 * Sets the opacity of every object to the slider's percent as one undoable step.
	 */
	static void setOpacity(List<PageObject> objs, int percent)
	{
		float opacity = percent / 100f;
		Undo_OpacityEdit undo = null;
		for (PageObject obj : objs) {
			float old;
			if (obj instanceof ShapeObject) {
				old = ((ShapeObject) obj).getOpacity();
				((ShapeObject) obj).adjustOpacity(opacity);
			} else {
				old = obj.getPropertyValue("imageopacity") == null ? 1f : (float) obj.getPropertyValueDouble("imageopacity");
				if (obj instanceof ImageObject)
					((ImageObject) obj).adjustOpacity(opacity);
				else if (obj instanceof EmbellishObject)
					((EmbellishObject) obj).adjustOpacity(opacity);
				else if (obj instanceof StampObject)
					((StampObject) obj).adjustOpacity(opacity);
				else if (obj instanceof BackgroundObject)
					((BackgroundObject) obj).adjustOpacity(opacity);
				else
					obj.setPropertyValueDouble("imageopacity", opacity);
			}
			if (undo == null)
				undo = new Undo_OpacityEdit(obj, old);
			else
				undo.addElement(obj, old);
			obj.getParentComponent().redraw = true;
		}
		if (undo != null) {
			Builder.mainDialog.getUndo().postEdit(undo);
			Builder.mainDialog.setProjectDirty();
			Builder.mainDialog.getCanvas().render();
		}
	}
}
