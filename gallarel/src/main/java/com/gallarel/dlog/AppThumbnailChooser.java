/*
 * Lays out the photo chooser for ThumbnailChooser: a JFileChooser with its own buttons hidden, a
 * two-column thumbnail table to its right, and a button row below. The dialog itself listens to
 * the chooser's property changes and to all four buttons, so the base class reacts to folder and
 * file changes and to each button. Approving a file in the chooser presses OK, and so does
 * double-clicking a thumbnail in single mode. setHeader swaps the header and window title after
 * construction.
 */
package com.gallarel.dlog;

import com.gallarel.util.FileImageTracker;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.UsableFileFilter;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * The photo chooser: a file chooser beside a table of thumbnails of the folder it shows. Clicking
 * a thumbnail selects it (toggles it when several may be chosen).
 */
public class AppThumbnailChooser extends ThumbnailChooser
{
	/**
	 * Kept so setHeader can change the header that jbInit built.
	 */
	private DialogHeaderPanel header;

	public AppThumbnailChooser(Frame owner, String title, boolean modal, boolean singleSelection)
	{
		super(owner, title, modal, singleSelection);
	}

	public AppThumbnailChooser(JDialog owner, String title, boolean singleSelection)
	{
		super(owner, title, singleSelection);
	}

	public AppThumbnailChooser(JDialog owner, boolean singleSelection)
	{
		super(owner, singleSelection);
	}

	protected void jbInit() throws Exception
	{
		setTitle(title);
		icon = new ImageIcon(getClass().getResource("/images/dlg/images.png"));
		header = new DialogHeaderPanel(title, headerText, icon);

		// Single selection starts in the image folder and multiple selection in the import folder.
		// A stored path naming a file is replaced by its folder, and a null start lets
		// JFileChooser use its default directory.
		String start = onlySelectSingle ? Prefs.getInstance().imageDir : Prefs.getInstance().imgImportDir;
		File startDir = start == null ? null : new File(start);
		if (startDir != null && startDir.isFile())
			startDir = startDir.getParentFile();
		jFileChooser = new JFileChooser(startDir);
		// Only files of the types in AutoImageTypes are listed. Because the accept-all filter is
		// removed, it cannot be chosen in its place.
		UsableFileFilter filter = new UsableFileFilter(Utility.toArray(AutoImageTypes), "Image Files");
		jFileChooser.setAcceptAllFileFilterUsed(false);
		jFileChooser.addChoosableFileFilter(filter);
		jFileChooser.setFileFilter(filter);
		jFileChooser.setMultiSelectionEnabled(!onlySelectSingle);
		jFileChooser.setControlButtonsAreShown(false);
		jFileChooser.addPropertyChangeListener(this);
		jFileChooser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Double-clicking a file or pressing Enter on it approves it; with the chooser's
				// own buttons hidden, that approval becomes an OK click.
				if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand()))
					OKBtn.doClick();
			}
		});

		jTable1.setModel(new MyTableModel());
		((MyTableModel) jTable1.getModel()).setColumnCount(2);
		jTable1.setDefaultRenderer(ImageIcon.class, new myTableCellRenderer());
		jTable1.setTableHeader(null);
		jTable1.setRowHeight(84);
		jTable1.setShowGrid(false);
		jTable1.setCellSelectionEnabled(false);
		jTable1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jTable1.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Clicks outside any cell are ignored, as are clicks on a cell holding no
				// FileImageTracker or on a tracker marked bad.
				int row = jTable1.rowAtPoint(e.getPoint());
				int col = jTable1.columnAtPoint(e.getPoint());
				if (row < 0 || col < 0 || !(jTable1.getValueAt(row, col) instanceof FileImageTracker))
					return;
				FileImageTracker tracker = (FileImageTracker) jTable1.getValueAt(row, col);
				if (tracker.isBad())
					return;
				// In single mode the click clears every selection and selects only this thumbnail;
				// otherwise it toggles this one and leaves the others.
				if (onlySelectSingle) {
					selectNone();
					tracker.setSelected(true);
				} else {
					tracker.setSelected(!tracker.isSelected());
				}
				((AbstractTableModel) jTable1.getModel()).fireTableDataChanged();
				countSelected();
				if (onlySelectSingle && e.getClickCount() == 2)
					OKBtn.doClick();
			}
		});
		jScrollPane1.getViewport().add(jTable1);
		jScrollPane1.setPreferredSize(new Dimension(210, 360));

		// Clicking these buttons does not take focus from the file chooser.
		for (JButton button : new JButton[] {OKBtn, cancelBtn, selectAllBtn, selectNoneBtn}) {
			button.addActionListener(this);
			button.setFocusable(false);
		}
		OKBtn.setText(Res.get("OK"));
		cancelBtn.setText(Res.get("Cancel"));
		selectAllBtn.setText("Select All");
		selectNoneBtn.setText("Select None");
		// The base class sizes the other buttons from these two before the dialog is laid out.
		selectNoneBtn.setSize(selectNoneBtn.getPreferredSize());
		cancelBtn.setSize(cancelBtn.getPreferredSize());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(selectInfo);
		buttons.add(selectAllBtn);
		buttons.add(selectNoneBtn);
		buttons.add(cancelBtn);
		buttons.add(OKBtn);
		JPanel center = new JPanel(new BorderLayout(10, 0));
		center.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		center.add(jFileChooser, BorderLayout.CENTER);
		center.add(jScrollPane1, BorderLayout.EAST);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(header, BorderLayout.NORTH);
		getContentPane().add(center, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter stays with the file chooser, which opens folders and approves files.
		new SetDialogDefault(this);
		pack();
	}

	/**
	 * Changes the header's title, text and icon together with the window title, so the two titles
	 * stay the same.
	 */
	public void setHeader(String title, String text, Icon headerIcon)
	{
		header.setTitle(title);
		header.setMessage(text);
		header.setIcon(headerIcon);
		setTitle(title);
	}
}
