/*
 * Fixed 16 by 16 panel for a search busy indicator: start puts the progress image on its label,
 * and stop clears it.
 */
package com.gallarel.framework.ui;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SearchAnimation extends JPanel {
  private JLabel label = new JLabel();

  private Icon spin;
  
  /*
   * Constructors
   */

  public SearchAnimation() {
    spin = new ImageIcon(getClass().getResource("/images/progress.gif"));
    add(label);
  }

  public Dimension getPreferredSize() {
    return new Dimension(16,16);
  }

  public void start() {
    label.setIcon(spin);
  }
  
  public void stop() {
    label.setIcon(null);
  }
 
}
