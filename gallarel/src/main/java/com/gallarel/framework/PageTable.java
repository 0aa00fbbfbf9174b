package com.gallarel.framework;

import com.gallarel.dlog.SectionSelector;
import com.gallarel.dlog.TemplateSelector;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.LayersGallery;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.TextObject;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.util.AbstractComponentDecorator;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorker;
import com.gallarel.util.SwingWorkerVariant;
import com.gallarel.util.Utility;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;

import org.apache.log4j.Logger;

public class PageTable extends JList implements ActionListener, PageListInterface
{
	private Project	project;
	private ProjectComponent parent;
	private int actionColumn;
	DefaultListModel listModel;
	Listener listener;
	/**
	 * This is static so the static DropSmoother can read it. It is shared by every PageTable and
	 * rewritten by the constructor and by setParentComponent.
	 */
	private static boolean hasCoverPage = false;
	private boolean twoPageSpread = false;
	private ListSelectionListener listSelectionListener;
	private boolean changePageInBackground = true;
	private boolean deleteInProgress = false;

	// Selected page change BG thread
	private SwingWorkerVariant selectionWorker;
	
	// Page thumbnail image props
	public static int PageThumbHeight = 88;
	/**
	 * Worked values: 88 * 1.29667 = 114.1, rounded to 114, giving a 122 x 92 cell.
	 */
	public static int PageThumbWidth = Math.round(PageThumbHeight * 1.29667f);
	public static int PageCellHeight = PageThumbHeight + 4;
	public static int PageCellWidth	= PageThumbWidth + 8;
	
	static Logger logger = Logger.getLogger(PageTable.class);
	
	/**
	 * Recomputes all four sizes together. The constructor copies the cell sizes into the list, so
	 * this must run before a PageTable is built. Example: 100 gives a 130-wide thumbnail and a 138
	 * x 104 cell.
	 */
	public static void setPageThumbHeight(int ht)
	{
		PageThumbHeight = ht;
		PageThumbWidth = Math.round(PageThumbHeight * 1.29667f);
		PageCellHeight = PageThumbHeight + 4;
		PageCellWidth	= PageThumbWidth + 8;
	}

	/**
	 * Renders page thumbnails with spread borders and page labels.
	 */
	public class PageListCellRenderer extends DefaultListCellRenderer
	{	    
		// Lines for page border
		private Border leftSpreadBorder = BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 2, 0, 0, new Color(220, 220, 220)),
				BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(2, 3, 2, 0, new Color(167, 96, 4)),
						BorderFactory.createEmptyBorder(0, 0, 0, 3)));

		private Border leftSpreadSelectedBorder = BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 2, 0, 0, new Color(220, 220, 220)),
				BorderFactory.createEmptyBorder());

		private Border rightSpreadBorder = BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 0, 2, new Color(220, 220, 220)),
				BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(2, 0, 2, 3, new Color(167, 96, 4)),
						BorderFactory.createEmptyBorder(0, 3, 0, 0)));

		private Border rightSpreadSelectedBorder = BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 0, 2, new Color(220, 220, 220)),
				BorderFactory.createEmptyBorder());

		private Border singleSpreadBorder = BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 2, 0, 2, new Color(220, 220, 220)),
				BorderFactory.createMatteBorder(2, 2, 2, 2, new Color(167, 96, 4)));
				
		private Border singleSpreadSelectedBorder = BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 2, 0, 2, new Color(220, 220, 220)),
				BorderFactory.createEmptyBorder());

		public Component getListCellRendererComponent(
				JList list, 
				Object value, 
				int index, 
				boolean isSelected, 
				boolean cellHasFocus)
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			// If in two page spread mode, show pages lined up side by side with 
			// page border dependent upon page number
			ProjectCanvas canvas = Builder.mainDialog.getCanvas();
			if (canvas.getViewMode() == ProjectCanvas.ViewMode.SPREAD)
			{
			    // In spread view, borders pair cells as left and right halves of a spread. With a
			    // photo cover, cells 0, 1, the second-to-last and the last are single. Example
			    // with 8 cells: 2 and 4 are left, 3 and 5 are right, 6 and 7 are single.
			    boolean photoCover = !project.getPropertyValueBoolean("bookHasNonPhotoCover"); 
				if (photoCover)
				{
				    if (index > 1 && index != listModel.getSize() - 1)
				    {
						boolean even = (index % 2 == 0);
				        if (even)
				        {
				            if (index == listModel.getSize() - 2)
				                setBorder(isSelected ? singleSpreadSelectedBorder : singleSpreadBorder);
				            else
				                setBorder(isSelected ? leftSpreadSelectedBorder : leftSpreadBorder);
				        }
						else
						    setBorder(isSelected ? rightSpreadSelectedBorder : rightSpreadBorder);
				    }
				    else
				        setBorder(isSelected ? singleSpreadSelectedBorder : singleSpreadBorder);
				}
				else
				{
				    // With a non-photo cover, cell 0 is single, interior odd cells are left halves
				    // and interior even cells are right halves. The last cell is single when odd
				    // and a right half when even.
				    if (index == 0)
                        setBorder(isSelected ? singleSpreadSelectedBorder : singleSpreadBorder);
				    else if (index > 0 && index < listModel.getSize() - 1)
				    {
						boolean odd = (index % 2 != 0);
						if (odd)
						    setBorder(isSelected ? leftSpreadSelectedBorder : leftSpreadBorder);
						else
						    setBorder(isSelected ? rightSpreadSelectedBorder : rightSpreadBorder);
				    }
				    else
				    {
				        boolean odd = (index % 2 != 0);
				        if (odd)
				            setBorder(isSelected ? singleSpreadSelectedBorder : singleSpreadBorder);
				        else
				            setBorder(isSelected ? rightSpreadSelectedBorder : rightSpreadBorder);
				    }
				}
			}
			
			return this;
		}	
		
		protected void paintBorder(Graphics g)
	    {
		    RenderingHints renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);		
			((Graphics2D)g).setRenderingHints(renderingHints);
			
			super.paintBorder(g);
			
			ProjectDefines.ProjectType pType = null;
		    String type = project.getPropertyValue("projectType");
			if (type != null)
			{
				pType = ProjectDefines.ProjectType.valueOf(type);
			    Dimension size = ProjectDefines.getMaxPrintSize();
			    boolean swatchbook = false;
			    if (size.width == 1650 && size.height == 975)
				{
                    swatchbook = true;
				}
			    boolean showCovers = FeatureMap.getInstance().get("BooksCanShowCovers");
			    
			    // Books that show covers get labels depending on the cover type.
				// Swatchbooks are excluded.
				if (pType == ProjectDefines.ProjectType.BOOK && !swatchbook && !hasCoverPage && showCovers)
				{
				    if (project.getPropertyValueBoolean("bookHasNonPhotoCover"))
				        paintNonPhotoCoverPageLabels(g);
				    else
				        paintPhotoCoverPageLabels(g);
                    
                    return;
				}
            }
			
			// Painting any regular projects (not albums that show pages in spread view) 
			int row = (getX() / PageCellWidth) + 1;
			if (hasCoverPage && row == 1)
			{
			    g.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight());
				int w = g.getFontMetrics().stringWidth(Res.get("PageTbl_CoverTitle"));
				g.setColor(Color.RED);
				g.drawString(Res.get("PageTbl_CoverTitle"), (getWidth() - w) / 2, getHeight() - 3);
			}
			else if (hasCoverPage && row == listModel.getSize())
			{
			    g.drawLine(0, 0, 0, getHeight());
				int w = g.getFontMetrics().stringWidth(Res.get("PageTbl_CoverBack"));
				g.setColor(Color.RED);
				g.drawString(Res.get("PageTbl_CoverBack"), (getWidth() - w) / 2, getHeight() - 3);
			}
			else
				paintRegularPageLabels(g);
	    }

		private void paintRegularPageLabels(Graphics g)
		{
			// Without cover pages the count starts at 1. In two-page spread each cell shows two
			// numbers. Example with covers: x=244 gives row 2, shown as 3 on the left and 4 on the
			// right.
			int row = (getX() / PageCellWidth);
			if (!hasCoverPage)
			    row++;
			
			if (twoPageSpread)
				row = (row * 2) - 1;

			int w = g.getFontMetrics().stringWidth(String.valueOf(row));
			g.setColor(new Color(64, 64, 64, 190));
			g.fillOval(3, getHeight() - 15, w + 3, 14);
			g.setColor(Color.GRAY);
			g.drawOval(3, getHeight() - 15, w + 3, 14);
			g.setColor(Color.LIGHT_GRAY);
			g.drawString(String.valueOf(row), 5, getHeight() - 3);

			if (twoPageSpread)
			{
				row++;
				w = g.getFontMetrics().stringWidth(String.valueOf(row));
				int left = getWidth() - w;
				g.setColor(new Color(64, 64, 64, 190));
				g.fillOval(left - 7, getHeight() - 15, w + 3, 14);
				g.setColor(Color.GRAY);
				g.drawOval(left - 7, getHeight() - 15, w + 3, 14);
				g.setColor(Color.LIGHT_GRAY);
				g.drawString(String.valueOf(row), left - 5, getHeight() - 3);
			}
		}

        private void paintPhotoCoverPageLabels(Graphics g)
        {
            int row = (getX() / PageCellWidth) + 1;
            if (row == listModel.getSize())
            {
                int w = g.getFontMetrics().stringWidth(Res.get("PageTbl_CoverBack"));
                g.setColor(Color.RED);
                g.drawString(Res.get("PageTbl_CoverBack"), (getWidth() - w) / 2, getHeight() - 3);
            }
            else if (row == 1)
            {
            	int w = g.getFontMetrics().stringWidth(Res.get("PageTbl_CoverFront"));
            	g.setColor(Color.RED);
            	g.drawString(Res.get("PageTbl_CoverFront"), (getWidth() - w) / 2, getHeight() - 3);
            }
            else if (row <= listModel.getSize())
            {
                // The front cover takes row 1, so the second cell is numbered 1. Odd numbers are
                // drawn at the right edge and even numbers at the left, matching the spread
                // halves.
                row--; // Account for frontcover

                // Start the page numbering with 1 on the first page displayed, and not the frontcover
                int w = g.getFontMetrics().stringWidth(String.valueOf(row));
                int left = getWidth() - w;
                g.setColor(new Color(64, 64, 64, 190));
                boolean odd = (row % 2 != 0);
                g.fillOval(!odd ? 5 : left - 8, getHeight() - 15, w + 3, 14);
                g.setColor(Color.GRAY);
                g.drawOval(!odd ? 5 : left - 8, getHeight() - 15, w + 3, 14);
                g.setColor(Color.LIGHT_GRAY);
                g.drawString(String.valueOf(row), !odd ? 7 : left - 6, getHeight() - 3);
            }
        }

        // Handle only regular art style books
        private void paintNonPhotoCoverPageLabels(Graphics g)
        {
            // Numbering starts at 1 on the first cell, using the same odd-right, even-left
            // placement.
            int row = (getX() / PageCellWidth) + 1;

            int w = g.getFontMetrics().stringWidth(String.valueOf(row));
            int left = getWidth() - w;
            g.setColor(new Color(64, 64, 64, 190));
            boolean odd = (row % 2 != 0);
            g.fillOval(!odd ? 5 : left - 8, getHeight() - 15, w + 3, 14);
            g.setColor(Color.GRAY);
            g.drawOval(!odd ? 5 : left - 8, getHeight() - 15, w + 3, 14);
            g.setColor(Color.LIGHT_GRAY);
            g.drawString(String.valueOf(row), !odd ? 7 : left - 6, getHeight() - 3);
        }
	}
	
	/**
	 * Listener class handles all mouse events.
	 */
	class Listener extends MouseInputAdapter implements ItemListener
	{
		private PageTable.DropSmoother smoother;
		private boolean dragActive;
		private Point origin;

		// If last mouse pressed is in the image, ignore changing page
		public boolean ignoreSelection = false;
		public boolean changingPage = false;

		///////////////////////////////////////////////////////////////////////
		//Public Constructor
		public Listener(PageTable.DropSmoother smoother)
		{
			this.smoother = smoother;
		}

		///////////////////////////////////////////////////////////////////////
		//PRIVATE METHODS
		
		/*
		 * Sufficient movement check preventing tiny movements from
		 * being misinterpreted as a click.
		 */
		private boolean sufficientMove(Point where)
		{
			// A drag starts only beyond 5 pixels of movement. Example: dx=3, dy=4 gives 5, which
			// is still a click; dx=4, dy=4 gives about 5.66, which is a drag.
			int dx = Math.abs(origin.x - where.x);
			int dy = Math.abs(origin.y - where.y);
			return Math.sqrt(dx * dx + dy * dy) > 5;
		}

        ///////////////////////////////////////////////////////////////////////
        //PUBLIC METHODS
		public boolean isDragActive()
		{
		    return dragActive;
		}
		
		// Used to force page change after page move operation.
		public void doPageChange(boolean pDoPageChange)
		{
		    doPageChange = pDoPageChange;
		}

		private boolean doPageChange = false;
		
		public boolean mousePressed = false;
		
		public void mousePressed(MouseEvent e)
		{
		    mousePressed = true;
		    
			// The menu opens on the platform popup trigger or on a plain button-3 press; the
			// modifiers must equal BUTTON3_MASK exactly.
			if ((e.isPopupTrigger() || e.getModifiers() == MouseEvent.BUTTON3_MASK) && listModel.getSize() > 0)
			{
				// actionPerformed uses actionColumn as the target of the chosen item.
				actionColumn = smoother.list.locationToIndex(e.getPoint());

				// If not a multiple selection then the selected column
				JPopupMenu popupMenu = new JPopupMenu();

				JMenuItem menuItem;

				boolean isFrontCover = (hasCoverPage && actionColumn == 0);
				boolean isBackCover = (hasCoverPage && (actionColumn == listModel.getSize() - 1));

				// Insert pages
				menuItem = new JMenuItem(Res.get("PageTbl_InsertPageAfter"));
				menuItem.addActionListener((PageTable) smoother.list);
				menuItem.setEnabled(!isBackCover);
				popupMenu.add(menuItem);

				menuItem = new JMenuItem(Res.get("PageTbl_InsertPageBefore"));
				menuItem.addActionListener((PageTable) smoother.list);
				menuItem.setEnabled(!isFrontCover);
				popupMenu.add(menuItem);
				popupMenu.add(new JSeparator());

				menuItem = new JMenuItem(Res.get("PageTbl_DuplicatePage"));
				menuItem.addActionListener((PageTable) smoother.list);
				menuItem.setEnabled(!isFrontCover && !isBackCover);
				popupMenu.add(menuItem);
				
				menuItem = new JMenuItem(Res.get("PageTbl_MirrorPage"));
				menuItem.addActionListener((PageTable) smoother.list);
				menuItem.setEnabled(!isFrontCover && !isBackCover);
				boolean bEnableMirrorPage = FeatureMap.getInstance().get("EnableMirrorPage");
				if (bEnableMirrorPage)
				{
					popupMenu.add(menuItem);
				}
				popupMenu.add(new JSeparator());

				// Delete pages
				menuItem = new JMenuItem(Res.get("PageTbl_DeletePage"));
				menuItem.addActionListener((PageTable) smoother.list);
				menuItem.setEnabled(!isFrontCover && !isBackCover);
				popupMenu.add(menuItem);

				// Move page
				menuItem = new JMenuItem(Res.get("PageTbl_MovePage"));
				menuItem.addActionListener((PageTable) smoother.list);
				menuItem.setEnabled(!isFrontCover && !isBackCover);
				popupMenu.add(menuItem);

				// Move selected pages to another SubSection
				if (FeatureMap.getInstance().get("SupportMultiSection"))
				{
				    menuItem = new JMenuItem("Move Selected Pages...");
    				menuItem.addActionListener((PageTable) smoother.list);
    				menuItem.setEnabled(!isFrontCover && !isBackCover);
    				popupMenu.add(menuItem);
				}
		
			    // For Photo book projects only (exclude swatchbooks), let user select if has photo cover or not
				ProjectDefines.ProjectType pType = ProjectDefines.ProjectType.CUSTOM;
			    String type = project.getPropertyValue("projectType");
				if (type != null)
					pType = ProjectDefines.ProjectType.valueOf(type);
				boolean showCovers = FeatureMap.getInstance().get("BooksCanShowCovers");
				if (pType == ProjectDefines.ProjectType.BOOK && showCovers)
				{
	                Dimension size = ProjectDefines.getMaxPrintSize();
	                // These print sizes get no photo-cover toggle.
	                if ((size.width == 1875 && size.height == 2475) ||
	                        (size.width == 1650 && size.height == 975) ||
	                        (size.width == 4725 && size.height == 2400)) // Swatchbook and coffeetable
	                {
	                }
	                else
	                {
                        popupMenu.add(new JSeparator());
                        JCheckBoxMenuItem photoCoverCheck = new JCheckBoxMenuItem(Res.get("AlbumPropertiesDialog.info.hasPhotoCover"));
                        photoCoverCheck.setSelected(!project.getPropertyValueBoolean("bookHasNonPhotoCover"));
                        photoCoverCheck.addItemListener(this);
                        popupMenu.add(photoCoverCheck);
	                }
				}

				popupMenu.show(e.getComponent(), e.getX() + 2, e.getY());
			}
			
			// origin is the reference point for sufficientMove and for the drag start.
			origin = e.getPoint();
		}


		public void mouseReleased(MouseEvent e)
		{
			if (dragActive)
			{
				smoother.endDrag(e.getPoint());
				dragActive = false;
				
				// If page drag is completed, force a page change
				if (doPageChange)
				{
				    int idx = locationToIndex(e.getPoint());
				    // The selection event is fired by hand with the drop index, because endDrag
				    // selected that index with the listeners detached.
				    listSelectionListener.valueChanged(new ListSelectionEvent(PageTable.this, idx, idx, false));
				    doPageChange = false;
				}
			}
			else if (Builder.mainDialog.getCommander().project != null)
			{
			    // If page windows are not already open, open one.
				MainDialog app = Builder.mainDialog;
				if (!app.isCanvasMaximized() && app.getDesktopPane().getAllFrames().length == 0)
				{
				    logger.debug("ignore selection " + ignoreSelection);
				    if (!ignoreSelection)
				    {
				        logger.debug("No page windows open. Calling app to open frame for selection...");
				        app.selectFrameForSelectedPage();
				    }
				}
			}
			
			ignoreSelection = false;
			mousePressed = false;
		}

		// Only process drag events if there is something in table
		public void mouseDragged(MouseEvent e) 
		{
			if (listModel.getSize() > 0) 
			{
				// Check to see if we start dragging the cover image as this
				// is not allowed.
				int index = smoother.list.locationToIndex(origin);
				// A drag that began on a cover cell is ignored.
				if (hasCoverPage && (index == 0 || index == listModel.getSize() - 1))
					return;

				if (!dragActive && sufficientMove(e.getPoint())) 
				{
					smoother.startDrag(origin);
					dragActive = true;
				}
				if (dragActive)
					smoother.setInsertionLocation(e.getPoint());
			}
		}

		/*
		 * These events are fired when the drag crosses a drag component boundary.
		 * They are used to perform quick vacates.
		 */
		public void mouseExited(MouseEvent e)
		{
			// Leaving the list closes the insertion gap.
			if (dragActive)
				smoother.setInsertionIndex(-1);
		}

		public void mouseEntered(MouseEvent e)
		{
			if (dragActive)
				smoother.setInsertionLocation(e.getPoint());
		}

		/*
		 * Scroll the canvas to the clicked spot of the selected thumbnail.
		 */
		public void mouseClicked(MouseEvent e)
		{
			// Clicks are ignored while a page change is running.
			if (e.getButton() == MouseEvent.BUTTON1 && !changingPage)
				scrollToPoint(e.getPoint());
		}
		
		public void itemStateChanged(ItemEvent e)
        {
			// Update state of cover flag in project
			JCheckBoxMenuItem photoCoverCheck = (JCheckBoxMenuItem)e.getItemSelectable();
		    // The stored property is the inverse of the checkbox.
		    project.setPropertyValueBoolean("bookHasNonPhotoCover", !photoCoverCheck.isSelected());

            // Repaint the page image labels for each page and refresh the view.
            smoother.list.repaint();
            // Setting the current view mode again refreshes the canvas with the new cover layout.
            Builder.mainDialog.getCanvas().setViewMode(Builder.mainDialog.getCanvas().getViewMode());

            // Set project state to dirty
            Builder.mainDialog.getCommander().projectDirty = true;
            Builder.mainDialog.setCommandStates();
        }
	}
	
	/**
	 * Smooths the drop operation by using a Timer to slide DnD
	 * component into final position during drop.
	 */
	abstract static public class DropSmoother extends AbstractComponentDecorator 
	{
		/*
		 * Paints a translucent image of the dragged cell at the mouse location.
		 */
	    final private class GhostedDragImage extends AbstractComponentDecorator 
	    {
			private int index;
			private Point location;
			private Point offset;

			///////////////////////////////////////////////////////////////////////
			//PUBLIC CONSTRUCTOR
			public GhostedDragImage(int cellIndex, Point origin) 
			{
				super(list);
				
				index = cellIndex;
				Rectangle b = list.getCellBounds(index, index);
				location = origin;
				// The offset keeps the grab point under the mouse along the layout axis.
				if (vertical)
					offset = new Point(0, origin.y - b.y);
				else
					offset = new Point(origin.x - b.x, 0);
			}

			///////////////////////////////////////////////////////////////////////
			//PUBLIC METHODS

			public void setLocation(Point where) 
			{
				location = where;
				repaint();
			}

			public void paint(Graphics g) 
			{
				Rectangle b = list.getCellBounds(index, index);
				Point origin;
				int xAllowed = 0;
				int maximum;
				if (vertical)
					maximum = list.getHeight() - b.height;
				else
					maximum = list.getWidth() - b.width;

				if (hasCoverPage)
				{
					xAllowed = PageCellWidth;

					int last = list.getModel().getSize() - 1;
					Rectangle lastR = list.getCellBounds(last, last);

					// With cover pages the ghost is clamped between the first interior cell and
					// the cell before the back cover. Example: 10 cells of width 122 give a
					// minimum of 122 and a maximum of 1098 - 122 = 976.
					maximum = lastR.x - PageCellWidth;
				} 

				if (vertical) 
				{
					origin = new Point(0, location.y - offset.y);
					origin.y = Math.max(xAllowed, origin.y);
					origin.y = Math.min(origin.y, maximum);
				} 
				else 
				{
					origin = new Point(location.x - offset.x, 0);
					origin.x = Math.max(xAllowed, origin.x);
					origin.x = Math.min(origin.x, maximum);
				}

				// Clips to one cell at the clamped position and shifts the list so that only the
				// dragged cell's area is drawn, at half opacity.
				g = g.create(origin.x, origin.y, b.width, b.height);
				((Graphics2D) g).translate(-b.x, -b.y);
				((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
				list.paint(g);
			}
		}

		/*
		 * Used by the TimerTask to adjust current drawing locations.
		 */
		final private class Counter extends TimerTask 
		{
			public void run() 
			{
				// Locks the same monitor as startDrag, endDrag and paint so the bounds map is not
				// changed mid-iteration.
				synchronized (DropSmoother.this) 
				{
					if (reposition())
						repaint();
				}
			}
		}

		/**
		 * Timer period in milliseconds; 1000/41 is about 24 repositioning ticks per second.
		 */
		private static final int INTERVAL = 41;

		public boolean vertical = false;
		private DropSmoother.Counter counter;
		
		////////////////////////////////////////////////////////////////////////
		// PRIVATE INSTANCE VARIABLES
		
		private static Timer timer = new Timer(true);
		private int insertionIndex = -1;
		private int draggedIndex = -1;
		private JList list;
		private Map<Integer, Rectangle> bounds = new TreeMap<Integer, Rectangle>();
		private GhostedDragImage dragImage;
		private Point origin;

		////////////////////////////////////////////////////////////////////////
		// PUBLIC CONSTRUCTOR
		
		public DropSmoother(JList list) 
		{
			// Every instance schedules its Counter on one shared daemon Timer. Counter runs off
			// the EDT, so it takes the same lock as the synchronized drag methods.
			super(list);
			this.list = list;
			counter = new Counter();
			timer.schedule(counter, INTERVAL, INTERVAL);
		}

		/**
		 * Used when vacating space during insertion. 
		 */
		protected Object getPlaceholder() 
		{
			// The placeholder is rendered only to measure the gap for an external drop.
			return "";
		}

		/**
		 * The list data must be physically rearranged by a subclass.
		 */
		protected abstract void move(int fromIndex, int toIndex);

		/**
		 * Called when an external drop is performed.
		 */
		protected void drop(Transferable t, int index) 
		{
		}

		///////////////////////////////////////////////////////////////////////
		//PRIVATE METHODS
		private void initialize(Point where) 
		{
			// The indices are reset before the snapshot so getCellBoundsAfterInsertion returns
			// unshifted bounds. The cells therefore start animating from where they really are.
			draggedIndex = -1;
			insertionIndex = -1;

			// Remember the original bounds as the beginning state.
			origin = where;
			int size = list.getModel().getSize();
			for (int i = 0; i < size; i++) 
			{
				bounds.put(new Integer(i), getCellBoundsAfterInsertion(i));
			}
		}

		public synchronized void startDrag(Point where) 
		{
			setDecorationBounds(list.getBounds());
			initialize(where);
			// The insertion index starts at the dragged cell, so no gap opens until the mouse
			// moves.
			draggedIndex = insertionIndex = getIndex(where, true);
			dragImage = new GhostedDragImage(draggedIndex, origin);
		}

		public synchronized void endDrag(Point where) 
		{
			int toIndex = getIndex(where, true);

			// The drop is kept off the cover cells: 0 becomes 1, and the last index becomes the
			// one before it.
			if (hasCoverPage && toIndex == 0)
				toIndex = 1;
			else if (hasCoverPage && toIndex == list.getModel().getSize() - 1)
				toIndex = list.getModel().getSize() - 2;

			// draggedIndex is read before the reset below.
			int fromIndex = draggedIndex;
			dragImage.dispose();
			dragImage = null;
			insertionIndex = -1;
			draggedIndex = -1;

			if (toIndex != -1 && toIndex != fromIndex) 
			{
				// By now the bounds positions have all been updated, must just renumber them.
				Map<Integer, Rectangle> newBounds = new TreeMap<Integer, Rectangle>();

				// Place the from index in the 'to' bounds
				newBounds.put(new Integer(toIndex), bounds.get(new Integer(fromIndex)));

				if (fromIndex < toIndex) 
				{
					for (int i = fromIndex + 1; i <= toIndex; i++)
						newBounds.put(new Integer(i - 1), bounds.get(new Integer(i)));
				} 
				else 
				{
					for (int i = toIndex; i < fromIndex; i++)
						newBounds.put(new Integer(i + 1), bounds.get(new Integer(i)));
				}

				bounds.putAll(newBounds);
				move(fromIndex, toIndex);
			}

			// Force selection index update once the drag is completed
			if (toIndex != -1) 
			{
				// Every selection listener is detached while the drop index is selected, so no
				// page change fires here. mouseReleased fires the deferred change itself when
				// doPageChange was set.
				ListSelectionListener[] listeners = list.getListSelectionListeners();
				for (ListSelectionListener listener : listeners)
				{
					list.removeListSelectionListener(listener);
				}

				list.setSelectedIndex(toIndex);

				for (ListSelectionListener listener : listeners)
				{
					list.addListSelectionListener(listener);
				}
			}
		}

		private boolean reposition() 
		{
			boolean changed = false;

			// Slide each cell halfway toward its final position; covers stay in place.
			for (Integer x : bounds.keySet()) 
			{
				Rectangle current = getCurrentCellBounds(x);
				Rectangle end = getCellBoundsAfterInsertion(x);

				boolean moveCover = true;
				if (current != null) 
				{
					int last = list.getModel().getSize() - 1;
					Rectangle lastR = list.getCellBounds(last, last);
					// With cover pages, a cell sitting at x=0 or at the last cell's x is a cover
					// and is not animated.
					moveCover = !hasCoverPage || (current.x != 0 && current.x != lastR.x);
				}

				if (current != null && end != null 
						&& (current.x != end.x || current.y != end.y) 
						&& moveCover) 
				{
					// Each tick moves a cell half the remaining distance, and the cell snaps once
					// the half truncates to 0. Example: 0 toward 122 goes 61, 91, 106, 114, 118,
					// 120, 121, 122, which is eight ticks.
					int xdelta = (end.x - current.x) / 2;
					int ydelta = (end.y - current.y) / 2;
					if (xdelta == 0)
						current.x = end.x;
					else
						current.x += xdelta;

					if (ydelta == 0)
						current.y = end.y;
					else
						current.y += ydelta;

					bounds.put(x, current);
					changed = true;
				}
			}

			return changed;
		}

		/**
		 * The coordinate on the unused axis is forced to 1 so only the layout axis decides the
		 * index. The passed Point is modified in place.
		 */
		private int getIndex(Point where, boolean restrict) 
		{
			// Ensure that the locationToIndex lookup is only
			// applied on the axis being used for layout.
			if (vertical)
				where.x = 1;
			else
				where.y = 1;

			int idx = list.locationToIndex(where);
			// When unrestricted, a point past the last cell yields size, meaning append at the
			// end.
			if (!restrict) 
			{
				// This block of code allows for dropping past the end of the last element.
				int size = list.getModel().getSize();
				Rectangle last = list.getCellBounds(size - 1, size - 1);
				if (vertical) 
				{
					if (idx == size - 1 && where.y > last.y + last.height)
						idx = size;
				}
				else 
				{
					if (idx == size - 1 && where.x > last.x + last.width)
						idx = size;
				}
			}
			return idx;
		}

		public synchronized void setInsertionLocation(Point where) 
		{
			getPainter().requestFocus();

			// The selection is cleared while dragging, so the cell positions are drawn by this
			// decorator rather than by the list's selection highlight.
			list.clearSelection();

			// An internal drag is restricted to existing cells, while an external drop may point
			// past the end.
			setInsertionIndex(getIndex(where, draggedIndex != -1));
			if (dragImage != null)
				dragImage.setLocation(where);
		}
		
		public synchronized void setInsertionIndex(int idx) 
		{
			if (idx != insertionIndex) 
			{
				insertionIndex = idx;
				repaint();
			}
		}

		/**
		 * The target bounds of a cell while dragging: cells between the dragged slot and the
		 * insertion slot shift by the dragged cell's width, and the dragged cell takes the
		 * insertion slot's position. Example: dragged 2 with insertion 5 moves cells 3, 4 and 5
		 * left one width.
		 */
		private Rectangle getCellBoundsAfterInsertion(int index) 
		{
			Rectangle r = list.getCellBounds(index, index);
			if (draggedIndex != -1) 
			{
				if (index > draggedIndex) 
				{
					if (index <= insertionIndex) 
					{
						Rectangle r2 = list.getCellBounds(draggedIndex, draggedIndex);
					    if (vertical)
							r.y -= r2.height;
						else
							r.x -= r2.width;
					}
				}
				else if (index < draggedIndex) 
				{
					if (index >= insertionIndex)
					{
						Rectangle r2 = list.getCellBounds(draggedIndex, draggedIndex);
						if (vertical)
							r.y += r2.height;
						else
							r.x += r2.width;
					}
				}
				else 
				{
					Rectangle r2 = list.getCellBounds(insertionIndex, insertionIndex);
					if (r2 != null) 
					{
						if (vertical)
							r.y = r2.y;
						else
							r.x = r2.x;
					}
				}
			} 
			else if (insertionIndex != -1) 
			{	
				if (index > insertionIndex) 
				{
					ListCellRenderer rnd = list.getCellRenderer();
					Component c = rnd.getListCellRendererComponent(list, getPlaceholder(), insertionIndex, false, false);
					if (vertical)
						r.y += c.getHeight();
					else
						r.x += c.getWidth();
				}
			}
			return r;
		}

		/**
		 * Returns the cell's target size at its current animated position. It returns null when
		 * the cell has no bounds.
		 */
		private Rectangle getCurrentCellBounds(int cellIndex) 
		{
			Rectangle r = getCellBoundsAfterInsertion(cellIndex);
			Rectangle r2 = bounds.get(new Integer(cellIndex));
			if (r != null && r2 != null) 
			{
				r.x = r2.x;
				r.y = r2.y;
			} 
			return r;
		}

		public synchronized void paint(Graphics g) 
		{
			if (draggedIndex != -1) 
			{
				// Double buffering is off while the list paints into the translated graphics, and
				// the finally block restores the old setting.
				boolean db = list.isDoubleBuffered();
				list.setDoubleBuffered(false);
				try 
				{
					Rectangle b = getDecorationBounds();
					g.setColor(list.getBackground());
					g.fillRect(b.x, b.y, b.width, b.height);
					
					for (int i = 0; i < list.getModel().getSize(); i++) 
					{
						if (i != draggedIndex) 
						{
							Rectangle r = getCurrentCellBounds(i);
							Graphics g2 = g.create(r.x, r.y, r.width, r.height);
							Rectangle r2 = list.getCellBounds(i, i);
							if (vertical)
								((Graphics2D) g2).translate(0, -r2.y);
							else
								((Graphics2D) g2).translate(-r2.x, 0);
							
							list.paint(g2);
						}
					}
				} 
				finally 
				{
					list.setDoubleBuffered(db);
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	//Constructor
	public PageTable() 
	{
		super(new DefaultListModel());
		hasCoverPage = FeatureMap.getInstance().get("EnableCoverPageSupport");

		// HORIZONTAL_WRAP with one visible row lays cells out in a single horizontal strip. The
		// label painting and the drag clamping compute columns from x / PageCellWidth and depend
		// on this layout.
		setLayoutOrientation(JList.HORIZONTAL_WRAP);
		setVisibleRowCount(1);
		setFixedCellWidth(PageCellWidth);
		setFixedCellHeight(PageCellHeight);
		setFocusable(false);

		PageListCellRenderer cellRenderer = new PageListCellRenderer();
		setCellRenderer(cellRenderer);
		
		((DefaultListCellRenderer) getCellRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
		((DefaultListCellRenderer) getCellRenderer()).setVerticalAlignment(SwingConstants.CENTER);

		// Install event listener...
		listModel = ((DefaultListModel) getModel());
		listSelectionListener = new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				int current = e.getFirstIndex();
				// With multi-section support, a negative first index is treated as 0.
				if (current < 0 && FeatureMap.getInstance().get("SupportMultiSection"))
				    current = 0;
				
				if (current >= 0 && !e.getValueIsAdjusting() && parent != null)
				{
					// If in page drag mode and user is selecting a new page, do not open
					// page window.
					if (listener.mousePressed)
					    listener.ignoreSelection = true;
					
					PageTable.this.handleSelection(e);

					// Show the page instructions once pages exist
					if (PageTable.this.listModel.getSize() > 0)
					    Builder.mainDialog.getCommander().showPageInstructions(true);
				}
			}
		};
		
		addListSelectionListener(listSelectionListener);			

		// Kill the focus rect
		setRequestFocusEnabled(false);
		setBackground(new Color(220, 220, 220));
		setSelectionBackground(new Color(67, 137, 212));

		// Add click listeners for handling drag selections and right clicks.
		DropSmoother smoother = new DropSmoother(this) 
		{
			protected void move(int fromIndex, int toIndex) 
			{
				moveColumn(fromIndex, toIndex);
			}
		};

		listener = new Listener(smoother);
		addMouseListener(listener);
		addMouseMotionListener(listener);
	}
	
	private void scrollToPoint(Point point)
	{
		// If the clicked image equals the last selected image, 
		// scroll the selected image to the mouse click.
	    int selectedIndex = getSelectedIndex();
	    Rectangle bounds = getCellBounds(selectedIndex, selectedIndex);
	    
	    // The canvas scrolls only when the click falls on the already selected cell.
	    if (bounds != null && bounds.contains(point))
	    {
            Container canvasContainer = Builder.mainDialog.getCanvasContainer();
            if (canvasContainer == null)
                return;
            
	        JScrollPane scrollPane = (JScrollPane) canvasContainer.getComponent(0);
            
	        JScrollBar scrollBar = scrollPane.getHorizontalScrollBar();
	        if (scrollBar.isShowing())
	        {
	            // The click's relative position in the thumbnail is mapped to the scrollbar and
	            // centred. Example: a click 25% across with a maximum of 2000 and a visible amount
	            // of 400 gives 500 - 200 = 300.
	            double xPercent = (point.getX() - bounds.getX()) / bounds.getWidth();
	            int value = (int) (scrollBar.getMaximum() * xPercent);
	            value = value - scrollBar.getVisibleAmount() / 2;
	            scrollBar.setValue(value);
	        }
	        
	        scrollBar = scrollPane.getVerticalScrollBar();
	        if (scrollBar.isShowing())
	        {
	            double yPercent = (point.getY() - bounds.getY()) / bounds.getHeight();
	            int value = (int) (scrollBar.getMaximum() * yPercent);
	            value = value - scrollBar.getVisibleAmount() / 2;
	            scrollBar.setValue(value);
	        }
	    }
	}

	// Set Tooltip to page name
	public String getToolTipText(MouseEvent e)
	{
	    int index = locationToIndex(e.getPoint());
	    return getPageTitle(index); 
	}
	
	/**
	 * Returns the title of the page at the index passed in.
	 * 
	 * @param index The index of the page
	 * 
	 * @return The title
	 */
	public String getPageTitle(int index)
	{
		// Returns null for -1 so no tooltip shows. With a photo cover, index 0 and the last index
		// are the covers and index 1 is page 1. Without a photo cover, page numbers are index + 1.
		if (index > -1)
		{
			ProjectDefines.ProjectType pType = ProjectDefines.ProjectType.CUSTOM;
			String type = project.getPropertyValue("projectType");
			if (type != null)
			{
				pType = ProjectDefines.ProjectType.valueOf(type);
			}
			if (pType == ProjectDefines.ProjectType.BOOK)
			{
			    // With a photo cover, the first and last entries are the covers.
			    boolean photoCover = !project.getPropertyValueBoolean("bookHasNonPhotoCover"); 
			    if (photoCover)
			    {
    				if (index == 0)
    					return "Front Cover";

    				if (index == listModel.getSize() - 1)
    					return "Back Cover";
    				
    				int offset = hasCoverPage ? 0 : 0;
    				return Utility.buildString(
    						Res.get("PageTbl_PageName"), "" + (index + offset));
			    }
			    else
			        return Utility.buildString(
                            Res.get("PageTbl_PageName"), "" + (index + 1));
			}
			else
			{
			    int offset = 1;
				if (hasCoverPage)
				{
					if (index == 0)
						return Res.get("PageTbl_CoverTitle");

					if (index == listModel.getSize() - 1)
						return Res.get("PageTbl_CoverBack");
					
					offset = 0;
				}

				// twoPageSpread is only set together with cover pages. Example: index 2 gives
				// "3-4".
				if (twoPageSpread)
				{
					index = (index * 2) - 1;
					return Utility.buildString(
							Res.get("PageTbl_PageName"), 
							"" + (index + offset) + "-" + (index + 1 + offset));
				}

				return Utility.buildString(
						Res.get("PageTbl_PageName"), 
						"" + (index + offset));
			}
		}

		return null;
	}

	/**
	 * Menu action listener.
	 */
	public void actionPerformed(ActionEvent newEvent)
	{
		String action = newEvent.getActionCommand();

		if (action.contentEquals(Res.get("PageTbl_DeletePage")))
		{
			// If the right clicked item is not part of a multi-selection
			// then delete the right clicked column.
			boolean useSelection = false;
			int[] columns = getSelectedIndices();

			for (int i = 0; i < columns.length; i++)
			{
				// The selection is deleted only when it includes the right-clicked column;
				// otherwise only that column is deleted.
				if (columns[i] == actionColumn)
				{
					useSelection = true;
					break;
				}
			}

			if (useSelection)
			{
				// Delete the selected columns
				deletePagesFromTable(columns);
			}
			else
			{
				// Delete page where the right mouse was pressed.
				deletePagesFromTable(new int[] { actionColumn });
			}
		}
		else if (action.equals(Res.get("PageTbl_InsertPageAfter")))
		{
			addNewPageAfter(actionColumn);
			updatePageImage(actionColumn);
		}
		else if (action.equals(Res.get("PageTbl_InsertPageBefore")))
		{
			// After a single insert, the clicked page sits at actionColumn + 1.
			addNewPageBefore(actionColumn);
			updatePageImage(actionColumn + 1);
		}
		else if (action.equals(Res.get("PageTbl_DuplicatePage")))
		{
			// Duplicate the page on the canvas in the background.
			SwingWorkerVariant worker = 
				new SwingWorkerVariant(this)
				{
					protected void doNonUILogic() throws RuntimeException
					{
						try
						{
							ProjectCanvas canvas = Builder.mainDialog.getCanvas();
							Page page = canvas.getSlideShowPage(actionColumn);
							Builder.mainDialog.getCommander().doDuplicatePage(page);
						}
						catch (Exception ex)
						{
							ErrorHandler.handleError(ex);
						}
					}
	
					protected void doUIUpdateLogic() throws RuntimeException
					{
						Builder.mainDialog.showWaitMessage(false, null, null);
					} 
				};
				
			Builder.mainDialog.showWaitMessage(
					true,
					Res.get("PageTbl_DupeMessage"),
					worker.getThread());
					
			worker.start();
		}
		else if (action.equals(Res.get("PageTbl_MirrorPage")))
		{
			ProjectCanvas canvas = Builder.mainDialog.getCanvas();
			Page page = canvas.getSlideShowPage(actionColumn);
			Builder.mainDialog.getCommander().doDuplicateAndMirrorPage(page);
		}
		else if (action.equals(Res.get("PageTbl_MovePage")))
		{
			movePageTo();
		}
		else if (action.equals("Move Selected Pages..."))
		{
			moveSelectedPages();
		}
	}

	/**
	 * Prompts the user for confirmation to remove all the specified
	 * pages.
	 * 
	 * @param columns <code>int[]</code>; The indices of pages to delete.
	 * 
	 * @return boolean False if a page could not be deleted.
	 */
	public boolean deletePagesFromTable(int columns[])
	{
		boolean success = true;
		
		String pageRange;
		String titleRange;
		
		if (columns.length == 1)
		{
			pageRange = getPageTitle(columns[0]);
			titleRange = pageRange;
			// Titles that do not start with "Page " are quoted in the message, for example a cover
			// title.
			if (!pageRange.startsWith("Page "))
				pageRange = "\"" + pageRange + "\"";
		}
		else
		{
			pageRange = Res.get("DeletePageSelected");
			titleRange = columns.length + " pages";
		}

		// Delete selected slides.
		if (JOptionPane.showConfirmDialog(
                    Builder.mainDialog.getFrame(),
                    MessageFormat.format(Res.get("DeletePage"), new Object[] { pageRange }),
                    MessageFormat.format(Res.get("DeletePageTitle"), new Object[] { titleRange }),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
		{
			// Iterate backwards through the selected list and delete each item in the list.
			for (int i = columns.length - 1; i >= 0; i--)
			{
				// Deletes run from the highest index down so lower indices stay valid. After the
				// first failure, && skips the remaining deletes.
				success = success && 
					deletePageFromTimeLine(columns[i]);
			}

			// Worker to update UI after deletion operation; all the above operation is on
			// the swing EDT. 
			SwingWorkerVariant worker = 
				new SwingWorkerVariant(this)
			{
				// This waits for any running selection worker before re-rendering, so two threads
				// do not render at once.
				protected void doNonUILogic() throws RuntimeException
				{
					// If selection worker is in work, do not interrupt it, as rendering is in 
					// progress in that worker thread for the page. Wait for it instead.
					if (selectionWorker != null && selectionWorker.getThread() != null)
					{
						Thread thread = selectionWorker.getThread();
						if (thread.isAlive())
						{
						    try // Wait
                            {
                                thread.join();
                            }
                            catch (InterruptedException e)
                            {
                            }
						}
					}
					
					deleteInProgress = false;

					// Render the canvas after page is deleted.
				    ProjectComponent pc = Builder.mainDialog.getCanvas().getCurrentRendering();
					Builder.mainDialog.getAlbumEditPanel().setStateForPage(pc);
					Builder.mainDialog.getCanvas().render(pc);
				}

				protected void doUIUpdateLogic() throws RuntimeException
				{
					// Nothing to do			
				} 
			};
			
		    worker.start();
		}

		return success;
	}

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	//PRIVATE METHODS

	/**
	 * Handle page selection of the table by rerendering the canvas 
	 * and and making update changes to the page forms. This method is called
	 * by listener when selections are happening on the JList.
	 * 
	 * @param e <code>ListSelectionEvent</code>.
	 */
	private void handleSelection(ListSelectionEvent e)
	{
	    // Handles a new selection: it replaces the selection worker, quick-saves if needed, then
	    // changes the page in the background or inline.
	    if (!listener.isDragActive())
	    {
	        listener.changingPage = true;
	        
	        // Interrupt previous BG selection worker
	        if (changePageInBackground && 
					selectionWorker != null && 
					selectionWorker.getThread() != null && 
					selectionWorker.getThread().isAlive())
	        {
	            // The previous worker is interrupted but not joined.
	            selectionWorker.interrupt();
	            // Do not wait for it to finish, but let it complete what may be an outstanding operation.
	        }
	        
	        selectionWorker = 
                new SwingWorkerVariant(this)
	            {
                    protected void doNonUILogic() throws RuntimeException
                    {
                        logger.debug("Change page worker running...");
                        PageTable.this.doChangePage(e);
                        logger.debug("Change page worker ending.");
                    }

                    protected void doUIUpdateLogic() throws RuntimeException
                    {
                    	MainDialog app = Builder.mainDialog;
                    	app.showWaitMessage(false, null, null);
                    	app.getWaitPane().setSize(0, 0);
    					PageTable.this.listener.changingPage = false;
                    }
            	};
            	
            MainDialog app = Builder.mainDialog;
	    	// The wait message is tied to the new worker's thread and shown before the worker
	    	// starts.
	    	app.showWaitMessage(true, Res.get("PageTbl_ChangePage"), selectionWorker.getThread());
	    	
	    	// Quick-save the project before the page changes.
	    	boolean doQuickSave = true;
	    	ProjectCanvas canvas = app.getCanvas();
	    	// In spread view, no quick-save is done when the selected page is already in the
	    	// rendered spread. Index 0 is not checked.
	    	if (canvas.getViewMode() == ProjectCanvas.ViewMode.SPREAD)
	    	{
		    	// Do not quick-save if the rendered spread already includes the newly 
		    	// selected page.
	    	    int idx = getSelectedIndex();
	    	    if (idx > 0)
	    	    {
    		    	Page selPage = (Page) parent.getSubComponents().get(ProjectUtils.pageIndexToSubComponentIndex(parent, idx));
    		    	ProjectComponent[] spread = canvas.getPageSpread();
    		    	if (spread[0] == selPage || spread[1] == selPage)
    		    		doQuickSave = false;
	    	    }
	    	}
	    	
	    	if (doQuickSave && app.getCommander().projectDirty)
	    	{
                canvas.setSelectedObject(null);

                logger.debug("Writing fastSave backup file");
                Project pjt = app.getCommander().project;
                String tmpPath = pjt.projUtils.getProjectTempFolder();
                File tmpFile = new File(tmpPath, app.getCommander().projectFile.getName());

                try
                {
                    // The project is saved to the temp folder under the project file's name, then
                    // the canvas is re-rendered so page instances are recreated after the save.
                    ProjectUtils.saveProjectToZipFile(pjt, tmpFile, false);

                	// Re-render so page instances are recreated after the save.
                    canvas.render(); 
                }
                catch (Exception ex)
                {
                    logger.error("Error during fast-save", ex);
                }
	    	}
	    	
	        // Set eventual lazy redrawing so property changes on this page are reflected.
	        if (parent.redraw)
	        {
	            parent.setAllSubComponentsToRedraw();
	            parent.redraw = false;
	        }

	        if (changePageInBackground)
    			selectionWorker.start();
	        else
	        {
	        	doChangePage(e);
	        }
	    }
	    else
	    {
	        // While a drag is active the page change is deferred. mouseReleased then raises the
	        // selection event once the drop has been made.
	        listener.doPageChange(true);
	    }
	}

	/**
	 * Change page should be done in background. If false, then change page
	 * operation happens on the UI EDT of swing.
	 * 
	 * @param pChangePageInBackground
	 */
	public void changePageInBackground(boolean pChangePageInBackground)
	{
		changePageInBackground = pChangePageInBackground;
	}

	/**
	 * Just what its name implies: changes the page in the canvas and makes
	 * the necessary UI updates. This method is called by handleSelection().
	 * 
	 * The wait state is cleared here only when the page change does not
	 * run in the background.
	 * 
	 * @param e <code>ListSelectionEvent</code>.
	 */
	private void doChangePage(ListSelectionEvent e)
	{
	    // Runs on the selection worker when changing pages in the background, otherwise on the
	    // EDT.
	    listener.changingPage = true;
	    
		// If not in spread view or the page is not currently on the spread, just set the page.
		// Otherwise, just skip changing the page as the page is already set.
		boolean changeCanvasPage = true;
		ProjectCanvas canvas = Builder.mainDialog.getCanvas();
		// During a delete the spread shortcut is skipped, so the canvas page is always reset.
		if (!deleteInProgress && canvas.getViewMode() == ProjectCanvas.ViewMode.SPREAD)
		{
		    int idx = getSelectedIndex();
		    if (idx > -1)
		    {
    			Page selPage = (Page) parent.getSubComponents().get(ProjectUtils.pageIndexToSubComponentIndex(parent, idx));
    			ProjectComponent[] spread = canvas.getPageSpread();
    			if (spread[0] == selPage || spread[1] == selPage)
    			{
    	    	    canvas.setPageOnly(selPage);
    				changeCanvasPage = false;

    				// Change is because page is from the existing spread.
    				if (LayersGallery.INSTANCE != null)
    				    LayersGallery.INSTANCE.showLayers();
    			}
		    }
		}
		
		if (changeCanvasPage)
		{
		    Builder.mainDialog.changeCanvasPage();

		    // Sync the page guide state.
		    canvas.updatePageGuides();
		}
		
        // Save the image of the page associated with the last list element to be deselected.
		int otherIndex;
		int current = getSelectedIndex();
		
		// The event's first and last indices span the old and new selection, and the one that is
		// not current was deselected. Example: moving from 3 to 5 refreshes the thumbnail at 3.
		if (current == e.getFirstIndex())
		    otherIndex = e.getLastIndex();
		else
		    otherIndex = e.getFirstIndex();

		if (otherIndex < listModel.size())
		    updatePageImage(otherIndex);	
		
		// Turn off the UI locking here when not running in the background
		if (!changePageInBackground)
        {
        	MainDialog app = Builder.mainDialog;
        	app.showWaitMessage(false, null, null);
        	app.getWaitPane().setSize(0, 0);
        
    		listener.changingPage = false;
        }
	}
	
    ///////////////////////////////////////////////////////////////////////////
    //PUBLIC METHODS
    ///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Select next page in the table (go up the table) and make necessary changes
	 * to the canvas. 
	 */
    public void selectNextPage(boolean forward)
    {
        // Ignored while a page change is running. Moving past either end selects nothing new, and
        // the null bounds skip the scroll.
        if (!listener.changingPage)
        {
            int index = getSelectedIndex();
            if (forward)
                index++;
            else
                index--;
            
            setSelectedIndex(index);
            if (getCellBounds(index, index) != null)
                scrollRectToVisible(getCellBounds(index, index));
        }
    }

	/**
	 * Put the pages in the correct order in the project.
	 * 
	 * Called by the Listener class to rearrange the columns within the JList.
	 * 
	 * @param pFromIndex <code>int</code>; 0-based index of page in page table.
	 * @param pToIndex <code>int</code>; The index of the position to move pFromIndex to.
	 */
	public void moveColumn(int pFromIndex, int pToIndex)
	{
		// The page-table index and the sub-component index can differ, so both are tracked
		// separately. newFrom and newTo address listModel, while pcFromIndex and pcToIndex address
		// parent's sub-components.
		int newFrom = pFromIndex;
		int newTo = pToIndex;

		// Page indexes need to be translated into the sub-component list, which may 
		// contain components that do not show up in the page table.
		int pcFromIndex = ProjectUtils.pageIndexToSubComponentIndex(parent, pFromIndex);
		int pcToIndex = ProjectUtils.pageIndexToSubComponentIndex(parent, pToIndex);

		if (pcFromIndex != pcToIndex) // Not a page change
		{
			// Cache page info to be re-added later into the tables.
			Object obj = listModel.getElementAt(newFrom);
			Page page = (Page) parent.getSubComponents().get(pcFromIndex);

			if (pcFromIndex > pcToIndex)
			{
				pcFromIndex++;
				newFrom++;
			}
			else
			{
				pcToIndex++;
				newTo++;
			}

			listModel.insertElementAt(obj, newTo);
			listModel.removeElementAt(newFrom);
			parent.insertSubComponent(page, pcToIndex);
			// Insert-then-remove keeps the model and the sub-component list in step. Moving right
			// inserts one slot past the target; moving left shifts the source one slot right.
			// Example: [A,B,C,D,E] from 1 to 3 inserts B at 4, then removes index 1, giving
			// [A,C,D,B,E].
			parent.removeSubComponent(pcFromIndex);

			renumberPages();
			
			// Move the frames within the desktop.
			Builder.mainDialog.getDesktopPane().reorderFrames(pFromIndex, pToIndex);
			
			// Do this to make sure that the right page is brought to front.
			removeListSelectionListener(listSelectionListener);
			// The listener is detached so the move does not trigger a page change.
			setSelectedIndex(pToIndex);
			addListSelectionListener(listSelectionListener);
			
			Builder.mainDialog.setProjectDirty();
		}
		
		// The canvas is re-rendered even when the indices map to the same sub-component.
		Builder.mainDialog.getCanvas().render(parent);

		if (logger.isDebugEnabled())
			logger.debug("Move page " + pFromIndex + " to " + pToIndex);
	}

	/**
	 * Allows a user to move a page to a specified/typed page place.
	 */
	public void movePageTo()
	{
		// Covers are excluded from the choices, so 10 cells with covers offer pages 1 to 8.
		int count = listModel.getSize();
		if (hasCoverPage)
			count = count - 2;

		// Set up maximum length values for text editor
		final int length = String.valueOf(count).length();

		// Now, create the JComboBox
		final JComboBox combo = new JComboBox();

		for (int i = 1; i <= count; i++)
		{
			combo.addItem(new Integer(i));
		}

		combo.setEditable(true);

		int source = actionColumn;

		// Cover cells cannot be moved, so the dialog is not shown for them.
		if (hasCoverPage && (source == 0 || source == listModel.getSize() - 1))
			return;
		else if (source < combo.getItemCount())
			combo.setSelectedIndex(hasCoverPage ? source - 1 : source);
		else 
			combo.setSelectedIndex(source - 1);

		combo.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() 
		{
					public void keyTyped(KeyEvent e)
					{
						char c = e.getKeyChar();

						// Allow only digits, backspace and delete up to the maximum length
						String curr = combo.getEditor().getItem().toString();

						// Under the digit count of the largest page number, only digits, backspace
						// and delete pass. Once the text reaches that length, every typed key is
						// consumed.
						if (curr.length() < length)
						{
							if (!Character.isDigit(c) && c != KeyEvent.VK_BACK_SPACE && c != KeyEvent.VK_DELETE)
							{
								Builder.mainDialog.getFrame().getToolkit().beep();

								e.consume();
							}
						}
						else
						{
							e.consume();
						}
					}
				});
		
		JLabel label = new JLabel (Res.get("MovePageMsg1"));
		Box labelBox = Box.createHorizontalBox();
		labelBox.add(label);
		labelBox.add(Box.createHorizontalGlue());
		
		Box jcbBox = Box.createHorizontalBox();
		jcbBox.add(new JLabel (Res.get("MovePageMsg2")));
		jcbBox.add(Box.createHorizontalStrut(4));
		jcbBox.add(combo);
		jcbBox.add(Box.createHorizontalGlue());
		
		Box box = Box.createVerticalBox();
		box.add(labelBox);
		box.add(Box.createVerticalStrut(3));
		box.add(jcbBox);
		
		int result = JOptionPane.showConfirmDialog(
                    Builder.mainDialog.getFrame(), 
                    box, 
                    Res.get("MovePageDlgTitle"), 
                    JOptionPane.OK_CANCEL_OPTION, 
                    JOptionPane.QUESTION_MESSAGE);

		if (result == JOptionPane.OK_OPTION)
		{
			Object selected = combo.getSelectedItem();
			int static_min = 1;
			// The 1-based choice is converted to a 0-based index, shifted past the front cover,
			// then capped at the last movable index. Example with covers and 10 cells: count is 8,
			// so typing 8 gives 7, then 8, which is the last interior cell.
			int target;
			try
			{
				target = Integer.parseInt(selected.toString());
			}
			catch (NumberFormatException ex)
			{
				return;
			}
			
			if (target > 0)
				target--;

			if (hasCoverPage)
				target++;

			target = Math.min(target, count - (hasCoverPage ? 0 : static_min));

			logger.debug("Moving: " + source + " to " + target);

			moveColumn(source, target);
		}
	}

	public void moveSelectedPages()
	{
		MainDialog app = Builder.mainDialog;
		SectionSelector selector = new SectionSelector(app.getFrame(), project);
		selector.setLocationRelativeTo(app.getFrame());
		selector.setVisible(true);
		ProjectComponent pc = selector.getSelectedComponent();
		
		if (selector.success && pc != parent)
		{
			int endIndex = pc.getSubComponents().size();
			int indexes[] = getSelectedIndices();
			int first = indexes[0];

			// Pages are taken from the highest index down so removal keeps lower indices valid.
			// Inserting each one at the same fixed endIndex keeps their original order in the
			// target. Locked pages stay put.
			for (int i = indexes.length - 1; i >= 0; i--)
			{
				int pcIndex = ProjectUtils.pageIndexToSubComponentIndex(parent, indexes[i]);
				Page page = (Page) parent.getSubComponents().get(pcIndex);
				
				// Locked pages are not moved.
				if (!page.isLocked())
				{
				    pc.insertSubComponent(page, endIndex);
				    parent.removeSubComponent(pcIndex);
				    page.setParent(pc);

				    // Remove frame
					DesktopPaneInterface desktop = app.getDesktopPane();
					JInternalFrame frame = desktop.getFrameByTitle(page.getName());
					if (frame != null)
						desktop.remove(frame);

					removeColumnAndData(indexes[i]);
					renumberPages();

					Builder.mainDialog.getDesktopPane().reorderFrames(indexes[i], listModel.getSize());
				}
			}
				
			// Redo the selection and make changes to the canvas.
			removeListSelectionListener(listSelectionListener);
			// Selects the page before the first moved one, never below index 0.
			if (first <= 0)
			    first = 1;

			setSelectedIndex(first - 1);
			addListSelectionListener(listSelectionListener);

			// Refresh selected frame unless the canvas is maximized.
			if (!app.isCanvasMaximized())
				app.selectFrameForSelectedPage();

			renumberPages();
			Builder.mainDialog.setProjectDirty();
			// Undo history is discarded because the edits refer to pages that have moved.
			app.getUndoManager().discardAllEdits();
			app.refreshUndoRedo();
			
			Builder.mainDialog.getCanvas().render(parent);			
		}

		selector.dispose();
	}

	///////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////
	//GETTERS & SETTERS
	public void setParentComponent(ProjectComponent parent)
	{
		// This recomputes the shared cover flags from the new parent's project. If the feature is
		// off, a BOOK with a 4725x2400 print size turns on both cover pages and two-page spread.
		this.parent = parent;
		if (parent != null)
		{
			project = ProjectUtils.getCurrentProject(parent);
			hasCoverPage = FeatureMap.getInstance().get("EnableCoverPageSupport");
			twoPageSpread = false;
			if (!hasCoverPage)
			{
				String typeName = project.getPropertyValue("projectType");
				if (typeName != null)
				{
					ProjectDefines.ProjectType type = ProjectDefines.ProjectType.valueOf(typeName);
					if (type == ProjectDefines.ProjectType.BOOK)
					{
						Dimension size = ProjectDefines.getMaxPrintSize();
						if (size.width == 4725 && size.height == 2400)
						{
							hasCoverPage = true;
							twoPageSpread = true;
						}
					} 
				}
			}
		}
	}
	
	public void savePageButtonImage()
	{
	    int col = getSelectedIndex();
		if (col >= 0)			    
		    updatePageImage(col);		
	}
	
    /**
     * Add the page into the JList to the end of the table. This method renumbers the pages once added
     * and makes the image update.
     * 
     * @param page the page to add.
     */
    public int addPageToTable(Page page)
    {
        // Returns the index the page was appended at.
        int n = listModel.getSize();
        listModel.addElement(page);

        renumberPages();

        page.redraw = true;
        if (page.isLocked())
        {
        	// Locked pages keep their stored image, because updatePageImage skips them.
        	setSlideImage(page, n);
        }
        else
        {
        	updatePageImage(n);
        }
        
        return n;
    }

    /**
     * Insert page into the JList table and make image update.
     * 
     * @param page the page to insert.
     * @param n int; index where the page should be inserted.
     */
    public void insertPageInTable(Page page, int n)
    {
        listModel.insertElementAt(page, n);
        renumberPages();
        
        page.redraw = true;
        if (page.isLocked())
        {
        	setSlideImage(page, n);
        }
        else
        {
        	updatePageImage(n);
        }
    }

    /**
     * Save a PNG image of the (page) canvas.
     * Set the selected table entry to point to the recently saved page image.
     * 
     * @param column The index column in the JList
     */
    void updatePageImage(int column)
    {
        Page page = null;
        // Model entries start as Page objects and are replaced by ImageIcon thumbnails once an
        // image exists.
        if (column < parent.getSubComponents().size())
        {
            int subComponentIndex = ProjectUtils.pageIndexToSubComponentIndex(parent, column);
            page = (Page) parent.getSubComponents().get(subComponentIndex);
        }
                
        BufferedImage pageImage = updatePageImage(page);		
        
        if (pageImage != null)
        {
        	if (logger.isDebugEnabled() && page != null)
        		logger.debug("Saved column: " + column + ", named: " + page.getName());
	        
        	ImageIcon icon = new ImageIcon(pageImage.getScaledInstance(PageThumbWidth, PageThumbHeight, Image.SCALE_FAST));
            listModel.set(column, icon);
        }
    }
    
    
    private BufferedImage updatePageImage(Page page)
    {
        BufferedImage pageImage = null;
        // Only pages flagged for redraw and not locked are re-imaged; otherwise this returns null.
        // Each call writes a newly named file and records its name on the page.
        if (page != null && page.redraw && !page.isLocked())
        {
        	// Save the updated image of the page to a png file
        	String objFolder = project.projUtils.getProjectObjectFolder();
            File file = new File(FileUtils.generateFilename(objFolder, "b.png"));
            page.setPropertyValue("pageimage", file.getName());

            // Draw template boxes in the preview only when the feature allows it
			// and the project is not an .st1 file.
			boolean drawAsFinal = !FeatureMap.getInstance().get("DrawPreviewTemplateBoxes") && 
				!project.getProjectFileName().endsWith(".st1");

            // Save a snapshot of the canvas and page to a preview image,
            // but before that text objects being edited must leave edit mode.
			ProjectCanvas canvas = Builder.mainDialog.getCanvas();
			List<PageObject> list = canvas.getSelectedObjects();
			if (list != null)
			{
    			// Text objects still being edited leave edit mode first so the snapshot shows
    			// their committed text. The selection is restored afterwards.
    			for (PageObject obj : list)
    			{
					if (obj instanceof TextObject && ((TextObject)obj).isEditing())
						((TextObject)obj).editOnCanvas(false);
    			}
			}

            pageImage = page.savePageImage(file.getAbsolutePath(), drawAsFinal);

            // If the page is currently rendered on the canvas, then trigger a redraw.
            if (page == canvas.getCurrentRendering())
            {
        		canvas.render(page);
            }

            // Re-select the selection states on each object in this page.
			if (list != null)
			{
    			for (PageObject obj : list)
    			{
					obj.setSelected(true);
    			}
			}
			
			page.redraw = false;

        }
        
        return pageImage;
    }

	/**
	 * Sets the page thumbnail from the page's stored image file.
	 * 
	 * @param page ProjectElement / Page
	 * @param column Absolute column number, not index translated.
	 */
	public void setSlideImage(Page page, int column)
	{
	    // Leaves the cell unchanged when the page has no stored image name or the file does not
	    // exist.
	    String fileName = page.getPropertyValue("pageimage");
	    if (fileName == null)
	        return;
	    
	    String path = project.projUtils.getProjectObjectFolder();
		File iFile = new File(path, fileName);
		Image pageImage = null;
		if (iFile.exists())
			pageImage = Toolkit.getDefaultToolkit().createImage(iFile.getAbsolutePath());
		
		if (pageImage != null)
		{
			Image image = pageImage.getScaledInstance(PageThumbWidth, PageThumbHeight, Image.SCALE_FAST);
    		ImageIcon icon = new ImageIcon(image);
        	listModel.set(column, icon);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	//MISCELLANEOUS METHODS
	///////////////////////////////////////////////////////////////////////////
	
	
	/**
		This retrieves all the thumbnails for each page with a progress meter.
	*/
	public void repaintAllSlides()
	{
		UpdateSlidesWaitDlg statusDlg = new UpdateSlidesWaitDlg(Builder.mainDialog.getFrame());
		statusDlg.centerScreen();
	    statusDlg.dispose();
	}
	
	
	/**
		This rebuilds the page list and thumbnails with a progress meter.
	*/
	public void buildSlideshow()
	{
		UpdateSlidesWaitDlg statusDlg = new UpdateSlidesWaitDlg(Builder.mainDialog.getFrame(), true);
		statusDlg.centerScreen();
	    statusDlg.dispose();
	}

	
	/**
	 * Redraws all the page images that have have the page's redraw set to true
	 * with a progress meter.
	 * 
	 * @param pc ProjectComponent
	 */
	public void redrawAllChangedPageImages(ProjectComponent pc)
	{
		redrawAllChangedSlidesWaitDlg statusDlg = new redrawAllChangedSlidesWaitDlg(Builder.mainDialog.getFrame(), pc);
		statusDlg.centerScreen();
	    statusDlg.dispose();
	}

	/**
	 * <code>PageTable</code> does not want focus.
	 * 
	 * @return <code>false</code>.
	 */
	public boolean isFocusable()
	{
		// Together with setFocusable(false) in the constructor, the list never takes focus.
		return false;
	}

	public ProjectComponent getParentComponent()
	{
		return parent;
	}

	/**
	 * Specialized Progress Meter class for rebuilding all pages in the project.
	 * The progress meter dialog is modal, so no other action is allowed when this
	 * dialog is active.
	 */
	class UpdateSlidesWaitDlg extends JDialog
	{
		JProgressBar progressBar = new JProgressBar();
		private SwingWorker worker;
		private boolean doBuild = false;
		
		////////////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////
		//Constructor
		private UpdateSlidesWaitDlg(Frame frame)
		{
			super(frame);

			try
			{
				jbInit();
				pack();
			}
			catch (Exception e)
			{
				ErrorHandler.handleError(e.toString());
			}
		}

		private UpdateSlidesWaitDlg(Frame frame, boolean build)
		{
			this(frame);

			doBuild = build;
		}

		//////////////////////////////////////////////////////////////////////////
		//PRIVATE METHODS
		private void centerScreen()
		{
		    // The worker starts before setVisible because a modal dialog blocks in setVisible
		    // until finished() hides it. The caller then disposes it.
		    setLocationRelativeTo(Builder.mainDialog.getCanvas());
			startAction();
			super.setVisible(true);
		}

		private void jbInit() throws Exception
		{
			setTitle(Res.get("PageTbl_Rebuilding"));
			setModal(true);
			setResizable(false);
			// The dialog cannot be closed by the user; only the worker's finished() hides it.
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE); 

			Dimension dim = new Dimension(300, 20);
			progressBar.setPreferredSize(dim);
			progressBar.setMinimumSize(dim);
			progressBar.setMaximumSize(dim);
			progressBar.setStringPainted(true);

			JPanel panel = new JPanel();
			panel.setBorder(new EmptyBorder(5, 5, 5, 5));
			panel.add(progressBar);
			getContentPane().add(panel);
		}

		private void startAction()
		{
			worker = new SwingWorker()
			{
				public Object construct()
				{
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					return doWork();
				}

				public void finished()
				{
					setCursor(Cursor.getDefaultCursor());
					worker = null;
					setVisible(false);
				}
			};

			worker.start();
		}

		private Object doWork()
		{
			try
			{
		    	if (doBuild)
				{
					rebuildSlideshow();
				}			    		    
		    	else
				{
					redoAllSlides();
				}	
			}
			catch (OutOfMemoryError e)
			{
				setVisible(false);
				ErrorHandler.handleError(e, "Out of memory error!");
			}
			catch (Throwable e)
			{
				setVisible(false);
				ErrorHandler.handleError(e);
			}

			Builder.mainDialog.getCommander().updateMusicPanel();
			
			return null;
		}

		/**
		 * Redraws the images of all unlocked pages.
		 */
		private void redoAllSlides()
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			int count = listModel.size();
			progressBar.setMaximum(count);
			
			for (int i=0; i < count; i++)
			{
				ProjectComponent page = parent.getSubComponents().get(ProjectUtils.pageIndexToSubComponentIndex(parent, i));
				if (!page.isLocked() && page instanceof Page)
				{
		            page.setPageObjectsInitializedFlag(false);
		            ((Page)page).redraw = true;
					updatePageImage(i);
				}
				// Progress advances for every index, locked or not. updateStatus posts to the EDT
				// because this runs on the worker thread.
				updateStatus(i+1);
			}
			
			setCursor(Cursor.getDefaultCursor());
		}

		/**
		 Rebuilds the page list from the parent's pages, using stored page
		 images where available and drawing the rest.
		*/
		public void rebuildSlideshow()
		{
			// The model is cleared and the selection listener detached so that rebuilding and
			// selecting index 0 do not trigger page changes.
			listModel.removeAllElements();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// Check all pages to ensure they are properly configured. First look for the images.
			// If they are available, then create ImageIcons and add to the JList.
			// Otherwise, the image must be created.
			List<ProjectComponent> list = parent.getSubComponents();
			progressBar.setMaximum(list.size());
			Iterator<ProjectComponent> i = list.iterator();
			int n = 0;
			String path = project.projUtils.getProjectObjectFolder();
			Image pageImage = null;

			listModel.ensureCapacity(list.size());
			removeListSelectionListener(listSelectionListener);
			
			while (i.hasNext())
            {
				Object obj = i.next();
				
				if (obj instanceof Page)
				{
					Page page = (Page) obj;
					
					listModel.addElement(page);

					// If no image has been set for the page, generate a new file
					// name for the image to be stored to within the project.
					String fileName = page.getPropertyValue("pageimage");
					if (fileName == null)
					{
					    // A page with no image name gets a new one here. No such file exists yet,
					    // so the page is drawn below.
					    fileName = FileUtils.generateFilename(path, "b.jpg");
                        fileName = FileUtils.getFileNameFromPath(fileName);
                        page.setPropertyValue("pageimage", fileName);
					}
					
					// If a preview full size image exists for the page, scale it down to thumbnail and use it.
					// otherwise, have the page saved build it
					File iFile = new File(path, fileName);
					if (iFile.exists())
						pageImage = Toolkit.getDefaultToolkit().createImage(iFile.getAbsolutePath());

					if (pageImage == null)
					{
					    page.redraw = true;
					    updatePageImage(n);
					}
					else
					{
						Image image = pageImage.getScaledInstance(PageThumbWidth, PageThumbHeight, Image.SCALE_FAST);						
						ImageIcon icon = new ImageIcon(image);
						listModel.set(n, icon);
						// pageImage is reset after each use so the next page without a file gets
						// drawn instead of reusing this image.
						pageImage = null;
					}
					
					n = n + 1;					
					updateStatus(n);
				}
            }

			setSelectedIndex(0);
			addListSelectionListener(listSelectionListener);

			Builder.mainDialog.getCanvas().render(parent);

			setCursor(Cursor.getDefaultCursor());
		}

		private void updateStatus(final int i)
		{
			Runnable doSetProgressBarValue = new Runnable()
			{
				public void run()
				{
					progressBar.setValue(i);
				}
			};

			SwingUtilities.invokeLater(doSetProgressBarValue);
		}
	}

	/**
	 * Specialized Progress Meter class for updating changed images in page slides.
	 * The progress meter dialog is modal, so no other action is allowed when this
	 * dialog is active.
	 */
	private class redrawAllChangedSlidesWaitDlg extends JDialog
	{
		private JProgressBar progressBar = new JProgressBar();
		private SwingWorker worker;
		private ProjectComponent projectComponent;
		private int progressCount;
		
		////////////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////
		//Constructor
		private redrawAllChangedSlidesWaitDlg(Frame frame, ProjectComponent pc)
		{
			super(frame);
			projectComponent = pc;
			
			try
			{
				jbInit();
				pack();
			}
			catch (Exception e)
			{
				ErrorHandler.handleError(e.toString());
			}

			
		}

		//////////////////////////////////////////////////////////////////////////
		//PRIVATE METHODS
		private void centerScreen()
		{
		    setLocationRelativeTo(Builder.mainDialog.getCanvas());
			startAction();
			setVisible(true);
		}

		private void jbInit() throws Exception
		{
			setTitle("Rebuilding modified page previews");
			setModal(true);
			setResizable(false);
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE); 

			Dimension dim = new Dimension(300, 20);
			progressBar.setPreferredSize(dim);
			progressBar.setMinimumSize(dim);
			progressBar.setMaximumSize(dim);
			progressBar.setStringPainted(true);

			JPanel panel = new JPanel();
			panel.setBorder(new EmptyBorder(5, 5, 5, 5));
			panel.add(progressBar);
			getContentPane().add(panel);
		}

		private void startAction()
		{
			worker = new SwingWorker()
			{
				public Object construct()
				{
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					return doWork();
				}

				public void finished()
				{
					setCursor(Cursor.getDefaultCursor());
					worker = null;
					setVisible(false);
				}
			};

			worker.start();
		}

		private Object doWork()
		{
			try
			{
			    rebuildAllPageImages(projectComponent);
			}
			catch (OutOfMemoryError e)
			{
				setVisible(false);
				ErrorHandler.handleError(e, "Out of memory error!");
			}
			catch (Throwable e)
			{
				setVisible(false);
				ErrorHandler.handleError(e);
			}

			Builder.mainDialog.getCommander().updateMusicPanel();
			
			return null;
		}

		/**
		 * Redraws the changed page images of the given section.
		 * @param section the section whose pages are redrawn
		 */
		private void rebuildAllPageImages(ProjectComponent section)
		{
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
			}
			
			// The static counter is reset before counting because countActivePagesInProject
			// accumulates into it.
			ProjectUtils.activePagesInProject = 0;
			ProjectUtils.countActivePagesInProject(section);
			int max = ProjectUtils.activePagesInProject;

			if (max > 0)
			{
				progressBar.setMaximum(max);
				progressCount = 0;
				logger.debug(max + " pages in the project");

				rebuildPageImages(section);			
			}
		}

		private void rebuildPageImages(ProjectComponent section)
		{
	    	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			Iterator<ProjectComponent> i = section.getSubComponents().iterator();

			while (i.hasNext())
			{
				ProjectComponent pc = i.next();
				if (pc instanceof Page)
				{
					logger.debug("Updating page image: " + pc.getName());
					
					// Save the updated image of the page to a png file and get the physical
					// column number for that file in the JList and then save a reference to
					// the image icon in that JList model.
					BufferedImage pageImage = updatePageImage((Page)pc);		
					
					// Pages outside this table's parent get -1 here; only their image file is
					// refreshed.
					int column = pageColumnOf(pc);
					if (pageImage != null && column >= 0)
					{
						logger.debug("Saved column: " + column + ", named: " + pc.getName());
						
						ImageIcon icon = new ImageIcon(pageImage.getScaledInstance(PageThumbWidth, PageThumbHeight, Image.SCALE_FAST));
				        listModel.set(column, icon);
					}
				}
				else
				{
					// Nested sections are walked recursively, and each sub-component visited
					// advances the progress bar once.
					rebuildPageImages(pc);
				}
				updateStatus(++progressCount);
			}			

			setCursor(Cursor.getDefaultCursor());
		}

		private void updateStatus(final int i)
		{
			Runnable doSetProgressBarValue = new Runnable()
			{
				public void run()
				{
					progressBar.setValue(i);
				}
			};

			SwingUtilities.invokeLater(doSetProgressBarValue);
		}
	}	

	private int pageColumnOf(ProjectComponent pc)
	{
		int column = 0;
		for (ProjectComponent sub : parent.getSubComponents())
		{
			if (sub == pc)
				return column;
			if (sub instanceof Page)
				column++;
		}
		return -1;
	}

	public JList getJList()
	{
	    return this;
	}

	public ListSelectionListener getListSelectionListener()
	{
	    return listSelectionListener;
	}

	public void removeColumnAndData(int vColIndex)
	{
		listModel.remove(vColIndex);
		Builder.mainDialog.getCommander().updateMusicPanel();
	}

	/**
	 * Deletes a page from the table and updates pointers to page elements so that
	 * garbage collecting can reclaim memory. 
	 * 
	 * @param column absolute index of column to delete 
	 */
	private boolean deletePageFromTimeLine(int column)
	{
	    // doChangePage reads this flag to skip the spread shortcut. The cover exit resets it here;
	    // otherwise the delete worker resets it once the selection worker has finished.
	    deleteInProgress = true;
	    
	    boolean didDelete = false;

		// Ensure that the cover column is not deleted.
	    if (hasCoverPage && (column == 0 || column == listModel.getSize() - 1))
	    {
            JOptionPane.showMessageDialog(
                    Builder.mainDialog.getFrame(),
                    Res.get("MsgDeleteCover"));
            deleteInProgress = false;
            return didDelete;
	    }
		
	    // With cover pages, more than 3 cells must exist so at least one interior page remains
	    // after the delete. Otherwise more than one page must exist.
	    int minimumAllowed = 1;
	    if (hasCoverPage)
	        minimumAllowed = 3;
			
        // Watch off-by-one, but sensitive to hasCoverPage.				    
		if (column >= 0 && listModel.size() > minimumAllowed)
		{
			// Check if the current rendering is the page in question before clearing
			// the contents of the page.
		    ProjectCanvas canvas = Builder.mainDialog.getCanvas();
			Page page = canvas.getSlideShowPage(column);
			if (page != null)
			{
				// This is checked before the removal, which changes what the canvas reports.
				boolean deletingCurrentPage = canvas.getCurrentRendering().equals(page);

				MainDialog app = Builder.mainDialog;
				
				// Remove frame
				DesktopPaneInterface desktop = app.getDesktopPane();
				JInternalFrame frame = desktop.getFrameByTitle(page.getName());
				if (frame != null)
					desktop.remove(frame);

				int idx = ProjectUtils.pageIndexToSubComponentIndex(parent, column); 
				parent.removeSubComponent(idx);

				removeListSelectionListener(listSelectionListener);
				removeColumnAndData(column);
				addListSelectionListener(listSelectionListener);

				renumberPages();
				didDelete = true;

				// Redo the selection and make changes to the canvas.
				if (deletingCurrentPage)
				{
				    // Selection moves to the previous column, never below 0.
				    if (column < 1)
				        column = 1;
				    
					setSelectedIndex(column - 1);
					
					// Refresh selected frame unless the canvas is maximized.
					if (!app.isCanvasMaximized())
						app.selectFrameForSelectedPage();
				}
				else if (!app.isCanvasMaximized())
				{
					JInternalFrame selectedFrame = desktop.getSelectedFrame();
					if (selectedFrame != null)
					{
						ProjectCanvas frameCanvas = (ProjectCanvas) 
							((JScrollPane) selectedFrame.getContentPane().getComponent(0)).getViewport().getView();
						app.activateCanvas(frameCanvas);
					}
				}
				
				// Clear page state
				app.getUndoManager().discardAllEdits();
				app.refreshUndoRedo();
				
				// Notify that project needs saving
				Builder.mainDialog.setProjectDirty();
			}
		}
		else
		{
            JOptionPane.showMessageDialog(
                    Builder.mainDialog.getFrame(), 
                    Res.get("MsgDelLastSlide"));
		}			
		
		return didDelete;
	}

	/**
	 * Add a brand-spankin' new page right after the specified column.
	 * 
	 * @param column
	 */
	public void addNewPageAfter(int column)
	{
	    addNewPageBefore(column + 1);
	}
	
	/**
	 * Add a brand-spankin' new page right before the specified column.
	 * 
	 * @param column
	 */
	public void addNewPageBefore(int column)
	{
		Builder.mainDialog.setProjectDirty();

		Page page = null;
		
		// Determine that we want template dialog or not
		boolean doQMTemplate = project.getPropertyValue("originalTheme") != null;
		TemplateSelector dlg = new TemplateSelector(Builder.mainDialog.getFrame(), !doQMTemplate);
		int index = getSelectedIndex();
		// The suggested name is one past the selected index. Example: selected index 3 gives "Page
		// 4".
		String newName = Utility.buildString(Res.get("PageTbl_PageName"), "" + ++index);		
		dlg.pageNameField.setText(newName);
		dlg.setLocationRelativeTo(Builder.mainDialog.getFrame());
		dlg.setVisible(true);
		
    	// Insert the number of pages chosen by the user
		if (dlg.success)
		{
			int quantity = dlg.getQuantity();
			// Every copy is inserted at the same column, so later copies land before earlier ones.
			// renumberPages then renames them by position.
			for (int loop=0; loop<quantity; loop++)
			{
				page = dlg.getSelectedTemplateAsPage();
				page.setName(dlg.pageNameField.getText());
				
				// Copy the project background onto the new page.
				BackgroundObject bkgObj = project.getBackgroundObject();
				if (bkgObj != null)
				{
				    BackgroundObject newBkgObj = new BackgroundObject(page);
				    bkgObj.copyPropertiesTo(newBkgObj);
				    page.addPageObject(newBkgObj);
				}
				
				page.redraw = true;
				parent.insertSubComponent(page, column);
				page.setParent(parent);
				page.setEnabled(true);
				
                // Give the page a unique id and register it.
                String id = project.generateUniquePageId();
                page.setPropertyValue("id", id);
                project.addToPageIdTable(id);
				
				removeListSelectionListener(listSelectionListener);

				listModel.insertElementAt(page, column);
				renumberPages();
				
				// Load the image
				updatePageImage(column);			
			}
			setSelectedIndex(column);
			addListSelectionListener(listSelectionListener);

			// Make sure the new page is in view
		    Rectangle pRect = getCellBounds(column, column);
			scrollRectToVisible(pRect);
				
			MainDialog mainDlg = Builder.mainDialog; 

			// Create a new page frame to edit the page.
			if (!mainDlg.isCanvasMaximized())
			{
			    JInternalFrame frame = mainDlg.addFramePage(page);
				mainDlg.activateCanvas(mainDlg.getDesktopPane().getFrameCanvas(frame));
			}			
			
			mainDlg.getUndoManager().discardAllEdits();
			mainDlg.refreshUndoRedo();

			Builder.mainDialog.getCanvas().render(parent);
		}
		
		dlg.dispose();
	}
	
    ///////////////////////////////////////////////////////////////////////////
    //MISCELLANEOUS METHODS
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * Renumbers all the pages in a project with an updated order.
     */
	public void renumberPages()
    {
        Iterator i = parent.getSubComponents().iterator();
        int index = 0;
		
        while (i.hasNext())
        {
            ProjectComponent subComp = (ProjectComponent) i.next();
            
            if (subComp instanceof Page)
            {
				// The frame is found by the page's old name, so the lookup must come before the
				// rename.
				JInternalFrame frame = Builder.mainDialog.getDesktopPane().getFrameByTitle(subComp.getName());				

				if (hasCoverPage && index == 0)
				{
		            String title = Res.get("PageTbl_CoverTitle");
					if (frame != null)
						frame.setTitle(title);
					subComp.setName(title);
				}
				else if (hasCoverPage && index == listModel.getSize() - 1)
				{
		            String title = Res.get("PageTbl_CoverBack");
					if (frame != null)
						frame.setTitle(title);
					subComp.setName(title);
				}
				else
				{
				    // Without a front cover the first page is numbered 1, not 0. With a cover,
				    // index 1 is the first interior page, so it is also "Page 1".
				    if (index == 0)
				        index = 1;
					String title = Utility.buildString(
							Res.get("PageTbl_PageName"), 
							"" + index);
					if (frame != null)
						frame.setTitle(title);
					subComp.setName(title);
				}
				index++;
            }
        }
        
        Builder.mainDialog.getCommander().updateMusicPanel(); 
    }

	public String getDefaultPageName(ProjectComponent pc)
    {
		// When a new page is inserted, generate a default name 
		// Like: Page XX where 'XX' is calculated by examining all pages in the
		// parent and finding the maximum count 
		Iterator i = pc.getSubComponents().iterator();
		int index = 0;
		while (i.hasNext())
        {
            ProjectComponent subComp = (ProjectComponent) i.next();
            if (subComp instanceof Page)
            {
				String name = subComp.getName();
				// The number after the last space is taken, and names without a numeric tail are
				// ignored. Example: "Page 7", "Page 12" and "Front Cover" give "Page 13".
				int idx = name.lastIndexOf(' ');
				if (idx > 0)
				{
				    try
				    {
    					index = Math.max(Integer.valueOf(name.substring(idx + 1)).intValue(), index);
    				}
				    catch (NumberFormatException e)
			        {
			        }
				}
			}
		}

		return Utility.buildString(Res.get("PageTbl_PageName"), "" + ++index);
	}

}
