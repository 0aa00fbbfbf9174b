/*
 * Links a page object across the two-page spread shown on the canvas by placing a SpannerObject on
 * the facing page. The source object and the spanner share a numeric "spannerId" property, and 0
 * means no link. doAction reads the menu checkbox state and calls doSpanning, which adds a spanner
 * when checked and removes the link when unchecked. Both branches mark the project dirty and
 * re-render the canvas after a change.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.SpannerObject;
import com.gallarel.util.ErrorHandler;

import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;

public class SetObjectToSpan extends ApplicationAction
{
    public SetObjectToSpan()
    {
        super("Span Pages");
    }

    @Override
    public int doAction()
    {
        PageObject obj = Builder.mainDialog.getCanvas().getSelectedObject();
        // The event source must be a JCheckBoxMenuItem. Its state after the click decides whether
        // a link is added or removed.
        boolean addSpanner = ((JCheckBoxMenuItem)event.getSource()).isSelected();
        doSpanning(obj, addSpanner);

        return 0;
    }

    public void doSpanning(PageObject obj, boolean addSpanner)
    {
        // When the spanner itself is selected, the work is done on the object it links to.
        if(obj instanceof SpannerObject)
            obj = ((SpannerObject)obj).getLinkedObject();

        MainDialog app = Builder.mainDialog;
        Project project = app.getCommander().project;
        ProjectComponent[] pages = app.getCanvas().getPageSpread();
        ProjectComponent parent = obj.getParentComponent();
        // The facing page is the other page of the spread. If the object's parent is pages[0], it
        // is pages[1], which may be null on a single page; otherwise it is pages[0].
        ProjectComponent facing = pages[0] == parent ? pages[1] : pages[0];
        int id = obj.getPropertyValueInt("spannerId");

        if(addSpanner)
        {
            // A spanner is added only when a facing page exists and the object is not already
            // linked.
            if(facing != null && id == 0) // add spanner
            {
                String strID = project.generateUniquePageId();
                // "0" is the no-link marker, so a generated id of "0" is replaced by generating
                // once more. parseInt requires the generated id to be numeric.
                if(strID.equals("0"))
                    strID = project.generateUniquePageId();
                id = Integer.parseInt(strID);

                SpannerObject spanner = new SpannerObject(facing, obj);
                facing.addPageObject(spanner);
                spanner.setPropertyValueInt("spannerId", id);
                obj.setPropertyValueInt("spannerId", id);

                // If init fails, the error is reported, but the spanner stays on the facing page
                // and both ids stay set.
                try{spanner.init(app.getCanvas());}
                catch(Throwable t){ErrorHandler.handleError(t, "Error linking to spanning page.");}

                spanner.setSelected(true);

                facing.redraw = true;
                app.setProjectDirty();
                app.getCanvas().render();
            }
        }
        else // remove spanner
        {
            // Removal finds the first object on the facing page with the same id, strips its
            // listeners, deselects it and removes it by index.
            if(facing != null && id != 0)
            {
                List<PageObject> pageObjects = facing.getPageObjects();
                for(int i = 0; i < pageObjects.size(); i++)
                {
                    PageObject pageObj = pageObjects.get(i);
                    if(pageObj.getPropertyValueInt("spannerId") == id)
                    {
                        PropertyChangeListener[] listeners = pageObj.getPropertyChangeListeners();
                        for(PropertyChangeListener listener : listeners)
                            pageObj.removePropertyChangeListener(listener);
                        pageObj.setSelected(false);
                        facing.removePageObject(i);
                        break;
                    }
                }
            }

            // The source object loses its id and all of its property-change listeners, even when
            // there is no facing page.
            obj.removeProperty("spannerId");

            PropertyChangeListener[] listeners = obj.getPropertyChangeListeners();
            for(PropertyChangeListener listener : listeners)
                obj.removePropertyChangeListener(listener);

            if(facing != null)
                facing.redraw = true;
            app.setProjectDirty();
            app.getCanvas().render();
        }
    }
}
