/*
 * Shows a modal file-picker dialog built around a JFileChooser that accepts a single file type
 * group, with a status label and, when Utility.isQuickTimeInstalled() returns true, a preview pane
 * to the right. The constructor compares the requested extension list with the three predefined
 * lists to pick the filter description and header icon. After that, chooser events drive the
 * dialog. Selection changes update the preview and the status text. An approve or cancel action
 * records the chosen path and hides the dialog, and only an approval sets the success flag.
 * getFileName() and succeeded() then report the outcome.
 */
package com.gallarel.dlog;

import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.MemoryUtil;
import com.gallarel.util.Res;
import com.gallarel.util.UsableFileFilter;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

public class FilePreviewDialog extends JDialog implements ActionListener, PropertyChangeListener {
	public static final String typeImage = "jpeg,jpg,gif,tif,tiff,pct,pict,pic,bmp,png,jp2,qtif,qti,dib,jpe,pntg,pnt,mac,tga,targa";
	public static final String typeAudio = "au,wav,mp3,aif,aiff,mid,midi,m4a,aac,3gp";
	public static final String typeVideo = "mov,mpg,mpeg,avi,swf,mp4,dv";
	/**
	 * Joins the three lists. Passing this, or any string not exactly equal to one of the three, to
	 * a constructor gives the generic description and the camera icon.
	 */
	public static final String typeAll = typeImage + "," + typeAudio + "," + typeVideo;

	protected JFileChooser chooser;
	protected FilePreview preview;
	protected JLabel commentArea;
	protected String fileName = null;
	/**
	 * Stays false unless the chooser fires its approve action while a regular file is selected.
	 */
	private boolean success = false;
	/**
	 * getDimension hands out this same object, and setDimension writes its fields in place, so any
	 * holder of the returned object sees later changes.
	 */
	protected Dimension dimension = new Dimension();
	private JPanel previewPanel = new JPanel();

	private String title;
	private Icon icon;
	static Logger logger = Logger.getLogger(FilePreviewDialog.class);

	public FilePreviewDialog(Dialog f, String title, String dir, String types) {
		super(f, Res.get("AppName"), true);
		initDialog(f, title, dir, types);
	}

	public FilePreviewDialog(Frame f, String title, String dir, String types) {
		super(f, Res.get("AppName"), true);
		initDialog(f, title, dir, types);
	}

	/**
	 * Matching is by exact string equality, so a reordered extension list is treated as generic.
	 * types must not be null. A null dir gives JFileChooser a null directory, which opens the
	 * user's default directory.
	 */
	private void initDialog(Window f, String title, String dir, String types) {
		this.title = title;
		File dirFile = dir == null ? null : new File(dir);
		chooser = new JFileChooser(dirFile);
		String description = Res.get("YearbookFiles");
		if (types.equals(typeImage)) {
			description = Res.get("YearbookImages");
			icon = new ImageIcon(getClass().getResource("/images/dlg/camera.png"));
		} else if (types.equals(typeAudio)) {
			description = Res.get("YearbookAudio");
			// Uses the narration icon when the owner is a PageProperties dialog, and the plain
			// audio icon otherwise.
			if (f instanceof PageProperties)
				icon = new ImageIcon(getClass().getResource("/images/dlg/narration.png"));
			else
				icon = new ImageIcon(getClass().getResource("/images/dlg/audio.png"));
		} else if (types.equals(typeVideo)) {
			description = Res.get("YearbookVideo");
			icon = new ImageIcon(getClass().getResource("/images/dlg/add-movie.png"));
		} else {
			icon = new ImageIcon(getClass().getResource("/images/dlg/camera.png"));
		}
		UsableFileFilter filter = new UsableFileFilter(Utility.toArray(types), description);

		chooser.setMultiSelectionEnabled(false);
		// With the accept-all filter turned off, the filter built above is the only one the user
		// can choose.
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileFilter(filter);
		chooser.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Layout errors go to ErrorHandler instead of failing the constructor, so the dialog can
		// come up partly built.
		try {
			jbInit();
		} catch (Exception e) {
			ErrorHandler.handleError(e);
		}
	}

	private void jbInit() throws Exception {
		String headerStr = Res.get("MediaFilePreviewHeader");
		DialogHeaderPanel header = new DialogHeaderPanel(title, headerStr, icon);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(header, BorderLayout.NORTH);

		// The preview panel is built only under this condition, and the other preview calls below
		// check the same condition because preview stays null otherwise.
		if (Utility.isQuickTimeInstalled()) {
			preview = new FilePreview();
			preview.setPreferredSize(new Dimension(184, 184));
			preview.addHierarchyBoundsListener(new HierarchyBoundsAdapter() {
				@Override
				public void ancestorResized(HierarchyEvent e) {
					// Reloads only when the resized ancestor is previewPanel itself, so resizes of
					// outer containers are ignored.
					if (e.getChanged() == previewPanel)
						preview.loadImage();
				}
			});

			previewPanel.setMinimumSize(new Dimension(128, 128));
			previewPanel.setPreferredSize(new Dimension(256, 256));
			previewPanel.setLayout(new java.awt.BorderLayout());
			previewPanel.add(new JScrollPane(preview), BorderLayout.CENTER);
			previewPanel.setBorder(BorderFactory.createTitledBorder(
					BorderFactory.createEmptyBorder(5, 0, 12, 5), Res.get("Preview"), TitledBorder.CENTER,
					TitledBorder.TOP));
		}

		commentArea = new JLabel(Res.get("SelectFile"), SwingConstants.LEFT);
		commentArea.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		JPanel commentPanel = new JPanel();
		commentPanel.setLayout(new BorderLayout());
		commentPanel.add(new JSeparator(), BorderLayout.NORTH);
		commentPanel.add(commentArea, BorderLayout.SOUTH);
		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new BorderLayout());
		controlPanel.add(commentPanel, BorderLayout.SOUTH);
		controlPanel.add(chooser, BorderLayout.CENTER);

		if (Utility.isQuickTimeInstalled())
			getContentPane().add(previewPanel, BorderLayout.EAST);
		getContentPane().add(controlPanel, BorderLayout.CENTER);

		pack();
		setLocationRelativeTo(getOwner());
		// Closing the window hides it without touching fileName or success, so succeeded() stays
		// false.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				setVisible(false);
				if (Utility.isQuickTimeInstalled())
					preview.closePlayer();
			}
		});
		chooser.addActionListener(this);
		chooser.addPropertyChangeListener(this);
	}

	public String getFileName() {
		return fileName;
	}

	public boolean succeeded() {
		return success;
	}

	/**
	 * JFileChooser fires this for both approve and cancel. A cancel with a file selected still
	 * records fileName but leaves success false. The preview is released afterwards.
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {
		chooser.getFileSelectionMode();
		File selectedFile = chooser.getSelectedFile();

		if (selectedFile != null && selectedFile.isFile()) {
			fileName = selectedFile.getPath();
			// ApproveSelection is the command string of JFileChooser.APPROVE_SELECTION, so the
			// cancel command never sets success.
			if (evt.getActionCommand().contentEquals("ApproveSelection"))
				success = true;
		}

		setVisible(false);
		if (Utility.isQuickTimeInstalled()) {
			preview.closePlayer();
			preview.clearPreview();
		}
		preview = null;
		MemoryUtil.gc();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// This is the value of JFileChooser.SELECTED_FILE_CHANGED_PROPERTY. A null new value means
		// the selection was cleared.
		if (evt.getPropertyName().equals("SelectedFileChangedProperty")) {
			File selectedFile = (File) evt.getNewValue();
			if (selectedFile == null) {
				if (Utility.isQuickTimeInstalled()) {
					preview.clearPreview();
					preview.closePlayer();
				}
				return;
			}
			if (selectedFile.isFile() && selectedFile.canRead()) {
				if (Utility.isQuickTimeInstalled()) {
					preview.setFile(selectedFile);
					// Before the dialog is showing, only the file is stored. Loading waits until a
					// resize of previewPanel triggers the listener.
					if (isShowing()) {
						preview.loadImage();
						Dimension dim = getSize();
						// Growing the window by one pixel and restoring it forces a layout and
						// repaint that pick up the new preview content.
						setSize(dim.width + 1, dim.height);
						setSize(dim.width, dim.height);
					}
				}
				commentArea.setText(Res.get("DblClickForFile"));
			} else {
				// A directory or missing path gets the NotAFile message. A regular file reaches
				// the else branch only because it cannot be read.
				if (Utility.isQuickTimeInstalled())
					preview.clearPreview();
				if (!selectedFile.isFile())
					commentArea.setText(Res.get("NotAFile"));
				else
					commentArea.setText(Res.get("NotReadable."));
			}
		}
	}

	public Dimension getDimension() {
		return dimension;
	}

	private void setDimension(int x, int y) {
		dimension.width = x;
		dimension.height = y;
	}

	/**
	 * Holds the file chosen for preview. Loading shows a wait cursor on the enclosing dialog while
	 * it classifies the file.
	 */
	protected class FilePreview extends JPanel {
		File file = null;

		public void loadImage() {
			if (file == null)
				return;

			FilePreviewDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			String extension = FileUtils.getExtensionOnly(file.getName().toLowerCase());
			// Classifies by substring search of the lower-cased extension in the comma-separated
			// lists, checking audio, then video, then image.
			if (typeAudio.indexOf(extension) > -1) {
				validate();
			} else if (typeVideo.indexOf(extension) > -1) {
				validate();
			} else if (typeImage.indexOf(extension) > -1) {
			}
			FilePreviewDialog.this.setCursor(Cursor.getDefaultCursor());
		}

		public void closePlayer() {
		}

		/**
		 * Clearing is best effort. Any exception is swallowed, such as a NullPointerException when
		 * getGraphics() returns null for a panel that is not displayable.
		 */
		public void clearPreview() {
			try {
				getGraphics().clearRect(0, 0, preview.getWidth(), preview.getHeight());
			} catch (Exception e) {
			}
		}

		public void setFile(File previewFile) {
			file = previewFile;
		}

	}

}
