/*
 * Modal dialog that lists backup files in a backup directory so the user can pick one to restore.
 * The top table has one row, for a file named after the directory's parent with ".sb_" added. The
 * lower table has five rows, for "bk1.sb$" through "bk5.sb$". Choosing a row in either table sets
 * selectedFile to that file inside backDir. OK, Cancel or Escape then closes the dialog, and the
 * caller reads success and getSelectedFile. buildTable must run before the dialog is shown,
 * because the constructor only lays out empty tables.
 */
package com.gallarel.dlog;

import com.gallarel.util.Res;

import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class RestoreXmlDialog
    extends JDialog
{
  /**
   * One row and four columns. buildTable fills columns 1 to 3 with name, date and size, and column
   * 0 is never filled in this class.
   */
  JTable xmlOpenTable = new JTable(new MyTableModel(1, 4));
  JLabel openXmlLbl = new JLabel();
  JLabel xmlCloseLbl = new JLabel();
  /**
   * Row i-1 holds backup file "bk" + i, so the five rows match i = 1..5 in buildTable.
   */
  JTable xmlCloseTable = new JTable(new MyTableModel(5, 4));
  JButton cancelBtn = new JButton();
  JButton okBtn = new JButton();
  /**
   * Both tables' listeners share this field, so the latest selection in either table wins. Cancel
   * and Escape set it to null.
   */
  File selectedFile;
  /**
   * Set by buildTable. The selection listeners resolve the chosen file name against it.
   */
  File backDir;
  /**
   * The selection listeners also write this field, so until a button or Escape settles it, it
   * tracks whether the current selection names a file.
   */
  public boolean success = false;
  JEditorPane jEditorPane1 = new JEditorPane();

  public RestoreXmlDialog()
    throws HeadlessException
  {
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * backupDir must have a parent directory, because its name gives the open file's name. For
   * example, "/work/proj/backup" gives "proj.sb_". Files that don't exist leave their rows null,
   * and selecting such a row yields no file.
   */
  public void buildTable(String backupDir)
  {
    backDir = new File(backupDir);
    File openFile = new File(backupDir, backDir.getParentFile().getName() + ".sb_");
    if (openFile.exists()) {
      // Short date and time in the default locale.
      DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.
          SHORT, DateFormat.SHORT,
          Locale.getDefault());
      Date today = new Date(openFile.lastModified());
      String dateOut = dateFormatter.format(today);
      // Size in bytes, shown as text.
      Integer l = new Integer((int)openFile.length()); // I know, Files over 2GB not supported.
      xmlOpenTable.setValueAt(openFile.getName(), 0, 1);
      xmlOpenTable.setValueAt(dateOut, 0, 2);
      xmlOpenTable.setValueAt(l.toString(), 0, 3);
    }

    // For example, i = 3 looks for "bk3.sb$" and fills row 2.
    for (int i = 1; i < 6; i++) {
      String bf = "bk" + i + ".sb$";
      File bkFile = new File(backDir, bf);
      if (bkFile.exists()) {
        DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.
            SHORT, DateFormat.SHORT,
            Locale.getDefault());
        Date today = new Date(bkFile.lastModified());
        String dateOut = dateFormatter.format(today);
        Integer l = new Integer((int)bkFile.length()); // I know, Files over 2GB not supported.
        xmlCloseTable.setValueAt(bkFile.getName(), i - 1, 1);
        xmlCloseTable.setValueAt(dateOut, i - 1, 2);
        xmlCloseTable.setValueAt(l.toString(), i - 1, 3);
      }
    }
  }

  // Component initialization
  private void jbInit()
    throws Exception
  {
    // Modal, so the caller's setVisible(true) blocks until a button or Escape hides or disposes
    // the dialog.
    this.setModal(true);
    this.setSize(new Dimension(400, 373));
    this.setResizable(false);
    this.setTitle(Res.get("RestoreXmlDialog.BackupFiles"));
    // Null layout. Every component below is placed by absolute bounds, so the fixed, non-resizable
    // size keeps them in view.
    getContentPane().setLayout(null);
    xmlOpenTable.setBorder(BorderFactory.createEtchedBorder());
    xmlOpenTable.setShowGrid(false);
    xmlOpenTable.setBounds(new Rectangle(7, 48, 385, 16));
    xmlOpenTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    ListSelectionModel table1SM = xmlOpenTable.getSelectionModel();
    table1SM.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        ListSelectionModel lsm = (ListSelectionModel) e.getSource();
        if (lsm.isSelectionEmpty()) {
          //no rows are selected
        }
        else {
          // Single selection mode makes the minimum index the one selected row.
          int selectedRow = lsm.getMinSelectionIndex();
          String f =
              (String) xmlOpenTable.getValueAt(
              selectedRow, 1);
          if (selectedFile != null)
            selectedFile = null;
          // A null name means an empty row, which gives no file and sets success to false.
          selectedFile = (f == null) ? null : new File(backDir, f);
          success = selectedFile != null;
        }
      }
    });
    openXmlLbl.setText(Res.get("RestoreXmlDialog.RestoreOpenXML"));
    openXmlLbl.setBounds(new Rectangle(7, 11, 265, 25));
    xmlCloseLbl.setText(Res.get("RestoreXmlDialog.RestoreCloseBackup"));
    xmlCloseLbl.setBounds(new Rectangle(7, 71, 195, 28));
    xmlCloseTable.setBorder(BorderFactory.createEtchedBorder());
    xmlCloseTable.setShowHorizontalLines(false);
    xmlCloseTable.setShowVerticalLines(false);
    xmlCloseTable.setBounds(new Rectangle(6, 99, 385, 82));
    xmlCloseTable.setShowGrid(false);
    xmlCloseTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    xmlCloseTable.setAlignmentX((float) 0.5);
    ListSelectionModel rowSM = xmlCloseTable.getSelectionModel();
    rowSM.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        ListSelectionModel lsm = (ListSelectionModel) e.getSource();
        if (lsm.isSelectionEmpty()) {
          //no rows are selected
        }
        else {
          int selectedRow = lsm.getMinSelectionIndex();
          String f =
              (String) xmlCloseTable.getValueAt(
              selectedRow, 1);
          if (selectedFile != null)
            selectedFile = null;
          selectedFile = (f == null) ? null : new File(backDir, f);
          success = selectedFile != null;
        }
      }
    });

    cancelBtn.setBounds(new Rectangle(210, 191, 82, 26));
    cancelBtn.setText(Res.get("Close"));
    // Each adapter forwards the click to the matching *_actionPerformed method below.
    cancelBtn.addActionListener(new RestoreXmlDialog_cancelBtn_actionAdapter(this));
    okBtn.setBounds(new Rectangle(306, 190, 76, 27));
    okBtn.setText(Res.get("OK"));
    okBtn.addActionListener(new RestoreXmlDialog_okBtn_actionAdapter(this));

    // get wordy to create an esc action.
    javax.swing.Action act = new javax.swing.AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        success = false;
        selectedFile = null;
        dispose();
      }
    };
    getRootPane().getActionMap().put("close", act);
    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    // This input map applies while focus is anywhere inside the root pane, so Escape works
    // whichever table or button has focus.
    InputMap im = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");

    jEditorPane1.setEditable(false);
    jEditorPane1.setOpaque(false);
    // The warning is HTML text taken from resources and shown read-only on a transparent
    // background.
    jEditorPane1.setContentType("text/html");
    jEditorPane1.setText(Res.get("RestoreXmlDialog.ProjectWarning"));
    jEditorPane1.setBounds(new Rectangle(8, 225, 383, 138));
    getContentPane().add(openXmlLbl, null);
    getContentPane().add(xmlOpenTable, null);
    getContentPane().add(xmlCloseLbl, null);
    getContentPane().add(xmlCloseTable, null);
    getContentPane().add(cancelBtn, null);
    getContentPane().add(okBtn, null);
    getContentPane().add(jEditorPane1, null);
  }

  /**
   * Null after Cancel or Escape, or if no row naming a file was chosen.
   */
  public File getSelectedFile()
  {
    return selectedFile;
  }

  // Table model whose cells are not editable.
  class MyTableModel
      extends DefaultTableModel
  {
    public MyTableModel(int rowData, int columnNames)
    {
      // Cells start as null values, which is how empty rows are recognised when one is selected.
      super(rowData, columnNames);
    }

    //Make the cells non-editable.
    public boolean isCellEditable(int row, int column)
    {
      return false;
    }
  }

  void cancelBtn_actionPerformed(ActionEvent e)
  {
    // Hides without disposing, so the modal show returns with no file chosen.
    success = false;
    selectedFile = null;
    this.setVisible(false);
  }

  void okBtn_actionPerformed(ActionEvent e)
  {
    // OK counts as success only when a file is selected. Otherwise it closes like Cancel, but
    // keeps selectedFile.
    if (selectedFile != null) {
      success = true;
    }
    else
      success = false;
    this.setVisible(false);
  }
}
