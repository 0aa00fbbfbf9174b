package com.gallarel.book;

import com.gallarel.util.ProjectDefines;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * The program's navigation panel: the buttons NavigationPanel declares, in one row over the
 * album's navigation bar image. BookViewer creates it by name with a public constructor taking
 * the viewer; NavigationPanel handles the buttons.
 */
public class AppNavigationPanel extends NavigationPanel
{

  /**
   * Height of the panel, as BookViewer places it.
   */
  private static final int HEIGHT = 60;

  public AppNavigationPanel(BookViewer bookViewer)
  {
    super(bookViewer);
  }

  /**
   * Lays the buttons out left to right, each an equal share of the page width. Called from the
   * NavigationPanel constructor after the icons are loaded.
   */
  @Override
  protected void jbInit() throws Exception
  {
    setLayout(null);
    setOpaque(false);

    JButton[] buttons = { menuBtn, helpBtn, hotSpotBtn, histBackBtn, backBtn, playBtn, fwdBtn,
      histFwdBtn, musicBtn, volDownBtn, volUpBtn, settingsBtn, exitBtn };
    ImageIcon[][] icons = { { menu1, menu2, menu3 }, { help1, help2, help3 },
      { hotSpot1, hotSpot2, hotSpot3 }, { histBack1, histBack2, histBack3 },
      { back1, back2, back3 }, { play1, play2, play3 }, { fwd1, fwd2, fwd3 },
      { histFwd1, histFwd2, histFwd3 }, { music1, music2, music3 },
      { volDown1, volDown2, volDown3 }, { volUp1, volUp2, volUp3 },
      { settings1, settings2, settings3 }, { exit1, exit2, exit3 } };

    int width = ProjectDefines.CanvasWidth / buttons.length;
    int x = (ProjectDefines.CanvasWidth - width * buttons.length) / 2;
    for (int i = 0; i < buttons.length; i++)
    {
      JButton button = buttons[i];
      // normal, rollover and pressed looks, paired as the action handlers pair them
      button.setIcon(icons[i][0]);
      button.setRolloverIcon(icons[i][1]);
      button.setPressedIcon(icons[i][2]);
      // BookViewer shows only the top of the panel, so the icons sit at its top edge
      button.setVerticalAlignment(SwingConstants.TOP);
      button.setBorder(null);
      button.setOpaque(false);
      button.setContentAreaFilled(false);
      button.setBorderPainted(false);
      button.setFocusPainted(false);
      button.setFocusable(false);
      button.setBounds(x, 0, width, HEIGHT);
      button.addActionListener(this);
      add(button);
      x += width;
    }
  }
}
