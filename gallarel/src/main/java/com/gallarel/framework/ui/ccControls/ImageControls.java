/*
 * Base panel for the image tab: it tracks which image objects on the canvas are being edited,
 * enables its buttons and fields to match that selection, and applies rotation and opacity changes
 * to those objects. A selection goes through setSelectedObjects, which expands groups into their
 * image objects and stores them in currObjs. setImageEditObjects then hands the same list to
 * ImageEditor.INSTANCE and copies the first object's rotation and opacity into the sliders and
 * fields. Button presses reach actionPerformed, which edits the first object in currObjs, posts
 * undo edits to the main dialog and re-renders the canvas; subclasses lay out the widgets in
 * jbInit.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ImageEditor;
import com.gallarel.model.GroupObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.ui.undo.Undo_AddEdit;
import com.gallarel.ui.undo.Undo_MoveEdit;
import com.gallarel.ui.undo.Undo_Rotation;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CompoundEdit;

import org.apache.log4j.Logger;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

/**
 * Image Snip tab controller for Calendar Canvas Project
 */
public abstract class ImageControls extends JPanel
	implements FocusListener, ActionListener,
	ImageEditInterface
{
	//top
	protected JButton addImgBtn = new JButton();
	protected JButton matteBtn = new JButton();
	protected JButton shadowBtn = new JButton();
	protected JButton addBoxBtn = new JButton();

	//edit
	protected JButton cropBtn = new JButton();
	protected JButton moveBtn = new JButton();
	protected JButton redeyeBtn = new JButton();
	protected JButton rotateRightBtn = new JButton();
	protected JButton rotateLeftBtn = new JButton();
	protected JButton rotate180Btn = new JButton();
	protected JButton zoomOutBtn = new JButton();
	protected JButton zoomInBtn = new JButton();
	/**
	 * Accepts whole numbers only through the integer NumberFormat; its committed value is copied
	 * into rotationSlider by doRotation.
	 */
	protected JFormattedTextField rotationFld = new JFormattedTextField(NumberFormat.getIntegerInstance());
	protected JSlider rotationSlider = new JSlider();
    protected JFormattedTextField opacityFld = new JFormattedTextField(NumberFormat.getIntegerInstance());
	protected JSlider opacitySlider = new JSlider();

	//effect
    protected JComboBox effectCombo = new JComboBox();
    protected JButton effectBtn = new JButton();
    protected JButton ripEdgeBtn = new JButton();

	//shape
    protected JComboBox shapeCombo;
    protected JButton shapeBtn = new JButton();

	//colorize
    protected JButton colorizeBtn = new JButton();

	protected JButton editBtn = new JButton();

	protected JButton replaceImgBtn = new JButton();
	protected JButton removeImgBtn = new JButton();

	protected JButton mirrorBtn = new JButton();
	protected JButton flipBtn = new JButton();

	/**
	 * Image objects being edited, with groups expanded into their nested images; null when the
	 * selection holds none, which makes actionPerformed return at once. Element 0 supplies the
	 * values shown in the controls.
	 */
	protected List<PageObject> currObjs;
	/**
	 * True only while setImageEditObjects fills the sliders and fields from the object, so code
	 * that reads the flag can tell those updates apart from user input.
	 */
	protected boolean inProcess = false;

	@InjectedResource(key="CCImageEdit.panelTextColor")
	protected Color panelTextColor;

	@InjectedResource(key="CCImageEdit.labelFont")
	protected Font labelFont;

	@InjectedResource(key="controlPanel.fieldColor")
	protected Color panelFieldColor;

	@InjectedResource(key="controlPanel.fieldBorder")
	protected Color panelFieldBorder;
	
	static Logger logger = Logger.getLogger(ImageControls.class);

	/**
	 * Resources are injected before jbInit so the subclass layout can already use the injected
	 * colours and font; an exception from jbInit goes to ErrorHandler instead of escaping, so the
	 * panel is still constructed.
	 */
	public ImageControls()
	{
		ResourceInjector.get().inject(true, this);
		try 
		{
			jbInit();
		} catch (Exception exception) {
			ErrorHandler.handleError(exception);
		}
	}
	
	protected abstract void jbInit() throws Exception;
	
	/**
	 * Copies the committed field value into rotationSlider only when the two differ, so an
	 * unchanged value does not set the slider again.
	 */
	private void doRotation()
	{
		Number value = (Number)rotationFld.getValue();
		if (rotationSlider.getValue() != value.intValue()) {
			rotationSlider.setValue(value.intValue());
		}
	}
	/**
	 * Same as doRotation, for the opacity field and slider.
	 */
	private void doOpacity()
	{
		Number value = (Number)opacityFld.getValue();
		if (opacitySlider.getValue() != value.intValue()) {
			opacitySlider.setValue(value.intValue());
		}
	}
	/**
	 * Adds an empty image box to the current page, centred in the visible canvas area. The object
	 * joins the page before its add edit is posted, then it is attached to the canvas and
	 * selected, the page is redrawn and the new box is loaded into these controls.
	 */
	protected void addTemplateBox()
	{
        ProjectComponent page = Builder.mainDialog.getCanvas().getCurrentRendering();
        if (page != null) 
        {
			ImageObject obj = new ImageObject(page);
			// The side is 900 scaled on the canvas X axis and raised to 200 if smaller; a scale
			// factor of 0.1 gives 90, so 200 is used.
			int size = (int)( 900 * ProjectDefines.getScaleFactor( ProjectDefines.X_AXIS ));
			// it is too small at template to use: at least 200
			size = Math.max(size, 200);
			Rectangle objRect = Builder.mainDialog.getCanvas().getCenteredViewBounds(new Dimension(size, size ));
			obj.setBoundary(objRect);
        	page.addPageObject(obj);
        	Builder.mainDialog.getUndo().postEdit(
        			new Undo_AddEdit(page, obj ));
        	obj.parent = Builder.mainDialog.getCanvas();
    		obj.parent.setSelectedObject(obj);
    		page.redraw = true;
        	Builder.mainDialog.setProjectDirty();
        	Builder.mainDialog.getCanvas().render();
        	setImageEditObject(obj);
	    }
	}
	/**
	 * Wraps one object in a list; a null object yields an empty selection because null is neither
	 * an ImageObject nor a GroupObject.
	 */
	public boolean setSelectedObject(PageObject object) 
	{
		ArrayList<PageObject> list = new ArrayList<PageObject>();
		list.add(object);
		return setSelectedObjects(list);
	}
    /**
     * Decides which controls apply to the given objects and returns whether editing is allowed,
     * which needs at least one image object and an unlocked current page.
     */
    public boolean setSelectedObjects( List<PageObject> objList )
	{
        // With no current page the selection counts as locked, which also disables the add
        // buttons.
        boolean locked = true;
		boolean multiObj = false;
		if (Builder.mainDialog.getCanvas().getCurrentRendering() != null) {
			locked = Builder.mainDialog.getCanvas().getCurrentRendering().isLocked();
		}
		List<PageObject> list = new ArrayList<PageObject>();
		for (PageObject obj: objList)
		{
			if (obj instanceof ImageObject) {
				list.add(obj);
			}
			else if (obj instanceof GroupObject)
			{
				// A group contributes all its nested image objects and always counts as multiple
				// objects, even when it holds a single image.
				ArrayList groupList = new ArrayList();
				((GroupObject)obj).getObjectsOfType(ImageObject.class, groupList);
				if (!groupList.isEmpty()) {
					list.addAll(groupList);
					multiObj = true;
					groupList.clear();
				}
			}
		}
        boolean isOK = !list.isEmpty() && !locked;
        currObjs = list.isEmpty() ? null : list;

		// Two or more plain images also count as multiple.
		if (!multiObj && list.size() > 1) multiObj = true;

        boolean hasImage = false;
        boolean isCropped = true;
        // Image presence and crop state come from the first object only; isCropped starts true but
        // is read only when isOK holds.
        if (isOK) {
        	ImageObject iObj = (ImageObject)list.get(0); 
        	hasImage = iObj.getCurrentImage() != null;
        	isCropped = iObj.isSubImage;
        }

        // Example: a group holding two images on an unlocked page leaves only the add buttons,
        // matte, shadow, the effect button and both opacity controls enabled, while single-object
        // tools such as crop and the rotations are off.
        addImgBtn.setEnabled(!locked);
        addBoxBtn.setEnabled(!locked);
        removeImgBtn.setEnabled(isOK && !multiObj);
        replaceImgBtn.setEnabled(isOK && hasImage && !multiObj);
        rotateLeftBtn.setEnabled(isOK && hasImage && !multiObj);
        rotateRightBtn.setEnabled(isOK && hasImage && !multiObj);
        mirrorBtn.setEnabled(isOK && hasImage && !multiObj);
        flipBtn.setEnabled(isOK && hasImage && !multiObj);
        rotate180Btn.setEnabled(isOK && !multiObj);
        zoomOutBtn.setEnabled(isOK && hasImage && !multiObj);
        zoomInBtn.setEnabled(isOK && hasImage && !multiObj);
        rotationSlider.setEnabled(isOK && !multiObj);
        opacitySlider.setEnabled(isOK && hasImage);
        moveBtn.setEnabled(isOK && hasImage && !multiObj && isCropped);
        cropBtn.setEnabled(isOK && hasImage && !multiObj);
        effectCombo.setEnabled(isOK && hasImage && !multiObj);
        effectBtn.setEnabled(isOK && hasImage);
        ripEdgeBtn.setEnabled(isOK && hasImage && !multiObj);
        matteBtn.setEnabled(isOK);
        shadowBtn.setEnabled(isOK);
        rotationFld.setEnabled(isOK && !multiObj);
        opacityFld.setEnabled(isOK && hasImage);
        redeyeBtn.setEnabled(isOK && hasImage && !multiObj);
        shapeBtn.setEnabled(isOK && !multiObj);
        colorizeBtn.setEnabled(isOK && hasImage && !multiObj);
        editBtn.setEnabled(isOK && !multiObj);

    	return isOK;
    }  
	/**
	 * Single-object form of setImageEditObjects.
	 */
	public void setImageEditObject(PageObject object)
	{
		ArrayList<PageObject> list = new ArrayList<PageObject>();
		list.add(object);
		setImageEditObjects(list);
    }
	/**
	 * When setSelectedObjects reports that editing is not allowed, currObjs and the button states
	 * are still updated, but the editor and the values are left alone.
	 */
	public void setImageEditObjects( List<PageObject> objList )
	{
        if (!setSelectedObjects(objList)) return;

		ImageObject currObj = (ImageObject)currObjs.get(0);

		ImageEditor editor = ImageEditor.INSTANCE;
        editor.setEdit(currObjs);

		inProcess = true;

		int rotation = currObj.getPropertyValueInt("rotation");
		rotationSlider.setValue(rotation);
		rotationFld.setValue(new Integer(rotation));

		// A missing imageopacity property means fully opaque; a value from 0 to 1 maps onto the 0
		// to 100 slider, so 0.5 gives 50, and a negative value also shows 100.
		float alpha = (float)currObj.getPropertyValueDouble("imageopacity");
		if (currObj.getPropertyValue("imageopacity") == null) alpha = 1;
		if (alpha >= 0) {
			opacitySlider.setValue((int)(alpha * 100));
		} else {
			opacitySlider.setValue(100);
		}
		// The field takes the slider's value, so both show the same number after any clamping by
		// the slider's range.
		opacityFld.setValue(new Integer(opacitySlider.getValue()));

		inProcess = false;
	}
	/**
	 * A page change clears the selection: the null object gives an empty list, so currObjs becomes
	 * null and every edit control is disabled, while the add buttons follow the new page's lock
	 * state.
	 */
	public void setCurrentPage(ProjectComponent pc)
	{
		setSelectedObject(null);
	}
	/**
	 * Commits the typed text and pushes it to the matching slider; any field other than
	 * rotationFld is treated as the opacity field.
	 */
	public void focusLost(FocusEvent pEvent)
	{
		JFormattedTextField jftf = (JFormattedTextField) pEvent.getSource();
		try
		{
			jftf.commitEdit();
			if (jftf == rotationFld) {
				logger.debug("Rotation field focus lost");
				doRotation();
			} else {
				logger.debug("Opacity field focus lost");
				doOpacity();
			}
		}
		catch (ParseException pe)
		{
			// Text that does not parse is not committed, so the slider keeps its value.
			;//ignore
		}
		// Focus goes to the main frame only when it moves to something other than a formatted
		// field, so moving between the two fields is not interrupted; a null opposite component is
		// left alone.
		Component opposite = pEvent.getOppositeComponent();
		if (opposite != null &&
			!(opposite instanceof JFormattedTextField))
		{
			logger.debug("Main frame requesting focus.");
			Builder.mainDialog.getFrame().requestFocus();
		}
	}
	public void focusGained(final FocusEvent pEvent)
	{
		// The selection is deferred with invokeLater so it runs after the focus change completes
		// and the whole value is selected for overtyping.
		SwingUtilities.invokeLater(new Runnable() {
			public void run(){
				((JFormattedTextField)pEvent.getSource()).selectAll();
			}
		});
	}
	/**
	 * Sends focus to the main frame when Tab is pressed in a component that uses this handler.
	 */
	public class TabKeyHandler extends KeyAdapter
	{
		public void keyPressed(KeyEvent pEvent)
		{
			if (pEvent.getKeyCode() == KeyEvent.VK_TAB)
			{
				logger.debug("Tab key pressed");
				Builder.mainDialog.getFrame().requestFocus();
			}
		}
	}
	/**
	 * Every branch edits only the first object in currObjs. A rotation button pressed for an
	 * object without an image is passed to ImageEditor.INSTANCE and returns before the project is
	 * marked dirty.
	 */
	public void actionPerformed(ActionEvent pEvent)
	{
		if (currObjs == null) return;
		ImageObject currObj = (ImageObject)currObjs.get(0);
		Object source = pEvent.getSource();
		if (source == rotateLeftBtn) {
			if (currObj.getCurrentImage() == null ) {
				ImageEditor.INSTANCE.actionPerformed(pEvent);
				return;
			}
			// A template box whose image is a sub-image rotates only its image inside the box
			// unless Control is held; otherwise the whole object rotates.
			boolean hasCrop = false;
			if (currObj.getPropertyValueBoolean("templateobj") &&
				currObj.isSubImage) hasCrop = true;
			if (hasCrop && !Builder.mainDialog.isControlPressed()) {
				rotateImageNotBox(currObj, 20); // 20: rotate left
			} else {
				int rotation = rotationSlider.getValue();
				// The undo edit records the rotation from before the change.
				Builder.mainDialog.getUndo().postEdit(
						new Undo_Rotation( currObj, rotation ));
				// Keeps the result within -180 to 180: -150 minus 90 is -240, which wraps to 120.
				rotation -= 90;
				if (rotation < -180) {
					rotation += 360;
				}
				currObj.adjustRotation(rotation);
				setImageEditObject(currObj);
			}
			Builder.mainDialog.setProjectDirty();
			currObj.getParentComponent().redraw = true;
			Builder.mainDialog.getCanvas().render();
		} else if (source == rotateRightBtn) {
			if (currObj.getCurrentImage() == null ) {
				ImageEditor.INSTANCE.actionPerformed(pEvent);
				return;
			}
			boolean hasCrop = false;
			if (currObj.getPropertyValueBoolean("templateobj") &&
				currObj.isSubImage) hasCrop = true;
			if (hasCrop && !Builder.mainDialog.isControlPressed()) {
				rotateImageNotBox(currObj, 21); // 21: rotate right
			} else {
				int rotation = rotationSlider.getValue();
				Builder.mainDialog.getUndo().postEdit(
						new Undo_Rotation( currObj, rotation ));
				// 150 plus 90 is 240, which wraps to -120.
				rotation += 90;
				if (rotation > 180) {
					rotation -= 360;
				}
				currObj.adjustRotation(rotation);
				setImageEditObject(currObj);
			}
			Builder.mainDialog.setProjectDirty();
			currObj.getParentComponent().redraw = true;
			Builder.mainDialog.getCanvas().render();
		}  else if (source == rotationFld) {
			doRotation();
		} else if (source == rotate180Btn) {
			if (currObj.getCurrentImage() == null ) {
				ImageEditor.INSTANCE.actionPerformed(pEvent);
				return;
			}
			int rotation = rotationSlider.getValue();
			Builder.mainDialog.getUndo().postEdit(
					new Undo_Rotation( currObj, rotation ));
			// 90 plus 180 is 270, which wraps to -90; starting from -90 gives 90 unchanged.
			rotation += 180;
			if (rotation > 180) {
				rotation -= 360;
			}
			currObj.adjustRotation(rotation);
			setImageEditObject(currObj);
			Builder.mainDialog.setProjectDirty();
			currObj.getParentComponent().redraw = true;
			Builder.mainDialog.getCanvas().render();
		} else {
			// Any other source, such as the opacity field, commits the opacity value.
			doOpacity();
		}
	}
	/**
	 * Turns a cropped template box a quarter turn about its own centre and rotates its image the
	 * same way, recording each step in one CompoundEdit that is posted as a single undo entry.
	 */
	private void rotateImageNotBox(ImageObject currObj, int dir)
	{
		CompoundEdit undo = new CompoundEdit();
		Rectangle r = currObj.getBoundary();
		undo.addEdit(new Undo_MoveEdit(currObj, r ));
		// The box takes the old height as its width and the old width as its height, and the image
		// is refit to it.
		currObj.adjustRect(r.x, r.y, r.height, r.width);
		currObj.setBestFit();
		int rotation = rotationSlider.getValue();
		undo.addEdit(new Undo_Rotation( currObj, rotation ));
		// rotate image in box 90
		if (dir == 20) {
			rotation -= 90;
			if (rotation < -180) {
				rotation += 360;
			}
		} else {
			rotation += 90;
			if (rotation > 180) {
				rotation -= 360;
			}
		}
		currObj.adjustRotation(rotation);
		setImageEditObject(currObj);
		
		// Rotating the old top-left corner 90 degrees about the old centre and subtracting the old
		// height gives the swapped box's corner with the same centre: for r = (0,0,100,50) the
		// centre is (50,25), the corner maps to (75,-25) and becomes (25,-25), and a 50 by 100 box
		// there is centred on (50,25).
		Point pt = new Point(r.x, r.y);
		AffineTransform transform = AffineTransform.getRotateInstance(
				Math.toRadians(90), r.getCenterX(), r.getCenterY() );
		transform.transform(pt, pt);

		pt.x -= r.height; // to save orig x
		// Recorded before setPosition, so this edit holds the boundary after the resize but before
		// the move.
		undo.addEdit(new Undo_MoveEdit(currObj, currObj.getBoundary() ));
		// Added last because a CompoundEdit takes its presentation name from its last edit, which
		// gives the whole entry the Rotate label.
		AbstractUndoableEdit edit = new AbstractUndoableEdit() {
			public String getPresentationName() {
				return Res.get("Rotate");
			}
		};
		undo.addEdit(edit);
		// end() closes the compound before it is posted, so no later edits join it.
		undo.end();
		currObj.setPosition(pt);
		currObj.resetAnchors(currObj.getBoundary() );
		Builder.mainDialog.getUndo().postEdit(undo);
	}
}
