/*
 * Shows a modal dialog that lists each toolbar button as a check box, so the user can choose which
 * buttons the main toolbar shows. The constructor reads the enabled button keys from the
 * CustomToolbarButtons setting, or from the ToolBarTags resource when that setting is null. jbInit
 * then builds one check box per button, with the button's key held as the box's name. Pressing a
 * row toggles its box, and Select All or Clear All set every box. OK stores the checked keys in
 * list order, or removes the setting when none is checked, then shows or hides the toolbar and
 * rebuilds it; Cancel closes without storing anything.
 */
package com.gallarel.dlog;

import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.Settings;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.TitledBorder;

public class CustomizeToolbarDlg extends FadeDialog implements ActionListener
{
  /**
   * Model elements are JCheckBox objects, which the cell renderer and every loop below cast back.
   */
  private JList toolbarList = new JList( new DefaultListModel() );
  private JButton buttonOk = new JButton();
  private JButton buttonCancel = new JButton();
  private JButton buttonAllOn = new JButton();
  private JButton buttonAllOff = new JButton();

  /**
   * Keys of the buttons that start checked; addCheckBoxItem looks each key up here.
   */
  private ArrayList buttonsOn_List;
  /**
   * Set to true only after OK has saved; it stays false on Cancel.
   */
  public boolean success = false;

  public CustomizeToolbarDlg(Frame frame)
  {
    super(frame, "Customize Toolbar", true );

				String[] onButtons = Settings.getInstance().getPropertyArray("CustomToolbarButtons");
				if (onButtons == null)
					onButtons = Utility.toArray(Res.get("ToolBarTags"));

				// Filled before jbInit, because setupButtonsList, called from jbInit, checks every
				// key against this list.
				buttonsOn_List = new ArrayList();
				if (onButtons != null) buttonsOn_List.addAll( Arrays.asList(onButtons) );

        try  { jbInit(); }
        catch(Exception ex){  ex.printStackTrace(); }
  }

  void jbInit() throws Exception
  {
		JScrollPane listScroller = new JScrollPane();
		GridBagLayout gridBagLayout1 = new GridBagLayout();

		setModal(true);
		setSize(new Dimension(400, 460));
		DialogHeaderPanel headerPanel = new DialogHeaderPanel("Customize Toolbar", "Check the options to include on your toolbar.", null);

		getContentPane().add(headerPanel, BorderLayout.NORTH);

		JPanel panel1 = new JPanel();
		panel1.setLayout(gridBagLayout1);
		listScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		listScroller.getViewport().add( toolbarList );

		String lblText = "Toolbar Items";

		JPanel listPanel = new JPanel( new BorderLayout() );
		listPanel.setBorder( BorderFactory.createTitledBorder( BorderFactory.createEmptyBorder(), lblText, TitledBorder.LEFT, TitledBorder.TOP) );
		listPanel.add(listScroller, BorderLayout.CENTER);

		// The renderer returns the model's own check box, so each row shows that box's current
		// state; the boxes are only painted and never receive mouse events themselves.
		toolbarList.setCellRenderer(new ListCellRenderer()
		{
			public Component getListCellRendererComponent(JList list, Object value,
			  int index, boolean selected, boolean focus)
			{
				return (JCheckBox)value;
			}
		});
		// Because the painted boxes get no clicks, a press is mapped to a row and that box is
		// toggled by hand. locationToIndex returns the closest row, so a press below the last row
		// toggles the last box.
		toolbarList.addMouseListener(new MouseAdapter()
			{
				public void mousePressed(MouseEvent e)
				{
					int index = toolbarList.locationToIndex(e.getPoint());

					if (index != -1)
					{
						JCheckBox checkbox = (JCheckBox)toolbarList.getModel().getElementAt( index );
						checkbox.setSelected( !checkbox.isSelected() );
						// Repaints so the box's new state shows in the list.
						repaint();
					}
				}
			}
		 );
		 toolbarList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
     setupButtonsList();

    buttonAllOn.setText("Select All");
    buttonAllOn.setFocusable(false);
    buttonAllOn.addActionListener(this);

    buttonAllOff.setText("Clear All");
    buttonAllOff.setFocusable(false);
    buttonAllOff.addActionListener(this);

    buttonOk.setText( Res.get("OK") );
    buttonOk.addActionListener(this);

    buttonCancel.setText( Res.get("Cancel") );
    buttonCancel.setFocusable(false);
    buttonCancel.addActionListener(this);

    // OK becomes the dialog's default button.
    new SetDialogDefault(this, buttonOk);

		// Each pair of buttons is made the same size so the button row lines up.
		Utility.equalSizes(new JButton[]
		{
		  buttonAllOn, buttonAllOff
		});

		Utility.equalSizes(new JButton[]
		{
		  buttonCancel, buttonOk
		});

    Box buttonBox = Box.createHorizontalBox();
    buttonBox.add(buttonAllOn);
    buttonBox.add(Box.createHorizontalStrut(2));
    buttonBox.add(buttonAllOff);
    buttonBox.add(Box.createHorizontalGlue());
    buttonBox.add(buttonCancel);
    buttonBox.add(Box.createHorizontalStrut(6));
    buttonBox.add(buttonOk);
    buttonBox.add(Box.createHorizontalStrut(10));

		getContentPane().add(panel1, null);

    //                                   x  y  w  h  wgtx wgty  anc fil   inst padx pady
    panel1.add(listPanel, new GridBagConstraints(0, 0, 2, 2, 1.0, 2.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 0, 0), 155, 55) );

    //                                   x  y  w  h  wgtx wgty  anc  fil  inst padx pady
    panel1.add(buttonBox, new GridBagConstraints(0, 3, 4, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 10, 0), 0, 0) );
  }


  /**
   * One listener serves all four buttons and tells them apart by event source.
   */
  public void actionPerformed(ActionEvent e)
  {
    Object obj = e.getSource();
    if (obj == buttonOk)
    {
      // saveToolbarPrefs returns true on every path, so OK always stores the choice, rebuilds the
      // toolbar and closes.
      if( saveToolbarPrefs() )
      {
        success = true;
        // The toolbar is rebuilt only after the new setting has been stored.
        Builder.mainDialog.createToolBar();
        setVisible(false);
      }
    }
    else if (obj == buttonCancel)
      setVisible(false);
    else if (obj == buttonAllOn || obj == buttonAllOff)
    {
			// One loop serves both Select All and Clear All; only the target state differs.
			boolean on = false;
			if (obj == buttonAllOn) on = true;

			int size = toolbarList.getModel().getSize();
			for (int i=0; i<size; i++)
			{
				JCheckBox checkbox = (JCheckBox)toolbarList.getModel().getElementAt( i );
				checkbox.setSelected( on );
			}
			// Changing a box does not repaint the list by itself, because the boxes are not live
			// components.
			toolbarList.repaint();
    }
  }

  /**
   * Each entry is label, key, tooltip. Only the key is saved, so a label (some come from Res) has
   * no effect on stored settings. The order here is the list order and also the order in which
   * keys are saved.
   */
  protected void setupButtonsList()
  {
    addCheckBoxItem( "New Project",       "TB_NewProjectKey",    Res.get("TT_newProject") );
    addCheckBoxItem( "Open Project",      "TB_OpenProjectKey",   Res.get("TT_openProject") );
    addCheckBoxItem( "Save Project",      "TB_SaveProjectKey",   Res.get("TT_saveProject") );
    addCheckBoxItem( "Import Theme Page", "TB_ImportThemeKey",  Res.get("TT_ImportTheme") );
    addCheckBoxItem( "Import Project Page",   "TB_ImportPageKey",   Res.get("TT_ImportPage") );
    addCheckBoxItem( "Add Page",          "TB_AddPageKey",       Res.get("TT_newPage") );
    addCheckBoxItem( "Layer",             "TB_LayerKey",         Res.get("TT_Layer") );
    addCheckBoxItem( "Show/Hide Rulers",  "TB_RulersKey",        Res.get("TT_rulerShow") );
    addCheckBoxItem( "Show/Hide Guides",  "TB_GuidesKey",        Res.get("TT_gridShow") );
    addCheckBoxItem( "Align",             "TB_AlignKey",         Res.get("TT_Align") );
    addCheckBoxItem( Res.get("Item_Cut"),              "TB_CutKey",           Res.get("TT_cut") );
    addCheckBoxItem( Res.get("Item_Copy"),             "TB_CopyKey",          Res.get("TT_copy") );
    addCheckBoxItem( Res.get("Item_Paste"),            "TB_PasteKey",         Res.get("TT_paste") );
    addCheckBoxItem( Res.get("Item_SuperPaste"),       "TB_PasteInPlaceKey",  Res.get("TT_pasteInPlace") );
    addCheckBoxItem( Res.get("Item_Undo"),             "TB_UndoActionKey",    Res.get("TT_undo") );
    addCheckBoxItem( Res.get("Item_Redo"),             "TB_RedoActionKey",    Res.get("TT_redo") );
    addCheckBoxItem( "Add Background",    "TB_AddBackgroundKey", Res.get("TT_backgrounds") );
    addCheckBoxItem( "Add Embellishment", "TB_AddEmbellishmentKey", Res.get("TT_addEmbellishment") );
    addCheckBoxItem( "Add Photo",         "TB_AddPhotoKey",      Res.get("TT_newPicture") );
    addCheckBoxItem( "Add Text",          "TB_AddTextKey",       Res.get("TT_newText") );
    addCheckBoxItem( "Add Shape",         "TB_AddShapeKey",      Res.get("TT_newShape") );
    addCheckBoxItem( "Add Imprint",       "TB_AddStampKey",      Res.get("TT_newStamp") );
    addCheckBoxItem( "Add Calendar",      "TB_AddCalendarKey",   Res.get("TT_newCalendar") );
    addCheckBoxItem( "Add Word Art",      "TB_AddTextArtKey",    Res.get("TT_addTextArt") );
    addCheckBoxItem( "Add Paint",         "TB_AddPaintKey",      Res.get("TT_newPaint") );
    addCheckBoxItem( "Check Spelling",    "TB_CheckSpellingKey", Res.get("TT_speller") );
    addCheckBoxItem( "View Project",      "TB_ViewProjectKey",   Res.get("TT_preview") );
    addCheckBoxItem( "Export Project",    "TB_ExportProjectKey",  Res.get("TT_export") );
    addCheckBoxItem( "Print",             "TB_PrintProjectKey",  Res.get("TT_print") );
    addCheckBoxItem( "Online Store",      "TB_ShopKey",          Res.get("TT_StorePopup") );
    addCheckBoxItem( "Help",              "TB_HelpKey",          MessageFormat.format(Res.get("TT_help"), Res.get("AppName")) );
    addCheckBoxItem( "Content Search",    "TB_SearchKey",        "Search for content" );
  }

  /**
   * A key found in buttonsOn_List starts checked, and any other key starts clear. The background
   * is copied from the list so the box matches its row.
   */
  private void addCheckBoxItem(String text, String key, String tooltip)
  {
			JCheckBox checkBox = new JCheckBox( text );
			checkBox.setBackground( toolbarList.getBackground() );
			checkBox.setName( key );
			checkBox.setToolTipText( tooltip );
			if (buttonsOn_List.contains(key))
				checkBox.setSelected( true );

			((DefaultListModel)toolbarList.getModel()).addElement( checkBox );
  }

  /**
   * Collects the names of checked boxes in list order. With at least one, the array is stored and
   * the toolbar shown; with none, the setting is removed and the toolbar hidden.
   */
  private boolean saveToolbarPrefs()
  {
			ArrayList buttons = new ArrayList();

			int size = toolbarList.getModel().getSize();
			for (int i=0; i<size; i++)
			{
				JCheckBox checkbox = (JCheckBox)toolbarList.getModel().getElementAt( i );
				if (checkbox.isSelected())
          buttons.add(checkbox.getName());
			}

      if(buttons.size() > 0)
      {
        Settings.getInstance().setPropertyArray("CustomToolbarButtons", (String[])buttons.toArray( new String[buttons.size()] ));
        ((AppFrame)Builder.mainDialog).toggleToolbar(true);
      }
      else
      {
        Settings.getInstance().removeProperty("CustomToolbarButtons");
        ((AppFrame)Builder.mainDialog).toggleToolbar(false);
      }
      return true;
  }

}
