/*
 * Shows a popup for the online store: a table of product thumbnails read from a remote properties
 * file, plus a button that opens the store web page. At construction the file is read once, and
 * the popup is built only when it reports a positive revision. Showing and hiding run through
 * animation timing targets. When the show finishes, the table is filled and a background thread
 * loads each thumbnail into its ThumbnailTracker cell. When the hide finishes, that thread is
 * cancelled, the table is emptied and the "don't show" checkbox is saved under the panel's prefs
 * key.
 */
package com.gallarel.framework.ui;

import com.gallarel.dlog.ThumbnailChooser;
import com.gallarel.framework.Builder;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.WebApp;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

/**
 * Panel that displays a popup message for the online store.
 * 
 */
public class PopupStorePanel extends AnimatedPopupPanel implements ActionListener {
	/**
	 * Background loader that walks every cell in row order and fetches a missing icon for each
	 * tracker, then fires a cell update so the renderer swaps out the placeholder icon.
	 */
	public class UpdateThumbsThread extends Thread {
		private final JTable	imageTable;
		private boolean			exit	= false;

		public UpdateThumbsThread(final JTable pImageTable) {
			this.imageTable = pImageTable;
		}

		@Override
		public void run() {

			// The revision stored in prefs is passed to the thumbnail cache. The constructor
			// writes a newer online revision to prefs before any show, so this thread reads the
			// updated value. A missing or non-numeric value falls back to 0.
			final String revStr = Prefs.getInstance().getProperty(PopupStorePanel.PRODUCTS_REV_KEY);
			long revPrefs = 0;
			try {
				if (revStr != null) {
					revPrefs = Long.parseLong(revStr);
				}
			} catch (final NumberFormatException e) {    // ignore problems with prefs file
			}
			final int columns = this.imageTable.getColumnCount();
			final int rows = this.imageTable.getRowCount();
			// The exit flag is checked in both loops, so cancel() stops the walk before the next
			// cell rather than after the whole table.
			for (int y = 0; (y < rows) && !this.exit; y++) {
				for (int x = 0; (x < columns) && !this.exit; x++) {
					final Object o = this.imageTable.getValueAt(y, x);
					if ((o != null) && (o instanceof ThumbnailTracker)) {
						final ThumbnailTracker tracker = (ThumbnailTracker) o;
						if (tracker.icon == null) {
							try {
								PopupStorePanel.logger.debug("Loading icon for: " + tracker.name + " at " + tracker.path);
								// Thumbnails are requested at size 116, which fits inside the
								// 140-pixel cells.
								final BufferedImage image = ImageToolKit.getThumbnailFromCache(tracker.path, 116, revPrefs);
								tracker.icon = new ImageIcon(image);
								((AbstractTableModel) this.imageTable.getModel()).fireTableCellUpdated(y, x);
							} catch (final Exception ex) {
								// A failed download is only logged, so the cell keeps showing the
								// loading icon and the loop moves on to the next cell.
								ErrorHandler.logError(ex);
							}
						}
					}
				}
			}
		}

		/**
		 * Cancel this update thread.
		 */
		public void cancel() {
			// This only sets the flag. A download already in progress still finishes before the
			// thread sees it.
			this.exit = true;
		}

	}

	/**
	 * Show animation target that places the popup over the main frame and fills the table once the
	 * animation has run.
	 */
	private class ShowStorePopupTimingTarget extends ShowPopupTimingTarget {
		public ShowStorePopupTimingTarget(final Dimension popupSize) {
			super(popupSize);
		}

		@Override
		public void begin() {
			final String s = Prefs.getInstance().getProperty(PopupStorePanel.this.prefsKey);
			// The checkbox mirrors the saved preference: it is ticked only when the stored value
			// is exactly "true".
			PopupStorePanel.this.checkBox.setSelected(s == null ? false : s.equals(Boolean.TRUE.toString()));
			setPopupChildrenVisible(false);
			// Clones the stored screen location so the conversion to content-pane coordinates does
			// not change the panel's own location.
			final Point origin = (Point) PopupStorePanel.this.location.clone();
			final JFrame frame = Builder.mainDialog.getFrame();
			SwingUtilities.convertPointFromScreen(origin, frame.getContentPane());
			// Pushes the popup below the menu bar, by at least 15 pixels on Windows. If the popup
			// would run past the right edge of the content pane, it is shifted left to end at that
			// edge.
			int offset = Utility.isWindowsOS() ? 15 : 0;
			offset = Math.max(frame.getJMenuBar().getHeight(), offset);
			origin.y += offset;
			if (origin.x + this.preferredSize.width > frame.getContentPane().getWidth()) {
				origin.x = frame.getContentPane().getWidth() - this.preferredSize.width;
			}
			// Starts at zero size on the palette layer so the show animation can grow it from this
			// origin.
			PopupStorePanel.this.popupPanel.setBounds(origin.x, origin.y, 0, 0);
			final JLayeredPane layeredPane = frame.getLayeredPane();
			layeredPane.add(PopupStorePanel.this.popupPanel, JLayeredPane.PALETTE_LAYER);
		}

		@Override
		public void end() {
			super.end();
			// The table must be filled before the thumbnail thread starts, because the thread
			// reads its row and column counts only once, at the start.
			PopupStorePanel.this.fillImageTable(PopupStorePanel.this.imageTable);
			PopupStorePanel.this.popupPanel.validate();
			PopupStorePanel.this.startThumbnailsThread();
		}
	}

	protected class HideStorePopupTimingTarget extends HidePopupTimingTarget {
		protected HideStorePopupTimingTarget() {
		}

		@Override
		public void end() {
			// Cancels the loader before the rows are removed, so it stops walking cells that are
			// about to disappear.
			if (PopupStorePanel.this.thread != null) {
				PopupStorePanel.this.thread.cancel();
			}
			cleanupTable(PopupStorePanel.this.imageTable);
			super.end();
			// Saves the checkbox state as "true" or "false". setVisible later reads this value to
			// decide whether to show the popup.
			Prefs.getInstance().setProperty(PopupStorePanel.this.prefsKey,
				PopupStorePanel.this.checkBox.isSelected() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
		}
	}

	/**
	 * Internal class to hold properties of an image.
	 */
	class ThumbnailTracker {
		String		name;
		String		price;
		String		url;
		URL			path;
		ImageIcon	icon;
		boolean		selected;
	}

	/**
	 * Read-only table model whose cells are rendered as images.
	 */
	class MyTableModel extends DefaultTableModel {
		@Override
		public boolean isCellEditable(final int row, final int column) {
			return false;
		}

		@Override
		public Class<ImageIcon> getColumnClass(final int columnIndex) {
			return ImageIcon.class;
		}

	}

	/**
	 * Cell renderer for the store image table
	 */
	protected class StoreTableCellRenderer extends DefaultTableCellRenderer {
		/**
		 * These fields are filled by the resource injector in the constructor, which must run
		 * before setForeground and setFont read them.
		 */
		@InjectedResource(key = "StoreTableCellRenderer.textColor")
		private Color			textColor;
		@InjectedResource(key = "StoreTableCellRenderer.font")
		private Font			font;
		private final ImageIcon	loadingIcon;
		private final JTable	table;

		public StoreTableCellRenderer(final JTable pTable) {
			ResourceInjector.get().inject(true, this);
			this.table = pTable;
			setVerticalTextPosition(SwingConstants.BOTTOM);
			setHorizontalTextPosition(SwingConstants.CENTER);
			setHorizontalAlignment(SwingConstants.CENTER);
			setForeground(this.textColor);
			setFont(this.font);
			setOpaque(false);
			this.loadingIcon = new ImageIcon(ThumbnailChooser.class.getResource("/images/dlg/images.png"));
		}

		/**
		 * {@inheritDoc javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
		 *      java.lang.Object, boolean, boolean, int, int)}
		 */
		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
				final boolean hasFocus, final int row, final int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// A "textColorOverride" client property, when set, takes precedence over the injected
			// text color.
			final Object cp = getClientProperty("textColorOverride");
			if (cp != null) {
				setForeground((Color) cp);
			}
			return this;
		}

		@Override
		public void setValue(final Object value) {
			// Trackers are drawn as name plus icon, with the loading icon shown until the thread
			// has set one. A selected tracker gets a 3-pixel white border. Any other value empties
			// the cell.
			if ((value != null) && (value instanceof ThumbnailTracker)) {
				final ThumbnailTracker tracker = (ThumbnailTracker) value;
				setText(tracker.name);
				setToolTipText(Res.get("OnlineStorePopup.ItemTooltip"));
				if (tracker.icon != null) {
					setIcon(tracker.icon);
				} else {
					setIcon(this.loadingIcon);
				}
				if (tracker.selected) {
					setBorder(BorderFactory.createLineBorder(Color.WHITE, 3));
				} else {
					setBorder(BorderFactory.createEmptyBorder());
				}
			} else {
				setIcon(null);
				setText(null);
			}
		}

		@Override
		public void paintComponent(final Graphics g) {
			final RenderingHints renderingHints =
					new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			((Graphics2D) g).setRenderingHints(renderingHints);
			super.paintComponent(g);
			// Finds its cell by dividing its painted position by its own size. For example, with
			// 140-wide cells, x = 284 gives column 2.
			final int col = getX() / getWidth();
			final int row = getY() / getHeight();
			String price = null;
			ThumbnailTracker data = null;
			final Object o = this.table.getValueAt(row, col);
			if ((o != null) && (o instanceof ThumbnailTracker)) {
				data = (ThumbnailTracker) o;
				// A price of exactly "0.00" shows the localized free label. Any other price is
				// formatted with the price resource.
				if (data.price.contentEquals("0.00")) {
					price = Res.get("OnlineStorePopup.FreeStr");
				} else {
					price = Res.format("OnlineStorePopup.PriceStr", data.price);
				}
			}
			// The green price badge is drawn only after the thumbnail has loaded. It sits near the
			// bottom-right corner and its width follows the text width plus 5 pixels.
			if ((data != null) && (data.icon != null)) {
				final int w = g.getFontMetrics().stringWidth(price);
				g.setColor(new Color(0, 127, 0, 190));
				g.fillRoundRect(getWidth() - (w + 6), getHeight() - 35, w + 5, 14, 8, 8);
				g.setColor(new Color(0, 102, 0));
				g.drawRoundRect(getWidth() - (w + 6), getHeight() - 35, w + 5, 14, 8, 8);
				g.setColor(Color.WHITE);
				g.drawString(price, getWidth() - (w + 3), getHeight() - 24);
			}
		}
	}

	public static final String		PRODUCTS_REV_KEY	= "OnlineStoreRevision";

	/**
	 * Returns one panel per prefs key, creating it on first request and caching it in the shared
	 * instance map.
	 */
	public static AnimatedPopupPanel getInstance(final String prefsKey) {
		if (!AnimatedPopupPanel.instanceMap.containsKey(prefsKey)) {
			final PopupStorePanel panel = new PopupStorePanel(prefsKey);
			AnimatedPopupPanel.instanceMap.put(prefsKey, panel);
		}
		return AnimatedPopupPanel.instanceMap.get(prefsKey);
	}

	/**
	 * When true, setVisible shows the popup even if the user disabled automatic display.
	 */
	private boolean				ignoreDontShowPrefs	= false;
	private JTable				imageTable;
	private Properties			properties;
	protected UpdateThumbsThread	thread;
	/**
	 * Set when the constructor finds a new online revision. setVisible clears it after starting
	 * one show.
	 */
	private boolean				newRevision			= false;

	/**
	 * Create popup panel for the online store.
	 */
	protected PopupStorePanel(final String prefsKey) {
		// Starts with an empty placeholder component, zero location and zero size. createPanel and
		// setLocation supply the real contents and position later.
		super("", new JComponent() {
		}, new Point(0, 0), new Dimension(0, 0), prefsKey);
		this.popupContents.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		final long revOnline = readPropertiesFile();
		// Everything below runs only when the remote file gave a positive revision. Otherwise the
		// panel keeps the base class animation targets and its empty contents.
		if (revOnline > 0) {
			final String revStr = Prefs.getInstance().getProperty(PopupStorePanel.PRODUCTS_REV_KEY);
			long revPrefs = 0;
			if (revStr != null) {
				try {
					revPrefs = Long.parseLong(revStr);
				} catch (final NumberFormatException ex) {
					PopupStorePanel.logger.error("Prefs store revision number was non-numeric.", ex);
				}
			}
			// Uses the current size of the canvas container as the preferred popup size.
			// createPanel derives the column count from it, so this target must be replaced first.
			final Dimension size = Builder.mainDialog.getCanvasContainer().getSize();
			this.showPopupAnimation.removeTarget(this.showPopupTimingTarget);
			this.showPopupTimingTarget = new ShowStorePopupTimingTarget(size);
			this.showPopupAnimation.addTarget(this.showPopupTimingTarget);
			this.hidePopupAnimation.removeTarget(this.hidePopupTimingTarget);
			this.hidePopupTimingTarget = new HideStorePopupTimingTarget();
			this.hidePopupAnimation.addTarget(this.hidePopupTimingTarget);
			createPanel();
			setTitle(Res.get("OnlineStorePopup.Title"));
			setDescription(Res.get("OnlineStorePopup.Description"));
			final Point origin = Builder.mainDialog.getCanvasContainer().getLocationOnScreen();
			setLocation(origin);

			// Stores the online revision in prefs only when it counts as new, so the seven-day
			// interval is measured from the last revision that was shown.
			if (checkForNewRevision(revOnline, revPrefs)) {
				this.newRevision = true;
				Prefs.getInstance().setProperty(PopupStorePanel.PRODUCTS_REV_KEY, String.valueOf(revOnline));
				PopupStorePanel.logger.debug("New online revision: " + revOnline);
			}
		}
	}

	/**
	 * Treats both revisions as millisecond timestamps. A "forceDisplay" property of true always
	 * counts as new. Otherwise the online revision must be at least seven calendar days after the
	 * stored one. With a stored 0, any revision from seven days past the epoch onward qualifies.
	 */
	private boolean checkForNewRevision(final long currRev, final long prevRev) {
		// New when the forceDisplay property is set,
		// or when currRev is at least 7 days after prevRev
		boolean forceDisplay = false;
		if (this.properties != null) {
			final String forceVal = this.properties.getProperty("forceDisplay");
			if (forceVal != null) {
				forceDisplay = Boolean.parseBoolean(forceVal);
			}
		}
		if (!forceDisplay) {
			final Calendar prevCal = Calendar.getInstance();
			prevCal.setTimeInMillis(prevRev);
			prevCal.add(Calendar.DAY_OF_MONTH, 7);
			if (currRev >= prevCal.getTimeInMillis()) {
				forceDisplay = true;
			}
		}
		return forceDisplay;
	}

	/**
	 * Set the flag to ignore the preferences of the don't show again checkbox.
	 */
	public void setIgnorePrefs(final boolean pIgnorePrefs) {
		this.ignoreDontShowPrefs = pIgnorePrefs;
	}

	/**
	 * Set the contents of the popup to the specified component.
	 * 
	 * @param pContents
	 */
	@Override
	public void setContents(final JComponent pContents) {
		// Customize the text
		this.checkBox.setText(Res.get("MsgDontAutoShow"));
		this.cancelButton.setText(Res.get("Close"));
		this.secondButton.setText(Res.get("OnlineStorePopup.SecondBtn"));
		this.secondButton.setVisible(true);
		this.secondButton.addActionListener(this);
		this.popupContents.removeAll();
		this.popupPanel.paintImmediately(this.popupPanel.getBounds());
		this.popupContents.add(pContents, BorderLayout.CENTER);
	}

	/**
	 * Show the popup, if the user has not disabled showing it, or hide it.
	 * 
	 * @param pVisible
	 */
	@Override
	public void setVisible(final boolean pVisible) {
		// A show starts when the ignore flag is set, when no preference is stored, or when the
		// stored value is "false" and a new revision arrived. Hiding always starts the hide
		// animation. Nothing happens without a prefs key.
		if (this.prefsKey != null) {
			if (pVisible) {
				final String s = Prefs.getInstance().getProperty(this.prefsKey);
				if (this.ignoreDontShowPrefs
						|| ((s == null) || (s.equals(Boolean.FALSE.toString()) && this.newRevision))) {
					this.showPopupAnimation.start();
					this.newRevision = false;
				}
			} else {
				this.hidePopupAnimation.start();
			}
		}
	}

	/**
	 * Clears the selection flag on every tracker, then repaints all rows so the borders update.
	 */
	protected void selectNone(final JTable pImageTable) {
		final int w = pImageTable.getColumnCount();
		final int h = pImageTable.getRowCount();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				final Object o = pImageTable.getValueAt(y, x);
				if ((o != null) && (o instanceof ThumbnailTracker)) {
					final ThumbnailTracker data = (ThumbnailTracker) o;
					data.selected = false;
				}
			}
		}
		((AbstractTableModel) pImageTable.getModel()).fireTableRowsUpdated(0, h - 1);
	}

	/**
	 * Builds the scrolling table and sets it as the popup contents.
	 */
	private void createPanel() {
		final int cellSize = 140;
		this.imageTable = createImageTable(cellSize);
		final JScrollPane scrollPane = new JScrollPane();
		final int sbW = scrollPane.getVerticalScrollBar().getPreferredSize().width;
		// Fits as many 142-pixel cells (140 plus 2 spacing) as the width allows after 40 pixels of
		// margin and the scrollbar. For example, width 800 with a 15-pixel scrollbar gives 745 /
		// 142 = 5 columns.
		int columns = (int) ((float) (this.showPopupTimingTarget.preferredSize.width - (40 + sbW)) / (cellSize + 2));
		((DefaultTableModel) this.imageTable.getModel()).setColumnCount(columns);
		((DefaultTableModel) this.imageTable.getModel()).setRowCount(0); // Till we fill the table
		final TableColumnModel columnModel = this.imageTable.getColumnModel();
		for (int x = 0; x < columns; x++) {
			final TableColumn col = columnModel.getColumn(x);
			col.setMinWidth(cellSize);
			col.setPreferredWidth(cellSize);
		}
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.getViewport().add(this.imageTable, BorderLayout.CENTER);
		scrollPane.getViewport().setOpaque(false);
		scrollPane.setOpaque(false);
		scrollPane.getVerticalScrollBar().getWidth();
		setContents(scrollPane);
	}

	public JTable createImageTable(final int cellSize) {
		final JTable table = new JTable();
		table.setOpaque(false);
		table.setModel(new MyTableModel());
		table.setCellSelectionEnabled(false);
		table.setShowGrid(false);
		table.setIntercellSpacing(new Dimension(2, 2));
		table.setTableHeader(null);
		table.setRowHeight(cellSize);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setDefaultRenderer(ImageIcon.class, new StoreTableCellRenderer(table));
		// A press first clears every selection and then toggles the pressed cell, so only that
		// cell ends up selected. A press reports a click count of at least one, so each press on a
		// product also opens its URL in a browser.
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent e) {
				final JTable table = (JTable) e.getSource();
				selectNone(table);
				final Point p = e.getPoint();
				final int col = table.columnAtPoint(p);
				final int row = table.rowAtPoint(p);
				if ((col >= 0) && (row >= 0)) {
					final Object o = table.getValueAt(row, col);
					if ((o != null) && (o instanceof ThumbnailTracker)) {
						final ThumbnailTracker data = (ThumbnailTracker) o;
						data.selected = !data.selected;
						((AbstractTableModel) table.getModel()).fireTableCellUpdated(row, col);
						if (e.getClickCount() > 0) {
							try {
								WebApp.launchWebPage(data.url);
							} catch (final Exception ex) {
								ErrorHandler.logError(ex);
							}
						}
					}
				}
			}
		});
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		return table;
	}

	/**
	 * Loads the store properties from the URL in the "OnlineStore.popup.url" resource and returns
	 * the "Revision" value, or 0 when it is missing, non-numeric or the load fails. The properties
	 * object is created before loading, so any later call skips the read and returns 0.
	 */
	public final long readPropertiesFile() {
		long revision = 0;
		if (this.properties == null) {
			this.properties = new Properties();
			try {
				final URL urlPath = new URL(Res.get("OnlineStore.popup.url"));
				final InputStream stream = urlPath.openStream();
				this.properties.load(stream);
				stream.close();
				final String revStr = this.properties.getProperty("Revision");
				PopupStorePanel.logger.debug("Store revision value: " + revStr);
				if (revStr != null) {
					try {
						revision = Long.parseLong(revStr);
					} catch (final NumberFormatException ex) {
						PopupStorePanel.logger.error("Products revision number was non-numeric", ex);
					}
				}
			} catch (final FileNotFoundException fnfEx) {
				ErrorHandler.logError(fnfEx);
			} catch (final UnknownHostException uhex) {
				ErrorHandler.logError(uhex);
			} catch (final IOException ioEx) {
				ErrorHandler.logError(ioEx);
			}
		}
		return revision;
	}

	public void fillImageTable(final JTable pImageTable) {
		if (this.properties != null) {
			// Besides "Revision" and the optional "forceDisplay" key, every product has four keys,
			// so the product count is the remaining key count divided by 4.
			final int skipItems = this.properties.getProperty("forceDisplay") == null ? 1 : 2;
			final int size = (this.properties.size() - skipItems) / 4;
			final int colCount = pImageTable.getColumnCount();
			// Rounds up the row count. For example, 7 products in 3 columns gives 2.33 + 0.49,
			// which rounds to 3, while 6 products gives 2.49, which rounds to 2.
			final int rowCount = Math.round((float) size / colCount + 0.49f);
			((DefaultTableModel) pImageTable.getModel()).setRowCount(rowCount);
			for (int y = 0; y < rowCount; y++) {
				for (int x = 0; x < colCount; x++) {
					// Product numbers start at 1 and run row by row. With 3 columns, row 1, column
					// 0 reads "prod4_*".
					final int i = colCount * y + (x + 1);
					final String name = this.properties.getProperty("prod" + i + "_name");
					if (name != null) {
						final ThumbnailTracker item = new ThumbnailTracker();
						item.name = name;
						item.price = this.properties.getProperty("prod" + i + "_price");
						item.url = this.properties.getProperty("prod" + i + "_url");
						final String path = this.properties.getProperty("prod" + i + "_pic_path");
						try {
							item.path = new URL(path);
						} catch (final MalformedURLException ex) {
							ErrorHandler.logError(ex);
						}
						pImageTable.setValueAt(item, y, x);
					}
				}
			}
		}
	}

	/**
	 * Drops loaded icons and their cells, then removes every row, so the next show rebuilds the
	 * table from the properties.
	 */
	public void cleanupTable(final JTable pImageTable) {
		if (pImageTable != null) {
			final int columns = pImageTable.getColumnCount();
			final int rows = pImageTable.getRowCount();
			for (int y = 0; y < rows; y++) {
				for (int x = 0; x < columns; x++) {
					final Object o = pImageTable.getValueAt(y, x);
					if ((o != null) && (o instanceof ThumbnailTracker)) {
						final ThumbnailTracker tracker = (ThumbnailTracker) o;
						if (tracker.icon != null) {
							tracker.icon = null;
							pImageTable.setValueAt(null, y, x);
						}
					}
				}
			}
			((DefaultTableModel) pImageTable.getModel()).setRowCount(0);
		}
	}

	public UpdateThumbsThread getUpdateThread(final JTable pImageTable) {
		return new UpdateThumbsThread(pImageTable);
	}

	/**
	 * Cancels any running loader and waits for it to exit before starting a new one, so two
	 * threads never update the same trackers.
	 */
	private void startThumbnailsThread() {
		if (this.thread != null) {
			if (this.thread.isAlive()) {
				this.thread.cancel();
				try {
					this.thread.join();
				} catch (final InterruptedException e) {
				}
			}
		}
		this.thread = new UpdateThumbsThread(this.imageTable);
		this.thread.start();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Compares the action command with the localized button text, which a button uses as its
		// command when none is set.
		if (e.getActionCommand().contentEquals(Res.get("OnlineStorePopup.SecondBtn"))) {
			try {
				WebApp.launchWebPage(Res.get("WebStoreURL"));
			} catch (final Exception ex) {
				ErrorHandler.handleError(ex);
			}
		}
	}

}
