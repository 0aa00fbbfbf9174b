package com.gallarel.framework;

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
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.framework.ui.AnimatedPopupPanel;
import com.gallarel.framework.ui.ProjTreeNode;
import com.gallarel.model.Category;
import com.gallarel.model.ImageObject;
import com.gallarel.model.LinkObject;
import com.gallarel.model.Page;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.NewPageAction;
import com.gallarel.ui.actions.NewSectionAction;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;

import java.awt.Dialog;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The page and section jobs of the editor's menus, run through the commander and page table the
 * menu items call, on an album made the way From Scratch makes one.
 */
public class PageCommandsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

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

	/** Insert > Duplicate Page and Mirror Page: a copy after the page, the copy mirrored. */
	@Test
	public void duplicateAndMirrorPutsAMirroredCopyAfterThePage() throws Exception {
		Page page = (Page) pages.getSubComponents().get(0);
		ImageObject photo = new ImageObject(page);
		photo.setBoundary(new Rectangle(50, 60, 100, 200));
		page.addPageObject(photo);
		select(pages);

		onEdt(() -> app.getCommander().doDuplicatePage(null));
		onEdt(() -> app.getCommander().doDuplicateAndMirrorPage(null));

		assertEquals(3, pages.getSubComponents().size());
		assertEquals(3, app.getPageTable().getJList().getModel().getSize());
		Page copy = (Page) pages.getSubComponents().get(1);
		Page mirrored = (Page) pages.getSubComponents().get(2);
		assertEquals(50, photo(copy).getBoundary().x);
		assertEquals(ProjectDefines.CanvasWidth - 150, photo(mirrored).getBoundary().x);
		assertEquals(50, photo.getBoundary().x);
		assertNotEquals(page.getPropertyValue("id"), copy.getPropertyValue("id"));
		assertNotEquals(copy.getPropertyValue("id"), mirrored.getPropertyValue("id"));
		assertSame(mirrored, app.getCanvas().getCurrentRendering());
	}

	/** Edit > Delete Page asks first and takes the page out of the section and the page table. */
	@Test
	public void deletePageAsksAndRemovesThePage() throws Exception {
		select(pages);
		onEdt(() -> ((NewPageAction) ActionFactory.getAction(NewPageAction.class)).addNewPage());
		onEdt(() -> ((NewPageAction) ActionFactory.getAction(NewPageAction.class)).addNewPage());
		onEdt(() -> ((NewPageAction) ActionFactory.getAction(NewPageAction.class)).addNewPage());
		// The album's covers are its first and last pages, and one inside page must stay.
		Page front = (Page) pages.getSubComponents().get(0);
		Page inside = (Page) pages.getSubComponents().get(2);
		Page back = (Page) pages.getSubComponents().get(3);
		assertEquals(4, pages.getSubComponents().size());

		final String yes = UIManager.getString("OptionPane.yesButtonText");
		final String title = MessageFormat.format(Res.get("DeletePageTitle"), app.getPageTable().getPageTitle(1));
		final boolean[] deleted = new boolean[1];
		answering(() -> {
			press(findDialog(TIMEOUT, title), yes);
			return null;
		}, () -> deleted[0] = app.getPageTable().deletePagesFromTable(new int[] { 1 }));

		assertTrue(deleted[0]);
		assertEquals(3, pages.getSubComponents().size());
		assertSame(front, pages.getSubComponents().get(0));
		assertSame(inside, pages.getSubComponents().get(1));
		assertSame(back, pages.getSubComponents().get(2));
		assertEquals(3, app.getPageTable().getJList().getModel().getSize());
	}

	/**
	 * Edit > Delete Section takes the section out of the album and the tree, and removes the page
	 * links that led to its pages.
	 */
	@Test
	public void deleteSectionRemovesItAndTheLinksToItsPages() throws Exception {
		Category trip = addSection(pages, "Trip");
		onEdt(() -> ((NewPageAction) ActionFactory.getAction(NewPageAction.class)).addNewPage());
		Page tripPage = (Page) trip.getSubComponents().get(0);
		// The new section goes in before the section's page.
		Page first = (Page) pages.getSubComponents().get(1);
		LinkObject link = new LinkObject(first);
		link.setPropertyValueInt("type", LinkObject.pageType);
		link.setPropertyValue("link", tripPage.getPropertyValue("id"));
		first.addPageObject(link);
		select(trip);

		answering(() -> {
			press(findDialog(TIMEOUT, Res.get("Warning")), Res.get("OK"));
			return null;
		}, () -> app.getCommander().doDelete());

		assertFalse(pages.getSubComponents().contains(trip));
		DefaultMutableTreeNode pagesNode = app.getProjTree().getTreeNode(pages);
		for (int i = 0; i < pagesNode.getChildCount(); i++)
			assertNotSame(trip, ((ProjTreeNode) ((DefaultMutableTreeNode) pagesNode.getChildAt(i))
					.getUserObject()).getNodeComponent());
		assertFalse(first.getPageObjects().contains(link));
	}

	/** Arrange > Page Properties: a sound chosen for the page is copied into the album. */
	@Test
	public void pagePropertiesGiveThePageItsNarration() throws Exception {
		File sound = tmp.newFile("beep.wav");
		select(pages);
		final Page page = (Page) app.getCanvas().getCurrentRendering();

		answering(() -> {
			Dialog properties = findDialog(TIMEOUT, Res.get("PageProps"));
			AbstractButton browse = onEdt(() -> find(properties, AbstractButton.class,
					b -> Res.get("TT_filebrowser").equals(b.getToolTipText())));
			SwingUtilities.invokeLater(() -> browse.doClick());
			Dialog chooserDialog = findDialog(TIMEOUT, Res.get("AppName"));
			onEdt(() -> {
				JFileChooser chooser = find(chooserDialog, JFileChooser.class, c -> true);
				chooser.setSelectedFile(sound);
				chooser.approveSelection();
			});
			press(properties, Res.get("OK"));
			return null;
		}, () -> app.getCommander().doPageProperties());

		assertEquals("beep.wav", page.getPropertyValue("originalFile"));
		File copy = new File(project.projUtils.getProjectObjectFolder(), page.getPropertyValue("pageNarration"));
		assertTrue(copy.isFile());
		assertNotEquals(sound, copy);
	}

	/** Arrange > Move to Section moves the selected section into the section chosen. */
	@Test
	public void moveToSectionMovesTheSelectedSectionIntoTheChosenOne() throws Exception {
		final Category summer = addSection(pages, "Summer");
		final Category winter = addSection(pages, "Winter");
		select(winter);

		answering(() -> {
			Dialog selector = findDialog(TIMEOUT, Res.get("ProjectSecTitle"));
			onEdt(() -> {
				JTree tree = find(selector, JTree.class, t -> true);
				DefaultMutableTreeNode target = node(tree, summer);
				tree.setSelectionPath(new TreePath(target.getPath()));
			});
			press(selector, Res.get("OK"));
			return null;
		}, () -> app.getCommander().doMoveTo());

		assertSame(summer, winter.getParent());
		assertTrue(summer.getSubComponents().contains(winter));
		assertFalse(pages.getSubComponents().contains(winter));
		assertSame(app.getProjTree().getTreeNode(summer), app.getProjTree().getTreeNode(winter).getParent());
	}

	/** Dragging a page in the page table to another place reorders the section's pages. */
	@Test
	public void draggingAPageInThePageTableReordersThePages() throws Exception {
		select(pages);
		onEdt(() -> ((NewPageAction) ActionFactory.getAction(NewPageAction.class)).addNewPage());
		onEdt(() -> ((NewPageAction) ActionFactory.getAction(NewPageAction.class)).addNewPage());
		onEdt(() -> ((NewPageAction) ActionFactory.getAction(NewPageAction.class)).addNewPage());
		final List<ProjectComponent> before = new ArrayList<ProjectComponent>(pages.getSubComponents());
		assertEquals(4, before.size());
		final JList list = app.getPageTable().getJList();

		// The covers stay first and last; the first inside page is dragged past the second.
		onEdt(() -> {
			Point from = center(list.getCellBounds(1, 1));
			Point to = center(list.getCellBounds(2, 2));
			list.dispatchEvent(mouse(list, MouseEvent.MOUSE_PRESSED, from));
			for (int x = from.x; x <= to.x; x += 10)
				list.dispatchEvent(mouse(list, MouseEvent.MOUSE_DRAGGED, new Point(x, from.y)));
			list.dispatchEvent(mouse(list, MouseEvent.MOUSE_DRAGGED, to));
			list.dispatchEvent(mouse(list, MouseEvent.MOUSE_RELEASED, to));
		});

		assertEquals(before.get(0), pages.getSubComponents().get(0));
		assertEquals(before.get(2), pages.getSubComponents().get(1));
		assertEquals(before.get(1), pages.getSubComponents().get(2));
		assertEquals(before.get(3), pages.getSubComponents().get(3));
		assertEquals(2, list.getSelectedIndex());
	}

	/** The page menu's Move Page..., confirmed with the place it offers, leaves the page where it is. */
	@Test
	public void movePageConfirmedAsOfferedLeavesThePage() throws Exception {
		select(pages);
		// The covers and two inside pages.
		while (pages.getSubComponents().size() < 4)
			onEdt(() -> ((NewPageAction) ActionFactory.getAction(NewPageAction.class)).addNewPage());
		final List<ProjectComponent> before = new ArrayList<ProjectComponent>(pages.getSubComponents());
		final JList list = app.getPageTable().getJList();

		// A right click on the first inside page opens the page menu for it.
		onEdt(() -> {
			Point p = center(list.getCellBounds(1, 1));
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					MouseEvent.BUTTON3_DOWN_MASK, p.x, p.y, 1, true, MouseEvent.BUTTON3));
		});
		final JMenuItem move = onEdt(() -> {
			for (Window w : Window.getWindows()) {
				JMenuItem item = w.isShowing() ? find(w, JMenuItem.class,
						i -> Res.get("PageTbl_MovePage").equals(i.getText()) && i.isShowing()) : null;
				if (item != null)
					return item;
			}
			return null;
		});
		assertNotNull("the page menu did not open", move);
		answering(() -> {
			press(findDialog(TIMEOUT, Res.get("MovePageDlgTitle")), UIManager.getString("OptionPane.okButtonText"));
			return null;
		}, () -> move.doClick());

		assertEquals(before, pages.getSubComponents());
	}

	/**
	 * Arrange > Lock Page locks the page on the canvas and unlocks it again; Ctrl+Alt+Home locks
	 * the selected section and its pages; Cmd+Page Down then skips to the next unlocked item.
	 */
	@Test
	public void lockingPagesAndSections() throws Exception {
		select(pages);
		final Page page = (Page) pages.getSubComponents().get(0);
		onEdt(() -> app.getCommander().doToggleLock());
		assertTrue(page.isLocked());
		onEdt(() -> app.getCommander().doToggleLock());
		assertFalse(page.isLocked());

		Category trip = addSection(pages, "Trip");
		onEdt(() -> ((NewPageAction) ActionFactory.getAction(NewPageAction.class)).addNewPage());
		select(pages);
		onEdt(() -> app.getCommander().lockChildren());
		assertTrue(pages.isLocked());
		assertTrue(page.isLocked());
		assertTrue(trip.isLocked());
		assertTrue(trip.getSubComponents().get(0).isLocked());

		onEdt(() -> app.getCommander().selectNextUnlocked());
		assertSame(project, app.getProjTree().getSelectedNode().getNodeComponent());
	}

	/** View > Previous Page and Next Page move the page table's selection and the canvas. */
	@Test
	public void nextAndPreviousPage() throws Exception {
		select(pages);
		onEdt(() -> ((NewPageAction) ActionFactory.getAction(NewPageAction.class)).addNewPage());
		onEdt(() -> ((NewPageAction) ActionFactory.getAction(NewPageAction.class)).addNewPage());
		assertEquals(1, app.getPageTable().getJList().getSelectedIndex());

		// The page table ignores the keys while it is still changing the page, as it does a
		// user's repeated presses.
		step(false, 0);
		waitFor(() -> app.getCanvas().getCurrentRendering() == pages.getSubComponents().get(0));
		step(true, 1);
		waitFor(() -> app.getCanvas().getCurrentRendering() == pages.getSubComponents().get(1));
	}

	private void step(final boolean forward, final int index) throws Exception {
		waitFor(() -> {
			if (app.getPageTable().getJList().getSelectedIndex() != index)
				app.getPageTable().selectNextPage(forward);
			return app.getPageTable().getJList().getSelectedIndex() == index;
		});
	}

	/**
	 * Cmd+Alt+6 stores instructions for the page and shows them; View > Theme Instructions shows
	 * the instructions an album made from a theme carries.
	 */
	@Test
	public void pageAndThemeInstructions() throws Exception {
		select(pages);
		final Page page = (Page) pages.getSubComponents().get(0);
		answering(() -> {
			Dialog dlg = findDialog(TIMEOUT, "Page Instructions");
			onEdt(() -> find(dlg, JTextArea.class, t -> true).setText("  Put the beach photo here.  "));
			press(dlg, Res.get("OK"));
			return null;
		}, () -> app.getCommander().addPageInstructions());
		assertEquals("Put the beach photo here.", page.getPropertyValue("pageInstructions"));
		waitFor(() -> AnimatedPopupPanel.getInstance("PageInfoPopupMessageKey").isVisible());

		project.setPropertyValue("themeInstructions", "Fill each frame.");
		onEdt(() -> app.setCommandStates());
		final AbstractButton item = ((AppFrame) app).miThemeInstructions;
		assertTrue(item.isVisible());
		onEdt(() -> item.doClick());
		waitFor(() -> AnimatedPopupPanel.getInstance("ThemeInfoPopupMessageKey").isVisible());
		onEdt(() -> item.doClick());
		waitFor(() -> !AnimatedPopupPanel.getInstance("ThemeInfoPopupMessageKey").isVisible());
	}

	/**
	 * A section without pages is shown on the canvas itself; it is drawn again after the canvas let
	 * go of it (as it does when the selection changes while a page change is still drawing).
	 */
	@Test
	public void aSectionIsDrawnAgainAfterTheCanvasLetGoOfIt() throws Exception {
		Category trip = addSection(pages, "Trip");
		select(trip);
		assertSame(trip, app.getCanvas().getCurrentRendering());
		onEdt(() -> {
			app.getCanvas().cleanUp();
			app.getCanvas().render();
		});
	}

	/**
	 * The contents tree draws a section, and a page node, with an icon whether it is enabled or
	 * not, locked, flagged or with an overlay.
	 */
	@Test
	public void theContentsTreeDrawsAnIconInEveryState() throws Exception {
		final JTree tree = app.getProjTree().getJTree();
		final Page page = (Page) pages.getSubComponents().get(0);
		final DefaultMutableTreeNode pageNode = new DefaultMutableTreeNode(new ProjTreeNode(page), false);
		for (int i = 0; i < 16; i++) {
			for (ProjectComponent pc : new ProjectComponent[] { pages, page }) {
				pc.setEnabled((i & 1) == 0);
				pc.setHasOverlay((i & 2) != 0);
				pc.setLocked((i & 4) != 0);
				pc.setFlagged((i & 8) != 0);
			}
			for (final DefaultMutableTreeNode n : new DefaultMutableTreeNode[] { node(tree, pages), pageNode }) {
				JLabel cell = (JLabel) onEdt(() -> tree.getCellRenderer().getTreeCellRendererComponent(tree, n,
					false, false, true, 0, false));
				assertNotNull(n + " in state " + i, cell.getIcon());
			}
		}
	}

	// ---------------------------------------------------------------------------------------

	/** Adds a section under parent with Insert > New Section, naming it in the dialog. */
	private Category addSection(ProjectComponent parent, final String name) throws Exception {
		select(parent);
		answering(() -> {
			Dialog dlg = findDialog(TIMEOUT, Res.get("CatProps"));
			onEdt(() -> type(find(dlg, JTextField.class, f -> f.isEditable()), name));
			press(dlg, Res.get("OK"));
			return null;
		}, () -> ActionFactory.getAction(NewSectionAction.class).doAction());
		for (ProjectComponent pc : parent.getSubComponents()) {
			if (pc instanceof Category && name.equals(pc.getName())) {
				select(pc);
				return (Category) pc;
			}
		}
		throw new AssertionError("no section " + name);
	}

	private static DefaultMutableTreeNode node(JTree tree, ProjectComponent pc) {
		java.util.Enumeration<?> e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).breadthFirstEnumeration();
		while (e.hasMoreElements()) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
			Object o = n.getUserObject();
			if (o == pc || o instanceof ProjTreeNode && ((ProjTreeNode) o).getNodeComponent() == pc)
				return n;
		}
		throw new AssertionError("no node for " + pc);
	}

	private static ImageObject photo(Page page) {
		for (PageObject obj : page.getPageObjects())
			if (obj instanceof ImageObject)
				return (ImageObject) obj;
		throw new AssertionError("no photo on " + page.getName());
	}

	private static Point center(Rectangle r) {
		return new Point(r.x + r.width / 2, r.y + r.height / 2);
	}

	private static MouseEvent mouse(JList list, int id, Point p) {
		int mods = id == MouseEvent.MOUSE_RELEASED ? 0 : MouseEvent.BUTTON1_DOWN_MASK;
		return new MouseEvent(list, id, System.currentTimeMillis(), mods, p.x, p.y, 1, false,
				MouseEvent.BUTTON1);
	}

	}
