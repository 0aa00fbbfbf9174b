/*
 * Handles a project that is still flagged as new and has no unsaved changes. The user is asked
 * whether to keep it: a kept project is saved, and a discarded one has its folder deleted on a
 * background worker. The confirm dialog is always shown on the Swing event thread, and the answer
 * comes back through the result field.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;
import com.gallarel.util.Utility;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXLabel;

public class CleanupNewProjectAction extends ApplicationAction {

    private int result;

    /**
     * Both fields are read when the action is constructed, so Builder.mainDialog must exist by
     * then.
     */
    private final MainDialog app = Builder.mainDialog;

    private final AppCommander commander = app.getCommander();

    public CleanupNewProjectAction() {
        super("Cleanup New Project");
    }

    public int doAction() {
        // YES is the default result. It is returned unchanged when no prompt is needed or when
        // invokeAndWait fails.
        result = JOptionPane.YES_OPTION;

        if ((commander.project != null) && (commander.project.getPropertyValueBoolean("newProject")) && (!commander.projectDirty)) {
            JXLabel msg = Utility.getWrappedLabel(Res.get("SaveNewProject"), 350);
            if (SwingUtilities.isEventDispatchThread()) {
                result = JOptionPane.showConfirmDialog(app.getFrame(), (Object) msg,
                        FileUtils.getFileNameExtensionRemoved(commander.projectFile.getName()),
                        JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);
            } else {
                try {
                    // invokeAndWait blocks this thread until the dialog closes, so result holds
                    // the user's answer when the check below runs.
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            result = JOptionPane.showConfirmDialog(app.getFrame(), (Object) msg,
                                    FileUtils.getFileNameExtensionRemoved(commander.projectFile.getName()),
                                    JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);
                        }
                    });
                } catch (InterruptedException ex) {
                    logger.debug(ex);
                } catch (InvocationTargetException ex) {
                    logger.debug(ex);
                }
            }

            if (result == JOptionPane.YES_OPTION) {
                int ret = ActionFactory.getAction(SaveAlbumAction.class).doAction();
                // Cancelling the save dialog also deletes the project folder.
                if (ret == JOptionPane.CANCEL_OPTION) {
                    deleteNewProject(commander.projectFile.getParentFile());
                }
            } else {
                // Any answer other than YES, including closing the prompt, deletes the folder.
                deleteNewProject(commander.projectFile.getParentFile());
            }
        }
        return result;
    }

    /**
     * Deletion runs on a worker so the caller returns at once. The worker delegates to
     * DeleteAlbumAction and has no UI step.
     */
    public void deleteNewProject(File projectDir) {
        new DeleteProjectWorker(app.getFrame(), projectDir).start();
    }

    protected class DeleteProjectWorker extends SwingWorkerVariant {

        private final File projectDir;

        public DeleteProjectWorker(Component component, File pProjectDir) {
            super(component);
            projectDir = pProjectDir;
        }

        protected void doNonUILogic() throws RuntimeException {
            DeleteAlbumAction deleteAction = (DeleteAlbumAction) ActionFactory.getAction(DeleteAlbumAction.class);
            deleteAction.deleteAlbum(projectDir);
        }

        protected void doUIUpdateLogic() throws RuntimeException {
        }
    }
}
