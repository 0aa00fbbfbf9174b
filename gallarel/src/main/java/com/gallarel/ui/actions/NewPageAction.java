/*
 * Adds pages to the node selected in the project tree. doAction(false) and doPageLayoutAction show
 * a template selector and insert the chosen number of template pages, doAction(true) takes the
 * selector's template without showing it, and addNewPage inserts a blank page. Each path goes
 * through addPage, which inserts the page into the model and page table after the last page, gives
 * it a unique id, selects it and opens a canvas frame. After adding pages, both doAction and
 * doPageLayoutAction renumber the pages, mark the project dirty and discard all undo edits.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.TemplateSelector;
import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.PageTable;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.Page;
import com.gallarel.model.ProjectComponent;
import com.gallarel.util.Res;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

@SuppressWarnings("serial")
public class NewPageAction extends ApplicationAction {
	/**
	 * Filled by injectResources before the constructor stores them as action values.
	 */
	@InjectedResource(key="TB_addPage")
	private ImageIcon largeIcon;
	@InjectedResource(key="TB_addPagePressed")
	private ImageIcon largeIconPressed;
	@InjectedResource(key="TB_addPageRollover")
	private ImageIcon largeIconRollover;
	@InjectedResource(key="MB_addPage")
	private ImageIcon smallIcon;
	
	public NewPageAction() {
		super(Res.get("Item_NewPage"));
		injectResources();
		// Accelerator is the platform menu shortcut plus the '=' key.
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, 
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
		putValue(Action.SHORT_DESCRIPTION, Res.get("TT_newPage"));
		putValue("SwingLargeIconKey", largeIcon);
		putValue(Action.SMALL_ICON, smallIcon);
		putValue("PressedIconKey", largeIconPressed);
		putValue("RolloverIconKey", largeIconRollover);
	}
	
	private void injectResources() {
	    ResourceInjector.get("images").inject(this);
	}

	/**
	 * Returns OK_OPTION only if at least one page was added; a repeat key event, no selected tree
	 * node or a cancelled selector gives CLOSED_OPTION.
	 */
	public int doAction(boolean useLastTemplate)
	{
		MainDialog app = Builder.mainDialog;
		AppCommander commander = app.getCommander();
		Page page = null;
		ProjectComponent pc;
		boolean ok = false;

		if (repeatKeyEvent == false)
		{
			ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
			// Renumbers before reading sizes so the page table is consistent before any insert.
			app.getPageTable().renumberPages();
			if (nodeInfo != null)
			{
				pc = nodeInfo.getNodeComponent();
				int quantity = 1;
				if (useLastTemplate == false) {
					// A project with an originalTheme property gets a selector built with false,
					// and any other project gets true.
					boolean doQMTemplate = (commander.project.getPropertyValue("originalTheme") != null);
					TemplateSelector dlg = new TemplateSelector(app.getFrame(), doQMTemplate == false);
					dlg.pageNameField.setText(commander.getDefaultPageName(pc));
					dlg.setLocationRelativeTo(app.getFrame());
					dlg.setVisible(true);
					if (dlg.success == true) {
						JList pageTable = app.getPageTable().getJList();
						// The list size before insertion is the index of the first new page. With
						// cover page support one row is the cover, so 6 rows give index 5, the
						// same slot addPage uses; an album with no page yet gives 0.
						int select = pageTable.getModel().getSize();
						if (FeatureMap.getInstance().get("EnableCoverPageSupport") && select > 0)
							--select; // minus Cover Page
						// Each pass asks the selector for a fresh page, and all pages get the same
						// name from the name field.
						quantity = dlg.getQuantity();
						for (int loop = 0; loop < quantity; loop++) {
							page = dlg.getSelectedTemplateAsPage();
							page.setName(dlg.pageNameField.getText());
							ok = true;
							
							// address case when no recent background object found in a new Page
							BackgroundObject bkgObj = commander.project.getBackgroundObject();
							// Each new page gets its own BackgroundObject copied from the
							// project's background, so pages do not share one instance; with none,
							// the page is added without one.
							if (bkgObj != null) {
								BackgroundObject newBkgObj = new BackgroundObject(page);
								bkgObj.copyPropertiesTo(newBkgObj);
								page.addPageObject(newBkgObj);
							}
							addPage(pc, page);
						}
						// addPage leaves the last inserted page selected; this moves the selection
						// back to the first new page, e.g. index 5 after adding three pages at 5,
						// 6 and 7.
						pageTable.setSelectedIndex(select);
						Rectangle pRect = pageTable.getCellBounds(select, select);
						pageTable.scrollRectToVisible(pRect);
					}
					
					dlg.dispose();
				}
				else {
					// skips display of the template selector
					TemplateSelector dlg = new TemplateSelector(app.getFrame(), true);
					page = dlg.getSelectedTemplateAsPage();
					dlg.dispose();
					page.setName(commander.getDefaultPageName(pc));
					// Only this path marks the page's objects as already initialized.
					page.setPageObjectsInitializedFlag(true);
					ok = true;
					addPage(pc, page);					
				}
				if (ok)
				{
					app.getPageTable().renumberPages();	
					app.setProjectDirty();
					// Undo history is discarded after pages are added.
					app.getUndoManager().discardAllEdits();
					app.refreshUndoRedo();
					// The canvas is rendered only for a single page; adding several pages leaves
					// rendering to the frames addPage opened.
					if (quantity == 1)
						app.getCanvas().render(pc);
				}
				// page is the last one added, so the edit panel reflects that page.
				if (page != null)
					app.getAlbumEditPanel().setStateForPage(page);
			}
		}
        return ok ? JOptionPane.OK_OPTION : JOptionPane.CLOSED_OPTION;
	}

	public int doAction()
	{
		return doAction(false);
	}

	/**
	 * Works like doAction(false), with these differences: it always builds the selector with true
	 * and ignores repeat key events. It adds no background object.
	 */
	public int doPageLayoutAction()
	{
		MainDialog app = Builder.mainDialog;
		AppCommander commander = app.getCommander();
		Page page = null;
		ProjectComponent pc;
		boolean ok = false;

		ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
		app.getPageTable().renumberPages();
		if (nodeInfo != null)
		{
			int quantity = 1;
			pc = nodeInfo.getNodeComponent();
			TemplateSelector dlg = new TemplateSelector(app.getFrame(), true);
			dlg.pageNameField.setText(commander.getDefaultPageName(pc));
			dlg.setLocationRelativeTo(app.getFrame());
			dlg.setVisible(true);
			if (dlg.success == true)
			{
				JList pageTable = app.getPageTable().getJList();
				// Same index rule as doAction: the list size, minus the cover page row when cover
				// support is on and the list is not empty.
				int select = pageTable.getModel().getSize();
				if (FeatureMap.getInstance().get("EnableCoverPageSupport") && select > 0)
					--select; // minus Cover Page
				quantity = dlg.getQuantity();
				for (int loop = 0; loop < quantity; loop++) {
					page = dlg.getSelectedTemplateAsPage();
					page.setName(dlg.pageNameField.getText());
					ok = true;
					addPage(pc, page);
				}
				pageTable.setSelectedIndex(select);
				Rectangle pRect = pageTable.getCellBounds(select, select);
				pageTable.scrollRectToVisible(pRect);
			}

			dlg.dispose();
			if (ok)
			{
				app.getPageTable().renumberPages();	
				app.setProjectDirty();
				app.getUndoManager().discardAllEdits();
				app.refreshUndoRedo();
				if (quantity == 1)
					app.getCanvas().render(pc);
			}
			if (page != null)
				app.getAlbumEditPanel().setStateForPage(page);
		}
        return ok ? JOptionPane.OK_OPTION : JOptionPane.CLOSED_OPTION;
	}

	/**
	 * Inserts one blank page with the default name and no dialog; unlike the other paths it does
	 * not renumber afterwards or discard undo edits.
	 */
	public void addNewPage() {
		MainDialog app = Builder.mainDialog;
		AppCommander commander = app.getCommander();
		ProjectComponent pc;

		ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
		app.getPageTable().renumberPages();
		if (nodeInfo != null)
		{
			pc = nodeInfo.getNodeComponent();
			Page page = new Page(commander.getDefaultPageName(pc));
			addPage(pc, page);
		
			app.setProjectDirty();
			app.getCanvas().render(pc);
		}
	}

	/**
	 * Appends the page after the last list row, not counting the cover page when that is
	 * supported (an album with no page yet gets it at 0). It then gives the page a unique id and
	 * selects it.
	 */
	private void addPage(ProjectComponent pc, Page page) {
		MainDialog app = Builder.mainDialog;
		AppCommander commander = app.getCommander();
		PageTable pageTable = (PageTable) app.getPageTable();
		// Example: with cover support on, 4 rows (cover plus 3 pages) give insert index 3; an
		// empty list stays 0.
		int tableSize = pageTable.getModel().getSize();
		if (FeatureMap.getInstance().get("EnableCoverPageSupport") && tableSize > 0)
			--tableSize; // minus Cover Page
		// Saves the button image of the currently selected page before the selection moves to the
		// new page.
		pageTable.savePageButtonImage(); //save image for current selected page
		
		app.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		page.setEnabled(true);
		page.redraw = true;
		// Inserts into the model at the same index used for the table below, keeping the model and
		// the list in the same order.
		pc.insertSubComponent(page, tableSize);
		page.setParent(pc);

		// The id is registered in the project's table so later calls to generateUniquePageId can
		// avoid it.
		String id = commander.project.generateUniquePageId();
		page.setPropertyValue("id", id);
		commander.project.addToPageIdTable(id);

		// The table's selection listener is removed while the row is inserted and selected, so
		// these programmatic changes do not reach it; it is added back after scrolling.
		pageTable.removeListSelectionListener(pageTable.getListSelectionListener());
		pageTable.insertPageInTable(page, tableSize);
		JList pageList = pageTable.getJList();
		pageList.setSelectedIndex(tableSize);		
		Rectangle pRect = pageList.getCellBounds(tableSize, tableSize);
		pageList.scrollRectToVisible(pRect);
		pageTable.addListSelectionListener(pageTable.getListSelectionListener());
		
		// A frame is opened and activated for the page only when the canvas is not maximized.
		if (app.isCanvasMaximized() == false) {
			JInternalFrame frame = app.addFramePage(page);
			app.activateCanvas(app.getDesktopPane().getFrameCanvas(frame)); 
		}

		// Restores the cursor set to WAIT_CURSOR at the start of this method.
		app.getFrame().setCursor(Cursor.getDefaultCursor());
	}
}
