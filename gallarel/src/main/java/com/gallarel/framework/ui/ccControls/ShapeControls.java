/*
 * Panel base for editing the selected shapes and lines on the canvas: subclasses build the widgets
 * in jbInit, and this class holds the selection, enables widgets by lock state and selection kind,
 * and carries out button actions. setSelectedObjects filters the selection into currObjs and sets
 * each widget's enabled state. setEditObjects then hands the list to ShapeEditor and loads the
 * first object's rotation and opacity into the sliders and fields. Most button branches in
 * actionPerformed post an undo edit before changing the object, then mark the project dirty and
 * re-render; the two text fields commit on action or on focus loss and push their values into the
 * matching sliders.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.dlog.CropObjectDialog;
import com.gallarel.dlog.ShapesDialog;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.ShapeEditor;
import com.gallarel.model.GroupObject;
import com.gallarel.model.LineObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ShapeObject;
import com.gallarel.ui.undo.Undo_ModifyEdit;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.ui.undo.Undo_Rotation;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.ProjectDefines;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

/**
 * ShapeControls.java, base class for the shape editing controls;
 * the view classes extend this.
 */
public abstract class ShapeControls extends JPanel implements ActionListener,
	FocusListener, ShapeEditInterface
{
    /**
     * Resources are injected before jbInit runs, so subclass layout code can already use the
     * injected colors and font; a failure in jbInit goes to ErrorHandler and construction still
     * completes.
     */
    public ShapeControls()
    {
	ResourceInjector.get().inject(true, new Object[] {
		this
	});
	try
	{
	    jbInit();
	}
	catch (Exception e)
	{
	    ErrorHandler.handleError(e);
	}

    }

	/**
	 * Subclasses lay out and wire the widgets declared below; it is called once from the
	 * constructor, after resource injection.
	 */
	protected abstract void jbInit() throws Exception;
    
    /**
     * Copies the committed integer value of the rotation field into the slider, touching the
     * slider only when the two differ.
     */
    private void doRotation()
    {
	Number n = (Number) rotationFld.getValue();
	if (rotationSlider.getValue() != n.intValue())
	    rotationSlider.setValue(n.intValue());
    }

    /**
     * Same as doRotation, for the opacity field and slider.
     */
    private void doOpacity()
    {
	Number n = (Number) opacityFld.getValue();
	if (opacitySlider.getValue() != n.intValue())
	    opacitySlider.setValue(n.intValue());
    }
    
    /**
     * Wraps one object in a list; a null argument yields an empty filtered list, which clears
     * currObjs and disables every widget but the two add buttons.
     */
    public boolean setSelectedObject(PageObject selectedObject)
    {
	List<PageObject>plist = new ArrayList<PageObject>();
	plist.add(selectedObject);
	return setSelectedObjects(plist);
    }

    /**
     * Returns true only when at least one shape or line was collected and the current rendering is
     * unlocked.
     */
    public boolean setSelectedObjects(List<PageObject>objs)
    {

	// With no current rendering the panel counts as locked, so even the add buttons are disabled.
	boolean locked = true;
	boolean multiObj = false;
	if (Builder.mainDialog.getCanvas().getCurrentRendering() != null)
	    locked = Builder.mainDialog.getCanvas().getCurrentRendering()
		    .isLocked();
	
	List<PageObject>olist = new ArrayList<PageObject>();
	// ShapeObject entries are kept as they are, a group contributes its nested shapes and then its
	// lines through getObjectsOfType, and any other object is dropped.
	for (PageObject obj : objs)
	{
		if (obj instanceof ShapeObject)
			olist.add(obj);
		else if (obj instanceof GroupObject)
		{
			List <PageObject>slist = new ArrayList<PageObject>();
			((GroupObject)obj).getObjectsOfType(ShapeObject.class, slist);
			((GroupObject)obj).getObjectsOfType(LineObject.class, slist);
			if (slist != null)
			{
				olist.addAll(slist);
				multiObj = true; // treat them as multiple objects
				slist.clear();
			}
		}
	}
	boolean isOK = !olist.isEmpty() && !locked;
	// currObjs is null rather than empty when nothing qualifies, and actionPerformed checks for
	// null before reading the first element.
	currObjs = (olist.isEmpty()) ? null: olist;
	// Two or more collected objects also count as multiple, for example two selected shapes, or
	// one group holding three.
	if (!multiObj && olist.size() > 1)
		multiObj = true;
	boolean isLine = false;
	// One line anywhere in the list marks the whole selection as containing a line.
	for (PageObject obj: olist)
	{
		if (obj instanceof LineObject)
			isLine = true;
	}
	// Add buttons depend only on the lock; the rest need an unlocked, non-empty selection, with
	// crop, flips, rotation, fills, change shape, edit, reset and remove limited to a single
	// object, and outline, shadow, crop, flips, paper and photo fill and change shape barred when
	// a line is present.
	addShapeBtn.setEnabled(!locked);
	addLineBtn.setEnabled(!locked);
	outlineBtn.setEnabled(isOK && !isLine);
        shadowBtn.setEnabled(isOK && !isLine);
	cropBtn.setEnabled(isOK && !isLine && !multiObj);
	flipHorizBtn.setEnabled(isOK && !isLine && !multiObj);
	flipVertBtn.setEnabled(isOK && !isLine && !multiObj);
	rotateLeftBtn.setEnabled(isOK && !multiObj);
	rotateRightBtn.setEnabled(isOK && !multiObj);
	rotate180Btn.setEnabled(isOK && !multiObj);
	rotationFld.setEnabled(isOK && !multiObj);
	rotationSlider.setEnabled(isOK && !multiObj);
	opacityFld.setEnabled(isOK);
	opacitySlider.setEnabled(isOK);
	blackObjBtn.setEnabled(isOK);
	whiteObjBtn.setEnabled(isOK);
	fillColorBtn.setEnabled(isOK);
	matchColorBtn.setEnabled(isOK);
	fillPaperBtn.setEnabled(isOK && !multiObj && !isLine);
	fillPhotoBtn.setEnabled(isOK && !multiObj && !isLine);
	changeShapeBtn.setEnabled(isOK && !multiObj && !isLine);
	editBtn.setEnabled(isOK && !multiObj);
	resetShapeBtn.setEnabled(isOK && !multiObj);
	removeShapeBtn.setEnabled(isOK && !multiObj);
	return isOK;
    }

    public void setEditObject(PageObject editObject)
    {
	List<PageObject>olist = new ArrayList<PageObject>();
	olist.add(editObject);
	setEditObjects(olist);
    }

    /**
     * Does nothing when setSelectedObjects rejects the list; otherwise the first object supplies
     * the displayed rotation and opacity even when several are selected.
     */
    public void setEditObjects(List<PageObject>obj)
    {
	if (!setSelectedObjects(obj))
	    return;
	ShapeEditor.INSTANCE.setEdit(currObjs);
	// inProcess is true only while the widgets below are loaded from the object, and it is reset
	// once they are filled.
	inProcess = true;
	ShapeObject currObj = (ShapeObject)currObjs.get(0);
	int v = currObj.getPropertyValueInt("rotation");
	rotationSlider.setValue(v);
	rotationFld.setValue(new Integer(v));
	// Opacity is the fill color's alpha scaled to 0-100 and truncated: alpha 128 gives 128/255 =
	// 0.502, shown as 50.
	v = currObj.getPropertyValueInt("fillColor");
	Color fillColor = new Color(v, true);
	float fa = fillColor.getAlpha() / 255.0f;
	opacitySlider.setValue((int)(100 * fa));
	opacityFld.setValue(new Integer(opacitySlider.getValue()));
	inProcess = false;
    }
    
    /**
     * Commits the typed text and syncs the matching slider; unparsable text throws ParseException,
     * which is ignored, so the field's last valid value stays in place. Any source other than
     * rotationFld is handled as the opacity field.
     */
    public void focusLost(final FocusEvent pEvent)
    {
	final JFormattedTextField jftf = (JFormattedTextField)pEvent
		.getSource();
	try
	{
	    jftf.commitEdit();
	    if (jftf == rotationFld)
		    doRotation();
	    else
		    doOpacity();
	}
	catch (ParseException e)
	{
	}
	// When focus moves to a component that is not another formatted field, it is sent to the main
	// frame; a null opposite component leaves focus alone.
	Component opposite = pEvent.getOppositeComponent();
	if (opposite != null
		&& !(opposite instanceof JFormattedTextField))
	{
	    Builder.mainDialog.getFrame().requestFocus();
	}
    }

    public void focusGained(final FocusEvent pEvent)
    {
	// selectAll is queued to run after the current focus event has been handled, so the whole text
	// ends up selected.
	SwingUtilities.invokeLater(new Runnable()
	{
	    public void run()
	    {
		((JFormattedTextField) pEvent.getSource()).selectAll();
	    }
	});
    }

    /**
     * Dispatches on the source widget; the field, change-shape and edit actions return early, as
     * does a crop that is not accepted, and every other branch ends by marking the project dirty,
     * flagging the parent for redraw and re-rendering the canvas.
     */
    public void actionPerformed(final ActionEvent pEvent)
    {

	final Object source = pEvent.getSource();
	final AppCommander commander = Builder.mainDialog.getCommander();
	// The first selected object is the target of every single-object action; it stays null when
	// there is no selection.
	ShapeObject currObj = null;
	if (currObjs != null)
		currObj = (ShapeObject)currObjs.get(0);
	if (source == rotationFld)
	{
	    doRotation();
	    return;
	}
	else if (source == opacityFld)
	{
	    doOpacity();
	    return;
	}
	else if (source == changeShapeBtn)
	{
	    // The dialog receives the current object and relabels its apply button to "Change".
	    ShapesDialog dlog = new ShapesDialog(currObj);
	    dlog.setApplyButtonText("Change");
	    dlog.setVisible(true);
	    return;
	}
	else if (source == editBtn)
	{		
		commander.doEditObjectRectAndStuff(currObj);
		return;
	}
	else if (source == resetShapeBtn)
	{
	    // Reset posts one undo edit first, then clears rotation, shadow, mirror, flip, fill file,
	    // fill type and gradient, and restores default fill and outline colors with zero outline
	    // thickness.
	    final Undo_ModifyEdit mod = new Undo_ModifyEdit(currObj);
	    Builder.mainDialog.getUndo().postEdit(mod);
	    currObj.adjustRotation(0);
	    currObj.removeProperty("shadow");
	    currObj.removeProperty("rotation");
	    currObj.removeProperty("mirror");
	    currObj.removeProperty("flip");
	    currObj.setPropertyValueInt("fillColor", 0xFFe1e1e0);
	    // hard code line defaults
	    if (currObj instanceof LineObject)
	    	currObj.setPropertyValueInt("fillColor", 0xFF000000);
	    currObj.setPropertyValueInt("outlineColor", 0xFF000000);
	    currObj.setPropertyValueInt("outlineThickness", 0);
	    currObj.removeProperty("fileName");
	    currObj.removeProperty("fillType");
	    currObj.removeProperty("GradientDefinition");
	    // Fallback boundary is a 200 by 200 box centred on the canvas; with a canvas 1000 wide its
	    // x would be (1000 - 200) / 2 = 400.
	    int w = 200, h = 200;
	    final Rectangle objRect = new Rectangle(
		    (ProjectDefines.CanvasWidth - w) / 2,
		    (ProjectDefines.CanvasHeight - h) / 2, w, h);
	    // A stored customShapeName is normalized, stripped by getFileNameExtensionRemoved and
	    // passed to setDefaultShape before the boundary is read.
	    String name = FileUtils.normalizePath(currObj
		    .getPropertyValue("customShapeName"));
	    if (name != null)
	    {
		name = FileUtils.getFileNameExtensionRemoved(name);
		currObj.setDefaultShape(name);
	    }
	    // If the object reports a positive width and height, that size is kept and only recentred;
	    // a zero or negative side falls back to the 200 by 200 box.
	    Rectangle r = currObj.getBoundary();
	    if ((r.width > 0) && (r.height > 0))
	    {
		r.x = (ProjectDefines.CanvasWidth - r.width) / 2;
		r.y = (ProjectDefines.CanvasHeight - r.height) / 2;
		objRect.setRect(r);
	    }
	    currObj.setBoundary(objRect);
	    // Anchors are rebuilt from the new boundary, then setEditObject reloads the widgets from
	    // the reset object.
	    currObj.resetAnchors(currObj.getBoundary());
	    setEditObject(currObj);
	}
	else if (source == flipHorizBtn)
	{
	    // Each flip posts an undo edit holding the property name and its old value, then toggles
	    // the boolean property.
	    final boolean flipped = currObj.getPropertyValueBoolean("mirror");
	    final Undo_PropertyEdit undo = new Undo_PropertyEdit(currObj,
		    "Horizontal Flip", "mirror", flipped);
	    Builder.mainDialog.getUndo().postEdit(undo);
	    currObj.setPropertyValueBoolean("mirror", !flipped);
	}
	else if (source == flipVertBtn)
	{
	    final boolean flipped = currObj.getPropertyValueBoolean("flip");
	    final Undo_PropertyEdit undo = new Undo_PropertyEdit(currObj,
		    "Vertical Flip", "flip", flipped);
	    Builder.mainDialog.getUndo().postEdit(undo);
	    currObj.setPropertyValueBoolean("flip", !flipped);
	}
	else if (source == rotateLeftBtn)
	{
	    // The old slider value goes to the undo edit, then 90 is subtracted and wrapped to stay
	    // within -180 to 180, so -120 becomes -210 and then 150.
	    int rotation = rotationSlider.getValue();
	    Builder.mainDialog.getUndo().postEdit(
		    new Undo_Rotation(currObj, rotation));
	    rotation -= 90;
	    if (rotation < -180)
		rotation = 360 + rotation;
	    currObj.adjustRotation(rotation);
	    setEditObject(currObj);
	}
	else if (source == rotateRightBtn)
	{
	    int rotation = rotationSlider.getValue();
	    Builder.mainDialog.getUndo().postEdit(
		    new Undo_Rotation(currObj, rotation));
	    // Adding 90 wraps past 180, so 120 becomes 210 and then -150.
	    rotation += 90;
	    if (rotation > 180)
		rotation = -360 + rotation;
	    currObj.adjustRotation(rotation);
	    setEditObject(currObj);
	}
	else if (source == rotate180Btn)
	{
	    int rotation = rotationSlider.getValue();
	    Builder.mainDialog.getUndo().postEdit(
		    new Undo_Rotation(currObj, rotation));
	    // A half turn wraps the same way: 90 becomes 270 and then -90.
	    rotation += 180;
	    if (rotation > 180)
		rotation = -360 + rotation;
	    currObj.adjustRotation(rotation);
	    setEditObject(currObj);
	}
	else if (source == removeShapeBtn)
	{
	    // Deletion is delegated to the commander's deleteSelectedObject, and no undo edit is
	    // posted here.
	    commander.deleteSelectedObject();
	}
	else if (source == cropBtn)
	{
		// Only an accepted crop dialog falls through to the dirty flag and redraw.
		if (!doCrop(currObj))
			return;
	}
	
	Builder.mainDialog.setProjectDirty();
	currObj.getParentComponent().redraw = true;
	Builder.mainDialog.getCanvas().render();
	
    }

    /**
     * A page change clears the selection by passing null, which leaves currObjs null and disables
     * the editing widgets.
     */
    public void setCurrentPage(final ProjectComponent pc)
    {
	setSelectedObject(null);
    }

    /**
     * Returns false for a null object, when the dialog's accept flag is false after it is shown,
     * or when showing it throws; any throwable is reported through ErrorHandler.
     */
    private boolean doCrop(ShapeObject currObj)
    {
    	if (currObj == null)
    		return false;
	  boolean didCrop = false;
	  CropObjectDialog dlog = new CropObjectDialog(Builder.mainDialog.getFrame());
		try {
		    if (currObj != null){
		        dlog.setImageObject(currObj);
		        dlog.setVisible(true);
        		if (dlog.accept)
        			didCrop = true;
		      }
			}
		catch (Throwable t)
		{
			ErrorHandler.handleError(t);
		}
		return didCrop;
    }

	/**
	 * Pressing Tab sends focus to the main frame instead of the next component.
	 */
	public class TabKeyHandler extends KeyAdapter
	{
		@Override
	    public void keyPressed(KeyEvent pEvent)
	    {
		if (pEvent.getKeyCode() == KeyEvent.VK_TAB)
		    Builder.mainDialog.getFrame().requestFocus();
	    }
	}

	/**
	 * Filled by ResourceInjector in the constructor from the keys given, for subclasses to style
	 * labels and fields.
	 */
	@InjectedResource(key = "CCShapeEdit.panelTextColor")
    protected Color panelTextColor;
    @InjectedResource(key = "CCShapeEdit.labelFont")
    protected Font labelFont;
    @InjectedResource(key = "controlPanel.fieldColor")
    protected Color panelFieldColor;
    @InjectedResource(key = "controlPanel.fieldBorder")
    protected Color panelFieldBorder;

	protected JButton addShapeBtn = new JButton(); 
	protected JButton addLineBtn = new JButton(); 
	protected JButton outlineBtn = new JButton(); 
	protected JButton shadowBtn = new JButton(); 
	protected JButton cropBtn = new JButton(); 
	protected JButton flipHorizBtn = new JButton(); 
	protected JButton flipVertBtn = new JButton(); 
	protected JButton rotateLeftBtn = new JButton(); 
	protected JButton rotateRightBtn = new JButton(); 
	protected JButton rotate180Btn = new JButton(); 
	protected JSlider rotationSlider = new JSlider(); 
	protected JSlider opacitySlider = new JSlider(); 
	protected JButton blackObjBtn = new JButton(); 
	protected JButton whiteObjBtn = new JButton(); 
	protected JButton fillColorBtn = new JButton(); 
	protected JButton matchColorBtn = new JButton(); 
	protected JButton fillPaperBtn = new JButton(); 
	protected JButton fillPhotoBtn = new JButton(); 
	protected JButton changeShapeBtn = new JButton(); 
	protected JButton editBtn = new JButton();
	protected JButton resetShapeBtn = new JButton(); 
	protected JButton removeShapeBtn = new JButton();
	/**
	 * Null when empty, otherwise the shapes and lines gathered from selected objects and groups;
	 * its first element is the object that single-object actions change.
	 */
	protected List<PageObject> currObjs;
    /**
     * Both fields use the default locale's integer format, and their committed values are read as
     * Number through intValue.
     */
    protected JFormattedTextField rotationFld = new JFormattedTextField(NumberFormat.getIntegerInstance());
    protected JFormattedTextField opacityFld = new JFormattedTextField(NumberFormat.getIntegerInstance());
    protected boolean inProcess = false;
    
}
