/*
 * Shows the page-template layouts available for the current aspect ratio as a list of thumbnails,
 * and lets the user apply one to the open page. A project listener fills the list when a project
 * is opened or created and empties it when the project closes. readLayouts keeps layoutsData,
 * fileList and the list model index-aligned, so a list row maps straight to its template .xml
 * file. A layout can be dragged out as a File under the page-template flavor, with a ghost image
 * on the glass pane and DragAndDropLock guarding against overlapping drags. A double click applies
 * the layout to the current page instead.
 */
package com.gallarel.framework.ui;

import com.gallarel.event.ProjectEvent;
import com.gallarel.event.ProjectListener;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.ImageObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.PageTemplate;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.TextObject;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.dnd.DragAndDropLock;
import com.gallarel.ui.dnd.GhostGlassPane;
import com.gallarel.ui.dnd.TravelBackToOrigin;
import com.gallarel.ui.undo.Undo_AddEdit;
import com.gallarel.util.CanvasObjectFlavors;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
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
import java.io.FileFilter;
import java.util.List;
import java.util.Vector;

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

public class LayoutGallery extends GalleryPanel {
  /**
   * Thumbnails in file order; copied into listModel by showLayouts.
   */
  private Vector<ImageIcon> layoutsData;
  /**
   * The .xml template file for each thumbnail, at the same index as in layoutsData and the list
   * model.
   */
  private Vector<File> fileList;
  private JList layoutsList;
  private DefaultListModel listModel;
  /**
   * Drag origin in glass-pane coordinates, set when a drag starts and used as the target of the
   * return animation when a drop fails.
   */
  private Point dragStartPoint = null;
  
  public LayoutGallery(MainDialog pApp) {
    super(pApp, Res.get("LayoutGallery.title"), false, "", 
        new Dimension(0, 0), "");
    init();
  }
  
  private void init() {
    fileList = new Vector<File>();
    layoutsData = new Vector<ImageIcon>();

    //create the list
    listModel = new DefaultListModel();
    layoutsList = new JList(listModel);
    layoutsList.setOpaque(false);
    layoutsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    layoutsList.setFocusable(false);
    // Double clicks apply a layout; drags are picked up separately by the gesture recognizer
    // below.
    layoutsList.addMouseListener(new LayoutsListMouseAdapter());
    
    // add to the layout
    contents.add(createListPane(layoutsList), BorderLayout.CENTER);    

    // and the listener
    ((AppFrame)app).addProjectListener(new LayoutsProjectListener());
    
    DragSource drag = DragSource.getDefaultDragSource();
    // Only a copy action is offered, so dropping a layout never removes it from the gallery.
    drag.createDefaultDragGestureRecognizer(layoutsList, DnDConstants.ACTION_COPY, new LayoutDragGestureListener());
    // These listeners sit on the application-wide default DragSource, so they also fire for drags
    // started elsewhere; each one checks DragAndDropLock before acting.
    drag.addDragSourceListener(new LayoutDragSourceListener());
    drag.addDragSourceMotionListener(new LayoutDragSourceMotionListener());
  }

  protected JComponent createListPane(JList list) {
    list.setCellRenderer(new LayoutsListCellRenderer());
    // The renderer is first called with a null value, so it has no icon and reports the 128x128
    // default plus the 3,3,5,3 empty-border insets, i.e. 134x136. That component then serves as
    // the prototype, fixing every row at that size.
    list.setPrototypeCellValue(list.getCellRenderer().getListCellRendererComponent(list, null, 0, false, false));
    ArrowScrollPane scroll = new ArrowScrollPane(list, SwingConstants.VERTICAL);
    scroll.setOpaque(false);
    return scroll;
  }  
  
  /**
   * Rebuilds the list from disk; it runs on both OPENED and NEW, so it clears earlier entries
   * first to avoid duplicates.
   */
  private void showLayouts(){    
    if (!layoutsData.isEmpty()) {
      clearLayouts();
    }
    
    readLayouts();
    
    for (ImageIcon icon : layoutsData) {
      listModel.addElement(icon);
    }
  }

  private void clearLayouts() {
    ((DefaultListModel) layoutsList.getModel()).clear();
    layoutsData.clear();
    fileList.clear();    
  }
  
  /**
   * If the bundled template folder is missing, nothing is loaded, and the writable folder is not
   * checked either.
   */
  private void readLayouts() {
    String folder = getTemplateFolder();
    logger.debug("Template Dir: " + folder);

    File topDir = new File(folder);
    File[] files;
    if (topDir.exists() && topDir.isDirectory()) {
      // Bundled templates may be .jpg or .png; the writable folder below only contributes .png
      // files.
      files = topDir.listFiles((FileFilter) new TemplateSelectorFilter(".jpg",".png"));
      
      // add additional templates in the user content folder if any
      String writablePath = getWritableTemplateFolder();
      topDir = new File(writablePath);
      if (topDir.exists() && topDir.isDirectory()) {
        File[] writableFiles = topDir.listFiles((FileFilter) new TemplateSelectorFilter(".png"));
        if (writableFiles.length > 0) {
          files = FileUtils.mergeFileArrays(files, writableFiles);
        }
      }

      // calculate thumbnail size
      int hSize = 128;
      // Thumbnail size follows the aspect ratio: 114 for square, 86 for ratios below 1 (portrait),
      // 128 otherwise; the second size argument is always 114.
      if (ProjectDefines.getAspectRatio() == 1) {
        hSize = 114;
      } else if (ProjectDefines.getAspectRatio() < 1) {
        hSize = 86;
      }
      
      for (int i = 0; i < files.length; i++) {
        try {
          // A file that fails here adds nothing to either vector; the error is logged and the loop
          // goes on.
          BufferedImage preview = ImageToolKit.getThumbnail(files[i].getAbsolutePath(), hSize, 114);
          ImageIcon image = new ImageIcon(preview);
          preview.flush();
          preview = null;
          layoutsData.add(image);
          
          // add filename without extension
          String baseName = FileUtils.getFileNameExtensionRemoved(files[i].getAbsolutePath());
          // The template definition is the sibling .xml with the same base name, e.g. a thumbnail
          // named foo.png maps to foo.xml.
          fileList.add(new File(baseName + ".xml"));
        } catch (Throwable t) {
          ErrorHandler.logError(t);
        }
      }
    }
  }
  
  private String getTemplateFolder() {
    // Built from resource keys; the square or portrait suffix is appended straight onto the path
    // with no separator, and ratios above 1 get no suffix.
    String path = Res.get("ComponentsDir") + File.separator
        + Res.get("TemplateDir") + File.separator
        + Res.get("PageTemplateDir");
    if (ProjectDefines.getAspectRatio() == 1) {
      path += Res.get("Dir_Square");
    } 
    else if (ProjectDefines.getAspectRatio() < 1) {
      path += Res.get("Dir_Portrait");
    }
    return path;
  }

  private String getWritableTemplateFolder() {
    // Same layout as getTemplateFolder, rooted in the writable components directory instead of the
    // bundled one.
    String path = Utility.getWritableComponentsDir() + File.separator
        + Res.get("TemplateDir") + File.separator
        + Res.get("PageTemplateDir");
    if (ProjectDefines.getAspectRatio() == 1) {
      path += Res.get("Dir_Square");
    } 
    else if (ProjectDefines.getAspectRatio() < 1) {
      path += Res.get("Dir_Portrait");
    }
    return path;
  }
 
  /**
   * One renderer component is reused for every cell, so a value that is not an ImageIcon keeps
   * whatever icon the previous cell set.
   */
  protected class LayoutsListCellRenderer extends DefaultListCellRenderer {
    private static final int THUMBNAIL_HEIGHT = 128;
    private static final int THUMBNAIL_WIDTH = 128;
    private final Border empty = BorderFactory.createEmptyBorder(3,3,5,3);
    /**
     * The insets add up to 3,3,5,3, the same as the empty border, so selecting a row changes only
     * its look, not its size.
     */
    private final Border selection = new CompoundBorder(
                                         BorderFactory.createEmptyBorder(0,0,2,0),
                                         BorderFactory.createLineBorder(Color.WHITE, 3));

    public LayoutsListCellRenderer(){
      super();
      this.setHorizontalAlignment(DefaultListCellRenderer.CENTER);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      if (value != null) {
        if (value instanceof ImageIcon) {
          ImageIcon icon = (ImageIcon)value;
          this.setHorizontalAlignment(DefaultListCellRenderer.CENTER);
          this.setToolTipText(Res.get("LayoutGallery.list.tooltip"));
          this.setIcon(icon);
        } // if (value instanceof ImageIcon)
      } // if (value != null)
      this.setBorder(isSelected ? selection: empty);
      return this;
    }

    @Override
    public boolean isOpaque(){
      return false;
    }

    @Override
    public Dimension getMaximumSize(){
      return getPreferredSize();
    }

    @Override
    public Dimension getMinimumSize(){
      return getPreferredSize();
    }

    @Override
    public Dimension getPreferredSize(){
      // With no icon the default 128x128 thumbnail area is reported; otherwise the icon's own size
      // plus the border insets.
      Insets insets = getInsets();
      if (getIcon() == null) {
        return new Dimension(THUMBNAIL_WIDTH+insets.left + insets.right,
            THUMBNAIL_HEIGHT+insets.top + insets.bottom);
      } else {
        return new Dimension(getIcon().getIconWidth() + insets.left + insets.right,
            getIcon().getIconHeight() + insets.top + insets.bottom);
      }
    }
  }

  private class TemplateSelectorFilter implements FileFilter {
    private String[] extensions;
    
    TemplateSelectorFilter(String...exts) {
      this.extensions = exts;  
    }
    /**
     * accept method that determines if the specified file or directory should be included
     * in the FilePanel
     *
     * @param file
     * @return boolean
     */
    @Override
    public boolean accept(File file) {
      // only include files with one of the given extensions
      for (String extension : extensions) {
        // An entry matches when it equals the result of FileUtils.getExtension, ignoring case.
        if (extension.equalsIgnoreCase(FileUtils.getExtension(file.getName())))
          return true;
      }
      return false;
    }
  }

  private class LayoutsProjectListener implements ProjectListener {
    @Override
    public void projectAction(ProjectEvent e) {
      switch (e.getEvent()) {
        case OPENED:
          showLayouts();
          break;
        case CLOSED:
          clearLayouts();
          break;
        case NEW:
          showLayouts();
          break;
        default:
          break;
      }
    }
  }
  
  private class LayoutDragGestureListener implements DragGestureListener {
    @Override
    public void dragGestureRecognized(DragGestureEvent dge) {
      // The drag carries the selected row, which for a press-and-drag is normally the row under
      // the mouse.
      int idx = layoutsList.getSelectedIndex();
      
      // we can only carry a real layout
      if (idx > -1) {
        // the asynchronous nature of dnd sometimes creates problems
        if (DragAndDropLock.isLocked()) {
          // the glass pane is not set up, so reset the started state
          DragAndDropLock.setDragAndDropStarted(false);
          return;
        }

        // Locking before startDrag makes a gesture recognized while this drag is still active take
        // the early return above.
        DragAndDropLock.setLocked(true);
        // Records this list as the drag source, so the shared DragSource listeners can tell its
        // drags apart from those of other lists.
        DragAndDropLock.setDragAndDropStarted(layoutsList);
        dge.startDrag(Cursor.getDefaultCursor(),new LayoutTransferable(fileList.get(idx)));

        // Setup the special glass pane:
        GhostGlassPane glassPane = new GhostGlassPane();
        ((JFrame)SwingUtilities.windowForComponent(layoutsList)).setGlassPane(glassPane);
        glassPane.setVisible(true);
        // Where are we within the list?
        dragStartPoint = (Point)dge.getDragOrigin().clone();
        Point p = dragStartPoint;
        SwingUtilities.convertPointToScreen(p,layoutsList);
        SwingUtilities.convertPointFromScreen(p,glassPane);
        dragStartPoint = p;
        glassPane.setPoint(p);
        // Pick out the currently selected item, and paint it onto the glass pane:
        BufferedImage img = null;
        ImageIcon thumbnail = (ImageIcon) listModel.elementAt(idx);
        if(thumbnail != null){
          // The icon was built from a BufferedImage in readLayouts, which makes this cast hold for
          // rows loaded there.
          img = (BufferedImage) thumbnail.getImage();
        }
        if(img == null){
          // this should never happen but it does cause nullpointer exceptions later on if thumbnail is empty
          return;
        }
        // The ghost image is drawn at full thumbnail width.
        glassPane.setImage(img, img.getWidth());
        glassPane.setVisible(true);
        glassPane.repaint();
      }
    }      
  }
  
  private class LayoutDragSourceListener implements DragSourceListener  {
  
    @Override
    public void dragEnter(DragSourceDragEvent dsde) {
    }
  
    /*
     * (non-Javadoc)
     *
     * @see java.awt.dnd.DragSourceListener#dragExit(java.awt.dnd.DragSourceEvent)
     */
    @Override
    public void dragExit(DragSourceEvent dse) {
    }
  
    /*
     * (non-Javadoc)
     *
     * @see java.awt.dnd.DragSourceListener#dragOver(java.awt.dnd.DragSourceDragEvent)
     */
    @Override
    public void dragOver(DragSourceDragEvent dsde) {
    }
  
    /*
     * (non-Javadoc)
     *
     * @see java.awt.dnd.DragSourceListener#dropActionChanged(java.awt.dnd.DragSourceDragEvent)
     */
    @Override
    public void dropActionChanged(DragSourceDragEvent dsde) {
    }
  
    /*
     * (non-Javadoc)
     *
     * @see java.awt.dnd.DragSourceListener#dragDropEnd(java.awt.dnd.DragSourceDropEvent)
     */
    @Override
    public void dragDropEnd(DragSourceDropEvent dsde) {
      // if drag and drop is started from another list please ignore this one
      if (!DragAndDropLock.isDragAndDropStarted(layoutsList))
        return;

      // Clears the source marker before cleanup so later events from the shared DragSource are
      // ignored.
      DragAndDropLock.setDragAndDropStarted(null);
  
      // Clean up the drag glass pane:
      GhostGlassPane glassPane = (GhostGlassPane) SwingUtilities.getRootPane(layoutsList)
          .getGlassPane();
      // Drop locations are in screen coordinates and are converted into the glass pane's space.
      Point p = (Point) dsde.getLocation().clone();
      SwingUtilities.convertPointFromScreen(p, glassPane);
      if (!dsde.getDropSuccess()) {
        // A failed drop animates the ghost back to dragStartPoint, stepping every 16 ms; this
        // branch leaves the lock set and the glass pane visible.
        Timer backTimer = new Timer(16, new TravelBackToOrigin(glassPane,p,dragStartPoint));
        backTimer.start();
      } else {
        // A successful drop hides the ghost, and this is where the lock taken in
        // dragGestureRecognized is released.
        glassPane.setPoint(p);
        glassPane.repaint(glassPane.getRepaintRect());
        glassPane.setImage(null);
        glassPane.setVisible(false);
        DragAndDropLock.setLocked(false);
      }
    }    
  }
  
  private class LayoutDragSourceMotionListener implements DragSourceMotionListener {
    /*
     * (non-Javadoc)
     *
     * @see java.awt.dnd.DragSourceMotionListener#dragMouseMoved(java.awt.dnd.DragSourceDragEvent)
     */
    @Override
    public void dragMouseMoved(DragSourceDragEvent dsde) {
      // if drag and drop is started from another list please ignore this one
      if (!DragAndDropLock.isDragAndDropStarted(layoutsList))
        return;

      // Move the glass pane along for the ride:
      GhostGlassPane glassPane = (GhostGlassPane) SwingUtilities.getRootPane(
          layoutsList).getGlassPane();
      
      // Cloned before conversion, as in dragDropEnd, so the event's own location is left
      // untouched.
      Point p = (Point) dsde.getLocation().clone();
      SwingUtilities.convertPointFromScreen(p, glassPane);
      
      glassPane.setPoint(p);
      // Repaints only the glass pane's repaint rectangle, not the whole pane.
      glassPane.repaint(glassPane.getRepaintRect());    
    }
    
  }
  
  private class LayoutTransferable implements Transferable {
    private File layout;
    
    LayoutTransferable(File pLayout) {
      this.layout = pLayout;
    }
    
    /*
     * (non-Javadoc)
     *
     * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
     */
    @Override
    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException {
      if (!isDataFlavorSupported(flavor))
        throw new UnsupportedFlavorException(flavor);
      
      // The payload is the template's .xml File, not the thumbnail.
      return layout;
    }
    
    /*
     * (non-Javadoc)
     *
     * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
     */
    @Override
    public DataFlavor[] getTransferDataFlavors() {
      // pageTemplateFlavor is the only flavor offered, so drop targets that do not accept it
      // reject the drag.
      return new DataFlavor[] { CanvasObjectFlavors.pageTemplateFlavor };
    }
    
    /*
     * (non-Javadoc)
     *
     * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
     */
    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
      if (CanvasObjectFlavors.pageTemplateFlavor.equals(flavor)) {
        return true;
      }
      
      return false;
    }
  }
  
  private class LayoutsListMouseAdapter extends MouseAdapter {
    @Override
    public void mouseClicked(final MouseEvent me) {
      if (me.getClickCount() == 2) {

        Point pt = me.getPoint();
        // locationToIndex returns the nearest row and gives -1 only for an empty list, so a
        // click below the last row applies the last layout. Row and file are read here, on the
        // event thread.
        final int idx = layoutsList.locationToIndex(pt);
        // An empty list gives idx -1, so file stays null and the worker does nothing.
        final File file = idx >= 0 ? fileList.get(idx) : null;
        new SwingWorkerVariant(app.getFrame())  {
          @Override
          protected void doNonUILogic() throws RuntimeException {
            // we can only carry a real layout
            if (idx >= 0) {
              // Object selection is cleared in both the canvas and the edit panel before the
              // page's contents are replaced.
              app.getCanvas().setSelectedObject(null);
              app.getAlbumEditPanel().selectPageObjects(null);
              ProjectComponent page = app.getCanvas().getCurrentRendering();
              // Locked pages and an absent rendering are left untouched.
              if (page != null && !page.isLocked()) {
                // Texts and extra shapes are added only when setPageTemplate reports success for
                // this file.
                if (((Page)page).setPageTemplate(file)) {
                  ((Page)page).setPageTemplateTexts(file);
                  addShapesEtc(page, file);
                }
              } 
            }
          }
        
          @Override
          protected void doUIUpdateLogic() throws RuntimeException {
          }          
        }.start();
      }
    }
  }
  
  /**
   * Reads the template again and adds every page object other than images and texts to the page,
   * since setPageTemplateTexts covers those two kinds.
   */
  private void addShapesEtc(ProjectComponent page, File file) {
    // we have to manually add shapeobjects etc. 
    PageTemplate template = PageTemplate.importPageTemplateFromFile(file);
    List<PageObject> tList = template.getPageObjects();
    Undo_AddEdit addUndo = null;
    for (PageObject tPO : tList) {
      // We handle text and images in the Page.setPageTemplateTexts
      if (!(tPO instanceof ImageObject) && !(tPO instanceof TextObject)) {
        page.addPageObject(tPO);
        tPO.setParentComponent(page);
        // Each added object points back to both its page and the canvas that renders it.
        tPO.parent = Builder.mainDialog.getCanvas();
        if (addUndo == null) {
          // All objects added in one call share a single Undo_AddEdit, so a single undo removes
          // them together.
          addUndo = new Undo_AddEdit(page, tPO);
        } else {
          addUndo.addElement(tPO);
        }
      }
    }
    // update undo
    if (addUndo != null) {
      Builder.mainDialog.getUndo().postEdit(addUndo);
      page.redraw = true;
      Builder.mainDialog.setProjectDirty();
      Builder.mainDialog.getCanvas().render();
    }
  }

}
