/*
 * Abstract Swing panel that routes page-object selections to a set of editing controls, which a
 * subclass creates in jbInit. selectPageObject and editPageObject wrap a single object into a list
 * and hand it to editPageObjects. That method either clears every control, sends one object to the
 * control matching its type, or gives a multi-object selection to every control that takes lists.
 * setStateForPage pushes the current page to all controls. Four controls are optional and always
 * null-checked; the others are called directly, so jbInit must assign them before any selection or
 * page call.
 */
package com.gallarel.framework;

import com.gallarel.framework.ui.ccControls.BackgroundEditInterface;
import com.gallarel.framework.ui.ccControls.CalendarEditInterface;
import com.gallarel.framework.ui.ccControls.CheckAlbumInterface;
import com.gallarel.framework.ui.ccControls.EmbellishEditInterface;
import com.gallarel.framework.ui.ccControls.ImageEditInterface;
import com.gallarel.framework.ui.ccControls.LinksEditInterface;
import com.gallarel.framework.ui.ccControls.MusicEditInterface;
import com.gallarel.framework.ui.ccControls.PaintEditInterface;
import com.gallarel.framework.ui.ccControls.ShapeEditInterface;
import com.gallarel.framework.ui.ccControls.ShareAlbumInterface;
import com.gallarel.framework.ui.ccControls.StampEditInterface;
import com.gallarel.framework.ui.ccControls.TextArtControls;
import com.gallarel.framework.ui.ccControls.TextControlsInterface;
import com.gallarel.model.CalendarObject;
import com.gallarel.model.EmbellishObject;
import com.gallarel.model.GroupObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.LineObject;
import com.gallarel.model.LinkObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.PaintObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ShapeObject;
import com.gallarel.model.SpannerObject;
import com.gallarel.model.StampObject;
import com.gallarel.model.TextArtObject;
import com.gallarel.model.TextObject;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;

import java.util.ArrayList;

import javax.swing.JPanel;

public abstract class ControlPanel extends JPanel implements AlbumEditPanelInterface {
    /**
     * Current panel index reported by getCurrentPanel; nothing in this class changes it from 0.
     */
    protected int panel = 0;
    protected BackgroundEditInterface backgroundInterface;
    protected ShapeEditInterface shapeInterface;
    protected TextControlsInterface textInterface;
    protected ImageEditInterface imageInterface;
    protected EmbellishEditInterface embellishInterface;
    protected StampEditInterface stampInterface;
    protected PaintEditInterface paintInterface;
    protected LinksEditInterface linksInterface;
    protected MusicEditInterface musicInterface;
    protected CheckAlbumInterface checkAlbumInterface;
    protected ShareAlbumInterface shareAlbumInterface;
    /**
     * Optional, like textArtControls, calendarInterface and paintInterface: every use of these
     * four is guarded by a null check, while the remaining controls are dereferenced without one.
     */
    protected ShareAlbumInterface proPrintInterface;
    protected TextArtControls textArtControls;
    protected CalendarEditInterface calendarInterface;

    /**
     * jbInit runs inside the superclass constructor, before any subclass field initializers run;
     * an exception is passed to ErrorHandler and construction still completes.
     */
    public ControlPanel() {
        try {
            jbInit();
        }
        catch (Exception ex) {
            ErrorHandler.handleError(ex);
        }
    }

    /**
     * Subclasses build the UI here and must assign the non-optional control fields, because the
     * selection and page methods below call them unguarded.
     */
    protected abstract void jbInit() throws Exception;

    /**
     * Wraps one object in a one-element list so single and multiple selections share
     * editPageObjects; null clears every control through that path.
     */
    public void editPageObject(PageObject obj) {
        if (obj == null) {
          editPageObjects(null);
          return;
        }
        java.util.List<PageObject> list = new ArrayList<PageObject> ();
        list.add(obj);
        editPageObjects(list);
    }

    /**
     * Three cases: null or empty clears all controls; one object goes to the single control for
     * its type; two or more go to every list-taking control.
     */
    public void editPageObjects(java.util.List<PageObject> objs) {
        if (objs == null || objs.isEmpty()) {
          setNoCurrentSelection();
          return;
        }

        if (objs.size() == 1) {
            PageObject obj = objs.get(0);
            // A spanner stands in for another object, so its linked object decides which control
            // is used.
            if (obj instanceof SpannerObject) {
                obj = ( (SpannerObject) obj).getLinkedObject();
            }
            // Clears all controls first unless the object is a TextObject that is either a
            // TextArtObject or currently editing; in those two cases the existing control state is
            // kept.
            if (! ( obj instanceof TextObject)) {
                setNoCurrentSelection();
            }
            else if (obj instanceof TextObject && ! (obj instanceof TextArtObject)) {
                if (! ( (TextObject) obj).isEditing()) {
                    setNoCurrentSelection();
                }
            }

            // Line objects go to the paint controls only when the AppKeyName resource contains the
            // marker checked below; otherwise a line falls through to the later instanceof tests.
            boolean lineIsPaint = false;
            if (Res.get("AppKeyName").contains("Digital Studio")) {
              lineIsPaint = true;
            }
        	// A group is treated like a multi-selection, so the one-element list reaches every
        	// list-taking control. In this chain the first matching instanceof wins, which is why
        	// TextArtObject is tested before TextObject.
        	if (obj instanceof GroupObject) {
                if (textArtControls != null) {
                    textArtControls.setEditObjects(objs);
                }
                textInterface.setTextEditObjects(objs);
                imageInterface.setImageEditObjects(objs);
                shapeInterface.setEditObjects(objs);
                embellishInterface.setEditObjects(objs);
                if (calendarInterface != null) {
                    calendarInterface.setEditObjects(objs);
                }
                stampInterface.setEditObjects(objs);
                if (paintInterface != null) {
                    paintInterface.setEditObjects(objs);
                }
            }
            else if (obj instanceof TextArtObject) {
                if (textArtControls != null) {
                    textArtControls.setEditObject(obj);
                }
            }
            else if (obj instanceof TextObject) {
                textInterface.setTextEditObject(obj);
            }
            else if (obj instanceof ImageObject) {
                imageInterface.setImageEditObject(obj);
            }
            else if (obj instanceof EmbellishObject) {
                embellishInterface.setEditObject(obj);
            }
            else if (obj instanceof LinkObject) {
                linksInterface.setSelectedObject(obj);
            }
            else if (obj instanceof LineObject && lineIsPaint) {
              if (paintInterface != null) {
                paintInterface.setEditObject(obj);
              }
            }
            else if (obj instanceof ShapeObject) {
                shapeInterface.setEditObject(obj);
            }
            else if (obj instanceof StampObject) {
                stampInterface.setEditObject(obj);
            }
            else if (obj instanceof PaintObject) {
                if (paintInterface != null) {
                    paintInterface.setEditObject(obj);
                }
            }
            else if (obj instanceof CalendarObject) {
                if (calendarInterface != null) {
                    calendarInterface.setEditObject(obj);
                }
            }
            else {
              // Any type not matched above leaves all controls cleared.
              setNoCurrentSelection();
            }
            return;
        }

        // Two or more objects: each list-taking control gets the whole list; linksInterface has no
        // list form and is not called here.
        if (textArtControls != null) {
            textArtControls.setEditObjects(objs);
        }
        textInterface.setTextEditObjects(objs);
        imageInterface.setImageEditObjects(objs);
        shapeInterface.setEditObjects(objs);
        embellishInterface.setEditObjects(objs);
        if (calendarInterface != null) {
            calendarInterface.setEditObjects(objs);
        }
        stampInterface.setEditObjects(objs);
        if (paintInterface != null) {
            paintInterface.setEditObjects(objs);
        }
    }

    public void selectPageObject(PageObject obj) {
        if (obj == null) {
          selectPageObjects(null);
          return;
        }
        java.util.List<PageObject> list = new ArrayList<PageObject> ();
        list.add(obj);
        selectPageObjects(list);
    }

    /**
     * Only null is handled here; an empty list is passed on and cleared by editPageObjects.
     */
    public void selectPageObjects(java.util.List<PageObject> objs) {
        if (objs == null) {
            setNoCurrentSelection();
        }
        else {
            editPageObjects(objs);
        }
    }

    /**
     * Passes null to each selection-based control; background, music, check-album and share
     * controls are not included.
     */
    public void setNoCurrentSelection() {
        imageInterface.setSelectedObject(null);
        textInterface.setSelectedObject(null);
        embellishInterface.setSelectedObject(null);
        linksInterface.setSelectedObject(null);
        shapeInterface.setSelectedObject(null);
        stampInterface.setSelectedObject(null);
        if (textArtControls != null) {
            textArtControls.setSelectedObject(null);
        }
        if (calendarInterface != null) {
          calendarInterface.setSelectedObject(null);
        }
        if (paintInterface != null) {
          paintInterface.setSelectedObject(null);
        }
    }

    /**
     * Every control gets the new page, including those that are not selection-based; optional
     * controls are skipped when null.
     */
    public void setStateForPage(ProjectComponent pc) {
        backgroundInterface.setCurrentPage(pc);
        imageInterface.setCurrentPage(pc);
        embellishInterface.setCurrentPage(pc);
        textInterface.setCurrentPage(pc);
        shapeInterface.setCurrentPage(pc);
        stampInterface.setCurrentPage(pc);
        musicInterface.setCurrentPage(pc);
        linksInterface.setCurrentPage(pc);
        checkAlbumInterface.setCurrentPage(pc);
        shareAlbumInterface.setCurrentPage(pc);
        if (proPrintInterface != null) {
            proPrintInterface.setCurrentPage(pc);
        }
        if (textArtControls != null) {
            textArtControls.setCurrentPage(pc);
        }
        if (calendarInterface != null) {
            calendarInterface.setCurrentPage(pc);
        }
        if (paintInterface != null) {
            paintInterface.setCurrentPage(pc);
        }
    }

    public int getCurrentPanel() {
        return panel;
    }

    public BackgroundEditInterface getCCBackground() {
        return backgroundInterface;
    }

    public ImageEditInterface getCCImageEdit() {
        return imageInterface;
    }

    public TextControlsInterface getTextControlsInterface() {
        return textInterface;
    }

    public TextArtControls getTextArtControls() {
        return textArtControls;
    }

    public ShapeEditInterface getCCShapeEdit() {
        return shapeInterface;
    }
    public CalendarEditInterface getCalendarControls() {
        return calendarInterface;
    }

    public PaintEditInterface getCCPaintEdit() {
        return paintInterface;
    }

    public JPanel getJPanel() {
        return this;
    }

}
