package com.gallarel.ui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.gallarel.EditorFixture;
import com.gallarel.framework.Builder;
import com.gallarel.util.Res;

import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The print and export jobs that the trial limits: run from the place the program starts them,
 * on a new album, each ends at the registration dialog, and no other dialog (wizard, print dialog)
 * comes up when it is cancelled.
 */
public class ShareTrialTest {

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@BeforeClass
	public static void newAlbum() throws Exception {
		EditorFixture.newAlbum("Trial");
	}

	@Test
	public void printEndsAtRegistration() throws Exception {
		endsAtRegistration(() -> ActionFactory.getAction(PrintAction.class).doAction());
	}

	@Test
	public void printerSetupEndsAtRegistration() throws Exception {
		endsAtRegistration(() -> ActionFactory.getAction(WindowsPrinterSetupAction.class).doAction());
	}

	@Test
	public void jpegExportEndsAtRegistration() throws Exception {
		endsAtRegistration(() -> Builder.mainDialog.getCommander().doJpegExport());
	}

	@Test
	public void svgExportEndsAtRegistration() throws Exception {
		endsAtRegistration(() -> ActionFactory.getAction(SVGWizardAction.class).doAction());
	}

	@Test
	public void interactiveDiscEndsAtRegistration() throws Exception {
		endsAtRegistration(() -> ActionFactory.getAction(InteractiveWizardAction.class).doAction());
	}

	@Test
	public void dvdVideoEndsAtRegistration() throws Exception {
		endsAtRegistration(() -> ActionFactory.getAction(DVDWizardAction.class).doAction());
	}

	@Test
	public void iPodMovieEndsAtRegistration() throws Exception {
		endsAtRegistration(() -> ActionFactory.getAction(IPodWizardAction.class).doAction());
	}

	@Test
	public void emailPagesEndsAtRegistration() throws Exception {
		endsAtRegistration(() -> Builder.mainDialog.getCommander().doEmailPages());
	}

	/**
	 * Runs the job on the event thread while another thread waits for the registration dialog and
	 * cancels it; then no dialog of the program is left showing.
	 */
	private static void endsAtRegistration(Runnable job) throws Exception {
		final AtomicReference<Dialog> register = new AtomicReference<Dialog>();
		Thread answers = EditorFixture.answer(() -> {
			Dialog d = EditorFixture.findDialog(EditorFixture.TIMEOUT, Res.get("Register"));
			register.set(d);
			EditorFixture.press(d, Res.get("Cancel"));
			return null;
		});
		EditorFixture.onEdt(job);
		answers.join(EditorFixture.TIMEOUT);
		assertNotNull("the registration dialog did not come up", register.get());
		List<String> showing = new ArrayList<String>();
		for (Window w : Window.getWindows()) {
			if (w instanceof Dialog && w.isShowing())
				showing.add(((Dialog) w).getTitle());
		}
		assertEquals("dialogs left showing", new ArrayList<String>(), showing);
	}
}
