package com.gallarel.framework;

import com.qoppa.pdfPrint.PDFPrint;
import com.rocketdivision.jstarburn.JStarBurnBurnerGrabber;
import com.gallarel.book.PreviewDialog;
import com.gallarel.event.ProjectEvent;
import com.gallarel.event.ProjectListener;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.InfiniteProgressPanel;
import com.gallarel.framework.ui.ProjTree;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.framework.ui.ResourcesPanel;
import com.gallarel.framework.ui.Ruler;
import com.gallarel.framework.ui.WindowMenu;
import com.gallarel.model.Category;
import com.gallarel.model.GroupObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.LinkObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ShapeObject;
import com.gallarel.model.TextArtObject;
import com.gallarel.model.TextObject;
import com.gallarel.model.VideoObject;
import com.gallarel.printing.PrintWorker;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.renderer.WebApp;
import com.gallarel.security.StarBurnRegistrationKey;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddCalendarAction;
import com.gallarel.ui.actions.AddEmbellishmentAction;
import com.gallarel.ui.actions.AddImageAction;
import com.gallarel.ui.actions.AddLinkAction;
import com.gallarel.ui.actions.AddMusicAction;
import com.gallarel.ui.actions.AddPaintAction;
import com.gallarel.ui.actions.AddShapeAction;
import com.gallarel.ui.actions.AddStampAction;
import com.gallarel.ui.actions.AddTextAction;
import com.gallarel.ui.actions.AddTextArtAction;
import com.gallarel.ui.actions.AddVideoAction;
import com.gallarel.ui.actions.AdjustLayerAction;
import com.gallarel.ui.actions.AlbumPropertiesAction;
import com.gallarel.ui.actions.AlignObjectsAction;
import com.gallarel.ui.actions.ApplicationAction;
import com.gallarel.ui.actions.BackgroundAction;
import com.gallarel.ui.actions.BackgroundColorAction;
import com.gallarel.ui.actions.BackgroundPictureAction;
import com.gallarel.ui.actions.BookPreviewAction;
import com.gallarel.ui.actions.BringForwardAction;
import com.gallarel.ui.actions.BringToFrontAction;
import com.gallarel.ui.actions.CloseAlbumAction;
import com.gallarel.ui.actions.CopyAction;
import com.gallarel.ui.actions.CutAction;
import com.gallarel.ui.actions.FastFillPhotosAction;
import com.gallarel.ui.actions.HiresPreviewAction;
import com.gallarel.ui.actions.ImportPageAction;
import com.gallarel.ui.actions.InteractiveWizardAction;
import com.gallarel.ui.actions.JournalWizardAction;
import com.gallarel.ui.actions.JpegWizardAction;
import com.gallarel.ui.actions.ManageLayersAction;
import com.gallarel.ui.actions.NewPageAction;
import com.gallarel.ui.actions.NewSectionAction;
import com.gallarel.ui.actions.PasteAction;
import com.gallarel.ui.actions.PasteInPlaceAction;
import com.gallarel.ui.actions.PhotoToBkgndAction;
import com.gallarel.ui.actions.PreviewAction;
import com.gallarel.ui.actions.PrintAction;
import com.gallarel.ui.actions.RedoAction;
import com.gallarel.ui.actions.RestoreCanvasAction;
import com.gallarel.ui.actions.RipEdgeAction;
import com.gallarel.ui.actions.SVGWizardAction;
import com.gallarel.ui.actions.SaveAlbumAction;
import com.gallarel.ui.actions.SearchAction;
import com.gallarel.ui.actions.SendBackwardAction;
import com.gallarel.ui.actions.SendToBackAction;
import com.gallarel.ui.actions.SetObjectToSpan;
import com.gallarel.ui.actions.ShowGridAction;
import com.gallarel.ui.actions.ShowRulerAction;
import com.gallarel.ui.actions.SnapToGridAction;
import com.gallarel.ui.actions.SpellCheckAction;
import com.gallarel.ui.actions.TradingCardWizardAction;
import com.gallarel.ui.actions.UndoAction;
import com.gallarel.ui.actions.UnlockObjectAction;
import com.gallarel.ui.actions.WindowsPrinterSetupAction;
import com.gallarel.ui.actions.ZoomCanvasAction;
import com.gallarel.ui.dnd.DragAndDropLock;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.InitQuicktime;
import com.gallarel.util.MemoryUtil;
import com.gallarel.util.Prefs;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;
import com.gallarel.util.Utility;
import com.wintertree.ssce.LicenseKey;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.MenuElement;
import javax.swing.ScrollPaneLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

import org.apache.log4j.Logger;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.JXPanel;

/**
 * Acts as the ActionListener for menu items and popup items, matched by action command in
 * actionPerformed. It is also the TreeSelectionListener for the project tree, and the
 * MouseListener for toolbar buttons, the tree and every canvas that createCanvas builds.
 */
public abstract class AppFrame extends JFrame 
implements ActionListener, TreeSelectionListener, MouseListener, MainDialog 
{
	//top level menues
	protected JMenuBar mainMenuBar;

	//menu items in the File menu
	protected JMenu fileMenu;
	protected JMenuItem miNew;
	protected JMenuItem miOpen;
	protected JMenuItem miClose;
	protected JMenuItem miSave;
	protected JMenuItem miSaveAs;
	protected JMenuItem miSaveAutoLayout;
	protected JMenuItem miPrint;
	protected JMenuItem miPrintSetup;
	protected JMenuItem miPrinter;
	protected JMenuItem miRenameItem;
	protected JMenuItem miLocateAlbums;
	protected JMenuItem miBackup;
	protected JMenuItem miRestore;
	protected JMenuItem miExit;
	
	//menu items in the Recent menu
	protected JMenu recentMenu;
	
	//menu items in the Edit menu
	protected JMenu editMenu;
	protected JMenuItem miUndo;
	protected JMenuItem miRedo;
	protected JMenuItem miCut;
	protected JMenuItem miCopy;
	protected JMenuItem miPaste;
	protected JMenuItem miPasteInPlace;
	protected JMenuItem miClear;
	protected JMenuItem miEditObject;
	protected JMenuItem miDeleteObject;
	protected JMenuItem miLockObject;
	protected JMenuItem miUnlockAllObjects;
	protected JMenuItem miDeletePage;
	protected JMenuItem miDeleteSection;
	protected JMenuItem miToFront;
	protected JMenuItem miToBack;
	protected JMenuItem miForward;
	protected JMenuItem miBackward;
	protected JMenuItem miGroup;
	protected JMenuItem miUngroup;
	protected JMenuItem miFindReplace;
	protected JMenuItem miSelectAll;
	protected JMenuItem miSelectAllEmbellishments;
	protected JMenuItem miSelectAllPhotos;
	protected JMenuItem miPreferences;
	
	//menu items in the Arrange menu
	protected JMenu arrangeMenu;
	protected JMenuItem miPageProperties;
	protected JMenuItem miAlbumProperties;
	protected JMenuItem miAlbumSize;
	protected JMenuItem miDeleteShadow;
	protected JMenuItem miModifySpellCheck;
	protected JMenuItem miCheckAlbum;
	protected JMenuItem miCheckPage;
	protected JMenuItem miLockPage;
	
	//menu items in the Change Background sub-menu
	protected JMenu changeBackgroundMenu;
	protected JMenuItem miBackgroundFabric;
	protected JMenuItem miBackgroundPaper;
	protected JMenuItem miBackgroundTheme;
	
	//menu items in the Align Objects sub-menu
	protected JMenu alignMenu;
	protected JMenuItem miAlignTop;
	protected JMenuItem miAlignMiddle;
	protected JMenuItem miAlignBottom;
	protected JMenuItem miAlignLeft;
	protected JMenuItem miAlignCenter;
	protected JMenuItem miAlignRight;
	protected JMenuItem miAlignCenterV;
	protected JMenuItem miAlignCenterH;
	
	//menu items in the Insert menu
	protected JMenu insertMenu;
	protected JMenuItem miNewSection;
	protected JMenuItem miNewPage;
	protected JMenuItem miImportPage;
	protected JMenuItem miPageLayout;
	protected JMenuItem miTheme;
	protected JMenuItem miGlobalSearch;
	protected JMenuItem miAddBackground;
	protected JMenuItem miAddImage;
	protected JMenuItem miAddEmbellishment;
	protected JMenuItem miAddText;
	protected JMenuItem miAddMovie;
	protected JMenuItem miAddLink;
	protected JMenuItem miAddMusic;
	protected JMenuItem miDuplicatePage;
	protected JMenuItem miMirrorDupPage;
	protected JMenuItem miExportGroup;
	protected JMenuItem miImportGroup;

	//menu items in the View menu...
	protected JMenu viewMenu;
	protected JMenuItem miPreview;
	
	//menu items in the Output Guides sub-menu
	protected JMenu guidesMenu;
	
	protected JMenuItem miTrimLarge;
	protected JMenuItem miTrimSmall;
	protected JMenuItem miCrop8x10;
	protected JMenuItem miCrop5x7;
	protected JMenuItem miCrop4x6;
	protected JMenuItem miCropA4;
	protected JMenuItem miCrop1x2;
	protected JMenuItem miTrimPhotobook;
	protected JMenuItem miTrimPhotoCover;
	protected JMenuItem miTrimCard;
	protected JMenuItem miTVSafe;
	protected JMenuItem miTrimCDDVD;
	protected JMenuItem miRemoveGuides;
	
	protected JRadioButtonMenuItem miShowPosition;
	protected JRadioButtonMenuItem miShowGrid;
	protected JRadioButtonMenuItem miSnapToGrid;
	protected JMenuItem miClearPageGuides;
	protected JRadioButtonMenuItem miShowRulers;
	protected JMenuItem miRestoreCanvas;
	protected JMenuItem miPrevPage;
	protected JMenuItem miNextPage;
	protected JRadioButtonMenuItem miThemeInstructions;
	protected JRadioButtonMenuItem miTrimmedView;
	
	//menu items in the Proof Album menu...
	protected JMenu proofAlbumMenu;
	protected JMenuItem miSpellCheck;
	protected JMenuItem miAnalyzeAlbum;
	
	//menu items in the Share menu...
	protected JMenu shareMenu;
	protected JMenu miShare;
	protected JMenuItem miSharePrint;
	protected JMenuItem miShareCD;
	protected JMenuItem miSharePhoto;
	protected JMenuItem miShareBook;
	protected JMenuItem miShareMovie;
	protected JMenuItem miShareDVD;
	protected JMenuItem miExportJpeg;
	protected JMenuItem miShareCard;
	protected JMenuItem miShareiPod;
	protected JMenuItem miShareCalendar;

	//menu items in Window menu...
	protected WindowMenu windowMenu;
	
	//menu items in the Help menu...
	protected JMenu helpMenu;
	protected JMenuItem miBuilderHelp;
	protected JMenuItem miGetUpdates;
	protected JMenuItem miUsersGuide;
	protected JMenuItem miTutorial;
	protected JMenuItem miSupport;
	protected JMenuItem miRegister;
	protected JMenuItem miMMWebPage;
	protected JMenuItem miAbout;
	
	//toolbar icons...
	protected JButton buttonNew;
	protected JButton buttonOpen;
	protected JButton buttonSave;
	protected JButton buttonPreview;
	protected JButton buttonPrint;
	protected JButton buttonCut;
	protected JButton buttonCopy;
	protected JButton buttonPaste;
	protected JButton buttonPasteInPlace;
	protected JButton buttonSpeller;
	protected JButton buttonUndo;
	protected JButton buttonRedo;
	protected JButton buttonAddSection;
	protected JButton buttonAddPage;
	protected JButton buttonAddTheme;
	protected JButton buttonImage;
	protected JButton buttonEmbellish;
	protected JButton buttonText;
	protected JButton buttonVideo;
	protected JButton buttonMusic;
	protected JButton buttonLink;
	protected JButton buttonShape;
	
	protected JButton buttonLayer;
	protected JButton buttonAlign;
	
	protected JButton buttonImportTheme;
	protected JButton buttonImportPage;
	protected JButton buttonBackground;
	protected JToggleButton buttonGridShow;
	protected JToggleButton buttonRulerShow;
	protected JButton buttonHelp;
	
	/**
	 * Set and cleared by the CtrlKeyDetector registered with the global KeyboardFocusManager, so
	 * it tracks the Ctrl key whichever component has focus; other code reads it through
	 * isControlPressed.
	 */
	private boolean isCntlPressed = false;
	
	//various Swing controls...
	protected ProjTree projTree;
	protected ProjectCanvas projectCanvas;
	protected FillGaugeInterface fillGauge;
	protected JLabel statusArea;
	protected PageListInterface pageTable;
	protected MusicPanelInterface musicPanel;
	protected AlbumEditPanelInterface albumEditPanel;
	/**
	 * Status-bar text stashed by mouseExited when the pointer leaves the canvas and put back by
	 * mouseEntered, so position read-outs and toolbar tooltips do not overwrite it permanently.
	 */
	protected String savedStatus;
	protected JScrollPane canvasScroll;
	protected DesktopPaneInterface desktopPane;
	
	
	/**
	 * Created lazily by the first createCanvas call and then shared by every canvas, including the
	 * canvases of internal frames.
	 */
	protected CanvasMouseMotionAdapter canvasMouseMotionAdapter; 
	protected Ruler hRuler;
	protected Ruler vRuler;

	protected ResourcesPanel resourcesPanel;
	protected JPanel galleryPanel;
	protected JToggleButton layersToggle;
	
	protected ImageIcon lockIcon;
	protected ImageIcon unlockIcon;

	//the undo manager
	protected UndoManager undoManager;
	protected UndoableEditSupport undoSupport;

	
	//toolkit for getting at stuff in the operating system
	protected Toolkit toolkit;
	
	protected AppCommander commander;
	
	static Logger logger = Logger.getLogger(AppFrame.class);
	
	/**
	 * Defaults to true in the constructor unless the UseCache preference says otherwise;
	 * setCacheEnabled changes it and persists the new value.
	 */
	private boolean bCacheEnabled;
	
	protected InfiniteProgressPanel waitPane;

	protected JPanel centerPanel;
	/**
	 * Menu-bar height, measured once the frame is shown and added to the wait pane's y position,
	 * because the wait pane lives in the layered pane, where the menu bar also sits.
	 */
	protected int panelOffset;
	
	protected JPanel toolBar;
	
	/**
	 * Holds the ProjectListener registrations that the fireProjectEvent overloads notify.
	 */
	protected EventListenerList listenerList = new EventListenerList();
	
	/**
	 * Holds canvasScroll when the canvas is maximized and mdiScroll when frames are shown;
	 * isCanvasMaximized tells the two apart by looking at its first child.
	 */
	protected JPanel canvasViewPanel;
	protected JScrollPane mdiScroll;
	
	/**
	 * The injected images stay null until injectResources runs inside the constructor, which is
	 * why setIconImage comes after that call.
	 */
	@InjectedResource(key="iconforpc") 
	protected BufferedImage iconforpc;
	
	@InjectedResource(key="TB_branding")
	protected BufferedImage brandingLogo;
	
	@InjectedResource(key="MB_exportAsTheme") 
	protected ImageIcon exportAsThemeIcon;

	/**
	 * Both listeners call back into this frame's canvas, rulers and Prefs, so they are inner
	 * (non-static) classes.
	 */
	protected AppFrame.CanvasProjectListener canvasProjectListener;
	protected CanvasViewComponentListener canvasViewComponentListener;
	
    /** 
     * Sets up the frame
     */
    public AppFrame() 
    {
        // The initial title is only the application name; setTitle below replaces it with the
        // formatted window name once resources are available.
        super(Res.get("AppName"));
		
        // Only on Mac OS is a focus handler added, to nudge the pointer back when the window
        // regains focus from another window.
        if (Utility.isMacOS()) {
			addWindowFocusListener(new MacAppFrameFocusHandler());
        }
        
        // Runs before any other setup because it may end the process when QuickTime cannot start.
        loadQuickTime();
        
        try 
        {
			toolkit = Toolkit.getDefaultToolkit();

            //Make the app fill up the maximum screen real estate up to its
            //last known size.
            Rectangle screenSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds(); 
			// Starts from the usable screen bounds, which already leave out taskbars and docks;
			// saved sizes can only shrink this later.
			int width = screenSize.width;
			int height = screenSize.height;

			Builder.setSplashFeedback(Res.get("FB_Settings"));

			//If you have saved the position of the builder, then
			//put it back where it was between runs.
			Point upperLeft = new Point(0,0);
			// saveDefaults writes main.x, main.y, main.width and main.height together, so only
			// main.x is tested and the other three are read on the assumption that they exist.
			// Negative saved coordinates are clamped to 0, so a window saved at -8 reopens at 0.
			String value = Prefs.getInstance().getProperty("main.x");
			if(value != null)
			{
				int tmpx = Math.max(Integer.valueOf(value).intValue(), 0);
				upperLeft.x = tmpx;

				value = Prefs.getInstance().getProperty("main.y");
				int tmpy = Math.max(Integer.valueOf(value).intValue(), 0);
				upperLeft.y = tmpy;

				this.setLocation(upperLeft);
				
				//If you have saved the size of the builder, then
				//put it back the size it was between runs.
				value = Prefs.getInstance().getProperty("main.width");
				// The saved width and height are not clamped here; the setSize call below limits
				// them to the screen bounds.
				width = Integer.valueOf(value).intValue();

				value = Prefs.getInstance().getProperty("main.height");
				height = Integer.valueOf(value).intValue();
			}

			//get stored settings for grid and ruler
			value = Prefs.getInstance().getProperty("GridSize");
			if (value != null)
				ProjectCanvas.gridSize = Integer.valueOf(value).intValue();
			
			value = Prefs.getInstance().getProperty("ShowGrid");
			if (value != null)
				ProjectCanvas.showGrid = Boolean.valueOf(value).booleanValue();

			value = Prefs.getInstance().getProperty("SnapToGrid");
			if (value != null)
				ProjectCanvas.snapToGrid = Boolean.valueOf(value).booleanValue();
			
			value = Prefs.getInstance().getProperty("ShowPosition");
			if (value != null)
				ProjectCanvas.showPosition = Boolean.valueOf(value).booleanValue();
			
			value = Prefs.getInstance().getProperty("ShowTrimmed");
			if (value != null)
				ProjectCanvas.showTrimmed = Boolean.valueOf(value).booleanValue();
			
			//insert any other supported project sizes
			addSupportedProjectSizes();

			//setup for rendered page image caching
			bCacheEnabled = true;
			// The rendered-page cache stays on unless the UseCache preference is present and
			// false.
			value = Prefs.getInstance().getProperty("UseCache");
			if(value != null)
			{
				bCacheEnabled = (Boolean.valueOf(value).booleanValue());
			}
			
			// Each dimension is clamped to the screen separately; for example, a saved 2000x1200
			// on a 1680x1050 work area gives 1680x1050, while a saved 1200x900 is kept.
			setSize(Math.min(screenSize.width,width),Math.min(screenSize.height,height)); 
			
			//Override default close action so our close modules are called...
 	        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			
			//set name of the builder's main window, which is currently
            //the only JFrame the Builder has
        	setTitle(MessageFormat.format(
        			Res.get("MainWindowName"), Res.get("AppName"), Res.get("BuilderVersion")));
        	
        	// Must run before setIconImage, because iconforpc is filled only by the injector.
        	injectResources();

            //turn on overrides for special cases
        	registerOverrides();
        	
            //set the icon for the builder
            setIconImage(iconforpc);
            
            //build the menus as getters on this class, so they can be over-ridden
			Builder.setSplashFeedback(Res.get("FB_Menus"));
            // The subclass hooks run in this order; the menu fields built by addMenus and the
            // panels built by addContent are both read by setCommandStates at the end of the
            // constructor.
            addMenus();
            
			Builder.setSplashFeedback(Res.get("FB_Content"));
            addContent();

            //register for native Apple menu events
			Builder.setSplashFeedback(Res.get("FB_MenuActions"));
			// Looks up a method on commander by reflection, so commander must already be non-null
			// at this point.
			registerForMacOSXEvents();

        }
        catch (Exception ex) 
        {
            // An exception anywhere in the setup above is reported to the user and construction
            // continues with the listener and license steps.
            ErrorHandler.handleError(ex, this);
		}

		Builder.setSplashFeedback(Res.get("FB_Listeners"));
		//turn on some key processing
		addKeyListener(new KeyAdapter() {
			// Arrow keys with neither Shift nor the platform menu-shortcut modifier nudge the
			// selection, or the page, by one step; arrow keys with those modifiers are left for
			// other handlers.
			public void keyPressed(KeyEvent e) {
				
				int code = e.getKeyCode();
				if(code == KeyEvent.VK_UP 
				|| code == KeyEvent.VK_DOWN
				|| code == KeyEvent.VK_LEFT
				|| code == KeyEvent.VK_RIGHT)
				{
					int mod = e.getModifiers();
		            // The menu-shortcut mask is Ctrl on Windows and Command on Mac OS, so these
		            // checks follow platform conventions.
		            int menuKey = toolkit.getMenuShortcutKeyMask();
		            
		            //consume nudge keys when they are for the canvas...
		            if((mod & KeyEvent.SHIFT_MASK) == 0 &&
		               (mod & menuKey) == 0)
		            {
		                //shift the selection or page by one pixel
		            	commander.doNudgeSelection(code);
		            }
				}
			}

			// Key releases are tested against a chain of shortcuts in order, and only the first
			// match runs. For example, Ctrl+T reaches fixTextSizes whatever other modifiers are
			// held, because no earlier branch tests T.
			public void keyReleased(KeyEvent e) {
				
				//on windows, check for clear...
				int code = e.getKeyCode();
				int mod = e.getModifiers();
				int menuKey = toolkit.getMenuShortcutKeyMask();
				
				// Delete and Backspace remove the selected canvas objects regardless of modifiers,
				// then refresh the menus because the selection has changed.
				if (code == KeyEvent.VK_DELETE
				 || code == KeyEvent.VK_BACK_SPACE)
				{
					commander.deleteSelectedObject();
					setCommandStates();
				}
				//save as theme
				else if (code == KeyEvent.VK_M
			    		&& (mod & KeyEvent.CTRL_MASK) != 0
			    		&& (mod & KeyEvent.SHIFT_MASK) != 0
			    		&& (mod & KeyEvent.ALT_MASK) != 0
			    		)
			    {
			    	commander.doSaveAsTheme();
					setCommandStates();
			    }
				//fix text size again
				else if (code == KeyEvent.VK_T)
				{
					// The T branch is entered for any T release, but only acts when Ctrl is held.
					if((mod & (KeyEvent.CTRL_MASK)) != 0)
						{
						commander.fixTextSizes();
					}
				}
				//restore the project XML
				else if (code == KeyEvent.VK_R
						&& (mod & (KeyEvent.ALT_MASK)) != 0
						&& (mod & KeyEvent.CTRL_MASK) != 0
		    		)
				{
					// Ctrl+Alt+R restores the project XML.
					commander.doRestoreXML();
				}
				else if (code == KeyEvent.VK_HOME
	    				&& (mod & KeyEvent.ALT_MASK) != 0
	    				&& (mod & KeyEvent.CTRL_MASK) != 0
	    				&& (mod & KeyEvent.SHIFT_MASK) == 0
						)
				{
					// Ctrl+Alt+Home, with Shift explicitly excluded, locks the children.
					commander.lockChildren();
				}
				else if (code == KeyEvent.VK_PAGE_DOWN
						&& (mod & menuKey) != 0  // it's the command key
				)
				{
					// Menu key plus Page Down moves the selection to the next unlocked object.
					commander.selectNextUnlocked();
				}
				
				//rebuild the preview thumbnail
				else if (code == KeyEvent.VK_U
						&& (mod & menuKey) != 0
						&& (mod & KeyEvent.ALT_MASK) != 0)
				{
					// With Shift, every slide thumbnail in the page list is repainted; without it,
					// only the current page is flagged for redraw and its thumbnail saved. Both
					// paths mark the project dirty so the new thumbnails are written on the next
					// save.
					if ((mod & KeyEvent.SHIFT_MASK) != 0)
						pageTable.repaintAllSlides();
					else {
						if (projectCanvas.getCurrentRendering() != null)
							projectCanvas.getCurrentRendering().redraw = true;
						pageTable.savePageButtonImage();
					}
					setProjectDirty();
				}
				//run the interactive wizard
				else if (code == KeyEvent.VK_C
						&& (mod & menuKey) != 0
						&& (mod & KeyEvent.ALT_MASK) != 0)
				{
					// Menu key plus Alt plus C runs the interactive wizard action directly instead
					// of going through a menu item.
					ActionFactory.getAction(InteractiveWizardAction.class).doAction();
				}
				//randomize page IDs
				else if (code == KeyEvent.VK_I
						&& (mod & menuKey) != 0
						&& (mod & KeyEvent.ALT_MASK) != 0
						&& (mod & KeyEvent.SHIFT_MASK) != 0)
				{
					// Renumbering runs synchronously on the event thread, so the wait cursor is
					// shown around it and a confirmation dialog follows.
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					commander.doRandomizePageIDs(commander.project);
					setCursor(Cursor.getDefaultCursor());
					JOptionPane.showMessageDialog(AppFrame.this, "All page and page link IDs have been changed.");
				}
				//project path
				else if (code == KeyEvent.VK_F
						&& (mod & KeyEvent.ALT_MASK) != 0
						&& (mod & KeyEvent.CTRL_MASK) != 0
						&& (mod & KeyEvent.SHIFT_MASK) != 0)
				{
					// Nothing is shown when no project file is open.
					if(commander.projectFile!=null)
					{
						JOptionPane.showMessageDialog(AppFrame.this, "Project path: " +
								commander.projectFile.getAbsolutePath());
					}
				}
				//Change
				else if (code == KeyEvent.VK_5
						&& (mod & KeyEvent.ALT_MASK) != 0
						&& (mod & KeyEvent.CTRL_MASK) != 0
						&& (mod & KeyEvent.SHIFT_MASK) != 0)
				{
					commander.doChange();
				}
				//add page instructions
				else if (code == KeyEvent.VK_6
						&& (mod & menuKey) != 0  // command
						&& (mod & KeyEvent.ALT_MASK) != 0)
				{
					commander.addPageInstructions();
				}
				//ungroup all objects
				else if (code == KeyEvent.VK_G
						&& (mod & KeyEvent.ALT_MASK) != 0
						&& (mod & KeyEvent.CTRL_MASK) != 0
						&& (mod & KeyEvent.SHIFT_MASK) != 0)
				{
					commander.doUngroupAllObjects();
				}
				//recover original image
				else if (code == KeyEvent.VK_D
						&& (mod & KeyEvent.ALT_MASK) != 0
						&& (mod & KeyEvent.CTRL_MASK) != 0
						&& (mod & KeyEvent.SHIFT_MASK) != 0)
				{
					commander.recoverOriginalImage();
				}
				//open object file with default external app
				else if (code == KeyEvent.VK_O
						&& (mod & KeyEvent.ALT_MASK) != 0
						&& (mod & KeyEvent.CTRL_MASK) != 0
						&& (mod & KeyEvent.SHIFT_MASK) != 0)
				{
					commander.openObjectFileExternal();
				}
				//P is ignored
				else if (code == KeyEvent.VK_P)
				{
				}
				else if (code == KeyEvent.VK_W
						&& (mod & KeyEvent.ALT_MASK) != 0
						&& (mod & KeyEvent.CTRL_MASK) != 0
						&& (mod & KeyEvent.SHIFT_MASK) != 0)
				{
					commander.listAllVideos();
				}
				//show memory usage
				else if (code == KeyEvent.VK_F11 
						&& (mod & KeyEvent.SHIFT_MASK) != 0)
				{
					// Each figure is converted from bytes to megabytes and rounded to one decimal
					// place; for example, a totalMemory of 268435456 bytes gives 256.0 and a
					// freeMemory of 104857600 bytes gives 100.0, so used is 256.0 - 100.0 = 156.0.
					double total = Math.round(Runtime.getRuntime().totalMemory()/1024d/1024d * 10)/10.0;
					double free = Math.round(Runtime.getRuntime().freeMemory()/1024d/1024d * 10)/10.0;
					double used = Math.round((total - Runtime.getRuntime().freeMemory()/1024d/1024d) * 10)/10.0;
					double max = Math.round(Runtime.getRuntime().maxMemory()/1024d/1024d * 10)/10.0;
					JOptionPane.showMessageDialog(AppFrame.this,
							"" + total + "MB total    \n"
							+ used + "MB used\n"
							+ free + "MB free\n"
							+ max + "MB max");
				}
				//garbage-collect
				else if (code == KeyEvent.VK_F12
						&& (mod & KeyEvent.SHIFT_MASK) != 0)
				{
					MemoryUtil.gc();
				}
				//show file info
				else if (code == KeyEvent.VK_F10)
				{
					// Ctrl+Shift+F10 shows the commander's info for the selected object; Shift+F10
					// alone shows file names from the object's properties. F10 with neither
					// modifier does nothing.
					if((mod & KeyEvent.CTRL_MASK) != 0
							&& (mod & KeyEvent.SHIFT_MASK) != 0)
					{
						commander.showSelectedObjectInfo();
					}
					else if((mod & KeyEvent.SHIFT_MASK) != 0)
					{
						// With nothing selected, the current page's background object is inspected
						// instead.
						PageObject obj = projectCanvas.getSelectedObject();
						if(obj == null)
						{
							ProjectComponent pc = projectCanvas.getCurrentRendering();
							if(pc != null)
							{
								obj = pc.getBackgroundObject();
							}
						}
						if(obj != null)
						{
							String objectFile = obj.getPropertyValue("fileName");
							String originalFile = obj.getPropertyValue("originalFile");
							String textImageFile = obj.getPropertyValue("textImageFile");
							String hr = "\nHiRes filename = " + obj.getPropertyValue("hiresFileName");
							// The dialog depends on which properties are set: fileName with
							// originalFile wins, then fileName with textImageFile, then fileName
							// alone, then originalFile alone; with none set, no dialog appears.
							if(objectFile != null && originalFile != null)
							{
								JOptionPane.showMessageDialog(AppFrame.this, "Original file = " + originalFile + "\nObject filename = " + objectFile + hr);
							}
							else if(objectFile != null && textImageFile != null)
							{
								JOptionPane.showMessageDialog(AppFrame.this, "Text file = " + objectFile + "\nText fill image = " + textImageFile);
							}
							else if(objectFile != null)
							{
								JOptionPane.showMessageDialog(AppFrame.this, "Object filename = " + objectFile + hr);
							}	
							else if(originalFile != null)
							{
								JOptionPane.showMessageDialog(AppFrame.this, "Original file = " + originalFile);
							}
						}
					}
				}
				//estimate project size
				else if (code == KeyEvent.VK_F1
						&& (mod & KeyEvent.SHIFT_MASK) != 0)
				{
				    // The size is recomputed first so the gauge level read next is current rather
				    // than stale.
				    fillGauge.calcProjectSize();
				    int size = fillGauge.getGaugeLevel();
				    JOptionPane.showMessageDialog(AppFrame.this, "Estimated project size = " + size + "MB");
				}
				//debug logging level
				else if (code == KeyEvent.VK_F5
						&& (mod & KeyEvent.CTRL_MASK) != 0
						&& (mod & KeyEvent.SHIFT_MASK) != 0)
				{
					// Toggles between the two levels; any level other than LEVEL_ERROR switches
					// back to LEVEL_ERROR. The leaving message is logged before the switch so it
					// is still written at debug level.
					if(Builder.LOG_LEVEL==Builder.LEVEL_ERROR)
					{
						Builder.configureLogger(Builder.LEVEL_DEBUG);
						logger.debug("Entered debug logging mode.");
					}
					else
					{
						logger.debug("Entering normal logging mode.");
						Builder.configureLogger(Builder.LEVEL_ERROR);
					}
				}
				//save the TextArt style to a file
				else if (code == KeyEvent.VK_S
						&& (mod & KeyEvent.CTRL_MASK) != 0
						&& (mod & KeyEvent.SHIFT_MASK) != 0)
				{
					// Saving the TextArt style runs through a SwingWorkerVariant with an empty UI
					// step. It only acts when the selected object is a TextArtObject; an existing
					// file is overwritten only after the user answers YES, and IOExceptions are
					// reported rather than thrown.
					SwingWorkerVariant worker = new SwingWorkerVariant(AppFrame.this)
					{
						protected void doNonUILogic() 
						throws RuntimeException
						{
							PageObject obj = projectCanvas.getSelectedObject();
							
							if(obj instanceof TextArtObject)
							{
								JFileChooser chooser = new JFileChooser();
								chooser.setDialogTitle("Save TextArt Style");
								chooser.setApproveButtonText("Save Style");
								// Proposes a default file name, which the user can change in the
								// chooser.
								chooser.setSelectedFile(new File("textArtStyle.properties"));
								int ret = chooser.showSaveDialog(AppFrame.this);
								if (ret == JFileChooser.APPROVE_OPTION)
								{
									File styleFile = chooser.getSelectedFile();
									if (styleFile.exists()
										&& JOptionPane.showConfirmDialog(AppFrame.this,
												styleFile.getName()+" already exists. Overwrite?") 
											!= JOptionPane.YES_OPTION)
									{
										return;
									}
									try {
										((TextArtObject)obj).saveStyleToFile(styleFile);
									} catch (IOException ex) {
										ErrorHandler.handleError(ex);
									}
								}
							}
						}
						protected void doUIUpdateLogic() 
						throws RuntimeException
						{
						}
					};
					worker.start();
				}
			}
		});

		//deal with control key pressed to start multi-select
		class CtrlKeyDetector implements KeyEventDispatcher {
			/**
			 * Always returns false, so every key event still reaches the normal dispatch; the
			 * dispatcher only records the Ctrl state.
			 */
			public boolean dispatchKeyEvent(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_CONTROL) {
					switch (e.getID()) {
						case KeyEvent.KEY_PRESSED:
							isCntlPressed = true;
							break;
						case KeyEvent.KEY_RELEASED:
							isCntlPressed = false;
							break;
					}
				}
				return false;
			}
		}
		//Register it with the current keyboard focus manager
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(
				new CtrlKeyDetector());

		// Focus goes to the frame so its own key listener receives the shortcuts above.
		requestFocus();

        // Register an event listener
        // for the titlebar
        this.addWindowListener(new WindowAdapter()
        {

            // Because the default close operation is DO_NOTHING_ON_CLOSE, the window closes only
            // through doWindowClosingStuff, which can cancel.
            public void windowClosing(WindowEvent e)
            {
               	doWindowClosingStuff();
            }
            public void windowOpened(WindowEvent e)
            {
                // On first open, the update reminder runs, then either the file requested at
                // launch is opened or, without one, openLastProjectFile is called.
                requestFocus();
                checkTimeForUpdate();

            	File openFile = Builder.getOpenRequestedFile();
        		if (openFile != null)
        			Builder.handleOpenFileRequest(openFile);
        		else
        			openLastProjectFile();
            }
        });

		Builder.setSplashFeedback(Res.get("FB_Speller"));
		try 
		{
			// The spell-checker key resource is parsed as a hexadecimal integer; Throwable is
			// caught so that any failure only disables spell checking and startup continues.
			LicenseKey.setKey(Integer.parseInt(Res.get("Wintertree.key"),16));
		} 
		catch(Throwable nfe) {
			ErrorHandler.handleError(nfe,
		 	"Error setting the spell checker license key. Spell checking is disabled.");
		}
		
		Builder.setSplashFeedback(Res.get("FB_PDF"));
		try {
			// A missing or rejected PDF key is reported, and printing continues in demo mode.
			PDFPrint.setKey(Res.get("jPDFPrint.key"));
		}
		catch(Throwable t) {
			ErrorHandler.handleError(t,
			 	"Error setting the pdf print library license key. "
			 	+ "Printing will be in demo mode.");
		}
		
		// The disc-burning library is only registered on Windows and only when the EnableStarBurn
		// feature is on.
		if(Utility.isWindowsOS() && FeatureMap.getInstance().get("EnableStarBurn"))
		{
			try {
				JStarBurnBurnerGrabber.register(StarBurnRegistrationKey.getBytes());
			}
			catch(Throwable t) {
				ErrorHandler.handleError(t,
				 	"Error setting the JStarBurn burning library license key. "
				 	+ "Burning will be in demo mode.");
			}
		}

		Builder.setSplashFeedback(Res.get("FB_MenuStates"));
        // The first setCommandStates brings every action and menu item into line with the startup
        // state, which has no project open.
        projectCanvas.repaint();
		setCommandStates();

		Builder.setSplashFeedback(Res.get("FB_Undo"));
		// The undo objects are created after the setCommandStates call above, which does not use
		// them, and before refreshUndoRedo, which does.
		undoManager = new UndoManager();
		undoSupport = new UndoableEditSupport();
		undoSupport.addUndoableEditListener(new UndoAdapter());
		refreshUndoRedo();

        // The wait pane starts at zero size in the layered pane; showWaitMessage later positions
        // and sizes it over the canvas scroll pane.
        waitPane = new InfiniteProgressPanel(Res.get("PageTbl_ChangePage"), 14);
        waitPane.setSize(0,0);
        waitPane.setDelay(2000);
        getLayeredPane().add(waitPane, JLayeredPane.DEFAULT_LAYER);
 		
 		addComponentListener(new ComponentAdapter() {
        	public void componentShown(ComponentEvent e) {
        		// The menu-bar height is only reliable once the frame is shown, so panelOffset is
        		// set here rather than in the constructor body.
        		panelOffset = getJMenuBar().getHeight();
        	}
        });
    }
    
    private void loadQuickTime()
    {
    	// QuickTime is only started when the LoadQT feature is on.
    	if(FeatureMap.getInstance().get("LoadQT"))
    	{
    		Builder.setSplashFeedback(Res.get("FB_InitQT"));
    		// Starting QuickTime runs on its own thread so the join below can put a limit of 60000
    		// ms (one minute) on the wait.
    		Thread initQTThread = new Thread(new Runnable() {
    			public void run() {
    				InitQuicktime.startQuickTime();
    			}
    		});
    		initQTThread.start();
    		try {
				// An interrupt simply ends the wait early; the initialized flag below decides what
				// happens next.
				initQTThread.join(60000);
			} catch (InterruptedException e1) {}
			// Unless IgnoreQTInitError is set, a QuickTime that is still not initialized after the
			// wait produces an error dialog, parented to the splash screen's parent when one
			// exists, and the process exits with status -1.
			if(!FeatureMap.getInstance().get("IgnoreQTInitError")
				&& !InitQuicktime.qtInitialized)
			{
				String msg = MessageFormat.format(Res.get("ErrorQTInit"), 
						Res.get("AppName"),
						Res.get("AppName"),
						Res.get("ContactTechSupport"),
						MessageFormat.format(Res.get("VistaQTSuffix"), Res.get("AppName")));
				ErrorHandler.showErrorDialog(Builder.splash != null ? Builder.splash.getParent() : this, msg, 
						Res.get("ErrorQTInitTitle"));
				System.exit(-1);
			}
    	}
    }
    
    private void injectResources() {
    	// Fills the @InjectedResource fields of this frame from the "images" resource set.
    	ResourceInjector.get("images").inject(true,this);
    }

    /**
     * Checks to see if it is OK to close the project.
     * 
     */
    private void doWindowClosingStuff()
    {
    	// The save prompt appears only when a project is open and dirty; otherwise the quit starts
    	// straight away.
    	if (commander.project != null)
    	{
    		if (commander.projectDirty)
    		{
    			// Strips one extension from the project file name, and a second one when the
    			// remainder still ends with the bundle extension, so the dialog title shows the
    			// bare project name.
    			String projName = FileUtils.getFileNameExtensionRemoved(
    					commander.projectFile.getName());
            	if(projName.endsWith(Res.get("supported.bundle_ext")))
            	{
            		projName = FileUtils.getFileNameExtensionRemoved(projName);
            	}
            	int result = JOptionPane.showConfirmDialog(
            			this, Res.get("SaveString"), projName,
                		JOptionPane.YES_NO_CANCEL_OPTION);
            	// YES saves and then quits; CANCEL returns and keeps the window open; NO clears
            	// the dirty flag before quitting. Closing the dialog returns none of these values,
            	// so the quit proceeds with the flag unchanged.
            	if(result == JOptionPane.YES_OPTION)
            	{ 
        			ActionFactory.getAction(SaveAlbumAction.class).doAction();
            	}
            	else if(result == JOptionPane.CANCEL_OPTION)
            	{
            		return;
            	}
            	else if(result == JOptionPane.NO_OPTION)
            	{
            		//we need to actually just close without saving.
            		commander.projectDirty = false;
            	}
    		}
      	}
       	// The quit is started on every path except Cancel.
       	commander.doThreadedSafeQuit();
    }
    
	public void addProjectListener(ProjectListener listener) {
    	// A null listener is ignored rather than stored.
    	if(listener != null)
    		listenerList.add(ProjectListener.class, listener);
	}
	
	public void removeProjectListener(ProjectListener listener) {
    	if(listener != null)
    		listenerList.remove(ProjectListener.class, listener);
	}
	
	public ProjectListener[] getProjectListeners() {
		return listenerList.getListeners(ProjectListener.class); 
	}
	
	public void fireProjectEvent(ProjectEvent.EVENT type) {
    	// Convenience overload with no path or filter; this frame is the source.
    	fireProjectEvent(type, null, null);
	}
	
	public void fireProjectEvent(ProjectEvent.EVENT type, String path, FileFilter filter) {
    	fireProjectEvent(this, type, path, filter);
	}
	
	/**
	 * Builds one event and delivers it synchronously to each listener registered at the time of
	 * the call, on the caller's thread.
	 */
	public void fireProjectEvent(Object source, ProjectEvent.EVENT type, String path, FileFilter filter) {
    	ProjectListener[] listeners = listenerList.getListeners(ProjectListener.class); 
		ProjectEvent e = new ProjectEvent(source, type, path, filter);
    	for(ProjectListener projectListener : listeners) {
    		projectListener.projectAction(e);
    	}
	}

	/**
	 * Called by the constructor before addContent; it must create the menu fields that
	 * setCommandStates and actionPerformed read without null checks.
	 */
	public abstract void addMenus();
	
	/**
	 * Allows subclasses to register overrides for special cases.
	 * Does nothing by default.
	 *
	 */
	protected void registerOverrides() {		
	}

	/**
	 * Removes the menu item icons on Mac OS before installing
	 * the menu bar.
	 * 
	 * @param menuBar Main menubar for the album editor.
	 */
	public void setJMenuBar(JMenuBar menuBar) {
		
		// On Mac OS, icons are removed from every top-level menu's popup before installing the
		// bar; each top-level element is cast to JMenu.
		if (Utility.isMacOS()) 
		{
			MenuElement[] menus = menuBar.getSubElements();
			for (MenuElement menu: menus) {
				removePopupMenuIcons(((JMenu)menu.getComponent()).getPopupMenu());
			}
		}
		super.setJMenuBar(menuBar);
	}
	
	/**
	 * Walks a popup recursively, clearing icons on items and descending into submenus. Separators
	 * never appear here because JSeparator does not implement MenuElement, which is why every
	 * element can be cast to JMenuItem.
	 */
	protected void removePopupMenuIcons(JPopupMenu popup) {
		
		MenuElement[] elements = popup.getSubElements();
		
		for (MenuElement element: elements) {
			JMenuItem item = (JMenuItem)element.getComponent();
			if (item.getIcon() != null)
				item.setIcon(null);
			
			if (item instanceof JMenu) {
				removePopupMenuIcons(((JMenu) item).getPopupMenu());
			}
		}
	}

	/**
	 * Subclasses need to override this method to add the menu items
	 * that apply to the File menu without building the entire file
	 * menu themselves.
	 * 
	 */
	public abstract void addFileMenuItems();
	
	/**
	 * Abstract subclass needs to override
	 * this method to add the toolbar.  
	 */
	public abstract JPanel createToolBar();

	/**
	 * Creates a JButton that acts like a toolbar button
	 * 
	 * @return a non-opaque JButton
	 */
	protected JButton createToolbarButton(Insets insets) {
		
		// The frame registers as a mouse listener so that mouseEntered and mouseExited can give
		// hover feedback and show the tooltip in the status bar.
		JButton button = new JButton();
		button.addMouseListener(this);
		button.setBorderPainted(false);
		button.setFocusPainted(false);
		button.setMargin(insets);
		button.setRequestFocusEnabled(false);
		// Non-focusable buttons leave keyboard focus on the frame, so shortcuts keep working after
		// a toolbar click.
		button.setFocusable(false);
		button.setContentAreaFilled(false);
		
		return button;
	}

	/**
	 * Builds an action-backed button: the action comes from ActionFactory, the hideActionText
	 * property suppresses the label, and the action's large icon is used as the button image.
	 */
	public JButton createToolbarButton(Class<?> pClass, Insets insets) {
		
		JButton button = createToolbarButton(insets);
		button.putClientProperty("hideActionText", true);
		
		ApplicationAction action = ActionFactory.getAction(pClass);
		button.setAction(action);
		button.setIcon((Icon)action.getValue(ApplicationAction.LARGE_ICON_KEY));
		
		return button;
	}

	/**
	 * Only changes anything when the canvas is maximized; it sets the preferred and minimum size
	 * of canvasScroll so the scroll pane fits the canvas but never exceeds the visible panel.
	 */
	protected void adjustCanvasView() {

		if (isCanvasMaximized()) {
			ProjectCanvas.ScaleMode canvasScaleMode = projectCanvas.getScaleMode();
			// In FIXED scale mode, the canvas's preferred size is the real content size; otherwise
			// its current size is used.
			Dimension canvasSize = (canvasScaleMode == ProjectCanvas.ScaleMode.FIXED ?
					projectCanvas.getPreferredSize() : projectCanvas.getSize());
			canvasSize.width += ProjectCanvas.SHADOW_BORDER_SIZE;
			canvasSize.height += ProjectCanvas.SHADOW_BORDER_SIZE;

			boolean bShowRuler = false;
			String showRulerValue = Prefs.getInstance().getProperty("ShowRuler");
			if (showRulerValue != null) bShowRuler = Boolean.valueOf(showRulerValue).booleanValue();

			// With the rulers shown, FIXED mode takes the scroll layout's preferred size, which
			// already includes the ruler headers, plus 8; other modes add 23 for the rulers.
			if (bShowRuler) {
				if (canvasScaleMode == ProjectCanvas.ScaleMode.FIXED) {
					ScrollPaneLayout scrollLayout = (ScrollPaneLayout) canvasScroll.getLayout();
					Dimension preferredMainViewSize = scrollLayout.preferredLayoutSize(canvasScroll);
					canvasSize = preferredMainViewSize;
					canvasSize.height += 8;
					canvasSize.width += 8;
				} else {
					canvasSize.width += 23;
					canvasSize.height += 23;
				}
			}

			// The space available is the panel size minus the scroll pane's insets, with another 4
			// taken from the height.
			Dimension viewSize = canvasViewPanel.getSize();
			Insets insets = canvasScroll.getInsets();
			viewSize.width -= (insets.left + insets.right);
			viewSize.height -= (insets.top + insets.bottom + 4);

			// A size exactly equal to the view shrinks slightly; any other size grows slightly,
			// then both are clamped to the view. For example, with a view 1000 wide, 800 becomes
			// 805, 1200 becomes 1205 and then 1000, and exactly 1000 becomes 995.
			canvasSize.width = (canvasSize.width == viewSize.width ? canvasSize.width-5 : canvasSize.width + 5);
			canvasSize.height = (canvasSize.height == viewSize.height ? canvasSize.height-4 : canvasSize.height + 4);
			canvasSize.width = (canvasSize.width > viewSize.width ? viewSize.width : canvasSize.width);
			canvasSize.height = (canvasSize.height > viewSize.height ? viewSize.height : canvasSize.height);

			// Setting both the preferred and the minimum size makes the panel's layout keep the
			// scroll pane at this size; revalidate applies it.
			canvasScroll.setPreferredSize(canvasSize);
			canvasScroll.setMinimumSize(canvasSize);

			canvasViewPanel.revalidate();

		}
	}
	
	/**
	 * Subclasses will override this method to add their center 
	 * content.
	 * 
	 */
	public abstract void addContent();
	
	/**
	 * This method controls whether or not projects get the professional menu options or
	 * not, depending on the size of the project.  Subclasses may override it to add
	 * further supported sizes.
	 * 
	 */
	public void addSupportedProjectSizes() {

		// Each call registers a project type with a width and height in pixels; books get both
		// orientations of the second size, while calendars get only one. setCommandStates uses
		// these registrations through isProfessionalPrintType.
		ProjectDefines.addProfessionalPrintType(ProjectDefines.ProjectType.BOOK, 3600, 3600);
		ProjectDefines.addProfessionalPrintType(ProjectDefines.ProjectType.BOOK, 3300, 2550);
		ProjectDefines.addProfessionalPrintType(ProjectDefines.ProjectType.BOOK, 2550, 3300);
		ProjectDefines.addProfessionalPrintType(ProjectDefines.ProjectType.CALENDAR, 3600, 3600);
		ProjectDefines.addProfessionalPrintType(ProjectDefines.ProjectType.CALENDAR, 3300, 2550);
	}

	public void setToolbarsForSelection() {
		
		// Passes the canvas's current multi-selection to the edit panel so its tool panels match
		// the selected objects.
		List<PageObject> selection = projectCanvas.getSelectedObjects();
		albumEditPanel.selectPageObjects(selection);
	}
	
	/**
	 * Recomputes the enabled state of every action and menu item from a handful of flags, then
	 * applies them in one pass; it is called after almost every user action.
	 */
	public void setCommandStates() {
		
		//calculate state variables
		boolean hasProject = (commander.project != null);
		boolean hasSelectedObj = false;
		boolean hasMultiSelected = false;
		boolean hasSelection = false;
		boolean rootSelected = false;
		boolean hasTopObjSelected = false;
		boolean locked = false;
		//we can't add a new video if the project size is too big
		boolean tooBig = fillGauge.getGaugeLevel() > fillGauge.getRestrictLevel();

		PageObject obj = projectCanvas.getSelectedObject();
		if(obj != null)
		{
			// Link objects always stay on the top layer, so a selected link disables the send-back
			// actions below.
			hasMultiSelected = projectCanvas.countSelectedObjects() > 1;
			hasSelectedObj = true;

			//link objects stay on the top layer
			if(obj instanceof LinkObject)
			{
				hasTopObjSelected = true;
			}
		}
		boolean coverPage = false;
		
		ProjTreeNode nodeInfo = projTree.getSelectedNode();
		if(nodeInfo != null)
		{
			ProjectComponent p = nodeInfo.getNodeComponent();
			if(p instanceof Category)
			{
				// Selecting a category in the tree stands for its slideshow page, which is what
				// the lock and cover checks then look at.
				p = projectCanvas.getSlideShowPage((Category)p);
			}
			
			//check the locks 
			//	1, the page overlay is locked with a password
			//	2, the active p is locked
			
			if (p != null && commander.projectFile != null)
			{
				// Locks are only evaluated when a project file exists. The page counts as locked
				// when it is locked itself, has no overlay, or its project file cannot be written;
				// with no project file, locked stays false.
				locked = p.isLocked()
					|| (p.hasOverlay() == false)
					|| (commander.projectFile.canWrite() == false);
			}
			
			hasSelection = true;
			rootSelected = (p instanceof Project);
			
			// With cover support on, a page is a cover when it is the first or last child of its
			// parent; a parent with a single page makes that page both, so it cannot be
			// duplicated.
			if(FeatureMap.getInstance().get("EnableCoverPageSupport")
					&& p instanceof Page)
			{
				// With cover support on, the first and last pages among their siblings are covers.
				// Covers cannot be duplicated. The album itself has no siblings.
				int index = p.getParent().getSubComponents().indexOf(p);
				if(p instanceof Page
				&& (index == 0 ||
					index == p.getParent().getSubComponents().size()-1))
				{
					coverPage = true;
				}
			}
		}

		boolean hasClip = false;
		// A clip counts as present when the internal clip list has entries or the system clipboard
		// offers any data flavor at all.
		DataFlavor[] flavs = toolkit.getSystemClipboard().getContents(null).getTransferDataFlavors();
		if(commander.clip.isEmpty() == false
		   || flavs.length > 0)
		{
			hasClip = true;
		}

		//enable certain items based upon the album type
		boolean canBook = hasProject;
		boolean canCard = hasProject;
		boolean canCalendar = hasProject;
		boolean canPhoto = hasProject;
		boolean canMedia = hasProject;
		boolean canJournal = false;
		ProjectDefines.ProjectType type = ProjectDefines.ProjectType.CUSTOM;
		if(hasProject)
		{
			// canBook through canMedia start equal to hasProject and are narrowed by the project
			// type; canJournal starts false. A missing projectType property is treated as CUSTOM.
			Dimension size = ProjectDefines.getMaxPrintSize();
			String sType = commander.project.getPropertyValue("projectType");
			if(sType != null)
			{
				type = ProjectDefines.ProjectType.valueOf(sType);
			}
			
			switch(type)
			{
				case CARD:
				case POSTCARD:
				{
					// For cards and postcards, sharing as a card requires a registered
					// professional size for that type, and book, calendar and photo sharing are
					// switched off; media sharing stays on.
					canCard = ProjectDefines.isProfessionalPrintType(type);
					canBook = false;
					canCalendar = false;
					canPhoto = false;
				}
				break;
				
				case BOOK:
				{
					canBook = ProjectDefines.isProfessionalPrintType(type);
					canCard = false;
					canCalendar = false;
					
					//11x8.5 books can share calendars in this application only
					boolean is11x8_5 = size.width == 3300 && size.height == 2550;
					if(is11x8_5
					&& Res.get("AppKeyName").contains("Keepsake Press"))
					{
						canCalendar = true;
					}
					
					// A 1875x2475 book counts as a journal, which turns off book and media
					// sharing; photo sharing needs both sides to be at least 2550, so 3300x2550
					// qualifies and 1875x2475 does not.
					canJournal = size.width == 1875 &&
									size.height == 2475;
					
					if(canJournal)
					{
						 canBook = false;
						 canMedia = false;
					}
					
					canPhoto = size.width >= 2550 &&
									size.height >= 2550;
				}
				break;
				
				case CALENDAR:
				{
					canCalendar = ProjectDefines.isProfessionalPrintType(type);
					canBook = false;
					canCard = false;
					canPhoto = false;
				}
				break;
				
				// Banners, signs and disc labels lose book, calendar and card sharing but keep
				// photo and media sharing.
				case BANNER:
				case SIGN:
				case CDDVD:
				{
					canBook = false;
					canCalendar = false;
					canCard = false;
				}
				break;
				
				case CUSTOM:
				{
					// A custom project enables each share type for which any professional size is
					// registered, and applies the same journal and photo size tests as books.
					canBook = ProjectDefines.isProfessionalPrintType(ProjectDefines.ProjectType.BOOK);
					canCard =  ProjectDefines.isProfessionalPrintType(ProjectDefines.ProjectType.CARD) 
							|| ProjectDefines.isProfessionalPrintType(ProjectDefines.ProjectType.POSTCARD);
					canCalendar = ProjectDefines.isProfessionalPrintType(ProjectDefines.ProjectType.CALENDAR);
					
					canJournal = size.width == 1875 &&
					size.height == 2475;

					canPhoto = size.width >= 2550 &&
												size.height >= 2550;
				}
				break;
				
				// Any other type leaves all share flags equal to hasProject.
				default:
				break;
			}
		}
		
		//toggle item states in the menus
		ActionFactory.getAction(CloseAlbumAction.class).setEnabled(hasProject);
		ActionFactory.getAction(ShowRulerAction.class).setEnabled(hasProject);
		ActionFactory.getAction(RestoreCanvasAction.class).setEnabled(hasProject);
		ActionFactory.getAction(ZoomCanvasAction.class).setEnabled(hasProject);
		ActionFactory.getAction(BookPreviewAction.class).setEnabled(hasProject);
		ActionFactory.getAction(PreviewAction.class).setEnabled(hasProject);
		// Saving is enabled only when a project is open and has unsaved changes.
		ActionFactory.getAction(SaveAlbumAction.class).setEnabled(hasProject && commander.projectDirty);
		ActionFactory.getAction(PrintAction.class).setEnabled(hasProject);
		ActionFactory.getAction(FastFillPhotosAction.class).setEnabled(hasProject);
		ActionFactory.getAction(CutAction.class).setEnabled(!locked && hasSelectedObj);
		ActionFactory.getAction(CopyAction.class).setEnabled(hasSelection && hasSelectedObj);
		ActionFactory.getAction(PasteAction.class).setEnabled(!locked && hasSelection && hasClip);
		ActionFactory.getAction(PasteInPlaceAction.class).setEnabled(!locked && hasSelection && hasClip);
		ActionFactory.getAction(SpellCheckAction.class).setEnabled(hasProject);
		//insert and add menus are restricted based on page and object selections in the tree
		//and on the canvas
		ActionFactory.getAction(NewSectionAction.class).setEnabled(hasSelection);
		ActionFactory.getAction(NewPageAction.class).setEnabled(hasSelection && !rootSelected);
		ActionFactory.getAction(AddImageAction.class).setEnabled(!locked && hasSelection);
		ActionFactory.getAction(AddTextAction.class).setEnabled(!locked && hasSelection);
		ActionFactory.getAction(AddTextArtAction.class).setEnabled(!locked && hasSelection);
		ActionFactory.getAction(AddEmbellishmentAction.class).setEnabled(!locked && hasSelection);
		ActionFactory.getAction(AddShapeAction.class).setEnabled(!locked && hasSelection);
		ActionFactory.getAction(AddCalendarAction.class).setEnabled(!locked && hasSelection);
		ActionFactory.getAction(AddStampAction.class).setEnabled(!locked && hasSelection);
		ActionFactory.getAction(AdjustLayerAction.class).setEnabled(hasProject && !locked);
		ActionFactory.getAction(ManageLayersAction.class).setEnabled(hasProject && !locked);
		// Video objects cannot be brought forward or to the front, and link objects cannot be sent
		// back; the step-wise layer moves also require a single selection.
		ActionFactory.getAction(BringForwardAction.class).setEnabled(!locked && hasSelectedObj && !hasMultiSelected && !(obj instanceof VideoObject));
		ActionFactory.getAction(SendBackwardAction.class).setEnabled(!locked && hasSelectedObj && !hasMultiSelected && !hasTopObjSelected);
		ActionFactory.getAction(BringToFrontAction.class).setEnabled(!locked && hasSelectedObj && !(obj instanceof VideoObject));
		ActionFactory.getAction(SendToBackAction.class).setEnabled(!locked && hasSelectedObj && !hasTopObjSelected);
		ActionFactory.getAction(PhotoToBkgndAction.class).setEnabled(!locked && hasSelectedObj && !hasMultiSelected && (obj instanceof ImageObject));
		ActionFactory.getAction(AddVideoAction.class).setEnabled(hasProject && !locked && !tooBig);
		ActionFactory.getAction(AddLinkAction.class).setEnabled(!locked && hasSelection);
		ActionFactory.getAction(AddMusicAction.class).setEnabled(!locked && hasSelection);
		// Besides the action's own state, the align action sets each item in the Align submenu
		// from that submenu's current items.
		AlignObjectsAction alignAction = (AlignObjectsAction)ActionFactory.getAction(AlignObjectsAction.class);
		alignAction.setEnabled(hasSelectedObj);
		alignAction.setItemState(alignMenu.getPopupMenu().getSubElements());
		ActionFactory.getAction(WindowsPrinterSetupAction.class).setEnabled(hasProject);
		ActionFactory.getAction(JournalWizardAction.class).setEnabled(hasProject && canJournal);
		ActionFactory.getAction(SVGWizardAction.class).setEnabled(hasProject);
		ActionFactory.getAction(ImportPageAction.class).setEnabled(hasProject);
		ActionFactory.getAction(ShowGridAction.class).setEnabled(hasProject);
		ActionFactory.getAction(SnapToGridAction.class).setEnabled(hasProject);
		ActionFactory.getAction(BackgroundAction.class).setEnabled(!locked && hasSelection);
		ActionFactory.getAction(AddPaintAction.class).setEnabled(!locked && hasSelection);
		ActionFactory.getAction(AlbumPropertiesAction.class).setEnabled(hasProject);
		ActionFactory.getAction(SearchAction.class).setEnabled(hasProject);
		
		miSaveAs.setEnabled(hasProject);
		miSaveAutoLayout.setEnabled(hasProject);

		miPrintSetup.setEnabled(hasProject);

		miBackup.setEnabled(hasProject);
		miRenameItem.setEnabled(hasProject);
		miClear.setEnabled(!locked && hasSelectedObj);
		miEditObject.setEnabled(!locked && hasSelectedObj && !(obj instanceof VideoObject));
		miDeleteObject.setEnabled(!locked && hasSelectedObj);
		miLockObject.setEnabled(!locked && hasSelectedObj);

		miUnlockAllObjects.setEnabled(hasProject);
		miDeletePage.setEnabled(hasProject);
		miDeleteSection.setEnabled(hasProject && hasSelection && !rootSelected);
		miGroup.setEnabled(hasProject && !locked && hasMultiSelected);
		
		miUngroup.setEnabled(hasProject && !locked &&
				hasSelectedObj && obj instanceof GroupObject);
		
		miFindReplace.setEnabled(hasProject);
		miSelectAll.setEnabled(hasProject && !locked);
		miSelectAllEmbellishments.setEnabled(hasProject && !locked);
		miSelectAllPhotos.setEnabled(hasProject && !locked);

		miPageProperties.setEnabled(hasProject && !locked);
		miAlbumSize.setEnabled(hasProject && !locked);
		miDeleteShadow.setEnabled(hasProject && !locked);
		
		changeBackgroundMenu.setEnabled(hasProject && !locked);
		ActionFactory.getAction(BackgroundPictureAction.class).setEnabled(hasProject && !locked);
		ActionFactory.getAction(BackgroundColorAction.class).setEnabled(hasProject && !locked);
		
		miModifySpellCheck.setEnabled(hasProject);
		miCheckAlbum.setEnabled(hasProject);
		miCheckPage.setEnabled(hasProject && hasSelection);
		miLockPage.setEnabled(hasProject);
		miLockPage.setSelected(locked);
		miShowPosition.setEnabled(hasProject);
		
		// This item and the theme button below are checked for null because a subclass may not
		// create them; the other menu fields are assumed to exist.
		if (miClearPageGuides != null) miClearPageGuides.setEnabled(hasProject);
		
		// The && short-circuit keeps getPropertyValue from being called when no project is open.
		miThemeInstructions.setVisible(hasProject && commander.project.getPropertyValue("themeInstructions") != null);
		miTheme.setEnabled(hasProject);
		miPageLayout.setEnabled(hasProject);
		miDuplicatePage.setEnabled(hasProject && hasSelection && !coverPage);
		miMirrorDupPage.setEnabled(hasProject && hasSelection && !coverPage);

		buttonImportTheme.setEnabled(hasProject);	

		miExportGroup.setEnabled(hasProject && !locked &&
				 hasSelectedObj && obj instanceof GroupObject);
		miImportGroup.setEnabled(hasProject && !locked);

		miAnalyzeAlbum.setEnabled(hasProject);
		miPrevPage.setEnabled(hasProject);
		miNextPage.setEnabled(hasProject);
		miSharePrint.setEnabled(hasProject);
		miShareCD.setEnabled(hasProject && canMedia);
		miSharePhoto.setEnabled(hasProject && canPhoto);
		miShareBook.setEnabled(hasProject && canBook);
		miShareMovie.setEnabled(hasProject && canMedia);
		miShareDVD.setEnabled(hasProject && canMedia);

		ActionFactory.getAction(JpegWizardAction.class).setEnabled(hasProject);
		
		miShareCard.setEnabled(hasProject && canCard);
		ActionFactory.getAction(TradingCardWizardAction.class).setEnabled(hasProject && canCard);
		
		miShareiPod.setEnabled(hasProject && canMedia);
		miShareCalendar.setEnabled(hasProject && canCalendar);
		
		//enable the toolbar buttons similarly...
		if(buttonAddTheme != null) buttonAddTheme.setEnabled(hasSelection && !rootSelected);

		// Publishes the unsaved state on the root pane's windowModified client property.
		getRootPane().putClientProperty("windowModified", hasProject && commander.projectDirty);
	}

	/**
	 * Refreshes the undo and redo action labels from the UndoManager's presentation names, and
	 * disables both while the selected page is locked or has no overlay. Unlike setCommandStates,
	 * this lock check does not look at whether the project file is writable.
	 */
	public void refreshUndoRedo()
	{
		boolean locked = false;
		ProjTreeNode nodeInfo = projTree.getSelectedNode();
		if(nodeInfo != null)
		{
			ProjectComponent p = nodeInfo.getNodeComponent();
			if(p instanceof Category)
			{
				p = projectCanvas.getSlideShowPage((Category)p);
			}
			if(p != null)
			{
				locked = p.isLocked() || (p.hasOverlay() == false);
			}
		}

		UndoAction undo = (UndoAction) ActionFactory.getAction(UndoAction.class);
		undo.putValue(UndoAction.NAME, undoManager.getUndoPresentationName());
		undo.setEnabled(!locked && undoManager.canUndo());

		RedoAction redo = (RedoAction) ActionFactory.getAction(RedoAction.class);
		redo.putValue(RedoAction.NAME, undoManager.getRedoPresentationName());
		redo.setEnabled(!locked && undoManager.canRedo());
	}
	
	public void setProjectDirty()
	{
		// Every change that dirties the project also refreshes the commands, which enables Save.
		commander.projectDirty = true;
		setCommandStates();
	}

	/**
	 * When maximized, the frame's own rulers are returned; otherwise the rulers of the selected
	 * internal frame, or null when no frame is selected.
	 */
	public Ruler getRuler(int orientation) {

		Ruler ruler = null;
		if (isCanvasMaximized()) {
			ruler = (orientation == SwingConstants.HORIZONTAL ? hRuler : vRuler); 
		} else {

			MDIDesktopPane.MDIInternalFrame frame = (MDIDesktopPane.MDIInternalFrame)desktopPane.getSelectedFrame();
			if (frame != null) {
				ruler = frame.getRuler(orientation);
			}
		}
		return ruler;
	}

    public void actionPerformed(ActionEvent newEvent) 
    {
        try
        {        	
			// Commands are matched in order against the menu items' action commands, then against
			// literal strings used by the popup menus built in mousePressed; the first match runs.
			String action = newEvent.getActionCommand();
			logger.debug(action);
			
			// Every command is ignored while a preview dialog is visible.
			if (isPreviewOpen()) return; //can't do anything when in preview mode!
        	
			if (action.equals(miSaveAs.getActionCommand())) {
				commander.doSaveAs();
			} else if (action.equals(miPrintSetup.getActionCommand())) {
				PrintWorker.pageSetup();
			} else if (action.equals(miBackup.getActionCommand())) {
				commander.doProjectBackup();
			} else if (action.equals(miRestore.getActionCommand())) {
				commander.doProjectRestore();
			} else if (action.equals(miExit.getActionCommand())) {
				commander.doThreadedSafeQuit();
			} else if (action.equals(miClear.getActionCommand())) {
				commander.doClear();
			} else if (action.equals(miEditObject.getActionCommand())) {
				commander.doEditObjectRectAndStuff(null);
			} else if (action.equals(miDeleteObject.getActionCommand())) {
				commander.deleteSelectedObject();
			} else if (action.equals(miLockObject.getActionCommand())) {
				commander.doLockSelectedObjects();
			} else if (action.equals(miUnlockAllObjects.getActionCommand()))  {
				commander.doUnlockAllObjects();
			}  else if (action.equals(miDeletePage.getActionCommand()))  {
				// Deletes the pages selected in the page list; with no selection, it deletes the
				// page on the canvas by its index among its siblings, so the third page of its
				// section becomes { 2 }.
				int[] selection = pageTable.getJList().getSelectedIndices();
				if (selection.length == 0) {
					ProjectComponent page = getCanvas().getCurrentRendering();
					if (page != null) {
						int idx = page.getParent().getSubComponents().indexOf(page);
						pageTable.deletePagesFromTable(new int[] { idx });
					}
				} else {
					pageTable.deletePagesFromTable(selection);
				}
			} else if (action.equals(miDeleteSection.getActionCommand())) {
				commander.doDelete();
			}  else if (action.equals(miGroup.getActionCommand()))  {
				commander.groupSelectedObjects();
			} else if (action.equals(miUngroup.getActionCommand())) {
				commander.unGroupObjects();
			} else if (action.equals(miSelectAll.getActionCommand())) {
				commander.doSelectAll();
			} else if (action.equals(miSelectAllEmbellishments.getActionCommand())) {
				commander.doSelectAllEmbellishments();
			} else if (action.equals(miSelectAllPhotos.getActionCommand())) {
				commander.doSelectAllPhotos();
			} else if (action.equals(miPageProperties.getActionCommand())) {
				commander.doPageProperties();
			} else if (action.equals(miDeleteShadow.getActionCommand())) {
				commander.doRemoveShadows();
			} else if (action.equals(miBackgroundFabric.getActionCommand())) {
				albumEditPanel.getCCBackground().bkgndBtn_actionPerformed(newEvent, "Texture");
			} else if (action.equals(miBackgroundPaper.getActionCommand())) {
				albumEditPanel.getCCBackground().bkgndBtn_actionPerformed(newEvent, Res.get("Dir_Paper"));
			} else if (action.equals(miBackgroundTheme.getActionCommand())) {
				albumEditPanel.getCCBackground().bkgndBtn_actionPerformed(newEvent, Res.get("Dir_QuickMix"));
			} else if (action.equals(miCheckAlbum.getActionCommand())) {
				commander.doAnalyzeProject();
			} else if (action.equals(miCheckPage.getActionCommand())) {
				commander.doAnalyzePage();
			} else if (action.equals(miLockPage.getActionCommand())) {
				commander.doToggleLock();
			} else if (action.equals(miShowPosition.getActionCommand())) {
				ProjectCanvas.showPosition = miShowPosition.isSelected();
			} else if (action.equals(miSnapToGrid.getActionCommand())) {
				ProjectCanvas.snapToGrid = miSnapToGrid.isSelected();
			} else if (action.equals(miClearPageGuides.getActionCommand())) {
				commander.clearPageGuides();
			} else if (action.startsWith(guidesMenu.getText())) {
				commander.toggleCropTrimArea(action);
			} else if (action.equals(miDuplicatePage.getActionCommand())) {
				commander.doDuplicatePage(null);
			} else if (action.equals(miMirrorDupPage.getActionCommand())) {
				commander.doDuplicateAndMirrorPage(null);
			} else if (action.equals(miAnalyzeAlbum.getActionCommand())) {
				commander.doAnalyzeProject();
			} else if (action.equals(miGetUpdates.getActionCommand())) {
				commander.doCheckForUpdates();
			} else if (action.equals(miUsersGuide.getActionCommand())) {
				commander.doUsersGuide();
			} else if (action.equals(miTutorial.getActionCommand())) {
				commander.doTutorial();
			} else if (action.equals(miSupport.getActionCommand())) {
				commander.doSupport();
			} else if (action.equals(miRegister.getActionCommand())) {
				commander.doRegister();
			} else if (action.equals(miMMWebPage.getActionCommand())) {
				commander.doGoToMemoryMixerDotcom();
			} else if (action.equals(miAbout.getActionCommand())) {
				commander.doAboutBuilder();
			} else if (action.equals(miExportJpeg.getActionCommand())) {
				commander.doJpegExport();
			} else if (action.equals(miSharePhoto.getActionCommand())) {
				commander.doPrintServices();
			} else if (action.equals(miShareBook.getActionCommand())) {
				commander.doPhotoAlblum();
			} else if (action.equals(miShareCard.getActionCommand())) {
				commander.doGreetingCard();
			} else if (action.equals(miShareCalendar.getActionCommand())) {
				commander.doShareCalendar();
			} else if (isRecentMenuAction(action)) {
				commander.doRecent(action);
			}
			else if (action.equals(miPrevPage.getActionCommand()))
			{
				pageTable.selectNextPage(false);
			}
			else if (action.equals(miNextPage.getActionCommand()))
			{
				pageTable.selectNextPage(true);
			}
			else if (action.equals("SetAllProjectFonts"))
			{
				commander.chooseProjectFont();
			}
			else if (action.equals("Edit Section Layer"))
			{
				commander.editSectionLayer();
			}
			else if (action.equals("Attach to Shape"))
			{
				commander.attachSelectedObjs();
			}
			else if (action.equals("Detach from Shape"))
			{
				commander.detachSelectedObj();
			}
			else if (action.equals("Round Corners"))
			{
				commander.doRoundedCorners();
			}
			else if (action.equals("Remove Photos"))
			{
				commander.doRemoveGroupPhotos();
			}
			else if (action.equals("Save Group..."))
			{
				commander.doSaveSelectedGroup();
			}
			else if (action.equals("Import Saved Group..."))
			{
				commander.doAddSavedObjectsToPage();
			}
			else if (action.equals("Rename Saved Group..."))
			{
				commander.doRenameSavedGroup();
			}
			else if (action.equals("Delete Saved Group..."))
			{
				commander.doDeleteSavedGroup();
			}
			else if (action.equals("Flip Group"))
			{
				commander.flipGroup();
			}
			else if (action.equals("Mirror Group"))
			{
				commander.mirrorGroup();
			}
			else if (action.equals("ShowTrimmed"))
			{
				setTrimSetting(!ProjectCanvas.showTrimmed);
			}
			else if (action.equals("Hide/Show Toolbar"))
			{
				toggleToolbar(!toolBar.isVisible());
			}
			else if (action.equals("Customize Toolbar..."))
			{
				commander.customizeToolbar();
			}
			else if (action.equals("Hide/Show Gallery"))
			{
				toggleGallery();
			}
			else if (action.equals("Save Guides"))
			{
				commander.doSavePageGuides();
			}
			else if (action.equals("AddPhotoCaption"))
			{
				commander.addCaption();
			}
			else
			{
				// Unknown commands are reported as errors, but the commands and focus are still
				// refreshed below.
				ErrorHandler.handleError("No action handler for command: " + action);
			}
			
			
			// The commands are refreshed and focus is returned to the frame after every handled
			// command, so the key shortcuts keep working.
			setCommandStates();
			
			requestFocus();

        } 
        catch (Exception ex) 
        {
			ErrorHandler.handleError(ex, this);
        }
    }
    
    /**
     * A command counts as a recent-file entry when its extension is longer than three characters
     * and appears as a substring of the supported.project_ext resource.
     */
    private boolean isRecentMenuAction(String action) {
    	
    	boolean isRecent = false;
    	String ext = FileUtils.getExtension(action);
    	if (ext.length() > 3) {
    		if (Res.get("supported.project_ext").contains(ext)) {
    			isRecent = true;
    		}
    	}
    	return isRecent;
    }
    
    public void valueChanged(TreeSelectionEvent e)
    {
        // Responds to project-tree selection by rendering the selected component on the canvas and
        // resetting undo for the new page.
        logger.debug("TreeSelectionEvent in projTree: "+e.getPath());

        ProjTreeNode nodeInfo = projTree.getSelectedNode();
        if(nodeInfo != null)
        {
        	ProjectComponent p = nodeInfo.getNodeComponent();
        	// A Page is always re-rendered, even when it is already shown; any other component
        	// returns early when it is already the current rendering, without refreshing the
        	// commands.
        	if(p instanceof Page || p != projectCanvas.getCurrentRendering())
        	{
        		// if cached and stored page image, clean up
        		projectCanvas.cleanUp();
        	}
        	else
        	{
        		return;
        	}
        	   		        		        	
        	if(p != null)
        	{
				// check the locks
				//    1, the page overlay is locked with password
				//    2, the active p is locked
				if (p.isLocked() || (p.hasOverlay() == false))
				{
					// On a locked page, or one without an overlay, rubber-band selection is turned
					// off.
					projectCanvas.setCanDrawRubberBand(false);
				}
				
        		commander.setupPageTable(p);
        		
        		// If the previously selected component was flagged for redraw, the flag is pushed
        		// down to all of its subcomponents and then cleared on the component itself.
        		TreePath path = e.getOldLeadSelectionPath();
        		if(path != null)
        		{
        			DefaultMutableTreeNode node =
            			(DefaultMutableTreeNode)path.getLastPathComponent();
        			
        			ProjectComponent pc = 
        				((ProjTreeNode)node.getUserObject()).getNodeComponent();
					
					if(pc.redraw)
					{
						pc.setAllSubComponentsToRedraw();
						pc.redraw = false;
					}
        		}
        		
	            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

	            // Edits are discarded before rendering, because edits recorded on the old page
	            // cannot be applied to the new one.
	            undoManager.discardAllEdits();
				
				//draw p in canvas
				projectCanvas.render(p);
				refreshUndoRedo();

	            setCursor(Cursor.getDefaultCursor());
        	}
        }
        //enable menus...
        setCommandStates();
        requestFocus();
    }

    public void mouseClicked(MouseEvent e) 
    {
        // Clicks on the tree are forwarded to the tree itself and the canvas is repainted; a click
        // on the panel named Branding opens the website from the VisitWebsite resource.
        if ( e.getSource().equals(projTree) )
        {
        	projTree.mouseClicked(e);
        	projectCanvas.repaint();
        }
        
		if ( e.getSource() instanceof JXPanel &&
				((JXPanel)e.getSource()).getName().contentEquals("Branding")) {
        	WebApp.launchWebPage(Res.get("VisitWebsite"));
        }
    }

    public void mousePressed(MouseEvent e) 
    {
        if ( e.getSource() == projTree )
        {
			// A press counts as a context click when it is the platform popup trigger or exactly
			// the third mouse button with no modifiers.
			if (e.isPopupTrigger() || e.getModifiers() == MouseEvent.BUTTON3_MASK)
			{
		   		TreePath path = projTree.getPathForLocation(e.getX(), e.getY());
		   		if(path != null)
		   		{
					DefaultMutableTreeNode node =
						(DefaultMutableTreeNode)
							path.getLastPathComponent();
					ProjectComponent pc = 
						((ProjTreeNode)node.getUserObject()).getNodeComponent();
					TreePath[] paths = projTree.getSelectionPaths();
					// Right-clicking a node outside the current selection first selects it, while
					// right-clicking inside a multi-selection keeps that selection.
					if (e.getModifiers() == MouseEvent.BUTTON3_MASK
						&& (paths == null || Arrays.asList(paths).contains(path) == false))
					{
						// if it's not already selected, select it first     
						projTree.setSelectionPath(path);
					}

					JPopupMenu j = new JPopupMenu();
					JMenuItem menuItem5 = new JMenuItem("Edit Section Layer");
					menuItem5.addActionListener(this);
					j.add(menuItem5);

					// The root node, which has no parent, and locked components get a disabled
					// Edit Section Layer item.
					if(node.getParent() == null || pc.isLocked())
					{
						menuItem5.setEnabled(false);
					}
					j.show(e.getComponent(), e.getX(), e.getY());
		   		}
			}
        }
	    else if( e.getSource() == projectCanvas )
	    {                 
	        ProjTreeNode nodeInfo = projTree.getSelectedNode();

			// Canvas presses are ignored when no tree node is selected, or when the page is locked
			// or has no overlay.
			if(nodeInfo == null)
			{
				return;
			}
        	ProjectComponent p = nodeInfo.getNodeComponent();
			if(p instanceof Category)
			{
				p = projectCanvas.getSlideShowPage((Category)p);
			}

			// check the locks
			//    1, the page overlay is locked with password
			//    2, the active p is locked

			if(p != null)
			{
				if (p.isLocked() || (p.hasOverlay() == false)) 
				{
					return;
				}
			}
			
			DragAndDropLock.setLocked(false);
			
			//in spread mode, a page must be selected before
			//any events are heard on any of the objects on the spread
			if(!checkSpreadPageEvent(p))
			{
				return;
			}
			
			// Hit-testing uses the press point converted to page coordinates; a rubber band can
			// start only when no object was hit.
			PageObject obj = projectCanvas.getObjectAtLocation(projectCanvas.scaleMousePt(e.getPoint()));
			projectCanvas.setCanDrawRubberBand(obj == null);
			
			int mod = e.getModifiers();
	        int menuKey = toolkit.getMenuShortcutKeyMask();
			// Shift, or the menu key on a press that is not a popup trigger, adds to the selection
			// instead of replacing it. When the selection changes, the object's selection handler
			// receives the press so it knows where the drag started.
			if(projectCanvas.setSelectedObject(obj, (mod & KeyEvent.SHIFT_MASK) != 0
						|| ((mod & menuKey) != 0 && !e.isPopupTrigger())))
			{
				//now if the object selection is in a state where it needs
				//to know where the mouse hit, tell it. 
				if(obj != null
				&& obj.getSelection() != null)
				{
					obj.getSelection().getMouseHandler().mousePressed(e);
				}
				projectCanvas.render();
			}

	        setToolbarsForSelection();
			
			if (e.isPopupTrigger() || e.getModifiers() == MouseEvent.BUTTON3_MASK)
			{
				if(obj != null)
				{
					// The object popup is rebuilt on every right-click, so its items reflect the
					// current selection count and feature flags.
					int selCount = projectCanvas.countSelectedObjects();
					
					JPopupMenu j = new JPopupMenu();
					JMenuItem mItem = new JMenuItem(ActionFactory.getAction(BringToFrontAction.class));
					j.add(mItem);

					mItem = new JMenuItem(ActionFactory.getAction(SendToBackAction.class));
					j.add(mItem);

					mItem = new JMenuItem(ActionFactory.getAction(BringForwardAction.class));
					j.add(mItem);

					mItem = new JMenuItem(ActionFactory.getAction(SendBackwardAction.class));
					j.add(mItem);

					//align objects sub-menu
					j.add(new JSeparator());
					JMenu jAlign = new JMenu(ActionFactory.getAction(AlignObjectsAction.class));
					j.add(jAlign);
					
					AlignObjectsAction alignAction = (AlignObjectsAction)ActionFactory.getAction(AlignObjectsAction.class);
					alignAction.addPopupItems(jAlign.getPopupMenu());

					JMenu jGroup = new JMenu(Res.get("Item_Group"));
					j.add(jGroup);

					mItem = new JMenuItem(Res.get("Item_Group"));
					// Group is enabled only with more than one object selected, and Ungroup only
					// when the clicked object is a group.
					jGroup.add(mItem).setEnabled(selCount > 1);
					mItem.addActionListener(this);
					
					mItem = new JMenuItem(Res.get("Item_Ungroup"));
					jGroup.add(mItem).setEnabled(obj instanceof GroupObject);
					mItem.addActionListener(this);

					if(FeatureMap.getInstance().get("DisableGroupFlipping") == false
					&& obj instanceof GroupObject)
					{
						mItem = new JMenuItem("Flip Group");
						jGroup.add(mItem);
						mItem.addActionListener(this);
						
						mItem = new JMenuItem("Mirror Group");
						jGroup.add(mItem);
						mItem.addActionListener(this);
					}
					
					if (FeatureMap.getInstance().get("EnableSavedGroups"))
					{
						jGroup.add(new JSeparator());

						mItem = new JMenuItem("Save Group...");
						jGroup.add(mItem);
						//can't save single objects
						mItem.setEnabled(obj instanceof GroupObject);
						
						mItem.addActionListener(this);

						mItem = new JMenuItem("Import Saved Group...");
						jGroup.add(mItem);
						mItem.addActionListener(this);
						
						mItem = new JMenuItem("Delete Saved Group...");
						jGroup.add(mItem);
						mItem.addActionListener(this);
						
						mItem = new JMenuItem("Rename Saved Group...");
						jGroup.add(mItem);
						mItem.addActionListener(this);
					}

					if(FeatureMap.getInstance().get("AllowTextInShapes"))
					{
						// With text in shapes allowed, a single selected shape offers Detach, and
						// exactly two selected objects that are one shape and one text offer
						// Attach.
						if(selCount == 1 && obj instanceof ShapeObject)
						{
							mItem = new JMenuItem("Detach from Shape");
							j.add(mItem).setEnabled(true);
							mItem.addActionListener(this);
						}
						else if(selCount == 2)
						{
							List<PageObject> objects = projectCanvas.getSelectedObjects();
							if(objects != null && objects.size() == 2)
							{
								PageObject first = objects.get(0);
								PageObject second = objects.get(1);
								
								if((first instanceof ShapeObject && second instanceof TextObject)
								|| (first instanceof TextObject && second instanceof ShapeObject))
								{
									mItem = new JMenuItem("Attach to Shape");
									j.add(mItem);
									mItem.addActionListener(this);
								}
							}
						}
					}

					if(obj instanceof ImageObject)
					{
						// The photo-to-background and edge-ripping items need a loaded image and a
						// single selection.
						boolean hasPhoto = ((ImageObject)obj).getCurrentImage() != null;

						if(FeatureMap.getInstance().get("EnableCornerRounding"))
						{
							mItem = new JMenuItem("Round Corners");
							j.add(mItem).setEnabled(selCount == 1);
							mItem.addActionListener(this);
						}
						
						if(!FeatureMap.getInstance().get("DisablePhotoToBackground"))
						{
							ApplicationAction action = ActionFactory.getAction(PhotoToBkgndAction.class);
							// Setting SMALL_ICON to null changes the shared action, so any other
							// component using that action also loses its small icon.
							action.putValue(ApplicationAction.SMALL_ICON, null);
							mItem = new JMenuItem(action);
							j.add(mItem).setEnabled(hasPhoto && selCount == 1);
						}
						
						if(!FeatureMap.getInstance().get("DisableEdgeRipping"))
						{
							ApplicationAction action = ActionFactory.getAction(RipEdgeAction.class);
							action.putValue(ApplicationAction.SMALL_ICON, null);
							mItem = new JMenuItem(action);
							j.add(mItem).setEnabled(hasPhoto && selCount == 1);
						}
						
						mItem = new JMenuItem("Add Caption to Photo");
						j.add(mItem).setEnabled(true);
						// The item's label and command differ, so it uses an explicit command that
						// actionPerformed matches.
						mItem.setActionCommand("AddPhotoCaption");
						mItem.addActionListener(this);
					}
					
					if(obj instanceof GroupObject)
					{
						mItem = new JMenuItem("Remove Photos");
						j.add(mItem).setEnabled(true);
						mItem.addActionListener(this);
					}
					
					// The high-resolution preview is built for the clicked object and is enabled
					// only for a single object that is neither text nor a group.
					mItem = new JMenuItem(new HiresPreviewAction(obj));
					j.add(mItem).setEnabled(selCount == 1
							&& !(obj instanceof TextObject)
							&& !(obj instanceof GroupObject));
					
					j.add(new JSeparator());

					mItem = new JMenuItem(ActionFactory.getAction(CutAction.class));
					j.add(mItem);

					mItem = new JMenuItem(ActionFactory.getAction(CopyAction.class));
					j.add(mItem);

					mItem = new JMenuItem(ActionFactory.getAction(PasteAction.class));
					j.add(mItem);

					j.add(new JSeparator());

					mItem = new JMenuItem(Res.get("Item_Editor"));
					// The Edit and Delete items use resource strings as commands, which
					// actionPerformed resolves by comparing them with the menu items' commands.
					mItem.setActionCommand(Res.get("Item_Editor"));
					mItem.addActionListener(this);
					j.add(mItem);

					mItem = new JMenuItem(Res.get("Delete"));
					mItem.setActionCommand(Res.get("Item_Clear"));
					mItem.addActionListener(this);
					j.add(mItem);

					//add a lock item
					boolean bEnableObjectLocking = FeatureMap.getInstance().get("EnableObjectLocking");
					if (bEnableObjectLocking) 
					{
						mItem = new JMenuItem(Res.get("Item_LockObj"));
						mItem.addActionListener(this);
						j.add(mItem);
					}
					
					//allow setting this object to span across the page spread
					if(!FeatureMap.getInstance().get("DisablePageSpanning")
					&& projectCanvas.getViewMode() == ProjectCanvas.ViewMode.SPREAD)
					{
						j.add(new JSeparator());
						JCheckBoxMenuItem checkItem = new JCheckBoxMenuItem(
								ActionFactory.getAction(SetObjectToSpan.class));
						// The span checkbox starts checked when the object already has a spannerId
						// property.
						String val = obj.getPropertyValue("spannerId");
						if(val != null)
						{
							checkItem.setSelected(true);
						}
						j.add(checkItem);
					}
					
					//show the popup menu
					Point mLoc = e.getPoint();

					j.show(e.getComponent(),mLoc.x,mLoc.y);
				}
				else if(obj == null)
				{
					JPopupMenu j = new JPopupMenu();
					JMenuItem mItem = new JMenuItem(ActionFactory.getAction(PasteAction.class));
					j.add(mItem);
					
					if (FeatureMap.getInstance().get("EnableSavedGroups"))
					{
						mItem = new JMenuItem("Import Saved Group...");
						j.add(mItem);
						mItem.addActionListener(this);
						
						mItem = new JMenuItem("Delete Saved Group...");
						j.add(mItem);
						mItem.addActionListener(this);
						
						mItem = new JMenuItem("Rename Saved Group...");
						j.add(mItem);
						mItem.addActionListener(this);
					}
					
					// On empty space, a second hit test includes objects the first one skips, so
					// an object found here can be offered an Unlock item; text objects that have
					// an id are excluded.
					obj = projectCanvas.getAnyObjAtLocation(
							projectCanvas.scaleMousePt(e.getPoint()));
					if(obj != null)
					{
						if((obj instanceof TextObject) == false || obj.getPropertyValue("id") == null)
						{
							//add an unlock item
							j.add(new JSeparator());
							mItem = new JMenuItem(new UnlockObjectAction(obj));
							j.add(mItem);
						}
					}

					Point mLoc = e.getPoint();
					j.show(e.getComponent(),mLoc.x,mLoc.y);
				}
			}

	        setCommandStates();
	    }
    }

    public void mouseReleased(MouseEvent e) 
    {
        if ( e.getSource() == projectCanvas )
        {
        	// A single-click release repeats the press checks for locks and spread pages and
        	// returns early when they fail.
        	if(e.getClickCount() == 1)
        	{
				ProjTreeNode nodeInfo = projTree.getSelectedNode();

				if(nodeInfo == null)
				{
					return;
				}
	        	ProjectComponent p = nodeInfo.getNodeComponent();
				if(p instanceof Category)
				{
					p = projectCanvas.getSlideShowPage((Category)p);
				}
				
				// check the locks
				//    1, the page overlay is locked with password
				//    2, the active p is locked
				if(p != null)
				{
					if (p.isLocked() || (p.hasOverlay() == false)) 
					{
						return;
					}
				}
				if(!checkSpreadPageEvent(p))
				{
					return;
				}
        	}
        	else if (e.getClickCount() == 2)
            {
				PageObject obj = projectCanvas.getObjectAtLocation(projectCanvas.scaleMousePt(e.getPoint()));
				if(obj != null)
				{				
					// A double click opens the editor for an object whose page is not locked; a
					// text object then returns at once so its editor keeps keyboard focus.
					if(!obj.getParentComponent().isLocked())
					{
	                    // change to the click selected object.
						commander.doEditObj(obj);
						setCommandStates();
						
						//make text areas look highlighted and catch key events
						if(obj instanceof TextObject)
						{
							return;
						}
					}
				}
            }
        }
        
		List<PageObject> selObjList = projectCanvas.getSelectedObjects();
		
		//a single text object being edited keeps the focus in its editor
		if(selObjList != null && selObjList.size() == 1)
		{
			PageObject obj = selObjList.get(0);
			//make text areas look and act selected
			if(!(obj instanceof TextArtObject)
			&& obj instanceof TextObject)
			{
				TextObject tObj = (TextObject)obj;
				if(tObj.isEditing())
				{
					tObj.getTextEditor().requestFocusInWindow();
					return;
				}
			}
		}
		requestFocus();
    }
    
    /**
     * Returns true to let a canvas event go on. In spread view, a press on the other page switches
     * the canvas to that page, and a press on neither page returns false after re-rendering the
     * current page.
     */
    private boolean checkSpreadPageEvent(ProjectComponent page)
    {
		boolean proceed = true;
		if (projectCanvas.getViewMode() == ProjectCanvas.ViewMode.SPREAD)
		{
			ProjectComponent mousePage = projectCanvas.getPageUnderMouse();
			if(mousePage == page)
			{
				return proceed;
			}
			//don't interrupt drop process from drag event
			if(projectCanvas.isObjectDragging())
			{
				return proceed;
			}
			
			//clear the object selection
			boolean selectionChanged = projectCanvas.setSelectedObject(null);
			
			//clean up the opposite page
			projectCanvas.cleanUp();

			//switch to other page or stay on page if none was under mouse
			//and render
			if(selectionChanged)
			{
				projectCanvas.render(
						mousePage != null ? mousePage : page);
			}
			else
			{
				projectCanvas.setPage(
						mousePage != null ? mousePage : page);
				projectCanvas.render();
			}

			//if no other page, return false
			if(mousePage == null)
			{
				proceed = false;
			}

			//highlight correct page in table
			if(proceed)
			{
				// If the original page is the first of the spread, the page list moves forward; if
				// the spread has no second page, it stays; otherwise it moves back.
				ProjectComponent[] spread = projectCanvas.getPageSpread();
				if(spread[0] == page)
				{
					pageTable.selectNextPage(true);
				}
				else if(spread[1] == null)
				{
					//don't highlight, we went the wrong way from non-existent page
				}
				else
				{
					pageTable.selectNextPage(false);
				}
			}
		}
		return proceed;
    }

    /**
     * Renders the selected page on the maximized canvas, or selects
     * the frame of the selected page otherwise.
	 * 
	 */
	public void changeCanvasPage() 
    {
		// Maximized, the selected tree page is rendered on the one canvas under the wait pane,
		// with undo reset; otherwise the internal frame for that page is brought forward or
		// created.
		if (isCanvasMaximized()) {
			waitPane.start();

			ProjTreeNode nodeInfo = projTree.getSelectedNode();
			if (nodeInfo != null)
			{
				ProjectComponent p = nodeInfo.getNodeComponent();
				if(p instanceof Category)
				{
					p = projectCanvas.getSlideShowPage((Category)p);
				}
				// Nothing is re-rendered when the selection resolves to the page already shown, or
				// to no page.
				if(p != null && p != projectCanvas.getCurrentRendering())
				{
					projectCanvas.render(p);
					undoManager.discardAllEdits();
					refreshUndoRedo();
					albumEditPanel.setStateForPage(projectCanvas.getCurrentRendering());
					//enable menus...
					setCommandStates();
				}
			}
			waitPane.stop();

		} else {
			logger.debug("Mouse released on page table.");
			
			//select the frame corresponding to the selected page
			selectFrameForSelectedPage();
		}
    }
	
	public void showWaitMessage(boolean wait, String message, Thread worker) {

		if (wait) {
			// The wait pane is positioned in layered-pane coordinates over the canvas scroll pane.
			// For example, a centre panel at (0,40), a scroll pane at (10,0), insets of 2 and a
			// 22-pixel menu bar give (12,64).
			Insets insets = centerPanel.getInsets();
			Point p = centerPanel.getLocation();
			Point pScroll = canvasScroll.getLocation();
			waitPane.setLocation(p.x+pScroll.x+insets.left,
						p.y+pScroll.y+insets.top+panelOffset);
			waitPane.setSize(canvasScroll.getSize());

			if (message != null) waitPane.setText(message);
			if (worker != null) waitPane.setWorker(worker);

			waitPane.start();
		} else {
			waitPane.stop();
		}
	}

	public void selectFrameForSelectedPage() 
	{
        ProjTreeNode nodeInfo = projTree.getSelectedNode();
        JInternalFrame internalFrame;
        
        if (nodeInfo != null) 
        {
        	ProjectComponent p = nodeInfo.getNodeComponent();
			if(p instanceof Category)
			{
				p = projectCanvas.getSlideShowPage((Category)p);
				// A category without a slideshow page selects no frame.
				if(p == null) return;
			}

			logger.debug("Looking for frame with title " + p.getName());
			// Frames are found by page name, so two pages with the same name share one frame.
			internalFrame = desktopPane.getFrameByTitle(p.getName());
			if (internalFrame == null) 
			{
				waitPane.start();
				
				logger.debug("No frame found, creating new frame with title " + p.getName());
				
				// With no matching frame, one is created for the page under the wait pane.
				internalFrame = addFramePage((Page)p);
				
				waitPane.stop();
			} 
			try 
			{
				internalFrame.moveToFront();
				internalFrame.setSelected(true);
			} 
			catch (PropertyVetoException pve) 
			{
				ErrorHandler.handleError(pve);
			}
        }
	}
	
    public void mouseEntered(java.awt.event.MouseEvent e) 
    {
    	Object obj = e.getSource();
    	// Enabled toolbar buttons get a hover look (a filled content area on Windows, a painted
    	// border elsewhere); every button, enabled or not, puts its tooltip in the status bar.
    	if ((obj instanceof JButton) || (obj instanceof JToggleButton) ) 
    	{
    		AbstractButton button = (AbstractButton)obj;
    		if(button.isEnabled())
    		{
	    		if(Utility.isWindowsOS()) 
	    		{
	    			button.setContentAreaFilled(true);
	    			button.setOpaque(false);
	    		}
	    		else
	    		{
	    			button.setBorderPainted(true);
	    		}
    		}
    		statusArea.setText(button.getToolTipText());
    	}
    	else if(obj == projectCanvas) 
    	{
    		statusArea.setText(savedStatus);
    	}
    }

    public void mouseExited(MouseEvent e) 
    {
    	Object obj = e.getSource();
		if (obj instanceof JButton)
		{
	        if(Utility.isWindowsOS()) 
	        {
	        	((AbstractButton)obj).setContentAreaFilled(false);
	        }
	        else
	        {
	        	((AbstractButton)obj).setBorderPainted(false);
	        }
		}
		else if(obj instanceof JToggleButton)
		{
			// A selected toggle button keeps its highlighted look when the pointer leaves; other
			// buttons lose it.
			if(!((AbstractButton)obj).isSelected())
			{
		        if(Utility.isWindowsOS()) 
		        {
		        	((AbstractButton)obj).setContentAreaFilled(false);
		        }
		        else
		        {
		        	((AbstractButton)obj).setBorderPainted(false);
		        }
			}
		}
		else if(obj == projectCanvas)
		{
    		// Leaving the canvas stashes the status text for mouseEntered to restore and clears
    		// the point model's tracked point.
    		savedStatus = statusArea.getText();
    		projectCanvas.pm.clearPoint();
		}

        // The status text and cursor are reset on every exit, whatever the source.
        statusArea.setText("");
        setCursor(Cursor.getDefaultCursor());
    }

    public JFrame getFrame()
    {
    	return this;
    }
    
    public JLabel getStatusArea()
    {
    	return statusArea;
    }
    
    public ProjectCanvas getCanvas()
    {
    	return projectCanvas;
    }
    
	public InfiniteProgressPanel getWaitPane() {
		return waitPane;
	}
	
	public int getPanelOffset() {
		return panelOffset;
	}
	
	public JScrollPane getCanvasScrollPane() {
		return canvasScroll;
	}
	
	public DesktopPaneInterface getDesktopPane()
	{
		return desktopPane;
	}
	
	public MusicPanelInterface getMusicPanel() {
		return musicPanel;
	}
	
	public JMenu getFileMenu()
    {
    	return fileMenu;
    }
	
	public JMenuItem getTrimGuidesMenu()
	{
		return miTrimLarge;
	}
    
    public JMenu getRecentMenu()
    {
    	return recentMenu;
    }

	public PageListInterface getPageTable()
	{
		return pageTable;
	}
	
	public ProjTreeInterface getProjTree()
	{
		return projTree;
	}

	public AlbumEditPanelInterface getAlbumEditPanel()
	{
		return albumEditPanel;
	}
	
	public UndoableEditSupport getUndo() {
		return undoSupport;
	}

	public boolean isControlPressed() {
		return isCntlPressed;
	}

	private void toggleGallery() {

		// The gallery's new visibility is saved to Prefs before it is applied.
		boolean value = !galleryPanel.isVisible();
		Prefs.getInstance().setProperty("ShowGallery", Boolean.valueOf(value).toString());
		galleryPanel.setVisible(value);
	}

	public JToggleButton getRulerToggle() {
		return buttonRulerShow;
	}
	
	public UndoManager getUndoManager()
	{
		return undoManager;
	}

	public UndoableEditSupport getUndoSupport()
	{
		return undoSupport;
	}

	public FillGaugeInterface getFillGauge()
	{
		return fillGauge;
	}

	public String getDefaultPageName(ProjectComponent pc)
	{
		return commander.getDefaultPageName(pc);
	}
	
	/**
	 * Deselects the guide menu items: with cropNone all of them, otherwise all except the one
	 * whose command equals action. The ShowTrimmed item is never touched, and null entries
	 * (separators) are skipped.
	 */
	public void setOutputGuides(ProjectCanvas.TrimArea option, String action) {
		for (int i=0; i<guidesMenu.getItemCount(); i++) {
			JMenuItem item = guidesMenu.getItem(i);
			if (item != null &&
					(option == ProjectCanvas.TrimArea.cropNone || !item.getActionCommand().equals(action)) &&
					!item.getActionCommand().equals("ShowTrimmed"))
				item.setSelected(false);
		}
	}
	
	public void createBoundedObject(int startX, int startY, int endX, int endY) {

		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		projectCanvas.setCanDrawRubberBand(false);
		// The rubber band is passed as start and end corners; the width and height are their
		// differences.
		int width = endX - startX;
		int height = endY - startY;
		Rectangle rect = new Rectangle(startX, startY, width, height);

		//the 200x200 box that a plain click gives selects nothing
		if ((width != 200) || (height != 200)) {
			projectCanvas.selectObjsInRect(rect);
			setToolbarsForSelection();
			projectCanvas.render();
		}
		setCommandStates();
		setCursor(Cursor.getDefaultCursor());
	}
	
	/**
	 * Writes the counterparts of the settings the constructor reads, plus the open project's path,
	 * and saves all preferences at once.
	 */
	public void saveDefaults() 
	{
		// store current location
		Point p = getLocation();
		Prefs.getInstance().setProperty("main.x", String.valueOf(p.x));
		Prefs.getInstance().setProperty("main.y", String.valueOf(p.y));
		
		//store current size
		Dimension d = getSize();
		Prefs.getInstance().setProperty("main.width", String.valueOf(d.width));
		Prefs.getInstance().setProperty("main.height", String.valueOf(d.height));
		
		//store grid and ruler settings
		Prefs.getInstance().setProperty("ShowGrid", String.valueOf(ProjectCanvas.showGrid));
		Prefs.getInstance().setProperty("SnapToGrid", String.valueOf(ProjectCanvas.snapToGrid));
		Prefs.getInstance().setProperty("ShowPosition", String.valueOf(ProjectCanvas.showPosition));
		Prefs.getInstance().setProperty("ShowTrimmed", String.valueOf(ProjectCanvas.showTrimmed));
		
		// The project path is saved only while a project is open.
		if (commander.project != null)
		{
			Prefs.getInstance().setProperty("project", commander.projectFile.getPath());
		}
		
		Prefs.getInstance().saveAll();
	}

	/**
	 * Subclasses show and close the starting-points screen; openLastProjectFile calls
	 * doStartingPoints when no project is open.
	 */
	public abstract void doStartingPoints();
	public abstract void closeStartingPoints();

	public boolean snapToGrid(Point pt)
	{
		// The point is snapped as a zero-size rectangle and copied back only when snapping
		// happened.
		Rectangle r = new Rectangle(pt.x, pt.y, 0, 0);
		boolean snapped = snapToGrid(r);

		if(snapped)
		{
			pt.x = r.x;
			pt.y = r.y;
		}
		return snapped;
	}
	
	/**
	 * Moves the rectangle in place and returns whether it moved. Grid snapping rounds to the
	 * nearest grid line; guide snapping aligns an edge with a ruler page guide that is less than 8
	 * units away.
	 */
	public boolean snapToGrid(Rectangle rect)
	{
		boolean snapped = false;
		
		if(ProjectCanvas.snapToGrid)
		{
			if(!FeatureMap.getInstance().get("UseNewGuidesNotGrid"))
			{
				snapped = true;
				// For example, with a grid of 20, x = 47 has a remainder of 7, which is not over
				// 10, so x becomes 40; x = 53 has 13, so x becomes 60. A remainder of exactly half
				// rounds down, and a negative x such as -7 gives a remainder of -7 and moves to 0.
				int dX = rect.x % ProjectCanvas.gridSize;
				if(dX > ProjectCanvas.gridSize / 2)
					rect.x += (ProjectCanvas.gridSize - dX);
				else
					rect.x -= dX;
				// After rounding, the rectangle is pulled back so its right edge does not pass the
				// canvas width.
				if((rect.x + rect.width) > projectCanvas.getWidth()) rect.x = projectCanvas.getWidth() - rect.width;
				
				int dY = rect.y % ProjectCanvas.gridSize;
				if(dY > ProjectCanvas.gridSize / 2)
					rect.y += (ProjectCanvas.gridSize - dY);
				else
					rect.y -= dY;
				if(rect.y > projectCanvas.getHeight() - rect.getHeight()) rect.y = projectCanvas.getHeight() - rect.height;
			}
			else  //new snap-to code
			{
				boolean snapLeft = true;
				boolean snapTop = true;
				
				// The horizontal ruler's guides are x positions, and each is compared with both
				// the left and right edges; the closest within range wins. A closestX of -1 means
				// no guide was found.
				int[] pageGuides = hRuler.getPageGuides();
				int closestX = -1;
				int distance = Integer.MAX_VALUE;
				if (pageGuides != null) {
					for(int i=0;i<pageGuides.length;i++) 
					{
						int x = pageGuides[i];
						
						int deltaL = Math.abs(x - rect.x);
						int deltaR = Math.abs(x - (rect.x + rect.width));

						int delta = Math.min(deltaL, deltaR);
						if(delta < distance && delta < 8)
						{
							//used left or right side?
							if(deltaR < deltaL)
								snapLeft = false;
							distance = delta;
							closestX = x;
						}
					}
				}

				pageGuides = vRuler.getPageGuides();
				int closestY = -1;
				distance = Integer.MAX_VALUE;
				if (pageGuides != null) {
					for(int i=0;i<pageGuides.length;i++) 
					{
						int y = pageGuides[i];
						
						int deltaT = Math.abs(y - rect.y);
						int deltaB = Math.abs(y - (rect.y + rect.height));

						int delta = Math.min(deltaT, deltaB);
						if(delta < distance && delta < 8)
						{
							//used top or bottom edge?
							if(deltaB < deltaT)
								snapTop = false;
							distance = delta;
							closestY = y;
						}
					}
				}
				
				// For example, x = 100 with width 50 and a guide at 153 gives distances of 53 on
				// the left and 3 on the right, so the right edge snaps and x becomes 103.
				if(closestX >= 0)
				{
					if(snapLeft)
						rect.x = closestX;
					else
						rect.x = closestX - rect.width;
					snapped = true;
				}
				
				if(closestY >= 0)
				{
					if(snapTop)
						rect.y = closestY;
					else
						rect.y = closestY - rect.height;
					snapped = true;
				}
			}
		}
		return snapped;
	}

	public void setTrimSetting(boolean value) {
		// The trim setting is a static flag shared by all canvases; only the current canvas is
		// re-rendered here.
		ProjectCanvas.showTrimmed = value;
		projectCanvas.render();
	}
	
	public void openLastProjectFile() {

		// The starting-points screen is shown only when no project is open. Off the event thread,
		// the call is queued and the project check runs again when it executes.
		albumEditPanel.setStateForPage(null);
		if(!SwingUtilities.isEventDispatchThread()) 
		{
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					if(commander.project == null)
						doStartingPoints();
				}});
		} 
		else
		{
			if(commander.project == null)
				doStartingPoints();
		}
	}
	
	public void checkTimeForUpdate() {
		
		// One day in milliseconds. A fresh install records a date 30 days ahead and asks nothing
		// now.
		long DATE_DAY_LENGTH = 86400000;
		try {
			Date today = new Date();
			String strNextUpdate = Prefs.getInstance().getProperty("NextUpdate");
			//new install?  Then just set one for 30 days from now...
			if (strNextUpdate == null) {
				Long nextUpdate = new Long(today.getTime() + (DATE_DAY_LENGTH * 30));
				strNextUpdate = nextUpdate.toString();
				Prefs.getInstance().setProperty("NextUpdate", strNextUpdate);
			}
			
			// Once the stored time has passed, the user is offered Check Now (option 0) or Later;
			// closing the dialog returns -1, which also skips the check.
			if (Long.parseLong(strNextUpdate) < today.getTime()) {
				
				Object[] possibleValues = {Res.get("CheckNow"), Res.get("CheckLater")};
				int selectedValue = JOptionPane.showOptionDialog(this, 
																	MessageFormat.format(Res.get("CheckForUpdate"), Res.get("AppName")), 
																	Res.get("CheckForUpdateTitle"),
																	JOptionPane.DEFAULT_OPTION,
																	JOptionPane.INFORMATION_MESSAGE, 
																	null, 
																	possibleValues, 
																	possibleValues[0]);

				if (selectedValue == 0)
					commander.doCheckForUpdates();
				
				//....and we'll check again in 30 days no matter whether we perform the check or not...
				Long nextUpdate = new Long(today.getTime() + (DATE_DAY_LENGTH * 30));
				Prefs.getInstance().setProperty("NextUpdate", nextUpdate.toString());
			} 
		} catch (Exception e) {
			ErrorHandler.handleError(e);
		}
	}

	public AppCommander getCommander() 
	{
		return commander;
	}
	
	public boolean isCacheEnabled()
	{
		return bCacheEnabled;
	}
	
	public boolean isCanvasMaximized() {
		
		// Before canvasViewPanel exists, canvasScroll's view decides. After that, its first child
		// decides: canvasScroll showing a ProjectCanvas when maximized, mdiScroll showing the
		// desktop otherwise.
		if (canvasViewPanel == null) {
			return canvasScroll.getViewport().getView() instanceof ProjectCanvas;
		}
		
		JScrollPane scroll = (JScrollPane)canvasViewPanel.getComponent(0);
		Component c = scroll.getViewport().getView();
		return (c instanceof ProjectCanvas);
	}
	
	public Container getCanvasContainer()
	{
		if (isCanvasMaximized()) {
			return canvasViewPanel;
		} else {
			// When not maximized, the frame for the selected tree page is selected or created
			// first; the result is null before Builder.mainDialog is set or when no frame is
			// selected.
			Container container = null;
			if (Builder.mainDialog != null) {
				selectFrameForSelectedPage();
				JInternalFrame frame = desktopPane.getSelectedFrame();
				if (frame != null) container = frame.getContentPane();
			}
			return container;
		}
	}
	
	public boolean isPreviewOpen() {

		// A preview counts as open when any visible window owned by this frame is a PreviewDialog.
		Window winds[] = getOwnedWindows();
		for (int i=0; i<winds.length; i++) 
		{
			if(winds[i] instanceof PreviewDialog &&
			   winds[i].isVisible()) 
			{
				return true;
			}
		}
		return false;
	}
	
	public void showLayersPanel()
	{
		if(layersToggle != null)
		{
			// doClick fires the toggle's own listeners, as a real click would.
			layersToggle.doClick();
		}
	}

	public void setCacheEnabled(boolean pEnabled)
	{
		Prefs.getInstance().setProperty("UseCache",
			String.valueOf(pEnabled));
		bCacheEnabled = pEnabled;
	}
	
	public JInternalFrame addFramePage(Page p) {
		
		// Each frame gets a new canvas rooted at its page, with this frame as its mouse listener;
		// its ruler follows the ruler toggle.
		ProjectCanvas frameCanvas = createCanvas();
		frameCanvas.setRoot(p);
		frameCanvas.setPage(p);
		return desktopPane.createInternalFrame(p.getName(), frameCanvas, buttonRulerShow.isSelected());
	}
	
	public void maximizeCanvas(boolean max) {

		if (max) {
			// Maximizing puts a new canvas in canvasScroll showing the page of the selected frame,
			// or the current canvas page when no frame is selected, and rebinds both rulers to
			// that canvas's point model.
			ProjectCanvas newCanvas = createCanvas();
			
			ProjectCanvas frameCanvas = desktopPane.getSelectedFrameCanvas();
			Page page = null;
			if (frameCanvas != null) {
				page = (Page)frameCanvas.getCurrentRendering();
			} else {
				page = (Page)projectCanvas.getCurrentRendering();
			}
			
			newCanvas.setPage(page);
			newCanvas.setRoot(commander.project);
			hRuler.setPointModel(newCanvas.pm);
			vRuler.setPointModel(newCanvas.pm);
			
			canvasScroll.setViewportView(newCanvas);
			
			canvasViewPanel.removeAll();
			canvasViewPanel.add(canvasScroll);
			canvasViewPanel.invalidate();
			canvasViewPanel.revalidate();
			
			setRulerVisible(getRulerToggle().isSelected());
			// activateCanvas copies the scale and modes from the outgoing canvas and makes the new
			// canvas current.
			activateCanvas(newCanvas);
			// The Window menu lists internal frames, so it is disabled while they are hidden.
			windowMenu.setEnabled(false);
			miRestoreCanvas.setText(Res.get("Item_RestoreCanvas"));

			canvasViewPanel.repaint();
			
			fireProjectEvent(ProjectEvent.EVENT.CANVAS_ZOOM);
		} else {
	
			logger.debug("Restoring canvas.");
			// Restoring puts mdiScroll back and hides the rulers; projectCanvas, the maximized
			// canvas at this point, is then installed in the selected page's frame, either a new
			// frame or the existing one.
			canvasViewPanel.removeAll();
			canvasViewPanel.setLayout(new BorderLayout());
			canvasViewPanel.add(mdiScroll, BorderLayout.CENTER);
			
			canvasViewPanel.invalidate();
			canvasViewPanel.revalidate();
			setRulerVisible(false);
			
			windowMenu.setEnabled(true);
			miRestoreCanvas.setText(Res.get("Item_MaximizeCanvas"));
			
			canvasViewPanel.repaint();
			
			Page selectedPage = (Page)projectCanvas.getCurrentRendering();
			if (selectedPage != null) {
				logger.debug("Looking for an open frame for selected page " + selectedPage.getName());
				
		        JInternalFrame internalFrame = desktopPane.getFrameByTitle(selectedPage.getName());
		        if (internalFrame == null) {
		        	logger.debug("No open frame found; Creating new frame...");
					internalFrame = desktopPane.createInternalFrame(selectedPage.getName(), projectCanvas, false);
		        } else {
		        	logger.debug("Found open frame");
		        	desktopPane.updateFrameCanvas(internalFrame, projectCanvas);
		        }
				desktopPane.setRulerVisible(getRulerToggle().isSelected());
		        try {
		        	internalFrame.moveToFront();
		        	internalFrame.setSelected(true);
		        } catch (PropertyVetoException pve) {
		        	ErrorHandler.handleError(pve);
		        }
		    }
		}
		
		canvasViewPanel.repaint();
		
		// The choice is saved to Prefs under CanvasMaximized.
		Prefs.getInstance().setProperty("CanvasMaximized", String.valueOf(max));
		
		if (Builder.mainDialog != null) {
			Builder.mainDialog.getFrame().requestFocus();
		}
	}
	
	public class CanvasViewComponentListener extends  ComponentAdapter {
		
		public void componentResized(ComponentEvent e) {

			// On resize, a VARIABLE-scale canvas is refitted to its container, and the scroll pane
			// is resized in every mode.
			ProjectCanvas.ScaleMode canvasScaleMode = projectCanvas.getScaleMode();
			if (canvasScaleMode == ProjectCanvas.ScaleMode.VARIABLE) 
				canvasProjectListener.scaleCanvas((JComponent)getCanvasContainer());
			adjustCanvasView();
		}
	}
	public class CanvasProjectListener implements ProjectListener {

		public void projectAction(ProjectEvent e) {
			
			// OPENED and NEW only resize the rulers and the view; CANVAS_ZOOM rescales the canvas
			// inside its container, or inside canvasViewPanel when there is none.
			if (e.getEvent() == ProjectEvent.EVENT.OPENED) {
				scaleRulers(projectCanvas.calculateDimension());
				adjustCanvasView();
			}
			
			if (e.getEvent() == ProjectEvent.EVENT.NEW) {
				scaleRulers(projectCanvas.calculateDimension());
				adjustCanvasView();
			}
			
			if (e.getEvent() == ProjectEvent.EVENT.CANVAS_ZOOM) {
				
				JComponent view = (JComponent)getCanvasContainer();
				if (view != null) {
					scaleCanvas(view);
				} else {
					scaleCanvas();
				}
				adjustCanvasView();
			}
			
			if (e.getEvent() == ProjectEvent.EVENT.RULER_TOGGLE) {
				// Ruler toggles are ignored until Builder.mainDialog is set.
				if (Builder.mainDialog != null) {
					JComponent view = (JComponent)getCanvasContainer();
					if (view != null) {
						scaleCanvas(view);
					} else {
						scaleCanvas();
					}
					adjustCanvasView();
				}
			}
		}
		
		private void scaleCanvas() {
			scaleCanvas(canvasViewPanel);
		}
		
		public void scaleCanvas(JComponent view) {

			ProjectCanvas.ScaleMode canvasScaleMode = projectCanvas.getScaleMode();
			
			if(canvasScaleMode == ProjectCanvas.ScaleMode.VARIABLE) {
			
				// In VARIABLE mode, the available space is the view minus the shadow border, and
				// with the rulers shown also minus each ruler's thickness plus 10.
				Dimension viewSize = view.getSize();
				viewSize.height -= ProjectCanvas.SHADOW_BORDER_SIZE;
				viewSize.width -= ProjectCanvas.SHADOW_BORDER_SIZE;
				
				boolean bShowRuler = false;
				String showRulerValue = Prefs.getInstance().getProperty("ShowRuler");
				if (showRulerValue != null) bShowRuler = Boolean.valueOf(showRulerValue).booleanValue();
		
				if (bShowRuler) {
					viewSize.height -= (getRuler(SwingConstants.HORIZONTAL).getPreferredSize().height + 10);
					viewSize.width -= (getRuler(SwingConstants.VERTICAL).getPreferredSize().width + 10);
				}
				
				// One scale is used for both axes, the smaller fit, so the aspect ratio is kept.
				// For example, 900x600 of space on a 1000x750 canvas gives 0.9 and 0.8, so 0.8 is
				// used; in spread view, the width divides by twice the canvas width.
				double paintScaleY = viewSize.getHeight()/ProjectDefines.CanvasHeight;
				double paintScaleX = viewSize.getWidth()/(projectCanvas.getViewMode() == ProjectCanvas.ViewMode.SINGLE ? 
																	ProjectDefines.CanvasWidth :
																	ProjectDefines.CanvasWidth*2);
		
				Point2D.Double scale = new Point2D.Double();
				scale.x = scale.y = Math.min(paintScaleX, paintScaleY);
				projectCanvas.setScale(scale.x, scale.y);
				
				((ZoomCanvasAction)ActionFactory.getAction(ZoomCanvasAction.class)).adjustZoomCombo();
				
				// The canvas takes the size for the new scale, and the rulers follow that size.
				Dimension size = projectCanvas.calculateDimension();
				projectCanvas.setSize(size);
				
				scaleRulers(size);
				
				projectCanvas.repaint();
			} else {
	
				// In FIXED mode, the canvas gets its calculated size as both preferred and actual
				// size, so the scroll pane shows scrollbars rather than shrinking it.
				Dimension size = projectCanvas.calculateDimension();
				projectCanvas.setPreferredSize(size);
				projectCanvas.setSize(size);
				
				scaleRulers(size);
			}
		}
		
		private void scaleRulers(Dimension canvasSize) {
			
			// getRuler picks the maximized rulers or the selected frame's rulers, so the frame
			// being shown is the one updated.
			Ruler hRuler = getRuler(SwingConstants.HORIZONTAL);
			hRuler.setRulerLength(canvasSize.width);
			Ruler vRuler = getRuler(SwingConstants.VERTICAL);
			vRuler.setRulerLength(canvasSize.height);
		}
	}
	
	public ProjectCanvas createCanvas() {
		
		ProjectCanvas canvas = new ProjectCanvas();
		canvas.setLayout(null);
		canvas.addMouseListener(this);
		
		// All canvases share one motion adapter, created on first use.
		if (canvasMouseMotionAdapter == null) {
			canvasMouseMotionAdapter = new CanvasMouseMotionAdapter();
		}
		
		canvas.addMouseMotionListener(canvasMouseMotionAdapter);
		return canvas;
	}
	
	public class CanvasMouseMotionAdapter extends MouseMotionAdapter {
		
		public void mouseMoved(MouseEvent e) {
		    // Only the current canvas reports its position, in page coordinates, while
		    // ShowPosition is on; the values are doubles, such as X:12.0.
		    if(e.getSource().equals(projectCanvas))
		    {
		    	if(ProjectCanvas.showPosition)
		    	{
					Point p = e.getPoint();
		    		p = projectCanvas.scaleMousePt(p);
					statusArea.setText("X:"+p.getX()+", Y:"+p.getY());
		    	}
		    }
		}
	}

	public void activateCanvas(ProjectCanvas canvas) {
		
		// The scale, scale mode and view mode are read from the outgoing canvas before the field
		// is replaced, so the new canvas looks the same.
		ProjectCanvas.ScaleMode canvasScaleMode = projectCanvas.getScaleMode();
		canvas.setScale(projectCanvas.getScale());
		ProjectCanvas.ViewMode vm = projectCanvas.getViewMode();
		
		projectCanvas = canvas;
		// The rubber band is pointed at the new canvas so band selection acts on it.
		commander.getRubberBand().setCanvas(projectCanvas);
		
		// Edits from the previous canvas are dropped before the undo and redo labels are
		// refreshed.
		undoManager.discardAllEdits();
		
		projectCanvas.setScaleMode(canvasScaleMode, true);
		projectCanvas.setViewMode(vm);
		((ZoomCanvasAction)ActionFactory.getAction(ZoomCanvasAction.class)).adjustZoomCombo();
		
		refreshUndoRedo();
		albumEditPanel.setStateForPage(projectCanvas.getCurrentRendering());
		setCommandStates();
	}
	
	private class UndoAdapter implements UndoableEditListener {
		
		public void undoableEditHappened(UndoableEditEvent evt) {
			
			// Every posted edit goes into the UndoManager, and the Undo and Redo labels are
			// refreshed at once.
			UndoableEdit edit = evt.getEdit();
			undoManager.addEdit(edit);
			refreshUndoRedo();
		}
	}

	public void setRulerVisible(boolean pVisible) 
	{
		if (pVisible) 
		{
			// The rulers are bound lazily to the current canvas's point model only when they have
			// none yet.
			if(projectCanvas != null
			&& hRuler.getPointModel() == null)
			{
				hRuler.setPointModel(projectCanvas.pm);
			}
			
			canvasScroll.setColumnHeaderView(hRuler);
			
			if(projectCanvas != null
					&& vRuler.getPointModel() == null)
			{
				vRuler.setPointModel(projectCanvas.pm);
			}
			
			canvasScroll.setRowHeaderView(vRuler);

	        // The ruler button gets its active look when the rulers are shown; hiding only removes
	        // the headers.
	        if(Utility.isWindowsOS()) 
	        {
	        	buttonRulerShow.setContentAreaFilled(true);
	        	buttonRulerShow.setOpaque(false);
	        }
	        else
	        {
	        	buttonRulerShow.setBorderPainted(true);
	        }
		} 
		else 
		{
			canvasScroll.setColumnHeaderView(null);
			canvasScroll.setRowHeaderView(null);
		}
	}

	public void setGridVisible(boolean visible) 
	{
		// The menu item and the optional toolbar button are kept in step; the canvas is
		// re-rendered only when a project is open.
		miShowGrid.setSelected(visible);
		if(buttonGridShow != null) buttonGridShow.setSelected(visible);
		if (commander.getProject() != null)
			projectCanvas.render();
	}
	
	public void toggleToolbar(boolean value) {
		// The new toolbar visibility is saved to Prefs before it is applied.
		Prefs.getInstance().setProperty("ShowToolbar", Boolean.valueOf(value).toString());
		toolBar.setVisible(value);
	}
	
	public void registerForMacOSXEvents() {

		if (Utility.isMacOS()) {
			// Register the commander's handleOSXRequest method as the handler
			// for the quit, about, preferences and open file events of the Mac application menu
			try {
				// The commander's handleOSXRequest(OSX_REQUEST_TYPE, File) is found by reflection
				// and registered for all four application-menu events; if it is missing, a
				// reported NoSuchMethodException follows.
				Method method = commander.getClass().getMethod("handleOSXRequest", new Class[] { 
						OSXAdapter.OSX_REQUEST_TYPE.class, File.class });
				OSXAdapter.setQuitHandler(commander, method);
				OSXAdapter.setAboutHandler(commander, method);
				OSXAdapter.setPreferencesHandler(commander, method);
				OSXAdapter.setFileHandler(commander, method);
				
			} catch (Exception e) {
				ErrorHandler.handleError(e, "Error while loading the OSXAdapter:", this);
			}
		}
	}
	
	private class MacAppFrameFocusHandler implements WindowFocusListener {
		
		/**
		 * Set when focus passes to another window that Java reports as the opposite window, and
		 * consumed on the next regain of focus.
		 */
		private boolean shiftMouse;
		
		public MacAppFrameFocusHandler() {
			super();
		}

		public void windowGainedFocus(WindowEvent e) {
			
			//this will shift the mouse up to the window and back down to the same position
			//after focus came back from another window.
			if (shiftMouse) {
				shiftMouse = false;
				// The pointer is moved to the window's top edge at the same x and then back, with
				// a 100 ms delay after each move; a Robot failure is only logged.
				Point oldPoint = MouseInfo.getPointerInfo().getLocation();
				Point windowPoint = e.getWindow().getLocationOnScreen();
				try {
					Robot robot = new Robot();
					robot.setAutoDelay(100);
					robot.mouseMove(oldPoint.x, windowPoint.y);
					robot.mouseMove(oldPoint.x, oldPoint.y);
				} catch (AWTException ex) {
					ErrorHandler.logError(ex);
				}
			}
		}
	
		public void windowLostFocus(WindowEvent e) {
			
			Window otherWindow = e.getOppositeWindow();
			// The opposite window is null when focus goes to another application, so only moves
			// within the application set the flag.
			shiftMouse = otherWindow != null;
		}
	
	}
}
