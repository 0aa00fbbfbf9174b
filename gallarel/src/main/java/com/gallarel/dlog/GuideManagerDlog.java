/*
 * Modal dialog for viewing, adding, editing and removing horizontal and vertical page guide lines,
 * shown as inch values followed by a " mark. On construction it reads each ruler's guides in
 * canvas coordinates, converts them to inches against the maximum print size, and fills two list
 * models. The add, edit and remove handlers change only those models. Pressing OK sets success and
 * converts every entry back to rounded canvas coordinates, storing comma-separated strings on
 * either the current page or the project. The inch strings in the models are the shared state:
 * every handler and save routine parses them by dropping the last character, so entries must keep
 * that exact format.
 */
package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.Ruler;
import com.gallarel.model.ProjectComponent;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.Utility;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

import org.apache.log4j.Logger;

public class GuideManagerDlog extends JDialog {
	/**
	 * Becomes true only when OK is pressed, so a caller can tell after the modal dialog closes
	 * whether the guides were saved; Cancel and closing the window leave it false.
	 */
	public boolean success = false;
	
	/**
	 * Written by addGuideDialog only when its OK is pressed, and read right after that call by the
	 * add handlers: true means the returned number is a guide count to distribute, false means a
	 * single inch position.
	 */
	private boolean addDistribute = false;  // used when adding guides
	/**
	 * The page being edited, or null when there is none; with null the checkbox is never
	 * preselected and saving always goes to the project.
	 */
	private ProjectComponent page;
	static Logger logger = Logger.getLogger(PageNumberingDlog.class);
	
   /////////////////////////////////////////////////////////////////////////////////////////////////
   //
   // Constructors 
   
   public GuideManagerDlog(Frame parent) {
      // Delegates with a null page, so guides are read from the rulers and saved to the project.
      this(parent, null);
   }

   /**
    * Modal, so showing the dialog blocks the caller until it is hidden.
    */
   public GuideManagerDlog(Frame parent, ProjectComponent page) {
      super(parent, true);
      this.page = page;
      // Must run before setupGuideLists, which fills the list models and sizes the buttons that
      // initComponents creates.
      initComponents();
      setupGuideLists();
   }
   
   /////////////////////////////////////////////////////////////////////////////////////////////////
   //
   // Builder Generated Code
   //
   private void initComponents() {//GEN-BEGIN:initComponents
      // Only the lists, buttons and checkbox are kept in fields, because the handlers and save
      // routines use them; the panels and scroll panes are needed only to build the layout.
      JPanel      hGuidesPanel  = new JPanel();
      JScrollPane jScrollPane1  = new JScrollPane();
      hGuideList = new JList();
      JPanel      vGuidesPanel  = new JPanel();
      JScrollPane jScrollPane2  = new JScrollPane();
      vGuideList = new JList();
      JPanel      jPanel1       = new JPanel();
      hAddButton  = new JButton();
      hRemoveButton  = new JButton();
      JPanel      jPanel2       = new JPanel();
      vAddButton  = new JButton();
      vRemoveButton  = new JButton();
      JPanel      jPanel3       = new JPanel();
      pageOnlyCheckBox   = new JCheckBox();
      cancelButton  = new JButton();
      okButton      = new JButton();
 
      // One listener handles every button, mouse and selection event and sends each to the handler
      // for its source component.
      FormListener  formListener = new FormListener();
 
      // Closing the window only disposes of it, so success stays false, exactly as with Cancel.
      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      setTitle("Page Guide Manager");
      setResizable(false);
      hGuidesPanel.setBorder( BorderFactory.createTitledBorder("Horizontal Guide Lines") );
      jScrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      jScrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      // Both lists must keep a DefaultListModel, because every handler and save routine casts the
      // model to that class in order to add, set and remove entries.
      hGuideList.setModel( new DefaultListModel() );
      hGuideList.setFocusable(false);
      hGuideList.addMouseListener(formListener);
      hGuideList.addListSelectionListener(formListener);
      jScrollPane1.setViewportView(hGuideList);
 
      GroupLayout jPanel4Layout = new GroupLayout(hGuidesPanel);
      hGuidesPanel.setLayout(jPanel4Layout);
      jPanel4Layout.setHorizontalGroup(
         jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1,GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
      );
      jPanel4Layout.setVerticalGroup(
         jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 194, Short.MAX_VALUE)
      );
 
      vGuidesPanel.setBorder( BorderFactory.createTitledBorder("Vertical Guide Lines") );
      jScrollPane2.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      jScrollPane2.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      vGuideList.setModel( new DefaultListModel() );
      vGuideList.setFocusable(false);
      vGuideList.addMouseListener(formListener);
      vGuideList.addListSelectionListener(formListener);
      jScrollPane2.setViewportView(vGuideList);
 
      GroupLayout jPanel5Layout = new GroupLayout(vGuidesPanel);
      vGuidesPanel.setLayout(jPanel5Layout);
      jPanel5Layout.setHorizontalGroup(
         jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
      );
      jPanel5Layout.setVerticalGroup(
         jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 194, Short.MAX_VALUE)
      );
 
      hAddButton.setText("Add...");
      hAddButton.setFocusable(false);
      hAddButton.addActionListener(formListener);
 
      hRemoveButton.setText("Remove");
      // Starts disabled and is enabled only while the horizontal list has a selection, so Remove
      // never runs with nothing selected.
      hRemoveButton.setEnabled(false);
      hRemoveButton.setFocusable(false);
      hRemoveButton.addActionListener(formListener);
 
      GroupLayout jPanel6Layout = new GroupLayout(jPanel1);
      jPanel1.setLayout(jPanel6Layout);
      jPanel6Layout.setHorizontalGroup(
         jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
               .addContainerGap()
               .addComponent(hAddButton)
               .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
               .addComponent(hRemoveButton)
               .addContainerGap(64, Short.MAX_VALUE))
      );
      jPanel6Layout.setVerticalGroup(
         jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
               .addContainerGap()
               .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                  .addComponent(hAddButton)
                  .addComponent(hRemoveButton))
               .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
      );
 
      vAddButton.setText("Add...");
      vAddButton.setFocusable(false);
      vAddButton.addActionListener(formListener);
 
      vRemoveButton.setText("Remove");
      // Same rule as the horizontal Remove button: it stays disabled until the vertical list has a
      // selection.
      vRemoveButton.setEnabled(false);
      vRemoveButton.setFocusable(false);
      vRemoveButton.addActionListener(formListener);
 
      GroupLayout jPanel7Layout = new GroupLayout(jPanel2);
      jPanel2.setLayout(jPanel7Layout);
      jPanel7Layout.setHorizontalGroup(
         jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
               .addContainerGap()
               .addComponent(vAddButton)
               .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
               .addComponent(vRemoveButton)
               .addContainerGap(64, Short.MAX_VALUE))
      );
      jPanel7Layout.setVerticalGroup(
         jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel7Layout.createSequentialGroup()
               .addContainerGap()
               .addGroup(jPanel7Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                  .addComponent(vAddButton)
                  .addComponent(vRemoveButton))
               .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
      );
 
      pageOnlyCheckBox.setText("Apply only to the current page");
      // The checkbox is only read when saving and only has an effect when a page was given; it is
      // preselected by setupGuideLists if that page already stores its own guides.
      pageOnlyCheckBox.setToolTipText("If checked, guide lines will be set specifically for the current page. Otherwise, they will be used for the whole project.");
      pageOnlyCheckBox.setFocusable(false);
      pageOnlyCheckBox.setRequestFocusEnabled(false);
 
      cancelButton.setText("Cancel");
      cancelButton.setFocusable(false);
      cancelButton.addActionListener(formListener);
 
      okButton.setText("OK");
      okButton.setFocusable(false);
      okButton.addActionListener(formListener);
 
      GroupLayout jPanel8Layout = new GroupLayout(jPanel3);
      jPanel3.setLayout(jPanel8Layout);
      jPanel8Layout.setHorizontalGroup(
         jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel8Layout.createSequentialGroup()
               .addContainerGap()
               .addComponent(pageOnlyCheckBox)
               .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 116, Short.MAX_VALUE)
               .addComponent(cancelButton)
               .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
               .addComponent(okButton)
               .addGap(0, 0, 0))
      );
      jPanel8Layout.setVerticalGroup(
         jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel8Layout.createSequentialGroup()
               .addContainerGap()
               .addGroup(jPanel8Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                  .addComponent(cancelButton)
                  .addComponent(okButton)
                  .addComponent(pageOnlyCheckBox))
               .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
      );
 
      GroupLayout layout = new GroupLayout(getContentPane());
      getContentPane().setLayout(layout);
      layout.setHorizontalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
               .addContainerGap()
               .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                  .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                  .addGroup(layout.createSequentialGroup()
                     .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                        .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(hGuidesPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                     .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                     .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                        .addComponent(vGuidesPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
               .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
      );
      layout.setVerticalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
               .addContainerGap()
               .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                  .addComponent(vGuidesPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                  .addComponent(hGuidesPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
               .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
               .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                  .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                  .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
               .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
               .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
               .addGap(0, 0, Short.MAX_VALUE))
      );
 
      // Gives both guide panels the same height so the two lists line up side by side.
      layout.linkSize(SwingConstants.VERTICAL, new Component[] {hGuidesPanel, vGuidesPanel});
 
      hGuidesPanel.getAccessibleContext().setAccessibleName("Horizontal Guide Lines");
      // Sizes the dialog to the layout's preferred size; since the dialog is not resizable, this
      // size is final.
      pack();
   }//GEN-END:initComponents

   /**
    * Sends each event by identity comparison on its source, so a component added later needs its
    * own branch here or its events are ignored.
    */
   private class FormListener implements ActionListener, MouseListener, ListSelectionListener  {
      FormListener() {}
      public void actionPerformed(ActionEvent evt) {
         if (evt.getSource() == hAddButton) {
            hAddButtonActionPerformed(evt);
         }
         else if (evt.getSource() == hRemoveButton) {
            hRemoveButtonActionPerformed(evt);
         }
         else if (evt.getSource() == vAddButton) {
            vAddButtonActionPerformed(evt);
         }
         else if (evt.getSource() == vRemoveButton) {
            vRemoveButtonActionPerformed(evt);
         }
         else if (evt.getSource() == cancelButton) {
            cancelButtonActionPerformed(evt);
         }
         else if (evt.getSource() == okButton) {
            okButtonActionPerformed(evt);
         }
      }

      public void mouseClicked(MouseEvent evt) {
         if (evt.getSource() == hGuideList) {
            hGuideListMouseClicked(evt);
         }
         else if (evt.getSource() == vGuideList) {
            vGuideListMouseClicked(evt);
         }
      }

      /**
       * Left empty because the MouseListener interface requires it; only clicks on the lists are
       * used.
       */
      public void mouseEntered(MouseEvent evt) {
      }

      public void mouseExited(MouseEvent evt) {
      }

      public void mousePressed(MouseEvent evt) {
      }

      public void mouseReleased(MouseEvent evt) {
      }

      public void valueChanged(ListSelectionEvent evt) {
         if (evt.getSource() == hGuideList) {
            hGuideListValueChanged(evt);
         }
         else if (evt.getSource() == vGuideList) {
            vGuideListValueChanged(evt);
         }
      }
   }

   /**
    * Only hides the dialog, leaving success false and storing nothing.
    */
   private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
      setVisible(false);
   }//GEN-LAST:event_cancelButtonActionPerformed

   /**
    * success is set before saving, and the guides are written to the page or the project only on
    * this path.
    */
   private void okButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
      success = true;
      setVisible(false);
      
      savePageGuideSettings();
   }//GEN-LAST:event_okButtonActionPerformed

   /**
    * Enables Remove only while some row is selected; getSelectedIndex gives -1 when the selection
    * is empty.
    */
   private void hGuideListValueChanged(ListSelectionEvent evt) {//GEN-FIRST:event_hGuideListValueChanged
      boolean itemSelected = hGuideList.getSelectedIndex() >= 0;
      hRemoveButton.setEnabled(itemSelected);
   }//GEN-LAST:event_hGuideListValueChanged

   private void vGuideListValueChanged(ListSelectionEvent evt) {//GEN-FIRST:event_vGuideListValueChanged
      boolean itemSelected = vGuideList.getSelectedIndex() >= 0;
      vRemoveButton.setEnabled(itemSelected);
   }//GEN-LAST:event_vGuideListValueChanged

   /**
    * Horizontal guides are positions down the page, so the allowed maximum is the print height
    * divided by 300, in the same inches the list shows.
    */
   private void hAddButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_hAddButtonActionPerformed
      Dimension dim = ProjectDefines.getMaxPrintSize();
      float size = dim.height / 300f;
      // Blocks until the user closes the add prompt; it returns 0 for Cancel, an empty entry or an
      // unparsable one, and it also sets addDistribute as a side effect.
      float xLoc = addGuideDialog(size);   // OK blocks here until action complete
      // In distribute mode the value is a count N, and N guides are placed at the inner boundaries
      // of N+1 equal parts of the page height. For a height of 11 and N = 3, count is 4, the
      // spacing is 2.75, and guides go at 2.75, 5.5 and 8.25. With N = 0, count is 1 and nothing
      // is added.
      if (addDistribute) {
         int count = (int)xLoc + 1;
         // The spacing is rounded to two decimals before it is multiplied, so rounding error grows
         // with i; finalX is then rounded again to keep two-decimal strings.
         float x = Math.round((size / count) * 100) / 100f;
         DefaultListModel model = (DefaultListModel)hGuideList.getModel();
         for (int i=1; i<count; ++i) {
            float finalX = Math.round((x * i) * 100) / 100f;
            // Duplicates are found by comparing the text, so a position already listed with the
            // same two-decimal text is skipped rather than added twice.
            if (!model.contains(""+finalX+"\""))
               model.addElement(""+finalX+"\"");
         }
      }
      else if ((xLoc > 0) && (xLoc < size)) {
         // Rounds to two decimals; for example 3.456 becomes 3.46 and is shown as 3.46".
         float x = Math.round(xLoc * 100) / 100f;
         DefaultListModel model = (DefaultListModel)hGuideList.getModel();
         if (!model.contains(""+x+"\""))
            model.addElement(""+x+"\"");
      }
   }//GEN-LAST:event_hAddButtonActionPerformed

   private void hRemoveButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_hRemoveButtonActionPerformed
      DefaultListModel model = (DefaultListModel)hGuideList.getModel();
      // Removes from the highest index to the lowest, because removing an entry shifts every later
      // entry down by one. Going upward would skip or delete the wrong rows.
      int[] indices = hGuideList.getSelectedIndices();
      for (int i=indices.length-1; i>=0; --i) 
         model.remove(indices[i]);
   }//GEN-LAST:event_hRemoveButtonActionPerformed

   private void vAddButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_vAddButtonActionPerformed
      // Vertical guides are positions across the page, so the maximum comes from the print width
      // instead of the height.
      Dimension dim = ProjectDefines.getMaxPrintSize();
      float size = dim.width / 300f;
      float yLoc = addGuideDialog(size);   // OK blocks here until action complete
      if (addDistribute) {
         // Same split as the horizontal case, using the width: N guides at the inner boundaries
         // of N+1 equal parts.
         int count = (int)yLoc + 1;
         float y = Math.round((size / count) * 100) / 100f;
         DefaultListModel model = (DefaultListModel)vGuideList.getModel();
         for (int i=1; i<count; ++i) {
            float finalY = Math.round((y * i) * 100) / 100f;
            if (!model.contains(""+finalY+"\""))
               model.addElement(""+finalY+"\"");
         }
      }
      else if ((yLoc > 0) && (yLoc < size)) {
         // Same two-decimal rounding and strict range check as a single horizontal guide.
         float y = Math.round(yLoc * 100) / 100f;
         DefaultListModel model = (DefaultListModel)vGuideList.getModel();
         if (!model.contains(""+y+"\""))
            model.addElement(""+y+"\"");
      }
   }//GEN-LAST:event_vAddButtonActionPerformed

   private void vRemoveButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_vRemoveButtonActionPerformed
      // Removes from the last selected index backward for the same reason as the horizontal list.
      DefaultListModel model = (DefaultListModel)vGuideList.getModel();
      int[] indices = vGuideList.getSelectedIndices();
      for (int i=indices.length-1; i>=0; --i) 
         model.remove(indices[i]);
   }//GEN-LAST:event_vRemoveButtonActionPerformed

   /**
    * A double-click edits the selected horizontal guide in place; single clicks only change the
    * selection.
    */
   private void hGuideListMouseClicked(MouseEvent evt) {//GEN-FIRST:event_hGuideListMouseClicked
      if (evt.getClickCount() == 2) {
         DefaultListModel model = (DefaultListModel)hGuideList.getModel();
         int index = hGuideList.getSelectedIndex();
         if (index < 0)
            return;   // nothing selected, e.g. the list is empty
         
         // Entries have the form 5.5", so dropping the last character leaves text that
         // Float.valueOf can parse; an entry without the trailing mark would lose a digit here.
         String item = (String)model.get(index);
         item = item.substring(0, item.length()-1);   // remove the " character
         float x = Float.valueOf(item).floatValue();
         
         Dimension dim = ProjectDefines.getMaxPrintSize();
         float size = dim.height / 300f;
         
         // Returns -1 for Cancel, an unchanged value or an unparsable entry, and the check below
         // then leaves the row as it is.
         x = editGuideDialog(x, size);
         // The new value is written back without two-decimal rounding, and it is not saved if the
         // same text already appears elsewhere in the list.
         if ((x >= 0) && !model.contains(""+x+"\""))
            model.set(index, ""+x+"\"");
      }
   }//GEN-LAST:event_hGuideListMouseClicked

   /**
    * Works the same way as the horizontal double-click edit, but the maximum comes from the print
    * width.
    */
   private void vGuideListMouseClicked(MouseEvent evt) {//GEN-FIRST:event_vGuideListMouseClicked
      if (evt.getClickCount() == 2) {
         DefaultListModel model = (DefaultListModel)vGuideList.getModel();
         int index = vGuideList.getSelectedIndex();
         if (index < 0)
            return;   // nothing selected, e.g. the list is empty
         
         String item = (String)model.get(index);
         item = item.substring(0, item.length()-1);   // remove the " character
         float y = Float.valueOf(item).floatValue();
         
         Dimension dim = ProjectDefines.getMaxPrintSize();
         float size = dim.width / 300f;
         
         y = editGuideDialog(y, size);
         if ((y >= 0) && !model.contains(""+y+"\""))
            model.set(index, ""+y+"\"");
      }
   }//GEN-LAST:event_vGuideListMouseClicked

   //////////////////////////////////////////////////////////////////////////////
   // Program Defined Methods
   
  	private void setupGuideLists() {
		// equal button sizes
		Utility.equalSizes( new JComponent[] {okButton, cancelButton} );
		// Passes the dialog and its OK button to SetDialogDefault.
		new SetDialogDefault(this, okButton);

		// add inch marks to the existing guides using the defined page size
		 Dimension dim = ProjectDefines.getMaxPrintSize();
		 // The horizontal ruler's guides are the source for the horizontal list, whether or not a
		 // page was given.
		 Ruler ruler = Builder.mainDialog.getRuler(SwingConstants.HORIZONTAL);
		 int[] pageGuides = ruler.getPageGuides();
		 
		 // The checkbox is checked when the page already stores its own horizontal or vertical
		 // guides, so saving again keeps them on that page.
		 if (page != null && page.getPropertyValue("projectGuidesH") != null)
			 pageOnlyCheckBox.setSelected(true);
		 if (pageGuides != null) {
			// Sorting makes the list show guides in ascending position order.
			Arrays.sort(pageGuides);
			DefaultListModel model = (DefaultListModel)hGuideList.getModel();
			double height = dim.getHeight() / 300;
			for (int y : pageGuides) {
				// Converts a canvas coordinate to inches as a fraction of CanvasHeight times the
				// page height. For a height of 11, a guide at half of CanvasHeight shows as 5.5".
				double yPos = (double)y/ProjectDefines.CanvasHeight * height;
				// Rounds to two decimals, which matches the precision the add handlers use and
				// makes the duplicate text checks comparable.
				yPos = (double)Math.round(yPos * 100) / 100;
				model.addElement(""+yPos+"\"");
			}
		 }

		 // Fills the vertical list from the vertical ruler, scaling by CanvasWidth and the page
		 // width in the same way.
		 ruler = Builder.mainDialog.getRuler(SwingConstants.VERTICAL);
		 pageGuides = ruler.getPageGuides();
		 if (page != null && page.getPropertyValue("projectGuidesV") != null)
			 pageOnlyCheckBox.setSelected(true);
		 if (pageGuides != null) {
			 Arrays.sort(pageGuides);
			 DefaultListModel model = (DefaultListModel) vGuideList.getModel();
			 double width = dim.getWidth() / 300;
			 for (int x : pageGuides) {
				 double xPos = (double) x / ProjectDefines.CanvasWidth * width;
				 xPos = (double) Math.round(xPos * 100) / 100;
				 model.addElement("" + xPos + "\"");
			 }
		 }
	}

	// Save page guide settings
	// The horizontal and vertical guide strings are stored as properties of the page or the project.
	private void savePageGuideSettings() {
		// store to the project page if editing the current page or to the whole project
		ProjectComponent saveToPC = Builder.mainDialog.getCommander().project;
		// When a page was given and the checkbox is clear, the page's own guide properties are
		// removed and the values are written to the project instead; with no page the project is
		// always the target.
		if (page != null) {
			if (pageOnlyCheckBox.isSelected())
				saveToPC = page;
			else {
				page.removeProperty("projectGuidesH");
				page.removeProperty("projectGuidesV");
			}
		}
		// the horizontal list of guides
		Dimension dim = ProjectDefines.getMaxPrintSize();
		// The same height-in-inches scale used when the list was filled, so reading and saving are
		// inverse conversions apart from rounding.
		float height = dim.height / 300f;
		DefaultListModel model = (DefaultListModel) hGuideList.getModel();
		StringBuilder hGuides = new StringBuilder();
		int size = model.size();
		for (int i = 0; i < size; ++i) {
			String item = (String) model.get(i);
			item = item.substring(0, item.length() - 1); // remove the " character
			float y = Float.valueOf(item).floatValue();  // value in inches, convert to points coordinates
			// Inverse of the conversion in setupGuideLists. For a height of 11, 5.5" becomes 5.5 *
			// CanvasHeight / 11, which is half of CanvasHeight, rounded to an int below.
			float yPos = y * ProjectDefines.CanvasHeight / height;
			// Commas go only between values, so three guides give text like a,b,c with no trailing
			// separator.
			if (hGuides.length() > 0)
				hGuides.append(',');
			hGuides.append(Math.round(yPos));
		}
		// An empty list removes the property instead of storing an empty string, so no guides are
		// left on the chosen target.
		if (hGuides.length() > 0)
			saveToPC.setPropertyValue("projectGuidesH", hGuides.toString());
		else
			saveToPC.removeProperty("projectGuidesH");

		// the vertical list of guides
		float width = dim.width / 300f;
		model = (DefaultListModel) vGuideList.getModel();
		StringBuilder vGuides = new StringBuilder();
		size = model.size();
		for (int i = 0; i < size; ++i) {
			String item = (String) model.get(i);
			item = item.substring(0, item.length() - 1); // remove the " character
			float x = Float.valueOf(item).floatValue();  // value in inches, convert to points coordinates
			// Converts vertical entries with CanvasWidth and the page width, mirroring the
			// horizontal loop above.
			float xPos = x * ProjectDefines.CanvasWidth / width;
			if (vGuides.length() > 0)
				vGuides.append(',');
			vGuides.append(Math.round(xPos));
		}
		if (vGuides.length() > 0)
			saveToPC.setPropertyValue("projectGuidesV", vGuides.toString());
		else
			saveToPC.removeProperty("projectGuidesV");
	}

	/**
	 * Writes the listed guides straight to the two rulers instead of to properties: each ruler is
	 * cleared, then refilled with the entries converted to rounded canvas coordinates in list
	 * order, and finally any guides stored on the page are removed.
	 */
	private void saveGlobalGuideSettings() {
		Ruler ruler = Builder.mainDialog.getRuler(SwingConstants.HORIZONTAL);
		ruler.clearGuides();

		Dimension dim = ProjectDefines.getMaxPrintSize();
		// Uses the same inch scale and conversion as savePageGuideSettings, so both store
		// identical coordinates for the same list.
		float height = dim.height / 300f;
		DefaultListModel model = (DefaultListModel) hGuideList.getModel();
		int size = model.size();
		for (int i = 0; i < size; ++i) {
			String item = (String) model.get(i);
			item = item.substring(0, item.length() - 1); // remove the " character
			float y = Float.valueOf(item).floatValue();  // value in inches, convert to points coordinates
			float yPos = y * ProjectDefines.CanvasHeight / height;
			ruler.addPageGuide(Math.round(yPos));
		}

		ruler = Builder.mainDialog.getRuler(SwingConstants.VERTICAL);
		ruler.clearGuides();

		float width = dim.width / 300f;
		model = (DefaultListModel) vGuideList.getModel();
		size = model.size();
		for (int i = 0; i < size; ++i) {
			String item = (String) model.get(i);
			item = item.substring(0, item.length() - 1); // remove the " character
			float x = Float.valueOf(item).floatValue();  // value in inches, convert to points coordinates
			float xPos = x * ProjectDefines.CanvasWidth / width;
			ruler.addPageGuide(Math.round(xPos));
		}

		// clear page guides if they exist in this page
		if (page != null) {
			page.removeProperty("projectGuidesH");
			page.removeProperty("projectGuidesV");
		}
	}
   
   
  /**
   *  Display a dialog to add new guide lines. Returns the value entered convert to
   *  inches (float). A value <=0 means bad entry.
   */
   private float addGuideDialog(float maximum) {
      // Two modes share one prompt: a single inch position in inchField, or a guide count in
      // distField. The selected radio button decides which field is read when OK is pressed.
      JRadioButton atInchRB = new JRadioButton("Add a guide line at inch:");
      JRadioButton distributeRB = new JRadioButton("Distribute");
      JLabel distributeLbl = new JLabel("guides across the page.");
      atInchRB.setFocusable(false);
      distributeRB.setFocusable(false);
      ButtonGroup group = new ButtonGroup();
      group.add(atInchRB);
      group.add(distributeRB);

      final JTextField inchField = new JTextField();
      // The inch field rejects keystrokes that would make the value unparsable or larger than the
      // maximum, so a typed value never exceeds the page extent.
      inchField.setDocument(new NumberDocument(inchField, maximum));
      inchField.setPreferredSize(new Dimension(50, 30));
      inchField.setMaximumSize(inchField.getPreferredSize());
      Box inchBox = Box.createHorizontalBox();
      inchBox.add(atInchRB);
      inchBox.add(inchField);
      inchBox.add(Box.createHorizontalGlue());

      final JTextField distField = new JTextField(2);
      // Limits the count to at most two digits, so at most 99 guides can be distributed; inchField
      // is passed only as the component used to beep.
      distField.setDocument(new FixedSizeNumberDocument(inchField, 2));
      distField.setPreferredSize(new Dimension(30, 30));
      distField.setMaximumSize(inchField.getPreferredSize());
      Box distBox = Box.createHorizontalBox();
      distBox.add(distributeRB);
      distBox.add(distField);
      distBox.add(Box.createHorizontalStrut(4));
      distBox.add(distributeLbl);
      distBox.add(Box.createHorizontalGlue());

      Box labelBox = Box.createHorizontalBox();
     labelBox.add(new JLabel("Choose method of creating new guide lines."));
     labelBox.add(Box.createHorizontalGlue());
     
      JPanel radioPanel = new JPanel();
      BoxLayout box = new BoxLayout(radioPanel, BoxLayout.Y_AXIS);
      radioPanel.setLayout(box);
      radioPanel.add(labelBox);
      radioPanel.add(Box.createVerticalStrut(10));
      radioPanel.add(inchBox);
      radioPanel.add(distBox);
      // Clicking into a field selects its radio button, so the mode that is read always matches
      // the field the user last used.
      FocusListener focus = new FocusListener() {
         public void focusGained(FocusEvent e) {
            if (e.getComponent() == inchField) {
               atInchRB.setSelected(true);
            }
            else if (e.getComponent() == distField) {
               distributeRB.setSelected(true);
            }
         }
         public void focusLost(FocusEvent e) { }
      };
      // The reverse link: choosing a radio button moves focus into its field, which in turn keeps
      // that button selected through the focus listener.
      ActionListener listener = new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            if (evt.getSource() == atInchRB)
               inchField.requestFocus();
            else
               distField.requestFocus();
         }
      };
      atInchRB.addActionListener(listener);
      distributeRB.addActionListener(listener);
      inchField.addFocusListener(focus);
      distField.addFocusListener(focus);
      // Single-position mode is the default each time the prompt opens.
      atInchRB.setSelected(true);

      float guideLoc = 0;
      // showConfirmDialog blocks until the prompt is closed, which is why the add handlers can
      // read addDistribute right after this method returns.
      int option = JOptionPane.showConfirmDialog(this, radioPanel, "Add Guide", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
      // On Cancel or a closed prompt guideLoc stays 0 and addDistribute keeps its previous value;
      // a count of 0 and a position of 0 both lead the callers to add nothing.
      if (option == JOptionPane.OK_OPTION) {
         if (atInchRB.isSelected()) {
            addDistribute = false;
            String value = inchField.getText();
            if ((value != null) && (value.length() > 0)) {
               try {
                  // The document filter can still leave text that is not a number, such as a lone
                  // ".", which is why the parse is guarded here.
                  Float fValue = Float.valueOf(value);
                  guideLoc = fValue.floatValue();
               } catch (NumberFormatException nfe) {
                  // incomplete entry such as a lone ".", keep 0
               }
            }
         }
         else {
            // The count field accepts only digits, so this parse is not guarded the way the inch
            // parse is.
            addDistribute = true;
            String value = distField.getText();
            if ((value != null) && (value.length() > 0)) {
               Float fValue = Float.valueOf(value);
               guideLoc = fValue.floatValue();
            }
         }
      }
      return guideLoc;
   }
   
   // Edit an existing guide line position. Returns the new value entered if successful. If
   // the value has not changed, or if the value is invalid, return -1.
   private float editGuideDialog(float value, float maximum) {
      // The prompt is prefilled with the current value, and the same maximum as for adding guides
      // limits what can be typed.
      JLabel atInchLabel = new JLabel("Edit the guide line position:");
      JTextField inchField = new JTextField();
      inchField.setDocument(new NumberDocument(inchField, maximum));
      inchField.setPreferredSize(new Dimension(50, 30));
      inchField.setMaximumSize(inchField.getPreferredSize());
      // setText goes through the NumberDocument filter, so the prefilled value is accepted only if
      // it parses and does not exceed the maximum.
      inchField.setText(String.valueOf(value));
      Box inchBox = Box.createHorizontalBox();
      inchBox.add(atInchLabel);
      inchBox.add(inchField);
      inchBox.add(Box.createHorizontalGlue());
      
      // -1 marks no change; the callers replace an entry only when the result is 0 or more.
      float guideLoc = -1;
      int option = JOptionPane.showConfirmDialog(this, inchBox, "Edit Guide", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
      if (option == JOptionPane.OK_OPTION) {
         String newValue = inchField.getText();
         try {
            Float fValue = Float.valueOf(newValue);
            // Returning -1 for an unchanged value lets the caller skip the write and its duplicate
            // check.
            if (fValue.floatValue() != value) 
               guideLoc = fValue.floatValue();
         } catch (NumberFormatException nfe) {
            // empty or incomplete entry, keep -1
         }
      }
      return guideLoc;
   }
   
   
   //////////////////////////////////////////////////////////////////////////////
   //
   // Local Classes for guide text fields
   //
  
  /**
   *  This class is used to limit the characters in the text fields to numbers and
   *  a single decimal point, inches only please
   */
   private class NumberDocument extends PlainDocument {
      /**
       * Inclusive upper bound: a value equal to the maximum is accepted, and anything above it is
       * refused.
       */
      private final float maximum;
      /**
       * Used only to reach the toolkit and beep when input is refused.
       */
      private final JTextComponent owner;

      public NumberDocument(JTextComponent owner, float maximum) {
         this.owner = owner;
         this.maximum = maximum;
      }
      /**
       * An insertion is accepted only if the inserted text parses on its own and the resulting
       * text parses and is no more than the maximum. A lone "." is the exception, accepted while
       * no point exists yet. With a maximum of 11 and text "1", typing "2" would give 12 and is
       * refused with a beep.
       */
      public void insertString(int offset, String input, AttributeSet attrs) throws BadLocationException {
         String text = getText(0, getLength());
         // Allowed before the parse checks because "." alone cannot be parsed; a second point
         // fails the parse below and is refused.
         if (input.equals(".") && !text.contains(".")) {
            super.insertString(offset, input, attrs);
            return;
         }
         try {
            // Checks the inserted piece by itself, so letters and other non-numeric keys are
            // refused before the whole text is rebuilt.
            Float.parseFloat(input);
         } catch (NumberFormatException nfe) {
            owner.getToolkit().beep();
            return;
         }
         StringBuilder newStr = new StringBuilder(text);
         // Rebuilds the text as it would look after the insertion at the caret offset, so the
         // range check sees the real result. For example, typing "0" before "5" gives "05", which
         // is 5.
         newStr.insert(offset, input);
         try {
            float value = Float.parseFloat(newStr.toString());
            if (value > maximum) {
               owner.getToolkit().beep();
               return;
            }
         } catch (NumberFormatException nfe) {
            owner.getToolkit().beep();
            return;
         }
         super.insertString(offset, input, attrs);
      }
   }
   
   /**
    * Keeps a field to at most fixedSize characters, all of which must form an integer.
    */
   private class FixedSizeNumberDocument extends PlainDocument {
      private final int fixedSize;
      private final JTextComponent owner; 

      public FixedSizeNumberDocument(JTextComponent owner, int fixedSize) {
         this.owner = owner;
         this.fixedSize = fixedSize;
      }
      @Override
      public void insertString(int offset, String text, AttributeSet attrs) throws BadLocationException {
         // Input that would overflow is cut to the remaining room with a beep. When the field is
         // already full the cut leaves an empty string, and that fails the integer parse below and
         // is dropped.
         if (getLength() + text.length() > fixedSize) {
            text = text.substring(0, fixedSize - getLength());
            owner.getToolkit().beep();
         }
         try {
            // An insertion that does not parse as an int is refused whole, so a paste mixing
            // digits and letters adds nothing.
            Integer.parseInt(text);
         }
         catch (NumberFormatException nfe) {
            owner.getToolkit().beep();
            return;
         }
         super.insertString(offset, text, attrs);
      }
   }

   
   /////////////////////////////////////////////////////////////////////////////////////////////////
   //
   // Variable declarations 
   //
   private JButton       cancelButton;
   /**
    * Declared after initComponents but initialized by it, so these fields are non-null once the
    * constructor has called initComponents.
    */
   private JButton       hAddButton;
   /**
    * Holds horizontal guide positions as inch strings such as 5.5", sorted only at setup; entries
    * added later are appended at the end.
    */
   private JList         hGuideList;
   private JButton       hRemoveButton;
   private JButton       okButton;
   /**
    * Read only when saving; when no page was given, its state has no effect.
    */
   private JCheckBox     pageOnlyCheckBox;
   private JButton       vAddButton;
   /**
    * Holds vertical guide positions in the same inch-string format as the horizontal list.
    */
   private JList         vGuideList;
   private JButton       vRemoveButton;
}
