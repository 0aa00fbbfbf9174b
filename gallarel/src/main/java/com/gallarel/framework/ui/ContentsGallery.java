/*
 * Shows the project tree inside a gallery panel. The constructor passes a fixed title and an empty
 * popup setup to GalleryPanel and stores the tree. init then wraps the tree in a transparent,
 * borderless scroll pane and puts it at the centre of the inherited contents panel.
 */
package com.gallarel.framework.ui;

import com.gallarel.framework.MainDialog;
import com.gallarel.util.Res;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class ContentsGallery extends GalleryPanel {

  private ProjTree projTree;
  
  public ContentsGallery(MainDialog pApp, ProjTree pProjTree) {
    super(pApp, Res.get("ContentsGallery.Title"), 
          false, "", new Dimension(0, 0), "");
    projTree = pProjTree;
    // init must run after projTree is assigned, because the scroll pane is built around that
    // field.
    init();
  }

  private void init() {
    // temporarily switch to empty borders while creating the
    // scroll pane that holds the projtree, then restore them
    Border origBorder = UIManager.getBorder("ScrollPane.border");
    Border origViewBorder = UIManager.getBorder("ScrollPane.viewportBorder");
    
    UIManager.put("ScrollPane.border", BorderFactory.createEmptyBorder());
    UIManager.put("ScrollPane.viewportBorder", BorderFactory.createEmptyBorder());

    JScrollPane scroll = new JScrollPane(projTree);
    scroll.setOpaque(false);
    scroll.getViewport().setOpaque(false);
    
    contents.add(scroll, BorderLayout.CENTER);
    
    // Putting the saved values back stops the empty borders from reaching scroll panes created
    // later elsewhere in the application.
    UIManager.put("ScrollPane.border", origBorder);
    UIManager.put("ScrollPane.viewportBorder", origViewBorder);
  }
}
