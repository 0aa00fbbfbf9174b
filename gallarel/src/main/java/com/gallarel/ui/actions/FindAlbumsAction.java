/*
 * Lets the user pick a start folder, then a background worker walks its subfolders recursively and
 * collects the folders that directly contain a project folder, listing them in a message dialog.
 * dirList and dirCount are fields shared by the worker and its UI update. dirCount is reset before
 * each search, and dirList is emptied once shown.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.ProjectUtils;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class FindAlbumsAction extends ApplicationAction {
    /**
     * Holds the folders that contain a project folder, not the project folders themselves, each at
     * most once.
     */
    private ArrayList<File> dirList = new ArrayList<File>();
    /**
     * Number of subdirectories visited in the current search, shown in the wait pane and the
     * result dialog.
     */
    private long dirCount = 0;

    public FindAlbumsAction() {
        this(Res.get("Item_FindAlbums"));
    }

    public FindAlbumsAction(String pName) {
        super(pName);
    }

    /* (non-Javadoc)
     * @see com.gallarel.ui.actions.ApplicationAction#doAction()
     */
    public int doAction() {
        // set up paremeters for search
        JFrame parent = Builder.mainDialog.getFrame();
        JFileChooser chooser = new JFileChooser();

        // What are we looking for?
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle("Choose location to begin search...");
        chooser.setFileHidingEnabled(true);
        chooser.setApproveButtonText(Res.get("SelectFolder"));
        // Nothing is searched unless the user approves a folder.
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            File startFolder = chooser.getSelectedFile();

            handleSearch(startFolder);
        }
        return 0;
    }

    /**
     * @param path folder to start searching recursively
     */
    private void handleSearch(final File path) {
        SwingWorkerVariant worker = new SwingWorkerVariant(Builder.mainDialog.getFrame()) {
            protected void doNonUILogic() throws RuntimeException {
                searchForProjects(path);
            }

            protected void doUIUpdateLogic() throws RuntimeException {
                // Runs after the walk: hides the wait pane. It shows the results only when at
                // least one folder was found; otherwise only the debug log records the count.
                Builder.mainDialog.showWaitMessage(false, null, null);
                Builder.mainDialog.getWaitPane().setSize(0, 0);

                logger.debug(dirCount + " folders searched.");
                if (dirList.size() > 0) {
                    logger.debug("Found " + dirList.size() + " folders with " + Res.get("Common.project") + "s.");
                    String message = "Projects were found in the following locations:";
                    for (File file : dirList) {
                        message = message + "\n" + file.getAbsolutePath();
                    }
                    dirList.clear();
                    JOptionPane.showMessageDialog(Builder.mainDialog.getFrame(),
                            message, dirCount + " directories searched", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        };
        MainDialog app = Builder.mainDialog;
        // The worker's thread is handed to the wait message before the worker starts.
        app.showWaitMessage(true, "Searching for " + Res.get("Common.project") + "s, please wait.", worker.getThread());

        // Reset here because the count persists in the field between searches.
        dirCount = 0;
        worker.start();
        return;

    }

    /**
     * @param folder starting folder to search
     */
    private void searchForProjects(File folder) {
        Builder.mainDialog.getWaitPane().setText("Searching for " + Res.get("Common.project") + "s, please wait. (" + dirCount + ")");
        // listFiles gives null for an unreadable folder or a non-directory, and that folder is
        // then skipped.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && file.exists()) {
                    dirCount++;
                    // A project folder is not searched further; its parent is recorded once.
                    // Example: if /a/b and /a/c are both project folders, /a is added only once.
                    if (ProjectUtils.isProjectFolder(file)) {
                        // This is a folder with a project in it
                        if (!dirList.contains(folder)) {
                            dirList.add(folder);
                        }
                    } else {
                        // Search this folder too
                        searchForProjects(file);
                    }
                }
            }
        }
    }
}
