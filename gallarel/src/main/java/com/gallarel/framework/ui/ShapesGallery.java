/*
 * Shows a list of shape thumbnails built from built-in shape types and SVG files, and lets the
 * user add a shape by double-clicking it or dragging it onto a drop target. initComponents fills
 * shapesData with labels, builds the JList over listModel, and registers a project listener and
 * the drag listeners. The model is filled from shapesData only when a project event or category
 * change calls showShapes. Categories come from a ShapesNode tree whose user objects hold lists of
 * same-named folders, and choosing one writes Prefs before the list is rebuilt. Drags show a ghost
 * image on a glass pane, guarded by the shared DragAndDropLock.
 */
package com.gallarel.framework.ui;

import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGRoot;
import com.kitfox.svg.SVGUniverse;
import com.gallarel.event.ProjectEvent;
import com.gallarel.event.ProjectListener;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.LineObject;
import com.gallarel.model.ShapeObject;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddShapeAction;
import com.gallarel.ui.dnd.DragAndDropLock;
import com.gallarel.ui.dnd.GhostGlassPane;
import com.gallarel.ui.dnd.TravelBackToOrigin;
import com.gallarel.util.CanvasObjectFlavors;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class ShapesGallery extends GalleryPanel {

	/**
	 * One label per shape that produced an icon; rebuilt by buildShapesList and copied into
	 * listModel only by showShapes, so the two can differ until showShapes runs.
	 */
	private ArrayList<JLabel> shapesData;
	private JList shapesList;
	private DefaultListModel listModel;
	/**
	 * Held in glass-pane coordinates from drag start and read in dragDropEnd as the point the
	 * ghost image animates back to.
	 */
	private Point dragStartPoint = null;//used for ghost image travel back
	/**
	 * Read by getSelectedCategory and setSelectedCategory, both of which dereference it, so it
	 * must be set before either is called.
	 */
	protected JTree eTree;
	/**
	 * Assigned by getShapesRoot and then used by buildLegacyList and by the fallback in
	 * getSelectedCategory, so getShapesRoot must run before those.
	 */
	protected File shapesRoot;
	/**
	 * Fills the 114-pixel canvas behind SVG icons only; built-in shape icons keep a transparent
	 * background.
	 */
	@InjectedResource(key="ShapesGallery.iconBackground")
	protected Color iconBackground;
	@InjectedResource(key="ShapesGallery.iconForeground")
	protected Color iconForeground;
	
	/**
	 * Uses the title from the ShapesGallery.title resource, with the popup disabled, an empty
	 * popup title and tooltip, and a zero popup size.
	 */
	public ShapesGallery(MainDialog pApp) {
		this(pApp,
			 Res.get("ShapesGallery.title"),
			 false,
			 "",
			 new Dimension(0, 0),
			 "");
	}
	
	public ShapesGallery(MainDialog pApp,
					          String pTitle,
					          boolean pEnablePopup,
					          String pPopupTitle,
					          Dimension popupSize,
					          String pPopupButtonToolTip) {
		
		super(pApp,
			 pTitle,
			 pEnablePopup,
			 pPopupTitle,
			 popupSize,
			 pPopupButtonToolTip);
	}

	
	/**
	 * Accepts a file only when it is a directory, the same test DirectoriesOnlyFilter makes.
	 */
	public boolean accept (File pFile) {
		return(pFile.isDirectory() );
	} 

	@Override
	protected void initComponents() {
		// Base setup runs first, ahead of the uses below of the inherited contents and app fields.
		super.initComponents();
		
		// Fills shapesData only; the visible list stays empty until a project event calls
		// showShapes.
		buildShapesList();
	
		listModel = new DefaultListModel();
		shapesList = new JList(listModel);
		shapesList.setOpaque(false);
		// Single selection matters because both the drag gesture and the double-click act on one
		// label.
		shapesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		shapesList.setFocusable(false);
		shapesList.addMouseListener(new ShapesListMouseAdapter());
		
		contents.add(createListPane(shapesList), BorderLayout.CENTER);
		
		((AppFrame) app).addProjectListener(new ShapeProjectListener());
		
		// The default DragSource serves the whole application, so the two listeners added below
		// hear every drag; each checks DragAndDropLock.isDragAndDropStarted(shapesList) to ignore
		// drags that did not start in this list.
		DragSource drag = DragSource.getDefaultDragSource();
		drag.createDefaultDragGestureRecognizer(shapesList,
													DnDConstants.ACTION_COPY,
													new ShapeDragGestureListener());
		
		drag.addDragSourceListener(new ShapeDragSourceListener());
		
		drag.addDragSourceMotionListener(new ShapeDragSourceMotionListener());
		
		// When this inherited action fires, the selected tree category is stored in Prefs and the
		// list is rebuilt.
		this.openAction = new CategoryChangedAction();
	}
	
	
	/**
	 * Custom names come from SVG files; standard names join them only when the preferred shapes
	 * path ends in the shapes folder and the feature is on. Example: standard [Square/Rectangle,
	 * Circle/Oval, Star] plus custom [Arrow] gives [Square/Rectangle, Circle/Oval, Star, Arrow],
	 * and sorting from index 2 yields [Square/Rectangle, Circle/Oval, Arrow, Star]. Names whose
	 * icon comes back null are dropped.
	 */
	protected void buildShapesList() {
		if (shapesData != null) {
			shapesData.clear();
		}
		shapesData = new ArrayList<JLabel>();

		String []standardShapes = Utility.toArray(Res.get("ShapeTypes"));
		Object customShapes [] = getUserDefinedShapes();
		// Without the standard branch only custom shapes are listed, unsorted, in the order
		// listFiles returned them.
		Object allShapes[] = customShapes;
		
		String s = Prefs.getInstance().shapesDir;		
    	boolean isOriginal = isOriginalShapesPath(s);

		if (isOriginal && FeatureMap.getInstance().get("EnableStandardShapes")) {
			// The array is typed String, which works because every custom entry is a String taken
			// from the list of names.
			allShapes = new String [standardShapes.length+customShapes.length];
			
			System.arraycopy(standardShapes, 0, allShapes, 0, standardShapes.length);
			
			int middle = standardShapes.length;
			for (int i = middle; i < allShapes.length; i++) {
				allShapes[i]=customShapes[i-middle];
			}
			
			//sort all the shapes, including any custom shapes
			if (allShapes[0].equals("Square/Rectangle")) {
				//leave square and circle where they are, sort everything after that
				Arrays.sort(allShapes, 2, allShapes.length);
			}
			else {
				Arrays.sort(allShapes);
			}
		}
		
		for (int i = 0; i < allShapes.length; i++) {
			ImageIcon shape = createShapeIcon((String)allShapes[i]);
			if (shape != null) {
				JLabel label = new JLabel((String)allShapes[i],
										   shape,
										   SwingConstants.CENTER);
			
				shapesData.add(label);
			}
		}
	}
	
	//return true if path ends with the shapes directory name
	protected boolean isOriginalShapesPath(String dir) {
		// With ShapesDir resolving to a name N, a path ending in separator plus N matches, while a
		// subfolder such as N/Users does not, so picking a subcategory hides the standard shapes.
		return(dir.endsWith(File.separator+Res.get("ShapesDir")));
	}	

	/**
	 * Scans only the top level of the components shapes folder, whatever category Prefs holds,
	 * matching the .svg extension regardless of case and returning base names; the result is empty
	 * when the folder is absent.
	 */
	protected Object[] getUserDefinedShapes() {
		ArrayList <String> names = new ArrayList();
		
		String s= Utility.getComponentsDir() 
					+File.separator 
					+Res.get("ShapesDir") 
					+ File.separator;

		File shapeDir = new File(s);
		if(shapeDir.exists()){
			File[] files = shapeDir.listFiles();
			for (int i=0;i < files.length; i++) {
				if (files[i].getName().toLowerCase().endsWith(".svg")) {
					names.add(FileUtils.getFileNameExtensionRemoved(files[i].getName()));
				}
			}
		}
		
		return names.toArray();
	}
	
	// render an SVG file as a scaled, centered icon
	protected ImageIcon createShapeIcon(File shapeFile) {
	
		ImageIcon icon = null;
		// Target for the longest side before the 4-pixel pad added below.
		int size=110;

		SVGUniverse universe = new SVGUniverse();
		// A fresh SVGUniverse parses the file on each call; a null diagram leaves the icon null,
		// so buildShapesList drops that name.
		SVGDiagram diagram = universe.getDiagram(shapeFile.toURI());
		if (diagram != null) {
			diagram.setIgnoringClipHeuristic(true);
			SVGRoot root = diagram.getRoot();
			// The Area merges every element into one outline, which is then filled in a single
			// color, so the file's own colors are not kept.
			Area a = new Area(root.getShape());
			Rectangle bounds = a.getBounds();
			// Shapes are only shrunk: 220 x 110 bounds give scale 110/220 = 0.5 and become 110 x
			// 55, while 60 x 40 bounds keep their size.
			if (bounds.width > size || bounds.height > size) {
				double scale = 1.0;
				if (bounds.width > bounds.height) {
					scale = (double)size/(double)bounds.width;
				}
				else {
					scale = (double)size/(double)bounds.height;
				}
				a.transform(AffineTransform.getScaleInstance(scale,scale));
			}
			// Bounds are taken again because the centering translation must use the scaled box.
			bounds = a.getBounds();
			// The canvas grows to 114 and the shape's bounds are moved to leave half the spare room
			// on each side. For 110 x 55 bounds at the origin that is 2 across and 29.5 down.
			size+=4;//pad for this icon
			a.transform(AffineTransform.getTranslateInstance(
									(size-bounds.width)/2.0f - bounds.x,
									(size-bounds.height)/2.0f - bounds.y));
			BufferedImage image = new BufferedImage(size,
													size,
													BufferedImage.TYPE_INT_ARGB_PRE);
			Graphics2D g2 = image.createGraphics();
			// The old hints are saved so they can be put back after the fill; the new set holds
			// only antialiasing.
			RenderingHints rh = g2.getRenderingHints();
			RenderingHints renderingHints = new RenderingHints(
			        RenderingHints.KEY_ANTIALIASING,
			        RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHints(renderingHints);
			g2.setColor(iconBackground);
			g2.fillRect(0, 0, size,size);
			g2.setColor(iconForeground);
			g2.fill(a);
			g2.setRenderingHints(rh);
			// Wrapping the BufferedImage lets the drag gesture cast the icon's image back to
			// BufferedImage for the ghost.
			icon = new ImageIcon(image);
			g2.dispose();
			image=null;
		}

		return icon;
	}
	

	// use the SVG file if present, otherwise draw the built-in shape
	protected ImageIcon createShapeIcon(String name) {
		// Looks in the same fixed components shapes folder as getUserDefinedShapes and resolves
		// any shortcut before testing that the file exists.
		ImageIcon icon = null;
		int size=110;

		String path = Utility.getComponentsDir() 
							+ File.separator 
							+ Res.get("ShapesDir") 
							+ File.separator;
		File shapeFile = new File(path,name+".svg");
		shapeFile = FileUtils.checkAndResolveShortcut(shapeFile.getPath());
		if (shapeFile.exists()) {
			icon = createShapeIcon(shapeFile);
		}
		else {
			ShapeObject shapeObj;
			// The name line, in any case, gets a LineObject; every other name gets a plain
			// ShapeObject.
			if (name.equalsIgnoreCase("line")) {
				shapeObj = new LineObject(null);
			}
			else {
				shapeObj = new ShapeObject(null);
			}
			shapeObj.setDefaultShape(name);
			// The type is read after setDefaultShape has applied the name, so the two preview
			// properties depend on that mapping.
			int type = shapeObj.getPropertyValueInt("type");
			//preview corner rounding
			if (type == 7) {
				shapeObj.setPropertyValueInt("cornerRounding", 40);
			}
			//preview frame width
			else if (type == 12) {
				shapeObj.setPropertyValueInt("frameWidth", 15);
			}
			
			// Built-in icons are 110 x 110 with no padding or background fill, unlike SVG icons,
			// which are 114 x 114 on iconBackground.
			shapeObj.setBoundary(new Rectangle(0,0,size,size));
			Shape shape = shapeObj.getShape();
			Area area = new Area(shape);
			// ABGR keeps untouched pixels transparent, so only the shape itself is painted.
			BufferedImage shapeImage = new BufferedImage(size,size,BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D g = shapeImage.createGraphics();
			RenderingHints rh = g.getRenderingHints();
			RenderingHints renderingHints = new RenderingHints(
				 RenderingHints.KEY_ANTIALIASING,
				 RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHints(renderingHints);
			g.setColor(iconForeground);
			g.fill(area);
			g.setRenderingHints(rh);
			g.dispose();
			icon = new ImageIcon(shapeImage);
			shapeImage=null;
		}
		return icon;
		
	}	
	/**
	 * Builds a root whose user object is the list [shapesRoot], adds its non-empty subfolders,
	 * then adds a Users node from the writable components folder only when the installed shapes
	 * folder has no Users entry and the writable one exists, and finally appends the Originals
	 * node.
	 */
	protected TreeNode getShapesRoot() {
		shapesRoot = new File(Utility.getComponentsDir() + File.separator + Res.get("ShapesDir"));
		List<File> nodePaths = new ArrayList();
		nodePaths.add(shapesRoot);
		ShapesNode root = new ShapesNode(shapesRoot.getName(), nodePaths); 

		addNodeChildren(root, shapesRoot);

		List dirList = new ArrayList(Arrays.asList(shapesRoot.listFiles()));

		String path = Utility.getComponentsDir() + File.separator + 
							Res.get("ShapesDir")+File.separator;//installed Users

		File usersDir = new File(path,"Users");
		// indexOf relies on File.equals, so the Users entry must match by path, not just by name.
		if (dirList.indexOf(usersDir) < 0) {
			String s = Utility.getWritableComponentsDir()
			+ File.separator+Res.get("ShapesDir") + File.separator+"Users";

			File f = new File(s);
			if (f.exists()) {
				List <File>nodes = new ArrayList();
				nodes.add(f);
				ShapesNode legacyNode = new ShapesNode("Users", nodes);
				root.add(legacyNode);
			}
		}
		buildLegacyList(root);
		return root;
	}

	/**
	* Build a directory tree that contains the older categories of shapes.
	* Omit default shapes if EnableStandardShapes is false
	*/
	private void buildLegacyList(ShapesNode root) {

		// Type names keep the resource order here; only the two favorites are pulled out and
		// reinserted. Example: [Star, Circle/Oval, Square/Rectangle, Arrow] gives
		// [Square/Rectangle, Circle/Oval, Star, Arrow], followed by any SVG files.
		String []typeArray = Utility.toArray(Res.get("ShapeTypes"));
		//don't sort 2 most commonly used shapes at top
		String []orderAtTop = {"Square/Rectangle", "Circle/Oval"};
		List nodes = new ArrayList();

		if (FeatureMap.getInstance().get("EnableStandardShapes")) {
			String []sortedAtTop = new String[orderAtTop.length];
			System.arraycopy(orderAtTop, 0, sortedAtTop, 0, orderAtTop.length);
			// binarySearch needs a sorted array, so a sorted copy is searched while orderAtTop
			// keeps its display order.
			Arrays.sort(sortedAtTop);

			for (int i=0; i<typeArray.length; i++) {
				int found = Arrays.binarySearch(sortedAtTop,typeArray[i]);
				if (found < 0) {//not one of the two at top
					nodes.add(typeArray[i]);
				}
			}
		}
		
		File [] files = shapesRoot.listFiles();//get svg files in Shapes root dir
		if (files != null) {
			for(int i=0; i<files.length; i++) {
				// Unlike getUserDefinedShapes, this suffix test is case-sensitive and does not
				// require the dot.
				if (files[i].isFile() && files[i].getName().endsWith("svg")) {
					nodes.add(files[i]);
				}
			}
		}
		if (FeatureMap.getInstance().get("EnableStandardShapes")) {
			//now add the two commonly used shapes, out of alphabetical order, to top
			for (int i=0; i<orderAtTop.length; i++) {
				// Inserting at index i puts the favorites at positions 0 and 1 in their listed
				// order.
				nodes.add(i,orderAtTop[i]);
			}
		}
		// This node's list mixes String names with File objects, which getSelectedCategory tells
		// apart by checking the first element.
		ShapesNode legacyNode = new ShapesNode("Originals", nodes);
		root.add(legacyNode);
	}	
	
	/**
	 * Recursively adds each non-empty subfolder except RetiredFiles. A folder whose name matches
	 * an existing child, ignoring case, is not added again; its path joins that child's list, and
	 * its subfolders are merged into the child.
	 */
	private void addNodeChildren(ShapesNode pNode, File pDir) {

		if (pDir == null || !pDir.exists()) return;
		
		DirectoriesOnlyFilter filter = new DirectoriesOnlyFilter();

		List<File> dirList = new ArrayList(Arrays.asList(pDir.listFiles(filter)));

		for(File nextDir : dirList) {

			//do not add category (folder) if it is empty
			if (nextDir.listFiles().length > 0) {

				//verify the folder does not already exist
				if (!pNode.contains(nextDir) ) {

					//don't show RetiredFiles
					if (!nextDir.getName().equals("RetiredFiles")){
						List<File> nodePaths = new ArrayList();
						nodePaths.add(nextDir);
						ShapesNode node = new ShapesNode(nextDir.getName(), nodePaths);
	
						addNodeChildren(node, nextDir);
	
						pNode.add(node);
					}
				}
				else {
					//retrieve the existing node and add the path to it
					ShapesNode child = pNode.getChildByName(nextDir.getName());
					// The cast assumes the child's user object is the list of Files set when the
					// node was created.
					List<File> nodePaths = (ArrayList<File>) child.getUserObject();
					nodePaths.add(nextDir);
					addNodeChildren(child, nextDir);
				}
			}
		}
	}
	
	public class DirectoriesOnlyFilter implements FileFilter{

		@Override
		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
		
	}
	
	/**
	 * The user object is the list of folders merged under this node, and mName is the separate
	 * display name.
	 */
	public class ShapesNode extends DefaultMutableTreeNode {

		private String mName = null;

		public ShapesNode(String pName, Object pUserObject) {
			super(pUserObject);
			mName = pName;
			// The substitution changes only the display name, which contains and getChildByName
			// then compare against.
			if (FeatureMap.getInstance().get("ShowPurchasedNameSubstitution")) {
				if (pName.contentEquals("1-Designer Shapes")) {
					mName = "Purchased"; //replace 1-Designer Shapes with Purchased
				}
			}
		}
		public String toString() {
			return mName;
		}
	
		/**
		 * Returns the first child whose display name equals pName ignoring case, or null when none
		 * does or there are no children.
		 */
		public ShapesNode getChildByName(String pName) {
			ShapesNode child = null;
			
			if (getChildCount() > 0) {
				Iterator<?> kids = children.iterator();
				while (kids.hasNext() ) {
					ShapesNode kid = (ShapesNode) kids.next();

					String name = kid.toString();
					if (name.compareToIgnoreCase(pName) == 0) {
						child = kid;
						break;
					}
				}
			}
			return child;
		}
		
		/**
		 * True when any child's display name equals the folder's name ignoring case; the path
		 * itself is not compared.
		 */
		public boolean contains(File pFolder) {
			boolean bFound = false;

			if (getChildCount() > 0) {
				Iterator<?> kids = children.iterator();
				while (kids.hasNext()) {
					ShapesNode kid = (ShapesNode) kids.next();
					
					String name = kid.toString();
					if (name.compareToIgnoreCase(pFolder.getName()) == 0) {
						bFound = true;
						break;
					}
				}
			}
			return bFound;
		}
	}

	protected JComponent createListPane(JList list) { 

		// The renderer extends JLabel, so the prototype is the renderer itself with no icon. That
		// gives 128 plus 3 + 3 insets = 134 wide and round(128 * 1.154) = 148 plus 3 + 5 = 156
		// tall, which JList then uses as a fixed size for every cell.
		list.setCellRenderer(new ShapesListCellRenderer());
		list.setPrototypeCellValue(
				list.getCellRenderer().getListCellRendererComponent(list,
																	 null,
																	 0,
																	 false,
																	 false) );
	
		ArrowScrollPane shapesScroll = new ArrowScrollPane(list,
														  SwingConstants.VERTICAL);

		shapesScroll.setOpaque(false);
	
		return(shapesScroll);
	} 

	/**
	 * One component is reused for every cell; the border swap marks selection because the cell is
	 * never opaque.
	 */
	protected class ShapesListCellRenderer extends DefaultListCellRenderer {
		
		private static final int THUMBNAIL_HEIGHT = 128;
		private static final int THUMBNAIL_WIDTH  = 128;
		
		private final Border empty = BorderFactory.createEmptyBorder(3,
																	  3,
																	  5,
																	  3);
	
		private final Border selection = new CompoundBorder(
				 BorderFactory.createEmptyBorder(0,0,2,0),
				 BorderFactory.createLineBorder(Color.WHITE, 3));
		@InjectedResource(key="ShapesListCellRenderer.textColor")
		private Color textColor;
		
		public ShapesListCellRenderer() {
			injectResources();
			setHorizontalAlignment(SwingConstants.CENTER);
			setForeground(textColor);
		}
		
		/**
		 * Fills textColor, so it must run before the constructor calls setForeground.
		 */
		private void injectResources() {
	         ResourceInjector.get().inject(new Object[]{this});
		}
		  
		@Override
		public Component getListCellRendererComponent(JList list,
										              Object value,
										              int index,
										              boolean isSelected,
										              boolean cellHasFocus) {
		
			if( (value!=null) && value instanceof JLabel ) {
				JLabel label = (JLabel)value;
				this.setText(label.getText());
				this.setHorizontalTextPosition(SwingConstants.CENTER);
				this.setVerticalTextPosition(SwingConstants.TOP);
				this.setHorizontalAlignment(SwingConstants.CENTER);
				this.setToolTipText(label.getText());
				this.setIcon(label.getIcon());
			}
			
			// The selected border draws a 3-pixel white frame, and the bottom inset stays 5 in
			// both borders, keeping the cell size unchanged when selection changes.
			setBorder(isSelected ? selection : empty);
			
			return this;
		}
		
		@Override
		public boolean isOpaque() {
			return false;
		}
		
		@Override
		public Dimension getMaximumSize() {
			return getPreferredSize();
		}
		
		@Override
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}
	
		@Override
		public Dimension getPreferredSize() {
		   Insets insets = getInsets();
		   if(getIcon()==null){
			   int height = Math.round( (float)THUMBNAIL_HEIGHT * 1.154f);
			   return new Dimension(THUMBNAIL_WIDTH + insets.left + insets.right,
									  height + insets.top + insets.bottom);
		   } else {
			   // Adds 20 pixels of height for the caption above the icon; for example, a 114 icon
			   // gives 120 x 142.
			   return new Dimension(
					   getIcon().getIconWidth() + insets.left + insets.right,
					   getIcon().getIconHeight() + insets.top + insets.bottom+20);
		   }
		}
	
	}

	/**
	 * Appends to whatever listModel already holds; only the SHAPE_ADDED and category-change paths
	 * call clearShapes first.
	 */
	protected void showShapes() {
		
		Iterator it=shapesData.iterator();
		while (it.hasNext()) {
			listModel.addElement((JLabel)it.next());
		}
	
	}
	
	protected void clearShapes() {
		((DefaultListModel) shapesList.getModel()).clear();
	}
	
	/**
	 * Returns null with no selection. Otherwise it returns the first folder of the selected node,
	 * or shapesRoot when the first element is not a File, as with the String names in Originals.
	 */
	protected File getSelectedCategory() {

		File catFile = null;
		
		TreePath currentDirectoryPath = eTree.getSelectionPath();

		if(currentDirectoryPath != null) {

			ShapesNode treeNode = (ShapesNode) currentDirectoryPath.getLastPathComponent();
			
			List <File> list = (List) treeNode.getUserObject();
			Object obj = list.get(0);
			if (obj != null && obj instanceof File) {
				catFile = list.get(0);//first node is File category (folder)
			} 
			else {//Legacy installed "Originals" category file is string name
				catFile = shapesRoot;//installed Shapes prefs root
			}	
		}
		return catFile;
	}

	protected void setSelectedCategory(File category) {
		String filePath = category.getAbsolutePath();
		// Splits on either separator. Example: a/Comp/N/Users/Mine, with N the shapes folder name,
		// is collected from the end until N and reversed to [N, Users, Mine], which is then
		// matched against node names.
		String pathArray[] = filePath.split("\\\\|/");
		ArrayList <String>pathList = new ArrayList();

		int count=pathArray.length;

		for (int i=count-1; i>=0; i--) {
			pathList.add(pathArray[i]);
			if (pathArray[i].contentEquals(Res.get("ShapesDir"))) {//break on the shapes directory node
				break;
			}
		}
		Collections.reverse(pathList);
		TreePath path = Utility.findTreePathByName(eTree, pathList.toArray(new String[0]));

		if (path != null) {	
			eTree.setSelectionPath(path);
		}
	}
	
	private class ShapeProjectListener implements ProjectListener {

		@Override
		public void projectAction(ProjectEvent e) {
			// SHAPE_ADDED rebuilds from disk so a newly saved SVG appears; CLOSED only empties the
			// model.
			switch(e.getEvent()) {
			    case OPENED : showShapes();
			                break;
			    case CLOSED : clearShapes();
			                break;
			    case NEW    : showShapes();
			                break;
			    case SHAPE_ADDED: 
						    clearShapes();
				    	    buildShapesList();
				    	    showShapes();
			        	    break;
			    default     : break;
			}		
		}
	}
		
	private class ShapeDragGestureListener implements DragGestureListener {
	
		/**
		 * Starts a copy drag of the selected shape name. If another drag holds the lock, it resets
		 * the started flag and returns. Otherwise it locks and marks this list as the source
		 * before startDrag, so the shared source listeners recognize the drag.
		 */
		public void dragGestureRecognized(DragGestureEvent dge) {
			JLabel data = (JLabel)shapesList.getSelectedValue();
	
			if(data != null) {
	
				if( DragAndDropLock.isLocked()) {
					DragAndDropLock.setDragAndDropStarted(false);
					return;
				}
	
				DragAndDropLock.setLocked(true);
				
				DragAndDropLock.setDragAndDropStarted(shapesList);
				
				dge.startDrag(Cursor.getDefaultCursor(),
				               new ShapeTransferable(data.getText()));
	
				GhostGlassPane glassPane = new GhostGlassPane();

				((JFrame)SwingUtilities.windowForComponent(shapesList)).setGlassPane(glassPane);
				glassPane.setVisible(true);
				
				// The origin is cloned so converting it into glass-pane coordinates below does not
				// change the event's point.
				dragStartPoint = (Point)dge.getDragOrigin().clone();//save for travel back
				
				Point p = dragStartPoint;//revert to screen coordinates
				SwingUtilities.convertPointToScreen(p, shapesList);
				SwingUtilities.convertPointFromScreen(p, glassPane);
				dragStartPoint = p;

				glassPane.setPoint(p);
			
				BufferedImage img = null;
				ImageIcon thumbnail = (ImageIcon)data.getIcon();
				// The cast holds for icons made by createShapeIcon, which wrap BufferedImages.
				if (thumbnail != null) img = (BufferedImage)thumbnail.getImage();
				if (img == null) return;
				
				glassPane.setImage(img, img.getWidth());
				
				glassPane.setVisible(true);
				
				glassPane.repaint();
			} 
		}
	}

	private class ShapeDragSourceMotionListener implements DragSourceMotionListener {
	
		/**
		 * Moves the ghost to the cursor, converted from screen to glass-pane coordinates, and
		 * repaints only the pane's repaint rectangle.
		 */
		public void dragMouseMoved(DragSourceDragEvent dsde) {
			
			if( !DragAndDropLock.isDragAndDropStarted(shapesList)) return;
	
			GhostGlassPane glassPane =
				(GhostGlassPane) SwingUtilities.getRootPane(shapesList).
				  getGlassPane();
			Point p = (Point)dsde.getLocation().clone();
			SwingUtilities.convertPointFromScreen(p, glassPane);
			
			glassPane.setPoint(p);
			
			glassPane.repaint(glassPane.getRepaintRect() );
		} 
	}

	private class ShapeDragSourceListener implements DragSourceListener {
	
		public void dragEnter(DragSourceDragEvent dsde) {
		}
		
		public void dragOver(DragSourceDragEvent dsde) {
		}
		
		public void dropActionChanged(DragSourceDragEvent dsde) {
		}
		
		/**
		 * Clears the started flag first so later drag events are ignored. A failed drop animates
		 * the ghost from the drop point back to dragStartPoint; a successful one hides the pane
		 * and releases the lock here.
		 */
		public void dragDropEnd(DragSourceDropEvent dsde) {
			
			if( !DragAndDropLock.isDragAndDropStarted(shapesList)) {
				return;
			}
			
			DragAndDropLock.setDragAndDropStarted(null);
			
			GhostGlassPane glassPane =
			   (GhostGlassPane) SwingUtilities.getRootPane(shapesList).getGlassPane();
			   
			Point p = (Point)dsde.getLocation().clone();
			SwingUtilities.convertPointFromScreen(p, glassPane);
			
			
			if(!dsde.getDropSuccess() ) {

				//animate the ghost image back to the drag origin
				Timer backTimer = new Timer(1000/60,
						new TravelBackToOrigin(glassPane,
							       p,
					         dragStartPoint) );
				
				backTimer.start();
				
			} else {
				//restore the glass pane to initial conditions
				glassPane.setPoint(p);
				glassPane.repaint(glassPane.getRepaintRect() );
				glassPane.setImage(null);
				glassPane.setVisible(false);
				DragAndDropLock.setLocked(false);
			}
	
		}
	
		public void dragExit(DragSourceEvent dsde) {
		}
	
	}

	/**
	 * Carries only the shape's display name, offered under the single shapeFlavor; any other
	 * flavor throws UnsupportedFlavorException.
	 */
	private class ShapeTransferable implements Transferable {
	
		private String shape;
		
		ShapeTransferable(String pShape) {
			shape = pShape;
		}
	
		public Object getTransferData(DataFlavor flavor)
											   throws UnsupportedFlavorException {
	
			if( !isDataFlavorSupported(flavor) ) {
				throw new UnsupportedFlavorException(flavor);
			}
	
			return shape;
		}
	
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] {CanvasObjectFlavors.shapeFlavor};
		}
	
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			if(CanvasObjectFlavors.shapeFlavor.equals(flavor)) {
				return true;
			}
	
			return false;
		}
	}

	private class ShapesListMouseAdapter extends MouseAdapter {
	
		public void mouseClicked(MouseEvent me) {
	
			// A double-click resolves the clicked index and passes that label's text to
			// AddShapeAction.doNewShape on a worker, leaving the UI step empty.
			if(me.getClickCount() == 2) {
	
				Point pt = me.getPoint();
				// The index comes from the click point, resolved on the event thread. -1
				// means the list is empty.
				int idx = shapesList.locationToIndex(pt);
				if (idx < 0) {
					return;
				}
				final JLabel label = (JLabel) listModel.get(idx);
				// add the shape on a worker thread
				SwingWorkerVariant swingWorker = new SwingWorkerVariant(app.getFrame()) {

					@Override
					protected void doNonUILogic() throws RuntimeException {
						AddShapeAction shapeAction =
							(AddShapeAction) ActionFactory.getAction(AddShapeAction.class);
						shapeAction.doNewShape(new String[]{label.getText()});
					}

					@Override
					protected void doUIUpdateLogic() throws RuntimeException {
						// No UI update needed
					}
				};
				swingWorker.start();				
			}
		}
	}
	
	/**
	* Called when user selects a shapes category. Set prefs for category and show shapes in it.
	*/
	private class CategoryChangedAction extends AbstractAction {

		/**
		 * Stores the folder both in the Prefs field and as the shapesDir property before
		 * rebuilding, since buildShapesList reads that field to decide whether standard shapes are
		 * shown; nothing changes when no category is selected.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			File currentDirectory = getSelectedCategory();
			if (currentDirectory != null) {
		    	Prefs.getInstance().shapesDir = currentDirectory.getAbsolutePath(); 
		    	Prefs.getInstance().setProperty("shapesDir",Prefs.getInstance().shapesDir);
				clearShapes();
		    	buildShapesList();
		    	showShapes();
			}
		}
	}
	
	
}
