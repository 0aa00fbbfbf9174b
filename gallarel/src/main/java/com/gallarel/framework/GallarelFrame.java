/*
 * Builds the album editor's window on top of AppFrame: menus, a toolbar, the canvas area, the
 * gallery tabs and a modeless starting-points dialog. Menu items either carry shared actions from
 * ActionFactory or have this frame as their listener, which receives their command strings. Menus
 * must be built before the content, because addContent uses the desktopPane, windowMenu and
 * miRestoreCanvas that addMenus creates, and createResourcesPanel sets the layoutTab that an
 * Insert menu listener reads later at click time. The dialog manager, runtime manager and look and
 * feel are created by their getters on first call. createToolBar can run again to rebuild the
 * toolbar in place.
 */
package com.gallarel.framework;

import com.gallarel.book.AppRuntimeManager;
import com.gallarel.book.RuntimeManager;
import com.gallarel.dlog.AppDialogManager;
import com.gallarel.dlog.DialogHeaderPanel;
import com.gallarel.dlog.DialogManager;
import com.gallarel.framework.ui.BackgroundGallery;
import com.gallarel.framework.ui.ContentsGallery;
import com.gallarel.framework.ui.EmbellishmentGallery;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.LayersGallery;
import com.gallarel.framework.ui.LayoutGallery;
import com.gallarel.framework.ui.PhotoGallery;
import com.gallarel.framework.ui.ProjTree;
import com.gallarel.framework.ui.ResourcesPanel;
import com.gallarel.framework.ui.Ruler;
import com.gallarel.framework.ui.ShapesGallery;
import com.gallarel.framework.ui.ShopGallery;
import com.gallarel.framework.ui.StampGallery;
import com.gallarel.framework.ui.TextArtGallery;
import com.gallarel.framework.ui.WindowMenu;
import com.gallarel.framework.ui.ZoomWidget;
import com.gallarel.model.TextObject;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddCalendarAction;
import com.gallarel.ui.actions.AddEmbellishmentAction;
import com.gallarel.ui.actions.AddGuidesAction;
import com.gallarel.ui.actions.AddImageAction;
import com.gallarel.ui.actions.AddLineAction;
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
import com.gallarel.ui.actions.BackgroundPictureAction;
import com.gallarel.ui.actions.BringForwardAction;
import com.gallarel.ui.actions.BringToFrontAction;
import com.gallarel.ui.actions.ChangeProjectAction;
import com.gallarel.ui.actions.CloseAlbumAction;
import com.gallarel.ui.actions.CopyAction;
import com.gallarel.ui.actions.CutAction;
import com.gallarel.ui.actions.DVDWizardAction;
import com.gallarel.ui.actions.DeleteAlbumAction;
import com.gallarel.ui.actions.FastFillPhotosAction;
import com.gallarel.ui.actions.FindAlbumsAction;
import com.gallarel.ui.actions.FindReplaceAction;
import com.gallarel.ui.actions.FromScratchAction;
import com.gallarel.ui.actions.GuideManagerAction;
import com.gallarel.ui.actions.HelpAction;
import com.gallarel.ui.actions.IPodWizardAction;
import com.gallarel.ui.actions.ImportPageAction;
import com.gallarel.ui.actions.InteractiveWizardAction;
import com.gallarel.ui.actions.JournalWizardAction;
import com.gallarel.ui.actions.JpegWizardAction;
import com.gallarel.ui.actions.ManageLayersAction;
import com.gallarel.ui.actions.MovieWizardAction;
import com.gallarel.ui.actions.NewAlbumAction;
import com.gallarel.ui.actions.NewPageAction;
import com.gallarel.ui.actions.NewSectionAction;
import com.gallarel.ui.actions.OpenAlbumAction;
import com.gallarel.ui.actions.PageNumberAction;
import com.gallarel.ui.actions.PasteAction;
import com.gallarel.ui.actions.PasteInPlaceAction;
import com.gallarel.ui.actions.PhotoToBkgndAction;
import com.gallarel.ui.actions.PreferencesAction;
import com.gallarel.ui.actions.PreviewAction;
import com.gallarel.ui.actions.PrintAction;
import com.gallarel.ui.actions.RedoAction;
import com.gallarel.ui.actions.RenameAlbumAction;
import com.gallarel.ui.actions.RestoreCanvasAction;
import com.gallarel.ui.actions.SVGWizardAction;
import com.gallarel.ui.actions.SaveAlbumAction;
import com.gallarel.ui.actions.SavePageLayoutAction;
import com.gallarel.ui.actions.SearchAction;
import com.gallarel.ui.actions.SelectAllAction;
import com.gallarel.ui.actions.SendBackwardAction;
import com.gallarel.ui.actions.SendToBackAction;
import com.gallarel.ui.actions.ShopAction;
import com.gallarel.ui.actions.ShowGridAction;
import com.gallarel.ui.actions.ShowRulerAction;
import com.gallarel.ui.actions.ShowThemeInstructionsAction;
import com.gallarel.ui.actions.SnapToGridAction;
import com.gallarel.ui.actions.SpellCheckAction;
import com.gallarel.ui.actions.SupplyListAction;
import com.gallarel.ui.actions.ThemeWizardAction;
import com.gallarel.ui.actions.TradingCardWizardAction;
import com.gallarel.ui.actions.UndoAction;
import com.gallarel.ui.actions.WindowsPrinterSetupAction;
import com.gallarel.ui.actions.ZoomCanvasAction;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.Settings;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.painter.ImagePainter;

/**
 * The album editor's main window: the menus, the toolbar, the canvas with its rulers, MDI desktop
 * and page table, the galleries, the control panel and the starting points.
 * <p>
 * AppFrame's constructor calls addMenus and addContent before the field initializers of this
 * class run, so no field here has an initializer, and the dialog manager, runtime manager and
 * look and feel are made on first use.
 */
public class GallarelFrame extends AppFrame {

	/**
	 * In this class it logs only toolbar tags that match no button, at debug level.
	 */
	static Logger logger = Logger.getLogger(GallarelFrame.class);

	/**
	 * Toolbar tags (the CustomToolbarButtons setting, or the ToolBarTags resource) and the actions
	 * of their buttons. TB_ImportThemeKey, TB_RulersKey and TB_GuidesKey are the frame's own
	 * buttons, made in createToolBar.
	 */
	private static final Object[][] TOOLBAR_ACTIONS = {
		{"TB_NewProjectKey", NewAlbumAction.class},
		{"TB_OpenProjectKey", OpenAlbumAction.class},
		{"TB_SaveProjectKey", SaveAlbumAction.class},
		{"TB_ImportPageKey", ImportPageAction.class},
		{"TB_AddPageKey", NewPageAction.class},
		{"TB_LayerKey", AdjustLayerAction.class},
		{"TB_AlignKey", AlignObjectsAction.class},
		{"TB_CutKey", CutAction.class},
		{"TB_CopyKey", CopyAction.class},
		{"TB_PasteKey", PasteAction.class},
		{"TB_PasteInPlaceKey", PasteInPlaceAction.class},
		{"TB_UndoActionKey", UndoAction.class},
		{"TB_RedoActionKey", RedoAction.class},
		{"TB_AddBackgroundKey", BackgroundAction.class},
		{"TB_AddEmbellishmentKey", AddEmbellishmentAction.class},
		{"TB_AddPhotoKey", AddImageAction.class},
		{"TB_AddTextKey", AddTextAction.class},
		{"TB_AddShapeKey", AddShapeAction.class},
		{"TB_AddStampKey", AddStampAction.class},
		{"TB_AddCalendarKey", AddCalendarAction.class},
		{"TB_AddTextArtKey", AddTextArtAction.class},
		{"TB_AddPaintKey", AddPaintAction.class},
		{"TB_CheckSpellingKey", SpellCheckAction.class},
		{"TB_ViewProjectKey", PreviewAction.class},
		{"TB_ExportProjectKey", JpegWizardAction.class},
		{"TB_PrintProjectKey", PrintAction.class},
		{"TB_ShopKey", ShopAction.class},
		{"TB_HelpKey", HelpAction.class},
		{"TB_SearchKey", SearchAction.class},
	};

	/**
	 * Output guide commands as AppCommander.toggleCropTrimArea reads them (the text after the last
	 * dot), with the resource key of each item's label.
	 */
	private static final String[][] OUTPUT_GUIDES = {
		{"Large", "Item_Trim_LargeBook"},
		{"Small", "Item_Trim_SmallBook"},
		{"Photobook", "Item_Trim_Photobook"},
		{"CoverTrim", "Item_Trim_PhotoCover"},
		{"Swatchbook", "Item_Trim_Swatchbook"},
		{"Boardbook", "Item_Trim_Boardbook"},
		{"StoryBuilder", "Item_Trim_SB"},
		{"Card", "Item_Trim_Card"},
		{"Trifold", "Item_Trim_Trifold"},
		{"Cards", "Item_Trim_TradingCards"},
		{"Tag", "Item_Trim_Tag"},
		{"Calendar", "Item_Trim_Calendar"},
		{"Easel", "Item_Trim_Easel"},
		{"8x10", "Item_Trim_8x10"},
		{"5x7", "Item_Trim_5x7"},
		{"4x6", "Item_Trim_4x6"},
		{"A4", "Item_Trim_A4"},
		{"1x2", "Item_Trim_1x2"},
		{"TV", "Item_Trim_TVSafeArea"},
		{"CDDVD", "Item_Trim_CDDVD"},
		{"Remove", "Item_RemoveGuides"},
	};

	/**
	 * These three start null and are filled by their getters on the first call. Code in this class
	 * goes through the getters rather than reading the fields.
	 */
	private DialogManager dialogManager;
	private RuntimeManager runtimeManager;
	private LookAndFeelInterface lookAndFeel;

	/**
	 * Set in addFileMenuItems and re-added to the File menu each time that menu is refilled.
	 */
	private JMenuItem miDeleteAlbum;
	/**
	 * This field and the next are always created, but they appear in the Insert menu only when
	 * saved groups are enabled.
	 */
	private JMenuItem miRenameGroup;
	private JMenuItem miDeleteGroup;
	/**
	 * Created only when canvas zoom is enabled, so it stays null otherwise.
	 */
	private ZoomWidget zoomWidget;
	/**
	 * Null when there is no branding logo. createToolBar then adds only the glue at the toolbar's
	 * end.
	 */
	private JComponent brandingPanel;
	/**
	 * Counts addGallery calls, so its value just before a call is the index the next tab will get.
	 */
	private int galleryCount;
	/**
	 * Index of the layout gallery's tab. Contents, photo and background are added before it, so it
	 * is 3.
	 */
	private int layoutTab;
	/**
	 * The starting-points dialog last opened, or null once closeStartingPoints has run.
	 */
	private JDialog startingPoints;

	/**
	 * Adds nothing of its own; the window's parts come from the overridden build methods below.
	 */
	public GallarelFrame() {
		super();
	}

	/**
	 * Creates an AppDialogManager on the first call and returns that same instance on every later
	 * call.
	 */
	public DialogManager getDialogManager() {
		if (dialogManager == null) {
			dialogManager = new AppDialogManager();
		}
		return dialogManager;
	}

	public RuntimeManager getRuntimeManager() {
		if (runtimeManager == null) {
			runtimeManager = new AppRuntimeManager();
		}
		return runtimeManager;
	}

	/**
	 * createToolBar and createResourcesPanel read the look and feel through here, so it exists
	 * before either of them uses it.
	 */
	public LookAndFeelInterface getLookAndFeel() {
		if (lookAndFeel == null) {
			lookAndFeel = new AppLookAndFeel();
		}
		return lookAndFeel;
	}

	/**
	 * Adds the 5x7 inch card, the size of the greeting card theme, to AppFrame's sizes, so card
	 * albums get the card and trading card orders.
	 */
	public void addSupportedProjectSizes() {
		super.addSupportedProjectSizes();
		// The size is registered in both orientations, 1500 by 2100 and 2100 by 1500, so portrait
		// and landscape card albums both match.
		ProjectDefines.addProfessionalPrintType(ProjectDefines.ProjectType.CARD, 1500, 2100);
		ProjectDefines.addProfessionalPrintType(ProjectDefines.ProjectType.CARD, 2100, 1500);
	}

	/**
	 * Builds the menu bar with every menu item that AppFrame's command handling and
	 * setCommandStates use. Items that AppFrame.actionPerformed handles have this frame as their
	 * listener; the others are bound to their actions.
	 */
	public void addMenus() {
		mainMenuBar = new JMenuBar();

		// recentMenu is only created here. addFileMenuItems fills it through fillRecentMenu.
		fileMenu = new JMenu(Res.get("Menu.File"));
		recentMenu = new JMenu(Res.get("Menu.Recent"));
		addFileMenuItems();
		mainMenuBar.add(fileMenu);

		// The order of the add calls is the left-to-right order of the menus on the bar.
		mainMenuBar.add(createEditMenu());
		mainMenuBar.add(createArrangeMenu());
		mainMenuBar.add(createInsertMenu());
		mainMenuBar.add(createViewMenu());
		mainMenuBar.add(createProofMenu());
		mainMenuBar.add(createShareMenu());

		// The Window menu lists the MDI page frames, so the desktop is made with the menus.
		desktopPane = new MDIDesktopPane();
		// addContent later enables this menu only when the canvas is not maximized.
		windowMenu = new WindowMenu(desktopPane);
		mainMenuBar.add(windowMenu);

		mainMenuBar.add(createHelpMenu());

		setJMenuBar(mainMenuBar);
	}

	/**
	 * Fills the File menu, the recent albums included. Called again, after fileMenu.removeAll(),
	 * whenever the list of recent albums changes.
	 */
	public void addFileMenuItems() {
		// The items are made on the first call only. Later calls re-add the same instances after
		// fileMenu.removeAll(), so their listeners and enabled states carry over.
		if (miNew == null) {
			miNew = new JMenuItem(ActionFactory.getAction(NewAlbumAction.class));
			miOpen = new JMenuItem(ActionFactory.getAction(OpenAlbumAction.class));
			miClose = new JMenuItem(ActionFactory.getAction(CloseAlbumAction.class));
			miSave = new JMenuItem(ActionFactory.getAction(SaveAlbumAction.class));
			// Items from createMenuItem have no action of their own; their clicks reach this
			// frame's actionPerformed.
			miSaveAs = createMenuItem("Item_SaveAs");
			miSaveAutoLayout = new JMenuItem(ActionFactory.getAction(SavePageLayoutAction.class));
			miRenameItem = new JMenuItem(ActionFactory.getAction(RenameAlbumAction.class));
			miDeleteAlbum = new JMenuItem(ActionFactory.getAction(DeleteAlbumAction.class));
			miLocateAlbums = new JMenuItem(ActionFactory.getAction(FindAlbumsAction.class));
			miBackup = createMenuItem("Item_Backup");
			miRestore = createMenuItem("Item_Restore");
			miPrint = new JMenuItem(ActionFactory.getAction(PrintAction.class));
			miPrintSetup = createMenuItem("Item_PrintSetup");
			miPrinter = new JMenuItem(ActionFactory.getAction(WindowsPrinterSetupAction.class));
			miExit = createMenuItem("Item_Exit");
		}

		fileMenu.add(miNew);
		fileMenu.add(miOpen);
		// Refilled on every call, so a change to the recent list shows up once the File menu is
		// rebuilt.
		fillRecentMenu();
		fileMenu.add(recentMenu);
		fileMenu.add(miClose);
		fileMenu.addSeparator();
		fileMenu.add(miSave);
		fileMenu.add(miSaveAs);
		fileMenu.add(miSaveAutoLayout);
		fileMenu.add(miRenameItem);
		fileMenu.add(miDeleteAlbum);
		fileMenu.add(miLocateAlbums);
		fileMenu.addSeparator();
		fileMenu.add(miBackup);
		fileMenu.add(miRestore);
		fileMenu.addSeparator();
		fileMenu.add(miPrint);
		fileMenu.add(miPrintSetup);
		fileMenu.add(miPrinter);
		// On Mac OS the application menu quits.
		if (!Utility.isMacOS()) {
			fileMenu.addSeparator();
			fileMenu.add(miExit);
		}
	}

	/**
	 * One item per album in the "Recent" preference list, named without its extensions, with the
	 * album file's path as its command.
	 */
	private void fillRecentMenu() {
		// Clearing first keeps repeated calls from adding each album twice.
		recentMenu.removeAll();
		Prefs prefs = Prefs.getInstance();
		// Passing null returns the first entry, and each later call returns the entry after the
		// given path. The loop stops at the first null.
		String path = prefs.getNextProperty("Recent", null);
		while (path != null) {
			JMenuItem item = new JMenuItem(getAlbumName(path));
			item.setActionCommand(path);
			item.setToolTipText(path);
			// The path set as the command tells the frame which album file to open.
			item.addActionListener(this);
			recentMenu.add(item);
			path = prefs.getNextProperty("Recent", path);
		}
		// With no recent albums the submenu stays in the File menu but is disabled.
		recentMenu.setEnabled(recentMenu.getMenuComponentCount() > 0);
	}

	/**
	 * Strips one extension from the file name. Only when the result still ends with the bundle
	 * extension resource is a second one stripped, so a name of the form N.B.E, with B the bundle
	 * extension, becomes N.
	 */
	private String getAlbumName(String path) {
		String name = FileUtils.getFileNameExtensionRemoved(new File(path).getName());
		if (name.endsWith(Res.get("supported.bundle_ext"))) {
			name = FileUtils.getFileNameExtensionRemoved(name);
		}
		return name;
	}

	private JMenu createEditMenu() {
		editMenu = new JMenu(Res.get("Menu.Edit"));
		// JMenu.add(Action) returns the item it made. Each item is kept in an AppFrame field so
		// its enabled state can be changed later.
		miUndo = editMenu.add(ActionFactory.getAction(UndoAction.class));
		miRedo = editMenu.add(ActionFactory.getAction(RedoAction.class));
		editMenu.addSeparator();
		miCut = editMenu.add(ActionFactory.getAction(CutAction.class));
		miCopy = editMenu.add(ActionFactory.getAction(CopyAction.class));
		miPaste = editMenu.add(ActionFactory.getAction(PasteAction.class));
		miPasteInPlace = editMenu.add(ActionFactory.getAction(PasteInPlaceAction.class));
		// The canvas popup's Delete item sends the Item_Clear command.
		miClear = editMenu.add(createMenuItem("Item_Clear"));
		editMenu.addSeparator();
		miSelectAll = editMenu.add(createMenuItem("Item_SelectAll"));
		// The menu shortcut mask is the platform's usual modifier, so the shortcut is the
		// platform's own Select All key.
		miSelectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		miSelectAllPhotos = editMenu.add(createMenuItem("Item_SelectAllPhotos"));
		miSelectAllEmbellishments = editMenu.add(createMenuItem("Item_SelectAllEmbellishments"));
		// This action is constructed directly rather than taken from ActionFactory, and no field
		// keeps the item.
		editMenu.add(new SelectAllAction(TextObject.class, Res.get("Item_SelectAllText"), null));
		editMenu.addSeparator();
		// The canvas popup sends the Item_Editor and Item_LockObj commands as well.
		miEditObject = editMenu.add(createMenuItem("Item_Editor"));
		miDeleteObject = editMenu.add(createMenuItem("Item_DeleteObject"));
		miLockObject = editMenu.add(createMenuItem("Item_LockObj"));
		miUnlockAllObjects = editMenu.add(createMenuItem("Item_UnlockAll"));
		editMenu.addSeparator();
		miGroup = editMenu.add(createMenuItem("Item_Group"));
		miUngroup = editMenu.add(createMenuItem("Item_Ungroup"));
		editMenu.addSeparator();
		miDeletePage = editMenu.add(createMenuItem("PageTbl_DeletePage"));
		miDeleteSection = editMenu.add(createMenuItem("Item_DeleteSection"));
		editMenu.addSeparator();
		// The item is made even when Find/Replace is turned off, so miFindReplace is never null,
		// although it may not be in the menu.
		miFindReplace = new JMenuItem(ActionFactory.getAction(FindReplaceAction.class));
		if (FeatureMap.getInstance().get(FeatureMap.ENABLEFINDREPLACE)) {
			editMenu.add(miFindReplace);
		}
		// Made on every platform, so the field is set even on Mac OS, where the item is left out
		// of the menu.
		miPreferences = new JMenuItem(ActionFactory.getAction(PreferencesAction.class));
		// On Mac OS the application menu opens the preferences.
		if (!Utility.isMacOS()) {
			editMenu.add(miPreferences);
		}
		return editMenu;
	}

	private JMenu createArrangeMenu() {
		arrangeMenu = new JMenu(Res.get("Menu.Arrange"));
		miPageProperties = arrangeMenu.add(createMenuItem("Item_PageProps"));
		miAlbumProperties = arrangeMenu.add(ActionFactory.getAction(AlbumPropertiesAction.class));
		miAlbumSize = arrangeMenu.add(ActionFactory.getAction(ChangeProjectAction.class));
		// The explicit command keeps the dispatch key independent of the translated label.
		arrangeMenu.add(createMenuItem("Item_SetAllFonts", "SetAllProjectFonts"));
		arrangeMenu.addSeparator();

		changeBackgroundMenu = new JMenu(Res.get("Menu.ChangeBackground"));
		miAddBackground = changeBackgroundMenu.add(ActionFactory.getAction(BackgroundAction.class));
		// These two background items are not kept in fields, so nothing here changes their state.
		changeBackgroundMenu.add(ActionFactory.getAction(BackgroundPictureAction.class));
		changeBackgroundMenu.add(ActionFactory.getAction(PhotoToBkgndAction.class));
		changeBackgroundMenu.addSeparator();
		miBackgroundFabric = changeBackgroundMenu.add(createMenuItem("Item_BackgroundFabric"));
		miBackgroundPaper = changeBackgroundMenu.add(createMenuItem("Item_BackgroundPaper"));
		miBackgroundTheme = changeBackgroundMenu.add(createMenuItem("Item_BackgroundTheme"));
		arrangeMenu.add(changeBackgroundMenu);

		JMenu layerMenu = new JMenu(Res.get("Item_Order"));
		miToFront = layerMenu.add(ActionFactory.getAction(BringToFrontAction.class));
		miToBack = layerMenu.add(ActionFactory.getAction(SendToBackAction.class));
		miForward = layerMenu.add(ActionFactory.getAction(BringForwardAction.class));
		miBackward = layerMenu.add(ActionFactory.getAction(SendBackwardAction.class));
		layerMenu.addSeparator();
		layerMenu.add(ActionFactory.getAction(ManageLayersAction.class));
		arrangeMenu.add(layerMenu);

		alignMenu = new JMenu(Res.get("Menu.Align"));
		((AlignObjectsAction) ActionFactory.getAction(AlignObjectsAction.class))
				.addPopupItems(alignMenu.getPopupMenu());
		arrangeMenu.add(alignMenu);
		arrangeMenu.addSeparator();

		miDeleteShadow = arrangeMenu.add(createMenuItem("Item_DeleteShadow"));
		// A check box item: clicking flips its selected state, and this frame, as its listener,
		// handles the command.
		miLockPage = arrangeMenu.add(new JCheckBoxMenuItem(Res.get("Item_LockPage")));
		miLockPage.addActionListener(this);
		arrangeMenu.add(ActionFactory.getAction(PageNumberAction.class));
		JMenuItem moveTo = arrangeMenu.add(new JMenuItem(Res.get("Item_MoveTo")));
		// The listener calls the commander directly instead of going through a command string.
		moveTo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// commander is assigned in addContent, after the menus are built. The field is
				// read at click time, so it is set by then.
				commander.doMoveTo();
			}
		});
		return arrangeMenu;
	}

	private JMenu createInsertMenu() {
		insertMenu = new JMenu(Res.get("Menu.Insert"));
		miNewSection = insertMenu.add(ActionFactory.getAction(NewSectionAction.class));
		miNewPage = insertMenu.add(ActionFactory.getAction(NewPageAction.class));
		miDuplicatePage = insertMenu.add(createMenuItem("PageTbl_DuplicatePage"));
		// Always created, but added to the menu only when mirrored pages are enabled.
		miMirrorDupPage = createMenuItem("PageTbl_MirrorPage");
		if (FeatureMap.getInstance().get(FeatureMap.ENABLEMIRRORPAGE)) {
			insertMenu.add(miMirrorDupPage);
		}
		miImportPage = insertMenu.add(ActionFactory.getAction(ImportPageAction.class));
		miTheme = insertMenu.add(createThemeAddItem());
		miPageLayout = insertMenu.add(new JMenuItem(Res.get("Item_PageLayout")));
		// layoutTab is read when the item is clicked, after createResourcesPanel has set it.
		miPageLayout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showGallery(layoutTab);
			}
		});
		insertMenu.addSeparator();

		miAddImage = insertMenu.add(ActionFactory.getAction(AddImageAction.class));
		JMenuItem fastFill = insertMenu.add(ActionFactory.getAction(FastFillPhotosAction.class));
		// Replaces the action's own name on this item only, giving the menu a different label from
		// the action's.
		fastFill.setText(Res.get("Item_FastFill"));
		miAddText = insertMenu.add(ActionFactory.getAction(AddTextAction.class));
		insertMenu.add(ActionFactory.getAction(AddTextArtAction.class));
		miAddEmbellishment = insertMenu.add(ActionFactory.getAction(AddEmbellishmentAction.class));
		insertMenu.add(ActionFactory.getAction(AddStampAction.class));
		// The shape action shows its shapes as a popup under the button that was pressed; in the
		// menu the same shapes make a submenu.
		AddShapeAction shapeAction = (AddShapeAction) ActionFactory.getAction(AddShapeAction.class);
		// The submenu takes its label and icon from the shape action.
		JMenu shapeMenu = new JMenu(shapeAction);
		shapeAction.addPopupMenuShapes(shapeMenu.getPopupMenu());
		insertMenu.add(shapeMenu);
		insertMenu.add(ActionFactory.getAction(AddLineAction.class));
		insertMenu.add(ActionFactory.getAction(AddPaintAction.class));
		insertMenu.add(ActionFactory.getAction(AddCalendarAction.class));
		miAddMovie = insertMenu.add(ActionFactory.getAction(AddVideoAction.class));
		miAddLink = insertMenu.add(ActionFactory.getAction(AddLinkAction.class));
		miAddMusic = insertMenu.add(ActionFactory.getAction(AddMusicAction.class));
		miGlobalSearch = insertMenu.add(ActionFactory.getAction(SearchAction.class));
		insertMenu.addSeparator();

		// Saved groups, as in the canvas popup.
		miExportGroup = createMenuItem("Item_ExportGroup", "Save Group...");
		miImportGroup = createMenuItem("Item_ImportGroup", "Import Saved Group...");
		miRenameGroup = createMenuItem("Item_RenameGroup", "Rename Saved Group...");
		miDeleteGroup = createMenuItem("Item_DeleteGroup", "Delete Saved Group...");
		if (FeatureMap.getInstance().get(FeatureMap.ENABLESAVEDGROUPS)) {
			insertMenu.add(miExportGroup);
			insertMenu.add(miImportGroup);
			insertMenu.add(miRenameGroup);
			insertMenu.add(miDeleteGroup);
		}
		return insertMenu;
	}

	private JMenu createViewMenu() {
		viewMenu = new JMenu(Res.get("Menu.View"));
		miPreview = viewMenu.add(ActionFactory.getAction(PreviewAction.class));
		miPrevPage = viewMenu.add(createMenuItem("Item_PrevPage"));
		miNextPage = viewMenu.add(createMenuItem("Item_NextPage"));
		viewMenu.addSeparator();

		if (FeatureMap.getInstance().get(FeatureMap.ENABLECANVASZOOM)) {
			viewMenu.add(createZoomMenu());
		}
		miRestoreCanvas = viewMenu.add(ActionFactory.getAction(RestoreCanvasAction.class));
		viewMenu.addSeparator();

		// The grid, snap and ruler items follow their actions' selected state, which starts from
		// the stored settings.
		ApplicationAction gridAction = ActionFactory.getAction(ShowGridAction.class);
		// Setting SELECTED_KEY before the item is built lets the radio item start in the action's
		// selected state.
		gridAction.putValue(Action.SELECTED_KEY, Boolean.valueOf(ProjectCanvas.showGrid));
		miShowGrid = new JRadioButtonMenuItem(gridAction);
		viewMenu.add(miShowGrid);

		ApplicationAction snapAction = ActionFactory.getAction(SnapToGridAction.class);
		snapAction.putValue(SnapToGridAction.SKIP_SHOWGRID_SELECTION_KEY, Boolean.FALSE);
		snapAction.putValue(Action.SELECTED_KEY, Boolean.valueOf(ProjectCanvas.snapToGrid));
		miSnapToGrid = new JRadioButtonMenuItem(snapAction);
		// Besides its action, the frame also listens to this item, so a click reaches both.
		miSnapToGrid.addActionListener(this);
		viewMenu.add(miSnapToGrid);

		ApplicationAction rulerAction = ActionFactory.getAction(ShowRulerAction.class);
		// Boolean.valueOf(String) is true only for "true", in any case. A missing ShowRuler
		// preference (null) therefore starts the rulers hidden.
		rulerAction.putValue(Action.SELECTED_KEY,
				Boolean.valueOf(Prefs.getInstance().getProperty("ShowRuler")));
		miShowRulers = new JRadioButtonMenuItem(rulerAction);
		viewMenu.add(miShowRulers);

		// A plain radio item: its starting state is copied from ProjectCanvas.showPosition, and
		// the frame handles the clicks.
		miShowPosition = new JRadioButtonMenuItem(Res.get("Item_ShowPosition"), ProjectCanvas.showPosition);
		miShowPosition.addActionListener(this);
		viewMenu.add(miShowPosition);
		viewMenu.addSeparator();

		viewMenu.add(ActionFactory.getAction(GuideManagerAction.class));
		viewMenu.add(ActionFactory.getAction(AddGuidesAction.class));
		viewMenu.add(createMenuItem("Item_SaveGuides", "Save Guides"));
		miClearPageGuides = viewMenu.add(createMenuItem("Item_ClearGuides"));
		viewMenu.add(createGuidesMenu());
		viewMenu.addSeparator();

		ShowThemeInstructionsAction instructionsAction =
			(ShowThemeInstructionsAction) ActionFactory.getAction(ShowThemeInstructionsAction.class);
		miThemeInstructions = new JRadioButtonMenuItem(instructionsAction);
		// The action gets the item's model so it can set the item's selection itself.
		instructionsAction.setButtonModel(miThemeInstructions.getModel());
		// As a project listener the action hears about project changes and can update the item.
		addProjectListener(instructionsAction);
		viewMenu.add(miThemeInstructions);
		viewMenu.addSeparator();

		// These three commands are fixed strings. showGallery sends the same "Hide/Show Gallery"
		// command to toggle the galleries.
		viewMenu.add(createMenuItem("Item_ToggleToolbar", "Hide/Show Toolbar"));
		viewMenu.add(createMenuItem("Item_CustomizeToolbar", "Customize Toolbar..."));
		viewMenu.add(createMenuItem("Item_ToggleGallery", "Hide/Show Gallery"));
		return viewMenu;
	}

	/**
	 * Zoom steps for ZoomCanvasAction. Its button group holds these items, and the 100% item is
	 * the one resetZoom selects.
	 */
	private JMenu createZoomMenu() {
		JMenu zoomMenu = new JMenu(Res.get("Item_ZoomCanvas"));
		ZoomCanvasAction zoomAction = (ZoomCanvasAction) ActionFactory.getAction(ZoomCanvasAction.class);

		// Zoom in and out are plain items and are not added to the action's button group, so they
		// show no selection.
		zoomMenu.add(createZoomItem(zoomAction, Res.get("Item_ZoomIn"), ZoomCanvasAction.ZOOM_IN_COMMAND, false));
		zoomMenu.add(createZoomItem(zoomAction, Res.get("Item_ZoomOut"), ZoomCanvasAction.ZOOM_OUT_COMMAND, false));
		zoomMenu.addSeparator();
		// Each row is a label resource key and its command. The fit row's command is the
		// translated label itself, not a ZoomCanvasAction constant.
		String[][] steps = {
			{"Item_Zoom75", ZoomCanvasAction.ZOOM_75_COMMAND},
			{"Item_Zoom100", ZoomCanvasAction.ZOOM_100_COMMAND},
			{"Item_Zoom125", ZoomCanvasAction.ZOOM_125_COMMAND},
			{"Item_Zoom150", ZoomCanvasAction.ZOOM_150_COMMAND},
			{"Item_Zoom200", ZoomCanvasAction.ZOOM_200_COMMAND},
			{"Item_Zoom300", ZoomCanvasAction.ZOOM_300_COMMAND},
			{"Item_Zoom400", ZoomCanvasAction.ZOOM_400_COMMAND},
			{"Item_ZoomFit", Res.get("Item_ZoomFit")},
		};
		for (String[] step : steps) {
			zoomMenu.add(createZoomItem(zoomAction, Res.get(step[0]), step[1], true));
		}
		return zoomMenu;
	}

	private JMenuItem createZoomItem(ZoomCanvasAction zoomAction, String label, String command, boolean step) {
		// Fixed steps become radio items, and only they join the action's button group.
		JMenuItem item = step ? new JRadioButtonMenuItem(zoomAction) : new JMenuItem(zoomAction);
		item.setText(label);
		// Clears the icon the item took from the action, so the menu shows text only.
		item.setIcon(null);
		// Every item shares one action, so the command is what tells the action which zoom was
		// picked.
		item.setActionCommand(command);
		if (step) {
			zoomAction.addButton(item);
		}
		return item;
	}

	/**
	 * Output guides: each command is the menu's text, a dot and the guide's name, which is how
	 * actionPerformed and AppCommander.toggleCropTrimArea tell them apart.
	 */
	private JMenu createGuidesMenu() {
		guidesMenu = new JMenu(Res.get("Menu.OutputGuides"));
		for (String[] guide : OUTPUT_GUIDES) {
			JMenuItem item;
			// Remove is set off by a separator and is a plain item, since it clears guides rather
			// than being one of them.
			if (guide[0].equals("Remove")) {
				guidesMenu.addSeparator();
				item = new JMenuItem(Res.get(guide[1]));
			} else {
				item = new JRadioButtonMenuItem(Res.get(guide[1]));
			}
			// With a menu label L, the 8x10 item's command is L.8x10. The translated label is part
			// of the command.
			item.setActionCommand(guidesMenu.getText() + "." + guide[0]);
			item.addActionListener(this);
			guidesMenu.add(item);

			// Only some guides are kept in AppFrame fields. Swatchbook, Boardbook, StoryBuilder,
			// Trifold, Cards, Tag, Calendar and Easel are reached only through their commands.
			if (guide[0].equals("Large")) miTrimLarge = item;
			else if (guide[0].equals("Small")) miTrimSmall = item;
			else if (guide[0].equals("Photobook")) miTrimPhotobook = item;
			else if (guide[0].equals("CoverTrim")) miTrimPhotoCover = item;
			else if (guide[0].equals("Card")) miTrimCard = item;
			else if (guide[0].equals("8x10")) miCrop8x10 = item;
			else if (guide[0].equals("5x7")) miCrop5x7 = item;
			else if (guide[0].equals("4x6")) miCrop4x6 = item;
			else if (guide[0].equals("A4")) miCropA4 = item;
			else if (guide[0].equals("1x2")) miCrop1x2 = item;
			else if (guide[0].equals("TV")) miTVSafe = item;
			else if (guide[0].equals("CDDVD")) miTrimCDDVD = item;
			else if (guide[0].equals("Remove")) miRemoveGuides = item;
		}
		guidesMenu.addSeparator();
		// The starting state comes from ProjectCanvas.showTrimmed, and the fixed ShowTrimmed
		// command does not depend on the label.
		miTrimmedView = new JRadioButtonMenuItem(Res.get("Item_TrimmedView"), ProjectCanvas.showTrimmed);
		miTrimmedView.setActionCommand("ShowTrimmed");
		miTrimmedView.addActionListener(this);
		guidesMenu.add(miTrimmedView);
		return guidesMenu;
	}

	private JMenu createProofMenu() {
		proofAlbumMenu = new JMenu(Res.get("Menu.Proof"));
		miSpellCheck = proofAlbumMenu.add(ActionFactory.getAction(SpellCheckAction.class));
		// Both fields refer to the same spell check item, so a state set through either one
		// affects this single item.
		miModifySpellCheck = miSpellCheck;
		proofAlbumMenu.addSeparator();
		miAnalyzeAlbum = proofAlbumMenu.add(createMenuItem("Item_AnalyzeAlbum"));
		miCheckAlbum = proofAlbumMenu.add(createMenuItem("Item_CheckAlbum"));
		miCheckPage = proofAlbumMenu.add(createMenuItem("Item_CheckPage"));
		proofAlbumMenu.addSeparator();
		proofAlbumMenu.add(ActionFactory.getAction(SupplyListAction.class));
		return proofAlbumMenu;
	}

	private JMenu createShareMenu() {
		shareMenu = new JMenu(Res.get("Menu.Share"));
		miSharePrint = shareMenu.add(ActionFactory.getAction(PrintAction.class));
		miSharePhoto = shareMenu.add(createMenuItem("Item_SharePhoto"));
		// The label comes from a dialog resource key rather than an Item_ key.
		miShareBook = shareMenu.add(createMenuItem("dialog.share.option.book.title"));
		miShareCard = shareMenu.add(createMenuItem("Item_ShareCard"));
		shareMenu.add(ActionFactory.getAction(TradingCardWizardAction.class));
		miShareCalendar = shareMenu.add(createMenuItem("Item_ShareCalendar"));
		shareMenu.add(ActionFactory.getAction(JournalWizardAction.class));
		shareMenu.addSeparator();
		miExportJpeg = shareMenu.add(createMenuItem("Item_Share_Jpeg"));
		shareMenu.add(ActionFactory.getAction(SVGWizardAction.class));
		shareMenu.addSeparator();
		miShareCD = shareMenu.add(ActionFactory.getAction(InteractiveWizardAction.class));
		miShareMovie = shareMenu.add(ActionFactory.getAction(MovieWizardAction.class));
		miShareDVD = shareMenu.add(ActionFactory.getAction(DVDWizardAction.class));
		miShareiPod = shareMenu.add(ActionFactory.getAction(IPodWizardAction.class));
		return shareMenu;
	}

	private JMenu createHelpMenu() {
		helpMenu = new JMenu(Res.get("Menu.Help"));
		miBuilderHelp = helpMenu.add(ActionFactory.getAction(HelpAction.class));
		miUsersGuide = helpMenu.add(createMenuItem("Item_UsersGuide"));
		miTutorial = helpMenu.add(createMenuItem("Item_Tutorial"));
		miSupport = helpMenu.add(createMenuItem("Item_Support"));
		miMMWebPage = helpMenu.add(createMenuItem("Item_WebPage"));
		helpMenu.add(ActionFactory.getAction(ShopAction.class));
		helpMenu.addSeparator();
		miGetUpdates = helpMenu.add(createMenuItem("Item_GetUpdates"));
		miRegister = helpMenu.add(createMenuItem("Item_Register"));
		miAbout = createMenuItem("Item_About");
		// On Mac OS the application menu shows the About box.
		if (!Utility.isMacOS()) {
			helpMenu.add(miAbout);
		}
		return helpMenu;
	}

	/**
	 * A menu item whose command AppFrame.actionPerformed handles, labelled from the resources.
	 */
	private JMenuItem createMenuItem(String key) {
		// No action command is set, so Swing reports the item's label text as its command.
		JMenuItem item = new JMenuItem(Res.get(key));
		item.addActionListener(this);
		return item;
	}

	private JMenuItem createMenuItem(String key, String command) {
		// The explicit command replaces the label text as the key the frame matches on.
		JMenuItem item = createMenuItem(key);
		item.setActionCommand(command);
		return item;
	}

	/**
	 * The theme wizard run to add theme pages to the open album rather than to start a new one.
	 */
	private JMenuItem createThemeAddItem() {
		ApplicationAction themeAction = ActionFactory.getAction(ThemeWizardAction.class);
		JMenuItem item = new JMenuItem(Res.get("Item_AddThemePages"),
				(Icon) themeAction.getValue(Action.SMALL_ICON));
		item.addActionListener(new ThemeAddListener());
		return item;
	}

	private class ThemeAddListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			ApplicationAction themeAction = ActionFactory.getAction(ThemeWizardAction.class);
			// The THEME_ADD flag is set on the shared action before it runs, so this run adds
			// pages to the open album.
			themeAction.putValue(ThemeWizardAction.THEME_ADD, Boolean.TRUE);
			themeAction.actionPerformed(e);
		}
	}

	/**
	 * Builds the toolbar, or rebuilds it in place when the toolbar has been customized, from the
	 * CustomToolbarButtons setting or else the ToolBarTags resource.
	 */
	public JPanel createToolBar() {
		// The look and feel gives all toolbar buttons the same margins.
		Insets insets = getLookAndFeel().getButtonInsets();
		// The first call builds the panel and the frame's own buttons. Later calls only empty the
		// panel, so those button instances and the branding panel are reused.
		if (toolBar == null) {
			JXPanel panel = new JXPanel();
			panel.setBackgroundPainter(getLookAndFeel().getBackgroundPainter());
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
			panel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
			toolBar = panel;

			// setCommandStates and the canvas code use these whether or not they are shown.
			buttonImportTheme = createToolbarButton(insets);
			ApplicationAction themeAction = ActionFactory.getAction(ThemeWizardAction.class);
			// Only the icon and tooltip are copied from the theme action. Clicks go to
			// ThemeAddListener, which sets the add-pages flag first.
			buttonImportTheme.setIcon((Icon) themeAction.getValue(ApplicationAction.LARGE_ICON_KEY));
			buttonImportTheme.setToolTipText((String) themeAction.getValue(Action.SHORT_DESCRIPTION));
			buttonImportTheme.addActionListener(new ThemeAddListener());
			buttonRulerShow = createToolbarToggle(ShowRulerAction.class, insets);
			buttonGridShow = createToolbarToggle(ShowGridAction.class, insets);

			brandingPanel = createBrandingPanel();
		} else {
			toolBar.removeAll();
		}

		// A CustomToolbarButtons setting takes precedence over the ToolBarTags resource.
		String[] tags = Settings.getInstance().getPropertyArray("CustomToolbarButtons");
		if (tags == null) {
			tags = Utility.toArray(Res.get("ToolBarTags"));
		}
		// If neither source gives tags, the toolbar holds only the glue and the branding logo.
		if (tags != null) {
			for (String tag : tags) {
				// Tags that match no button return null and are skipped.
				AbstractButton button = getToolbarButton(tag, insets);
				if (button != null) {
					toolBar.add(button);
				}
			}
		}
		// The glue takes up the free width, which pushes the branding logo to the right end.
		toolBar.add(Box.createHorizontalGlue());
		if (brandingPanel != null) {
			toolBar.add(brandingPanel);
		}
		// The children may change after the panel is shown, so the layout is redone and the panel
		// repainted.
		toolBar.revalidate();
		toolBar.repaint();
		return toolBar;
	}

	private AbstractButton getToolbarButton(String tag, Insets insets) {
		// These three tags return the same instance on every rebuild. A Swing component has only
		// one parent, so if such a tag is listed twice, its button still shows once.
		if (tag.equals("TB_ImportThemeKey")) return buttonImportTheme;
		if (tag.equals("TB_RulersKey")) return buttonRulerShow;
		if (tag.equals("TB_GuidesKey")) return buttonGridShow;
		for (Object[] item : TOOLBAR_ACTIONS) {
			if (item[0].equals(tag)) {
				// Any other tag builds a new button for its action on each call.
				return createToolbarButton((Class<?>) item[1], insets);
			}
		}
		// The null return makes createToolBar leave the tag out.
		logger.debug("Unknown toolbar tag: " + tag);
		return null;
	}

	/**
	 * A toolbar toggle button for an action with a selected state, made like createToolbarButton
	 * makes the other buttons.
	 */
	private JToggleButton createToolbarToggle(Class<?> actionClass, Insets insets) {
		JToggleButton button = new JToggleButton();
		// The frame gets this button's mouse events, like the branding panel's.
		button.addMouseListener(this);
		button.setBorderPainted(false);
		button.setFocusPainted(false);
		button.setMargin(insets);
		button.setRequestFocusEnabled(false);
		button.setFocusable(false);
		button.setContentAreaFilled(false);
		// Hides the action's name so the button shows only its icon.
		button.putClientProperty("hideActionText", true);

		ApplicationAction action = ActionFactory.getAction(actionClass);
		// setAction sets up the button from the action's properties, so the large icon must be set
		// afterwards or it would be replaced.
		button.setAction(action);
		button.setIcon((Icon) action.getValue(ApplicationAction.LARGE_ICON_KEY));
		return button;
	}

	/**
	 * The logo at the toolbar's end; AppFrame.mouseClicked opens the web site when a panel named
	 * "Branding" is clicked.
	 */
	private JComponent createBrandingPanel() {
		// Without a logo no panel is made, and createToolBar checks for null before adding it.
		if (brandingLogo == null) {
			return null;
		}
		JXPanel panel = new JXPanel();
		panel.setName("Branding");
		panel.setOpaque(false);
		panel.setBackgroundPainter(new ImagePainter(brandingLogo));
		// The preferred and maximum sizes are both fixed to the image's pixel size, so BoxLayout
		// will not stretch the logo.
		Dimension size = new Dimension(brandingLogo.getWidth(), brandingLogo.getHeight());
		panel.setPreferredSize(size);
		panel.setMaximumSize(size);
		panel.addMouseListener(this);
		return panel;
	}

	/**
	 * Builds the window's content: the canvas and its commander, the project tree and the page
	 * table, the MDI desktop, the rulers, the galleries and the control panel.
	 */
	public void addContent() {
		// The control panel reaches this frame through Builder.mainDialog, which Builder sets
		// only when this constructor has returned.
		Builder.mainDialog = this;

		// The commander needs the canvas.
		projectCanvas = createCanvas();
		// The commander gets this frame, which by now holds the canvas in projectCanvas.
		commander = new GallarelCommander(this);

		projTree = new ProjTree();
		projTree.addTreeSelectionListener(this);
		// The frame handles the tree's selection changes and mouse clicks.
		projTree.addMouseListener(this);

		pageTable = new PageTable();
		musicPanel = new MusicPanel();
		fillGauge = new FillGauge();
		statusArea = new JLabel(" ");

		// Each ruler is given the canvas's length along its axis.
		hRuler = new Ruler(ProjectDefines.CanvasWidth, SwingConstants.HORIZONTAL);
		vRuler = new Ruler(ProjectDefines.CanvasHeight, SwingConstants.VERTICAL);

		// Both scroll panes are made whatever the stored state is, so the view can later switch
		// between them.
		canvasScroll = new JScrollPane(projectCanvas);
		mdiScroll = new JScrollPane(desktopPane.getJDesktopPane());

		// Component 0 of the view panel is the canvas scroll pane when the canvas is maximized,
		// and the desktop's scroll pane otherwise.
		boolean maximized = !"false".equals(Prefs.getInstance().getProperty("CanvasMaximized"));
		canvasViewPanel = new JPanel(new BorderLayout());
		// maximized is true unless the preference is exactly "false", so a missing preference
		// (null) starts with the canvas maximized.
		canvasViewPanel.add(maximized ? canvasScroll : mdiScroll, BorderLayout.CENTER);
		// The Window menu lists MDI frames, which show only on the desktop, so it is enabled only
		// when not maximized.
		windowMenu.setEnabled(!maximized);
		// The item's label offers the opposite of the current state: restore when maximized,
		// maximize otherwise.
		miRestoreCanvas.setText(Res.get(maximized ? "Item_RestoreCanvas" : "Item_MaximizeCanvas"));

		canvasProjectListener = new CanvasProjectListener();
		addProjectListener(canvasProjectListener);
		canvasViewComponentListener = new CanvasViewComponentListener();
		// The component listener is on the view panel, so it hears when that panel is resized or
		// shown.
		canvasViewPanel.addComponentListener(canvasViewComponentListener);

		// The page strip with the music of each page beneath it.
		JPanel pagesPanel = new JPanel(new BorderLayout());
		// The page list and the music panel share one scroll pane, so they scroll sideways
		// together.
		pagesPanel.add(pageTable.getJList(), BorderLayout.CENTER);
		pagesPanel.add((JComponent) musicPanel, BorderLayout.SOUTH);
		JScrollPane pagesScroll = new JScrollPane(pagesPanel,
				JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// The list is empty at the first layout, so the strip is given the height of a row of
		// pages, the music beneath them and the scrollbar from the start.
		pagesScroll.setPreferredSize(new Dimension(0, PageTable.PageCellHeight + pagesScroll.getInsets().top
				+ ((JComponent) musicPanel).getPreferredSize().height + pagesScroll.getInsets().bottom
				+ pagesScroll.getHorizontalScrollBar().getPreferredSize().height));

		// The zoom widget goes left of the fill gauge only when canvas zoom is enabled. Otherwise
		// the gauge sits alone at the east side.
		JPanel gaugePanel = new JPanel(new BorderLayout());
		if (FeatureMap.getInstance().get(FeatureMap.ENABLECANVASZOOM)) {
			zoomWidget = new ZoomWidget(this);
			gaugePanel.add(zoomWidget, BorderLayout.WEST);
		}
		JComponent gauge = (JComponent) fillGauge;
		// The gauge has a fixed preferred size of 200 by 20 pixels.
		gauge.setPreferredSize(new Dimension(200, 20));
		gaugePanel.add(gauge, BorderLayout.EAST);

		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(gaugePanel, BorderLayout.NORTH);
		bottomPanel.add(pagesScroll, BorderLayout.CENTER);

		// showWaitMessage places the wait overlay from the positions of the centre panel and the
		// canvas scroll pane, so the view panel sits at the centre panel's origin.
		centerPanel = new JPanel(new BorderLayout());
		centerPanel.add(canvasViewPanel, BorderLayout.CENTER);
		centerPanel.add(bottomPanel, BorderLayout.SOUTH);

		// The control panel is made after Builder.mainDialog is set above.
		albumEditPanel = new AppControlPanel();

		galleryPanel = new JPanel(new BorderLayout());
		// createResourcesPanel uses statusArea and projTree, which are created earlier in this
		// method.
		galleryPanel.add(createResourcesPanel(), BorderLayout.CENTER);

		JPanel content = new JPanel(new BorderLayout());
		// The toolbar is built here, after the canvas and galleries, and goes across the top.
		content.add(createToolBar(), BorderLayout.NORTH);
		content.add(galleryPanel, BorderLayout.WEST);
		content.add(centerPanel, BorderLayout.CENTER);
		content.add((JComponent) albumEditPanel, BorderLayout.EAST);
		setContentPane(content);

		// Unlike ShowRuler, the toolbar is shown unless the ShowToolbar preference is exactly
		// "false", so a missing preference shows it.
		toolBar.setVisible(!"false".equals(Prefs.getInstance().getProperty("ShowToolbar")));
		// The toggle's selection comes from ShowRulerAction, whose selected state createViewMenu
		// set from the ShowRuler preference. Rulers are turned on here only in the maximized view.
		if (maximized && buttonRulerShow.isSelected()) {
			setRulerVisible(true);
		}
	}

	/**
	 * The galleries, with the album's contents tree first. Each tab shows the small icon of the
	 * action that adds what its gallery holds.
	 */
	private ResourcesPanel createResourcesPanel() {
		// statusArea is passed to the panel, so it must exist before this call.
		resourcesPanel = new ResourcesPanel(statusArea, getLookAndFeel(), SwingConstants.LEFT);

		addGallery(new ContentsGallery(this, projTree), NewSectionAction.class, "ContentsGallery.Title");
		addGallery(new PhotoGallery(this, Res.get("PhotoGallery.title")), AddImageAction.class, "PhotoGallery.title");
		addGallery(new BackgroundGallery(this), BackgroundAction.class, "BackgroundGallery.title");
		// Read before the add, so it is the index the layout tab gets, which is 3.
		layoutTab = galleryCount;
		addGallery(new LayoutGallery(this), NewPageAction.class, "LayoutGallery.title");
		addGallery(new EmbellishmentGallery(this), AddEmbellishmentAction.class, "EmbellishmentGallery.title");
		addGallery(new StampGallery(this), AddStampAction.class, "StampGallery.title");
		addGallery(new ShapesGallery(this), AddShapeAction.class, "ShapesGallery.title");
		addGallery(new TextArtGallery(this), AddTextArtAction.class, "TextArtGallery.title");
		// The tab button returned for the layers gallery is kept as a JToggleButton.
		layersToggle = (JToggleButton) addGallery(new LayersGallery(this), AdjustLayerAction.class, "LayersGallery.title");
		addGallery(new ShopGallery(this), ShopAction.class, "ShopGallery.title");

		// Index 0 is the contents gallery, so it is the tab shown first.
		resourcesPanel.setSelectedTab(0);
		return resourcesPanel;
	}

	private AbstractButton addGallery(JXPanel gallery, Class<?> actionClass, String titleKey) {
		ApplicationAction action = ActionFactory.getAction(actionClass);
		// When no action exists for the class, the tab gets no icon.
		Icon icon = action == null ? null : (Icon) action.getValue(Action.SMALL_ICON);
		// Incremented before the add, so after n calls galleryCount is n, the index of the next
		// tab.
		galleryCount++;
		return resourcesPanel.addResourceTab(gallery, icon, titleKey, Res.get(titleKey));
	}

	/**
	 * Brings a gallery's tab to the front, showing the galleries first if they are hidden.
	 */
	private void showGallery(int tab) {
		// Hidden galleries are first shown through the same command the View menu uses, so both
		// routes toggle in the same way.
		if (!galleryPanel.isVisible()) {
			actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Hide/Show Gallery"));
		}
		resourcesPanel.setSelectedTab(tab);
	}

	/**
	 * Shows the starting points: a window owned by this frame that starts an album from scratch
	 * or from a theme, opens an album, finds albums, or opens a recent album.
	 */
	public void doStartingPoints() {
		// Any open starting-points window is disposed first, so at most one exists.
		closeStartingPoints();
		// The dialog is modeless, so setVisible returns at once and the frame stays usable.
		startingPoints = new StartingPointsDialog();
		startingPoints.setLocationRelativeTo(this);
		startingPoints.setVisible(true);
	}

	/**
	 * Closes the starting points, so that AppCommander.openProject finds no window of this frame
	 * showing.
	 */
	public void closeStartingPoints() {
		if (startingPoints != null) {
			startingPoints.dispose();
			startingPoints = null;
		}
	}

	private class StartingPointsDialog extends JDialog {

		StartingPointsDialog() {
			// The last argument, false, makes the dialog modeless.
			super(GallarelFrame.this, Res.get("dialog.startingPoints.title"), false);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

			// One task per row with 6 pixels between rows. The zero row count lets the grid grow
			// with each task added.
			JPanel tasks = new JPanel(new GridLayout(0, 1, 0, 6));
			tasks.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
			// The scratch task runs FromScratchAction but borrows NewAlbumAction's icon.
			tasks.add(createTask(FromScratchAction.class, NewAlbumAction.class, "dialog.startingPoints.task.scratch"));
			tasks.add(createTask(ThemeWizardAction.class, ThemeWizardAction.class, "dialog.startingPoints.task.theme"));
			tasks.add(createTask(OpenAlbumAction.class, OpenAlbumAction.class, "dialog.startingPoints.task.open"));
			tasks.add(createTask(FindAlbumsAction.class, FindAlbumsAction.class, "dialog.startingPoints.task.find"));

			JPanel recent = new JPanel(new GridLayout(0, 1, 0, 2));
			recent.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(6, 12, 6, 12),
					BorderFactory.createTitledBorder(Res.get("dialog.startingPoints.recent"))));
			Prefs prefs = Prefs.getInstance();
			// The same walk over the Recent preference that fillRecentMenu uses, so the buttons
			// match the menu.
			String path = prefs.getNextProperty("Recent", null);
			while (path != null) {
				JButton album = new JButton(getAlbumName(path));
				album.setHorizontalAlignment(SwingConstants.LEFT);
				album.setToolTipText(path);
				album.setActionCommand(path);
				// AppFrame.actionPerformed opens an album file given as the command.
				album.addActionListener(GallarelFrame.this);
				recent.add(album);
				path = prefs.getNextProperty("Recent", path);
			}

			JButton closeButton = new JButton(Res.get("Close"));
			closeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					closeStartingPoints();
				}
			});
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttons.add(closeButton);

			JPanel body = new JPanel(new BorderLayout());
			body.add(tasks, BorderLayout.NORTH);
			// The recent section is added only when at least one album is listed.
			if (recent.getComponentCount() > 0) {
				body.add(recent, BorderLayout.CENTER);
			}

			getContentPane().add(new DialogHeaderPanel(Res.get("dialog.startingPoints.title"),
					Res.get("dialog.startingPoints.message"), null), BorderLayout.NORTH);
			getContentPane().add(body, BorderLayout.CENTER);
			getContentPane().add(buttons, BorderLayout.SOUTH);
			// pack sizes the dialog to its contents before doStartingPoints centres it on the
			// frame.
			pack();
		}

		/**
		 * A task button: it closes the starting points and runs the action as if from the frame.
		 */
		private JButton createTask(final Class<?> actionClass, Class<?> iconClass, String labelKey) {
			JButton button = new JButton(Res.get(labelKey));
			ApplicationAction iconAction = ActionFactory.getAction(iconClass);
			// A task whose icon action cannot be found keeps a text-only button.
			if (iconAction != null) {
				button.setIcon((Icon) iconAction.getValue(ApplicationAction.LARGE_ICON_KEY));
			}
			button.setHorizontalAlignment(SwingConstants.LEFT);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The window is closed before the action runs, so it is gone while the action
					// works.
					closeStartingPoints();
					ApplicationAction action = ActionFactory.getAction(actionClass);
					// The event's source is the frame's root pane, and its command is the action's
					// name, as if the action were run from the frame.
					action.actionPerformed(new ActionEvent(GallarelFrame.this.getRootPane(), ActionEvent.ACTION_PERFORMED,
							(String) action.getValue(Action.NAME)));
				}
			});
			return button;
		}
	}
}
