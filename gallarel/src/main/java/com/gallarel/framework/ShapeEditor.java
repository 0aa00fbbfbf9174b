/*
 * Applies fill, outline, shadow and zoom edits to the shape objects chosen through setEdit, driven
 * by action commands from menus or buttons. actionPerformed is the single entry point: it picks
 * the first object, runs the handler for the command, and then posts any undo edit that buildUndo
 * gathered and re-renders the canvas. The object field is shared working state that each
 * multi-object loop reassigns, so after a loop it refers to the last object in the list. Color,
 * gradient and image fills all write the same shape properties, and fillShapeFile also reuses
 * background images already copied into the project.
 */
package com.gallarel.framework;

import com.gallarel.dlog.BackgroundsDialog;
import com.gallarel.dlog.MMColorChooser;
import com.gallarel.dlog.MattePropertiesDialog;
import com.gallarel.dlog.ShadowPropertiesDialog;
import com.gallarel.dlog.ShapeImageDialog;
import com.gallarel.event.ProjectEvent;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.ShapeObject;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddImageAction;
import com.gallarel.ui.undo.Undo_MoveEdit;
import com.gallarel.ui.undo.Undo_ObjectsEdit;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.List;

import org.apache.batik.ext.awt.MultipleGradientPaint;

/**
 * Runs as a single shared instance, so the list and undo fields carry over between calls, and
 * setEdit must be called with a non-empty list before any action arrives.
 */
public class ShapeEditor implements ActionListener {
    public static final ShapeEditor INSTANCE = new ShapeEditor();

    /**
     * The shape being worked on; handlers change it as they walk the list, so it is only the first
     * object at the start of an action.
     */
    private ShapeObject object;
	private List<PageObject> objects;
    /**
     * Collects the objects changed during one action; it stays null until buildUndo runs and is
     * reset to null once actionPerformed posts it.
     */
    private Undo_ObjectsEdit undo;
    
    private ShapeEditor() {
    }
    
    /**
     * Clears the previous list in place before taking the new one, so a list passed in earlier is
     * emptied when a new selection replaces it; the new list is stored as given, not copied.
     */
    public void setEdit(List<PageObject> objs) {
    	object = null;
    	if(objects != null) objects.clear();
    	objects = null;
    	objects = objs;
    }
    
    public void actionPerformed(ActionEvent e) {
    	// Assumes every entry is a ShapeObject and that the list has at least one entry; an empty
    	// list throws here before any command is checked.
    	object = (ShapeObject)objects.get(0);

		String action = e.getActionCommand();
         
        if(action.equals("Zoom In")) {
            zoomIn();
        }
        else if(action.equals("Zoom Out")) {
            zoomOut();
        }
        else if(action.equals("NewColor")) {
            // Set up initial color values...
            int valueInt = object.getPropertyValueInt("fillColor");
            // Reads the current gradient so the chooser can open on it; the solid color above is
            // passed too, so the dialog has a seed whichever fill is active.
            MultipleGradientPaint valueMGP = Utility.stringToGradient(object.getPropertyValue("GradientDefinition"));

            // get new paint/gradient from user..
            Paint paint = getCustomPaint(valueInt, valueMGP, false);
            // A null paint means the chooser returned nothing, and in that case no object changes.
            if(paint != null) {
            	// buildUndo comes before setFill for each object, so every object is registered in
            	// the shared edit before its fill properties change.
            	for(PageObject obj : objects) {
            		object = (ShapeObject) obj;
            		buildUndo();
            		setFill(paint);
            	}
            	if(object != null) object.getParentComponent().redraw = true;
            	// Passes the list to the shape edit panel so its controls show the new fill.
            	Builder.mainDialog.getAlbumEditPanel().getCCShapeEdit().setEditObjects(objects);
            }
        }
        else if(action.equals("MatchColor")) {
            // Set up initial color values...
            int value = object.getPropertyValueInt("fillColor");
            MultipleGradientPaint valuePaint = Utility.stringToGradient(object.getPropertyValue("GradientDefinition"));
            // Same as NewColor except that true opens the chooser on its color picker panel.
            Paint paint = getCustomPaint(value, valuePaint, true);
            if(paint != null) {
            	for(PageObject obj : objects) {
            		object = (ShapeObject) obj;
            		buildUndo();
            		setFill(paint);
            	}
            	if(object != null) object.getParentComponent().redraw = true;
            	Builder.mainDialog.getAlbumEditPanel().getCCShapeEdit().setEditObjects(objects);
            }
        }
        else if(action.equals("BlackShape")) {
        	// Black and white fills skip the chooser, but they go through setFill, so the old
        	// alpha is kept in the same way.
        	for(PageObject obj : objects) {
				object = (ShapeObject) obj;
				buildUndo();
				setFill(Color.black);
        	}
        }
        else if(action.equals("WhiteShape")) {
        	for(PageObject obj : objects) {
				object = (ShapeObject) obj;
				buildUndo();
				setFill(Color.white);
        	}
        }
        else if(action.equals("Fill")) {
            String fileName = object.getPropertyValue("fileName");
            // The image dialog only opens when the shape already has an image fill that is not
            // tiled and whose file is still in the project object folder; otherwise this command
            // does nothing.
            if((fileName != null) && !object.getPropertyValueBoolean("tileFill")) {
                Project project = ProjectUtils.getCurrentProject(object.getParentComponent());
                File iFile = new File(project.projUtils.getProjectObjectFolder(), fileName);
                if(iFile.exists()) {
                    ShapeImageDialog dialog = new ShapeImageDialog(Builder.mainDialog.getFrame(), object);
                    dialog.setLocationRelativeTo(Builder.mainDialog.getCanvas());
                    dialog.setVisible(true);
                    // Settings are saved and the project marked dirty only when the dialog reports
                    // success; a cancelled dialog is just disposed.
                    if(dialog.success) {
                    	dialog.saveImageSettings();
                    	Builder.mainDialog.setProjectDirty();
                    	Builder.mainDialog.getCanvas().render(); // To finish any updates...
                    }
                    dialog.dispose();
                }
            }
        }
        else if(action.equals("Fill Paper")) {
        	chooseBkgndFill(null, "Background Paper");
        }
        else if(action.equals("Fill Background")) {
        	chooseBkgndFill(null, Res.get("Dir_Paper"));
        }
        else if(action.equals("PICTURE")) {
            AddImageAction addImage = (AddImageAction) ActionFactory.getAction(AddImageAction.class);
            // A null file means no photo was chosen, and the shape stays unchanged.
            File origFile = addImage.choosePhoto();                        
            if(origFile != null) {
                String fileName = origFile.getName();
                Project project = ProjectUtils.getCurrentProject(object.getParentComponent());
                // The copy goes under a freshly generated name in the project object folder,
                // keeping only the extension of the source file.
                File localFile = new File(FileUtils.generateFilename(project.projUtils.getProjectObjectFolder(), FileUtils.getExtension(fileName)));
                String fName = null;
                // Read before copyHiresFile runs, so the undo record below holds the
                // high-resolution name from before the change.
                String hResName = object.getPropertyValue("hiresFileName");
                try {
                    fName = ImageToolKit.copyImage(origFile.getAbsolutePath(), localFile.getAbsolutePath());
                    object.copyHiresFile(origFile);
                }
                catch(Throwable t) {
                    ErrorHandler.handleError(t, "Unable to load image to place in shape object.");
                }
                // A null name means the copy failed and the error was already reported, so no fill
                // property changes.
                if(fName != null) {
                    if(!fileName.contains("iPhoto Library")) Prefs.getInstance().imageDir = fileName;
                    
                    // Collect current fill settings in case they have to be undone
                    int value = object.getPropertyValueInt("fillColor");
                    String f = object.getPropertyValue("fileName");
                    // This command posts its own property undo straight away rather than using
                    // buildUndo, because it changes named properties and not a set of objects.
                    Undo_PropertyEdit undoEdit = new Undo_PropertyEdit(object, "Shape Fill", "fillColor", value);
                    undoEdit.addElement("fileName", f);
                    undoEdit.addElement("hiresFileName", hResName);
                    Builder.mainDialog.getUndo().postEdit(undoEdit);
                    Builder.mainDialog.setProjectDirty();
                    object.removeProperty("tileFill");
                    object.setPropertyValue("fileName", fName);
                    object.setPropertyValue("originalFile", origFile.getAbsolutePath());
                    // Keeps the old alpha byte and sets RGB to FEFEFE, e.g. 0x80123456 becomes
                    // 0x80FEFEFE.
                    object.setPropertyValueInt("fillColor", (value & 0xFF000000)  | 0x00FEFEFE);
                }
            }
        }
        else if(action.equals("Outline")) {
            shapeOutline();
        }
        else if(action.equals("Shadow")) {
            shapeShadow();
        }
        
        // Any edit gathered by buildUndo during the command is posted once, so a fill applied to
        // several shapes undoes as one step.
        if(undo != null) {
        	Builder.mainDialog.getUndo().postEdit(undo);
        	undo = null;
        }
        
        if(object != null) object.getParentComponent().redraw = true;
        Builder.mainDialog.getCanvas().render(); // To finish any updates...
    }
    
    /**
     * Rewrites the fill of the current object only; callers set object and call buildUndo first.
     */
    private void setFill(Paint paint) {
    	if(paint instanceof Color) {
    		int valueInt = object.getPropertyValueInt("fillColor");
    		
    		// Clear out old color but set alpha
    		// First, retain the ALPHA from the old color
	    	int color = ((Color)paint).getRGB();
    		// Keeps the old alpha and takes RGB from the new color, e.g. old 0x80112233 and new
    		// 0xFFAABBCC give 0x80AABBCC.
    		object.setPropertyValueInt("fillColor", (valueInt & 0xFF000000)  | (color & 0x00FFFFFF));
    		object.setPropertyValueInt("fillType", 90);
    		object.removeProperty("GradientDefinition");
                    
    		// A translucent color from the chooser triggers adjustOpacity(0.1F), and an old fill
    		// equal to the listed constant triggers adjustOpacity(1.0F).
    		if(((Color)paint).getTransparency() == Color.TRANSLUCENT) {
    			object.adjustOpacity(0.1F);
    		}
    		else if(valueInt == 452984831) object.adjustOpacity(1.0F);
    	}
    	else if(paint instanceof MultipleGradientPaint) {
            // A gradient sets only the definition and fill type; fillColor is left as it was.
            object.setPropertyValue("GradientDefinition", Utility.gradientToString((MultipleGradientPaint)paint));
            object.setPropertyValueInt("fillType", 91);
    	}
    	// Any kind of paint drops the image fill and its tiling and crop offsets, so a fill chosen
    	// later is not mixed with an old image.
    	object.removeProperty("fileName");
    	object.removeProperty("tileFill");
        object.removeProperty("xOffset");
        object.removeProperty("yOffset");
        object.removeProperty("wOffset");
        object.removeProperty("hOffset");
        Builder.mainDialog.setProjectDirty();
    }
    
    /**
     * dir is passed through to the dialog unchanged; both callers here pass null.
     */
    private void chooseBkgndFill(String dir, String typeString) {
        BackgroundsDialog chooser = new BackgroundsDialog(Builder.mainDialog.getFrame(), dir, typeString);

        String title = Utility.buildString(Res.get("BkgndHeaderFillTitle"), typeString);
        String message = Utility.buildString(Res.get("BkgndHeaderFillMsg"), typeString);
		chooser.setChooserOptions(title, message, true);
		chooser.setBrowseOtherOption(true);
            
        chooser.setVisible(true); // wait while the chooser is in use
        if(chooser.succeeded()) {
        	// The wait cursor is set here and reset at the end of fillShapeFile, which runs
        	// whether or not the copy succeeds.
        	Builder.mainDialog.getCanvas().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        	
            String fileName = chooser.getSelectedBackground();
        	fillShapeFile(fileName);

        	File origFile = new File(fileName);
			((AppFrame)Builder.mainDialog).fireProjectEvent(ProjectEvent.EVENT.BACKGROUND_CHANGED, origFile.getParentFile().getAbsolutePath(), null);
        }
        
        chooser.dispose();
    }

    /**
     * Fills the current object with an image file and needs object to be set first. A background
     * already copied into the project is reused through the used-background record; otherwise it
     * is copied and recorded.
     */
    public void fillShapeFile(String fileName) {
    	File origFile = new File(fileName);
        Project project = ProjectUtils.getCurrentProject(object.getParentComponent());
        File localFile = new File(FileUtils.generateFilename(project.projUtils.getProjectObjectFolder(), FileUtils.getExtension(fileName)));
		String fName = null;
        
        // Captured before the reuse branch may overwrite hiresFileName, so the undo entry keeps
        // the earlier value.
        String hResName = object.getPropertyValue("hiresFileName");
        // First we see if the selected Background is already in use in this project...
        String hash = ProjectUtils.getUsedBackground(fileName);
        boolean doCopy = true;
        if(hash != null) {
        	// The record holds the local file name first and the high-resolution name second;
        	// reuse needs both entries and the local file still on disk.
        	String[] hashes = Utility.toArray(hash);
            File file = new File(project.projUtils.getProjectObjectFolder(), hashes[0]);
            if(file.exists() && hashes.length > 1) {
            	doCopy = false;
            	fName = hashes[0];
            	object.setPropertyValue("hiresFileName", hashes[1]);
            }
            else ProjectUtils.removeUsedBackground(fileName);
        }
        if(doCopy) {
            try {
    			fName = ImageToolKit.copyImage(origFile.getAbsolutePath(), localFile.getAbsolutePath());
    			// Records the new copy so later fills with the same source can skip copying it.
    			ProjectUtils.putUsedBackground(fileName, fName, "");
    			object.copyHiresFile(origFile);
    		}
    		catch(Throwable t) {
    			ErrorHandler.handleError(t, MessageFormat.format(Res.get("ShapeEditor.FailImageLoadMain"), Res.get("ShapeEditor.FailImageLoadType")));
            }
        }

        // If both reuse and copy failed, fName stays null and the shape keeps its fill; only the
        // cursor is reset.
        if(fName != null) {
            // Collect current fill settings in case they have to be undone
            int value = object.getPropertyValueInt("fillColor");
            String f = object.getPropertyValue("fileName");
            // Saves every property the image fill rewrites, including the crop offsets, so undo
            // brings back the whole earlier fill.
            Undo_PropertyEdit undoEdit = new Undo_PropertyEdit(object, Res.get("ShapeEditor.UndoEdit"), "fillColor", value);
            undoEdit.addElement("fillType", object.getPropertyValueInt("fillType"));
            undoEdit.addElement("GradientDefinition", object.getPropertyValue("GradientDefinition"));
            undoEdit.addElement("fileName", f);
            undoEdit.addElement("hiresFileName", hResName);
            undoEdit.addElement("xOffset", object.getPropertyValueInt("xOffset"));
            undoEdit.addElement("yOffset", object.getPropertyValueInt("yOffset"));
            undoEdit.addElement("wOffset", object.getPropertyValueInt("wOffset"));
            undoEdit.addElement("hOffset", object.getPropertyValueInt("hOffset"));
            Builder.mainDialog.getUndo().postEdit(undoEdit);
            Builder.mainDialog.setProjectDirty();
            // originalFile stores the full path of the chosen source, while fileName stores the
            // local name inside the project.
            object.setPropertyValue("fileName", fName);
            object.setPropertyValue("originalFile", fileName);
            // Clear out old color but set alpha
            object.setPropertyValueInt("fillColor", (value & 0xFF000000)  | 0x00FEFEFE);
            object.setPropertyValueInt("fillType", 92);
            object.setPropertyValueBoolean("rotateImage", true);
            object.removeProperty("GradientDefinition");
            object.removeProperty("xOffset");
            object.removeProperty("yOffset");
            object.removeProperty("wOffset");
            object.removeProperty("hOffset");
            
            Dimension imageSize = null;
            // A file whose size can't be read gets no crop offsets and is never tiled.
            try {
                imageSize = ImageToolKit.getImageSize(fileName);
            }
            catch(Exception e) {} // size stays unknown

            // Crops only when the feature is enabled, by spreading the extra size evenly on both
            // sides of the shape.
            if((imageSize != null) && FeatureMap.getInstance().get("CropBackgroundOnAdd")) {
                float scale = ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS);
                
                // First determine overage of background...
                float dW = scale * (imageSize.width - ProjectDefines.getMaxPrintSize().width);
                float dH = scale * (imageSize.height - ProjectDefines.getMaxPrintSize().height);
                
                // Account for ratios of width and height providing extra room
                // within the drawn shape (limited by the canvas size)
                Rectangle r = object.getBestImageFit(imageSize.getWidth(), imageSize.getHeight());
                // Extra room left over when the best-fit rectangle is smaller than the canvas.
                int cW = ProjectDefines.CanvasWidth - r.width;
                int cH = ProjectDefines.CanvasHeight - r.height;
                
                // Use just enough of background so that it may be scaled back to actual window size...
                object.setPropertyValueInt("xOffset", -Math.round((dW+cW)/2));
                object.setPropertyValueInt("yOffset", -Math.round((dH+cH)/2));
                object.setPropertyValueInt("wOffset", Math.round(dW+cW));
                object.setPropertyValueInt("hOffset", Math.round(dH+cH));
            }
            
            if(FeatureMap.getInstance().get("AllowBackgroundTiling")) {
                Rectangle bounds = object.getBoundary();
                float scale = ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS);
                // Tiles when the scaled image is smaller than the shape bounds in either
                // direction, e.g. height 400 × 0.5 = 200 against bounds 300.
                if( (imageSize != null) && (((imageSize.height * scale) < bounds.height) || ((imageSize.width * scale) < bounds.width)) ) {
                    object.setPropertyValueBoolean("tileFill", true);
                }
                else object.removeProperty("tileFill");
            }

        }
        Builder.mainDialog.getCanvas().setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Returns the paint chosen in the chooser, or null when the dialog gives none; it reads only
     * the current object, for its selection state.
     */
    private Paint getCustomPaint(int seedInt, MultipleGradientPaint seedMGP, boolean defaultToPicker) {
        Paint paint = null; 

        boolean selected = object.isSelected();
        MMColorChooser dialog;
        // The gradient-capable chooser is used only when the feature is enabled, and it opens on
        // the gradient panel if the shape already has a gradient.
        if(FeatureMap.getInstance().get("CustomGradientPalette")) {
            dialog = new MMColorChooser(Builder.mainDialog.getFrame(), Res.get("FillColorTitle"), new Color(seedInt), seedMGP, null, true);
            if(seedMGP != null) dialog.selectGradientPanel();
        }
        else dialog = new MMColorChooser(Builder.mainDialog.getFrame(), Res.get("FillColorTitle"), new Color(seedInt), null);
        // Alpha support is turned on so a translucent color can come back, which setFill then
        // handles.
        dialog.SetCustomAlphaSupport(true);
        if(defaultToPicker) {
        	dialog.selectColorPickerPanel(dialog);
        }
        dialog.setVisible(true);
        // Restores selection on the object afterwards when it was selected before the dialog
        // opened.
        if(selected) object.setSelected(true);
        if(dialog.getPaint() != null) paint = dialog.getPaint();

        return paint;
    }
    
    /**
     * The first call creates the edit for the current object and later calls add each further
     * object to it; actionPerformed posts it afterwards.
     */
    private void buildUndo() {
        if(undo == null) {
            undo = new Undo_ObjectsEdit(object, Res.get("ShapeEditor.UndoEdit"));
        }
        else undo.addElement(object);
    }
    
    private void shapeOutline() {
        if(object == null) return;
        
        boolean selected = object.isSelected();
        MattePropertiesDialog mpd = new MattePropertiesDialog(Builder.mainDialog.getFrame());
        mpd.setLocationRelativeTo(Builder.mainDialog.getCanvas());
        int oldThickness = object.getPropertyValueInt("outlineThickness");
        // An unset thickness reads as 0, so the dialog starts at 2 instead.
        if(oldThickness == 0) oldThickness = 2;
        mpd.setMatteWidth(oldThickness);
        int oldColor = object.getPropertyValueInt("outlineColor");
        mpd.setMatteColor(new Color(oldColor));
        mpd.setMatteEnabled(true);
        mpd.setForShapeEdit(object);
        mpd.setVisible(true);
        if(selected) object.setSelected(true);
        if(mpd.success) {
            int thickness = mpd.getMatteWidth();
            // A disabled outline is stored as thickness 0 rather than by a separate flag.
            if(!mpd.getMatteEnabled()) thickness = 0;
        	for(PageObject obj : objects) {
        		object = (ShapeObject) obj;
                buildUndo();

                object.setPropertyValueInt("outlineThickness", thickness);
                object.setPropertyValueInt("outlineColor", mpd.getMatteColor().getRGB());
                // Called after the outline properties change, for each object.
                object.resetShadow();
        	}
            // Apply-to-page and apply-to-all are exclusive here; apply-to-page wins when both are
            // set.
            if(mpd.getApplyToPage()) {
                Builder.mainDialog.getCommander().applyMatteToAllObjectsOfType(ShapeObject.class,
                                    object.getParentComponent(), mpd.getMatteColor(),
                                    thickness, mpd.getMatteEnabled());
            }
            else if(mpd.getApplyToAll()) {
                // Walks every sibling component under the parent's parent and skips locked ones.
                ProjectComponent pc = object.getParentComponent().getParent();
        		for(ProjectComponent subComp : pc.getSubComponents()) {
        			if(!subComp.isLocked()) Builder.mainDialog.getCommander().applyMatteToAllObjectsOfType(ShapeObject.class, subComp,
        					mpd.getMatteColor(), thickness, mpd.getMatteEnabled());
                }
                Builder.mainDialog.getPageTable().repaintAllSlides();
                Builder.mainDialog.getDesktopPane().repaintAllFrames();
                // After this bulk change, undo history is cleared rather than posting edits for
                // each component.
                Builder.mainDialog.getUndoManager().discardAllEdits();    //Undo_Objects cannot be undone after this!
                Builder.mainDialog.refreshUndoRedo();
            }
            Builder.mainDialog.setProjectDirty();
        }
    }
    
    private void shapeShadow() {
    	boolean selected = object.isSelected();
    	// The wait cursor covers building the dialog and is reset before the modal dialog is
    	// shown.
    	Builder.mainDialog.getFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    	ShadowPropertiesDialog spd = new ShadowPropertiesDialog(Builder.mainDialog.getFrame());
    	// Type 3 is passed as is; the dialog gets the current object for its settings.
    	spd.setType(3);
    	spd.setShapeObject(object);
    	boolean hasShadow = object.getPropertyValueBoolean("shadow");
    	// Current values only load when a shadow exists; otherwise the dialog keeps its defaults.
    	if(hasShadow) {
    		int red = object.getPropertyValueInt("shadowred");
    		int green = object.getPropertyValueInt("shadowgreen");
    		int blue = object.getPropertyValueInt("shadowblue");
    		float opacity = (float)object.getPropertyValueDouble("shadowopacity");
    		float blur = (float)object.getPropertyValueDouble("blur");
    		int offsetX = object.getPropertyValueInt("offsetx");
    		int offsetY = object.getPropertyValueInt("offsety");
    		spd.setShadowColor(new Color(red, green, blue));
    		spd.setShadowOpacity(opacity);
    		spd.setBlurRatio(blur);
    		spd.setShadowOffset(new Point(offsetX, offsetY));
    	}
    	// The dialog always starts with the shadow turned on, even for a shape that has none.
    	spd.setShadowEnabled(true);
    	Builder.mainDialog.getFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    	spd.setVisible(true);
    	if(selected) object.setSelected(true);
    	if(spd.success) {
    		Builder.mainDialog.setProjectDirty();
    		if(spd.getShadowEnabled()) {
            	// The chosen values are written to every object, with the color split into red,
            	// green and blue properties.
            	for(PageObject obj : objects) {
            		object = (ShapeObject) obj;
                	buildUndo();
            		object.setPropertyValueBoolean("shadow", true);
            		object.setPropertyValueDouble("shadowopacity", spd.getShadowOpacity());
            		object.setPropertyValueDouble("blur", spd.getBlurRatio());
            		Color sC = spd.getShadowColor();
            		object.setPropertyValueInt("shadowred", sC.getRed());
            		object.setPropertyValueInt("shadowgreen", sC.getGreen());
            		object.setPropertyValueInt("shadowblue", sC.getBlue());
            		Point offset = spd.getShadowOffset();
            		object.setPropertyValueInt("offsetx", offset.x);
            		object.setPropertyValueInt("offsety", offset.y);
            		object.resetShadow();
            	}
            }
    		else {
            	for(PageObject obj : objects) {
            		object = (ShapeObject) obj;
    				hasShadow = object.getPropertyValueBoolean("shadow");
    				// In this branch only objects that had a shadow are added to the undo edit,
    				// since the rest don't change.
    				if(spd.getShadowEnabled() != hasShadow) buildUndo();
    				object.setPropertyValueBoolean("shadow", false);
    				object.resetShadow();
            	}
    		}
            // Apply-to-all uses the parent's parent, so it covers every component under it rather
            // than only this page.
            if(spd.getApplyToPage() || spd.getApplyToAll()) {
                ProjectComponent pc = object.getParentComponent();
                if(spd.getApplyToAll()) {
                	pc = pc.getParent();
                }
                Builder.mainDialog.getCommander().applyShadowToAll(ShapeObject.class, pc,
                                                    spd.getShadowColor(), spd.getShadowOffset(),
                                                    spd.getShadowEnabled(), spd.getBlurRatio(),
                                                    spd.getShadowOpacity());
                if(spd.getApplyToAll()) {
                	Builder.mainDialog.getPageTable().repaintAllSlides();
                    Builder.mainDialog.getDesktopPane().repaintAllFrames();
                    // Reselects the edited objects after the bulk repaint.
                    Builder.mainDialog.getAlbumEditPanel().selectPageObjects(objects);
                	if(object == null) {
                		object = (ShapeObject) objects.get(0);
                	}
        			Builder.mainDialog.getCanvas().render();
                }
            }
    	}
    	spd.dispose();
    }
    
    /**
     * Grows the shape by 10 percent about its center, e.g. 200×100 at (50,40) becomes 220×110 at
     * (40,35).
     */
    private void zoomIn() {
        Rectangle r = object.getBoundary();
        
        // only zoom if shape is small enough to handle...
        if( (r.getWidth() <= ProjectDefines.CanvasWidth) && (r.getHeight() <= ProjectDefines.CanvasHeight) ) {
            int w = (int)(r.getWidth()*11/10);
            int h = (int)(r.getHeight()*11/10);
            // recenter the image
            int x = r.x - (int)(w - r.getWidth())/2;
            int y = r.y - (int)(h - r.getHeight())/2;
            object.adjustRect(x, y, w, h);
            // The rectangle from before the change is passed to the move edit.
            Builder.mainDialog.getUndo().postEdit(new Undo_MoveEdit(object, r));
        }
    }
    
    /**
     * Shrinks the shape by the factor 10/11, e.g. 220×110 at (40,35) goes back to 200×100 at
     * (50,40).
     */
    private void zoomOut() {
        Rectangle r = object.getBoundary();
        
        // only zoom if shape is large enough to handle...
        if( (r.getWidth() >= 30) && (r.getHeight() >= 30) ) {
            int w = (int)(r.getWidth()*10/11);
            int h = (int)(r.getHeight()*10/11);
            // recenter the image
            int x = r.x - (int)(w - r.getWidth())/2;
            int y = r.y - (int)(h - r.getHeight())/2;
            object.adjustRect(x, y, w, h);
            Builder.mainDialog.getUndo().postEdit(new Undo_MoveEdit(object, r));
        }
    }
}
