/*
 * Builds a JIDE FolderChooser in this thread, hides its buttons, navigation field and recent list,
 * adds a titled border and selects the preferred image directory. It then hands the layout change
 * to the event dispatch thread, where the popup panel's wait message is replaced by a panel
 * holding the chooser and the image list. Results go into fields of the shared PhotoGallery
 * (chooser, chooserTree, waitMsg) that the gallery's own code reads. configureChooser walks the
 * chooser's component tree to find the folder tree, sizes it, and wires selection to refresh the
 * image list and double-click to open.
 */
package com.gallarel.framework.ui;

import com.jidesoft.plaf.LookAndFeelFactory;
import com.jidesoft.plaf.basic.LazyMutableTreeNode;
import com.jidesoft.swing.FolderChooser;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

final class ChooserThread extends Thread {
	/**
	 * Shared gallery whose chooser, chooserTree and waitMsg fields this thread sets or clears.
	 */
	final PhotoGallery gallery;

	ChooserThread(PhotoGallery gallery){
		this.gallery = gallery;
	}

	/**
	 * Initialize the chooser in a separate thread.
	 * Replace the wait message panel with the chooser.
	 * Update the display.
	 */
	@Override
	public final void run() {
		// Done before the FolderChooser is constructed so the JIDE component finds its UI defaults
		// installed.
		LookAndFeelFactory.installJideExtension(0);
		gallery.chooser = new FolderChooser();
		gallery.chooser.setControlButtonsAreShown(false);
		((FolderChooser)gallery.chooser).setNavigationFieldVisible(false);
		((FolderChooser)gallery.chooser).setRecentListVisible(false);
		((FolderChooser)gallery.chooser).setAvailableButtons(0); //Set to none for here
		//Now hide the label sticking outside the custom panel
		gallery.chooser.getComponent(0).setVisible(false);
		// Must run before the EDT task below, because it is what assigns gallery.chooserTree,
		// which that task focuses.
		configureChooser(gallery.chooser);
		// The chooser's existing border is kept as the inner part of the compound border, under
		// the new titled one.
		gallery.chooser.setBorder(
				BorderFactory.createCompoundBorder(
					BorderFactory.createTitledBorder(
						BorderFactory.createEmptyBorder(),
						Res.get("PhotoGallery.popup.chooser.label"),
			   			TitledBorder.LEADING,
			   			TitledBorder.TOP,
			   			UIManager.getFont("TitledBorder.font"),
			   			gallery.popupTitleTextColor),
		   			gallery.chooser.getBorder()));
		// The stored preference is passed through validateImageDir, and that result becomes the
		// initial selection.
		File fImageDir = new File(Prefs.getInstance().imageDir);
		File vImageDir = FileUtils.validateImageDir(fImageDir);
		gallery.chooser.setSelectedFile(vImageDir);
		// It is vital that the swing gui be changed on the EDT in order to avoid threading violations
		SwingUtilities.invokeLater(new Runnable(){
			public final void run() {
				// The wait message is stopped before removal and the field nulled, so nothing
				// later sees the old panel.
				gallery.waitMsg.stop();
				gallery.popupPanel.remove(gallery.waitMsg);
				gallery.waitMsg = null;
				JPanel innerPanel = new JPanel(new BorderLayout());
				innerPanel.setOpaque(false);
				innerPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
				innerPanel.add(gallery.imageListScrollPane, BorderLayout.EAST);
				innerPanel.add(gallery.chooser, BorderLayout.CENTER);
				gallery.popupPanel.add(innerPanel, BorderLayout.CENTER);
				// Relayout and popupVisibleAction run only when the popup is already showing.
				if (gallery.popupPanel.isVisible()) {
					gallery.popupPanel.invalidate();
					gallery.popupPanel.revalidate();
					gallery.popupVisibleAction();
				}
				gallery.chooserTree.requestFocusInWindow();
			}
		});
	}

	/**
	 * Recursively visit the chooser components to find the FolderChooser's
	 * tree and set up the listeners for it.
	 *
	 * @param comp The Component to visit.
	 */
	private void configureChooser(Component comp) {
		// The first JScrollPane met in this depth-first walk is taken as the tree's pane and its
		// view is cast to JTree.
		if (comp instanceof JScrollPane) {
			JScrollPane pane = (JScrollPane) comp;
			gallery.chooserTree = (JTree) pane.getViewport().getView();
			Dimension treeSize = gallery.chooserTree.getPreferredSize();
			// Fixed tree height per platform
			treeSize.height = Utility.isWindowsOS()? 386: 377;
			pane.setPreferredSize(treeSize);
			gallery.chooserTree.addMouseListener(new MouseAdapter(){
				@Override
				public final void mouseClicked(MouseEvent me) {
					// A double-click opens the selected folder, except when it equals the
					// validated preference directory, which does nothing.
					if (me.getClickCount() == 2) {
						File fImageDir = new File(Prefs.getInstance().imageDir);
						File vImageDir = FileUtils.validateImageDir(fImageDir);
						File file = gallery.chooser.getSelectedFile();
						if (file.equals(vImageDir)) {
						} else {
							gallery.handleOpenAction(new ActionEvent(gallery.chooserTree, ActionEvent.ACTION_PERFORMED, "Open"));
						}
					}
				}
			});
			gallery.chooserTree.addTreeSelectionListener(new TreeSelectionListener(){
				public final void valueChanged(TreeSelectionEvent e) {
					TreePath path = gallery.chooserTree.getSelectionPath();
					if (path != null) {
						// The node's string form is used as the folder path for both the chooser
						// and the image list.
						LazyMutableTreeNode node = (LazyMutableTreeNode) path.getLastPathComponent();
						File file = new File(node.toString());
						gallery.chooser.setCurrentDirectory(file);
						gallery.imageList.handleImageDirChange(file.getAbsolutePath());
					}
					// No selection: clear the preview list
					else {
						gallery.imageList.clearList();
					}
				}
			});
		} else {
			// Every other component has any JPanel border removed and its children searched the
			// same way.
			if (comp instanceof JPanel) ((JPanel) comp).setBorder(BorderFactory.createEmptyBorder());
			Component[] children = ((Container) comp).getComponents();
			for (Component aChildren : children) {
				configureChooser(aChildren);
			}
		}
	}

}
