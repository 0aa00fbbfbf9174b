package com.gallarel.framework;
import com.gallarel.dlog.PrintHtmlDialog;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.EmbellishObject;
import com.gallarel.model.GroupObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.ShapeObject;
import com.gallarel.model.StampObject;
import com.gallarel.model.TextArtObject;
import com.gallarel.model.TextObject;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.undo.Undo_GroupEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.LogMessage;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.RunProcess;
import com.gallarel.util.Utility;
import java.awt.Color;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JOptionPane;
import javax.swing.JTree;

public abstract class AppCommander implements RunProcess
{
	protected MainDialog app;
	protected ProjectUtils projUtils;
	public boolean projectDirty;
	
	/**
	 * Selection could include multiple objects.  Any other related objects are added
	 * and then all are grouped into a GroupObject.
	 */
	public void groupSelectedObjects()
	{
		ProjectComponent page = app.getCanvas().getCurrentRendering();
		if (page == null) return;
		
		List<PageObject> objList = app.getCanvas().getSelectedObjects();
		// Grouping needs at least two selected objects. Otherwise nothing changes.
		if (objList == null || objList.size() < 2) return;
		
		GroupObject group = new GroupObject(page);
		
		ArrayList<PageObject> addLinks = new ArrayList<PageObject>();
		for (int i = 0; i < objList.size(); i++)
		{
			PageObject obj = (PageObject) objList.get(i);
			// Only shapes with an "id" pull in their linked text object. This keeps a shape and
			// its text in the same group. Text objects already selected are not added twice.
			if (obj.getPropertyValue("id") != null && obj instanceof ShapeObject)
			{
				TextObject tObj = ((ShapeObject) obj).getLinkedTextObject();
				if (tObj != null && !objList.contains(tObj))
					addLinks.add(tObj);
			}
		}
		if (addLinks.size() > 0)
		{
			for (PageObject obj : addLinks)
				objList.add(obj);
		}
		
		List<PageObject> list = page.getPageObjects();
		// Computed while the members are still in the page list: the index of the last selected
		// object minus the count, plus one. For example, a last member at index 9 with 4 members
		// gives 6. The group is inserted there after its members are taken in.
		int topIndex = list.indexOf(objList.get(objList.size() - 1)) - objList.size() + 1;
		
		// The member array is taken here because objList is the canvas selection list and is
		// cleared below. The edit is posted before any member is moved into the group.
		Undo_GroupEdit undoGroup = new Undo_GroupEdit(page, group, objList.toArray());
		app.getUndoSupport().postEdit(undoGroup);
		
		for (int i = 0; i < objList.size(); i++)
		{
			PageObject obj = (PageObject) objList.get(i);
			group.addToGroup(obj);
		}
		
		// Empties the canvas selection list before the group is inserted and selected on its own.
		objList.clear();
		page.insertPageObject(group, topIndex);
		
		try
		{
			group.init(app.getCanvas());
		}
		catch (Exception t)
		{
			ErrorHandler.handleError(t, "There was an error while grouping the selected objects.");
		}
		
		app.getCanvas().setSelectedObject(group);
		app.getAlbumEditPanel().selectPageObject(group);
		app.setProjectDirty();
		app.getCanvas().render(page);
	}
	
	/**
	 * If Selection contains a GroupObject, that object will be ungrouped and
	 * its member objects will be added as independent objects to the page.
	 */
	public void unGroupObjects()
	{
		ProjectComponent page = app.getCanvas().getCurrentRendering();
		if (page == null) return;
		
		List<PageObject> objList = app.getCanvas().getSelectedObjects();
		if (objList == null) return;
		
		for (int i = 0; i < objList.size(); i++)
		{
			PageObject obj = (PageObject) objList.get(i);
			if (obj instanceof GroupObject)
			{
				GroupObject group = (GroupObject) obj;
				List<PageObject> list = group.getGroupObjects();

				// The loop runs over an array copy so that removeFromGroup can change the group
				// list while it runs.
				Object[] objs = list.toArray();
				// The ungroup edit is posted before the members are removed, while the group still
				// holds them.
				Undo_GroupEdit undoUngroup = new Undo_GroupEdit(page, group);
				app.getUndoSupport().postEdit(undoUngroup);
				
				for (Object obj1 : objs)
				{
					group.removeFromGroup((PageObject) obj1);
					((PageObject) obj1).setSelected(true);
				}
				list.clear();
				group.clean();
				
				// The group is looked up by position only after it has been emptied and cleaned.
				int index = page.getPageObjects().indexOf(group);
				page.removePageObject(index);
			}
		}
		objList.clear();
		app.setProjectDirty();
		app.getCanvas().render(page);
	}
	
	/**
	 * Add a layer that simulates a shadow on a PageObject
	 * @param object PageObject
	 */
	public void addDropShadow(PageObject object)
	{
		String opacityKey = "shadowopacity";
		String blurKey = "blur";
		String colorKey = "shadow";
		String offsetXKey = "offsetx";
		String offsetYKey = "offsety";
		
		// default shadow offset
		Point shadowOffset = new Point(3, 4);
		if (object instanceof TextObject)
		{
			opacityKey = "textshadowopacity";
			colorKey = "textshadowcolor";
			offsetXKey = "textoffsetx";
			offsetYKey = "textoffsety";
			shadowOffset.setLocation(1, 2);
		}
		else if (object instanceof EmbellishObject)
		{
			opacityKey = "embellshadowopacity";
			blurKey = "embellshadowblur";
			colorKey = "embellshadowcolor";
			offsetXKey = "embellshadowoffsetx";
			offsetYKey = "embellshadowoffsety";
		}
		else if (object instanceof StampObject)
		{
			// stamps keep the default preference keys
		}
		else if (object instanceof ShapeObject)
		{
			opacityKey = "shapeshadowopacity";
			blurKey = "shapeshadowblur";
			colorKey = "shapeshadowcolor";
			offsetXKey = "shapeshadowoffsetx";
			offsetYKey = "shapeshadowoffsety";
		}
		
		// Preference values must be plain integers, or Integer.valueOf throws
		// NumberFormatException. A missing key keeps the default offset: 3,4, or 1,2 for text.
		String str =  Prefs.getInstance().getProperty(offsetXKey);
		if (str != null)
		{
			shadowOffset.x = Integer.valueOf(str);
		}
		str = Prefs.getInstance().getProperty(offsetYKey);
		if (str != null)
		{
			shadowOffset.y = Integer.valueOf(str);
		}
		
		Color color = Color.black;
		str = Prefs.getInstance().getProperty(colorKey);
		if (str != null)
		{
			// The colour preference is a packed RGB int, and any alpha bits are ignored. For
			// example, 16711680 (0xFF0000) gives red.
			color = new Color(Integer.valueOf(str));				
		}
		
		// default shadow opacity
		float opacity = 0.65f;
		str = Prefs.getInstance().getProperty(opacityKey);
		if (str != null)
		{
			// Opacity is stored as a percentage. For example, "65" gives 0.65.
			opacity = (Integer.valueOf(str)) / 100f;
		}
		
		float blur = 7.0f;
		str = Prefs.getInstance().getProperty(blurKey);
		if (str != null)
		{
			blur = Float.valueOf(str);
		}
		
		// Whatever type-specific keys were read, the values are always written to the same shared
		// property names.
		object.setPropertyValueInt("offsetx", shadowOffset.x);
		object.setPropertyValueInt("offsety", shadowOffset.y);
		
		object.setPropertyValueInt("shadowred", color.getRed());
		object.setPropertyValueInt("shadowgreen", color.getGreen());
		object.setPropertyValueInt("shadowblue", color.getBlue());
		
		object.setPropertyValueDouble("shadowopacity", opacity);		
		object.setPropertyValueBoolean("shadow", true);
		
		if (object instanceof TextObject == false)
			object.setPropertyValueDouble("blur", blur / 100f);
		if (object instanceof ImageObject)
			object.setPropertyValueBoolean("dropShadow", true);
	}
	
	/**
	 * Validate the ProjectComponent and, if problems are found, display an Error
	 * Report dialog.
	 * @param pc ProjectComponent to check
	 * @return  true if there are no problems that require fixes
	 */
	public boolean checkPageForProblems(ProjectComponent pc)
	{
    	LogMessage lm;
    	boolean valid = false;
    	
    	lm = pc.validate();
    	
    	// A null log means nothing was found. A log with no required fixes still shows the report
    	// but returns true.
    	if (lm == null)
    	{
    		valid = true;
    	}
    	else
    	{
			StringBuilder mText = new StringBuilder("");
    		
			mText.append("<html><title>Error Report</title>");
    		mText.append("<body>");

			if (lm.hasRequired())
			{
				mText.append("<h3>There are problems on this page/section that invalidate the lock state.  " +
						"It cannot be locked until required fixes are made.</h3>");
			}
			else
			{
				valid = true;
			}

			mText.append(lm.toHtml());
    		mText.append("</body></html>");

			PrintHtmlDialog phd = new PrintHtmlDialog(app.getFrame());
            phd.setHtmlText(mText.toString());		
    		phd.setLocationRelativeTo(app.getFrame());
    		phd.setVisible(true);
    	}

    	return valid;
	}
	
	/**
	 * The Project Tree can be navigated with cursor keys
	 * @param code int keyevent code ( KeyEvent.VK_UP, VK_DOWN, VK_LEFT, VK_RIGHT )
	 * @param modifiers int (ctrl/meta key)
	 */
	public void doAdjustTreeSelection(int code, int modifiers)
	{
		int menuKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		// Navigation only happens while the menu shortcut modifier is held (Ctrl, or Command on
		// macOS).
		if ((modifiers & menuKey) != 0)
		{
			JTree projTree = app.getProjTree().getJTree();
			int row = projTree.getLeadSelectionRow();

			switch (code)
			{
				case KeyEvent.VK_UP:
					// Up from the first row wraps to the last row, because row becomes
					// getRowCount() and then row - 1 is selected.
					if (row == 0)
						row = projTree.getRowCount();
					projTree.setSelectionRow(row - 1);
					projTree.scrollRowToVisible(row - 1);
					break;
				case KeyEvent.VK_DOWN:
					// Down from the last row wraps to row 0, because row becomes -1 and then row +
					// 1 is selected.
					if (row == (projTree.getRowCount() - 1)) 
						row = -1;
					projTree.setSelectionRow(row + 1);
					projTree.scrollRowToVisible(row + 1);
					break;
				case KeyEvent.VK_RIGHT:
					projTree.expandRow(row);
					break;
				case KeyEvent.VK_LEFT:
					projTree.collapseRow(row);
					break;
			}			
		}
	}
	
	
	/**
	 * Create a copy of a PageObject
	 * @param obj PageObject to copy
	 * @param parentComp ProjectComponent parent of obj
	 * @return new PageObject copy
	 */
	public PageObject copyPageObject(PageObject obj, ProjectComponent parentComp)
	{
		PageObject copy = null;
		
		if (obj != null)
		{
			try
			{
				// Every PageObject subclass that is copied needs a public constructor taking a
				// ProjectComponent. Otherwise the error is reported and null is returned.
				Constructor<? extends PageObject> constructor = obj.getClass().getConstructor(new Class[] { ProjectComponent.class });
				copy = (PageObject) constructor.newInstance(parentComp);
			}
			catch (Exception ex)
			{
				ErrorHandler.handleError(ex);
			}
		}
		
		if (copy != null)
		{
			obj.copyPropertiesTo(copy);
			copy.setLocked(obj.isLocked());
			String fName = (String) obj.getPropertyValue("fileName");
			if (fName != null)
			{
				File origFile = null;
	
				// A modified text object's file is read from the temp folder. Every other file is
				// read from the object folder. The copy always gets a newly generated name in the
				// object folder with the same extension.
				if (obj instanceof TextObject && obj.modified)
					origFile = new File(projUtils.getProjectTempFolder(), fName);
				else
					origFile = new File(projUtils.getProjectObjectFolder(), fName);
					
				File localFile = new File(FileUtils.generateFilename(projUtils.getProjectObjectFolder(), FileUtils.getExtension(fName)));
							
				if (origFile.exists())
				{
					if (obj instanceof ImageObject)
					{
						ImageObject iObj = (ImageObject) obj;
		
						if (iObj.modifyHiresImage != null && iObj.modifyHiresImage.isAlive())
						{
							try
							{
								// Waits for the hires modification thread to finish before reading
								// the file. If the wait is interrupted, copying goes ahead anyway.
								iObj.modifyHiresImage.join();
							}
							catch (InterruptedException ex)
							{}
						}
						
						// After the wait, the file name is read again and both paths are rebuilt,
						// always from the object folder.
						fName = (String) obj.getPropertyValue("fileName");
						origFile = new File(projUtils.getProjectObjectFolder(), fName);
						localFile = new File(FileUtils.generateFilename(projUtils.getProjectObjectFolder(), FileUtils.getExtension(fName)));
							
						String filename = null;
						try
						{
							filename = ImageToolKit.copyImage(origFile.getAbsolutePath(), localFile.getAbsolutePath());
							copy.setPropertyValue("fileName", filename);
						}
						catch (Exception t)
						{
							ErrorHandler.handleError(t, "There was an error copying the selected page object(s) to the clipboard.");
						}
							
						// The crop values are set both as properties and as fields on the copy.
						copy.setPropertyValueInt("sX", ((ImageObject) obj).sX);
						copy.setPropertyValueInt("sY", ((ImageObject) obj).sY);
						copy.setPropertyValueInt("sW", ((ImageObject) obj).sW);
						copy.setPropertyValueInt("sH", ((ImageObject) obj).sH);
		
						((ImageObject) copy).sX = ((ImageObject) obj).sX;
						((ImageObject) copy).sY = ((ImageObject) obj).sY;
						((ImageObject) copy).sW = ((ImageObject) obj).sW;
						((ImageObject) copy).sH = ((ImageObject) obj).sH;
						
						String hiresFname = (String) iObj.getPropertyValue("hiresFileName");
						// The hires file is only copied when the main image copy produced a file
						// name.
						if (hiresFname != null && filename != null)
						{
							File hiresFile = new File(projUtils.getProjectObjectFolder(), hiresFname);
							copy.copyHiresFile(hiresFile);
						}
					}
					else if (obj instanceof EmbellishObject)
					{
						// make sure hires file exists before copying
						PageObject.CopyHiresImageThread copyHiresThread = obj.getHiResImageThread();
						// Waits for the object's hires copy thread so the hires file is complete
						// before it is copied.
						if (copyHiresThread != null && copyHiresThread.isAlive())
						{
							try
							{
								copyHiresThread.join();
							}
							catch (InterruptedException ex)
							{}
						}
						
						String filename = null;
						try
						{
							filename = ImageToolKit.copyImage(origFile.getAbsolutePath(), localFile.getAbsolutePath());
							copy.setPropertyValue("fileName", filename);
						}
						catch (Exception t)
						{
							ErrorHandler.handleError(t, "There was an error copying the selected page object(s) to the clipboard.");
						}
							
						String hiresFname = (String) obj.getPropertyValue("hiresFileName");
						if (hiresFname != null && filename != null)
						{
							File hiresFile = new File(projUtils.getProjectObjectFolder(), hiresFname);
							copy.copyHiresFile(hiresFile);
						}
					}
					else
					{
						FileUtils.copyFile(origFile, localFile);
						copy.setPropertyValue("fileName", localFile.getName());
					}
				}
			}
			else
			{
				// Groups have no file of their own. Each member is copied recursively with the
				// same parent component and added to the copy's group list.
				if (obj instanceof GroupObject)
				{
					GroupObject group = (GroupObject) obj;
					List<PageObject> list = group.getGroupObjects();
					
					Object[] objs = list.toArray();
					for (Object obj1 : objs)
					{
						PageObject groupedObj = (PageObject) obj1;
						PageObject innerCopy = copyPageObject(groupedObj, parentComp);
						((GroupObject) copy).getGroupObjects().add(innerCopy);
					}
				}
			}
		}
		return copy;
	}
	
	/**
	 * Apply a ShadowEffect to all objects of a particular type
	 * @param type Class to use as filter to retrieve only objects of this Class
	 * @param pc ProjectComponent to search
	 * @param color Color of shadow
	 * @param offset Point offset of shadow
	 * @param enable  true to draw shadow, otherwise no shadow is drawn (default)
	 * @param blur float blur factor 
	 * @param opacity float opacity of shadow
	 */
	public void applyShadowToAll(Class<?> type, ProjectComponent pc, Color color, 
			Point offset, boolean enable, float blur, float opacity)
	{
		if (!pc.isLocked())
		{
			for (PageObject obj : pc.getPageObjects())
			{
				// A null type matches every object. Groups are always entered, and their members
				// are filtered by type. Backgrounds, text art, theme elements and locked objects
				// are skipped.
				if ((type == null || type.isInstance(obj)) || (obj instanceof GroupObject))
				{
					if (obj instanceof BackgroundObject) continue;
					if (obj instanceof TextArtObject) continue;
					if (obj.getPropertyValueBoolean("themeElement") || obj.isLocked()) continue;
	
					if (obj instanceof GroupObject)
					{
						ArrayList<PageObject> groupList = new ArrayList<PageObject>();
	
						((GroupObject) obj).getObjectsOfType(type, groupList);
						for (PageObject inner : groupList)
						{
							if (inner instanceof TextArtObject) continue;
							inner.setPropertyValueBoolean("dropShadow", enable);
							inner.setPropertyValueBoolean("shadow", enable);
							inner.setPropertyValueInt("shadowred", color.getRed());
							inner.setPropertyValueInt("shadowgreen", color.getGreen());
							inner.setPropertyValueInt("shadowblue", color.getBlue());
							inner.setPropertyValueDouble("shadowopacity", opacity);
							// Blur is stored exactly as passed, so callers must pass it already
							// scaled. This differs from addDropShadow, which divides by 100.
							inner.setPropertyValueDouble("blur", blur);
							inner.setPropertyValueInt("offsetx", offset.x);
							inner.setPropertyValueInt("offsety", offset.y);
							inner.setInitFlag(false);
						}
					}
					else
					{
						obj.setPropertyValueBoolean("dropShadow", enable);
						obj.setPropertyValueBoolean("shadow", enable);
						obj.setPropertyValueInt("shadowred", color.getRed());
						obj.setPropertyValueInt("shadowgreen", color.getGreen());
						obj.setPropertyValueInt("shadowblue", color.getBlue());
						obj.setPropertyValueDouble("shadowopacity", opacity);
						obj.setPropertyValueDouble("blur", blur);
						obj.setPropertyValueInt("offsetx", offset.x);
						obj.setPropertyValueInt("offsety", offset.y);
						obj.setInitFlag(false);
					}

					pc.redraw = true;
				}
			}
		}

		// Subcomponents are processed even when pc itself is locked. Every level of the recursion
		// marks the project dirty and renders the canvas.
		for (ProjectComponent next : pc.subComponents)
		{
			applyShadowToAll(type, next, color, offset, enable, blur, opacity);
		}

		projectDirty = true;
		app.getCanvas().render();
	}
	
	/**
	 * Apply a Matte effect to all objects of a particular type
	 * @param objClass Class to use for filter
	 * @param pc ProjectComponent
	 * @param color Color of matte
	 * @param width int width in pixels
	 * @param enable  true to draw matte, false to erase
	 */
	public void applyMatteToAllObjectsOfType(Class<? extends PageObject> objClass, ProjectComponent pc, Color color, int width, boolean enable)
	{
		// Only pc's own objects are changed; there is no recursion into subcomponents. Locked
		// objects and locked groups are skipped.
		for (PageObject obj : pc.getPageObjects())
		{
			if (obj instanceof GroupObject && !obj.isLocked())
			{
				ArrayList<PageObject> groupList = new ArrayList<PageObject>();
				((GroupObject) obj).getObjectsOfType(objClass, groupList);
				
				for (PageObject inner : groupList)
				{
					if (objClass.equals(ImageObject.class))
					{
						inner.setPropertyValueBoolean("matte", enable);
						inner.setPropertyValueInt("mattered", color.getRed());
						inner.setPropertyValueInt("mattegreen", color.getGreen());
						inner.setPropertyValueInt("matteblue", color.getBlue());
						inner.setPropertyValueInt("mattewidth", width);
						inner.clean();
					}
					else if (objClass.equals(ShapeObject.class))
					{
						// For shapes the enable flag is not used: thickness and the packed RGB
						// colour are always written.
						inner.setPropertyValueInt("outlineThickness", width);
						inner.setPropertyValueInt("outlineColor", color.getRGB());
					}
				}
			}
			else if (objClass.isInstance(obj) && !obj.isLocked())
			{
				if (obj instanceof ImageObject)
				{
					obj.setPropertyValueBoolean("matte", enable);
					obj.setPropertyValueInt("mattered", color.getRed());
					obj.setPropertyValueInt("mattegreen", color.getGreen());
					obj.setPropertyValueInt("matteblue", color.getBlue());
					obj.setPropertyValueInt("mattewidth", width);
					obj.clean();
				}
				else if (obj instanceof ShapeObject)
				{
					obj.setPropertyValueInt("outlineThickness", width);
					obj.setPropertyValueInt("outlineColor", color.getRGB());
				}
			}
		}

		// The component is only marked for redraw here. Nothing is rendered.
		pc.redraw = true;
		projectDirty = true;
	}

	public void doRemoveShadows()
	{
		doRemoveShadows(null);
	}
	/**
	 * Ask whether to remove the shadows from the selected objects, this page
	 * or all pages, and remove them accordingly
	 */
	public void doRemoveShadows(Class<? extends PageObject> objClass)
	{
		List<PageObject> objs = app.getCanvas().getSelectedObjects();
		if (objs == null)
			objs = new ArrayList<PageObject>();

		String objStr = Res.get("Objects_low");
        if (objClass != null)
        {
            if (objClass == ShapeObject.class)
                objStr = Res.get("ShapeObs");
            else if (objClass == EmbellishObject.class)
                objStr = Res.get("EmbellishObs");
            else if (objClass == StampObject.class)
                objStr = Res.get("StampObs");
            else if (objClass == TextObject.class)
                objStr = Res.get("TextObs");
            else if (objClass == ImageObject.class)
                objStr = Res.get("ImageObs");
        }

		Object[] strings = { Res.get("Selected"), Res.get("ThisPage"), Res.get("AllPages") };
		String message;
        if (objs.size() > 0)
            message = "RemoveSelectedShadows";
        else
            message = "RemoveAllShadows";

        String msg = Utility.formatRes(message, objStr, strings[0], strings[1], strings[2]);

		int result;
		Object[] options;
		// The "Selected" option is only offered when something is selected. With three options,
		// index 2 is Cancel.
		if (objs.size() > 0)
			options = new String[4];
		else
			options = new String[3];
		// Options run in reverse order of strings: 0 is all pages, 1 is this page, 2 is selected,
		// and the last is Cancel.
		options[0] = strings[2];
		options[1] = strings[1];
		options[2] = strings[0];
		options[options.length - 1] = Res.get("Cancel");

		result = JOptionPane.showOptionDialog(app.getFrame(), msg, "", 
				JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[options.length - 1]);

		// A negative result means the dialog was closed without a choice.
		if (result != options.length - 1 &&	result >= 0)
		{
			// The current rendering must be a Page, or this cast fails.
			Page page = (Page) app.getCanvas().getCurrentRendering();
			if (result == 0)
			{

				// "All pages" starts from the current page's parent component.
				removeAllShadows(page.getParent(), objClass);
				app.getPageTable().repaintAllSlides();
			}
			else if (result == 1)
			{
				removeAllShadows(page, objClass);
			}
			else if (result == 2)
			{
				for (int i = 0; i < objs.size(); i++)
				{
					PageObject obj = (PageObject) objs.get(i);
					if (objClass == null || objClass.isInstance(obj))
					{
						removeShadow(obj);
						page.redraw = true;
					}
				}
				app.getCanvas().render();
			}
			app.setProjectDirty();
		}
	}
	
	public void removeAllShadows(ProjectComponent pc, Class<?> objClass)
	{
		for (PageObject obj : pc.getPageObjects())
		{
			// This uses the same type and group filter as applyShadowToAll. Backgrounds, text art
			// and theme elements are not skipped here, and only locked objects are.
			if ((objClass == null || objClass.isInstance(obj)) || (obj instanceof GroupObject))
			{
				if (obj.isLocked()) continue;
				
				if (obj instanceof GroupObject)
				{
					ArrayList<PageObject> groupList = new ArrayList<PageObject>();
					((GroupObject) obj).getObjectsOfType(objClass, groupList);
					for (PageObject inner : groupList)
					{
						removeShadow(inner);
					}
				}
				else
				{
					removeShadow(obj);
				}
	
				pc.redraw = true;
			}
		}

		for (ProjectComponent next : pc.subComponents)
		{
			removeAllShadows(next, objClass);
		}
		
		projectDirty = true;
		app.getCanvas().render();
		
	}


	/**
	 * Lock every enabled sub component of a ProjectComponent.  The recursion
	 * does not descend below Pages.
	 */
		
	public void lockChildren(ProjectComponent pc)
	{
		for (ProjectComponent child: pc.getSubComponents())
		{
			if (child.isEnabled())
				child.setLocked(true);
			// Disabled children are not locked but are still descended into. Recursion stops at
			// Pages.
			if (child instanceof Page == false)
				lockChildren(child);
		}
	}
	
}
