/*
 * Runs the image editing commands for the picture boxes selected in the editor, acting as one
 * shared listener for their buttons and menus. setEdit stores the selected objects, and each call
 * to actionPerformed first makes the first of them the working object, then sends the command
 * string to a private handler, then flags the parent for redraw and renders the canvas. Most
 * handlers open a dialog, read its result after it closes, post an undo edit and mark the project
 * dirty. The fields object, objects and undo are shared by all handlers, so setEdit must run
 * before any command reaches the editor.
 */
package com.gallarel.framework;

import com.gallarel.dlog.CropImageDialog;
import com.gallarel.dlog.ImageRecolorDlg;
import com.gallarel.dlog.MMColorChooser;
import com.gallarel.dlog.MattePropertiesDialog;
import com.gallarel.dlog.PhotoEffectsDialog;
import com.gallarel.dlog.PhotoShapesDialog;
import com.gallarel.dlog.RedEyeDialog;
import com.gallarel.dlog.ShadowPropertiesDialog;
import com.gallarel.dlog.ShapeEditPalette;
import com.gallarel.dlog.WaitProgressDlg;
import com.gallarel.model.ImageEditObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.ShapeObject;
import com.gallarel.model.image.ColorFilter;
import com.gallarel.model.image.FlipFilter;
import com.gallarel.model.image.ImageEffects;
import com.gallarel.model.image.MirrorFilter;
import com.gallarel.model.image.RotateImageFilter;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddImageAction;
import com.gallarel.ui.undo.Undo_ImageEdit;
import com.gallarel.ui.undo.Undo_ModifyEdit;
import com.gallarel.ui.undo.Undo_MoveEdit;
import com.gallarel.ui.undo.Undo_ObjectsEdit;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.MsgDlgWithCheckBox;
import com.gallarel.util.Prefs;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JViewport;

import org.apache.log4j.Logger;

/**
 * Commands are matched by exact action-command strings, so a command string not listed in
 * actionPerformed does nothing except the closing redraw.
 */
public class ImageEditor implements ActionListener {
    
    /**
     * The constructor is private, so this is the only instance and all callers share its selection
     * and undo state.
     */
    public static final ImageEditor INSTANCE = new ImageEditor();

    /**
     * The image being worked on. The dropShadow and matte loops reassign it, so after them it
     * holds the last element of objects, not the first.
     */
    private ImageObject object;
    /**
     * The current selection, set by setEdit. Every element is cast to ImageObject somewhere in
     * this class.
     */
    private List<PageObject> objects;
    /**
     * Collects every object changed by one shadow or matte dialog pass, so the whole pass undoes
     * as one step. It is null between passes.
     */
    private Undo_ObjectsEdit undo;
    /**
     * One effects engine, shared by the effects dialog and by doEffect.
     */
    private final ImageEffects ie = new ImageEffects();
    /**
     * Created by the Colorize command and read by colorizeImage, which reports its progress on it.
     */
    private WaitProgressDlg progressDlg;
    static Logger logger = Logger.getLogger(ImageEditor.class);

    private ImageEditor() {
    }
    
    /**
     * Empties the previous list and clears object, so the next command reads its working object
     * from objs.
     */
    public void setEdit(List<PageObject> objs) {
        object = null;
        if (objects != null)
        	objects.clear();
        objects = null;
        objects = objs;
    }
    
    /**
     * A command that uses object fails with a null dereference if setEdit was never given a list.
     */
    public void actionPerformed(ActionEvent e) {
    
        String action = e.getActionCommand();
    
        // The list must hold at least one element and the first must be an ImageObject. If objects
        // is null, object keeps whatever value it had before.
        if (objects != null)
    		object = (ImageObject)objects.get(0);
     	// Direction code 20 comes from Rotate Left and 21 from Rotate Right. applyRotateImage uses
     	// the same codes to choose its sub-rectangle transform.
     	if (action.equals("Rotate Left")) {
     		rotateImage(20);
     	}
     	else if (action.equals("Rotate Right")) {
     	    rotateImage(21);
     	}
		else if (action.equals("Mirror")) {
			// Mirror and Flip do nothing on an empty picture box. Otherwise they go through
			// doEffect, so the effect is recorded and can be undone like any other effect.
			if (object.getCurrentImage() == null)
				return;
			doEffect(object,12,0);
		}
		else if (action.equals("Flip")) {
			if (object.getCurrentImage() == null)
				return;
			doEffect(object,13,0);
		}
		else if (action.equals("Shadow")) {
			dropShadow();
		}
		else if (action.equals("Matte")) {
			matte();
		}
		else if (action.equals("Crop")) {
		    cropImage();
		}
	    else if (action.equals("Zoom In")) {
	    	zoomIn();
	    }
	    else if (action.equals("Zoom Out")) {
	    	zoomOut();
	    }
		else if (action.equals("New Image")) {            
			ActionFactory.getAction(AddImageAction.class).doAction();
		}
		else if (action.equals("Remove")) {
			// After the delete, object still refers to the removed image, so the redraw at the end
			// of this method still runs on its parent.
			AppCommander commander = Builder.mainDialog.getCommander();
	        commander.deleteSelectedObject();
		}
		else if (action.equals("Reset")) {
			resetImage();
		}
		else if (action.equals("Replace")) {
			replaceImage();
		}
		else if (action.equals("Edit")) {
		    // make sure the object is in view by scrolling the viewport
		    ProjectCanvas canvas = Builder.mainDialog.getCanvas();
		    // The viewport is only scrolled when the canvas sits inside one. The palette below
		    // opens either way.
		    JViewport viewport = canvas.getViewport();
		    
		    if (viewport != null) {
			    Rectangle canvasRect = canvas.getBounds();
		        Rectangle objRect = object.getBoundary();
		        // The object bounds are scaled by the canvas so they can be compared with the
		        // viewport's view rectangle and canvas bounds.
		        objRect = canvas.scaleScreenRect(objRect);
		        
		        Point pt = objRect.getLocation();
		        Rectangle viewRect = viewport.getViewRect();            
	    		
		        int scrollHeight, scrollWidth;
		        
	    		// These are the farthest the view can be scrolled on each axis. They are floored
	    		// at 0 when the view is larger than the canvas.
	    		scrollHeight = canvasRect.height - viewRect.height;
	    		scrollHeight = scrollHeight < 0 ? 0 : scrollHeight;
	    		scrollWidth = canvasRect.width - viewRect.width;
	    		scrollWidth = scrollWidth < 0 ? 0 : scrollWidth;
	        	 
	            // The view moves only when the object is entirely out of sight. For example, with
	            // a 1000x800 canvas, a 400x300 view at the origin and an object at (900,100) of
	            // size 200x100: x is 900-(400-200)/2=800, which is capped to 600, and y is
	            // 100-100=0, so the view moves to (600,0).
	            if (!viewRect.intersects(objRect)) {
	            	
	            	int x = pt.x;
	            	// An object wider than the view is not centred. It keeps its own left edge as
	            	// the scroll position, and the same holds for height below.
	            	if (objRect.width < viewRect.width) {
	            		x = objRect.x - (viewRect.width - objRect.width) / 2;
	            		if (x + objRect.width > scrollWidth)
	            			x = scrollWidth;
	            	}
	            	
	            	int y = pt.y;
	            	if (objRect.height < viewRect.height) {
	            		y = objRect.y - (viewRect.height - objRect.height) / 2;
	            		if (y + objRect.height > scrollHeight)
	            			y = scrollHeight;
	            	}
	            	
	            	logger.debug("object y: " + y);
	            	// The final clamp keeps centring from producing a negative view position when
	            	// the object is near the top or left edge.
	            	x = x < 0 ? 0 : x;
	            	y = y < 0 ? 0 : y;
	                viewport.setViewPosition(new Point(x,y));
	            }
		    }

            ShapeEditPalette dlg = new ShapeEditPalette(Builder.mainDialog.getFrame(), object);
            // The palette is only shown when it reports that it supports this object.
            if (dlg.isSupported())
            	dlg.setVisible(true);
		}
	    else if (action.equals("Choose Effect")) {
	        chooseEffect();
	    }

	    else if (action.equals("Colorize")) {
	        
	    	if (object != null) {
	    		
	    		// Wraps colorizeImage so the progress dialog can run it. It always returns true,
	    		// because colorizeImage catches and reports its own errors.
	    		class setupColorize implements Callable<Boolean> {
	                public Boolean call() throws Exception {
	                	colorizeImage();
	                	return true;
	                }
	            }
	    		
	    		Callable<Boolean> callable = new setupColorize();
	    		// The old colour is read before the dialog runs so that the undo edit can restore
	    		// it.
	    		int rgb = object.getPropertyValueInt("Colorization");

		    	// get user choice on Colorize dialog
	    	    ImageRecolorDlg dialog = new ImageRecolorDlg(Builder.mainDialog.getFrame(), object);
	    	    dialog.setLocationRelativeTo(Builder.mainDialog.getCanvas());
	    	    dialog.setVisible(true);

	    	    // The undo edit records the current file names and the old colour. The new colour
	    	    // is then stored on the object before the progress dialog starts, because
	    	    // colorizeImage reads the colour from that property.
	    	    if (dialog.success) {
		    		// put the color on the undo
		    		Color color = dialog.getChosenColor();
		            Undo_PropertyEdit undoProp = new Undo_PropertyEdit(object, "Recolor", "fileName", object.getPropertyValue("fileName"));
		            undoProp.addElement("hiresFileName", object.getPropertyValue("hiresFileName"));
		            undoProp.addElement("Colorization", rgb);
		            Builder.mainDialog.getUndo().postEdit(undoProp);
		            
		    		// change object prop to new Colorization color
		    		object.setPropertyValueInt("Colorization", color.getRGB());
		    		
		    		// show progress dialog and do colorize within the callback
		    		progressDlg = new WaitProgressDlg(Builder.mainDialog.getFrame(), "Applying Color", callable);
		    		// The recolouring itself runs in colorizeImage, through the callable given to
		    		// this dialog.
		    		progressDlg.centerScreen();
	    	    }
	    	}
	    }
        else if (action.equals("Redeye")) {
            redeye();
        }
        
        else if (action.equals("Image Shape")) {
        	
            // The event source must be a JComboBox. Its selected index, not the chosen text, is
            // what goes to setShape.
            JComboBox cb = (JComboBox)e.getSource();
            String sel = (String)cb.getSelectedItem();
            
            if (sel != null)
               	setShape(cb.getSelectedIndex());
        }
        
        else if (action.equals("Choose Shape")) {
            chooseShape();
        }
        
        else if (action.equals("Toggle Shape")) {
            toggleShape();
        }

	    // This redraw runs after every command, including ones that changed nothing. It is skipped
	    // only when no object is set.
	    if (object != null) {
	    	object.getParentComponent().redraw = true;
	    	Builder.mainDialog.getCanvas().render();
	    }
    }
    
    /**
     * The on-screen image is recoloured before the try block. If regenerating the low-res file or
     * recolouring and saving the hires image fails, the error is reported to the user and the
     * screen image stays changed. Progress runs from 1 to 4 of 4.
     */
    private void colorizeImage() {
    	
		// This is the colour that actionPerformed stored just before opening the progress dialog.
		int rgb = object.getPropertyValueInt("Colorization");
		ColorFilter filter = new ColorFilter(rgb);
    	
		// The same filter instance recolours both the screen image and the hires image, so both
		// get the same colour.
		BufferedImage drawImage = filter.processImage(object.getCurrentImage());
		object.setCurrentImage(drawImage);
		
        try {
    	    // The maximum is set before the first value so that the four steps show as quarters.
    	    progressDlg.setCurrentMaximum(4);
    	    progressDlg.setCurrentValue(1);
        	// create the lowres image from the modified hires image
        	object.updateLoResFile();	
        	
        	progressDlg.setCurrentValue(2);
        	// recolor the hires image            	
            BufferedImage img = object.getPrintImage(object.getPropertyValue("hiresFileName"));
            logger.debug("Hires image size: " + img.getWidth() + "x" + img.getHeight());
            logger.debug("Applying recolor effect");

            img = filter.processImage(img);
            
            progressDlg.setCurrentValue(3);
            // save the hires image
            String name = object.saveAsPrintImage(img);
            logger.debug("Recolor effect applied and saved: " + name);
            
            progressDlg.setCurrentValue(4);
            // The project is marked dirty only when all four steps succeed. The screen change made
            // before the try block is not reverted.
            Builder.mainDialog.setProjectDirty();
        }
	    catch (Exception t) {
	    	ErrorHandler.handleError(t, "An error was encountered while applying the color to the print image. The print image was not recolored.");
	    }
    }
    
	private void dropShadow() {		
		boolean selected = object.isSelected();		
        // The wait cursor covers the time spent building the dialog and is reset just before the
        // dialog is shown.
        Builder.mainDialog.getFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		ShadowPropertiesDialog spd = new ShadowPropertiesDialog(Builder.mainDialog.getFrame(), object);
		spd.setType(1);
        // set current values
        if (object.shadowObject != null && object.dropShadow) {
            spd.setShadowColor(object.shadowObject.getShadowColor());
            spd.setShadowOffset(object.shadowObject.getPointOffset());
            spd.setBlurRatio(object.shadowObject.getBlurRatio());
            spd.setShadowOpacity(object.shadowObject.getOpacity());
        }
        spd.setShadowEnabled(true);
        Builder.mainDialog.getFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        // The results are read after setVisible returns, so this relies on the dialog blocking
        // until it is closed. The selection state is then put back, since the dialog can change
        // it.
        spd.setVisible(true);		
        
        // restore the object selection state
        if (selected) 
        	object.setSelected(true);       
        
        // process changes
        if (spd.success) {

            if (spd.getShadowEnabled() != object.dropShadow) {
            }

            // Each selected object is added to the undo before it is changed, so the single edit
            // posted below can restore every one of them. Every object must already have a
            // shadowObject.
            if (spd.getShadowEnabled()) {
                // adjust properties
            	for (PageObject obj : objects) {
            		object = (ImageObject)obj;
            		buildUndo();
                  	object.shadowObject.setShadowColor(spd.getShadowColor());	
                  	object.shadowObject.setPointOffset(spd.getShadowOffset());
                  	object.shadowObject.setBlurRatio(spd.getBlurRatio());
                  	object.shadowObject.setOpacity(spd.getShadowOpacity());
                  	object.setDropShadow(true);
	      		  	// The shadow size is reset to the object's current boundary so the new
	      		  	// settings draw at the box size.
	      		  	Rectangle r = object.getBoundary();
	      		  	object.setShadowWidthHeight(r.width,r.height);
            	}
            }
            else {
            	for (PageObject obj : objects) {
            		object = (ImageObject)obj;
            		buildUndo();
            		object.setDropShadow(false);
            	}
            }

            // The edit is posted once for the whole pass, and undo is cleared so the next dialog
            // starts a new edit.
            if (undo != null) {
    		   	// post undo
    		   	Builder.mainDialog.getUndo().postEdit(undo);
    		   	undo = null;
            }

            // The page scope is the parent of the last object from the loop, and the all scope is
            // that parent's parent. A full repaint and reselection happen only for the all scope.
            if (spd.getApplyToPage() || spd.getApplyToAll()) {
                ProjectComponent pc = object.getParentComponent();
                if (spd.getApplyToAll())
                    pc = pc.getParent();
                
                Builder.mainDialog.getCommander().applyShadowToAll(ImageObject.class, pc, spd.getShadowColor(),
                		spd.getShadowOffset(), spd.getShadowEnabled(), spd.getBlurRatio(), spd.getShadowOpacity());         
                if (spd.getApplyToAll()) {
                    Builder.mainDialog.getPageTable().repaintAllSlides();
                    Builder.mainDialog.getDesktopPane().repaintAllFrames();
                    Builder.mainDialog.getAlbumEditPanel().selectPageObject(object);
                    Builder.mainDialog.getCanvas().render();
                }
            }

			Builder.mainDialog.setProjectDirty();
        }

    	spd.dispose();
	}
    /**
     * Works like dropShadow, but the dialog comes from the dialog manager and is not disposed
     * here. The dialog is always seeded from matteObject, so the first object must have one.
     */
    private void matte() {
    	
    	boolean selected = object.isSelected();
    	
    	MattePropertiesDialog mpd = Builder.mainDialog.getDialogManager().
			getMattePropertiesDialog(Builder.mainDialog.getFrame(), object);
    	mpd.setLocationRelativeTo(Builder.mainDialog.getCanvas());
		// set current values
		mpd.setMatteColor(object.matteObject.getMatteColor());
	    mpd.setMatteWidth(object.matteObject.getMatteWidth());
        mpd.setMatteEnabled(true);
		mpd.setVisible(true);
		
        if (selected) 
        	object.setSelected(true);       
	        
		if (mpd.success) {
			
			// Both branches resize the shadow to the boundary after the matte is changed, each
			// with an undo entry recorded first, as in dropShadow.
			if (mpd.getMatteEnabled()) {
				for (PageObject obj : objects) {
            		object = (ImageObject)obj;
            		buildUndo();
					object.matteObject.setMatteColor(mpd.getMatteColor());
					object.matteObject.setMatteWidth(mpd.getMatteWidth());
					object.setMatte(true);
		  		  	Rectangle r = object.getBoundary();
		  		  	object.setShadowWidthHeight(r.width,r.height);
				}
			} else {
				for (PageObject obj : objects) {
            		object = (ImageObject)obj;
            		buildUndo();
					object.setMatte(false);
		  		  	Rectangle r = object.getBoundary();
		  		  	object.setShadowWidthHeight(r.width,r.height);
				}
			}
            if (undo != null) {
    		   	// post undo
    		   	Builder.mainDialog.getUndo().postEdit(undo);
    		   	undo = null;
            }
            // Apply-to-page wins if both options are set. Apply-to-all goes through every sibling
            // component of the object's parent and skips locked ones, then repaints the slide list
            // and frames.
            if (mpd.getApplyToPage()) {
                Builder.mainDialog.getCommander().applyMatteToAllObjectsOfType(ImageObject.class,object.getParentComponent(),mpd.getMatteColor(),
                        mpd.getMatteWidth(),mpd.getMatteEnabled());         
            }
            else if (mpd.getApplyToAll()) {
            	ProjectComponent pc = object.getParentComponent().getParent();
            	for (ProjectComponent subComp : pc.getSubComponents()) {
            		// if locked don't mess with it
            		if (subComp.isLocked())
            			continue;
                    Builder.mainDialog.getCommander().applyMatteToAllObjectsOfType(ImageObject.class,subComp,mpd.getMatteColor(),
                        mpd.getMatteWidth(),mpd.getMatteEnabled());         
            	}
                Builder.mainDialog.getPageTable().repaintAllSlides();
                Builder.mainDialog.getDesktopPane().repaintAllFrames();
            }

			Builder.mainDialog.setProjectDirty();
        }
    }
   
    /*
    ** Color choose Dialog
    */
    private Color chooseColor(int seedInt) {
		MMColorChooser dialog = new MMColorChooser(Builder.mainDialog.getFrame(), Res.get("FillColorTitle"),new Color(seedInt), null);
		dialog.setVisible(true);
		return dialog.getColor();
    }
    
    
    /**
     * Does nothing on an empty box. An error while opening the crop window is reported and stops
     * the command, and the project is marked dirty only if the user accepts the crop.
     */
    private void cropImage() {
        if (object.getCurrentImage() == null)
            return;
        
        CropImageDialog cid = new CropImageDialog((Frame)Builder.mainDialog);
        try {
            cid.setImageObject(object);
            cid.setVisible(true);
        }
        catch (Exception t) {
            ErrorHandler.handleError(t,
                    "An error was encountered while trying to open the crop window. The operation cannot continue.");
            return;
        }
        
        if (cid.accept) {
          Builder.mainDialog.setProjectDirty();
        }
    }

    private void replaceImage() {
        
        // choosePhoto returns null when nothing is chosen. In that case only the cursor reset at
        // the end runs.
        AddImageAction addImage = (AddImageAction) ActionFactory
                .getAction(AddImageAction.class);
        File origFile = addImage.choosePhoto();
        if (origFile != null) {

        	// create the undo
            Undo_ModifyEdit mod = new Undo_ModifyEdit(object);
            // The undo edit is posted before the copy, so it exists even if the copy below fails.
            Builder.mainDialog.getUndo().postEdit(mod);
            
        	// Despite its name, this holds the full path of the chosen file. It is saved as the
        	// preferred image folder unless the path contains the iPhoto Library folder name.
        	String imageDir = origFile.getAbsolutePath();
        	if (!imageDir.contains("iPhoto Library")) 
        		Prefs.getInstance().imageDir = imageDir;
        	
        	/*
        	 * Copy the file to object folder
        	 */
            Project project = ProjectUtils.getCurrentProject(object.getParentComponent());            
	    	// The copy gets a newly generated name in the project's object folder and keeps the
	    	// original file's extension.
	    	File localFile = new File(FileUtils.generateFilename(project.projUtils.getProjectObjectFolder(), 
	                FileUtils.getExtension(imageDir))); 

	    	Dimension dim = null;
	    	String filename = null;
        	// filename is set only if the copy succeeds, and it decides whether the object is
        	// changed at all. dim and the hires copy may fail on their own after that.
        	try {
        		filename = ImageToolKit.copyImage(origFile.getAbsolutePath(), localFile.getAbsolutePath());
        		dim = ImageToolKit.getImageSize(origFile.getAbsolutePath());
        		object.copyHiresFile(origFile);
        	}
            catch (Exception t) {
            	ErrorHandler.handleError(t,"An error was encountered while copying the image to the " + Res.get("Common.project") + " object folder.");
            }

        	if (filename != null) {    	      
                // Effects and zoom are cleared, and the sub-image is set to the full current
                // image, before the new file name is stored and the best fit is worked out.
                object.clearEffectStack();
        		object.setSubImage(0, 0, object.getCurrentImage().getWidth(),object.getCurrentImage().getHeight());
	        	object.clean();
	        	object.setPropertyValue("fileName", filename);
	        	object.setPropertyValue("originalFile", imageDir);
                object.setBestFit();
                
                // The hires size is read from the original file. It is stored only when that read
                // succeeds.
                if (dim != null) {
    	        	object.setPropertyValueInt("hires_Width", (int)dim.getWidth());
    	        	object.setPropertyValueInt("hires_Height", (int)dim.getHeight());
	        	}
               
                object.setSelected(true);
            	object.getParentComponent().redraw = true;
            	Builder.mainDialog.getCanvas().render();
        	    Builder.mainDialog.setProjectDirty();
        	}
        }
        
        // make sure we are out of wait mode
        Builder.mainDialog.getFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
    
   
    /**
     * An empty box only gets its opacity and rotation reset, with no undo edit.
     */
    private void resetImage() {
    	if (object.getCurrentImage() == null) {
    	    object.adjustOpacity(0f);
    	    object.adjustRotation(0);
    		return;
    	}

        // create the undo
        Undo_ModifyEdit mod = new Undo_ModifyEdit(object);
        Builder.mainDialog.getUndo().postEdit(mod);
        
        // remove all the effects
    	object.clearEffectStack();
        // Removes every edit at once: effects, zoom region, matte, shadow, opacity and rotation.
        // Removing the type property also removes any shape, since setShape treats a missing type
        // as no shape.
        object.setSubImage(0, 0, object.getCurrentImage().getWidth(),object.getCurrentImage().getHeight());
        object.setMatte(false);
        object.setDropShadow(false);
        object.setOpacity(100f);
		object.adjustRotation(0);

        object.removeProperty("rotation");
        object.removeProperty("imageopacity");
        object.removeProperty("type");
        // The boundary is first set to the full canvas size, and the selection is set before
        // fitImageIn shrinks the box to fit the image and the anchors follow the new boundary.
        object.setBoundary(new Rectangle(ProjectDefines.CanvasWidth,ProjectDefines.CanvasHeight));
        
    	// reselect the object
    	ArrayList<PageObject> objs = new ArrayList<PageObject>();
    	objs.add(object);
    	Builder.mainDialog.getAlbumEditPanel().selectPageObjects(objs);
    	

    	// now do a fitin & resize the anchors for the best fit
    	object.fitImageIn();
    	object.resetAnchors(object.getBoundary());
    }

    private void zoomIn() {
		if (object.getCurrentImage() == null)
			return;
		
		// Shrinks the visible sub-rectangle to 10/11 of its size about its centre. For example
		// (0,0,220,110) gives w=200 and h=100, then x=0-(-20)/2=10 and y=0-(-10)/2=5, so the
		// result is (10,5,200,100).
		Rectangle r = object.getSubRect();
		
		int w = (int)(r.getWidth() * 10.0/11.0);
		int h = (int)(r.getHeight() * 10.0/11.0);
		int x = r.x - (int)(w - r.getWidth()) / 2;
		int y = r.y - (int)(h - r.getHeight()) / 2;
		
		// Zooming stops once either side would drop below 10 pixels.
		if (w < 10 || h < 10)
			return;
		
		Rectangle bounds = object.getBoundary();
		// If the zoomed region would be enlarged too much for the box, the user is asked first.
		// Declining cancels the zoom.
		if (!object.checkImageGrowth(bounds, new Rectangle(x,y,w,h))) {
		    MsgDlgWithCheckBox mBox =
		        new MsgDlgWithCheckBox(Builder.mainDialog.getFrame(), Res.get("ZoomPixelMsg"), "ZoomInKey");
		    if (!mBox.ok)
		        return;
		}
		
        // The zoom is recorded on the effect stack with code 30, the new region and the box
        // bounds. The undo edit is created after the effect is added, and the region is then
        // applied.
        ImageEditObject ieo = new ImageEditObject(30, new Rectangle(x, y, w, h), bounds);
        object.addEffect(ieo);
        Builder.mainDialog.getUndo().postEdit(new Undo_ImageEdit(object));
	    object.isSubImage = true;
	    object.adjustSubimage(new Rectangle(x, y, w, h));
	    Builder.mainDialog.setProjectDirty();
	    
	    // reselect the object
	    Builder.mainDialog.getAlbumEditPanel().getCCImageEdit().setSelectedObject(object);
    }

    private void zoomOut() {
		if (object.getCurrentImage() == null)
			return;
		
		// Grows the region to 11/10 of its size about its centre. For example (10,5,200,100) gives
		// w=220, h=110, x=10-20/2=0 and y=5-10/2=0.
		Rectangle r = object.getSubRect();
		
		int w = (int)(r.getWidth() * 11.0/10.0);
		int h = (int)(r.getHeight() * 11.0/10.0);
		int x = r.x - (int)(w - r.getWidth()) / 2;
		int y = r.y - (int)(h - r.getHeight()) / 2;
		
		// The region is first pushed back inside the image. If it still does not fit, because it
		// is now larger than the image, for example 220 wide in a 210-wide image gives x=-10, the
		// user is told and nothing changes.
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		if (x+w > object.getCurrentImage().getWidth())
			x = object.getCurrentImage().getWidth() - w;
		if (y+h > object.getCurrentImage().getHeight())
			y = object.getCurrentImage().getHeight() - h;
		
		if (x < 0 || y < 0 || x+w > object.getCurrentImage().getWidth()
				|| y+h > object.getCurrentImage().getHeight()) {
            new MsgDlgWithCheckBox(Builder.mainDialog.getFrame(), Res.get("ZoomOutMsg"), "ZoomOutKey");
			return;
		}
		
		Rectangle sub = new Rectangle(x,y,w,h);
		
        ImageEditObject ieo = new ImageEditObject(30, sub, object.getBoundary());
        object.addEffect(ieo);
        Builder.mainDialog.getUndo().postEdit(new Undo_ImageEdit(object));
	    object.isSubImage = true;
	    object.adjustSubimage(sub);
	    Builder.mainDialog.setProjectDirty();
    }

    private void mirrorImage()
    {
		if (object.getCurrentImage() == null)
			return;

        object.addEffect(12);
        Builder.mainDialog.getUndo().postEdit(new Undo_ImageEdit(object));
		
		MirrorFilter mif = new MirrorFilter();
		BufferedImage newImage = mif.processImage(object.getCurrentImage());
		
	    if (object.isSubImage) {
	    	/*
	    	** If its a subimage we need to
	    	** reverse the offset
	    	*/
	    	object.sX = object.getCurrentImage().getWidth() - (object.sX + object.sW);
	        object.subRect = new Rectangle(object.sX, object.sY,
	                 object.sW, object.sH);
	    }
	    
	    object.setCurrentImage(newImage);
    }

    private void flipImage()
    {
		if (object.getCurrentImage() == null)
			return;
			    
        object.addEffect(13);
        Builder.mainDialog.getUndo().postEdit(new Undo_ImageEdit(object));

		FlipFilter mif = new FlipFilter();
		BufferedImage newImage = mif.processImage(object.getCurrentImage());

		/*
    	** If its a subimage we need to
    	** reverse the offset
    	*/
	    if (object.isSubImage) {
	    	object.sY = object.getCurrentImage().getHeight() - (object.sY + object.sH);
	        object.subRect = new Rectangle(object.sX, object.sY,
	                 object.sW, object.sH);
	    }
	    
	    object.setCurrentImage(newImage);
	}
    
    private void rotateImage(int dir) {
        if (object.getCurrentImage() == null) {
            // An empty box has no pixels to rotate, so only its geometry is saved for undo.
            // Otherwise the rotation is recorded as an effect.
            Undo_MoveEdit undo = new Undo_MoveEdit(object, object.getBoundary());
            Builder.mainDialog.getUndo().postEdit(undo);            
        } else {
            object.addEffect(dir);
            Builder.mainDialog.getUndo().postEdit(new Undo_ImageEdit(object));
        }
        applyRotateImage(dir);
    }
    
    /**
     * This method is public and re-reads the first selected object, so it can be called on its
     * own. It rotates the pixels first, so the image size read below is the size after rotation.
     */
    public void applyRotateImage(int dir) {
        if (objects != null)
            object = (ImageObject)objects.get(0);
        int x, y, w, h, t;
        
        if (object.getCurrentImage() != null)
            object.setCurrentImage(RotateImageFilter.processImage(object.getCurrentImage(), dir));
        
       if (object.isSubImage &&  object.getCurrentImage() != null) { 	   				
 	        // Maps the sub-rectangle into the rotated image. For example, a 400x300 image becomes
 	        // 300x400. A Rotate Left (20) then turns (50,20,100,60) into (20,400-50-100,60,100) =
 	        // (20,250,60,100), and a Rotate Right (21) turns it into (300-20-60,50,60,100) =
 	        // (220,50,60,100).
 	        if (dir == 20) {
 	 	       x = object.sX; y = object.sY; w = object.sW; h = object.sH;
 		       object.sX = y; 
 		       object.sY = object.getCurrentImage().getHeight() - x - w;
 		       object.sW = h; 
 		       object.sH = w; 
 	        }
 	        else if (dir == 21) {
 	 	       x = object.sX; y = object.sY; w = object.sW; h = object.sH; 
 		       object.sX = object.getCurrentImage().getWidth() - y - h;
 		       object.sY = x;
 	 	       object.sW = h;  
 	 	       object.sH = w;   
 	        }
       }
       else {
           // Without a sub-image, or without pixels, only the stored width and height swap.
           t = object.sW; object.sW = object.sH; object.sH = t;
       }
       
       Rectangle r = object.getBoundary();
       // The box's width and height are swapped to match the rotated image. The rectangle is then
       // rebuilt from the updated sub-image fields.
       object.adjustRect((int)r.getHeight(), (int)r.getWidth());
       object.subRect = new Rectangle(object.sX, object.sY, 
              object.sW, object.sH);
    }
    
    private void chooseShape() {
    	
        PhotoShapesDialog dialog = new PhotoShapesDialog(Builder.mainDialog.getFrame());
        dialog.setLocationRelativeTo(Builder.mainDialog.getCanvas());
        
        // The dialog is preset with the current shape only when a type property exists.
        if (object.getPropertyValue("type") != null) {
	        int type = object.getPropertyValueInt("type");
	        dialog.setChosenShape(type, object.getPropertyValue("customShapeName"));
		}
        
        dialog.setVisible(true);
		int newShape = dialog.getChosenShape();
		// A result of -1 means no shape was chosen. A custom shape name is stored only for an
		// index whose type is 20.
		if (newShape > -1) {	   	
			setShape(newShape);
			if (ShapeObject.getShapeType(newShape) == 20)
					object.setPropertyValue("customShapeName", dialog.getChosenShapeName());
		}
		dialog.dispose();
    }
    
    private void toggleShape() {
    	// are we toggling shape on
    	if (object.getPropertyValue("type") == null)
    		setShape(ShapeObject.getShapeIndex(0));
    	else
    		setShape(ShapeObject.getShapeIndex(4));
    }

    private void setShape(int index) {
    	
    	// A missing type property means no shape. Choosing index 0 while no shape is set does
    	// nothing.
    	boolean noShape = object.getPropertyValue("type") == null;
    	if (noShape && index == 0)
    		return;
    	
		int newType = ShapeObject.getShapeType(index);	    		

		// get the old type
        int oldType = object.getPropertyValueInt("type");
        // In this method type 4 stands for no shape, so it is what the undo edit restores for an
        // object that had none.
        if (noShape)
        	oldType = 4;
        // An undo edit, a default of 5 sides and a shadow size reset are applied only when the
        // type actually changes. The undo init flag is turned off when the object has no drop
        // shadow.
        if (oldType != newType) {
            Undo_PropertyEdit undoProp = new Undo_PropertyEdit(object,
                    Res.get("ImageEditor.UndoEdit"),"type",oldType);
            if (!object.dropShadow)
            	undoProp.setInitFlagOnUndo(false);
	        Builder.mainDialog.getUndo().postEdit(undoProp);
	        Builder.mainDialog.setProjectDirty();
	        if (object.getPropertyValue("sides") == null)
	        	object.setPropertyValueInt("sides", 5);
	        	
		   	//init the shadow rect
		  	Rectangle r = object.getBoundary();
        	object.setShadowWidthHeight(r.width,r.height);
        }
        
		// The type is always written, then removed again for type 4.
		object.setPropertyValueInt("type", newType);
		
		if (newType == 4) {
			object.removeProperty("type");
        }
		else {	    	
			// Any other shape needs a sub-image. If none exists yet, the whole current image
			// becomes the sub-region.
			if (!object.isSubImage && object.getCurrentImage() != null) {		    	   
				object.isSubImage = true;
				object.sX = 0; object.sY = 0;
				object.sW = object.getCurrentImage().getWidth();
				object.sH = object.getCurrentImage().getHeight();	       
				object.subRect.x = 0; object.subRect.y = 0;
				object.subRect.width = object.sW;
				object.subRect.height = object.sH;
			}
		}	    	
    }      
    private void chooseEffect() {
    	if (object.getCurrentImage() == null)
    		return;
    	
    	MainDialog app = Builder.mainDialog;
    		
    	// The dialog gets the shared ie engine. getEffect returns -1 when nothing was chosen.
    	PhotoEffectsDialog dialog = app.getDialogManager().getPhotoEffectsDialog(app.getFrame(), object, ie);
    	dialog.setLocationRelativeTo(Builder.mainDialog.getFrame());
    	dialog.setVisible(true);
    	
    	int newEffect = dialog.getEffect();
		if (newEffect > -1) {
			int variation = dialog.getVariation();
			
			int[] indexes = app.getPageTable().getJList().getSelectedIndices();
			// With more than one page selected, Yes applies the effect to every image on those
			// pages, No applies it only to this object, and Cancel does nothing.
			if (indexes.length > 1) {
				int result = JOptionPane.showConfirmDialog(app.getFrame(),
						"You have multiple pages selected.\nDo you want to apply this effect to all photos\non the selected pages?",
						"Apply To All",
						JOptionPane.YES_NO_CANCEL_OPTION);
				if ( result == JOptionPane.NO_OPTION)
					doEffect(object, newEffect, variation);
				else if (result == JOptionPane.YES_OPTION) {
					/*
					** Clone the effect on all photos in all selected pages
					*/
					ProjectComponent parent = object.getParentComponent(); 
					// When the object sits on a Page, its parent is used as the owner of the
					// selected pages. Each list index is mapped to a sub-component index, and a
					// negative result skips that page.
					if (parent instanceof Page)
						parent = parent.getParent(); 
						
					for (int index : indexes) {
						int i = ProjectUtils.pageIndexToSubComponentIndex(parent, index);
						if (i >= 0) {
							ProjectComponent page = parent.getSubComponents().get(i);
							List<PageObject> list = page.getPageObjects();
							for (PageObject obj : list) {
								if (obj instanceof ImageObject) {
									ImageObject iObj = (ImageObject)obj;
									// Images never loaded are initialised first. A failed
									// initialisation is ignored and the effect is still attempted.
									if (iObj.getCurrentImage() == null) {
										try {
											iObj.init(app.getCanvas());
										}
										catch (Exception e) {
										    // ignore initialization failures
										}
									}

									doEffect(iObj, newEffect, variation);
									// Each changed image is saved at once. Images whose parent is
									// not this page are cleaned afterwards.
									iObj.saveModifiedImage();
                                    if (page != iObj.getParentComponent())
                                        iObj.clean();
								}
							}

							page.redraw = true;
						}
                        // This redraw runs once for each selected index, inside the loop.
                        app.getPageTable().redrawAllChangedPageImages(parent);
					}
					
					// discard all the undoable changes
					app.getUndoManager().discardAllEdits();
					
					// refresh undo/redo state
					app.refreshUndoRedo();
				}
			}	
			else {
			    // With one page or none selected, the effect goes to every ImageObject in the
			    // selection, not only the first.
			    for (PageObject obj : objects) {
			        if (obj instanceof ImageObject)
			            doEffect((ImageObject)obj, newEffect, variation);
			    }
			}
		}
    	dialog.dispose();
    }
    
    /**
     * The order matters: the effect is recorded first, so the undo edit sees it, and then the
     * pixels are changed and the project is marked dirty.
     */
    private void doEffect(ImageObject obj, int effect, int variation) {
        obj.addEffect(effect, variation);
        Builder.mainDialog.getUndo().postEdit(new Undo_ImageEdit(obj));
        ie.applyEffect(obj, effect, variation);
    	Builder.mainDialog.setProjectDirty();
    }
    private void redeye() {
    	if (object.getCurrentImage() != null) {
            RedEyeDialog redeyeDlg = new RedEyeDialog(Builder.mainDialog.getFrame(), "Remove Red Eye", object);            
            redeyeDlg.setVisible(true);
            if (redeyeDlg.OPTION == JOptionPane.OK_OPTION) {
            	// The undo edit keeps the current file name and the hires file name the dialog
            	// reports for resetting.
            	Undo_PropertyEdit undoProp = 
            			new Undo_PropertyEdit(object, "Redeye", "fileName", object.getPropertyValue("fileName"));
            	undoProp.addElement("hiresFileName", redeyeDlg.getResetHiresFileName());
                Builder.mainDialog.getUndo().postEdit(undoProp);
            	
                object.setCurrentImage(redeyeDlg.getImage());
                // The backup is a separate pixel copy, so later changes to the current image do
                // not alter it.
                object.setBackupImage(deepCopy(object.getCurrentImage()));
                object.imageModified = true;
                object.saveModifiedImage();
                Builder.mainDialog.setProjectDirty();
    	    }
    	    else if (redeyeDlg.OPTION == JOptionPane.CLOSED_OPTION) {
    	    	// reset the hires image filename
    	    	String resetHiresFilename = redeyeDlg.getResetHiresFileName();
    	    	if (resetHiresFilename != null) {
    	    		logger.debug("Resetting hires filename to " + resetHiresFilename);
    	    		object.setPropertyValue("hiresFileName", resetHiresFilename);
    	    		object.modifyHiresImage.setFilename(resetHiresFilename);
    	    	}
    	    }
    	    redeyeDlg.dispose();
        }
    	else
    		JOptionPane.showMessageDialog(Builder.mainDialog.getFrame(), 
    				"<html>The picture box does not have an image yet. Please fill<br>in the picture box before trying to use the Redeye tool.</html>",
    				"No Image", 
    				JOptionPane.ERROR_MESSAGE);    		
    }


	/**
	 * Must be called with object set to the item about to change and before it changes. The first
	 * call starts the edit, and later calls add to it until the caller posts it and clears undo.
	 */
	private void buildUndo() {
	    if (undo == null)
	        undo = new Undo_ObjectsEdit(object, Res.get("ImageEditor.UndoEdit"));
	    else
	        undo.addElement(object);
	}

	/**
	 * copyData with null gives a new raster holding a copy of every pixel. The colour model is
	 * reused and no image properties are carried over.
	 */
	private BufferedImage deepCopy(BufferedImage bi) {
	    ColorModel cm = bi.getColorModel();
	    boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
	    WritableRaster raster = bi.copyData(null);
	    return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
	}
}
