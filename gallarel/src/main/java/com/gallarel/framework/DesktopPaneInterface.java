package com.gallarel.framework;

import com.gallarel.renderer.ProjectCanvas;

import java.awt.Component;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

/**
 * Interface to desktop pane classes that manage internal frames
 */
public interface DesktopPaneInterface {

	/**
	 * A public call used for organizing the windows.
	 */
	public void cascadeFrames();

	/**
	 * The Swing desktop pane the internal frames live in.
	 */
	public JDesktopPane getJDesktopPane();

	public JInternalFrame getSelectedFrame();

	public JInternalFrame getFrameByTitle(String title);

	/**
	 * Create an internal frame for the given title and canvas.
	 */
	public JInternalFrame createInternalFrame(String title, ProjectCanvas pCanvas, boolean ruler);

	/**
	 * Canvas of the selected frame. getFrameCanvas returns it for any frame.
	 */
	public ProjectCanvas getSelectedFrameCanvas();

	/**
	 * Replaces the canvas shown in an existing frame.
	 */
	public void updateFrameCanvas(JInternalFrame frame, ProjectCanvas pCanvas);

	/**
	 * Applies to all frames. createInternalFrame takes the same choice per frame.
	 */
	public void setRulerVisible(boolean doRulers);

	public JInternalFrame []getAllFrames();
	/**
	 * Reorder frames in desktop list (for example, to save in correct order)
	 */
	public void reorderFrames(int src, int tgt);

	public void remove(Component frameToRemove);
	public void removeAllFrames();

	/**
	 * A public call used for organizing the windows.
	 */
	public void tileFrames(int numberPerRow);
	public ProjectCanvas getFrameCanvas(JInternalFrame frame);
	/**
	 * Repaint all displayed (visible) frames (used for updating after page movement or deletion)
	 */
	public void repaintAllFrames();
}
