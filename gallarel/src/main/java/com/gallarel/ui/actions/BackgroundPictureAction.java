/*
 * Lets the user choose a photo and makes it the current page's image background. doAction finds or
 * creates the page's background object, asks AddImageAction for a file, copies it into the
 * project's object folder and then rewrites the background properties. When the object already
 * existed, its previous style is saved as one undo edit first. A new object is attached and posted
 * as an add edit only after a file is chosen. The panel control, page redraw flag, dirty flag and
 * canvas are updated last.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.ccControls.BackgroundEditInterface;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.undo.Undo_AddEdit;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;

import java.io.File;

@SuppressWarnings("serial")
public class BackgroundPictureAction extends ApplicationAction {

	public BackgroundPictureAction()
	{
		this(Res.get("Item_BackgroundPicture"));
	}

	public BackgroundPictureAction(String pName)
	{
		super(pName);
	}

	public int doAction() {

		String fileName = null;
		boolean isNew = false;

		ProjectComponent page = Builder.mainDialog.getCanvas().getCurrentRendering();
		// The new object is attached to the page only after a file is chosen, so cancelling leaves
		// the page untouched.
		BackgroundObject obj = page.getBackgroundObject();
		if (obj == null)
		{
			obj  = new BackgroundObject(page);
			isNew = true;
		}

		AddImageAction addImage = (AddImageAction) ActionFactory.getAction(AddImageAction.class);

		File origFile = addImage.choosePhoto();
		if (origFile != null)
		{
			// Stays null for a new object, whose only undo step is the add edit posted just below.
			Undo_PropertyEdit undo = null;
			
			if (isNew)
			{
				page.addPageObject(obj);
	    		Builder.mainDialog.getUndo().postEdit(new Undo_AddEdit(page, obj));
			}

			fileName = origFile.getAbsolutePath();
			
			logger.debug("Filename: "+fileName);

			File localFile  = null;
			
			Project project = ProjectUtils.getCurrentProject(obj.getParentComponent());
			// The target name is generated inside the object folder with the source's extension.
			// The name copyImage returns becomes the stored fileName.
			localFile = new File(FileUtils.generateFilename(project.projUtils.getProjectObjectFolder(), FileUtils.getExtension(fileName)));

			String fName = null;

			try {
				
				//copy image to album project
				fName = ImageToolKit.copyImage(origFile.getAbsolutePath(), localFile.getAbsolutePath());
				// Runs only if copyImage succeeded. On failure fName stays null and the properties
				// are not changed.
				obj.copyHiresFile(origFile);

			} catch (Exception t) {
				ErrorHandler.handleError(t, "Error copying image for background to album objects folder.");
			}

			if (fName != null)
			{
				// Remembers the folder for the next chooser, except for paths inside an iPhoto
				// Library.
				if (! fileName.contains("iPhoto Library") )
					Prefs.getInstance().imageDir = fileName;

				if (!isNew)
				{
					// Save for undo operation
					int type = obj.getPropertyValueInt("type");
					// Type 1 saves only its fill color. Any other type, gradients included, saves
					// file name, hires name, type and gradient together, plus the crop.
					if (type == 1)
					{
		    			undo = new Undo_PropertyEdit(obj, "Background Setting", "type", type);
		    			undo.addElement("fillColor", obj.getPropertyValueInt("fillColor"));
					}
					else
					{
						String f = obj.getPropertyValue("fileName");
		    			undo = new Undo_PropertyEdit(obj, "Background Setting", "fileName", f);
		    			undo.addElement("hiresFileName", obj.getPropertyValue("hiresFileName"));
		    			undo.addElement("type", type);
		    			undo.addElement("GradientDefinition", obj.getPropertyValue("GradientDefinition"));
						// The crop rectangle is saved because it is removed below. This path
						// always drops any crop.
						int value = obj.getPropertyValueInt("sX");
						undo.addElement("sX", value);
						value = obj.getPropertyValueInt("sY");
						undo.addElement("sY", value);
						value = obj.getPropertyValueInt("sW");
						undo.addElement("sW", value);
						value = obj.getPropertyValueInt("sH");
						undo.addElement("sH", value);
					}
				}
				
				// Null here when the object is new, so only its addition is undoable.
				if (undo != null)
				{
					Builder.mainDialog.getUndo().postEdit(undo);	
				}

				BackgroundEditInterface ccBackground = Builder.mainDialog.getAlbumEditPanel().getCCBackground();
		    	// Matches the removal of imageopacity below, keeping the control in step with the
		    	// object.
		    	ccBackground.setOpacity(100);

				// Every earlier style, along with tiling and crop, is removed before type 2 is
				// set, so only the new image properties remain.
				obj.removeProperty("fillColor");
				obj.removeProperty("GradientDefinition");
				obj.removeProperty("imageopacity");
				obj.removeProperty("tileBackground");
				obj.removeProperty("sX");
				obj.removeProperty("sY");
				obj.removeProperty("sW");
				obj.removeProperty("sH");
				obj.setPropertyValueInt("type", 2);
				// fileName names the local copy, while originalFile keeps the chosen path.
				obj.setPropertyValue("fileName", fName);
				obj.setPropertyValue("originalFile", fileName);

				obj.setInitFlag(false);
				
				// Only a Page carries the redraw flag. Other components rely on the render call
				// below.
				if (page instanceof Page) ((Page)page).redraw = true;

				Builder.mainDialog.getAlbumEditPanel().getCCBackground().setCurrentPage(page);
				Builder.mainDialog.setProjectDirty();
				Builder.mainDialog.getCanvas().render();
			}
		}
		
		// Returns 0 whether the user chose a file, cancelled, or the copy failed.
		return 0;

	}

}
