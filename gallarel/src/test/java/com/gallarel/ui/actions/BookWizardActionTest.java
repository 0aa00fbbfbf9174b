package com.gallarel.ui.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.renderer.ExportJpegImagesWorker.ExportType;
import com.gallarel.util.Res;
import com.gallarel.util.SwingWorkerVariant;

import java.awt.Component;
import java.awt.Dialog;
import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;
import javax.swing.UIManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Ordering a photobook: the wizard the Share menu opens walks from its welcome page through the
 * pages, cover type, page order, quality and location to the summary, and on Finish hands the
 * pages to the export worker that renders and uploads them.
 */
public class BookWizardActionTest {

	@Rule
	public Timeout timeout = Timeout.seconds(120);

	@Test
	public void wizardHandsTheBookPagesToTheExporter() throws Exception {
		EditorFixture.newAlbum("Book");
		final AtomicReference<Map<?, ?>> handedOver = new AtomicReference<Map<?, ?>>();
		// The worker that would render and upload the pages only records what it is given.
		final BookWizardAction action = new BookWizardAction() {
			@Override
			protected SwingWorkerVariant getExportWorker(Component component, Map data) {
				handedOver.set(data);
				return new SwingWorkerVariant(component) {
					protected void doNonUILogic() {}
					protected void doUIUpdateLogic() {}
				};
			}
		};
		final String title = Res.get("dialog.share.option.book.title");
		final AtomicReference<String> summary = new AtomicReference<String>();
		Thread answers = EditorFixture.answer(() -> {
			Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("SaveTitle"), title);
			if (!title.equals(d.getTitle())) {
				EditorFixture.press(d, UIManager.getString("OptionPane.noButtonText"));
				d = EditorFixture.findDialog(EditorFixture.TIMEOUT, title);
			}
			final Dialog wizard = d;
			// Welcome, pages, cover type, page order, quality, location: then the summary.
			for (int i = 0; i < 6; i++) {
				EditorFixture.press(wizard, "Next >");
			}
			summary.set(EditorFixture.onEdt(() -> EditorFixture.find(wizard, JTextPane.class, p -> true).getText()));
			EditorFixture.onEdt(() -> EditorFixture.find(wizard, JCheckBox.class, c -> c.isVisible()).doClick());
			EditorFixture.press(wizard, "Finish");
			return null;
		});
		EditorFixture.onEdt(() -> action.doAction());
		answers.join(EditorFixture.TIMEOUT);

		assertNotNull("the summary page did not come up", summary.get());
		assertTrue(summary.get(), summary.get().contains("Page Order: Page 1"));
		Map<?, ?> data = handedOver.get();
		assertNotNull("nothing was handed to the exporter", data);
		assertEquals(ExportType.PHOTOBOOK, data.get("ExportType"));
		assertEquals(Integer.valueOf(300), data.get("Resolution"));
		assertTrue(((File) data.get("OutputDir")).isDirectory());
		// The album's one page, then blank pages (-1) that fill the book up to its lower limit.
		int[] order = (int[]) data.get("PageOrder");
		int[] expected = new int[Integer.parseInt(Res.get("Photobook.LowerLimit"))];
		Arrays.fill(expected, -1);
		expected[0] = 1;
		assertArrayEquals(expected, order);
	}

	/**
	 * A photo cover book cut below the minimum in the page order is padded again when a blank page
	 * goes in; a further blank page leaves its last page in the book once.
	 */
	@Test
	public void photoCoverBookKeepsItsBackCoverOnce() throws Exception {
		EditorFixture.newAlbum("Photo Cover Book");
		final AtomicReference<Map<?, ?>> handedOver = new AtomicReference<Map<?, ?>>();
		final BookWizardAction action = new BookWizardAction() {
			@Override
			protected SwingWorkerVariant getExportWorker(Component component, Map data) {
				handedOver.set(data);
				return new SwingWorkerVariant(component) {
					protected void doNonUILogic() {}
					protected void doUIUpdateLogic() {}
				};
			}
		};
		final String title = Res.get("dialog.share.option.book.title");
		Thread answers = EditorFixture.answer(() -> {
			Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("SaveTitle"), title);
			if (!title.equals(d.getTitle())) {
				EditorFixture.press(d, UIManager.getString("OptionPane.noButtonText"));
				d = EditorFixture.findDialog(EditorFixture.TIMEOUT, title);
			}
			final Dialog wizard = d;
			// Welcome, pages, then the photo cover.
			EditorFixture.press(wizard, "Next >");
			EditorFixture.press(wizard, "Next >");
			EditorFixture.onEdt(() -> EditorFixture.find(wizard, JRadioButton.class,
					b -> "PhotoRadioButton".equals(b.getName())).doClick());
			EditorFixture.press(wizard, "Next >");
			// The page order: four blank pages out, then two blank pages in.
			EditorFixture.onEdt(() -> {
				JList<?> list = EditorFixture.find(wizard, JList.class, l -> l.isShowing());
				JButton delete = EditorFixture.find(wizard, JButton.class, b -> "Delete the selected page".equals(b.getToolTipText()));
				JButton blank = EditorFixture.find(wizard, JButton.class, b -> "Add a blank page at the selected location".equals(b.getToolTipText()));
				for (int i = 0; i < 4; i++) {
					list.setSelectedIndex(1);
					delete.doClick();
				}
				for (int i = 0; i < 2; i++) {
					list.setSelectedIndex(1);
					blank.doClick();
				}
			});
			// Spine options (no spine text), quality, location: then the summary.
			EditorFixture.press(wizard, "Next >");
			EditorFixture.onEdt(() -> EditorFixture.find(wizard, JCheckBox.class, c -> "NoSpineText".equals(c.getName())).doClick());
			for (int i = 0; i < 3; i++) {
				EditorFixture.press(wizard, "Next >");
			}
			EditorFixture.onEdt(() -> EditorFixture.find(wizard, JCheckBox.class, c -> c.isShowing()).doClick());
			EditorFixture.press(wizard, "Finish");
			return null;
		});
		EditorFixture.onEdt(() -> action.doAction());
		answers.join(EditorFixture.TIMEOUT);

		Map<?, ?> data = handedOver.get();
		assertNotNull("nothing was handed to the exporter", data);
		// The album's one page, last, after the blank pages.
		int[] expected = new int[Integer.parseInt(Res.get("Photobook.LowerLimit")) + 3];
		Arrays.fill(expected, -1);
		expected[expected.length - 1] = 1;
		assertArrayEquals(expected, (int[]) data.get("PageOrder"));
	}
}
