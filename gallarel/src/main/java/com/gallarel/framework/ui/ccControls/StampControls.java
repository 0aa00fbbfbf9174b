/*
 * Swing panel that enables the stamp editing controls for the current selection, loads the first
 * stamp's rotation and opacity into them, and turns each button, field and focus event into
 * changes on StampObject instances. setSelectedObjects filters the selection down to stamps,
 * flattening groups, stores them in currObjs and enables each control by lock state and object
 * count; setEditObjects then fills the sliders and fields. actionPerformed resets currObj to the
 * first stored stamp, dispatches on the event source, posts an undo edit to the main dialog's undo
 * manager, marks the project dirty and re-renders the canvas. Multi-object actions loop over
 * currObjs, reusing currObj as the loop variable. Subclasses supply the layout in jbInit.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.dlog.CropObjectDialog;
import com.gallarel.dlog.MMColorChooser;
import com.gallarel.dlog.ShadowPropertiesDialog;
import com.gallarel.dlog.StampMarkerDlg;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.model.GroupObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.StampObject;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddStampAction;
import com.gallarel.ui.undo.Undo_ModifyEdit;
import com.gallarel.ui.undo.Undo_ObjectsEdit;
import com.gallarel.ui.undo.Undo_ObjectsProperty;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.ui.undo.Undo_Rotation;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.undo.CompoundEdit;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

/**
 * Widget function when editing stamps
 */
public abstract class StampControls extends JPanel implements ActionListener, FocusListener, StampEditInterface {
    /**
     * actionPerformed identifies each control by comparing the event source against these fields,
     * so a control must not be replaced by a new instance after it is wired.
     */
    protected JButton addImgBtn = new JButton();
    protected JButton addSplatBtn = new JButton();
    protected JButton shadowBtn = new JButton();
    protected JButton cropBtn = new JButton();

    protected JButton blackObjBtn = new JButton();
    protected JButton whiteObjBtn = new JButton();
    protected JButton fillColorBtn = new JButton();
    protected JButton matchColorBtn = new JButton();
    protected JButton markerBtn = new JButton();

    protected JButton flipHorizBtn = new JButton();
    protected JButton flipVertBtn = new JButton();
    protected JButton rotateLeftBtn = new JButton();
    protected JButton rotateRightBtn = new JButton();
    /**
     * The rotate buttons read the current angle from this slider rather than from the object, so
     * setEditObjects must keep it in step with the edited stamp.
     */
    protected JSlider rotationSlider   = new JSlider();

    protected JSlider opacitySlider   = new JSlider();
    protected JButton editBtn = new JButton();
    protected JButton resetImgBtn = new JButton();
    protected JButton removeImgBtn = new JButton();

    
        // currently selected object that we are working on
    protected StampObject currObj;
    /**
     * Stamps from the last selection, with groups flattened; null when the selection held no
     * stamp. Multi-object loops overwrite currObj with each element and leave it on the last one.
     */
    protected List<PageObject> currObjs;
    // undo/redo object
    private Undo_ObjectsEdit undo;

    // rotation and opacity
    protected JFormattedTextField rotationFld = new JFormattedTextField(NumberFormat.getIntegerInstance());
    /**
     * Holds the opacity as a whole percent; setEditObjects fills it from the slider, so it ranges
     * 0 to 100.
     */
    protected JFormattedTextField opacityFld = new JFormattedTextField(NumberFormat.getIntegerInstance());
    
    // set while the controls are being loaded from the edited object
    protected boolean inProcess = false;


    // objects injected by the resource injector
    @InjectedResource
    (key = "CCEmbellishEdit.panelTextColor")
    protected Color panelTextColor;
    @InjectedResource
    (key = "CCEmbellishEdit.labelFont")
    protected Font labelFont;
    @InjectedResource
    (key = "controlPanel.fieldColor")
    protected Color panelFieldColor;
    @InjectedResource
    (key = "controlPanel.fieldBorder")
    protected Color panelFieldBorder;

    // Construct the panel
    public StampControls() {
        // Injection runs before jbInit so the injected colors and font are already set when the
        // layout is built; subclass field initializers have not run yet at this point, because
        // this is still the superclass constructor.
        ResourceInjector.get().inject(true, this);
        try {
            // A failure here is reported rather than rethrown, so construction completes even if
            // the layout is only partly built.
            jbInit();
        } catch (Exception e) {
            ErrorHandler.handleError(e);
        }
    }

    // Component initialization for panel
    protected abstract void jbInit() throws Exception;
    

    // rotation
    private void doRotation() {
        // Requires the field to hold a committed Number, which setEditObjects provides; the field
        // only drives the slider.
        Number value = (Number)rotationFld.getValue();
        if (rotationSlider.getValue() != value.intValue()) {
            rotationSlider.setValue(value.intValue());
        }
    }

    // opacity
    private void doOpacity() {
        Number value = (Number)opacityFld.getValue();
        if (opacitySlider.getValue() != value.intValue()) {
            opacitySlider.setValue(value.intValue());
        }
    }

    /**
     * Opens the shadow dialog seeded from the first stamp and, on success, applies the result to
     * every stored stamp under a single undo edit, then optionally to the whole page or its
     * parent.
     */
    public void dropShadow() {
        if (currObj == null || currObj.image == null)
            return;
        // The selection flag is captured now so it can be put back after the dialog closes.
        boolean selected = currObj.isSelected();
        getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        ShadowPropertiesDialog spd;
        spd = new ShadowPropertiesDialog(Builder.mainDialog.getFrame(), currObj);
        spd.setType(5);
        // The dialog is seeded only when a shadow is active; otherwise it keeps its own defaults.
        if (currObj.shadowObject != null && currObj.dropShadow) {
            spd.setShadowColor(currObj.shadowObject.getShadowColor());
            spd.setShadowOffset(currObj.shadowObject.getPointOffset());
            spd.setBlurRatio(currObj.shadowObject.getBlurRatio());
            spd.setShadowOpacity(currObj.shadowObject.getOpacity());
        }
        // Forced on so the dialog always opens with the shadow enabled, even for a stamp that had
        // none.
        spd.setShadowEnabled(true);
        getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        // The results are read right after this call, so the dialog must block until it is closed.
        spd.setVisible(true);
        if (selected) // restore selection
            currObj.setSelected(true);
        if (spd.success) {
            // Cleared so buildUndo starts a fresh edit whose first element is the first stamp in
            // the list.
            undo = null;
            for (PageObject po : currObjs) {
                currObj = (StampObject)po;
                buildUndo();
                if (spd.getShadowEnabled() != currObj.dropShadow);
                if (spd.getShadowEnabled()) {
                    currObj.shadowObject.setShadowColor(spd.getShadowColor());
                    currObj.shadowObject.setPointOffset(spd.getShadowOffset());
                    currObj.shadowObject.setBlurRatio(spd.getBlurRatio());
                    currObj.shadowObject.setOpacity(spd.getShadowOpacity());
                    currObj.setDropShadow(true);
                } else
                    currObj.setDropShadow(false);
                // The shadow size is reset to the stamp's current boundary after each change.
                Rectangle r = currObj.getBoundary();
                currObj.setShadowWidthHeight(r.width, r.height);
            }
            // One edit covers all stamps, so a single undo reverts the shadow on all of them.
            if (undo != null) Builder.mainDialog.getUndo().postEdit(undo);
            // currObj is now the last stamp of the loop, and its parent component is the one
            // flagged for redraw.
            currObj.getParentComponent().redraw = true;
            Builder.mainDialog.getCanvas().render();
            // Page applies to the stamp's parent component and all applies to that component's
            // parent, after which every slide and frame is repainted.
            if (spd.getApplyToPage() || spd.getApplyToAll()) {
                ProjectComponent pc = currObj.getParentComponent();
                if (spd.getApplyToAll())
                    pc = pc.getParent();
                Builder.mainDialog.getCommander().applyShadowToAll(StampObject.class, pc, spd.getShadowColor(),
                        spd.getShadowOffset(), spd.getShadowEnabled(), spd.getBlurRatio(), spd.getShadowOpacity());
                if (spd.getApplyToAll()) {
                    Builder.mainDialog.getPageTable().repaintAllSlides();
                    Builder.mainDialog.getDesktopPane().repaintAllFrames();
                }
            }
            Builder.mainDialog.setProjectDirty();
        }
        spd.dispose();
    }

    // build undo object
    private void buildUndo() {
        // The first call creates the edit labeled Shadow around currObj; each later call only
        // appends currObj.
        if (undo == null)
            undo = new Undo_ObjectsEdit(currObj, "Shadow");
        else
            undo.addElement(currObj);
    }

    /**
     * Shows the color chooser seeded with seed and returns the chosen color, or seed itself when
     * the dialog reports no color; defaultToPicker opens it on the picker panel, which the
     * match-color button uses.
     */
    private Color getCustomColor(Color seed, boolean defaultToPicker) {
        boolean selected = currObj.isSelected();
        MMColorChooser dialog = new MMColorChooser(Builder.mainDialog.getFrame(), Res.get("FillColorTitle"), seed, null);
        dialog.SetCustomAlphaSupport(true);
        // The selection flag is restored after the chooser is created and before it is shown.
        if (selected)
            currObj.setSelected(true);
        if (defaultToPicker)
            dialog.selectColorPickerPanel(dialog);
        dialog.setVisible(true);
        if (dialog.getColor() != null)
            seed = dialog.getColor();
        return seed;
    }
    
    public boolean setSelectedObject(PageObject object) {
        ArrayList<PageObject> list = new ArrayList<>();
        list.add(object);
        return setSelectedObjects(list);
    }
    /**
     * Returns true only when at least one stamp was found and the current rendering is unlocked.
     * With no current rendering, locked stays true, so everything except nothing is enabled. A
     * single group holding one stamp still counts as multiple, so crop, rotate and similar
     * single-object controls are disabled for it.
     */
    public boolean setSelectedObjects(List<PageObject> objList) {
        boolean locked = true;
        boolean multiObj = false;
        if (Builder.mainDialog.getCanvas().getCurrentRendering() != null) {
            locked = Builder.mainDialog.getCanvas().getCurrentRendering().isLocked();
        }
        List<PageObject> list = new ArrayList<>();
        if (objList != null) {
            for (PageObject obj : objList) {
                if (obj instanceof StampObject) {
                    list.add(obj);
                }
                else if (obj instanceof GroupObject) {
                    // A raw list is used because getObjectsOfType fills the list it is given.
                    ArrayList groupList = new ArrayList();
                    ((GroupObject)obj).getObjectsOfType(StampObject.class, groupList);
                    if (groupList != null) {
                        list.addAll(groupList);
                        multiObj = true;
                        // The stamps were already copied into list by addAll, so clearing the
                        // temporary list does not affect them.
                        groupList.clear();
                    }
                }
            }
        }
        boolean isOK = (!list.isEmpty() && !locked);
        // When null, actionPerformed no longer refreshes currObj and leaves its previous value.
        if (!list.isEmpty())
            currObjs = list;
        else
            currObjs = null;
        if (!multiObj && list.size() > 1)
            multiObj = true;

        // Adding a stamp needs no selection, so these two depend only on the lock.
        addImgBtn.setEnabled(!locked);
        addSplatBtn.setEnabled(!locked);
        shadowBtn.setEnabled(isOK);
        // Controls that act on currObj alone are enabled only for exactly one stamp outside any
        // group.
        cropBtn.setEnabled(isOK && !multiObj);
        blackObjBtn.setEnabled(isOK);
        whiteObjBtn.setEnabled(isOK);
        fillColorBtn.setEnabled(isOK);
        matchColorBtn.setEnabled(isOK);
        markerBtn.setEnabled(isOK && !multiObj);
        rotateLeftBtn.setEnabled(isOK && !multiObj);
        rotateRightBtn.setEnabled(isOK && !multiObj);
        flipHorizBtn.setEnabled(isOK && !multiObj);
        flipVertBtn.setEnabled(isOK && !multiObj);
        rotationFld.setEnabled(isOK && !multiObj);
        rotationSlider.setEnabled(isOK && !multiObj);
        opacityFld.setEnabled(isOK);
        opacitySlider.setEnabled(isOK);
        editBtn.setEnabled(isOK && !multiObj);
        resetImgBtn.setEnabled(isOK && !multiObj);
        removeImgBtn.setEnabled(isOK && !multiObj);

        return isOK;
    }
    
    public void setEditObject(PageObject object) {
        ArrayList<PageObject> list = new ArrayList<>();
        list.add(object);
        setEditObjects(list);
    }
    /**
     * Returns without touching the controls when the selection is not editable. Otherwise it loads
     * the first stamp's values; inProcess brackets the loading so listeners can tell these updates
     * apart from user edits.
     */
    public void setEditObjects(List<PageObject> objList) {
        if (!setSelectedObjects(objList))
            return;

        inProcess = true;
        PageObject object = currObjs.get(0);
        int rotation = object.getPropertyValueInt("rotation");
        rotationSlider.setValue(rotation);
        rotationFld.setValue(new Integer(rotation));
        // imageopacity is a fraction from 0 to 1 scaled to a percent, so 0.5 gives 50; a missing
        // property counts as 1, giving 100, and a negative value also gives 100.
        float alpha = (float) object.getPropertyValueDouble("imageopacity");
        if (object.getPropertyValue("imageopacity") == null) {
            alpha = 1;
        }
        if (alpha >= 0)
            opacitySlider.setValue((int) (alpha * 100));
        else
            opacitySlider.setValue (100);
        // The field copies the slider after the defaults are applied, so both always show the same
        // percent.
        opacityFld.setValue(new Integer(opacitySlider.getValue()));
        inProcess = false;
    }

    // fire when focus is lost from the text field
    public void focusLost(FocusEvent pEvent) {
        JFormattedTextField jftf = (JFormattedTextField) pEvent.getSource();
        try {
            // On a ParseException the field keeps its previous value and the slider is not synced.
            jftf.commitEdit();
            // Any source other than rotationFld is handled as the opacity field.
            if (jftf == rotationFld) {
                doRotation();
            } else {
                doOpacity();
            }
        } catch (ParseException pe) {
            // invalid input is not committed
        }
        // if focus moved to something other than a text field, give it back to the frame
        Component opposite = pEvent.getOppositeComponent();
        // Moving between the two fields keeps focus where it is; a null opposite component leaves
        // focus alone.
        if ((opposite != null) && !(opposite instanceof JFormattedTextField)) {
            Builder.mainDialog.getFrame().requestFocus();
        }
    }

    // event fires when focus is gained to text field
    public void focusGained(final FocusEvent pEvent) {
        // select the entire text
        SwingUtilities.invokeLater(new Runnable() {
            // Deferred so the text is selected after the current focus event has been fully
            // processed.
            public void run() {
                ((JFormattedTextField) pEvent.getSource()).selectAll();
            }
        });
    }


    // handle all the button pushes of the stamp tools
    public void actionPerformed(ActionEvent pEvent) {
        String action = pEvent.getActionCommand();
        Object source = pEvent.getSource();

        AppCommander commander = Builder.mainDialog.getCommander();
        
        if (currObjs != null) {
            // Reset on each event because multi-object loops leave currObj on the last stamp.
            currObj = (StampObject) currObjs.get(0);
        }
        
        if (source == rotationFld) {
            doRotation();
        } else if (source == opacityFld) {
            doOpacity();
        } else if (source == addImgBtn) {
            ActionFactory.getAction(AddStampAction.class).doAction();
        } else if (source == addSplatBtn) {
            AddStampAction splatter = (AddStampAction) ActionFactory.getAction(AddStampAction.class);
            splatter.addSplatterStamp();
        } else if (source == fillColorBtn || source == matchColorBtn) {
            // The seed is taken from the first stamp; new Color(int) makes it opaque, so picking
            // the same RGB with partial alpha still counts as a change.
            int value = currObj.getPropertyValueInt("fillColor");
            Color seed = new Color(value);
            Color color = getCustomColor(seed, (source == matchColorBtn));
            if (color.getRGB() != seed.getRGB()) {
                // Every stamp's edit goes into one compound edit, so a single undo reverts the
                // color on all of them.
                CompoundEdit multiUndo = new CompoundEdit();
                for (PageObject obj : currObjs) {
                    currObj = (StampObject)obj;
                    value = currObj.getPropertyValueInt("fillColor");
                    Undo_PropertyEdit stampUndo = new Undo_PropertyEdit(currObj, "Fill Color", "fillColor",
                            value);
                    // The mask keeps only the 24-bit RGB, so a picked 0x80FF0000 is stored as
                    // 0xFF0000, and any alpha is expressed through imageopacity instead.
                    currObj.setPropertyValueInt("fillColor", 0xffffff&color.getRGB());
                    currObj.setInitFlag(false);
                    // do we need to adjust opacity?
                    if (color.getTransparency() == Transparency.TRANSLUCENT) {
                        String iopacity = currObj.getPropertyValue("imageopacity");
                        stampUndo.addElement("imageopacity", iopacity);
                        currObj.setPropertyValueDouble("imageopacity", 0.1f);
                    } else if (value == 0xffffff && currObj.getPropertyValueDouble("imageopacity") == 0.1f) {
                        String iopacity = currObj.getPropertyValue("imageopacity");
                        stampUndo.addElement("imageopacity", iopacity);
                        currObj.setPropertyValueDouble("imageopacity", 1.0f);
                    }
                    multiUndo.addEdit(stampUndo);
                }
                multiUndo.end();
                Builder.mainDialog.getUndo().postEdit(multiUndo);
                Builder.mainDialog.setProjectDirty();
                currObj.getParentComponent().redraw = true;
                // The stamps are reselected so the controls reflect the new state.
                Builder.mainDialog.getAlbumEditPanel().selectPageObjects(currObjs);
                Builder.mainDialog.getCanvas().render();
            }
        } else if (source == blackObjBtn  || source == whiteObjBtn) {
            // White is the default; the black button overrides it with 0x000000.
            int color = 0xffffff;
            if (source == blackObjBtn) {
                color = 0x000000;
            }
            Undo_ObjectsProperty undoColor = null;
            for ( PageObject obj : currObjs ) {
                currObj = (StampObject)obj;
                int value = currObj.getPropertyValueInt("fillColor");
                // One edit collects the old fill of every stamp, so a single undo restores all of
                // them.
                if (undoColor == null)
                    undoColor = new Undo_ObjectsProperty(currObj, "Fill Color", "fillColor",
                            value);
                else
                    undoColor.addElement(currObj, value);
                currObj.setPropertyValueInt("fillColor", color);
                currObj.setInitFlag(false);
            }
            if (undoColor != null)
                Builder.mainDialog.getUndo().postEdit(undoColor);
            Builder.mainDialog.setProjectDirty();
            currObj.getParentComponent().redraw = true;
            Builder.mainDialog.getCanvas().render();
        } else if (source == shadowBtn) {
            dropShadow();
        } else if (source == editBtn) {
            commander.doEditStampObject(currObj);
        } else {
            if (source == resetImgBtn) {
                // The modify edit is created and posted before any property is reset.
                Undo_ModifyEdit mod = new Undo_ModifyEdit(currObj);
                Builder.mainDialog.getUndo().postEdit(mod);
                // reset special properties
                currObj.setRotation(0);
                currObj.adjustOpacity(100f);
                currObj.removeProperty("mirror");
                currObj.removeProperty("flip");
                currObj.removeProperty("rotation");
                currObj.removeProperty("imageopacity");
                currObj.setPropertyValueInt("fillColor", 0);
                currObj.setDropShadow(false);
                currObj.removeProperty("sides");
                currObj.removeProperty("cropShapeType");
                currObj.removeProperty("cropShapeName");
                currObj.setSubRect(null);

                // restore the file from originalFile into the project object folder
                String original = currObj.getPropertyValue("originalFile");
                if (original != null) {
                    File origFile = new File(original);
                    if (origFile.exists()) {
                        ProjectComponent pc = currObj.getParentComponent();
                        ProjectUtils pUtils = ProjectUtils.getCurrentProject(pc).projUtils;
                        File localFile = new File(FileUtils.generateFilename(pUtils.getProjectObjectFolder(), FileUtils.getExtension(original)));
                        FileUtils.copyFile(origFile, localFile);
                        String filename = localFile.getName();
                        if (filename != null) {
                            currObj.setPropertyValue("fileName", filename);
                        }
                    }
                }

                // get the actual image size for adjustment
                int w = (int) (currObj.image.getWidth() * ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS));
                int h = (int) (currObj.image.getHeight() * ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS));
                String name = currObj.getPropertyValue("fileName");
                String ext = FileUtils.getExtensionOnly(name);
                // For svg and svgz files the size is read from the file in points (1/72 inch) and
                // converted at 300 ppi times the scale factor; for example, 144 points at scale 1
                // gives 144/72*300 = 600. If reading fails, the size from the loaded image is
                // kept.
                if (ext.toLowerCase().contentEquals("svg") || ext.toLowerCase().contentEquals("svgz")) {
                    ProjectUtils pUtils = ProjectUtils.getCurrentProject(currObj.getParentComponent()).projUtils;
                    String path = pUtils.getProjectObjectFolder();
                    File imageFile = new File(path, name);
                    if (imageFile.exists()) {
                        try {
                            Dimension dim = ImageToolKit.getImageSize(imageFile.getAbsolutePath());
                            float ppi = 300 * ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS);
                            w = Math.round(dim.width /72f *ppi);
                            h = Math.round(dim.height /72f *ppi);
                            
                        } catch (Exception e){}
                    }
                }
                // Centers the stamp on the canvas; for example, a canvas width of 3000 and w of
                // 600 give x = 1200.
                currObj.setBoundary(new Rectangle((ProjectDefines.CanvasWidth-w)/2, (ProjectDefines.CanvasHeight-h)/2, w, h));
                currObj.setBestFit();
                currObj.resetAnchors(currObj.getBoundary());
                currObj.setInitFlag(false);
                // Reloads the controls from the reset values.
                setEditObject(currObj);
            } else if (source == rotateLeftBtn) {
                // The angle stays within -180 to 180: a left turn from -120 gives -210, which
                // wraps to 150.
                int rotation = rotationSlider.getValue();
                Builder.mainDialog.getUndo().postEdit(new Undo_Rotation(currObj, rotation));
                rotation -= 90;
                if (rotation < -180) {
                    rotation += 360;
                }
                currObj.setRotation(rotation);
                setEditObject(currObj);
            } else if (source == rotateRightBtn) {
                int rotation = rotationSlider.getValue();
                Builder.mainDialog.getUndo().postEdit(new Undo_Rotation(currObj, rotation));
                rotation += 90;
                // For example, a right turn from 120 gives 210, which wraps to -150.
                if (rotation > 180) {
                    rotation -= 360;
                }
                currObj.setRotation(rotation);
                setEditObject(currObj);
            } else if (source == removeImgBtn) {
                commander.deleteSelectedObject();
            } else if (action.equals(flipHorizBtn.getActionCommand())) {
                Undo_PropertyEdit undope = new Undo_PropertyEdit(currObj, "Horizontal Flip",
                        "mirror", currObj.getPropertyValueBoolean("mirror"));
                Builder.mainDialog.getUndo().postEdit(undope);
                // Toggles the mirror flag; the undo edit holds the value from before the toggle.
                currObj.setPropertyValueBoolean("mirror",
                        !currObj.getPropertyValueBoolean("mirror"));
            } else if (action.equals(flipVertBtn.getActionCommand())) {
                Undo_PropertyEdit undope = new Undo_PropertyEdit(currObj, "Vertical Flip",
                        "flip", currObj.getPropertyValueBoolean("flip"));
                Builder.mainDialog.getUndo().postEdit(undope);
                currObj.setPropertyValueBoolean("flip",
                        !currObj.getPropertyValueBoolean("flip"));
            } else  if (source == markerBtn) {
                if (currObj.isSVG()) {
                }
                StampMarkerDlg dialog = new StampMarkerDlg(Builder.mainDialog.getFrame(), currObj);
                dialog.setLocationRelativeTo(Builder.mainDialog.getFrame());
                dialog.setVisible(true);
                // The stamp image is saved only when the dialog reports success.
                if (dialog.success) {
                    dialog.saveStampImage();
                    currObj.setInitFlag(false);
                }
                dialog.dispose();
            } else if (source == cropBtn) {
                // An unaccepted crop returns early, skipping the dirty flag and the render below.
                if (!doCrop())
                    return;
            }

            // Shared tail for every branch of this else block, including remove and edit-free
            // branches.
            Builder.mainDialog.setProjectDirty();
            currObj.getParentComponent().redraw = true;
            Builder.mainDialog.getCanvas().render();
        }
    }

               
    @Override
    public void setCurrentPage(ProjectComponent pc) {
        // A list holding only null contains no stamp, so currObjs becomes null and the object
        // controls are disabled on a page change.
        setSelectedObject(null);
    }
    
    /**
     * Returns true only when the crop dialog was accepted; any error thrown while showing it is
     * reported and counted as no crop.
     */
    private boolean doCrop() {
        if (currObj == null || currObj.image == null)
                return false;
        boolean didCrop = false;
        CropObjectDialog dlog = new CropObjectDialog(Builder.mainDialog.getFrame());
        try {
            if (currObj != null) {
                dlog.setImageObject(currObj);
                dlog.setVisible(true);
                if (dlog.accept)
                    didCrop = true;
            }
        } catch (Throwable t) {
            ErrorHandler.handleError(t);
        }
        return didCrop;
    }
    


    // -------------------------- INNER CLASSES --------------------------

    // handler to catch the "Tab" and return focus to the main frame
    public class TabKeyHandler extends KeyAdapter {
        /**
         * Tab hands focus back to the main frame instead of moving to the next control.
         */
        public void keyPressed(KeyEvent pEvent) {
            if (pEvent.getKeyCode() == KeyEvent.VK_TAB) {
                Builder.mainDialog.getFrame().requestFocus();
            }
        }
    }

}
