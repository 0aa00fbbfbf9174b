/*
 * Presents a gallery of predefined text art as a single-selection list of thumbnails, and lets the
 * user add an item to the canvas by double-clicking it or dragging it. The thumbnails and the
 * matching list of .properties files are loaded once, the first time a project is opened or
 * created, and are then cached; closing a project only empties the list model. Both the
 * double-click and the drag find the file by its list index, so the thumbnail list and the file
 * list must keep the same order and length. During a drag, a ghost image on a glass pane follows
 * the mouse, and it slides back to its origin when the drop fails.
 */
package com.gallarel.framework.ui;

import com.gallarel.event.ProjectEvent;
import com.gallarel.event.ProjectListener;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.MainDialog;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddTextArtAction;
import com.gallarel.ui.dnd.DragAndDropLock;
import com.gallarel.ui.dnd.GhostGlassPane;
import com.gallarel.ui.dnd.TravelBackToOrigin;
import com.gallarel.util.CanvasObjectFlavors;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

/**
 * Custom Text Gallery window for holding a library of text frames.
 */
@SuppressWarnings("serial")
public class TextArtGallery extends GalleryPanel {

    /**
     * The files whose thumbnails loaded, kept in list order, so entry i is the file behind list
     * row i; null until showTextArt first runs.
     */
    protected ArrayList<File>  textArtFiles;
    /**
     * The thumbnail cache, built once by showTextArt; null means nothing has been loaded yet.
     */
    protected ArrayList<ImageIcon> textArtThumbs;
    protected DefaultListModel listModel;
    protected JList textArtList;
    /**
     * The drag origin in glass-pane coordinates, kept so that a failed drop can animate the ghost
     * image back to it.
     */
    protected Point dragStartPoint = null ;

    public TextArtGallery(MainDialog pApp) {

        super(pApp, Res.get("TextArtGallery.title"), false , "", new Dimension(0, 0), "");
    }


    /**
     * Builds the list, attaches the click, project and drag listeners, and places the list in the
     * center of the panel's contents.
     */
    protected void initComponents() {
        super.initComponents();
        listModel = new DefaultListModel();
        textArtList = new JList( listModel );
        textArtList.setOpaque( false );
        textArtList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        textArtList.setFocusable(false);
        textArtList.setCellRenderer(new TextArtListCellRenderer());
        textArtList.addMouseListener( new TextArtListMouseAdapter());
        contents.add( createListPane(textArtList) , BorderLayout.CENTER);

        // Show or clear the text art as projects open and close
        ((AppFrame)app).addProjectListener(new TextArtProjectListener());

        // setup drag and drop
        DragSource drag = DragSource.getDefaultDragSource();
        // The recognizer starts a copy drag from this list. The two listeners below are added to
        // the shared default drag source, so they hear every drag that uses it and check
        // DragAndDropLock to act only on drags that started here.
        drag.createDefaultDragGestureRecognizer( textArtList , DnDConstants.ACTION_COPY ,
                                                    new TextArtDragGestureListener() );
        // Listen for dragSource events
        drag.addDragSourceListener(new TextArtDragSourceListener());
        drag.addDragSourceMotionListener( new TextArtDragSourceMotionListener() );
    }



    /**
     * Get the predefined text art files from the text art directory.
     *
     * @return the .properties files found in the text art directory
     */
    protected ArrayList<File> getPreDefinedTextArt() {
        ArrayList<File> textArt = new ArrayList<File>();

        // The directory path is built from two resource values and ends with a separator.
        String s =    Res.get("ComponentsDir") + File.separator +
                    Res.get("TextArtDir") + File.separator ;

        File textArtDir = new File(s);
        // A missing directory leaves the returned list empty.
        if(textArtDir.exists() ) {
            File[] files = textArtDir.listFiles();
            for(int i=0; i < files.length; i++){
                // The suffix test ignores case, so Banner.PROPERTIES is taken and any other file
                // is skipped.
                if(files[i].getName().toLowerCase().endsWith(".properties")){
                    textArt.add(files[i]);
                }
            }
        }
        return textArt;
    }



    /**
     * Creates an icon (thumbnail) for each Text Art image.
     *
     * @param file text art file
     *
     * @return ImageIcon
     *
     * @throws Exception
     */
    protected ImageIcon createTextArtIcon( File file) throws Exception {
        ImageIcon icon = null;
        //   buildThumbFileName
        String filename = FileUtils.getFileNameExtensionRemoved(file.getName()) ;
        // The thumbnail is a .png beside the text art file, named after whatever
        // getFileNameExtensionRemoved returns for that file.
        File thumbFile = new File(file.getParentFile() , filename + ".png");
        // The thumbnail is scaled to the renderer's 128 x 80 cell. An exception here reaches
        // showTextArt, which drops the file and reports the error.
        icon = ImageToolKit.getThumbnail(thumbFile.getAbsolutePath() , TextArtListCellRenderer.THUMBNAIL_WIDTH , TextArtListCellRenderer.THUMBNAIL_HEIGHT , false);
        return icon;
    }


    protected JComponent createListPane(JList list) {
        list.setCellRenderer(new TextArtListCellRenderer());
        // The renderer ignores a null value and always reports its fixed 128 x 80 size, so this
        // prototype gives every row that size without the list measuring each cell.
        list.setPrototypeCellValue(list.getCellRenderer().getListCellRendererComponent(list, null, 0, false, false));
        ArrowScrollPane scroll = new ArrowScrollPane( list, SwingConstants.VERTICAL );
        scroll.setOpaque( false );
        return scroll;
    }




    /**
     *  Add the text art thumbnails to the gallery.
     */
    protected void showTextArt() {

        // Files and thumbnails are loaded only on the first call; later calls reuse the cache.
        if ( textArtThumbs == null) {
            textArtThumbs = new ArrayList<ImageIcon>();
            textArtFiles = getPreDefinedTextArt();
            // An explicit iterator is used so that failing entries can be removed during the loop,
            // which keeps textArtFiles aligned index by index with textArtThumbs.
            for (Iterator<File>iter = textArtFiles.iterator(); iter.hasNext(); ) {
                File file = iter.next();
                try {
                    ImageIcon icon = createTextArtIcon(file);
                    // A file whose icon is null or fails to load gets no thumbnail and is dropped
                    // from the file list. The loop goes on with the next file.
                    if (icon != null) {
                        textArtThumbs.add(icon);
                    }
                    else {
                        iter.remove();
                    }
                }
                catch ( Exception ex){
                    iter.remove();
                    ErrorHandler.handleError(ex);
                }
            }
        }

        // Each call adds the cached thumbnails to the model again. clearTextArt empties the model
        // when a project closes, so the next open shows them again without reloading any file.
        for(ImageIcon thumb : textArtThumbs ) {
            listModel.addElement(thumb);
        }
    }



    /**
     * Clear the gallery
     */
    protected void clearTextArt() {
            ((DefaultListModel)textArtList.getModel()).clear();
    }




    /**
     * Custom cell renderer for the text art thumbnails, to allow
     * for displaying them properly, and for detecting if they
     * are selected.
     *
     */
    protected class TextArtListCellRenderer extends DefaultListCellRenderer {

        /**
         * These sizes also set the thumbnail scale in createTextArtIcon.
         */
        public static final int THUMBNAIL_HEIGHT = 80 ;
        public static final int THUMBNAIL_WIDTH = 128 ;

        private final Border empty = BorderFactory.createEmptyBorder(3,3,5,3);
        /**
         * The outer empty border (bottom 2) plus the 3-pixel line gives insets of 3, 3, 5, 3, the
         * same as the empty border, so the icon does not shift when it is selected.
         */
        private final Border selection = new CompoundBorder(
                                BorderFactory.createEmptyBorder( 0,0,2,0 ),
                                BorderFactory.createLineBorder( Color.WHITE , 3 ));

        /**
         * A fixed cell size, returned as the preferred, minimum and maximum size.
         */
        private Dimension dim = new Dimension ( THUMBNAIL_WIDTH , THUMBNAIL_HEIGHT );

        public TextArtListCellRenderer() {
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        /**
         * Returns this single shared label for every row. A value that is null or not an ImageIcon
         * leaves the icon and tooltip from the previous call in place; only the border is updated.
         */
        public Component getListCellRendererComponent( JList list,
                Object value, int index, boolean isSelected, boolean cellHasFocus ) {

            if( value != null ) {
                if( value instanceof ImageIcon){
                    setIcon( ( ImageIcon ) value );
                    setToolTipText( Res.get("TT_textArtGallery") );
                }
            }

            setBorder( isSelected ? selection : empty );
            return this;
        }


        /**
         * Never opaque, so the gallery background shows behind each thumbnail.
         */
        public boolean isOpaque() {      return false ;       }

        public Dimension getMaximumSize() {
            return getPreferredSize();
        }

        public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        public Dimension getPreferredSize() {       return dim;      }
    }



    /**
     * Fires when a double click is detected on a text art image.
     * A Text Art object then gets added on the canvas.
     */
    protected class TextArtListMouseAdapter extends MouseAdapter{
        public void mouseClicked( final MouseEvent me ) {

            // Only a double-click adds text art; single clicks just change the list selection.
            if ( me.getClickCount() == 2 ) {
                // The add runs through a SwingWorkerVariant tied to the app frame, and its UI
                // update step does nothing.
                new SwingWorkerVariant( app.getFrame() ) {
                    protected void doNonUILogic() throws RuntimeException {
                        Point pt = me.getPoint();
                        // locationToIndex returns -1 for an empty list, which ends the handler
                        // together with the check for a list that was never loaded.
                        int idx = textArtList.locationToIndex(pt);
                        if (idx < 0 || textArtFiles == null) return;
                        File textArtFile = textArtFiles.get(idx);

                        AddTextArtAction action =
                                (AddTextArtAction) ActionFactory.getAction(AddTextArtAction.class);
                        action.addTextArtObject(textArtFile , null );

                    }

                    protected void doUIUpdateLogic() throws RuntimeException {

                    }
                }.start();
            }
        }
    }



    /**
     * Fires when text art is selected in the gallery, and dragged to be added somewhere.
     */
    protected class TextArtDragGestureListener implements DragGestureListener {
        public void dragGestureRecognized( DragGestureEvent dge) {
            // The selected row index picks the file, which relies on the file list and the
            // thumbnail list staying aligned.
            File textArtStyle = textArtFiles.get( textArtList.getSelectedIndex() );

            if( textArtStyle != null ) {
                // When another drag already holds the lock, the started marker is reset and no
                // drag begins.
                if( DragAndDropLock.isLocked() ) {
                    DragAndDropLock.setDragAndDropStarted( false );
                    return;
                }

                // Takes the lock and marks this list as the drag source, so the source listeners
                // react to this drag.
                DragAndDropLock.setLocked( true );
                DragAndDropLock.setDragAndDropStarted( textArtList );

                dge.startDrag( Cursor.getDefaultCursor(),
                    new TextArtTransferable( textArtStyle ) );

                // A new ghost glass pane replaces the frame's glass pane for the duration of the
                // drag.
                GhostGlassPane glassPane = new GhostGlassPane();
                ((JFrame)SwingUtilities.windowForComponent( textArtList )).
                                    setGlassPane( glassPane );
                                    glassPane.setVisible( true );

                // The origin is cloned, then converted from list coordinates to screen coordinates
                // and on to glass-pane coordinates. p and dragStartPoint are the same object, so
                // both hold the final point.
                dragStartPoint = ( Point )dge.getDragOrigin().clone();
                Point p = dragStartPoint;
                SwingUtilities.convertPointToScreen(p, textArtList);
                SwingUtilities.convertPointFromScreen(p, glassPane);
                dragStartPoint = p;
                glassPane.setPoint(p);

                BufferedImage img = null;
                ImageIcon thumbnail = (ImageIcon)textArtList.getSelectedValue();
                if (thumbnail != null){
                    // The thumbnail's image is cast to BufferedImage so it can be drawn as the
                    // ghost.
                    img = (BufferedImage)thumbnail.getImage();
                }

                // Without an image the drag goes on with no ghost image drawn.
                if(img == null) return;
                glassPane.setImage(img , img.getWidth());
                glassPane.setVisible(true);
                glassPane.repaint();
            }
        }
    }



    /**
     * Inner-class for keeping track of the current drag-n-drop.
     */
    protected class TextArtTransferable implements Transferable {

        /**
         * The dragged payload is the text art File itself, offered under a single flavor.
         */
        private File style;
        TextArtTransferable( File pStyle ) {   style = pStyle;  }

        public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException {
            // Any flavor other than textArtFlavor is refused with UnsupportedFlavorException.
            if( !isDataFlavorSupported( flavor ) )
                throw new UnsupportedFlavorException( flavor );

            return style ;
        }

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { CanvasObjectFlavors.textArtFlavor };
        }

        public boolean isDataFlavorSupported( DataFlavor flavor ) {
            if( CanvasObjectFlavors.textArtFlavor.equals( flavor ) )  return true;
            return false;
        }
    }



    /**
     * Responsible for animating the GhostGlassPaneImage back
     * to the origin of the drag once the drop has ended.
     */
    protected class TextArtDragSourceListener implements  DragSourceListener {
        public void dragDropEnd( DragSourceDropEvent dsde ) {
            // Drags that did not start from this list are ignored, and the started marker is
            // cleared before the end of the drop is handled.
            if( !DragAndDropLock.isDragAndDropStarted( textArtList ) ) return;
            DragAndDropLock.setDragAndDropStarted( null );

            GhostGlassPane glassPane = (GhostGlassPane)SwingUtilities.getRootPane( textArtList ).getGlassPane();
            // The drop location arrives in screen coordinates and is converted to glass-pane
            // coordinates.
            Point p = ( Point )dsde.getLocation().clone();
            SwingUtilities.convertPointFromScreen( p , glassPane );

            if(!dsde.getDropSuccess() ) {
                // On a failed drop, a timer firing every 16 ms drives TravelBackToOrigin from the
                // drop point back to dragStartPoint.
                Timer backTimer = new Timer( 16, new TravelBackToOrigin( glassPane , p , dragStartPoint ) );
                backTimer.start();
            }
            else {
                // On a successful drop, the ghost is repainted at the drop point, then cleared and
                // hidden, and the drag-and-drop lock is released.
                glassPane.setPoint( p );
                glassPane.repaint( glassPane.getRepaintRect() );
                glassPane.setImage( null );
                glassPane.setVisible( false );
                DragAndDropLock.setLocked( false );
            }
        }
        /**
         * The other drag source callbacks are not needed and do nothing.
         */
        public void dragOver( DragSourceDragEvent dsde ) {}
        public void dragEnter( DragSourceDragEvent dsde ) {}
        public void dragExit( DragSourceEvent dse ) {}
        public void dropActionChanged( DragSourceDragEvent dsde ) {}
    }




    /**
     *  Fires while the mouse is being dragged with a copy of the text art image.
     */
    protected class TextArtDragSourceMotionListener implements DragSourceMotionListener {
        public void dragMouseMoved( DragSourceDragEvent dsde ) {
            // Moves the ghost image to follow the mouse, but only for drags started from this
            // list, repainting just the area the glass pane reports.
            if( !DragAndDropLock.isDragAndDropStarted( textArtList ) ) return;
            GhostGlassPane glassPane = (GhostGlassPane)SwingUtilities.getRootPane ( textArtList ).getGlassPane();
            Point p = ( Point )dsde.getLocation().clone();
            SwingUtilities.convertPointFromScreen( p , glassPane );
            glassPane.setPoint( p );
            glassPane.repaint( glassPane.getRepaintRect() );
        }
    }





    protected class TextArtProjectListener implements ProjectListener {

        public void projectAction(ProjectEvent e) {

            // Opening or creating a project shows the gallery, closing a project clears it, and
            // other events are ignored.
            switch (e.getEvent()) {
                case OPENED:
                    showTextArt();
                    break;

                case CLOSED:
                    clearTextArt();
                    break;

                case NEW:
                    showTextArt();
                    break;

                default:
                    break;
            }
        }
    }

}
