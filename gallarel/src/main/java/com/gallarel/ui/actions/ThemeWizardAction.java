/*
 * Runs a theme-based project wizard: a dialog holding a TemplatePanel lets the user pick a theme,
 * and the WizardResultReceiver callbacks hide it and store the chosen settings in wizardData.
 * doTheme then either starts a worker that builds a new project from the theme's pages, flowing
 * the chosen photos into empty image boxes, or opens an ImportPageDialog to add theme pages to the
 * open project. The action and its inner workers share photoFiles, photoIndex, flowPhotos and done
 * as instance fields, and each worker constructor resets them before its run. The Brancher classes
 * choose the next wizard branch from values the user has entered.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.CancelEvent;
import com.gallarel.dlog.CancelListener;
import com.gallarel.dlog.DialogHeaderPanel;
import com.gallarel.dlog.ImportPageDialog;
import com.gallarel.dlog.ProgressDialog;
import com.gallarel.dlog.themes.TemplatePanel;
import com.gallarel.event.ProjectEvent;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.PageListInterface;
import com.gallarel.framework.PageTable;
import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.InfiniteProgressPanel;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.framework.ui.Ruler;
import com.gallarel.model.Category;
import com.gallarel.model.EmbellishObject;
import com.gallarel.model.GroupObject;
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
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.ProjectDefines.ProjectType;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdom.JDOMException;
import org.netbeans.api.wizard.WizardResultReceiver;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardBranchController;
import org.netbeans.spi.wizard.WizardPage;

/**
 * Holds one wizard run at a time: the dialog, its result map and the photo-flow cursor are
 * instance fields, so a second doTheme call while a worker is still running would share and
 * overwrite them.
 */
public class ThemeWizardAction extends ApplicationAction implements WizardResultReceiver
{
    /**
     * Created by createDialog in each doTheme call and disposed at its end; finished and cancelled
     * hide it, which lets doTheme continue past setVisible.
     */
    protected JDialog wizardDialog;
    /**
     * Copy of the wizard result set by finished, or null after cancelled; doTheme only builds when
     * it is non-null and createProject is true.
     */
    protected Map<String, Object> wizardData;
    /**
     * Theme folder path passed to TemplatePanel.buildThemeTree on the new-project path; null
     * builds the tree for all themes.
     */
    protected String themeDir;
    protected TemplatePanel templatePanel;
    protected InfiniteProgressPanel glassPane;
    /**
     * Photos chosen in the wizard, read from the "photos" entry; null until a worker's
     * doNonUILogic loads them when flowPictures is true.
     */
    protected FileImageTracker[] photoFiles;
    private JButton backToStart;
    /**
     * Index of the next photo to place; it carries over from page to page, so each photo is placed
     * once across the whole run.
     */
    protected int photoIndex = 0;
    /**
     * Set from the "flowPictures" entry by each worker; it is unboxed directly, so the map must
     * hold that key before a worker runs.
     */
    private Boolean flowPhotos;
    /**
     * Shared stop flag: the page loops and addImagesToPage end when it is true, and the progress
     * dialogs re-show themselves while it is false.
     */
    protected boolean done = false;
    /**
     * Preset values handed to the wizard; it is the same map object as the THEME_SETTINGS value
     * when that was set, so clearing it at the end of doTheme also empties the caller's map.
     */
    protected Map<String, Object> initialMap;   
    
    /**
     * Set by finished and reset before the dialog is shown, so a result left from an earlier run
     * never starts a new build.
     */
    protected boolean createProject = false;
    
    /**
     * Action value key; Boolean.TRUE selects the add-to-current-project path, null selects the
     * new-project path, and doTheme resets it to null afterwards so the next toolbar use starts a
     * new project again.
     */
    public static final String THEME_ADD = "themeAdd";
    /**
     * Action value key for a Map of wizard presets; doTheme copies it into initialMap and clears
     * it once the run ends.
     */
    public static final String THEME_SETTINGS = "themeSettings";
    
    /**
     * These four icon fields are empty until injectResources fills them from the "images" resource
     * group by their keys.
     */
    @InjectedResource(key="TB_ImportTheme")
    private ImageIcon largeIcon;
    @InjectedResource(key="TB_ImportThemePressed")
    private ImageIcon largeIconPressed;
    @InjectedResource(key="TB_ImportThemeRollover")
    private ImageIcon largeIconRollover;
    @InjectedResource(key="MB_ImportTheme")
    private ImageIcon smallIcon;
    

    /**
     * Uses the localized menu label as the action name.
     */
    public ThemeWizardAction()
    {
        this(Res.get("Item_AddQuickMix"));
    }
    
    public ThemeWizardAction(String pName)
    {
        super(pName);

        // Must run before the putValue calls, because the icon fields are still null until
        // injection fills them.
        injectResources();
        
        putValue(Action.SHORT_DESCRIPTION, Res.get("TT_ImportTheme"));
        // "SwingLargeIconKey" and "SmallIcon" are the string values of Swing's
        // Action.LARGE_ICON_KEY and Action.SMALL_ICON, so standard buttons pick these up.
        putValue("SwingLargeIconKey", largeIcon);
        putValue("SmallIcon", smallIcon);
        putValue("PressedIconKey", largeIconPressed);
        putValue("RolloverIconKey", largeIconRollover);         
    }
    
    private void injectResources()
    {
        // Inject the annotated icon resources into this object.
        ResourceInjector.get("images").inject(this);
    }    
    
    /**
     * Starts the wizard with no theme folder and always returns 0, whatever the user chose.
     */
    @Override
    public int doAction()
    {
        doTheme(null);

        return 0;
    }
   
    /**
     * Called by doTheme after the dialog is built and before it is shown, so subclasses can adjust
     * it.
     */
    public void doWithinAction(JDialog dialog)
    {
        // hook for subclasses
    }

    /**
     * Runs one full wizard session: prepares presets, builds and shows the dialog, then acts on
     * the result once the dialog is hidden. The code after setVisible reads createProject and
     * wizardData, so it depends on finished or cancelled having run while the dialog was showing.
     * pThemeDir is a theme subfolder name or null for all themes.
     */
    public void doTheme(String pThemeDir)
    {
        // instanceof is false for null, so any Map value, and only a Map value, becomes
        // initialMap.
        Object settings = getValue(ThemeWizardAction.THEME_SETTINGS);
        if(settings != null && settings instanceof Map)
        {
            initialMap = (Map)settings;
        }
        
        
        // A null THEME_ADD means a new project: the current album is closed first, and choosing
        // Cancel in its prompt aborts the whole wizard.
        Object themeAdd = this.getValue(ThemeWizardAction.THEME_ADD);
        if(themeAdd == null)
        {
            ApplicationAction action = ActionFactory.getAction(CloseAlbumAction.class);
            int stat = action.doAction();
            if(stat == JOptionPane.CANCEL_OPTION)
            {
                return;
            }
            
            if(initialMap != null)
            {
                // A "themeShape" preset overrides the argument, so the theme tree is limited to
                // that subfolder.
                String shapeFilter = (String)initialMap.get("themeShape");
                if(shapeFilter != null)
                {
                    pThemeDir = shapeFilter;
                }
            }
            logger.debug("pThemeDir: "+ pThemeDir);
            // Turns the subfolder name into a path; for example a name "X" becomes
            // ComponentsDir/ThemesDir/X, with those two parts looked up from Res.
            if(pThemeDir != null)
            {
                pThemeDir = Res.get("ComponentsDir") + File.separator + Res.get("ThemesDir") + File.separator + pThemeDir;
            } 
        }
        else
        {
            // On the add path, unless the feature flag allows all sizes, the wizard is preset to
            // the open project's type and the current maximum print size so the added pages match
            // it; a THEME_SETTINGS map skips these presets.
            boolean bAllowAllImports = FeatureMap.getInstance().get("EnableAllSizeImport");
            if(!bAllowAllImports && initialMap == null)
            {
                initialMap = new HashMap<String, Object>();
                
                MainDialog mainDlg = Builder.mainDialog;
                Project project = mainDlg.getCommander().project;
                String type = project.getPropertyValue("projectType");
                if(type != null)
                {
                    // valueOf throws for a stored type name that is not a ProjectType constant.
                    initialMap.put("projectType", ProjectType.valueOf(type));
                }
                
                initialMap.put("projectSize", ProjectDefines.getMaxPrintSize());
            }
        }
        
        
        themeDir = pThemeDir;

        wizardDialog = createDialog();
        doWithinAction(wizardDialog);

        // The glass pane is attached below, after the Runnable is queued, but before the dialog is
        // shown, so it is in place when the theme build starts.
        glassPane = new InfiniteProgressPanel(Res.get("Mix_BuildingListMsg"), 14);

        // Queued on the event thread, so it runs once events are dispatched while the dialog is
        // showing; the tree build then starts in its own thread so the dialog stays responsive.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                Object themeAdd = getValue(THEME_ADD);
                if(themeAdd != null && Boolean.TRUE.equals(themeAdd))
                {
                    doThemeAdd();
                }
                else
                {
                    doNewTheme();
                }
            }
        });

        // Cleared right before showing, so only a finished call during this run can start a build.
        createProject = false;
        wizardDialog.setGlassPane(glassPane);
        
        wizardDialog.setVisible(true);
        
        // Both checks are needed: cancelled sets wizardData to null, and createProject stays false
        // unless finished ran.
        if(createProject  && wizardData != null)
        {
            if(logger.isDebugEnabled())
            {
                // Lists every wizard value at debug level only, since building the strings costs
                // time on large maps.
                Set<String> keys = wizardData.keySet();
                for(String key : keys)
                {
                    Object value = wizardData.get(key);
                    logger.debug("Key: "+ key+ " = " + value);
                }
            }

            SwingWorkerVariant worker = null;
            // themeAdd was read before the dialog was shown: null builds a new project in a
            // ThemeWorker, TRUE opens the page import dialog for the chosen theme, and any other
            // value does nothing here.
            if(themeAdd == null)
            {
                worker = new ThemeWorker(Builder.mainDialog.getFrame(), wizardData);
            }
            else if(Boolean.TRUE.equals(themeAdd))
            {
                MainDialog app = Builder.mainDialog;
                // The import dialog receives the open project's ProjectUtils and the main dialog,
                // so the pages go into the current project.
                ImportPageDialog dlog = new ImportPageDialog(app.getFrame(), app.getCommander().project.projUtils, app);

                File themeFile = (File)wizardData.get("theme");
                // The import dialog is only shown when the wizard returned a "theme" entry.
                if(themeFile != null)
                {                
                    dlog.setProjectForImport(themeFile);

                    dlog.setLocationRelativeTo(app.getFrame());
                    dlog.setVisible(true);
                }
            }

            if(worker != null)
            {
                // The worker does its work on its own thread, so doTheme returns while the project
                // is still being built.
                worker.start();
            }
        }
        // Disposed on every path, including cancel, so each run gets a fresh dialog.
        wizardDialog.dispose();
        
        if(themeAdd != null)
        {
            putValue(THEME_ADD, null);            
        }
        
        // Clearing the map after the run stops presets from leaking into the next run; because
        // initialMap may be the THEME_SETTINGS value itself, that map is emptied as well.
        if(initialMap != null)
        {
            // null out settings
            putValue(ThemeWizardAction.THEME_SETTINGS, null);
            
            initialMap.clear();
            initialMap = null;
        }
    }

//-- Protected Wizard initializers
    /**
     * Builds the theme tree in a background thread while the glass pane
     * shows progress.
     */
    protected void doNewTheme()
    {
        // Starts the busy indicator before the thread, and the thread stops it, so the overlay
        // covers the panel while the theme tree is built.
        glassPane.start();
        Thread buildThemesThread = new Thread(
            new Runnable()
            {
                public void run()
                {
                    // Runs off the event thread, so the panel is filled while the dialog stays
                    // responsive.
                    templatePanel.buildThemeTree(themeDir);
                    try
                    {
                        // Waits half a second before removing the overlay; an interrupt only ends
                        // the wait early and is otherwise ignored.
                        Thread.sleep(500);
                    }
                    catch(InterruptedException ex)
                    {
                    } 
                    glassPane.stop();
                }
            });
        buildThemesThread.start();
    }

    /**
     * Builds the tree for all themes, then preselects the theme the open project was made from,
     * read from its "projectTheme" property.
     */
    protected void doThemeAdd()
    {
        glassPane.start();
        Thread buildThemesThread = new Thread(
                new Runnable()
                {
                    public void run()
                    {
                        templatePanel.buildThemeTree(null);

                        MainDialog mainDlg = Builder.mainDialog;
                        Project project = mainDlg.getCommander().project;
                        
                        String currTheme = project.getPropertyValue("projectTheme");
                        // Projects without a recorded theme keep the panel's default selection.
                        if(currTheme != null)
                        {
                            templatePanel.setselectedTheme(currTheme);
                        }
                        
                        try
                        {
                            Thread.sleep(500);
                        }
                        catch(InterruptedException ex)
                        {
                        } 
                        glassPane.stop();
                    }
                });
            buildThemesThread.start();        
    }
    
    /**
     * Builds a netbeans Wizard dialog through BookWizardAction with the presets; the THEME_ADD
     * flag is copied into initialMap so the wizard pages can see which path is active.
     */
    protected JDialog createDialog(Wizard wizard)
    {
        Object themeAdd = this.getValue(ThemeWizardAction.THEME_ADD);
        if(themeAdd != null && Boolean.TRUE.equals(themeAdd))
        {
            if(initialMap == null)
            {
                initialMap = new HashMap<String, Object>();
            }
            initialMap.put(ThemeWizardAction.THEME_ADD, Boolean.TRUE);                    
        }

        JDialog dialog = BookWizardAction.createDialog(wizard, this, initialMap);
        dialog.setTitle((String)this.getValue(Action.NAME));                    

        // The Back to Start button is only added on the new-project path.
        if(themeAdd == null)
        {
            addBackToStartBtnHack(dialog);
        }
        
        // Packed after the button is added, so the added component is part of the laid-out dialog.
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getOwner());

        return dialog;
    }

    /**
     * Builds the template dialog used by doTheme. It always leaves initialMap non-null and
     * overwrites any preset name, location and insert options with the defaults below.
     */
    protected JDialog createDialog()
    {
        Object themeAdd = this.getValue(ThemeWizardAction.THEME_ADD);
        if(themeAdd != null && Boolean.TRUE.equals(themeAdd))
        {
            if(initialMap == null)
            {
                initialMap = new HashMap<String, Object>();
            }
            // Marks the add path for TemplatePanel, which receives the same map.
            initialMap.put(ThemeWizardAction.THEME_ADD, Boolean.TRUE);                    
        }
        
        if(initialMap == null)
        {
            initialMap = new HashMap<String, Object>();
        }
        
        // The key for the project name is itself a resource string; the workers and removeProject
        // read it with the same Res lookup, so all uses must agree.
        initialMap.put(Res.get("dialog.instaMix.field.name.projectName"), getDefaultProjectName());
        initialMap.put("projectLocation", getDefaultProjectLocation());
        // Defaults: no photo flow, no filling of existing pages, and new pages appended at the end
        // rather than after the selected page.
        initialMap.put("flowPictures", Boolean.FALSE);
        initialMap.put("fillInFromStart", Boolean.FALSE);
        initialMap.put("insertAtEnd", Boolean.TRUE);
        initialMap.put("insertAfter", Boolean.FALSE);

        // A FadeDialog owned by the main frame; the second argument is true.
        FadeDialog dlg = new FadeDialog(Builder.mainDialog.getFrame(), true);        
        dlg.setTitle(Res.get("dialog.template.title"));

        templatePanel = new TemplatePanel(initialMap);
        if(themeAdd != null && Boolean.TRUE.equals(themeAdd))
        {
            // On the add path the main button reads "Continue", since an import dialog follows.
            templatePanel.setMainButtonText("Continue");
        }

        dlg.getContentPane().add(templatePanel, BorderLayout.CENTER);
        
        // Packed before centering so setLocationRelativeTo uses the final size.
        dlg.pack();
        dlg.setLocationRelativeTo(dlg.getOwner());

        return dlg;
    } 

    /**
     * Searches the component tree depth first for the first component named "cancel" and adds a
     * hidden "Back to Start" button to that component's parent. It returns true once the button is
     * added, which stops the loop at every level of the recursion.
     */
    private boolean addBackToStartBtnHack(Container container)
    {
        boolean end=false;

        int count = container.getComponentCount();
        Component [] comps = container.getComponents();
        for (int i=0; i < count && !end; i++)
        {
            Component comp = comps[i];
            // Matching is by component name, so only a button whose name is set to "cancel" is
            // found.
            if(comp.getName() !=null && comp.getName().equals("cancel"))
            {
                end=true;
                
                backToStart = new JButton("Back to Start");
                // Takes the cancel button's y and height, moves it to x = 10 and uses the new
                // button's preferred width; for example cancel bounds (300, 420, 80, 25) give (10,
                // 420, w, 25).
                Rectangle r = comp.getBounds();
                r.x = 10;
                r.width = backToStart.getPreferredSize().width; 
                backToStart.setBounds(r); 
                backToStart.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // Closes the wizard as a cancel first, then queues NewAlbumAction so it
                        // runs after the wizard dialog has been hidden.
                        cancelled(wizardData);

                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                ActionFactory.getAction(NewAlbumAction.class).doAction();
                            }
                        }); 
                    }
                });

                comp.getParent().add(backToStart);
                // Stays hidden until showBackToStartBtn is called.
                backToStart.setVisible(false);
            }
            else
            {
                if(comp instanceof Container)
                {
                    // Recurses into nested containers; a true result ends the search here and in
                    // every caller.
                    end=addBackToStartBtnHack((Container)comp);                    
                }
            }
        }
        return end;
    }
    
    /**
     * Does nothing when the button was never added, for example on the add path or when no
     * "cancel" component was found.
     */
    protected void showBackToStartBtn()
    {
        if(backToStart != null)
        {
            backToStart.setVisible(true);
        }
    }
    

    /**
     * Called by ThemeWorker with "pageList" (when custom pages were chosen), "themeProject",
     * "projectType" and "projectSize"; an override that puts an int[] under "pageList" changes
     * which theme pages are used and in what order.
     */
    protected void doAppProjectChanges(Map<String, Object> map)
    {
        // place holder for classes that extend this one
    }
    
//-- WizardResultReceiver
    public void finished(Object result)
    {
        // Set before hiding the dialog, so doTheme sees the flag as soon as setVisible returns.
        createProject = true;
        wizardData = new HashMap<String, Object>();
        // Copies the entries into a new map, so later changes to the wizard's own result map do
        // not affect the build.
        wizardData.putAll((Map)result);

        wizardDialog.setVisible(false);  
    }

    public void cancelled(Map data)
    {
        // The data argument is ignored; nulling wizardData is enough to stop doTheme from
        // building.
        wizardData = null;
        wizardDialog.setVisible(false);        
    }
    
    /**
     * Copies a theme tree into the new project depth first. Each Category is duplicated, enabled
     * and attached before its files are imported and its children copied into it; each Page is
     * duplicated, named "Page n" with n counting from 1 within the current parent, and appended.
     * Interrupts are checked once per child, so a cancel stops the copy between components.
     */
    protected void recursivelyBuildPagesFromTheme(ProjectComponent fromPC,
                                 ProjectComponent toPC, ProgressDialog progressDialog) throws InterruptedException
    {
        Project oldProject = ProjectUtils.getCurrentProject(fromPC);
        Project newProject = ProjectUtils.getCurrentProject(toPC);
        ProjectUtils projUtils = newProject.projUtils;

        int pageIndex = 1;
        for(ProjectComponent pc : fromPC.subComponents)
        {
            if(Thread.interrupted())
            {
                throw new InterruptedException();
            }
            // One step per child component, matching countProjectComponents, which counts one per
            // page and one per category.
            int progressCount = progressDialog.getCurrentValue()+1;
            progressDialog.setCurrentValue(progressCount);
            progressDialog.setOverallValue(progressCount);
            if(pc instanceof Category)
            {
                String msg = "Importing section: "+pc.getName();
                progressDialog.setCurrentLabel(msg, "");
                progressDialog.echoOutput(msg+"\n");
                // The duplicate is the one added, while the original pc is passed to the recursive
                // call as the source of its children.
                Category category = ((Category)pc).duplicateCategory();
                category.setEnabled(true);

                category.setParent(toPC);
                toPC.addSubComponent(category);

                // Copies the files the category's objects refer to from the theme project into the
                // new project's folders.
                projUtils.importPageObjectFilesToProject(category, oldProject);
                recursivelyBuildPagesFromTheme(pc, category, progressDialog);
            }
            else if (pc instanceof Page)
            {
                String msg = Utility.buildString(Res.get("Mix_CreatingPFbk"), String.valueOf(pageIndex));
                progressDialog.setCurrentLabel(msg, "");
                progressDialog.echoOutput(msg+"\n");
                Page oldPage = (Page)pc;
                Page newPage = oldPage.duplicatePage();
                newPage.setName(Res.get("Page") + " " + pageIndex);

                projUtils.importPageObjectFilesToProject(newPage, oldProject);

                // -1 appends the page at the end of toPC.
                addPageToProject(toPC, newPage, newProject, -1);

                pageIndex++;
                // The count returned by addImagesToPage is not stored here; the next child instead
                // starts from the dialog's current value, which addImagesToPage has already
                // advanced.
                if(flowPhotos && photoFiles.length > 0)
                {
                    progressCount++;
                    addImagesToPage(newPage, projUtils, progressDialog, progressCount);
                }
            }
        }
    }
    
    /**
     * Prepares theme pages for reuse: for each direct child of themeParent it unlocks it, drops
     * sound, narration and original-file properties, and turns image objects whose file is missing
     * into empty placeholders. Only direct children are visited, not deeper levels.
     */
    protected void cleanupPageObjects(ProjectComponent themeParent)
    {
        Iterator<ProjectComponent> i = themeParent.subComponents.iterator();
        while (i.hasNext()) 
        {
            ProjectComponent page = i.next();
            page.setLocked(false);
            
            page.removeProperty("backgroundSound");
            page.removeProperty("backgroundSoundName");
            page.removeProperty("loop");
            page.removeProperty("muteMusic");
            page.removeProperty("originalFile");
            page.removeProperty("pageNarration");
            page.removeProperty("narrationOff");
            
            List<PageObject> list = page.getPageObjects();
            for (PageObject po : list)
            {
                if(po instanceof ImageObject)
                {
                    boolean clear = true;
                    // An image keeps its picture only when its file exists in the theme project's
                    // object folder; for example fileName "a.jpg" present there is kept, while a
                    // missing one has all its image properties removed below.
                    if(po.getPropertyValue("fileName") != null)
                    {
                        Project proj = ProjectUtils.getCurrentProject(themeParent);
                        String objPath = proj.projUtils.getProjectObjectFolder();

                        String filename = po.getPropertyValue("fileName");
                        if(new File(objPath, filename).exists())
                        {
                            clear = false;
                        }
                    }
                    
                    // Removing "fileName" is what marks the object as an empty box for
                    // addImagesToPage and countEmptyPhotoBoxes.
                    if(clear)
                    {
                        po.removeProperty("fileName");
                        po.removeProperty("hiresFileName");
                        po.removeProperty("sX");
                        po.removeProperty("sY");
                        po.removeProperty("sW");
                        po.removeProperty("sH");
                        po.removeProperty("imageopacity");
                        po.removeProperty("SubImage");
                    }
                }
            }
        }
    }
    /**
     * Fills the empty image placeholders of the page with the next photos.
     * @return the updated progress count
     * @throws InterruptedException
     */
    protected int addImagesToPage(Page page, ProjectUtils projUtils, ProgressDialog progressDialog, int progressCount) throws InterruptedException
    {
        // Fills the page's empty image objects in list order from photoFiles starting at
        // photoIndex. For example, a page with 3 empty boxes and photoIndex 2 of 5 photos takes
        // photos 2, 3 and 4, then finds no empty box and stops with photoIndex at 5. The loop also
        // ends when photos run out or done is set.
        int count = photoFiles.length;
        List<PageObject> list = page.getPageObjects();
        int size = list.size();
        boolean paged = false;
        
        // Captions are only added when the "autoCaptions" preference parses as true;
        // Boolean.valueOf ignores case.
        Boolean addCaptions = false;
        String s = Prefs.getInstance().getProperty("autoCaptions");
        if (s != null)
        {
            addCaptions = Boolean.valueOf(s);
        }        
        
        while(!done && !paged)
        {
            if(photoIndex < count)
            {
                PageObject po = null;

                FileImageTracker item = photoFiles[photoIndex];

                // Takes the first ImageObject without a file name, so boxes are filled in the
                // page's object order.
                for(int i = 0; i < size && po == null; i++)
                {
                    PageObject temp = list.get(i);
                    if(temp.getPropertyValue("fileName") == null && temp instanceof ImageObject)
                    {
                        po = temp;
                    }
                }

                // all placeholders filled - quit for this page
                if(po == null)
                {
                    paged = true;
                    continue;
                }

                File file = new File(photoFiles[photoIndex].getPath());

                // import objects
                progressDialog.setCurrentLabel(file.getName(), Res.get("Mix_ImportingLbl"));
                progressDialog.setCurrentValue(progressCount);
                // Post-increment: the dialog shows the current value and the count then moves on,
                // so the returned value is one past the last step shown.
                progressDialog.setOverallValue(progressCount++);
                progressDialog.echoOutput(Res.get("Mix_ImportingLbl")+" "+file.getName()+"\n");

                // Checked before any file copy, so a cancel leaves no half-copied photo for this
                // box.
                if(Thread.interrupted())
                {
                    throw new InterruptedException();
                }

                // copy the photo into the project objects folder
                File localFile = new File(FileUtils.generateFilename(projUtils.getProjectObjectFolder(), FileUtils.getExtension(file.getName())));
                
                String filename = null;
                try
                {
                    // Copies the photo turned by the tracker's rotation; the stored name is the
                    // one the copy returns, which may differ from localFile's. On failure the
                    // error is reported and filename stays null.
                    filename = ImageToolKit.copyImageRotated(file.getAbsolutePath(), localFile.getAbsolutePath(), ImageDefines.ROTATERIGHT, item.getRotation());
                    
                    // get hires size.
                    Dimension dim = ImageToolKit.getImageSize(file.getAbsolutePath());
                    if(dim != null)
                    {
                        po.setPropertyValueInt("hires_Width", dim.width);
                        po.setPropertyValueInt("hires_Height", dim.height);                        
                    }
                }
                catch (Exception t)
                {
                    ErrorHandler.handleError(t, "Error copying image to project objects folder.", progressDialog);
                }                    

                // A second generated name for the hi-res copy, which keeps its own file next to
                // the display copy.
                localFile = new File(FileUtils.generateFilename(projUtils.getProjectObjectFolder(), FileUtils.getExtension(file.getName())));
                String hiresFilename = localFile.getName();
                // An unrotated photo is copied byte for byte under the generated name; a rotated
                // one is written through ImageToolKit with a final false argument, and its
                // returned name is stored.
                if(item.getRotation() == 0)
                {
                    FileUtils.copyFile(file, localFile);
                }
                else
                {
                    try
                    {
                        hiresFilename = ImageToolKit.copyImageRotated(file.getAbsolutePath(), localFile.getAbsolutePath(), ImageDefines.ROTATERIGHT, item.getRotation(), false);
                    }
                    catch(Exception t)
                    {
                        ErrorHandler.logError(t);
                        // No hi-res copy was made, so no name is stored.
                        hiresFilename = null;
                    }                    
                }

                po.setPropertyValue("fileName", filename);
                po.setPropertyValue("originalFile", file.getPath());
                
                // Marks the object as placed by the theme builder.
                po.setPropertyValueBoolean("templateobj", true);
                po.setPropertyValue("hiresFileName", hiresFilename);

                ((ImageObject)po).setBestFit();
                

                // Advanced only after a photo is placed, so a page with no empty boxes leaves the
                // cursor for the next page.
                photoIndex++;
                if(addCaptions)
                {
                    Builder.mainDialog.getCommander().addCaption(page, po, FileUtils.getFileNameExtensionRemoved(file.getName()));
                }
            }
            else
            {
                paged = true;
            }
            // Runs once per loop pass, including the last one; an interrupt during this pause
            // throws InterruptedException and ends the build.
            Thread.sleep(1000);
        }

        // Forces the page to be drawn again with its new images.
        page.redraw = true;
        return progressCount;
    }

    /**
     * Attaches a page to parent at index, or appends when index is negative, and registers its id
     * with the project. The interrupt check comes first, so a cancel stops the build before the
     * page is added.
     */
    private Page addPageToProject(ProjectComponent parent, Page page, Project project, int index)
        throws InterruptedException
    {
        if(Thread.interrupted())
        {
            throw new InterruptedException();
        }
        // yield to event queue
        Thread.sleep(10);

        if(index < 0)
        {
            parent.addSubComponent(page);
        }
        else
        {
            parent.insertSubComponent(page, index);
        }

        page.setParent(parent);

        // Resets the initialized flag so the page's objects are set up again within the new
        // project.
        page.setPageObjectsInitializedFlag(false);

        String id = page.getPropertyValue("id");
        Map<String, String> table = project.getPageIdTable();
        // Ids copied from theme pages can collide, for example when the same theme page is added
        // twice while cycling, or when the project already holds that id; a fresh id then replaces
        // it before it is registered.
        if( table.get(id) != null )
        {
            // id already in use - generate a new one
            id = project.generateUniquePageId();
            page.setPropertyValue("id", id);
        }
        // add to page id table
        project.addToPageIdTable(id);

        // Enabled and marked for redraw so the new page shows at once.
        page.setEnabled(true);
        page.redraw = true;

        return page;
    }
    
    /**
     * Counts every component below p at all depths, one per page and one per category; for example
     * 2 categories of 3 pages each give 8.
     */
    private int countProjectComponents(ProjectComponent p)
    {
        int count = 0;
        for(ProjectComponent pc : p.subComponents)
        {
            if(pc instanceof Page)
            {
                count++;
            }
            else
            {
                count++;
            }
            count += countProjectComponents(pc);
        }

        return count;
    }
    
    /**
     * Counts image objects with no file name on pages at any depth; children of pages are not
     * searched, only their page objects.
     */
    private int countEmptyPhotoBoxes(ProjectComponent p)
    {
        int count = 0;
        for(ProjectComponent pc : p.subComponents)
        {
            if(pc instanceof Page)
            {
                for(PageObject obj : pc.getPageObjects())
                {
                    if((obj instanceof ImageObject) && (obj.getPropertyValue("fileName") == null))
                    {
                        count++;
                    }
                }
            }
            else
            {
                count += countEmptyPhotoBoxes(pc);
            }
        }

        return count;
    }

    /**
     * Copies project-level objects into the new project by calling each object class's public
     * constructor that takes a ProjectComponent, then copies their properties, modified flag and
     * lock state. A class without that constructor throws, which is reported and skips only that
     * object. Their files are imported once, after the loop.
     */
    private void copyProjectObjects(Project oldProject, Project newProject)
    {
        List<PageObject> list = oldProject.getPageObjects();
        if(list != null)
        {
            Class<?>[] parameterTypes = { ProjectComponent.class };
            Object[] initargs = { newProject };

            Iterator<PageObject> iter = list.iterator();
            while(iter.hasNext())
            {
                PageObject obj = iter.next();
                try
                {
                    // The new object is created with newProject as its owner.
                    Constructor<? extends PageObject> constructor = obj.getClass().getConstructor(parameterTypes);
                    PageObject newObj = constructor.newInstance(initargs);
                    
                    if(newObj != null)
                    {
                        obj.copyPropertiesTo(newObj);

                        // don't mark a "copy" of project as modified unless the master object is dirty.
                        newObj.modified = obj.modified;

                        newObj.setLocked(obj.isLocked());
                        
                        newProject.addPageObject(newObj);

                        // If a group object - duplicate the group(s)
                        if(obj instanceof GroupObject)
                        {
                            ((GroupObject)obj).duplicateGroup((GroupObject)newObj);
                        }
                    }
                }
                catch(Exception ex)
                {
                    ErrorHandler.handleError(ex);
                }
            }

            newProject.projUtils.importPageObjectFilesToProject(newProject, oldProject);
        }
    }  
    
    /**
     * Prefers the folder last used in the save browse dialog when it still exists and is writable,
     * otherwise falls back to the project default location.
     */
    private String getDefaultProjectLocation()
    {
        // Get defaultProjectDir
        String path = ProjectUtils.getDefaultProjectLocation();

        // Then user book save browse dialog location
        if(Prefs.getInstance().currDir != null)
        {
            File defaultLoc = new File(Prefs.getInstance().currDir);
            if(defaultLoc.exists() && defaultLoc.canWrite())
            {
                path = Prefs.getInstance().currDir;
            }
        }

        return path;
    }    
    
    /**
     * Tries the DefaultAlbumName pattern with 1, 2, 3 and so on until no file of that name exists
     * in the default location, and returns only the name; for example when the names for 1 and 2
     * exist it returns the one for 3. The search has no upper bound.
     */
    private String getDefaultProjectName()
    {
        // Start with defaultProjectDir
        String path = getDefaultProjectLocation();
        
        // find the first default name not yet used in that location
        boolean found = false;
        int index = 1;
        while(!found)
        {
            // Utility.buildString fills the index into the resource pattern.
            File file = new File(path, Utility.buildString(Res.get("DefaultAlbumName"), ""+index));

            if(!file.exists())
            {
                path = file.getName();
                found = true;
            }
            index++;
        }
        
        return path;  
    }
    
//--Inner classes
    protected class Brancher extends WizardBranchController
    {
        Wizard customPagesWiz;
        Wizard photosWiz;

        public Brancher(WizardPage[] initialPages,
            WizardPage[] branch1InitialPages, Class[] branch1Pages,
            WizardPage[] branch2InitialPages, Class[] branch2Pages)
        {
            super(initialPages);

            customPagesWiz = new PhotosBrancher(branch1InitialPages, branch1Pages, branch2Pages).createWizard();
            photosWiz = new PhotosBrancher(branch2InitialPages, branch1Pages, branch2Pages).createWizard();
        }

        /**
         * Returning null while "custom" is unset keeps the wizard on its initial pages; the step
         * name is not used.
         */
        public Wizard getWizardForStep(String step, Map data)
        {
            Object value = data.get("custom");
            if(value != null)
            {
                if(((Boolean)value).equals(Boolean.TRUE))
                {
                    return customPagesWiz;
                }
                else
                {
                    return photosWiz;
                }
            }

            return null;
        }
    }

    /**
     * Same routing as Brancher for the add path, but both branches use PhotosAddBrancher, and the
     * second is an options branch.
     */
    protected class AddBrancher extends WizardBranchController
    {
        private Wizard customPagesWiz;
        private Wizard optionsWiz;

        public AddBrancher(WizardPage[] pages, WizardPage[] branch1InitialPages,
            Class[] branch1Pages, WizardPage[] branch2InitialPages,
            Class[] branch2Pages)
        {
            super(pages);

            customPagesWiz = (new PhotosAddBrancher(branch1InitialPages, branch1Pages, branch2Pages)).createWizard();
            optionsWiz = (new PhotosAddBrancher(branch2InitialPages, branch1Pages, branch2Pages)).createWizard();
        }

        public Wizard getWizardForStep(String step, Map data)
        {
            Object value = data.get("custom");
            if(value != null)
            {
                if(((Boolean)value).equals(Boolean.TRUE))
                {
                    return customPagesWiz;
                }
                else
                {
                    return optionsWiz;
                }
            }

            return null;
        }
    }    

    /**
     * Chooses between a photos branch and a project-name branch from the "noPhotosRadio" value.
     */
    protected class PhotosBrancher extends WizardBranchController
    {
        Wizard addPhotosWiz;
        Wizard projNameWiz;

        public PhotosBrancher(WizardPage[] initialPages,
            WizardPage[] branch1Pages, WizardPage[] branch2Pages)
        {
            super(initialPages);
            addPhotosWiz = WizardPage.createWizard(branch1Pages);
            projNameWiz = WizardPage.createWizard(branch2Pages);
        }

        public PhotosBrancher(WizardPage[] initialPages, Class[] branch1Pages,
                              Class[] branch2Pages)
        {
            super(initialPages);
            addPhotosWiz = WizardPage.createWizard(branch1Pages);
            projNameWiz = WizardPage.createWizard(branch2Pages);
        }

        /**
         * TRUE for "noPhotosRadio" skips the photo pages and goes to the project-name pages; FALSE
         * goes to the add-photos pages; unset returns null.
         */
        public Wizard getWizardForStep(String step, Map data)
        {
             Object value = data.get("noPhotosRadio");
             if(value != null)
             {
                 if(((Boolean)value).equals(Boolean.TRUE))
                 {
                     return projNameWiz;
                 }
                 else
                 {
                     return addPhotosWiz;
                 }
             }

             return null;
        }
    }

    /**
     * Chooses between adding photos and a ready branch from the "flowPictures" value.
     */
    protected class PhotosAddBrancher extends WizardBranchController
    {
        Wizard addPhotosWiz;
        Wizard readyWiz;

        public PhotosAddBrancher(WizardPage[] pages, WizardPage[] branch1Pages,
                              WizardPage[] branch2Pages)
        {
            super(pages);
            addPhotosWiz = WizardPage.createWizard(branch1Pages);
            readyWiz = WizardPage.createWizard(branch2Pages);
        }

        public PhotosAddBrancher(WizardPage[] pages, Class[] branch1Pages,
                              Class[] branch2Pages)
        {
            super(pages);
            addPhotosWiz = WizardPage.createWizard(branch1Pages);
            readyWiz = WizardPage.createWizard(branch2Pages);
        }

        /**
         * TRUE for "flowPictures" goes to the add-photos pages, FALSE to the ready pages; unset
         * returns null.
         */
        public Wizard getWizardForStep(String step, Map data)
        {
            Object value = data.get("flowPictures");
            if(value != null)
            {
                if(((Boolean)value).equals(Boolean.TRUE))
                {
                    return addPhotosWiz;
                }
                else
                {
                    return readyWiz;
                }
            }

            return null;
        }
    }    

    /**
     * Builds a new project from a theme with multiple sections.
     */
    protected class MultiSectionThemeWorker extends ThemeWorker
    {

        /**
         * Inherits the map and the reset of the shared photo state from ThemeWorker's constructor.
         */
        public MultiSectionThemeWorker(Component component, Map<String, Object> pMap)
        {
            super(component, pMap);
        }

//--Overrides
        @Override
        protected void doNonUILogic()
        {
            // Creates a new project, copies the theme's whole tree of categories and pages into
            // it, then saves. Errors, interruption and cancel remove the half-built project.
            MainDialog app = Builder.mainDialog;

            ImageIcon icon = null;
            try
            {
                icon = Utility.injectIcon("Header_album");
            }
            catch(Exception ex)
            {
                ErrorHandler.logError(ex);
            }
            String albumName = (String)map.get(Res.get("dialog.instaMix.field.name.projectName"));
            DialogHeaderPanel header = new DialogHeaderPanel(Res.format("Mix_Header_Title", Res.get("Common.Project"), albumName),
                                                             Res.get("Mix_Header_Msg"),
                                                             icon);

            progressDialog = new ProgressDialog(app.getFrame(), Res.get("AppName"),
                                                header, true);

            // Re-shows the progress dialog if it is hidden while the build is still running and
            // not canceled, so it stays up until the work ends.
            progressDialog.addComponentListener(new ComponentAdapter()
            {
                public void componentHidden(ComponentEvent e)
                {
                    if(!canceled && !done)
                    {
                        progressDialog.setVisible(true);
                    }
                }
            });

            progressDialog.addCancelListener(
                new CancelListener()
                {
                    // Setting canceled before the interrupt lets the componentHidden handler and
                    // the end of doNonUILogic see the cancel.
                    public void cancelRequest(CancelEvent ce)
                    {
                        canceled = true;
                        interrupt();
                    }
                });

            // Shown on the event thread, since this method runs on the worker thread.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    progressDialog.setVisible(true);
                }
            });

            progressDialog.setIndeterminate(true);

            int photoMax = 0;
            int iMax = 0;

            // Get Project Properties
            flowPhotos = (Boolean)map.get("flowPictures");
            // flowPhotos is unboxed, so "flowPictures" must be present in the map.
            if(flowPhotos)
            {
                photoFiles = (FileImageTracker[])map.get("photos");
                photoMax = photoFiles.length;
            }

            progressDialog.setCurrentLabel(albumName, Res.get("Mix_CreatingFbk"));
            String msg = Res.get("Mix_CreatingFbk")+"\n";
            progressDialog.echoOutput(msg);

            try
            {
                String projectLocation = (String)map.get("projectLocation");
                // When the project cannot be created the build stops; done is set first so the
                // progress dialog may close.
                if(!Builder.mainDialog.getCommander().doNewProject(albumName, projectLocation))
                {
                    done = true;
                    return;
                }

                Project project = Builder.mainDialog.getCommander().project;

                // The theme is a folder whose project file has the folder's name plus ".st1"; for
                // example a folder T gives T/T.st1.
                File themeFile = (File)map.get("theme");
                project.setPropertyValue("projectTheme", themeFile.getAbsolutePath());
                project.setPropertyValue("originalTheme", themeFile.getName());

                // set size
                Dimension dim = (Dimension)map.get("projectSize");
                // Sets the output size globally and on the project, so later layout uses the
                // chosen size.
                ProjectDefines.setMaxOutputSize(dim.width, dim.height);

                project.setPropertyValueInt("maxOutputWidth",
                        dim.width);
                project.setPropertyValueInt("maxOutputHeight",
                        dim.height);

                // set type
                ProjectType sType = (ProjectType)map.get("projectType");
                project.setPropertyValue("projectType", sType.toString());

                // remove page-1 from project
                project.getSubComponents().clear();
                PageListInterface pageTable = Builder.mainDialog.getPageTable();
                pageTable.getJList().setFixedCellWidth(PageTable.PageCellWidth);

                // reset the canvas to default size
                project.setPropertyValueInt(
                    "canvasWidth", ProjectDefines.CanvasWidth);

                Builder.mainDialog.getCanvas().resetCanvas();

                ZoomCanvasAction zoomAction = (ZoomCanvasAction)ActionFactory.getAction(ZoomCanvasAction.class);
                // Restores a saved zoom percentage when the preference exists, otherwise resets
                // the zoom.
                String zoom = Prefs.getInstance().getProperty("CanvasZoomPercent");
                if(zoom != null)
                {
                    zoomAction.getComboBox().setSelectedItem(zoom);
                }
                else
                {
                    zoomAction.resetZoom();
                }

                Page.resetPage();

                // Both rulers are reset to the default canvas length and their guides cleared.
                Ruler oldR = app.getRuler(SwingConstants.HORIZONTAL);
                if(oldR != null)
                {
                    oldR.setRulerLength(ProjectDefines.CanvasWidth);
                    oldR.clearGuides();
                }

                oldR = app.getRuler(SwingConstants.VERTICAL);
                if(oldR != null)
                {
                    oldR.setRulerLength(ProjectDefines.CanvasHeight);
                    oldR.clearGuides();
                }

                msg = Res.get("Mix_ImportingMsg");
                progressDialog.setCurrentLabel(msg, "");
                progressDialog.echoOutput(msg+"\n");

                Project themeProject = null;
                try
                {
                    File themeProjectFile = new File(themeFile, themeFile.getName()+".st1");
                    // A failed load is reported and leaves themeProject null, which skips the
                    // build and leaves successful false.
                    themeProject = ProjectUtils.createProjectFromZipFile(themeProjectFile);
                }
                catch(JDOMException ex)
                {
                    ErrorHandler.handleError(ex);
                }
                catch(IOException ex)
                {
                    ErrorHandler.handleError(ex);
                }

                if(themeProject != null)
                {
                    copyProjectObjects(themeProject, project);
                    // Cleaned after copyProjectObjects, so those project-level copies are made
                    // from the uncleaned objects.
                    cleanupPageObjects(themeProject);

                    // Progress maximum is components plus the photos that can be placed plus one
                    // final step; for example 8 components, 20 photos and 12 empty boxes give 8 +
                    // 12 + 1 = 21.
                    int pagesMax2 = countProjectComponents(themeProject);
                    int fillCount = Math.min(photoMax, countEmptyPhotoBoxes(themeProject));
                    progressDialog.setIndeterminate(false);
                    progressDialog.setCurrentMaximum(pagesMax2+fillCount+1);
                    progressDialog.setOverallMaximum(pagesMax2+fillCount+1);
                    progressDialog.setCurrentValue(0);
                    progressDialog.setOverallValue(0);
                    recursivelyBuildPagesFromTheme(themeProject, project, progressDialog);

                    int progressCount = progressDialog.getCurrentValue()+1;

                    msg = Res.get("Finishing");
                    progressDialog.setCurrentLabel(msg, "");
                    progressDialog.setCurrentValue(progressCount);
                    progressDialog.setOverallValue(progressCount);
                    progressDialog.echoOutput(msg+"\n");
                    
                    app.setProjectDirty();

                    // New-node selection is turned off while the tree is rebuilt and turned back
                    // on after.
                    DefaultMutableTreeNode root = new DefaultMutableTreeNode(new ProjTreeNode(project));
                    app.getProjTree().setSelectNewNodes(false);
                    app.getProjTree().setRoot(root);
                    app.getCommander().buildSubTree(project, null);

                    app.getProjTree().setSelectNewNodes(true); // default

                    app.getProjTree().getJTree().expandRow(0);

                    // select category
                    app.getProjTree().getJTree().setSelectionRow(1);
                    
                    // Casts the first child to Category, so the copied theme must start with a
                    // category.
                    Category category = (Category)project.getSubComponents().get(0);
                    app.getPageTable().setParentComponent(category);
                    // Gives the first section a page transition value of 1 when the theme sets
                    // none.
                    if (category.getPropertyValue("pageTransition") == null)
                    {
                        // no default page transition in theme
                        category.setPropertyValueInt("pageTransition", 1);                        
                    }
                                       
                    // close old and save project                
                    progressDialog.setCurrentLabel(Res.get("Mix_Saving"), "");
                    // Jumps the bar to its maximum before saving.
                    progressDialog.setCurrentValue(progressDialog.getCurrentMaximum());
                    progressDialog.setOverallValue(progressDialog.getOverallMaximum());
                    progressDialog.echoOutput(Res.get("Mix_Saving"));

                    ActionFactory.getAction(SaveAlbumAction.class).doAction();

                    successful = true;
                }
            }
            catch(InterruptedException ex)
            {
                ErrorHandler.logMessage(Res.get("Mix_QM_Interrupted"));
                removeProject();
            }
            catch(OutOfMemoryError er)
            {
                ErrorHandler.handleError(er, Res.get("ErrorMemError"), progressDialog);
                removeProject();
            }
            catch(Exception e)
            {
                ErrorHandler.handleError(e);
                removeProject();
            }          

            // done is set on every path so the progress dialog may close; a cancel also removes
            // the project here.
            done = true;
            if(canceled) removeProject();
            // Force a gc!
            MemoryUtil.gc();
        }
    }
    
    /**
     * Builds a new single-section project from the pages of a theme's first section, repeating
     * them as needed to place every chosen photo, then saves it. doNonUILogic runs on the worker
     * thread and doUIUpdateLogic afterwards updates the UI.
     */
    protected class ThemeWorker extends SwingWorkerVariant
    {
        /**
         * The wizard values read by this worker, including the project name, location, theme,
         * size, type, photos and page choice.
         */
        protected Map<String, Object> map;
        /**
         * Created in doNonUILogic and hidden in doUIUpdateLogic.
         */
        protected ProgressDialog progressDialog;
        /**
         * Set by the progress dialog's cancel listener.
         */
        protected boolean canceled;
        /**
         * True only when the project was built and saved.
         */
        protected boolean successful;
    
        public ThemeWorker(Component component, Map<String, Object> pMap)
        {
            super(component);

            // Resets the shared photo state on the action; it must happen before doNonUILogic,
            // since addImagesToPage reads photoIndex and done.
            map = pMap;
            photoFiles = null;
            done = false;
            photoIndex = 0;
        }

//--Overrides
        @Override
        protected void doNonUILogic()
        {
            MainDialog app = Builder.mainDialog;

            ImageIcon icon = null;
            try
            {
                icon = Utility.injectIcon("Header_album");
            }
            catch(Exception ex)
            {
                ErrorHandler.logError(ex);
            }
            String albumName = (String)map.get(Res.get("dialog.instaMix.field.name.projectName"));
            String title = Res.format("Mix_Header_Title", Res.get("Common.Project"), albumName);
            DialogHeaderPanel header = new DialogHeaderPanel(title, Res.get("Mix_Header_Msg"), icon);

            // Unlike the multi-section worker, the title here is built from the project name.
            progressDialog = new ProgressDialog(app.getFrame(), title, header, true);            

            progressDialog.addComponentListener(new ComponentAdapter()
            {
                public void componentHidden(ComponentEvent e)
                {
                    if(!canceled && !done)
                    {
                        progressDialog.setVisible(true);
                    }
                }
            });

            progressDialog.addCancelListener(
                new CancelListener()
                {
                    public void cancelRequest(CancelEvent ce)
                    {
                        canceled = true;
                        interrupt();
                    }
                });

            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    progressDialog.setVisible(true);
                }
            });

            progressDialog.setIndeterminate(true);

            // iMax is the image count needed by the custom page set; it only changes the page
            // estimate below.
            int photoMax = 0;
            int iMax = 0;
            int pagesMax = 0;

            Project themeProject = null;

            // Get Project Properties
            flowPhotos = (Boolean)map.get("flowPictures");
            if(flowPhotos)
            {
                photoFiles = (FileImageTracker[])map.get("photos");
                photoMax = photoFiles.length;
            }

            int[] pageIndexes = null;
            // With custom pages the wizard supplies the chosen theme page indexes and the number
            // of images they need.
            if(Boolean.TRUE.equals(map.get("custom")))
            {
                pageIndexes = (int[])map.get("pages");
                iMax = (Integer)map.get("neededImageCount");
            }

            progressDialog.setCurrentLabel(albumName, Res.get("Mix_CreatingFbk"));

            String msg = Res.get("Mix_CreatingFbk")+"\n";
            progressDialog.echoOutput(msg);

            try
            {
                String projectLocation = (String)map.get("projectLocation");
                if(!Builder.mainDialog.getCommander().doNewProject(albumName, projectLocation))
                {
                    done = true;
                    return;
                }

                Project project = Builder.mainDialog.getCommander().project;

                File themeFile = (File)map.get("theme");
                project.setPropertyValue("projectTheme", themeFile.getAbsolutePath());
                project.setPropertyValue("originalTheme", themeFile.getName());

                ProjectUtils projUtils = project.projUtils;

                // set size
                Dimension dim = (Dimension)map.get("projectSize");
                ProjectDefines.setMaxOutputSize(dim.width, dim.height);

                project.setPropertyValueInt("maxOutputWidth", dim.width);
                project.setPropertyValueInt("maxOutputHeight", dim.height);

                // set type
                Object obj = (ProjectType)map.get("projectType");
                ProjectType sType = ProjectType.BOOK;
                if(obj != null && obj instanceof ProjectType)
                {
                    sType = (ProjectType)obj;
                }
                project.setPropertyValue("projectType", sType.toString());

                PageListInterface pageTable = Builder.mainDialog.getPageTable();
                pageTable.getJList().setFixedCellWidth(PageTable.PageCellWidth);

                // reset the canvas to default size
                project.setPropertyValueInt(
                    "canvasWidth", ProjectDefines.CanvasWidth);

                Builder.mainDialog.getCanvas().resetCanvas();

                ZoomCanvasAction zoomAction = (ZoomCanvasAction)ActionFactory.getAction(ZoomCanvasAction.class);
                zoomAction.resetZoom();

                Page.resetPage();

                Ruler oldR = app.getRuler(SwingConstants.HORIZONTAL);
                if(oldR != null)
                {
                    oldR.setRulerLength(ProjectDefines.CanvasWidth);
                }

                oldR = app.getRuler(SwingConstants.VERTICAL);
                if(oldR != null)
                {
                    // Both rulers are set to the default canvas lengths; unlike the multi-section
                    // worker, guides are kept.
                    oldR.setRulerLength(ProjectDefines.CanvasHeight); // default canvas height
                }

                msg = Res.get("Mix_ImportingMsg");
                progressDialog.setCurrentLabel(msg, "");
                progressDialog.echoOutput(msg+"\n");

                try
                {
                    String path = themeFile.getAbsolutePath();
                    File file = new File(path);
                    // The theme project file lies inside the theme folder and carries that
                    // folder's name plus ".st1".
                    File themeProjectFile = new File(file, file.getName()+".st1");
                    themeProject = ProjectUtils.createProjectFromZipFile(themeProjectFile);

                    Map<String, Object> appMap = new HashMap<String, Object>();
                    if(pageIndexes != null)
                    {
                        appMap.put("pageList", pageIndexes);
                    }
                    appMap.put("themeProject", themeProject);
                    appMap.put("projectType", sType);
                    appMap.put("projectSize", dim);

                    // Subclasses may adjust the page list; a replaced "pageList" entry is read
                    // back below.
                    doAppProjectChanges(appMap);

                    if(appMap.containsKey("pageList"))
                    {
                        pageIndexes = (int[])appMap.get("pageList");
                    }
                }
                catch(JDOMException ex)
                {
                    ErrorHandler.handleError(ex);
                }
                catch(IOException ex)
                {
                    ErrorHandler.handleError(ex);
                }

                if(themeProject != null)
                {
                    // The theme's placeholder image and instructions carry over to the new project
                    // when the theme defines them.
                    String placeholder = themeProject.getPropertyValue("placeholderImage");
                    if(placeholder != null)
                    {
                        project.setPropertyValue("placeholderImage", placeholder);
                        ProjectUtils.setFillerImage(placeholder);                        
                    }
                    String instructions = themeProject.getPropertyValue("themeInstructions");
                    if(instructions != null)
                    {
                        project.setPropertyValue("themeInstructions", instructions);
                    }                   
                    // Only the theme's first section is used as the page source, and the new
                    // project's first child is the parent for every new page.
                    ProjectComponent themeParent = themeProject.getSubComponents().get(0);
                    cleanupPageObjects(themeParent);

                    List<ProjectComponent> pageList = themeParent.getSubComponents();
                    int pageIndex = 0;
                    // Without a custom choice every theme page is used once in order, for example
                    // 0, 1, 2 for three pages.
                    if(pageIndexes == null)
                    {
                        pageIndexes = new int[pageList.size()];
                        for(int i = 0; i < pageIndexes.length; i++)
                        {
                            pageIndexes[i] = i;
                        }
                    }

                    // get best guess as to the number of pages
                    if(photoMax == 0 || photoMax <= iMax)
                    {
                        pagesMax = pageIndexes.length;
                    }
                    else
                    {
                        if(iMax == 0)
                        {
                            // less than 3 photos/page and layout requires at least 1
                            // picture
                            pagesMax = Math.max(pageIndexes.length, Math.round(photoMax/2.5f));
                        }
                        else if(photoMax > iMax)
                        {
                            int over = photoMax - iMax;
                            pagesMax = pageIndexes.length+Math.round(iMax/over);
                        }
                    }

                    ProjectComponent parent = project.getSubComponents().get(0);
                    pageTable.setParentComponent(parent);

                    int progressCount = 1;
                    progressDialog.setIndeterminate(false);
                    // Maximum is the estimate plus one, and the bar starts at zero.
                    progressDialog.setCurrentMaximum(progressCount+pagesMax);
                    progressDialog.setOverallMaximum(progressCount+pagesMax);
                    progressDialog.setCurrentValue(progressCount-1);
                    progressDialog.setOverallValue(progressCount-1);

                    // The selection listener is removed while pages are added to the table and
                    // added back after the loop, so the build does not trigger page selection
                    // handling.
                    pageTable.getJList().removeListSelectionListener(pageTable.getListSelectionListener());

                    // Page Loop
                    boolean cycled = false;
                    // Adds theme pages in pageIndexes order and starts over at the first index
                    // while photos remain. For example, 3 pages with 2 boxes each and 10 photos
                    // give pages 1 to 3 with 6 photos, then a second pass adds 2 more pages for
                    // photos 7 to 10 and stops, 5 pages in all.
                    while(!done)
                    {
                        // pageIndex is advanced here, so from this point on it counts the pages
                        // added in the current pass.
                        Page themePage = (Page)pageList.get(pageIndexes[pageIndex++]);
                        Page page = themePage.duplicatePage();
                        page.setName(Res.get("Page")+" "+pageIndex);

                        msg = Utility.buildString(Res.get("Mix_CreatingPFbk"), String.valueOf(pageIndex));
                        progressDialog.setCurrentLabel(msg, "");
                        progressDialog.setCurrentValue(progressCount);
                        progressDialog.setOverallValue(progressCount++);
                        progressDialog.echoOutput(msg+"\n");

                        projUtils.importPageObjectFilesToProject(page, themeProject);

                        addPageToProject(parent, page, project, -1);

                        if(flowPhotos && photoFiles.length > 0)
                        {
                            progressCount = addImagesToPage(page, projUtils, progressDialog, progressCount);

                            // Stops once all photos are placed and either the page list is
                            // finished or a later pass has begun, so the first pass always adds
                            // every chosen page.
                            if(photoIndex >= photoFiles.length &&
                               (pageIndex >= pageIndexes.length || cycled))
                            {
                                done = true;
                            }
                        }

                        if(pageIndex >= pageIndexes.length)
                        {
                            if(flowPhotos && photoFiles.length > 0)
                            {
                                // If a full pass placed no photo the pages have no empty boxes, so
                                // another pass would never finish; the build stops instead.
                                if(photoIndex == 0)
                                {
                                    done = true;
                                }
                                else
                                {
                                    pageIndex = 0;
                                    cycled = true;
                                }
                            }
                            else
                            {
                                done = true;
                            }
                        } // end page cycle

                        // Added to the page table only after the page's images are placed.
                        pageTable.addPageToTable(page);
                    } // end page loop

                    msg = Res.get("Finishing");
                    progressDialog.setCurrentLabel(msg, "");
                    progressDialog.setCurrentValue(progressCount);
                    progressDialog.setOverallValue(progressCount++);
                    progressDialog.echoOutput(msg+"\n");

                    // add logo to last page
                    if(FeatureMap.getInstance().get("AddLogoToLastPage") &&
                       (sType == ProjectType.CARD || sType == ProjectType.CALENDAR ||
                        sType == ProjectDefines.ProjectType.POSTCARD || sType == ProjectType.BOOK))
                    {
                        // add pages to fill out the product
                        int count = parent.getSubComponents().size();
                        
                        // Because of how && and || group, only the first size pair requires a
                        // postcard; the other three pairs match any type.
                        boolean isTrifold = (sType == ProjectType.POSTCARD && dim.width == 3600 && dim.height == 2775)||(dim.width == 4500 && dim.height == 2100)||(dim.width == 3150 && dim.height == 1462)||(dim.width == 4387 && dim.height == 1050);
                        boolean isJournal = (dim.width == 1875 && dim.height == 2475);
                        boolean isBoardBook = (dim.width == 4725 && dim.height == 2400);
                        boolean isSwatchbook = (dim.width == 1650 && dim.height == 975);
                        // Pads the project with blank pages: cards to 4 pages, calendars to 26,
                        // the others to 2. For the three fixed sizes this always runs, but the
                        // loop adds nothing when there are already enough pages; the logo is only
                        // added inside this branch.
                        if(((sType == ProjectType.CARD) && (count < 4)) ||
                           ((sType == ProjectType.CALENDAR) && count<26) ||
                           ((sType == ProjectType.POSTCARD) && (count<2) && isTrifold) ||
                           isJournal || isBoardBook || isSwatchbook)
                        {
                            int numPages = 2;
                            if(sType == ProjectType.CARD)
                            {
                                numPages = 4;
                            }
                            else if (sType == ProjectType.CALENDAR)
                            {
                                numPages = 26;
                            }
                            for(int d = count; d < numPages; d++)
                            {
                                // Each padding page gets a fresh unique id and is added to the
                                // page table, like the theme pages.
                                Page page = new Page(parent);
                                parent.addSubComponent(page);
                                page.setParent(parent);
                                page.setPageObjectsInitializedFlag(false);

                                page.redraw = true;

                                // set the unique page id
                                String id = project.generateUniquePageId();
                                page.setPropertyValue("id", id);
                                project.addToPageIdTable(id);

                                page.setEnabled(true);
                                pageTable.addPageToTable(page);
                            }
                            
                            addLogoToLastPage(parent, isTrifold, sType);
                        }
                    }

                    pageTable.getJList().removeListSelectionListener(pageTable.getListSelectionListener());
                    // The first page is selected with the listener detached, then the listener is
                    // restored.
                    pageTable.getJList().setSelectedIndex(0);
                    pageTable.getJList().addListSelectionListener(pageTable.getListSelectionListener());

                    if(!app.isCanvasMaximized())
                    {
                        app.selectFrameForSelectedPage();
                    }
                    app.getCanvas().render(parent);
                    
                    app.setProjectDirty();                    
                    
                    // scale page objects if not building from a pixel-based project
                    if(themeProject.getPropertyValue("maxOutputWidth") == null && !FeatureMap.getInstance().get("DisableFontScaling"))
                    {
                        TextScaleAction action = (TextScaleAction)ActionFactory.getAction(TextScaleAction.class);
                        action.scaleAllTextObjectFontSizes(project); 
                    }
                    
                    // close old and save project
                    progressDialog.setCurrentLabel(Res.get("Mix_Saving"), "");
                    // The bar is set to its maximum before saving.
                    progressDialog.setCurrentValue(progressDialog.getCurrentMaximum());
                    progressDialog.setOverallValue(progressDialog.getOverallMaximum());
                    progressDialog.echoOutput(Res.get("Mix_Saving"));

                    // Saved through the same action the user uses to save.
                    ActionFactory.getAction(SaveAlbumAction.class).doAction();

                    successful = true;
                }
            }
            catch(InterruptedException ex)
            {
                ErrorHandler.logMessage(Res.get("Mix_QM_Interrupted"));
                removeProject();
            }
            catch(OutOfMemoryError er)
            {
                ErrorHandler.handleError(er, Res.get("ErrorMemError"), progressDialog);
                removeProject();
            }
            catch(Exception e)
            {
                ErrorHandler.handleError(e);
                removeProject();
            }

            done = true;
            if(canceled) removeProject();
            // Force a gc!
            MemoryUtil.gc();
        }

        @Override
        protected void doUIUpdateLogic()
        {
            // Only a finished, not canceled build selects the first page, updates the edit panel
            // for the current rendering and fires a NEW project event; the progress dialog is
            // hidden in every case.
            if(!canceled && successful)
            {
                JList pageList = Builder.mainDialog.getPageTable().getJList();
                if(pageList.getModel().getSize() > 0)
                {
                    pageList.setSelectedIndex(0);
                }
                Builder.mainDialog.getAlbumEditPanel().setStateForPage(Builder.mainDialog.getCanvas().getCurrentRendering());

                ((AppFrame)Builder.mainDialog).fireProjectEvent(ProjectEvent.EVENT.NEW);
            }

            progressDialog.setVisible(false);
        }

        /**
         * Closes and deletes a partly built project. Clearing the dirty flag first makes the close
         * act as if there were nothing to save, and the folder deleted is
         * projectLocation/projectName from the wizard values.
         */
        protected void removeProject()
        {
            Builder.mainDialog.getCommander().projectDirty = false;

            ActionFactory.getAction(CloseAlbumAction.class).doAction();

            PageListInterface pageTable = Builder.mainDialog.getPageTable();
            // Removing and then adding the listener leaves exactly one copy of it registered.
            pageTable.getJList().removeListSelectionListener(pageTable.getListSelectionListener());
            pageTable.getJList().addListSelectionListener(pageTable.getListSelectionListener());

            String projName = (String)map.get(Res.get("dialog.instaMix.field.name.projectName"));
            String projectLocation = (String)map.get("projectLocation");
            File remove = new File(projectLocation, projName);
            ((DeleteAlbumAction)ActionFactory.getAction(DeleteAlbumAction.class)).deleteAlbum(remove);
        }
        
        private void addLogoToLastPage(ProjectComponent parent, boolean isTrifoldCard, ProjectType sType)
        {
            int n = parent.getSubComponents().size();
            Page page = (Page)parent.getSubComponents().get(n-1);
            
            try
            {
                BufferedImage img;
                
                String path = "/images/branding_hires_logo.png";
                
                // Left side logo
                URL url = this.getClass().getResource(path);
                img =  ImageToolKit.loadImage(url,
                               BufferedImage.TYPE_INT_ARGB, false);
                
                // The same extension is used for both generated file names.
                path = "/images/branding_hires_logo.png";
                File localFile = new File(FileUtils.generateFilename(Builder.mainDialog.getCommander().project.projUtils.getProjectObjectFolder(), FileUtils.getExtension(path))); 
                String logoName = localFile.getName();
                ImageToolKit.savePngImage(img, localFile.getAbsolutePath());
                
                EmbellishObject logoObj = new EmbellishObject(page);
                logoObj.setPropertyValue("fileName", logoName);
                logoObj.setPropertyValue("hiresFileName", logoName);

                // save for later
                Dimension bounds = new Dimension(img.getWidth(), img.getHeight());
                
                // right side copyright and reg mark
                url = this.getClass().getResource("/images/branding_hires_copy.png");
                img =  ImageToolKit.loadImage(url,
                               BufferedImage.TYPE_INT_ARGB, false);
                localFile = new File(FileUtils.generateFilename(Builder.mainDialog.getCommander().project.projUtils.getProjectObjectFolder(), FileUtils.getExtension(path)));
                String copyName = localFile.getName();
                ImageToolKit.savePngImage(img, localFile.getAbsolutePath());
                
                EmbellishObject copyObj = new EmbellishObject(page);
                copyObj.setPropertyValue("fileName", copyName);
                copyObj.setPropertyValue("hiresFileName", copyName);
                
                // save for later
                Dimension boundsCopy = new Dimension(img.getWidth(), img.getHeight());

                
                // calc position - is this a tri-fold card?
                float oneInch = ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS)*300;
                float quarterInch = 1f*oneInch*0.25f;
                int panelW = ProjectDefines.CanvasWidth;
                
                if(isTrifoldCard)
                {
                    panelW = ProjectDefines.CanvasWidth/3;
                }
                
                // Scales the logo to half an inch high, centers it in the panel but at least a
                // quarter inch from the left, and sets it a quarter inch above the bottom. For
                // example with oneInch 60, a 400 by 100 logo becomes 120 by 30, and in a 900-wide
                // panel x = max(15, 390) = 390.
                float scale = 1f*quarterInch*2f/(float)bounds.getHeight();
                int w = (int)(bounds.width*scale);
                int h = (int)(bounds.height*scale);
                int x = Math.max((int)quarterInch,(panelW-w)/2);
                int y = ProjectDefines.CanvasHeight-h-Math.round(quarterInch);
                
                scale = 1f*oneInch*0.15f/(float)boundsCopy.getHeight();
                int wCopy = (int)(boundsCopy.width*scale);
                int hCopy = (int)(boundsCopy.height*scale);                
                int xCopy = panelW - Math.round(quarterInch) - wCopy;
                int yCopy = ProjectDefines.CanvasHeight - Math.round(1f*oneInch*0.3f) - hCopy;
                
                // For books the three listed print sizes use fixed rectangles; for the first size
                // the objects go on the first page instead of the last. Any other book size keeps
                // the computed positions.
                if(sType == ProjectType.BOOK)
                {
                    Dimension dim = ProjectDefines.getMaxPrintSize();
                    if(dim.width == 1875 && dim.height == 2475)
                    {
                        // fixed positions for this size, on the first page
                        page = (Page)parent.getSubComponents().get(0);
                        x = 141;
                        y = 501;
                        w = 172;
                        h = 38;
                        xCopy = 339;
                        yCopy = 525;
                        wCopy = 49;
                        hCopy = 9;
                    }
                    else if (dim.width == 4725 && dim.height == 2400)
                    {
                        x = 822;
                        y = 554;
                        w = 122;
                        h = 24;
                        xCopy = 1113;
                        yCopy = 568;
                        wCopy = 40;
                        hCopy = 7;                        
                    }
                    else if (dim.width == 1650 && dim.height == 975)
                    {
                        x = 292;
                        y = 461;
                        w = 431;
                        h = 93;
                        xCopy = 828;
                        yCopy = 517;
                        wCopy = 136;
                        hCopy = 27;
                    }
                }
                else if(isTrifoldCard || (x+w+wCopy+(int)quarterInch) > panelW)
                {
                    x = Math.round(quarterInch);
                    if((x+w+wCopy+(int)quarterInch) > panelW)
                    {
                        // put copy on right side and scale large logo to keep all on page
                        scale = 1f*oneInch*0.43f/(float)bounds.getHeight();
                        w = (int)(bounds.width*scale);
                        h = (int)(bounds.height*scale);
                        x = Math.round(quarterInch);
                        y = ProjectDefines.CanvasHeight-h-Math.round(quarterInch);
                        
                        scale = 1f*oneInch*0.08f/(float)boundsCopy.getHeight();
                        wCopy = (int)(boundsCopy.width*scale);
                        hCopy = (int)(boundsCopy.height*scale);                
                        xCopy = panelW - Math.round(quarterInch) - wCopy;
                        yCopy = ProjectDefines.CanvasHeight - Math.round(1f*oneInch*0.3f) - hCopy;                        
                    }
                }
                else if(sType == ProjectType.CALENDAR && (ProjectDefines.getMaxPrintSize().getHeight() >= 2550))
                {
                    y = ProjectDefines.CanvasHeight-h-Math.round(1f*oneInch*0.75f);
                    xCopy = panelW - wCopy - Math.round(1f*oneInch*0.5f);
                    yCopy = ProjectDefines.CanvasHeight - hCopy - Math.round(1f*oneInch*0.75f);
                }
                
                logoObj.setBoundary(new Rectangle(x, y, w, h));
                copyObj.setBoundary(new Rectangle(xCopy, yCopy, wCopy, hCopy));

                // add to page
                page.addPageObject(logoObj);
                page.addPageObject(copyObj);
                // Reset so the page sets up its new objects before it is drawn.
                page.setPageObjectsInitializedFlag(false);                

                page.redraw = true;                
            }
            catch(Exception e)
            {
                ErrorHandler.handleError(e);
            }
        }        
    }
    
    /**
     * Adds theme pages to the open project inside the selected section, either appended or
     * inserted after the selected page, optionally first filling empty image boxes in the existing
     * pages. Failures are reported but the project is kept.
     */
    protected class ThemeAddWorker extends SwingWorkerVariant
    {
        private final Map<String, Object> map;
        private ProgressDialog progressDialog;
        private boolean canceled;
        private boolean successful;
        /**
         * Position of the first added page: the page count of the parent, or the insert index;
         * used for page names and for the selection afterwards.
         */
        private int cPages; // current pages
        /**
         * Canvas width divided by the theme's canvas width, capped at 1; for example 1000 / 2000
         * gives 0.5 and 2000 / 1000 gives 1.
         */
        private float scaleRatio=1f;
        /**
         * Section that receives the new pages, chosen in doNonUILogic and drawn again in
         * doUIUpdateLogic.
         */
        private ProjectComponent parent;
    
        public ThemeAddWorker(Component component, Map<String, Object> pMap)
        {
            super(component);

            // Resets the shared photo state, as ThemeWorker's constructor does.
            map = pMap;
            photoFiles = null;
            done = false;
            photoIndex = 0;
        }

//--Overrides
        @Override
        protected void doNonUILogic()
        {
            MainDialog app = Builder.mainDialog;

            ImageIcon icon = null;
            try
            {
                icon = Utility.injectIcon("Header_album");
            }
            catch(Exception ex)
            {
                ErrorHandler.logError(ex);
            }

            String title = Res.get("Mix_Header_TitleAdd");
            DialogHeaderPanel header = new DialogHeaderPanel(title, Res.get("Mix_Header_Msg"), icon);

            progressDialog = new ProgressDialog(app.getFrame(), title, header, true);

            progressDialog.addComponentListener(new ComponentAdapter()
            {
                public void componentHidden(ComponentEvent e)
                {
                    if(!canceled && !done)
                    {
                        progressDialog.setVisible(true);
                    }
                }
            });

            progressDialog.addCancelListener(
                new CancelListener()
                {
                    public void cancelRequest(CancelEvent ce)
                    {
                        canceled = true;
                        interrupt();
                    }
                });

            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    progressDialog.setVisible(true);
                }
            });

            progressDialog.setIndeterminate(true);

            int photoMax = 0;
            int iMax = 0;
            int pagesMax = 0;

            // Get Project Properties
            flowPhotos = (Boolean)map.get("flowPictures");
            if(flowPhotos)
            {
                photoFiles = (FileImageTracker[])map.get("photos");
                photoMax = photoFiles.length;
            }

            int[] pageIndexes = null;
            if(Boolean.TRUE.equals(map.get("custom")))
            {
                pageIndexes = (int[])map.get("pages");
                iMax = (Integer)map.get("neededImageCount");
            }

            Project project = app.getCommander().project;
            ProjectUtils projUtils = project.projUtils;

            PageListInterface pageTable = app.getPageTable();

            // Inserts after the selected page; with no selection JList returns -1, so pages are
            // inserted at index 0.
            int insertAtIndex = -1;
            Object value = map.get("insertAfter");
            if(value != null && Boolean.TRUE.equals(value))
            {
                insertAtIndex = pageTable.getJList().getSelectedIndex()+1;
            }

            // Defaults to the project's first child; a selected category is used directly, and a
            // selected page gives its parent.
            parent = project.getSubComponents().get(0);
            ProjTreeNode node = app.getProjTree().getSelectedNode();
            if(node != null)
            {
                ProjectComponent pcSelect = node.getNodeComponent();
                if (pcSelect instanceof Category)
                {
                    parent = pcSelect;
                }
                else if(pcSelect instanceof Page)
                {
                    parent = pcSelect.getParent();
                }
            }

            // For example 5 existing pages and appending gives 5, so the first new page is named
            // "Page 6".
            cPages = parent.getSubComponents().size();
            if(insertAtIndex >= 0)
            {
                cPages = insertAtIndex;
            }

            Project themeProject = null;

            File themeFile = (File)map.get("theme");
            String msg = Res.get("Mix_ImportingMsg");
            progressDialog.setCurrentLabel(msg, "");
            progressDialog.echoOutput(msg+"\n");

            try
            {
                String path = themeFile.getAbsolutePath();
                File file = new File(path);
                File themeProjectFile = new File(file, file.getName()+".st1");
                // A failed load leaves themeProject null, so nothing is added and successful stays
                // false.
                themeProject = ProjectUtils.createProjectFromZipFile(themeProjectFile);
            }
            catch(JDOMException ex)
            {
                ErrorHandler.handleError(ex);
            }
            catch(IOException ex)
            {
                ErrorHandler.handleError(ex);
            }

            try
            {
                if(themeProject != null)
                {
                    boolean cycled = false;
                    int themeWidth = themeProject.getPropertyValueInt("canvasWidth");
                    scaleRatio = 1f*ProjectDefines.CanvasWidth/themeWidth;
                    // Capped so theme content is never scaled up.
                    if(scaleRatio > 1f)
                    {
                        scaleRatio = 1.0f;
                    }
                    
                    ProjectComponent themeParent = themeProject.getSubComponents().get(0);
                    // Only the theme's first section is cleaned and used as the page source.
                    cleanupPageObjects(themeParent);

                    List<ProjectComponent> pageList = themeParent.getSubComponents();

                    int pageIndex = 0;
                    if(pageIndexes == null)
                    {
                        pageIndexes = new int[pageList.size()];
                        for(int i = 0; i < pageIndexes.length; i++)
                        {
                            pageIndexes[i] = i;
                        }
                    }
                                        
                    // get best guess as to the number of pages
                    if(photoMax == 0 || photoMax <= iMax)
                    {
                        pagesMax = pageIndexes.length;
                    }
                    else
                    {
                        if(iMax == 0)
                        {
                            // less than 3 photos/page and layout requires at least 1
                            // picture
                            pagesMax = Math.max(pageIndexes.length, Math.round(photoMax/2.5f));
                        }
                        else if(photoMax > iMax)
                        {
                            int over = photoMax - iMax;
                            pagesMax = pageIndexes.length+Math.round(iMax/over);
                        }
                    }

                    // initial progress values (if fill-in)
                    int progressCount = 1;
                    progressDialog.setIndeterminate(false);
                    progressDialog.setCurrentMaximum(progressCount+pagesMax);
                    progressDialog.setOverallMaximum(progressCount+pagesMax);
                    progressDialog.setCurrentValue(progressCount-1);
                    progressDialog.setOverallValue(progressCount-1);

                    // try to fill in from start
                    Boolean fillInFromStart = (Boolean)map.get("fillInFromStart");
                    // With "fillInFromStart" the photos first go into empty boxes of the section's
                    // existing pages; if that places them all, done is set and no new page is
                    // added.
                    if(fillInFromStart)
                    {
                        progressCount = fillInTemplates(project, progressCount-1);

                        // done if photos
                        if(photoIndex >= photoFiles.length)
                        {
                            done = true;
                        }
                    }
                    
                    while(!done)
                    {
                        // Same page cycling as ThemeWorker, with pageIndex counting the pages
                        // taken in the current pass.
                        Page themePage = (Page)pageList.get(pageIndexes[pageIndex++]);
                        Page page = themePage.duplicatePage();
                        page.setName(Res.get("Page")+" "+(cPages+pageIndex));
                        
                        msg = Utility.buildString(Res.get("Mix_CreatingPFbk"), String.valueOf(cPages+pageIndex));
                        progressDialog.setCurrentLabel(msg);
                        progressDialog.setCurrentValue(progressCount);
                        progressDialog.setOverallValue(progressCount++);
                        progressDialog.echoOutput(msg+"\n");

                        projUtils.importPageObjectFilesToProject(page, themeProject);

                        // insertAtIndex is advanced after each table insert, so inserted pages
                        // keep their order, for example at 3, 4, 5.
                        addPageToProject(parent, page, project, insertAtIndex);

                        if(flowPhotos)
                        {
                            progressCount = addImagesToPage(page, project.projUtils, progressDialog, progressCount);

                            if(photoIndex >= photoFiles.length &&
                               (pageIndex >= pageIndexes.length || cycled))
                            {
                                done = true;
                            }
                        }

                        if(pageIndex >= pageIndexes.length)
                        {
                            if(flowPhotos && photoFiles.length > 0)
                            {
                                if(photoIndex == 0)
                                {
                                    done = true;
                                }
                                else
                                {
                                    pageIndex = 0;
                                    cycled = true;
                                }
                            }
                            else
                            {
                                done = true;
                            }
                        } // end page cycle

                        // The table is kept in step with the project: appended pages go to the
                        // end, inserted ones to the same index.
                        if(insertAtIndex < 0)
                        {
                            pageTable.addPageToTable(page);
                        }
                        else
                        {
                            pageTable.insertPageInTable(page, insertAtIndex++);
                        }
                    } // end page loop

                    msg = Res.get("Finishing");
                    progressDialog.setCurrentLabel(msg, "");
                    progressDialog.setCurrentValue(progressCount);
                    progressDialog.setOverallValue(progressCount++);
                    progressDialog.echoOutput(msg+"\n");

                    successful = true;
                }
            }
            catch(InterruptedException ex)
            {
                ErrorHandler.logMessage(Res.get("Mix_QM_Interrupted"));
            }
            catch(OutOfMemoryError er)
            {
                ErrorHandler.handleError(er, Res.get("ErrorMemError"), progressDialog);
            }
            catch(Exception ex)
            {
                ErrorHandler.handleError(ex);
            }          

            // Set on every path so the progress dialog may close.
            done = true;
            // Force a gc!
            MemoryUtil.gc();
        }

        @Override
        protected void doUIUpdateLogic()
        {
            if(!canceled && successful)
            {
                MainDialog app = Builder.mainDialog;

                PageListInterface pageTable = Builder.mainDialog.getPageTable();
                JList pageList = pageTable.getJList();

                pageList.removeListSelectionListener(pageTable.getListSelectionListener());
                // Selects the first added page with the listener detached.
                pageList.setSelectedIndex(cPages);
                pageTable.getJList().addListSelectionListener(pageTable.getListSelectionListener());

                if(!app.isCanvasMaximized())
                {
                    app.selectFrameForSelectedPage();
                }
                
                // Undo history is discarded, so the added pages cannot be undone.
                app.getUndoManager().discardAllEdits();
                app.refreshUndoRedo();

                app.getCanvas().render(parent);
                app.setProjectDirty();
            }

            progressDialog.setVisible(false);
        }

        /**
         * Places photos into the empty boxes of every page in the selected section, in order, and
         * returns the advanced progress count. Each child is cast to Page, so the section must
         * hold only pages. Each page is selected in the list and its button image saved as it is
         * filled.
         */
        private int fillInTemplates(Project project, int progressCount) throws Exception
        {
            PageListInterface pageTable = Builder.mainDialog.getPageTable();
            pageTable.getJList().removeListSelectionListener(pageTable.getListSelectionListener());

            ProjectComponent pPC = project.getSubComponents().get(0);

            ProjTreeNode node = Builder.mainDialog.getProjTree().getSelectedNode();
            if(node != null)
            {
                ProjectComponent pcSelect = node.getNodeComponent();
                if (pcSelect instanceof Category)
                {
                    pPC = pcSelect;
                }
                else if(pcSelect instanceof Page)
                {
                    pPC = pcSelect.getParent();
                }
            }

            // Uses the same section choice as doNonUILogic: the selected category, the selected
            // page's parent, or the first child.
            Iterator<ProjectComponent> iter = pPC.getSubComponents().iterator();
            try
            {
                while(iter.hasNext())
                {
                    ProjectComponent pc = iter.next();
                    // addImagesToPage stops when photos run out, so the remaining pages in the
                    // section are still visited but left unchanged.
                    progressCount = addImagesToPage((Page)pc, project.projUtils, progressDialog, progressCount);
                    pc.redraw = true;

                    pageTable.getJList().setSelectedIndex(pPC.getSubComponents().indexOf(pc));
                    pageTable.savePageButtonImage();
                }
            }
            finally
            {
                // The listener is added back in finally, so an interrupt or failure while filling
                // still restores it.
                pageTable.getJList().addListSelectionListener(pageTable.getListSelectionListener());
            }

            return progressCount;
        }
    }     
    
}
