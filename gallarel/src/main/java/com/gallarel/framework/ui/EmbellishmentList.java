/*
 * Shows the image files of one folder as a single-selection list of thumbnails and lets the user
 * place one on the canvas by dragging it or double-clicking it. A directory change cancels any
 * running UpdateThumbnailWorker, then starts a new one on a background thread. That worker fills
 * the model on the event thread and then loads each thumbnail in row order, refreshing rows as
 * they finish. Drags share the DragAndDropLock and GhostGlassPane with other sources: the gesture
 * listener takes the lock and installs the ghost, and the source listeners move it and clear it.
 * When a project is open and the list is empty, a centered message panel is shown instead.
 */
package com.gallarel.framework.ui;

import com.gallarel.framework.Builder;
import com.gallarel.renderer.EmbellishmentListCellRenderer;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddEmbellishmentAction;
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
import java.awt.Dimension;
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
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.Logger;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.painter.RectanglePainter;

public class EmbellishmentList extends JList
{
	/**
	 * At most one scan runs at a time: it is replaced only inside a workerLock block, and the
	 * worker clears the field itself when it ends.
	 */
	private UpdateThumbnailWorker worker;
	private final Object workerLock = new Object();
	private EmbellishmentGallery embellishPanel;
	private EmbellishmentListModel model;
	private UsableFileFilter filter;
	private String titlePrefix;
	private Point dragStartPoint = null;
	private JXPanel  msgPanel;
	private JLabel msgLabel;
	protected Dimension cellDimension;
	/**
	 * Upper bounds for thumbnails read back from a cached file; newly built thumbnails use
	 * cellDimension instead.
	 */
	private int scaledThumbnailWidth, scaledThumbnailHeight;

	@InjectedResource(key="EmbellishmentList.noEmbMessageInsets")   private  Insets msgInsets;
	@InjectedResource(key="EmbellishmentList.noEmbMessageRoundness")  private int msgRoundness;
	@InjectedResource(key="EmbellishmentList.noEmbMessageBackground")  private Color msgBackground;
	@InjectedResource(key="EmbellishmentList.noEmbMessageBorderColorMac")  private Color msgBorderColorMac;
	@InjectedResource(key="EmbellishmentList.noEmbMessageBorderColor")  private Color msgBorderColor;
	@InjectedResource(key="EmbellishmentList.noEmbMessageColor")  private Color noPhotosMessageColor;
	@InjectedResource(key="EmbellishmentList.noEmbMessageRounded")  private boolean msgRounded;
	@InjectedResource(key="EmbellishmentList.noEmbMessageBorderWidth")  private float msgBorderWidth;


	static Logger logger = Logger.getLogger(EmbellishmentList.class);

	public EmbellishmentList(EmbellishmentGallery panel)
	{
		this(panel, true, true, true);
	}

	public EmbellishmentList(EmbellishmentGallery panel, boolean dragEnabled, boolean mouseAddEnabled, boolean selectionEnabled)
	{
		// Injection must come first, because the message painter below reads the injected insets,
		// colors and roundness.
		ResourceInjector.get().inject(true, this);

		embellishPanel = panel;
		if (embellishPanel != null)
		{
			titlePrefix = embellishPanel.getTitle();
		}
		model = new EmbellishmentListModel();
		setModel(model);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		EmbellishmentListCellRenderer cellRenderer = new EmbellishmentListCellRenderer();
		cellRenderer.setSelectable(selectionEnabled);
		setCellRenderer(cellRenderer);
		cellDimension = new Dimension(128, 128);

		// Fixes every cell's size from the renderer's component for a null value, so the list does
		// not measure each row separately.
		setPrototypeCellValue(
				getCellRenderer().getListCellRendererComponent(this, null, 0, false, false));
		if (dragEnabled)
		{

			// The default DragSource is shared by the whole application, so the listeners added
			// here also hear drags that start elsewhere; both check DragAndDropLock for that
			// reason.
			DragSource drag = DragSource.getDefaultDragSource();
			drag.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY, new EmbellishmentDragGestureListener());
			drag.addDragSourceListener(new EmbellishmentDragSourceListener());
			drag.addDragSourceMotionListener(new EmbellishmentDragSourceMotionListener());
		}

		if (mouseAddEnabled)
		{
			addMouseListener(new EmbellishmentListMouseAdapter());
		}

		msgPanel = new JXPanel(new BorderLayout());
		// The border color depends on the platform: msgBorderColor on Windows and
		// msgBorderColorMac elsewhere.
		RectanglePainter<?> msgPainter = new RectanglePainter(msgInsets.top, msgInsets.left, msgInsets.bottom, msgInsets.right,
				msgRoundness, msgRoundness, msgRounded,
				msgBackground, msgBorderWidth, Utility.isWindowsOS() ? msgBorderColor : msgBorderColorMac);
		msgPainter.setCacheable(true);
		msgPanel.setBackgroundPainter(msgPainter);
		msgPanel.setOpaque(false);

		msgLabel = new JLabel(Res.get("EmbellishmentGallery.msg.noembellishments"));

		msgLabel.setFont(Font.decode("SansSerif-BOLD-14"));
		msgLabel.setForeground(noPhotosMessageColor);
		msgLabel.setBorder(BorderFactory.createEmptyBorder(2, 4,2, 4));
		msgPanel.add(msgLabel, BorderLayout.CENTER);
		msgPanel.setBounds(2,0,msgLabel.getPreferredSize().width, msgLabel.getPreferredSize().height);
		add(msgPanel);
		msgPanel.setVisible(false);

		// Both values come from resource strings and must parse as integers, or construction fails
		// with NumberFormatException.
		scaledThumbnailWidth = Integer.parseInt(Res.get("EmbellishmentGallery.scaledThumbnailWidth"));
		scaledThumbnailHeight = Integer.parseInt(Res.get("EmbellishmentGallery.scaledThumbnailHeight"));
    }

	public void setFilter(UsableFileFilter pFilter)
	{
        filter = pFilter;
    }

	/**
	 * Empties the rows and puts the gallery title back to the current prefix, which is the last
	 * folder name a worker has scanned.
	 */
	public void clearList()
	{
		model.clear();
		if (embellishPanel != null)
			embellishPanel.setTitle(titlePrefix);
	}

	public void setCellDimension(Dimension pCellDimension)
	{
		cellDimension = pCellDimension;
	}

    private void showUnsupportedMessage()
    {
        JOptionPane.showMessageDialog(Builder.mainDialog.getFrame(),
                "The selection is not a supported " + Res.get("Common.embellishment") + " type.",
                Res.get("Common.Embellishment") + " Type Not Supported",
                JOptionPane.WARNING_MESSAGE);
    }

	/**
	 * Also drops the rounded background painter, so a custom message is shown as plain text five
	 * pixels from the top.
	 */
	public void setNoEmbellishmentsMessage(String msg)
	{
		msgLabel.setText(msg);
		msgPanel.setBounds(2, 5, msgLabel.getPreferredSize().width, msgLabel.getPreferredSize().height);
		msgPanel.setBackgroundPainter(null);
	}

	public void paintComponent(Graphics g)
	{
		// The message is shown only when the list is empty and a project is open. It is centered
		// horizontally; for example, a 300-pixel list and a 120-pixel panel give x = 90.
		if (model.size() <= 0 && Builder.mainDialog.getCommander().project != null)
		{
			msgPanel.setVisible(true);
			int x  =  (getWidth() - msgPanel.getWidth())/2;
			msgPanel.setLocation(x,5);

		}
		else
		{
			msgPanel.setVisible(false);
		}
		super.paintComponent(g);
	}

	public void handleImageDirChange(final String folder)
	{
		// Cancelling and joining the old worker can block, so it is done on a separate thread
		// rather than on the caller's thread.
		Thread thread = new Thread()
		{
			public void run()
			{
			  synchronized (workerLock)
			  {
				// The old scan is stopped and waited for before a new one starts, so two workers
				// never fill the model at the same time.
				UpdateThumbnailWorker oldWorker = worker;
				if (oldWorker != null && oldWorker.isAlive())
				{
					oldWorker.cancel();
					try
					{
						oldWorker.join();
					}
					catch(InterruptedException e)
					{
					}
				}
				// If the list is hidden, no scan starts, and the old one has already been stopped.
				if (isVisible())
				{
					if (folder == null)
					{
						// A null folder means the embellishments directory from the preferences.
						worker = new UpdateThumbnailWorker(Prefs.getInstance().embellishmentsDir);
					}
					else
					{
						worker = new UpdateThumbnailWorker(folder);
					}
					worker.start();
					if (embellishPanel != null)
						embellishPanel.setTitle(titlePrefix);

				}
			  }
			}
		};
		thread.start();
	}

	/**
	 * Returns a thumbnail icon for the image at path, or null when the image cannot be read; the
	 * worker then marks that row bad.
	 */
	public ImageIcon getScaledImage(String path)
	{
		ImageIcon imgIcon = null;
		try
		{
			// A sibling file named path plus ".thumb" caches the thumbnail between runs.
			File thumb = new File(path + ".thumb");

			if (!thumb.exists())
			{
				// On a cache miss, the thumbnail is built at cell size and then written to the
				// cache file; a failed write is only logged.
				BufferedImage img = ImageToolKit.getThumbnail(path, cellDimension.width, cellDimension.height);
				if (img != null)
				{
					imgIcon = new ImageIcon(img);
				}
				try
				{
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
				// A cached image is scaled down to fit the configured limits and never scaled up.
				// For example, with limits of 100 by 100, a 200 by 80 image gets w = 100 and h =
				// 80.
				int w = Math.min(bi.getWidth(), scaledThumbnailWidth);
				int h = Math.min(bi.getHeight(), scaledThumbnailHeight);
				BufferedImage image = ImageToolKit.scaleImage(bi, w, h, true);
				imgIcon = new ImageIcon(image);
				image.flush();
			}
		}
		catch (IIOException ex)
		{
			// Each failure has its own message: a reader error means an unsupported type, a null
			// pointer means a bad image, and any other error means the file could not be loaded.
			ErrorHandler.handleError(ex,
					Utility.buildString(Res.get("dialog.Embell.UnsupportedErr"), FileUtils.getFileNameFromPath(path)), this);
		}
		catch (IOException ex)
		{
			ErrorHandler.handleError(ex);
		}
		catch (NullPointerException ex)
		{
			ErrorHandler.handleError(ex,
					Utility.buildString(Res.get("dialog.Embell.BadImageErr"), FileUtils.getFileNameFromPath(path)), this);
		}
		catch (Throwable t)
		{
			ErrorHandler.handleError(t,
					Utility.buildString(Res.get("dialog.Embell.CantLoadErr"), FileUtils.getFileNameFromPath(path)), this);
		}
		return imgIcon;
	}

	/**
	 * Fires the per-row change event, which DefaultListModel keeps protected.
	 */
	private class EmbellishmentListModel extends DefaultListModel
	{
		/**
		 * Returns null for an index past the end, instead of throwing, when the worker reads a row
		 * after the list has shrunk.
		 */
		public Object getElementAt(int index)
		{
			if (index >= getSize())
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

	private class EmbellishmentDragGestureListener implements DragGestureListener
	{
		/**
		 * Starts a drag only for a good entry and only when no other drag holds DragAndDropLock;
		 * it then shows the entry's thumbnail as a ghost image on a new glass pane.
		 */
		public void dragGestureRecognized(DragGestureEvent dge)
		{
			FileImageTracker data = (FileImageTracker) getSelectedValue();
			if (data != null)
			{
				if (data.isBad())
				{
					showUnsupportedMessage();
					return;
				}

				// Another drag holds the lock, so this gesture is dropped and the started marker
				// is cleared.
				if (DragAndDropLock.isLocked())
				{
					DragAndDropLock.setDragAndDropStarted(false);
					return;
				}
				DragAndDropLock.setLocked(true);
				// Records this list as the source, so that only this list's source listeners react
				// to the drag's events.
				DragAndDropLock.setDragAndDropStarted(EmbellishmentList.this);

				dge.startDrag(Cursor.getDefaultCursor(), new EmbellishmentTransferable(data));

				GhostGlassPane glassPane = new GhostGlassPane();
				((JFrame) SwingUtilities.windowForComponent(EmbellishmentList.this)).setGlassPane(glassPane);
				glassPane.setVisible(true);

				// The origin is cloned, so the in-place conversions below do not change the
				// event's own point. The point is converted from list coordinates to screen
				// coordinates and then to glass-pane coordinates.
				dragStartPoint = (Point) dge.getDragOrigin().clone();
				Point p = dragStartPoint;
				SwingUtilities.convertPointToScreen(p, EmbellishmentList.this);
				SwingUtilities.convertPointFromScreen(p, glassPane);
				dragStartPoint = p;
				glassPane.setPoint(p);

				BufferedImage img = null;
				ImageIcon thumbnail = data.getImage();
				if (thumbnail != null)
				{
                    img = (BufferedImage) thumbnail.getImage();
                }
                // Without a usable thumbnail the ghost stays visible with no image set.
                if (img == null)
				{
					return;
				}

				glassPane.setImage(img, (img.getWidth()));
				glassPane.setVisible(true);
				glassPane.repaint();
			}
		}
	}

	/**
	 * Offers only the embellishment flavor, and hands the drop target a File for the tracker's
	 * path.
	 */
	private class EmbellishmentTransferable implements Transferable
	{
		private FileImageTracker embellishTracker;

		EmbellishmentTransferable(FileImageTracker tracker)
		{
			embellishTracker = tracker;
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
		{
			if (!isDataFlavorSupported(flavor))
			{
				throw new UnsupportedFlavorException(flavor);
			}

			return new File(embellishTracker.getPath());
		}

		public DataFlavor[] getTransferDataFlavors()
		{
			return new DataFlavor[]{CanvasObjectFlavors.embellishmentFlavor};
		}

		public boolean isDataFlavorSupported(DataFlavor flavor)
		{
			if (CanvasObjectFlavors.embellishmentFlavor.equals(flavor))
			{
				return true;
			}
			return false;
		}
	}

	private class EmbellishmentDragSourceListener implements DragSourceListener
	{
		/**
		 * Runs for every drag from the shared DragSource, so it returns at once unless this list
		 * started the drag.
		 */
		public void dragDropEnd(DragSourceDropEvent dsde)
		{
			if (!DragAndDropLock.isDragAndDropStarted(EmbellishmentList.this))
			{
				return;
			}

			DragAndDropLock.setDragAndDropStarted(null);
			GhostGlassPane glassPane = (GhostGlassPane) SwingUtilities.getRootPane(EmbellishmentList.this).getGlassPane();
			Point p = (Point) dsde.getLocation().clone();
			SwingUtilities.convertPointFromScreen(p, glassPane);

			// A failed drop animates the ghost back to dragStartPoint, with a Swing timer firing
			// every 16 ms. A successful drop hides the ghost at the drop point and releases the
			// lock.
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

	private class EmbellishmentDragSourceMotionListener implements DragSourceMotionListener
	{
		/**
		 * Moves the ghost to the cursor while this list's drag is in progress; the screen point is
		 * converted into glass-pane coordinates first.
		 */
		public void dragMouseMoved(DragSourceDragEvent dsde)
		{
			if (!DragAndDropLock.isDragAndDropStarted(EmbellishmentList.this))
			{
				return;
			}

			GhostGlassPane glassPane = (GhostGlassPane) SwingUtilities.getRootPane(EmbellishmentList.this).getGlassPane();
			Point p = (Point) dsde.getLocation().clone();
			SwingUtilities.convertPointFromScreen(p, glassPane);

			glassPane.setPoint(p);
			glassPane.repaint(glassPane.getRepaintRect());
		}
	}

	private class EmbellishmentListMouseAdapter extends MouseAdapter
	{
		public void mouseClicked(final MouseEvent me)
		{
			if (me.getClickCount() == 2)
			{
				// The entry is read here, on the event thread.
				Point pt = me.getPoint();
				int idx = locationToIndex(pt);
				// no item under the click (empty list)
				if (idx < 0)
				{
					return;
				}
				final FileImageTracker fit = (FileImageTracker) model.get(idx);
				// Adding the embellishment runs in a SwingWorkerVariant tied to the main frame, so
				// the click handler returns at once.
				SwingWorkerVariant worker = new SwingWorkerVariant(Builder.mainDialog.getFrame())
				{
					protected void doNonUILogic() throws RuntimeException
					{
						if (!fit.isBad())
						{
							AddEmbellishmentAction embellishAction = (AddEmbellishmentAction) ActionFactory.getAction(AddEmbellishmentAction.class);
							embellishAction.addEmbellishObject(new String[] {fit.getPath()}, 1, null);
						}
						else
						{
							// The warning dialog is posted to the event thread, because this
							// method runs through the worker.
							SwingUtilities.invokeLater(new Runnable() { public void run() { showUnsupportedMessage(); } });
						}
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
	 * Scans one folder, fills the model with matching files, and then loads their thumbnails one
	 * by one. It stops early at any check of the exit flag once cancel has been called.
	 */
	private class UpdateThumbnailWorker extends Thread
	{
		/**
		 * Volatile, so that a cancel from another thread is seen by the loops here.
		 */
		private volatile boolean exit;
		private String[] files;
		private File folder;

		public UpdateThumbnailWorker(String pFolder)
		{
			// A path that is not a directory is replaced by its parent. If listing fails, files
			// stays null and run only calls finished.
			folder = new File(pFolder);
			if (!folder.isDirectory())
			{
				folder = folder.getParentFile();
			}
			files = folder.list();
			exit = false;
			// Renames the gallery title prefix to the scanned folder's name as soon as the worker
			// is created.
			titlePrefix = folder.getName();
		}

		public void run()
		{
			if (files != null)
			{
				int y = 0;
				// Model changes go through the event thread: first clear, then add the found rows
				// in one batch.
				Utility.runOnEdt(new Runnable()
				{
					public void run()
					{
						model.clear();
					}
				});
				final List<FileImageTracker> found = new ArrayList<FileImageTracker>();

				if (logger.isDebugEnabled())
				{
					logger.debug("number of files in folder " + files.length);
				}

				for (int i = 0; i < files.length && !exit; i++)
				{

					String ext = FileUtils.getExtensionOnly(files[i].toLowerCase());
					Set<String> extensions = null;
					if (filter != null)
					{
						extensions = filter.getExtensions();
					}
					// A name is kept only if it has an extension and does not start with a dot;
					// with a filter set, the lowercase extension must also be in the filter's set.
					if (ext.length() > 0 && !files[i].startsWith("."))
					{
						File file = new File(folder, files[i]);
						FileImageTracker fit = new FileImageTracker(file.getAbsolutePath());
						if (extensions != null)
						{
							if (extensions.contains(ext))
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

				// The list is scrolled back to the top, so a new folder starts at its first row.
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
					// The row count is read once, so rows that disappear later come back as null
					// from the model and are skipped.
					int h = model.getSize();
					for (y = 0; y < h && !exit; y++)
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
						if (o != null && o instanceof FileImageTracker)
						{
							FileImageTracker data = (FileImageTracker) o;
							if (logger.isDebugEnabled())
							{
								logger.debug("Loading image: " + data.getPath());
							}
							try
							{
								data.setImage(getScaledImage(data.getPath()));
								// A null icon marks the row bad and unselected. A row is refreshed
								// whether its load succeeded or failed.
								if (data.getImage() == null)
								{
									data.setAsBad(true);
									data.setSelected(false);
								}
								rowChanged(y);
							}
							catch(OutOfMemoryError mem)
							{
								data.setAsBad(true);
								data.setSelected(false);
								rowChanged(y);
								// An image too large for memory marks only its own row bad, and
								// the loop goes on with the next row.
								ErrorHandler.handleError(mem,
										Res.get("dialog.Embell.TooBigErr"));
							}
						}
					}
					long endTime = System.currentTimeMillis();
					if (logger.isDebugEnabled())
					{
						logger.debug("Thumbnail process took [" + (endTime - startTime) + "] ms total");
					}
				}
			}
			finished();
		}

		public void finished()
		{
			// Clears the shared reference, so handleImageDirChange finds no worker left to cancel.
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
			// The change event is fired on the event thread, because this runs on the worker
			// thread.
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
