/*
 * Shows the store's downloadable items as a one-column table of image cells in a scroll pane,
 * filled when the host frame reports a project opened or created and cleaned up when one is
 * closed. A project listener registered in initComponents calls showShop, which builds the table
 * once on the event thread, cancels and joins any running thumbnail-update thread, refills the
 * table and starts a new update thread. startAfterPrevious queues each such job behind the one
 * before it, so fills and cleanups happen in the order the events arrived. The title area also
 * holds a button whose clicks are forwarded to the shared store panel.
 */
package com.gallarel.framework.ui;

import com.gallarel.event.ProjectEvent;
import com.gallarel.event.ProjectListener;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.MainDialog;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Panel for showing down-loadable materials to purchase
 *
 */
public class ShopGallery extends GalleryPanel
{
    private JTable imageTable;
    private JScrollPane scrollPane;
    private PopupStorePanel.UpdateThumbsThread updateThread;
    private Thread shopThread;


    public ShopGallery( MainDialog pApp )
    {
        super( pApp, Res.get( "ShopGallery.title" ), false, "", new Dimension(0,0), "" );
    }


    @Override
    protected void initComponents()
    {
        super.initComponents();

        setBorder(BorderFactory.createEmptyBorder());

        scrollPane = new JScrollPane();
        scrollPane.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createMatteBorder(5,0,0,0, Color.WHITE ), BorderFactory.createEmptyBorder() ));
        // Horizontal scrolling is off because the table is a single column fixed to the cell
        // width.
        scrollPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setOpaque(false);
        contents.add( scrollPane );

        ((AppFrame)app).addProjectListener( new ShopGalleryProjectListener() );
    }


	@Override
	protected JComponent createTitleArea()
	{
		Box titleBox = Box.createHorizontalBox();

		titleBox.add( Box.createHorizontalGlue() );
		titleBox.add( titleLabel );
		titleBox.add( Box.createHorizontalGlue() );

		JButton button = createStoreButton();

		Box vBox = Box.createVerticalBox();
		vBox.add( titleBox );
		vBox.add( Box.createVerticalStrut(5) );
		vBox.add( button );

		return vBox;
	}


	/**
	 * Reuses the popup button style but drops its icon and uses the same resource text as label
	 * and action command, so the forwarded event carries that text as its command.
	 */
	protected JButton createStoreButton()
	{
		JButton button = createPopupButton();

		button.setText( Res.get( "OnlineStorePopup.SecondBtn" ) );
		button.setActionCommand( Res.get( "OnlineStorePopup.SecondBtn" ) );
		button.setIcon( null );
		button.setAlignmentX( Component.CENTER_ALIGNMENT );

		button.addActionListener( this );

		return button;
	}

    @Override
    public void actionPerformed( final ActionEvent e ) {
		// The event is handed unchanged to the store panel instance shared under this key, later
		// on the event thread.
		SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					PopupStorePanel storePanel = (PopupStorePanel)PopupStorePanel.getInstance( "StorePopupMessageKey" );
		            storePanel.actionPerformed( e );
				}} );
    }

    private void showShop()
    {
        // The job runs off the event thread so that joining the old update thread never freezes
        // the UI; every table change goes through runOnEventThread instead.
        Thread thread = new Thread( new Runnable()
        {
            public void run()
            {
				final PopupStorePanel storePanel = (PopupStorePanel)PopupStorePanel.getInstance( "StorePopupMessageKey" );

                runOnEventThread( new Runnable() { public void run() {
                // The table is only built on the first call; later calls keep it and just refill
                // it.
                if( scrollPane.getViewport().getView() == null )
				{
                    // The 140-pixel cell size feeds both createImageTable and the column's minimum
                    // and preferred widths.
                    int cellSize = 140;

                    // create table and viewport
                    storePanel.readPropertiesFile();
                    imageTable = storePanel.createImageTable( cellSize  );

					// override text color
					DefaultTableCellRenderer renderer =
						(DefaultTableCellRenderer)imageTable.getDefaultRenderer( ImageIcon.class );
					renderer.putClientProperty( "textColorOverride", new Color( 87, 87, 87 ));

					// resize column to cell width
					((DefaultTableModel)imageTable.getModel()).setColumnCount(1);
                    ((DefaultTableModel)imageTable.getModel()).setRowCount(0);
					TableColumnModel columnModel = imageTable.getColumnModel();
					TableColumn col = columnModel.getColumn(0);
					col.setMinWidth( cellSize );
					col.setPreferredWidth( cellSize );

                    // A GridBagLayout with default constraints centres the table in the viewport
                    // instead of stretching it.
                    JPanel panel = new JPanel( new GridBagLayout() );
                    panel.setOpaque(false);
                    panel.add( imageTable, new GridBagConstraints() );
                    scrollPane.setViewportView( panel );

                    // One wheel step scrolls a whole 140-pixel cell, except on Windows where a
                    // fixed 47 pixels is used.
                    scrollPane.getVerticalScrollBar().setUnitIncrement(
                                            Utility.isWindowsOS() ?
                                                47 :
                                                cellSize );
                }
                }});

                // cancel update thread if cleaning up in progress
                if ( updateThread != null && updateThread.isAlive() )
                {
                    // Cancelling and then joining keeps the old thread from touching the table
                    // while it is cleaned and refilled; an interrupt during the join is ignored
                    // and the fill goes ahead.
                    updateThread.cancel();
					try
					{
						updateThread.join();
					}
					catch (InterruptedException e)
					{}
				}

                runOnEventThread( new Runnable() { public void run() {
                // cleanup
                if( imageTable.getModel().getRowCount() > 0 )
                {
                    storePanel.cleanupTable( imageTable );
                }

                // fill the table with image cells
                storePanel.fillImageTable( imageTable );
                }});
                // The new thread is kept in the field so the next showShop can cancel it.
                updateThread = storePanel.getUpdateThread( imageTable );
                updateThread.start();
            }
        });

        startAfterPrevious( thread );
    }

    /**
     * Synchronized so two callers never pick up the same previous thread; each new thread joins
     * its predecessor first. For OPENED then CLOSED, the cleanup waits until the fill job has
     * started its update thread.
     */
    private synchronized void startAfterPrevious( final Runnable task )
    {
        final Thread previous = shopThread;
        shopThread = new Thread( new Runnable()
        {
            public void run()
            {
                if( previous != null )
                {
                    try
                    {
                        previous.join();
                    }
                    catch( InterruptedException e )
                    {}
                }
                task.run();
            }
        });
        shopThread.start();
    }

    /**
     * invokeAndWait requires a non-event thread, which every caller here is; an interrupt leaves
     * the flag set and returns early, and a failure inside the task is rethrown unchecked with its
     * cause.
     */
    private static void runOnEventThread( Runnable task )
    {
        try
        {
            SwingUtilities.invokeAndWait( task );
        }
        catch( InterruptedException e )
        {
            Thread.currentThread().interrupt();
        }
        catch( InvocationTargetException e )
        {
            throw new RuntimeException( e.getCause() );
        }
    }



	private class ShopGalleryProjectListener implements ProjectListener
	{
		public void projectAction( ProjectEvent e )
		{
			// OPENED and NEW both fill the shop; CLOSED queues its cleanup behind any pending fill
			// rather than running at once.
			switch( e.getEvent() )
			{
				case OPENED:
					showShop();
					break;

				case CLOSED:
					startAfterPrevious( new Runnable() { public void run() {
						runOnEventThread( new Runnable() { public void run() {
							// Null when no project has been shown yet, so there is nothing to
							// clean.
							if( imageTable != null )
							{
								((PopupStorePanel)PopupStorePanel.getInstance( "StorePopupMessageKey" )).
									cleanupTable( imageTable );
							}
						}});
					}});
					break;

				case NEW:
					showShop();
				break;
			}
		}
	}
}
