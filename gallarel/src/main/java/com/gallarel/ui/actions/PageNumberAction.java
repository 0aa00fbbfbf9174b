/*
 * Sets up page numbering for the project, either through a dialog or by switching numbering on or
 * off for the category selected in the project tree. Both paths refresh the same way afterwards.
 * They mark the project dirty, flag the current rendering for redraw, render the canvas and
 * repaint every slide in the page table so the change shows at once.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.PageNumberingDlog;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.model.Category;
import com.gallarel.model.PageNumber;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.KeyStroke;

public class PageNumberAction extends ApplicationAction {
  public PageNumberAction() {
    super("Page Numbering...");
    // Menu shortcut key plus semicolon.
    putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_SEMICOLON, 
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));   
  }

  public int doAction() {
    MainDialog app = Builder.mainDialog;
    PageNumberingDlog dlog = new PageNumberingDlog(app.getFrame());
    dlog.setLocationRelativeTo(app.getFrame());
    dlog.setVisible(true);
    // A cancelled dialog leaves the project clean and triggers no redraw.
    if (dlog.success) {
      app.setProjectDirty();
      app.getCanvas().getCurrentRendering().redraw = true;
      app.getCanvas().render();
      app. getPageTable().repaintAllSlides();
    }
    return 0;
  }
  
  /**
   * Acts only when the selected tree node holds a Category; no selection or any other node returns
   * with nothing changed. If the category holds several PageNumber objects, the loop keeps the
   * last one found.
   */
  public void setPageNumberSetting(boolean turnItOn) {
    PageNumber pageNumber = null;
    ProjTreeNode nodeInfo = Builder.mainDialog.getProjTree().getSelectedNode();
    if (nodeInfo == null) return; 
    ProjectComponent section = nodeInfo.getNodeComponent();
    if( (section == null) || ! (section instanceof Category) ) return; 
    List<PageObject> list = section.getPageObjects();
    if (list != null) {
      for (PageObject object : list) {
        if (object instanceof PageNumber) pageNumber = (PageNumber) object; 
      }
    }
    
    // If no page number object is currently attached to this section, create one and add.
    if (pageNumber == null) {
      // A new page number defaults to 12-point black Serif in the lower outside position, with
      // numberOnFirstPage set to 0.
      pageNumber = new PageNumber(section);
      pageNumber.setPropertyValue("fontName", "Serif");
      pageNumber.setPropertyValue("fontSize", "12");
      pageNumber.setPropertyValueInt("fontColor",Color.BLACK.getRGB());
      pageNumber.setPropertyValue("location", 
          PageNumber.PageNumberLocation.LOWER_OUTSIDE.toString());  
      pageNumber.setPropertyValueInt("numberOnFirstPage",0);	  
      section.addPageObject(pageNumber);
    }
    // Only this flag is set on an existing page number, so its font and position settings are
    // kept.
    pageNumber.setPropertyValueBoolean("pageNumbers", turnItOn);

    MainDialog app = Builder.mainDialog;
    app.setProjectDirty();
    app.getCanvas().getCurrentRendering().redraw = true;
    app.getCanvas().render();
    app. getPageTable().repaintAllSlides();
  }
}
