package com.gallarel.framework;

import com.gallarel.framework.ui.ccControls.AppBackgroundControls;
import com.gallarel.framework.ui.ccControls.AppCheckAlbumControls;
import com.gallarel.framework.ui.ccControls.AppEmbellishControls;
import com.gallarel.framework.ui.ccControls.AppImageControls;
import com.gallarel.framework.ui.ccControls.AppLayoutControls;
import com.gallarel.framework.ui.ccControls.AppLinksControls;
import com.gallarel.framework.ui.ccControls.AppMusicControls;
import com.gallarel.framework.ui.ccControls.AppPaintControls;
import com.gallarel.framework.ui.ccControls.AppShapeControls;
import com.gallarel.framework.ui.ccControls.AppShareAlbumControls;
import com.gallarel.framework.ui.ccControls.AppStampControls;
import com.gallarel.framework.ui.ccControls.AppTextControls;
import com.gallarel.framework.ui.ccControls.CalendarControls;
import com.gallarel.framework.ui.ccControls.TextArtControls;
import com.gallarel.model.CalendarObject;
import com.gallarel.model.EmbellishObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.LinkObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.PaintObject;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ShapeObject;
import com.gallarel.model.SpannerObject;
import com.gallarel.model.StampObject;
import com.gallarel.model.TextArtObject;
import com.gallarel.model.TextObject;
import com.gallarel.renderer.FontListCellRenderer;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The album edit panel: one tab for each tool panel. Selecting an object on the canvas brings up
 * the tab for its type. It is built while the main window is, so Builder.mainDialog must already
 * be set (the text art panel takes it).
 */
public class AppControlPanel extends ControlPanel
{
	private JTabbedPane tabs;
	private AppLayoutControls layoutControls;
	/** Object types in the order they are tested, each with the tab that edits it. */
	private Class<?>[] types;
	private Component[] typeTabs;

	protected void jbInit() throws Exception
	{
		// The font lists of the text panels are filled from the fonts the program has loaded.
		Utility.getFonts();
		while (Utility.getOKFontsArray() == null)
			Thread.sleep(100);
		backgroundInterface = new AppBackgroundControls();
		imageInterface = new AppImageControls();
		textInterface = new AppTextControls();
		textArtControls = new TextArtControls(Builder.mainDialog, new FontListCellRenderer());
		shapeInterface = new AppShapeControls();
		embellishInterface = new AppEmbellishControls();
		stampInterface = new AppStampControls();
		paintInterface = new AppPaintControls();
		calendarInterface = new CalendarControls();
		linksInterface = new AppLinksControls();
		musicInterface = new AppMusicControls();
		checkAlbumInterface = new AppCheckAlbumControls();
		shareAlbumInterface = new AppShareAlbumControls();
		layoutControls = new AppLayoutControls();

		tabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.WRAP_TAB_LAYOUT);
		Object[] pages = {
			"Background", backgroundInterface, "Photo", imageInterface, "Text", textInterface,
			"Headline", textArtControls, "Shape", shapeInterface, "Embellishment", embellishInterface,
			"Stamp", stampInterface, "Paint", paintInterface, "Calendar", calendarInterface,
			"Links", linksInterface, "Music", musicInterface, "Layouts", layoutControls,
			"Check", checkAlbumInterface, "Share", shareAlbumInterface };
		for (int i = 0; i < pages.length; i += 2) {
			// Each panel keeps its own height at the top of its tab.
			JPanel top = new JPanel(new BorderLayout());
			top.add((Component) pages[i + 1], BorderLayout.NORTH);
			JScrollPane scroll = new JScrollPane(top, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scroll.setBorder(null);
			tabs.addTab((String) pages[i], scroll);
		}
		tabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (tabs.getSelectedIndex() == tabs.indexOfTab("Layouts"))
					layoutControls.readLayouts(0);
			}
		});
		types = new Class<?>[] { TextArtObject.class, TextObject.class, ImageObject.class, EmbellishObject.class,
			LinkObject.class, ShapeObject.class, StampObject.class, PaintObject.class, CalendarObject.class };
		typeTabs = new Component[] { textArtControls, (Component) textInterface, (Component) imageInterface,
			(Component) embellishInterface, (Component) linksInterface, (Component) shapeInterface,
			(Component) stampInterface, (Component) paintInterface, (Component) calendarInterface };
		setLayout(new BorderLayout());
		add(tabs, BorderLayout.CENTER);
	}

	/**
	 * Brings up the tab for a single object's type before the tool panels take the selection.
	 */
	public void editPageObjects(List<PageObject> objs)
	{
		if (objs != null && objs.size() == 1) {
			PageObject obj = objs.get(0);
			if (obj instanceof SpannerObject)
				obj = ((SpannerObject) obj).getLinkedObject();
			for (int i = 0; i < types.length; i++) {
				if (types[i].isInstance(obj)) {
					tabs.setSelectedComponent(SwingUtilities.getAncestorOfClass(JScrollPane.class, typeTabs[i]));
					break;
				}
			}
		}
		super.editPageObjects(objs);
	}

	public void setStateForPage(ProjectComponent pc)
	{
		super.setStateForPage(pc);
		layoutControls.setCurrentPage(pc);
	}
}
