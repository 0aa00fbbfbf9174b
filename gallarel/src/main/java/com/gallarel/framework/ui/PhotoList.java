/*
 * Lists the image files of one folder as single-selection thumbnails, and draws a rounded notice
 * over the list when a project is open but the list is empty. handleImageDirChange starts a helper
 * thread that cancels and waits for any running UpdateThumbnailWorker, then starts a new one. The
 * worker scans the folder, fills the model through the event thread, and loads 128x128 thumbnails
 * row by row, repainting each row and updating the gallery's count. The worker and titlePrefix
 * fields are shared with these background threads. Dragging exports the selected file as a Java
 * file list while a GhostGlassPane follows the pointer; a double click passes the file to
 * AddImageAction.
 */
package com.gallarel.framework.ui;

import com.gallarel.framework.Builder;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.PhotoListCellRenderer;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddImageAction;
import com.gallarel.ui.dnd.DragAndDropLock;
import com.gallarel.ui.dnd.GhostGlassPane;
import com.gallarel.ui.dnd.TravelBackToOrigin;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.painter.RectanglePainter;

public class PhotoList extends JList
{
	/**
	 * The running loader; handleImageDirChange replaces it, and the worker sets it to null when
	 * its run ends.
	 */
	private UpdateThumbnailWorker worker;
	
	private PhotoListModel model;
	private FileFilter filter;
	private PhotoListCellRenderer cellRenderer;
	private PhotoGallery photoPanel;
	/**
	 * Gallery title; it starts as the gallery's own title and each new worker overwrites it with
	 * the scanned folder's name.
	 */
	private String titlePrefix;
	/**
	 * Drag origin, turned into glass-pane coordinates once a drag starts; the travel-back
	 * animation after a failed drop heads to it.
	 */
	private Point dragStartPoint = null;
	
	private JXPanel msgPanel;
	
	private JLabel msgLabel;

	/**
	 * The constructor reads these injected fields to build the notice painter, so they must be
	 * filled first.
	 */
	@InjectedResource(key="PhotoList.noPhotosMessageInsets")
	private Insets msgInsets;
	
	@InjectedResource(key="PhotoList.noPhotosMessageRoundness")
	private int msgRoundness;
	
	@InjectedResource(key="PhotoList.noPhotosMessageBackground")
	private Color msgBackground;
	
	@InjectedResource(key="PhotoList.noPhotosMessageBorderColorMac")
	private Color msgBorderColorMac;
	
	@InjectedResource(key="PhotoList.noPhotosMessageBorderColor")
	private Color msgBorderColor;
	
	@InjectedResource(key="PhotoList.noPhotosMessageColor")
	private Color noPhotosMessageColor;
	
	@InjectedResource(key="PhotoList.noPhotosMessageRounded")
	private boolean msgRounded;
	
	@InjectedResource(key="PhotoList.noPhotosMessageBorderWidth")
	private float msgBorderWidth;
	
	static Logger logger = Logger.getLogger(PhotoList.class);
	
	public PhotoList(PhotoGallery panel)
	{
		this(panel, true, true, true);
	}
	
	public PhotoList(PhotoGallery panel, boolean dragEnabled, boolean mouseAddEnabled, boolean selectionEnabled)
	{
		// Must run before the painter below reads msgInsets and the colors, or msgInsets would
		// still be null there.
		ResourceInjector.get().inject(true, new Object[]{this});

		photoPanel = panel;
		
		if(photoPanel != null)
		{
			titlePrefix = photoPanel.getTitle();
		}
		model = new PhotoListModel();
		setModel(model);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		// The worker casts any filter to UsableFileFilter to read its extension set, so this
		// default and any replacement must be of that type or null.
		filter = new UsableFileFilter(Utility.toArray("jpeg,jpg,gif,tif,tiff,pct,pict,pic,bmp,png,jp2,qtif,qti,dib,jpe,pntg,pnt,mac,tga,targa"));
		
		cellRenderer = new PhotoListCellRenderer();
		cellRenderer.setSelectable(selectionEnabled);
		setCellRenderer(cellRenderer);
		// A prototype value lets JList size every cell from one renderer component, drawn here for
		// a null value, instead of measuring each row.
		setPrototypeCellValue(getCellRenderer().getListCellRendererComponent(this,
				null,
						0,
						false,
						false));
		if(dragEnabled)
		{
			DragSource drag = DragSource.getDefaultDragSource();
			drag.createDefaultDragGestureRecognizer(this,
			                                        DnDConstants.ACTION_COPY,
			                                        new PhotoDragGestureListener());
			// These listeners join the shared default DragSource, so they also hear drags from
			// other components; both first check DragAndDropLock.isDragAndDropStarted(this) to
			// skip those.
			drag.addDragSourceListener(new PhotoDragSourceListener());
			drag.addDragSourceMotionListener(new PhotoDragSourceMotionListener());
		}
		
		if(mouseAddEnabled)
			addMouseListener(new PhotoListMouseAdapter());
		
		msgPanel = new JXPanel(new BorderLayout());
		// The border color depends on the OS: msgBorderColor on Windows, msgBorderColorMac
		// elsewhere.
		RectanglePainter<JXPanel> msgPainter = new RectanglePainter(msgInsets.top, msgInsets.left, msgInsets.bottom, msgInsets.right, msgRoundness, msgRoundness, msgRounded, msgBackground, msgBorderWidth, Utility.isWindowsOS() ? msgBorderColor : msgBorderColorMac);
		msgPainter.setCacheable(true);
		msgPanel.setBackgroundPainter(msgPainter);
		msgPanel.setOpaque(false);
		
		msgLabel = new JLabel(Res.get("PhotoGallery.msg.nophotos"));
		msgLabel.setFont(Font.decode("SansSerif-BOLD-14"));
		msgLabel.setForeground(noPhotosMessageColor);
		msgLabel.setBorder(BorderFactory.createEmptyBorder(2,4,2,4));
		msgPanel.add(msgLabel, BorderLayout.CENTER);
		// Only the size counts here; paintComponent moves the panel each time it is shown.
		msgPanel.setBounds(2,0,msgLabel.getPreferredSize().width,msgLabel.getPreferredSize().height);
		add(msgPanel);
		msgPanel.setVisible(false);
	}
	
	/**
	 * Replaces the notice text, resizes the panel to the new text and removes its rounded
	 * background painter.
	 */
	public void setNoPhotosMessage(String msg)
	{
		msgLabel.setText(msg);
		msgPanel.setBounds(2,5,msgLabel.getPreferredSize().width,msgLabel.getPreferredSize().height);
		msgPanel.setBackgroundPainter(null);
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
		// Visibility is decided on every paint: the notice hides while the list has entries or no
		// project is open. Otherwise it is centered, for example a 300 px list and 120 px panel
		// give x = 90, 5 px from the top.
		if(model.size() > 0 || Builder.mainDialog.getCommander().project == null)
		{
			msgPanel.setVisible(false);
		}
		else
		{
			msgPanel.setVisible(true);
			int x = (getWidth() - msgPanel.getWidth())/2;
			msgPanel.setLocation(x, 5);
		}
		super.paintComponent(g);
	}

	/**
	 * The cancel and join run on a separate thread so the caller is not blocked while the old
	 * worker stops. A null folder falls back to the preferred image directory. If the list is
	 * hidden, the old worker is still stopped but no new one starts.
	 */
	public void handleImageDirChange(final String folder)
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				UpdateThumbnailWorker previous = worker;
				if ((previous != null) && previous.isAlive())
				{
					// cancel only sets a flag, so join waits until the worker checks it at its
					// next loop step; a thumbnail load already under way finishes first.
					previous.cancel();
					try
					{
						previous.join();
					}
					catch(InterruptedException e)
					{}
				}
	
				if (isVisible())
				{
					if(folder == null)
					{
						worker = new UpdateThumbnailWorker(Prefs.getInstance().imageDir);
					}
					else
					{
						worker = new UpdateThumbnailWorker(folder);
					}
					worker.start();
	
					if(photoPanel != null)
					{
						// The new worker's constructor has already set titlePrefix to its folder's
						// name.
						photoPanel.setTitle(titlePrefix);
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * A null filter lets every file with an extension through; a non-null one must be a
	 * UsableFileFilter.
	 */
	public void setFilter(FileFilter pFilter)
	{
		filter = pFilter;
	}

	public void clearList()
	{
		model.clear();
		if(photoPanel != null)
		{
			photoPanel.setTitle(titlePrefix);
		}
	}

	private void showUnsupportedMessage()
	{
		JOptionPane.showMessageDialog(Builder.mainDialog.getFrame(),
									  "The selected image is not a supported image type.",
									  "Image Type Not Supported",
									  JOptionPane.WARNING_MESSAGE);
	}
	// Inner Class Definitions ---------------------------------------------
	
	private class PhotoListModel extends DefaultListModel
	{
		/**
		 * An index at or past the size yields null instead of throwing, and the thumbnail loop
		 * skips null rows.
		 */
		public Object getElementAt(int index)
		{
			if(index >= getSize())
			{
				return null;
			}
			else
			{
				return super.getElementAt(index);
			}
		}
		/**
		 * Exposes the protected fireContentsChanged for one row, so the worker can repaint a row
		 * once its thumbnail or bad flag changes.
		 */
		public void contentsChanged(int row)
		{
			fireContentsChanged(this, row, row);
		}
	}

	private class UpdateThumbnailWorker extends Thread
	{
		private volatile boolean exit;
		private String[] files;
		private File folder;
		/**
		 * A path that is not a directory is replaced by its parent before validation. The listing
		 * is taken here, on the helper thread, and may be null, in which case run only calls
		 * finished.
		 */
		public UpdateThumbnailWorker(String pFolder)
		{
			folder = new File(pFolder);
			if(!folder.isDirectory())
			{
				folder = folder.getParentFile();
			}
			folder = FileUtils.validateImageDir(folder);
			files  = folder.list();
			this.exit   = false;

			titlePrefix = folder.getName();
		}

		public void run()
		{
			if (files != null)
			{
				int h;
				int y = 0;
				Object o;
				// Model changes go through the event thread, while the folder scan below builds
				// found on this thread.
				Utility.runOnEdt(new Runnable()
				{
					public void run()
					{
						model.clear();
					}
				});
				final List<FileImageTracker> found = new ArrayList<FileImageTracker>();

				if(logger.isDebugEnabled()) logger.debug("number of files in folder " + files.length);
				for (int i = 0; (i < files.length) && !exit; i++)
				{
					// Names are lowercased first, so Photo.JPG is checked as photo.jpg against the
					// extension set.
					String ext = FileUtils.getExtensionOnly(files[i].toLowerCase());
					
					Set<String> extensions = null;
					if(filter != null)
					{
						UsableFileFilter uFilter = (UsableFileFilter)filter;
						extensions = uFilter.getExtensions();
					}
					// Names with an empty extension and names starting with a dot are skipped even
					// when no filter is set.
					if ((ext.length() > 0) && !files[i].startsWith("."))
					{
						File file = new File(folder,files[i]);
						FileImageTracker fit = new FileImageTracker(file.getAbsolutePath());
						if(extensions != null)
						{
							if(extensions.contains(ext))
							{
								found.add(fit);
							}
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
						for (FileImageTracker f : found)
						{
							model.addElement(f);
						}
					}
				});

				// Scrolls back to the top so the new folder starts at its first row.
				final Container parent = getParent();
				if (parent instanceof JViewport)
				{
					Utility.runOnEdt(new Runnable()
					{
						public void run()
						{
							((JViewport) parent).setViewPosition(new Point(0, 0));
						}
					});
				}

				if (!exit)
				{
					long startTime = System.currentTimeMillis();

					h = model.getSize();
					// Stops early once cancel sets exit, leaving the remaining rows without
					// thumbnails.
					for (y = 0; (y < h) && !exit; y++)
					{
						o = null;
						try
						{
							o = model.getElementAt(y);
						}
						catch(Throwable t)
						{
							ErrorHandler.logError(t);
						}

						if ((o != null) && (o instanceof FileImageTracker))
						{
							FileImageTracker data = (FileImageTracker) o;
							try
							{
								// A null thumbnail marks the entry bad and deselects it, but the
								// row is still repainted and counted. A thrown error goes to
								// setBadImage instead, which does not update the count.
								data.setImage(ImageToolKit.getThumbnail(data.getPath(), 128, 128,Builder.mainDialog.isCacheEnabled()));
								if(data.getImage() == null)
								{
									data.setAsBad(true);
									data.setSelected(false);
								}
								
								rowChanged(y);
								
								// The count is the number of rows handled so far; after row 0 it
								// reads 1.
								updateCount(y + 1);
							}
							catch(Throwable t)
							{
								setBadImage(data, y);
							}
						}
					}

					long endTime = System.currentTimeMillis();

					if(logger.isDebugEnabled()) logger.debug("Thumbnail process took [" + (endTime - startTime) + "] ms total");

				}

				// y stays 0 when the list is empty or the loop stopped before any row, so the
				// gallery gets a count of 0, which also repaints it.
				if (y == 0)
					updateCount(y);
			}
			finished();
		}

		private void updateCount(final int count)
		{
			// Posted with invokeLater, since this runs on the worker thread.
			SwingUtilities.invokeLater(
				new Runnable()
				{
					public void run()
					{
						if(photoPanel != null)
						{
							photoPanel.setCount(count);
							if(count == 0)
							{
								photoPanel.repaint();
							}
						}
					}
				}
			);

		}

		public void finished()
		{
			// Clears the shared field so a later handleImageDirChange finds nothing left to
			// cancel.
			worker = null;
		}

		public void cancel()
		{
			exit = true;
		}

		private void setBadImage(FileImageTracker data, int row)
		{
			data.setAsBad(true);
			data.setSelected(false);
			rowChanged(row);
		}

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


	private class PhotoDragGestureListener implements DragGestureListener
	{
		/**
		 * A bad entry shows the unsupported-type message and starts no drag. While DragAndDropLock
		 * is locked, the gesture only resets the started flag. Otherwise it takes the lock, marks
		 * this list as the drag source, starts the copy drag and installs a fresh GhostGlassPane
		 * on the window, which must be a JFrame.
		 */
		public void dragGestureRecognized(DragGestureEvent dge)
		{

			FileImageTracker data = (FileImageTracker)getSelectedValue();
			if (data != null)
			{
				if(data.isBad())
				{
					showUnsupportedMessage();
					return;
				}

				if (DragAndDropLock.isLocked())
				{
					DragAndDropLock.setDragAndDropStarted(false);
					return;
				}
				dragStartPoint = (Point) dge.getDragOrigin().clone();
				DragAndDropLock.setLocked(true);
				DragAndDropLock.setDragAndDropStarted(PhotoList.this);

				dge.startDrag(Cursor.getDefaultCursor(), new PhotoTransferable(data));
				GhostGlassPane glassPane = new GhostGlassPane();
				JFrame f = (JFrame) SwingUtilities.windowForComponent(PhotoList.this);
				f.setGlassPane(glassPane);
				glassPane.setVisible(true);
				// p is the same object as dragStartPoint, so the two conversions change it in
				// place from list coordinates to screen and then to glass-pane coordinates.
				Point p = dragStartPoint;
				SwingUtilities.convertPointToScreen(p, PhotoList.this);
				SwingUtilities.convertPointFromScreen(p, glassPane);
				dragStartPoint = p;
				glassPane.setPoint(p);
				BufferedImage img = null;
				ImageIcon thumbnail = data.getImage();
				if(thumbnail != null)
					img = (BufferedImage)thumbnail.getImage();
				// With no thumbnail image the glass pane stays visible but empty.
				if(img == null)
					return;
				glassPane.setImage(img, img.getWidth());
				glassPane.setVisible(true);
				glassPane.repaint();
			}
		}
	}

	private class PhotoTransferable implements Transferable
	{

		FileImageTracker photo;

		PhotoTransferable(FileImageTracker pPhoto)
		{
			photo = pPhoto;
		}

		/**
		 * Returns a one-element List of File for the entry's path; any flavor other than the Java
		 * file list flavor is refused.
		 */
		public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException
		{
			if (isDataFlavorSupported(flavor) == false)
			{
				throw new UnsupportedFlavorException(flavor);
			}

			List<File> fileList = new ArrayList<File>();
			fileList.add(new File(photo.getPath()));
			return fileList;
		}

		public DataFlavor[] getTransferDataFlavors()
		{
			return new DataFlavor[]{ DataFlavor.javaFileListFlavor };
		}

		public boolean isDataFlavorSupported(DataFlavor flavor)
		{
			return DataFlavor.javaFileListFlavor.equals(flavor);
		}
	}

	private class PhotoDragSourceListener implements DragSourceListener
	{
		/**
		 * Drags started elsewhere are ignored. A failed drop starts a 16 ms Timer that runs
		 * TravelBackToOrigin from the drop point to dragStartPoint, and the lock is not released
		 * on this path. A successful drop clears and hides the ghost and releases the lock.
		 */
		public void dragDropEnd(DragSourceDropEvent dsde)
		{
			if (!DragAndDropLock.isDragAndDropStarted(PhotoList.this))
			{
				return;
			}
			DragAndDropLock.setDragAndDropStarted(null);
			GhostGlassPane glassPane = (GhostGlassPane) SwingUtilities.getRootPane(PhotoList.this).getGlassPane();
			Point p = (Point) dsde.getLocation().clone();
			SwingUtilities.convertPointFromScreen(p, glassPane);
			if (!dsde.getDropSuccess())
			{
				Timer backTimer = new Timer(16, new TravelBackToOrigin(glassPane, p, dragStartPoint));
				backTimer.start();
			}
			else
			{
				glassPane.setPoint(p);
				glassPane.repaint(glassPane.getRepaintRect());
				glassPane.setImage(null);
				glassPane.setVisible(false);
				DragAndDropLock.setLocked(false);
			}
		}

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
	private class PhotoDragSourceMotionListener implements DragSourceMotionListener
	{
		/**
		 * Moves the ghost image to the pointer, converted from screen to glass-pane coordinates,
		 * and repaints only its repaint rectangle.
		 */
		public void dragMouseMoved(DragSourceDragEvent dsde)
		{
			if (!DragAndDropLock.isDragAndDropStarted(PhotoList.this))
			{
				return;
			}
			GhostGlassPane glassPane = (GhostGlassPane) SwingUtilities.getRootPane(PhotoList.this).getGlassPane();
			Point p = (Point) dsde.getLocation().clone();
			SwingUtilities.convertPointFromScreen(p, glassPane);
			glassPane.setPoint(p);
			glassPane.repaint(glassPane.getRepaintRect());
		}
	}
	private class PhotoListMouseAdapter extends MouseAdapter
	{
		public void mouseClicked(final MouseEvent me)
		{
			if (me.getClickCount() == 2)
			{
				Point pt = me.getPoint();
				int idx = locationToIndex(pt);
				// no cell under the click, e.g. on an empty list
				if(idx < 0)
				{
					return;
				}
				// locationToIndex returns the nearest cell, so a click below the last row
				// acts on the last entry. The entry is read here, on the event thread.
				final FileImageTracker fit = (FileImageTracker)model.get(idx);
				new 
					SwingWorkerVariant(Builder.mainDialog.getFrame())
				{
					@Override
					protected void doNonUILogic() throws RuntimeException
					{
						// A bad entry is not added; the warning is posted back to the event thread
						// with invokeLater.
						if(!fit.isBad())
						{
							AddImageAction imageAction = (AddImageAction)ActionFactory.getAction(AddImageAction.class);
							imageAction.addImageObject(null, fit.getPath());
						}
						else
						{
							SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
								{
									showUnsupportedMessage();
								}
							});
						}
					}

					@Override
					protected void doUIUpdateLogic() throws RuntimeException
					{
						
					}
				}.start();
			}
		}
	}
}
