/*
 * Renders project pages into an offscreen ARGB image and paints that image, scaled and centred,
 * inside a Swing panel, together with selection outlines, handles, guides and watermarks. A call
 * to render(pc) sets the current page and the root, setPageSpread chooses the one or two pages to
 * show, and render() repaints the offscreen image through renderPage and its helpers.
 * paintComponent then copies the image to the screen and stores offsetx and offsety, which the
 * coordinate helpers (scaleMousePt, scaleCanvasPt, deScaleScreenRect) and getPageUnderMouse rely
 * on. Edits reported by selection handles arrive through update() as move, resize, rotate or fill
 * actions and are recorded as undo edits. Drag-and-drop filling of image placeholders and print
 * rendering (renderPageForPrint) share the same page, root and scale state.
 */
package com.gallarel.renderer;

import com.gallarel.dlog.ProgressDialogInterface;
import com.gallarel.dlog.TemplateImageDialog;
import com.gallarel.framework.Builder;
import com.gallarel.framework.PageTable;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.LayersGallery;
import com.gallarel.framework.ui.PointModel;
import com.gallarel.framework.ui.Ruler;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.Category;
import com.gallarel.model.GroupObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.LineObject;
import com.gallarel.model.LinkObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.ShapeObject;
import com.gallarel.model.SpannerObject;
import com.gallarel.model.TextObject;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.HiresPreviewAction;
import com.gallarel.ui.actions.SetObjectToSpan;
import com.gallarel.ui.undo.Undo_AddEdit;
import com.gallarel.ui.undo.Undo_ModifyEdit;
import com.gallarel.ui.undo.Undo_MoveEdit;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.ui.undo.Undo_RemoveEdit;
import com.gallarel.ui.undo.Undo_Rotation;
import com.gallarel.util.ChangeObjectData;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ImageTransferHandler;
import com.gallarel.util.MsgDlgWithCheckBox;
import com.gallarel.util.Prefs;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.apache.log4j.Logger;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.border.DropShadowBorder;

/**
 * Observer lets selection handles report edits through update(); DropTargetListener handles image
 * drops; clone() is Object's shallow copy, so a clone shares the offscreen image, graphics, scale
 * point and pageSpread array with the original.
 */
public class ProjectCanvas extends JPanel implements Observer, Cloneable, DropTargetListener {

    /**
     * The component being edited and drawn. It can be a Page or a higher-level component such as a
     * section or the Project. cleanUp() sets it to null, and most methods do nothing while it is
     * null.
     */
    private ProjectComponent page;					// current page
	/**
	 * Top of the current component's parent chain. Several methods cast it to Project, so it must
	 * be a Project whenever they run.
	 */
	private ProjectComponent root;					// the root component
    /**
     * Backing image for all drawing. It is CanvasWidth by CanvasHeight multiplied by scaleForDraw,
     * with the width doubled in SPREAD view. resetOffScreenImage reallocates it only when that
     * size changes.
     */
    private BufferedImage offScreenImage;
    /**
     * Slot 0 is the left page and slot 1 the right page. In SINGLE view only slot 0 is filled. In
     * SPREAD view either slot can be null, and render() then draws a placeholder page there.
     */
    private final ProjectComponent[] pageSpread = new ProjectComponent[2]; // the pages to draw (one page or two)
    
    @InjectedResource(key = "TreeDialog.noProjectBackground") protected Color defaultCanvasColor = Color.WHITE;
	@InjectedResource(key = "TreeDialog.dragOverSelection")	public Color defaultDragOverColor = Color.YELLOW;
    
    /**
     * Graphics of offScreenImage. clean() disposes it and sets it to null, after which render()
     * returns without drawing until resetOffScreenImage creates a new one.
     */
    private Graphics2D offScreenG;
    /**
     * Zoom from canvas units to screen pixels. getScale returns this same object and setScale
     * changes it in place, so any holder of the returned point sees later zoom changes.
     */
    private Point2D.Double scale = new Point2D.Double(1,1);
    /**
     * Multiplier between canvas units and offscreen pixels, either 1 or 2. paintComponent divides
     * by it so that a doubled image still appears at the requested zoom.
     */
    private int scaleForDraw = 1;	// used to 2x scale the actual rendering
    private boolean canDrawRubberBand = false;
    
    /**
     * When any of these three flags is set, editing aids (checkerboard, grid, locked watermark,
     * trim shading) are skipped, and page objects are drawn with drawAsFinal set.
     */
    public boolean drawForPreview = false;
    public boolean drawForRuntime = false;
    public boolean drawForCompile = false;
    
    public boolean showLinks = false;
    
    /**
     * Static settings shared by every canvas instance. gridSize is the spacing in canvas units of
     * the grid lines drawn by renderPage.
     */
    public static int gridSize = 18;
    public static boolean showGrid = false;
    public static boolean snapToGrid = false;
    public static boolean showPosition = true;
    public static boolean showTrimmed = false;
    
    /**
     * Chooses which trim or safe-area shape getTrimSize and drawTrimSafeArea compute. cropNone
     * turns both off.
     */
    public enum TrimArea {
    	cropNone, trimLarge, trimSmall,
    	crop8x10, crop5x7, crop4x6, cropA4, tvSafe, crop1x2,
    	cropBySize, cropBook, cropCard, 
    	cropCover, trimCards, cropCD, cropCalendar, trifold,
    	swatchbook, cropEasel, cropTag, boardbook, cropSB
    }
    private TrimArea cropAreaOption = TrimArea.cropNone;
    
    public int printingPage = -1;
    
    public enum ScaleMode {FIXED, VARIABLE};
    private ScaleMode scaleMode = ScaleMode.FIXED;
    
    public enum ViewMode {SINGLE, SPREAD};
    private ViewMode viewMode = ViewMode.SINGLE;
    
    static Logger logger = Logger.getLogger(ProjectCanvas.class);
    
    /**
     * Lower bound for the panel size. setScaleMode also uses it as a temporary preferred size.
     */
    private static final Dimension canvasMin = new Dimension(200,200);
	/** this is how big the canvas shadow is, needs to account for blur as well */ 
    public static int SHADOW_BORDER_SIZE = 8;
    private DropShadowBorder border;
    
    /**
     * Screen offset of the centred image inside the panel, computed in paintComponent. Until the
     * first paint both are 0, so the coordinate conversions give unshifted results.
     */
    private int offsetx = 0;
    private int offsety = 0;

    /**
     * Receives raw panel mouse coordinates from CanvasMouseMotionHandler so the position can be
     * shown elsewhere.
     */
    public PointModel pm = new PointModel();
    private boolean objectDragging = false;
    
    /**
     * Last canvas point seen in dragOver. A repeated point returns early, so the page is not
     * re-rendered while the pointer rests.
     */
    private Point dragPoint;
    
    /**
     * Field initializers run before this body, so the transfer handler passed to
     * setTransferHandler is already built. Resource injection failures are ignored, which leaves
     * the default colours in place.
     */
    public ProjectCanvas() {
        try {
        	ResourceInjector.get().inject(true, this);
        } catch (Exception e) { }
    	
    	resetCanvas();
    	
        addMouseMotionListener(new CanvasMouseMotionHandler());
        setDropTarget(new DropTarget(this,this));
    	setTransferHandler(handler);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
    	return super.clone();
    }
	
	/**
	 * Sets up the drawing state again from scratch. Existing graphics are disposed through
	 * clean(), which also cleans the root's objects. The image is then reallocated, the zoom
	 * returns to 1, and jbInit recreates the border and the size limits from that zoom.
	 */
	public void resetCanvas() {
		setOpaque(false);
		// clean() dereferences offScreenG, so it is called only when the graphics already exist.
		if (offScreenG != null) {
			clean();
		}
		resetOffScreenImage();
		border = null;
		scale = new Point2D.Double(1,1);

	    try {
	        jbInit();
	    } catch (Throwable e) {
	        ErrorHandler.handleError(e);
        }

	}
	/**
	 * Example: with the inflate preference present on a project that is not a large type,
	 * scaleForDraw becomes 2, and a 800x600 canvas in SPREAD view gets a 3200x1200 image. Without
	 * the preference, scaleForDraw keeps whatever value it already had.
	 */
	private void resetOffScreenImage() {
		if (Prefs.getInstance().getProperty("inflateCanvas") != null) {
			scaleForDraw = ProjectDefines.isLargeProjectType() ? 1 : 2;
		}
		
        int w = viewMode == ViewMode.SPREAD ? (ProjectDefines.CanvasWidth * 2 * scaleForDraw) : ProjectDefines.CanvasWidth*scaleForDraw;
        int h = ProjectDefines.CanvasHeight*scaleForDraw;
		if (offScreenImage == null || offScreenImage.getWidth() != w || offScreenImage.getHeight()!= h) {
			logger.debug("New offScreenImage at: " + w + "x" + h + ", " + scaleForDraw);
			offScreenImage = null;
	        offScreenImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		}
		// The old graphics are disposed before a new one is created, because the image may have
		// been replaced and each createGraphics call holds its own resources.
		if (offScreenG != null) {
			offScreenG.dispose();
		}
		offScreenG = offScreenImage.createGraphics();
        // The new graphics start filled with white, so a freshly sized image never shows
        // uninitialised transparent pixels before the first render.
        offScreenG.setColor(Color.white);
        offScreenG.fillRect(0,0,offScreenImage.getWidth(), offScreenImage.getHeight());
	}
	
	/**
	 * Climbs from the given component to the top of its parent chain. A null argument leaves root
	 * null.
	 */
	public void setRoot(ProjectComponent pc) {
		root = pc;
		while (root != null && root.getParent() != null) {
			root = root.getParent();
		}
	}
	
	/**
	 * A Category is replaced by the page chosen in the page table. That lookup may return the
	 * section itself or null.
	 */
	public void render(ProjectComponent pc) {
		if (pc instanceof Category) {
			pc = getSlideShowPage((Category)pc);
		}
		
		// Switching to a different component first deselects and cleans the old page's objects.
		// cleanUp also clears page, which is assigned again on the next line.
		if (page != null && page != pc) {
			cleanUp();
		}
		page = pc;
		// Root is set only once. Later calls keep the first project's root until something else
		// changes it.
		if (root == null) {
			setRoot(pc);
		}
		setPageSpread();
		render();
	}
		
	/**
	 * Redraws the whole offscreen image: clears it to white, renders each filled spread slot,
	 * draws placeholders for empty slots in SPREAD view, restores the transform and clip, repaints
	 * the panel and refreshes the layers gallery.
	 */
	public void render() {
		if (offScreenG == null) {
			return;
		}
		offScreenG.setBackground(java.awt.Color.white);
		offScreenG.clearRect(0, 0, offScreenImage.getWidth(), offScreenImage.getHeight());
		// The transform and clip are saved because the right-hand slot translates the graphics by
		// half the image width, and the next render must start from the unshifted state.
		AffineTransform origTx = offScreenG.getTransform();
		Shape clip = offScreenG.getClip();
		
		// render each page of the spread
		for (int i=0; i<2; i++) {
			ProjectComponent nextPage = pageSpread[i];
			if (nextPage != null) {
				if (viewMode == ViewMode.SPREAD) {
					if (i == 0) {
						// In SPREAD view each page is clipped to its half of the image, so objects
						// that hang over the page edge do not paint onto the facing page.
						offScreenG.setClip(0, 0, offScreenImage.getWidth()/2, offScreenImage.getHeight());
					} else {
						int xShift = offScreenImage.getWidth()/2;
						offScreenG.setClip(xShift, 0, offScreenImage.getWidth(), offScreenImage.getHeight());
				        offScreenG.translate(xShift, 0);	// get the "Page 2" onto the different half of the rendering "Page"
					}
				}

				// A wait cursor is shown only when the main dialog exists. Headless or print use
				// leaves the cursor alone.
				JRootPane rootPane = null;
				if (Builder.mainDialog != null) {
					rootPane = Builder.mainDialog.getFrame().getRootPane();
				}
				if (rootPane != null) {
					rootPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				}
				renderPage(nextPage);
				if (rootPane != null) {
					rootPane.setCursor(Cursor.getDefaultCursor());
				}
				// The clip is restored after each page so the next slot's clip is set from a clean
				// state.
				offScreenG.setClip(clip);

			} else if (viewMode == ViewMode.SPREAD) {
				// blank "Page"
				int pageWidth = Math.round(offScreenImage.getWidth() / 2);
				
				// Placeholder text for an empty spread slot. The second line depends on which side
				// is empty and on the position of the facing page.
				String line1 = "This page intentionally left blank";
				String line2 = "(inside of cover)";
				if (i > 0) {
					offScreenG.translate(pageWidth, 0);
					line2 = "(end sheet)";
				}
				// If the facing page is first or last among its siblings, the empty half is greyed
				// and labelled as cover area. Index 0 gives the back-cover text and the last index
				// gives the front-cover text.
				ProjectComponent otherPage = i == 0 ? pageSpread[1] : pageSpread[0]; 
				if (otherPage != null) {
					List<ProjectComponent> pageList = otherPage.getParent().getSubComponents();
					int idx = pageList.indexOf(otherPage);
					if (idx == 0 || idx == (pageList.size()-1)) {
			        	offScreenG.setColor(Color.LIGHT_GRAY);
				        offScreenG.fillRect(0,0,pageWidth, offScreenImage.getHeight());
				        if (idx == 0) {
				        	line2 = "(Back cover will be printed here)";
				        } else {
				        	line2 = "(Front cover will be printed here)";
				        }
					}
				}
				
		        // The font size is multiplied by scaleForDraw so the text keeps the same on-screen
		        // size on a doubled image.
		        Font font = new Font("SansSerif", Font.PLAIN, 16*scaleForDraw);
		        offScreenG.setFont(font);
		        offScreenG.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		        offScreenG.setColor(Color.DARK_GRAY);
		    	
				FontRenderContext frc = offScreenG.getFontRenderContext();
				LineMetrics lineMetrics = font.getLineMetrics(line1, frc);
				FontMetrics fm = offScreenG.getFontMetrics();
				int strW = fm.stringWidth(line1);
				float strH = lineMetrics.getHeight();
				// Centres each line within its half. Example: pageWidth 800 and a 240-pixel line
				// gives x = 280. The second line sits one line height below the vertical middle.
				int x = (pageWidth - strW)/2;
				int y = offScreenImage.getHeight()/2;
		        offScreenG.drawString(line1, x, y);

				strW = fm.stringWidth(line2);
				x = (pageWidth - strW)/2;
		        offScreenG.drawString(line2, x, y + strH);       
			}
		}
        // The translation added for the right-hand slot is undone here, after both slots are
        // drawn.
        offScreenG.setTransform(origTx);
        offScreenG.setClip(clip);
		repaint();
        
	    // update the LayersGallery 
	    if (LayersGallery.INSTANCE != null) {
    		LayersGallery.INSTANCE.showLayers();
	    }
	}
	
	/**
	 * Draws one page in layer order: background, the page's own objects, ancestor overlay objects,
	 * grid, locked watermark, and finally the trim shading on top. The scale is applied only when
	 * the current transform is below scaleForDraw, so a transform that is already scaled is not
	 * scaled twice.
	 */
	private void renderPage(ProjectComponent pPage) {
		AffineTransform origTran = offScreenG.getTransform();
		if (origTran.getScaleX() < scaleForDraw) {
			offScreenG.scale(scaleForDraw, scaleForDraw);
		}

		// Draw the background object
		if (!drawForRuntime && !drawForPreview && !pPage.isLocked()) {
			BackgroundObject bkgndObj = pPage.getBackgroundObject();
			// A page without its own background falls back to its parent's background.
			if (bkgndObj == null && pPage.getParent() != null) {
				// check the parent's background object
				bkgndObj = pPage.getParent().getBackgroundObject();
			}

			if (bkgndObj != null) {
				try {
					bkgndObj.init(this);
					bkgndObj.draw(offScreenG);
				} catch (Throwable t) {
					ErrorHandler.handleError(t, "An error was encountered while rendering the background.");
				}
			} else if (!drawForCompile) { 
				// The checkerboard marks a missing background while editing and is left out of
				// compile output.
				BackgroundObject.drawCheckerBoard(offScreenG);
			}
		}

		// Always draw the objects of this page
		if (pPage instanceof Page) {
			if ((pPage.isLocked() || drawForRuntime || drawForPreview)
			&& pPage.getPropertyValue("pageimage") != null) {
				drawObjectsLocked(pPage);

			} else {
				drawObjects(pPage);
			}
			
			// The negated properties tell renderParents whether master (root) and section objects
			// are allowed for this page.
			renderParents(pPage.getParent(), !pPage.getPropertyValueBoolean("masterObjectsOff"), 
											 !pPage.getPropertyValueBoolean("sectionObjectsOff"));
			
		// otherwise draw the parents' objects, then this component's own objects
		} else {
			// For a non-Page component the ancestors are drawn first, and the component's own
			// objects are drawn afterwards only if it has an overlay or is the Project itself.
			renderParents(pPage.getParent(), !pPage.getPropertyValueBoolean("masterObjectsOff"), 
											 !pPage.getPropertyValueBoolean("sectionObjectsOff"));
			if (pPage.hasOverlay() || pPage instanceof Project) {
				drawObjects(pPage);
			}
		}

		// draw grid
		if (   !drawForPreview  && !drawForRuntime && !drawForCompile 
			&& Builder.mainDialog != null 
			&& showGrid 
			&& !FeatureMap.getInstance().get("UseNewGuidesNotGrid")
		) {
			offScreenG.setColor(Color.gray);
			// Example: gridSize 18 on an 800-unit-wide canvas draws vertical lines at 18, 36 and
			// so on up to 792, which is 44 lines. The loops stop before the canvas edge.
			for (int i = gridSize; i < ProjectDefines.CanvasWidth; i += gridSize) {
				offScreenG.drawLine(i, 0, i, ProjectDefines.CanvasHeight);
			}

			for (int i = gridSize; i < ProjectDefines.CanvasHeight; i += gridSize) {
				offScreenG.drawLine(0, i, ProjectDefines.CanvasWidth, i);

			}
			// The vertical centre is drawn as a two-pixel line at mid-1 and mid. The horizontal
			// two-pixel line is placed at the fixed y of 300.
			int mid = ProjectDefines.CanvasWidth/2;
			offScreenG.drawLine(mid-1, 0, mid-1, ProjectDefines.CanvasHeight);
			offScreenG.drawLine(mid, 0, mid, ProjectDefines.CanvasHeight);

			mid = 300;
			offScreenG.drawLine(0, mid-1, ProjectDefines.CanvasWidth, mid-1);
			offScreenG.drawLine(0, mid, ProjectDefines.CanvasWidth, mid);
		}
		
		if (pPage.isLocked() && !drawForPreview && !drawForRuntime && !drawForCompile) {
			// "locked" watermark
			float previewX = 95;
			int fontSize = 160;
			double rotationDivisor = 6;
			
			// Portrait and square canvases use a different start point, font size and angle so the
			// watermark fits. The angle is -π/6 (30°), or -π/5 (36°) for portrait.
			if (ProjectDefines.getAspectRatio() < 1) {
				previewX = 40; 
				fontSize = 130;
				rotationDivisor = 5;
			} else if (ProjectDefines.getAspectRatio() == 1) {
				previewX = 50; 
				fontSize = 150;
			}
			
	        AttributedString previewString = new AttributedString(Res.get("WMRK_LOCKED"));
	        Font font = new Font("Serif", Font.BOLD, fontSize); 
	        previewString.addAttribute(TextAttribute.FONT, font);
	        offScreenG.setFont(font);

	        // The transform and composite are saved and restored around the 25% alpha, rotated
	        // text, so later drawing is neither rotated nor translucent.
	        AffineTransform original = offScreenG.getTransform();
	        Composite oc = offScreenG.getComposite();
	        offScreenG.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
	        offScreenG.setColor(Color.YELLOW);
	        offScreenG.translate(previewX, 500);
	        offScreenG.rotate(-Math.PI/rotationDivisor);
	        offScreenG.drawString(previewString.getIterator(), 0, 0);
	        offScreenG.setTransform(original);
	        offScreenG.setComposite(oc);
		}
		
		drawTrimSafeArea(pPage);
		
		offScreenG.setTransform(origTran);
	}

	public TrimArea getTrimAreaOption() {
		return cropAreaOption;
	}
	public void setTrimAreaOption(TrimArea option) {
		cropAreaOption = option;
	}
	
	/**
	 * Returns the trim rectangle size in canvas units, used by paintComponent when showTrimmed is
	 * on. It returns the full canvas when any output flag is set or the option is cropNone.
	 * Example: trimSmall on a square 720-wide canvas gives trimSize 30, so the size is 660x660.
	 */
	private Dimension getTrimSize() {
		Dimension size = new Dimension(ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight);
		if (   !drawForPreview  && !drawForRuntime && !drawForCompile 
			&& cropAreaOption != TrimArea.cropNone
		) {
			int width = ProjectDefines.CanvasWidth;
			int height = ProjectDefines.CanvasHeight;
			
			if (cropAreaOption == TrimArea.cropBySize) {
				// One inch in canvas units is getScaleFactor(X_AXIS)*300. cropBySize removes one
				// inch in total from each dimension.
				float trimSize = (ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS)*300) * 0.25f;
				width -= Math.round(trimSize * 4);
				height -= Math.round(trimSize * 4);
				
			} else if (cropAreaOption == TrimArea.cropBook) {
				// All three aspect branches make the same reduction: eight trim widths off the
				// width and four off the height. Example: at 60 units per inch trimSize is 7.5,
				// giving width -60 and height -30.
				float trimSize = (ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS)*300) * 0.125f;	/* margin around each page */
				if (ProjectDefines.getAspectRatio() == 1) {
					width -= Math.round((trimSize * 2) * 4);
					height -= Math.round((trimSize * 2) * 2);
				} else if (width > height) {
					width -= Math.round((trimSize * 2) * 4);
					height -= Math.round((trimSize * 2) * 2);
				} else {
					width -= Math.round((trimSize * 2) * 4);
					height -= Math.round((trimSize * 2) * 2);
				}
				
				// A book uses the larger photo-cover margin of ten trim widths only when the
				// project does not declare a non-photo cover and the current page is at index 0 or
				// 1 among its siblings. This path needs page's parent to be non-null.
				boolean photoCover = true;
				if (root != null) {
					photoCover = !((Project)root).getPropertyValueBoolean("bookHasNonPhotoCover");
					if (photoCover && page != null) {
						List<ProjectComponent> pageList = page.getParent().getSubComponents();
						int idx = pageList.indexOf(page);
						if (idx > 1) {
							photoCover = false;
						}
					}
				}
				if (photoCover) {
					float margin = (trimSize * 2) * 5;
					width = ProjectDefines.CanvasWidth - Math.round(margin);
					height = ProjectDefines.CanvasHeight - Math.round(margin);
				}
				
			} else if (cropAreaOption == TrimArea.cropCover) {
				float trimSize = (ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS)*300) * 0.125f;
				width -= Math.round((trimSize * 2) * 5);
				height -= Math.round((trimSize * 2) * 5);
				
			} else if (cropAreaOption == TrimArea.cropCard 
					|| cropAreaOption == TrimArea.swatchbook 
					|| cropAreaOption == TrimArea.cropTag
					|| cropAreaOption == TrimArea.cropEasel
					|| cropAreaOption == TrimArea.boardbook
			) {
				float trimSize = (ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS)*300) * 0.125f;
				width -= Math.round(trimSize * 2);	/* margin 1/8" around the card */
				height -= Math.round(trimSize * 2);	/* margin 1/8" around the card */
				
				// Only for the boardbook page at index 0 among its siblings are width and height
				// replaced by a larger cover margin. Every other boardbook page keeps the plain
				// card trim.
				if (cropAreaOption == TrimArea.boardbook) {
					int column = -1;
					if (page != null) {
						column = page.getParent().getSubComponents().indexOf(page);
					}
					if (column == 0) {
						float margin = (ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS)*300) * 0.875f;
						width = ProjectDefines.CanvasWidth - (2 * Math.round(margin * 0.75f));
						height = ProjectDefines.CanvasHeight - (2 * Math.round(margin * 0.57f));
					}
				}

			} else if (cropAreaOption == TrimArea.cropCalendar) {
				float trimSize = (ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS)*300) * 0.125f;	/* margin around each page */
				width -= Math.round((trimSize * 2) * 2);
				height -= Math.round((trimSize * 2) * 4);
				
			} else if (cropAreaOption == TrimArea.trimSmall) {
				float trimSize;

				if (ProjectDefines.getAspectRatio() == 1 ) {
					trimSize = 0.041666668f * ProjectDefines.CanvasWidth; /* 1/24 */
				} else if (ProjectDefines.getAspectRatio() > 1 ) {				// Landscape
					trimSize = 0.03508772f * ProjectDefines.CanvasWidth;
				} else {
					trimSize = 27.272728f;
				}

				width -= Math.round(trimSize * 2);
				height -= Math.round(trimSize * 2);

			} else if (cropAreaOption == TrimArea.trimLarge) {
				float trimSize;

				if (ProjectDefines.getAspectRatio() == 1 ) {
					trimSize = 0.041666668f * ProjectDefines.CanvasWidth; /* 1/24 */
				} else if (ProjectDefines.getAspectRatio() > 1 ) {				// Landscape
					trimSize = 0.045454547f * ProjectDefines.CanvasWidth; /* 0.75/16.5 */
				} else {
					trimSize = 27.272728f;
				}

				width -= Math.round(trimSize * 2);
				height -= Math.round(trimSize * 2);

			} else if (cropAreaOption == TrimArea.trimCards) {
			    // Only the width changes, to 5:7 of the height, so a trimmed card is centred
			    // horizontally.
			    float ratio = 0.71429f; // 5x7
				width = Math.round(height * ratio);
				
			} else if (cropAreaOption == TrimArea.trifold) { 
				float trimSize = (ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS)*300) * 0.125f; /* margin around card edges leave enough area for the trifold */
				width -= Math.round(trimSize * 2);
				height -= Math.round(trimSize * 2);

			} else if (cropAreaOption == TrimArea.tvSafe) {
				height = Math.round(521.25f);
				width = Math.round(height * 1.33f);
				if (width > ProjectDefines.CanvasWidth) width = ProjectDefines.CanvasWidth;
				if (height > 600) width = 600;
				
			} else if (cropAreaOption == TrimArea.cropCD) {
				// The CD area is a square 4.58 inches on a side. Example: at 60 units per inch
				// that is round(274.8) = 275.
				float canvasInch = ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS) * 300;
				width = Math.round(canvasInch * 4.58f);
				height = width;
				
			} else if (cropAreaOption == TrimArea.cropSB) {
				float trimSize = (ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS)*300) * 0.125f;
				width -= Math.round(trimSize * 16);
				height -= Math.round(trimSize * 10);
				
			} else {
			    // Fixed-ratio crops fit the largest rectangle of that ratio inside the canvas. A
			    // square canvas takes the landscape path. Example: an 800x600 canvas with crop8x10
			    // gives height 640, which exceeds 600, so the result is 750x600.
			    float ratio = 0;
			    
			    if (cropAreaOption == TrimArea.crop4x6) {
			        ratio = 0.66667f; // 4X6
			    } else if (cropAreaOption == TrimArea.crop8x10) {
			        ratio = 0.80f;  // 8X10
			    } else if (cropAreaOption == TrimArea.crop5x7) {
			        ratio = 0.71429f; // 5x7 
			    } else if (cropAreaOption == TrimArea.cropA4) {
			        ratio = 0.707f; // A4
			    } else if (cropAreaOption == TrimArea.crop1x2) {
			        ratio = 0.50f; // 1X2
			    }
			    
			    if (ProjectDefines.getAspectRatio() < 1) {
					// Portrait
					width = Math.round(height * ratio);
					if (width > ProjectDefines.CanvasWidth) {
						width = ProjectDefines.CanvasWidth;
						height = Math.round(width / ratio);
					}
			    } else {
					// Landscape
			        height = Math.round(width * ratio);
			        if (height > ProjectDefines.CanvasHeight) {
			            height = ProjectDefines.CanvasHeight;
			            width = Math.round(height / ratio);
			        }
			    }
			}
			
			size.width = width;
			size.height = height;
		}
		
		return size;
	}
	
	/**
	 * Computes the same kinds of trim sizes as getTrimSize, builds the inner shape for the option,
	 * shades everything outside it, draws an outline in some cases, and draws blue lines half an
	 * inch in from each edge. Tag, swatchbook, calendar and boardbook read the page table's
	 * selected index, so those options need the main dialog to exist.
	 */
	private Dimension drawTrimSafeArea(ProjectComponent pPage) {
		Dimension size = new Dimension(ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight);
		if (   !drawForPreview  && !drawForRuntime && !drawForCompile 
			&& cropAreaOption != TrimArea.cropNone
		) {
			int width = ProjectDefines.CanvasWidth;
			int height = ProjectDefines.CanvasHeight;
			float ratio = 0;
			if (cropAreaOption == TrimArea.cropBySize) {
				// getScaleFactor(X_AXIS)*300 is used throughout as one inch in canvas units, named
				// canvasInch in the CD branch. Example: at 60 units per inch, a quarter inch is
				// 15, and cropBySize removes 60 from each dimension.
				float trimSize = (ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS)*300) * 0.25f;
				width -= Math.round(trimSize * 4);
				height -= Math.round(trimSize * 4);
				
			} else if (cropAreaOption == TrimArea.cropBook) {
				float trimSize = (ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS)*300) * 0.125f;
				if (ProjectDefines.getAspectRatio() == 1) {
					width -= Math.round((trimSize * 2) * 4);
					height -= Math.round((trimSize * 2) * 2);
				} else if (width > height) {
					width -= Math.round((trimSize * 2) * 4);
					height -= Math.round((trimSize * 2) * 2);
				} else {
					width -= Math.round((trimSize * 2) * 4);
					height -= Math.round((trimSize * 2) * 2);
				}
				
			} else if (cropAreaOption == TrimArea.cropCover) {
				float trimSize = (ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS)*300) * 0.125f;
				width -= Math.round((trimSize * 2) * 5);
				height -= Math.round((trimSize * 2) * 5);
				
			} else if (cropAreaOption == TrimArea.cropCard 
					|| cropAreaOption == TrimArea.swatchbook 
					|| cropAreaOption == TrimArea.cropTag
					|| cropAreaOption == TrimArea.cropEasel
					|| cropAreaOption == TrimArea.boardbook
			) {
				float trimSize = (ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS)*300) * 0.125f;
				width -= Math.round(trimSize * 2);	/* margin 1/8" around the card */
				height -= Math.round(trimSize * 2);	/* margin 1/8" around the card */
				
			} else if (cropAreaOption == TrimArea.cropSB) {
				float trimSize = (ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS)*300) * 0.125f;
				width -= Math.round(trimSize * 16);
				height -= Math.round(trimSize * 10);
				
			} else if (cropAreaOption == TrimArea.cropCalendar) {
				float trimSize = (ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS)*300) * 0.125f;	/* margin around each page */
				width -= Math.round((trimSize * 2) * 2);
				height -= Math.round((trimSize * 2) * 4);
			} else if (cropAreaOption == TrimArea.trimSmall) {
				float trimSize;

				if (ProjectDefines.getAspectRatio() == 1 ) {
					trimSize = 0.041666668f * ProjectDefines.CanvasWidth; /* 1/24 */
				} else if (ProjectDefines.getAspectRatio() > 1 ) {				// Landscape
					trimSize = 0.03508772f * ProjectDefines.CanvasWidth;
				} else {
					trimSize = 27.272728f;
				}

				width -= Math.round(trimSize * 2);
				height -= Math.round(trimSize * 2);

			} else if (cropAreaOption == TrimArea.trimLarge) {
				float trimSize;

				if (ProjectDefines.getAspectRatio() == 1 ) {
					trimSize = 0.041666668f * ProjectDefines.CanvasWidth; /* 1/24 */
				} else if (ProjectDefines.getAspectRatio() > 1 ) {				// Landscape
					trimSize = 0.045454547f * ProjectDefines.CanvasWidth; /* 0.75/16.5 */
				} else {
					trimSize = 27.272728f;
				}

				width -= Math.round(trimSize * 2);
				height -= Math.round(trimSize * 2);

			} else if (cropAreaOption == TrimArea.trimCards) {
				width = Math.round(height * 0.71429f); // 5x7
			} else if (cropAreaOption == TrimArea.trifold) { 
				float trimSize = (ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS)*300) * 0.125f; /* margin around card edges leave enough area for the trifold */
				width -= Math.round((trimSize * 2));
				height -= Math.round((trimSize * 2));

			} else if (cropAreaOption == TrimArea.tvSafe) {
				height = Math.round(521.25f);
				width = Math.round(height * 1.33f);
				
			} else if (cropAreaOption == TrimArea.cropCD) {
				float canvasInch = ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS) * 300;
				width = Math.round(canvasInch * 4.58f);
				height = width;
				
			} else {
			    
			    if (cropAreaOption == TrimArea.crop4x6) {
			        ratio = 0.66667f; // 4X6
			    } else if (cropAreaOption == TrimArea.crop8x10) {
			        ratio = 0.80f;  // 8X10
			    } else if (cropAreaOption == TrimArea.crop5x7) {
			        ratio = 0.71429f; // 5x7 
			    } else if (cropAreaOption == TrimArea.cropA4) {
			        ratio = 0.707f; // A4
			    } else if (cropAreaOption == TrimArea.crop1x2) {
			        ratio = 0.50f; // 1X2
			    }
			    
			    if (ProjectDefines.getAspectRatio() < 1) {
					// Portrait
					width = Math.round(height * ratio);
					if (width > ProjectDefines.CanvasWidth) {
						width = ProjectDefines.CanvasWidth;
						height = Math.round(width / ratio);
					}
			    } else {
					// Landscape
			        height = Math.round(width * ratio);
			        if (height > ProjectDefines.CanvasHeight) {
			            height = ProjectDefines.CanvasHeight;
			            width = Math.round(height / ratio);
			        }
			    }
			}
			
			// size records the computed trim dimensions. width and height may still be replaced
			// below for the boardbook and book cover shapes.
			size.width = width;
			size.height = height;
			
			Shape inside;
			// Tags get square corners and swatchbooks get 30-unit rounded corners. Both get a
			// punched hole two eighths of an inch wide and three eighths in from the top. Example:
			// at 60 units per inch the hole is 15 wide at x 22.5, and for an odd selected index on
			// an 800-wide canvas it moves to x 762.5, the same distance from the right edge.
			if (   cropAreaOption == TrimArea.cropTag 
				|| cropAreaOption == TrimArea.swatchbook
			) {
				int corner = 0;
				if (cropAreaOption == TrimArea.swatchbook) {
					corner = 30;
				}
				inside = new RoundRectangle2D.Double((ProjectDefines.CanvasWidth - width)/2, (ProjectDefines.CanvasHeight - height)/2, width, height, corner, corner);
				Area area = new Area(inside);
				float eighth = (ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS) * 300) * 0.125f;
				double x = eighth * 3;
				JList jlist =  (Builder.mainDialog.getPageTable()).getJList();
				int column = jlist.getSelectedIndex();
				if (column % 2 != 0) {
					x = ProjectDefines.CanvasWidth - (x + (eighth * 2));
				}
				Area hole = new Area(new Ellipse2D.Double(x, eighth * 3, eighth * 2, eighth * 2));
				area.subtract(hole);
				inside = area;

			} else 	if (   cropAreaOption == TrimArea.cropEasel
				|| cropAreaOption == TrimArea.cropCalendar
			) {
				inside = new Rectangle2D.Double((ProjectDefines.CanvasWidth - width)/2, (ProjectDefines.CanvasHeight - height)/2, width, height);
				Area area = new Area(inside);
				float space = (ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS) * 300) * 0.1667f;	/* 1/6th of an inch */
				Rectangle2D.Double out = new Rectangle2D.Double(space, space, space, space);
				if (cropAreaOption == TrimArea.cropCalendar) {
					out.y = ((Rectangle2D)inside).getBounds().y + space;
					// alternate sides
					JList jlist =  (Builder.mainDialog.getPageTable()).getJList();
					int column = jlist.getSelectedIndex();
					if (column % 2 != 0 && column != 25) {	/* odd page, position hole at bottom */
						out.y = ((Rectangle2D)inside).getBounds().y + ((Rectangle2D)inside).getBounds().height - (space * 2);
					}
				}
				int i=0;
				while (out.x < ProjectDefines.CanvasWidth) {
					Area hole = new Area(out);
					out.x += (space * 2);
					area.subtract(hole);
					i+= space;
				}
				inside = area;
				
			} else 	if (cropAreaOption == TrimArea.trifold) {
				// Three panels, each (width-6)/3 wide by integer division, separated by 3-unit
				// gaps. Example: width 780 gives 258-wide panels at x, x+261 and x+522, covering
				// 780 units in total.
				double x = (ProjectDefines.CanvasWidth - width)/2.0;
				double y = (ProjectDefines.CanvasHeight - height)/2.0;
				Rectangle2D.Double out = new Rectangle2D.Double(x, y, (width-6)/3, height);	// three trifold panels
				Area area = new Area(out);
				out.x += (out.width + 3);
				area.add(new Area(out));
				out.x += (out.width + 3);
				area.add(new Area(out));
				inside = area;

			} else 	if (cropAreaOption == TrimArea.cropCD) {
				// The printable CD area is the ring between the outer disc and an inner circle
				// 1.74 inches wide. The 0.96-inch hub is outlined directly on the graphics and is
				// not part of the shaded shape.
				Area circle = new Area(new Ellipse2D.Double((ProjectDefines.CanvasWidth - width)/2, (ProjectDefines.CanvasHeight - height)/2, width, height)); // outer circle
				float canvasInch = ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS) * 300;
				int innerW = Math.round(canvasInch * 1.74f);
				Area inner = new Area(new Ellipse2D.Double((ProjectDefines.CanvasWidth - innerW)/2, (ProjectDefines.CanvasHeight - innerW)/2, innerW, innerW)); // inner circle
				
				int hubW = Math.round(canvasInch * 0.96f);
				Shape hub = new Ellipse2D.Double((ProjectDefines.CanvasWidth - hubW)/2, (ProjectDefines.CanvasHeight - hubW)/2, hubW, hubW); // center hub
				offScreenG.setColor(new Color(100, 100, 100, 200));
				offScreenG.draw(hub);
				

				circle.subtract(inner);
				inside = circle;

			} else 	if (cropAreaOption == TrimArea.tvSafe) {
				inside = new RoundRectangle2D.Double((ProjectDefines.CanvasWidth - width)/2, (ProjectDefines.CanvasHeight - height)/2, width, height, 50, 50);
			} else 	if (cropAreaOption == TrimArea.boardbook) {
				inside = new RoundRectangle2D.Double((ProjectDefines.CanvasWidth - width)/2, (ProjectDefines.CanvasHeight - height)/2, width, height, 30, 30);
				Area area = new Area(inside);

				Area line = new Area(new Rectangle2D.Double(ProjectDefines.CanvasWidth / 2 - 1, 0, 2, ProjectDefines.CanvasHeight));

				JList jlist =  (Builder.mainDialog.getPageTable()).getJList();
				int column = jlist.getSelectedIndex();
				if  (column == 0) {
					// Example: at 60 units per inch margin is 52.5, so the width shrinks by
					// 2*round(39.375) = 78 and the height by 2*round(29.925) = 60.
					float margin = (ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS)*300) * 0.875f;
					width = ProjectDefines.CanvasWidth - (2 * Math.round(margin * 0.75f));
					height = ProjectDefines.CanvasHeight - (2 * Math.round(margin * 0.57f));
					inside = new Rectangle2D.Double((ProjectDefines.CanvasWidth - width)/2, (ProjectDefines.CanvasHeight - height)/2, width, height);
					area = new Area(inside);
					Font font = new Font("Arial", Font.PLAIN, 40);
					GlyphVector vect = font.createGlyphVector(offScreenG.getFontRenderContext(), "Front Cover");
					double fWid = vect.getVisualBounds().getWidth();
					// Each label's outline is centred on its quarter of the canvas and placed one
					// text height plus 8 units below the cover's top. Subtracting it from the area
					// leaves the letters unshaded.
					Shape text = vect.getOutline((float)((float)(ProjectDefines.CanvasWidth / 4) * 3 - (fWid / 2)), 
							((float)((Rectangle2D)inside).getBounds().y + (float)vect.getVisualBounds().getHeight() + 8));
					area.subtract(new Area(text));

					vect = font.createGlyphVector(offScreenG.getFontRenderContext(), "Back Cover");
					fWid = vect.getVisualBounds().getWidth();
					text = vect.getOutline((float)((float)(ProjectDefines.CanvasWidth / 4) - (fWid / 2)), 
								((float)((Rectangle2D)inside).getBounds().y + (float)vect.getVisualBounds().getHeight() + 8));
					area.subtract(new Area(text));

					fWid = Math.round(margin * 0.5f);
					int spineLeft = (int)(ProjectDefines.CanvasWidth / 2 - (fWid / 2));
					line = new Area(new Rectangle2D.Double(spineLeft, 0, fWid, ProjectDefines.CanvasHeight));
					Area barcode = new Area(new Rectangle2D.Double(spineLeft - (margin * 3.875f), ProjectDefines.CanvasHeight - (margin * 2.211f), margin * 2.875f, margin * 1.096f));
					font = new Font("Arial", Font.PLAIN, 16);
					vect = font.createGlyphVector(offScreenG.getFontRenderContext(), "Barcode Area");
					Rectangle rect = barcode.getBounds();
					text = vect.getOutline((float)(rect.x + (rect.width - vect.getVisualBounds().getWidth()) / 2), 
							(float)(rect.y + (rect.height + vect.getVisualBounds().getHeight()) / 2));
					barcode.subtract(new Area(text));
					area.subtract(barcode);
				}
				area.subtract(line);
				inside = area;
				ratio = 2;

			} else 	if (cropAreaOption == TrimArea.cropBook) {
				// mark a barcode area on the photo cover
				boolean photoCover = true;
				boolean backCover = false;
				if (root != null) {
					photoCover = !((Project)root).getPropertyValueBoolean("bookHasNonPhotoCover");
					if (photoCover) {
						List<ProjectComponent> pageList = pPage.getParent().getSubComponents();
						int idx = pageList.indexOf(pPage);
						if (idx > 1) {
							photoCover = false;
						}
						if (idx == 1) {
							backCover = true;
						}
					}
				} 
				
				if (photoCover) {
					float margin = (ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS)*300) * 0.125f;
					margin = (margin * 2) * 5;
					width = ProjectDefines.CanvasWidth - Math.round(margin);
					height = ProjectDefines.CanvasHeight - Math.round(margin);
					inside = new Rectangle2D.Double((ProjectDefines.CanvasWidth - width)/2, (ProjectDefines.CanvasHeight - height)/2, width, height);
					Area area = new Area(inside);
					
					Dimension max = ProjectDefines.getMaxPrintSize();
					// A project whose maximum print size equals these exact dimensions is treated
					// as a journal and gets no barcode box either.
					boolean isJournal = max.width == 1875 && max.height == 2475;
					if (!backCover && !isJournal) {
						margin = (ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS)*300) * 0.125f;
						Area barcode = new Area(new Rectangle2D.Double(ProjectDefines.CanvasWidth - (margin*8) * 3.9375, ProjectDefines.CanvasHeight - (margin*8) * 2.25, (margin*8) * 2.875f, (margin*8) * 1.125f));
						Font font = new Font("Arial", Font.PLAIN, 16);
						GlyphVector vect = font.createGlyphVector(offScreenG.getFontRenderContext(), "Barcode Area");
						Rectangle rect = barcode.getBounds();
						Shape text = vect.getOutline((float)(rect.x + (rect.width - vect.getVisualBounds().getWidth()) / 2), 
								(float)(rect.y + (rect.height + vect.getVisualBounds().getHeight()) / 2));
						barcode.subtract(new Area(text));
						area.subtract(barcode);
					}
					inside = area;

				} else {
					inside = new Rectangle2D.Double((ProjectDefines.CanvasWidth - width)/2, (ProjectDefines.CanvasHeight - height)/2, width, height);
				}
			} else {
				inside = new Rectangle2D.Double((ProjectDefines.CanvasWidth - width)/2, (ProjectDefines.CanvasHeight - height)/2, width, height);
			}
			
			// The shaded region is the full canvas minus the inner shape. A semi-transparent grey
			// dims the unprintable margin without hiding it.
			Area area = new Area(new Rectangle(ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight));
			Area area2 = new Area(inside);		
			area.subtract(area2);
			offScreenG.setColor(new Color(100, 100, 100, 150));
			offScreenG.fill(area);
				
			offScreenG.setColor(new Color(10, 10, 10, 100));
			// ratio stays 0 for every option except the fixed-ratio crops and boardbook, so only
			// those other options get a thin outline around the inner shape.
			if (ratio == 0) {
				offScreenG.draw(inside);
			}
			offScreenG.setColor(new Color(72, 107, 191));
			// Blue guide lines half an inch inside each canvas edge. Example: at 60 units per inch
			// they lie 30 units in from every side.
			int halfInch = Math.round((ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS) * 300) * 0.5f);
			offScreenG.drawLine(0, halfInch, ProjectDefines.CanvasWidth, halfInch);
			offScreenG.drawLine(0, ProjectDefines.CanvasHeight - halfInch, ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight - halfInch);
			offScreenG.drawLine(halfInch, 0, halfInch, ProjectDefines.CanvasHeight);
			offScreenG.drawLine(ProjectDefines.CanvasWidth - halfInch, 0, ProjectDefines.CanvasWidth - halfInch, ProjectDefines.CanvasHeight);
		}
		
		return size;
	}
	
	/* draw the component's own page objects, skipping the background object */
	private void drawObjects(ProjectComponent page) {
		AffineTransform originalTx = offScreenG.getTransform();

		List<PageObject> list = page.getPageObjects();
		if (list != null) {
			Iterator<PageObject> i = list.iterator();
	   		while (i.hasNext()) {
	   			PageObject pageObj = i.next();
	   			if (pageObj instanceof BackgroundObject) {
	   				continue;
	   			}

	   			// Objects render as final output whenever any output flag is set. Links show their
	   			// link marker only in that final mode and only when showLinks is on.
	   			pageObj.drawAsFinal = drawForPreview || drawForRuntime || drawForCompile;
			    try {
		   			pageObj.init(this);
		   			if (pageObj instanceof LinkObject && pageObj.drawAsFinal) {
		   				((LinkObject)pageObj).showLink = showLinks;
		   			}
			    	pageObj.draw(offScreenG);
		            // The transform is reset after each object because an object's draw may leave
		            // the graphics rotated or translated.
		            offScreenG.setTransform(originalTx);	// returns Tx to scaled value for next page object
		   		} catch (Throwable t) {
			   		ErrorHandler.handleError(t, "Error drawing page object.");
		   		}
	   		}
		}
	}

	/* draw the locked page image, then the page's links and groups */
	private void drawObjectsLocked(ProjectComponent Page) {
		String dispFile = Page.getPropertyValue("pageimage");
		if (dispFile != null) {
			String objDir = ((Project)root).projUtils.getProjectObjectFolder();
			File imageFile = new File(objDir, dispFile);
			if (imageFile.exists()) {
		        try {
					BufferedImage tmp = ImageToolKit.loadImage(imageFile.getAbsolutePath(), BufferedImage.TYPE_INT_ARGB, false);
		            offScreenG.drawImage(tmp, null, null);
		            // flush releases the pixel resources of the loaded image once it has been
		            // copied onto the offscreen image.
		            tmp.flush();
	   		    } catch (Throwable t) {
			   	    ErrorHandler.handleError(t);
	   		    }
			}
		}
		List<PageObject> list = Page.getPageObjects();
		if (list != null) {
			Iterator<PageObject> i = list.iterator();
	   		while (i.hasNext()) {
	   			PageObject pageObj = i.next();
		   		if (pageObj instanceof LinkObject) {
	   				renderLink((LinkObject)pageObj);
	   			} else if (pageObj instanceof GroupObject){
	   				((GroupObject)pageObj).drawGroupObjectsLocked(this);
	   			}
	   		}
		}
	}
	
	/**
	 * Draws a single link with the same final-mode rules as drawObjects. Failures are reported and
	 * do not propagate.
	 */
	public void renderLink(LinkObject link) {
		link.drawAsFinal = drawForPreview || drawForRuntime || drawForCompile;
	    try {
			link.init(this);
			if (link.drawAsFinal) {				
				link.showLink = showLinks;
			}
	    	link.draw(offScreenG);
	   	} catch (Throwable t) {
		    	ErrorHandler.handleError(t, "Unable to draw link page object.");
	   	}
	}
	
	/**
	 * Recurses to the top ancestor first, so root objects are drawn below section objects. The
	 * flags narrow on the way up: once any level turns master or section objects off, every
	 * ancestor above it is affected. The Project is drawn whenever doRoot survives, even if doCats
	 * is false.
	 */
	private void renderParents(ProjectComponent page, boolean doRoot, boolean doCats) {
		if (page == null || (page instanceof Project && !doRoot)) {
			return;
		}
		
	    renderParents(page.getParent(), 
	    				  doRoot & !page.getPropertyValueBoolean("masterObjectsOff"), 
	    				  doCats & !page.getPropertyValueBoolean("sectionObjectsOff"));
	    
	    if ((page.hasOverlay() || page instanceof Project) && (doCats || page instanceof Project)) {
	    	AffineTransform originalTx = offScreenG.getTransform();
	
	    	List<PageObject> list = page.getPageObjects();
	    	if (list != null && list.size() > 0) {
		    	Iterator<PageObject> i = list.iterator();
		   		while (i.hasNext()) {
		   			PageObject pageObj = i.next();
		   			// Skips backgrounds, skips non-link objects during runtime rendering, and on
		   			// components without an overlay keeps only objects marked themeElement.
		   			if (   (   drawForRuntime && !(pageObj instanceof LinkObject)							// no overlay for preview window, except for links 
		   					|| pageObj instanceof BackgroundObject)
		   				|| !(page.hasOverlay() || pageObj.getPropertyValueBoolean("themeElement"))) 
		   			{
		   				continue;
		   			}
		   		
				    try {
			    		pageObj.init(this);
			    		// don't draw object if initialization failed,
			    		// such as in the case of an image that cannot be found
			    		if (pageObj.isInitialized()) {
				   			// Ancestor objects always render as final, so they never show editing
				   			// decorations on a child page.
				   			pageObj.drawAsFinal = true;
				   			if (pageObj instanceof LinkObject) {
				   				((LinkObject)pageObj).showLink = showLinks;
				   			}
				        	pageObj.draw(offScreenG);
			    		}
			            offScreenG.setTransform(originalTx);	// returns Tx to scaled value for next page object
			   		} catch (Throwable t) {
			   			ErrorHandler.handleError(t);
			   		}
		   		}
			}
	    }
	}

	public ProjectComponent getCurrentRendering() {
		return page;
	}
	
	/**
	* This method only sets the singular page to be rendered.
	*/
	public void setPageOnly(ProjectComponent pPage) {
		page = pPage;
	}
	
	public void setPage(ProjectComponent pPage) {
		setPageOnly(pPage);
		setPageSpread();
	}

	/**
	 * Deselects and cleans every object of the current page, clears page, then removes any child
	 * Swing components added to the panel.
	 */
	public void cleanUp() {
		// unselect all objects, clean them up (remove listeners), and remove from memory
		if (page != null) {
			List<PageObject> list = page.getPageObjects();
			if (list != null) {
				Iterator<PageObject> i = list.iterator();
		   		while (i.hasNext()) {
					PageObject pageObj = i.next();
					pageObj.setSelected(false);
					pageObj.clean();
				}				
			}
		}
   		page = null;
    	removeAll();
	}
	
	/**
	 * Cleans the root's own objects but leaves the root itself and its selection state unchanged.
	 */
	public void cleanUpRootObjects() {
	// clean up the root's objects (remove listeners)
		if (root != null) {
			List<PageObject> list = root.getPageObjects();
			if (list != null) {
				Iterator<PageObject> i = list.iterator();
		   		while (i.hasNext()) {
					PageObject rootPageObj = i.next();
					rootPageObj.clean();
				}				
			}
		}
   	}
 
	/**
	* this function will render the two pages of the spread view to the screen
	*/
	@Override
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		super.paintComponent(g);
		AffineTransform originalTransform = g2.getTransform();
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// scale to actual size then scale to modified size (multiple scale drawings)
		g2.scale(scale.x/scaleForDraw, scale.y/scaleForDraw);
		AffineTransform tx = g2.getTransform();
		
        int w = getWidth();
        int h = getHeight();
        int imageW = offScreenImage != null ? offScreenImage.getWidth() : 0;
        int imageH = offScreenImage != null ? offScreenImage.getHeight() : 0;
        
        offsetx = (int) ((w - (imageW * tx.getScaleX()))/2);
        Ruler hRuler = Builder.mainDialog.getRuler(SwingConstants.HORIZONTAL);
    	hRuler.setOffset(offsetx);
    	int paintOffsetX = (int)((double)offsetx/tx.getScaleX());

        offsety = (int)((h - (imageH * tx.getScaleY()))/2);
        Ruler vRuler = Builder.mainDialog.getRuler(SwingConstants.VERTICAL);
        vRuler.setOffset(offsety);
        int paintOffsetY = (int)((double)offsety/tx.getScaleY());
		
		// The shadow border is painted in image units around the image, widened by the shadow
		// size.
		if (border != null) {
			border.paintBorder(this, g, paintOffsetX, paintOffsetY, offScreenImage.getWidth() + border.getShadowSize(), offScreenImage.getHeight() + border.getShadowSize());
		}

		if (!showTrimmed) {
			g2.drawImage(offScreenImage, null, paintOffsetX, paintOffsetY);
			
		} else {
			// draw only the trimmed area
			Dimension size = getTrimSize();
			
			// get the middle portion of the page
			Rectangle inside = new Rectangle((ProjectDefines.CanvasWidth - size.width)/2 * scaleForDraw, (ProjectDefines.CanvasHeight - size.height)/2 * scaleForDraw, size.width * scaleForDraw, size.height * scaleForDraw);

			// draw twice if spread view
			int n = (viewMode == ViewMode.SPREAD) ? 2 : 1;
			for (int i=0; i<n; i++) {
				int xShift = (i == 1) ? ProjectDefines.CanvasWidth * scaleForDraw : 0;
					
				g2.drawImage(offScreenImage, 
						paintOffsetX+(inside.x + xShift), paintOffsetY+inside.y, paintOffsetX+(xShift + inside.x + inside.width), paintOffsetY+(inside.y + inside.height),
						(inside.x + xShift), inside.y, (xShift + inside.x + inside.width), (inside.y + inside.height),
						null);				
			}
		}

		// draw selected
		for (int i=0; i<2; i++) {
			ProjectComponent nextPage = pageSpread[i];
			if (nextPage != null) {
				AffineTransform activeTx = g2.getTransform();
				g2.setTransform(originalTransform);
				
				int xShift = offsetx;
				if (i == 1 && viewMode == ViewMode.SPREAD) {
					xShift = (int) (xShift + (ProjectDefines.CanvasWidth * scale.x));
				}
				
				g2.translate(xShift, offsety);
				g2.scale(scale.x, scale.y);
				
				Iterator<PageObject> iter = nextPage.getPageObjects().iterator();
				while (iter.hasNext()) {
					PageObject obj = iter.next();
					if (!obj.isLocked()) {
						obj.drawOutline(g2);
					}
					if (!obj.isLocked() && obj.isSelected()) {
						
						// The handles are rotated about the boundary centre, matching how the
						// object itself is drawn rotated, so they sit on the visible object.
						AffineTransform unrotatedTx = g2.getTransform();
						int rotation = obj.getPropertyValueInt("rotation");
						if (rotation != 0) {
							// rotate everything first
							Rectangle r = obj.getBoundary();
							AffineTransform t = AffineTransform.getRotateInstance(
									Math.toRadians(rotation),
									r.x + r.width / 2,
									r.y + r.height / 2);
							g2.transform(t);
						}
						obj.getSelection().paint(g2);
						g2.setTransform(unrotatedTx);
					}
				}
				g2.setTransform(activeTx);
			}
		}
		// A page that is disabled, or whose ancestors below the root include a disabled one, gets
		// a translucent red watermark. Page guides are drawn only when a page is set.
		if (page != null) {
			boolean active = isPageActive(page);
			if (!active) {
				// show watermark inactive/invisible
		        AttributedString previewString = new AttributedString(Res.get("WMRK_INACTIVE"));
		        Font font = new Font("Serif", Font.BOLD, 80); 
		        previewString.addAttribute(TextAttribute.FONT, font);
		        g2.setFont(font);
		        Composite oc = g2.getComposite();
		        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
		        g2.setColor(Color.RED);
		        g2.drawString(previewString.getIterator(), 200, 440);
		        g2.setComposite(oc);
			}
			
			drawPageGuides(g2);
	        
		} else {
			// With no project open, the image area is filled and two centred lines are shown. Both
			// lines use the x computed from the second line's width, and the bold first line sits
			// one font height above it.
			if (Builder.mainDialog.getCommander().project == null) {
		        g2.setColor(defaultCanvasColor);
		        g2.fillRect(
		        		paintOffsetX, 
		        		paintOffsetY,
		        		offScreenImage.getWidth(),
		        		offScreenImage.getHeight());
		        
		        g2.setColor(Color.DARK_GRAY);
		        g2.setFont(new Font("SansSerif", Font.PLAIN, 16*scaleForDraw));
		        FontMetrics fm = g2.getFontMetrics();
		        int textWidth = fm.stringWidth(Res.get("NoAlbumOpenLine2"));
		        int x = (offScreenImage.getWidth() - textWidth)/2; 
		        x += paintOffsetX;
		        g2.drawString(Res.get("NoAlbumOpenLine2"), x, offScreenImage.getHeight()/2 + paintOffsetY - 15*scaleForDraw);
		        
		        g2.setFont(new Font("SansSerif", Font.BOLD, 16*scaleForDraw));
		        g2.drawString(Res.get("NoAlbumOpenLine1"), x, offScreenImage.getHeight()/2 + paintOffsetY - 15*scaleForDraw - fm.getHeight());
			}
		}
        
        // A thin frame is drawn around the image in the look-and-feel shadow colour, in image
        // units.
        g2.setColor(UIManager.getColor("controlShadow"));
        if (offScreenImage != null) {
        	g2.drawRect(paintOffsetX, paintOffsetY, offScreenImage.getWidth(), offScreenImage.getHeight());
        }
		
		g2.setTransform(originalTransform);
	}

	/**
	 * Draws the ruler guides only when the grid is on and the new-guides feature is enabled.
	 * Guides are stored in canvas units and multiplied by scaleForDraw to reach image units. In
	 * SPREAD view the horizontal ruler's guides repeat on the right page, and the vertical ruler's
	 * guides run across both pages.
	 */
	private void drawPageGuides(Graphics2D g2) {
		if (   !showGrid 
            || 	!FeatureMap.getInstance().get("UseNewGuidesNotGrid")
		) {
			return;
		}
		AffineTransform tx = g2.getTransform();
		int paintOffsetX = Math.round((float)(offsetx/tx.getScaleX()));
		int paintOffsetY = Math.round((float)(offsety/tx.getScaleY()));
		
		// the Horizontal Guides, vertical sizer
    	Ruler ruler = Builder.mainDialog.getRuler(SwingConstants.HORIZONTAL);
    	int[] pageGuides = ruler.getPageGuides();
    	if (pageGuides != null) {
    		g2.setColor(Ruler.guideColor);
    		int scaledHt = ProjectDefines.CanvasHeight * scaleForDraw;
    		int scaledWt = ProjectDefines.CanvasWidth * scaleForDraw;
			for (int i=0; i<pageGuides.length; i++) {
				g2.drawLine(paintOffsetX+(pageGuides[i] * scaleForDraw), paintOffsetY, paintOffsetX+(pageGuides[i] * scaleForDraw), paintOffsetY+(scaledHt));
				if (viewMode == ViewMode.SPREAD) {
					g2.drawLine(paintOffsetX+(scaledWt+(pageGuides[i] * scaleForDraw)), paintOffsetY, paintOffsetX+(scaledWt+(pageGuides[i] * scaleForDraw)), paintOffsetY+(scaledHt));
				}
			}
    	}
    	
    	// the Vertical Guides, horizontal sizer
		ruler = Builder.mainDialog.getRuler(SwingConstants.VERTICAL);
    	pageGuides = ruler.getPageGuides();
    	if (pageGuides != null) {
    		g2.setColor(Ruler.guideColor);
    		int sizer = viewMode == ViewMode.SPREAD ? 2 : 1;
			for (int i=0; i<pageGuides.length; i++) {
				g2.drawLine(paintOffsetX, paintOffsetY+(pageGuides[i] * scaleForDraw), paintOffsetX+((sizer*ProjectDefines.CanvasWidth)*scaleForDraw), paintOffsetY+(pageGuides[i] * scaleForDraw));
			}
    	}
	}

	/**
	 * Reloads both rulers' guides from the page's guide properties, falling back to the root's
	 * properties. Values are comma-type lists parsed by Utility.toArray, and Integer.valueOf
	 * throws NumberFormatException for any entry that is not an integer. The root fallback needs
	 * root to be non-null.
	 */
	public void updatePageGuides() {
		Ruler ruler = Builder.mainDialog.getRuler(SwingConstants.HORIZONTAL);
		ruler.clearGuides();
		if (page != null) {
			String hGuides = page.getPropertyValue("projectGuidesH");
			if (hGuides == null) {
				hGuides = root.getPropertyValue("projectGuidesH");
			}
			if (hGuides != null) {
				String[] hGuidesArray = Utility.toArray(hGuides);
				for (String hGuide : hGuidesArray) {
					ruler.addPageGuide(Integer.valueOf(hGuide));
				}
			}
		}
        
		ruler = Builder.mainDialog.getRuler(SwingConstants.VERTICAL);
		ruler.clearGuides();
		if (page != null) {
			String vGuides = page.getPropertyValue("projectGuidesV");
			if (vGuides == null) {
				vGuides = root.getPropertyValue("projectGuidesV");
			}
			if (vGuides != null) {
				String[] vGuidesArray = Utility.toArray(vGuides);
				for (String vGuide : vGuidesArray) {
					ruler.addPageGuide(Integer.valueOf(vGuide));
				}
			}
		}
	}
	
	/**
	 * A component with no parent counts as active. Otherwise the component itself and each
	 * ancestor below the root must be enabled. Example: page, then a disabled section, then the
	 * project gives false. The root's own enabled flag is never checked.
	 */
	public boolean isPageActive(ProjectComponent pg) {
		// check this page and all the parent's to be sure all are active
		ProjectComponent parent = pg.getParent();
		boolean active = true;  // root
		if (parent == null) {
			return active;
		}
		
		if (!pg.isEnabled()) {
			return false;
		} else {
			parent = pg.getParent();
			for (;;) {
				if (parent.getParent() != null) {
					if (!( parent).isEnabled()) {
						active = false;
						break;
					} else {
						active = true;
					}
					parent = (parent).getParent();
					continue;
				} 
				break;
			}
			return active;
		}
	}

    /**
     * Returns a new canvas-size copy, scaled down from the offscreen image when scaleForDraw is 2.
     * In SPREAD view the whole double-width image, both halves included, is drawn into that single
     * canvas width.
     */
    public BufferedImage getOffScreenImage() {
        BufferedImage image = new BufferedImage(ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight,BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.drawImage(offScreenImage,0,0,ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight,null);
        g.dispose();
        return image;
    }
    
    /**
     * Requires offScreenG to be non-null, as resetCanvas checks before calling it. Afterwards
     * render() draws nothing until resetOffScreenImage creates new graphics.
     */
    public void clean() {
        offScreenG.dispose();
        offScreenG = null;
        border = null;
        cleanUpRootObjects();
	}

    /**
     * A null layout keeps child positions absolute. The sizes come from the current zoom and view
     * mode, so calling this after a zoom change resizes the panel.
     */
    private void jbInit() throws Exception {
        setLayout(null);
        setMinimumSize(canvasMin);
        Dimension dim = calculateDimension();
        setMaximumSize(dim);
        setPreferredSize(dim);
        border = new DropShadowBorder(Color.BLACK, SHADOW_BORDER_SIZE);
    }

    public void setScaleMode(ScaleMode mode) {
    	setScaleMode(mode, true);
    }
    /**
     * VARIABLE mode fits one page into the canvas container after subtracting the shadow and, when
     * shown, each ruler plus 10. Example: a 1000x700 remainder for an 800x600 canvas gives
     * min(1.25, 1.167) = 1.167. FIXED mode keeps the zoom and only resizes. Nothing beyond storing
     * the mode happens if the container is null.
     */
    public void setScaleMode(ScaleMode mode, boolean doRender) {
    	scaleMode = mode;
   	    Container parent = Builder.mainDialog.getCanvasContainer();
        if (parent != null) {
            Dimension view = parent.getSize();
            
            
          //adjust for viewport size and if ruler are shown
            logger.debug("width " + view.getWidth() + ", height " + view.getHeight());
            boolean bShowRuler = false;
    		String showRulerValue = Prefs.getInstance().getProperty("ShowRuler");
    		if (showRulerValue != null) {
    			bShowRuler = Boolean.valueOf(showRulerValue).booleanValue();
    		}
            
            if (mode == ScaleMode.VARIABLE) {
                view.width -= SHADOW_BORDER_SIZE;
                view.height -= SHADOW_BORDER_SIZE;
                
                if (bShowRuler) {
                	// adjust to account for ruler
                    view.height -= Builder.mainDialog.getRuler(SwingConstants.HORIZONTAL).getPreferredSize().height + 10;
                    view.width -= Builder.mainDialog.getRuler(SwingConstants.VERTICAL).getPreferredSize().width + 10;
                }
                
                double paintScaleY = view.getHeight() / ProjectDefines.CanvasHeight;
                double paintScaleX = view.getWidth() / ProjectDefines.CanvasWidth;
                scale.x = scale.y = Math.min(paintScaleX,paintScaleY);
				
            	// The preferred size is first set to the minimum, then set to the fitted size only
            	// when that size is smaller than the minimum. The fitted size always becomes the
            	// maximum and the current size.
            	setPreferredSize(canvasMin);

				Dimension dim = calculateDimension();
				if (dim.width < canvasMin.width || dim.height < canvasMin.height) {
					setPreferredSize(dim);
				}
				setMaximumSize(dim);				
				setSize(dim);
				
		        // the Ruler(s)
		        Ruler hRuler = Builder.mainDialog.getRuler(SwingConstants.HORIZONTAL);
		        hRuler.setRulerLength(dim.width);
		        Ruler vRuler = Builder.mainDialog.getRuler(SwingConstants.VERTICAL);
		        vRuler.setRulerLength(dim.height);
            } else {
            	Dimension dim = calculateDimension();
            	setPreferredSize(dim);
            	setSize(dim);
                Ruler hRuler = Builder.mainDialog.getRuler(SwingConstants.HORIZONTAL);
                hRuler.setRulerLength(dim.width);
                Ruler vRuler = Builder.mainDialog.getRuler(SwingConstants.VERTICAL);
                vRuler.setRulerLength(dim.height);
            }
            
    		// Need to rationalize the scale of the selected objects, also
    		List<PageObject> objs = getSelectedObjects();
        	if (objs != null && !objs.isEmpty() && page != null) {
       			for (int i = objs.size()-1; i >= 0; i--) {
       				PageObject obj = objs.get(i);
	       			Rectangle r = obj.getBoundary();
	                obj.getSelection().setBounds(r);
       			}
        	}
        	
            if (doRender) {
            	render();
            }
        }	
    }

    public ProjectComponent[] getPageSpread() {
    	return pageSpread;
    }
    
    /**
     * Reads the global pointer position rather than an event point, converts it to canvas units,
     * and picks the right page when x passes CanvasWidth. Example: zoom 0.5, offsetx 100 and panel
     * x 550 give 900, so the right page. The result can be null when that slot is empty.
     */
    public ProjectComponent getPageUnderMouse() {
    	ProjectComponent pc = page;
		if (viewMode == ViewMode.SPREAD) {
			Point pt = MouseInfo.getPointerInfo().getLocation();
			SwingUtilities.convertPointFromScreen(pt, this);
			pt.translate(-offsetx, -offsety);
			pt.x = (int)Math.round((pt.x / scale.x));
			pt.y = (int)Math.round((pt.y / scale.y));
			pc = pageSpread[0];
			if (pt.x > ProjectDefines.CanvasWidth) {
				pc = pageSpread[1];
			}
		}
		return pc;
    }
    
    public ViewMode getViewMode() {
    	return viewMode;
    }
	/**
	 * Changing the mode re-pairs the pages, resizes the offscreen image through setPageSpread, and
	 * redraws immediately.
	 */
	public void setViewMode(ViewMode pViewMode) {
		viewMode = pViewMode;
		setPageSpread();
		render();
	}
    /**
     * Pairs the page with a neighbour by its index among its siblings. With a photo cover, indices
     * 0 and 1 each sit alone on the right, and the last page sits alone on the left. Otherwise an
     * even index pairs with idx+1 on its right and an odd index pairs with idx-1 on its left.
     * Example with 8 pages: 4 gives [4,5], 6 gives [6,null], 3 gives [2,3]. An index of -1 leaves
     * the page alone on the left.
     */
    private void setPageSpread() {
    	if (page != null) {
	    	switch (viewMode) {
		    	case SPREAD: {
					boolean photoCover = true;
					if (root != null) {
						photoCover = !((Project)root).getPropertyValueBoolean("bookHasNonPhotoCover");
					}
		    		List<ProjectComponent> pageList = page.getParent().getSubComponents();
		    		int idx = pageList.indexOf(page);
		    		if (photoCover) {
						if (idx == 0) {
							pageSpread[0] = null;
							pageSpread[1] = page;
			    		} else if (idx == 1) {
							pageSpread[0] = null;	// first page
							pageSpread[1] = page;
			    		} else if (idx == pageList.size()-1) {
							pageSpread[0] = page;	// last page
							pageSpread[1] = null;
			    		} else if (idx > 1 && idx < pageList.size()-1) {
			    			boolean even = idx%2 == 0;
			    			if (even) {
			    				pageSpread[0] = page;
			    				if (idx+1 == (pageList.size()-1)) {
									pageSpread[1] = null;	// last page is odd index
			    				} else {
									pageSpread[1] = pageList.get(idx+1);
			    				}
				    		} else {
							pageSpread[0] = pageList.get(idx-1);
							pageSpread[1] = page;
			    			}
			    		} else {
			    			boolean odd = idx%2 != 0;
			    			if (odd) {
								pageSpread[0] = page;	// last page odd
								pageSpread[1] = null;
			    			} else {
								pageSpread[0] = pageList.get(idx-1);
								pageSpread[1] = page;
			    			}
			    		}
		    			
		    		} else {
		    			// page[0] cover
		    			if (idx == 0) {
							pageSpread[0] = null;	// first page
							pageSpread[1] = page;
			    		} else if (idx > 0 && idx < pageList.size()-1) {
			    			boolean odd = idx%2 != 0;
			    			if (odd) {
			    				pageSpread[0] = page;
			    				pageSpread[1] = pageList.get(idx+1);
				    		} else {
								pageSpread[0] = pageList.get(idx-1);
								pageSpread[1] = page;
			    			}
			    		} else {
			    			boolean odd = idx%2 != 0;
			    			if (odd) {
								pageSpread[0] = page;	// last page odd
								pageSpread[1] = null;
			    			} else {
								pageSpread[0] = pageList.get(idx-1);
								pageSpread[1] = page;
			    			}
			    		}
		    		}
		    		// Reallocates the image at double width. The SINGLE branch shrinks it back to
		    		// one page width.
		    		resetOffScreenImage();
		    		break;
		    	}
	    		case SINGLE: {
	    			pageSpread[0] = page;
	    			pageSpread[1] = null;
		    		resetOffScreenImage();
	    			break;
	    		}
	    		default:
	    			break;
		    }
    	}
    }
    
	/**
	 * Example: an 800x600 canvas at zoom 0.5 gives 400x300 in SINGLE view and 800x300 in SPREAD
	 * view.
	 */
	public Dimension calculateDimension() {
		if (viewMode == ViewMode.SINGLE) {
			return new Dimension((int)Math.round(ProjectDefines.CanvasWidth * scale.x), (int)Math.round(ProjectDefines.CanvasHeight * scale.y));
		}
		return new Dimension((int)Math.round(ProjectDefines.CanvasWidth*2 * scale.x), (int)Math.round(ProjectDefines.CanvasHeight * scale.y));
	}

	/**
	 * Called by a selection handle, the Observable, with a ChangeObjectData argument. Nothing
	 * happens unless objects are selected and a page is set. Moves apply to every selected object;
	 * rotate and size apply only to the object whose selection sent the event. Every handled
	 * action ends by redrawing and re-rendering the page.
	 */
	@Override
	public void update(Observable o, Object arg) {
		
		List<PageObject> objs = getSelectedObjects();
    	if (objs != null && !objs.isEmpty() && page != null) {
	    	ChangeObjectData cod = (ChangeObjectData)arg;    	
	    	if (cod.action == ChangeObjectData.Action.MOVE) {
	    		if (cod.newRect.x == 0 && cod.newRect.y == 0) {
	    			return;
	    		}
	    		// Move deltas arrive in screen pixels and are converted to canvas units, with a
	    		// minimum of one unit. Example: at zoom 4 a 1-pixel nudge gives round(0.25) = 0,
	    		// which becomes 1.
	    		int deltaX = Math.round(cod.newRect.x / (float) scale.x);
	    		int deltaY = Math.round(cod.newRect.y / (float) scale.y);
	    		if (deltaX == 0 && cod.newRect.x != 0) {
	    			deltaX = cod.newRect.x < 0 ? -1 : 1;
	    		}
				if (deltaY == 0 && cod.newRect.y != 0) {
	    			deltaY = cod.newRect.y < 0 ? -1 : 1;
				}
				
    			// All moved objects and any page transfers go into one compound edit, so a
    			// multi-object move undoes as a single step.
    			Undo_MoveCompoundEdit compoundMoveUndo = new Undo_MoveCompoundEdit(); // compound edit for multi-move
    			ProjectComponent mousePage = getPageUnderMouse();
    			boolean changeActivePage = false;
	    		for (int i = objs.size()-1; i >= 0; i--) {
		    		PageObject obj = objs.get(i);
	    			Rectangle r = obj.getBoundary();
	    			
	    			// This flag is set further down on a linked object that was already
	    			// repositioned from its spanner during this same loop, so it is not moved a
	    			// second time.
	    			if (obj.getPropertyValueBoolean("skipNextMove")) {
	    				// skip moving the spanning object because linked move already moved it and this object will be removed
	    				obj.removeProperty("skipNextMove");
	    				
	    			} else {
		    			compoundMoveUndo.addEdit(new Undo_MoveEdit(obj, r));
	
			    		r.translate(deltaX, deltaY);
		
		    			// The intersection test uses the rotated bounds, so a rotated object still
		    			// touching the canvas is not treated as having left it.
		    			Rectangle objRect = (Rectangle) r.clone();
		    			int rotation = obj.getPropertyValueInt("rotation");
		    			if (rotation != 0) {
			    			// rotate everything first
			    			AffineTransform t = AffineTransform.getRotateInstance(
			    					Math.toRadians(rotation), 
			    					objRect.x + objRect.width/2, 
			    					objRect.y + objRect.height/2);
			    			Shape rotatedShape = t.createTransformedShape(r);
			    			objRect = rotatedShape.getBounds();
		    			}
		    			
		    			Rectangle canvasRect = new Rectangle(0, 0, ProjectDefines.CanvasWidth, ProjectDefines.CanvasHeight);
		    			boolean moveToNewPage = false;
		    			// In SPREAD view, an object pushed fully off its page while the mouse is
		    			// over the facing page is tested again one page width over. Example: an
		    			// object at x 820, width 80, dragged toward the right page shifts by -800
		    			// to x 20, intersects, and moves to that page.
		    			if (!objRect.intersects(canvasRect) && viewMode == ViewMode.SPREAD && mousePage != null && !page.equals(mousePage)) {
		    				// object being move maybe trying to move to another page
			    			int xShift = mousePage.equals(pageSpread[0]) ? ProjectDefines.CanvasWidth : -ProjectDefines.CanvasWidth;
			    			objRect.translate(xShift, 0);
			    			if (objRect.intersects(canvasRect)) {
				    			// try the shifted position to see if we can move to another page
				    			r.translate(xShift, 0);
				    			moveToNewPage = true;
			    			}
		    			}
		    			
		    			if (ProjectCanvas.snapToGrid) {}
		    			obj.setObjectRect(r);
		    			
		    			// A spanning object that changes page stops spanning, and its linked copy
		    			// takes its bounds. Any other object is removed from its page and added to
		    			// the mouse's page, with remove and add edits recorded in that order.
		    			if (moveToNewPage) {
		    				if (obj.isSpanning()) {
		    					enableSpanning(obj, false);
			    				if (obj instanceof SpannerObject) {
			    					PageObject linkedObj = ((SpannerObject)obj).getLinkedObject();
			    					linkedObj.setObjectRect(obj.getBoundary());
			    				}
		    				}
			    			if (!(obj instanceof SpannerObject)) {
				    			// change the parent of the object and add to new parent
				    			Page objPage = (Page) obj.getParentComponent();
					    		int index = objPage.getPageObjects().indexOf(obj);
				    			compoundMoveUndo.addEdit(new Undo_RemoveEdit(objPage, obj, index));
				    			obj.getParentComponent().removePageObject(index);
				    			objPage.redraw = true;
				    			
				    			mousePage.addPageObject(obj);
				    			obj.setParentComponent(mousePage);
				    			compoundMoveUndo.addEdit(new Undo_AddEdit(mousePage, obj));
			    			}
			    			changeActivePage = true;
		    			} else if (viewMode == ViewMode.SPREAD && obj.isSpanning()) {

		    				// object moved but did not leave the page, but may be trying to move off the spread
			    			if (!doesObjectCrossPageBoundary(obj)) {
					    		enableSpanning(obj, false);
	
			    				if (obj instanceof SpannerObject) {
				    				SpannerObject spanner = (SpannerObject) obj;
				    				PageObject linkedObj = spanner.getLinkedObject();
				    				int index = linkedObj.getParentComponent().getPageObjects().indexOf(linkedObj);
				    				compoundMoveUndo.addEdit(new Undo_RemoveEdit(linkedObj.getParentComponent(), linkedObj, index));
				    				linkedObj.getParentComponent().removePageObject(index);
				    				linkedObj.getParentComponent().redraw = true;
	
				    				linkedObj.setObjectRect(spanner.getBoundary());
				    				page.addPageObject(linkedObj);
				    				compoundMoveUndo.addEdit(new Undo_AddEdit(page, linkedObj));
				    				linkedObj.setParentComponent(page);
				    				linkedObj.setPropertyValueBoolean("skipNextMove", Boolean.TRUE);	// skip moving this linked object since it has turned into a non-linked object
			    				}
			    			} else {
			    				// still spanning - refresh the linked object's page
		    					if (obj instanceof SpannerObject) {
		    						SpannerObject spanner = (SpannerObject) obj;
		    						PageObject linkedObj = spanner.getLinkedObject();
		    						if (linkedObj != null) {
		    							linkedObj.getParentComponent().redraw = true;
		    						}
		    					} else {
		    						PageObject spanner = obj.findLinkedObject();
			    					if (spanner != null) {
			    						spanner.getParentComponent().redraw = true;
			    					}
		    					}
			    			}
		    			}
	    			}
	    		}
	    		// The edit is posted only if something was recorded. The loop can record nothing
	    		// when every selected object is flagged to be skipped.
	    		compoundMoveUndo.end();
	    		if (compoundMoveUndo.firstEdit() != null) {
	    			Builder.mainDialog.getUndoSupport().postEdit(compoundMoveUndo);
	    		}
	    		
	    		// show location in status area
				Rectangle r = getSelectedObjectsRect();
				if (r != null) {
				    Builder.mainDialog.getStatusArea().setText("X:" + r.x + " Y:" + r.y);
				}
	    		
	    		// After an object changes page, the selection is cleared and the mouse's page
	    		// becomes the current page. The page table moves forward when that page was the
	    		// right-hand one.
	    		if (changeActivePage) {
	    			setSelectedObject(null);
	    			cleanUp();
	    			boolean next = mousePage == pageSpread[1];
	    			setPage(mousePage);
	    			(Builder.mainDialog.getPageTable()).selectNextPage(next);
	    		}
	    		
	    	} else if (cod.action == ChangeObjectData.Action.SUCKUP) {
	    		// Fills the placeholder image given in cod with the selected object's file. The
	    		// field is cleared first so a repeated notification does nothing. A placeholder
	    		// inside a group lets the group rearrange instead.
	    		PageObject destination = cod.object;	// the object to fill
	    		cod.object = null;		// clear it to avoid the suckup being done again
	    		
		    	if (destination != null) {
		    		GroupObject group = GroupObject.getObjectsGroup(page, destination);
		    		if (group != null) {
		    			PageObject source = getSelectedObject();
		    			group.setFillGroupArrangement(source);
	
		    		} else {
			    		// The property edit and the removal of the source object are combined so
			    		// the whole fill undoes as one step. The high-resolution size is copied
			    		// only when the source has one.
			    		CompoundEdit multiUndo = new CompoundEdit();
			    		Undo_PropertyEdit undo = new Undo_PropertyEdit(destination, "Insert Photo", "fileName", null); 
			    		undo.addElement("originalFile", null);
			    		undo.addElement("hiresFileName", null);
		
			    		multiUndo.addEdit(undo);
		
			    		PageObject source = getSelectedObject();
			    		String str = source.getPropertyValue("fileName");
			    		destination.setPropertyValue("fileName", str);
			    		str = source.getPropertyValue("originalFile");
			    		destination.setPropertyValue("originalFile", str);
		
			    		str = source.getPropertyValue("hiresFileName");
			    		destination.setPropertyValue("hiresFileName", str);
			    		if (source.getPropertyValue("hires_Width") != null) {  // image may not be hires, use dimensions from source
			    			destination.setPropertyValueInt("hires_Width", source.getPropertyValueInt("hires_Width"));
			    			destination.setPropertyValueInt("hires_Height", source.getPropertyValueInt("hires_Height"));
			    		}
						destination.setInitFlag(false);
		    					    		
			    		// The destination keeps its templateobj flag, is fitted to its frame, and
			    		// becomes the selection. The source is removed from the page and cleaned
			    		// only if it belongs to the current page.
			    		destination.setPropertyValueBoolean("templateobj", true);  // keep this a TO
			    		((ImageObject)destination).setBestFit();
		    			setSelectedObject(destination);
		    			destination.getParentComponent().redraw = true;
			    		int index = page.getPageObjects().indexOf(source);
		    			if (index >= 0) {
				    		page.removePageObject(index);		// remove the from PO from the page object list
				    		Undo_RemoveEdit remove = new Undo_RemoveEdit(page, source, index);
				    		multiUndo.addEdit(remove);
			    			source.clean();
		    			}
		    			multiUndo.end();
		    			Builder.mainDialog.getUndo().postEdit(multiUndo);
		    			page.redraw = true;
		    			
			    		render();
		
			    		((ImageObject)destination).resetAnchors(destination.getBoundary());
			    		Builder.mainDialog.setProjectDirty();
			    		Builder.mainDialog.getAlbumEditPanel().selectPageObject(getSelectedObject()); // message the panel again 
		    		}
		    	}
		    	
	    	} else if (cod.action == ChangeObjectData.Action.ROTATE) {
	    		// Only the object whose selection handle sent the event is rotated. Its old
	    		// rotation is posted to undo before the new value is applied.
	    		boolean done = false;
	    		for (int i = objs.size()-1; i >= 0 && !done; i--) {
		    		PageObject obj = objs.get(i);
		    		if (obj.getSelection() == o) {
		    			Builder.mainDialog.getUndo().postEdit(new Undo_Rotation(obj, obj.getPropertyValueInt("rotation")));
		    			obj.setRotation(cod.rotation);
		    			Builder.mainDialog.getAlbumEditPanel().editPageObject(obj);
		    			Builder.mainDialog.setProjectDirty();
		    			done = true;
		    		}
	    		}
	    			
	    	} else {			// SIZE by one of the anchors
	       		// The resize rectangle arrives in screen coordinates and is converted in place to
	       		// canvas units before it is compared with the object's bounds.
	       		deScaleScreenRect(cod.newRect);
	       		boolean done = false;
	       		CompoundEdit undo = new CompoundEdit();
	       		for (int i = objs.size()-1; i >= 0 && !done; i--) {
	   	    		PageObject obj = objs.get(i);
		    		if (obj.getSelection() == o) {
		    			Rectangle bounds = obj.getBoundary();
			    		// Growth is checked only when the width or height increases. If the user
			    		// declines, the method returns without rendering.
			    		if (cod.newRect.width > bounds.width || cod.newRect.height > bounds.height) {
							if (!isGrowOK(obj, cod.newRect)) {
								return;
							}
			    		}
		    			
		    			if (obj instanceof ImageObject) { // only Designer Series Paper gets cropped
		    				cropIfDSP(obj, cod, undo);
	    				}
	
				    	// An unchanged rectangle records no move edit. The compound edit is posted
				    	// only if it holds a significant edit.
				    	if (!bounds.equals(cod.newRect)) {
					    	undo.addEdit(new Undo_MoveEdit(obj, bounds));
					    	if (ProjectCanvas.snapToGrid) {}
					    	obj.setObjectRect(cod.newRect);
					    	if (obj instanceof LineObject) {
					    		Builder.mainDialog.getAlbumEditPanel().editPageObject(obj);	// update X and Y on the gallery tab
					    	}
				    	}
				    	done = true;
		    		}
	       		}
	
	    		undo.end();
	    		if (undo.isSignificant()) {
	    			Builder.mainDialog.getUndo().postEdit(undo);
	    		}
	    	}
			
			page.redraw = true;
			render();
			// getSelectedObjects builds a new list on every call, so clearing it does not change
			// the page's objects.
			objs.clear();
    	}
	}

	// turn spanning on or off for the object
	private void enableSpanning(PageObject pageObj, boolean enable) {
    	SetObjectToSpan spanAction = (SetObjectToSpan) ActionFactory.getAction(SetObjectToSpan.class);
    	spanAction.doSpanning(pageObj, enable);
	}

	/**
	 * A right-page object crosses the centre when its left edge is negative. A left-page object
	 * crosses when its right edge exceeds CanvasWidth. Example: x 760 with width 80 on the left
	 * page reaches 840, which exceeds 800, so it crosses.
	 */
	private boolean doesObjectCrossPageBoundary(PageObject pageObj) {
		boolean crossesBoundary = false;
		
		ProjectComponent objPage = pageObj.getParentComponent();
		boolean onRightPage = objPage.equals(pageSpread[1]);
		Rectangle bounds = pageObj.getBoundary();
		
		if (onRightPage) {
			if (bounds.x <0) {
				crossesBoundary = true;
			}
		} else {
			if (bounds.x+bounds.width > ProjectDefines.CanvasWidth) {
				crossesBoundary = true;
			}
		}
        
		return crossesBoundary;
	}		
	
	/**
	 * Objects whose originalFile contains a specific marker text, resized in one dimension only,
	 * skip the check because they are cropped rather than scaled. Otherwise, if the image is too
	 * small, a dialog appears: OK allows the resize, the extra button lets the hires preview
	 * decide, and any other choice refuses.
	 */
	private boolean isGrowOK(PageObject obj, Rectangle newRect) {
		boolean ok = true;
		String name = obj.getPropertyValue("originalFile");
		if (name != null && name.contains("Designer Series Paper")) {	// paper is cropped rather than scaled
			Rectangle bounds = obj.getBoundary();
			if (newRect.height == bounds.height || newRect.width == bounds.width) {
				// only one dimension changes - no growth check
				return ok;
			}
		}
		if (!obj.checkImageGrowth(newRect, null)) {
			// image too small for size, confirm the user wants to continue growing or the page-object size
			MsgDlgWithCheckBox mBox = new MsgDlgWithCheckBox(
					Builder.mainDialog.getFrame(), 
					Res.get("GrowPixelMsg"), 
					"GrowPhotoKey", 
					"Preview"
				);
			if (!mBox.ok) {
				if (mBox.extraBtnClicked) {
					HiresPreviewAction action = (HiresPreviewAction) ActionFactory.getAction(HiresPreviewAction.class);
					ok = action.showHiResPreview(obj, newRect);
				} else {
					ok = false;
				}
			}
		}
		return ok;
	}

	/**
	 * For images whose originalFile contains the marker text, moving one edge changes the shown
	 * subimage instead of scaling it. Each branch detects one edge by which coordinates stayed
	 * fixed and clamps the change at the image's edge. Example with scale 1: subRect.x 10 and the
	 * left edge dragged 30 outward gives grow -30, clamped to -10, while newRect moves back 20.
	 */
	private void cropIfDSP(PageObject obj, ChangeObjectData cod, CompoundEdit undo) {
		String name = obj.getPropertyValue("originalFile");
		if (name != null && name.contains("Designer Series Paper")) {
			Rectangle bounds = obj.getBoundary();
			Rectangle subRect = obj.getSubRect();
			// The ratio of subimage pixels to boundary units is used to turn boundary changes into
			// subimage changes.
			float scaleX = subRect.width / (float)bounds.width;
			float scaleY = subRect.height / (float)bounds.height;
			int grow = 0;
			if (cod.newRect.x != bounds.x && cod.newRect.height == bounds.height) {
				// left side moved - clip left of the image
				grow = cod.newRect.x - bounds.x;
		    	if (subRect.x + grow < 0) {
		    		// cant go past the left edge of the image
		    		int maxGrow = -subRect.x;
	    			cod.newRect.x -= (grow - maxGrow);
	    			cod.newRect.width += (grow - maxGrow);
	    			grow = maxGrow;
		    	}
				subRect.x += Math.round(grow * scaleX);
				int wGrow = cod.newRect.width - bounds.width;
				subRect.width += Math.round(wGrow * scaleX);

			} else if (cod.newRect.y != bounds.y && cod.newRect.width == bounds.width) {
				// top side moved - clip top of the image
				grow = cod.newRect.y - bounds.y;
		    	if (subRect.y + grow < 0) {
		    		// cant go past the top edge of the image
		    		int maxGrow = -subRect.y;
	    			cod.newRect.y -= (grow - maxGrow);
	    			cod.newRect.height += (grow - maxGrow);
	    			grow = maxGrow;
		    	}
				subRect.y += Math.round(grow * scaleY);
				int hGrow = cod.newRect.height - bounds.height;
				subRect.height += Math.round(hGrow * scaleY);

			} else if (cod.newRect.x == bounds.x && cod.newRect.height == bounds.height) {
				// right side moved - off the right side of the image
				grow = cod.newRect.width - bounds.width;
		    	if (subRect.x + subRect.width + grow > ((ImageObject)obj).getCurrentImage().getWidth()) {
		    		// cant go past the right edge of the image
		    		int maxGrow = ((ImageObject)obj).getCurrentImage().getWidth() - (subRect.x + subRect.width);
	    			cod.newRect.width -= (grow - maxGrow);
	    			grow = maxGrow;
		    	}
				subRect.width += Math.round(grow * scaleX);

			} else if (cod.newRect.y == bounds.y && cod.newRect.width == bounds.width) {
				// bottom side moved - off the bottom of the image
				grow = cod.newRect.height - bounds.height;
		    	if (subRect.y + subRect.height + grow > ((ImageObject)obj).getCurrentImage().getHeight()) {
		    		// cant go past the bottom edge of the image
		    		int maxGrow = ((ImageObject)obj).getCurrentImage().getHeight() - (subRect.y + subRect.height);
	    			cod.newRect.height -= (grow - maxGrow);
	    			grow = maxGrow;
		    	}
				subRect.height += Math.round(grow * scaleY);
			}
			// The modify edit is added before adjustSubimage changes the object, and only when an
			// edge actually moved.
			if (grow != 0) {
				Undo_ModifyEdit subUndo = new Undo_ModifyEdit(obj);
				undo.addEdit(subUndo);
				
				((ImageObject)obj).adjustSubimage(subRect);
			}
		}
	}
	
	/**
	 * In SPREAD view, when the mouse is over the other page, switches to it as a page-table click
	 * would. If the mouse is off the spread entirely, the current page is restored and false is
	 * returned so a drop is cancelled. The page table selection moves with background page changes
	 * turned off around it.
	 */
	private boolean checkSpreadPageEvent() {
		boolean proceed = true;
		if (viewMode == ViewMode.SPREAD) {
			ProjectComponent mousePage = getPageUnderMouse();
			if (mousePage != page) {					// different page than mouse - switch (simulate a page-table click)
				ProjectComponent currPage = page;
				// Whether the selection changed decides between a full render and only setting the
				// page.
				boolean render = setSelectedObject(null); 
				
				cleanUp();
				
				if (render) {
					render(mousePage != null ? mousePage : currPage);	// mouse might be off the spread if a slide is dropped here
				} else {
					setPage(mousePage != null ? mousePage : currPage);	// mouse might be off the spread if a slide is dropped here
				}
    			if (mousePage == null) {
    				// cancel - slide was dropped on nothing
    				proceed = false;
    	    		render();
    			}
				if (proceed) {
	    			// reset this page in the page table
					PageTable pageTable = (PageTable)Builder.mainDialog.getPageTable().getJList();
	    			pageTable.changePageInBackground(false);
	    			if (mousePage == pageSpread[0]) {
	    				pageTable.selectNextPage(false);
	    			} else {
	    				pageTable.selectNextPage(true);
	    			}
	    			pageTable.changePageInBackground(true);
				}
			}
		}
		return proceed;
	}

	/**
	 * Maps the page table's selected index to a child of the section. An empty section, or a
	 * negative mapped index, returns the section itself when multiple sections are supported and
	 * null otherwise.
	 */
	public ProjectComponent getSlideShowPage(Category section) {
		List<ProjectComponent> list = section.getSubComponents();
		if (list.size() > 0) {
			JList jlist =  (Builder.mainDialog.getPageTable()).getJList();
			int column = jlist.getSelectedIndex();
			column = ProjectUtils.pageIndexToSubComponentIndex(section, column);
			if (column >= 0) {
				return list.get(column);
			}
		}
		
		return FeatureMap.getInstance().get("SupportMultiSection") ? section : null;
	}

	/**
	 * Needs the current page's parent to be a Category. Only the raw index is checked against the
	 * list size; the mapped index is used unchecked.
	 */
	public Page getSlideShowPage(int index) {
		if (page != null) {
			Category section = (Category) page.getParent();
			List<ProjectComponent> list = section.getSubComponents();
			if (list.size() > 0 && index < list.size()) {
				return (Page) list.get(ProjectUtils.pageIndexToSubComponentIndex(section, index));
			} 
		}
		return null;
	}

	/**
	 * Returns the topmost unlocked object under a canvas point, scanning from the end of the list.
	 * The page is the one under the mouse in SPREAD view. Pages without an overlay yield null.
	 */
	public PageObject getObjectAtLocation(Point p) {
		PageObject obj = null;

		ProjectComponent canvasPage = page;
		if (viewMode == ViewMode.SPREAD) {
			canvasPage = getPageUnderMouse();
		}
		
		if (canvasPage != null && canvasPage.hasOverlay()) {
	    	List<PageObject> list = canvasPage.getPageObjects();
			if (list != null) {
				boolean found = false;
				int n = list.size();
		   		while (n > 0 && !found) {	// this looks back through the list (from last to first)
		   			n--;
		   			obj = list.get(n);
		   			if (!obj.isLocked() 
		   				&& obj.containsPoint(p)) {
		   				found = true;
		   			}
		   		}
		   		if (!found) {
		   			obj = null;
		   		}
			}
		}
		
   		return obj;
	}
	
	/**
	 * Unlike getObjectAtLocation, this includes locked objects, ignores the overlay flag and looks
	 * only at the current page.
	 */
	public PageObject getAnyObjAtLocation(Point p) {
		PageObject obj = null;
		if (page != null) {
	    	List<PageObject> list = page.getPageObjects();
			if (list != null) {
				boolean found = false;
				int n = list.size();
		   		while (n > 0 && !found) {	// this looks back through the list (from last to first)
		   			n--;
		   			obj = list.get(n);
		   			if (obj.containsPoint(p)) {
		   				found = true;
		   			}
		   		}
		   		if (!found) {
		   			obj = null;
		   		}
			}
		}

		return obj;
	}
	
	public boolean isRightHandPage() {
		boolean rightPage = false;
		if (viewMode == ViewMode.SPREAD) {
			if (page == pageSpread[1]) {
				rightPage = true;
			}		
		}
		return rightPage;
	}
	
	/**
	 * Finds the topmost empty image placeholder (no fileName) under the point, following a spanner
	 * to its linked object. For a group that holds a placeholder at the point, the group itself is
	 * returned, not the image inside it.
	 */
	public PageObject getPhotoTemplateAtLocation(Point pt) {
		PageObject obj = null;

		ProjectComponent canvasPage = page;
		if (viewMode == ViewMode.SPREAD) {
			canvasPage = getPageUnderMouse();
		}
		
		if (canvasPage != null && canvasPage.hasOverlay()) {
	    	List<PageObject> list = canvasPage.getPageObjects();
			if (list != null) {
				boolean found = false;
				int n = list.size();
		   		while (n > 0 && !found) {	// this looks back through the list (from last to first)
		   			n--;
		   			obj = list.get(n);
		   			if (!obj.isLocked() 
		   				&& obj.containsPoint(pt)) {
			   			if (obj instanceof SpannerObject) {
			   				obj = ((SpannerObject)obj).getLinkedObject();
			   			}
		   				if (obj instanceof ImageObject 
		   					&& obj.getPropertyValue("fileName") == null
		   				) {
			   				found = true;
		   				} else if (obj instanceof GroupObject) {
		   					PageObject po = ((GroupObject)obj).getPhotoTemplateAtLocation(pt);
			   				if (po != null) {
			   					found = true;
			   				}
		   				}
		   			}
		   		}
		   		if (!found) {
		   			obj = null;
		   		}
			}
		}
		
   		return obj;
	}

	/**
	 * Returns the first selected object in list order, or null if none is selected.
	 */
	public PageObject getSelectedObject() {
		if (page != null) {
	    	List<PageObject> list = page.getPageObjects();
			if (list != null) {
		    	Iterator<PageObject> i = list.iterator();
		   		while (i.hasNext()) {
			   		PageObject obj = i.next();
		   			if (obj.isSelected()) {
		   				return obj;
		   			}
		   		}			
			}
		}
   		return null;
	}
	
	/**
	 * Returns null rather than an empty list when nothing is selected, so callers check for null.
	 */
	public List<PageObject> getSelectedObjects() {
		List<PageObject> objs = null;
		if (page != null) {
			for (PageObject obj : page.getPageObjects()) {
		   		if (obj.isSelected()) {
			   		if (objs == null)
			   		{
			   			objs = new ArrayList<>();
			   		}
		   			objs.add(obj);
		   		}
			}
		}
   		return objs;
	}
	
	public int countSelectedObjects() {
		int count = 0;
		if (page != null) {
	    	List<PageObject> list = page.getPageObjects();
			if (list != null) {
		    	Iterator<PageObject> i = list.iterator();
		   		while (i.hasNext()) {
			   		PageObject obj = i.next();
		   			if (obj.isSelected()) {
		   				count++;
		   			}
		   		}			
			}
		}
   		return count;
	}
	
	public int countImageObjects() {
		int count = 0;
		if (page != null) {
	    	List<PageObject> list = page.getPageObjects();
			if (list != null) {
		    	Iterator<PageObject> i = list.iterator();
		   		while (i.hasNext()) {
			   		PageObject obj = i.next();
			   		if (obj instanceof ImageObject) { 
			   			count++;
			   		}
		   		}
			}
		}
   		return count;
	}
	
	/**
	* pass null to clear all selected objects
	* @param obj
	* @return true if the selection changed
	*/
	public boolean setSelectedObject(PageObject obj) {
		boolean changed = false;
		if (page != null) {
			if (obj == null || (obj != null && !obj.isSelected())) {
		    	List<PageObject> list = page.getPageObjects();
				if (list != null) {
			    	Iterator<PageObject> it = list.iterator();
			   		while (it.hasNext()) {
				   		PageObject pageObj = it.next();
				   		if (pageObj.isSelected()) {
				   			changed = true;
				   		}
				   		pageObj.setSelected(false);
				   	}
					}
				
				if (obj != null) {
					obj.setSelected(true);
			   		changed = true;
				}
			}
		}
   		return changed;
	}
	
	/**
	 * With shift held, obj's selection is toggled and true is returned, even when obj is null.
	 */
	public boolean setSelectedObject(PageObject obj, boolean shiftDown) {
		if (shiftDown) {
			if (obj != null) {
				obj.setSelected(!obj.isSelected());
			}
			return true;
		}
		return setSelectedObject(obj);
	}
	
	/**
	 * Get the Rectangle rect surrounding the selected objects 
	 */
	public Rectangle getSelectedObjectsRect() {
		Rectangle rect = null;
		if (page != null) {
	    	List<PageObject> list = page.getPageObjects();
			if (list != null) {
		    	Iterator<PageObject> i = list.iterator();
		   		while (i.hasNext()) {
			   		PageObject obj = i.next();
			   		if (obj.isSelected()) {
			   			if (rect == null) {
			   				rect = obj.getBoundary();
			   			} else {
				   			rect.add(obj.getBoundary());
			   			}
			   		}
		   		}			
			}
		}
   		return rect;
	}
	
	/**
	 * This inflates the boundary first (such as to include borders)
	 */
	public Rectangle getSelectedObjectsRectWithBorders() {
		Rectangle rect = null;
		if (page != null) {
	    	List<PageObject> list = page.getPageObjects();
			if (list != null) {
		    	Iterator<PageObject> i = list.iterator();
		   		while (i.hasNext()) {
			   		PageObject obj = i.next();
			   		if (obj.isSelected()) {
			   			Rectangle r = obj.getBoundary();
			   			int matSize = 0;
			   			if (obj instanceof ImageObject) {
			   				if (obj.getPropertyValueBoolean("matte")) {
			   					matSize = obj.getPropertyValueInt("mattewidth");
			   				}
			   				
			   			} else if (obj instanceof ShapeObject) {
			   				matSize = obj.getPropertyValueInt("outlineThickness"); 
			   			}
			   			r.grow(matSize, matSize);
			   			if (rect == null) {
			   				rect = r;
			   			} else {
				   			rect.add(r);
			   			}
			   		}
		   		}			
			}
		}
   		return rect;
	}
	
	/**
	 * The edit's display names come from its first child edit, so a compound move is named after
	 * the first recorded move.
	 */
	private class Undo_MoveCompoundEdit extends CompoundEdit {
		protected UndoableEdit firstEdit() {
	        int count = edits.size();
            if(count > 0) {
                return edits.elementAt(0);
            } else {
            	return null;
            }
		}
        @Override
		public String getPresentationName() {
        	UndoableEdit first = firstEdit();
            if(first != null) {
                return first.getPresentationName();
            } else {
            	return super.getPresentationName();
            }
        }
        @Override
		public String getUndoPresentationName() {
            UndoableEdit first = firstEdit();
            if(first != null) {
                return first.getUndoPresentationName();
            } else {
            	return super.getUndoPresentationName();
            }
		}
        @Override
		public String getRedoPresentationName() {
            UndoableEdit first = firstEdit();
            if(first != null) {
                return first.getRedoPresentationName();
            } else {
            	return super.getRedoPresentationName();
            }
		}		
	}
	
	/**
	 * Deletes the given objects from canvasPage and reports whether the list was non-empty; it
	 * still returns true when canvasPage is null. Locked text linked to a selected shape is
	 * appended first. Removed objects are gathered into one remove edit, which is posted directly
	 * or added to the supplied compound edit.
	 */
	private boolean deleteObjectsFromPage(ProjectComponent canvasPage, List<PageObject> objs, CompoundEdit compoundEditUndo, boolean redraw) {
		boolean someDeleted = false;
		
    	if (objs != null && !objs.isEmpty()) {
    		if (canvasPage != null) {
				// This loop starts from the original size, so text objects appended here are not
				// examined again.
				for (int i = objs.size()-1; i >= 0; i--) {
		    		PageObject obj = objs.get(i);
		    		if (obj instanceof ShapeObject) {
		    			TextObject textObject = ((ShapeObject)obj).getLinkedTextObject();
		    			if (textObject != null && textObject.isLocked()) {
		    				objs.add(textObject);
		    			}
		    		}
		    	}
	    		
	    		Undo_RemoveEdit remove = null;
				// Objects are processed from the end of the list. When the list is in page order,
				// this leaves the indices of the remaining earlier objects unchanged as later ones
				// are removed.
				for (int i = objs.size()-1; i >= 0; i--) {
		    		PageObject obj = objs.get(i);
		    		int index = canvasPage.getPageObjects().indexOf(obj);
	    			if (index >= 0) {
			    		obj.clean();
			    		
			    		// A template object that holds a file is reset to an empty placeholder
			    		// rather than removed. It keeps its bounds, rotation, frame type with its
			    		// shape settings, shadow and matte, and gets its own modify edit.
			    		if (   obj.getPropertyValueBoolean("templateobj")
			    			&& obj.getPropertyValue("fileName") != null // only save TO's with content for undo
			    		) {
			    			// template objects with content are reset instead of removed
			    			Undo_ModifyEdit mod = new Undo_ModifyEdit(obj);
			    			Builder.mainDialog.getUndo().postEdit(mod);
			    			
			    			Rectangle r = obj.getBoundary();
			    			double dRot = obj.getPropertyValueDouble("rotation");
	
			    			// retain the frame
			    			int shape = 4;
			    			int sides = 0;
			    			int depth = 0;
			    			int round = 0;
			    			int width = 0;
			    			int corners = 0;
			    			int rounding = 0;
			    			String shapeName = null;
			    			if (obj.getPropertyValue("type") != null) {
			    				shape = obj.getPropertyValueInt("type");
			    				if (shape == 20) {
		 			    			shapeName = obj.getPropertyValue("customShapeName");			    					
			    				}
				    			sides = obj.getPropertyValueInt("sides");
			    				depth = obj.getPropertyValueInt("starDepth");
			    				round = obj.getPropertyValueInt("cornerRounding");
			    				width = obj.getPropertyValueInt("frameWidth");
			    				if (shape == 7) {
			    					rounding = obj.getPropertyValueInt("cornerRounding");
			    					corners = obj.getPropertyValueInt("cornersRounded");
			    				}
			    			}

			    			// retain the shadows
			    			boolean shadow = obj.getPropertyValueBoolean("shadow");
			    			boolean drop = false;
			    			int shR = 0;
			    			int shG = 0;
			    			int shB = 0;
			    			int shOffX = 0;
			    			int shOffY = 0;
			    			double shOp = 0.0;
			    			double shBlur = 0.0;
			    			if (shadow) {
				    			drop = obj.getPropertyValueBoolean("dropShadow");
				    			shR = obj.getPropertyValueInt("shadowred");
				    			shG = obj.getPropertyValueInt("shadowgreen");
				    			shB = obj.getPropertyValueInt("shadowblue");
				    			shOffX = obj.getPropertyValueInt("offsetx");
				    			shOffY = obj.getPropertyValueInt("offsety");
				    			shOp = obj.getPropertyValueDouble("shadowopacity");
				    			shBlur = obj.getPropertyValueDouble("blur");
			    			}
			    			
			    			boolean matte = obj.getPropertyValueBoolean("matte");
			    			int matR = 0;
			    			int matG = 0;
			    			int matB = 0;
			    			int matWidth = 0;
			    			if (matte) {
				    			matR = obj.getPropertyValueInt("mattered");
				    			matG = obj.getPropertyValueInt("mattegreen");
				    			matB = obj.getPropertyValueInt("matteblue");
				    			matWidth = obj.getPropertyValueInt("mattewidth");
			    			}
			    			
			    			obj.clearProperties();
			    			obj.setBoundary(r);
			    			// Image objects store rotation as a double and other objects as an
			    			// int, so the reset writes back the matching type.
			    			if (dRot != 0.0) {
				    			if (obj instanceof ImageObject) {
									obj.setPropertyValueDouble("rotation", dRot);
				    			} else {
									obj.setPropertyValueInt("rotation", (int)dRot);
				    			}
			    			}
			    			
			    			if (shape != 4) {
				    			obj.setPropertyValueInt("type", shape);
				    			if (shape == 20 && shapeName != null) {
					    			obj.setPropertyValue("customShapeName", shapeName);
				    			}
				    			if (sides > 0) {
					    			obj.setPropertyValueInt("sides", sides);
				    			}
				    			if (depth > 0) {
					    			obj.setPropertyValueInt("starDepth", depth);
				    			}
				    			if (round > 0) {
					    			obj.setPropertyValueInt("cornerRounding", round);
				    			}
				    			if (width > 0) {
					    			obj.setPropertyValueInt("frameWidth", width);
				    			}
				    			if (shape == 7 && corners != 0) {
					    			obj.setPropertyValueInt("cornerRounding", rounding);
					    			obj.setPropertyValueInt("cornersRounded", corners);
				    			}
			    			}
			    			
			    			if (shadow) {
								obj.setPropertyValueBoolean("shadow", shadow);
				    			obj.setPropertyValueBoolean("dropShadow", drop); 
				    			obj.setPropertyValueInt("shadowred", shR);
				    			obj.setPropertyValueInt("shadowgreen", shG);
				    			obj.setPropertyValueInt("shadowblue", shB);
				    			obj.setPropertyValueInt("offsetx", shOffX);
				    			obj.setPropertyValueInt("offsety", shOffY);
				    			obj.setPropertyValueDouble("shadowopacity", shOp);
				    			obj.setPropertyValueDouble("blur", shBlur);
			    			}
			    			if (matte) {
								obj.setPropertyValueBoolean("matte", matte);	
								obj.setPropertyValueInt("mattered", matR);
								obj.setPropertyValueInt("mattegreen", matG);
								obj.setPropertyValueInt("matteblue", matB);
								obj.setPropertyValueInt("mattewidth", matWidth);
			    			}
		
			    		} else {
			    			canvasPage.removePageObject(index);
			    			if (remove == null) {
				    			remove = new Undo_RemoveEdit(canvasPage, obj, index);
			    			} else {
				    			remove.addElement(obj, index);
			    			}
			    		}
	    			}
		    	}
				if (remove != null) {
			    	if (compoundEditUndo == null) {
			    		Builder.mainDialog.getUndo().postEdit(remove);
			    	} else {
			    		compoundEditUndo.addEdit(remove);
			    	}
		    	}
		    	
	    		if (redraw) {
		    		canvasPage.redraw = true;
			    	render();
	    		}
    		}
    		objs.clear();
    		someDeleted = true;
    	}
 		return someDeleted;
	}	
	
	
	/**
	 * Before deletion, spanning is turned off for each object with a positive spannerId. The
	 * linked objects of SpannerObjects are deleted from the facing page, taken from the first
	 * linked object found, and then the selection is deleted from the current page. Returns false
	 * when nothing is selected.
	 */
	public boolean deleteSelectedObjects() {
		List<PageObject> objs = getSelectedObjects();
		if (objs == null) {
			return false;
		}
		List<PageObject> spannedObjects = null;
		ProjectComponent facingPage = null;
		for (PageObject obj : objs ) {
			if (obj.getPropertyValueInt("spannerId") > 0) {
				// object marked as a spanner - need to remove the linked object from the "facing" page
				PageObject realObj = obj;
				if (obj instanceof SpannerObject) {
					realObj = ((SpannerObject)obj).getLinkedObject();
					if (spannedObjects == null) {
						spannedObjects = new ArrayList<>();
					}
					if (facingPage == null && realObj != null) {
						facingPage = realObj.getParentComponent();
					}
					if (realObj != null) {
						spannedObjects.add(realObj);	// the original is in the main page, now just remove the linked-object from the facing page
					}
				}
				if (realObj != null) {
			    	SetObjectToSpan action = (SetObjectToSpan) ActionFactory.getAction(SetObjectToSpan.class);
			    	action.doSpanning(realObj, false);
				}
			}
		}
		if (spannedObjects != null && !spannedObjects.isEmpty()) {
			deleteObjectsFromPage(facingPage, spannedObjects, null, true);
		}
		
		return deleteObjectsFromPage(page, objs, null, true);
	}

	public void alignSelectedObjects(String action) {
		boolean changed = false;

		List<PageObject> objs = getSelectedObjects();
    	if (objs != null && !objs.isEmpty() && page != null) {
    		Undo_MoveEdit move = null;
			Rectangle objsRect = getSelectedObjectsRectWithBorders();			// want to align the objects within boundary defined by the currently selected objects

			// Only the text after the last dot of the action is compared with the localized menu
			// labels.
			action = action.substring(action.lastIndexOf('.')+1);
	    	for (int i = objs.size()-1; i >= 0; i--	) {
	    		PageObject obj = objs.get(i);
		    	Rectangle r = obj.getBoundary();
		    	Rectangle objR = obj.getRotatedBounds();
    			int matSize = 0;
	   			if (obj instanceof ImageObject) {
	   				if (obj.getPropertyValueBoolean("matte")) {
	   					matSize = obj.getPropertyValueInt("mattewidth");
	   				}
	   			} else if (obj instanceof ShapeObject) {
	   				matSize = obj.getPropertyValueInt("outlineThickness"); 
	   			}
		    	if (move == null) {
		    		move = new Undo_MoveEdit(obj, r);
		    	} else {
		    		move.addElement(obj, r);
		    	}
		    	// Edge alignment moves each object by the gap between its rotated bounds and the
		    	// bordered selection box, adjusted by the matte width. Example: a box at y 40,
		    	// rotated top 95, matte 5 and r.y 100 give r.y = 100 + 40 - 95 + 5 = 50. Middle
		    	// and Center centre each object in the box, and CenterV and CenterH centre it on
		    	// the canvas.
		    	if (   action.equals(Res.get("Item_Top")) 
		    		&& r.y != objsRect.y - objR.y + matSize
		    	) {
		    		r.y += (objsRect.y) - objR.y + matSize;
		    		changed = true;
		    	
		    	} else if (action.equals(Res.get("Item_Middle"))) {
		    		r.y = objsRect.y + ((objsRect.height - r.height)/2);
		    		changed = true;
		    	
		    	} else if (   action.equals(Res.get("Item_Bottom"))
		    			   && r.y != (objsRect.y + objsRect.height) - (objR.y + objR.height + matSize)
		    	) {
		    		r.y += ((objsRect.y + objsRect.height) - (objR.y + objR.height + matSize));
		    		changed = true;
		    	
		    	} else if (   action.equals(Res.get("Item_Left")) 
		    			   && r.x != objsRect.x - objR.x + matSize) 
		    	{
		    		r.x += (objsRect.x) - objR.x + matSize;
		    		changed = true;
		    	
		    	} else if (action.equals(Res.get("Item_Center"))) {
		    		r.x = objsRect.x + ((objsRect.width - r.width)/2);
		    		changed = true;
		    	
		    	} else if (   action.equals(Res.get("Item_Right")) 
		    			   && (r.x != objsRect.x + objsRect.width - (objR.x + objR.width + matSize))
		    	) {
		    		r.x += (objsRect.x + objsRect.width - (objR.x + objR.width + matSize)); 
		    		changed = true;
		    	
		    	} else if (action.equals(Res.get("Item_CenterV"))) {
		    		r.y = (ProjectDefines.CanvasHeight - r.height)/2;
		    		changed = true;
		    	
		    	} else if (action.equals(Res.get("Item_CenterH"))) {
		    		r.x = (ProjectDefines.CanvasWidth - r.width)/2;
		    		changed = true;
		    	}
		    	
		    	if (changed) {
		    		obj.setObjectRect(r);
				    Builder.mainDialog.getStatusArea().setText("X:" + r.x + " Y:" + r.y);
		    	}
	    	}
	    	
	    	// All moved objects share one move edit. It is posted only if some object changed.
	    	if (move != null && changed) {
    			Builder.mainDialog.getUndo().postEdit(move);
	    	}
	    	page.redraw = true;
			objs.clear();

			render();
    	}
	}

	public void distributeSelectedObjects(String action) {
		if (action.equals(Res.get("Item_DistributeH"))) {
			spaceHorizontally();

		} else if (action.equals(Res.get("Item_DistributeV"))) {
			spaceVertically();
		}
	}
	
	/**
	 * Orders the selection by startX, rightmost first, leaving the outer two in place. The gap is
	 * (right end - left start - total width)/(n-1), and the inner objects are placed from the left
	 * object's right edge. Example: widths 100, 50, 100 at x 0, 300, 500 give a gap of 175, so the
	 * middle object moves to x 275.
	 */
	private void spaceHorizontally() {
		List<PageObject> objs = getSelectedObjects();
    	if (objs != null && !objs.isEmpty() && page != null) {
    		int width = 0;
    		// order the objects from left to right
    		List<PageObject> orderedList = new ArrayList<>();
    		while (!objs.isEmpty()) {
    			PageObject left = null;
    			int leftX = ProjectDefines.CanvasWidth + 100;
    	    	for (PageObject obj : objs) {
    				int x = obj.getPropertyValueInt("startX");
    				if (x < leftX) {
    					leftX = x;
    					left = obj;
    				}
    			}
    	    	if (left != null) {
    	    		objs.remove(left);
    	    		// Inserting at position 0 reverses the order, so the last element is the
    	    		// leftmost object and the first is the rightmost.
    	    		orderedList.add(0, left);
    	    	}
    		}   
    		objs = orderedList;
    		    		
    		PageObject left = objs.get(objs.size()-1);	// last item is far left
    		int leftX = left.getPropertyValueInt("startX");
    		PageObject right = objs.get(0);
    		int rightX = right.getPropertyValueInt("startX") + right.getPropertyValueInt("width");
    		
	    	for (PageObject obj : objs) {
		    	Rectangle r = obj.getBoundary();
    			width += r.width;
    		}
    		// total width covered
    		float hSpace = (rightX - leftX - width) / (float)(objs.size()-1);
    		float hLoc = leftX + left.getPropertyValueInt("width") + hSpace;
    		logger.debug("Selection H total: " + width + ", for: " + objs.size() + " objects, hSpace: " + hSpace);
    		Undo_MoveEdit move = null;
    		for (int i = objs.size()-1; i >= 0; i--) {
	    		PageObject obj = objs.get(i);
	    		if (obj == left || obj == right) {
	    			continue;
	    		}
		    	Rectangle r = obj.getBoundary();
		    	if (move == null) {
		    		move = new Undo_MoveEdit(obj, r);
		    	} else {
		    		move.addElement(obj, r);
		    	}
		    	r.x = Math.round(hLoc);
		    	obj.setObjectRect(r);
	    		hLoc += r.width + hSpace;
	    	}
	    	if (move != null) {
    			Builder.mainDialog.getUndo().postEdit(move);
	    	}
	    	page.redraw = true;
			objs.clear();
			render();
    	}
	}
	
	/**
	 * Same method as spaceHorizontally, using startY and height. The first element is the bottom
	 * object and the last is the top one.
	 */
	private void spaceVertically() {
		List<PageObject> objs = getSelectedObjects();
    	if (objs != null && !objs.isEmpty() && page != null) {
    		int height = 0;
    		// order the objects from top to bottom
    		List<PageObject> orderedList = new ArrayList<>();
    		while (!objs.isEmpty()) {
    			PageObject top = null;
    			int topY = ProjectDefines.CanvasHeight+100;
    	    	for (PageObject obj : objs) {
    				int y = obj.getPropertyValueInt("startY");
    				if (y < topY) {
    					topY = y;
    					top = obj;
    				}
    			}
    	    	if (top != null) {
    	    		objs.remove(top);
    	    		orderedList.add(0, top);
    	    	}
    		}   
    		objs = orderedList;
    		    		
    		PageObject top = objs.get(objs.size()-1);	// last item is far top
    		int topY = top.getPropertyValueInt("startY");
    		PageObject bottom = objs.get(0);
    		int bottomY = bottom.getPropertyValueInt("startY") + bottom.getPropertyValueInt("height");
    		
	    	for (PageObject obj : objs) {
		    	Rectangle r = obj.getBoundary();
    			height += r.height;
    		}
    		// total height covered
    		float vSpace = (bottomY - topY - height) / (float)(objs.size()-1);
    		float vLoc = topY + top.getPropertyValueInt("height") + vSpace;
    		logger.debug("Selection V total: " + height + ", for: " + objs.size() + " objects, vSpace: " + vSpace);
    		Undo_MoveEdit move = null;
    		for (int i = objs.size()-1; i >= 0; i--) {
	    		PageObject obj = objs.get(i);
	    		if (obj == top || obj == bottom) {
	    			continue;
	    		}
		    	Rectangle r = obj.getBoundary();
		    	if (move == null) {
		    		move = new Undo_MoveEdit(obj, r);
		    	} else {
		    		move.addElement(obj, r);
		    	}
		    	r.y = Math.round(vLoc);
		    	obj.setObjectRect(r);
	    		vLoc += r.height + vSpace;
	    	}
	    	if (move != null) {
    			Builder.mainDialog.getUndo().postEdit(move);
	    	}
	    	page.redraw = true;
			objs.clear();
			render();
    	}
	}

	
	public void selectAllObjects() {
		selectAllObjectsOfType(null);
	}
	
	/**
	 * Selects objects of the given class and deselects all others. A null type selects every
	 * object.
	 */
	public void selectAllObjectsOfType(Class<?> type) {
		if (page != null) {
	    	List<PageObject> list = page.getPageObjects();
			if (list != null) {
		    	Iterator<PageObject> i = list.iterator();
		   		while (i.hasNext()) {
		   			PageObject obj = i.next();
		   			obj.setSelected(type == null || type.isInstance(obj));
		   		}
			}
    	}
	}
	
	/**
	 * Converts the rectangle from screen to canvas units in place, which changes the caller's
	 * rectangle. Intersecting objects are added to the existing selection; nothing is deselected.
	 */
	public void selectObjsInRect(Rectangle rect) {
		if (page != null) {
	    	List<PageObject> list = page.getPageObjects();
			if (list != null) {
				deScaleScreenRect(rect);

		    	Iterator<PageObject> i = list.iterator();
		   		while (i.hasNext()) {
		    		PageObject obj = i.next();
		    		if (obj.intersects(rect)) {
		       			obj.setSelected(true);
		    		}
		    	}
			}
    	}
	}

	public void setCanDrawRubberBand(boolean newValue) {
		canDrawRubberBand = newValue;
	}
	
	public void areaBounded(int startX, int startY, int endX, int endY) {
		// called by the Canvas MouseAdapter when a rubber band selection is completed
		Builder.mainDialog.createBoundedObject(startX, startY, endX, endY);
	}
	
	public boolean canDrawRubberBand() {
		return canDrawRubberBand;
	}
	
	/**
	 * Prints one page onto pGraphics. The page's or parent's background is drawn first, then the
	 * page's objects, then ancestor objects through renderParentsForPrint. A cancelled monitor at
	 * entry throws RenderException, and the progress maximum is the page's object count.
	 * Exceptions from the page's own objects propagate to the caller.
	 */
	public void renderPageForPrint(
	        Graphics2D pGraphics
	,       Page pPage
	,       ProgressDialogInterface pMonitor
	) throws Exception
	{
    	if (pMonitor != null) {
			if (pMonitor.isCanceled()) {
			    throw new RenderException("canceled");
			} else {
			    pMonitor.setCurrentLabel(pPage.getName(), "Rendering: ");
			}
    	}
    	
		List<PageObject> list = pPage.getPageObjects();
    	if (pMonitor != null) {
            pMonitor.setCurrentValue(1);
            pMonitor.setCurrentMaximum(list.size());
    	}

    	double bleedArea = 0.0;
        BackgroundObject bkgndObj = pPage.getBackgroundObject();
        if (bkgndObj == null && pPage.getParent() != null) {
			// check the parent's background object
			bkgndObj = pPage.getParent().getBackgroundObject();
		}
        if (bkgndObj != null) {
        	bkgndObj.init(this);
            bkgndObj.drawForPrint(pGraphics);
            bkgndObj.clean();
            bleedArea = bkgndObj.getPropertyValueDouble("bleedSize");
        }
        
    	// The scale fits the canvas to the clip bounds. Example: a 2400x1800 clip for an 800x600
    	// canvas gives 3. With a bleed, the graphics are shifted by the bleed and scaled by
    	// 1/scaleFactor instead.
    	Rectangle r = pGraphics.getClipBounds();
		double xScale = r.width/(double)ProjectDefines.CanvasWidth;
		double yScale = r.height/(double)ProjectDefines.CanvasHeight;
	
		// adjust for bleed area
		if (bleedArea != 0) {
			AffineTransform translateTx = AffineTransform.getTranslateInstance(bleedArea, bleedArea);
			pGraphics.transform(translateTx);
			xScale = yScale = 1f / ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS);
		}

		pGraphics.scale(xScale, yScale);
    	
		// Draw the objects
		if (list != null) {
	    	Iterator<PageObject> i = list.iterator();
	   		while (i.hasNext() && (pMonitor == null || !(pMonitor.isCanceled()))) {
	   			PageObject pageObj = i.next();
	   			if (pageObj instanceof BackgroundObject) {
	   				// skip the draw for BO's
	   				continue;
	   			}
	   			
	   			// Objects that fail to initialise, and images with no loaded image, are skipped
	   			// without drawing. Each drawn object is cleaned right after printing.
	   			pageObj.init(this);
	    		if (!pageObj.isInitialized()) {
	    			// don't draw object if initialization failed,
	    			// such as in the case of an image that cannot be found
	    			continue;
	    		}

	    		if (pMonitor != null) {
	    			int progress = pMonitor.getCurrentValue();
	    			progress++;
	    			pMonitor.setCurrentValue(progress);
	    		}
	    		if (pageObj instanceof ImageObject) {
					ImageObject iObj = (ImageObject)pageObj;
					if (iObj.getCurrentImage() == null) {
						// probably the image file was not found
						continue;
					}
				}
	    		pageObj.drawForPrint(pGraphics);
				pageObj.clean();
			}
			renderParentsForPrint(
					pGraphics, 
	       				pPage.getParent(),
		   				!pPage.getPropertyValueBoolean("masterObjectsOff"), 
		   				!pPage.getPropertyValueBoolean("sectionObjectsOff"),
	       				pMonitor
			);
			// The progress bar is filled to the maximum at the end, because skipped objects do not
			// advance it.
			if (pMonitor != null && !pMonitor.isCanceled()) {
				pMonitor.setCurrentValue(pMonitor.getCurrentMaximum());
			}
		}
	}
	
	/**
	 * This method is to render the parent(s) of the current page for print rendering
	 * outputting the objects onto the current page.
	 * @throws RenderException if a section object could not be rendered
	 */
	public void renderParentsForPrint(	
	        Graphics2D pGraphics
	,       ProjectComponent page
	,       boolean doRoot
	,       boolean doCats
	,       ProgressDialogInterface pMonitor
	)
	throws RenderException
	{
		if (page == null || (page instanceof Project && !doRoot)) {
			return;
		}
		renderParentsForPrint(
							pGraphics, 
			                page.getParent(), 
			                doRoot & !page.getPropertyValueBoolean("masterObjectsOff"), 
			                doCats & !page.getPropertyValueBoolean("sectionObjectsOff"), 
			                pMonitor
					);
	    if ((page.hasOverlay() || page instanceof Project) && (doCats || page instanceof Project)) {
	    	List<PageObject> list = page.getPageObjects();
	    	if (list != null) {
		    	Iterator<PageObject> i = list.iterator();
		   		while (i.hasNext() && (pMonitor == null || !(pMonitor.isCanceled()))) {
		    		PageObject pageObj = i.next();
		   			if (pageObj instanceof BackgroundObject) {
		   				// skip the draw for BO's
		   				continue;
		   			}
				    try {
			   			pageObj.init(this);
			    		if (!pageObj.isInitialized()) {
			    			// don't draw object if initialization failed,
			    			// such as in the case of an image that cannot be found
			    			continue;
			    		}
			    		if (pMonitor != null) {
			    			int progress = pMonitor.getCurrentValue();
			    			progress++;
			    			pMonitor.setCurrentValue(progress);
			    		}
			    		if (pageObj instanceof ImageObject) {
							ImageObject iObj = (ImageObject)pageObj;
							if (iObj.getCurrentImage() == null) {
								// probably the image file was not found
								continue;
							}
						}
			        	pageObj.drawForPrint(pGraphics);
				   		pageObj.clean();
			   		} catch (Exception t) {
				    	ErrorHandler.logError(t);
				    	throw new RenderException("A problem was encountered while trying to render a section object\nThe rendering process cannot continue.");
			   		}
		   		}
			}
	    }
	}

	/**
	 * Reads dropped images and files for both placeholder fills and new-object imports.
	 */
	private ImageTransferHandler handler = new ImageTransferHandler();
	/**
	 * The placeholder, or group, currently highlighted under a drag. It is the target on drop and
	 * is cleared on exit or after the drop.
	 */
	private PageObject droppedOn;
	
	// drag and drop onto the canvas
  	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
        // Drags whose data flavors the handler cannot import are rejected on entry.
        boolean canDo = handler.canImport(this, dtde.getCurrentDataFlavors());
        if(!canDo) {
            dtde.rejectDrag();
            return;
        }
  	}
	
  	@Override
	public void dragExit(DropTargetEvent dte) {
		// Re-rendering drops the highlight that dragOver left in the offscreen image.
		if (droppedOn != null) {
			render();
			droppedOn = null;
		}
	}
	
	@Override
	public void dragOver(DropTargetDragEvent dtde) {
		// The drag point is converted to canvas units before it is compared, so movement within
		// one canvas unit does not re-render.
		Point loc = scaleMousePt(dtde.getLocation());
		
		if (loc.equals(dragPoint)) {
			return;
		} else {
			dragPoint = loc;
		}
		
		List flavors = dtde.getCurrentDataFlavorsAsList();
		if (flavors.contains(DataFlavor.javaFileListFlavor) || flavors.contains(DataFlavor.imageFlavor)) {
			PageObject obj = getPhotoTemplateAtLocation(loc);
			if (obj != null) {
				if (obj instanceof GroupObject) {
					ArrayList<PageObject> list = new ArrayList<>();
					((GroupObject)obj).getObjectsOfType(ImageObject.class, list);
					// Every image in the group takes the highlight and is then restored to its
					// own saved colour.
					ArrayList<Color> saves = new ArrayList<>();
					for (PageObject po : list) {
						saves.add(((ImageObject)po).templateColor);
						((ImageObject)po).templateColor = defaultDragOverColor;
					}
					render();
					for (int i = 0; i < list.size(); i++) {
						((ImageObject)list.get(i)).templateColor = saves.get(i);
					}
					droppedOn = obj;
				} else {
					Color save = ((ImageObject)obj).templateColor; 
					((ImageObject)obj).templateColor = defaultDragOverColor;
					render();
					((ImageObject)obj).templateColor = save;
					droppedOn = obj; 
				}
			} else if (droppedOn != null) {
				render();
				droppedOn = null;
			}
		}
	}
	
	@Override
	public void drop(DropTargetDropEvent dtde) {
		// In SPREAD view this may first switch to the page under the mouse. A drop off the spread
		// is abandoned.
		if (checkSpreadPageEvent()) {
			Point loc = scaleMousePt(dtde.getLocation());
			// Drops are accepted only below the right and bottom canvas edges, onto unlocked
			// pages, and for importable flavors. A highlighted placeholder is filled; otherwise a
			// new object is imported at the drop point.
			if (   loc.x < ProjectDefines.CanvasWidth
				&& loc.y < ProjectDefines.CanvasHeight 
				&& handler.canImport(this, dtde.getCurrentDataFlavors())
				&& !page.isLocked() 		// dont drop into locked template pages
				) {
		        dtde.acceptDrop(dtde.getDropAction());
		        
			    if (droppedOn != null) {
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			    	if (handler.importData(this, droppedOn, dtde.getTransferable())) {
			    		page.redraw = true;
		                dtde.dropComplete(true);
		        	}
			        render();

					// After filling a placeholder image, the crop dialog opens unless the
					// NoCropOnTemplateFill preference is true.
					boolean bSkipCrop = false;
					String skipCropValue = Prefs.getInstance().getProperty("NoCropOnTemplateFill");
					
					if (skipCropValue != null) {
						bSkipCrop = Boolean.valueOf(skipCropValue);
					}
					
			        if (droppedOn instanceof ImageObject && !bSkipCrop) {
			        	Rectangle r = droppedOn.getBoundary();
				        TemplateImageDialog imageDialog = new TemplateImageDialog(Builder.mainDialog.getFrame(), (ImageObject)droppedOn, r);
		                imageDialog.setLocationRelativeTo(Builder.mainDialog.getCanvas());
		                imageDialog.setVisible(true);
				        render();
			        }
			        droppedOn = null;
			        
			    } else {	// drop for import a new object
		        	if (handler.importData(this, dtde.getTransferable(), loc)) {
		                dtde.dropComplete(true);
		            }
				}
		        setCursor(Cursor.getDefaultCursor());
		    }
		}
	}
	
	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {}

	public void setObjectDragging(boolean mouseDrag) {
		objectDragging = mouseDrag;
	}
	
	public boolean isObjectDragging() {
		return objectDragging;
	}

	/**
	 * Changes the given point in place and returns it, converting panel pixels to canvas units of
	 * the page under the mouse. Example: offsetx 100, zoom 0.5 and x 550 give 900; on the right
	 * page this becomes 100.
	 */
	public Point scaleMousePt(Point pt) {
		if (pt != null) {
			pt.translate(-offsetx, -offsety);
			pt.x = (int)Math.round(pt.x / scale.x);
			pt.y = (int)Math.round(pt.y / scale.y);
			if (getPageUnderMouse() == pageSpread[1]) {
				int xShift = ProjectDefines.CanvasWidth;
				pt.translate(-xShift, 0);
			}
		}
		return pt;
	}

	/**
	 * The inverse of scaleMousePt, also changing the point in place. The right-page shift is
	 * chosen by the live pointer position, not by the point itself.
	 */
	public Point scaleCanvasPt(Point pt) {
		if (pt != null) {
			if (getPageUnderMouse() == pageSpread[1]) {
				int xShift = ProjectDefines.CanvasWidth;
				pt.translate(xShift, 0);
			}
			pt.x = (int)Math.round(pt.x * scale.x);
			pt.y = (int)Math.round(pt.y * scale.y);
			pt.translate(offsetx, offsety);
		}
		return pt;
	}
                                            
	/**
	 * Canvas to screen, in place. A non-zero width or height never rounds down to 0. Example:
	 * width 1 at zoom 0.4 gives round(0.4) = 0, which is set to 1. No right-page shift is applied.
	 */
	public Rectangle scaleScreenRect(Rectangle rect) {
		if (rect != null) {
			rect.x = (int)Math.round((rect.x * scale.x));
			rect.y = (int)Math.round((rect.y * scale.y));
			if (rect.width > 0 && Math.round(rect.width * scale.x) == 0) {
				rect.width = 1;
			} else {
				rect.width = (int)Math.round(rect.width * scale.x);
			}
			if (rect.height > 0 && Math.round(rect.height * scale.y) == 0) {
				rect.height = 1;
			} else {
				rect.height = (int)Math.round(rect.height * scale.y);
			}
			rect.translate(offsetx, offsety);
		}
		return rect;
	}
			
	/**
	 * Screen to canvas, in place. Example: (300,200,100,50) with offsets (100,50) and zoom 0.5
	 * gives (400,300,200,100). When either x or y is 0, the offsets are not removed.
	 */
	public Rectangle deScaleScreenRect(Rectangle rect) {
		if (rect != null) {
			if (rect.x != 0 && rect.y != 0) {
				rect.translate(-offsetx, -offsety);	// don't translate if already zero - avoids boundary error
			}
			rect.x = (int)Math.round(rect.x / scale.x);
			rect.y = (int)Math.round(rect.y / scale.y);
			rect.width = (int)Math.round(rect.width / scale.x);
			rect.height = (int)Math.round(rect.height / scale.y);
		}
		return rect;
	}	
	
    public  Point2D.Double getScale() {
        return scale;
    }
    public  ScaleMode getScaleMode() {
        return scaleMode;
    }
	/**
	 * Both overloads write into the existing scale point rather than replacing it.
	 */
	public void setScale(Point2D.Double pScale) {
		setScale(pScale.x, pScale.y);
	}
	
	public void setScale(double x, double y) {
		scale.x = x;
		scale.y = y;
	}
	
	/**
	 * Returns null unless the panel sits directly in a JViewport. getCenteredViewBounds uses the
	 * result without a null check, so it needs that parent.
	 */
	public JViewport getViewport() {
		JViewport viewport = null;
		Container parent = getParent();
		if (parent instanceof JViewport) {
			viewport = (JViewport) parent;
		}
		return viewport;
	}

	public int getOffsetX() {
		return offsetx;
	}
	
	public int getOffsetY() {
		return offsety;
	}
	
	/**
	 * Returns a rectangle that can be used to set the center
	 * of the view port in the center section of the viewport.
	 * 
	 * Rectangle units are in 'document pixels' and not 'screen pixels'.
	 * I.e., if the ProjectCanvas is scaled at .8 and an object is
	 * scaled at .5 then the units are computed in the scaled space of 
	 * the ProjectCanvas*the scale of the object. 
	 * 
	 * @param objectSize
	 * @return
	 */
	public Rectangle getCenteredViewBounds(Dimension objectSize) {
		// Get the total viewing dim of the canvas
		int canvasWidth  = (int)Math.round(ProjectDefines.CanvasWidth * scale.x);
		int canvasHeight = (int)Math.round(ProjectDefines.CanvasHeight * scale.y);
	
		// Compute Center Point
		Rectangle viewRect = getViewport().getViewRect();
		if (canvasWidth < viewRect.width) {
			viewRect.width = canvasWidth;
		}
		if (canvasHeight < viewRect.height) {
			viewRect.height = canvasHeight;
		}
		int x = (int) (viewRect.getWidth()/2);
		int y = (int) (viewRect.getHeight()/2);
		
		// Offset Point by Object Size, scale to match the size of the canvas
		int scaledWidth = (int)Math.round(objectSize.width * scale.x);
		int scaledHeight = (int)Math.round(objectSize.height * scale.y);
		x = x - scaledWidth/2;
		y = y - scaledHeight/2;
		
		// Now Descale to create a new rectangle.
		x = (int)Math.round((double)x/scale.x);
		y = (int)Math.round((double)y/scale.y);
		
		Rectangle centeredBounds = new Rectangle(x,y, objectSize.width, objectSize.height);
		
		if(logger.isDebugEnabled()){
			logger.debug("view rect = " + viewRect);
			logger.debug("Center x = " + x);
			logger.debug("Center y = " + y);
			logger.debug("Centered view bounds: " + centeredBounds);
		}
		return centeredBounds;
	}
	
	/**
	 * Passes mouse movement to the object under the cursor so its selection can set the cursor.
	 * Otherwise the cursor returns to the default. Raw panel coordinates go to the point model.
	 */
	private class CanvasMouseMotionHandler extends MouseMotionAdapter {
		public CanvasMouseMotionHandler() {
		}
		
		@Override	// let the object under the mouse set the cursor
		public void mouseMoved(MouseEvent e) {
			PageObject obj = getObjectAtLocation(scaleMousePt(e.getPoint()));
			if (obj != null && obj.getSelection() != null) {
				obj.getSelection().mouseMoved(e);
			} else if (getCursor() != Cursor.getDefaultCursor()) {
				setCursor(Cursor.getDefaultCursor());
			}

			if (page != null && pm != null) {
			    pm.setPoint(e.getX(), e.getY());		//show x,y on canvas
			}
		}
		@Override
		public void mouseDragged(MouseEvent e) {
			// Drag positions are reported to the point model with the extra true flag, and only
			// while a page is set.
			if (page != null) {
			    pm.setPoint(e.getX(), e.getY(), true);		//show x,y on canvas
			}
		}
	}
}
