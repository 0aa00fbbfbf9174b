/*
 * Declares the services of the main application window: its frame, status area, page list, project
 * tree, undo support, menus, toolbars, rulers and the canvas being edited. MDIDesktopPane reaches
 * it through Builder.mainDialog to read the commander's project for its empty-desktop hint, to
 * build and activate a temporary canvas while frames are renumbered, to open a frame for a page,
 * and to parent its message dialogs on getFrame.
 */
package com.gallarel.framework;

import com.gallarel.book.RuntimeManager;
import com.gallarel.dlog.DialogManager;
import com.gallarel.framework.ui.InfiniteProgressPanel;
import com.gallarel.framework.ui.Ruler;
import com.gallarel.model.Page;
import com.gallarel.model.ProjectComponent;
import com.gallarel.renderer.ProjectCanvas;

import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEditSupport;

public interface MainDialog {

    public JFrame getFrame();

    public JLabel getStatusArea();

    public ProjectCanvas getCanvas();

    /**
     * reorderFrames pairs this with activateCanvas to make a new canvas, rooted at the page list's
     * parent component, the active one.
     */
    public ProjectCanvas createCanvas();

    public PageListInterface getPageTable();

    public ProjTreeInterface getProjTree();

    public AlbumEditPanelInterface getAlbumEditPanel();

    public UndoableEditSupport getUndo();

    public String getDefaultPageName(ProjectComponent page);

    public DesktopPaneInterface getDesktopPane();

    public void setProjectDirty();

    public void createBoundedObject(int mouseX, int mouseY, int mouseWidth,
            int mouseHeight);

    public void saveDefaults();

    public boolean snapToGrid(Point point);

    public boolean snapToGrid(Rectangle rect);

    public void openLastProjectFile();

    public void checkTimeForUpdate();

    public AppCommander getCommander();

    public boolean isCacheEnabled();

    public void setCacheEnabled(boolean pCacheOn);

    public Ruler getRuler(int orientation);

    public void setCommandStates();

    public FillGaugeInterface getFillGauge();

    public JMenu getFileMenu();

    public JMenuItem getTrimGuidesMenu();

    public void addFileMenuItems();

    /**
     * While this returns true the desktop draws no no-pages hint.
     */
    public boolean isCanvasMaximized();

    /**
     * reorderFrames uses the returned frame without a null check, moving it to the front and
     * selecting it.
     */
    public JInternalFrame addFramePage(Page pPage);

    public void activateCanvas(ProjectCanvas canvas);

    public UndoManager getUndoManager();

    public void refreshUndoRedo();

    public void setGridVisible(boolean pShow);

    public UndoableEditSupport getUndoSupport();

    public void setToolbarsForSelection();

    public MusicPanelInterface getMusicPanel();

    public void setOutputGuides(ProjectCanvas.TrimArea pArea, String pText);

    public void selectFrameForSelectedPage();

    public void showWaitMessage(boolean immediate, String text, Thread thread);

    public boolean isControlPressed();

    public boolean isPreviewOpen();

    public void maximizeCanvas(boolean pMax);

    public JToggleButton getRulerToggle();

    public void setRulerVisible(boolean pVisible);

    public void doStartingPoints();

    public void closeStartingPoints();

    public JMenu getRecentMenu();

    public void changeCanvasPage();

    public InfiniteProgressPanel getWaitPane();

    public int getPanelOffset();

    public DialogManager getDialogManager();

    public RuntimeManager getRuntimeManager();

    public LookAndFeelInterface getLookAndFeel();

    public Container getCanvasContainer();

    public JPanel createToolBar();
}
