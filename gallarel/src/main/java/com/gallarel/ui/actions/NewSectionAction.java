/*
 * Creates a new section (a Category) from a properties dialog, under the selected tree node or,
 * when a page is selected, under that page's parent. It adds the section to the project tree first
 * and then inserts it into the component model at the index the tree gave it, so tree and model
 * keep the same order. It then renders the new section on the canvas.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.CategoryProperties;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.model.Category;
import com.gallarel.model.Page;
import com.gallarel.model.ProjectComponent;
import com.gallarel.util.Res;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

@SuppressWarnings("serial")
public class NewSectionAction extends ApplicationAction {
	@InjectedResource(key="TB_addSection")
	private ImageIcon largeIcon;
	@InjectedResource(key="MB_addSection")
	private ImageIcon smallIcon;
	
	public NewSectionAction() {
		super(Res.get("Item_NewSection"));
		
	    ResourceInjector.get("images").inject(this);
		
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, 
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + InputEvent.SHIFT_MASK, false));
		putValue(Action.SHORT_DESCRIPTION, Res.get("TT_newSection"));
		putValue("SwingLargeIconKey", largeIcon);
		putValue(Action.SMALL_ICON, smallIcon);
	}

	public int doAction()
    {
		// Auto-repeated key events are ignored; OK_OPTION is returned whether or not a section was
		// created.
		if (repeatKeyEvent == false) { 
			MainDialog app = Builder.mainDialog;
			AppCommander commander = app.getCommander();
			// Needs a selected tree node; the selected node's component is used as the parent.
			ProjectComponent pc = app.getProjTree().getSelectedNode().getNodeComponent();

			if (pc instanceof Page) {
				// React to new Section command, even when Page is selected
				pc = pc.getParent();
			}
			
			CategoryProperties dlog = new CategoryProperties(app.getFrame());
			dlog.setLocationRelativeTo(app.getFrame());		
			dlog.setVisible(true);
			
			if (dlog.success == true)
			{
				// Sets the dirty flag on the commander directly rather than through the main
				// dialog.
				commander.projectDirty = true;
				Category category = new Category(dlog.getCompName());	
				category.setParent(pc);
				dlog.saveCategoryData(category);

				category.setEnabled(true);
				category.setHasOverlay(true);
				// addNode decides where the node goes in the tree, so the model parent and index
				// are read back from the tree node below.
				DefaultMutableTreeNode childNode = 
					app.getProjTree().addNode(new ProjTreeNode(category), true);

				DefaultMutableTreeNode node = (DefaultMutableTreeNode) childNode.getParent();
				ProjTreeNode projNode = (ProjTreeNode)node.getUserObject();
				ProjectComponent p = projNode.getNodeComponent();
				// Inserts at the child's tree index so the model order matches the tree order,
				// then reparents the category to that tree parent.
				p.insertSubComponent(category, node.getIndex(childNode));
				category.setParent(p);
		
				app.getCanvas().render(category);
			}
			
			dlog.dispose ();
		}
        return JOptionPane.OK_OPTION;
    }
	
}
