/*
 * Builds HTML supply lists that group a page's backgrounds, embellishments, stamps, shapes and
 * images under headings, and shows them in a `PrintHtmlDialog`. The category list covers every
 * subcomponent of the selected node's category, where a selected page stands for its parent
 * category. The page list covers a single page, where a selected category stands for its slide
 * show page. Both lists build their body with `doGetPageInfoList(page)`.
 */
package com.gallarel.ui.actions;

import com.gallarel.dlog.PrintHtmlDialog;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.Category;
import com.gallarel.model.EmbellishObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ShapeObject;
import com.gallarel.model.StampObject;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;

public class SupplyListAction extends ApplicationAction {
	public SupplyListAction() {
		super(Res.get("Item_SupplyList"));

		putValue(Action.SHORT_DESCRIPTION, Res.get("TT_supplyList"));
	}

	/**
	* Generate a supply list for the category of the selected node
	* @return always 0
	*/
	public int doAction() {
	    // The toolbar or menu action always produces the category-wide list, not the single-page
	    // one.
	    doGetProjectInfoList();
	    return 0;
	}
	
	public void doGetProjectInfoList() {
	    MainDialog app = Builder.mainDialog;
	    Project project = app.getCommander().getProject();
	    ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
	    // With no selected tree node, no dialog is shown.
	    if( nodeInfo != null ) {
		    ProjectComponent category = nodeInfo.getNodeComponent();

		    //handler for a single page - use its parent category
		    if( category instanceof Page ) {
		        // Selecting a page lists all of its sibling pages through the parent category.
		        category = category.getParent();
		    }
		    
            StringBuilder mText = new StringBuilder("");
            String title = project.getPropertyValue("title");
            //todo: need to Localize project string
            mText.append("<html><title>").append("Project: ").append(title).append("</title>");
	        mText.append("<body>");

		    List<ProjectComponent> pages = category.getSubComponents();
		    Iterator<ProjectComponent> i = pages.iterator();
		    while( i.hasNext() ) {
		        ProjectComponent page = i.next();
		        String pageData = doGetPageInfoList(page);
		        // A subcomponent with no listed objects gets neither a heading nor a body, so
		        // empty pages are left out.
		        if( pageData.length() > 0 ) {
		        	// The localized page heading is combined with the page name, followed by that
		        	// page's sections.
		        	mText.append(Utility.buildString(Res.get("dialog.supplylist.pagename"), page.getName())); 
		        	mText.append(pageData);
		        }
		    }	        
	        mText.append("</body></html>");
	        PrintHtmlDialog phd = new PrintHtmlDialog(app.getFrame());
	        phd.setHtmlText(mText.toString());
	        phd.setTitle(Res.get("dialog.supplylist.project.title"));
	        phd.setLocationRelativeTo(app.getFrame());
	        phd.setVisible(true);
	    }
	}
	
	public void doGetPageInfoList() {
	    MainDialog app = Builder.mainDialog;
	    Project project = app.getCommander().getProject();
	    ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
	    if( nodeInfo != null ) {
		    ProjectComponent page = nodeInfo.getNodeComponent();

		    //handler for a category (slide show)
		    if( page instanceof Category ) {
		        // A selected category is replaced by the page the canvas uses for its slide show.
		        page = app.getCanvas().getSlideShowPage((Category)page);
		    }
		    
            StringBuilder mText = new StringBuilder("");
            String title = project.getPropertyValue("title");
            mText.append("<html><title>").append(Res.get("Common.Project")).append(": ").append(title).append(" Page: ").append(page.getName()).append("</title>");
	        mText.append("<body>");

	        String pageData = doGetPageInfoList(page);
	        mText.append(pageData);
	        mText.append("</body></html>");
	        PrintHtmlDialog phd = new PrintHtmlDialog(app.getFrame());
	        phd.setHtmlText(mText.toString());
	        phd.setTitle(Res.get("dialog.supplylist.page.title"));
	        phd.setLocationRelativeTo(app.getFrame());
	        phd.setVisible(true);
	    }
	}
	
	/**
	 * Returns an empty string when the page has none of the five object types. `classes` and
	 * `classStr` are parallel arrays: entry i labels class i, and their order sets the section
	 * order. For example, a page with two stamps yields a bold stamp heading, two indented lines
	 * and a blank line.
	 */
	public String doGetPageInfoList(ProjectComponent page) {
	    StringBuilder mText = new StringBuilder("");

        Class[] classes = {BackgroundObject.class, EmbellishObject.class, StampObject.class, ShapeObject.class, ImageObject.class};
        String[] classStr = {"Background",Res.get("EmbellishObs"), Res.get("StampObs"), Res.get("ShapeObs"), Res.get("ImageObs")};
        ArrayList<PageObject> list = new ArrayList<PageObject>();
        
		for( int i = 0; i < classes.length; i++ ) {
		    page.getObjectsOfType(classes[i],list);
	        if( ! list.isEmpty() ) {
	            mText.append("<b>"); mText.append(classStr[i]); mText.append("</b><br>");
			    
		 	    for( PageObject obj : list ) {
	                String objText = obj.toString();
	                // Objects whose `toString` is empty are left out, but their type heading is
	                // still written.
	                if( objText.length() > 0 ) {
	                	mText.append("&nbsp;&nbsp;&nbsp;&nbsp;"); mText.append(objText); mText.append("<br>");
	                }
	            }
		 	    mText.append("<br>");
	            // The shared list is cleared after each non-empty type so the next type's objects
	            // are not mixed in under this heading.
	            list.clear();
	        }
		 }
	    return mText.toString();
	}
}
