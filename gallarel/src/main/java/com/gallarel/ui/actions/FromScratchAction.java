/*
 * Creates a new project from the answers a new-album dialog collects in a shared settings map,
 * then prepares the editor around it. doAction first fills the map from the PROJECT_SETTINGS
 * action value and the saved ruler units, then shows the dialog. On success it builds the project
 * through the commander, sets its size, type and canvas properties, resets canvas, zoom and
 * rulers, adds the first pages, may brand a page, saves, and fires a NEW project event.
 * addLogoToLastPage writes two classpath images into the project object folder and places them as
 * embellishments sized from ProjectDefines. The settings map is cleared after every run, so passed
 * settings are used once.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.NewAlbumDialog;
import com.gallarel.event.ProjectEvent;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.PageTable;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.Ruler;
import com.gallarel.model.EmbellishObject;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JList;
import javax.swing.SwingConstants;

public class FromScratchAction extends ApplicationAction {
    /**
     * Settings shared with the new-album dialog. It holds the caller's own map when one was
     * passed, so clearing it at the end also empties that caller's map.
     */
    protected Map map;
    /**
     * Action value key under which a caller may pass a Map of preset settings before running this
     * action; doAction sets it back to null after each run.
     */
    public static final String PROJECT_SETTINGS = "projectSettings";
    
    public FromScratchAction() {
        super(Res.get("AppName"));
    }
    
    public int doAction() {
        // get settings, if any
        Object settings = getValue(PROJECT_SETTINGS);
        
        // A null or non-Map value is ignored, and a fresh empty map is used instead.
        if ((settings != null) && (settings instanceof Map)) {
            map = (Map) settings;
        } else {
            map = new HashMap();
        }
        
        Prefs prefs = Prefs.getInstance();
        
        // look up default ruler units; needed by the new project dialog
        int units = 0;
        
        // A RulerUnits entry supplied by the caller wins. Otherwise the saved preference is used,
        // or 0 when none is saved.
        if (!map.containsKey("RulerUnits")) {
            String s = prefs.getProperty("RulerUnits");
            
            if (s != null) {
                units = Integer.parseInt(s);
            }
            
            map.put("RulerUnits", Integer.valueOf(units));
        }

        logger.debug(map);
        
        MainDialog app = Builder.mainDialog;
        // The dialog receives this same map, and the success branch below reads the answers back
        // from it by key, so the key names here and in the dialog must match.
        NewAlbumDialog newProjectDialog = app.getDialogManager().getNewAlbumDialog(app.getFrame(),map);
        newProjectDialog.setLocationRelativeTo(app.getFrame());
        newProjectDialog.setVisible(true);
        
        if (newProjectDialog.success) {
            // Any exception in these steps goes to ErrorHandler and skips the remaining steps; the
            // settings cleanup after the block still runs.
            try {
                // Load the new project
                String projectName = (String) map.get(Res.get("dialog.instaMix.field.name.projectName"));
                String projectLocation = (String) map.get("projectLocation");
                // doNewProject must run first, because the commander's project field read next is
                // the one it creates. The project name above is looked up under the text of a
                // resource string, so the dialog has to store it under that same text.
                app.getCommander().doNewProject(projectName, projectLocation);          
                Project project = app.getCommander().project;
                
                // Set the page size for the project
                Dimension dim = (Dimension) map.get("projectSize");
                
                // With no projectSize in the map, the size falls back to 3300 x 2550, and that
                // size also drives the branding rules further down.
                if (dim == null) {
                    dim = new Dimension(3300, 2550);
                }
                
                // The size goes both into the global ProjectDefines limit and into the project's
                // own maxOutputWidth and maxOutputHeight properties.
                ProjectDefines.setMaxOutputSize(dim.width, dim.height);
                project.setPropertyValueInt("maxOutputWidth", dim.width);
                project.setPropertyValueInt("maxOutputHeight", dim.height);
                
                // Set the project type
                Object obj = (ProjectDefines.ProjectType) map.get("projectType");
                ProjectDefines.ProjectType type = ProjectDefines.ProjectType.BOOK;

                // A missing projectType leaves the default BOOK.
                if ((obj != null) && obj instanceof ProjectDefines.ProjectType) {
                    type = (ProjectDefines.ProjectType) obj;
                }

                project.setPropertyValue("projectType", type.toString());
                
                // Set the page table cell width
                app.getPageTable().getJList().setFixedCellWidth(PageTable.PageCellWidth);
                
                // Adjust the canvas width
                project.setPropertyValueInt("canvasWidth", ProjectDefines.CanvasWidth);
                
                // Reset the state of the "canvas" editor component
                app.getCanvas().resetCanvas();
                app.getCanvas().setRoot(project);
                 
                // Reset the zoom factor of the canvas
                ZoomCanvasAction zoomCanvas = (ZoomCanvasAction) ActionFactory.getAction(ZoomCanvasAction.class);
                zoomCanvas.resetZoom();
                // Zoom and Page state are reset along with the canvas before any pages are added.
                Page.resetPage();
         
                // Store the current directory as the last used directory
                prefs.currDir = projectLocation;
                
                // Set the units for the ruler
                units = ((Integer) map.get("RulerUnits")).intValue();
                // The units chosen in the dialog, or seeded earlier, are saved back as the
                // preference that seeds the next run.
                prefs.setProperty("RulerUnits", String.valueOf(units));
       
                // Initialize the ruler length and clear the guides
                Ruler r = app.getRuler(SwingConstants.HORIZONTAL);
                // Either ruler may be absent, so each is checked for null. The horizontal ruler
                // spans CanvasWidth and the vertical one CanvasHeight.
                if (r != null) {
                    r.setRulerLength(ProjectDefines.CanvasWidth);
                    r.clearGuides();
                }
                
                r = app.getRuler(SwingConstants.VERTICAL);
                
                if (r != null) {
                    r.setRulerLength(ProjectDefines.CanvasHeight);
                    r.clearGuides();
                }

                // Add the pages for the new project
                int numPages = 0;
                // NumberOfPages counts as 0 when it is missing or not an Integer; at least one
                // page is still added on every path below.
                obj = map.get("NumberOfPages");
                
                if ((obj != null) && obj instanceof Integer) {
                    numPages = ((Integer) obj).intValue();
                }
                
                NewPageAction newPage = (NewPageAction) ActionFactory.getAction(NewPageAction.class);
                
                // With the feature set, pages are added directly: one call plus numPages-1 more,
                // so 0 and 1 both give one page and 4 gives four. Without it,
                // NewPageAction.doAction(false) runs first. A -1 result adds a single page and
                // skips the selection steps; any other result adds numPages-1 more pages after it.
                if (FeatureMap.getInstance().get("DisableNewPageFromScratch")) {
                    newPage.addNewPage();
                    
                    for (int d = 1; d < numPages; d++) {
                        newPage.addNewPage();
                    }
                    
                    JList pageTable = Builder.mainDialog.getPageTable().getJList();
                    // The project's first sub-component becomes the page table's parent, and the
                    // first page is selected and scrolled into view.
                    ProjectComponent parent = project.getSubComponents().get(0);
                    Builder.mainDialog.getPageTable().setParentComponent(parent);
                    pageTable.setSelectedIndex(0);
                    
                    Rectangle pRect =  pageTable.getCellBounds(0, 0);
                    pageTable.scrollRectToVisible(pRect);
                } else {
                    if (newPage.doAction(false) == -1) {
                        newPage.addNewPage(); // add at least one page
                    } else {
                        for (int d = 1; d < numPages; d++) {
                            newPage.addNewPage();
                        }
                        
                        JList pageTable = Builder.mainDialog.getPageTable().getJList();
                        ProjectComponent parent = project.getSubComponents().get(0);
                        Builder.mainDialog.getPageTable().setParentComponent(parent);
                        pageTable.setSelectedIndex(0);
                        
                        Rectangle pRect =  pageTable.getCellBounds(0, 0);
                        pageTable.scrollRectToVisible(pRect);
                    }
                }
                
                // Branding goes only on cards and calendars of any size, on books of one of the
                // three named sizes, and on postcards of one of the four trifold sizes; every
                // other project is left unbranded. Here dim is the size from the map or the
                // default.
                if (FeatureMap.getInstance().get("AddLogoToLastPage")) {
                    boolean isJournal = (dim.width == 1875) && (dim.height == 2475);
                    boolean isBoardBook = (dim.width == 4725) && (dim.height == 2400);
                    boolean isSwatchbook = (dim.width == 1650) && (dim.height == 975);
                    
                    if ((type == ProjectDefines.ProjectType.CARD) || (type == ProjectDefines.ProjectType.CALENDAR)) {
                        addLogoToLastPage(type, false);
                    } else if ((type == ProjectDefines.ProjectType.BOOK) && (isJournal || isBoardBook || isSwatchbook)) {
                        addLogoToLastPage(type, false);
                    } else if (type == ProjectDefines.ProjectType.POSTCARD) {
                        boolean isTrifold = ((dim.width == 3600) && (dim.height == 2775)) ||
                                            ((dim.width == 4500) && (dim.height == 2100)) ||
                                            ((dim.width == 3150) && (dim.height == 1462)) ||
                                            ((dim.width == 4387) && (dim.height == 1050));
                
                        if (isTrifold) {
                            // Trifold postcards pass true, so the layout works within a third of
                            // the canvas width.
                            addLogoToLastPage(type, true);
                        }
                    }
                }
                
                // Save the album
                ActionFactory.getAction(SaveAlbumAction.class).doAction();
                
                // Update the edit panel for the current page
                app.getAlbumEditPanel().setStateForPage(app.getCanvas().getCurrentRendering());
                
                // this initializes the enable state of all the command actions
                app.setCommandStates();
                
                ((AppFrame) app).fireProjectEvent(ProjectEvent.EVENT.NEW);
            } catch (Exception e) { 
                // Errors are reported through ErrorHandler, and no NEW event is fired for this
                // run.
                ErrorHandler.handleError(e);
            }
        }
        
        // Runs after success and cancel alike: the action value is cleared and the map emptied, so
        // a later run does not reuse these settings.
        if (map != null) {
            putValue(PROJECT_SETTINGS, null);
            map.clear();
            map = null;
        }

        // The result is 0 whether the project was created, cancelled or failed.
        return 0;
    }
    
    /**
     * Adds a logo image and a copy image to the last sub-component of the page table's current
     * parent component. isTrifoldCard narrows the layout width to a third of CanvasWidth.
     */
    private void addLogoToLastPage(ProjectDefines.ProjectType sType, boolean isTrifoldCard) {
        Builder.mainDialog.getPageTable().getJList();
        List<ProjectComponent> list = Builder.mainDialog.getPageTable().getParentComponent().getSubComponents();
        ProjectComponent page = list.get(list.size()-1);

        try {
            // Each image is loaded from the classpath and saved as a PNG in the project object
            // folder, under a generated name with the extension of path. The page objects then
            // refer to these project-local files by name.
            URL url = getClass().getResource("/images/branding_hires_logo.png");
            BufferedImage img = ImageToolKit.loadImage(url, BufferedImage.TYPE_INT_ARGB, false);
            
            String path = "/images/branding_hires_logo.png";
            File localFile = new File(FileUtils.generateFilename(Builder.mainDialog.getCommander().project.projUtils.getProjectObjectFolder(), 
                                                                 FileUtils.getExtension(path)));
            String logoName = localFile.getName();
            
            ImageToolKit.savePngImage(img, localFile.getAbsolutePath());
                
            EmbellishObject logoObj = new EmbellishObject(page);
            logoObj.setPropertyValue("fileName", logoName);
            logoObj.setPropertyValue("hiresFileName", logoName);
            
            // The native sizes of both images are kept for the scaling below.
            Dimension bounds = new Dimension(img.getWidth(), img.getHeight());
            
            url = getClass().getResource("/images/branding_hires_copy.png");
            img = ImageToolKit.loadImage(url, BufferedImage.TYPE_INT_ARGB, false);
            
            new File(path);
            localFile = new File(FileUtils.generateFilename(Builder.mainDialog.getCommander().project.projUtils.getProjectObjectFolder(), 
                                                            FileUtils.getExtension(path)));
            String copyName = localFile.getName();
            
            ImageToolKit.savePngImage(img, localFile.getAbsolutePath());
            
            EmbellishObject copyObj = new EmbellishObject(page);
            copyObj.setPropertyValue("fileName", copyName);
            copyObj.setPropertyValue("hiresFileName", copyName);
            
            Dimension boundsCopy = new Dimension(img.getWidth(), img.getHeight());
            int w, h, x, y;
            int wCopy, hCopy, xCopy, yCopy;
            float scale;
            // oneInch is the X-axis scale factor times 300 and is the unit for all offsets below.
            // For example, a factor of 0.25 gives oneInch 75 and quarterInch 18.75.
            float oneInch = ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS)*300;
            float quarterInch = oneInch * 0.25f;
            int panelW = ProjectDefines.CanvasWidth;
            
            if (isTrifoldCard) {
                panelW = panelW / 3;
            }
            
            // Want the logo image to fit in a box the size of the inset
            scale = quarterInch * 2/(float)bounds.getHeight();
            w = (int) (bounds.width * scale);
            h = (int) (bounds.height * scale);
            x = Math.max((int)quarterInch, (panelW - w)/2);
            y = ProjectDefines.CanvasHeight - h - Math.round(quarterInch);
            
            // Want the copy image to be about 0.15" high by however wide
            scale = (oneInch * 0.15f)/(float) boundsCopy.getHeight();
            wCopy = (int) (boundsCopy.width * scale);
            hCopy = (int) (boundsCopy.height * scale);
            xCopy = panelW - Math.round(quarterInch) - wCopy;
            yCopy = ProjectDefines.CanvasHeight - Math.round(oneInch * 0.3f) - hCopy;
            
            // Books of the three matched sizes replace the computed rectangles with fixed ones.
            // The check here uses ProjectDefines.getMaxPrintSize, not the dialog size; other books
            // keep the computed layout.
            if (sType == ProjectDefines.ProjectType.BOOK) {
                Dimension dim = ProjectDefines.getMaxPrintSize();
                
                if ((dim.width == 1875) && (dim.height == 2475)) {
                    // Journal: the logo goes on the first page
                    page = list.get(0);
                    x = 141;
                    y = 501;
                    w = 172;
                    h = 38;
                    
                    xCopy = 339;
                    yCopy = 525;
                    wCopy = 49;
                    hCopy =  9;
                } else if ((dim.width == 4725) && (dim.height == 2400)) {
                    x = 822;
                    y = 554;
                    w = 122;
                    h = 24;
                    xCopy = 1113;
                    yCopy = 568;
                    wCopy = 40;
                    hCopy =  7;
                } else if ((dim.width == 1650) && (dim.height == 975)) {
                    x = 292;
                    y = 461;
                    w = 431;
                    h = 93;
                    xCopy = 828;
                    yCopy = 517;
                    wCopy = 136;
                    hCopy =  27;
                }
            } else if (isTrifoldCard || ((x + w + wCopy + (int)quarterInch) > panelW)) {
                // set to 0.25" from the left
                x = Math.round(quarterInch);
                
                // If even that overruns, both images shrink: the logo to 0.43 of oneInch high and
                // the copy to 0.08, with positions recomputed the same way.
                if ((x + w + wCopy + (int)quarterInch) > panelW) { // logo and copy still too wide for the panel
                    scale = (oneInch * 0.43f)/(float)bounds.getHeight();
                    w = (int) (bounds.width * scale);
                    h = (int) (bounds.height * scale);
                    x = Math.round(quarterInch);
                    y = ProjectDefines.CanvasHeight - h - Math.round(quarterInch);
                    
                    scale = (oneInch * 0.08f)/(float) boundsCopy.getHeight();
                    wCopy = (int) (boundsCopy.width * scale);
                    hCopy = (int) (boundsCopy.height * scale);
                    xCopy = panelW - Math.round(quarterInch) - wCopy;
                    yCopy = ProjectDefines.CanvasHeight - Math.round(oneInch * 0.3f) - hCopy;
                }
            } else if (sType == ProjectDefines.ProjectType.CALENDAR) { 
                Dimension dim = ProjectDefines.getMaxPrintSize();
               
                // Calendars with a print height of at least 2550 raise both images to 0.75 of
                // oneInch above the bottom and pull the copy 0.5 of oneInch in from the right; x
                // and the sizes stay as computed.
                if (dim.getHeight() >= 2550) {
                    y = ProjectDefines.CanvasHeight - h - Math.round(oneInch * 0.75f);
                    xCopy = panelW - wCopy - Math.round(oneInch * 0.5f);
                    yCopy = ProjectDefines.CanvasHeight - hCopy - Math.round(oneInch * 0.75f);
                }
            }
            
            logoObj.setBoundary(new Rectangle(x, y, w, h));
            copyObj.setBoundary(new Rectangle(xCopy, yCopy, wCopy, hCopy));
            
            // Both objects go onto page, which is the first page for the journal book size and the
            // last page otherwise.
            page.addPageObject(logoObj);
            page.addPageObject(copyObj);
            
            // Need to make the page re-render
            page.redraw = true;
            
        } catch (Exception e){
            // A failure before the objects are added leaves the page unchanged, though image files
            // written before it stay in the object folder.
            ErrorHandler.handleError(e);
        }
    }
}
