package com.gallarel.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gallarel.EditorFixture;
import com.gallarel.model.Project;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.print.PageFormat;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JRadioButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Page setup (File menu): the printer's page dialog comes up for the album, and the orientation
 * and paper chosen there are kept in the album. Needs a printer on this machine (CUPS with its
 * PDF printer).
 */
public class PrintWorkerTest {

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@Test
	public void pageSetupKeepsTheChosenPageInTheAlbum() throws Exception {
		final Project project = EditorFixture.newAlbum("Pages");
		final AtomicReference<Dialog> pageDialog = new AtomicReference<Dialog>();
		Thread answers = EditorFixture.answer(() -> {
			long end = System.currentTimeMillis() + EditorFixture.TIMEOUT;
			// The page dialog is the printer's own; it is the one with a Landscape choice.
			while (pageDialog.get() == null && System.currentTimeMillis() < end) {
				for (Window w : Window.getWindows()) {
					if (w instanceof Dialog && w.isShowing()
							&& EditorFixture.find((Dialog) w, JRadioButton.class, b -> "Landscape".equals(b.getText())) != null)
						pageDialog.set((Dialog) w);
				}
				Thread.sleep(100);
			}
			final Dialog d = pageDialog.get();
			EditorFixture.onEdt(() -> EditorFixture.find(d, JRadioButton.class, b -> "Landscape".equals(b.getText())).doClick());
			EditorFixture.press(d, "OK");
			return null;
		});
		boolean changed = EditorFixture.onEdt(() -> PrintWorker.pageSetup());
		answers.join(EditorFixture.TIMEOUT);

		assertNotNull("the page dialog did not come up", pageDialog.get());
		assertTrue(changed);
		assertEquals(PageFormat.LANDSCAPE, project.getPropertyValueInt("printOrientation"));
		assertNotNull(project.getPropertyValue("printerName"));
		assertTrue(Double.parseDouble(project.getPropertyValue("paperWidth")) > 0);
	}
}
