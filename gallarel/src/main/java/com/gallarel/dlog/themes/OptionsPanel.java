/*
 * Wizard page where the user chooses between mixing without photos and flowing pictures, with an
 * optional fill-from-start box under the flow choice. The two radio buttons share a ButtonGroup.
 * Both listeners keep fillInFromStartCB enabled only while flow is selected, and clear it when it
 * becomes disabled. Callers read the choices through getPictureFlow and getFillAll, and
 * renderingPage puts the wizard's "theme" file name in the border title.
 */
package com.gallarel.dlog.themes;

import com.gallarel.dlog.wizard.SRWizardPage;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

import org.jdesktop.swingx.JXLabel;

public class OptionsPanel extends SRWizardPage {
  protected JRadioButton noPhotosRB;
  /**
   * A radio button, grouped with noPhotosRB, so selecting one deselects the other.
   */
  protected JRadioButton flowPicturesCB = new JRadioButton();
  protected JCheckBox fillInFromStartCB = new JCheckBox();
  protected JXLabel flowText;
  protected JPanel contents;
  
  public OptionsPanel() {
    try {
      setWizardPageBackgroundColor(Color.WHITE);
      jbInit();
    }
    catch (Exception exception) {
      ErrorHandler.handleError(exception);
    }
  }
  protected void jbInit() throws Exception {
    Font font = new Font("SansSerif", Font.BOLD, 13);
    Color lblColor = new Color(75, 128, 151);
    contents = new JPanel();
    contents.setLayout(new BoxLayout(contents, BoxLayout.PAGE_AXIS));
    contents.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "Current Theme: ", TitledBorder.LEFT, TitledBorder.TOP, font, lblColor));
    
    noPhotosRB = new JRadioButton();
    noPhotosRB.setAlignmentX(Component.LEFT_ALIGNMENT);
    noPhotosRB.setName("noPhotosRadio");
    noPhotosRB.setText(Res.get("Mix_NoFlowOption"));
    noPhotosRB.setRequestFocusEnabled(false);
    noPhotosRB.setFocusable(false);
    // Starts selected, so getPictureFlow returns false until the flow option is picked.
    noPhotosRB.setSelected(true);
    noPhotosRB.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        // Does nothing while the check box is hidden. Once it is shown, it is enabled only if flow
        // is selected, and it is unticked whenever it becomes disabled, so getFillAll cannot
        // report a stale tick.
        if(fillInFromStartCB.isVisible()) {
          fillInFromStartCB.setEnabled(flowPicturesCB.isSelected());
          if(!fillInFromStartCB.isEnabled())
            fillInFromStartCB.setSelected(false);
        }
      }
      
    });
    JXLabel noPhotoText = Utility.getWrappedLabel(Res.get("Mix_NoFlowExplain"), -1);
    noPhotoText.setAlignmentX(Component.LEFT_ALIGNMENT);
    noPhotoText.setFont(headerFont);
    noPhotoText.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
        
    flowPicturesCB.setText(Res.get("Mix_FlowOption"));
    flowPicturesCB.setAlignmentX(Component.LEFT_ALIGNMENT);
    flowPicturesCB.setName("flowPictures");
    flowPicturesCB.setRequestFocusEnabled(false);
    flowPicturesCB.setFocusable(false);
    flowPicturesCB.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        if(fillInFromStartCB.isVisible()) {
          fillInFromStartCB.setEnabled(flowPicturesCB.isSelected());
          if(!fillInFromStartCB.isEnabled())
            fillInFromStartCB.setSelected(false);
        }
      }
      
    });
    
    flowText = Utility.getWrappedLabel(Res.get("Mix_FlowExplain"), 525);
    flowText.setAlignmentX(Component.LEFT_ALIGNMENT);
    flowText.setFont(headerFont);
    
    fillInFromStartCB.setText(Res.get("Mix_FillInBlueBoxes"));
    fillInFromStartCB.setAlignmentX(Component.LEFT_ALIGNMENT);
    fillInFromStartCB.setName("fillInFromStart");
    fillInFromStartCB.setFocusable(false);
    // Hidden and disabled until showFillAllOption. Showing it does not change the enabled state,
    // which only updates when either radio button fires an action.
    fillInFromStartCB.setVisible(false);
    fillInFromStartCB.setEnabled(false);
    Box flowBox = Box.createVerticalBox();
    flowBox.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
    flowBox.add(flowText);
    flowBox.add(Box.createVerticalStrut(10));
    flowBox.add(fillInFromStartCB);
    
    // Groups the two radio buttons so only one can be selected at a time.
    ButtonGroup group = new ButtonGroup();
    group.add(flowPicturesCB);
    group.add(noPhotosRB);
    
    contents.add(Box.createVerticalStrut(20));
    contents.add(noPhotosRB);
    contents.add(Box.createVerticalStrut(5));
    contents.add(noPhotoText);
    contents.add(Box.createVerticalStrut(20));
    contents.add(flowPicturesCB);
    contents.add(Box.createVerticalStrut(5));
    contents.add(flowBox);
    contents.add(Box.createVerticalGlue());

    // GridBag with weights of 1 and BOTH fill makes contents take the whole page area, anchored to
    // the top.
    this.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.weighty = 1.0;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    this.add(contents, gbc);
  }
  
  public boolean getPictureFlow() {
    return flowPicturesCB.isSelected();
  }
  public boolean getFillAll() {
    // Also requires visibility, so a tick on the hidden box never counts as fill-all.
    return fillInFromStartCB.isVisible() && fillInFromStartCB.isSelected();
  }
  public void showFillAllOption() {
    fillInFromStartCB.setVisible(true);
  }
  public static String getDescription() {return Res.get("Mix_Images");}
  
  @Override
  public void renderingPage() {
    super.renderingPage();
    
    // Wizard data under "theme" is read as a File; when it is absent the border keeps its previous
    // title.
    File file = (File) getWizardData("theme");
    if (file != null) {
      ((TitledBorder)contents.getBorder()).setTitle("Current Theme: " + file.getName());
    }
  }
  
}
