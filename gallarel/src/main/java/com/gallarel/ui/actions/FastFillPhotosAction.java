/*
 * Runs a one-page wizard that collects photos, then a background worker copies them, in order,
 * into the empty image slots of existing pages under the selected category (or the project's first
 * component). doPhotoFill shows the wizard dialog and reads wizardData once setVisible returns;
 * finished and cancelled set or null that map and hide the dialog. The worker and addImagesToPage
 * share the outer fields files, fIndex and done. fIndex is the next photo to place and keeps
 * advancing across pages, so photos left over when a page is full go to the next page.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.CancelEvent;
import com.gallarel.dlog.CancelListener;
import com.gallarel.dlog.DialogHeaderPanel;
import com.gallarel.dlog.ProgressDialog;
import com.gallarel.dlog.themes.ImageOrgPanel;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.PageListInterface;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.model.Category;
import com.gallarel.model.ImageObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileImageTracker;
import com.gallarel.util.FileUtils;
import com.gallarel.util.ImageDefines;
import com.gallarel.util.MemoryUtil;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;
import com.gallarel.util.Utility;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.netbeans.api.wizard.WizardResultReceiver;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;

public class FastFillPhotosAction extends ApplicationAction implements WizardResultReceiver {
    protected JDialog wizardDialog;
    protected Map<String, Object> wizardData;
    /**
     * Photos taken from the wizard map under key "photos"; assigned by the worker and read by
     * addImagesToPage.
     */
    protected FileImageTracker[] files;
    /**
     * Set once the fill ends; it stops the loop in addImagesToPage and keeps the progress dialog's
     * hide listener from showing it again.
     */
    protected boolean done = false;
    /**
     * Index into files of the next photo to place, shared by all pages of one fill; the worker's
     * constructor resets it to 0.
     */
    protected int fIndex = 0;
    /**
     * Seed map passed to the wizard dialog; cleared and dropped after each run so the next run
     * builds a fresh one.
     */
    protected Map<String, Object> initialMap;

    @InjectedResource(key = "TB_autoFill")
    private ImageIcon largeIcon;

    @InjectedResource(key = "MB_autoFill")
    private ImageIcon smallIcon;

    public FastFillPhotosAction() {
        super(Res.get("AppName"));
        // Injection must come before the putValue calls below, which read the injected icon
        // fields.
        ResourceInjector.get("images").inject(this);

        putValue(SHORT_DESCRIPTION, Res.get("TT_autoFill"));
        putValue(LARGE_ICON_KEY, largeIcon);
        putValue(SMALL_ICON, smallIcon);
    }

    /* (non-Javadoc)
         * @see com.gallarel.ui.actions.ApplicationAction#doAction()
         */
    public int doAction() {
        doPhotoFill();

        return 0;
    }

    /**
     * A worker is started only when finished stored a result; cancelled sets wizardData to null,
     * so nothing runs.
     */
    public void doPhotoFill() {
        // initialize the photo wizard
        wizardDialog = createDialog(createWizard());
        wizardDialog.setVisible(true);

        // get the data from the wizard and start the 'photos' worker thread
        if (wizardData != null) {
            // Print the keys in the map
            if (logger.isDebugEnabled()) {
                Set<String> keys = wizardData.keySet();
                Iterator<String> iter = keys.iterator();

                while (iter.hasNext()) {
                    String key = iter.next();
                    Object value = wizardData.get(key);
                    logger.debug("Key: " + key + " = " + value);
                }
            }

            SwingWorkerVariant worker = null;
            // The worker runs on its own; doPhotoFill does not wait for it and disposes the wizard
            // dialog right away.
            worker = new PhotoFillWorker(Builder.mainDialog.getFrame(), wizardData);
            worker.start();
        }

        // dispose of the dialog
        wizardDialog.dispose();

        if (initialMap != null) {
            initialMap.clear();
            initialMap = null;
        }
    }

    /**
     * The single wizard page is an ImageOrgPanel, and the wizard takes its title from this
     * action's NAME value.
     */
    protected Wizard createWizard() {
        // create wizard panels
        ImageOrgPanel orgPanelType = new ImageOrgPanel();
        orgPanelType.setPreferredSize(new Dimension(525, 430));

        // and stick 'em in the wizard
        Wizard wiz = WizardPage.createWizard((String) this.getValue(Action.NAME),
                new WizardPage[]{orgPanelType});

        return wiz;
    }

    protected JDialog createDialog(Wizard wizard) {
        if (initialMap == null) {
            initialMap = new HashMap<String, Object>();
        }

        // This action is passed as the result receiver, so the wizard reports back through
        // finished or cancelled below.
        JDialog dialog = BookWizardAction.createDialog(wizard, this, initialMap);
        dialog.setTitle((String) this.getValue(Action.NAME));
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getOwner());

        return dialog;
    }

    @SuppressWarnings("unchecked")
    public void finished(Object data) {
        // map from the wizard
        wizardData = (Map<String, Object>) data;


        // Hiding the dialog is what lets doPhotoFill continue past its setVisible call with
        // wizardData set.
        wizardDialog.setVisible(false);
    }

    @SuppressWarnings("unchecked")
    public void cancelled(Map data) {
        // cancel 'n' go
        wizardDialog.setVisible(false);
        wizardData = null;
    }

    /**
     * Fills image objects on the page that have no fileName with photos from files[fIndex] onward.
     * It stops when the page has no empty image slot left, when photos run out, or when done is
     * set. It returns the progress count raised by one per photo placed. Example: with 3 empty
     * slots, fIndex 5 and 7 photos, photos 5 and 6 are placed and fIndex becomes 7. The next pass
     * sees no photos left and ends, and the method returns progressCount + 2.
     */
    protected int addImagesToPage(Page page, ProjectUtils projUtils, ProgressDialog progressDialog, int progressCount) throws InterruptedException {
        int count = files.length;
        List<PageObject> list = page.getPageObjects();
        int size = list.size();
        boolean paged = false;
        Boolean addCaptions;
        String autoCaptions = Prefs.getInstance().getProperty("autoCaptions");

        // Initialize for addCaption call
        addCaptions = false;
        if (autoCaptions != null) {
            // Any value other than "true" (case ignored), or a missing preference, leaves captions
            // off.
            addCaptions = Boolean.valueOf(autoCaptions).booleanValue();
        }

        while (!this.done && !paged) {
            // are we out of files?
            if (fIndex < count) {
                PageObject po = null;
                FileImageTracker item = files[fIndex];

                // look for an image object without a file name
                for (int i = 0; i < size && po == null; i++) {
                    PageObject temp = list.get(i);

                    if (temp.getPropertyValue("fileName") == null && temp instanceof ImageObject) {
                        po = temp;
                    }
                }

                // none to use, no more images on page
                if (po == null) {
                    paged = true;
                } else {
                    File file = new File(files[fIndex].getPath());
                    progressDialog.setCurrentLabel(file.getName(), Res.get("Mix_ImportingLbl"));
                    progressDialog.setCurrentValue(progressCount);
                    // The post-increment shows the count before this photo on both bars, then
                    // advances it for the next one.
                    progressDialog.setOverallValue(progressCount++);
                    progressDialog.echoOutput(Res.get("Mix_ImportingLbl") + " " + file.getName() + "\n");

                    // has user requested a stop, must go...'
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    } else {
                        Thread.yield();
                    }

                    // create low res file
                    File localFile = new File(FileUtils.generateFilename(projUtils.getProjectObjectFolder(), FileUtils.getExtension(file.getName())));
                    String filename = null;
                    try {
                        // Copies the photo into the project object folder under a freshly
                        // generated name that keeps its extension, applying the tracked rotation;
                        // the stored fileName is whatever this call returns.
                        filename = ImageToolKit.copyImageRotated(file.getAbsolutePath(), localFile.getAbsolutePath(), ImageDefines.ROTATERIGHT, item.getRotation());
                        // The pixel size of the source photo, not of the copy, is recorded as the
                        // hires dimensions.
                        Dimension dim = ImageToolKit.getImageSize(file.getAbsolutePath());
                        if (dim != null) {
                            po.setPropertyValueInt("hires_Width", dim.width);
                            po.setPropertyValueInt("hires_Height", dim.height);
                        }
                    } catch (Throwable t) {
                        // A failed copy is reported in the progress dialog, but the photo is still
                        // assigned to this slot with filename left null.
                        ErrorHandler.handleError(t, "Error copying image to project objects folder.", progressDialog);
                    }

                    // create hires file
                    localFile = new File(FileUtils.generateFilename(projUtils.getProjectObjectFolder(), FileUtils.getExtension(file.getName())));
                    // Defaults to the plain name of a second generated file; an unrotated photo is
                    // copied byte for byte under that name, while a rotated one takes the name
                    // returned by copyImageRotated.
                    String hiresFilename = localFile.getName();
                    if (item.getRotation() == 0) {
                        FileUtils.copyFile(file, localFile);
                    } else {
                        try {
                            hiresFilename = ImageToolKit.copyImageRotated(file.getAbsolutePath(), localFile.getAbsolutePath(), ImageDefines.ROTATERIGHT,
                                    item.getRotation(), false);
                        } catch (Throwable t) {
                            ErrorHandler.logError(t);
                            // No hi-res copy was made, so no name is stored; readers fall back to
                            // the rotated fileName copy.
                            hiresFilename = null;
                        }
                    }

                    po.setPropertyValue("fileName", filename);
                    po.setPropertyValue("originalFile", file.getPath());
                    po.setPropertyValueBoolean("templateobj", true);
                    po.setPropertyValue("hiresFileName", hiresFilename);
                    ((ImageObject) po).setBestFit();
                    // fIndex advances only after a slot has taken the photo, so a photo that finds
                    // no slot waits for the next page.
                    fIndex++;
                    if (addCaptions) {
                        // The caption is the file name without its extension, e.g. "beach.jpg"
                        // gives "beach".
                        Builder.mainDialog.getCommander().addCaption(page, po, FileUtils.getFileNameExtensionRemoved(file.getName()));
                    }
                }
            } else {
                paged = true;
            }
        }

        // redraw page
        page.redraw = true;

        // page.redraw is set even when no photo was placed on this page.
        return progressCount;
    }

    /**
     * One fill run: doNonUILogic builds the progress dialog and places the photos, then
     * doUIUpdateLogic refreshes the selection, undo state and canvas.
     */
    protected class PhotoFillWorker extends SwingWorkerVariant {
        private Map<String, Object> map;
        private ProgressDialog progressDialog;
        private boolean canceled;
        private boolean successful;
        private int cPages;
        private ProjectComponent parent;

        public PhotoFillWorker(Component component, Map<String, Object> pMap) {
            super(component);

            map = pMap;
            // Resets the shared outer state so each fill starts again from the first photo.
            files = null;
            done = false;
            fIndex = 0;
        }

        protected void doNonUILogic() {
            // get some global info
            MainDialog app = Builder.mainDialog;

            ImageIcon icon = null;
            try {
                icon = Utility.injectIcon("Header_album");
            } catch (Exception ex) {
                ErrorHandler.logError(ex);
            }

            // create the header
            String title = "Inserting Photos";
            DialogHeaderPanel header = new DialogHeaderPanel(title, "This may be a lengthy process depending on the number of pages and the number of photos to add. Please be patient.", icon);

            // progress dialog
            progressDialog = new ProgressDialog(app.getFrame(), title, header, true);

            progressDialog.addComponentListener(new ComponentAdapter() {
                public void componentHidden(ComponentEvent e) {
                    // Shows the dialog again if it is hidden before the fill has ended or been
                    // cancelled.
                    if (!canceled && !done) {
                        // are we done?  it's ok to show progress
                        progressDialog.setVisible(true);
                    }
                }
            });

            progressDialog.addCancelListener(new CancelListener() {
                public void cancelRequest(CancelEvent ce) {
                    // cancel!
                    canceled = true;
                    // interrupt() is what addImagesToPage detects through Thread.interrupted,
                    // ending the fill between photos.
                    interrupt();
                }
            });

            // The progress dialog is made visible through invokeLater, on the Swing event thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    progressDialog.setVisible(true);
                }
            });

            // get the map values
            progressDialog.setIndeterminate(true);
            files = (FileImageTracker[]) map.get("photos");
            int pMax = files.length;
            Project project = app.getCommander().project;
            // Target is the project's first component by default, a selected category itself, or a
            // selected page's parent; fillInTemplates repeats this choice, and both must agree
            // because parent is rendered later while fillInTemplates fills its own pPC.
            parent = project.getSubComponents().get(0);

            // Use the current page or category or the first page
            ProjTreeNode node = app.getProjTree().getSelectedNode();
            if (node != null) {
                ProjectComponent pcSelect = node.getNodeComponent();
                if (pcSelect instanceof Category) {
                    parent = pcSelect;
                } else if (pcSelect instanceof Page) {
                    parent = pcSelect.getParent();
                }
            }

            // Save so we can tell it was changed after we return
            cPages = parent.getSubComponents().size();

            // Set the progress bar values
            try {
                // fill 'em in
                int progressCount = 0;
                progressDialog.setIndeterminate(false);
                progressDialog.setCurrentMaximum(pMax);
                // Both bars run from 0 to the photo count, since addImagesToPage advances them
                // once per photo placed.
                progressDialog.setOverallMaximum(pMax);
                progressDialog.setCurrentValue(progressCount);
                progressDialog.setOverallValue(progressCount);
                progressCount = fillInTemplates(project, progressCount);

                // is fIndex and files.length equal?
                if (fIndex >= files.length) {
                    done = true;
                }

                progressDialog.setCurrentLabel(Res.get("Finishing"), "");
                progressDialog.setCurrentValue(pMax);
                progressDialog.setOverallValue(pMax);
                progressDialog.echoOutput(Res.get("Finishing") + "\n");
                // Only this path sets successful; an interruption or error leaves it false, so
                // doUIUpdateLogic skips the refresh.
                successful = true;
            } catch (InterruptedException ex) {
                ErrorHandler.logMessage(Res.get("Mix_QM_Interrupted"));
            } catch (OutOfMemoryError error) {
                ErrorHandler.handleError(error, Res.get("ErrorMemError"), progressDialog);
            } catch (Exception ex) {
                ErrorHandler.handleError(ex);
            }

            // mark the fill as finished
            done = true;
            MemoryUtil.gc();
        }

        protected void doUIUpdateLogic() {
            // Refreshes only after a fill that finished without cancellation. The list selection
            // listener is detached around setSelectedIndex, so moving the selection does not
            // trigger the list's usual selection handling. Undo history is discarded before the
            // project is marked dirty.
            if (!canceled && successful) {
                // refresh
                MainDialog app = Builder.mainDialog;

                // Set page list to first changed page
                PageListInterface pageTable = Builder.mainDialog.getPageTable();
                JList pageList = pageTable.getJList();
                pageList.removeListSelectionListener(pageTable.getListSelectionListener());
                pageList.setSelectedIndex(cPages);
                pageTable.getJList().addListSelectionListener(pageTable.getListSelectionListener());

                if (!app.isCanvasMaximized()) {
                    app.selectFrameForSelectedPage();
                }

                // Clear undo/redo stack so user can't remove new info and not mark the project as changed
                app.getUndoManager().discardAllEdits();
                app.refreshUndoRedo();

                // Redraw the pages and mark the project as changed
                app.getCanvas().render(parent);
                app.setProjectDirty();
            }

            // Hidden on every outcome; done is already true, so the listener leaves it hidden.
            progressDialog.setVisible(false);
        }

        /**
         * Visits each child of the target in order, treating each as a Page. After
         * addImagesToPage, each page is selected in the list before savePageButtonImage, and the
         * selection listener stays detached throughout. Pages after the photos run out are still
         * visited; addImagesToPage returns at once for them.
         */
        private int fillInTemplates(Project project, int progressCount) throws Exception {
            // Don't trigger UI update for each page
            PageListInterface pageTable = Builder.mainDialog.getPageTable();
            pageTable.getJList().removeListSelectionListener(pageTable.getListSelectionListener());

            // Start with pages (or parent; page or category was selected)
            ProjectComponent pPC = project.getSubComponents().get(0);
            ProjTreeNode node = Builder.mainDialog.getProjTree().getSelectedNode();
            if (node != null) {
                ProjectComponent pcSelect = node.getNodeComponent();
                if (pcSelect instanceof Category) {
                    pPC = pcSelect;
                } else if (pcSelect instanceof Page) {
                    pPC = pcSelect.getParent();
                }
            }

            try {
                for (Iterator<ProjectComponent> iter = pPC.getSubComponents().iterator(); iter.hasNext(); ) {
                    ProjectComponent pc = iter.next();
                    progressCount = addImagesToPage((Page) pc, project.projUtils, progressDialog, progressCount);

                    pc.redraw = true;
                    pageTable.getJList().setSelectedIndex(pPC.getSubComponents().indexOf(pc));
                    // update the cached thumbnail for the page
                    pageTable.savePageButtonImage();
                }
            } finally {
                // Re-attaching in finally restores the listener even when cancellation or an error
                // ends the loop.
                pageTable.getJList().addListSelectionListener(pageTable.getListSelectionListener());
            }

            return progressCount;
        }
    }
}
