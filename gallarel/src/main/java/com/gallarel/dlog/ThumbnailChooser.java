/*
 * Shows the image files of a folder as a two-column grid of thumbnails in a JTable and keeps it in
 * step with a JFileChooser that subclasses build in jbInit. Directory and filter changes arrive
 * through propertyChange and go to updateThumbnails, which cancels and joins any running
 * UpdateThumbnailThread before starting a new one. Each loader first fills the table with
 * FileImageTracker cells for matching files, then loads every thumbnail and repaints row by row.
 * Selection state lives on the trackers themselves: select-all, select-none, chooser selection
 * events and getFiles all walk every cell, and countSelected refreshes the label. OK sets success
 * and stores the chosen path in Prefs before hiding the dialog.
 */
package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileImageTracker;
import com.gallarel.util.FileUtils;
import com.gallarel.util.MsgDlgWithCheckBox;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.UsableFileFilter;
import com.gallarel.util.Utility;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

/**
 * A Chooser Dialog that is similar to a file chooser but loads the
 * contents of the folder as thumbnails.
 */
public abstract class ThumbnailChooser extends FadeDialog implements ActionListener, PropertyChangeListener
{
	/**
	 * Not created here: jbInit must create it, because the deferred start-up task reads its
	 * current directory and the loader reads its file filter.
	 */
	protected JFileChooser jFileChooser;
	protected JScrollPane   jScrollPane1 = new JScrollPane();
	protected JTable        jTable1 = new JTable();
	protected JButton       cancelBtn = new JButton();
	protected JButton       OKBtn = new JButton();
	protected JButton       selectAllBtn = new JButton();
	protected JButton       selectNoneBtn = new JButton();
	protected JLabel        selectInfo = new JLabel();
	protected ImageIcon     icon;
	/**
	 * The loader most recently started; updateThumbnails replaces it, and OK and Cancel cancel it.
	 */
	protected UpdateThumbnailThread thread;
	/**
	 * Kept so a filter change can reload the same folder without asking the chooser.
	 */
	protected File selectedFolder; // The folder in the JFileChooser that is currently displayed
	/**
	 * When true, init hides the select buttons and count label, and countSelected skips its scan
	 * and returns 0.
	 */
	protected boolean onlySelectSingle = false;
	/**
	 * Set to true only by the OK button; callers read it after the dialog hides.
	 */
	public    boolean success = false;
	protected String title;  // The title of this dialog
	protected String headerText; // The header string for this dialog
	/**
	 * Raised only while replaceFilter runs, so the fileFilterChanged event that replaceFilter
	 * itself causes does not start a reload.
	 */
	private boolean ignoreFilterChange = false; // don't reload the Thumnails because of a single file filter change

	// Image file extensions
	//
	public static final String AutoImageTypes = "jpeg,jpg,gif,tif,tiff,pct,pict,pic,bmp,png,jp2,qtif,qti,dib,jpe,pntg,pnt,mac,tga,targa" ;

	protected static Logger logger = Logger.getLogger( ThumbnailChooser.class );


	//-----------------------------------------------------------------
	// Constructor

	public ThumbnailChooser()
	{
		// Delegates with a new Frame as owner, which leads to a null title, a non-modal dialog and
		// multi-selection.
		this( new Frame(), false );
	}


	//-----------------------------------------------------------------
	// Constructor

	public ThumbnailChooser(Frame owner, String pTitle, boolean modal, boolean singleSelection)
	{
		super(owner, pTitle, modal);
		init( pTitle, singleSelection );
	}

	//-----------------------------------------------------------------
	// Constructor

	public ThumbnailChooser( Frame pOwner, boolean singleSelection )
	{
		this(pOwner, null, false, singleSelection);
	}

	//-----------------------------------------------------------------
	// Constructor

	public ThumbnailChooser(JDialog owner, String pTitle, boolean singleSelection)
	{
		super(owner, pTitle, true);
		init( pTitle, singleSelection );
	}


	//-----------------------------------------------------------------
	// Constructor

	public ThumbnailChooser( JDialog owner, boolean singleSelection )
	{
		this(owner, null, singleSelection);
	}


	//-----------------------------------------------------------------
	// Common Initialization code called by the various Dialog constructors

	public void init( String pTitle, boolean singleSelection )
	{
		// A null title is replaced by a resource string chosen by selection mode; the header text
		// is always chosen that way.
		if ( pTitle == null ) {
			title = singleSelection ? Res.get("dialog.thumbnail.title.single") : Res.get("dialog.thumbnail.title.multi");
		} else {
			title = pTitle;
		}

		headerText = singleSelection ? Res.get("dialog.thumbnail.text.single") : Res.get("dialog.thumbnail.text.multi");

		onlySelectSingle = singleSelection;
		try {
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			// jbInit has to run before the button sizing below, because it builds the buttons and
			// the chooser. Any failure is passed to ErrorHandler and construction carries on.
			jbInit();
		} catch (Throwable exception) {
			ErrorHandler.handleError(exception);
		}

		if ( onlySelectSingle ) {
			selectAllBtn.setVisible( false );
			selectNoneBtn.setVisible( false );
			selectInfo.setVisible( false );
		}

		// Correctly size our buttons

		if ( selectNoneBtn.isVisible() ) {
			// The select-none button sets the common size. In single mode that button is hidden,
			// so only OK is matched to Cancel.
			Dimension buttonSize = selectNoneBtn.getSize();
			selectAllBtn.setMinimumSize( buttonSize );
			selectAllBtn.setMaximumSize( buttonSize );
			selectAllBtn.setPreferredSize( buttonSize );
			cancelBtn.setMinimumSize( buttonSize );
			cancelBtn.setMaximumSize( buttonSize );
			cancelBtn.setPreferredSize( buttonSize );
			OKBtn.setMinimumSize( buttonSize );
			OKBtn.setMaximumSize( buttonSize );
			OKBtn.setPreferredSize( buttonSize );
		} else {
			Dimension buttonSize = cancelBtn.getSize();
			OKBtn.setMinimumSize( buttonSize );
			OKBtn.setMaximumSize( buttonSize );
			OKBtn.setPreferredSize( buttonSize );
		}

		//  Now initialize the file list with the current directory

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Thread thumbnailThread = new Thread(new Runnable() {
					public void run() {
						updateThumbnails(jFileChooser.getCurrentDirectory());
						if ( thread != null ) {
							try {
								// Wait until the thumbnail thread is complete
								//
								thread.join();
							} catch (InterruptedException e) { }
						}
					}
				});

				thumbnailThread.start();
			}
		});
	}


	//-----------------------------------------------------------------
	// Called by the initialization code to do all the building of the UI
	// elements

	protected abstract void jbInit() throws Exception;


	//-----------------------------------------------------------------
	// Called by subclasses to set the header text above this dialog

	public abstract void setHeader(String header, String text, Icon headerIcon);


	//-----------------------------------------------------------------
	// Returns the number of selected images in this dialog

	public int countSelected()
	{
		// Counts only FileImageTracker cells, so empty grid slots are ignored. For example, 5
		// trackers with 2 selected give a label built from "2" and "5" and a return value of 2.
		int selected = 0;
		int count;

		// If we are only selecting one item at a time we don't have
		// to do this

		if ( onlySelectSingle == false ) {
			count = 0;
			int w = jTable1.getColumnCount(), h = jTable1.getRowCount(), x,y;
			for (y=0;y<h;y++)
				for (x=0;x<w;x++) {
					Object o = jTable1.getValueAt(y,x);
					if (o != null) {
						if (o instanceof FileImageTracker) {
							count ++;
							if (((FileImageTracker)o).isSelected())
								selected++;
						}
					}
				}

			selectInfo.setText(Utility.buildString(Res.get("SelectedCountMsg"),"" + selected, "" +count));
		}
		return selected;
	}


	//-----------------------------------------------------------------
	// Returns the file object that contains all the information
	// about the image the user choose

	public FileImageTracker[] getFiles()
	{
		// Returns null rather than an empty array when nothing is selected, so callers such as the
		// OK handler must check for null.
		FileImageTracker[] files = null;
		java.util.List<FileImageTracker> fileV = new Vector<FileImageTracker>();

		int w = jTable1.getColumnCount(), h = jTable1.getRowCount(), x,y;
		for (y=0;y<h;y++)  {
			for (x=0;x<w;x++)     {
				Object o = jTable1.getValueAt(y,x);
				if (o != null) {
					if ( o instanceof FileImageTracker ) {
						FileImageTracker data = (FileImageTracker)o;
						if ( data.isSelected() ) {
							fileV.add( data );
						}
					}
				}
			}
		}

		if ( fileV.size() > 0 ) {
			files = fileV.toArray( new FileImageTracker[fileV.size() ] );
		}

		return files;
	}


	//-----------------------------------------------------------------
	// Selects all of the images in the current view

	private void selectAll()
	{
		// Images marked bad are deselected rather than selected, so select-all never picks an
		// unreadable file.
		int w = jTable1.getColumnCount(), h = jTable1.getRowCount(), x,y;
		for (y=0;y<h;y++) {
			for (x=0;x<w;x++)     {
				Object o = jTable1.getValueAt(y,x);
				if (o != null) {
					if ( o instanceof FileImageTracker ) {
						FileImageTracker data = (FileImageTracker)o;
						data.setSelected( ! data.isBad() );
					}
				}
			}
		}

		((AbstractTableModel)jTable1.getModel()).fireTableRowsUpdated( 0, h - 1);
		countSelected();
	}


	//-----------------------------------------------------------------
	// Clears the selection list and highlight

	protected void selectNone()
	{
		// Only clears the tracker flags; the repaint and count refresh below make the change
		// visible.
		int w = jTable1.getColumnCount(), h = jTable1.getRowCount(), x,y;
		for (y=0;y<h;y++)          {
			for (x=0;x<w;x++)              {
				Object o = jTable1.getValueAt(y,x);
				if (o != null) {
					if (o instanceof FileImageTracker) {
						FileImageTracker data = (FileImageTracker)o;
						data.setSelected( false );
					}
				}
			}
		}

		((AbstractTableModel)jTable1.getModel()).fireTableRowsUpdated( 0, h - 1);
		countSelected();
	}

	//-----------------------------------------------------------------
	// Override this just to disallowed editing

	protected class MyTableModel extends DefaultTableModel
	{
		/**
		 * Cells are never editable, so clicking a thumbnail does not start a cell editor.
		 */
		public boolean isCellEditable(int row, int column) {
			return false;
		}

		public Class<ImageIcon> getColumnClass( int columnIndex )   {
			return ImageIcon.class;
		}
	}
	//-----------------------------------------------------------------
	// Renders a thumbnail with its file name below it

	protected class myTableCellRenderer extends DefaultTableCellRenderer
	{
		/**
		 * Shown instead of a thumbnail for any tracker marked bad.
		 */
		private ImageIcon badImageIcon;

		public myTableCellRenderer()         {
			setVerticalTextPosition(JLabel.BOTTOM);
			setHorizontalTextPosition(JLabel.CENTER);
			badImageIcon = new ImageIcon( ThumbnailChooser.class.getResource("/images/dlg/images2.png"));
		}

		/**
		 * Draws a tracker as its file name under an icon, with the full path as the tooltip. A
		 * selected tracker gets a 2-pixel border in the table's selection color.
		 */
		public void setValue( Object value )    {
			if (value != null && value instanceof FileImageTracker) {
				FileImageTracker data = (FileImageTracker)value;

				setText( FileUtils.getFileNameFromPath( data.getPath() ) );
				setToolTipText( data.getPath() );

				setHorizontalAlignment( JLabel.CENTER );

				if ( data.isSelected() ) {
					setBorder( BorderFactory.createLineBorder( UIManager.getColor( "Table.selectionBackground" ), 2));
				} else {
					setBorder(BorderFactory.createEmptyBorder() );
				}

				if ( data.isBad() )  {
					setIcon( badImageIcon );
				} else {
					if ( data.getImage() != null ) {
						ImageIcon img = data.getImage();
						// Any thumbnail not already 60 pixels high is rescaled to fit 80x60 on
						// each paint; the loader fetches 160x120, so this normally applies. The
						// cast requires the icon to hold a BufferedImage.
						if ( img != null && img.getIconHeight() != 60 ) {
							BufferedImage image = (BufferedImage) img.getImage();
							image = ImageToolKit.scaleImage( image, 80, 60, true );
							img = new ImageIcon( image );
						}
						setIcon( img );
					} else {
						// No image yet, so the dialog's icon field is used as a placeholder until
						// the loader reaches this cell.
						setIcon( icon );
					}
				}
			} else {
				// Empty cells draw blank, such as the second cell of the last row when the file
				// count is odd.
				setIcon( null );
				setText( null );
				setBorder( BorderFactory.createEmptyBorder() );
			}
		}
	}

	//-----------------------------------------------------------------
	// The thread to update all of the thumbnails in the current view.
	// This is a separate thread so the dialog can still scroll,
	// and respond to messages

	protected class UpdateThumbnailThread extends Thread
	{
		/**
		 * Volatile because cancel is called from other threads while run is reading it.
		 */
		private volatile boolean exit;
		private String[] files;
		private File folder;

		public UpdateThumbnailThread(File pFolder)
		{
			folder = pFolder;
			// The listing is taken once, when the loader is created. File.list returns null for a
			// path that is not a readable directory, and run then just empties the table.
			files = folder.list();
			exit = false;
		}

		public void run()
		{
			if ( files != null ) {
				int x=0,y=0;

				((DefaultTableModel)jTable1.getModel()).setRowCount(0);

				logger.debug("number of files in folder " + files.length);

				if ( files != null ) {
					// First pass: place a tracker for each matching file, two per row. The images
					// are only loaded in the second pass below.
					for (int i=0;i<files.length && ! exit;i++) {
						// Each time we check the one-time 'jFileChooser.getFileFilter()' field
						// in case it changes
						//
						String ext = FileUtils.getExtensionOnly( files[i].toLowerCase() );
						// The filter is read again for each file, so a filter change during the
						// pass takes effect. The cast requires every chooser filter to be a
						// UsableFileFilter.
						FileFilter filter = jFileChooser.getFileFilter();
						UsableFileFilter uFilter = (UsableFileFilter)filter;
						Set<String> extensions = uFilter.getExtensions();
						// The match is on the lower-cased extension, so "Photo.JPG" gives "jpg".
						// Names starting with a dot and names without an extension are skipped.
						if ( ext.length() > 0 && extensions.contains( ext ) && files[i].startsWith(".") == false ) {
							// Rows are added one at a time as needed, after the table was emptied
							// at the start of run.
							if ( y >= jTable1.getRowCount() ) {
								((DefaultTableModel)jTable1.getModel()).setRowCount(y+1);
							}
							File file = new File( folder, files[i] );
							FileImageTracker fit = new FileImageTracker( file.getAbsolutePath() );
							if ( ( folder.isFile() ) && ( folder.equals( file ) ) ) {
								fit.setSelected( true );
							}
							jTable1.setValueAt( fit, y, x++ );
							// Two columns: the third matching file goes to row 1, column 0.
							if ( x >= 2 ) {
								x = 0;
								y++;
							}
						}
					}
				}

				// Returns the view to the top of the newly filled grid.
				jScrollPane1.getViewport().setViewPosition( new Point(0,0) );

				if ( exit == false ) {
					int w = jTable1.getColumnCount();
					int h = jTable1.getRowCount();
					Object o;
					long startTime = System.currentTimeMillis();
					// Second pass: load each thumbnail in grid order, stopping between cells once
					// cancel has been called.
					for ( y=0;y<h && exit==false;y++) {
						for ( x=0;x<w && exit==false;x++) {
							o = null;
							try {
								o = jTable1.getValueAt(y,x);
							} catch ( Throwable t ) {
								ErrorHandler.logError( t );
							}
							if (o != null) {
								if (o instanceof FileImageTracker) {
									FileImageTracker data = (FileImageTracker)o;
									try {
										// Fetches a 160x120 thumbnail, using the cache if the main
										// dialog has it enabled. Repainting just this row lets
										// images appear one by one while loading continues.
										data.setImage( ImageToolKit.getThumbnail( data.getPath(), 160, 120, Builder.mainDialog.isCacheEnabled() ) );
										// A null thumbnail marks the file bad, deselects it and
										// refreshes the count.
										if ( data.getImage() == null ) {
											data.setAsBad( true );
											data.setSelected( false );
											countSelected();
										}
										((AbstractTableModel)jTable1.getModel()).fireTableRowsUpdated( y, y);
									} catch (OutOfMemoryError mem) {
										// Out of memory and I/O failures mark the cell bad and
										// show a message box that can be turned off by its
										// checkbox key. Any other Throwable only marks the cell
										// bad.
										setBadImage(data, y);
										new MsgDlgWithCheckBox( ThumbnailChooser.this, Res.get( "ThumbnailChooser.OutOfMemoryMsg" ) + mem.toString(), "thumbnailShowOutOfMemory"  );
									} catch (IOException ioex) {
										setBadImage(data, y);
										new MsgDlgWithCheckBox( ThumbnailChooser.this, Res.get( "ThumbnailChooser.ErrorLoadingPicture" ) +
												FileUtils.getFileNameFromPath( data.getPath() ) + "<br><br>" + ioex.toString(), "thumbnailShowIOError"  );
									} catch (Throwable t) {
										setBadImage(data, y);
									}
								}
							}
							// The row count is read again after every cell, in case the table
							// changes while loading runs.
							h = jTable1.getRowCount();
						}
					}
					long  endTime = System.currentTimeMillis();

					if (logger.isDebugEnabled())  {
						if (w * h > 0) {
							// The average is the total time divided by the number of grid cells.
							// For example, 900 ms over 2x5=10 cells gives 90 ms.
							logger.debug("Thumbnail process took [" + (endTime - startTime) + "] ms total, " + (int)((endTime - startTime) / (w * h)) + " average ms");
						} else {
							logger.debug("Thumbnail process took [" + (endTime - startTime) + "] ms total");
						}
					}
				}
			} else {
				((DefaultTableModel)jTable1.getModel()).setRowCount(0);
			}
			// Also runs on the empty-folder path, so the label shows zero.
			countSelected();
		}

		/**
		 * Only sets the flag. A thumbnail already being loaded finishes before the loops notice
		 * it.
		 */
		public void cancel()
		{
			exit=true;
		}

		/**
		 * Shared by the three failure branches of run: the file becomes unselectable and shows the
		 * bad-image icon.
		 */
		private void setBadImage(FileImageTracker data, int row)
		{
			data.setAsBad( true );
			data.setSelected( false );
			((AbstractTableModel)jTable1.getModel()).fireTableRowsUpdated( row, row );
		}
	}

	// --------------------------------------------------------------------------------
	// Reload the images in this folder
	//
	private void updateThumbnails( File folder )
	{
		// Recorded before the restart, so a later filter change reloads this folder.
		selectedFolder = folder;
		if ( thread != null )
			if (thread.isAlive()) {
				thread.cancel();
				try {
					// Waits for the cancelled loader to stop, so two loaders never fill the table
					// at once. When called from propertyChange, this blocks the event thread until
					// the current thumbnail finishes.
					thread.join();
				} catch (InterruptedException ie) {
				}
			}

		thread = new UpdateThumbnailThread(folder);
		thread.start();
	}


	// --------------------------------------------------------------------------------
	// Clears the current selection in our 'Preview' table
	//
	private void clearPreviewSelection()
	{
		// Every non-null cell is cast to FileImageTracker. No repaint happens here, because
		// propertyChange fires one after reselecting.
		for ( int row = 0; row < jTable1.getRowCount(); row ++ ) {
			for ( int col = 0; col < jTable1.getColumnCount(); col ++ )  {
				FileImageTracker fit = (FileImageTracker)jTable1.getValueAt( row, col );
				if ( fit != null ) {
					fit.setSelected( false );
				}

			}
		}
	}


	// --------------------------------------------------------------------------------
	// Handles the action events of this dialog
	//
	public void actionPerformed( ActionEvent e )
	{
		Object source = e.getSource();
		if ( source == selectAllBtn ) {
			selectAll();
		} else if ( source == selectNoneBtn ) {
			selectNone();
		} else if ( source == cancelBtn ) {
			// Stops loading and hides the dialog, leaving success false.
			if ( thread != null ) {
				thread.cancel();
			}
			setVisible( false );
		} else if ( source == OKBtn ) {
			// Single mode stores the first selected tracker's path, if there is one. Multi mode
			// stores the chooser's selected file, or else its current directory.
			if ( onlySelectSingle ) {
				FileImageTracker[] trackers = getFiles();
				if ( trackers != null ) {
					Prefs.getInstance().imageDir = trackers[0].getPath();
				}
			} else  if ( jFileChooser.getSelectedFile() != null ) {
				Prefs.getInstance().imgImportDir = jFileChooser.getSelectedFile().getAbsolutePath();
			} else {
				Prefs.getInstance().imgImportDir = jFileChooser.getCurrentDirectory().getAbsolutePath();
			}
			success = true;
			if ( thread != null ) {
				thread.cancel();
			}
			setVisible( false );
		}
	}


	// --------------------------------------------------------------------------------
	// There's a property change on the file chooser
	//
	public void propertyChange( PropertyChangeEvent e )
	{
		logger.debug(e.getPropertyName());
		// Reacts to the chooser's events: a directory change reloads the new folder, a filter
		// change reloads the remembered folder, and selection changes are mirrored into the grid.
		if ( e.getPropertyName().equals( "directoryChanged" ) ) {
			updateThumbnails( (File)e.getNewValue() );
		}
		if ( e.getPropertyName().equals( "fileFilterChanged" ) ) {
			if ( ignoreFilterChange == false ) {
				updateThumbnails( selectedFolder );
			}
		}

		// We have just selected a different item in the list, so highlight that item
		// and scroll it to view
		//
		if ( ( e.getPropertyName().equals( "SelectedFileChangedProperty" ) ) ||
				( e.getPropertyName().equals( "SelectedFilesChangedProperty" ) ) )  {
			File[] files;
			// In single mode the array may hold a null entry; the null check in the loop skips it.
			if ( onlySelectSingle ) {
				files = new File[1];
				files[0] = jFileChooser.getSelectedFile();
			} else {
				files = jFileChooser.getSelectedFiles();
			}
			// The grid selection is rebuilt from scratch, so files no longer selected in the
			// chooser lose their highlight.
			clearPreviewSelection();
			for ( File selectedFile : files ) {
				if ( selectedFile != null && selectedFile.isDirectory() == false ) {
					for ( int row = 0; row < jTable1.getRowCount(); row ++ )  {
						for ( int col = 0; col < jTable1.getColumnCount(); col ++ ) {
							FileImageTracker fit = (FileImageTracker)jTable1.getValueAt( row, col );
							if ( fit != null ) {
								if ( fit.isBad() == false ) {
									// Cells are matched by absolute path, and bad images are never
									// reselected.
									if ( fit.getPath().equals( selectedFile.getAbsolutePath() )) {
										fit.setSelected( true );

										// Scroll the cell into view through the viewport
										//
										Rectangle rect = jTable1.getCellRect( row, col, true );
										JViewport viewport = jScrollPane1.getViewport() ;
										Point pt = viewport.getViewPosition() ;
										// The cell rectangle is in table coordinates. Subtracting
										// the current view position turns it into viewport
										// coordinates, and x is forced to 0 so only vertical
										// scrolling happens.
										rect.setLocation( 0, rect.y - pt.y );
										viewport.scrollRectToVisible( rect );
									}
								}
							}
						}
					}
				}
			}
			(( AbstractTableModel )jTable1.getModel()).fireTableDataChanged();
		}
		// Runs for every property event, so the count label stays current.
		countSelected();
	}


	//-----------------------------------------------------------------
	// Returns the filter used by this file chooser to filter the
	// file selections

	public FileFilter getFilter() 
	{
		return jFileChooser.getFileFilter();
	}


	//-----------------------------------------------------------------
	// Replaces a FileFilter on this filechooser.  When the filter is replace
  // we don't want to cause a thumbnail reload, so stop that
	//
	public void replaceFilter( UsableFileFilter newFilter, String description, boolean setCurrent )
	{
		// Removes the first filter with a matching description, adds the new one, and optionally
		// makes it current. The flag suppresses only the reload that these calls trigger
		// synchronously.
		ignoreFilterChange = true;
		FileFilter[] filters = jFileChooser.getChoosableFileFilters();
		for ( FileFilter filter : filters ) {
			if ( filter.getDescription().contentEquals( description ) ) {
				jFileChooser.removeChoosableFileFilter( filter );
				break;
			}
		}
		jFileChooser.addChoosableFileFilter( newFilter );
		if ( setCurrent ) {
			jFileChooser.setFileFilter( newFilter );
		}
		ignoreFilterChange = false;
	}

	//-----------------------------------------------------------------
	// Returns the current folder that is listed in our file chooser list
	//
	public File getCurrentFolder()
	{
		// Reads the chooser directly, so the result can differ from selectedFolder while a
		// directory change is still being handled.
		return jFileChooser.getCurrentDirectory();
	}
}
