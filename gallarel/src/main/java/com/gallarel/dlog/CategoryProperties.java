/*
 * Modal Swing dialog that edits a category's name, enabled flag, overlay flag, master and section
 * object flags and page transition. jbInit builds the widgets and listeners first; each
 * constructor then either seeds defaults and the saved transition preference, or copies values
 * from an existing component and its ancestor chain. OK starts disabled and is enabled only when
 * an edit event fires while the name is non-empty. After the modal dialog hides, the caller reads
 * success, takes the name from getCompName and calls saveCategoryData to write the other settings
 * onto a Category.
 */
package com.gallarel.dlog;

import com.gallarel.model.Category;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class CategoryProperties extends JDialog {
   private JTextField nameFld = new JTextField();
   private JCheckBox enableCatCB = new JCheckBox();
   private JCheckBox noMasterCB = new JCheckBox();
   private JCheckBox noSectionCB = new JCheckBox();
   /**
    * Starts disabled (see jbInit), so Enter via the default button does nothing until a listener
    * enables it.
    */
   private JButton okButton= new JButton();
   private JButton cancelButton= new JButton();
   private JPanel overlayPanel = new JPanel();
   private JCheckBox addOverlayCB = new JCheckBox();
   private JPanel transitionPanel = new JPanel();
   private JComboBox transitionCB = new JComboBox();
   private GridLayout gridLayout1 = new GridLayout();
   private GridBagLayout gridBagLayout1 = new GridBagLayout();

   /**
    * Set true only by the OK handler; Cancel and Escape leave it false.
    */
   public boolean success = false;

   /**
    * Delegates with no owner frame, producing a dialog for a new category.
    */
   public CategoryProperties() {
      this((Frame) null);
   }

   public CategoryProperties(Frame parentFrame) {
      super(parentFrame);
      try {
         jbInit();
         pack();
         // New-category defaults: enabled, and both object checkboxes checked, which
         // saveCategoryData turns into masterObjectsOff and sectionObjectsOff both false.
         enableCatCB.setSelected(true);
         noMasterCB.setSelected(true);
         noSectionCB.setSelected(true);
         // The preference holds the transition's display text, not its index; for this
         // non-editable combo box, text not in the list leaves the selection unchanged.
         String str = Prefs.getInstance().getProperty("pageTransition");
         if(str != null) {
            transitionCB.setSelectedItem(str);
         }
      }
      catch(Exception e) {
         // Any failure during setup is only printed, so the constructor still returns a dialog
         // that may be partly set up.
         e.printStackTrace();
      }
   }

   public CategoryProperties(Frame parentFrame, ProjectComponent projComp) {
      super(parentFrame);
      try {
         jbInit();
         pack();
         nameFld.setText(projComp.getName());
         enableCatCB.setSelected(projComp.isEnabled());
         addOverlayCB.setSelected(projComp.hasOverlay());
         // The checkboxes show the inverse of the stored flags: checked means the "...Off"
         // property is false.
         noMasterCB.setSelected(!projComp.getPropertyValueBoolean("masterObjectsOff"));
         noSectionCB.setSelected(!projComp.getPropertyValueBoolean("sectionObjectsOff"));
         // For a category directly under the Project, the section checkbox is forced checked and
         // locked.
         if(projComp.getParent() instanceof Project) {
            noSectionCB.setSelected(true);
            noSectionCB.setEnabled(false);
         }
         // Walks every ancestor up to the root; if any has masterObjectsOff set, the master
         // checkbox is checked and enabled, overriding the value read above.
         ProjectComponent tempPC = projComp.getParent();
         while(tempPC != null) {
            if(tempPC.getPropertyValueBoolean("masterObjectsOff")) {
               noMasterCB.setEnabled(true);
               noMasterCB.setSelected(true);
            }
            tempPC = tempPC.getParent();
         }
         if(projComp.getPropertyValue("pageTransition") != null) {
            // The stored value is an index into the transition list; an index outside the list
            // makes setSelectedIndex throw, which the catch below reports.
            int transition = projComp.getPropertyValueInt("pageTransition");
            transitionCB.setSelectedIndex(transition);
         } else {
            String str = Prefs.getInstance().getProperty("pageTransition");
            if(str != null) {
               transitionCB.setSelectedItem(str);
            }
         }
         
         
      }
      catch(Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Builds all widgets and listeners; must run before the constructors set any values, since they
    * rely on the combo box items and listeners added here.
    */
   private void jbInit() throws Exception {
      Border overlayBorder = BorderFactory.createCompoundBorder(new EtchedBorder(EtchedBorder.RAISED,Color.white, new Color(178, 178, 178)),BorderFactory.createEmptyBorder(4,4,4,4));
      TitledBorder transTitledBorder = new TitledBorder(new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(178, 178, 178)), "Transition");
      setModal(true);
      setResizable(false);
      setTitle(Res.get("CatProps"));
      // Both constructors call pack() afterwards, which replaces this size with the layout's
      // preferred size.
      setSize(new Dimension(420, 507));
      this.getRootPane().setDefaultButton(okButton);
      Container content = this.getContentPane();
      content.setLayout(new GridBagLayout());
      // Gives the name field focus once shown; its focus listener then selects the existing text
      // so typing replaces it.
      addWindowListener(new WindowAdapter() {
          public void windowOpened(WindowEvent e) {
              nameFld.requestFocus();
          }
      });

      JLabel compNameLabel = new JLabel();
      compNameLabel.setRequestFocusEnabled(false);
      compNameLabel.setLabelFor(nameFld);
      compNameLabel.setText(Res.get("CatNameLbl"));
      nameFld.addKeyListener(new java.awt.event.KeyAdapter() {

          public void keyReleased(KeyEvent e) {
              // Re-evaluated on every key release, e.g. deleting the last character disables OK
              // again.
              okButton.setEnabled(nameFld.getText().length()> 0);
          }
      });
      nameFld.addFocusListener(new java.awt.event.FocusAdapter() {
          public void focusGained(FocusEvent e) {
             ((JTextField) e.getComponent()).selectAll();
          }
      });
      enableCatCB.setText(Res.get("CatEnabled"));
      // Toggling any checkbox counts as an edit and enables OK, provided the name is not empty.
      enableCatCB.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent e) {
            okButton.setEnabled(nameFld.getText().length()> 0);
         }
      });
      addOverlayCB.setText(Res.get("CategoryProperties.AddOverlayToSection"));
      addOverlayCB.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent e) {
            okButton.setEnabled(nameFld.getText().length()> 0);
         }
      });
      noMasterCB.setText(Res.get("NoMasterObjs"));
      noMasterCB.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent e) {
            okButton.setEnabled(nameFld.getText().length()> 0);
         }
      });
      noSectionCB.setText(Res.get("NoParentObjs"));
      noSectionCB.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent e) {
            okButton.setEnabled(nameFld.getText().length()> 0);
         }
      });
      okButton.setEnabled(false);
      okButton.setText(Res.get("OK"));
      okButton.setDefaultCapable(true);
      okButton.addActionListener(new ActionListener() {

          public void actionPerformed(ActionEvent e) {
             // success must be set before hiding, because hiding returns control to the code that
             // showed the modal dialog.
             success= true;
             setVisible(false);
          }
      });
      cancelButton.setText(Res.get("Cancel"));
      cancelButton.addActionListener(new java.awt.event.ActionListener() {

          public void actionPerformed(ActionEvent e) {
             setVisible(false);
          }
      });

      // Escape disposes rather than hides; success stays false either way.
      AbstractAction act = new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            dispose();
         }
      };
      this.getRootPane().getActionMap().put("close", act);
      // Registered on the root pane for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT so Escape works
      // whichever child has focus.
      InputMap im = this.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0), "close");

      JPanel topPanel = new JPanel();
      topPanel.setLayout(new GridBagLayout());
      overlayPanel.setBorder(overlayBorder);
      overlayPanel.setLayout(gridLayout1);
      transitionPanel.setBorder(transTitledBorder);
      transitionPanel.setLayout(gridBagLayout1);
      // The order of names in this resource string defines the indices stored in the
      // pageTransition property.
      String[] transArray = Utility.toArray(Res.get("Transitions"));
      for (int i=0; i<transArray.length; i++)  transitionCB.addItem(transArray[i]);
      transitionCB.addActionListener(new java.awt.event.ActionListener() {


          public void actionPerformed(ActionEvent e) {
             // The constructors change the selection before the dialog is shown, which also fires
             // this listener; the isVisible check keeps those programmatic changes from enabling
             // OK.
             if(isVisible())
                okButton.setEnabled(nameFld.getText().length()> 0);
          }
      });

      gridLayout1.setColumns(1);
      // One column of three rows, one per checkbox added below.
      gridLayout1.setRows(3);
      gridLayout1.setVgap(3);
      topPanel.add(compNameLabel,
          new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                                 GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10,
          10, 3, 4), 0, 0));
      topPanel.add(nameFld,         new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0,
                                                         GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(0,
         10, 0, 30), 0, 5));
      transitionPanel.add(transitionCB, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 7, 2, 150), 80, 1));
      topPanel.add(enableCatCB, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
      overlayPanel.add(addOverlayCB, null);
      overlayPanel.add(noMasterCB, null);
      overlayPanel.add(noSectionCB, null);
      Box buttonBox = Box.createHorizontalBox();
      buttonBox.add(Box.createGlue(), null);
      buttonBox.add(cancelButton, null);
      buttonBox.add(Box.createHorizontalStrut(5));
      buttonBox.add(okButton, null);

      // Rows 0, 2, 3 and 6 are used; the skipped row numbers hold no components and so add no
      // space.
      content.add(topPanel, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      content.add(overlayPanel, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(4, 7, 2, 7), 0, 0));
      content.add(transitionPanel, new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 7, 4, 7), 0, 0));
      content.add(buttonBox,        new GridBagConstraints(0, 6, 2, 1, 1.0, 1.0,
                                                           GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,new Insets(6, 10, 10, 10), 212, 0));
   }
   
   /**
    * Save the contents of the fields as data in the component
    */
   public void saveCategoryData(Category category) {
      // The name is not written here; callers read it separately through getCompName.
      category.setEnabled(getEnabledFlag());
      category.setHasOverlay(addOverlayCB.isSelected());
      // masterObjectsOff is written only while the master checkbox is enabled, otherwise the
      // category's existing value is kept.
      if(noMasterCB.isEnabled())
         category.setPropertyValueBoolean("masterObjectsOff", !getSupressProjectObjs());
      category.setPropertyValueBoolean("sectionObjectsOff", !getSupressSectionObjs());
      int value = transitionCB.getSelectedIndex();
      // Index 0 and -1 (no selection) remove the property instead of storing it; e.g. selecting
      // the fourth entry stores 3.
      if(value > 0) {
         category.setPropertyValueInt("pageTransition",  value);
      } else {
         category.removeProperty("pageTransition");
      }
   }

   public String getCompName() {
      return nameFld.getText();
   }

   public boolean getEnabledFlag() {
      return enableCatCB.isSelected();
   }

   public boolean getSupressProjectObjs() {
      // True when checked, which saveCategoryData stores as masterObjectsOff false.
      return noMasterCB.isSelected();
   }

   public boolean getSupressSectionObjs() {
      // Same inversion as above: checked is stored as sectionObjectsOff false.
      return noSectionCB.isSelected();
   }
}
