/*
 * Lets the user choose an image and either makes it the current page's background or places it on
 * the page as a photo or as a shape fill. doAction opens BackgroundsDialog and passes the choice
 * to setBackground, which can also be called directly with a drop point. On the background path,
 * the image is reused from, or copied into, the project object folder. The earlier property values
 * go into undo edits, the BackgroundObject properties are rewritten, and the canvas is
 * re-rendered. On the photo path, the image goes to a shape popup or to AddImageAction. Both paths
 * end by firing BACKGROUND_CHANGED with the image's folder.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.BackgroundsDialog;
import com.gallarel.event.ProjectEvent;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.framework.ShapeEditor;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.undo.Undo_AddEdit;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

@SuppressWarnings("serial")
public class BackgroundAction extends ApplicationAction {

	@InjectedResource(key = "TB_backgrounds")
	private  ImageIcon largeIcon;

	@InjectedResource(key = "TB_backgroundsPressed")
	private  ImageIcon largeIconPressed;

	@InjectedResource(key = "TB_backgroundsRollover")
	private  ImageIcon largeIconRollover;

	@InjectedResource(key = "CP_backgrounds")
	private  ImageIcon extraLargeIcon;	

	@InjectedResource(key = "CP_backgroundsPressed")
	private  ImageIcon extraLargeIconPressed;	

	@InjectedResource(key = "CP_backgroundsRollover")
	private  ImageIcon extraLargeIconRollover;	

	@InjectedResource(key = "MB_backgrounds")
	private  ImageIcon smallIcon;

	public BackgroundAction()
	{
		this(Res.get("Item_Background"));
	}

	public BackgroundAction(String pName)
	{
		super(pName);
		// Must run before the putValue calls below, because the icon fields stay null until the
		// "images" injector fills them.
		injectResources();
		putValue(Action.SHORT_DESCRIPTION, Res.get("TT_backgrounds"));
		putValue(Action.LARGE_ICON_KEY, largeIcon);
		putValue("PressedIconKey", largeIconPressed);
		putValue("RolloverIconKey", largeIconRollover);
		// Buttons bound to this action send this value as their action command, and doAction
		// passes that command on to BackgroundsDialog.
		putValue(Action.ACTION_COMMAND_KEY, Res.get("Dir_Paper")); 
		putValue(Action.SMALL_ICON, smallIcon);
		putValue("ExtraLargeIconKey", extraLargeIcon);
		putValue("ExtraLargeIconKeyPressed", extraLargeIconPressed);
		putValue("ExtraLargeIconKeyRollover", extraLargeIconRollover);
	}

	private void injectResources() {
		ResourceInjector injector = ResourceInjector.get("images");
		injector.inject(true, this);
	}	

	public int doAction() {

		BackgroundsDialog chooser = 
				new BackgroundsDialog(Builder.mainDialog.getFrame(), Res.get("Dir_Paper"), event.getActionCommand());

		chooser.setVisible(true);

		// Reads the dialog's result after setVisible returns. The point is null here, so any
		// placement falls back to the canvas centre.
		if (chooser.succeeded() || chooser.addAsPhoto())
		{
			setBackground(chooser.getSelectedBackground(), chooser.addAsPhoto(), null);
		}
		
		chooser.dispose();

		// Always returns 0, whatever the user chose.
		return 0;

	} 
	
	/**
	 * Set the image file as page background or add as photo.
	 * 
	 * @param fileName
	 * @param addAsPhoto
	 * @param pt
	 */
	public void setBackground(String fileName, boolean addAsPhoto, Point pt)
	{
		String fName;
		ProjectComponent page = Builder.mainDialog.getCanvas().getCurrentRendering();
		
		// A locked page makes the call a no-op; this happens before the wait cursor is set, so
		// there is no cursor to restore.
		if (page.isLocked())
			return;

		Builder.mainDialog.getCanvas().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		if (! addAsPhoto)
		{
    		boolean isNew = false;
    		 
    		// A page without a background gets a new BackgroundObject, and isNew decides which
    		// kind of undo edit is recorded.
    		BackgroundObject obj = page.getBackgroundObject();
    		if (obj == null)
    		{
    			obj  = new BackgroundObject(page);
    			isNew = true;
    		}
    		
    		Undo_PropertyEdit undo = null;
    		
    		if (isNew)
    		{
    			// For a new object, only this add edit is posted; undo stays null, so no property
    			// edit follows.
    			page.addPageObject(obj);
	    		Builder.mainDialog.getUndo().postEdit(new Undo_AddEdit(page, obj));
    		}
    
    		Dimension imageSize = null;
    		
    		try {
    			// Size lookup failures are ignored. A null size turns off tiling and clears the crop below.
    			imageSize = ImageToolKit.getImageSize(fileName);
    		} catch (Exception e) {}
    		
    		File origFile = new File(fileName);
    
    		Project project = ProjectUtils.getCurrentProject(obj.getParentComponent());
    		// Destination for a fresh copy: a generated name in the project object folder that
    		// keeps the source file's extension.
    		File localFile = new File(FileUtils.generateFilename(project.projUtils.getProjectObjectFolder(), FileUtils.getExtension(fileName)));
    		
            fName = null;
            // Read before the reuse branch can overwrite hiresFileName, so the undo edit keeps the
            // old value.
            String hrName = obj.getPropertyValue("hiresFileName");

            String hash = ProjectUtils.getUsedBackground(fileName);
            logger.debug("For: "+fileName+", re-use bkgnd: "+hash);
            boolean doCopy = true;
            if (hash != null)
            {
            	// The stored record is split into the local file name (first element) and the
            	// hi-res file name (second). It is reused only if that local file still exists and
            	// both parts are present; otherwise the stale record is dropped and the image is
            	// copied again.
            	String[] hashes = Utility.toArray(hash);
            	File file = new File(project.projUtils.getProjectObjectFolder(), hashes[0]);
            	if (!file.exists() || hashes.length <= 1)
                	ProjectUtils.removeUsedBackground(fileName);
            	else
            	{
            		doCopy = false;
            		fName  = hashes[0];
            		obj.setPropertyValue("hiresFileName", hashes[1]);
            	}
            }
            
            if (doCopy)
            {
        		try {
        			//copy image to album project
        			fName = ImageToolKit.copyImage(origFile.getAbsolutePath(), localFile.getAbsolutePath());                
        			// Records the copy so that choosing the same source file again reuses it
        			// instead of copying it once more.
        			ProjectUtils.putUsedBackground(fileName, fName, "");
        			obj.copyHiresFile(origFile);
        			
        		} catch (Exception t) {
        			// After a failure, fName stays null, so the property changes below are
        			// skipped.
        			ErrorHandler.handleError(t, "There was an error while trying to change the background.");
        		}
            }
    
            if (fName != null)
    		{
    			if (!isNew)
    			{
    				// Save for undo operation
    				int type = obj.getPropertyValueInt("type");
            		if (type == 1)
            		{
        				undo = new Undo_PropertyEdit(obj, Res.get("BkgndSettingTxt"), "type", type);
        				undo.addElement("fillColor", obj.getPropertyValueInt("fillColor"));
            		}
            		else if (type == 4)
            		{
        				undo = new Undo_PropertyEdit(obj, Res.get("BkgndSettingTxt"), "type", type);
        				undo.addElement("GradientDefinition", obj.getPropertyValue("GradientDefinition"));
            		}
            		else
            		{
	    				String f = obj.getPropertyValue("fileName");
	    				undo = new Undo_PropertyEdit(obj, Res.get("BkgndSettingTxt"), "fileName", f);
	    				undo.addElement("hiresFileName", hrName);
            		}
    				float opacity = 1F;
    				// When the property is absent, 1 is recorded as the earlier opacity.
    				if (obj.getPropertyValue("imageopacity") != null)
    					opacity = (float) obj.getPropertyValueDouble("imageopacity");
					undo.addElement("imageopacity", opacity);
    			}
    
    			// Resets the opacity control to match the removal of imageopacity below.
    			Builder.mainDialog.getAlbumEditPanel().getCCBackground().setOpacity(100);
    			
    			obj.removeProperty("fillColor");
    			obj.removeProperty("GradientDefinition");
    			obj.removeProperty("imageopacity");
    			obj.removeProperty("tileBackground");
    			// Type 2 marks an image background, unlike types 1 and 4, which
    			// BackgroundColorAction uses for color and gradient.
    			obj.setPropertyValueInt("type", 2);
    			obj.setPropertyValue("fileName", fName);
    			obj.setPropertyValue("originalFile", fileName);
    
    			// Tiling needs only one side under 2000. For example, 1800x2500 tiles, while
    			// 2400x2400 does not.
    			if (FeatureMap.getInstance().get("AllowBackgroundTiling") &&
	    				imageSize != null && 
	    				(imageSize.height < 2000 || imageSize.width < 2000))
    			{
    				obj.setPropertyValueBoolean("tileBackground", true);
    			}
    
    			if (FeatureMap.getInstance().get("CropBackgroundOnAdd"))
    			{
    				float scale = ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS);
    				// dW and dH are how far the image exceeds the maximum print size, in canvas
    				// units. For example, a scale of 0.5, a width of 3000 and a print width of
    				// 2400 give dW = 300.
    				float dW = (imageSize == null) ? 0f : scale * (float)(imageSize.width  - ProjectDefines.getMaxPrintSize().width );
    				float dH = (imageSize == null) ? 0f : scale * (float)(imageSize.height - ProjectDefines.getMaxPrintSize().height);
    
    				if (undo != null)
    				{
    					int value;
    					value = obj.getPropertyValueInt("sX");
    					// The earlier crop values are saved before they are overwritten.
    					undo.addElement("sX", value);
    					value = obj.getPropertyValueInt("sY");
    					undo.addElement("sY", value);
    					value = obj.getPropertyValueInt("sW");
    					undo.addElement("sW", value);
    					value = obj.getPropertyValueInt("sH");
    					undo.addElement("sH", value);
    				}
    
    				if (dW > 0f && dH > 0f)
    				{
    					// Centres the crop on the excess: dW = 300 gives sX = -150 and sW = 300.
    					// If either side does not exceed the print size, or the size is unknown,
    					// the crop properties are removed instead.
    					obj.setPropertyValueInt("sX", -Math.round(dW/2));
    					obj.setPropertyValueInt("sY", -Math.round(dH/2));
    					obj.setPropertyValueInt("sW",  Math.round(dW));
    					obj.setPropertyValueInt("sH",  Math.round(dH));
    				}
    				else
    				{
    					obj.removeProperty("sX");
    					obj.removeProperty("sY");
    					obj.removeProperty("sW");
    					obj.removeProperty("sH");
    					
    				}
    			}
    
    			// Only set for a background that already existed; a new one is covered by the add
    			// edit.
    			if (undo != null)
    			{
    				Builder.mainDialog.getUndo().postEdit(undo);	
    			}
    	
    			obj.setInitFlag(false);
    			
    			// Marks the page for redrawing before setCurrentPage and render run.
    			if (page instanceof Page) ((Page)page).redraw = true;

    			Builder.mainDialog.getAlbumEditPanel().getCCBackground().setCurrentPage(page);

    			Builder.mainDialog.setProjectDirty();
    			Builder.mainDialog.getCanvas().render();

    			((AppFrame)Builder.mainDialog).fireProjectEvent(ProjectEvent.EVENT.BACKGROUND_CHANGED, origFile.getParentFile().getAbsolutePath(), null);
    		}
		}
		else
		{
			if (FeatureMap.getInstance().get("AddBkgndAsShape"))
			{
				// The popup does not hold this method back, so the event and the cursor reset
				// below run before the user picks a shape.
				showShapeFillOption(fileName, pt);
			}
			else
			{
			
				// Add a 3x3 inch image, centered on the given point or on the page
				float scale = (ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS));
				// 3 inches at 300 units per inch, scaled to canvas units. For example, a scale of
				// 0.5 gives d = 450.
				int d = Math.round(scale * 3f * 300f);

				AddImageAction imageAction = (AddImageAction) ActionFactory.getAction(AddImageAction.class);

				Dimension dim = new Dimension(d, d);

				// The square is centred on the point, or on the canvas when no point is given.
				int x = (pt != null) ? pt.x - dim.width/2 : (ProjectDefines.CanvasWidth - d ) / 2;
				int y = (pt != null) ? pt.y - dim.height/2: (ProjectDefines.CanvasHeight - d ) / 2;
				Rectangle size = new Rectangle(x, y, d, d);

				Dimension imageSize = null;

				try {
					imageSize = ImageToolKit.getImageSize(fileName);
				} catch (Exception e) {}

				if (FeatureMap.getInstance().get("CropBackgroundOnAdd"))
				{
					if (imageSize != null)
					{
						// Equals 810000 / width, centred in a 900 square. A width of 3000 gives
						// cropSize 270 at origin (315, 315). When cropping is on and the size is
						// unknown, no image is added.
						int cropSize = (int)Math.round(900.0/(imageSize.getWidth()/300) * 3f);
						Rectangle crop = new Rectangle((900 - cropSize)/2, (900 - cropSize)/2, cropSize, cropSize);
						imageAction.addImageObject(size, fileName, crop);
					}
				}
				else
				{
					imageAction.addImageObject(size, fileName);
				}
			}
			
			File origFile = new File(fileName);
			((AppFrame)Builder.mainDialog).fireProjectEvent(ProjectEvent.EVENT.BACKGROUND_CHANGED, origFile.getParentFile().getAbsolutePath(), null);
		}

		// Restores the cursor that was set to WAIT at the start.
		Builder.mainDialog.getCanvas().setCursor(Cursor.getDefaultCursor());
	
	}

	/**
	 * Popup menu for choosing a basic shape to fill with the image.
	 * 
	 * @param fileName
	 * @param pt
	 */
	private void showShapeFillOption(final String fileName, final Point pt) {

		// Builds a popup of basic shapes. Picking one creates that shape by its action command,
		// centres it on the point or the canvas, fills it with the image and re-renders the
		// shape's page.
		final AddShapeAction shapeAction = (AddShapeAction) ActionFactory.getAction(AddShapeAction.class);

		JPopupMenu popupMenu = new JPopupMenu();

		ActionListener listener = new ActionListener() { public void actionPerformed(ActionEvent event) 
		{
			// A null result means no shape was created, and the image is not applied.
			PageObject obj = shapeAction.doNewShape(new String[] { event.getActionCommand() });
			
			if (obj != null)
			{
				// Adjust location of shape on cursor point
				Rectangle r = obj.getBoundary();
				r.x = (pt != null) ? pt.x - r.width/2 : (ProjectDefines.CanvasWidth - r.width ) / 2;
				r.y = (pt != null) ? pt.y - r.height/2: (ProjectDefines.CanvasHeight - r.height) / 2;
				obj.setObjectRect(r);
				ShapeEditor.INSTANCE.fillShapeFile(fileName);
				Builder.mainDialog.getCanvas().render(obj.getParentComponent());
			}
		}};

		shapeAction.addPopupMenuShapes(popupMenu, listener);

		// Without a point, show the menu in the middle of the canvas
		int px = (pt != null) ? pt.x : Builder.mainDialog.getCanvas().getWidth() / 2;
		int py = (pt != null) ? pt.y : Builder.mainDialog.getCanvas().getHeight() / 2;
		popupMenu.show(Builder.mainDialog.getCanvas(), px, py);

	}
	


}
