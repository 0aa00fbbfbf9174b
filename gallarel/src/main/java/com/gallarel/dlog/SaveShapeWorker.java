/*
 * Registers a saved shape file as a new shape off the UI thread. It turns the file path into a
 * shape path, passes it to the add-shape action, remembers the file's folder in preferences, and
 * then fires a shape-added project event.
 */
package com.gallarel.dlog;

import com.gallarel.event.ProjectEvent;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddShapeAction;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;

import java.awt.Component;
import java.io.File;

final class SaveShapeWorker extends SwingWorkerVariant
{
	private String shapePath;

	SaveShapeWorker(ShapeEditDialog pgd,Component parent,String shapePath)
	{
		super(parent);
		this.shapePath = shapePath;
	}

	@Override
	protected void doNonUILogic()
	{
		AddShapeAction action = (AddShapeAction)ActionFactory.getAction(AddShapeAction.class);
		String path = FileUtils.getFileNameExtensionRemoved(shapePath);
		String appDirPrefix = Res.get("ComponentsDir") + File.separator + Res.get("ShapesDir") + File.separator; 
		// If the components/shapes prefix occurs anywhere in the path, everything up to and
		// including its first occurrence is dropped. Otherwise the whole extension-free path is
		// kept.
		int startPath = path.indexOf(appDirPrefix);
		if (startPath >=0)
		{
			path = path.substring(startPath + appDirPrefix.length());
		}
		action.doNewShape(new String[]{path});
		// Stores the saved file's parent folder as the shapes directory.
		Prefs.getInstance().shapesDir = new File(shapePath).getParent();
		((AppFrame)Builder.mainDialog).fireProjectEvent(ProjectEvent.EVENT.SHAPE_ADDED,path,null);
	}

	@Override
	protected void doUIUpdateLogic() {}
}
