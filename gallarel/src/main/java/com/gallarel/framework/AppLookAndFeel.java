package com.gallarel.framework;

import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Insets;
import java.awt.Paint;
import java.util.Dictionary;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JSlider;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.JXButton;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.painter.AbstractAreaPainter;
import org.jdesktop.swingx.painter.AbstractPainter;
import org.jdesktop.swingx.painter.CompoundPainter;
import org.jdesktop.swingx.painter.MattePainter;
import org.jdesktop.swingx.painter.RectanglePainter;

/**
 * The program's plain look: buttons, panels and popups painted in the colours of the theme's
 * common panel keys.
 */
public class AppLookAndFeel implements LookAndFeelInterface
{
	@InjectedResource(key = "common.panelBackground")
	protected Color panelBackground;
	@InjectedResource(key = "common.borderColor")
	protected Color borderColor;
	@InjectedResource(key = "common.borderWidth")
	protected float borderWidth;
	@InjectedResource(key = "common.panelRoundness")
	protected int panelRoundness;
	@InjectedResource(key = "common.roundedPanels")
	protected boolean roundedPanels;

	public AppLookAndFeel()
	{
		ResourceInjector.get().inject(true, this);
	}

	/**
	 * A button with this text.
	 */
	public JButton createButton(String text)
	{
		JXButton button = new JXButton(text);
		button.setMargin(getButtonInsets());
		return button;
	}

	/**
	 * A button for the action of that class, or a plain one when the class is null, shown with
	 * the images under the three keys (normal, pressed, rollover) where they are given.
	 */
	public JButton createButton(Class<?> actionClass, Boolean enabled, String iconKey, String pressedIconKey, String rolloverIconKey)
	{
		JXButton button = actionClass == null ? new JXButton() : new JXButton(ActionFactory.getAction(actionClass));
		try {
			if (iconKey != null)
				button.setIcon(Utility.injectIcon(iconKey));
			if (pressedIconKey != null)
				button.setPressedIcon(Utility.injectIcon(pressedIconKey));
			if (rolloverIconKey != null)
				button.setRolloverIcon(Utility.injectIcon(rolloverIconKey));
		} catch (Exception e) {
			ErrorHandler.logError(e);
		}
		if (enabled != null)
			button.setEnabled(enabled.booleanValue());
		return button;
	}

	public JButton createButton(Class<?> actionClass)
	{
		return createButton(actionClass, null, null, null, null);
	}

	public AbstractPainter getPanelPainter()
	{
		RectanglePainter painter = new RectanglePainter(panelBackground, borderColor, borderWidth, AbstractAreaPainter.Style.BOTH);
		painter.setRounded(roundedPanels);
		painter.setRoundWidth(panelRoundness);
		painter.setRoundHeight(panelRoundness);
		return painter;
	}

	/**
	 * A button face for a button of this height: a rounded fill and a gloss over its upper half.
	 */
	public AbstractPainter getButtonPainter(int height)
	{
		return getButtonPainter(height, panelRoundness);
	}

	public AbstractPainter getButtonPainter(int height, int roundness)
	{
		RectanglePainter rect = new RectanglePainter(new GradientPaint(0, 0, Color.WHITE, 0, height, panelBackground), borderColor,
				borderWidth, AbstractAreaPainter.Style.BOTH);
		rect.setRounded(true);
		rect.setRoundWidth(roundness);
		rect.setRoundHeight(roundness);
		RectanglePainter gloss = new RectanglePainter(new Color(255, 255, 255, 96), null, 0f, AbstractAreaPainter.Style.FILLED);
		gloss.setRounded(true);
		gloss.setRoundWidth(roundness);
		gloss.setRoundHeight(roundness);
		gloss.setInsets(new Insets(1, 1, height / 2, 1));
		return new CompoundPainter(rect, gloss);
	}

	/**
	 * The face of a popup: the fill stretched over it and a border of the given colour and width,
	 * rounded when asked.
	 */
	public AbstractPainter getPopupPanelPainter(boolean rounded, int roundness, Paint fill, Paint border, float width)
	{
		return getPopupPanelPainter(rounded, roundness, fill, border, width, new Insets(0, 0, 0, 0));
	}

	public AbstractPainter getPopupPanelPainter(boolean rounded, int roundness, Paint fill, Paint border, float width, Insets insets)
	{
		RectanglePainter painter = new RectanglePainter(insets.top, insets.left, insets.bottom, insets.right, roundness, roundness,
				rounded, fill, width, border);
		painter.setPaintStretched(true);
		return painter;
	}

	public JXPanel createPopupPanel(boolean rounded, int roundness, Paint fill, Paint border, float width, Insets insets)
	{
		JXPanel panel = new JXPanel();
		panel.setOpaque(false);
		panel.setBackgroundPainter(getPopupPanelPainter(rounded, roundness, fill, border, width, insets));
		return panel;
	}

	public JXPanel createPopupPanel(boolean rounded, int roundness, Paint fill, Paint border, float width)
	{
		return createPopupPanel(rounded, roundness, fill, border, width, new Insets(0, 0, 0, 0));
	}

	public AbstractPainter getBackgroundPainter()
	{
		return new MattePainter(panelBackground);
	}

	public AbstractPainter getControlPanelPainter()
	{
		return new MattePainter(panelBackground);
	}

	/**
	 * Labels the slider every spacing steps from its minimum, in the given font.
	 */
	public void setJSliderLabels(JSlider slider, Font font, int spacing)
	{
		Dictionary<?, ?> labels = slider.createStandardLabels(spacing, slider.getMinimum());
		for (Enumeration<?> e = labels.elements(); e.hasMoreElements();)
			((Component) e.nextElement()).setFont(font);
		slider.setLabelTable(labels);
		slider.setPaintLabels(true);
	}

	public Insets getButtonInsets()
	{
		return new Insets(2, 4, 2, 4);
	}
}
