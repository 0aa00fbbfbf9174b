/*
 * Shows the image files of one folder as a single-selection list of thumbnails that the user can
 * drag onto the canvas or double-click to apply. handleImageDirChange starts a helper thread.
 * Holding workerLock, that thread cancels and joins any running UpdateThumbnailWorker and then
 * starts a new one. The worker lists the folder and fills the model on the event thread with
 * FileImageTracker entries. It then loads thumbnails row by row and fires a change for each row.
 * Drags go through DragAndDropLock, a BackgroundTransferable that carries the file path, and a
 * GhostGlassPane that follows the pointer and slides back to dragStartPoint when a drop fails.
 */
package com.gallarel.framework.ui;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ShapeEditor;
import com.gallarel.model.PageObject;
import com.gallarel.renderer.EmbellishmentListCellRenderer;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddShapeAction;
import com.gallarel.ui.actions.BackgroundAction;
import com.gallarel.ui.dnd.DragAndDropLock;
import com.gallarel.ui.dnd.GhostGlassPane;
import com.gallarel.ui.dnd.TravelBackToOrigin;
import com.gallarel.util.CanvasObjectFlavors;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileImageTracker;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;
import com.gallarel.util.UsableFileFilter;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.imageio.IIOException;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.Logger;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.painter.RectanglePainter;

/**
 * Implements a JList that holds background objects.
 */
public class BackgroundList extends JList
{
   static Logger logger = Logger.getLogger(BackgroundList.class);
   private BackgroundGallery backgroundPanel;
   private UsableFileFilter filter;
   /**
    * Title given to the gallery panel. It starts as the panel's own title, and each new
    * UpdateThumbnailWorker replaces it with the scanned folder's name.
    */
   private String titlePrefix;
   private BackgroundListModel model;
   /**
    * Drag origin in glass-pane coordinates, recorded when a drag starts. A failed drop animates
    * the ghost image back to this point.
    */
   private Point dragStartPoint = null;
   private JXPanel msgPanel;
   private JLabel msgLabel;
   /**
    * The thumbnail worker now running, or null. It is replaced under workerLock, and the worker
    * clears it when its run ends.
    */
   private UpdateThumbnailWorker worker;
   /**
    * Makes the helper threads from handleImageDirChange take turns, so only one at a time cancels
    * the old worker and starts a new one.
    */
   private final Object workerLock = new Object();

   /**
    * Appearance of the empty-list message. injectResources fills these from resource keys before
    * the constructor reads them.
    */
   @InjectedResource(key="BackgroundList.noBkgndMessageInsets")
   private Insets msgInsets;
   @InjectedResource(key="BackgroundList.noBkgndMessageRoundness")
   private int msgRoundness;
   @InjectedResource(key="BackgroundList.noBkgndMessageBackground")
   private Color msgBackground;
   @InjectedResource(key="BackgroundList.noBkgndMessageBorderColorMac")
   private Color msgBorderColorMac;
   @InjectedResource(key="BackgroundList.noBkgndMessageBorderColor")
   private Color msgBorderColor;
   @InjectedResource(key="BackgroundList.noBkgndMessageColor")
   private Color noBkgndMessageColor;
   @InjectedResource(key="BackgroundList.noBkgndMessageRounded")
   private boolean msgRounded;
   @InjectedResource(key="BackgroundList.noBkgndMessageBorderWidth")
   private float msgBorderWidth;
   
   /**
    * Builds a list with dragging, double-click adding and selection highlighting all turned on.
    */
   public BackgroundList(BackgroundGallery panel)
   {
      this(panel, true, true, true);
   }

   /**
    * panel may be null; then titlePrefix stays null and no title is ever set. Resources are
    * injected first because the message painter below reads the injected insets, colors and sizes.
    */
   public BackgroundList(BackgroundGallery panel, boolean dragEnabled, boolean mouseAddEnabled, boolean selectionEnabled)
   {
      injectResources();

      backgroundPanel = panel;
      if(backgroundPanel != null)
      {
         titlePrefix = backgroundPanel.getTitle();
      }

      model = new BackgroundListModel();
      this.setModel(model);
      this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      EmbellishmentListCellRenderer cellRenderer = new EmbellishmentListCellRenderer();
      cellRenderer.setSelectable(selectionEnabled);
      this.setCellRenderer(cellRenderer);
      // The renderer's output for an empty row serves as the prototype, so every cell gets one
      // fixed size without each entry being measured.
      this.setPrototypeCellValue(getCellRenderer().getListCellRendererComponent(this, null, 0, false, false));

      if(dragEnabled)
      {
         // The default drag source is shared by the whole application, so the source and motion
         // listeners added here receive every drag. They check DragAndDropLock and react only to
         // drags this list started.
         DragSource drag = DragSource.getDefaultDragSource();
         drag.createDefaultDragGestureRecognizer(this,
                                                 DnDConstants.ACTION_COPY,
                                                 new BackgroundDragGestureListener());
         drag.addDragSourceListener(new BackgroundDragSourceListener());
         drag.addDragSourceMotionListener(new BackgroundDragSourceMotionListener());
      }

      if(mouseAddEnabled)
      {
         this.addMouseListener(new BackgroundListMouseAdapter());
      }
      
      //Message shown while the list holds no backgrounds
      msgPanel = new JXPanel(new BorderLayout());
      // The border color depends on the platform: msgBorderColor on Windows, msgBorderColorMac
      // elsewhere.
      RectanglePainter<JXPanel> msgPainter =
         new RectanglePainter<JXPanel>(msgInsets.top, msgInsets.left,
               msgInsets.bottom, msgInsets.right, msgRoundness, msgRoundness,
               msgRounded, msgBackground, msgBorderWidth,
               Utility.isWindowsOS() ? msgBorderColor : msgBorderColorMac);
      msgPainter.setCacheable(true);
      msgPanel.setBackgroundPainter(msgPainter);
      msgPanel.setOpaque(false);
      msgLabel = new JLabel(Res.get("BackgroundGallery.msg.nobackgrounds"));
      msgLabel.setFont(Font.decode("SansSerif-BOLD-14"));
      msgLabel.setForeground(noBkgndMessageColor);
      msgLabel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));

      msgPanel.add(msgLabel, BorderLayout.CENTER);
      // The panel is placed by hand at its label's preferred size. paintComponent later recenters
      // its x.
      msgPanel.setBounds(2, 0, msgLabel.getPreferredSize().width, msgLabel.getPreferredSize().height);
      add(msgPanel);
      msgPanel.setVisible(false);
   }
   
   private void injectResources()
   {
      ResourceInjector.get().inject(this);
   }

   public void setFilter(UsableFileFilter pFilter)
   {
      filter = pFilter;
   }

   /**
    * Restores the gallery title to titlePrefix, which after a scan holds the last scanned folder's
    * name rather than the original title.
    */
   public void clearList()
   {
      model.clear();
      if(backgroundPanel != null)
         backgroundPanel.setTitle(titlePrefix);
   }
   
   @Override
   public void paintComponent(Graphics g)
   {
      // The message shows only when the model is empty and a project is open. Example: a list 300
      // wide and a panel 120 wide give x = (300 - 120) / 2 = 90, five pixels from the top.
      // Visibility is set before the list paints, so its children are drawn with the new state in
      // the same pass.
      if(model.size() <= 0 && Builder.mainDialog.getCommander().project != null)
      {
         msgPanel.setVisible(true);
         int x = (getWidth() - msgPanel.getWidth()) / 2;
         msgPanel.setLocation(x, 5);
      }
      else
         msgPanel.setVisible(false);
      super.paintComponent(g);
   }

   /**
    * The work runs on a new thread because stopping the old worker means joining it, which would
    * block the caller. A null imageFolder falls back to the backgrounds folder in Prefs. While the
    * list is hidden, any running worker is still stopped, but no new one starts.
    */
   public void handleImageDirChange(final String imageFolder)
   {
      Thread thread = new Thread()
      {
         public void run()
         {
          synchronized(workerLock)
          {
            UpdateThumbnailWorker oldWorker = worker;
            if(oldWorker != null && oldWorker.isAlive())
            {
               oldWorker.cancel();
               // cancel only sets a flag, so join waits until the worker's loops see it, and two
               // workers never fill the model at once. If this wait is interrupted, the new worker
               // is started anyway.
               try
               {
                  oldWorker.join();
               }
               catch(InterruptedException e)
               {}
            }

            if(isVisible())
            {
               if(imageFolder == null)
                  worker = new UpdateThumbnailWorker(Prefs.getInstance().backgroundsDir);
               else
                  worker = new UpdateThumbnailWorker(imageFolder);
               worker.start();

               // Building the worker has just set titlePrefix to the folder's name, so that name
               // is the title shown.
               if(backgroundPanel != null)
                  backgroundPanel.setTitle(titlePrefix);
            }
          }
         }
      };
      thread.start();
   }

   /**
    * Returns a thumbnail that fits 124 by 124 for the image at path, using a cached copy stored
    * beside it as path plus ".thumb". If no copy exists, the thumbnail is built from the source
    * and saved for next time; otherwise the cached file is loaded and rescaled. On failure it
    * reports the error and returns null. Unreadable formats, bad data and other throwables each
    * get a message naming the file, while other I/O errors are reported without one.
    */
   public ImageIcon getScaledImage(String path)
   {
      ImageIcon imgIcon = null;
      try
      {
         File thumb = new File(path + ".thumb");
         if(!thumb.exists())
         {
            BufferedImage img = ImageToolKit.getThumbnail(path, 124, 124);
            if(img != null)
               imgIcon = new ImageIcon(img);

            try
            {
               // A save failure is only logged, so the newly built thumbnail is still returned.
               ImageToolKit.saveThumbnail(thumb.getAbsolutePath(), img);
            }
            catch(IOException ioex)
            {
               ErrorHandler.logError(ioex);
            }
         }
         else
         {
            BufferedImage bi = ImageToolKit.loadImage(thumb.toURI().toURL());
            BufferedImage image = ImageToolKit.scaleImage(bi, 124, 124, true);
            imgIcon = new ImageIcon(image);
            image.flush();
            image = null;
         }
      }
      catch(IIOException ex)
      {
         ErrorHandler.handleError(ex, Utility.buildString(Res.get("dialog.Embell.UnsupportedErr"), FileUtils.getFileNameFromPath(path)), this);
      }
      catch(IOException ex)
      {
         ErrorHandler.handleError(ex);
      }
      catch(NullPointerException ex)
      {
         ErrorHandler.handleError(ex, Utility.buildString(Res.get("dialog.Embell.BadImageErr"), FileUtils.getFileNameFromPath(path)), this);
      }
      catch (Throwable t)
      {
         ErrorHandler.handleError(t, Utility.buildString(Res.get("dialog.Embell.CantLoadErr"), FileUtils.getFileNameFromPath(path)), this);
      }
      return imgIcon;
   }

   /**
    * Warns that the chosen entry is marked bad. The drag gesture calls it directly; the
    * double-click worker calls it through invokeLater because it runs off the event thread.
    */
   private void showUnsupportedMessage()
   {
      JOptionPane.showMessageDialog(
            Builder.mainDialog.getFrame(), "The selection is not a supported background type.", "Background Type Not Supported",
            JOptionPane.WARNING_MESSAGE);
   }
   
   /**
    * Resizes the panel to fit the new text. Removing the painter leaves the message with no
    * rounded background or border.
    */
   public void setNoBackgroundMessage(String msg)
   {
      msgLabel.setText(msg);
      msgPanel.setBounds(2, 5, msgLabel.getPreferredSize().width, msgLabel.getPreferredSize().height);
      msgPanel.setBackgroundPainter(null);
   }

   /**
    * getElementAt returns null past the end instead of throwing. The thumbnail loop then skips a
    * row that vanished after it read the size. contentsChanged lets the worker repaint one row
    * once that row's thumbnail is set.
    */
   private class BackgroundListModel extends DefaultListModel
   {
      public Object getElementAt(int index)
      {
         if(index >= getSize())
         {
            return null;
         }
         return super.getElementAt(index);
      }

      public void contentsChanged(int row)
      {
         fireContentsChanged(this, row, row);
      }
   }

   private class BackgroundDragGestureListener implements DragGestureListener
   {
      /**
       * A bad entry shows a warning and starts no drag. If another drag already holds
       * DragAndDropLock, the started marker is cleared and this gesture ends. Otherwise the lock
       * is taken and this list is recorded as the drag's owner before the drag starts; the source
       * listeners test that owner.
       */
      public void dragGestureRecognized(DragGestureEvent dge)
      {
         FileImageTracker data = (FileImageTracker)BackgroundList.this.getSelectedValue();
         if(data != null)
         {
            if(data.isBad())
            {
               showUnsupportedMessage();
            }
            else
            {

               if(DragAndDropLock.isLocked())
               {
                  DragAndDropLock.setDragAndDropStarted(false);
                  return;
               }

               DragAndDropLock.setLocked(true);
               DragAndDropLock.setDragAndDropStarted(BackgroundList.this);
               dge.startDrag(Cursor.getDefaultCursor(),
                             new BackgroundTransferable(data, backgroundPanel.isAddAsPhoto()));

               // Each drag puts a new GhostGlassPane on the frame. The source listeners later
               // fetch it from the root pane and cast it back.
               GhostGlassPane glassPane = new GhostGlassPane();
               ((JFrame)SwingUtilities.windowForComponent(BackgroundList.this)).setGlassPane(
                  glassPane);

               glassPane.setVisible(true);
               // save point
               dragStartPoint = (Point)dge.getDragOrigin().clone();
               // need to convert to glasspane
               Point p = dragStartPoint;
               // The same Point object is converted in place, from list coordinates through the
               // screen to the glass pane, so dragStartPoint ends in glass-pane coordinates.
               SwingUtilities.convertPointToScreen(p, BackgroundList.this);
               SwingUtilities.convertPointFromScreen(p, glassPane);
               dragStartPoint = p;// keep a reference
               glassPane.setPoint(p);

               BufferedImage img = null;
               ImageIcon thumbnail = data.getImage();
               if(thumbnail != null)
                  img = (BufferedImage)thumbnail.getImage();
               // Without a thumbnail image the drag still goes on, but no ghost image is shown.
               if(img == null)
                  return;

               glassPane.setImage(img, img.getWidth());
               glassPane.setVisible(true);
               glassPane.repaint();
            }
         }
      }
   }
   
   /**
    * Value handed to the drop target: the background file and the gallery's add-as-photo setting,
    * captured when the drag began.
    */
   public class BackgroundTransferData
   {
      private File file;
      private boolean addAsPhoto;
      
      public BackgroundTransferData(File pFile, boolean pAddAsPhoto)
      {
         file = pFile;
         addAsPhoto = pAddAsPhoto;
      }
      
      public File getFile()
      {
         return file;
      }
      
      public boolean isAddAsPhoto()
      {
         return addAsPhoto;
      }
   }

   /**
    * Offers only CanvasObjectFlavors.backgroundFlavor. Each getTransferData call builds a new
    * BackgroundTransferData from the tracker's path.
    */
   private class BackgroundTransferable implements Transferable
   {
      private FileImageTracker backgroundTracker;
      private boolean addAsPhoto;

      BackgroundTransferable(FileImageTracker tracker, boolean pAddAsPhoto)
      {
         backgroundTracker = tracker;
         addAsPhoto = pAddAsPhoto;
      }

      public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
      {
         if(!isDataFlavorSupported(flavor))
            throw new UnsupportedFlavorException(flavor);
         return new BackgroundTransferData(new File(backgroundTracker.getPath()), addAsPhoto);
      }

      public DataFlavor[] getTransferDataFlavors()
      {
         return new DataFlavor[] { CanvasObjectFlavors.backgroundFlavor };
      }

      public boolean isDataFlavorSupported(DataFlavor flavor)
      {
         if(CanvasObjectFlavors.backgroundFlavor.equals(flavor))
         {
            return true;
         }
         return false;
      }
   }

   private class BackgroundDragSourceListener implements DragSourceListener
   {
      /**
       * Only the list that started the drag handles its end, and it clears the started marker at
       * once. After a failed drop, a 16 ms Swing timer drives TravelBackToOrigin, which moves the
       * ghost from the drop point back to dragStartPoint. After a successful drop, the ghost is
       * cleared and hidden here and the lock is released.
       */
      public void dragDropEnd(DragSourceDropEvent dsde)
      {
         if(!DragAndDropLock.isDragAndDropStarted(BackgroundList.this))
            return;
         DragAndDropLock.setDragAndDropStarted(null);
         GhostGlassPane glassPane = (GhostGlassPane)SwingUtilities.getRootPane(
               BackgroundList.this).getGlassPane();
         Point p = (Point)dsde.getLocation().clone();
         SwingUtilities.convertPointFromScreen(p, glassPane);
         if(!dsde.getDropSuccess())
         {
            Timer backTimer = new Timer(16, new TravelBackToOrigin(
                  glassPane, p, dragStartPoint));
            backTimer.start();
         }
         else
         {
            // remove the Glassimage from here
            glassPane.setPoint(p);
            glassPane.repaint(glassPane.getRepaintRect());
            glassPane.setImage(null);
            glassPane.setVisible(false);
            DragAndDropLock.setLocked(false);
         }
      }

      /**
       * No other drag-source event needs handling; the motion listener moves the ghost image.
       */
      public void dragEnter(DragSourceDragEvent dsde)
      {
      }

      public void dragExit(DragSourceEvent dse)
      {
      }

      public void dragOver(DragSourceDragEvent dsde)
      {
      }

      public void dropActionChanged(DragSourceDragEvent dsde)
      {
      }
   }

   private class BackgroundDragSourceMotionListener implements DragSourceMotionListener
   {
      /**
       * Moves the ghost image to the pointer, converted from screen to glass-pane coordinates, and
       * repaints only the pane's repaint rectangle rather than the whole pane.
       */
      public void dragMouseMoved(DragSourceDragEvent dsde)
      {
         if(!DragAndDropLock.isDragAndDropStarted(BackgroundList.this))
            return;
         GhostGlassPane glassPane = (GhostGlassPane)SwingUtilities.getRootPane(
               BackgroundList.this).getGlassPane();
         Point p = (Point)dsde.getLocation().clone();
         SwingUtilities.convertPointFromScreen(p, glassPane);
         glassPane.setPoint(p);
         glassPane.repaint(glassPane.getRepaintRect());
      }
   }

   private class BackgroundListMouseAdapter extends MouseAdapter
   {
      public void mouseClicked(final MouseEvent me)
      {
         // Only double clicks act.
         if(me.getClickCount() == 2)
         {
            final Point pt = me.getPoint();
            // locationToIndex returns -1 for an empty list. A click below the last row picks
            // the nearest row, which is the last one. The entry is read here, on the event thread.
            int idx = locationToIndex(pt);
            if(idx < 0)
               return;
            final FileImageTracker fit = (FileImageTracker)BackgroundList.this.model.get(idx);
            // The action runs in a SwingWorkerVariant away from the event thread; doUIUpdateLogic
            // has nothing left to do.
            SwingWorkerVariant worker = new SwingWorkerVariant(Builder.mainDialog.getFrame())
            {
               protected void doNonUILogic() throws RuntimeException
               {

                  // A bad entry gets the unsupported warning. With add-as-photo on and the
                  // AddBkgndAsShape feature enabled, a shape menu opens at the click point;
                  // otherwise BackgroundAction applies the file directly.
                  if(!fit.isBad())
                  {
                     if(backgroundPanel.isAddAsPhoto() && FeatureMap.getInstance().get("AddBkgndAsShape"))
                     {
                        showShapeFillOption(fit.getPath(), pt);
                     }
                     else
                     {
                        BackgroundAction bkgndAction = (BackgroundAction)ActionFactory.getAction(BackgroundAction.class);
                        bkgndAction.setBackground(fit.getPath(), backgroundPanel.isAddAsPhoto(), null);
                     }
                  }
                  else
                     SwingUtilities.invokeLater(new Runnable() { public void run() { showUnsupportedMessage(); } });
               }

               protected void doUIUpdateLogic() throws RuntimeException
               {
               }
            };
            worker.start();
         }
      }
   }

   /**
    * Opens AddShapeAction's shape entries as a popup at the clicked point. Choosing one creates
    * the shape named by the item's action command, fills it from fileName through ShapeEditor and
    * rerenders its parent on the canvas. If doNewShape returns null, the canvas is left unchanged.
    */
   private void showShapeFillOption(final String fileName, Point pt)
   {
      final AddShapeAction shapeAction = (AddShapeAction)ActionFactory.getAction(AddShapeAction.class);
      JPopupMenu popupMenu = new JPopupMenu();
      ActionListener listener = new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            PageObject obj = shapeAction.doNewShape(new String[]{e.getActionCommand()});
            if(obj != null)
            {
               ShapeEditor.INSTANCE.fillShapeFile(fileName);
               Builder.mainDialog.getCanvas().render(obj.getParentComponent());
            }
         }
      };
      
      shapeAction.addPopupMenuShapes(popupMenu, listener);
      popupMenu.show(this, pt.x, pt.y);
   }
   
   private class UpdateThumbnailWorker extends Thread
   {
      private volatile boolean exit;
      private String[] files;
      private File folder;

      /**
       * If pFolder names a file, its parent folder is scanned. The listing is taken here on the
       * constructing thread, and files is null when the folder can't be listed; run then only
       * clears worker. This also sets the outer titlePrefix to the folder's name.
       */
      public UpdateThumbnailWorker(String pFolder)
      {
         folder = new File(pFolder);

         if(!folder.isDirectory())
            folder = folder.getParentFile();

         files = folder.list();
         exit = false;
         titlePrefix = folder.getName();
      }

      /**
       * Clears the model on the event thread, filters names into found off it, and adds them back
       * on the event thread. It then scrolls to the top and loads each row's thumbnail. exit is
       * checked before each file and each row, so cancel stops the work at the next entry.
       */
      public void run()
      {
         if(files != null)
         {
            int h;
            int y = 0;

            Utility.runOnEdt(new Runnable()
            {
               public void run()
               {
                  model.clear();
               }
            });
            final List<FileImageTracker> found = new ArrayList<FileImageTracker>();

            if(logger.isDebugEnabled())
               logger.debug("number of files in folder " + files.length);

            for(int i = 0; i < files.length && !exit; i++)
            {

               String ext = FileUtils.getExtensionOnly(files[i].toLowerCase());

               Set<String> extensions = null;
               if(filter != null)
               {
                  extensions = filter.getExtensions();
               }
   
               // Names with an empty extension and names starting with a dot are skipped. With a
               // filter set, only names whose lowercased extension is in its set are kept; with no
               // filter, every remaining name is kept.
               if((ext.length() > 0 && !files[i].startsWith(".")))
               {
                  File file = new File(folder, files[i]);
                  FileImageTracker fit = new FileImageTracker(file.getAbsolutePath());
                  if(extensions != null)
                  {
                     if(extensions.contains(ext))
                        found.add(fit);
                  }
                  else
                  {
                     found.add(fit);
                  }
               }
            }

            // All matches are added in one event-thread task rather than one task per file.
            Utility.runOnEdt(new Runnable()
            {
               public void run()
               {
                  for(FileImageTracker f : found)
                     model.addElement(f);
               }
            });

            final Container parent = getParent();
            if(parent instanceof JViewport)
            {
               Utility.runOnEdt(new Runnable()
               {
                  public void run()
                  {
                     ((JViewport)parent).setViewPosition(new Point(0, 0));
                  }
               });
            }

            if(!exit)
            {
               long startTime = System.currentTimeMillis();

               // The size is read once. A row that is missing by the time it is read comes back as
               // null and is skipped, as does any read that throws, which is only logged.
               h = model.getSize();
               for(y = 0; y < h && !exit; y++)
               {
                  Object o = null;

                  try
                  {
                     o = model.getElementAt(y);
                  }
                  catch(Throwable t)
                  {
                     ErrorHandler.logError(t);
                  }

                  if(o != null && o instanceof FileImageTracker)
                  {
                     FileImageTracker data = (FileImageTracker)o;
                     if(logger.isDebugEnabled())
                        logger.debug("Loading image: " + data.getPath());
                     try
                     {
                        // An entry without a thumbnail is marked bad, and each row is repainted
                        // after its load. An OutOfMemoryError on a large image marks only that
                        // entry bad, and the loop goes on.
                        data.setImage(getScaledImage(data.getPath()));
                        if(data.getImage() == null)
                           setBadImage(data, y);

                        rowChanged(y);
                     }
                     catch(OutOfMemoryError mem)
                     {
                        setBadImage(data, y);
                        ErrorHandler.handleError(mem, Res.get("dialog.Embell.TooBigErr"));
                     }
                  }
               }
               long endTime = System.currentTimeMillis();
               if(logger.isDebugEnabled())
               {
                  logger.debug("Thumbnail process took [" + (endTime - startTime) + "] ms total");
               }
            }
         }
         finished();
      }

      /**
       * Runs at the end of every run, cancelled or not, so worker is null once no scan is active.
       */
      public void finished()
      {
         worker = null;
      }

      /**
       * Only sets the volatile flag. run sees it at its next loop check, and handleImageDirChange
       * joins the thread to wait for that.
       */
      public void cancel()
      {
         exit = true;
      }

      /**
       * A bad entry is also deselected, so it is not drawn as the chosen item.
       */
      private void setBadImage(FileImageTracker data, int row)
      {
         data.setAsBad(true);
         data.setSelected(false);
         rowChanged(row);
      }

      /**
       * Posts the row's change to the event thread, because this worker runs off it.
       */
      private void rowChanged(final int row)
      {
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               model.contentsChanged(row);
            }
         });
      }
   }
}
