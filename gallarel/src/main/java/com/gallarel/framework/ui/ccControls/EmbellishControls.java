/*
 * Abstract Swing panel for editing embellishment objects on the current page. Subclasses build the
 * widgets in jbInit; this class then enables them according to the selection, loads the first
 * object's rotation and opacity into them, and turns button and field events into model changes.
 * setSelectedObjects filters the selection into currObjs, pulling embellishments out of groups.
 * actionPerformed and dropShadow read currObjs, and actionPerformed takes its first element as
 * editObject before dispatching. Most changes post an undo edit before changing the object, then
 * mark the project dirty and re-render the canvas.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.dlog.CropObjectDialog;
import com.gallarel.dlog.ImageRecolorDlg;
import com.gallarel.dlog.MMColorChooser;
import com.gallarel.dlog.ShadowPropertiesDialog;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.model.EmbellishObject;
import com.gallarel.model.GroupObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddEmbellishmentAction;
import com.gallarel.ui.undo.Undo_ModifyEdit;
import com.gallarel.ui.undo.Undo_ObjectsEdit;
import com.gallarel.ui.undo.Undo_ObjectsProperty;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.ui.undo.Undo_Rotation;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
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

import org.apache.log4j.Logger;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

/**-----------------------------------------------------------------------------
 * Abstract class for the Embellishment Editing Panel.
 * 
 -----------------------------------------------------------------------------*/
public
abstract class
EmbellishControls
extends JPanel
implements ActionListener, FocusListener, EmbellishEditInterface

{
	//LOCAL CONTROLS
    //
    protected JButton addImgBtn=new JButton();
    protected JButton shadowBtn=new JButton();
    protected JButton cropBtn=new JButton();
    protected JButton colorizeBtn=new JButton();
    protected JButton flipHorizBtn=new JButton();
    protected JButton flipVertBtn=new JButton();
    protected JButton rotateLeftBtn=new JButton();
    protected JButton rotateRightBtn=new JButton();
    /**
     * Rotation in degrees. The rotate buttons read the current angle from this slider, not from
     * the object.
     */
    protected JSlider rotationSlider=new JSlider();
    /**
     * Opacity as a percentage. setEditObjects loads it as the object's imageopacity times 100.
     */
    protected JSlider opacitySlider=new JSlider();
    protected JButton editBtn=new JButton();
    protected JButton resetImgBtn=new JButton();
    protected JButton removeImgBtn=new JButton();
    protected JButton rotate180Btn=new JButton();
    
    
    /**
     * Object the button actions work on. It is reassigned from the first element of currObjs at
     * the start of every actionPerformed. The recolor and shadow loops move it across each element
     * of currObjs, so after those loops it holds the last one.
     */
    private   EmbellishObject   editObject;
    
                /**
                 * Null when the filtered selection is empty; otherwise it holds embellishments,
                 * including any found inside groups.
                 */
                protected List<PageObject> currObjs;    //List of currently selected objects supported by this control
    
    /**
     * Multi-object undo that buildUndo accumulates during dropShadow. dropShadow posts it once
     * after its loop and resets it to null.
     */
    private   Undo_ObjectsEdit  undo;
    /**
     * Integer-formatted. doRotation copies its committed value into rotationSlider on Enter (via
     * actionPerformed) or on focus loss; opacityFld works the same way for opacitySlider.
     */
    protected JFormattedTextField rotationFld = new JFormattedTextField(NumberFormat.getIntegerInstance());
    protected JFormattedTextField opacityFld = new JFormattedTextField(NumberFormat.getIntegerInstance());
    /**
     * Set true only while setEditObjects pushes values into the sliders and fields, and back to
     * false right after.
     */
    protected      boolean      inProcess=false;
    
    /**
     * Filled in by ResourceInjector in the constructor from the given keys, before jbInit runs, so
     * subclasses can read them while building controls.
     */
    @InjectedResource(key="CCEmbellishEdit.panelTextColor") protected Color panelTextColor;
    @InjectedResource(key="CCEmbellishEdit.labelFont") protected Font labelFont;
    @InjectedResource(key="controlPanel.fieldColor") protected Color panelFieldColor;
    @InjectedResource(key="controlPanel.fieldBorder") protected Color panelFieldBorder;

    
    protected static Logger logger=Logger.getLogger(EmbellishControls.class);

    /**-------------------------------------------------------------------------
     * Constructor
     -------------------------------------------------------------------------*/
    public
    EmbellishControls()
    {
    	// Injection must come first because jbInit runs next and may use the injected colours and
    	// font.
    	ResourceInjector.get().inject(true, this);
    	
        try
        {
            // Any exception while building controls is reported through ErrorHandler rather than
            // thrown, so the panel is still constructed, possibly with its controls only partly
            // set up.
            jbInit();
        }
        catch (Exception x)
        {
            ErrorHandler.handleError(x);
        }
    }

    
    /**-------------------------------------------------------------------------
     * jbInit
     * 
     * Initialize components. 
     * This routine must be overriden by specific UI designers to create components.
     * 
     * @throws Exception
     -------------------------------------------------------------------------*/
    protected abstract void
    jbInit()
    throws Exception;


	/**
	 * Copies the rotation field's committed value into the slider, calling setValue only when they
	 * differ. This method never touches the object; the value reaches it only through whatever
	 * listens to the slider.
	 */
	private void
    doRotation()
    {
        Number                  value=(Number) rotationFld.getValue();
        if (rotationSlider.getValue() != value.intValue())
        	rotationSlider.setValue(value.intValue());
    }
    
	/**
	 * Same pattern as doRotation, for the opacity field and slider.
	 */
	private void
    doOpacity()
    {
        Number                  value=(Number) opacityFld.getValue();
        if (opacitySlider.getValue() != value.intValue())
        	opacitySlider.setValue(value.intValue());
    }

	
    /**-------------------------------------------------------------------------
     * setSelectedObject
     * 
     * This function is called to enable/disable controls based on currently selected objects.
     * It does not necessarily set a new or current editing object. 
     * 
     * @param object
     * @return
     -------------------------------------------------------------------------*/
    @Override
    public boolean
    setSelectedObject(PageObject object)
    {
        // Wraps the object in a one-element list. A null object gives a list holding null, which
        // the instanceof filter in setSelectedObjects drops. So setCurrentPage's null call
        // disables everything except, when the rendering is unlocked, the add button.
        ArrayList<PageObject> list=new ArrayList<PageObject>();
        list.add(object);
        
        return setSelectedObjects(list);
    }
    
    /**-------------------------------------------------------------------------
     * setSelectedObjects
     * 
     * This function is called to enable/disable controls based on currently selected objects.
     * It does not necessarily set a new or current editing object. 
     * 
     * It performs the following steps:
     * (1) Enable/disable controls
     * 
     * @param objList
     * @return
     -------------------------------------------------------------------------*/
    @Override
    public boolean
    setSelectedObjects(List<PageObject> objList)
    {
        // Counts as locked when there is no current rendering, so with nothing open every control,
        // the add button included, is disabled.
        boolean locked=true;
        boolean multiObj=false;
        if (Builder.mainDialog.getCanvas().getCurrentRendering()!=null)
            locked=Builder.mainDialog.getCanvas().getCurrentRendering().isLocked();

        //Isolate the objects that match this type
        List<PageObject> list=new ArrayList<PageObject>();
        if (objList!=null)
        {
	        for (PageObject obj : objList)
	        {
	            // Plain embellishments are kept directly, groups contribute every embellishment
	            // getObjectsOfType finds inside them, and any other type is ignored.
	            if (obj instanceof EmbellishObject)
	            	list.add(obj);
	            else if (obj instanceof GroupObject)
	            {
	            	ArrayList groupList=new ArrayList();
	            	((GroupObject)obj).getObjectsOfType(EmbellishObject.class, groupList);
	            	if (groupList!=null)
	            	{
	            		list.addAll(groupList);
	            		// Any group in the selection marks it as multi-object, even a group
	            		// yielding one embellishment, so the single-object tools stay off for
	            		// grouped items.
	            		multiObj=true;
	            		groupList.clear();
	            	}
	            }
	        }
        }
	        
        // Editing needs at least one embellishment and an unlocked rendering. setEditObjects also
        // uses this result to decide whether to load values.
        boolean isOK=!list.isEmpty() && !locked;
        // currObjs becomes null rather than an empty list, so code reading it must null-check.
        if (!list.isEmpty())
        	currObjs=list;
        else
        	currObjs=null;
        
        // Two or more direct embellishments also count as multi-object.
        if (!multiObj && list.size()>1)
        	multiObj=true;
        
        // Adding a new embellishment needs only an unlocked rendering, not a selection.
        addImgBtn.setEnabled(!locked);
        // Shadow, recolor and opacity stay on for several objects, and shadow and recolor loop
        // over all of currObjs. Crop, rotation, flips, edit, reset and remove need a single
        // embellishment that is not inside a group.
        shadowBtn.setEnabled(isOK);
        cropBtn.setEnabled(isOK && !multiObj);
        colorizeBtn.setEnabled(isOK);
        rotateLeftBtn.setEnabled(isOK && !multiObj);
        rotateRightBtn.setEnabled(isOK && !multiObj);
        rotate180Btn.setEnabled(isOK && !multiObj);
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

    
    /**-------------------------------------------------------------------------
     * setEditObject
     * 
     * This function is called to enable/disable controls and set a single
     * object to edit.  If the object is not valid, do nothing.
     * 
     * @param object
     -------------------------------------------------------------------------*/
    @Override
    public void
    setEditObject(PageObject object)
    {
        ArrayList<PageObject> list=new ArrayList<PageObject>();
        list.add(object);
        
        setEditObjects(list);
    }
    
    /**-------------------------------------------------------------------------
     * setEditObjects
     * 
     * This function is called to enable/disable controls and set one or more
     * objects to edit.  If the object is not valid, do nothing.
     * 
     * It performs the following steps:
     * (1) Call setSelectedObjects to enable/disable controls
     * (2) Verify objects
     * (3) Set controls to current object
     * 
     * @param objList
     -------------------------------------------------------------------------*/
    @Override
    public void
    setEditObjects(List<PageObject> objList)
    {
        // Stops when nothing editable is selected or the rendering is locked, leaving the controls
        // at their last values. Past this point currObjs is non-null and non-empty.
        if (!setSelectedObjects(objList))
            return;
    
        inProcess = true;
        
        //Set controls to the state of the first object
        PageObject object=currObjs.get(0);
        
        // With several objects selected, the controls show only the first object's values.
        int rotation = object.getPropertyValueInt("rotation");
        rotationSlider.setValue(rotation);
        rotationFld.setValue(rotation);
        
        float alpha = (float)object.getPropertyValueDouble("imageopacity");
        // A missing imageopacity property counts as fully opaque, and the value read above is
        // discarded. A present but negative value falls back to 100 below. Example: alpha 0.5
        // gives slider value 50.
        if (object.getPropertyValue("imageopacity")==null)
            alpha=1.0f;
        
        if (alpha >= 0)
            opacitySlider.setValue((int)(alpha*100));
        else
            opacitySlider.setValue(100);
        
        // The field copies what the slider accepted, so a value clamped to the slider's bounds
        // shows the same in both.
        opacityFld.setValue(opacitySlider.getValue());
        inProcess = false;
        
    }

    
    /**-------------------------------------------------------------------------
     * focusLost
     * 
     * Implementation of FocusListener interface focusLost event.
     -------------------------------------------------------------------------*/
    public void
    focusLost(FocusEvent pEvent)
    {
        // Only the two formatted fields are expected here; any other source is handled as the
        // opacity field by the else branch.
        JFormattedTextField                 jftf = (JFormattedTextField) pEvent.getSource();
        try
        {
            // commitEdit parses the typed text into the field's value. On a ParseException the
            // slider is left untouched.
            jftf.commitEdit();
            if (jftf == rotationFld)
                doRotation();
            else
                doOpacity();
        }
        catch (ParseException pe)
        {
        }
        // When focus moves to a component other than a formatted text field, focus is sent to the
        // main frame. Moving between fields keeps it, and a null opposite component is left alone.
        Component                           opposite = pEvent.getOppositeComponent();
        if (opposite != null && !(opposite instanceof JFormattedTextField))
        {
            Builder.mainDialog.getFrame().requestFocus();
        }
    }

    
    /**-------------------------------------------------------------------------
     * focusGained
     * 
     * Implementation of FocusListener interface focusGained event.
     -------------------------------------------------------------------------*/
    public void
    focusGained(final FocusEvent pEvent)
    {
        // selectAll is deferred until the current focus event has been fully processed, so the
        // field has finished its own focus handling before the text is selected.
        SwingUtilities.invokeLater
        (
            new Runnable()
            {
                public void
                run()
                {
                    ((JFormattedTextField) pEvent.getSource()).selectAll();
                }
            }
        );
    }

    
    /**-------------------------------------------------------------------------
     * actionPerformed
     * 
     * Implementation of ActionListener interface. Called when an action occurs.
     -------------------------------------------------------------------------*/
    @Override
    public void
    actionPerformed
    (
      ActionEvent               pEvent
    )
    {
        String                  action  = pEvent.getActionCommand();
        Object                  source  = pEvent.getSource();
        AppCommander commander = Builder.mainDialog.getCommander();

        // If currObjs is null, editObject keeps whatever object it held from before.
        if(currObjs!=null)
        	editObject=(EmbellishObject)currObjs.get(0);
     
        // Enter in a field only syncs the slider and returns early, skipping the dirty-and-render
        // tail at the end.
        if(source == rotationFld)
        {
            doRotation();
            return;
        }
        else if (source == opacityFld)
        {
            doOpacity();
            return;
        }
        else if (source == addImgBtn)
        { 
        	// Like the shadow and edit branches, this returns before the common tail; dropShadow
        	// does its own dirty marking and rendering.
        	ActionFactory.getAction(AddEmbellishmentAction.class).doAction();
        	return;
        }
        else if (source == shadowBtn)
        {
            dropShadow();
            return;
        }
        else if (source == editBtn)
        { 
            commander.doEditEmbellishObject(editObject);
            return;
        }
        else if (source == resetImgBtn)
        {   Undo_ModifyEdit mod = new Undo_ModifyEdit(editObject);
            Builder.mainDialog.getUndo().postEdit(mod);
            
            // Restores defaults: zero rotation, full opacity, no drop shadow, and no mirror, flip,
            // rotation, imageopacity or Colorization properties.
            editObject.adjustRotation(0);
            editObject.adjustOpacity(100f);
            editObject.removeProperty("mirror");
            editObject.removeProperty("flip");
            editObject.removeProperty("rotation");
            editObject.removeProperty("imageopacity");
            editObject.setDropShadow(false);
            editObject.removeProperty("Colorization");
            
            //If the image has an hiresFileName property set, resize the
            //image to this pixel size and to the original aspect ratio.
            Project project=ProjectUtils.getCurrentProject(editObject.getParentComponent());
			String path=project.projUtils.getProjectObjectFolder();
            String hiresFilename=editObject.getPropertyValue("hiresFileName");
		    // Only an object with hiresFileName is resized. The image's pixel size, read from the
		    // project object folder, is scaled by ProjectDefines' scale factor and centred on the
		    // canvas. Example: a 1000x500 image with factor 0.5 on a 1200x900 canvas gives a
		    // 500x250 box at (350,325).
		    if(hiresFilename!=null)
		    {
				try
		        {	Dimension eBounds=ImageToolKit.getImageSize(path+File.separator+hiresFilename);
		            int w=(int)(eBounds.width*ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS));
		            int h=(int)(eBounds.height*ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS));
		            
		            editObject.setBoundary(new Rectangle((ProjectDefines.CanvasWidth-w)/2,(ProjectDefines.CanvasHeight-h)/2,w,h));
		        }
		        catch(Exception qte)
		        {	ErrorHandler.handleError(qte,"An error was encountered while trying to reset the image.\nCould not get the image size.");
		        }
		    }
            // setBestFit and resetAnchors run whether or not the boundary changed above.
            editObject.setBestFit();
            
            editObject.resetAnchors(editObject.getBoundary());
            
            // Reloads the controls from the reset object; going through setSelectedObjects also
            // narrows currObjs to just this object.
            setEditObject(editObject);
        }
        else if (source == rotateLeftBtn)
        {
            // The angle comes from the slider, not the object, and the old value goes to the undo
            // first. The result is wrapped into -180..180; for example -120 - 90 = -210 becomes
            // 150.
            int rotation = rotationSlider.getValue();
            Builder.mainDialog.getUndo().postEdit(new Undo_Rotation(editObject, rotation));
            
            rotation -= 90;
            if (rotation < -180)
                rotation += 360;
            editObject.adjustRotation(rotation);
            
            // Refreshes the controls and narrows currObjs to this single object.
            setEditObject(editObject);
        }
        else if (source == rotateRightBtn)
        {
            int rotation = rotationSlider.getValue();
            Builder.mainDialog.getUndo().postEdit(new Undo_Rotation(editObject, rotation));
            
            // Example: 150 + 90 = 240 wraps to -120.
            rotation += 90;
            if (rotation > 180)
                rotation -= 360;
            editObject.adjustRotation(rotation);
            
            setEditObject(editObject);
        }
        else if (source == rotate180Btn)
        {
            int rotation = rotationSlider.getValue();
            Builder.mainDialog.getUndo().postEdit(new Undo_Rotation(editObject, rotation));
            
            // Example: 90 + 180 = 270 wraps to -90, while -90 + 180 = 90 is left as is.
            rotation += 180;
            if (rotation > 180)
                rotation -= 360;
            editObject.adjustRotation(rotation);

            setEditObject(editObject);
        }
        else if (source == removeImgBtn)
        {
        	// Deletion goes through the commander on the canvas selection rather than on
        	// editObject.
        	commander.deleteSelectedObject();
        }
        else if (action.equals(flipHorizBtn.getActionCommand()))
        {
            // Flips are matched by action command, not by source. The old mirror value goes to the
            // undo before it is toggled, and the shadow object is flagged for update.
            Undo_PropertyEdit flipUndo = new Undo_PropertyEdit(editObject, "Horizontal Flip", "mirror", editObject.getPropertyValueBoolean("mirror"));
            Builder.mainDialog.getUndo().postEdit(flipUndo);
            
            editObject.setPropertyValueBoolean("mirror", !editObject.getPropertyValueBoolean("mirror"));
            editObject.shadowObject.setUpdateFlag();
        }
        else if (action.equals(flipVertBtn.getActionCommand()))
        {
            // Same pattern as the horizontal flip, toggling the flip property.
            Undo_PropertyEdit flipUndo = new Undo_PropertyEdit(editObject, "Vertical Flip", "flip", editObject.getPropertyValueBoolean("flip"));
            Builder.mainDialog.getUndo().postEdit(flipUndo);
            
            editObject.setPropertyValueBoolean("flip", !editObject.getPropertyValueBoolean("flip"));
            editObject.shadowObject.setUpdateFlag();
        }
        else if (action.equals("Colorize"))
        {
            // Recolor is matched by the literal command "Colorize". The stored colour seeds the
            // dialog only when the Colorization property exists.
            int rgb=editObject.getPropertyValueInt("Colorization");
            ImageRecolorDlg dialog=new ImageRecolorDlg(Builder.mainDialog.getFrame(),editObject);
            if (editObject.getPropertyValue("Colorization")!=null)
                dialog.setChosenColor(rgb);
            
            dialog.setLocationRelativeTo(dialog.getOwner());
            // success is read right after setVisible returns, which relies on the dialog being
            // modal.
            dialog.setVisible(true);
            
            if (dialog.success)
            {
                Color color=dialog.getChosenColor();
                Undo_ObjectsProperty propUndo=null;
                
                // One undo collects every object's previous colour: it is created for the first
                // object, extended by addElement, and posted once after all objects are
                // recoloured. The loop leaves editObject at the last object.
                for (PageObject obj : currObjs)
                {
	                editObject=(EmbellishObject)obj;
	                
                    if (propUndo == null)
                        propUndo = new Undo_ObjectsProperty(editObject, "Recolor", "Colorization", editObject.getPropertyValue("Colorization"));
                    else
                        propUndo.addElement(editObject, editObject.getPropertyValue("Colorization"));
                    
                    editObject.setPropertyValueInt("Colorization", color.getRGB());
                }
                if (propUndo != null)
                    Builder.mainDialog.getUndo().postEdit(propUndo);
            }
        }
        else if (source == cropBtn)
        {
            // A cancelled or failed crop returns before the project is marked dirty.
            if (!this.doCrop())
                return;
        }

        // Common tail for reset, rotations, remove, flips, recolor and crop: mark the project
        // dirty, flag the parent component for redraw, and re-render the canvas.
        Builder.mainDialog.setProjectDirty();
        editObject.getParentComponent().redraw=true;
        Builder.mainDialog.getCanvas().render();
    }

    
    /**-------------------------------------------------------------------------
     * setCurrentPage
     * 
     * Gets called when the active page or layer has changed.
    -------------------------------------------------------------------------*/
    @Override
    public void
    setCurrentPage(ProjectComponent pc)
    {
        // Clearing the selection updates the control enablement for the new page.
        setSelectedObject(null);    
    }

    
    /**-------------------------------------------------------------------------
     * dropShadow
     * 
     * Invoke a dialog for the user to choose a new drop shadow nd possibly apply
     * this to other objects.
    -------------------------------------------------------------------------*/
    public void
    dropShadow()
    {
        // Needs an object with a loaded image; editObject is expected to have been set by
        // actionPerformed.
        if (editObject == null || editObject.image == null)
            return;
        
        // Selection is captured before the dialog opens and re-applied afterwards if it was set.
        boolean selected=editObject.isSelected();
        
        // The wait cursor covers only dialog construction and is reset before the dialog is shown.
        this.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        ShadowPropertiesDialog spd = new ShadowPropertiesDialog(Builder.mainDialog.getFrame(), editObject);
        spd.setType(4);
        // The dialog is seeded from the object's shadow only when it has one switched on;
        // otherwise it keeps its own defaults. In both cases it opens with the shadow enabled.
        if(editObject.shadowObject!=null && editObject.dropShadow)
        {   spd.setShadowColor(editObject.shadowObject.getShadowColor());
            spd.setShadowOffset(editObject.shadowObject.getPointOffset());
            spd.setBlurRatio(editObject.shadowObject.getBlurRatio());
            spd.setShadowOpacity(editObject.shadowObject.getOpacity());
        }
        spd.setShadowEnabled(true);
        this.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        spd.setVisible(true);
        
        if(selected)
            editObject.setSelected(true);
        
        if(spd.success)
        {   //Perform Undo operation
            //      
            for (PageObject obj : currObjs)
            {
	            // Each object in currObjs gets the same settings, and buildUndo adds each one to
	            // the shared undo before it is changed.
	            editObject=(EmbellishObject)obj;
	        	buildUndo();
	        	
	        	if(spd.getShadowEnabled()!=editObject.dropShadow)
	            {}

	            //Set to new values
	    		if(spd.getShadowEnabled())
	            {
	                editObject.shadowObject.setShadowColor(spd.getShadowColor());
	                editObject.shadowObject.setPointOffset(spd.getShadowOffset());
	                editObject.shadowObject.setBlurRatio(spd.getBlurRatio());
	                editObject.shadowObject.setOpacity(spd.getShadowOpacity());
	                editObject.setDropShadow(true);
	            }
	    		else
	                editObject.setDropShadow(false);
	
	    		// The shadow size is matched to the object's current boundary after each change.
	    		Rectangle r=editObject.getBoundary();
	    		editObject.setShadowWidthHeight(r.width, r.height);
            }
            // A single undo covering all the objects is posted, then cleared so the next dialog
            // starts a fresh one.
            if (undo != null)
            {   Builder.mainDialog.getUndo().postEdit(undo);
                undo = null;
            }

            //Refresh image
            //
            editObject.getParentComponent().redraw=true;
            Builder.mainDialog.getCanvas().render();

            //If we have to apply to another object or an entire chapter, proceed...
            //
            if (spd.getApplyToPage() || spd.getApplyToAll())
            {
                // Apply-to-page passes the object's own parent to applyShadowToAll; apply-to-all
                // passes that parent's parent, one level up.
                ProjectComponent pc = editObject.getParentComponent();
                if (spd.getApplyToAll())
                    pc = pc.getParent();
                
                Builder.mainDialog.getCommander().applyShadowToAll(EmbellishObject.class, pc, spd.getShadowColor(), spd.getShadowOffset(), spd.getShadowEnabled(), spd.getBlurRatio(), spd.getShadowOpacity());
                
                if (spd.getApplyToAll())
                {   //Set the page to dirty to force a repaint
                	// After a wider change, slide thumbnails and open frames are repainted and the
                	// album panel reselects editObject so the controls match its shadow.
                	Builder.mainDialog.getPageTable().repaintAllSlides();
                    Builder.mainDialog.getDesktopPane().repaintAllFrames();

                    //Reset the shadow panel
                    Builder.mainDialog.getAlbumEditPanel().selectPageObject(editObject);
                    Builder.mainDialog.getCanvas().render();
                }
            }

            Builder.mainDialog.setProjectDirty();
        }
        
        // The dialog is disposed on every path past the null-image check, including cancel.
        spd.dispose();
    }

    
    /**
     * Opens a colour chooser seeded with the given packed RGB int and returns the colour it
     * reports once closed.
     */
    private Color
    chooseColor(int seedInt)
    {   MMColorChooser                  dialog = new MMColorChooser(Builder.mainDialog.getFrame(), Res.get("FillColorTitle"), new Color(seedInt), null);
        dialog.setVisible(true);
        return dialog.getColor();
    }

    private boolean
    doCrop()
    {
        // Returns false without opening a dialog when nothing with an image is being edited;
        // actionPerformed then skips the dirty-and-render tail.
        if (editObject == null || editObject.image == null)
            return false;

        boolean                         didCrop = false;
        CropObjectDialog                dlog    = new CropObjectDialog(Builder.mainDialog.getFrame());

        try
        {
            if (editObject != null)
            { dlog.setImageObject(editObject);
              dlog.setVisible(true);
              // Only an accepted dialog counts as a crop. Any Throwable from the dialog is
              // reported and treated as no crop.
              if (dlog.accept)
                  didCrop = true;
            }  
        }
        catch (Throwable t) {
            ErrorHandler.handleError(t);
            }
        return didCrop;
    }

    
    /**
     * Creates the shared undo for the current editObject on the first call and adds later objects
     * to it; dropShadow posts it and sets it back to null.
     */
    private void
    buildUndo()
    {   if (undo == null)
            undo = new Undo_ObjectsEdit(editObject, "Embellishment Change");
        else
            undo.addElement(editObject);
    }

    
    /**-------------------------------------------------------------------------
     * 
     * Class TabKeyHandler
     * 
     * Handles TAB KEY processing.
     * 
     *-------------------------------------------------------------------------*/
    public
    class
    TabKeyHandler
    extends KeyAdapter

    {
        public void
        keyPressed
        (
          KeyEvent              pEvent
        )
        {
            // Tab hands focus to the main frame rather than moving to the next component.
            if (pEvent.getKeyCode() == KeyEvent.VK_TAB)
            {
                Builder.mainDialog.getFrame().requestFocus();
            }
        }
    }
}
