/*
 * Shows a modal dialog that lists, by name without extension, the image files its filter accepts
 * in a folder under the components directory, with a preview of the selected one, a checkbox and
 * OK/Cancel buttons. The constructor resolves that folder into fileFolder, builds the layout in
 * jbInit and then fills the list in initListTemplates, which preselects the first entry and loads
 * its preview. Each completed selection change reloads the preview through list_valueChanged and
 * enables OK only while an entry is selected. After the modal dialog returns, callers read
 * success, getSelectedFile for the matching .xml file and getCheckOption.
 */
package com.gallarel.dlog;

import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.ImageComponent;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileFilter;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Used to select a guide. A JList containing its file filter is displayed with a preview box.
 *
 */

public class GuidePreviewSelector extends FadeDialog
{
  private JList previewList = new JList();
  private JCheckBox checkBoxOption = new JCheckBox();
  private ImageComponent panelPreview = new ImageComponent();
  private JButton buttonOk = new JButton();
  private JButton buttonCancel = new JButton();
  /**
   * Set once in the constructor; every path built later, for preview images and for the returned
   * .xml file, is relative to it.
   */
  private String fileFolder;        // folder with templates
  
  /**
   * Becomes true only when OK is pressed; Cancel, closing the window or a constructor failure
   * leave it false, so callers check it after the modal dialog returns.
   */
  public boolean success = false;

  public GuidePreviewSelector( Frame parentFrame, String title, String folder)
  {
    super(parentFrame, title, true);
    try
    {
      fileFolder = Utility.getComponentsDir()+File.separator+folder;
      jbInit();
      initListTemplates( fileFolder);
    }
    catch(Exception ex)
    {
      // Any failure while building the UI or reading the folder goes to ErrorHandler, and the
      // dialog is still constructed, possibly with an empty list.
      ErrorHandler.handleError( ex);
    }
  }

  public GuidePreviewSelector( Frame parentFrame, String folder)
  {
    this( parentFrame, "", folder);
  }

  void jbInit() throws Exception
  {
    JScrollPane listScroller = new JScrollPane();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    setModal(true);
    setSize(new Dimension(470, 440));
    addWindowListener(
      new WindowAdapter()
      {
        @Override
        public void windowOpened(WindowEvent e)
        { // this makes sure the selected entry is visible without the user having to
          // move to the scrollbar
         int index= previewList.getSelectedIndex();
         // Scrolls the entry preselected by initListTemplates into view when the window first
         // opens; an index of -1 means nothing is selected, so no scrolling happens.
         if (index >= 0) previewList.scrollRectToVisible(previewList.getCellBounds(index, index));
        }
      });
      
    // place the components
    JPanel panel1 = new JPanel();
    panel1.setLayout(gridBagLayout1);
    int preW = 200;  // width of panelPreview
    int preH = 200;  // height of panel preview
    panelPreview.setOpaque(false);
    panelPreview.setPreferredSize(new Dimension(preW, preH));
    panelPreview.setMinimumSize(new Dimension(preW, preH));
    panelPreview.setMaximumSize(new Dimension(preW, preH));
    panelPreview.setSize(preW, preH);
    panelPreview.setFitInFlag(true);
    String lblText = Res.get("FileSelector.TemplatePreview");
    JPanel preview = new JPanel( new BorderLayout());
    preview.setBorder( BorderFactory.createTitledBorder( BorderFactory.createEmptyBorder(), lblText,TitledBorder.LEFT,TitledBorder.TOP));
    preview.add(panelPreview, BorderLayout.CENTER);
    preview.setOpaque(false);
    listScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    listScroller.getViewport().add( previewList);
    lblText = Res.get("FileSelector.AvailableTemplates");
    JPanel listPanel = new JPanel( new BorderLayout());
    listPanel.setBorder( BorderFactory.createTitledBorder( BorderFactory.createEmptyBorder(), lblText,TitledBorder.LEFT,TitledBorder.TOP));
    listPanel.add(listScroller, BorderLayout.CENTER);
    previewList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    previewList.addListSelectionListener(
      new ListSelectionListener()
      {
        public void valueChanged(ListSelectionEvent e)
        {
          // Events with getValueIsAdjusting true arrive while a selection is still changing, as
          // during a mouse drag; only the final one reloads the preview, avoiding repeated image
          // loads.
          if (!e.getValueIsAdjusting()) list_valueChanged( e); // only handle mouse up
        }
      });
      
    checkBoxOption.setText(Res.get("FileSelector.CheckBoxText"));
    checkBoxOption.setFocusable( false);
    buttonOk.setText(Res.get("OK"));
    buttonOk.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          success = true;
          setVisible( false);
        }
      });
    // Stays disabled until list_valueChanged finds a selected name.
    buttonOk.setEnabled(false);
    buttonCancel.setText(Res.get("Cancel"));
    buttonCancel.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          setVisible( false);
        }
      });
    // scale buttons to same size as largest
    Dimension btnSize = buttonCancel.getPreferredSize();
    // OK takes Cancel's preferred size before Utility.equalSizes is given both buttons.
    buttonOk.setPreferredSize( btnSize);
    buttonOk.setMaximumSize( btnSize);
    buttonOk.setMinimumSize( btnSize);
    new SetDialogDefault( this, buttonOk);
    Utility.equalSizes( 
      new JButton[] { buttonCancel, buttonOk});
      
    Box buttonBox = Box.createHorizontalBox();
    buttonBox.add( Box.createHorizontalGlue());
    buttonBox.add( buttonCancel);
    buttonBox.add( Box.createHorizontalStrut( 6));
    buttonBox.add( buttonOk);
    buttonBox.add( Box.createHorizontalStrut( 10));
      
    this.getContentPane().add(panel1, null);
    // The list fills columns 0-1 and rows 0-1 with the larger vertical weight (2.0) and extra
    // internal padding; the preview sits in columns 2-3 on row 1, the checkbox under the list on
    // row 2, and the buttons span all four columns on row 3, aligned right.
    panel1.add(listPanel, new GridBagConstraints(0, 0, 2, 2, 1.0, 2.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 0, 0), 155, 55));
    panel1.add(checkBoxOption, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 2));
    panel1.add(preview, new GridBagConstraints(2, 1, 2, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 10, 10, 10), 0, 0));
    panel1.add(buttonBox, new GridBagConstraints(0, 3, 4, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 10, 0), 0, 0));
  }

  /**
   * Build a list of the templates found in the given folder.
   */

  private void initListTemplates( String folder)
  {
    File topDir = new File(folder);
    
    String[] fileNames = new String[1];
    // When the folder does not exist the list stays empty and nothing is selected, so OK stays
    // disabled.
    if (topDir.exists())
    {
      if (topDir.isDirectory())
      {
        // Names are listed without their extension, so a.jpg and a.png would both appear as "a";
        // the order is whatever listFiles returns, which is not sorted.
        File[] templateFiles = topDir.listFiles( new FilePreviewSelectorFilter( ".jpg", ".png"));
        fileNames = new String[templateFiles.length];  
        for(int i=0; i<templateFiles.length; i++)
        {
          fileNames[i] = FileUtils.getFileNameExtensionRemoved(templateFiles[i].getName());
        }
      }
      // now put in the list
      previewList.setListData(fileNames);
      // Preselects the first entry; on an empty list JList ignores the out-of-range index.
      previewList.setSelectedIndex(0);
      // Called directly so the preview and OK state are set even when the selection fires no
      // event, as on an empty list.
      list_valueChanged(null);
    }
  }
  
  protected void list_valueChanged(ListSelectionEvent e)
  {
    String name = (String)previewList.getSelectedValue();
    // Prefers name.jpg and falls back to name.png only when no .jpg exists; with only beach.png
    // present, the path ends in beach.png.
    String s = fileFolder+File.separator+name+".jpg";
    if (!new File(s).exists()) s = fileFolder+File.separator+name+".png";
    // The wait cursor covers the synchronous image load and is reset afterwards even when loading
    // fails, because any Throwable is caught on the next line.
    this.setCursor(Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR));
    try {panelPreview.setImageFilePath(s);} catch (Throwable t) {ErrorHandler.handleError(t, this);};
    panelPreview.repaint();
    this.setCursor(Cursor.getDefaultCursor());
    // A null name means nothing is selected, which keeps OK disabled.
    buttonOk.setEnabled( name!=null);
  }
  
  public File getSelectedFile()
  { // get the xml file of the selected entry
    // Expects an .xml file with the same base name beside each preview image; the File is returned
    // whether or not it exists.
    String s = fileFolder+File.separator+previewList.getSelectedValue()+".xml";
    return new File( s);
  }
  
  public boolean getCheckOption()
  { // get checkbox
    return checkBoxOption.isSelected();
  }
  
  /**
   * Used to make sure fileLister shows correct file types.
   *
   */
  class FilePreviewSelectorFilter implements FileFilter
  {
    private final String[] extensions;
    
    FilePreviewSelectorFilter( String... exts)
    {
      extensions = exts;
    }
    
    /**
     * @param file
     * @return true if the name is acceptable
     */
    public boolean accept( File file)
    {
      for( String extension : extensions)
      {
          // Compares the extension from FileUtils.getExtension with each given string ignoring
          // case and accepts on the first match; a file matching none is rejected.
          if( extension.equalsIgnoreCase( FileUtils.getExtension( file.getName())))
          {
              return true;
          }
      }
        return false;
      }
  }

  
}
