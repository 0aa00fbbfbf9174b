package com.gallarel.framework.ui;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ProjTreeInterface;
import com.gallarel.model.Category;
import com.gallarel.model.Page;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.util.ArrowImage;
import com.gallarel.util.ErrorHandler;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Logger;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

/**
 * A class that provides a tree view for the hierarchical structure of a <code>Project</code>.
 *
 * This class takes Project Components (Pages &amp; Categories) and
 * represents them as objects in a Hierarchical TreeView. It also allows
 * for the movement and editing of these components within the hierarchy.
 */
public class ProjTree extends JTree
                      implements DragGestureListener, DragSourceListener, Autoscroll, ProjTreeInterface {

	/** The root node */
	private DefaultMutableTreeNode rootNode;
	
	/** The model for the project tree */
	private DefaultTreeModel projectTreeModel;
	
	/** The source of the node drag */
	private TreePath pathSource;
	
	/** An image of the selected node (uses <code>BufferedImage</code>) */
	private BufferedImage imgGhost;
	
	/** Point offset for the image ghost */
	private Point ptOffset = new Point();
	
	/** Flag to indicate if new nodes should automatically be selected */
	private boolean selectNewNodes = false;
	
	/** A flag to indicate if the drag image is supported */
	private boolean isDragImageReallySupported = true;
	
	/** Log4j log variable */
	static Logger logger = Logger.getLogger(ProjTree.class);

	/** The offset for autoscroll for the tree's container */
	private static final int AUTOSCROLL_MARGIN = 12;

    /**
     * Default constructor.
     * Creates a new ProjTree with the drag-and-drop option set to <code>true</code>.
     */
	public ProjTree() {
		this(true);
	}

    /**
     * Creates a new ProjTree with the drag-and-drop option set by the parameter.
     * @param allowDnD Flag to indicate whether drag-and-drop is permitted.
     */
	public ProjTree(boolean allowDnD) {
		super();
		
        // Create the root node
		Project main = new Project();
		rootNode = new DefaultMutableTreeNode( new ProjTreeNode( main ) );
		
		// Create a tree model
		projectTreeModel = new DefaultTreeModel( rootNode );
		
		// Make this a transparent JTree
		this.setOpaque( false );
        
        // Set the model (connects the ProjTree and the ProjTreeModel)
        projectTreeModel.addTreeModelListener( new ProjTreeModelListener() );
		// The listener goes on the model before the model is installed, so every later change is
		// seen.
		this.setModel( projectTreeModel );
        
        // Set selection mode
        this.getSelectionModel().setSelectionMode( TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION );
        
        // Set the cell renderer that handles the Page & Category display
        ProjCellRenderer projCellRenderer = new ProjCellRenderer( );
        this.setCellRenderer( projCellRenderer );
        // A row height of 0 makes JTree ask the renderer for each row's height.
        this.setRowHeight( 0 );
        
        // Turns off the automatic assignment of focus requests
 		this.setRequestFocusEnabled( false );
        
        // CODE FOR DRAG-AND-DROP
        
        this.isDragImageReallySupported = myIsDragImageSupported();
		if( allowDnD ) {
	        // Set up the default Drag-and-Drop source
	        DragSource dragSource = DragSource.getDefaultDragSource ();
	        // Drag gestures start copy or move actions, and this tree is both the gesture and the
	        // drag source listener.
	        dragSource.createDefaultDragGestureRecognizer ( this, DnDConstants.ACTION_COPY_OR_MOVE, this );
	
	        // Set up the Drop Target
	        new DropTarget ( this, new ProjDropTargetListener() );
        }

		// Display root handles in root level nodes for category expansion
        this.setShowsRootHandles( true );
        
        // Three clicks toggle node expand-collapse
        this.setToggleClickCount( 3 );
    }
    
    /**
     * Called when a mouse drag gesture has been started on the tree.
     * Renders the dragged row into a ghost image and starts the drag
     * with the selected node as the transferable, unless the path is the root
     * or its component is locked.
     * @param e DragGesture Event
     * @throws nothing
     */
    public void dragGestureRecognized( DragGestureEvent e ) {
    	Point ptDragOrigin = e.getDragOrigin();
		TreePath path = this.getPathForLocation(ptDragOrigin.x, ptDragOrigin.y);
		// Rows with no path under the cursor, and the visible root, can't be dragged.
		if( path == null || isRootPath(path) ) return;
        
        // Don't allow Drag action on locked comps
        ProjectComponent src = getPathProjectComponent( path );
        if( src.isLocked() ) {
        	return;
        }
        
        // Get current selection and render it to a BufferedImage
		Object node = path.getLastPathComponent();
		// The offset is the click point's position inside the dragged row, e.g. a press at
		// (40,105) on a row whose bounds start at (20,96) gives (20,9). It is used later to keep
		// the same spot of the ghost image under the cursor.
		Rectangle raPath = this.getPathBounds( path );
		
		// Offset of the click point within the row
		ptOffset.setLocation( ptDragOrigin.x - raPath.x, ptDragOrigin.y - raPath.y );
		
		// Generate a label based on the currently selected object in the tree
		JLabel lbl = (JLabel)this.getCellRenderer().getTreeCellRendererComponent(this, node, false, 
																isExpanded(path), getModel().isLeaf(node), 0, false);
		
		// Give the label the same size it has in the tree
		lbl.setSize((int)raPath.getWidth(), (int)raPath.getHeight());

		// Paint the label onto a buffered image
		imgGhost = new BufferedImage((int)raPath.getWidth(), (int)raPath.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = imgGhost.createGraphics();
		// SRC at 0.5 paints the label at half opacity into the transparent image.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, .5f));
		lbl.paint(g2);
		
		// Get the width of the icon (if there is one) and start the gradient
		// to the right of the icon.
		Icon icon = lbl.getIcon();
		int nStartOfText = (icon == null) ? 0 : icon.getIconWidth() + lbl.getIconTextGap();
		
		// Draw a fading gradient behind the text
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_OVER, .5f));
		// DST_OVER puts the gradient behind the label's pixels, so the text stays on top. The
		// gradient runs from the shadow color at the text start to fully transparent white at the
		// tree's width. The fill is wider than the image and gets clipped to it.
		g2.setPaint(new GradientPaint(nStartOfText, 0, SystemColor.controlShadow, getWidth(), 0,
						 new Color(255, 255, 255, 0)));
		g2.fillRect(nStartOfText, 0, getWidth(), imgGhost.getHeight());
		g2.dispose();
		
		// Select the dragged path and remember it as the drag source
		setSelectionPath( path );
		pathSource = path;
		
		ProjTreeNode dragNode = getSelectedNode();
		if(dragNode != null) {
			// Cast the drag pane onto the screen and give it to the user
			e.startDrag ( null, imgGhost, new Point(-ptOffset.x,-ptOffset.y),
						  dragNode, this );
		}
	} // dragGestureRecognized

	/**
	 * Called when the drag-and-drop operation has ended. On a successful drop
	 * the project is marked dirty and the drag source is cleared; the tree is
	 * repainted in any case.
     * @param e DragSource Drop Event
     * @throws nothing
     */
	public void dragDropEnd( DragSourceDropEvent e ) {
		// Remove reference to selected dragged node 
		if(e.getDropSuccess() == true) {
			// Only a successful drop marks the project dirty and forgets the source. After a
			// failed drop pathSource keeps the old path.
			Builder.mainDialog.setProjectDirty();
			pathSource = null;			
		}
		repaint();
	}

	/**
	 * Called as the cursor's hotspot enters a drop site.
	 * The implementation is a no-op.
	 * @param e DragSource Drag Event
	 * @throws nothing
	 */
	public void dragEnter ( DragSourceDragEvent e ) {}
	
	/**
	 * Called as the cursor's hotspot moves over a drop site.
	 * The implementation is a no-op.
	 * @param e DragSource Drag Event
	 * @throws nothing
	 */
	public void dragOver ( DragSourceDragEvent e ) {}

	/**
	 * Called when the user has modified the drop gesture.
	 * The implementation is a no-op.
	 * @param e DragSource Drag Event
	 * @throws nothing
	 */
	public void dropActionChanged ( DragSourceDragEvent e ) {}

	/**
	 * Called as the cursor's hotspot exits the dropsite.
	 * The implementation is a no-op.
	 * @param e DragSource Event
	 * @throws nothing
	 */
	public void dragExit ( DragSourceEvent e ) {}
	
	/**
	 * This little class encapsulates all the Drop Site objects for the ProjTree
	 */
	class ProjDropTargetListener implements DropTargetListener {
		/** Location of the last TreePath that was the closest */
		private TreePath _pathLast = null;
		
		/** The rectangular "cue" line that is painted as the drag hovers */
		private Rectangle2D _raCueLine = new Rectangle2D.Float();
		
		/** The rectangle of the ghost image as it is dragged */
		private Rectangle2D _raGhost = new Rectangle2D.Float();
		
		/** The color used for the "cue" line */
		private Color _colorCueLine;
		
		/** The Point of the location of the ghost image */
		private Point _ptLast = new Point();
		
		/** The accumulated horizontal drag movement, a negative value indicates movement
		  * to the left, a positive value indicates a movement to the right */
		private int _nLeftRight = 0;
		
		/** A bufferedimage used for rendering right movements during dragging */
		private BufferedImage _imgRight = new ArrowImage(15,15, 1);
		
		/** A bufferedimage used for rendering left movements during dragging */
		private BufferedImage _imgLeft = new ArrowImage(15,15, 2);
		
		/** The current horizontal shift of the drop: -1 left, 0 none, 1 right */
		private int _nShift = 0;
		
		/**
		 * All we need for this constructor is the color of the "cue" line
		 */
		public ProjDropTargetListener() {
			_colorCueLine = Color.RED;
		}
		
		/**
		 * Handles a drop onto the tree: if the drop is acceptable, the dragged node
		 * is moved to the position under the drop location.
		 * @param e DropTarget Event
		 * @exception NullPointerException if e is <code>null</code>
		 */
		public void drop( DropTargetDropEvent e ) {
			// Clearing the ghost first makes any dragOver arriving after the drop return at once.
			ProjTree.this.imgGhost = null;
			
			if( !isDropAcceptable(e) ) {
				e.rejectDrop ();
				return;
			}
			e.acceptDrop( e.getDropAction() );  // Set the event to be dropped
			Transferable transferable = e.getTransferable();
			DataFlavor[] flavors = transferable.getTransferDataFlavors();
			for(int i = 0; i < flavors.length; i++) {
				DataFlavor flavor = flavors[i];
				if( flavor.isMimeTypeEqual(ProjTreeNode.PROJNODE_FLAVOR) == true ) {
					try {
						ProjTreeNode node = (ProjTreeNode)transferable.getTransferData(flavor);
						Point pt = e.getLocation();
						TreePath pathTarget = getClosestPathForLocation( pt.x, pt.y );
						DefaultMutableTreeNode target =
								(DefaultMutableTreeNode)pathTarget.getLastPathComponent();
						DefaultMutableTreeNode source =
								(DefaultMutableTreeNode)pathSource.getLastPathComponent();

						// Only move if the transferred node is the one being dragged
						if(node == source.getUserObject()) {
							// The shift and expansion state come from the last hover position, so
							// the move matches the arrow last shown.
							insertProjectTreeNode( target, source, ProjTree.this.isExpanded(pathTarget), _nShift );
						}
					} catch (UnsupportedFlavorException ufe) {
						ErrorHandler.handleError( ufe.toString() );
						e.dropComplete( false );
						return;
					}catch (IOException ioe) {
						ErrorHandler.handleError( ioe.toString() );
						e.dropComplete( false );
						return;
					}
					break;
				}
			} // for
			// The drop is reported complete even when no offered flavor matched. Only the first
			// matching flavor is handled.
			e.dropComplete( true );
		} // drop

		/**
		 * Called while the cursor's hotspot moves over the tree. Paints the cue line
		 * below the closest row, the ghost image if needed and a left or right arrow
		 * depending on the horizontal drag movement.
		 * @param e DropTarget Drag Event
		 * @throws nothing
		 */
		public void dragOver ( DropTargetDragEvent e ) {
			Point pt = e.getLocation();

			// Don't do anything if the cursor hasn't moved
			if(pt.equals(_ptLast) == true) {
				return;
			}
			
			// With no ghost, no drag was started by dragGestureRecognized here, or the drop has
			// already happened, so there is nothing to paint.
			if( imgGhost == null ) return;
	
			// Otherwise, determine drag movement, clear the cue line and ghost image,
			// then draw the cue line and/or arrow at the proper location
			int nDeltaLeftRight = pt.x - _ptLast.x;
			
			// Reset the accumulated movement when the direction reverses
			if(_nLeftRight > 0 && nDeltaLeftRight < 0 || 
			   _nLeftRight < 0 && nDeltaLeftRight > 0) {
				// The accumulated move restarts when the direction reverses. For example, 15 to
				// the right followed by a step of -3 gives -3, not 12.
				_nLeftRight = 0;
			}
			_nLeftRight += nDeltaLeftRight;
			_ptLast.setLocation(pt);
		
			// Raw access to the Canvas Graphics
			Graphics2D g2 = (Graphics2D)ProjTree.this.getGraphics ();
			
			// Scrub the last known image location
			if(isDragImageReallySupported) {
				// When the platform paints the drag image, only the cue line needs erasing.
				// Otherwise the previous ghost area, which holds both the ghost and the cue line,
				// is erased and the ghost is drawn by hand.
				ProjTree.this.paintImmediately(_raCueLine.getBounds());
			} else {
				ProjTree.this.paintImmediately(_raGhost.getBounds());
			
				// Paint drag pane
				_raGhost.setRect(pt.x - ptOffset.x, pt.y - ptOffset.y, imgGhost.getWidth(),
																					imgGhost.getHeight());
				g2.drawImage( imgGhost, AffineTransform.getTranslateInstance(_raGhost.getX(), _raGhost.getY()), null );
			}			
			
			TreePath path = getClosestPathForLocation(pt.x, pt.y);
			
			// Deal with a new location
			if(path != _pathLast) {
				// Set new values as the basis for other transforms
				_nLeftRight = 0;
				// A new row clears the accumulated movement, so each row needs fresh horizontal
				// motion before an arrow appears.
				_pathLast = path;
			}
		
			// Configure for drop mode
			Rectangle raPath = ProjTree.this.getPathBounds(path);

			// Generate the new cue line
			_raCueLine.setRect(0, raPath.y + (int)raPath.getHeight(), getWidth(), 2);
			// The cue line is 2 pixels high across the full width, just below the closest row.
			g2.setColor(_colorCueLine);
			g2.fill(_raCueLine);
		
			// Calculate the dead-zone threshold for the arrows
			if(_nLeftRight > 4 * 5) // Going RIGHT
			{
				// More than 20 pixels of accumulated movement, e.g. steps of 8, 7 and 6 (21),
				// counts as a shift. Anything within ±20 is treated as no shift.
				g2.drawImage( _imgRight, AffineTransform.getTranslateInstance(pt.x-ptOffset.x, pt.y-ptOffset.y), null );
				_nShift = 1;
			}
			else if(_nLeftRight < -4 * 5) // Going LEFT
			{
				g2.drawImage( _imgLeft, AffineTransform.getTranslateInstance(pt.x-ptOffset.x, pt.y-ptOffset.y), null );
				_nShift = -1;
			}
			else
			{
				_nShift = 0;
			}

			// Remember the whole painted area for the next scrub
			_raGhost = _raGhost.createUnion(_raCueLine);
			g2.dispose();
			
			// Hovering over the dragged row itself is rejected. Elsewhere the proposed action is
			// accepted.
			if(path.equals(pathSource) == true)
			{
				e.rejectDrag();
			}
			else
			{
				e.acceptDrag( e.getDropAction() );
			}
		} // dragOver

		/**
		 * Called when the cursor's "hotspot" has entered this component.
		 * @param e DropTarget Drag Event
		 * @throws nothing
		 */
		public void dragEnter ( DropTargetDragEvent e ) {
			if(isDragAcceptable(e) == false)
			{
				e.rejectDrag();
			}
			else
			{
				e.acceptDrag( e.getDropAction() );
			}
		} // dragEnter

		/**
		 * Called when the cursor's "hotspot" has exited this component.
		 * @param e DropTarget Event
		 * @throws nothing
		 */
		public void dragExit ( DropTargetEvent e ) {
			// Erase the drag ghost image, if any
			if(isDragImageReallySupported == false) {
				ProjTree.this.repaint(_raGhost.getBounds());
			}
		}

		/**
		 * Called if the user has modified the current drop gesture.
		 * @param e DropTarget Drag Event
		 * @throws nothing
		 */
		public void dropActionChanged ( DropTargetDragEvent e ) {
			if(isDragAcceptable(e) == false)
			{
				e.rejectDrag();
			}
			else
			{
				e.acceptDrag( e.getDropAction() );
			}
		}
		
		/**
		 * Returns <code>true</code> if the drag is acceptable based on the drop action,
		 * the data flavor and the node over which it is currently hovering.
		 * @param e DropTarget Drag Event
		 * @throws nothing
		 */
		public boolean isDragAcceptable( DropTargetDragEvent e )
		{
			// Only copy/move operations are supported
			if( (e.getDropAction() & ( DnDConstants.ACTION_COPY_OR_MOVE )) == 0 )
			{
				return false;
			}

			// And verify the transferable object flavor
			if(e.isDataFlavorSupported (ProjTreeNode.PROJNODE_FLAVOR) == false)
			{
				return false;
			}

			Point pt = e.getLocation ();
			TreePath path = getClosestPathForLocation(pt.x, pt.y);

			// Never accept dropping onto the dragged node itself
			if(path.equals(pathSource) == true)
			{
				return false;
			}
			
			return true;
		}
		
		/**
		 * Returns <code>true</code> if the drop is acceptable based on the node
		 * over which it is currently hovering and the type of object being dropped
		 * @param e DropTarget Drop Event
		 * @throws nothing
		 */
		public boolean isDropAcceptable ( DropTargetDropEvent e )
		{
			// Only copy/move operations are supported
			if( (e.getDropAction() & ( DnDConstants.ACTION_COPY_OR_MOVE )) == 0 )
			{
				return false;
			}

			// And verify the transferable object flavor
			if(e.isDataFlavorSupported (ProjTreeNode.PROJNODE_FLAVOR) == false)
			{
				return false;
			}

			Point pt = e.getLocation();
			TreePath path = getClosestPathForLocation(pt.x, pt.y);

			// Never accept dropping onto the dragged node itself
			if(path.equals(pathSource) == true)
			{
				return false;
			}

			// Pages can't be dropped onto the root node, nor beside a top-level node
			// unless they go into an expanded category
			ProjectComponent src = getPathProjectComponent(pathSource);
			boolean dstExpanded = ProjTree.this.isExpanded(path);
			if(src instanceof Page)
			{
				DefaultMutableTreeNode pNode = (DefaultMutableTreeNode)path.getLastPathComponent();
				// A page is refused on the root itself. Next to a top-level node it is refused
				// too, whenever insertProjectTreeNode would make it a child of the root: a
				// collapsed target without a rightward shift, or an expanded target with a
				// leftward shift. _nShift is the value from the last dragOver.
				if(pNode == rootNode 
				   || pNode.getParent() == rootNode
					  && (  !dstExpanded && _nShift <= 0
						    ||  dstExpanded && _nShift < 0 ) )
				{
					return false;
				}
			}
			
			return true;
		}
	}
	
	public ProjectComponent getPathProjectComponent( TreePath path ) {
		// The path must end in a DefaultMutableTreeNode whose user object is a ProjTreeNode.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
		ProjTreeNode ptNode = (ProjTreeNode)node.getUserObject();
		return ptNode.getNodeComponent();
	}

    // Custom TreeNode editing methods //

    /**
     * Sets the root node of the ProjectTree (destroying the old data of course...).
     * A <code>null</code> root is replaced by a new empty project root.
     * @param root The new root of the treeview
     * @throws nothing
     */        
	public void setRoot( DefaultMutableTreeNode root ) {
		// A null root is replaced with a fresh empty project, so rootNode is never left null here.
		if(root == null) {
			Project main = new Project();
			root = new DefaultMutableTreeNode( new ProjTreeNode( main ) );
		}
		rootNode = root;
		projectTreeModel.setRoot( rootNode );
	}  // setRoot

    /**
     * Returns the root node of the ProjectTree.
     * @returns The rootnode of the TreeView
     * @throws nothing
     */    
	public DefaultMutableTreeNode getRoot() {
		return rootNode;
    } // getRoot

	private boolean isRootPath( TreePath path ) {
		// While the root is hidden, row 0 is a child, so no path counts as the root.
		return (isRootVisible() && getRowForPath( path ) == 0);
    } // isRootPath
    
	private TreePath getChildPath( TreePath pathParent, int nChildIndex ) {
		// Builds the path of the child at nChildIndex, asking the installed model for the child.
		return pathParent.pathByAddingChild( getModel().getChild( pathParent.getLastPathComponent(), nChildIndex ) );
    }
	
	/**
	* Returns the indicator flag of the newly inserted node value(s). If <code>true</code>,
	* the created node's position in the tree will be selected automatically. If <code>false</code>,
	* an inserted node won't be selected.
	* @returns The flag to indicate whether new nodes should be selected
	* @throws nothing
	*/
	public boolean getSelectNewNodes() {
		return selectNewNodes;
	}
	
	/**
	* Sets the indicator flag of the newly inserted node value(s). If <code>true</code>,
	* the created node's position in the tree will be selected automatically. If <code>false</code>,
	* an inserted node won't be selected.
	* @param newValue The flag to indicate whether new nodes should be selected
	* @throws nothing
	*/    
	public void setSelectNewNodes( boolean newValue ) {
		selectNewNodes = newValue;
	}

	/**
	 * This method returns the ProjTreeNode of the currently selected node.
	 * If no node is selected, it returns <code>null</code>.
	 * @returns The currently selected node, <code>null</code> if none selected
	 * @throws nothing
	 */
	public ProjTreeNode getSelectedNode() {
		DefaultMutableTreeNode node = null;
		ProjTreeNode nodeInfo = null;
		TreePath path = getSelectionPath();
		if( path != null ) {
			node = (DefaultMutableTreeNode)path.getLastPathComponent();
			nodeInfo = (ProjTreeNode)node.getUserObject();
		}
		return nodeInfo;
	}
		
	/**
	 * This method returns the ProjTreeNodes of all currently selected nodes.
	 * A selection is expected to exist.
	 * @returns The array of currently selected nodes.
	 */
	public ProjTreeNode[] getSelectedNodes() {
		DefaultMutableTreeNode node = null;
		TreePath[] path = getSelectionPaths();
		ProjTreeNode[] nodeInfo = new ProjTreeNode[path.length];
		for(int i=0; i<path.length; ++i) {
			if( path[i] != null ) {
				node = (DefaultMutableTreeNode)path[i].getLastPathComponent();
				nodeInfo[i] = (ProjTreeNode)node.getUserObject();
			}
		}
		return nodeInfo;
	}
	
	/**
	 * This method returns the Tree Node associated with the specified ProjectComponent.
	 * @param pc The Project Component whose Tree Node is in question
	 * @returns The TreeNode that represents the passed in ProjectComponent. If the parent's
	 * node is found but the component isn't among its children, the parent's node is returned;
	 * <code>null</code> if no node was found at all.
	 * @throws nothing		
	 */
	public DefaultMutableTreeNode getTreeNode(
				ProjectComponent pc ) {
		
		// Cycle through the tree to find the requested TreeNode
		DefaultMutableTreeNode node = null;
		
		// Get the projectcomponent's parent
		ProjectComponent parent = pc.getParent();
				
		// If we're not the root node 
		if( parent != null ) {
			// get the parent's treenode				
			node = getTreeNode(parent);
			// Finds the parent's node first by walking up the component chain, then searches only
			// its direct children, matching the component by identity. The parent's node is kept
			// when no child matches.
			if(node != null) {
				// And run through those children looking for the child
				Enumeration nodeEnum = node.children();
				while (nodeEnum.hasMoreElements()) {
					DefaultMutableTreeNode item = (DefaultMutableTreeNode)nodeEnum.nextElement();
					if(((ProjTreeNode)item.getUserObject()).getNodeComponent() == pc) { 
						node = item;
						break;
					}
				}
			}	
		} else {
			
			// A component without a parent matches only if it is the root's own component.
			ProjectComponent rootPC = ((ProjTreeNode)rootNode.getUserObject()).getNodeComponent();
			if( rootPC == pc ) 
				node = rootNode;
		}

		return node;
	}
	
	/**
	 * This method returns the Tree Node associated with the specified ProjectComponent.
	 * This method will search recursively through <i>parent's</i> child Project Components
	 * looking for a Page that has a property "id" equal to <i>pageID</i>. If it finds one, it
	 * will call <code>getTreeNode(ProjectComponent pc)</code> with that ProjectComponent to
	 * get the corresponding TreeNode object. <code>null</code> is returned if the TreeNode
	 * wasn't found.
	 * @param parent The parent ProjectComponent object whose children will be searched
	 * @param pageID The ID property to search for
	 * @returns The TreeNode that represents the ProjectComponent object whose ID property
	 * was found to equal <i>pageID</i>.
	 * @throws nothing			
	 */
	public DefaultMutableTreeNode getTreeNode(
		ProjectComponent parent,
		String pageID ) {
			
		// Cycle through the tree to find the requested TreeNode
		DefaultMutableTreeNode node = null;
		
		// Get the parent's children
		java.util.List<ProjectComponent> comps = parent.getSubComponents();
		Iterator<ProjectComponent> i = comps.iterator();

		ProjectComponent subComp;

		// This is a depth-first search that stops at the first page whose "id" equals pageID. A
		// category that yields no match lets the loop go on with the next sibling.
		while(i.hasNext() && node == null) {
			subComp = i.next();
			
			if(subComp instanceof Page) {
				// See if the IDs are the same
				if( subComp.getPropertyValue( "id" ).equals( pageID ) ) {
					node = getTreeNode(subComp);
				}
			} else if(subComp instanceof Category) {
				// Search the Category's children
				node = getTreeNode(subComp, pageID);
			}
		} // while
		
		return node;
	} // getTreeNode
	
	/**
	 * Opens the properties of the double-clicked node, unless it is the root node.
	 * @param e Mouse Event
	 * @throws nothing
	 */
	public void mouseClicked(MouseEvent e){ 
		// Only a double click opens properties, and never for the root node.
		if(e.getClickCount() == 2) {
			Point ptOrigin = e.getPoint();
			TreePath path = getPathForLocation(ptOrigin.x, ptOrigin.y);
			if(path != null) {
				DefaultMutableTreeNode clickNode = (DefaultMutableTreeNode)path.getLastPathComponent();
				if(clickNode != rootNode) { 
					Builder.mainDialog.getCommander().doCategoryProperties( clickNode );
				}
			}
		}
	} // mouseClicked(MouseEvent e)

    /**
    * Resets the ProjectTree for a new Project.
    * @throws nothing
    */
	public void clear() {
		rootNode.removeAllChildren();
		// removeAllChildren bypasses the model's events, so reload is needed for the view to drop
		// the old rows.
		projectTreeModel.reload();
    } // clear()
    
	/**
    * Remove the currently selected node from the tree.
    * Beeps if there is no selection or if the currently selected node is the
    * rootNode.
    * @throws nothing
    */
	public void removeCurrentNode() {
		TreePath currentSelection = getSelectionPath();
		if (currentSelection != null) {
			DefaultMutableTreeNode currentNode =
											(DefaultMutableTreeNode) currentSelection.getLastPathComponent();
			MutableTreeNode parent = (MutableTreeNode) (currentNode.getParent());
			if (parent != null) {
				// removeNodeFromParent fires the removal event. The root has no parent, so it
				// falls through to the beep.
				projectTreeModel.removeNodeFromParent(currentNode);
				return;
			}
		}

		// Either there was no selection, or the root was selected.
		Toolkit.getDefaultToolkit().beep();
	}

	// Drag images are treated as unsupported on Mac OS X with Java 1.3 and 1.3.1.
	public boolean myIsDragImageSupported() {
		// Outside those two versions, the platform's own answer is used.
		boolean supported = DragSource.isDragImageSupported();

		if( System.getProperty( "os.name" ).equals( "Mac OS X" ) ) {
			String jVer = System.getProperty( "java.version" );
			if( jVer.equals( "1.3.1" ) || jVer.equals( "1.3" ) ) {
				return false;
			}
		}

		return supported;
	} // myIsDragImageSupported

	/**
	* Creates a new node relative to the selected node (or the root node if nothing
	* is selected) and scrolls it into view.
	* @param userObj The object for the node to be added to the tree
	* @param isCategory Whether the node can have children, <code>true</code> means the new node
	* can be expanded (a category), <code>false</code> means the node cannot have children (a page).
	* @throws nothing
	*/
	public DefaultMutableTreeNode addNode( Object userObj, boolean isCategory ) {
		DefaultMutableTreeNode parentNode = null;
		TreePath parentPath = getSelectionPath();
						
		if (parentPath == null) {
			// No selection, add relative to the root node
			parentNode = rootNode;
		} else {
			// Add relative to the selected node
			parentNode = (DefaultMutableTreeNode) parentPath.getLastPathComponent();
		}
			
		// A new node added from the selection is always scrolled into view.
		return addNode( parentNode, userObj, true, isCategory );
	} // addNode
	
	/**
	* Creates a new node and adds it to the tree. If <code>endNode</code> can have children,
	* the new node becomes its first child; otherwise it is inserted right after
	* <code>endNode</code> under the same parent. Without an <code>endNode</code>
	* the new node becomes the first child of the root node.
	* @param endNode The TreeNode object the new node is placed relative to
	* @param userObj The object for the node to be added to the tree
	* @param shouldBeVisible Setting this flag to <code>true</code> scrolls the new node into
	* view in the tree.
	* @param isCategory Whether the node can have children, <code>true</code> means the new node
	* can be expanded (a category), <code>false</code> means the node cannot have children (a page).
	* @throws nothing
	*/
	public DefaultMutableTreeNode addNode( DefaultMutableTreeNode endNode, Object userObj,
																	boolean shouldBeVisible, boolean isCategory ) {
		DefaultMutableTreeNode childNode = new DefaultMutableTreeNode( userObj );
		DefaultMutableTreeNode parent = endNode;
		
		childNode.setAllowsChildren( isCategory );
			
		// Nodes that can't have children hand the new node to their parent
		if(parent != null
		   && parent.getAllowsChildren() == false) {
		 	// A page can't hold children, so the new node goes under the page's parent instead.
		 	parent = (DefaultMutableTreeNode)parent.getParent();
		}
		if( parent == null ) parent = rootNode;
		
		// A category endNode, or none at all, gets the new node as its first child. A page endNode
		// gets it right after itself, e.g. a page at index 2 gives index 3. If endNode isn't a
		// child of the chosen parent, getIndexOfChild yields -1 and the node goes in at 0.
		if( endNode == null || endNode == parent ) {
			//Add the new node as the first node of the parent
			projectTreeModel.insertNodeInto( childNode, parent, 0 );
		} else {
			// Add the new node right after the end node,
			// with the same parent node as the endNode
			int index = projectTreeModel.getIndexOfChild(parent, endNode);
			// insertNodeInto fires treeNodesInserted, which selects the new node when
			// selectNewNodes is set.
			projectTreeModel.insertNodeInto( childNode, parent, index + 1 );
		}
			
		if (shouldBeVisible) {
			scrollPathToVisible( new TreePath( childNode.getPath() ) );
		}
		return childNode;
	} // addNode
	
	/**
	* Creates a new node and adds it as the last child of <code>parent</code>, or of
	* <code>parent</code>'s parent if <code>parent</code> can't have children, or of the
	* root node if there is no parent.
	* @param parent The TreeNode object whose child will be the new Tree Node
	* @param userObj The object for the node to be added to the tree
	* @param isCategory Whether the node can have children, <code>true</code> means the new node
	* can be expanded (a category), <code>false</code> means the node cannot have children (a page).
	* @throws nothing
	*/
	public DefaultMutableTreeNode buildNode( DefaultMutableTreeNode parent, Object userObj,
									boolean isCategory ) {
		DefaultMutableTreeNode childNode = new DefaultMutableTreeNode( userObj );
		childNode.setAllowsChildren( isCategory );
			
		// Nodes that can't have children hand the new node to their parent
		if(parent != null
		   && parent.getAllowsChildren() == false) {
		 	// The same rule as in addNode applies, but the new node is appended as the last child
		 	// and isn't scrolled into view.
		 	parent = (DefaultMutableTreeNode)parent.getParent();
		}
		if( parent == null ) parent = rootNode;
		
		//Add the new node as the last child node of the parent
		projectTreeModel.insertNodeInto( childNode, parent, parent.getChildCount() );

		return childNode;
	} // buildNode

	/**
	* This method moves the source node to a position relative to the target node and
	* keeps the project components in sync. Depending on the shift and expansion state
	* the source becomes a child of the target, a sibling after the target, or a sibling
	* after the target's parent.
	* @param targetNode The node that becomes the parent or preceding sibling of the source.
	* @param sourceNode The node being moved.
	* @param isExpanded flag that indicates if the target category is expanded
	* @param shift horizontal drag direction: negative moves out a level, positive moves into the target.
	* @throws nothing
	*/
	public void insertProjectTreeNode( DefaultMutableTreeNode targetNode,
	                                   DefaultMutableTreeNode sourceNode,
	                                   boolean isExpanded, int shift ) {

		// Nothing moves if the computed parent is null, or is the source itself or one of its
		// descendants, or if a page would land directly under the root. The component model is
		// changed before the tree model, and both use the same index, so sub-component order has
		// to mirror the child order.
		DefaultMutableTreeNode sourceParent = (DefaultMutableTreeNode)sourceNode.getParent();
		DefaultMutableTreeNode targetParent = (DefaultMutableTreeNode)targetNode.getParent();

		// Look at the child index of the targetNode to start the offset
		int index = 0;
		if(targetParent != null) {
			// By default the source becomes the sibling right after the target. A target with no
			// parent (the root) starts at index 0.
			index = targetParent.getIndex( targetNode ) + 1;
		}
		
		if(shift == 0) {
			// If we're dropping into an expanded category, place the
			// source node as its first child
			if(targetNode.getAllowsChildren() == true && isExpanded == true) {
				targetParent = targetNode;
				index = 0;
			}
		}
		else if(shift < 0) {
			// With a leftward shift, an expanded category target keeps the default of "sibling
			// after the target". Anything else moves one level out, to just after the target's
			// parent, unless that parent is already the root.
			if(targetNode.getAllowsChildren() == true && isExpanded == true) {
				// Place the source node as a sibling immediately after targetNode
			}
			else {
				// Place the source node as a sibling immediately after targetNode's parent
				if(targetParent != rootNode) {
					targetNode = targetParent;
					targetParent = (DefaultMutableTreeNode)targetNode.getParent();
				}
	
				index = targetParent.getIndex( targetNode ) + 1;
			}
		}
		else {
			// A rightward shift drops into any category, even a collapsed one, as its first child.
			if(targetNode.getAllowsChildren() == true) {
				// Drop this node as a child to the targeted NODE
				targetParent = targetNode;
				index = 0;
			}
		}

		// check our conditions
		if( targetParent == null || targetParent.isNodeAncestor( sourceNode ) ) return;
			
		// Cant drop pages at the top level of the tree
		if( targetParent == rootNode &&
		    !sourceNode.getAllowsChildren() )
			return;

		// Fix the offset if we're making this a sibling of the target and we're dropping
		// onto the same parent as our origin
		if(sourceParent == targetParent
		   && (index > sourceParent.getIndex( sourceNode )) ) {
		 	// Within the same parent, the later index must drop by one, because removing the
		 	// source shifts everything after it down. With children [A,S,B,T,C] and target T at 3,
		 	// index is 4; without S the list is [A,B,T,C], so "after T" is 3.
		 	--index;
		}

		// Grab the target's component	
		ProjectComponent parentComp = ((ProjTreeNode)targetParent.getUserObject()).getNodeComponent();
		
		// Convert the TreeNode to a ProjectComponent
		ProjectComponent nodeComp = ((ProjTreeNode)sourceNode.getUserObject()).getNodeComponent();
		
		// Remove the ProjectComponent from its old parent
		ProjectComponent oldParentComp = nodeComp.getParent();
		// The component is taken out of its old parent's list first. An index of -1 means it
		// wasn't listed there and nothing is removed.
		int i = oldParentComp.getSubComponents().indexOf( nodeComp );
		if( i >= 0 ) {
			oldParentComp.removeSubComponent( i );
		}
			
		// Synchronize the two backend models in the movement of this TreeNode
		parentComp.insertSubComponent( nodeComp, index );
		nodeComp.setParent( parentComp );
		
		// insertNodeInto detaches the node from its old parent but only reports an insertion, so
		// the old parent's structure has to be refreshed separately right after.
		projectTreeModel.insertNodeInto( sourceNode, targetParent, index );
		
		// This makes the view re-read the old parent's children, since the move removed one of
		// them without a removal event.
		projectTreeModel.nodeStructureChanged( sourceParent );

		// Select the moved node
		setSelectionPath( new TreePath( sourceNode.getPath() ) );
		
	} // insertProjectTreeNode
	
	/**
	* This method returns whether all ancestors of a node are enabled.
	* @param node The tree node whose parent structure will be traversed
	* @returns <code>true</code> if every ancestor of <node> is enabled, <code>false</code> otherwise
	* @throws nothing
	*/
	public static boolean parentsEnabled(DefaultMutableTreeNode node) {
		// Only ancestors are checked, not the node itself, and the root's own flag counts as well.
		// The first disabled ancestor ends the walk.
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();
		boolean enabled = true;
		
		if(parent != null) {
			enabled = ((ProjTreeNode)parent.getUserObject()).isEnabled();
			if(enabled == true) {
				// traverse the parents
				enabled = parentsEnabled(parent);
			}
		}
		return enabled;
	} // parentsEnabled
	
	/**
	 * The listener for TreeModel events.
	 */
	class ProjTreeModelListener implements TreeModelListener {
		public void treeNodesChanged(TreeModelEvent e) {
			// Any node change marks the project dirty. Insertions don't.
			Builder.mainDialog.setProjectDirty();
		} // treeNodesChanged
		
		public void treeNodesInserted(TreeModelEvent e) {
		 	// Only the first inserted index is selected when several children arrive in one event.
		 	if(selectNewNodes == true) {
				// Get the index of the child node that changed
				int nChildIndex = e.getChildIndices()[0];
		
				// Get the path parent of the change
				TreePath pathParent = e.getTreePath();
		
				setSelectionPath( getChildPath( pathParent, nChildIndex ) );
			}
		} // treeNodesInserted
		
		public void treeNodesRemoved(TreeModelEvent e) {}

		public void treeStructureChanged(TreeModelEvent e) {}
	} // ProjTreeModelListener

	/**
	* This method causes the container to scroll when the component is near the
	* container's bounds, as is specified by the Autoscroll interface.
	* @param pt The point of the hotspot
	* @throws nothing
	*/
	public void autoscroll(Point pt) {
	  int nRow = getRowForLocation(pt.x, pt.y);
	  // When the tree sits in a scrolled viewport, bounds.y is negative, so pt.y + bounds.y is the
	  // distance from the visible top. For example, scrolled by 200, a point at y=205 is 5 pixels
	  // from the top, which is within the margin of 12, so the view scrolls up one row. Any other
	  // call scrolls down one row.
	  Rectangle raOuter = getBounds();
	  // Scroll the area up or down.
	  if(pt.y + raOuter.y <= AUTOSCROLL_MARGIN) {
	  	if(nRow <= 0) {
	  		nRow = 0;
	  	} else {
	  		nRow--;				
	  	}
	  } else {
			if(nRow < getRowCount()-1) {
				nRow++;				
			}
	  }
		scrollRowToVisible(nRow);
	} // autoscroll

	/**
	* This method returns the margin size used to determine if this component
	* should be autoscrolled or not.
	* @throws nothing
	*/
	public Insets getAutoscrollInsets() {
	  Rectangle raOuter = getBounds();
	  Rectangle raInner = getParent().getBounds();
	  // The insets run from the tree's edges to 12 pixels inside the visible area. For a tree at
	  // (0,-200,300,1000) in a parent at (0,0,300,400), the top is 200+12=212 and the bottom is
	  // 1000-400-0-200+12=412, i.e. 12 pixels above the visible bottom at 600. A parent component
	  // is required.
	  return new Insets(raInner.y - raOuter.y + AUTOSCROLL_MARGIN, raInner.x - raOuter.x + AUTOSCROLL_MARGIN,
	                    raOuter.height - raInner.height - raInner.y + raOuter.y + AUTOSCROLL_MARGIN,
	                    raOuter.width - raInner.width - raInner.x + raOuter.x + AUTOSCROLL_MARGIN);
	}
	
	/**
	 * Interface Method - returns this JTree
	 */
	public JTree getJTree() {
		return this;
	}
	
	//
	// Custom TreeCellRenderer for Pages & Categories
	//
	private class ProjCellRenderer extends DefaultTreeCellRenderer {
		ImageIcon pageOnIcon;
		ImageIcon pageOffIcon;
		ImageIcon pageLockedIcon;
		ImageIcon pageOffLockedIcon;

		ImageIcon pageFlaggedIcon;
		ImageIcon pageOffFlaggedIcon;

		ImageIcon catOnIcon;
		ImageIcon catOffIcon;
		ImageIcon catLockedIcon;
		ImageIcon catOffLockedIcon;

		ImageIcon catFlaggedIcon;
		ImageIcon catOffFlaggedIcon;

		ImageIcon catOvlyIcon;
		ImageIcon catOffOvlyIcon;
		ImageIcon catOvlyLockIcon;
		ImageIcon catOffOvlyLockIcon;
		ImageIcon catOvlyFlagIcon;
		ImageIcon catOffOvlyFlagIcon;

		ImageIcon rootIcon;
		ImageIcon rootLockedIcon;
		ImageIcon rootFlaggedIcon;
		ImageIcon rootOvlyIcon;
		ImageIcon rootOvlyLockIcon;
		ImageIcon rootOvlyFlagIcon;

		@InjectedResource(key = "TreeDialog.ProjTree.CellTextColor")
		private Color cellTextColor;
		
		/**
		 * Default constructor, loads images for Pages & Categories once.
		 */
		public ProjCellRenderer() {
			// Injection has to run first, because cellTextColor is read at the end of the
			// constructor.
			ResourceInjector.get().inject(this);

			pageOnIcon = new ImageIcon(ProjTree.class.getResource("/images/page.png"));
			pageOffIcon = new ImageIcon(GrayFilter.createDisabledImage(pageOnIcon.getImage()));
			// Pages have no locked or flagged images, so those states show the plain page.
			pageLockedIcon = pageFlaggedIcon = pageOnIcon;
			pageOffLockedIcon = pageOffFlaggedIcon = pageOffIcon;

			catOnIcon = new ImageIcon(ProjTree.class.getResource("/images/section.png"));
			catOffIcon = new ImageIcon(GrayFilter.createDisabledImage(catOnIcon.getImage()));
			catLockedIcon = new ImageIcon(ProjTree.class.getResource("/images/sectionlocked.png"));
			catOffLockedIcon = new ImageIcon(GrayFilter.createDisabledImage(catLockedIcon.getImage()));
			catOvlyIcon = new ImageIcon(ProjTree.class.getResource("/images/sectionoverlay.png"));
			catOffOvlyIcon = new ImageIcon(GrayFilter.createDisabledImage(catOvlyIcon.getImage()));
			catOvlyLockIcon = new ImageIcon(ProjTree.class.getResource("/images/sectionovlylock.png"));
			catOffOvlyLockIcon = new ImageIcon(GrayFilter.createDisabledImage(catOvlyLockIcon.getImage()));
			// Sections have no flagged images, so a flagged section shows its unflagged icon.
			catFlaggedIcon = catOnIcon;
			catOffFlaggedIcon = catOffIcon;
			catOvlyFlagIcon = catOvlyIcon;
			catOffOvlyFlagIcon = catOffOvlyIcon;

			rootIcon = new ImageIcon(ProjTree.class.getResource("/images/project.png"));
			rootLockedIcon = new ImageIcon(ProjTree.class.getResource("/images/projectlock.png"));
			rootFlaggedIcon = new ImageIcon(ProjTree.class.getResource("/images/projectflag.png"));
			rootOvlyIcon = new ImageIcon(ProjTree.class.getResource("/images/projectovly.png"));
			rootOvlyLockIcon = new ImageIcon(ProjTree.class.getResource("/images/projectovlylock.png"));
			rootOvlyFlagIcon = new ImageIcon(ProjTree.class.getResource("/images/projectovlyflag.png"));
			
			// A transparent background keeps unselected cells from covering the non-opaque tree.
			setBackgroundNonSelectionColor(new Color(255,255,255,0));
			setTextNonSelectionColor( cellTextColor );
		}
		/**
		 * Overrides the default method's behavior so that the icons we build in the
		 * constructor can be displayed for Pages and Categories
		 * @param tree A reference to the tree the renderer is being asked to render
		 * @param value A TreeCell that needs to be rendered
		 * @param sel True if the node is selected.
		 * @param expanded True if the node is expanded.
		 * @param leaf True if the node is a leaf node.
		 * @param row An integer specifying the node's display row, where 0 is the first row
		 * in the display.
		 * @param hasFocus True if the tree currently has the focus.
		 */
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
							  boolean leaf, int row, boolean hasFocus) {
			// The base renderer sets the text, colors and default icon first, and this method then
			// replaces the icon.
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			// Get the node from the object
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
			ProjTreeNode nodeInfo = null;
			// Log nodes whose user object isn't a ProjTreeNode
			if(node.getUserObject() instanceof ProjTreeNode) {
				nodeInfo = (ProjTreeNode) node.getUserObject();
			} else {
				ErrorHandler.logMessage( node.getUserObject().toString() );
			}
				
			ProjectComponent pc = nodeInfo.getNodeComponent();
			// Only a leaf that can't have children is drawn as a page, so an empty category still
			// gets a category icon. Locked wins over flagged, which wins over plain.
			if (leaf && !node.getAllowsChildren()) {
				if(nodeInfo != null && nodeInfo.isEnabled() == true) {
					// If the parent hierarchy is disabled, then we display this page as disabled
					if(parentsEnabled(node) == true) {
						if(pc.isLocked()) {
							setIcon(pageLockedIcon);
						} else if(pc.isFlagged()) {
							setIcon(pageFlaggedIcon);
						} else {
							setIcon(pageOnIcon);
						}
					} else {
						if(pc.isLocked()) {
							setIcon(pageOffLockedIcon);
						} else if(pc.isFlagged()) {
							setIcon(pageOffFlaggedIcon);
						} else {
							setIcon(pageOffIcon);
						}
					}
				} else {
					// A page whose own flag is disabled shows the plain disabled icon, whatever
					// its lock or flag state.
					setIcon(pageOffIcon);
				}
			} else {
				// Instances of the root node get its icon here
				if (node.equals(rootNode)) {
					// A root with no children shows no icon.
					if(node.isLeaf()) {
						setIcon(null);
					} else {
						if(pc.hasOverlay()) {
							if(pc.isLocked()) {
								setIcon(rootOvlyLockIcon);
							} else if(pc.isFlagged()) {
								setIcon(rootOvlyFlagIcon);
							} else {
								setIcon(rootOvlyIcon);
							}
						} else {
							if(pc.isLocked()) {
								setIcon(rootLockedIcon);
							} else if(pc.isFlagged()) {
								setIcon(rootFlaggedIcon);
							} else {
								setIcon(rootIcon);
							}
						}
					}
				} else {
					// A category looks enabled only if it and all of its ancestors are enabled.
					// The overlay icons take precedence over the plain ones.
					if(nodeInfo != null && nodeInfo.isEnabled() && parentsEnabled(node)) {
						if(pc.hasOverlay()) {
							if(pc.isLocked()) {
								setIcon(catOvlyLockIcon);
							} else if(pc.isFlagged()) {
								setIcon(catOvlyFlagIcon);
							} else {
								setIcon(catOvlyIcon);
							}
						} else {
							// And now to determine if the category is locked
							if(pc.isLocked()) {
								setIcon(catLockedIcon);
							} else if(pc.isFlagged()) {
								setIcon(catFlaggedIcon);
							} else {
								setIcon(catOnIcon);
							}
						}
					} else {
						if(pc.hasOverlay()) {
							if(pc.isLocked()) {
								setIcon(catOffOvlyLockIcon);
							} else if(pc.isFlagged()) {
								setIcon(catOffOvlyFlagIcon);
							} else {
								setIcon(catOffOvlyIcon);
							}
						} else {
							// And now to determine if the category is locked
							if(pc.isLocked()) {
								setIcon(catOffLockedIcon);
							} else if(pc.isFlagged()) {
								setIcon(catOffFlaggedIcon);
							} else {
								setIcon(catOffIcon);
							}
						}
					}
				}
			}
			return this;
		}
	}
} // ProjTree
