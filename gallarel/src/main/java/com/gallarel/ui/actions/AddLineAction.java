/*
 * Action that adds a line: doAction shows ShapeEditDialog centred on the main frame and disposes
 * it once setVisible returns, so the work is done inside that dialog.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.ShapeEditDialog;
import com.gallarel.framework.Builder;
import com.gallarel.util.Res;

import javax.swing.ImageIcon;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class AddLineAction extends AddShapeAction {
	@InjectedResource(key="CP_addLine")			private ImageIcon extraLargeIcon;
	@InjectedResource(key="CP_addLinePressed")	private ImageIcon extraLargeIconPressed;
	@InjectedResource(key="CP_addLineRollover")	private ImageIcon extraLargeIconRollover;

	
	public AddLineAction() {
		super(Res.get("Item_AddLine"));
		// Injection runs before the putValue calls so the extra-large icon fields are already set.
		ResourceInjector.get("images").inject(true, this);
		
		putValue(SHORT_DESCRIPTION, Res.get("TT_newLine"));
		
		putValue("ExtraLargeIconKey", extraLargeIcon);
		putValue("ExtraLargeIconKeyPressed", extraLargeIconPressed);
		putValue("ExtraLargeIconKeyRollover", extraLargeIconRollover);
	}
	
	public int doAction() {
		ShapeEditDialog dlg=new ShapeEditDialog();
		dlg.setLocationRelativeTo(Builder.mainDialog.getFrame());
		dlg.setVisible(true);
		dlg.dispose();
		
		return 0;
	}
}
