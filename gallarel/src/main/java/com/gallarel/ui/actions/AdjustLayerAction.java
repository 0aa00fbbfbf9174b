/*
 * Offers the layer-order commands: a popup of ordering actions under the toolbar button, a reorder
 * routine that changes the stacking order of selected objects on a page, and a dialog for managing
 * a page's layers. Reordering works on the page's object list, where the to-front branch appends,
 * so the end of the list is the front. For spanning objects, each move is repeated on the facing
 * page for the linked object. Every reorder first posts one compound undo edit recording the old
 * indices, then moves objects, clears the selection list, marks the project dirty and re-renders.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.ObjectLayerDialog;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.Category;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.ui.undo.Undo_OrderEdit;
import com.gallarel.util.Res;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.undo.CompoundEdit;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class AdjustLayerAction extends ApplicationAction
{
	@InjectedResource(key="TB_adjustLayer")    
	private ImageIcon largeIcon;
	
	@InjectedResource(key="TB_adjustLayerPressed")    
	private ImageIcon largeIconPressed;
	
	@InjectedResource(key="TB_adjustLayerRollover")    
	private ImageIcon largeIconRollover;
	
	@InjectedResource(key="MB_adjustLayer")    
	private ImageIcon smallIcon;
	
	public AdjustLayerAction()
	{
		super(Res.get("Item_Order"));
		// Must run before the putValue calls below: it fills the four @InjectedResource icon
		// fields from the "images" resources, which would otherwise still be null.
		injectResources();
		putValue(Action.SHORT_DESCRIPTION, Res.get("TT_Layer"));
		// add icon for the toolbar
		putValue(LARGE_ICON_KEY, largeIcon);
		putValue(PRESSED_ICON_KEY, largeIconPressed);
		putValue(ROLLOVER_ICON_KEY, largeIconRollover);
		putValue(Action.SMALL_ICON, smallIcon);
	}
	
	private void injectResources()
	{
        ResourceInjector.get("images").inject(true, new Object[] {this});
	}

	public int doAction()
	{
		JPopupMenu j = new JPopupMenu();
		addPopupItems(j);				
		// event is set by ApplicationAction.actionPerformed only while the deferred doAction call
		// runs; the cast expects the action to be fired from a JComponent such as a toolbar
		// button.
		JComponent source = (JComponent) event.getSource();
		Rectangle r = source.getBounds();
		// getBounds is in the parent's coordinates, so the parent is the invoker; the popup opens
		// just under the component, overlapping its bottom edge by one pixel.
		j.show(source.getParent(), r.x, r.y + r.height - 1);
		return 0;
	}
	
	public void addPopupItems(JPopupMenu popupMenu)
	{
		// The manage-layers entry and its separator appear only when the AddLayersMenu feature is
		// on; the four ordering entries are always added.
		if(FeatureMap.getInstance().get("AddLayersMenu"))
		{
			popupMenu.add(ActionFactory.getAction(ManageLayersAction.class));
			popupMenu.addSeparator();
		}
		popupMenu.add(ActionFactory.getAction(BringToFrontAction.class));
		popupMenu.add(ActionFactory.getAction(SendToBackAction.class));
		popupMenu.add(ActionFactory.getAction(BringForwardAction.class));
		popupMenu.add(ActionFactory.getAction(SendBackwardAction.class));
	}
	
	/** Depending on the parameter, either moves all selected objects
	 * to the front, move all objects to the back,
	 * or move selected object(s) toward the front or the back
	 * one object layer at a time.
	 * The movement of spanned objects is coordinated, 
	 * thus, syncing their movement with the facing page entity.
	 * 
	 * @param action - ToFront, ToBack, Forward, Backward
	 */
	public void doReorderObject(String action)
	{
		MainDialog app = Builder.mainDialog;
		ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
		if(nodeInfo != null)
		{
			ProjectComponent p = nodeInfo.getNodeComponent();;
			// When the selected node is a Category, the reorder targets the slide show page the
			// canvas returns for it; with no selected node nothing happens.
			if(p instanceof Category)
			{
				p = app.getCanvas().getSlideShowPage((Category)p);
			}
			doReorderObject(action, p);
		}
	}
		
	public void doReorderObject(String action, ProjectComponent p)
	{
		// Facing page for spanning objects; it is taken from the first linked object found and
		// reused for every later one.
		ProjectComponent spannedPage = null;
		MainDialog app = Builder.mainDialog;
		ProjectCanvas canvas = app.getCanvas();
		
		List<PageObject> objList = p.getPageObjects();
		List<PageObject> list = canvas.getSelectedObjects();
		List<PageObject> linkedObjs = new ArrayList<PageObject>();
		// A null or empty selection leaves the page, the undo history and the dirty flag
		// untouched.
		if(list != null && list.size() > 0)
		{
			
			if(action.contentEquals(Res.get("Item_ToFront")))
			{
				CompoundEdit multiUndo = new CompoundEdit();
				// Undo edits record each object's index before anything moves, so they must all be
				// added before the lists change below.
				for(int i = list.size() - 1; i >= 0; i--)
				{
					PageObject po = list.get(i);
					int index = objList.indexOf(po);
					multiUndo.addEdit(new Undo_OrderEdit(p, po, index));
					if(po.isSpanning())
					{
						PageObject linkedObj = po.findLinkedObject();
						if(linkedObj != null)
						{
							if(spannedPage == null)
								spannedPage = linkedObj.getParentComponent();
							multiUndo.addEdit(new Undo_OrderEdit(spannedPage, linkedObj, 
									spannedPage.getPageObjects().indexOf(linkedObj)));
							linkedObjs.add(linkedObj);							
						}
					}					
					
				}
				multiUndo.end();
				app.getUndoSupport().postEdit(multiUndo);
				// Removing every selected object and then appending them keeps their selection
				// order at the end of the list. Example: objList [A,B,C,D] with selection [B,A]
				// becomes [C,D] and then [C,D,B,A].
				for(PageObject po : list)
					objList.remove(po);
				for(PageObject po : list)
					objList.add(po);								
				// Linked objects get the same treatment on the facing page, in the order they were
				// found.
				if(!linkedObjs.isEmpty() && spannedPage != null)
				{
					List<PageObject> facingPageList = spannedPage.getPageObjects();
					for(PageObject linkedObj : linkedObjs)
						facingPageList.remove(linkedObj);
					for(PageObject linkedObj : linkedObjs)
						facingPageList.add(linkedObj);
				}
			}
			else if(action.contentEquals(Res.get("Item_ToBack")))
			{
				CompoundEdit multiUndo = new CompoundEdit();
				for(PageObject po : list)
				{
					int index = objList.indexOf(po);
					multiUndo.addEdit(new Undo_OrderEdit(p, po, index));
					if(po.isSpanning())
					{
						PageObject linkedObj = po.findLinkedObject();
						if(linkedObj != null)
						{
							if(spannedPage == null)
								spannedPage = linkedObj.getParentComponent();
							multiUndo.addEdit(new Undo_OrderEdit(spannedPage, linkedObj, 
									spannedPage.getPageObjects().indexOf(linkedObj)));
							linkedObjs.add(linkedObj);							
						}
					}					
				}
				multiUndo.end();
				app.getUndoSupport().postEdit(multiUndo);
				for(PageObject po : list)
					objList.remove(po);
				// Inserting at 0, 1, 2... puts the selected objects at the start in selection
				// order. Example: [A,B,C,D] with selection [C,A] becomes [B,D] and then [C,A,B,D].
				int loc = 0;
				for(PageObject po : list)
					objList.add(loc++, po);								
				if(!linkedObjs.isEmpty() && spannedPage != null)
				{
					List<PageObject> facingPageList = spannedPage.getPageObjects();
					for(PageObject linkedObj : linkedObjs)
						facingPageList.remove(linkedObj);
					loc = 0;
					for(PageObject linkedObj : linkedObjs)
						facingPageList.add(loc++, linkedObj);
				}
			}
			else 
			{
				// Forward and backward move only the first selected object, plus its linked
				// partner, by one step.
				PageObject obj = list.get(0);
				PageObject linkedObj = null;
				
				int i = objList.indexOf(obj);
				CompoundEdit multiUndo = new CompoundEdit();
				multiUndo.addEdit(new Undo_OrderEdit(p, obj, i));
				if(obj.isSpanning())
				{
					linkedObj = obj.findLinkedObject();
					if(linkedObj != null)
					{
						if(spannedPage == null)
							spannedPage = linkedObj.getParentComponent();
						multiUndo.addEdit(new Undo_OrderEdit(spannedPage, linkedObj, 
								spannedPage.getPageObjects().indexOf(linkedObj)));
					}
				}
				multiUndo.end();
				app.getUndoSupport().postEdit(multiUndo);
				if(action.contentEquals(Res.get("Item_Forward")))
				{
					// Steps over one neighbouring BackgroundObject, so a single background object
					// does not count as the step. Example: [A,Bg,C] with A at 0 gives loc 2;
					// removing A leaves [Bg,C] and inserting at 2 gives [Bg,C,A]. With [A,Bg], loc
					// reaches the size and nothing moves.
					if( i < objList.size() - 1)
					{
						int loc = i + 1;
						if(objList.get(loc) instanceof BackgroundObject)
							++loc;
						if(loc < objList.size())
						{
							// Removing first shrinks the list, so inserting at i+1 places obj just
							// after its former upper neighbour: [A,B,C] with A at 0 becomes
							// [B,A,C].
							p.removePageObject(i);
							p.insertPageObject(obj, loc);
						}
					}
					if(linkedObj != null && spannedPage != null)
					{
						List<PageObject> facingPageList = spannedPage.getPageObjects();
						// The linked object's own index on the facing page is looked up, since it
						// need not match obj's index.
						i = facingPageList.indexOf(linkedObj);
						if( i < facingPageList.size() - 1)
						{
							int loc = i + 1;
							if(facingPageList.get(loc) instanceof BackgroundObject)
								++loc;
							if(loc < facingPageList.size())
							{
								spannedPage.removePageObject(i);
								spannedPage.insertPageObject(linkedObj, loc);
							}
						}
					}
				}
				else if(action.contentEquals(Res.get("Item_Backward")))
				{
					// Mirror of the forward case: [A,B,C] with C at 2 gives loc 1 and becomes
					// [A,C,B]; a BackgroundObject just below is skipped, and nothing moves if loc
					// would drop below 0.
					if(i > 0)
					{
						int loc = i - 1;
						if(objList.get(loc) instanceof BackgroundObject)
							--loc;
						if(loc >= 0)
						{
							objList.remove(obj);
							objList.add(loc, obj);
						}
					}
					if(linkedObj != null && spannedPage != null)
					{
						List<PageObject> facingPageList = spannedPage.getPageObjects();
						i = facingPageList.indexOf(linkedObj);
						if(i > 0)
						{
							int loc = i - 1;
							if(facingPageList.get(loc) instanceof BackgroundObject)
								--loc;
							if(loc >= 0)
							{
								facingPageList.remove(linkedObj);
								facingPageList.add(loc, linkedObj);
							}
						}
					}
				}
				
			}
			// Clears the list returned by getSelectedObjects after whichever reorder branch ran.
			list.clear();
			app.getCommander().projectDirty = true;
			p.redraw = true;
			canvas.render();
		}		
	}
	
	public void managePageLayers()
	{
		MainDialog app = Builder.mainDialog;
		ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
		if(nodeInfo != null)
		{
			ProjectComponent page = nodeInfo.getNodeComponent();
			if(page instanceof Category)
			{
				page = app.getCanvas().getSlideShowPage((Category)page);
			}
			ObjectLayerDialog dlog = new ObjectLayerDialog(app.getFrame(), page);
			dlog.setLocationRelativeTo(app.getCanvas());
			dlog.setVisible(true);
			// The page is flagged for redraw, the project marked dirty and the page re-rendered
			// only when success is set after setVisible returns; the dialog is disposed either
			// way.
			if(dlog.success)
			{
				page.redraw = true;
				app.setProjectDirty();
				app.getCanvas().render(page);
			}
			dlog.dispose();			
		}
	}
		
}
