/*
 * Slider that installs SRWindowsSliderUI as its UI delegate and keeps a focus-painting flag for
 * callers to set and read.
 */
package com.gallarel.framework.ui;

import com.gallarel.framework.ui.plaf.SRWindowsSliderUI;

import javax.swing.JSlider;

public class SRWindowsSlider extends JSlider {

  private boolean focusPainted = true;
  
  /**
   * Constructor 
   */
  
  public SRWindowsSlider() {
    super();
  }
  
  public SRWindowsSlider(int min, int max, int value) {
    super(min, max, value);
  }
  
  /*
   * UI Methods
   */
  
    @Override
    public void updateUI() {
      // Replaces the look-and-feel default, so the custom UI is used whenever the UI is refreshed,
      // including during construction.
      setUI(SRWindowsSliderUI.createUI(this));
    }
  
  public boolean getIsFocusPainted(){
    return focusPainted;
  }
  
  public void setIsFocusPainted(boolean pFocusPainted){
    focusPainted = pFocusPainted;
  }
}
