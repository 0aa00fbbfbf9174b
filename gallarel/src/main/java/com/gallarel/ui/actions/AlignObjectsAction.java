/*
 * Shows a popup of alignment and distribution commands under the clicked toolbar button and
 * forwards the chosen one to the canvas. Each item's action command is its localized label, and
 * doAlign sends labels starting with the Item_Dist_Match text to distribution and all others to
 * alignment. Items are enabled according to how many objects are selected on the canvas.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.util.Res;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.MenuElement;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class AlignObjectsAction extends ApplicationAction
{
	@InjectedResource(key="TB_align")    
	private ImageIcon largeIcon;
	
	@InjectedResource(key="TB_alignPressed")    
	private ImageIcon largeIconPressed;
	
	@InjectedResource(key="TB_alignRollover")    
	private ImageIcon largeIconRollover;
	
	@InjectedResource(key="MB_align")    
	private ImageIcon smallIcon;
	
	public AlignObjectsAction()
	{
		super(Res.get("Menu.Align"));
		injectResources();
		putValue(Action.SHORT_DESCRIPTION, Res.get("TT_Align"));
		// add icon for the toolbar
		putValue(LARGE_ICON_KEY, largeIcon);
		putValue(PRESSED_ICON_KEY, largeIconPressed);
		putValue(ROLLOVER_ICON_KEY, largeIconRollover);
		putValue(Action.SMALL_ICON, smallIcon);
	}
	
	private void injectResources()
	{
        ResourceInjector.get("images").inject(new Object[] {this});
	}

	public int doAction()
	{
		JPopupMenu j = new JPopupMenu();
		addPopupItems(j);				
		JComponent source = (JComponent) event.getSource();
		Rectangle r = source.getBounds();
		j.show(source.getParent(), r.x, r.y + r.height - 1);
		return 0;
	}	
	
	public void addPopupItems(JPopupMenu popupMenu)
	{
		ActionListener listener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String item = e.getActionCommand();
				doAlign(item);
			}
		};
		String[] itemArray =
		{
			Res.get("Item_Top"), Res.get("Item_Middle"), Res.get("Item_Bottom"), 
			Res.get("Item_Left"), Res.get("Item_Center"), Res.get("Item_Right"),
			Res.get("Item_CenterV"), Res.get("Item_CenterH"),
			Res.get("Item_DistributeH"), Res.get("Item_DistributeV") 			
		};
		for(int i = 0; i < itemArray.length; i++)
		{
			// Separators split the ten labels into groups of 3, 3, 2 and 2, placed before indices
			// 3, 6 and 8.
			if(i == 3 || i == 6 || i == 8) popupMenu.add( new JSeparator());
			JMenuItem mItem = popupMenu.add(itemArray[i]);
			// The label doubles as the command, so doAlign compares localized text.
			mItem.setActionCommand(itemArray[i]);
			mItem.addActionListener(listener);
		}
		setItemState(popupMenu.getSubElements());
	}
	
	public void doAlign(String action)
	{
		MainDialog app = Builder.mainDialog;
		
			// A wait cursor is shown while the canvas works, and the default cursor is restored
			// afterwards.
			app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			if(action.startsWith(Res.get("Item_Dist_Match")))
			{
				app.getCanvas().distributeSelectedObjects(action);
			}
			else
			{
				app.getCanvas().alignSelectedObjects(action);
			}
			app.getFrame().setCursor(Cursor.getDefaultCursor());
	}
	
	public void setItemState(MenuElement[] subElements)
	{
		// With no main dialog, the items keep their default enabled state.
		if(Builder.mainDialog != null)
		{
			int n = Builder.mainDialog.getCanvas().countSelectedObjects();
			boolean hasMultiSelected = n > 1;
			boolean hasSelectedObj = n >= 1;
			for(int i = 0; i < subElements.length; i++)
			{
				JMenuItem mItem = (JMenuItem)subElements[i];
				// getSubElements returns only MenuElements, so separators are skipped and indices
				// match itemArray: the first six items need at least two selected objects, the
				// last four need at least one. Reordering itemArray requires changing this limit.
				if(i <= 5)
				{
					mItem.setEnabled(hasMultiSelected);
				}
				else
				{
					mItem.setEnabled(hasSelectedObj);
				}
			}
		}
	}
	
}
