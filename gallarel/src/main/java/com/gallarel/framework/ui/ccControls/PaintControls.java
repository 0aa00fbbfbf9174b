/*
 * Abstract Swing panel that holds the editing controls for paint objects and line objects and
 * applies their changes to the page; a subclass builds the layout in jbInit. setSelectedObjects
 * keeps only PaintObject and LineObject entries, stores the first as currObj and the list as
 * currObjs, and enables each control from the rendering's lock state, whether a paint object is
 * being edited, and whether more than one object is selected. setEditObjects pushes the remembered
 * brush color, shape, size and tool into each paint editor and loads rotation and opacity into the
 * sliders. actionPerformed dispatches on the event source, posts undo edits for model changes, and
 * then marks the project dirty and re-renders the canvas.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.dlog.MMColorChooser;
import com.gallarel.dlog.ShapeEditDialog;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.model.LineObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.PaintComponent;
import com.gallarel.model.PaintObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddPaintAction;
import com.gallarel.ui.undo.Undo_ModifyEdit;
import com.gallarel.ui.undo.Undo_ObjectsEdit;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.ui.undo.Undo_Rotation;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public abstract class PaintControls extends JPanel implements ActionListener, FocusListener, PaintEditInterface
{
	/**
	 * Field initializers run before the constructor body, so these controls already exist when
	 * jbInit is called from the constructor.
	 */
	protected JButton addImgBtn =   new JButton();
	protected JButton addLineBtn = new JButton();
	
	protected JComboBox<String> brushesMenu = new JComboBox<String>();
    protected JPopupMenu popupMenu = new JPopupMenu();
    protected JButton styleBtn = new JButton();
   
    
    protected JComboBox<String> lineStyles = new JComboBox<String>();
	protected JToggleButton eraserBtn = new JToggleButton();
	protected JToggleButton brushBtn = new JToggleButton();
	protected JButton fillColorBtn = new JButton();
	protected JButton matchColorBtn = new JButton();
	protected JButton blackColorBtn = new JButton();
	protected JButton  whiteColorBtn = new JButton();
	protected JSlider brushSizeSlider = new JSlider();
	protected JSlider lineThicknessSlider = new JSlider();
	protected JButton flipHorizBtn =    new JButton();
	protected JButton flipVertBtn =     new JButton();
	protected JButton rotateLeftBtn =   new JButton();
	protected JButton rotateRightBtn =  new JButton();
	protected JSlider rotationSlider =  new JSlider();	
	protected JSlider opacitySlider =  new JSlider();	
	protected JButton editBtn = new JButton();
	protected JButton clearBtn =  new JButton();
	protected JButton removeObjBtn = new JButton();

	/**
	 * Integer-formatted fields whose committed Number value doRotation and doOpacity copy into the
	 * matching slider.
	 */
	protected JFormattedTextField rotationFld =  new JFormattedTextField(NumberFormat.getIntegerInstance());
	protected JFormattedTextField opacityFld =  new JFormattedTextField(NumberFormat.getIntegerInstance());
	

	/**
	 * currObj is always the first entry of currObjs, or null when nothing passed the filter;
	 * several handlers re-read it from currObjs.get(0).
	 */
	protected PageObject currObj;
	protected List<PageObject> currObjs;
	/**
	 * Remembered tool settings, defaulting to black pen with a circle brush, applied to every
	 * paint editor passed to setEditObjects so they carry over between objects.
	 */
	private Color toolColor;
	private PaintComponent.Tool toolShape;
	private PaintComponent.ToolType toolType;
	
	/**
	 * True only while setEditObjects writes the current object's rotation and opacity into the
	 * sliders and fields.
	 */
	protected boolean inProcess = false;

	@InjectedResource(key="CCEmbellishEdit.panelTextColor") protected Color panelTextColor;
	@InjectedResource(key="CCEmbellishEdit.labelFont") protected Font labelFont;
	
	@InjectedResource(key="controlPanel.fieldColor") protected Color panelFieldColor;
	@InjectedResource(key="controlPanel.fieldBorder") protected Color panelFieldBorder;
	
	public PaintControls() 
	{
		super();
		// Injection runs before jbInit, so the injected colors and font are already set when the
		// controls are built.
		ResourceInjector.get().inject(true, this);

		toolColor = Color.BLACK;
		toolShape = PaintComponent.Tool.CIRCLE;
		toolType = PaintComponent.ToolType.PEN;

		// A failure in jbInit goes to ErrorHandler rather than out of the constructor, so the
		// panel can be left only partly built.
		try {
			jbInit();
		} catch (Exception e) {
			ErrorHandler.handleError(e);
		}
	}
	
	protected abstract void jbInit() throws Exception;
	


	/**
	 * Copies the field's committed integer into the slider, only when they differ; JSlider clamps
	 * a value outside its range.
	 */
	private void doRotation() {
		Number val = (Number)rotationFld.getValue();
		if (rotationSlider.getValue() != val.intValue()) { 
			rotationSlider.setValue(val.intValue());
		}
	}
	private void doOpacity() {
		Number val = (Number)opacityFld.getValue();
		if (opacitySlider.getValue() != val.intValue()) { 
			opacitySlider.setValue(val.intValue());
		}
	}

	/**
	 * Shows the chooser, optionally opened on its picker panel, and returns its color when it has
	 * one, otherwise the color passed in unchanged; the object's selection is set again after the
	 * chooser is constructed.
	 */
	private Color getCustomColor(Color currColor, boolean matchingColor) { 
		
		boolean wasSelected = currObj.isSelected();
		MMColorChooser colorDlg = new MMColorChooser(Builder.mainDialog.getFrame(), Res.get("FillColorTitle"), currColor, null);
		if (wasSelected) currObj.setSelected(true);
		if (matchingColor) { 
			colorDlg.selectColorPickerPanel(colorDlg);
		}
		colorDlg.setVisible(true);
		if (colorDlg.getColor() != null) currColor = colorDlg.getColor();
		
		return currColor;
	}

	/**
	 * A null argument becomes a one-element list holding null, which the filter drops, so every
	 * control is disabled.
	 */
	@Override
	public boolean setSelectedObject(PageObject pobj) {
		List<PageObject> objList = new ArrayList<PageObject>();
		objList.add(pobj);
		return setSelectedObjects(objList);	
	}	
	
	@Override
	public boolean setSelectedObjects(List<PageObject> pobj) {
		// locked starts true, so with no current rendering every control is disabled.
		boolean locked = true;
		boolean multi = false;
		
		if (Builder.mainDialog.getCanvas().getCurrentRendering() != null) { 
			locked = Builder.mainDialog.getCanvas().getCurrentRendering().isLocked();
		}
		
		// Only paint and line objects are kept; other selected types are ignored for all the flags
		// below.
		List<PageObject> pobjs = new ArrayList<PageObject>();
		if (pobj != null) { 
			for (PageObject obj : pobj) {
				if ((obj instanceof PaintObject) || (obj instanceof LineObject)) { 
					pobjs.add(obj);
				}
			}
		}	
		if (!pobjs.isEmpty()) { 
			currObj = pobjs.get(0);
		} else
			currObj = null;
		
		boolean isPaint = (currObj != null && (currObj instanceof PaintObject)); 
		boolean isStitch = (currObj != null && (currObj.getPropertyValueBoolean("Stitching") || currObj.getPropertyValueBoolean("ZigZag")));
		// For paint objects isOK requires not editing and isOK_Edit requires editing, so the two
		// never both hold; an unlocked line object gets both true.
		boolean isOK =           ((currObj != null) && 
		                          !locked);
		
		
		if (currObj != null) {
			if (isPaint) { 
				isOK &=        !((PaintObject)currObj).isEditing();
			}
		}
		
		boolean isOK_Edit =           ((currObj != null) && 
                !locked);
		
		if (currObj != null) { 
			if (isPaint) {
				isOK_Edit &= ((PaintObject)currObj).isEditing();
			}
		}
		
		if (!pobjs.isEmpty()) {
			currObjs = pobjs;
		} else
			currObjs = null;
		
		// More than one kept object turns on multi, which disables the controls that act on a
		// single object, such as flips, rotation, line style and the edit button.
		if (!multi && pobjs.size() > 1) { 
			multi = true;
		}
		
		setStyleMenu();

		addImgBtn.setEnabled(  !locked);
		addLineBtn.setEnabled( !locked);
		
		// Color and brush controls follow isOK_Edit, so for paint objects they work only in
		// editing mode; brush-specific ones also need a paint object.
		fillColorBtn.setEnabled(isOK_Edit);
		matchColorBtn.setEnabled(isOK_Edit);
		
		blackColorBtn.setEnabled(isOK_Edit);
		whiteColorBtn.setEnabled(isOK_Edit);
		
		brushesMenu.setEnabled(isOK_Edit && isPaint);
		styleBtn.setEnabled(isOK_Edit && isPaint);
		eraserBtn.setEnabled(isOK_Edit && isPaint);
		brushBtn.setEnabled(isOK_Edit && isPaint);
		lineStyles.setEnabled(isOK && !multi);

		
		flipHorizBtn.setEnabled(isOK && !multi);
		flipVertBtn.setEnabled( isOK && !multi);
		rotateLeftBtn.setEnabled( isOK && !multi);
		rotateRightBtn.setEnabled(isOK && !multi);
		
		brushSizeSlider.setEnabled(isOK_Edit && isPaint && !multi);
		// Thickness is disabled for stitched or zigzag lines.
		lineThicknessSlider.setEnabled(isOK && !isStitch && !multi);
	
		rotationFld.setEnabled(	    isOK && !multi);
		rotationSlider.setEnabled(	isOK && !multi);
		// Opacity stays enabled with several objects selected, unlike rotation.
		opacityFld.setEnabled(	    isOK);
		opacitySlider.setEnabled(	isOK);
		
		editBtn.setEnabled(   !pobjs.isEmpty() && !locked && !multi);
		clearBtn.setEnabled(  !pobjs.isEmpty() && !locked);		
		removeObjBtn.setEnabled(  !pobjs.isEmpty() && !locked);
		
		return isOK;
	}

	@Override
	public void setEditObject(PageObject pobj) { 
		List<PageObject> objList = new ArrayList<PageObject>();
		objList.add(pobj);
		setEditObjects(objList);

	}
	
	/**
	 * First gives every paint editor in the list the remembered tool color, shape, brush size and
	 * tool, then re-runs selection, then loads the first kept object's rotation and opacity into
	 * the controls.
	 */
	@Override
	public void setEditObjects(List<PageObject> pobj) { 

		if (pobj != null) { 
			for (PageObject obj : pobj) {
				if ((obj instanceof PaintObject) && ((PaintObject)obj).getPaintEditor() != null) { 
					PaintComponent component = ((PaintObject)obj).getPaintEditor();
					if (component != null) { 

						component.setToolColor(toolColor);
						component.setToolShape(toolShape);
						component.setToolSize(brushSizeSlider.getValue());
						component.setTool(toolType);
						
					}
				}
			}
		}
		
		setSelectedObjects(pobj);
		// Nothing to load when the filter kept no objects.
		if (currObjs == null) return;
		
		inProcess = true;
	    	
		currObj = currObjs.get(0);

	    
		int val = currObj.getPropertyValueInt("rotation");
		rotationSlider.setValue(val);
		rotationFld.setValue(new Integer(val));
	
		// Opacity comes from imageopacity, or 1.0 when that property is absent; a line object
		// instead uses the alpha byte of fillColor when it is non-zero, e.g. 0x80FF0000 gives
		// 128/255 ≈ 0.502 and a slider value of 50.
		float alpha = (float)currObj.getPropertyValueDouble("imageopacity");
		
		if (currObj.getPropertyValue("imageopacity") == null) alpha = 1.0f;
		if (currObj instanceof LineObject) { 
			int color = currObj.getPropertyValueInt("fillColor");
			int trans = (color >> 24) & 255;
			if (trans > 0) alpha = (float)trans / 255;
			
		}

		 // A negative alpha shows as 100.
		 if (alpha >= 0.0) 
			opacitySlider.setValue((int)(alpha * 100.0f));
		else
			opacitySlider.setValue(100);
		opacityFld.setValue(new Integer(opacitySlider.getValue()));
		
	    inProcess = false;	
		
	}

	/**
	 * Commits the typed text and applies it to the slider; any field other than rotationFld is
	 * treated as the opacity field. On a parse error commitEdit throws, the value stays as before
	 * and the slider is left alone.
	 */
	@Override
	public void focusLost(FocusEvent pEvent)
		{
			JFormattedTextField jftf = (JFormattedTextField)pEvent.getSource();
			
			try
				{
					jftf.commitEdit();
					if ( jftf == rotationFld)
					{
						doRotation();
					}
					else
					{
						doOpacity();
					}
				}
			catch(ParseException pe)
				{
					
				}
			// Focus goes back to the main frame unless it is moving to another formatted field.
			Component oc = pEvent.getOppositeComponent();
			if ( oc != null && !(oc instanceof JFormattedTextField) )
				{
					Builder.mainDialog.getFrame().requestFocus();
				}
		}

	@Override
	public void focusGained(FocusEvent pEvent)
		{
			// Deferred to the event queue so the select-all runs after the focus change has been
			// processed.
			SwingUtilities.invokeLater( new Runnable() {
				public void run()
					{
						((JFormattedTextField)pEvent.getSource()).selectAll();
					}
			});
		}

	/**
	 * Re-reads currObj from currObjs and gets the paint editor only for a paint object, then
	 * handles the source; after every branch the project is marked dirty, the object's parent is
	 * flagged for redraw, and the canvas is rendered.
	 */
	public void actionPerformed(ActionEvent pEvent)
		{
			String action = pEvent.getActionCommand();
			Object src = pEvent.getSource();
			if ( Builder.mainDialog != null )
			{
				AppCommander cmd = Builder.mainDialog.getCommander();
				
				PaintComponent component = null;
				if (currObjs != null) { 
					currObj = currObjs.get(0);
				}
				if (currObj != null && (currObj instanceof PaintObject)) { 
					component = ((PaintObject)currObj).getPaintEditor();
				}
				
				if ( src == rotationFld )
				{
					doRotation();
				}
				else if ( src == opacityFld )
				{
					doOpacity();
				}

				else if ( src == addImgBtn )
					{
						ActionFactory.getAction(AddPaintAction.class).doAction();
					}
				else if ( src == addLineBtn )
				{
						ShapeEditDialog dlg = new ShapeEditDialog();
						dlg.setLocationRelativeTo(Builder.mainDialog.getFrame());
						dlg.setVisible(true);
						dlg.dispose();
				}
				else if ( src == fillColorBtn || src == matchColorBtn )
				{
					// The chooser starts from a line's fillColor, which new Color(int) makes
					// opaque, or from the tool color. An edited paint object only gets a new tool
					// color; a line selection changes only when the chosen RGB differs from the
					// current fill.
					Color clr = getCustomColor((currObj instanceof LineObject) ? new Color(currObj.getPropertyValueInt("fillColor")) : toolColor, (src == matchColorBtn));
					if (currObj != null && (currObj instanceof PaintObject) && ((PaintObject)currObj).isEditing()) {
						toolColor = clr;
						component.setToolColor(clr);
					} else if (currObj != null && (currObj instanceof LineObject)) { 
						if (clr == null) { 
						} else if (clr.getRGB() != (currObj.getPropertyValueInt("fillColor") | 0xff000000)) { 
							// The first object starts one Undo_ObjectsEdit and the rest are added
							// to it, so the whole change is posted as a single undo step.
							Undo_ObjectsEdit undo = null;
							for (PageObject obj : currObjs) {
								if (undo == null) { 
									undo = new Undo_ObjectsEdit(obj, Res.get("ShapeEditor.UndoEdit"));
								} else { 
									undo.addElement(obj);
								}
								int color = obj.getPropertyValueInt("fillColor");
								int newColor = clr.getRGB();
								// Each object keeps its own alpha byte and takes RGB from the
								// choice, e.g. 0x80112233 with 0xFF445566 chosen becomes
								// 0x80445566.
								obj.setPropertyValueInt("fillColor", ((color & 0xff000000)  | (newColor & 0x00ffffff)));
								obj.setPropertyValueInt("fillType", 90);
								obj.removeProperty("GradientDefinition");
								// A translucent choice sets opacity 0.1; an opaque choice resets
								// opacity to 1.0 only when the old fill was exactly 0x1affffff.
								if (clr.getTransparency() == Transparency.TRANSLUCENT) { 
									float trans = 0.1f;
									((LineObject)obj).adjustOpacity(trans);	
								} else {
									if (color == 0x1affffff) { 
										((LineObject)obj).adjustOpacity(1.0f);
									}
								}
							} 

								if (undo != null) {
									Builder.mainDialog.getUndo().postEdit(undo);
								}
								// Refreshes the shape edit panel so it shows the new fill.
								Builder.mainDialog.getAlbumEditPanel().getCCShapeEdit().setEditObjects(currObjs);
							} 
						}
				} 
				else if ( src == blackColorBtn )
				{
					if (currObj != null && (currObj instanceof PaintObject) && ((PaintObject)currObj).isEditing()) {

						toolColor = Color.BLACK;
						component.setToolColor(Color.BLACK);
					}
				}
				else if ( src == whiteColorBtn )
				{
					if (currObj != null && (currObj instanceof PaintObject) && ((PaintObject)currObj).isEditing()) {

						toolColor = Color.WHITE;
						component.setToolColor(Color.WHITE);
					}
				}
				else if ( src == brushesMenu )
				{
					// Menu indices 0 to 4 map to circle, half circle, square, star and line; any
					// other index leaves the shape unchanged.
					int ndx = brushesMenu.getSelectedIndex();
					switch (ndx) { 
					case 0 : 
						toolShape = PaintComponent.Tool.CIRCLE;
						component.setToolShape(toolShape);
						break;
					case 1: 
						toolShape = PaintComponent.Tool.HALFCIRCLE;
						component.setToolShape(toolShape);
						break;
					case 2: 
						toolShape = PaintComponent.Tool.SQUARE;
						component.setToolShape(toolShape);
						break;
					case 3: 
						toolShape = PaintComponent.Tool.STAR;
						component.setToolShape(toolShape);
						break;
					case 4: 
						toolShape = PaintComponent.Tool.LINE;
						component.setToolShape(toolShape);
						break;
					} 
				}
				else if ( src == styleBtn )
				{		
		            // Bounds are in the parent's coordinates, so the popup is shown in the parent
		            // just below the button's bottom edge.
		            Rectangle r = styleBtn.getBounds();
		            popupMenu.show(styleBtn.getParent(), r.x, r.y + r.height - 1);	
				}
				else if ( src == brushBtn )
				{
					toolType = PaintComponent.ToolType.PEN;
					component.setTool(toolType);
				}
				else if ( src == eraserBtn )
				{
					toolType = PaintComponent.ToolType.ERASER;
					component.setTool(toolType);
				}
				else if ( src == lineStyles )
				{
					setLineStyle();
				}

				else if ( src == editBtn )
					{
					if (currObj instanceof PaintObject) { 
						// Re-running selection recomputes the enable flags that depend on the
						// editing state.
						cmd.doEditPaintObject((PaintObject)currObj);
						setSelectedObject(currObj);
					} else { 
						cmd.doEditObjectRectAndStuff(currObj);
					}
				}
				else if ( src == clearBtn )
					{
						// During editing only the editor's canvas is cleared; otherwise removing
						// fileName is undoable and restores the init flag on undo.
						if (currObj instanceof PaintObject) { 
							if (((PaintObject)currObj).isEditing()) { 
								((PaintObject)currObj).getPaintEditor().clear();
							} else {
									Undo_PropertyEdit undo = new Undo_PropertyEdit(currObj,"Clear Paint",
																			"fileName", currObj.getPropertyValue("fileName"));
								undo.setInitFlagOnUndo(true);
								Builder.mainDialog.getUndo().postEdit(undo);
								currObj.removeProperty("fileName");
								currObj.setInitFlag(false);
								Builder.mainDialog.setProjectDirty();
								currObj.getParentComponent().redraw = true;
								Builder.mainDialog.getCanvas().render();
							}	
						} else { 
							// The modify edit is posted before the changes below: rotation,
							// shadow, flips and stitching are removed, the fill is set to opaque
							// black with no outline, and the path becomes a straight 300-unit
							// horizontal segment from the origin.
							Undo_ModifyEdit mod = new Undo_ModifyEdit(currObj);
							Builder.mainDialog.getUndo().postEdit(mod);

								currObj.setRotation(0);
							currObj.removeProperty("shadow");
							currObj.removeProperty("rotation");
							currObj.removeProperty("mirror");
							currObj.removeProperty("flip");
							currObj.setPropertyValueInt("fillColor", 0xff000000);
							currObj.setPropertyValueInt("outlineThickness", 0);
							currObj.removeProperty("Stitching");
							currObj.removeProperty("StitchLength");
							currObj.removeProperty("ZigZag");
							currObj.removeProperty("ZigZagWidth");
							String line = " M 0.0 0.0 L 300.0 0.0";
							currObj.setPropertyValue("svgPathData", line);

						}
						
						
					}
				else if ( src == removeObjBtn )
				{
					cmd.deleteSelectedObject();
				}
				else if ( action.equals(flipHorizBtn.getActionCommand()) )
					{
						Undo_PropertyEdit undo = new Undo_PropertyEdit(currObj,"Horizontal Flip", "mirror", Boolean.valueOf(currObj.getPropertyValueBoolean("mirror")) );
						Builder.mainDialog.getUndo().postEdit(undo);
						
						currObj.setPropertyValueBoolean("mirror", !(currObj.getPropertyValueBoolean("mirror")) );
					}
				else if ( action.equals(flipVertBtn.getActionCommand()) )
					{
						Undo_PropertyEdit undo = new Undo_PropertyEdit(currObj,"Vertical Flip", "flip", Boolean.valueOf(currObj.getPropertyValueBoolean("flip")) );
						Builder.mainDialog.getUndo().postEdit(undo);
						currObj.setPropertyValueBoolean("flip", !(currObj.getPropertyValueBoolean("flip")) );
					}
				else if ( src == rotateLeftBtn )
				{
					// Steps 90 degrees from the slider value and wraps below -180, e.g. -150
					// becomes -240 and then 120; the old value goes to Undo_Rotation, and
					// setEditObject reloads the sliders.
					int rotation = rotationSlider.getValue();
					Builder.mainDialog.getUndo().postEdit(new Undo_Rotation(currObj,rotation));
					rotation = rotation - 90;
					if (rotation < -180) { 
						rotation = 360 + rotation;
					}
					currObj.setRotation(rotation);
					setEditObject(currObj);
				}
				else if ( src == rotateRightBtn )
				{
					int rotation = rotationSlider.getValue();
					Builder.mainDialog.getUndo().postEdit(new Undo_Rotation(currObj,rotation));
					// Wraps above 180, e.g. 150 becomes 240 and then -120.
					rotation = rotation + 90;
					if (rotation > 180) { 
						rotation = -360 + rotation;
					}
					currObj.setRotation(rotation);					
					setEditObject(currObj);
				}
				Builder.mainDialog.setProjectDirty();
				if (currObj != null) { 
					currObj.getParentComponent().redraw = true;
				}
				Builder.mainDialog.getCanvas().render();
			}
		}
	/**
	 * Changing page clears the selection, which disables every control.
	 */
	public void setCurrentPage(ProjectComponent pc) {
		setSelectedObject(null);
		}
	
	/**
	 * Empty here, so called from setSelectedObjects it has an effect only when a subclass
	 * overrides it.
	 */
	public void setStyleMenu() { 
		
	}
	
	/**
	 * Index 0 removes all stitch and zigzag properties, 1 and 2 set stitching with lengths 10 and
	 * 16, and 3 and 4 set zigzag with widths 5 and 11. currObj must be a LineObject because of the
	 * cast when the shadow is reset.
	 */
	private void setLineStyle() { 
		int style = this.lineStyles.getSelectedIndex();
			switch (style) { 
			case 0: 
				currObj.removeProperty("Stitching");
				currObj.removeProperty("ZigZag");
				currObj.removeProperty("StitchLength");
				currObj.removeProperty("ZigZagWidth");
			break;
		case 1:
			currObj.setPropertyValueBoolean("Stitching", true);
			currObj.setPropertyValueBoolean("ZigZag", false);
			currObj.setPropertyValueInt("StitchLength", 10);
			
			break;
		case 2:
			currObj.setPropertyValueBoolean("Stitching", true);
			currObj.setPropertyValueBoolean("ZigZag", false);
			currObj.setPropertyValueInt("StitchLength", 16);
			break;
		case 3:
			currObj.setPropertyValueBoolean("Stitching", false);
			currObj.setPropertyValueBoolean("ZigZag", true);
			currObj.setPropertyValueInt("ZigZagWidth", 5);

			break;
		case 4:
			currObj.setPropertyValueBoolean("Stitching", false);
			currObj.setPropertyValueBoolean("ZigZag", true);
			currObj.setPropertyValueInt("ZigZagWidth", 11);
			
			break;
			}
			((LineObject)currObj).resetShadow();
			
	}
	
	/**
	 * Listeners are detached while values are set, because setSelectedIndex fires an action event
	 * that would reach actionPerformed and rewrite the line's style properties; they are
	 * reattached afterwards.
	 */
	protected void setLineControls() { 
		lineStyles.removeActionListener(this);
		ChangeListener[] listeners = lineThicknessSlider.getChangeListeners();
		for (ChangeListener listener : listeners) { 
			lineThicknessSlider.removeChangeListener(listener);
		}
		int thickness = currObj.getPropertyValueInt("outlineThickness");
		// A thickness of 0 shows as 1.
		lineThicknessSlider.setValue((thickness == 0) ? 1 : thickness);
		 
		// Maps properties back to the setLineStyle indices: stitch length 16 gives 2 and any other
		// length 1; zigzag width 11 gives 4 and any other width 3.
		if (currObj.getPropertyValueBoolean("Stitching")) { 
			if (currObj.getPropertyValueInt("StitchLength") == 16) { 
				lineStyles.setSelectedIndex(2);
			} else
				lineStyles.setSelectedIndex(1);
		} else if (currObj.getPropertyValueBoolean("ZigZag")) { 
			if (currObj.getPropertyValueInt("ZigZagWidth") == 11) { 
				lineStyles.setSelectedIndex(4);
			} else
				lineStyles.setSelectedIndex(3);
		} else
			lineStyles.setSelectedIndex(0);
		
		lineStyles.addActionListener(this);
		for (ChangeListener listener : listeners) { 
			lineThicknessSlider.addChangeListener(listener);
		}
	}		

	
	/**
	 * Matches the exact shape names; an unknown name, or no paint editor, leaves both the editor
	 * and the remembered toolShape unchanged.
	 */
	protected void  handleToolShape(String shape) {

		PaintComponent component = null;
		if (currObjs != null) { 
			currObj = currObjs.get(0);
		}
		if (currObj != null && (currObj instanceof PaintObject)) { 
			component = ((PaintObject)currObj).getPaintEditor();
		}
		if (component != null) { 
			if (shape.contentEquals("Circle")) {
				toolShape = PaintComponent.Tool.CIRCLE;
				component.setToolShape(toolShape);
			} else if (shape.contentEquals("Half Circle")) { 
				toolShape = PaintComponent.Tool.HALFCIRCLE;
				component.setToolShape(toolShape);
			} else if (shape.contentEquals("Square")) { 
				toolShape = PaintComponent.Tool.SQUARE;
				component.setToolShape(toolShape);
			} else if (shape.contentEquals("Star")) { 
				toolShape = PaintComponent.Tool.STAR;
				component.setToolShape(toolShape);
			} else if (shape.contentEquals("Line")) { 
				toolShape = PaintComponent.Tool.LINE;
				component.setToolShape(toolShape);
			}
		}

	}
	
}
