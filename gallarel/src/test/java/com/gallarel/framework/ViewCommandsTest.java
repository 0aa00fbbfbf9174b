package com.gallarel.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.PageEditing;
import com.gallarel.framework.ui.AnimatedPopupPanel;
import com.gallarel.model.Project;
import com.gallarel.model.TextObject;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.NewPageAction;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.Settings;
import com.gallarel.util.Utility;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.ListModel;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXPanel;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The main window's view, check and gauge jobs, run from its menus and keys on an album made the
 * way From Scratch makes one.
 */
public class ViewCommandsTest {

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	private static AppFrame app;
	private static Project project;

	@BeforeClass
	public static void newAlbum() throws Exception {
		project = EditorFixture.newAlbum("Check");
		app = (AppFrame) Builder.mainDialog;
		// With cover pages the first and last pages are the covers; two more pages give the album
		// an inner page.
		NewPageAction newPage = (NewPageAction) ActionFactory.getAction(NewPageAction.class);
		EditorFixture.onEdt(() -> {
			newPage.addNewPage();
			newPage.addNewPage();
			app.getPageTable().getJList().setSelectedIndex(0);
		});
	}

	/**
	 * Output guides: a trim area chosen in the Output Guides menu shows on the canvas with a note
	 * whose face is painted; choosing it again takes it off. Trimmed View shows only the trim area.
	 */
	@Test
	public void outputGuideShowsTheTrimAreaAndItsNote() throws Exception {
		final String command = app.guidesMenu.getText() + ".Photobook";
		EditorFixture.onEdt(() -> menuItem(command).doClick());
		assertEquals(ProjectCanvas.TrimArea.cropBook, app.getCanvas().getTrimAreaOption());
		final AnimatedPopupPanel note = AnimatedPopupPanel.getInstance("TrimPopupMessageKey");
		waitFor(() -> note.isVisible());
		final JXPanel face = EditorFixture.onEdt(() -> {
			for (Component c : app.getLayeredPane().getComponentsInLayer(JLayeredPane.PALETTE_LAYER)) {
				if (c instanceof JXPanel && c.isVisible() && c.getWidth() > 0)
					return (JXPanel) c;
			}
			return null;
		});
		assertNotNull("the note is not shown", face);
		BufferedImage image = EditorFixture.onEdt(() -> {
			BufferedImage img = new BufferedImage(face.getWidth(), face.getHeight(), BufferedImage.TYPE_INT_ARGB);
			face.getBackgroundPainter().paint(img.createGraphics(), face, face.getWidth(), face.getHeight());
			return img;
		});
		assertEquals("the note's face is not painted", 255, image.getRGB(face.getWidth() / 2, face.getHeight() / 2) >>> 24);

		EditorFixture.onEdt(() -> menuItem("ShowTrimmed").doClick());
		assertTrue(ProjectCanvas.showTrimmed);
		EditorFixture.onEdt(() -> menuItem("ShowTrimmed").doClick());
		assertFalse(ProjectCanvas.showTrimmed);

		EditorFixture.onEdt(() -> menuItem(command).doClick());
		assertEquals(ProjectCanvas.TrimArea.cropNone, app.getCanvas().getTrimAreaOption());
		waitFor(() -> !note.isVisible());
	}

	/**
	 * Restore Canvas shows the pages in windows of the MDI desktop, which the Window menu tiles;
	 * Maximize Canvas brings the single canvas back.
	 */
	@Test
	public void restoredCanvasShowsPagesInWindowsThatTile() throws Exception {
		EditorFixture.onEdt(() -> menuItem(Res.get("Item_RestoreCanvas")).doClick());
		settle();
		assertFalse(app.isCanvasMaximized());
		assertTrue(app.windowMenu.isEnabled());
		// The first page takes the first window; choosing the inner page opens a window for it.
		EditorFixture.onEdt(() -> app.getPageTable().getJList().setSelectedIndex(1));
		waitFor(() -> app.desktopPane.getAllFrames().length > 1);
		settle();
		final JInternalFrame[] frames = app.desktopPane.getAllFrames();
		assertEquals("a window for each page shown", 2, frames.length);
		// The inner page's window is the one chosen, and the page stays picked.
		assertEquals(1, (int) EditorFixture.onEdt(() -> app.getPageTable().getJList().getSelectedIndex()));
		assertEquals(project.getSubComponents().get(0).getSubComponents().get(1).getName(),
				app.desktopPane.getSelectedFrame().getTitle());

		EditorFixture.onEdt(() -> {
			app.windowMenu.setSelected(true);
			JMenuItem tile = find(app.windowMenu, Res.get("Item_TileVert"));
			tile.doClick();
			app.windowMenu.setSelected(false);
		});
		int width = app.desktopPane.getJDesktopPane().getWidth() / 2;
		assertEquals(width, frames[0].getWidth());
		assertEquals(width, frames[1].getWidth());
		assertEquals(width, Math.abs(frames[0].getX() - frames[1].getX()));

		EditorFixture.onEdt(() -> menuItem(Res.get("Item_MaximizeCanvas")).doClick());
		settle();
		assertTrue(app.isCanvasMaximized());
		assertFalse(app.windowMenu.isEnabled());
	}

	/**
	 * The toolbar and the galleries hide and show again from the View menu, and Customize Toolbar
	 * rebuilds the toolbar from the buttons left checked.
	 */
	@Test
	public void toolbarAndGalleriesHideAndTheToolbarIsCustomized() throws Exception {
		EditorFixture.onEdt(() -> menuItem("Hide/Show Toolbar").doClick());
		assertFalse(app.toolBar.isVisible());
		assertEquals("false", Prefs.getInstance().getProperty("ShowToolbar"));
		EditorFixture.onEdt(() -> menuItem("Hide/Show Toolbar").doClick());
		assertTrue(app.toolBar.isVisible());
		EditorFixture.onEdt(() -> menuItem("Hide/Show Gallery").doClick());
		assertFalse(app.galleryPanel.isVisible());
		EditorFixture.onEdt(() -> menuItem("Hide/Show Gallery").doClick());
		assertTrue(app.galleryPanel.isVisible());

		final int buttons = app.toolBar.getComponentCount();
		customizeToolbar(list -> {
			for (int i = 0; i < list.getSize(); i++) {
				JCheckBox box = (JCheckBox) list.getElementAt(i);
				if (box.getName().equals("TB_NewProjectKey"))
					box.setSelected(false);
			}
		});
		String[] tags = Settings.getInstance().getPropertyArray("CustomToolbarButtons");
		assertNotNull(tags);
		assertFalse(Arrays.asList(tags).contains("TB_NewProjectKey"));
		assertTrue(Arrays.asList(tags).contains("TB_OpenProjectKey"));
		assertEquals(buttons - 1, app.toolBar.getComponentCount());
		assertTrue(app.toolBar.isVisible());
	}

	/**
	 * A toolbar customized to no buttons at all is hidden, and the saved choice is dropped.
	 */
	@Test
	public void toolbarWithNoButtonsIsHidden() throws Exception {
		customizeToolbar(list -> {
			for (int i = 0; i < list.getSize(); i++)
				((JCheckBox) list.getElementAt(i)).setSelected(false);
		});
		assertNull(Settings.getInstance().getPropertyArray("CustomToolbarButtons"));
		assertFalse(app.toolBar.isVisible());
		EditorFixture.onEdt(() -> menuItem("Hide/Show Toolbar").doClick());
		assertTrue(app.toolBar.isVisible());
	}

	/**
	 * Check Album runs the analyzer over the album and reports its empty page; Check Page reports
	 * on the selected page alone.
	 */
	@Test
	public void checkAlbumAndPageReportTheEmptyPage() throws Exception {
		// The inner page: covers are not reported empty.
		EditorFixture.onEdt(() -> app.getPageTable().getJList().setSelectedIndex(1));
		settle();
		final String pageName = app.getCanvas().getCurrentRendering().getName();
		final String empty = MessageFormat.format(Res.get("CheckForEmptyPageMsg"), pageName);
		Thread answers = EditorFixture.answer(() -> {
			Dialog save = EditorFixture.findDialog(2000, app.getCommander().projectFile.getName());
			if (save != null)
				EditorFixture.press(save, UIManager.getString("OptionPane.noButtonText"));
			return null;
		});
		EditorFixture.onEdt(() -> menuItem(Res.get("Item_CheckAlbum")).doClick());
		answers.join(EditorFixture.TIMEOUT);
		String report = reportText(Res.get("AutoAnalyzer.dialogTitle"));
		assertTrue(report, report.contains(empty));

		EditorFixture.onEdt(() -> menuItem(Res.get("Item_CheckPage")).doClick());
		report = reportText("Page Error Log");
		assertTrue(report, report.contains(empty));
	}

	/** Check Page reports a text box made too small for its text. */
	@Test
	public void checkPageReportsTextPastTheBox() throws Exception {
		// Not the page the test above finds empty.
		EditorFixture.onEdt(() -> app.getPageTable().getJList().setSelectedIndex(2));
		settle();
		TextObject text = PageEditing.addText(new Rectangle(40, 40, 200, 100));
		PageEditing.type(text, "Far more words than a box this small can ever hold");
		// The box, still selected, is dragged smaller than its text.
		PageEditing.select(text);
		EditorFixture.onEdt(() -> {
			text.setObjectRect(new Rectangle(40, 40, 120, 15));
			app.getCanvas().render();
		});
		EditorFixture.onEdt(() -> menuItem(Res.get("Item_CheckPage")).doClick());
		String report = reportText("Page Error Log").replaceAll("\\s+", " ");
		assertTrue(report, report.contains("Text exceeds boundary of the text box."));
	}

	/**
	 * Shift+F1 tells the album's estimated size, as the fill gauge counts it.
	 */
	@Test
	public void shiftF1TellsTheEstimatedSize() throws Exception {
		final String[] message = new String[1];
		Thread answers = EditorFixture.answer(() -> {
			Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, UIManager.getString("OptionPane.messageDialogTitle"));
			message[0] = EditorFixture.onEdt(() -> String.valueOf(EditorFixture.find(d, JOptionPane.class, p -> true).getMessage()));
			EditorFixture.press(d, UIManager.getString("OptionPane.okButtonText"));
			return null;
		});
		// The key as the window's key listener gets it, whichever window has the focus.
		final KeyEvent shiftF1 = new KeyEvent(app, KeyEvent.KEY_RELEASED, System.currentTimeMillis(),
				KeyEvent.SHIFT_MASK, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED);
		EditorFixture.onEdt(() -> {
			for (KeyListener l : app.getKeyListeners())
				l.keyReleased(shiftF1);
		});
		answers.join(EditorFixture.TIMEOUT);
		assertEquals("Estimated project size = " + app.getFillGauge().getGaugeLevel() + "MB", message[0]);
	}

	/**
	 * The gauge's disc menu: DVD video measures the album in minutes against the video limit and
	 * is kept in the album; CD-ROM, the default, is not.
	 */
	@Test
	public void gaugeMeasuresTheChosenDisc() throws Exception {
		final FillGauge gauge = (FillGauge) app.getFillGauge();
		chooseDisc(gauge, Res.get("Type_DVD"));
		assertEquals(Res.get("Type_DVD"), project.getPropertyValue("diskType"));
		assertEquals(58, gauge.getRestrictLevel());
		assertEquals(1, gauge.getGaugeLevel());

		chooseDisc(gauge, Res.get("Type_CDROM"));
		assertNull(project.getPropertyValue("diskType"));
		assertEquals(640, gauge.getRestrictLevel());
	}

	/** Presses the gauge's disc button and picks the disc from the menu it opens. */
	private static void chooseDisc(final FillGauge gauge, final String disc) throws Exception {
		EditorFixture.onEdt(() -> {
			JComponent button = (JComponent) gauge.getComponent(0);
			button.dispatchEvent(new java.awt.event.MouseEvent(button, java.awt.event.MouseEvent.MOUSE_PRESSED,
					System.currentTimeMillis(), 0, 1, 1, 1, false));
		});
		JCheckBoxMenuItem item = EditorFixture.onEdt(() -> {
			for (Window w : Window.getWindows()) {
				if (!w.isShowing())
					continue;
				JCheckBoxMenuItem found = EditorFixture.find(w, JCheckBoxMenuItem.class,
						i -> disc.equals(i.getText()) && i.isShowing());
				if (found != null)
					return found;
			}
			return null;
		});
		assertNotNull("the disc menu did not open", item);
		EditorFixture.onEdt(() -> item.doClick());
	}

	/** Runs Customize Toolbar, letting the given change act on its check boxes before OK. */
	private static void customizeToolbar(final java.util.function.Consumer<ListModel<?>> change) throws Exception {
		Thread answers = EditorFixture.answer(() -> {
			final Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, "Customize Toolbar");
			EditorFixture.onEdt(() -> change.accept(EditorFixture.find(d, JList.class, l -> true).getModel()));
			EditorFixture.press(d, Res.get("OK"));
			return null;
		});
		EditorFixture.onEdt(() -> menuItem("Customize Toolbar...").doClick());
		answers.join(EditorFixture.TIMEOUT);
	}

	/** The text of the report window with the given title, which is then closed. */
	private static String reportText(String title) throws Exception {
		final Dialog report = EditorFixture.findDialog(EditorFixture.TIMEOUT, title);
		assertNotNull("no report " + title, report);
		try {
			return EditorFixture.onEdt(() -> EditorFixture.find(report, JTextPane.class, p -> true).getText());
		} finally {
			EditorFixture.onEdt(() -> report.dispose());
		}
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
		while (!EditorFixture.onEdt(condition)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	/** Lets the actions' deferred work run. */
	private static void settle() throws Exception {
		EditorFixture.onEdt(() -> null);
		EditorFixture.onEdt(() -> null);
	}

	/** The menu item of the main window with the given text or command. */
	private static JMenuItem menuItem(String text) {
		JMenuBar bar = app.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenuItem item = find(bar.getMenu(i), text);
			if (item != null)
				return item;
		}
		throw new IllegalStateException("no menu item " + text);
	}

	private static JMenuItem find(JMenu menu, String text) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			if (item == null)
				continue;
			if (text.equals(item.getText()) || text.equals(item.getActionCommand()))
				return item;
			if (item instanceof JMenu) {
				JMenuItem found = find((JMenu) item, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
