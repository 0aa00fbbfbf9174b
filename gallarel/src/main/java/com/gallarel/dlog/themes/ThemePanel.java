package com.gallarel.dlog.themes;

import com.gallarel.dlog.wizard.SRWizardPage;
import com.gallarel.model.ProjectUtils;
import com.gallarel.renderer.WebApp;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileComparator;
import com.gallarel.util.ImageComponent;
import com.gallarel.util.ProjectDefines.ProjectType;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.Document;

import org.apache.log4j.Logger;
import org.jdom.JDOMException;

/**
* ThemePanel.java
* GUI for a Theme table selection panel. This panel presents a list of all the Components found in the themes folder.
*/
public class ThemePanel extends SRWizardPage implements ListSelectionListener
{
	/** data model for our table */
	protected static ThemeTableModel themeTableModel = new ThemeTableModel();
	protected JTable themeTable;
	/** thumb nail of selected page */
	protected ImageComponent pagePreview = new ImageComponent();
	/** text pane describing currently selected theme */
	protected JEditorPane htmlPane = new JEditorPane();
    /** Button alowing users to choose their own layout */
	protected JCheckBox customCheck = new JCheckBox();
    /** Place new pages at end of project */
    private JRadioButton insertAtEnd = new JRadioButton();
    /** Place new pages after currently selected page */
    private JRadioButton insertAtCurrent = new JRadioButton();
    private Box radioBox = Box.createVerticalBox();

	/** column of the theme table holding the theme folder */
	protected final int lastColumn = 5;
	
	/** log4j logger for this class */
	protected static Logger logger = Logger.getLogger(ThemePanel.class);

	public ThemePanel()
	{
		super(false, true);

		// initialize our GUI components
		try
		{
			setWizardPageBackgroundColor(Color.WHITE);

			// If an exception is thrown here, it is reported and the panel stays partly built.
			jbInit();
		}
		catch (Exception e)
		{
			ErrorHandler.handleError(e);
		}
	}
	
	protected void jbInit() throws Exception
	{
        // With a null layout every child is placed by its setBounds values inside the 525x430
        // preferred size.
        setLayout(null);
        setPreferredSize(new Dimension(525, 430));
		CellRenderer iconCellRenderer = new CellRenderer();

		// themeTableModel is static, so every ThemePanel starts on the same shared rows.
		themeTable = new JTable(themeTableModel);
		themeTable.setName("theme");
		themeTable.setIntercellSpacing(new Dimension(0, 0));
		themeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		themeTable.getSelectionModel().addListSelectionListener(this);
		// set renderer for the icon cells
		themeTable.getColumnModel().getColumn( 0 ).setCellRenderer(iconCellRenderer);
		themeTable.getColumnModel().getColumn( 3 ).setCellRenderer(iconCellRenderer);
		themeTable.getColumnModel().getColumn( 4 ).setCellRenderer(iconCellRenderer);
		themeTable.setShowGrid(false);
		themeTable.setRowHeight(20);
		// With this off, setModel in removeRowsNotOfType and fireTableStructureChanged in
		// sortAllRowsBy keep the existing columns; otherwise they would be rebuilt, losing the
		// icon renderers and widths and showing the hidden folder column.
		themeTable.setAutoCreateColumnsFromModel(false);
		// keep no-show column in the model, just hide it
		setColumnLayout();
		themeTable.getTableHeader().addMouseListener(new MouseHandler());

		// border for pagePreview
		Border previewBorder = BorderFactory.createLineBorder(Color.lightGray, 2);
		pagePreview.setBorder(previewBorder);
		pagePreview.setBounds(new Rectangle(268, 221, 248, 186));
		pagePreview.setLayout(null);
		pagePreview.setFitInFlag(true);
		
		htmlPane.setContentType( "text/html" );
		htmlPane.setOpaque( false );
		htmlPane.setEditable( false );
		htmlPane.setBounds( 18, 222, 240, 100 );

		// create hyperlink listener for info pane
		htmlPane.addHyperlinkListener(new HyperlinkListener()
		{
			public void hyperlinkUpdate(HyperlinkEvent e)
			{
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null)
				{
					// launch URL for this link
					WebApp.launchWebPage(e.getURL().toString());
				}
			}
		});

		JScrollPane scroller = new JScrollPane(themeTable);
        scroller.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
        scroller.setRequestFocusEnabled(false);
		scroller.setBounds(4, 10, 511, 202);
		if ( Utility.isWindowsOS() )
		{
			// prevent ugly auto matched scroll pane background on windows
			scroller.getViewport().setBackground(Color.WHITE);
        }

        customCheck.setText(Res.get( "Mix_CustomBtn" ));
		customCheck.setName("custom");
        customCheck.setToolTipText(Res.get("Mix_CustomBtnTT"));
        customCheck.setBounds(38, 322, 220, 26);
        customCheck.setSelected(true);
        customCheck.setOpaque(false);
        
        ButtonGroup group = new ButtonGroup();
        group.add( insertAtCurrent );
        group.add( insertAtEnd );
        insertAtCurrent.setText("Insert after the current Page");
        insertAtCurrent.setName("insertAfter");
        insertAtCurrent.setToolTipText("Insert new pages after the currently selected page");
        insertAtCurrent.setSelected(true);
        insertAtCurrent.setOpaque(false);
        
        insertAtEnd.setText("Insert after the last Page");
        insertAtEnd.setName("insertAtEnd");
        insertAtEnd.setToolTipText("Insert new pages after the last page");
        insertAtEnd.setOpaque(false);
        
        radioBox.setBounds(38, 358, 220, 44);
        radioBox.add( insertAtCurrent );
        radioBox.add( insertAtEnd );
        radioBox.add( Box.createVerticalGlue() );
        
		this.add(scroller);
        this.add(pagePreview);
        this.add(htmlPane);
        this.add(customCheck);
        this.add(radioBox);
        // The insert options stay hidden until showInsertAtRadios is called.
        radioBox.setVisible(false);
        
        // create a keystroke listener for CTRL-SHIFT-O (open folder)
		themeTable.addKeyListener(new KeyAdapter()
		{
			public void keyReleased(KeyEvent e)
			{
				// check key pressed
				int keycode = e.getKeyCode();
				int modifier = e.getModifiers();
				int accelKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
				// The menu shortcut mask is Ctrl or Cmd depending on the platform. Extra modifiers
				// held at the same time still match.
				if ((keycode == KeyEvent.VK_O) && ((modifier & accelKey) != 0) && ((modifier & KeyEvent.SHIFT_MASK) != 0))
				{
					// Ctrl-Shift-O or Cmd-Shift-O
					File themesFolder = new File(Res.get("ComponentsDir") + File.separator + Res.get("ThemesDir"));
					final JFileChooser fc = new JFileChooser(themesFolder.getAbsolutePath());
					fc.setMultiSelectionEnabled(false);
					fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					fc.setDialogTitle("Choose Template Folder...");
					fc.setFileHidingEnabled(true);
					fc.setApproveButtonText(Res.get( "SelectFolder" ));
					int returnVal = fc.showOpenDialog(ThemePanel.this);
					if (returnVal == JFileChooser.APPROVE_OPTION)
					{
						File f = fc.getSelectedFile();
						// Only a folder named ThemesDir directly under a folder named
						// ComponentsDir reloads the table; any other choice is ignored.
						if (f.getName().equals(Res.get("ThemesDir")) && f.getParentFile().getName().equals(Res.get("ComponentsDir")))
						{
							buildThemeTree(f.getAbsolutePath());
						}
					}
				}
			}
		});
    }

	// set column widths for themeTable
	protected void setColumnLayout()
	{
		int colCount = themeTable.getModel().getColumnCount();
		for (int i = 0; i < colCount; i++)
		{
			TableColumn col = themeTable.getColumnModel().getColumn( i );
			switch( i )
			{
			case 0:
				col.setPreferredWidth(190);	// theme name 
				break;
				
			case 1:
				col.setPreferredWidth(150);	// parent folder name
				break;
			
			case 2:
				col.setPreferredWidth(75);	// size
				break;
			case 3:
				col.setPreferredWidth(40);	// page count
				break;
				
			case 4:
				col.setPreferredWidth(46);	// image count
				break;
				
			default:
				col.setPreferredWidth(0);
				col.setMinWidth(0);
				col.setMaxWidth(0);
				break;
			}
		}
	}

	public int getThemeCount()
	{
		return themeTableModel.getRowCount();
	}
	
	public void initTableSelection()
	{
		// Selecting row 0 fires valueChanged, which loads that theme's preview and description.
		if( themeTable.getRowCount() > 0 )
		{
			themeTable.setRowSelectionInterval( 0, 0 );
		}
		else
		{
			htmlPane.setText( MessageFormat.format( Res.get( "MissingThemes" ), Res.get( "AppName" )) );
			pagePreview.setVisible( false );
			customCheck.setVisible( false );
		}
	}
	
	public void buildThemeTree( String themeFolder )
	{
		// get our shared DefaultTableModel, show it in this table, and clear it
		DefaultTableModel tableModel = themeTableModel;
		// This clears the static themeTableModel and puts it back in the table in place of any
		// filtered copy left by removeRowsNotOfType.
		themeTable.setModel( tableModel );
		tableModel.setRowCount( 0 );
		
		// assume top-level folder to start
		if (themeFolder == null)
		{
			// Only a caller-supplied folder gets themeSubFolder appended; the default location
			// never does.
			themeFolder = Res.get("ComponentsDir") + File.separator + Res.get("ThemesDir");
		}
		else
		{
			// we specified a theme folder, see if there is a sub folder to look in
			String themeSubFolder = (String)this.getWizardData("themeSubFolder");
			if( themeSubFolder != null )
				themeFolder = themeFolder.concat( File.separator.concat(themeSubFolder));
		}
		ArrayList<Object[]> themeData = new ArrayList<Object[]>();
		// obtain info for all themes in sub folders
		File themeTop = new File(themeFolder);
		if( themeTop.exists() && themeTop.isDirectory() && themeTop.canRead() )
		{
			this.recursivelyAddFolder(themeTop, themeData);
		}

		// load the table
		for( Object[] themeRow : themeData)
		{
			tableModel.addRow( themeRow );
		}
		// Sorting by name before initTableSelection makes row 0 the alphabetically first theme.
		sortAllRowsBy( 0, true );
		this.initTableSelection();
		return;
	}
	
	public Map<String, Object> getThemeData(File theme, List<String> values)
	{
		Map<String, Object> data = null;
		// read the requested values from the project file
		File projectFile = new File( theme, theme.getName() + ".st1" );
		try
		{
			data = ProjectUtils.getProjectData(projectFile, values);
		}
		catch( JDOMException e)
		{
			// a theme project file may be corrupted
			logger.error("Unable to read theme project file " + projectFile.getAbsolutePath(), e);
		}
		catch( IOException e)
		{
			logger.error("Unable to read theme project file " + projectFile.getAbsolutePath(), e);
		}

		// remove data file when we are done reading it
		File dataFile = new File(theme, "objects");
		// This deletes objects/data.txt in the theme folder after every read, including reads that
		// failed.
		dataFile = new File(dataFile, "data.txt");
		if( dataFile.exists() )
			dataFile.delete();
		
		return data;
	}
	
	/**
	* A selection event has occurred in the table.  Load the thumb nail image
	* and html text for the selected theme folder.
	* @param e event trigger
	*/
	public void valueChanged( ListSelectionEvent e )
	{
		// Intermediate events during a drag are skipped, so the preview loads once per final
		// selection.
		if( !e.getValueIsAdjusting() )
		{
			// obtain the selected row
			int row = themeTable.getSelectedRow();
			if( row >= 0)
			{
				// show busy cursor
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));				
				// The preview is resized before its image is set, so the image is fitted into the
				// new shape.
				setOrientation();
		
				File dir = (File)themeTable.getModel().getValueAt( row, lastColumn);
				try
				{
					// .jpg is preferred. If neither image exists, the .png path is still passed to
					// the preview.
					File imageFile = new File( dir, dir.getName() + ".jpg");
					if (!imageFile.exists())
						imageFile = new File( dir, dir.getName() + ".png");
					
					pagePreview.setImageFilePath( imageFile.getAbsolutePath() );	
					pagePreview.setVisible( true );
					pagePreview.repaint();
				}
				catch( Throwable t )
				{
					ErrorHandler.handleError(t, "Error, unable to load preview image.");
				}
				
				File msgF = new File( dir, dir.getName() + ".html" );
				if( !msgF.exists() )
					msgF = new File( dir, dir.getName() + ".htm" );
	
	    		htmlPane.setVisible( true );
	    		customCheck.setVisible( true );
				
				if( msgF.exists() )
				{
					// load text message in Text panel
					try
					{
						Document doc = htmlPane.getDocument();
						// JEditorPane.setPage skips loading when the URL equals the one already
						// shown, so clearing the document's "stream" property makes the same file
						// load again after it has been edited.
						doc.putProperty( "stream", null );	// force the page to be reloaded
						htmlPane.setPage( msgF.toURI().toURL() );
					}
					catch( IOException ex )
					{
						logger.error("Unable to load theme description " + msgF.getAbsolutePath(), ex);
						htmlPane.setText( Utility.formatRes( "DefaultThemeInfo", dir.getName(), Res.get( "AppName" )));
					}
				}
				else
				{
					// display default theme description
					htmlPane.setText( Utility.formatRes( "DefaultThemeInfo", dir.getName(), Res.get( "AppName" )));
				}
				
				// restore the default cursor
				setCursor(Cursor.getDefaultCursor());
			}
			else
			{
				// no row selected
				htmlPane.setVisible( false );
				customCheck.setVisible( false );					
				pagePreview.imagePath = null;
				pagePreview.setVisible(false);
				pagePreview.repaint();
			}
		}
	}

	/**
	* recursively search folders and add theme components.
	* @param dir Current folder to be searched
	*/
	protected void recursivelyAddFolder( File dir, ArrayList<Object[]> themeData )
	{
		if( dir.isDirectory() )
		{
			// get all children of this node
			File[] children = dir.listFiles();
			
			if (children != null && children.length > 0)
			{
				// sort the folders
				Arrays.sort( children, FileComparator.INSTANCE);
				// process all children, adding folders that are not theme folders to the tree
				for( int i = 0; i < children.length; i++)
				{
					File child = children[i];
					String folderName = child.getName();
					if( child.isDirectory() )
					{
						// A theme folder is added as a single row and is not searched further, so
						// themes nested inside another theme are never listed.
						if( this.isThemeFolder(child) )
						{
							Integer pageCount = 0;
							Integer imageCount = 0;
	
							// pageCount is not among the requested keys; the column shows 0 unless
							// the returned map holds it anyway.
							ArrayList<String> values = new ArrayList<String>();
							values.add("imageCount");
							values.add("projectSize");
							values.add("projectType");
							Map<String, Object> projectData = this.getThemeData(child, values);
							if (projectData == null)
								continue;
							Object obj = this.getWizardData("projectType");
							if (obj != null && obj instanceof ProjectType)
							{
								// get projectType from theme and filter by it
								ProjectType filterType = (ProjectType)obj;
								// A CUSTOM filter, or a theme type outside the five listed, lets
								// the theme through; otherwise "continue" drops any theme whose
								// type differs.
								if (filterType != ProjectType.CUSTOM)
								{
									Object themeType = projectData.get("projectType");
									if (themeType != null)
									{
										// The stored string must be the exact name of a
										// ProjectType constant.
										ProjectType procType = ProjectType.valueOf((String)themeType);
										switch(procType)
										{
											case BOOK:
											case CARD:
											case POSTCARD:
											case CALENDAR:
											case CDDVD:
												
												if (!procType.equals(filterType))
													continue;
												break;
											default:
												break;
										}
									}
								}
							}
							// filter by size entered on previous page
							int width = Integer.parseInt((String)projectData.get("maxOutputWidth"));
							int height = Integer.parseInt((String)projectData.get("maxOutputHeight"));

							obj = this.getWizardData("projectSize");
							if (obj != null && obj instanceof Dimension)
							{
								Dimension size = new Dimension(width, height);
								Dimension hostSize = (Dimension)obj;
								if (!size.equals(hostSize) )
									continue;
							}
							String sizeText = buildSizeString(width, height);
							Object value = projectData.get("pageCount");
							if (value != null)
								pageCount = (Integer)value;
							value = projectData.get("imageCount");
							if (value != null)
								imageCount = (Integer)value;
		                    // add us to the array list
		                   	Object[] themeRow = {folderName, child.getParentFile().getName(), sizeText, pageCount, imageCount, child};
		                   	themeData.add(themeRow);
						}
						else
						{
							// folder is not a theme folder, recursively search it
							this.recursivelyAddFolder( child, themeData );
						}
					}
				}
			}
		}
		return;
	}
	
	private boolean isThemeFolder(File folder)
	{
		File themeFile = new File( folder, folder.getName() + ".st1");
		return (themeFile.exists());
	}

	public static String getDescription()
	{
		return Res.get("Mix_Theme");
	}

	protected String buildSizeString( int width, int height )
	{
		// For example, 2550x3300 gives "<html>8&frac12; x 11</html>".
		return "<html>" + getSizeValue(width) + " x " + getSizeValue(height) + "</html>";
	}
	
	protected String getSizeValue( int size)
	{
		String value;
		switch (size)
		{
			case 1275:	// 4 1/4 inches at 300 dpi
				value = "4&frac14;";
				break;
			case 1650:	// 5 1/2 inches at 300 dpi
				value = "5&frac12;";
				break;
			case 2550:	// 8 1/2 inches at 300 dpi
				value = "8&frac12;";
				break;
			default:
				// Other sizes are whole inches at 300 dpi, truncated: 3300 gives "11" and 1950
				// gives "6".
				value = String.valueOf(size / 300);
				break;
		}
		return value;
	}
	protected Dimension getProjectSize(File theme)
	{
		ArrayList<String> keyList = new ArrayList<String>();
		keyList.add("projectSize");
		Map<String, Object> projectData = this.getThemeData(theme, keyList);
		int width = Integer.parseInt((String)projectData.get("maxOutputWidth"));
		int height = Integer.parseInt((String)projectData.get("maxOutputHeight"));
		return new Dimension(width, height);
	}
	
	protected int getOrientation(int row)
	{
		int orientation;
		// This returns 1 only when column 1 (the theme's parent folder) equals Dir_Square and 2
		// only when it equals Dir_Portrait; anything else is 0. The same codes are used by
		// setOrientation, removeRowsNotOfType and the "orientation" wizard data.
		String obj = (String)themeTable.getModel().getValueAt( row, 1);
		if (obj.equals( Res.get("Dir_Square") ))
			orientation = 1;
		else if (obj.equals( Res.get("Dir_Portrait")))
			orientation = 2;
		else
			orientation = 0;
		return orientation;
	}
	
	protected void setOrientation()
	{
		int row = themeTable.getSelectedRow();
    	if( row >= 0)
    	{
        	// preview image, change preview size to match theme dimensions
			int orientation = getOrientation(row);
	        
			// The height stays fixed and only the width follows the theme. With the 186 pixel
			// height from jbInit, square gives 186x186, portrait gives round(139.5)=140x186, and
			// landscape gives round(247.38)=247x186.
			int h = pagePreview.getHeight();
			if ( orientation == 1)
				pagePreview.setSize( h, h );
	        else if( orientation == 2 )
				pagePreview.setSize(Math.round( h * .75f), h );
	        else
				pagePreview.setSize(Math.round( h * 1.33f), h );
    	}
	}
	public void setselectedTheme( String path )
	{
		// check if path is a valid theme
		File componentDir = path != null ? new File(path) : null;
		if (path != null && this.isThemeFolder(componentDir ) )
		{
			// find name of theme
			String theme = componentDir.getName();
			int rowCount = themeTable.getRowCount();
			// select this theme in the table
			DefaultTableModel tableModel = (DefaultTableModel)themeTable.getModel();
			boolean found = false;
			// Matching uses the folder name in column 0, and the first match wins. A null path, a
			// non-theme folder or an unlisted theme leaves the selection unchanged.
			for (int ndx = 0; !found && ndx < rowCount; ndx++)
			{
				String value = (String)tableModel.getValueAt(ndx, 0);
				if (theme.equals( value ))
				{
					themeTable.setRowSelectionInterval(ndx, ndx);
					themeTable.scrollRectToVisible(themeTable.getCellRect(ndx, ndx, false));
					found = true;
				}
			}
		}
	}
	
	// filter function to remove themes of other orientations from the table
	public void removeRowsNotOfType(int orientation )
	{
		
		// Filtering works on a new model built from a clone of the shared static model's rows, so
		// removed rows stay in themeTableModel and each call starts again from the full list.
		ThemeTableModel model = new ThemeTableModel();
		Vector data = (Vector)themeTableModel.getDataVector().clone();
		Vector columnNames = new Vector(Arrays.asList(ThemeTableModel.columnNames));
		model.setDataVector( data, columnNames);
		themeTable.setModel(model);
		setColumnLayout();
		int rowCount = themeTable.getRowCount();
		// Rows are removed from the bottom up so that removeRow does not shift the indexes still
		// to be visited. An orientation outside 0 to 2 keeps every row.
		for (int ndx = rowCount-1; ndx >=0; ndx--)
		{
			String obj = (String)model.getValueAt(ndx, 1);
			if( orientation == 0 )
			{
				if( !obj.equals(Res.get("Dir_Landscape")) )
					model.removeRow(ndx);
			}
			else if( orientation == 1 )
			{
				if( !obj.equals(Res.get("Dir_Square")) )
					model.removeRow(ndx);
			}
			else if( orientation == 2 )
			{
				if( !obj.equals(Res.get("Dir_Portrait")) )
					model.removeRow(ndx);
			}		
		}
		return;
	}
	
	public void sortAllRowsBy(int colIndex, boolean ascending)
	{
		DefaultTableModel model = (DefaultTableModel)themeTable.getModel();
		if( model.getRowCount() > 0)
		{
			Vector data = model.getDataVector();
			Collections.sort(data, new ThemePanel.ColumnSorter(colIndex, ascending));
			// This keeps the existing columns because auto-creation is off, but a structure change
			// clears the table selection. buildThemeTree reselects row 0 afterwards; a header
			// click leaves nothing selected.
			model.fireTableStructureChanged();
		}
		
		return;
	}

	/**
	 * Show or hide the check box for a custom layout.
	 * @param visible true to show and select the check box
	 */
	public void setCustomButtonVisible( boolean visible )
	{
		customCheck.setSelected( visible );
		// The selected state follows visibility. Re-adding the check box reuses the bounds set in
		// jbInit.
		if( !visible ) remove(customCheck);
		else add(customCheck);
	}

	public void showInsertAtRadios()
	{
       radioBox.setVisible( true );
	}
	/**
	* Class used for comparator by TableSort routine to correct sort the data
	*/
	public class ColumnSorter implements Comparator
	{
		private int colIndex;
		private boolean ascending;
	    ColumnSorter(int colIndex, boolean ascending)
	    {
	    	this.colIndex = colIndex;
	        this.ascending = ascending;
	    }

	    public int compare(Object a, Object b)
	    {
	    	Vector v1 = (Vector)a;
	        Vector v2 = (Vector)b;
	        Object o1 = v1.get(colIndex);
	        Object o2 = v2.get(colIndex);
	        
	        // Treat empty strings like nulls
	        if (o1 instanceof String && ((String)o1).length() == 0)
	        	o1 = null;
	        if (o2 instanceof String && ((String)o2).length() == 0)
	        	o2 = null;

	        if (o1 == null && o2 == null)
	        	return 0;
	        else if (o1 == null)
	        	return 1;
	        else if (o2 == null)
	        	return -1;
	        else if (o1 instanceof String)
	        {
	        	// Strings compare without regard to case.
	        	if (ascending)
	        		return ((String)o1).compareToIgnoreCase((String)o2);
	        	else
	        		return ((String)o2).compareToIgnoreCase((String)o1);
	        }
	        else if (o1 instanceof Comparable)
	        {
	        	if (ascending)
	        		return ((Comparable)o1).compareTo(o2);
	        	else
	        		return ((Comparable)o2).compareTo(o1);
	        }
	        else
	        {
	        	if (ascending)
	        		return o1.toString().compareTo(o2.toString());
	        	else
	        		return o2.toString().compareTo(o1.toString());
	        }
	    }
	}
	
	protected class MouseHandler extends MouseAdapter
	{
		public void mouseClicked(MouseEvent ev)
		{
			JTableHeader h = (JTableHeader)ev.getSource();
			TableColumnModel columnModel = h.getColumnModel();
			int viewColumn = columnModel.getColumnIndexAtX(ev.getX());
			int column = columnModel.getColumn(viewColumn).getModelIndex();
			if( column != -1 )
			{
				// A plain click sorts ascending; a shift-click sorts descending.
				ThemePanel.this.sortAllRowsBy( column, !ev.isShiftDown() );
			}
		}
	}
	
	protected String validateContents( Component component, Object event )
	{
		// validate contents of this page.
		
		// check if the JTable has themes in it
		if( themeTable.getRowCount() == 0 )
			return Res.get("Mix_AllThemesFiltered");
		
		// check if a theme is selected
		if( themeTable.getSelectionModel().isSelectionEmpty() )
			return Res.get("Mix_NoThemeMsg");

		// panel O.K.
		return null;
	}
	
	/**
	* Returns the value of the given component for the wizard. For the theme table this is the
	* selected theme folder; its orientation and project size are stored as wizard data.
	*
	* @param comp component to read the value from
	*/
	protected Object valueFrom( Component comp )
	{
		Object ret = null;
		
		if( comp instanceof JTable )
		{
			  JTable table = (JTable)comp;
	          int row = table.getSelectedRow();
	          if( row >= 0)
	          {
	        	  ret = table.getModel().getValueAt( row, lastColumn);
	        	  int orientation = getOrientation(row);
	        	  // Reading the value also stores orientation and project size as wizard data.
	        	  // getProjectSize rereads the .st1 file, which deletes data.txt again.
	        	  this.putWizardData( "orientation", orientation );
	        	  this.putWizardData( "projectSize", this.getProjectSize( (File)ret) );
	          }
		}
		else
		{
			ret = super.valueFrom(comp);
		}
		
		return ret;
	}

	/**
	////////////////////////////////////////////////////////////////////////////////
	//
	//		C E L L   R E N D E R E R
	//
	////////////////////////////////////////////////////////////////////////////////
	**/
	// Extends default renderer to display our Icons
	public class CellRenderer extends DefaultTableCellRenderer
	{
		private ImageIcon projectIcon = new ImageIcon(getClass().getResource("/images/dlg/newproject.png"));

		public Component getTableCellRendererComponent(JTable table, Object obj,
						boolean isSelected, boolean hasFocus, int row, int col)
		{
			if (obj == null)
				return super.getTableCellRendererComponent( table, obj, isSelected, hasFocus, row, col );
			
			// Set Text
    		setText(obj.toString());
			// Integer counts are centered without an icon. Any other non-null value, such as the
			// theme name, gets the project icon.
			if( obj instanceof Integer)
			{
				setHorizontalAlignment(SwingConstants.CENTER);
				setIcon( null );
			}
			else
			{
				setHorizontalAlignment(SwingConstants.LEFT);
				setIcon(projectIcon);
			}
		
			if( isSelected )
			{
				super.setForeground( table.getSelectionForeground() );
				super.setBackground( table.getSelectionBackground() );
			}
			else
			{
				super.setForeground( table.getForeground() );
				super.setBackground( table.getBackground() );
			}
		
			setFont( table.getFont() );

			return this;
		}

	}
}
