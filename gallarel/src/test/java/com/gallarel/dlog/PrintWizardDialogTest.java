package com.gallarel.dlog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.gallarel.EditorFixture;
import com.gallarel.framework.Builder;
import com.gallarel.util.ProjectDefines;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.print.attribute.standard.MediaSize;
import javax.swing.JComboBox;
import javax.swing.JList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The print dialog that Print opens past the trial's check (the job itself ends at registration in
 * a trial): a quick setting chosen after another image size prints at the quick setting's size.
 */
public class PrintWizardDialogTest {

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@Test
	public void quickSettingSetsTheImageSizeTheWorkerPrints() throws Exception {
		EditorFixture.newAlbum("Card");
		// A 5 x 7 inch album, as a card album opens: its quick settings are the 5x7 presets.
		ProjectDefines.setMaxOutputSize(1500, 2100);
		final PrintWizardDialog dialog = EditorFixture.onEdt(() -> {
			try {
				return Builder.mainDialog.getDialogManager().getPrintWizardDialog(Builder.mainDialog.getFrame());
			} catch (Throwable t) {
				throw new Exception(t);
			}
		});
		final AtomicReference<float[]> smaller = new AtomicReference<float[]>();
		final AtomicReference<float[]> preset = new AtomicReference<float[]>();
		Thread answers = EditorFixture.answer(() -> {
			while (!dialog.isShowing())
				Thread.sleep(100);
			final Map<?, ?> settings = settings(dialog);
			// A smaller standard size first, then the postcard quick setting.
			EditorFixture.onEdt(() -> {
				JComboBox<?> sizes = EditorFixture.find(dialog, JComboBox.class,
						c -> c.getItemCount() > 1 && c.getItemAt(0) instanceof MediaSize);
				sizes.setSelectedIndex(sizes.getItemCount() - 1);
				smaller.set(((float[]) settings.get("imageSize")).clone());
				JList<?> quick = EditorFixture.find(dialog, JList.class, l -> l.getModel().getSize() > 0);
				for (int i = 0; i < quick.getModel().getSize(); i++) {
					if ("5x7 Postcard".equals(quick.getModel().getElementAt(i)))
						quick.setSelectedIndex(i);
				}
				preset.set(((float[]) settings.get("imageSize")).clone());
			});
			EditorFixture.press(dialog, "Cancel");
			return null;
		});
		EditorFixture.onEdt(() -> dialog.setVisible(true));
		answers.join(EditorFixture.TIMEOUT);

		assertNotNull("the sizes were not offered", smaller.get());
		assertEquals(2.5f, smaller.get()[0], 0.001f);
		assertArrayEquals(new float[] { 5f, 7f }, preset.get(), 0.001f);
	}

	/** The print properties the dialog hands to the print worker. */
	private static Map<?, ?> settings(PrintWizardDialog dialog) throws Exception {
		Field f = PrintWizardDialog.class.getDeclaredField("printPropertiesMap");
		f.setAccessible(true);
		return (Map<?, ?>) f.get(dialog);
	}
}
