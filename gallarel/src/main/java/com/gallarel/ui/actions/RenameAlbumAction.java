/*
 * Renames the open album on disk and updates the running application to match. doAction confirms
 * the request, then prompts in a loop until a name passes the checks. renameAlbum renames the
 * files through renameAlbumFiles, then points the commander, its project, the preferences, the
 * first recent-menu entry and the window title at the new path. The shared parent field is set at
 * the start of doAction and renameAlbum, and renameAlbumFiles and its error dialogs rely on it.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.util.FileUtils;
import com.gallarel.util.InvalidCharacterKeyAdapter;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class RenameAlbumAction extends ApplicationAction {
	/**
	 * The text field of the current name prompt; findInputField leaves it unchanged when the
	 * prompt holds no text field.
	 */
	private JTextField inputField;
	MainDialog parent;

	public RenameAlbumAction() {
		this(Res.get("Item_RenameAlbum"));
	}

    public RenameAlbumAction(String pName) {
    	super(pName);
    }

    /**
     * Builds an HTML error message: {0} is the current name, {1} the requested name and {2} the
     * support text.
     */
    private void showRenameError(Frame parent, String currName, String newName) {
		JOptionPane.showMessageDialog(parent, MessageFormat.format("<html>Unable to rename the \"{0}\" " +
				Res.get("Common.project") + " to \"{1}\".<br>Please try to rename your " +
				Res.get("Common.project") + " again.<br><br>If this problem persists, {2}</html>",
				currName, newName, Res.get("ContactTechSupport")),
	    		"Unable to Rename " + Res.get("Common.Project"), JOptionPane.ERROR_MESSAGE);
    }

	/**
	 * Find the first text field inside the given container and remember it
	 * as the input field.
	 * @param c The container to look through
	 */
	private void findInputField(Container c) {
		// Searches depth first; break ends only the current level, so a match found in a nested
		// container does not stop the outer loop, and a later field can replace it.
		int count = c.getComponentCount();
		Component []comps = c.getComponents();
		for (int i = 0; i < count; ++i) {
			logger.debug("Next component: " + comps[i]);
			if (comps[i] instanceof JTextField) {
				logger.debug("Found text field");
				inputField = (JTextField)comps[i];
				break;
			}
			else if (comps[i] instanceof Container)
				findInputField((Container)comps[i]);
		}
	}

	/**
	 * Rename an album.
	 */
	public int doAction() {
    	parent = Builder.mainDialog;
    	AppCommander commander = parent.getCommander();
    	// Strips one extension, then strips a second one if the bundle extension is left, so the
    	// prompt shows the bare album name.
    	String currProjName = FileUtils.getFileNameExtensionRemoved(commander.projectFile.getName());
    	if (currProjName.endsWith(Res.get("supported.bundle_ext"))) {
    		currProjName = FileUtils.getFileNameExtensionRemoved(currProjName);
    	}
    	if (JOptionPane.showConfirmDialog(parent.getFrame(), Res.get("MsgVerifyRename"),
    			"Confirm Rename Request", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
    		boolean bNameOk = false;
    		String newProjName = null;
    		File projFolder = null;
    		File currProjFile = null;
    		File newProjFolder = null;
    		String bndlExt = "";
			// Outside macOS, or when the feature is off, bndlExt stays empty and folder names get
			// no suffix.
			if (Utility.isMacOS() && FeatureMap.getInstance().get("ProjectBundleExtensions")) {
				bndlExt = Res.get("supported.bundle_ext");
			}
			
    		// Repeats the prompt after each rejected name; cancelling, closing or entering a blank
    		// name returns without renaming anything.
    		while (!bNameOk) {
    			newProjName = null;
                JOptionPane op = new JOptionPane(MessageFormat.format("Enter the new name for the \"{0}\" "
                		+ Res.get("Common.project") + ":", currProjName),
                		JOptionPane.INFORMATION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
                // The input text field exists only once input is requested, so this call comes
                // before the search for it.
                op.setWantsInput(true);
                findInputField(op);
                if (null != inputField) {
        			inputField.addKeyListener(
        				new InvalidCharacterKeyAdapter(inputField));
                }
                // createDialog gives a modal dialog, so setVisible blocks until the user closes
                // it.
                JDialog dialog = op.createDialog(parent.getFrame(), "New " + Res.get("Common.Project") + " Name");
                dialog.setVisible(true);
                Object value = op.getValue();
                // The value is null when the dialog is closed without a button; otherwise it holds
                // the chosen option as an Integer.
                if (value == null || Integer.valueOf(value.toString()).intValue() != JOptionPane.OK_OPTION)
                     return 0;
                newProjName = ((String)op.getInputValue()).trim();
                if (newProjName == null || newProjName.equals(""))
                	return 0;
				currProjFile = commander.projectFile;
            	projFolder = currProjFile.getParentFile();
            	logger.debug("Project folder: " + projFolder);
            	// Checks the same sibling folder that renameAlbumFiles will create: the new name
            	// plus bndlExt, beside the current project folder.
            	newProjFolder = new File(projFolder.getParentFile(), newProjName + bndlExt);
                logger.debug("Checking if new project folder exists: " + newProjFolder);
            	if (newProjFolder.exists()) {
					JOptionPane.showMessageDialog(parent.getFrame(),
							 MessageFormat.format(Res.get("Common.ProjectArticle") + " " +
							 Res.get("Common.project") + " with the name \"{0}\" already exists. Please choose another name.", newProjName),
							Res.get("Common.Project") + " Name Already Exists", JOptionPane.WARNING_MESSAGE);
            	}
            	else if (newProjName.length() >= 28) {
					// The limit applies to the trimmed name without bndlExt: 27 characters pass,
					// and 28 are rejected.
					JOptionPane.showMessageDialog(parent.getFrame(),
					"The " + Res.get("Common.project") + " name can be no more than 27 characters. Please choose another name.",
					Res.get("Common.Project") + " Name Too long", JOptionPane.WARNING_MESSAGE);
            	}
                else
                	bNameOk = true;
    		}
    			
			// The name passed on already carries the bundle suffix, so the file and the folder are
			// both given it.
			renameAlbum(newProjName + bndlExt);
    	}
		return 0;
	}

	/**
	 * Rename a project (album)
	 */
	public int renameAlbum(String newProjName) {
    	parent = Builder.mainDialog;
    	AppCommander commander = parent.getCommander();
    	File currProjFile = commander.projectFile;
    	File projFolder = currProjFile.getParentFile();
    	File newProjFolder = new File(projFolder.getParentFile(), newProjName);
    	String currProjName = FileUtils.getFileNameExtensionRemoved(commander.projectFile.getName());
    	if (currProjName.endsWith(Res.get("supported.bundle_ext"))) {
    		currProjName = FileUtils.getFileNameExtensionRemoved(currProjName);
    	}
    	
    	// Returns null after any failure, in which case no in-memory state, preference, menu entry
    	// or title is changed.
    	File newProjFile = renameAlbumFiles(currProjFile, newProjName);
		if (newProjFile == null) {
			return 0;
		}
		newProjFile = new File(newProjFolder, newProjFile.getName());
		commander.projectFile = newProjFile;
    	commander.project.setProjectFileName(newProjFile.getAbsolutePath());
    	commander.project.resetProjUtils();
    	commander.setProjectUtils(commander.project.projUtils);
    	Prefs.getInstance().setProperty("project", newProjFile.getAbsolutePath());
    	// Drops the bundle suffix so the menu item and the title show the bare name.
    	if (newProjName.endsWith(Res.get("supported.bundle_ext"))) {
    		newProjName = FileUtils.getFileNameExtensionRemoved(newProjName);
    	}
    	JMenu pMenu = parent.getRecentMenu();
    	// Checks only the first recent entry, and changes it only when its text matches the old
    	// name exactly.
    	Component c = pMenu.getMenuComponent(0);
    	if (c instanceof JMenuItem) {
    		JMenuItem item = (JMenuItem)c;
    		if (item.getText().equals(currProjName)) {
    			item.setText(newProjName);
    			item.setActionCommand(newProjFile.getAbsolutePath());
    			Prefs.getInstance().setProperty("Recent", newProjFile.getAbsolutePath());
    		}
    	}
    	parent.getFrame().setTitle(MessageFormat.format(Res.get("MainWindowName"),
           	 Res.get("AppName"), Res.get("BuilderVersion")) +  " - " + newProjName);
		return 0;
	}

	/**
	 * Rename the project (album) files, i.e., the project file and its folder.
	 * @param oldProjFile the original project file
	 * @param newProjName the new name for the project
	 * @return the new Project file
	 */
	public File renameAlbumFiles(File oldProjFile, String newProjName) {
        // Renames the file while it is still inside the old folder, then renames the folder. For
        // example, with the name Trip, Old/Old.ext first becomes Old/Trip plus the project
        // extension, and then the folder Old becomes Trip.
        File projFolder = oldProjFile.getParentFile();
    	File newProjFile = new File(projFolder, newProjName + Res.get("project_ext"));
		logger.debug("Renaming " + oldProjFile + " to:\n" + newProjFile);
		// Keeps the original path so the file can be renamed back if the folder rename fails.
		File justInCase = new File(oldProjFile.getAbsolutePath()); // in case something goes wrong
		if (newProjFile.exists()) {
			// An existing project file stops the rename; for the folder, renameTo alone decides success.
			JOptionPane.showMessageDialog(parent.getFrame(), "Project file already exists!",
					"ProjectFile", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		if (!oldProjFile.renameTo(newProjFile)) {
	    	String currProjName = FileUtils.getFileNameExtensionRemoved(oldProjFile.getName());
			showRenameError(parent.getFrame(), currProjName, newProjName);
			return null;
		}
		File newProjFolder = new File(projFolder.getParentFile(), newProjName);
		logger.debug("Renaming project folder to: " + newProjFolder);
		if (newProjFolder.exists()) {
			JOptionPane.showMessageDialog(parent.getFrame(), "Project dir already exists!",
					"ProjectDirectory", JOptionPane.ERROR_MESSAGE);
		}
		// If this fails, the file rename is reversed, so the disk is left as it was before the
		// call.
		if (!projFolder.renameTo(newProjFolder)) {
	    	String currProjName = FileUtils.getFileNameExtensionRemoved(oldProjFile.getName());
			logger.debug("Renaming back to: " + justInCase);
			newProjFile.renameTo(justInCase); // clean up project file
			showRenameError(parent.getFrame(), currProjName, newProjName);
			return null;
		}
		// The file moved along with its folder, so its new path is the new folder plus the new
		// file name.
		return new File(newProjFolder, newProjFile.getName());
	}
}
