/*
 * Adds shape and line objects to the selected page, and builds the popup menu of shapes to choose
 * from. doAction builds the popup once, shows it under the button that fired the action and reuses
 * it afterwards. Each menu item passes its shape name to doNewShape, which centres a 200x200
 * rectangle in the view and hands it to addShapeObject. addShapeObject creates one object per
 * name, cascades them, records all of them as one compound undo edit and fires a SHAPE_ADDED
 * project event. Menu icons come from an SVG file in the components shapes directory; when that
 * file is absent, the icon is drawn from the built-in default shape.
 */
package com.gallarel.ui.actions;

import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGRoot;
import com.kitfox.svg.SVGUniverse;
import com.gallarel.event.ProjectEvent;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.model.Category;
import com.gallarel.model.LineObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ShapeObject;
import com.gallarel.ui.undo.Undo_AddEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

/**
 * Action for "Add Shape" toolbar button and menu item 
 */
public class AddShapeAction extends ApplicationAction {

    /**
     * Icons in toolbar (TB), menu (MB) and CP sizes, filled in by injectResources before the
     * constructor registers them.
     */
    @InjectedResource(key = "TB_addShape")
    protected ImageIcon largeIcon;
    @InjectedResource(key = "TB_addShapePressed")
    protected ImageIcon largeIconPressed;
    @InjectedResource(key = "TB_addShapeRollover")
    protected ImageIcon largeIconRollover;
    @InjectedResource(key = "MB_addShape")
    protected ImageIcon smallIcon;
    
    @InjectedResource(key = "CP_addShapes")
    private ImageIcon extraLargeIcon;
    
    @InjectedResource(key = "CP_addShapesPressed")
    private ImageIcon extraLargeIconPressed;

    @InjectedResource(key = "CP_addShapesRollover")
    private ImageIcon extraLargeIconRollover;

    /**
     * Built on the first doAction and kept afterwards, so the menu lists the shape files found at
     * that first call.
     */
    private JPopupMenu popupMenu = null;
    
    public AddShapeAction() {
        this(Res.get("Item_AddShape"));
    }

    /***************************
     * constructor (icons, text, tooltip)
     * @param name action name
     **************************/
    public AddShapeAction(String name) {
        super(name);
        injectResources();        
        putValue(SHORT_DESCRIPTION, Res.get("TT_newShape"));
        putValue(LARGE_ICON_KEY, largeIcon);
        putValue("PressedIconKey", largeIconPressed);
        putValue("RolloverIconKey", largeIconRollover);
        putValue(SMALL_ICON, smallIcon);
        putValue("ExtraLargeIconKey", extraLargeIcon);
        putValue("ExtraLargeIconKeyPressed", extraLargeIconPressed);
        putValue("ExtraLargeIconKeyRollover", extraLargeIconRollover);
    }


   private void injectResources() {     
        ResourceInjector.get("images").inject(true, this);        
    }

    /**
    *	perform the action.
    */	    
    @Override
	public int doAction() 
    {        	
        JComponent source = (JComponent)event.getSource();
        if (popupMenu == null)
        {
            popupMenu = new JPopupMenu();
            addPopupMenuShapes(popupMenu);
        }
        
        Rectangle r = source.getBounds();
        // Placed at the source's own x and one pixel above its bottom edge, in the parent's
        // coordinates, so the menu opens directly below the button.
        popupMenu.show(source.getParent(), r.x, r.y+r.height-1);
 
        return 0;    
    }    

    public void addPopupMenuShapes(JPopupMenu popupMenu)
    {
        addPopupMenuShapes(popupMenu,null);
    }

    public void addPopupMenuShapes(JPopupMenu popupMenu,ActionListener listener)
    {
        if (listener == null)
        {
            // Default listener: the item's action command is the shape name, and it is added as a
            // one-element array.
            listener = new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    String item = e.getActionCommand();
                    doNewShape(new String[] {item});
                }
            };
        }
        
        
        // add the standard shapes

        String[] typeArray = Utility.toArray(Res.get("ShapeTypes"));
        String[] customArray = getUserDefinedShapes();
        // These two shapes are left out of the sorted pass and inserted at the top afterwards, in
        // this fixed order.
        String[] orderAtTop = {"Square/Rectangle", "Circle/Oval"};

        if (FeatureMap.getInstance().get("EnableStandardShapes"))
        {
            // binarySearch needs a sorted array, so the top names are copied and sorted, and the
            // original order stays intact for the final insert.
            Arrays.sort(typeArray);
            
            String[] sortedAtTop = new String[orderAtTop.length];
            System.arraycopy(orderAtTop, 0, sortedAtTop, 0, orderAtTop.length);
            Arrays.sort(sortedAtTop);
            
            for (String type : typeArray)
            {
                int found = Arrays.binarySearch(sortedAtTop, type);
                if (found < 0)
                {
                    
                    JMenuItem mItem = popupMenu.add(type);
                    mItem.setActionCommand(type);
                    mItem.setIcon(createShapeIcon(type));
                    mItem.addActionListener(listener);
                }
                
            }
        }
        if (customArray.length > 0)
        {
            for (String custom : customArray)
            {
                // Each custom name is inserted before the first item whose text sorts after it, or
                // appended after the last item. With items "Arrow" and "Star", "Arrow2" goes in at
                // index 1. A name whose text equals the last item's text matches neither branch
                // and is not added.
                if (popupMenu.getComponents().length != 0)
                {
                    for (int x=0 ; x<popupMenu.getComponents().length ; x++)
                    {
                        int comp = custom.compareTo(((JMenuItem)popupMenu.getComponent(x)).getText());
                        if (comp < 0)
                        {
                            JMenuItem item = new JMenuItem(custom);
                            item.setActionCommand(custom);
                            item.setIcon(createShapeIcon(custom));
                            item.addActionListener(listener);
                            popupMenu.insert(item, x);
                            break;
                        }
                        else if (comp > 0 && (x+1) == popupMenu.getComponents().length)
                        {
                            JMenuItem mItem = popupMenu.add(custom);
                            mItem.setActionCommand(custom);
                            mItem.setIcon(createShapeIcon(custom));
                            mItem.addActionListener(listener);
                            break;
                        }
                    }
                }
                else
                {
                    // An empty menu, as when standard shapes are disabled, just takes the custom
                    // name at the end.
                    JMenuItem mItem = popupMenu.add(custom);
                    mItem.setActionCommand(custom);
                    mItem.setIcon(createShapeIcon(custom));
                    mItem.addActionListener(listener);
                }
            }
        }
        
        // Inserted last at indexes 0 and 1, so the two top shapes come before every sorted
        // standard and custom item.
        if (FeatureMap.getInstance().get("EnableStandardShapes"))
        {
            for (int i=0 ; i<orderAtTop.length ; i++)
            {
                JMenuItem mItem = new JMenuItem(orderAtTop[i]);
                popupMenu.insert(mItem,i);
                mItem.setActionCommand(orderAtTop[i]);
                mItem.setIcon(createShapeIcon(orderAtTop[i]));
                mItem.addActionListener(listener);
            }
        }

    }
    
    
    private String[] getUserDefinedShapes()
    {
        ArrayList<String> names = new ArrayList<>();
        
        // Files ending in .shp or .svg, compared without regard to case, are listed by their base
        // name. No names are returned when the directory does not exist.
        String s = Utility.getComponentsDir() + File.separator + Res.get("ShapesDir") + File.separator;
        File shapeDir = new File(s);
        if (shapeDir.exists())
        {
            File[] files = shapeDir.listFiles();
            for (File file : files)
            {
                if (file.getName().toLowerCase().endsWith(".shp"))
                {
                    names.add(FileUtils.getFileNameExtensionRemoved(file.getName()));
                }
                else if (file.getName().toLowerCase().endsWith(".svg"))
                {
                    names.add(FileUtils.getFileNameExtensionRemoved(file.getName()));
                }
            }
        }
        
        return names.toArray(new String[names.size()]);
    }
      
    public PageObject doNewShape(String[] shapes)
    {
        return doNewShape(shapes,null);
    }
    
    /**
     * When pt is given, the new object is re-centred on it after creation. An object 200 wide and
     * 200 high with pt at (500,300) moves to x 400, y 200, and the page is then rendered again.
     */
    public PageObject doNewShape(String[] shapes,Point pt)
    {
        int w = 200;
        int h = 200;
        Rectangle bounds = Builder.mainDialog.getCanvas().getCenteredViewBounds(new Dimension(w,h));
        
        PageObject sObj = addShapeObject(bounds,shapes);
        if (pt != null && sObj != null)
        {
            bounds = sObj.getBoundary();
            bounds.setLocation(pt.x-(bounds.width/2), pt.y-(bounds.height/2));
            sObj.setObjectRect(bounds);
            Builder.mainDialog.getCanvas().render(sObj.getParentComponent());
        }
        
        return sObj;
    }
    
    
    
    /******************************
     * Add a line object to the selected page.  
     * @param objRect boundary of the new object
     * @param svgDataString SVG path data of the line, or null for a default line
     * @return the new object, or null if none was added
     */
    public PageObject addLineObject(Rectangle objRect, String svgDataString) 
    {
        // Follows the same node-to-page resolution as addShapeObject, and returns null when there
        // is no selection, no page, or a locked page.
        PageObject sObj = null;
        MainDialog app = Builder.mainDialog;
        ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
        if (nodeInfo == null)
            return sObj;
        
        ProjectComponent page = nodeInfo.getNodeComponent();   
        if (page instanceof Category)
        { 
        	// this is a category node.  redirect the object to the slide show.
            page = app.getCanvas().getSlideShowPage((Category)page);
        }
        if (page == null || page.isLocked())
        {
            return sObj;
        }
        
        sObj = new LineObject(page);
        sObj.setPropertyValueInt("fillColor", 0xFF000000);
        sObj.setPropertyValueInt("outlineThickness", 2);
        // Without path data, a default line is set up as a one-pixel-high rectangle rotated 90;
        // the caller's objRect has its height changed here.
        if (svgDataString == null)
        {
            sObj.setPropertyValueInt("rotation", 90);
            objRect.height = 1;
        }
        else
        {
            sObj.setPropertyValue("svgPathData", svgDataString);
        }
        
        // reset the size to default.
        Rectangle r = sObj.getBoundary();
        // When the new object already reports a positive default size, that size is re-centred in
        // the view and replaces the requested rectangle.
        if (r.width > 0 && r.height > 0)
        {
            Rectangle centeredRect = Builder.mainDialog.getCanvas().getCenteredViewBounds(new Dimension(r.width, r.height));
            objRect.setRect(centeredRect);
        }
        sObj.setBoundary(objRect);
        
        page.addPageObject(sObj);

        try {
            sObj.init(app.getCanvas());
        } 
        catch(Exception t) {
            ErrorHandler.handleError(t, "Error initializing line object.");
        }
        
        app.getCanvas().setSelectedObject(sObj);
        // The selection is pushed to the album edit panel as well as to the canvas, so both show
        // this object.
        app.getAlbumEditPanel().selectPageObject(sObj);
        
        UndoableEdit add = new Undo_AddEdit(page, sObj);
        app.getUndoSupport().postEdit(add);
        page.redraw = true;
        app.setProjectDirty();
        app.getCanvas().render(page);  
        
        return sObj;
       
   }
    
    /******************************
     * Add shape objects to the selected page.  
     * @param objRect boundary of the new objects
     * @param shapes names of the shapes to add
     * @return the last object added, or null if none was added
     */
    public PageObject addShapeObject(Rectangle objRect, String[] shapes) 
    {
        PageObject sObj = null;
        MainDialog app = Builder.mainDialog;
        ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
        if (nodeInfo == null)
            return sObj;
        
        ProjectComponent page = nodeInfo.getNodeComponent();   
        if (page instanceof Category)
        { 
        	// this is a category node.  redirect the object to the slide show.
            page = app.getCanvas().getSlideShowPage((Category)page);
        }
        if (page == null || page.isLocked())
        {
            return sObj;
        }
        
        PageObject finalObj = null;
        // Collects one add edit per shape so that a single undo removes every object made by this
        // call.
        CompoundEdit multiUndo = new CompoundEdit();
        for (String shape : shapes)
        {
            if (shape.equals("Line"))
            {
                sObj = new LineObject(page);
                sObj.setPropertyValueInt("fillColor", 0xFF000000);
                sObj.setPropertyValueInt("outlineThickness", 2);
                sObj.setPropertyValueInt("rotation", 90);
                // This changes the shared objRect in place, and the one-pixel height carries over
                // to later shapes unless the default-size branch below replaces it.
                objRect.height = 1;
            }
            else
            {
                sObj = new ShapeObject(page);
                ((ShapeObject)sObj).setDefaultShape(shape);
            }

            // reset the size to default.
            Rectangle r = sObj.getBoundary();
            // A positive default size from setDefaultShape replaces the requested rectangle with
            // one of that size, centred in the view.
            if (r.width > 0 && r.height > 0)
            {
                Rectangle centeredRect = Builder.mainDialog.getCanvas().getCenteredViewBounds(new Dimension(r.width, r.height));
                objRect.setRect(centeredRect);
            }
            // Each shape after the first is placed 20 pixels right and down from the previous one.
            // Shapes at (100,100) are followed by (120,120), then (140,140).
            objRect.x = (finalObj != null ? finalObj.getBoundary().x + 20: objRect.x);
            objRect.y = (finalObj != null ? finalObj.getBoundary().y + 20: objRect.y);
            sObj.setBoundary(objRect);
            page.addPageObject(sObj);

            try {
                sObj.init(app.getCanvas());
            } 
            catch(Exception t) {
                ErrorHandler.handleError(t, "Error initializing shape object.");
            }

            // Each pass moves the selection to the newest object, so after the loop only the last
            // shape is selected.
            app.getCanvas().setSelectedObject(sObj);
            ArrayList<PageObject> objs = new ArrayList<>();
            objs.add(sObj);
            app.getAlbumEditPanel().selectPageObjects(objs);
            
            UndoableEdit add = new Undo_AddEdit(page, sObj);
            multiUndo.addEdit(add);
            finalObj = sObj;
        }
        // The compound edit must be ended before it is posted, or it cannot be undone or redone.
        multiUndo.end();
        app.getUndoSupport().postEdit(multiUndo);
        page.redraw = true;
        app.setProjectDirty();
        app.getCanvas().render(page);  
        
        // Records the .svg path of the first requested shape in the preferences, whether or not
        // that file exists.
        String path =  Utility.getComponentsDir() + File.separator + Res.get("ShapesDir") + File.separator;
        File file = new File(path, shapes[0] + ".svg");
        Prefs.getInstance().shapesDir = file.getAbsolutePath();
        
        ((AppFrame)app).fireProjectEvent(ProjectEvent.EVENT.SHAPE_ADDED,null,null);
        return sObj;
       
   }
    
    /**
     * Returns a 24x24 light-gray icon. Without an SVG file the default shape is drawn directly.
     * With a file, the SVG outline is scaled down to fit and centred. The result is null when the
     * SVG diagram cannot be loaded.
     */
    protected ImageIcon createShapeIcon(String name)
    {
        String path =  Utility.getComponentsDir() + File.separator + Res.get("ShapesDir") + File.separator; 
        File shapeFile = new File(path, name + ".svg");
        if (shapeFile.exists() == false)
        {
            ShapeObject shapeObj;
            if (name.equalsIgnoreCase("line"))
            {
                shapeObj = new LineObject(null);
            }
            else
            {
                shapeObj = new ShapeObject(null);
            }
            shapeObj.setDefaultShape(name);
            // some shape types need extra properties to render a useful icon
            int type = shapeObj.getPropertyValueInt("type");
            // The values 7 and 12 are compared against the type that setDefaultShape chose.
            if (type == 7)
            {
                shapeObj.setPropertyValueInt("cornerRounding",10);
            }
            else if (type == 12)
            {
                shapeObj.setPropertyValueInt("frameWidth",4);
            }
            shapeObj.setBoundary(new Rectangle(0,0,24,24));
            Shape shape = shapeObj.getShape();
            Area area = new Area(shape);
            
            // The shape's boundary was set to 0,0,24,24 above, so its area fits this image without
            // any transform.
            BufferedImage shapeImage = new BufferedImage(24,24,BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D g = shapeImage.createGraphics();
            RenderingHints rh = g.getRenderingHints();
            RenderingHints renderingHints = new RenderingHints(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHints(renderingHints);
            g.setColor((Color.LIGHT_GRAY));
            g.fill(area);
            // The original rendering hints are restored before the graphics context is disposed.
            g.setRenderingHints(rh);
            g.dispose();
            return new ImageIcon(shapeImage);
        }
        
        ImageIcon icon = null;
        int size = 24;
        SVGUniverse universe = new SVGUniverse();
        SVGDiagram diagram = universe.getDiagram(shapeFile.toURI());
        if (diagram != null)
        {
            diagram.setIgnoringClipHeuristic(true);
            SVGRoot root = diagram.getRoot();
            Area a = new Area(root.getShape());
            Rectangle bounds = a.getBounds();
            // Only outlines larger than the icon are scaled, using the larger side. Bounds of
            // 48x30 give a scale of 24/48 = 0.5, or 24x15, while smaller outlines keep their size.
            if (bounds.width > size || bounds.height > size)
            {
                double scale;
                if (bounds.width > bounds.height)
                {
                    scale = (double)size / bounds.width; 
                }
                else
                {
                    scale = (double)size / bounds.height; 
                }
                
                a.transform(AffineTransform.getScaleInstance(scale, scale));
            }
            
            bounds = a.getBounds();
            // Moves the outline so its bounds sit centred in the 24-pixel square. For 24x15 bounds
            // at (0,0), the shift is 0 across and 4.5 down.
            a.transform(AffineTransform.getTranslateInstance((size-bounds.width) / 2f - bounds.x, (size-bounds.height) / 2f - bounds.y));

            BufferedImage image = new BufferedImage(size,size,BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            RenderingHints rh = g.getRenderingHints();
            RenderingHints renderingHints = new RenderingHints(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHints(renderingHints);
            g.setColor(Color.LIGHT_GRAY);
            g.fill(a);
            g.setRenderingHints(rh); 
            g.dispose();
            icon = new ImageIcon(image);
        }
        
        return icon;
    }
    
}
