/*
 * Swing look-and-feel delegate that keeps the Windows slider look but draws its own tick marks and
 * makes focus painting optional. The superclass paint code calls the four tick overrides, which
 * draw a black line when the slider is enabled and a gray one when it is disabled. paintFocus
 * defers to the superclass only when the slider's own flag asks for focus painting.
 */
package com.gallarel.framework.ui.plaf;

import com.gallarel.framework.ui.SRWindowsSlider;
import com.sun.java.swing.plaf.windows.WindowsSliderUI;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.ComponentUI;

public class SRWindowsSliderUI extends WindowsSliderUI
{
    /**
     * Static factory in the form Swing's UI manager looks up; the cast means the component must be
     * a JSlider.
     */
    public static ComponentUI createUI(JComponent b) {
	return new SRWindowsSliderUI((JSlider)b);
    }

    public SRWindowsSliderUI(JSlider sl) {
        super(sl);
    }
    protected void paintMinorTickForHorizSlider( Graphics g, Rectangle tickBounds, int x ) {
      g.setColor( slider.isEnabled()?Color.black:Color.GRAY );
      // Minor ticks reach half the tick area while major ticks reach nearly all of it; with a
      // height of 10, a minor tick runs from 0 to 4 and a major one from 0 to 8.
      g.drawLine( x, 0, x, tickBounds.height/2-1 );
    }
    protected void paintMajorTickForHorizSlider( Graphics g, Rectangle tickBounds, int x ) {
      g.setColor( slider.isEnabled()?Color.black:Color.GRAY );
      g.drawLine( x, 0, x, tickBounds.height-2 );
    }

    protected void paintMinorTickForVertSlider( Graphics g, Rectangle tickBounds, int y ) {
      g.setColor( slider.isEnabled()?Color.black:Color.GRAY );
      g.drawLine( 0, y, tickBounds.width/2 - 1, y );
    }
    protected void paintMajorTickForVertSlider( Graphics g, Rectangle tickBounds, int y ) {
      g.setColor( slider.isEnabled()?Color.black:Color.GRAY );
      g.drawLine( 0, y, tickBounds.width-2, y );
    }
    public void paintFocus(Graphics g) {
		// The cast requires the slider to be an SRWindowsSlider, or focus painting throws
		// ClassCastException.
		if (((SRWindowsSlider)slider).getIsFocusPainted()) {
			super.paintFocus(g);
		}
	}

}
