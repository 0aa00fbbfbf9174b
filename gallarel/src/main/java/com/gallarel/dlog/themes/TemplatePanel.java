/*
 * Lists theme folders found under a themes directory in a sortable table, shows a preview image of
 * the selected theme, and hands the chosen theme's settings to the theme wizard. buildThemeTree
 * walks the folder tree, filters each theme by the project type and size held in the shared
 * settings map, and fills the table model; selection then drives the preview and enables the
 * Create button. Pressing Create writes orientation, size, type and theme folder back into the
 * settings map and calls ThemeWizardAction.finished. The buildingList flag keeps the selection
 * listener quiet while rows are replaced.
 */
package com.gallarel.dlog.themes;

import com.gallarel.framework.Builder;
import com.gallarel.framework.LookAndFeelInterface;
import com.gallarel.model.ProjectUtils;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.ThemeWizardAction;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileComparator;
import com.gallarel.util.ImageComponent;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXPanel;
import org.jdom.JDOMException;

public class TemplatePanel extends JXPanel {
	/**
	 * Static, so every TemplatePanel instance shows and sorts the same rows; rebuilding the list
	 * in one panel changes it in all of them.
	 */
	protected static ThemeTableModel themeTableModel = new ThemeTableModel();

	protected JTable themeTable;
	protected ImageComponent pagePreview;

	/**
	 * Model index of the hidden column that holds each row's theme folder as a File;
	 * setColumnLayout gives it zero width.
	 */
	protected final int lastColumn = 5;
	/**
	 * Caller's map, used both ways: it supplies the themeSubFolder, projectType and projectSize
	 * filters, and Create writes orientation, projectSize, projectType and theme into it.
	 */
	protected Map<String, Object> settingsMap;

	protected final Font titleFont = Font.decode("Arial-PLAIN-20");
	protected final Font infoFont = Font.decode("Arial-PLAIN-12");
	protected final Color fontColor = new Color(87, 87, 87);
	/**
	 * True while buildThemeTree replaces rows, so TableSelectionHandler skips the selection events
	 * fired by clearing and refilling the model.
	 */
	protected boolean buildingList = false;
	protected JButton createBtn;

	protected static Logger logger = Logger.getLogger(TemplatePanel.class);
	
	public TemplatePanel(Map<String, Object> pSettingsMap) {
		super(new BorderLayout());
		settingsMap = pSettingsMap;
		try {
			// Any exception while building the UI goes to ErrorHandler rather than out of the
			// constructor.
			initComponents();
		} catch (Exception exception) {
			ErrorHandler.handleError(exception);
		}
	}

	/**
	 * A null argument scans the default components/themes folder; otherwise the themeSubFolder
	 * setting, if present, is appended to the given path. If the folder is missing, not a
	 * directory or unreadable, the table ends up empty and initTableSelection disables Create.
	 */
	public void buildThemeTree(String themeFolder) {
		buildingList = true;
		ThemeTableModel tableModel = (ThemeTableModel) themeTable.getModel();
		tableModel.setRowCount(0); // clear any old data

		if (themeFolder == null) {
			// build path for the top-level folder
			themeFolder = Res.get("ComponentsDir") + File.separator + Res.get("ThemesDir");
		} else {
			// build path with theme folder subfolder, if specified
			String themeFilter = (String) settingsMap.get("themeSubFolder");
			if (themeFilter != null) {
				themeFolder = themeFolder.concat(File.separator.concat(themeFilter));
			}
		}

		ArrayList<Object[]> themeData = new ArrayList<Object[]>();
		File themeDir = new File(themeFolder);
		if (themeDir.exists() && themeDir.isDirectory() && themeDir.canRead()) {
			recursivelyAddFolder(themeDir, themeData);		
		}
		for (Object[] row : themeData) {
			tableModel.addRow(row);
		}
		// Rows arrive in folder-walk order, so they are re-sorted by theme name ascending before
		// the first row is selected.
		sortAllRowsBy(0, true);
		buildingList = false;
		// Runs after buildingList is cleared so that selecting row 0 reaches the selection handler
		// and loads its preview.
		initTableSelection();
	}

	/**
	 * Matches the folder's name against column 0 and selects and scrolls to the first equal row. A
	 * null path, a folder without its .st1 file, or a name not in the table leaves the selection
	 * unchanged.
	 */
	public void setselectedTheme(String path) {
		File dir = path != null ? new File(path) : null;
		if (path != null && isThemeFolder(dir)) {
			String name = dir.getName();
			int n = themeTable.getRowCount();
			ThemeTableModel model = (ThemeTableModel) themeTable.getModel();
			boolean done = false;
			for (int i = 0; !done && i < n; i++) {
				String title = (String)model.getValueAt(i, 0);
				if (name.equals(title)) {
					themeTable.setRowSelectionInterval(i, i);
					themeTable.scrollRectToVisible(themeTable.getCellRect(i, 0, false));
					done = true;
				}
			}
		}

	}
	/**
	 * A folder counts as a theme when isThemeFolder finds its .st1 file; such folders become rows
	 * and are not searched further, while other subfolders are walked recursively. Plain files are
	 * ignored.
	 */
	private void recursivelyAddFolder(File dir, ArrayList<Object[]> themeData) {
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null && files.length > 0) {
				Arrays.sort(files, FileComparator.INSTANCE);
				for (File file : files) {
					String name = file.getName();
					if (file.isDirectory()) {
						if (isThemeFolder(file)) {
							ArrayList<String> requestedData = new ArrayList<String>();
							requestedData.add("imageCount");
							requestedData.add("projectSize");
							requestedData.add("projectType");
							Map<String, Object> projectData = getThemeData(file, requestedData);
							// The project file could not be read or parsed, so the folder is left
							// out.
							if (projectData == null) {
								continue;
							}
							Object obj = settingsMap.get("projectType");
							if (obj != null && obj instanceof ProjectDefines.ProjectType){
								ProjectDefines.ProjectType filterType = (ProjectDefines.ProjectType) obj;
								// A CUSTOM filter accepts every theme; any other filter drops
								// themes whose recorded type is one of the five listed and differs
								// from it. Themes with no recorded type, or a type outside those
								// five, are kept.
								if (filterType != ProjectDefines.ProjectType.CUSTOM) {
									Object themeType = projectData.get("projectType");
									if (themeType != null) {
										ProjectDefines.ProjectType type = ProjectDefines.ProjectType.valueOf((String)themeType);
										switch (type) {
										case BOOK:
										case CARD:
										case POSTCARD:
										case CALENDAR:
										case CDDVD:
											if (!type.equals(filterType)) {
												continue;
											}
										}
									}
								}
							}
							int maxWidth = Integer.parseInt((String)projectData.get("maxOutputWidth"));
							int maxHeight = Integer.parseInt((String)projectData.get("maxOutputHeight"));
							
							// When the settings carry a project size, only themes whose maximum
							// output width and height equal it exactly are listed; for example a
							// filter of 1650 x 2550 drops a 2550 x 3300 theme.
							obj = settingsMap.get("projectSize");
							if (obj != null && obj instanceof Dimension){
								Dimension themeSize = new Dimension(maxWidth, maxHeight);
								if (!themeSize.equals(obj)) {
									continue;
								}
							}
							
								
							String size = buildSizeString(maxWidth,	maxHeight);
							// Values missing from the project data are shown as 0.
							Integer pageCount = 0;
							Object value = projectData.get("pageCount");
							if (value != null) {
								pageCount = (Integer)value;
							}
							Integer imageCount = 0;
							Object count = projectData.get("imageCount");
							if (count != null) {
								imageCount = (Integer)count;
							}
							// Row layout: name, HTML size label, parent folder name used as the
							// category and as the shape by getOrientation, page count, image
							// count, and the folder File in lastColumn.
							Object[] data = new Object[]{name, size, file.getParentFile().getName(), pageCount, imageCount, file};

							themeData.add(data);
						} else {
							recursivelyAddFolder(file, themeData);
						}
					}
				}
			}
		}
	}

	private boolean isThemeFolder(File dir) {
		// The marker file is named after its folder: a folder called Travel must contain
		// Travel.st1.
		File file = new File(dir, dir.getName() + ".st1");
		return file.exists();
	}

	private void initComponents() {
		LookAndFeelInterface laf = Builder.mainDialog.getLookAndFeel();
		setBackgroundPainter(laf.getBackgroundPainter());
		setBorder(BorderFactory.createLineBorder(Color.WHITE, 5));

		CellRenderer cellRenderer1 = new CellRenderer(true);
		CellRenderer cellRenderer2 = new CellRenderer(false);
		// Binds the table to the shared static model; the column renderers set below depend on the
		// model's column order.
		themeTable = new JTable(themeTableModel);
		themeTable.setName("theme");
		themeTable.setIntercellSpacing(new Dimension(0,0));
		themeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		themeTable.getSelectionModel().addListSelectionListener(new TableSelectionHandler());
		themeTable.getColumnModel().getColumn(0).setCellRenderer(cellRenderer1);
		themeTable.getColumnModel().getColumn(1).setCellRenderer(cellRenderer2);
		themeTable.getColumnModel().getColumn(2).setCellRenderer(cellRenderer2);
		themeTable.getColumnModel().getColumn(3).setCellRenderer(cellRenderer1);
		themeTable.getColumnModel().getColumn(4).setCellRenderer(cellRenderer1);
		themeTable.setShowGrid(false);
		themeTable.setRowHeight(20);
		themeTable.setOpaque(false);
		// With automatic column creation off, the fireTableStructureChanged call in sortAllRowsBy
		// keeps these columns, so their renderers and widths survive each sort.
		themeTable.setAutoCreateColumnsFromModel(false);
		
		JTableHeader header = themeTable.getTableHeader();
		header.setReorderingAllowed(false);
		header.setDefaultRenderer(new DefaultTableCellRenderer() {
			private final Border border = BorderFactory.createMatteBorder(0, 5, 5, 0, Color.WHITE);
			private final Border leftBorder = BorderFactory.createMatteBorder(0, 0, 5, 0, Color.WHITE);			
			private final Color macBackground = new Color(240, 240, 240);
			private final Color winBackground = new Color(240, 240, 240, 0);

			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// Column 0 gets only a bottom white border; every other header also gets a left
				// white border, which draws the gaps between headers.
				setBorder(column == 0 ? leftBorder : border);
				// On macOS the header is painted an opaque light gray; elsewhere the same gray has
				// zero alpha, so the panel's background painter shows through.
				setBackground(Utility.isMacOS() ? macBackground : winBackground);
				setFont(titleFont);
				setHorizontalAlignment(SwingConstants.CENTER);
				setForeground(fontColor);
				return this;
			}
		});
		themeTable.setPreferredScrollableViewportSize(new Dimension(610,450));
		
		setColumnLayout();

		// headerMouseHandler sorts the table in ascending order when a column
		// header is clicked, or in descending order when it is shift-clicked.
		// Hovering the mouse over the header displays a tooltip for that column.
		TableHeaderMouseHandler headerMouseHandler = new TableHeaderMouseHandler();
		header.addMouseListener(headerMouseHandler);
		header.addMouseMotionListener(headerMouseHandler);

		// If Command-Shift-O (Mac) or Control-Shift-O (Windows) is pressed when the 
		// theme table is visible, allow the user to select a new directory to scan.  The new
		// directory must have the same format and name as the default directory.
		themeTable.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				int code = e.getKeyCode();
				int mod = e.getModifiers();
				int menuKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
				// Requires the platform menu shortcut key plus Shift together with O; the check
				// runs on key release.
				if (code == KeyEvent.VK_O && (mod & menuKey) != 0 && (mod & KeyEvent.SHIFT_MASK) != 0) {
					File themeFile = new File(Res.get("ComponentsDir") + File.separator + Res.get("ThemesDir"));
					JFileChooser chooser = new JFileChooser(themeFile.getAbsolutePath());
					chooser.setMultiSelectionEnabled(false);
					chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					chooser.setDialogTitle("Choose Template Folder...");
					chooser.setFileHidingEnabled(true);
					chooser.setApproveButtonText(Res.get("SelectFolder")); 

					if (chooser.showOpenDialog(TemplatePanel.this) == JFileChooser.APPROVE_OPTION) {
						File newLoc = chooser.getSelectedFile();
						// The chosen folder is used only when it is named like the themes folder
						// and sits inside a folder named like the components folder; anything else
						// is silently ignored.
						if (newLoc.getName().equals(Res.get("ThemesDir")) && newLoc.getParentFile().getName().equals(Res.get("ComponentsDir"))) {
							buildThemeTree(newLoc.getAbsolutePath());
						}
					}
				}
			}
		});
					
		// left panel - table
		JScrollPane tableScroller = new JScrollPane(themeTable);
		tableScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		tableScroller.setRequestFocusEnabled(false);
		tableScroller.setOpaque(false);
		tableScroller.getViewport().setOpaque(false);
		tableScroller.setBorder(BorderFactory.createEmptyBorder());
		JPanel upperRightCorner = new JPanel();
		upperRightCorner.setOpaque(false);
		upperRightCorner.setBorder(BorderFactory.createMatteBorder(0, 0, 5, 0, Color.WHITE));
		tableScroller.setCorner(ScrollPaneConstants.UPPER_RIGHT_CORNER, upperRightCorner);
		add(tableScroller, BorderLayout.CENTER);		

		// right panel
		JPanel rightPanel = new JPanel(new GridBagLayout());			
		rightPanel.setOpaque(false);
		rightPanel.setBorder(BorderFactory.createMatteBorder(0, 5, 0, 0, Color.WHITE));
		
		JLabel previewLabel = new JLabel("Preview");
		previewLabel.setFont(titleFont);
		previewLabel.setForeground(fontColor);
		previewLabel.setHorizontalAlignment(SwingConstants.CENTER);
		previewLabel.setBorder(BorderFactory.createMatteBorder(0, 0, 5, 0, Color.WHITE));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill=GridBagConstraints.HORIZONTAL;
		gbc.weightx=1.0d;
		gbc.anchor = GridBagConstraints.NORTH;
		rightPanel.add(previewLabel, gbc);
		
		pagePreview = new ImageComponent();
		// Fixed 352 x 264 bounds inside a null-layout panel; setOrientation later keeps this
		// height and changes only the width to fit the selected theme's shape.
		pagePreview.setBounds(new Rectangle(0, 0, 352, 264));
		pagePreview.setLayout(null);
		pagePreview.setFitInFlag(true);
		pagePreview.setOpaque(false);
		JPanel previewPanel = new JPanel();
		previewPanel.setOpaque(false);
		previewPanel.setLayout(null);
		previewPanel.add(pagePreview);
		previewPanel.setPreferredSize(new Dimension(352, 264));
		gbc = new GridBagConstraints();
		gbc.gridy=1;
		gbc.weighty=1.0d;
		rightPanel.add(previewPanel, gbc);
		
		createBtn = laf.createButton(null, true, "DLG_orangeButton", "DLG_orangeButtonPressed", "DLG_orangeButtonRollover");
		createBtn.setHorizontalTextPosition(JLabel.CENTER);
		createBtn.setText("Create");
		createBtn.setForeground(Color.WHITE);
		createBtn.setFont(titleFont);
		// With a row selected, the theme's settings are stored first; Create still calls finished
		// with no row selected, but returns without calling it when the theme's project file
		// cannot be read.
		createBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File theme;
				int row =  themeTable.getSelectedRow();
				if (row >= 0) {
					theme = (File)themeTable.getModel().getValueAt(row, lastColumn);
					Map<String, Object> themeData = getThemeData(theme, Collections.singletonList("projectType"));
					if (themeData == null) {
						return;
					}
					int o = getOrientation(row);
					settingsMap.put("orientation", o);
					// getProjectSize reads the theme's project file again, a second read after the
					// one above.
					settingsMap.put("projectSize", getProjectSize(theme));
					// The album is of the kind Save As Theme recorded for the theme.
					Object type = themeData.get("projectType");
					if (type != null) {
						settingsMap.put("projectType", ProjectDefines.ProjectType.valueOf((String)type));
					}
					settingsMap.put("theme", theme);
				}
				ThemeWizardAction themeAction = (ThemeWizardAction)ActionFactory.getAction(ThemeWizardAction.class);
				themeAction.finished(settingsMap);
			}
		});
		
		Box buttonBox = Box.createHorizontalBox();
		buttonBox.setBorder(
				BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(5,0,0,0,Color.WHITE),
						BorderFactory.createEmptyBorder(2, 0, 2, 0)));

		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.add(createBtn);
		buttonBox.add(Box.createHorizontalGlue());		
		gbc = new GridBagConstraints();
		gbc.fill=GridBagConstraints.HORIZONTAL;
		gbc.weightx=1.0d;
		gbc.anchor = GridBagConstraints.SOUTH;
		gbc.gridy=2;
		rightPanel.add(buttonBox, gbc);
		
		add(rightPanel, BorderLayout.EAST);
	}
	
	public void setMainButtonText(String text) {
		createBtn.setText(text);
	}

	/**
	 * Compares two rows of the model's data vector by one column. Empty strings count as null, and
	 * nulls sort last in either direction because that branch ignores ascending. Strings compare
	 * without case, so ascending puts "alpha" before "Beta".
	 */
	private class ColumnSorter implements Comparator<Object> {
		private final int colIndex;
		private final boolean ascending;

		ColumnSorter(int index, boolean ascend) {
			colIndex = index;
			ascending = ascend;
		}

		public int compare(Object a, Object b) {
			Vector<?> v1 = (Vector<?>) a;
			Vector<?> v2 = (Vector<?>) b;
			Object o1 = v1.get(colIndex);
			Object o2 = v2.get(colIndex);

			// Treat empty strings like nulls
			if (o1 instanceof String && ((String) o1).length() == 0) {
				o1 = null;
			}
			if (o2 instanceof String && ((String) o2).length() == 0) {
				o2 = null;
			}

			// Sort nulls so they appear last, regardless of sort order
			if (o1 == null && o2 == null) {
				return 0;
			} else if (o1 == null) {
				return 1;
			} else if (o2 == null) {
				return -1;
			} else if (o1 instanceof String) {
				if (ascending) {
					return ((String) o1).compareToIgnoreCase((String) o2);
				} else {
					return ((String) o2).compareToIgnoreCase((String) o1);
				}
			} else if (o1 instanceof Comparable) {
				if (ascending) {
					// Assumes both values in the column have the same Comparable type, such as the
					// Integer page and image counts.
					return ((Comparable<Object>) o1).compareTo(o2);
				} else {
					return ((Comparable<Object>) o2).compareTo(o1);
				}
			} else {
				if (ascending) {
					return o1.toString().compareTo(o2.toString());
				} else {
					return o2.toString().compareTo(o1.toString());
				}
			}
		}
	}
	
	private class TableSelectionHandler implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			// Ignores events during a rebuild and intermediate events while a selection drag is
			// still adjusting.
			if (!buildingList && !e.getValueIsAdjusting()) {
				File dir;
				int row = themeTable.getSelectedRow();
				if (row >= 0) {
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					setOrientation();
					dir = (File)themeTable.getModel().getValueAt(row, lastColumn);
					try {
						// Prefers <folder>.jpg; when that is missing it uses the <folder>.png path
						// without checking that it exists, leaving the outcome to ImageComponent.
						File iconFile = new File(dir, dir.getName() + ".jpg");
						if (!iconFile.exists()) {
							iconFile = new File(dir, dir.getName() + ".png");
						}
						pagePreview.setImageFilePath(iconFile.getAbsolutePath());
						pagePreview.repaint();
						createBtn.setEnabled(true);
					} catch (Exception t) {
						ErrorHandler.handleError(t, "Error, unable to load preview image.");
					}
					setCursor(Cursor.getDefaultCursor());
				}
				else {
					// With no selection the preview image is cleared and Create is disabled.
					pagePreview.imagePath = null;
					pagePreview.repaint();
					createBtn.setEnabled(false);
				}
			}
		}
	}	

	/**
	 * Selecting row 0 fires TableSelectionHandler, which loads the preview and enables Create;
	 * with no rows the same clearing happens here directly, since no selection event occurs.
	 */
	private void initTableSelection() {
		if (themeTable.getRowCount() > 0) {
			themeTable.setRowSelectionInterval(0,0);
		} else {
			pagePreview.imagePath = null;
			pagePreview.repaint();
			createBtn.setEnabled(false);
		}
	}
	
	/**
	 * Wraps the label in html so the table renders the fraction entities; for example 1650 x 2550
	 * becomes 5&frac12; x 8&frac12;.
	 */
	private String buildSizeString(int width, int height) {
		return "<html>".concat(getSizeValue(width)).concat(" x ")
			.concat(getSizeValue(height)).concat("</html>");
	}

	// Converts a pixel value at 300 dpi to whole inches, with fractions for common sizes.
	private String getSizeValue(int value) {
		String valueString;
		switch(value) {
		case 1275:
			valueString = "4&frac14;"; break;
		case 1650:
			valueString = "5&frac12;"; break;
		case 2550:
			valueString = "8&frac12;"; break;		
		default:
			// Integer division truncates, so 3000 gives 10 and 1500 gives 5, dropping any half
			// inch not covered by the cases above.
			valueString = String.valueOf(value / 300); break;			
		}
		return valueString;
	}
			
	/**
	 * Returns null after logging when the .st1 file cannot be parsed or read. Each call also
	 * deletes objects/data.txt inside the theme folder if that file exists, even after a failed
	 * read.
	 */
	private Map<String, Object> getThemeData(File themeDir, List<String> requestedData) {
		Map<String, Object> data = null;
		
		File localProjectFile = new File(themeDir, themeDir.getName() + ".st1");
		try {
			data = ProjectUtils.getProjectData(localProjectFile, requestedData);					
		} catch (JDOMException e) {
			logger.error("Unable to parse theme project file " + localProjectFile, e);
		} catch (IOException e) {
			logger.error("Unable to read theme project file " + localProjectFile, e);
		}
		File projDataFile = new File(themeDir, "objects");
		projDataFile = new File(projDataFile, "data.txt");
		if (projDataFile.exists()) {
			projDataFile.delete();
		}
		return data;
	}
			
	/**
	 * Preferred widths for the five visible columns; any later column, including the File column
	 * at lastColumn, is pinned to zero width so it stays hidden.
	 */
	protected void setColumnLayout() {
		int colCount = themeTable.getModel().getColumnCount();
		for (int i = 0; i < colCount; i++) {
			TableColumn column = themeTable.getColumnModel().getColumn(i);
			switch (i) {
			case 0: column.setPreferredWidth(190); break;
			case 1: column.setPreferredWidth(75); break;
			case 2: column.setPreferredWidth(150); break;
			case 3: column.setPreferredWidth(50); break;
			case 4: column.setPreferredWidth(56); break;
			default: 
				// do not display column i 
				column.setPreferredWidth(0);
				column.setMinWidth(0);
				column.setMaxWidth(0);
			}
		}
	}
			
	private class CellRenderer extends DefaultTableCellRenderer	{
		private final Border matteBorder = BorderFactory.createMatteBorder(0, 5, 0, 0, Color.white);
		private final Border emptyBorder = BorderFactory.createEmptyBorder();
		private final ImageIcon projectIcon = new ImageIcon(getClass().getResource("/images/dlg/newproject.png"));
		private final boolean showIcon;
		private final Color transparentBackground = new Color(255, 255, 255, 0);

		public CellRenderer(boolean pShowIcon)	{
			showIcon = pShowIcon;
		}
		
		/**
		 * Null cells fall back to the default renderer. Integer cells (page and image counts) are
		 * centered with a white left border and no icon, whichever renderer draws them. For other
		 * values the icon renderer (column 0) is left-aligned with the project icon, and the plain
		 * renderer (size and category) is centered with the border.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (value == null)	{
				return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
			setText(value.toString());
			// center numeric columns in table and only use borders/icons with template name 
			if (value instanceof Integer) {
				setHorizontalAlignment(SwingConstants.CENTER);
				setIcon(null);
				setBorder(matteBorder);				
			} else {
				setHorizontalAlignment(showIcon ? SwingConstants.LEFT : SwingConstants.CENTER);
				setIcon(showIcon ? projectIcon : null);					
				setBorder(showIcon ? emptyBorder : matteBorder);
			}
			if (isSelected)	{
				setForeground(table.getSelectionForeground());					
				setBackground(table.getSelectionBackground());					
			} else {
				setForeground(fontColor);
				// Unselected cells use a fully transparent white so the non-opaque table and
				// viewport let the panel background show.
				setBackground(transparentBackground);
			}
			setFont(infoFont);
			return this;
		}
	}
	
	protected class TableHeaderMouseHandler extends MouseAdapter {
		Map<Integer, String> tips;
		/**
		 * Column whose tooltip is currently set; -1 means none, so after the mouse leaves and
		 * comes back the tooltip is set again.
		 */
		int currColumn = -1;
		
		public TableHeaderMouseHandler()	{
	    	tips = new HashMap<Integer, String>();
	    	tips.put(0, "Click here to sort by template name");
	    	tips.put(1, "Click here to sort by size");
	    	tips.put(2, "Click here to sort by category");
	    	tips.put(3, "Click here to sort by number of pages");
	    	tips.put(4, "Click here to sort by number of images");
		}
			
		public void mouseClicked(MouseEvent e) {
			int column = getColumn(e);
			if (column != -1)	{
				// A plain click sorts ascending and a shift-click sorts descending.
				sortAllRowsBy(column, !e.isShiftDown());
			}
		}

		@Override
		public void mouseExited(MouseEvent e) {
			currColumn = -1;
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			int column = getColumn(e);
			// The tooltip text is changed only when the pointer crosses into a different column,
			// not on every mouse move.
			if (column != currColumn) {
				JTableHeader header = (JTableHeader)e.getSource();
				header.setToolTipText(tips.get(column));
				currColumn = column;
			}			
		}
		
		private int getColumn(MouseEvent e) {
			JTableHeader h = (JTableHeader) e.getSource();
			TableColumnModel columnModel = h.getColumnModel();
			int viewColumn = columnModel.getColumnIndexAtX(e.getX());
			// Converts the view position to the model index that ColumnSorter and the tips map
			// use; header reordering is turned off, so the two match.
			return columnModel.getColumn(viewColumn).getModelIndex();
		}
	}
		
	private void sortAllRowsBy(int colIndex, boolean ascending) {
		ThemeTableModel model = (ThemeTableModel) themeTable.getModel();
		if (model.getRowCount() > 0) {
			Vector<?> data = model.getDataVector();
			// Sorts the model's row vectors in place, then a structure-changed event repaints the
			// table; with autoCreateColumnsFromModel off, the columns are kept.
			Collections.sort(data, new ColumnSorter(colIndex, ascending));
			model.fireTableStructureChanged();
		}
	}

    /**
     * Derives shape from the category column (the parent folder name): 1 when it equals
     * Dir_Square, 2 when it equals Dir_Portrait, otherwise 0, which is treated as landscape.
     */
    protected int getOrientation(int row) {
        String shape = (String)themeTable.getModel().getValueAt(row, 2);
        int o;
        if (shape.equals(Res.get("Dir_Square"))) {
            o = 1;
        } else if (shape.equals(Res.get("Dir_Portrait"))) {
            o = 2;
        } else {
            o = 0;
        }
        return o;
    }
        
    /**
     * Keeps the preview height and sets the width by shape; with the initial height of 264, square
     * gives 264 x 264, portrait round(264 x 0.75) = 198 x 264, and landscape round(264 x 1.33) =
     * 351 x 264.
     */
    protected void setOrientation() {
    	int row = themeTable.getSelectedRow();
    	if (row >= 0) {
	        int o = getOrientation(row);
	        int h = pagePreview.getHeight();
	        if (o == 1) {
	            pagePreview.setSize(h, h);
	        } else if (o == 2) {
	            pagePreview.setSize(Math.round(h * .75f), h);
	        } else {
	            pagePreview.setSize(Math.round(h * 1.33f), h);
	        }
    	}
    }
    
    /**
     * Builds the size from the maxOutputWidth and maxOutputHeight strings in the theme's project
     * data, the same values the size filter and size label use.
     */
    protected Dimension getProjectSize(File theme) {
		ArrayList<String> requestedData = new ArrayList<String>();
		requestedData.add("projectSize");
		Map<String, Object> projectData = getThemeData(theme, requestedData);
		int maxWidth = Integer.parseInt((String)projectData.get("maxOutputWidth")); 
		int maxHeight = Integer.parseInt((String)projectData.get("maxOutputHeight")); 
        return new Dimension(maxWidth, maxHeight);
    }
    
}
