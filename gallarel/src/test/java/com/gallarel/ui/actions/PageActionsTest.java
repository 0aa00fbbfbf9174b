package com.gallarel.ui.actions;

import static com.gallarel.EditorFixture.TIMEOUT;
import static com.gallarel.EditorSteps.answering;
import static com.gallarel.EditorSteps.select;
import static com.gallarel.EditorSteps.type;
import static com.gallarel.EditorSteps.waitFor;
import static com.gallarel.EditorFixture.find;
import static com.gallarel.EditorFixture.findDialog;
import static com.gallarel.EditorFixture.onEdt;
import static com.gallarel.EditorFixture.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.PageEditing;
import com.gallarel.dlog.ImportPageDialog;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ui.LayoutGallery;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.model.Category;
import com.gallarel.model.ImageObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageNumber;
import com.gallarel.model.PageObject;
import com.gallarel.model.PageTemplate;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Before;
import org.junit.Test;

/**
 * The Insert and Arrange menu actions that add pages, sections, layouts and page numbers, run on
 * an album made the way From Scratch makes one.
 */
public class PageActionsTest {

	private MainDialog app;
	private Project project;
	/** The album's first section, which From Scratch gives one page. */
	private Category pages;

	@Before
	public void newAlbum() throws Exception {
		app = EditorFixture.start();
		project = EditorFixture.newAlbum(null);
		pages = (Category) project.getSubComponents().get(0);
	}

	/**
	 * Insert > New Page: the layout and number chosen in the layout selector are added, and the
	 * page strip, scrolling now, shows them and their music whole.
	 */
	@Test
	public void newPageAddsTheChosenLayoutAsManyTimesAsAsked() throws Exception {
		select(pages);
		Page cover = (Page) pages.getSubComponents().get(0);
		answering(() -> {
			Dialog dlg = findDialog(TIMEOUT, Res.get("TemplateSelect"));
			onEdt(() -> {
				find(dlg, JList.class, l -> true).setSelectedValue("Two Photos", false);
				find(dlg, JSpinner.class, s -> true).setValue(Integer.valueOf(8));
			});
			press(dlg, Res.get("OK"));
			return null;
		}, () -> ActionFactory.getAction(NewPageAction.class).doAction());

		assertEquals(9, pages.getSubComponents().size());
		assertEquals(9, app.getPageTable().getJList().getModel().getSize());
		// The new pages go in before the last page, the back cover; the first of them is selected.
		Page first = (Page) pages.getSubComponents().get(0);
		Page second = (Page) pages.getSubComponents().get(1);
		assertSame(cover, pages.getSubComponents().get(8));
		assertEquals(2, photos(first));
		assertEquals(2, photos(second));
		assertNotEquals(first.getPropertyValue("id"), second.getPropertyValue("id"));
		assertEquals(0, app.getPageTable().getJList().getSelectedIndex());
		final JScrollPane strip = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class,
				app.getPageTable().getJList());
		waitFor(() -> strip.getHorizontalScrollBar().isVisible());
		assertTrue(onEdt(() -> strip.getViewport().getExtentSize().height
				>= strip.getViewport().getView().getPreferredSize().height));
	}

	/**
	 * Insert > New Section adds a named section under the selection; double-clicking it in the
	 * tree opens its properties, where it is renamed.
	 */
	@Test
	public void newSectionAndSectionProperties() throws Exception {
		select(pages);
		answering(() -> {
			Dialog dlg = findDialog(TIMEOUT, Res.get("CatProps"));
			onEdt(() -> type(find(dlg, JTextField.class, f -> f.isEditable()), "Trip"));
			press(dlg, Res.get("OK"));
			return null;
		}, () -> ActionFactory.getAction(NewSectionAction.class).doAction());

		Category trip = null;
		for (ProjectComponent pc : pages.getSubComponents())
			if (pc instanceof Category)
				trip = (Category) pc;
		assertEquals("Trip", trip.getName());
		assertSame(pages, trip.getParent());
		final DefaultMutableTreeNode node = app.getProjTree().getTreeNode(trip);
		assertSame(trip, ((ProjTreeNode) node.getUserObject()).getNodeComponent());
		assertSame(app.getProjTree().getTreeNode(pages), node.getParent());

		answering(() -> {
			Dialog dlg = findDialog(TIMEOUT, Res.get("CatProps"));
			onEdt(() -> type(find(dlg, JTextField.class, f -> f.isEditable()), "Trip 2024"));
			press(dlg, Res.get("OK"));
			return null;
		}, () -> app.getCommander().doCategoryProperties(node));
		assertEquals("Trip 2024", trip.getName());
	}

	/** Insert > Import Pages copies a page of another album, with its photo frames, into this one. */
	@Test
	public void importPagesCopiesAPageOfAnotherAlbum() throws Exception {
		Project source = EditorFixture.newAlbum("Source");
		Page sourcePage = (Page) source.getSubComponents().get(0).getSubComponents().get(0);
		assertTrue(sourcePage.setPageTemplate(layout()));
		// The first save of a new album asks for its name.
		answering(() -> {
			press(findDialog(TIMEOUT, Res.get("NewAlbumDlgTitle")), Res.get("OK"));
			return null;
		}, () -> ActionFactory.getAction(SaveAlbumAction.class).doAction());
		// The chooser picks the album folder.
		final File sourceFile = app.getCommander().projectFile;
		project = EditorFixture.newAlbum("Target");
		pages = (Category) project.getSubComponents().get(0);
		select(pages);

		answering(() -> {
			Dialog dlg = findDialog(TIMEOUT, Res.get("ImportPageTitle"));
			onEdt(() -> {
				((ImportPageDialog) dlg).setProjectForImport(sourceFile.getParentFile());
				JTree tree = find(dlg, JTree.class, t -> true);
				tree.setSelectionRow(1);
			});
			press(dlg, Res.get("Import"));
			waitFor(() -> ((ImportPageDialog) dlg).success);
			press(dlg, Res.get("Close"));
			return null;
		}, () -> ActionFactory.getAction(ImportPageAction.class).doAction());

		assertEquals(2, pages.getSubComponents().size());
		assertEquals(2, photos(pages.getSubComponents().get(0)) + photos(pages.getSubComponents().get(1)));
		assertEquals(2, app.getPageTable().getJList().getModel().getSize());
	}

	/**
	 * Insert > Import Pages: an album file that cannot be read is reported, and the pages of the
	 * album loaded before it are no longer offered.
	 */
	@Test
	public void importPagesDropsTheEarlierAlbumWhenTheNextCannotBeRead() throws Exception {
		EditorFixture.newAlbum("Readable");
		answering(() -> {
			press(findDialog(TIMEOUT, Res.get("NewAlbumDlgTitle")), Res.get("OK"));
			return null;
		}, () -> ActionFactory.getAction(SaveAlbumAction.class).doAction());
		final File readable = app.getCommander().projectFile;
		final File broken = new File(readable.getParentFile().getParentFile(), "Broken");
		assertTrue(broken.mkdirs());
		Files.write(new File(broken, "Broken" + Res.get("project_ext")).toPath(), "not an album".getBytes());
		project = EditorFixture.newAlbum("Importer");
		select((Category) project.getSubComponents().get(0));

		answering(() -> {
			Dialog dlg = findDialog(TIMEOUT, Res.get("ImportPageTitle"));
			final JTree tree = onEdt(() -> find(dlg, JTree.class, t -> true));
			onEdt(() -> ((ImportPageDialog) dlg).setProjectForImport(readable.getParentFile()));
			assertTrue(onEdt(() -> tree.getModel().getChildCount(tree.getModel().getRoot()) > 0));
			SwingUtilities.invokeLater(() -> ((ImportPageDialog) dlg).setProjectForImport(broken));
			JOptionPane error = EditorFixture.findOptionPane(TIMEOUT, Res.format("PBErrorTitle", Res.get("AppName")));
			assertNotNull("the unreadable album was not reported", error);
			EditorFixture.close(error);
			assertEquals(0, (int) onEdt(() -> tree.getModel().getChildCount(tree.getModel().getRoot())));
			press(dlg, Res.get("Close"));
			return null;
		}, () -> ActionFactory.getAction(ImportPageAction.class).doAction());
	}

	/**
	 * Page layouts: a double click on a layout in the Layouts gallery lays out the page on the
	 * canvas, and File > Save Page Layout saves that page as a new layout (definition and preview).
	 */
	@Test
	public void applyAndSavePageLayouts() throws Exception {
		select(pages);
		final Page page = (Page) app.getCanvas().getCurrentRendering();
		final JList layouts = onEdt(() -> find(app.getFrame(), JList.class, l -> l.getModel().getSize() > 0
				&& l.getModel().getElementAt(0) instanceof ImageIcon
				&& SwingUtilities.getAncestorOfClass(LayoutGallery.class, l) != null));
		onEdt(() -> {
			Rectangle cell = layouts.getCellBounds(0, 0);
			Point p = new Point(cell.x + cell.width / 2, cell.y + cell.height / 2);
			layouts.dispatchEvent(new MouseEvent(layouts, MouseEvent.MOUSE_CLICKED,
					System.currentTimeMillis(), 0, p.x, p.y, 2, false, MouseEvent.BUTTON1));
		});
		waitFor(() -> photos(page) == 2);

		File folder = new File(Utility.getWritableComponentsDir() + File.separator + Res.get("TemplateDir")
				+ File.separator + Res.get("PageTemplateDir") + Res.get("Dir_Square"));
		File saved = new File(folder, "Beach.xml");
		assertFalse(saved.exists());
		answering(() -> {
			Dialog dlg = findDialog(TIMEOUT, Res.get("SavePageTemplate"));
			onEdt(() -> find(dlg, JTextField.class, f -> true).setText("Beach"));
			press(dlg, Res.get("OK"));
			return null;
		}, () -> ActionFactory.getAction(SavePageLayoutAction.class).doAction());

		assertEquals(2, photos(PageTemplate.importPageFromPageTemplateFile(saved)));
		assertTrue(new File(folder, "Beach.png").length() > 0);
	}

	/** File > Save Page Layout keeps the angle of a photo turned by part of a degree. */
	@Test
	public void savePageLayoutKeepsAPhotosExactAngle() throws Exception {
		select(pages);
		File picture = PageEditing.picture(File.createTempFile("photo", ".png"), 800, 600, Color.ORANGE);
		final ImageObject photo = PageEditing.addPhoto(picture, new Rectangle(40, 40, 200, 150));
		onEdt(() -> photo.setPropertyValueDouble("rotation", 12.5));

		File folder = new File(Utility.getWritableComponentsDir() + File.separator + Res.get("TemplateDir")
				+ File.separator + Res.get("PageTemplateDir") + Res.get("Dir_Square"));
		answering(() -> {
			Dialog dlg = findDialog(TIMEOUT, Res.get("SavePageTemplate"));
			onEdt(() -> find(dlg, JTextField.class, f -> true).setText("Tilted"));
			press(dlg, Res.get("OK"));
			return null;
		}, () -> ActionFactory.getAction(SavePageLayoutAction.class).doAction());

		double angle = 0;
		for (PageObject obj : PageTemplate.importPageFromPageTemplateFile(new File(folder, "Tilted.xml")).getPageObjects())
			if (obj instanceof ImageObject)
				angle = Math.max(angle, obj.getPropertyValueDouble("rotation"));
		assertEquals(12.5, angle, 0.001);
	}

	/**
	 * A layout with fewer photos than the page takes the surplus photos off the page, once the
	 * user agrees, but leaves a locked photo where it is.
	 */
	@Test
	public void aLayoutWithFewerPhotosKeepsALockedPhoto() throws Exception {
		select(pages);
		final Page page = (Page) app.getCanvas().getCurrentRendering();
		File picture = PageEditing.picture(File.createTempFile("photo", ".png"), 1600, 1200, Color.ORANGE);
		for (int i = 0; i < 3; i++)
			PageEditing.addPhoto(picture, new Rectangle(20 + 130 * i, 20, 120, 90));
		final ImageObject locked = PageEditing.addPhoto(picture, new Rectangle(20, 200, 120, 90));
		onEdt(() -> locked.setLocked(true));

		answering(() -> {
			press(findDialog(TIMEOUT, Res.get("TemplateChangeTitle")), UIManager.getString("OptionPane.okButtonText"));
			return null;
		}, () -> assertTrue(page.setPageTemplate(layout())));

		assertTrue("the locked photo was taken off the page", page.getPageObjects().contains(locked));
		assertEquals(3, photos(page));
	}

	/** Arrange > Page Numbering: the section's inside pages show their numbers. */
	@Test
	public void pageNumberingNumbersTheSectionsPages() throws Exception {
		select(pages);
		onEdt(() -> ((NewPageAction) ActionFactory.getAction(NewPageAction.class)).addNewPage());
		onEdt(() -> ((NewPageAction) ActionFactory.getAction(NewPageAction.class)).addNewPage());
		// The first and last pages are the covers, which have no number.
		onEdt(() -> app.getPageTable().getJList().setSelectedIndex(1));
		waitFor(() -> app.getCanvas().getCurrentRendering() == pages.getSubComponents().get(1));
		BufferedImage without = onEdt(() -> copy(app.getCanvas().getOffScreenImage()));

		answering(() -> {
			press(findDialog(TIMEOUT, "Page Numbering"), Res.get("OK"));
			return null;
		}, () -> ActionFactory.getAction(PageNumberAction.class).doAction());

		PageNumber number = null;
		for (PageObject obj : pages.getPageObjects())
			if (obj instanceof PageNumber)
				number = (PageNumber) obj;
		assertTrue(number.getPropertyValueBoolean("pageNumbers"));
		BufferedImage with = onEdt(() -> app.getCanvas().getOffScreenImage());
		assertFalse("no number drawn on the page", same(without, with));
	}

	// ---------------------------------------------------------------------------------------

	/** The Two Photos layout for the album's shape, as the layout selector lists it. */
	private static File layout() {
		return new File(Res.get("ComponentsDir") + File.separator + Res.get("TemplateDir") + File.separator
				+ Res.get("PageTemplateDir") + Res.get("Dir_Square"), "Two Photos.xml");
	}

	private static int photos(ProjectComponent page) {
		int n = 0;
		for (PageObject obj : page.getPageObjects())
			if (obj instanceof ImageObject)
				n++;
		return n;
	}

	private static BufferedImage copy(BufferedImage image) {
		BufferedImage c = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		c.getGraphics().drawImage(image, 0, 0, null);
		return c;
	}

	private static boolean same(BufferedImage a, BufferedImage b) {
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				if (a.getRGB(x, y) != b.getRGB(x, y))
					return false;
		return true;
	}

	}
