/*
 * Adds a "Gradient" tab to a color chooser that edits a multi-stop gradient and pushes each edit
 * into the owning chooser. The constructor sets the chooser's paint to the starting gradient.
 * buildChooser adds the gradient editor and listens for its "gradient" events. propertyChange then
 * updates the chooser's paint, its color model and its preview. reset returns both the editor and
 * the chooser to the starting gradient.
 */
package com.gallarel.util;

import com.gallarel.dlog.MMColorChooser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.colorchooser.AbstractColorChooserPanel;

import org.apache.batik.ext.awt.MultipleGradientPaint;

public class GradientColorPanel extends AbstractColorChooserPanel implements PropertyChangeListener{
	
	MultipleGradientPaint initialGradient;
	MMColorChooser chooser;
	GradientChooser gradientChooser;
	
	public GradientColorPanel(MultipleGradientPaint initialGradient, MMColorChooser chooser){
		this.initialGradient = initialGradient;
		this.chooser = chooser;
		chooser.setPaint(initialGradient);
	}

	@Override
	public void updateChooser() {
	}

	@Override
	protected void buildChooser() {
		gradientChooser = new GradientChooser();
		gradientChooser.setGradient(initialGradient);
		// Only "gradient" events reach propertyChange, so the cast there relies on that property
		// carrying a MultipleGradientPaint.
		gradientChooser.addPropertyChangeListener("gradient", this);
        add(gradientChooser);
	}

	@Override
	public String getDisplayName() {
		return "Gradient";
	}

	@Override
	public Icon getSmallDisplayIcon() {
		return null;
	}

	@Override
	public Icon getLargeDisplayIcon() {
		return null;
	}
	
	@Override
    public void propertyChange(PropertyChangeEvent evt) {
		MultipleGradientPaint newPaint = (MultipleGradientPaint)evt.getNewValue();
		chooser.setPaint(newPaint);
		// The selection model holds a single color, so the first stop's color is reported there.
		getColorSelectionModel().setSelectedColor(newPaint.getColors()[0]);
		// Old and new values differ, so the event is always delivered; equal values would be
		// dropped.
		chooser.getPreviewPanel().firePropertyChange(MMColorChooser.FILL_TYPE_GRADIENT, 1, 0);
	}

	/**
	 * gradientChooser is only set by buildChooser, so reset must be called after the panel is
	 * built.
	 */
	public void reset() {
		gradientChooser.reversedCheck.setSelected(false);
		gradientChooser.setGradient(initialGradient);
		chooser.setPaint(initialGradient);
	}
}
