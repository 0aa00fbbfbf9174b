/*
 * A single-selection list of image files from one folder, shown as stamps. Thumbnails load on a
 * background worker thread and can be tinted with a chosen colour. The selected stamp can be
 * dragged with a ghost image drawn on the frame's glass pane, or double-clicked to add it.
 * handleImageDirChange starts a helper thread that, under workerLock, cancels and joins any
 * running UpdateThumbnailWorker and then starts a new one. That worker fills the model on the
 * event thread, then loads thumbnails row by row and fires a change for each row. The drag
 * listeners share dragStartPoint and the global DragAndDropLock state.
 */
package com.gallarel.framework.ui;

import com.gallarel.framework.Builder;
import com.gallarel.renderer.EmbellishmentListCellRenderer;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddStampAction;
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
import java.awt.Graphics2D;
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
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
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

public class StampList extends JList {

	/**
	 * Current thumbnail loader. It is replaced only while workerLock is held in
	 * handleImageDirChange, and the worker sets it back to null when its run ends.
	 */
	private UpdateThumbnailWorker worker;
	/**
	 * Keeps two folder changes from cancelling and starting workers at the same time; the cancel,
	 * join and start of a new worker happen as one step.
	 */
	private final Object workerLock = new Object();
	private StampGallery stampPanel;
	private StampListModel model;
	private UsableFileFilter filter;
	/**
	 * Starts as the panel title, then each worker's constructor overwrites it with the folder
	 * name; clearList and handleImageDirChange push it to the panel title.
	 */
	private String titlePrefix;
	/**
	 * Drag origin in glass pane coordinates, set when a drag starts and used as the target of the
	 * travel-back animation after a failed drop.
	 */
	private Point dragStartPoint = null; 

	private JXPanel msgPanel;
	private JLabel msgLabel;
	/**
	 * RGB value ORed into every non-white pixel by colorStampImage. Zero turns tinting off and is
	 * also the value that drag and double-click treat as "no colour".
	 */
	protected int stampChosenColor = 0x00000000;  // Transparent
	
	@InjectedResource(key="common.panelInsets")
	private Insets msgInsets;
	@InjectedResource(key="common.panelRoundness")
	private int msgRoundness;
	@InjectedResource(key="common.panelBackground")
	private Color msgBackground;
	@InjectedResource(key="common.borderColorMac")
	private Color msgBorderColorMac;
	@InjectedResource(key="common.borderColor")
	private Color msgBorderColor;
	@InjectedResource(key="PhotoList.noPhotosMessageColor")
	private Color noPhotosMessageColor;

	@InjectedResource(key="common.roundedPanels")
	private boolean msgRounded;
	@InjectedResource(key="common.borderWidth")
	private float msgBorderWidth;
    
	static Logger logger = Logger.getLogger(StampList.class);
	
	/**
	 * Enables dragging, double-click adding and selectable cell rendering.
	 */
	public StampList(StampGallery panel) {
		this(panel, true, true, true);
	}

	public StampList(StampGallery panel, boolean dragEnabled, boolean mouseAddEnabled, boolean selectionEnabled) {
		super();
		
		// Must run before the message panel is built below, because the painter reads the injected
		// insets, roundness, colours and border width.
		ResourceInjector.get().inject(this);
		
		stampPanel = panel;
		if (stampPanel != null) {
            titlePrefix = stampPanel.getTitle();
        }
		model = new StampListModel();
		setModel(model);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		EmbellishmentListCellRenderer cellRenderer = new EmbellishmentListCellRenderer();
		cellRenderer.setSelectable(selectionEnabled);
		setCellRenderer(cellRenderer);
		// Gives the list one prototype value to size its cells from, instead of measuring every
		// stamp entry.
		setPrototypeCellValue(getCellRenderer().getListCellRendererComponent(this,
				null, 0, false, false));

		if (dragEnabled) {
			// The default drag source is shared, so listeners added to it get events from every
			// drag it starts. That is why both drag listeners first check that this list owns the
			// current drag.
			DragSource drag = DragSource.getDefaultDragSource();
			drag.createDefaultDragGestureRecognizer(this,
					DnDConstants.ACTION_COPY, new StampDragGestureListener());
			drag.addDragSourceListener(new StampDragSourceListener());
			drag.addDragSourceMotionListener(new StampDragSourceMotionListener());
		}

		if (mouseAddEnabled) {
			addMouseListener(new StampListMouseAdapter());
		}

        // The message panel is a child of the list with absolute bounds; paintComponent decides on
        // each paint whether it shows and centres it horizontally.
        msgPanel = new JXPanel(new BorderLayout());
        RectanglePainter msgPainter = new RectanglePainter(msgInsets.top,
                msgInsets.left, msgInsets.bottom, msgInsets.right, msgRoundness, msgRoundness, msgRounded, msgBackground, msgBorderWidth, (Utility.isWindowsOS() ? msgBorderColor : msgBorderColorMac));
        msgPainter.setCacheable(true);
        msgPanel.setBackgroundPainter(msgPainter);
        msgPanel.setOpaque(false);
        msgLabel = new JLabel(Res.get("StampGallery.msg.nostamps"));
        msgLabel.setFont(Font.decode("SansSerif-BOLD-14"));
        msgLabel.setForeground(noPhotosMessageColor);
        msgLabel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        msgPanel.add(msgLabel, BorderLayout.CENTER);
        msgPanel.setBounds(2, 0, msgLabel.getPreferredSize().width, msgLabel.getPreferredSize().height);
        add(msgPanel);
        msgPanel.setVisible(false);
        
	}

    public void setFilter(UsableFileFilter pFilter) {
		filter = pFilter;
	}

    /**
     * Empties the model on the calling thread and puts the panel title back.
     */
    public void clearList() {
    	model.clear();
    	if (stampPanel != null) {
            stampPanel.setTitle(titlePrefix);
        }
    }

    private void showUnsupportedMessage() {
	    JOptionPane.showMessageDialog(Builder.mainDialog.getFrame(), "The selection is not a supported stamp type.", "Stamp type Not Supported", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * New text changes the label's preferred width, so the bounds are recomputed; the rounded
     * background painter is dropped, leaving only the label.
     */
    public void setNoStampsMessage(String msg) {
        msgLabel.setText(msg);
        msgPanel.setBounds(2, 5, msgLabel.getPreferredSize().width, msgLabel.getPreferredSize().height);
        msgPanel.setBackgroundPainter(null);
    }
    
    @Override
    public void paintComponent(Graphics g) {
        // The message shows only when the list is empty and a project is open. Centring example:
        // list width 300 and panel width 120 give x = (300 - 120) / 2 = 90.
        if (model.size() <= 0 && Builder.mainDialog.getCommander().project != null) {
            msgPanel.setVisible(true);
            int x = (this.getWidth() - msgPanel.getWidth()) / 2;
            msgPanel.setLocation(x, 0);
        }
        else {
            msgPanel.setVisible(false);
        }
        super.paintComponent(g);
    }

	/**
	 * The work runs on a new thread so that joining the old worker never blocks the caller. A null
	 * folder falls back to the stamps directory from Prefs. When the list is hidden the old worker
	 * is still cancelled, but no new one starts.
	 */
	public void handleImageDirChange(final String folder) {
		Thread thread = new Thread() {
			@Override
			public void run() {
			  synchronized (workerLock) {
				UpdateThumbnailWorker oldWorker = worker;
				if (oldWorker != null && oldWorker.isAlive()) {
					// cancel only sets a flag that the worker checks between files and between
					// rows, so the join waits at most for the current file or thumbnail to finish.
					oldWorker.cancel();
					try {
						oldWorker.join();
					} catch (InterruptedException e) {
						// do nothing
					}
				}
				// if the tab is visible, load the thumbnails
				if (isVisible()) { 
					if (folder == null) {
                        worker = new UpdateThumbnailWorker(Prefs.getInstance().stampsDir);
                    }
					else {
                        worker = new UpdateThumbnailWorker(folder);
                    }
					// The worker's constructor has already set titlePrefix to the folder name, so
					// the title set just below shows that name.
					worker.start();
					// Else wait until the tab is clicked visible..  This 
		            // saves us from unnecessary processing.
					if (stampPanel != null) {
                        stampPanel.setTitle(titlePrefix);
                    }
				}
			  }
			}
		};
		thread.start();
	}

	/**
	 * Thumbnails are cached next to the image as a sidecar file, for example "/stamps/star.svg"
	 * uses "/stamps/star.svg.thumb". On a cache miss, an 80x60 thumbnail is made, tinted only for
	 * .svg files, and saved. On a hit, the cached file is loaded, tinted whatever its type, and
	 * scaled to 80x60. Any failure is reported and null is returned, which the worker treats as a
	 * bad stamp.
	 */
	public ImageIcon getScaledImage(String path) {
		ImageIcon imgIcon = null;
		try {
			File thumb = new File(path + ".thumb");
			if (!thumb.exists()) {
				BufferedImage img = ImageToolKit.getThumbnail(path, 80, 60);
				if (img != null) {
					if (path.toLowerCase().endsWith(".svg"))
						img = colorStampImage(img);
					imgIcon = new ImageIcon(img);
				}
				try {
					ImageToolKit.saveThumbnail(thumb.getAbsolutePath(), img);
				} catch (IOException ioex) {
					ErrorHandler.logError(ioex);
				}
			} else {
				BufferedImage bi = ImageToolKit.loadImage(thumb.toURI().toURL());
				bi = colorStampImage(bi);
				BufferedImage image = ImageToolKit.scaleImage(bi, 80, 60, true);
				imgIcon = new ImageIcon(image);
				image.flush();
				image = null;
			}
		} catch (IIOException ex) {
			ErrorHandler.handleError(ex, Utility.buildString(Res.get("dialog.Embell.UnsupportedErr"), FileUtils.getFileNameFromPath(path)), this);
		} catch (IOException ex) {
			ErrorHandler.handleError(ex);
		} catch (NullPointerException ex) {
			ErrorHandler.handleError(ex, Utility.buildString(Res.get("dialog.Embell.BadImageErr"), FileUtils.getFileNameFromPath(path)), this);
		} catch (Throwable t) {
			ErrorHandler.handleError(t, Utility.buildString(Res.get("dialog.Embell.CantLoadErr"), FileUtils.getFileNameFromPath(path)), this);
		}
		return imgIcon;
	}

	private BufferedImage colorStampImage(BufferedImage BImg) {
		if (stampChosenColor == 0x00000000) return BImg;
		
		// Only the data type of the first tile's buffer is checked. Images not backed by ints are
		// first redrawn into a new ARGB image.
		int Type = BImg.getTile(0, 0).getDataBuffer().getDataType();
		if (Type != DataBuffer.TYPE_INT) {
		    // redraw into an int-backed ARGB image so the pixels can be edited directly
		    BufferedImage newBImg = new BufferedImage(BImg.getWidth(), BImg.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = (Graphics2D) newBImg.getGraphics();
		    g2.drawImage(BImg, 0, 0, BImg.getWidth(), BImg.getHeight(), null);
		    g2.dispose();
		    BImg = newBImg;
		    newBImg = null;
		}
	
		// This is the image's own pixel array, so an int-backed input is changed in place rather
		// than copied.
		int Pixels[] = ((DataBufferInt)BImg.getTile(0, 0).getDataBuffer()).getData();

		final int Count = Pixels.length;
		for (int Index=0; Index<Count; Index++) {
		    final int Pixel = Pixels[Index];
		    // Pure white (low 24 bits all set) is left alone. Any other pixel keeps its alpha and
		    // takes the chosen RGB. For example, 0xFF336699 with colour 0x00FF0000 becomes
		    // 0xFF000000 | 0x00FF0000 = 0xFFFF0000.
		    if ((Pixel & 0xFFFFFF) < 0xFFFFFF)
		    	Pixels[Index] = (Pixel & 0xFF000000) | stampChosenColor;
		}
		
		return BImg;
	}
	
	/**
	 * Returns null for an index past the end instead of throwing, because the worker reads rows by
	 * index off the event thread while the model may be cleared. contentsChanged exposes the
	 * protected change event for a single row.
	 */
	private class StampListModel extends DefaultListModel {
		@Override
		public Object getElementAt(int index) {
			if (index >= getSize()) {
				return null;
			}
			
			return super.getElementAt(index);
		}

		public void contentsChanged(int row) {
			fireContentsChanged(this, row, row);
		}
	}

	private class StampDragGestureListener implements DragGestureListener {

		/**
		 * Order of checks: no selection does nothing, a bad stamp shows a warning, and a held lock
		 * aborts. Otherwise this list takes the lock, records itself as owner, attaches any
		 * colour, starts the drag and installs the ghost pane.
		 */
		public void dragGestureRecognized(DragGestureEvent dge) {
			FileImageTracker data = (FileImageTracker) getSelectedValue();
			if (data == null) {
				return;
			}
			
			if (data.isBad()) {
				showUnsupportedMessage();
				return;
			}

			if (DragAndDropLock.isLocked()) {
				DragAndDropLock.setDragAndDropStarted(false);
				return;
			}
			
			DragAndDropLock.setLocked(true);				
			DragAndDropLock.setDragAndDropStarted(StampList.this);
			
			if (stampChosenColor != 0x00000000)
				data.setOther(new Integer(stampChosenColor));
			

			dge.startDrag(Cursor.getDefaultCursor(), new StampTransferable(data));
			GhostGlassPane glassPane = new GhostGlassPane();

			// Assumes the list sits in a JFrame. The drag listeners later fetch this pane from the
			// root pane and cast it back to GhostGlassPane.
			JFrame frame = ((JFrame) SwingUtilities.windowForComponent(StampList.this));
			frame.setGlassPane(glassPane);
			glassPane.setVisible(true);

			// The origin is cloned because the conversions change the point in place. It goes from
			// list coordinates to screen coordinates and then to glass pane coordinates.
			dragStartPoint = (Point) dge.getDragOrigin().clone();
			Point p = dragStartPoint;
			SwingUtilities.convertPointToScreen(p, StampList.this);
			SwingUtilities.convertPointFromScreen(p, glassPane);
			dragStartPoint = p;
			glassPane.setPoint(p);

			// use the stamp's thumbnail as the drag image
			BufferedImage img = null;
			ImageIcon thumbnail = data.getImage();
			if (thumbnail != null) {
				// Assumes the icon holds a BufferedImage. With no thumbnail loaded yet, the drag
				// goes on without a ghost image.
				img = (BufferedImage) thumbnail.getImage();
			}
			if (img == null) {
				return;
			}
			glassPane.setImage(img, img.getWidth());
			glassPane.setVisible(true);
			glassPane.repaint();
		}
	}

	/**
	 * Offers only the stamp flavor and hands over the tracker itself as the transfer data.
	 */
	private class StampTransferable implements Transferable {
		private FileImageTracker stampTracker;

		StampTransferable(FileImageTracker tracker) {
			stampTracker = tracker;
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (!isDataFlavorSupported(flavor)) {
				throw new UnsupportedFlavorException(flavor);
			}
			return stampTracker;
		}

		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { CanvasObjectFlavors.stampFlavor };
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			if (CanvasObjectFlavors.stampFlavor.equals(flavor)) {
				return true;
			}
			return false;
		}
	}

	private class StampDragSourceListener implements DragSourceListener {

		/**
		 * Only the list that owns the drag handles its end. A failed drop animates the ghost image
		 * back from the drop point to dragStartPoint on a 16 ms timer. The lock is released here
		 * only when the drop succeeds.
		 */
		public void dragDropEnd(DragSourceDropEvent dsde) {
			if (!DragAndDropLock.isDragAndDropStarted(StampList.this)) {
				return;
			}
			DragAndDropLock.setDragAndDropStarted(null);
			
			GhostGlassPane glassPane = (GhostGlassPane) SwingUtilities
					.getRootPane(StampList.this).getGlassPane();

			// Cloned because the conversion to glass pane coordinates changes the point in place.
			Point p = (Point) dsde.getLocation().clone();

			SwingUtilities.convertPointFromScreen(p, glassPane);

			if (!dsde.getDropSuccess()) {
				Timer backTimer = new Timer(16, new TravelBackToOrigin(
						glassPane, p, dragStartPoint));

				backTimer.start();
			} else {
				glassPane.setPoint(p);
				glassPane.repaint(glassPane.getRepaintRect());
				glassPane.setImage(null);
				glassPane.setVisible(false);
				DragAndDropLock.setLocked(false);
			}
		}

		public void dragEnter(DragSourceDragEvent dsde) {
		}

		public void dragExit(DragSourceEvent dse) {
		}

		public void dragOver(DragSourceDragEvent dsde) {
		}

		public void dropActionChanged(DragSourceDragEvent dsde) {
		}
	}

	private class StampDragSourceMotionListener implements DragSourceMotionListener {
		/**
		 * Moves the ghost image to follow the cursor, again only for drags this list started, and
		 * repaints just the area the pane reports.
		 */
		public void dragMouseMoved(DragSourceDragEvent dsde) {
			if (!DragAndDropLock.isDragAndDropStarted(StampList.this)) {
				return;
			}

			GhostGlassPane glassPane = (GhostGlassPane) SwingUtilities.getRootPane(StampList.this).getGlassPane();
			Point p = (Point) dsde.getLocation().clone();
			SwingUtilities.convertPointFromScreen(p, glassPane);
			glassPane.setPoint(p);

			glassPane.repaint(glassPane.getRepaintRect());
		}
	}

	private class StampListMouseAdapter extends MouseAdapter {
		@Override
        public void mouseClicked(final MouseEvent me) {
			// Only double clicks add a stamp; single clicks are left to normal list selection.
			if (me.getClickCount() == 2) {
                Point pt = me.getPoint();
                // locationToIndex returns -1 only when the list is empty. A click below
                // the last cell resolves to the nearest cell. The entry is read here, on the
                // event thread.
                int idx = StampList.this.locationToIndex(pt);
                if (idx < 0) {
                    return;
                }
                // The entry is resolved on the event thread before the worker starts, so later
                // changes to the model cannot move which stamp is added.
                final FileImageTracker fit = (FileImageTracker)model.get(idx);
                new SwingWorkerVariant(Builder.mainDialog.getFrame()) {
                    @Override
                    protected void doNonUILogic() throws RuntimeException {
                        // Good stamps are added with the current tint colour. For bad ones the
                        // warning dialog is posted with invokeLater so it opens on the event
                        // thread.
                        if (!fit.isBad()) {
                            AddStampAction stampAction = (AddStampAction)ActionFactory.getAction(AddStampAction.class);
                            stampAction.addStampObject(null, fit.getPath(), stampChosenColor);
                        }
                        else
                            SwingUtilities.invokeLater(new Runnable() { public void run() { showUnsupportedMessage(); } });
                    }
                    
                    @Override
                    protected void doUIUpdateLogic() throws RuntimeException {
                    }
                }.start();
            }
		}
	}

	/**
	 * Runs in two phases: it first scans the folder names into model entries, then loads a
	 * thumbnail for each row. Both phases stop early once cancel sets exit.
	 */
	private class UpdateThumbnailWorker extends Thread {
		
		private volatile boolean exit;
		private String [] files;
		private File folder;

		/**
		 * Runs on the helper thread. If the path is a file, its parent directory is used. The
		 * directory is then passed through validateImageDir before its names are listed, and
		 * titlePrefix becomes the folder name.
		 */
		public UpdateThumbnailWorker(String pFolder) {
			folder = new File(pFolder);
			if (!folder.isDirectory()){
				folder = folder.getParentFile();
			}
			
			folder = FileUtils.validateImageDir(folder);
			files = folder.list();
			exit = false;
			titlePrefix = folder.getName();
		}
		@Override
		public void run() {
			// files is null when the folder cannot be listed. The worker then skips both phases
			// and only clears its reference.
			if (files != null){
				int i = 0;
				int y = 0;
				Utility.runOnEdt(new Runnable() {
					public void run() {
						model.clear();
					}
				});
				final List<FileImageTracker> found = new ArrayList<FileImageTracker>();
				if (logger.isDebugEnabled()) {
					logger.debug("number of files in folder " + files.length);
				}
				
				// A name is kept when its extension is not empty, it does not start with a dot,
				// and, if a filter is set, its lowercased extension is in the filter's set. For
				// example "Rose.PNG" is checked as "png", while ".hidden.png" and "README" are
				// dropped.
				while (i < files.length && !exit) {
					String ext = FileUtils.getExtensionOnly(files[i].toLowerCase());
					Set extensions = null;
					if (filter != null) {
						extensions = filter.getExtensions();
					}
					if (ext.length() > 0 && !files[i].startsWith(".")){
						File file = new File(folder, files[i]);
						FileImageTracker fit = new FileImageTracker(file.getAbsolutePath());
						if (extensions != null) {
							if (extensions.contains(ext))
								found.add(fit);
						}
						else
							found.add(fit);
					}
					i++;
				}

				// All entries are added in one event-thread task after the scan, so the list fills
				// at once rather than row by row.
				Utility.runOnEdt(new Runnable() {
					public void run() {
						for (FileImageTracker f : found) {
							model.addElement(f);
						}
					}
				});

				// When the list is in a scroll pane, the view goes back to the top for the new
				// folder.
				final Container parent = StampList.this.getParent();
				if (parent instanceof JViewport) {
					Utility.runOnEdt(new Runnable() {
						public void run() {
							((JViewport) parent).setViewPosition(new Point(0, 0));
						}
					});
				}
				
				if (!exit){
					long startTime = System.currentTimeMillis();
					// The row count is read once. If the model shrinks meanwhile, getElementAt
					// returns null for the missing rows and they are skipped.
					int h = model.getSize();
					while (y < h && !exit){
						Object o = null;
						try {
							o = model.getElementAt(y);
						} catch (Throwable t) {
							ErrorHandler.logError(t);
						}
						if (o != null && o instanceof FileImageTracker) {
							FileImageTracker data = (FileImageTracker)o;
							if (logger.isDebugEnabled()) {
								logger.debug("Loading image: " + data.getPath());
							}
							try {
								data.setImage(getScaledImage(data.getPath()));
								// A null thumbnail marks the stamp as bad and deselects it. Bad
								// stamps are later refused for both drag and double-click.
								if (data.getImage() == null) { 
									data.setAsBad(true);
									data.setSelected(false);
								}
								rowChanged(y);
							} catch (OutOfMemoryError mem) {
								this.setBadImage(data, y);
								ErrorHandler.handleError(mem, Res.get("dialog.Embell.TooBigErr"));
							}
						}
						y++;
					}
					long endTime = System.currentTimeMillis();
					if (logger.isDebugEnabled()) {
						logger.debug("Thumbnail process took [" + (endTime - startTime) + "] ms total");
					}
				}
			}
			finished();
		}
		/**
		 * Clears the shared worker reference when the run ends, whether it finished or was
		 * cancelled.
		 */
		public void finished(){
			worker = null;
		}
		
		public void cancel() {
			exit = true;
		}

		private void setBadImage(FileImageTracker data, int row) {
			data.setAsBad(true);
			data.setSelected(false);
			rowChanged(row);
		}

		/**
		 * Change events are posted to the event thread, so the list repaints the row after its
		 * thumbnail or bad flag is set.
		 */
		private void rowChanged(final int row) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					model.contentsChanged(row);
				}
			});
		}
	}
}
