/*
 * Declares what the launcher calls on a viewer: open a project file, center, close, and return its
 * project, book viewer, frame holder and runtime manager.
 */
package com.gallarel.framework;

import com.gallarel.book.BookViewer;
import com.gallarel.book.FrameHolder;
import com.gallarel.book.RuntimeManager;
import com.gallarel.model.Project;

public interface RuntimeInterface {

	public void centerScreen();
	
	public void close();

	public boolean openProject(String open);

	public Project getProject();

	public BookViewer getBookViewer();

	public FrameHolder getFrameHolder();

	public RuntimeManager getRuntimeManager();

}
