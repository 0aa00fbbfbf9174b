/*
 * Shows a mixing message, a file name label and a progress bar at fixed pixel positions, with a
 * Stop button that interrupts the SwingWorker held in worker. The label, bar and worker are
 * package-visible fields, and this class only builds the layout and handles Stop.
 */
package com.gallarel.dlog.themes;

import com.gallarel.util.Res;
import com.gallarel.util.SwingWorker;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class FinishPanel extends JPanel {
  JLabel filenameLabel = new JLabel();
  JProgressBar progressBar = new JProgressBar();
  JButton cancelBtn = new JButton();
  SwingWorker worker;
    
  public FinishPanel() {
    try {
      jbInit();
    }
    catch (Exception exception) {
      exception.printStackTrace();
    }
  }
  private void jbInit() throws Exception {
    // Null layout, so each component below needs explicit bounds to appear.
    this.setLayout(null);
    
    JLabel mixing = new JLabel(Res.get("Mix_MixingMsg"));
    mixing.setBounds(new Rectangle(30, 50, 420, 22));
    filenameLabel.setBounds(new Rectangle(30, 120, 420, 22));
    progressBar.setStringPainted(true);
    progressBar.setBounds(new Rectangle(30, 150, 420, 26));
    
    cancelBtn.setBounds(new Rectangle(360, 270, 90, 28));
    cancelBtn.setText(Res.get("Stop"));
    cancelBtn.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        //  interrupt worker
        cancelBtn.setEnabled(false);
        // Stop disables itself, restores the default cursor, interrupts any worker and drops the
        // reference, so later checks see no worker.
        setCursor(Cursor.getDefaultCursor());
        if (worker != null) {
          worker.interrupt();
          worker = null;
        }
      }
      
    });
    this.add(mixing);
    this.add(filenameLabel);
    this.add(progressBar);
    this.add(cancelBtn);
  }
}
