package com.gallarel.ui.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ui.Ruler;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The View menu's zoom, grid and guide jobs and the Proof menu's supply list, run on an album
 * made the way From Scratch makes one.
 */
public class ViewActionsTest {

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	private static Project project;

	/** Guide templates a test saved into the program's PageGuides folder. */
	private String template;

	@BeforeClass
	public static void newAlbum() throws Exception {
		project = EditorFixture.newAlbum("View");
	}

	@After
	public void removeTemplate() {
		if (template != null) {
			File dir = new File(Utility.getComponentsDir(), "PageGuides");
			new File(dir, template + ".xml").delete();
			new File(dir, template + ".jpg").delete();
		}
	}

	/**
	 * Zoom: a percentage typed in the zoom combo and the zoom-in button set the canvas scale, and
	 * the combo shows and the settings keep the result.
	 */
	@Test
	public void zoomComboAndButtonSetTheCanvasScale() throws Exception {
		final ZoomCanvasAction zoom = (ZoomCanvasAction) ActionFactory.getAction(ZoomCanvasAction.class);
		EditorFixture.onEdt(() -> zoom.getComboBox().setSelectedItem("150%"));
		settle();
		assertEquals(1.5, canvas().getScale().x, 0.001);

		EditorFixture.onEdt(() -> zoom.actionPerformed(
				new ActionEvent(new JButton(), ActionEvent.ACTION_PERFORMED, ZoomCanvasAction.ZOOM_IN_COMMAND)));
		settle();
		assertEquals(1.75, canvas().getScale().x, 0.001);
		assertEquals("175%", zoom.getComboBox().getSelectedItem());
		assertEquals("175%", Prefs.getInstance().getProperty(ZoomCanvasAction.CANVASZOOMPERCENTKEY));
	}

	/**
	 * A zoom outside 1% to 1000% is refused with a warning, and the combo goes back to the
	 * canvas's scale.
	 */
	@Test
	public void zoomOutOfRangeIsRefused() throws Exception {
		final ZoomCanvasAction zoom = (ZoomCanvasAction) ActionFactory.getAction(ZoomCanvasAction.class);
		final JComboBox<?> combo = zoom.getComboBox();
		EditorFixture.onEdt(() -> combo.setSelectedItem("200%"));
		settle();
		final AtomicReference<Dialog> warning = new AtomicReference<Dialog>();
		Thread answers = EditorFixture.answer(() -> {
			warning.set(EditorFixture.findDialog(EditorFixture.TIMEOUT, "Invalid Canvas Zoom"));
			EditorFixture.press(warning.get(), UIManager.getString("OptionPane.okButtonText"));
			return null;
		});
		EditorFixture.onEdt(() -> combo.setSelectedItem("2000%"));
		answers.join(EditorFixture.TIMEOUT);
		settle();
		assertNotNull("no warning", warning.get());
		assertEquals(2.0, canvas().getScale().x, 0.001);
		assertEquals("200%", combo.getSelectedItem());
	}

	/**
	 * Guides and rulers: Show Guides turns snapping on with it, Show Rulers shows the rulers, and a
	 * ruler guide then pulls a dragged edge that comes near it.
	 */
	@Test
	public void shownGuidesSnapAnEdgeToARulerGuide() throws Exception {
		final MainDialog app = Builder.mainDialog;
		EditorFixture.onEdt(() -> {
			setSelected(Res.get("Item_ShowGrid"), true);
			setSelected(Res.get("Item_ShowRuler"), true);
		});
		settle();
		assertTrue(ProjectCanvas.showGrid);
		assertTrue("snapping does not follow the guides", ProjectCanvas.snapToGrid);
		final Ruler ruler = app.getRuler(SwingConstants.HORIZONTAL);
		assertTrue("the ruler is not shown", EditorFixture.onEdt(() -> ruler.isShowing()));

		EditorFixture.onEdt(() -> {
			ruler.clearGuides();
			ruler.addPageGuide(100);
		});
		Rectangle near = new Rectangle(95, 50, 40, 40);
		Rectangle far = new Rectangle(300, 50, 40, 40);
		assertTrue(((AppFrame) app).snapToGrid(near));
		((AppFrame) app).snapToGrid(far);
		assertEquals(100, near.x);
		assertEquals(300, far.x);

		EditorFixture.onEdt(() -> setSelected(Res.get("Item_ShowGrid"), false));
		settle();
		assertFalse(ProjectCanvas.snapToGrid);
	}

	/**
	 * Guide templates: Save Guides writes the rulers' guides as a named template, Clear Guides
	 * empties the rulers, and Set Page Guide Template puts the template's guides back on the
	 * rulers and in the album.
	 */
	@Test
	public void savedGuideTemplateLoadsBackOntoTheRulers() throws Exception {
		template = "ViewTest" + System.nanoTime();
		final MainDialog app = Builder.mainDialog;
		EditorFixture.onEdt(() -> {
			app.getRuler(SwingConstants.HORIZONTAL).clearGuides();
			app.getRuler(SwingConstants.HORIZONTAL).addPageGuide(150);
			app.getRuler(SwingConstants.VERTICAL).clearGuides();
			app.getRuler(SwingConstants.VERTICAL).addPageGuide(300);
		});
		saveTemplate();
		assertTrue("no template saved",
				new File(new File(Utility.getComponentsDir(), "PageGuides"), template + ".xml").exists());

		EditorFixture.onEdt(() -> menuItem(Res.get("Item_ClearGuides")).doClick());
		assertNull(app.getRuler(SwingConstants.HORIZONTAL).getPageGuides());

		loadTemplate(false);
		assertArrayEquals(new int[] {150}, app.getRuler(SwingConstants.HORIZONTAL).getPageGuides());
		assertArrayEquals(new int[] {300}, app.getRuler(SwingConstants.VERTICAL).getPageGuides());
		assertEquals("150", project.getPropertyValue("projectGuidesH"));
		assertEquals("300", project.getPropertyValue("projectGuidesV"));
	}

	/**
	 * With the template dialog's box checked, the template's guides go to the current page and the
	 * album's own guides stay.
	 */
	@Test
	public void guideTemplateGoesToTheCurrentPageWhenTheBoxIsChecked() throws Exception {
		template = "ViewTest" + System.nanoTime();
		final MainDialog app = Builder.mainDialog;
		EditorFixture.onEdt(() -> {
			app.getRuler(SwingConstants.HORIZONTAL).clearGuides();
			app.getRuler(SwingConstants.HORIZONTAL).addPageGuide(60);
			app.getRuler(SwingConstants.VERTICAL).clearGuides();
			app.getRuler(SwingConstants.VERTICAL).addPageGuide(120);
		});
		saveTemplate();
		project.setPropertyValue("projectGuidesH", "420");
		loadTemplate(true);
		ProjectComponent page = canvas().getCurrentRendering();
		assertEquals("60", page.getPropertyValue("projectGuidesH"));
		assertEquals("120", page.getPropertyValue("projectGuidesV"));
		assertEquals("420", project.getPropertyValue("projectGuidesH"));
		page.removeProperty("projectGuidesH");
		page.removeProperty("projectGuidesV");
	}

	/**
	 * Supply list: the report lists, under each page's name, what the page is made of.
	 */
	@Test
	public void supplyListNamesThePagesBackground() throws Exception {
		final JButton black = new JButton();
		black.setActionCommand(BackgroundColorAction.COMMAND_BLACK);
		EditorFixture.onEdt(() -> ActionFactory.getAction(BackgroundColorAction.class)
				.actionPerformed(new ActionEvent(black, ActionEvent.ACTION_PERFORMED, null)));
		settle();
		EditorFixture.onEdt(() -> menuItem(Res.get("Item_SupplyList")).doClick());
		settle();
		Dialog report = EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("dialog.supplylist.project.title"));
		assertNotNull("no supply list", report);
		try {
			String text = EditorFixture.onEdt(() -> EditorFixture.find(report, JTextPane.class, p -> true).getText());
			String pageName = canvas().getCurrentRendering().getName();
			assertTrue(text, text.contains(pageName));
			assertTrue(text, text.contains("Background"));
			assertTrue(text, text.contains("Color = "));
		} finally {
			EditorFixture.onEdt(() -> report.dispose());
		}
	}

	/** Runs Save Guides, naming the template after this test. */
	private void saveTemplate() throws Exception {
		Thread answers = EditorFixture.answer(() -> {
			final Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, "Save Guide");
			EditorFixture.onEdt(() -> EditorFixture.find(d, JTextField.class, f -> true).setText(template));
			EditorFixture.press(d, UIManager.getString("OptionPane.okButtonText"));
			return null;
		});
		EditorFixture.onEdt(() -> menuItem("Save Guides").doClick());
		answers.join(EditorFixture.TIMEOUT);
	}

	/** Runs Set Page Guide Template, choosing this test's template and the box as given. */
	private void loadTemplate(final boolean currentPageOnly) throws Exception {
		Thread answers = EditorFixture.answer(() -> {
			Dialog d = null;
			while (d == null) {
				d = EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("AppName"));
				if (d != null && EditorFixture.find(d, JList.class, l -> true) == null) {
					d = null;
				}
			}
			final Dialog selector = d;
			EditorFixture.onEdt(() -> {
				EditorFixture.find(selector, JList.class, l -> true).setSelectedValue(template, false);
				EditorFixture.find(selector, JCheckBox.class, c -> true).setSelected(currentPageOnly);
			});
			EditorFixture.press(selector, Res.get("OK"));
			return null;
		});
		EditorFixture.onEdt(() -> ActionFactory.getAction(AddGuidesAction.class).doAction());
		answers.join(EditorFixture.TIMEOUT);
	}

	private static ProjectCanvas canvas() {
		return Builder.mainDialog.getCanvas();
	}

	/** Lets the actions' deferred work run. */
	private static void settle() throws Exception {
		EditorFixture.onEdt(() -> null);
		EditorFixture.onEdt(() -> null);
	}

	/** Clicks a toggle item of the menus if it is not yet in the wanted state. */
	private static void setSelected(String text, boolean selected) {
		JMenuItem item = menuItem(text);
		if (item.isSelected() != selected) {
			item.doClick();
		}
	}

	/** The menu item of the main window with the given text or command. */
	private static JMenuItem menuItem(String text) {
		JMenuBar bar = Builder.mainDialog.getFrame().getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenuItem item = find(bar.getMenu(i), text);
			if (item != null) {
				return item;
			}
		}
		throw new IllegalStateException("no menu item " + text);
	}

	private static JMenuItem find(JMenu menu, String text) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			if (item == null) {
				continue;
			}
			if (text.equals(item.getText()) || text.equals(item.getActionCommand())) {
				return item;
			}
			if (item instanceof JMenu) {
				JMenuItem found = find((JMenu) item, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
