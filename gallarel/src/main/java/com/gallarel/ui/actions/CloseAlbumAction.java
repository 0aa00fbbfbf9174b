/*
 * Closes the open project and resets the main window to its empty state. A dirty project first
 * gets a save prompt. A project flagged as new is then offered to be kept, and its folder is
 * scheduled for deletion after the close when the flag is still set. Unless the user cancels, the
 * teardown runs in order: it drops undo history, empties the internal and system clipboards,
 * clears the canvas, tree, desktop and panels, deletes temp files, nulls the commander's project
 * and file, and fires a CLOSED project event. The result of the last prompt is returned.
 */
package com.gallarel.ui.actions;

import com.gallarel.event.ProjectEvent;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectUtils;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.MemoryUtil;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXLabel;

/**
 * @see SaveAlbumAction
 */
public class CloseAlbumAction extends ApplicationAction {

    /**
     * Written from the event-thread Runnables below, so it is a field rather than a local. It
     * holds the last answer, which decides whether the teardown runs and is also returned.
     */
    int result;

    MainDialog app;

    AppCommander commander;

    public CloseAlbumAction() {
        this(Res.get("Item_Close"));
    }

    public CloseAlbumAction(String pName) {
        super(pName);
        // Close KeyStroke
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
    }

    /**
     * Do performance logic here.
     */
    public int doAction() {
        // app and commander are refreshed on every call rather than at construction.
        app = Builder.mainDialog;
        commander = Builder.mainDialog.getCommander();
        result = 0;
        // if active project exists
        if (commander.project != null) {
            // With the preview open, the close is refused and CANCEL_OPTION is returned before
            // setCommandStates runs.
            if (app.isPreviewOpen() == true) {
                return JOptionPane.CANCEL_OPTION;
            }
            // Set the Current Version.
            commander.project.setPropertyValue("version", Res.get("BuilderVersion"));
            // check if there is a file
            if (commander.projectFile != null) {
                // check if there are changes to the album
                if (commander.projectDirty) {

                    // The save prompt is shown directly when already on the event thread, and
                    // otherwise through invokeAndWait, which blocks until the user answers. A
                    // failed invokeAndWait is only logged and leaves result at 0.
                    if (SwingUtilities.isEventDispatchThread()) {
                        String projName = FileUtils.getFileNameExtensionRemoved(commander.projectFile.getName());
                        // The extension is removed a second time when what remains still ends with
                        // the bundle extension, so a name carrying both shows only its base in the
                        // dialog title.
                        if (projName.endsWith(Res.get("supported.bundle_ext"))) {
                            projName = FileUtils.getFileNameExtensionRemoved(projName);
                        }
                        result = JOptionPane.showConfirmDialog(app.getFrame(), Res.get("SaveString"),
                                projName, JOptionPane.YES_NO_CANCEL_OPTION);
                    } else {
                        try {
                            SwingUtilities.invokeAndWait(new Runnable() {

                                public void run() {
                                    String projName = FileUtils.getFileNameExtensionRemoved(commander.projectFile.getName());
                                    if (projName.endsWith(Res.get("supported.bundle_ext"))) {
                                        projName = FileUtils.getFileNameExtensionRemoved(projName);
                                    }
                                    result = JOptionPane.showConfirmDialog(app.getFrame(), Res.get("SaveString"),
                                            projName, JOptionPane.YES_NO_CANCEL_OPTION);
                                }
                            });
                        } catch (InterruptedException ex) {
                            logger.debug(ex);
                        } catch (InvocationTargetException ex) {
                            logger.debug(ex);
                        }
                    }

                    // Only YES saves. NO continues without saving, and CANCEL stops the teardown
                    // below.
                    if (result == JOptionPane.YES_OPTION) {
                        ActionFactory.getAction(SaveAlbumAction.class).doAction();
                    }
                }
            }
            
            // projectDirty is read here, after any save above. When this prompt runs, it
            // overwrites the earlier answer in result.
            if (commander.project.getPropertyValueBoolean("newProject") == true
                    && (!commander.projectDirty || (result == JOptionPane.NO_OPTION))) {
                // Ask whether the new project should be kept.
                JXLabel msg = Utility.getWrappedLabel(Res.get("SaveNewProject"), 350);
                if (SwingUtilities.isEventDispatchThread()) {
                    String projName = FileUtils.getFileNameExtensionRemoved(commander.projectFile.getName());
                    if (projName.endsWith(Res.get("supported.bundle_ext"))) {
                        projName = FileUtils.getFileNameExtensionRemoved(projName);
                    }
                    result = JOptionPane.showConfirmDialog(app.getFrame(), (Object) msg,
                            projName, JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);
                } else {
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {

                            public void run() {
                                String projName = FileUtils.getFileNameExtensionRemoved(commander.projectFile.getName());
                                if (projName.endsWith(Res.get("supported.bundle_ext"))) {
                                    projName = FileUtils.getFileNameExtensionRemoved(projName);
                                }
                                result = JOptionPane.showConfirmDialog(app.getFrame(), (Object) msg,
                                        projName, JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);
                            }
                        });
                    } catch (InterruptedException ex) {
                        logger.debug(ex);
                    } catch (InvocationTargetException ex) {
                        logger.debug(ex);
                    }

                }

                // YES saves the new project. With NO, the newProject flag read later in the
                // teardown decides whether its folder is deleted.
                if (result == JOptionPane.YES_OPTION) {
                    ActionFactory.getAction(SaveAlbumAction.class).doAction();
                }
            }

            //Lets show a wait cursor.
            if (result != JOptionPane.CANCEL_OPTION && result != JOptionPane.CLOSED_OPTION) {
                // The teardown runs for YES, NO, and the initial 0 when no prompt was shown.
                // CANCEL and a closed prompt skip it and leave the project open.
                app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                
                // Undo history is dropped so that no edit can be undone against the closed
                // project.
                app.getUndoManager().discardAllEdits();
                app.refreshUndoRedo();
                
                //Clear the clip.
                List<PageObject> clip = app.getCommander().clip;
                // The system clipboard is checked only when the internal clip held objects; each
                // object is cleaned before the list is cleared.
                if (!clip.isEmpty()) {
                    for (int i = 0; i < clip.size(); i++) {
                        clip.get(i).clean();
                    }
                    clip.clear();
                    
                    //Put a do-nothing object on the clipboard, thus invalidating and
                    //clearing the paste buffer as far as the system is concerned.
                    clearSystemClipboard();
                }
                
                app.getCanvas().setViewMode(ProjectCanvas.ViewMode.SINGLE);
                
                app.getCanvas().cleanUp();
                // The maximum output size is reset to these fixed values while no project is open.
                ProjectDefines.setMaxOutputSize(2550, 2550);
                app.maximizeCanvas(true);
                
                // clear the canvas
                app.getCanvas().render(null);
                app.getAlbumEditPanel().setStateForPage(null);
                
                // Roots and frames are cleared after rendering null, leaving the canvas, tree and
                // desktop empty.
                app.getCanvas().setRoot(null);
                app.getProjTree().setRoot(null);
                app.getProjTree().clear();
                app.getDesktopPane().removeAllFrames();
                
                commander.clearPageTable();
                commander.updateMusicPanel();
                
                // clear the crop trim area
                commander.toggleCropTrimArea("Remove");
                commander.showPageInstructions(false);
                
                
                app.getStatusArea().setText("");
                app.getFrame().setTitle(
                        MessageFormat.format(Res.get("MainWindowName"), Res.get("AppName"),
                        Res.get("BuilderVersion")));
                
                //Delete the tempfiles.
                commander.project.projUtils.deleteTempFiles();
                
                app.getFillGauge().setGaugeLevel(0);
                
                commander.project.clean();
                app.getFrame().setCursor(Cursor.getDefaultCursor());
                
                // Remember whether this was a new project, so its directory
                // can be removed once the project is closed.
                boolean isNew = commander.project.getPropertyValueBoolean("newProject");
                // The new-project flag and the folder are captured here because project and
                // projectFile are set to null just below.
                File projectDir = commander.projectFile.getParentFile();
                
                commander.project = null;
                commander.projectFile = null;
                
                ProjectUtils.clearUsedBackgrounds();
                
                // Clear any embellishment dialog that might be open.
                AddEmbellishmentAction addEmbellishAction = (AddEmbellishmentAction) ActionFactory.getAction(AddEmbellishmentAction.class);
                addEmbellishAction.disposeDialog();
                
                // The dirty flag is reset before the CLOSED event, so listeners see no pending
                // changes.
                commander.projectDirty = false;
                
                ((AppFrame) app).fireProjectEvent(ProjectEvent.EVENT.CLOSED);
                
                
                MemoryUtil.gc();
                // A new project's folder is deleted on a background worker, after the CLOSED event
                // and the garbage-collection request.
                if (isNew == true) {
                    CleanupNewProjectAction cleanupAction = (CleanupNewProjectAction) ActionFactory.getAction(CleanupNewProjectAction.class);
                    cleanupAction.deleteNewProject(projectDir);
                    
                }
            }
        }

        // Reached on every path except the preview-open return, so command states match whether a
        // project is still open.
        app.setCommandStates();
        return result;

    }

    /**
     * Replaces the system clipboard with an empty transferable only when it holds this
     * application's page-object text; content from other programs is left in place.
     */
    public void clearSystemClipboard() {
        try {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // Get the Contents (cut/copy) that's currently on the clipboard.
            Transferable content = clipboard.getContents(null);
            if (content != null) {
                // Content without a string flavor makes getTransferData throw. That exception is
                // logged below and leaves the clipboard untouched.
                String s = (String) content.getTransferData(DataFlavor.stringFlavor);
                if (s != null) {
                    // Search for text that matches this application's page object marker.
                    if (s.equals(Res.get("AppName") + " Page Object")) {
                        // Clear the clipboard. This will prevent this text from
                        // antagonizing other applications that run in the foreground.
                        Transferable trans = new Transferable() {
                            
                            // Offers no flavors and refuses every request, so a paste in another
                            // program finds nothing.
                            public DataFlavor[] getTransferDataFlavors() {
                                return new DataFlavor[0];
                            }
                            
                            public boolean isDataFlavorSupported(DataFlavor flavor) {
                                return false;
                            }
                            
                            public Object getTransferData(DataFlavor flavor)
                                    throws UnsupportedFlavorException {
                                throw new UnsupportedFlavorException(flavor);
                            }
                        };
                        clipboard.setContents(trans, null);
                    }
                }
            }
        } catch (Exception e) {
            ErrorHandler.logError(e);
        }
    }
}
