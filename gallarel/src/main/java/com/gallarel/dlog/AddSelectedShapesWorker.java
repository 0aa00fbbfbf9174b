/*
 * Adds the shapes picked in a ShapesDialog in a background step, then stops the dialog's glass
 * pane in the UI step. Each selected path is cut to a name relative to the shapes folder and
 * passed in one batch to the add-shape action. The selected tree path is then saved as the
 * preferred shapes folder, and a shape-added event is fired.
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
import java.util.ArrayList;
import java.util.Iterator;

final class AddSelectedShapesWorker extends SwingWorkerVariant
{
	private ShapesDialog dialog;
	AddSelectedShapesWorker(ShapesDialog dialog, Component c)
	{
		super(c);
		this.dialog=dialog;
	}
	@Override
	protected final void doNonUILogic()
	{
		// The pattern ends with a separator, so a path containing ".../Shapes/arrows/up" yields
		// "arrows/up".
		String shapesDirStr=Res.get("ComponentsDir") + File.separator + Res.get("ShapesDir") + File.separator;
		AddShapeAction action=(AddShapeAction) ActionFactory.getAction(AddShapeAction.class);
		int n=dialog.selectionList.size();
		ArrayList<String> paths=new ArrayList<String>(n);
		Iterator<?> itr=dialog.selectionList.iterator();
		while (itr.hasNext())
		{
			String path=(String) itr.next();
			String fileName=FileUtils.getFileNameExtensionRemoved(path);
			int pos=fileName.indexOf(shapesDirStr);
			if (pos>=0)
				fileName=fileName.substring(pos+shapesDirStr.length());
			paths.add(fileName);
		}
		// The event below takes paths.get(0), so at least one shape must be selected.
		action.doNewShape(paths.toArray(new String[paths.size()]));
		Object[] selectedPaths=dialog.eTree.getSelectionPath().getPath();
		StringBuilder shapesDirPath=new StringBuilder();
		// Each tree node's toString becomes one folder level, giving a path relative to the
		// components folder.
		for (Object p : selectedPaths)
			shapesDirPath.append(p.toString() + File.separator);
		Prefs.getInstance().shapesDir=(new File(Res.get("ComponentsDir"), shapesDirPath.toString())).getAbsolutePath();
		((AppFrame) Builder.mainDialog).fireProjectEvent(ProjectEvent.EVENT.SHAPE_ADDED, paths.get(0), null);
	}
	@Override
	protected final void doUIUpdateLogic()
	{
		// The pane is stopped only if it is showing.
		if (dialog.glassPane.isVisible())
			dialog.glassPane.stop();
	}
}
