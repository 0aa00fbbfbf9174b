package com.gallarel.dlog;

import static com.gallarel.EditorSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.framework.Builder;
import com.gallarel.util.SearchField;
import com.gallarel.util.Utility;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The embellishments dialog's own threads: the tree load and the search change the tree and the
 * table on the event thread, and a new category stops the thumbnails of the one before.
 */
public class EmbellishmentsDialogTest {

	@Rule
	public Timeout timeout = Timeout.seconds(120);

	@Test
	public void treeLoadAndSearchChangeTheTreeAndTableOnTheEventThread() throws Exception {
		EditorFixture.start();
		final List<String> offEdt = new CopyOnWriteArrayList<String>();
		final EmbellishmentsDialog dialog = EditorFixture.onEdt(() -> {
			EmbellishmentsDialog d = new EmbellishmentsDialog(Builder.mainDialog.getFrame(), "", false);
			// The tree load is queued behind this task, so the listeners see all of it.
			d.categoryTree.addPropertyChangeListener(JTree.TREE_MODEL_PROPERTY, e -> {
				if (!SwingUtilities.isEventDispatchThread()) offEdt.add("tree model");
			});
			d.table.getModel().addTableModelListener(e -> {
				if (e.getType() != TableModelEvent.UPDATE && !SwingUtilities.isEventDispatchThread()) offEdt.add("table rows");
			});
			return d;
		});
		waitFor(() -> dialog.categoryTree.getModel().getRoot() != null);
		EditorFixture.onEdt(() -> dialog.categoryTree.setSelectionRow(0));
		waitFor(() -> dialog.table.getRowCount() > 0);

		final SearchField search = EditorFixture.onEdt(() -> EditorFixture.find(dialog, SearchField.class, f -> true));
		EditorFixture.onEdt(() -> {
			search.setText("nothing has this keyword");
			search.postActionEvent();
		});
		waitFor(() -> dialog.table.getRowCount() == 0);
		assertEquals("[]", offEdt.toString());
	}

	@Test
	public void aNewCategoryStopsTheThumbnailsOfTheOneBefore() throws Exception {
		EditorFixture.start();
		// Large plain images, so that each thumbnail takes a while to make.
		final File dir = new File(Files.createTempDirectory("embellish").toFile(), "Embellishments");
		File image = new File(dir, "big.png");
		dir.mkdirs();
		ImageIO.write(new BufferedImage(3000, 3000, BufferedImage.TYPE_INT_RGB), "png", image);
		for (String category : new String[] {"Alpha", "Beta"}) {
			new File(dir, category).mkdir();
			for (int i = 10; i < 30; i++) {
				Files.copy(image.toPath(), new File(dir, category + File.separator + category + i + ".png").toPath());
			}
		}
		image.delete();
		final EmbellishmentsDialog dialog = EditorFixture.onEdt(() -> {
			EmbellishmentsDialog d = new EmbellishmentsDialog(Builder.mainDialog.getFrame(), "", false);
			d.embellishmentsDir = dir;
			return d;
		});
		waitFor(() -> dialog.categoryTree.getModel().getRoot() != null);
		EditorFixture.onEdt(() -> select(dialog, "Alpha"));
		waitFor(() -> new File(dir, "Alpha" + File.separator + "Alpha10.png.thumb").exists());

		final Map<Integer, Integer> updates = new ConcurrentHashMap<Integer, Integer>();
		Thread before = EditorFixture.onEdt(() -> {
			dialog.table.getModel().addTableModelListener(e -> {
				if (e.getType() == TableModelEvent.UPDATE && e.getColumn() == TableModelEvent.ALL_COLUMNS) updates.merge(e.getFirstRow(), 1, Integer::sum);
			});
			select(dialog, "Beta");
			return dialog.thumbnailUpdater;
		});
		before.join(EditorFixture.TIMEOUT);
		EditorFixture.onEdt(() -> dialog.thumbnailUpdater).join(EditorFixture.TIMEOUT);

		// Only the row that the earlier updater was making when the category changed may be
		// updated twice.
		int twice = 0;
		for (int count : updates.values()) {
			if (count > 1) twice++;
		}
		assertTrue(updates.toString(), twice <= 1);
	}

	/** Selects the category as a click does, through the lookup the dialog itself uses. */
	private static void select(EmbellishmentsDialog dialog, String category) {
		dialog.categoryTree.setSelectionPath(Utility.findTreePathByName(dialog.categoryTree, new String[] {"Embellishments", category}));
	}
}
