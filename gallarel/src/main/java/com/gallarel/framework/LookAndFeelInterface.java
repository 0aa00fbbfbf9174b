/*
 * Declares what a look-and-feel must supply: buttons built from an action class or class name,
 * SwingX painters for panels, buttons, backgrounds, control panels and popups, ready popup panels,
 * slider label setup and button insets. Button painters are chosen by a mouse state, optionally
 * with a zoom percentage. Each createPopupPanel overload takes the same border and fill arguments
 * as the matching getPopupPanelPainter overload.
 */
package com.gallarel.framework;

import java.awt.Font;
import java.awt.Insets;
import java.awt.Paint;

import javax.swing.JButton;
import javax.swing.JSlider;

import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.painter.AbstractPainter;

public interface LookAndFeelInterface {
    public JButton createButton(String pActionClassName);
    public JButton createButton(Class<?> pActionClass, Boolean enabledStatus, String label, String iconStr, String toolTipStr);
    public JButton createButton(Class<?> pActionClass);
    public AbstractPainter getPanelPainter();
    public AbstractPainter getButtonPainter(int mouseState);
    public AbstractPainter getButtonPainter(int mouseState, int zoomPercentage);
    
    /**
     * Fields in an interface are implicitly static and final, so this key is a shared constant for
     * every implementation.
     */
    public static String ROLLOVER_KEY = "RolloverKey";
    public AbstractPainter getPopupPanelPainter(boolean drawBorderOnly, int borderWidth, Paint borderColor, Paint fillColor, float fillAlpha);
    public AbstractPainter getPopupPanelPainter(boolean drawBorderOnly, int borderWidth, Paint borderColor, Paint fillColor, float fillAlpha, Insets bufferEdges);
    
    public JXPanel createPopupPanel(boolean drawBorderOnly, int borderWidth, Paint borderColor, Paint fillColor, float fillAlpha, Insets bufferEdges);
    
    public JXPanel createPopupPanel(boolean drawBorderOnly, int borderWidth, Paint borderColor, Paint fillColor, float fillAlpha);
	public AbstractPainter getBackgroundPainter();

	public AbstractPainter getControlPanelPainter();

	public void setJSliderLabels(JSlider outputAdjustmentSlider, Font labelFont, int labelOffsetY);

	public Insets getButtonInsets();
}
