/*
 * Stand-in for the JDK's com.sun.java.swing.plaf.windows.WindowsSliderUI, the Windows look and
 * feel's slider UI, which only a Windows JDK holds: the basic slider UI, so that subclasses made
 * for it compile and paint on any system.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

public class WindowsSliderUI extends BasicSliderUI {

    public WindowsSliderUI(JSlider slider) {
        super(slider);
    }
}
