/*
 * Contract for the album editing panel. It hands out its Swing panel and its edit-control sets for
 * backgrounds, shapes, images, text, text art, calendars and paint. It also takes page objects,
 * one at a time or as a list, to select or to edit, and it takes a project component to set its
 * state for a page.
 */
package com.gallarel.framework;

import com.gallarel.framework.ui.ccControls.BackgroundEditInterface;
import com.gallarel.framework.ui.ccControls.CalendarEditInterface;
import com.gallarel.framework.ui.ccControls.ImageEditInterface;
import com.gallarel.framework.ui.ccControls.PaintEditInterface;
import com.gallarel.framework.ui.ccControls.ShapeEditInterface;
import com.gallarel.framework.ui.ccControls.TextArtControls;
import com.gallarel.framework.ui.ccControls.TextControlsInterface;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectComponent;

import java.util.List;

import javax.swing.JPanel;

public interface AlbumEditPanelInterface 
{
	public JPanel getJPanel();
	public void selectPageObject(PageObject obj);
	public void selectPageObjects(List<PageObject> objects);
	public BackgroundEditInterface getCCBackground();
	public ShapeEditInterface getCCShapeEdit();
	public ImageEditInterface getCCImageEdit();
	public TextControlsInterface getTextControlsInterface();
	public void setStateForPage(ProjectComponent pObj);
	public void editPageObject(PageObject pObj);
	public void editPageObjects(List<PageObject> pObjects);
	public TextArtControls getTextArtControls();
	public CalendarEditInterface getCalendarControls();
	public PaintEditInterface getCCPaintEdit();
}
