/*
 * Shows the photos of the current image directory in a scrolling list under a header with the
 * folder title and a photo count, plus a popup where a folder tree and a preview list let the user
 * pick another directory. The popup's folder chooser is built lazily. On the first
 * popupVisibleAction it starts a spinner and initChooser builds the chooser on a background
 * thread, then swaps it in on the event thread. Tree selection refreshes the preview list, and a
 * double-click on a different folder passes an "Open" event to handleOpenAction. Project events
 * reload, clear or redirect the main list through the shared imageDir preference.
 */
package com.gallarel.framework.ui;

import com.jidesoft.plaf.LookAndFeelFactory;
import com.jidesoft.plaf.basic.LazyMutableTreeNode;
import com.jidesoft.swing.FolderChooser;
import com.gallarel.event.ProjectEvent;
import com.gallarel.event.ProjectListener;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.MainDialog;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.UsableFileFilter;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.fuse.ResourceLoader;

public class PhotoGallery extends GalleryPanel
{
    /**
     * photoList is the main gallery list, while imageList is the popup's preview list that follows
     * the chooser tree's selection.
     */
    protected PhotoList photoList;
    protected PhotoList imageList;
    protected JFileChooser chooser;
    protected JTree chooserTree;
    protected JLabel selectionLabel;
    /**
     * Mirrors the number shown in countLabel and is changed only through setCount.
     */
    protected int count = 0;
    protected JLabel countLabel;
    protected UsableFileFilter imageFileFilter;
    /**
     * Non-null until the chooser has been swapped into the popup, so popupVisibleAction treats
     * null as "chooser ready".
     */
    protected InfiniteProgressPanel waitMsg;
    /**
     * Set on the first popup showing so that later showings during the build do not start
     * initChooser a second time.
     */
    private boolean chooserBuilding = false;
    protected JScrollPane imageListScrollPane;

    /**
     * Filled from the named resource keys rather than in code, and read once when the header
     * labels are built.
     */
    @InjectedResource(key = "PhotoPanel.selectionColor") protected Color selectionColor;
    @InjectedResource(key = "PhotoPanel.countColor") protected Color countColor;
    
    public PhotoGallery(MainDialog pApp)
    {
        this(pApp, "");
    }

	public PhotoGallery(MainDialog pApp, String title)
    {
        // The superclass receives the popup title, a 668x500 popup size and the popup tooltip.
        super(pApp, title, true, Res.get("PhotoGallery.popup.title"),
        	new Dimension(668, 500), Res.get("PhotoGallery.popup.tooltip"));
        title = "";
        selectionLabel.setText(Utility.formatRes("PhotoGallery.folder", title));
    }
	
    @Override
    public Dimension getPreferredSize() {
    	// Takes the size from the main list's prototype cell, so that prototype must be a
    	// Component or the cast throws.
    	return ((Component) photoList.getPrototypeCellValue()).getPreferredSize();
    }
    
    public String getTitle() {
    	// Returns the formatted label text, not the raw title, so after setTitle("x") it gives the
    	// "PhotoGallery.folder" resource formatted with x.
    	return selectionLabel.getText();
    }
    
    public void setTitle(String pTitle) {
    	title = pTitle;
    	selectionLabel.setText(Utility.formatRes("PhotoGallery.folder", title));
    }
    
    public void setCount(int pCount) {
        count = pCount;
        // The leading space separates the number from the count caption label placed before it.
        countLabel.setText(" " + String.valueOf(count));
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();
        
        JComponent titlePanel = createContentsHeader();
        
        // pack components together
        contents.add(titlePanel, BorderLayout.NORTH);

        // Only files whose extensions appear in this comma-separated list are shown, and the same
        // filter is reused for the preview list.
        imageFileFilter = new UsableFileFilter(Utility.toArray(
				"jpeg,jpg,gif,tif,tiff,pct,pict,pic,bmp,png,jp2,qtif,qti,dib,jpe," +
				"pntg,pnt,mac,tga,targa"));
        photoList = new PhotoList(this);
        photoList.setOpaque(false);
        photoList.setFilter(imageFileFilter);
        
        contents.add(createPhotoListPane(photoList), BorderLayout.CENTER);
        
        // Builds the popup now, so waitMsg exists before any popupVisibleAction runs.
        createPopupContents();
        
        // monitor loading of project
        ((AppFrame)app).addProjectListener(new PhotoProjectListener());           	
        
        openAction = new DirectoryChangedAction();
    }
    
    protected JComponent createPhotoListPane(PhotoList photoList) {
    	ArrowScrollPane photoScroll = new ArrowScrollPane(photoList, SwingConstants.VERTICAL);
    	photoScroll.setOpaque(false);
    	return photoScroll;
    }
    
    protected JComponent createContentsHeader() {
        selectionLabel = new JLabel();
        selectionLabel.setIconTextGap(0);
        selectionLabel.setFont(selectionLabel.getFont().deriveFont(Font.BOLD));
        selectionLabel.setForeground(selectionColor);

        countLabel = new JLabel(" " + String.valueOf(count));
        countLabel.setForeground(countColor);
        Box countBox = Box.createHorizontalBox(); 
        JLabel lbl = new JLabel(Res.get("PhotoGallery.count"));
        lbl.setForeground(countColor);
        countBox.add(lbl);
        countBox.add(countLabel);

        JPanel titlePanel = new JPanel(new BorderLayout());
        titlePanel.setBorder(BorderFactory.createEmptyBorder(2,2,0,0));
        titlePanel.setOpaque(false);

        titlePanel.add(selectionLabel, BorderLayout.NORTH);
        titlePanel.add(countBox, BorderLayout.SOUTH);
        
        return titlePanel;
    }
    
	public void createPopupContents()
	{
        // The preview list has no owning gallery, unlike photoList, which receives this panel.
        imageList = new PhotoList(null, false, false, false);
        imageList.setLayoutOrientation(JList.VERTICAL);
		// The prototype is rendered from a null value, so every preview cell gets the same fixed
		// size.
		imageList.setPrototypeCellValue(
				imageList.getCellRenderer().getListCellRendererComponent(
				imageList, null, 0, false, false));
		imageList.setFilter(imageFileFilter);
		imageList.setNoPhotosMessage(Res.get("PhotoGallery.popup.msg.nophotos"));
		
		// use empty scroll pane borders while building the preview panel
		Border origBorder = UIManager.getBorder("ScrollPane.border");
		Border origViewBorder = UIManager.getBorder("ScrollPane.viewportBorder");
		ResourceLoader loader = ResourceInjector.get().getLoader();
    	String lafClassName = loader.get("common.lafClassName");
        if (lafClassName != null) {
        	UIManager.put("ScrollPane.border", BorderFactory.createEmptyBorder(2,2,2,2));
        	UIManager.put("ScrollPane.viewportBorder", BorderFactory.createEmptyBorder());
        }	
        
        imageListScrollPane = new JScrollPane(imageList); 
        imageListScrollPane.setOpaque(false);
        imageListScrollPane.getViewport().setOpaque(false);
        // Wraps the pane's own border in a titled border that uses the popup title color.
        imageListScrollPane.setBorder(BorderFactory.createCompoundBorder(
        	BorderFactory.createTitledBorder(
            BorderFactory.createEmptyBorder(), Res.get("PhotoGallery.popup.preview.label"),
            TitledBorder.LEADING, TitledBorder.TOP, 
            UIManager.getFont("TitledBorder.font"), popupTitleTextColor), 
            imageListScrollPane.getBorder()));
        imageListScrollPane.setBorder(BorderFactory.createCompoundBorder(
        	BorderFactory.createEmptyBorder(0,0,0,0), 
            imageListScrollPane.getBorder()));
            
        // The cast requires a DefaultListCellRenderer. For example, a 150-pixel cell and a
        // 16-pixel scroll bar give a width of 150 + 16 + 20 = 186.
        Dimension size = ((DefaultListCellRenderer)imageList.getCellRenderer()).getPreferredSize();
		imageListScrollPane.setPreferredSize(new Dimension(
				size.width + UIManager.getInt("ScrollBar.width") + 20, size.height));
		
		if (lafClassName != null) {
    		UIManager.put("ScrollPane.border", origBorder);
    		UIManager.put("ScrollPane.viewportBorder", origViewBorder);
        }	

        // The spinner fills the popup's center until the background thread replaces it with the
        // chooser.
        waitMsg = new InfiniteProgressPanel("Building directory list. Please wait...", 14, 0.0f);
        popupPanel.add(waitMsg, BorderLayout.CENTER);
	}
	
	protected void initChooser() {
		// The chooser is created off the event thread, so the popup can show the spinner in the
		// meantime.
		Thread backgroundThread = new Thread() {
			@Override
			public void run() {
				// build components for Image Directory chooser
		        LookAndFeelFactory.installJideExtension(0);
		        chooser = new FolderChooser();        
		        chooser.setControlButtonsAreShown(false);
		        ((FolderChooser)chooser).setNavigationFieldVisible(false);
		        ((FolderChooser)chooser).setRecentListVisible(false);
		        ((FolderChooser)chooser).setAvailableButtons(0);
		        chooser.getComponent(0).setVisible(false);
		        // Walks the chooser's component tree to find the scroll pane holding the folder
		        // JTree, and sets chooserTree from it.
		        attachTreeListener(chooser);
		        
		        chooser.setBorder(BorderFactory.createCompoundBorder(
		        	BorderFactory.createTitledBorder(
	                BorderFactory.createEmptyBorder(), 
	                Res.get("PhotoGallery.popup.chooser.label"), TitledBorder.LEADING, TitledBorder.TOP,
	                UIManager.getFont("TitledBorder.font"), popupTitleTextColor), 
	                chooser.getBorder()));
	        
			    // The initial selection is the stored image directory after
			    // FileUtils.validateImageDir.
			    File file  = new File(Prefs.getInstance().imageDir);
			    file = FileUtils.validateImageDir(file);
			    chooser.setSelectedFile(file); 
			        
				// replace the wait message with the chooser
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						waitMsg.stop();
						popupPanel.remove(waitMsg);
						waitMsg = null;
						JPanel chooserPanel = new JPanel(new BorderLayout());
						chooserPanel.setOpaque(false);
						chooserPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
						chooserPanel.add(imageListScrollPane, BorderLayout.EAST);
						chooserPanel.add(chooser, BorderLayout.CENTER);
				        popupPanel.add(chooserPanel, BorderLayout.CENTER);
				        // If the popup is already showing, it is laid out again and
				        // popupVisibleAction reruns, now selecting the directory and focusing the
				        // tree.
				        if (popupPanel.isVisible()) {
				        	popupPanel.invalidate();
				        	popupPanel.revalidate();
				        	popupVisibleAction();
				        }
				        // Relies on attachTreeListener having found a scroll pane, since
				        // chooserTree is set only there.
				        chooserTree.requestFocusInWindow();
					}
				});
			}
			
			// monitor tree in chooser to load pics when directory is selected
			private void attachTreeListener(Component child) {
		        // The walk stops at each scroll pane and does not descend into it. If several are
		        // found, chooserTree ends up as the last one.
		        if (child instanceof JScrollPane) {
		        	JScrollPane scroll = (JScrollPane)child;
		    		chooserTree = (JTree)scroll.getViewport().getView();
		    		Dimension dim = chooserTree.getPreferredSize();
		    		// The width keeps the tree's preferred width, and the height is fixed per
		    		// operating system.
		    		dim.height = Utility.isWindowsOS() ? 386 : 377;
		    		scroll.setPreferredSize(dim);

		    		// add mouse listener to tree to invoke open action on double-click
		    		chooserTree.addMouseListener(new MouseAdapter() {
		    			@Override
		    			public void mouseClicked(MouseEvent me) {
		    				// Only a double-click counts, and it opens only when the selected
		    				// folder differs from the stored directory. A double-click on the
		    				// current folder does nothing.
		    				if (me.getClickCount() == 2) {
		    				    File curDir  = new File(Prefs.getInstance().imageDir);
		    				    curDir = FileUtils.validateImageDir(curDir);
		    				    File selectedDir = chooser.getSelectedFile();
		    				    
		    				    if (!selectedDir.equals(curDir)) {
		    				    	handleOpenAction(new ActionEvent(chooserTree, 
		    				    		ActionEvent.ACTION_PERFORMED, "Open"));
		    				    }
		    				}	
		    			}
		    		});
		    		
		    		// add selection listener to tree to update photo list when selection changes
		    		chooserTree.addTreeSelectionListener(new TreeSelectionListener() { 
		    			@Override
		    			public void valueChanged(TreeSelectionEvent e) {
		    				TreePath currentDirectoryPath = chooserTree.getSelectionPath();
		    				    
		    				if (currentDirectoryPath != null) {
		    					// The node's text is taken as a directory path, and the cast
		    					// requires a LazyMutableTreeNode.
		    					LazyMutableTreeNode treeNode = (LazyMutableTreeNode)currentDirectoryPath.getLastPathComponent();
		    					File currentDirectory = new File(treeNode.toString());
		    					// Keeps the chooser's current directory in step with the tree,
		    					// since DirectoryChangedAction reads it when opening.
		    					chooser.setCurrentDirectory(currentDirectory);
		    					imageList.handleImageDirChange(currentDirectory.getAbsolutePath());
		    				}
		    				else {
		    					// With no selection the preview list is emptied.
		    					imageList.clearList();
		    				}
		    			}
		    		});
		        }
		        else {
		        	// Panels passed on the way down lose their borders before their children are
		        	// searched.
		        	if (child instanceof JPanel) {
		        		((JPanel)child).setBorder(BorderFactory.createEmptyBorder());
		        	}
		        	
		        	for (Component c : ((Container)child).getComponents()) {
		        		attachTreeListener(c);
		        	}
		        }
			}
		};
		backgroundThread.start();
    }
    
    public PhotoList getPhotoList() {
    	return photoList;
    }
    
    @Override
    protected void popupVisibleAction() {
	    // The stored directory is read and validated on every showing.
	    File file  = new File(Prefs.getInstance().imageDir);
	    file = FileUtils.validateImageDir(file);
	    if (waitMsg == null) {
	    	chooser.setSelectedFile(file); 
	    	chooserTree.requestFocusInWindow();
	    }
	    else if (!chooserBuilding) {
			chooserBuilding = true;
			waitMsg.start();
			initChooser();
	    }
    }

    private class DirectoryChangedAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Installs a fresh filter for the same extensions, replacing any filter an IMAGE_ADDED
			// event put in place.
			photoList.setFilter(new UsableFileFilter(Utility.toArray(
				"jpeg,jpg,gif,tif,tiff,pct,pict,pic,bmp,png,jp2,qtif,qti,dib,jpe,"+
				"pntg,pnt,mac,tga,targa")));
			// The stored directory is the chooser's current directory, which the tree selection
			// listener last set. It is also written to the "ImageDir" property.
			Prefs.getInstance().imageDir = chooser.getCurrentDirectory().getAbsolutePath();
			Prefs.getInstance().setProperty("ImageDir", Prefs.getInstance().imageDir);
			photoList.handleImageDirChange(Prefs.getInstance().imageDir);
        }
    }
    
    // update the photo list on project events
    private class PhotoProjectListener implements ProjectListener
    {
		@Override
		public void projectAction(ProjectEvent e) {
			// Event types without a case here are ignored.
			switch (e.getEvent()) {
				case OPENED:
					photoList.handleImageDirChange(Prefs.getInstance().imageDir);
					break;					

				case CLOSED:
					photoList.clearList();
					// Closing a project empties the list and resets the header to an empty title
					// and a count of 0.
					setTitle("");						// clear title
					setCount(0);
					break;					

				case NEW:
					photoList.handleImageDirChange(Prefs.getInstance().imageDir);
					break;					

				case IMAGE_ADDED:
					// The event's filter replaces the list's filter only when one is supplied.
					if (e.getFilter() != null) {
						photoList.setFilter(e.getFilter());
					}
					String path = e.getPath();
					// Acts only when the event's path differs from the stored directory.
					if (path != null && !path.contentEquals(Prefs.getInstance().imageDir)) {
						// A path containing this literal does not replace imageDir, yet the
						// property is still written and the list reloads from the unchanged
						// directory.
						if (!path.contains("iPhoto Library")) {
							Prefs.getInstance().imageDir = path;
						}
						Prefs.getInstance().setProperty("ImageDir", Prefs.getInstance().imageDir);
						photoList.handleImageDirChange(Prefs.getInstance().imageDir);
    				}
					break;					
			}
		}
    }
}
