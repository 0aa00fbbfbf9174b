/*
 * Shows one image in the image browser as a label with the image name below it, and behaves like a
 * toggle. A click marks the label selected and a Ctrl-click unmarks it, and each one tells the
 * item listener first; a double-click also fires the action listener. The name comes from the
 * tracker's file path, while the icon is fetched on demand from the ImageBrowser through
 * getCachedIcon. Only one listener of each kind is held: adding one replaces the previous one, and
 * removing one clears it whatever is passed.
 */
package com.gallarel.framework.ui;

import com.gallarel.util.FileImageTracker;
import com.gallarel.util.FileUtils;

import java.awt.Color;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * This class is a JLabel but mostly follows JToggleButton UI, including
 * ItemSelectable implementation. It holds the images in the ImageBrowser
 * and displays the name of the image below it.
 */
@SuppressWarnings("serial")
public class ThumbLabel extends JLabel implements MouseListener , ItemSelectable {
    private FileImageTracker imageTracker;
    private ImageBrowser imageBrowser;

    private ItemListener itemListener;
    private ActionListener actionListener;
    /**
     * Both borders are 3 pixels wide, so the image and the text do not move when the selection
     * changes.
     */
    private static final Border SELECTED_BORDER = new LineBorder( Color.GRAY , 3 );
    private static final Border PLAIN_BORDER = new EmptyBorder( 3 , 3 , 3 , 3 );


    /**
     * The label registers itself as its own mouse listener.
     */
    public ThumbLabel( FileImageTracker pImageTracker , ImageBrowser pImageBrowser ) {
        imageBrowser = pImageBrowser;
        installImageTracker( pImageTracker );
        setVerticalTextPosition( JLabel.BOTTOM );
        setVerticalAlignment( JLabel.BOTTOM );
        setHorizontalTextPosition( JLabel.CENTER );
        setHorizontalAlignment( JLabel.CENTER );
        this.addMouseListener( this );
    }


    private void installImageTracker( FileImageTracker pImageTracker ) {
        setImageTracker( pImageTracker );
    }


    public void setImageTracker( FileImageTracker pImageTracker ) {
        imageTracker = pImageTracker;
        // The label text is the path's file name as reduced by the FileUtils calls, for example
        // beach-thumb for a file named beach-thumb.jpg if the extension is stripped.
        String name = FileUtils.getFileNameExtensionRemoved( FileUtils.getFileNameFromPath( imageTracker.getPath() ) );

        // chop the -thumb off the name
        if (name.indexOf( "-thumb" ) != -1) {
            name = name.substring( 0 , name.indexOf( "-thumb" ) );
        }
        setText( name );
        // Resets to the plain border, so assigning a new tracker also clears the selected look.
        setBorder( PLAIN_BORDER );
    }


    public FileImageTracker getImageTracker() {
        return imageTracker;
    }


    public Icon getCachedIcon() {
        // Asks the browser for this label's icon and shows whatever comes back, null included.
        Icon icon = imageBrowser.getIcon( this );
        setIcon( icon );
        return icon;
    }


    public void setSelected( boolean selected ) {
        setBorder( selected ? SELECTED_BORDER : PLAIN_BORDER );
    }


    //== MouseListener ================================================================

    public void mouseClicked( MouseEvent mouseEvent ) {
        // A Ctrl-click always deselects, even when the label is not selected, and it never fires
        // the action.
        if (mouseEvent.isControlDown()) {
            if (itemListener != null) itemListener.itemStateChanged( new ItemEvent( this , ItemEvent.ITEM_STATE_CHANGED , this ,
                                                                                    ItemEvent.DESELECTED ) );
            setSelected( false );
        }
        else {
            if (itemListener != null) itemListener.itemStateChanged( new ItemEvent( this , ItemEvent.ITEM_STATE_CHANGED , this ,
                                                                                    ItemEvent.SELECTED ) );
            setSelected( true );
            // The first click of a double-click has already sent SELECTED; the second sends
            // SELECTED again and then fires the action.
            if (mouseEvent.getClickCount() == 2) {
                if (actionListener != null) actionListener.actionPerformed( new ActionEvent( this ,
                                                                                       ActionEvent.ACTION_FIRST , "" ) );
            }
        }
        repaint();
    }


    public void mousePressed( MouseEvent e ) { }


    public void mouseReleased( MouseEvent e ) { }


    public void mouseEntered( MouseEvent e ) { }


    public void mouseExited( MouseEvent e ) { }
    //=================================================================================

    //== ItemSelectable ===============================================================

    public ThumbLabel[] getSelectedObjects() {
        // Always returns this label, whether or not it is currently selected.
        return new ThumbLabel[]{this};
    }


    public void addItemListener( ItemListener l ) {
        // Keeps a single item listener and replaces any earlier one.
        itemListener = l;
    }


    public void removeItemListener( ItemListener l ) {
        // Clears the listener even when l is not the one that was registered.
        itemListener = null;
    }
    //=================================================================================

    //== ActionListener ===============================================================

    public void addActionListener( ActionListener l ) {
        // Keeps a single action listener and replaces any earlier one.
        actionListener = l;
    }


    public void removeActionListener( ActionListener l ) {
        // Clears the listener even when l is not the one that was registered.
        actionListener = null;
    }
    //=================================================================================
}
