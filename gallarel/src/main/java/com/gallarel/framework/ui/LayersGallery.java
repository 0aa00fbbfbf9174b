/*
 * Shows the objects of the page selected in the page table as a vertical list of thumbnails,
 * topmost object first. The list supports dragging to reorder, double-clicking to select an object
 * on the canvas, and clicking a warning badge to see validation messages. readLayers walks the
 * page's objects in reverse, skips backgrounds, and fills two parallel lists: pageObjects and the
 * layersData icons, which showLayers copies into the list model. Row lookups in moveObject,
 * selectPageObject, showObjectWarning and the renderer depend on those lists staying aligned. The
 * static INSTANCE lets the static mouse handler reach the gallery, and closing the project empties
 * the list.
 */
package com.gallarel.framework.ui;

import com.gallarel.event.ProjectEvent;
import com.gallarel.event.ProjectListener;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.CalendarObject;
import com.gallarel.model.EmbellishObject;
import com.gallarel.model.GroupObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.LineObject;
import com.gallarel.model.LinkObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.PaintObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.ShapeObject;
import com.gallarel.model.SpannerObject;
import com.gallarel.model.StampObject;
import com.gallarel.model.TextObject;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.undo.Undo_OrderEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.ListAnimator;
import com.gallarel.util.LogMessage;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.MouseInputAdapter;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class LayersGallery extends GalleryPanel
{
	/**
	 * Set in init to the most recently built gallery; MouseHandler is static and reaches the list,
	 * the model and the warning and select methods through it.
	 */
	public static LayersGallery INSTANCE;
	/**
	 * One thumbnail per entry of pageObjects, in the same order; each icon's description holds its
	 * row label.
	 */
	private ArrayList<ImageIcon> layersData;
	/**
	 * Non-background objects of the shown page, topmost first, so row i of the list stands for
	 * element i. readLayers replaces it whenever it finds a page.
	 */
	private ArrayList<PageObject> pageObjects;
	private JList layersList;
	private DefaultListModel listModel;
	
	public LayersGallery( MainDialog pApp )
	{
		super( pApp, Res.get( "LayersGallery.title" ), false, "", new Dimension(0, 0), "" );
		init();
	}
	
	private void init()
	{
		INSTANCE = this;
		layersData = new ArrayList<ImageIcon>();
		listModel = new DefaultListModel();
		layersList = new JList(listModel);
		layersList.setOpaque(false);
		layersList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		layersList.setFocusable(false);
		contents.add( createListPane(layersList), BorderLayout.CENTER );
		// The animator calls move when a dragged row is dropped; moveObject then reorders the
		// model, pageObjects and the page itself.
		ListAnimator animator = new ListAnimator(layersList)
		{
			@Override
			protected void move(int fromIndex, int toIndex)
			{
				moveObject( fromIndex, toIndex );
			}
		};		
		// One handler takes both button and motion events, because starting a drag needs the
		// origin saved on press.
		MouseHandler listener = new MouseHandler( animator );
		layersList.addMouseListener(listener);
		layersList.addMouseMotionListener(listener);
		((AppFrame)app).addProjectListener(new LayersProjectListener());
	}

	protected JComponent createListPane( JList list )
	{
		list.setCellRenderer(new LayersListCellRenderer());			
		// The prototype comes from a renderer call with a null value, so no icon is set and
		// getPreferredSize falls back to the thumbnail box plus the empty border: 134 by 156.
		// Every cell then has that height, which the row arithmetic in paintComponent and
		// mouseClicked relies on.
		list.setPrototypeCellValue(list.getCellRenderer().getListCellRendererComponent(list, null, 0, false, false));
		ArrowScrollPane scroll = new ArrowScrollPane(list, SwingConstants.VERTICAL);
		scroll.setOpaque(false);
		return scroll;
	}

	/**
	 * Old rows are always dropped, but new ones are built only while the gallery is on screen, so
	 * a hidden gallery stays empty until shown again. Row 0, the topmost object, is then selected.
	 */
	public synchronized void showLayers()
	{
		if (!layersData.isEmpty()) clearLayersList();
		if (isShowing()) // Update the visible layer gallery.
		{
			readLayers();
			for (ImageIcon icon : layersData)
			{
				listModel.addElement(icon);
			}
			layersList.setSelectedIndex(0); // Move the selection to the top.
		}
	}
	
	/**
	 * Empties the model and icons but not pageObjects; readLayers replaces that list when it finds
	 * a page.
	 */
	private void clearLayersList()
	{
		((DefaultListModel)layersList.getModel()).clear();
		layersData.clear();
	}
	
	@Override
	public void setVisible( boolean aFlag )
	{
		super.setVisible( aFlag );
		if ( aFlag )
		{
			app.getCanvas().render(); // Force a repaint.
		}
	}
	
	private void readLayers()
	{
		// The page is found by the page table's selected index into its parent's sub-components;
		// with nothing selected, no rows are built.
		int idx = app.getPageTable().getJList().getSelectedIndex();
		if ( idx < 0 ) return;
		List<ProjectComponent> objects = app.getPageTable().getParentComponent().getSubComponents();
		if ( objects == null || objects.isEmpty()) return;
		ProjectComponent page = objects.get(idx);
		if ( page == null ) return;
			
		List<PageObject> list = page.getPageObjects();
		pageObjects = new ArrayList<PageObject>();
		// Row labels count from 1 at the topmost object; skipped backgrounds use no number.
		int index = 1;
		// Walks from the end of the page list so its last object becomes row 0; a page
		// [background, photo, text] gives rows "1. TEXT" and then the photo's row.
		for ( int i = (list.size()-1); i >= 0; i-- )
		{
			PageObject obj = list.get(i);
			if ( obj instanceof BackgroundObject ) continue;
			pageObjects.add(obj);	// Must add all non-background objects or list and pageObjects don't stay in sync.
			String objName = getObjectName( obj, page, index );
			index++;
			try
			{
				if ( objName != null )
				{
					// Image objects without an original file are drawn as artwork rather than as
					// final output.
					boolean drawAsFinal = true; // Assume draw-as-final.
					if ( obj instanceof ImageObject )
					{
						// If there is no original file, draw as artwork because that's what it is.
						if ( obj.getPropertyValue("originalFile") == null ) drawAsFinal = false;
					}
					
					// Special-handling: draw linked object instead of the spanner.
					if ( obj instanceof SpannerObject )
					{
						// Only the thumbnail uses the linked object; pageObjects already holds the
						// spanner itself, so moves and selection act on the spanner.
						final PageObject linkedObject = ((SpannerObject)obj).getLinkedObject();
						if ( linkedObject != null ) obj = linkedObject;
					}
					
					if ( !obj.isInitialized())
					{
						try
						{
							// Init failures are ignored here; if drawing then fails, the outer
							// catch logs it.
							obj.init( app.getCanvas() );
						}
						catch ( Exception t )
						{
							// ignore
						}
					}
					Rectangle r = obj.getBoundary();
					// A boundary with zero width or height makes this constructor throw; the catch
					// below logs it and the object's row gets an empty icon.
					BufferedImage image = new BufferedImage( r.width, r.height, BufferedImage.TYPE_INT_ARGB );
					Graphics2D g2d = image.createGraphics();
					g2d.translate( -r.x, -r.y ); // adjust the origin to the upper left corner of boundary.
					// Saves the drawAsFinal flag and the rotation. The finally block restores both
					// even if draw throws, so the page object keeps its own state.
					final boolean finalVal = obj.drawAsFinal;
					obj.drawAsFinal = drawAsFinal;
					// Cache rotation data so it is not erased, then put it back after we get the initial image.
					int rotation = obj.getPropertyValueInt( "rotation" );
					// Rotation is zeroed so the thumbnail shows the object unrotated within its
					// boundary.
					obj.setPropertyValueInt( "rotation", 0 );
					try
					{
						obj.draw(g2d);
					}
					finally
					{
						obj.drawAsFinal = finalVal;
						obj.setPropertyValueInt( "rotation", rotation );
					}
					// Only shrinks: a 300x100 object is scaled toward the 128x128 cap, while a
					// 100x100 one keeps its size.
					if ( r.width > LayersListCellRenderer.THUMBNAIL_WIDTH || r.height > LayersListCellRenderer.THUMBNAIL_HEIGHT )
					{
						image = ImageToolKit.scaleImage( image, LayersListCellRenderer.THUMBNAIL_WIDTH, LayersListCellRenderer.THUMBNAIL_HEIGHT, true );
					}
					ImageIcon icon = new ImageIcon( image );
					image.flush();
					icon.setDescription( objName );
					layersData.add( icon );
					// Clears bounds left over from the temporary rotation change.
					obj.resetRotatedBounds();
				}
			}
			catch ( Exception t )
			{
				ErrorHandler.logError(t);
				if ( pageObjects.size() > layersData.size() ) // No thumbnail was made: an empty icon keeps the row in step with pageObjects.
				{
					ImageIcon icon = new ImageIcon( new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB ) );
					icon.setDescription( objName );
					layersData.add( icon );
				}
			}
		}
	}
	
	/**
	 * Builds an "index. kind" or "index. name" label. Types are tested in order with instanceof,
	 * so an object matching several types gets the first matching label.
	 */
	private String getObjectName( PageObject obj, ProjectComponent page, int index )
	{
		String objName;
		if ( obj instanceof GroupObject )
			objName = index + ". GROUPED OBJECTS";
		else if ( obj instanceof ShapeObject )
		{
			String name = "";
			// Only shapes whose type property is 20 take a name from customShapeName, reduced to a
			// file name without extension. Other shapes get an empty name, giving a label such as
			// "3. ". LINE is joined to the name with no separator.
			if ( obj.getPropertyValueInt("type") == 20 )
			{
				name = obj.getPropertyValue("customShapeName");
				name = FileUtils.getFileNameFromPath(name);
				name = FileUtils.getFileNameExtensionRemoved(name);
			}
			if ( obj instanceof LineObject )
				objName = index + ". LINE" + name;
			else
				objName = index + ". " + name;
		} 
		else if ( obj instanceof StampObject )
		{
			String name = "";
			if ( obj.getPropertyValue("originalFile") != null )
			{
				name = obj.getPropertyValue("originalFile");
				name = FileUtils.getFileNameFromPath(name);
				name = FileUtils.getFileNameExtensionRemoved(name);
			}
			objName = index + ". " + name;
		} 
		else if ( obj instanceof PaintObject )
			objName = index + ". PAINT";
		else if ( obj instanceof ImageObject )
		{
			// Image labels keep the file extension; an image with no original file is labelled
			// Photo Template.
			String name;
			if ( obj.getPropertyValue("originalFile") != null )
			{
				name = obj.getPropertyValue("originalFile");
				name = FileUtils.getFileNameFromPath(name);
			}
			else
			{
				name = "Photo Template";
			}
			objName = index + ". " + name;
		} 
		else if ( obj instanceof EmbellishObject )
		{
			String name = "";
			if ( obj.getPropertyValue("originalFile") != null )
			{
				name = obj.getPropertyValue("originalFile");
				name = FileUtils.getFileNameFromPath(name);
				name = FileUtils.getFileNameExtensionRemoved(name);
			}
			objName = index + ". " + name;
		} 
		else if ( obj instanceof CalendarObject )
			objName = index + ". CALENDAR";
		else if ( obj instanceof TextObject )
			objName = index + ". TEXT";
		else if ( obj instanceof LinkObject )
		{
			// A link shows its original file name if it has one; otherwise it shows its link
			// value. For type 2 that value is resolved as a page ID to the page's name, and the
			// raw value stays if no page is found.
			String name;
			if ( obj.getPropertyValue("originalFile") != null )
			{
				name = obj.getPropertyValue("originalFile");
				name = FileUtils.getFileNameFromPath(name);
			}
			else
			{
				name = obj.getPropertyValue("link");
				int type = obj.getPropertyValueInt("type");
				if ( type == 2 ) // Link to a page: show the page name.
				{
					Project project = ProjectUtils.getCurrentProject(page);
					ProjectComponent pc = Utility.getPageFromID(project, name);
					if ( pc != null ) name = pc.getName();
				}
			}
			objName = index + ". LINK TO: " + name;
		} 
		else if ( obj instanceof SpannerObject )
		{
			// The linked object is named from its own page but with this row's index, so the row
			// reads like the linked object.
			SpannerObject spanner = (SpannerObject)obj;
			PageObject linkedObject = spanner.getLinkedObject();
			String name;
			if ( linkedObject != null )
			{
				ProjectComponent linkedPage = linkedObject.getParentComponent();
				name = getObjectName(linkedObject, linkedPage, index);
			}
			else
				name = index + ". SPANNER";
			objName = name;
		} else
		{
			String name = "";
			if ( obj.getPropertyValue("originalFile") != null )
			{
				name = obj.getPropertyValue("originalFile");
				name = FileUtils.getFileNameFromPath(name);
				name = ": " + FileUtils.getFileNameExtensionRemoved(name);
			}
			// Any other type shows its simple class name, followed by ": file" when it has an
			// original file.
			objName = index + ". " + obj.getClass().getSimpleName() + name;
		}
		return objName;
	}
	
	/**
	 * Uses the same page lookup as readLayers. The undo edit records the object and its position
	 * on the page before anything moves.
	 */
	private void moveObject( int from, int to )
	{
		if ( from != to )
		{
			int idx = app.getPageTable().getJList().getSelectedIndex();
			if ( idx < 0 ) return;
			List<ProjectComponent> objects = app.getPageTable().getParentComponent().getSubComponents();
			if ( objects == null || objects.isEmpty()) return;
			ProjectComponent page = objects.get(idx);
			if ( page == null ) return;
			Object elem = layersList.getModel().getElementAt(from); // Get the layer representation.
			// Indexing pageObjects with the list row works only because both lists were filled in
			// the same order.
			PageObject obj = pageObjects.get(from); // Get the page object.
			int indexOnPage = page.pageObjects.indexOf(obj);
			Undo_OrderEdit undo = new Undo_OrderEdit( page, obj, indexOnPage );
			app.getUndoSupport().postEdit( undo );
			((DefaultListModel)layersList.getModel()).remove(from); // Remove the object from the model.
			pageObjects.remove(obj); // Remove the page object from the pageObjects list.
			((DefaultListModel)layersList.getModel()).add(to, elem); // Shift to the new location in the model.
			// Update pageObjects.
			if ( to >= pageObjects.size()) pageObjects.add(obj); else pageObjects.add(to, obj);
			// Update project object order.
			page.pageObjects.removeAll(pageObjects);
			// Every listed object is removed from the page, then re-added in reverse list order;
			// unlisted objects such as backgrounds stay ahead of them. For example, page [bg, A,
			// B, C] shows rows C, B, A. Dragging row 0 to 2 gives rows B, A, C and page [bg, C, A,
			// B].
			for ( int i=(pageObjects.size()-1); i >= 0; i-- ) page.pageObjects.add( pageObjects.get(i) );
			// Marks the page for redraw and the project as changed before repainting.
			page.redraw = true;
			app.setProjectDirty();
			app.getCanvas().render();
		}
	}

	/**
	 * Runs later on the event thread. Locked objects are ignored. For other objects, the original
	 * press event is passed to the object's selection handler, and the album edit panel is told
	 * about the new selection.
	 */
	private void selectPageObject( final MouseEvent me )
	{
		SwingUtilities.invokeLater( new Runnable()
				{

					@Override
					public void run()
					{
						Point pt = me.getPoint();
						// locationToIndex gives the nearest row even below the last one, and -1
						// only for an empty list.
						int idx = layersList.locationToIndex(pt);
						if ( idx >= 0 )
						{
							PageObject obj = pageObjects.get(idx);
							if ( obj != null && !obj.isLocked())
							{
								app.getCanvas().setSelectedObject(obj);
								if ( obj.getSelection() != null )
								{
									obj.getSelection().getMouseHandler().mousePressed(me);
								}
								app.getCanvas().render();
								ArrayList<PageObject> list = new ArrayList<PageObject>();
								list.add(obj);
								app.getAlbumEditPanel().selectPageObjects(list);
							}
						}
					}
		});
	}
	
	/**
	 * Acts only on objects whose validation code is not NOERROR. The object is validated into a
	 * fresh LogMessage, and a hint chosen by the code is appended to its HTML text.
	 */
	private void showObjectWarning( MouseEvent me )
	{
		Point pt = me.getPoint();
		int idx = layersList.locationToIndex(pt);
		if ( idx >= 0 )
		{
			PageObject obj = pageObjects.get(idx);
			if ( obj.validationCode != PageObject.ErrorCodes.NOERROR )
			{				
				LogMessage lm = new LogMessage();
				lm.setName("");
				obj.validate( lm );
				if (lm.hasRequired()) // Is there something to display?
				{
					boolean tryPhotoFix = false;
					StringBuilder mText = new StringBuilder("<html>" + lm.toString());
					// compareTo follows the enum's declaration order, so every code declared up to
					// MISSINGHIRESFILE gets the photo hint.
					if ( obj.validationCode.compareTo(PageObject.ErrorCodes.MISSINGHIRESFILE) <= 0 )
					{
						String original =  obj.getPropertyValue("originalFile");
						if ( original != null )
						{
							File file = new File(original);
							if ( file.exists() && file.canRead() ) tryPhotoFix = true;
						}
						mText.append(Res.get("LayersMessage.photo"));
					}
					else if ( obj.validationCode == PageObject.ErrorCodes.MISSINGTEXTFILE )
					{
						mText.append(Res.get("LayersMessage.text"));
					}
					else if ( obj.validationCode == PageObject.ErrorCodes.TEXTEXCEEDSBOUNDARY )
					{
						mText.append(Res.get("LayersMessage.boxSize"));
					}
					else if ( obj.validationCode == PageObject.ErrorCodes.MISSINGFONT )
					{
						mText.append(Res.get("LayersMessage.font"));
					}
					else if ( obj.validationCode == PageObject.ErrorCodes.MISSINGSHAPEFILE )
					{
						mText.append(Res.get("LayersMessage.content"));
					} 
					if ( tryPhotoFix ) // If the image has an OK original file then prompt the user for fixing the image, otherwise just notify them.
					{
						Object[] opt = { Res.get("OK"), Res.get("LayersMessage.buttonLbl") };
						            int result = JOptionPane.showOptionDialog(app.getFrame(), mText, Res.get("LayersMessage.msgTitle"),
						                JOptionPane.DEFAULT_OPTION,
						                JOptionPane.WARNING_MESSAGE,
						                null,
						                opt,
						                opt[0]);
						            // The fix button is the last option; OK or closing the dialog
						            // leaves the object alone.
						            if ( result == (opt.length -1) )
						            {
										if ( attemptPhotoFix( obj ) )
										{
											String msg = Res.get("LayersMessage.image.success"); 
											if ( obj instanceof ImageObject ) msg = Res.get("LayersMessage.photo.success"); // Different message for images.
											JOptionPane.showMessageDialog(app.getFrame(), msg, Res.get("LayersMessage.fixTitle"), JOptionPane.PLAIN_MESSAGE);
										} else
										{
											JOptionPane.showMessageDialog(app.getFrame(), Res.get("LayersMessage.failure"), Res.get("LayersMessage.fixTitle"), JOptionPane.WARNING_MESSAGE);
										}
						            }
					} else
					{
						JOptionPane.showMessageDialog(app.getFrame(), mText, Res.get("LayersMessage.msgTitle"), JOptionPane.WARNING_MESSAGE);
					}
				}
			}
		}
	}

	/**
	 * Copies the readable original into the project's object folder under a generated name with
	 * the same extension, then points the object at the copy. It returns false when the original
	 * is missing, unreadable, or the copy yields no name.
	 */
	private boolean attemptPhotoFix( PageObject object )
	{
		boolean replaceSucceeded = false;
		String original =  object.getPropertyValue("originalFile");
		if ( original != null )
		{
			File origFile = new File(original);
			if ( origFile.exists() && origFile.canRead() ) 
			{
				String imageDir = origFile.getAbsolutePath();
				Project project = ProjectUtils.getCurrentProject(object.getParentComponent());
				File localFile = new File(FileUtils.generateFilename(project.projUtils.getProjectObjectFolder(), FileUtils.getExtension(imageDir)));
				String newFilename = null;
				try
				{
					newFilename = ImageToolKit.copyImage( origFile.getAbsolutePath(), localFile.getAbsolutePath() );
					// Exceptions from either call are logged; success below depends only on
					// newFilename.
					object.copyHiresFile(origFile);
				}
				catch ( Exception t )
				{
					ErrorHandler.logError(t);
				}
				
				if ( newFilename != null )
				{
					// After clean, the new file name is set, the error code is cleared, and the
					// page and the album edit panel are refreshed.
					object.clean();
					object.setPropertyValue( "fileName", newFilename );
					replaceSucceeded = true;
					object.validationCode = PageObject.ErrorCodes.NOERROR;
					object.getParentComponent().redraw = true;
					app.setProjectDirty();
					app.getCanvas().render(); // Force a repaint.
					app.getAlbumEditPanel().setStateForPage(object.getParentComponent());
				}
			}
		}
		return replaceSucceeded;
	}

	private class LayersProjectListener implements ProjectListener
	{

		/**
		 * Only CLOSED matters: the rows are cleared; every other event is ignored.
		 */
		@Override
		public void projectAction( ProjectEvent e )
		{
			switch ( e.getEvent() )
			{
				case CLOSED:
				{
					clearLayersList();
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	protected class LayersListCellRenderer extends DefaultListCellRenderer
	{
		/**
		 * This cap sets both the downscaling in readLayers and the fallback cell size.
		 */
		private static final int THUMBNAIL_HEIGHT = 128;
		private static final int THUMBNAIL_WIDTH = 128;
		private final Border empty = BorderFactory.createEmptyBorder(3, 3, 5, 3);
		/**
		 * Outer gap (0,0,2,0) plus a 3-pixel line gives insets (3,3,5,3), the same as the empty
		 * border, so selecting a row does not change its size.
		 */
		private final Border selection = new CompoundBorder( BorderFactory.createEmptyBorder(0, 0, 2, 0), BorderFactory.createLineBorder(Color.WHITE, 3));
		private final Image warningIcon;
		
		@InjectedResource(key="PhotoListCellRenderer.textColor")
		private Color textColor;
		@InjectedResource(key="PhotoListCellRenderer.font")
		private Font font;

		public LayersListCellRenderer()
		{
			// Injection fills textColor and font before the setters below use them.
			ResourceInjector.get().inject(true, new Object[]
			{ this });
			setHorizontalAlignment(SwingConstants.CENTER);
			setForeground(textColor);
			setBackground(Color.LIGHT_GRAY);
			setFont(font);
			ImageIcon warning = new ImageIcon(getClass().getResource("/images/warning.png"));
			warningIcon = warning.getImage();
		}

		@Override
		public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
		{
        	// Any value that is not an icon leaves the previous icon and text in place.
        	if ( value != null && value instanceof ImageIcon )
        	{
        		ImageIcon icon = (ImageIcon)value;
				setHorizontalAlignment(SwingConstants.CENTER);
				setHorizontalTextPosition(SwingConstants.CENTER);
				setVerticalTextPosition(SwingConstants.BOTTOM);
				setToolTipText(icon.getDescription());
				setIcon(icon);
				setText(icon.getDescription());
        	}
			setBorder(isSelected ? selection : empty);
			return this;
		}

		@Override
		protected void paintComponent( Graphics g )
		{
			super.paintComponent(g);
			Point pt = getLocation();
			SwingUtilities.convertPoint(this, pt, layersList);
			// The row is the renderer's y position divided by its height, which holds because all
			// cells share one height. The badge is drawn at (3,5), where MouseHandler tests for
			// clicks.
			int row = pt.y / getHeight();
			if ( row < pageObjects.size() )
			{
				PageObject obj = pageObjects.get(row);
				if ( obj.validationCode != PageObject.ErrorCodes.NOERROR ) g.drawImage(warningIcon, 3, 5, null);
			}
		}

		@Override
		public Dimension getMaximumSize()
		{
			return getPreferredSize();
		}

		@Override
		public Dimension getMinimumSize()
		{
			return getPreferredSize();
		}

		@Override
		public Dimension getPreferredSize()
		{
			// Reserves 20 pixels under the icon for the label text; the minimum and maximum sizes
			// are pinned to this size.
			Insets insets = getInsets();
			if (getIcon() == null)
			{

				int height = THUMBNAIL_HEIGHT + 20;
				return new Dimension(THUMBNAIL_WIDTH + insets.left + insets.right, height + insets.top + insets.bottom);
			}
			else
			{
				return new Dimension(getIcon().getIconWidth() + insets.left + insets.right, getIcon().getIconHeight() + insets.top + insets.bottom + 20);
			}
		}
	}
	
	private static class MouseHandler extends MouseInputAdapter
	{
		private final ListAnimator animator;
		private boolean dragActive;
		private Point origin;
		/**
		 * Click area at the same offset where the renderer draws the warning badge.
		 */
		private final Rectangle warningR = new Rectangle( 3, 5, 16, 14 );

		public MouseHandler(ListAnimator animator)
		{
			this.animator = animator;
		}

		/**
		 * The drag threshold is more than 5 pixels in a straight line: dx 3, dy 4 gives exactly 5
		 * and does not start a drag, while dx 4, dy 4 gives about 5.66 and does.
		 */
		private boolean sufficientMove(Point where)
		{
			int dx = Math.abs(origin.x - where.x);
			int dy = Math.abs(origin.y - where.y);
			return Math.sqrt(dx * dx + dy * dy) > 5d;
		}

		@Override
		public void mousePressed( MouseEvent e )
		{
			origin = e.getPoint();
		}

		@Override
		public void mouseReleased( MouseEvent e )
		{
			if (dragActive)
			{
				animator.endDrag(e.getPoint());
				dragActive = false;
			}
		}

		/*
		 * A click on a cell's warning icon shows the object's warning;
		 * a double-click selects the page object.
		 */
		@Override
		public void mouseClicked( MouseEvent e )
		{
			if ( e.getButton() == MouseEvent.BUTTON1 )
			{
				// If the click is on the warning, display message.
				Rectangle r = LayersGallery.INSTANCE.layersList.getCellBounds(0, 0);
				if ( r != null )
				{
					Point pt = e.getPoint();
					int row = pt.y / r.height;
					pt.y -= (row) * r.height;
					if ( warningR.contains(pt) ) LayersGallery.INSTANCE.showObjectWarning(e);
				}
			}
			// Checked separately from the badge test, so a double-click on the badge can both show
			// the warning and select the object.
			if ( e.getClickCount() == 2 )
			{
				LayersGallery.INSTANCE.selectPageObject(e);
			}
		}

		@Override
		public void mouseDragged( MouseEvent e )
		{
			// A drag starts only with a non-empty list and enough movement, and it begins at the
			// press origin, not at the current point.
			if (!dragActive && !LayersGallery.INSTANCE.listModel.isEmpty() && sufficientMove(e.getPoint()))
			{
				animator.startDrag(origin);
				dragActive = true;
			}
			if (dragActive)
			{
				animator.setInsertionLocation(e.getPoint());
			}
		}

		@Override
		public void mouseMoved( MouseEvent e )
		{
		}

		@Override
		public void mouseExited( MouseEvent e )
		{
			if (dragActive)
			{
				// Leaving the list hides the insertion point but keeps the drag active; entering
				// again sets it from the pointer.
				animator.setInsertionIndex(-1);
			}
		}

		@Override
		public void mouseEntered( MouseEvent e )
		{
			if (dragActive)
			{
				animator.setInsertionLocation(e.getPoint());
			}
		}
	}
}
