/*
 * Base panel for the layout tab: it shows thumbnails of page templates for the current orientation
 * and applies the chosen template to the current page. readLayouts frees the old thumbnails and
 * queues a reload that fills layoutList with icons and fileList with the matching .xml template
 * files at the same indexes. list_valueChanged uses that shared index to pick the file.
 * setCurrentPage enables the list and the add-box button only for an unlocked page, and subclasses
 * lay out the widgets in jbInit.
 */
package com.gallarel.framework.ui.ccControls;

import com.gallarel.framework.Builder;
import com.gallarel.model.ImageObject;
import com.gallarel.model.Page;
import com.gallarel.model.ProjectComponent;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.undo.Undo_AddEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

/**
 * Layout tab controller for Calendar Canvas Project (snip tab at ui)
 */
public abstract class LayoutControls extends JPanel implements LayoutEditInterface
{
	/**
	 * Enabled only while an unlocked page is current.
	 */
	protected AbstractButton addBox;
	protected JList layoutList;
	protected JScrollPane scrollPane = new JScrollPane();

	/**
	 * Template .xml files, one for each thumbnail in layoutList, at the same index.
	 */
	protected List<File> fileList;

	@InjectedResource(key="CCLayouts.panelTextColor")
	protected Color panelTextColor;

    public LayoutControls()
    {
    	// Resources are injected before jbInit so the layout can already use panelTextColor.
    	ResourceInjector.get().inject(true, this);
		try {
            jbInit();
        } catch (Exception exception) {
			ErrorHandler.handleError(exception);
        }
        fileList = new Vector<File>();
    }
    protected abstract void jbInit() throws Exception;

    /**
     * Adds an empty square image box centred on the whole canvas rather than on the view: with
     * CanvasWidth 1000 and a size of 400, x is 300.
     */
    protected void addTemplateBox()
    {
        ProjectComponent page = Builder.mainDialog.getCanvas().getCurrentRendering();
        if (page != null)
        {
			ImageObject obj = new ImageObject(page);
			int size = (int)( 900 * ProjectDefines.getScaleFactor( ProjectDefines.X_AXIS ));
			int x = (ProjectDefines.CanvasWidth - size)/2;
			int y = (ProjectDefines.CanvasHeight - size)/2;
			obj.setBoundary(new Rectangle(x, y, size, size ));
        	page.addPageObject(obj);

        	Builder.mainDialog.getUndo().postEdit(new Undo_AddEdit(page, obj));
        	obj.parent = Builder.mainDialog.getCanvas();
    		obj.parent.setSelectedObject(obj);
        	((Page )page).redraw = true;
        	Builder.mainDialog.setProjectDirty();
        	Builder.mainDialog.getCanvas().render();
        	// Re-runs setCurrentPage so the controls match the page's lock state.
        	setCurrentPage(page);
	    }
	}
	/**
	 * Reloads the layout thumbnails from the page template folder.
	 * @param pageSize
	 */
	public void readLayouts(int pageSize)
	{
		// Old icons are flushed to release their image data before the list is refilled.
		int size = layoutList.getModel().getSize();
		for (int c = 0; c < size; c++)
		{
			ImageIcon image = (ImageIcon)layoutList.getModel().getElementAt(c);
			image.getImage().flush();
		}
		fileList.clear();
		layoutList.removeAll();

		// The reload is queued on the event thread with invokeLater rather than run inside this
		// call.
		SwingUtilities.invokeLater(new Runnable() {
			public void run(){
				readLayouts();
			}
		});
	}
	/**
	 * Loads one thumbnail for each .jpg or .png in the template folder for the current
	 * orientation; nothing is loaded when that folder is missing.
	 */
	private void readLayouts()
	{
		String folder = Res.get("ComponentsDir") + File.separator +
						Res.get("TemplateDir") + File.separator +
						Res.get("PageTemplateDir");
		// orientation 1: square, 2: portrait
		if (ProjectDefines.getOrientation() == 1) {
			folder += Res.get("Dir_Square");
		} else if (ProjectDefines.getOrientation() == 2) {
			folder += Res.get("Dir_Portrait");
		}
		File topDir = new File(folder);
		if (topDir.exists() && topDir.isDirectory())
		{
			File[] files = topDir.listFiles(new TemplateSelectorFilter(".jpg", ".png"));
			Vector<ImageIcon> v = new Vector<ImageIcon>();
			// Thumbnails are 114 high and 152, 114 or 86 wide for the default, square and portrait
			// orientations.
			int hSize = 152;
			if (ProjectDefines.getOrientation() == 1) {
				hSize = 114;
			} else if (ProjectDefines.getOrientation() == 2) {
				hSize = 86;
			}
			BufferedImage preview;
			// lower the log level while the thumbnails are loaded
			int oldLevel = Builder.LOG_LEVEL; 
			// Logging is set to level 0 for the loop and restored after it.
			Builder.configureLogger( 0 );
			for (int i = 0; i < files.length; i++)
			{
				try {
					preview = ImageToolKit.loadImage(files[i]);
					// getScaledInstance returns a separate image, so the full-size preview can be
					// flushed right away.
					ImageIcon image = new ImageIcon(preview.getScaledInstance(hSize, 114, Image.SCALE_FAST));
					preview.flush();
					preview = null;
					v.add(image);
					// The template file is the image's path with its extension replaced by .xml,
					// so a.png pairs with a.xml.
					String str = FileUtils.getFileNameExtensionRemoved(files[i].getAbsolutePath());
					fileList.add(new File(str + ".xml"));
				} catch (Throwable t) {
					// An image that fails to load is logged and skipped, so one bad file does not
					// stop the rest.
					ErrorHandler.logError(t);
				}
			}
			Builder.configureLogger(oldLevel);
			layoutList.setListData(v);
		}
	}
    /**
     * Reacts only to the final selection event and applies the template file at the selected index
     * to the current page. Selections on every page are cleared first; a missing or locked page is
     * left unchanged, and template texts are set only when setPageTemplate returns true.
     */
    protected void list_valueChanged(ListSelectionEvent e)
    {
		if (!e.getValueIsAdjusting()) 
		{
			int i = layoutList.getSelectedIndex(); 
			if (i >= 0) 
			{
				File file = fileList.get(i);

				// clear all selected objects (all pages!) first so delete not effect
				Builder.mainDialog.getCanvas().setSelectedObject(null);
				Builder.mainDialog.getAlbumEditPanel().selectPageObjects(null);

				ProjectComponent page = Builder.mainDialog.getCanvas().getCurrentRendering();
				if (page != null && !page.isLocked()) 
				{
					if ( ((Page )page).setPageTemplate(file) ) {
						((Page )page).setPageTemplateTexts(file);
					}
				}
			}
		}
    }

    /**
     * Accepts a file when FileUtils.getExtension of its name equals any of the given extensions,
     * ignoring case.
     */
    class TemplateSelectorFilter implements FileFilter
	{
		private String[] extensions;

		TemplateSelectorFilter( String...exts )
		{
			extensions = exts;
		}
		public boolean accept(File file)
		{
			for (int i = 0; i < extensions.length; i++) {
				if (extensions[i].equalsIgnoreCase(FileUtils.getExtension(file.getName()))) {
					return true;
				}
			}
			return false;
		}
	}
	/**
	 * Disables the list and the add-box button when there is no page or the page is locked.
	 */
	public void setCurrentPage(ProjectComponent pc)
	{
		boolean enable = true;
		if (pc == null ||
			(pc != null && pc.isLocked())) {
			enable = false;
		}
		scrollPane.setEnabled(enable);
		addBox.setEnabled(enable);
	}
}
