/*
 * Modal Swing dialog in which the user picks a folder and then writes a zipped, timestamped backup
 * of the current project into it. While it is being built, the dialog lays out fixed-position
 * components and shows an approximate backup size read from the project's object and portraits
 * folders. The browse button fills a read-only location field, and that field decides whether OK
 * is enabled. OK builds the backup file name, settles any existing file with the user, hides the
 * dialog and hands off to ProjectUtils, setting the public success flag when a backup file comes
 * back.
 */
package com.gallarel.dlog;

import com.gallarel.model.ProjectUtils;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.Utility;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Calendar;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class BackupProjectDialog extends JDialog {
	private JPanel panel1 = new JPanel();
	private JLabel descriptionLabel = new JLabel();
	private JLabel backupLocLabel = new JLabel();
	private JTextField backupLocField = new JTextField();
	private JButton browseBtn = new JButton();
	private JButton cancelBtn = new JButton();
	private JButton okBtn = new JButton();
	private JLabel approxSpaceLabel = new JLabel();
	
	/**
	 * Set only when the folder chooser is approved; OK is enabled only once the location field
	 * holds this folder's path, so OK never runs with it unset.
	 */
	private File backupDirectory;
	
	private ProjectUtils pUtils;
	private File projectFile;
	private int totalFiles;
	
	/**
	 * Becomes true only when createZippedProjectBackup returns a non-null file; it stays false on
	 * cancel, on a declined overwrite, or when the backup fails.
	 */
	public boolean success = false;
	
	
	public BackupProjectDialog(Frame frame, String title, ProjectUtils pUtils, File projectFile) {
		// The third argument makes the dialog modal.
		super(frame, title, true);
		
		this.pUtils = pUtils;
		this.projectFile = projectFile;
		
		try {
			// The wait cursor covers jbInit, which scans the project folders to size the backup;
			// an exception is only printed, so the dialog may show partly built.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			jbInit();
			setCursor(Cursor.getDefaultCursor());
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		setSize(new Dimension(430, 310));
		setResizable(false);
		
		// With no layout manager, every component is placed by its setBounds call within the fixed
		// 430x310 window.
		panel1.setLayout(null);
		descriptionLabel.setText(Res.get("BackupProjectDescription"));
		descriptionLabel.setBounds(new Rectangle(14, 15, 404, 130));
		descriptionLabel.setVerticalAlignment(SwingConstants.TOP);
		
		backupLocLabel.setText(Res.get("BackupLocation"));
		backupLocLabel.setBounds(new Rectangle(14, 186, 139, 16));
		backupLocField.setEditable(false);
		// Without a highlighter the text cannot be selected; the field is filled only from the
		// folder chooser.
		backupLocField.setHighlighter(null);
		backupLocField.setBounds(new Rectangle(14, 206, 374, 22));
		backupLocField.setBackground(UIManager.getColor("control"));
		
		ImageIcon browseIcon = new ImageIcon(getClass().getResource("/images/dlg/open.gif"));
		browseBtn.setBounds(new Rectangle(390, 205, 24, 24));
		browseBtn.setIcon(browseIcon);
		browseBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browseBtn_actionPerformed(e);
			}
		});
		
		cancelBtn.setBounds(new Rectangle(190, 243, 87, 26));
		cancelBtn.setText(Res.get("Cancel"));
		cancelBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
			}
		});
		
		okBtn.setBounds(new Rectangle(284, 243, 131, 26));
		okBtn.setText(Res.get("BackupProject"));
		okBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okBtn_actionPerformed(e);
			}
		});
		
		new SetDialogDefault(this, okBtn);
		// The location field is still empty here, so OK starts disabled.
		enableOkButton();
		
		approxSpaceLabel.setBounds(new Rectangle(14, 154, 399, 18));
		// The size in megabytes is turned into a string and placed into the resource message.
		String msg = Utility.buildString(Res.get("ApproxBackupSpace"), ""+ getBackupProjectSize()); 
		approxSpaceLabel.setText(msg);
		
		getContentPane().add(panel1);
		panel1.add(descriptionLabel, null);
		panel1.add(backupLocField, null);
		panel1.add(browseBtn, null);
		panel1.add(cancelBtn, null);
		panel1.add(okBtn, null);
		panel1.add(backupLocLabel, null);
		panel1.add(approxSpaceLabel, null);
		
	}

	private void browseBtn_actionPerformed(ActionEvent e) {
		JFileChooser chooser = new JFileChooser();
		
		chooser.setFileHidingEnabled(true);
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setApproveButtonText(Res.get("BackupProjectDialog.SelectFolder"));
		if(chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			backupDirectory = chooser.getSelectedFile();
			backupLocField.setText(backupDirectory.toString());
		}
		// This also runs when the chooser is cancelled, so an earlier selection stays in place and
		// keeps OK enabled.
		enableOkButton();
	}

	private void enableOkButton() {
		if (backupLocField.getText().length() > 0) {
			okBtn.setEnabled(true);
		} 
		else {
			okBtn.setEnabled(false);
		}
		
	}

	private void okBtn_actionPerformed(ActionEvent e) {
		// A project file named Smith.gpr at 09:05 on January 1 gives the name
		// Smith_Jan01_0905.bkp.
		String backupFileName = FileUtils.getFileNameExtensionRemoved(projectFile.getName()) + this.getCurrentDateString() + ".bkp";
		
		// If project zip file already exists, ask user to overwrite or cancel
		File backupProjectFile = new File(backupDirectory, backupFileName);
		// Defaults to YES, so the backup goes ahead when no file with this name exists yet.
		int result = JOptionPane.YES_OPTION;
		if (backupProjectFile.exists()) {
			// Check if user is trying to backup onto himself, if so, display error.
			if (backupFileName.equalsIgnoreCase(projectFile.getName())) {
				JOptionPane.showMessageDialog(this, Res.get("BackupOntoSelfError"), Res.get("BackupProject"),
						JOptionPane.ERROR_MESSAGE);
				return; 
			}
			String msg = Utility.formatRes("BackupExists", projectFile.getName());
			// YES overwrites; NO returns below and leaves the dialog open; CANCEL or closing the
			// prompt (CLOSED_OPTION) hides the dialog without making a backup.
			result = JOptionPane.showConfirmDialog(this, msg, Res.get("BackupProject"), JOptionPane.YES_NO_CANCEL_OPTION);
		}
		
		// If user declines to overwrite, return without doing anything.
		if (result == JOptionPane.NO_OPTION) return;

		// Hide dialog and start backup.
		setVisible(false);
		
		// Only YES reaches this point with a backup to make; CANCEL and CLOSED_OPTION fall through
		// after the dialog is hidden.
		if (result == JOptionPane.YES_OPTION) {
			File backup = pUtils.createZippedProjectBackup(backupProjectFile);
			if (backup != null) success = true;
		}
	}

	/** 
	 * Returns the current date and time as "_MonDD_HHMM". So, the string for January 1 at 9:05
	 * would be "_Jan01_0905".
	 * @return the current date and time as a string
	 */
	private String getCurrentDateString() {
		Calendar today = Calendar.getInstance();
		
		// Get month name part of date string
		String month = "";
		// Calendar.MONTH values are mapped to fixed English abbreviations, so the file name does
		// not depend on the locale.
		switch (today.get(Calendar.MONTH)) {
			case Calendar.JANUARY: month = "Jan"; break;
			case Calendar.FEBRUARY: month = "Feb"; break;
			case Calendar.MARCH: month = "Mar"; break;
			case Calendar.APRIL: month = "Apr"; break;
			case Calendar.MAY: month = "May"; break;
			case Calendar.JUNE: month = "Jun"; break;
			case Calendar.JULY: month = "Jul"; break;
			case Calendar.AUGUST: month = "Aug"; break;
			case Calendar.SEPTEMBER: month = "Sep"; break;
			case Calendar.OCTOBER: month = "Oct"; break;
			case Calendar.NOVEMBER: month = "Nov"; break;
			case Calendar.DECEMBER: month = "Dec"; break;
		}
		
		// Get day part of string
		String day = "" + today.get(Calendar.DAY_OF_MONTH);
		// Pads single digits to two, for example 5 becomes 05; hour and minute below are padded
		// the same way.
		if (day.length() < 2) day = "0"+ day;
		
		String hour = "" + today.get(Calendar.HOUR_OF_DAY);
		if (hour.length() < 2) hour = "0"+ hour;
		
		String minute = "" + today.get(Calendar.MINUTE);
		if (minute.length() < 2) minute = "0"+ minute;
		
		String todaysDate = "_"+ month + day + "_"+ hour + minute;
		
		return todaysDate;
	}
	
	/**
	 * Returns an approximate size of project to be backed up (Object folder + Portraits folder)
	 * @return the size of project in megabytes
	 */
	private int getBackupProjectSize() {
		// A 10 MB allowance is added before any file sizes.
		long total = 10*1024*1024;   // start with 10 MB
		
		String path = pUtils.getProjectObjectFolder();
		File dir = new File(path);
		File[] files = dir.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read, so a missing
		// folder counts as empty.
		if (files == null) files = new File[0];
		totalFiles += files.length;
			
		// Get size of all files in the object folder
		for(int i = 0; i < files.length; i++)
			total += files[i].length();
		
		// Get size of all files in the portraits folder
		path = pUtils.getProjectPortraitsFolder();
		dir = new File(path);
		files = dir.listFiles();
		if (files == null) files = new File[0];
		totalFiles += files.length;

		// Only the direct entries are summed; for a subdirectory, length() does not include the
		// files inside it.
		for(int i = 0; i < files.length; i++)
			total += files[i].length();
		
		// Integer division drops the fraction: 10 MB plus 1.5 MB of files reports 11.
		return (int) (total/(1024*1024));
	}
}
