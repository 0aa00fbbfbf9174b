/*
 * Lets the user find content files for the canvas (embellishments, stamps, shapes and backgrounds)
 * by typing text that must occur in a file's path, and inserts the chosen files. Typing in the
 * search field or toggling a category starts a SwingWorker that runs performSearch. performSearch
 * clears the one-column table, fills it with matching FileImageTracker cells through changeTable,
 * and then starts an UpdateThumbnailThread that loads each cell's icon. Selection changes rebuild
 * selectionList and enable the buttons. Insert, OK or a double-click then runs applyAction, which
 * adds each selected file through the action matching its top folder. The search lock, the filter
 * text, the done flag and the thumbnail thread are shared between these background threads and the
 * event thread.
 */
package com.gallarel.dlog;

import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGRoot;
import com.kitfox.svg.SVGUniverse;
import com.gallarel.event.ProjectEvent;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.InfiniteProgressPanel;
import com.gallarel.framework.ui.SearchAnimation;
import com.gallarel.model.LineObject;
import com.gallarel.model.ShapeObject;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddEmbellishmentAction;
import com.gallarel.ui.actions.AddImageAction;
import com.gallarel.ui.actions.AddShapeAction;
import com.gallarel.ui.actions.AddStampAction;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileImageTracker;
import com.gallarel.util.FileUtils;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.SearchField;
import com.gallarel.util.SwingWorker;
import com.gallarel.util.SwingWorkerVariant;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

/**
 * This class provides the user interface used to search for shapes,
 * background images, etc.
 *
 */
public class SearchContentDlog extends JDialog implements ActionListener,
		ListSelectionListener, ItemListener {
	/**
	 * Each category box adds its folder to the next search, and toggling it starts a new search.
	 */
	private JCheckBox embellishmentsCB;

	private JCheckBox stampsCB;

	private JCheckBox shapesCB;

	private JCheckBox backgroundsCB;

	/**
	 * One column; every cell holds a FileImageTracker whose path and icon the renderer shows.
	 */
	private JTable eTable;

	/**
	 * Range 1 to 10. setVisible resets it to 1 on each showing, and only embellishments read it.
	 */
	private JSpinner eQuantity;

	private JButton cancelButton;

	private JButton okButton;

	/**
	 * Inserts the selection but, unlike OK, leaves the dialog open.
	 */
	private JButton applyButton;

	private JScrollPane previewScroll;

	/**
	 * Pressing Enter here sends an action event that starts a new search.
	 */
	private SearchField searchField;

	private SearchAnimation searchAnime;

	/**
	 * Lower-cased search text, set by the search worker just before performSearch reads it. When
	 * it is null or empty, the search adds no rows.
	 */
	private String filter = null;

	/**
	 * The most recent thumbnail loader. It is stopped through done and interrupt() when a search
	 * restarts or the dialog is closed.
	 */
	private UpdateThumbnailThread thread;

	// A generic image icon.
	private ImageIcon icon;

	/**
	 * Absolute paths of the selected rows in row order. valueChanged rebuilds it from scratch on
	 * each settled selection change.
	 */
	private ArrayList<String> selectionList;

	/**
	 * Overlay with a wait message, shown while files are added to the canvas.
	 */
	private InfiniteProgressPanel glassPane;

	/**
	 * Worker for the running search, or null once its finished() has run.
	 */
	private SwingWorker searchWorker;

	/**
	 * Held for the whole of performSearch.
	 */
	private final Object searchLock = new Object();
	
	/**
	 * Stop flag for UpdateThumbnailThread. Cancel, OK and each new search set it, and each thread
	 * clears it when its run begins.
	 */
	private boolean done = false;

	static Logger logger = Logger.getLogger(SearchContentDlog.class);

	/**
	 * An extension is accepted when indexOf finds it anywhere in this string. Both buildList and
	 * the cell renderer check it this way.
	 */
	public static final String AutoImageTypes = "png,jpg,jpeg,svg,svg";

	/**
	 * Read from resources by the injector. When false, the OK button is created but never added to
	 * the button row.
	 */
	@InjectedResource(key = "EmbellishmentsDialog.showOKButton")
	private boolean showOKButton;

	/**
	 * Modal dialog owned by a new, never-shown Frame.
	 */
	public SearchContentDlog() {
		this(new Frame(), Res.get("ChooseContent"), true);
	}

	/**
	 * Any exception while building the components goes to ErrorHandler instead of failing
	 * construction.
	 */
	public SearchContentDlog(Frame pFrame, String pTitle, boolean pModal) {
		super(pFrame, pTitle, pModal);
		selectionList = new ArrayList<String>(2);
		try {
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			initComponents();
			// Enter presses OK. It stays disabled until valueChanged sees a selection.
			getRootPane().setDefaultButton(okButton);
		} catch (Exception exception) {
			ErrorHandler.handleError(exception);
		}

		/**
		 * This code must invoked Later so that this dialog becomes the focused
		 * window when it opens.
		 */
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				searchField.requestFocus();
			}
		});
	}

	/**
	 * Injection must come first, because showOKButton is read further down when the button row is
	 * built.
	 */
	private void initComponents() {
		// Inject the resources.
		ResourceInjector.get().inject(this);

		glassPane = new InfiniteProgressPanel(Res.get("dialog.Content.WaitMsg"),
				14);
		setGlassPane(glassPane);

		Color viewColor = new Color(230, 230, 230);
		DialogHeaderPanel header = new DialogHeaderPanel(Res
				.get("ChooseContent"), Res.get("dialog.Content.Header"),
				new ImageIcon(getClass().getResource(
						"/images/ControlPanel/globalsearch.png")));

		// A header 500 pixels wide or less is widened to 550 and made 20 pixels taller.
		if (header.getPreferredSize().width <= 500) {
			header.setPreferredSize(new Dimension(550, header
					.getPreferredSize().height + 20));
		}

		// The category column spans rows 0 to 3, with the preview beside it. The search box sits
		// at column 1, row 2, and the buttons span both columns at row 4.
		JPanel contents = new JPanel(new GridBagLayout());
		JPanel categoryPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0,
				0));
		categoryPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEmptyBorder(), Res.get("Search"),
				TitledBorder.LEFT, TitledBorder.TOP));
		JPanel innerPanel = new JPanel();
		innerPanel.setPreferredSize(new Dimension(180, 360));
		innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
		innerPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(
				0, 10, 0, 0)));
		categoryPanel.add(innerPanel);

		// The boxes are not focusable, so clicking one leaves keyboard focus in the search field.
		innerPanel.add(Box.createVerticalStrut(20));
		embellishmentsCB = new JCheckBox(Res.get("EmbellishObs"));
		embellishmentsCB.setFocusable(false);
		embellishmentsCB.setSelected(true);
		embellishmentsCB.addItemListener(this);
		innerPanel.add(embellishmentsCB);

		innerPanel.add(Box.createVerticalStrut(20));
		stampsCB = new JCheckBox(Res.get("StampObs"));
		stampsCB.setFocusable(false);
		stampsCB.setSelected(true);
		stampsCB.addItemListener(this);
		innerPanel.add(stampsCB);

		innerPanel.add(Box.createVerticalStrut(20));
		shapesCB = new JCheckBox(Res.get("ShapeObs"));
		shapesCB.setFocusable(false);
		shapesCB.setSelected(true);
		shapesCB.addItemListener(this);
		innerPanel.add(shapesCB);

		innerPanel.add(Box.createVerticalStrut(20));
		backgroundsCB = new JCheckBox(Res.get("BackgroundObjs"));
		backgroundsCB.setFocusable(false);
		backgroundsCB.setSelected(true);
		backgroundsCB.addItemListener(this);
		innerPanel.add(backgroundsCB);
		innerPanel.add(Box.createVerticalGlue());

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridheight = 4;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
		gridBagConstraints.weighty = 0.5;
		gridBagConstraints.insets = new Insets(10, 10, 0, 0);
		contents.add(categoryPanel, gridBagConstraints);

		// Starts with one column and no rows; only performSearch adds rows.
		eTable = new JTable(new ShapesTableModel());
		eTable.setShowGrid(false);
		eTable.setIntercellSpacing(new Dimension(2, 2));
		eTable.setTableHeader(null);
		eTable.setRowHeight(70);
		((DefaultTableModel) eTable.getModel()).setColumnCount(1);
		((DefaultTableModel) eTable.getModel()).setRowCount(0);

		eTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// ShapesTableModel reports ImageIcon for every column, so this renderer draws every cell.
		eTable.setDefaultRenderer(ImageIcon.class, new myTableCellRenderer());
		eTable.getSelectionModel().addListSelectionListener(this);
		eTable.setBackground(viewColor);

		// Double-click inserts at once, but only when something is selected, since applyAction
		// reads the first selected path.
		eTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && !selectionList.isEmpty()) {
					applyAction();
				}
			}
		});

		previewScroll = new JScrollPane(eTable);
		previewScroll.getViewport().setBackground(viewColor);
		// Only the width matters here; the grid bag stretches the height.
		previewScroll.setPreferredSize(new Dimension(220, 0));

		JPanel previewPanel = new JPanel(new BorderLayout());
		previewPanel.add(previewScroll, BorderLayout.CENTER);
		previewPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEmptyBorder(), Res.get("Preview"),
				TitledBorder.LEFT, TitledBorder.TOP));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 0.6;
		gridBagConstraints.weighty = 0.5;
		gridBagConstraints.insets = new java.awt.Insets(10, 0, 10, 10);
		contents.add(previewPanel, gridBagConstraints);

		Box buttonPanel = Box.createHorizontalBox();

		cancelButton = new JButton(Res.get("Close"));
		cancelButton.addActionListener(this);

		applyButton = new JButton("Insert");
		// Both stay off until a row is selected, which keeps applyAction from running with an
		// empty selection.
		applyButton.setEnabled(false);
		applyButton.addActionListener(this);

		okButton = new JButton(Res.get("OK"));
		okButton.setEnabled(false);
		okButton.addActionListener(this);

		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(cancelButton);
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(applyButton);
		if (showOKButton) {
			buttonPanel.add(Box.createHorizontalStrut(5));
			buttonPanel.add(okButton);
		}

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(10, 10, 10, 10);
		contents.add(buttonPanel, gridBagConstraints);

		Box quantityPanel = Box.createHorizontalBox();
		JLabel label = new JLabel(Res.get("Quantity"));
		quantityPanel.add(label);
		quantityPanel.add(Box.createHorizontalStrut(4));

		// Starts at 1, with a minimum of 1, a maximum of 10 and a step of 1.
		eQuantity = new JSpinner(new SpinnerNumberModel(1, 1, 10, 1));
		eQuantity.setMaximumSize(new Dimension(56, 23));
		quantityPanel.add(eQuantity);

		searchField = new SearchField(Res.get("Search"), 500, 2);
		searchField.addActionListener(this);

		Box searchBox = Box.createHorizontalBox();
		searchBox.add(searchField);
		searchAnime = new SearchAnimation();
		searchBox.add(Box.createHorizontalStrut(4));
		searchBox.add(searchAnime);
		searchBox.add(Box.createHorizontalStrut(2));
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10, 4, 0, 10);
		contents.add(searchBox, gridBagConstraints);

		getContentPane().add(contents, BorderLayout.CENTER);

		/**
		 * This will handle closing this dialog if the ESCAPE key is pressed.
		 * Note also the window is generally closed by the cancelButton.
		 */
		AbstractAction act = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				cancelButton.doClick();
			}
		};
		// Bound at ancestor-of-focused level, so Escape closes the dialog whichever child has
		// focus.
		getRootPane().getActionMap().put("close", act);
		InputMap im = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
		
		// Packs before centering, so the location is computed from the final size.
		pack();
		setLocationRelativeTo(getOwner());
	}

	/**
	 * Queued on the event thread, so an OK press hides the dialog before adding begins. The
	 * message names the first selected file, so selectionList must not be empty.
	 */
	private void applyAction() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				glassPane.setText(Utility.buildString(Res.get("dialog.Content.AddingMsg"),
						FileUtils.getFileNameExtensionRemoved(FileUtils.getFileNameFromPath(getPath()[0]))));
				glassPane.start();
				addObjectsToCanvas();
			}
		});
	}
	
	/**
	 * doNonUILogic adds every selected file, and doUIUpdateLogic then takes down the glass pane.
	 */
	private void addObjectsToCanvas() {
		SwingWorkerVariant worker = new SwingWorkerVariant(Builder.mainDialog
				.getFrame()) {
			@Override
			protected void doNonUILogic() {
				// Each selected path is cut down to the part after the components directory. With
				// components at /c and a stamps folder named Stamps, /c/Stamps/rose.png becomes
				// Stamps/rose.png. A path that does not contain the components directory stays
				// whole and then matches none of the folder prefixes below, so it is not added.
				String componentsPath = Utility.getComponentsDir()
						+ File.separator;
				String embellishments = Res.get("EmbellishmentsDir")
				+ File.separator;
				String stamps = Res.get("StampsDir") + File.separator;
				String shapes = Res.get("ShapesDir") + File.separator;
				String bkgnds = Res.get("BackgroundDir")
				+ File.separator;
				int index;
				ArrayList<String> paths = new ArrayList<String>(
						selectionList.size());

				Iterator<String> iter = selectionList.iterator();
				while (iter.hasNext()) {
					String path = iter.next();

					index = path.indexOf(componentsPath);
					if (index >= 0) {
						path = path.substring(index
								+ componentsPath.length());
					}
					paths.add(path);
				}				
				
				Iterator<String> ids = paths.iterator();
				while (ids.hasNext()) {
					String fileName = ids.next();
					logger.debug("Adding: " + fileName);
					// The wait message follows the file being added.
					glassPane.setText(Utility.buildString(Res.get("dialog.Content.AddingMsg"),
							FileUtils.getFileNameExtensionRemoved(FileUtils.getFileNameFromPath(fileName))));

					// The top folder of the relative path picks the action. Embellishments use the
					// quantity, stamps and backgrounds get the full path again, and shapes get
					// only a bare name.
					if (fileName.startsWith(embellishments)) {
						// Embellishments.
						AddEmbellishmentAction embellishAction = (AddEmbellishmentAction) ActionFactory
								.getAction(AddEmbellishmentAction.class);
						embellishAction.addEmbellishObject(new String[] { componentsPath + fileName},
								getQuantity());
					} else if (fileName.startsWith(stamps)) {
						// Stamps
						AddStampAction stampAction = (AddStampAction) ActionFactory
								.getAction(AddStampAction.class);
						stampAction.addStampObject(null,
								new String[] { componentsPath + fileName });
					} else if (fileName.startsWith(shapes)) {
						// Shapes
						index = fileName.indexOf(shapes);
						if (index >= 0) {
							fileName = fileName.substring(index
									+ shapes.length());
						}
						fileName = FileUtils.getFileNameExtensionRemoved(fileName);
						AddShapeAction shapeAction = (AddShapeAction) ActionFactory
								.getAction(AddShapeAction.class);
						shapeAction
								.doNewShape(new String[] { fileName }, null);
					} else if (fileName.startsWith(bkgnds)) {
						addBackgroundPhotos(componentsPath + fileName);						
					}
				}				
			}
			
			@Override
			protected void doUIUpdateLogic() {
				// Stops the glass pane only while it is still showing.
				if (glassPane.isVisible()) {
					glassPane.stop();
				}
			}
		};
		worker.start();
	}

	/**
	 * Places the image in a square centered on the canvas. With a scale of 1.0 the side is 900,
	 * and on a 1200-wide canvas x is (1200 - 900) / 2 = 150. With cropping on, an image 2700 wide
	 * gives 2700 / 300 = 9, then 900 / 9 * 3 = 300, so the crop is (300, 300, 300, 300). A
	 * BACKGROUND_CHANGED event is fired after the image is added.
	 */
	private void addBackgroundPhotos(String fileName) {
		float scale = ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS);
		int side = Math.round(scale * 3.0F * 300.0F);
		int x = (ProjectDefines.CanvasWidth - side) / 2;
		int y = (ProjectDefines.CanvasHeight - side) / 2;
		
		Rectangle size = new Rectangle(x, y, side, side);
		Dimension imageSize = null;
		try {
			imageSize = ImageToolKit.getImageSize(fileName);
		} catch (Exception e) {
		}
		AddImageAction imageAction = (AddImageAction) ActionFactory
				.getAction(AddImageAction.class);
		if (FeatureMap.getInstance().get("CropBackgroundOnAdd")) {
			int cropSize = (int) Math.round(900.0 /
					(imageSize.getWidth() / 300.0) * 3.0);

			Rectangle crop = new Rectangle(
					(900 - cropSize) / 2,
					(900 - cropSize) / 2, cropSize,
					cropSize);
			imageAction.addImageObject(size, fileName, crop);
		} else {
			imageAction.addImageObject(size, fileName);
		}
		((AppFrame) Builder.mainDialog).fireProjectEvent(
				ProjectEvent.EVENT.BACKGROUND_CHANGED, fileName, null);
	}

	/**
	 * Cancel and OK are matched by action command; the OK command is compared with the button's
	 * resource text. Insert and the search field are matched by source, and any other command
	 * clears the filter.
	 */
	public void actionPerformed(ActionEvent pEvent) {
		if (pEvent.getActionCommand().equals(cancelButton.getActionCommand())) {
			if (thread != null) {
				// Stops thumbnail loading, since the table will not be seen again until the next
				// search.
				done = true;
				thread.interrupt();
			}
			setVisible(false);
		} else if (pEvent.getActionCommand().equals(Res.get("OK"))) {
			applyAction();
			if (thread != null) {
				done = true;
				thread.interrupt();
			}
			setVisible(false);
		} else if (pEvent.getSource() == applyButton) {
			applyAction();
		} else if (pEvent.getSource() == searchField) {
			// Interrupting the old worker makes its next changeTable call fail, which ends that
			// search. The new worker then waits on searchLock until the old one has returned.
			if (searchWorker != null && searchWorker.isAlive()) {
				searchWorker.interrupt();
			}
			searchAnime.start();
			searchWorker = new SwingWorker() {
				public Object construct() {
					// Read on the worker thread, so the search always uses the text present when
					// it started.
					filter = searchField.getText().toLowerCase();
					performSearch();
					return 0;
				}

				public void finished() {
					searchAnime.stop();
					searchWorker = null;
				}
			};
			searchWorker.start();
		} else {
			filter = null;
		}
	}

	/**
	 * Folders come from the checked categories, and Shapes adds both the built-in and the writable
	 * shapes folder. The table is cleared, the old thumbnail thread is stopped, and files are
	 * gathered recursively and sorted. Each path is cut to the part after its category folder and
	 * lower-cased, then kept if it contains the filter. For example,
	 * .../ComponentsDir/Stamps/Flowers/Rose.png is tested as flowers/rose.png. A new thumbnail
	 * thread runs at the end.
	 */
	public void performSearch() {
		// One search at a time fills the table, so the rows of two searches never mix.
		synchronized (searchLock) {
			ArrayList list = new ArrayList();
			File file;
			if (embellishmentsCB.isSelected()) {
				file = new File(Utility.getComponentsDir() + File.separator
						+ Res.get("EmbellishmentsDir"));
				list.add(file);
			}
			if (stampsCB.isSelected()) {
				file = new File(Utility.getComponentsDir() + File.separator
						+ Res.get("StampsDir"));
				list.add(file);
			}
			if (shapesCB.isSelected()) {
				file = new File(Utility.getComponentsDir() + File.separator
						+ Res.get("ShapesDir"));
				list.add(file);
			
				file = new File(Utility.getWritableComponentsDir() + File.separator
						+ Res.get("ShapesDir"));
				list.add(file);
			}
			if (backgroundsCB.isSelected()) {
				file = new File(Utility.getComponentsDir() + File.separator
						+ Res.get("BackgroundDir"));
				list.add(file);
			}
		
			int x = 0, y = 0, index;
			String path;
			if (!changeTable(new Runnable() {
				public void run() {
					((DefaultTableModel) eTable.getModel()).setRowCount(0);
				}
			})) {
				// Interrupted by a newer search, which refills the table itself.
				return;
			}
			if (thread != null) {
				done = true;
				thread.interrupt();
			}

			Iterator paths = list.iterator();
			List<FileImageTracker> imageList = new ArrayList<FileImageTracker>();
			while (paths.hasNext()) {
				buildList((File) paths.next(), imageList, true);
			}
		
			FileImageTracker[] imgs = imageList
					.toArray(new FileImageTracker[imageList.size()]);
			// Uses FileImageTracker's natural ordering, so that class must be Comparable or the
			// sort throws ClassCastException.
			Arrays.sort(imgs);

			Iterator<FileImageTracker> images = Arrays.asList(imgs).iterator();
			while (images.hasNext()) {
				FileImageTracker image = images.next();
				path = image.getPath();

				index = path.indexOf(Res.get("ComponentsDir"));
				if (index > -1) {
					path = path.substring(index
							+ Res.get("ComponentsDir").length() + 1);
					index = path.indexOf(File.separatorChar);
					if (index > -1) {
						path = path.substring(index + 1);
					}
				}

				path = path.toLowerCase();
				if (filter != null && filter.length() > 0) {
					if (path.contains(filter)) {
						// The row index is copied into a final local because the Runnable runs
						// later on the event thread. y moves on only for matches, so the rows stay
						// contiguous.
						final int row = y++;
						if (!changeTable(new Runnable() {
							public void run() {
								// Grows the table one row at a time as matches arrive.
								if (row >= eTable.getRowCount()) {
									((DefaultTableModel) eTable.getModel()).setRowCount(row + 1);
								}
								eTable.setValueAt(image, row, x);
							}
						})) {
							return;
						}
					}
				}
			}
			// Scrolls to the top, then starts loading icons for the rows just added.
			previewScroll.getViewport().setViewPosition(new Point(0, 0));
			thread = new UpdateThumbnailThread();
			thread.start();
		}
	}

	/**
	 * Makes a change to the results table on the event thread and waits for it. Returns false when
	 * a newer search has interrupted this one, which then stops.
	 */
	private boolean changeTable(Runnable change) {
		try {
			SwingUtilities.invokeAndWait(change);
			return true;
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			// Errors thrown by the table change itself are rethrown unchecked in the search
			// thread.
			throw new RuntimeException(e.getCause());
		}
	}

	/**
	 * Skips events while a drag is still changing the selection. The scan from min to max uses
	 * isSelectedIndex because multiple-interval selection can leave gaps: with rows 1 and 3
	 * selected, only rows 1 and 3 are added.
	 */
	public void valueChanged(ListSelectionEvent pEvent) {
		if (pEvent.getValueIsAdjusting()) {
			return;
		}
		selectionList.clear();
		ListSelectionModel lsm = (ListSelectionModel) pEvent.getSource();
		if (lsm.isSelectionEmpty()) {
			okButton.setEnabled(false);
			applyButton.setEnabled(false);
		} else {
			int minRow = lsm.getMinSelectionIndex();
			int maxRow = lsm.getMaxSelectionIndex();
			for (int i = minRow; i <= maxRow; i++) {
				if (lsm.isSelectedIndex(i)) {
					FileImageTracker data = (FileImageTracker) eTable
							.getValueAt(i, 0);
					selectionList.add(data.getPath());
				}
			}
			okButton.setEnabled(true);
			applyButton.setEnabled(true);
		}
	}

	/**
	 * Same as a search-field search, except that blank search text skips performSearch, leaving
	 * the table unchanged.
	 */
	public void itemStateChanged(ItemEvent e) {
		Object source = e.getSource();
		if (source instanceof JCheckBox) {
			if (searchWorker != null && searchWorker.isAlive()) {
				searchWorker.interrupt();
			}
			searchAnime.start();
			searchWorker = new SwingWorker() {
				public Object construct() {
					filter = searchField.getText().toLowerCase();
					if (filter != null && filter.trim().length() > 0) {
						performSearch();
					}
					return 0;
				}

				public void finished() {
					searchAnime.stop();
					searchWorker = null;
				}
			};
			searchWorker.start();
		}
	}

	/**
	 * Adds every matching image file, skipping names that start with a dot. Files directly inside
	 * a RetiredFiles folder are skipped, but its subfolders are still searched, because skipDir is
	 * recomputed for each folder. listFiles returns null for a path that is not a readable
	 * directory, so such folders add nothing.
	 */
	private void buildList(File folder, List<FileImageTracker> list, boolean recurse) {
		boolean skipDir = folder.getName().equals("RetiredFiles");
		File[] files = folder.listFiles();
		String ext;
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				ext = FileUtils.getExtensionOnly(files[i].getName().toLowerCase());
				if (ext.length() > 0 && AutoImageTypes.indexOf(ext) >= 0) {
					if (!files[i].getName().startsWith(".") && !skipDir)
						list.add(new FileImageTracker(files[i].getAbsolutePath()));
				}
				
				if (recurse && files[i].isDirectory()) {
					buildList(files[i], list, recurse);
				}
			}
		}
	}

	/**
	 * This model defines the Shapes Table.
	 */
	private class ShapesTableModel extends DefaultTableModel {
		/**
		 * With no cell editable, a double-click starts no editor and reaches the insert handler
		 * instead.
		 */
		public boolean isCellEditable(int row, int column) {
			return false;
		}

		/**
		 * Makes every column use the renderer registered for ImageIcon.
		 */
		public Class<?> getColumnClass(int columnIndex) {
			return ImageIcon.class;
		}
	}

	/**
	 * Returns an empty array when nothing is selected.
	 */
	public String[] getPath() {
		return selectionList.toArray(new String[selectionList.size()]);
	}

	public int getQuantity() {
		return ((SpinnerNumberModel) eQuantity.getModel()).getNumber()
				.intValue();
	}

	/**
	 * Each showing starts with a quantity of 1.
	 */
	public void setVisible(boolean pVisible) {
		if (pVisible && getQuantity() != 1) {
			eQuantity.setValue(new Integer(1));
		}

		super.setVisible(pVisible);
	}
	
	/**
	 * Creates an image icon of the specified shape.
	 * 
	 * @param name
	 *            The shape name or the path of an SVG file.
	 * @return Returns an image icon or null if it cannot be created.
	 */
	protected ImageIcon createShapeIcon(String name) {
		// A name with no matching file is treated as a built-in shape: a LineObject for "line" and
		// a ShapeObject otherwise, given a default outline. Rounded rectangles and photo frames
		// get fixed values for their extra properties so the 60-pixel icon shows their form. The
		// result is filled light gray.
		int size = 60;
		File shapeFile = new File(name);
		if (!shapeFile.exists()) {
			ShapeObject shapeObj;
			if (name.equalsIgnoreCase("line")) 
				shapeObj = new LineObject(null);
			else
				shapeObj = new ShapeObject(null);
			shapeObj.setDefaultShape(name);
			int type = shapeObj.getPropertyValueInt("type");
			if (type == ShapeObject.roundRectType) {
				shapeObj.setPropertyValueInt("cornerRounding", 10);
			} else if (type == ShapeObject.photoFrameType) {
				shapeObj.setPropertyValueInt(
						"frameWidth", 4);
			}
			shapeObj.setBoundary(new Rectangle(0, 0, size, size));
			Shape shape = shapeObj.getShape();
			Area area = new Area(shape);
			BufferedImage shapeImage = new BufferedImage(size, size,
					BufferedImage.TYPE_4BYTE_ABGR);

			Graphics2D g = shapeImage.createGraphics();
			RenderingHints rh = g.getRenderingHints();
			RenderingHints renderingHints = new RenderingHints(
					RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHints(renderingHints);
			g.setColor(Color.LIGHT_GRAY);
			g.fill(area);
			// Puts back the hints that were in place before antialiasing was turned on.
			g.setRenderingHints(rh);
			return new ImageIcon(shapeImage);
		}
	
		SVGUniverse universe;
		ImageIcon imageIcon = null;
		SVGRoot root;
		SVGDiagram diagram;
		Area rootArea;
		BufferedImage image;
		Graphics2D g2;
		RenderingHints rh;
		double scale;
		Rectangle bounds;
		// Otherwise the file is read as SVG, and null is returned when no diagram is loaded.
		universe = new SVGUniverse();
		diagram = universe.getDiagram(shapeFile.toURI());
		if (diagram != null) {
			diagram.setIgnoringClipHeuristic(true);
			root = diagram.getRoot();
			rootArea = new Area(root.getShape());
			// Do not allow any shape to be scaled larger!
			bounds = rootArea.getBounds();
			// Only shrinks, keeping the aspect ratio, with the longer side mapped to 60. For
			// example, bounds of 120 by 80 give a scale of 0.5, and 60 by 40.
			if (bounds.width > size || bounds.height > size) {
				if (bounds.width > bounds.height) {
					scale = (double) size / bounds.width;
				} else {
					scale = (double) size / bounds.height;
				}
				rootArea.transform(AffineTransform.getScaleInstance(scale,
						scale));
			}

			// Centers the result in the 60-pixel square. A 60-by-40 area is moved so its top sits
			// at (60 - 40) / 2 = 10.
			bounds = rootArea.getBounds();
			rootArea.transform(AffineTransform.getTranslateInstance(-bounds.x
					+ ((size - bounds.width) / 2.0f), -bounds.y
					+ ((size - bounds.height) / 2.0f)));

			image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
			g2 = image.createGraphics();
			rh = g2.getRenderingHints();
			RenderingHints renderingHints = new RenderingHints(
					RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHints(renderingHints);
			g2.setColor(Color.LIGHT_GRAY);
			g2.fill(rootArea);

			g2.setRenderingHints(rh);
			imageIcon = new ImageIcon(image);
		}
		return imageIcon;
	}
	
	/**
	 * Gets a scaled thumbnail image, creating the thumbnail file if needed.
	 * 
	 * @param path
	 *            The image path.
	 * @return imageIcon
	 */
	public ImageIcon getScaledImage(String path) {
		// Thumbnails are cached next to the image as path + ".thumb". On the first call an
		// 80-by-60 thumbnail is made and saved; later calls load the cached file and scale it to
		// 60 by 60. Any failure is logged and null is returned, and the thumbnail thread then
		// marks the cell bad.
		ImageIcon imgIcon = null;
		try {
			File thumb = new File(path + ".thumb");
			if (!thumb.exists()) {
				BufferedImage img = ImageToolKit.getThumbnail(path, 80, 60);
				if (img != null) {
					imgIcon = new ImageIcon(img);
				}
				try {
					ImageToolKit.saveThumbnail(thumb.getAbsolutePath(), img);
				} catch (IOException ioex) {
					ErrorHandler.logError(ioex);
				}
			} else {
				BufferedImage bi = ImageToolKit.loadImage(thumb.getAbsolutePath(), 
						BufferedImage.TYPE_INT_ARGB, false);
				BufferedImage image = ImageToolKit.scaleImage(bi, 60, 60, true);
				imgIcon = new ImageIcon(image);
				image.flush();
			}
		} catch (Throwable t) {
			ErrorHandler.logError(t);
		}
		return imgIcon;
	}
	
	private class myTableCellRenderer extends DefaultTableCellRenderer {

		/**
		 * Shows the file name without extension as the text and the folder path below the
		 * components directory as the tooltip. For example,
		 * .../ComponentsDir/Stamps/flowers/rose.png shows rose, with the tooltip Stamps/flowers.
		 * The generic icon is shown until the thumbnail has loaded.
		 */
		public void setValue(Object value) {
			if (value == null || !(value instanceof FileImageTracker)) {
				setIcon(null);
			} else {
				FileImageTracker data = (FileImageTracker) value;
				String path = data.getPath();
				
				int index = path.indexOf(Res.get("ComponentsDir"));
				if (index > -1) {
					path = path.substring(index
							+ Res.get("ComponentsDir").length() + 1);
				}
				String ext = FileUtils.getExtensionOnly(path.toLowerCase());
				String name = path;
				if (ext.length() > 0 && AutoImageTypes.indexOf(ext) >= 0) {
					name = FileUtils.getFileNameFromPath(name);
				}
				name = FileUtils.getFileNameExtensionRemoved(name);
				
				index = path.indexOf(name);
				setToolTipText(path.substring(0, index - 1));
				setHorizontalAlignment(SwingConstants.LEFT);
				setText(name);
				if (data.getImage() != null) {
					setIcon(data.getImage());
				} else {
					setIcon(icon);
				}
			} 
		}
	}
	
	/**
	 * This thread is used to create thumbnails for any images located within
	 * the table.
	 */
	private class UpdateThumbnailThread extends Thread {
		/**
		 * Table size is read once at the start, so rows added later are not loaded. A read failure
		 * after the table shrank sets done, and an IndexOutOfBoundsException ends the run quietly.
		 * SVG files are drawn by createShapeIcon and everything else by getScaledImage. A null
		 * icon, or running out of memory, marks the cell bad and deselects it. Each processed row
		 * is then redrawn through fireTableRowsUpdated.
		 */
		public void run() {
			logger.debug("UpdateThumbnailThread is running...");
			try {
				int w = eTable.getColumnCount();
				int h = eTable.getRowCount();
				done = false;
				for (int y = 0; y < h && !done; y++) {
					for (int x = 0; x < w && !done; x++) {
						Object o = null;
						try {
							o = eTable.getValueAt(y, x);
						} catch (Throwable t) {
							if (eTable.getRowCount() < h) {
								done = true;
							}
							ErrorHandler.logError(t);
						}
						if (o != null && o instanceof FileImageTracker) {
							final FileImageTracker data = (FileImageTracker)o;
							if (logger.isDebugEnabled()) {
								logger.debug("Loading image: "
										+ data.getPath());
							}
							try {
								String name = data.getPath();
								if (name.endsWith("svg")) {
									data.setImage(createShapeIcon(data.getPath()));
								} else {
									data.setImage(getScaledImage(data.getPath()));
								}
								if (data.getImage() == null) {
									data.setAsBad(true);
									data.setSelected(false);
								}
								((AbstractTableModel) eTable.getModel())
								.fireTableRowsUpdated(y, y);
							} catch (OutOfMemoryError mem) {
								data.setAsBad(true);
								data.setSelected(false);
								((AbstractTableModel) eTable.getModel())
								.fireTableRowsUpdated(y, y);
								ErrorHandler.handleError(mem, Res
										.get("dialog.Content.TooBigErr"));
							}
						}
					}
				}
			} catch (IndexOutOfBoundsException e) {
			}
			logger.debug("UpdateThumbnailThread has ended.");
		}
	}
 }
