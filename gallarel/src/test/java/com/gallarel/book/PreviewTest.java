package com.gallarel.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.framework.Builder;
import com.gallarel.model.ProjectComponent;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.PreviewAction;
import com.gallarel.util.Res;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * View Album: the preview the editor offers, on an album of two pages made the way From Scratch
 * makes one.
 */
public class PreviewTest {

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	private static List<ProjectComponent> pages;

	@BeforeClass
	public static void newAlbum() throws Exception {
		EditorFixture.newAlbum("Preview");
		EditorFixture.onEdt(() -> Builder.mainDialog.getCommander().doDuplicatePage(null));
		pages = Builder.mainDialog.getCanvas().getCurrentRendering().getParent().getSubComponents();
	}

	/**
	 * The slide show preview opens the album in book viewers with the program's navigation panel,
	 * whose forward button turns to the next page; Escape closes it.
	 */
	@Test
	public void slideShowPreviewTurnsToTheNextPage() throws Exception {
		final AtomicReference<PreviewDialog> preview = new AtomicReference<PreviewDialog>();
		final AtomicReference<ProjectComponent[]> shown = new AtomicReference<ProjectComponent[]>();
		final AtomicReference<NavigationPanel> navigation = new AtomicReference<NavigationPanel>();
		Thread answers = EditorFixture.answer(() -> {
			choosePreview(Res.get("preview.type.slideshow"));
			// Not started as a slide show: the pages are turned by hand.
			EditorFixture.press(dialogWith(JComboBox.class, c -> true), UIManager.getString("OptionPane.noButtonText"));
			final PreviewDialog d = (PreviewDialog) EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("PreviewDialogTitle"));
			preview.set(d);
			EditorFixture.onEdt(() -> {
				BookViewer left = d.getLeftBV();
				ProjectComponent before = d.getRightBV().bookCommander.getCurrentPage();
				left.np.fwdBtn.doClick();
				shown.set(new ProjectComponent[] {before, left.bookCommander.getCurrentPage()});
				navigation.set(left.np);
			});
			// Escape as the dialog's key listener gets it, whichever window has the focus.
			final KeyEvent escape = new KeyEvent(d, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
					KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
			SwingUtilities.invokeLater(() -> {
				for (KeyListener l : d.getKeyListeners())
					l.keyReleased(escape);
			});
			return null;
		});
		view();
		answers.join(EditorFixture.TIMEOUT);

		assertNotNull("the preview did not open", preview.get());
		assertTrue("the viewer has not the program's navigation panel", navigation.get() instanceof AppNavigationPanel);
		// Two pages side by side: the first page opens on the right, and the next spread has the
		// second page on the left.
		assertEquals(pages.get(0), shown.get()[0]);
		assertEquals(pages.get(1), shown.get()[1]);
		assertFalse("Escape did not close the preview", EditorFixture.onEdt(() -> preview.get().isShowing()));
	}

	/**
	 * The photo book preview shows the album as a book whose right arrow turns a leaf; Close takes
	 * it away.
	 */
	@Test
	public void photoBookPreviewTurnsALeaf() throws Exception {
		Thread answers = EditorFixture.answer(() -> {
			choosePreview(Res.get("preview.type.photobook"));
			// The book's cover: the photo cover, as preselected.
			EditorFixture.press(dialogWith(JRadioButton.class, b -> Res.get("preview.book.cover.photo").equals(b.getText())),
					UIManager.getString("OptionPane.okButtonText"));
			return null;
		});
		view();
		answers.join(EditorFixture.TIMEOUT);

		final BookPreviewPanel book = waitForPreview(BookPreviewPanel.class);
		assertNotNull("the photo book preview did not open", book);
		assertEquals(-1, (int) EditorFixture.onEdt(() -> book.bookPanel.getLeftPageIndex()));
		EditorFixture.onEdt(() -> {
			Component right = find(book, JLabel.class, l -> l.getIcon() != null
					&& String.valueOf(l.getIcon()).endsWith("RightWhite32.png"));
			right.dispatchEvent(new MouseEvent(right, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false));
		});
		assertEquals(1, (int) EditorFixture.onEdt(() -> book.bookPanel.getLeftPageIndex()));
		EditorFixture.onEdt(() -> book.openButton.doClick());
	}

	/** Runs View Album from its menu item, answering the save question with No. */
	static void view() throws Exception {
		Thread save = EditorFixture.answer(() -> {
			String title = Builder.mainDialog.getCommander().projectFile.getName();
			Dialog d = EditorFixture.findDialog(3000, title.substring(0, title.lastIndexOf('.')));
			if (d != null)
				EditorFixture.press(d, UIManager.getString("OptionPane.noButtonText"));
			return null;
		});
		EditorFixture.onEdt(() -> ActionFactory.getAction(PreviewAction.class).actionPerformed(
				new ActionEvent(Builder.mainDialog.getFrame(), ActionEvent.ACTION_PERFORMED, null)));
		save.join(EditorFixture.TIMEOUT);
	}

	/** Chooses the kind of preview in the question View Album asks. */
	static void choosePreview(final String kind) throws Exception {
		final Dialog d = dialogWith(JRadioButton.class, b -> kind.equals(b.getText()));
		EditorFixture.onEdt(() -> find(d, JRadioButton.class, b -> kind.equals(b.getText())).setSelected(true));
		EditorFixture.press(d, UIManager.getString("OptionPane.okButtonText"));
	}

	/** Waits for a dialog holding a component of the given type that matches. */
	private static <T extends Component> Dialog dialogWith(Class<T> type, Predicate<T> match) throws Exception {
		long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
		while (System.currentTimeMillis() < end) {
			Dialog found = EditorFixture.onEdt(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof Dialog && w.isShowing() && find(w, type, match) != null)
						return (Dialog) w;
				}
				return null;
			});
			if (found != null)
				return found;
			Thread.sleep(100);
		}
		throw new IllegalStateException("no dialog with a " + type.getSimpleName());
	}

	/** Waits for a preview of the given type to show over the editor; null if none comes. */
	static <T extends Component> T waitForPreview(Class<T> type) throws Exception {
		long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
		while (System.currentTimeMillis() < end) {
			T preview = EditorFixture.onEdt(() -> find(Builder.mainDialog.getFrame().getLayeredPane(),
					type, b -> b.isShowing()));
			if (preview != null)
				return preview;
			Thread.sleep(100);
		}
		return null;
	}

	private static <T extends Component> T find(Container c, Class<T> type, Predicate<T> match) {
		return EditorFixture.find(c, type, match);
	}
}
