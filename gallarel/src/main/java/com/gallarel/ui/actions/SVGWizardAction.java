/*
 * Runs a wizard that exports chosen pages of the open project as SVG files, one file per page,
 * into an output folder picked in the wizard. doAction drives the flow: it may send trial users to
 * registration instead, offers to save a dirty project, builds the wizard through createWizard and
 * shows it in a dialog. The wizard reports back through finished or cancelled, which store or
 * clear the result map in wizardData and hide the shared dialog. getPageNumbers turns the wizard's
 * per-page flags into an ordered page list, and doSVGExport redraws each page's SVG-backed shapes,
 * stamps and embellishments into a Batik SVGGraphics2D and streams it to disk.
 */
package com.gallarel.ui.actions;

import com.blogofbug.utility.ImageUtilities;
import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGRoot;
import com.kitfox.svg.SVGUniverse;
import com.gallarel.dlog.wizard.SVGWelcome;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.LookAndFeelInterface;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.licensing.ProductKey;
import com.gallarel.model.EmbellishObject;
import com.gallarel.model.GroupObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ShapeObject;
import com.gallarel.model.StampObject;
import com.gallarel.model.TextObject;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.svggen.SVGGraphics2DIOException;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.JXPanel;
import org.netbeans.api.wizard.WizardResultReceiver;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

public class SVGWizardAction extends ApplicationAction implements WizardResultReceiver {

    /**
     * Size of the image rendered by setSidebarImage; set by the resource injector under this key,
     * not by constructor code.
     */
    @InjectedResource(key = "ExportWizard.leftPanelSize")
    protected Dimension leftPanelSize;
    @InjectedResource(key = "common.panelBackground")
    private Color backgroundColor;
    /**
     * Loaded in injectResources; any left null are not registered as action values by the
     * constructor.
     */
    protected ImageIcon largeIcon,  largeIconPressed,  largeIconRollover;
    protected ImageIcon smallIcon;
    /**
     * Result map of the last finished wizard run, or null after a cancel or once doAction has
     * exported it.
     */
    protected Map<String, Object> wizardData;
    protected JDialog dialog;
    /**
     * Value the WizardDisplayer.default system property had before createWizard overrode it, or
     * null when it was unset; doWithinAction restores it from here.
     */
    protected String wizDispDefault = null;

    public SVGWizardAction() {
        super("SVG Export Wizard");
        // Icons must be loaded before the putValue calls below, which register each one only if
        // loading gave a non-null icon.
        injectResources();
        if (this.smallIcon != null) {
            putValue("SmallIcon", this.smallIcon);
        }
        if (this.largeIcon != null) {
            putValue("SwingLargeIconKey", this.largeIcon);
        }
        if (this.largeIconPressed != null) {
            putValue("PressedIconKey", this.largeIconPressed);
        }
        if (this.largeIconRollover != null) {
            putValue("RolloverIconKey", this.largeIconRollover);
        }
    }

    private void injectResources() {
        // Fills the @InjectedResource fields first, then loads the four icons by name.
        ResourceInjector.get().inject(true, new Object[]{this});
        try {
            this.smallIcon = Utility.injectIcon("MB_svg");
            this.largeIcon = Utility.injectIcon("CP_shareSVG");
            this.largeIconPressed = Utility.injectIcon("CP_shareSVGPressed");
            this.largeIconRollover = Utility.injectIcon("CP_shareSVGRollover");

        } catch (Exception ex) {
            // A failure is reported instead of thrown, so icons after the failing one stay null
            // and the constructor skips them.
            ErrorHandler.handleError(ex);
        }
    }

    public Wizard createWizard() {
        // Remembers the current displayer class so doWithinAction can put it back, then points the
        // wizard library at the application's own displayer while the wizard and its dialog are
        // built.
        this.wizDispDefault = System.getProperty("WizardDisplayer.default");
        System.setProperty("WizardDisplayer.default", "com.gallarel.dlog.wizard.AppWizardDisplayer");

        SVGWelcome welcome = new SVGWelcome();
        welcome.setWizardPageBackgroundColor(backgroundColor);
        // Single-page wizard: the welcome page is the only step, so its settings make up the whole
        // result map.
        return WizardPage.createWizard(new WizardPage[]{welcome});
    }

    /**
     * Restores the displayer property saved in createWizard, clearing it when it was unset before.
     * doAction calls this after the dialog is created but before it is shown, so the override
     * lasts only through dialog creation.
     */
    public void doWithinAction(JDialog dialog) {
        if (this.wizDispDefault == null) {
            System.clearProperty("WizardDisplayer.default");
        } else {
            System.setProperty("WizardDisplayer.default", this.wizDispDefault);
        }
    }

    @Override
    public int doAction() {
        // In trial mode with the LimitedTrial feature on, the registration prompt replaces the
        // export and nothing is written.
        if ((Builder.getRunMode() == ProductKey.APP_TYPES.TRIAL) && ((Boolean) FeatureMap.getInstance().get("LimitedTrial")).booleanValue()) {
            Builder.mainDialog.getCommander().doRegister();
        } else {

            // With unsaved changes, the page button image is saved first, before the save prompt
            // in isProjectSaved.
            if (Builder.mainDialog.getCommander().projectDirty) {
                Builder.mainDialog.getPageTable().savePageButtonImage();
            }

            // Stops here when the user cancels or closes the save prompt.
            if (isProjectSaved()) {

                Wizard wizard = createWizard();
                // Kept in the field because finished and cancelled hide this dialog.
                dialog = BookWizardAction.createDialog(wizard, this);
                doWithinAction(dialog);
                // finished sets wizardData and cancelled clears it; the block below exports only
                // when it holds a map.
                dialog.setVisible(true);
                if (wizardData != null) {
                    File output = (File) wizardData.get("OutputDir");
                    // The output folder is created, with any missing parents, when the wizard
                    // named one that does not exist yet.
                    if (!output.exists()) {
                        logger.debug("Creating svg output dir: " + output.getAbsolutePath());
                        output.mkdirs();
                    }
                    // Stores the selected 1-based page numbers under PageOrder, where doSVGExport
                    // reads them.
                    wizardData.put("PageOrder", getPageNumbers(wizardData));
                    if (logger.isDebugEnabled()) {
                        Set<String> keys = wizardData.keySet();
                        for (String key : keys) {
                            Object value = wizardData.get(key);
                            logger.debug("Key: " + key + " = " + value);
                        }
                    }

                    // Clears the canvas selection before pages are drawn for export.
                    Builder.mainDialog.getCanvas().setSelectedObject(null);

                    doSVGExport(wizardData);

                    // Reset so a later run cannot export again with this run's settings.
                    wizardData = null;
                }
                // Disposed whether the wizard finished or was cancelled.
                dialog.dispose();



            }
        }
        return 0;
    }

    /**
     * Set the wizard image sidebar so that it looks like the Theme for the
     * program.
     */
    public void setSidebarImage() {
        if (Builder.mainDialog != null) {
            JXPanel leftPanel = new JXPanel();
            LookAndFeelInterface lnf = Builder.mainDialog.getLookAndFeel();
            leftPanel.setBackgroundPainter(lnf.getBackgroundPainter());
            leftPanel.setSize(leftPanelSize);
            BufferedImage sideImage = ImageUtilities.renderComponentToImage(leftPanel);
            UIManager.put("wizard.sidebar.image", sideImage);
        }
    }

    /**
     * Scans keys Page:1, Page:2, ... in order and stops at the first key with no value, so a gap
     * in numbering ends the scan. Pages whose value equals Boolean.TRUE are kept. Example:
     * Page:1=TRUE, Page:2=FALSE, Page:3=TRUE and no Page:4 give {1, 3}; with no Page:1 the result
     * is an empty array.
     */
    public int[] getPageNumbers(Map data) {
        List<Integer> pageList = new ArrayList<Integer>();
        int i = 0;
        // The pre-increment makes the first lookup Page:1 and leaves i equal to the page number
        // whose value is being checked.
        for (Object value = data.get("Page:" + ++i); value != null; value = data.get("Page:" + ++i)) {
            if (value.equals(Boolean.TRUE)) {
                pageList.add(Integer.valueOf(i));
            }
        }
        int[] pagenums = new int[pageList.size()];
        for (int j = 0; j < pageList.size(); j++) {
            pagenums[j] = pageList.get(j);
        }
        return pagenums;
    }

    /**
     * Wizard callback on completion: keeps the result map for doAction and hides the dialog.
     */
    public void finished(Object data) {
        this.wizardData = ((Map<String, Object>) data);
        dialog.setVisible(false);
    }

    /**
     * Wizard callback on cancel: discards any result so doAction exports nothing.
     */
    public void cancelled(Map data) {
        this.wizardData = null;
        dialog.setVisible(false);
    }

    /**
     * Asks only when the project has a file and unsaved changes. Yes saves through SaveAlbumAction
     * and returns true, No returns true without saving, and Cancel or closing the prompt returns
     * false.
     */
    protected static boolean isProjectSaved() {
        AppCommander commander = Builder.mainDialog.getCommander();
        if (commander.projectFile != null && commander.projectDirty) {
            int result = JOptionPane.showConfirmDialog(Builder.mainDialog.getFrame(), Res.get("SaveCompile"), Res.get("SaveTitle"), JOptionPane.YES_NO_CANCEL_OPTION);

            if (result == JOptionPane.YES_OPTION) {
                (ActionFactory.getAction(SaveAlbumAction.class)).doAction();
            }

            if ((result == JOptionPane.CANCEL_OPTION) || (result == JOptionPane.CLOSED_OPTION)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Export the selected pages as SVG files into the output folder.
     *
     * @param wizardData the data from the wizard.
     */
    public void doSVGExport(Map<String, Object> wizardData) {
        MainDialog app = Builder.mainDialog;
        final Project project = app.getCommander().project;

        File outDir = (File) wizardData.get("OutputDir");
        int[] pageNums = (int[]) wizardData.get("PageOrder");

        // PageOrder holds 1-based page numbers; entries of -1 are skipped and any other number n
        // loads slideshow page n-1.
        for (int i = 0; i < pageNums.length; i++) {
            if (pageNums[i] != -1) {
                Page page = app.getCanvas().getSlideShowPage(pageNums[i] - 1);
                if (page != null) {
                    java.util.List<PageObject> oList = page.getPageObjects();
                    if (oList != null) {
                        // The top-level objects are inserted at the front in page order, so list
                        // holds them followed by the flattened members of any groups.
                        java.util.List<PageObject> list = getGroupedItems(oList);
                        int j = 0;
                        for (PageObject obj : oList) {
                            list.add(j++, obj);
                        }

                        DOMImplementation domImpl = GenericDOMImplementation.getDOMImplementation();
                        String svgNS = "http://www.w3.org/2000/svg";
                        // Each page gets its own SVG document and generator; the SVGUniverse loads
                        // stamp and embellishment SVG files for drawing.
                        Document document = domImpl.createDocument(svgNS, "svg", null);
                        SVGGraphics2D svgGenerator = new SVGGraphics2D(document);
                        SVGUniverse universe = new SVGUniverse();

                        // Kept so each object's rotation and flip can be undone once it is drawn.
                        AffineTransform originalTrans = svgGenerator.getTransform();

                        for (PageObject obj : list) {
                            //export shapes or stamps only
                            if (obj instanceof ShapeObject) {
                                // Shapes are exported only when their custom shape name ends in
                                // .svg, compared case-insensitively.
                                String filename = obj.getPropertyValue("customShapeName");
                                //skip invalid files
                                if (filename == null || !filename.toLowerCase().endsWith(".svg")) {
                                    continue;
                                }
                                logger.debug("Read: " + filename);

                                Rectangle r = obj.getBoundary();

                                int rotation = obj.getPropertyValueInt("rotation");
                                if (rotation != 0) {
                                    // Rotates about the boundary's centre, found with integer
                                    // division; e.g. r=(10,20,50,30) rotates about (35,35).
                                    AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(rotation), r.x + (r.width / 2), r.y + (r.height / 2));
                                    svgGenerator.transform(t);
                                }
                                //Flip and mirror
                                boolean mirror = obj.getPropertyValueBoolean("mirror");
                                boolean flip = obj.getPropertyValueBoolean("flip");
                                if (mirror || flip) {
                                    AffineTransform trans = new AffineTransform();
                                    // Mirror reflects across the vertical line through the
                                    // boundary's centre and flip across the horizontal one: the
                                    // point is shifted by -(2x+w) and then negated, so px becomes
                                    // 2x+w-px. With x=10 and w=20, px=10 maps to 30 and px=30 to
                                    // 10, leaving the centre 20 fixed.
                                    trans.scale(mirror ? -1 : 1, flip ? -1 : 1);
                                    trans.translate(mirror ? -(2 * r.x + r.width) : 0, flip ? -(2 * r.y + r.height) : 0);
                                    svgGenerator.transform(trans);
                                }

                                // Draws the shape's outline under the transforms applied above.
                                svgGenerator.draw(((ShapeObject) obj).getShape());

                            } else if (obj instanceof StampObject || obj instanceof EmbellishObject) {

                                String filename = obj.getPropertyValue("fileName");

                                //skip invalid files
                                if (filename == null || !filename.toLowerCase().endsWith(".svg")) {
                                    continue;
                                }

                                // Stamp files are resolved against the project object folder; a
                                // file the universe cannot load gives a null diagram and nothing
                                // is drawn.
                                File file = new File(project.projUtils.getProjectObjectFolder(), filename);
                                logger.debug("Read: " + file.getPath());
                                SVGDiagram diagram = universe.getDiagram(file.toURI());
                                if (diagram != null) {

                                    Rectangle r = obj.getBoundary();

                                    diagram.setIgnoringClipHeuristic(true);

                                    SVGRoot root = diagram.getRoot();
                                    Shape s = root.getShape();
                                    try {
                                        if (s != null) {
                                            // Scales the diagram's outline to fill the object's
                                            // boundary, then moves it to the boundary's corner.
                                            // Example: device size 100x50 and r=(10,20,200,100)
                                            // give a scale of 2 and 2, so the point (100,50) goes
                                            // to (200,100) and then to (210,120).
                                            AffineTransform scale = AffineTransform.getScaleInstance(r.getWidth() / root.getDeviceWidth(), r.getHeight() / root.getDeviceHeight());
                                            s = scale.createTransformedShape(s);
                                            AffineTransform transl = AffineTransform.getTranslateInstance(r.x, r.y);
                                            s = transl.createTransformedShape(s);

                                            //Rotate if needed
                                            int rotation = obj.getPropertyValueInt("rotation");
                                            // Rotation and mirror or flip are applied to the
                                            // generator, not the shape, the same way as for
                                            // ShapeObject.
                                            if (rotation != 0) {
                                                AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(rotation), r.x + (r.width / 2), r.y + (r.height / 2));
                                                svgGenerator.transform(t);
                                            }
                                            //Flip and mirror
                                            boolean mirror = obj.getPropertyValueBoolean("mirror");
                                            boolean flip = obj.getPropertyValueBoolean("flip");
                                            if (mirror || flip) {
                                                AffineTransform trans = new AffineTransform();
                                                trans.scale(mirror ? -1 : 1, flip ? -1 : 1);
                                                trans.translate(mirror ? -(2 * r.x + r.width) : 0, flip ? -(2 * r.y + r.height) : 0);
                                                svgGenerator.transform(trans);
                                            }

                                            svgGenerator.draw(s);
                                        }
                                    } catch (Exception ex) {
                                        // A failure on one object is logged and the loop goes on
                                        // with the next object.
                                        ErrorHandler.logError(ex);
                                    }
                                }
                            } else if (obj instanceof TextObject) {
                            }
                            // Restores the generator's transform so one object's rotation or flip
                            // does not carry into the next.
                            svgGenerator.setTransform(originalTrans);
                        }

                        // Each page is written to the output folder under its page name plus .svg.
                        File toFile = new File(outDir, page.getName() + ".svg");

                        try {
                            svgGenerator.stream(toFile.getAbsolutePath());
                        } catch (SVGGraphics2DIOException ex) {
                            // A write failure is reported and the export goes on with the next
                            // page.
                            ErrorHandler.handleError(ex, Builder.mainDialog.getFrame());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a flat list of all objects contained in the groups of the given
     * list
     *
     * @param list the page objects
     * @return the non-group objects inside the groups
     */
    public java.util.List<PageObject> getGroupedItems(List<PageObject> list) {
        // Only members of GroupObject entries are collected; top-level non-group objects are left
        // out, and doSVGExport adds those itself.
        java.util.List<PageObject> newList = new ArrayList<PageObject>();

        for (PageObject obj : list) {
            if (obj instanceof GroupObject) {
                addGroupObjects(newList, (GroupObject) obj);
            }
        }
        return newList;
    }

    /**
     * Add all items in the group (recursively) to the list
     *
     * @param list
     * @param group
     */
    private void addGroupObjects(java.util.List<PageObject> list, GroupObject group) {
        // Nested groups are descended into rather than added, so only leaf objects reach the list,
        // in depth-first order.
        java.util.List<PageObject> groupies = group.getGroupObjects();
        for (PageObject groupObj : groupies) {
            if (groupObj instanceof GroupObject) {
                addGroupObjects(list, (GroupObject) groupObj);
            } else {
                list.add(groupObj);
            }
        }
    }
}
