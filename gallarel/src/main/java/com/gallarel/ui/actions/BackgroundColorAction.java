/*
 * Sets the current page background to a solid color or a gradient. Buttons whose command is
 * BlackBackground or WhiteBackground apply that color directly. With no command, doAction opens a
 * color chooser, seeded from the current background through the shared seed and seedGradient
 * fields that createColorChooser reads. setBackgroundColor posts one undo edit, clears the image
 * properties and writes type 1 (color) or type 4 (gradient) before re-rendering.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.MMColorChooser;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ui.ccControls.BackgroundEditInterface;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.Page;
import com.gallarel.model.ProjectComponent;
import com.gallarel.ui.undo.Undo_AddEdit;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Paint;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.undo.AbstractUndoableEdit;

import org.apache.batik.ext.awt.MultipleGradientPaint;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

@SuppressWarnings("serial")
public class BackgroundColorAction extends ApplicationAction
{
	
	/**
	 * Value keys under which the constructor stores the black and white button icons.
	 */
	public static final String BLACK_ICON_KEY = "blackIconKey";
	public static final String BLACK_ICON_KEY_PRESSED = "blackIconKeyPressed";
	public static final String BLACK_ICON_KEY_ROLLOVER = "blackIconKeyRollover";
	public static final String WHITE_ICON_KEY = "whiteIconKey";
	public static final String WHITE_ICON_KEY_PRESSED = "whiteIconKeyPressed";
	public static final String WHITE_ICON_KEY_ROLLOVER = "whiteIconKeyRollover";

	/**
	 * Commands compared in doAction; any other non-null command does nothing.
	 */
	public static final String COMMAND_BLACK = "BlackBackground";
	public static final String COMMAND_WHITE = "WhiteBackground";

	@InjectedResource(key = "MB_backgroundColor")
	private  ImageIcon smallIcon;

	@InjectedResource(key = "CP_color")
	private  ImageIcon largeIcon;

	@InjectedResource(key = "CP_colorPressed")
	private  ImageIcon largeIconPressed;

	@InjectedResource(key = "CP_colorRollover")
	private  ImageIcon largeIconRollover;

	@InjectedResource(key = "CP_backgroundBlack")
	private  ImageIcon blackIcon;	

	@InjectedResource(key = "CP_backgroundBlackPressed")
	private  ImageIcon blackIconPressed;	

	@InjectedResource(key = "CP_backgroundBlackRollover")
	private  ImageIcon blackIconRollover;	

	@InjectedResource(key = "CP_backgroundWhite")
	private  ImageIcon whiteIcon;	

	@InjectedResource(key = "CP_backgroundWhitePressed")
	private  ImageIcon whiteIconPressed;	

	@InjectedResource(key = "CP_backgroundWhiteRollover")
	private  ImageIcon whiteIconRollover;

	/** The default color used by the color dialogs, may be updated using action */
	protected int seed = 0xFFFFFF;

	/** The default gradient used by the color dialog, optional */
	protected String seedGradient;

	/**
	 * createColorChooser dereferences this, so it must be assigned first, as doAction does.
	 */
	protected MainDialog app;

	public BackgroundColorAction()
	{
		this(Res.get("Item_BackgroundColor"));
	}

	public BackgroundColorAction(String pName)
	{
		super(pName);
		injectResources();
		putValue(Action.SMALL_ICON, smallIcon);
		putValue(Action.LARGE_ICON_KEY, largeIcon);
		putValue("PressedIconKey", largeIconPressed);
		putValue("RolloverIconKey", largeIconRollover);
		putValue(BLACK_ICON_KEY, blackIcon);	
		putValue(BLACK_ICON_KEY_PRESSED, blackIconPressed);	
		putValue(BLACK_ICON_KEY_ROLLOVER, blackIconRollover);
		putValue(WHITE_ICON_KEY, whiteIcon);	
		putValue(WHITE_ICON_KEY_PRESSED, whiteIconPressed);	
		putValue(WHITE_ICON_KEY_ROLLOVER, whiteIconRollover);
	}

	private void injectResources() {
		ResourceInjector injector = ResourceInjector.get("images");
		injector.inject(true, this);
	}	

	@Override
	public int doAction() 
	{
		// The event source is assumed to be a button, and its action command selects the path.
		AbstractButton button = (AbstractButton) event.getSource();
		String action = button.getActionCommand();

		if (action == null)
		{
    		ProjectComponent page = Builder.mainDialog.getCanvas().getCurrentRendering();
    		BackgroundObject obj = page.getBackgroundObject();
    		if (obj != null)
    		{
	    		// If both properties exist, the gradient wins because it is checked second. seed
	    		// is not read here; it keeps the default or the value from the last
	    		// setBackgroundColor.
	    		if (obj.getPropertyValue("fillColor") != null)
	    		{
	    			seedGradient = null;
	    		}
	    		if (obj.getPropertyValue("GradientDefinition") != null)
	    		{
	    			seedGradient = obj.getPropertyValue("GradientDefinition");
	    		}
    		}
    
    		app = Builder.mainDialog;
    		
    		MMColorChooser dialog = createColorChooser();
    
    		if (seedGradient != null)
    		{
    			// Opens the chooser on its gradient panel when the current background is a
    			// gradient.
    			dialog.selectGradientPanel();
    		}
    		
    		dialog.setVisible(true);
    		
    		Paint chosenColor = dialog.getPaint();
    		
    		// A null paint leaves the background unchanged.
    		if (chosenColor != null)
        		setBackgroundColor(chosenColor);
    
		}
		else
		{
			if (action.equals(COMMAND_BLACK))
			{
				setBackgroundColor(Color.BLACK);
			}
			else if (action.equals(COMMAND_WHITE))
			{
				setBackgroundColor(Color.WHITE);
			}
		}
		return 0;
	}

	private void setBackgroundColor(Paint chosenColor) {

		boolean isNew = false;
		 
		ProjectComponent page = Builder.mainDialog.getCanvas().getCurrentRendering();

		BackgroundObject obj = page.getBackgroundObject();
		if (obj == null)
		{
			obj  = new BackgroundObject(page);
			isNew = true;
		}

		AbstractUndoableEdit undo = null;

		if (isNew)
		{
			page.addPageObject(obj);
    		// For a new object, the add edit is the only undo. Since each branch sets undo, the
    		// postEdit below always gets an edit.
    		undo =  new Undo_AddEdit(page, obj);
		}
		else
		{
			// Save current value for undo
			if (obj.getPropertyValue("fillColor") != null)
			{
				// The current fill color, or for a gradient its first stop color, becomes both the
				// undo value and the chooser's next seed.
				seed = obj.getPropertyValueInt("fillColor");
				seedGradient = null;
			}
			
			if (obj.getPropertyValue("GradientDefinition") != null)
			{
				seedGradient = obj.getPropertyValue("GradientDefinition");
				seed = Utility.stringToGradient(obj.getPropertyValue("GradientDefinition")).getColors()[0].getRGB();
			}

    		// The current type goes into the edit as well, so undo can switch back between color,
    		// gradient and image.
    		int type = obj.getPropertyValueInt("type");
    		if (type == 1)
    		{
    			undo =  new Undo_PropertyEdit(obj, Res.get("BkgndSettingTxt"), "fillColor", seed);
    			((Undo_PropertyEdit)undo).addElement("type", type);
    		}
    		else if (type == 4)
    		{
    			undo =  new Undo_PropertyEdit(obj, Res.get("BkgndSettingTxt"), "GradientDefinition", seedGradient);
    			((Undo_PropertyEdit)undo).addElement("type", type);
    		}
    		else
    		{
				String f = obj.getPropertyValue("fileName");
    			undo =  new Undo_PropertyEdit(obj, Res.get("BkgndSettingTxt"), "fileName", f);
    			((Undo_PropertyEdit)undo).addElement("type", type);
    			// The other image properties are removed below, so they are saved with the file name.
    			for (String name : new String[] {"originalFile", "imageopacity", "tileBackground", "hiresFileName"})
    				((Undo_PropertyEdit)undo).addElement(name, obj.getPropertyValue(name));
    		}

		}
		
		Builder.mainDialog.getUndo().postEdit(undo);
		
		BackgroundEditInterface ccBackground = Builder.mainDialog.getAlbumEditPanel().getCCBackground();
    	ccBackground.setOpacity(100);
    	
    	// Image properties are cleared whichever kind of paint was chosen.
    	obj.removeProperty("fileName");
    	obj.removeProperty("originalFile");
    	obj.removeProperty("imageopacity");
    	obj.removeProperty("tileBackground");
    	obj.removeProperty("hiresFileName");
    	
		// A Color is stored as an RGB int with type 1, a MultipleGradientPaint as a serialized
		// string with type 4; any other Paint leaves type and fill as they were.
		if (chosenColor instanceof Color)
		{
			obj.removeProperty("GradientDefinition");
			obj.setPropertyValueInt("type", 1);
			obj.setPropertyValueInt("fillColor", ((Color)chosenColor).getRGB());
		}
		else if (chosenColor instanceof MultipleGradientPaint)
		{
			obj.removeProperty("fillColor");
			obj.setPropertyValueInt("type", 4);
			obj.setPropertyValue("GradientDefinition", Utility.gradientToString((MultipleGradientPaint)chosenColor));
		}

		if (page instanceof Page) ((Page)page).redraw = true;
		
		Builder.mainDialog.getAlbumEditPanel().getCCBackground().setCurrentPage(page);
		Builder.mainDialog.setProjectDirty();
		Builder.mainDialog.getCanvas().render();
	}

	protected MMColorChooser createColorChooser() 
	{
		MultipleGradientPaint mgp = null;
		if (seedGradient != null)
		{
			mgp = Utility.stringToGradient(seedGradient);
		}

		// The chooser starts on the seed color and, when seedGradient is set, the parsed gradient.
		return app.getDialogManager().getColorChooserDialog(app.getFrame(), Res.get("FillColorTitle"), new Color(seed), mgp, null, true);
	}

}
