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
 * Action that shows a popup menu of standard and user-defined shapes and adds
 * the chosen shape to the current page.
 */
public class AddShapeAction extends ApplicationAction {
	@InjectedResource(key = "TB_addShape")
	protected ImageIcon largeIcon;
	@InjectedResource(key = "TB_addShapePressed")
	protected ImageIcon largeIconPressed;
	@InjectedResource(key = "TB_addShapeRollover")
	protected ImageIcon largeIconRollover;
	@InjectedResource(key = "MB_addShape")
	protected ImageIcon smallIcon;
	
	@InjectedResource(key="CP_addShapes")
	private ImageIcon extraLargeIcon;
	@InjectedResource(key="CP_addShapesPressed")
	private ImageIcon extraLargeIconPressed;
	@InjectedResource(key="CP_addShapesRollover")
	private ImageIcon extraLargeIconRollover;

	private JPopupMenu popupMenu = null;

	// constructors --------------------------------------------------------------------------------------------------
	public AddShapeAction() {
		this(Res.get("Item_AddShape"));
	}

	
	public AddShapeAction(String name) {
		super(name);
		// Injection must come first, because the icon fields are null until it runs and putValue
		// would store nulls.
		injectResources();
		
		putValue("ShortDescription", Res.get("TT_newShape"));
        putValue("SwingLargeIconKey", largeIcon);
        putValue("PressedIconKey", largeIconPressed);
        putValue("RolloverIconKey", largeIconRollover);
        putValue("SmallIcon", smallIcon);
        
        putValue("ExtraLargeIconKey", extraLargeIcon);
        putValue("ExtraLargeIconKeyPressed", extraLargeIconPressed);
        putValue("ExtraLargeIconKeyRollover", extraLargeIconRollover);
	}
	
	
	
	private void injectResources() {
		ResourceInjector.get("images").inject(true, this);
	}
	

	// public methods ------------------------------------------------------------------------------------------------
	@Override
	public int doAction() {
		JComponent source = (JComponent) event.getSource();
		// The menu is built on first use and then kept. Shape files added to the folder later are
		// not picked up by this instance.
		if (popupMenu == null) {
			popupMenu = new JPopupMenu();
			addPopupMenuShapes(popupMenu);
		}

		Rectangle r = source.getBounds();
		// The menu opens just under the source, overlapping its bottom pixel. For example, y 10
		// and height 30 gives a menu at y 39.
		popupMenu.show(source.getParent(), r.x, r.y + r.height - 1);

		return 0;
	}

	
	
	public void addPopupMenuShapes(JPopupMenu popupMenu) {
		addPopupMenuShapes(popupMenu, null);
	}

	
	
	/**
	 * Fills the popup menu with the available shapes.
	 * @param popupMenu menu to fill
	 * @param listener listener for the menu items; a default one adding the shape is used if null
	 */
	public void addPopupMenuShapes(JPopupMenu popupMenu, ActionListener listener) {
		// The default listener uses the item's action command, which is the shape name, to add
		// that shape.
		if (listener == null) {
			listener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String item = e.getActionCommand();
					doNewShape(new String[]{item});
				}
			};
		}
		
		String[] typeArray = Utility.toArray(Res.get("ShapeTypes"));
		String[] customArray = getUserDefinedShapes();

		String[] orderAtTop = new String[]{
				"Square/Rectangle",
				"Circle/Oval"
			};
			
		if (FeatureMap.getInstance().get("EnableStandardShapes")) {
			Arrays.sort(typeArray);
			
			// make a copy to sort so we leave the original list intact for later
			String[] sortedAtTop = new String[orderAtTop.length];
			System.arraycopy(orderAtTop, 0, sortedAtTop, 0, orderAtTop.length);
			Arrays.sort(sortedAtTop);
			
			// add all shapes that will not be added explicitly at top of list
			for (String type : typeArray) {
				// binarySearch needs a sorted array, which is why the sorted copy is searched. A
				// negative result means the type is not one of the top entries, so those entries
				// are not added twice.
				int found = Arrays.binarySearch(sortedAtTop, type);
				if (found < 0) {
					JMenuItem mItem = popupMenu.add(type);
					mItem.setActionCommand(type);
					mItem.setIcon(createShapeIcon(type));
					mItem.addActionListener(listener);
				}
			}
		}
		// Add custom shapes to the menu list to the list
		if (customArray.length > 0)
			for (String custom : customArray) {
				// Custom names are merged into the existing items by case-sensitive
				// String.compareTo against each item's text. An empty menu simply gets the name
				// appended.
				if (popupMenu.getComponents().length != 0) {					
					for (int x = 0; x < popupMenu.getComponents().length; x++) {						
						// Every component added to this menu here is a JMenuItem, so the cast
						// holds.
						int comp = custom.compareTo(((JMenuItem) popupMenu.getComponent(x)).getText());
						if (comp < 0) {
							JMenuItem item = new JMenuItem(custom);
							item.setActionCommand(custom);
							item.setIcon(createShapeIcon(custom));
							item.addActionListener(listener);							
							popupMenu.insert(item, x);

							break;
						}
						else
							if (comp> 0 && x + 1 == popupMenu.getComponents().length) {
							JMenuItem mItem = popupMenu.add(custom);
							mItem.setActionCommand(custom);
							mItem.setIcon(createShapeIcon(custom));
							mItem.addActionListener(listener);
							break;
						}
					}
				}
				else {
					JMenuItem mItem = popupMenu.add(custom);
					mItem.setActionCommand(custom);
					mItem.setIcon(createShapeIcon(custom));
					mItem.addActionListener(listener);
				}
			}
		

		// if standard shapes are included, add them at top explicitly
		if (FeatureMap.getInstance().get("EnableStandardShapes")) {
			// This runs after the custom shapes are merged in. Inserting at index i puts these
			// entries at positions 0 and 1, in the order of orderAtTop, ahead of everything else.
			for (int i = 0; i < orderAtTop.length; i++) {
				JMenuItem mItem = new JMenuItem(orderAtTop[i]);
				popupMenu.insert(mItem, i);
				mItem.setActionCommand(orderAtTop[i]);
				mItem.setIcon(createShapeIcon(orderAtTop[i]));
				mItem.addActionListener(listener);
			}
			
		}
		
	}
	
	
	
	/**
	 * @return names of the .shp and .svg shapes found in the shapes directory
	 */
	private String[] getUserDefinedShapes() {
		ArrayList<String> names = new ArrayList<String>();

		String s = Utility.getComponentsDir() + File.separator + Res.get("ShapesDir") + File.separator; 
		File shapeDir = new File(s);
		if (shapeDir.exists()) {
			File[] files = shapeDir.listFiles();
			for (File file: files) {

				// .shp files are always listed. .svg files are listed unless the name starts with
				// "Cover-". The extension check ignores case, but the prefix check does not. Other
				// files are ignored.
				if (file.getName().toLowerCase().endsWith(".shp")) {
					names.add(FileUtils.getFileNameExtensionRemoved(file.getName()));
				}
				else if (!file.getName().startsWith("Cover-")) {
					if (file.getName().toLowerCase().endsWith(".svg"))
						names.add(FileUtils.getFileNameExtensionRemoved(file.getName()));
				}

			}
		}
		
		return names.toArray(new String[names.size()]);
	}
	
	/**
	 * This function will create objects the same size as saved in the component
	 * @param shapes names of shapes
	 * @return PageObject 
	 */
	public PageObject doNewShape(String[] shapes) {
		return doNewShape(shapes, null);
	}
	
	/**
	 * This function will create objects the same size as saved in the component
	 * and, if a point is passed, it will relocate the object to be in the center
	 * of the point passed
	 * @param shapes names of shapes
	 * @param pt mouse click point
	 * @return PageObject 
	 */
	public PageObject doNewShape(String[] shapes, Point pt) {
		// This 200x200 size is only a request. addShapeObject replaces it with the shape's own
		// size when that is known.
		int w = 200;
		int h = 200;
		Rectangle bounds = Builder.mainDialog.getCanvas().getCenteredViewBounds(new Dimension(w, h));
		
		PageObject sObj = addShapeObject(bounds, shapes);
		// Check if a point is passed, if so this means the shape was dropped somewhere (probably the canvas)
		// if a point exists, we need to relocate the created object so its center is in that location
		if (pt != null && sObj != null)
		{
			bounds = sObj.getBoundary();
			// Integer division centres the object on pt. For example, pt (300, 200) with a 100x50
			// boundary gives location (250, 175).
			bounds.setLocation(pt.x - bounds.width /2,  pt.y - bounds.height/2);
			sObj.setObjectRect(bounds);
			// Render the change to the canvas
			Builder.mainDialog.getCanvas().render(sObj.getParentComponent());
		}
		return sObj;
	}
	
	/**
	 * Adds a line object to the selected page.
	 * @param objRect bounds of the new line
	 * @param svgDataString SVG path data of the line, or null for a default line
	 * @return the new object, or null if none was added
	 */
	public PageObject addLineObject(Rectangle objRect, String svgDataString) {
		PageObject sObj = null;
		MainDialog app = Builder.mainDialog;

		ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
		if (nodeInfo != null) {
			ProjectComponent page = nodeInfo.getNodeComponent();
			if (page instanceof Category)
				page = app.getCanvas().getSlideShowPage((Category) page);

			if (page != null && !page.isLocked()) {
				sObj = new LineObject(page);

				// set default attributes
				sObj.setPropertyValueInt("fillColor", Color.BLACK.getRGB());
				sObj.setPropertyValueInt("outlineThickness", 2);
				if (svgDataString == null) {
					sObj.setPropertyValueInt("rotation", 90);
					objRect.height = 1;
				} else {
					sObj.setPropertyValue("svgPathData", svgDataString);
				}
				
				// get width/height of object
				Rectangle r = sObj.getBoundary();
				// Same rule as for shapes: use the line's own size, centred in the view, only when
				// both sides are positive.
				if (r.width > 0 && r.height > 0) {
					Rectangle centeredRect = Builder.mainDialog.getCanvas().getCenteredViewBounds(new Dimension(r.width, r.height));
					objRect.setRect(centeredRect);
				}
				
				sObj.setBoundary(objRect);
				// The object is added to the page before init, then selected, and only then is its
				// undo edit posted.
				page.addPageObject(sObj);
					
				try {
					sObj.init(app.getCanvas());
				}
				catch (Exception t) {
					ErrorHandler.handleError(t, "Error initializing line object.");
				}

				app.getCanvas().setSelectedObject(sObj);
				app.getAlbumEditPanel().selectPageObject(sObj);

				app.getUndoSupport().postEdit(new Undo_AddEdit(page, sObj));
				page.redraw = true;
				app.setProjectDirty();

				app.getCanvas().render(page);
			}
		}

		return sObj;
	}
	
	
	
	/**
	 * Adds the given shapes to the selected page.
	 * @param objRect bounds of the new object
	 * @param shapes names of the shapes to add
	 * @return PageObject the last new object, or null if none was added
	 */
	public PageObject addShapeObject(Rectangle objRect, String[] shapes) {
		PageObject sObj = null;
		MainDialog app = Builder.mainDialog;

		ProjTreeNode nodeInfo = app.getProjTree().getSelectedNode();
		if (nodeInfo != null) {
			ProjectComponent page = nodeInfo.getNodeComponent();
			if (page instanceof Category)
				page = app.getCanvas().getSlideShowPage((Category) page);

			if (page != null && !page.isLocked()) { 
				PageObject finalObj = null;
				
				// One CompoundEdit covers every shape added in this call, so a whole group is
				// undone in one step. It must be ended before posting, because Swing will not undo
				// a CompoundEdit that is still in progress.
				CompoundEdit multiUndo = new CompoundEdit(); // we need an undo
				for (String shape: shapes) { // iterate if a group of shapes is to be added
					
					if (shape.equals("Line")) {
						sObj = new LineObject(page);		
						// set default attributes
						sObj.setPropertyValueInt("fillColor", Color.BLACK.getRGB());
						sObj.setPropertyValueInt("outlineThickness", 2);
						sObj.setPropertyValueInt("rotation", 90);
						objRect.height = 1;
					} else {
						sObj = new ShapeObject(page);
						((ShapeObject) sObj).setDefaultShape(shape);
					}
							
						// get width/height of object
						Rectangle r = sObj.getBoundary();
						// The requested rectangle is replaced by a centred one of the shape's own
						// size only when that size is positive. Otherwise the rectangle passed in
						// is kept.
						if (r.width > 0 && r.height > 0) {
							Rectangle centeredRect = Builder.mainDialog.getCanvas().getCenteredViewBounds(new Dimension(r.width, r.height));
							objRect.setRect(centeredRect);
						}					
							// if a group of objects has been added, offset from the previous one
							objRect.x = finalObj != null ? finalObj.getBoundary().x + 20: objRect.x;
							objRect.y = finalObj != null ? finalObj.getBoundary().y + 20: objRect.y;
						
						// objRect is the caller's rectangle and is changed in place. The same
						// rectangle is reused for every shape in the loop.
						sObj.setBoundary(objRect);
						page.addPageObject(sObj);
						
						try {
							sObj.init(app.getCanvas());
						}
						catch (Exception t) {
							ErrorHandler.handleError(t, "Error initializing shape object.");
						}

						// Selection is replaced on each pass, so only the last shape stays
						// selected.
						app.getCanvas().setSelectedObject(sObj); // just the last one
						
						ArrayList<PageObject> objs = new ArrayList<PageObject> ();
						objs.add(sObj);
						app.getAlbumEditPanel().selectPageObjects(objs); // we need an array list here so put just one
						
						UndoableEdit add = new Undo_AddEdit(page, sObj);
						multiUndo.addEdit(add);
						finalObj = sObj;
					}
				multiUndo.end();
				app.getUndoSupport().postEdit(multiUndo);
				page.redraw = true;
				app.setProjectDirty();

				app.getCanvas().render(page);
				//remember the last particular folder set for Shapes
				String path =  Utility.getComponentsDir() + File.separator + Res.get("ShapesDir") + File.separator;
				// shapes[0] is read here, so shapes must hold at least one name. The path stored
				// always ends in .svg, even for built-in shape names.
				File file = new File(path, shapes[0] + ".svg");		
				Prefs.getInstance().shapesDir = file.getAbsolutePath();	
				
				// Notify that a new shape has been added
				((AppFrame) app).fireProjectEvent(ProjectEvent.EVENT.SHAPE_ADDED, null, null);
			}
		}

		// Returns the last object added, or null when no unlocked page is selected.
		return sObj;
	}

	
	/*
	 * creates an image icon to use in the menu
	 */
	protected ImageIcon createShapeIcon(String name) {
		String path = Utility.getComponentsDir() + File.separator + Res.get("ShapesDir") + File.separator;
		File shapeFile = new File(path, name + ".svg");

		// Without an .svg file, the built-in shape is drawn at 24x24 from a ShapeObject that has
		// no page.
		if (!shapeFile.exists()) {
			ShapeObject shapeObj;
			if (name.equalsIgnoreCase("line")) {
				shapeObj = new LineObject(null);
			}
			else {
				shapeObj = new ShapeObject(null);
			}

			shapeObj.setDefaultShape(name);
			int type = shapeObj.getPropertyValueInt("type");
			if (type == 7) {
				shapeObj.setPropertyValueInt("cornerRounding", 10);
			}
			else if (type == 12) {
				shapeObj.setPropertyValueInt("frameWidth", 4);
			}

			shapeObj.setBoundary(new Rectangle(0, 0, 24, 24));

			Shape shape = shapeObj.getShape();
			Area area = new Area(shape);

			// make image icon out of shape
			BufferedImage shapeImage = new BufferedImage(24, 24, BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D g = shapeImage.createGraphics();
			RenderingHints rh = g.getRenderingHints();
			RenderingHints renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHints(renderingHints);
			g.setColor(Color.LIGHT_GRAY);
			g.fill(area);
			// The original rendering hints are put back after filling.
			g.setRenderingHints(rh);
			g.dispose();

			return new ImageIcon(shapeImage);
		}

		ImageIcon icon = null;
		int size = 24;

		SVGUniverse universe = new SVGUniverse();
		SVGDiagram diagram = universe.getDiagram(shapeFile.toURI());
		if (diagram != null) {
			diagram.setIgnoringClipHeuristic(true);
			SVGRoot root = diagram.getRoot();

			Area a = new Area(root.getShape());

			Rectangle bounds = a.getBounds();
			// Shapes are only scaled down, keeping their proportions. For example, 48x30 gets
			// scale 0.5 and becomes 24x15.
			if (bounds.width > size || bounds.height > size) {
				double scale;
				if (bounds.width > bounds.height) {
					scale = ((double) size) / bounds.width;
				}
				else {
					scale = ((double) size) / bounds.height;
				}

				a.transform(AffineTransform.getScaleInstance(scale, scale));
			}

			bounds = a.getBounds();
			// This moves the shape's corner to half the space left over in the icon. For 24x15 that
			// is (0, 4.5).
			a.transform(AffineTransform.getTranslateInstance((size - bounds.width) / 2f - bounds.x, (size - bounds.height) / 2f - bounds.y));

			// make image icon out of shape
			BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = image.createGraphics();
			RenderingHints rh = g2.getRenderingHints();
			RenderingHints renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHints(renderingHints);
			g2.setColor(Color.LIGHT_GRAY);
			g2.fill(a);
			g2.setRenderingHints(rh);
			g2.dispose();

			icon = new ImageIcon(image);
		}

		// Null when the SVG could not be loaded, so the menu item then shows no icon.
		return icon;
	}
}
