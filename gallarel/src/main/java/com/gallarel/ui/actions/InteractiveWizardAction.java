/*
 * Builds an interactive album for the current project, either burned straight to disc or written
 * to an ISO image, after checking the trial and feature flags. A branching wizard collects the
 * options: the cdBurnRadio choice decides whether the summary page follows directly or comes after
 * an export location page. Once the wizard finishes, doAction checks for active pages, prepares a
 * compile folder inside the project's main folder, compiles the runtime there and hands the result
 * to CDBurner. It then reopens the project and takes the project object from the project tree
 * root. The steps talk to each other through static ProjectUtils fields (activePagesInProject,
 * compiledProjectSize, cCanceled).
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.CDBurner;
import com.gallarel.dlog.wizard.BookSummary;
import com.gallarel.dlog.wizard.ExportLocation;
import com.gallarel.dlog.wizard.InteractiveOptions;
import com.gallarel.dlog.wizard.SRWizardPage;
import com.gallarel.dlog.wizard.WizardWelcome;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ProjTreeInterface;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.licensing.ProductKey;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectUtils;
import com.gallarel.renderer.ExportJpegImagesWorker;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.MemoryUtil;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.MessageFormat;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.netbeans.api.wizard.WizardResultReceiver;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardBranchController;
import org.netbeans.spi.wizard.WizardPage;

/**
 * Provides the Action implementation for the Interactive Wizard.
 */
public class InteractiveWizardAction extends ApplicationAction implements WizardResultReceiver {
    /**
     * Stays null if icon injection throws, since the failure is ignored.
     */
    private ImageIcon smallIcon;

    /**
     * Injected in the constructor; only used by setWizardPageBackgroundColor.
     */
    @InjectedResource (key = "common.panelBackground")
    private Color backgroundColor;

    //holds the values entered into the wizard dialog
    protected Map<String, Object> wizardData;
    //the wizard dialog
    protected JDialog dialog;

    public InteractiveWizardAction() {
        this("Interactive Album Wizard");
    }

    public InteractiveWizardAction(String pName) {
        super(pName);
        // Fills the annotated fields, including backgroundColor, before the icon is set up.
        ResourceInjector.get().inject(true, this);
        // Setup components
        try {
            this.smallIcon = Utility.injectIcon("MB_interactive");
        } catch (Throwable t) {
            //do nothing
        }
        this.putValue(Action.SMALL_ICON, smallIcon);
    }

    public void doWithinAction(JDialog dialog) {
        //hook for subclasses to adjust the dialog before it is shown
    }

    /**
     * Returns -1 when output is disabled, no active pages exist, the compile location is blocked,
     * or the overwrite is declined; otherwise returns 0.
     */
    @SuppressWarnings ("unchecked")
    @Override
    public int doAction() {
        //disallow interactive CDROM output from Trial release unless Feature is specifically enabled
        if ((Builder.getRunMode() == ProductKey.APP_TYPES.TRIAL) && FeatureMap.getInstance().get("LimitedTrial")) {
            Builder.mainDialog.getCommander().doRegister();
            return 0;
        } else {
            boolean bEnableCDOutput = FeatureMap.getInstance().get("EnableInteractiveDisc");
            if (!bEnableCDOutput) {
                // If the icon cannot be loaded, the message is still shown, with a null icon.
                ImageIcon icon = null;

                try {
                    icon = Utility.injectIcon("Header_interactive");
                } catch (Exception ex) {
                    ErrorHandler.handleError(ex);
                }

                JOptionPane.showMessageDialog(Builder.mainDialog.getFrame(),
                                              MessageFormat.format(Res.get("FeatureNotAvailable.CD"), new Object[]{Res.get("AppName")}), Res.get("AppName"),
                                              JOptionPane.PLAIN_MESSAGE, icon);
                return -1;
            }
            if (JpegWizardAction.isProjectSaved()) {
                //save the page button image if the project has changes
                if (Builder.mainDialog.getCommander().projectDirty) {
                    Builder.mainDialog.getPageTable().savePageButtonImage();
                }

                Wizard wizard = createWizard();

                //make and show the dialog
                dialog = BookWizardAction.createDialog(wizard, this);
                dialog.setTitle((String)getValue(Action.NAME));
                doWithinAction(dialog);
                dialog.setVisible(true);
                // The dialog is disposed before wizardData is read; the receiver callbacks have
                // already stored or cleared it.
                dialog.dispose();

                if (wizardData != null) {
                    if (logger.isDebugEnabled()) {
                        for (String key : wizardData.keySet()) {
                            Object value = wizardData.get(key);
                            logger.debug("Key: " + key + " = " + value);
                        }
                    }

                    MainDialog app = Builder.mainDialog;
                    AppCommander commander = app.getCommander();
                    //have active pages?
                    ProjectUtils.activePagesInProject = 0;
                    ProjectUtils.countActivePagesInProject(commander.project);

                    if (ProjectUtils.activePagesInProject < 1) {
                        JOptionPane.showMessageDialog(app.getFrame(), Res.get("CompileNoPages"));

                        return -1;
                    }

                    // Compilation happens inside the project's main folder; a plain file at that
                    // path blocks it.
                    File compLocFolder = new File(commander.project.projUtils.getProjectMainFolder());

                    if (compLocFolder.isFile()) {
                        JOptionPane.showMessageDialog(app.getFrame(), Res.get("CompileFileExists"));

                        return -1;
                    }

                    // For a main folder named Album this gives Album/Album, with the compile
                    // folder one level deeper under the mvresourceDir name.
                    File parentFolder = new File(compLocFolder,
                                                 compLocFolder.getName());
                    File compFolder = new File(parentFolder, Res.get("mvresourceDir"));

                    // An existing compile folder is only replaced after the user confirms; the old
                    // content is deleted first.
                    if (compFolder.exists()) {
                        int ret = JOptionPane.showConfirmDialog(app.getFrame(),
                                                                Res.get("CompileOverwrite"), Res.get("CompileOverwriteTitle"),
                                                                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

                        //cancel
                        if (ret != JOptionPane.OK_OPTION) {
                            return -1;
                        } else {
                            //delete old content
                            FileUtils.deleteDirectoryStructure(compFolder);

                            if (!compFolder.canWrite()) {
                                ErrorHandler.handleError(Res.get("LockedCompileLocation"));
                                return -1;
                            }
                        }
                    }

                    //set wait cursor
                    app.getFrame().setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

                    //create disc image and burn to CD if selected
                    compFolder.mkdirs();

                    // The runtime is compiled into this file inside the compile folder, and the
                    // file itself is deleted once compilation returns.
                    File runtimeFile = new File(compFolder, Res.get("compProjName"));
                    ProjectUtils.compileRuntime(commander.project,
                                                runtimeFile.getAbsolutePath(), commander.project.projUtils);
                    runtimeFile.delete();

                    // cCanceled is set while compiling; when it is false, a compiled size of 0 is
                    // treated as a failed compile.
                    if (!ProjectUtils.cCanceled) {
                        if (ProjectUtils.compiledProjectSize == 0) {
                            //error creating disc
                            JOptionPane.showMessageDialog(app.getFrame(), Res.get("CompileFail"), Res.get("Compile"), JOptionPane.ERROR_MESSAGE);
                        } else {
                            //not canceled
                            //create disc image

                            if (wizardData.get("cdBurnRadio").equals(Boolean.TRUE)) {
                                //burn CD
                                CDBurner.createDisc(parentFolder, compLocFolder, true, wizardData);
                            } else {
                                // Stays null when the wizard returned no OutputDir, and CDBurner
                                // receives null as the ISO folder.
                                File isoFolder = null;

                                Object outputDir = wizardData.get("OutputDir");
                                if (outputDir != null) {
                                    isoFolder = (File)outputDir;
                                }

                                CDBurner.createDisc(parentFolder, isoFolder, false, wizardData); //output to ISO file
                            }
                        }
                    }

                    // Cleared after every compile so the next run does not start out cancelled.
                    ProjectUtils.cCanceled = false;

                    // close and reopen (or reset) the project
                    String path = commander.project.getProjectFileName();
                    // Runs a garbage collection before the project is reloaded from its saved
                    // file.
                    MemoryUtil.gc();
                    commander.openProject(new File(path));

                    //reset the project from the root of the proj tree
                    ProjTreeInterface projTree = Builder.mainDialog.getProjTree();
                    // Selects the row below the tree root, then replaces commander.project with
                    // the Project held by the root node, so later steps use the reopened instance.
                    projTree.getJTree().setSelectionRow(1);

                    DefaultMutableTreeNode rootNode =
                        (DefaultMutableTreeNode)projTree
                            .getJTree().getModel().getRoot();
                    ProjTreeNode root = (ProjTreeNode)rootNode.getUserObject();
                    commander.project = (Project)root.getNodeComponent();

                    // Removes page object files the reopened project no longer uses.
                    commander.project.projUtils.deleteUnusedPageObjectFiles();

                    //restore default cursor
                    app.getFrame().setCursor(java.awt.Cursor.getDefaultCursor());
                    // Restores the frame after the wait cursor; every earlier return happens
                    // before the wait cursor is set.
                    app.getFrame().repaint();
                }
            }
        }

        return 0;
    }

    /**
     * The first two pages always show; Brancher then adds either the summary alone or an export
     * location page followed by the summary.
     */
    public Wizard createWizard() {
        String message = Res.get("wizard.interactive.welcome");
        BufferedImage ghostImage = null;

        try {
            ghostImage = Utility.injectImage("DLG_interactiveWelcome");
        } catch (Exception e) {
            //do nothing
        }

        SRWizardPage welcome = new WizardWelcome(ghostImage, message);

        SRWizardPage[] initialPages =
            new SRWizardPage[] {welcome,
                                new InteractiveOptions()};

        SRWizardPage[] branch1Pages = new SRWizardPage[] {new BookSummary(ExportJpegImagesWorker.ExportType.INTERACTIVE)};
        SRWizardPage[] branch2Pages =
            new SRWizardPage[] { new ExportLocation(ExportJpegImagesWorker.ExportType.INTERACTIVE_ISO), new BookSummary(ExportJpegImagesWorker.ExportType.INTERACTIVE_ISO)};

        // The branch is chosen from the cdBurnRadio value the options page stores.
        return new Brancher(initialPages, branch1Pages, branch2Pages).createWizard();
    }

    /**
     * Applies the injected panel background to each page given.
     */
    protected void setWizardPageBackgroundColor(SRWizardPage[] wizardPages) {
        for (SRWizardPage wizardPage : wizardPages) {
            wizardPage.setWizardPageBackgroundColor(backgroundColor);
        }
    }

    /**
     * Stores the wizard result and hides the dialog so doAction can go on.
     */
    public void finished(Object o) {
        wizardData = (Map)o;
        dialog.setVisible(false);
    }

    /**
     * Clearing wizardData tells doAction that nothing should be built.
     */
    public void cancelled(Map m) {
        dialog.setVisible(false);
        wizardData = null;
    }

    /**
     * Holds two prebuilt sub-wizards and switches between them on the burn choice.
     */
    protected class Brancher extends WizardBranchController {
        Wizard branch1Wiz;
        Wizard branch2Wiz;
        
        public Brancher(WizardPage[] initialPages, WizardPage[] branch1Pages, WizardPage[] branch2Pages) {
            super(initialPages);
            branch1Wiz = WizardPage.createWizard(branch1Pages);
            branch2Wiz = WizardPage.createWizard(branch2Pages);
        }
        
        /**
         * Returns the burn branch when cdBurnRadio is TRUE, the ISO branch for any other non-null
         * value, and null while the choice is not yet in the data.
         */
        @SuppressWarnings("unchecked")
        public Wizard getWizardForStep(String step, Map data) {
            Object value = data.get("cdBurnRadio");

            if (value != null) {
                if (Boolean.TRUE.equals(value)) {
                    return branch1Wiz;
                } else {
                    return branch2Wiz;
                }
            }
            return null;
        }
    }
}
